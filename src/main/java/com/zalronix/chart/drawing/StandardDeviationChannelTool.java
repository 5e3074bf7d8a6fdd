/*
 * Renders a standard deviation channel on the fitted-channel base. The bands sit
 * deviationMultiplier times the root-mean-square residual away from the regression line, computed
 * from the lastCloses and lastFit fields. drawBands can shade the quadrilateral between the upper
 * and lower lines and can write the ±multiplier labels at their right ends. Each setter stores its
 * value and asks the controller to redraw, so a dialog edit shows at once.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;


/**
 * A standard deviation channel: the regression line through the closes of the candles between
 * the anchors, with bands at deviationMultiplier standard deviations of the closes from it.
 */
public class StandardDeviationChannelTool extends FittedChannelTool implements EditableDrawingTool {

    private double deviationMultiplier = 2.0;
    private boolean showLabels = true;
    private boolean fillChannel = true;
    private Color fillColor = Color.rgb(0, 150, 0, 0.1);
    /** Colour of the band labels; until one is picked they take the line colour. */
    private Color labelColor;

    // ========== CONSTRUCTOR ==========
    public StandardDeviationChannelTool(ChartAreaController controller) {
        super(controller, DrawingToolType.STANDARD_DEVIATION_CHANNEL, Color.rgb(0, 150, 0));
    }

    // ========== RENDERING ==========
    @Override
    protected double bandOffsetPrice() {
        // With multiplier 2 and residuals 1, -1, 1, -1, the deviation is 1, so the bands sit 2.0
        // price units above and below the line.
        return deviationMultiplier * standardDeviation(lastCloses, lastFit);
    }

    @Override
    protected void drawBands(GraphicsContext gc, double ax, double bx, double ayUp, double byUp, double ayDown, double byDown) {
        if (fillChannel) {
            gc.setFill(fillColor);
            // The corners go left-up, right-up, right-down, left-down, so the polygon traces the
            // band's outline without crossing itself.
            gc.fillPolygon(new double[] { ax, bx, bx, ax }, new double[] { ayUp, byUp, byDown, ayDown }, 4);
        }
        if (showLabels) {
            gc.setFill(getLabelColor());
            // Labels sit 4 px right of the band ends and always show one decimal: a multiplier of
            // 2.0 is written as +2.0σ and -2.0σ.
            gc.fillText(String.format("+%.1fσ", deviationMultiplier), bx + 4, byUp);
            gc.fillText(String.format("-%.1fσ", deviationMultiplier), bx + 4, byDown);
        }
    }

    /** Standard deviation of the values from the fitted line {intercept, slope}. */
    static double standardDeviation(double[] values, double[] fit) {
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            double residual = values[i] - (fit[0] + fit[1] * i);
            sum += residual * residual;
        }
        // The sum is divided by n, not n - 1, which gives the population deviation; an empty array
        // gives 0/0, which is NaN.
        return Math.sqrt(sum / values.length);
    }

    public double getDeviationMultiplier() {
        return deviationMultiplier;
    }

    public void setDeviationMultiplier(double deviationMultiplier) {
        this.deviationMultiplier = deviationMultiplier;
        chartController.requestRedraw();
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        chartController.requestRedraw();
    }

    public boolean isFillChannel() {
        return fillChannel;
    }

    public void setFillChannel(boolean fillChannel) {
        this.fillChannel = fillChannel;
        chartController.requestRedraw();
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
        chartController.requestRedraw();
    }

    public Color getLabelColor() {
        // Passing null to setLabelColor makes the labels follow the line colour again.
        return labelColor != null ? labelColor : color;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
        chartController.requestRedraw();
    }
}
