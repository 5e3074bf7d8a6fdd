/*
 * Shows a modal window with one of five PAMM forms, chosen by the Action given to the constructor.
 * The constructor builds only that form's fields, title, button text and help text, using the pamm
 * settings and limits in the data map and the investor's share map. Submitting runs submit, which
 * validates the inputs, fills a parameter map and sends one request through the shared
 * MoneyManagerClient; for ADD and DEPOSIT the trading password goes separately. The busy flag
 * blocks further submits until handleResponse gets the answer. On failure the error is shown and
 * the window stays open; on success the window closes and the result goes to the caller's handler.
 */
package com.zalronix.moneymanager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.zalronix.ui.UiHelper;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The five PAMM editing forms in one window, switched by {@link Action}.
 * {@link Action#ADD} and {@link Action#DEPOSIT} need the investor's trading password once,
 * as proof of consent.
 */
final class PammActionDialog extends Stage {

    /**
     * Chooses the form. Both the constructor's switch and submit's switch handle PAYOUT in their
     * default branch, so a new constant would get the payout form unless both switches gain a
     * case.
     */
    enum Action {
        /** Invest on a new investor account. */
        ADD,
        /** Deposit into an investor's share. */
        DEPOSIT,
        /** Withdraw from an investor's share. */
        WITHDRAW,
        /** Set an investor's stop loss. */
        STOP_LOSS,
        /** Set the fee payout account. */
        PAYOUT
    }

    private final Action action;
    /**
     * The investor's share as sent by the server. It may be null only for ADD and PAYOUT, because
     * the other forms read its entries without a null check.
     */
    private final Map<String, Object> investorData;
    /**
     * Called only after a successful answer, once the window is closed; may be null.
     */
    private final Consumer<MoneyManagerClient.RequestResult> resultHandler;

    private final TextField accountField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final TextField amountField = new TextField();
    private final TextField stopLossField = new TextField();
    private final CheckBox withdrawAllBox = new CheckBox("Withdraw everything");
    private final Label errorLabel = new Label();
    private final Button submitButton;
    /**
     * True from the moment a request is sent until handleResponse runs. While it is set, submit
     * returns at once, so a double click or a repeated Enter sends only one request.
     */
    private boolean busy;

    /**
     * @param investorData the investor's share (shareId, accountNumber, ...) - required for
     *                     {@code DEPOSIT}, {@code WITHDRAW} and {@code STOP_LOSS}.
     */
    PammActionDialog(Window owner, Action action, Map<String, Object> data, Map<String, Object> investorData,
                     Consumer<MoneyManagerClient.RequestResult> resultHandler) {
        this.action = action;
        this.investorData = investorData;
        this.resultHandler = resultHandler;
        if (owner != null) {
            initOwner(owner);
        }
        initModality(Modality.WINDOW_MODAL);
        setResizable(false);

        // Each nested lookup falls back to null when a map is missing. The flags below are true
        // only when the setting holds Boolean.TRUE, so an absent or non-boolean value reads as
        // rollover processing.
        Map<String, Object> pamm = data != null ? MoneyManagerClient.asMap(data.get("pamm")) : null;
        Map<String, Object> settings = pamm != null ? MoneyManagerClient.asMap(pamm.get("settings")) : null;
        Map<String, Object> limits = data != null ? MoneyManagerClient.asMap(data.get("limits")) : null;
        boolean instantDeposit = settings != null && Boolean.TRUE.equals(settings.get("instantDeposits"));
        boolean instantWithdraw = settings != null && Boolean.TRUE.equals(settings.get("instantWithdrawals"));
        // Heading suffix for the per-investor forms. For example, account 1000031 with a client
        // name gives "1000031 - name", and without a name just "1000031"; it is empty when no
        // share is given.
        String subjectText = investorData == null ? "" : textOf(investorData.get("accountNumber"))
                + (textOf(investorData.get("clientName")).isEmpty() ? "" : " - " + textOf(investorData.get("clientName")));

        GridPane fields = new GridPane();
        fields.setHgap(10);
        fields.setVgap(10);
        VBox infoBox = new VBox(6);
        String title;
        String actionText;

        switch (action) {
            case ADD -> {
                title = "Add Investor";
                actionText = "Invest";
                accountField.setPromptText("e.g. 1000031");
                passwordField.setPromptText("Investor's trading password");
                amountField.setPromptText("First investment");
                stopLossField.setPromptText("0 = off");
                // Preset to 0 so a new investor starts with the stop loss off.
                stopLossField.setText("0");
                fields.add(fieldLabel("Investor account:"), 0, 0);
                fields.add(accountField, 1, 0);
                fields.add(fieldLabel("Trading password:"), 2, 0);
                fields.add(passwordField, 3, 0);
                fields.add(fieldLabel("Amount:"), 0, 1);
                fields.add(amountField, 1, 1);
                fields.add(fieldLabel("Stop loss %:"), 2, 1);
                fields.add(stopLossField, 3, 1);
                // The minimum sentence appears only when limits carry a positive number; a missing
                // or non-numeric limit counts as 0 and is left out.
                double minInvestment = limits != null ? asDoubleOr(limits.get("minInvestment"), 0) : 0;
                StringBuilder text = new StringBuilder();
                if (minInvestment > 0) {
                    text.append("The broker's minimum first investment is ")
                            .append(MoneyManagerWindow.formatMoney(minInvestment)).append(". ");
                }
                text.append("The amount is transferred from the investor's account to your PAMM account ")
                        .append(instantDeposit ? "now, at the current unit price" : "at the next rollover, at the rollover unit price");
                // The entry fee clause follows the same rule: only a positive numeric entryFeePct
                // adds it.
                if (settings != null && asDoubleOr(settings.get("entryFeePct"), 0) > 0) {
                    text.append("; entry fee ").append(percentText(settings.get("entryFeePct")));
                }
                text.append(". Stop loss: the investor is withdrawn in full when its value falls this far below the money it invested.");
                infoBox.getChildren().add(infoLabel(text.toString()));
                infoBox.getChildren().add(passwordNote());
            }
            case DEPOSIT -> {
                title = "Deposit - " + subjectText;
                actionText = "Deposit";
                amountField.setPromptText("Amount");
                passwordField.setPromptText("Investor's trading password");
                fields.add(fieldLabel("Amount:"), 0, 0);
                fields.add(amountField, 1, 0);
                fields.add(fieldLabel("Trading password:"), 2, 0);
                fields.add(passwordField, 3, 0);
                // investorData must be non-null here, as it must be for WITHDRAW and STOP_LOSS
                // below.
                infoBox.getChildren().add(infoLabel("Transferred from " + textOf(investorData.get("accountNumber"))
                        + " to your PAMM account " + (instantDeposit
                        ? "now, at the current unit price." : "at the next rollover, at the rollover unit price.")));
                infoBox.getChildren().add(passwordNote());
            }
            case WITHDRAW -> {
                title = "Withdraw - " + subjectText;
                actionText = "Withdraw";
                amountField.setPromptText("Amount");
                fields.add(fieldLabel("Amount:"), 0, 0);
                fields.add(amountField, 1, 0);
                // The checkbox spans the two right-hand columns of the first row.
                fields.add(withdrawAllBox, 2, 0, 2, 1);
                // Ticking it greys out the amount, since submit then ignores that field and sends
                // all=true instead.
                withdrawAllBox.selectedProperty().addListener((observable, wasSelected, isSelected) ->
                        amountField.setDisable(isSelected));
                StringBuilder text = new StringBuilder();
                text.append("Worth ").append(MoneyManagerWindow.formatMoney(investorData.get("value")))
                        .append(" now (").append(MoneyManagerWindow.formatAmount(investorData.get("units"))).append(" units). ")
                        .append("Paid to the investor's account ")
                        .append(instantWithdraw ? "now, at the current unit price" : "at the next rollover, at the rollover unit price");
                if (settings != null && asDoubleOr(settings.get("exitFeePct"), 0) > 0) {
                    text.append(", less the exit fee of ").append(percentText(settings.get("exitFeePct")));
                }
                text.append(". If your PAMM account has not enough free money, the same share of every open position is closed first.");
                infoBox.getChildren().add(infoLabel(text.toString()));
            }
            case STOP_LOSS -> {
                title = "Stop Loss - " + subjectText;
                actionText = "Save";
                // A missing stop loss shows as 0, and a present value goes through formatNumber. A
                // value that is not a Number also ends up as 0 through asDoubleOr.
                stopLossField.setText(MoneyManagerWindow.str(investorData.get("stopLossPct")).isEmpty()
                        ? "0" : AllocationDialog.formatNumber(asDoubleOr(investorData.get("stopLossPct"), 0)));
                fields.add(fieldLabel("Stop loss %:"), 0, 0);
                fields.add(stopLossField, 1, 0);
                infoBox.getChildren().add(infoLabel("0 = off. Invested "
                        + MoneyManagerWindow.formatMoney(investorData.get("invested"))
                        + ": at a stop loss of 10 % the investor is withdrawn in full when its value falls to 90 % of that."));
            }
            default -> {
                title = "Fee Payout Account";
                actionText = "Save";
                accountField.setPromptText("Empty = fees as units");
                // With no pamm or settings map the field starts empty, which in this form means
                // fees are kept as units.
                accountField.setText(pamm != null ? textOf(settings != null ? settings.get("payoutAccount") : null) : "");
                fields.add(fieldLabel("Payout account:"), 0, 0);
                fields.add(accountField, 1, 0);
                infoBox.getChildren().add(infoLabel("One of your own live accounts in the pool's currency. "
                        + "Empty: your fees stay in the pool as units of your own share."));
            }
        }

        // All four fields get the same width, including those the chosen form did not add to the
        // grid.
        for (TextField field : new TextField[]{accountField, passwordField, amountField, stopLossField}) {
            field.setPrefWidth(170);
        }

        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-text-fill:#c21f1f; -fx-font-weight:bold;");
        // Unmanaged and hidden, the error label takes no room in the layout until showError turns
        // it on.
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);

        VBox content = new VBox(12, fields, infoBox, errorLabel);
        content.setPadding(new Insets(18, 22, 18, 22));
        content.setPrefWidth(600);

        Button cancelButton = UiHelper.createGhostButton("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction(event -> close());
        // Withdrawals get the red button style, and every other action gets the primary one.
        submitButton = action == Action.WITHDRAW
                ? UiHelper.createRedButton(actionText) : UiHelper.createPrimaryButton(actionText);
        // As the default button it is triggered by Enter, while the cancel button above answers
        // Escape.
        submitButton.setDefaultButton(true);
        submitButton.setPrefWidth(110);
        submitButton.setOnAction(event -> submit());

        setTitle(title);
        BorderPane page = UiHelper.createPage("Money Manager - PAMM", title,
                action == Action.ADD ? "+" : "\u25c8", content, UiHelper.createActionBar(cancelButton, submitButton));
        Scene scene = new Scene(page);
        UiHelper.applyTheme(scene);
        setScene(scene);

        // The password never rests longer than the dialog is open.
        setOnHidden(event -> passwordField.clear());
        // Focus goes to the first field the user must fill: the account for ADD and PAYOUT, the
        // stop loss for STOP_LOSS, and the amount otherwise.
        setOnShown(event -> (action == Action.ADD || action == Action.PAYOUT
                ? accountField : action == Action.STOP_LOSS ? stopLossField : amountField).requestFocus());
    }

    // ==================== Submit ====================

    private void submit() {
        if (busy) {
            return;
        }
        // Clears any earlier error before validating again.
        showError(null);
        MoneyManagerClient client = MoneyManagerClient.getInstance();
        Map<String, Object> parameters = new LinkedHashMap<>();
        // Only share-based forms send shareId; a share map without a numeric shareId sends -1.
        if (investorData != null) {
            parameters.put("shareId", (long) asDoubleOr(investorData.get("shareId"), -1));
        }

        switch (action) {
            case ADD -> {
                String accountNumber = accountField.getText() == null ? "" : accountField.getText().trim();
                if (accountNumber.isEmpty()) {
                    showError("Enter the investor's account number");
                    return;
                }
                Double amount = parseAmount(amountField.getText());
                if (amount == null || amount <= 0) {
                    showError("Enter the amount to invest");
                    return;
                }
                // An empty stop loss becomes 0 (off). The range check accepts 0 up to but not
                // including 100, so 99.5 passes and 100 is rejected.
                Double stopLossPct = parseAmount(orZero(stopLossField.getText()));
                if (stopLossPct == null || stopLossPct < 0 || stopLossPct >= 100) {
                    showError("The stop loss must be between 0 (off) and 99 %");
                    return;
                }
                String password = passwordField.getText();
                if (password == null || password.isEmpty()) {
                    showError("Enter the investor's trading password");
                    return;
                }
                parameters.put("investorAccount", accountNumber);
                parameters.put("amount", amount);
                parameters.put("stopLossPct", stopLossPct);
                // Busy is set only after every check has passed, so a failed check returns with
                // the button still enabled.
                setBusy(true, "Investing...");
                try {
                    client.sendPasswordRequest("MM_PAMM_INVEST", parameters, password, this::handleResponse);
                } finally {
                    password = null;
                    passwordField.clear();
                }
            }
            case DEPOSIT -> {
                Double amount = parseAmount(amountField.getText());
                if (amount == null || amount <= 0) {
                    showError("Enter the amount to deposit");
                    return;
                }
                String password = passwordField.getText();
                if (password == null || password.isEmpty()) {
                    showError("Enter the investor's trading password");
                    return;
                }
                parameters.put("amount", amount);
                setBusy(true, "Sending...");
                try {
                    client.sendPasswordRequest("MM_PAMM_DEPOSIT", parameters, password, this::handleResponse);
                } finally {
                    password = null;
                    passwordField.clear();
                }
            }
            case WITHDRAW -> {
                // When everything is chosen, the amount field is not read at all and the server
                // gets all=true with no amount.
                if (withdrawAllBox.isSelected()) {
                    parameters.put("all", true);
                } else {
                    Double amount = parseAmount(amountField.getText());
                    if (amount == null || amount <= 0) {
                        showError("Enter the amount to withdraw, or withdraw everything");
                        return;
                    }
                    // The amount may not exceed the share's current value. The 1e-9 margin lets an
                    // amount equal to the value pass despite rounding: with a value of 250.0, an
                    // amount of 250 is accepted and 250.01 is not. A missing value counts as 0,
                    // which rejects every positive amount.
                    if (amount > asDoubleOr(investorData.get("value"), 0) + 1e-9) {
                        showError("More than the investor's share is worth - withdraw everything instead");
                        return;
                    }
                    parameters.put("amount", amount);
                }
                setBusy(true, "Sending...");
                // Withdraw, stop loss and payout need no password and use plain sendRequest.
                client.sendRequest("MM_PAMM_WITHDRAW", parameters, this::handleResponse);
            }
            case STOP_LOSS -> {
                Double stopLossPct = parseAmount(orZero(stopLossField.getText()));
                if (stopLossPct == null || stopLossPct < 0 || stopLossPct >= 100) {
                    showError("The stop loss must be between 0 (off) and 99 %");
                    return;
                }
                parameters.put("stopLossPct", stopLossPct);
                setBusy(true, "Saving...");
                client.sendRequest("MM_PAMM_STOP_LOSS", parameters, this::handleResponse);
            }
            default -> {
                // An empty payout account is sent as an empty string, which the form's help text
                // describes as keeping fees as units.
                parameters.put("payoutAccount", accountField.getText() == null ? "" : accountField.getText().trim());
                setBusy(true, "Saving...");
                client.sendRequest("MM_PAMM_PAYOUT", parameters, this::handleResponse);
            }
        }
    }

    /** Handles the server's answer: shows the error, or closes and passes the result on. */
    private void handleResponse(MoneyManagerClient.RequestResult result) {
        // Restores the button text chosen in the constructor. The two mappings must stay in step,
        // or the button label changes after the first answer.
        setBusy(false, action == Action.ADD ? "Invest" : action == Action.DEPOSIT ? "Deposit"
                : action == Action.WITHDRAW ? "Withdraw" : "Save");
        if (!result.success) {
            showError(result.error);
            // The password was cleared when the request was sent, so focus returns to it for
            // retyping.
            if (action == Action.ADD || action == Action.DEPOSIT) {
                passwordField.requestFocus();
            }
            return;
        }
        // The window is closed before the caller's handler runs, so the handler sees the dialog
        // already gone.
        close();
        if (resultHandler != null) {
            resultHandler.accept(result);
        }
    }

    /**
     * Disables the button while a request runs and shows a progress text such as "Sending...".
     */
    private void setBusy(boolean busy, String buttonText) {
        this.busy = busy;
        submitButton.setDisable(busy);
        submitButton.setText(buttonText);
    }

    private void showError(String message) {
        // Null or blank text clears and hides the label, and any other text shows it. sizeToScene
        // then lets the window grow or shrink with it; the scene check skips resizing when there
        // is no scene yet.
        boolean show = message != null && !message.trim().isEmpty();
        errorLabel.setText(show ? message : "");
        errorLabel.setManaged(show);
        errorLabel.setVisible(show);
        if (getScene() != null) {
            sizeToScene();
        }
    }

    // ==================== Helpers ====================

    private static Label infoLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill:#5b6b7c; -fx-font-size:11px;");
        return label;
    }

    /**
     * The note shown in the ADD and DEPOSIT forms, the two that ask for the password.
     */
    private static Label passwordNote() {
        Label label = new Label("The investor's trading password is checked once, only to confirm the investor's "
                + "consent to moving its money. It is never stored.");
        label.setWrapText(true);
        label.setStyle("-fx-background-color:#fff6d6; -fx-border-color:#f0c64a; -fx-border-radius:4; "
                + "-fx-background-radius:4; -fx-padding:8 10 8 10; -fx-text-fill:#5c4500;");
        return label;
    }

    private static Label fieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("bs-lbl");
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }

    /**
     * Non-numeric values print as 0 %.
     */
    private static String percentText(Object value) {
        return AllocationDialog.formatNumber(asDoubleOr(value, 0)) + " %";
    }

    private static String textOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Only Number instances convert; a numeric string or null yields the fallback.
     */
    private static double asDoubleOr(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Turns a blank stop loss into "0", so that leaving it empty means off rather than invalid
     * input.
     */
    private static String orZero(String text) {
        return text == null || text.trim().isEmpty() ? "0" : text;
    }

    /**
     * Accepts amounts typed with spaces, commas or a dot. It returns null for anything blank,
     * unparseable or not finite.
     */
    private static Double parseAmount(String text) {
        if (text == null) {
            return null;
        }
        // Spaces are removed first, so "1 500" becomes 1500.
        String value = text.trim().replace(" ", "");
        if (value.isEmpty()) {
            return null;
        }
        // If a dot is present, commas are thousands separators: "1,234.50" becomes 1234.50.
        // Without a dot, a comma counts as a thousands separator only in exact groups of three, so
        // "1,234" gives 1234. Otherwise it is the decimal mark, so "12,5" gives 12.5.
        if (value.indexOf('.') >= 0 || value.matches("\\d{1,3}(,\\d{3})+")) {
            value = value.replace(",", "");
        } else {
            value = value.replace(',', '.');
        }
        try {
            double parsed = Double.parseDouble(value);
            // Double.parseDouble also accepts text such as "Infinity" and "NaN". The finite check
            // turns those into null, as it does an overflow like "1e400".
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
