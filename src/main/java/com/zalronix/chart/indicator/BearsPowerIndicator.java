package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Bears Power: the low minus the exponential moving average of the closes, as a histogram.
 */
public class BearsPowerIndicator extends Indicator {

    public BearsPowerIndicator() {
        super("Bears Power", IndicatorType.SUB_WINDOW);
        addParameter("period", 13);
        addLine("Bears", "histogramColor", Color.SILVER, Plot.HISTOGRAM);
    }

    @Override
    protected int firstBar() {
        return getInt("period") - 1;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{engine.currentLow(barsAgo) - engine.currentMovingAverage(getInt("period"), 0, 1, 0, barsAgo)};
    }
}
