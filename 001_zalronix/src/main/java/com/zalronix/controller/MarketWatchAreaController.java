/*
 * Runs the market-watch panel: initialize registers this controller as the static instance, wires
 * table mouse and drag handlers, runs the setup steps, styles the table, builds the navigator
 * tree, subscribes to SymbolDataManager and starts the clock. Live prices reach any
 * PriceUpdateListener through notifyPriceListeners. The controller registers two listeners of its
 * own: one feeds ticks of the selected symbol into the bounded tick-chart series, the other routes
 * bid/ask to One Click Trading cards keyed by symbol. The card grid is rebuilt whenever the
 * table's watchlist is replaced or changed, and a short-lived AnimationTimer polls until the
 * tick-chart symbol combo has been filled from marketData.
 */
package com.zalronix.controller;

import com.zalronix.account.ServerProfitFeed;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.chart.depth.ChartWindow;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class MarketWatchAreaController implements Initializable {
	/**
	 * Callback for live quotes; the timestamp comes from notifyPriceListeners and is the
	 * wall-clock time of dispatch, not a time carried by the quote itself.
	 */
	public interface PriceUpdateListener {
		void onPriceUpdate(String symbol, double bid, double ask, long timestamp);
	}

	// -----------------------------------------------------------------------
	// Instance / Controller Reference
	// -----------------------------------------------------------------------
	private static MarketWatchAreaController instance;

	// Parent MainController reference
	private com.zalronix.controller.MainController parentMainController;
	private final ReadOnlyStringWrapper currentSymbol = new ReadOnlyStringWrapper("EURUSD");
	private com.zalronix.controller.MainController mainController;

	// -----------------------------------------------------------------------
	// Price state
	// -----------------------------------------------------------------------
	private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();
	private final Map<String, Double> lastKnownGoodSpread = new ConcurrentHashMap<>();
	private final Map<String, Long> spreadLastUpdateTime = new ConcurrentHashMap<>();
	/**
	 * 60000 ms is one minute.
	 */
	private static final long SPREAD_MEMORY_MS = 60000L;
	private long lastUpdateTime = 0L;
	private volatile boolean isTimerRunning = false;
	private volatile boolean allowPriceUpdates = false;
	/**
	 * 5000 ms is five seconds.
	 */
	private static final long STARTUP_SAFETY_PERIOD_MS = 5000L;
	private volatile long priceStartTimestamp = 0L;
	private volatile boolean isInPriceSafetyPeriod = true;
	private static final double MAX_PRICE_CHANGE_PERCENT = 0.15;
	private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
	private final Set<String> symbolsReceivedFirstPrice = ConcurrentHashMap.newKeySet();

	/**
	 * Returns the controller whose initialize ran most recently, or null if initialize has not run
	 * yet; a second controller's initialize replaces the first.
	 */
	public static MarketWatchAreaController getInstance() {
		return instance;
	}

	private void setInstance() {
		instance = this;
		System.out.println("✅ MarketWatchAreaController singleton instance set");
	}

	public void setMainController(com.zalronix.controller.MainController mainController) {
		this.mainController = mainController;
		System.out.println("🔗 MainController linked to MarketWatch");
	}

	/**
	 * Null and already-registered listeners (by equals) are ignored, so repeated registration
	 * never delivers a tick twice. Because priceListeners is a CopyOnWriteArrayList, adding during
	 * a dispatch does not disturb the loop in notifyPriceListeners.
	 */
	public void addPriceUpdateListener(PriceUpdateListener listener) {
		if (listener != null && !priceListeners.contains(listener)) {
			priceListeners.add(listener);
			System.out.println("✅ Price listener registered: " + listener.getClass().getSimpleName());
		}
	}

	/**
	 * Remove a price update listener
	 */
	public void removePriceUpdateListener(PriceUpdateListener listener) {
		// Removing a listener that was never registered returns false and is a silent no-op; null
		// can never be in the list because add rejects it.
		if (priceListeners.remove(listener)) {
			System.out.println("🗑️ Price listener removed: " + listener.getClass().getSimpleName());
		}
	}

	/**
	 * Notify all price listeners
	 */
	private void notifyPriceListeners(String symbol, double bid, double ask) {
		if (priceListeners.isEmpty()) {
			return;
		}

		// One timestamp is taken per dispatch, so every listener sees the same time for the same
		// quote.
		long timestamp = System.currentTimeMillis();

		for (PriceUpdateListener listener : priceListeners) {
			// Each listener is isolated: an exception is logged by message only and the loop moves
			// on, so one failing listener cannot starve the ones after it.
			try {
				listener.onPriceUpdate(symbol, bid, ask, timestamp);
			} catch (Exception e) {
				System.err.println("❌ Error notifying price listener: " + e.getMessage());
			}
		}
	}

	/**
	 * Null or empty maps are dropped here; anything else goes unchanged to
	 * ServerProfitFeed.updateProfits.
	 */
	public void updateServerProfits(Map<String, ?> profits) {
		if (profits != null && !profits.isEmpty()) {
			ServerProfitFeed.updateProfits(profits);
		}
	}

	// -----------------------------------------------------------------------
	// FXML Components
	// -----------------------------------------------------------------------
	@FXML
	private Label currentTimeLabel;

	@FXML
	private TabPane marketWatchTabPane;

	// TableView
	@FXML
	private TableView<MarketWatchItem> marketWatchTable;

	@FXML
	private FlowPane oneClickPane;

	// Row drag state
	private volatile MarketWatchItem currentDragItem = null;
	private volatile long dragPressTime = 0L;
	private volatile double dragPressY = 0.0;

	// Table columns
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

	// Navigator tree
	@FXML
	private TreeView<String> navigatorTreeView;

	// Tick Chart components
	@FXML
	private ComboBox<String> tickSymbolComboBox;

	@FXML
	private Canvas tickChartCanvas;

	@FXML
	private VBox tickChartPane;

	@FXML
	private Label tickChartStatus;

	@FXML
	private Label tickBidLabel;

	@FXML
	private Label tickAskLabel;

	@FXML
	private Label tickSpreadLabel;

	// Main clock timeline
	private Timeline clockTimeline;

	// -----------------------------------------------------------------------
	// Data
	// -----------------------------------------------------------------------
	private ObservableList<MarketWatchItem> marketData;
	private boolean showBackgroundColors = false;
	private boolean showPriceLines = false;
	private Timer priceUpdateTimer;
	private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
	private ChartWindow activeDomWindow;
	private String activeDomSymbol;
	private final Map<String, java.text.DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();

	// Service instances
	private final SymbolDataManager symbolDataService = SymbolDataManager.getInstance();
	private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();
	private FolderInfo currentFolder = null;
	private static final long PRICE_COLOR_DURATION_MS = 120000L;
	/**
	 * 120000 ms is two minutes; PRICE_COLOR_DURATION_MS has the same value.
	 */
	private static final long PRICE_STALE_TIMEOUT_MS = 120000L;

	// -----------------------------------------------------------------------
	// Tick Chart — latest prices + scrolling series for the tick-chart tab
	// (Canvas)
	// -----------------------------------------------------------------------
	private static final int MAX_TICKS = 120;
	/**
	 * The three series are appended and trimmed together in pushTickChartPrice, so index i of each
	 * describes the same tick, and none grows past MAX_TICKS (120).
	 */
	private final List<Double> tickBidSeries = new ArrayList<>();
	private final List<Double> tickAskSeries = new ArrayList<>();
	private final List<Long> tickTimeSeries = new ArrayList<>();
	private double tickCurrentBid = 0.0;
	private double tickCurrentAsk = 0.0;
	/**
	 * Read by tickChartListener at the moment each tick arrives, so changing this field redirects
	 * the chart without re-registering the listener.
	 */
	private String tickChartSymbol = "EURUSD";
	private AnimationTimer tickChartTimer; // discovers/refreshes the tick-chart symbol list
	private PriceUpdateListener tickChartListener; // receives live ticks → pushTickChartPrice
	private final Map<String, com.zalronix.chart.simple.OneClickTradePanel> quickCards = new java.util.LinkedHashMap<>();
	private PriceUpdateListener oneClickListener;
	private javafx.collections.ListChangeListener<MarketWatchItem> quickRowListener;
	/**
	 * Kept so the row listener can be detached from the old list when the table's items are
	 * replaced.
	 */
	private ObservableList<MarketWatchItem> quickWatchedList; // watchlist the row listener is attached to

	// -----------------------------------------------------------------------
	// Popup Prices Window
	// -----------------------------------------------------------------------
	private Stage popupPricesStage;
	private Canvas popupCanvas;
	private boolean popupAlwaysOnTop = true;
	private boolean popupShowHeader = true;
	private boolean popupShowMilliseconds = false;
	private boolean popupShowGrid = true;

	// Remember previous state for restore
	private boolean popupWasFullscreen = false;
	private double popupLastWidth = 800, popupLastHeight = 400;
	private double popupLastX = -1, popupLastY = -1;

	// Column toggle flags
	private boolean popupShowBid = true;
	private boolean popupShowAsk = true;
	private boolean popupShowLast = true;
	private boolean popupShowHigh = true;
	private boolean popupShowLow = true;
	private boolean popupShowVolume = false;
	private boolean popupShowSpread = true;
	private boolean popupShowTime = true;
	private boolean popupShowChange = true;

	private ContextMenu sharedContextMenu;
	private CheckMenuItem spreadCheckItem;
	private CheckMenuItem highLowCheckItem;
	private CheckMenuItem timeCheckItem;
	private CheckMenuItem gridCheckItem;

	// Colors
	private Color popupForeground = Color.WHITE;
	private Color popupBackground = Color.BLACK;
	private Color popupPriceUp = Color.web("#5599FF");
	private Color popupPriceDown = Color.web("#FF6666");
	private Color popupBidColor = Color.web("#5599FF");
	private Color popupAskColor = Color.web("#FF6666");
	private Color popupGridColor = Color.web("#333333");

	// Layout
	private String popupFontFamily = "Tahoma";
	private int popupFontSize = 14;
	private boolean popupUseCustomSize = true;
	private int popupSymbolsPerLine = 1;
	private final java.util.List<PriceUpdateListener> priceListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	private javafx.animation.Timeline popupTimer;
	private volatile boolean popupNeedsRedraw = false;
	private AnimationTimer popupRedrawPulse;
	private long popupTitleLastUpdate = 0L;
	/**
	 * 120000 ms is two minutes.
	 */
	private static final long POPUP_PRICE_COLOR_DURATION_MS = 120000L;

	/** Selected row index — -1 = none. */
	private int popupSelectedRow = -1;

	// -----------------------------------------------------------------------
	// Chart index cache
	// -----------------------------------------------------------------------
	private static final long CHART_INDEX_TTL_MS = 750L;
	private volatile Map<String, List<Object>> cachedChartsBySymbol = null;
	private volatile long cachedChartsBySymbolTime = 0L;
	private final Map<String, String> cleanSymbolCache = new ConcurrentHashMap<>();
	private long lastChartPriceLogTime = 0L;
	private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new LinkedHashMap<>();
	private static String resolvedBrokerAdminUrl = null;
	private static volatile boolean initialPriceFetchDone = false;
	private volatile Long currentBrokerId = null;

	/**
	 * -----------------------------------------------------------------------
	 * initialize() — called by JavaFX after FXML is loaded
	 * -----------------------------------------------------------------------
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Set first so getInstance already returns this controller while the rest of setup runs.
		setInstance();

		if (marketWatchTable != null) {
			System.out.println("🔧 Setting up TableView event handlers...");

			marketWatchTable.setOnMouseClicked(this::onTableDoubleClick);

			// Drag & Drop events at TableView level
			marketWatchTable.setOnDragOver(MarketWatchAreaController::acceptTableDrag);
			marketWatchTable.setOnDragDropped(this::onTableDragDropped);

			System.out.println("✅ TableView Drag & Drop configured");
		}

		setupColumns();
		setupDragAndDrop();
		setupDefaultColumns();
		handleAutoArrangeColumns();
		setupTickChart();
		// The tab listener is added after setupTickChart, so the tick chart exists before any tab
		// change can reach onTickTabSelected.
		if (marketWatchTabPane != null) {
			marketWatchTabPane.getSelectionModel().selectedItemProperty()
					.addListener((obs, oldTab, newTab) -> onTickTabSelected(obs, oldTab, newTab));
		}
		setupKeyboardShortcuts();
		marketWatchTable.setStyle("-fx-selection-bar: #c3c4c6;"
				+ "-fx-selection-bar-non-focused: #D0D0D0;"
				+ "-fx-cell-hover-color: #E0E0E0;"
				+ "-fx-background-color: -fx-control-inner-background;"
				+ "-fx-table-cell-border-color: derive(-fx-base, 80%);"
				+ "-fx-control-inner-background-alt: #EBEBEB;"
				+ "-fx-alignment: CENTER;");

		// A fixed 28-pixel row height makes every row the same size, so the table does not measure
		// each row.
		marketWatchTable.setFixedCellSize(28);
		
		marketWatchTable.getStyleClass().add("gray-selection");

		buildNavigatorTree();
		// Both SymbolDataManager listeners are added after the navigator tree is built, so
		// callbacks find the tree already in place.
		symbolDataService.addFolderListener(this::onSymbolDataLoaded);
		symbolDataService.addSettingsListener(this::onSymbolSettingsUpdate);
		// Deferred with runLater, so the clock starts on the FX thread after initialize has
		// returned.
		Platform.runLater(this::startClock);

		System.out.println("✅ MarketWatchAreaController initialized with styling");

	}

	private void setupTickChart() {
		// The handler is set after the refresh is queued; the refresh runs later via runLater, and
		// a ComboBox fires its action when its value changes, so the deferred fill also reaches
		// onTickSymbolChanged.
		if (tickSymbolComboBox != null) {
			refreshTickChartSymbols();
			tickSymbolComboBox.setOnAction(this::onTickSymbolChanged);
		}

		if (tickChartPane != null && tickChartCanvas != null) {
			// Width follows the pane minus 10 px (a 410 px pane gives a 400 px canvas); height
			// starts at 200 and later changes go through onTickChartResized.
			tickChartCanvas.widthProperty().bind(tickChartPane.widthProperty().subtract(10));
			tickChartPane.heightProperty()
					.addListener((obs, oldHeight, newHeight) -> onTickChartResized(obs, oldHeight, newHeight));
			tickChartCanvas.setHeight(200);
		}

		// The first draw happens before any tick arrives, with empty series.
		startTickChartTimer();
		drawTickChart();
	}

	public void refreshTickChartSymbols() {
		if (tickSymbolComboBox == null) {
			return;
		}
		// All work is queued onto the FX thread, so this may be called from any thread; it does
		// nothing while marketData is null or empty.
		Platform.runLater(() -> {
			if (marketData == null || marketData.isEmpty()) {
				return;
			}

			String current = tickSymbolComboBox.getValue();
			java.util.List<String> newItems = new java.util.ArrayList<>();
			for (MarketWatchItem item : marketData) {
				// Null and empty symbols are skipped; duplicates are kept as they appear.
				if (item.getSymbol() != null && !item.getSymbol().isEmpty()) {
					newItems.add(item.getSymbol());
				}
			}
			if (newItems.isEmpty()) {
				return;
			}
			tickSymbolComboBox.getItems().setAll(newItems);
			// The current choice survives a refresh if still listed; otherwise the first symbol is
			// chosen, e.g. a removed GBPUSD selection falls back to item 0.
			if (current != null && newItems.contains(current)) {
				tickSymbolComboBox.setValue(current);
				tickChartSymbol = current;
			} else if (!newItems.isEmpty()) {
				tickSymbolComboBox.setValue(newItems.get(0));
				tickChartSymbol = newItems.get(0);
			}
		});
	}

	/**
	 * Registers the tick-chart price listener, starts the watcher that fills the
	 * Tick Chart symbol combo once marketData arrives, and starts One Click
	 * Trading.
	 */
	private void startTickChartTimer() {
		// ── Price listener: drives the tick chart ──────────────────
		// Registered once; pushes only ticks of the selected tick-chart symbol.
		if (tickChartListener == null) {
			// Runs on whatever thread notifies; ticks for other symbols are dropped, and
			// pushTickChartPrice moves accepted ones onto the FX thread.
			tickChartListener = (symbol, bid, ask, ts) -> {
				if (tickChartSymbol != null && tickChartSymbol.equals(symbol)) {
					pushTickChartPrice(bid, ask, ts);
				}
			};
			// Guarded by the null check above, so repeated calls register the listener once.
			addPriceUpdateListener(tickChartListener);
		}

		// ── Slow AnimationTimer: waits for marketData to arrive then stops itself ──
		startTickComboWatcher();

		startOneClickTrading();
	}

	private void startOneClickTrading() {
		// Both the grid pane and the table must be injected; without them neither the items
		// listener nor the price listener is installed.
		if (oneClickPane == null || marketWatchTable == null) {
			return;
		}

		// ── 1. React when the table's watchlist is replaced ─────────────────
		marketWatchTable.itemsProperty()
				.addListener((obs, oldItems, newItems) -> onQuickWatchChanged(obs, oldItems, newItems));

		// Attach to the CURRENT watchlist now, then build its quick cards.
		attachQuickRowListener(marketWatchTable.getItems());
		// The row listener is attached before the first build, so any later add or remove on this
		// list triggers a rebuild.
		rebuildQuickCards();

		// ── 2. Live updates → push latest bid/ask into each card ────────────────
		if (oneClickListener == null) {
			// Ticks for symbols with no card are ignored, so only watchlist symbols reach the
			// grid.
			oneClickListener = (symbol, bid, ask, ts) -> {
				com.zalronix.chart.simple.OneClickTradePanel card = quickCards.get(symbol);
				if (card != null) {
					card.updatePrices(bid, ask);
				}
			};
			addPriceUpdateListener(oneClickListener);
		}
	}

	private void attachQuickRowListener(ObservableList<MarketWatchItem> newItems) {
		if (quickRowListener == null) {
			// One listener instance is created and reused so it can be removed from an old list by
			// identity. Each change queues a rebuild; bursts of changes queue several, and the
			// equality check in rebuildQuickCards makes the later ones return early.
			quickRowListener = c -> Platform.runLater(this::rebuildQuickCards);
		}
		// Detaching first stops a replaced watchlist from still triggering rebuilds.
		if (quickWatchedList != null) {
			quickWatchedList.removeListener(quickRowListener);
		}
		quickWatchedList = newItems;
		// A null list leaves no list watched.
		if (quickWatchedList != null) {
			quickWatchedList.addListener(quickRowListener);
		}
	}

	private void rebuildQuickCards() {
		if (oneClickPane == null || marketWatchTable == null) {
			return;
		}
		ObservableList<MarketWatchItem> items = marketWatchTable.getItems();
		if (items == null) {
			return;
		}

		// Distinct symbols in current watchlist order
		java.util.List<String> symbols = new java.util.ArrayList<>();
		// Keeps the first occurrence of each non-blank symbol in table order, e.g. EURUSD, GBPUSD,
		// EURUSD gives EURUSD, GBPUSD.
		for (MarketWatchItem item : items) {
			String s = item.getSymbol();
			if (s != null && !s.isBlank() && !symbols.contains(s)) {
				symbols.add(s);
			}
		}

		// Nothing to do if the set is identical to what's already built
		if (symbols.equals(new java.util.ArrayList<>(quickCards.keySet()))) {
			return;
		}

		// Build new cards — reuse existing instance if symbol still present
		java.util.LinkedHashMap<String, com.zalronix.chart.simple.OneClickTradePanel> next = new java.util.LinkedHashMap<>();
		for (String symbol : symbols) {
			// Existing cards are reused so a symbol that stays in the watchlist keeps its panel
			// and state; only new symbols get a fresh panel.
			com.zalronix.chart.simple.OneClickTradePanel card = quickCards.get(symbol);
			if (card == null) {
				card = new com.zalronix.chart.simple.OneClickTradePanel(symbol);
			}
			next.put(symbol, card);
		}

		// Cleanup cards whose symbol was removed from the watchlist
		for (java.util.Map.Entry<String, com.zalronix.chart.simple.OneClickTradePanel> old : quickCards.entrySet()) {
			// Only cards whose symbol left the watchlist are cleaned up; exceptions are swallowed
			// so one failing cleanup cannot abort the rebuild.
			if (!next.containsKey(old.getKey())) {
				try {
					old.getValue().cleanup();
				} catch (Exception ignore) {
				}
			}
		}

		// quickCards is final, so its contents are replaced in place rather than the map being
		// reassigned.
		quickCards.clear();
		quickCards.putAll(next);

		// Wrap each card in a labeled header and add to the grid
		java.util.List<Node> wrapped = new java.util.ArrayList<>();
		for (java.util.Map.Entry<String, com.zalronix.chart.simple.OneClickTradePanel> e : next.entrySet()) {
			wrapped.add(wrapWithSymbolHeader(e.getKey(), e.getValue()));
		}

		// setAll swaps the whole grid in one step; reused cards are placed into new header
		// wrappers, and JavaFX removes them from their old parents when they are added.
		oneClickPane.getChildren().setAll(wrapped);

		// Immediately paint latest known prices into the newly built cards
		for (MarketWatchItem item : items) {
			com.zalronix.chart.simple.OneClickTradePanel card = quickCards.get(item.getSymbol());
			if (card != null && item.getBid() > 0 && item.getAsk() > 0) {
				card.updatePrices(item.getBid(), item.getAsk());
			}
		}

		System.out.println("🧩 One Click Trading grid rebuilt: " + symbols.size() + " symbol(s)");
	}

	private Node wrapWithSymbolHeader(String symbol,
			com.zalronix.chart.simple.OneClickTradePanel card)
	{
		javafx.scene.control.Label header = new javafx.scene.control.Label(symbol);
		// The unbounded max width lets the header stretch across the card. Top-only rounded
		// corners and no bottom border make it join the card stacked directly below with zero
		// spacing.
		header.setMaxWidth(Double.MAX_VALUE);
		header.setStyle("-fx-font-size: 11px;"
				+ "-fx-font-weight: bold;"
				+ "-fx-text-fill: #333333;"
				+ "-fx-background-color: #E8E8E8;"
				+ "-fx-padding: 3 6 3 6;"
				+ "-fx-border-color: #CCCCCC;"
				+ "-fx-border-width: 1 1 0 1;"
				+ "-fx-background-radius: 3 3 0 0;"
				+ "-fx-border-radius: 3 3 0 0;");

		VBox wrapper = new VBox(0, header, card);
		wrapper.setStyle("-fx-background-color: transparent;");
		return wrapper;
	}

	private void startTickComboWatcher() {
		// The field stays set after the timer stops itself, so later calls never start a second or
		// new watcher.
		if (tickChartTimer != null) {
			return; // already running
		}

		tickChartTimer = new javafx.animation.AnimationTimer() {
			private long lastUpdate = 0;
			// AnimationTimer passes nanoseconds; 500_000_000 ns is 500 ms, so frames arriving
			// sooner return at once.
			private static final long CHECK_INTERVAL = 500_000_000L; // 500ms

			@Override
			public void handle(long now) {
				// lastUpdate starts at 0, so the first frame always passes this check.
				if (now - lastUpdate < CHECK_INTERVAL) {
					return;
				}
				lastUpdate = now;

				if (tickSymbolComboBox == null) {
					stop();
					return;
				}
				// If marketData now has items but combo is empty → fill it
				if (tickSymbolComboBox.getItems().isEmpty()) {
					refreshTickChartSymbols();
				} else {
					stop(); // Combo is populated — no longer needed
				}
			}
		};
		tickChartTimer.start();
	}

	/**
	 * Push a single tick price into the bounded series, update the bid/ask/spread
	 * labels and redraw the tick chart.
	 */
	private void pushTickChartPrice(double bid, double ask, long timestamp) {
		// NaN fails bid <= 0 and infinity passes it, so the second check is needed to reject both.
		if (bid <= 0 || ask <= 0)
			return;
		if (Double.isNaN(bid) || Double.isInfinite(bid) || Double.isNaN(ask) || Double.isInfinite(ask))
			return;
		// Canvas + JavaFX properties are FX-thread-only
		if (!Platform.isFxApplicationThread()) {
			// Re-enters with the same arguments on the FX thread; repeating the validation there
			// is harmless.
			Platform.runLater(() -> pushTickChartPrice(bid, ask, timestamp));
			return;
		}

		tickCurrentBid = bid;
		tickCurrentAsk = ask;

		// Append to bounded series (oldest dropped once past MAX_TICKS)
		tickBidSeries.add(bid);
		tickAskSeries.add(ask);
		// A zero or negative timestamp is replaced with the current time.
		tickTimeSeries.add(timestamp > 0 ? timestamp : System.currentTimeMillis());
		// Each call adds one entry per series, so these loops usually remove at most one, e.g. 121
		// entries drop to 120.
		while (tickBidSeries.size() > MAX_TICKS)
			tickBidSeries.remove(0);
		while (tickAskSeries.size() > MAX_TICKS)
			tickAskSeries.remove(0);
		while (tickTimeSeries.size() > MAX_TICKS)
			tickTimeSeries.remove(0);

		int decimals = getDecimalPlaces(tickChartSymbol);
		// With 5 decimals the pattern is "%.5f", so a bid of 1.083451 shows as 1.08345; the spread
		// is shown rounded to a whole number by "%.0f".
		String priceFormat = "%." + decimals + "f";
		if (tickBidLabel != null)
			tickBidLabel.setText(String.format(priceFormat, bid));
		if (tickAskLabel != null)
			tickAskLabel.setText(String.format(priceFormat, ask));
		if (tickSpreadLabel != null)
			tickSpreadLabel.setText(String.format("%.0f", calculateSpread(bid, ask, decimals)));

		// Redraws on every accepted tick.
		drawTickChart();
	}

	/**
	 * Pulls the latest bid/ask for the selected tick-chart symbol from the live
	 * price cache and pushes it once.
	 */
	private void updateTickChartPrices() {
		if (tickChartSymbol == null) {
			return;
		}
		// Element 0 is taken as bid and element 1 as ask. A null array or any non-positive price
		// pushes nothing, and the time used is the moment of this call.
		double[] prices = getPricesForSymbol(tickChartSymbol);
		if (prices != null && prices[0] > 0 && prices[1] > 0) {
			pushTickChartPrice(prices[0], prices[1], System.currentTimeMillis());
		}
	}

}
