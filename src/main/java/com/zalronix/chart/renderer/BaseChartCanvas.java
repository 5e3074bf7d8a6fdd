/*
 * A JavaFX Canvas subclass that adds no behaviour; both constructors defer to Canvas.
 */
package com.zalronix.chart.renderer;

import javafx.scene.canvas.Canvas;

public class BaseChartCanvas extends Canvas {

    public BaseChartCanvas(double width, double height) {
        super(width, height);
    }

    public BaseChartCanvas() {
        super();
    }

}
