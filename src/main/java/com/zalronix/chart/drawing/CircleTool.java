/*
 * Draws a filled, outlined oval centred on the first pixel point, with radii from the static radii
 * helper, and can also draw the radius line with its length. Hit testing reuses
 * EllipseTool.hitEllipse with the same radii, and counts the inside as a hit whenever the fill is
 * not fully transparent. The getters for centre and radii convert the stored anchors to pixels
 * through the controller at the current scale.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A circle around the first anchor passing through the second. With perfectCircle off it is the
 * ellipse whose radii are the two pixel distances between the anchors.
 */
public class CircleTool extends EditableTwoPointDrawingTool implements EditableDrawingTool {

    /**
     * Translucent by default, so the inside counts for hit testing from the start.
     */
    private Color fillColor = Color.rgb(41, 98, 255, 0.1);
    private boolean perfectCircle = true;
    private boolean showRadius = false;

    // ========== CONSTRUCTOR ==========
    public CircleTool(ChartAreaController controller) {
        super(controller, DrawingToolType.CIRCLE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        // Worked example: centre (100, 100) and edge (130, 140) give radii 50 and 50, an oval box
        // at (50, 50) of 100 by 100, and the label r = 50.0 px. With perfectCircle off the radii
        // are 30 and 40, and the label shows the larger one, 40.0.
        double[] r = radii(x1, y1, x2, y2, perfectCircle);
        gc.setFill(fillColor);
        gc.fillOval(x1 - r[0], y1 - r[1], 2 * r[0], 2 * r[1]);
        // The outline is stroked after the fill so it stays on top.
        gc.strokeOval(x1 - r[0], y1 - r[1], 2 * r[0], 2 * r[1]);
        if (showRadius) {
            gc.strokeLine(x1, y1, x2, y2);
            // The radius text uses the stroke colour, not the fill.
            gc.setFill(color);
            gc.fillText(String.format("r = %.1f px", Math.max(r[0], r[1])), (x1 + x2) / 2 + 4, (y1 + y2) / 2 - 4);
        }
    }

    /**
     * Horizontal and vertical radius for centre (cx, cy) and edge point (ex, ey): both the
     * distance between them for a perfect circle, else the two axis distances.
     */
    static double[] radii(double cx, double cy, double ex, double ey, boolean perfectCircle) {
        if (perfectCircle) {
            double r = Math.hypot(ex - cx, ey - cy);
            return new double[] { r, r };
        }
        return new double[] { Math.abs(ex - cx), Math.abs(ey - cy) };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> ShapePropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        double[] r = radii(x1, y1, x2, y2, perfectCircle);
        // A fill with opacity 0 makes only the outline count.
        return EllipseTool.hitEllipse(px, py, x1, y1, r[0], r[1], fillColor.getOpacity() > 0, HIT_TOLERANCE);
    }

    public Color getStrokeColor() {
        return color;
    }

    public void setStrokeColor(Color color) {
        // Routes through the inherited setColor.
        setColor(color);
    }

    /** Y pixel of the centre at the current scale. */
    public double getCenterY() {
        // Returns 0 until the first anchor is placed.
        return startDateTime == null ? 0 : chartController.getYForPrice(startPrice);
    }

    public double getRadiusX() {
        return currentRadii()[0];
    }

    public double getRadiusY() {
        return currentRadii()[1];
    }

    private double[] currentRadii() {
        // Both radii are 0 until both anchors exist; otherwise they are recomputed from the
        // anchors on every call.
        if (startDateTime == null || endDateTime == null) return new double[] { 0, 0 };
        return radii(chartController.getXForDateTime(startDateTime), chartController.getYForPrice(startPrice),
                chartController.getXForDateTime(endDateTime), chartController.getYForPrice(endPrice), perfectCircle);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        chartController.requestRedraw();
    }

    public boolean isPerfectCircle() {
        return perfectCircle;
    }

    public void setPerfectCircle(boolean perfectCircle) {
        this.perfectCircle = perfectCircle;
        chartController.requestRedraw();
    }

    public boolean isShowRadius() {
        return showRadius;
    }

    public void setShowRadius(boolean showRadius) {
        this.showRadius = showRadius;
        chartController.requestRedraw();
    }
}
