package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A vertical line at one time across the whole chart height, with an optional label.
 */
public class VerticalLineTool extends AbstractDrawingTool implements EditableDrawingTool {

    // ========== ANCHOR ==========
    // One point as chart data (time and price), mapped to pixels on every draw and hit test.
    private LocalDateTime dateTime;
    private double price;
    private boolean isDrawing = false;

    private static final double HIT_TOLERANCE = 6.0;

    // A press on the finished drawing grabs it; the anchor then follows the mouse.
    private boolean dragging = false;
    private double dragOffsetX;
    private double dragOffsetY;

    private Color color = Color.rgb(70, 130, 180);
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;
    private String label = "";
    private boolean showLabel = true;

    // ========== CONSTRUCTOR ==========
    public VerticalLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.VERTICAL_LINE);
        this.drawingCompleted = false;
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        if (!isDrawing && !drawingCompleted) return;
        if (dateTime == null) return;
        double x = chartController.getXForDateTime(dateTime);
        double height = gc.getCanvas().getHeight();
        gc.save();
        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
        applyLineStyle(gc, lineStyle);
        gc.setStroke(color);
        gc.strokeLine(x, 0, x, height);
        if (showLabel && label != null && !label.isEmpty()) {
            gc.setFill(color);
            gc.fillText(label, x + 3, 12);
        }
        gc.restore();
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (!drawingCompleted) {
            // The anchor follows the mouse until release.
            placeAt(event.getX(), event.getY());
            isDrawing = true;
        } else if (hitTest(event.getX(), event.getY())) {
            setSelected(true);
            dragging = true;
            dragOffsetX = chartController.getXForDateTime(dateTime) - event.getX();
            dragOffsetY = chartController.getYForPrice(price) - event.getY();
        }
        chartController.requestRedraw();
    }

    @Override
    public void onMouseDragged(MouseEvent event) {
        if (isDrawing && !drawingCompleted) {
            placeAt(event.getX(), event.getY());
            chartController.requestRedraw();
        } else if (dragging) {
            placeAt(event.getX() + dragOffsetX, event.getY() + dragOffsetY);
            chartController.requestRedraw();
        }
    }

    @Override
    public void onMouseReleased(MouseEvent event) {
        // Release fixes the anchor and finishes the drawing. It is then selected, handed to the
        // controller and stops being the active tool.
        if (isDrawing && !drawingCompleted) {
            placeAt(event.getX(), event.getY());
            isDrawing = false;
            drawingCompleted = true;
            setSelected(true);
            chartController.addDrawing(this);
            chartController.setCurrentDrawingTool(null);
        } else {
            dragging = false;
        }
        chartController.requestRedraw();
    }

    private void placeAt(double x, double y) {
        LocalDateTime t = chartController.getDateTimeForX(x);
        if (t != null) {
            dateTime = t;
        }
        price = chartController.getPriceForY(y);
    }

    @Override
    public void move(double dx) {
        // Shifts the anchor in time by dx pixels.
        if (dateTime == null) return;
        LocalDateTime t = chartController.getDateTimeForX(chartController.getXForDateTime(dateTime) + dx);
        if (t != null) {
            dateTime = t;
        }
    }

    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        return dateTime;
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted || dateTime == null) return false;
        return Math.abs(x - chartController.getXForDateTime(dateTime)) <= HIT_TOLERANCE;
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

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public ChartAreaController getChartController() {
        return chartController;
    }

    public LocalDateTime getStartDateTime() {
        return dateTime;
    }

    public LocalDateTime getEndDateTime() {
        return dateTime;
    }

    /**
     * NaN because this tool is anchored only in time, not price.
     */
    public double getStartPrice() {
        return Double.NaN;
    }

    public double getEndPrice() {
        return Double.NaN;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        chartController.requestRedraw();
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        chartController.requestRedraw();
    }
}
