/*
 * Holds the shared look of a single-anchor line that spans the chart. It paints the line by
 * setting alpha, width, dashes and colour inside a saved graphics state, then calling the
 * subclass's drawLine. Each setter stores its value and asks the controller to repaint.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;


/**
 * A line across the whole chart through one anchor, with the common line properties and an
 * optional label. Subclasses supply the line's direction, label and hit test.
 */
public abstract class ChartWideLineTool extends OnePointDrawingTool {

    protected Color color;
    protected double strokeWidth = 1.0;
    protected LineStyle lineStyle = LineStyle.SOLID;
    protected double opacity = 1.0;
    protected boolean showLabel = true;

    // ========== CONSTRUCTOR ==========
    protected ChartWideLineTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType);
        this.color = color;
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        // Nothing is painted before placement starts.
        if (!isDrawing && !drawingCompleted) return;
        // save and restore keep this line's alpha, width and dashes from leaking into later
        // drawings.
        gc.save();
        gc.setGlobalAlpha(opacity);
        // A selected line is stroked one pixel wider.
        gc.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
        applyLineStyle(gc, lineStyle);
        gc.setStroke(color);
        drawLine(gc);
        gc.restore();
    }

    /** Strokes the line and its label, with stroke, width, dashes and alpha already set. */
    protected abstract void drawLine(GraphicsContext gc);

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

    public double getOpacity() {
        return opacity;
    }

    /**
     * The value goes unchanged to setGlobalAlpha when drawing.
     */
    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }

    /**
     * Both the start and the end time return the single anchor's dateTime, so a one-point line
     * reports the same instant for each.
     */
    public LocalDateTime getStartDateTime() {
        return dateTime;
    }

    public LocalDateTime getEndDateTime() {
        return dateTime;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        chartController.requestRedraw();
    }
}
