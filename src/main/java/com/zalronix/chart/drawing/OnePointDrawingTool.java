package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;


/**
 * Shared anchor and mouse handling of the tools placed at one point of the chart. Subclasses
 * supply drawing and hit testing.
 */
public abstract class OnePointDrawingTool extends AbstractDrawingTool {

    // ========== ANCHOR ==========
    // One point as chart data (time and price), mapped to pixels on every draw and hit test.
    protected LocalDateTime dateTime;
    protected double price;
    protected boolean isDrawing = false;

    protected static final double HIT_TOLERANCE = 6.0;

    // A press on the finished drawing grabs it; the anchor then follows the mouse.
    private boolean dragging = false;
    private double dragOffsetX;
    private double dragOffsetY;

    // ========== CONSTRUCTOR ==========
    protected OnePointDrawingTool(ChartAreaController controller, DrawingToolType toolType) {
        super(controller, toolType);
        this.drawingCompleted = false;
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (!drawingCompleted) {
            // The anchor follows the mouse until release.
            placeAt(event.getX(), event.getY());
            isDrawing = true;
        } else if (hitTest(event.getX(), event.getY())) {
            setSelected(true);
            dragging = true;
            dragOffsetX = chartController.getXForDateTime(dateTime) - event.getX();
            dragOffsetY = chartController.getYForPrice(price) - event.getY();
        }
        chartController.requestRedraw();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        if (isDrawing && !drawingCompleted) {
            placeAt(event.getX(), event.getY());
            chartController.requestRedraw();
        } else if (dragging) {
            placeAt(event.getX() + dragOffsetX, event.getY() + dragOffsetY);
            chartController.requestRedraw();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Release fixes the anchor and finishes the drawing. It is then selected, handed to the
        // controller and stops being the active tool.
        if (isDrawing && !drawingCompleted) {
            placeAt(event.getX(), event.getY());
            isDrawing = false;
            drawingCompleted = true;
            setSelected(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
            onPlaced();
        } else {
            dragging = false;
        }
        chartController.requestRedraw();
    }

    /** Called once the release has finished placing the drawing; does nothing here. */
    protected void onPlaced() {
    }

    private void placeAt(double x, double y) {
        LocalDateTime t = chartController.getDateTimeForX(x);
        if (t != null) {
            dateTime = t;
        }
        price = chartController.getPriceForY(y);
    }

    @Override
    public void move(double dx) {
        // Shifts the anchor in time by dx pixels.
        if (dateTime == null) return;
        LocalDateTime t = chartController.getDateTimeForX(chartController.getXForDateTime(dateTime) + dx);
        if (t != null) {
            dateTime = t;
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return dateTime;
    }

    @Override
    public List<Map.Entry<LocalDateTime, Double>> getAnchorPoints() {
        return List.of(Map.entry(dateTime, price));
    }

    @Override
    public void setAnchorPoints(List<Map.Entry<LocalDateTime, Double>> points) {
        dateTime = points.get(0).getKey();
        price = points.get(0).getValue();
        drawingCompleted = true;
    }
}
