package com.zalronix.bsl.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Strategy Tester summary for a completed (or cancelled) run.
 *
 * Pure data holder, written by {@link StrategyTesterEngine}.
 */
public class StrategyTesterResult {

    // ── Identity of the run ──
    public String robotName = "";
    public String symbol = "";

    // ── Money ──
    public double initialDeposit;
    public double finalBalance;     // realized balance at the end of the run
    public double finalEquity;      // equity at the end of the run
    public double netProfit;        // finalBalance - initialDeposit

    // ── Trading statistics ──
    public int totalTrades;
    /**
     * Includes trades that closed at exactly zero profit.
     */
    public int winningTrades;
    public int losingTrades;
    public double winRatePercent;
    /**
     * 0 when there are no losing trades.
     */
    public double profitFactor;     // grossProfit / |grossLoss|
    public double expectedPayoff;   // netProfit / totalTrades
    public double grossProfit;
    /**
     * Sum of negative profits, so 0 or below.
     */
    public double grossLoss;
    public double largestWin;
    /**
     * 0 or below; stays 0 when no trade lost.
     */
    public double largestLoss;

    // ── Drawdown ──
    public double maxDrawdown;           // absolute
    /**
     * Recorded at the bar with the largest absolute drawdown, which need not be the largest
     * percentage.
     */
    public double maxDrawdownPercent;    // relative to peak equity

    // ── Run info ──
    public int totalBars;
    /**
     * totalBars counts bars after nulls are dropped, even on a cancelled run, so the curves may be
     * shorter.
     */
    public boolean cancelled;

    /** X = bar index, Y = equity. One entry per processed bar. */
    public List<double[]> equityCurve = new ArrayList<>();

    /** X = bar index, Y = balance. One entry per processed bar. */
    public List<double[]> balanceCurve = new ArrayList<>();

    /** Closed orders of the run. */
    public List<BacktestTradingBridge.BTOrder> trades = new ArrayList<>();

    // ── MT5-style extended analytics ──
    public double totalCommission;        // summed over all closed trades
    public double totalSwap;              // summed over all closed trades
    public double minEquity;              // lowest equity touched during the run
    public boolean stopOutHit;            // margin stop-out fired at least once
    public int stopOutCount;              // how many liquidation events (the run continues)
    public int maxConsecutiveWins;
    public int maxConsecutiveLosses;
    public double averageWin;             // mean profit of winning trades (>= 0)
    public double averageLoss;            // mean profit of losing trades (< 0)

    /** Time range of the tested data; blank when not set. */
    public String fromTime = "";
    /**
     * Either value becomes "null" when the bar has no time.
     */
    public String toTime = "";
}
