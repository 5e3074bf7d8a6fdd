/*
 * Single shared entry point for chart data, built lazily and wrapping the CandleCache and
 * SyncService singletons. loadChart returns whatever the sync service loads locally, and tick
 * updates are pushed into the sync service before listeners hear of the tick. Sync results come
 * back through onSyncComplete and onSyncError, registered in the constructor; they read the cache
 * and then notify every ChartListener on the JavaFX thread via Platform.runLater. setOnDataUpdated
 * adapts that listener interface to a single lambda receiving DataUpdate objects.
 */
package com.zalronix.chart.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * ChartDataManager - Central data manager dengan LOAD-FIRST architecture
 * Mengikuti pola MetaTrader: tampilkan data lama dulu, baru sync
 */
public class ChartDataManager {

    /**
     * Created on the first call to the synchronized getInstance and kept for the life of the
     * process; shutdown does not clear it.
     */
    private static ChartDataManager instance;

    private final CandleCache cache;
    private final SyncService syncService;
    /**
     * Copy-on-write so the JavaFX thread can iterate while other threads add or remove listeners,
     * without ConcurrentModificationException.
     */
    private final List<ChartListener> listeners = new CopyOnWriteArrayList<>();
    // Listener registered through setOnDataUpdated, replaced on each call
    private ChartListener onDataUpdatedListener;

    // ============================================
    // SINGLETON
    // ============================================

    public static synchronized ChartDataManager getInstance() {
        if (instance == null) {
            instance = new ChartDataManager();
        }
        return instance;
    }

    private ChartDataManager() {
        this.cache = CandleCache.getInstance();
        this.syncService = SyncService.getInstance();

        // Setup callbacks
        syncService.setOnSyncComplete(this::onSyncComplete);
        // Registering in the constructor puts both callbacks in place before any load or sync is
        // requested through this class.
        syncService.setOnSyncError(this::onSyncError);

        System.out.println("✅ ChartDataManager initialized (MetaTrader-style)");
    }

    // ============================================
    // PUBLIC API - LOAD-FIRST SEQUENCE
    // ============================================

    /**
     * LOAD CHART - Langsung tampilkan data lokal
     */
    public List<CandleCache.CachedCandle> loadChart(String symbol, String timeframe) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📊 ChartDataManager.loadChart: " + symbol + " " + timeframe);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // STEP 1: Load local data first
        List<CandleCache.CachedCandle> candles = syncService.loadLocal(symbol, timeframe);

        // loadLocal must return a non-null list, as its size is logged here.
        System.out.println("   📈 Returning " + candles.size() + " candles from local cache");
        System.out.println("   🔄 Background sync started...");

        return candles;
    }

    /**
     * FORCE RELOAD
     */
    public void forceReload(String symbol, String timeframe) {
        System.out.println("🔄 Force reload: " + symbol + " " + timeframe);
        // Returns nothing to the caller; listeners hear of new candles when the sync service calls
        // onSyncComplete.
        syncService.reload(symbol, timeframe);
    }

    /**
     * Get candles untuk chart (manual access)
     */
    public List<CandleCache.CachedCandle> getChartCandles(String symbol, String timeframe) {
        // Reads the cache directly, without touching the sync service or notifying listeners.
        return cache.getCandles(symbol, timeframe);
    }

    /**
     * Update SEMUA timeframe dengan tick baru (untuk live trading)
     */
    public void updateAllTimeframes(String symbol, double bid, double ask) {
        // Epoch seconds by integer division, so 1_234_567 ms becomes 1_234.
        long timestamp = System.currentTimeMillis() / 1000;
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1"};

        for (String tf : timeframes) {
            // Every listed timeframe gets the same bid, ask and timestamp, and listeners receive
            // one tick after all seven syncs.
            syncService.sync(symbol, tf, bid, ask, timestamp);
        }

        // Notify listeners
        notifyTick(symbol, bid, ask);
    }

    /**
     * Update single timeframe
     */
    public void updateTimeframe(String symbol, String timeframe, double bid, double ask, long timestamp) {
        // Unlike updateAllTimeframes, the caller supplies the timestamp.
        syncService.sync(symbol, timeframe, bid, ask, timestamp);
        notifyTick(symbol, bid, ask);
    }

    // ============================================
    // LISTENERS - Untuk UI updates
    // ============================================

    public interface ChartListener {
        /**
         * Called on the JavaFX thread with the full cached list for the pair and how many candles
         * the finished sync added.
         */
        void onCandlesUpdated(String symbol, String timeframe, List<CandleCache.CachedCandle> candles, int newCount);
        void onTick(String symbol, double bid, double ask);
        /**
         * Sync errors pass null for symbol and timeframe, since the error callback carries only a
         * message.
         */
        void onError(String symbol, String timeframe, String error);
    }

    public void addListener(ChartListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChartListener listener) {
        listeners.remove(listener);
    }

    /**
     * Helper untuk menerima update dalam format lambda
     */
    public void setOnDataUpdated(Consumer<DataUpdate> callback) {
        // Each call replaces the listener registered by the previous call. Ticks are ignored.
        removeListener(onDataUpdatedListener);
        onDataUpdatedListener = new ChartListener() {
            @Override
            public void onCandlesUpdated(String symbol, String timeframe,
                                         List<CandleCache.CachedCandle> candles, int newCount) {
                // Every candle update is reported as SYNC_COMPLETE; ticks never reach the
                // callback.
                callback.accept(new DataUpdate(symbol, timeframe, candles, newCount, ChartEventType.SYNC_COMPLETE));
            }

            @Override
            public void onTick(String symbol, double bid, double ask) {
            }

            @Override
            public void onError(String symbol, String timeframe, String error) {
                // Errors arrive with null candles, a count of 0 and the null symbol and timeframe
                // from onSyncError.
                callback.accept(new DataUpdate(symbol, timeframe, null, 0, ChartEventType.ERROR));
            }
        };
        addListener(onDataUpdatedListener);
    }

    public enum ChartEventType {
        SYNC_COMPLETE,
        TICK_UPDATE,
        ERROR
    }

    /**
     * Plain carrier with public final fields; the candle list is the same reference the listener
     * received.
     */
    public static class DataUpdate {
        public final String symbol;
        public final String timeframe;
        public final List<CandleCache.CachedCandle> candles;
        public final int newCount;
        public final ChartEventType type;

        public DataUpdate(String symbol, String timeframe,
                          List<CandleCache.CachedCandle> candles, int newCount, ChartEventType type) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.candles = candles;
            this.newCount = newCount;
            this.type = type;
        }
    }
    // ============================================
    // INTERNAL CALLBACKS
    // ============================================

    private void onSyncComplete(SyncService.SyncResult result) {
        System.out.println("✅ Sync complete: " + result.symbol + " " + result.timeframe +
                " (" + result.newCount + " new, " + result.total + " total)");

        // Dapatkan data terbaru dari cache
        List<CandleCache.CachedCandle> candles = cache.getCandles(result.symbol, result.timeframe);

        // Notify UI di JavaFX thread
        Platform.runLater(() -> {
            for (ChartListener listener : listeners) {
                listener.onCandlesUpdated(result.symbol, result.timeframe, candles, result.newCount);
            }
        });
    }

    private void onSyncError(String error) {
        System.err.println("❌ Sync error: " + error);

        Platform.runLater(() -> {
            for (ChartListener listener : listeners) {
                listener.onError(null, null, error);
            }
        });
    }

    private void notifyTick(String symbol, double bid, double ask) {
        // Each tick is posted separately, so a burst of updateAllTimeframes calls queues one
        // runnable per call.
        Platform.runLater(() -> {
            for (ChartListener listener : listeners) {
                listener.onTick(symbol, bid, ask);
            }
        });
    }

    // ============================================
    // UTILITY
    // ============================================

    public void setServerUrl(String url) {
        syncService.setServerUrl(url);
    }

    public void setBrokerId(Long brokerId) {
        syncService.setBrokerId(brokerId);
    }

    public void shutdown() {
        System.out.println("🔌 Shutting down ChartDataManager...");
        // Only the sync service is stopped; listeners and the singleton itself remain.
        syncService.shutdown();
    }
}
