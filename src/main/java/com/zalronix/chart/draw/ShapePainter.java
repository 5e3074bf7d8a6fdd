package com.zalronix.chart.draw;

import javafx.scene.canvas.GraphicsContext;

/**
 * Base for shape painters.
 */
public class ShapePainter {

    /**
     * Alt sınıfların çizim için gerçekleştirdiği metot; burada boştur.
     *
     * @param graphicsContext çizim yapılacak GraphicsContext
     * @param start1_x        double tipinde bir değer
     * @param start1_y        double tipinde bir değer
     * @param start2_x        double tipinde bir değer
     * @param start2_y        double tipinde bir değer
     * @param width           double tipinde bir değer
     * @param height          double tipinde bir değer
     */
    public void draw(GraphicsContext graphicsContext, double start1_x, double start1_y, double start2_x, double start2_y, double width, double height) {

    }
}
