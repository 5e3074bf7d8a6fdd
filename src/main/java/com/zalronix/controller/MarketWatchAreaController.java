package com.zalronix.controller;

import com.zalronix.attach.IndicatorDialog;
import com.zalronix.bsl.IndicatorRunner;
import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.connection.ChartMarketBridge;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.dom.DepthWindow;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.i18n.TranslationManager;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.platform.AccountStore;
import com.zalronix.platform.DataFolders;
import com.zalronix.platform.ProfitCache;
import com.zalronix.sound.JournalManager;
import com.zalronix.ui.UiHelper;
import com.zalronix.ui.UiTranslator;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Controller for the Market Watch area: symbol prices, tick chart and one-click trading cards.
 * <p>
 * Controller for the Market Watch table. It builds one shared right-click menu, the Symbols dialog
 * and the Depth of Market window, and keeps the row list in marketData.
 * <p>
 * Controller for the Market Watch table and Navigator tree. It imports indicator, robot and script
 * files and attaches them to the chart chosen by getCurrentSymbolForAttachment.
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
    
    /** Set via setParentMainController. */
    private MainController parentMainController;

    private final ReadOnlyStringWrapper currentSymbol = new ReadOnlyStringWrapper("EURUSD");

    // Reference to MainController for symbol synchronization
    private MainController mainController;

    /* ================= PUBLIC API ================= */

    // Cached prices per symbol
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();
    // Spread stability - keep last known good spread per symbol
    private final Map<String, Double> lastKnownGoodSpread = new ConcurrentHashMap<>();
    private final Map<String, Long> spreadLastUpdateTime = new ConcurrentHashMap<>();
    private static final long SPREAD_MEMORY_MS = 60000;



    // Throttles the time column update, per symbol so each row is throttled on its own
    private final Map<String, Long> timeUpdateTimes = new ConcurrentHashMap<>();
    private volatile boolean isTimerRunning = false;
    
    // Allow price updates flag (enabled in startPriceUpdates)
    private volatile boolean allowPriceUpdates = false;

    // Startup safety period for incoming prices
    private static final long STARTUP_SAFETY_PERIOD_MS = 5000;
    
    // Start timestamp and safety period after price updates are started
    private volatile long priceStartTimestamp = 0;
    /**
     * Starts true so prices are in the safety period until startPriceUpdates' timer clears it. It
     * is volatile because that timer thread writes it.
     */
    private volatile boolean isInPriceSafetyPeriod = true;

    // Max reasonable price change per update
    private static final double MAX_PRICE_CHANGE_PERCENT = 0.15;
    /**
     * Holds the last accepted mid for each cleaned symbol. It is the baseline for the 15% safety
     * check.
     */
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
    /**
     * Symbols are added here only after passing the safety check. Entries are never removed.
     */
    private final Set<String> symbolsReceivedFirstPrice = ConcurrentHashMap.newKeySet();

    // ==================== FXML Injected Components ====================

    @FXML private javafx.scene.control.Label currentTimeLabel;

    // Market Watch Table and Columns
    @FXML private TabPane marketWatchTabPane;

    // ============ TABLE COLUMNS ============
    @FXML private TableView<MarketWatchItem> marketWatchTable;

    @FXML
    private javafx.scene.control.TextField symbolSearchField;

    /** One-Click Trading: quick-trade cards, one per symbol in the Market Watch table. */
    @FXML
    private javafx.scene.layout.FlowPane oneClickPane;
    // Drag-to-reorder: track what/when the press started
    private volatile MarketWatchItem currentDragItem = null;
    /**
     * Press time in epoch milliseconds and screen Y, compared when a drag is detected.
     */
    private volatile long dragPressTime = 0;
    private volatile double dragPressY  = 0;

    @FXML
    private TableColumn<MarketWatchItem, String> trendColumn; // Trend indicator
    @FXML private TableColumn<MarketWatchItem, String> symbolColumn;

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
    private Timeline clockTimeline; // Track Y position for movement detection

    private ObservableList<MarketWatchItem> marketData;

    // Display settings
    private boolean showBackgroundColors = false;
    private boolean showPriceLines = false;

    // Auto refresh timer
    private Timer priceUpdateTimer;
    /**
     * Per-symbol caches keyed by symbol name. handleSymbolRenamed moves their entries to the new
     * key.
     */
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    // Reference to active DepthOfMarket window (if any)
    private DepthWindow activeDomWindow;
    private String activeDomSymbol;

    // DecimalFormat cache per symbol
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();

    // Symbol/Folder data service
    private final SymbolDataManager symbolDataService = SymbolDataManager.getInstance();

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
    private final List<Long> tickTimeSeries = new java.util.ArrayList<>(); // epoch millis
    private double tickCurrentBid = 0.0;
    private double tickCurrentAsk = 0.0;
    /**
     * This is the tick chart symbol until one is chosen in the combo box.
     */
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
    /**
     * -1 means no saved window position.
     */
    private double popupLastX = -1.0;       // ✅ Remember popup position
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

    // Context menu check items (need references to update state)
    private CheckMenuItem spreadCheckItem;
    private javafx.scene.control.CheckMenuItem highLowCheckItem;
    private javafx.scene.control.CheckMenuItem timeCheckItem;
    private javafx.scene.control.CheckMenuItem gridCheckItem;
    // Настройки цветов
    private javafx.scene.paint.Color popupForeground = javafx.scene.paint.Color.web("#16202c");  // Цвет текста
    private javafx.scene.paint.Color popupBackground = javafx.scene.paint.Color.WHITE;       // Цвет фона
    private javafx.scene.paint.Color popupPriceUp = javafx.scene.paint.Color.web("#1565C0");       // Цвет цены вверх
    private javafx.scene.paint.Color popupPriceDown = javafx.scene.paint.Color.web("#C62828");     // Цвет цены вниз
    /**
     * Replaces blue-ish table flash colours on the Bid and Ask columns; it is not the column's
     * base colour.
     */
    private javafx.scene.paint.Color popupBidColor = javafx.scene.paint.Color.web("#1565C0");      // Цвет Bid
    /**
     * Replaces red-ish table flash colours on the Bid and Ask columns.
     */
    private javafx.scene.paint.Color popupAskColor = javafx.scene.paint.Color.web("#C62828");      // Цвет Ask
    private javafx.scene.paint.Color popupGridColor = javafx.scene.paint.Color.web("#e3e8ef");  // Light gray grid lines

    // Font for popup prices window
    private String popupFontFamily = "Tahoma";

    /**
     * This size is used only while popupUseCustomSize is true. Otherwise the popup uses 13.
     */
    private int popupFontSize = 14;           // Default font size
    private boolean popupUseCustomSize = true;  // Default: use custom size

    // Number of symbols per line in popup
    // 1 = default (vertical list), 2+ = multiple symbols per line
    private int popupSymbolsPerLine = 1;  // Default: 1 symbol per line

    // Price listeners list
    private final List<PriceUpdateListener> priceListeners = new CopyOnWriteArrayList<>();

    // Popup prices dedicated timer
    private javafx.animation.Timeline popupTimer;
    /**
     * Volatile because the flag may be read and written on different threads.
     */
    private volatile boolean popupNeedsRedraw = false;  // Flag to trigger canvas redraw
    private javafx.animation.AnimationTimer popupRedrawPulse;
    private long popupTitleLastUpdate = 0L;

    // ⏱️ Popup price colors - 2 minutes (120000ms)
    private static final long POPUP_PRICE_COLOR_DURATION_MS = 120000;
    /**
     * Index into marketData order; -1 means no row is highlighted.
     */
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
    /**
     * Set to ask for a refresh; volatile so a write from another thread is seen by the refresh
     * pump.
     */
    private volatile boolean refreshRequested = false;
    private javafx.animation.Timeline refreshPump;

    /**
     * Cached symbol → open charts index, valid for {@link #CHART_INDEX_TTL_MS}.
     */
    private static final long CHART_INDEX_TTL_MS = 750;

    // Cached chart lookup by symbol
    private volatile Map<String, List<Object>> cachedChartsBySymbol = null;
    private volatile long cachedChartsBySymbolTime = 0L;

    // Cache of raw → cleaned symbol names.
    private final java.util.Map<String, String> cleanSymbolCache =
            new java.util.concurrent.ConcurrentHashMap<>();

    private long lastChartPriceLogTime = 0;

    /**
     * Insertion-ordered and static, so it is shared by all instances. Only its keys are read here,
     * to recognise built-in indicator names.
     */
    private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new LinkedHashMap<>();

    // Logged-in account display label — set by buildNavigatorTree
    private String navigatorLoggedInLabel;
    
    /** Cached Broker Admin base URL. */
    private static String resolvedBrokerAdminUrl = null;
    
    /** Set to true after the first startPriceUpdates() so the price fetch is not repeated. */
    private static volatile boolean initialPriceFetchDone = false;
    
    /** Broker ID set explicitly; takes precedence over BrokerConfig. */
    private volatile Long currentBrokerId = null;

// ========================================================================
// SYMBOL SEARCH WITH GUIDE MENU
// ========================================================================

// Vorschlagsmenü unter dem Suchfeld
    private javafx.scene.control.ContextMenu symbolSearchPopup;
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

            marketWatchTable.setOnKeyTyped(event -> onKeyTyped(event));
            marketWatchTable.setOnMouseClicked(event -> onTableClicked(event));
            // An event filter runs in the capture phase, before the table and its cells handle the
            // press.
            marketWatchTable.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> onRowDoubleClick(event));
            marketWatchTable.setOnDragOver(event -> onDragOver(event));
            marketWatchTable.setOnDragDropped(event -> onDragDropped(event));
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
                    .addListener((obs, oldTab, newTab) -> onTabChanged(obs, oldTab, newTab));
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
        symbolDataService.addFolderListener(this::onSymbolDataLoaded);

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
            tickSymbolComboBox.setOnAction(e -> onTickSymbolChanged(e));
        }

        // Bind canvas size to pane
        if (tickChartPane != null && tickChartCanvas != null) {
            // The canvas width follows the pane, 10 pixels narrower. The height starts at 200 here
            // and is changed afterwards only through the pane height listener.
            tickChartCanvas.widthProperty().bind(tickChartPane.widthProperty().subtract(10));
            tickChartPane.heightProperty().addListener((obs, oldVal, newVal) ->
                    onTickChartResized(obs, oldVal, newVal));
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
                onQuickWatchListChanged(obs, oldItems, newItems));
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

    /** Vẽ Tick Chart: đường Bid (xanh) / Ask (đỏ), nhãn giá bên phải + badge giá hiện tại. */
    private void drawTickChart() {
        if (tickChartCanvas == null) return;
        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double w = tickChartCanvas.getWidth();
        double h = tickChartCanvas.getHeight();

        // Nền
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, w, h);

        final double AXIS_W  = 58;   // cột giá bên phải
        final double PAD_L   = 6;
        final double PAD_T   = 12;
        final double PAD_R   = 6;
        final double TIME_AXIS_H = 15; // dải trục thời gian phía dưới
        final double PAD_B   = 6;

        double left   = PAD_L;
        double right  = w - AXIS_W - PAD_R;
        double top    = PAD_T;
        // Đáy vùng vẽ (trước trục thời gian); giữ tối thiểu > top để plotH dương khi canvas bị ép nhỏ.
        double bottom = Math.max(top + 1, h - PAD_B - TIME_AXIS_H);
        double plotW  = Math.max(1, right - left);
        double plotH  = bottom - top;

        final int yTicks = 10;
        // Chưa có dữ liệu: chỉ vẽ lưới trống.
        if (tickBidSeries.size() < 1 && tickAskSeries.size() < 1) {
            gc.setStroke(Color.web("#E9ECEF"));
            gc.setLineWidth(1.0);
            for (int i = 0; i <= yTicks; i++) {
                double y = top + plotH * i / yTicks;
                gc.strokeLine(left, y, right, y);
            }
            gc.setStroke(Color.web("#D1D5DB"));
            gc.strokeLine(right, 0, right, h); // đường phân cách cột giá
            if (tickChartStatus != null) tickChartStatus.setText("Last: --");
            return;
        }

        double minV = Double.POSITIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        // Null entries are ignored when finding the price range.
        for (Double v : tickBidSeries) {
            if (v == null) continue;
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        for (Double v : tickAskSeries) {
            if (v == null) continue;
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }

        // The bid is used as the reference price when it is positive; otherwise the ask is used.
        double mark = (tickCurrentBid > 0) ? tickCurrentBid : tickCurrentAsk;
        // Không có điểm hợp lệ: dựng khoảng giá quanh giá hiện tại.
        if (!Double.isFinite(minV) || !Double.isFinite(maxV) || maxV < minV) {
            // Fallback half-range of 0.01% of the mark, with a floor of 1e-6. For example, a mark
            // of 1.1 gives 1.09989 to 1.10011. A zero mark still yields a non-empty range.
            double halfRange = Math.max(Math.abs(mark) * 0.0001, 1e-6);
            minV = mark - halfRange;
            maxV = mark + halfRange;
        }

        // Khoảng spread (ask-bid) — dùng để tránh range quá hẹp trông như spike cắt mép khung.
        double spread = (tickCurrentAsk > 0 && tickCurrentBid > 0 && tickCurrentAsk > tickCurrentBid)
                ? (tickCurrentAsk - tickCurrentBid)
                : 0.0;
        // Minimum visible price range. It is twice the spread when bid and ask are both valid,
        // otherwise 0.02% of the mark. For example, a spread of 0.0002 gives 0.0004, and a flat
        // series gets centred inside that range.
        double minRange = (spread > 0) ? (spread * 2.0) : Math.max(Math.abs(mark) * 0.0002, 1e-6);
        if (maxV - minV < minRange) {
            double mid = (maxV + minV) / 2.0;
            minV = mid - minRange / 2.0;
            maxV = mid + minRange / 2.0;
        }

        // Thêm padding trên/dưới để line không sát mép khung.
        double padV = (maxV - minV) * 0.08;
        double minVpadded = minV - padV;
        double maxVpadded = maxV + padV;
        double rangeV = Math.max(maxVpadded - minVpadded, 1e-9);

        // X is placed by point index, not by time. Bid, ask and time lists are drawn as if index i
        // is the same tick in each. With one point, xStep equals the full plot width.
        int n = Math.max(tickBidSeries.size(), tickAskSeries.size());
        double xStep = plotW / Math.max(n - 1, 1);

        // Grid ngang
        // step gốc theo số chia; sau đó snap lên grid “đẹp” (1–2–5–10×…).
        double rawStep = rangeV / yTicks;
        double step = gridStep(rawStep, Math.pow(10, -getDecimalPlaces(tickChartSymbol)));
        gc.setStroke(Color.web("#E9ECEF"));
        gc.setLineWidth(1.0);
        double firstTick = Math.ceil(minVpadded / step) * step;
        // The small tolerance keeps the top tick from being lost to rounding error as v
        // accumulates.
        for (double v = firstTick; v <= maxVpadded + step * 0.001; v += step) {
            double y = bottom - ((v - minVpadded) / rangeV) * plotH;
            if (y < top || y > bottom) continue;
            gc.strokeLine(left, y, right, y);
        }

        // Đường Bid (xanh) và Ask (đỏ)
        drawSeries(gc, tickBidSeries, Color.web("#2563EB"), left, xStep, top, bottom, minVpadded, rangeV);
        drawSeries(gc, tickAskSeries, Color.web("#DC2626"), left, xStep, top, bottom, minVpadded, rangeV);

        // Trục thời gian (đáy): nhãn mỗi tick lấy từ mốc thời gian của điểm dữ liệu đó.
        drawTimeAxis(gc, left, right, bottom, h, n, xStep);

        // Phân cách cột giá + nhãn (badge chỉ ở giá Bid / Ask)
        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1.0);
        gc.strokeLine(right, 0, right, h);

        int digits = getDecimalPlaces(tickChartSymbol);
        String fmt = "%." + digits + "f";
        gc.setFill(Color.web("#374151")); // nhãn trục giá — màu trung tính
        gc.setFont(Font.font("Consolas", 10));

        double stepStd = gridStep(rawStep, Math.pow(10, -digits));
        // -100 puts a missing price far off the plot. The 11 px label-suppression test below can
        // then never match it.
        double yBid = (tickCurrentBid > 0) ? (bottom - ((tickCurrentBid - minVpadded) / rangeV) * plotH) : -100;
        double yAsk = (tickCurrentAsk > 0) ? (bottom - ((tickCurrentAsk - minVpadded) / rangeV) * plotH) : -100;

        double vStart = Math.ceil(minVpadded / stepStd) * stepStd;
        for (double v = vStart; v <= maxVpadded + stepStd * 0.001; v += stepStd) {
            double y = bottom - ((v - minVpadded) / rangeV) * plotH;
            if (y < top + 4 || y > bottom - 2) continue;
            // Axis labels within 11 px of a badge are skipped so they don't collide with the 18 px
            // badge box.
            if (Math.abs(y - yBid) < 11 || Math.abs(y - yAsk) < 11) continue;
            gc.fillText(String.format(fmt, v), right + 6, y + 4);
        }

        // Badge: Bid (xanh nhạt), Ask (hồng nhạt)
        if (tickCurrentBid > 0)
            drawBadge(gc, tickCurrentBid, Color.web("#DBEAFE"), left, right, AXIS_W, top, bottom, minVpadded, rangeV, digits);
        if (tickCurrentAsk > 0)
            drawBadge(gc, tickCurrentAsk, Color.web("#FEE2E2"), left, right, AXIS_W, top, bottom, minVpadded, rangeV, digits);

        // The status text is only replaced when both prices are positive. Otherwise it keeps its
        // previous value.
        if (tickChartStatus != null && tickCurrentBid > 0 && tickCurrentAsk > 0) {
            double mid = (tickCurrentBid + tickCurrentAsk) / 2.0;
            tickChartStatus.setText("Last: " + String.format(fmt, mid));
        }
    }

    /**
     * Trục thời gian dưới biểu đồ — nhãn dựa trên {@link #tickTimeSeries} (không phải tick index).
     * Tối đa 5 nhãn; luôn gồm đầu và cuối chuỗi; cách nhau tối thiểu theo pixel.
     */
    private void drawTimeAxis(GraphicsContext gc, double left, double right, double bottom, double h, int n, double xStep) {
        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1.0);
        gc.strokeLine(left, bottom, right, bottom);

        // Labels are placed only at indexes that have both a plotted point and a timestamp.
        int count = Math.min(n, tickTimeSeries.size());
        if (count < 1) return;

        gc.setFill(Color.web("#374151"));
        gc.setFont(Font.font("Consolas", 9));

        DateTimeFormatter dateF = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        DateTimeFormatter tHm = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter tHms = DateTimeFormatter.ofPattern("HH:mm:ss");

        // Nhãn đầu trái hiện ngày, nhãn cuối phải hiện giờ:phút:giây, còn lại giờ:phút.
        final int labelCount = 5;

        // Bố cục: ưu tiên phân tán theo chỉ số điểm, bỏ nhãn nếu khoảng X quá hẹp (tránh đè chữ).
        final double PAD = 6;
        Text meas = new Text();
        meas.setFont(Font.font("Consolas", 9));
        List<double[]> drawnSpans = new ArrayList<>();
        Set<Integer> drawnIdx = new HashSet<>();

        // Nhãn cuối được xét trước để luôn giữ được khi bị chồng, sau đó từ trái sang phải.
        int[] order = new int[labelCount];
        // Processing order is {4, 0, 1, 2, 3}. The last label claims its space before the
        // left-to-right pass, so an overlap drops a middle label rather than the newest time.
        order[0] = labelCount - 1;
        for (int i = 1; i < labelCount; i++) {
            order[i] = i - 1;
        }

        for (int rank : order) {
            // Picks an evenly spread point index for each label rank, rounding half up. With count
            // = 101, rank 2 maps to index 50. With count = 3, ranks 0 to 4 map to 0, 1, 1, 2, 2,
            // so some ranks land on the same index.
            int idx = Math.max(0, Math.min(count - 1,
                    count == 1 ? 0 : (int) Math.round((double) rank * (count - 1) / (labelCount - 1))));

            // When two ranks land on the same index, only the first one processed draws a label.
            // Rank 4 always goes first, so the last point shows HH:mm:ss. With a single point,
            // only that time label appears and the date label is dropped.
            if (!drawnIdx.add(idx)) continue;

            Instant inst = Instant.ofEpochMilli(tickTimeSeries.get(idx));
            // Timestamps are shown in the JVM's default time zone.
            LocalDateTime ldt = inst.atZone(ZoneId.systemDefault()).toLocalDateTime();
            String text;
            if (rank == 0)
                text = ldt.format(dateF);
            else if (rank == labelCount - 1)
                text = ldt.format(tHms);
            else
                text = ldt.format(tHm);

            // Uses the same x formula as drawSeries, so each label sits under its own point.
            double cx = left + idx * xStep;
            meas.setText(text);
            double w = meas.getLayoutBounds().getWidth();
            double tx = cx - w / 2.0;
            // Clamps the label into the plot width. A label wider than the plot still starts left
            // of `left`.
            if (tx < left) tx = left;
            if (tx + w > right) tx = right - w;

            // Không vẽ nếu overlap đoạn đã có (tránh chồng chữ)
            boolean overlap = false;
            for (double[] s : drawnSpans) {
                // Two labels count as overlapping when their spans come within PAD (6 px) of each
                // other. The later label is skipped and the earlier one stays.
                if (tx < s[1] + PAD && tx + w > s[0] - PAD) {
                    overlap = true;
                    break;
                }
            }
            if (overlap) continue;
            drawnSpans.add(new double[]{tx, tx + w});
            gc.fillText(text, tx, h - 3);
        }
    }

    /**
     * Đường kẻ đẹp mắt: { 1, 2, 5, 10 } × 10^k — không dùng bước thập phân lẻ (ví dụ 0.00008).
     * Không nhỏ hơn minStep (bước giá nhỏ nhất).
     */
    private static double gridStep(double rawStep, double minStep) {
        // Zero, negative and NaN steps all fall back to minStep, which keeps the grid loops from
        // stepping by zero.
        if (!(rawStep > 0)) return minStep;
        // Rounds rawStep up to 1, 2, 5 or 10 times its power of ten. For example, rawStep 0.00034
        // has decade 0.0001 and becomes 0.0005. The result is never below minStep, which is one
        // price unit at the symbol's digits.
        double decade = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double niceStep = decade * 10;
        for (double m : new double[]{1, 2, 5, 10}) {
            double candidate = decade * m;
            if (candidate >= rawStep) {
                niceStep = candidate;
                break;
            }
        }
        return Math.max(niceStep, minStep);
    }

    /** Vẽ đoạn polyline cho 1 chuỗi giá. */
    private void drawSeries(GraphicsContext gc, List<Double> series, Color color,
                             double left, double xStep,
                             double top, double bottom, double minV, double rangeV) {
        if (series == null || series.size() < 2) return;
        double plotH = bottom - top;
        gc.setStroke(color);
        gc.setLineWidth(1.6);
        double prevX = left;
        double prevY = bottom - ((series.get(0) - minV) / rangeV) * plotH;
        // Null points are skipped, so the line bridges straight from the last drawn point to the
        // next non-null one.
        for (int i = 1; i < series.size(); i++) {
            Double pv = series.get(i);
            if (pv == null) continue;
            double x = left + i * xStep;
            double y = bottom - ((pv - minV) / rangeV) * plotH;
            gc.strokeLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }
    }

    /** Vẽ badge nhãn giá hiện tại (đường chấm + hộp màu). */
    private void drawBadge(GraphicsContext gc, Double val, Color color,
                            double left, double right, double AXIS_W,
                            double top, double bottom, double minV, double rangeV, int digits) {
        // A price of zero or less is treated as absent.
        if (val == null || val <= 0) return;
        double plotH = bottom - top;
        double y = bottom - ((val - minV) / rangeV) * plotH;
        // Keeps the 18 px badge (by = y - 10) inside the plot area even when the price is
        // off-scale.
        y = clamp(y, top + 9, bottom - 9);

        gc.setStroke(color.darker());
        gc.setLineDashes(4, 4);
        gc.strokeLine(left, y, right, y);
        // Resets the dash pattern so later strokes on this context are solid.
        gc.setLineDashes(null);

        double bx = right + 4, by = y - 10, bw = AXIS_W - 8, bh = 18;
        gc.setFill(color);
        gc.fillRoundRect(bx, by, bw, bh, 6, 6);
        gc.setFill(color.darker().darker());
        gc.setFont(Font.font("Consolas", 10));
        gc.fillText(String.format("%." + digits + "f", val), bx + 6, y + 4);
    }

    private double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }

    private void setupKeyboardShortcuts() {
        // Defer until scene is ready.
        Platform.runLater(() -> {
            if (marketWatchTable == null) return;
            if (marketWatchTable.getScene() == null) return;
            // A scene-level filter sees key presses before the focused control does. If the table
            // has no scene when this runs, no shortcuts are installed.
            marketWatchTable.getScene().addEventFilter(KeyEvent.KEY_PRESSED, ev -> onKeyPressedShortcut(ev));
        });
    }

    /** Toggle mở/đóng cửa sổ Popup prices. */
    public void togglePopupPrices() {
        if (popupPricesStage != null && popupPricesStage.isShowing()) {
            closePopupPrices();
        } else {
            showPopupPrices();
        }
    }

    private void showPopupPrices() {
        // Each open builds a new Stage. Window state carries over only through the popupLast* and
        // popupWasFullscreen fields.
        popupPricesStage = new Stage();
        popupPricesStage.initStyle(StageStyle.DECORATED);
        popupPricesStage.setTitle("Popup prices: " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
        popupPricesStage.setResizable(true);

        // Canvas host (layout-managed), canvas sized in px.
        popupCanvasHost = new Pane();
        popupCanvasHost.setStyle("-fx-background-color: " + toHex(popupBackground) + ";");
        popupCanvasHost.setMinSize(0, 0);
        popupCanvas = new Canvas(popupLastWidth, popupLastHeight);
        popupCanvasHost.getChildren().add(popupCanvas);

        var propsBtn = UiHelper.createGhostButton("Properties");
        propsBtn.setOnAction(e -> onPopupPropertiesAction(e));
        var closeBtn = UiHelper.createPrimaryButton("Close");
        closeBtn.setOnAction(e -> onPopupCloseAction(e));

        BorderPane root = UiHelper.createPage("Popup prices",
            "Market Watch  ·  " + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                "≡",
                popupCanvasHost,
                UiHelper.createActionBar(propsBtn, closeBtn));

        // Keep a reference to the header title label so its clock can be updated.
        Node titleNode = root.getTop() != null ? root.getTop().lookup(".bs-title") : null;
        // The header label is found by its .bs-title style class. If it isn't found, only the
        // window title shows the clock.
        popupHeaderTitle = titleNode instanceof Label ? (Label) titleNode : null;

        // Context menu (right-click)
        ContextMenu cm = createPopupContextMenu();
        popupCanvas.setOnContextMenuRequested(ev -> onPopupContextMenuRequested(cm, ev));
        popupCanvas.setOnMouseClicked(ev -> onPopupMouseClicked(ev));

        var scene = UiHelper.applyTheme(new Scene(root, popupLastWidth, popupLastHeight));
        popupPricesStage.setScene(scene);

        scene.setOnKeyPressed(ev -> onPopupKeyPressed(ev));

        popupCanvasHost.widthProperty().addListener((obs, oldV, newV) -> onPopupWidthChanged(obs, oldV, newV));
        popupCanvasHost.heightProperty().addListener((obs, oldV, newV) -> onPopupHeightChanged(obs, oldV, newV));

        // Position is restored only when both coordinates are non-negative. The initial -1 means
        // no saved position.
        if (popupLastX >= 0 && popupLastY >= 0) {
            popupPricesStage.setX(popupLastX);
            popupPricesStage.setY(popupLastY);
        }

        popupPricesStage.setOnCloseRequest(ev -> onPopupClosed(ev));
        popupPricesStage.show();
        // Fullscreen is applied after show().
        if (popupWasFullscreen) {
            // re-apply fullscreen state if user had fullscreen before.
            popupPricesStage.setFullScreen(true);
        }

        drawPopupPrices();
        popupNeedsRedraw = false;
        popupTitleLastUpdate = System.currentTimeMillis();
        // Vẽ lại khi cần và cập nhật đồng hồ trên tiêu đề mỗi giây.
        popupRedrawPulse = new AnimationTimer() {
            @Override
            public void handle(long now) {
                if (popupPricesStage == null || !popupPricesStage.isShowing()) return;
                if (popupNeedsRedraw) {
                    // The flag is cleared before drawing, so a mark set during the draw triggers
                    // another redraw on the next frame.
                    popupNeedsRedraw = false;
                    drawPopupPrices();
                }
                long nowMs = System.currentTimeMillis();
                // The window title and header clock change at most once per second.
                if (nowMs - popupTitleLastUpdate >= 1000) {
                    popupTitleLastUpdate = nowMs;
                    String timeStr = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                    popupPricesStage.setTitle("Popup prices: " + timeStr);
                    if (popupHeaderTitle != null) popupHeaderTitle.setText("Market Watch  ·  " + timeStr);
                }
            }
        };
        popupRedrawPulse.start();
    }

    private void markPopupDirty() {
        // Marks made while the popup is closed are dropped.
        if (popupPricesStage == null || !popupPricesStage.isShowing()) return;
        popupNeedsRedraw = true;
    }

    private void closePopupPrices() {
        if (popupPricesStage != null) {
            // Persist state for the next time the popup is opened.
            popupWasFullscreen = popupPricesStage.isFullScreen();
            // Size and position are saved only when windowed, so fullscreen bounds never replace
            // the windowed ones.
            if (!popupWasFullscreen) {
                popupLastWidth = popupPricesStage.getWidth();
                popupLastHeight = popupPricesStage.getHeight();
                popupLastX = popupPricesStage.getX();
                popupLastY = popupPricesStage.getY();
            }

            // Timers are stopped before closing so nothing keeps firing for a closed stage.
            if (popupTimer != null) {
                popupTimer.stop();
                popupTimer = null;
            }
            if (popupRedrawPulse != null) {
                popupRedrawPulse.stop();
                popupRedrawPulse = null;
            }
            popupNeedsRedraw = false;
            popupPricesStage.close();
            // Nulling the field makes the next toggle open a fresh popup.
            popupPricesStage = null;
        }
    }
    private void drawPopupPrices() {
        if (popupCanvas == null) return;

        GraphicsContext gc = popupCanvas.getGraphicsContext2D();
        double width = popupCanvas.getWidth();
        double height = popupCanvas.getHeight();

        // Очистка фона
        gc.setFill(popupBackground);
        gc.fillRect(0, 0, width, height);

        if (marketData == null || marketData.isEmpty()) {
            gc.setFill(popupForeground);
            // The placeholder uses popupFontSize even when the custom size is switched off.
            gc.setFont(javafx.scene.text.Font.font(popupFontFamily, popupFontSize));
            gc.fillText(TranslationManager.translate("No data available"), 10, 30);
            return;
        }

        // Подсчитываем количество видимых колонок
        int visibleColumns = 1; // Symbol всегда видим
        // Every flag counted here must be drawn in the same order in the header and in each row.
        // Otherwise labels and values drift out of their columns.
        if (popupShowBid) visibleColumns++;
        if (popupShowAsk) visibleColumns++;
        if (popupShowLast) visibleColumns++;
        if (popupShowHigh) visibleColumns++;
        if (popupShowLow) visibleColumns++;
        if (popupShowSpread) visibleColumns++;
        if (popupShowVolume) visibleColumns++;
        if (popupShowTime) visibleColumns++;
        if (popupShowChange) visibleColumns++;

        // Columns share the width equally. visibleColumns is at least 1, so the division is never
        // by zero; 900 px over 9 columns gives 100 px each.
        int totalSymbols = marketData.size();
        // Without a custom size the drawing uses 13 regardless of popupFontSize. At 14 the header
        // is 25.2 px and each row is 22.4 px tall.
        double fontSize = popupUseCustomSize ? popupFontSize : 13;
        double headerHeight = popupShowHeader ? fontSize * 1.8 : 0;
        double rowHeight = fontSize * 1.6;

        // Ширина колонки
        double columnWidth = width / visibleColumns;

        // Цвета
        javafx.scene.paint.Color textColor = popupForeground;

        // === РИСУЕМ ЗАГОЛОВОК ===
        if (popupShowHeader) {
            // Фон заголовка
            gc.setFill(javafx.scene.paint.Color.web("#eef3f9"));
            gc.fillRect(0, 0, width, headerHeight);

            gc.setFont(javafx.scene.text.Font.font(popupFontFamily, javafx.scene.text.FontWeight.BOLD, fontSize * 0.8));
            gc.setFill(javafx.scene.paint.Color.web("#53657a"));

            double x = 5;
            // The header baseline sits 0.4 of the font size above the header bottom, e.g. 25.2 -
            // 5.6 = 19.6 for size 14.
            double y = headerHeight - fontSize * 0.4;

            // Symbol
            gc.fillText(TranslationManager.translate("Symbol"), x, y);
            // Symbol is inset 5 px from the left edge, and every later header label is inset 5 px
            // from its column start.
            x = columnWidth;

            if (popupShowBid) {
                gc.fillText(TranslationManager.translate("Bid"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowAsk) {
                gc.fillText(TranslationManager.translate("Ask"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowLast) {
                gc.fillText(TranslationManager.translate("Last"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowHigh) {
                gc.fillText(TranslationManager.translate("High"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowLow) {
                gc.fillText(TranslationManager.translate("Low"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowSpread) {
                gc.fillText(TranslationManager.translate("Spread"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowVolume) {
                gc.fillText(TranslationManager.translate("Volume"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowTime) {
                gc.fillText(TranslationManager.translate("Time"), x + 5, y);
                x += columnWidth;
            }
            if (popupShowChange) {
                gc.fillText(TranslationManager.translate("Change"), x + 5, y);
            }
        }

        // === РИСУЕМ СЕТКУ ===
        if (popupShowGrid && popupGridColor != null && popupGridColor != javafx.scene.paint.Color.TRANSPARENT) {
            // Horizontal lines run from the header bottom to below the last row, which makes
            // totalSymbols + 1 lines. Vertical lines skip the header and the outer edges, leaving
            // visibleColumns - 1 dividers.
            gc.setStroke(popupGridColor);
            gc.setLineWidth(0.5);

            // Горизонтальные линии
            for (int i = 0; i <= totalSymbols; i++) {
                double y = headerHeight + (i * rowHeight);
                gc.strokeLine(0, y, width, y);
            }

            // Вертикальные линии
            double x = columnWidth;
            for (int c = 1; c < visibleColumns; c++) {
                gc.strokeLine(x, headerHeight, x, headerHeight + (totalSymbols * rowHeight));
                x += columnWidth;
            }
        }

        // === РИСУЕМ СТРОКИ ===
        gc.setFont(javafx.scene.text.Font.font(popupFontFamily, fontSize));

        double currentY = headerHeight;
        // The time is read once, so every row is judged against the same instant for the
        // two-minute colour window.
        long currentTime = System.currentTimeMillis();
        // rowIndex follows marketData order. popupSelectedRow of -1 matches no row.
        int rowIndex = 0;

        for (MarketWatchItem item : marketData) {
            String symbol = item.getSymbol();
            double bid = item.getBid();
            double ask = item.getAsk();
            double high = item.getHigh();
            double low = item.getLow();
            double spread = item.getSpread();

            // Форматирование
            String formatStr = "%." + getDecimalPlaces(symbol) + "f";

            // === ЭФФЕКТ ВЫДЕЛЕНИЯ ===
            if (rowIndex == popupSelectedRow) {
                // Выделяем строку синим цветом (как в таблице)
                gc.setFill(javafx.scene.paint.Color.web("#0078D4"));
                // The selection fill is painted after the grid and before the text. It covers grid
                // lines inside that row, and the white text stays on top.
                gc.fillRect(0, currentY, width, rowHeight);
            }

            double x = 5;
            // The row baseline sits at 70% of the row height, e.g. 22.4 * 0.7 = 15.68 px below the
            // row top.
            double y = currentY + (rowHeight * 0.7);

            // === РИСУЕМ СИМВОЛ ===
            gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
            gc.fillText(symbol, x, y);
            // Value columns keep the same 5 px inset that the header labels use.
            x = columnWidth + 5;

            // === РИСУЕМ BID ===
            if (popupShowBid) {
                javafx.scene.paint.Color bidColor = textColor;

                // The table's flash colour is reused only for two minutes (120 000 ms) after the
                // last bid change. After that the price falls back to the text colour.
                if (currentTime - item.getLastBidChangeTime() < POPUP_PRICE_COLOR_DURATION_MS) {
                    javafx.scene.paint.Color colorInTable = item.getLastBidColor();
                    if (colorInTable != null) {
                        // The table colour is replaced only through getBrighterPriceColor, so a
                        // change of popupBidColor or popupAskColor takes effect here.
                        bidColor = getBrighterPriceColor(colorInTable, popupBackground);
                    }
                }

                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : bidColor);
                gc.fillText(String.format(formatStr, bid), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ ASK ===
            if (popupShowAsk) {
                javafx.scene.paint.Color askColor = textColor;

                // Same two-minute window as Bid, measured from the last ask change.
                if (currentTime - item.getLastAskChangeTime() < POPUP_PRICE_COLOR_DURATION_MS) {
                    javafx.scene.paint.Color colorInTable = item.getLastAskColor();
                    if (colorInTable != null) {
                        askColor = getBrighterPriceColor(colorInTable, popupBackground);
                    }
                }

                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : askColor);
                gc.fillText(String.format(formatStr, ask), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ LAST ===
            if (popupShowLast) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);

                // Last is the bid/ask midpoint, not a traded price. Bid 1.1000 and ask 1.1002 give
                // 1.1001.
                double last = (bid + ask) / 2;
                gc.fillText(String.format(formatStr, last), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ HIGH ===
            if (popupShowHigh) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                gc.fillText(String.format(formatStr, high), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ LOW ===
            if (popupShowLow) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                gc.fillText(String.format(formatStr, low), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ SPREAD ===
            if (popupShowSpread) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                // Spread always prints with no decimals, whatever getDecimalPlaces returns for the
                // symbol.
                gc.fillText(String.format("%.0f", spread), x, y);
                x += columnWidth;
            }

            // === РИСУЕМ VOLUME ===
            if (popupShowVolume) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                gc.fillText("0", x, y);
                x += columnWidth;
            }

            // === РИСУЕМ TIME ===
            if (popupShowTime) {
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : textColor);
                java.time.format.DateTimeFormatter formatter = popupShowMilliseconds ?
                        java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss.SSS") :
                        java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");
                // This shows the local time at drawing, not the quote time. now() is called per
                // row, so milliseconds can differ between rows.
                String timeStr = java.time.LocalTime.now().format(formatter);
                gc.fillText(timeStr, x, y);
                x += columnWidth;
            }

            // === РИСУЕМ CHANGE ===
            if (popupShowChange) {
                // Change is the percentage of the bid/ask midpoint against the midpoint of High
                // and Low. It stays 0 when either bound is zero or negative. Example: with High
                // 1.1100 and Low 1.0900 the average is 1.1000, so a mid of 1.1055 gives +0.50%.
                double change = 0;
                if (low > 0 && high > 0) {
                    double midPrice = (bid + ask) / 2;
                    double avgPrice = (high + low) / 2;
                    if (avgPrice > 0) {
                        change = ((midPrice - avgPrice) / avgPrice) * 100;
                    }
                }

                // Green for a rise, red for a fall. A selected row overrides both with white.
                javafx.scene.paint.Color changeColor = change > 0 ? javafx.scene.paint.Color.web("#2E7D32") :
                        change < 0 ? javafx.scene.paint.Color.web("#C62828") : textColor;
                gc.setFill(rowIndex == popupSelectedRow ? javafx.scene.paint.Color.WHITE : changeColor);
                // The plus flag always prints a sign, so a zero change shows as +0.00% in the
                // plain text colour.
                gc.fillText(String.format("%+.2f%%", change), x, y);
            }

            currentY += rowHeight;
            rowIndex++;
        }
    }
    /**
     * Returns -1 above the header. A point at exactly headerHeight is row 0. There is no upper
     * bound, so the caller must check the result against the row count before indexing.
     */
    private int getPopupRowFromY(double y, double headerHeight, double rowHeight) {
        if (y < headerHeight) return -1;

        int row = (int) ((y - headerHeight) / rowHeight);
        return row;

    }

    /**
     * Maps a table flash colour to the bid or ask colour from Properties. The blue test runs
     * first, so a colour with both blue and red above 0.8, such as white, maps to the bid colour.
     * Any other colour is returned unchanged.
     */
    private javafx.scene.paint.Color getBrighterPriceColor(javafx.scene.paint.Color color, javafx.scene.paint.Color bgColor) {
        // Используем цвета из окна Properties
        if (color.equals(javafx.scene.paint.Color.BLUE) || color.getBlue() > 0.8) {
            return popupBidColor;  // ← Используем цвет из Properties
        } else if (color.equals(javafx.scene.paint.Color.RED) || color.getRed() > 0.8) {
            return popupAskColor;  // ← Используем цвет из Properties
        } else {
            return color;  // Оставляем как есть
        }
    }

    /**
     * Each item is initialised from the current field value when the menu is built. Each toggle
     * writes the field and redraws at once.
     */
    private javafx.scene.control.ContextMenu createPopupContextMenu() {
        javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu();

        // === ПУНКТЫ ВЕРХНЕГО УРОВНЯ ===
        javafx.scene.control.CheckMenuItem alwaysOnTopItem = new javafx.scene.control.CheckMenuItem("Always on Top");
        alwaysOnTopItem.setSelected(popupAlwaysOnTop);
        // The field is updated even without a stage, so the choice is kept while no popup stage
        // exists.
        alwaysOnTopItem.setOnAction(e -> {
            popupAlwaysOnTop = alwaysOnTopItem.isSelected();
            if (popupPricesStage != null) {
                popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
            }
            System.out.println("✅ Popup: Always on Top = " + popupAlwaysOnTop);
        });

        javafx.scene.control.MenuItem fullscreenItem = new javafx.scene.control.MenuItem("Fullscreen");
        fullscreenItem.setOnAction(e -> {
            if (popupPricesStage != null) {
                popupPricesStage.setFullScreen(true);
            }
        });

        javafx.scene.control.CheckMenuItem headerItem = new javafx.scene.control.CheckMenuItem("Header");
        headerItem.setSelected(popupShowHeader);
        headerItem.setOnAction(e -> {
            popupShowHeader = headerItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Header = " + popupShowHeader);
        });

        contextMenu.getItems().addAll(alwaysOnTopItem, fullscreenItem, headerItem);
        contextMenu.getItems().add(new javafx.scene.control.SeparatorMenuItem());

        // === PROPERTIES ===
        javafx.scene.control.MenuItem propertiesItem = new javafx.scene.control.MenuItem("Properties");
        propertiesItem.setOnAction(e -> showPopupPropertiesDialog());

        javafx.scene.control.CheckMenuItem millisecondsItem = new javafx.scene.control.CheckMenuItem("Show Milliseconds");
        millisecondsItem.setSelected(popupShowMilliseconds);
        millisecondsItem.setOnAction(e -> {
            popupShowMilliseconds = millisecondsItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Milliseconds = " + popupShowMilliseconds);
        });

        javafx.scene.control.CheckMenuItem gridItem = new javafx.scene.control.CheckMenuItem("Grid");
        gridItem.setSelected(popupShowGrid);
        gridItem.setOnAction(e -> {
            popupShowGrid = gridItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Grid = " + popupShowGrid);
        });

        contextMenu.getItems().addAll(propertiesItem, millisecondsItem, gridItem);
        contextMenu.getItems().add(new javafx.scene.control.SeparatorMenuItem());

        // === COLUMNS (основные) ===
        javafx.scene.control.Menu columnsMenu = new javafx.scene.control.Menu("Columns");

        javafx.scene.control.CheckMenuItem bidColItem = new javafx.scene.control.CheckMenuItem("Bid");
        bidColItem.setSelected(popupShowBid);
        bidColItem.setOnAction(e -> {
            popupShowBid = bidColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Bid = " + popupShowBid);
        });

        javafx.scene.control.CheckMenuItem askColItem = new javafx.scene.control.CheckMenuItem("Ask");
        askColItem.setSelected(popupShowAsk);
        askColItem.setOnAction(e -> {
            popupShowAsk = askColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Ask = " + popupShowAsk);
        });

        javafx.scene.control.CheckMenuItem lastColItem = new javafx.scene.control.CheckMenuItem("Last");
        lastColItem.setSelected(popupShowLast);
        lastColItem.setOnAction(e -> {
            popupShowLast = lastColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Last = " + popupShowLast);
        });

        javafx.scene.control.CheckMenuItem highColItem = new javafx.scene.control.CheckMenuItem("High");
        highColItem.setSelected(popupShowHigh);
        highColItem.setOnAction(e -> {
            popupShowHigh = highColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show High = " + popupShowHigh);
        });

        javafx.scene.control.CheckMenuItem lowColItem = new javafx.scene.control.CheckMenuItem("Low");
        lowColItem.setSelected(popupShowLow);
        lowColItem.setOnAction(e -> {
            popupShowLow = lowColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Low = " + popupShowLow);
        });

        javafx.scene.control.CheckMenuItem spreadColItem = new javafx.scene.control.CheckMenuItem("Spread");
        spreadColItem.setSelected(popupShowSpread);
        spreadColItem.setOnAction(e -> {
            popupShowSpread = spreadColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Spread = " + popupShowSpread);
        });

        javafx.scene.control.CheckMenuItem volumeColItem = new javafx.scene.control.CheckMenuItem("Volume");
        volumeColItem.setSelected(popupShowVolume);
        volumeColItem.setOnAction(e -> {
            popupShowVolume = volumeColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Volume = " + popupShowVolume);
        });

        javafx.scene.control.CheckMenuItem timeColItem = new javafx.scene.control.CheckMenuItem("Time");
        timeColItem.setSelected(popupShowTime);
        timeColItem.setOnAction(e -> {
            popupShowTime = timeColItem.isSelected();
            drawPopupPrices();
            System.out.println("✅ Popup: Show Time = " + popupShowTime);
        });

        columnsMenu.getItems().addAll(bidColItem, askColItem, lastColItem, highColItem, lowColItem,
                spreadColItem, volumeColItem, timeColItem);

        contextMenu.getItems().add(columnsMenu);

        return contextMenu;
    }

    /**
     * Modal settings dialog. Edits go only into local controls and the currentColors array, and
     * fields change only when OK is pressed. Cancel, Escape and closing the window discard
     * everything.
     */
    private void showPopupPropertiesDialog() {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("Popup Prices Properties");
        dialog.setResizable(false);
        if (popupPricesStage != null) {
            dialog.initOwner(popupPricesStage);
        }

        VBox content = new VBox(15);
        content.setPadding(new Insets(20, 25, 15, 25));

        // === SECTION 1: SYMBOLS PER LINE ===
        HBox symbolsBox = new HBox(10);
        symbolsBox.setAlignment(Pos.CENTER_LEFT);

        Label showLabel = createStyledLabel("Show:");
        // The spinner limits the value to 1 to 10, starting from the stored setting.
        Spinner<Integer> symbolsSpinner = new Spinner<>(1, 10, popupSymbolsPerLine);
        symbolsSpinner.setPrefWidth(70);
        symbolsSpinner.setEditable(true);
        styleSpinner(symbolsSpinner);
        Label suffixLabel = createStyledLabel("symbols in one line");

        symbolsBox.getChildren().addAll(showLabel, symbolsSpinner, suffixLabel);

        // === SECTION 2: COLORS ===
        Label colorsTitle = UiHelper.createSectionTitle("Colors");
        colorsTitle.setPadding(new Insets(10, 0, 5, 0));

        GridPane colorsGrid = new GridPane();
        colorsGrid.setHgap(15);
        colorsGrid.setVgap(10);

        // Создаем кнопки
        Button foregroundBtn = createColorButton(popupForeground);
        Button backgroundBtn = createColorButton(popupBackground);
        Button priceUpBtn = createColorButton(popupPriceUp);
        Button priceDownBtn = createColorButton(popupPriceDown);
        Button bidColorBtn = createColorButton(popupBidColor);
        Button askColorBtn = createColorButton(popupAskColor);
        Button gridColorBtn = createColorButton(popupGridColor);

        // Создаем массив для хранения цветов
        javafx.scene.paint.Color[] currentColors = {
                popupForeground, popupBackground, popupPriceUp, popupPriceDown,
                popupBidColor, popupAskColor, popupGridColor
        };

        // currentColors is indexed 0 foreground, 1 background, 2 price up, 3 price down, 4 bid, 5
        // ask, 6 grid. The apply block below relies on the same order.
        foregroundBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[0]);
            // A null result from the picker leaves the previous choice and the button colour
            // as they were.
            if (color != null) {
                currentColors[0] = color;
                foregroundBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        backgroundBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[1]);
            if (color != null) {
                currentColors[1] = color;
                backgroundBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        priceUpBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[2]);
            if (color != null) {
                currentColors[2] = color;
                priceUpBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        priceDownBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[3]);
            if (color != null) {
                currentColors[3] = color;
                priceDownBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        bidColorBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[4]);
            if (color != null) {
                currentColors[4] = color;
                bidColorBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        askColorBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[5]);
            if (color != null) {
                currentColors[5] = color;
                askColorBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        gridColorBtn.setOnAction(e -> {
            Color color = showColorGridPicker(dialog, currentColors[6]);
            if (color != null) {
                currentColors[6] = color;
                gridColorBtn.setStyle("-fx-background-color: " + toHex(color) + ";");
            }
        });

        // Размещение
        colorsGrid.add(createStyledLabel("Foreground:"), 0, 0);
        colorsGrid.add(foregroundBtn, 1, 0);
        colorsGrid.add(createStyledLabel("Price Up:"), 2, 0);
        colorsGrid.add(priceUpBtn, 3, 0);

        colorsGrid.add(createStyledLabel("Background:"), 0, 1);
        colorsGrid.add(backgroundBtn, 1, 1);
        colorsGrid.add(createStyledLabel("Price Down:"), 2, 1);
        colorsGrid.add(priceDownBtn, 3, 1);

        colorsGrid.add(createStyledLabel("Bid Color:"), 0, 2);
        colorsGrid.add(bidColorBtn, 1, 2);
        colorsGrid.add(createStyledLabel("Ask Color:"), 2, 2);
        colorsGrid.add(askColorBtn, 3, 2);

        colorsGrid.add(createStyledLabel("Grid Color:"), 0, 3);
        colorsGrid.add(gridColorBtn, 1, 3);

        // === SECTION 3: FONT ===
        Label fontTitle = UiHelper.createSectionTitle("Font");
        fontTitle.setPadding(new Insets(10, 0, 5, 0));

        GridPane fontGrid = new GridPane();
        fontGrid.setHgap(15);
        fontGrid.setVgap(10);

        fontGrid.add(createStyledLabel("Font:"), 0, 0);
        ComboBox<String> fontFamily = createStyledComboBox("Tahoma", "Arial", "Consolas", "Courier New", "Segoe UI", "Verdana");
        fontFamily.setValue(popupFontFamily);
        fontFamily.setPrefWidth(150);
        fontGrid.add(fontFamily, 1, 0);

        CheckBox useCustomSize = new CheckBox("Use custom size");
        useCustomSize.setSelected(popupUseCustomSize);
        useCustomSize.setStyle("-fx-font-size: 12px;");

        TextField fontSizeField = new TextField(String.valueOf(popupFontSize));
        fontSizeField.setPrefWidth(60);
        fontSizeField.setStyle("-fx-font-size: 12px;");
        fontSizeField.setDisable(!popupUseCustomSize);
        fontSizeField.textProperty().addListener((obs, old, newVal) -> {
            // Only digits are accepted, but an empty field is allowed. An empty field then fails
            // to parse on OK and the size stays unchanged.
            if (!newVal.matches("\\d*")) fontSizeField.setText(old);
        });
        Label pointsLabel = createStyledLabel("points");

        HBox sizeBox = new HBox(10, fontSizeField, pointsLabel);
        sizeBox.setAlignment(Pos.CENTER_LEFT);

        useCustomSize.setOnAction(e -> fontSizeField.setDisable(!useCustomSize.isSelected()));

        fontGrid.add(useCustomSize, 0, 1);
        fontGrid.add(sizeBox, 1, 1);

        // Сборка
        content.getChildren().addAll(symbolsBox, colorsTitle, colorsGrid, fontTitle, fontGrid);

        // === BUTTONS ===
        Button okBtn = createStyledButton("OK", true);
        Button cancelBtn = createStyledButton("Cancel", false);

        // Флаг для OK
        boolean[] okPressed = {false};

        // A one-element array is used because the lambda cannot assign a local boolean.
        okBtn.setOnAction(e -> {
            okPressed[0] = true;
            dialog.close();
        });

        cancelBtn.setOnAction(e -> dialog.close());

        okBtn.setDefaultButton(true);

        // Используем createPage из UiHelper
        BorderPane page = UiHelper.createPage(
                "Popup prices",
                "Display settings",
                "⚙",
                content,
                UiHelper.createActionBar(cancelBtn, okBtn)
        );

        Scene scene = UiHelper.applyTheme(new Scene(page));

        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                dialog.close();
            }
        });

        dialog.setScene(scene);
        dialog.sizeToScene();
        // Blocks until the dialog closes. Everything below runs afterwards, on the same thread.
        dialog.showAndWait();

        // === ПРИМЕНЯЕМ ИЗМЕНЕНИЯ ПРИ НАЖАТИИ OK ===
        if (okPressed[0]) {
            popupSymbolsPerLine = symbolsSpinner.getValue();
            popupFontFamily = fontFamily.getValue();
            // The custom-size flag is applied even when the typed size is rejected below.
            popupUseCustomSize = useCustomSize.isSelected();

            try {
                int size = Integer.parseInt(fontSizeField.getText());
                // Sizes outside 8 to 72 are ignored silently, and the previous size is kept.
                if (size >= 8 && size <= 72) popupFontSize = size;
            } catch (NumberFormatException ignored) {}

            // Цвета
            if (currentColors[0] != null && currentColors[0] != javafx.scene.paint.Color.TRANSPARENT)
                popupForeground = currentColors[0];
            // A null or TRANSPARENT choice keeps the existing colour instead of replacing it.
            if (currentColors[1] != null && currentColors[1] != javafx.scene.paint.Color.TRANSPARENT) {
                popupBackground = currentColors[1];
            }
            if (currentColors[2] != null && currentColors[2] != javafx.scene.paint.Color.TRANSPARENT)
                popupPriceUp = currentColors[2];
            if (currentColors[3] != null && currentColors[3] != javafx.scene.paint.Color.TRANSPARENT)
                popupPriceDown = currentColors[3];
            if (currentColors[4] != null && currentColors[4] != javafx.scene.paint.Color.TRANSPARENT)
                popupBidColor = currentColors[4];
            if (currentColors[5] != null && currentColors[5] != javafx.scene.paint.Color.TRANSPARENT)
                popupAskColor = currentColors[5];
            if (currentColors[6] != null && currentColors[6] != javafx.scene.paint.Color.TRANSPARENT)
                popupGridColor = currentColors[6];

            // The host pane gets the same background so any area the canvas does not cover matches
            // it.
            if (popupCanvasHost != null) {
                popupCanvasHost.setStyle("-fx-background-color: " + toHex(popupBackground) + ";");
            }
            // The redraw makes the new colours and font visible without waiting for the next data
            // update.
            drawPopupPrices();
            System.out.println("✅ Properties applied - FG:" + toHex(popupForeground) +
                    " BG:" + toHex(popupBackground) + " Font:" + popupFontSize);
        }
    }

    /**
     * Helper class for symbol dialog list items (symbol with checkbox state)
     */
    private static class SymbolCheckItem {
        /**
         * The symbol and name are fixed. Only selected changes, through the list checkbox or the
         * Show and Hide buttons, and it is read when OK is pressed.
         */
        private final String symbol;
        private final String name;
        private boolean selected;
        
        public SymbolCheckItem(String symbol, String name, boolean selected) {
            this.symbol = symbol;
            this.name = name;
            this.selected = selected;
        }
        
        public String getSymbol() { return symbol; }
        public String getName() { return name; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }

    /**
     * Show a color picker grid.
     * Returns null if the user cancels or picks "None".
     */
    private Color showColorGridPicker(Stage owner, Color current) {
        // One-element array so the button lambdas can write the result. It stays null when the
        // picker is closed with Escape, so Escape and "None" both return null and the caller
        // cannot tell them apart.
        final Color[] result = new Color[]{null};
        Stage pickerStage = new Stage();
        pickerStage.initModality(Modality.APPLICATION_MODAL);
        pickerStage.initOwner(owner);
        pickerStage.initStyle(StageStyle.UNDECORATED);

        VBox root = new VBox();
        root.setStyle("-fx-background-color: #ffffff; -fx-border-color: #d8dee7; -fx-border-width: 1; -fx-padding: 8; -fx-spacing: 6;");

        Button none = UiHelper.createGhostButton("None");
        none.getStyleClass().add("bs-btn-xs");
        none.setMaxWidth(Double.MAX_VALUE);
        none.setOnAction(e -> {
            result[0] = null;
            pickerStage.close();
        });

        // Grid of common colors: 8 rows x 10 columns
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(5));
        grid.setHgap(1);
        grid.setVgap(1);

        // Eight rows of ten; entry [r][c] goes to grid column c, row r. Some colors repeat across
        // rows, for example #FF6666 and #FF9999.
        String[][] palette = new String[][]{
            {"#000000", "#000080", "#0000FF", "#008000", "#008080", "#00FF00", "#00FFFF", "#800000", "#800080", "#808000"},
            {"#808080", "#0000A0", "#3366FF", "#00A000", "#00A0A0", "#33FF33", "#33FFFF", "#A00000", "#A000A0", "#A0A000"},
            {"#C0C0C0", "#0000C0", "#6699FF", "#00C000", "#00C0C0", "#66FF66", "#66FFFF", "#C00000", "#C000C0", "#C0C000"},
            {"#FFFFFF", "#0000E0", "#99CCFF", "#00E000", "#00E0E0", "#99FF99", "#99FFFF", "#E00000", "#E000E0", "#E0E000"},
            {"#FF0000", "#FF00FF", "#FFFF00", "#FF6600", "#FF0066", "#6600FF", "#0066FF", "#66FF00", "#00FF66", "#FF6666"},
            {"#FF3333", "#FF33FF", "#FFFF33", "#FF9933", "#FF3399", "#9933FF", "#3399FF", "#99FF33", "#33FF99", "#FF9999"},
            {"#FF6666", "#FF66FF", "#FFFF66", "#FFCC66", "#FF66CC", "#CC66FF", "#66CCFF", "#CCFF66", "#66FFCC", "#FFCCCC"},
            {"#FF9999", "#FF99FF", "#FFFF99", "#FFDD99", "#FF99DD", "#DD99FF", "#99DDFF", "#DDFF99", "#99FFDD", "#FFDDDD"}
        };

        for (int r = 0; r < palette.length; r++) {
            for (int c = 0; c < palette[r].length; c++) {
                String hex = palette[r][c];
                Button b = new Button();
                b.setPrefSize(18, 18);
                b.setMinSize(18, 18);
                b.setMaxSize(18, 18);
                b.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;");
                b.setOnAction(event -> {
                    result[0] = Color.web(hex);
                    pickerStage.close();
                });
                // Hover only darkens the border. Exit restores the same style string the button
                // was created with.
                b.setOnMouseEntered(event -> b.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #333; -fx-border-width: 1; -fx-cursor: hand;"));
                b.setOnMouseExited(event -> b.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;"));
                grid.add(b, c, r);
            }
        }

        root.getChildren().addAll(none, grid);

        Scene scene = UiHelper.applyTheme(new Scene(root));
        pickerStage.setScene(scene);
        pickerStage.sizeToScene();
        // position near owner
        pickerStage.setOnShown(e -> {
            // Runs after the stage is shown and offsets it 20 px right and down from the owner's
            // top-left corner. The owner must be non-null here or this handler throws.
            double x = owner.getX() + 20;
            double y = owner.getY() + 20;
            pickerStage.setX(x);
            pickerStage.setY(y);
        });

        // Close on Escape
        scene.setOnKeyPressed(ev -> {
            if (ev.getCode() == KeyCode.ESCAPE) pickerStage.close();
        });

        // Blocks until one of the handlers closes the stage, so result[0] is final when it is read
        // below.
        pickerStage.showAndWait();
        return result[0];
    }

    private Button createColorButton(Color color) {
        Button btn = new Button();
        btn.setPrefSize(80, 22);
        // Must stay identical to the style in updateColorButton, or a button changes look after
        // its first update.
        btn.setStyle("-fx-background-color: " + toHex(color) + "; "
                   + "-fx-border-color: #d8dee7; "
                   + "-fx-border-width: 1; "
                   + "-fx-border-radius: 7; "
                   + "-fx-background-radius: 7; "
                   + "-fx-cursor: hand;");
        return btn;
    }
    
    private void updateColorButton(Button btn, Color color) {
        btn.setStyle("-fx-background-color: " + toHex(color) + "; "
                   + "-fx-border-color: #d8dee7; "
                   + "-fx-border-width: 1; "
                   + "-fx-border-radius: 7; "
                   + "-fx-background-radius: 7; "
                   + "-fx-cursor: hand;");
    }
    
    private Label createStyledLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("bs-lbl");
        return label;
    }
    
    private ComboBox<String> createStyledComboBox(String... items) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().addAll(items);
        combo.setStyle("-fx-font-size: 12px;");
        combo.setPrefWidth(120);
        return combo;
    }
    
    private void styleSpinner(Spinner<?> spinner) {
        spinner.setStyle("-fx-font-size: 12px;");
    }
    
    private Button createStyledButton(String text, boolean isPrimary) {
        Button btn = isPrimary ? UiHelper.createPrimaryButton(text) : UiHelper.createGhostButton(text);
        btn.setPrefWidth(96);
        return btn;
    }
    
    private String getColorName(Color color) {
        // Only these five exact colors get a name. Color.equals also compares opacity. Any other
        // color, including a semi-transparent white, reports "White".
        if (color.equals(Color.WHITE)) return "White";
        if (color.equals(Color.BLACK)) return "Black";
        if (color.equals(Color.GRAY)) return "Gray";
        if (color.equals(Color.YELLOW)) return "Yellow";
        if (color.equals(Color.LIGHTGRAY)) return "Light Gray";
        return "White"; // Default
    }
    
    /**
     * Same pattern with "Black" as the fallback for every unlisted color.
     */
    private String getBackgroundColorName(Color color) {
        if (color.equals(Color.BLACK)) return "Black";
        if (color.equals(Color.WHITE)) return "White";
        if (color.equals(Color.web("#333333"))) return "Dark Gray";
        if (color.equals(Color.web("#000080"))) return "Navy";
        if (color.equals(Color.web("#1E1E1E"))) return "Charcoal";
        return "Black"; // Default
    }
    
    /**
     * Show styled confirmation dialog that matches the application theme
     */
    public static boolean showStyledConfirmation(String title, String message) {
        // Delegate to shared helper
        return com.zalronix.ui.UiHelper.confirm(null, title, message);
    }
    
    /**
     * Each channel is truncated by the int cast, not rounded, and opacity is dropped. For example,
     * red 1.0, green 0.5, blue 0 gives 255, 127, 0, which is "#FF7F00".
     */
    private String toHex(Color color) {
        return String.format("#%02X%02X%02X",
            (int) (color.getRed() * 255),
            (int) (color.getGreen() * 255),
            (int) (color.getBlue() * 255));
    }

    /**
     * Show Depth of Market for selected symbol
     */
    public void showDepthOfMarket(String symbol) {
        // A null or empty symbol is a no-op, so no window is opened.
        if (symbol == null || symbol.isEmpty()) return;

        try {
            // Resolve digits from Administration
            int digits = getDigitsFromAdmin(symbol);
            // Pip size is 10^-digits. For example, 5 digits gives 0.00001 and 2 digits gives 0.01.
            double pipSize = 1.0 / Math.pow(10.0, digits);

            // Try to get contract size from controller
            SymbolInfo symbolInfo = getSymbolInfo(symbol);
            // A missing SymbolInfo or a contract size of zero or less falls back to 100000.
            double contractSize = symbolInfo != null && symbolInfo.getContractSize() > 0 ?
                symbolInfo.getContractSize() : 100000; // Default to 100k for forex

            // Create the unified depth window (white) and populate prices if available
            double[] priceResult = getPricesForSymbol(symbol);
            // Prices count only when the array has at least two entries: [0] is bid and [1] is
            // ask. Otherwise both are 0.0 and are not pushed to the window below.
            double bid = priceResult != null && priceResult.length >= 2 ? priceResult[0] : 0.0;
            double ask = priceResult != null && priceResult.length >= 2 ? priceResult[1] : 0.0;

            javafx.stage.Window owner = null;
            // Any failure while finding the owner is ignored, and the window is then built without
            // an owner.
            try {
                if (marketWatchTable != null && marketWatchTable.getScene() != null) owner = marketWatchTable.getScene().getWindow();
            } catch (Exception ignored) {}

            DepthWindow dw;
            if (owner != null) {
                dw = new DepthWindow(symbol, digits, pipSize, contractSize, owner);
            } else {
                dw = new DepthWindow(symbol, digits, pipSize, contractSize);
            }

            // Populate initial prices if valid
            if (bid > 0 && ask > 0) {
                dw.updatePrices(bid, ask);
            }

            // Store reference for tick updates and show window
            this.activeDomWindow = dw;
            this.activeDomSymbol = symbol;
            dw.show();
            System.out.println("📊 Depth of Market (unified white window) opened for: " + symbol);

        } catch (Exception e) {
            System.err.println("❌ Error opening Depth of Market: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Context menu for the Market Watch table.
     * Returns a single shared ContextMenu instance (cached after first call)
     */
    private ContextMenu createContextMenu() {
        // The menu, its items and their handlers are built once and reused. Check-item states are
        // therefore refreshed in the onShowing handler rather than here.
        if (sharedContextMenu != null) {
            return sharedContextMenu;
        }

        ContextMenu cm = new ContextMenu();

        MenuItem newOrder = new MenuItem("New Order");
        // Every path opens a buy at volume 0.01 for the selected symbol. Failures in the fallback
        // attempts are swallowed.
        newOrder.setOnAction(e -> {
            String sym = getCurrentSymbol();
            // Use the main controller if available
            try {
                if (this.mainController != null) {
                    // Instead of opening a separate dialog, switch to the Trade tab
                    // so the user can edit the trade parameters inline in the main tables.
                    this.mainController.showTradePanel(sym, "buy", 0.01);
                } else {
                    // Fallback: open the new-order dialog through the main window
                    MainController.getInstance().openNewOrderDialogWithSymbol(sym);
                }
            } catch (Exception ex) {
                // Last resort: try opening the new-order dialog
                try { MainController.getInstance().openNewOrderDialogWithSymbol(sym); } catch (Exception ignored) {}
                try {
                    if (this.mainController != null) {
                        this.mainController.showTradePanel(sym, "buy", 0.01);
                    } else {
                        MainController.getInstance().openNewOrderDialogWithSymbol(sym);
                    }
                } catch (Exception ignored) {}
            }
        });

        MenuItem chartWindow = new MenuItem("Chart Window");
        chartWindow.setOnAction(e -> {
            String sym = getCurrentSymbol();
            if (sym == null || sym.isEmpty()) return;
            
            // Chart windows live in the main window, which opens one for the symbol
            MainController.getInstance().openNewChartWithSymbol(sym);
            System.out.println("📊 Chart Window context menu clicked - opening chart for: " + sym);
        });

        MenuItem tickChart = new MenuItem("Tick Chart");
        tickChart.setOnAction(this::onShowTicksAction);

        MenuItem depth = new MenuItem("Depth of Market");
        depth.setOnAction(e -> {
            String sym = getCurrentSymbol();
            if (sym != null && !sym.isEmpty()) {
                showDepthOfMarket(sym);
            }
        });

        cm.getItems().addAll(newOrder, chartWindow, new SeparatorMenuItem(), tickChart, depth);
        cm.getItems().add(new SeparatorMenuItem());

        MenuItem symbols = new MenuItem("Symbols...");
        symbols.setOnAction(e -> showSymbolsDialog());

        MenuItem showAll = new MenuItem("Show All");
        showAll.setOnAction(e -> {
            symbolDataService.showAll();
            onShowAllAction(e);
        });
        
        MenuItem hideAll = new MenuItem("Hide All");
        hideAll.setOnAction(e -> {
            symbolDataService.hideAll();
            onHideAllAction(e);
        });
        
        MenuItem hide = new MenuItem("Hide");
        hide.setOnAction(e -> {
            // Hide currently selected symbol
            hideSelectedSymbol();
        });
        
        cm.getItems().addAll(symbols, showAll, hideAll, new SeparatorMenuItem(), hide);

        cm.getItems().add(new SeparatorMenuItem());
        MenuItem spec = new MenuItem("Specification");
        spec.setOnAction(e -> {
            String sym = getCurrentSymbol();
            if (sym == null || sym.isEmpty()) return;
            // Open the modal Specification editor for the selected symbol
            try {
                // Pass the broker ID of the current account
                Long brokerIdForSpecification = currentBrokerId; // Use the field we already track
                // currentBrokerId stays null until onLoginSuccess runs. It is volatile because it
                // is read here and can be set from another call path.
                System.out.println("⚙️ Opening Specification editor for symbol: " + sym + " (broker: " + brokerIdForSpecification + ")");
                showSymbolSpecification(sym);
            } catch (Exception ex) {
                System.err.println("❌ Failed to open Specification editor: " + ex.getMessage());
            }
        });
        cm.getItems().add(spec);

        cm.getItems().add(new SeparatorMenuItem());
        MenuItem popup = new MenuItem("Popup Prices (F10)");
        popup.setOnAction(e -> {
            // Open or close the popup prices window, as F10 does
            String sym = getCurrentSymbol();
            if (sym == null || sym.isEmpty()) return;
            try {
                togglePopupPrices();
            } catch (Exception ex) {
                System.err.println("❌ Failed to open popup prices: " + ex.getMessage());
            }
        });
        cm.getItems().add(popup);

        cm.getItems().add(new SeparatorMenuItem());
        spreadCheckItem = new CheckMenuItem("Spread");
        spreadCheckItem.setOnAction(e -> {
            boolean v = spreadCheckItem.isSelected();
            try {
                if (v) {
                    // The spread column is inserted only while the bid column is present and the
                    // spread column is absent. Index 2 needs at least two existing columns;
                    // otherwise the add throws and the exception is swallowed.
                    try { if (marketWatchTable.getColumns().contains(bidColumn) && !marketWatchTable.getColumns().contains(spreadColumn)) marketWatchTable.getColumns().add(2, spreadColumn); } catch (Exception ignored) {}
                } else {
                    try { marketWatchTable.getColumns().remove(spreadColumn); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(spreadCheckItem);
        highLowCheckItem = new CheckMenuItem("High/Low");
        highLowCheckItem.setOnAction(e -> {
            boolean v = highLowCheckItem.isSelected();
            try {
                if (v) {
                    // The contains checks keep a column from being added twice. High and Low are
                    // added and removed as a pair.
                    try { if (!marketWatchTable.getColumns().contains(highColumn)) marketWatchTable.getColumns().add(highColumn); } catch (Exception ignored) {}
                    try { if (!marketWatchTable.getColumns().contains(lowColumn)) marketWatchTable.getColumns().add(lowColumn); } catch (Exception ignored) {}
                } else {
                    try { marketWatchTable.getColumns().remove(highColumn); } catch (Exception ignored) {}
                    try { marketWatchTable.getColumns().remove(lowColumn); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(highLowCheckItem);
        timeCheckItem = new CheckMenuItem("Time");
        timeCheckItem.setOnAction(e -> {
            boolean v = timeCheckItem.isSelected();
            try {
                if (v) {
                    try { if (!marketWatchTable.getColumns().contains(timeColumn)) marketWatchTable.getColumns().add(timeColumn); } catch (Exception ignored) {}
                } else {
                    try { marketWatchTable.getColumns().remove(timeColumn); } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(timeCheckItem);

        cm.getItems().add(new SeparatorMenuItem());
        gridCheckItem = new CheckMenuItem("Grid");
        // This initial tick is overwritten by onShowing, which reads the bs-grid-show style class.
        gridCheckItem.setSelected(true);
        gridCheckItem.setOnAction(e -> {
            boolean v = gridCheckItem.isSelected();
            try {
                // Removing the class removes only one occurrence, so the class must not be added
                // twice. The onShowing sync keeps this item in step with the class.
                if (v) marketWatchTable.getStyleClass().add("bs-grid-show");
                else marketWatchTable.getStyleClass().remove("bs-grid-show");
            } catch (Exception ignored) {}
        });
        cm.getItems().add(gridCheckItem);

        cm.getItems().add(new SeparatorMenuItem());
        MenuItem up = new MenuItem("Move Up");
        up.setOnAction(e -> {
            try {
                // getSelectedIndex is -1 with no selection, and idx > 0 also keeps the first row
                // in place. The row is removed and re-added one slot up, then reselected so
                // repeated clicks keep moving it.
                int idx = marketWatchTable.getSelectionModel().getSelectedIndex();
                if (idx > 0 && marketData != null) {
                    MarketWatchItem item = marketData.remove(idx);
                    marketData.add(idx - 1, item);
                    marketWatchTable.getSelectionModel().select(idx - 1);
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(up);
        MenuItem down = new MenuItem("Move Down");
        down.setOnAction(e -> {
            try {
                int idx = marketWatchTable.getSelectionModel().getSelectedIndex();
                // The upper bound keeps the last row from moving down and rejects -1 when nothing
                // is selected.
                if (marketData != null && idx >= 0 && idx < marketData.size() - 1) {
                    MarketWatchItem item = marketData.remove(idx);
                    marketData.add(idx + 1, item);
                    marketWatchTable.getSelectionModel().select(idx + 1);
                }
            } catch (Exception ignored) {}
        });
        cm.getItems().add(down);

        // Columns and style classes can change outside this menu, so every check item is re-read
        // from the table each time the menu opens. Any failure unticks that item.
        cm.setOnShowing(e -> {
            try {
                // Synchronize checkbox states with current column visibility
                try { spreadCheckItem.setSelected(marketWatchTable.getColumns().contains(spreadColumn)); } catch (Exception ex) { spreadCheckItem.setSelected(false); }
                // High/Low shows as ticked if either of the two columns is present.
                try { boolean hl = marketWatchTable.getColumns().contains(highColumn) || marketWatchTable.getColumns().contains(lowColumn); highLowCheckItem.setSelected(hl); } catch (Exception ex) { highLowCheckItem.setSelected(false); }
                try { timeCheckItem.setSelected(marketWatchTable.getColumns().contains(timeColumn)); } catch (Exception ex) { timeCheckItem.setSelected(false); }
                try {
                    // gridCheckItem requires a style class check; approximate by looking for class presence
                    gridCheckItem.setSelected(marketWatchTable.getStyleClass().contains("bs-grid-show"));
                } catch (Exception ex) { gridCheckItem.setSelected(false); }
            } catch (Exception ex) {
                // ignore
            }
        });

        sharedContextMenu = cm;
        return cm;
    }

    /**
     * Symbols dialog with folder tree pane and Show/Hide buttons
     */
    private void showSymbolsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Symbols");
        dialog.setHeaderText("Select symbols to display in Market Watch");

        dialog.getDialogPane().setPrefSize(780, 520);

        BorderPane content = new BorderPane();
        content.setPadding(new javafx.geometry.Insets(10));

        // Left: folders tree
        SplitPane split = new SplitPane();

        TreeView<String> foldersTree = new TreeView<>();
        foldersTree.setCellFactory(tv -> new javafx.scene.control.TreeCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                }
            }
        });
        
        TreeItem<String> root = new TreeItem<>("Symbols");
        root.setExpanded(true);
        
        // Build folder structure from SymbolDataService
        java.util.Map<String, String> folderCodes = new java.util.HashMap<>(); // folderName -> folderCode
        for (FolderInfo folder : symbolDataService.getAllFolders()) {
            if (folder.isVisible()) {
                String folderName = folder.getFolderName();
                TreeItem<String> fi = new TreeItem<>(folderName);
                folderCodes.put(folderName, folder.getFolderCode());
                root.getChildren().add(fi);
            }
        }
        
        foldersTree.setRoot(root);
        foldersTree.setShowRoot(true);
        foldersTree.setPrefWidth(200);

        // Right: symbols list
        ListView<SymbolCheckItem> symbolsList = new ListView<>();
        symbolsList.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(SymbolCheckItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // The checkbox is rebuilt on every cell update. The tick is kept in
                    // SymbolCheckItem so it survives cell reuse and scrolling.
                    javafx.scene.control.CheckBox checkBox = new javafx.scene.control.CheckBox();
                    checkBox.setSelected(item.isSelected());
                    checkBox.setOnAction(e -> item.setSelected(checkBox.isSelected()));
                    setText(item.getSymbol());
                    setGraphic(checkBox);
                }
            }
        });

        // Currently selected folder
        final FolderInfo[] currentFolder = new FolderInfo[1];

        // Populate symbols when folder selected
        foldersTree.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            // Changing folders discards the previous list, including any ticks not yet applied
            // with OK.
            symbolsList.getItems().clear();
            // The root is recognised by its text, so a folder itself named "Symbols" is also
            // treated as the root and shows no symbols.
            if (newItem == null || newItem.getValue().equals("Symbols")) return;
            
            String folderName = newItem.getValue();
            String folderCode = folderCodes.get(folderName);
            if (folderCode == null) return;
            
            // Get symbols for this folder from SymbolDataService
            FolderInfo folder = symbolDataService.getFolderByCode(folderCode);
            currentFolder[0] = folder;
            
            if (folder != null) {
                for (SymbolInfo sym : folder.getSymbols()) {
                    symbolsList.getItems().add(new SymbolCheckItem(sym.getSymbol(), sym.getDescription(), isSymbolInMarketWatch(sym.getSymbol())));
                }
            }
        });

        // Default selection if available
        if (!root.getChildren().isEmpty()) {
            // Selecting the first folder fires the listener above, so the list is filled before
            // the dialog opens.
            foldersTree.getSelectionModel().select(root.getChildren().get(0));
        }

        split.getItems().addAll(foldersTree, symbolsList);
        split.setDividerPositions(0.28);

        content.setCenter(split);

        // Bottom: Show / Hide buttons
        HBox bottom = new HBox(10);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPadding(new Insets(10, 0, 0, 0));

        Button showBtn = new Button("Show");
        showBtn.getStyleClass().add("bs-btn-ghost");
        showBtn.setOnAction(e -> {
            SymbolCheckItem sel = symbolsList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                // selection states will be applied when user clicks OK
                sel.setSelected(true);
                symbolsList.refresh();
            }
        });

        // Show ticks and Hide unticks the selected symbol. Visibility changes come from the checkbox
        // states when OK is pressed.
        Button hideBtn = new Button("Hide");
        hideBtn.getStyleClass().add("bs-btn-ghost");
        hideBtn.setOnAction(e -> {
            SymbolCheckItem sel = symbolsList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                sel.setSelected(false);
                symbolsList.refresh();
            }
        });

        bottom.getChildren().addAll(showBtn, hideBtn);
        content.setBottom(bottom);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Set owner for proper modal behavior
        try {
            javafx.stage.Window owner = null;
            if (marketWatchTable != null && marketWatchTable.getScene() != null) {
                owner = marketWatchTable.getScene().getWindow();
            }
            if (owner != null) {
                dialog.initOwner(owner);
            }
            // Owner and modality must be set before the dialog is shown, and any failure is
            // ignored. With no owner, the dialog is still application-modal.
            dialog.initModality(Modality.APPLICATION_MODAL);
        } catch (Exception ex) {
            // ignore
        }

        // On OK, apply visibility changes to market watch
        dialog.showAndWait().ifPresent(bt -> {
            if (bt == ButtonType.OK) {
                // Add checked symbols that are missing, remove unchecked ones that are present
                for (SymbolCheckItem it : symbolsList.getItems()) {
                    if (it.isSelected() && !isSymbolInMarketWatch(it.getSymbol())) {
                        addSymbolToMarketWatchDirect(it.getSymbol());
                    } else if (!it.isSelected() && isSymbolInMarketWatch(it.getSymbol())) {
                        removeSymbolFromMarketWatchDirect(it.getSymbol());
                    }
                }
                marketWatchTable.refresh();
                System.out.println("✅ Symbols dialog applied");
            }
        });
    }
    
    /**
     * Add a symbol to Market Watch directly (without going through SymbolDataService)
     */
    private void addSymbolToMarketWatchDirect(String symbol) {
        // Check if already exists
        if (isSymbolInMarketWatch(symbol)) {
            return;
        }
        
        // Look up symbol data
        SymbolInfo symInfo = getSymbolInfo(symbol);
        if (symInfo != null) {
            MarketWatchItem item = createMarketWatchItem(symInfo);
            
            // Add to market data list
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            System.out.println("➕ Added symbol: " + symbol);
            saveMarketWatchState();
        } else {
            // Symbol not found - use the latest quote if available, otherwise zero prices
            double defaultBid = 0.0;
            double defaultAsk = 0.0;
            try {
                TradingIntegrationManager tim = TradingIntegrationManager.getInstance();
                TradingIntegrationManager.PriceQuote q = tim.getQuote(symbol);
                // A quote is used only when both sides are positive. Otherwise the row is added
                // with zero prices.
                if (q != null && q.bid > 0 && q.ask > 0) {
                    defaultBid = q.bid;
                    defaultAsk = q.ask;
                }
            } catch (Exception ignore) {}
            
            MarketWatchItem item = new MarketWatchItem(symbol, defaultBid, defaultAsk,
                defaultBid, defaultBid, 0.0);
            
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            
            // Save market watch state after adding symbol
            saveMarketWatchState();

            System.out.println("➕ Added symbol (default): " + symbol);
        }
    }
    
    /**
     * Remove a symbol from Market Watch directly
     */
    private void removeSymbolFromMarketWatchDirect(String symbol) {
        if (marketData != null) {
            // Every row with this symbol is removed. The state is saved even if nothing matched.
            marketData.removeIf(item -> item.getSymbol().equals(symbol));
            // Save market watch state after removing symbol
            saveMarketWatchState();
            System.out.println("➖ Removed symbol: " + symbol);
        }
    }
    
    /**
     * Check if symbol is already in Market Watch
     */
    private boolean isSymbolInMarketWatch(String symbol) {
        // A list that was never created counts as empty.
        if (marketData == null) return false;
        return marketData.stream().anyMatch(item -> item.getSymbol().equals(symbol));
    }

    /**
     * Add symbol to Market Watch
     */
    private void addSymbolToMarketWatch(String symbol) {
        // Check if already exists
        if (isSymbolInMarketWatch(symbol)) {
            return;
        }
        
        // Look up symbol data
        SymbolInfo symInfo = getSymbolInfo(symbol);
        // Unlike the Direct variant, a symbol without SymbolInfo is silently skipped here, and
        // nothing is saved.
        if (symInfo != null) {
            MarketWatchItem item = createMarketWatchItem(symInfo);
            
            // Add to market data list
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
                marketWatchTable.setItems(marketData);
            }
            marketData.add(item);
            
            // Update central data service
            symbolDataService.setSymbolVisible(symbol, true);
            
            System.out.println("➕ Added symbol to Market Watch: " + symbol);
        }
    }
    
    /**
     * Remove symbol from Market Watch
     */
    private void removeSymbolFromMarketWatch(String symbol) {
        // A list that was never created skips the setWatched(false) call too.
        if (marketData != null) {
            // Remove from local list
            marketData.removeIf(item -> item.getSymbol().equals(symbol));
            
            // Update central data service
            symbolDataService.setSymbolVisible(symbol, false);
            
            System.out.println("➖ Removed symbol from Market Watch: " + symbol);
        }
    }

    /**
     * Called when user login succeeds - requests symbols for the given broker
     */
    public void onLoginSuccess(Long brokerId) {
        // The broker ID is stored before symbols are requested, so the Specification handler sees
        // the new broker as soon as the request starts.
        System.out.println("✅ Login successful - Requesting symbols data for broker: " + brokerId);

        // Store broker ID for per-account settings
        this.currentBrokerId = brokerId;

        // Request symbols for this broker
        symbolDataService.requestSymbolsData(brokerId);
    }
    // === Event Handlers ===

    private void onSymbolDataLoaded(List<FolderInfo> folders) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📊 Symbol Data Loaded - Updating Market Watch");
        System.out.println("═══════════════════════════════════════════════════════════════");

        // The table, the combo box and marketData are JavaFX state, so all changes run on the FX
        // application thread. The caller may be on another thread.
        Platform.runLater(() -> {
            try {
                // If Market Watch is already populated, just update the caches
                // and do not wipe marketData
                boolean alreadyPopulated = marketData != null && !marketData.isEmpty();
                
                // Formatters are not cleared on this path. getFormatterForSymbol rebuilds any
                // whose digits no longer match.
                if (alreadyPopulated) {
                    System.out.println("✅ V35: Market Watch already has " + marketData.size() + 
                        " symbols - updating cache only");
                    
                    // Build symbolInfoCache + digits from loaded folders
                    for (FolderInfo folder : folders) {
                        for (SymbolInfo symbol : folder.getSymbols()) {
                            symbolInfoCache.put(symbol.getSymbol(), symbol);
                            // Zero or negative digits are ignored, so the previously known
                            // precision stays.
                            if (symbol.getDigits() > 0) {
                                symbolPrecision.put(symbol.getSymbol(), symbol.getDigits());
                            }
                        }
                    }
                    
                    // Update folder colors on existing items
                    for (MarketWatchItem item : marketData) {
                        // Only items with no color get one; existing colors are never overwritten.
                        if (item.getFolderColor() == null || item.getFolderColor().isEmpty()) {
                            FolderInfo f = symbolDataService.getFolderContainingSymbol(item.getSymbol());
                            if (f != null && f.getColor() != null && !f.getColor().isEmpty()) {
                                item.setFolderColor(f.getColor());
                            }
                        }
                    }
                    
                    // Refresh table to pick up new digits
                    if (marketWatchTable != null) {
                        marketWatchTable.refresh();
                    }
                    return; // Done - don't wipe marketData
                }
                
                // === Market Watch not yet populated ===
                // Clear previous symbol data
                symbolInfoCache.clear();
                symbolPrecision.clear();
                symbolFormatters.clear();
                
                // Collect all symbols from all folders
                for (FolderInfo folder : folders) {
                    System.out.println("📁 Folder: " + folder.getFolderName() + 
                        " (" + folder.getSymbols().size() + " symbols)");
                    for (SymbolInfo symbol : folder.getSymbols()) {
                        symbolInfoCache.put(symbol.getSymbol(), symbol);
                        if (symbol.getDigits() > 0) {
                            symbolPrecision.put(symbol.getSymbol(), symbol.getDigits());
                            System.out.println("   ✅ " + symbol.getSymbol() + " = " + 
                                symbol.getDigits() + " digits");
                        }
                    }
                }
                
                // Update tick chart combo box with symbols
                if (tickSymbolComboBox != null) {
                    List<String> symbolList = new ArrayList<>(symbolInfoCache.keySet());
                    symbolList.sort(String::compareTo);
                    tickSymbolComboBox.getItems().setAll(symbolList);
                    
                    // Keeps the user's current choice. The first symbol in sorted order is picked
                    // only when nothing is selected.
                    if (!symbolList.isEmpty() && tickSymbolComboBox.getValue() == null) {
                        tickSymbolComboBox.setValue(symbolList.get(0));
                    }
                }
                
                // Populate default symbols only when no saved state exists
                if (!MarketWatchStateManager.hasState()) {
                    if (marketData == null) {
                        marketData = FXCollections.observableArrayList();
                    }
                    marketData.clear();
                    
                    // Prefer the Major Forex folder, else the first folder
                    FolderInfo marketWatchFolder = null;
                    for (FolderInfo folder : folders) {
                        // Matches by name or code, ignoring case; the first matching folder wins.
                        if (folder.getFolderName().equalsIgnoreCase("Major Forex") || 
                            folder.getFolderCode().equalsIgnoreCase("MAJORFX")) {
                            marketWatchFolder = folder;
                            break;
                        }
                    }
                    
                    if (marketWatchFolder != null) {
                        currentFolder = marketWatchFolder;
                        System.out.println("📁 Loading default folder: " + marketWatchFolder.getFolderName());
                        
                        // Skip symbols removed from the symbol list
                        for (SymbolInfo symbol : marketWatchFolder.getSymbols()) {
                            if (symbolDataService.isSymbolHidden(symbol.getSymbol())) {
                                continue; // Symbol removed from symbol list - don't show
                            }
                            MarketWatchItem item = createMarketWatchItem(symbol);
                            marketData.add(item);
                        }
                    } else if (!folders.isEmpty()) {
                        // If no Major Forex, use first folder
                        currentFolder = folders.get(0);
                        System.out.println("📁 Loading default folder: " + folders.get(0).getFolderName());
                        
                        for (SymbolInfo symbol : folders.get(0).getSymbols()) {
                            if (symbolDataService.isSymbolHidden(symbol.getSymbol())) {
                                continue; // Symbol removed from symbol list - don't show
                            }
                            MarketWatchItem item = createMarketWatchItem(symbol);
                            marketData.add(item);
                        }
                    }
                    
                    // Set table items
                    marketWatchTable.setItems(marketData);
                    System.out.println("✅ Market Watch initialized with " + marketData.size() + 
                        " symbols from " + (currentFolder != null ? currentFolder.getFolderName() : "default"));
                    refreshTickChartSymbols();
                } else {
                    System.out.println("📥 Found saved Market Watch state");
                    loadMarketWatchState();
                }
                
                System.out.println("💡 Total " + symbolInfoCache.size() + " symbols available - use Symbols dialog to customize");
                
                // Refresh table to show symbols with updated digits
                if (marketWatchTable != null) {
                    marketWatchTable.refresh();
                    System.out.println("✅ Market Watch table refreshed with Admin digits");
                }
                
            } catch (Exception e) {
                System.err.println("❌ Error updating Market Watch: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Handle symbol visibility changed
     */
    private void onSymbolVisibilityChanged(String symbolName) {
        System.out.println("📝 Symbol visibility changed: " + symbolName);
    }
    
    /**
     * Handle symbol settings update: stores the new info and digits,
     * clears the symbol's formatter and refreshes the table
     */
    private void onSymbolSettingsUpdate(String symbolName, SymbolInfo updatedInfo) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔄 SYMBOL SETTINGS UPDATE RECEIVED IN MARKETWATCH");
        System.out.println("   Symbol: " + symbolName);
        System.out.println("   New Digits: " + updatedInfo.getDigits());
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        Platform.runLater(() -> {
            try {
                // Info is stored even when digits are not positive; only the precision update
                // requires digits above zero.
                symbolInfoCache.put(symbolName, updatedInfo);
                
                if (updatedInfo.getDigits() > 0) {
                    int oldDigits = symbolPrecision.getOrDefault(symbolName, -1);
                    symbolPrecision.put(symbolName, updatedInfo.getDigits());
                    System.out.println("   ✅ Digits updated: " + oldDigits + " → " + updatedInfo.getDigits());
                }
                
                // Removing the formatter forces the next format call to build one from the new
                // digits.
                symbolFormatters.remove(symbolName);
                System.out.println("   ✅ Formatter cleared for: " + symbolName);
                
                if (marketWatchTable != null) {
                    // Refresh table so prices are formatted with the new digits
                    marketWatchTable.refresh();
                    System.out.println("✅ Market Watch table refreshed with updated digits");
                }
                
                // Tick chart prices are refreshed only when the charted symbol is the one that
                // changed.
                if (symbolName.equals(tickChartSymbol)) {
                    updateTickChartPrices();
                }
                
            } catch (Exception e) {
                System.err.println("❌ Error updating symbol settings: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Load symbols from a specific folder
     */
    private void loadSymbolsFromFolder(FolderInfo folder) {
        this.currentFolder = folder;
        System.out.println("📁 Loading symbols from folder: " + folder.getFolderName());
        
        // Clear marketData with null check
        if (marketData == null) {
            marketData = FXCollections.observableArrayList();
        }
        marketData.clear();
        
        // Only visible symbols that are still in the symbol list
        for (SymbolInfo symbol : folder.getVisibleSymbols()) {
            // Skip symbols removed from symbol list
            if (symbolDataService.isSymbolHidden(symbol.getSymbol())) {
                continue;
            }
            MarketWatchItem item = createMarketWatchItem(symbol);
            marketData.add(item);
        }
        
        // Ensure table has items set
        marketWatchTable.setItems(marketData);
        
        System.out.println("✅ Loaded " + marketData.size() + " symbols from " + folder.getFolderName());
    }
    
    /**
     * Load ALL symbols (Show All option)
     */
    private void loadAllSymbols() {
        currentFolder = null;
        System.out.println("📊 Loading ALL symbols (Show All)");
        
        // Clear marketData with null check
        if (marketData == null) {
            marketData = FXCollections.observableArrayList();
        }
        marketData.clear();
        
        // Unlike folder loading, Show All does not skip removed symbols, and it saves the
        // resulting list.
        for (SymbolInfo symbol : symbolDataService.getAllSymbols()) {
            MarketWatchItem item = createMarketWatchItem(symbol);
            marketData.add(item);
        }
        
        // Ensure table has items set
        marketWatchTable.setItems(marketData);
        
        System.out.println("✅ Loaded " + marketData.size() + " symbols total (Show All)");
        
        // Save state after loading all symbols (Show All)
        saveMarketWatchState();
    }
    
    /**
     * Create MarketWatch item from SymbolInfo
     */
    private MarketWatchItem createMarketWatchItem(SymbolInfo symbol) {
        // Try to get real bid/ask from TradingIntegrationManager first
        double bid = 0, ask = 0;
        // The live quote counts only when both bid and ask are positive. Any exception is
        // swallowed, so an item is still created, possibly with zero prices.
        try {
            TradingIntegrationManager.PriceQuote quote = 
                TradingIntegrationManager.getInstance().getQuote(symbol.getSymbol());
            if (quote != null && quote.bid > 0 && quote.ask > 0) {
                bid = quote.bid;
                ask = quote.ask;
            }
        } catch (Exception e) {}
        
        // Fallback to priceCache
        if (bid <= 0 || ask <= 0) {
            double[] cached = priceCache.get(symbol.getSymbol());
            // Cached prices are used only when the array holds at least bid and ask and both are
            // positive.
            if (cached != null && cached.length >= 2 && cached[0] > 0 && cached[1] > 0) {
                bid = cached[0];
                ask = cached[1];
            }
        }
        
        // Calculate spread and validate it against the Admin spread
        double spread = 0;
        // Without both prices the spread stays 0 and is not validated.
        if (bid > 0 && ask > 0) {
            double rawSpread = calculateSpread(bid, ask, symbol.getDigits());
            spread = validateAndCorrectSpread(symbol.getSymbol(), rawSpread);
        }
        
        MarketWatchItem item = new MarketWatchItem(
            symbol.getSymbol(), bid, ask, bid, bid, spread
        );
        // Store digits for consistent formatting
        symbolPrecision.put(symbol.getSymbol(), symbol.getDigits());
        
        // Apply folder color if available
        FolderInfo folder = symbolDataService.getFolderContainingSymbol(symbol.getSymbol());
        if (folder != null && folder.getColor() != null && !folder.getColor().isEmpty()) {
            item.setFolderColor(folder.getColor());
        }
        
        return item;
    }
    
    /**
     * Get symbol info from cache or the symbol data service
     */
    public SymbolInfo getSymbolInfo(String symbol) {
        // A value from the service is returned but not put into symbolInfoCache.
        SymbolInfo info = symbolInfoCache.get(symbol);
        if (info == null) {
            info = symbolDataService.getSymbol(symbol);
        }
        return info;
    }
    
    /**
     * Get digits for a symbol from Admin settings (cached)
     */
    public int getSymbolDigits(String symbol) {
        SymbolInfo info = getSymbolInfo(symbol);
        if (info != null) {
            // Returns the info's digits even when they are zero. The precision cache and the
            // default of 5 are used only when no info is found.
            return info.getDigits();
        }
        Integer cached = symbolPrecision.get(symbol);
        return cached != null ? cached : 5;
    }
    
    @FXML
    private void handleRefreshFolders() {
        // Does nothing until symbol data is loaded. If the table is already filled, only caches
        // and colors are updated.
        if (symbolDataService.isDataLoaded()) {
            onSymbolDataLoaded(symbolDataService.getAllFolders());
        }
    }
    
    // ==================== Symbol Specification ====================
    
    /**
     * Show Symbol Specification dialog
     * Shows: Symbol, Digits, Contract Size, Min Lot, Max Lot, Lot Step
     */
    private void showSymbolSpecification(String symbolName) {
        SymbolInfo info = getSymbolInfo(symbolName);
        
        if (info == null) {
            showStyledAlert("Symbol Specification", "Symbol not found: " + symbolName);
            return;
        }
        
        Stage popup = new Stage();
        // Application-modal, so showAndWait blocks input to other windows until OK or close.
        popup.initModality(Modality.APPLICATION_MODAL);
        popup.setTitle("Symbol Specification - " + info.getSymbol());
        popup.setResizable(false);
        
        Window owner = UiHelper.findOwnerWindow();

        if (owner != null) popup.initOwner(owner);

        // A blank or missing name falls back to the symbol itself.
        String desc = info.getName() != null && !info.getName().trim().isEmpty() ? info.getName().trim() : info.getSymbol();
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        // Groups thousands and shows up to 8 decimals with US symbols. For example, 100000 gives
        // "100,000" and 0.01 gives "0.01".
        DecimalFormat df = new DecimalFormat("#,##0.########", DecimalFormatSymbols.getInstance(Locale.US));
        String[][] fields = {
            {"SYMBOL", info.getSymbol()},
            {"DIGITS", String.valueOf(info.getDigits())},
            {"CONTRACT SIZE", df.format(info.getContractSize())},
            {"MIN LOT", df.format(info.getMinLot())},
            {"MAX LOT", df.format(info.getMaxLot())},
            {"LOT STEP", df.format(info.getLotStep())}
        };
        for (int i = 0; i < fields.length; i++) {
            Label k = new Label(fields[i][0]);
            k.getStyleClass().add("bs-k");
            Label v = new Label(fields[i][1]);
            v.getStyleClass().add("bs-v");
            VBox cell = new VBox(3, k, v);
            cell.getStyleClass().add("bs-strip");
            cell.setPadding(new Insets(10, 14, 10, 14));
            cell.setPrefWidth(176);
            // Three columns per row: i % 3 picks the column and i / 3 the row, so six fields fill
            // two rows.
            grid.add(cell, i % 3, i / 3);
        }
        VBox content = new VBox(12, grid);
        content.setPadding(new Insets(18, 22, 18, 22));

        Button okBtn = UiHelper.createPrimaryButton("OK");
        // Being both default and cancel button, OK closes on Enter and on Escape.
        okBtn.setDefaultButton(true);
        okBtn.setCancelButton(true);
        okBtn.setPrefWidth(96);
        okBtn.setOnAction(e -> popup.close());

        // The subtitle shows only the symbol when the name adds nothing, otherwise "symbol  ·
        // name".
        BorderPane page = UiHelper.createPage("Symbol specification",
                desc.equals(info.getSymbol()) ? desc : info.getSymbol() + "  ·  " + desc,
                "≡", content, UiHelper.createActionBar(okBtn));
        Scene popupScene = UiHelper.applyTheme(new Scene(page));

        popup.setScene(popupScene);
        popup.showAndWait();
    }
    
    private HBox createInfoRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        
        Label labelLabel = new Label(label);
        labelLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #333; -fx-font-size: 12px;");
        labelLabel.setMinWidth(70);
        
        Label valueLabel = new Label(value);
        valueLabel.setStyle("-fx-text-fill: #1E3A5F; -fx-font-size: 12px;");
        
        row.getChildren().addAll(labelLabel, valueLabel);
        return row;
    }
    
    private void addParamRow(GridPane grid, int row, String label, String value) {
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-text-fill: #555; -fx-font-size: 12px;");
        Label valueNode = new Label(value);
        valueNode.setStyle("-fx-text-fill: #1E3A5F; -fx-font-weight: bold; -fx-font-size: 12px;");
        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }
    
    /**
     * Show a styled alert dialog
     */
    private void showStyledAlert(String title, String message) {
        // Deferred to the FX thread and shown with no owner window, so it runs after the current
        // handler returns.
        Platform.runLater(() -> UiHelper.showMessage(null, Alert.AlertType.INFORMATION, title, message));
    }
    
    // ==================== Digits & Spread Control ====================
    
    /**
     * Get digits from Admin settings - checks caches first, then the symbol data service
     */
    private int getDigitsFromAdmin(String symbol) {
        // Check precision cache first (fastest)
        Integer cached = symbolPrecision.get(symbol);
        // The lookup order here is precision cache, then info cache, then service, then name-based
        // defaults. This differs from getSymbolDigits, which checks info first.
        if (cached != null) {
            return cached;
        }
        
        // Check local cache
        SymbolInfo info = symbolInfoCache.get(symbol);
        // Only positive digits are accepted and copied into the precision cache for the next call.
        if (info != null && info.getDigits() > 0) {
            symbolPrecision.put(symbol, info.getDigits());
            return info.getDigits();
        }
        
        // Try the symbol data service
        if (symbolDataService != null) {
            info = symbolDataService.getSymbol(symbol);
            if (info != null && info.getDigits() > 0) {
                symbolPrecision.put(symbol, info.getDigits());
                return info.getDigits();
            }
        }
        
        // Smart default based on symbol type
        return getSmartDefaultDigits(symbol);
    }
    
    /**
     * Smart default digits based on symbol type
     */
    private int getSmartDefaultDigits(String symbol) {
        // With no symbol, five-digit forex precision is assumed.
        if (symbol == null) return 5;
        
        String upper = symbol.toUpperCase();
        
        // JPY pairs = 3 digits
        if (upper.contains("JPY")) {
            return 3;
        }
        
        // Gold/Silver = 2 digits
        if (upper.startsWith("XAU") || upper.startsWith("XAG") ||
            upper.contains("GOLD") || upper.contains("SILVER")) {
            return 2;
        }
        
        // Crypto = 2 digits
        if (upper.startsWith("BTC") || upper.startsWith("ETH") || 
            upper.startsWith("LTC") || upper.startsWith("XRP") ||
            upper.startsWith("DOT") || upper.startsWith("SOL") ||
            upper.startsWith("ADA") || upper.startsWith("DOGE") ||
            upper.startsWith("SHIB") || upper.startsWith("TRP") ||
            (upper.endsWith("USD") && upper.length() == 6 && 
             !upper.startsWith("EUR") && !upper.startsWith("GBP") &&
             !upper.startsWith("AUD") && !upper.startsWith("NZD") &&
             !upper.startsWith("USD"))) {
            return 2;
        }
        
        // Indices = 2 digits
        if (upper.startsWith("DJ") || upper.startsWith("NAS") ||
            upper.startsWith("SP") || upper.startsWith("US30") ||
            upper.startsWith("US500") || upper.startsWith("US100")) {
            return 2;
        }
        
        // Default forex = 5 digits
        return 5;
    }
    
    public int getDecimalPlaces(String symbol) {
        return getDigitsFromAdmin(symbol);
    }
    
    private int detectPrecision(double price) {
        String priceStr = String.valueOf(price);
        int decimalIndex = priceStr.indexOf('.');
        // Only non-numeric text such as "Infinity" or "NaN" has no dot.
        if (decimalIndex < 0) {
            return 0;
        }
        
        // Counts characters after the dot in Double's text form. For example, 1.23450 prints as
        // "1.2345" and gives 4, and 1.0 prints as "1.0" and gives 1.
        int decimals = priceStr.length() - decimalIndex - 1;
        return decimals;
    }
    
    private int detectPrecisionFromPair(double bid, double ask) {
        int bidPrecision = detectPrecision(bid);
        int askPrecision = detectPrecision(ask);
        // The finer of the two prices wins; for example, 1.1 and 1.1234 give 4.
        return Math.max(bidPrecision, askPrecision);
    }
    
    /**
     * Get or create a DecimalFormat for the symbol - Admin is SOURCE OF TRUTH
     */
    private DecimalFormat getFormatterForSymbol(String symbol, double price) {
        // Get digits from Admin (source of truth)
        int adminDigits = getDigitsFromAdmin(symbol);
        
        // Check cache first
        DecimalFormat cached = symbolFormatters.get(symbol);
        
        // Validate cached formatter matches admin digits
        if (cached != null) {
            String pattern = cached.toPattern();
            // Counts the characters after the dot in the cached pattern. For example, "0.00000"
            // has length 7 and the dot at index 1, so 7 - 1 - 1 = 5 digits.
            int cachedDigits = pattern.length() - pattern.indexOf('.') - 1;
            
            // A cached formatter is reused only while its digit count matches the current digits.
            // A change in digits rebuilds it even if the entry was never removed.
            if (cachedDigits == adminDigits) {
                return cached;  // Cache is valid
            }
            // Cache invalid - digits mismatch
        }
        
        // Create new formatter based on Admin digits
        StringBuilder sb = new StringBuilder("0.");
        for (int i = 0; i < adminDigits; i++) {
            sb.append("0");
        }
        // Builds "0." followed by one zero per digit; for example, 3 digits gives "0.000". Every
        // price then shows exactly that many decimals, trailing zeros included, using the default
        // locale's separators.
        DecimalFormat formatter = new DecimalFormat(sb.toString());
        symbolFormatters.put(symbol, formatter);
        return formatter;
    }
    
    private void ensureMarketWatchStylesheet() {
        if (marketWatchTable == null) return;
        // '#' is written as %23 because a raw '#' would end the data URL and start a fragment.
        String css = ".mw-price{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:normal;-fx-alignment:CENTER;-fx-text-fill:black;}"
                   + ".mw-price:price-up{-fx-text-fill:%230000FF;}"
                   + ".mw-price:price-down{-fx-text-fill:%23FF0000;}"
                   + ".mw-trend{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:bold;-fx-alignment:CENTER;-fx-text-fill:%23EF5350;}"
                   + ".mw-trend:price-up{-fx-text-fill:%232196F3;}"
                   + ".mw-symbol{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:normal;-fx-alignment:CENTER;-fx-text-fill:black;}";
        String url = "data:text/css," + css;
        // The same string gives the same URL, so repeated calls add the stylesheet only once.
        if (!marketWatchTable.getStylesheets().contains(url)) marketWatchTable.getStylesheets().add(url);
    }

private void setupColumns() {
        // Create Trend column if not exists
        if (trendColumn == null) {
            trendColumn = new TableColumn<>("");
            System.out.println("✅ Created trendColumn programmatically");
        }
        
        // Add trend column to table if not already added
        if (marketWatchTable != null && !marketWatchTable.getColumns().contains(trendColumn)) {
            marketWatchTable.getColumns().add(0, trendColumn); // Add at first position
            System.out.println("✅ Added trendColumn as first column");
        }
        
        // Setup trend column - shows arrow based on bid vs ask
        if (trendColumn != null) {
            trendColumn.setCellValueFactory(cellData -> {
                MarketWatchItem item = cellData.getValue();
                // No arrow is shown until both bid and ask are positive.
                if (item == null || item.getBid() <= 0 || item.getAsk() <= 0) return null;

                // Green up arrow after the bid rose, Red down arrow after it fell (the last
                // tick's direction; a row without a change yet shows the up arrow)
                return item.getLastDirection() >= 0 ? 
                    new javafx.beans.property.SimpleStringProperty("▲") : 
                    new javafx.beans.property.SimpleStringProperty("▼");
            });

            trendColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
                @Override
                protected void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);

                    if (empty || value == null) {
                        setText(null);
                        setGraphic(null);
                        setStyle("");
                    } else {
                        setText(value);
setAlignment(Pos.CENTER);

                        if ("▲".equals(value)) {
                            setTextFill(Color.LIME); // Bright green for up arrow
                        } else {
                            setTextFill(Color.RED); // Red for down arrow
                        }
                    }
                }
            });

            trendColumn.setStyle("-fx-alignment: CENTER;");
            // Set fixed width for trend column
            trendColumn.setMinWidth(35);
            trendColumn.setPrefWidth(35);
            trendColumn.setMaxWidth(35);
            trendColumn.setResizable(false);
        }
        
        // Column widths
        symbolColumn.setPrefWidth(55);
        symbolColumn.setMinWidth(40);
        bidColumn.setPrefWidth(50);
        bidColumn.setMinWidth(40);
        askColumn.setPrefWidth(50);
        askColumn.setMinWidth(40);
        if (spreadColumn != null) { spreadColumn.setPrefWidth(40); spreadColumn.setMinWidth(35); }
        if (highColumn != null) { highColumn.setPrefWidth(45); highColumn.setMinWidth(40); }
        if (lowColumn != null) { lowColumn.setPrefWidth(45); lowColumn.setMinWidth(40); }
        if (timeColumn != null) { timeColumn.setPrefWidth(45); timeColumn.setMinWidth(40); }
        
        // Setup Symbol column
        symbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        symbolColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setGraphic(null);
                } else {
setText(value);
setAlignment(Pos.CENTER_LEFT);
                    setTextFill(Color.BLACK);
                    setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");
                }
            }
        });
        
        // Bid column with flashing (Blue=up, Red=down)
        bidColumn.setCellValueFactory(new PropertyValueFactory<>("bid"));
        bidColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                // Zero or negative prices are shown as blank cells.
                if (empty || value == null || value <= 0) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    MarketWatchItem item = getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbolCached(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        // The decimal places come from per-symbol settings, so each row formats
                        // differently.
                        setText(String.format("%." + digits + "f", value));
                        
                        // Flash logic based on last change time
                        long now = System.currentTimeMillis();
                        long bidAge = now - item.lastBidChangeTime;
                        // A flash shows for 800ms after the last change, and only if the cell is
                        // redrawn within that window.
                        if (item.lastBidValue > 0 && bidAge < 800) {
                            Color flashColor = item.lastBidColor;
                            double intensity = 1.0 - (bidAge / 800.0);
                            
                            // Color.BLUE marks a rise and gets a light blue text colour. Anything
                            // else gets a light red. The background tint uses the raw flash colour
                            // at 0.2 alpha.
                            String colorHex = flashColor.equals(Color.BLUE) ? "#00BFFF" : "#FF6B6B";
                            setStyle(String.format("-fx-text-fill: %s; -fx-background-color: rgba(%d,%d,%d,0.2); -fx-font-weight: bold; -fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;",
                                    colorHex,
                                    (int)(flashColor.getRed()*255), (int)(flashColor.getGreen()*255), (int)(flashColor.getBlue()*255),
                                    intensity * 0.2));
                        } else {
                            setTextFill(Color.BLACK); // Reset to BLACK
                            setStyle("-fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;");
                        }
                    }
                }
            }
        });
        
        // Ask column with flashing (Blue=up, Red=down)
        askColumn.setCellValueFactory(new PropertyValueFactory<>("ask"));
        askColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value <= 0) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    MarketWatchItem item = getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbolCached(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        setText(String.format("%." + digits + "f", value));
                        
                        long now = System.currentTimeMillis();
                        long askAge = now - item.lastAskChangeTime;
                        if (item.lastAskValue > 0 && askAge < 800) {
                            Color flashColor = item.lastAskColor;
                            double intensity = 1.0 - (askAge / 800.0);
                            
                            String colorHex = flashColor.equals(Color.BLUE) ? "#00BFFF" : "#FF6B6B";
                            setStyle(String.format("-fx-text-fill: %s; -fx-background-color: rgba(%d,%d,%d,0.2); -fx-font-weight: bold; -fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;",
                                    colorHex,
                                    (int)(flashColor.getRed()*255), (int)(flashColor.getGreen()*255), (int)(flashColor.getBlue()*255),
                                    intensity * 0.2));
                        } else {
                            setTextFill(Color.BLACK); // Reset to BLACK
                            setStyle("-fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;");
                        }
                    }
                }
            }
        });
        
        // High column with symbol precision
        highColumn.setCellValueFactory(new PropertyValueFactory<>("high"));
        highColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value <= 0) {
                    setText(null); setGraphic(null); setStyle("");
                } else {
                    MarketWatchItem item = getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbolCached(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        setText(String.format("%." + digits + "f", value));
                    }
                }
            }
        });

        // Low column with symbol precision
        lowColumn.setCellValueFactory(new PropertyValueFactory<>("low"));
        lowColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value <= 0) {
                    setText(null); setGraphic(null); setStyle("");
                } else {
                    MarketWatchItem item = getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbolCached(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        setText(String.format("%." + digits + "f", value));
                    }
                }
            }
        });
        
        // Spread column in points with color coding
        spreadColumn.setCellValueFactory(new PropertyValueFactory<>("spread"));
        spreadColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    MarketWatchItem item = getTableRow().getItem();
                    if (item != null) {
                        // Show spread in POINTS with 1 decimal precision
                        double displayValue = value;
                        setText(String.format("%.1f", displayValue)); // Points format
                        
                        // Color code based on spread tightness
                        if (value < 5) {
                            setTextFill(Color.LIGHTGREEN); // Tight spread - Green
                        } else if (value < 15) {
                            setTextFill(Color.LIGHTGRAY); // Normal spread
                        } else if (value < 30) {
                            setTextFill(Color.YELLOW); // Wide spread
                        } else {
                            setTextFill(Color.ORANGERED); // Very wide spread
                        }
                        
                        setStyle("-fx-font-size: 7px; -fx-alignment: CENTER;");
                    }
                }
            }
        });
        
        // Time column
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("time"));
        timeColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value.isEmpty()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(value);
                    setStyle("-fx-font-size: 7px; -fx-alignment: CENTER;");
                }
            }
        });
    }
 
 

private void setupDefaultColumns() {
        // Default state - Bid/Ask visible, High/Low visible, Spread/Time hidden
        if (trendColumn != null) trendColumn.setVisible(true);
        if (symbolColumn != null) symbolColumn.setVisible(true);
        if (bidColumn != null) bidColumn.setVisible(true);
        if (askColumn != null) askColumn.setVisible(true);
        if (highColumn != null) highColumn.setVisible(true);  // Default visible
        if (lowColumn != null) lowColumn.setVisible(true);    // Default visible
        // Spread and Time start hidden. Only visibility is set here, not column order or width.
        if (spreadColumn != null) spreadColumn.setVisible(false);
        if (timeColumn != null) timeColumn.setVisible(false);

        System.out.println("✅ Default columns configured (Spread & Time hidden)");
    }
    

    private void setupDragAndDrop() {
        if (marketWatchTable == null) return;

        // Single selection keeps drag payloads to one symbol.
        marketWatchTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        marketWatchTable.setFocusTraversable(true);
        
        // Setup context menu (right-click)
        marketWatchTable.setContextMenu(createContextMenu());
        
        // Ctrl+S shortcut
        marketWatchTable.setOnKeyPressed(event -> {
            if (event.isControlDown() && event.getCode() == javafx.scene.input.KeyCode.S) {
                saveMarketWatchState();
            }
        });

        marketWatchTable.setRowFactory(tv -> {
            TableRow<MarketWatchItem> row = new TableRow<>();
            // A drag starts only after 150ms of press or 8px of movement. For example, dx=3 and
            // dy=4 is 5px, so within 150ms the drag is suppressed.
            final double DRAG_THRESHOLD = 8.0;
            final long DRAG_DELAY_MS = 150; // 150ms delay for drag

            // Drag & Drop with 150ms delay or 8px movement
            row.setOnDragDetected(event -> {
                MarketWatchItem item = row.getItem();
                if (item != null && row.contains(event.getX(), event.getY())) {
                    // Check if mouse was pressed for 150ms (stored in pressTime)
                    if (row.getProperties().containsKey("pressTime")) {
                        long pressTime = (long) row.getProperties().get("pressTime");
                        long elapsed = System.currentTimeMillis() - pressTime;
                        
                        // If not enough time passed, check distance
                        if (elapsed < DRAG_DELAY_MS) {
                            // Check if mouse moved more than threshold
                            if (row.getProperties().containsKey("mouseX")) {
                                double startX = (double) row.getProperties().get("mouseX");
                                double startY = (double) row.getProperties().get("mouseY");
                                double dx = event.getX() - startX;
                                double dy = event.getY() - startY;
                                if (Math.sqrt(dx*dx + dy*dy) < DRAG_THRESHOLD) {
                                    event.consume();
                                    return; // Not enough movement, don't start drag
                                }
                            } else {
                                event.consume();
                                return; // Not enough time elapsed
                            }
                        }
                    }
                    
                    Dragboard db = row.startDragAndDrop(TransferMode.COPY);
                    String cleanSymbol = cleanSymbolCached(item.getSymbol());
                    // The payload format is symbol|bid|ask, which getSymbolFromDragData parses
                    // back by taking the first field.
                    String payload = cleanSymbol + "|" + item.getBid() + "|" + item.getAsk();

                    ClipboardContent content = new ClipboardContent();
                    content.putString(payload);
                    db.setContent(content);

                    // Visual feedback
                    WritableImage ghost = new WritableImage(220, 80);
                    Canvas canvas = new Canvas(220, 80);
                    GraphicsContext gc = canvas.getGraphicsContext2D();

                    // Transparent background
                    gc.setFill(Color.TRANSPARENT);
                    gc.fillRect(0, 0, 220, 80);

                    // Symbol name
                    gc.setFill(Color.valueOf("#00FFCC"));
                    gc.setFont(Font.font("Arial Rounded MT Bold", 18));
                    gc.fillText(cleanSymbol, 70, 30);

                    // BID/ASK values
                    gc.setFill(Color.LIME);
                    gc.setFont(Font.font(13));
                    gc.fillText("B: " + item.getBid(), 70, 52);

                    gc.setFill(Color.RED);
                    gc.fillText("A: " + item.getAsk(), 120, 52);

                    canvas.snapshot(null, ghost);
                    // The drag image is anchored at its centre (110, 40 of 220x80).
                    db.setDragView(ghost, 110, 40);

                    event.consume();
                }
            });

            // Mouse pressed - store press time and position for 150ms delay check
            row.setOnMousePressed(event -> {
                // Presses on empty rows clear any stale press state so a later drag is not gated
                // by it.
                if (row.isEmpty()) {
                    row.getProperties().remove("pressTime");
                    row.getProperties().remove("mouseX");
                    return;
                }
                // Store press time and position
                row.getProperties().put("pressTime", System.currentTimeMillis());
                row.getProperties().put("mouseX", event.getX());
                row.getProperties().put("mouseY", event.getY());
            });
            
            row.setOnMouseReleased(event -> {
                // Clear press time on release
                row.getProperties().remove("pressTime");
                row.getProperties().remove("mouseX");
            });
            
            row.setOnDragDone(event -> {
                // Clear press time when drag completes
                row.getProperties().remove("pressTime");
                row.getProperties().remove("mouseX");
                event.consume();
            });
            row.setOnMouseEntered(e -> { if (!row.isEmpty()) row.setStyle("-fx-background-color: #073B4C;"); });
            row.setOnMouseExited(e -> { if (!row.isEmpty()) row.setStyle("-fx-background-color: #0A2A47;"); });
            return row;
        });
        
        System.out.println("✅ Drag & Drop configured (150ms delay or 8px movement)");
    }

    /**
     * Extracts a clean symbol from drag payload.
     * Supports formats like:
     *  - "EURUSD|1.09234|1.09256"
     *  - "EURUSD"
     */
    public static String getSymbolFromDragData(String dragData) {
        // Null or empty input returns null. With a "|" present, only the text before the first "|"
        // is kept.
        if (dragData == null || dragData.isEmpty()) return null;
        if (dragData.contains("|")) {
            String[] parts = dragData.split("\\|");
            if (parts.length >= 1) return parts[0];
        }
        return dragData;
    }
    
    // ============ PUBLIC API ============
    
    public void startLiveMarketData() {
        // Replaces any previous list, so existing rows are dropped on each call.
        marketData = FXCollections.observableArrayList();
        marketWatchTable.setItems(marketData);
        System.out.println("✅ Market Watch initialized with dynamic pricing system");
        // Send initial prices to any already-open chart
        Platform.runLater(this::sendInitialPricesToActiveChart);
    }
    
public void applyPriceUpdateOnFxThread(String symbol,
                                       double bid,
                                       double ask,
                                       double lastPrice,
                                       Double bookHigh,
                                       Double bookLow,
                                       Double bookSpread) {

             
    // Runs entirely on the calling thread and changes table items directly, so callers must
    // already be on the FX thread. Nothing is applied until allowPriceUpdates is set.
    if (!allowPriceUpdates) return;
    String clean = cleanSymbolCached(symbol);
    // Rejects zero, negative or crossed quotes. Bid equal to ask is allowed and gives a zero
    // spread.
    if (bid <= 0 || ask <= 0 || ask < bid) return;
    double mid = (bid + ask) / 2.0;
    Double last = lastValidPrices.get(clean);
    // During the safety period, a mid move above 15% from the last accepted mid is dropped. For
    // example, last=100 and mid=116 gives a change of 0.16, which is rejected. A symbol's first
    // price always passes because it has no baseline yet.
    if (isInPriceSafetyPeriod && last != null && last > 0) {
        double change = Math.abs((mid - last) / last);
        if (change > MAX_PRICE_CHANGE_PERCENT) {
            System.out.println("⚠️ SAFETY: Rejected erratic price for " + clean + " (change: " + String.format("%.2f%%", change*100) + ") last=" + last + " new=" + mid);
            return;
        }
    }
    // The baseline moves only for accepted ticks. A real jump above 15% keeps being rejected until
    // the safety period ends or a historical update resets the baseline.
    lastValidPrices.put(clean, mid);
    symbolsReceivedFirstPrice.add(clean);
    int digits = getDigitsFromAdmin(clean);
    // Admin digits are cached by getDigitsFromAdmin; the name-based default is not stored, so
    // admin digits that arrive later are still used.
    if (digits != getSmartDefaultDigits(clean)) symbolPrecision.putIfAbsent(clean, digits);
    getFormatterForSymbol(clean, bid);
    updatePriceCache(clean, bid, ask);
    MarketWatchItem item = getItemForSymbol(clean);
    // Symbols with no table row still reach open charts, but they skip the spread, high/low and
    // listener steps.
    if (item == null) {
        sendPriceToActiveChart(clean, bid, ask);
        return;
    }
    double oldBid = item.getBid();
    double oldAsk = item.getAsk();
    // The flash is recorded only when an old price exists, so a row's first price never flashes.
    // BLUE marks a rise and RED a fall. The cell renderers key their text colour on Color.BLUE.
    if (oldBid != bid && oldBid > 0) {
        item.lastBidValue = oldBid;
        item.lastBidChangeTime = System.currentTimeMillis();
        item.lastBidColor = bid > oldBid ? Color.BLUE : Color.RED;
    }
    if (oldAsk != ask && oldAsk > 0) {
        item.lastAskValue = oldAsk;
        item.lastAskChangeTime = System.currentTimeMillis();
        item.lastAskColor = ask > oldAsk ? Color.BLUE : Color.RED;
    }
    // The change is 0 for a row's first price, not the full price.
    double change = (oldBid > 0) ? bid - oldBid : 0;
    item.setBid(bid);
    item.setAsk(ask);
    item.setPriceChange(change);
         
            
    double spreadPoints;
    if (bookSpread != null && bookSpread > 0) {
        int spreadDigits = getDigitsFromAdmin(clean);
        // Server spread converted to points. For example, 0.00023 with 5 digits gives round(23.0)
        // = 23. On this path it always becomes the last known good spread.
        spreadPoints =Math.round(bookSpread * Math.pow(10, spreadDigits));
        lastKnownGoodSpread.put(clean, spreadPoints);
        spreadLastUpdateTime.put(clean, System.currentTimeMillis());
    } else {
        spreadPoints = validateAndCorrectSpread(clean, calculateSpread(bid, ask, getDigitsFromAdmin(clean)));
    }
    item.setSpread(spreadPoints);
    item.lastUpdateTime = System.currentTimeMillis();
    // Without book values, the high tracks the bid and the low tracks the ask. Both are only ever
    // extended by these fallbacks, never reset.
    if (bookHigh != null && bookHigh > 0) item.setHigh(bookHigh); else updateHighOnly(item, bid);
    if (bookLow != null && bookLow > 0) item.setLow(bookLow); else updateLowOnly(item, ask);
    // The time column of each row is refreshed at most once per second.
    if (System.currentTimeMillis() - timeUpdateTimes.getOrDefault(clean, 0L) >= 1000) {
        try {
            item.setTime(java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
            timeUpdateTimes.put(clean, System.currentTimeMillis());
        } catch (Exception ignored) {}
    }
    sendPriceToActiveChart(clean, bid, ask);
    
    notifyPriceListeners(clean, bid, ask);
    markPopupDirty();
}


    /**
     * Integration price update with spread stabilization.
     */
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice, Double high, Double low, Double spread, boolean isBatch) {
        // Validation and baseline bookkeeping run on the calling thread. The table, DOM and chart
        // work is queued to the FX thread with the bid and ask captured. isBatch only silences
        // logging and keeps server spreads out of the last-known-good store.
        if (!allowPriceUpdates) return;
        
        String clean = cleanSymbolCached(symbol);
        
        if (bid <= 0 || ask <= 0 || ask < bid) return;

        // Reject price moves above 15% during the safety period
        double mid = (bid + ask) / 2.0;
        Double last = lastValidPrices.get(clean);
        // Same 15% safety rule as applyPriceUpdateOnFxThread. Batched rejections are dropped
        // without logging.
        if (isInPriceSafetyPeriod && last != null && last > 0) {
            double change = Math.abs((mid - last) / last);
            if (change > MAX_PRICE_CHANGE_PERCENT) {
                if (!isBatch)
                    System.out.println("⚠️ SAFETY: Rejected erratic price for " + clean + " (change: " + String.format("%.2f%%", change*100) + ") last=" + last + " new=" + mid);
                return;
            }
        }
        lastValidPrices.put(clean, mid);
        symbolsReceivedFirstPrice.add(clean);

        // Symbol precision from admin settings
        int digits = getDigitsFromAdmin(clean);
        if (digits != getSmartDefaultDigits(clean)) symbolPrecision.putIfAbsent(clean, digits);
        
        getFormatterForSymbol(clean, bid);
        updatePriceCache(clean, bid, ask);
        
        // Update DOM if open
        Platform.runLater(() -> {
            // The depth window is fed only while it is showing and bound to this exact cleaned
            // symbol.
            if (activeDomWindow != null && clean.equals(activeDomSymbol) && activeDomWindow.isShowing()) {
                activeDomWindow.updatePrices(bid, ask);
            }
            
            MarketWatchItem item = getItemForSymbol(clean);
            if (item == null) {
                sendPriceToActiveChart(clean, bid, ask);
                return;
            }

            double oldBid = item.getBid();
            double oldAsk = item.getAsk();
            
            // Flash bookkeeping matches applyPriceUpdateOnFxThread: there is no flash on the first
            // price, BLUE marks a rise and RED a fall.
            if (oldBid != bid && oldBid > 0) {
                item.lastBidValue = oldBid;
                item.lastBidChangeTime = System.currentTimeMillis();
                item.lastBidColor = (bid > oldBid) ? Color.BLUE : Color.RED;
            }
            if (oldAsk != ask && oldAsk > 0) {
                item.lastAskValue = oldAsk;
                item.lastAskChangeTime = System.currentTimeMillis();
                item.lastAskColor = (ask > oldAsk) ? Color.BLUE : Color.RED;
            }
            
            double change = (oldBid > 0) ? bid - oldBid : 0;
            
            item.setBid(bid);
            item.setAsk(ask);
            item.setPriceChange(change);
            
            // Use server spread if available, otherwise calculate and validate
            double spreadPoints;
            if (spread != null && spread > 0) {
                // Convert spread to POINTS using symbol-specific digits
                int spreadDigits = getDigitsFromAdmin(clean);
                // For example, a spread of 0.00023 with 5 digits gives 23 points. Batched server
                // spreads are shown but never stored as the last known good value.
                spreadPoints = Math.round(spread * Math.pow(10, spreadDigits));
                if (!isBatch) {
                    lastKnownGoodSpread.put(clean, spreadPoints);
                    spreadLastUpdateTime.put(clean, System.currentTimeMillis());
                }
            } else {
                // Calculate and validate
                spreadPoints = validateAndCorrectSpread(clean, calculateSpread(bid, ask, getDigitsFromAdmin(clean)));
                if (!isBatch) System.out.println("⚠️ V11: No server spread for " + clean + ", using calculated: " + spreadPoints);
            }
            item.setSpread(spreadPoints);
            item.lastUpdateTime = System.currentTimeMillis();
            
            if (high != null && high > 0) item.setHigh(high);
            else updateHighOnly(item, bid);
            
            if (low != null && low > 0) item.setLow(low);
            else updateLowOnly(item, ask);
            
            // The once-per-second time throttle of each row is shared with
            // applyPriceUpdateOnFxThread through the same map.
            if (System.currentTimeMillis() - timeUpdateTimes.getOrDefault(clean, 0L) >= 1000) {
                try {
                    item.setTime(java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                    timeUpdateTimes.put(clean, System.currentTimeMillis());
                } catch (Exception ignored) {}
            }
            
            sendPriceToActiveChart(clean, bid, ask);
            
            notifyPriceListeners(clean, bid, ask);
            markPopupDirty();
        });
    }

    /**
     * Overload without high, low and spread
     */
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice) {
        // Leaves high, low and spread unset, so the row falls back to bid/ask tracking and a
        // computed spread.
        updatePriceFromIntegration(symbol, bid, ask, lastPrice, null, null, null);
    }


    
    // 7-parameter overload supporting high/low/spread from integration (not a batch update)
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice, Double high, Double low, Double spread) {
        // Always a non-batch update, so server spreads are stored as last known good.
        updatePriceFromIntegration(symbol, bid, ask, lastPrice, high, low, spread, false);
    }
    // 6-parameter overload supporting high/low (delegates to 7-param)
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice, Double high, Double low) {
        updatePriceFromIntegration(symbol, bid, ask, lastPrice, high, low, null);
    }

    /**
     * Update price from historical data (snapshot).
     * This updates the Market Watch table with actual prices from history
     */
    public void updatePriceFromHistoricalData(String symbol, double bid, double ask, Double high, Double low) {
        // This path ignores allowPriceUpdates and the safety period, and does not require ask >=
        // bid. It resets the safety baseline to this snapshot's mid.
        if (bid <= 0 || ask <= 0) return;
        String clean = cleanSymbolCached(symbol);

        System.out.println("📊 V35: Historical price update: " + clean + " bid=" + bid + " ask=" + ask);

        // Update the price cache
        updatePriceCache(clean, bid, ask);
        lastValidPrices.put(clean, (bid + ask) / 2.0);

        Platform.runLater(() -> {
            if (marketData == null) return;
            for (MarketWatchItem item : marketData) {
                // Only the first row with a matching symbol is updated. A missing high or low
                // leaves the existing value untouched instead of tracking bid/ask.
                if (item.getSymbol().equals(clean)) {
                    item.setBid(bid);
                    item.setAsk(ask);
                    if (high != null && high > 0) item.setHigh(high);
                    if (low != null && low > 0) item.setLow(low);
                    // Spread with stability validation
                    item.setSpread(validateAndCorrectSpread(clean, calculateSpread(bid, ask, getSymbolDigits(clean))));
                    item.lastUpdateTime = System.currentTimeMillis();
                    break;
                }
            }
            // Unlike the live paths, this path schedules a coalesced table refresh.
            requestTableRefresh();
        });
    }

    /**
     * Coalesce many tick updates into a single TableView refresh per ~200ms.
     */
    private void requestTableRefresh() {
        if (marketWatchTable == null) return;
        // Only sets a flag. Many calls within 200ms collapse into one refresh.
        refreshRequested = true;
        ensureRefreshPump();
    }

    private void ensureRefreshPump() {
        // A single Timeline is created on first use. It then runs every 200ms for the controller's
        // lifetime.
        if (refreshPump != null) return;
        refreshPump = new Timeline(new KeyFrame(Duration.millis(REFRESH_COALESCE_MS), e -> {
            if (!refreshRequested) return;
            // The flag is cleared before the editing check. A request that lands while a cell is
            // being edited is not retried until another request arrives.
            refreshRequested = false;
            if (marketWatchTable == null) return;
            if (marketWatchTable.getEditingCell() != null) return; // never refresh while inline editing
            marketWatchTable.refresh();
        }));
        refreshPump.setCycleCount(Timeline.INDEFINITE);
        refreshPump.play();
    }

    private void updateHighOnly(MarketWatchItem item, double price) {
        double currentHigh = item.getHigh();
        // A stored 0 means "no high yet". Callers never pass a price of 0 or less.
        if (currentHigh == 0 || price > currentHigh) {
            item.setHigh(price);
        }
    }

    private void updateLowOnly(MarketWatchItem item, double price) {
        double currentLow = item.getLow();
        // A stored 0 means "no low yet", so the first positive price always becomes the low.
        if (currentLow == 0 || price < currentLow) {
            item.setLow(price);
        }
    }

    /**
     * Calculate spread in POINTS (not pips)
     * Spread points = Round((ASK - BID) × 10^digits)
     */
    private double calculateSpread(double bid, double ask, int digits) {
        double diff = ask - bid;
        // For example, bid 1.09234, ask 1.09256 and 5 digits give round(22.0) = 22 points. Crossed
        // quotes would give a negative value.
        return Math.round(diff * Math.pow(10, digits));
    }
    
    /**
     * Validate and correct spread for stability.
     * A spread below half of the last known good spread is replaced by the last known good one.
     */
    private double validateAndCorrectSpread(String symbol, double calculatedSpread) {
        Long lastUpdate = spreadLastUpdateTime.get(symbol);
        long now = System.currentTimeMillis();

        // If a symbol's stored spread has not been refreshed for 60s, it is discarded. The next
        // value is then judged as a first value.
        if (lastUpdate != null && (now - lastUpdate) > SPREAD_MEMORY_MS) { // 1 min reset
            lastKnownGoodSpread.remove(symbol);
            spreadLastUpdateTime.remove(symbol);
            
        }

        Double lastGood = lastKnownGoodSpread.get(symbol);

        if (lastGood != null) {
            // A drop below half of the last known good spread is treated as an anomaly
            if (calculatedSpread < lastGood * 0.5 && calculatedSpread > 0) {
                System.out.println("⚠️ V9: Spread anomaly detected for " + symbol);
                System.out.println("   Calculated: " + calculatedSpread + " points");
                System.out.println("   Last known good: " + lastGood + " points");
                System.out.println("   Using fallback spread");
                return lastGood;
            }
            
            // Changes under 50% become the new "last known good"
            if (Math.abs(calculatedSpread - lastGood) / lastGood < 0.5) {
                 lastKnownGoodSpread.put(symbol, calculatedSpread);
                 spreadLastUpdateTime.put(symbol, now);
            }
        } else {
            // First time - store it if above 5 points
            if (calculatedSpread > 5) {
                lastKnownGoodSpread.put(symbol, calculatedSpread);
                spreadLastUpdateTime.put(symbol, now);
                System.out.println("✅ V9: Initial spread stored for " + symbol + ": " + calculatedSpread + " points");
            }
        }
        
        return calculatedSpread;
    }

    private void updateHighLow(MarketWatchItem item, double price) {
        double currentHigh = item.getHigh();
        double currentLow = item.getLow();

        // When both high and low are 0, the row is treated as empty and both are seeded with the
        // same price.
        if (currentHigh == 0 && currentLow == 0) {
            item.setHigh(price);
            item.setLow(price);
            return;
        }

        if (price > currentHigh) item.setHigh(price);
        if (currentLow == 0 || price < currentLow) item.setLow(price);
    }

    /**
     * Small cache to avoid regex and repeated string ops on every tick.
     */
    private String cleanSymbolCached(String symbol) {
        // A null symbol maps to an empty string. Entries are keyed by the raw symbol and are never
        // evicted.
        if (symbol == null) return "";
        String v = cleanSymbolCache.get(symbol);
        if (v != null) return v;
        // Order matters: a trailing "." is removed first, then ".E.E", then ".E". For example,
        // "EURUSD.E" becomes "EURUSD".
        String cleaned = symbol
                .replaceAll("\\.$", "")
                .replaceAll("\\.E\\.E$", "")
                .replaceAll("\\.E$", "")
                .trim();
        cleanSymbolCache.put(symbol, cleaned);
        return cleaned;
    }

    /**
     * Cache open chart controllers by symbol for ~750ms.
     */
    private Map<String, List<Object>> getChartsBySymbolCached() {
        long now = System.currentTimeMillis();
        // The volatile field is read once, so the age check and the returned map refer to the same
        // snapshot.
        Map<String, List<Object>> local = cachedChartsBySymbol;
        // Charts opened within the 750ms window get no prices until the cache expires.
        if (local != null && (now - cachedChartsBySymbolTime) < CHART_INDEX_TTL_MS) {
            return local;
        }

        Map<String, List<Object>> map = new HashMap<>();

        try {
            List<?> controllers = getAllOpenChartControllers();
            // When the open-chart list is empty or null, only the active chart is indexed. Keys
            // are upper-cased, and one controller's failure skips only that controller.
            if (controllers != null && !controllers.isEmpty()) {
                for (Object c : controllers) {
                    try {
                        String s = getChartSymbol(c);
                        if (s == null) continue;
                        String key = s.toUpperCase();
                        map.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
                    } catch (Exception ignored) {}
                }
            } else {
                Object active = getActiveChartController();
                if (active != null) {
                    String s = getChartSymbol(active);
                    if (s != null) {
                        String key = s.toUpperCase();
                        map.computeIfAbsent(key, k -> new ArrayList<>()).add(active);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ getChartsBySymbolCached error: " + e.getMessage());
        }

        // The map is cached even after an error, so a partial or empty lookup is reused for up to
        // 750ms.
        cachedChartsBySymbol = map;
        cachedChartsBySymbolTime = now;
        return map;
    }

    /**
     * Send price update to ALL open charts that match the symbol.
     */
    private void sendPriceToActiveChart(String symbol, double bid, double ask) {
        if (mainController == null || symbol == null) return;
        
        try {
            Map<String, List<Object>> byKey = getChartsBySymbolCached();
            if (byKey == null || byKey.isEmpty()) return;

            // The symbol is upper-cased to match the keys built in getChartsBySymbolCached.
            List<Object> targets = byKey.get(symbol.toUpperCase());
            if (targets == null || targets.isEmpty()) return;

            for (Object ctrl : targets) {
                try {
                    // A failure on one chart does not stop delivery to the others.
                    updateChartPricesSecurely(ctrl, symbol, bid, ask);
                } catch (Exception ignored) {}
            }
            
        } catch (Exception e) {
            System.err.println("❌ sendPriceToActiveChart error: " + e.getMessage());
        }
    }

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
            ChartMarketBridge.getInstance().updatePrice(symbol, bid, ask, System.currentTimeMillis());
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
        clockTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> tickClock(e)));
        clockTimeline.setCycleCount(Timeline.INDEFINITE);
        clockTimeline.play();
    }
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

        navigatorTreeView.setOnMouseClicked(event -> handleNavigatorPrimaryClick(ctxHolder, event));
        navigatorTreeView.setOnMousePressed(event -> handleNavigatorContextMouse(ctxHolder, event));
    }
    // ===== DRAG AND DROP IMPLEMENTATION (Navigator → Chart Window) =====

    private void setupNavigatorDragAndDrop() {
        if (navigatorTreeView == null) {
            System.out.println("⚠️ navigatorTreeView is null - cannot setup drag");
            return;
        }

        // Install Drag Detection
        navigatorTreeView.setOnDragDetected(event -> handleNavigatorDragStart(event));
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
            // quotes do not overwrite it. The cached quote carries no spread, so it is computed.
            if (item.getSpread() <= 0) {
                final double spread;
                double calculatedSpread = calculateSpread(bid, ask, getSymbolDigits(symbol));
                spread = validateAndCorrectSpread(symbol, calculatedSpread);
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
        }, STARTUP_SAFETY_PERIOD_MS); // 5 seconds
        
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
            ServerConfig bridge = ServerConfig.getInstance();
            if (bridge.isConfigured()) {
                String explicitApi = bridge.getApiUrl();
                if (explicitApi != null && !explicitApi.isEmpty()) {
                    resolvedBrokerAdminUrl = explicitApi;
                    return resolvedBrokerAdminUrl;
                }
            }
            String ws = bridge.getWsUrl();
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
        try { return ServerConfig.getInstance().getBrokerId(); } catch (Exception e) { return 0L; }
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
        for (String base : new String[]{ fromBridge, "http://localhost:8081", "http://localhost:8080" }) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/trading/test").openConnection();
                try {
                    c.setRequestMethod("GET");
                    c.setConnectTimeout(2000);
                    c.setReadTimeout(2000);
                    if (c.getResponseCode() == 200) return base;
                } finally { c.disconnect(); }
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
    
    // ✅ Gibt `true` zurück wenn das Symbol in einem offenen Trade oder einer
    // Pending-Order genutzt wird bzw. sein Chart offen ist.
    private boolean symbolIsInUse(String symbol) {
        // If the trades check throws, the exception is logged and the chart check still runs. An
        // error here never counts as "in use".
        try {
            BottomTabsAreaController bottom = BottomTabsAreaController.getInstance();
            if (bottom != null) {
                if (!bottom.getTradesForSymbol(symbol).isEmpty()
                        || !bottom.getPendingOrdersForSymbol(symbol).isEmpty()) {
                    return true;
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Hide check (trades): " + e.getMessage());
        }
        
        // Check open chart
        try {
            // This is cleared on every call before the lookup. The chart map is tested with the
            // upper-cased symbol, so only upper-case keys there match.
            cachedChartsBySymbol = null;
            Map<String, java.util.List<Object>> charts = getChartsBySymbolCached();
            if (charts != null && charts.containsKey(symbol.toUpperCase())) {
                return true;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Hide check (charts): " + e.getMessage());
        }
        
        // This is also reached when both checks threw.
        return false;
    }

    /**
     * Richtet Live-Suche + Vorschlagsmenü + Enter-zum-Hinzufügen auf dem Feld ein.
     */
    private void setupSymbolSearch() {
        // Nothing is set up when the field was not injected from FXML.
        if (symbolSearchField == null) return;

        symbolSearchPopup = new javafx.scene.control.ContextMenu();
        symbolSearchPopup.setAutoHide(true);

        // Vorschläge bei jeder Tasteneingabe zeigen
        symbolSearchField.textProperty().addListener((obs, oldText, newText) -> {
            // Null text counts as empty and hides the menu.
            String q = newText == null ? "" : newText.trim();
            if (q.isEmpty()) {
                symbolSearchPopup.hide();
            } else {
                showSymbolSuggestions(q);
            }
        });

        // Menü verbergen wenn Fokus verloren
        symbolSearchField.focusedProperty().addListener((obs, hadFocus, hasFocus) -> {
            if (!hasFocus) symbolSearchPopup.hide();
        });

        // Enter fügt hinzu, Escape leert das Feld, Pfeil nach unten springt in die Tabelle
        symbolSearchField.setOnKeyPressed(e -> {
            // Enter uses the typed text, not a highlighted suggestion. Choosing a suggestion goes
            // through the menu item action instead.
            if (e.getCode() == javafx.scene.input.KeyCode.ENTER) {
                addSymbolFromSearch(symbolSearchField.getText());
            } else if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                symbolSearchPopup.hide();
                symbolSearchField.clear();
            } else if (e.getCode() == javafx.scene.input.KeyCode.DOWN) {
                marketWatchTable.requestFocus();
            }
        });
    }

    /**
     * Durchsucht alle verfügbaren Symbole nach Symbolkürzel, Beschreibung oder Namen.
     */
    private List<SymbolInfo> findSymbols(String raw) {
        List<SymbolInfo> hits = new ArrayList<>();
        if (raw == null) return hits;
        // Matching ignores case because both sides are upper-cased. A null, empty or blank query
        // returns an empty list.
        String q = raw.trim().toUpperCase();
        if (q.isEmpty()) return hits;

        List<SymbolInfo> all = symbolDataService.getAllSymbols();
        // A null list from the service gives no hits rather than an exception.
        if (all == null) return hits;

        List<SymbolInfo> starts = new ArrayList<>();
        List<SymbolInfo> contains = new ArrayList<>();
        for (SymbolInfo s : all) {
            // Entries without a symbol are dropped here. The comparators below call getSymbol()
            // without a null check and rely on this.
            if (s == null || s.getSymbol() == null) continue;
            String sym = s.getSymbol().toUpperCase();
            // The description is preferred. The name is used only when the description is null, so
            // a blank description leaves the name unsearched. showSymbolSuggestions also falls
            // back on a blank description.
            String name = s.getDescription() != null ? s.getDescription().toUpperCase()
                          : (s.getName() != null ? s.getName().toUpperCase() : "");
            if (sym.startsWith(q)) {
                starts.add(s);
            } else if (sym.contains(q) || name.contains(q)) {
                contains.add(s);
            }
        }
        // Präfix-Treffer zuerst (kürzeste zuerst, dann alphabetisch), danach übrige Treffer alphabetisch
        java.util.Comparator<SymbolInfo> bySym = java.util.Comparator.comparing(
                (SymbolInfo s) -> s.getSymbol().toUpperCase());
        // Prefix hits are sorted by symbol length, then alphabetically. With "EUR", a six-letter
        // EURUSD comes before a longer symbol that also starts with EURUSD.
        starts.sort(java.util.Comparator.comparingInt((SymbolInfo s) -> s.getSymbol().length())
                .thenComparing(bySym));
        contains.sort(bySym);
        hits.addAll(starts);
        hits.addAll(contains);
        return hits;
    }

    /**
     * Zeigt das Dropdown-Menü der übereinstimmenden Symbole unter dem Suchfeld.
     */
    private void showSymbolSuggestions(String raw) {
        if (symbolSearchPopup == null) return;
        List<SymbolInfo> hits = findSymbols(raw);

        // Old suggestions are removed first, so an empty result hides the menu instead of leaving
        // stale rows.
        symbolSearchPopup.getItems().clear();
        if (hits.isEmpty()) {
            symbolSearchPopup.hide();
            return;
        }

        int shown = 0;
        for (SymbolInfo s : hits) {
            // The post-increment stops the loop after 15 rows, while hits keeps its full size.
            if (shown++ >= SEARCH_MAX_SUGGESTIONS) break;

            String descString = (s.getDescription() != null && !s.getDescription().isBlank()) ? s.getDescription()
                       : (s.getName() != null ? s.getName() : "");

            Label symLabel = new Label(s.getSymbol());
            symLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #1a1a1a; -fx-min-width: 80;");

            Label nameLabel = new Label(descString);
            nameLabel.setStyle("-fx-text-fill: #666666;");

            HBox row = new HBox(10, symLabel, nameLabel);
            row.setAlignment(Pos.CENTER_LEFT);
            // Each row is at least 200 px wide and otherwise 20 px narrower than the search field.
            row.setPrefWidth(Math.max(200, symbolSearchField.getWidth() - 20));
            com.zalronix.ui.UiTranslator.markSkip(row);

            // hideOnClick=true: das Menü schließt sich nach der Auswahl
            final String targetSym = s.getSymbol();
            CustomMenuItem item = new CustomMenuItem(row, true);
            item.setOnAction(ev -> addSymbolToMarketWatchDirect(targetSym));
            symbolSearchPopup.getItems().add(item);
        }

        // The menu is shown only once the field is attached to a scene. When it is already
        // showing, the items above are swapped in place.
        if (!symbolSearchPopup.isShowing() && symbolSearchField.getScene() != null) {
            symbolSearchPopup.show(symbolSearchField, Side.BOTTOM, 0, 0);
        }
    }

    /**
     * Fügt ein Symbol aus der Suchleiste zur Market Watch hinzu.
     */
    private void addSymbolFromSearch(String symbol) {
        // The assignment inside the condition trims symbol for the rest of the method.
        if (symbol == null || (symbol = symbol.trim()).isEmpty()) return;

        // Resolve to an actually known symbol
        String resolved = null;
        List<SymbolInfo> hits = findSymbols(symbol);
        for (SymbolInfo s : hits) {
            // An exact case-insensitive match wins. Otherwise the first ranked hit is used, e.g.
            // typing "EUR" adds the shortest symbol that starts with EUR.
            if (s.getSymbol().equalsIgnoreCase(symbol)) {
                resolved = s.getSymbol();
                break;
            }
        }
        if (resolved == null && !hits.isEmpty()) {
            resolved = hits.get(0).getSymbol();
        }
        if (resolved == null) {
            if (symbolSearchPopup != null) symbolSearchPopup.hide();
            showStyledAlert("Market Watch", "This symbol is not offered by your broker.");
            return;
        }

        // A symbol already in the list is not added again, but it is still selected and scrolled
        // to below.
        if (!isSymbolInMarketWatch(resolved)) {
            addSymbolToMarketWatchDirect(resolved);
            symbolDataService.setSymbolVisible(resolved, true);
            marketWatchTable.refresh();
            System.out.println("🔎 Added from search: " + resolved);
        }

        // Scroll to it
        if (marketData != null) {
            for (int j = 0; j < marketData.size(); j++) {
                // This is a case-sensitive compare. resolved carries the spelling from the symbol
                // service, which is the spelling added to marketData.
                if (resolved.equals(marketData.get(j).getSymbol())) {
                    marketWatchTable.getSelectionModel().select(j);
                    marketWatchTable.scrollTo(j);
                    break;
                }
            }
        }

        if (symbolSearchPopup != null) symbolSearchPopup.hide();
        symbolSearchField.clear();
        marketWatchTable.requestFocus();
    }
    
// ========================================================================
// MARKET WATCH STATE PERSISTENCE
// ========================================================================
    
private void saveMarketWatchState() {
        try {
            // Get current symbols
            java.util.List<String> symbols = new java.util.ArrayList<>();
            // A null marketData throws here. The catch below logs it, and no state is written.
            for (MarketWatchItem item : marketData) {
                symbols.add(item.getSymbol());
            }
            
            // Save with all data including prices
            String folderName = (currentFolder != null) ? currentFolder.getFolderName() : "Major Forex";
            MarketWatchStateManager.MarketWatchState state = 
                new MarketWatchStateManager.MarketWatchState(symbols, folderName);
            
            // Save current prices for each symbol
            state.lastPrices = new java.util.HashMap<>();
            for (MarketWatchItem item : marketData) {
                // The array order is bid, ask, high, low, spread. loadMarketWatchState reads these
                // by index 0 to 4, so the two must change together.
                double[] prices = new double[]{
                    item.getBid(),
                    item.getAsk(),
                    item.getHigh(),
                    item.getLow(),
                    item.getSpread()
                };
                state.lastPrices.put(item.getSymbol(), prices);
            }
            
            // Save column visibility
            state.spreadColumnVisible = (spreadColumn != null && spreadColumn.isVisible());
            // One flag covers both High and Low and is read from highColumn only. On load,
            // lowColumn takes the same value, so a separately hidden Low column is not kept.
            state.highLowColumnVisible = (highColumn != null && highColumn.isVisible());
            state.timeColumnVisible = (timeColumn != null && timeColumn.isVisible());
            
            if (MarketWatchStateManager.saveState(state)) {
                System.out.println("💾 SAVED: " + symbols.size() + " symbols with prices");
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to save Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
/**
 * Rebuilds marketData from the saved state, or falls back to the default list when nothing usable
 * is stored.
 */
private void loadMarketWatchState() {
        try {
            // Load saved state
            MarketWatchStateManager.MarketWatchState savedState = MarketWatchStateManager.loadState();
            
            // An empty saved list counts as no state. loadDefaultSymbols then saves the defaults,
            // which replaces the empty list in the state file.
            if (savedState == null || savedState.symbols == null || savedState.symbols.isEmpty()) {
                System.out.println("💡 No saved state - loading default Major Forex symbols");
                loadDefaultSymbols();
                return;
            }
            
            System.out.println("📥 Loading saved state: " + savedState.symbols.size() + " symbols");
            
            // Clear existing data
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
            }
            marketData.clear();
            
            // Use saved symbols with saved prices as initial display
            for (String symbol : savedState.symbols) {
                SymbolInfo info = symbolInfoCache.get(symbol);
                
                // Try multiple price sources in order of reliability
                double bid = 0, ask = 0, high = 0, low = 0, spread = 0;

                // 1. Try live quote from TradingIntegrationManager first
                try {
                    com.zalronix.chart.connection.TradingIntegrationManager.PriceQuote quote =
                        com.zalronix.chart.connection.TradingIntegrationManager.getInstance().getQuote(symbol);
                    if (quote != null && quote.bid > 0 && quote.ask > 0) {
                        bid = quote.bid;
                        ask = quote.ask;
                        high = bid;
                        low = bid;
                    }
                } catch (Exception ignored) {}

                // 2. Try in-memory priceCache
                if (bid <= 0 || ask <= 0) {
                    double[] cached = priceCache.get(symbol);
                    if (cached != null && cached.length >= 2 && cached[0] > 0 && cached[1] > 0) {
                        bid = cached[0];
                        ask = cached[1];
                        high = bid;
                        low = bid;
                    }
                }

                // 3. Fallback: use saved prices from state file
                if (bid <= 0 || ask <= 0) {
                    double[] savedPrices = savedState.lastPrices != null ? savedState.lastPrices.get(symbol) : null;
                    // Only the saved bid and the array length are checked here. A saved ask of 0
                    // is taken as is, and then the spread is not recomputed and the prices are not
                    // cached.
                    if (savedPrices != null && savedPrices.length >= 5 && savedPrices[0] > 0) {
                        bid = savedPrices[0];
                        ask = savedPrices[1];
                        high = savedPrices[2];
                        low = savedPrices[3];
                        spread = savedPrices[4];
                    }
                }

                // The spread is computed only when no source supplied a positive one. Digits come
                // from the cached SymbolInfo, or else from getDigitsFromAdmin.
                if (spread <= 0 && bid > 0 && ask > 0) {
                    int digits = info != null ? info.getDigits() : getDigitsFromAdmin(symbol);
                    spread = calculateSpread(bid, ask, digits);
                    spread = validateAndCorrectSpread(symbol, spread);
                }

                MarketWatchItem item = new MarketWatchItem(symbol, bid, ask, high, low, spread);
                
                if (info != null) {
                    symbolPrecision.put(symbol, info.getDigits());
                }
                
                FolderInfo folderInfo = symbolDataService.getFolderContainingSymbol(symbol);
                if (folderInfo != null) {
                    String folderColor = folderInfo.getColor();
                    if (folderColor != null && !folderColor.isEmpty()) {
                        item.setFolderColor(folderColor);
                    }
                }
                
                if (bid > 0 && ask > 0) {
                    updatePriceCache(symbol, bid, ask);
                    // This stores the mid price, e.g. bid 1.1000 and ask 1.1002 give 1.1001. Rows
                    // with a missing bid or ask add nothing here or to priceCache.
                    lastValidPrices.put(symbol, (bid + ask) / 2.0);
                }
                
                marketData.add(item);
            }
            
            // The table gets the list only after all rows are built.
            marketWatchTable.setItems(marketData);
            System.out.println("✅ Loaded " + marketData.size() + " symbols with last prices");
            
            // Refresh tick chart symbol selector
            refreshTickChartSymbols();
            
            // Restore column visibility
            if (spreadColumn != null) {
                spreadColumn.setVisible(savedState.spreadColumnVisible);
            }
            if (highColumn != null) {
                highColumn.setVisible(savedState.highLowColumnVisible);
            }
            if (lowColumn != null) {
                lowColumn.setVisible(savedState.highLowColumnVisible);
            }
            if (timeColumn != null) {
                timeColumn.setVisible(savedState.timeColumnVisible);
            }
            // Auto-arrange columns after setting visibility
            handleAutoArrangeColumns();
            
            System.out.println("✅ Restored columns: Spread=" + savedState.spreadColumnVisible + 
                             ", High/Low=" + savedState.highLowColumnVisible + 
                             ", Time=" + savedState.timeColumnVisible);
            
        } catch (Exception e) {
            System.err.println("❌ Failed to load Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
/**
 * Fills the table with a fixed set of symbols and saves at once, so the next load finds a stored
 * state.
 */
private void loadDefaultSymbols() {
        try {
            System.out.println("📥 V18: Loading default Major Forex symbols...");
            
            // Default symbols
            java.util.List<String> defaultSymbols = java.util.Arrays.asList(
                "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "USDCAD", "USDCHF",
                "NZDUSD", "EURJPY", "GBPJPY", "EURGBP", "XAUUSD", "BTCUSD"
            );
            
            // Clear existing
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
            }
            marketData.clear();
            
            // Add default symbols
            for (String symbol : defaultSymbols) {
                try {
                    SymbolInfo info = symbolInfoCache.get(symbol);
                    MarketWatchItem item;
                    
                    if (info != null) {
                        item = createMarketWatchItem(info);
                    } else {
                        // A symbol with no cached SymbolInfo still gets a row, with every price at
                        // zero.
                        item = new MarketWatchItem(symbol, 0.0, 0.0, 0.0, 0.0, 0.0);
                    }
                    
                    marketData.add(item);
                } catch (Exception e) {
                    System.err.println("⚠️ V18: Failed to add default symbol " + symbol + ": " + e.getMessage());
                }
            }
            
            if (marketWatchTable != null) {
                marketWatchTable.setItems(marketData);
            }
            
            System.out.println("✅ V18: Loaded " + marketData.size() + " default symbols");
            
            // Save immediately
            saveMarketWatchState();
            
        } catch (Exception e) {
            System.err.println("❌ V18: Failed to load default symbols: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

// ========================================================================
// MARKET WATCH CONTEXT MENU HANDLERS
// ========================================================================
    

public void moveSymbolUp() {
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        // Nothing happens for the top row or when there is no selection (index -1).
        if (selectedIndex > 0) {
            MarketWatchItem item = marketData.remove(selectedIndex);
            marketData.add(selectedIndex - 1, item);
            // The row is selected again at its new index, and then the new order is saved.
            marketWatchTable.getSelectionModel().select(selectedIndex - 1);
            saveMarketWatchState();
            System.out.println("⬆️ Moved " + item.getSymbol() + " up");
        }
    }
    

public void moveSymbolDown() {
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        // Nothing happens for the last row or when there is no selection.
        if (selectedIndex >= 0 && selectedIndex < marketData.size() - 1) {
            MarketWatchItem item = marketData.remove(selectedIndex);
            marketData.add(selectedIndex + 1, item);
            marketWatchTable.getSelectionModel().select(selectedIndex + 1);
            saveMarketWatchState();
            System.out.println("⬇️ Moved " + item.getSymbol() + " down");
        }
    }
    

public void updatePriceCache(String symbol, double bid, double ask) {
        // Non-positive prices are ignored, so the cache never stores a zero bid or ask. Each call
        // replaces the whole pair.
        if (symbol != null && bid > 0 && ask > 0) {
            priceCache.put(symbol, new double[]{bid, ask});
        }
    }
    

public double getBidPrice(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) {
            return 0.0;
        }
        
        // Trim the symbol to ensure clean matching
        symbol = symbol.trim();
        
        // Try 1: Direct cache lookup
        if (priceCache.containsKey(symbol)) {
            double[] prices = priceCache.get(symbol);
            if (prices != null && prices.length >= 2 && prices[0] > 0) {
                return prices[0]; // bid is at index 0
            }
        }
        
        // Try 2: Case-insensitive cache lookup
        for (Map.Entry<String, double[]> entry : priceCache.entrySet()) {
            // When several keys differ only in case, the map's iteration order decides which one
            // answers.
            if (entry.getKey().equalsIgnoreCase(symbol)) {
                double[] prices = entry.getValue();
                if (prices != null && prices.length >= 2 && prices[0] > 0) {
                    return prices[0];
                }
            }
        }
        
        // Try 3: Search in marketData - CASE INSENSITIVE
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (symbol.equalsIgnoreCase(item.getSymbol())) {
                    double bid = item.getBid();
                    if (bid > 0) {
                        return bid;
                    }
                }
            }
        }
        
        System.out.println("⚠️ No BID price for: " + symbol);
        return 0.0;
    }
    

public double getAskPrice(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) {
            return 0.0;
        }
        
        // Trim the symbol to ensure clean matching
        symbol = symbol.trim();
        
        // Try 1: Direct cache lookup
        if (priceCache.containsKey(symbol)) {
            // This uses the same lookup order as getBidPrice, but reads index 1 and requires a
            // positive ask.
            double[] prices = priceCache.get(symbol);
            if (prices != null && prices.length >= 2 && prices[1] > 0) {
                return prices[1]; // ask is at index 1
            }
        }
        
        // Try 2: Case-insensitive cache lookup
        for (Map.Entry<String, double[]> entry : priceCache.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(symbol)) {
                double[] prices = entry.getValue();
                if (prices != null && prices.length >= 2 && prices[1] > 0) {
                    return prices[1];
                }
            }
        }
        
        // Try 3: Search in marketData - CASE INSENSITIVE
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (symbol.equalsIgnoreCase(item.getSymbol())) {
                    double ask = item.getAsk();
                    if (ask > 0) {
                        return ask;
                    }
                }
            }
        }
        
        System.out.println("⚠️ No ASK price for: " + symbol);
        return 0.0;
    }
    
    // Get Close Price (opposite price for closing a position)
public double getClosePrice(String symbol, String position) {
        if (symbol == null || position == null) {
            return 0.0;
        }
        // contains() also catches variants such as "BUY LIMIT". A position matching neither BUY
        // nor SELL is priced at the bid.
        String pos = position.toUpperCase().trim();
        // BUY position closes at BID, SELL position closes at ASK
        if (pos.equals("BUY") || pos.contains("BUY")) {
            return getBidPrice(symbol);
        } else if (pos.equals("SELL") || pos.contains("SELL")) {
            return getAskPrice(symbol);
        }
        return getBidPrice(symbol);
    }

public void translateTabs(String language) {
        if (marketWatchTabPane != null) {
            // The language argument is not read. UiTranslator.translateNode does the translation.
            UiTranslator.translateNode(marketWatchTabPane);
        }
    }
    

public void translateColumns(String language) {
        if (marketWatchTable != null) {
            UiTranslator.translateNode(marketWatchTable);
        }
    }
    
// ============================================================================
// BSL FILE OPERATIONS
// ============================================================================
    
    private void openBSLEditor() {
        try {
            BSLEditorWindow.open();
            System.out.println("✅ BSL Editor opened");
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void openBSLEditorWithFile(String fileName, String folder) {
        try {
            // The folder name is lower-cased to form the relative path, e.g. "Indicators" becomes
            // "bsl/indicators". A null folder throws, and the catch logs it.
            String relativePath = "bsl/" + folder.toLowerCase();
            File file = DataFolders.getInstance().findFile(relativePath, fileName);
            
            if (file != null && file.exists()) {
                BSLEditorWindow editorWindow = BSLEditorWindow.open();
                if (editorWindow != null) {
                    editorWindow.openFileFromPlatform(file);
                }
                System.out.println("✅ BSL Editor opened with file: " + fileName);
            } else {
                System.err.println("⚠️ File not found: " + fileName);
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void openBSLEditorWithNewFile(String type) {
        try {
            BSLEditorWindow editorWindow = BSLEditorWindow.open();
            if (editorWindow != null) {
                editorWindow.newFileFromPlatform(type);
            }
            System.out.println("✅ BSL Editor opened for new " + type + " file");
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void compileBSLFile(String fileName, String folder) {
        try {
            String relativePath = "bsl/" + folder.toLowerCase();
            File file = DataFolders.getInstance().findFile(relativePath, fileName);
            
            if (file == null || !file.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + fileName);
                return;
            }
            
            // Preprocess the source, then lex and parse it; an exception
            // thrown on the way is reported as the compile error.
            String source = BSLEngine.preprocess(BSLEngine.readSource(file), file);

            String error = null;
            try {
                // Only lexing and parsing run here. Nothing in this method writes a compiled file.
                java.util.List tokens =
                    new Lexer(source).tokenize();
                new Parser(tokens, fileName).parseTranslationUnit();
            } catch (Exception pe) {
                // Exceptions without a message are reported through toString().
                error = pe.getMessage() != null ? pe.getMessage() : pe.toString();
            }

            if (error == null) {
                JournalManager.getInstance().logInfo("EXPERT",
                    "Compile " + fileName + ": 0 errors");
                showInfoAlert("Compile",
                    fileName + " - 0 errors. The file is ready to use.");
            } else {
                JournalManager.getInstance().logError("EXPERT",
                    "Compile " + fileName + ": " + error);
                showErrorAlert("Compile", fileName + "\n\n" + error);
            }
        } catch (Exception e) {
            showErrorAlert("Compile", "Could not check " + fileName + ": " + e.getMessage());
        }
    }
    

    private void deleteBSLFile(String fileName, String folder) {
        try {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete File");
            confirm.setHeaderText("Delete " + fileName + "?");
            confirm.setContentText("This action cannot be undone.");
            
            java.util.Optional<ButtonType> result = confirm.showAndWait();
            // The file is deleted only on OK. Closing the dialog, or any other button, leaves it
            // in place.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                String relativePath = "bsl/" + folder.toLowerCase();
                File file = DataFolders.getInstance().findFile(relativePath, fileName);
                
                // A file that cannot be found is skipped without a message, and the navigator is
                // not rebuilt.
                if (file != null && file.exists()) {
                    if (file.delete()) {
                        System.out.println("[OK] Deleted BSL: " + fileName);
                        buildNavigatorTree();
                    } else {
                        showErrorAlert("Delete Failed", "Could not delete: " + fileName);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Delete failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void deleteCompiledFile(String fileName, String folder) {
        try {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete File");
            confirm.setHeaderText("Delete " + fileName + "?");
            confirm.setContentText("This action cannot be undone.");
            
            java.util.Optional<ButtonType> result = confirm.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // "Indicators" maps to indicators, "Robots" maps to experts, and any other folder
                // maps to scripts.
                String subfolder = folder.equals("Indicators") ? "indicators" :
                                  folder.equals("Robots") ? "experts" : "scripts";
                
                if (DataFolders.getInstance().deleteFile(subfolder, fileName)) {
                    buildNavigatorTree();
                } else {
                    showErrorAlert("Delete Failed", "Could not delete: " + fileName);
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Delete failed: " + e.getMessage());
        }
    }

    private void importFileToFolder(String fileType) {
        try {
            String extension;
            String description;
            
            switch (fileType) {
                case "Indicators":
                    extension = "*.bsi";
                    description = "Indicator Files (*.bsi)";
                    break;
                case "Robots":
                    extension = "*.bse";
                    description = "Robot Files (*.bse)";
                    break;
                case "Scripts":
                    extension = "*.bss";
                    description = "Script Files (*.bss)";
                    break;
                default:
                    // Any other fileType returns before a dialog is shown.
                    return;
            }
            
            FileChooser fc = new FileChooser();
            fc.setTitle(TranslationManager.format("Import {0}", TranslationManager.translate(fileType)));
            fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(TranslationManager.translate(description), extension),
                new FileChooser.ExtensionFilter(TranslationManager.translate("BSL Source (*.bsl)"), "*.bsl"),
                new FileChooser.ExtensionFilter(TranslationManager.translate("All Files"), "*.*")
            );
            
            java.util.List<File> files = fc.showOpenMultipleDialog(navigatorTreeView.getScene().getWindow());
            if (files != null && !files.isEmpty()) {
                int imported = 0;
                for (File src : files) {
                    String folderPath;
                    if (src.getName().endsWith(".bsl")) {
                        // .bsl sources go under bsl/, with Robots mapped to experts. Examples:
                        // Scripts + a.bsl gives "bsl/scripts"; Indicators + a.bsi gives
                        // "indicators". The suffix check is case-sensitive, so A.BSL goes to the
                        // native folder.
                        folderPath = "bsl/" + (fileType.equals("Robots") ? "experts" : fileType.toLowerCase());
                    } else {
                        folderPath = fileType.equals("Indicators") ? "indicators" : 
                                    fileType.equals("Robots") ? "experts" : "scripts";
                    }
                    
                    File imported_file = DataFolders.getInstance().importFile(folderPath, src);
                    // A null result counts as not imported and produces no message for that file.
                    if (imported_file != null) imported++;
                }
                
                // The tree is rebuilt and success reported only when at least one file landed. If
                // every import returns null, the user sees nothing. An exception mid-loop keeps
                // files already copied but skips the rebuild.
                if (imported > 0) {
                    buildNavigatorTree();
                    showInfoAlert("Import Successful", "Imported " + imported + " file(s) to " + fileType);
                }
            }
        } catch (Exception e) {
            showErrorAlert("Import Failed", e.getMessage());
        }
    }

    private void attachBuiltInIndicatorToChart(String indicatorDisplayName) {
        try {
            // Unknown display names get an alert. Every other failure in this method is only
            // logged to the console.
            String indicatorEngineKey = BUILTIN_INDICATOR_KEYS.get(indicatorDisplayName);
            if (indicatorEngineKey == null) {
                showErrorAlert("Unknown Indicator", "No engine key for: " + indicatorDisplayName);
                return;
            }

            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart Selected", "Please select a chart or symbol first.");
                return;
            }

            // With no usable chart the indicator is not attached, even though a symbol was found
            // through the Market Watch fallbacks.
            SimpleChartController targetChart = findSimpleChartForSymbol(symbol);
            if (targetChart == null) {
                targetChart = getActiveSimpleChart();
            }

            if (targetChart != null) {
                targetChart.addBuiltInIndicator(indicatorEngineKey);
                System.out.println("[OK] Built-in indicator: " + indicatorEngineKey + " -> " + symbol);
            } else {
                showErrorAlert("No Chart", "No active chart found.");
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Built-in indicator: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void attachRobotToChart(String robotFile) {
        attachRobotFileToChart(robotFile, "experts");
    }
    
    private void runScript(String scriptFile) {
        runScriptFile(scriptFile, "scripts");
    }
    
    private void runScriptFile(String scriptFileName, String folderPath) {
        try {
            java.io.File scriptFile = DataFolders.getInstance().findFile(folderPath, scriptFileName);
            if (scriptFile == null || !scriptFile.exists()) {
                showErrorAlert("Script Not Found", "Could not find script file: " + scriptFileName);
                return;
            }

            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a chart or symbol first.");
                return;
            }

            // Extract script name for display
            String scriptName = scriptFileName.replaceAll("\\.(bss|bsl)$", "");

            // Confirm
            javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Run Script");
            confirm.setHeaderText("Run " + scriptName + "?");
            confirm.setContentText("The script runs once on " + symbol + ".");
            java.util.Optional<javafx.scene.control.ButtonType> confirmResult = confirm.showAndWait();
            // Closing the dialog without a button gives an empty Optional, and any button other
            // than OK also cancels the run.
            if (!confirmResult.isPresent() || confirmResult.get() != javafx.scene.control.ButtonType.OK) return;

            com.zalronix.bsl.runtime.BSLEngine.RobotSettings settings = new com.zalronix.bsl.runtime.BSLEngine.RobotSettings();
            // Scripts always run with live trading and alerts enabled; no settings dialog is shown
            // for them.
            settings.allowLiveTrading = true;
            settings.enableAlerts = true;

            final String finalSymbol = symbol;
            // Only the outcome is reported through the callback. The confirmation dialog above is
            // the sole gate before a live-trading run.
            com.zalronix.bsl.runtime.BSLEngine.getInstance().runOnce(scriptFile, finalSymbol, settings, error -> {
                if (error == null) {
                    com.zalronix.sound.JournalManager.getInstance().info("EXPERT", "Script " + scriptName + " finished on " + finalSymbol);
                } else {
                    com.zalronix.sound.JournalManager.getInstance().error("EXPERT", "Script " + scriptName + " failed: " + error);
                    // Engine errors are both written to the trade journal and shown to the user.
                    showErrorAlert("Script Error", "Script '" + scriptName + "' stopped with an error:\n" + error);
                }
            });
        } catch (Exception e) {
            System.err.println("❌ Failed to run script: " + e.getMessage());
            showErrorAlert("Error", "Failed to run script: " + e.getMessage());
        }
    }
    
    /**
     * Get symbol for attachment based on current active chart symbol
     * Priority: 1. Active chart symbol (from the chart controller, tab userData or tab text)
     *           2. Selected symbol in Market Watch
     *           3. First symbol in Market Watch
     *           4. Default EURUSD
     */
    private String getCurrentSymbolForAttachment() {
        // Method 1: Get from active chart's symbol (most reliable)
        if (mainController != null) {
            try {
                // Try to get active chart controller
                Object activeChartCtrl = mainController.getActiveSimpleChartController();
                if (activeChartCtrl != null) {
                    // Get symbol from the chart controller
                    java.lang.reflect.Method getSymbolMethod = activeChartCtrl.getClass().getMethod("getSymbol");
                    String symbol = (String) getSymbolMethod.invoke(activeChartCtrl);
                    if (symbol != null && !symbol.isEmpty()) {
                        System.out.println("📊 Using symbol from active chart (method 1): " + symbol);
                        return symbol;
                    }
                }

                // Fallback: Try to get from tab userData
                java.lang.reflect.Field mainTabPaneField = mainController.getClass().getDeclaredField("mainTabPane");
                mainTabPaneField.setAccessible(true);
                javafx.scene.control.TabPane mainTabPane = (javafx.scene.control.TabPane) mainTabPaneField.get(mainController);

                if (mainTabPane != null) {
                    javafx.scene.control.Tab selectedTab = mainTabPane.getSelectionModel().getSelectedItem();
                    if (selectedTab != null) {
                        // Try userData first
                        Object userData = selectedTab.getUserData();
                        if (userData != null) {
                            // If userData is a chart controller, get its symbol
                            try {
                                java.lang.reflect.Method getSymbolMethod = userData.getClass().getMethod("getSymbol");
                                String symbol = (String) getSymbolMethod.invoke(userData);
                                if (symbol != null && !symbol.isEmpty()) {
                                    System.out.println("📊 Using symbol from tab.userData: " + symbol);
                                    return symbol;
                                }
                            } catch (NoSuchMethodException ignored) {
                                // userData isn't a controller, continue
                            }
                        }

                        // Fallback: try to get from tab's content if it has userData
                        if (selectedTab.getContent() != null) {
                            Object contentUserData = selectedTab.getContent().getUserData();
                            if (contentUserData != null) {
                                try {
                                    java.lang.reflect.Method getSymbolMethod = contentUserData.getClass().getMethod("getSymbol");
                                    String symbol = (String) getSymbolMethod.invoke(contentUserData);
                                    if (symbol != null && !symbol.isEmpty()) {
                                        System.out.println("📊 Using symbol from tab.content.userData: " + symbol);
                                        return symbol;
                                    }
                                } catch (NoSuchMethodException ignored) {
                                    // userData isn't a controller, continue
                                }
                            }
                        }

                        // Last fallback: try to extract from tab text
                        String tabText = UiTranslator.textOf(selectedTab);
                        if (tabText != null && tabText.contains(",")) {
                            // Tab titles of the form "EURUSD, H1" yield "EURUSD". A title without
                            // a comma is not used.
                            String symbolFromTab = tabText.split(",")[0].trim();
                            if (!symbolFromTab.isEmpty()) {
                                System.out.println("📊 Using symbol from tab text: " + symbolFromTab);
                                return symbolFromTab;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("⚠️ Could not get symbol from chart: " + e.getMessage());
            }
        }

        // Method 2: Get selected symbol from Market Watch
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            System.out.println("📊 Using symbol from Market Watch selection: " + selected.getSymbol());
            return selected.getSymbol();
        }

        // Method 3: Get first symbol in Market Watch
        if (marketData != null && !marketData.isEmpty()) {
            return marketData.get(0).getSymbol();
        }

        // Method 4: Default fallback
        return "EURUSD";
    }

    
    private void showErrorAlert(String title, String message) {
        // showAndWait blocks until dismissed and must be called on the JavaFX application thread.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void attachRobotToChartFromBSL(String robotFile) {
        attachRobotFileToChart(robotFile, "bsl/experts");
    }

    /**
     * folderPath selects between native robots in experts and BSL sources in bsl/experts. The
     * robot dialog's choices become the engine's RunSettings.
     */
    private void attachRobotFileToChart(String robotFile, String folderPath) {
        try {
            File robotSourceFile = DataFolders.getInstance().findFile(folderPath, robotFile);
            if (robotSourceFile == null || !robotSourceFile.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + robotFile);
                return;
            }
            
            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }
            
            // Show robot config dialog (includes trading enable/disable option)
            com.zalronix.attach.RobotDialog.RobotSettings settings =
                com.zalronix.attach.RobotDialog.show(robotSourceFile, symbol);
            
            // A cancelled robot dialog attaches nothing.
            if (settings.confirmed) {
                // replace removes every ".bsl" and ".bse" anywhere in the name, not only a
                // trailing extension.
                String robotName = robotFile.replace(".bsl", "").replace(".bse", "");
                
                // Create settings for BslEngine
                com.zalronix.bsl.runtime.BSLEngine.RobotSettings runSettings = 
                    new com.zalronix.bsl.runtime.BSLEngine.RobotSettings();
                runSettings.allowLiveTrading = settings.liveTrading;
                runSettings.allowDllImports = settings.allowDllImports;
                runSettings.enableAlerts = settings.allowAlerts;
                runSettings.positionMode = settings.positionMode;
                runSettings.inputs = settings.values;
                
                // Attach robot to background runner and get robotId; the chart's candles are its bars
                String robotId = com.zalronix.bsl.runtime.BSLEngine.getInstance()
                    .attachRobot(robotSourceFile, symbol, runSettings, findSimpleChartForSymbol(symbol));
                
                // A null id means the engine refused the robot, so nothing is shown on the chart.
                if (robotId != null) {
                    System.out.println("✅ Robot attached with ID: " + robotId);

                    // Read the Robot Trading button state from MainController's private field
                    boolean robotTradingButtonEnabled = false;
                    if (mainController != null) {
                        try {
                            // The field is read by name through reflection, so renaming or
                            // removing isAutoTradingEnabled in MainController makes this read
                            // fail. The button state then stays false and the robot is shown with
                            // trading off.
                            java.lang.reflect.Field field = mainController.getClass().getDeclaredField("isAutoTradingEnabled");
                            field.setAccessible(true);
                            robotTradingButtonEnabled = field.getBoolean(mainController);
                            System.out.println("📊 Robot Trading button state: " + robotTradingButtonEnabled);
                        } catch (Exception e) {
                            System.err.println("⚠️ Could not read Robot Trading button state: " + e.getMessage());
                        }
                    }

                    // Show robot on chart with trading enabled only if:
                    // 1. Robot Trading button is ON, AND
                    // 2. liveTrading is checked in settings
                    boolean enableTrading = settings.liveTrading && robotTradingButtonEnabled;
                    showRobotOnChart(robotName, symbol, enableTrading, robotId);

                    String tradingStatus = robotTradingButtonEnabled ? 
                        (settings.liveTrading ? "😊 Auto-trading ENABLED" : "😐 Robot trading disabled in settings") :
                        "😐 Robot Trading button is OFF";
                    System.out.println("✅ " + robotName + " attached to " + symbol + " | " + tradingStatus);
                } else {
                    showErrorAlert("Attachment Failed", "Failed to attach robot. Check console for errors.");
                }
            }
            
        } catch (Exception e) {
            System.err.println("❌ Failed: " + e.getMessage());
            e.printStackTrace();
            showErrorAlert("Error", e.getMessage());
        }
    }
    
    /**
     * Show robot on chart with trading status indicator
     * 
     * @param robotName Name of the robot
     * @param symbol    Symbol to attach to
     * @param liveTrading Whether live trading is enabled
     * @param robotId   Unique robot instance ID from BslEngine
     */
    private void showRobotOnChart(String robotName, String symbol, boolean liveTrading, String robotId) {
        String emoji = liveTrading ? "😊" : "😐";

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📊 ATTACHING ROBOT TO CHART");
        System.out.println("   Symbol: " + symbol);
        System.out.println("   Robot: " + robotName + " " + emoji);
        System.out.println("   ID: " + robotId);
        System.out.println("   Trading: " + (liveTrading ? "ENABLED" : "DISABLED"));
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Add robot name and visual indicator to chart
        if (mainController == null) {
            System.err.println("❌ MainController is null - cannot attach to chart");
            return;
        }

        // Run on JavaFX thread for thread-safe chart updates
        javafx.application.Platform.runLater(() -> {
            try {
                SimpleChartController targetChart = findSimpleChartForSymbol(symbol);

                if (targetChart != null) {
                    // Add robot indicator to chart with trading status
                    targetChart.attachRobot(robotName, robotId, liveTrading);
                    System.out.println("✅ Robot attached to chart: " + symbol);
                } else {
                    System.out.println("⚠️ No chart found for " + symbol + " - trying active chart");
                    // Try to attach to active chart even if symbol doesn't match exactly
                    SimpleChartController activeChart = getActiveSimpleChart();
                    if (activeChart != null) {
                        activeChart.attachRobot(robotName, robotId, liveTrading);
                        System.out.println("✅ Robot attached to active chart instead");
                    } else {
                        System.out.println("⚠️ No active chart - robot running in background only");
                    }
                }
            } catch (Exception e) {
                System.err.println("❌ Failed to attach robot to chart: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Returns the active SimpleChartController whether or not its symbol matches. Returns null
     * only when mainController is null, the active controller is of another type, or the lookup
     * throws. Callers fall back to getActiveSimpleChart only in those cases.
     */
    private SimpleChartController findSimpleChartForSymbol(String symbol) {
        if (mainController == null) return null;
        
        try {
            Object activeCtrl = mainController.getActiveSimpleChartController();
            if (activeCtrl instanceof SimpleChartController) {
                SimpleChartController chartCtrl = (SimpleChartController) activeCtrl;
                // Check if this chart matches the symbol
                String chartSymbol = chartCtrl.getSymbol();
                if (chartSymbol != null && chartSymbol.equalsIgnoreCase(symbol)) {
                    return chartCtrl;
                }
                // Return active chart anyway
                return chartCtrl;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error finding chart: " + e.getMessage());
        }
        return null;
    }
    
    private SimpleChartController getActiveSimpleChart() {
        if (mainController == null) return null;
        
        try {
            Object activeCtrl = mainController.getActiveSimpleChartController();
            if (activeCtrl instanceof SimpleChartController) {
                return (SimpleChartController) activeCtrl;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error getting active chart: " + e.getMessage());
        }
        return null;
    }
    
    private void attachIndicatorToChartFromBSL(String indicatorFile) {
        try {
            // Only BSL indicator sources under bsl/indicators are looked up here.
            File indicatorFileRef = DataFolders.getInstance().findFile("bsl/indicators", indicatorFile);
            if (indicatorFileRef == null || !indicatorFileRef.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + indicatorFile);
                return;
            }
            
            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }
            
            // Show indicator config dialog
            com.zalronix.attach.IndicatorDialog.IndicatorSettings settings = 
                com.zalronix.attach.IndicatorDialog.showIndicator(indicatorFileRef, symbol);
            
            if (settings.confirmed) {
                // Only ".bsl" is stripped for the name the runner and chart use.
                String indicatorName = indicatorFile.replace(".bsl", "");
                
                System.out.println("📊 Attaching Indicator: " + indicatorName + " to " + symbol);
                
                // Get current timeframe from active chart
                String timeframe = "H1";  // Default
                SimpleChartController targetChart = findSimpleChartForSymbol(symbol);
                if (targetChart == null) {
                    targetChart = getActiveSimpleChart();
                }
                
                // Nothing is registered with IndicatorRunner unless a chart was found, so a
                // missing chart leaves no orphan runner entry.
                if (targetChart != null) {
                    try {
                        // getTimeframe is optional. If it is missing or throws, the H1 default
                        // stays. If it returns null, convertTimeframeToMinutes also gives 60.
                        java.lang.reflect.Method getTimeframeMethod = targetChart.getClass().getMethod("getTimeframe");
                        timeframe = (String) getTimeframeMethod.invoke(targetChart);
                    } catch (Exception e) {
                        // Use default
                    }
                    
                    // The runner is keyed by symbol and minutes, so the chart's timeframe has to
                    // be turned into minutes first. Example: M15 gives 15.
                    int timeframeMinutes = convertTimeframeToMinutes(timeframe);
                    
                    // Attach to IndicatorRunner
                    IndicatorRunner runner = IndicatorRunner.getInstance();
                    IndicatorRunner.AttachedIndicator attached = runner.attach(
                        indicatorName,
                        symbol,
                        timeframeMinutes,
                        settings.inputValues
                    );
                    
                    if (attached != null) {
                        // Calculate current value immediately
                        try {
                            java.lang.reflect.Method getCandlesMethod = targetChart.getClass().getMethod("getCandles");
                            java.util.List candles = (java.util.List) getCandlesMethod.invoke(targetChart);
                            
                            // Bid and ask stay 0.0 when the chart lacks getCurrentBid or
                            // getCurrentAsk. The calculation still runs with those zeros.
                            double currentBid = 0.0;
                            double currentAsk = 0.0;
                            
                            try {
                                java.lang.reflect.Method getBidMethod = targetChart.getClass().getMethod("getCurrentBid");
                                java.lang.reflect.Method getAskMethod = targetChart.getClass().getMethod("getCurrentAsk");
                                currentBid = (double) getBidMethod.invoke(targetChart);
                                currentAsk = (double) getAskMethod.invoke(targetChart);
                            } catch (Exception e) {
                                // Bid/ask not available
                            }
                            
                            // With an empty or null candle list, neither the first calculation nor
                            // the custom colours below happen. The indicator is still attached to
                            // the chart afterwards.
                            if (candles != null && !candles.isEmpty()) {
                                // Trigger calculation with current candles
                                runner.onBarsUpdated(symbol, timeframeMinutes, candles, currentBid, currentAsk);
                                System.out.println("✅ Indicator calculated with " + candles.size() + " candles");
                                
                                // Apply custom colors if custom indicator
                                if (settings.bufferCount > 0 && settings.bufferColors != null) {
                                    int[] bufferColors = attached.indicator.getBufferColors();
                                    int[] bufferWidths = attached.indicator.getBufferWidths();
                                    int[] bufferStyles = attached.indicator.getBufferStyles();
                                    
                                    // Copies the dialog's per-buffer colour, width and style into
                                    // the indicator's arrays for the first bufferCount buffers.
                                    // Indices beyond the indicator's own arrays are skipped.
                                    for (int i = 0; i < settings.bufferCount; i++) {
                                        if (bufferColors != null && i < bufferColors.length) {
                                            bufferColors[i] = settings.bufferColors[i];
                                        }
                                        if (bufferWidths != null && i < bufferWidths.length && settings.bufferWidths != null) {
                                            bufferWidths[i] = settings.bufferWidths[i];
                                        }
                                        if (bufferStyles != null && i < bufferStyles.length && settings.bufferStyles != null) {
                                            bufferStyles[i] = settings.bufferStyles[i];
                                        }
                                    }
                                    System.out.println("✅ Applied Colors tab: " + settings.bufferCount + " buffers to custom indicator");
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("⚠️ Could not get candles for calculation: " + e.getMessage());
                        }
                        
                        // Add to chart for drawing
                        final SimpleChartController finalChart = targetChart;
                        // The runner registration and first calculation happen on the calling
                        // thread. Only the chart attach and redraw are deferred to the JavaFX
                        // thread.
                        javafx.application.Platform.runLater(() -> {
                            finalChart.attachIndicator(indicatorName, attached.id);
                            
                            // Prompt redraw to show indicator lines
                            try {
                                // redrawAll is looked up by reflection and is optional. Without it
                                // the lines appear on the chart's next own redraw.
                                java.lang.reflect.Method redrawMethod = finalChart.getClass().getMethod("redrawAll");
                                redrawMethod.invoke(finalChart);
                            } catch (Exception e) {
                                // Redraw method not available
                            }
                            
                            System.out.println("✅ Indicator attached to chart: " + symbol);
                        });
                    } else {
                        showErrorAlert("Error", "Failed to attach indicator");
                    }
                } else {
                    showErrorAlert("No Chart", "No active chart found");
                }
            }
            
        } catch (Exception e) {
            System.err.println("❌ Failed: " + e.getMessage());
            showErrorAlert("Error", e.getMessage());
        }
    }
    
    private void runScriptFromBSL(String scriptFile) {
        // Same flow as runScript, but reading BSL sources from bsl/scripts.
        runScriptFile(scriptFile, "bsl/scripts");
    }

    
    private int convertTimeframeToMinutes(String timeframe) {
        if (timeframe == null) return 60;
        
        // Matching is case-insensitive; null and unknown codes mean 60. Examples: H4 = 4 × 60 =
        // 240, W1 = 7 × 1440 = 10080, MN1 = 30 × 1440 = 43200.
        switch (timeframe.toUpperCase()) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            case "W1": return 10080;
            case "MN1": return 43200;
            default: return 60;
        }
    }

    /**
     * Handle symbol rename - update MarketWatch item and all related data
     */
    public void handleSymbolRenamed(String oldName, String newName) {
        System.out.println("🔄 MarketWatch: Renaming " + oldName + " → " + newName);
        
        try {
            // 1. Update MarketWatchItem in table
            boolean found = false;
            if (marketData != null) {
                for (MarketWatchItem item : marketData) {
                    // Only the first row with the old name is renamed, because the loop breaks
                    // after it.
                    if (item.getSymbol().equals(oldName)) {
                        item.setSymbol(newName);
                        found = true;
                        System.out.println("   ✅ MarketWatchItem updated: " + oldName + " → " + newName);
                        break;
                    }
                }
            }
            
            if (!found) {
                System.out.println("   ⚠️ Symbol not found in Market Watch: " + oldName);
            }
            
            // 2. Update symbolPrecision map
            Integer precision = symbolPrecision.remove(oldName);
            if (precision != null) {
                symbolPrecision.put(newName, precision);
            }
            
            // 3. Update symbolFormatters map
            DecimalFormat formatter = symbolFormatters.remove(oldName);
            if (formatter != null) {
                symbolFormatters.put(newName, formatter);
            }
            
            // 4. Update symbolInfoCache map
            SymbolInfo info = symbolInfoCache.remove(oldName);
            if (info != null) {
                symbolInfoCache.put(newName, info);
            }
            
            // 5. Update symbolsReceivedFirstPrice set
            if (symbolsReceivedFirstPrice.remove(oldName)) {
                symbolsReceivedFirstPrice.add(newName);
            }
            
            // 6. Refresh table display
            if (marketWatchTable != null) {
                // The redraw makes the table show the new name in its cells.
                marketWatchTable.refresh();
            }
            
            // 7. Save state
            saveMarketWatchState();
            
            System.out.println("✅ MarketWatch: Rename complete " + oldName + " → " + newName);
            
        } catch (Exception e) {
            System.err.println("❌ MarketWatch: Error during symbol rename: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handleSearchKeyPressed(KeyEvent e) {
        switch (e.getCode()) {
            // Consumed so that ENTER does not reach other handlers after the symbol is added.
            case ENTER  -> { addSymbolFromSearch(symbolSearchField.getText()); e.consume(); }
            // Escape clears the text and closes the suggestions together.
            case ESCAPE -> { symbolSearchField.clear(); symbolSearchPopup.hide(); e.consume(); }
            case DOWN   -> {
                // Focus moves into the popup only when it has entries. The DOWN event is not
                // consumed, so the field still receives it.
                if (symbolSearchPopup.isShowing() && !symbolSearchPopup.getItems().isEmpty()) {
                    symbolSearchPopup.requestFocus();
                }
            }
            default -> {}
        }
    }

    private void handleSearchFocusChanged(ObservableValue<?> obs, Boolean was, Boolean isFocused) {
        // The suggestions popup closes whenever the search field loses focus.
        if (!isFocused) symbolSearchPopup.hide();
    }

    private void handleSearchTextChanged(ObservableValue<?> obs, String old, String newVal) {
        showSymbolSuggestions(newVal);
    }

    private void handleNavigatorDragStart(MouseEvent event) {
        TreeItem<String> selectedItem =
                navigatorTreeView.getSelectionModel().getSelectedItem();
        // With nothing selected, no drag starts and the event is not consumed.
        if (selectedItem == null) return;

        String itemName   = selectedItem.getValue();
        TreeItem<String> parentItem = selectedItem.getParent();
        // The root has no parent, so its parent name is empty and it never matches any type below.
        String parentName = parentItem != null ? parentItem.getValue() : "";

        // ── Compiled experts (.bse under Robots) ──────────────────────
        boolean isBseExpert =
                (parentName.equals("Robots") && itemName.endsWith(".bse"));

        // ── BSL experts (.bsl under Robots or Experts) ────────────────
        boolean isBslExpert =
                (parentName.equals("Robots")   && itemName.endsWith(".bsl")) ||
                        (parentName.equalsIgnoreCase("Experts") && itemName.endsWith(".bsl"));

        // ── Custom indicators (.bsi/.bsl under Custom) ────────────────
        boolean isCustomIndicator =
                (parentName.equals("Custom") && (itemName.endsWith(".bsi") || itemName.endsWith(".bsl")));

        // Other items start no drag, and the event is left unconsumed.
        if (isBseExpert || isBslExpert || isCustomIndicator) {
            // Only a copy is offered, so the navigator entry stays in place after a drop.
            Dragboard dragboard = navigatorTreeView.startDragAndDrop(TransferMode.COPY);
            ClipboardContent content = new ClipboardContent();

            String dragValue;
            if (isBseExpert || isBslExpert) {
                // The payload is "KIND:name:folder". For example, "MyBot.bsl" under "Experts"
                // gives "EXPERT:MyBot.bsl:Experts". Both .bse and .bsl experts share the EXPERT
                // tag, so the drop side must tell them apart by the name's extension.
                dragValue = "EXPERT:" + itemName + ":" + parentName;
            } else {
                dragValue = "INDICATOR:" + itemName + ":" + parentName;
            }

            content.putString(dragValue);
            dragboard.setContent(content);

            System.out.println("🎯 Drag started: " + dragValue);
            event.consume();
        }
    }

    /**
     * The one-element array is a mutable holder, so the open menu can be replaced or cleared
     * across handler calls and lambdas. Slot 0 is null whenever no navigator menu is open.
     */
    private static void handleNavigatorPrimaryClick(ContextMenu[] activeNavCtx, MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && activeNavCtx[0] != null) {
            activeNavCtx[0].hide();
            activeNavCtx[0] = null;
        }
    }

    private void handleNavigatorContextMouse(ContextMenu[] activeNavCtx, MouseEvent event) {
        // Hide any previously open context menu first
        if (activeNavCtx[0] != null) { activeNavCtx[0].hide(); activeNavCtx[0] = null; }

        TreeItem<String> selectedItem =
                navigatorTreeView.getSelectionModel().getSelectedItem();
        // Actions follow the tree's selected item, not the cell under the pointer. With nothing
        // selected, the open menu is still closed but nothing else happens.
        if (selectedItem == null) return;

        String itemName     = selectedItem.getValue();
        TreeItem<String> parentItem  = selectedItem.getParent();
        String parentName   = parentItem != null ? parentItem.getValue() : "";
        TreeItem<String> grandParent = parentItem != null ? parentItem.getParent() : null;
        // This is empty when the item is the root or a direct child of the root.
        String grandName    = grandParent != null ? grandParent.getValue() : "";

        // ── Determine item type ──────────────────────────────────────────────

        boolean isBuiltinIndicator =
                BUILTIN_INDICATOR_KEYS.containsKey(itemName) && "Indicators".equals(grandName);

        boolean isCustomIndicator =
                "Custom".equals(parentName) && "Indicators".equals(grandName)
                        && (itemName.endsWith(".bsi") || itemName.endsWith(".bsl"));

        // ── Double-click ─────────────────────────────────────────────────────

        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            // Order matters here. A name that is a built-in key is attached as built-in, even if
            // it also ends in a script extension.
            if (isBuiltinIndicator) { attachBuiltInIndicatorToChart(itemName); return; }

            if (isCustomIndicator   && itemName.endsWith(".bsi")) { attachIndicatorToChart(itemName); return; }
            if (isCustomIndicator   && itemName.endsWith(".bsl")) { attachIndicatorToChartFromBSL(itemName); return; }

            if (parentName.equals("Robots") && itemName.endsWith(".bse")) { attachRobotToChart(itemName); return; }
            if (parentName.equals("Robots") && itemName.endsWith(".bsl")) { attachRobotToChartFromBSL(itemName); return; }

            if (parentName.equals("Scripts") && itemName.endsWith(".bss")) { runScript(itemName); return; }
            if (parentName.equals("Scripts") && itemName.endsWith(".bsl")) { runScriptFromBSL(itemName); return; }

            // Any other .bsl or .bsh opens in the editor, with its immediate folder name as the
            // context. For example, a .bsl under "Experts" gets "Experts".
            if (itemName.endsWith(".bsl") || itemName.endsWith(".bsh")) {
                openBSLEditorWithFile(itemName, parentName); return;
            }
            // A primary double-click always stops here, so it never falls through to the
            // context-menu code.
            return;
        }

        // ── Right-click context menu ─────────────────────────────────────────

        if (event.getButton() == MouseButton.SECONDARY) {
            ContextMenu contextMenu = new ContextMenu();
            // Clicks outside the menu close it, in addition to the explicit hide on primary
            // clicks.
            contextMenu.setAutoHide(true);

            if (isBuiltinIndicator) {
                MenuItem attach = new MenuItem("Attach to Chart");
                attach.setStyle("-fx-font-weight: bold;");
                attach.setOnAction(e -> attachBuiltInIndicatorToChart(itemName));
                contextMenu.getItems().addAll(attach, new SeparatorMenuItem());
            }

            if (isCustomIndicator) {
                // Compiled (.bsi) and BSL indicators share the folder, delete and refresh entries
                // below. Only the attach and edit entries differ.
                if (itemName.endsWith(".bsi")) {
                    MenuItem attach = new MenuItem("Attach to Chart");
                    attach.setStyle("-fx-font-weight: bold;");
                    attach.setOnAction(e -> attachIndicatorToChart(itemName));
                    contextMenu.getItems().addAll(attach, new SeparatorMenuItem());

                } else if (itemName.endsWith(".bsl")) {
                    MenuItem attachBSL = new MenuItem("Attach to Chart");
                    attachBSL.setStyle("-fx-font-weight: bold;");
                    attachBSL.setOnAction(e -> attachIndicatorToChartFromBSL(itemName));
                    contextMenu.getItems().add(attachBSL);

                    MenuItem editBSL = new MenuItem("Edit in BSL Editor");
                    editBSL.setOnAction(e -> openBSLEditorWithFile(itemName, "Indicators"));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), editBSL, new SeparatorMenuItem());
                }

                MenuItem open = new MenuItem("Open Containing Folder");
                // The extension picks the folder. BSL sources live under "bsl/indicators",
                // compiled files under "indicators".
                open.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        DataFolders.getInstance().openFolder("bsl/indicators");
                    else
                        DataFolders.getInstance().openFolder("indicators");
                });
                MenuItem delete = new MenuItem("Delete");
                delete.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        deleteBSLFile(itemName, "Indicators");
                    else
                        deleteCompiledFile(itemName, "Indicators");
                });
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(open, new SeparatorMenuItem(), delete, new SeparatorMenuItem(), refresh);
            }

            if (parentName.equals("Robots") && (itemName.endsWith(".bse") || itemName.endsWith(".bsl"))) {
                // Only .bse gets Attach plus a separator. .bsl also gets an Edit entry between
                // separators.
                if (itemName.endsWith(".bse")) {
                    MenuItem attach = new MenuItem("Attach to Chart");
                    attach.setStyle("-fx-font-weight: bold;");
                    attach.setOnAction(e -> attachRobotToChart(itemName));
                    contextMenu.getItems().addAll(attach, new SeparatorMenuItem());
                } else {
                    MenuItem attach = new MenuItem("Attach to Chart");
                    attach.setStyle("-fx-font-weight: bold;");
                    attach.setOnAction(e -> attachRobotToChartFromBSL(itemName));
                    contextMenu.getItems().add(attach);

                    MenuItem edit = new MenuItem("Edit in BSL Editor");
                    edit.setOnAction(e -> openBSLEditorWithFile(itemName, "Experts"));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), edit, new SeparatorMenuItem());
                }

                MenuItem open = new MenuItem("Open Containing Folder");
                open.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        DataFolders.getInstance().openFolder("bsl/experts");
                    else
                        DataFolders.getInstance().openFolder("experts");
                });
                MenuItem delete = new MenuItem("Delete");
                delete.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        deleteBSLFile(itemName, "Experts");
                    else
                        deleteCompiledFile(itemName, "Robots");
                });
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(open, new SeparatorMenuItem(), delete, new SeparatorMenuItem(), refresh);
            }

            if (parentName.equals("Scripts") && (itemName.endsWith(".bss") || itemName.endsWith(".bsl"))) {
                if (itemName.endsWith(".bss")) {
                    MenuItem run = new MenuItem("Run Script");
                    run.setStyle("-fx-font-weight: bold;");
                    run.setOnAction(e -> runScript(itemName));
                    contextMenu.getItems().addAll(run, new SeparatorMenuItem());
                } else {
                    MenuItem run = new MenuItem("Run Script");
                    run.setStyle("-fx-font-weight: bold;");
                    run.setOnAction(e -> runScriptFromBSL(itemName));
                    contextMenu.getItems().add(run);

                    MenuItem edit = new MenuItem("Edit in BSL Editor");
                    edit.setOnAction(e -> openBSLEditorWithFile(itemName, "Scripts"));
                    contextMenu.getItems().addAll(new SeparatorMenuItem(), edit, new SeparatorMenuItem());
                }

                MenuItem open = new MenuItem("Open Containing Folder");
                open.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        DataFolders.getInstance().openFolder("bsl/scripts");
                    else
                        DataFolders.getInstance().openFolder("scripts");
                });
                MenuItem delete = new MenuItem("Delete");
                delete.setOnAction(e -> {
                    if (itemName.endsWith(".bsl"))
                        deleteBSLFile(itemName, "Scripts");
                    else
                        deleteCompiledFile(itemName, "Scripts");
                });
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(open, new SeparatorMenuItem(), delete, new SeparatorMenuItem(), refresh);
            }

            // ── Folder level ─────────────────────────────────────────────────

            if (itemName.equals("Robots") || itemName.equals("Scripts")) {
                MenuItem importFile = new MenuItem("Import File...");
                importFile.setOnAction(e -> importFileToFolder(itemName));
                MenuItem newBSL = new MenuItem("New BSL File...");
                // The "Robots" node maps to "Experts" for BSL files. "Scripts" is passed through
                // unchanged.
                newBSL.setOnAction(e -> openBSLEditorWithNewFile(itemName.equals("Robots") ? "Experts" : itemName));
                MenuItem openFolder = new MenuItem("Open Folder");
                openFolder.setOnAction(e -> DataFolders.getInstance().openFolder(itemName.equals("Robots") ? "experts" : "scripts"));
                MenuItem openBslFolder = new MenuItem("Open BSL Folder");
                openBslFolder.setOnAction(e -> DataFolders.getInstance().openFolder("bsl/" + (itemName.equals("Robots") ? "experts" : "scripts")));
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(importFile, newBSL, new SeparatorMenuItem(),
                        openFolder, openBslFolder, new SeparatorMenuItem(), refresh);
            }

            if (itemName.equals("Custom") && "Indicators".equals(parentName)) {
                MenuItem importFile = new MenuItem("Import File...");
                importFile.setOnAction(e -> importFileToFolder("Indicators"));
                MenuItem newBSL = new MenuItem("New BSL Indicator...");
                newBSL.setOnAction(e -> openBSLEditorWithNewFile("Indicators"));
                MenuItem openFolder = new MenuItem("Open Indicators Folder");
                openFolder.setOnAction(e -> DataFolders.getInstance().openFolder("indicators"));
                MenuItem openBslFolder = new MenuItem("Open BSL Indicators Folder");
                openBslFolder.setOnAction(e -> DataFolders.getInstance().openFolder("bsl/indicators"));
                MenuItem refresh = new MenuItem("Refresh");
                refresh.setOnAction(e -> buildNavigatorTree());
                contextMenu.getItems().addAll(importFile, newBSL, new SeparatorMenuItem(),
                        openFolder, openBslFolder, new SeparatorMenuItem(), refresh);
            }

            // ── Accounts ─────────────────────────────────────────────────────

            if (itemName.equals("Accounts") || parentName.equals("Accounts")) {
                MenuItem refresh = new MenuItem("Refresh Accounts");
                refresh.setOnAction(e -> buildNavigatorTree());
                MenuItem openData = new MenuItem("Open Data Folder");
                openData.setOnAction(e -> DataFolders.getInstance().openDataFolder());
                contextMenu.getItems().addAll(refresh, new SeparatorMenuItem(), openData);
            }

            // An item that matched no section gets no menu, and slot 0 stays null from the clear
            // above.
            if (!contextMenu.getItems().isEmpty()) {
                // Stored before showing, so the next mouse event can find and hide it.
                activeNavCtx[0] = contextMenu;
                contextMenu.show(navigatorTreeView, event.getScreenX(), event.getScreenY());
            }
        }
    }

    private void tickClock(ActionEvent event) {
        if (currentTimeLabel != null) {
            // 24-hour clock, e.g. "14:05:09".
            currentTimeLabel.setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
    }

    private void refreshPumpTick(ActionEvent event) {
        // Requests are coalesced: any number between two ticks cause one table refresh.
        if (!refreshRequested) return;
        // The flag is cleared before refreshing, so a request made during the refresh is served on
        // the next tick.
        refreshRequested = false;
        if (marketWatchTable != null) {
            marketWatchTable.refresh();
        }
    }

    /**
     * Custom TableRow that tints the row with the item's folder color
     */
    private static class MarketWatchRow extends StyledTableRow<MarketWatchItem> {
        void applyRowStyle() {
            MarketWatchItem item = getItem();
            if (isEmpty() || item == null) {
                applyStyle("");
                return;
            }
            // Selected rows get no inline tint so the stylesheet's selection highlight shows
            // through.
            if (isSelected()) {
                applyStyle("");
            } else if (item.getFolderColor() != null && !item.getFolderColor().isEmpty()) {
                try {
                    // Any '#' is stripped and "26" appended as an alpha byte, so "#FF0000" or
                    // "FF0000" both become "#FF000026": the folder color at 0x26/0xFF, about 15%
                    // opacity.
                    applyStyle("-fx-background-color: #" + item.getFolderColor().replace("#", "") + "26;");
                } catch (Exception ignored) {
                    applyStyle("");
                }
            } else {
                applyStyle("");
            }
        }
        @Override
        protected void updateItem(MarketWatchItem item, boolean empty) {
            super.updateItem(item, empty);
            // Rows are reused for different items, so the style is recomputed on every item
            // change.
            applyRowStyle();
        }
    }
    
    /**
     * Create custom TreeCell for Navigator with icons
     */
    private TreeCell createNavigatorCell(TreeView treeView) {
        return new TreeCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells hide the disclosure node and take it out of layout, so a reused cell
                // shows no stray triangle and reserves no indent.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                    javafx.scene.Node disc = getDisclosureNode();
                    if (disc != null) {
                        disc.setVisible(false);
                        disc.setManaged(false);
                    }
                } else {
                    // Always show disclosure (triangle) node for all items
                    javafx.scene.Node disclosureNode = getDisclosureNode();
                    // Cells are reused, so the disclosure node hidden while empty must be turned
                    // back on.
                    if (disclosureNode != null) {
                        disclosureNode.setVisible(true);
                        disclosureNode.setManaged(true);
                    }
                    setText(item);
                    // A base style is set for every item so bold from a previous item doesn't stay
                    // on a reused cell; the branches below override it.
                    setStyle("-fx-font-size: 13px;"); // Standard font size
                    
                    TreeItem<String> treeItem = getTreeItem();
                    TreeItem<String> parent = treeItem != null ? treeItem.getParent() : null;
                    // A missing parent or grandparent reads as "" so the name checks below simply
                    // don't match.
                    String parentValue = parent != null ? parent.getValue() : "";
                    TreeItem<String> grandParent = parent != null ? parent.getParent() : null;
                    String grandParentValue = grandParent != null ? grandParent.getValue() : "";
                    
                    Label graphicLabel = new Label();
                    
                    // Top-level categories
                    if ("Accounts".equals(item)) {
                        graphicLabel.setText("🌐"); // Globe icon for Accounts
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Indicators".equals(item) && "Navigator".equals(parentValue)) {
                       
                        graphicLabel.setText("★"); // Gold star for Indicators
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: #DAA520; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Robots".equals(item)) {
                        graphicLabel.setText("⚙"); // Gear for Robots
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: #4169E1; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Scripts".equals(item) && "Navigator".equals(parentValue)) {
                        graphicLabel.setText("📜"); // Scroll for Scripts
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    }
                    // Subcategories under Indicators
                    else if ("Indicators".equals(parentValue) && (
                            "Trend".equals(item) || "Oscillators".equals(item) ||
                            "Volumes".equals(item) || "Bill Williams".equals(item) ||
                            "Custom".equals(item))) {
                        graphicLabel.setText("📁"); // Folder for subcategories
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
                    }
                    // Indicator files (items inside subcategories)
                    else if (("Trend".equals(parentValue) || "Oscillators".equals(parentValue) ||
                            "Volumes".equals(parentValue) || "Bill Williams".equals(parentValue)) &&
                             "Indicators".equals(grandParentValue)) {
                        graphicLabel.setText("📉"); // Chart icon for indicators
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    }
                    // Custom indicators
                    else if ("Custom".equals(parentValue) && "Indicators".equals(grandParentValue)) {
                        graphicLabel.setText("📈"); // Chart icon for custom
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    }
                    // Broker names under Accounts
                    else if ("Accounts".equals(parentValue) && !item.contains(" Account ")) {
                        graphicLabel.setText("🖥"); // Computer for brokers
                        graphicLabel.setStyle("-fx-font-size: 18px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    }
                    // Account items (individual accounts)
                    else if (item.contains("Account ")) {
                        graphicLabel.setText("👤"); // Person icon for accounts
                        graphicLabel.setStyle("-fx-font-size: 18px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        // Bold the currently logged-in account
                        if (item.equals(navigatorLoggedInLabel)) {
                            setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #0b4a8b;");
                        }
                    }
                    // Robot and script files
                    else if (item.endsWith(".bse") || (item.endsWith(".bsl") && "Robots".equals(parentValue))) {
                        graphicLabel.setText("🤖"); // Robot icon for robots
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    } else if (item.endsWith(".bss") || (item.endsWith(".bsl") && "Scripts".equals(parentValue))) {
                        graphicLabel.setText("▶"); // Play icon for scripts
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #228B22; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    } else if ("Navigator".equals(item)) {
                        setGraphic(null);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else {
                        // Clears any icon left from the previous item shown in this reused cell.
                        setGraphic(null); // Clear any graphics for other items
                    }
                }
            }
        };
    }

    /**
     * Row factory for the market watch table: selection styling, double-click order,
     * drag-to-reorder and context menu
     */
    private TableRow createMarketWatchRow(TableView tableView) {
        // Every row instance gets its own handlers; each one captures that row.
        MarketWatchRow row = new MarketWatchRow();
        row.selectedProperty().addListener((obs, wasSelected, isSelected) -> onRowSelectionChanged(row, obs, wasSelected, isSelected));
        row.setOnMouseClicked(event -> onRowClicked(row, event));
        row.setOnMousePressed(event -> onRowPressed(row, event));
        row.setOnDragDetected(event -> onRowDragDetected(row, event));
        row.setOnDragOver(event -> onRowDragOver(row, event));
        row.setOnDragExited(event -> onRowDragExited(row, event));
        row.setOnDragDropped(event -> onRowDragDropped(row, event));
        row.setOnDragDone(event -> onRowDragDone(row, event));
        row.setOnContextMenuRequested(event -> onRowContextMenu(row, event));
        return row;
    }

    private void onRowContextMenu(MarketWatchRow row, ContextMenuEvent event) {
        if (!row.isEmpty()) {
            // Right-click selects the row first so menu actions apply to it. On an empty row no
            // menu appears and the event is left unconsumed.
            marketWatchTable.getSelectionModel().select(row.getIndex());
            createContextMenu().show(row, event.getScreenX(), event.getScreenY());
            event.consume();
        }
    }

    private static void onRowDragDone(MarketWatchRow row, DragEvent event) {
        // After the gesture ends the source row gets its normal style back.
        row.applyRowStyle();
        event.consume();
    }

    private void onRowDragDropped(MarketWatchRow row, DragEvent event) {
        Dragboard dragboard = event.getDragboard();
        boolean success = false;
        if (dragboard.hasString()) {
            try {
                String payload = dragboard.getString();
                // Payload is "SYMBOL|index" or just the index
                int fromIndex;
                if (payload.contains("|")) {
                    // The index is taken from the text after the first '|' in "SYMBOL|index".
                    fromIndex = Integer.parseInt(payload.split("\\|")[1].trim());
                } else {
                    fromIndex = Integer.parseInt(payload.trim());
                }
                // Dropping on an empty row past the data appends: with 5 rows toIndex starts at 5,
                // drops to 4 after the removal, and the item lands last.
                int toIndex = row.isEmpty() ? marketData.size() : row.getIndex();
                // Dropping onto the item's own slot does nothing. An index from the payload
                // outside the current list, including the -1 that indexOf gives for an item no
                // longer listed, is also ignored.
                if (fromIndex != toIndex && fromIndex >= 0 && fromIndex < marketData.size()) {
                    MarketWatchItem moved = marketData.remove(fromIndex);
                    // Removing the dragged item shifts every later row up by one, so a forward
                    // target moves back one. With 5 rows, dragging index 1 onto row 3 removes it,
                    // leaves the old row 3 at index 2, and inserts there, just above that row.
                    if (toIndex > fromIndex) {
                        toIndex--;
                    }
                    if (toIndex < 0) {
                        toIndex = 0;
                    }
                    if (toIndex > marketData.size()) {
                        toIndex = marketData.size();
                    }
                    marketData.add(toIndex, moved);
                    marketWatchTable.getSelectionModel().select(toIndex);
                    marketWatchTable.scrollTo(toIndex);
                    saveMarketWatchState();
                    System.out.println("\u2705 ROW DROP: Moved " + moved.getSymbol() + " to position " + toIndex);
                    success = true;
                }
            } catch (Exception e) {
                System.err.println("\u274c Row drop error: " + e.getMessage());
            }
        }
        event.setDropCompleted(success);
        event.consume();
    }

    private static void onRowDragExited(MarketWatchRow row, DragEvent event) {
        // Leaving a row drops the insertion marker and restores its folder tint.
        row.applyRowStyle();
    }

    private static void onRowDragOver(MarketWatchRow row, DragEvent event) {
        // The row being dragged is not a drop target for itself, so it gets no insertion marker.
        if (event.getGestureSource() != row && event.getDragboard().hasString()) {
            event.acceptTransferModes(TransferMode.MOVE);
            // A top border marks that the dropped item will be inserted above this row.
            row.applyStyle("-fx-border-color: #0000FF; -fx-border-width: 2 0 0 0;");
        }
        event.consume();
    }

    private void onRowDragDetected(MarketWatchRow row, MouseEvent event) {
        // A drag starts only from the row that received the primary press, since onRowPressed
        // records that row's item.
        if (event.isPrimaryButtonDown() && currentDragItem != null && !row.isEmpty() && row.getItem() == currentDragItem) {
            long holdTime = System.currentTimeMillis() - dragPressTime;
            double movedY = Math.abs(event.getScreenY() - dragPressY);
            // Start the drag only after a short hold or a noticeable movement
            if (holdTime > 150L || movedY > 8.0) {
                System.out.println("\ud83c\udfaf Starting drag for: " + currentDragItem.getSymbol() + " (holdTime=" + holdTime
                        + "ms)");
                // Both copy and move are offered, but the rows only ever accept MOVE.
                Dragboard dragboard = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent content = new ClipboardContent();
                // The index is the item's position in marketData at drag start; the drop side
                // parses it back from the string.
                int index = marketData.indexOf(currentDragItem);
                content.putString(currentDragItem.getSymbol() + "|" + index);
                dragboard.setContent(content);
                Text text = new Text(currentDragItem.getSymbol());
                text.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-fill: black;");
                StackPane pane = new StackPane(text);
                pane.setStyle("-fx-background-color: white; -fx-border-color: #0000FF; -fx-border-width: 2px; -fx-padding: 4px 8px; -fx-background-radius: 3px; -fx-border-radius: 3px;");
                SnapshotParameters parameters = new SnapshotParameters();
                // Transparent fill keeps the rounded corners of the drag label from showing a
                // square background.
                parameters.setFill(Color.TRANSPARENT);
                // Offsets place the cursor inside the drag image rather than at its top-left
                // corner.
                dragboard.setDragView(pane.snapshot(parameters, null), 40.0, 15.0);
                System.out.println("\u2705 Drag started: " + currentDragItem.getSymbol());
                event.consume();
            }
        } else {
            System.err.println("\u274c Drag detected but currentDragItem is null!");
        }
    }

    private void onRowPressed(MarketWatchRow row, MouseEvent event) {
        // A primary press on an empty row clears the remembered item, so a later drag can't reuse
        // a row pressed earlier.
        if (event.isPrimaryButtonDown() && (row.isEmpty() || row.getItem() == null)) {
            currentDragItem = null;
        }
        if (!row.isEmpty() && event.isPrimaryButtonDown()) {
            currentDragItem = row.getItem();
            dragPressTime = System.currentTimeMillis();
            dragPressY = event.getScreenY();
            // Selection follows the press immediately, before any click or drag completes.
            marketWatchTable.getSelectionModel().select(row.getIndex());
        }
    }

    private void onRowClicked(MarketWatchRow row, MouseEvent event) {
        System.out.println("\ud83d\uddb1\ufe0f CLICK: button=" + event.getButton() + ", count=" + event.getClickCount());
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            System.out.println("\ud83c\udfaf DOUBLE-CLICK detected!");
            if (!row.isEmpty()) {
                MarketWatchItem data = row.getItem();
                if (data != null && data.getSymbol() != null) {
                    System.out.println("\ud83d\udcdd Opening order for: " + data.getSymbol());
                    // mainController is preferred; parentMainController is the fallback.
                    if (mainController != null) {
                        mainController.openNewOrderDialogWithSymbol(data.getSymbol());
                    } else if (parentMainController != null) {
                        parentMainController.openNewOrderDialogWithSymbol(data.getSymbol());
                    } else {
                        System.err.println("\u274c No controller available!");
                    }
                    event.consume();
                }
            }
        }
    }

    private static void onRowSelectionChanged(MarketWatchRow row, ObservableValue observable, Boolean wasSelected, Boolean isSelected) {
        // Selection changes on empty rows need no restyle.
        if (row.getItem() == null) {
            return;
        }
        row.applyRowStyle();
    }
    
    private void handleTableKey(KeyEvent event) {
        // Enter opens an order for the selection and Delete hides the selected symbol. Both are
        // consumed so the table doesn't also act on the key.
        if (event.getCode() == KeyCode.ENTER) {
            openNewOrderFromSelected();
            event.consume();
        } else if (event.getCode() == KeyCode.DELETE) {
            hideSelectedSymbol();
            event.consume();
        }
    }
    
    private TableCell createTextCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                }
            }
        };
    }

    private TableCell createOneDecimalCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // One decimal: 12.345 shows as "12.3". The separator follows the default
                    // locale.
                    setText(String.format("%.1f", item));
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                }
            }
        };
    }

    private TableCell createPriceCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        // Decimal places come per symbol: with 5 digits, 1.2345678 shows as
                        // "1.23457".
                        setText(String.format("%." + digits + "f", item));
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                    }
                }
            }
        };
    }

    private TableCell createPriceCellAlt(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        setText(String.format("%." + digits + "f", item));
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                    }
                }
            }
        };
    }

    private TableCell createAskCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            {
                attachStyleClass("mw-price");
            }

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    // Resetting direction keeps a reused empty cell from showing a stale arrow.
                    setPriceDirection(0);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String text = String.format("%." + digits + "f", item);

                        long now = System.currentTimeMillis();
                        long changeTs = data.getLastAskChangeTime();
                        int dir = 0;
                        // Direction has three states. If no tick arrived for over 120000 ms the
                        // cell is neutral even if the ask changed recently. Otherwise an ask
                        // change under 120000 ms ago shows up for BLUE and down for any other
                        // color. With a tick 30 s ago and an ask change 90 s ago it shows a
                        // direction; with the change 150 s ago it is neutral.
                        if (now - data.getLastUpdateTime() > PRICE_STALE_TIMEOUT_MS) {
                            dir = 0; // Inactive (no tick for 2min)
                        } else if (now - changeTs < PRICE_COLOR_DURATION_MS) {
                            dir = (data.getLastAskColor() == Color.BLUE) ? 1 : -1; // Changed within 2min
                        } else {
                            dir = 0; // Inactive (no change in last 2min)
                        }

                        setText(text);
                        setPriceDirection(dir);
                    }
                }
            }
        };
    }

    private TableCell createBidCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            {
                attachStyleClass("mw-price");
            }

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setPriceDirection(0);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String text = String.format("%." + digits + "f", item);

                        long now = System.currentTimeMillis();
                        long changeTs = data.getLastBidChangeTime();
                        int dir = 0;
                        // Same 120000 ms rules as the ask cell, using the bid change time and bid
                        // color.
                        if (now - data.getLastUpdateTime() > PRICE_STALE_TIMEOUT_MS) {
                            dir = 0; // Inactive (no tick for 2min)
                        } else if (now - changeTs < PRICE_COLOR_DURATION_MS) {
                            dir = (data.getLastBidColor() == Color.BLUE) ? 1 : -1; // Changed within 2min
                        } else {
                            dir = 0; // Inactive (no change in last 2min)
                        }

                        setText(text);
                        setPriceDirection(dir);
                    }
                }
            }
        };
    }

    private TableCell createSymbolCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            {
                attachStyleClass("mw-symbol");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                }
            }
        };
    }

    private TableCell createTrendCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            {
                attachStyleClass("mw-trend");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // An empty trend string is treated like no value.
                if (empty || item == null || item.isEmpty()) {
                    setText(null);
                    setGraphic(null);
                    setPriceDirection(0);
                    return;
                }

                setText(item);

                // Same bid-like up/down logic (no initial colored triangle)
                TableRow row = getTableRow();
                MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                if (data != null) {
                    // Unlike bid and ask, the trend direction has no age check; it follows the
                    // last bid color alone.
                    setPriceDirection((data.getLastBidColor() == Color.BLUE) ? 1 : -1);
                }
            }
        };
    }

        private static ObservableValue trendValue(TableColumn.CellDataFeatures data) {
            MarketWatchItem item = (MarketWatchItem) data.getValue();
            // A row with no item shows a fixed down arrow.
            if (item == null) return new SimpleStringProperty("▼");
            // The arrow is recomputed only when the bid property fires, reading the bid color at
            // that moment.
            return Bindings.createStringBinding(
                    () -> (item.getLastBidColor() == Color.BLUE) ? "▲" : "▼",
                    item.bidProperty());
        }
    
    private static void closeStage(Stage stage, ActionEvent event) {
        stage.close();
    }

    private void onRemoveFolderAction(ListView<SymbolCheckItem> listView, FolderInfo[] fi, ActionEvent e) {
        // allMatch is true for an empty list. So with a folder selected and no rows, this takes
        // the whole-folder branch.
        boolean allSelected = listView.getItems().stream().allMatch(SymbolCheckItem::isSelected);
        // When no folder is selected (fi[0] null), even a fully checked list falls to the per-row
        // branch below.
        if (allSelected && fi[0] != null) {
            for (SymbolInfo s : fi[0].getSymbols()) {
                removeSymbolFromMarketWatchDirect(s.getSymbol());
            }
            for (SymbolCheckItem i : listView.getItems()) i.setSelected(false);
            listView.refresh();
            System.out.println("✅ Removed entire folder: " + fi[0].getFolderName());
        } else {
            for (SymbolCheckItem item : listView.getItems()) {
                if (item.isSelected() && isSymbolInMarketWatch(item.getSymbol())) {
                    removeSymbolFromMarketWatchDirect(item.getSymbol());
                    // Only rows that were actually removed are unchecked. A checked row whose
                    // symbol is already absent stays checked.
                    item.setSelected(false);
                }
            }
            listView.refresh();
        }
        marketWatchTable.refresh();
    }

    private void onAddFolderAction(ListView<SymbolCheckItem> listView, FolderInfo[] fi, ActionEvent e) {
        // The meaning is inverted from removal: nothing checked means "add the whole folder". An
        // empty list therefore also adds the folder's symbols.
        boolean anySelected = listView.getItems().stream().anyMatch(SymbolCheckItem::isSelected);
        if (!anySelected && fi[0] != null) {
            for (SymbolInfo s : fi[0].getSymbols()) {
                addSymbolToMarketWatchDirect(s.getSymbol());
            }
            for (SymbolCheckItem i : listView.getItems()) i.setSelected(true);
            listView.refresh();
            System.out.println("✅ Added entire folder: " + fi[0].getFolderName());
        } else {
            for (SymbolCheckItem item : listView.getItems()) {
                // Already-present symbols are skipped so a checked row never adds a duplicate.
                // Checked state is left as the user set it.
                if (item.isSelected() && !isSymbolInMarketWatch(item.getSymbol())) {
                    addSymbolToMarketWatchDirect(item.getSymbol());
                }
            }
        }
        marketWatchTable.refresh();
    }

    private void onFolderSelected(ListView<SymbolCheckItem> listView, FolderInfo[] selectedFolderInfo, Map<String, String> folderIdMap, ObservableValue<? extends TreeItem<String>> obs, TreeItem<String> oldItem, TreeItem<String> newItem) {
        if (newItem == null) return;
        listView.getItems().clear();
        // The holder is reset before the lookup, so a failed lookup leaves no stale folder for the
        // add and remove actions to act on.
        selectedFolderInfo[0] = null;
        String folderKey = folderIdMap.get(newItem.getValue());
        if (folderKey != null) {
            FolderInfo info = symbolDataService.getFolderByCode(folderKey);
            if (info != null) {
                selectedFolderInfo[0] = info;
                for (SymbolInfo s : info.getSymbols()) {
                    // Each checkbox starts out mirroring whether the symbol is already in the
                    // market watch. The name falls back to the symbol when it is null.
                    boolean inMW = isSymbolInMarketWatch(s.getSymbol());
                    listView.getItems().add(new SymbolCheckItem(s.getSymbol(), s.getName() != null ? s.getName() : s.getSymbol(), inMW));
                }
            }
        }
    }

    private ListCell<SymbolCheckItem> buildSymbolCell(ListView<SymbolCheckItem> listView) {
        return new ListCell<SymbolCheckItem>() {
            private final CheckBox cb = new CheckBox();

            @Override
            protected void updateItem(SymbolCheckItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    cb.setSelected(item.isSelected());
                    cb.setText(item.getSymbol() + " - " + item.getName());
                    // The handler is replaced on every updateItem because cells are reused for
                    // other rows. A handler left from an earlier row would write the checkbox
                    // state into the wrong SymbolCheckItem.
                    cb.setOnAction(e -> item.setSelected(cb.isSelected()));
                    cb.setTooltip(new Tooltip(item.getSymbol() + " - " + item.getName()));
                    // Assumed purpose, not confirmed by the code: a preferred width of 0 keeps a
                    // long "symbol - name" label from widening the list, and the checkbox text is
                    // cut off instead.
                    setPrefWidth(0);
                    setGraphic(cb);
                }
            }
        };
    }

    private TreeCell<String> buildFolderCell(TreeView<String> treeView) {
        return new TreeCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label icon = new Label("📁");
                    icon.setStyle("-fx-text-fill: #DAA520; -fx-font-size: 14px;");
                    TreeItem<String> treeItem = getTreeItem();
                    // Only the root item, which has no parent, gets the open-folder icon.
                    if (treeItem != null && treeItem.getParent() == null) {
                        icon.setText("📂");
                    }
                    setGraphic(icon);
                    // Folder values may already carry a folder emoji prefix. It is stripped so the
                    // icon is not shown twice.
                    setText(item.replace("📁 ", "").replace("📂 ", ""));
                }
            }
        };
    }

    private void onContextMenuShowing(WindowEvent e) {
        // Check marks are re-read from the columns each time the menu opens, so they follow
        // visibility changes made elsewhere. A missing column shows as unchecked.
        spreadCheckItem.setSelected(spreadColumn != null && spreadColumn.isVisible());
        highLowCheckItem.setSelected(highColumn != null && highColumn.isVisible());
        timeCheckItem.setSelected(timeColumn != null && timeColumn.isVisible());
    }

    private void onMoveDownAction(ActionEvent e) {
        moveSymbolDown();
    }

    private void onMoveUpAction(ActionEvent e) {
        moveSymbolUp();
    }

    private void onGridToggleAction(ActionEvent e) {
        // An empty inline style removes the grid-line override. Note that setStyle replaces the
        // table's entire inline style.
        String gridStyle = gridCheckItem.isSelected() ? "" : "-fx-grid-lines-visible: false;";
        marketWatchTable.setStyle(gridStyle);
    }

    private void onTimeColumnToggle(ActionEvent e) {
        // The time and spread toggles arrange and save only when their column exists.
        if (timeColumn != null) {
            timeColumn.setVisible(timeCheckItem.isSelected());
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }

    private void onHighLowToggle(ActionEvent e) {
        // One menu item drives both the High and Low columns. Unlike the other toggles, the state
        // is saved even if neither column exists.
        if (highColumn != null) highColumn.setVisible(highLowCheckItem.isSelected());
        if (lowColumn != null) lowColumn.setVisible(highLowCheckItem.isSelected());
        handleAutoArrangeColumns();
        saveMarketWatchState();
    }

    private void onSpreadToggle(ActionEvent e) {
        if (spreadColumn != null) {
            spreadColumn.setVisible(spreadCheckItem.isSelected());
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }

    private void onTogglePopupAction(ActionEvent e) {
        togglePopupPrices();
    }

    private void onShowSpecificationAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) showSymbolSpecification(selected.getSymbol());
    }

    private void onHideSelectedAction(ActionEvent e) {
        hideSelectedSymbol();
    }

    private void onHideAllAction(ActionEvent e) {
        // The null check covers the period before the market data list exists.
        if (marketData != null) {
            marketData.clear();
            marketWatchTable.refresh();
            System.out.println("🙈 Hidden all symbols");
        }
    }

    private void onShowAllAction(ActionEvent e) {
        loadAllSymbols();
        System.out.println("👁️ Showing all symbols");
    }

    private void onShowSymbolsDialogAction(ActionEvent e) {
        showSymbolsDialog();
    }

    private void onShowDepthAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) showDepthOfMarket(selected.getSymbol());
    }

    private void onShowTicksAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Switch to Ticks tab if present
            if (marketWatchTabPane != null) {
                for (Tab t : marketWatchTabPane.getTabs()) {
                    // The Ticks tab is found by comparing UiTranslator.textOf with "Ticks". If no
                    // tab matches, the selection is unchanged.
                    if ("Ticks".equals(UiTranslator.textOf(t))) {
                        marketWatchTabPane.getSelectionModel().select(t);
                        break;
                    }
                }
            }
            if (tickSymbolComboBox != null) {
                refreshTickChartSymbols();
                // Choosing the symbol is deferred until after the current event is handled,
                // running after refreshTickChartSymbols has rebuilt the combo box items. The bid
                // and ask series are cleared so the previous symbol's ticks are not drawn with the
                // new one.
                Platform.runLater(() -> {
                    tickSymbolComboBox.setValue(selected.getSymbol());
                    tickChartSymbol = selected.getSymbol();
                    tickBidSeries.clear();
                    tickAskSeries.clear();
                    updateTickChartPrices();
                });
            }
        }
    }

    private void onOpenChartAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null && mainController != null) {
            try {
                mainController.openNewChartWithSymbol(selected.getSymbol());
                System.out.println("📊 Opening chart for: " + selected.getSymbol());
            } catch (Exception ex) {
                System.err.println("❌ Error opening chart: " + ex.getMessage());
            }
        }
    }

    private void onOpenOrderAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null && mainController != null) {
            try {
                mainController.openNewOrderDialogWithSymbol(selected.getSymbol());
            } catch (Exception ex) {
                System.err.println("❌ Error opening new order: " + ex.getMessage());
            }
        }
    }

    private static void onEscapeClose(Stage stage, KeyEvent e) {
        if (e.getCode() == KeyCode.ESCAPE) {
            stage.close();
        }
    }

    /**
     * The dialog opens offset 50 right and 100 down from its owner window.
     */
    private static void positionStage(Stage stage, Stage owner, WindowEvent e) {
        stage.setX(owner.getX() + 50);
        stage.setY(owner.getY() + 100);
    }

    private static void onSwatchHover(Button btn, String hex, MouseEvent e) {
        btn.setStyle("-fx-background-color: " + hex + "; " +
                "-fx-border-color: #666; -fx-border-width: 1; " +
                "-fx-cursor: hand;");
    }

    /**
     * Leaving restores the thicker black border. Hovering shows a thinner grey one.
     */
    private static void onSwatchExit(Button btn, String hex, MouseEvent e) {
        btn.setStyle("-fx-background-color: " + hex + "; " +
                "-fx-border-color: #000; -fx-border-width: 2; " +
                "-fx-cursor: hand;");
    }

    /**
     * The one-element array is the result slot read by the caller after the dialog closes. Closing
     * the dialog ends the pick.
     */
    private static void onSwatchPicked(Color[] selectedColor, String hex, Stage stage, ActionEvent e) {
        selectedColor[0] = Color.web(hex);
        stage.close();
    }

    private static void onTransparentPicked(Color[] selectedColor, Stage stage, ActionEvent e) {
        selectedColor[0] = Color.TRANSPARENT;
        stage.close();
    }

    /**
     * Enter confirms and closes. Escape closes and leaves confirmed as it was.
     */
    private static void onDialogKey(Stage stage, boolean[] confirmed, KeyEvent e) {
        if (e.getCode() == KeyCode.ESCAPE) {
            stage.close();
        } else if (e.getCode() == KeyCode.ENTER) {
            confirmed[0] = true;
            stage.close();
        }
    }

    private static void onCancelAction(Stage stage, ActionEvent e) {
        stage.close();
    }

    private static void onOkAction(boolean[] confirmed, Stage stage, ActionEvent e) {
        confirmed[0] = true;
        stage.close();
    }

    private static void onCustomSizeToggle(TextField sizeField, CheckBox chk, ActionEvent e) {
        sizeField.setDisable(!chk.isSelected());
    }

    /**
     * This keeps digits only, so "1a4" becomes "14". The setText call fires this listener again
     * with a digit-only value, which matches and stops there. An empty string matches \d*, so
     * callers must handle an empty field.
     */
    private static void filterNumeric(TextField sizeField, ObservableValue<? extends String> obs, String oldVal, String newVal) {
        if (!newVal.matches("\\d*")) {
            sizeField.setText(newVal.replaceAll("[^\\d]", ""));
        }
    }

    /**
     * A null from the picker means no choice was made, so the slot keeps its color. Slot 6
     * requires customColors to have at least 7 entries.
     */
    private void pickColorSlot6Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[6]);
        if (newBg != null) {
            customColors[6] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot5Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[5]);
        if (newBg != null) {
            customColors[5] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot4Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[4]);
        if (newBg != null) {
            customColors[4] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot3Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[3]);
        if (newBg != null) {
            customColors[3] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot2Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[2]);
        if (newBg != null) {
            customColors[2] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot1Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[1]);
        if (newBg != null) {
            customColors[1] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    /**
     * Each pickColorSlot method writes only its own index.
     */
    private void pickColorSlot0Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[0]);
        if (newBg != null) {
            customColors[0] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    /**
     * Each popup option toggle copies its menu check state into its flag and redraws immediately.
     */
    private void onShowTimeToggled(CheckMenuItem showTime, ActionEvent e) {
        popupShowTime = showTime.isSelected();
        drawPopupPrices();
    }

    private void onShowVolumeToggled(CheckMenuItem showVolume, ActionEvent e) {
        popupShowVolume = showVolume.isSelected();
        drawPopupPrices();
    }

    private void onShowSpreadToggled(CheckMenuItem showSpread, ActionEvent e) {
        popupShowSpread = showSpread.isSelected();
        drawPopupPrices();
    }

    private void onShowLowToggled(CheckMenuItem showLow, ActionEvent e) {
        popupShowLow = showLow.isSelected();
        drawPopupPrices();
    }

    private void onShowHighToggled(CheckMenuItem showHigh, ActionEvent e) {
        popupShowHigh = showHigh.isSelected();
        drawPopupPrices();
    }

    private void onShowLastToggled(CheckMenuItem showLast, ActionEvent e) {
        popupShowLast = showLast.isSelected();
        drawPopupPrices();
    }

    private void onShowAskToggled(CheckMenuItem showAsk, ActionEvent e) {
        popupShowAsk = showAsk.isSelected();
        drawPopupPrices();
    }

    private void onShowBidToggled(CheckMenuItem showBid, ActionEvent e) {
        popupShowBid = showBid.isSelected();
        drawPopupPrices();
    }

    private void onShowGridToggled(CheckMenuItem showGrid, ActionEvent e) {
        popupShowGrid = showGrid.isSelected();
        drawPopupPrices();
    }

    private void onShowMillisecondsToggled(CheckMenuItem showMilliseconds, ActionEvent e) {
        popupShowMilliseconds = showMilliseconds.isSelected();
        drawPopupPrices();
    }

    private void onPropertiesAction(ActionEvent e) {
        System.out.println("📋 Opening Properties dialog...");
        showPopupPropertiesDialog();
    }

    private void onShowHeaderToggled(CheckMenuItem showHeader, ActionEvent e) {
        popupShowHeader = showHeader.isSelected();
        drawPopupPrices();
    }

    private void onFullScreenAction(ActionEvent e) {
        if (popupPricesStage != null) {
            popupPricesStage.setFullScreen(!popupPricesStage.isFullScreen());
        }
    }

    private void onAlwaysOnTopToggled(CheckMenuItem alwaysOnTop, ActionEvent e) {
        popupAlwaysOnTop = alwaysOnTop.isSelected();
        // The flag is kept even while no popup is open, so it can apply to the next one.
        if (popupPricesStage != null) {
            popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
        }
    }

    private void onPopupClosed(WindowEvent e) {
        closePopupPrices();
    }

    /**
     * The canvas follows the popup height and is redrawn to fill the new area. This is skipped
     * once the popup canvas is gone.
     */
    private void onPopupHeightChanged(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
        if (popupCanvas == null) return;
        popupCanvas.setHeight(newVal.doubleValue());
        drawPopupPrices();
    }

    /**
     * The same applies to width.
     */
    private void onPopupWidthChanged(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
        if (popupCanvas == null) return;
        popupCanvas.setWidth(newVal.doubleValue());
        drawPopupPrices();
    }

    private void onPopupKeyPressed(KeyEvent e) {
        // The event is consumed so no other handler also reacts to Escape or F10.
        if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.F10) {
            closePopupPrices();
            e.consume();
        }
    }

    /**
     * This row geometry has to agree with whatever drawPopupPrices uses, or clicks select the
     * wrong row. Font 14: header 25.2, row 22.4. Without a custom size, font 13: header 23.4, row
     * 20.8.
     */
    private void onPopupMouseClicked(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) {
            double fontSize = popupUseCustomSize ? popupFontSize : 13;
            double headerHeight = popupShowHeader ? fontSize * 1.8 : 0;
            double rowHeight = fontSize * 1.6;

            int clickedRow = getPopupRowFromY(e.getY(), headerHeight, rowHeight);
            // A hit outside the current rows, such as on the header or below the last row, clears
            // the selection to -1.
            if (clickedRow >= 0 && clickedRow < marketData.size()) {
                popupSelectedRow = clickedRow;
            } else {
                popupSelectedRow = -1;
            }
            drawPopupPrices();
        }
    }

    private void onPopupContextMenuRequested(ContextMenu contextMenu, ContextMenuEvent e) {
        contextMenu.show(popupCanvas, e.getScreenX(), e.getScreenY());
    }

    private void onPopupCloseAction(ActionEvent e) {
        closePopupPrices();
    }

    private void onPopupPropertiesAction(ActionEvent e) {
        showPopupPropertiesDialog();
    }

    /**
     * F10 toggles the popup. Ctrl+Up and Ctrl+Down move the selected symbol. Handled keys are
     * consumed.
     */
    private void onKeyPressedShortcut(KeyEvent e) {
        if (e.getCode() == KeyCode.F10) {
            togglePopupPrices();
            e.consume();
        } else if (e.isControlDown() && e.getCode() == KeyCode.UP) {
            moveSymbolUp();
            e.consume();
        } else if (e.isControlDown() && e.getCode() == KeyCode.DOWN) {
            moveSymbolDown();
            e.consume();
        }
    }

    /**
     * The row listener is attached to the newly supplied list. Rebuilding the cards is deferred
     * until after the change is handled.
     */
    private void onQuickWatchListChanged(ObservableValue<? extends ObservableList<MarketWatchItem>> obs, ObservableList<MarketWatchItem> old, ObservableList<MarketWatchItem> quickWatchedList) {
        attachQuickRowListener(quickWatchedList);
        Platform.runLater(this::rebuildQuickCards);
    }

    /**
     * The canvas takes the container height minus 80 for the controls above it. 300 gives 220,
     * while 120 would give 40 and is ignored because the result must exceed 50.
     */
    private void onTickChartResized(ObservableValue<? extends Number> obs, Number oldV, Number newV) {
        double h = newV.doubleValue() - 80;
        if (h > 50) {
            tickChartCanvas.setHeight(h);
            drawTickChart();
        }
    }

    /**
     * Both series are cleared so no ticks from the previous symbol remain in the chart.
     */
    private void onTickSymbolChanged(ActionEvent e) {
        tickChartSymbol = tickSymbolComboBox.getValue();
        tickBidSeries.clear();
        tickAskSeries.clear();
        updateTickChartPrices();
    }

    /**
     * Tab切换事件
     */
    private void onTabChanged(ObservableValue<? extends Tab> obs, Tab old, Tab newTab) {
        // 只有切换到 "Ticks" Tab 时才联动 Market Watch 选中商品
        if (newTab != null && "Ticks".equals(UiTranslator.textOf(newTab))) {
            // The selection is read now, before runLater, so the chart follows the row that was
            // selected when the tab was switched.
            MarketWatchItem selected = marketWatchTable != null
                    ? marketWatchTable.getSelectionModel().getSelectedItem()
                    : null;
            // 先刷新符号列表
            refreshTickChartSymbols();

            // 在 runLater 里 setValue 并刷新图表
            Platform.runLater(() -> {
                if (selected != null && tickSymbolComboBox != null) {
                    tickSymbolComboBox.setValue(selected.getSymbol());
                    tickChartSymbol = selected.getSymbol();
                } else if (tickSymbolComboBox != null && !tickSymbolComboBox.getItems().isEmpty()
                        && tickSymbolComboBox.getValue() == null) {
                    // When no row is selected, the first symbol is chosen only if the combo box
                    // has no value yet; an existing choice is kept.
                    tickSymbolComboBox.setValue(tickSymbolComboBox.getItems().get(0));
                    tickChartSymbol = tickSymbolComboBox.getItems().get(0);
                }
                // 清空旧图序列
                if (tickBidSeries != null) tickBidSeries.clear();
                if (tickAskSeries != null) tickAskSeries.clear();

                // This runs after both series have been emptied, so points from the previous
                // symbol are not mixed with the new one.
                updateTickChartPrices();
            });
        }
    }

    /**
     * 拖放处理方法
     */
    private void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean moved = false;
        if (db.hasString()) {
            String dragData = db.getString();
            System.out.println("📥 DROP received: " + dragData);
            // Drag data is expected as "symbol|index". Only the index locates the item; the symbol
            // is only logged.
            String[] parts = dragData.split("\\|");
            if (parts.length >= 2) {
                try {
                    String symbol = parts[0];
                    int fromIndex = Integer.parseInt(parts[1].trim());
                    double dropY = event.getY();
                    // getFixedCellSize is not positive when no fixed size is set, so 28 is used as
                    // the row height in that case.
                    int rowHeight = (int) marketWatchTable.getFixedCellSize();
                    if (rowHeight <= 0) rowHeight = 28;
                    // The drop Y is shifted up by 25 and floored at 0 before it is divided by the
                    // row height. With the 28 fallback, a drop at Y=100 gives (100-25)/28 = 2,
                    // which is row index 2.
                    double adjustedY = dropY - 25;
                    if (adjustedY < 0) adjustedY = 0;
                    int toIndex = (int) (adjustedY / rowHeight);
                    if (toIndex < 0) toIndex = 0;
                    // This clamps the target to the last row. On an empty list it becomes -1, but
                    // the fromIndex check below then rejects the move.
                    if (toIndex >= marketData.size()) toIndex = marketData.size() - 1;
                    System.out.println("📍 Drop Y=" + dropY + ", adjustedY=" + adjustedY + ", rowHeight=" + rowHeight);
                    System.out.println("📍 Moving " + symbol + " from index " + fromIndex + " to index " + toIndex);
                    if (fromIndex >= 0 && fromIndex < marketData.size() && fromIndex != toIndex) {
                        MarketWatchItem item = marketData.remove(fromIndex);
                        // Removing the item shifts later rows up by one, so a downward target is
                        // reduced by one. Moving index 1 to 3 in five rows inserts the item at
                        // index 2.
                        if (toIndex > fromIndex) toIndex--;
                        if (toIndex < 0) toIndex = 0;
                        if (toIndex > marketData.size()) toIndex = marketData.size();
                        marketData.add(toIndex, item);
                        marketWatchTable.getSelectionModel().select(toIndex);
                        marketWatchTable.scrollTo(toIndex);
                        // State is saved only after a real move, never on a rejected drop.
                        saveMarketWatchState();
                        System.out.println("✅ MOVED: " + symbol + " to position " + toIndex);
                        moved = true;
                    } else {
                        System.out.println("\u26a0\ufe0f Same position or invalid index, no move needed");
                    }
                } catch (NumberFormatException e) {
                    System.err.println("❌ Parse error for: " + dragData + " - " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    System.err.println("❌ Drop error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Success is reported only when a move actually happened. A parse error, a bad index or a
        // same-row drop all report false.
        event.setDropCompleted(moved);
        event.consume();
    }

    private static void onDragOver(DragEvent event) {
        if (event.getDragboard().hasString()) {
            // Only string payloads are accepted, and only as a move. The event is consumed either
            // way.
            event.acceptTransferModes(TransferMode.MOVE);
        }
        event.consume();
    }

    /**
     * 表格单击：点在符号行和表头之外时清除选中。
     */
    private void onTableClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) return;
        // Only a primary click that hits neither a symbol row nor the header clears the selection
        // and the pending drag item.
        if (symbolRowItemAt(event) == null && !onTableHeader(event)) {
            currentDragItem = null;
            marketWatchTable.getSelectionModel().clearSelection();
        }
    }

    /**
     * 双击：仅当左键双击且命中 MarketWatchItem 时，打开新单弹窗。
     */
    private void onRowDoubleClick(MouseEvent event) {
        // Exactly two clicks are required, so a triple click does not open a second dialog.
        if (event.getClickCount() != 2 || event.getButton() != MouseButton.PRIMARY) return;
        MarketWatchItem item = symbolRowItemAt(event);
        if (item != null) {
            System.out.println("🎯 DOUBLE-CLICK: " + item.getSymbol());
            openNewOrderDialog(item.getSymbol());
        }
    }

    /**
     * 键盘首字母快速跳转/选择
     */
    private void onKeyTyped(KeyEvent event) {
        String s = event.getCharacter();
        if (s == null || s.isEmpty()) return;

        char c = Character.toLowerCase(s.charAt(0));
        if (!Character.isLetterOrDigit(c)) return;

        List<MarketWatchItem> items = marketWatchTable.getItems();
        if (items == null || items.isEmpty()) return;

        int n = items.size();
        int start = marketWatchTable.getSelectionModel().getSelectedIndex();

        // 从当前选中行的下一项开始，循环向下查找首字母匹配项
        for (int i = 1; i <= n; i++) {
            // getSelectedIndex is -1 when nothing is selected, so the scan then starts at row 0.
            // The double modulo keeps idx non-negative. With n=5 and start=3, the rows are checked
            // in the order 4, 0, 1, 2, 3.
            int idx = ((start + i) % n + n) % n;
            MarketWatchItem it = items.get(idx);
            String sym = it != null ? it.getSymbol() : null;
            if (sym == null || sym.isEmpty()) continue;
            // The comparison ignores case. The current row is checked last, so typing the same
            // letter again cycles through every symbol that starts with it.
            if (Character.toLowerCase(sym.charAt(0)) == c) {
                marketWatchTable.getSelectionModel().select(idx);
                marketWatchTable.scrollTo(idx);
                // The key is consumed only on a match, so other typed keys still reach the table.
                event.consume();
                return;
            }
        }
    }


    /**
     * Each cell remembers what it last applied and skips repeated setStyle, style-class and
     * pseudo-class calls when nothing has changed.
     */
    private static abstract class StyledTableCell<S, T> extends TableCell<S, T> {
        private String appliedStyle = "";
        private String appliedClass = "";
        /**
         * MIN_VALUE matches no real direction, so the first call always sets both pseudo-classes,
         * even for 0.
         */
        private int appliedDirection = Integer.MIN_VALUE;

        protected final void applyStyle(String style) {
            // null is treated as "", so a null style and an empty style compare equal and cause no
            // extra setStyle.
            String normalized = style == null ? "" : style;
            if (!appliedStyle.equals(normalized)) {
                appliedStyle = normalized;
                setStyle(normalized);
            }
        }

        /**
         * Classes are only ever added, never removed. appliedClass tracks only the most recent
         * one, so switching back to an earlier name re-checks the list instead of adding a
         * duplicate.
         */
        protected final void attachStyleClass(String className) {
            if (className == null || className.isEmpty() || appliedClass.equals(className)) return;
            appliedClass = className;
            if (!getStyleClass().contains(className)) {
                getStyleClass().add(className);
            }
        }

        /**
         * A positive direction sets price-up, a negative one sets price-down, and zero clears
         * both.
         */
        protected final void setPriceDirection(int direction) {
            if (appliedDirection == direction) return;
            appliedDirection = direction;
            pseudoClassStateChanged(PC_PRICE_UP, direction > 0);
            pseudoClassStateChanged(PC_PRICE_DOWN, direction < 0);
        }
    }

    /**
     * This uses the same caching as StyledTableCell, applied to the row's inline style.
     */
    private static abstract class StyledTableRow<T> extends TableRow<T> {
        private String appliedStyle = "";

        protected final void applyStyle(String style) {
            String normalized = style == null ? "" : style;
            if (!appliedStyle.equals(normalized)) {
                appliedStyle = normalized;
                setStyle(normalized);
            }
        }
    }

    /**
     * 表格行数据
     */
    public static class MarketWatchItem {
        private final StringProperty symbol = new SimpleStringProperty();
        private final DoubleProperty bid = new SimpleDoubleProperty();
        private final DoubleProperty ask = new SimpleDoubleProperty();
        private final DoubleProperty high = new SimpleDoubleProperty();
        private final DoubleProperty low = new SimpleDoubleProperty();
        private final DoubleProperty spread = new SimpleDoubleProperty();
        private final StringProperty time = new SimpleStringProperty();

        // 用于颜色变化的额外属性
        private double priceChange = 0.0; // 正数=上涨, 负数=下跌
        private long lastChangeTime = 0;
        private Color lastColor = Color.BLACK;
        private int lastDirection = 0; // 1=上涨，-1=下跌，0=无变化

        // ===== Bid/Ask 独立刷新颜色缓存 =====
        public double lastBidValue = 0.0;
        public long lastBidChangeTime = 0L;
        public Color lastBidColor = Color.BLUE;

        public double lastAskValue = 0.0;
        public long lastAskChangeTime = 0L;
        public Color lastAskColor = Color.BLACK;

        // 最后更新时间
        public long lastUpdateTime = System.currentTimeMillis();

        private String folderColor = null;

        public MarketWatchItem(String symbol, double bid, double ask,
                               double high, double low, double spread) {
            this.symbol.set(symbol);
            this.bid.set(bid);
            this.ask.set(ask);
            this.high.set(high);
            this.low.set(low);
            this.spread.set(spread);
            // This is the local wall-clock time at creation, formatted as HH:mm:ss, until setTime
            // replaces it.
            this.time.set(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            // All three colours start blue, overriding the field initialisers; the ask colour is
            // declared black.
            this.lastBidColor = Color.BLUE; // 初始颜色
            this.lastAskColor = Color.BLUE;
            this.lastColor = Color.BLUE;
        }

        // Getters
        public String getSymbol() { return symbol.get(); }
        public double getBid() { return bid.get(); }
        public double getAsk() { return ask.get(); }
        public double getHigh() { return high.get(); }
        public double getLow() { return low.get(); }
        public double getSpread() { return spread.get(); }
        public String getTime() { return time.get(); }
        public double getPriceChange() { return priceChange; }
        public long getLastChangeTime() { return lastChangeTime; }
        public Color getLastColor() { return lastColor; }
        public int getLastDirection() { return lastDirection; }
        public long getLastBidChangeTime() { return lastBidChangeTime; }
        public Color getLastBidColor() { return lastBidColor; }
        public long getLastAskChangeTime() { return lastAskChangeTime; }
        public Color getLastAskColor() { return lastAskColor; }
        public long getLastUpdateTime() { return lastUpdateTime; }
        public void setLastUpdateTime(long time) { this.lastUpdateTime = time; }
        public String getFolderColor() { return folderColor; }
        public void setFolderColor(String color) { this.folderColor = color; }
        public void setSymbol(String symbol) { this.symbol.set(symbol); }
        public void setBid(double bid) { this.bid.set(bid); }
        public void setAsk(double ask) { this.ask.set(ask); }
        public void setHigh(double high) { this.high.set(high); }
        public void setLow(double low) { this.low.set(low); }
        public void setSpread(double spread) { this.spread.set(spread); }
        public void setTime(String time) { this.time.set(time); }

        public void setPriceChange(double priceChange) {
            // A zero change also leaves the direction and lastChangeTime unchanged. Only a
            // non-zero change restamps the time.
            this.priceChange = priceChange;

            // 根据变化方向设置颜色
            if (priceChange > 0) {
                this.lastColor = Color.BLUE;
                this.lastChangeTime = System.currentTimeMillis();
                this.lastDirection = 1;
            } else if (priceChange < 0) {
                this.lastColor = Color.RED;
                this.lastChangeTime = System.currentTimeMillis();
                this.lastDirection = -1;
            }
            // 注意：如果priceChange=0，保持原来的颜色
        }

        // Property getters
        public StringProperty symbolProperty() { return symbol; }
        public DoubleProperty bidProperty() { return bid; }
        public DoubleProperty askProperty() { return ask; }
        public DoubleProperty highProperty() { return high; }
        public DoubleProperty lowProperty() { return low; }
        public DoubleProperty spreadProperty() { return spread; }
        public StringProperty timeProperty() { return time; }

        @Override
        public String toString() {
            // Prices are printed with five decimals, so quotes with more digits are rounded in
            // this output.
            return String.format("MarketWatchItem{symbol='%s', bid=%.5f, ask=%.5f, change=%.5f}",
                    getSymbol(), getBid(), getAsk(), getPriceChange());
        }
    }

    /**
     * 持久化状态类
     */
    public static class MarketWatchState {
        public List<String> symbols = new ArrayList<>();
        public String lastFolder = "Major Forex";
        public long lastModified = System.currentTimeMillis();
        public Map<String, double[]> lastPrices = new HashMap<>();

        public boolean spreadColumnVisible = false; // 默认关闭
        public boolean highLowColumnVisible = true; // 默认显示 High/Low
        public boolean timeColumnVisible = false; // 默认隐藏 Time

        public MarketWatchState() {}

        public MarketWatchState(List<String> symbols, String folder) {
            // The list is copied, so later changes to the caller's list do not alter this state. A
            // null list throws here.
            this.symbols = new ArrayList<>(symbols);
            this.lastFolder = folder;
            this.lastModified = System.currentTimeMillis();
        }
    }
}
