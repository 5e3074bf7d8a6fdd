/*
 * Draws OHLC bar charts on a JavaFX canvas. Each bar is a vertical high-low stroke with a tick to
 * the left at the open and a tick to the right at the close. render draws an index-chosen slice
 * into a given rectangle on the context passed in, and accepts per-call colours. draw sends the
 * whole list through renderSimple, which uses the context kept from construction, topPadding as
 * the top edge and the stored colours. Both paths clip between save and restore and share the
 * tick-width and size helpers.
 */
package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class BarChartRenderer implements Renderer {

    private final GraphicsContext gc;
    private final double topPadding;
    private double barVisualWidthRatio = 0.7; // Default: 70% space

   
    private Color bullColor = Color.GREEN;
    private Color bearColor = Color.RED;

    
    /**
     * Rejects a null context because draw paints on it directly; the third argument is not kept.
     */
    public BarChartRenderer(GraphicsContext gc, double topPadding, double unusedPad) {
        if (gc == null) throw new IllegalArgumentException("GraphicsContext cannot be null for BarChartRenderer.");
        this.gc = gc;
        this.topPadding = topPadding;
        
    }

    // --- Configuration Methods ---
    public void setBullColor(Color color) { this.bullColor = (color != null) ? color : Color.GREEN; }
    /**
     * A null colour resets to the default (green for bull, red for bear) rather than being
     * ignored.
     */
    public void setBearColor(Color color) { this.bearColor = (color != null) ? color : Color.RED; }
    public Color getBullColor() { return bullColor; }
    public Color getBearColor() { return bearColor; }
    /**
     * Values outside (0, 1] are ignored and the last valid ratio stays; getActualBarTickWidth
     * further caps its effect at 0.8.
     */
    public void setBarVisualWidthRatio(double ratio) { if (ratio > 0 && ratio <= 1.0) this.barVisualWidthRatio = ratio; }

    @Override
    public void render(GraphicsContext context, List<OhlcData> allData, int windowEndIndex, int dataLength,
                       double dataChartWidth, double dataChartHeight,
                       double minProcessedPrice,  double effectiveMaxPrice,
                       double effectivePriceRange, int actualVisibleBars,
                       double startY, double startX,
                       Color bullOverride, Color bearOverride, Color unusedColor) {

        // Returns before save, so nothing needs restoring; the range must be finite and positive
        // because it divides the height below.
        if (!hasSize(context) || allData == null || allData.isEmpty() || !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0
            || dataChartWidth <= 0 || dataChartHeight <= 0 ) {
            return;
        }

        // --- Set Clipping Rectangle ---
        context.save();
        context.beginPath();
        context.rect(startX, startY, dataChartWidth, dataChartHeight);
        context.clip();

        // --- Calculations ---
        double pixelsPerRawPriceUnit = dataChartHeight / effectivePriceRange;
        // Slot width comes from actualVisibleBars, not from the bars drawn: 600 px over 50 bars
        // gives 12 px slots, and any bar past slot 50 falls outside the clip.
        double horizontalSpacePerBar = dataChartWidth / Math.max(1, actualVisibleBars);
        double actualBarTickWidth = getActualBarTickWidth(horizontalSpacePerBar);

        // --- Determine Data Slice to Draw ---
        int effectiveDataSize = Math.min(dataLength, allData.size());
        // The slice runs from windowEndIndex, clamped into 0..size, to the end of the data:
        // dataLength 120, 100 items and windowEndIndex 70 draw items 70 to 99 into slots 0 to 29.
        int visibleDataStartIndex = Math.max(0, Math.min(windowEndIndex, effectiveDataSize));
        int visibleDataEndIndex = effectiveDataSize;
        int actualBarsToDraw = Math.max(0, visibleDataEndIndex - visibleDataStartIndex);

      
        for (int i = 0; i < actualBarsToDraw; i++) {
            OhlcData bar = allData.get(visibleDataStartIndex + i); // Use ORIGINAL data
             // A null item leaves its slot empty; later bars keep their places because i still
             // advances.
             if (bar == null) continue;

            // Slot centre: with startX 10 and 12 px slots, bar 2 sits at 10 + 24 + 6 = 40.
            double xPos = startX + (i * horizontalSpacePerBar) + (horizontalSpacePerBar / 2.0);
            // Use raw price bar for Y coordinate calculation
            double yOpen = startY + dataChartHeight - (bar.getOpen() - minProcessedPrice) * pixelsPerRawPriceUnit;
            // Prices map linearly with minProcessedPrice on the bottom edge: height 400 and range
            // 2.0 give 200 px per unit, so a high 0.5 above the minimum lands 100 px above the
            // bottom.
            double yHigh = startY + dataChartHeight - (bar.getHigh() - minProcessedPrice) * pixelsPerRawPriceUnit;
            double yLow = startY + dataChartHeight - (bar.getLow() - minProcessedPrice) * pixelsPerRawPriceUnit;
            double yClose = startY + dataChartHeight - (bar.getClose() - minProcessedPrice) * pixelsPerRawPriceUnit;
            

            
            // A close equal to the open counts as bullish.
            boolean isBullish = bar.getClose() >= bar.getOpen();
            // Non-null per-call colours win over the configured ones.
            Color barColor = isBullish ? (bullOverride != null ? bullOverride : bullColor)
                                       : (bearOverride != null ? bearOverride : bearColor);

            context.setStroke(barColor);
            context.setLineWidth(1.0);
            context.strokeLine(xPos, yHigh, xPos, yLow);
            // The open tick covers half the tick width left of the stem and the close tick the
            // other half to the right.
            double openTickX = xPos - actualBarTickWidth / 2.0;
            context.strokeLine(openTickX, yOpen, xPos, yOpen);
            double closeTickX = xPos + actualBarTickWidth / 2.0;
            context.strokeLine(xPos, yClose, closeTickX, yClose);
        }

        context.restore(); // Restores previous GC state (including clip region)
    }

    @Override
    public void draw(GraphicsContext context, List<OhlcData> data, double minProcessedPrice,
                     double effectivePriceRange, double startX, double chartWidth, double chartHeight) {
        // The context argument is not used; drawing goes to the constructor's context.
        renderSimple(data, minProcessedPrice, effectivePriceRange, startX, chartWidth, chartHeight);
    } 
    
    
    
     
    private void renderSimple(List<OhlcData> allData,
                              double minProcessedPrice, double effectivePriceRange,
                              double startX, double dataChartWidth, double dataChartHeight) {

        

        if (!hasSize(gc) || allData == null || allData.isEmpty() || !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0
                || dataChartWidth <= 0 || dataChartHeight <= 0 ) {
            return;
        }

        // --- Set Clipping Rectangle ---
        gc.save();
        gc.beginPath();
        gc.rect(startX, topPadding, dataChartWidth, dataChartHeight);
        gc.clip();

        // --- Calculations ---
        double pixelsPerRawPriceUnit = dataChartHeight / effectivePriceRange;
        // Slots divide the width by the full list size, so every item fits: 800 px over 200 items
        // gives 4 px slots.
        double horizontalSpacePerBar = getSpacePerBar(dataChartWidth, allData.size());
        double actualBarTickWidth = getActualBarTickWidth(horizontalSpacePerBar);

      
        for (int i = 0; i < allData.size(); i++) {
            OhlcData bar = allData.get(i); // Use ORIGINAL data
             if (bar == null) continue;

            double xPos = (startX + (i * horizontalSpacePerBar) + (horizontalSpacePerBar / 2.0));
            // Use raw price bar for Y coordinate calculation
            double yOpen = (topPadding + dataChartHeight - (bar.getOpen() - minProcessedPrice) * pixelsPerRawPriceUnit);
            double yHigh = (topPadding + dataChartHeight - (bar.getHigh() - minProcessedPrice) * pixelsPerRawPriceUnit);
            double yLow = (topPadding + dataChartHeight - (bar.getLow() - minProcessedPrice) * pixelsPerRawPriceUnit);
            double yClose = (topPadding + dataChartHeight - (bar.getClose() - minProcessedPrice) * pixelsPerRawPriceUnit);
            

            
            // Only the stored colours apply on this path.
            boolean isBullish = bar.getClose() >= bar.getOpen();
            Color barColor = isBullish ?  bullColor
                                        : bearColor;

            gc.setStroke(barColor);
            gc.setLineWidth(1.0);
            gc.strokeLine(xPos, yHigh, xPos, yLow);
            double openTickX = xPos - actualBarTickWidth / 2.0;
            gc.strokeLine(openTickX, yOpen, xPos, yOpen);
            double closeTickX = xPos + actualBarTickWidth / 2.0;
            gc.strokeLine(xPos, yClose, closeTickX, yClose);
        }

        gc.restore(); 
    }
    
    
    /** Calculates width available for a bar slot (used for X position calculation). */
    private double getSpacePerBar(double dataChartWidth, int visibleBars) {
         // The non-positive branch is not reached from renderSimple, whose guard rejects an empty
         // list.
         return (visibleBars <= 0) ? Math.max(1.0, dataChartWidth) : dataChartWidth / visibleBars;
    }

     /** Calculates the actual drawn width of the horizontal OPEN/CLOSE ticks. */
    private double getActualBarTickWidth(double horizontalSpacePerBar) {
        // 10 px slots with ratio 0.7 give 7 px, and ratio 0.9 is capped at 8 px; a 1 px slot gives
        // 0.7, raised to the 1 px floor.
        return Math.max(1.0, Math.min(horizontalSpacePerBar * barVisualWidthRatio, horizontalSpacePerBar * 0.8));
    }

     private boolean hasSize(GraphicsContext context) {
         // True only for a non-null context whose canvas has positive width and height.
         return context != null && context.getCanvas() != null && context.getCanvas().getWidth() > 0 && context.getCanvas().getHeight() > 0;
             
     }
     
    
}
