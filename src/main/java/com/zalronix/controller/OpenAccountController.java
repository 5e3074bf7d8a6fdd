/*
 * Backs a new-account dialog: initialize fills the account type, leverage, currency and platform
 * lists with fixed choices, preselects the first of each, and adds Create Account and Cancel
 * buttons to the dialog pane. processInput checks that each injected control still holds a value,
 * shows an error alert over the dialog stage otherwise, and records the outcome in okClicked. The
 * getters then let the caller read the chosen values, and every control is null-checked so a
 * layout that omits one simply skips it.
 */
package com.zalronix.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

public class OpenAccountController implements Initializable {

    @FXML private ComboBox<String> accountTypeComboBox;
    @FXML private ComboBox<String> leverageComboBox;
    @FXML private ComboBox<String> currencyComboBox;
    @FXML private ChoiceBox<String> tradingPlatformChoiceBox;
    @FXML private CheckBox subscribeToNewslettersCheckBox;

    private Stage dialogStage;
    /**
     * Stays false until processInput succeeds, and is set back to false whenever a later call
     * fails.
     */
    private boolean okClicked = false;

    @FXML private DialogPane newAccountDialogPane;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Populate ComboBoxes/ChoiceBox if they are found
        if (accountTypeComboBox != null) {
            accountTypeComboBox.getItems().addAll("Standard", "ECN", "Demo");
            accountTypeComboBox.setValue("Standard");
        }
        if (leverageComboBox != null) {
            leverageComboBox.getItems().addAll("1:100", "1:200", "1:500");
            leverageComboBox.setValue("1:100");
        }
        if (currencyComboBox != null) {
            currencyComboBox.getItems().addAll("USD", "EUR", "GBP");
            currencyComboBox.setValue("USD");
        }
        if (tradingPlatformChoiceBox != null) {
            tradingPlatformChoiceBox.getItems().addAll("MetaTrader 5", "WebTrader", "Mobile App");
            tradingPlatformChoiceBox.setValue("MetaTrader 5");
        }

        // Add buttons programmatically
        if (newAccountDialogPane != null) {
            // The ButtonData values tell the dialog which button confirms and which cancels, and
            // the button bar orders them by platform convention from that data.
            newAccountDialogPane.getButtonTypes().addAll(
                new ButtonType("Create Account", ButtonBar.ButtonData.OK_DONE),
                new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)
            );
        }
    }

    /**
     * Sets the stage of this dialog.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Validates user input from the form.
     */
    public boolean processInput() {
        // Collects one line per missing value; for example, with leverage and currency both null
        // the alert lists two lines and processInput returns false.
        String errorMessage = "";

        // Because initialize preselects each control, a check here only fails if its value has
        // since become null; a control that was not injected is not checked at all.
        if (accountTypeComboBox != null && accountTypeComboBox.getValue() == null) {
            errorMessage += "Please select an account type!\n";
        }
        if (leverageComboBox != null && leverageComboBox.getValue() == null) {
            errorMessage += "Please select leverage!\n";
        }
        if (currencyComboBox != null && currencyComboBox.getValue() == null) {
            errorMessage += "Please select a currency!\n";
        }
        if (tradingPlatformChoiceBox != null && tradingPlatformChoiceBox.getValue() == null) {
            errorMessage += "Please select a trading platform!\n";
        }

        if (errorMessage.isEmpty()) {
            okClicked = true; // Indicate that the dialog was successfully filled
            return true;
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            // Owns the alert to the stage given to setDialogStage; without that call the owner is
            // null and the alert is not tied to any window.
            alert.initOwner(dialogStage);
            alert.setTitle("Invalid Input");
            alert.setHeaderText("Please correct invalid fields");
            alert.setContentText(errorMessage);
            alert.showAndWait();
            okClicked = false;
            return false;
        }
    }

    /**
     * Returns true if the input was valid, false otherwise.
     */
    public boolean isOkClicked() {
        return okClicked;
    }

    // Getters for form data
    public String getAccountType() {
        // Each getter returns null, or false for the checkbox, when its control was not injected,
        // so callers must handle that case.
        return accountTypeComboBox != null ? accountTypeComboBox.getValue() : null;
    }
    public String getLeverage() {
        return leverageComboBox != null ? leverageComboBox.getValue() : null;
    }
    public String getCurrency() {
        return currencyComboBox != null ? currencyComboBox.getValue() : null;
    }
    public String getTradingPlatform() {
        return tradingPlatformChoiceBox != null ? tradingPlatformChoiceBox.getValue() : null;
    }
    public boolean isSubscribeToNewsletters() {
        return subscribeToNewslettersCheckBox != null ? subscribeToNewslettersCheckBox.isSelected() : false;
    }
}
