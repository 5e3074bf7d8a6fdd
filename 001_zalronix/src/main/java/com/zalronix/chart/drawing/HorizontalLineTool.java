package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;


/**
 * A horizontal line at one price across the whole chart, with an optional price label.
 */
public class HorizontalLineTool extends AbstractDrawingTool implements EditableDrawingTool {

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

    private Color color = Color.rgb(178, 34, 34);
    private double strokeWidth = 1.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private double opacity = 1.0;
    private boolean showLabel = true;

    // ========== CONSTRUCTOR ==========
    public HorizontalLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.HORIZONTAL_LINE);
        this.drawingCompleted = false;
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        if (!isDrawing && !drawingCompleted) return;
        if (dateTime == null) return;
        double y = chartController.getYForPrice(price);
        double width = gc.getCanvas().getWidth();
        gc.save();
        gc.setGlobalAlpha(opacity);
        gc.setLineWidth(isSelected() ? strokeWidth + 1 : strokeWidth);
        applyLineStyle(gc, lineStyle);
        gc.setStroke(color);
        gc.strokeLine(0, y, width, y);
        if (showLabel) {
            gc.setFill(color);
            // Left of the price axis, which covers the plot's right strip.
            gc.fillText(String.format("%.5f", price), width - 150, y - 3);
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
        return Math.abs(y - chartController.getYForPrice(price)) <= HIT_TOLERANCE;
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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
        chartController.requestRedraw();
    }

    public LocalDateTime getStartDateTime() {
        return dateTime;
    }

    public LocalDateTime getEndDateTime() {
        return dateTime;
    }

    public double getStartPrice() {
        return price;
    }

    public double getEndPrice() {
        return price;
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        chartController.requestRedraw();
    }
}
