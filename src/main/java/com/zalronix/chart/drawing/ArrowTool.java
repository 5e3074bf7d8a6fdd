/*
 * Draws one arrow sign at a single (dateTime, price) point, converted to screen coordinates
 * through the chart controller. The sign is a text glyph of the chosen ArrowStyle, with a label to
 * its right: the price for the price-label styles, or a custom label when switched on. arrowSize
 * sets the glyph's font size, the selection outline and the hit area, so all three stay the same
 * square. After placement a selector dialog sets the style and resets the colour to that style's
 * default. The setters update one property each and request a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.time.LocalDateTime;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;


/**
 * An arrow sign at one point of the chart, in one of the ArrowStyle shapes, with an optional label
 * (the price for the price-label styles). Placing it asks for the style.
 */
public class ArrowTool extends OnePointDrawingTool {

    private ArrowStyle arrowStyle = ArrowStyle.ARROW_UP;
    /**
     * Starts as the default colour of the starting style. Only onPlaced resets the colour on a
     * style change; setArrowStyle does not.
     */
    private Color arrowColor = ArrowStyle.ARROW_UP.getDefaultColor();
    private double arrowSize = 30.0;
    private double opacity = 0.9;
    private boolean showLabel = false;
    private String customLabel = "";
    private Color labelColor = Color.BLACK;
    private Color labelBackground = Color.rgb(255, 255, 255, 0.8);
    private int fontSize = 12;

    /** The arrow signs: a symbol, its default colour and whether it shows the price. */
    public enum ArrowStyle {
        ARROW_UP("Arrow Up", "\u25B2", Color.GREEN, false),
        ARROW_DOWN("Arrow Down", "\u25BC", Color.RED, false),
        THUMBS_UP("Thumbs Up", "\uD83D\uDC4D", Color.GREEN, false),
        THUMBS_DOWN("Thumbs Down", "\uD83D\uDC4E", Color.RED, false),
        CHECK("Check Sign", "\u2714", Color.GREEN, false),
        STOP("Stop Sign", "\u25A0", Color.RED, false),
        LEFT_PRICE("Left Price Label", "\u25C4", Color.DODGERBLUE, true),
        RIGHT_PRICE("Right Price Label", "\u25BA", Color.DODGERBLUE, true);

        private final String displayName;
        private final String symbol;
        private final Color defaultColor;
        private final boolean showPrice;

        ArrowStyle(String displayName, String symbol, Color defaultColor, boolean showPrice) {
            this.displayName = displayName;
            this.symbol = symbol;
            this.defaultColor = defaultColor;
            this.showPrice = showPrice;
        }

        public String getSymbol() {
            return symbol;
        }

        public Color getDefaultColor() {
            return defaultColor;
        }

        public boolean isShowPrice() {
            return showPrice;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    // ========== CONSTRUCTOR ==========
    public ArrowTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ARROW);
    }

    // ========== RENDERING ==========
    @Override
    public void draw(GraphicsContext gc) {
        // Draws nothing unless the tool is being drawn or is complete, and nothing before a point
        // has a dateTime.
        if (!isDrawing && !drawingCompleted) return;
        if (dateTime == null) return;
        double x = chartController.getXForDateTime(dateTime);
        double y = chartController.getYForPrice(price);
        // Alpha, font, fill and text alignment are all set after this save and undone by the
        // restore at the end of the method.
        gc.save();
        gc.setGlobalAlpha(opacity);
        // The glyph is drawn as text centred both ways on the point, with a font size equal to
        // arrowSize, so it roughly fills the square used for the selection outline and for
        // hitTest.
        gc.setFont(Font.font(arrowSize));
        gc.setFill(arrowColor);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(arrowStyle.getSymbol(), x, y);
        if (isSelected()) {
            gc.setStroke(arrowColor);
            gc.setLineWidth(0.5);
            gc.strokeRect(x - arrowSize / 2, y - arrowSize / 2, arrowSize, arrowSize);
        }
        String text = labelText();
        if (text != null && !text.isEmpty()) {
            gc.setFont(Font.font(fontSize));
            gc.setTextAlign(TextAlignment.LEFT);
            // Elements 0 and 1 of the result are used as the label's width and height.
            double[] size = TextTool.textSize(text, Font.font(fontSize));
            // The label starts 2 px beyond the glyph's half-width. With arrowSize 30 and x = 100,
            // the background starts at 117 and the text at 119. The background is 4 px wider than
            // the text.
            double left = x + arrowSize / 2 + 2;
            gc.setFill(labelBackground);
            // The background is centred vertically on y, which matches the CENTER text baseline
            // that is still set.
            gc.fillRect(left, y - size[1] / 2, size[0] + 4, size[1]);
            gc.setFill(labelColor);
            gc.fillText(text, left + 2, y);
        }
        gc.restore();
    }

    /** The label shown: the price for price-label styles, else the custom label when enabled. */
    private String labelText() {
        // The price-label styles always show the price to five decimals and ignore showLabel.
        // Otherwise this returns null when the label is off. An empty custom label is also skipped
        // when drawing.
        if (arrowStyle.isShowPrice()) return String.format("%.5f", price);
        return showLabel ? customLabel : null;
    }

    // ========== MOUSE EVENTS ==========
    @Override
    protected void onPlaced() {
        // An empty Optional, as on cancel, leaves the current style and colour unchanged. Choosing
        // a style replaces any custom colour with that style's default.
        new ArrowSelectorDialog().showAndWait().ifPresent(style -> {
            arrowStyle = style;
            arrowColor = style.getDefaultColor();
        });
    }

    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> new ArrowPropertiesDialog(this, chartController).showAndWait());
    }

    @Override
    public boolean hitTest(double x, double y) {
        if (!drawingCompleted || dateTime == null) return false;
        double cx = chartController.getXForDateTime(dateTime);
        double cy = chartController.getYForPrice(price);
        // The hit area is the square of side arrowSize centred on the point. With size 30 and
        // centre (100,200), the point (114,186) hits and (116,200) does not.
        return Math.abs(x - cx) <= arrowSize / 2 && Math.abs(y - cy) <= arrowSize / 2;
    }

    /**
     * getStartDateTime and getStartPrice return the single anchor point under start-point names.
     */
    public LocalDateTime getStartDateTime() {
        return dateTime;
    }

    public double getStartPrice() {
        return price;
    }

    public ArrowStyle getArrowStyle() {
        return arrowStyle;
    }

    /**
     * Changes only the glyph. arrowColor keeps its current value.
     */
    public void setArrowStyle(ArrowStyle arrowStyle) {
        this.arrowStyle = arrowStyle;
        chartController.requestRedraw();
    }

    public Color getArrowColor() {
        return arrowColor;
    }

    public void setArrowColor(Color arrowColor) {
        this.arrowColor = arrowColor;
        chartController.requestRedraw();
    }

    public double getArrowSize() {
        return arrowSize;
    }

    /**
     * Resizes the glyph, the selection outline and the hit area together.
     */
    public void setArrowSize(double arrowSize) {
        this.arrowSize = arrowSize;
        chartController.requestRedraw();
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
        chartController.requestRedraw();
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        chartController.requestRedraw();
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public void setCustomLabel(String customLabel) {
        this.customLabel = customLabel;
        chartController.requestRedraw();
    }

    public Color getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
        chartController.requestRedraw();
    }

    public Color getLabelBackground() {
        return labelBackground;
    }

    public void setLabelBackground(Color labelBackground) {
        this.labelBackground = labelBackground;
        chartController.requestRedraw();
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Affects only the label, not the glyph, whose size comes from arrowSize.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        chartController.requestRedraw();
    }
}
