/*
 * Draws a Fibonacci retracement between two anchors. drawShape first strokes the trend line with
 * its own colour, width and style. It then walks the levels in list order: each visible level is
 * placed at levelPrice of the anchors' prices, stroked across the anchors' horizontal span and
 * labelled, and the band between it and the previous visible level is filled. The pixel ends of
 * each drawn level go into levelLines, so hitShape tests against what was last drawn. Every setter
 * stores its value and asks the controller for a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Fibonacci retracement: horizontal levels between the two anchors' prices at the Fibonacci
 * ratios (0% at the second anchor, 100% at the first), with the trend line between the anchors.
 */
public class FibonacciRetracementTool extends StyledTwoPointDrawingTool implements HasLevels, HasLineProperties, HasFillProperties {

    private Color trendLineColor = Color.GRAY;
    private double trendLineWidth = 1.0;
    private LineStyle trendLineStyle = LineStyle.DASHED;
    /**
     * Kept opaque; the band transparency comes from fillOpacity at draw time.
     */
    private Color fillColor = Color.rgb(255, 165, 0);
    private double fillOpacity = 0.05;

    // Level lines drawn last, {x1, y, x2} each, for hit testing.
    private final List<double[]> levelLines = new ArrayList<>();

    /**
     * List order matters: bands are filled between consecutive visible entries, so reordering the
     * list changes which price ranges get shaded.
     */
    private List<Level> levels = new ArrayList<>(List.of(
            new Level(0.0, Color.rgb(160, 160, 255), 1.0, "0.0%", true, LineStyle.SOLID),
            new Level(0.236, Color.rgb(120, 200, 255), 1.0, "23.6%", true, LineStyle.SOLID),
            new Level(0.382, Color.rgb(80, 220, 255), 1.0, "38.2%", true, LineStyle.SOLID),
            new Level(0.5, Color.rgb(100, 220, 180), 1.0, "50.0%", true, LineStyle.SOLID),
            new Level(0.618, Color.rgb(180, 255, 170), 1.0, "61.8%", true, LineStyle.SOLID),
            new Level(0.786, Color.rgb(200, 150, 240), 1.0, "78.6%", true, LineStyle.SOLID),
            new Level(1.0, Color.rgb(255, 190, 140), 1.0, "100.0%", true, LineStyle.SOLID)
    ));

    // ========== CONSTRUCTOR ==========
    public FibonacciRetracementTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_RETRACEMENT, Color.rgb(255, 165, 0));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        // Taking min and max lets the levels span the anchors' times whichever way the drawing was
        // dragged.
        double left = Math.min(x1, x2);
        double right = Math.max(x1, x2);

        // Trend line between the anchors
        gc.save();
        gc.setStroke(trendLineColor);
        gc.setLineWidth(trendLineWidth);
        applyLineStyle(gc, trendLineStyle);
        gc.strokeLine(x1, y1, x2, y2);
        gc.restore();

        // Rebuilt on each draw, so hidden levels and earlier frames leave no hit areas.
        levelLines.clear();
        // Stays null until the first visible level, so no band is drawn above it; seven visible
        // levels give six bands.
        Double previousY = null;
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double price = levelPrice(startPrice, endPrice, level.getValue());
            double y = chartController.getYForPrice(price);
            // An opacity of zero or below turns band filling off.
            if (previousY != null && fillOpacity > 0) {
                // deriveColor multiplies the colour's alpha by fillOpacity; the opaque default
                // gives an alpha of 0.05.
                gc.setFill(fillColor.deriveColor(0, 1, 1, fillOpacity));
                // min and abs keep the rectangle's height positive whether the levels go up or
                // down the screen.
                gc.fillRect(left, Math.min(previousY, y), right - left, Math.abs(y - previousY));
            }
            previousY = y;
            gc.setStroke(level.getColor());
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeLine(left, y, right, y);
            gc.setFill(level.getColor());
            // For ratio 0.618 between 1.2000 and 1.1000 the label reads "61.8% (1.16180)".
            gc.fillText(String.format("%s (%.5f)", level.getLabel(), price), left + 2, y - 2);
            levelLines.add(new double[] { left, y, right });
        }
    }

    /**
     * Price of a ratio between the anchors: 0 at the second anchor, 1 at the first. For 1.2000 to
     * 1.1000, ratio 0.618 gives 1.1000 + 0.1000 * 0.618 = 1.1618.
     */
    static double levelPrice(double startPrice, double endPrice, double ratio) {
        // Ratios outside 0 to 1 land beyond the anchors: 1.618 on the example gives 1.1000 +
        // 0.1000 * 1.618 = 1.2618.
        return endPrice + (startPrice - endPrice) * ratio;
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> FibonacciPropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        // Before the first draw levelLines is empty, so only the trend line segment can be hit.
        if (distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE) return true;
        for (double[] line : levelLines) {
            // Level lines are horizontal, so the stored y is used for both ends.
            if (distToSegment(px, py, line[0], line[1], line[2], line[1]) <= HIT_TOLERANCE) return true;
        }
        return false;
    }

    @Override
    public List<Level> getLevels() {
        // Returns the live list; changes made through it show on the next draw but request no
        // redraw themselves.
        return levels;
    }

    @Override
    public void setLevels(List<Level> levels) {
        // Copies the list, so later changes to the caller's list do not reach the drawing; the
        // Level objects are shared.
        this.levels = new ArrayList<>(levels);
        chartController.requestRedraw();
    }

    public Color getTrendLineColor() {
        return trendLineColor;
    }

    public void setTrendLineColor(Color trendLineColor) {
        this.trendLineColor = trendLineColor;
        chartController.requestRedraw();
    }

    public double getTrendLineWidth() {
        return trendLineWidth;
    }

    public void setTrendLineWidth(double trendLineWidth) {
        this.trendLineWidth = trendLineWidth;
        chartController.requestRedraw();
    }

    public LineStyle getTrendLineStyle() {
        return trendLineStyle;
    }

    public void setTrendLineStyle(LineStyle trendLineStyle) {
        this.trendLineStyle = trendLineStyle;
        chartController.requestRedraw();
    }

    @Override
    public Color getFillColor() {
        return fillColor;
    }

    @Override
    public void setFillColor(Color color) {
        this.fillColor = color;
        chartController.requestRedraw();
    }

    @Override
    public double getFillOpacity() {
        return fillOpacity;
    }

    @Override
    public void setFillOpacity(double opacity) {
        // Values are stored unchecked.
        this.fillOpacity = opacity;
        chartController.requestRedraw();
    }
}
