package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Moving Average of Oscillator: the MACD line minus its signal line, as a histogram.
 */
public class OsMAIndicator extends Indicator {

    public OsMAIndicator() {
        super("OsMA", IndicatorType.SUB_WINDOW);
        addParameter("fastEma", 12);
        addParameter("slowEma", 26);
        addParameter("signalSma", 9);
        addLine("OsMA", "histogramColor", Color.SILVER, Plot.HISTOGRAM);
    }

    @Override
    protected int firstBar() {
        // the signal needs signalSma MACD values
        return Math.max(getInt("slowEma"), getInt("slowEma") + getInt("signalSma") - 2);
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{engine.currentPriceOscillatorSlope(
                getInt("fastEma"), getInt("slowEma"), getInt("signalSma"), 0, barsAgo)};
    }
}
