package com.zalronix.chart.history;

import com.zalronix.chart.history.HistorySyncService.SyncResult;
import com.zalronix.chart.history.LocalHistoryCache.CandleData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Chart Data Manager
 * 
 * High-level facade for chart data operations.
 * Provides a simple API for the rest of the application.
 * 
 * This class orchestrates:
 * - Opening local cache
 * - Syncing from server
 * - Streaming live ticks
 * - Forming candles in real-time
 */
public class ChartDataManager {
    
    private static ChartDataManager instance;
    
    private final LocalHistoryCache cache;
    private final HistorySyncService syncService;
    
    // Listeners for data updates
    private final List<DataUpdateListener> listeners = new CopyOnWriteArrayList<>();
    
    // Listener registered through setOnDataUpdated, replaced on each call
    private DataUpdateListener onDataUpdatedListener;
    
    /**
     * Every listener method is called on the JavaFX application thread through Platform.runLater,
     * so the toolkit must be started first.
     */
    public interface DataUpdateListener {
        void onSyncComplete(String symbol, String timeframe, List<CandleData> candles, int newCandles);
        void onTickUpdate(String symbol, double bid, double ask);
        void onError(String symbol, String timeframe, String error);
    }
    
    /**
     * Lazily creates the single instance. It is synchronized so that two threads cannot build two
     * managers against the shared sync service.
     */
    public static synchronized ChartDataManager getInstance() {
        if (instance == null) {
            instance = new ChartDataManager();
        }
        return instance;
    }
    
    private ChartDataManager() {
        this.cache = LocalHistoryCache.getInstance();
        this.syncService = HistorySyncService.getInstance();
        
        // Setup sync callbacks
        syncService.setOnSyncComplete(this::handleSyncComplete);
        // The sync service keeps one callback of each kind, so these calls replace any set
        // elsewhere. Sync results then reach the UI only through this manager's listeners.
        syncService.setOnSyncError(this::handleSyncError);
        
        System.out.println("✅ ChartDataManager initialized (MetaTrader-style)");
    }
    
    /**
     * Load chart data for a symbol/timeframe.
     * 
     * FLOW:
     * 1. Load from local cache INSTANTLY
     * 2. Display immediately
     * 3. Background sync: only fetch new candles
     * 4. If no local data: initial load (10000 candles)
     * 
     * @param symbol Trading symbol
     * @param timeframe Timeframe
     * @return Immediate data from cache (may be empty)
     */
    public List<CandleData> loadChart(String symbol, String timeframe) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📊 ChartDataManager.loadChart: " + symbol + " " + timeframe);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Get data from syncService (loads from cache and starts background sync)
        List<CandleData> cached = syncService.loadChartData(symbol, timeframe);
        
        System.out.println("   📈 Returning " + cached.size() + " candles from local cache");
        System.out.println("   🔄 Background sync started...");
        
        // On first open this list is empty. Server data arrives later through onSyncComplete.
        return cached;
    }
    
    /**
     * Force full reload.
     */
    public void forceReload(String symbol, String timeframe) {
        System.out.println("🔄 Force reload: " + symbol + " " + timeframe);
        syncService.forceFullSync(symbol, timeframe);
    }
    
    /**
     * Get current candles from memory.
     */
    public List<CandleData> getCandles(String symbol, String timeframe) {
        return cache.getCandlesFromMemory(symbol, timeframe);
    }
    
    /**
     * Handle live tick.
     * Updates current candle and notifies listeners.
     */
    public void onLiveTick(String symbol, double bid, double ask) {
        // Get current timestamp
        long timestamp = System.currentTimeMillis() / 1000;
        
        // Update all active timeframes
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1"};
        // The timestamp is in epoch seconds, the same unit as candle times. Each tick goes to all
        // seven timeframes, but listeners hear of it only once.
        for (String tf : timeframes) {
            syncService.onLiveTick(symbol, tf, bid, ask, timestamp);
        }
        
        // Notify listeners
        notifyTickUpdate(symbol, bid, ask);
    }
    
    /**
     * Handle live tick with specific timeframe.
     */
    public void onLiveTick(String symbol, String timeframe, double bid, double ask, long timestamp) {
        // The caller's timestamp must be in epoch seconds, like candle times.
        syncService.onLiveTick(symbol, timeframe, bid, ask, timestamp);
        notifyTickUpdate(symbol, bid, ask);
    }
    
    /**
     * Add data update listener.
     */
    public void addListener(DataUpdateListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Remove data update listener.
     */
    public void removeListener(DataUpdateListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Add listener with simpler interface.
     */
    public void setOnDataUpdated(Consumer<DataUpdateEvent> callback) {
        // Each call replaces the listener registered by the previous call. Tick updates are
        // dropped. Errors arrive with null candles and a count of 0.
        if (onDataUpdatedListener != null) {
            removeListener(onDataUpdatedListener);
        }
        onDataUpdatedListener = new DataUpdateListener() {
            @Override
            public void onSyncComplete(String symbol, String timeframe, List<CandleData> candles, int newCandles) {
                callback.accept(new DataUpdateEvent(symbol, timeframe, candles, newCandles, DataUpdateType.SYNC_COMPLETE));
            }
            
            @Override
            public void onTickUpdate(String symbol, double bid, double ask) {
                // Tick updates are not forwarded to this callback
            }
            
            @Override
            public void onError(String symbol, String timeframe, String error) {
                callback.accept(new DataUpdateEvent(symbol, timeframe, null, 0, DataUpdateType.ERROR));
            }
        };
        addListener(onDataUpdatedListener);
    }
    
    // ==================== Private Methods ====================
    
    private void handleSyncComplete(SyncResult result) {
        // Runs on a sync executor thread. It also fires when an initial load found no data,
        // because that result is returned rather than thrown. Listeners then get 0 new candles and
        // no failure flag. The candles are read here on the sync thread, before the hand-over to
        // the UI thread.
        System.out.println("✅ Sync complete: " + result.symbol + " " + result.timeframe + 
            " (" + result.newCandles + " new, " + result.totalCandles + " total)");
        
        // Get updated candles
        List<CandleData> candles = cache.getCandlesFromMemory(result.symbol, result.timeframe);
        
        // Notify on JavaFX thread
        Platform.runLater(() -> {
            // The copy-on-write list is iterated over a snapshot, so listeners added or removed
            // meanwhile do not disturb delivery.
            for (DataUpdateListener listener : listeners) {
                listener.onSyncComplete(result.symbol, result.timeframe, candles, result.newCandles);
            }
        });
    }
    
    /**
     * The sync service passes only a message, so listeners always receive null symbol and
     * timeframe here.
     */
    private void handleSyncError(String error) {
        System.err.println("❌ Sync error: " + error);
        Platform.runLater(() -> {
            for (DataUpdateListener listener : listeners) {
                listener.onError(null, null, error);
            }
        });
    }
    
    private void notifyTickUpdate(String symbol, double bid, double ask) {
        Platform.runLater(() -> {
            for (DataUpdateListener listener : listeners) {
                listener.onTickUpdate(symbol, bid, ask);
            }
        });
    }
    
    /**
     * Set server URL for API calls.
     */
    public void setServerUrl(String url) {
        syncService.setServerUrl(url);
    }
    
    /**
     * Set broker ID.
     */
    public void setBrokerId(Long brokerId) {
        syncService.setBrokerId(brokerId);
    }
    
    /**
     * Shutdown the data manager.
     */
    public void shutdown() {
        System.out.println("🔌 Shutting down ChartDataManager...");
        syncService.shutdown();
    }
    
    /**
     * Type of a data update.
     */
    public enum DataUpdateType {
        SYNC_COMPLETE,
        TICK_UPDATE,
        ERROR
    }
    
    /**
     * Event for data updates.
     */
    public static class DataUpdateEvent {
        public final String symbol;
        public final String timeframe;
        public final List<CandleData> candles;
        public final int newCount;
        public final DataUpdateType type;
        
        public DataUpdateEvent(String symbol, String timeframe, List<CandleData> candles, int newCount, DataUpdateType type) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.candles = candles;
            this.newCount = newCount;
            this.type = type;
        }
    }
}
