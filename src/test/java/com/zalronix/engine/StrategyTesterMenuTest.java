/*
 * Exercises StrategyTesterWindow through its private state. Each test starts the JavaFX toolkit if
 * needed, builds or finds the window on the FX thread, and reads or sets its fields by reflection
 * with field and setField. fxGet carries work to the FX thread and brings the result back, so
 * control lookups, button fires and label reads happen where JavaFX requires them. The tests cover
 * opening the tester from the Tools menu, the shared robot list, cancelling while history loads,
 * how a combo pick resolves a robot file, and the bar counter the engine listener updates.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.bsl.runtime.BacktestTradingBridge;
import com.zalronix.bsl.runtime.StrategyTesterEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.tester.StrategyTesterWindow;
import com.zalronix.platform.DataFolders;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/**
 * The Strategy Tester opens from the main window's Tools menu and lists the robots the BSL editor
 * saves, the same folder the navigator lists.
 */
class StrategyTesterMenuTest {

    static {
        // Runs at class initialization, before any test here, pointing user.home at a fresh temp
        // directory so folders derived from it during these tests are throwaway ones. Failing to
        // create it makes the class fail to initialize.
        try {
            System.setProperty("user.home", Files.createTempDirectory("tester-home").toString());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void toolsMenuOpensTheStrategyTester() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        // Everything from folder set-up to closing the window runs in one FX task. Any throwable
        // completes the future exceptionally, so get rethrows it instead of waiting out the 60
        // seconds.
        Platform.runLater(() -> {
            try {
                // The editor's save folder is read from its private static EXPERTS_DIR.
                // DataFolders' "experts" list is then expected to contain the very file written
                // there.
                Field robots = BSLEditorWindow.class.getDeclaredField("EXPERTS_DIR");
                robots.setAccessible(true);
                Path folder = Files.createDirectories(Path.of((String) robots.get(null)));
                Path saved = Files.writeString(folder.resolve("SavedBot.bsl"), "void OnTick() { }\n");
                boolean inNavigator = DataFolders.getInstance().listFiles("experts").contains(saved.toFile());

                Parent root = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml")).load();
                // lookup returns the first node with the menu-bar style class. Firing Tools ›
                // Strategy Tester must leave a showing window behind at once, because the scan
                // below runs in the same FX task.
                MenuBar bar = (MenuBar) root.lookup(".menu-bar");
                for (Menu menu : bar.getMenus()) {
                    if (!"Tools".equals(menu.getText())) continue;
                    for (MenuItem item : menu.getItems()) {
                        if ("Strategy Tester".equals(item.getText())) item.fire();
                    }
                }
                StrategyTesterWindow tester = null;
                for (Window w : Window.getWindows()) {
                    if (w instanceof StrategyTesterWindow && w.isShowing()) tester = (StrategyTesterWindow) w;
                }
                boolean inTester = false;
                if (tester != null) {
                    Field box = StrategyTesterWindow.class.getDeclaredField("robotBox");
                    box.setAccessible(true);
                    inTester = ((ComboBox<?>) box.get(tester)).getItems().contains("SavedBot.bsl");
                    // EURUSD gets the FX contract of 100,000 units a lot; an index named RUS… 1.
                    Field symbol = StrategyTesterWindow.class.getDeclaredField("symbolBox");
                    Field contract = StrategyTesterWindow.class.getDeclaredField("contractField");
                    symbol.setAccessible(true);
                    contract.setAccessible(true);
                    @SuppressWarnings("unchecked") ComboBox<String> symbolBox = (ComboBox<String>) symbol.get(tester);
                    // Setting the symbol is expected to refill the contract field immediately;
                    // with &=, one wrong size makes the whole test fail.
                    symbolBox.setValue("EURUSD");
                    inTester &= "100000".equals(((TextField) contract.get(tester)).getText());
                    symbolBox.setValue("RUS2000");
                    inTester &= "1".equals(((TextField) contract.get(tester)).getText());
                    tester.close();
                }
                opened.complete(tester != null && inNavigator && inTester);
            } catch (Throwable e) {
                opened.completeExceptionally(e);
            }
        });
        assertTrue(opened.get(60, TimeUnit.SECONDS));
    }

    @Test
    void stopWhileTheHistoryLoadsStartsNoRun() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Path folder = Files.createDirectories(DataFolders.getInstance().getExpertsFolder());
        Files.writeString(folder.resolve("StopBot.bsl"), "void OnTick() { }\n");
        CountDownLatch loading = new CountDownLatch(1);
        // The loader blocks on the latch for up to 30 seconds, so the history is still loading
        // when Stop is pressed; afterwards it returns 40 flat hourly bars.
        StrategyTesterWindow.DataLoader loader = (symbol, tf, from, to) -> {
            try {
                loading.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            List<OhlcData> bars = new ArrayList<>();
            for (int i = 0; i < 40; i++) bars.add(new OhlcData(LocalDateTime.of(2024, 1, 1, 0, 0).plusHours(i), 1.1, 1.1, 1.1, 1.1, 100));
            return bars;
        };
        // Start and Stop are fired back to back in one FX task, while the loader is still waiting.
        StrategyTesterWindow tester = fxGet(() -> {
            StrategyTesterWindow window = new StrategyTesterWindow("EURUSD", "H1", List.of("EURUSD"), loader, null);
            @SuppressWarnings("unchecked") ComboBox<String> robotBox = (ComboBox<String>) field(window, "robotBox");
            robotBox.setValue("StopBot.bsl");
            ((Button) field(window, "startButton")).fire();
            ((Button) field(window, "stopButton")).fire();
            return window;
        });
        // Releasing the loader lets the load finish after the stop; the window must then not go on
        // to a run.
        loading.countDown();
        Button start = (Button) field(tester, "startButton");
        // The loop polls every 50 ms, reading the button's state on the FX thread, until Start is
        // enabled again or 60 seconds pass. The assertions run either way.
        long until = System.currentTimeMillis() + 60_000;
        while (fxGet(start::isDisabled) && System.currentTimeMillis() < until) Thread.sleep(50);
        // No run was started, so none finished: the window says Stopped and holds no result.
        assertEquals("Stopped.", fxGet(() -> ((Label) field(tester, "statusLabel")).getText()));
        assertNull(fxGet(() -> field(tester, "result")));
    }

    @Test
    void aListedRobotPickedAfterBrowseComesFromTheRobotsFolder() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Path robots = Files.createDirectories(DataFolders.getInstance().getExpertsFolder());
        Path listed = Files.writeString(robots.resolve("ListedBot.bsl"), "void OnTick() { }\n");
        // This second folder also holds a ListedBot.bsl of its own. A pick resolved against the
        // current, browsed folder would therefore return that file instead of the one in the
        // Robots folder.
        Path elsewhere = Files.createTempDirectory("browsed-robots");
        Path browsed = Files.writeString(elsewhere.resolve("BrowsedBot.bsl"), "void OnTick() { }\n");
        Files.writeString(elsewhere.resolve("ListedBot.bsl"), "void OnTick() { }\n");
        Object picked = fxGet(() -> {
            StrategyTesterWindow window = new StrategyTesterWindow("EURUSD", "H1", List.of("EURUSD"), null, null);
            window.getScene().getRoot().applyCss();  // the combo fires its action from its skin
            @SuppressWarnings("unchecked") ComboBox<String> robotBox = (ComboBox<String>) field(window, "robotBox");
            // Browse picked a robot in another folder: it is selected, that folder is current and its
            // name is in the combo.
            setField(window, "selectedRobot", browsed.toFile());
            setField(window, "expertsDirectory", elsewhere.toFile());
            robotBox.getItems().add("BrowsedBot.bsl");
            robotBox.setValue("BrowsedBot.bsl");
            // Then a robot listed from the Robots folder is picked in the combo.
            robotBox.setValue("ListedBot.bsl");
            return field(window, "selectedRobot");
        });
        assertEquals(listed.toFile(), picked);
    }

    @Test
    void theStatisticsFollowTheRunBarByBar() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        StrategyTesterWindow tester = fxGet(() -> new StrategyTesterWindow("EURUSD", "H1", List.of("EURUSD"), null, null));
        setField(tester, "tradingBridge", new BacktestTradingBridge("EURUSD", 5, 0, 60, 100000, "USD", 100, 10000));
        // The listener is built by reflection from its declared constructor, which takes the
        // window it reports to.
        java.lang.reflect.Constructor<?> make = Class.forName("com.zalronix.chart.tester.TesterEngineListener")
                .getDeclaredConstructor(StrategyTesterWindow.class);
        make.setAccessible(true);
        // The engine reports bar 5 of 10 while the run goes on.
        ((StrategyTesterEngine.Listener) make.newInstance(tester)).onProgress(4, 10, 10050, 10000);
        // barIndex 4 is zero-based, so the label shows 5. It is read through fxGet, whose runLater
        // runs after anything onProgress already queued on the FX thread.
        assertEquals("5", fxGet(() -> ((Label) field(tester, "barsTestedLabel")).getText()));
    }

    /**
     * Both helpers reach only fields declared on StrategyTesterWindow itself; getDeclaredField
     * throws NoSuchFieldException for inherited or renamed ones.
     */
    private static void setField(StrategyTesterWindow tester, String name, Object value) throws Exception {
        Field f = StrategyTesterWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(tester, value);
    }

    private static Object field(StrategyTesterWindow tester, String name) throws Exception {
        Field f = StrategyTesterWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tester);
    }

    /**
     * Runs the callable on the FX thread and waits up to 30 seconds for its value; an exception it
     * throws comes back wrapped in an ExecutionException. Called from the FX thread itself, it
     * would block that thread, so the task could never run and the call would time out.
     */
    private static <T> T fxGet(java.util.concurrent.Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
