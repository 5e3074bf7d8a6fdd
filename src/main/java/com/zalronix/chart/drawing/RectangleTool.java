/*
 * Draws and hit-tests an axis-aligned rectangle between two anchor pixels, and normalises the
 * corners so that either drag direction gives the same box. Rendering fills the box with the fill
 * colour when filled is set, then strokes it with the stroke the caller has already set.
 * hitRectangle, which SquareTool also calls, accepts the interior only for a filled shape and
 * otherwise accepts a band of the given tolerance around the border.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A rectangle spanned by two opposite corners, each a date-time and a price.
 */
public class RectangleTool extends FilledShapeTool implements EditableDrawingTool {

    // ========== CONSTRUCTOR ==========
    public RectangleTool(ChartAreaController controller) {
        super(controller, DrawingToolType.RECTANGLE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        // Min and abs give the same box whichever corner the drag began from: corners (100, 50)
        // and (40, 80) give left 40, top 50, width 60 and height 30.
        double left = Math.min(x1, x2);
        double top = Math.min(y1, y2);
        double w = Math.abs(x2 - x1);
        double h = Math.abs(y2 - y1);
        if (filled) {
            gc.setFill(fillColor);
            gc.fillRect(left, top, w, h);
        }
        // The outline is stroked after the fill so the border stays visible on top of it.
        gc.strokeRect(left, top, w, h);
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> ShapePropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        return hitRectangle(px, py, x1, y1, x2, y2, filled, HIT_TOLERANCE);
    }

    /**
     * True when the point lies within tolerance of the rectangle's border, or anywhere inside it
     * when it is filled.
     */
    static boolean hitRectangle(double px, double py, double x1, double y1, double x2, double y2,
                                boolean filled, double tolerance) {
        double left = Math.min(x1, x2);
        double right = Math.max(x1, x2);
        double top = Math.min(y1, y2);
        double bottom = Math.max(y1, y2);
        boolean inside = px >= left && px <= right && py >= top && py <= bottom;
        // A filled rectangle accepts any interior point at once; for an unfilled one, a point in
        // the middle falls through to the border test and misses.
        if (filled && inside) return true;
        // The band reaches the tolerance past each corner: with tolerance 6 and right edge 100,
        // the point (104, top - 5) hits the right side because |104 - 100| = 4 and top - 5 lies
        // within top - 6.
        boolean nearVertical = py >= top - tolerance && py <= bottom + tolerance
                && (Math.abs(px - left) <= tolerance || Math.abs(px - right) <= tolerance);
        boolean nearHorizontal = px >= left - tolerance && px <= right + tolerance
                && (Math.abs(py - top) <= tolerance || Math.abs(py - bottom) <= tolerance);
        return nearVertical || nearHorizontal;
    }
}
