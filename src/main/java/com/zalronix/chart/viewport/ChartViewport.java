package com.zalronix.chart.viewport;

import com.zalronix.chart.data.OhlcData;

/**
 * Maps prices to Y pixels and candle indexes to X pixels using a fixed per-candle width.
 */
public class ChartViewport {

    private double chartWidth;
    private double chartHeight;
    
    private double minPrice;
    private double maxPrice;
    // State for auto-scaling
    private double currentPriceRange;
    
    private java.time.LocalDateTime minTime;
    private java.time.LocalDateTime maxTime;
    /**
     * Pixels per candle for the X conversions. It is independent of chartWidth.
     */
    private double candleWidth = 7;
    
    // Zoom & Pan state
    private double lastMouseX, lastMouseY;
    /**
     * Level 2 is 360 candles. This relies on LEVEL_2's ordinal matching the case numbers in
     * getCandleCountForLevel.
     */
    private int currentZoomLevel = ZoomLevel.LEVEL_2.ordinal(); // Bắt đầu từ mức 2 (360 nến)

    public ChartViewport() {
        // Default dimensions
        this.chartWidth = 600;
        this.chartHeight = 400;
        
        // Dummy data cho khởi tạo
        this.minPrice = 0.0;
        this.maxPrice = 1.0;
        this.minTime = java.time.LocalDateTime.now().minusHours(24);
        this.maxTime = java.time.LocalDateTime.now();
        
        updatePriceRange();
    }

    // Setters for dimensions
    public void setChartWidth(double width) { this.chartWidth = width; }
    public void setChartHeight(double height) { 
        this.chartHeight = height; 
        updatePriceRange();
    }

    public double getChartWidth() { return chartWidth; }
    public double getChartHeight() { return chartHeight; }

    public void setPriceRange(double min, double max) {
        this.minPrice = min;
        this.maxPrice = max;
        updatePriceRange();
    }
    
    // Getters for min/max price
    public double getMinPrice() { return minPrice; }
    public double getMaxPrice() { return maxPrice; }

    private void updatePriceRange() {
        this.currentPriceRange = maxPrice - minPrice;
        // min == max or min > max would give a zero or negative span, so 1.0 is used instead. With
        // min = max = 5, price 5 maps to the bottom edge.
        if (currentPriceRange <= 0) {
            // Tránh chia cho 0 nếu min = max
            currentPriceRange = 1.0;
        }
    }

    public void setTimeRange(java.time.LocalDateTime min, java.time.LocalDateTime max) {
        this.minTime = min;
        this.maxTime = max;
    }
    
     public java.time.LocalDateTime getMinTime() { return minTime; }
     public java.time.LocalDateTime getMaxTime() { return maxTime; }
     
     public void setCandleWidth(double width) { this.candleWidth = width; }

    // Getters for zoom level
    public int getCurrentZoomLevel() { return currentZoomLevel; }
    public void setCurrentZoomLevel(int level) { this.currentZoomLevel = level; }

    /**
     * Chuyển đổi GIÁ (Price) sang toạ độ Y trên màn hình (pixel).
     * Đảm bảo giá tăng (maxPrice) thì Y giảm (lên trên).
     */
    public double getYForPrice(double price) {
        if (chartHeight <= 0 || currentPriceRange <= 0) {
            return 0; 
        }
        // With height 400 and prices 100..200, price 150 gives Y 200 and price 200 gives Y 0.
        return chartHeight - ((price - minPrice) / currentPriceRange) * chartHeight;
    }

    /**
     * Chuyển đổi TOẠ ĐỘ Y trên màn hình (pixel) sang GIÁ (Price).
     */
    public double getPriceForY(double y) {
        if (chartHeight <= 0 || currentPriceRange <= 0) {
            return 0;
        }
        // This is the inverse of getYForPrice: with the numbers above, Y 200 gives 150.
        return minPrice + (chartHeight - y) * (currentPriceRange / chartHeight);
    }
    
    /**
     * Chuyển đổi THỜI GIAN sang toạ độ X trên màn hình (pixel).
     * Đơn giản hóa: dựa vào vị trí của cây nến có thời gian này trong danh sách.
     */
    public double getXForTime(java.time.LocalDateTime time, int startIndex, int visibleCount, java.util.List<com.zalronix.chart.data.CandleData> candles) {
        // Bad input returns 0, while a time that is not found or lies left of startIndex returns
        // -1. There is no check against the right edge.
        if (candles == null || candles.isEmpty() || chartWidth <= 0 || visibleCount <= 0) return 0;
        
        // Tìm index của cây nến có thời gian khớp
        int foundIndex = -1;
        for (int i = 0; i < candles.size(); i++) {
            com.zalronix.chart.data.CandleData c = candles.get(i);
            if (c != null && c.getTime() != null && c.getTime().equals(time)) {
                foundIndex = i;
                break;
            }
        }
        
        if (foundIndex == -1 || foundIndex < startIndex) return -1; // Nằm ngoài vùng nhìn thấy
    
        // Tính toán X = (index cục bộ) * chiều rộng nến + 1/2 chiều rộng
        double x = (foundIndex - startIndex) * candleWidth + (candleWidth / 2);
        // With startIndex 10, a match at 13 and width 7, x = 3 * 7 + 3.5 = 24.5, the candle's
        // centre.
        return x;
    }
    
    /**
     * Chuyển đổi TOẠ ĐỘ X trên màn hình (pixel) sang THỜI GIAN.
     * Dựa vào chỉ mục cây nến.
     */
    public java.time.LocalDateTime getTimeForX(double x, int startIndex, java.util.List<OhlcData> candles) {
        if (candles == null || candles.isEmpty() || candleWidth <= 0) return null;
        
        // The cast truncates toward zero. x 24.5 gives startIndex + 3, and any x in (-7, 0) also
        // maps to startIndex.
        int index = startIndex + (int)(x / candleWidth);
    
        if (index >= 0 && index < candles.size()) {
            OhlcData candle = candles.get(index);
            return candle.getTime();
        }
    
        return null;
    }
    
    // ========== PAN & ZOOM OPERATIONS ==========
    
    /**
     * Pan theo trục X (ngang) - thay đổi thời gian
     * @param deltaX khoảng cách kéo theo px
     */
    public void panX(double deltaX) {
        // Không cập nhật minTime/maxTime ở đây, chỉ in thông báo debug.
        System.out.println("DEBUG: Pan X by: " + deltaX);
    }
    
    /**
     * Pan theo trục Y (dọc) - thay đổi giá
     * @param deltaY khoảng cách kéo theo px
     */
    public void panY(double deltaY) {
        // Dragging down moves both bounds down by the same amount. Height 400, span 100 and deltaY
        // 40 shift min and max by -10, keeping the span.
        if (chartHeight <= 0 || currentPriceRange <= 0) return;
        
        // (deltaY / height) * range
        double deltaPrice = deltaY / chartHeight * currentPriceRange;
        
        // Dịch chuyển giá trị min/max
        // Nếu kéo xuống (deltaY > 0), dải giá dịch xuống:
        // MaxPrice mới = MaxPrice cũ - Delta
        // MinPrice mới = MinPrice cũ - Delta
        minPrice -= deltaPrice;
        maxPrice -= deltaPrice;
        
        updatePriceRange();
        System.out.println("DEBUG: Pan Y by: " + deltaY + ". New Price Range: " + minPrice + " - " + maxPrice);
    }
    

    
     // ========== ZOOM USING ZOOMLEVEL ENUM ==========
     
    /**
     * Lấy số lượng nến được hiển thị theo mức zoom hiện tại.
     * @return số lượng nến.
     */
    public int getVisibleCandleCount() {
        // Levels outside 0..5 fall back to 360 candles; setCurrentZoomLevel does not clamp.
        return ZoomLevel.getCandleCountForLevel(currentZoomLevel);
    }
}
