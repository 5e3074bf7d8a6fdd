/*
 * Holds the chart's pixel size, visible price band, time bounds, candle width and zoom level, and
 * converts prices to vertical pixels and candle times to horizontal pixels and back. Changing the
 * height or the price bounds recomputes currentPriceRange, which the price and Y conversions and
 * panY divide by. setChartWidth and setMinMaxTime store their values without any recomputation.
 * Horizontal mapping counts candles from a caller-given start index, each candleWidth pixels wide.
 * The number of visible candles comes from the ZoomLevel table through the stored level.
 */
package com.zalronix.chart.zoom;

public class ChartContext {
    private double chartWidth;
    private double chartHeight;

    private double minPrice;
    private double maxPrice;
    /**
     * Always positive after updatePriceRange, so the Y conversions never divide by zero.
     */
    private double currentPriceRange;

    private java.time.LocalDateTime minTime;
    private java.time.LocalDateTime maxTime;

    private double candleWidth = 7.0;

    private double lastMouseX;
    private double lastMouseY;
    /**
     * Stored as a plain int (2 by default) and passed to ZoomLevel.getByLevel, so the default
     * shows 360 candles.
     */
    private int currentZoomLevel = ZoomLevel.LEVEL_2.ordinal();

    public ChartContext() {
        this.chartWidth = 600;
        this.chartHeight = 400;
        this.minPrice = 0;
        this.maxPrice = 1;
        this.minTime = java.time.LocalDateTime.now().minusHours(24);
        this.maxTime = java.time.LocalDateTime.now();
        updatePriceRange();
    }

    public void setChartWidth(double width) {
        this.chartWidth = width;
    }
    public void setChartHeight(double height) {
        this.chartHeight = height;
        updatePriceRange();
    }
    public double getChartWidth() {
        return chartWidth;
    }
    public double getChartHeight() {
        return chartHeight;
    }
    public void setMinMaxPrice(double minPrice, double maxPrice) {
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        updatePriceRange();
    }
    public double getMinPrice() { return minPrice; }
    public double getMaxPrice() { return maxPrice; }
    /**
     * With equal or inverted bounds the range becomes 1, e.g. min 5 and max 5 gives a band of 5 to
     * 6. The constructor's 0 and 1 already give 1.
     */
    private void updatePriceRange() {
        this.currentPriceRange = this.maxPrice - this.minPrice;
        if (this.currentPriceRange <= 0) {
            this.currentPriceRange = 1;
        }
    }
    public void setMinMaxTime(java.time.LocalDateTime minTime, java.time.LocalDateTime maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;

    }
    public java.time.LocalDateTime getMinTime() { return minTime; }
    public java.time.LocalDateTime getMaxTime() { return maxTime; }
    public void setCandleWidth(double candleWidth) {
        this.candleWidth = candleWidth;
    }
    public int getCurrentZoomLevel() {
        return currentZoomLevel;
    }
    public void setCurrentZoomLevel(int currentZoomLevel) {
        this.currentZoomLevel = currentZoomLevel;
    }

    /**
     * Y grows downward, so minPrice maps to the bottom edge. Example: height 400, min 100, range
     * 100, price 150 gives 400 - 0.5 * 400 = 200.
     */
    public double getYForPrice(double price) {
        if (this.chartHeight <= 0 || this.currentPriceRange <= 0) return 0;
        return this.chartHeight - ((price - this.minPrice) / this.currentPriceRange) * this.chartHeight;
    }
    /**
     * Inverse of getYForPrice: y 200 with height 400, min 100 and range 100 gives 100 + 200 * 0.25
     * = 150.
     */
    public double getPriceForY(double y) {
        if (this.chartHeight <= 0 || this.currentPriceRange <= 0) return 0;
        return this.minPrice + (this.chartHeight - y) * (this.currentPriceRange / this.chartHeight);
    }

    /**
     * Returns 0 for an empty list, zero width or no candles to draw, and -1 when the time is
     * absent or lies before chartStartIndex. candlesToDraw is used only in this guard, so candles
     * past the visible count still get a position.
     */
    public double getXForDateTime(java.time.LocalDateTime dateTime, int chartStartIndex, int candlesToDraw, java.util.List<com.zalronix.chart.data.CandleData> fullCandleDataList) {
        if (fullCandleDataList == null || fullCandleDataList.isEmpty() || this.chartWidth <= 0 || candlesToDraw <= 0) {
            return 0;
        }
        int candleDataIndex = -1;
        // We need to iterate the full list to find by dateTime
        for (int i = 0; i < fullCandleDataList.size(); i++) {
            com.zalronix.chart.data.CandleData c = fullCandleDataList.get(i);
            // Exact equals on the time. The first matching candle wins if times repeat.
            if (c != null && c.getTime() != null && c.getTime().equals(dateTime)) {
                candleDataIndex = i;
                break;
            }
        }

        // Check that the candle was found and is not left of the visible range
        if (candleDataIndex == -1 || candleDataIndex < chartStartIndex) {
            // Candle not found or is to the left of the visible window
            return -1; // Indicate not visible or off-screen to the left
        }

        // Calculate actual index within the visible portion of the chart
        int relativeIndex = candleDataIndex - chartStartIndex;

        // Calculate X based on candleWidth (and assume candles are drawn from left to right)
        // The X coordinate is the center of the candle.
        double x = (relativeIndex * this.candleWidth) + (this.candleWidth / 2.0);
        return x;
    }

    public java.time.LocalDateTime getDateTimeForX(double x, int chartStartIndex, java.util.List<com.zalronix.chart.data.OhlcData> candleDataList) {
        if (candleDataList == null || candleDataList.isEmpty() || this.candleWidth <= 0) {
            return null;
        }
        // The cast truncates toward zero. x 17.5 with width 7 gives 2, and any x between -7 and 0
        // also gives 0.
        int relativeIndex = (int) (x / this.candleWidth);
        int index = chartStartIndex + relativeIndex;

        // A negative or too-large index yields null rather than clamping to the nearest candle.
        if (index >= 0 && index < candleDataList.size()) {
            return candleDataList.get(index).getTime();
        }
        return null;
    }
    public void panX(double deltaX) {
        // Заглушка
        System.out.println("DEBUG: Pan X by: " + deltaX);
    }

    public void panY(double deltaY) {
        if (this.chartHeight <= 0 || this.currentPriceRange <= 0) return;

        // Example: deltaY 40, height 400, range 100 gives 10. Both bounds drop by 10, so the range
        // stays the same.
        double priceDelta = (deltaY / this.chartHeight) * this.currentPriceRange;
        this.minPrice -= priceDelta;
        this.maxPrice -= priceDelta;
        updatePriceRange();
        System.out.println("DEBUG: Pan Y by: " + deltaY + ". New Price Range: " + this.minPrice + " - " + this.maxPrice);
    }
    /**
     * Levels outside 0 to 5 fall back to 360 candles.
     */
    public int getVisibleCandleCount() {
        return com.zalronix.chart.zoom.ZoomLevel.getByLevel(this.currentZoomLevel);
    }
}
