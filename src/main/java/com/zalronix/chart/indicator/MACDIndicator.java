package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Moving Average Convergence/Divergence: fast EMA minus slow EMA of the closes as a histogram, and
 * its simple-average signal line.
 */
public class MACDIndicator extends Indicator {

    public MACDIndicator() {
        super("MACD", IndicatorType.SUB_WINDOW);
        addParameter("fastEma", 12);
        addParameter("slowEma", 26);
        addParameter("signalSma", 9);
        addLine("MACD", "macdColor", Color.SILVER, Plot.HISTOGRAM);
        addLine("Signal", "signalColor", Color.RED, Plot.LINE);
    }

    @Override
    protected int firstBar() {
        // the signal needs signalSma MACD values
        return Math.max(getInt("slowEma"), getInt("slowEma") + getInt("signalSma") - 2);
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        int fast = getInt("fastEma");
        int slow = getInt("slowEma");
        int signal = getInt("signalSma");
        return new double[]{
                engine.currentPriceOscillator(fast, slow, signal, 0, 0, barsAgo),
                engine.currentPriceOscillator(fast, slow, signal, 0, 1, barsAgo)
        };
    }
}
