/*
 * Draws a text label inside a padded box whose top-left corner sits at one chart point, with an
 * optional background fill and an optional border. The box is rebuilt on every draw and hit test
 * from the measured text size and the anchor's current pixel position. It therefore follows
 * scrolling and zoom, and it grows with the text or font. Selection always shows the border, one
 * pixel wider, even when showBorder is off. Setters store the value and request a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;


/**
 * A text label at one point of the chart, in a box with an optional border and background.
 */
public class TextLabelTool extends OnePointDrawingTool {

    private static final double PADDING = 4.0;

    private String label = "Label";
    private Font labelFont = Font.font("Arial", 12);
    private Color labelColor = Color.BLACK;
    private boolean showBorder = true;
    private Color borderColor = Color.rgb(41, 98, 255);
    private double borderWidth = 1.0;
    private boolean showBackground = true;
    private Color backgroundColor = Color.rgb(255, 255, 224, 0.9);

    // ========== CONSTRUCTOR ==========
    public TextLabelTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TEXT_LABEL);
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        // Drawing is skipped unless the label is being placed or is finished, and while no anchor
        // time is set.
        if (!isDrawing && !drawingCompleted) return;
        if (dateTime == null) return;
        double[] box = box();
        // Save and restore keep the fill, stroke, font and baseline set below from carrying over
        // to later drawings.
        gc.save();
        if (showBackground) {
            gc.setFill(backgroundColor);
            gc.fillRect(box[0], box[1], box[2], box[3]);
        }
        if (showBorder || isSelected()) {
            gc.setStroke(borderColor);
            // A selected label gets a border one pixel wider, so a border width of 1.0 is drawn at
            // 2.0.
            gc.setLineWidth(isSelected() ? borderWidth + 1 : borderWidth);
            gc.strokeRect(box[0], box[1], box[2], box[3]);
        }
        gc.setFont(labelFont);
        gc.setFill(labelColor);
        // A TOP baseline makes the y given to fillText the top of the text, so the padding offset
        // places the text inside the box.
        gc.setTextBaseline(VPos.TOP);
        gc.fillText(label, box[0] + PADDING, box[1] + PADDING);
        gc.restore();
    }

    /** The label's box {left, top, width, height}: the text plus padding, top left at the anchor. */
    private double[] box() {
        // Each side gets padding: a text measuring 60 by 15 gives a box of 68 by 23.
        double[] size = TextTool.textSize(label, labelFont);
        return new double[] {
            chartController.getXForDateTime(dateTime), chartController.getYForPrice(price),
            size[0] + 2 * PADDING, size[1] + 2 * PADDING
        };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> TextLabelToolPropertiesDialog.show(this, chartController));
    }

    @Override
    public boolean hitTest(double x, double y) {
        // Only a finished label can be hit, and the test covers exactly the box rectangle with no
        // extra tolerance.
        if (!drawingCompleted || dateTime == null) return false;
        double[] b = box();
        return x >= b[0] && x <= b[0] + b[2] && y >= b[1] && y <= b[1] + b[3];
    }

    public LocalDateTime getStartDateTime() {
        return dateTime;
    }

    public double getStartPrice() {
        return price;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        chartController.requestRedraw();
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
        chartController.requestRedraw();
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
        chartController.requestRedraw();
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        chartController.requestRedraw();
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        chartController.requestRedraw();
    }

    public double getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(double borderWidth) {
        this.borderWidth = borderWidth;
        chartController.requestRedraw();
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
        chartController.requestRedraw();
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        chartController.requestRedraw();
    }
}
