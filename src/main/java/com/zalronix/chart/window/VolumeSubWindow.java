/*
 * Draws a volume histogram for a slice of OhlcData on one canvas, plus a labelled volume scale on
 * a separate axis canvas, as one sub-window managed by SubWindowManager. Callers supply data with
 * setCandles and setViewRange, then call render; onResize and redraw just re-run render. Both
 * drawing passes clamp the same slice and find the same maximum volume, so the top label at 90% of
 * the axis height lines up with the tallest bar. Bar colours come from the style settings at
 * construction and again only through refreshColors.
 */
package com.zalronix.chart.window;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.manager.ChartStyleManager;
import com.zalronix.chart.manager.SubWindowManager;

import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Sub-window cho Volume Bars
 */
public class VolumeSubWindow implements SubWindowManager.SubWindow {
    
    private final Canvas canvas;
    private final Canvas priceAxisCanvas;
    private final AnchorPane pane;
    private final ChartStyleManager settings;
    
    /**
     * Kept by reference; drawing reads subList views of it rather than copies.
     */
    private List<OhlcData> candles;
    private int startIndex = 0;
    /**
     * Number of slots the width is divided into, even when fewer candles are available.
     */
    private int visibleCandleCount = 100;
    
    private Color bullVolumeColor = Color.rgb(0, 150, 0, 0.6);
    private Color bearVolumeColor = Color.rgb(200, 0, 0, 0.6);
    private final Color axisBackground = Color.rgb(44, 44, 46);
    private final Color axisTextColor = Color.rgb(180, 180, 180);
    private final Font axisFont = Font.font("Consolas", 9);
    
    public VolumeSubWindow(Canvas canvas, Canvas priceAxisCanvas, AnchorPane pane, 
                          ChartStyleManager settings) {
        this.canvas = canvas;
        this.priceAxisCanvas = priceAxisCanvas;
        this.pane = pane;
        this.settings = settings;
        
        // Without settings, the built-in semi-transparent green and red defaults are kept.
        if (settings != null) {
            this.bullVolumeColor = settings.getBullVolumeColor();
            this.bearVolumeColor = settings.getBearVolumeColor();
        }
        
        System.out.println("✅ VolumeSubWindow created");
    }
    
    @Override
    public String getName() {
        return "Volume";
    }
    
    @Override
    public Canvas getCanvas() {
        return canvas;
    }
    
    @Override
    public Canvas getPriceAxisCanvas() {
        return priceAxisCanvas;
    }
    
    @Override
    public AnchorPane getPane() {
        return pane;
    }
    
    public void setCandles(List<OhlcData> candles) {
        this.candles = candles;
    }
    
    public void setViewRange(int startIndex, int visibleCandleCount) {
        this.startIndex = startIndex;
        this.visibleCandleCount = visibleCandleCount;
    }
    
    @Override
    public void onResize() {
        render();
    }

    public void render() {
        if (candles == null || candles.isEmpty()) {
            clear();
            return;
        }
        
        drawVolumeBars();
        drawPriceAxis();
    }
    
    private void drawVolumeBars() {
        if (canvas == null) return;
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        
        gc.clearRect(0, 0, width, height);
        
        // Lấy candles trong viewport
        int endIndex = Math.min(startIndex + visibleCandleCount, candles.size());
        // Only the start is clamped; for example, startIndex -10 with 100 visible and 500 candles
        // gives endIndex 90 and draws candles 0 to 89.
        int actualStartIndex = Math.max(0, startIndex);
        
        // A start past the data leaves the canvas blank, since it was already cleared.
        if (actualStartIndex >= endIndex) return;
        
        List<OhlcData> visibleCandles = candles.subList(actualStartIndex, endIndex);
        int visibleCount = visibleCandles.size();
        
        // Tìm max volume
        long maxVolume = 0;
        for (OhlcData candle : visibleCandles) {
            maxVolume = Math.max(maxVolume, candle.getVolume());
        }
        
        // All-zero volumes stop here, which also keeps the height division below from dividing by
        // zero.
        if (maxVolume <= 0) return;
        
        // Vẽ volume bars
        double candleWidth = width / visibleCandleCount;
        // Bars take 60% of a slot, at least 2 px: width 600 over 100 slots gives 6 px slots and
        // 3.6 px bars, centred with a 1.2 px margin.
        double barWidth = Math.max(2.0, candleWidth * 0.6);
        
        for (int i = 0; i < visibleCount; i++) {
            OhlcData candle = visibleCandles.get(i);
            if (candle == null) continue;
            
            int candleIndex = actualStartIndex + i;
            // relativeIdx always equals i, and the x below right-aligns the slice: the last candle
            // sits in the rightmost slot. With 90 candles in 6 px slots, the first bar starts at
            // 600 - 540 + 1.2 = 61.2.
            int relativeIdx = candleIndex - actualStartIndex;
            
            // Vị trí X (từ phải sang trái)
            double x = width - (visibleCount - 1 - relativeIdx + 1) * candleWidth 
                      + (candleWidth - barWidth) / 2;
            
            // Chiều cao volume
            double volumeHeight = ((double) candle.getVolume() / maxVolume) * height * 0.9;
            // Heights scale to 90% of the canvas, so the largest bar stops 10% below the top and y
            // is its top edge.
            double y = height - volumeHeight;
            
            // Màu sắc dựa trên hướng giá
            Color barColor;
            // Candles whose close equals their open get a neutral grey bar.
            if (candle.getClose() > candle.getOpen()) {
                barColor = bullVolumeColor;
            } else if (candle.getClose() < candle.getOpen()) {
                barColor = bearVolumeColor;
            } else {
                barColor = Color.rgb(128, 128, 128, 0.6);
            }
            
            gc.setFill(barColor);
            gc.fillRect(x, y, barWidth, volumeHeight);
        }
    }
    
    private void drawPriceAxis() {
        // Needs its own data check because it reads candles directly, though render already
        // checks.
        if (priceAxisCanvas == null || candles == null || candles.isEmpty()) return;
        
        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double axisWidth = priceAxisCanvas.getWidth();
        double axisHeight = priceAxisCanvas.getHeight();
        
        gc.clearRect(0, 0, axisWidth, axisHeight);
        
        // Vẽ background
        gc.setFill(axisBackground);
        gc.fillRect(0, 0, axisWidth, axisHeight);
        
        // Lấy max volume trong viewport
        int endIndex = Math.min(startIndex + visibleCandleCount, candles.size());
        // Same clamping as drawVolumeBars, so the scale matches the bars shown.
        int actualStartIndex = Math.max(0, startIndex);
        
        if (actualStartIndex >= endIndex) return;
        
        List<OhlcData> visibleCandles = candles.subList(actualStartIndex, endIndex);
        
        long maxVolume = 0;
        
        for (OhlcData candle : visibleCandles) {
            maxVolume = Math.max(maxVolume, candle.getVolume());
        }
        
        // With no volume, only the background is painted and no labels are drawn.
        if (maxVolume <= 0) return;
        
        // Vẽ các mức volume (4 khoảng)
        int numLevels = 4;
        gc.setFont(axisFont);
        gc.setTextAlign(TextAlignment.CENTER);  // Căn giữa
        gc.setTextBaseline(VPos.CENTER);
        gc.setFill(axisTextColor);
        
        for (int i = 0; i <= numLevels; i++) {
            // Multiplying before dividing keeps integer precision. Max 2,000,000 gives labels 0,
            // 500.0K, 1.0M, 1.5M and 2.0M, from the bottom (i = 0) up to 90% of the height, where
            // the tallest bar ends.
            long volume = maxVolume * i / numLevels;
            double y = axisHeight - (axisHeight * 0.9 * i / numLevels);
            
            // Vẽ vạch chia
            gc.setStroke(Color.rgb(60, 60, 62));
            gc.setLineWidth(1);
            // Short 8 px tick from the left edge at each label height.
            gc.strokeLine(0, y, 8, y);
            
            // Vẽ nhãn volume ở giữa
            String volText = formatVolume(volume);
            // Centre alignment plus the centred baseline places each label's middle at the tick
            // height.
            gc.fillText(volText, axisWidth/2, y);
        }
        
        // Vẽ đường phân cách trái
        gc.setStroke(Color.rgb(60, 60, 62));
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, 0, axisHeight);
    }
    
    private String formatVolume(long volume) {
        // For example, 999 prints as "999", 1500 as "1.5K" and 2,500,000 as "2.5M"; String.format
        // uses the default locale's decimal mark.
        if (volume >= 1_000_000) {
            return String.format("%.1fM", volume / 1_000_000.0);
        } else if (volume >= 1_000) {
            return String.format("%.1fK", volume / 1_000.0);
        } else {
            return String.valueOf(volume);
        }
    }
    
    @Override
    public void clear() {
        // Used by render when there is no data; a null canvas is skipped.
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        
        if (priceAxisCanvas != null) {
            GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
            gc.clearRect(0, 0, priceAxisCanvas.getWidth(), priceAxisCanvas.getHeight());
        }
    }
    
    /**
     * Only updates the stored colours; bars change after the next render.
     */
    public void refreshColors() {
        if (settings != null) {
            this.bullVolumeColor = settings.getBullVolumeColor();
            this.bearVolumeColor = settings.getBearVolumeColor();
        }
    }
    
    @Override
    public void redraw() {
        render();
    }
}
