/*
 * Draws a dashed horizontal line at the current ask price and a rounded badge showing that price,
 * formatted with the caller's DecimalFormat. drawAskLineWithBadge and render follow the same steps
 * but differ in line bounds and colour options. Both map the price to a y offset through topToY.
 * Neither saves or restores the context, so the stroke, fill, font, alignment and baseline they
 * set stay on it afterwards.
 */
package com.zalronix.chart.renderer;

import java.text.DecimalFormat;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Renders the horizontal line indicating the current ASK price
 * and the price label badge on the right price axis.
 * Uses the effective (non-normalized) price range and min price for positioning.
 */
public class CurrentPriceLineRenderer {

    // Styling defaults
    private Color ASK_LINE_COLOR = Color.RED;
    private Color BADGE_COLOR =  Color.web("#1991ff");
    private Color TEXT_COLOR = Color.WHITE;
    /**
     * Read by drawAskLineWithBadge only; render takes its own showASKLine argument.
     */
    private boolean showASKLine = true;
    private DecimalFormat priceFormatter = new DecimalFormat("#0.00000");

    public CurrentPriceLineRenderer() { }

    
    public void drawAskLineWithBadge(GraphicsContext gc, double currentASKPrice, double effectiveMinPrice,
    		   							double effectivePriceRange, double startX, double chartWidth, double chartHeight, 
    		   								double unusedParam, Color adLineColor, Color adBadgeColor, Color adTextColor, DecimalFormat adPriceFormat) {
        // The formatter is needed for the badge text, and the range divides the price offset in
        // topToY, so it must be finite and positive.
        if (!hasSize(gc) || adPriceFormat == null || !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0 ) return;
        double yPos = topToY(currentASKPrice, effectiveMinPrice, effectivePriceRange,chartHeight );

        gc.setStroke(adLineColor != null ? adLineColor : ASK_LINE_COLOR);
        gc.setLineWidth(1.0);
        if(showASKLine)
        {
        	gc.setLineDashes(5, 5);
        	// Here the line runs to x = chartWidth; render stops it at the price axis instead.
        	gc.strokeLine(startX, yPos, chartWidth, yPos);
        	gc.setLineDashes(); // Reset to solid
        }
        

        final double badgeWidth = 60;
        final double badgeHeight = 24;
        final double ovalArcWidth = 12; // Adjust for desired curvature
        final double ovalArcHeight = 12; 
        final double rightMargin = 2; // Margin from the inside edge of the axis
        // The badge sits 2 px in from the right edge: chartWidth 800 puts it at x = 738, and the
        // clamp keeps it at 0 or more on narrow panes.
        double badgeX = chartWidth - badgeWidth - rightMargin;
        badgeX = Math.max(0,badgeX);
        double badgeY = yPos - badgeHeight / 2.0;
        // Only the badge is clamped; for a price outside the range the line may be clipped or
        // off-canvas while the badge pins to an edge. yPos 5 gives badgeY -7, raised to 0.
        badgeY = Math.max(0, Math.min(badgeY, chartHeight - badgeHeight)); // Clamp within pane

        gc.setFill(adBadgeColor != null ? adBadgeColor : BADGE_COLOR);
        // 3. Fill the Rounded Rectangle
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight,ovalArcWidth,ovalArcHeight);

        gc.setFill(adTextColor != null ? adTextColor : TEXT_COLOR);
        gc.setFont(Font.font("System", 11));
        // Centre alignment and baseline put the text's midpoint on the badge centre.
        gc.setTextBaseline(VPos.CENTER);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText(adPriceFormat.format(currentASKPrice), badgeX + badgeWidth / 2.0, badgeY + (badgeHeight / 2.0));
    }
    
    
    public void render(GraphicsContext gc, double startY, double currentASKPrice, double effectiveMinPrice, 
    						double effectiveMaxPrice, double effectivePriceRange, double chartHeight, double chartWidth, 
    							double startX, double priceAxisWidth, boolean showASKLine, 
    								Color adASKColor, Color adTextColor, DecimalFormat adPriceFormat) {
        if (!hasSize(gc) || adPriceFormat == null || !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0 ) return;
        double yPos = topToY(currentASKPrice, effectiveMinPrice, effectivePriceRange,chartHeight );

        gc.setStroke(adASKColor != null ? adASKColor : ASK_LINE_COLOR);
        gc.setLineWidth(1.0);
        if(showASKLine)
        {
        	gc.setLineDashes(5, 5);
        	// The line stops where the price axis begins, and the badge sits flush against it at
        	// chartWidth minus priceAxisWidth minus 60.
        	gc.strokeLine(startX, yPos, chartWidth - priceAxisWidth, yPos);
        	gc.setLineDashes(); // Reset to solid
        }
        

        final double badgeWidth = 60;
        final double badgeHeight = 24;
        final double ovalArcWidth = 12; // Adjust for desired curvature
        final double ovalArcHeight = 12; 
        double badgeX = chartWidth - priceAxisWidth - badgeWidth;
        badgeX = Math.max(0, badgeX);
        double badgeY = yPos - badgeHeight / 2.0;
        badgeY = Math.max(0, Math.min(badgeY, chartHeight - badgeHeight)); // Clamp within pane

        // The badge always uses the stored colour; adASKColor only colours the line.
        gc.setFill(BADGE_COLOR);
        // 3. Fill the Rounded Rectangle
        gc.fillRoundRect(badgeX, badgeY, badgeWidth, badgeHeight,ovalArcWidth,ovalArcHeight);

        gc.setFill(adTextColor != null ? adTextColor : TEXT_COLOR);
        gc.setFont(Font.font("System", 11));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(adPriceFormat.format(currentASKPrice), badgeX + badgeWidth / 2.0, badgeY + badgeHeight / 2.0);
    }

    // --- topToY (Uses EFFECTIVE price values) ---
    private double topToY(double asksPrice, double effgLowestPrice, double effgPriceRange, double chartheight) {
        double clampedprice = asksPrice;
        
        // Lowest 1.0, range 0.5 and height 300 turn price 1.25 into 0.5 and y 150; prices outside
        // the range give y below 0 or above the height. startY is not added.
        final double normalizedPrice = (clampedprice - effgLowestPrice) / effgPriceRange;
        // Y is measured from the top of the pane; higher prices are drawn higher up.
        return (chartheight * (1.0 - normalizedPrice));
    }
    
    


    private boolean hasSize(GraphicsContext context) {
        return context != null && context.getCanvas() != null && context.getCanvas().getWidth() > 0 && context.getCanvas().getHeight() > 0;
    }
}
