package com.zalronix.chart.renderer;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Price Axis Renderer
 * 
 * Renders the vertical price axis (Y-axis) of the chart
 * - Price labels centered in the axis
 * - Grid lines for reference
 * - Dynamic label spacing based on chart height
 * - Bid/Ask price badges with colored backgrounds
 */
public class PriceAxisRenderer {
    private Canvas canvas;
    
    // Chart parameters
    private double minPrice = 0;
    private double maxPrice = 0;
    private double chartHeight = 0;
    private double bidPrice = 0;
    private double askPrice = 0;
    private boolean showBidBadge = true;
    private boolean showAskBadge = true;
    
    // Visual settings
    private final Color BACKGROUND_COLOR = Color.rgb(30, 30, 30);
    private final Color TEXT_COLOR = Color.rgb(180, 180, 180);
    private final Color GRID_COLOR = Color.rgb(50, 50, 50);
    private final Color GRID_LINE_COLOR = Color.rgb(45, 45, 45);
    private final Font LABEL_FONT = Font.font("Consolas", 10);
    
    // Bid Price Badge Settings (NO LABEL, just price)
    private final Color BID_BADGE_COLOR = Color.rgb(220, 50, 50);        // Red background
    private final Color BID_BADGE_BORDER = Color.rgb(180, 30, 30);       // Darker red border
    private final Color BID_TEXT_COLOR = Color.WHITE;
    
    // Ask Price Badge Settings (NO LABEL, just price)
    private final Color ASK_BADGE_COLOR = Color.rgb(50, 120, 220);       // Blue background
    private final Color ASK_BADGE_BORDER = Color.rgb(30, 80, 180);       // Darker blue border
    private final Color ASK_TEXT_COLOR = Color.WHITE;
    
    private final Font BADGE_FONT = Font.font("Consolas", Font.getDefault().getSize() + 1);
    private final double BADGE_HEIGHT = 20;
    private final double BADGE_PADDING = 4;
    private final double BADGE_MARGIN = 2;
    
    /**
     * Initialize the renderer with a canvas
     */
    public void initialize(Canvas canvas) {
        this.canvas = canvas;
        System.out.println("✅ PriceAxisRenderer initialized with Bid/Ask badges");
    }
    
    /**
     * Set chart parameters needed for rendering
     */
    public void setChartParameters(double minPrice, double maxPrice, double chartHeight) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.chartHeight = chartHeight;
    }
    
    /**
     * Set Bid Price for display
     */
    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
        this.showBidBadge = bidPrice > 0;
    }
    
    /**
     * Set Ask Price for display
     */
    public void setAskPrice(double askPrice) {
        this.askPrice = askPrice;
        this.showAskBadge = askPrice > 0;
    }
    
    /**
     * Main render method - draws the price axis with labels and badges
     */
    public void render() {
        // The guard keeps priceStep and priceToY from dividing by a zero or negative range. An
        // inverted or collapsed range returns before even the background is painted.
        if (canvas == null || minPrice >= maxPrice || chartHeight <= 0) {
            return;
        }
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        
        // Clear canvas
        gc.clearRect(0, 0, width, height);
        
        // Draw background
        gc.setFill(BACKGROUND_COLOR);
        gc.fillRect(0, 0, width, height);
        
        // Calculate optimal number of grid lines based on chart height
        int desiredGridLines = calculateOptimalGridLines(height);
        double priceRange = maxPrice - minPrice;
        // For example, 1.10000 to 1.10500 on a 300px canvas gives 8 steps of 0.000625, which
        // yields 9 labels including both ends.
        double priceStep = priceRange / desiredGridLines;
        
        // Set up text rendering
        gc.setFont(LABEL_FONT);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        
        // Draw grid lines and price labels
        for (int i = 0; i <= desiredGridLines; i++) {
            double price = minPrice + (i * priceStep);
            double y = priceToY(price);
            
            // Draw tick mark
            gc.setStroke(GRID_LINE_COLOR);
            gc.setLineWidth(1.0);
            gc.strokeLine(0, y, 8, y);
            
            // Draw subtle horizontal grid line across chart
            if (i % 2 == 0) { // Every other line for subtlety
                gc.setStroke(GRID_COLOR);
                gc.strokeLine(0, y, width, y);
            }
            
            // Draw price label
            String priceText = formatPrice(price);
            double centerX = width / 2;
            
            gc.setFill(TEXT_COLOR);
            gc.fillText(priceText, centerX, y);
        }
        
        // Draw Bid Price Badge (if enabled and price is set)
        if (showBidBadge && bidPrice > 0) {
            drawBidBadge(gc, width);
        }
        
        // Draw Ask Price Badge (if enabled and price is set)
        if (showAskBadge && askPrice > 0) {
            drawAskBadge(gc, width);
        }
        
        // Draw left border line
        gc.setStroke(GRID_COLOR);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, 0, height);
    }
    
    /**
     * Draw Bid Price Badge (Red box at bid price level) - TANPA Label
     */
    private void drawBidBadge(GraphicsContext gc, double axisWidth) {
        double bidY = priceToY(bidPrice);
        
        // Keep badge within visible area
        bidY = Math.max(10, Math.min(chartHeight - 10, bidY));
        
        // Prepare text - ONLY price, no label
        String bidPriceText = formatPrice(bidPrice);
        
        // Calculate badge size
        gc.setFont(BADGE_FONT);
        double priceTextWidth = estimateTextWidth(bidPriceText, BADGE_FONT);
        // Four pixels of padding go on each side; for example, 7 characters at font size 13 give 7
        // × 7.8 + 8 = 62.6px.
        double badgeWidth = priceTextWidth + (BADGE_PADDING * 2);
        
        // Badge position - cegah overflow ke kiri
        double badgeX = Math.max(0, (axisWidth - badgeWidth) / 2); // Centered in the axis
        double badgeY = bidY - (BADGE_HEIGHT / 2);
        
        // Draw badge background
        gc.setFill(BID_BADGE_COLOR);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, BADGE_HEIGHT, 4, 4);
        
        // Draw badge border
        gc.setStroke(BID_BADGE_BORDER);
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, BADGE_HEIGHT, 4, 4);
        
        // Draw ONLY price text (no label)
        gc.setFill(BID_TEXT_COLOR);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        
        double textX = badgeX + (badgeWidth / 2);
        double textY = bidY;
        gc.fillText(bidPriceText, textX, textY);
        
        // Draw downward indicator triangle right of the badge
        drawDownTriangle(gc, badgeX + badgeWidth + 3, bidY, BID_BADGE_COLOR);
    }
    
    /**
     * Draw Ask Price Badge (Blue box at ask price level) - TANPA Label
     */
    private void drawAskBadge(GraphicsContext gc, double axisWidth) {
        double askY = priceToY(askPrice);
        
        // Keep badge within visible area
        askY = Math.max(10, Math.min(chartHeight - 10, askY));
        
        // Prepare text - ONLY price, no label
        String askPriceText = formatPrice(askPrice);
        
        // Calculate badge size
        gc.setFont(BADGE_FONT);
        double priceTextWidth = estimateTextWidth(askPriceText, BADGE_FONT);
        double badgeWidth = priceTextWidth + (BADGE_PADDING * 2);
        
        // Badge position - cegah overflow ke kiri
        double badgeX = Math.max(0, (axisWidth - badgeWidth) / 2); // Centered in the axis
        double badgeY = askY - (BADGE_HEIGHT / 2);
        
        // Draw badge background
        gc.setFill(ASK_BADGE_COLOR);
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, BADGE_HEIGHT, 4, 4);
        
        // Draw badge border
        gc.setStroke(ASK_BADGE_BORDER);
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(badgeX, badgeY, badgeWidth, BADGE_HEIGHT, 4, 4);
        
        // Draw ONLY price text (no label)
        gc.setFill(ASK_TEXT_COLOR);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        
        double textX = badgeX + (badgeWidth / 2);
        double textY = askY;
        gc.fillText(askPriceText, textX, textY);
        
        // Draw upward indicator triangle right of the badge
        drawUpTriangle(gc, badgeX + badgeWidth + 3, askY, ASK_BADGE_COLOR);
    }
    
    /**
     * Draw a small downward triangle (for Bid indicator)
     */
    private void drawDownTriangle(GraphicsContext gc, double x, double y, Color color) {
        gc.setFill(color);
        double triangleSize = 4;
        // This is a 4px triangle centred on y, with its flat top at y - 2 and its point at y + 2.
        double[] xPoints = {x, x + triangleSize, x + triangleSize / 2};
        double[] yPoints = {y - triangleSize / 2, y - triangleSize / 2, y + triangleSize / 2};
        gc.fillPolygon(xPoints, yPoints, 3);
    }
    
    /**
     * Draw a small upward triangle (for Ask indicator)
     */
    private void drawUpTriangle(GraphicsContext gc, double x, double y, Color color) {
        gc.setFill(color);
        double triangleSize = 4;
        double[] xPoints = {x, x + triangleSize, x + triangleSize / 2};
        double[] yPoints = {y + triangleSize / 2, y + triangleSize / 2, y - triangleSize / 2};
        gc.fillPolygon(xPoints, yPoints, 3);
    }
    
    /**
     * Estimate text width for layout calculations
     */
    private double estimateTextWidth(String text, Font font) {
        // Each character is assumed to be 0.6 of the font size wide; no text is measured.
        return text.length() * (font.getSize() * 0.6);
    }
    
    /**
     * Calculate optimal number of grid lines based on available height
     */
    private int calculateOptimalGridLines(double height) {
        // The thresholds are in canvas pixels; for example, 350px gives 8 intervals and 9 labels.
        if (height < 200) {
            return 5;  // Minimum clean spacing
        } else if (height < 400) {
            return 8;  // Moderate spacing
        } else if (height < 600) {
            return 10; // Good spacing
        } else {
            return 12; // Maximum comfortable spacing
        }
    }
    
    /**
     * Format price for display with five decimal places
     */
    private String formatPrice(double price) {
        // Five decimals are always used; the badge width grows with the length of this string.
        return String.format("%.5f", price);
    }
    
    /**
     * Convert price value to Y coordinate in the chart area
     */
    private double priceToY(double price) {
        // This returns the vertical middle when the range or height cannot be mapped, avoiding a
        // divide by zero.
        if (maxPrice <= minPrice || chartHeight <= 0) {
            return chartHeight / 2;
        }
        
        double priceRange = maxPrice - minPrice;
        double normalizedPrice = (price - minPrice) / priceRange;
        
        // Invert Y (price increases upward, but Y increases downward)
        return chartHeight - (normalizedPrice * chartHeight);
    }
    
    /**
     * Clear the price axis
     */
    public void clear() {
        // This only clears and does not repaint the background, so the area stays transparent
        // until the next render.
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
