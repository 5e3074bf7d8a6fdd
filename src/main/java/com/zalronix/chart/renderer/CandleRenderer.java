package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Draws candles aligned to the right, so the last candle's slot ends at the right edge of the
 * area.
 */
public class CandleRenderer implements Renderer {

    private final GraphicsContext gc;
    private final double topPadding;
    private double candleBodyWidthRatio = 0.7;
    private boolean candleBodyWidthRatioSet = false;

    private Color wickColor = Color.GRAY;
    private Color bullColor = Color.LIMEGREEN;
    private Color bearColor = Color.RED;
    private Color borderColor = Color.LIGHTGRAY;

    /**
     * gc is required because draw() paints on it rather than on its own argument. The third
     * argument is not read.
     */
    public CandleRenderer(GraphicsContext gc, double topPadding, double unusedPad) {
        if (gc == null) throw new IllegalArgumentException("GraphicsContext cannot be null for CandleRenderer.");
        this.gc = gc;
        this.topPadding = topPadding;
    }

    /**
     * A ratio outside (0, 1] is ignored. The colour setters below ignore null.
     */
    public void setCandleBodyWidthRatio(double ratio) { if (ratio > 0 && ratio <= 1.0) { this.candleBodyWidthRatio = ratio; this.candleBodyWidthRatioSet = true; } }
    public void setBullColor(Color color) { if (color != null) this.bullColor = color; }
    public void setBearColor(Color color) { if (color != null) this.bearColor = color; }
    public void setBorderColor(Color color) { if (color != null) this.borderColor = color; }
    public void setWickColor(Color color) { if (color != null) this.wickColor = color; }

    // --- This is the method to Draw a Single Chart ..................................

    @Override
    public void draw(GraphicsContext context, List<OhlcData> data, double minProcessedPrice,
                     double effectivePriceRange, double startX, double chartWidth, double chartHeight) {


        // The context argument is ignored. Drawing goes to the constructor's gc, with topPadding
        // as the top edge.
        renderRTL(data, minProcessedPrice, effectivePriceRange, startX, chartWidth, chartHeight 
                );
     }

    @Override
    public void render(GraphicsContext context, List<OhlcData> allData, int windowEndIndex, int dataLength,
                       double dataChartWidth, double dataChartHeight,
                       double minProcessedPrice, double effectiveMaxPrice,
                       double effRange, int visBars,
                       double startY, double startX,
                       Color bullOverride, Color bearOverride, Color wickOverride) {

        if (!hasSize(context) || allData == null || allData.isEmpty() || !Double.isFinite(effRange) || effRange <= 0
            || dataChartWidth <= 0 || dataChartHeight <= 0) {
            return;
        }

        context.save();
        context.beginPath();
        context.rect(startX, startY, dataChartWidth, dataChartHeight);
        context.clip();

        double scaleY = dataChartHeight / effRange;
        // visBars, not the number of candles drawn, sets both the slot width and the width tier.
        double slotW = getSpacePerCandle(dataChartWidth, Math.max(1, visBars));
        double candleWidth = getActualCandleWidth(slotW, Math.max(1, visBars));

        // The slice is [windowEndIndex, min(dataLength, size)), clamped to the list. A start past
        // the end draws nothing.
        int effectiveDataSize = Math.min(dataLength, allData.size());
        int drawStartIdx = Math.max(0, Math.min(windowEndIndex, effectiveDataSize));
        int drawEndIdx = effectiveDataSize;
        int actualBarsToDraw = Math.max(0, drawEndIdx - drawStartIdx);

        
        // Slot i's left edge is startX + width - (n - i) * slotW. For example, with width 500 and
        // visBars 100, slotW is 4.9, and 10 candles start 49 px left of the right edge.
        for (int i = 0; i < actualBarsToDraw; i++) {
            OhlcData bar = allData.get(drawStartIdx + i); // Use ORIGINAL data object
            // A null entry leaves its slot empty, since x comes from i and not from a running
            // count.
            if (bar == null) continue;

            // Candles are laid out from the right edge of the chart area
            double candleX = startX + dataChartWidth - ((actualBarsToDraw - 1) - i + 1) * slotW
                    + (slotW - candleWidth) / 2.0;
            // Calculate Y based on the raw price normalized bar
            double yOpen = startY + dataChartHeight - (bar.getOpen() - minProcessedPrice) * scaleY;
            double yHigh = startY + dataChartHeight - (bar.getHigh() - minProcessedPrice) * scaleY;
            double yLow = startY + dataChartHeight - (bar.getLow() - minProcessedPrice) * scaleY;
            double yClose = startY + dataChartHeight - (bar.getClose() - minProcessedPrice) * scaleY;
            boolean isBullish = bar.getClose() >= bar.getOpen();
            Color currentCandleColor = isBullish ? (bullOverride != null ? bullOverride : bullColor) : (bearOverride != null ? bearOverride : bearColor);

            // Draw Wick
            context.setStroke(wickOverride != null ? wickOverride : wickColor);
            // The wick is a sixth of the candle width and at least 1 px. A 12 px candle gets a 2
            // px wick.
            context.setLineWidth(Math.max(1.0, candleWidth / 6.0));
            double wickX = candleX + candleWidth / 2.0;
            context.strokeLine(wickX, yHigh, wickX, yLow);

            // Draw Body
            context.setFill(currentCandleColor);
            double bodyY = Math.min(yOpen, yClose);
            double bodyHeight = Math.abs(yOpen - yClose);
            // A flat or nearly flat candle gets a 1.2 px body so it stays visible. The body grows
            // downward from the shared y.
            if (bodyHeight < 1.2) {
                bodyHeight = 1.2;
                bodyY = Math.min(yOpen, yClose);
            }
            context.fillRect(candleX, bodyY, candleWidth, bodyHeight);

            // Draw Border
            context.setStroke(borderColor);
            // The border width is a quarter of the candle width, clamped to [0.5, 1.1]. A 2 px
            // candle gets 0.5 and an 8 px candle gets 1.1.
            double borderLw = Math.min(1.1, Math.max(0.5, candleWidth * 0.25));
            context.setLineWidth(borderLw);
            context.strokeRect(candleX, bodyY, candleWidth, bodyHeight);
        }

        context.setLineWidth(1.0);
        context.restore();
    }

    
    
    /**
     * Uses the same right-aligned layout as render(), but draws the whole list, uses topPadding as
     * the top edge, and takes no colour overrides.
     */
    private void renderRTL(List<OhlcData> allData,
            double minProcessedPrice, double effectivePriceRange, 
            double startX, double dataChartWidth, double dataChartHeight) {
        
        

if (!hasSize(gc) || allData == null || allData.isEmpty() || !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0 
       || dataChartWidth <= 0 || dataChartHeight <= 0 ) {
   return;
}

// Step 1: Save the current Graphics Context state and set up clipping
gc.save();
gc.beginPath();
gc.rect(startX, topPadding, dataChartWidth, dataChartHeight); // Clip drawing to the actual chart area
gc.clip();

// Store chart dimensions and visible range properties
final int dataSize = allData.size();

 

// Calculate pixels per unit of raw data price 
final double scaleY = dataChartHeight / effectivePriceRange;
// Get the width available for each candle slot
final double slotW = getSpacePerCandle(dataChartWidth, dataSize);
// Get the actual width of the candle body based on slot width and visible candles
final double candleWidth = getActualCandleWidth(slotW, dataSize);


// Step 2: Loop through all data points to render the candles
for (int i = 0; i < dataSize; i++) {
    // A null entry leaves its slot empty, since x comes from i.
    OhlcData bar = allData.get(i);
    if (bar == null) continue;

    // Step 3: Calculate candle's X position
    // This is where the chart will render starting from the right
    double candleX = (startX + dataChartWidth)
    // minus the width taken by candles to its right
    		- (((dataSize - 1) - i) + 1) * slotW
    // plus an offset to center the candle within its allocated slot
    		+ (slotW - candleWidth) / 2.0;

    // Step 4: Calculate Y positions (pixel coordinates) for OHLC values
    // Note: The raw price is normalized by subtracting minProcessedPrice before scaling.
    // The height is then measured from the top of the chart area (topPadding) to the bottom,
    // and the Y coordinate is inverted as canvas Y increases downwards.
    double yOpen = topPadding + dataChartHeight - (bar.getOpen() - minProcessedPrice) * scaleY;
    double yHigh = topPadding + dataChartHeight - (bar.getHigh() - minProcessedPrice) * scaleY;
    double yLow = topPadding + dataChartHeight - (bar.getLow() - minProcessedPrice) * scaleY;
    double yClose = topPadding + dataChartHeight - (bar.getClose() - minProcessedPrice) * scaleY;

    // Step 5: Determine candle color based on price movement (Open vs. Close)
    boolean isBullish = bar.getClose() >= bar.getOpen();
    Color currentCandleColor = isBullish ? bullColor : bearColor; // Select bullish or bearish color

    // Step 6: Draw Wick
    gc.setStroke(wickColor); // Set wick color
    gc.setLineWidth(Math.max(1.0, candleWidth / 6.0)); // Adjust wick width based on candle width
    double wickX = candleX + candleWidth / 2.0; // Center wick horizontally on the candle body
    gc.strokeLine(wickX, yHigh, wickX, yLow); // Draw the wick line from high to low

    // Step 7: Draw Body
    gc.setFill(currentCandleColor); // Set fill color for the body
    double bodyY = Math.min(yOpen, yClose); // Calculate the top of the body (whichever of open/close is higher on canvas)
    double bodyHeight = Math.abs(yOpen - yClose); // Calculate the height of the body

    // Handle cases where open and close are at the exact same price (a dash or +)
    if (bodyHeight < 1.2) { // Set a minimum height to ensure it is visible
        bodyHeight = 1.2;
        bodyY = Math.min(yOpen, yClose); // Re-adjust Y if height was adjusted
    }
    gc.fillRect(candleX, bodyY, candleWidth, bodyHeight); // Fill the candle body rectangle

    // Step 8: Draw Body Border (optional, but improves clarity)
    gc.setStroke(borderColor); // Set border color
    double borderLw = Math.min(1.1, Math.max(0.5, candleWidth * 0.25)); // Adjust border line width
    gc.setLineWidth(borderLw); // Apply line width
    gc.strokeRect(candleX, bodyY, candleWidth, bodyHeight); // Draw the border rectangle
}

        gc.setLineWidth(1.0); // Reset line width to default to avoid affecting subsequent drawings
        gc.restore(); // Restore the previous Graphics Context state (e.g., color, font, clipping region)
    }
	
	
	
	
        /**
         * Only 98% of the width is divided among the candles. With right alignment, the leftover
         * 2% stays at the left. For example, width 600 with 60 candles gives 9.8 px slots. A count
         * of zero or less gives the whole width.
         */
        private double getSpacePerCandle(double dataChartWidth, int dataSize) {
            if (dataSize <= 0) {
                return Math.max(1.0, dataChartWidth);
            }
                
            return dataChartWidth*.98 / dataSize;
        }
         
        
        /**
         * The tiers are chosen by candle count. For example, 20 candles in 30 px slots give
         * min(40, 28.5) = 28.5 px. Above 150 candles there is no cap, and the 1.5 px minimum can
         * be wider than the slot.
         */
        private double getActualCandleWidth(double horizontalSpacePerCandle, int visibleCandles) {
            if (candleBodyWidthRatioSet) {
                return horizontalSpacePerCandle * candleBodyWidthRatio;
            }
            if (visibleCandles <= 30) {
                // For few candles, make them wider
                return Math.min(40.0, horizontalSpacePerCandle * 0.95); // Max 40px, 95% spacing
            } else if (visibleCandles <= 80) {
                // For moderate amount, standard width
                return Math.min(25.0, horizontalSpacePerCandle * 0.85); // Max 25px, 85% spacing
            } else if (visibleCandles <= 150) {
                // For many candles, smaller width
                return Math.min(12.0, horizontalSpacePerCandle * 0.75); // Max 12px, 75% spacing
            } else {
                // For too many candles, fit them properly
                return Math.max(1.5, horizontalSpacePerCandle * 0.50); // Min 1.5px, 50% spacing
            }
        } 

     
     private boolean hasSize(GraphicsContext context) {
         return context != null && context.getCanvas() != null && context.getCanvas().getWidth() > 0 && context.getCanvas().getHeight() > 0;
     }
     
   
}
