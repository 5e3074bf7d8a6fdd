package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A Gann grid: the box between the two anchors cut into divisions x divisions cells, with the
 * Gann angles from its first corner (1x1 on the diagonal, 1x2 / 2x1 ... 1x8 / 8x1 around it).
 */
public class GannGridTool extends EditableTwoPointDrawingTool implements EditableDrawingTool {

    private Color gridColor = Color.rgb(128, 128, 128, 0.5);
    private Color diagonalColor = Color.rgb(0, 128, 255, 0.7);
    private Color labelColor = Color.rgb(200, 200, 200, 0.8);
    private int divisions = 8;
    private boolean showDiagonals = true;
    private boolean showLabels = true;

    /** Gann angles as {time units, price units}, labelled price x time: 8x1 ... 1x1 ... 1x8. */
    static final int[][] GANN_ANGLES = {
        { 1, 8 }, { 1, 4 }, { 1, 3 }, { 1, 2 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 }, { 8, 1 }
    };

    // ========== CONSTRUCTOR ==========
    public GannGridTool(ChartAreaController controller) {
        super(controller, DrawingToolType.GANN_GRID, Color.rgb(0, 120, 215, 0.8));
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.strokeRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));

        gc.setStroke(gridColor);
        for (double x : divide(x1, x2, divisions)) {
            gc.strokeLine(x, y1, x, y2);
        }
        for (double y : divide(y1, y2, divisions)) {
            gc.strokeLine(x1, y, x2, y);
        }

        if (showDiagonals) {
            gc.setStroke(diagonalColor);
            gc.setFill(labelColor);
            for (int[] angle : GANN_ANGLES) {
                double[] end = gannAngleEnd(x1, y1, x2, y2, angle[0], angle[1]);
                gc.strokeLine(x1, y1, end[0], end[1]);
                if (showLabels) {
                    gc.fillText(angle[1] + "x" + angle[0], end[0] + 2, end[1] - 2);
                }
            }
        }
    }

    /** The divisions - 1 inner cut points between a and b at equal steps. */
    static double[] divide(double a, double b, int divisions) {
        double[] cuts = new double[Math.max(0, divisions - 1)];
        for (int i = 1; i < divisions; i++) {
            cuts[i - 1] = a + (b - a) * i / divisions;
        }
        return cuts;
    }

    /**
     * End, inside the box from (x1, y1) to (x2, y2), of the Gann angle line from the first corner
     * that moves `price` units of the box's height per `time` units of its width. 1x1 is the
     * diagonal; {2, 1} (1x2) reaches the far side halfway up, {1, 2} (2x1) the top halfway across.
     */
    static double[] gannAngleEnd(double x1, double y1, double x2, double y2, int time, int price) {
        double fx = 1.0;
        double fy = (double) price / time;
        if (fy > 1.0) {
            fx = 1.0 / fy;
            fy = 1.0;
        }
        return new double[] { x1 + (x2 - x1) * fx, y1 + (y2 - y1) * fy };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> GannPropertiesDialog.showForGannGrid(this, chartController));
    }

    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (RectangleTool.hitRectangle(px, py, x1, y1, x2, y2, false, HIT_TOLERANCE)) return true;
        if (showDiagonals) {
            for (int[] angle : GANN_ANGLES) {
                double[] end = gannAngleEnd(x1, y1, x2, y2, angle[0], angle[1]);
                if (distToSegment(px, py, x1, y1, end[0], end[1]) <= HIT_TOLERANCE) return true;
            }
        }
        return false;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public void setGridColor(Color gridColor) {
        this.gridColor = gridColor;
        chartController.requestRedraw();
    }

    public Color getDiagonalColor() {
        return diagonalColor;
    }

    public void setDiagonalColor(Color diagonalColor) {
        this.diagonalColor = diagonalColor;
        chartController.requestRedraw();
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
        chartController.requestRedraw();
    }

    public int getDivisions() {
        return divisions;
    }

    public void setDivisions(int divisions) {
        this.divisions = divisions;
        chartController.requestRedraw();
    }

    public boolean isShowDiagonals() {
        return showDiagonals;
    }

    public void setShowDiagonals(boolean showDiagonals) {
        this.showDiagonals = showDiagonals;
        chartController.requestRedraw();
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        chartController.requestRedraw();
    }
}
