package com.zalronix.chart.indicator;

/**
 * Stroke pattern of an indicator line or level.
 */
public enum LineStyle {
    SOLID,
    DASH,
    DOT
}
