/*
 * Adds a third anchor, stored as a time and a price, to the styled two-anchor tool. The base mouse
 * handling calls the hooks overridden here. placeThirdAnchor runs when the release completes the
 * drawing, recordThirdAnchorOrigin on a press that grabs the finished drawing, hitsThirdAnchor
 * when deciding what the press grabbed, and dragThirdAnchor on each drag with the offset from the
 * press. Handles, the anchor lists and the horizontal move carry the third point along with the
 * first two.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A two-anchor tool with a third anchor, set when the drawing is finished and then dragged like
 * the other two.
 */
public abstract class ThreePointDrawingTool extends StyledTwoPointDrawingTool {

    /**
     * Null until the drawing is completed, and drawHandles skips the third handle while it is
     * null.
     */
    protected LocalDateTime thirdDateTime;
    protected double thirdPrice;

    /**
     * The third anchor's pixel position at the press; each drag event adds the total offset from
     * the press to this fixed origin instead of building on the previous event.
     */
    private double originalThirdX;
    private double originalThirdY;

    // ========== CONSTRUCTOR ==========
    protected ThreePointDrawingTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    @Override
    protected void drawHandles(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        super.drawHandles(gc, x1, y1, x2, y2);
        // Before completion the third anchor is unset, so only two handles are drawn.
        if (thirdDateTime != null) {
            drawHandle(gc, chartController.getXForDateTime(thirdDateTime), chartController.getYForPrice(thirdPrice));
        }
    }

    /**
     * Redeclared abstract so each three-anchor shape must set where its third corner goes.
     */
    @Override
    protected abstract void placeThirdAnchor(MouseEvent event);

    @Override
    protected void recordThirdAnchorOrigin() {
        originalThirdX = chartController.getXForDateTime(thirdDateTime);
        originalThirdY = chartController.getYForPrice(thirdPrice);
    }

    @Override
    protected void dragThirdAnchor(double dx, double dy) {
        thirdDateTime = chartController.getDateTimeForX(originalThirdX + dx);
        thirdPrice = chartController.getPriceForY(originalThirdY + dy);
    }

    @Override
    protected boolean hitsThirdAnchor(double mouseX, double mouseY) {
        double x3 = chartController.getXForDateTime(thirdDateTime);
        double y3 = chartController.getYForPrice(thirdPrice);
        // A press within HIT_TOLERANCE pixels of the third handle's centre grabs it, but the base
        // tests the start and end handles first, so they win where handles overlap.
        return Math.hypot(mouseX - x3, mouseY - y3) <= HIT_TOLERANCE;
    }

    @Override
    public void move(double dx) {
        // Shifts all three anchors in time by dx pixels; prices stay.
        if (startDateTime == null) return;
        LocalDateTime newStart = chartController.getDateTimeForX(chartController.getXForDateTime(startDateTime) + dx);
        LocalDateTime newEnd = chartController.getDateTimeForX(chartController.getXForDateTime(endDateTime) + dx);
        LocalDateTime newThird = chartController.getDateTimeForX(chartController.getXForDateTime(thirdDateTime) + dx);
        // The three anchors change together or not at all: if any mapped time is null, all of them
        // keep their old values.
        if (newStart != null && newEnd != null && newThird != null) {
            startDateTime = newStart;
            endDateTime = newEnd;
            thirdDateTime = newThird;
        }
    }

    @Override
    public List<Map.Entry<LocalDateTime, Double>> getAnchorPoints() {
        List<Map.Entry<LocalDateTime, Double>> points = new ArrayList<>(super.getAnchorPoints());
        // The third point becomes the list's third entry, which setAnchorPoints reads back at
        // index 2.
        points.add(Map.entry(thirdDateTime, thirdPrice));
        return points;
    }

    @Override
    public void setAnchorPoints(List<Map.Entry<LocalDateTime, Double>> points) {
        // The base sets the first two anchors and marks the drawing completed, so the list must
        // hold at least three entries.
        super.setAnchorPoints(points);
        thirdDateTime = points.get(2).getKey();
        thirdPrice = points.get(2).getValue();
    }
}
