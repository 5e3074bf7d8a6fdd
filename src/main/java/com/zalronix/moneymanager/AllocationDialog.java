/*
 * Builds a modal JavaFX window that collects copy-trading allocation settings for one investor. It
 * either creates a link, which needs the investor account and trading password, or updates the
 * settings of an existing link. The constructor reads the broker's allowed method codes from the
 * info payload, lays out the form, preselects a method and fills the fields, and only then listens
 * for method changes, which call applyMethod. submit checks the fields in a fixed order and builds
 * a settings map, then sends it through the MoneyManagerClient singleton with handleResult as the
 * callback. The busy flag blocks a second send until that callback runs; on success the dialog
 * closes and hands the saved investor map to onSaved.
 */
package com.zalronix.moneymanager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.zalronix.ui.UiHelper;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Modal dialog used both to SET a new allocation (link request: investor account +
 * that investor's own trading password + how the strategy lot gets scaled for that
 * investor + copy rules) and to EDIT an existing allocation (settings changes only -
 * no password needed).
 *
 * <p>Allocation method is offered as a dropdown; methods the broker does not allow
 * (limits.allowedMethods) are shown greyed out, and each method has a plain-language
 * description. The trading password field is cleared after each link attempt and
 * when the dialog is hidden. After a failed request the dialog stays open with the
 * error shown, so the user can correct the input and retry from here.
 */
final class AllocationDialog extends Stage {

    /** Allocation method codes with their dropdown labels, in dropdown order. */
    static final String[][] methodTable = {
            {"EQUITY_PERCENT", "Equity %"},
            {"BALANCE_PERCENT", "Balance %"},
            {"FREE_MARGIN_PERCENT", "Free margin %"},
            {"LOT_MULTIPLIER", "Lot multiplier"},
            {"FIXED_LOT", "Fixed lot"},
            {"LOT_SHARE_PERCENT", "Lot share %"},
            {"EQUAL_SPLIT", "Equal split"},
    };

    /**
     * Looks the code up linearly in methodTable: "FIXED_LOT" gives "Fixed lot", null gives "", and
     * a code not in the table is returned unchanged so it still shows as text.
     */
    static String methodLabel(String code) {
        if (code == null) {
            return "";
        }
        for (String[] option : methodTable) {
            if (option[0].equals(code)) {
                return option[1];
            }
        }
        return code;
    }

    /**
     * Only text for the hint label under the form; nothing here computes lots. Unknown codes give
     * "", which leaves the hint blank.
     */
    private static String methodHint(String code) {
        if (code == null) {
            return "";
        }
        return switch (code) {
            case "EQUITY_PERCENT" ->
                    "Copy lot = manager lot x investor equity / manager equity x value / 100 (100 = proportional).";
            case "BALANCE_PERCENT" ->
                    "Copy lot = manager lot x investor balance / manager balance x value / 100 (100 = proportional).";
            case "FREE_MARGIN_PERCENT" ->
                    "Copy lot = manager lot x investor free margin / manager free margin x value / 100.";
            case "LOT_MULTIPLIER" ->
                    "Copy lot = manager lot x value (0.5 = half, 2 = double).";
            case "FIXED_LOT" ->
                    "Every copy opens with this volume in lots.";
            case "LOT_SHARE_PERCENT" ->
                    "Copy lot = value % of the manager lot.";
            case "EQUAL_SPLIT" ->
                    "The manager lot is split equally between the active investors (no value).";
            default -> "";
        };
    }

    /**
     * Text shown beside the value field; the default "%" covers the three balance-type
     * percentages, LOT_SHARE_PERCENT and any unknown code, while EQUAL_SPLIT gets none because its
     * field is disabled.
     */
    private static String valueUnit(String code) {
        if (code == null) {
            return "";
        }
        return switch (code) {
            case "LOT_MULTIPLIER" -> "x";
            case "FIXED_LOT" -> "lots";
            case "EQUAL_SPLIT" -> "";
            default -> "%";
        };
    }

    // Starting value per method: 100 % (proportional copy), 1 x (same size), 0.01 lot.
    private static double defaultValue(String code) {
        if ("LOT_MULTIPLIER".equals(code)) {
            return 1.0;
        }
        if ("FIXED_LOT".equals(code)) {
            return 0.01;
        }
        // Every other code, null included, starts at 100; for EQUAL_SPLIT this value is written in
        // add mode but applyMethod then empties the field again.
        return 100.0;
    }

    // Client-side range check of the allocation value; returns the error message or null.
    private static String validateValue(String code, double value) {
        if ("EQUAL_SPLIT".equals(code)) {
            return null; // value is ignored
        }
        // Lower bounds are exclusive and upper bounds inclusive, so 0 is always rejected,
        // FIXED_LOT 1000 passes, LOT_MULTIPLIER 100.5 fails, and an unknown code falls through to
        // the 0-to-1000 percentage rule.
        if ("LOT_MULTIPLIER".equals(code)) {
            return (value > 0 && value <= 100) ? null : "The multiplier must be above 0 and at most 100";
        }
        if ("FIXED_LOT".equals(code)) {
            return (value > 0 && value <= 1000) ? null : "The fixed lot must be above 0 and at most 1000";
        }
        if ("LOT_SHARE_PERCENT".equals(code)) {
            return (value > 0 && value <= 1000) ? null : "The lot share must be above 0 % and at most 1000 %";
        }
        // EQUITY_PERCENT / BALANCE_PERCENT / FREE_MARGIN_PERCENT
        return (value > 0 && value <= 1000) ? null : "The percentage must be above 0 and at most 1000";
    }

    /**
     * May be null; handleResult checks before calling it.
     */
    private final Consumer<Map<String, Object>> onSaved;
    /**
     * Whether this is null decides add versus edit everywhere: title, password row, copy-only-new
     * box, request type and button text.
     */
    private final Map<String, Object> existingAllocation;   // null = add new
    /**
     * Filled once in the constructor; an empty set means no restriction, and the set form drops
     * duplicate codes from the payload.
     */
    private final Set<String> allowedMethods = new LinkedHashSet<>();

    private final TextField investorAccountField = new TextField();
    /**
     * Only placed in the grid when adding; it is cleared after every send attempt and whenever the
     * window is hidden.
     */
    private final PasswordField tradingPasswordField = new PasswordField();

    private final ComboBox<String> methodBox = new ComboBox<>();
    private final TextField valueField = new TextField();
    private final Label valueUnitLabel = new Label();
    private final TextField minLotField = new TextField();
    private final TextField maxLotField = new TextField();
    private final TextField lossLimitField = new TextField();
    private final CheckBox copyPendingBox = new CheckBox("Copy pending orders");
    private final CheckBox copySlTpBox = new CheckBox("Copy SL / TP changes");
    /**
     * Shown and sent only when adding, since the update payload never carries it.
     */
    private final CheckBox copyOnlyNewBox = new CheckBox("Copy only new trades");
    private final Label methodHintLabel = new Label();
    private final Label errorLabel = new Label();
    /**
     * Assigned late in the constructor; setBusy relies on it being set before submit can run.
     */
    private final Button submitButton;

    /**
     * True from the moment a request is sent until handleResult runs, so a second click or Enter
     * press cannot send twice.
     */
    private boolean busy;

    /**
     * @param ownerWindow     owner for modality / centering
     * @param info            payload with "limits" (allowedMethods list) and "linkAttemptsLeft" - may be null
     * @param existingAllocation the allocation being edited, or {@code null} to add new
     * @param onSaved         called with the saved investor map
     */
    AllocationDialog(Window ownerWindow, Map<String, Object> info,
                     Map<String, Object> existingAllocation,
                     Consumer<Map<String, Object>> onSaved) {
        this.existingAllocation = existingAllocation;
        this.onSaved = onSaved;
        boolean add = existingAllocation == null;

        if (ownerWindow != null) {
            initOwner(ownerWindow);
        }
        initModality(Modality.WINDOW_MODAL);
        setTitle(add ? "Add Investor" : "Edit Allocation");
        setResizable(false);

        // When info or its limits are absent the set stays empty and every method counts as
        // allowed; entries without a code are skipped and codes are turned into strings.
        Map<String, Object> limits = info != null ? MoneyManagerClient.asMap(info.get("limits")) : null;
        if (limits != null) {
            for (Map<String, Object> m : MoneyManagerClient.asMapList(limits.get("allowedMethods"))) {
                if (m.get("code") != null) {
                    allowedMethods.add(String.valueOf(m.get("code")));
                }
            }
        }

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;
        // The credential row exists only when adding, so in edit mode the method row becomes row
        // 0.
        if (add) {
            investorAccountField.setPromptText("e.g. 1000031");
            investorAccountField.setPrefWidth(170);
            tradingPasswordField.setPromptText("Investor's trading password");
            tradingPasswordField.setPrefWidth(200);

            grid.add(createFieldLabel("Investor account:"), 0, row);
            grid.add(investorAccountField, 1, row);
            grid.add(createFieldLabel("Trading password:"), 2, row);
            grid.add(tradingPasswordField, 3, row);
            row++;
        }

        // --- allocation: method dropdown + value on one row ---
        List<String> codes = new ArrayList<>();
        for (String[] option : methodTable) {
            codes.add(option[0]);
        }
        methodBox.getItems().setAll(codes);
        methodBox.setPrefWidth(170);
        // Cells are reused, so an empty cell must reset disable and style; a disallowed method is
        // greyed, suffixed and disabled so it cannot be picked from the list.
        methodBox.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(String code, boolean empty) {
                super.updateItem(code, empty);
                if (empty || code == null) {
                    setText(null);
                    setDisable(false);
                    setStyle("");
                    return;
                }
                boolean allowed = isMethodAllowed(code);
                setText(methodLabel(code) + (allowed ? "" : "  (not allowed by the broker)"));
                setDisable(!allowed);
                setStyle(allowed ? "" : "-fx-text-fill:#9aa5b1;");
            }
        });
        // The closed box shows the plain label, without the not-allowed suffix.
        methodBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(String code, boolean empty) {
                super.updateItem(code, empty);
                setText((empty || code == null) ? null : methodLabel(code));
            }
        });

        valueField.setPrefWidth(110);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the unit label never shrinks below
        // its text width.
        valueUnitLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        valueUnitLabel.setStyle("-fx-text-fill:#5b6b7c;");
        HBox valueBox = new HBox(6, valueField, valueUnitLabel);
        valueBox.setAlignment(Pos.CENTER_LEFT);

        grid.add(createFieldLabel("Allocation method:"), 0, row);
        grid.add(methodBox, 1, row);
        grid.add(createFieldLabel("Value:"), 2, row);
        grid.add(valueBox, 3, row);
        row++;

        minLotField.setPromptText("0 = not set");
        maxLotField.setPromptText("0 = not set");
        minLotField.setPrefWidth(110);
        maxLotField.setPrefWidth(110);

        grid.add(createFieldLabel("Min lot:"), 0, row);
        grid.add(minLotField, 1, row);
        grid.add(createFieldLabel("Max lot:"), 2, row);
        grid.add(maxLotField, 3, row);
        row++;

        // --- loss limit ---
        lossLimitField.setPromptText("0 = off");
        lossLimitField.setPrefWidth(110);
        lossLimitField.setTooltip(new Tooltip("When the investor's drawdown since the link reaches this percentage,\n"
                + "the server unlinks the investor by itself. Nothing is closed."));
        Label lossHint = new Label("Drawdown since the link; 0 = off");
        lossHint.setStyle("-fx-text-fill:#5b6b7c; -fx-font-size:11px;");
        HBox lossBox = new HBox(6, lossLimitField, new Label("%"));
        lossBox.setAlignment(Pos.CENTER_LEFT);
        grid.add(createFieldLabel("Loss limit:"), 0, row);
        grid.add(lossBox, 1, row);
        // The hint spans columns 2 and 3 of this row.
        grid.add(lossHint, 2, row, 2, 1);
        row++;

        copyPendingBox.setTooltip(new Tooltip("Your pending orders are placed on the investor as pending orders."));
        copySlTpBox.setTooltip(new Tooltip("SL / TP at open and every later SL / TP change follow on the copies."));
        copyOnlyNewBox.setTooltip(new Tooltip("Off: your positions (and pending orders) open now are copied at once,\n"
                + "at the current market price."));

        HBox copyBox = new HBox(18, copyPendingBox, copySlTpBox);
        if (add) {
            copyBox.getChildren().add(copyOnlyNewBox);
        }
        copyBox.setAlignment(Pos.CENTER_LEFT);
        // Every child here is a CheckBox; pinning min width to pref width keeps their labels from
        // being cut with an ellipsis when the row is tight.
        for (Node n : copyBox.getChildren()) {
            ((javafx.scene.layout.Region) n).setMinWidth(Region.USE_PREF_SIZE);
        }

        methodHintLabel.setWrapText(true);
        methodHintLabel.setStyle("-fx-text-fill:#5b6b7c; -fx-font-size:11px;");

        errorLabel.setWrapText(true);
        errorLabel.setStyle("-fx-text-fill:#c21f1f; -fx-font-weight:bold;");
        // Unmanaged and invisible, the label takes no layout space until showError reveals it.
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);

        VBox content = new VBox(12, grid, copyBox, methodHintLabel);
        if (add) {
            Label securityHint = new Label("The investor's trading password is checked once, only to confirm the "
                    + "investor's consent to this link. It is never stored, and it is not needed again.");
            securityHint.setWrapText(true);
            securityHint.setStyle("-fx-background-color:#fff6d6; -fx-border-color:#f0c64a; "
                    + "-fx-border-radius:4; -fx-background-radius:4; -fx-padding:8 10 8 10; -fx-text-fill:#5c4500;");
            content.getChildren().add(securityHint);

            // Shown only when the payload carries a number; any other type is ignored.
            Object attemptsLeft = info == null ? null : info.get("linkAttemptsLeft");
            if (attemptsLeft instanceof Number) {
                Label attemptsHint = new Label("Link attempts left in this 15-minute window: " + ((Number) attemptsLeft).intValue());
                attemptsHint.setStyle("-fx-text-fill:#5b6b7c; -fx-font-size:11px;");
                content.getChildren().add(attemptsHint);
            }
        }
        content.getChildren().add(errorLabel);
        content.setPadding(new Insets(18, 22, 18, 22));
        content.setPrefWidth(620);

        // An edit keeps the stored method even if the broker no longer allows it; submit then
        // rejects it until another method is chosen.
        String preselectedMethod = add ? defaultMethod()
                : stringOf(existingAllocation.get("method"));
        // A missing or empty stored method falls back to the first allowed one.
        if (preselectedMethod == null || preselectedMethod.isEmpty()) {
            preselectedMethod = defaultMethod();
        }
        // Set before the listener is added below, so this preselection does not reset the value
        // field.
        methodBox.setValue(preselectedMethod);

        if (add) {
            valueField.setText(formatNumber(defaultValue(preselectedMethod)));
            minLotField.setText("0");
            maxLotField.setText("0");
            lossLimitField.setText("0");
            copyPendingBox.setSelected(true);
            copySlTpBox.setSelected(true);
            copyOnlyNewBox.setSelected(true);
        } else {
            // Missing or non-numeric stored values fall back to the method default or 0.
            valueField.setText(formatNumber(numberOr(existingAllocation.get("value"),
                    defaultValue(preselectedMethod))));
            minLotField.setText(formatNumber(numberOr(existingAllocation.get("minLot"), 0)));
            maxLotField.setText(formatNumber(numberOr(existingAllocation.get("maxLot"), 0)));
            lossLimitField.setText(formatNumber(numberOr(existingAllocation.get("lossLimitPct"), 0)));
            // Only an explicit Boolean.FALSE unchecks these; a missing key counts as on.
            copyPendingBox.setSelected(!Boolean.FALSE.equals(existingAllocation.get("copyPending")));
            copySlTpBox.setSelected(!Boolean.FALSE.equals(existingAllocation.get("copySlTp")));
        }
        // false keeps the value just filled in and only updates unit, hint and the value field's
        // enabled state.
        applyMethod(preselectedMethod, false);

        // From here on, every change resets the value to the new method's default, e.g. switching
        // to FIXED_LOT puts 0.01.
        methodBox.valueProperty().addListener((obs, oldV, newV) -> applyMethod(newV, true));

        Button cancelButton = UiHelper.createGhostButton("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction(e -> close());
        submitButton = UiHelper.createPrimaryButton(add ? "Link" : "Save");
        submitButton.setDefaultButton(true);
        submitButton.setPrefWidth(96);
        submitButton.setOnAction(e -> submit());

        // Edit title is "Edit Allocation - account", with " - clientName" added only when a client
        // name is present.
        String subtitle = add ? "Add Investor"
                : "Edit Allocation - " + stringOf(existingAllocation.get("investorAccount"))
                + (stringOf(existingAllocation.get("clientName")).isEmpty()
                ? "" : " - " + stringOf(existingAllocation.get("clientName")));

        BorderPane root = UiHelper.createPage("Money Manager", subtitle,
                add ? "+" : "✎", content, UiHelper.createActionBar(cancelButton, submitButton));

        Scene scene = new Scene(root);
        UiHelper.applyTheme(scene);
        setScene(scene);

        // Runs however the window closes, including Cancel, Escape and success.
        setOnHidden(e -> tradingPasswordField.clear());
        if (add) {
            // Focus can only be requested once the window is showing.
            setOnShown(e -> investorAccountField.requestFocus());
        }
    }

    /** {@code true} if the broker allows the method (no limits -> allow everything). */
    final boolean isMethodAllowed(String code) {
        // An empty allowed set means the broker sent no restriction, so every code passes.
        return allowedMethods.isEmpty() || allowedMethods.contains(code);
    }

    /** First allowed method in dropdown order, falling back to the first one. */
    private String defaultMethod() {
        for (String[] option : methodTable) {
            if (isMethodAllowed(option[0])) {
                return option[0];
            }
        }
        // If the broker allows only codes outside the table, this returns the first row even
        // though it is disallowed, and submit will report it.
        return methodTable[0][0];
    }

    // ---------------------------------------------------------------- behaviour

    private void applyMethod(String code, boolean clearStaleValue) {
        // clearStaleValue is false only for the constructor call; an empty field is refilled with
        // the default either way.
        boolean equalSplit = "EQUAL_SPLIT".equals(code);
        valueField.setDisable(equalSplit);
        valueUnitLabel.setText(valueUnit(code));
        if (equalSplit) {
            // Cleared because EQUAL_SPLIT sends no value and the field is disabled.
            valueField.setText("");
        } else if (clearStaleValue || valueField.getText().trim().isEmpty()) {
            // switching method resets the value to that method's default
            valueField.setText(formatNumber(defaultValue(code)));
        }
        methodHintLabel.setText(methodHint(code));
    }

    /**
     * A null or blank message hides the label and frees its space; sizeToScene then fits the
     * window to the shown or hidden error, but only once a scene exists.
     */
    private void showError(String message) {
        boolean show = message != null && !message.trim().isEmpty();
        errorLabel.setText(show ? message : "");
        errorLabel.setManaged(show);
        errorLabel.setVisible(show);
        if (getScene() != null) {
            sizeToScene();
        }
    }

    /**
     * Checks run in a fixed order, method, value, lots, loss limit, account, password, and stop at
     * the first failure, leaving the dialog open with that message.
     */
    private void submit() {
        if (busy) {
            return;
        }
        // Clears the previous error before this attempt is checked.
        showError(null);
        boolean add = existingAllocation == null;

        String method = methodBox.getValue();
        // Also catches a disallowed method kept from an existing allocation, since the dropdown
        // only blocks picking it from the list.
        if (method == null || !isMethodAllowed(method)) {
            showError("Choose an allocation method the broker allows");
            return;
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("method", method);
        if (!"EQUAL_SPLIT".equals(method)) {
            Double value = parseNumber(valueField.getText());
            if (value == null) {
                showError("Enter the allocation value");
                return;
            }
            String problem = validateValue(method, value);
            if (problem != null) {
                showError(problem);
                return;
            }
            settings.put("value", value);
        }

        // Blank fields count as 0, meaning not set or off; a comma works as the decimal mark, so
        // "0,5" becomes 0.5, while text such as "abc" gives null and an error.
        Double minLot = parseNumber(orZero(minLotField.getText()));
        Double maxLot = parseNumber(orZero(maxLotField.getText()));
        Double lossLimit = parseNumber(orZero(lossLimitField.getText()));
        if (minLot == null || minLot < 0 || minLot > 1000) {
            showError("Min lot must be between 0 and 1000 (0 = not set)");
            return;
        }
        if (maxLot == null || maxLot < 0 || maxLot > 1000) {
            showError("Max lot must be between 0 and 1000 (0 = not set)");
            return;
        }
        // Only checked when both limits are set: min 0.1 with max 0.05 fails, but min 0.5 with max
        // 0 passes because 0 means no maximum.
        if (minLot > 0 && maxLot > 0 && maxLot < minLot) {
            showError("Max lot must not be below min lot");
            return;
        }
        if (lossLimit == null || lossLimit < 0 || lossLimit > 100) {
            showError("The loss limit must be between 0 and 100 % (0 = off)");
            return;
        }
        settings.put("minLot", minLot);
        settings.put("maxLot", maxLot);
        settings.put("lossLimitPct", lossLimit);
        settings.put("copyPending", copyPendingBox.isSelected());
        settings.put("copySlTp", copySlTpBox.isSelected());
        if (add) {
            settings.put("copyOnlyNew", copyOnlyNewBox.isSelected());
        }

        if (add) {
            // The account is trimmed, but the password is used exactly as typed.
            String investorAccount = investorAccountField.getText() == null ? "" : investorAccountField.getText().trim();
            if (investorAccount.isEmpty()) {
                showError("Enter the investor's account number");
                return;
            }
            String tradingPassword = tradingPasswordField.getText();
            if (tradingPassword == null || tradingPassword.isEmpty()) {
                showError("Enter the investor's trading password");
                return;
            }
            // Marked busy before sending so the callback, which clears the flag, always follows
            // it.
            setBusy(true, "Linking...");
            // The password field is cleared in finally, even if sendLinkRequest throws. A
            // retry therefore always needs the password typed again.
            try {
                MoneyManagerClient.getInstance().sendLinkRequest(
                        investorAccount, tradingPassword, settings, this::handleResult);
            } finally {
                tradingPassword = null;
                tradingPasswordField.clear();
            }
        } else {
            // A numeric linkId is normalised to Long, so an Integer 7 or Double 7.0 is sent as 7;
            // any other type passes through unchanged.
            Object linkId = existingAllocation.get("linkId");
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("linkId", linkId instanceof Number ? Long.valueOf(((Number) linkId).longValue()) : linkId);
            payload.put("settings", settings);
            setBusy(true, "Saving...");
            MoneyManagerClient.getInstance().sendRequest("MM_UPDATE_LINK", payload, this::handleResult);
        }
    }

    /**
     * Clears busy and restores the button label first, so a failed request can be retried from the
     * same dialog.
     */
    private void handleResult(MoneyManagerClient.RequestResult result) {
        setBusy(false, existingAllocation == null ? "Link" : "Save");
        if (!result.success) {
            showError(result.error);
            // When adding, the password was already cleared after sending, so focus goes to that
            // field for re-entry.
            if (existingAllocation == null) {
                tradingPasswordField.requestFocus();
            }
            return;
        }
        // Both link and update responses are expected to carry the saved investor map under
        // "investor".
        Map<String, Object> saved = MoneyManagerClient.asMap(result.data.get("investor"));
        // The dialog closes before onSaved runs, so the callback sees it already hidden.
        close();
        if (onSaved != null) {
            onSaved.accept(saved);
        }
    }

    /**
     * The button is disabled while busy and shows the given label, e.g. "Linking..." during a
     * send.
     */
    private void setBusy(boolean value, String buttonText) {
        busy = value;
        submitButton.setDisable(value);
        submitButton.setText(buttonText);
    }

    // ---------------------------------------------------------------- helpers

    private static Label createFieldLabel(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("bs-lbl");
        label.setMinWidth(Region.USE_PREF_SIZE);
        GridPane.setHgrow(label, Priority.NEVER);
        return label;
    }

    /**
     * Null becomes "", which lets callers test for an absent client name with isEmpty.
     */
    private static String stringOf(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Only real Number values count; a String such as "5" gets the fallback.
     */
    private static double numberOr(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private static String orZero(String text) {
        // Turns blank input into "0" so optional fields mean not set rather than invalid.
        return (text == null || text.trim().isEmpty()) ? "0" : text;
    }

    private static Double parseNumber(String value) {
        if (value == null) {
            return null;
        }
        // A comma is swapped for a dot, so "1,000.5" becomes "1.000.5" and fails to parse,
        // returning null.
        String text = value.trim().replace(",", ".");
        if (text.isEmpty()) {
            return null;
        }
        try {
            double parsed = Double.parseDouble(text);
            // Double.parseDouble accepts "NaN" and "Infinity", so non-finite results are rejected
            // here.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String formatNumber(double value) {
        // Up to four decimals with no grouping and a US dot: 100.0 shows as "100", 0.01 as "0.01"
        // and 0.123456 as "0.1235", and the output always parses back through parseNumber.
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
