/*
 * Defines the RSI as one sub-window line driven by a single period parameter.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Relative Strength Index of the closes, in a sub-window with levels 70 and 30.
 */
public class RSIIndicator extends Indicator {

    public RSIIndicator() {
        super("RSI", IndicatorType.SUB_WINDOW);
        addParameter("period", 14);
        addLine("RSI", "lineColor", Color.DODGERBLUE, Plot.LINE);
        addLevel(70);
        addLevel(30);
    }

    @Override
    protected int firstBar() {
        // Returns the period, 14 by default, the same value valuesAt passes to the engine.
        return getInt("period");
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        // One value per bar, matching the one line added in the constructor.
        return new double[]{engine.currentRsi(getInt("period"), 0, barsAgo)};
    }
}
