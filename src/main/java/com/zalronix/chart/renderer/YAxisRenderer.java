/*
 * Draws the vertical price scale onto its own canvas. render clears and fills the canvas, then
 * picks a label count from the canvas height. It places evenly spaced price labels with short
 * ticks and full-width grid lines on every second label. priceToY maps each price to a pixel row
 * and formatPrice turns it into text. The setters change the default colours, used when render
 * gets null colours, and the formatter.
 */
package com.zalronix.chart.renderer;

import java.text.DecimalFormat;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class YAxisRenderer {
    private Color BACKGROUND_COLOR = Color.rgb(30, 30, 30);
    private Color TEXT_COLOR = Color.rgb(180, 180, 180);
    private final Color GRID_COLOR = Color.rgb(50, 50, 50);
    private final Color GRID_LINE_COLOR = Color.rgb(45, 45, 45);
    private final Font LABEL_FONT = Font.font("Consolas", 10);
    /**
     * The default pattern prints at least one integer digit and exactly five decimals, so 1.1
     * becomes 1.10000.
     */
    private DecimalFormat priceFormatter = new DecimalFormat("#0.00000");

    // Constructeurs
    public YAxisRenderer(GraphicsContext gc, int panelWidth, int height, int initialGridLines) {
    }

    public YAxisRenderer() {
    }

    // Méthodes de configuration
    public void setTextColor(Color color) {
        if (color != null) {
            this.TEXT_COLOR = color;
        }
    }

    public void setBackgroundColor(Color color) {
        if (color != null) {
            this.BACKGROUND_COLOR = color;
        }
    }

    /**
     * A null formatter is ignored and the current one is kept.
     */
    public void setPriceFormatter(DecimalFormat formatter) {
        if (formatter != null) {
            this.priceFormatter = formatter;
        }
    }

    public void render(GraphicsContext gc, double priceMin, double priceMax, double priceRange,
            double minPrice, double maxPrice, double height, double marginTop, Color textColor,
            Color backgroundColor) {

        // Nothing is drawn when there is no context, when the price window is empty or inverted,
        // or when maxPrice is not positive; the canvas then keeps its previous content.
        if (gc == null || priceMin >= priceMax || maxPrice <= 0)
            return;

        double width = gc.getCanvas().getWidth();
        double canvasHeight = gc.getCanvas().getHeight();

        gc.clearRect(0, 0, width, canvasHeight);
        gc.setFill(backgroundColor != null ? backgroundColor : BACKGROUND_COLOR);
        gc.fillRect(0, 0, width, canvasHeight);

        // Déterminer le nombre optimal de lignes de grille
        int numGridLines = calculateOptimalGridLines(canvasHeight);
        // The step comes from priceRange, not from priceMax minus priceMin, so the top label
        // reaches priceMax only when the caller passes matching values. Example: a 300 px canvas
        // gives 8 intervals, and priceMin 1.1000 with priceRange 0.0080 gives a step of 0.0010.
        double step = priceRange / numGridLines;

        // Dessiner les labels et lignes
        gc.setFont(LABEL_FONT);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        // The inclusive bound draws numGridLines + 1 labels, covering both ends of the range; with
        // 8 intervals, i = 4 is price 1.1040, which priceToY places at y 150 when priceMax is
        // 1.1080.
        for (int i = 0; i <= numGridLines; i++) {
            double price = priceMin + (i * step);
            double yPos = priceToY(price, priceMin, priceMax, canvasHeight);

            // Ligne courte à gauche (superposée sur la grille principale)
            gc.setStroke(GRID_LINE_COLOR);
            gc.setLineWidth(1);
            gc.strokeLine(0, yPos, 8, yPos);

            // Ligne de grille horizontale (décorative)
            if (i % 2 == 0) { // Ligne principale tous les 2
                gc.setStroke(GRID_COLOR);
                gc.strokeLine(0, yPos, width, yPos);
            }

            // Texte du label
            gc.setFill(textColor != null ? textColor : TEXT_COLOR);
            String priceText = formatPrice(price);
            gc.fillText(priceText, width / 2, yPos);
        }

        // Ligne verticale à gauche du panel (limite)
        gc.setStroke(GRID_COLOR);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, 0, canvasHeight);
    }

    private int calculateOptimalGridLines(double height) {
        if (height < 200)
            return 5;
        if (height < 400)
            return 8;
        if (height < 600)
            return 10;
        return 12;
    }

    private String formatPrice(double price) {
        return priceFormatter.format(price);
    }

    /**
     * The axis is inverted, so priceMin maps to the bottom edge (height) and priceMax to the top
     * (0); a zero or inverted range, or a zero height, falls back to the vertical middle.
     */
    private double priceToY(double price, double priceMin, double priceMax, double height) {
        if (priceMax <= priceMin || height <= 0)
            return height / 2;
        return height - ((price - priceMin) / (priceMax - priceMin)) * height;
    }
}
