/*
 * Builds OHLC candles per symbol and timeframe from bid/ask ticks pushed by a MarketWatch
 * controller, and serves them to chart listeners. The single instance subscribes itself in
 * initialize(controller). After that, each onPriceUpdate stores the tick and advances the forming
 * candle for seven timeframes. It moves finished candles into a capped history, then rebuilds
 * candle lists and posts them to listeners on the JavaFX thread. getAllCandles pads a short
 * history with random seed candles once per symbol/timeframe key, so a read can change stored
 * history. clearAllData removes history, forming candles, ticks and seed flags, so seeding can
 * happen again.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.controller.MarketWatchAreaController;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * Implements PriceUpdateListener so the controller given to initialize(controller) can push every
 * tick into onPriceUpdate.
 */
public class ChartDataManager implements MarketWatchAreaController.PriceUpdateListener {

    /* ---------------- SINGLETON ---------------- */
    private static ChartDataManager instance;
    private static final Object LOCK = new Object();
    private MarketWatchAreaController marketWatchController;

    /**
     * Creates the instance lazily; the null check is repeated inside the lock so a thread that
     * waited on LOCK does not build a second instance.
     */
    public static ChartDataManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ChartDataManager();
                }
            }
        }
        return instance;
    }
    /**
     * Set by either initialize overload; it only guards repeat calls and does not gate tick
     * handling or data retrieval.
     */
    private boolean initialized = false;
    private final CandleAggregator candleAggregator;

    private ChartDataManager() {
        this.candleAggregator = new CandleAggregator();
        System.out.println("✅ ChartDataManager created (MarketWatch Mode)");
    }

    /**
     * Initialize the chart data manager without a MarketWatch controller
     */
    public void initialize() {
        // This overload only sets the flag, so a later initialize(controller) still subscribes
        // because its early return also needs a controller.
        if (initialized) {
            System.out.println("⚠️ ChartDataManager already initialized");
            return;
        }

        System.out.println("🚀 Initializing ChartDataManager (waiting for MarketWatch)...");

        this.initialized = true;
        System.out.println("✅ ChartDataManager initialized (MarketWatch will be set later)");
    }
    public void initialize(MarketWatchAreaController marketWatchController) {
        // Example: after initialize() the flag is true but the controller is null, so this call
        // proceeds; a call with null also leaves the controller null, so a later call with a real
        // controller still gets through.
        if (initialized && this.marketWatchController != null) {
            System.out.println("⚠️ ChartDataManager already initialized with MarketWatch");
            return;
        }

        System.out.println("🚀 Initializing ChartDataManager with MarketWatch...");

        this.marketWatchController = marketWatchController;

        if (marketWatchController != null) {
            // Once a non-null controller is stored, further calls return early, so this instance
            // is registered with only the first controller passed in.
            marketWatchController.addPriceUpdateListener(this);
            System.out.println("✅ Subscribed to MarketWatch price updates");
        } else {
            System.err.println("❌ MarketWatch controller is null!");
        }

        this.initialized = true;
        System.out.println("✅ ChartDataManager initialized successfully");
    }

    private String defaultSymbol = "EURUSD";
    private String defaultTimeframe = "M15";
    public void setDefaultSymbol(String symbol) {
        // A null or empty argument leaves the previous value unchanged.
        if (symbol != null && !symbol.isEmpty()) {
            this.defaultSymbol = symbol;
            System.out.println("✅ Default symbol set to: " + symbol);
        }
    }

    public void setDefaultTimeframe(String timeframe) {
        if (timeframe != null && !timeframe.isEmpty()) {
            this.defaultTimeframe = timeframe;
            System.out.println("✅ Default timeframe set to: " + timeframe);
        }
    }
    /**
     * Registered listeners are kept; because seed flags are removed, the next getAllCandles for
     * any key generates seed candles again.
     */
    public void clearAllData() {
        historicalData.clear();
        currentCandles.clear();
        lastTicks.clear();
        seedDataGenerated.clear();
        System.out.println("✅✅✅ All cached data cleared (fake candles removed)");
    }

    /* ---------------- DATA STORAGE ---------------- */
    // Historical candles by symbol and timeframe
    private final Map<String, Map<String, List<OhlcData>>> historicalData = new ConcurrentHashMap<>();

    // Current forming candle by symbol and timeframe
    private final Map<String, Map<String, CurrentCandle>> currentCandles = new ConcurrentHashMap<>();

    // Current tick price by symbol
    private final Map<String, TickData> lastTicks = new ConcurrentHashMap<>();

    // Listeners
    private final List<DataUpdateListener> listeners = new CopyOnWriteArrayList<>();

    // Symbol/timeframe keys that already received seed candles
    private final Map<String, Boolean> seedDataGenerated = new ConcurrentHashMap<>();
    /**
     * Target history length per symbol/timeframe; getAllCandles tops up with seed candles when
     * fewer than this are stored.
     */
    private static final int MINIMUM_CANDLES_FOR_DISPLAY = 100;

    /* ---------------- PRICE UPDATE HANDLER ---------------- */
    @Override
    public void onPriceUpdate(String symbol, double bid, double ask, long timestamp) {
        // Blank symbols are dropped before any state changes, so no map gets a null or empty key.
        if (symbol == null || symbol.isEmpty()) return;

        // Convert bid/ask to single price
        double midPrice = (bid + ask) / 2.0;

        // Store last tick
        lastTicks.put(symbol, new TickData(symbol, bid, ask, midPrice, timestamp));

        // Update all timeframes
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1"};
        // Every tick feeds all seven timeframes, so one tick is counted once in each timeframe's
        // forming candle.
        for (String tf : timeframes) {
            updateCandleForTimeframe(symbol, tf, midPrice, timestamp);
        }

        // Notify listeners
        notifyListeners(symbol);
    }

    /**
     * The first tick for a timeframe opens a candle at that tick's time and price. Candles are not
     * aligned to clock boundaries. Example for M1: a candle opened at 10:00:30 absorbs a tick at
     * 10:01:29. A tick at 10:01:30 closes it into history and opens a new candle at 10:01:30 with
     * that tick's price.
     */
    private void updateCandleForTimeframe(String symbol, String timeframe, double price, long timestamp) {
        Map<String, CurrentCandle> symbolCandles = currentCandles.computeIfAbsent(symbol, k -> new ConcurrentHashMap<>());
        CurrentCandle current = symbolCandles.get(timeframe);

        if (current == null || shouldStartNewCandle(current, timeframe, timestamp)) {
            // Save old candle if exists
            if (current != null) {
                addHistoricalCandle(symbol, timeframe, current.close(timestamp));
            }

            // Create new candle
            symbolCandles.put(timeframe, new CurrentCandle(symbol, timeframe, price, timestamp));
        } else {
            // Update current candle
            current.update(price, timestamp);
        }
    }
    /**
     * Example: for M15 (900000 ms), a tick exactly 900000 ms after openTime starts a new candle,
     * and one ms earlier it updates the current one.
     */
    private boolean shouldStartNewCandle(CurrentCandle candle, String timeframe, long timestamp) {
        long duration = getTimeframeMillis(timeframe);
        return (timestamp - candle.getOpenTime()) >= duration;
    }

    /**
     * Unknown timeframes fall back to 15 minutes, matching the fallback in getTimeframeMinutes, so
     * tick aggregation and seed spacing agree.
     */
    private long getTimeframeMillis(String timeframe) {
        return switch (timeframe) {
            case "M1" -> 60 * 1000L;
            case "M5" -> 5 * 60 * 1000L;
            case "M15" -> 15 * 60 * 1000L;
            case "M30" -> 30 * 60 * 1000L;
            case "H1" -> 60 * 60 * 1000L;
            case "H4" -> 4 * 60 * 60 * 1000L;
            case "D1" -> 24 * 60 * 60 * 1000L;
            default -> 15 * 60 * 1000L;
        };
    }

    /**
     * Nested containers are created on demand. History is kept oldest first; each call adds one
     * candle, so a single removal from the front holds the list at 5000.
     */
    private void addHistoricalCandle(String symbol, String timeframe, OhlcData candle) {
        List<OhlcData> candles = historicalData
                .computeIfAbsent(symbol, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(timeframe, k -> new CopyOnWriteArrayList<>());

        // Locks the same list that getAllCandles locks for seed insertion and slicing, so the add
        // and trim are not interleaved with those steps.
        synchronized (candles) {
            candles.add(candle);

            // Keep only last 5000 candles
            if (candles.size() > 5000) {
                candles.remove(0);
            }
        }
    }

    /* ---------------- DATA RETRIEVAL ---------------- */
    public List<OhlcData> getAllCandles(String symbol, String timeframe, int requestedCount) {
        // Key that marks a symbol/timeframe pair as seeded, e.g. "EURUSD_M15".
        String key = symbol + "_" + timeframe;

        // Held across check, generation and flag set so two callers cannot both seed the same key;
        // locking the map itself keeps it separate from the list locks.
        synchronized (seedDataGenerated) {
        // A key with 100 or more stored candles is never flagged, so this check is repeated on
        // each call but creates nothing.
        if (!seedDataGenerated.getOrDefault(key, false)) {
            // ✅ שלב 1: בדוק אם כבר יש נתונים - אם יש, אל תיצור seed!
            Map<String, List<OhlcData>> symbolData = historicalData.get(symbol);
            List<OhlcData> existingCandles = (symbolData != null) ? symbolData.get(timeframe) : null;

            int existingCount = (existingCandles != null) ? existingCandles.size() : 0;

            // ✅ שלב 2: צור seed רק אם באמת אין מספיק נתונים
            if (existingCount < MINIMUM_CANDLES_FOR_DISPLAY) {
                // Example: 30 stored candles means 70 seed candles are generated, ending before the
                // oldest stored one.
                LocalDateTime seedEnd = existingCount > 0 ? existingCandles.get(0).getTime() : LocalDateTime.now();
                // Passing an empty list means the walk always starts from getBasePriceForSymbol,
                // i.e. the last tick's mid price if one exists.
                List<OhlcData> seedCandles = generateSeedCandles(symbol, timeframe, MINIMUM_CANDLES_FOR_DISPLAY - existingCount, new ArrayList<>(), seedEnd);

                // ✅ שלב 3: הוסף את ה-seed לתחילת הרשימה
                if (symbolData == null) {
                    symbolData = new ConcurrentHashMap<>();
                    historicalData.put(symbol, symbolData);
                }

                if (existingCandles == null) {
                    existingCandles = new CopyOnWriteArrayList<>();
                    symbolData.put(timeframe, existingCandles);
                }

                synchronized (existingCandles) {
                    // Inserting at index 0 keeps history oldest first, with seeds ahead of real
                    // candles.
                    existingCandles.addAll(0, seedCandles);
                }

                seedDataGenerated.put(key, true);
                System.out.println("📊 Stored " + seedCandles.size() + " seed candles PERMANENTLY for " + symbol + " " + timeframe);
            }
        }
        }

        // ✅ שלב 4: כעת החזר את כל הנתונים (ללא יצירת seed נוסף!)
        List<OhlcData> allCandles = new ArrayList<>();
        Map<String, List<OhlcData>> symbolData = historicalData.get(symbol);
        if (symbolData != null) {
            List<OhlcData> historical = symbolData.get(timeframe);
            if (historical != null) {
                // ✅ ודא שאנחנו לא מקבלים יותר מדי נתונים
                synchronized (historical) {
                    // Example: 5000 stored and 500 requested gives start 4500, copying the last
                    // 500; with 80 stored, start clamps to 0 and all 80 are copied.
                    int totalSize = historical.size();
                    int start = Math.max(0, totalSize - requestedCount);
                    allCandles.addAll(historical.subList(start, totalSize));
                }
            }
        }

        // הוסף נר נוכחי
        Map<String, CurrentCandle> symbolCurrent = currentCandles.get(symbol);
        if (symbolCurrent != null) {
            CurrentCandle current = symbolCurrent.get(timeframe);
            if (current != null) {
                // The forming candle is appended after history, so the list can hold
                // requestedCount + 1 entries, newest last.
                allCandles.add(current.toOhlcData());
            }
        }

        return allCandles;
    }
    /**
     * Random walk: each candle opens near the previous close, and its range scales with the
     * current price. Timestamps step back from end, spaced one timeframe apart. Example at base
     * 1.16: volatility is 0.000348. The open lies within ±0.000174 of the base. High and low each
     * lie up to 0.000174 away from the open.
     */
    private List<OhlcData> generateSeedCandles(String symbol, String timeframe, int count, List<OhlcData> existingSeed, LocalDateTime end) {
        List<OhlcData> candles = new ArrayList<>();
        double basePrice = getBasePriceForSymbol(symbol);

        // ✅ שלב 1: בדוק אם כבר יש seed - אם כן, השתמש בו
        if (!existingSeed.isEmpty()) {
            basePrice = existingSeed.get(0).getOpen();
        }

        long currentTime = System.currentTimeMillis();
        long timeframeMs = getTimeframeMillis(timeframe);

        Random random = new Random();

        // Counting down stamps the first candle count periods before end and the last one a single
        // period before end.
        for (int i = count; i > 0; i--) {
            // Recomputed each step from the walked price, so the range tracks drift in the price.
            double volatility = basePrice * 0.0003;
            double open = basePrice + (random.nextDouble() - 0.5) * volatility;
            double high = open + random.nextDouble() * volatility * 0.5;
            double low = open - random.nextDouble() * volatility * 0.5;
            // Because close is drawn between low and high, and low <= open <= high, every seed
            // candle is internally consistent.
            double close = low + random.nextDouble() * (high - low);

            candles.add(new OhlcData(
                    end.minusMinutes(i * getTimeframeMinutes(timeframe)),
                    open, high, low, close, 100 + random.nextInt(500)
            ));

            // Chains candles so the next open starts from this close.
            basePrice = close;
        }

        return candles;
    }

    /**
     * A stored tick for the symbol wins over the fixed table; symbols missing from both fall back
     * to 1.0.
     */
    private double getBasePriceForSymbol(String symbol) {
        TickData lastTick = lastTicks.get(symbol);
        if (lastTick != null) {
            return lastTick.midPrice;
        }
        return switch (symbol) {
            case "EURUSD" -> 1.16;
            case "GBPUSD" -> 1.38;
            case "USDJPY" -> 110.00;
            case "XAUUSD" -> 1800.0;
            case "BTCUSDE" -> 50000.0;
            case "ETHUSDE" -> 3000.0;
            default -> 1.0;
        };
    }

    /**
     * Minute counterpart of getTimeframeMillis, used to space seed timestamps.
     */
    private int getTimeframeMinutes(String timeframe) {
        return switch (timeframe) {
            case "M1" -> 1;
            case "M5" -> 5;
            case "M15" -> 15;
            case "M30" -> 30;
            case "H1" -> 60;
            case "H4" -> 240;
            case "D1" -> 1440;
            default -> 15;
        };
    }

    /* ---------------- LISTENER MANAGEMENT ---------------- */
    public void addDataListener(DataUpdateListener listener) {
        // Duplicates are detected with contains, so a listener added twice is notified once per
        // update.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDataListener(DataUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * For each timeframe, rebuilds up to 500 history candles plus the forming candle through
     * getAllCandles, which can trigger seeding. It then posts one task per listener. Example: two
     * listeners give 14 queued tasks per tick. The forming candle is both the last list element
     * and the separate argument.
     */
    private void notifyListeners(String symbol) {
        if (listeners.isEmpty()) return;

        // Notify all timeframes
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1"};

        for (String timeframe : timeframes) {
            List<OhlcData> candles = getAllCandles(symbol, timeframe, 500);
            OhlcData currentCandle = null;

            Map<String, CurrentCandle> symbolCurrent = currentCandles.get(symbol);
            if (symbolCurrent != null) {
                CurrentCandle current = symbolCurrent.get(timeframe);
                if (current != null) {
                    currentCandle = current.toOhlcData();
                }
            }

            // The lambdas need effectively final captures, and currentCandle is reassigned above.
            final OhlcData finalCurrentCandle = currentCandle;
            final List<OhlcData> finalCandles = candles;
            for (DataUpdateListener listener : listeners) {

                Platform.runLater(() -> {
                    try {
                        // Exceptions are caught inside each task and logged, so a failing listener
                        // does not stop the other queued notifications.
                        listener.onDataUpdate(symbol, timeframe, finalCandles, finalCurrentCandle);
                    } catch (Exception e) {
                        System.err.println("❌ Error notifying listener: " + e.getMessage());
                    }
                });
            }
        }
    }

    /* ---------------- INNER CLASSES ---------------- */
    static class CandleAggregator {
    }

    /**
     * Snapshot of one tick; within this class only midPrice is read, by getBasePriceForSymbol.
     */
    static class TickData {
        final String symbol;
        final double bid;
        final double ask;
        final double midPrice;
        final long timestamp;

        TickData(String symbol, double bid, double ask, double midPrice, long timestamp) {
            this.symbol = symbol;
            this.bid = bid;
            this.ask = ask;
            this.midPrice = midPrice;
            this.timestamp = timestamp;
        }
    }

    /**
     * Mutable candle being formed for one symbol/timeframe; volume counts ticks received, not
     * traded size.
     */
    static class CurrentCandle {
        private final String symbol;
        private final String timeframe;
        private double open;
        private double high;
        private double low;
        private double close;
        private final long openTime;
        private long closeTime;
        private int volume = 0;

        CurrentCandle(String symbol, String timeframe, double price, long timestamp) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.open = price;
            this.high = price;
            this.low = price;
            this.close = price;
            this.openTime = timestamp;
            this.closeTime = timestamp;
            // Volume starts at 1 because the opening tick is counted.
            this.volume = 1;
        }

        void update(double price, long timestamp) {
            if (price > high) high = price;
            if (price < low) low = price;
            close = price;
            closeTime = timestamp;
            volume++;
        }

        /**
         * The returned OhlcData is stamped with openTime, not closeTime.
         */
        OhlcData close(long timestamp) {
            this.closeTime = timestamp;
            return toOhlcData();
        }

        /**
         * Copies current values into a new OhlcData stamped at openTime in the system zone, so
         * later updates do not change the returned object.
         */
        OhlcData toOhlcData() {
            return new OhlcData(
                    LocalDateTime.ofInstant(Instant.ofEpochMilli(openTime), ZoneId.systemDefault()),
                    open, high, low, close, volume
            );
        }

        long getOpenTime() {
            return openTime;
        }
    }

    /**
     * Implementations are called on the JavaFX application thread via Platform.runLater.
     */
    public interface DataUpdateListener {
        void onDataUpdate(String symbol, String timeframe, List<OhlcData> candles, OhlcData currentCandle);
    }
}
