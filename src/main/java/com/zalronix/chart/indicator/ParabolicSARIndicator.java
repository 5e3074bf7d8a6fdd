/*
 * Defines the Parabolic SAR over the candles: two double parameters, step 0.02 and maximum 0.2,
 * feed the engine's SAR calculation for each bar.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Parabolic SAR: stop-and-reverse dots over the candles.
 */
public class ParabolicSARIndicator extends Indicator {

    public ParabolicSARIndicator() {
        super("Parabolic SAR", IndicatorType.ON_PRICE_CHART);
        addParameter("step", 0.02);
        addParameter("maximum", 0.2);
        addLine("SAR", "dotColor", Color.LIME, Plot.DOTS);
    }

    @Override
    protected int firstBar() {
        // A fixed bar count, not derived from step or maximum.
        return 2;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{engine.currentParabolicSar(getDouble("step"), getDouble("maximum"), barsAgo)};
    }
}
