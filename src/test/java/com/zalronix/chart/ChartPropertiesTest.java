/*
 * Tests for chart settings, each run on the JavaFX thread. The first opens a chart's properties
 * dialog, changes the grid, volume, chart type and background colour controls, presses OK, and
 * checks that both the chart controller and its chart area show each change. The second changes
 * the global chart options the same way the Options dialog's OK does, then checks that they affect
 * a chart opened before the change and one created after it. A static block points the preferences
 * store at a temporary directory before any test runs, so saved options do not reach the user's
 * own preferences.
 */
package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.attach.OptionsDialog;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.simple.ChartPropertiesDialog;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.connection.StandIn;
import com.zalronix.model.ChartType;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Labeled;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;

/**
 * A chart window's properties dialog: OK applies colours, grid, volumes and chart type at once;
 * Tools ▸ Options' chart settings take effect on open and new charts.
 */
class ChartPropertiesTest {

    static {
        // The options saved here stay out of the real preferences.
        try {
            // This runs in the class's static initializer, so the property is set before either
            // test saves any options.
            System.setProperty("java.util.prefs.userRoot",
                    java.nio.file.Files.createTempDirectory("bstrader-prefs").toString());
        } catch (java.io.IOException e) {
            // Without the temporary directory the options would be saved to the real preferences,
            // so the class fails to load rather than running the tests.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches the scene graph depth first and returns the first node of the given type. When a
     * text is given, the node must also have that text, and it is cast to Labeled to read it. A
     * null text matches the first node of the type.
     */
    private static <T extends Node> T find(Parent root, Class<T> type, String text) {
        for (Node n : root.getChildrenUnmodifiable()) {
            if (type.isInstance(n) && (text == null || text.equals(((Labeled) n).getText()))) {
                return type.cast(n);
            }
            if (n instanceof Parent p) {
                T found = find(p, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void okAppliesThePropertiesToTheChart() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // so the test still runs when another test started it first.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Closing a test window must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
        // the chart's history server is nothing (not the README's stand-in on 8081)
        ServerConfig.getInstance().setActiveServer("http://localhost:" + StandIn.freePort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        // The work runs on the JavaFX thread. The future carries a success or an assertion failure
        // back to the test thread.
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                SimpleChartController chart = new SimpleChartController("EURUSD", "H1");
                ChartPropertiesDialog dialog = new ChartPropertiesDialog(chart);
                dialog.show();
                Parent root = dialog.getScene().getRoot();
                // Both check boxes are found by their visible text, so renaming a label breaks the
                // lookup with a NullPointerException.
                find(root, CheckBox.class, "Show grid").setSelected(false);
                find(root, CheckBox.class, "Show volumes").setSelected(false);
                for (Node n : root.lookupAll(".radio-button")) {
                    RadioButton rb = (RadioButton) n;
                    // The match ignores case, and every radio button whose text contains "line" is
                    // selected.
                    if (rb.getText().toLowerCase().contains("line")) rb.setSelected(true);
                }
                // With a null text this is the first ColorPicker in the dialog, and the test takes
                // it as the background colour.
                ColorPicker background = find(root, ColorPicker.class, null);
                background.setValue(Color.web("#102030"));
                // Firing OK applies all the changes in one step. The checks after it read the
                // results from both the controller and its chart area.
                find(root, Button.class, "OK").fire();

                assertFalse(chart.isGridVisible());
                assertFalse(chart.isVolumesVisible());
                assertFalse(chart.getChartArea().isGridVisible());
                assertEquals(SimpleChartController.ChartType2.LINE, chart.getChartType());
                assertEquals(ChartType.LINE, chart.getChartArea().getCurrentChartType());
                assertEquals(Color.web("#102030"), chart.getBackgroundColor());
                assertEquals(Color.web("#102030"), chart.getChartArea().getStyleManager().getBackgroundColor());
                dialog.close();
                chart.dispose();
                done.complete(null);
            } catch (Throwable e) {
                // Any failure, including a failed assertion, is passed to the future so that get
                // below throws it on the test thread.
                done.completeExceptionally(e);
            }
        });
        // get waits up to 60 seconds and then throws a TimeoutException. A failure on the JavaFX
        // thread comes back as an ExecutionException.
        done.get(60, TimeUnit.SECONDS);
    }

    @Test
    void optionsChartSettingsTakeEffectOnOpenAndNewCharts() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // This chart exists before the settings change. The checks show that applying the
                // settings also updates charts that are already open.
                SimpleChartController open = new SimpleChartController("EURUSD", "H1");
                // Changes are made on a copy, so the current settings change only through the save
                // and apply below.
                OptionsDialog.Settings s = OptionsDialog.copySettings(OptionsDialog.getCurrentSettings());
                s.showOhlc = false;
                s.showAskLine = true;
                // What the dialog's OK does.
                OptionsDialog.saveSettings(s);
                // Apply comes after save, in the same order as the dialog's OK.
                OptionsDialog.applySettings(s);
                // This chart is created after apply, so it must take the new settings when it is
                // built.
                SimpleChartController created = new SimpleChartController("GBPUSD", "H1");
                for (SimpleChartController chart : new SimpleChartController[]{open, created}) {
                    assertFalse(chart.isShowOhlc());
                    // With OHLC turned off, the top of the chart's BorderPane must be hidden, not
                    // only the flag cleared.
                    assertFalse(((BorderPane) chart.getRoot()).getTop().isVisible());
                    assertTrue(chart.isShowAskLine());
                    chart.dispose();
                }
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(60, TimeUnit.SECONDS);
    }
}
