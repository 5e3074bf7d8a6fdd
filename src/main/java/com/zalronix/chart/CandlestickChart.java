package com.zalronix.chart;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * This class represents the candlestick chart
 */
public class CandlestickChart extends Canvas {

    /**
     * Holds the list passed to setChartData, not a copy, so later changes to it show only on the
     * next redraw.
     */
    private List<CandleData> chartData;

    public static class CandleData {
        private final LocalDateTime timestamp;
        private final double open;
        private final double high;
        private final double low;
        private final double close;

        public CandleData(LocalDateTime timestamp, double open, double high, double low, double close) {
            this.timestamp = timestamp;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public double getOpen() {
            return open;
        }

        public double getHigh() {
            return high;
        }

        public double getLow() {
            return low;
        }

        public double getClose() {
            return close;
        }

        /**
         * Top of the candle body (the larger of open and close), not the wick high.
         */
        public double getMaxPrice() {
            return Math.max(open, close);
        }

        public double getMinPrice() {
            return Math.min(open, close);
        }
    }

    /**
     * Each candle takes a slot of candleWidth + spacing, 10 pixels with these defaults.
     */
    private double candleWidth = 7;
    private double spacing = 3;
    private double priceRangePadding = 0.1;

    public CandlestickChart() {
        // Redraw the chart whenever the canvas is resized
        this.widthProperty().addListener(observable -> drawChart());
        this.heightProperty().addListener(observable -> drawChart());
        chartData = new ArrayList<>();
    }

    /**
     * Null here makes drawChart throw at isEmpty.
     */
    public void setChartData(List<CandleData> chartData) {
        this.chartData = chartData;
        drawChart();
    }

    /**
     * Draws the candlestick chart with the available data
     */
    private void drawChart() {
        GraphicsContext gc = getGraphicsContext2D();
        double canvasWidth = getWidth();
        double canvasHeight = getHeight();

        // Clear the previous chart
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, canvasWidth, canvasHeight);

        // Returning early keeps the min/max and scaling below from running on an empty list.
        if (chartData.isEmpty()) {
            // Display a message when there's no data
            gc.setFill(Color.GRAY);
            gc.fillText("No chart data available.", canvasWidth / 2 - 60, canvasHeight / 2);
            return;
        }

        // Calculate the price range for scaling
        double minPrice = chartData.stream().mapToDouble(CandleData::getLow).min().orElse(0);
        double maxPrice = chartData.stream().mapToDouble(CandleData::getHigh).max().orElse(1);
        double priceRange = maxPrice - minPrice;

        // Add some padding to the price range
        double adjustedMinPrice = minPrice - priceRange * priceRangePadding;
        double adjustedMaxPrice = maxPrice + priceRange * priceRangePadding;
        double adjustedPriceRange = adjustedMaxPrice - adjustedMinPrice;

        // Calculate how many candles we can display based on canvas width
        int maxCandles = (int) (canvasWidth / (candleWidth + spacing));

        // Get a subset of data if we have more data than can be displayed
        int startIndex = Math.max(0, chartData.size() - maxCandles);
        List<CandleData> visibleData = chartData.subList(startIndex, chartData.size());

        // Calculate the starting x position to center the candles if there are fewer than maxCandles
        double startX = (canvasWidth - (visibleData.size() * (candleWidth + spacing))) / 2;

        // Draw the grid lines
        gc.setStroke(Color.LIGHTGRAY);
        gc.setLineWidth(0.5);

        // Draw horizontal grid lines (prices)
        int numHLines = 5;
        // Inclusive bound, so six lines run from the bottom edge (i = 0) to the top edge (i = 5).
        for (int i = 0; i <= numHLines; i++) {
            double y = canvasHeight - (i * (canvasHeight / numHLines));
            gc.strokeLine(0, y, canvasWidth, y);

            // Add price values
            double price = adjustedMinPrice + (adjustedPriceRange * ((double) i / numHLines));
            gc.setFill(Color.GRAY);
            gc.fillText(String.format("%.2f", price), 5, y - 2);
        }

        // Draw vertical grid lines (time)
        int numVLines = 0;
        // No time lines for 5 or fewer candles; otherwise one per three candles, at most 5 (9
        // candles give 3).
        if (visibleData.size() > 5) {
            numVLines = Math.min(visibleData.size() / 3,5);
        }
        for (int i = 0; i < numVLines; i++) {

            // Integer division spreads the lines evenly: 30 candles and 5 lines give a step of 5
            // and indices 4, 9, 14, 19, 24.
            int index = visibleData.size()/(numVLines+1)*(i+1)-1;
            if (index<0)
                index = 0;
            if (index>=visibleData.size())
                index = visibleData.size()-1;
            CandleData candle = visibleData.get(index);

            // indexOf matches the first position holding this same object, since CandleData does
            // not override equals.
            double x = startX + (visibleData.indexOf(candle) * (candleWidth + spacing)) + candleWidth / 2;
            gc.strokeLine(x, 0, x, canvasHeight);

            // Add time values
            gc.setFill(Color.GRAY);
            // Only the time of day is shown; the date is dropped.
            gc.fillText(candle.getTimestamp().toLocalTime().toString(), x - 20, canvasHeight - 5);
        }

        // Draw the candlesticks
        for (int i = 0; i < visibleData.size(); i++) {
            CandleData candle = visibleData.get(i);

            double x = startX + (i * (candleWidth + spacing));

            // Maps price to y with higher prices nearer the top: height 400, axis 88 to 112, price
            // 100 gives y = 200.
            double openY = canvasHeight - ((candle.getOpen() - adjustedMinPrice) / adjustedPriceRange * canvasHeight);
            double closeY = canvasHeight - ((candle.getClose() - adjustedMinPrice) / adjustedPriceRange * canvasHeight);
            double highY = canvasHeight - ((candle.getHigh() - adjustedMinPrice) / adjustedPriceRange * canvasHeight);
            double lowY = canvasHeight - ((candle.getLow() - adjustedMinPrice) / adjustedPriceRange * canvasHeight);

            // Draw the candle body
            if (candle.getClose() >= candle.getOpen()) {
                gc.setFill(Color.LIMEGREEN); // Bullish candle
            } else {
                gc.setFill(Color.CRIMSON);   // Bearish candle
            }

            // The smaller y is the higher point on screen.
            double bodyTop = Math.min(openY, closeY);
            double bodyHeight = Math.abs(closeY - openY);
            gc.fillRect(x, bodyTop, candleWidth, bodyHeight);

            // Draw the candle wick (high-low line)
            gc.setStroke(Color.BLACK);
            gc.setLineWidth(1.0);
            gc.strokeLine(x + (candleWidth / 2), highY, x + (candleWidth / 2), lowY);
        }
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public void resize(double width, double height) {
        setWidth(width);
        setHeight(height);
    }

    // A pane sizes a child between its min and max size, which for a canvas are its pref size,
    // its current size, unless opened up here.
    @Override
    public double minWidth(double height) {
        return 0;
    }

    @Override
    public double minHeight(double width) {
        return 0;
    }

    @Override
    public double maxWidth(double height) {
        return Double.MAX_VALUE;
    }

    @Override
    public double maxHeight(double width) {
        return Double.MAX_VALUE;
    }

    @Override
    public double prefWidth(double height) {
        return getWidth();
    }

    @Override
    public double prefHeight(double width) {
        return getHeight();
    }
}
