/*
 * Lists each kind of drawing tool together with the fixed human-readable label that getDisplayName
 * returns for it.
 */
package com.zalronix.chart.drawing;

/**
 * The drawing tools the chart can create. NONE means no tool is active.
 */
public enum DrawingToolType {
    NONE("None"),
    TREND_LINE("Trend Line"),
    HORIZONTAL_LINE("Horizontal Line"),
    VERTICAL_LINE("Vertical Line"),
    ANGLE_LINE("Angle Line"),
    ARROWED_LINE("Arrowed Line"),
    RECTANGLE("Rectangle"),
    SQUARE("Square"),
    ELLIPSE("Ellipse"),
    CIRCLE("Circle"),
    TRIANGLE("Triangle"),
    EQUIDISTANT_CHANNEL("Equidistant Channel"),
    STANDARD_DEVIATION_CHANNEL("Standard Deviation Channel"),
    REGRESSION_CHANNEL("Regression Channel"),
    FIBONACCI_RETRACEMENT("Fibonacci Retracement"),
    FIBONACCI_FAN("Fibonacci Fan"),
    FIBONACCI_ARC("Fibonacci Arc"),
    FIBONACCI_EXPANSION("Fibonacci Expansion"),
    FIBONACCI_TIME_ZONES("Fibonacci Time Zones"),
    GANN_LINE("Gann Line"),
    GANN_GRID("Gann Grid"),
    ARROW("Arrow"),
    TEXT_LABEL("Text"),
    CYCLE_LINES("Cycle Lines");

    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private final String displayName;

    DrawingToolType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the label text, such as Trend Line for TREND_LINE, which differs from the constant's
     * name().
     */
    public String getDisplayName() {
        return displayName;
    }
}
