/*
 * Shows a modal options window whose six tabs edit one mutable Settings object in place: every
 * control listener writes its new value straight into that object as the user changes it. Pressing
 * OK stores the object in Preferences, makes it the static cached instance and pushes the sound
 * and chart options out to the rest of the program, while Cancel only closes the window. The
 * Server tab can open a nested change-password window, which checks its fields locally and then
 * posts a JSON body through TradeConnection on a background thread, showing the result back on the
 * JavaFX thread. Static helpers let other code read the cached settings, such as the trading
 * defaults, without opening the window.
 */
package com.zalronix.attach;

import com.zalronix.sound.SoundManager;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.instance.InstanceProfile;
import com.zalronix.ui.UiHelper;
import com.zalronix.ui.UiTranslator;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.json.JSONObject;

/**
 * Options dialog.
 */
public class OptionsDialog extends Stage {

    private static final String ACCENT_COLOR = "#1a5fb4";
    private static final String WHITE_COLOR = "#ffffff";
    private static final String BLACK_COLOR = "#000000";

    /**
     * Every field is public, so copySettings can copy them all by reflection. The initializers
     * here match the fallback values in loadSettings, which means a fresh instance and an empty
     * Preferences node produce the same settings.
     */
    public static class Settings {
        public boolean keepPersonalSettings = true;
        public boolean enableNews = true;
        public boolean showTradeLevels = true;
        public boolean useAltKeyToDragTradeLevels = false;
        public boolean showOhlc = true;
        public boolean showAskLine = false;
        public boolean showPeriodSeparators = false;
        public boolean colorPrint = true;
        public boolean saveDeletedChartsToReopen = true;
        /**
         * The default equals the largest entry in the history combo box, so the formatted value
         * "10,000,000" selects an existing list item.
         */
        public int maxBarsInHistory = 10_000_000;
        /**
         * 65000 formats as "65,000", which is one of the chart combo box entries.
         */
        public int maxBarsInChart = 65000;
        public boolean showPropertiesAfterCreation = false;
        public boolean selectObjectAfterCreation = false;
        public boolean selectObjectBySingleClick = true;
        public int magnetSensitivity = 10;
        /**
         * The Trade tab recognises "LastUsed" and "Default"; any other string, including this
         * default, is shown with the Automatic radio button selected.
         */
        public String symbolDefault = "Automatic";
        public String symbolDefaultValue = "";
        /**
         * Only the exact string "Default" turns on a fixed size, both in the Trade tab and in
         * getFixedLotSize; every other value behaves as "LastUsed".
         */
        public String sizeDefault = "LastUsed";
        public double sizeDefaultValue = 1.00;
        public String deviationDefault = "LastUsed";
        public int deviationDefaultValue = 0;
        public boolean oneClickTrading = true;
        public boolean allowAutomatedTrading = false;
        public boolean disableOnAccountChange = true;
        public boolean disableOnProfileChange = true;
        public boolean disableOnSymbolChange = false;
        /**
         * No control in the dialog reads or writes this flag; it only travels through
         * loadSettings, saveSettings and copySettings.
         */
        public boolean allowDllImports = false;
        public boolean eventsEnabled = true;
        public boolean connectSound = true;
        public boolean disconnectSound = true;
        public boolean emailNotifySound = true;
        public boolean timeoutSound = true;
        public boolean okSound = true;
        public boolean newsSound = true;
        public boolean expertSound = true;
        public boolean alertSound = true;
        public boolean requoteSound = true;
    }

    /**
     * The one object every control writes into. On OK this same reference is saved, cached and
     * applied, and getSettings returns it to the caller.
     */
    private Settings settings;
    /**
     * Only the OK handler sets this to true; Cancel and closing the window from its title bar both
     * leave it false.
     */
    private boolean confirmed = false;
    private String serverName;
    /**
     * Shown read-only on the Server tab and sent as the account field of a change-password
     * request.
     */
    private String accountNumber;
    /**
     * Prefix for the change-password endpoint; it may be null or empty, in which case
     * requestPasswordChange returns a failure without sending anything.
     */
    private String apiBaseUrl;

    /**
     * The fields must all be assigned before buildLayout runs, because every tab builder reads
     * settings and the server or account values while it creates its controls.
     */
    public OptionsDialog(Window owner, String serverName, String accountNumber, String apiBaseUrl,
                         Settings currentSettings) {
        // A null server name is replaced by a fixed default label so the read-only row never shows
        // an empty field.
        this.serverName = serverName != null ? serverName : "BSI FX";
        this.accountNumber = accountNumber != null ? accountNumber : "";
        this.apiBaseUrl = apiBaseUrl;
        // A null argument loads a new object from Preferences rather than taking the shared cached
        // instance, so edits made in this window do not reach getCurrentSettings until OK saves
        // them.
        this.settings = currentSettings != null ? currentSettings : loadSettings();

        // Application-wide modality blocks input to the other windows until this one closes, which
        // lets showDialog read a final confirmed flag after showAndWait returns.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        if (owner != null) initOwner(owner);
        setTitle("Options");
        setResizable(false);
        setMinWidth(540);
        setMinHeight(470);

        // If the icon resource is missing, the stream is null, the Image constructor throws and
        // the window simply opens without an icon.
        try {
            getIcons().add(new Image(
                    getClass().getResourceAsStream("/icons/settings.png")));
        } catch (Exception e) {}

        buildLayout();
    }

    /**
     * Blocks until the window closes and returns true only when OK was pressed. The Settings
     * object passed in is the one edited in place, so its fields hold the controls' last values
     * after the call either way.
     */
    public static boolean showDialog(Window owner, String serverName, String accountNumber, String apiBaseUrl,
                                      Settings currentSettings) {
        OptionsDialog dialog = new OptionsDialog(owner, serverName, accountNumber, apiBaseUrl, currentSettings);
        dialog.showAndWait();
        return dialog.confirmed;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Assembles the page: a gradient header at the top, the six tabs in the middle and the
     * OK/Cancel bar at the bottom. Each tab's content is then wrapped in a ScrollPane so that tall
     * tabs can scroll inside the fixed-size scene.
     */
    private void buildLayout() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #ffffff;");

        TabPane tabPane = new TabPane();
        // With closing unavailable the user cannot remove a tab, so all six sections stay
        // reachable.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #ffffff; -fx-font-size: 12px;");

        Tab serverTab = buildServerTab();
        Tab chartsTab = buildChartsTab();
        Tab objectsTab = buildObjectsTab();
        Tab tradeTab = buildTradeTab();
        Tab robotTab = buildRobotTab();
        Tab eventsTab = buildEventsTab();

        tabPane.getTabs().addAll(serverTab, chartsTab, objectsTab, tradeTab, robotTab, eventsTab);

        // The page header (eyebrow/title) sits at the top of the dialog, above the tab row.
        VBox pageHeader = new VBox(1);
        pageHeader.setStyle("-fx-background-color: linear-gradient(to bottom,#0e2a47,#1a5fb4); "
                + "-fx-padding: 11 18 11 18; -fx-border-color: transparent transparent #39c0ff transparent; "
                + "-fx-border-width: 0 0 2 0;");
        Label eyebrow = new Label("PLATFORM");
        eyebrow.setStyle("-fx-text-fill:#9fc6ef; -fx-font-size:9px; -fx-font-weight:bold;");
        Label heading = new Label("Options");
        heading.setStyle("-fx-text-fill:white; -fx-font-size:16px; -fx-font-weight:bold;");
        pageHeader.getChildren().addAll(eyebrow, heading);
        root.setTop(pageHeader);
        root.setCenter(tabPane);
        root.setBottom(buildButtonBar());

        // Each tab content into ScrollPane
        for (Tab tab : tabPane.getTabs()) {
            // Every tab builder sets a VBox as its content, so all six pass this check and get
            // wrapped; a tab with content that is not a Region would be left as it is.
            if (tab.getContent() instanceof Region) {
                ScrollPane sp = wrapInScrollPane((Region) tab.getContent());
                tab.setContent(sp);
            }
        }

        // The scene is 560 by 580 while the stage is not resizable, so content taller than the
        // space available scrolls rather than growing the window.
        Scene scene = new Scene(root, 560, 580);
        // If the stylesheet is missing, getResource returns null, toExternalForm throws, and the
        // catch leaves only the inline styles in effect.
        try {
            scene.getStylesheets().add(getClass().getResource("/com/zalronix/view/bs-exclusive.css").toExternalForm());
        } catch (Exception e) {}
        setScene(scene);
    }

    /**
     * Builds the bottom bar. OK marks the result confirmed, then saves, then applies, and only
     * then closes, so the window is still open while Preferences are written and the options are
     * pushed out.
     */
    private HBox buildButtonBar() {
        Button okBtn = UiHelper.createPrimaryButton("OK");
        okBtn.setPrefWidth(90);
        okBtn.setOnAction(e -> {
            confirmed = true;
            // saveSettings also makes this same object the static cached instance, so any later
            // change to it is visible through getCurrentSettings.
            saveSettings(settings);       // Save to Preferences
            applySettings(settings);      // Apply to system
            close();
        });

        Button cancelBtn = UiHelper.createGhostButton("Cancel");
        cancelBtn.setPrefWidth(90);
        // Cancel writes nothing to Preferences and applies nothing; values the listeners have
        // already written into settings stay in that object in memory.
        cancelBtn.setOnAction(e -> {
            confirmed = false;
            close();
        });

        return UiHelper.createActionBar(cancelBtn, okBtn);
    }

    // ================================================================
    // TAB 1: Server
    // ================================================================
    private Tab buildServerTab() {
        Tab tab = new Tab("Server");

        VBox content = new VBox(12);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #ffffff;");

        // Server name (readonly)
        HBox serverRow = createTextRow("Server:", serverName, false, 320);

        // Login + Password row
        HBox loginRow = new HBox(10);
        loginRow.setAlignment(Pos.CENTER_LEFT);
        Label loginLbl = createLabel("Login:");
        loginLbl.setPrefWidth(70);
        TextField loginField = new TextField(accountNumber);
        // The login is display-only; the account in use cannot be changed from this window.
        loginField.setEditable(false);
        loginField.setPrefWidth(120);
        loginField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: #000000;");

        Label passLbl = createLabel("Password:");
        PasswordField passField = new PasswordField();
        passField.setText("••••••••");
        passField.setEditable(false);
        passField.setPrefWidth(90);
        passField.setStyle("-fx-background-color: #e8e8e8;");

        Button changeBtn = new Button("Change");
        changeBtn.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        // Wired change-password flow (calls /api/account/change-password).
        changeBtn.setOnAction(e -> showChangePasswordDialog());

        loginRow.getChildren().addAll(loginLbl, loginField, passLbl, passField, changeBtn);

        // Keep personal settings
        Separator sep1 = new Separator();
        sep1.setPadding(new Insets(5, 0, 5, 0));

        CheckBox keepPersonalChk = createCheckBox("Keep personal settings and data at startup",
                settings.keepPersonalSettings);
        // Like every checkbox listener in this class, this writes the new value at once, without
        // waiting for OK.
        keepPersonalChk.selectedProperty().addListener((o, old, val) -> settings.keepPersonalSettings = val);

        Label keepDesc = new Label("Saves charts, indicators, drawing tools, Market Watch, and window positions");
        keepDesc.setStyle("-fx-text-fill: #888; -fx-font-size: 10px; -fx-padding: 0 0 0 25;");

        // Enable news
        CheckBox enableNewsChk = createCheckBox("Enable news", settings.enableNews);
        enableNewsChk.selectedProperty().addListener((o, old, val) -> settings.enableNews = val);

        content.getChildren().addAll(serverRow, loginRow, sep1, keepPersonalChk, keepDesc, enableNewsChk);
        tab.setContent(content);
        return tab;
    }

    // ================================================================
    // Change Password dialog.
    // POSTs to /api/account/change-password.
    // ================================================================
    private void showChangePasswordDialog() {
        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // Making the options dialog the owner keeps this window above it and ties the two windows
        // together.
        dialog.initOwner(this);
        dialog.initStyle(StageStyle.DECORATED);
        dialog.setTitle("Change Password");
        dialog.setResizable(false);

        try {
            dialog.getIcons().add(new Image(
                    getClass().getResourceAsStream("/icons/settings.png")));
        } catch (Exception ignored) {}

        VBox content = new VBox(12);
        content.setPadding(new Insets(18, 22, 16, 22));

        HBox accountRow = new HBox(10);
        accountRow.setAlignment(Pos.CENTER_LEFT);
        Label accLbl = new Label("Account:");
        accLbl.getStyleClass().add("bs-lbl");
        accLbl.setPrefWidth(130);
        Label accValue = new Label(accountNumber);
        accValue.getStyleClass().add("bs-v");
        accValue.setStyle("-fx-text-fill: #1a5fb4;");
        accountRow.getChildren().addAll(accLbl, accValue);

        HBox changeRow = new HBox(14);
        changeRow.setAlignment(Pos.CENTER_LEFT);
        Label changeLbl = new Label("Change:");
        changeLbl.getStyleClass().add("bs-lbl");
        changeLbl.setPrefWidth(130);
        changeLbl.setMinWidth(130);
        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton masterRb = new RadioButton("Master password");
        masterRb.setToggleGroup(typeGroup);
        // Master is preselected, so the request type is "master" unless the investor option is
        // chosen.
        masterRb.setSelected(true);
        masterRb.setStyle("-fx-text-fill: #16202c;");
        RadioButton investorRb = new RadioButton("Investor (read-only)");
        investorRb.setToggleGroup(typeGroup);
        investorRb.setStyle("-fx-text-fill: #16202c;");
        changeRow.getChildren().addAll(changeLbl, masterRb, investorRb);

        Separator sep = new Separator();

        Label curLbl = new Label("Current Password:");
        curLbl.getStyleClass().add("bs-lbl");
        curLbl.setPrefWidth(130);
        curLbl.setMinWidth(130);
        PasswordField curField = new PasswordField();
        curField.setPrefWidth(300);
        HBox curRow = new HBox(10, curLbl, curField);
        curRow.setAlignment(Pos.CENTER_LEFT);

        Label newLbl = new Label("New Password:");
        newLbl.getStyleClass().add("bs-lbl");
        newLbl.setPrefWidth(130);
        newLbl.setMinWidth(130);
        PasswordField newField = new PasswordField();
        newField.setPrefWidth(300);
        HBox newRow = new HBox(10, newLbl, newField);
        newRow.setAlignment(Pos.CENTER_LEFT);

        Label confirmLbl = new Label("Confirm:");
        confirmLbl.getStyleClass().add("bs-lbl");
        confirmLbl.setPrefWidth(130);
        confirmLbl.setMinWidth(130);
        PasswordField confirmField = new PasswordField();
        confirmField.setPrefWidth(300);
        HBox confirmRow = new HBox(10, confirmLbl, confirmField);
        confirmRow.setAlignment(Pos.CENTER_LEFT);

        // A single label is reused for validation errors, the in-progress notice and the final
        // result; its style is reset each time to switch the colour.
        Label statusLabel = new Label("");
        statusLabel.setStyle("-fx-font-size: 11px;");
        statusLabel.setWrapText(true);

        Button changeBtn = UiHelper.createPrimaryButton("Change");
        changeBtn.setPrefWidth(100);
        // Checks run in order: all fields filled, at least six characters, then a matching
        // confirmation. For example, a new password "abc12" typed twice fails the length check and
        // no request is sent.
        changeBtn.setOnAction(e -> {
            String current = curField.getText();
            String newPwd = newField.getText();
            String confirm = confirmField.getText();

            if (current.isEmpty() || newPwd.isEmpty() || confirm.isEmpty()) {
                statusLabel.setText("⚠ All fields are required");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            if (newPwd.length() < 6) {
                statusLabel.setText("⚠ New password must be at least 6 characters");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            if (!newPwd.equals(confirm)) {
                statusLabel.setText("⚠ New passwords do not match");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }

            // The radio state is read on the JavaFX thread before the worker starts, so the worker
            // only ever sees the final type string.
            boolean isMaster = masterRb.isSelected();
            statusLabel.setText("Changing password...");
            statusLabel.setStyle("-fx-text-fill: #333; -fx-font-size: 11px;");
            // Disabling the button prevents a second submit while a request is in flight; both
            // result branches turn it back on.
            changeBtn.setDisable(true);

            final String type = isMaster ? "master" : "investor";
            // The network call runs off the JavaFX thread so the window stays responsive, and all
            // control updates go through runLater because JavaFX controls may only be changed on
            // that thread.
            Thread worker = new Thread(() -> {
                ChangePasswordResult result = requestPasswordChange(apiBaseUrl, accountNumber, current, newPwd, type);
                Platform.runLater(() -> {
                    changeBtn.setDisable(false);
                    if (result.success) {
                        statusLabel.setText("✅ Password changed. Please log in again with the new password.");
                        statusLabel.setStyle("-fx-text-fill: #008000; -fx-font-size: 11px;");
                        // Clearing the fields after success means that clicking Change again fails
                        // the required-fields check instead of sending the old values once more.
                        curField.clear();
                        newField.clear();
                        confirmField.clear();
                        // A failure to play a sound is ignored so that it cannot hide the result
                        // text shown above it.
                        try { SoundManager.getInstance().playOk(); } catch (Exception ignored) {}
                    } else {
                        statusLabel.setText("❌ " + result.message);
                        statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                        try { SoundManager.getInstance().playError(); } catch (Exception ignored) {}
                    }
                });
            }, "ChangePassword");
            // As a daemon thread, an unfinished request does not keep the JVM running at exit.
            worker.setDaemon(true);
            worker.start();
        });

        Button cancelBtn = UiHelper.createGhostButton("Cancel");
        cancelBtn.setPrefWidth(100);
        cancelBtn.setOnAction(e -> dialog.close());

        content.getChildren().addAll(accountRow, changeRow, sep, curRow, newRow, confirmRow, statusLabel);

        // Page header + footer action bar.
        BorderPane page = UiHelper.createPage("Account " + accountNumber,
                "Change Password", "✱", content, UiHelper.createActionBar(cancelBtn, changeBtn));
        // The width is fixed here, and the Scene is built without explicit sizes, so it takes the
        // page's preferred size.
        page.setPrefWidth(560);

        Scene scene = new Scene(page);
        UiHelper.applyTheme(scene);
        dialog.setScene(scene);
        dialog.showAndWait();
    }

    /**
     * An immutable pair that carries the outcome from the worker to the JavaFX thread. On failure
     * the message is shown after the cross mark; on success the window shows its own fixed text
     * and ignores the message.
     */
    private static final class ChangePasswordResult {
        final boolean success;
        final String message;
        ChangePasswordResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * POST to /api/account/change-password through TradeConnection.
     * Body is a short {accountNumber,currentPassword,newPassword,passwordType} map.
     */
    private static ChangePasswordResult requestPasswordChange(String apiBaseUrl,
                                                              String accountNumber,
                                                              String currentPassword,
                                                              String newPassword,
                                                              String passwordType) {
        // Every failure, including an exception from the connection, becomes a failed result, so
        // callers never see an exception from this method.
        try {
            // Without a base URL there is no address to post to, so the method returns at once and
            // tells the user to log in again.
            if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
                System.err.println("❌ No API base URL for change password");
                return new ChangePasswordResult(false,
                        "No server address - please log in again.");
            }
            String url = apiBaseUrl + "/api/account/change-password";
            // Builds the JSON body by hand. For account 12345 and type master the body reads
            // {"accountNumber":"12345","currentPassword":"…","newPassword":"…","passwordType":"master"}.
            // passwordType is not escaped, but the only caller passes "master" or "investor".
            String body = "{\"accountNumber\":\"" + escapeJson(accountNumber)
                    + "\",\"currentPassword\":\"" + escapeJson(currentPassword)
                    + "\",\"newPassword\":\"" + escapeJson(newPassword)
                    + "\",\"passwordType\":\"" + passwordType + "\"}";
            System.out.println("🔐 Sending change password request to: " + url);

            TradeConnection.HttpResponse r =
                    TradeConnection.getInstance().sendRequest("POST", url, body, 10000, 10000);
            int code = r.statusCode;
            System.out.println("🔐 Response code: " + code);

            // Any 2xx status counts as success; the server's message is preferred, and the fixed
            // text is used when the body has none.
            if (code >= 200 && code < 300) {
                return new ChangePasswordResult(true,
                        extractServerMessage(r.body, "Password changed successfully"));
            }
            // Session no longer signed in → ask the user to log in again.
            if (r.sessionRequired) {
                return new ChangePasswordResult(false,
                        "Your session is no longer signed in. Please log in again, then change the password.");
            }
            // For a 403 with body {"error":"Wrong password"} the user sees "Wrong password"; with
            // an empty body they see "Password change failed (HTTP 403).".
            return new ChangePasswordResult(false,
                    extractServerMessage(r.body, "Password change failed (HTTP " + code + ")."));
        } catch (Exception e) {
            System.err.println("❌ Change password failed: " + e.getMessage());
            return new ChangePasswordResult(false, "Cannot reach the server: " + e.getMessage());
        }
    }

    /**
     * Prefers a "message" value, then an "error" value. It falls back when the body is null or
     * blank, when it is not a JSON object (a plain-text "Bad Request" makes the parser throw), or
     * when both keys are missing or empty.
     */
    private static String extractServerMessage(String responseBody, String fallback) {
        if (responseBody == null || responseBody.isBlank()) return fallback;
        try {
            JSONObject j = new JSONObject(responseBody);
            String msg = j.optString("message", "");
            if (msg.isEmpty()) msg = j.optString("error", "");
            return msg.isEmpty() ? fallback : msg;
        } catch (Exception ignored) { return fallback; }
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added in front of each quote would itself be doubled. For example, a"b\c becomes
        // a\"b\\c, and null becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ================================================================
    // TAB 2: Charts
    // ================================================================
    private Tab buildChartsTab() {
        Tab tab = new Tab("Charts");

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #ffffff;");

        CheckBox tradeLevels = createCheckBox("Show trade levels", settings.showTradeLevels);
        tradeLevels.selectedProperty().addListener((o, old, val) -> settings.showTradeLevels = val);

        CheckBox altDrag = createCheckBox("Use 'Alt' key to drag trade levels", settings.useAltKeyToDragTradeLevels);
        // The indent is visual only; this checkbox stays enabled and saved whatever "Show trade
        // levels" is set to.
        altDrag.setPadding(new Insets(0, 0, 0, 20));
        altDrag.selectedProperty().addListener((o, old, val) -> settings.useAltKeyToDragTradeLevels = val);

        CheckBox ohlc = createCheckBox("Show OHLC", settings.showOhlc);
        ohlc.selectedProperty().addListener((o, old, val) -> settings.showOhlc = val);

        CheckBox askLine = createCheckBox("Show ask line", settings.showAskLine);
        askLine.selectedProperty().addListener((o, old, val) -> settings.showAskLine = val);

        CheckBox periodSep = createCheckBox("Show period separators", settings.showPeriodSeparators);
        periodSep.selectedProperty().addListener((o, old, val) -> settings.showPeriodSeparators = val);

        CheckBox colorPrint = createCheckBox("Color print", settings.colorPrint);
        colorPrint.selectedProperty().addListener((o, old, val) -> settings.colorPrint = val);

        CheckBox saveDeleted = createCheckBox("Save deleted charts to reopen", settings.saveDeletedChartsToReopen);
        saveDeleted.selectedProperty().addListener((o, old, val) -> settings.saveDeletedChartsToReopen = val);

        Separator sep = new Separator();

        HBox barsRow = new HBox(15);
        barsRow.setAlignment(Pos.CENTER_LEFT);
        // The current value is formatted with US grouping so that it matches the list text
        // exactly, for example 1000000 becomes "1,000,000". Since the combo box is editable, a
        // stored number that is not in the list still appears as typed text.
        ComboBox<String> historyCombo = createComboBox(
                new String[]{"50,000", "100,000", "500,000", "1,000,000", "5,000,000", "10,000,000"},
                String.format(Locale.US, "%,d", settings.maxBarsInHistory), true, 120);
        historyCombo.valueProperty().addListener((o, old, val) -> {
            // Commas are removed before parsing, so "500,000" becomes 500000. Text that does not
            // parse, such as "abc" or a null value, throws inside the try, and the setting keeps
            // its previous number.
            try { settings.maxBarsInHistory = Integer.parseInt(val.replace(",", "")); } catch (Exception e) {}
        });

        ComboBox<String> chartCombo = createComboBox(
                new String[]{"5,000", "10,000", "25,000", "50,000", "65,000", "100,000"},
                String.format(Locale.US, "%,d", settings.maxBarsInChart), true, 120);
        chartCombo.valueProperty().addListener((o, old, val) -> {
            // "65,000" parses to 65000; anything that fails to parse leaves maxBarsInChart
            // unchanged.
            try { settings.maxBarsInChart = Integer.parseInt(val.replace(",", "")); } catch (Exception e) {}
        });

        barsRow.getChildren().addAll(
                createLabel("Max bars in history:"), historyCombo,
                createLabel("Max bars in chart:"), chartCombo
        );

        content.getChildren().addAll(tradeLevels, altDrag, ohlc, askLine, periodSep, colorPrint, saveDeleted, sep, barsRow);
        tab.setContent(content);
        return tab;
    }

    // ================================================================
    // TAB 3: Objects
    // ================================================================
    private Tab buildObjectsTab() {
        Tab tab = new Tab("Objects");

        VBox content = new VBox(12);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #ffffff;");

        CheckBox showProps = createCheckBox("Show properties after creation", settings.showPropertiesAfterCreation);
        showProps.selectedProperty().addListener((o, old, val) -> settings.showPropertiesAfterCreation = val);

        CheckBox selectAfter = createCheckBox("Select object after creation", settings.selectObjectAfterCreation);
        selectAfter.selectedProperty().addListener((o, old, val) -> settings.selectObjectAfterCreation = val);

        CheckBox singleClick = createCheckBox("Select object by single mouse click", settings.selectObjectBySingleClick);
        singleClick.selectedProperty().addListener((o, old, val) -> settings.selectObjectBySingleClick = val);

        Separator sep = new Separator();

        HBox magnetRow = new HBox(10);
        magnetRow.setAlignment(Pos.CENTER_LEFT);
        // This combo box is not editable, so the value can only be one of the listed numbers,
        // apart from whatever value it started with.
        ComboBox<String> magnetCombo = createComboBox(
                new String[]{"0", "5", "10", "15", "20", "25", "30"},
                String.valueOf(settings.magnetSensitivity), false, 80);
        magnetCombo.valueProperty().addListener((o, old, val) -> {
            // The items are plain digits, so parsing succeeds for every list entry; the catch only
            // matters for an unexpected value such as null.
            try { settings.magnetSensitivity = Integer.parseInt(val); } catch (Exception e) {}
        });
        magnetRow.getChildren().addAll(createLabel("Magnet sensitivity:"), magnetCombo, createLabel("pixels"));

        content.getChildren().addAll(showProps, selectAfter, singleClick, sep, magnetRow);
        tab.setContent(content);
        return tab;
    }

    // ================================================================
    // TAB 4: Trade
    // ================================================================
    private Tab buildTradeTab() {
        Tab tab = new Tab("Trade");

        VBox content = new VBox(9);
        content.setPadding(new Insets(18, 20, 22, 20));
        content.setStyle("-fx-background-color: #ffffff;");

        // Symbol by default
        Label symLabel = createHeaderLabel("Symbol by default:");
        ToggleGroup symGroup = new ToggleGroup();
        RadioButton autoRb = createRadioButton("Automatic", symGroup);
        RadioButton lastUsedRb = createRadioButton("Last used", symGroup);
        RadioButton defaultRb = createRadioButton("Default", symGroup);
        TextField defaultSymbol = new TextField(settings.symbolDefaultValue);
        defaultSymbol.setPrefWidth(120);
        // The text field starts enabled only when the saved mode is "Default"; the toggle listener
        // below keeps it in step from then on.
        defaultSymbol.setDisable(!"Default".equals(settings.symbolDefault));
        HBox defSymRow = new HBox(10, defaultRb, defaultSymbol);
        defSymRow.setAlignment(Pos.CENTER_LEFT);

        // The initial selection is made before the listener is attached, so loading the saved mode
        // does not write back into settings. A switch on a String throws on null, so symbolDefault
        // must not be null here.
        switch (settings.symbolDefault) {
            case "LastUsed": lastUsedRb.setSelected(true); break;
            case "Default":  defaultRb.setSelected(true); break;
            default:         autoRb.setSelected(true); break;
        }

        symGroup.selectedToggleProperty().addListener((o, ov, nv) -> {
            // Any toggle other than Automatic or Last used is treated as Default, which also
            // enables the symbol field.
            if (nv == autoRb) { settings.symbolDefault = "Automatic"; defaultSymbol.setDisable(true); }
            else if (nv == lastUsedRb) { settings.symbolDefault = "LastUsed"; defaultSymbol.setDisable(true); }
            else { settings.symbolDefault = "Default"; defaultSymbol.setDisable(false); }
        });
        // The text is stored on every keystroke even while the field is disabled, so a value typed
        // earlier survives a switch away from Default mode.
        defaultSymbol.textProperty().addListener((o, old, val) -> settings.symbolDefaultValue = val);

        // Size by default
        Label sizeLabel = createHeaderLabel("Size by default:");
        ToggleGroup sizeGroup = new ToggleGroup();
        RadioButton sizeLastUsed = createRadioButton("Last used", sizeGroup);
        RadioButton sizeDefault = createRadioButton("Default", sizeGroup);
        ComboBox<String> sizeCombo = createComboBox(
                new String[]{"0.01", "0.05", "0.10", "0.50", "1.00", "2.00", "5.00", "10.00"},
                String.format(Locale.US, "%.2f", settings.sizeDefaultValue), true, 100);
        sizeCombo.setDisable(!"Default".equals(settings.sizeDefault));
        sizeCombo.valueProperty().addListener((o, old, val) -> {
            // Commas are turned into dots so that "0,5" parses as 0.5; text that does not parse
            // leaves the previous size in place.
            try { settings.sizeDefaultValue = Double.parseDouble(val.replace(',', '.')); } catch (Exception e) {}
        });
        HBox sizeRow = new HBox(10, sizeDefault, sizeCombo);
        sizeRow.setAlignment(Pos.CENTER_LEFT);

        // Anything other than "Default", including an unknown string, selects Last used; this runs
        // before the listener is attached, so it writes nothing.
        if ("Default".equals(settings.sizeDefault)) sizeDefault.setSelected(true);
        else sizeLastUsed.setSelected(true);

        sizeGroup.selectedToggleProperty().addListener((o, ov, nv) -> {
            if (nv == sizeLastUsed) { settings.sizeDefault = "LastUsed"; sizeCombo.setDisable(true); }
            else { settings.sizeDefault = "Default"; sizeCombo.setDisable(false); }
        });

        // Deviation by default
        Label devLabel = createHeaderLabel("Deviation by default:");
        ToggleGroup devGroup = new ToggleGroup();
        RadioButton devLastUsed = createRadioButton("Last used", devGroup);
        RadioButton devDefault = createRadioButton("Default", devGroup);
        ComboBox<String> devCombo = createComboBox(
                new String[]{"0", "1", "2", "3", "5", "10", "20", "50"},
                String.valueOf(settings.deviationDefaultValue), true, 100);
        devCombo.setDisable(!"Default".equals(settings.deviationDefault));
        devCombo.valueProperty().addListener((o, old, val) -> {
            // Only whole numbers are accepted: typed "2.5" fails to parse and the previous
            // deviation is kept.
            try { settings.deviationDefaultValue = Integer.parseInt(val); } catch (Exception e) {}
        });
        HBox devRow = new HBox(10, devDefault, devCombo, createLabel("pips"));
        devRow.setAlignment(Pos.CENTER_LEFT);

        if ("Default".equals(settings.deviationDefault)) devDefault.setSelected(true);
        else devLastUsed.setSelected(true);

        devGroup.selectedToggleProperty().addListener((o, ov, nv) -> {
            if (nv == devLastUsed) { settings.deviationDefault = "LastUsed"; devCombo.setDisable(true); }
            else { settings.deviationDefault = "Default"; devCombo.setDisable(false); }
        });

        Separator sep = new Separator();

        // One Click Trading
        CheckBox oneClick = createCheckBox("One Click Trading", settings.oneClickTrading);
        // This setStyle call replaces the whole inline style that createCheckBox set, which is why
        // the text colour is repeated here.
        oneClick.setStyle("-fx-font-weight: bold; -fx-text-fill: #000000;");
        oneClick.selectedProperty().addListener((o, old, val) -> settings.oneClickTrading = val);

        content.getChildren().addAll(
                symLabel, autoRb, lastUsedRb, defSymRow,
                sizeLabel, sizeLastUsed, sizeRow,
                devLabel, devLastUsed, devRow,
                sep, oneClick
        );

        tab.setContent(content);
        return tab;
    }

    // ================================================================
    // TAB 5: Robot
    // ================================================================
    private Tab buildRobotTab() {
        Tab tab = new Tab("Robot");

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: #ffffff;");

        CheckBox autoTrade = createCheckBox("Allow automated trading", settings.allowAutomatedTrading);
        autoTrade.selectedProperty().addListener((o, old, val) -> settings.allowAutomatedTrading = val);

        CheckBox disableAcct = createCheckBox("Disable automated trading when the account has been changed", settings.disableOnAccountChange);
        disableAcct.setPadding(new Insets(0, 0, 0, 25));
        disableAcct.selectedProperty().addListener((o, old, val) -> settings.disableOnAccountChange = val);
        // A bound disable property cannot also be set directly; to change how these controls are
        // enabled, remove the binding first.
        disableAcct.disableProperty().bind(autoTrade.selectedProperty().not());

        CheckBox disableProf = createCheckBox("Disable automated trading when the profile has been changed", settings.disableOnProfileChange);
        disableProf.setPadding(new Insets(0, 0, 0, 25));
        disableProf.selectedProperty().addListener((o, old, val) -> settings.disableOnProfileChange = val);
        disableProf.disableProperty().bind(autoTrade.selectedProperty().not());

        CheckBox disableSym = createCheckBox("Disable automated trading when the chart's symbol or period has been changed", settings.disableOnSymbolChange);
        disableSym.setPadding(new Insets(0, 0, 0, 25));
        disableSym.setWrapText(true);
        disableSym.selectedProperty().addListener((o, old, val) -> settings.disableOnSymbolChange = val);
        disableSym.disableProperty().bind(autoTrade.selectedProperty().not());

        content.getChildren().addAll(autoTrade, disableAcct, disableProf, disableSym);
        tab.setContent(content);
        return tab;
    }

    // ================================================================
    // TAB 6: Events
    // ================================================================
    private Tab buildEventsTab() {
        Tab tab = new Tab("Events");

        VBox content = new VBox(10);
        content.setPadding(new Insets(15, 15, 18, 15));
        content.setStyle("-fx-background-color: #ffffff;");

        CheckBox enableCb = createCheckBox("Enable", settings.eventsEnabled);
        enableCb.setStyle("-fx-font-weight: bold; -fx-text-fill: #000000;");
        enableCb.selectedProperty().addListener((o, old, val) -> settings.eventsEnabled = val);

        GridPane eventsGrid = new GridPane();
        eventsGrid.setHgap(15);
        eventsGrid.setVgap(4);
        eventsGrid.setPadding(new Insets(8));
        eventsGrid.setStyle("-fx-background-color: white; -fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 3;");

        ColumnConstraints c1 = new ColumnConstraints();
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);
        ColumnConstraints c3 = new ColumnConstraints();
        c3.setHgrow(Priority.ALWAYS);
        ColumnConstraints c4 = new ColumnConstraints();
        eventsGrid.getColumnConstraints().addAll(c1, c2, c3, c4);
        eventsGrid.setMaxWidth(Double.MAX_VALUE);

        Label evtHeader = new Label("Event");
        evtHeader.setStyle("-fx-font-weight: bold; -fx-text-fill: #000000;");
        evtHeader.setPrefWidth(140);
        Label actHeader = new Label("Action");
        actHeader.setStyle("-fx-font-weight: bold; -fx-text-fill: #000000;");
        actHeader.setPrefWidth(130);
        // Headers go over columns 1 and 2 because column 0 holds the icons and column 3 the play
        // buttons.
        eventsGrid.add(evtHeader, 1, 0);
        eventsGrid.add(actHeader, 2, 0);

        // The separator spans all four columns in row 1, which is why event rows start at 2.
        eventsGrid.add(new Separator(), 0, 1, 4, 1);

        // Each entry holds the display name, the sound file passed to playByName, and the key used
        // by isSoundEnabled and setSoundEnabled. A key without a matching case reads as enabled
        // and its changes are dropped. Two events share the same file name.
        String[][] evts = {
                {"Connect", "connect.wav", "connectSound"},
                {"Disconnect", "disconnect.wav", "disconnectSound"},
                {"Email Notify", "notify.wav", "emailNotifySound"},
                {"Timeout", "error.wav", "timeoutSound"},
                {"OK", "ok.wav", "okSound"},
                {"News", "news.wav", "newsSound"},
                {"Robot", "robot.wav", "expertSound"},
                {"Alert", "alert.wav", "alertSound"},
                {"Requote", "error.wav", "requoteSound"}
        };

        CheckBox[] evtCBs = new CheckBox[evts.length];
        for (int i = 0; i < evts.length; i++) {
            // The row offset skips the header and the separator: i = 0, Connect, lands on row 2,
            // and i = 8, Requote, on row 10.
            final int row = i + 2;
            final String evtName = evts[i][0];
            final String fileName = evts[i][1];
            final String evtKey = evts[i][2];

            Label iconLbl = new Label("🔔");
            iconLbl.setStyle("-fx-font-size: 14px;");

            CheckBox evCb = new CheckBox(evtName);
            evCb.setSelected(isSoundEnabled(evtKey));
            evCb.setPrefWidth(140);
            evCb.setStyle("-fx-text-fill: #000000;");
            evCb.selectedProperty().addListener((o, old, val) -> setSoundEnabled(evtKey, val));
            evtCBs[i] = evCb;

            Label fileLabel = new Label(fileName);
            fileLabel.setStyle("-fx-text-fill: #555;");
            fileLabel.setPrefWidth(130);
            // Keep the technical file name out of UI translation.
            UiTranslator.markSkip(fileLabel);

            Button playBtn = new Button("▶");
            playBtn.getStyleClass().addAll("bs-btn-primary", "bs-btn-xs");
            playBtn.setTooltip(new Tooltip("Play " + fileName));
            // The preview plays whatever state the event checkbox or the Enable checkbox is in; a
            // failure only prints the file name.
            playBtn.setOnAction(e -> {
                try {
                    SoundManager.getInstance().playByName(fileName);
                } catch (Exception ex) {
                    System.err.println("⚠️ " + fileName);
                }
            });

            eventsGrid.add(iconLbl, 0, row);
            eventsGrid.add(evCb, 1, row);
            eventsGrid.add(fileLabel, 2, row);
            eventsGrid.add(playBtn, 3, row);
        }

        // Only the checkboxes are disabled; the play buttons stay clickable and the grid is merely
        // dimmed to half opacity.
        enableCb.selectedProperty().addListener((o, old, val) -> {
            for (CheckBox cb : evtCBs) cb.setDisable(!val);
            eventsGrid.setOpacity(val ? 1.0 : 0.5);
        });
        // The listener fires only on later changes, so the initial disabled state for a saved
        // false value has to be applied here once.
        if (!settings.eventsEnabled) {
            for (CheckBox cb : evtCBs) cb.setDisable(true);
            eventsGrid.setOpacity(0.5);
        }

        content.getChildren().addAll(enableCb, eventsGrid);
        tab.setContent(content);
        return tab;
    }

    /**
     * Maps an event key from the table to its field; an unknown key returns true.
     */
    private boolean isSoundEnabled(String key) {
        switch(key) {
            case "connectSound": return settings.connectSound;
            case "disconnectSound": return settings.disconnectSound;
            case "emailNotifySound": return settings.emailNotifySound;
            case "timeoutSound": return settings.timeoutSound;
            case "okSound": return settings.okSound;
            case "newsSound": return settings.newsSound;
            case "expertSound": return settings.expertSound;
            case "alertSound": return settings.alertSound;
            case "requoteSound": return settings.requoteSound;
            default: return true;
        }
    }

    /**
     * The mirror of isSoundEnabled; an unknown key changes nothing.
     */
    private void setSoundEnabled(String key, boolean val) {
        switch(key) {
            case "connectSound": settings.connectSound = val; break;
            case "disconnectSound": settings.disconnectSound = val; break;
            case "emailNotifySound": settings.emailNotifySound = val; break;
            case "timeoutSound": settings.timeoutSound = val; break;
            case "okSound": settings.okSound = val; break;
            case "newsSound": settings.newsSound = val; break;
            case "expertSound": settings.expertSound = val; break;
            case "alertSound": settings.alertSound = val; break;
            case "requoteSound": settings.requoteSound = val; break;
        }
    }

    // ================================================================
    // HELPERS
    // ================================================================

    private ScrollPane wrapInScrollPane(Region content) {
        ScrollPane sp = new ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setFitToHeight(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.setStyle("-fx-background-color: #ffffff; -fx-background: #ffffff; -fx-padding: 0;");
        return sp;
    }

    private Label createLabel(String text) {
        Label lbl = new Label(text);
        lbl.setStyle("-fx-text-fill: #000000; -fx-font-size: 12px;");
        return lbl;
    }

    private Label createHeaderLabel(String text) {
        Label lbl = new Label(text);
        lbl.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #1a5fb4;");
        return lbl;
    }

    /**
     * The inline style set here is replaced entirely by any later setStyle call, as with the bold
     * checkboxes.
     */
    private CheckBox createCheckBox(String text, boolean selected) {
        CheckBox cb = new CheckBox(text);
        cb.setSelected(selected);
        cb.setStyle("-fx-text-fill: #000000;");
        return cb;
    }

    private RadioButton createRadioButton(String text, ToggleGroup group) {
        RadioButton rb = new RadioButton(text);
        rb.setToggleGroup(group);
        rb.setStyle("-fx-text-fill: #000000;");
        return rb;
    }

    /**
     * The value is set even when it is not among the items; for editable combo boxes it then
     * simply shows as text.
     */
    private ComboBox<String> createComboBox(String[] items, String selected, boolean editable, double prefWidth) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().addAll(items);
        combo.setValue(selected);
        combo.setEditable(editable);
        combo.setPrefWidth(prefWidth);
        return combo;
    }

    /**
     * Only read-only rows get the highlighted style. The field is not returned, so its text cannot
     * be read back; this suits display-only values.
     */
    private HBox createTextRow(String labelText, String value, boolean editable, double fieldWidth) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        Label lbl = createLabel(labelText);
        lbl.setPrefWidth(70);
        TextField field = new TextField(value);
        field.setEditable(editable);
        field.setPrefWidth(fieldWidth);
        if (!editable) {
            field.setStyle("-fx-background-color: #d0dfff; -fx-border-color: #1a5fb4; -fx-border-radius: 3; -fx-text-fill: #000000; -fx-font-weight: bold;");
        }
        row.getChildren().addAll(lbl, field);
        return row;
    }

    // ================================================================
    // SETTINGS PERSISTENCE
    // ================================================================

    // Cached Settings: loaded once on first use, replaced on save.
    private static volatile Settings cachedSettings = null;
    /**
     * Every stored key starts with this prefix, for example "options.showAskLine".
     */
    private static final String PREFERENCE_PREFIX = "options.";

    /**
     * Loads from Preferences on the first call and returns the same shared instance after that.
     * Callers that change its fields, as setAllowAutomatedTrading does, change what every other
     * reader sees.
     */
    public static Settings getCurrentSettings() {
        Settings s = cachedSettings;
        if (s == null) {
            s = loadSettings();
            cachedSettings = s;
        }
        return s;
    }

    /**
     * loadSettings, saveSettings and setAllowAutomatedTrading all read and write this same node.
     */
    public static Preferences getPreferences() {
        return InstanceProfile.getPreferences("com/zalronix/dialog");
    }

    /** Copies every public field of the given Settings into a new instance. */
    public static Settings copySettings(Settings src) {
        // A null source gives an object holding the class defaults. The reflection copies
        // primitives and String references; if it throws partway through, the fields not yet
        // copied keep their defaults.
        Settings dst = new Settings();
        if (src == null) return dst;
        try {
            for (Field f : Settings.class.getFields()) {
                f.set(dst, f.get(src));
            }
        } catch (Exception ignored) {}
        return dst;
    }

    /**
     * Always builds a new object and never touches the cache. Missing keys take the same defaults
     * as the field initializers. If the Preferences call fails, the fields already read keep their
     * loaded values and the rest keep class defaults.
     */
    public static Settings loadSettings() {
        Settings s = new Settings();
        try {
            Preferences prefs = getPreferences();
            s.keepPersonalSettings = prefs.getBoolean(PREFERENCE_PREFIX + "keepPersonalSettings", true);
            s.enableNews = prefs.getBoolean(PREFERENCE_PREFIX + "enableNews", true);
            s.showTradeLevels = prefs.getBoolean(PREFERENCE_PREFIX + "showTradeLevels", true);
            s.useAltKeyToDragTradeLevels = prefs.getBoolean(PREFERENCE_PREFIX + "useAltKeyToDragTradeLevels", false);
            // The stored key "showOHLC" differs from the field name, and "colorPrint.v2" and
            // "selectObjectBySingleClick.v2" below do as well; saveSettings must use exactly the
            // same strings or saved values would not be read back.
            s.showOhlc = prefs.getBoolean(PREFERENCE_PREFIX + "showOHLC", true);
            s.showAskLine = prefs.getBoolean(PREFERENCE_PREFIX + "showAskLine", false);
            s.showPeriodSeparators = prefs.getBoolean(PREFERENCE_PREFIX + "showPeriodSeparators", false);
            s.colorPrint = prefs.getBoolean(PREFERENCE_PREFIX + "colorPrint.v2", true);
            s.saveDeletedChartsToReopen = prefs.getBoolean(PREFERENCE_PREFIX + "saveDeletedChartsToReopen", true);
            s.maxBarsInHistory = prefs.getInt(PREFERENCE_PREFIX + "maxBarsInHistory", 10_000_000);
            s.maxBarsInChart = prefs.getInt(PREFERENCE_PREFIX + "maxBarsInChart", 65000);
            s.showPropertiesAfterCreation = prefs.getBoolean(PREFERENCE_PREFIX + "showPropertiesAfterCreation", false);
            s.selectObjectAfterCreation = prefs.getBoolean(PREFERENCE_PREFIX + "selectObjectAfterCreation", false);
            s.selectObjectBySingleClick = prefs.getBoolean(PREFERENCE_PREFIX + "selectObjectBySingleClick.v2", true);
            s.magnetSensitivity = prefs.getInt(PREFERENCE_PREFIX + "magnetSensitivity", 10);
            s.symbolDefault = prefs.get(PREFERENCE_PREFIX + "symbolDefault", "Automatic");
            s.symbolDefaultValue = prefs.get(PREFERENCE_PREFIX + "symbolDefaultValue", "");
            s.sizeDefault = prefs.get(PREFERENCE_PREFIX + "sizeDefault", "LastUsed");
            s.sizeDefaultValue = prefs.getDouble(PREFERENCE_PREFIX + "sizeDefaultValue", 1.00);
            s.deviationDefault = prefs.get(PREFERENCE_PREFIX + "deviationDefault", "LastUsed");
            s.deviationDefaultValue = prefs.getInt(PREFERENCE_PREFIX + "deviationDefaultValue", 0);
            s.oneClickTrading = prefs.getBoolean(PREFERENCE_PREFIX + "oneClickTrading", true);
            s.allowAutomatedTrading = prefs.getBoolean(PREFERENCE_PREFIX + "allowAutomatedTrading", false);
            s.disableOnAccountChange = prefs.getBoolean(PREFERENCE_PREFIX + "disableOnAccountChange", true);
            s.disableOnProfileChange = prefs.getBoolean(PREFERENCE_PREFIX + "disableOnProfileChange", true);
            s.disableOnSymbolChange = prefs.getBoolean(PREFERENCE_PREFIX + "disableOnSymbolChange", false);
            s.allowDllImports = prefs.getBoolean(PREFERENCE_PREFIX + "allowDllImports", false);
            s.eventsEnabled = prefs.getBoolean(PREFERENCE_PREFIX + "eventsEnabled", true);
            s.connectSound = prefs.getBoolean(PREFERENCE_PREFIX + "connectSound", true);
            s.disconnectSound = prefs.getBoolean(PREFERENCE_PREFIX + "disconnectSound", true);
            s.emailNotifySound = prefs.getBoolean(PREFERENCE_PREFIX + "emailNotifySound", true);
            s.timeoutSound = prefs.getBoolean(PREFERENCE_PREFIX + "timeoutSound", true);
            s.okSound = prefs.getBoolean(PREFERENCE_PREFIX + "okSound", true);
            s.newsSound = prefs.getBoolean(PREFERENCE_PREFIX + "newsSound", true);
            s.expertSound = prefs.getBoolean(PREFERENCE_PREFIX + "expertSound", true);
            s.alertSound = prefs.getBoolean(PREFERENCE_PREFIX + "alertSound", true);
            s.requoteSound = prefs.getBoolean(PREFERENCE_PREFIX + "requoteSound", true);
        } catch (Exception e) {
            System.err.println("⚠️ Error loading options: " + e.getMessage());
        }
        return s;
    }

    /**
     * Writes every field except none under the same keys that loadSettings reads. Since the cache
     * is assigned first, getCurrentSettings returns s even when the Preferences write fails.
     */
    public static void saveSettings(Settings s) {
        // Update cache agar load berikutnya ga disk-read lagi.
        cachedSettings = s;
        try {
            Preferences prefs = getPreferences();
            prefs.putBoolean(PREFERENCE_PREFIX + "keepPersonalSettings", s.keepPersonalSettings);
            prefs.putBoolean(PREFERENCE_PREFIX + "enableNews", s.enableNews);
            prefs.putBoolean(PREFERENCE_PREFIX + "showTradeLevels", s.showTradeLevels);
            prefs.putBoolean(PREFERENCE_PREFIX + "useAltKeyToDragTradeLevels", s.useAltKeyToDragTradeLevels);
            prefs.putBoolean(PREFERENCE_PREFIX + "showOHLC", s.showOhlc);
            prefs.putBoolean(PREFERENCE_PREFIX + "showAskLine", s.showAskLine);
            prefs.putBoolean(PREFERENCE_PREFIX + "showPeriodSeparators", s.showPeriodSeparators);
            prefs.putBoolean(PREFERENCE_PREFIX + "colorPrint.v2", s.colorPrint);
            prefs.putBoolean(PREFERENCE_PREFIX + "saveDeletedChartsToReopen", s.saveDeletedChartsToReopen);
            prefs.putInt(PREFERENCE_PREFIX + "maxBarsInHistory", s.maxBarsInHistory);
            prefs.putInt(PREFERENCE_PREFIX + "maxBarsInChart", s.maxBarsInChart);
            prefs.putBoolean(PREFERENCE_PREFIX + "showPropertiesAfterCreation", s.showPropertiesAfterCreation);
            prefs.putBoolean(PREFERENCE_PREFIX + "selectObjectAfterCreation", s.selectObjectAfterCreation);
            prefs.putBoolean(PREFERENCE_PREFIX + "selectObjectBySingleClick.v2", s.selectObjectBySingleClick);
            prefs.putInt(PREFERENCE_PREFIX + "magnetSensitivity", s.magnetSensitivity);
            prefs.put(PREFERENCE_PREFIX + "symbolDefault", s.symbolDefault);
            prefs.put(PREFERENCE_PREFIX + "symbolDefaultValue", s.symbolDefaultValue);
            prefs.put(PREFERENCE_PREFIX + "sizeDefault", s.sizeDefault);
            prefs.putDouble(PREFERENCE_PREFIX + "sizeDefaultValue", s.sizeDefaultValue);
            prefs.put(PREFERENCE_PREFIX + "deviationDefault", s.deviationDefault);
            prefs.putInt(PREFERENCE_PREFIX + "deviationDefaultValue", s.deviationDefaultValue);
            prefs.putBoolean(PREFERENCE_PREFIX + "oneClickTrading", s.oneClickTrading);
            prefs.putBoolean(PREFERENCE_PREFIX + "allowAutomatedTrading", s.allowAutomatedTrading);
            prefs.putBoolean(PREFERENCE_PREFIX + "disableOnAccountChange", s.disableOnAccountChange);
            prefs.putBoolean(PREFERENCE_PREFIX + "disableOnProfileChange", s.disableOnProfileChange);
            prefs.putBoolean(PREFERENCE_PREFIX + "disableOnSymbolChange", s.disableOnSymbolChange);
            prefs.putBoolean(PREFERENCE_PREFIX + "allowDllImports", s.allowDllImports);
            prefs.putBoolean(PREFERENCE_PREFIX + "eventsEnabled", s.eventsEnabled);
            prefs.putBoolean(PREFERENCE_PREFIX + "connectSound", s.connectSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "disconnectSound", s.disconnectSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "emailNotifySound", s.emailNotifySound);
            prefs.putBoolean(PREFERENCE_PREFIX + "timeoutSound", s.timeoutSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "okSound", s.okSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "newsSound", s.newsSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "expertSound", s.expertSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "alertSound", s.alertSound);
            prefs.putBoolean(PREFERENCE_PREFIX + "requoteSound", s.requoteSound);
            // flush forces the changes out to the backing store instead of waiting for a later
            // automatic sync.
            prefs.flush();
            System.out.println("✅ Options saved");
        } catch (Exception e) {
            System.err.println("❌ Error saving options: " + e.getMessage());
        }
    }

    // ============================================================
    // STATIC HELPER: Get deviation pips
    // ============================================================
    /**
     * Get deviation in pips dari Options config.
     * @return 0 jika "Last used" mode, value pips jika "Default" mode
     */
    public static int getDeviationPips() {
        Settings s = getCurrentSettings();
        if ("Default".equals(s.deviationDefault)) {
            return Math.max(0, s.deviationDefaultValue);
        }
        return 0;
    }

    /**
     * Get fixed lot size dari Options config (mode "Default").
     * @return Double lot size kalau mode "Default" + valid, null kalau "LastUsed"
     */
    public static Double getFixedLotSize() {
        Settings s = getCurrentSettings();
        if (!"Default".equals(s.sizeDefault)) return null;
        double v = s.sizeDefaultValue;
        if (!(v >= 0.01 && v <= 100)) return null;
        // Round ke 2 desimal
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Changes the shared cached instance and writes just this one key, without calling
     * applySettings or saving the other fields.
     */
    public static void setAllowAutomatedTrading(boolean allow) {
        getCurrentSettings().allowAutomatedTrading = allow;
        try {
            Preferences prefs = getPreferences();
            prefs.putBoolean(PREFERENCE_PREFIX + "allowAutomatedTrading", allow);
            prefs.flush();
        } catch (Exception e) { System.err.println("⚠️ " + e.getMessage()); }
    }

    /**
     * Pushes the sound settings and the open charts' settings. The SoundManager keys are not the
     * field names: emailNotifySound maps to email and expertSound maps to robot.
     */
    public static void applySettings(Settings s) {
        try {
            SoundManager sounds = SoundManager.getInstance();
            // The master switch is set before the individual sounds; setSoundActive carries each
            // event's own flag.
            sounds.setEnabled(s.eventsEnabled);
            sounds.setSoundActive("connect", s.connectSound);
            sounds.setSoundActive("disconnect", s.disconnectSound);
            sounds.setSoundActive("email", s.emailNotifySound);
            sounds.setSoundActive("timeout", s.timeoutSound);
            sounds.setSoundActive("ok", s.okSound);
            sounds.setSoundActive("news", s.newsSound);
            sounds.setSoundActive("robot", s.expertSound);
            sounds.setSoundActive("alert", s.alertSound);
            sounds.setSoundActive("requote", s.requoteSound);
        } catch (Exception e) { System.err.println("⚠️ " + e.getMessage()); }
        com.zalronix.chart.simple.SimpleChartController.applyOptionsToAllCharts(s);
        System.out.println("✅ Settings applied");
    }
}
