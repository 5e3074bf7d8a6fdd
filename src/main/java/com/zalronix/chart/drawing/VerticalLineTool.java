/*
 * Draws a vertical line at a stored time through the full canvas height, with an optional label
 * near the top, and hit-tests it by horizontal distance alone. The time, colour, label switch,
 * completion flag and tolerance come from ChartWideLineTool. The price getters return NaN.
 * setLabel requests a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;


/**
 * A vertical line at one time across the whole chart height, with an optional label.
 */
public class VerticalLineTool extends ChartWideLineTool implements EditableDrawingTool {

    private String label = "";

    // ========== CONSTRUCTOR ==========
    public VerticalLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.VERTICAL_LINE, Color.rgb(70, 130, 180));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawLine(GraphicsContext gc) {
        // With no time there is no x to map, so nothing is drawn.
        if (dateTime == null) return;
        // x is worked out from the time on every draw, so it follows the controller's current
        // mapping rather than a stored pixel.
        double x = chartController.getXForDateTime(dateTime);
        double height = gc.getCanvas().getHeight();
        gc.strokeLine(x, 0, x, height);
        // setLabel accepts null, and this check skips null and empty labels.
        if (showLabel && label != null && !label.isEmpty()) {
            gc.setFill(color);
            // The label sits 3 px right of the line, with its baseline 12 px from the top.
            gc.fillText(label, x + 3, 12);
        }
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public boolean hitTest(double x, double y) {
        // y is ignored, so a click at any height counts. With the line at x=200, a click at x=203
        // hits when HIT_TOLERANCE is at least 3.
        if (!drawingCompleted || dateTime == null) return false;
        return Math.abs(x - chartController.getXForDateTime(dateTime)) <= HIT_TOLERANCE;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public ChartAreaController getChartController() {
        return chartController;
    }

    /**
     * NaN because this tool is anchored only in time, not price.
     */
    public double getStartPrice() {
        return Double.NaN;
    }

    public double getEndPrice() {
        return Double.NaN;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        chartController.requestRedraw();
    }
}
