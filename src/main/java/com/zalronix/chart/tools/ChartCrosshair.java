/*
 * Crosshair renderer whose render method receives position and bounds but draws nothing.
 */
package com.zalronix.chart.tools;

import javafx.scene.canvas.GraphicsContext;

public class ChartCrosshair {
    public void render(GraphicsContext gc, double x, double y, double top, double bottom, double left, double right) {
        // Draws nothing
    }
}
