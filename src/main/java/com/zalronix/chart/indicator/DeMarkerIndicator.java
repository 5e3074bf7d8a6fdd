package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * DeMarker: the share of upward high moves in all high and low moves over the period, with levels
 * 0.7 and 0.3.
 */
public class DeMarkerIndicator extends Indicator {

    public DeMarkerIndicator() {
        super("DeMarker", IndicatorType.SUB_WINDOW);
        addParameter("period", 14);
        addLine("DeMarker", "lineColor", Color.DODGERBLUE, Plot.LINE);
        addLevel(0.7);
        addLevel(0.3);
    }

    @Override
    protected int firstBar() {
        return getInt("period");
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        return new double[]{engine.currentDirectionalRatio(getInt("period"), barsAgo)};
    }
}
