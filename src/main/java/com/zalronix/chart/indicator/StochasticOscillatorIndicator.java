/*
 * Plots a sub-window stochastic oscillator with a main and a signal line, read from the engine's
 * stochastic call with line index 0 or 1. valuesAt uses firstBar to leave the signal NaN until
 * enough bars exist.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Stochastic Oscillator on highs and lows: %K with slowing and its simple-average %D, with levels
 * 80 and 20.
 */
public class StochasticOscillatorIndicator extends Indicator {

    public StochasticOscillatorIndicator() {
        super("Stochastic", IndicatorType.SUB_WINDOW);
        addParameter("kPeriod", 5);
        addParameter("dPeriod", 3);
        addParameter("slowing", 3);
        addLine("Main", "mainColor", Color.LIGHTSEAGREEN, Plot.LINE);
        addLine("Signal", "signalColor", Color.RED, Plot.LINE);
        addLevel(80);
        addLevel(20);
    }

    @Override
    protected int firstBar() {
        // With the defaults, 5 + 3 - 2 gives 6.
        return getInt("kPeriod") + getInt("slowing") - 2;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        int k = getInt("kPeriod");
        int d = getInt("dPeriod");
        int slowing = getInt("slowing");
        // %D needs dPeriod %K values
        boolean signalFull = engine.getBars() - 1 - barsAgo >= firstBar() + d - 1;
        // The bar index counts from the oldest bar, so with 100 bars and barsAgo 0 it is 99. The
        // signal needs an index of at least 8 with the defaults (6 + 3 - 1).
        return new double[]{
                engine.currentStochasticSimpleHighLow(k, d, slowing, 0, barsAgo),
                signalFull ? engine.currentStochasticSimpleHighLow(k, d, slowing, 1, barsAgo) : Double.NaN
        };
    }
}
