package com.zalronix.chart.viewport;

/**
 * Mức zoom cho biểu đồ.
 * Mỗi mức tương đương với số lượng nến được hiển thị.
 */
public enum ZoomLevel {
    
    /** 1400 nến (xa nhất, nhìn tổng quan nhiều dữ liệu) */
    LEVEL_0(1400),
    
    /** 700 nến */
    LEVEL_1(700),
    
    /** 360 nến (mức mặc định) */
    LEVEL_2(360),
    
    /** 200 nến */
    LEVEL_3(200),
    
    /** 88 nến */
    LEVEL_4(88),
    
    /** 45 nến (gần nhất, nhìn chi tiết) */
    LEVEL_5(45);
    
    private final int candleCount;
    
    ZoomLevel(int candleCount) {
        this.candleCount = candleCount;
    }
    
    /**
     * Số lượng nến hiển thị ở mức zoom này.
     */
    public int getCandleCount() {
        return candleCount;
    }
    
    /**
     * Mức zoom nhỏ nhất và lớn nhất.
     */
    public static final int MIN_LEVEL = 0;      // Zoom ra xa nhất (1400 nến)
    /**
     * Higher levels show fewer candles, so zooming in means raising the level.
     */
    public static final int MAX_LEVEL = 5;      // Zoom vào gần nhất (45 nến)
    
    /**
     * Lấy số nến cho mức zoom theo index.
     * @param level Mức zoom (0-5).
     * @return Số lượng nến.
     */
    public static int getCandleCountForLevel(int level) {
        // Cases map level numbers explicitly. Keep the constant order in step, since ChartViewport
        // uses LEVEL_2.ordinal() as a level.
        switch (level) {
            case 0: return LEVEL_0.getCandleCount();
            case 1: return LEVEL_1.getCandleCount();
            case 2: return LEVEL_2.getCandleCount();
            case 3: return LEVEL_3.getCandleCount();
            case 4: return LEVEL_4.getCandleCount();
            case 5: return LEVEL_5.getCandleCount();
            // Out-of-range levels return 360 instead of failing.
            default: return LEVEL_2.getCandleCount();
        }
    }
}
