/*
 * Wraps one chart area in a window view that adds a quote bar, an OHLC tooltip, a one-click trade
 * panel and a list of attached indicator and robot names, and keeps the colour and switch state
 * that the properties dialog edits. The constructor wires chart-area callbacks so that new candles
 * refresh the quote bar and rerun the BSL indicators. It also registers an overlay that draws
 * those indicators' buffers over the candles. Static methods reach every open controller through a
 * shared list to reload history or apply options. Nearly every setter ends in applyStyle, which
 * pushes the whole colour and switch set into the chart area in one call and requests a redraw.
 */
package com.zalronix.chart.simple;

import com.zalronix.bsl.IndicatorRunner;
import com.zalronix.bsl.runtime.IndicatorEngine;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.chart.indicator.IndicatorType;
import com.zalronix.manager.IndicatorLoader;
import com.zalronix.chart.history.LocalHistoryCache;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The chart shown in one chart window: a {@link ChartAreaController} with the quote bar above it,
 * the OHLC tooltip under the mouse, the one-click trade panel and the list of indicators and robots
 * attached to it. It keeps the colours and switches of the chart properties dialog.
 */
public class SimpleChartController {

    /** The three ways the candles can be drawn. */
    public enum ChartType2 { CANDLE, BAR, LINE }

    /** Every chart controller that is open, for the broadcasts from the broker connection. */
    private static final List<SimpleChartController> OPEN_CHARTS = new CopyOnWriteArrayList<>();
    /**
     * Written by the broadcast and read by any chart; volatile, so a value set on one thread is
     * seen by reads on another.
     */
    private static volatile String brokerTimezone = "UTC";

    private final ChartAreaController chartArea;
    private final BorderPane root = new BorderPane();
    private final StackPane chartStack = new StackPane();
    private final QuoteBar quoteBar = new QuoteBar();
    private final OneClickTradePanel oneClickPanel;
    private final OhlcTooltip ohlcTooltip = new OhlcTooltip();
    private final VBox attachedBox = new VBox(2);
    /**
     * Maps an instance or robot id to the label shown top right, for indicators and robots alike.
     * Insertion order is the label order, and putting an id again replaces its label in place.
     */
    private final Map<String, String> attachedIndicators = new LinkedHashMap<>();

    /**
     * Last quote pushed through updatePrice or setCurrentPrice; only these two methods write them.
     */
    private double currentBid;
    private double currentAsk;

    // ===== Colours (null where the chart chooses automatically) =====
    private Color backgroundColor = Color.WHITE;
    private Color textColor = Color.web("#333333");
    private Color gridColor = Color.web("#E8E8E8");
    private Color barUpColor = Color.web("#0000FF");
    private Color barDownColor = Color.web("#FF0000");
    private Color bullColor = Color.web("#0000FF");
    private Color bearColor = Color.web("#FF0000");
    private Color lineColor = Color.web("#2196F3");
    private Color volumeColor = Color.GREEN;
    /**
     * Null here means no colour of our own is passed for the bid line.
     */
    private Color bidLineColor = null;
    private Color askLineColor = Color.RED;
    private Color stopLossLineColor = Color.web("#F44336");
    private Color takeProfitLineColor = Color.web("#4CAF50");

    // ===== Switches =====
    private ChartType2 chartType = ChartType2.CANDLE;
    private boolean showOhlc = true;
    private boolean showBidLine = true;
    private boolean showAskLine = false;
    private boolean showTradeLines = true;

    // ===== Trade levels: the account's open trades and pending orders on this chart's symbol =====
    private final List<com.zalronix.model.Trade> tradeLevels = new ArrayList<>();
    private final List<com.zalronix.model.Order> orderLevels = new ArrayList<>();
    /**
     * A single listener instance, so that dispose can remove the same object it added to both
     * lists.
     */
    private final javafx.collections.ListChangeListener<com.zalronix.model.Trade> tradesListener = c -> showTradeLevels();

    public SimpleChartController(String symbol, String timeframe) {
        // initialize runs before the timeframe and symbol are set; a null timeframe falls back to
        // H1.
        chartArea = new ChartAreaController();
        chartArea.initialize();
        chartArea.setTimeframe(timeframe != null ? timeframe : "H1");
        chartArea.setSymbol(symbol);

        quoteBar.setSymbol(symbol);
        attachedBox.setPadding(new Insets(4));
        // Mouse-transparent overlays let moves and clicks fall through to the chart canvas
        // beneath.
        attachedBox.setMouseTransparent(true);
        StackPane.setAlignment(attachedBox, Pos.TOP_RIGHT);
        attachedBox.setMaxSize(VBox.USE_PREF_SIZE, VBox.USE_PREF_SIZE);
        // Unmanaged, so the layout leaves the tooltip where positionNear puts it.
        ohlcTooltip.setManaged(false);
        ohlcTooltip.setMouseTransparent(true);
        oneClickPanel = new OneClickTradePanel(this);
        StackPane.setAlignment(oneClickPanel, Pos.TOP_LEFT);
        oneClickPanel.setMaxSize(VBox.USE_PREF_SIZE, VBox.USE_PREF_SIZE);
        // The tooltip places itself in a plain pane over the chart, which keeps it at its own size.
        javafx.scene.layout.Pane tooltipLayer = new javafx.scene.layout.Pane(ohlcTooltip);
        tooltipLayer.setMouseTransparent(true);
        // StackPane paints later children on top: the chart first, then the labels, the trade
        // panel, and the tooltip layer uppermost.
        chartStack.getChildren().addAll(chartArea.getChartRootPane(), attachedBox, oneClickPanel, tooltipLayer);
        chartStack.setMinSize(0, 0);
        root.setTop(quoteBar);
        root.setCenter(chartStack);
        root.setUserData(this);

        chartArea.getChartCanvas().addEventHandler(javafx.scene.input.MouseEvent.MOUSE_MOVED, e -> {
            // With OHLC off, moving the mouse changes neither the quote bar nor the tooltip; a
            // pointer between candles (no exact time match) also leaves both as they are.
            if (!showOhlc) return;
            OhlcData bar = candleAtX(e.getX());
            if (bar != null) {
                quoteBar.setQuote(getSymbol(), bar.getTime(), bar.getOpen(), bar.getHigh(), bar.getLow(), bar.getClose(), bar.getVolume());
                ohlcTooltip.update(bar.getTime(), bar.getOpen(), bar.getHigh(), bar.getLow(), bar.getClose(), bar.getVolume());
                ohlcTooltip.positionNear(e.getX(), e.getY());
                ohlcTooltip.showDelayed();
            }
        });
        chartArea.getChartCanvas().addEventHandler(javafx.scene.input.MouseEvent.MOUSE_EXITED, e -> ohlcTooltip.cancelAndHide());

        // Each candle change refreshes the quote bar to the last bar and reruns the BSL
        // indicators, so their buffers match what the overlay draws next.
        chartArea.setOnCandlesChanged(() -> { updateQuoteBar(); updateBslIndicators(); });
        chartArea.setOverlay(this::drawBslIndicators);
        chartArea.setOnTemplateApplied(this::takeTemplate);
        chartArea.setPropertiesHandler(() -> new ChartPropertiesDialog(this,
                root.getScene() != null ? root.getScene().getWindow() : null).showAndWait());
        // Registered before options are applied, so a broadcast arriving from here on reaches this
        // chart too.
        OPEN_CHARTS.add(this);
        com.zalronix.controller.BottomTabsAreaController tabs = com.zalronix.controller.BottomTabsAreaController.getInstance();
        // Without the bottom tabs, no trade listener is added and no levels are drawn;
        // showTradeLevels reads that singleton unchecked, so it only runs once the tabs exist.
        if (tabs != null) {
            tabs.getOpenTradesList().addListener(tradesListener);
            tabs.getPendingOrdersList().addListener(tradesListener);
            showTradeLevels();
        }
        // applyStyle runs last so the switches set by applyOptions are pushed along with the
        // colours.
        applyOptions(com.zalronix.attach.OptionsDialog.getCurrentSettings());
        applyStyle();
    }

    // ===================== STATIC BROADCASTS =====================

    /** The broker's time zone arrived: every open chart shows its candle times in it. */
    public static void pushBrokerTimezoneToAllCharts(String timezone) {
        // A null or empty zone leaves the stored zone and the charts untouched.
        if (timezone == null || timezone.isEmpty()) return;
        brokerTimezone = timezone;
        for (SimpleChartController c : OPEN_CHARTS) {
            // Reloads are queued on the JavaFX application thread. The copy-on-write list iterates
            // a snapshot, so charts opening or closing meanwhile do not disturb the loop.
            Platform.runLater(c::loadHistory);
        }
    }

    /** The server changed the history of symbol and timeframe: the cache is dropped and charts reload. */
    public static void invalidateCandleCache(String symbol, String timeframe) {
        // The cache is cleared even when no open chart shows this pair. Symbol and timeframe must
        // not be null, and they match charts ignoring case, e.g. "eurusd" and "h1" reload a EURUSD
        // H1 chart.
        LocalHistoryCache.getInstance().clearCache(symbol, timeframe);
        for (SimpleChartController c : OPEN_CHARTS) {
            if (symbol.equalsIgnoreCase(c.getSymbol()) && timeframe.equalsIgnoreCase(c.getTimeframe())) {
                Platform.runLater(c::loadHistory);
            }
        }
    }

    public static String getBrokerTimezone() { return brokerTimezone; }

    /** Tools ▸ Options was confirmed: every open chart takes its chart settings. */
    public static void applyOptionsToAllCharts(com.zalronix.attach.OptionsDialog.Settings s) {
        // Runs on the caller's thread, unlike the two reload broadcasts above.
        for (SimpleChartController c : OPEN_CHARTS) {
            c.applyOptions(s);
        }
    }

    /** The chart settings of Tools ▸ Options that the chart has a switch for; the others stay saved only. */
    private void applyOptions(com.zalronix.attach.OptionsDialog.Settings s) {
        setShowOhlc(s.showOhlc);
        setShowAskLine(s.showAskLine);
        setShowPeriodSeparators(s.showPeriodSeparators);
        setShowTradeLines(s.showTradeLevels);
    }

    // ===================== VIEW =====================

    public Node getRoot() { return root; }
    public ChartAreaController getChartArea() { return chartArea; }

    /** Removes the chart from the broadcasts when its window closes, and stops its robots. */
    public void dispose() {
        // Leaving the shared list first means no later broadcast reloads this chart; the listeners
        // are then removed with the same instance that was added.
        OPEN_CHARTS.remove(this);
        com.zalronix.controller.BottomTabsAreaController tabs = com.zalronix.controller.BottomTabsAreaController.getInstance();
        if (tabs != null) {
            tabs.getOpenTradesList().removeListener(tradesListener);
            tabs.getPendingOrdersList().removeListener(tradesListener);
        }
        com.zalronix.bsl.runtime.BSLEngine.getInstance().stopRobotsOf(this);
        oneClickPanel.cleanup();
        com.zalronix.chart.connection.ChartMarketBridge.getInstance().unregisterChart(chartArea);
    }

    /** Hands the chart area the trades and pending orders of this chart's symbol, drawn at their prices, S/L and T/P. */
    private void showTradeLevels() {
        // Removing the previous entries first keeps a rebuild from drawing a trade or order twice;
        // the same listener fires for both lists, so any change rebuilds both.
        tradeLevels.forEach(chartArea::removeActiveTrade);
        tradeLevels.clear();
        orderLevels.forEach(chartArea::removePendingOrder);
        orderLevels.clear();
        com.zalronix.controller.BottomTabsAreaController tabs = com.zalronix.controller.BottomTabsAreaController.getInstance();
        for (com.zalronix.model.Trade t : tabs.getOpenTradesList()) {
            if (getSymbol().equalsIgnoreCase(t.getSymbol())) {
                tradeLevels.add(t);
                chartArea.addActiveTrade(t);
            }
        }
        // The Trade tab holds its pending orders as Trade rows; the chart area draws them as orders, in their colour.
        for (com.zalronix.model.Trade t : tabs.getPendingOrdersList()) {
            if (getSymbol().equalsIgnoreCase(t.getSymbol())) {
                // A new Order is built on each rebuild, which is why orderLevels holds these
                // objects: removal needs the exact instances handed over.
                com.zalronix.model.Order o = new com.zalronix.model.Order(t.getSymbol(), t.getType(), t.getOpenPrice(), t.getVolume());
                o.setStopLoss(t.getSl());
                o.setTakeProfit(t.getTp());
                orderLevels.add(o);
                chartArea.addPendingOrder(o);
            }
        }
    }

    // ===================== SYMBOL, TIMEFRAME, CANDLES =====================

    public String getSymbol() { return chartArea.getSymbol(); }
    public String getCurrentSymbol() { return chartArea.getSymbol(); }
    public String getTimeframe() { return chartArea.getCurrentTimeframe(); }

    public List<OhlcData> getCandles() {
        return chartArea.getCandlesAsOhlc();
    }

    public double getCurrentBid() { return currentBid; }
    public double getCurrentAsk() { return currentAsk; }

    /**
     * A quote for this chart's symbol. The last candle and the price lines follow it (the same
     * quote coming again through the market bridge is not counted twice).
     */
    public void updatePrice(double bid, double ask) {
        // Both prices are stored before the chart syncs, so getters read the new quote at once.
        this.currentBid = bid;
        this.currentAsk = ask;
        chartArea.syncChartWithMarketData(bid, ask);
        Platform.runLater(this::updateQuoteBar);
    }

    /** The current bid, without a tick for the candles. */
    public void setCurrentPrice(double price) {
        // Only the bid changes and no candle is touched; the ask keeps its last value.
        this.currentBid = price;
        redrawAll();
    }

    public void setShowPriceLines(boolean show) {
        // One switch for both lines, overriding their separate settings.
        this.showBidLine = show;
        this.showAskLine = show;
        applyStyle();
    }

    /** Reloads the candles from the history (after a time zone change or a cache invalidation). */
    private void loadHistory() {
        chartArea.loadHistory();
    }

    /**
     * A linear scan for a candle whose time equals the one under x exactly. If x maps to a gap or
     * to no time at all, no candle matches and null is returned.
     */
    private OhlcData candleAtX(double x) {
        LocalDateTime t = chartArea.getDateTimeForX(x);
        for (OhlcData c : chartArea.getCandlesAsOhlc()) {
            if (c.getTime() != null && c.getTime().equals(t)) return c;
        }
        return null;
    }

    private void updateQuoteBar() {
        List<OhlcData> bars = chartArea.getCandlesAsOhlc();
        // With no candles the quote bar keeps whatever it showed last.
        if (bars.isEmpty()) return;
        OhlcData last = bars.get(bars.size() - 1);
        quoteBar.setQuote(getSymbol(), last.getTime(), last.getOpen(), last.getHigh(), last.getLow(), last.getClose(), last.getVolume());
    }

    // ===================== HISTORY CENTER EDITS =====================

    public void updateCandleLocally(LocalDateTime time, double open, double high, double low, double close, long volume) {
        // Only replaces a bar whose time already exists; an unknown time changes nothing. time
        // must not be null.
        List<OhlcData> bars = chartArea.getCandlesAsOhlc();
        for (int i = 0; i < bars.size(); i++) {
            if (time.equals(bars.get(i).getTime())) {
                bars.set(i, new OhlcData(time, open, high, low, close, volume));
                chartArea.setCandles(bars);
                return;
            }
        }
    }

    /**
     * Expects bars in ascending time order. Example: bars at 10:00, 11:00, 12:00 and time 11:30: i
     * starts at 3, steps to 2 because 12:00 is after 11:30, then stops at 11:00, so the new bar is
     * inserted at index 2. With time 11:00 the same walk stops at i = 2, bars[1] matches, and it
     * is replaced instead.
     */
    public void addCandleLocally(LocalDateTime time, double open, double high, double low, double close, long volume) {
        List<OhlcData> bars = chartArea.getCandlesAsOhlc();
        int i = bars.size();
        while (i > 0 && bars.get(i - 1).getTime().isAfter(time)) i--;
        if (i > 0 && bars.get(i - 1).getTime().equals(time)) {
            bars.set(i - 1, new OhlcData(time, open, high, low, close, volume));
        } else {
            bars.add(i, new OhlcData(time, open, high, low, close, volume));
        }
        chartArea.setCandles(bars);
    }

    public void deleteCandlesLocally(List<LocalDateTime> times) {
        List<OhlcData> bars = chartArea.getCandlesAsOhlc();
        // Times that match no bar are ignored, and the list is written back even when nothing was
        // removed.
        bars.removeIf(b -> times.contains(b.getTime()));
        chartArea.setCandles(bars);
    }

    // ===================== INDICATORS AND ROBOTS =====================

    public void attachIndicator(String name, String instanceId) {
        // Recorded first, so the label shows even when the runner does not know the id; only a
        // known id triggers the recompute.
        attachedIndicators.put(instanceId, name);
        if (IndicatorRunner.getInstance().findById(instanceId) != null) {
            // Once more on the chart's candles, with the colours the attach dialog set.
            IndicatorRunner.getInstance().invalidate(getSymbol(), (int) chartArea.timeframeMinutes());
            updateBslIndicators();
        }
        showAttached();
    }

    /** Runs the BSL indicators on this chart's candles, so their buffers follow new bars and ticks. */
    private void updateBslIndicators() {
        // Skipped while nothing is attached. Otherwise the runner gets the symbol, whole timeframe
        // minutes, all candles and the chart area's own bid and ask.
        if (attachedIndicators.isEmpty()) return;
        IndicatorRunner.getInstance().onBarsUpdated(getSymbol(), (int) chartArea.timeframeMinutes(),
                getCandles(), chartArea.getCurrentBid(), chartArea.getCurrentAsk());
    }

    /**
     * Draws the buffers of the BSL indicators attached to this chart over its candles (values in
     * candle order): lines in the buffer's colour and width, dots for arrows, bars down from the
     * value for histograms; sections and zigzags join their points across empty values.
     */
    private void drawBslIndicators(GraphicsContext gc, int from, int to, IntToDoubleFunction xOf,
                                   DoubleUnaryOperator yOf, double barWidth) {
        // save and restore keep the chart's stroke, fill and width settings from leaking out of
        // the overlay.
        if (attachedIndicators.isEmpty()) return;
        gc.save();
        for (IndicatorRunner.AttachedIndicator a : IndicatorRunner.getInstance()
                .getIndicators(getSymbol(), (int) chartArea.timeframeMinutes())) {
            // The runner returns every indicator on this symbol and timeframe; only ids attached
            // to this chart are drawn.
            if (!attachedIndicators.containsKey(a.id)) continue;
            for (IndicatorRunner.BufferSeries b : a.buffers) {
                int type = b.drawType;
                if (type == 12) continue; // DRAW_NONE
                Color color = Color.web(b.color != null ? b.color : "#FF0000");
                gc.setStroke(color);
                gc.setFill(color);
                // Widths below 1 are raised to 1, so a zero-width buffer still shows.
                gc.setLineWidth(Math.max(1, b.width));
                boolean join = type == 1 || type == 4 || type == 11 || type == 16; // sections, zigzags
                boolean drawing = false;
                gc.beginPath();
                // The range is clamped to the buffer, e.g. from -5 and to 200 with 150 values
                // draws indices 0 to 149.
                for (int i = Math.max(0, from); i <= Math.min(to, b.values.length - 1); i++) {
                    double v = b.values[i];
                    if (!Double.isFinite(v) || v == 2.147483647E9) { // EMPTY_VALUE
                        // For joining types, drawing stays true across empty values, so the next
                        // valid point is reached with lineTo; other types drop it and restart with
                        // moveTo.
                        drawing = drawing && join;
                        continue;
                    }
                    double x = xOf.applyAsDouble(i);
                    double y = yOf.applyAsDouble(v);
                    if (type == 3 || type == 17) { // DRAW_ARROW, DRAW_COLOR_ARROW
                        // Arrows and histograms paint directly and add nothing to the path, so the
                        // stroke at the end only draws line segments.
                        gc.fillOval(x - 2.5, y - 2.5, 5, 5);
                    } else if (type == 2 || type == 13) { // DRAW_HISTOGRAM, DRAW_COLOR_HISTOGRAM
                        // Each histogram bar runs from the value down to the canvas bottom.
                        gc.strokeLine(x, y, x, gc.getCanvas().getHeight());
                    } else if (drawing) {
                        gc.lineTo(x, y);
                    } else {
                        gc.moveTo(x, y);
                        drawing = true;
                    }
                }
                gc.stroke();
            }
        }
        gc.restore();
    }

    /**
     * A navigator built-in indicator, on its default settings: the chart's own indicator class where
     * the registry has one, else drawn with the indicator engine's maths.
     */
    public void addBuiltInIndicator(String indicatorKey) {
        // A registry hit can still yield null from the loader; in that case, or for an unknown
        // key, nothing is added.
        IndicatorRegistry.IndicatorInfo info = IndicatorRegistry.getByName(indicatorKey);
        Indicator indicator = info != null ? IndicatorLoader.createIndicatorByName(info.getName())
                : EngineIndicator.of(indicatorKey);
        if (indicator != null) chartArea.addIndicator(indicator);
    }

    /** A built-in indicator the registry has no class for: lines from one IndicatorEngine call per bar. */
    private static final class EngineIndicator extends Indicator {
        /**
         * Handed to the base class through firstBar.
         */
        private final int first;
        /**
         * Called with the engine and a bars-ago index; each lambda in of returns as many values as
         * lines it adds, in the same order.
         */
        private final java.util.function.BiFunction<IndicatorEngine, Integer, double[]> values;

        private EngineIndicator(String name, IndicatorType type, int first,
                                java.util.function.BiFunction<IndicatorEngine, Integer, double[]> values) {
            super(name, type);
            this.first = first;
            this.values = values;
        }

        @Override protected int firstBar() { return first; }
        @Override protected double[] valuesAt(IndicatorEngine engine, int barsAgo) { return values.apply(engine, barsAgo); }

        private EngineIndicator line(String name, Color color, Plot plot) {
            // The colour key is the line name without spaces plus "Color", e.g. "BW MFI" gives
            // "BWMFIColor".
            addLine(name, name.replace(" ", "") + "Color", color, plot);
            return this;
        }

        private EngineIndicator level(double value) {
            addLevel(value);
            return this;
        }

        /** Null for a key the engine has no maths for. */
        static Indicator of(String key) {
            // Each case builds and configures its indicator in one chained expression, since line
            // and level return this.
            IndicatorType on = IndicatorType.ON_PRICE_CHART, sub = IndicatorType.SUB_WINDOW;
            switch (key) {
                case "SMA": return new EngineIndicator("Moving Average", on, 13,
                        (e, i) -> new double[]{e.currentMovingAverage(14, 0, 0, 0, i)}).line("MA", Color.RED, Plot.LINE);
                case "EMA": return new EngineIndicator("Exponential MA", on, 13,
                        (e, i) -> new double[]{e.currentMovingAverage(14, 0, 1, 0, i)}).line("MA", Color.RED, Plot.LINE);
                case "BollingerBands": return new EngineIndicator("Bollinger Bands", on, 19,
                        (e, i) -> new double[]{e.currentBollingerBand(20, 2, 0, 0, 1, i), e.currentBollingerBand(20, 2, 0, 0, 0, i),
                                e.currentBollingerBand(20, 2, 0, 0, 2, i)})
                        .line("Upper", Color.LIGHTSEAGREEN, Plot.LINE).line("Middle", Color.LIGHTSEAGREEN, Plot.LINE)
                        .line("Lower", Color.LIGHTSEAGREEN, Plot.LINE);
                // Ichimoku comes from the loader rather than from engine maths, and may be null
                // like any loader result.
                case "Ichimoku": return IndicatorLoader.createIndicatorByName("Ichimoku Kinko Hyo");
                case "StdDev": return new EngineIndicator("Standard Deviation", sub, 19,
                        (e, i) -> new double[]{e.currentStandardDeviation(20, 0, 0, 0, i)}).line("StdDev", Color.BLUE, Plot.LINE);
                case "ADX": return new EngineIndicator("ADX", sub, 15,
                        (e, i) -> new double[]{e.currentDirectionalMovement(14, 0, 0, i), e.currentDirectionalMovement(14, 0, 1, i),
                                e.currentDirectionalMovement(14, 0, 2, i)})
                        .line("ADX", Color.LIGHTSEAGREEN, Plot.LINE).line("+DI", Color.YELLOWGREEN, Plot.LINE)
                        .line("-DI", Color.WHEAT, Plot.LINE);
                case "ATR": return new EngineIndicator("ATR", sub, 14,
                        (e, i) -> new double[]{e.currentAverageTrueRange(14, i)}).line("ATR", Color.DODGERBLUE, Plot.LINE);
                case "CCI": return new EngineIndicator("CCI", sub, 13,
                        (e, i) -> new double[]{e.currentCci(14, 5, i)}).line("CCI", Color.LIGHTSEAGREEN, Plot.LINE)
                        .level(100).level(-100);
                case "ForceIndex": return new EngineIndicator("Force Index", sub, 1,
                        (e, i) -> new double[]{e.currentPriceChangeVolume(13, 0, 0, i)}).line("Force", Color.DODGERBLUE, Plot.LINE);
                case "Momentum": return new EngineIndicator("Momentum", sub, 14,
                        (e, i) -> new double[]{e.currentRateOfChange(14, 0, i)}).line("Momentum", Color.DODGERBLUE, Plot.LINE)
                        .level(100);
                case "MFI": return new EngineIndicator("MFI", sub, 14,
                        (e, i) -> new double[]{e.currentMoneyFlowIndex(14, i)}).line("MFI", Color.DODGERBLUE, Plot.LINE)
                        .level(80).level(20);
                case "OBV": return new EngineIndicator("OBV", sub, 1,
                        (e, i) -> new double[]{e.currentOnBalanceVolume(0, i)}).line("OBV", Color.DODGERBLUE, Plot.LINE);
                case "Williams": return new EngineIndicator("Williams' Percent Range", sub, 13,
                        (e, i) -> new double[]{e.currentWilliamsR(14, i)}).line("%R", Color.DODGERBLUE, Plot.LINE)
                        .level(-20).level(-80);
                case "AD": return new EngineIndicator("Accumulation/Distribution", sub, 0,
                        (e, i) -> new double[]{e.currentAccumulationDistribution(i)}).line("A/D", Color.LIGHTSEAGREEN, Plot.LINE);
                case "Volumes": return new EngineIndicator("Volumes", sub, 0,
                        (e, i) -> new double[]{e.currentVolume(i)}).line("Volume", Color.GREEN, Plot.HISTOGRAM);
                case "GatorOscillator": return new EngineIndicator("Gator Oscillator", sub, 20,
                        (e, i) -> new double[]{e.currentMovingAverageSpread(13, 8, 8, 5, 5, 3, 2, 4, 0, i),
                                e.currentMovingAverageSpread(13, 8, 8, 5, 5, 3, 2, 4, 1, i)})
                        .line("Upper", Color.GREEN, Plot.HISTOGRAM).line("Lower", Color.RED, Plot.HISTOGRAM);
                case "BW_MFI": return new EngineIndicator("Market Facilitation Index", sub, 0,
                        (e, i) -> new double[]{e.currentRangePerVolume(i)}).line("BW MFI", Color.DODGERBLUE, Plot.HISTOGRAM);
                default: return null;
            }
        }
    }

    public void attachRobot(String robotName, String robotId, boolean liveTrading) {
        // Shares the id-to-label map with indicators, so robots appear in the same list; the label
        // suffix differs for live and non-live trading.
        attachedIndicators.put(robotId, robotName + (liveTrading ? " \u263A" : " \u2639"));
        showAttached();
    }

    private void showAttached() {
        // Rebuilt from scratch in map order; each label takes the text colour current at build
        // time.
        attachedBox.getChildren().clear();
        for (String name : attachedIndicators.values()) {
            Label l = new Label(name);
            l.setTextFill(textColor);
            attachedBox.getChildren().add(l);
        }
        redrawAll();
    }

    // ===================== PROPERTIES =====================

    public Color getBackgroundColor() { return backgroundColor; }
    public Color getTextColor() { return textColor; }
    public Color getGridColor() { return gridColor; }
    public Color getBarUpColor() { return barUpColor; }
    public Color getBarDownColor() { return barDownColor; }
    public Color getBullColor() { return bullColor; }
    public Color getBearColor() { return bearColor; }
    public Color getLineColor() { return lineColor; }
    public Color getVolumeColor() { return volumeColor; }
    public Color getBidLineColor() { return bidLineColor; }
    public Color getAskLineColor() { return askLineColor; }
    public Color getStopLossLineColor() { return stopLossLineColor; }
    public Color getTakeProfitLineColor() { return takeProfitLineColor; }

    /**
     * foreground becomes the text colour; the bar and line-level colours are left to
     * setLevelColors.
     */
    public void setColors(Color bull, Color bear, Color background, Color grid, Color foreground,
                          Color line, Color volume) {
        this.bullColor = bull;
        this.bearColor = bear;
        this.backgroundColor = background;
        this.gridColor = grid;
        this.textColor = foreground;
        this.lineColor = line;
        this.volumeColor = volume;
        applyStyle();
    }

    public void setLevelColors(Color barUp, Color barDown, Color bidLine, Color askLine,
                               Color stopLoss, Color takeProfit) {
        this.barUpColor = barUp;
        this.barDownColor = barDown;
        // A null bid colour is kept as is and passed through to the chart.
        this.bidLineColor = bidLine;
        this.askLineColor = askLine;
        this.stopLossLineColor = stopLoss;
        this.takeProfitLineColor = takeProfit;
        applyStyle();
    }

    /** A template was applied to the chart: the quote bar and the properties dialog take what it set. */
    private void takeTemplate(com.zalronix.model.ChartTemplate t) {
        // The template has already been applied to the chart area, so the colours are read back
        // from it to keep the dialog and quote bar in step.
        backgroundColor = chartArea.getStyleManager().getBackgroundColor();
        textColor = chartArea.getStyleManager().getAxisTextColor();
        gridColor = chartArea.getStyleManager().getGridColor();
        bullColor = chartArea.getBullishColor();
        bearColor = chartArea.getBearishColor();
        volumeColor = chartArea.getStyleManager().getBullVolumeColor();
        barUpColor = chartArea.getBarUpColor();
        barDownColor = chartArea.getBarDownColor();
        lineColor = chartArea.getLineGraphColor();
        // Bid colour is copied even when null, while a null ask colour keeps the current one; the
        // bid line is then always switched on.
        bidLineColor = t.getBidLineColor();
        if (t.getAskLineColor() != null) askLineColor = t.getAskLineColor();
        showBidLine = true;
        showAskLine = t.isShowAskLine();
        // Matched by name, so the chart area's type must be CANDLE, BAR or LINE, or valueOf throws
        // IllegalArgumentException.
        chartType = ChartType2.valueOf(chartArea.getCurrentChartType().name());
        setShowOhlc(t.isShowOhlc());
        applyStyle();
    }

    public ChartType2 getChartType() { return chartType; }

    public void setChartType(ChartType2 type) {
        // A null type keeps the current one, but the style is pushed again anyway.
        if (type != null) this.chartType = type;
        applyStyle();
    }

    public boolean isShowOhlc() { return showOhlc; }
    public void setShowOhlc(boolean show) {
        this.showOhlc = show;
        // No applyStyle here; the mouse handler reads showOhlc on each move.
        chartArea.setOhlcVisible(show);
        if (show) quoteBar.show(); else quoteBar.hide();
    }
    public boolean isShowBidLine() { return showBidLine; }
    public void setShowBidLine(boolean show) { this.showBidLine = show; applyStyle(); }
    public boolean isShowAskLine() { return showAskLine; }
    public void setShowAskLine(boolean show) { this.showAskLine = show; applyStyle(); }
    public boolean isShowTradeLines() { return showTradeLines; }
    public void setShowTradeLines(boolean show) { this.showTradeLines = show; chartArea.setShowTradeLines(show); }
    public boolean isGridVisible() { return chartArea.isGridVisible(); }
    public void setGridVisible(boolean visible) { chartArea.setGridVisible(visible); }
    public boolean isVolumesVisible() { return chartArea.isVolumesVisible(); }
    public void setVolumesVisible(boolean visible) { chartArea.setVolumesVisible(visible); }
    public boolean isShowPeriodSeparators() { return chartArea.isPeriodSeparatorsVisible(); }
    public void setShowPeriodSeparators(boolean show) { chartArea.setPeriodSeparatorsVisible(show); }
    public boolean isChartShiftEnabled() { return chartArea.isChartShiftEnabled(); }
    public void setChartShiftEnabled(boolean enabled) { chartArea.setChartShiftEnabled(enabled); }

    public boolean isAutoScrollEnabled() { return chartArea.isAutoScrollEnabled(); }
    public void setAutoScrollEnabled(boolean enabled) { chartArea.setAutoScrollEnabled(enabled); }

    /** Pushes the colours and switches into the chart. */
    private void applyStyle() {
        chartArea.applyStyle(backgroundColor, textColor, gridColor, bullColor, bearColor, barUpColor,
                barDownColor, lineColor, volumeColor, showBidLine ? bidLineColor : null, showBidLine,
                showAskLine ? askLineColor : null, showAskLine, com.zalronix.model.ChartType.valueOf(chartType.name()));
        chartArea.setTradeLevelColors(stopLossLineColor, takeProfitLineColor);
        quoteBar.setBackgroundColor(backgroundColor);
        quoteBar.setTextColor(textColor);
        redrawAll();
    }

    public void redrawAll() {
        // Only asks the chart area for a redraw; nothing is recomputed here.
        chartArea.requestRedraw();
    }
}
