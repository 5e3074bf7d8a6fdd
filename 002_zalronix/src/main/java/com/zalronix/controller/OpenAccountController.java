/*
 * Backs a dialog for opening a trading account: initialize fills each selector with fixed choices
 * and a default value, and adds Create Account and Cancel buttons to the dialog pane. processInput
 * checks that every present selector has a value, records the outcome in okClicked, and on failure
 * shows an error alert owned by the stage given to setDialogStage, so that setter should run
 * before validation. Callers then read isOkClicked and the getters. Every control is null-checked,
 * so a layout that lacks one still loads; that control is skipped in validation, and its getter
 * returns null, or false for the newsletter box.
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

    /**
     * Owner window for the error alert; it stays null until setDialogStage is called.
     */
    private Stage dialogStage;
    /**
     * Set only by processInput: true after a passing check, false after a failing one.
     */
    private boolean okClicked = false;

    @FXML private DialogPane newAccountDialogPane; // For the buttons

    @Override
    public void initialize(URL location, ResourceBundle resources) {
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
            tradingPlatformChoiceBox.getItems().addAll("BS Trader Desktop", "WebTrader", "Mobile App");
            tradingPlatformChoiceBox.setValue("BS Trader Desktop");
        }

        // Setting up DialogPane buttons
        if (newAccountDialogPane != null) {
            // The button data values let the dialog treat the first button as the confirming one
            // and the second as the closing one, whatever their labels say.
            newAccountDialogPane.getButtonTypes().addAll(new ButtonType("Create Account", ButtonBar.ButtonData.OK_DONE), new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE));
        }
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public boolean processInput() {
        // Each failed check appends one line, so with leverage and currency both empty the alert
        // lists two messages; an empty string at the end means every check passed.
        String errorMessage = "";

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
            okClicked = true;
            return true;
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogStage);
            alert.setTitle("Invalid Input");
            alert.setHeaderText("Please correct invalid fields");
            alert.setContentText(errorMessage);
            alert.showAndWait();
            okClicked = false;
            return false;
        }
    }

    public boolean isOkClicked() {
        return okClicked;
    }

    // Getters for the selected data
    public String getAccountType() {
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
        // A missing checkbox counts as not subscribed.
        return subscribeToNewslettersCheckBox != null ? subscribeToNewslettersCheckBox.isSelected() : false;
    }
}
