/*
 * Gives two-anchor tools a settable line style plus public accessors for colour, width and style.
 * The base draw reads the style through strokeLineStyle, and every setter asks the controller to
 * redraw so the change shows without further input.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.paint.Color;


/**
 * A two-anchor tool whose line colour, width and style are edited through the common line
 * properties.
 */
public abstract class StyledTwoPointDrawingTool extends TwoPointDrawingTool {

    protected LineStyle lineStyle = LineStyle.SOLID;

    // ========== CONSTRUCTOR ==========
    protected StyledTwoPointDrawingTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    @Override
    protected LineStyle strokeLineStyle() {
        // Returning the field lets the base draw apply the last style set, which is SOLID by
        // default.
        return lineStyle;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        chartController.requestRedraw();
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }
}
