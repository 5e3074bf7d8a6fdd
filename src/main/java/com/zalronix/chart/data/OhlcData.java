/*
 * Holds one price bar in plain fields, with a getter and a setter for each field; no setter checks
 * its value, so anyone who updates a bar must keep low at or below high.
 */
package com.zalronix.chart.data;

import java.time.LocalDateTime;

/**
 * One chart bar: time, open, high, low, close and volume. Mutable, so the last bar can follow live
 * ticks.
 */
public class OhlcData {
    private LocalDateTime time;
    private double open, high, low, close;
    private long volume;

    /**
     * Stores each argument as given, without checking that the prices are in order or that time is
     * non-null.
     */
    public OhlcData(LocalDateTime time, double open, double high,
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

    public void setTime(LocalDateTime time) { this.time = time; }
    public void setOpen(double open) { this.open = open; }
    public void setHigh(double high) { this.high = high; }
    public void setLow(double low) { this.low = low; }
    public void setClose(double close) { this.close = close; }
    public void setVolume(long volume) { this.volume = volume; }

    @Override
    public String toString() {
        // A null time prints as "null", because string concatenation turns a null reference into
        // that text.
        return "OhlcData{time=" + time + ", open=" + open + ", high=" + high +
                ", low=" + low + ", close=" + close + ", volume=" + volume + "}";
    }
}
