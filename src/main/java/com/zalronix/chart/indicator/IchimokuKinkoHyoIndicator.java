/*
 * Draws five lines on the price chart. For each bar the engine is asked for modes 0 to 4 with the
 * three periods, and the mode order matches the addLine order. There is no firstBar override, so
 * every bar from 0 is asked.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Ichimoku Kinko Hyo: Tenkan-sen, Kijun-sen, Senkou Span A and B (Kijun bars back) and Chikou Span
 * (the close Kijun bars ahead).
 */
public class IchimokuKinkoHyoIndicator extends Indicator {

    public IchimokuKinkoHyoIndicator() {
        super("Ichimoku Kinko Hyo", IndicatorType.ON_PRICE_CHART);
        addParameter("tenkanSen", 9);
        addParameter("kijunSen", 26);
        addParameter("senkouSpanB", 52);
        addLine("Tenkan-sen", "tenkanColor", Color.RED, Plot.LINE);
        addLine("Kijun-sen", "kijunColor", Color.BLUE, Plot.LINE);
        addLine("Senkou Span A", "spanAColor", Color.SANDYBROWN, Plot.LINE);
        addLine("Senkou Span B", "spanBColor", Color.THISTLE, Plot.LINE);
        addLine("Chikou Span", "chikouColor", Color.LIME, Plot.LINE);
    }

    @Override
    protected int recalcTail() {
        // Bars up to kijunSen back can change when a candle changes. An incremental calculate
        // therefore redoes the newest kijunSen + 1 bars (27 by default) instead of the default 5.
        return getInt("kijunSen") + 1;
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        double[] v = new double[5];
        for (int mode = 0; mode < 5; mode++) {
            v[mode] = engine.currentPriceByMode(getInt("tenkanSen"), getInt("kijunSen"), getInt("senkouSpanB"),
                    mode, barsAgo);
        }
        return v;
    }
}
