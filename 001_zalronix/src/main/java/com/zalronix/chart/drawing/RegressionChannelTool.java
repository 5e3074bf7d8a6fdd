package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.zalronix.chart.data.OhlcData;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A linear regression channel: the least-squares line through the closes of the candles between
 * the two anchors' times, with parallel lines at the largest distance of a close from it.
 */
public class RegressionChannelTool extends AbstractDrawingTool implements EditableDrawingTool {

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

    private Color color = Color.DARKBLUE;
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;

    // The closes and fit behind the last drawn channel, and its three lines in pixels
    // {x1, y1, x2, y2} x 3 for hit testing.
    private double[] lastCloses;
    private double[] lastFit;
    private double[] channelLines;

    // ========== CONSTRUCTOR ==========
    public RegressionChannelTool(ChartAreaController controller) {
        super(controller, DrawingToolType.REGRESSION_CHANNEL);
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
        double offset = getChannelOffsetPrice();
        double ax = line[0];
        double bx = line[2];
        double ay = chartController.getYForPrice(line[1]);
        double by = chartController.getYForPrice(line[3]);
        double ayUp = chartController.getYForPrice(line[1] + offset);
        double byUp = chartController.getYForPrice(line[3] + offset);
        double ayDown = chartController.getYForPrice(line[1] - offset);
        double byDown = chartController.getYForPrice(line[3] - offset);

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

    /**
     * The candles whose time lies between a and b (in either order), in chart order. A null list
     * or null time gives none.
     */
    static List<OhlcData> candlesBetween(List<OhlcData> candles, LocalDateTime a, LocalDateTime b) {
        List<OhlcData> between = new ArrayList<>();
        if (candles == null || a == null || b == null) return between;
        LocalDateTime from = a.isBefore(b) ? a : b;
        LocalDateTime to = a.isBefore(b) ? b : a;
        for (OhlcData candle : candles) {
            LocalDateTime t = candle.getTime();
            if (t != null && !t.isBefore(from) && !t.isAfter(to)) {
                between.add(candle);
            }
        }
        return between;
    }

    /**
     * Least-squares line through values[i] at i = 0..n-1: {intercept, slope}, so the fitted value
     * at i is intercept + slope * i.
     */
    static double[] linearRegression(double[] values) {
        int n = values.length;
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
        for (int i = 0; i < n; i++) {
            sumX += i;
            sumY += values[i];
            sumXY += i * values[i];
            sumXX += (double) i * i;
        }
        double denominator = n * sumXX - sumX * sumX;
        double slope = denominator == 0 ? 0 : (n * sumXY - sumX * sumY) / denominator;
        double intercept = (sumY - slope * sumX) / n;
        return new double[] { intercept, slope };
    }

    /** The largest distance of a value from the fitted line {intercept, slope}. */
    static double maxDeviation(double[] values, double[] fit) {
        double max = 0;
        for (int i = 0; i < values.length; i++) {
            max = Math.max(max, Math.abs(values[i] - (fit[0] + fit[1] * i)));
        }
        return max;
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

    /** Price distance from the regression line to the channel's outer lines. */
    public double getChannelOffsetPrice() {
        if (lastCloses == null && fitLine() == null) return 0;
        return maxDeviation(lastCloses, lastFit);
    }
}
