package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;


/**
 * A text placed at one point of the chart.
 */
public class TextTool extends AbstractDrawingTool {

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

    private String text = "Text";
    private Font font = Font.font("Arial", 14);
    private Color textColor = Color.rgb(41, 98, 255);

    // ========== CONSTRUCTOR ==========
    public TextTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TEXT_LABEL);
        this.drawingCompleted = false;
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        if (!isDrawing && !drawingCompleted) return;
        if (dateTime == null) return;
        double x = chartController.getXForDateTime(dateTime);
        double y = chartController.getYForPrice(price);
        gc.save();
        gc.setFont(font);
        gc.setFill(textColor);
        gc.setTextBaseline(VPos.TOP);
        gc.fillText(text, x, y);
        if (isSelected()) {
            double[] size = textSize(text, font);
            gc.setStroke(textColor);
            gc.setLineWidth(0.5);
            gc.setLineDashes(2);
            gc.strokeRect(x - 2, y - 2, size[0] + 4, size[1] + 4);
        }
        gc.restore();
    }

    /** Width and height in pixels of the text in the font. */
    static double[] textSize(String text, Font font) {
        Text node = new Text(text == null ? "" : text);
        node.setFont(font);
        return new double[] { node.getLayoutBounds().getWidth(), node.getLayoutBounds().getHeight() };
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
    public void onDoubleClick(MouseEvent event) {
        if (drawingCompleted) {
            setSelected(true);
            TextToolPropertiesDialog.show(this, chartController);
            chartController.requestRedraw();
        }
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted || dateTime == null) return false;
        double left = chartController.getXForDateTime(dateTime);
        double top = chartController.getYForPrice(price);
        double[] size = textSize(text, font);
        return x >= left - 2 && x <= left + size[0] + 2 && y >= top - 2 && y <= top + size[1] + 2;
    }

    public double getStartPrice() {
        return price;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        chartController.requestRedraw();
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        chartController.requestRedraw();
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        chartController.requestRedraw();
    }
}
