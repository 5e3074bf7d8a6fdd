package com.zalronix.controller;

import com.zalronix.chart.connection.SymbolDataService;
import com.zalronix.chart.dom.DepthWindow;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.platform.ProfitCache;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Controller for the Market Watch area: symbol prices, tick chart and one-click trading cards.
 */
public class MarketWatchAreaController implements Initializable {

    /** Listener for real-time price updates on symbols. */
    public interface PriceUpdateListener {
        /**
         * The timestamp is milliseconds from System.currentTimeMillis at the time listeners are
         * notified, not the quote's own time.
         */
        void onPriceUpdate(String symbol, double bid, double ask, long timestamp);
    }

    // Singleton instance
    private static MarketWatchAreaController instance;

    private MainController parentMainController;

    private final ReadOnlyStringWrapper currentSymbol = new ReadOnlyStringWrapper("EURUSD");

    // Reference to MainController for symbol synchronization
    private MainController mainController;

    // Cache for latest prices - keyed by symbol
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();

    // Last non-zero spread per symbol and when it was recorded
    private final Map<String, Double> lastKnownGoodSpread = new ConcurrentHashMap<>();
    private final Map<String, Long> spreadLastUpdateTime = new ConcurrentHashMap<>();
    private static final long SPREAD_MEMORY_MS = 60000; // 1 minute

    private long lastUpdateTime = 0;
    private volatile boolean isTimerRunning = false;

    private volatile boolean allowPriceUpdates = false;

    // Startup safety period for incoming prices
    private static final long STARTUP_SAFETY_PERIOD_MS = 5000;
    private volatile long priceStartTimestamp = 0;
    private volatile boolean isInPriceSafetyPeriod = true;

    // Max reasonable price change per update
    private static final double MAX_PRICE_CHANGE_PERCENT = 0.15;
    // Track last valid price per symbol for validation
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
    // Symbols that have received their first valid price
    private final java.util.Set<String> symbolsReceivedFirstPrice =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    // ==================== FXML Injected Components ====================

    @FXML private javafx.scene.control.Label currentTimeLabel;

    @FXML
    private TabPane marketWatchTabPane;

    @FXML
    private TableView<MarketWatchItem> marketWatchTable;

    @FXML
    private javafx.scene.control.TextField symbolSearchField;

    /** One-Click Trading: quick-trade cards, one per symbol in the Market Watch table. */
    @FXML
    private javafx.scene.layout.FlowPane oneClickPane;

    /** Item currently being dragged. */
    private volatile MarketWatchItem currentDragItem = null;

    /** Timestamp + Y of the last mouse-press. */
    private volatile long dragPressTime = 0;
    private volatile double dragPressY  = 0;

    @FXML
    private TableColumn<MarketWatchItem, String> trendColumn;

    @FXML
    private TableColumn<MarketWatchItem, String> symbolColumn;

    @FXML
    private TableColumn<MarketWatchItem, Double> bidColumn;

    @FXML
    private TableColumn<MarketWatchItem, Double> askColumn;

    @FXML
    private TableColumn<MarketWatchItem, Double> highColumn;

    @FXML
    private TableColumn<MarketWatchItem, Double> lowColumn;

    @FXML
    private TableColumn<MarketWatchItem, Double> spreadColumn;

    @FXML
    private TableColumn<MarketWatchItem, String> timeColumn;

    @FXML
    private TreeView<String> navigatorTreeView;

    // Tick Chart components
    @FXML
    private javafx.scene.control.ComboBox<String> tickSymbolComboBox;

    @FXML
    private javafx.scene.canvas.Canvas tickChartCanvas;

    @FXML
    private javafx.scene.layout.VBox tickChartPane;

    @FXML
    private javafx.scene.control.Label tickChartStatus;

    @FXML
    private javafx.scene.control.Label tickBidLabel;

    @FXML
    private javafx.scene.control.Label tickAskLabel;

    @FXML
    private javafx.scene.control.Label tickSpreadLabel;

    // Clock timeline
    private Timeline clockTimeline;

    // Observable list for table
    private ObservableList<MarketWatchItem> marketData;

    // Display settings
    private boolean showBackgroundColors = false;
    private boolean showPriceLines = false;

    // Auto refresh timer
    private Timer priceUpdateTimer;

    // Price precision for each symbol
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();

    // DOM Window reference
    private DepthWindow activeDomWindow;
    private String activeDomSymbol;

    // DecimalFormat cache per symbol
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();

    // Symbol Data Service
    private final SymbolDataService symbolDataService = SymbolDataService.getInstance();

    // Cache for SymbolInfo objects
    private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();

    // Current folder info
    private FolderInfo currentFolder = null;

    // Price color timeout - 2 minutes (120000ms)
    private static final long PRICE_COLOR_DURATION_MS = 120000;
    private static final long PRICE_STALE_TIMEOUT_MS = 120000;

    private static final int MAX_TICKS = 120; // Keep last 120 ticks
    private final List<Double> tickBidSeries = new java.util.ArrayList<>();
    private final List<Double> tickAskSeries = new java.util.ArrayList<>();
    private final List<Long> tickTimeSeries = new java.util.ArrayList<>();
    private double tickCurrentBid = 0;
    private double tickCurrentAsk = 0;
    private String tickChartSymbol = "EURUSD";
    private AnimationTimer tickChartTimer;
    private PriceUpdateListener tickChartListener;

    // One Click Trading — mỗi symbol trong bảng watch có 1 mini card
    private final java.util.Map<String, com.zalronix.chart.simple.OneClickTradePanel> quickCards =
            new java.util.LinkedHashMap<>();
    private PriceUpdateListener oneClickListener;
    private javafx.collections.ListChangeListener<MarketWatchItem> quickRowListener;
    private javafx.collections.ObservableList<MarketWatchItem> quickWatchedList;

    // Popup Prices window - real-time price display
    private Stage popupPricesStage;
    private javafx.scene.canvas.Canvas popupCanvas;
    private javafx.scene.layout.Pane popupCanvasHost;
    private javafx.scene.control.Label popupHeaderTitle;
    private boolean popupAlwaysOnTop = true;
    private boolean popupShowHeader = true;
    private boolean popupShowMilliseconds = false;
    private boolean popupShowGrid = true;  // Grid lines in prices window
    private boolean popupWasFullscreen = false;  // Track fullscreen state
    private double popupLastWidth = 800;  // ✅ Remember popup size
    private double popupLastHeight = 400;
    private double popupLastX = -1;       // ✅ Remember popup position
    private double popupLastY = -1;

    // Column visibility settings
    private boolean popupShowBid = true;
    private boolean popupShowAsk = true;
    private boolean popupShowLast = true;
    private boolean popupShowHigh = true;
    private boolean popupShowLow = true;
    private boolean popupShowVolume = false;  // Volume (optional)
    private boolean popupShowSpread = true;
    private boolean popupShowTime = true;
    private boolean popupShowChange = true;

    // Shared context menu reference
    private javafx.scene.control.ContextMenu sharedContextMenu;
    private javafx.scene.control.CheckMenuItem spreadCheckItem;
    private javafx.scene.control.CheckMenuItem highLowCheckItem;
    private javafx.scene.control.CheckMenuItem timeCheckItem;
    private javafx.scene.control.CheckMenuItem gridCheckItem;

    // Colors for popup prices
    private Color popupForeground = Color.web("#16202c");
    private Color popupBackground = Color.WHITE;
    private Color popupPriceUp = Color.web("#1565C0");    // Blue for price up
    private Color popupPriceDown = Color.web("#C62828");  // Red for price down
    private Color popupBidColor = Color.web("#1565C0");   // Blue for Bid
    private Color popupAskColor = Color.web("#C62828");   // Red for Ask
    private Color popupGridColor = Color.web("#e3e8ef");  // Light gray grid lines

    // Font for popup prices window
    private String popupFontFamily = "Tahoma";  // Default font
    private int popupFontSize = 14;           // Default font size
    private boolean popupUseCustomSize = true;  // Default: use custom size

    // Number of symbols per line in popup
    // 1 = default (vertical list), 2+ = multiple symbols per line
    private int popupSymbolsPerLine = 1;  // Default: 1 symbol per line

    // Price listeners list
    private final List<PriceUpdateListener> priceListeners = new CopyOnWriteArrayList<>();

    // Popup prices dedicated timer
    private javafx.animation.Timeline popupTimer;
    private volatile boolean popupNeedsRedraw = false;  // Flag to trigger canvas redraw
    private javafx.animation.AnimationTimer popupRedrawPulse;
    private long popupTitleLastUpdate = 0;

    // ⏱️ Popup price colors - 2 minutes (120000ms)
    private static final long POPUP_PRICE_COLOR_DURATION_MS = 120000;

    private int popupSelectedRow = -1;  // -1 = none

    // ==================== Market Watch Styles ====================
    //
    // PRICE text:  Consolas 15px; black / :price-up blue / :price-down red
    // TREND text:  Consolas 15px bold; red / :price-up blue
    // SYMBOL text: Consolas 15px; black

    // Pseudo-classes for color state
    private static final javafx.css.PseudoClass PC_PRICE_UP =
            javafx.css.PseudoClass.getPseudoClass("price-up");
    private static final javafx.css.PseudoClass PC_PRICE_DOWN =
            javafx.css.PseudoClass.getPseudoClass("price-down");

    // Stylesheet data URI; "#" is written as "%23" so it is not read as a URI fragment.
    private static final String MARKET_WATCH_CSS =
            "data:text/css,"
            + ".mw-price{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:normal;-fx-alignment:CENTER;-fx-text-fill:black;}"
            + ".mw-price:price-up{-fx-text-fill:%230000FF;}"
            + ".mw-price:price-down{-fx-text-fill:%23FF0000;}"
            + ".mw-trend{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:bold;-fx-alignment:CENTER;-fx-text-fill:%23EF5350;}"
            + ".mw-trend:price-up{-fx-text-fill:%232196F3;}"
            + ".mw-symbol{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:normal;-fx-alignment:CENTER;-fx-text-fill:black;}";

    // Refresh coalescing
    private static final long REFRESH_COALESCE_MS = 200;
    private volatile boolean refreshRequested = false;
    private javafx.animation.Timeline refreshPump;

    /**
     * Cached symbol → open charts index, valid for {@link #CHART_INDEX_TTL_MS}.
     */
    private static final long CHART_INDEX_TTL_MS = 750;
    private volatile java.util.Map<String, java.util.List<Object>> cachedChartsBySymbol = null;
    private volatile long cachedChartsBySymbolTime = 0;

    // Cache of raw → cleaned symbol names.
    private final java.util.Map<String, String> cleanSymbolCache =
            new java.util.concurrent.ConcurrentHashMap<>();

    private long lastChartPriceLogTime = 0;

    private static final java.util.LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new java.util.LinkedHashMap<>();

    private String navigatorLoggedInLabel;

    private static String resolvedBrokerAdminUrl = null;

    private static volatile boolean initialPriceFetchDone = false;

    // Current broker ID
    private volatile Long currentBrokerId = null;

    // Symbol search suggestions popup
    private ContextMenu symbolSearchPopup;
    private static final int SEARCH_MAX_SUGGESTIONS = 15;

    /**
     * Get singleton instance of MarketWatchAreaController.
     */
    public static MarketWatchAreaController getInstance() {
        // This returns null until a controller has run initialize, and afterwards the most
        // recently initialized controller.
        return instance;
    }

    /**
     * Set singleton instance.
     */
    private void setInstance() {
        instance = this;
        System.out.println("✅ MarketWatchAreaController singleton instance set");
    }

    /**
     * Set the MainController reference.
     */
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
        System.out.println("🔗 MainController linked to MarketWatch");
    }

    public void addPriceUpdateListener(PriceUpdateListener listener) {
        // Null is ignored, and a listener that is already registered, by equals, is not added
        // again.
        if (listener != null && !priceListeners.contains(listener)) {
            priceListeners.add(listener);
            System.out.println("✅ Price listener registered: " + listener.getClass().getSimpleName());
        }
    }

    public void removePriceUpdateListener(PriceUpdateListener listener) {
        if (priceListeners.remove(listener)) {
            System.out.println("🗑️ Price listener removed: " + listener.getClass().getSimpleName());
        }
    }

        // Called when price updates - notifies all registered listeners
    private void notifyPriceListeners(String symbol, double bid, double ask) {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed during a
        // notification only take effect on the next one. Every listener in one pass gets the same
        // millisecond timestamp.
        if (priceListeners.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (PriceUpdateListener listener : priceListeners) {
            // An exception from one listener is logged and the loop continues, so the listeners
            // after it still get the price.
            try {
                listener.onPriceUpdate(symbol, bid, ask, now);
            } catch (Exception e) {
                System.err.println("❌ Error notifying price listener: " + e.getMessage());
            }
        }
    }

    /**
     * Apply server-computed profit data; stored in {@link ProfitCache}.
     */
    public void updateServerProfits(Map<String, ?> profits) {
        // A null or empty map leaves ProfitCache unchanged.
        if (profits == null || profits.isEmpty()) return;
        ProfitCache.putAll(profits);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Set singleton instance
        setInstance();
        // The singleton is set first, so getInstance is non-null for the rest of this setup.
        setupSymbolSearch();

        if (marketWatchTable != null) {
            System.out.println("🔧 Setting up TableView event handlers...");

            marketWatchTable.setOnKeyTyped(event -> onMarketWatchKeyTyped(event));
            marketWatchTable.setOnMouseClicked(event -> onMarketWatchMouseClicked(event));
            // An event filter runs in the capture phase, before the table and its cells handle the
            // press.
            marketWatchTable.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> onMarketWatchMousePressed(event));
            marketWatchTable.setOnDragOver(event -> onMarketWatchDragOver(event));
            marketWatchTable.setOnDragDropped(event -> onMarketWatchDragDropped(event));
            System.out.println("✅ TableView Drag & Drop configured");
        }

        setupColumns();
        setupDragAndDrop();
        setupDefaultColumns();
        handleAutoArrangeColumns();

        // Setup tick chart
        setupTickChart();

        // Listen to tab selection
        if (marketWatchTabPane != null) {
            marketWatchTabPane.getSelectionModel().selectedItemProperty()
                    .addListener((obs, oldTab, newTab) -> onMarketWatchTabChanged(obs, oldTab, newTab));
        }

        // Setup keyboard shortcuts for market watch table
        setupKeyboardShortcuts();

        // 🎨 Apply gray selection style
        marketWatchTable.setStyle(
            "-fx-selection-bar: #c3c4c6; " +
            "-fx-selection-bar-non-focused: #D0D0D0; " +
            "-fx-cell-hover-color: #E0E0E0; " +
            "-fx-background-color: -fx-control-inner-background; " +
            "-fx-table-cell-border-color: derive(-fx-base, 80%); " +
            "-fx-control-inner-background-alt: #EBEBEB; " +
            "-fx-alignment: CENTER;" // Default center alignment
        );

        // A fixed cell size gives every row exactly 28 pixels.
        marketWatchTable.setFixedCellSize(28.0);

        // Add CSS class for gray selection
        marketWatchTable.getStyleClass().add("gray-selection");

        ensureMarketWatchStylesheet();

        // Build Navigator tree
        buildNavigatorTree();

        // Register listener for symbol data loads
        symbolDataService.addDataLoadedListener(this::onSymbolDataLoaded);

        // Register listener for symbol settings changes
        symbolDataService.addSettingsListener(this::onSymbolSettingsUpdate);

        // The clock starts on a later FX pulse, after initialize has returned.
        Platform.runLater(() -> {
            startClock();
        });

        System.out.println("✅ MarketWatchAreaController initialized with styling");
    }

    /**
     * Setup tick-based chart that syncs with MarketWatch.
     */
    private void setupTickChart() {
        // Setup combo box with symbols from market watch
        if (tickSymbolComboBox != null) {
            refreshTickChartSymbols();
            tickSymbolComboBox.setOnAction(e -> onTickSymbolSelected(e));
        }

        // Bind canvas size to pane
        if (tickChartPane != null && tickChartCanvas != null) {
            // The canvas width follows the pane, 10 pixels narrower. The height starts at 200 here
            // and is changed afterwards only through the pane height listener.
            tickChartCanvas.widthProperty().bind(tickChartPane.widthProperty().subtract(10));
            tickChartPane.heightProperty().addListener((obs, oldVal, newVal) ->
                    onTickChartPaneHeightChanged(obs, oldVal, newVal));
            tickChartCanvas.setHeight(200);
        }

        // Start timer to update chart
        startTickChartTimer();

        // Initial draw
        drawTickChart();
    }

    /**
     * Refresh tick chart symbols from market watch.
     */
    public void refreshTickChartSymbols() {
        if (tickSymbolComboBox == null) return;

        Platform.runLater(() -> {
            // Empty table data leaves the combo's existing items and selection untouched.
            if (marketData == null || marketData.isEmpty()) return;

            // The current value is read before the items are replaced, so it can be restored if
            // the symbol is still listed.
            String current = tickSymbolComboBox.getValue();
            java.util.List<String> symbols = new java.util.ArrayList<>();

            for (MarketWatchItem item : marketData) {
                if (item.getSymbol() != null && !item.getSymbol().isEmpty()) {
                    symbols.add(item.getSymbol());
                }
            }

            if (symbols.isEmpty()) return;

            tickSymbolComboBox.getItems().setAll(symbols);

            // Keep current selection if still valid
            if (current != null && symbols.contains(current)) {
                tickSymbolComboBox.setValue(current);
                // tickChartSymbol must follow the combo, because the tick listener drops every
                // price whose symbol does not equal it.
                tickChartSymbol = current;
            } else if (!symbols.isEmpty()) {
                // If the previous selection is gone, the first symbol in table order becomes the
                // chart symbol.
                tickSymbolComboBox.setValue(symbols.get(0));
                tickChartSymbol = symbols.get(0);
            }
        });
    }

    /**
     * Start tick chart updates: price listener, combo watcher and one-click trading cards.
     */
    private void startTickChartTimer() {
        // Each price for the tick chart symbol is pushed into the series and the chart is redrawn.
        if (tickChartListener == null) {
            // The null check registers this listener only once, however many times the method is
            // called.
            tickChartListener = (symbol, bid, ask, ts) -> {
                // Only prices for the selected chart symbol reach the series.
                if (tickChartSymbol == null || !tickChartSymbol.equals(symbol)) return;
                pushTickChartPrice(bid, ask, ts);
            };
            addPriceUpdateListener(tickChartListener);
        }

        // Fill the combo symbols until they are available (checked every 500ms).
        startTickComboWatcher();

        // One Click Trading: one panel per symbol in the watch table
        startOneClickTrading();
    }

    /**
     * One Click Trading: build a mini card per symbol currently in the Market Watch table
     * and feed it prices through a price update listener.
     */
    private void startOneClickTrading() {
        if (oneClickPane == null || marketWatchTable == null) return;

        // React when the table's item list is replaced
        marketWatchTable.itemsProperty().addListener((obs, oldItems, newItems) ->
                onMarketWatchItemsReplaced(obs, oldItems, newItems));
        // The current list is hooked before the first rebuild. The itemsProperty listener above
        // takes care of lists that replace it later.
        attachQuickRowListener(marketWatchTable.getItems());
        rebuildQuickCards();

        // Push live prices to the matching card
        if (oneClickListener == null) {
            // Prices for symbols that have no card are ignored.
            oneClickListener = (sym, bid, ask, ts) -> {
                com.zalronix.chart.simple.OneClickTradePanel p = quickCards.get(sym);
                if (p != null) p.updatePrices(bid, ask);
            };
            addPriceUpdateListener(oneClickListener);
        }
    }

    /** Re-subscribe the rebuild hook to the given MarketWatchItem list. */
    private void attachQuickRowListener(javafx.collections.ObservableList<MarketWatchItem> items) {
        if (quickRowListener == null) {
            // The rebuild is posted with runLater, so it runs on the FX thread after the list
            // change has finished. Several quick changes each post a rebuild, and the order check
            // in rebuildQuickCards makes the extra ones return early.
            quickRowListener = c -> Platform.runLater(this::rebuildQuickCards);
        }
        // The listener is detached from the old list first. A replaced list that is still modified
        // elsewhere would otherwise keep triggering rebuilds.
        if (quickWatchedList != null) {
            quickWatchedList.removeListener(quickRowListener);
        }
        quickWatchedList = items;
        if (quickWatchedList != null) {
            quickWatchedList.addListener(quickRowListener);
        }
    }

    /** Rebuild card set so it mirrors the current Market Watch symbol list. */
    private void rebuildQuickCards() {
        if (oneClickPane == null || marketWatchTable == null) return;
        javafx.collections.ObservableList<MarketWatchItem> items =
                marketWatchTable.getItems();
        if (items == null) return;

        java.util.List<String> symbolsInOrder = new java.util.ArrayList<>();
        for (MarketWatchItem it : items) {
            String s = it.getSymbol();
            if (s == null || s.isBlank()) continue;
            // Duplicate rows give one card, placed at the symbol's first position in the table.
            if (!symbolsInOrder.contains(s)) symbolsInOrder.add(s);
        }
        // Skip rebuild when nothing actually changed (cheap diff)
        if (symbolsInOrder.equals(new java.util.ArrayList<>(quickCards.keySet()))) return;

        // Reuse existing cards, create new ones for added symbols
        java.util.Map<String, com.zalronix.chart.simple.OneClickTradePanel> next =
                new java.util.LinkedHashMap<>();
        for (String sym : symbolsInOrder) {
            com.zalronix.chart.simple.OneClickTradePanel existing = quickCards.get(sym);
            if (existing != null) {
                next.put(sym, existing);
            } else {
                next.put(sym, new com.zalronix.chart.simple.OneClickTradePanel(sym));
            }
        }
        // Cleanup panels that lost their card
        for (var e : quickCards.entrySet()) {
            if (!next.containsKey(e.getKey())) {
                try { e.getValue().cleanup(); } catch (Exception ignore) {}
            }
        }

        // The map is cleared and refilled rather than replaced, so oneClickListener keeps reading
        // the same instance it captured through the field.
        quickCards.clear();
        quickCards.putAll(next);
        // Wrap each card with its symbol header
        java.util.List<javafx.scene.Node> nodes = new java.util.ArrayList<>();
        for (var e : next.entrySet()) {
            nodes.add(wrapWithSymbolHeader(e.getKey(), e.getValue()));
        }
        // setAll swaps every card node in a single change to the pane's children.
        oneClickPane.getChildren().setAll(nodes);

        // Re-feed the latest known prices (so cards render values immediately on rebuild)
        for (MarketWatchItem it : items) {
            com.zalronix.chart.simple.OneClickTradePanel p = quickCards.get(it.getSymbol());
            if (p != null && it.getBid() > 0 && it.getAsk() > 0) {
                p.updatePrices(it.getBid(), it.getAsk());
            }
        }
        System.out.println("🧩 One Click Trading grid rebuilt: " + symbolsInOrder.size() + " symbol(s)");
    }

    /**
     * Wrap a panel in a VBox with a header label showing the symbol name.
     */
    private javafx.scene.Node wrapWithSymbolHeader(String symbol, com.zalronix.chart.simple.OneClickTradePanel panel) {
        javafx.scene.control.Label header = new javafx.scene.control.Label(symbol);
        // An unbounded max width lets the VBox stretch the header across the full card width.
        header.setMaxWidth(Double.MAX_VALUE);
        header.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; " +
                        "-fx-text-fill: #333333; -fx-background-color: #E8E8E8; " +
                        "-fx-padding: 3 6 3 6; " +
                        "-fx-border-color: #CCCCCC; -fx-border-width: 1 1 0 1; " +
                        "-fx-background-radius: 3 3 0 0; -fx-border-radius: 3 3 0 0;");
        // Zero spacing, together with the header's missing bottom border, lets the header sit
        // flush on top of the panel.
        javafx.scene.layout.VBox v = new javafx.scene.layout.VBox(0, header, panel);
        v.setStyle("-fx-background-color: transparent;");
        return v;
    }

    /** Refill the combo box while it is empty. Runs every 500ms and stops once it has items. */
    private void startTickComboWatcher() {
        // The null check alone prevents a second timer. Once this timer has stopped, calling the
        // method again does not restart it.
        if (tickChartTimer != null) return;  // already started
        tickChartTimer = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(long now) {
                // Update every 500ms
                if (now - lastUpdate < 500_000_000L) return;
                lastUpdate = now;

                if (tickSymbolComboBox == null) {
                    stop();
                    return;
                }

                // refreshTickChartSymbols posts its work with runLater and does nothing while
                // marketData is empty, so this timer keeps polling until the table has at least
                // one symbol.
                if (tickSymbolComboBox.getItems().isEmpty()) {
                    refreshTickChartSymbols();
                } else {
                    // Combo is populated — no need to keep checking; save CPU.
                    stop();
                }
            }
        };
        tickChartTimer.start();
    }

    /** Push 1 price into the tick chart series + redraw. Re-posts itself to the FX thread if needed. */
    private void pushTickChartPrice(double bid, double ask, long now) {
        if (bid <= 0 || ask <= 0) return;
        if (Double.isNaN(bid) || Double.isInfinite(bid) || Double.isNaN(ask) || Double.isInfinite(ask)) return;

        // The three series lists are plain ArrayLists. Re-posting keeps every change to them, the
        // labels and the canvas on the FX thread, and the price checks above run before anything
        // is queued.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> pushTickChartPrice(bid, ask, now));
            return;
        }

        tickCurrentBid = bid;
        tickCurrentAsk = ask;
        // Bid, ask and time are appended together and trimmed to the same cap, so index i is the
        // same tick in all three lists. With MAX_TICKS = 120, the 121st tick drops the oldest
        // entry from each list.
        tickBidSeries.add(bid);
        tickAskSeries.add(ask);
        // A timestamp of zero or less is replaced with the current time, so every stored tick has
        // a usable time.
        tickTimeSeries.add(now > 0 ? now : System.currentTimeMillis());

        // Giới hạn MAX_TICKS gần nhất
        while (tickBidSeries.size() > MAX_TICKS) tickBidSeries.remove(0);
        while (tickAskSeries.size() > MAX_TICKS) tickAskSeries.remove(0);
        while (tickTimeSeries.size() > MAX_TICKS) tickTimeSeries.remove(0);

        // Precision comes from the chart symbol, not the incoming tick. With 5 digits the format
        // is "%.5f" and a bid of 1.08345 shows as "1.08345".
        int digits = getDecimalPlaces(tickChartSymbol);
        String fmt = "%." + digits + "f";
        if (tickBidLabel != null) tickBidLabel.setText(String.format(fmt, bid));
        if (tickAskLabel != null) tickAskLabel.setText(String.format(fmt, ask));
        if (tickSpreadLabel != null) {
            double spread = calculateSpread(bid, ask, digits);
            // The spread is shown rounded to a whole number; for example 12.6 displays as "13".
            tickSpreadLabel.setText(String.format("%.0f", spread));
        }

        drawTickChart();
    }

    /**
     * Update tick data from the current cached prices of the tick chart symbol.
     */
    private void updateTickChartPrices() {
        if (tickChartSymbol == null) return;

        // Get prices from cache
        double[] prices = getPricesForSymbol(tickChartSymbol);
        // Index 0 is the bid and index 1 the ask. A missing or non-positive cached price leaves
        // the chart unchanged, and the tick is stamped with the current time rather than the quote
        // time.
        if (prices == null || prices[0] <= 0 || prices[1] <= 0) return;

        pushTickChartPrice(prices[0], prices[1], System.currentTimeMillis());
    }
}
