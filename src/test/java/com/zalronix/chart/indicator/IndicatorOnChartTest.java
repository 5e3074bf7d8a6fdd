/*
 * Drives a real chart on the JavaFX application thread and then checks where its indicators were
 * drawn and what values they hold. Each test builds candles on a sine curve and hands all chart
 * and stage work to Platform.runLater. Results, or any error thrown there, come back to the JUnit
 * thread through a CompletableFuture, and its timed get fails the test instead of hanging it. The
 * first test counts sub-window panes before and after a sub-window indicator is added. The second
 * attaches built-in indicators by name and compares their last values with averages and deviations
 * worked out in the test.
 */
package com.zalronix.chart.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.simple.SimpleChartController;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A chart works out its indicators on its candles and draws a price-chart indicator over the
 * candles and a sub-window indicator in a pane of its own.
 */
class IndicatorOnChartTest {

    /**
     * Runs once before this class's tests, because the toolkit must be up before any Stage, Scene
     * or runLater call below.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // closing the test's window must not end the toolkit for the tests after it
        Platform.setImplicitExit(false);
    }

    /**
     * Walks the whole scene graph under root depth-first and counts every Canvas whose height is
     * exactly 100. The test takes that count as the number of sub-window panes, so a change to
     * that height breaks both pane assertions.
     */
    private static int subWindowPanes(Parent root) {
        int count = 0;
        for (Node n : root.getChildrenUnmodifiable()) {
            if (n instanceof Canvas c && c.getHeight() == 100) count++;
            if (n instanceof Parent p) count += subWindowPanes(p);
        }
        return count;
    }

    @Test
    void eachIndicatorIsWorkedOutAndDrawnWhereItsTypeSays() throws Exception {
        List<OhlcData> candles = new ArrayList<>();
        // 120 hourly candles whose close swings on a sine of amplitude 0.01 around 1.10, with high
        // and low 0.002 either side, so the indicators see a varied series.
        for (int i = 0; i < 120; i++) {
            double c = 1.10 + 0.01 * Math.sin(i / 5.0);
            candles.add(new OhlcData(LocalDateTime.of(2024, 1, 1, 0, 0).plusHours(i), c, c + 0.002, c - 0.002, c, 10));
        }
        EnvelopesIndicator envelopes = new EnvelopesIndicator();
        RSIIndicator rsi = new RSIIndicator();
        CompletableFuture<int[]> panes = new CompletableFuture<>();
        // All chart and stage work must run on the FX application thread, and any failure there is
        // passed to the future so it reaches the assertions below.
        Platform.runLater(() -> {
            try {
                ChartAreaController chart = new ChartAreaController();
                chart.initialize();
                Stage stage = new Stage();
                stage.setScene(new Scene(chart.getChartRootPane(), 800, 600));
                stage.show();
                chart.setCandles(candles);
                chart.addIndicator(envelopes);
                chart.redrawChart();
                // Envelopes alone is expected to add no sub-window pane (count 0), and RSI then
                // adds exactly one (count 1).
                int before = subWindowPanes(chart.getChartRootPane());
                chart.addIndicator(rsi);
                chart.redrawChart();
                int after = subWindowPanes(chart.getChartRootPane());
                stage.close();
                panes.complete(new int[]{before, after});
            } catch (Throwable e) {
                panes.completeExceptionally(e);
            }
        });
        int[] counts = panes.get(60, TimeUnit.SECONDS);
        assertEquals(0, counts[0]);
        assertEquals(1, counts[1]);
        assertEquals(120, envelopes.getValues(0).length);
        assertFalse(Double.isNaN(envelopes.getValues(0)[119]));
        assertEquals(120, rsi.getValues(0).length);
        assertFalse(Double.isNaN(rsi.getValues(0)[119]));
    }

    /** Navigator ▸ Indicators ▸ attach: the chart draws the built-in indicator on its bars with its defaults. */
    @Test
    void navigatorBuiltInIndicatorsAreWorkedOutOnTheChartsBars() throws Exception {
        // A per-run symbol makes the history thread name matched below specific to this chart, and
        // the modulo keeps the suffix to at most five digits.
        String symbol = "NAVIND" + System.nanoTime() % 100000;
        CompletableFuture<SimpleChartController> made = new CompletableFuture<>();
        Platform.runLater(() -> made.complete(new SimpleChartController(symbol, "H1")));
        SimpleChartController chart = made.get(30, TimeUnit.SECONDS);
        // The chart's own history load (nothing for this symbol) must land before the test's candles.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 10 seconds for that thread; if it has already ended, nothing matches and
            // the loop does nothing.
            if (t.getName().equals("chart-history-" + symbol)) t.join(10000);
        }
        double[] c = new double[60];
        List<OhlcData> candles = new ArrayList<>();
        for (int i = 0; i < c.length; i++) {
            c[i] = 1.10 + 0.01 * Math.sin(i / 4.0);
            candles.add(new OhlcData(LocalDateTime.of(2024, 1, 1, 0, 0).plusHours(i), c[i], c[i] + 0.002, c[i] - 0.002, c[i], 10));
        }
        CompletableFuture<List<Indicator>> drawn = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Stage stage = new Stage();
                stage.setScene(new Scene((Parent) chart.getRoot(), 800, 600));
                stage.show();
                chart.getChartArea().setCandles(candles);
                chart.addBuiltInIndicator("SMA");
                chart.addBuiltInIndicator("BollingerBands");
                chart.addBuiltInIndicator("Envelopes");
                chart.getChartArea().redrawChart();
                // The indicator list is copied before dispose, so the assertions can read it on
                // the test thread after the chart is gone.
                drawn.complete(new ArrayList<>(chart.getChartArea().getIndicators()));
                stage.close();
                chart.dispose();
            } catch (Throwable e) {
                drawn.completeExceptionally(e);
            }
        });
        List<Indicator> indicators = drawn.get(60, TimeUnit.SECONDS);
        assertEquals(3, indicators.size());
        double sma14 = 0, mean20 = 0, var20 = 0;
        // Default 14-bar simple average of the last close, over bars 46 to 59.
        for (int i = 46; i < 60; i++) sma14 += c[i] / 14;
        // 20-bar mean and population variance (divided by 20, not 19) over bars 40 to 59, giving
        // the upper Bollinger band at two deviations.
        for (int i = 40; i < 60; i++) mean20 += c[i] / 20;
        for (int i = 40; i < 60; i++) var20 += (c[i] - mean20) * (c[i] - mean20) / 20;
        assertEquals(sma14, indicators.get(0).getValues(0)[59], 1e-9);
        assertEquals(mean20 + 2 * Math.sqrt(var20), indicators.get(1).getValues(0)[59], 1e-9);
        // The envelope's default upper band is expected to sit 0.1% above the same 14-bar average.
        assertEquals(sma14 * 1.001, indicators.get(2).getValues(0)[59], 1e-9);
    }
}
