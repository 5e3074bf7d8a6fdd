package com.zalronix.controller;

import com.zalronix.model.TradingAccountDetails;
import com.zalronix.ui.UiTranslator;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

/**
 * This class controls the trading account details dialog which allows users to enter:
 * <ul>
 * <li>Account Type (Standard, ECN, Cent)</li>
 * <li>Leverage</li>
 * <li>Currency</li>
 * <li>Trading Platform (MT5, MT4)</li>
 * <li>Newsletter subscription preference</li>
 * </ul>
 * The controller provides validation, error handling, and stores the trading details
 * in a TradingAccountDetails object.
 */
public class TradingAccountDetailsController implements Initializable {

    /**
     * Fields are injected by the FXML loader and must match the fx:id values in the FXML; they are
     * null before loading.
     */
    @FXML
    private ToggleGroup accountTypeGroup;

    @FXML
    private RadioButton standardAccountRadio;

    @FXML
    private RadioButton ecnAccountRadio;

    @FXML
    private RadioButton centAccountRadio;

    @FXML
    private ComboBox<String> leverageComboBox;

    @FXML
    private ToggleGroup currencyGroup;

    @FXML
    private RadioButton usdCurrencyRadio;

    @FXML
    private RadioButton eurCurrencyRadio;

    @FXML
    private RadioButton gbpCurrencyRadio;

    @FXML
    private ToggleGroup platformGroup;

    @FXML
    private RadioButton mt5Radio;

    @FXML
    private RadioButton mt4Radio;

    @FXML
    private CheckBox newslettersCheckBox;

    /**
     * Null until processInput succeeds; a later failed attempt leaves the previous value in place.
     */
    private TradingAccountDetails tradingAccountDetails;
    /**
     * Becomes true on the first successful processInput and is never reset to false here.
     */
    private boolean dialogResult = false;

    /**
     * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
     *
     * @param url The location used to resolve relative paths for the root object, or null if not known
     * @param rb The resources used to localize the root object, or null if not known
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Initialize leverage options
        List<String> leverageOptions = Arrays.asList("1:1", "1:10", "1:50", "1:100", "1:200", "1:500");
        // Options are fixed strings; the stored leverage is the selected string as shown, e.g.
        // "1:100".
        leverageComboBox.getItems().addAll(leverageOptions);
        // Selecting by value only works because "1:100" is one of the listed items.
        leverageComboBox.getSelectionModel().select("1:100"); // Default to 1:100
    }

    /**
     * Gets the trading account details created by the user.
     *
     * @return the trading account details object
     */
    public TradingAccountDetails getTradingAccountDetails() {
        return tradingAccountDetails;
    }

    /**
     * Checks if the dialog was completed successfully.
     *
     * @return true if the dialog was completed successfully, false otherwise
     */
    public boolean isDialogResult() {
        return dialogResult;
    }

    /**
     * Processes the input from the form and creates a TradingAccountDetails object.
     *
     * @return true if the form was processed successfully, false otherwise
     */
    public boolean processInput() {
        // On validation failure nothing is stored and the errors have already been shown to the
        // user.
        if (validateTradingDetailsInput()) {
            // Account type, currency and platform are the texts of the selected buttons as
            // returned by UiTranslator.textOf, not fixed codes.
            tradingAccountDetails = new TradingAccountDetails(
                getSelectedAccountType(),
                leverageComboBox.getValue(),
                getSelectedCurrency(),
                getSelectedTradingPlatform(),
                newslettersCheckBox.isSelected()
            );
            dialogResult = true;
            return true;
        }
        return false;
    }

    /**
     * Gets the selected account type from the radio buttons.
     *
     * @return the selected account type, or null if none is selected
     */
    private String getSelectedAccountType() {
        // The pattern match returns null both when nothing is selected and when the selected
        // toggle is not a RadioButton.
        if (accountTypeGroup.getSelectedToggle() instanceof RadioButton b) {
            return UiTranslator.textOf(b);
        }
        return null;
    }

    /**
     * Gets the selected currency from the radio buttons.
     *
     * @return the selected currency, or null if none is selected
     */
    private String getSelectedCurrency() {
        if (currencyGroup.getSelectedToggle() instanceof RadioButton b) {
            return UiTranslator.textOf(b);
        }
        return null;
    }

    /**
     * Gets the selected trading platform from the radio buttons, or null if none is selected.
     */
    private String getSelectedTradingPlatform() {
        if (platformGroup.getSelectedToggle() instanceof RadioButton b) {
            return UiTranslator.textOf(b);
        }
        return null;
    }

    /**
     * Validates the input fields in the form.
     *
     * @return true if all required fields are valid, false otherwise
     */
    private boolean validateTradingDetailsInput() {
        // All errors are collected, one per line, so the user sees every missing field in a single
        // alert.
        StringBuilder errorMessage = new StringBuilder();

        // Validate account type selection
        if (accountTypeGroup.getSelectedToggle() == null) {
            errorMessage.append("Account Type is required!\n");
        }

        // Validate leverage selection
        if (leverageComboBox.getValue() == null || leverageComboBox.getValue().isEmpty()) {
            errorMessage.append("Leverage is required!\n");
        }

        // Validate currency selection
        if (currencyGroup.getSelectedToggle() == null) {
            errorMessage.append("Currency is required!\n");
        }

        // Validate trading platform selection
        if (platformGroup.getSelectedToggle() == null) {
            errorMessage.append("Trading Platform is required!\n");
        }

        // Return true if no errors were found, otherwise show alert with error message
        if (errorMessage.length() == 0) {
            return true;
        } else {
            showAlert(Alert.AlertType.ERROR, "Invalid Trading Details", "Please correct the following errors:", errorMessage.toString());
            return false;
        }
    }

    /**
     * Shows an alert dialog with the given parameters.
     *
     * @param alertType the type of alert
     * @param title the dialog title
     * @param header the dialog header text
     * @param contentText the dialog content text
     */
    private void showAlert(Alert.AlertType alertType, String title, String header, String contentText) {
        // The alert is created without an owner window.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(contentText);
        alert.showAndWait();
    }
}
