package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.List;

import com.zalronix.chart.data.OhlcData;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A standard deviation channel: the regression line through the closes of the candles between
 * the anchors, with bands at deviationMultiplier standard deviations of the closes from it.
 */
public class StandardDeviationChannelTool extends AbstractDrawingTool implements EditableDrawingTool {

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

    private Color color = Color.rgb(0, 150, 0);
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;

    // The closes and fit behind the last drawn channel, and its three lines in pixels
    // {x1, y1, x2, y2} x 3 for hit testing.
    private double[] lastCloses;
    private double[] lastFit;
    private double[] channelLines;

    private double deviationMultiplier = 2.0;
    private boolean showLabels = true;
    private boolean fillChannel = true;
    private Color fillColor = Color.rgb(0, 150, 0, 0.1);

    // ========== CONSTRUCTOR ==========
    public StandardDeviationChannelTool(ChartAreaController controller) {
        super(controller, DrawingToolType.STANDARD_DEVIATION_CHANNEL);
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
        double[] line = fitLine();
        if (line == null) {
            // Too few candles between the anchors for a fit: the anchors' line stands in.
            gc.strokeLine(x1, y1, x2, y2);
            return;
        }
        double offset = deviationMultiplier * standardDeviation(lastCloses, lastFit);
        double ax = line[0];
        double bx = line[2];
        double ay = chartController.getYForPrice(line[1]);
        double by = chartController.getYForPrice(line[3]);
        double ayUp = chartController.getYForPrice(line[1] + offset);
        double byUp = chartController.getYForPrice(line[3] + offset);
        double ayDown = chartController.getYForPrice(line[1] - offset);
        double byDown = chartController.getYForPrice(line[3] - offset);
        if (fillChannel) {
            gc.setFill(fillColor);
            gc.fillPolygon(new double[] { ax, bx, bx, ax }, new double[] { ayUp, byUp, byDown, ayDown }, 4);
        }
        if (showLabels) {
            gc.setFill(color);
            gc.fillText(String.format("+%.1fσ", deviationMultiplier), bx + 4, byUp);
            gc.fillText(String.format("-%.1fσ", deviationMultiplier), bx + 4, byDown);
        }

        gc.strokeLine(ax, ay, bx, by);
        gc.strokeLine(ax, ayUp, bx, byUp);
        gc.strokeLine(ax, ayDown, bx, byDown);
        channelLines = new double[] { ax, ay, bx, by, ax, ayUp, bx, byUp, ax, ayDown, bx, byDown };
    }

    /**
     * The regression fit over the closes of the candles between the anchors' times:
     * {firstX, firstPrice, lastX, lastPrice, closes...} as pixel X and price of the fitted line's
     * ends. Null when fewer than two candles lie between the anchors.
     */
    private double[] fitLine() {
        List<OhlcData> between = RegressionChannelTool.candlesBetween(chartController.getCandlesAsOhlc(), startDateTime, endDateTime);
        if (between.size() < 2) return null;
        double[] closes = new double[between.size()];
        for (int i = 0; i < closes.length; i++) {
            closes[i] = between.get(i).getClose();
        }
        double[] fit = RegressionChannelTool.linearRegression(closes);
        lastCloses = closes;
        lastFit = fit;
        return new double[] {
            chartController.getXForDateTime(between.get(0).getTime()), fit[0],
            chartController.getXForDateTime(between.get(between.size() - 1).getTime()), fit[0] + fit[1] * (closes.length - 1)
        };
    }

    /** Standard deviation of the values from the fitted line {intercept, slope}. */
    static double standardDeviation(double[] values, double[] fit) {
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            double residual = values[i] - (fit[0] + fit[1] * i);
            sum += residual * residual;
        }
        return Math.sqrt(sum / values.length);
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
        if (channelLines == null) {
            return distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE;
        }
        for (int i = 0; i < channelLines.length; i += 4) {
            if (distToSegment(px, py, channelLines[i], channelLines[i + 1], channelLines[i + 2], channelLines[i + 3]) <= HIT_TOLERANCE) {
                return true;
            }
        }
        return false;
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

    public double getDeviationMultiplier() {
        return deviationMultiplier;
    }

    public void setDeviationMultiplier(double deviationMultiplier) {
        this.deviationMultiplier = deviationMultiplier;
        chartController.requestRedraw();
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        chartController.requestRedraw();
    }

    public boolean isFillChannel() {
        return fillChannel;
    }

    public void setFillChannel(boolean fillChannel) {
        this.fillChannel = fillChannel;
        chartController.requestRedraw();
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        chartController.requestRedraw();
    }
}
