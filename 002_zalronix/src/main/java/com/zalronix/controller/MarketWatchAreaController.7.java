package com.zalronix.controller;

import com.zalronix.chart.connection.ChartMarketBridge;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.attach.IndicatorDialog;
import com.zalronix.platform.AccountStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.util.Duration;

public class MarketWatchAreaController implements Initializable {

    private static MarketWatchAreaController instance;
    private MainController parentMainController;
    private MainController mainController;
    private ObservableList<MarketWatchItem> marketData;

    private final ReadOnlyStringWrapper currentSymbol = new ReadOnlyStringWrapper("EURUSD"); // Default symbol
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    private Timeline clockTimeline;

    @FXML private TreeView<String> navigatorTreeView;

    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableView<MarketWatchItem> marketWatchTable;

    /**
     * Finds chart controllers through reflection and tries three places per window in order: the
     * window node's user data, a getController() method, then the user data of the chart content
     * pane or of its first child. A window that fails every lookup is skipped, not fatal. Returns
     * null, never an empty list, when nothing is found.
     */
    private List<Object> getAllOpenChartControllers() {
        try {
            Object mgr = mainController.getClass().getMethod("getWindowManager").invoke(mainController);
            if (mgr == null) return null;
            ObservableList<?> windows = (ObservableList<?>) mgr.getClass().getMethod("getWindows").invoke(mgr);
            if (windows == null || windows.isEmpty()) return null;
            List<Object> controllers = new ArrayList<>();
            for (Object cd : windows) {
                try {
                    if (cd instanceof javafx.scene.Node) {
                        Object ud = ((javafx.scene.Node) cd).getUserData();
                        if (ud != null && ud.getClass().getSimpleName().contains("ChartController")) { controllers.add(ud); continue; }
                    }
                    // A missing getController() method falls through to the content-pane lookup. A
                    // missing getChartContent() drops this window in the outer catch.
                    try { Object ctrl = cd.getClass().getMethod("getController").invoke(cd); if (ctrl != null) { controllers.add(ctrl); continue; } } catch (NoSuchMethodException ignored) {}
                    Object content = cd.getClass().getMethod("getChartContent").invoke(cd);
                    if (content != null && content instanceof javafx.scene.layout.Pane fp) {
                        Object ud = fp.getUserData();
                        if (ud != null && ud.getClass().getSimpleName().contains("ChartController")) { controllers.add(ud); continue; }
                        if (!fp.getChildren().isEmpty()) {
                            Object cu = fp.getChildren().get(0).getUserData();
                            if (cu != null && cu.getClass().getSimpleName().contains("ChartController")) { controllers.add(cu); }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Callers must check for null, because an empty result is reported as null.
            return controllers.isEmpty() ? null : controllers;
        } catch (Exception e) { return null; }
    }

    private Object getActiveChartController() {
        try {
            return mainController.getActiveSimpleChartController();
        } catch (Exception e) {
            System.err.println("❌ getActiveChartController error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null if getSymbol is missing, throws, or returns something other than a String,
     * because the cast failure is caught too.
     */
    private String getChartSymbol(Object chartCtrl) {
        try {
            Object sym = chartCtrl.getClass().getMethod("getSymbol").invoke(chartCtrl);
            return (String) sym;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Send bid/ask prices securely via reflection to the chart controller.
     */
    private void updateChartPricesSecurely(Object chartController, String symbol, double bid, double ask) {
        if (chartController == null) return;
        try {
            // Try updating chart prices via reflection
            chartController.getClass().getMethod("updatePrice", double.class, double.class)
                    .invoke(chartController, bid, ask);
            // setCurrentPrice is optional and is only tried after updatePrice succeeded. Any other
            // failure leaves the chart untouched without a message.
            try {
                chartController.getClass().getMethod("setCurrentPrice", double.class)
                        .invoke(chartController, bid);
            } catch (NoSuchMethodException ignored) {}
        } catch (Exception e) {}
    }

    /**
     * Push the current Bid/Ask of the Market Watch row to the active chart.
     * Uses the controller returned by getActiveSimpleChartController().
     */
    private void sendInitialPricesToActiveChart() {
        if (mainController == null || marketData == null) return;

        try {
            Object activeChartCtrl = getActiveChartController();
            if (activeChartCtrl == null) return;

            String chartSymbol = getChartSymbol(activeChartCtrl);
            // This check also keeps the symbolPrecision lookup below from being passed null, which
            // ConcurrentHashMap rejects with an exception.
            if (chartSymbol == null) return;

            MarketWatchItem item = getItemForSymbol(chartSymbol);
            if (item != null) {
                updateChartPricesSecurely(activeChartCtrl, item.getSymbol(), item.getBid(), item.getAsk());
                enablePriceLinesInChart(activeChartCtrl);

                // Log initial prices to confirm they were sent
                Integer d = symbolPrecision.get(chartSymbol);
                // Defaults to 5 decimals when the symbol has no stored precision. With 5, the
                // pattern becomes "%.5f", so a bid of 1.1 is logged as 1.10000.
                if (d == null) d = 5;
                System.out.println(String.format(
                        "✅ Initial prices sent to chart: %s Bid=%." + d + "f Ask=%." + d + "f",
                        chartSymbol, item.getBid(), item.getAsk()));
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error sending initial prices: " + e.getMessage());
        }
    }

    /**
     * Enable price lines in a chart controller (shows Bid/Ask lines).
     */
    private void enablePriceLinesInChart(Object chartCtrl) {
        try {
            chartCtrl.getClass().getMethod("setShowPriceLines", boolean.class)
                    .invoke(chartCtrl, true);
        } catch (Exception e) { /* silent */ }
    }

    /**
     * Enable price lines in the currently active chart window.
     */
    private void enablePriceLinesInActiveChart(boolean debug) {
        if (mainController == null) return;

        try {
            Object activeChartCtrl = getActiveChartController();
            if (activeChartCtrl != null) {
                enablePriceLinesInChart(activeChartCtrl);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error enabling price lines: " + e.getMessage());
        }
    }

    /**
     * Send price to ChartMarketBridge.
     */
    private void sendPriceToChartBridge(String symbol, double bid, double ask, double spread) {
        try {
            // Direct chart update is used only when the bridge call throws, not when it silently
            // ignores the price.
            ChartMarketBridge.getInstance().sendPrice(symbol, bid, ask, spread);
        } catch (Exception e) {
            // Fallback to direct chart update
            sendPriceToActiveChart(symbol, bid, ask);
        }
    }

    /* ============================================================
       INTERNAL: CLOCK
       ============================================================ */
    private void startClock() {
        // Ticks every second until stopped. The timeline is kept in a field so it can be stopped
        // later.
        clockTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> onClockTick(e)));
        clockTimeline.setCycleCount(Timeline.INDEFINITE);
        clockTimeline.play();
    }

    /* ================= PUBLIC API ================= */

    // Cached prices per symbol
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();
    private final Map<String, java.text.DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();
    /**
     * A cached DecimalFormat for the symbol wins. Otherwise a fixed-point format uses the digit
     * count from getDigitsFromAdmin. With 3 digits, 150.1234 becomes "150.123".
     */
    public String formatPrice(String symbol, double price) {
        java.text.DecimalFormat df = symbolFormatters.get(symbol);
        if (df != null) return df.format(price);
        int digits = getDigitsFromAdmin(symbol);
        return String.format("%." + digits + "f", price);
    }
    /**
     * The live quote is preferred and accepted only when both bid and ask are positive. A failing
     * quote lookup falls through to the first positive Market Watch row. Returns null when neither
     * source has a usable pair.
     */
    public double[] getPricesForSymbol(String symbol) {
        try {
            TradingIntegrationManager.PriceQuote quote = TradingIntegrationManager.getInstance().getQuote(symbol);
            if (quote != null && quote.bid > 0 && quote.ask > 0) {
                return new double[] { quote.bid, quote.ask };
            }
        } catch (Exception e) {}
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (item.getSymbol().equals(symbol) && item.getBid() > 0 && item.getAsk() > 0) {
                    return new double[] { item.getBid(), item.getAsk() };
                }
            }
        }
        return null;
    }

    /** Get default prices when no real data is available yet */
    private double[] getDefaultPricesForSymbol(String symbol) {
        // First check if we have cached real prices
        double[] cached = priceCache.get(symbol);
        // Returns a fresh two-element array so callers cannot change the cached one.
        if (cached != null && cached.length >= 2 && cached[0] > 0 && cached[1] > 0) {
            System.out.println("✅ V5: Using cached price for " + symbol + ": " + cached[0] + "/" + cached[1]);
            return new double[] { cached[0], cached[1] };
        }

        // No prices received yet: return null instead of made-up numbers
        try {
            TradingIntegrationManager tim = TradingIntegrationManager.getInstance();
            // Returns null only while the integration manager exists and has received no prices at
            // all. After that, a missing symbol gets zeros.
            if (tim != null && !tim.hasReceivedPrices()) {
                System.out.println("⏳ V5: No prices received yet for " + symbol);
                return null;
            }
        } catch (Exception e) {}

        // Fallback: if no price data available at all, return 0.0
        System.out.println("⚠️  V5: Using default zeros for " + symbol);
        return new double[] { 0.0, 0.0 };
    }
    /**
     * Same lookup as getPricesForSymbol, but boxed, and null unless both sides are positive.
     */
    public Double[] getCurrentPrices(String symbol) {
        double[] prices = getPricesForSymbol(symbol);
        if (prices != null && prices.length >= 2) {
            // Filter zero values if any
            if (prices[0] <= 0 || prices[1] <= 0) return null;
            return new Double[] { prices[0], prices[1] };
        }
        return null;
    }
    /**
     * Linear scan that returns the first row with an exactly equal symbol. Case and whitespace
     * matter.
     */
    public MarketWatchItem getItemForSymbol(String symbol) {
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (item.getSymbol().equals(symbol)) {
                    return item;
                }
            }
        }
        return null;
    }
    public boolean hasSymbol(String symbol) {
        return getItemForSymbol(symbol) != null;
    }
    /**
     * Never returns null. Duplicate rows give duplicate symbols, in table order.
     */
    public String[] getAvailableSymbols() {
        if (marketData == null || marketData.isEmpty()) {
            return new String[0];
        }
        return marketData.stream()
                .map(MarketWatchItem::getSymbol)
                .toArray(String[]::new);
    }

    /* ================= CURRENT SYMBOL ================= */

    /** Get the currently selected symbol */
    public String getCurrentSymbol() {
        // Prefer selected row, else default
        try {
            // Depends only on the table selection, not on the currentSymbol property. Anything
            // missing gives "EURUSD".
            if (marketWatchTable == null || marketWatchTable.getSelectionModel() == null) {
                return "EURUSD";
            }

            MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
            if (selected != null && selected.getSymbol() != null && !selected.getSymbol().isBlank()) {
                return selected.getSymbol();
            }
            return "EURUSD"; // Default symbol

        } catch (Exception e) {
            return "EURUSD"; // Default symbol
        }
    }
    public void setCurrentSymbolFromUI(String symbol) {
        // Blank input is ignored, so the property keeps its last value. Stored values are trimmed.
        if (symbol == null || symbol.isBlank()) {
            return;
        }else {
            currentSymbol.set(symbol.trim());
        }

    }
    public ReadOnlyStringProperty currentSymbolProperty() {
        return currentSymbol.getReadOnlyProperty();
    }

    private void openNewOrderFromSelected() {
        try {
            if (mainController == null) return;

            MarketWatchItem selected = (marketWatchTable != null)
                    ? marketWatchTable.getSelectionModel().getSelectedItem()
                    : null;

            // getCurrentSymbol never returns null, so the dialog always receives a symbol.
            String symbol = (selected != null && selected.getSymbol() != null && !selected.getSymbol().isBlank())
                    ? selected.getSymbol()
                    : getCurrentSymbol();

            mainController.openNewOrderDialogWithSymbol(symbol);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNewOrderDialog(String symbol) {
        System.out.println("📝 openNewOrderDialog called for: " + symbol);
        // mainController takes precedence. parentMainController is used only when mainController
        // is null.
        if (mainController != null) {
            mainController.openNewOrderDialogWithSymbol(symbol);
        } else if (parentMainController != null) {
            parentMainController.openNewOrderDialogWithSymbol(symbol);
        } else {
            System.err.println("❌ No controller available to open order dialog!");
        }
    }


    /**
     * Return the list of symbol names currently present in the Market Watch,
     * used to populate symbol selection combos.
     */
    public List<String> getAllSymbols() {
        // Builds a new mutable list on each call. Null rows and rows with blank symbols are
        // skipped.
        List<String> symbols = new ArrayList<>();
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (item != null && item.getSymbol() != null && !item.getSymbol().isBlank()) {
                    symbols.add(item.getSymbol());
                }
            }
        }
        // If no symbols, provide a sensible default
        if (symbols.isEmpty()) {
            symbols.addAll(java.util.Arrays.asList("EURUSD", "GBPUSD", "USDJPY", "AUDUSD",
                    "USDCAD", "USDCHF", "NZDUSD", "EURJPY", "GBPJPY", "EURGBP","DJ30","BTCUSD"));
        }
        return symbols;
    }

    /**
     * Convenience: provide an ObservableList of symbols suitable for a ComboBox.
     */
    public ObservableList<String> getAllSymbolsObservable() {
        return FXCollections.observableArrayList(getAllSymbols());
    }

    /**
     * Populate a ComboBox<String> on JavaFX Application Thread with available symbols.
     */
    public void fillSymbolsCombo(ComboBox<String> combo) {
        if (combo == null) return;
        // The symbol list is taken when the runnable runs on the FX thread, not when this method
        // is called. That lets it be called from any thread.
        Platform.runLater(() -> {
            combo.setItems(getAllSymbolsObservable());
            // An existing selection is kept. The first item is chosen only when nothing is
            // selected.
            if (!combo.getItems().isEmpty() && combo.getSelectionModel().isEmpty()) {
                combo.getSelectionModel().select(0);
            }
        });
    }

    // Map of builtin indicator display name → engine key
    private static final java.util.LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS =
            new java.util.LinkedHashMap<>();

    // Logged-in account display label — set by buildNavigatorTree
    private String navigatorLoggedInLabel;

    /**
     * Rebuilds the whole tree from scratch and replaces the root. It touches JavaFX controls and
     * must run on the FX thread.
     */
    private void buildNavigatorTree() {
        if (navigatorTreeView == null) {
            System.out.println("[WARN] navigatorTreeView is null");
            return;
        }

        TreeItem<String> root = new TreeItem<>("Navigator");
        root.setExpanded(true);

        // ── Accounts node ───────────────────────────────────────────────────
        // Each account is shown exactly once, as a leaf under its group node,
        // or directly under Accounts when it has no group name.
        TreeItem<String> accountsItem = new TreeItem<>("Accounts");
        accountsItem.setExpanded(true);  // Auto-expand so accounts are visible

        java.util.List<AccountStore.Account> all = AccountStore.getInstance().getLoggedInAccounts();
        if (all.isEmpty()) {
            accountsItem.getChildren().add(new TreeItem<>("(No accounts logged in)"));
        } else {
            // ── Build account leaf label ───────────────────────────────────
            // For the logged-in account: "{accountType} Account {loggedInNumber}"
            // For all others: "{accountType} Account {accountNumber}"
            // navigatorLoggedInLabel keeps the label of the logged-in account.
            String loggedNum = null;
            try {
                com.zalronix.controller.MainController mc =
                        com.zalronix.controller.MainController.getInstance();
                if (mc != null) loggedNum = mc.getLoggedInAccountNumber();
            } catch (Exception ignored) {}
            // Keeps only the digits and drops leading zeros, so "ACC-00123" becomes "123". With no
            // logged-in number, or one with no digits, no account is marked as logged in.
            final String loggedDigits = (loggedNum == null) ? ""
                    : loggedNum.replaceAll("[^0-9]", "").replaceFirst("^0+", "");

            // Reset on each build so a label from an earlier login does not survive. It stays null
            // when no account matches.
            navigatorLoggedInLabel = null;

            // Group accounts by their accountName
            // so each group node shows the name and all accounts under it as children.
            java.util.Map<String, java.util.List<AccountStore.Account>> groups =
                    new java.util.LinkedHashMap<>();
            for (AccountStore.Account a : all) {
                // Names are trimmed before grouping, so "Demo" and " Demo " share a node. Null or
                // blank names go into the "" group. LinkedHashMap keeps groups in first-seen
                // order.
                String groupName = (a.accountName != null && !a.accountName.trim().isEmpty())
                        ? a.accountName.trim() : "";
                groups.computeIfAbsent(groupName,
                        k -> new java.util.ArrayList<>()).add(a);
            }

            for (java.util.Map.Entry<String, java.util.List<AccountStore.Account>> grp : groups.entrySet()) {
                // If the group has a name, show a group sub-node; otherwise add directly to Accounts
                TreeItem<String> parent = accountsItem;
                // The unnamed group gets no sub-node. Its accounts hang directly under Accounts.
                if (!grp.getKey().isEmpty()) {
                    TreeItem<String> groupItem = new TreeItem<>(grp.getKey());
                    groupItem.setExpanded(true);
                    accountsItem.getChildren().add(groupItem);
                    parent = groupItem;
                }

                for (AccountStore.Account a : grp.getValue()) {
                    String accountDigits = String.valueOf(a.accountNumber);
                    String label;

                    // Both sides are compared without leading zeros. The matching label shows
                    // loggedNum as given, not the stored number.
                    if (!loggedDigits.isEmpty()
                            && loggedDigits.equals(accountDigits.replaceFirst("^0+", ""))) {
                        // Logged-in account — show the logged-in account number
                        label = a.accountType + " Account " + loggedNum;
                        navigatorLoggedInLabel = label;
                    } else {
                        // All other accounts — show actual account number
                        label = a.accountType + " Account " + accountDigits;
                    }
                    parent.getChildren().add(new TreeItem<>(label));
                }
            }
        }

        // ── Indicators node ──────────────────────────────────────────────────
        TreeItem<String> indicatorsItem = new TreeItem<>("Indicators");
        {
            // Built-in indicators (grouped by category)
            TreeItem<String> trendBuiltin = new TreeItem<>("Trend");
            for (String[] ind : new String[][]{
                    {"Moving Average (SMA)",     "SMA"},
                    {"Exponential MA (EMA)",      "EMA"},
                    {"Bollinger Bands",           "BollingerBands"},
                    {"Envelopes",                 "Envelopes"},
                    {"Ichimoku Kinko Hyo",        "Ichimoku"},
                    {"Parabolic SAR",             "ParabolicSAR"},
                    {"Standard Deviation",        "StdDev"},
                    {"Average Directional Index (ADX)", "ADX"},
            }) {
                trendBuiltin.getChildren().add(new TreeItem<>(ind[0]));
                BUILTIN_INDICATOR_KEYS.put(ind[0], ind[1]);
            }

            TreeItem<String> oscBuiltin = new TreeItem<>("Oscillators");
            for (String[] ind : new String[][]{
                    {"Average True Range (ATR)", "ATR"},
                    {"Bears Power",              "BearsPower"},
                    {"Bulls Power",              "BullsPower"},
                    {"Commodity Channel Index (CCI)", "CCI"},
                    {"DeMarker",                 "DeMarker"},
                    {"Force Index",              "ForceIndex"},
                    {"MACD",                     "MACD"},
                    {"Momentum",                 "Momentum"},
                    {"Money Flow Index (MFI)",   "MFI"},
                    {"On Balance Volume (OBV)",  "OBV"},
                    {"Relative Strength Index (RSI)", "RSI"},
                    {"Stochastic Oscillator",    "Stochastic"},
                    {"Williams Percent Range",   "Williams"},
            }) {
                oscBuiltin.getChildren().add(new TreeItem<>(ind[0]));
                BUILTIN_INDICATOR_KEYS.put(ind[0], ind[1]);
            }

            TreeItem<String> volBuiltin = new TreeItem<>("Volumes");
            for (String[] ind : new String[][]{
                    {"Accumulation/Distribution", "AD"},
                    {"Money Flow Index (MFI)",    "MFI"},
                    {"On Balance Volume (OBV)",   "OBV"},
                    {"Volumes",                   "Volumes"},
            }) {
                volBuiltin.getChildren().add(new TreeItem<>(ind[0]));
                BUILTIN_INDICATOR_KEYS.put(ind[0], ind[1]);
            }

            TreeItem<String> billBuiltin = new TreeItem<>("Bill Williams");
            for (String[] ind : new String[][]{
                    {"Alligator",                "Alligator"},
                    {"Awesome Oscillator",       "AO"},
                    {"Fractals",                 "Fractals"},
                    {"Gator Oscillator",         "GatorOscillator"},
                    {"Market Facilitation Index","BW_MFI"},
            }) {
                billBuiltin.getChildren().add(new TreeItem<>(ind[0]));
                BUILTIN_INDICATOR_KEYS.put(ind[0], ind[1]);
            }

            // Custom indicators — .bsi/.bsl files
            TreeItem<String> customNode = new TreeItem<>("Custom");
            // .bsl files are listed under Indicators, Robots and Scripts. Only the extension
            // decides this.
            for (java.io.File f : com.zalronix.platform.DataFolders.getInstance().listFiles("indicators")) {
                String name = f.getName();
                if (name.endsWith(".bsi") || name.endsWith(".bsl"))
                    customNode.getChildren().add(new TreeItem<>(name));
            }
            // A placeholder row is added when a folder yields no matching files, so the node is
            // never empty.
            if (customNode.getChildren().isEmpty())
                customNode.getChildren().add(new TreeItem<>("(Empty)"));

            indicatorsItem.getChildren().addAll(
                    trendBuiltin, oscBuiltin, volBuiltin, billBuiltin, customNode);
        }

        // ── Robots node ──────────────────────────────────────────────────────
        TreeItem<String> robotsItem = new TreeItem<>("Robots");
        for (java.io.File f : com.zalronix.platform.DataFolders.getInstance().listFiles("experts")) {
            String name = f.getName();
            if (name.endsWith(".bse") || name.endsWith(".bsl"))
                robotsItem.getChildren().add(new TreeItem<>(name));
        }
        if (robotsItem.getChildren().isEmpty()) robotsItem.getChildren().add(new TreeItem<>("(Empty)"));

        // ── Scripts node ─────────────────────────────────────────────────────
        TreeItem<String> scriptsItem = new TreeItem<>("Scripts");
        for (java.io.File f : com.zalronix.platform.DataFolders.getInstance().listFiles("scripts")) {
            String name = f.getName();
            if (name.endsWith(".bss") || name.endsWith(".bsl"))
                scriptsItem.getChildren().add(new TreeItem<>(name));
        }
        if (scriptsItem.getChildren().isEmpty()) scriptsItem.getChildren().add(new TreeItem<>("(Empty)"));

        root.getChildren().addAll(accountsItem, indicatorsItem, robotsItem, scriptsItem);
        // The cell factory and handlers are set again on each rebuild. The setOn... properties
        // replace the previous handler, so handlers do not pile up.
        navigatorTreeView.setRoot(root);
        // Cell factory for the navigator rows
        navigatorTreeView.setCellFactory(tv -> createNavigatorCell(tv));
        setupNavigatorContextMenu();
        setupNavigatorDragAndDrop();
        System.out.println("[OK] Navigator tree built (unified)");
    }

    /**
     * Wire the right-click context menu handlers on the Navigator TreeView.
     */
    private void setupNavigatorContextMenu() {
        if (navigatorTreeView == null) return;
        // Holds the currently shown context menu, shared by both mouse handlers.
        final ContextMenu[] ctxHolder = {null};

        navigatorTreeView.setOnMouseClicked(event -> handleNavigatorMouseClicked(ctxHolder, event));
        navigatorTreeView.setOnMousePressed(event -> handleNavigatorMousePressed(ctxHolder, event));
    }
    // ===== DRAG AND DROP IMPLEMENTATION (Navigator → Chart Window) =====

    private void setupNavigatorDragAndDrop() {
        if (navigatorTreeView == null) {
            System.out.println("⚠️ navigatorTreeView is null - cannot setup drag");
            return;
        }

        // Install Drag Detection
        navigatorTreeView.setOnDragDetected(event -> handleNavigatorDragDetected(event));
        System.out.println("✅ Navigator Drag & Drop initialized");
    }

    /**
     * Handle Drop event from Navigator onto a Chart
     * @param dragData Data format "TYPE:FILE_NAME" (e.g., "EXPERT:MyBot.bsl")
     * @param targetSymbol The symbol of the chart where dropped (e.g., "EURUSD")
     */
    public void handleChartDrop(String dragData, String targetSymbol) {
        if (dragData == null || dragData.isEmpty()) return;
        System.out.println("📥 Chart drop received: " + dragData + " on " + targetSymbol);

        // Parse Data
        String[] parts = dragData.split(":");
        if (parts.length < 2) return;

        String type = parts[0];
        String fileName = parts[1];
        String extraData = parts.length > 2 ? parts[2] : "";

        // Types other than EXPERT and INDICATOR, and unmatched extensions, are ignored without a
        // message.
        Platform.runLater(() -> {
            // Dispatch by type and file extension to the matching attach method
            if (type.equals("EXPERT")) {
                if (fileName.endsWith(".bsl")) {
                    attachRobotToChartFromBSL(fileName);
                } else if (fileName.endsWith(".bse")) {
                    attachRobotToChart(fileName);
                }
            }
            else if (type.equals("INDICATOR")) {
                if (fileName.endsWith(".bsl")) {
                    attachIndicatorToChartFromBSL(fileName);
                } else if (fileName.endsWith(".bsi")) {
                    attachIndicatorToChart(fileName);
                }
            }
        });
    }

    /**
     * ✅ Attach Indicator to Chart
     */
    private void attachIndicatorToChart(String indicatorName) {
        try {
            File indicatorFile = com.zalronix.platform.DataFolders.getInstance().findFile("indicators", indicatorName);
            if (indicatorFile == null || !indicatorFile.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + indicatorName);
                return;
            }

            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }

            // Show Dialog
            if (IndicatorDialog.showIndicator(indicatorFile, symbol).confirmed) {
                // replace removes every ".bsi" in the name, not only the suffix.
                String name = indicatorName.replace(".bsi", "");
                // The instance id is the first 8 characters of a random UUID. That is 8 hex
                // digits, because the first dash is at index 8.
                String instanceId = java.util.UUID.randomUUID().toString().substring(0, 8);
                System.out.println("📊 Attaching Indicator: " + name + " to " + symbol);
                // The chart is looked up when this runs, not when the dialog closed. If no chart
                // shows the symbol by then, nothing is attached.
                Platform.runLater(() -> {
                    SimpleChartController chartCtrl =
                            findSimpleChartForSymbol(symbol);
                    if (chartCtrl != null) {
                        chartCtrl.attachIndicator(name, instanceId);
                    }
                });
            }
        } catch (Exception e) {
            System.err.println("❌ Failed: " + e.getMessage());
            showErrorAlert("Error", e.getMessage());
        }
    }
    // Reload Navigator tree.
    // Runs on the FX thread — Navigator TreeView is a JavaFX control.
    public void refreshNavigator() {
        // Deferred so it can be called from any thread.
        javafx.application.Platform.runLater(this::buildNavigatorTree);
    }

    @FXML private void handleReloadButton() {
        System.out.println("🔄 Reload button clicked");
        // Called directly because FXML handlers already run on the FX thread.
        buildNavigatorTree();
    }

    @FXML
    private void toggleSpreadColumn() {
        if(spreadColumn != null) {
            boolean isVisible = spreadColumn.isVisible();
            spreadColumn.setVisible(!isVisible);
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }
    @FXML
    private void toggleHighLowColumns() {
        if(highColumn != null && lowColumn != null) {
            // Both columns take the state opposite to the High column, so they end up in sync even
            // if they differed before.
            boolean isVisible = highColumn.isVisible();
            highColumn.setVisible(!isVisible);
            lowColumn.setVisible(!isVisible);
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }
}
