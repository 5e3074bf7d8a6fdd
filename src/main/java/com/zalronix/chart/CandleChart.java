/*
 * Draws a candlestick chart straight onto a resizable JavaFX canvas. setChartData stores a list of
 * CandleItem and repaints, and listeners on width and height repaint after every resize, so
 * drawChart is the single painter and rereads the shared candles list and layout constants each
 * time. Prices are scaled over the whole list, but only the tail that fits the width is drawn,
 * centred, over a horizontal price grid and a few vertical time lines.
 */
package com.zalronix.chart;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class CandleChart extends Canvas {

    /**
     * Starts empty; setChartData swaps in the caller's list itself, which must not be null because
     * drawChart calls isEmpty on it.
     */
    private List<CandleItem> candles;

    public static class CandleItem {
        private final LocalDateTime timestamp;
        private final double open, high, low, close;

        public CandleItem(LocalDateTime timestamp, double open, double high, double low, double close) {
            this.timestamp = timestamp;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }

        public LocalDateTime getTimestamp() { return timestamp; }
        public double getOpen() { return open; }
        public double getHigh() { return high; }
        public double getLow() { return low; }
        public double getClose() { return close; }

        /**
         * Top of the candle body (greater of open and close), not the high; drawChart uses neither
         * this nor getMinPrice.
         */
        public double getMaxPrice() {
            return Math.max(open, close);
        }

        public double getMinPrice() {
            return Math.min(open, close);
        }
    }

    private double candleWidth = 7;
    private double candleGap = 3;
    /**
     * Fraction of the price range added above and below: lows of 100 and highs of 110 give a range
     * of 10 and an axis from 99 to 111.
     */
    private double pricePadding = 0.1; // padding 10%

    public CandleChart() {
        // Gambar ulang saat ukuran canvas berubah
        widthProperty().addListener((observable) -> drawChart());
        heightProperty().addListener((observable) -> drawChart());
        this.candles = new ArrayList<>();
    }

    public void setChartData(List<CandleItem> candles) {
        this.candles = candles;
        drawChart();
    }

    private void drawChart() {
        GraphicsContext gc = getGraphicsContext2D();
        double width = getWidth();
        double height = getHeight();

        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, width, height);

        if (candles.isEmpty()) {
            gc.setFill(Color.GRAY);
            gc.fillText("No chart data available.", width / 2 - 60, height / 2);
            return;
        }

        // Skala harga otomatis
        double minPrice = candles.stream().mapToDouble(CandleItem::getLow).min().orElse(0);
        double maxPrice = candles.stream().mapToDouble(CandleItem::getHigh).max().orElse(1);

        // When every high equals every low the range is 0, no padding is added and minPrice equals
        // maxPrice.
        double priceRange = maxPrice - minPrice;
        minPrice -= priceRange * pricePadding;
        maxPrice += priceRange * pricePadding;

        // Hitung jumlah candle yang muat di lebar jendela
        int maxVisible = (int) (width / (candleWidth + candleGap));
        // Each candle takes 7 + 3 = 10 px, so a 500 px canvas shows 50; with 80 candles startIndex
        // is 30 and the last 50 in list order are drawn.
        int startIndex = Math.max(0, candles.size() - maxVisible);
        List<CandleItem> visibleCandles = candles.subList(startIndex, candles.size());

        // Offset horizontal supaya grafik rapi di tengah
        double xOffset = (width - (visibleCandles.size() * (candleWidth + candleGap))) / 2;

        // Gambar grid horizontal
        gc.setStroke(Color.LIGHTGRAY);
        gc.setLineWidth(0.5);
        int gridLines = 5;
        for (int i = 0; i <= gridLines; i++) {
            // Grid step i = 0 sits on the bottom edge at minPrice and i = 5 on the top edge at
            // maxPrice.
            double y = height - ((height / gridLines) * i);
            gc.strokeLine(0, y, width, y);

            double price = minPrice + ((maxPrice - minPrice) * i / gridLines);
            gc.setFill(Color.GRAY);
            gc.fillText(String.format("%.2f", price), 5, y - 2);
        }

        // Gambar grid vertikal berdasarkan jumlah candle
        int verticalGridLines = 0;
        if (visibleCandles.size() > 5) {
            // Vertical lines appear only above 5 candles, one per 3 candles up to 5: 12 candles
            // give 4.
            verticalGridLines = Math.min(visibleCandles.size() / 3, 5); // batasi max 5
        }
        for (int i = 0; i < verticalGridLines; i++) {
            // Hitung index candle untuk grid
            int gridIndex = visibleCandles.size() / (verticalGridLines + 1) * (i + 1) - 1;
            if (gridIndex < 0) gridIndex = 0;
            if (gridIndex >= visibleCandles.size()) gridIndex = visibleCandles.size() - 1;

            CandleItem gridCandle = visibleCandles.get(gridIndex);
            // CandleItem keeps Object identity equality, so indexOf returns gridIndex unless the
            // same object also sits earlier in the list.
            double x = xOffset + visibleCandles.indexOf(gridCandle) * (candleWidth + candleGap) + candleWidth / 2;
            gc.strokeLine(x, 0, x, height);

            // Tampilkan label waktu
            gc.setFill(Color.GRAY);
            gc.fillText(gridCandle.getTimestamp().toLocalTime().toString(), x - 20, height - 5);
        }

        // Gambar candle
        for (int i = 0; i < visibleCandles.size(); i++) {
            CandleItem c = visibleCandles.get(i);
            double x = xOffset + i * (candleWidth + candleGap);

            // Maps a price linearly so minPrice lands at the bottom and maxPrice at the top: with
            // 99 to 111 on a 120 px canvas, 105 gives y = 120 - 0.5 * 120 = 60.
            double openY = height - ((c.getOpen() - minPrice) / (maxPrice - minPrice)) * height;
            double closeY = height - ((c.getClose() - minPrice) / (maxPrice - minPrice)) * height;
            double highY = height - ((c.getHigh() - minPrice) / (maxPrice - minPrice)) * height;
            double lowY = height - ((c.getLow() - minPrice) / (maxPrice - minPrice)) * height;

            // Tentukan warna
            if (c.getClose() >= c.getOpen()) {
                gc.setFill(Color.LIMEGREEN);
            } else {
                gc.setFill(Color.CRIMSON);
            }

            double boxHeight = Math.abs(closeY - openY);
            gc.fillRect(x, Math.min(openY, closeY), candleWidth, boxHeight);

            gc.setStroke(Color.BLACK);
            gc.setLineWidth(1);
            double midX = x + candleWidth / 2;
            gc.strokeLine(midX, highY, midX, lowY);
        }
    }

    // Supaya Canvas bisa resize mengikuti parent
    @Override
    public boolean isResizable() {
        return true;
    }

    @Override
    public void resize(double width, double height) {
        // Setting the size fires the width and height listeners, which repaint the chart.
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
