package com.zalronix.chart.controller;

import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.drawing.DrawingObject;
import com.zalronix.chart.drawing.DrawingTool;
import com.zalronix.chart.manager.ChartRenderCoordinator;
import com.zalronix.chart.manager.ChartStyleManager;
import com.zalronix.chart.manager.CurrentPriceLineManager;
import com.zalronix.chart.manager.HorizontalZoomManager;
import com.zalronix.chart.manager.SubWindowManager;
import com.zalronix.chart.manager.TimeframeManager;
import com.zalronix.chart.renderer.BarChartRenderer;
import com.zalronix.chart.renderer.LineChartRenderer;
import com.zalronix.chart.renderer.Renderer;
import com.zalronix.chart.zoom.ChartContext;
import com.zalronix.controller.MainController;
import com.zalronix.model.ChartType;
import com.zalronix.model.Order;
import com.zalronix.model.Trade;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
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

    private static final double PRICE_AXIS_WIDTH = 70;
    private static final double TIME_AXIS_HEIGHT = 25;

    // ===== VIEW =====
    @FXML private AnchorPane chartRootPane;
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
    private String symbol = "EURUSD";
    private String currentTimeframe = "H1";
    private final List<OhlcData> candles = new ArrayList<>();
    private volatile double currentBid;
    private volatile double currentAsk;

    // ===== VERTICAL SCALE (the zoom managers read and write these two by name) =====
    private double priceMin;
    private double priceMax;
    private double verticalZoomFactor = 1.0;
    private boolean hasCustomZoom = false;

    // ===== DISPLAY =====
    private boolean gridVisible = true;
    private boolean volumesVisible = true;
    private boolean ohlcVisible = true;
    private ChartType currentChartType;
    private String chartTypeName = "CANDLE";
    private double chartShiftPercentage = 0;
    private double currentMouseX;

    // ===== MANAGERS AND RENDERERS =====
    private final ChartStyleManager styleManager = new ChartStyleManager();
    private final TimeframeManager timeframeManager = new TimeframeManager();
    private final SubWindowManager subWindowManager = new SubWindowManager();
    private final CurrentPriceLineManager currentPriceLineManager = new CurrentPriceLineManager();
    private final ChartRenderCoordinator renderCoordinator = new ChartRenderCoordinator();
    private final ChartContext chartContext = new ChartContext();
    private HorizontalZoomManager horizontalZoomManager;
    private BarChartRenderer barRenderer;
    private LineChartRenderer lineRenderer;

    // ===== OBJECTS ON THE CHART =====
    private final List<DrawingTool> drawings = new CopyOnWriteArrayList<>();
    private DrawingTool currentDrawingTool;
    private final List<Object> indicators = new CopyOnWriteArrayList<>();
    private final List<Trade> activeTrades = new CopyOnWriteArrayList<>();
    private final List<Order> pendingOrders = new CopyOnWriteArrayList<>();

    private MainController mainController;
    private boolean redrawPending = false;
    private boolean initialized = false;

    public ChartAreaController() {
    }

    /**
     * Builds the panes, canvases and managers inside the root pane. FXMLLoader calls it after
     * injecting the root; code that creates the controller itself calls it directly.
     */
    @FXML
    public void initialize() {
        if (initialized) return;
        initialized = true;
        if (chartRootPane == null) {
            chartRootPane = new AnchorPane();
        }
        mainController = MainController.getInstance();

        priceChartPane.getChildren().addAll(gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas,
                drawingCanvas, crosshairHorizontal, crosshairVertical);
        priceAxisPane.getChildren().add(priceAxisCanvas);
        timeAxisPane.getChildren().add(timeAxisCanvas);
        crosshairHorizontal.setVisible(false);
        crosshairVertical.setVisible(false);
        crosshairHorizontal.setMouseTransparent(true);
        crosshairVertical.setMouseTransparent(true);

        AnchorPane.setTopAnchor(priceChartPane, 0.0);
        AnchorPane.setLeftAnchor(priceChartPane, 0.0);
        AnchorPane.setRightAnchor(priceChartPane, 0.0);
        AnchorPane.setBottomAnchor(priceChartPane, TIME_AXIS_HEIGHT);
        AnchorPane.setTopAnchor(priceAxisPane, 0.0);
        AnchorPane.setRightAnchor(priceAxisPane, 0.0);
        AnchorPane.setBottomAnchor(priceAxisPane, TIME_AXIS_HEIGHT);
        priceAxisPane.setPrefWidth(PRICE_AXIS_WIDTH);
        AnchorPane.setLeftAnchor(timeAxisPane, 0.0);
        AnchorPane.setRightAnchor(timeAxisPane, 0.0);
        AnchorPane.setBottomAnchor(timeAxisPane, 0.0);
        timeAxisPane.setPrefHeight(TIME_AXIS_HEIGHT);
        chartRootPane.getChildren().addAll(priceChartPane, timeAxisPane, priceAxisPane);
        chartRootPane.setMinSize(0, 0);
        priceChartPane.setMinSize(0, 0);

        for (Canvas c : new Canvas[]{gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas, drawingCanvas}) {
            c.widthProperty().bind(priceChartPane.widthProperty());
            c.heightProperty().bind(priceChartPane.heightProperty());
        }
        priceAxisCanvas.widthProperty().bind(priceAxisPane.widthProperty());
        priceAxisCanvas.heightProperty().bind(priceAxisPane.heightProperty());
        timeAxisCanvas.widthProperty().bind(timeAxisPane.widthProperty());
        timeAxisCanvas.heightProperty().bind(timeAxisPane.heightProperty());
        priceChartPane.widthProperty().addListener((o, a, b) -> forceRedrawOnResize());
        priceChartPane.heightProperty().addListener((o, a, b) -> forceRedrawOnResize());

        renderCoordinator.initialize(gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas,
                drawingCanvas, timeAxisCanvas, priceAxisCanvas, styleManager, timeframeManager);
        renderCoordinator.setRightPaddingForYAxis(PRICE_AXIS_WIDTH);
        barRenderer = new BarChartRenderer(priceCanvas.getGraphicsContext2D(), 0, 0);
        lineRenderer = new LineChartRenderer(priceCanvas.getGraphicsContext2D(), 0, 0);
        currentPriceLineManager.initialize(priceCanvas, priceAxisCanvas);
        timeframeManager.setTimeframe(currentTimeframe);

        horizontalZoomManager = new HorizontalZoomManager(this);
        horizontalZoomManager.initialize(priceChartPane);

        drawingCanvas.setOnMouseMoved(e -> currentMouseX = e.getX());
        applyBackground();
    }

    // ===================== PANES AND CANVASES =====================

    public AnchorPane getChartRootPane() { return chartRootPane; }
    public Pane getPriceChartPane() { return priceChartPane; }
    public Pane getChartPane() { return priceChartPane; }
    public Pane getPriceAxisPane() { return priceAxisPane; }
    public Canvas getPriceCanvas() { return priceCanvas; }
    public Canvas getChartCanvas() { return drawingCanvas; }
    public double getChartHeight() { return priceCanvas.getHeight(); }
    public double getCurrentMouseX() { return currentMouseX; }
    public ChartStyleManager getStyleManager() { return styleManager; }
    public MainController getMainController() { return mainController; }

    public void setChartCursor(Cursor cursor) {
        drawingCanvas.setCursor(cursor);
    }

    public void updateCursor(Cursor cursor) {
        setChartCursor(cursor);
    }

    // ===================== VIEWPORT =====================

    private double plotWidth() {
        double shift = (priceCanvas.getWidth() - PRICE_AXIS_WIDTH) * chartShiftPercentage / 100.0;
        return Math.max(1, priceCanvas.getWidth() - PRICE_AXIS_WIDTH - shift);
    }

    private int visibleBars() {
        return Math.max(1, horizontalZoomManager != null ? horizontalZoomManager.getVisibleCandles() : 100);
    }

    /** Index one past the newest candle shown. */
    private int viewEnd() {
        int offset = horizontalZoomManager != null ? horizontalZoomManager.getScrollOffset() : 0;
        return Math.max(0, candles.size() - Math.min(offset, Math.max(0, candles.size() - 1)));
    }

    private int viewStart() {
        return Math.max(0, viewEnd() - visibleBars());
    }

    /** Width of one candle slot, as the candle renderer lays them out. */
    public double getCandleWidth() {
        return plotWidth() * 0.98 / visibleBars();
    }

    /** Centre x of the candle at (possibly fractional) index. Candles are laid out from the right edge. */
    private double xForIndex(double index) {
        double slot = getCandleWidth();
        return plotWidth() - (viewEnd() - index) * slot + slot / 2.0;
    }

    private double indexForX(double x) {
        double slot = getCandleWidth();
        return viewEnd() - (plotWidth() - x + slot / 2.0) / slot;
    }

    private long timeframeMinutes() {
        return Math.max(1, timeframeManager.getMinutesPerCandle());
    }

    public double getXForDateTime(LocalDateTime dateTime) {
        if (dateTime == null || candles.isEmpty()) return 0;
        LocalDateTime first = candles.get(0).getTime();
        LocalDateTime last = candles.get(candles.size() - 1).getTime();
        double index;
        if (!dateTime.isAfter(first)) {
            index = -(double) ChronoUnit.MINUTES.between(dateTime, first) / timeframeMinutes();
        } else if (!dateTime.isBefore(last)) {
            index = candles.size() - 1 + (double) ChronoUnit.MINUTES.between(last, dateTime) / timeframeMinutes();
        } else {
            int lo = 0, hi = candles.size() - 1;
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (candles.get(mid).getTime().isAfter(dateTime)) hi = mid - 1; else lo = mid;
            }
            LocalDateTime t = candles.get(lo).getTime();
            index = lo + Math.min(0.999, (double) ChronoUnit.MINUTES.between(t, dateTime) / timeframeMinutes());
        }
        return xForIndex(index);
    }

    public LocalDateTime getDateTimeForX(double x) {
        if (candles.isEmpty()) return LocalDateTime.now();
        int index = (int) Math.round(indexForX(x));
        if (index < 0) {
            return candles.get(0).getTime().minusMinutes(-index * timeframeMinutes());
        }
        if (index >= candles.size()) {
            return candles.get(candles.size() - 1).getTime()
                    .plusMinutes((index - candles.size() + 1) * timeframeMinutes());
        }
        return candles.get(index).getTime();
    }

    public double getYForPrice(double price) {
        double range = priceMax - priceMin;
        if (range <= 0) return 0;
        double h = priceCanvas.getHeight();
        return h - (price - priceMin) * h / range;
    }

    public double getPriceForY(double y) {
        double h = priceCanvas.getHeight();
        if (h <= 0) return priceMin;
        return priceMin + (h - y) * (priceMax - priceMin) / h;
    }

    public double getPixelsPerMinute() {
        return getCandleWidth() / timeframeMinutes();
    }

    public double getPixelsPerPriceUnit() {
        double range = priceMax - priceMin;
        return range > 0 ? priceCanvas.getHeight() / range : 1;
    }

    public double getMinPrice() { return priceMin; }
    public double getMaxPrice() { return priceMax; }
    public double getVerticalZoomFactor() { return verticalZoomFactor; }
    public void setVerticalZoomFactor(double factor) { this.verticalZoomFactor = factor; }
    public void setHasCustomZoom(boolean custom) { this.hasCustomZoom = custom; }

    public void zoomIn() {
        if (horizontalZoomManager != null) horizontalZoomManager.zoomIn();
        redrawChart();
    }

    public void zoomOut() {
        if (horizontalZoomManager != null) horizontalZoomManager.zoomOut();
        redrawChart();
    }

    public void updateViewportToLatest() {
        if (horizontalZoomManager != null) horizontalZoomManager.scrollToEnd();
        requestRedraw();
    }

    public void setChartShiftPercentage(double percentage) {
        this.chartShiftPercentage = Math.max(0, Math.min(50, percentage));
    }

    // ===================== DRAWING THE CHART =====================

    /** Coalesces redraw requests from any thread into one redraw on the FX thread. */
    public void requestRedraw() {
        synchronized (this) {
            if (redrawPending) return;
            redrawPending = true;
        }
        Platform.runLater(() -> {
            synchronized (this) {
                redrawPending = false;
            }
            redrawChart();
        });
    }

    public void updateChart() { redrawChart(); }
    public void refreshChart() { redrawChart(); }

    public void forceRedrawOnResize() {
        subWindowManager.onResize();
        requestRedraw();
    }

    public void redrawChart() {
        if (!Platform.isFxApplicationThread()) {
            requestRedraw();
            return;
        }
        if (!initialized) return;
        applyBackground();
        List<OhlcData> visible = getVisibleCandles();
        if (!hasCustomZoom) {
            fitPriceRange(visible);
        }
        renderCoordinator.setShowGrid(gridVisible);
        renderCoordinator.setShowVolume(volumesVisible);
        String type = chartTypeName;
        boolean candlesType = !"BAR".equals(type) && !"LINE".equals(type);
        renderCoordinator.setShowCandles(candlesType);
        renderCoordinator.setRightPaddingForYAxis(priceCanvas.getWidth() - plotWidth());
        if (!gridVisible) clear(gridCanvas);
        if (!volumesVisible) clear(volumesCanvas);
        renderCoordinator.render(visible, priceMin, priceMax, 0, visible.size(), visibleBars(),
                symbol + "," + currentTimeframe, currentTimeframe);
        if (!candlesType && !visible.isEmpty() && priceMax > priceMin) {
            GraphicsContext gc = priceCanvas.getGraphicsContext2D();
            gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());
            Renderer r = "BAR".equals(type) ? barRenderer : lineRenderer;
            r.render(gc, visible, 0, visible.size(), plotWidth(), priceCanvas.getHeight(), priceMin, priceMax,
                    priceMax - priceMin, visibleBars(), 0, 0, getBullishColor(), getBearishColor(),
                    styleManager.getWickColor());
        }
        currentPriceLineManager.setChartParameters(priceMin, priceMax, priceCanvas.getHeight());
        if (currentBid > 0) currentPriceLineManager.draw();
        drawTradeLines();
        drawObjects();
        subWindowManager.redrawAll();
    }

    private void drawTradeLines() {
        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        double w = plotWidth();
        gc.setLineWidth(1);
        gc.setLineDashes(4, 4);
        for (Trade t : activeTrades) {
            double y = getYForPrice(t.getOpenPrice());
            gc.setStroke(Color.GREEN);
            gc.strokeLine(0, y, w, y);
        }
        for (Order o : pendingOrders) {
            double y = getYForPrice(o.getPrice());
            gc.setStroke(Color.ORANGE);
            gc.strokeLine(0, y, w, y);
        }
        gc.setLineDashes();
    }

    private void drawObjects() {
        clear(indicatorsCanvas);
        GraphicsContext gc = drawingCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, drawingCanvas.getWidth(), drawingCanvas.getHeight());
        for (DrawingTool d : drawings) {
            d.draw(gc);
        }
        if (currentDrawingTool != null && !drawings.contains(currentDrawingTool)) {
            currentDrawingTool.drawPreview(gc);
        }
    }

    private void clear(Canvas c) {
        c.getGraphicsContext2D().clearRect(0, 0, c.getWidth(), c.getHeight());
    }

    private void fitPriceRange(List<OhlcData> visible) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (OhlcData c : visible) {
            lo = Math.min(lo, c.getLow());
            hi = Math.max(hi, c.getHigh());
        }
        if (lo > hi) {
            if (currentBid > 0) { lo = currentBid; hi = currentBid; } else return;
        }
        double pad = (hi - lo) * 0.05;
        if (pad <= 0) pad = Math.max(Math.abs(hi) * 0.001, 0.0001);
        priceMin = lo - pad;
        priceMax = hi + pad;
    }

    private void applyBackground() {
        Color bg = styleManager.getBackgroundColor();
        if (chartRootPane != null && bg != null) {
            chartRootPane.setStyle("-fx-background-color: " + ChartStyleManager.colorToHex(bg) + ";");
        }
    }

    private List<OhlcData> getVisibleCandles() {
        int end = viewEnd();
        int start = viewStart();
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

    public void toggleGridVisibility() { setGridVisible(!gridVisible); }
    public void toggleVolumesVisibility() { setVolumesVisible(!volumesVisible); }

    public ChartType getCurrentChartType() { return currentChartType; }

    public void setCurrentChartType(ChartType chartType) {
        this.currentChartType = chartType;
        if (chartType != null) this.chartTypeName = String.valueOf(chartType);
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
                           String chartTypeName) {
        styleManager.setBackgroundColor(background);
        styleManager.setForegroundColor(text);
        styleManager.setGridColor(grid);
        styleManager.setBullCandleColor(bull);
        styleManager.setBearCandleColor(bear);
        styleManager.setVolumeColor(volume);
        barRenderer.setBullColor(barUp);
        barRenderer.setBearColor(barDown);
        lineRenderer.setLineColor(line);
        currentPriceLineManager.setBidLineColor(showBidLine ? (bidLine != null ? bidLine : text) : Color.TRANSPARENT);
        currentPriceLineManager.setShowAskLine(showAskLine);
        if (askLine != null) currentPriceLineManager.setAskLineColor(askLine);
        this.chartTypeName = chartTypeName;
        requestRedraw();
    }

    public Color getBullishColor() { return styleManager.getBullishColor(); }
    public Color getBearishColor() { return styleManager.getBearishColor(); }

    // ===================== CROSSHAIR =====================

    public void showCrosshairLines() {
        crosshairHorizontal.setVisible(true);
        crosshairVertical.setVisible(true);
    }

    public void hideCrosshairLines() {
        crosshairHorizontal.setVisible(false);
        crosshairVertical.setVisible(false);
    }

    // ===================== SYMBOL, TIMEFRAME, CANDLES =====================

    public String getSymbol() { return symbol; }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCurrentTimeframe() { return currentTimeframe; }

    public void setTimeframe(String timeframe) {
        if (timeframe == null) return;
        this.currentTimeframe = timeframe;
        timeframeManager.setTimeframe(timeframe);
        redrawChart();
    }

    public List<OhlcData> getCandlesAsOhlc() {
        return new ArrayList<>(candles);
    }

    /** Replaces the candles, oldest first. */
    public void setCandles(List<OhlcData> data) {
        candles.clear();
        if (data != null) candles.addAll(data);
        requestRedraw();
    }

    /**
     * Moves the last candle with a live quote: the bid updates its close, high and low, or opens a
     * new candle once the timeframe's period has passed.
     */
    public void syncChartWithMarketData(double bid, double ask) {
        if (bid <= 0) return;
        this.currentBid = bid;
        this.currentAsk = ask;
        Platform.runLater(() -> {
            LocalDateTime bucket = timeframeManager.roundToTimeframe(LocalDateTime.now());
            OhlcData last = candles.isEmpty() ? null : candles.get(candles.size() - 1);
            if (last == null || (last.getTime() != null && bucket.isAfter(last.getTime()))) {
                candles.add(new OhlcData(bucket, bid, bid, bid, bid, 1));
            } else {
                last.setClose(bid);
                last.setHigh(Math.max(last.getHigh(), bid));
                last.setLow(Math.min(last.getLow(), bid));
                last.setVolume(last.getVolume() + 1);
            }
            currentPriceLineManager.updatePrices(bid, ask);
            requestRedraw();
        });
    }

    /** Adds a candle from a feed: replaces the candle with the same time, else inserts it in time order. */
    public void addCandleFromRealData(CandleData candle) {
        if (candle == null || candle.getTime() == null) return;
        OhlcData bar = new OhlcData(candle.getTime(), candle.getOpen(), candle.getHigh(),
                candle.getLow(), candle.getClose(), candle.getVolume());
        Platform.runLater(() -> {
            int i = candles.size();
            while (i > 0 && candles.get(i - 1).getTime().isAfter(bar.getTime())) i--;
            if (i > 0 && candles.get(i - 1).getTime().equals(bar.getTime())) {
                candles.set(i - 1, bar);
            } else {
                candles.add(i, bar);
            }
            requestRedraw();
        });
    }

    public double getCurrentBid() { return currentBid; }
    public double getCurrentAsk() { return currentAsk; }

    // ===================== DRAWINGS =====================

    public DrawingTool getCurrentDrawingTool() { return currentDrawingTool; }

    public void setCurrentDrawingTool(DrawingTool tool) {
        this.currentDrawingTool = tool;
    }

    public void addDrawing(DrawingTool tool) {
        if (tool != null && !drawings.contains(tool)) drawings.add(tool);
        requestRedraw();
    }

    public void removeDrawing(DrawingTool tool) {
        drawings.remove(tool);
        requestRedraw();
    }

    public void deleteDrawingTool(DrawingTool tool) {
        if (tool == null) return;
        tool.markForDeletion();
        if (currentDrawingTool == tool) currentDrawingTool = null;
        removeDrawing(tool);
    }

    public void addDrawingObject(DrawingObject drawing) {
        if (drawing instanceof DrawingTool tool) addDrawing(tool);
    }

    public List<DrawingObject> getDrawingObjects() {
        return new ArrayList<>(drawings);
    }

    // ===================== INDICATORS =====================

    public List<Object> getIndicators() {
        return Collections.unmodifiableList(indicators);
    }

    public void addIndicator(Object indicator) {
        addOrUpdateIndicator(indicator);
    }

    public void addOrUpdateIndicator(Object indicator) {
        if (indicator != null && !indicators.contains(indicator)) indicators.add(indicator);
        requestRedraw();
    }

    public void removeIndicator(Object indicator) {
        indicators.remove(indicator);
        requestRedraw();
    }

    public void removeIndicatorByName(String name) {
        indicators.removeIf(i -> String.valueOf(i).equals(name));
        requestRedraw();
    }

    public void editIndicatorProperties(String name) {
    }

    public void showIndicatorsDialog() {
    }

    public void showProperties() {
    }

    // ===================== TRADING =====================

    public void addActiveTrade(Trade trade) {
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

    public void executeOneClickTrade(String side, double volume, double price) {
    }
}
