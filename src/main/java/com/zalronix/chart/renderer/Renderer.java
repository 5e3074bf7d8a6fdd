package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Base Renderer interface for chart elements
 */
public interface Renderer {
    /**
     * Draw the chart element using the provided graphics context
     * 
     * @param gc The graphics context to draw on
     * @param data The OHLC data to render
     * @param startIndex First data point index to render
     * @param endIndex Last data point index to render
     * @param startX Starting X position on canvas
     * @param startY Starting Y position on canvas
     * @param chartWidth Chart width in pixels
     * @param chartHeight Chart height in pixels
     * @param candleWidth Current candle width
     * @param visibleBars Number of visible bars
     * @param minPrice Min price in visible range
     * @param maxPrice Max price in visible range
     * @param bullColor Color for bullish elements
     * @param bearColor Color for bearish elements
     * @param borderColor Color for borders/wicks
     */
    void render(
        GraphicsContext gc,
        List<OhlcData> data,
        int startIndex,
        int endIndex,
        double startX,
        double startY,
        double chartWidth,
        double chartHeight,
        double candleWidth,
        int visibleBars,
        double minPrice,
        double maxPrice,
        Color bullColor,
        Color bearColor,
        Color borderColor
    );
    
    /**
     * Draw the data within the given area
     */
    void draw(GraphicsContext gc, List<OhlcData> data, 
             double startX, double startY, 
             double chartWidth, double chartHeight, double priceRange);
}
