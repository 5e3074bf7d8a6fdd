package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Time Axis Renderer
 * 
 * Renders the horizontal time axis (X-axis) with timeframe-appropriate formats
 * - M1/M5: "HH:mm" (e.g., "17:45")
 * - M15/M30/H1: "dd MMM HH:mm" (e.g., "24 Jun 17:45")
 * - H4: "dd MMM" (e.g., "24 Jun")
 * - D1: "dd MMM yyyy" (e.g., "24 Jun 2025")
 * - W1: "dd MMM yyyy" (e.g., "24 Jun 2025")
 * - MN: "MMM yyyy" (e.g., "Jun 2025")
 * - Dynamic label spacing based on zoom level
 */
public class TimeAxisRenderer {
    private Canvas canvas;
    /**
     * This holds the caller's list itself; render reads whatever it contains at call time.
     */
    private List<OhlcData> candles;
    private double candleWidth = 10;
    private double candleSpacing = 2;
    private int visibleStartIndex = 0;
    
    // Current timeframe for format selection
    private String currentTimeframe = "M15"; // Default
    
    // Visual settings
    private final Color BACKGROUND_COLOR = Color.rgb(30, 30, 30);
    private final Color TEXT_COLOR = Color.rgb(180, 180, 180);
    private final Color GRID_COLOR = Color.rgb(50, 50, 50);
    private final Color GRID_LINE_COLOR = Color.rgb(45, 45, 45);
    private final Font LABEL_FONT = Font.font("Consolas", 11);
    
    // Time format patterns for different timeframes
    private final DateTimeFormatter FORMAT_M1_M5 = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_M15_M30_H1 = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_H4 = DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_D1 = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_W1 = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_MN = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);
    
    /**
     * Initialize the renderer with a canvas
     */
    public void initialize(Canvas canvas) {
        this.canvas = canvas;
        System.out.println("✅ TimeAxisRenderer initialized");
    }
    
    /**
     * Set OHLC data for time information
     */
    public void setCandles(List<OhlcData> candles) {
        this.candles = candles;
    }
    
    /**
     * Set chart parameters needed for rendering
     */
    public void setChartParameters(double candleWidth, double candleSpacing, int visibleStartIndex) {
        this.candleWidth = candleWidth;
        this.candleSpacing = candleSpacing;
        this.visibleStartIndex = visibleStartIndex;
    }
    
    /**
     * Set current timeframe for proper time format
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
        System.out.println("✅ TimeAxisRenderer timeframe set to: " + timeframe);
    }
    
    /**
     * Main render method - draws the time axis with timeframe-appropriate time labels
     */
    public void render() {
        if (canvas == null || candles == null || candles.isEmpty()) {
            return;
        }
        
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        
        // Clear canvas
        gc.clearRect(0, 0, width, height);
        
        // Draw background
        gc.setFill(BACKGROUND_COLOR);
        gc.fillRect(0, 0, width, height);
        
        // Calculate visible range
        int candleCount = candles.size();
        // This counts whole candles that fit the width; for example, 800px with width 10 and
        // spacing 2 gives 66.
        int visibleCandleCount = (int) (width / (candleWidth + candleSpacing));
        // endIndex is exclusive and capped at the list size, so scrolling near the end draws fewer
        // labels.
        int endIndex = Math.min(visibleStartIndex + visibleCandleCount, candleCount);
        
        // Calculate optimal label interval
        int labelInterval = calculateLabelStep(candleWidth);
        
        // Set up text rendering
        gc.setFont(LABEL_FONT);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);
        
        // Draw tick marks and time labels
        LocalDateTime previousTime = null;
        int labelCount = 0;
        
        // Only every labelInterval-th candle, counted from visibleStartIndex, gets a label.
        for (int i = visibleStartIndex; i < endIndex && i < candleCount; i += labelInterval) {
            OhlcData candle = candles.get(i);
            // Skipped candles leave labelCount and previousTime unchanged, so the first valid
            // candle still gets the full format.
            if (candle == null || candle.getTime() == null) {
                continue;
            }
            
            LocalDateTime time = candle.getTime();
            
            // Format time based on current timeframe
            String timeLabel = formatTimeForTimeframe(time, previousTime, labelCount == 0);
            
            // Calculate X position for this candle
            double x = (i - visibleStartIndex) * (candleWidth + candleSpacing) + (candleWidth / 2);
            
            // Draw tick mark
            gc.setStroke(GRID_LINE_COLOR);
            gc.setLineWidth(1.0);
            gc.strokeLine(x, 0, x, 8);
            
            // Draw time label below tick
            gc.setFill(TEXT_COLOR);
            // With the TOP baseline the text hangs from y = 10, 2px below the 8px tick.
            gc.fillText(timeLabel, x, 10);
            
            previousTime = time;
            labelCount++;
        }
        
        // Draw top border line
        gc.setStroke(GRID_COLOR);
        gc.setLineWidth(1.0);
        gc.strokeLine(0, 0, width, 0);
    }
    
    /**
     * Format time based on current timeframe to avoid duplicates
     */
    private String formatTimeForTimeframe(LocalDateTime currentTime, LocalDateTime previousTime, boolean isFirstLabel) {
        // For first label, always show full format
        if (isFirstLabel) {
            // The first label carries the date so the intraday labels after it can drop it.
            return getFullFormat().format(currentTime);
        }
        
        // Check if we're on a different day than previous label
        boolean newDay = previousTime != null && 
                         (previousTime.getDayOfYear() != currentTime.getDayOfYear() ||
                         previousTime.getYear() != currentTime.getYear());
        
        // Format based on timeframe
        switch (currentTimeframe) {
            case "M1":
            case "M5":
                // Show "dd MMM HH:mm" format if new day, otherwise "HH:mm"
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);
                
            case "M15":
            case "M30":
                // Show "dd MMM HH:mm" format if new day, otherwise "HH:mm"
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);
                
            case "H1":
                // Show "dd MMM HH:mm" format if new day, otherwise "HH:mm"
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);
                
            case "H4":
                // Always show date format
                return FORMAT_H4.format(currentTime);
                
            case "D1":
                // Show full date format
                return FORMAT_D1.format(currentTime);
                
            case "W1":
                // Show week date format
                return FORMAT_W1.format(currentTime);
                
            case "MN":
                // Show month format
                return FORMAT_MN.format(currentTime);
                
            default:
                // Fallback to M15 logic
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);
        }
    }
    
    /**
     * Get formatter for first label (always full format with date)
     */
    private DateTimeFormatter getFullFormat() {
        // D1 and W1 share one pattern, and MN shows month and year only.
        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
            case "H1":
                return FORMAT_M15_M30_H1;
                
            case "H4":
                return FORMAT_H4;
                
            case "D1":
            case "W1":
                return FORMAT_D1;
                
            case "MN":
                return FORMAT_MN;
                
            default:
                return FORMAT_M15_M30_H1;
        }
    }
    
    /**
     * Calculate optimal label step based on candle width
     */
    private int calculateLabelStep(double candleWidth) {
        // Show fewer labels when candles are narrow, more labels when wider
        if (candleWidth < 3) {
            return 30; // Very few labels
        } else if (candleWidth < 5) {
            return 15;
        } else if (candleWidth < 10) {
            return 8;
        } else if (candleWidth < 20) {
            return 4;
        } else {
            return 2;
        }
    }
    
    /**
     * Clear the time axis
     */
    public void clear() {
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
