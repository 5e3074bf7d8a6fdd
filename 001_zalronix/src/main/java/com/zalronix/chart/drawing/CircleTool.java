package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A circle around the first anchor passing through the second. With perfectCircle off it is the
 * ellipse whose radii are the two pixel distances between the anchors.
 */
public class CircleTool extends AbstractDrawingTool implements EditableDrawingTool {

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
    private Color fillColor = Color.rgb(41, 98, 255, 0.1);
    private boolean perfectCircle = true;
    private boolean showRadius = false;

    // ========== CONSTRUCTOR ==========
    public CircleTool(ChartAreaController controller) {
        super(controller, DrawingToolType.CIRCLE);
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
        applyLineStyle(gc, lineStyle);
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
        double[] r = radii(x1, y1, x2, y2, perfectCircle);
        gc.setFill(fillColor);
        gc.fillOval(x1 - r[0], y1 - r[1], 2 * r[0], 2 * r[1]);
        gc.strokeOval(x1 - r[0], y1 - r[1], 2 * r[0], 2 * r[1]);
        if (showRadius) {
            gc.strokeLine(x1, y1, x2, y2);
            gc.setFill(color);
            gc.fillText(String.format("r = %.1f px", Math.max(r[0], r[1])), (x1 + x2) / 2 + 4, (y1 + y2) / 2 - 4);
        }
    }

    /**
     * Horizontal and vertical radius for centre (cx, cy) and edge point (ex, ey): both the
     * distance between them for a perfect circle, else the two axis distances.
     */
    static double[] radii(double cx, double cy, double ex, double ey, boolean perfectCircle) {
        if (perfectCircle) {
            double r = Math.hypot(ex - cx, ey - cy);
            return new double[] { r, r };
        }
        return new double[] { Math.abs(ex - cx), Math.abs(ey - cy) };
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
            ShapePropertiesDialog.showFor(this, chartController);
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
        double[] r = radii(x1, y1, x2, y2, perfectCircle);
        return EllipseTool.hitEllipse(px, py, x1, y1, r[0], r[1], fillColor.getOpacity() > 0, HIT_TOLERANCE);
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

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
        chartController.requestRedraw();
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }

    @Override
    public double getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }

    public Color getStrokeColor() {
        return color;
    }

    public void setStrokeColor(Color color) {
        setColor(color);
    }

    /** Y pixel of the centre at the current scale. */
    public double getCenterY() {
        return startDateTime == null ? 0 : chartController.getYForPrice(startPrice);
    }

    public double getRadiusX() {
        return currentRadii()[0];
    }

    public double getRadiusY() {
        return currentRadii()[1];
    }

    private double[] currentRadii() {
        if (startDateTime == null || endDateTime == null) return new double[] { 0, 0 };
        return radii(chartController.getXForDateTime(startDateTime), chartController.getYForPrice(startPrice),
                chartController.getXForDateTime(endDateTime), chartController.getYForPrice(endPrice), perfectCircle);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        chartController.requestRedraw();
    }

    public boolean isPerfectCircle() {
        return perfectCircle;
    }

    public void setPerfectCircle(boolean perfectCircle) {
        this.perfectCircle = perfectCircle;
        chartController.requestRedraw();
    }

    public boolean isShowRadius() {
        return showRadius;
    }

    public void setShowRadius(boolean showRadius) {
        this.showRadius = showRadius;
        chartController.requestRedraw();
    }
}
