/*
 * Draws text with its top-left corner at one chart point, in a chosen font and colour. textSize
 * measures the text's pixel size with a JavaFX Text node, and TextLabelTool also uses it for its
 * box. Here the measured size sets both the dashed selection outline and the clickable area, each
 * reaching 2 px around the text. Setters store the value and request a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;


/**
 * A text placed at one point of the chart.
 */
public class TextTool extends OnePointDrawingTool {

    private String text = "Text";
    private Font font = Font.font("Arial", 14);
    private Color textColor = Color.rgb(41, 98, 255);

    // ========== CONSTRUCTOR ==========
    public TextTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TEXT_LABEL);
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
        // With a TOP baseline, the anchor pixel is the text's top-left corner rather than a point
        // on its baseline.
        gc.fillText(text, x, y);
        if (isSelected()) {
            double[] size = textSize(text, font);
            gc.setStroke(textColor);
            gc.setLineWidth(0.5);
            gc.setLineDashes(2);
            // The thin dashed outline pads the text by 2 px on every side, which matches the area
            // hitTest accepts.
            gc.strokeRect(x - 2, y - 2, size[0] + 4, size[1] + 4);
        }
        gc.restore();
    }

    /** Width and height in pixels of the text in the font. */
    static double[] textSize(String text, Font font) {
        // A null text is measured as an empty string, and a new detached Text node is built for
        // each measurement.
        Text node = new Text(text == null ? "" : text);
        node.setFont(font);
        return new double[] { node.getLayoutBounds().getWidth(), node.getLayoutBounds().getHeight() };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> TextToolPropertiesDialog.show(this, chartController));
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted || dateTime == null) return false;
        double left = chartController.getXForDateTime(dateTime);
        double top = chartController.getYForPrice(price);
        double[] size = textSize(text, font);
        // A text of 50 by 17 px at anchor (100, 200) is hit for x from 98 to 152 and y from 198 to
        // 219.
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
