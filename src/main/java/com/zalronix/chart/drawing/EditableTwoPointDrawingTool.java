/*
 * Adds opacity editing to a styled two-point tool by reading and writing the inherited opacity
 * field.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.paint.Color;


/**
 * A two-anchor tool whose line properties and opacity are edited through EditableDrawingTool.
 */
public abstract class EditableTwoPointDrawingTool extends StyledTwoPointDrawingTool implements EditableDrawingTool {

    // ========== CONSTRUCTOR ==========
    protected EditableTwoPointDrawingTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    @Override
    public double getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(double opacity) {
        // The value is stored without clamping, and the controller is asked to repaint so the new
        // opacity shows.
        this.opacity = opacity;
        chartController.requestRedraw();
    }
}
