package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A square from its first corner towards the mouse: the side is the larger of the two pixel
 * distances between the anchors, so it stays square on screen at any zoom.
 */
public class SquareTool extends FilledShapeTool implements EditableDrawingTool {

    // ========== CONSTRUCTOR ==========
    public SquareTool(ChartAreaController controller) {
        super(controller, DrawingToolType.SQUARE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        double[] r = squareBounds(x1, y1, x2, y2);
        if (filled) {
            gc.setFill(fillColor);
            gc.fillRect(r[0], r[1], r[2], r[2]);
        }
        gc.strokeRect(r[0], r[1], r[2], r[2]);
    }

    /**
     * Left, top and side of the square that starts at (x1, y1) and grows towards (x2, y2). The
     * side is the larger of |x2 - x1| and |y2 - y1|.
     */
    static double[] squareBounds(double x1, double y1, double x2, double y2) {
        double side = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        double left = x2 >= x1 ? x1 : x1 - side;
        double top = y2 >= y1 ? y1 : y1 - side;
        return new double[] { left, top, side };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> UnifiedPropertiesDialog.showFor(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        double[] r = squareBounds(x1, y1, x2, y2);
        return RectangleTool.hitRectangle(px, py, r[0], r[1], r[0] + r[2], r[1] + r[2], filled, HIT_TOLERANCE);
    }
}
