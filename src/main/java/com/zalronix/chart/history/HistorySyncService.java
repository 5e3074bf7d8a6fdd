package com.zalronix.chart.history;

import com.zalronix.chart.history.LocalHistoryCache.CandleData;
import com.zalronix.chart.connection.ServerConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * History Sync Service
 * 
 * Manages synchronization between local cache and server.
 * 
 * Rules:
 * 1. Initial load: Fetch 10,000 candles from server (first time only)
 * 2. Incremental: After refresh, fetch only new candles after last local
 * 3. Live tick: Forms current candle locally
 * 
 * HTTP calls run in the background on a fixed thread pool.
 */
public class HistorySyncService {
    
    // Configuration
    private String serverUrl = "http://localhost:8081";
    /**
     * Read once when the singleton is built. Later changes reach this service only through
     * setBrokerId.
     */
    private Long brokerId = ServerConfig.getInstance().getBrokerId();
    
    /**
     * INITIAL_LOAD_COUNT is the first-time fetch size. SYNC_BATCH_SIZE caps one incremental
     * request, so a gap longer than 1000 candles is not closed by a single sync.
     */
    private static final int INITIAL_LOAD_COUNT = 10000;
    private static final int SYNC_BATCH_SIZE = 1000;
    /**
     * Milliseconds, as HttpURLConnection expects: 10 s to connect and 30 s per read.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    
    // Cache
    private final LocalHistoryCache cache = LocalHistoryCache.getInstance();
    
    // Executor for background sync
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    
    // JSON parser
    private final Gson gson = new Gson();
    
    // Callbacks
    private java.util.function.Consumer<SyncResult> onSyncComplete;
    /**
     * These callbacks run on executor threads, not the UI thread. Each setter replaces the
     * previous callback.
     */
    private java.util.function.Consumer<String> onSyncError;
    private java.util.function.Consumer<SyncProgress> onProgress;
    
    // Singleton
    private static HistorySyncService instance;
    
    public static synchronized HistorySyncService getInstance() {
        if (instance == null) {
            instance = new HistorySyncService();
        }
        return instance;
    }
    
    private HistorySyncService() {
        System.out.println("✅ HistorySyncService initialized");
    }
    
    /**
     * Result of a sync operation.
     */
    public static class SyncResult {
        public final String symbol;
        public final String timeframe;
        public final int newCandles;
        public final int totalCandles;
        public final boolean success;
        public final String error;
        
        public SyncResult(String symbol, String timeframe, int newCandles, int totalCandles, boolean success, String error) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.newCandles = newCandles;
            this.totalCandles = totalCandles;
            this.success = success;
            this.error = error;
        }
    }
    
    /**
     * Progress callback.
     */
    public static class SyncProgress {
        public final String symbol;
        public final String timeframe;
        public final int percent;
        public final String message;
        
        public SyncProgress(String symbol, String timeframe, int percent, String message) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.percent = percent;
            this.message = message;
        }
    }
    
    /**
     * Load chart data - MetaTrader-style flow:
     * 1. First load from local cache instantly and display
     * 2. Then sync with server in background
     * 
     * @param symbol Trading symbol
     * @param timeframe Timeframe
     * @return Immediate data from cache (may be empty on first run)
     */
    public List<CandleData> loadChartData(String symbol, String timeframe) {
        System.out.println("📊 Loading chart data: " + symbol + " " + timeframe);
        
        // 1. Load from local cache immediately
        List<CandleData> cached = cache.loadFromCache(symbol, timeframe);
        
        // An empty cache means a first open, so the full initial load is queued instead of an
        // incremental sync. Either way this method returns before any network call.
        if (!cached.isEmpty()) {
            System.out.println("   ✅ Loaded " + cached.size() + " candles from local cache");
            
            // 2. Start background sync to get any new candles
            syncInBackground(symbol, timeframe);
        } else {
            System.out.println("   📂 No local cache, performing initial load...");
            
            // First time - start initial load from server in background
            initialLoadInBackground(symbol, timeframe);
        }
        
        return cached;
    }
    
    /**
     * Force a full sync - clears cache and reloads from server.
     */
    public void forceFullSync(String symbol, String timeframe) {
        System.out.println("🔄 Force full sync: " + symbol + " " + timeframe);
        // The cache is cleared at once, while the reload runs only when an executor thread picks
        // it up.
        cache.clearCache(symbol, timeframe);
        initialLoadInBackground(symbol, timeframe);
    }
    
    /**
     * Trigger immediate sync for a specific symbol/timeframe.
     */
    public SyncResult syncNow(String symbol, String timeframe) {
        // Runs on the caller's thread and can block for the connect and read timeouts. Failures
        // come back as an unsuccessful result, and no callback fires.
        try {
            return doIncrementalSync(symbol, timeframe);
        } catch (Exception e) {
            return new SyncResult(symbol, timeframe, 0, 0, false, e.getMessage());
        }
    }
    
    /**
     * Get current candles from memory.
     */
    public List<CandleData> getCandles(String symbol, String timeframe) {
        return cache.getCandlesFromMemory(symbol, timeframe);
    }
    
    // ==================== Private Methods ====================
    
    private void syncInBackground(String symbol, String timeframe) {
        // Up to three jobs run at once on the fixed pool. Two jobs for the same symbol and
        // timeframe may run together.
        executor.submit(() -> {
            try {
                SyncResult result = doIncrementalSync(symbol, timeframe);
                if (onSyncComplete != null) {
                    onSyncComplete.accept(result);
                }
            } catch (Exception e) {
                System.err.println("❌ Sync error: " + e.getMessage());
                if (onSyncError != null) {
                    onSyncError.accept(e.getMessage());
                }
            }
        });
    }
    
    private void initialLoadInBackground(String symbol, String timeframe) {
        executor.submit(() -> {
            try {
                // A server with no data yields success=false through onSyncComplete. Only thrown
                // exceptions reach onSyncError.
                SyncResult result = doInitialLoad(symbol, timeframe);
                if (onSyncComplete != null) {
                    onSyncComplete.accept(result);
                }
            } catch (Exception e) {
                System.err.println("❌ Initial load error: " + e.getMessage());
                if (onSyncError != null) {
                    onSyncError.accept(e.getMessage());
                }
            }
        });
    }
    
    /**
     * Incremental sync - fetch only new candles after last local candle.
     */
    private SyncResult doIncrementalSync(String symbol, String timeframe) {
        // Get last candle time from cache
        long lastTime = cache.getLastCandleTime(symbol, timeframe);
        
        // 0 marks "no local candles", so an empty cache falls back to the full initial load.
        if (lastTime == 0) {
            // No local data, do initial load
            return doInitialLoad(symbol, timeframe);
        }
        
        System.out.println("🔄 Incremental sync: " + symbol + " " + timeframe + 
            " (after " + java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(lastTime), java.time.ZoneOffset.UTC) + ")");
        
        // Fetch new candles after lastTime
        String url = serverUrl + "/api/history/sync?brokerId=" + brokerId + 
                     "&symbol=" + symbol + "&timeframe=" + timeframe + 
                     "&after=" + lastTime + "&count=" + SYNC_BATCH_SIZE;
        
        // symbol and timeframe are put into the query unencoded, so they must already be URL-safe.
        List<CandleData> newCandles = fetchCandlesFromServer(url);
        
        if (newCandles.isEmpty()) {
            System.out.println("   ✅ Already up to date");
            return new SyncResult(symbol, timeframe, 0, cache.getCandlesFromMemory(symbol, timeframe).size(), true, null);
        }
        
        // Append to cache
        cache.appendToCache(symbol, timeframe, newCandles);
        
        System.out.println("   ✅ Synced " + newCandles.size() + " new candles");
        // totalCandles is read from memory after the append, so it counts both old and new
        // candles.
        return new SyncResult(symbol, timeframe, newCandles.size(), cache.getCandlesFromMemory(symbol, timeframe).size(), true, null);
    }
    
    /**
     * Initial load - fetch last 10,000 candles.
     */
    private SyncResult doInitialLoad(String symbol, String timeframe) {
        System.out.println("📥 Initial load: " + symbol + " " + timeframe + " (count=" + INITIAL_LOAD_COUNT + ")");
        
        if (onProgress != null) {
            onProgress.accept(new SyncProgress(symbol, timeframe, 0, "Starting initial load..."));
        }
        
        String url = serverUrl + "/api/history/last?brokerId=" + brokerId + 
                     "&symbol=" + symbol + "&timeframe=" + timeframe + 
                     "&count=" + INITIAL_LOAD_COUNT;
        
        List<CandleData> candles = fetchCandlesFromServer(url);
        
        // A response without a "candles" array also lands here, because the fetch then returns an
        // empty list.
        if (candles.isEmpty()) {
            System.out.println("   ⚠️ No data available from server");
            return new SyncResult(symbol, timeframe, 0, 0, false, "No data available");
        }
        
        // Save to cache
        cache.saveToCache(symbol, timeframe, candles);
        
        if (onProgress != null) {
            onProgress.accept(new SyncProgress(symbol, timeframe, 100, "Complete"));
        }
        
        System.out.println("   ✅ Initial load complete: " + candles.size() + " candles");
        // On an initial load newCandles equals totalCandles, since everything fetched counts as
        // new.
        return new SyncResult(symbol, timeframe, candles.size(), candles.size(), true, null);
    }
    
    /**
     * Fetch candles from server via HTTP.
     * 
     * Expects a JSON object with "success", an optional "error" message and a
     * "candles" array of objects with "time", "open", "high", "low", "close"
     * and an optional "tickVolume".
     * 
     * Any failure (non-200 status, unsuccessful response, I/O error) is thrown to the caller.
     */
    private List<CandleData> fetchCandlesFromServer(String urlString) {
        List<CandleData> candles = new ArrayList<>();
        
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            
            // getResponseCode() performs the request. Any status other than 200, including other
            // 2xx codes, is thrown as an exception.
            int responseCode = conn.getResponseCode();
            
            if (responseCode != 200) {
                throw new Exception("Server returned " + responseCode);
            }
            
            StringBuilder response = new StringBuilder();
            // Reads with the platform default charset. Lines are joined without separators, which
            // JSON does not need.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            
            String json = response.toString();
            
            // Parse JSON response
            JsonObject root = gson.fromJson(json, JsonObject.class);
            
            // Check for success
            if (!root.has("success") || !root.get("success").getAsBoolean()) {
                // A missing "success" field counts as failure. The server's "error" text becomes
                // the exception message.
                String error = root.has("error") ? root.get("error").getAsString() : "Unknown error";
                throw new Exception(error);
            }
            
            // Parse candles array
            if (!root.has("candles")) {
                // A missing "candles" field is treated as zero candles, not as an error.
                return candles;
            }
            
            JsonArray candlesArray = root.getAsJsonArray("candles");
            
            // Date/time formatters for parsing server response
            DateTimeFormatter isoFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            DateTimeFormatter spaceFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            
            for (JsonElement element : candlesArray) {
                JsonObject obj = element.getAsJsonObject();
                
                // Get time - server sends as "time" string
                long timestamp;
                // A missing "time" field throws and fails the whole fetch. A time in neither
                // format only skips that one candle.
                String timeStr = obj.get("time").getAsString();
                
                // Parse datetime string to epoch seconds
                try {
                    // Try ISO format first: "yyyy-MM-ddTHH:mm:ss"
                    LocalDateTime dateTime = LocalDateTime.parse(timeStr, isoFormatter);
                    // The time carries no offset and is read as UTC, so it falls into the same UTC
                    // buckets that getCandleStartTime uses.
                    timestamp = dateTime.toEpochSecond(ZoneOffset.UTC);
                } catch (Exception e1) {
                    try {
                        // Try space format: "yyyy-MM-dd HH:mm:ss"
                        LocalDateTime dateTime = LocalDateTime.parse(timeStr, spaceFormatter);
                        timestamp = dateTime.toEpochSecond(ZoneOffset.UTC);
                    } catch (Exception e2) {
                        // Skip if can't parse
                        continue;
                    }
                }
                
                // Get OHLC values - direct field names
                double open = obj.get("open").getAsDouble();
                // open, high, low and close are required. A missing one throws and fails the whole
                // fetch.
                double high = obj.get("high").getAsDouble();
                double low = obj.get("low").getAsDouble();
                double close = obj.get("close").getAsDouble();
                
                // Get volume - tickVolume is sent as integer
                long volume = obj.has("tickVolume") ? obj.get("tickVolume").getAsLong() : 0;
                
                candles.add(new CandleData(timestamp, open, high, low, close, volume));
            }
            
        } catch (Exception e) {
            // The original exception is rethrown unchanged. This throw is never reached; it only
            // lets the method end without a return.
            throw rethrow(e);
        }
        
        return candles;
    }
    
    /**
     * Process live tick - forms candle locally.
     * 
     * Logic:
     * 1. Get timeframe boundary for current time
     * 2. If candle at this time exists, update OHLC
     * 3. If tick starts a later candle, create new one
     * 4. Save to cache
     */
    public void onLiveTick(String symbol, String timeframe, double bid, double ask, long tickTime) {
        // Candles are built from the mid price: bid 1.1000 and ask 1.1002 give 1.1001.
        double price = (bid + ask) / 2.0;
        
        // Get current candles
        List<CandleData> candles = cache.getCandlesFromMemory(symbol, timeframe);
        
        // Live candles can only extend loaded history. Ticks that arrive before the first load
        // completes are dropped.
        if (candles.isEmpty()) {
            // No historical data yet - can't form candle
            return;
        }
        
        // Get last candle
        CandleData lastCandle = candles.get(candles.size() - 1);
        
        // Calculate candle start time for current tick
        long candleStart = getCandleStartTime(tickTime, timeframe);
        
        // A tick whose bucket is earlier than the last candle matches neither branch and is
        // ignored.
        if (candleStart == lastCandle.getTime()) {
            // Same candle - update OHLC
            double newHigh = Math.max(lastCandle.getHigh(), price);
            double newLow = Math.min(lastCandle.getLow(), price);
            
            // Volume counts ticks, one per call, not traded size.
            CandleData updated = new CandleData(
                lastCandle.getTime(),
                lastCandle.getOpen(),
                newHigh,
                newLow,
                price,  // Close = latest price
                lastCandle.getVolume() + 1
            );
            
            cache.updateLastCandle(symbol, timeframe, updated);
            
        } else if (candleStart > lastCandle.getTime()) {
            // New candle - create it
            CandleData newCandle = new CandleData(
                candleStart,
                price,  // Open
                price,  // High
                price,  // Low
                price,  // Close
                1       // Volume
            );
            
            cache.updateLastCandle(symbol, timeframe, newCandle);
            
            System.out.println("📊 New candle started: " + symbol + " " + timeframe);
        }
    }
    
    /**
     * Calculate candle start time for a given timeframe.
     */
    private long getCandleStartTime(long timestamp, String timeframe) {
        // Integer division floors the time, so timestamp 1000 on M5 (300 s) gives 900. Buckets
        // align to epoch second 0, so D1 starts at 00:00 UTC and W1 starts on a Thursday.
        int seconds = timeframeToSeconds(timeframe);
        
        // Snap to timeframe boundary
        return (timestamp / seconds) * seconds;
    }
    
    /**
     * Convert timeframe to seconds.
     */
    private int timeframeToSeconds(String timeframe) {
        // The match ignores case, so "m5" works. An unknown timeframe is treated as H1 (3600 s),
        // and a null one throws.
        return switch (timeframe.toUpperCase()) {
            case "M1" -> 60;
            case "M5" -> 300;
            case "M15" -> 900;
            case "M30" -> 1800;
            case "H1" -> 3600;
            case "H4" -> 14400;
            case "D1" -> 86400;
            case "W1" -> 604800;
            default -> 3600;
        };
    }
    
    // ==================== Configuration ====================
    
    public void setServerUrl(String url) {
        this.serverUrl = url;
    }
    
    public void setBrokerId(Long brokerId) {
        this.brokerId = brokerId;
    }
    
    public void setOnSyncComplete(java.util.function.Consumer<SyncResult> callback) {
        this.onSyncComplete = callback;
    }
    
    public void setOnSyncError(java.util.function.Consumer<String> callback) {
        this.onSyncError = callback;
    }
    
    public void setOnProgress(java.util.function.Consumer<SyncProgress> callback) {
        this.onProgress = callback;
    }
    
    /**
     * Shutdown the service.
     */
    public void shutdown() {
        System.out.println("🔌 Shutting down HistorySyncService...");
        // Only new submissions stop here; running syncs continue, and flushAll runs before they
        // finish. Afterwards further loads are rejected, and getInstance keeps returning this
        // stopped instance.
        executor.shutdown();
        cache.flushAll();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }
    
    /**
     * Rethrows any exception, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable is thrown as-is, checked
        // exceptions included.
        throw (T) thrown;
    }
}
