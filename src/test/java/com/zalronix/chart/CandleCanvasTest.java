package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plain candle canvases: a layout pane sizes them to its own size. */
class CandleCanvasTest {

    @BeforeAll
    static void startToolkit() {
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
                for (Canvas chart : new Canvas[]{new CandleChart(), new CandlestickChart()}) {
                    StackPane pane = new StackPane(chart);
                    new Scene(pane, 300, 200);
                    pane.layout();
                    assertEquals(300, chart.getWidth(), chart.getClass().getSimpleName());
                    assertEquals(200, chart.getHeight(), chart.getClass().getSimpleName());
                }
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(30, TimeUnit.SECONDS);
    }
}
