/*
 * Drives whole backtests with StrategyTesterEngine and checks the StrategyTesterResult it hands
 * its listener. buyOnce writes the robot, bars builds the price series and trading() the settings.
 * run passes all three to the engine and runs it on the calling thread, failing the test if
 * onError was called or onComplete was not. Two tests work below the engine: one prices margin on
 * a BacktestTradingBridge directly, and the other drives BSLEngine's backtest hooks by hand over
 * its own candles.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BacktestTradingBridge;
import com.zalronix.bsl.runtime.StrategyTesterEngine;
import com.zalronix.bsl.runtime.StrategyTesterResult;
import com.zalronix.chart.data.OhlcData;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backtests through the real engine: a BSL robot replayed over hand-made EURUSD H1 bars (1 lot =
 * 100000 units, no spread, deposit 10000), where every fill, stop and close is worked out by hand.
 */
class StrategyTesterEngineTest {

    private static final double EPS = 1e-6;

    @TempDir
    File journalDir;

    /** Buys once, on the first tick after the warm-up (bar 10 of 40), at the ask with the given SL/TP distances. */
    private static String buyOnce(String lots, double slDistance, double tpDistance) {
        // The distances are spliced in as Java double text, so 0 becomes the BSL test 0.0 > 0 and
        // leaves that level at 0, meaning no stop or no target.
        return "input double Lots = " + lots + ";\n"
                + "bool done = false;\n"
                + "int OnInit() { return INIT_SUCCEEDED; }\n"
                + "void OnTick() {\n"
                + "  if (done) return;\n"
                + "  double sl = " + slDistance + " > 0 ? Ask - " + slDistance + " : 0;\n"
                + "  double tp = " + tpDistance + " > 0 ? Ask + " + tpDistance + " : 0;\n"
                + "  OrderSend(Symbol(), OP_BUY, Lots, Ask, 3, sl, tp, \"test\");\n"
                + "  done = true;\n"
                + "}\n";
    }

    /** 40 flat bars at 1.10000; the given bars replaced by {index, high, low, close}. */
    private static List<OhlcData> bars(double[]... changes) {
        List<OhlcData> list = new ArrayList<>();
        LocalDateTime t = LocalDateTime.of(2024, 1, 1, 0, 0);
        for (int i = 0; i < 40; i++) list.add(new OhlcData(t.plusHours(i), 1.1, 1.1, 1.1, 1.1, 100));
        for (double[] c : changes) {
            int i = (int) c[0];
            // Only high, low and close change; the open stays 1.1 and the time keeps the bar on
            // its hour.
            list.set(i, new OhlcData(t.plusHours(i), 1.1, c[1], c[2], c[3], 100));
        }
        return list;
    }

    private StrategyTesterResult run(String code, List<OhlcData> bars, BSLEngine.RobotSettings settings) {
        StrategyTesterEngine engine = new StrategyTesterEngine(bars, code, "Test", "EURUSD", "H1", 60,
                5, 0.00001, 100000, "USD", 100, 10000, 0, settings);
        engine.setJournalDir(journalDir);
        AtomicReference<StrategyTesterResult> result = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        engine.setListener(new StrategyTesterEngine.Listener() {
            @Override public void onProgress(int barIndex, int totalBars, double equity, double balance) { }
            @Override public void onComplete(StrategyTesterResult r) { result.set(r); }
            @Override public void onError(String message) { error.set(message); }
        });
        engine.runBlocking();
        assertEquals(null, error.get());
        assertNotNull(result.get());
        return result.get();
    }

    private static BSLEngine.RobotSettings trading() {
        BSLEngine.RobotSettings s = new BSLEngine.RobotSettings();
        // trading() differs from a plain RobotSettings only in this flag, which the refusal test
        // relies on.
        s.allowLiveTrading = true;
        return s;
    }

    @Test
    void backtestGivesStatisticsEquityCurveAndTradeList() {
        // Take-profit 50 points above the 1.10000 fill; bar 20 reaches 1.10600.
        StrategyTesterResult r = run(buyOnce("1.0", 0, 0.005),
                bars(new double[]{20, 1.106, 1.1, 1.103}), trading());

        // Fill 1.10000, target 1.10500; bar 20's high of 1.106 reaches the target and the trade is
        // booked at the target, not at the high or close: 0.005 × 100000 × 1 lot = 500, balance
        // 10500. The equity curve has one point per bar, 40.
        assertEquals(1, r.totalTrades);
        assertEquals(1, r.winningTrades);
        assertEquals(500, r.netProfit, EPS);
        assertEquals(10500, r.finalBalance, EPS);
        assertEquals(40, r.equityCurve.size());
        assertEquals(1.105, r.trades.get(0).closePrice, EPS);
    }

    @Test
    void stopLossIsHitBeforeTakeProfitAndBookedAtTheLevel() {
        // Bar 20 spans both levels: the stop 30 points below wins.
        StrategyTesterResult r = run(buyOnce("1.0", 0.003, 0.005),
                bars(new double[]{20, 1.106, 1.095, 1.1}), trading());

        // Stop 1.097 and target 1.105 both lie in bar 20's 1.095–1.106 range; the stop is taken,
        // (1.097 − 1.1) × 100000 = −300, which is also the largest loss.
        assertEquals(1, r.totalTrades);
        assertEquals(1.097, r.trades.get(0).closePrice, EPS);
        assertEquals(-300, r.netProfit, EPS);
        assertEquals(-300, r.largestLoss, EPS);
    }

    @Test
    void openPositionFloatsInEquityAndIsClosedAtTheEnd() {
        // No stops: bar 15 closes 10 points down, the last bar 20 points up.
        StrategyTesterResult r = run(buyOnce("1.0", 0, 0),
                bars(new double[]{15, 1.1, 1.099, 1.099}, new double[]{39, 1.102, 1.1, 1.102}), trading());

        // Curve entries are per bar with the value at index 1: bar 15's close of 1.099 floats −100
        // into equity, 9900, while the balance stays at 10000 until the close.
        assertEquals(9900, r.equityCurve.get(15)[1], EPS);
        assertEquals(10000, r.balanceCurve.get(15)[1], EPS);
        assertEquals(1, r.totalTrades);
        // Without stop or target the trade closes at the last bar's 1.102, +200, for a balance of
        // 10200.
        assertEquals(1.102, r.trades.get(0).closePrice, EPS);
        assertEquals(10200, r.finalBalance, EPS);
    }

    @Test
    void inputsOverrideTheProgramsDefaults() {
        BSLEngine.RobotSettings s = trading();
        // The input Lots overrides the program's 1.0, so the 500 of the first test doubles to
        // 1000.
        s.inputs.put("Lots", 2);
        StrategyTesterResult r = run(buyOnce("1.0", 0, 0.005),
                bars(new double[]{20, 1.106, 1.1, 1.103}), s);

        assertEquals(1000, r.netProfit, EPS);
    }

    @Test
    void aRobotWhoseOnInitFailsDoesNotTrade() {
        // Only OnInit's return value differs from a robot that trades, so zero trades shows that
        // INIT_FAILED keeps the buy from being booked.
        String code = buyOnce("1.0", 0, 0.005).replace("return INIT_SUCCEEDED;", "return INIT_FAILED;");
        assertEquals(0, run(code, bars(new double[]{20, 1.106, 1.1, 1.103}), trading()).totalTrades);
    }

    @Test
    void ordersAreRefusedWhenTradingIsOffOrTheSideIsExcluded() {
        BSLEngine.RobotSettings off = new BSLEngine.RobotSettings();
        assertEquals(0, run(buyOnce("1.0", 0, 0.005), bars(new double[]{20, 1.106, 1.1, 1.103}), off).totalTrades);

        BSLEngine.RobotSettings shortOnly = trading();
        // Trading is allowed here; the refusal comes from the position mode alone, since the robot
        // only buys.
        shortOnly.positionMode = "Only Short";
        assertEquals(0, run(buyOnce("1.0", 0, 0.005), bars(new double[]{20, 1.106, 1.1, 1.103}), shortOnly).totalTrades);
    }

    @Test
    void marginOnAForeignQuoteIsInTheAccountCurrency() {
        // 1 lot of USDJPY at 150 on a USD account ties up 100000 / 100 = 1000 USD of the 10000.
        BacktestTradingBridge b = new BacktestTradingBridge("USDJPY", 3, 0.001, 60, 100000, "USD", 100, 10000);
        // 1 lot × 100000 × 150 = 15,000,000 JPY notional; / 100 = 150,000 JPY of margin; × 1/150 =
        // 1000 USD.
        b.setQuoteToAccountRate(1 / 150.0);
        b.setPrice(150, 150, 0);
        b.orderSend("USDJPY", BacktestTradingBridge.OP_BUY, 1.0, 150, 3, 0, 0, "test");

        assertFalse(b.enforceStopOut());
        assertEquals(1000, b.getUsedMargin(), EPS);
    }

    @Test
    void pricesAndIndicatorsReadTheRobotsCandlesAndItsObjectsAreKept() {
        String code = "void OnTick() {\n"
                + "  ObjectCreate(\"ma\", 1, 0, 0, iMA(Symbol(), 0, 3, 0, MODE_SMA, PRICE_CLOSE, 0));\n"
                + "  ObjectCreate(\"ma1\", 1, 0, 0, iMA(Symbol(), 0, 3, 0, MODE_SMA, PRICE_CLOSE, 1));\n"
                + "  ObjectCreate(\"close\", 1, 0, 0, iClose(Symbol(), 0, 0));\n"
                + "  ObjectCreate(\"adx\", 1, 0, 0, iADX(Symbol(), 0, 3, PRICE_CLOSE, MODE_MAIN, 0));\n"
                + "}\n";
        BSLEngine.RobotInstance ri = BSLEngine.getInstance().attachBacktestRobot(code, "Ma", "EURUSD", "H1",
                trading(), null);
        List<OhlcData> closes = new ArrayList<>();
        LocalDateTime t = LocalDateTime.of(2024, 1, 1, 0, 0);
        for (int i = 1; i <= 5; i++) closes.add(new OhlcData(t.plusHours(i), i, i, i, i, 100));
        // The candles must be set before OnInit and the tick for the indicator calls to read them.
        // Closes run 1 to 5, with shift 0 being the close of 5.
        ri.indicatorCalc.setCandles(closes);
        BSLEngine.getInstance().backtestOnInit(ri, null);
        BSLEngine.getInstance().backtestTick(ri, null);

        assertEquals(1, ri.chartObjects.get("ma").type);
        // A 3-bar SMA at shift 0 averages 3, 4, 5 = 4, and at shift 1 it averages 2, 3, 4 = 3.
        // Each ObjectCreate keeps its last argument, the indicator value, as price1.
        assertEquals(4, ri.chartObjects.get("ma").price1, EPS);
        assertEquals(3, ri.chartObjects.get("ma1").price1, EPS);
        assertEquals(5, ri.chartObjects.get("close").price1, EPS);
        // Every bar rises by 1: all movement is +DM, so DX and ADX are 100.
        assertEquals(100, ri.chartObjects.get("adx").price1, EPS);
    }
}
