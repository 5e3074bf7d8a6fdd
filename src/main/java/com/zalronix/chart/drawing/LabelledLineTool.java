/*
 * Base for two-anchor tools hit only on the straight segment between their anchors. It adds a text
 * colour and font size and exposes the inherited colour, stroke width and opacity under
 * line-specific names. Every setter requests a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.paint.Color;


/**
 * A two-anchor tool drawn as the segment between its anchors, with text beside it and its own line
 * properties dialog.
 */
public abstract class LabelledLineTool extends TwoPointDrawingTool {

    protected Color textColor = Color.BLACK;
    protected int fontSize = 11;

    // ========== CONSTRUCTOR ==========
    protected LabelledLineTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        // Ends at the anchors: a point past either end counts only if it lies within tolerance of
        // that end.
        return distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE;
    }

    /**
     * Returns the same color field used for the stroke, so the line colour and the drawing colour
     * are one value.
     */
    public Color getLineColor() {
        return color;
    }

    public void setLineColor(Color color) {
        this.color = color;
        chartController.requestRedraw();
    }

    public double getLineWidth() {
        return strokeWidth;
    }

    public void setLineWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        chartController.requestRedraw();
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        chartController.requestRedraw();
    }
}
