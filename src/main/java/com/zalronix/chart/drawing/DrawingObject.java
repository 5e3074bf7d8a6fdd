package com.zalronix.chart.drawing;

/**
 * An object drawn on a chart that a chart template keeps.
 */
public interface DrawingObject {

    DrawingToolType getToolType();
}
