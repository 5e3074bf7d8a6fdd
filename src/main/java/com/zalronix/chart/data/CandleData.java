/*
 * Holds one price bar whose time, prices and volume are fixed at construction, and exposes them
 * through getters and a one-line text form.
 */
package com.zalronix.chart.data;

import java.time.LocalDateTime;

/**
 * OHLC bar with volume as it arrives from a live feed or the broker's history (the same members as
 * chart/Candle).
 */
public class CandleData {
    private final LocalDateTime time;
    private final double open, high, low, close;
    private final long volume;

    /**
     * Arguments are stored unchecked, so a null time or a high below low is kept as given.
     */
    public CandleData(LocalDateTime time, double open, double high,
                      double low, double close, long volume) {
        this.time = time;
        this.open = open;
        this.high = high;
        this.low = low;
        this.close = close;
        this.volume = volume;
    }

    public LocalDateTime getTime() { return time; }
    public double getOpen() { return open; }
    public double getHigh() { return high; }
    public double getLow() { return low; }
    public double getClose() { return close; }
    public long getVolume() { return volume; }

    @Override
    public String toString() {
        // Doubles use Java's default text, so a close of 1.0E7 or above prints in exponent form.
        return "CandleData{time=" + time + ", open=" + open + ", high=" + high +
                ", low=" + low + ", close=" + close + ", volume=" + volume + "}";
    }
}
