package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chart.window.ChartWindow;
import com.zalronix.chart.window.ChartWindowManager;
import com.zalronix.connection.StandIn;
import com.zalronix.controller.MainController;
import com.zalronix.model.JournalEvent;
import com.zalronix.sound.JournalManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Chart windows opened from the main window, several at once, arranged by the Window menu; the journal tells of each. */
class ChartWindowsTest {

    @Test
    void chartWindowsOpenForSymbolsAndTileWithoutOverlap() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Closing a test window must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
        // the chart's history server is nothing (not the README's stand-in on 8081)
        ServerConfig.getInstance().setActiveServer("http://localhost:" + StandIn.freePort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
                Parent root = loader.load();
                MainController main = loader.getController();
                Stage stage = new Stage();
                stage.setScene(new Scene(root, 1200, 800));
                main.setPrimaryStage(stage);
                stage.show();

                main.openNewChartWithSymbol("EURUSD");
                main.openNewChartWithSymbol("GBPUSD");
                ChartWindowManager windows = main.getWindowManager();
                assertEquals(2, windows.getWindowCount());
                SimpleChartController active = main.getActiveSimpleChartController();
                assertNotNull(active);
                assertEquals("GBPUSD", active.getSymbol());
                assertEquals(active.getChartArea(), main.getActiveChartController());

                windows.getContainer().resize(1000, 600);
                windows.tileWindows();
                List<ChartWindow> open = windows.getWindows();
                ChartWindow a = open.get(0);
                ChartWindow b = open.get(1);
                assertFalse(a.getBoundsInParent().intersects(b.getBoundsInParent().getMinX() + 1,
                        b.getBoundsInParent().getMinY() + 1, b.getBoundsInParent().getWidth() - 2,
                        b.getBoundsInParent().getHeight() - 2), "tiled windows do not overlap");

                active.getChartArea().setTimeframe("M15");
                assertEquals("M15", active.getTimeframe());
                stage.close();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(60, TimeUnit.SECONDS);

        CompletableFuture<List<String>> journal = new CompletableFuture<>();
        Platform.runLater(() -> journal.complete(JournalManager.getInstance().getEventsCopy().stream()
                .map(JournalEvent::getMessage).toList()));
        assertTrue(journal.get(10, TimeUnit.SECONDS).containsAll(List.of("Chart opened: EURUSD,H1", "Chart opened: GBPUSD,H1")));
    }
}
