package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Volatility Ratio: the bar's true range over the average true range of the period.
 */
public class VolatilityRatioIndicator extends Indicator {

    public VolatilityRatioIndicator() {
        super("Volatility Ratio", IndicatorType.SUB_WINDOW);
        addParameter("period", 14);
        addLine("Volatility Ratio", "lineColor", Color.ORANGE, Plot.LINE);
    }

    @Override
    protected int firstBar() {
        return getInt("period");
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        // A one-bar ATR is the bar's own true range
        double atr = engine.currentAverageTrueRange(getInt("period"), barsAgo);
        return new double[]{atr == 0.0 ? Double.NaN : engine.currentAverageTrueRange(1, barsAgo) / atr};
    }
}
