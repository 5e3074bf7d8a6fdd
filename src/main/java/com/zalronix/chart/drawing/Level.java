/*
 * Holds one level's settings as final fields. A level is changed by building a new one, so
 * setLevels can copy a list and still share its Level objects.
 */
package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * One level line: its value (a ratio or a price), colour, opacity, label, visibility and style.
 */
public class Level {

    /**
     * Its meaning depends on the tool: the retracement tool passes it to levelPrice as a ratio.
     */
    private final double value;
    private final Color color;
    private final double opacity;
    private final String label;
    private final boolean visible;
    private final LineStyle lineStyle;

    public Level(double value, Color color, double opacity, String label, boolean visible, LineStyle lineStyle) {
        this.value = value;
        this.color = color;
        this.opacity = opacity;
        this.label = label;
        this.visible = visible;
        this.lineStyle = lineStyle;
    }

    public double getValue() { return value; }

    public Color getColor() { return color; }

    public double getOpacity() { return opacity; }

    public String getLabel() { return label; }

    public boolean isVisible() { return visible; }

    public LineStyle getLineStyle() { return lineStyle; }
}
