package com.zalronix.bsl.runtime;

import com.zalronix.chart.data.OhlcData;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Strategy Tester — drives a single-symbol backtest off a history series.
 *
 * Lifecycle:
 *   1. Engine drops empty bars and builds the sandboxed broker bridge.
 *   2. Engine attaches the bridge to the BSLEngine for a backtest robot.
 *   3. Engine fires onInit on the robot.
 *   4. Engine replays candles one bar at a time:
 *       - Pushes the current bar's price into the bridge tick (Bid/Ask).
 *       - Updates the bridge's processBar (SL/TP) and stop-out.
 *       - Fires onTick on the robot once past the warm-up bars.
 *       - Reports progress + equity to the listener.
 *   5. At end of data — force-closes anything open, fires onDeinit,
 *      computes stats, hands a StrategyTesterResult to the listener.
 *
 * Threading: runs on the caller's thread via runBlocking(), or on its own
 * daemon thread when start() is called. Listener callbacks fire on the
 * worker thread.
 */
public class StrategyTesterEngine {

    /** Live progress + final results handed back to the view. */
    public interface Listener {
        /**
         * Fired every 25th bar and on the last bar, not on every bar.
         */
        void onProgress(int barIndex, int totalBars, double equity, double balance);
        /** Fired per replayed bar — only when {@link #setVisualMode(boolean)} is on. */
        default void onBar(int barIndex, OhlcData bar, double equity, double balance,
                           List<BacktestTradingBridge.BTOrder> openOrders) { }
        /** Fired per replayed bar with the robot's current drawn objects
         *  (visual mode only). */
        default void onChartObjects(int barIndex, List<BSLEngine.BSLChartObject> objects) { }
        /** Fired for every journal line written during the run. */
        default void onLog(String line) { }
        void onComplete(StrategyTesterResult result);
        /**
         * Also fired when history has too few usable bars; in that case no journal is opened.
         */
        void onError(String message);
    }

    private final String                       robotCode;
    private final String                       robotName;
    private final String                       symbol;
    private final String                       timeframe;
    private final int                          period;
    private final int                          digits;
    private final double                       point;
    private final double                       contractSize;
    private final String                       currency;
    private final int                          leverage;
    private final double                       initialDeposit;
    private final double                       spreadPoints;
    private final List<OhlcData>               candles;
    private final BSLEngine.RobotSettings      settings;
    /** Run speed knob — ms to sleep after each replayed bar. 0 ⇒ as fast
     *  as possible. Volatile: it may be changed while the worker runs. */
    private volatile int speedDelayMs = 0;
    /** Broker simulation settings passed to the bridge; the RUN_HEADER
     *  records the values this replay ran with. */
    private double  commissionPerLot   = 0.0;
    private double  swapLongPerLot     = 0.0;
    private double  swapShortPerLot    = 0.0;
    private double  quoteToAccountRate = 1.0;
    private double  stopOutLevelPercent = 50.0;
    /** When set, the listener also gets onBar and onChartObjects per bar. */
    private boolean visualMode = false;
    /**
     * Kept after the run ends so the getters still reach the last run's orders and journal.
     */
    private volatile BacktestTradingBridge activeBridge;

    private volatile boolean running   = false;
    private volatile boolean cancelled = false;
    /** Pause flag — when true the worker thread sleeps between bars. */
    private volatile boolean paused    = false;

    // ── Decision journal ──────────────────────────────────────────────
    // Level and target folder for the journal the bridge writes, plus the
    // files produced by the most recent run.
    private volatile int     journalLevel = 2;
    private volatile File    journalDir   = defaultJournalDir();
    private volatile File    lastCsvFile;
    private volatile File    lastLogFile;

    private Listener listener;
    private Thread   worker;

    public StrategyTesterEngine(List<OhlcData> candles,
                                String robotCode, String robotName,
                                String symbol, String timeframe, int period,
                                int digits, double point, double contractSize,
                                String currency, int leverage, double initialDeposit,
                                double spreadPoints, BSLEngine.RobotSettings settings) {
        this.candles        = candles;
        this.robotCode      = robotCode;
        this.robotName      = robotName;
        this.symbol         = symbol;
        this.timeframe      = timeframe;
        this.period         = period;
        this.digits         = digits;
        this.point          = point;
        this.contractSize   = contractSize;
        this.currency       = currency;
        this.leverage       = leverage;
        this.initialDeposit = initialDeposit;
        this.spreadPoints   = spreadPoints;
        // A null settings object is replaced by a default one, so later code never tests it for
        // null.
        this.settings       = settings != null ? settings : new BSLEngine.RobotSettings();
    }

    public void setListener(Listener l) { this.listener = l; }

    /** Journal verbosity handed to the bridge; 3 and above also logs
     *  every bar's OHLC. */
    public void setJournalLevel(int level) { this.journalLevel = level; }
    public int  getJournalLevel() { return journalLevel; }

    /** Where the CSV + log files are written. Defaults to the user's
     *  AppData\Roaming\BSTrader\Trading\Logs folder. null is ignored. */
    public void setJournalDir(File dir) { if (dir != null) this.journalDir = dir; }

    /** The files written for the most recent run (null until the first run
     *  has journaled). */
    public File getJournalCsvFile() { return lastCsvFile; }
    public File getJournalLogFile() { return lastLogFile; }

    private static File defaultJournalDir() {
        return new File(System.getProperty("user.home")
                + File.separator + "AppData" + File.separator + "Roaming"
                + File.separator + "BSTrader" + File.separator + "Trading"
                + File.separator + "Logs");
    }

    /** The bridge from the most recent run. */
    public BacktestTradingBridge getActiveBridge() { return activeBridge; }

    /** Broker simulation setters — call before start() (or runBlocking). */
    public void setCommissionPerLot(double usdPerLot) {
        // Negative commission is clamped to 0.
        this.commissionPerLot = Math.max(0, usdPerLot);
    }
    public void setSwapPerLot(double longPerLot, double shortPerLot) {
        this.swapLongPerLot = longPerLot; this.swapShortPerLot = shortPerLot;
    }
    public void setQuoteToAccountRate(double rate) {
        // Zero or negative rates are ignored, so the previous rate stays.
        if (rate > 0) this.quoteToAccountRate = rate;
    }
    /**
     * Stored as given; no range check is made here.
     */
    public void setStopOutLevelPercent(double pct) { this.stopOutLevelPercent = pct; }

    public void setVisualMode(boolean visualMode) { this.visualMode = visualMode; }
    public boolean isVisualMode() { return visualMode; }

    /** Sets the per-bar delay (negative ⇒ 0). Safe to call live. */
    public void setSpeedDelayMs(int ms) { this.speedDelayMs = Math.max(0, ms); }
    public int  getSpeedDelayMs()       { return speedDelayMs; }

    /** Pauses the replay loop between bars. The worker thread sleeps;
     *  no callbacks fire while paused. {@link #resume()} reverses. */
    public void  pause()             { paused = true; }
    public void  resume()            { paused = false; }
    public boolean isPaused()        { return paused; }

    /**
     * Clearing paused lets a paused worker leave its wait and end the loop.
     */
    public void cancel()             { cancelled = true; paused = false; }
    public boolean isRunning()       { return running; }

    /** Run on the engine's own daemon thread (non-blocking). */
    public synchronized void start() {
        // A second start() is ignored while the running flag is set.
        if (running) return;
        running = true;
        worker = new Thread(this::run, "StrategyTester-" + robotName);
        worker.setDaemon(true);
        worker.start();
    }

    /** Run on the caller's thread (blocks until done). */
    public void runBlocking() { run(); }

    private void run() {
        running   = true;
        // Reset per run so a cancel() left over from an earlier run doesn't stop this one.
        cancelled = false;

        try {
            // At least two bars are required, both before and after empty rows are dropped.
            if (candles == null || candles.size() < 2) {
                if (listener != null) listener.onError("Not enough candles to run a backtest.");
                return;
            }

            // Drop empty rows once so every later step can trust the series.
            int empties = 0;
            for (OhlcData c : candles) if (c == null) empties++;
            // With no empty rows, bars is the caller's own list and is not copied.
            List<OhlcData> bars = candles;
            if (empties > 0) {
                bars = new ArrayList<OhlcData>(candles.size() - empties);
                for (OhlcData c : candles) if (c != null) bars.add(c);
                System.out.println("⚠️ Strategy Tester: dropped " + empties
                        + " empty bar(s) from history");
                if (bars.size() < 2) {
                    if (listener != null) listener.onError(
                            "History contained no usable candles.");
                    return;
                }
            }

            // Build the sandboxed broker for this run.
            BacktestTradingBridge bridge = new BacktestTradingBridge(
                symbol, digits, point, period,
                contractSize, currency, leverage, initialDeposit);
            // The bar count handed over is the count after empty rows are dropped.
            bridge.setBarsCount(bars.size());
            bridge.setCommissionPerLot(commissionPerLot);
            bridge.setSwapPerLot(swapLongPerLot, swapShortPerLot);
            bridge.setQuoteToAccountRate(quoteToAccountRate);
            bridge.setStopOutLevelPercent(stopOutLevelPercent);
            this.activeBridge = bridge;

            // ── Decision journal — open + write the header ──────────────
            bridge.setLogLevel(journalLevel);
            bridge.startJournal(journalDir, robotName + "_" + symbol + "_" + timeframe);
            // Forward every journal line to the listener.
            bridge.setJournalSink(line -> {
                // The listener is read on each line, so a listener set mid-run receives later
                // lines.
                Listener l = listener;
                if (l != null) l.onLog(line);
            });
            lastCsvFile = bridge.getJournalCsvFile();
            lastLogFile = bridge.getJournalLogFile();
            // Context -1 marks the header lines as written before the first bar.
            bridge.setBarContext(-1);
            bridge.journalAlways("RUN_HEADER", "robot=" + robotName
                    + " build=backtest");
            bridge.journalAlways("RUN_HEADER", "symbol=" + symbol
                    + " timeframe=" + timeframe + " periodMin=" + period
                    + " digits=" + digits + " point=" + point);
            bridge.journalAlways("RUN_HEADER", "bars=" + bars.size()
                    + " from=" + bars.get(0).getTime()
                    + " to=" + bars.get(bars.size() - 1).getTime());
            bridge.journalAlways("RUN_HEADER", "deposit=" + initialDeposit
                    + " currency=" + currency + " leverage=1:" + leverage
                    + " contract=" + contractSize + " spreadPts=" + spreadPoints);
            bridge.journalAlways("RUN_HEADER", "commissionPerLot=" + commissionPerLot
                    + " swapLong=" + swapLongPerLot + " swapShort=" + swapShortPerLot
                    + " quoteRate=" + quoteToAccountRate
                    + " stopOut=" + stopOutLevelPercent + "%");
            bridge.journalAlways("RUN_HEADER", "model=bar-close  visual="
                    + visualMode + "  logLevel=" + journalLevel);
            if (settings.inputs != null && !settings.inputs.isEmpty()) {
                for (Map.Entry<String, ?> in : settings.inputs.entrySet())
                    bridge.journalAlways("RUN_INPUTS", in.getKey() + "=" + in.getValue());
            } else {
                bridge.journalAlways("RUN_INPUTS",
                    "no overrides — the robot's own defaults were used");
            }

            BSLEngine bsl   = BSLEngine.getInstance();
            BSLEngine.RobotInstance ri = bsl.attachBacktestRobot(robotCode, robotName,
                    symbol, timeframe, settings, bridge);

            // Lifecycle
            int total = bars.size();

            // Seed indicator calc with the first candle so indicator calls
            // in onInit have bar data.
            seedCandles(bars, ri, 0);
            setBarPrice(bridge, bars.get(0));
            bsl.backtestOnInit(ri, bridge);

            // Equity curve accumulator + drawdown bookkeeping + balance/min-equity
            List<double[]> equityCurve  = new ArrayList<>(total);
            List<double[]> balanceCurve = new ArrayList<>(total);
            double peakEquity = initialDeposit;
            double maxDD      = 0;
            double maxDDPct   = 0;
            double minEquity  = initialDeposit;

            // Warm-up: onTick is not fired on the first bars.
            int warmup = Math.min(50, total / 4);

            // Last calendar day seen, used for swap. A bar with a null time neither accrues swap
            // nor moves this day forward.
            LocalDate lastNY = bars.get(0).getTime() != null
                ? bars.get(0).getTime().toLocalDate() : null;

            for (int i = 0; i < total; i++) {
                if (cancelled) break;

                // Honor pause — short sleeps so a cancel() during pause
                // still ends the loop within ~50ms.
                while (paused && !cancelled) {
                    // An interrupt here only leaves the pause wait; the replay carries on with the
                    // next bar unless cancelled.
                    try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
                }
                if (cancelled) break;

                OhlcData bar = bars.get(i);
                bridge.setBarContext(i);
                // The slice grows by one bar per step, so indicator calls in this tick see bars
                // 0..i and never a later bar.
                seedCandles(bars, ri, i);
                setBarPrice(bridge, bar);
                if (journalLevel >= 3) {
                    bridge.journal("BAR", "O=" + bar.getOpen() + " H=" + bar.getHigh()
                        + " L=" + bar.getLow() + " C=" + bar.getClose());
                }

                // Swap: accrue once per calendar day crossed since the last bar.
                if (bar.getTime() != null) {
                    LocalDate day = bar.getTime().toLocalDate();
                    if (lastNY != null && day.isAfter(lastNY)) {
                        // Accrues once per day crossed, not per bar. A bar on the 10th followed by
                        // one on the 13th accrues 3 days in a single call.
                        bridge.accrueSwap((int) ChronoUnit.DAYS.between(lastNY, day));
                    }
                    // This follows the latest timed bar even if its date is earlier, so only
                    // forward day changes ever accrue.
                    lastNY = day;
                }
                // Check open orders against the bar's high/low, then stop-out.
                bridge.processBar(bar.getHigh(), bar.getLow());
                bridge.enforceStopOut();

                // Warm-up is min(50, total / 4) bars: 1000 bars skip 50 ticks, 120 bars skip 30,
                // and 3 bars skip none. Fills, stop-out, equity and callbacks still run on warm-up
                // bars; only onTick is held back.
                if (i >= warmup) {
                    bsl.backtestTick(ri, bridge);
                }

                double equity  = bridge.getEquity();
                double balance = bridge.getBalance();
                if (equity > peakEquity) peakEquity = equity;
                if (equity < minEquity)  minEquity  = equity;
                // Drawdown is measured from the running equity peak. With a peak of 10000 and
                // equity of 9200, dd is 800 and the percentage is 8.
                double dd = peakEquity - equity;
                if (dd > maxDD) {
                    maxDD    = dd;
                    // The percentage is taken when the largest absolute drawdown is set, so it is
                    // not necessarily the largest percentage seen.
                    maxDDPct = peakEquity > 0 ? (dd / peakEquity * 100.0) : 0;
                }
                // Each curve point is {bar index, value}, with the index stored as a double.
                equityCurve.add(new double[]{ i, equity });
                balanceCurve.add(new double[]{ i, balance });

                // Report progress + (in visual mode) the full bar payload
                if (listener != null) {
                    if (visualMode) {
                        listener.onBar(i, bar, equity, balance, bridge.getOpenOrders());
                        // A failure while building the object snapshot is swallowed so visual
                        // refresh can't end the run. The copy hands the listener its own list.
                        try {
                            if (ri != null && ri.chartObjects != null && !ri.chartObjects.isEmpty())
                                listener.onChartObjects(i,
                                    new ArrayList<>(ri.chartObjects.values()));
                        } catch (Exception ignored) { }
                    }
                    // Progress is throttled to every 25th bar plus the last one. With 100 bars it
                    // fires at 0, 25, 50, 75 and 99.
                    if (i % 25 == 0 || i == total - 1) {
                        listener.onProgress(i, total, equity, balance);
                    }
                }

                if (speedDelayMs > 0) {
                    // An interrupt during the speed delay ends the replay, and the run then goes
                    // to the normal wrap-up and result.
                    try { Thread.sleep(speedDelayMs); } catch (InterruptedException ie) { break; }
                }
            }

            // End-of-data wrap-up
            bridge.journalAlways("RUN_PHASE", cancelled
                    ? "cancelled by the user — closing what is still open"
                    : "replay finished — closing what is still open");
            // Closing first lets open positions land in the closed orders and the final balance
            // used by the stats below.
            bridge.closeAllOpen();
            bsl.backtestOnDeinit(ri);

            StrategyTesterResult result = buildResult(bridge, equityCurve, maxDD, maxDDPct, total);
            result.balanceCurve    = balanceCurve;
            result.minEquity       = minEquity;
            result.stopOutHit      = bridge.isStopOutHit();
            result.stopOutCount    = bridge.getStopOutCount();
            if (!bars.isEmpty()) {
                result.fromTime = String.valueOf(bars.get(0).getTime());
                result.toTime   = String.valueOf(bars.get(bars.size() - 1).getTime());
            }

            // Final summary so the log file shows how the run ended.
            bridge.journalAlways("RUN_SUMMARY", "trades=" + result.totalTrades
                    + " netProfit=" + result.netProfit + " grossProfit=" + result.grossProfit
                    + " grossLoss=" + result.grossLoss
                    + " winRate=" + result.winRatePercent + "%"
                    + " profitFactor=" + result.profitFactor);
            bridge.journalAlways("RUN_SUMMARY", "finalBalance=" + result.finalBalance
                    + " finalEquity=" + result.finalEquity + " maxDrawdown=" + maxDD
                    + " (" + maxDDPct + "%) minEquity=" + minEquity
                    + " stopOuts=" + bridge.getStopOutCount());
            bridge.journalAlways("RUN_END", "cancelled=" + cancelled);

            if (listener != null) listener.onComplete(result);

        } catch (Throwable t) {
            // A failed backtest reports its cause to stderr, the journal
            // (exception + stack head) and the listener.
            System.err.println("❌ Strategy Tester failed on "
                + symbol + " " + timeframe);
            t.printStackTrace();
            if (activeBridge != null) {
                try {
                    activeBridge.journalAlways("RUN_ERROR",
                            t.getClass().getName()
                            + (t.getMessage() != null ? ": " + t.getMessage() : ""));
                    // Only the first 8 frames are journaled.
                    for (int f = 0; f < Math.min(8, t.getStackTrace().length); f++) {
                        activeBridge.journalAlways("RUN_ERROR",
                                "  at " + t.getStackTrace()[f]);
                    }
                } catch (Exception ignored) { }
            }
            if (listener != null) {
                String msg = t.getClass().getSimpleName()
                        + (t.getMessage() != null ? ": " + t.getMessage() : "");
                // Append the first stack frame (the crash site).
                StackTraceElement[] frames = t.getStackTrace();
                if (frames.length > 0) msg += "  at " + frames[0];
                listener.onError(msg);
            }
        } finally {
            // Cleared on every exit path, including an early return for short history and a
            // failure.
            running = false;
            // Stop forwarding journal lines, then release the journal files.
            if (activeBridge != null) {
                activeBridge.setJournalSink(null);
                activeBridge.closeJournal();
            }
        }
    }

    /** Copies the slice of candles up to barIndex into the RobotInstance's
     *  IndicatorCalc so calls inside the current tick see the right series.
     *  Skipped when there is no indicator calculator. */
    private void seedCandles(List<OhlcData> bars, BSLEngine.RobotInstance ri, int upToInclusive) {
        if (ri == null || ri.indicatorCalc == null) return;
        // subList is a view over bars, not a copy; bars must not change during the run.
        ri.indicatorCalc.setCandles(bars.subList(0, upToInclusive + 1));
    }

    private void setBarPrice(BacktestTradingBridge bridge, OhlcData bar) {
        // Use close as the executed price; ask = bid + spread in points.
        double bid = bar.getClose();
        // With a close of 1.10000, spread 20 and point 0.00001, ask is 1.10020. Bid is always the
        // bar close.
        double ask = bid + spreadPoints * point;
        long   ts  = toEpoch(bar.getTime());
        bridge.setPrice(bid, ask, ts);
    }

    private long toEpoch(LocalDateTime t) {
        // A missing bar time is sent to the bridge as epoch 0.
        if (t == null) return 0L;
        // Bar times are treated as UTC.
        return t.toEpochSecond(ZoneOffset.UTC);
    }

    private StrategyTesterResult buildResult(BacktestTradingBridge bridge,
                                             List<double[]> equityCurve,
                                             double maxDD, double maxDDPct,
                                             int totalBars) {
        StrategyTesterResult r = new StrategyTesterResult();
        r.robotName        = robotName;
        r.symbol           = symbol;
        r.initialDeposit   = initialDeposit;
        r.finalBalance     = bridge.getBalance();
        r.finalEquity      = bridge.getEquity();
        // Net profit uses the final balance, not equity.
        r.netProfit        = r.finalBalance - r.initialDeposit;
        r.totalBars        = totalBars;
        r.cancelled        = cancelled;
        r.equityCurve      = equityCurve;
        r.maxDrawdown      = maxDD;
        r.maxDrawdownPercent = maxDDPct;

        // These are the closed orders after the forced close, so the stats include positions
        // closed at end of data.
        List<BacktestTradingBridge.BTOrder> closed = bridge.getClosedOrders();
        r.trades = closed;
        r.totalTrades = closed.size();

        double gp = 0, gl = 0, largestWin = 0, largestLoss = 0;
        double totalComm = 0, totalSwap = 0;
        int wins = 0, losses = 0;
        int curWinStreak = 0, curLossStreak = 0;
        int maxWinStreak = 0, maxLossStreak = 0;
        for (BacktestTradingBridge.BTOrder o : closed) {
            double p = o.realizedProfit;
            totalComm += o.commission;
            totalSwap += o.swap;
            // A zero-profit trade counts as a win and resets the loss streak.
            if (p >= 0) {
                gp += p; wins++;
                if (p > largestWin) largestWin = p;
                curWinStreak++; curLossStreak = 0;
                if (curWinStreak > maxWinStreak) maxWinStreak = curWinStreak;
            } else {
                // Gross loss accumulates as a negative sum; averageLoss and largestLoss stay
                // negative too.
                gl += p; losses++;
                if (p < largestLoss) largestLoss = p;
                curLossStreak++; curWinStreak = 0;
                if (curLossStreak > maxLossStreak) maxLossStreak = curLossStreak;
            }
        }
        r.totalCommission    = totalComm;
        r.totalSwap          = totalSwap;
        r.maxConsecutiveWins = maxWinStreak;
        r.maxConsecutiveLosses = maxLossStreak;
        r.averageWin  = wins   > 0 ? (gp / wins)   : 0;
        r.averageLoss = losses > 0 ? (gl / losses) : 0;
        r.grossProfit = gp;
        r.grossLoss   = gl;
        r.winningTrades  = wins;
        r.losingTrades   = losses;
        // 6 wins out of 8 trades gives 75.
        r.winRatePercent = r.totalTrades > 0 ? (wins * 100.0 / r.totalTrades) : 0;
        // With gp 1500 and gl -500 the factor is 3.0. It reports 0 when there are no losing
        // trades.
        r.profitFactor   = gl != 0 ? gp / Math.abs(gl) : 0;
        r.expectedPayoff = r.totalTrades > 0 ? r.netProfit / r.totalTrades : 0;
        r.largestWin     = largestWin;
        r.largestLoss    = largestLoss;

        return r;
    }
}
