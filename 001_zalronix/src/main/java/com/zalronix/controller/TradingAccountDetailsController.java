/*
 * Collects a trading account choice from FXML-injected controls: account type, currency and
 * platform come from three toggle groups, leverage from a combo box, and the newsletter choice
 * from a check box. The combo box is filled in initialize. A caller then invokes processInput,
 * which validates the selections. Only on success does it build a TradingAccountDetails and set
 * dialogResult, which getTradingAccountDetails and isDialogResult then report. Failed validation
 * shows one blocking error alert and leaves any earlier result untouched.
 */
package com.zalronix.controller;

import com.zalronix.model.TradingAccountDetails;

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

public class TradingAccountDetailsController implements Initializable {

    @FXML private ToggleGroup accountTypeGroup;
    @FXML private RadioButton standardAccountRadio;
    @FXML private RadioButton ecnAccountRadio;
    @FXML private RadioButton centAccountRadio;

    @FXML private ComboBox<String> leverageComboBox;

    @FXML private ToggleGroup currencyGroup;
    @FXML private RadioButton usdCurrencyRadio;
    @FXML private RadioButton eurCurrencyRadio;
    @FXML private RadioButton gbpCurrencyRadio;

    @FXML private ToggleGroup platformGroup;
    @FXML private RadioButton mt5Radio;
    @FXML private RadioButton mt4Radio;

    @FXML private CheckBox newslettersCheckBox;

    private TradingAccountDetails tradingAccountDetails;
    /**
     * Stays false until processInput succeeds; a later failed call resets neither this flag nor
     * the stored details.
     */
    private boolean dialogResult = false; // To track if input was accepted

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize leverage options
        List<String> leverageOptions = Arrays.asList(
                "1:1", "1:10", "1:50", "1:100", "1:200", "1:500"
        );
        // Six fixed ratios are offered. Preselecting 1:100 means the leverage check normally
        // passes without any user action.
        leverageComboBox.getItems().addAll(leverageOptions);
        leverageComboBox.getSelectionModel().select("1:100"); // Default selection
    }

    /**
     * Returns the collected Trading Account Details.
     * @return The TradingAccountDetails object, or null if input was not yet accepted.
     */
    public TradingAccountDetails getTradingAccountDetails() {
        return tradingAccountDetails;
    }

    public boolean isDialogResult() {
        return dialogResult;
    }

    /**
     * Reads input from the UI fields, validates it, and creates a TradingAccountDetails object.
     * @return true if input is valid and collected, false otherwise.
     */
    public boolean processInput() {
        if (validateTradingDetailsInput()) {
            // The selection getters run only after validation, so each toggle group has a
            // selection here. The value passed is the chosen radio button's visible text, not an
            // id.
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

    private String getSelectedAccountType() {
        // The instanceof test is also false for a null selection, so no selection yields null. The
        // currency and platform getters below follow the same shape.
        if (accountTypeGroup.getSelectedToggle() instanceof RadioButton) {
            return ((RadioButton) accountTypeGroup.getSelectedToggle()).getText();
        }
        return null;
    }

    private String getSelectedCurrency() {
        if (currencyGroup.getSelectedToggle() instanceof RadioButton) {
            return ((RadioButton) currencyGroup.getSelectedToggle()).getText();
        }
        return null;
    }

    private String getSelectedTradingPlatform() {
        if (platformGroup.getSelectedToggle() instanceof RadioButton) {
            return ((RadioButton) platformGroup.getSelectedToggle()).getText();
        }
        return null;
    }

    private boolean validateTradingDetailsInput() {
        // Every failed check is collected, so the user sees all missing selections in one alert,
        // one line each, in this order.
        StringBuilder errorMessage = new StringBuilder();

        if (accountTypeGroup.getSelectedToggle() == null) {
            errorMessage.append("Account Type is required!\n");
        }
        if (leverageComboBox.getValue() == null || leverageComboBox.getValue().isEmpty()) {
            errorMessage.append("Leverage is required!\n");
        }
        if (currencyGroup.getSelectedToggle() == null) {
            errorMessage.append("Currency is required!\n");
        }
        if (platformGroup.getSelectedToggle() == null) {
            errorMessage.append("Trading Platform is required!\n");
        }

        if (errorMessage.length() == 0) {
            return true;
        } else {
            // showAlert blocks until the alert is dismissed, so processInput returns false only
            // after the user has closed the error.
            showAlert(Alert.AlertType.ERROR, "Invalid Trading Details", "Please correct the following errors:", errorMessage.toString());
            return false;
        }
    }

    private void showAlert(Alert.AlertType alertType, String title, String header, String content) {
        // showAndWait makes the alert modal and synchronous, so callers continue only once it is
        // closed.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.showAndWait();
    }
}
