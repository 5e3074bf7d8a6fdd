/*
 * Checks two kinds of chart canvas on the JavaFX application thread. A StackPane must resize each
 * one to the pane's size, and with a hundred candles the newest must be drawn clear of the price
 * axis. Each test posts its work with runLater, forwards any failure through a CompletableFuture
 * and waits at most 30 seconds for it. The toolkit is started once for the class.
 */
package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.canvas.CandlestickChartCanvas;
import com.zalronix.chart.data.CandleData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plain candle canvases: a layout pane sizes them to its own size. */
class CandleCanvasTest {

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, which
        // happens when another test started it.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
    }

    @Test
    void aPaneSizesTheCanvasToItsOwnSize() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Both chart types go through the same check, and the class name labels any
                // failure.
                for (Canvas chart : new Canvas[]{new CandleChart(), new CandlestickChart()}) {
                    StackPane pane = new StackPane(chart);
                    new Scene(pane, 300, 200);
                    // The scene makes the pane 300 by 200, and the layout pass hands that size to
                    // the canvas child.
                    pane.layout();
                    assertEquals(300, chart.getWidth(), chart.getClass().getSimpleName());
                    assertEquals(200, chart.getHeight(), chart.getClass().getSimpleName());
                }
                done.complete(null);
            } catch (Throwable e) {
                // Catching Throwable passes assertion errors to the waiting test thread instead of
                // losing them on the FX thread.
                done.completeExceptionally(e);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void theNewestOfAHundredCandlesIsDrawnLeftOfThePriceAxis() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // 99 rising candles, then one falling: only the newest is filled in the falling colour
                List<CandleData> candles = new ArrayList<>();
                for (int i = 0; i < 100; i++) {
                    boolean newest = i == 99;
                    // Candles are 15 minutes apart. All open at 1.10 and close at 1.12 except the
                    // newest, which opens at 1.12 and closes at 1.10.
                    candles.add(new CandleData(LocalDateTime.of(2024, 3, 1, 0, 0).plusMinutes(15L * i),
                            newest ? 1.12 : 1.10, 1.125, 1.095, newest ? 1.10 : 1.12, 100));
                }
                CandlestickChartCanvas chart = new CandlestickChartCanvas(800, 600);
                chart.setData(candles);
                PixelReader pixels = chart.snapshot(null, null).getPixelReader();
                int rightmost = -1;
                for (int x = 0; x < 800; x++) {
                    for (int y = 0; y < 600; y++) {
                        // Scanning every pixel keeps the largest x of any pixel that exactly
                        // matches the ARGB value of the falling fill.
                        if (pixels.getArgb(x, y) == 0xFFF23645) rightmost = x;
                    }
                }
                assertTrue(rightmost >= 0, "the newest candle is on the canvas");
                // The test takes the last 60 columns to be the price axis.
                assertTrue(rightmost < 800 - 60, "the newest candle is left of the price axis: " + rightmost);
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }
}
