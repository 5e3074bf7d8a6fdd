/*
 * Maps six zoom steps to the number of candles shown, from 1400 at level 0 down to 45 at level 5.
 * MIN_LEVEL and MAX_LEVEL match the first and last ordinals. getByLevel reads a count by plain
 * int.
 */
package com.zalronix.chart.zoom;

public enum ZoomLevel {
    LEVEL_0(1400),
    LEVEL_1(700),
    LEVEL_2(360),
    LEVEL_3(200),
    LEVEL_4(88),
    LEVEL_5(45);

    private final int candleCount;
    public static final int MIN_LEVEL = 0;
    public static final int MAX_LEVEL = 5;

    ZoomLevel(int candleCount) {
        this.candleCount = candleCount;
    }

    public int getCandleCount() {
        return candleCount;
    }

    /**
     * Any level outside 0 to 5 returns LEVEL_2's 360, not an error.
     */
    public static int getByLevel(int level) {
        switch (level) {
            case 0:
                return LEVEL_0.getCandleCount();
            case 1:
                return LEVEL_1.getCandleCount();
            case 2:
                return LEVEL_2.getCandleCount();
            case 3:
                return LEVEL_3.getCandleCount();
            case 4:
                return LEVEL_4.getCandleCount();
            case 5:
                return LEVEL_5.getCandleCount();
            default:
                return LEVEL_2.getCandleCount(); // Default level
        }
    }
}
