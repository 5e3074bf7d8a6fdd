package com.zalronix.controller;

import com.zalronix.bsl.editor.BSLEditorWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class MarketWatchAreaController implements Initializable {
    @FXML private TabPane marketWatchTabPane;
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;
    
    private ObservableList<MarketWatchItem> marketData;
    private java.util.Timer priceUpdateTimer;  // Runs the periodic price update task
    private MainController parentMainController;
    
    // Symbol precision (digits) per symbol
    private final java.util.Map<String, Integer> symbolPrecision = new java.util.concurrent.ConcurrentHashMap<>();
    
    // Cache for latest bid/ask prices - Thread-safe
    private final java.util.Map<String, double[]> priceCache = new java.util.concurrent.ConcurrentHashMap<>(); // [bid, ask]
    
    // Last valid mid price per symbol - Thread-safe
    private final java.util.Map<String, Double> lastValidPrices = new java.util.concurrent.ConcurrentHashMap<>();
    
    // Symbol data service, used for folder lookups
    private final com.zalronix.chart.connection.SymbolDataManager symbolDataService = 
        com.zalronix.chart.connection.SymbolDataManager.getInstance();
    
    // Cache SymbolInfo for quick lookup
    private final java.util.Map<String, com.zalronix.model.SymbolInfo> symbolInfoCache = 
        new java.util.concurrent.ConcurrentHashMap<>();
    
    // Currently selected folder
    private com.zalronix.model.FolderInfo currentFolder = null;
    
    /**
     * Fetch latest prices from broker admin history API
     */
    private void fetchLatestPricesFromBrokerAdmin() {
        if (marketData == null || marketData.isEmpty()) {
            System.out.println("⚠️ V35: No symbols in MarketWatch - skipping price fetch");
            return;
        }
        
        // Collect symbols before starting the background thread
        final java.util.List<String> symbolsToFetch = new java.util.ArrayList<>();
        for (MarketWatchItem item : marketData) {
            symbolsToFetch.add(item.getSymbol());
        }
        
        System.out.println("📡 V35: Fetching latest prices for " + symbolsToFetch.size() + " symbols from history API...");
        
        // Run in background thread
        new Thread(() -> {
            // Detect broker admin URL - configured URL first, then 8081 and 8080
            String adminUrl = detectBrokerAdminUrl();
            
            if (adminUrl == null) {
                System.err.println("⚠️ V35: Cannot connect to Broker Admin on 8081 or 8080");
                return;
            }
            
            System.out.println("📡 V35: Using Broker Admin at: " + adminUrl);
            
            int successCount = 0;
            int failCount = 0;
            
            for (final String symbol : symbolsToFetch) {
                try {
                    String url = String.format("%s/api/history/last?brokerId=%d&symbol=%s&timeframe=H1&count=1", 
                        adminUrl, resolveBrokerId(), symbol);
                    
                    java.net.URL apiUrl = new java.net.URL(url);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) apiUrl.openConnection();
                    conn.setRequestMethod("GET");
                    // Symbols are fetched one after another, so each one can hold the loop for up
                    // to about 8 seconds.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(5000);
                    
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        // Read response
                        StringBuilder response = new StringBuilder();
                        try (java.io.BufferedReader br = new java.io.BufferedReader(
                                new java.io.InputStreamReader(conn.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = br.readLine()) != null) {
                                response.append(line);
                            }
                        }
                        
                        // Debug: print first response
                        String rawJson = response.toString();
                        // Logs the first response only; a 200 reply with no usable close raises
                        // neither counter, so the next response is logged as well.
                        if (successCount == 0 && failCount == 0) {
                            System.out.println("📡 V35: First API response (" + symbol + "): " + rawJson.substring(0, Math.min(300, rawJson.length())));
                        }
                        
                        // Parse response - use CLOSE price
                        String jsonStr = rawJson;
                        double closePrice = extractLastCloseFromHistory(jsonStr);
                        double highPrice = extractLastHighFromHistory(jsonStr);
                        double lowPrice = extractLastLowFromHistory(jsonStr);
                        
                        // A missing close skips the symbol without counting it as a success or a
                        // failure.
                        if (closePrice > 0) {
                            final double bid = closePrice;
                            // The history API gives only a close, so ask is the close plus a fixed
                            // offset by price level, e.g. 1.0850 -> 1.0851, 50.0 -> 50.01, 2000.0
                            // -> 2000.1.
                            final double ask = closePrice + (closePrice > 100 ? 0.1 : (closePrice > 10 ? 0.01 : 0.0001));
                            final double high = highPrice;
                            final double low = lowPrice;
                            final String symbolName = symbol;
                            
                            // Update cache (thread-safe)
                            updatePriceCache(symbolName, bid, ask);
                            // Mid price, e.g. bid 1.0850 and ask 1.0851 give 1.08505.
                            lastValidPrices.put(symbolName, (bid + ask) / 2.0);
                            
                            // Update UI on JavaFX thread
                            Platform.runLater(() -> {
                                if (marketData != null) {
                                    for (MarketWatchItem item : marketData) {
                                        if (item.getSymbol().equals(symbolName)) {
                                            // Set BID and ASK prices
                                            item.setBid(bid);
                                            item.setAsk(ask);
                                            // Set High and Low from history
                                            if (high > 0) item.setHigh(high);
                                            if (low > 0) item.setLow(low);
                                            // Calculate and set spread
                                            double spread = calculateSpread(bid, ask, getSymbolDigits(symbolName));
                                            item.setSpread(validateAndCorrectSpread(symbolName, spread));
                                            item.lastUpdateTime = System.currentTimeMillis();
                                            // Only the first row with this symbol is updated.
                                            break;
                                        }
                                    }
                                }
                            });
                            
                            successCount++;
                        }
                    } else {
                        System.err.println("⚠️ V35: " + symbol + " API returned " + responseCode);
                        failCount++;
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ V35: Error fetching " + symbol + ": " + e.getMessage());
                    failCount++;
                }
            }
            
            // Effectively final copies so the counters can be captured by the lambda below.
            final int finalSuccessCount = successCount;
            final int finalFailCount = failCount;
            final int totalSymbols = symbolsToFetch.size();
            
            // Final UI refresh
            Platform.runLater(() -> {
                if (marketWatchTable != null) {
                    marketWatchTable.refresh();
                }
                System.out.println("✅ V35: Updated " + finalSuccessCount + "/" + totalSymbols + " symbols with latest prices (failed: " + finalFailCount + ")");
            });
            
        }, "HistoryPricesFetcher").start();
    }
    
    /**
     * Detect a reachable Broker Admin URL: configured URL, then ports 8081 and 8080
     */
    private String detectBrokerAdminUrl() {
        // Try configured URL first, then auto-detect: 8081, then 8080
        String configuredUrl = getBrokerAdminUrl();
        for (String port : new String[]{configuredUrl, "http://localhost:8081", "http://localhost:8080"}) {
            try {
                java.net.URL testUrl = new java.net.URL(port + "/api/trading/test");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) testUrl.openConnection();
                try {
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(2000);
                    // Any 200 reply counts as reachable; the body is not read.
                    if (conn.getResponseCode() == 200) {
                        return port;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) { /* try next */ }
        }
        // Returns the configured URL even when no probe succeeded.
        return configuredUrl; // Fallback to configured
    }
    
    /**
     * Extract CLOSE price from history API JSON response
     */
    private double extractLastCloseFromHistory(String json) {
        return extractLastFieldFromHistory(json, "close");
    }
    
    private double extractLastHighFromHistory(String json) {
        return extractLastFieldFromHistory(json, "high");
    }
    
    private double extractLastLowFromHistory(String json) {
        return extractLastFieldFromHistory(json, "low");
    }
    
    private double extractLastFieldFromHistory(String json, String fieldName) {
        try {
            // Try direct format first: "close":value
            String key = "\"" + fieldName + "\":";
            // lastIndexOf takes the last occurrence, which is the last bar when the response holds
            // an array of bars.
            int idx = json.lastIndexOf(key);
            
            // The "<field>Price" form is tried only when the plain "<field>" key is absent.
            if (idx == -1) {
                // Try alternative: "closePrice":value
                key = "\"" + fieldName + "Price\":";
                idx = json.lastIndexOf(key);
            }
            
            if (idx == -1) return 0;
            
            // Skip to value start
            int start = idx + key.length();
            // Skips spaces and an opening quote, so both "close":1.1 and "close":"1.1" parse.
            while (start < json.length() && (json.charAt(start) == ' ' || json.charAt(start) == '"')) {
                start++;
            }
            
            // Read digits, dots and minus signs
            int end = start;
            while (end < json.length()) {
                char c = json.charAt(end);
                if (Character.isDigit(c) || c == '.' || c == '-') {
                    end++;
                } else {
                    break;
                }
            }
            
            if (end > start) {
                String valueStr = json.substring(start, end);
                return Double.parseDouble(valueStr);
            }
        } catch (Exception e) {
            // Ignore parse errors
        }
        // Zero means missing or unparseable; callers treat any non-positive value as absent.
        return 0;
    }
    
    /**
     * DirectMT5Connection is disabled; only logs that fact
     */
    private void initializeDirectMT5Connection() {
        System.out.println("ℹ️ DirectMT5Connection: DISABLED (using WebSocket integration only)");
    }
    
    /**
     * Start timer that runs the price update task every second
     */
    private void startPriceUpdateTimer() {
        try {
            // Repeat calls do nothing once the timer exists.
            if (priceUpdateTimer == null) {
                // A daemon timer does not keep the JVM alive on exit.
                priceUpdateTimer = new java.util.Timer("PriceUpdateTimer", true); // daemon thread
                priceUpdateTimer.scheduleAtFixedRate(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // The catch is needed because an exception escaping a java.util.Timer task
                        // kills the timer thread and cancels every later run.
                        try {
                            updatePricesIfNeeded();
                        } catch (Exception e) {
                            System.err.println("⚠️ Error in price update task: " + e.getMessage());
                        }
                    }
                }, 1000, 1000); // Delay 1s, period 1s
                System.out.println("✅ Price update timer scheduled");
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to start price update timer: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Periodic price update hook; currently does nothing
     */
    private void updatePricesIfNeeded() {
    }
    
    /**
     * Cleanup resources when application closes
     */
    public void shutdown() {
        System.out.println("🛑 MarketWatchAreaController: Shutting down...");
        stopUpdates();
        stopPriceUpdates();
    }
    
    /**
     * Set parent MainController for order dialog
     */
    public void setParentMainController(MainController parent) {
        this.parentMainController = parent;
    }
    
    /**
     * Double-click handling is already set in the RowFactory; this only logs
     */
    public void installStableDoubleClickForOrderDialog() {
        System.out.println("[MarketWatch] ✅ Double-click already configured in RowFactory");
    }
    
    /**
     * Save Market Watch state (symbols + prices) for next startup
     */
    private void saveMarketWatchState() {
        try {
            // Get list of symbols
            List<String> symbolList = new ArrayList<>();
            // With marketData still null this loop throws, and the catch below only logs, so
            // nothing is saved.
            for (MarketWatchItem item : marketData) {
                symbolList.add(item.getSymbol());
            }
            
            // Get folder name (from current folder or default)
            String folderName = (currentFolder != null) ? currentFolder.getFolderName() : "Major Forex";
            
            // Create state object
            MarketWatchStateManager.MarketWatchState state = 
                new MarketWatchStateManager.MarketWatchState(symbolList, folderName);
            
            // Save last prices for each symbol [bid, ask, high, low, spread]
            state.lastPrices = new HashMap<>();
            // The order bid, ask, high, low, spread must match the indices read back in
            // loadMarketWatchState.
            for (MarketWatchItem item : marketData) {
                double[] priceData = new double[]{
                    item.getBid(),
                    item.getAsk(),
                    item.getHigh(),
                    item.getLow(),
                    item.getSpread()
                };
                state.lastPrices.put(item.getSymbol(), priceData);
            }
            
            // Save column visibility
            state.spreadColumnVisible = (spreadColumn != null) && spreadColumn.isVisible();
            // Low has no flag of its own; on load the high/low flag drives both columns.
            state.highLowColumnVisible = (highColumn != null) && highColumn.isVisible();
            state.timeColumnVisible = (timeColumn != null) && timeColumn.isVisible();
            
            // Persist state
            if (MarketWatchStateManager.saveState(state)) {
                System.out.println("💾 SAVED: " + symbolList.size() + " symbols with prices");
            }
            
        } catch (Exception e) {
            System.err.println("❌ Failed to save Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Load Market Watch state from previous session
     * Restores: symbols, prices, column visibility
     */
    private void loadMarketWatchState() {
        try {
            // Load saved state
            MarketWatchStateManager.MarketWatchState state = MarketWatchStateManager.loadState();
            
            // A missing or empty symbol list falls back to the defaults, which are then saved.
            if (state == null || state.symbols == null || state.symbols.isEmpty()) {
                System.out.println("💡 No saved state - loading default Major Forex symbols");
                loadDefaultSymbols();
                return;
            }
            
            System.out.println("📥 Loading saved state: " + state.symbols.size() + " symbols");
            
            // Initialize market data list if null
            if (marketData == null) {
                marketData = javafx.collections.FXCollections.observableArrayList();
            }
            marketData.clear();
            
            // Load symbols with prices
            for (String symbol : state.symbols) {
                // Try to get symbol info
                com.zalronix.model.SymbolInfo symbolInfo = symbolInfoCache.get(symbol);
                
                // Get price data - with multiple fallback sources
                double bid = 0, ask = 0, high = 0, low = 0, spread = 0;
                
                // Priority 1: Try TradingIntegrationManager quote
                try {
                    com.zalronix.chart.connection.TradingIntegrationManager.Quote quote = 
                        com.zalronix.chart.connection.TradingIntegrationManager.getInstance().getQuote(symbol);
                    // Quotes and the price cache carry no high or low, so bid stands in for both.
                    if (quote != null && quote.bid > 0 && quote.ask > 0) {
                        bid = quote.bid;
                        ask = quote.ask;
                        high = quote.bid; // Use bid as high/low
                        low = quote.bid;
                    }
                } catch (Exception e) {
                    // Quote not available, continue to next fallback
                }
                
                // Priority 2: Try priceCache
                if (bid <= 0 || ask <= 0) {
                    double[] cachedPrices = priceCache.get(symbol);
                    if (cachedPrices != null && cachedPrices.length >= 2 && cachedPrices[0] > 0 && cachedPrices[1] > 0) {
                        bid = cachedPrices[0];
                        ask = cachedPrices[1];
                        high = cachedPrices[0]; // High/Low not in cache, use bid
                        low = cachedPrices[0];
                    }
                }
                
                // Priority 3: Try saved prices from state
                if (bid <= 0 || ask <= 0) {
                    double[] savedPrices = (state.lastPrices != null) ? state.lastPrices.get(symbol) : null;
                    // Saved prices need five entries and a positive bid; the saved ask is not
                    // checked, so it may be 0.
                    if (savedPrices != null && savedPrices.length >= 5 && savedPrices[0] > 0) {
                        bid = savedPrices[0];
                        ask = savedPrices[1];
                        high = savedPrices[2];
                        low = savedPrices[3];
                        spread = savedPrices[4];
                    }
                }
                
                // Priority 4: Calculate spread if needed
                if (spread <= 0 && bid > 0 && ask > 0) {
                    // Digits come from cached symbol info when present, otherwise from
                    // getDigitsFromAdmin.
                    int symbolDigits = (symbolInfo != null) ? symbolInfo.getDigits() : getDigitsFromAdmin(symbol);
                    spread = calculateSpread(bid, ask, symbolDigits);
                    spread = validateAndCorrectSpread(symbol, spread);
                }
                
                // Create MarketWatchItem
                MarketWatchItem item = new MarketWatchItem(symbol, bid, ask, high, low, spread);
                
                // Cache symbol precision
                if (symbolInfo != null) {
                    symbolPrecision.put(symbol, symbolInfo.getDigits());
                }
                
                // Set folder color
                com.zalronix.model.FolderInfo folderInfo = symbolDataService.getFolderContainingSymbol(symbol);
                if (folderInfo != null && folderInfo.getColor() != null && !folderInfo.getColor().isEmpty()) {
                    item.setFolderColor(folderInfo.getColor());
                }
                
                // Cache prices if valid
                if (bid > 0 && ask > 0) {
                    updatePriceCache(symbol, bid, ask);
                    lastValidPrices.put(symbol, (bid + ask) / 2.0);
                }
                
                marketData.add(item);
            }
            
            marketWatchTable.setItems(marketData);
            System.out.println("✅ Loaded " + marketData.size() + " symbols with last prices");
            
            // Refresh tick chart symbols with loaded symbols
            refreshTickChartSymbols();
            
            // Restore column visibility
            if (spreadColumn != null) {
                // Column visibility is restored after the rows are set and before the columns are
                // auto-arranged.
                spreadColumn.setVisible(state.spreadColumnVisible);
            }
            if (highColumn != null) {
                highColumn.setVisible(state.highLowColumnVisible);
            }
            if (lowColumn != null) {
                lowColumn.setVisible(state.highLowColumnVisible);
            }
            if (timeColumn != null) {
                timeColumn.setVisible(state.timeColumnVisible);
            }
            
            // Auto-adjust columns
            handleAutoArrangeColumns();
            
            System.out.println("✅ Restored columns: Spread=" + state.spreadColumnVisible + 
                             ", High/Low=" + state.highLowColumnVisible + 
                             ", Time=" + state.timeColumnVisible);
            
        } catch (Exception e) {
            System.err.println("❌ Failed to load Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Load default Major Forex symbols when no saved state exists
     */
    private void loadDefaultSymbols() {
        try {
            System.out.println("📥 V18: Loading default Major Forex symbols...");
            
            // Default Major Forex pairs (common trading symbols)
            java.util.List<String> defaultSymbols = java.util.Arrays.asList(
                "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "USDCAD", "USDCHF", "NZDUSD",
                "EURJPY", "GBPJPY", "EURGBP", "XAUUSD", "BTCUSD"
            );
            
            // Initialize market data list if null
            if (marketData == null) {
                marketData = javafx.collections.FXCollections.observableArrayList();
            }
            marketData.clear();
            
            // Add each symbol with SymbolInfo lookup
            for (String symbol : defaultSymbols) {
                // Each symbol is added separately so one failure does not drop the rest.
                try {
                    // Try to get cached symbol info
                    com.zalronix.model.SymbolInfo symbolInfo = symbolInfoCache.get(symbol);
                    
                    MarketWatchItem item;
                    if (symbolInfo != null) {
                        item = createMarketWatchItem(symbolInfo);
                    } else {
                        // Create basic item without SymbolInfo
                        item = new MarketWatchItem(symbol, 0, 0, 0, 0, 0);
                    }
                    
                    marketData.add(item);
                } catch (Exception e) {
                    System.err.println("⚠️ V18: Failed to add default symbol " + symbol + ": " + e.getMessage());
                    // Continue with next symbol
                }
            }
            
            // Set table items
            if (marketWatchTable != null) {
                marketWatchTable.setItems(marketData);
            }
            
            System.out.println("✅ V18: Loaded " + marketData.size() + " default symbols");
            
            // Save the default state for next time
            saveMarketWatchState();
            
        } catch (Exception e) {
            System.err.println("❌ V18: Failed to load default symbols: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Move Symbol Up in Market Watch list
     * Moves the selected symbol up by one position
     */
    public void moveSymbolUp() {
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        // Index 0 and -1 (no selection) are ignored.
        if (selectedIndex > 0) {
            // Swap with previous item
            MarketWatchItem item = marketData.remove(selectedIndex);
            // Removing then re-adding one place earlier swaps the row with its neighbour.
            marketData.add(selectedIndex - 1, item);
            
            // Select moved item
            marketWatchTable.getSelectionModel().select(selectedIndex - 1);
            
            // Save state
            saveMarketWatchState();
            System.out.println("⬆️ Moved " + item.getSymbol() + " up");
        }
    }
    
    /**
     * Move Symbol Down in Market Watch list
     * Moves the selected symbol down by one position
     */
    public void moveSymbolDown() {
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        // Excludes no selection and the last row; on an empty list size - 1 is -1, so nothing
        // moves.
        if (selectedIndex >= 0 && selectedIndex < marketData.size() - 1) {
            // Swap with next item
            MarketWatchItem item = marketData.remove(selectedIndex);
            marketData.add(selectedIndex + 1, item);
            
            // Select moved item
            marketWatchTable.getSelectionModel().select(selectedIndex + 1);
            
            // Save state
            saveMarketWatchState();
            System.out.println("⬇️ Moved " + item.getSymbol() + " down");
        }
    }
    
    /**
     * Update price cache with new bid/ask [bid, ask]
     */
    public void updatePriceCache(String symbol, double bid, double ask) {
        // Null symbols and non-positive prices are ignored, so a zero never overwrites a good
        // cached price.
        if (symbol != null && bid > 0 && ask > 0) {
            // A new array is stored on each update, so a reader never sees a bid from one update
            // paired with an ask from another.
            priceCache.put(symbol, new double[]{bid, ask});
        }
    }
    
    /**
     * Get current BID price for a symbol with fallback
     * Priority: 1. Cache (exact) -> 2. Cache (case-insensitive) -> 3. Market data table
     * @param symbol Symbol name (e.g., "EURUSD")
     * @return BID price or 0.0 if not available
     */
    public double getBidPrice(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) {
            return 0.0;
        }
        
        // Normalize symbol name
        String normalizedSymbol = symbol.trim();
        
        // Try exact match first
        if (priceCache.containsKey(normalizedSymbol)) {
            double[] prices = priceCache.get(normalizedSymbol);
            if (prices != null && prices.length >= 2 && prices[0] > 0) {
                return prices[0]; // bid = prices[0]
            }
        }
        
        // Try case-insensitive match
        for (java.util.Map.Entry<String, double[]> entry : priceCache.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(normalizedSymbol)) {
                double[] prices = entry.getValue();
                if (prices != null && prices.length >= 2 && prices[0] > 0) {
                    return prices[0]; // bid = prices[0]
                }
            }
        }
        
        // Fallback: Try to get from market data table directly
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (normalizedSymbol.equalsIgnoreCase(item.getSymbol())) {
                    double bid = item.getBid();
                    if (bid > 0) {
                        return bid;
                    }
                }
            }
        }
        
        System.out.println("⚠️ No BID price for: " + normalizedSymbol);
        // 0.0 means no price is available; each miss is also logged.
        return 0.0;
    }
    
    /**
     * Get current ASK price for a symbol with fallback
     * Priority: 1. Cache (exact) -> 2. Cache (case-insensitive) -> 3. Market data table
     * @param symbol Symbol name (e.g., "EURUSD")
     * @return ASK price or 0.0 if not available
     */
    public double getAskPrice(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) {
            return 0.0;
        }
        
        // Normalize symbol name
        String normalizedSymbol = symbol.trim();
        
        // Try exact match first
        if (priceCache.containsKey(normalizedSymbol)) {
            double[] prices = priceCache.get(normalizedSymbol);
            if (prices != null && prices.length >= 2 && prices[1] > 0) {
                return prices[1]; // ask = prices[1]
            }
        }
        
        // Try case-insensitive match
        for (java.util.Map.Entry<String, double[]> entry : priceCache.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(normalizedSymbol)) {
                double[] prices = entry.getValue();
                if (prices != null && prices.length >= 2 && prices[1] > 0) {
                    return prices[1]; // ask = prices[1]
                }
            }
        }
        
        // Fallback: Try to get from market data table directly
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (normalizedSymbol.equalsIgnoreCase(item.getSymbol())) {
                    double ask = item.getAsk();
                    if (ask > 0) {
                        return ask;
                    }
                }
            }
        }
        
        System.out.println("⚠️ No ASK price for: " + normalizedSymbol);
        // 0.0 means no price is available; each miss is also logged.
        return 0.0;
    }
    
    /**
     * Get current close price for a symbol based on order type
     * SELL orders use ASK, BUY orders use BID
     * @param symbol Symbol name (e.g., "EURUSD")
     * @param orderType Order type (BUY or SELL)
     * @return Close price or 0.0 if not available
     */
    public double getClosePrice(String symbol, String orderType) {
        if (symbol == null || orderType == null) {
            return 0.0;
        }
        
        String normalizedType = orderType.toUpperCase().trim();
        // contains also matches types such as BUY_LIMIT; BUY is tested first, so a type holding
        // both words resolves to bid.
        if (normalizedType.equals("BUY") || normalizedType.contains("BUY")) {
            // Closing a buy position sells at bid.
            return getBidPrice(symbol);
        } else if (normalizedType.equals("SELL") || normalizedType.contains("SELL")) {
            // Closing a sell position buys at ask.
            return getAskPrice(symbol);
        }
        
        // Default to bid for unknown order types
        return getBidPrice(symbol);
    }
    
    /**
     * Translate Market Watch tab labels when language changes
     */
    public void translateTabs(String language) {
        try {
            if (marketWatchTabPane != null && marketWatchTabPane.getTabs() != null) {
                for (javafx.scene.control.Tab tab : marketWatchTabPane.getTabs()) {
                    String text = tab.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        // The tab's current text is passed in, so after an earlier call the
                        // translator receives the already translated label.
                        tab.setText(com.zalronix.util.LanguageService.translate(language, text));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Failed to translate Market Watch tabs: " + e.getMessage());
        }
    }
    
    /**
     * Translate Market Watch table column headers when language changes
     */
    public void translateColumns(String language) {
        try {
            if (marketWatchTable != null && marketWatchTable.getColumns() != null) {
                for (javafx.scene.control.TableColumn<?, ?> col : marketWatchTable.getColumns()) {
                    String text = col.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        // The column's current text is passed in, so after an earlier call the
                        // translator receives the already translated header.
                        col.setText(com.zalronix.util.LanguageService.translate(language, text));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Failed to translate Market Watch columns: " + e.getMessage());
        }
    }
    
    /**
     * Open BSL Editor window from Market Watch
     */
    private void openBSLEditor() {
        try {
            BSLEditorWindow.open();
            System.out.println("✅ BSL Editor opened");
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Open BSL Editor if the given file exists
     */
    private void openBSLEditorWithFile(String fileName, String fileType) {
        try {
            // Only checks that the file exists; the editor itself is opened without it
            String subFolder = "bsl/" + fileType.toLowerCase();
            java.io.File file = com.zalronix.account.FileStore.getInstance().resolveFile(subFolder, fileName);
            
            if (file != null && file.exists()) {
                // Open editor window
                BSLEditorWindow.open();
                System.out.println("✅ BSL Editor opened with file: " + fileName);
            } else {
                System.err.println("⚠️ File not found: " + fileName);
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Open BSL Editor for a new file of specific type
     */
    private void openBSLEditorWithNewFile(String fileType) {
        try {
            BSLEditorWindow.open();
            System.out.println("✅ BSL Editor opened for new " + fileType + " file");
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
}
