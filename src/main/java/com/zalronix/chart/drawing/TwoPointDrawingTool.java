package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Shared anchors, rendering frame, handles and mouse handling of the tools drawn from a start
 * anchor to an end anchor. Subclasses supply the shape between the anchors and its hit test.
 */
public abstract class TwoPointDrawingTool extends AbstractDrawingTool {

    // ========== ANCHORS ==========
    // Stored as chart data (time and price), mapped to pixels on every draw and hit test, so the
    // drawing follows the chart when it scrolls, zooms or changes timeframe.
    protected LocalDateTime startDateTime;
    protected LocalDateTime endDateTime;
    protected double startPrice;
    protected double endPrice;
    protected boolean isDrawing = false;

    protected static final double HANDLE_SIZE = 6.0;
    protected static final double HIT_TOLERANCE = 6.0;

    /**
     * Which part of a finished drawing a press grabbed. START, END and THIRD (for tools with a
     * third anchor) move one anchor, and MOVE shifts all anchors together.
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

    protected Color color;
    protected double strokeWidth = 1.0;
    protected double opacity = 1.0;

    // ========== CONSTRUCTOR ==========
    protected TwoPointDrawingTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType);
        this.color = color;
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
        applyLineStyle(gc, strokeLineStyle());
        gc.setStroke(isSelected() ? color.brighter() : color);
        drawShape(gc, x1, y1, x2, y2);

        if (isSelected() && drawingCompleted) {
            gc.setLineDashes(new double[0]);
            gc.setGlobalAlpha(1.0);
            drawHandles(gc, x1, y1, x2, y2);
        }
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }

    /** Draws the handles of the anchors, the first two at pixels (x1, y1) and (x2, y2). */
    protected void drawHandles(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        drawHandle(gc, x1, y1);
        drawHandle(gc, x2, y2);
    }

    protected void drawHandle(GraphicsContext gc, double x, double y) {
        gc.setLineWidth(1.5);
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.fillOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    /** The stroke pattern the drawing is rendered with. */
    protected abstract LineStyle strokeLineStyle();

    /**
     * Draws the tool's shape between the anchors at pixels (x1, y1) and (x2, y2), with stroke,
     * width, dashes and alpha already set.
     */
    protected abstract void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2);

    /**
     * True when pixel (px, py) is on the shape drawn between the anchors at pixels (x1, y1) and
     * (x2, y2). The anchors' handles are tested before this.
     */
    protected abstract boolean hitShape(double px, double py, double x1, double y1, double x2, double y2);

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
                recordThirdAnchorOrigin();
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
                dragThirdAnchor(dx, dy);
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
            placeThirdAnchor(event);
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
        if (hitsThirdAnchor(mouseX, mouseY)) return DragMode.THIRD;
        return hitShape(mouseX, mouseY, x1, y1, x2, y2) ? DragMode.MOVE : DragMode.NONE;
    }

    // ========== THIRD ANCHOR ==========
    // No-ops here; a tool with a third anchor overrides them to place, grab and drag it.

    /** Sets the third anchor when the release finishes the drawing; the end anchor is already set. */
    protected void placeThirdAnchor(MouseEvent event) {
    }

    /** Records the third anchor's pixel position when a press grabs the finished drawing. */
    protected void recordThirdAnchorOrigin() {
    }

    /** Moves the third anchor by the drag offset (dx, dy) from the press. */
    protected void dragThirdAnchor(double dx, double dy) {
    }

    /** True when (mouseX, mouseY) is on the third anchor's handle. */
    protected boolean hitsThirdAnchor(double mouseX, double mouseY) {
        return false;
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
    public List<Map.Entry<LocalDateTime, Double>> getAnchorPoints() {
        return List.of(Map.entry(startDateTime, startPrice), Map.entry(endDateTime, endPrice));
    }

    @Override
    public void setAnchorPoints(List<Map.Entry<LocalDateTime, Double>> points) {
        startDateTime = points.get(0).getKey();
        startPrice = points.get(0).getValue();
        endDateTime = points.get(1).getKey();
        endPrice = points.get(1).getValue();
        drawingCompleted = true;
    }
}
