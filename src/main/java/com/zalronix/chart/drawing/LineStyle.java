package com.zalronix.chart.drawing;

/**
 * Stroke pattern of a drawing line or level.
 */
public enum LineStyle {
    SOLID,
    DASHED,
    DOTTED
}
