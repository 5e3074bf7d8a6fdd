/*
 * Draws a vertical price scale and bid/ask badges on its own canvas. setCanvas and setPriceRange
 * must be called first: render draws nothing until a canvas is set, minPrice is below maxPrice and
 * plotHeight is positive. Render splits the price range into a tick count chosen from the canvas
 * height. priceToY maps each tick linearly, with minPrice at y = plotHeight and maxPrice at y = 0.
 * Bid and ask prices stored by their setters are then drawn as coloured badges at their mapped
 * height, held inside the plot, each with a small triangle to its right.
 */
package com.zalronix.chart.render;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Price Axis Renderer - WITH BID/ASK BADGES
 */
public class PriceAxisRenderer {
    
    /**
     * Set by setCanvas; render and clear both draw straight onto it.
     */
    private Canvas canvas;
    
    // Price range
    private double minPrice = 0;
    private double maxPrice = 0;
    /**
     * Height used by priceToY and the badge clamping; the background and the axis line use the
     * canvas height instead, so the two can differ.
     */
    private double plotHeight = 0;
    
    // ✅ BID/ASK
    private double bidPrice = 0;
    private double askPrice = 0;
    /**
     * Recomputed by each price setter; at startup both prices are 0, so render's second check
     * keeps the badges hidden until a positive price arrives.
     */
    private boolean bidVisible = true;
    private boolean askVisible = true;
    
    // Colors
    private final Color backgroundColor = Color.rgb(30, 30, 30);
    private final Color labelColor = Color.rgb(180, 180, 180);
    private final Color gridColor = Color.rgb(50, 50, 50);
    private final Color tickColor = Color.rgb(45, 45, 45);
    private final Font axisFont = Font.font("Consolas", 10);
    
    // BID Badge (RED)
    private final Color bidBadgeFill = Color.rgb(220, 50, 50);
    private final Color bidBadgeBorder = Color.rgb(180, 30, 30);
    private final Color bidTextColor = Color.WHITE;
    
    // ASK Badge (BLUE)
    private final Color askBadgeFill = Color.rgb(50, 120, 220);
    private final Color askBadgeBorder = Color.rgb(30, 80, 180);
    private final Color askTextColor = Color.WHITE;
    
    /**
     * Badge text is one point larger than the platform's default font size.
     */
    private final Font badgeFont = Font.font("Consolas", 
        javafx.scene.text.Font.getDefault().getSize() + 1);
    /**
     * A badge is centred on its price line, so it spans 10 px above and below it; the 10 px clamp
     * in the draw methods keeps it inside the plot.
     */
    private final double badgeHeight = 20;
    private final double arrowSize = 4;
    private final double markerOffset = 2;
    
    /**
     * Set canvas
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        // Prints a line to standard output on every call, not just the first.
        System.out.println("✅ PriceAxisRenderer initialized with Bid/Ask badges");
    }
    
    /**
     * Set price range
     */
    public void setPriceRange(double minPrice, double maxPrice, double plotHeight) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.plotHeight = plotHeight;
    }
    
    /**
     * ✅ Set Bid Price
     */
    public void setBidPrice(double price) {
        this.bidPrice = price;
        // Zero or negative hides the badge.
        this.bidVisible = (price > 0);
    }
    
    /**
     * ✅ Set Ask Price
     */
    public void setAskPrice(double price) {
        this.askPrice = price;
        this.askVisible = (price > 0);
    }
    
    /**
     * Main render
     */
    public void render() {
        // These checks also keep priceToY and the priceStep division below away from a zero range.
        if (canvas == null || minPrice >= maxPrice || plotHeight <= 0) {
            return;
        }
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double canvasWidth = canvas.getWidth();
        double canvasHeight = canvas.getHeight();
        
        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        
        int ticks = getTickCount(canvasHeight);
        // For example, min 1.1000, max 1.1100 and a 300 px canvas give 8 ticks of 0.00125; the
        // loop runs i = 0..8, so nine labels include both ends of the range.
        double priceStep = (maxPrice - minPrice) / ticks;
        
        gc.setFont(axisFont);
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.CENTER);
        
        // Draw price ticks
        for (int i = 0; i <= ticks; i++) {
            double price = minPrice + (priceStep * i);
            double y = priceToY(price);
            
            gc.setStroke(tickColor);
            gc.setLineWidth(1);
            // Short 8 px tick at the left edge of the scale.
            gc.strokeLine(0, y, 8, y);
            
            // Every second tick, starting with minPrice, also gets a full-width grid line.
            if (i % 2 == 0) {
                gc.setStroke(gridColor);
                gc.strokeLine(0, y, canvasWidth, y);
            }
            
            gc.setFill(labelColor);
            String priceText = formatPrice(price);
            // Labels are centred horizontally in the canvas and vertically on the tick, using the
            // alignment set before the loop.
            gc.fillText(priceText, canvasWidth / 2, y);
        }
        
        // ✅ Draw Bid Badge
        if (bidVisible && bidPrice > 0) {
            // The ask badge is drawn after this one, so when the two overlap the ask badge covers
            // the bid badge.
            drawBidBadge(gc, canvasWidth);
        }
        
        // ✅ Draw Ask Badge
        if (askVisible && askPrice > 0) {
            drawAskBadge(gc, canvasWidth);
        }
        
        // Axis line
        gc.setStroke(gridColor);
        gc.setLineWidth(1);
        // Drawn last so it stays visible over the ticks, the grid and the badges.
        gc.strokeLine(0, 0, 0, canvasHeight);
    }
    
    /**
     * ✅ Draw BID badge (RED, arrow pointing DOWN)
     */
    private void drawBidBadge(GraphicsContext gc, double canvasWidth) {
        double priceY = priceToY(bidPrice);
        
        // Keeps the badge centre at least 10 px inside the plot: with plotHeight 300, a y of 3
        // becomes 10 and 295 becomes 290, so prices outside the range still show at the nearest
        // edge.
        if (priceY < 10 || priceY > plotHeight - 10) {
            priceY = Math.max(10, Math.min(plotHeight - 10, priceY));
        }
        
        String priceText = formatPrice(bidPrice);
        gc.setFont(badgeFont);
        // Estimated width, not measured: a seven-character price at size 14 gives 7 × 8.4 = 58.8
        // px, so the badge is 66.8 px wide.
        double textWidth = measureText(priceText, badgeFont);
        double badgeWidth = textWidth + 8;
        
        // Centred horizontally; a badge wider than the canvas starts at x = 0 instead of at a
        // negative x.
        double badgeX = Math.max(0, (canvasWidth - badgeWidth) / 2);
        double badgeY = priceY - (badgeHeight / 2);
        
        // Badge background
        gc.setFill(bidBadgeFill);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 4, 4);
        
        // Badge border
        gc.setStroke(bidBadgeBorder);
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 4, 4);
        
        // Price text
        gc.setFill(bidTextColor);
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.CENTER);
        gc.fillText(priceText, badgeX + badgeWidth / 2, priceY);
        
        // ✅ Arrow pointing DOWN right of the badge
        double arrowX = badgeX + badgeWidth + 3; // 3px from badge
        double arrowY = priceY;
        // The triangle starts 3 px past the badge's right edge, vertically centred on the price.
        drawArrowDown(gc, arrowX, arrowY, bidBadgeFill);
    }
    
    /**
     * ✅ Draw ASK badge (BLUE, arrow pointing UP)
     */
    private void drawAskBadge(GraphicsContext gc, double canvasWidth) {
        // Same layout and clamping as the bid badge; only the colours and the arrow direction
        // differ.
        double priceY = priceToY(askPrice);
        
        if (priceY < 10 || priceY > plotHeight - 10) {
            priceY = Math.max(10, Math.min(plotHeight - 10, priceY));
        }
        
        String priceText = formatPrice(askPrice);
        gc.setFont(badgeFont);
        double textWidth = measureText(priceText, badgeFont);
        double badgeWidth = textWidth + 8;
        
        double badgeX = Math.max(0, (canvasWidth - badgeWidth) / 2);
        double badgeY = priceY - (badgeHeight / 2);
        
        // Badge background
        gc.setFill(askBadgeFill);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 4, 4);
        
        // Badge border
        gc.setStroke(askBadgeBorder);
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, badgeHeight, 4, 4);
        
        // Price text
        gc.setFill(askTextColor);
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.CENTER);
        gc.fillText(priceText, badgeX + badgeWidth / 2, priceY);
        
        // ✅ Arrow pointing UP right of the badge
        double arrowX = badgeX + badgeWidth + 3; // 3px from badge
        double arrowY = priceY;
        drawArrowUp(gc, arrowX, arrowY, askBadgeFill);
    }
    
    /**
     * ✅ Draw arrow pointing DOWN
     */
    private void drawArrowDown(GraphicsContext gc, double x, double y, Color color) {
        gc.setFill(color);
        double size = arrowSize;
        
        // With arrowSize 4, the base runs from x to x + 4 at y - 2 and the tip is at (x + 2, y +
        // 2), so it points down.
        double[] xPoints = {
            x,              // Point 1
            x + size,       // Point 2
            x + size / 2    // Point 3
        };
        
        double[] yPoints = {
            y - size / 2,   // Point 1 (top)
            y - size / 2,   // Point 2 (top)
            y + size / 2    // Point 3 (bottom)
        };
        
        gc.fillPolygon(xPoints, yPoints, 3);
    }
    
    /**
     * ✅ Draw arrow pointing UP
     */
    private void drawArrowUp(GraphicsContext gc, double x, double y, Color color) {
        gc.setFill(color);
        double size = arrowSize;
        
        double[] xPoints = {
            x,              // Point 1
            x + size,       // Point 2
            x + size / 2    // Point 3
        };
        
        // Mirror of the down arrow: the base is at y + 2 and the tip is at y - 2.
        double[] yPoints = {
            y + size / 2,   // Point 1 (bottom)
            y + size / 2,   // Point 2 (bottom)
            y - size / 2    // Point 3 (top)
        };
        
        gc.fillPolygon(xPoints, yPoints, 3);
    }
    
    /**
     * Measure text width
     */
    private double measureText(String text, Font font) {
        // Assumes each glyph is 0.6 of the font size wide, close to a monospaced font such as
        // Consolas; the text is not measured by the toolkit.
        return text.length() * (font.getSize() * 0.6);
    }
    
    /**
     * Get tick count
     */
    private int getTickCount(double height) {
        // Taller canvases get more ticks: 150 px gives 5, 399 px gives 8, 599 px gives 10 and 600
        // px or more gives 12.
        if (height < 200) return 5;
        if (height < 400) return 8;
        if (height < 600) return 10;
        return 12;
    }
    
    /**
     * Format price
     */
    private String formatPrice(double price) {
        // Always five decimals; String.format without a Locale uses the default format locale, so
        // the decimal separator follows it.
        return String.format("%.5f", price);
    }
    
    /**
     * Price to Y
     */
    private double priceToY(double price) {
        // With no usable range every price maps to the middle of the plot.
        if (maxPrice <= minPrice || plotHeight <= 0) {
            return plotHeight / 2;
        }
        
        double priceRange = maxPrice - minPrice;
        double priceOffset = price - minPrice;
        double yRatio = priceOffset / priceRange;
        
        // Example: min 1.10, max 1.11, plotHeight 300 and price 1.1025 give a ratio of 0.25 and y
        // = 300 - 75 = 225; prices outside the range map outside 0..plotHeight.
        return plotHeight - (yRatio * plotHeight);
    }
    
    /**
     * Clear
     */
    public void clear() {
        // Only erases the pixels; the stored range and prices remain, so the next render draws
        // them again.
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
