package com.zalronix.model;

/**
 * How a chart draws its prices.
 */
public enum ChartType {
    BAR,
    CANDLE,
    LINE
}
