/*
 * Adds a fill flag and fill colour to the editable two-anchor tools, each setter asking the
 * controller for a redraw. Whether and how the inside is filled is up to subclasses, which read
 * the protected fields.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.paint.Color;


/**
 * A two-anchor shape whose inside can be filled.
 */
public abstract class FilledShapeTool extends EditableTwoPointDrawingTool {

    protected boolean filled = false;
    /**
     * The colour carries its own 0.2 alpha.
     */
    protected Color fillColor = Color.rgb(41, 98, 255, 0.2);

    // ========== CONSTRUCTOR ==========
    protected FilledShapeTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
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
