/*
 * Drives a JavaFX market-watch panel: it builds a navigator tree of logged-in accounts, built-in
 * indicators and file-backed custom indicators, experts and scripts, and routes drag-drop payloads
 * to attach methods by file extension. Column toggles change visibility, re-add the table columns
 * in a fixed order, then save state. startPriceUpdates sets the volatile price flags, opens a
 * 5-second safety window on a daemon timer, and loads saved symbols only when the table is empty.
 * It also runs the broker HTTP price fetch only once, guarded by a static flag. stopUpdates and
 * stopPriceUpdates tear down timers, listeners and the popup, and null each reference so a
 * repeated call does nothing.
 */
package com.zalronix.controller;
import com.zalronix.chart.connection.ChartDataProvider;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.account.FileStore;
import com.zalronix.expert.IndicatorDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

public class MarketWatchAreaController implements Initializable {

    private static MarketWatchAreaController instance;

    // Price update state
    private volatile boolean isTimerRunning = false;
    /**
     * Set true by startPriceUpdates and not reset by either stop method shown; volatile so writes
     * from the FX thread are seen by timer and socket threads.
     */
    private volatile boolean allowPriceUpdates = false;
    /**
     * Wall-clock milliseconds of the most recent startPriceUpdates call, rewritten on every call.
     */
    private volatile long priceStartTimestamp = 0L;
    /**
     * Starts true and is cleared by a daemon Timer 5000 ms after startPriceUpdates; each call sets
     * it true again and schedules a new timer, so an earlier pending timer can clear it sooner.
     */
    private volatile boolean isInPriceSafetyPeriod = true;
    
    // Table columns
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    /**
     * handleAutoArrangeColumns re-adds these columns in one fixed order; symbol, bid and ask are
     * always added, and low follows high under high's visibility flag.
     */
    @FXML private TableColumn<MarketWatchItem, String> trendColumn;
    @FXML private TableColumn<MarketWatchItem, String> symbolColumn;
    @FXML private TableColumn<MarketWatchItem, Double> bidColumn;
    @FXML private TableColumn<MarketWatchItem, Double> askColumn;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;
    
    // Navigator Tree
    @FXML private TreeView<String> navigatorTreeView;
    
    // Real-time clock Timeline
    private Timeline clockTimeline;
    
    // Data
    private ObservableList<MarketWatchItem> marketData;
    /**
     * Both startPriceUpdates and stopPriceUpdates cancel this timer and set it to null; no method
     * here creates one.
     */
    private Timer priceUpdateTimer;
    
    // Real-time tick chart updates
    private AnimationTimer tickChartTimer;
    /**
     * stopUpdates hands this to removePriceUpdateListener and then clears it, the same way as
     * oneClickListener.
     */
    private PriceUpdateListener tickChartListener;

    // One-Click Trading
    private PriceUpdateListener oneClickListener;
    
    // Quick Trade rows
    private ListChangeListener<MarketWatchItem> quickRowListener;
    /**
     * stopUpdates detaches quickRowListener from this list and nulls the list, but leaves
     * quickRowListener itself set.
     */
    private ObservableList<MarketWatchItem> quickWatchedList;

    /**
     * Closed and nulled by stopUpdates.
     */
    private Stage popupPricesStage;

    /** Display name of each built-in indicator mapped to its indicator key. */
    private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new LinkedHashMap<>();
    
    /** Broker-admin-server HTTP base URL, resolved lazily by getBrokerAdminUrl(). */
    private static String resolvedBrokerAdminUrl = null;

    /** Idempotency guard: price fetch runs ONCE across the application lifetime. */
    private static volatile boolean initialPriceFetchDone = false;

    /**
     * Broker ID captured at login time. Preferred over {@link ServerConfig}
     * by resolveBrokerId().
     */
    private volatile Long currentBrokerId = null;
    
    /**
     * Navigator: populate TreeView with Accounts, Indicators,
     * Expert Advisors, Scripts sections.
     *
     * Custom indicators, experts and scripts are read from the FileStore
     * folders each time the tree is built.
     */
    @SuppressWarnings("unchecked")
    private void buildNavigatorTree() {
        // Returns before touching the tree if FXML injection left the view null, so a rebuild
        // never throws here.
        if (navigatorTreeView == null) {
            System.out.println("[WARN] navigatorTreeView is null");
            return;
        }

        TreeItem<String> root = new TreeItem<>("Navigator");
        root.setExpanded(true);

        // Accounts: dynamically populated from AccountStore (all logged-in brokers)
        TreeItem<String> accounts = new TreeItem<>("Accounts");
        accounts.setExpanded(true);
        // Read fresh on each rebuild, so the Accounts branch reflects the current login set.
        var loggedInAccounts = com.zalronix.account.AccountStore.getInstance().getLoggedInAccounts();
        if (loggedInAccounts.isEmpty()) {
            accounts.getChildren().add(new TreeItem<>("(No accounts logged in)"));
        } else {
            // Group by broker/owner name
            var byBroker = new HashMap<String, List<com.zalronix.account.AccountStore.AccountEntry>>();
            for (var acc : loggedInAccounts) {
                byBroker.computeIfAbsent(acc.owner, k -> new ArrayList<>()).add(acc);
            }
            for (var brokerEntry : byBroker.entrySet()) {
                TreeItem<String> brokerNode = new TreeItem<>(brokerEntry.getKey());
                brokerNode.setExpanded(true);
                for (var acc : brokerEntry.getValue()) {
                    // Label is type, the word Account, then number; a type Demo and number 1234
                    // gives "Demo Account 1234".
                    brokerNode.getChildren().add(
                        new TreeItem<>(acc.accountType + " Account " + acc.accountNumber));
                }
                accounts.getChildren().add(brokerNode);
            }
        }

        // Indicators: built-in list
        TreeItem<String> indicators = new TreeItem<>("Indicators");

        // Indicator nodes show readable names; the indicator key for each
        // name is kept in BUILTIN_INDICATOR_KEYS.
        TreeItem<String> trend = new TreeItem<>("Trend");
        // Each row is {display label, indicator key}: column 0 becomes the tree node text, column
        // 1 is stored as the map value.
        String[][] trendIndicators = {
            {"Moving Average (SMA)",    "SMA"},
            {"Exponential MA (EMA)",    "EMA"},
            {"Bollinger Bands",         "BollingerBands"},
            {"Envelopes",               "Envelopes"},
            {"Ichimoku Kinko Hyo",      "Ichimoku"},
            {"Parabolic SAR",           "ParabolicSAR"},
            {"Standard Deviation",      "StdDev"},
            {"Average Directional Index (ADX)", "ADX"}
        };
        for (String[] ind : trendIndicators) {
            TreeItem<String> n = new TreeItem<>(ind[0]);
            trend.getChildren().add(n);
            // put overwrites an existing label, so rebuilding the tree re-stores the same pairs
            // and the static map does not grow.
            BUILTIN_INDICATOR_KEYS.put(ind[0], ind[1]);
        }

        TreeItem<String> oscillators = new TreeItem<>("Oscillators");
        String[][] osc = {
            {"Average True Range (ATR)", "ATR"},
            {"Bears Power",    "BearsPower"},
            {"Bulls Power",    "BullsPower"},
            {"Commodity Channel Index (CCI)", "CCI"},
            {"DeMarker",       "DeMarker"},
            {"Force Index",    "ForceIndex"},
            {"MACD",           "MACD"},
            {"Momentum",       "Momentum"},
            {"Money Flow Index (MFI)", "MFI"},
            {"On Balance Volume (OBV)", "OBV"},
            {"Relative Strength Index (RSI)", "RSI"},
            {"Stochastic Oscillator",  "Stochastic"},
            {"Williams Percent Range", "Williams"}
        };
        for (String[] o : osc) {
            TreeItem<String> n = new TreeItem<>(o[0]);
            oscillators.getChildren().add(n);
            BUILTIN_INDICATOR_KEYS.put(o[0], o[1]);
        }

        TreeItem<String> volumes = new TreeItem<>("Volumes");
        // MFI and OBV appear again here, so the tree shows them under both groups while the map
        // keeps one entry each with the same key.
        String[][] vol = {
            {"Accumulation/Distribution", "AD"},
            {"Money Flow Index (MFI)", "MFI"},
            {"On Balance Volume (OBV)", "OBV"},
            {"Volumes", "Volumes"}
        };
        for (String[] v : vol) {
            TreeItem<String> n = new TreeItem<>(v[0]);
            volumes.getChildren().add(n);
            BUILTIN_INDICATOR_KEYS.put(v[0], v[1]);
        }

        TreeItem<String> billWilliams = new TreeItem<>("Bill Williams");
        String[][] bw = {
            {"Alligator",              "Alligator"},
            {"Awesome Oscillator",     "AO"},
            {"Fractals",               "Fractals"},
            {"Gator Oscillator",       "GatorOscillator"},
            {"Market Facilitation Index", "BW_MFI"}
        };
        for (String[] b : bw) {
            TreeItem<String> n = new TreeItem<>(b[0]);
            billWilliams.getChildren().add(n);
            BUILTIN_INDICATOR_KEYS.put(b[0], b[1]);
        }

        // Custom indicators: .bsi/.bsl files from the indicators folder
        TreeItem<String> custom = new TreeItem<>("Custom");
        // Filters by case-sensitive suffix, so a file ending in upper-case .BSI is skipped; .bsl
        // is accepted in all three folders.
        for (File f : FileStore.getInstance().listFiles("indicators")) {
            String name = f.getName();
            if (name.endsWith(".bsi") || name.endsWith(".bsl")) {
                custom.getChildren().add(new TreeItem<>(name));
            }
        }
        // A placeholder child keeps the folder node showing as a branch; it is an ordinary node
        // whose text is "(Empty)".
        if (custom.getChildren().isEmpty()) {
            custom.getChildren().add(new TreeItem<>("(Empty)"));
        }

        indicators.getChildren().addAll(trend, oscillators, volumes, billWilliams, custom);

        // Expert Advisors: file-backed expert list
        TreeItem<String> expertAdvisors = new TreeItem<>("Expert Advisors");
        for (File f : FileStore.getInstance().listFiles("experts")) {
            String name = f.getName();
            if (name.endsWith(".bse") || name.endsWith(".bsl")) {
                expertAdvisors.getChildren().add(new TreeItem<>(name));
            }
        }
        if (expertAdvisors.getChildren().isEmpty()) {
            expertAdvisors.getChildren().add(new TreeItem<>("(Empty)"));
        }

        // Scripts: file-backed script list
        TreeItem<String> scripts = new TreeItem<>("Scripts");
        for (File f : FileStore.getInstance().listFiles("scripts")) {
            String name = f.getName();
            if (name.endsWith(".bss") || name.endsWith(".bsl")) {
                scripts.getChildren().add(new TreeItem<>(name));
            }
        }
        if (scripts.getChildren().isEmpty()) {
            scripts.getChildren().add(new TreeItem<>("(Empty)"));
        }

        root.getChildren().addAll(accounts, indicators, expertAdvisors, scripts);
        // setRoot replaces the whole previous tree, so nothing from an earlier build remains.
        navigatorTreeView.setRoot(root);

        // Custom cell factory, then context menu and drag support
        navigatorTreeView.setCellFactory(tv -> createNavigatorCell(tv));
        // The mouse and drag handlers are assigned with setOnX, which replaces any earlier
        // handler, so repeated rebuilds do not stack them.
        setupNavigatorContextMenu();
        setupNavigatorDragAndDrop();

        System.out.println("[OK] Navigator tree built (unified)");
    }

    // ==========================================
    // Navigator context menu
    // ==========================================
    private void setupNavigatorContextMenu() {
        if (navigatorTreeView == null) return;

        // Holder for the currently shown context menu, shared by both mouse handlers
        final ContextMenu[] current = new ContextMenu[]{null};
        // The click handler and the press handler both receive the same holder, so the menu one of
        // them shows can be found by the other.
        navigatorTreeView.setOnMouseClicked(e -> onNavigatorMouseClicked(current, e));
        navigatorTreeView.setOnMousePressed(e -> onNavigatorPrimaryClickHide(current, e));
    }

    // ==========================================
    // Navigator Drag & Drop
    // ==========================================
    private void setupNavigatorDragAndDrop() {
        if (navigatorTreeView == null) {
            System.out.println("⚠️ navigatorTreeView is null - cannot setup drag");
            return;
        }

        // Replaces any previous drag-detected handler on the view.
        navigatorTreeView.setOnDragDetected(this::onNavigatorDragDetected);

        System.out.println("✅ Navigator Drag & Drop initialized");
    }

    /**
     * Public entry point for chart drop handling
     */
    public void handleChartDrop(String payloadData, String targetWindow) {
        // A null or empty payload is ignored without logging.
        if (payloadData == null || payloadData.isEmpty()) return;
        
        System.out.println("📥 Chart drop received: " + payloadData + " on " + targetWindow);
        
        // Parse payload: "TYPE:fileName:source"
        String[] parts = payloadData.split(":");
        if (parts.length < 2) return;
        
        String type = parts[0];
        String fileName = parts[1];
        String source = parts.length > 2 ? parts[2] : "";
        
        // The attach work is posted to the FX thread; type and extension checks are
        // case-sensitive, .bsl is tested first, and an unknown type or extension does nothing.
        Platform.runLater(() -> {
            if (type.equals("EXPERT")) {
                if (fileName.endsWith(".bsl")) {
                    attachRobotToChartFromBSL(fileName);
                } else if (fileName.endsWith(".bse")) {
                    attachRobotToChart(fileName);
                }
            } else if (type.equals("INDICATOR")) {
                if (fileName.endsWith(".bsl")) {
                    attachIndicatorToChartFromBSL(fileName);
                } else if (fileName.endsWith(".bsi")) {
                    attachIndicatorToChart(fileName);
                }
            }
        });
    }

    private void attachIndicatorToChart(String fileName) {
        try {
            // A null result or a path that does not exist both end in the same not-found alert.
            File file = FileStore.getInstance()
                .resolveFile("indicators", fileName);
            if (file == null || !file.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + fileName);
                return;
            }
            
            // An indicator can only be attached once a symbol is available; a null or empty symbol
            // stops here with an alert.
            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }
            
            // Open Indicator dialog
            var dialog = IndicatorDialog.showIndicator(file, symbol);
            
            // Nothing is attached unless the dialog reports confirmation.
            if (dialog.confirmed) {
                // replace removes every ".bsi" in the name, not only the suffix: "rsi.bsi" becomes
                // "rsi".
                String indicatorName = fileName.replace(".bsi", "");
                // Keeps the first 8 characters of a random UUID's text, which are hex digits
                // before its first dash, as a short instance id.
                String instanceId = UUID.randomUUID().toString().substring(0, 8);
                
                System.out.println("📊 Attaching Indicator: " + indicatorName + " to " + symbol);
                
                // Attach indicator to the chart showing this symbol
                Platform.runLater(() -> {
                    // The chart lookup is deferred to the FX thread; if no chart shows the symbol,
                    // the indicator is dropped with no message.
                    SimpleChartController chart = findSimpleChartForSymbol(symbol);
                    if (chart != null) {
                        chart.attachIndicator(indicatorName, instanceId);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception from lookup or dialog is logged and shown; the alert text is the
            // exception message, which may be null.
            System.err.println("❌ Failed: " + e.getMessage());
            showErrorAlert("Error", e.getMessage());
        }
    }
    
    /**
     * Public method to trigger a Navigator rebuild on the FX thread
     */
    public void refreshNavigator() {
        // Can be called off the FX thread because the rebuild is posted with runLater.
        Platform.runLater(this::buildNavigatorTree);
    }

    /**
     * Manual reload button handler
     */
    @FXML
    private void handleReloadButton() {
        System.out.println("🔄 Reload button clicked");
        // Rebuilds directly, since FXML button handlers already run on the FX thread.
        buildNavigatorTree();
    }

    // ==========================================
    // COLUMN MANAGEMENT METHODS
    // ==========================================

    @FXML
    private void toggleSpreadColumn() {
        if (spreadColumn != null) {
            spreadColumn.setVisible(!spreadColumn.isVisible());
            // Re-arranging after the visibility flip removes a hidden column from the table and
            // re-inserts a shown one at its fixed position; saving comes last so the saved state
            // matches the new layout.
            handleAutoArrangeColumns(); // Rebuild order safely
            saveMarketWatchState();   // Save column visibility
        }
    }

    @FXML
    private void toggleHighLowColumns() {
        if (highColumn != null && lowColumn != null) {
            // One flag drives both columns and is read from high only; if high and low differ,
            // both end up as the opposite of high.
            boolean newState = !highColumn.isVisible();
            highColumn.setVisible(newState);
            lowColumn.setVisible(newState);
            handleAutoArrangeColumns(); // Rebuild order safely
            saveMarketWatchState();   // Save column visibility
        }
    }

    @FXML
    private void toggleTimeColumn() {
        if (timeColumn != null) {
            timeColumn.setVisible(!timeColumn.isVisible());
            handleAutoArrangeColumns(); // Rebuild order safely
            saveMarketWatchState();   // Save column visibility
        }
    }

    @FXML
    private void handleAutoArrangeColumns() {
        // Live arrangement: Safe to call multiple times without data loss
        if (marketWatchTable != null) {
            // Clear current columns from the view
            marketWatchTable.getColumns().clear();
            
            // Re-add them in strict logical order based on their visibility
            if (trendColumn != null) marketWatchTable.getColumns().add(trendColumn);
            // These three are added unconditionally, with no null check and no visibility check.
            marketWatchTable.getColumns().addAll(symbolColumn, bidColumn, askColumn);
            // A hidden spread column is removed from the table rather than kept hidden; spread
            // visible, high hidden and time visible gives trend, symbol, bid, ask, spread, time.
            if (spreadColumn != null && spreadColumn.isVisible()) marketWatchTable.getColumns().add(spreadColumn);
            // Low is added whenever high is visible, whatever low's own flag says.
            if (highColumn != null && highColumn.isVisible()) marketWatchTable.getColumns().addAll(highColumn, lowColumn);
            if (timeColumn != null && timeColumn.isVisible()) marketWatchTable.getColumns().add(timeColumn);
        }
    }

    @FXML
    private void toggleGridLines() {
        if (marketWatchTable != null) {
            String currentStyle = marketWatchTable.getStyle();
            // Toggles by inspecting the inline style string; switching to visible sets the style
            // to empty, which also drops any other inline style on the table.
            if (currentStyle != null && currentStyle.contains("-fx-grid-lines-visible: false")) {
                marketWatchTable.setStyle("");
            } else {
                marketWatchTable.setStyle("-fx-grid-lines-visible: false;");
            }
        }
    }

    @FXML
    private void handlePopupPrices() {
        togglePopupPrices();
    }

    public void stopUpdates() {
        // Stop running timelines and detach listeners
        if (clockTimeline != null) {
            // Each reference is stopped and then nulled, so calling stopUpdates again skips every
            // block.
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
        // Detaches only when both list and listener are set.
        if (quickWatchedList != null && quickRowListener != null) {
            quickWatchedList.removeListener(quickRowListener);
            quickWatchedList = null;
        }
        if (popupPricesStage != null) {
            popupPricesStage.close();
            popupPricesStage = null;
        }
        System.out.println("🛑 MarketWatch updates stopped");
    }
    /**
     * Stop price updates by cancelling the price update timer
     */
    public void stopPriceUpdates() {
        System.out.println("⏸️ MarketWatchAreaController: Stopping price updates...");
        
        try {
            // Stop legacy timer if it exists
            if (priceUpdateTimer != null) {
                try {
                    priceUpdateTimer.cancel();
                    // purge after cancel drops cancelled tasks from the timer's queue.
                    priceUpdateTimer.purge();
                    priceUpdateTimer = null;
                    System.out.println("✅ Price update timer cancelled");
                } catch (Exception timerEx) {
                    System.err.println("⚠️ Error cancelling timer: " + timerEx.getMessage());
                }
            }
            
            System.out.println("✅ Price updates stopped successfully");
            
        } catch (Exception e) {
            System.err.println("❌ Error stopping price updates: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Refresh Market Watch rows from cached TradingIntegrationManager quotes.
     * NO CHART REDRAW, only updates MarketWatchItem bid/ask/spread/time for existing rows.
     */
    private void refreshMarketWatchFromCache() {
        // A null or empty table makes this a no-op.
        if (marketData == null || marketData.isEmpty()) {
            return;
        }
        for (MarketWatchItem item : marketData) {
            if (item == null) continue;
            String symbol = item.getSymbol();
            if (symbol == null || symbol.isEmpty()) continue;

            TradingIntegrationManager.Quote quote = null;
            try {
                // An exception from getQuote is treated the same as a missing quote, so that row
                // is skipped.
                quote = TradingIntegrationManager.getInstance().getQuote(symbol);
            } catch (Exception ignored) {}
            if (quote == null) {
                continue;
            }
            // A zero or negative bid or ask skips the row, so an empty quote never overwrites the
            // prices already shown.
            if (quote.bid <= 0 || quote.ask <= 0) {
                continue;
            }

            double bid = quote.bid;
            double ask = quote.ask;

            // Update row values
            item.setBid(bid);
            item.setAsk(ask);
            // Stamped directly here and again through reflection below.
            item.lastUpdateTime = System.currentTimeMillis();

            // Fill spread only when the row has none yet
            double spread = item.getSpread();
            // Spread is filled only while the row has none (≤ 0); once set, later refreshes keep
            // it even as bid and ask move. A positive quote spread wins, otherwise it is computed
            // from bid, ask and the symbol's digits and passed through validateAndCorrectSpread.
            if (spread <= 0) {
                if (quote.spread != null && quote.spread > 0) {
                    spread = quote.spread;
                } else {
                    spread = validateAndCorrectSpread(symbol, calculateSpread(bid, ask, getSymbolDigits(symbol)));
                }
                item.setSpread(spread);
            }

            // Update time column so the refresh is visible
            try {
                // Local wall-clock time, such as 14:05:09, so the user can see when the row last
                // changed.
                String timeStr = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                item.setTime(timeStr);
            } catch (Exception ignored) {
            }

            // Touch lastUpdateTime through reflection as well
            try {
                // Writes the same field by name through reflection; any failure is ignored,
                // leaving the direct write above in place.
                Field f = item.getClass().getDeclaredField("lastUpdateTime");
                f.setAccessible(true);
                f.setLong(item, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Start price updates.
     * Loads the saved state only if the table is empty (preserves user's symbols).
     * Prices arrive via WebSocket; the HTTP latest-price fetch runs once per application.
     */
    public void startPriceUpdates() {
        System.out.println("═══════════════════════════════════════");
        System.out.println("▶️ STARTING MARKET WATCH PRICE UPDATES");
        System.out.println("═══════════════════════════════════════");

        // Enable price processing
        allowPriceUpdates = true;
        System.out.println("✅ Price processing ENABLED");

        // Start safety period when updates start; existing prices are kept
        priceStartTimestamp = System.currentTimeMillis();
        isInPriceSafetyPeriod = true;
        
        System.out.println("🛡️ STARTUP SAFETY: Price safety period activated for 5 seconds");
        System.out.println("💰 V2.9: Keeping existing prices - no reset!");
        
        // Background timer ends the safety period after 5 seconds
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                isInPriceSafetyPeriod = false;
                System.out.println("✅ STARTUP SAFETY: Price safety period ended - normal processing resumed");
            }
        }, 5000); // 5 seconds

        System.out.println("📡 Prices will be received via WebSocket from Broker Admin");

        // Load saved state only if table is empty
        if (marketData == null || marketData.isEmpty()) {
            System.out.println("🔄 V16: No symbols in Market Watch - loading saved state...");
            loadMarketWatchState();
        } else {
            System.out.println("✅ V16: Market Watch already has " + marketData.size() + " symbols");
        }
        
        // Re-bind table to marketData if needed
        if (marketWatchTable != null && marketData != null) {
            // Compares list identity, so the table is rebound whenever it shows any other list
            // object.
            if (marketWatchTable.getItems() != marketData) {
                System.out.println("🔗 V16: Binding table to marketData (" + marketData.size() + " items)");
                marketWatchTable.setItems(marketData);
            }
        }

        // No timer refresh: cancel any existing timer since prices come via WebSocket
        if (priceUpdateTimer != null) {
            try {
                priceUpdateTimer.cancel();
            } catch (Exception ignored) {}
            priceUpdateTimer = null;
        }
        // Marked running even though no timer exists after this point.
        isTimerRunning = true;
        System.out.println("✅ V16: Price updates via WebSocket ONLY (no timer refresh)");
        System.out.println("✅ Market Watch price updates ACTIVE (WebSocket mode)");
        System.out.println("═══════════════════════════════════════");

        // Fetch the latest prices from Broker Admin once per application run
        if (!initialPriceFetchDone) {
            // The static flag is set before the fetch, so the fetch runs at most once while the
            // class stays loaded, even if it fails or throws.
            initialPriceFetchDone = true;
            fetchLatestPricesFromBrokerAdmin();
        } else {
            System.out.println("⏭️ Skipping price fetch — already done on first login");
        }

        System.out.println("▶️ Market Watch STARTED");
    }

    /**
     * Resolve the broker-admin-server HTTP base URL (cached after first success).
     * Uses the API endpoint when loaded, otherwise derives http(s)://host:port
     * from the WebSocket URL; falls back to localhost.
     */
    private static String getBrokerAdminUrl() {
        // Only a derived or configured URL is cached; the localhost fallbacks below are returned
        // uncached, so a later call tries again.
        if (resolvedBrokerAdminUrl != null) {
            return resolvedBrokerAdminUrl;
        }
        try {
            ChartDataProvider provider = ChartDataProvider.getInstance();
            // The API endpoint is used only when the provider reports loaded and the endpoint is
            // non-empty.
            if (provider.isLoaded()) {
                String apiEndpoint = provider.getApiEndpoint();
                if (apiEndpoint != null && !apiEndpoint.isEmpty()) {
                    resolvedBrokerAdminUrl = apiEndpoint;
                    return resolvedBrokerAdminUrl;
                }
            }
            String webSocketUrl = provider.getWebSocketUrl();
            if (webSocketUrl == null || webSocketUrl.isBlank()) {
                return "http://localhost:8081";
            }
            // The HTTP base is built from the WebSocket URL's scheme, host and port: wss maps to
            // https and anything else to http, and the path is dropped. An absent port, which URI
            // reports as -1, is left out.
            URI uri = URI.create(webSocketUrl.trim());
            String scheme = uri.getScheme();
            if (scheme == null) {
                // A URL with no scheme is treated as ws and so becomes http.
                scheme = "ws";
            }
            String httpScheme = scheme.equalsIgnoreCase("wss") ? "https" : "http";
            String host = uri.getHost();
            int port = uri.getPort();
            // Without a host no base can be built, so the uncached fallback is returned.
            if (host == null) {
                return "http://localhost:8081";
            }
            resolvedBrokerAdminUrl = httpScheme + "://" + host + (port > 0 ? ":" + port : "");
            return resolvedBrokerAdminUrl;
        } catch (Exception e) {
            // Any exception, such as URI.create rejecting a malformed string, also returns the
            // uncached fallback.
            return "http://localhost:8081";
        }
    }

    /**
     * Broker ID from login if set, otherwise from ServerConfig; 0 on failure.
     */
    private long resolveBrokerId() {
        Long brokerId = this.currentBrokerId;
        // A positive id captured at login wins; null or non-positive falls through to
        // ServerConfig.
        if (brokerId != null && brokerId > 0L) {
            return brokerId;
        }
        try {
            return ServerConfig.getInstance().getBrokerId();
        } catch (Exception e) {
            // A failure reading ServerConfig yields 0, the same value callers get when no broker
            // id is known.
            return 0L;
        }
    }
    
}
