package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;


/**
 * A horizontal line at one price across the whole chart, with an optional price label.
 */
public class HorizontalLineTool extends ChartWideLineTool implements EditableDrawingTool {

    // ========== CONSTRUCTOR ==========
    public HorizontalLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.HORIZONTAL_LINE, Color.rgb(178, 34, 34));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawLine(GraphicsContext gc) {
        double y = chartController.getYForPrice(price);
        double width = gc.getCanvas().getWidth();
        gc.strokeLine(0, y, width, y);
        if (showLabel) {
            gc.setFill(color);
            // Left of the price axis, which covers the plot's right strip.
            gc.fillText(String.format("%.5f", price), width - 150, y - 3);
        }
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted) return false;
        return Math.abs(y - chartController.getYForPrice(price)) <= HIT_TOLERANCE;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
        chartController.requestRedraw();
    }

    public double getStartPrice() {
        return price;
    }

    public double getEndPrice() {
        return price;
    }
}
