package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * An ellipse inscribed in the rectangle spanned by two opposite corners.
 */
public class EllipseTool extends FilledShapeTool implements EditableDrawingTool {

    // ========== CONSTRUCTOR ==========
    public EllipseTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ELLIPSE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        double left = Math.min(x1, x2);
        double top = Math.min(y1, y2);
        double w = Math.abs(x2 - x1);
        double h = Math.abs(y2 - y1);
        if (filled) {
            gc.setFill(fillColor);
            gc.fillOval(left, top, w, h);
        }
        gc.strokeOval(left, top, w, h);
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> ShapePropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        double cx = (x1 + x2) / 2;
        double cy = (y1 + y2) / 2;
        return hitEllipse(px, py, cx, cy, Math.abs(x2 - x1) / 2, Math.abs(y2 - y1) / 2, filled, HIT_TOLERANCE);
    }

    /**
     * True when the point lies within tolerance of the ellipse outline (centre cx, cy, radii rx,
     * ry), or inside it when it is filled. The distance to the outline is approximated along the
     * ray from the centre.
     */
    static boolean hitEllipse(double px, double py, double cx, double cy, double rx, double ry,
                              boolean filled, double tolerance) {
        double dx = px - cx;
        double dy = py - cy;
        if (rx <= 0 || ry <= 0) {
            return Math.hypot(Math.max(0, Math.abs(dx) - rx), Math.max(0, Math.abs(dy) - ry)) <= tolerance;
        }
        double k = Math.sqrt((dx * dx) / (rx * rx) + (dy * dy) / (ry * ry));
        if (filled && k <= 1.0) return true;
        double dist = Math.hypot(dx, dy);
        if (k == 0) return Math.min(rx, ry) <= tolerance;
        // The outline point on the same ray lies at dist / k from the centre.
        return Math.abs(dist - dist / k) <= tolerance;
    }
}
