package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Fibonacci expansion: the move from the first anchor (A) to the second (B) projected from a third
 * anchor (C) at the Fibonacci ratios, as levels C + (B - A) * ratio. C starts on B and can be
 * dragged.
 */
public class FibonacciExpansionTool extends ThreePointDrawingTool implements HasLevels, HasLineProperties {

    // Level lines drawn last, {x1, y, x2} each, for hit testing.
    private final List<double[]> levelLines = new ArrayList<>();

    private List<Level> levels = new ArrayList<>(List.of(
            new Level(0.0, Color.DARKORANGE, 1.0, "0.0%", true, LineStyle.SOLID),
            new Level(0.382, Color.DODGERBLUE, 1.0, "38.2%", true, LineStyle.SOLID),
            new Level(0.618, Color.DODGERBLUE, 1.0, "61.8%", true, LineStyle.SOLID),
            new Level(1.0, Color.DODGERBLUE, 1.0, "100.0%", true, LineStyle.SOLID),
            new Level(1.618, Color.DODGERBLUE, 1.0, "161.8%", true, LineStyle.SOLID),
            new Level(2.618, Color.DODGERBLUE, 1.0, "261.8%", true, LineStyle.SOLID),
            new Level(4.236, Color.DODGERBLUE, 1.0, "423.6%", true, LineStyle.SOLID)
    ));

    // ========== CONSTRUCTOR ==========
    public FibonacciExpansionTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_EXPANSION, Color.DODGERBLUE);
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        LocalDateTime cTime = thirdDateTime != null ? thirdDateTime : endDateTime;
        double cPrice = thirdDateTime != null ? thirdPrice : endPrice;
        double x3 = chartController.getXForDateTime(cTime);
        double y3 = chartController.getYForPrice(cPrice);

        // A-B and B-C legs
        gc.save();
        gc.setLineDashes(4);
        gc.strokeLine(x1, y1, x2, y2);
        gc.strokeLine(x2, y2, x3, y3);
        gc.restore();

        double right = x3 + Math.max(Math.abs(x2 - x1), 40);
        levelLines.clear();
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double price = expansionPrice(startPrice, endPrice, cPrice, level.getValue());
            double y = chartController.getYForPrice(price);
            gc.setStroke(level.getColor());
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeLine(x3, y, right, y);
            gc.setFill(level.getColor());
            gc.fillText(String.format("%s (%.5f)", level.getLabel(), price), x3 + 2, y - 2);
            levelLines.add(new double[] { x3, y, right });
        }
    }

    /** Price of a ratio: the A-to-B move times the ratio, added to C. */
    static double expansionPrice(double a, double b, double c, double ratio) {
        return c + (b - a) * ratio;
    }

    // ========== MOUSE EVENTS ==========
    // Point C, where the projected levels start.
    @Override
    protected void placeThirdAnchor(MouseEvent event) {
        thirdDateTime = endDateTime;
        thirdPrice = endPrice;
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> FibonacciUnifiedPropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE) return true;
        for (double[] line : levelLines) {
            if (distToSegment(px, py, line[0], line[1], line[2], line[1]) <= HIT_TOLERANCE) return true;
        }
        return false;
    }

    @Override
    public List<Level> getLevels() {
        return levels;
    }

    @Override
    public void setLevels(List<Level> levels) {
        this.levels = new ArrayList<>(levels);
        chartController.requestRedraw();
    }
}
