package com.zalronix.bsl.runtime;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays a BSL robot over historical candles, bar by bar, with no broker connection.
 *
 * The robot runs through {@link BSLEngine} (init/tick/deinit); trading is backed by an
 * in-memory bridge ({@link BacktestTradingBridge}).
 */
public class StrategyTesterEngine {

    /** Receives progress + completion callbacks. Invoked on the engine worker thread. */
    public interface Listener {
        /**
         * Called only on every 25th bar and on the final bar, whether or not visual mode is on.
         */
        void onProgress(int barIndex, int totalBars, double equity, double balance);
        /** Per-bar visual replay (only when visual mode is on). {@code opens} are the live simulated positions. */
        default void onBar(int barIndex, OhlcData bar, double equity, double balance,
                           java.util.List<BacktestTradingBridge.BTOrder> opens) { /* override if needed */ }
        /** The robot's chart objects after the current bar's tick (visual mode only). */
        default void onChartObjects(int barIndex, java.util.List<BSLEngine.BSLChartObject> plots) { /* optional */ }
        /**
         * Also fires for cancelled runs. An exception thrown from it is caught by run() and
         * reported through onError.
         */
        void onComplete(StrategyTesterResult result);
        void onError(String message);
    }

    private final List<OhlcData> candles;
    private final String robotCode, robotName;
    private final String symbol;
    private final String timeframe;
    private final int digits;
    private final int period;
    private final double point, contractSize;
    private final String currency;
    private final int leverage;
    private final double initialDeposit;
    private final double spreadPoints;
    private final BSLEngine.RobotSettings settings;

    /**
     * Volatile so a delay changed from another thread applies from the next bar on.
     */
    private volatile int speedDelayMs = 0;  // 0 = max speed; >0 = visual replay delay between bars
    private double commissionPerLot = 0;
    private double swapLongPerLot = 0, swapShortPerLot = 0;  // per calendar day held
    private double quoteToAccountRate = 1;  // quote currency → deposit currency
    private double stopOutLevelPercent = 50;
    private boolean visualMode = false;
    /**
     * Replaced at the start of every run; volatile because other threads read it while the worker
     * runs.
     */
    private volatile BacktestTradingBridge activeBridge;

    private volatile boolean cancelled = false;
    private volatile boolean paused = false;
    private Listener listener;
    private Thread worker;
    private volatile boolean running = false;

    public StrategyTesterEngine(List<OhlcData> candles, String robotCode, String robotName,
                                String symbol, String timeframe, int period, int digits, double point,
                                double contractSize, String currency, int leverage,
                                double initialDeposit, double spreadPoints,
                                BSLEngine.RobotSettings settings) {
        this.candles = candles;
        this.robotCode = robotCode;
        this.robotName = robotName;
        this.symbol = symbol;
        this.timeframe = timeframe;
        this.period = period;
        this.digits = digits;
        this.point = point;
        this.contractSize = contractSize;
        this.currency = currency;
        this.leverage = leverage;
        this.initialDeposit = initialDeposit;
        this.spreadPoints = spreadPoints;
        // Null settings fall back to defaults, so the robot is always attached with a settings
        // object.
        this.settings = settings != null ? settings : new BSLEngine.RobotSettings();
    }

    public void setListener(Listener listener) { this.listener = listener; }

    /** The bridge of the most recent run (null before the first run). */
    public BacktestTradingBridge getActiveBridge() { return activeBridge; }

    /**
     * Negative commission is clamped to 0. Swap rates below are taken as given and may be
     * negative.
     */
    public void setCommissionPerLot(double v) { this.commissionPerLot = Math.max(0, v); }
    public void setSwapPerLot(double longPerLot, double shortPerLot) {
        this.swapLongPerLot = longPerLot;
        this.swapShortPerLot = shortPerLot;
    }
    /** Conversion rate from quote currency to deposit currency; non-positive values are ignored. */
    public void setQuoteToAccountRate(double rate) { if (rate > 0) this.quoteToAccountRate = rate; }
    /** Stop-out level (% of margin), pushed into each run's bridge. */
    public void setStopOutLevelPercent(double level) { this.stopOutLevelPercent = level; }
    /** Visual mode: emits per-bar {@code onBar} / {@code onChartObjects} callbacks. */
    public void setVisualMode(boolean visual) { this.visualMode = visual; }
    public boolean isVisualMode() { return visualMode; }
    /** Delay between replayed bars in ms (0 = run as fast as possible). */
    public void setSpeedDelayMs(int ms) { this.speedDelayMs = Math.max(0, ms); }
    public int getSpeedDelayMs() { return speedDelayMs; }

    public void pause() { this.paused = true; }
    public void resume() { this.paused = false; }
    public boolean isPaused() { return paused; }
    /**
     * Clearing paused lets a paused loop wake within one 50 ms poll and see the cancel.
     */
    public void cancel() { this.cancelled = true; this.paused = false; }
    public boolean isRunning() { return running; }

    /** Kicks the run off on a background thread. */
    public void start() {
        if (running) return;
        worker = new Thread(this::run, "StrategyTester-" + robotName);
        worker.setDaemon(true);
        worker.start();
    }

    /** Runs synchronously on the calling thread. Listener callbacks fire from this thread. */
    public void runBlocking() { run(); }

    /**
     * Resets cancelled, so only cancel() calls made after the run has begun take effect.
     */
    private void run() {
        running = true;
        cancelled = false;
        try {
            if (candles == null || candles.size() < 2) {
                if (listener != null) listener.onError("Not enough candles to run a backtest.");
                return;
            }

            // Fail-safe: drop null bars before any dereference.
            int nulls = 0;
            for (OhlcData c : candles) if (c == null) nulls++;
            // Without null bars the caller's list is used directly, not copied.
            List<OhlcData> bars = candles;
            if (nulls > 0) {
                bars = new ArrayList<>(candles.size() - nulls);
                for (OhlcData c : candles) if (c != null) bars.add(c);
                System.out.println("⚠️ Strategy Tester: dropped " + nulls + " empty bar(s) from history");
                if (bars.size() < 2) {
                    if (listener != null) listener.onError("History contained no usable candles.");
                    return;
                }
            }

            BacktestTradingBridge bridge = new BacktestTradingBridge(
                    symbol, digits, point, period, contractSize, currency, leverage, initialDeposit);
            // Every run gets a fresh bridge, and the current setter values are pushed into it.
            bridge.setBarsCount(bars.size());
            bridge.setCommissionPerLot(commissionPerLot);
            bridge.setSwapPerLot(swapLongPerLot, swapShortPerLot);
            bridge.setQuoteToAccountRate(quoteToAccountRate);
            bridge.setStopOutLevelPercent(stopOutLevelPercent);
            this.activeBridge = bridge;

            BSLEngine engine = BSLEngine.getInstance();
            BSLEngine.RobotInstance robot = engine.attachBacktestRobot(
                    robotCode, robotName, symbol, timeframe, settings, bridge);

            int total = bars.size();
            // Warmup: first 50 bars or 25% of dataset, whichever is smaller.
            int warmup = Math.min(50, total / 4);

            // Seed the first (oldest) candle's price context, then fire onInit.
            seedCandles(bars, robot, 0);
            setBarPrice(bridge, bars.get(0));
            engine.backtestOnInit(robot, bridge);

            List<double[]> equityCurve = new ArrayList<>(total);
            List<double[]> balanceCurve = new ArrayList<>(total);
            double peak = initialDeposit, maxDd = 0, maxDdPct = 0, minEq = initialDeposit;
            LocalDate lastBarDate = bars.get(0).getTime() != null
                    ? bars.get(0).getTime().toLocalDate() : null;

            for (int i = 0; i < total; i++) {
                if (cancelled) break;
                // An interrupt only ends the pause wait. The current bar is still processed.
                while (paused && !cancelled) {  // pause = stop touching the next bar
                    try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
                }
                if (cancelled) break;

                OhlcData bar = bars.get(i);
                // The window grows by one bar per iteration and includes the current bar, so
                // indicators already see its close.
                seedCandles(bars, robot, i);
                setBarPrice(bridge, bar);

                // Swap: one aggregated accrual per calendar-day rollover.
                if (bar.getTime() != null) {
                    LocalDate barDate = bar.getTime().toLocalDate();
                    // A Friday bar followed by a Monday bar gives one call with 3 days. Bars on
                    // the same date, or going back in time, accrue nothing.
                    if (lastBarDate != null && barDate.isAfter(lastBarDate)) {
                        bridge.accrueSwap((int) ChronoUnit.DAYS
                                .between(lastBarDate, barDate));
                    }
                    lastBarDate = barDate;
                }

                // Process this bar's high/low against open and pending orders, then check stop-out.
                bridge.processBar(bar.getHigh(), bar.getLow());
                bridge.enforceStopOut();

                // Robot tick — only after warmup.
                if (i >= warmup) engine.backtestTick(robot, bridge);

                double equity = bridge.getEquity();
                double balance = bridge.getBalance();
                if (equity > peak) peak = equity;
                if (equity < minEq) minEq = equity;
                // The percentage is taken at the bar with the largest absolute drawdown. Peak 1000
                // falling to 800 records 20%. A later peak of 5000 falling to 4700 then records
                // 300 and 6%.
                double dd = peak - equity;
                if (dd > maxDd) {
                    maxDd = dd;
                    maxDdPct = peak > 0 ? (dd / peak * 100.0) : 0;
                }
                // X is the index in the null-free list, so it shifts against the caller's list
                // when bars were dropped.
                equityCurve.add(new double[]{i, equity});
                balanceCurve.add(new double[]{i, balance});

                if (listener != null) {
                    if (visualMode) {  // full per-bar payload only when someone is watching
                        listener.onBar(i, bar, equity, balance, bridge.getOpenOrders());
                        // Chart objects after this bar's robot tick.
                        try {
                            if (robot != null && robot.chartObjects != null && !robot.chartObjects.isEmpty())
                                listener.onChartObjects(i, new ArrayList<>(robot.chartObjects.values()));
                        } catch (Exception ignore) { /* plot rendering must not break the run */ }
                    }
                    // With 60 bars, progress is reported at 0, 25, 50 and 59.
                    if (i % 25 == 0 || i == total - 1)
                        listener.onProgress(i, total, equity, balance);
                }
                if (speedDelayMs > 0) {
                    // An interrupt here ends the replay like a cancel, but result.cancelled stays
                    // false.
                    try { Thread.sleep(speedDelayMs); } catch (InterruptedException ie) { break; }
                }
            }

            // Also reached after a cancel break, before the statistics are read from the bridge.
            bridge.closeAllOpen();
            engine.backtestOnDeinit(robot);

            StrategyTesterResult result = buildResult(bridge, equityCurve, maxDd, maxDdPct, total);
            result.balanceCurve = balanceCurve;
            result.minEquity = minEq;
            result.stopOutHit = bridge.isStopOutHit();
            result.stopOutCount = bridge.getStopOutCount();
            if (!bars.isEmpty()) {
                // String.valueOf yields "null" for a bar without a time.
                result.fromTime = String.valueOf(bars.get(0).getTime());
                result.toTime = String.valueOf(bars.get(bars.size() - 1).getTime());
            }
            if (listener != null) listener.onComplete(result);
        } catch (Throwable t) {
            // Throwable (not Exception): Errors from bar processing are reported to the listener too.
            System.err.println("❌ Strategy Tester failed on " + symbol + " " + timeframe);
            t.printStackTrace();
            if (listener != null) {
                // Produces, for example, "IllegalStateException: msg  at
                // Cls.method(File.java:10)".
                String msg = t.getClass().getSimpleName()
                        + (t.getMessage() != null ? ": " + t.getMessage() : "");
                StackTraceElement[] st = t.getStackTrace();
                if (st.length > 0) msg += "  at " + st[0];
                listener.onError(msg);
            }
        } finally {
            running = false;
        }
    }

    /** Feeds the strategy's indicator engine the candle window available so far. */
    private void seedCandles(List<OhlcData> all, BSLEngine.RobotInstance robot, int index) {
        if (robot == null || robot.indicatorCalc == null) return;
        // subList is a view over the bar list, not a copy.
        robot.indicatorCalc.setCandles(all.subList(0, index + 1));
    }

    /** Bid = bar close; Ask = bid + spread. */
    private void setBarPrice(BacktestTradingBridge bridge, OhlcData bar) {
        double bid = bar.getClose();
        // Close 1.10000 with 20 spread points and point 0.00001 gives ask 1.10020.
        bridge.setPrice(bid, bid + spreadPoints * point, toEpoch(bar.getTime()));
    }

    private long toEpoch(LocalDateTime t) {
        // A LocalDateTime is read as UTC. A missing time becomes 0.
        return t == null ? 0 : t.toEpochSecond(ZoneOffset.UTC);
    }

    private StrategyTesterResult buildResult(BacktestTradingBridge bridge,
                                             List<double[]> equityCurve,
                                             double maxDd, double maxDdPct, int totalBars) {
        StrategyTesterResult r = new StrategyTesterResult();
        r.robotName = robotName;
        r.symbol = symbol;
        r.initialDeposit = initialDeposit;
        r.finalBalance = bridge.getBalance();
        r.finalEquity = bridge.getEquity();
        r.netProfit = r.finalBalance - r.initialDeposit;
        r.totalBars = totalBars;
        // Reflects the flag at the moment the result is built.
        r.cancelled = cancelled;
        r.equityCurve = equityCurve;
        r.maxDrawdown = maxDd;
        r.maxDrawdownPercent = maxDdPct;

        List<BacktestTradingBridge.BTOrder> closed = bridge.getClosedOrders();
        r.trades = closed;
        r.totalTrades = closed.size();

        double gp = 0, gl = 0, wSum = 0, lSum = 0, comm = 0, swap = 0;
        int nWin = 0, nLoss = 0, curWin = 0, curLoss = 0, maxWin = 0, maxLoss = 0;
        for (BacktestTradingBridge.BTOrder o : closed) {
            double p = o.realizedProfit;
            comm += o.commission;
            swap += o.swap;
            // Zero-profit trades count as wins and extend the win streak.
            if (p >= 0) {
                gp += p; wSum += p; nWin++;
                if (p > r.largestWin) r.largestWin = p;
                curWin++; curLoss = 0;
                if (curWin > maxWin) maxWin = curWin;
            } else {
                gl += p; lSum += p; nLoss++;
                // largestLoss starts at 0, so it stays at 0 or below.
                if (p < r.largestLoss) r.largestLoss = p;
                curLoss++; curWin = 0;
                if (curLoss > maxLoss) maxLoss = curLoss;
            }
        }
        r.totalCommission = comm;
        r.totalSwap = swap;
        r.maxConsecutiveWins = maxWin;
        r.maxConsecutiveLosses = maxLoss;
        r.averageWin = nWin > 0 ? wSum / nWin : 0;
        r.averageLoss = nLoss > 0 ? lSum / nLoss : 0;
        r.grossProfit = gp;
        r.grossLoss = gl;
        r.winningTrades = nWin;
        r.losingTrades = nLoss;
        r.winRatePercent = r.totalTrades > 0 ? (nWin * 100.0 / r.totalTrades) : 0;
        // With no losing trades this is 0, not infinity.
        r.profitFactor = gl != 0 ? gp / Math.abs(gl) : 0;
        // Uses the balance-based netProfit, not the summed realizedProfit of the trades.
        r.expectedPayoff = r.totalTrades > 0 ? r.netProfit / r.totalTrades : 0;
        return r;
    }
}
