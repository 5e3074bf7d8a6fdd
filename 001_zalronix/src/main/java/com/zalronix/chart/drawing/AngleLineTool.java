package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;


/**
 * A trend line that shows its angle to the horizontal, and optionally its length and the price
 * change between its ends.
 */
public class AngleLineTool extends AbstractDrawingTool {

    // ========== ANCHORS ==========
    // Stored as chart data (time and price), mapped to pixels on every draw and hit test, so the
    // drawing follows the chart when it scrolls, zooms or changes timeframe.
    private LocalDateTime startDateTime;
    private LocalDateTime endDateTime;
    private double startPrice;
    private double endPrice;
    private boolean isDrawing = false;

    private static final double HANDLE_SIZE = 6.0;
    private static final double HIT_TOLERANCE = 6.0;

    /**
     * Which part of a finished drawing a press grabbed. START and END move one anchor, and MOVE
     * shifts both anchors together.
     */
    private enum DragMode {
        NONE,
        START,
        END,
        MOVE
    }

    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private double originalStartX;
    private double originalStartY;
    private double originalEndX;
    private double originalEndY;

    private Color color = Color.rgb(41, 98, 255);
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;

    private boolean showAngle = true;
    private boolean showLength = false;
    private boolean showPriceChange = false;
    private Color textColor = Color.BLACK;
    private Color backgroundColor = Color.rgb(255, 255, 255, 0.8);
    private int fontSize = 11;

    /** Stroke patterns of the angle line. */
    public enum LineStyle {
        SOLID,
        DASHED,
        DOTTED
    }

    // ========== CONSTRUCTOR ==========
    public AngleLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ANGLE_LINE);
        this.drawingCompleted = false;
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        if (!isDrawing && !drawingCompleted) return;
        if (startDateTime == null || endDateTime == null) return;

        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);

        // Alpha, dashes and stroke set here must not carry over to other drawings.
        gc.save();
        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(strokeWidth);
        applyLineStyle(gc, com.zalronix.chart.drawing.LineStyle.valueOf(lineStyle.name()));
        gc.setStroke(isSelected() ? color.brighter() : color);
        drawShape(gc, x1, y1, x2, y2);

        if (isSelected() && drawingCompleted) {
            gc.setLineDashes(new double[0]);
            gc.setGlobalAlpha(1.0);
            drawHandle(gc, x1, y1);
            drawHandle(gc, x2, y2);
        }
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }

    private void drawHandle(GraphicsContext gc, double x, double y) {
        gc.setLineWidth(1.5);
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.fillOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    private void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.strokeLine(x1, y1, x2, y2);

        // Dotted horizontal reference from the start, as long as the line.
        double length = Math.hypot(x2 - x1, y2 - y1);
        gc.save();
        gc.setLineDashes(2);
        gc.strokeLine(x1, y1, x1 + (x2 >= x1 ? length : -length), y1);
        gc.restore();

        StringBuilder info = new StringBuilder();
        if (showAngle) {
            info.append(String.format("%.1f°", angleDegrees(x1, y1, x2, y2)));
        }
        if (showLength) {
            if (info.length() > 0) info.append("  ");
            info.append(String.format("%.0f px", length));
        }
        if (showPriceChange) {
            if (info.length() > 0) info.append("  ");
            double change = endPrice - startPrice;
            double percent = startPrice != 0 ? change / startPrice * 100 : 0;
            info.append(String.format("%+.5f (%+.2f%%)", change, percent));
        }
        if (info.length() > 0) {
            drawInfoBox(gc, info.toString(), x2 + 6, y2 - 6);
        }
    }

    /**
     * Angle of the line from (x1, y1) to (x2, y2) in degrees, counterclockwise from the
     * horizontal and in [0, 360). Screen Y grows downward, so it is negated: a line rising to the
     * right at equal steps is 45°.
     */
    static double angleDegrees(double x1, double y1, double x2, double y2) {
        double degrees = Math.toDegrees(Math.atan2(-(y2 - y1), x2 - x1));
        return degrees < 0 ? degrees + 360 : degrees;
    }

    private void drawInfoBox(GraphicsContext gc, String text, double x, double y) {
        gc.setLineDashes(new double[0]);
        gc.setFont(Font.font(fontSize));
        double boxWidth = text.length() * fontSize * 0.6 + 8;
        double boxHeight = fontSize + 6;
        gc.setFill(backgroundColor);
        gc.fillRect(x, y - boxHeight, boxWidth, boxHeight);
        gc.setFill(textColor);
        gc.fillText(text, x + 4, y - 4);
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        double mouseX = event.getX();
        double mouseY = event.getY();

        // Before completion, a press places the start anchor. After completion, it may grab the
        // drawing or one of its handles.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            endDateTime = startDateTime;
            endPrice = startPrice;
            isDrawing = true;
        } else {
            dragMode = getDragMode(mouseX, mouseY);
            if (dragMode != DragMode.NONE) {
                setSelected(true);
                dragStartX = mouseX;
                dragStartY = mouseY;
                originalStartX = chartController.getXForDateTime(startDateTime);
                originalStartY = chartController.getYForPrice(startPrice);
                originalEndX = chartController.getXForDateTime(endDateTime);
                originalEndY = chartController.getYForPrice(endPrice);
            }
        }
        chartController.requestRedraw();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        if (isDrawing && !drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(mouseX);
            endPrice = chartController.getPriceForY(mouseY);
            chartController.requestRedraw();
        } else if (drawingCompleted && dragMode != DragMode.NONE) {
            // The offset is taken from the press, not from the last event.
            double dx = mouseX - dragStartX;
            double dy = mouseY - dragStartY;
            if (dragMode == DragMode.START || dragMode == DragMode.MOVE) {
                startDateTime = chartController.getDateTimeForX(originalStartX + dx);
                startPrice = chartController.getPriceForY(originalStartY + dy);
            }
            if (dragMode == DragMode.END || dragMode == DragMode.MOVE) {
                endDateTime = chartController.getDateTimeForX(originalEndX + dx);
                endPrice = chartController.getPriceForY(originalEndY + dy);
            }
            chartController.requestRedraw();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Release fixes the end anchor and finishes the drawing. It is then selected, handed to
        // the controller and stops being the active tool.
        if (isDrawing && !drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            isDrawing = false;
            drawingCompleted = true;
            setSelected(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
        } else {
            dragMode = DragMode.NONE;
        }
        chartController.requestRedraw();
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        if (drawingCompleted) {
            setSelected(true);
            new AngleLinePropertiesDialog(this, chartController).showAndWait();
            chartController.requestRedraw();
        }
    }

    private DragMode getDragMode(double mouseX, double mouseY) {
        if (!drawingCompleted || startDateTime == null) return DragMode.NONE;
        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);
        if (Math.hypot(mouseX - x1, mouseY - y1) <= HIT_TOLERANCE) return DragMode.START;
        if (Math.hypot(mouseX - x2, mouseY - y2) <= HIT_TOLERANCE) return DragMode.END;
        return hitShape(mouseX, mouseY, x1, y1, x2, y2) ? DragMode.MOVE : DragMode.NONE;
    }

    @Override
    public boolean hitTest(double x, double y) {
        return getDragMode(x, y) != DragMode.NONE;
    }

    @Override
    public void move(double dx) {
        // Shifts both anchors in time by dx pixels; prices stay.
        if (startDateTime == null) return;
        LocalDateTime newStart = chartController.getDateTimeForX(chartController.getXForDateTime(startDateTime) + dx);
        LocalDateTime newEnd = chartController.getDateTimeForX(chartController.getXForDateTime(endDateTime) + dx);
        if (newStart != null && newEnd != null) {
            startDateTime = newStart;
            endDateTime = newEnd;
        }
    }

    private boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        return distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE;
    }

    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }

    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }

    public double getStartPrice() {
        return startPrice;
    }

    public double getEndPrice() {
        return endPrice;
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    public Color getLineColor() {
        return color;
    }

    public void setLineColor(Color color) {
        this.color = color;
        chartController.requestRedraw();
    }

    public double getLineWidth() {
        return strokeWidth;
    }

    public void setLineWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }

    public boolean isShowAngle() {
        return showAngle;
    }

    public void setShowAngle(boolean showAngle) {
        this.showAngle = showAngle;
        chartController.requestRedraw();
    }

    public boolean isShowLength() {
        return showLength;
    }

    public void setShowLength(boolean showLength) {
        this.showLength = showLength;
        chartController.requestRedraw();
    }

    public boolean isShowPriceChange() {
        return showPriceChange;
    }

    public void setShowPriceChange(boolean showPriceChange) {
        this.showPriceChange = showPriceChange;
        chartController.requestRedraw();
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        chartController.requestRedraw();
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        chartController.requestRedraw();
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        chartController.requestRedraw();
    }
}
