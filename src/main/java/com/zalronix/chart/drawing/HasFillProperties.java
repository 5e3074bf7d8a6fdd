package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * A drawing with a filled area whose colour and opacity can be edited.
 */
public interface HasFillProperties {

    Color getFillColor();

    void setFillColor(Color color);

    double getFillOpacity();

    void setFillOpacity(double opacity);
}
