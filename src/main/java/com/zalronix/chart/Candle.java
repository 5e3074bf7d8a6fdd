/*
 * Immutable price bar holding a timestamp, open, high, low and close prices and a volume, all
 * fixed by the constructor and read back through getters; toString lists every field for logging.
 */
package com.zalronix.chart;

import java.time.LocalDateTime;

public class Candle {
    private final LocalDateTime time;
    private final double open, high, low, close;
    private final long volume;

    /**
     * Values are stored without checks, so a high below the low or a null time is accepted as
     * given.
     */
    public Candle(LocalDateTime time, double open, double high,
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
        return "Candle{time=" + time + ", open=" + open + ", high=" + high +
                ", low=" + low + ", close=" + close + ", volume=" + volume + "}";
    }
}
