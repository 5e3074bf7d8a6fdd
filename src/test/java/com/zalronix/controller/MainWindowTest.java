/*
 * Loads the main view from Main.fxml and drives MainController through its private handlers by
 * reflection. The tests check that the controller is the singleton, that a cancelled options
 * dialog keeps the saved setting, that the export window grows to fit the custom period fields,
 * and that the robot-trading toggle changes an attached robot's label. The static block moves
 * user.home and the preferences root into a temporary directory when the class is loaded. Work
 * that needs the toolkit goes through onFx. A dialog that blocks in its own nested loop is
 * answered by a runLater queued just before the call that opens it.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.attach.OptionsDialog;
import com.zalronix.attach.RobotDialog;
import com.zalronix.platform.DataFolders;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** The program's start: MainApp loads Main.fxml and takes its MainController from it. */
class MainWindowTest {

    static {
        // Settings, robots and preferences of these tests stay out of the real home.
        try {
            String home = Files.createTempDirectory("bstrader-main").toString();
            System.setProperty("user.home", home);
            // The preferences root points at the same temporary directory, so stored preferences
            // and home files stay together and apart from the real ones.
            System.setProperty("java.util.prefs.userRoot", home);
        } catch (java.io.IOException e) {
            // A failed temporary directory stops the class from initializing, so no test here runs
            // against the real home.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs work on the JavaFX application thread and blocks the caller until it finishes. A
     * failure inside work comes back wrapped in an ExecutionException, and no result within 60
     * seconds ends in a TimeoutException.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running; catching
            // it lets any test call this first.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Keeps the toolkit alive after the last window closes, because these tests close dialogs
        // and later calls still need the FX thread.
        Platform.setImplicitExit(false);
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught, not just Exception, so assertion errors thrown on the FX
                // thread reach the waiting test instead of being lost.
                done.complete(work.call());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(60, TimeUnit.SECONDS);
    }

    @Test
    void mainViewLoadsWithItsController() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        CompletableFuture<FXMLLoader> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
                Parent root = loader.load();
                // The menu bar, found by its style class, shows that the full main view was built;
                // a failed assertion here travels back through the future.
                assertNotNull(root.lookup(".menu-bar"));
                loaded.complete(loader);
            } catch (Throwable e) {
                loaded.completeExceptionally(e);
            }
        });
        FXMLLoader loader = loaded.get(60, TimeUnit.SECONDS);
        MainController controller = loader.getController();
        assertNotNull(controller);
        // The controller FXMLLoader created must be the very object getInstance returns, which the
        // other tests rely on when they reach the main window through getInstance.
        assertSame(controller, MainController.getInstance());
    }

    @Test
    void optionsCancelledKeepTheSavedSettings() throws Exception {
        // The value read before the dialog opens is the one the cancelled dialog must leave in
        // place.
        boolean saved = OptionsDialog.getCurrentSettings().showOhlc;
        onFx(() -> {
            new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml")).load();
            // Runs inside the dialog's own loop: the user flips Show OHLC, then cancels.
            Platform.runLater(() -> {
                // Iterates over a copy because closing a dialog removes it from the live window
                // list.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w instanceof OptionsDialog dialog) {
                        // The setting is flipped only inside the dialog's own copy; closing
                        // without OK is the cancel being tested.
                        dialog.getSettings().showOhlc = !saved;
                        dialog.close();
                    }
                }
            });
            Method handleOptions = MainController.class.getDeclaredMethod("handleOptions");
            handleOptions.setAccessible(true);
            // This call returns only after the queued job above has closed the dialog, which is
            // why that job had to be queued first.
            handleOptions.invoke(MainController.getInstance());
            return null;
        });
        assertEquals(saved, OptionsDialog.getCurrentSettings().showOhlc);
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportDataWindowFitsTheCustomPeriodsDateFields() throws Exception {
        // Looked up outside onFx, so a renamed handler fails before any window opens.
        Method handleExportData = MainController.class.getDeclaredMethod("handleExportData");
        handleExportData.setAccessible(true);
        onFx(() -> {
            new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml")).load();
            // The handler is queued rather than called inside this job, so onFx returns while the
            // export window stays open for the polling below.
            Platform.runLater(() -> {
                try {
                    handleExportData.invoke(MainController.getInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            return null;
        });
        // The user picks Custom Period; the window takes its new size a moment later.
        Callable<Boolean> fits = () -> {
            for (Window w : Window.getWindows()) {
                // The export window is recognised by its period combo box. Choosing Custom Period
                // adds the date fields, and the window fits when its root's preferred height is at
                // most the scene height, with half a pixel allowed for rounding.
                if (w.isShowing() && w.getScene().getRoot().lookup("#timePeriodComboBox") instanceof ComboBox<?> box) {
                    ((ComboBox<String>) box).setValue("Custom Period");
                    return w.getScene().getRoot().prefHeight(-1) <= w.getScene().getHeight() + 0.5;
                }
            }
            return false;
        };
        boolean fit = false;
        // Polls up to 100 times at 50 ms, about five seconds, since the window resizes on a later
        // pulse.
        for (int i = 0; i < 100 && !fit; i++) {
            Thread.sleep(50);
            fit = onFx(fits);
        }
        // Hides the export window before asserting, so a failure does not leave it open for the
        // other tests.
        onFx(() -> { Window.getWindows().stream().filter(w -> w.getScene().getRoot().lookup("#timePeriodComboBox") != null)
                .toList().forEach(Window::hide); return null; });
        assertTrue(fit, "the Export and Cancel buttons stay inside the window");
    }

    @Test
    void robotTradingToggleDecidesTheFaceOfAnAttachedRobot() throws Exception {
        // A minimal robot in the experts folder lets attachRobotFileToChart find it by file name.
        Files.writeString(DataFolders.getInstance().getExpertsFolder().resolve("Face.bsl"),
                "int OnInit() { return 0; }\nvoid OnTick() { }\n");
        List<String> faces = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
            loader.load();
            MainController main = loader.getController();
            // The robot needs an open chart to attach to.
            main.openNewChartWithSymbol("EURUSD");
            ToggleButton robotTrading = (ToggleButton) loader.getNamespace().get("robotTradingButton");
            Method attach = MarketWatchAreaController.class.getDeclaredMethod(
                    "attachRobotFileToChart", String.class, String.class);
            attach.setAccessible(true);
            // Attaches the same robot twice, first with the toggle on and then off; fire is called
            // only when the state differs, so each pass sees the intended state.
            for (boolean on : new boolean[]{true, false}) {
                if (robotTrading.isSelected() != on) robotTrading.fire();
                // Runs inside the robot dialog's own loop: OK with live trading allowed.
                Platform.runLater(() -> {
                    for (Window w : new ArrayList<>(Window.getWindows())) {
                        if (w instanceof RobotDialog) {
                            for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                                // Pressing OK lets the attach call, which is waiting in the robot
                                // dialog, return.
                                if ("OK".equals(((Button) n).getText())) ((Button) n).fire();
                            }
                        }
                    }
                });
                attach.invoke(main.getMarketWatchAreaController(), "Face.bsl", "experts");
            }
            return null;
        });
        // The chart shows the robots a pulse later.
        faces = onFx(() -> {
            List<String> texts = new ArrayList<>();
            // Only labels that start with the robot's name and a space are collected, so other
            // chart labels do not count.
            for (Node n : MainController.getInstance().getActiveSimpleChartController().getRoot().lookupAll(".label")) {
                String text = ((Label) n).getText();
                if (text != null && text.startsWith("Face ")) texts.add(text);
            }
            return texts;
        });
        // The expected order is the face of the attachment made with the toggle on, then the one
        // made with it off.
        assertEquals(List.of("Face \u263A", "Face \u2639"), faces);
    }
}
