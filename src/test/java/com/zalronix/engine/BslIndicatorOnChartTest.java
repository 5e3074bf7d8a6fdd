/*
 * Writes a one-buffer BSL indicator to a uniquely named file under user.home's BSL/Indicators,
 * builds a SimpleChartController for a unique symbol, gives it 20 known H1 candles and attaches
 * the indicator. It checks the buffer's computed values, then looks for the indicator's magenta in
 * snapshots of the chart at those bars. After a 21st candle arrives, it checks the new value and
 * its drawing. ServerConfig points at a free port, so the chart's own history load brings no bars.
 * The indicator file is deleted in finally, whatever the outcome.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.IndicatorRunner;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.connection.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

/** A BSL indicator attached to a chart window: its buffer is drawn over the candles and follows new candles. */
class BslIndicatorOnChartTest {

    private static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** True when the chart shows the indicator's magenta within 2 pixels of the bar's value. */
    private static boolean magentaAt(ChartAreaController area, LocalDateTime time, double value) {
        // snapshot(null, null) renders the chart as it stands, so this must run on the FX thread.
        WritableImage img = area.getChartRootPane().snapshot(null, null);
        int x = (int) Math.round(area.getXForDateTime(time));
        int y = (int) Math.round(area.getYForPrice(value));
        // Checks a 5x5 pixel square around the point, which allows for rounding and the line width
        // of 3.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                Color c = img.getPixelReader().getColor(x + dx, y + dy);
                // High red and blue with low green is taken as the 0xFF00FF colour the indicator
                // file sets.
                if (c.getRed() > 0.8 && c.getBlue() > 0.8 && c.getGreen() < 0.3) return true;
            }
        }
        return false;
    }

    @Test
    void theBufferIsDrawnOnTheChartAndANewCandleRecalculatesIt() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
        Platform.setImplicitExit(false);
        // the chart's history server is nothing (not the README's stand-in on 8081)
        ServerConfig.getInstance().setActiveServer("http://localhost:" + StandIn.freePort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        Path dir = Path.of(System.getProperty("user.home"), "BSL", "Indicators");
        Files.createDirectories(dir);
        // nanoTime makes the indicator and symbol names differ on each run.
        String name = "NearClose" + System.nanoTime();
        Path file = dir.resolve(name + ".bsl");
        Files.writeString(file, "#property indicator_buffers 1\n"
                + "#property indicator_color1 0xFF00FF\n"
                + "#property indicator_width1 3\n"
                + "double Buf[];\n"
                + "int OnInit() { SetIndexBuffer(0, Buf); return 0; }\n"
                + "int start() { for (int i = 0; i < Bars; i++) { Buf[i] = Close[i] + 0.0002; } return 0; }\n");
        // The modulo keeps the symbol's suffix to at most five digits.
        String symbol = "BSLCHART" + System.nanoTime() % 100000;
        try {
            SimpleChartController chart = onFx(() -> new SimpleChartController(symbol, "H1"));
            // The chart's own history load (nothing for this symbol) must land before the test's candles.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Threads are matched by name; if the history thread has already ended, nothing is
                // joined.
                if (t.getName().equals("chart-history-" + symbol)) t.join(10000);
            }
            ChartAreaController area = chart.getChartArea();
            LocalDateTime first = LocalDateTime.of(2026, 1, 5, 0, 0);
            IndicatorRunner.AttachedIndicator attached = onFx(() -> {
                new Scene((javafx.scene.Parent) chart.getRoot(), 800, 450);
                chart.getRoot().applyCss();
                ((javafx.scene.Parent) chart.getRoot()).layout();
                List<OhlcData> bars = new ArrayList<>();
                for (int i = 0; i < 20; i++) {
                    // Closes cycle from 1.1000 to 1.1040 in steps of 0.0010; bar 12 has 12 % 5 =
                    // 2, so a close of 1.1020 and a buffer value of 1.1022.
                    double c = 1.1000 + (i % 5) * 0.0010;
                    bars.add(new OhlcData(first.plusHours(i), c, c + 0.0005, c - 0.0005, c, 100));
                }
                area.setCandles(bars);
                IndicatorRunner.AttachedIndicator a = IndicatorRunner.getInstance().attach(name, symbol, 60, new HashMap<>());
                // The runner's attachment id is handed to the chart, which draws the buffers it
                // names.
                chart.attachIndicator(name, a.id);
                area.redrawChart();
                return a;
            });
            assertNotNull(attached);
            IndicatorRunner.BufferSeries buf = attached.buffers.get(0);
            assertEquals(1.1020 + 0.0002, buf.values[12], 1e-9);
            onFx(() -> {
                assertTrue(magentaAt(area, first.plusHours(12), buf.values[12]), "the buffer's line is drawn");
                assertTrue(magentaAt(area, first.plusHours(19), buf.values[19]), "the buffer's line is drawn");
                return null;
            });

            // A new candle from the feed: the buffer is worked out again and drawn at the new bar.
            area.addCandleFromRealData(new CandleData(first.plusHours(20), 1.1060, 1.1070, 1.1050, 1.1065, 100));
            // Redrawn on the FX thread after the new candle; the buffer read through attached must
            // now hold 1.1065 + 0.0002 = 1.1067 at index 20.
            onFx(() -> {
                area.redrawChart();
                IndicatorRunner.BufferSeries now = attached.buffers.get(0);
                assertEquals(21, area.getCandlesAsOhlc().size());
                assertEquals(1.1065 + 0.0002, now.values[20], 1e-9);
                assertTrue(magentaAt(area, first.plusHours(20), now.values[20]), "the new bar's value is drawn");
                return null;
            });
            // The chart is disposed on the FX thread before finally removes the indicator file.
            onFx(() -> { chart.dispose(); return null; });
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
