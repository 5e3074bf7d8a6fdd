/*
 * Holds one level as four JavaFX properties so dialog table cells can bind to each field; values
 * are read through the getters and changed through setValue or the property objects.
 */
package com.zalronix.chart.indicator;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * One row of the levels table in the indicator properties dialog: value, colour, style and width.
 */
public class IndicatorLevel {

    /**
     * Final, so bindings made to these property objects stay attached for the level's whole life.
     */
    private final DoubleProperty value;
    private final ObjectProperty<Color> color;
    private final ObjectProperty<LineStyle> style;
    private final IntegerProperty width;

    /**
     * Each argument seeds its own property.
     */
    public IndicatorLevel(double value, Color color, LineStyle style, int width) {
        this.value = new SimpleDoubleProperty(value);
        this.color = new SimpleObjectProperty<>(color);
        this.style = new SimpleObjectProperty<>(style);
        this.width = new SimpleIntegerProperty(width);
    }

    public double getValue() { return value.get(); }
    public void setValue(double value) { this.value.set(value); }
    public DoubleProperty valueProperty() { return value; }

    /**
     * Colour, style and width have no setters; write them through their property, e.g.
     * colorProperty().set(Color.RED).
     */
    public Color getColor() { return color.get(); }
    public ObjectProperty<Color> colorProperty() { return color; }

    public LineStyle getStyle() { return style.get(); }
    public ObjectProperty<LineStyle> styleProperty() { return style; }

    public int getWidth() { return width.get(); }
    public IntegerProperty widthProperty() { return width; }
}
