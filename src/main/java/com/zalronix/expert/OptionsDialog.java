/*
 * A modal JavaFX options window edits one Settings object across six tabs, stores it with
 * java.util.prefs and passes the sound choices to SoundManager. Each control starts from a field
 * of the shared Settings instance and writes back into that same field through a change listener
 * on every edit, so the object is already changed before OK is pressed. OK sets the confirmed
 * flag, saves every field under "options."-prefixed keys, applies the event sounds and closes;
 * Cancel only closes. A nested window posts a password change as JSON over HTTP on a background
 * thread and shows the result back on the FX thread.
 */
package com.zalronix.expert;

import com.zalronix.sound.SoundManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A Stage subclass, so each instance is one window; construction builds the whole scene graph, and
 * showDialog is the blocking entry point that reports whether OK was pressed.
 */
public class OptionsDialog extends Stage {

    private static final String ACCENT_COLOR = "#1a5fb4";
    private static final String BACKGROUND_COLOR = "#f5f5f5";
    private static final String TEXT_COLOR = "#000000";
    /**
     * Put in front of every Preferences key, so "showAskLine" is stored as "options.showAskLine";
     * loadSettings and saveSettings must build the same key strings or a saved value is never read
     * back.
     */
    private static final String PREFERENCE_PREFIX = "options.";

    /**
     * Shared with every control listener and mutated in place while the window is open;
     * getSettings returns this same instance, and the OK handler saves and applies it.
     */
    private Settings settings;
    /**
     * Becomes true only in the OK handler; Cancel and closing the window from its title bar both
     * leave it false, which is what showDialog returns.
     */
    private boolean confirmed = false;
    private String serverName;
    private String accountNumber;
    private String apiBaseUrl;

    /**
     * A null serverName or accountNumber is swapped for a fixed label or an empty string so the
     * read-only fields never receive null; a null settings argument is replaced with whatever
     * loadSettings reads from Preferences.
     */
    public OptionsDialog(Window owner, String serverName, String accountNumber, String apiBaseUrl, Settings settings) {
        this.serverName = serverName != null ? serverName : "BSI FX";
        this.accountNumber = accountNumber != null ? accountNumber : "";
        // Kept as given, possibly null; changePassword checks it and reports failure when it is
        // null or empty.
        this.apiBaseUrl = apiBaseUrl;
        this.settings = settings != null ? settings : loadSettings();

        // Application-modal blocks input to every other window of the application until this one
        // closes, which showAndWait in showDialog relies on.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        // Without an owner the window is not tied to any parent window and is not positioned
        // relative to one.
        if (owner != null) initOwner(owner);
        setTitle("Options");
        setResizable(false);
        setMinWidth(540);
        setMinHeight(470);
        // Any exception while loading the icon is swallowed, so a missing resource only leaves the
        // default icon and never stops construction.
        try { getIcons().add(new Image(getClass().getResourceAsStream("/icons/settings.png"))); } catch (Exception e) {}
        // Must run after the settings field is assigned, because every tab builder reads initial
        // values from it.
        buildLayout();
    }

    /**
     * Builds the window, blocks in showAndWait until it closes, and then reports whether it was
     * closed through OK; the edited values are in the Settings object that was passed in, or in a
     * freshly loaded one if null was passed.
     */
    public static boolean showDialog(Window owner, String serverName, String accountNumber, String apiBaseUrl, Settings currentSettings) {
        OptionsDialog dialog = new OptionsDialog(owner, serverName, accountNumber, apiBaseUrl, currentSettings);
        // showAndWait must be called on the FX application thread; it returns only after close()
        // or the user closing the window.
        dialog.showAndWait();
        return dialog.confirmed;
    }

    /**
     * Returns the live object the tabs have been editing, not a copy, including edits made before
     * Cancel was pressed.
     */
    public Settings getSettings() { return settings; }

    /**
     * Lays out a tab strip in the center and the OK/Cancel bar at the bottom of a BorderPane.
     */
    private void buildLayout() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");

        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all six stay reachable for the life of the window.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + BACKGROUND_COLOR + "; -fx-font-size: 12px;");
        // The order here is the order of the tabs on screen; each builder reads its initial state
        // from settings when it is called.
        tabPane.getTabs().addAll(createServerTab(), createChartsTab(), createObjectsTab(), createTradeTab(), createRobotTab(), createEventsTab());

        root.setCenter(tabPane);
        root.setBottom(createButtonBar());
        // The scene size equals the minimum size set in the constructor, and the window is not
        // resizable, so the layout is fixed at 540 by 470.
        setScene(new Scene(root, 540, 470));
    }

    /**
     * Right-aligned bar with a top border only (border widths are top, right, bottom, left).
     */
    private HBox createButtonBar() {
        HBox bar = new HBox(10); bar.setPadding(new Insets(12)); bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setStyle("-fx-background-color: " + BACKGROUND_COLOR + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");
        Button ok = new Button("OK"); ok.setPrefWidth(85);
        ok.setStyle("-fx-background-color: " + ACCENT_COLOR + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 20; -fx-cursor: hand;");
        // confirmed is set first so showDialog sees true; saving to Preferences comes before
        // pushing to SoundManager, and neither step can throw out of here because both catch their
        // own exceptions.
        ok.setOnAction(e -> { confirmed = true; saveSettings(settings); applyToService(settings); close(); });
        Button cancel = new Button("Cancel"); cancel.setPrefWidth(85);
        cancel.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + "; -fx-padding: 6 20; -fx-cursor: hand;");
        // Only closes: values already written into settings by the listeners stay changed in
        // memory, but nothing is saved to Preferences or applied to SoundManager.
        cancel.setOnAction(e -> { confirmed = false; close(); });
        bar.getChildren().addAll(ok, cancel);
        return bar;
    }

    // ═══════════════════════════════════════════════════════════════
    // TAB 1: SERVER (Account info + Change Password + Personal Settings)
    // ═══════════════════════════════════════════════════════════════

    private Tab createServerTab() {
        // Shows the server and login as read-only fields, opens the password dialog from its
        // Change button, and edits two personal-data flags.
        Tab tab = new Tab("Server");
        VBox content = new VBox(12); content.setPadding(new Insets(20)); content.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");

        // Server row
        HBox serverRow = createLabeledField("Server:", serverName, false, 320);

        // Login & Password row + Change button
        HBox loginRow = new HBox(10); loginRow.setAlignment(Pos.CENTER_LEFT);
        Label loginLbl = createLabel("Login:");
        loginLbl.setPrefWidth(70);
        // Read-only copy of the account number; the same value is sent as the account in the
        // password request.
        TextField loginField = new TextField(accountNumber);
        loginField.setEditable(false);
        loginField.setPrefWidth(120);
        loginField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + TEXT_COLOR + ";");
        Label pwdLbl = createLabel("Password:");
        PasswordField pwdField = new PasswordField();
        pwdField.setText("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
        pwdField.setEditable(false);
        pwdField.setPrefWidth(90);
        pwdField.setStyle("-fx-background-color: #e8e8e8;");
        Button changeBtn = new Button("Change");
        changeBtn.setStyle("-fx-background-color: " + ACCENT_COLOR + "; -fx-text-fill: white; -fx-font-size: 11px; -fx-padding: 4 12; -fx-cursor: hand;");
        // Opens a second modal window; the handler returns only after that window closes, because
        // it uses showAndWait.
        changeBtn.setOnAction(e -> showChangePasswordDialog());
        loginRow.getChildren().addAll(loginLbl, loginField, pwdLbl, pwdField, changeBtn);

        // Separator
        Separator sep1 = new Separator(); sep1.setPadding(new Insets(5, 0, 5, 0));

        // Personal settings
        CheckBox keepData = createCheckBox("Keep personal settings and data at startup", settings.keepPersonalSettings);
        // Writes the new checkbox state straight into the shared settings object; the listener
        // fires only on change, so the initial value passed to createCheckBox does not trigger it.
        keepData.selectedProperty().addListener((o, ov, nv) -> settings.keepPersonalSettings = nv);

        // Plain hint text indented to sit under the checkbox above it; it holds no state.
        Label keepDataHint = new Label("Saves charts, indicators, drawing tools, Market Watch, and window positions");
        keepDataHint.setStyle("-fx-text-fill: #888; -fx-font-size: 10px; -fx-padding: 0 0 0 25;");

        // Same write-through pattern as keepData, for the news flag.
        CheckBox enableNews = createCheckBox("Enable news", settings.enableNews);
        enableNews.selectedProperty().addListener((o, ov, nv) -> settings.enableNews = nv);

        content.getChildren().addAll(serverRow, loginRow, sep1, keepData, keepDataHint, enableNews);
        tab.setContent(content);
        return tab;
    }
    
    /**
     * Dialog đổi mật khẩu
     */
    private void showChangePasswordDialog() {
        // A separate Stage owned by this dialog and application-modal, so the options window
        // underneath cannot be used until it closes.
        Stage changePwStage = new Stage();
        changePwStage.initModality(Modality.APPLICATION_MODAL);
        changePwStage.initOwner(this);
        changePwStage.initStyle(StageStyle.DECORATED);
        changePwStage.setTitle("Change Password");
        changePwStage.setResizable(false);

        VBox root = new VBox(12);
        root.setPadding(new Insets(20));
        root.setStyle("-fx-background-color: #f5f5f5;");

        // Account
        HBox accRow = new HBox(10);
        accRow.setAlignment(Pos.CENTER_LEFT);
        Label accLbl = createLabel("Account:");
        accLbl.setPrefWidth(120);
        // Shows the account the request will be sent for; it is the same accountNumber field that
        // was set in the constructor.
        Label accVal = new Label(accountNumber);
        accVal.setStyle("-fx-font-weight: bold; -fx-text-fill: #1a5fb4;");
        accRow.getChildren().addAll(accLbl, accVal);

        // Password type
        HBox typeRow = new HBox(10);
        typeRow.setAlignment(Pos.CENTER_LEFT);
        Label typeLbl = createLabel("Change:");
        typeLbl.setPrefWidth(120);
        // Master is preselected, so one of the two buttons is always selected and isSelected on
        // masterPw alone decides the password type sent to the server.
        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton masterPw = new RadioButton("Master password");
        masterPw.setToggleGroup(typeGroup); masterPw.setSelected(true);
        masterPw.setStyle("-fx-text-fill: #000000;");
        RadioButton investorPw = new RadioButton("Investor (read-only)");
        investorPw.setToggleGroup(typeGroup);
        investorPw.setStyle("-fx-text-fill: #000000;");
        typeRow.getChildren().addAll(typeLbl, masterPw, investorPw);

        Separator sep = new Separator();

        // Current password
        Label curLbl = createLabel("Current Password:");
        curLbl.setPrefWidth(120);
        PasswordField curPw = new PasswordField();
        curPw.setPrefWidth(250);
        HBox curRow = new HBox(10, curLbl, curPw); curRow.setAlignment(Pos.CENTER_LEFT);

        // New password
        Label newLbl = createLabel("New Password:");
        newLbl.setPrefWidth(120);
        PasswordField newPw = new PasswordField();
        newPw.setPrefWidth(250);
        HBox newRow = new HBox(10, newLbl, newPw); newRow.setAlignment(Pos.CENTER_LEFT);

        // Confirm password
        Label confLbl = createLabel("Confirm:");
        confLbl.setPrefWidth(120);
        PasswordField confPw = new PasswordField();
        confPw.setPrefWidth(250);
        HBox confRow = new HBox(10, confLbl, confPw); confRow.setAlignment(Pos.CENTER_LEFT);

        // Status label
        Label statusLbl = new Label("");
        // Starts empty and is reused for every validation message and for the request result; only
        // its text and color change.
        statusLbl.setStyle("-fx-font-size: 11px;");

        // Buttons
        HBox btnBar = new HBox(10);
        btnBar.setAlignment(Pos.CENTER_RIGHT);
        btnBar.setPadding(new Insets(10, 0, 0, 0));

        Button changeBtn = new Button("Change");
        changeBtn.setPrefWidth(85);
        changeBtn.setStyle("-fx-background-color: #1a5fb4; -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;");
        // Checks run in order: empty fields first, then the length of the new password, then the
        // match with the confirmation; the first failure is shown and the handler returns without
        // any network call.
        changeBtn.setOnAction(ev -> {
            String curPwd = curPw.getText();
            String newPwd = newPw.getText();
            String confPwd = confPw.getText();

            // A field holding only spaces is not empty here and passes this check.
            if (curPwd.isEmpty() || newPwd.isEmpty() || confPwd.isEmpty()) {
                statusLbl.setText("⚠ All fields are required");
                statusLbl.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            // Counts UTF-16 chars, so "abc12" (5) is rejected and "abc123" (6) passes.
            if (newPwd.length() < 6) {
                statusLbl.setText("⚠ New password must be at least 6 characters");
                statusLbl.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            // Compared exactly, so a trailing space in one field makes the two values differ.
            if (!newPwd.equals(confPwd)) {
                statusLbl.setText("⚠ New passwords do not match");
                statusLbl.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }

            // Call API
            boolean isMaster = masterPw.isSelected();
            // Set on the FX thread before the worker starts, so the message shows while the
            // request is running.
            statusLbl.setText("Changing password...");
            statusLbl.setStyle("-fx-text-fill: #333; -fx-font-size: 11px;");

            // The request runs off the FX thread, so the window stays responsive and shows the
            // text above; the result comes back through Platform.runLater. Any non-2xx result,
            // exception or missing base URL reports the same failure text.
            Thread worker = new Thread(() -> {
                // Runs on the worker thread; the strings and the type were read from the controls
                // beforehand, so the worker never touches JavaFX nodes directly.
                boolean success = changePassword(apiBaseUrl, accountNumber, curPwd, newPwd, isMaster ? "master" : "investor");
                // The label may only be changed on the FX thread, so the result is posted back
                // here rather than applied by the worker.
                Platform.runLater(() -> {
                    if (success) {
                        statusLbl.setText("✅ Password changed successfully!");
                        statusLbl.setStyle("-fx-text-fill: #008000; -fx-font-size: 11px;");
                        // Sound errors are ignored so that a problem in SoundManager cannot hide
                        // the status text that has already been set.
                        try { SoundManager.getInstance().playOrderModify(); } catch (Exception x) {}
                    } else {
                        statusLbl.setText("❌ Failed. Check current password.");
                        statusLbl.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                        try { SoundManager.getInstance().playError(); } catch (Exception x) {}
                    }
                });
            }, "ChangePassword");
            // A daemon thread does not keep the JVM running at exit, even if the request is still
            // waiting on its timeouts.
            worker.setDaemon(true);
            worker.start();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(85);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: #000000; -fx-cursor: hand;");
        // Closes only this password window; the options dialog stays open.
        cancelBtn.setOnAction(ev -> changePwStage.close());

        btnBar.getChildren().addAll(changeBtn, cancelBtn);

        root.getChildren().addAll(accRow, typeRow, sep, curRow, newRow, confRow, statusLbl, btnBar);

        // The password window is 420 by 320 and not resizable.
        changePwStage.setScene(new Scene(root, 420, 320));
        // Blocks this handler until the password window closes; a worker that is still running can
        // still update statusLbl afterwards through runLater.
        changePwStage.showAndWait();
    }

    /**
     * Gọi API đổi mật khẩu
     */
    private static boolean changePassword(String baseUrl, String account, String currentPw, String newPw, String type) {
        try {
            // Checked before any URL is built, so no connection is attempted without a base URL.
            if (baseUrl == null || baseUrl.isEmpty()) {
                System.err.println("❌ No API base URL for change password");
                return false;
            }

            // The path is appended to the base URL exactly as given, with no check for a trailing
            // slash.
            String url = baseUrl + "/api/account/change-password";
            // The body is built by hand; the three user-supplied values go through escapeJson,
            // while type is inserted raw because the only caller passes "master" or "investor".
            String json = "{\"accountNumber\":\"" + escapeJson(account) + "\","
                    + "\"currentPassword\":\"" + escapeJson(currentPw) + "\","
                    + "\"newPassword\":\"" + escapeJson(newPw) + "\","
                    + "\"passwordType\":\"" + type + "\"}";

            // Logs only the target URL; the body holding the passwords is not printed.
            System.out.println("🔐 Sending change password request to: " + url);

            // openConnection does not connect yet; the request is sent when the output stream is
            // first used.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // POST with doOutput enabled is needed before getOutputStream can be called to send a
            // request body.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Ten seconds each for connecting and for waiting on the reply; a timeout throws and
            // ends in the catch, returning false.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The body is encoded as UTF-8 to match the application/json content type, so
            // non-ASCII characters in a password reach the server as UTF-8 bytes.
            conn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));

            // Completes the request and blocks until the status line arrives; an error status such
            // as 401 is returned here as a number rather than thrown.
            int responseCode = conn.getResponseCode();
            System.out.println("🔐 Response code: " + responseCode);
            conn.disconnect();

            // For example 200 and 204 return true, while 301, 400 and 500 return false.
            return responseCode >= 200 && responseCode < 300;

        } catch (Exception e) {
            // Only the exception message is logged; the caller learns nothing beyond false.
            System.err.println("❌ Change password failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added in front of quotes are not doubled
     * again: a"b\c becomes a\"b\\c; null becomes an empty string.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ═══════════════════════════════════════════════════════════════
    // TAB 2: CHARTS
    // ═══════════════════════════════════════════════════════════════

    private Tab createChartsTab() {
        // Edits chart display flags and the two bar limits; each control writes into settings on
        // change.
        Tab tab = new Tab("Charts");
        VBox content = new VBox(10); content.setPadding(new Insets(20)); content.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");

        CheckBox tradeLevels = createCheckBox("Show trade levels", settings.showTradeLevels);
        tradeLevels.selectedProperty().addListener((o,ov,nv) -> settings.showTradeLevels = nv);
        // Indented 20 pixels to show it belongs under trade levels, but it is not disabled when
        // trade levels are off.
        CheckBox altDrag = createCheckBox("Use 'Alt' key to drag trade levels", settings.useAltKeyToDragTradeLevels);
        altDrag.setPadding(new Insets(0,0,0,20));
        altDrag.selectedProperty().addListener((o,ov,nv) -> settings.useAltKeyToDragTradeLevels = nv);

        CheckBox ohlc = createCheckBox("Show OHLC", settings.showOhlc);
        ohlc.selectedProperty().addListener((o,ov,nv) -> settings.showOhlc = nv);
        CheckBox askLine = createCheckBox("Show ask line", settings.showAskLine);
        askLine.selectedProperty().addListener((o,ov,nv) -> settings.showAskLine = nv);
        CheckBox periodSep = createCheckBox("Show period separators", settings.showPeriodSeparators);
        periodSep.selectedProperty().addListener((o,ov,nv) -> settings.showPeriodSeparators = nv);
        CheckBox colorPrint = createCheckBox("Color print", settings.colorPrint);
        colorPrint.selectedProperty().addListener((o,ov,nv) -> settings.colorPrint = nv);
        CheckBox saveDeleted = createCheckBox("Save deleted charts to reopen", settings.saveDeletedChartsToReopen);
        saveDeleted.selectedProperty().addListener((o,ov,nv) -> settings.saveDeletedChartsToReopen = nv);

        Separator sep = new Separator();
        HBox histRow = new HBox(15); histRow.setAlignment(Pos.CENTER_LEFT);
        // Editable, so the user may type a value that is not in the list; the current setting is
        // shown even when it matches none of the items.
        ComboBox<String> histCombo = createComboBox(new String[]{"50000","100000","500000","1000000","5000000","10000000"}, String.valueOf(settings.maxBarsInHistory), true, 120);
        // Commas are stripped before parsing, so typing "1,000,000" stores 1000000; text that
        // still fails to parse, such as "1m", throws, and the catch keeps the previous value.
        histCombo.valueProperty().addListener((o,ov,nv) -> { try { settings.maxBarsInHistory = Integer.parseInt(nv.replace(",","")); } catch(Exception x){} });
        ComboBox<String> chartCombo = createComboBox(new String[]{"5000","10000","25000","50000","65000","100000"}, String.valueOf(settings.maxBarsInChart), true, 120);
        // Same parse as history: "65,000" becomes 65000, and an unparseable entry leaves
        // maxBarsInChart unchanged.
        chartCombo.valueProperty().addListener((o,ov,nv) -> { try { settings.maxBarsInChart = Integer.parseInt(nv.replace(",","")); } catch(Exception x){} });
        histRow.getChildren().addAll(createLabel("Max bars in history:"), histCombo, createLabel("Max bars in chart:"), chartCombo);

        content.getChildren().addAll(tradeLevels, altDrag, ohlc, askLine, periodSep, colorPrint, saveDeleted, sep, histRow);
        tab.setContent(content);
        return tab;
    }

    // ═══════════════════════════════════════════════════════════════
    // TAB 3: OBJECTS
    // ═══════════════════════════════════════════════════════════════

    private Tab createObjectsTab() {
        // Edits three object-selection flags and the magnet distance in pixels.
        Tab tab = new Tab("Objects");
        VBox content = new VBox(12); content.setPadding(new Insets(20)); content.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        CheckBox showProps = createCheckBox("Show properties after creation", settings.showPropertiesAfterCreation);
        showProps.selectedProperty().addListener((o,ov,nv) -> settings.showPropertiesAfterCreation = nv);
        CheckBox selectAfter = createCheckBox("Select object after creation", settings.selectObjectAfterCreation);
        selectAfter.selectedProperty().addListener((o,ov,nv) -> settings.selectObjectAfterCreation = nv);
        CheckBox singleClick = createCheckBox("Select object by single mouse click", settings.selectObjectBySingleClick);
        singleClick.selectedProperty().addListener((o,ov,nv) -> settings.selectObjectBySingleClick = nv);
        Separator sep = new Separator();
        HBox magnetRow = new HBox(10); magnetRow.setAlignment(Pos.CENTER_LEFT);
        // Not editable, so the value can only be one of the listed numbers; a stored value outside
        // the list is still shown as the current value.
        ComboBox<String> mag = createComboBox(new String[]{"0","5","10","15","20","25","30"}, String.valueOf(settings.magnetSensitivity), false, 80);
        // No comma handling here because the list items never contain one; the catch only matters
        // if the value is null or fails to parse.
        mag.valueProperty().addListener((o,ov,nv) -> { try { settings.magnetSensitivity = Integer.parseInt(nv); } catch(Exception x){} });
        magnetRow.getChildren().addAll(createLabel("Magnet sensitivity"), mag, createLabel("pixels"));
        content.getChildren().addAll(showProps, selectAfter, singleClick, sep, magnetRow);
        tab.setContent(content);
        return tab;
    }

    // ═══════════════════════════════════════════════════════════════
    // TAB 4: TRADE
    // ═══════════════════════════════════════════════════════════════

    private Tab createTradeTab() {
        // Each of the three groups pairs a "Last used" choice with a "Default" choice whose input
        // is enabled only while "Default" is selected.
        Tab tab = new Tab("Trade");
        VBox content = new VBox(15); content.setPadding(new Insets(20)); content.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");

        Label symHeader = createHeaderLabel("Symbol by default:");
        ToggleGroup symGroup = new ToggleGroup();
        RadioButton symAuto = createRadioButton("Automatic", symGroup);
        RadioButton symLast = createRadioButton("Last used", symGroup);
        RadioButton symDef = createRadioButton("Default", symGroup);
        // Holds the symbol text used when the mode is "Default"; it keeps its text while disabled.
        TextField symDefVal = new TextField(settings.symbolDefaultValue); symDefVal.setPrefWidth(120);
        // The starting enabled state is set from the stored mode, because the toggle listener
        // below only runs on later changes.
        symDefVal.setDisable(!"Default".equals(settings.symbolDefault));
        HBox symDefRow = new HBox(10, symDef, symDefVal); symDefRow.setAlignment(Pos.CENTER_LEFT);
        // "LastUsed" selects Last used and "Default" selects Default; any other stored string,
        // including "Automatic", selects Automatic. This runs before the listener is added, so it
        // does not rewrite symbolDefault.
        switch (settings.symbolDefault) { case "LastUsed": symLast.setSelected(true); break; case "Default": symDef.setSelected(true); break; default: symAuto.setSelected(true); break; }
        // Stores the mode as one of three fixed strings, "Automatic", "LastUsed" or "Default",
        // which loadSettings and the switch above expect, and enables the text field only for
        // Default.
        symGroup.selectedToggleProperty().addListener((o,ov,nv) -> { if(nv==symAuto){settings.symbolDefault="Automatic"; symDefVal.setDisable(true);} else if(nv==symLast){settings.symbolDefault="LastUsed"; symDefVal.setDisable(true);} else {settings.symbolDefault="Default"; symDefVal.setDisable(false);} });
        // Every keystroke is stored, so the value is current whichever mode is selected when OK is
        // pressed.
        symDefVal.textProperty().addListener((o,ov,nv) -> settings.symbolDefaultValue = nv);

        Label sizeHeader = createHeaderLabel("Size by default:");
        ToggleGroup sizeGroup = new ToggleGroup();
        RadioButton sizeLast = createRadioButton("Last used", sizeGroup);
        RadioButton sizeDef = createRadioButton("Default", sizeGroup);
        // Formatted with two decimals so the stored 1.0 shows as "1.00" and matches a list item;
        // parsing a typed value such as "0.3" stores 0.3.
        ComboBox<String> sizeCombo = createComboBox(new String[]{"0.01","0.05","0.10","0.50","1.00","2.00","5.00","10.00"}, String.format("%.2f", settings.sizeDefaultValue), true, 100);
        sizeCombo.setDisable(!"Default".equals(settings.sizeDefault));
        // An entry that is not a number leaves sizeDefaultValue unchanged.
        sizeCombo.valueProperty().addListener((o,ov,nv) -> { try { settings.sizeDefaultValue = Double.parseDouble(nv); } catch(Exception x){} });
        HBox sizeDefRow = new HBox(10, sizeDef, sizeCombo); sizeDefRow.setAlignment(Pos.CENTER_LEFT);
        // Any stored mode other than "Default" selects Last used, so only these two states exist
        // for size.
        if ("Default".equals(settings.sizeDefault)) { sizeDef.setSelected(true); } else { sizeLast.setSelected(true); }
        // Only "LastUsed" and "Default" are ever written for size.
        sizeGroup.selectedToggleProperty().addListener((o,ov,nv) -> { if(nv==sizeLast){settings.sizeDefault="LastUsed"; sizeCombo.setDisable(true);} else {settings.sizeDefault="Default"; sizeCombo.setDisable(false);} });

        Label devHeader = createHeaderLabel("Deviation by default:");
        ToggleGroup devGroup = new ToggleGroup();
        RadioButton devLast = createRadioButton("Last used", devGroup);
        RadioButton devDef = createRadioButton("Default", devGroup);
        // Editable, so a typed value such as 7 is accepted even though it is not listed.
        ComboBox<String> devCombo = createComboBox(new String[]{"0","1","2","3","5","10","20","50"}, String.valueOf(settings.deviationDefaultValue), true, 100);
        devCombo.setDisable(!"Default".equals(settings.deviationDefault));
        // Integer parsing, so "2.5" throws and the previous deviation stays.
        devCombo.valueProperty().addListener((o,ov,nv) -> { try { settings.deviationDefaultValue = Integer.parseInt(nv); } catch(Exception x){} });
        HBox devDefRow = new HBox(10, devDef, devCombo, createLabel("pips")); devDefRow.setAlignment(Pos.CENTER_LEFT);
        // Same rule as size: any stored mode other than "Default" selects Last used.
        if ("Default".equals(settings.deviationDefault)) { devDef.setSelected(true); } else { devLast.setSelected(true); }
        // Only "LastUsed" and "Default" are ever written for deviation.
        devGroup.selectedToggleProperty().addListener((o,ov,nv) -> { if(nv==devLast){settings.deviationDefault="LastUsed"; devCombo.setDisable(true);} else {settings.deviationDefault="Default"; devCombo.setDisable(false);} });

        Separator sep = new Separator();
        // Bold text marks the one-click flag; it writes through like the other checkboxes.
        CheckBox oneClick = createCheckBox("One Click Trading", settings.oneClickTrading);
        oneClick.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        oneClick.selectedProperty().addListener((o,ov,nv) -> settings.oneClickTrading = nv);

        content.getChildren().addAll(symHeader, symAuto, symLast, symDefRow, sizeHeader, sizeLast, sizeDefRow, devHeader, devLast, devDefRow, sep, oneClick);
        tab.setContent(content);
        return tab;
    }

    // ═══════════════════════════════════════════════════════════════
    // TAB 5: ROBOT
    // ═══════════════════════════════════════════════════════════════

    private Tab createRobotTab() {
        // One master switch for automated trading controls three dependent checkboxes; a separate
        // flag for DLL imports sits below.
        Tab tab = new Tab("Robot");
        VBox content = new VBox(10); content.setPadding(new Insets(20)); content.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        // The master flag; the three checkboxes below are enabled only while it is checked.
        CheckBox allowAuto = createCheckBox("Allow automated trading", settings.allowAutomatedTrading);
        allowAuto.selectedProperty().addListener((o,ov,nv) -> settings.allowAutomatedTrading = nv);
        // Indented under the master switch; its stored value stays as it is while it is disabled.
        CheckBox autoAcc = createCheckBox("Disable automated trading when the account has been changed", settings.disableOnAccountChange);
        autoAcc.setPadding(new Insets(0,0,0,25));
        autoAcc.selectedProperty().addListener((o,ov,nv) -> settings.disableOnAccountChange = nv);
        // A bound property cannot also be set with setDisable, so the master checkbox state is the
        // only thing that changes it.
        autoAcc.disableProperty().bind(allowAuto.selectedProperty().not());
        // Follows the master switch through the same binding pattern as the account option.
        CheckBox autoProf = createCheckBox("Disable automated trading when the profile has been changed", settings.disableOnProfileChange);
        autoProf.setPadding(new Insets(0,0,0,25));
        autoProf.selectedProperty().addListener((o,ov,nv) -> settings.disableOnProfileChange = nv);
        autoProf.disableProperty().bind(allowAuto.selectedProperty().not());
        // The long text wraps instead of widening the fixed-size window.
        CheckBox autoSym = createCheckBox("Disable automated trading when the chart's symbol or period has been changed", settings.disableOnSymbolChange);
        autoSym.setPadding(new Insets(0,0,0,25)); autoSym.setWrapText(true);
        autoSym.selectedProperty().addListener((o,ov,nv) -> settings.disableOnSymbolChange = nv);
        autoSym.disableProperty().bind(allowAuto.selectedProperty().not());
        Separator sep = new Separator();
        // Wrapped for the same reason as the symbol option; it does not depend on the master
        // switch.
        CheckBox dll = createCheckBox("Allow DLL imports (potentially dangerous, enable only for trusted applications)", settings.allowDllImports);
        dll.setWrapText(true);
        dll.selectedProperty().addListener((o,ov,nv) -> settings.allowDllImports = nv);
        content.getChildren().addAll(allowAuto, autoAcc, autoProf, autoSym, sep, dll);
        tab.setContent(content);
        return tab;
    }

    // ═══════════════════════════════════════════════════════════════
    // TAB 6: EVENTS
    // ═══════════════════════════════════════════════════════════════

    private Tab createEventsTab() {
        // A master Enable flag above a grid with one row per sound event: a bell icon, a checkbox,
        // the file name and a play button.
        Tab tab = new Tab("Events");
        VBox content = new VBox(10); content.setPadding(new Insets(15)); content.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");

        // Controls SoundManager's global enabled state once OK applies the settings; it also
        // disables the per-event checkboxes here.
        CheckBox enable = createCheckBox("Enable", settings.eventsEnabled);
        enable.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        enable.selectedProperty().addListener((o,ov,nv) -> settings.eventsEnabled = nv);

        // Four columns: 0 icon, 1 checkbox, 2 file name, 3 play button.
        GridPane ev = new GridPane(); ev.setHgap(15); ev.setVgap(4); ev.setPadding(new Insets(8));
        ev.setStyle("-fx-background-color: white; -fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 3;");

        Label h1 = new Label("Event"); h1.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";"); h1.setPrefWidth(140);
        Label h2 = new Label("Action"); h2.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";"); h2.setPrefWidth(130);
        // Headers go in row 0 over columns 1 and 2; the separator fills row 1 across all four
        // columns, so event rows start at row 2.
        ev.add(h1, 1, 0); ev.add(h2, 2, 0); ev.add(new Separator(), 0, 1, 4, 1);

        // Danh sách events
        String[][] soundEvents = {
            {"Connect", "connect.wav", "connectSound"},
            {"Disconnect", "disconnect.wav", "disconnectSound"},
            {"Email Notify", "notify.wav", "emailNotifySound"},
            {"Timeout", "error.wav", "timeoutSound"},
            {"Ok", "ok.wav", "okSound"},
            {"News", "news.wav", "newsSound"},
            {"Robot", "robot.wav", "expertSound"},
            {"Alert", "alert.wav", "alertSound"},
            {"Requote", "error.wav", "requoteSound"},
        };

        // Kept so the Enable listener and the initial-state code can reach every event checkbox
        // after the loop.
        CheckBox[] checks = new CheckBox[soundEvents.length];
        for (int i = 0; i < soundEvents.length; i++) {
            // With the two header rows, event 0 (Connect) lands in row 2 and the ninth event
            // (Requote) in row 10.
            int row = 2 + i;
            String eventName = soundEvents[i][0];
            String soundFile = soundEvents[i][1];
            String settingKey = soundEvents[i][2];

            // Bell icon
            Label iconLabel = new Label("🔔");
            iconLabel.setStyle("-fx-font-size: 14px;");

            // Checkbox
            CheckBox cb = new CheckBox(eventName);
            // The third column of each entry is the key passed to isSoundEnabled and
            // setSoundEnabled, so it must match one of their switch cases.
            cb.setSelected(isSoundEnabled(settingKey));
            cb.setPrefWidth(140);
            cb.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
            final String key = settingKey;
            // Writes through setSoundEnabled, so changing a checkbox updates the matching settings
            // field at once.
            cb.selectedProperty().addListener((o, ov, nv) -> setSoundEnabled(key, nv));
            checks[i] = cb;

            // Label file name
            Label fileLabel = new Label(soundFile);
            fileLabel.setStyle("-fx-text-fill: #555;");
            fileLabel.setPrefWidth(130);

            // Nút ▶ Play — bấm là nghe ngay
            Button playBtn = new Button("▶");
            // Each play button works independently of the checkboxes and of the Enable flag.
            playBtn.setStyle("-fx-font-size: 10px; -fx-padding: 2 8; -fx-cursor: hand; -fx-background-color: " + ACCENT_COLOR + "; -fx-text-fill: white;");
            playBtn.setTooltip(new Tooltip("Play " + soundFile));
            final String sf = soundFile;
            playBtn.setOnAction(e -> {
                try {
                    // Strips ".wav" to get the sound name, so "connect.wav" plays "connect" and
                    // both Timeout and Requote play "error".
                    SoundManager.getInstance().playByName(sf.replace(".wav", ""));
                } catch (Exception ex) {
                    // A failed preview only logs the file name; the dialog keeps working.
                    System.err.println("⚠️ " + sf);
                }
            });

            // Thêm vào grid
            ev.add(iconLabel, 0, row);
            ev.add(cb, 1, row);
            ev.add(fileLabel, 2, row);
            ev.add(playBtn, 3, row);
        }

        // Disables the event checkboxes and dims the grid when Enable is cleared; their stored
        // values do not change.
        enable.selectedProperty().addListener((o,ov,nv) -> {
            for (CheckBox c : checks) c.setDisable(!nv);
            ev.setOpacity(nv ? 1.0 : 0.5);
        });
        // The listener above runs only on changes, so the starting disabled look has to be applied
        // here when events start off.
        if (!settings.eventsEnabled) { for (CheckBox c : checks) c.setDisable(true); ev.setOpacity(0.5); }

        content.getChildren().addAll(enable, ev);
        tab.setContent(content);
        return tab;
    }

    /**
     * Maps a soundEvents key to its settings field; a key that matches no case is reported as
     * enabled.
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
     * Counterpart of isSoundEnabled; a key that matches no case is ignored, so adding an event row
     * also needs a case here and in isSoundEnabled.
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

    // ═══════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ═══════════════════════════════════════════════════════════════

    private Label createLabel(String text) { Label l = new Label(text); l.setStyle("-fx-text-fill: " + TEXT_COLOR + "; -fx-font-size: 12px;"); return l; }
    /**
     * Headers use the accent color and bold text to stand apart from plain labels.
     */
    private Label createHeaderLabel(String text) { Label l = new Label(text); l.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: " + ACCENT_COLOR + ";"); return l; }
    /**
     * Sets the initial selection before any listener is attached, so creating the checkbox does
     * not write into settings.
     */
    private CheckBox createCheckBox(String text, boolean checked) { CheckBox cb = new CheckBox(text); cb.setSelected(checked); cb.setStyle("-fx-text-fill: " + TEXT_COLOR + ";"); return cb; }
    /**
     * Joining the group makes the radio buttons mutually exclusive.
     */
    private RadioButton createRadioButton(String text, ToggleGroup g) { RadioButton r = new RadioButton(text); r.setToggleGroup(g); r.setStyle("-fx-text-fill: " + TEXT_COLOR + ";"); return r; }
    /**
     * The value is set even if it is not one of the items, so a stored custom number still shows.
     */
    private ComboBox<String> createComboBox(String[] items, String val, boolean editable, double w) { ComboBox<String> c = new ComboBox<>(); c.getItems().addAll(items); c.setValue(val); c.setEditable(editable); c.setPrefWidth(w); return c; }
    /**
     * A label 70 pixels wide plus a text field; a read-only field gets the highlighted accent
     * style, an editable one keeps the default look.
     */
    private HBox createLabeledField(String lbl, String val, boolean editable, double w) { HBox row = new HBox(10); row.setAlignment(Pos.CENTER_LEFT); Label l = createLabel(lbl); l.setPrefWidth(70); TextField tf = new TextField(val); tf.setEditable(editable); tf.setPrefWidth(w); if(!editable) tf.setStyle("-fx-background-color: #d0dfff; -fx-border-color: " + ACCENT_COLOR + "; -fx-border-radius: 3; -fx-text-fill: " + TEXT_COLOR + "; -fx-font-weight: bold;"); row.getChildren().addAll(l, tf); return row; }

    // ═══════════════════════════════════════════════════════════════
    // SETTINGS PERSISTENCE
    // ═══════════════════════════════════════════════════════════════

    public static Settings loadSettings() {
        Settings s = new Settings();
        try {
            // The node is chosen by this class's package, so every class in that package that uses
            // userNodeForPackage shares it.
            Preferences prefs = Preferences.userNodeForPackage(OptionsDialog.class);
            s.keepPersonalSettings = prefs.getBoolean(PREFERENCE_PREFIX+"keepPersonalSettings", true);
            s.enableNews = prefs.getBoolean(PREFERENCE_PREFIX+"enableNews", true);
            s.showTradeLevels = prefs.getBoolean(PREFERENCE_PREFIX+"showTradeLevels", true);
            s.useAltKeyToDragTradeLevels = prefs.getBoolean(PREFERENCE_PREFIX+"useAltKeyToDragTradeLevels", false);
            // The stored key is spelled "showOHLC" while the field is showOhlc; saveSettings uses
            // the same spelling, so the two must change together.
            s.showOhlc = prefs.getBoolean(PREFERENCE_PREFIX+"showOHLC", true);
            s.showAskLine = prefs.getBoolean(PREFERENCE_PREFIX+"showAskLine", false);
            s.showPeriodSeparators = prefs.getBoolean(PREFERENCE_PREFIX+"showPeriodSeparators", false);
            s.colorPrint = prefs.getBoolean(PREFERENCE_PREFIX+"colorPrint", false);
            s.saveDeletedChartsToReopen = prefs.getBoolean(PREFERENCE_PREFIX+"saveDeletedChartsToReopen", true);
            s.maxBarsInHistory = prefs.getInt(PREFERENCE_PREFIX+"maxBarsInHistory", 10000000);
            s.maxBarsInChart = prefs.getInt(PREFERENCE_PREFIX+"maxBarsInChart", 65000);
            s.showPropertiesAfterCreation = prefs.getBoolean(PREFERENCE_PREFIX+"showPropertiesAfterCreation", false);
            s.selectObjectAfterCreation = prefs.getBoolean(PREFERENCE_PREFIX+"selectObjectAfterCreation", false);
            s.selectObjectBySingleClick = prefs.getBoolean(PREFERENCE_PREFIX+"selectObjectBySingleClick", false);
            s.magnetSensitivity = prefs.getInt(PREFERENCE_PREFIX+"magnetSensitivity", 10);
            // Read back as plain strings; the tab code expects "Automatic", "LastUsed" or
            // "Default", and treats anything else as Automatic for the symbol and as Last used for
            // size and deviation.
            s.symbolDefault = prefs.get(PREFERENCE_PREFIX+"symbolDefault", "Automatic");
            s.symbolDefaultValue = prefs.get(PREFERENCE_PREFIX+"symbolDefaultValue", "");
            s.sizeDefault = prefs.get(PREFERENCE_PREFIX+"sizeDefault", "LastUsed");
            s.sizeDefaultValue = prefs.getDouble(PREFERENCE_PREFIX+"sizeDefaultValue", 1.0);
            s.deviationDefault = prefs.get(PREFERENCE_PREFIX+"deviationDefault", "LastUsed");
            s.deviationDefaultValue = prefs.getInt(PREFERENCE_PREFIX+"deviationDefaultValue", 0);
            s.oneClickTrading = prefs.getBoolean(PREFERENCE_PREFIX+"oneClickTrading", true);
            s.allowAutomatedTrading = prefs.getBoolean(PREFERENCE_PREFIX+"allowAutomatedTrading", false);
            s.disableOnAccountChange = prefs.getBoolean(PREFERENCE_PREFIX+"disableOnAccountChange", true);
            s.disableOnProfileChange = prefs.getBoolean(PREFERENCE_PREFIX+"disableOnProfileChange", true);
            s.disableOnSymbolChange = prefs.getBoolean(PREFERENCE_PREFIX+"disableOnSymbolChange", false);
            s.allowDllImports = prefs.getBoolean(PREFERENCE_PREFIX+"allowDllImports", true);
            s.eventsEnabled = prefs.getBoolean(PREFERENCE_PREFIX+"eventsEnabled", true);
            s.connectSound = prefs.getBoolean(PREFERENCE_PREFIX+"connectSound", true);
            s.disconnectSound = prefs.getBoolean(PREFERENCE_PREFIX+"disconnectSound", true);
            s.emailNotifySound = prefs.getBoolean(PREFERENCE_PREFIX+"emailNotifySound", true);
            s.timeoutSound = prefs.getBoolean(PREFERENCE_PREFIX+"timeoutSound", true);
            s.okSound = prefs.getBoolean(PREFERENCE_PREFIX+"okSound", true);
            s.newsSound = prefs.getBoolean(PREFERENCE_PREFIX+"newsSound", true);
            s.expertSound = prefs.getBoolean(PREFERENCE_PREFIX+"expertSound", true);
            s.alertSound = prefs.getBoolean(PREFERENCE_PREFIX+"alertSound", true);
            s.requoteSound = prefs.getBoolean(PREFERENCE_PREFIX+"requoteSound", true);
        } catch (Exception e) { System.err.println("⚠️ Error loading options: " + e.getMessage()); }
        // Never null, which the constructor relies on when no Settings was passed in.
        return s;
    }

    /**
     * Writes every field under the same keys loadSettings reads; it is static, so it can save a
     * Settings object without opening the window.
     */
    public static void saveSettings(Settings s) {
        try {
            Preferences prefs = Preferences.userNodeForPackage(OptionsDialog.class);
            prefs.putBoolean(PREFERENCE_PREFIX+"keepPersonalSettings", s.keepPersonalSettings);
            prefs.putBoolean(PREFERENCE_PREFIX+"enableNews", s.enableNews);
            prefs.putBoolean(PREFERENCE_PREFIX+"showTradeLevels", s.showTradeLevels);
            prefs.putBoolean(PREFERENCE_PREFIX+"useAltKeyToDragTradeLevels", s.useAltKeyToDragTradeLevels);
            prefs.putBoolean(PREFERENCE_PREFIX+"showOHLC", s.showOhlc);
            prefs.putBoolean(PREFERENCE_PREFIX+"showAskLine", s.showAskLine);
            prefs.putBoolean(PREFERENCE_PREFIX+"showPeriodSeparators", s.showPeriodSeparators);
            prefs.putBoolean(PREFERENCE_PREFIX+"colorPrint", s.colorPrint);
            prefs.putBoolean(PREFERENCE_PREFIX+"saveDeletedChartsToReopen", s.saveDeletedChartsToReopen);
            prefs.putInt(PREFERENCE_PREFIX+"maxBarsInHistory", s.maxBarsInHistory);
            prefs.putInt(PREFERENCE_PREFIX+"maxBarsInChart", s.maxBarsInChart);
            prefs.putBoolean(PREFERENCE_PREFIX+"showPropertiesAfterCreation", s.showPropertiesAfterCreation);
            prefs.putBoolean(PREFERENCE_PREFIX+"selectObjectAfterCreation", s.selectObjectAfterCreation);
            prefs.putBoolean(PREFERENCE_PREFIX+"selectObjectBySingleClick", s.selectObjectBySingleClick);
            prefs.putInt(PREFERENCE_PREFIX+"magnetSensitivity", s.magnetSensitivity);
            // The string fields are written with put, so their stored form is exactly the mode
            // strings set by the Trade tab.
            prefs.put(PREFERENCE_PREFIX+"symbolDefault", s.symbolDefault);
            prefs.put(PREFERENCE_PREFIX+"symbolDefaultValue", s.symbolDefaultValue);
            prefs.put(PREFERENCE_PREFIX+"sizeDefault", s.sizeDefault);
            prefs.putDouble(PREFERENCE_PREFIX+"sizeDefaultValue", s.sizeDefaultValue);
            prefs.put(PREFERENCE_PREFIX+"deviationDefault", s.deviationDefault);
            prefs.putInt(PREFERENCE_PREFIX+"deviationDefaultValue", s.deviationDefaultValue);
            prefs.putBoolean(PREFERENCE_PREFIX+"oneClickTrading", s.oneClickTrading);
            prefs.putBoolean(PREFERENCE_PREFIX+"allowAutomatedTrading", s.allowAutomatedTrading);
            prefs.putBoolean(PREFERENCE_PREFIX+"disableOnAccountChange", s.disableOnAccountChange);
            prefs.putBoolean(PREFERENCE_PREFIX+"disableOnProfileChange", s.disableOnProfileChange);
            prefs.putBoolean(PREFERENCE_PREFIX+"disableOnSymbolChange", s.disableOnSymbolChange);
            prefs.putBoolean(PREFERENCE_PREFIX+"allowDllImports", s.allowDllImports);
            prefs.putBoolean(PREFERENCE_PREFIX+"eventsEnabled", s.eventsEnabled);
            prefs.putBoolean(PREFERENCE_PREFIX+"connectSound", s.connectSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"disconnectSound", s.disconnectSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"emailNotifySound", s.emailNotifySound);
            prefs.putBoolean(PREFERENCE_PREFIX+"timeoutSound", s.timeoutSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"okSound", s.okSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"newsSound", s.newsSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"expertSound", s.expertSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"alertSound", s.alertSound);
            prefs.putBoolean(PREFERENCE_PREFIX+"requoteSound", s.requoteSound);
            // flush pushes the changes to the backing store immediately instead of leaving it to a
            // later automatic sync.
            prefs.flush();
            System.out.println("✅ Options saved");
        } catch (Exception e) { System.err.println("❌ Error saving options: " + e.getMessage()); }
    }

    /**
     * Pushes only the Events tab choices to SoundManager; the chart, object, trade and robot flags
     * are only stored, not applied here.
     */
    private static void applyToService(Settings s) {
        try {
            SoundManager sm = SoundManager.getInstance();
            // The global switch; the per-event flags are still passed on even when it is off.
            sm.setEnabled(s.eventsEnabled);
            sm.setSoundActive("connect", s.connectSound);
            sm.setSoundActive("disconnect", s.disconnectSound);
            sm.setSoundActive("email", s.emailNotifySound);
            sm.setSoundActive("timeout", s.timeoutSound);
            sm.setSoundActive("ok", s.okSound);
            sm.setSoundActive("news", s.newsSound);
            // The expertSound flag maps to the sound name "robot", matching the "Robot" row and
            // its robot.wav preview.
            sm.setSoundActive("robot", s.expertSound);
            sm.setSoundActive("alert", s.alertSound);
            sm.setSoundActive("requote", s.requoteSound);
        } catch (Exception e) { System.err.println("⚠️ " + e.getMessage()); }
        // Printed even when the block above failed and logged an error.
        System.out.println("✅ Settings applied");
    }

    // ═══════════════════════════════════════════════════════════════
    // SETTINGS DATA CLASS
    // ═══════════════════════════════════════════════════════════════

    public static class Settings {
        /**
         * Plain mutable holder with public fields and no validation; every initializer matches the
         * fallback used for the same key in loadSettings, so a fresh object and an empty
         * Preferences node give the same values.
         */
        public boolean keepPersonalSettings = true;
        public boolean enableNews = true;
        public boolean showTradeLevels = true;
        public boolean useAltKeyToDragTradeLevels = false;
        public boolean showOhlc = true;
        public boolean showAskLine = false;
        public boolean showPeriodSeparators = false;
        public boolean colorPrint = false;
        public boolean saveDeletedChartsToReopen = true;
        /**
         * Stored as an int; the charts tab parses typed values with commas removed before
         * assigning here.
         */
        public int maxBarsInHistory = 10000000;
        public int maxBarsInChart = 65000;
        public boolean showPropertiesAfterCreation = false;
        public boolean selectObjectAfterCreation = false;
        public boolean selectObjectBySingleClick = false;
        /**
         * In pixels; the Objects tab offers values from 0 to 30 in steps of 5.
         */
        public int magnetSensitivity = 10;
        /**
         * Written as "Automatic", "LastUsed" or "Default" by the Trade tab.
         */
        public String symbolDefault = "Automatic";
        public String symbolDefaultValue = "";
        /**
         * "LastUsed" or "Default"; sizeDefaultValue is used by the Trade tab only as the value
         * shown and edited next to Default.
         */
        public String sizeDefault = "LastUsed";
        public double sizeDefaultValue = 1.0;
        /**
         * "LastUsed" or "Default", paired with deviationDefaultValue in pips.
         */
        public String deviationDefault = "LastUsed";
        public int deviationDefaultValue = 0;
        public boolean oneClickTrading = true;
        public boolean allowAutomatedTrading = false;
        public boolean disableOnAccountChange = true;
        public boolean disableOnProfileChange = true;
        public boolean disableOnSymbolChange = false;
        public boolean allowDllImports = true;
        /**
         * Master switch for the event sounds; the nine flags below are the per-event choices,
         * matched by name in isSoundEnabled and setSoundEnabled.
         */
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
}
