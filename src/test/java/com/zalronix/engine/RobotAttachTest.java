/*
 * Covers how BSLEngine attaches live robots. Attach fails when OnInit refuses or the source does
 * not parse. An attached robot can be looked up by its id and is dropped by shutdownWithoutDeinit
 * without OnDeinit running. A robot attached through the Navigator's dialog onto a real chart
 * reads that chart's candles, applies the dialog's position mode, and gets OnDeinit when the chart
 * window closes. Results are read from the journal, which is always copied on the FX thread.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chart.window.ChartWindow;
import com.zalronix.controller.MainController;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.model.JournalEvent;
import com.zalronix.platform.DataFolders;
import com.zalronix.sound.JournalManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Attaching a live robot: OnInit decides, the robot is found by its id, and a restart stops it without OnDeinit. */
class RobotAttachTest {

    /**
     * A fresh folder per test, holding the robot sources.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
    }

    /**
     * Writes the source as UTF-8 to name.bsl in the temp folder.
     */
    private File robot(String name, String source) throws Exception {
        File f = new File(dir, name + ".bsl");
        Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Copies the journal on the FX thread, one event per line, and waits up to 30 s for it.
     */
    private static String journalText() throws Exception {
        CompletableFuture<String> text = new CompletableFuture<>();
        Platform.runLater(() -> {
            StringBuilder sb = new StringBuilder();
            for (JournalEvent e : JournalManager.getInstance().getEventsCopy()) sb.append(e).append('\n');
            text.complete(sb.toString());
        });
        return text.get(30, TimeUnit.SECONDS);
    }

    @Test
    void aRobotWhoseInitFailsOrThatDoesNotParseIsNotAttached() throws Exception {
        BSLEngine engine = BSLEngine.getInstance();
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();

        // A robot whose OnInit returns INIT_FAILED is not attached, so attachRobot gives null.
        assertNull(engine.attachRobot(robot("Refuses", "int OnInit() { return INIT_FAILED; }"), "EURUSD", settings));
        // The missing ')' stops parsing, which also yields null instead of an exception.
        assertNull(engine.attachRobot(robot("Broken", "int OnInit( { return 0; }"), "EURUSD", settings));
    }

    @Test
    void anAttachedRobotIsFoundByItsIdAndStopsWithoutDeinitBeforeARestart() throws Exception {
        BSLEngine engine = BSLEngine.getInstance();
        // The robot prints a line from OnDeinit, so the journal shows whether OnDeinit ran.
        String id = engine.attachRobot(robot("Keeper",
                "int OnInit() { return 0; }\nvoid OnDeinit(const int reason) { Print(\"deinit of Keeper\"); }"),
                "GBPUSD", new BSLEngine.RobotSettings());

        assertNotNull(id);
        assertEquals("GBPUSD", engine.getRobot(id).symbol);

        // Stops every attached robot without calling OnDeinit.
        engine.shutdownWithoutDeinit();

        assertNull(engine.getRobot(id));
        // The id no longer resolves, and the journal has no line from Keeper's OnDeinit.
        assertFalse(journalText().contains("deinit of Keeper"));
    }

    /**
     * Polls the journal for up to 20 s and returns it even when the text never appears, so the
     * caller's assertion can show the whole journal.
     */
    private static String awaitJournal(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        String journal = journalText();
        while (!journal.contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            journal = journalText();
        }
        return journal;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRobotAttachedFromTheNavigatorReadsItsChartKeepsItsPositionModeAndStopsWithTheChart() throws Exception {
        // Without this, closing the chart window as the last window could end the FX toolkit for
        // later tests.
        Platform.setImplicitExit(false);
        // The nanoTime-based symbol is new to the application, so the chart has no prior data for
        // it.
        String symbol = "ROBOT" + System.nanoTime() % 100000;
        // The main window is built and shown on the FX thread, and a chart for the symbol is
        // opened on it.
        MainController main = LiveRobotTest.fx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
            Parent root = loader.load();
            MainController m = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            m.setPrimaryStage(stage);
            stage.show();
            m.openNewChartWithSymbol(symbol);
            return m;
        });
        // The chart's own history load (nothing for this symbol) must land before the test's candles.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 10 s for each thread named for this symbol's history load, so its empty
            // result cannot replace the candles set below.
            if (t.getName().equals("chart-history-" + symbol)) t.join(10000);
        }
        SimpleChartController chart = main.getActiveSimpleChartController();
        LiveRobotTest.fx(() -> {
            List<OhlcData> bars = new ArrayList<>();
            for (int i = 0; i < 30; i++) {
                double c = 1.1000 + i * 0.001;
                bars.add(new OhlcData(LocalDateTime.of(2026, 1, 5, 0, 0).plusHours(i), c, c + 0.0005, c - 0.0005, c, 100));
            }
            // Thirty hourly bars with closes from 1.1000 up to 1.1290, rising by 0.001 per bar.
            chart.getChartArea().setCandles(bars);
            return null;
        });
        // The robot prints Bars, Close[1] and a 3-bar SMA at shift 1, then tries a buy and prints
        // its result and GetLastError. The file is imported into the experts folder, and the
        // attach below uses the file that importFile returns.
        File robot = DataFolders.getInstance().importFile("experts", robot("OnChart" + symbol,
                "int OnInit() {\n"
                + "  Print(\"bars \" + Bars + \" close1 \" + DoubleToString(Close[1], 4)"
                + " + \" ma \" + DoubleToString(iMA(NULL, 0, 3, 0, MODE_SMA, PRICE_CLOSE, 1), 4));\n"
                + "  ResetLastError();\n"
                + "  Print(\"buy \" + OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, \"x\") + \" error \" + GetLastError());\n"
                + "  return 0;\n}\n"
                + "void OnDeinit(const int reason) { Print(\"deinit of the chart robot \" + reason); }\n"));
        try {
            // Navigator ▸ Robots ▸ attach: the robot dialog, with Position Mode "Only Short".
            java.lang.reflect.Method attach = MarketWatchAreaController.class
                    .getDeclaredMethod("attachRobotFileToChart", String.class, String.class);
            attach.setAccessible(true);
            // The call is posted to the FX thread without waiting for it to return; the test then
            // looks for the dialog window.
            Platform.runLater(() -> {
                try {
                    attach.invoke(MarketWatchAreaController.getInstance(), robot.getName(), "experts");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Polls for up to 200 × 100 ms = 20 s for a RobotDialog window; if none appears,
            // dialog stays null and the next line fails.
            Window dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(100);
                dialog = LiveRobotTest.fx(() -> Window.getWindows().stream()
                        .filter(w -> w instanceof com.zalronix.attach.RobotDialog).findFirst().orElse(null));
            }
            Parent form = dialog.getScene().getRoot();
            LiveRobotTest.fx(() -> {
                // Sets "Only Short" in any combo box that offers it, then fires the OK button.
                for (Node n : form.lookupAll(".combo-box")) {
                    ComboBox<String> box = (ComboBox<String>) n;
                    if (box.getItems().contains("Only Short")) box.setValue("Only Short");
                }
                for (Node n : form.lookupAll(".button")) {
                    if ("OK".equals(((Button) n).getText())) ((Button) n).fire();
                }
                return null;
            });

            String journal = awaitJournal("buy ");
            // Close[0] is the newest close, 1.1290, so Close[1] is 1.1280. The SMA at shift 1
            // averages 1.1280, 1.1270 and 1.1260, giving 1.1270. Bars matches the 30 candles set.
            assertTrue(journal.contains("bars 30 close1 1.1280 ma 1.1270"), journal);
            // The buy is refused by the robot's position mode before it reaches the trading bridge.
            assertTrue(journal.contains("buy -1 error 0"), journal);

            // Closing the chart window stops the robot with OnDeinit (REASON_CHARTCLOSE).
            LiveRobotTest.fx(() -> {
                // The active window is the one holding the robot's chart.
                ChartWindow window = main.getWindowManager().getActiveWindow();
                window.close();
                return null;
            });
            // The robot's OnDeinit prints its reason, and 4 is the reason expected when the chart
            // closes.
            assertTrue(awaitJournal("deinit of the chart robot 4").contains("deinit of the chart robot 4"));
        } finally {
            // Removes the robot file from the experts folder even if an assertion failed.
            Files.deleteIfExists(robot.toPath());
        }
    }
}
