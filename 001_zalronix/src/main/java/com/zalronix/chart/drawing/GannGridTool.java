package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A Gann grid: the box between the two anchors cut into divisions x divisions cells, with the
 * Gann angles from its first corner (1x1 on the diagonal, 1x2 / 2x1 ... 1x8 / 8x1 around it).
 */
public class GannGridTool extends AbstractDrawingTool implements EditableDrawingTool {

    // ========== ANCHORS ==========
    // Stored as chart data (time and price), mapped to pixels on every draw and hit test, so the
    // drawing follows the chart when it scrolls, zooms or changes timeframe.
    private LocalDateTime startDateTime;
    private LocalDateTime endDateTime;
    private double startPrice;
    private double endPrice;
    private boolean isDrawing = false;

    private static final double HANDLE_SIZE = 6.0;
    private static final double HIT_TOLERANCE = 6.0;

    /**
     * Which part of a finished drawing a press grabbed. START and END move one anchor, and MOVE
     * shifts both anchors together.
     */
    private enum DragMode {
        NONE,
        START,
        END,
        MOVE
    }

    private DragMode dragMode = DragMode.NONE;
    private double dragStartX;
    private double dragStartY;
    private double originalStartX;
    private double originalStartY;
    private double originalEndX;
    private double originalEndY;

    private Color color = Color.rgb(0, 120, 215, 0.8);
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;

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
        super(controller, DrawingToolType.GANN_GRID);
        this.drawingCompleted = false;
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        if (!isDrawing && !drawingCompleted) return;
        if (startDateTime == null || endDateTime == null) return;

        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);

        // Alpha, dashes and stroke set here must not carry over to other drawings.
        gc.save();
        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(strokeWidth);
        applyLineStyle(gc, lineStyle);
        gc.setStroke(isSelected() ? color.brighter() : color);
        drawShape(gc, x1, y1, x2, y2);

        if (isSelected() && drawingCompleted) {
            gc.setLineDashes(new double[0]);
            gc.setGlobalAlpha(1.0);
            drawHandle(gc, x1, y1);
            drawHandle(gc, x2, y2);
        }
        gc.restore();
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }

    private void drawHandle(GraphicsContext gc, double x, double y) {
        gc.setLineWidth(1.5);
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        gc.fillOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
        gc.strokeOval(x - HANDLE_SIZE / 2, y - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
    }

    private void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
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
    public void onMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        double mouseX = event.getX();
        double mouseY = event.getY();

        // Before completion, a press places the start anchor. After completion, it may grab the
        // drawing or one of its handles.
        if (!drawingCompleted) {
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            endDateTime = startDateTime;
            endPrice = startPrice;
            isDrawing = true;
        } else {
            dragMode = getDragMode(mouseX, mouseY);
            if (dragMode != DragMode.NONE) {
                setSelected(true);
                dragStartX = mouseX;
                dragStartY = mouseY;
                originalStartX = chartController.getXForDateTime(startDateTime);
                originalStartY = chartController.getYForPrice(startPrice);
                originalEndX = chartController.getXForDateTime(endDateTime);
                originalEndY = chartController.getYForPrice(endPrice);
            }
        }
        chartController.requestRedraw();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        if (isDrawing && !drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(mouseX);
            endPrice = chartController.getPriceForY(mouseY);
            chartController.requestRedraw();
        } else if (drawingCompleted && dragMode != DragMode.NONE) {
            // The offset is taken from the press, not from the last event.
            double dx = mouseX - dragStartX;
            double dy = mouseY - dragStartY;
            if (dragMode == DragMode.START || dragMode == DragMode.MOVE) {
                startDateTime = chartController.getDateTimeForX(originalStartX + dx);
                startPrice = chartController.getPriceForY(originalStartY + dy);
            }
            if (dragMode == DragMode.END || dragMode == DragMode.MOVE) {
                endDateTime = chartController.getDateTimeForX(originalEndX + dx);
                endPrice = chartController.getPriceForY(originalEndY + dy);
            }
            chartController.requestRedraw();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Release fixes the end anchor and finishes the drawing. It is then selected, handed to
        // the controller and stops being the active tool.
        if (isDrawing && !drawingCompleted) {
            endDateTime = chartController.getDateTimeForX(event.getX());
            endPrice = chartController.getPriceForY(event.getY());
            isDrawing = false;
            drawingCompleted = true;
            setSelected(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
        } else {
            dragMode = DragMode.NONE;
        }
        chartController.requestRedraw();
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        if (drawingCompleted) {
            setSelected(true);
            GannPropertiesDialog.showForGannGrid(this, chartController);
            chartController.requestRedraw();
        }
    }

    private DragMode getDragMode(double mouseX, double mouseY) {
        if (!drawingCompleted || startDateTime == null) return DragMode.NONE;
        double x1 = chartController.getXForDateTime(startDateTime);
        double y1 = chartController.getYForPrice(startPrice);
        double x2 = chartController.getXForDateTime(endDateTime);
        double y2 = chartController.getYForPrice(endPrice);
        if (Math.hypot(mouseX - x1, mouseY - y1) <= HIT_TOLERANCE) return DragMode.START;
        if (Math.hypot(mouseX - x2, mouseY - y2) <= HIT_TOLERANCE) return DragMode.END;
        return hitShape(mouseX, mouseY, x1, y1, x2, y2) ? DragMode.MOVE : DragMode.NONE;
    }

    @Override
    public boolean hitTest(double x, double y) {
        return getDragMode(x, y) != DragMode.NONE;
    }

    @Override
    public void move(double dx) {
        // Shifts both anchors in time by dx pixels; prices stay.
        if (startDateTime == null) return;
        LocalDateTime newStart = chartController.getDateTimeForX(chartController.getXForDateTime(startDateTime) + dx);
        LocalDateTime newEnd = chartController.getDateTimeForX(chartController.getXForDateTime(endDateTime) + dx);
        if (newStart != null && newEnd != null) {
            startDateTime = newStart;
            endDateTime = newEnd;
        }
    }

    private boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (RectangleTool.hitRectangle(px, py, x1, y1, x2, y2, false, HIT_TOLERANCE)) return true;
        if (showDiagonals) {
            for (int[] angle : GANN_ANGLES) {
                double[] end = gannAngleEnd(x1, y1, x2, y2, angle[0], angle[1]);
                if (distToSegment(px, py, x1, y1, end[0], end[1]) <= HIT_TOLERANCE) return true;
            }
        }
        return false;
    }

    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }

    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }

    public double getStartPrice() {
        return startPrice;
    }

    public double getEndPrice() {
        return endPrice;
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return startDateTime;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
        chartController.requestRedraw();
    }

    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }

    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    @Override
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }

    @Override
    public double getOpacity() {
        return opacity;
    }

    @Override
    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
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
