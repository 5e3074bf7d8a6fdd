package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A triangle with three anchors. Drawing places the apex at the press and one base corner at the
 * release; the other base corner mirrors it about the apex's time, giving an isosceles triangle
 * whose corners can then be dragged one by one.
 */
public class TriangleTool extends ThreePointDrawingTool implements EditableDrawingTool {

    private boolean filled = false;
    private Color fillColor = Color.rgb(41, 98, 255, 0.2);

    // ========== CONSTRUCTOR ==========
    public TriangleTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TRIANGLE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        double x3;
        double y3;
        if (thirdDateTime != null) {
            x3 = chartController.getXForDateTime(thirdDateTime);
            y3 = chartController.getYForPrice(thirdPrice);
        } else {
            // While drawing, the third corner mirrors the second about the apex.
            x3 = 2 * x1 - x2;
            y3 = y2;
        }
        double[] xs = { x1, x2, x3 };
        double[] ys = { y1, y2, y3 };
        if (filled) {
            gc.setFill(fillColor);
            gc.fillPolygon(xs, ys, 3);
        }
        gc.strokePolygon(xs, ys, 3);
    }

    /** True when (px, py) lies inside the triangle (x1, y1), (x2, y2), (x3, y3) or on its edges. */
    static boolean insideTriangle(double px, double py, double x1, double y1, double x2, double y2, double x3, double y3) {
        double d1 = (px - x2) * (y1 - y2) - (x1 - x2) * (py - y2);
        double d2 = (px - x3) * (y2 - y3) - (x2 - x3) * (py - y3);
        double d3 = (px - x1) * (y3 - y1) - (x3 - x1) * (py - y1);
        boolean hasNegative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPositive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNegative && hasPositive);
    }

    // ========== MOUSE EVENTS ==========
    // Third corner, the mirror of the second about the apex when drawn.
    @Override
    protected void placeThirdAnchor(MouseEvent event) {
        double apexX = chartController.getXForDateTime(startDateTime);
        thirdDateTime = chartController.getDateTimeForX(2 * apexX - event.getX());
        thirdPrice = endPrice;
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> ShapePropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        double x3 = chartController.getXForDateTime(thirdDateTime);
        double y3 = chartController.getYForPrice(thirdPrice);
        if (filled && insideTriangle(px, py, x1, y1, x2, y2, x3, y3)) return true;
        return distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE
                || distToSegment(px, py, x2, y2, x3, y3) <= HIT_TOLERANCE
                || distToSegment(px, py, x3, y3, x1, y1) <= HIT_TOLERANCE;
    }

    @Override
    public double getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }

    public Color getBorderColor() {
        return color;
    }

    public void setBorderColor(Color color) {
        setColor(color);
    }

    public LocalDateTime getP1DateTime() {
        return startDateTime;
    }

    public double getP1Price() {
        return startPrice;
    }

    public LocalDateTime getP2DateTime() {
        return endDateTime;
    }

    public double getP2Price() {
        return endPrice;
    }

    public LocalDateTime getP3DateTime() {
        return thirdDateTime;
    }

    public double getP3Price() {
        return thirdPrice;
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
