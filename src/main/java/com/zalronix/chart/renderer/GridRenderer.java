/*
 * Draws the background grid. Horizontal lines are evenly spaced between topPadding and topPadding
 * plus the height. Vertical lines pass through the slot centres of chosen data points, and
 * calculateOptimalTimeTicksFallback sets how many from the width and the timeframe string. The
 * visibility flag and the colour stored by the setters are read on each draw.
 */
package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Renders the background grid onto the main plotting canvas:
 * horizontal grid lines (price levels) and vertical grid lines (time).
 * It manages its own visibility state.
 */
public class GridRenderer {

    // Styling
    private Color gridColor = Color.GREY;
    private final double topPadding; // Vertical offset for drawing area at the top
    private final double leftPadding;
    private boolean isVisible = true; // Internal visibility state
    /**
     * Only the first two arguments are stored.
     */
    public GridRenderer(double topPadding, double scaledLeftPadding, double scaledInitialVisibleCandles, double unusedParam) {
        this.topPadding = topPadding;
        this.leftPadding = scaledLeftPadding;
    }
    // --- Configuration ---
    public void setGridColor(Color color) {
        // Unlike the per-call colour in draw, a null here throws instead of being ignored.
        if(color == null) throw new IllegalArgumentException("Grid color cannot be null.");
        this.gridColor = color;
    }
    public void setIsVisible(boolean visible) { this.isVisible = visible; }

    // --- Main Draw Method ---
    public void draw(GraphicsContext gc,double startX, double canvasWidth, double canvasHeight,
                     List<OhlcData> visibleData, double endX, Object ignoredParam1,
                     Object ignoredParam2, String timeframe,Color adGridColor) {
        // Check visibility flag first
        if (!isVisible || !hasSize(gc) || canvasHeight <= 0 || canvasWidth <=0) {
            return;
        }

        gc.setStroke(adGridColor != null ? adGridColor : gridColor); // Override color, else internal grid color
        gc.setLineWidth(0.5);

        // Draw horizontal grid lines (Price Levels)
        final int gridLinesY = Math.min(Math.max(2, (int)(canvasHeight / 30)), 15);
        for (int i = 0; i <= gridLinesY; i++) {
            double y = topPadding + canvasHeight - (i * (canvasHeight / gridLinesY));
            gc.strokeLine(startX, y, endX, y);
        }

     // Draw vertical grid lines (Time-based) 
        final int dataPointCount = (visibleData != null) ? visibleData.size() : 0;
        if (dataPointCount == 0) {
            // Line width is reset on both exits, since draw does not save and restore the context.
            gc.setLineWidth(1.0); // Reset linewidth
            return;
        }

        final int numVerticalLinesToDraw = calculateOptimalTimeTicksFallback(canvasWidth, dataPointCount, timeframe);
        final double horizontalSpacePerVisibleDataPoint = canvasWidth / Math.max(1, dataPointCount);

        for (int i = 0; i < numVerticalLinesToDraw; i++) {
            int dataIdx;
            // A single line goes to the middle item; with no more items than lines, each item gets
            // one; otherwise the indices spread evenly from first to last.
            if (numVerticalLinesToDraw == 1 && dataPointCount > 0) {
                dataIdx = dataPointCount / 2;
            } else if (dataPointCount <= numVerticalLinesToDraw) {
                 dataIdx = i;
                 if (dataIdx >= dataPointCount) continue;
            } else { // numVerticalLinesToDraw > 1
                 // 10 items and 5 lines give round(i*9/4), which is indices 0, 2, 5, 7 and 9.
                 dataIdx = (int) Math.round((double) i * (dataPointCount - 1) / Math.max(1, numVerticalLinesToDraw - 1));
            }
            double x_pos = startX + (dataIdx * horizontalSpacePerVisibleDataPoint) + (horizontalSpacePerVisibleDataPoint / 2.0);
            if (x_pos < startX - 1 || x_pos > startX + canvasWidth + 1) {
                continue;
            }
            gc.strokeLine(x_pos, topPadding, x_pos, topPadding + canvasHeight);
        }

        gc.setLineWidth(1.0);
    }
    private int calculateOptimalTimeTicksFallback(double chartWidth, int visibleBars, String timeframe) {
        // At most one line per 85 px and never fewer than one, so 850 px allows 10.
        int maxLabelsByDensity = Math.max(1, (int) (chartWidth / 85.0));
        int baseTarget;

        if (timeframe == null) timeframe = "M15";
        // A timeframe starting with "M" caps at 8, with "H" at 7, exactly "D1" at 6, and any other
        // at 5, each also capped by the density limit.
        if (timeframe.startsWith("M")) baseTarget = Math.min(maxLabelsByDensity, 8);
        else if (timeframe.startsWith("H")) baseTarget = Math.min(maxLabelsByDensity, 7);
        else if (timeframe.equals("D1")) baseTarget = Math.min(maxLabelsByDensity, 6);
        else baseTarget = Math.min(maxLabelsByDensity, 5);

        // Few bars fall back to half their count: with 850 px and "H1" the target is 7, so 10 bars
        // (under 14) give 5 lines, while 20 bars give 7.
        if (visibleBars < baseTarget * 2 && visibleBars > 0) {
            return Math.max(1, visibleBars / 2);
        }
        return Math.max(1, baseTarget);
    }

    // --- Helper ---
    private boolean hasSize(GraphicsContext gc) {
        return gc != null && gc.getCanvas() != null && gc.getCanvas().getWidth() > 0 && gc.getCanvas().getHeight() > 0;
    }
}
