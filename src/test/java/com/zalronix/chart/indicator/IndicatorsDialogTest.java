/*
 * Loads the Indicators and Add Components dialogs from their FXML and checks their lists against
 * the registry. Each test runs its body on the FX thread through onFx, so assertion failures there
 * reach JUnit as the future's exception. The first test wires the dialog to a chart through
 * IndicatorDialogBinder, selects RSI and fires Add. It then expects the chart to hold one
 * RSIIndicator and the row to show as attached with that indicator's id.
 */
package com.zalronix.chart.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.binder.IndicatorDialogBinder;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.controller.IndicatorsDialogController;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chart's Indicators list: its view, its rows from the registry, and Add through the binder
 * onto the chart.
 */
class IndicatorsDialogTest {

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
     * Runs work on the FX application thread and returns its value. Anything it throws, assertion
     * failures included, completes the future exceptionally and is rethrown by get wrapped in an
     * ExecutionException. Waits at most 60 seconds.
     */
    private static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    @Test
    @SuppressWarnings("unchecked")
    void addFromTheIndicatorsListPutsTheIndicatorOnTheChart() throws Exception {
        ChartAreaController chart = new ChartAreaController();
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/IndicatorsDialog.fxml"));
            Parent root = loader.load();
            IndicatorsDialogController dialog = loader.getController();
            // The binder isn't stored; the test expects that constructing it is enough for Add to
            // reach the chart.
            new IndicatorDialogBinder(dialog, chart);
            dialog.setChartAreaController(chart);

            TableView<IndicatorRow> table = (TableView<IndicatorRow>) root.lookup("#indicatorsTable");
            // Sixteen rows, one per registry entry, and none attached while the chart has no
            // indicators.
            assertEquals(16, table.getItems().size());
            assertTrue(table.getItems().stream().noneMatch(IndicatorRow::isAttached));

            IndicatorRow rsi = table.getItems().stream().filter(r -> r.getName().equals("RSI")).findFirst().get();
            table.getSelectionModel().select(rsi);
            ((Button) root.lookup("#addButton")).fire();

            assertEquals(1, chart.getIndicators().size());
            assertTrue(chart.getIndicators().get(0) instanceof RSIIndicator);
            // The row is looked up again after Add rather than reused, so the test reads whatever
            // row the table now holds for RSI.
            IndicatorRow attached = table.getItems().stream().filter(r -> r.getName().equals("RSI")).findFirst().get();
            assertTrue(attached.isAttached());
            assertEquals(chart.getIndicators().get(0).getId(), attached.getId());
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void groupsFilterByWhereTheIndicatorIsDrawn() throws Exception {
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/IndicatorsDialog.fxml"));
            Parent root = loader.load();
            IndicatorsDialogController dialog = loader.getController();
            dialog.setChartAreaController(new ChartAreaController());
            ((ComboBox<String>) root.lookup("#groupCombo")).setValue("Trend");
            TableView<IndicatorRow> table = (TableView<IndicatorRow>) root.lookup("#indicatorsTable");
            // The Trend group is expected to be non-empty and to hold only indicators drawn on the
            // price chart, going by each row's type string.
            assertFalse(table.getItems().isEmpty());
            assertTrue(table.getItems().stream().allMatch(r -> r.getType().equals("ON_PRICE_CHART")));
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void addComponentsListsEveryBuiltInIndicator() throws Exception {
        java.util.List<String> listed = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/AddComponentsDialog.fxml"));
            Parent root = loader.load();
            return new java.util.ArrayList<>(((javafx.scene.control.ListView<String>) root.lookup("#indicatorsListView")).getItems());
        });
        // The counts must match and every listed name must resolve in the registry, so the list
        // holds each built-in name as long as none repeats.
        assertEquals(IndicatorRegistry.getAllIndicators().size(), listed.size());
        for (String name : listed) {
            assertTrue(IndicatorRegistry.getByName(name) != null, name);
        }
    }
}
