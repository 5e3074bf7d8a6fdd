package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Fractals: a high above the two bars on each side (up) or a low below them (down), as dots.
 */
public class FractalsIndicator extends Indicator {

    public FractalsIndicator() {
        super("Fractals", IndicatorType.ON_PRICE_CHART);
        addLine("Up", "upColor", Color.ORANGE, Plot.DOTS);
        addLine("Down", "downColor", Color.DEEPSKYBLUE, Plot.DOTS);
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        double up = engine.currentFractal(1, barsAgo);
        double down = engine.currentFractal(0, barsAgo);
        // The engine gives 0 where a bar is no fractal
        return new double[]{up == 0.0 ? Double.NaN : up, down == 0.0 ? Double.NaN : down};
    }
}
