package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Fibonacci expansion: the move from the first anchor (A) to the second (B) projected from a third
 * anchor (C) at the Fibonacci ratios, as levels C + (B - A) * ratio. C starts on B and can be
 * dragged.
 */
public class FibonacciExpansionTool extends AbstractDrawingTool implements HasLevels, HasLineProperties {

    // ========== ANCHORS ==========
    // Stored as chart data (time and price), mapped to pixels on every draw and hit test, so the
    // drawing follows the chart when it scrolls, zooms or changes timeframe.
    private LocalDateTime startDateTime;
    private LocalDateTime endDateTime;
    private double startPrice;
    private double endPrice;
    // Point C, where the projected levels start.
    private LocalDateTime thirdDateTime;
    private double thirdPrice;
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
        THIRD,
        MOVE
    }

    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private double originalStartX;
    private double originalStartY;
    private double originalEndX;
    private double originalEndY;
    private double originalThirdX;
    private double originalThirdY;

    private Color color = Color.DODGERBLUE;
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;

    // Level lines drawn last, {x1, y, x2} each, for hit testing.
    private final List<double[]> levelLines = new ArrayList<>();

    private List<Level> levels = new ArrayList<>(List.of(
            new Level(0.0, Color.DARKORANGE, 1.0, "0.0%", true, LineStyle.SOLID),
            new Level(0.382, Color.DODGERBLUE, 1.0, "38.2%", true, LineStyle.SOLID),
            new Level(0.618, Color.DODGERBLUE, 1.0, "61.8%", true, LineStyle.SOLID),
            new Level(1.0, Color.DODGERBLUE, 1.0, "100.0%", true, LineStyle.SOLID),
            new Level(1.618, Color.DODGERBLUE, 1.0, "161.8%", true, LineStyle.SOLID),
            new Level(2.618, Color.DODGERBLUE, 1.0, "261.8%", true, LineStyle.SOLID),
            new Level(4.236, Color.DODGERBLUE, 1.0, "423.6%", true, LineStyle.SOLID)
    ));

    // ========== CONSTRUCTOR ==========
    public FibonacciExpansionTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_EXPANSION);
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
            if (thirdDateTime != null) {
                drawHandle(gc, chartController.getXForDateTime(thirdDateTime), chartController.getYForPrice(thirdPrice));
            }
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
        LocalDateTime cTime = thirdDateTime != null ? thirdDateTime : endDateTime;
        double cPrice = thirdDateTime != null ? thirdPrice : endPrice;
        double x3 = chartController.getXForDateTime(cTime);
        double y3 = chartController.getYForPrice(cPrice);

        // A-B and B-C legs
        gc.save();
        gc.setLineDashes(4);
        gc.strokeLine(x1, y1, x2, y2);
        gc.strokeLine(x2, y2, x3, y3);
        gc.restore();

        double right = x3 + Math.max(Math.abs(x2 - x1), 40);
        levelLines.clear();
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double price = expansionPrice(startPrice, endPrice, cPrice, level.getValue());
            double y = chartController.getYForPrice(price);
            gc.setStroke(level.getColor());
            gc.setGlobalAlpha(opacity * (level.getOpacity() > 0 ? level.getOpacity() : 1.0));
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeLine(x3, y, right, y);
            gc.setFill(level.getColor());
            gc.fillText(String.format("%s (%.5f)", level.getLabel(), price), x3 + 2, y - 2);
            levelLines.add(new double[] { x3, y, right });
        }
    }

    /** Price of a ratio: the A-to-B move times the ratio, added to C. */
    static double expansionPrice(double a, double b, double c, double ratio) {
        return c + (b - a) * ratio;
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
                originalThirdX = chartController.getXForDateTime(thirdDateTime);
                originalThirdY = chartController.getYForPrice(thirdPrice);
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
            if (dragMode == DragMode.THIRD || dragMode == DragMode.MOVE) {
                thirdDateTime = chartController.getDateTimeForX(originalThirdX + dx);
                thirdPrice = chartController.getPriceForY(originalThirdY + dy);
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
            thirdDateTime = endDateTime;
            thirdPrice = endPrice;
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
            FibonacciUnifiedPropertiesDialog.showFor(this, chartController);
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
        double x3 = chartController.getXForDateTime(thirdDateTime);
        double y3 = chartController.getYForPrice(thirdPrice);
        if (Math.hypot(mouseX - x3, mouseY - y3) <= HIT_TOLERANCE) return DragMode.THIRD;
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
        LocalDateTime newThird = chartController.getDateTimeForX(chartController.getXForDateTime(thirdDateTime) + dx);
        if (newStart != null && newEnd != null && newThird != null) {
            startDateTime = newStart;
            endDateTime = newEnd;
            thirdDateTime = newThird;
        }
    }

    private boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE) return true;
        for (double[] line : levelLines) {
            if (distToSegment(px, py, line[0], line[1], line[2], line[1]) <= HIT_TOLERANCE) return true;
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
    public List<Level> getLevels() {
        return levels;
    }

    @Override
    public void setLevels(List<Level> levels) {
        this.levels = new ArrayList<>(levels);
        chartController.requestRedraw();
    }
}
