/*
 * Keeps the active chart in step with live bid/ask quotes. Quotes arrive through onPriceUpdate,
 * which stores them per symbol in a concurrent cache. When the quote's symbol matches the active
 * chart, it is also pushed to that chart at once. Two JavaFX timelines, started by
 * startSyncForChart and stopped by stopSync, re-read the cache every 16 ms to redraw the bid/ask
 * lines and every 100 ms to move the last candle's close, high and low. The active chart and the
 * on/off flag are atomics shared by the quote path and the timelines, and every chart change is
 * queued onto the JavaFX thread with Platform.runLater.
 */
package com.zalronix.chart.sync;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.controller.MarketWatchAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

/**
 * ChartPriceSynchronizer - MarketWatch ile grafik arasında fiyat senkronizasyonu
 * Aktif grafik sembolü için anlık çubuklar ve fiyat çizgileri güncelleme
 */
public class ChartPriceSynchronizer {
    
    // Singleton instance
    private static volatile ChartPriceSynchronizer instance;
    /**
     * Guards only the first creation of the shared instance; later getInstance calls return
     * without locking.
     */
    private static final Object LOCK = new Object();
    
    // Performance monitoring
    private long lastPriceUpdate = 0;
    /**
     * Lower bound, in milliseconds, between two accepted price-line ticks; updatePriceLines
     * compares it against lastPriceUpdate.
     */
    private static final long MIN_UPDATE_INTERVAL = 16; // ~60 FPS (16ms)
    private long totalUpdates = 0;
    /**
     * Start of the current statistics window; printPerformanceStats reports and resets once more
     * than 5000 ms have passed since this point.
     */
    private long lastStatsTime = System.currentTimeMillis();
    
    // Price cache
    private final ConcurrentHashMap<String, PriceData> priceCache = new ConcurrentHashMap<>();
    
    // Synchronizer state
    private final AtomicBoolean isActive = new AtomicBoolean(false);
    /**
     * Read afresh on every timeline tick, so replacing the chart here redirects both timelines
     * without restarting them.
     */
    private final AtomicReference<ChartAreaController> activeChart = new AtomicReference<>();
    
    // Update timelines
    private Timeline priceLineUpdateTimeline;
    /**
     * Both timelines are built once in the constructor and afterwards only played or stopped.
     */
    private Timeline candleUpdateTimeline;
    
    // Private constructor for singleton
    private ChartPriceSynchronizer() {
        // Runs before any caller can reach the instance, so startSyncForChart always finds both
        // timelines built.
        setupUpdateTimelines();
        System.out.println("✅ ChartPriceSynchronizer initialized");
    }
    
    /**
     * Get singleton instance
     */
    public static ChartPriceSynchronizer getInstance() {
        // The first check skips the lock once the instance exists; the volatile field makes the
        // second check see a fully constructed object.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ChartPriceSynchronizer();
                }
            }
        }
        return instance;
    }
    
    /**
     * Setup update timelines for different update frequencies
     */
    private void setupUpdateTimelines() {
        // High-frequency price line updates (60 FPS)
        priceLineUpdateTimeline = new Timeline(
            new KeyFrame(Duration.millis(16), e -> updatePriceLines())
        );
        // INDEFINITE keeps the 16 ms frame repeating until stopSync calls stop.
        priceLineUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        
        // Candle updates every 100 ms
        candleUpdateTimeline = new Timeline(
            new KeyFrame(Duration.millis(100), e -> updateLastCandle())
        );
        candleUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
    }
    
    /**
     * Start price synchronization for a specific chart
     */
    public void startSyncForChart(ChartAreaController chartController) {
        if (chartController == null) {
            System.err.println("❌ Cannot start sync for null chart");
            return;
        }
        
        // Set as active chart
        activeChart.set(chartController);
        // Until this flag is set, onPriceUpdate drops every quote, so the cache holds nothing from
        // before the first start.
        isActive.set(true);
        
        // Start update timelines
        if (!priceLineUpdateTimeline.getStatus().equals(Animation.Status.RUNNING)) {
            // Playing only when not RUNNING lets another chart take over without restarting
            // timelines that are already running.
            priceLineUpdateTimeline.play();
        }
        
        if (!candleUpdateTimeline.getStatus().equals(Animation.Status.RUNNING)) {
            candleUpdateTimeline.play();
        }
        
        System.out.println("✅ Price sync started for chart: " + chartController.getSymbol());
    }
    
    /**
     * Stop price synchronization
     */
    public void stopSync() {
        // Clearing the flag first stops onPriceUpdate from caching new quotes; entries already
        // cached stay until shutdown clears them.
        isActive.set(false);
        activeChart.set(null);
        
        // Stop timelines
        if (priceLineUpdateTimeline != null) {
            priceLineUpdateTimeline.stop();
        }
        
        if (candleUpdateTimeline != null) {
            candleUpdateTimeline.stop();
        }
        
        System.out.println("🛑 Price sync stopped");
    }
    
    /**
     * Update price data from MarketWatch
     */
    public void onPriceUpdate(String symbol, double bid, double ask) {
        // Quotes for any symbol are cached while active, not only the active chart's, so a newly
        // active chart can draw a cached price before its next quote.
        if (!isActive.get()) return;
        
        // Update cache
        PriceData priceData = priceCache.get(symbol);
        // Change is the bid move against the cached quote, or 0.0 for a symbol's first quote; for
        // example, cached bid 1.10000 and new bid 1.10025 give 0.00025.
        double change = priceData != null ? bid - priceData.bid : 0.0;
        
        PriceData newPriceData = new PriceData(symbol, bid, ask, change);
        
        // Only update if price actually changed
        if (priceData == null || newPriceData.hasSignificantChange(priceData)) {
            // A quote within 0.00001 of the cached one on both bid and ask is dropped, so the
            // cache keeps the older object and its older timestamp; for example, a bid move from
            // 1.100000 to 1.100005 leaves the cache unchanged.
            priceCache.put(symbol, newPriceData);
            
            // Notify active chart immediately if it matches
            notifyPriceChange(symbol, newPriceData);
        }
    }
    
    /**
     * Update price lines on active chart
     */
    private void updatePriceLines() {
        // Each tick takes the chart, its symbol and the cached quote fresh, and returns quietly at
        // the first one missing.
        ChartAreaController chart = activeChart.get();
        if (chart == null) return;
        
        String symbol = chart.getSymbol();
        if (symbol == null) return;
        
        PriceData priceData = priceCache.get(symbol);
        if (priceData == null) return;
        
        // Rate limiting
        long currentTime = System.currentTimeMillis();
        // Ticks closer than 16 ms to the last accepted one are skipped; for example, after a tick
        // accepted at 1000 ms, a tick at 1012 returns here and one at 1017 goes through.
        if (currentTime - lastPriceUpdate < MIN_UPDATE_INTERVAL) {
            return;
        }
        lastPriceUpdate = currentTime;
        
        // Update price lines on UI thread
        Platform.runLater(() -> {
            // The lambda uses the PriceData captured above; a quote cached later is drawn by the
            // immediate path or a later tick.
            try {
                chart.syncChartWithMarketData(priceData.bid, priceData.ask);
                
            } catch (Exception e) {
                System.err.println("❌ Error syncing price lines: " + e.getMessage());
            }
        });
    }
    
    /**
     * Update last candle for real-time candle formation
     */
    private void updateLastCandle() {
        // Same lookups as updatePriceLines but with no rate limit, since this timeline fires only
        // every 100 ms.
        ChartAreaController chart = activeChart.get();
        if (chart == null) return;
        
        String symbol = chart.getSymbol();
        if (symbol == null) return;
        
        PriceData priceData = priceCache.get(symbol);
        if (priceData == null) return;
        
        // Only the bid is passed on, so the forming candle follows bid prices.
        Platform.runLater(() -> {
            try {
                // Update last candle with current price
                updateCurrentCandle(chart, priceData.bid);
                
            } catch (Exception e) {
                // Silently ignore update errors
            }
        });
    }
    
    /**
     * Update current forming candle with new price
     */
    private void updateCurrentCandle(ChartAreaController chart, double currentPrice) {
        try {
            // Get current candles
            List<OhlcData> candles = chart.getCandlesAsOhlc();
            // An empty or null list means there is no candle to extend, and none is created here.
            if (candles == null || candles.isEmpty()) return;
            
            // Update last candle's close price
            OhlcData lastCandle = candles.get(candles.size() - 1);
            // Close always follows the latest price, while high and low only widen; for example, a
            // candle with high 1.1010 and low 1.1000 given 1.1015 ends with close and high at
            // 1.1015 and its low unchanged.
            lastCandle.setClose(currentPrice);
            
            // Update high/low if needed
            if (currentPrice > lastCandle.getHigh()) {
                lastCandle.setHigh(currentPrice);
            }
            if (currentPrice < lastCandle.getLow()) {
                lastCandle.setLow(currentPrice);
            }
            
        } catch (Exception e) {
            System.err.println("❌ Error updating current candle: " + e.getMessage());
        }
    }
    
    /**
     * Notify immediate price change to the active chart
     */
    private void notifyPriceChange(String symbol, PriceData priceData) {
        ChartAreaController chart = activeChart.get();
        // Only quotes for the chart's own symbol are pushed at once; other symbols wait in the
        // cache until their chart becomes active.
        if (chart != null && symbol.equals(chart.getSymbol())) {
            // Immediate update
            updatePriceLinesImmediate(chart, priceData);
        }
    }
    
    /**
     * Immediate price line update
     */
    private void updatePriceLinesImmediate(ChartAreaController chart, PriceData priceData) {
        if (chart == null || priceData == null) return;
        
        // This path skips the 16 ms limit, so each accepted quote redraws the lines on arrival,
        // and the timeline may redraw the same values again.
        Platform.runLater(() -> {
            try {
                chart.syncChartWithMarketData(priceData.bid, priceData.ask);
                
            } catch (Exception e) {
                // Handle update error silently
            }
        });
    }
    
    /**
     * Check that the MarketWatch instance is available
     */
    public void connectToMarketWatch() {
        // Only checks that the MarketWatch singleton can be obtained and logs the result; it
        // registers nothing, so quotes still arrive only through receiveMarketWatchUpdate or
        // onPriceUpdate.
        try {
            // MarketWatch singleton instance'ını al
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            
            if (marketWatch != null) {
                System.out.println("✅ Connected to MarketWatch");
            } else {
                System.err.println("❌ MarketWatch instance not found");
            }
            
        } catch (Exception e) {
            System.err.println("❌ Error connecting to MarketWatch: " + e.getMessage());
        }
    }
    
    /**
     * Receive market watch update
     */
    public void receiveMarketWatchUpdate(String symbol, double bid, double ask) {
        // Behaves exactly like onPriceUpdate, including dropping quotes while inactive.
        onPriceUpdate(symbol, bid, ask);
    }
    
    /**
     * Get latest price for symbol
     */
    public PriceData getLatestPrice(String symbol) {
        // Returns null for a symbol never quoted, or for any symbol after shutdown clears the
        // cache.
        return priceCache.get(symbol);
    }
    
    /**
     * Check if synchronizer is active
     */
    public boolean isActive() {
        return isActive.get();
    }
    
    /**
     * Get active chart symbol
     */
    public String getActiveChartSymbol() {
        ChartAreaController chart = activeChart.get();
        return chart != null ? chart.getSymbol() : null;
    }
    
    /**
     * Performance monitoring - get update statistics
     */
    public void printPerformanceStats() {
        long currentTime = System.currentTimeMillis();
        long timeElapsed = currentTime - lastStatsTime;
        
        // The rate covers every call in the window; for example, 300 calls over 6000 ms print 50.0
        // updates per second.
        if (timeElapsed > 5000) { // Print every 5 seconds
            double updatesPerSecond = (totalUpdates * 1000.0) / timeElapsed;
            
            System.out.println("📊 ChartPriceSynchronizer Stats:");
            System.out.println("   Updates/sec: " + String.format("%.1f", updatesPerSecond));
            System.out.println("   Active chart: " + getActiveChartSymbol());
            System.out.println("   Cached symbols: " + priceCache.size());
            System.out.println("   Timeline status: " + 
                             (priceLineUpdateTimeline.getStatus() == Animation.Status.RUNNING ? "RUNNING" : "STOPPED"));
            
            // Reset counters
            totalUpdates = 0;
            lastStatsTime = currentTime;
        }
        
        // Counts calls to this method itself and runs after the reset, so the call that prints
        // becomes the first of the next window.
        totalUpdates++;
    }
    
    /**
     * Force cleanup of old price data
     */
    private void cleanupOldPrices() {
        long currentTime = System.currentTimeMillis();
        
        // toMinutes drops partial minutes, so an entry aged 5 min 59 s stays, and one aged 6 min
        // or more is removed.
        priceCache.entrySet().removeIf(entry -> {
            PriceData priceData = entry.getValue();
            // Remove prices older than 5 minutes
            return java.time.Duration.between(priceData.timestamp, 
                   java.time.LocalDateTime.now()).toMinutes() > 5;
        });
    }
    
    /**
     * Shutdown synchronizer
     */
    public void shutdown() {
        System.out.println("🛑 Shutting down ChartPriceSynchronizer...");
        
        // stopSync already clears the flag and the chart and stops the timelines; the instance
        // stays usable, and startSyncForChart can start it again.
        stopSync();
        priceCache.clear();
        activeChart.set(null);
        
        System.out.println("✅ ChartPriceSynchronizer shutdown complete");
    }
    
    /**
     * Price data holder class
     */
    public static class PriceData {
        public final String symbol;
        public final double bid;
        public final double ask;
        public final double spread;
        /**
         * Set when the object is built, so it records when the quote reached this class, not when
         * the market quoted it.
         */
        public final LocalDateTime timestamp;
        public final double change;
        
        public PriceData(String symbol, double bid, double ask, double change) {
            this.symbol = symbol;
            this.bid = bid;
            this.ask = ask;
            // Multiplying by 10000 treats 0.0001 as one pip; for example, bid 1.10000 and ask
            // 1.10012 give 1.2.
            this.spread = (ask - bid) * 10000; // Convert to pips
            this.timestamp = LocalDateTime.now();
            this.change = change;
        }
        
        public boolean isNewer(PriceData other) {
            // True for a null argument; equal timestamps count as not newer.
            return other == null || timestamp.isAfter(other.timestamp);
        }
        
        public boolean hasSignificantChange(PriceData other) {
            // The bid or the ask must move by strictly more than 0.00001 to count as a change.
            if (other == null) return true;
            
            // Consider change significant if bid/ask differs by more than 0.00001
            double bidDiff = Math.abs(bid - other.bid);
            double askDiff = Math.abs(ask - other.ask);
            
            return bidDiff > 0.00001 || askDiff > 0.00001;
        }
    }
    
    /**
     * Get diagnostic information
     */
    public String getDiagnosticInfo() {
        StringBuilder info = new StringBuilder();
        info.append("ChartPriceSynchronizer Diagnostics:\n");
        info.append("- Active: ").append(isActive.get()).append("\n");
        info.append("- Active Chart: ").append(getActiveChartSymbol()).append("\n");
        info.append("- Cached Prices: ").append(priceCache.size()).append("\n");
        // Prints NULL instead of failing when a timeline is missing.
        info.append("- Price Lines Timeline: ").append(
            priceLineUpdateTimeline != null ? priceLineUpdateTimeline.getStatus() : "NULL"
        ).append("\n");
        info.append("- Candle Update Timeline: ").append(
            candleUpdateTimeline != null ? candleUpdateTimeline.getStatus() : "NULL"
        ).append("\n");
        
        return info.toString();
    }
    
    /**
     * Debug method to print price cache
     */
    public void debugPriceCache() {
        System.out.println("💾 Price Cache Contents:");
        priceCache.forEach((symbol, data) -> {
            // Prints bid and ask to five decimals, the spread in pips to one decimal, and the time
            // the quote was cached as HH:mm:ss.
            System.out.println("  " + symbol + ": " + 
                String.format("%.5f/%.5f (%.1f pips) @ %s", 
                    data.bid, data.ask, data.spread, 
                    data.timestamp.format(DateTimeFormatter.ofPattern("HH:mm:ss"))));
        });
    }
}
