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
 * Replays one instrument's history through a robot, bar by bar: a {@link BacktestBroker} stands in for the market and the {@link BSLEngine}
 * runs the robot against it.
 *
 * Run it on a background thread - {@link #runBlocking} or {@link #start}. It reports progress (and optional per-bar snapshots) through a
 * {@link Listener}.
 */
public class StrategyTester {

	/** Progress + finished + error callback. All methods are invoked on the thread running the replay - marshal to the UI yourself. */
	public interface Listener {
		/**
		 * Called every 25th bar and on the last bar.
		 */
		void onProgress(int barIndex, int totalBars, double equity, double balance);

		/** Visual-mode snapshot after a bar (the broker's open orders). */
		default void onBar(int barIndex, OhlcData bar, double equity, double balance, List<BacktestBroker.Order> orders) {
		}

		/** Visual-mode snapshot of the robot's own positions as the engine holds them. */
		default void onPositions(int barIndex, List<BSLEngine.BSLChartObject> positions) {
		}

		/** A journal line written by the broker during the run. */
		default void onJournal(String line) {
		}

		void onFinished(BacktestResult result);

		void onError(String message);
	}

	/** How many bars of history the engine sees before the robot is first run on a bar (at most a quarter of the history). */
	private static final int WARMUP_BARS = 50;

	private final List<OhlcData> bars;
	private final String robotId, robotName, symbol, timeframe;
	private final int periodMinutes, digits;
	private final double point, contractSize;
	private final String currency;
	private final int leverage;
	private final double deposit, spreadPoints;
	private final BSLEngine.RobotSettings inputs;

	/**
	 * These flags are set from another thread while the worker reads them on every bar.
	 */
	private volatile boolean cancelled = false;
	private volatile boolean paused = false;
	private volatile boolean running = false;
	private volatile int speedDelayMs = 0; // 0 = as fast as possible; >0 = ms delay between bars (visual playback)
	private Listener listener;
	private Thread worker;

	/** Cost model. All zero -> a free backtest. */
	private double commissionPerLot = 0;
	private double swapLong = 0, swapShort = 0;
	/** Quote currency -> account currency rate. Only positive values are accepted. */
	private double quoteToAccountRate = 1.0;
	/** Stop out level in percent. 50 = 50%. */
	private double stopOutLevelPercent = 50.0;
	/** Visual mode: push per-bar order snapshots to the listener. Off by default (faster). */
	private boolean visualMode = false;
	/** The last run's broker (its journal files + result). Null before the first run. */
	private volatile BacktestBroker activeBridge;
	private volatile int journalLevel = 2; // 3 and above also logs every bar
	/** Where the .csv/.log land. Default = the Trading\Logs dir; can be pointed elsewhere before the run. */
	private volatile File journalDir = defaultJournalDir();

	public StrategyTester(List<OhlcData> bars, String robotId, String robotName, String symbol, String timeframe, int periodMinutes, int digits,
			double point, double contractSize, String currency, int leverage, double deposit, double spreadPoints, BSLEngine.RobotSettings inputs) {
		this.bars = bars;
		this.robotId = robotId;
		this.robotName = robotName;
		this.symbol = symbol;
		this.timeframe = timeframe;
		this.periodMinutes = periodMinutes;
		this.digits = digits;
		this.point = point;
		this.contractSize = contractSize;
		this.currency = currency;
		this.leverage = leverage;
		this.deposit = deposit;
		this.spreadPoints = spreadPoints;
		// Null inputs become default settings so the overrides check in run() needs no null test.
		this.inputs = inputs != null ? inputs : new BSLEngine.RobotSettings();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setJournalLevel(int logLevel) {
		this.journalLevel = logLevel;
	}

	public int getJournalLevel() {
		return journalLevel;
	}

	/** Override the output directory; null is ignored. Set it before start(). */
	public void setJournalDir(File dir) {
		if (dir != null) {
			journalDir = dir;
		}
	}

	public File getJournalCsvFile() {
		return journalCsvFile;
	}

	public File getJournalLogFile() {
		return journalLogFile;
	}

	private volatile File journalCsvFile;
	private volatile File journalLogFile;

	private static File defaultJournalDir() {
		return new File(System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Roaming" + File.separator + "BSTrader"
				+ File.separator + "Trading" + File.separator + "Logs");
	}

	/** The last run's broker. Null before the first run. */
	public BacktestBroker getActiveBridge() {
		return activeBridge;
	}

	/** Commission per 1 lot, in the account currency. 0 = free; negative values count as 0. */
	public void setCommissionPerLot(double commissionPerLot) {
		this.commissionPerLot = Math.max(0, commissionPerLot);
	}

	/** Swap per 1 lot per night for long and short positions. Charged per calendar day crossed between bars. */
	public void setSwapRates(double swapLong, double swapShort) {
		this.swapLong = swapLong;
		this.swapShort = swapShort;
	}

	public void setQuoteToAccountRate(double rate) {
		// A rate of zero or below is ignored, keeping the previous value (1.0 by default).
		if (rate > 0) {
			this.quoteToAccountRate = rate;
		}
	}

	public void setStopOutLevelPercent(double stopOutLevelPercent) {
		this.stopOutLevelPercent = stopOutLevelPercent;
	}

	/** @param visual true = push per-bar order and position snapshots to the listener. */
	public void setVisualMode(boolean visual) {
		this.visualMode = visual;
	}

	public boolean isVisualMode() {
		return visualMode;
	}

	public void setSpeedDelayMs(int delayMs) {
		this.speedDelayMs = Math.max(0, delayMs);
	}

	public int getSpeedDelayMs() {
		return speedDelayMs;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public void cancel() {
		// Paused is cleared too, so a paused replay wakes within 50 ms and stops.
		cancelled = true;
		paused = false;
	}

	public boolean isRunning() {
		return running;
	}

	/** Runs the replay on a background daemon thread. The Listener callbacks fire on that thread. */
	public synchronized void start() {
		// A start is ignored while a run is in progress.
		if (running) {
			return;
		}
		running = true;
		worker = new Thread(this::run, "StrategyTester-" + robotName);
		worker.setDaemon(true);
		worker.start();
	}

	/** Runs the replay on the calling thread. */
	public void runBlocking() {
		run();
	}

	private void run() {
		running = true;
		// Cleared at the start of every run, so a cancel() made before the run begins has no
		// effect.
		cancelled = false;

		try {
			// At least two bars are needed; the same check is repeated after nulls are removed.
			if (bars == null || bars.size() < 2) {
				notifyError("Not enough candles to run a backtest.");
				return;
			}

			// The replay assumes every bar is real, so null entries are dropped from the history first.
			List<OhlcData> history = bars;
			int nullCount = 0;
			for (OhlcData bar : bars) {
				if (bar == null) {
					nullCount++;
				}
			}
			// A copy is made only when there are nulls; otherwise the given list is used as it is.
			if (nullCount > 0) {
				history = new ArrayList<>(bars.size() - nullCount);
				for (OhlcData bar : bars) {
					if (bar != null) {
						history.add(bar);
					}
				}
				System.out.println("⚠️ Strategy Tester: dropped " + nullCount + " empty bar(s) from history");
				if (history.size() < 2) {
					notifyError("History contained no usable candles.");
					return;
				}
			}
			List<OhlcData> candles = history;

			BacktestBroker broker = new BacktestBroker(symbol, digits, point, periodMinutes, contractSize, currency, leverage, deposit);
			broker.setBarsCount(candles.size());
			broker.setCommissionPerLot(commissionPerLot);
			broker.setSwapRates(swapLong, swapShort);
			broker.setQuoteToAccountRate(quoteToAccountRate);
			broker.setStopOutLevelPercent(stopOutLevelPercent);
			// Set before the journal opens so the error handler and the finally block can log to
			// it and close it even if later steps fail.
			this.activeBridge = broker;
			broker.setLogLevel(journalLevel);
			// The journal files (.csv and .log) are written to journalDir.
			broker.openJournal(journalDir, robotName + "_" + symbol + "_" + timeframe);
			// The listener is read on every line, so a listener set during the run receives the
			// lines that follow.
			broker.setJournalSink(line -> {
				Listener l = listener;
				if (l != null) {
					l.onJournal(line);
				}
			});
			journalCsvFile = broker.getJournalCsvFile();
			journalLogFile = broker.getJournalLogFile();

			// Run self-description
			int totalBars = candles.size();
			// -1 marks the header lines as belonging to no bar.
			broker.setBarContext(-1);
			broker.logEvent("RUN_HEADER", "robot=" + robotName + " build=backtest");
			broker.logEvent("RUN_HEADER", "symbol=" + symbol + " timeframe=" + timeframe + " periodMin=" + periodMinutes + " digits=" + digits
					+ " point=" + point);
			broker.logEvent("RUN_HEADER", "bars=" + totalBars + " from=" + candles.get(0).getTime() + " to=" + candles.get(totalBars - 1).getTime());
			broker.logEvent("RUN_HEADER", "deposit=" + deposit + " currency=" + currency + " leverage=1:" + leverage + " contract=" + contractSize
					+ " spreadPts=" + spreadPoints);
			broker.logEvent("RUN_HEADER", "commissionPerLot=" + commissionPerLot + " swapLong=" + swapLong + " swapShort=" + swapShort
					+ " quoteRate=" + quoteToAccountRate + " stopOut=" + stopOutLevelPercent + "%");
			broker.logEvent("RUN_HEADER", "model=bar-close  visual=" + visualMode + "  logLevel=" + journalLevel);
			if (inputs.inputs == null || inputs.inputs.isEmpty()) {
				broker.logEvent("RUN_INPUTS", "no overrides — the robot's own defaults were used");
			} else {
				for (Map.Entry<?, ?> entry : inputs.inputs.entrySet()) {
					broker.logEvent("RUN_INPUTS", entry.getKey() + "=" + entry.getValue());
				}
			}

			BSLEngine engine = BSLEngine.getInstance();
			BSLEngine.RobotInstance session = engine.attachBacktestRobot(robotId, robotName, symbol, timeframe, inputs, broker);

			// Seed the engine's candles and the broker's quotes with the first bar, then attach the session to the broker.
			pushCandles(candles, session, 0);
			applyBar(broker, candles.get(0));
			// Attached only after the first candle and quotes are in place, so the session never
			// sees an empty market; bar 0 is applied again at i = 0.
			engine.backtestOnInit(session, broker);

			int total = candles.size();
			// For example, 120 bars give a warmup of 30, 1000 bars give 50 and 3 bars give 0.
			int warmup = Math.min(WARMUP_BARS, total / 4);

			List<double[]> equityCurve = new ArrayList<>(total);
			List<double[]> balanceCurve = new ArrayList<>(total);
			double peakEquity = deposit;
			double maxDrawdown = 0;
			double maxDrawdownPct = 0;
			double minEquity = deposit;
			LocalDate lastSwapDay = candles.get(0).getTime() != null ? candles.get(0).getTime().toLocalDate() : null;

			// Cancel is checked only between bars; a cancelled run still closes its orders and
			// reports a result marked cancelled.
			for (int i = 0; i < total && !cancelled; i++) {
				while (paused && !cancelled) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// An interrupt ends only the pause wait, and the bar is still processed.
						break;
					}
				}
				if (cancelled) {
					break;
				}

				OhlcData bar = candles.get(i);
				broker.setBarContext(i);

				// 1. new bar closes -> quotes + the engine's candle window are up to date
				pushCandles(candles, session, i);
				applyBar(broker, bar);
				if (journalLevel >= 3) {
					broker.logDetail("BAR", "O=" + bar.getOpen() + " H=" + bar.getHigh() + " L=" + bar.getLow() + " C=" + bar.getClose());
				}

				// 2. swap: one charge per calendar day crossed since the last bar
				if (bar.getTime() != null) {
					LocalDate day = bar.getTime().toLocalDate();
					if (lastSwapDay != null && day.isAfter(lastSwapDay)) {
						// One charge per day crossed, so a bar on Friday followed by one on Monday
						// gives 3. Bars without a time skip swaps and leave lastSwapDay unchanged.
						broker.applySwaps((int) ChronoUnit.DAYS.between(lastSwapDay, day));
					}
					lastSwapDay = day;
				}

				// 3a. levels on orders reached within the bar's high/low
				broker.checkTriggers(bar.getHigh(), bar.getLow());

				// 3b. stop out check
				broker.applyStopOut();

				// 4. the robot runs on the bar (after warmup)
				if (i >= warmup) {
					engine.backtestTick(session, broker);
				}

				// 5. equity curve + drawdown
				double equity = broker.getEquity();
				double balance = broker.getBalance();
				if (equity > peakEquity) {
					peakEquity = equity;
				}
				if (equity < minEquity) {
					minEquity = equity;
				}
				double drawdown = peakEquity - equity;
				if (drawdown > maxDrawdown) {
					maxDrawdown = drawdown;
					// The percent belongs to the largest money drawdown; a bigger percent drop
					// from a lower peak is not recorded. For example, a peak of 12000 and equity
					// of 9000 give 3000 and 25%.
					maxDrawdownPct = peakEquity > 0 ? (drawdown / peakEquity) * 100.0 : 0;
				}
				equityCurve.add(new double[] { i, equity });
				balanceCurve.add(new double[] { i, balance });

				// 6. progress + visual-mode order snapshot
				Listener l = listener;
				if (l != null) {
					if (visualMode) {
						l.onBar(i, bar, equity, balance, broker.getOpenOrders());
						// The robot's positions as the engine holds them.
						try {
							if (session != null && session.chartObjects != null && !session.chartObjects.isEmpty()) {
								// The listener gets a copy of the values rather than the session's
								// live map.
								l.onPositions(i, new ArrayList<>(session.chartObjects.values()));
							}
						} catch (Exception ignored) {
						}
					}
					// With 100 bars, progress is reported at 0, 25, 50, 75 and 99; a cancelled run
					// misses the final report.
					if (i % 25 == 0 || i == total - 1) {
						l.onProgress(i, total, equity, balance);
					}
				}
				if (speedDelayMs > 0) {
					try {
						Thread.sleep(speedDelayMs);
					} catch (InterruptedException e) {
						// Unlike the pause wait, an interrupt here leaves the bar loop and ends
						// the replay.
						break;
					}
				}
			}

			// 7. anything still open is closed
			broker.logEvent("RUN_PHASE", cancelled ? "cancelled by the user — closing what is still open" : "replay finished — closing what is still open");
			// Everything is closed before the result is built, so the final balance and the
			// closed-order list cover every trade.
			broker.closeAllOrders();

			engine.backtestOnDeinit(session);

			BacktestResult result = buildResult(broker, equityCurve, maxDrawdown, maxDrawdownPct, totalBars);
			result.balanceCurve = balanceCurve;
			result.minEquity = minEquity;
			result.stopOutHit = broker.isStopOutHit();
			result.stopOutCount = broker.getStopOutCount();
			if (!candles.isEmpty()) {
				result.fromTime = String.valueOf(candles.get(0).getTime());
				result.toTime = String.valueOf(candles.get(candles.size() - 1).getTime());
			}
			broker.logEvent("RUN_SUMMARY", "trades=" + result.trades + " netProfit=" + result.netProfit + " grossProfit=" + result.grossProfit
					+ " grossLoss=" + result.grossLoss + " winRate=" + result.winRate + "% profitFactor=" + result.profitFactor);
			broker.logEvent("RUN_SUMMARY", "finalBalance=" + result.finalBalance + " finalEquity=" + result.finalEquity + " maxDrawdown=" + maxDrawdown
					+ " (" + maxDrawdownPct + "%) minEquity=" + minEquity + " stopOuts=" + broker.getStopOutCount());
			broker.logEvent("RUN_END", "cancelled=" + cancelled);

			Listener done = listener;
			if (done != null) {
				done.onFinished(result);
			}

		} catch (Throwable t) {
			// The full stack goes to the console.
			System.err.println("❌ Strategy Tester failed on " + symbol + " " + timeframe);
			t.printStackTrace();
			BacktestBroker logB = activeBridge;
			if (logB != null) {
				// Guarded so a failing journal cannot stop the listener from getting onError.
				try {
					logB.logEvent("RUN_ERROR", t.getClass().getName() + (t.getMessage() != null ? ": " + t.getMessage() : ""));
					// The top frames of the stack go to the journal as well.
					StackTraceElement[] st = t.getStackTrace();
					// At most the top 8 frames go to the journal.
					for (int si = 0; si < Math.min(8, st.length); si++) {
						logB.logEvent("RUN_ERROR", "  at " + st[si]);
					}
				} catch (Exception ignored) {
				}
			}
			Listener err = listener;
			if (err != null) {
				// The error message includes the top stack frame.
				String detail = t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
				StackTraceElement[] st = t.getStackTrace();
				if (st.length > 0) {
					detail += "  at " + st[0];
				}
				err.onError(detail);
			}
		} finally {
			// In finally, so early returns and errors also end the run; the sink is cleared before
			// closing so no lines reach the listener afterwards.
			running = false;
			BacktestBroker b = activeBridge;
			if (b != null) {
				b.setJournalSink(null);
				b.closeJournal(); // close the .csv/.log journal files
			}
		}
	}

	private void notifyError(String message) {
		Listener err = listener;
		if (err != null) {
			err.onError(message);
		}
	}

	/** Pushes the history up to the current bar into the engine's candle window. */
	private void pushCandles(List<OhlcData> candles, BSLEngine.RobotInstance session, int upToIndex) {
		if (session != null) {
			if (session.indicatorCalc != null) {
				// subList is a view of the first upToIndex + 1 bars, for example one bar at index
				// 0.
				session.indicatorCalc.setCandles(candles.subList(0, upToIndex + 1));
			}
		}
	}

	/** Sets the quotes to the bar's close and the close plus the spread, stamped with the bar's time. */
	private void applyBar(BacktestBroker broker, OhlcData bar) {
		double close = bar.getClose();
		// The bid is the close, and the ask adds the spread: close 1.10000, 20 points and a point
		// of 0.00001 give 1.10020.
		broker.setQuotes(close, close + spreadPoints * point, toEpochSeconds(bar.getTime()));
	}

	private long toEpochSeconds(LocalDateTime time) {
		if (time == null) {
			return 0;
		}
		// Bar times are read as UTC; a null time gives 0.
		return time.toEpochSecond(ZoneOffset.UTC);
	}

	/** Builds the report: trades, win rate, profit factor, avg win/loss, max win/loss streaks, drawdown, commission, swap. */
	private BacktestResult buildResult(BacktestBroker broker, List<double[]> equityCurve, double maxDrawdown, double maxDrawdownPct, int totalBars) {
		BacktestResult result = new BacktestResult();
		result.robotName = robotName;
		result.symbol = symbol;
		result.startDeposit = deposit;
		result.finalBalance = broker.getBalance();
		result.finalEquity = broker.getEquity();
		// Taken from the balance after everything is closed; equity is not used here.
		result.netProfit = result.finalBalance - result.startDeposit;
		result.barsCount = totalBars;
		result.cancelled = cancelled;
		result.equityCurve = equityCurve;
		result.maxDrawdown = maxDrawdown;
		result.maxDrawdownPct = maxDrawdownPct;

		List<com.zalronix.bsl.runtime.BacktestBroker.Order> orders = broker.getClosedOrders();
		result.closedOrders = orders;
		result.trades = orders.size();
		double grossProfit = 0, grossLoss = 0, largestWin = 0, largestLoss = 0, totalCommission = 0, totalSwap = 0;
		int winTrades = 0, lossTrades = 0, curWins = 0, curLosses = 0, maxWins = 0, maxLosses = 0;
		for (com.zalronix.bsl.runtime.BacktestBroker.Order o : orders) {
			double net = o.profit;
			totalCommission += o.commission;
			totalSwap += o.swap;
			if (net >= 0) {
				grossProfit += net;
				winTrades++;
				if (net > largestWin) {
					largestWin = net;
				}
				// A win ends the losing streak and a loss ends the winning one.
				curWins++;
				curLosses = 0;
				if (curWins > maxWins) {
					maxWins = curWins;
				}
			} else {
				grossLoss += net;
				lossTrades++;
				if (net < largestLoss) {
					largestLoss = net;
				}
				curLosses++;
				curWins = 0;
				if (curLosses > maxLosses) {
					maxLosses = curLosses;
				}
			}
		}
		result.totalCommission = totalCommission;
		result.totalSwap = totalSwap;
		result.maxConsecutiveWins = maxWins;
		result.maxConsecutiveLosses = maxLosses;
		result.averageWin = winTrades > 0 ? grossProfit / winTrades : 0;
		result.averageLoss = lossTrades > 0 ? grossLoss / lossTrades : 0;
		result.grossProfit = grossProfit;
		result.grossLoss = grossLoss;
		result.winTrades = winTrades;
		result.lossTrades = lossTrades;
		result.winRate = result.trades > 0 ? (winTrades * 100.0 / result.trades) : 0.0;
		// With no losing trades this gives 0, not infinity. A gross profit of 300 against a loss
		// of -100 gives 3.0.
		result.profitFactor = grossLoss != 0 ? grossProfit / Math.abs(grossLoss) : 0.0;
		// Based on the balance change rather than the sum of the order profits.
		result.averageTrade = result.trades > 0 ? result.netProfit / result.trades : 0;
		result.largestWin = largestWin;
		result.largestLoss = largestLoss;
		return result;
	}
}
