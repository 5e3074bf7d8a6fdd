package com.zalronix.chart.drawing;

import javafx.scene.paint.Color;

/**
 * One level line: its value (a ratio or a price), colour, opacity, label, visibility and style.
 */
public class Level {

    private double value;
    private Color color;
    private double opacity;
    private String label;
    private boolean visible;
    private LineStyle lineStyle;

    public Level(double value, Color color, double opacity, String label, boolean visible, LineStyle lineStyle) {
        this.value = value;
        this.color = color;
        this.opacity = opacity;
        this.label = label;
        this.visible = visible;
        this.lineStyle = lineStyle;
    }

    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }

    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }

    public double getOpacity() { return opacity; }
    public void setOpacity(double opacity) { this.opacity = opacity; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public LineStyle getLineStyle() { return lineStyle; }
    public void setLineStyle(LineStyle lineStyle) { this.lineStyle = lineStyle; }
}
