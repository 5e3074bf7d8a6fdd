package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.zalronix.chart.data.OhlcData;

import javafx.scene.paint.Color;


/**
 * A linear regression channel: the least-squares line through the closes of the candles between
 * the two anchors' times, with parallel lines at the largest distance of a close from it.
 */
public class RegressionChannelTool extends FittedChannelTool implements EditableDrawingTool {

    // ========== CONSTRUCTOR ==========
    public RegressionChannelTool(ChartAreaController controller) {
        super(controller, DrawingToolType.REGRESSION_CHANNEL, Color.DARKBLUE);
    }

    // ========== RENDERING ==========
    @Override
    protected double bandOffsetPrice() {
        return getChannelOffsetPrice();
    }

    /**
     * The candles whose time lies between a and b (in either order), in chart order. A null list
     * or null time gives none.
     */
    static List<OhlcData> candlesBetween(List<OhlcData> candles, LocalDateTime a, LocalDateTime b) {
        List<OhlcData> between = new ArrayList<>();
        if (candles == null || a == null || b == null) return between;
        LocalDateTime from = a.isBefore(b) ? a : b;
        LocalDateTime to = a.isBefore(b) ? b : a;
        for (OhlcData candle : candles) {
            LocalDateTime t = candle.getTime();
            if (t != null && !t.isBefore(from) && !t.isAfter(to)) {
                between.add(candle);
            }
        }
        return between;
    }

    /**
     * Least-squares line through values[i] at i = 0..n-1: {intercept, slope}, so the fitted value
     * at i is intercept + slope * i.
     */
    static double[] linearRegression(double[] values) {
        int n = values.length;
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;
        for (int i = 0; i < n; i++) {
            sumX += i;
            sumY += values[i];
            sumXY += i * values[i];
            sumXX += (double) i * i;
        }
        double denominator = n * sumXX - sumX * sumX;
        double slope = denominator == 0 ? 0 : (n * sumXY - sumX * sumY) / denominator;
        double intercept = (sumY - slope * sumX) / n;
        return new double[] { intercept, slope };
    }

    /** The largest distance of a value from the fitted line {intercept, slope}. */
    static double maxDeviation(double[] values, double[] fit) {
        double max = 0;
        for (int i = 0; i < values.length; i++) {
            max = Math.max(max, Math.abs(values[i] - (fit[0] + fit[1] * i)));
        }
        return max;
    }

    /** Price distance from the regression line to the channel's outer lines. */
    public double getChannelOffsetPrice() {
        if (lastCloses == null && fitLine() == null) return 0;
        return maxDeviation(lastCloses, lastFit);
    }
}
