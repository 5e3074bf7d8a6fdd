package com.zalronix.controller;

import com.zalronix.chart.controller.ChartAreaController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Controller for the "New Chart" dialog window
 */
public class NewChartDialogController implements Initializable {

    @FXML
    private Label chartSymbolLabel;

    @FXML
    private ChartAreaController chartAreaController;

    private Stage dialogStage;
    /**
     * Stored even when the label has not been injected.
     */
    private String currentSymbol;  // ← Track symbol for this window

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Chart area controller is injected via fx:id
    }

    /**
     * Sets the dialog stage reference
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Sets the symbol and title for this chart window
     */
    public void setSymbol(String symbol) {
        this.currentSymbol = symbol;  // ← Store symbol
        // The label is null before FXML injection, so the text is only set when it exists.
        if (chartSymbolLabel != null) {
            chartSymbolLabel.setText(symbol + " Chart");
            if (chartAreaController != null) {
                chartAreaController.setSymbol(symbol);
            }
        }
        // The title is set only if setDialogStage was called before setSymbol.
        if (dialogStage != null) {
            dialogStage.setTitle("Chart - " + symbol);
        }
    }
}
