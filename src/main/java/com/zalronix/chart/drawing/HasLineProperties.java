package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * A drawing whose line colour, width and style can be edited.
 */
public interface HasLineProperties {

    Color getColor();

    void setColor(Color color);

    double getStrokeWidth();

    void setStrokeWidth(double width);

    LineStyle getLineStyle();

    void setLineStyle(LineStyle lineStyle);
}
