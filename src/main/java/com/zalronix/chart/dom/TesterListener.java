/*
 * Feeds a strategy tester's engine callbacks into the owning StrategyTester's shared state and
 * schedules UI work for it. onBar runs on the calling thread: it appends the bar and one balance
 * and one equity point, and tracks order tickets for open and close markers. It holds locks on
 * owner.bars and owner.balancePoints while doing so, then posts a redraw only when 40 ms have
 * passed since the last one. onProgress, onFinished and onError do all their work inside
 * Platform.runLater on the JavaFX thread, and the last two end the run with setRunning(false).
 */
package com.zalronix.chart.dom;

import com.zalronix.bsl.runtime.BacktestBroker;
import com.zalronix.bsl.runtime.BacktestResult;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.data.OhlcData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.control.Tooltip;

/** Receives engine callbacks, records replay data and throttles redraws to one per 40 ms. */
class TesterListener implements com.zalronix.bsl.runtime.StrategyTester.Listener {
    final StrategyTester owner;

    TesterListener(StrategyTester owner) { this.owner = owner; }

    @Override public void onBar(int barIndex, OhlcData bar, double deposit, double equity,
                                List<BacktestBroker.Order> closed) {
        synchronized (owner.bars) {
            owner.bars.add(bar);
            owner.closedOrders = new ArrayList<>(closed);
            owner.depositAmount = deposit;
            owner.baselineBalance = equity;
        }
        // One balance and one equity point per bar.
        synchronized (owner.balancePoints) {
            owner.balancePoints.add(new double[] { barIndex, deposit });
            owner.equityPoints.add( new double[] { barIndex, equity  });

            // Holds the tickets of this bar's non-pending orders; a ticket seen for the first time
            // gets its bar recorded in barIndexByTime and an open marker of [barIndex, openPrice,
            // type].
            Set<Long> stillOpen = new HashSet<>();
            for (BacktestBroker.Order o : closed) {
                if (o == null || o.pending) continue;
                stillOpen.add(o.ticket);
                if (!owner.barIndexByTime.containsKey(o.ticket)) {
                    owner.barIndexByTime.put(o.ticket, barIndex);
                    owner.openMarkers.add(new double[] { barIndex, o.openPrice,  o.type });
                }
            }
            // Detect positions closed this bar: anything previously tracked that is
            // absent from this snapshot gets a close marker at the bar's close.
            Iterator<Map.Entry<Long,Integer>> it = owner.barIndexByTime.entrySet().iterator();
            while (it.hasNext()) {
                if (!stillOpen.contains(it.next().getKey())) {
                    // Close markers use the bar's close price and 0 in the third slot, since the
                    // order's type is no longer at hand.
                    owner.closeMarkers.add(new double[] { barIndex, bar.getClose(), 0 });
                    it.remove();
                }
            }
        }
        // Throttle redraws to at most one per 40 ms.
        long now = System.currentTimeMillis();
        // Bars and points are recorded on every call; only drawing is skipped. For example, with
        // lastRenderTime 1000, a call at 1030 draws nothing and one at 1041 draws and sets
        // lastRenderTime to 1041.
        if (now - owner.lastRenderTime >= 40) {
            owner.lastRenderTime = now;
            Platform.runLater(() -> { owner.drawReplay(); owner.drawBalanceChart(); });
        }
    }

    @Override public void onPositions(int barIndex, List<BSLEngine.BSLChartObject> open) {
        // The list reference is swapped under the same lock as the bar data, so readers holding
        // that lock see matching bars and positions.
        synchronized (owner.bars) { owner.pendingOrders = open; }
    }

    @Override public void onProgress(int barIndex, int totalBars, double deposit, double equity) {
        Platform.runLater(() -> {
            // +1 so the bar appears from the start instead of sitting invisible at 0.
            owner.progressBar.setProgress(totalBars > 0 ? (barIndex + 1.0) / totalBars : 0.0);
            owner.statusLabel.setText("Bar " + (barIndex + 1) + " / " + totalBars
                    + "   Equity " + StrategyTester.MONEY_FORMAT.format(deposit));
            // Capture the engine's active bridge once it is available.
            if (owner.activeRun == null && owner.engine != null) owner.activeRun = owner.engine.getActiveBridge();
            owner.updateStats(barIndex, deposit, equity);
            // Outside visual mode the balance/equity curve grows from progress callbacks.
            if (!owner.visualModeBox.isSelected()) {
                // Same lock as onBar uses, so points added here and there never interleave
                // mid-write.
                synchronized (owner.balancePoints) {
                    owner.balancePoints.add(new double[] { barIndex, deposit });
                    owner.equityPoints.add( new double[] { barIndex, equity  });
                }
                owner.drawBalanceChart();
            }
        });
    }

    @Override public void onFinished(BacktestResult result) {
        Platform.runLater(() -> {
            owner.latestStats = result;
            owner.showStats(result);
            owner.drawEquityCurve(result);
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
