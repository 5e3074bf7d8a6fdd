package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Awesome Oscillator: 5-bar minus 34-bar simple average of the median price, as a histogram.
 */
public class AOIndicator extends Indicator {

    public AOIndicator() {
        super("AO", IndicatorType.SUB_WINDOW);
        addLine("AO", "histogramColor", Color.GREEN, Plot.HISTOGRAM);
    }

    @Override
    protected int firstBar() {
        return 33;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{engine.currentAwesomeOscillator(barsAgo)};
    }
}
