/*
 * Draws a close-price polyline on a JavaFX canvas, with one vertex per item at the centre of its
 * horizontal slot. render draws an index-chosen slice into a given rectangle on the context passed
 * in. draw sends the whole list to renderSimple, which uses the context and topPadding kept from
 * construction. Both build one path inside a clip set between save and restore, then stroke it
 * once with the stored colour and width.
 */
package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class LineChartRenderer implements Renderer {

    private final GraphicsContext gc;
    private final double topPadding;
    private Color lineColor = Color.DODGERBLUE; // Default line color
    private double lineWidth = 1.5;          // Default line width

    /**
     * Rejects a null context because draw paints on it directly; the third argument is not kept.
     */
    public LineChartRenderer(GraphicsContext gc, double topPadding, double unusedPad) {
        if (gc == null) throw new IllegalArgumentException("GraphicsContext cannot be null for LineChartRenderer.");
        this.gc = gc;
        this.topPadding = topPadding;
    }

    // --- Configuration Methods ---
    public void setLineColor(Color color) { if (color != null) this.lineColor = color; }
    public Color getLineColor() { return lineColor; }
    /**
     * Non-positive widths are ignored and the previous width stays.
     */
    public void setLineWidth(double width) { if(width > 0) this.lineWidth = width; }

   
    @Override
    public void draw(GraphicsContext context, List<OhlcData> data, double minProcessedPrice,
                     double effectivePriceRange, double startX, double chartWidth, double chartHeight) {


            // The context argument is not used; drawing goes to the constructor's context.
            renderSimple(data, minProcessedPrice, effectivePriceRange, startX, chartWidth, chartHeight);
     }

    // --- Method to Draw Multiple Charts ---
    @Override
    public void render(GraphicsContext context, List<OhlcData> allData, int windowEndIndex, int dataLength,
            double dataWidth, double dataHeight, double minProcessedPrice, double effectiveMaxPrice,
            double effectivePriceRange, int visibleBars, double startY, double startX,
            Color ignoredColor1, Color ignoredColor2, Color ignoredColor3) {
    	// Returns before save, so nothing needs restoring; the range must be finite and positive
    	// because it divides the height.
    	if (!hasSize(context) ||
                allData == null ||
                allData.isEmpty() ||
                !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0 ||
                dataWidth <= 0 || dataHeight <= 0)
             {
            return;
        }
       
        context.save();
        context.beginPath();
        context.rect(startX, startY, dataWidth, dataHeight);
        context.clip();

        double scaleY = dataHeight / effectivePriceRange;

        // Slots come from visibleBars, so points past that many slots fall outside the clip: 600
        // px and 60 visible bars give 10 px slots.
        double spacePerPoint = dataWidth / Math.max(1, visibleBars); // Space per visible slot

        // --- Determine Data Slice to Draw ---
        int effectiveDataSize = Math.min(dataLength, allData.size());
        // The slice runs from windowEndIndex, clamped into 0..size, to the end: 100 items with
        // windowEndIndex 80 draw items 80 to 99.
        int drawStartIdx = Math.max(0, Math.min(windowEndIndex, effectiveDataSize));
        int drawEndIdx = effectiveDataSize;
        int actualBarsToDraw = Math.max(0, drawEndIdx - drawStartIdx);
        // An empty slice still restores, because save has already run.
        if (actualBarsToDraw <= 0) {
            context.restore();
            return;
        }

        context.setStroke(lineColor);
        context.setLineWidth(lineWidth);
        // Start a fresh path so the clip rectangle is not stroked with the line
        context.beginPath();
       
        for (int i = 0; i < actualBarsToDraw; i++) {

            OhlcData bar = allData.get(drawStartIdx + i);
             // A null item adds no vertex, and the neighbouring vertices are joined directly
             // across the gap.
             if (bar == null) continue;

            double currentX = startX + (i * spacePerPoint) + (spacePerPoint / 2.0); // Center point in slot
            // Only the close is plotted: height 400 and range 2.0 give 200 px per unit, so a close
            // 0.5 above the minimum sits 100 px above the bottom.
            double currentY = startY + dataHeight - (bar.getClose() - minProcessedPrice) * scaleY;
            if (i == 0) {
                context.moveTo(currentX, currentY);
            } else {
                context.lineTo(currentX, currentY);
            }
        }

        // One stroke over the whole path draws one continuous line.
        context.stroke();
        context.restore();
    }
    
    private void renderSimple(List<OhlcData> allData, double minProcessedPrice, 
    						double effectivePriceRange, double startX, 
    							double chartWidth, double chartHeight) {

        if (!hasSize(gc) ||
               allData == null ||
               allData.isEmpty() ||
               !Double.isFinite(effectivePriceRange) || effectivePriceRange <= 0 ||
               chartWidth <= 0 || chartHeight <= 0)
            {
           return;
       }

        // Save, Clip, Calculate scaleY (Based on EFFECTIVE range)
        gc.save();
        gc.beginPath();
        gc.rect(startX, topPadding, chartWidth, chartHeight);
        gc.clip();
        double scaleY = chartHeight / effectivePriceRange;

        // Calculate average horizontal position per point
        
        double totalAvgDist = chartWidth / Math.max(1, allData.size());

        gc.setStroke(lineColor);
        gc.setLineWidth(lineWidth);
        // Start a fresh path so the clip rectangle is not stroked with the line
        gc.beginPath();

        // Draw line segments
        for (int i = 0; i < allData.size(); i++) {
            OhlcData data = allData.get(i);
             if(data == null) continue;

            // Slots divide the width by the full list size, so every item fits: 800 px over 200
            // items gives 4 px slots, with the first centre at startX + 2.
            double currentX = startX + (i * totalAvgDist) + (totalAvgDist / 2.0); // Center point in slot
            // Y is measured from the stored topPadding rather than from a passed-in top edge.
            double currentY = topPadding + chartHeight - (data.getClose() - minProcessedPrice) * scaleY;
            if (i == 0) {
                gc.moveTo(currentX, currentY);
            } else {
                gc.lineTo(currentX, currentY);
            }
        }
        gc.stroke();

        gc.restore(); // Restore clip/state
    }
    
      private boolean hasSize(GraphicsContext context) {
          return context != null && context.getCanvas() != null && context.getCanvas().getWidth() > 0 && context.getCanvas().getHeight() > 0;
      }

	
}
