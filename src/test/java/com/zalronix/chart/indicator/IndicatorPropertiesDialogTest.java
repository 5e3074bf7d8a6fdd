/*
 * Loads the indicator properties dialog from its FXML on the FX thread and binds it to an RSI
 * indicator and a chart controller. Each test edits controls found by id and fires the dialog's
 * buttons, then checks what the indicator and chart hold. The tests cover OK applying a typed
 * period and an edited level and attaching the indicator, Load keeping typed text when nothing is
 * loaded, and a colour row's style, width and opacity surviving a reopen. Results and errors
 * travel back through a CompletableFuture, so assertions after the get run on the test thread.
 */
package com.zalronix.chart.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.controller.IndicatorPropertiesDialogController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The indicator properties dialog: parameters and levels edited in its view and applied to the
 * indicator on the chart with OK.
 */
class IndicatorPropertiesDialogTest {

    /**
     * A second Platform.startup in one JVM throws IllegalStateException, which is caught when
     * another test class started the toolkit first.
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

    @Test
    @SuppressWarnings("unchecked")
    void okAppliesEditedParametersAndLevelsAndPutsTheIndicatorOnTheChart() throws Exception {
        RSIIndicator rsi = new RSIIndicator();
        ChartAreaController chart = new ChartAreaController();
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource("/com/zalronix/view/IndicatorPropertiesDialog.fxml"));
                DialogPane pane = loader.load();
                IndicatorPropertiesDialogController controller = loader.getController();
                // Binds the dialog to rsi and the chart, and the checks below expect its fields to
                // show rsi's current values, such as the default period 14.
                controller.setIndicator(rsi, chart);
                Stage stage = new Stage();
                stage.setScene(new Scene(pane));
                stage.show();

                VBox inputs = (VBox) pane.lookup("#inputsVBox");
                // The period field is reached by position, as the second child of the first row in
                // inputsVBox, so a change to that layout breaks these casts.
                TextField period = (TextField) ((HBox) inputs.getChildren().get(0)).getChildren().get(1);
                assertEquals("14", period.getText());
                period.setText("21");
                TableView<IndicatorLevel> levels = (TableView<IndicatorLevel>) pane.lookup("#levelsTable");
                // RSI is expected to come with two levels; only the first is edited, to 75, and
                // the second must stay at 30.
                assertEquals(2, levels.getItems().size());
                levels.getItems().get(0).setValue(75);

                ((Button) pane.lookup("#okBtn")).fire();
                shown.complete(stage);
            } catch (Throwable e) {
                shown.completeExceptionally(e);
            }
        });
        Stage stage = shown.get(60, TimeUnit.SECONDS);

        // OK is expected to close the dialog, parse the text "21" into the integer 21, keep the
        // untouched level and put this very indicator on the chart exactly once.
        assertFalse(stage.isShowing());
        assertEquals(21, rsi.getParameters().get("period"));
        assertEquals(75, rsi.getLevels().get(0).getValue());
        assertEquals(30, rsi.getLevels().get(1).getValue());
        assertEquals(1, chart.getIndicators().size());
        assertSame(rsi, chart.getIndicators().get(0));
    }

    @Test
    void loadSettingsThatLoadsNothingKeepsTheTypedParameters() throws Exception {
        RSIIndicator rsi = new RSIIndicator();
        CompletableFuture<String> period = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource("/com/zalronix/view/IndicatorPropertiesDialog.fxml"));
                DialogPane pane = loader.load();
                IndicatorPropertiesDialogController controller = loader.getController();
                controller.setIndicator(rsi, new ChartAreaController());
                // a scene in no window: the settings helper shows no file chooser and loads nothing
                new Scene(pane);
                // With no window to show the scene, CSS and skins are applied here explicitly
                // before the lookups.
                pane.applyCss();
                VBox inputs = (VBox) pane.lookup("#inputsVBox");
                ((TextField) ((HBox) inputs.getChildren().get(0)).getChildren().get(1)).setText("21");

                ((Button) pane.lookup("#loadBtn")).fire();
                // Reads the field back after Load; with nothing loaded, the typed "21" is expected
                // to remain rather than revert to rsi's 14.
                period.complete(((TextField) ((HBox) inputs.getChildren().get(0)).getChildren().get(1)).getText());
            } catch (Throwable e) {
                period.completeExceptionally(e);
            }
        });
        assertEquals("21", period.get(60, TimeUnit.SECONDS));
    }

    @Test
    @SuppressWarnings("unchecked")
    void okKeepsTheLineStyleWidthAndOpacityOfAColourRow() throws Exception {
        RSIIndicator rsi = new RSIIndicator();
        CompletableFuture<HBox> reopened = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // The same rsi goes through two dialogs. The first sets style, width and opacity
                // on the first colour row and presses OK, and the second only reads that row back
                // and presses OK again.
                for (int open = 0; open < 2; open++) {
                    FXMLLoader loader = new FXMLLoader(
                            getClass().getResource("/com/zalronix/view/IndicatorPropertiesDialog.fxml"));
                    DialogPane pane = loader.load();
                    IndicatorPropertiesDialogController controller = loader.getController();
                    controller.setIndicator(rsi, new ChartAreaController());
                    Stage stage = new Stage();
                    stage.setScene(new Scene(pane));
                    stage.show();
                    // The assertions tie this first row in colorsVBox to lineColor, and its
                    // children 2, 3 and 4 are taken as the style box, width box and opacity
                    // slider.
                    HBox row = (HBox) ((VBox) pane.lookup("#colorsVBox")).getChildren().get(0);
                    if (open == 0) {
                        ((ComboBox<LineStyle>) row.getChildren().get(2)).setValue(LineStyle.DASH);
                        ((ComboBox<Integer>) row.getChildren().get(3)).setValue(3);
                        ((Slider) row.getChildren().get(4)).setValue(0.5);
                    } else {
                        // The row is captured before the second OK, so its controls show what the
                        // reopened dialog loaded from rsi.
                        reopened.complete(row);
                    }
                    // the second OK, without changes, keeps what the first one set
                    ((Button) pane.lookup("#okBtn")).fire();
                }
            } catch (Throwable e) {
                reopened.completeExceptionally(e);
            }
        });
        HBox row = reopened.get(60, TimeUnit.SECONDS);

        assertEquals(LineStyle.DASH, ((ComboBox<LineStyle>) row.getChildren().get(2)).getValue());
        assertEquals(3, ((ComboBox<Integer>) row.getChildren().get(3)).getValue());
        assertEquals(0.5, ((Slider) row.getChildren().get(4)).getValue(), 0.01);
        // Style and width are checked in the saved settings under lineColor_ keys, and opacity on
        // the colour value itself.
        assertEquals("DASH", rsi.saveSettings().getProperty("lineColor_style"));
        assertEquals("3", rsi.saveSettings().getProperty("lineColor_width"));
        assertEquals(0.5, ((Color) rsi.getParameters().get("lineColor")).getOpacity(), 0.01);
    }
}
