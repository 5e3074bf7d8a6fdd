package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Fibonacci fan: rays from the first anchor through the Fibonacci ratios of the price range at
 * the second anchor's time, extended to the right edge of the chart.
 */
public class FibonacciFanTool extends StyledTwoPointDrawingTool implements HasLevels, HasLineProperties {

    // Rays drawn last, {x1, y1, x2, y2} each, for hit testing.
    private final List<double[]> rays = new ArrayList<>();

    private List<Level> levels = new ArrayList<>(List.of(
            new Level(0.236, Color.SKYBLUE, 1.0, "23.6%", true, LineStyle.SOLID),
            new Level(0.382, Color.DODGERBLUE, 1.0, "38.2%", true, LineStyle.SOLID),
            new Level(0.5, Color.CORNFLOWERBLUE, 1.0, "50.0%", true, LineStyle.SOLID),
            new Level(0.618, Color.ROYALBLUE, 1.0, "61.8%", true, LineStyle.SOLID),
            new Level(0.786, Color.MEDIUMBLUE, 1.0, "78.6%", true, LineStyle.SOLID)
    ));

    // ========== CONSTRUCTOR ==========
    public FibonacciFanTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_FAN, Color.DODGERBLUE);
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.strokeLine(x1, y1, x2, y2);
        rays.clear();
        double edge = gc.getCanvas().getWidth();
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double levelY = chartController.getYForPrice(FibonacciRetracementTool.levelPrice(startPrice, endPrice, level.getValue()));
            double[] ray = ray(x1, y1, x2, levelY, edge);
            gc.setStroke(level.getColor());
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeLine(ray[0], ray[1], ray[2], ray[3]);
            gc.setFill(level.getColor());
            gc.fillText(level.getLabel(), x2 + 2, levelY - 2);
            rays.add(ray);
        }
    }

    /**
     * The ray from (x1, y1) through (x2, y2), cut at x = edge on the side it points to:
     * {x1, y1, xEnd, yEnd}. A vertical ray ends at the through point.
     */
    static double[] ray(double x1, double y1, double x2, double y2, double edge) {
        if (x2 == x1) return new double[] { x1, y1, x2, y2 };
        double xEnd = x2 > x1 ? Math.max(edge, x2) : Math.min(0, x2);
        double yEnd = y1 + (y2 - y1) * (xEnd - x1) / (x2 - x1);
        return new double[] { x1, y1, xEnd, yEnd };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> FibonacciUnifiedPropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE) return true;
        for (double[] r : rays) {
            if (distToSegment(px, py, r[0], r[1], r[2], r[3]) <= HIT_TOLERANCE) return true;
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
