package com.zalronix.controller;

import com.zalronix.model.ContractSpecification;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * Controller class for ContractSpecification.fxml
 * Handles the contract specification display window.
 * 
 * This dialog shows all contract specifications for a selected instrument.
 */
public class ContractSpecificationController implements Initializable {

    // Header section
    @FXML private Label contractSymbolLabel; // "EURUSD Contract Specification"
    
    // Contract Specification section labels
    @FXML private Label spreadsLabel;
    @FXML private Label digitsLabel;
    @FXML private Label stopsLevelLabel;
    @FXML private Label contractSizeLabel;
    @FXML private Label marginCurrencyLabel;
    @FXML private Label profitCalculationModeLabel;
    @FXML private Label marginCalculationModeLabel;
    @FXML private Label marginHedgeLabel;
    @FXML private Label marginPercentageLabel;
    @FXML private Label tradeLabel;
    @FXML private Label executionLabel;
    @FXML private Label gtcModeLabel;
    
    // Volume section labels
    @FXML private Label minimalVolumeLabel;
    @FXML private Label maximalVolumeLabel;
    @FXML private Label volumeStepLabel;
    
    // Swap section labels
    @FXML private Label swapTypeLabel;
    @FXML private Label swapLongLabel;
    @FXML private Label swapShortLabel;
    @FXML private Label threeDaysSwapLabel;
    
    // Trade Sessions section labels (the table)
    @FXML private Label sundayQuotesLabel;
    @FXML private Label sundayTradeLabel;
    @FXML private Label mondayQuotesLabel;
    @FXML private Label mondayTradeLabel;
    @FXML private Label tuesdayQuotesLabel;
    @FXML private Label tuesdayTradeLabel;
    @FXML private Label wednesdayQuotesLabel;
    @FXML private Label wednesdayTradeLabel;
    @FXML private Label thursdayQuotesLabel;
    @FXML private Label thursdayTradeLabel;
    @FXML private Label fridayQuotesLabel;
    @FXML private Label fridayTradeLabel;
    @FXML private Label saturdayQuotesLabel;
    @FXML private Label saturdayTradeLabel;

    // Reference to the dialog stage so we can close it
    private Stage dialogStage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize method is called automatically by JavaFX
        // Controls are already injected by the time this is called
        
        // No special initialization needed for this simple dialog
    }

    /**
     * Sets the stage of this dialog.
     * This allows us to close the window when the user clicks Close.
     *
     * @param dialogStage the dialog's stage
     */
    public void setDialogStage(Stage dialogStage) {
        // Must be called before the Close button can work, because handleCloseButton does nothing
        // while this is null.
        this.dialogStage = dialogStage;
    }

    /**
     * Sets the contract specification data and displays it in the dialog.
     * This is the main method that populates all the labels in the window.
     *
     * @param symbol the trading symbol (e.g., "EURUSD")
     * @param spec the contract specification object containing all the data
     */
    public void setContractSpecification(String symbol, com.zalronix.model.ContractSpecification spec) {
        // With no data, the header notes it and every field is blanked, so values from a
        // previously shown instrument do not remain.
        if (spec == null) {
            // If no data received, show helpful message
            contractSymbolLabel.setText(symbol + " contract specification (No data available)");
            clearAllLabels();
            return;
        }
        
        // Set the header
        contractSymbolLabel.setText(symbol + " Contract Specification");
        
        // Contract Specification section
        spreadsLabel.setText(spec.getSpreads());
        digitsLabel.setText(String.valueOf(spec.getDigits()));
        stopsLevelLabel.setText(String.valueOf(spec.getStopsLevel()));
        contractSizeLabel.setText(String.valueOf(spec.getContractSize()));
        marginCurrencyLabel.setText(spec.getMarginCurrency());
        profitCalculationModeLabel.setText(spec.getProfitCalculationMode());
        marginCalculationModeLabel.setText(spec.getMarginCalculationMode());
        // Hedged margin is shown with two decimals, for example 0.5 as "0.50".
        marginHedgeLabel.setText(String.format("%.2f", spec.getMarginHedge()));
        // The percentage is held as a fraction and shown multiplied by 100 with one decimal, so
        // 0.035 displays as "3.5%". "%%" prints a literal percent sign.
        marginPercentageLabel.setText(String.format("%.1f%%", spec.getMarginPercentage() * 100));
        tradeLabel.setText(spec.getTrade());
        executionLabel.setText(spec.getExecution());
        gtcModeLabel.setText(spec.getGtcMode());
        
        // Volume section
        minimalVolumeLabel.setText(String.format("%.2f", spec.getMinimalVolume()));
        maximalVolumeLabel.setText(String.format("%.2f", spec.getMaximalVolume()));
        volumeStepLabel.setText(String.format("%.2f", spec.getVolumeStep()));
        
        // Swap section
        swapTypeLabel.setText(spec.getSwapType());
        // Swap values use default double formatting rather than a fixed number of decimals.
        swapLongLabel.setText(String.valueOf(spec.getSwapLong()));
        swapShortLabel.setText(String.valueOf(spec.getSwapShort()));
        threeDaysSwapLabel.setText(spec.getThreeDaysSwap());
        
        // Trade Sessions section (all 7 days)
        sundayQuotesLabel.setText(spec.getSundayQuotes());
        sundayTradeLabel.setText(spec.getSundayTrade());
        
        mondayQuotesLabel.setText(spec.getMondayQuotes());
        mondayTradeLabel.setText(spec.getMondayTrade());
        
        tuesdayQuotesLabel.setText(spec.getTuesdayQuotes());
        tuesdayTradeLabel.setText(spec.getTuesdayTrade());
        
        wednesdayQuotesLabel.setText(spec.getWednesdayQuotes());
        wednesdayTradeLabel.setText(spec.getWednesdayTrade());
        
        thursdayQuotesLabel.setText(spec.getThursdayQuotes());
        thursdayTradeLabel.setText(spec.getThursdayTrade());
        
        fridayQuotesLabel.setText(spec.getFridayQuotes());
        fridayTradeLabel.setText(spec.getFridayTrade());
        
        saturdayQuotesLabel.setText(spec.getSaturdayQuotes());
        saturdayTradeLabel.setText(spec.getSaturdayTrade());
    }
    
    /**
     * Clears all labels to empty strings.
     * Used when no contract specification data is available.
     */
    private void clearAllLabels() {
        // Every label set in setContractSpecification is blanked here. A label added there must be
        // added here too, or it keeps stale text.
        spreadsLabel.setText("");
        digitsLabel.setText("");
        stopsLevelLabel.setText("");
        contractSizeLabel.setText("");
        marginCurrencyLabel.setText("");
        profitCalculationModeLabel.setText("");
        marginCalculationModeLabel.setText("");
        marginHedgeLabel.setText("");
        marginPercentageLabel.setText("");
        tradeLabel.setText("");
        executionLabel.setText("");
        gtcModeLabel.setText("");
        minimalVolumeLabel.setText("");
        maximalVolumeLabel.setText("");
        volumeStepLabel.setText("");
        swapTypeLabel.setText("");
        swapLongLabel.setText("");
        swapShortLabel.setText("");
        threeDaysSwapLabel.setText("");
        sundayQuotesLabel.setText("");
        sundayTradeLabel.setText("");
        mondayQuotesLabel.setText("");
        mondayTradeLabel.setText("");
        tuesdayQuotesLabel.setText("");
        tuesdayTradeLabel.setText("");
        wednesdayQuotesLabel.setText("");
        wednesdayTradeLabel.setText("");
        thursdayQuotesLabel.setText("");
        thursdayTradeLabel.setText("");
        fridayQuotesLabel.setText("");
        fridayTradeLabel.setText("");
        saturdayQuotesLabel.setText("");
        saturdayTradeLabel.setText("");
    }

    /**
     * Handles the Close button click event.
     * Closes the dialog window.
     */
    @FXML
    private void handleCloseButton() {
        // Does nothing if no stage was supplied through setDialogStage.
        if (dialogStage != null) {
            dialogStage.close();
        }
    }
}
