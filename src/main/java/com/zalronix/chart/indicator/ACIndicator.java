/*
 * Plots one histogram value per bar in a sub-window, taken from the engine's accelerator
 * oscillator.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Accelerator/Decelerator Oscillator: AO minus its 5-bar average, as a histogram.
 */
public class ACIndicator extends Indicator {

    public ACIndicator() {
        super("AC", IndicatorType.SUB_WINDOW);
        addLine("AC", "histogramColor", Color.GREEN, Plot.HISTOGRAM);
    }

    @Override
    protected int firstBar() {
        // Bars before index 37 are stored as NaN by Indicator.calculate.
        return 37;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{engine.currentAcceleratorOscillator(barsAgo)};
    }
}
