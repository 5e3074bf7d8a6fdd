package com.zalronix.chart.indicator;

/**
 * Where an indicator is drawn: over the candles or in its own pane below the chart.
 */
public enum IndicatorType {
    ON_PRICE_CHART,
    SUB_WINDOW
}
