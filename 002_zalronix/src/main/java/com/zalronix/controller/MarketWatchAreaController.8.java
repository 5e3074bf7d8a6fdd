package com.zalronix.controller;
import com.zalronix.chart.connection.BrokerConfig;
import com.zalronix.chart.connection.SymbolDataService;
import com.zalronix.chart.connection.TradingIntegrationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class MarketWatchAreaController implements Initializable {
    
    private static MarketWatchAreaController instance;
    
    /** Set via setParentMainController. */
    private MainController parentMainController;
    
    private volatile boolean isTimerRunning = false;
    
    // Allow price updates flag (enabled in startPriceUpdates)
    private volatile boolean allowPriceUpdates = false;
    
    // Start timestamp and safety period after price updates are started
    private volatile long priceStartTimestamp = 0;
    /**
     * Starts true so prices are in the safety period until startPriceUpdates' timer clears it. It
     * is volatile because that timer thread writes it.
     */
    private volatile boolean isInPriceSafetyPeriod = true;
    
    // Last valid mid price per symbol
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
    
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TableColumn<MarketWatchItem, String> trendColumn; // Trend indicator
    @FXML private TableColumn<MarketWatchItem, String> symbolColumn;
    @FXML private TableColumn<MarketWatchItem, Double> bidColumn;
    @FXML private TableColumn<MarketWatchItem, Double> askColumn;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;
    
    private Timeline clockTimeline;
    private ObservableList<MarketWatchItem> marketData;
    private Timer priceUpdateTimer;
    
    private final SymbolDataService symbolDataService = SymbolDataService.getInstance();
    
    private AnimationTimer tickChartTimer;
    private PriceUpdateListener tickChartListener;
    private PriceUpdateListener oneClickListener;
    private ListChangeListener<MarketWatchItem> quickRowListener;
    private ObservableList<MarketWatchItem> quickWatchedList;
    private Stage popupPricesStage;
    
    // Column visibility toggling
    @FXML
    private void toggleTimeColumn() {
        if (timeColumn != null) {
            timeColumn.setVisible(!timeColumn.isVisible());
            // Rearranging reads the new visibility, so it must follow the toggle, and saving comes
            // last to store the final layout.
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }
    
    // Auto Arrange Columns: rebuilds the column order, keeping only the visible optional columns
    @FXML
    private void handleAutoArrangeColumns() {
        // Rebuilt order is trend, symbol, bid, ask, then spread, high/low and time when visible.
        // Trend, symbol, bid and ask are added regardless of visibility. Low follows high's
        // visibility, not its own.
        if (marketWatchTable != null) {
            // Clear all columns
            marketWatchTable.getColumns().clear();
            
            // Add the columns back in standard order
            if (trendColumn != null) marketWatchTable.getColumns().add(trendColumn);
            marketWatchTable.getColumns().addAll(symbolColumn, bidColumn, askColumn);
            
            if (spreadColumn != null && spreadColumn.isVisible()) {
                marketWatchTable.getColumns().add(spreadColumn);
            }
            if (highColumn != null && highColumn.isVisible()) {
                marketWatchTable.getColumns().addAll(highColumn, lowColumn);
            }
            if (timeColumn != null && timeColumn.isVisible()) {
                marketWatchTable.getColumns().add(timeColumn);
            }
        }
    }
    
    // Toggle Grid Lines
    @FXML
    private void toggleGridLines() {
        if (marketWatchTable != null) {
            String current = marketWatchTable.getStyle();
            // Replaces the whole inline style, so any other inline rules on the table are dropped
            // on each toggle.
            if (current != null && current.contains("-fx-grid-lines-visible: false")) {
                marketWatchTable.setStyle("");
            } else {
                marketWatchTable.setStyle("-fx-grid-lines-visible: false;");
            }
        }
    }
    
    // Popup Prices
    @FXML
    private void handlePopupPrices() {
        togglePopupPrices();
    }
    
    /**
     * Each handle is nulled after stopping, so repeated calls are no-ops. quickRowListener itself
     * stays set.
     */
    public void stopUpdates() {
        if (clockTimeline != null) {
            clockTimeline.stop();
            clockTimeline = null;
        }
        if (tickChartTimer != null) {
            tickChartTimer.stop();
            tickChartTimer = null;
        }
        if (tickChartListener != null) {
            removePriceUpdateListener(tickChartListener);
            tickChartListener = null;
        }
        if (oneClickListener != null) {
            removePriceUpdateListener(oneClickListener);
            oneClickListener = null;
        }
        if (quickWatchedList != null && quickRowListener != null) {
            quickWatchedList.removeListener(quickRowListener);
            quickWatchedList = null;
        }
        if (popupPricesStage != null) {
            popupPricesStage.close();
            popupPricesStage = null;
        }
        System.out.println("\ud83d\uded1 MarketWatch updates stopped");
    }
    
    public void stopPriceUpdates() {
        System.out.println("\u23f8\ufe0f MarketWatchAreaController: Stopping price updates...");
        try {
            if (priceUpdateTimer != null) {
                try {
                    // A cancelled Timer cannot be reused. Nulling it lets startPriceUpdateTimer
                    // create a fresh one.
                    priceUpdateTimer.cancel();
                    priceUpdateTimer.purge();
                    priceUpdateTimer = null;
                    System.out.println("\u2705 Price update timer cancelled");
                } catch (Exception e) {
                    System.err.println("\u26a0\ufe0f Error cancelling timer: " + e.getMessage());
                }
            }
            
            System.out.println("\u2705 Price updates stopped successfully");
        } catch (Exception e) {
            System.err.println("\u274c Error stopping price updates: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Refresh Market Watch items from the cached price quotes.
     */
    private void refreshMarketWatchFromCache() {
        if (marketData == null || marketData.isEmpty()) return;
        
        for (MarketWatchItem item : marketData) {
            if (item == null) continue;
            String symbol = item.getSymbol();
            if (symbol == null || symbol.isEmpty()) continue;
            
            TradingIntegrationManager.PriceQuote quote = null;
            try {
                quote = TradingIntegrationManager.getInstance().getPriceQuote(symbol);
            } catch (Exception ignored) {
            }
            
            // A failing lookup is treated as no quote. Non-positive bid or ask leaves the row as
            // it was.
            if (quote == null || quote.bid <= 0 || quote.ask <= 0) {
                continue;
            }
            
            final double bid = quote.bid;
            final double ask = quote.ask;
            item.setBid(bid);
            item.setAsk(ask);
            item.lastUpdateTime = System.currentTimeMillis();
            
            // The spread is filled in only once, while it is not yet positive. After that, later
            // quotes do not overwrite it. A positive quote spread is preferred over a computed
            // one.
            if (item.getSpread() <= 0) {
                final double spread;
                if (quote.spread != null && quote.spread > 0) {
                    spread = quote.spread;
                } else {
                    double calculatedSpread = calculateSpread(bid, ask, getSymbolDigits(symbol));
                    spread = validateAndCorrectSpread(symbol, calculatedSpread);
                }
                item.setSpread(spread);
            }
            
            // Keep time column updated.
            try {
                item.setTime(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            } catch (Exception ignored) {
            }
            // Set lastUpdateTime again via reflection.
            try {
                // getDeclaredField looks only at the runtime class. Any failure is ignored, and
                // the direct assignment above still stands.
                java.lang.reflect.Field f = item.getClass().getDeclaredField("lastUpdateTime");
                f.setAccessible(true);
                f.setLong(item, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
    }
    
    public void startPriceUpdates() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\u25b6\ufe0f STARTING MARKET WATCH PRICE UPDATES");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Allow price updates to be processed
        this.allowPriceUpdates = true;
        System.out.println("\u2705 Price processing ENABLED");
        
        // Record start timestamp but don't reset prices
        this.priceStartTimestamp = System.currentTimeMillis();
        this.isInPriceSafetyPeriod = true;
        System.out.println("\ud83d\udee1\ufe0f STARTUP SAFETY: Price safety period activated for 5 seconds");
        System.out.println("\ud83d\udcb0 V2.9: Keeping existing prices - no reset!");
        
        // After 5 seconds, remove safety period restriction
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                isInPriceSafetyPeriod = false;
                System.out.println("\u2705 STARTUP SAFETY: Price safety period ended - normal processing resumed");
            }
        }, 5000); // 5 seconds
        
        System.out.println("\ud83d\udce1 Prices will be received via WebSocket from Broker Admin");
        
        // Load the saved state if no symbols are present yet
        if (marketData == null || marketData.isEmpty()) {
            System.out.println("\ud83d\udd04 V16: No symbols in Market Watch - loading saved state...");
            loadMarketWatchState();
        } else {
            System.out.println("\u2705 V16: Market Watch already has " + marketData.size() + " symbols");
        }
        
        // Ensure table is bound to marketData (may not be bound yet)
        if (marketWatchTable != null && marketData != null) {
            // Reference comparison: the table is rebound only when it holds a different list
            // object.
            if (marketWatchTable.getItems() != marketData) {
                System.out.println("\ud83d\udd17 V16: Binding table to marketData (" + marketData.size() + " items)");
                marketWatchTable.setItems(marketData);
            }
        }
        
        // No timer-based price updates; prices come only from WebSocket
        if (priceUpdateTimer != null) {
            try { priceUpdateTimer.cancel(); } catch (Exception ignored) {}
            priceUpdateTimer = null;
        }
        isTimerRunning = true;
        System.out.println("\u2705 V16: Price updates via WebSocket ONLY (no timer refresh)");
        
        System.out.println("\u2705 Market Watch price updates ACTIVE (WebSocket mode)");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Fetch latest prices only once per session
        if (!initialPriceFetchDone) {
            initialPriceFetchDone = true;
            fetchLatestPricesFromBrokerAdmin();
        } else {
            System.out.println("\u23ed\ufe0f Skipping price fetch \u2014 already done on first login");
        }
        
        System.out.println("\u25b6\ufe0f Market Watch STARTED");
    }
    
    /** Cached Broker Admin base URL. */
    private static String resolvedBrokerAdminUrl = null;
    
    /** Set to true after the first startPriceUpdates() so the price fetch is not repeated. */
    private static volatile boolean initialPriceFetchDone = false;
    
    /** Broker ID set explicitly; takes precedence over BrokerConfig. */
    private volatile Long currentBrokerId = null;

    /**
     * Resolves the Broker Admin HTTP base URL: the explicit API endpoint when the bridge data is loaded,
     * otherwise derived from the WebSocket URL (ws -> http, wss -> https). Falls back to localhost.
     */
    private static String getBrokerAdminUrl() {
        // Only a URL actually derived from bridge data is cached in this static field. Localhost
        // fallbacks are returned uncached, so later calls try the bridge again.
        if (resolvedBrokerAdminUrl != null) {
            return resolvedBrokerAdminUrl;
        }
        try {
            com.zalronix.chart.connection.ChartBridgeData bridge = com.zalronix.chart.connection.ChartBridgeData.getInstance();
            if (bridge.isLoaded()) {
                String explicitApi = bridge.getApiEndpoint();
                if (explicitApi != null && !explicitApi.isEmpty()) {
                    resolvedBrokerAdminUrl = explicitApi;
                    return resolvedBrokerAdminUrl;
                }
            }
            String ws = bridge.getWebSocketUrl();
            if (ws == null || ws.isBlank()) {
                return "http://localhost:8081";
            }
            URI u = URI.create(ws.trim());
            String scheme = u.getScheme();
            if (scheme == null) {
                scheme = "ws";
            }
            String httpScheme = scheme.equalsIgnoreCase("wss") ? "https" : "http";
            String host = u.getHost();
            int port = u.getPort();
            if (host == null) {
                return "http://localhost:8081";
            }
            resolvedBrokerAdminUrl = httpScheme + "://" + host + (port > 0 ? ":" + port : "");
            return resolvedBrokerAdminUrl;
        } catch (Exception e) {
            return "http://localhost:8081";
        }
    }
    
    /** Resolve broker ID: use explicitly set value, then fall back to BrokerConfig. */
    private long resolveBrokerId() {
        Long explicit = currentBrokerId;
        // An explicit ID counts only when positive. A BrokerConfig failure resolves to 0.
        if (explicit != null && explicit > 0) return explicit;
        try { return BrokerConfig.getInstance().getBrokerId(); } catch (Exception e) { return 0L; }
    }
    
    /**
     * Fetches the last H1 bar for every Market Watch symbol from the Broker Admin history API
     * and seeds bid/ask/high/low from it. Called once per app session (guarded by initialPriceFetchDone).
     */
    private void fetchLatestPricesFromBrokerAdmin() {
        if (marketData == null || marketData.isEmpty()) {
            System.out.println("\u26a0\ufe0f V35: No symbols in MarketWatch - skipping price fetch");
            return;
        }
        
        // Collect all symbols to fetch
        java.util.List<String> symbols = new java.util.ArrayList<>();
        for (MarketWatchItem item : marketData) {
            symbols.add(item.getSymbol());
        }
        
        System.out.println("\ud83d\udce1 V35: Fetching latest prices for " + symbols.size() + " symbols from history API...");
        
        new Thread(() -> {
            int successCount = 0;
            int failCount = 0;
            
            String detectedBase = detectBrokerAdminUrl();
            if (detectedBase == null) {
                System.err.println("\u26a0\ufe0f V35: Cannot connect to Broker Admin on 8081 or 8080");
                return;
            }
            System.out.println("\ud83d\udce1 V35: Using Broker Admin at: " + detectedBase);
            
            for (String symbol : symbols) {
                try {
                    // Use the H1 timeframe with count=1 to get the last bar
                    String urlStr = String.format("%s/api/history/last?brokerId=%d&symbol=%s&timeframe=H1&count=1",
                            detectedBase, resolveBrokerId(), URLEncoder.encode(symbol, StandardCharsets.UTF_8));
                    
                    HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                    conn.setRequestMethod("GET");
                    // Each symbol waits at most 3 s to connect and 5 s to read, so one stalled
                    // symbol delays the rest by up to 8 s.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(5000);
                    
                    int code = conn.getResponseCode();
                    // On a non-200 status the body is not read and the symbol counts as a failure.
                    if (code != 200) {
                        System.err.println("\u26a0\ufe0f V35: " + symbol + " API returned " + code);
                        failCount++;
                        continue;
                    }
                    
                    StringBuilder json = new StringBuilder();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) json.append(line);
                    }
                    
                    String body = json.toString();
                    // Logs the first body only while nothing has been counted yet. A 200 response
                    // with no usable close counts as neither success nor failure, so the next body
                    // is logged too.
                    if (successCount == 0 && failCount == 0) {
                        System.out.println("\ud83d\udce1 V35: First API response (" + symbol + "): " + body.substring(0, Math.min(300, body.length())));
                    }
                    
                    // Parse close, high, low from the JSON array of bars
                    double close = extractLastCloseFromHistory(body);
                    double high  = extractLastHighFromHistory(body);
                    double low   = extractLastLowFromHistory(body);
                    
                    // A close of 0 means the bar was missing or unparseable. The symbol is then
                    // left untouched and uncounted.
                    if (close > 0) {
                        // Estimate Bid/Ask from close price
                        double spreadSim = (close > 100) ? 0.1 : (close > 10) ? 0.01 : 0.0001;
                        double bid = close;
                        double ask = close + spreadSim;
                        final String s = symbol;
                        final double finalBid = bid;
                        final double finalAsk = ask;
                        final double finalHigh = high;
                        final double finalLow = low;
                        
                        updatePriceCache(s, finalBid, finalAsk);
                        // Stores the mid of the estimated quote, e.g. (1.1640 + 1.1641) / 2 =
                        // 1.16405. The map is concurrent because this runs on the fetcher thread.
                        lastValidPrices.put(s, (finalBid + finalAsk) / 2.0);
                        
                        // Row changes go through the FX thread because marketData backs the table.
                        // Only the first row with a matching symbol is updated. High and low are
                        // kept unchanged when the bar lacked them.
                        Platform.runLater(() -> {
                            if (marketData != null) {
                                for (MarketWatchItem item : marketData) {
                                    if (item.getSymbol().equals(s)) {
                                        item.setBid(finalBid);
                                        item.setAsk(finalAsk);
                                        if (finalHigh > 0) item.setHigh(finalHigh);
                                        if (finalLow > 0)  item.setLow(finalLow);
                                        // Set spread
                                        double sp = calculateSpread(finalBid, finalAsk, getSymbolDigits(s));
                                        item.setSpread(validateAndCorrectSpread(s, sp));
                                        item.lastUpdateTime = System.currentTimeMillis();
                                        break;
                                    }
                                }
                            }
                        });
                        successCount++;
                    }
                    
                } catch (Exception e) {
                    System.err.println("\u26a0\ufe0f V35: Error fetching " + symbol + ": " + e.getMessage());
                    failCount++;
                }
            }
            
            final int finalSuccess = successCount;
            final int finalFail = failCount;
            // Queued after all per-symbol row updates, which run in posting order, so the refresh
            // and summary follow them.
            Platform.runLater(() -> {
                if (marketWatchTable != null) marketWatchTable.refresh();
                System.out.println("\u2705 V35: Updated " + finalSuccess + "/" + symbols.size() + " symbols with latest prices (failed: " + finalFail + ")");
            });
        }, "HistoryPricesFetcher").start();
    }
    
    /** Probe the resolved and common local Broker Admin URLs; returns the first that responds, else the resolved URL. */
    private String detectBrokerAdminUrl() {
        // Probes the resolved URL, then localhost 8081 and 8080, each with 2 s connect and 2 s
        // read limits, up to about 12 s in total. The first 200 response wins. If none answers,
        // the resolved URL is returned anyway.
        String fromBridge = getBrokerAdminUrl();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(fromBridge + "/api/trading/test").openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            if (c.getResponseCode() == 200) return fromBridge;
        } catch (Exception ignored) {}
        for (String base : new String[]{ "http://localhost:8081", "http://localhost:8080" }) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/trading/test").openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(2000);
                c.setReadTimeout(2000);
                if (c.getResponseCode() == 200) return base;
            } catch (Exception ignored) {}
        }
        return fromBridge;
    }
    
    /** Parse the "close" value from the LAST bar in the history JSON array. */
    private double extractLastCloseFromHistory(String json) {
        return extractLastFieldFromHistory(json, "close");
    }
    
    /** Parse the "high" value from the LAST bar in the history JSON array. */
    private double extractLastHighFromHistory(String json) {
        return extractLastFieldFromHistory(json, "high");
    }
    
    /** Parse the "low" value from the LAST bar in the history JSON array. */
    private double extractLastLowFromHistory(String json) {
        return extractLastFieldFromHistory(json, "low");
    }
    
    /**
     * Returns the value after the last "<field>": key, falling back to the last "<field>Price":
     * key, so with several bars the most recent one wins. The key includes the closing quote and
     * colon, so "closeTime" never matches "close". Leading spaces and quotes are skipped, and then
     * only digits, '.' and '-' are taken: "close":1.1640} gives 1.1640. Returns 0 when the key is
     * missing or the text does not parse, and callers treat 0 as "no value".
     */
    private double extractLastFieldFromHistory(String json, String field) {
        try {
            // Handle both "close":1.1640 and "closePrice":1.1640 variants
            String needle = "\"" + field + "\":";
            // Find the LAST occurrence (last bar in the array = most recent)
            int lastIndex = json.lastIndexOf(needle);
            if (lastIndex == -1) {
                // Try with "Price" suffix
                needle = "\"" + field + "Price\":";
                lastIndex = json.lastIndexOf(needle);
            }
            if (lastIndex == -1) return 0;
            int start = lastIndex + needle.length();
            while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '"')) start++;
            int end = start;
            while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '.' || json.charAt(end) == '-')) end++;
            if (end == start) return 0;
            return Double.parseDouble(json.substring(start, end));
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Direct MT5 connection is disabled; only logs that prices come via WebSocket.
     */
    private void initializeDirectMT5Connection() {
        System.out.println("\u2139\ufe0f DirectMT5Connection: DISABLED (using WebSocket integration only)");
    }
    
    /**
     * Schedules updatePricesIfNeeded every second, unless a timer already exists.
     */
    private void startPriceUpdateTimer() {
        try {
            // At most one timer exists; a second call does nothing until the timer is cancelled
            // and nulled.
            if (priceUpdateTimer != null) {
                return;
            }
            
            priceUpdateTimer = new Timer("PriceUpdateTimer", true);
            
            // Run every 1 second
            priceUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Catching here matters because an exception escaping a TimerTask kills the
                    // Timer thread and cancels all further runs.
                    try {
                        updatePricesIfNeeded();
                    } catch (Exception e) {
                        System.err.println("\u26a0\ufe0f Error in price update task: " + e.getMessage());
                    }
                }
            }, 1000, 1000);
            
            System.out.println("\u2705 Price update timer scheduled");
        } catch (Exception e) {
            System.err.println("\u274c Failed to start price update timer: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Called by the price update timer; intentionally does nothing.
     */
    private void updatePricesIfNeeded() {
    }

    public void shutdown() {
        System.out.println("\ud83d\uded1 MarketWatchAreaController: Shutting down...");
        
        // Stop all updates and timers
        stopUpdates();
        stopPriceUpdates();
    }
    
    public void setParentMainController(MainController mainController) {
        this.parentMainController = mainController;
    }

    /**
     * Double-click handling is configured in the row factory; this method only logs that.
     */
    public void installStableDoubleClickForOrderDialog() {
        System.out.println("[MarketWatch] \u2705 Double-click already configured in RowFactory");
    }
    
    // Hide the selected symbol unless it is in use
    private void hideSelectedSymbol() {
        if (marketWatchTable == null || marketData == null) return;
        
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getSymbol() == null) return;
        
        String symbol = selected.getSymbol();

        // Symbols with positions, pending orders or an open chart stay listed.
        if (symbolIsInUse(symbol)) {
            showStyledAlert("Market Watch", "This symbol has open positions, pending orders or an open chart and cannot be hidden.");
            return;
        }

        // The index is read before removal. The same position is reselected, clamped to the new
        // size, so removing the last of 5 rows selects index 3.
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        symbolDataService.setSymbolVisible(symbol, false);
        // Removes every row with this symbol, not only the selected one.
        marketData.removeIf(item -> item.getSymbol().equals(symbol));
        marketWatchTable.refresh();
        saveMarketWatchState(); // Auto-save after change
        if (!marketData.isEmpty()) {
            int nextIndex = Math.max(0, Math.min(selectedIndex, marketData.size() - 1));
            marketWatchTable.getSelectionModel().select(nextIndex);
        }
        System.out.println("\ud83d\ude48 Hidden symbol: " + symbol);
    }
    
    private MarketWatchItem symbolRowItemAt(MouseEvent event) {
        Node n = event.getPickResult() != null ? event.getPickResult().getIntersectedNode() : null;
        // Walks up from the picked node but stops at the table, so nodes outside it are never
        // inspected. An empty row yields null.
        while (n != null && n != marketWatchTable) {
            if (n instanceof TableRow<?> tr) {
                Object item = tr.getItem();
                return (!tr.isEmpty() && item instanceof MarketWatchItem mw) ? mw : null;
            }
            n = n.getParent();
        }
        return null;
    }

    private boolean onTableHeader(MouseEvent event) {
        Node n = event.getPickResult() != null ? event.getPickResult().getIntersectedNode() : null;
        while (n != null && n != marketWatchTable) {
            // A header row or scroll bar anywhere in the parent chain counts as a header hit.
            if (n instanceof TableHeaderRow || n instanceof ScrollBar) {
                return true;
            }
            n = n.getParent();
        }
        return false;
    }

}
