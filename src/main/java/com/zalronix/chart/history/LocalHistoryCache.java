/*
 * Keeps candle history per symbol and timeframe in two layers: a map of in-memory lists keyed by
 * the upper-cased "SYMBOL_TIMEFRAME" string, and one little-endian binary file per key under a
 * platform-specific folder. loadFromCache fills the memory layer from disk on first use, while
 * saveToCache and appendToCache rewrite the whole file and replace the memory list.
 * updateLastCandle changes only the memory list for live ticks, so those changes reach disk only
 * through a later save, append or flushAll. A single shared instance from getInstance owns both
 * maps.
 */
package com.zalronix.chart.history;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LocalHistoryCache - binary on-disk and in-memory cache of candle history
 *
 * File location:
 *   Windows: %APPDATA%\BSTrader\history\
 *   macOS:   ~/Library/Application Support/BSTrader/history/
 *   Linux:   ~/.bstrader/history/
 *
 * File naming: {SYMBOL}_{TIMEFRAME}.bin
 * Example: EURUSD_M5.bin, BTCUSDT_H1.bin
 */
public class LocalHistoryCache {

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still build only
     * one instance.
     */
    private static LocalHistoryCache instance;

    // File header constants
    private static final byte[] MAGIC = {'B', 'S', 'H', 'C'};  // "BSHC"
    private static final int VERSION = 1;
    /**
     * The 68 bytes are 4 + 4 + 32 + 4 + 4 + 4 + 8 + 8, in the order writeBinaryFile puts them;
     * readBinaryFile relies on this order when it skips to the count.
     */
    private static final int HEADER_SIZE = 68;  // magic 4 + version 4 + symbol 32 + timeframe 4 + digits 4 + count 4 + first 8 + last 8
    /**
     * 44 bytes are 8 for the time, 4 × 8 for open, high, low and close, and 4 for the volume as an
     * int.
     */
    private static final int RECORD_SIZE = 44;  // time(8) + OHLC(32) + volume(4)
    /**
     * Caps a series both in appendToCache, which trims before saving, and in updateLastCandle,
     * which drops the oldest candle.
     */
    private static final int MAX_CANDLES_IN_MEMORY = 100000;

    private final Path basePath;
    /**
     * Lists placed here by loadFromCache or by the empty-series branch of updateLastCandle are
     * later changed in place by updateLastCandle, so the map holds state that the file does not
     * have yet.
     */
    private final Map<String, List<CandleData>> memoryCache = new ConcurrentHashMap<>();
    /**
     * Records the time of the last candle written by saveToCache; getLastCandleTime uses it when
     * the memory list is missing or empty.
     */
    private final Map<String, Long> lastSyncTime = new ConcurrentHashMap<>();

    public static synchronized LocalHistoryCache getInstance() {
        if (instance == null) {
            instance = new LocalHistoryCache();
        }
        return instance;
    }

    private LocalHistoryCache() {
        // On Windows the path comes from the APPDATA environment variable instead of user.home.
        String userHome = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            basePath = Paths.get(System.getenv("APPDATA"), "BSTrader", "history");
        } else if (os.contains("mac")) {
            basePath = Paths.get(userHome, "Library", "Application Support", "BSTrader", "history");
        } else {
            basePath = Paths.get(userHome, ".bstrader", "history");
        }

        // A failure here is only logged; saveToCache creates the directory again before each
        // write.
        try {
            Files.createDirectories(basePath);
            System.out.println("✅ LocalHistoryCache initialized: " + basePath);
        } catch (IOException e) {
            System.err.println("❌ Failed to create history directory: " + e.getMessage());
        }
    }

    /**
     * Load candles from local cache file
     */
    public List<CandleData> loadFromCache(String symbol, String timeframe) {
        // buildKey upper-cases both parts, so "eurusd"/"m5" and "EURUSD"/"M5" share one memory
        // entry and one file.
        String key = buildKey(symbol, timeframe);

        // Check memory cache first
        if (memoryCache.containsKey(key)) {
            System.out.println("📊 Loaded " + symbol + " " + timeframe + " from memory cache");
            // Callers get a copy, so their changes never reach the cached list.
            return new ArrayList<>(memoryCache.get(key));
        }

        // Load from file
        Path filePath = getFilePath(symbol, timeframe);
        if (!Files.exists(filePath)) {
            System.out.println("📂 No local cache for " + symbol + " " + timeframe);
            // A missing file or a read failure is not cached, so the next call checks the disk
            // again.
            return new ArrayList<>();
        }

        try {
            List<CandleData> candles = readBinaryFile(filePath);
            // The list read from disk is stored as is, and only a copy is returned.
            memoryCache.put(key, candles);
            System.out.println("✅ Loaded " + candles.size() + " candles from local cache: "
                    + symbol + " " + timeframe);
            return new ArrayList<>(candles);
        } catch (IOException e) {
            System.err.println("❌ Failed to load cache: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Save candles to local cache file
     */
    public void saveToCache(String symbol, String timeframe, List<CandleData> candles) {
        // Null or empty input is ignored, so an existing file is never overwritten with zero
        // candles.
        if (candles == null || candles.isEmpty()) return;

        String key = buildKey(symbol, timeframe);
        Path filePath = getFilePath(symbol, timeframe);

        try {
            Files.createDirectories(filePath.getParent());
            // The file is written before the memory entry changes, so a failed write leaves the
            // memory list as it was.
            writeBinaryFile(filePath, symbol, timeframe, candles);

            // Update memory cache
            memoryCache.put(key, new ArrayList<>(candles));

            // Update last sync time
            if (!candles.isEmpty()) {
                lastSyncTime.put(key, candles.get(candles.size() - 1).getTime());
            }

            System.out.println("✅ Saved " + candles.size() + " candles to local cache: "
                    + symbol + " " + timeframe);
        } catch (IOException e) {
            System.err.println("❌ Failed to save cache: " + e.getMessage());
        }
    }

    /**
     * Append new candles to existing cache
     */
    public void appendToCache(String symbol, String timeframe, List<CandleData> newCandles) {
        if (newCandles == null || newCandles.isEmpty()) return;

        // Get existing candles
        List<CandleData> existing = loadFromCache(symbol, timeframe);
        // An empty series gives 0, so every new candle with a positive time is accepted.
        long lastTime = existing.isEmpty() ? 0 : existing.get(existing.size() - 1).getTime();

        // Add only new candles
        List<CandleData> toAppend = new ArrayList<>();
        for (CandleData candle : newCandles) {
            // Candles newer than the stored last one are appended, a candle with the same time
            // replaces the last one, and older candles are dropped. For example, with a last time
            // of 1000, inputs at 1000, 900 and 1060 replace the last candle, skip 900 and append
            // 1060.
            if (candle.getTime() > lastTime) {
                toAppend.add(candle);
            } else if (candle.getTime() == lastTime && !existing.isEmpty()) {
                // Update last candle
                existing.set(existing.size() - 1, candle);
            }
        }

        existing.addAll(toAppend);

        // Keep only max candles
        if (existing.size() > MAX_CANDLES_IN_MEMORY) {
            // Keeps the newest entries. For example, 100005 candles keep indices 5 to 100004,
            // which is exactly 100000 candles.
            existing = new ArrayList<>(existing.subList(existing.size() - MAX_CANDLES_IN_MEMORY,
                    existing.size()));
        }

        // The whole series is rewritten, not only the new tail, because the file has a single
        // header whose count and time range cover every record.
        saveToCache(symbol, timeframe, existing);
        System.out.println("📈 Appended " + toAppend.size() + " new candles to " + symbol + " " + timeframe);
    }

    /**
     * Update last candle (for live tick updates)
     */
    public void updateLastCandle(String symbol, String timeframe, CandleData candle) {
        String key = buildKey(symbol, timeframe);
        List<CandleData> candles = memoryCache.get(key);
        if (candles == null) {
            // The return value is discarded because loadFromCache has already placed the file's
            // list in memoryCache; the entry is read again so that list is edited in place.
            loadFromCache(symbol, timeframe);
            candles = memoryCache.get(key);
        }

        if (candles == null || candles.isEmpty()) {
            // A brand-new series lives only in memory until a save or flushAll writes it.
            List<CandleData> newList = new ArrayList<>();
            newList.add(candle);
            memoryCache.put(key, newList);
            return;
        }

        CandleData last = candles.get(candles.size() - 1);
        // Same time updates the forming candle, a later time opens a new one, and an earlier time
        // is ignored.
        if (candle.getTime() == last.getTime()) {
            candles.set(candles.size() - 1, candle);
        } else if (candle.getTime() > last.getTime()) {
            candles.add(candle);
            if (candles.size() > MAX_CANDLES_IN_MEMORY) {
                // Removing index 0 from an ArrayList shifts every element, which keeps the size at
                // the cap.
                candles.remove(0);
            }
        }
    }

    /**
     * Get last candle timestamp
     */
    public long getLastCandleTime(String symbol, String timeframe) {
        String key = buildKey(symbol, timeframe);
        List<CandleData> candles = memoryCache.get(key);

        // The order of lookup is the memory list, then the last saved time, then the file, and 0
        // when none of them has a candle.
        if (candles != null && !candles.isEmpty()) {
            return candles.get(candles.size() - 1).getTime();
        }

        Long cacheTime = lastSyncTime.get(key);
        if (cacheTime != null) {
            return cacheTime;
        }

        List<CandleData> cached = loadFromCache(symbol, timeframe);
        if (!cached.isEmpty()) {
            return cached.get(cached.size() - 1).getTime();
        }

        return 0;
    }

    /**
     * Get cached candles from memory
     */
    public List<CandleData> getCandlesFromMemory(String symbol, String timeframe) {
        String key = buildKey(symbol, timeframe);
        List<CandleData> candles = memoryCache.get(key);
        // Does not load from disk, so a series that has not been loaded yet returns empty even
        // when its file exists.
        return candles != null ? new ArrayList<>(candles) : new ArrayList<>();
    }

    /**
     * Check if cache exists
     */
    public boolean hasLocalCache(String symbol, String timeframe) {
        Path filePath = getFilePath(symbol, timeframe);
        return Files.exists(filePath);
    }

    /**
     * Clear cache
     */
    public void clearCache(String symbol, String timeframe) {
        String key = buildKey(symbol, timeframe);
        memoryCache.remove(key);
        lastSyncTime.remove(key);

        Path filePath = getFilePath(symbol, timeframe);
        try {
            // The memory entries are removed first, so after a failed delete the next load reads
            // the old file again.
            Files.deleteIfExists(filePath);
            System.out.println("🗑️ Cleared cache for " + symbol + " " + timeframe);
        } catch (IOException e) {
            System.err.println("❌ Failed to clear cache: " + e.getMessage());
        }
    }

    /**
     * Flush all memory cache to disk
     */
    public void flushAll() {
        System.out.println("💾 Flushing all caches to disk...");
        for (Map.Entry<String, List<CandleData>> entry : memoryCache.entrySet()) {
            // A key whose symbol or timeframe contains an underscore splits into more than two
            // parts and is skipped, so it is not written.
            String[] parts = entry.getKey().split("_");
            if (parts.length == 2) {
                // Passes the live list, which saveToCache copies before storing.
                saveToCache(parts[0], parts[1], entry.getValue());
            }
        }
        System.out.println("✅ All caches flushed");
    }

    // ========== BINARY IO ==========

    private void writeBinaryFile(Path path, String symbol, String timeframe,
                                 List<CandleData> candles) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path.toFile());
             FileChannel channel = fos.getChannel()) {

            // Header followed by records, written in one buffer
            ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + candles.size() * RECORD_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.put(MAGIC);
            buffer.putInt(VERSION);

            // Symbol as a zero-padded 32-byte field
            byte[] symbolField = new byte[32];
            byte[] symbolBytes = symbol.getBytes();
            // At most 31 bytes are copied, so the 32-byte field always ends with at least one zero
            // byte.
            System.arraycopy(symbolBytes, 0, symbolField, 0, Math.min(symbolBytes.length, 31));
            buffer.put(symbolField);

            // Timeframe in minutes
            int timeframeMinutes = timeframeToMinutes(timeframe);
            buffer.putInt(timeframeMinutes);
            // The timeframe in minutes and the digit count are written for the header only;
            // readBinaryFile skips both.
            buffer.putInt(getDigits(symbol));
            buffer.putInt(candles.size());
            buffer.putLong(candles.isEmpty() ? 0 : candles.get(0).getTime());
            buffer.putLong(candles.isEmpty() ? 0 : candles.get(candles.size() - 1).getTime());

            // Records
            for (CandleData candle : candles) {
                buffer.putLong(candle.getTime());
                buffer.putDouble(candle.getOpen());
                buffer.putDouble(candle.getHigh());
                buffer.putDouble(candle.getLow());
                buffer.putDouble(candle.getClose());
                // The cast keeps only the low 32 bits of the long volume to fit the 4-byte slot.
                buffer.putInt((int) candle.getVolume());
            }

            // flip sets the limit to the bytes written, so the write stops at the last record.
            buffer.flip();
            channel.write(buffer);
        }
    }

    private List<CandleData> readBinaryFile(Path path) throws IOException {
        List<CandleData> candles = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(path.toFile());
             FileChannel channel = fis.getChannel()) {

            ByteBuffer headerBuffer = ByteBuffer.allocate(HEADER_SIZE);
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            channel.read(headerBuffer);
            headerBuffer.flip();
            // A single read can return fewer bytes than asked for, so a file shorter than the
            // header fails here rather than while parsing.
            if (headerBuffer.remaining() < HEADER_SIZE) {
                throw new IOException("Incomplete file header");
            }

            byte[] magic = new byte[4];
            headerBuffer.get(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Invalid file format - bad magic number");
            }

            int version = headerBuffer.getInt();
            if (version != VERSION) {
                throw new IOException("Unsupported file version: " + version);
            }

            // Skips the 32-byte symbol, 4-byte timeframe and 4-byte digits; the first and last
            // times after the count are never read.
            headerBuffer.position(headerBuffer.position() + 40); // skip symbol, timeframe, digits
            int barCount = headerBuffer.getInt();

            // The record buffer is sized from the header count, so a file with fewer bytes than
            // that fails the check below, and bytes after those records are ignored.
            ByteBuffer recordBuffer = ByteBuffer.allocate(barCount * RECORD_SIZE);
            recordBuffer.order(ByteOrder.LITTLE_ENDIAN);
            channel.read(recordBuffer);
            recordBuffer.flip();
            if (recordBuffer.remaining() < barCount * RECORD_SIZE) {
                throw new IOException("Incomplete candle records");
            }

            for (int i = 0; i < barCount; i++) {
                long time = recordBuffer.getLong();
                double open = recordBuffer.getDouble();
                double high = recordBuffer.getDouble();
                double low = recordBuffer.getDouble();
                double close = recordBuffer.getDouble();
                int volume = recordBuffer.getInt();

                candles.add(new CandleData(time, open, high, low, close, volume));
            }
        }

        return candles;
    }

    // ========== HELPER METHODS ==========

    private String buildKey(String symbol, String timeframe) {
        // The same upper-cased form is used for the file name in getFilePath, so each key matches
        // one file.
        return symbol.toUpperCase() + "_" + timeframe.toUpperCase();
    }

    private Path getFilePath(String symbol, String timeframe) {
        String fileName = symbol.toUpperCase() + "_" + timeframe.toUpperCase() + ".bin";
        return basePath.resolve(fileName);
    }

    private int timeframeToMinutes(String timeframe) {
        switch (timeframe.toUpperCase()) {
            case "M1":  return 1;
            case "M5":  return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1":  return 60;
            case "H4":  return 240;
            case "D1":  return 1440;
            case "W1":  return 10080;
            case "MN1": return 43200;
            // Unknown names fall back to 60, so "M2" is stored as 60 minutes, the same as "H1".
            default:    return 60;
        }
    }

    private int getDigits(String symbol) {
        // Symbols containing JPY get 3 digits, those starting with XAU or XAG get 2, and all
        // others get 5.
        if (symbol.contains("JPY")) return 3;
        if (symbol.startsWith("XAU") || symbol.startsWith("XAG")) return 2;
        return 5;
    }

    public Path getBasePath() {
        return basePath;
    }

    // ========== CANDLE DATA CLASS ==========

    public static class CandleData {
        private final long time;
        private final double open;
        private final double high;
        private final double low;
        private final double close;
        private final long volume;

        public CandleData(long time, double open, double high, double low, double close, long volume) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
            this.volume = volume;
        }

        public long getTime() { return time; }
        public double getOpen() { return open; }
        public double getHigh() { return high; }
        public double getLow() { return low; }
        public double getClose() { return close; }
        public long getVolume() { return volume; }

        /**
         * Treats time as seconds since the epoch and shows it in UTC; a millisecond value would
         * give a date far in the future.
         */
        public LocalDateTime getDateTime() {
            return LocalDateTime.ofInstant(
                    Instant.ofEpochSecond(time),
                    ZoneOffset.UTC);
        }

        @Override
        public String toString() {
            // Prices always print with five decimals, whatever the symbol's digit count.
            return String.format("Candle[%s O=%.5f H=%.5f L=%.5f C=%.5f V=%d]",
                    getDateTime(), open, high, low, close, volume);
        }
    }
}
