/*
 * Draws an upper and a lower band on the price chart from the engine's envelope, using the period,
 * shift and percentage deviation.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Envelopes: a simple moving average of the closes shifted up and down by a percentage.
 */
public class EnvelopesIndicator extends Indicator {

    public EnvelopesIndicator() {
        super("Envelopes", IndicatorType.ON_PRICE_CHART);
        addParameter("period", 14);
        addParameter("shift", 0);
        // Because the default is a Double, setParameters parses user input for this key as a
        // double.
        addParameter("deviation", 0.1);
        addLine("Upper", "upperColor", Color.BLUE, Plot.LINE);
        addLine("Lower", "lowerColor", Color.RED, Plot.LINE);
    }

    @Override
    protected int firstBar() {
        // The defaults 14 and 0 put the first value at bar 13.
        return getInt("period") - 1 + getInt("shift");
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        int period = getInt("period");
        int shift = getInt("shift");
        double deviation = getDouble("deviation");
        return new double[]{
                engine.currentEnvelope(period, 0, shift, 0, deviation, 1, barsAgo),
                engine.currentEnvelope(period, 0, shift, 0, deviation, 2, barsAgo)
        };
    }
}
