package com.zalronix.bsl.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Full statistics of one backtest.
 */
public class BacktestResult {

	// account
	public double startDeposit;
	public double finalBalance;
	public double finalEquity;
	public double netProfit;

	// trades (win = the order's profit >= 0, so a zero-profit trade counts as a win)
	public int trades;
	public int winTrades;
	public int lossTrades;
	public double winRate;            // percent
	/**
	 * 0 when there are no losing trades.
	 */
	public double profitFactor;       // gross profit / |gross loss|
	public double averageTrade;       // net profit / trades
	public double averageWin;
	public double averageLoss;        // negative
	public double largestWin;
	public double largestLoss;        // negative
	public double grossProfit;        // sum of winning trade outcomes
	public double grossLoss;          // sum of losing trade outcomes (negative)
	public int maxConsecutiveWins;
	public int maxConsecutiveLosses;

	// costs
	public double totalCommission;
	public double totalSwap;

	// risk
	public double maxDrawdown;        // money, peak-to-trough
	public double maxDrawdownPct;     // percent of the running peak
	/**
	 * Starts at the deposit, so it is never above it.
	 */
	public double minEquity;
	public boolean stopOutHit;
	public int stopOutCount;

	// run shape
	public int barsCount;
	/**
	 * String.valueOf of the first and last bar times, so a bar without a time gives "null".
	 */
	public String fromTime = "", toTime = "";
	public boolean cancelled;

	// identity, curves and trades
	public String robotName = "";
	public String symbol = "";
	/**
	 * One entry per replayed bar, so a cancelled run holds fewer than barsCount.
	 */
	public List<double[]> equityCurve = new ArrayList<>();   // {barIndex, equity}
	public List<double[]> balanceCurve = new ArrayList<>();  // {barIndex, balance}
	public List<BacktestBroker.Order> closedOrders = new ArrayList<>();
}
