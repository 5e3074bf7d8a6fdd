package com.zalronix.chart.drawing;

/**
 * A drawing whose line properties and opacity can be edited.
 */
public interface EditableDrawingTool extends HasLineProperties {

    double getOpacity();

    void setOpacity(double opacity);
}
