/*
 * Shows one price chart for a symbol and timeframe in JavaFX panes: candles come from the history
 * cache and a background load, then live quotes and feed candles change the newest bars. Each
 * change ends in requestRedraw, which coalesces into one redrawChart on the FX thread. That pass
 * fits the price range, has the render coordinator paint the grid, volumes, candles and axes, then
 * draws bar or line charts, trade levels, indicators, the overlay and drawings on their own canvas
 * layers. The mapping from bars to pixels rests on the plot width, the bar count and the scroll
 * offset from the horizontal zoom manager, and the layers drawn here share xForIndex and
 * getYForPrice so they line up. initialize must run first; redrawChart does nothing until it has.
 */
package com.zalronix.chart.controller;

import com.zalronix.chart.connection.ChartMarketBridge;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.drawing.DrawingObject;
import com.zalronix.chart.history.ChartDataManager;
import com.zalronix.chart.history.LocalHistoryCache;
import com.zalronix.chart.drawing.DrawingTool;
import com.zalronix.chart.depth.ChartContextMenu;
import com.zalronix.chart.depth.DataWindow;
import com.zalronix.chart.manager.ChartModeManager;
import com.zalronix.chart.manager.ChartRenderCoordinator;
import com.zalronix.chart.manager.CrosshairManager;
import com.zalronix.chart.manager.DrawingToolManager;
import com.zalronix.chart.manager.IndicatorManager;
import com.zalronix.chart.binding.IndicatorBinder;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorType;
import com.zalronix.controller.IndicatorsDialogController;
import com.zalronix.controller.ChartPropertiesDialogController;
import com.zalronix.chart.template.ChartTemplateManager;
import com.zalronix.model.ChartTemplate;
import com.zalronix.chart.manager.FullScreenManager;
import com.zalronix.chart.manager.OrderManager;
import com.zalronix.chart.manager.ShiftLineManager;
import com.zalronix.chart.manager.VerticalZoomManager;
import com.zalronix.chart.manager.ChartStyleManager;
import com.zalronix.chart.manager.CurrentPriceLineManager;
import com.zalronix.chart.manager.HorizontalZoomManager;
import com.zalronix.chart.manager.SubWindowManager;
import com.zalronix.chart.manager.TimeframeManager;
import com.zalronix.chart.renderer.BarChartRenderer;
import com.zalronix.chart.renderer.LineChartRenderer;
import com.zalronix.chart.renderer.Renderer;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chart.zoom.ChartContext;
import com.zalronix.controller.MainController;
import com.zalronix.model.ChartType;
import com.zalronix.model.Order;
import com.zalronix.model.Trade;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * One chart: its panes and canvas layers, the price/time to pixel mapping, the candles of one
 * symbol and timeframe, and the chart managers that work on them. The view is built in code inside
 * {@link #getChartRootPane()}; ChartArea.fxml only supplies that root.
 *
 * <p>Layout: the plot canvases fill the root except the time axis strip at the bottom. The price
 * axis pane lies over the right strip of the plot that the render coordinator keeps free for the
 * price labels.</p>
 */
public class ChartAreaController {

    /**
     * Room for the price labels on the right of the plot; plotWidth subtracts it and the price
     * axis pane takes it as its preferred width, so the two line up.
     */
    private static final double PRICE_AXIS_WIDTH = 70;
    /**
     * Height of the time axis strip; the plot, the price axis and the sub-window box are all
     * anchored at least this far above the bottom.
     */
    private static final double TIME_AXIS_HEIGHT = 25;

    // ===== VIEW =====
    @FXML private AnchorPane chartRootPane;
    /**
     * The plot pane; its canvases stack in the order initialize adds them, so later layers paint
     * over earlier ones.
     */
    private final Pane priceChartPane = new Pane();
    private final Pane priceAxisPane = new Pane();
    private final Pane timeAxisPane = new Pane();
    private final Canvas gridCanvas = new Canvas();
    private final Canvas volumesCanvas = new Canvas();
    private final Canvas priceCanvas = new Canvas();
    private final Canvas indicatorsCanvas = new Canvas();
    private final Canvas drawingCanvas = new Canvas();
    private final Canvas priceAxisCanvas = new Canvas();
    private final Canvas timeAxisCanvas = new Canvas();
    private final Line crosshairHorizontal = new Line();
    private final Line crosshairVertical = new Line();

    // ===== DATA =====
    private String symbol;
    /**
     * Starts as H1 and is pushed into the timeframe manager in initialize; setTimeframe keeps the
     * two in step.
     */
    private String currentTimeframe = "H1";
    /**
     * Oldest first; an index here is the index xForIndex, the indicators' value arrays and the
     * Data Window use. The live update methods change it inside Platform.runLater.
     */
    private final List<OhlcData> candles = new ArrayList<>();
    /**
     * Volatile because syncChartWithMarketData writes the quote on the caller's thread before
     * handing work to the FX thread, where redraws and the Data Window read it.
     */
    private volatile double currentBid;
    private volatile double currentAsk;

    // ===== VERTICAL SCALE (the zoom managers read and write these two by name) =====
    private double priceMin;
    /**
     * With priceMin, the price range mapped onto the canvas height; fitPriceRange sets both on
     * each redraw unless hasCustomZoom is set.
     */
    private double priceMax;
    private double verticalZoomFactor = 1.0;
    /**
     * Once true, redrawChart stops fitting the range to the visible candles and leaves priceMin
     * and priceMax as the zoom managers set them.
     */
    private boolean hasCustomZoom = false;

    // ===== DISPLAY =====
    private boolean gridVisible = true;
    private boolean volumesVisible = true;
    private boolean ohlcVisible = true;
    private boolean periodSeparatorsVisible = false;
    private boolean showTradeLines = true;
    private Color stopLossLineColor = Color.web("#F44336");
    private Color takeProfitLineColor = Color.web("#4CAF50");
    private ChartType currentChartType = ChartType.CANDLE;
    /**
     * Percent of the plot area (axis strip excluded) left empty right of the newest candle; its
     * setter clamps it to 0..50.
     */
    private double chartShiftPercentage = 0;
    /**
     * Last mouse x over the plot, returned by getCurrentMouseX.
     */
    private double currentMouseX;

    // ===== MANAGERS AND RENDERERS =====
    private final ChartStyleManager styleManager = new ChartStyleManager();
    private final TimeframeManager timeframeManager = new TimeframeManager();
    private final SubWindowManager subWindowManager = new SubWindowManager();
    private final CurrentPriceLineManager currentPriceLineManager = new CurrentPriceLineManager();
    private final ChartRenderCoordinator renderCoordinator = new ChartRenderCoordinator();
    private final ChartContext chartContext = new ChartContext();
    private HorizontalZoomManager horizontalZoomManager;
    private VerticalZoomManager verticalZoomManager;
    private CrosshairManager crosshairManager;
    private ChartModeManager chartModeManager;
    private FullScreenManager fullScreenManager;
    private OrderManager orderManager;
    private ShiftLineManager shiftLineManager;
    private ChartContextMenu contextMenu;
    private BarChartRenderer barRenderer;
    private LineChartRenderer lineRenderer;

    // ===== OBJECTS ON THE CHART =====
    private DrawingToolManager drawingToolManager;
    /**
     * Copy-on-write, so a redraw walking the list is not disturbed by dialogs adding or removing
     * indicators; IndicatorManager is handed this same list.
     */
    private final List<Indicator> indicators = new CopyOnWriteArrayList<>();
    private IndicatorManager indicatorManager;
    /** One pane below the chart for each indicator drawn in its own window. */
    private final VBox subWindowsBox = new VBox();
    /**
     * Keeps each sub-window indicator's canvas between redraws instead of building a new one each
     * time; drawIndicators drops entries for indicators no longer present.
     */
    private final Map<Indicator, Canvas> subWindowCanvases = new HashMap<>();
    /**
     * Fixed height of each sub-window pane; the plot's bottom anchor moves up by this much per
     * sub-window indicator.
     */
    private static final double SUB_WINDOW_HEIGHT = 100;
    /**
     * Open trades and pending orders whose levels drawTradeLines paints; copy-on-write like the
     * indicator list.
     */
    private final List<Trade> activeTrades = new CopyOnWriteArrayList<>();
    private final List<Order> pendingOrders = new CopyOnWriteArrayList<>();

    private MainController mainController;
    private Runnable propertiesHandler;
    private Runnable onTimeframeChanged;
    private Runnable onCandlesChanged;
    private java.util.function.Consumer<ChartTemplate> onTemplateApplied;
    private Overlay overlay;
    private ChartTemplateManager templateManager;
    private ChartDataManager.DataUpdateListener historyListener;
    /**
     * Guarded by synchronized(this); true while a redraw is queued on the FX thread and has not
     * started yet.
     */
    private boolean redrawPending = false;
    /**
     * Set by the first initialize call; redrawChart returns at once before it.
     */
    private boolean initialized = false;

    public ChartAreaController() {
    }

    /**
     * Builds the panes, canvases and managers inside the root pane. FXMLLoader calls it after
     * injecting the root; code that creates the controller itself calls it directly.
     */
    @FXML
    public void initialize() {
        // Guard so the layout, managers and handlers are built once even if both FXMLLoader and
        // code call this.
        if (initialized) return;
        initialized = true;
        // Without FXML nothing injects the root, so one is made here.
        if (chartRootPane == null) {
            chartRootPane = new AnchorPane();
        }
        mainController = MainController.getInstance();

        // Order matters: the grid at the back, the drawing canvas in front with the crosshair
        // lines over it, which is why the mouse handlers sit on the drawing canvas.
        priceChartPane.getChildren().addAll(gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas,
                drawingCanvas, crosshairHorizontal, crosshairVertical);
        priceAxisPane.getChildren().add(priceAxisCanvas);
        timeAxisPane.getChildren().add(timeAxisCanvas);
        crosshairHorizontal.setVisible(false);
        crosshairVertical.setVisible(false);
        // The lines lie over the drawing canvas; mouse transparency keeps presses and moves going
        // to the canvas below.
        crosshairHorizontal.setMouseTransparent(true);
        crosshairVertical.setMouseTransparent(true);

        AnchorPane.setTopAnchor(priceChartPane, 0.0);
        AnchorPane.setLeftAnchor(priceChartPane, 0.0);
        AnchorPane.setRightAnchor(priceChartPane, 0.0);
        // Anchored above the time axis; drawIndicators later raises this bottom anchor to make
        // room for sub-windows.
        AnchorPane.setBottomAnchor(priceChartPane, TIME_AXIS_HEIGHT);
        // The axis pane shares the plot's top and bottom anchors but only its right edge, so with
        // its preferred width it covers the plot's right strip.
        AnchorPane.setTopAnchor(priceAxisPane, 0.0);
        AnchorPane.setRightAnchor(priceAxisPane, 0.0);
        AnchorPane.setBottomAnchor(priceAxisPane, TIME_AXIS_HEIGHT);
        priceAxisPane.setPrefWidth(PRICE_AXIS_WIDTH);
        AnchorPane.setLeftAnchor(timeAxisPane, 0.0);
        AnchorPane.setRightAnchor(timeAxisPane, 0.0);
        AnchorPane.setBottomAnchor(timeAxisPane, 0.0);
        timeAxisPane.setPrefHeight(TIME_AXIS_HEIGHT);
        // The sub-window box sits right above the time axis, in the space drawIndicators frees by
        // raising the plot's bottom anchor.
        AnchorPane.setLeftAnchor(subWindowsBox, 0.0);
        AnchorPane.setRightAnchor(subWindowsBox, 0.0);
        AnchorPane.setBottomAnchor(subWindowsBox, TIME_AXIS_HEIGHT);
        // Added last, the price axis pane paints over the plot's right strip.
        chartRootPane.getChildren().addAll(priceChartPane, subWindowsBox, timeAxisPane, priceAxisPane);
        // A zero minimum lets the chart shrink with its window instead of holding on to the
        // canvases' size.
        chartRootPane.setMinSize(0, 0);
        priceChartPane.setMinSize(0, 0);

        // The five plot layers follow the pane size, so they always cover the same area and share
        // one coordinate system.
        for (Canvas c : new Canvas[]{gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas, drawingCanvas}) {
            c.widthProperty().bind(priceChartPane.widthProperty());
            c.heightProperty().bind(priceChartPane.heightProperty());
        }
        priceAxisCanvas.widthProperty().bind(priceAxisPane.widthProperty());
        priceAxisCanvas.heightProperty().bind(priceAxisPane.heightProperty());
        timeAxisCanvas.widthProperty().bind(timeAxisPane.widthProperty());
        timeAxisCanvas.heightProperty().bind(timeAxisPane.heightProperty());
        // Any size change of the plot pane queues a redraw, including the ones drawIndicators
        // causes by moving its bottom anchor.
        priceChartPane.widthProperty().addListener((o, a, b) -> forceRedrawOnResize());
        priceChartPane.heightProperty().addListener((o, a, b) -> forceRedrawOnResize());

        renderCoordinator.initialize(gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas,
                drawingCanvas, timeAxisCanvas, priceAxisCanvas, styleManager, timeframeManager);
        // Starting padding is the axis width; redrawChart resets it on each pass to include the
        // chart shift.
        renderCoordinator.setRightPaddingForYAxis(PRICE_AXIS_WIDTH);
        // Both renderers draw on the candle layer and get their width and height with each render
        // call, so zero sizes do here.
        barRenderer = new BarChartRenderer(priceCanvas.getGraphicsContext2D(), 0, 0);
        lineRenderer = new LineChartRenderer(priceCanvas.getGraphicsContext2D(), 0, 0);
        currentPriceLineManager.initialize(priceCanvas, priceAxisCanvas);
        // The timeframe manager learns the timeframe before the zoom and crosshair managers are
        // built on top of it.
        timeframeManager.setTimeframe(currentTimeframe);

        // The price axis zooms vertically; wheel, drag and keys on the plot zoom and scroll in time.
        verticalZoomManager = new VerticalZoomManager(this);
        verticalZoomManager.initialize();
        horizontalZoomManager = new HorizontalZoomManager(this);
        horizontalZoomManager.initialize(priceChartPane);

        crosshairManager = new CrosshairManager();
        crosshairManager.initialize(crosshairHorizontal, crosshairVertical, priceAxisCanvas, timeAxisCanvas, priceChartPane);
        // The crosshair asks for a normal coalesced redraw when its axis labels need repainting.
        crosshairManager.setAxisRerenderCallback(this::requestRedraw);
        crosshairManager.setTimeframeManager(timeframeManager);
        // The crosshair starts off; the middle button or showCrosshairLines turns it on.
        crosshairManager.disable();
        chartModeManager = new ChartModeManager(this);
        fullScreenManager = new FullScreenManager(this);
        orderManager = new OrderManager(this);
        drawingToolManager = new DrawingToolManager(this);
        // The indicator manager works on the same list object the redraw walks.
        indicatorManager = new IndicatorManager(indicators, this);
        indicatorManager.setMainController(mainController);
        shiftLineManager = new ShiftLineManager(this);
        shiftLineManager.initialize();
        contextMenu = new ChartContextMenu(this);
        templateManager = new ChartTemplateManager(this);

        // Moves record the x for getCurrentMouseX, feed the crosshair and update the Data Window
        // with the bar under the mouse.
        drawingCanvas.addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
            currentMouseX = e.getX();
            crosshairManager.handleMouseMoveEvent(e);
            showInDataWindow(e.getX());
        });
        drawingCanvas.addEventHandler(MouseEvent.MOUSE_EXITED, crosshairManager::handleMouseExitedEvent);
        drawingCanvas.addEventHandler(MouseEvent.MOUSE_PRESSED, this::handleChartPressed);
        // A drag either extends the drawing being made or moves the drawing picked in
        // handleChartPressed; otherwise it is left unconsumed.
        drawingCanvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (drawingToolManager.isCurrentlyDrawing()) {
                drawingToolManager.updateDrawing(e);
                e.consume();
            } else if (movingDrawing != null) {
                movingDrawing.onMouseDragged(e);
                requestRedraw();
                e.consume();
            }
        });
        // Release ends the same two cases; movingDrawing is cleared so a later drag does not move
        // that drawing again.
        drawingCanvas.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (drawingToolManager.isCurrentlyDrawing()) {
                drawingToolManager.finishDrawing(e);
                e.consume();
            } else if (movingDrawing != null) {
                movingDrawing.onMouseReleased(e);
                movingDrawing = null;
                requestRedraw();
                e.consume();
            }
        });
        // A filter on the root sees Delete before any child does, wherever focus is inside the
        // chart; handleChartPressed puts focus on the plot so the key arrives here.
        chartRootPane.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.DELETE) {
                drawingToolManager.deleteSelectedDrawing();
            }
        });
        // Until a style or template is applied, the background is the style manager's default.
        applyBackground();
    }

    /** The Data Window (View menu) shows the bar under the mouse of whichever chart it is over. */
    private static volatile DataWindow dataWindow;

    /**
     * One Data Window serves all charts; null stops the updates.
     */
    public static void setDataWindow(DataWindow window) {
        dataWindow = window;
    }

    private void showInDataWindow(double x) {
        // Read once into a local so a concurrent setDataWindow cannot change it between the checks
        // and the calls.
        DataWindow dw = dataWindow;
        if (dw == null || !dw.isShowing() || candles.isEmpty()) return;
        // The bar nearest the mouse: with 7.056 px slots, an x 3 px left of a slot centre still
        // rounds to that bar.
        int i = (int) Math.round(indexForX(x));
        // Outside the loaded candles, such as in the chart shift area, nothing is shown.
        if (i < 0 || i >= candles.size()) return;
        OhlcData bar = candles.get(i);
        List<String> values = new ArrayList<>();
        for (Indicator ind : indicators) {
            for (int line = 0; line < ind.getLineCount(); line++) {
                double[] v = ind.getValues(line);
                // Indicator arrays are indexed like the candles; indexes past an array's end and
                // NaN entries are left out.
                if (i < v.length && !Double.isNaN(v[i])) {
                    values.add(ind.getName() + " " + ind.getLineName(line) + ": " + String.format("%.5f", v[i]));
                }
            }
        }
        dw.setTitle("Data Window - " + symbol + "," + currentTimeframe);
        // Decimal places are only set when the market watch instance exists.
        MarketWatchAreaController watch = MarketWatchAreaController.getInstance();
        if (watch != null) dw.setDecimals(watch.getDecimalPlaces(symbol));
        // The spread is ask minus bid, floored at 0, so it reads 0 before any quote arrives.
        dw.setValues(bar.getTime(), bar.getOpen(), bar.getHigh(), bar.getLow(), bar.getClose(),
                bar.getVolume(), Math.max(0, currentAsk - currentBid), values);
    }

    /** The drawing being dragged with the mouse. */
    private DrawingTool movingDrawing;

    /**
     * Right button: the menu of the trend line under the mouse, else the chart's context menu.
     * Middle button: crosshair on and off. Left button: starts the drawing tool in hand, or selects
     * (double click: edits) the drawing under the mouse.
     */
    private void handleChartPressed(MouseEvent e) {
        // Focus on the plot lets the Delete filter on the root pane receive key presses after a
        // click.
        priceChartPane.requestFocus();
        if (e.getButton() == MouseButton.SECONDARY) {
            // The right button is checked before the drawing mode, so a context menu opens even
            // while a tool is in hand.
            if (drawingToolManager.selectDrawingAt(e.getX(), e.getY())
                    && drawingToolManager.getSelectedDrawing().orElse(null) instanceof com.zalronix.chart.drawing.TrendLineTool line) {
                line.showContextMenu(e.getScreenX(), e.getScreenY());
            } else {
                contextMenu.show(drawingCanvas, e.getScreenX(), e.getScreenY());
            }
            e.consume();
            return;
        }
        if (e.getButton() == MouseButton.MIDDLE) {
            chartModeManager.toggleCrosshair();
            e.consume();
            return;
        }
        // In drawing mode a left press starts the new drawing; the drag and release handlers then
        // pass events to the drawing manager.
        if (drawingToolManager.isInDrawingMode()) {
            drawingToolManager.startDrawing(e);
            requestRedraw();
            e.consume();
            return;
        }
        if (e.getClickCount() == 2) {
            drawingToolManager.handleDoubleClick(e);
        } else if (drawingToolManager.selectDrawingAt(e.getX(), e.getY())) {
            movingDrawing = drawingToolManager.getSelectedDrawing().orElse(null);
            if (movingDrawing != null) {
                movingDrawing.onMousePressed(e);
                e.consume();
            }
        } else {
            // A press on empty chart drops the selection.
            drawingToolManager.clearSelection();
        }
        requestRedraw();
    }

    // ===================== PANES AND CANVASES =====================

    public AnchorPane getChartRootPane() { return chartRootPane; }
    public Pane getPriceChartPane() { return priceChartPane; }
    /**
     * Alias of getPriceChartPane.
     */
    public Pane getChartPane() { return priceChartPane; }
    public Pane getPriceAxisPane() { return priceAxisPane; }
    public Canvas getPriceCanvas() { return priceCanvas; }
    /**
     * The top layer, where drawings are painted and the mouse handlers sit.
     */
    public Canvas getChartCanvas() { return drawingCanvas; }
    /**
     * Plot height in pixels, the height every price mapping here uses.
     */
    public double getChartHeight() { return priceCanvas.getHeight(); }
    public double getCurrentMouseX() { return currentMouseX; }
    public ChartStyleManager getStyleManager() { return styleManager; }
    public MainController getMainController() { return mainController; }

    public void setChartCursor(Cursor cursor) {
        drawingCanvas.setCursor(cursor);
    }

    /**
     * Alias of setChartCursor.
     */
    public void updateCursor(Cursor cursor) {
        setChartCursor(cursor);
    }

    // ===================== VIEWPORT =====================

    private double plotWidth() {
        // Example: canvas 870 px and 10 % shift give shift = 800 × 0.10 = 80 and plot = 870 − 70 −
        // 80 = 720 px. The floor of 1 keeps the width positive on a tiny canvas.
        double shift = (priceCanvas.getWidth() - PRICE_AXIS_WIDTH) * chartShiftPercentage / 100.0;
        return Math.max(1, priceCanvas.getWidth() - PRICE_AXIS_WIDTH - shift);
    }

    private int visibleBars() {
        // Before the horizontal zoom manager exists, 100 bars; never below 1, so the slot width
        // stays finite.
        return Math.max(1, horizontalZoomManager != null ? horizontalZoomManager.getVisibleCandles() : 100);
    }

    /** Index one past the newest candle shown. */
    private int viewEnd() {
        // The scroll offset counts bars back from the newest; it is capped so at least one candle
        // stays in view.
        int offset = horizontalZoomManager != null ? horizontalZoomManager.getScrollOffset() : 0;
        // Example with 500 candles: offset 50 gives 450; offset 600 is capped at 499 and gives 1;
        // with no candles the result is 0.
        return Math.max(0, candles.size() - Math.min(offset, Math.max(0, candles.size() - 1)));
    }

    private int viewStart() {
        // Example: viewEnd 450 with 100 bars gives 350, so candles 350..449 are shown; with fewer
        // candles than bars the view starts at 0.
        return Math.max(0, viewEnd() - visibleBars());
    }

    /** Width of one candle slot, as the candle renderer lays them out. */
    public double getCandleWidth() {
        // Slots fill 98 % of the plot; 720 px and 100 bars give 7.056 px.
        return plotWidth() * 0.98 / visibleBars();
    }

    /** Centre x of the candle at (possibly fractional) index. Candles are laid out from the right edge. */
    private double xForIndex(double index) {
        double slot = getCandleWidth();
        // The newest shown candle (viewEnd − 1) lands at plotWidth − slot/2, the centre of the
        // last slot at the plot's right edge: 720 − 3.528 = 716.472. Each bar further back moves
        // one slot left, and fractional or out-of-range indexes extrapolate the same way.
        return plotWidth() - (viewEnd() - index) * slot + slot / 2.0;
    }

    private double indexForX(double x) {
        double slot = getCandleWidth();
        // Inverse of xForIndex: viewEnd 450, plot 720, slot 7.056 and x 716.472 give 449. The
        // result is fractional; callers round it.
        return viewEnd() - (plotWidth() - x + slot / 2.0) / slot;
    }

    public long timeframeMinutes() {
        // Minutes per bar, at least 1 so the time conversions never divide by zero.
        return Math.max(1, timeframeManager.getMinutesPerCandle());
    }

    public double getXForDateTime(LocalDateTime dateTime) {
        if (dateTime == null || candles.isEmpty()) return 0;
        LocalDateTime first = candles.get(0).getTime();
        LocalDateTime last = candles.get(candles.size() - 1).getTime();
        double index;
        // Before the first candle, and after the last, time converts at one bar per timeframe
        // period; on H1, three hours before the first candle is index −3.
        if (!dateTime.isAfter(first)) {
            index = -(double) ChronoUnit.MINUTES.between(dateTime, first) / timeframeMinutes();
        } else if (!dateTime.isBefore(last)) {
            index = candles.size() - 1 + (double) ChronoUnit.MINUTES.between(last, dateTime) / timeframeMinutes();
        } else {
            // Binary search for the last candle at or before the time; mid rounds up so lo = mid
            // still moves when hi = lo + 1.
            int lo = 0, hi = candles.size() - 1;
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (candles.get(mid).getTime().isAfter(dateTime)) hi = mid - 1; else lo = mid;
            }
            LocalDateTime t = candles.get(lo).getTime();
            // Inside a candle the offset is a fraction of a bar capped below 1, so a time in a gap
            // after that candle stays in its slot instead of running into the next one. Example on
            // H1: candle at 10:00, time 10:30, index lo + 0.5.
            index = lo + Math.min(0.999, (double) ChronoUnit.MINUTES.between(t, dateTime) / timeframeMinutes());
        }
        return xForIndex(index);
    }

    public LocalDateTime getDateTimeForX(double x) {
        // With no candles there is nothing to map, so the current time comes back.
        if (candles.isEmpty()) return LocalDateTime.now();
        int index = (int) Math.round(indexForX(x));
        if (index < 0) {
            // Left of the first candle the time runs back one period per bar; index −3 on H1 is
            // 180 minutes before the first candle.
            return candles.get(0).getTime().minusMinutes(-index * timeframeMinutes());
        }
        if (index >= candles.size()) {
            // Right of the last candle the same runs forward; two bars past the last on M15 adds
            // 30 minutes.
            return candles.get(candles.size() - 1).getTime()
                    .plusMinutes((index - candles.size() + 1) * timeframeMinutes());
        }
        return candles.get(index).getTime();
    }

    public double getYForPrice(double price) {
        double range = priceMax - priceMin;
        if (range <= 0) return 0;
        double h = priceCanvas.getHeight();
        // Canvas y grows downward, so priceMax is at the top and priceMin at the bottom: with
        // 1.1000..1.1100 on 500 px, 1.1050 lands at 250. A zero or negative range gives 0.
        return h - (price - priceMin) * h / range;
    }

    public double getPriceForY(double y) {
        double h = priceCanvas.getHeight();
        // Inverse of getYForPrice; with zero height it falls back to priceMin.
        if (h <= 0) return priceMin;
        return priceMin + (h - y) * (priceMax - priceMin) / h;
    }

    public double getPixelsPerMinute() {
        // For 7.056 px per H1 bar this is 0.1176 px per minute.
        return getCandleWidth() / timeframeMinutes();
    }

    public double getPixelsPerPriceUnit() {
        double range = priceMax - priceMin;
        // 500 px over a 0.0110 range is about 45454.5 px per unit; with no range, 1.
        return range > 0 ? priceCanvas.getHeight() / range : 1;
    }

    public double getMinPrice() { return priceMin; }
    public double getMaxPrice() { return priceMax; }
    public double getVerticalZoomFactor() { return verticalZoomFactor; }
    public void setVerticalZoomFactor(double factor) { this.verticalZoomFactor = factor; }
    /**
     * While true, redrawChart leaves priceMin and priceMax as the zoom managers set them.
     */
    public void setHasCustomZoom(boolean custom) { this.hasCustomZoom = custom; }

    public void zoomIn() {
        if (horizontalZoomManager != null) horizontalZoomManager.zoomIn();
        // The redraw is direct; off the FX thread redrawChart turns it into requestRedraw.
        redrawChart();
    }

    public void zoomOut() {
        if (horizontalZoomManager != null) horizontalZoomManager.zoomOut();
        redrawChart();
    }

    public void updateViewportToLatest() {
        // Scroll offset back to the newest candle, then a queued redraw.
        if (horizontalZoomManager != null) horizontalZoomManager.scrollToEnd();
        requestRedraw();
    }

    public void setChartShiftPercentage(double percentage) {
        // Clamped to 0..50; it takes effect on the next redraw.
        this.chartShiftPercentage = Math.max(0, Math.min(50, percentage));
    }

    /** Chart shift on or off: room right of the last candle, its width set by dragging the shift badge. */
    public void setChartShiftEnabled(boolean enabled) {
        // Turning the shift off also drops the stored percentage, so the plot gets its full width
        // back.
        if (!enabled) chartShiftPercentage = 0;
        shiftLineManager.setEnabled(enabled);
        requestRedraw();
    }

    public boolean isChartShiftEnabled() { return shiftLineManager.isEnabled(); }

    /** Auto scroll: a new candle brings the view back to the latest candles. */
    public void setAutoScrollEnabled(boolean enabled) {
        // The zoom manager is created in initialize, which must have run first.
        if (enabled) horizontalZoomManager.enableAutoScroll(); else horizontalZoomManager.disableAutoScroll();
    }

    public boolean isAutoScrollEnabled() { return horizontalZoomManager.isAutoScroll(); }

    // ===================== DRAWING THE CHART =====================

    /** Coalesces redraw requests from any thread into one redraw on the FX thread. */
    public void requestRedraw() {
        // Only the first request sets the flag and schedules work; later ones before it runs
        // return at once, so a burst of ticks yields one redraw.
        synchronized (this) {
            if (redrawPending) return;
            redrawPending = true;
        }
        Platform.runLater(() -> {
            synchronized (this) {
                // The flag is cleared before drawing, so a request arriving during the redraw
                // schedules one more pass instead of being lost.
                redrawPending = false;
            }
            redrawChart();
        });
    }

    /**
     * Both are plain aliases of redrawChart.
     */
    public void updateChart() { redrawChart(); }
    public void refreshChart() { redrawChart(); }

    public void forceRedrawOnResize() {
        // Sub-windows are told of the new size before the redraw is queued.
        subWindowManager.onResize();
        requestRedraw();
    }

    public void redrawChart() {
        // Canvas work belongs on the FX thread; calls from other threads are rerouted through
        // requestRedraw.
        if (!Platform.isFxApplicationThread()) {
            requestRedraw();
            return;
        }
        if (!initialized) return;
        applyBackground();
        List<OhlcData> visible = getVisibleCandles();
        // Auto-fit only while the user has not set the vertical zoom by hand.
        if (!hasCustomZoom) {
            fitPriceRange(visible);
        }
        renderCoordinator.setShowGrid(gridVisible);
        renderCoordinator.setShowVolume(volumesVisible);
        ChartType type = currentChartType;
        // Types other than BAR and LINE are drawn as candles by the coordinator; BAR and LINE are
        // drawn further down with this class's renderers.
        boolean candlesType = type != ChartType.BAR && type != ChartType.LINE;
        renderCoordinator.setShowCandles(candlesType);
        // Canvas width less plot width is the axis strip plus the chart shift, so the
        // coordinator's layout matches xForIndex.
        renderCoordinator.setRightPaddingForYAxis(priceCanvas.getWidth() - plotWidth());
        // A hidden grid or volume layer is wiped here so it stays blank while its switch is off.
        if (!gridVisible) clear(gridCanvas);
        if (!volumesVisible) clear(volumesCanvas);
        renderCoordinator.render(visible, priceMin, priceMax, 0, visible.size(), visibleBars(),
                symbol + "," + currentTimeframe, currentTimeframe);
        // Drawn after the coordinator so the separators sit on the grid layer it has just painted.
        if (periodSeparatorsVisible) drawPeriodSeparators();
        if (!candlesType && !visible.isEmpty() && priceMax > priceMin) {
            GraphicsContext gc = priceCanvas.getGraphicsContext2D();
            // The candle layer is wiped and the bar or line renderer draws the same bars on it.
            gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());
            Renderer r = type == ChartType.BAR ? barRenderer : lineRenderer;
            // The candles' slots: getCandleWidth() each, the last one ending at the plot's right edge.
            double w = visible.size() * getCandleWidth();
            r.render(gc, visible, 0, visible.size(), w, priceCanvas.getHeight(), priceMin, priceMax,
                    priceMax - priceMin, visible.size(), 0, plotWidth() - w, null, null, styleManager.getWickColor());
        }
        currentPriceLineManager.setChartParameters(priceMin, priceMax, priceCanvas.getHeight());
        // The bid/ask lines appear only once a quote has arrived.
        if (currentBid > 0) currentPriceLineManager.draw();
        // Trade lines go on the candle layer after the bar/line redraw, which would otherwise wipe
        // them.
        drawTradeLines();
        drawObjects();
        // The crosshair gets the same range, plot width and bar count, so its price and time
        // labels match the picture.
        crosshairManager.updateChartContext(visible, priceMin, priceMax, plotWidth(), priceCanvas.getHeight(), visibleBars());
        crosshairManager.redrawBadges();
        chartContext.setChartWidth(plotWidth());
        chartContext.setChartHeight(priceCanvas.getHeight());
        chartContext.setMinMaxPrice(priceMin, priceMax);
        chartContext.setCandleWidth(getCandleWidth());
        // With no visible candles the context keeps its previous time range.
        if (!visible.isEmpty()) {
            chartContext.setMinMaxTime(visible.get(0).getTime(), visible.get(visible.size() - 1).getTime());
        }
        shiftLineManager.onChartResize();
        subWindowManager.redrawAll();
    }

    private void drawTradeLines() {
        if (!showTradeLines) return;
        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        double w = plotWidth();
        gc.setLineWidth(1);
        // Every level is dashed 4 on 4; the dashes are reset at the end so later strokes on this
        // layer are solid.
        gc.setLineDashes(4, 4);
        for (Trade t : activeTrades) {
            // Open prices are drawn green for trades and orange for pending orders, across the
            // plot width only, not under the price axis.
            double y = getYForPrice(t.getOpenPrice());
            gc.setStroke(Color.GREEN);
            gc.strokeLine(0, y, w, y);
            drawTradeLevel(gc, t.getSl(), stopLossLineColor, "SL", w);
            drawTradeLevel(gc, t.getTp(), takeProfitLineColor, "TP", w);
        }
        for (Order o : pendingOrders) {
            double y = getYForPrice(o.getPrice());
            gc.setStroke(Color.ORANGE);
            gc.strokeLine(0, y, w, y);
            drawTradeLevel(gc, o.getStopLoss(), stopLossLineColor, "SL", w);
            drawTradeLevel(gc, o.getTakeProfit(), takeProfitLineColor, "TP", w);
        }
        gc.setLineDashes();
    }

    /** An S/L or T/P line (none at 0), tagged at its left end as in the chart properties' preview. */
    private void drawTradeLevel(GraphicsContext gc, double price, Color color, String tag, double w) {
        // A price of zero or less means the level is not set.
        if (price <= 0) return;
        double y = getYForPrice(price);
        gc.setStroke(color);
        gc.strokeLine(0, y, w, y);
        gc.setFill(color);
        // The tag sits 4 px from the left edge, 3 px above its line.
        gc.fillText(tag, 4, y - 3);
    }

    private void drawObjects() {
        // Both overlay layers are wiped and painted again on each redraw.
        clear(indicatorsCanvas);
        drawIndicators();
        GraphicsContext gc = drawingCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, drawingCanvas.getWidth(), drawingCanvas.getHeight());
        drawingToolManager.drawAll(gc);
    }

    /**
     * Works out each indicator on the candles and draws it over the candles, or in its own pane
     * below the chart, scaled to its values in view.
     */
    private void drawIndicators() {
        // Inclusive range of bars in view; to < from when there are no candles, and then nothing
        // is drawn over the candles.
        int from = viewStart();
        int to = viewEnd() - 1;
        List<Indicator> subs = new ArrayList<>();
        GraphicsContext ig = indicatorsCanvas.getGraphicsContext2D();
        for (Indicator ind : indicators) {
            // Recalculated over all candles, not only those in view, so each value array lines up
            // with candle indexes.
            ind.calculate(candles);
            if (ind.getType() == IndicatorType.SUB_WINDOW) {
                subs.add(ind);
            } else if (to >= from) {
                ind.draw(ig, from, to, i -> xForIndex(i), this::getYForPrice, getCandleWidth());
            }
        }
        if (overlay != null && to >= from) {
            // The overlay comes after the indicators, on the same layer.
            overlay.draw(ig, from, to, i -> xForIndex(i), this::getYForPrice, getCandleWidth());
        }
        // Canvases of indicators that were removed or are no longer SUB_WINDOW are dropped; the
        // box is refilled in indicator-list order.
        subWindowCanvases.keySet().retainAll(subs);
        subWindowsBox.getChildren().clear();
        for (Indicator ind : subs) {
            Canvas c = subWindowCanvases.computeIfAbsent(ind, k -> {
                // Width follows the box; height stays SUB_WINDOW_HEIGHT.
                Canvas nc = new Canvas(0, SUB_WINDOW_HEIGHT);
                nc.widthProperty().bind(subWindowsBox.widthProperty());
                return nc;
            });
            subWindowsBox.getChildren().add(c);
            GraphicsContext g = c.getGraphicsContext2D();
            g.clearRect(0, 0, c.getWidth(), c.getHeight());
            g.setStroke(styleManager.getGridColor());
            // A separator along the pane's top edge, at y 0.5 so it covers one pixel row.
            g.strokeLine(0, 0.5, c.getWidth(), 0.5);
            if (to < from) continue;
            // Each pane scales to its own indicator's values in view, not to the price range.
            double min = ind.getMinValue(from, to);
            double max = ind.getMaxValue(from, to);
            // A flat series gets a range of 1 so the scaling never divides by zero.
            double range = max > min ? max - min : 1;
            double h = c.getHeight() - 6;
            // The mapping keeps 3 px free at top and bottom: in a 100 px pane h is 94, the minimum
            // maps to y 97 and the maximum to y 3.
            ind.draw(g, from, to, i -> xForIndex(i), v -> 3 + h - (v - min) * h / range, getCandleWidth());
            g.setFill(styleManager.getAxisTextColor());
            g.fillText(ind.getName(), 4, 14);
        }
        // Two sub-window indicators put the plot's bottom at 25 + 2 × 100 = 225 px.
        double bottom = TIME_AXIS_HEIGHT + subs.size() * SUB_WINDOW_HEIGHT;
        // Written only when it differs, so a redraw with an unchanged count leaves the layout
        // alone.
        if (AnchorPane.getBottomAnchor(priceChartPane) != bottom) {
            AnchorPane.setBottomAnchor(priceChartPane, bottom);
            AnchorPane.setBottomAnchor(priceAxisPane, bottom);
        }
    }

    private void clear(Canvas c) {
        c.getGraphicsContext2D().clearRect(0, 0, c.getWidth(), c.getHeight());
    }

    /** A dashed line on the grid layer before each bar that begins a new day (a new month on D1 and longer). */
    private void drawPeriodSeparators() {
        GraphicsContext gc = gridCanvas.getGraphicsContext2D();
        gc.setStroke(styleManager.getGridColor().darker());
        gc.setLineWidth(1);
        gc.setLineDashes(2, 3);
        // Timeframes of a day (1440 minutes) or longer mark changes of month; shorter ones mark
        // changes of day.
        boolean monthly = timeframeMinutes() >= 1440;
        // Starts at index 1 at least, since each bar is compared with the bar before it.
        for (int i = Math.max(1, viewStart()); i < viewEnd(); i++) {
            LocalDate prev = candles.get(i - 1).getTime().toLocalDate(), day = candles.get(i).getTime().toLocalDate();
            if (monthly ? !YearMonth.from(prev).equals(YearMonth.from(day)) : !prev.equals(day)) {
                // i − 0.5 is the boundary between the two bars' slots; rounding and adding 0.5
                // lays a 1 px line on a whole pixel.
                double x = Math.round(xForIndex(i - 0.5)) + 0.5;
                gc.strokeLine(x, 0, x, gridCanvas.getHeight());
            }
        }
        gc.setLineDashes();
    }

    private void fitPriceRange(List<OhlcData> visible) {
        // The start values let the first candle set both bounds; lo > hi afterwards means the list
        // was empty.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (OhlcData c : visible) {
            lo = Math.min(lo, c.getLow());
            hi = Math.max(hi, c.getHigh());
        }
        if (lo > hi) {
            // No candles: the bid gives a flat range; with no bid either, the previous range
            // stays.
            if (currentBid > 0) { lo = currentBid; hi = currentBid; } else return;
        }
        // 5 % padding on each side: 1.1000..1.1100 becomes 1.0995..1.1105.
        double pad = (hi - lo) * 0.05;
        // A flat range gets 0.1 % of the price, at least 0.0001, on each side so the range stays
        // above zero; 1.2000 gets 0.0012.
        if (pad <= 0) pad = Math.max(Math.abs(hi) * 0.001, 0.0001);
        priceMin = lo - pad;
        priceMax = hi + pad;
    }

    private void applyBackground() {
        Color bg = styleManager.getBackgroundColor();
        if (chartRootPane != null && bg != null) {
            // Set on the root pane, so it shows behind all canvas layers where nothing is drawn.
            chartRootPane.setStyle("-fx-background-color: " + ChartStyleManager.colorToHex(bg) + ";");
        }
    }

    private List<OhlcData> getVisibleCandles() {
        int end = viewEnd();
        int start = viewStart();
        // A copy, so changes to candles during the pass do not reach the list being drawn.
        return new ArrayList<>(candles.subList(start, end));
    }

    // ===================== VISIBILITY, TYPE, COLOURS =====================

    public boolean isGridVisible() { return gridVisible; }
    public boolean isVolumesVisible() { return volumesVisible; }
    public boolean isOhlcVisible() { return ohlcVisible; }

    public void setGridVisible(boolean visible) {
        this.gridVisible = visible;
        requestRedraw();
    }

    public void setVolumesVisible(boolean visible) {
        this.volumesVisible = visible;
        requestRedraw();
    }

    public void setOhlcVisible(boolean visible) {
        this.ohlcVisible = visible;
        requestRedraw();
    }

    public boolean isPeriodSeparatorsVisible() { return periodSeparatorsVisible; }
    public void setPeriodSeparatorsVisible(boolean visible) {
        this.periodSeparatorsVisible = visible;
        requestRedraw();
    }

    /** Trade levels: the lines of the chart's open trades and pending orders. */
    public void setShowTradeLines(boolean show) {
        this.showTradeLines = show;
        requestRedraw();
    }

    /** Colours of the trade levels' S/L and T/P lines. */
    public void setTradeLevelColors(Color stopLoss, Color takeProfit) {
        this.stopLossLineColor = stopLoss;
        this.takeProfitLineColor = takeProfit;
        requestRedraw();
    }

    public void toggleGridVisibility() { setGridVisible(!gridVisible); }
    public void toggleVolumesVisibility() { setVolumesVisible(!volumesVisible); }

    public ChartType getCurrentChartType() { return currentChartType; }

    public void setCurrentChartType(ChartType chartType) {
        // A null type keeps the current one but still redraws.
        if (chartType != null) this.currentChartType = chartType;
        requestRedraw();
    }

    /**
     * Applies the chart properties: colours of the plot, the bar and line chart, the volumes and
     * the bid/ask lines, and how the candles are drawn (CANDLE, BAR or LINE). A null bid line
     * colour takes the text colour.
     */
    public void applyStyle(Color background, Color text, Color grid, Color bull, Color bear,
                           Color barUp, Color barDown, Color line, Color volume,
                           Color bidLine, boolean showBidLine, Color askLine, boolean showAskLine,
                           ChartType chartType) {
        styleManager.setBackgroundColor(background);
        styleManager.setForegroundColor(text);
        styleManager.setGridColor(grid);
        styleManager.setBullCandleColor(bull);
        styleManager.setBearCandleColor(bear);
        styleManager.setVolumeColor(volume);
        barRenderer.setBullColor(barUp);
        barRenderer.setBearColor(barDown);
        lineRenderer.setLineColor(line);
        // A hidden bid line is drawn in a transparent colour rather than switched off; a null
        // colour takes the text colour.
        currentPriceLineManager.setBidLineColor(showBidLine ? (bidLine != null ? bidLine : text) : Color.TRANSPARENT);
        currentPriceLineManager.setShowAskLine(showAskLine);
        // A null ask colour keeps the current one.
        if (askLine != null) currentPriceLineManager.setAskLineColor(askLine);
        if (chartType != null) this.currentChartType = chartType;
        requestRedraw();
    }

    public Color getBullishColor() { return styleManager.getBullishColor(); }
    public Color getBearishColor() { return styleManager.getBearishColor(); }
    public Color getBarUpColor() { return barRenderer.getBullColor(); }
    public Color getBarDownColor() { return barRenderer.getBearColor(); }
    public Color getLineGraphColor() { return lineRenderer.getLineColor(); }
    public Color getBidLineColor() { return currentPriceLineManager.getBidLineColor(); }
    public Color getAskLineColor() { return currentPriceLineManager.getAskLineColor(); }
    public boolean isShowAskLine() { return currentPriceLineManager.isShowAskLine(); }

    // ===================== CROSSHAIR =====================

    public void showCrosshairLines() {
        // The manager and both lines are switched together, here and in hideCrosshairLines.
        crosshairManager.enable();
        crosshairHorizontal.setVisible(true);
        crosshairVertical.setVisible(true);
    }

    public void hideCrosshairLines() {
        crosshairManager.disable();
        crosshairHorizontal.setVisible(false);
        crosshairVertical.setVisible(false);
    }

    // ===================== SYMBOL, TIMEFRAME, CANDLES =====================

    public String getSymbol() { return symbol; }

    public void setSymbol(String symbol) {
        // History is loaded before joining the bridge; a null symbol makes both return without
        // doing anything.
        this.symbol = symbol;
        loadHistory();
        joinMarketBridge();
    }

    /**
     * Live quotes reach the chart through the market bridge (and the price synchronizer behind
     * it), which the main window's market watch feeds. The bridge is set up by the first chart.
     */
    private void joinMarketBridge() {
        // Without the main controller or a symbol there is nothing to register.
        if (mainController == null || symbol == null) return;
        try {
            ChartMarketBridge bridge = ChartMarketBridge.getInstance();
            // Only the first chart finds the bridge not yet set up and initializes it.
            if (!bridge.getStatistics().initialized) {
                bridge.initialize(mainController, MarketWatchAreaController.getInstance());
            }
            // The chart is unregistered and registered again on each call, so a symbol change goes
            // through a fresh registration.
            bridge.unregisterChart(this);
            bridge.registerChart(this);
        } catch (RuntimeException e) {
            // A bridge failure is printed; the chart stays open with the candles it has.
            System.err.println("❌ Chart not joined to the market bridge: " + e.getMessage());
        }
    }

    public String getCurrentTimeframe() { return currentTimeframe; }

    public void setTimeframe(String timeframe) {
        // A null timeframe is ignored.
        if (timeframe == null) return;
        this.currentTimeframe = timeframe;
        timeframeManager.setTimeframe(timeframe);
        loadHistory();
        // The listener runs once the load has started, not when the candles arrive.
        if (onTimeframeChanged != null) onTimeframeChanged.run();
    }

    /** Told after each timeframe switch (the chart window's title follows it). */
    public void setOnTimeframeChanged(Runnable listener) {
        this.onTimeframeChanged = listener;
    }

    /**
     * Loads the candles of the symbol and timeframe: the local history cache at once, and the
     * broker's history service in the background (its results arrive through the data manager).
     * Candle times are shown in the broker's time zone.
     */
    public void loadHistory() {
        // Symbol and timeframe are captured now so the result can be checked against the chart's
        // state when it arrives.
        final String sym = symbol;
        final String tf = currentTimeframe;
        if (sym == null || tf == null) return;
        ChartDataManager data = ChartDataManager.getInstance();
        ServerConfig server = ServerConfig.getInstance();
        // The data manager's server address and broker are updated only when a non-empty API URL
        // is configured.
        if (server.getApiUrl() != null && !server.getApiUrl().isEmpty()) {
            data.setServerUrl(server.getApiUrl());
            data.setBrokerId(server.getBrokerId());
        }
        // One listener per chart, added on the first load and reused for later symbol and
        // timeframe changes.
        if (historyListener == null) {
            historyListener = new ChartDataManager.DataUpdateListener() {
                @Override public void onSyncComplete(String s, String t, List<LocalHistoryCache.CandleData> list, int n) {
                    // Sync results for other symbols or timeframes are ignored; names compare
                    // without regard to case.
                    if (s.equalsIgnoreCase(symbol) && t.equalsIgnoreCase(currentTimeframe)) setCandles(toOhlc(list));
                }
                @Override public void onTickUpdate(String s, double bid, double ask) { }
                @Override public void onError(String s, String t, String error) {
                    System.err.println("History " + s + " " + t + ": " + error);
                }
            };
            data.addListener(historyListener);
        }
        // A daemon thread does not hold the application open at exit; the candles are applied on
        // the FX thread.
        Thread t = new Thread(() -> {
            List<OhlcData> bars = toOhlc(data.loadChart(sym, tf));
            Platform.runLater(() -> {
                // Dropped if the symbol or timeframe changed during the load, so an older request
                // cannot overwrite newer candles.
                if (sym.equals(symbol) && tf.equals(currentTimeframe)) setCandles(bars);
            });
        }, "chart-history-" + sym);
        t.setDaemon(true);
        t.start();
    }

    private static List<OhlcData> toOhlc(List<LocalHistoryCache.CandleData> raw) {
        List<OhlcData> bars = new ArrayList<>();
        // Null yields an empty list, which setCandles turns into an empty chart.
        if (raw == null) return bars;
        ZoneId zone;
        try {
            // An unknown or malformed zone id falls back to UTC.
            zone = ZoneId.of(SimpleChartController.getBrokerTimezone());
        } catch (Exception e) {
            zone = ZoneOffset.UTC;
        }
        for (LocalHistoryCache.CandleData c : raw) {
            // Cache times are epoch seconds; they become wall-clock times in the broker zone.
            bars.add(new OhlcData(LocalDateTime.ofInstant(Instant.ofEpochSecond(c.getTime()), zone),
                    c.getOpen(), c.getHigh(), c.getLow(), c.getClose(), c.getVolume()));
        }
        return bars;
    }

    /**
     * Same fallback as toOhlc, used to place live ticks in broker time.
     */
    private static ZoneId brokerZone() {
        try {
            return ZoneId.of(SimpleChartController.getBrokerTimezone());
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    public List<OhlcData> getCandlesAsOhlc() {
        // A copy; changing it does not change the chart.
        return new ArrayList<>(candles);
    }

    /** Replaces the candles, oldest first. */
    public void setCandles(List<OhlcData> data) {
        // Cleared and refilled in place; null leaves the chart empty.
        candles.clear();
        if (data != null) candles.addAll(data);
        requestRedraw();
        // The listener runs now, before the queued redraw reaches the FX thread.
        if (onCandlesChanged != null) onCandlesChanged.run();
    }

    /** Told when the candles change: a new set, a tick or a feed candle (the chart window's info bar shows the last one). */
    public void setOnCandlesChanged(Runnable listener) {
        this.onCandlesChanged = listener;
    }

    /** Draws over the candles in each redraw, with the indicators' mapping (bars from..to, a bar's centre x, a price's y). */
    public interface Overlay {
        void draw(GraphicsContext gc, int from, int to, IntToDoubleFunction xOf, DoubleUnaryOperator yOf, double barWidth);
    }

    public void setOverlay(Overlay overlay) {
        // One overlay at a time; null removes it.
        this.overlay = overlay;
        requestRedraw();
    }

    /**
     * Moves the last candle with a live quote: the bid updates its close, high and low, or opens a
     * new candle once the timeframe's period has passed.
     */
    public void syncChartWithMarketData(double bid, double ask) {
        // Non-positive bids are ignored.
        if (bid <= 0) return;
        // The same quote from a second route (bridge and synchronizer) is not another tick.
        if (bid == currentBid && ask == currentAsk) return;
        // Stored before the FX hand-off, so the duplicate check above sees the new quote at once.
        this.currentBid = bid;
        this.currentAsk = ask;
        Platform.runLater(() -> {
            // The timeframe manager's period for the current broker time; a period later than the
            // newest candle's time opens a new candle, the same period updates it.
            LocalDateTime bucket = timeframeManager.roundToTimeframe(LocalDateTime.now(brokerZone()));
            OhlcData last = candles.isEmpty() ? null : candles.get(candles.size() - 1);
            if (last == null || (last.getTime() != null && bucket.isAfter(last.getTime()))) {
                // New candle: open, high, low and close all at the bid, volume 1, as volume here
                // counts ticks.
                candles.add(new OhlcData(bucket, bid, bid, bid, bid, 1));
                // With auto scroll on, the view follows the new bar.
                if (horizontalZoomManager.isAutoScroll()) horizontalZoomManager.scrollToEnd();
            } else {
                // Same period: close follows the bid, high and low widen to include it, volume
                // counts one more tick.
                last.setClose(bid);
                last.setHigh(Math.max(last.getHigh(), bid));
                last.setLow(Math.min(last.getLow(), bid));
                last.setVolume(last.getVolume() + 1);
            }
            currentPriceLineManager.updatePrices(bid, ask);
            if (onCandlesChanged != null) onCandlesChanged.run();
            requestRedraw();
        });
    }

    /** Adds a candle from a feed: replaces the candle with the same time, else inserts it in time order. */
    public void addCandleFromRealData(CandleData candle) {
        // Feed candles without a time are dropped.
        if (candle == null || candle.getTime() == null) return;
        OhlcData bar = new OhlcData(candle.getTime(), candle.getOpen(), candle.getHigh(),
                candle.getLow(), candle.getClose(), candle.getVolume());
        Platform.runLater(() -> {
            // Walks back from the newest past candles later than the new one. Example with candles
            // at 10:00, 11:00 and 12:00: a bar at 11:00 stops at i = 2 and replaces index 1; a bar
            // at 11:30 also stops at 2 and is inserted there.
            int i = candles.size();
            while (i > 0 && candles.get(i - 1).getTime().isAfter(bar.getTime())) i--;
            if (i > 0 && candles.get(i - 1).getTime().equals(bar.getTime())) {
                candles.set(i - 1, bar);
            } else {
                candles.add(i, bar);
            }
            if (onCandlesChanged != null) onCandlesChanged.run();
            requestRedraw();
        });
    }

    public double getCurrentBid() { return currentBid; }
    public double getCurrentAsk() { return currentAsk; }

    // ===================== DRAWINGS =====================

    /** The drawings and the drawing tool in hand (Insert menu and toolbar pick the tool). */
    public DrawingToolManager getDrawingToolManager() { return drawingToolManager; }

    /**
     * The drawing being made with the tool in hand, as the manager reports it.
     */
    public DrawingTool getCurrentDrawingTool() { return drawingToolManager.getCurrentDrawing(); }

    /** A drawing finished or the drawing mode left: back to the plain cursor. */
    public void setCurrentDrawingTool(DrawingTool tool) {
        // Only null acts here: it puts the manager back to no tool.
        if (tool == null) drawingToolManager.clearCurrentTool();
    }

    public void addDrawing(DrawingTool tool) {
        drawingToolManager.addDrawing(tool);
    }

    public void removeDrawing(DrawingTool tool) {
        drawingToolManager.removeDrawing(tool);
    }

    public void deleteDrawingTool(DrawingTool tool) {
        if (tool == null) return;
        // Marked for deletion before the manager removes it.
        tool.markForDeletion();
        drawingToolManager.removeDrawing(tool);
    }

    public void addDrawingObject(DrawingObject drawing) {
        // Drawing objects that are not DrawingTool are ignored.
        if (drawing instanceof DrawingTool tool) addDrawing(tool);
    }

    public List<DrawingObject> getDrawingObjects() {
        // A copy of the manager's drawings.
        return new ArrayList<>(drawingToolManager.getAllDrawings());
    }

    // ===================== INDICATORS =====================

    public List<Indicator> getIndicators() {
        // A read-only view of the live list; it shows later changes.
        return Collections.unmodifiableList(indicators);
    }

    public List<Indicator> getIndicatorsForContextMenu() {
        // A snapshot copy for building the menu.
        return new ArrayList<>(indicators);
    }

    public void addIndicator(Object indicator) {
        addOrUpdateIndicator(indicator);
    }

    /** Adds the indicator, or redraws it with its new settings when it is on the chart already. */
    public void addOrUpdateIndicator(Object indicator) {
        // Non-Indicator arguments and indicators already present (by equals) are not added; either
        // way a redraw picks up changed settings.
        if (indicator instanceof Indicator ind && !indicators.contains(ind)) indicators.add(ind);
        requestRedraw();
    }

    public void removeIndicator(Object indicator) {
        indicators.remove(indicator);
        requestRedraw();
    }

    public void removeIndicatorByName(String name) {
        // Every indicator with that name is removed.
        indicators.removeIf(i -> i.getName().equals(name));
        requestRedraw();
    }

    /** The properties dialog of the chart's indicator with that name. */
    public void editIndicatorProperties(String name) {
        for (Indicator ind : indicators) {
            // The first indicator with that name is used; nothing happens without a main
            // controller.
            if (ind.getName().equals(name) && mainController != null) {
                mainController.showIndicatorPropertiesDialog(ind, this, name, null);
                return;
            }
        }
    }

    /** The chart's indicator list (IndicatorsDialog.fxml): add, edit and remove indicators. */
    public void showIndicatorsDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/IndicatorsDialog.fxml"));
            Parent root = loader.load();
            IndicatorsDialogController controller = loader.getController();
            controller.setChartAreaController(this);
            // The binder is created for the dialog controller and this chart and not kept here.
            new IndicatorBinder(controller, this);
            // Changes in the dialog trigger a redraw of this chart.
            controller.setOnIndicatorsChanged(this::requestRedraw);
            Stage stage = new Stage();
            stage.setTitle("Indicators on " + symbol + "," + currentTimeframe);
            // Modal, and owned by the chart's window when the chart is in a scene; showAndWait
            // blocks until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (chartRootPane.getScene() != null) stage.initOwner(chartRootPane.getScene().getWindow());
            stage.setScene(new Scene(root));
            stage.showAndWait();
        } catch (Exception e) {
            // Load or show failures are printed and the chart is left as it was.
            System.err.println("❌ Indicators dialog failed: " + e.getMessage());
        }
    }

    /**
     * The chart's properties dialog. A chart window's own dialog when its owner set one, else
     * ChartPropertiesDialog.fxml on a template of this chart; OK applies the edited template.
     */
    public void showProperties() {
        // An owner's handler replaces the built-in dialog entirely.
        if (propertiesHandler != null) {
            propertiesHandler.run();
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ChartPropertiesDialog.fxml"));
            DialogPane pane = loader.load();
            ChartPropertiesDialogController controller = loader.getController();
            controller.setMainController(mainController);
            controller.setTimeframe(currentTimeframe);
            // The dialog edits a template built from the chart's current settings.
            controller.setTemplate(templateManager.createTemplateFromCurrentChart(symbol));
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Properties " + symbol + "," + currentTimeframe);
            dialog.setDialogPane(pane);
            if (chartRootPane.getScene() != null) dialog.initOwner(chartRootPane.getScene().getWindow());
            // Closing the dialog any way other than OK discards the edits.
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                applyTemplate(controller.getEditedTemplate());
            }
        } catch (Exception e) {
            System.err.println("❌ Chart properties failed: " + e.getMessage());
        }
    }

    /** Another owner's properties dialog for this chart (a chart window shows its own). */
    public void setPropertiesHandler(Runnable handler) {
        this.propertiesHandler = handler;
    }

    public ChartTemplateManager getTemplateManager() { return templateManager; }

    /** Applies a template: chart type, switches, colours and the bid/ask lines. */
    public void applyTemplate(ChartTemplate t) {
        if (t == null) return;
        // The template manager applies its part first; applyStyle then sets colours and type, with
        // the bid line always shown.
        templateManager.applyTemplate(t);
        applyStyle(t.getBackgroundColor(), t.getForegroundColor(), t.getGridColor(), t.getBullCandleColor(),
                t.getBearCandleColor(), t.getBarUpColor(), t.getBarDownColor(), t.getLineGraphColor(),
                t.getVolumesColor(), t.getBidLineColor(), true, t.getAskLineColor(), t.isShowAskLine(),
                t.getChartType());
        // A null wick colour keeps the current one.
        if (t.getWickColor() != null) styleManager.setWickColor(t.getWickColor());
        // Chart shift follows the template; turning it off resets the shift width.
        setChartShiftEnabled(t.isChartShiftEnabled());
        if (onTemplateApplied != null) onTemplateApplied.accept(t);
        requestRedraw();
    }

    /** Told after a template is applied (the chart window takes its colours for its quote bar and properties). */
    public void setOnTemplateApplied(java.util.function.Consumer<ChartTemplate> listener) {
        this.onTemplateApplied = listener;
    }

    // ===================== TRADING =====================

    public void addActiveTrade(Trade trade) {
        // A null trade is not added but still triggers a redraw, as does a null order below.
        if (trade != null) activeTrades.add(trade);
        requestRedraw();
    }

    public void removeActiveTrade(Trade trade) {
        activeTrades.remove(trade);
        requestRedraw();
    }

    public void addPendingOrder(Order order) {
        if (order != null) pendingOrders.add(order);
        requestRedraw();
    }

    public void removePendingOrder(Order order) {
        pendingOrders.remove(order);
        requestRedraw();
    }

    /** One-click BUY or SELL at the given price. */
    public void executeOneClickTrade(String side, double volume, double price) {
        // SELL in any letter case sells; any other side, null included, buys.
        if ("SELL".equalsIgnoreCase(side)) {
            orderManager.executeSellMarket(symbol, volume, price);
        } else {
            orderManager.executeBuyMarket(symbol, volume, price);
        }
    }
}
