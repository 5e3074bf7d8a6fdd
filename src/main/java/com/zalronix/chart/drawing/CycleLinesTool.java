package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * Vertical lines repeating at the interval between the two anchors' times, from the first anchor
 * to the right edge of the chart.
 */
public class CycleLinesTool extends EditableTwoPointDrawingTool implements EditableDrawingTool {

    /** Upper bound on the number of lines, so a tiny interval cannot flood the chart. */
    private static final int MAX_LINES = 500;

    // ========== CONSTRUCTOR ==========
    public CycleLinesTool(ChartAreaController controller) {
        super(controller, DrawingToolType.CYCLE_LINES, Color.rgb(0, 128, 128));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        double height = gc.getCanvas().getHeight();
        for (double x : lineXs(gc.getCanvas().getWidth())) {
            gc.strokeLine(x, 0, x, height);
        }
    }

    /** X pixels of the cycle lines that fall left of maxX. */
    private java.util.List<Double> lineXs(double maxX) {
        java.util.List<Double> xs = new java.util.ArrayList<>();
        long interval = getCycleIntervalMinutes();
        if (interval <= 0) {
            xs.add(chartController.getXForDateTime(startDateTime));
            return xs;
        }
        for (LocalDateTime t : cycleTimes(startDateTime, interval, MAX_LINES)) {
            double x = chartController.getXForDateTime(t);
            if (x > maxX) break;
            xs.add(x);
        }
        return xs;
    }

    /** The first count cycle times: start, start + interval, start + 2 * interval, ... */
    static java.util.List<LocalDateTime> cycleTimes(LocalDateTime start, long intervalMinutes, int count) {
        java.util.List<LocalDateTime> times = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            times.add(start.plusMinutes(i * intervalMinutes));
        }
        return times;
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> UnifiedPropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        for (double x : lineXs(Double.MAX_VALUE)) {
            if (Math.abs(px - x) <= HIT_TOLERANCE) return true;
        }
        return false;
    }

    /** Minutes between the two anchors, the spacing of the lines. */
    public int getCycleIntervalMinutes() {
        if (startDateTime == null || endDateTime == null) return 0;
        return (int) Math.abs(java.time.Duration.between(startDateTime, endDateTime).toMinutes());
    }

    public void setCycleIntervalMinutes(int minutes) {
        if (startDateTime == null) return;
        endDateTime = startDateTime.plusMinutes(minutes);
        chartController.requestRedraw();
    }
}
