/*
 * Draws a Gann line as a ray from the first anchor through the second, cut at the canvas edge by
 * FibonacciFanTool.ray. The ray is kept in lastRay, so hitShape tests the extended line rather
 * than only the anchors' segment. Optional text is built from the angle, the absolute price
 * difference and the absolute minute count, joined by two spaces, and drawn next to the second
 * anchor. Each toggle requests a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A Gann line: the ray from the first anchor through the second, extended to the right edge of
 * the chart, with its angle, price range and time range.
 */
public class GannLineTool extends EditableTwoPointDrawingTool implements EditableDrawingTool {

    private boolean showAngle = true;
    private boolean showPriceRange = false;
    private boolean showTimeRange = false;
    private double[] lastRay;

    // ========== CONSTRUCTOR ==========
    public GannLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.GANN_LINE, Color.rgb(0, 120, 215));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        // With the second anchor to the right, the ray runs to the canvas width; to the left, to x
        // = 0; at the same x it is just the anchors' segment.
        double[] ray = FibonacciFanTool.ray(x1, y1, x2, y2, gc.getCanvas().getWidth());
        lastRay = ray;
        gc.strokeLine(ray[0], ray[1], ray[2], ray[3]);

        StringBuilder info = new StringBuilder();
        if (showAngle) {
            info.append(String.format("%.1f°", AngleLineTool.angleDegrees(x1, y1, x2, y2)));
        }
        if (showPriceRange) {
            if (info.length() > 0) info.append("  ");
            // abs makes the figure the same whichever anchor is higher; it is shown with five
            // decimals.
            info.append(String.format("%.5f", Math.abs(endPrice - startPrice)));
        }
        if (showTimeRange) {
            if (info.length() > 0) info.append("  ");
            // toMinutes truncates, so a 90-second span shows as 1 min.
            info.append(Math.abs(java.time.Duration.between(startDateTime, endDateTime).toMinutes())).append(" min");
        }
        // With all three flags off, no text is drawn.
        if (info.length() > 0) {
            gc.setFill(color);
            gc.fillText(info.toString(), x2 + 6, y2 - 6);
        }
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> GannPropertiesDialog.showForGannLine(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        // Until the first draw there is no ray, so the anchors' segment is used instead.
        double[] ray = lastRay != null ? lastRay : new double[] { x1, y1, x2, y2 };
        return distToSegment(px, py, ray[0], ray[1], ray[2], ray[3]) <= HIT_TOLERANCE;
    }

    public boolean isShowAngle() {
        return showAngle;
    }

    public void setShowAngle(boolean showAngle) {
        this.showAngle = showAngle;
        chartController.requestRedraw();
    }

    public boolean isShowPriceRange() {
        return showPriceRange;
    }

    public void setShowPriceRange(boolean showPriceRange) {
        this.showPriceRange = showPriceRange;
        chartController.requestRedraw();
    }

    public boolean isShowTimeRange() {
        return showTimeRange;
    }

    public void setShowTimeRange(boolean showTimeRange) {
        this.showTimeRange = showTimeRange;
        chartController.requestRedraw();
    }
}
