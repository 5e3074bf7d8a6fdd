package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Fibonacci arcs: half circles around the second anchor whose radii are the Fibonacci ratios of
 * the distance between the anchors, opening towards the first anchor.
 */
public class FibonacciArcTool extends StyledTwoPointDrawingTool implements HasLevels, HasLineProperties {

    private List<Level> levels = new ArrayList<>(List.of(
            new Level(0.236, Color.MEDIUMPURPLE, 1.0, "23.6%", true, LineStyle.SOLID),
            new Level(0.382, Color.MEDIUMPURPLE, 1.0, "38.2%", true, LineStyle.SOLID),
            new Level(0.5, Color.MEDIUMPURPLE, 1.0, "50.0%", true, LineStyle.SOLID),
            new Level(0.618, Color.MEDIUMPURPLE, 1.0, "61.8%", true, LineStyle.SOLID),
            new Level(0.786, Color.MEDIUMPURPLE, 1.0, "78.6%", true, LineStyle.SOLID),
            new Level(1.0, Color.MEDIUMPURPLE, 1.0, "100.0%", true, LineStyle.SOLID)
    ));

    // ========== CONSTRUCTOR ==========
    public FibonacciArcTool(ChartAreaController controller) {
        super(controller, DrawingToolType.FIBONACCI_ARC, Color.MEDIUMPURPLE);
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.strokeLine(x1, y1, x2, y2);
        // The arcs open towards the first anchor: upward when it lies above the second.
        double startAngle = y1 < y2 ? 0 : 180;
        for (Level level : levels) {
            if (!level.isVisible()) continue;
            double r = arcRadius(x1, y1, x2, y2, level.getValue());
            gc.setStroke(level.getColor());
            applyLineStyle(gc, level.getLineStyle());
            gc.strokeArc(x2 - r, y2 - r, 2 * r, 2 * r, startAngle, 180, javafx.scene.shape.ArcType.OPEN);
            gc.setFill(level.getColor());
            gc.fillText(level.getLabel(), x2 + 2, y1 < y2 ? y2 - r - 2 : y2 + r + 12);
        }
    }

    /** Radius in pixels of the arc for a ratio: the ratio times the distance between the anchors. */
    static double arcRadius(double x1, double y1, double x2, double y2, double ratio) {
        return Math.hypot(x2 - x1, y2 - y1) * ratio;
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> FibonacciUnifiedPropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE) return true;
        boolean upward = y1 < y2;
        // Only the half on the first anchor's side is drawn.
        if (upward ? py > y2 + HIT_TOLERANCE : py < y2 - HIT_TOLERANCE) return false;
        double distance = Math.hypot(px - x2, py - y2);
        for (Level level : levels) {
            if (level.isVisible() && Math.abs(distance - arcRadius(x1, y1, x2, y2, level.getValue())) <= HIT_TOLERANCE) {
                return true;
            }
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
