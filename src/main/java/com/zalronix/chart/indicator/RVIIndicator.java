/*
 * Defines the RVI as two sub-window lines from one period parameter; valuesAt makes the same
 * engine call twice, second argument 0 then 1, in the order the lines are added.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Relative Vigor Index: weighted close-open over weighted high-low across the period, and its
 * weighted signal line.
 */
public class RVIIndicator extends Indicator {

    public RVIIndicator() {
        super("RVI", IndicatorType.SUB_WINDOW);
        addParameter("period", 10);
        addLine("RVI", "mainColor", Color.GREEN, Plot.LINE);
        addLine("Signal", "signalColor", Color.RED, Plot.LINE);
    }

    @Override
    protected int firstBar() {
        // The period plus 3; with the default 10 this is 13.
        return getInt("period") + 3;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{
                engine.currentRelativeVigorIndex(getInt("period"), 0, barsAgo),
                engine.currentRelativeVigorIndex(getInt("period"), 1, barsAgo)
        };
    }
}
