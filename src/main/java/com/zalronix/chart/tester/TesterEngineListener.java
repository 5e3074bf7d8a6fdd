package com.zalronix.chart.tester;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BacktestTradingBridge;
import com.zalronix.bsl.runtime.StrategyTesterEngine;
import com.zalronix.bsl.runtime.StrategyTesterResult;
import com.zalronix.chart.data.OhlcData;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Tooltip;

/** Receives engine callbacks, records replay data and throttles redraws to one per 40 ms. */
class TesterEngineListener implements StrategyTesterEngine.Listener {
    final StrategyTesterWindow owner;
    /** Tickets open on the previous bar, to find the ones closed on this bar. */
    private Set<Long> openTickets = new HashSet<>();
    private long lastRenderTime = 0;

    TesterEngineListener(StrategyTesterWindow owner) { this.owner = owner; }

    @Override public void onBar(int barIndex, OhlcData bar, double equity, double balance,
                                List<BacktestTradingBridge.BTOrder> openOrders) {
        // The ohlcBars lock guards the replay snapshot: bars, orders, chart objects, equity, balance.
        synchronized (owner.ohlcBars) {
            owner.ohlcBars.add(bar);
            // Copied so that later changes to the engine's list do not reach the snapshot.
            owner.orders = new ArrayList<>(openOrders);
            owner.equity = equity;
            owner.balance = balance;
        }
        if (bar.getTime() != null) owner.lastBarTime = bar.getTime().toEpochSecond(ZoneOffset.UTC);
        // The equityPoints lock guards the curves, the time index and the markers.
        synchronized (owner.equityPoints) {
            owner.equityPoints.add(new double[] { barIndex, equity });
            owner.balancePoints.add(new double[] { barIndex, balance });
            if (bar.getTime() != null) owner.barIndexByTime.put(owner.lastBarTime, barIndex);

            // A ticket gets one entry marker, on the bar where it first appears, at its fill price.
            Set<Long> stillOpen = new HashSet<>();
            for (BacktestTradingBridge.BTOrder o : openOrders) {
                if (o == null || o.pending || o.closed) continue;
                stillOpen.add(o.ticket);
                if (!openTickets.contains(o.ticket)) {
                    owner.entryMarkers.add(new double[] { barIndex, o.openPrice, o.type });
                }
            }
            // Positions tracked on the previous bar and absent now get an exit marker at the bar's close.
            for (Long t : openTickets) {
                if (!stillOpen.contains(t)) owner.exitMarkers.add(new double[] { barIndex, bar.getClose() });
            }
            openTickets = stillOpen;
        }
        // Throttle redraws to at most one per 40 ms; onComplete draws the final state.
        long now = System.currentTimeMillis();
        if (now - lastRenderTime >= 40) {
            lastRenderTime = now;
            Platform.runLater(() -> { owner.drawReplay(); owner.drawLiveEquity(); });
        }
    }

    @Override public void onChartObjects(int barIndex, List<BSLEngine.BSLChartObject> objects) {
        synchronized (owner.ohlcBars) { owner.chartObjects = objects; }
    }

    @Override public void onProgress(int barIndex, int totalBars, double equity, double balance) {
        Platform.runLater(() -> {
            // +1 so the bar appears from the start instead of sitting invisible at 0.
            owner.progressBar.setProgress(totalBars > 0 ? (barIndex + 1.0) / totalBars : 0.0);
            owner.statusLabel.setText("Bar " + (barIndex + 1) + " / " + totalBars
                    + "   Equity " + StrategyTesterWindow.moneyFormat.format(equity));
            // Capture the engine's bridge once it is available, for the stats and the Trades window.
            if (owner.tradingBridge == null && owner.engine != null) owner.tradingBridge = owner.engine.getActiveBridge();
            owner.updateStats(barIndex, balance, equity);
            // Outside visual mode the balance/equity curve grows from progress callbacks.
            if (!owner.visualModeCheck.isSelected()) {
                synchronized (owner.equityPoints) {
                    owner.equityPoints.add(new double[] { barIndex, equity });
                    owner.balancePoints.add(new double[] { barIndex, balance });
                }
                owner.drawLiveEquity();
            }
        });
    }

    @Override public void onComplete(StrategyTesterResult result) {
        Platform.runLater(() -> {
            if (owner.engine != null) owner.tradingBridge = owner.engine.getActiveBridge();
            // The live curve is drawn complete first; once result is set the window keeps the
            // finished curve.
            owner.drawLiveEquity();
            owner.result = result;
            owner.showResult(result);
            owner.drawReplay();
            owner.progressBar.setProgress(1.0);
            owner.statusLabel.setText(result.cancelled ? "Stopped." : "Done.");
            owner.setRunning(false);
        });
    }

    @Override public void onError(String message) {
        Platform.runLater(() -> {
            owner.statusLabel.setText("Error: " + message);
            owner.statusLabel.setWrapText(true);
            owner.statusLabel.setTooltip(new Tooltip(message));
            owner.progressBar.setProgress(0);
            owner.setRunning(false);
            System.err.println("\u274c Strategy Tester error: " + message);
        });
    }
}
