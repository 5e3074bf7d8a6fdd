/*
 * Shows a modal, tabbed options window and keeps its choices in one mutable AppSettings object.
 * The constructor takes the caller's settings, or loads them from java.util.prefs when none are
 * given, and then buildUI creates six tabs. Each control starts from a field and writes back into
 * it through a listener while the user edits. OK marks the dialog confirmed, stores every field
 * under a prefixed preference key and pushes the event-sound flags to the sound service; Cancel
 * only closes the window. A second modal window, opened from the Server tab, checks a password
 * change and posts it as JSON over HTTP on a background thread.
 */
package com.zalronix.dialog;

import java.util.prefs.Preferences;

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
 * Extends Stage, so a caller can either use the static show helper or construct the dialog and
 * call showAndWait itself. In both cases, getSettings returns the same object the controls edited.
 */
public class OptionsDialog extends Stage {
    
    /**
     * Accent colour shared by the OK and Change buttons, the section headings, the account label
     * and the read-only server field, so changing it restyles all of them together.
     */
    private static final String BS_BLUE = "#1a5fb4";
    private static final String BG_COLOR = "#f5f5f5";
    private static final String TEXT_COLOR = "#000000";
    /**
     * Prepended to every preference key, for example "options.showOHLC". loadSettings and
     * saveSettings must build keys the same way, or saved values would never be read back.
     */
    private static final String PREFS_PREFIX = "options.";
    
    /**
     * Set to true only by the OK handler. Closing with Cancel or the window's close box leaves it
     * false, which show then returns to the caller.
     */
    private boolean confirmed = false;
    /**
     * Display-only values for the Server tab and the password window. apiBaseUrl is kept only as
     * the root for the password-change endpoint.
     */
    private String serverName, loginNumber, apiBaseUrl;
    /**
     * The single object every tab reads its initial state from and every listener writes into.
     * Edits land here immediately, so after Cancel it still holds the user's changes; only saving
     * and applying are skipped.
     */
    private AppSettings settings;
    
    /**
     * Plain mutable holder with public fields and no validation. Each field initializer is also
     * the fallback used by loadSettings, so a changed default must be changed in both places to
     * stay consistent.
     */
    public static class AppSettings {
        // Server
        public boolean keepPersonalSettings = true;
        /**
         * Like the other booleans below, bound one-to-one to a checkbox and stored under the
         * preference key spelled exactly like the field name.
         */
        public boolean enableNews = true;
        // Charts
        public boolean showTradeLevels = true;
        public boolean useAltKeyToDragTradeLevels = false;
        public boolean showOHLC = true;
        public boolean showAskLine = false;
        public boolean showPeriodSeparators = false;
        public boolean colorPrint = false;
        public boolean saveDeletedChartsToReopen = true;
        /**
         * Values come from an editable combo, so any integer the user types is accepted, not only
         * the listed choices. Text that does not parse leaves the previous value in place.
         */
        public int maxBarsInHistory = 10000000;
        /**
         * Same parsing rules as maxBarsInHistory. The initial value 65000 is one of the combo's
         * listed choices.
         */
        public int maxBarsInChart = 65000;
        // Objects
        public boolean showPropertiesAfterCreation = false;
        public boolean selectObjectAfterCreation = false;
        public boolean selectObjectBySingleClick = false;
        /**
         * Chosen from a fixed, non-editable list from 0 to 30 in steps of 5; the Objects tab
         * labels it as pixels.
         */
        public int magnetSensitivity = 10;
        // Trade
        public String symbolDefault = "Automatic";
        /**
         * Only editable while symbolDefault is "Default". Its text is still kept, and saved, when
         * another mode is selected.
         */
        public String symbolDefaultValue = "";
        /**
         * The mode strings used by the Trade tab are "Automatic", "LastUsed" and "Default". For
         * size and deviation, any value other than "Default" is shown as Last used.
         */
        public String sizeDefault = "LastUsed";
        public double sizeDefaultValue = 1.0;
        public String deviationDefault = "LastUsed";
        public int deviationDefaultValue = 0;
        public boolean oneClickTrading = true;
        // Robot
        public boolean allowAutomatedTrading = false;
        public boolean disableOnAccountChange = true;
        public boolean disableOnProfileChange = true;
        public boolean disableOnSymbolChange = false;
        public boolean allowDllImports = true;
        // Events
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
     * A null serverName or loginNumber is replaced by a fixed fallback so the read-only fields
     * never show "null". A null settings object triggers loadSettings, so the dialog always edits
     * a non-null object.
     */
    public OptionsDialog(Window owner, String serverName, String loginNumber, String apiBaseUrl, AppSettings settings) {
        this.serverName = serverName != null ? serverName : "BSI FX";
        this.loginNumber = loginNumber != null ? loginNumber : "";
        this.apiBaseUrl = apiBaseUrl;
        this.settings = settings != null ? settings : loadSettings();
        // Application-modal blocks input to every other window of the app until this one closes.
        // Modality, style and owner must all be set before the stage is first shown.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        if (owner != null) initOwner(owner);
        setTitle("Options");
        setResizable(false);
        setMinWidth(540); setMinHeight(470);
        // If the icon resource is missing or cannot be decoded, the exception is swallowed and the
        // window opens without an icon.
        try { getIcons().add(new Image(getClass().getResourceAsStream("/icons/settings.png"))); } catch (Exception e) {}
        // The UI is built last because every tab reads settings, serverName and loginNumber, which
        // are assigned above.
        buildUI();
    }
    /**
     * Blocks in showAndWait until the window closes, then reports whether OK was pressed. The
     * edited values are not returned here; the caller reads them from the settings object it
     * passed in.
     */
    public static boolean show(Window owner, String serverName, String loginNumber, String apiBaseUrl, AppSettings settings) {
        OptionsDialog dlg = new OptionsDialog(owner, serverName, loginNumber, apiBaseUrl, settings);
        dlg.showAndWait();
        return dlg.confirmed;
    }
    /**
     * Returns the live object the controls wrote into. This is the object the caller passed in, or
     * a freshly loaded one when null was passed.
     */
    public AppSettings getSettings() { return settings; }
    
    private void buildUI() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + BG_COLOR + ";");
        TabPane tabPane = new TabPane();
        // UNAVAILABLE removes the close buttons from the tabs, so all six tabs stay present for
        // the dialog's lifetime.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + BG_COLOR + "; -fx-font-size: 12px;");
        // The array order here sets the tab order from left to right. Each builder reads settings
        // when it is called, so settings must already be assigned.
        tabPane.getTabs().addAll(buildServerTab(), buildChartsTab(), buildObjectsTab(), buildTradeTab(), buildRobotTab(), buildEventsTab());
        root.setCenter(tabPane);
        root.setBottom(createButtonBar());
        // The scene size matches the minimum size set in the constructor, and the window is not
        // resizable, so the layout is designed for exactly 540 by 470.
        setScene(new Scene(root, 540, 470));
    }
    
    private HBox createButtonBar() {
        HBox bar = new HBox(10); bar.setPadding(new Insets(12)); bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setStyle("-fx-background-color: " + BG_COLOR + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");
        Button okBtn = new Button("OK"); okBtn.setPrefWidth(85);
        okBtn.setStyle("-fx-background-color: " + BS_BLUE + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 20; -fx-cursor: hand;");
        // Saves before applying, so stored preferences are written even if pushing the values to
        // the sound service fails. Neither step reverses the other, and the window closes
        // afterwards in every case.
        okBtn.setOnAction(e -> { confirmed = true; saveSettings(settings); applySettings(settings); close(); });
        Button cancelBtn = new Button("Cancel"); cancelBtn.setPrefWidth(85);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + "; -fx-padding: 6 20; -fx-cursor: hand;");
        // Resets confirmed to false and closes. It does not restore any field the listeners
        // already changed.
        cancelBtn.setOnAction(e -> { confirmed = false; close(); });
        bar.getChildren().addAll(okBtn, cancelBtn);
        return bar;
    }
    
    // ==================== SERVER TAB ====================
    private Tab buildServerTab() {
        Tab tab = new Tab("Server"); VBox content = new VBox(12); content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        // The server name is shown in a non-editable, highlighted field; its width of 320 matches
        // the combined width of the login row below.
        HBox serverBox = createLabelFieldRow("Server:", serverName, false, 320);
        
        HBox cb = new HBox(10); cb.setAlignment(Pos.CENTER_LEFT);
        Label loginLabel = createLabel("Login:"); loginLabel.setPrefWidth(70);
        // The login number is shown read-only; the only account action on this tab is the Change
        // button.
        TextField loginField = new TextField(loginNumber); loginField.setEditable(false); loginField.setPrefWidth(120);
        loginField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + TEXT_COLOR + ";");
        Label pwdLabel = createLabel("Password:");
        // Filled with fixed mask characters and made non-editable, so it never holds or shows the
        // real password.
        PasswordField pwdField = new PasswordField(); pwdField.setText("••••••••"); pwdField.setEditable(false); pwdField.setPrefWidth(90);
        pwdField.setStyle("-fx-background-color: #e8e8e8;");
        Button changeBtn = new Button("Change"); changeBtn.setStyle("-fx-background-color: " + BS_BLUE + "; -fx-text-fill: white; -fx-font-size: 11px; -fx-padding: 4 12; -fx-cursor: hand;");
        // Opens a nested modal window owned by this dialog. The handler returns only after that
        // window is closed.
        changeBtn.setOnAction(e -> { showChangePasswordDialog(); });
        cb.getChildren().addAll(loginLabel, loginField, pwdLabel, pwdField, changeBtn);
        
        Separator sep = new Separator(); sep.setPadding(new Insets(5, 0, 5, 0));
        
        CheckBox keepCheck = createCheckBox("Keep personal settings and data at startup", settings.keepPersonalSettings);
        // Every checkbox on every tab follows this pattern: the initial state comes from the
        // field, and the listener copies each later change straight back into the same field.
        keepCheck.selectedProperty().addListener((o,v,n) -> settings.keepPersonalSettings = n);
        Label keepDesc = new Label("Saves charts, indicators, drawing tools, Market Watch, and window positions");
        keepDesc.setStyle("-fx-text-fill: #888; -fx-font-size: 10px; -fx-padding: 0 0 0 25;");
        
        CheckBox newsCheck = createCheckBox("Enable news", settings.enableNews);
        newsCheck.selectedProperty().addListener((o,v,n) -> settings.enableNews = n);
        
        content.getChildren().addAll(serverBox, cb, sep, keepCheck, keepDesc, newsCheck);
        tab.setContent(content); return tab;
    }
    
    // ==================== CHANGE PASSWORD DIALOG ====================
    private void showChangePasswordDialog() {
        // A plain Stage rather than a subclass. All of its state lives in local controls captured
        // by the button handlers below.
        Stage dlg = new Stage();
        dlg.initModality(Modality.APPLICATION_MODAL);
        // Owned by the options dialog, so it stays above the options dialog and is centred on it
        // rather than on the main window.
        dlg.initOwner(this);
        dlg.initStyle(StageStyle.DECORATED);
        dlg.setTitle("Change Password");
        dlg.setResizable(false);
        
        VBox content = new VBox(12);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        // Account
        HBox accBox = new HBox(10); accBox.setAlignment(Pos.CENTER_LEFT);
        Label accLabel = createLabel("Account:"); accLabel.setPrefWidth(120);
        Label accValue = new Label(loginNumber);
        accValue.setStyle("-fx-font-weight: bold; -fx-text-fill: " + BS_BLUE + ";");
        accBox.getChildren().addAll(accLabel, accValue);
        
        // Password type
        HBox typeBox = new HBox(10); typeBox.setAlignment(Pos.CENTER_LEFT);
        Label typeLabel = createLabel("Change:"); typeLabel.setPrefWidth(120);
        // The two radio buttons share one group, so exactly one of them is selected. Master starts
        // selected, so isMaster below is always defined.
        ToggleGroup typeGroup = new ToggleGroup();
        RadioButton masterRadio = new RadioButton("Master password");
        masterRadio.setToggleGroup(typeGroup); masterRadio.setSelected(true);
        masterRadio.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
        RadioButton investorRadio = new RadioButton("Investor (read-only)");
        investorRadio.setToggleGroup(typeGroup);
        investorRadio.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
        typeBox.getChildren().addAll(typeLabel, masterRadio, investorRadio);
        
        Separator sep = new Separator();
        
        // Current password
        HBox curBox = new HBox(10); curBox.setAlignment(Pos.CENTER_LEFT);
        Label curLabel = createLabel("Current Password:"); curLabel.setPrefWidth(120);
        PasswordField curField = new PasswordField(); curField.setPrefWidth(250);
        curBox.getChildren().addAll(curLabel, curField);
        
        // New password
        HBox newBox = new HBox(10); newBox.setAlignment(Pos.CENTER_LEFT);
        Label newLabel = createLabel("New Password:"); newLabel.setPrefWidth(120);
        PasswordField newField = new PasswordField(); newField.setPrefWidth(250);
        newBox.getChildren().addAll(newLabel, newField);
        
        // Confirm
        HBox confBox = new HBox(10); confBox.setAlignment(Pos.CENTER_LEFT);
        Label confLabel = createLabel("Confirm:"); confLabel.setPrefWidth(120);
        PasswordField confField = new PasswordField(); confField.setPrefWidth(250);
        confBox.getChildren().addAll(confLabel, confField);
        
        // Starts empty and is reused for validation errors, progress text and the final result.
        // Each use sets both the text and the colour.
        Label statusLabel = new Label("");
        statusLabel.setStyle("-fx-font-size: 11px;");
        
        // Buttons
        HBox btnBox = new HBox(10); btnBox.setAlignment(Pos.CENTER_RIGHT);
        btnBox.setPadding(new Insets(10, 0, 0, 0));
        
        Button changeBtn = new Button("Change");
        changeBtn.setPrefWidth(85);
        changeBtn.setStyle("-fx-background-color: " + BS_BLUE + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;");
        // The checks run in a fixed order and stop at the first failure: empty fields, then
        // length, then matching. For example, new "abc" with confirm "abd" reports the length
        // error, not the mismatch.
        changeBtn.setOnAction(e -> {
            String currentPwd = curField.getText();
            String newPwd = newField.getText();
            String confirmPwd = confField.getText();
            
            // getText on a PasswordField returns an empty string rather than null when nothing was
            // typed, so isEmpty is enough here.
            if (currentPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty()) {
                statusLabel.setText("⚠ All fields are required");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            // Counts characters in the Java string, so "12345" fails and "123456" passes; there
            // are no other strength rules.
            if (newPwd.length() < 6) {
                statusLabel.setText("⚠ New password must be at least 6 characters");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            if (!newPwd.equals(confirmPwd)) {
                statusLabel.setText("⚠ New passwords do not match");
                statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                return;
            }
            
            // Read on the FX thread before the worker starts, because JavaFX controls should only
            // be touched on that thread. The worker only uses captured strings.
            boolean isMaster = masterRadio.isSelected();
            statusLabel.setText("Changing password...");
            statusLabel.setStyle("-fx-text-fill: #333; -fx-font-size: 11px;");
            
            // The request runs off the FX thread, so the dialog stays responsive and shows the
            // "Changing password..." text; the result comes back through Platform.runLater.
            // Connect and read each have a 10 s timeout.
            Thread worker = new Thread(() -> {
                // Runs entirely on the worker thread. Any failure, including a missing URL, a
                // timeout or a non-2xx status, comes back as false instead of an exception.
                boolean success = sendChangePasswordRequest(apiBaseUrl, loginNumber, currentPwd, newPwd, isMaster ? "master" : "investor");
                // Controls may only be changed on the FX thread, so the label and sound updates
                // are posted back to it. The dialog stays open after success so the user can read
                // the result.
                javafx.application.Platform.runLater(() -> {
                    if (success) {
                        statusLabel.setText("✅ Password changed successfully!");
                        statusLabel.setStyle("-fx-text-fill: #008000; -fx-font-size: 11px;");
                        // Sound failures are ignored so that a missing or broken audio setup
                        // cannot hide the status text that was already set.
                        try { com.zalronix.service.SoundManager.getInstance().playOkSound(); } catch (Exception ignored) {}
                    } else {
                        statusLabel.setText("❌ Failed. Check current password.");
                        statusLabel.setStyle("-fx-text-fill: #CC0000; -fx-font-size: 11px;");
                        try { com.zalronix.service.SoundManager.getInstance().playErrorSound(); } catch (Exception ignored) {}
                    }
                });
            }, "ChangePassword");
            // A daemon thread does not keep the JVM alive, so exiting the application is not
            // delayed by a pending request.
            worker.setDaemon(true);
            worker.start();
        });
        
        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(85);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + "; -fx-cursor: hand;");
        // Closes only this window. A request already running keeps going, and its runLater update
        // then targets a label that is no longer visible.
        cancelBtn.setOnAction(e -> dlg.close());
        
        btnBox.getChildren().addAll(changeBtn, cancelBtn);
        
        content.getChildren().addAll(accBox, typeBox, sep, curBox, newBox, confBox, statusLabel, btnBox);
        dlg.setScene(new Scene(content, 420, 320));
        // Blocks the Change button handler of the options dialog until this window closes, because
        // of the nested event loop that showAndWait starts.
        dlg.showAndWait();
    }
    
    /**
     * Static and free of UI code so it can run on a worker thread. It returns true only when the
     * server answers with a 2xx status; every other outcome is logged and reported as false.
     */
    private static boolean sendChangePasswordRequest(String apiBaseUrl, String accountNumber, String currentPwd, String newPwd, String passwordType) {
        try {
            // Without a base URL there is no endpoint to build, so the method fails fast without
            // opening a connection.
            if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
                System.err.println("❌ No API base URL for change password");
                return false;
            }
            
            // Plain concatenation: a base URL that ends with a slash produces a double slash
            // before "api".
            String endpoint = apiBaseUrl + "/api/account/change-password";
            
            // The JSON is assembled by hand; only the two password values go through escapeJson.
            // passwordType is always one of the two fixed words chosen by the caller.
            String json = "{\"accountNumber\":\"" + accountNumber + "\","
                    + "\"currentPassword\":\"" + escapeJson(currentPwd) + "\","
                    + "\"newPassword\":\"" + escapeJson(newPwd) + "\","
                    + "\"passwordType\":\"" + passwordType + "\"}";
            
            System.out.println("🔐 Sending change password request to: " + endpoint);
            
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                    new java.net.URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // Must be true before getOutputStream, otherwise HttpURLConnection refuses to open a
            // request body.
            conn.setDoOutput(true);
            // Both limits are in milliseconds. When either expires, an exception is thrown, caught
            // below and turned into false.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            byte[] data = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // Try-with-resources closes the stream after writing, which ends the request body
            // before the response code is read.
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            
            // For HttpURLConnection, getResponseCode sends the request if needed and returns 4xx
            // and 5xx codes as numbers rather than throwing, so a rejected password arrives here
            // as a status code.
            int regRsp = conn.getResponseCode();
            System.out.println("🔐 Response code: " + regRsp);
            // Only the status line is used, so the response body is never read before the
            // connection is released.
            conn.disconnect();
            
            // Accepts the whole 2xx range: 200 and 204 count as success, 302 and 401 do not.
            return regRsp >= 200 && regRsp < 300;
        } catch (Exception e) {
            // Covers a malformed URL, connection refusal, timeouts and I/O errors; only the
            // exception message is logged.
            System.err.println("❌ Change password failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * A null value becomes an empty string. Backslashes are doubled first so the backslashes added
     * for quotes are not doubled again: input \" becomes \\" and then \\\".
     */
    private static String escapeJson(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    // ==================== CHARTS TAB ====================
    private Tab buildChartsTab() {
        Tab tab = new Tab("Charts");
        VBox content = new VBox(10); content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        CheckBox tradeLevels = createCheckBox("Show trade levels", settings.showTradeLevels);
        tradeLevels.selectedProperty().addListener((o,v,n) -> settings.showTradeLevels = n);
        
        CheckBox altDrag = createCheckBox("Use 'Alt' key to drag trade levels", settings.useAltKeyToDragTradeLevels);
        // The left indent shows this option as belonging to Show trade levels. It is not disabled
        // when that box is cleared, unlike the Robot sub-options.
        altDrag.setPadding(new Insets(0, 0, 0, 20));
        altDrag.selectedProperty().addListener((o,v,n) -> settings.useAltKeyToDragTradeLevels = n);
        
        CheckBox ohlc = createCheckBox("Show OHLC", settings.showOHLC);
        ohlc.selectedProperty().addListener((o,v,n) -> settings.showOHLC = n);
        
        CheckBox askLine = createCheckBox("Show ask line", settings.showAskLine);
        askLine.selectedProperty().addListener((o,v,n) -> settings.showAskLine = n);
        
        CheckBox periodSep = createCheckBox("Show period separators", settings.showPeriodSeparators);
        periodSep.selectedProperty().addListener((o,v,n) -> settings.showPeriodSeparators = n);
        
        CheckBox colorPrint = createCheckBox("Color print", settings.colorPrint);
        colorPrint.selectedProperty().addListener((o,v,n) -> settings.colorPrint = n);
        
        CheckBox saveDeleted = createCheckBox("Save deleted charts to reopen", settings.saveDeletedChartsToReopen);
        saveDeleted.selectedProperty().addListener((o,v,n) -> settings.saveDeletedChartsToReopen = n);
        
        Separator sep = new Separator();
        
        HBox barsRow = new HBox(15); barsRow.setAlignment(Pos.CENTER_LEFT);
        // Editable, so the combo's value can be any typed text. The current value is converted to
        // a string even if it is not one of the listed items.
        ComboBox<String> histCombo = createCombo(new String[]{"50000","100000","500000","1000000","5000000","10000000"}, String.valueOf(settings.maxBarsInHistory), true, 120);
        // Thousands separators are removed before parsing, so "1,000,000" is stored as 1000000.
        // Non-numeric text, or a number above Integer.MAX_VALUE such as "3000000000", throws, and
        // the previous value is kept.
        histCombo.valueProperty().addListener((o,v,n) -> { try { settings.maxBarsInHistory = Integer.parseInt(n.replace(",","")); } catch(Exception e) {} });
        ComboBox<String> chartCombo = createCombo(new String[]{"5000","10000","25000","50000","65000","100000"}, String.valueOf(settings.maxBarsInChart), true, 120);
        // Same parsing as the history combo, but without any link between the two values: the
        // chart maximum may be set above the history maximum.
        chartCombo.valueProperty().addListener((o,v,n) -> { try { settings.maxBarsInChart = Integer.parseInt(n.replace(",","")); } catch(Exception e) {} });
        barsRow.getChildren().addAll(createLabel("Max bars in history:"), histCombo, createLabel("Max bars in chart:"), chartCombo);
        
        content.getChildren().addAll(tradeLevels, altDrag, ohlc, askLine, periodSep, colorPrint, saveDeleted, sep, barsRow);
        tab.setContent(content); return tab;
    }
    
    // ==================== OBJECTS TAB ====================
    private Tab buildObjectsTab() {
        Tab tab = new Tab("Objects");
        VBox content = new VBox(12); content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        CheckBox showProps = createCheckBox("Show properties after creation", settings.showPropertiesAfterCreation);
        showProps.selectedProperty().addListener((o,v,n) -> settings.showPropertiesAfterCreation = n);
        
        CheckBox selectAfter = createCheckBox("Select object after creation", settings.selectObjectAfterCreation);
        selectAfter.selectedProperty().addListener((o,v,n) -> settings.selectObjectAfterCreation = n);
        
        CheckBox singleClick = createCheckBox("Select object by single mouse click", settings.selectObjectBySingleClick);
        singleClick.selectedProperty().addListener((o,v,n) -> settings.selectObjectBySingleClick = n);
        
        Separator sep = new Separator();
        
        HBox magnetRow = new HBox(10); magnetRow.setAlignment(Pos.CENTER_LEFT);
        // Not editable, so the value is always one of the listed strings. A stored value outside
        // the list, such as 12, is still shown as the initial selection.
        ComboBox<String> magnetCombo = createCombo(new String[]{"0","5","10","15","20","25","30"}, String.valueOf(settings.magnetSensitivity), false, 80);
        // With a fixed list, the parse only fails if the value is null, in which case the previous
        // sensitivity is kept.
        magnetCombo.valueProperty().addListener((o,v,n) -> { try { settings.magnetSensitivity = Integer.parseInt(n); } catch(Exception e) {} });
        magnetRow.getChildren().addAll(createLabel("Magnet sensitivity"), magnetCombo, createLabel("pixels"));
        
        content.getChildren().addAll(showProps, selectAfter, singleClick, sep, magnetRow);
        tab.setContent(content); return tab;
    }
    
    // ==================== TRADE TAB ====================
    private Tab buildTradeTab() {
        Tab tab = new Tab("Trade");
        VBox content = new VBox(15); content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        // Symbol by default
        Label symLabel = createSectionLabel("Symbol by default:");
        // All three radio buttons share this group so exactly one mode is active; the text field
        // belongs to the Default choice only.
        ToggleGroup symGroup = new ToggleGroup();
        RadioButton symAuto = createRadio("Automatic", symGroup);
        RadioButton symLast = createRadio("Last used", symGroup);
        RadioButton symDef = createRadio("Default", symGroup);
        TextField symDefField = new TextField(settings.symbolDefaultValue); symDefField.setPrefWidth(120);
        // The field is enabled only when the stored mode is exactly "Default"; the comparison is
        // case-sensitive.
        symDefField.setDisable(!"Default".equals(settings.symbolDefault));
        HBox symDefRow = new HBox(10, symDef, symDefField); symDefRow.setAlignment(Pos.CENTER_LEFT);
        
        // Any string other than "LastUsed" or "Default" falls to the default branch and selects
        // Automatic. The radio selection is set before the listener below is added, so this
        // initial selection does not write back to settings.
        switch (settings.symbolDefault) {
            case "LastUsed" -> symLast.setSelected(true);
            case "Default" -> symDef.setSelected(true);
            default -> symAuto.setSelected(true);
        }
        // Each radio choice both records the mode string and switches the text field on or off,
        // keeping the field's enabled state in step with the selection.
        symGroup.selectedToggleProperty().addListener((o,ov,nv) -> {
            if (nv == symAuto) { settings.symbolDefault = "Automatic"; symDefField.setDisable(true); }
            else if (nv == symLast) { settings.symbolDefault = "LastUsed"; symDefField.setDisable(true); }
            else { settings.symbolDefault = "Default"; symDefField.setDisable(false); }
        });
        // Records every keystroke, even while the field is disabled, so the typed symbol survives
        // switching modes back and forth.
        symDefField.textProperty().addListener((o,v,n) -> settings.symbolDefaultValue = n);
        
        // Size by default
        Label sizeLabel = createSectionLabel("Size by default:");
        ToggleGroup sizeGroup = new ToggleGroup();
        RadioButton sizeLast = createRadio("Last used", sizeGroup);
        RadioButton sizeDef = createRadio("Default", sizeGroup);
        // The stored double is shown with two decimals, so 1.0 appears as "1.00" and matches a
        // listed item; 0.125 would appear as "0.13".
        ComboBox<String> sizeDefCombo = createCombo(new String[]{"0.01","0.05","0.10","0.50","1.00","2.00","5.00","10.00"}, String.format("%.2f", settings.sizeDefaultValue), true, 100);
        // Like the symbol field, the combo is usable only while the size mode is exactly
        // "Default".
        sizeDefCombo.setDisable(!"Default".equals(settings.sizeDefault));
        // Parses any typed decimal; invalid text leaves the previous value unchanged.
        sizeDefCombo.valueProperty().addListener((o,v,n) -> { try { settings.sizeDefaultValue = Double.parseDouble(n); } catch(Exception e) {} });
        HBox sizeDefRow = new HBox(10, sizeDef, sizeDefCombo); sizeDefRow.setAlignment(Pos.CENTER_LEFT);
        // Two-way choice: anything that is not "Default", including unknown strings, shows Last
        // used. The stored string is only rewritten once the user changes the selection.
        if ("Default".equals(settings.sizeDefault)) sizeDef.setSelected(true); else sizeLast.setSelected(true);
        // Only two radio buttons exist, so anything other than Last used must be Default.
        sizeGroup.selectedToggleProperty().addListener((o,ov,nv) -> {
            if (nv == sizeLast) { settings.sizeDefault = "LastUsed"; sizeDefCombo.setDisable(true); }
            else { settings.sizeDefault = "Default"; sizeDefCombo.setDisable(false); }
        });
        
        // Deviation by default
        Label devLabel = createSectionLabel("Deviation by default:");
        ToggleGroup devGroup = new ToggleGroup();
        RadioButton devLast = createRadio("Last used", devGroup);
        RadioButton devDef = createRadio("Default", devGroup);
        // Editable, so whole numbers outside the listed steps can be typed in; the row's trailing
        // label reads pips.
        ComboBox<String> devDefCombo = createCombo(new String[]{"0","1","2","3","5","10","20","50"}, String.valueOf(settings.deviationDefaultValue), true, 100);
        devDefCombo.setDisable(!"Default".equals(settings.deviationDefault));
        // Integer parsing only: "2.5" throws and is ignored, so the previous deviation stays.
        devDefCombo.valueProperty().addListener((o,v,n) -> { try { settings.deviationDefaultValue = Integer.parseInt(n); } catch(Exception e) {} });
        HBox devDefRow = new HBox(10, devDef, devDefCombo, createLabel("pips")); devDefRow.setAlignment(Pos.CENTER_LEFT);
        // Same selection rule as size: only the exact string "Default" selects the Default radio
        // button.
        if ("Default".equals(settings.deviationDefault)) devDef.setSelected(true); else devLast.setSelected(true);
        devGroup.selectedToggleProperty().addListener((o,ov,nv) -> {
            if (nv == devLast) { settings.deviationDefault = "LastUsed"; devDefCombo.setDisable(true); }
            else { settings.deviationDefault = "Default"; devDefCombo.setDisable(false); }
        });
        
        Separator sep = new Separator();
        // This style replaces the one set by createCheckBox, adding bold while keeping the same
        // text colour.
        CheckBox oneClick = createCheckBox("One Click Trading", settings.oneClickTrading);
        oneClick.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        oneClick.selectedProperty().addListener((o,v,n) -> settings.oneClickTrading = n);
        
        content.getChildren().addAll(symLabel, symAuto, symLast, symDefRow, sizeLabel, sizeLast, sizeDefRow, devLabel, devLast, devDefRow, sep, oneClick);
        tab.setContent(content); return tab;
    }
    
    // ==================== ROBOT TAB ====================
    private Tab buildRobotTab() {
        Tab tab = new Tab("Robot");
        VBox content = new VBox(10); content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        CheckBox allowAuto = createCheckBox("Allow automated trading", settings.allowAutomatedTrading);
        allowAuto.selectedProperty().addListener((o,v,n) -> settings.allowAutomatedTrading = n);
        
        CheckBox disAcc = createCheckBox("Disable automated trading when the account has been changed", settings.disableOnAccountChange);
        disAcc.setPadding(new Insets(0, 0, 0, 25));
        disAcc.selectedProperty().addListener((o,v,n) -> settings.disableOnAccountChange = n);
        // The binding keeps the three sub-options greyed out whenever automated trading is off.
        // Their checked state and stored values are kept, not cleared.
        disAcc.disableProperty().bind(allowAuto.selectedProperty().not());
        
        CheckBox disProf = createCheckBox("Disable automated trading when the profile has been changed", settings.disableOnProfileChange);
        disProf.setPadding(new Insets(0, 0, 0, 25));
        disProf.selectedProperty().addListener((o,v,n) -> settings.disableOnProfileChange = n);
        disProf.disableProperty().bind(allowAuto.selectedProperty().not());
        
        CheckBox disSym = createCheckBox("Disable automated trading when the chart's symbol or period has been changed", settings.disableOnSymbolChange);
        // Wrapping lets the long label fit within the dialog's fixed width instead of being cut
        // off.
        disSym.setPadding(new Insets(0, 0, 0, 25)); disSym.setWrapText(true);
        disSym.selectedProperty().addListener((o,v,n) -> settings.disableOnSymbolChange = n);
        disSym.disableProperty().bind(allowAuto.selectedProperty().not());
        
        Separator sep = new Separator();
        
        CheckBox allowDll = createCheckBox("Allow DLL imports (potentially dangerous, enable only for trusted applications)", settings.allowDllImports);
        allowDll.setWrapText(true);
        allowDll.selectedProperty().addListener((o,v,n) -> settings.allowDllImports = n);
        
        content.getChildren().addAll(allowAuto, disAcc, disProf, disSym, sep, allowDll);
        tab.setContent(content); return tab;
    }
    
    // ==================== EVENTS TAB ====================
    private Tab buildEventsTab() {
        Tab tab = new Tab("Events");
        VBox content = new VBox(10); content.setPadding(new Insets(15));
        content.setStyle("-fx-background-color: " + BG_COLOR + ";");
        
        // The master switch for the whole Events grid; its effect on the per-event checkboxes is
        // wired after the grid is built.
        CheckBox enable = createCheckBox("Enable", settings.eventsEnabled);
        enable.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        enable.selectedProperty().addListener((o,v,n) -> settings.eventsEnabled = n);
        
        GridPane grid = new GridPane();
        grid.setHgap(15); grid.setVgap(4); grid.setPadding(new Insets(8));
        grid.setStyle("-fx-background-color: white; -fx-border-color: #ccc; -fx-border-width: 1; -fx-border-radius: 3;");
        
        // Header
        Label hdrEvent = new Label("Event"); hdrEvent.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";"); hdrEvent.setPrefWidth(140);
        Label hdrAction = new Label("Action"); hdrAction.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";"); hdrAction.setPrefWidth(130);
        // Row 0 holds the headers over columns 1 and 2; column 0 (bell) and column 3 (test button)
        // have no header.
        grid.add(hdrEvent, 1, 0); grid.add(hdrAction, 2, 0);
        // The separator spans all four columns in row 1, which is why event rows start at row 2.
        grid.add(new Separator(), 0, 1, 4, 1);
        
        // Event rows: name, default sound, settings key
        String[][] evts = {
            {"Connect", "connect.wav", "connectSound"},
            {"Disconnect", "disconnect.wav", "disconnectSound"},
            {"Email Notify", "notify.wav", "emailNotifySound"},
            {"Timeout", "error.wav", "timeoutSound"},
            {"Ok", "ok.wav", "okSound"},
            {"News", "news.wav", "newsSound"},
            {"Robot", "robot.wav", "expertSound"},
            {"Alert", "alert.wav", "alertSound"},
            {"Requote", "error.wav", "requoteSound"}
        };
        
        // Collected so the master Enable switch can disable and re-enable every per-event checkbox
        // together.
        CheckBox[] eventChecks = new CheckBox[evts.length];
        
        for (int i = 0; i < evts.length; i++) {
            // Shifted by two past the header and separator rows: the first event, Connect, goes to
            // row 2 and the ninth, Requote, to row 10.
            int row = i + 2;
            String eventName = evts[i][0];
            String soundFile = evts[i][1];
            String settingKey = evts[i][2];
            
            Label bell = new Label("🔔"); bell.setStyle("-fx-font-size: 14px;");
            
            CheckBox check = new CheckBox(eventName);
            // Reads the field through the key in the third column. That key must match a case in
            // getEventEnabled, or the box always starts checked.
            check.setSelected(getEventEnabled(settingKey));
            check.setPrefWidth(140); check.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
            // Captures this row's settingKey, so each checkbox writes only its own field through
            // setEventEnabled.
            check.selectedProperty().addListener((o,v,n) -> setEventEnabled(settingKey, n));
            eventChecks[i] = check;
            
            Label fileLabel = new Label(soundFile);
            fileLabel.setStyle("-fx-text-fill: #555;");
            fileLabel.setPrefWidth(130);
            
            // Test button: plays the event's sound
            Button testBtn = new Button("▶");
            testBtn.setStyle("-fx-font-size: 10px; -fx-padding: 2 8; -fx-cursor: hand; -fx-background-color: " + BS_BLUE + "; -fx-text-fill: white;");
            testBtn.setTooltip(new Tooltip("Play " + soundFile));
            testBtn.setOnAction(e -> {
                try {
                    // Strips the extension to get the sound name, for example "notify.wav" becomes
                    // "notify". Timeout and Requote both play "error".
                    String name = soundFile.replace(".wav", "");
                    com.zalronix.service.SoundManager.getInstance().playSound(name);
                } catch (Exception ex) {
                    // Any failure to play is reduced to a log line naming the file, so the button
                    // press never propagates an exception.
                    System.err.println("⚠️ " + soundFile);
                }
            });
            
            grid.add(bell, 0, row);
            grid.add(check, 1, row);
            grid.add(fileLabel, 2, row);
            grid.add(testBtn, 3, row);
        }
        
        // Enable master toggle
        enable.selectedProperty().addListener((o,v,n) -> {
            for (CheckBox c : eventChecks) c.setDisable(!n);
            // Dims the whole grid so the disabled state is visible. The test buttons stay
            // clickable because only the checkboxes are disabled.
            grid.setOpacity(n ? 1.0 : 0.5);
        });
        // The listener above only fires on a change, so the initial off state has to be applied
        // once by hand here.
        if (!settings.eventsEnabled) { for (CheckBox c : eventChecks) c.setDisable(true); grid.setOpacity(0.5); }
        
        content.getChildren().addAll(enable, grid);
        tab.setContent(content); return tab;
    }
    
    /**
     * Maps the string keys used in the event table to AppSettings fields. Unknown keys report true
     * instead of failing.
     */
    private boolean getEventEnabled(String key) {
        return switch (key) {
            case "connectSound" -> settings.connectSound;
            case "disconnectSound" -> settings.disconnectSound;
            case "emailNotifySound" -> settings.emailNotifySound;
            case "timeoutSound" -> settings.timeoutSound;
            case "okSound" -> settings.okSound;
            case "newsSound" -> settings.newsSound;
            case "expertSound" -> settings.expertSound;
            case "alertSound" -> settings.alertSound;
            case "requoteSound" -> settings.requoteSound;
            default -> true;
        };
    }
    
    /**
     * Write side of the same mapping. Unknown keys are ignored, so a misspelled key in the event
     * table silently stores nothing.
     */
    private void setEventEnabled(String key, boolean enabled) {
        switch (key) {
            case "connectSound" -> settings.connectSound = enabled;
            case "disconnectSound" -> settings.disconnectSound = enabled;
            case "emailNotifySound" -> settings.emailNotifySound = enabled;
            case "timeoutSound" -> settings.timeoutSound = enabled;
            case "okSound" -> settings.okSound = enabled;
            case "newsSound" -> settings.newsSound = enabled;
            case "expertSound" -> settings.expertSound = enabled;
            case "alertSound" -> settings.alertSound = enabled;
            case "requoteSound" -> settings.requoteSound = enabled;
        }
    }
    
    // ==================== HELPERS ====================
    private Label createLabel(String text) {
        // Every label made here shares the same colour and 12px size; callers set widths
        // themselves for column alignment.
        Label l = new Label(text); l.setStyle("-fx-text-fill: " + TEXT_COLOR + "; -fx-font-size: 12px;"); return l;
    }
    private Label createSectionLabel(String text) {
        Label l = new Label(text); l.setStyle("-fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: " + BS_BLUE + ";"); return l;
    }
    /**
     * Sets the selection before returning, so callers can attach listeners afterwards without
     * being called for the initial value.
     */
    private CheckBox createCheckBox(String text, boolean sel) {
        CheckBox cb = new CheckBox(text); cb.setSelected(sel); cb.setStyle("-fx-text-fill: " + TEXT_COLOR + ";"); return cb;
    }
    private RadioButton createRadio(String text, ToggleGroup group) {
        RadioButton rb = new RadioButton(text); rb.setToggleGroup(group); rb.setStyle("-fx-text-fill: " + TEXT_COLOR + ";"); return rb;
    }
    /**
     * The initial value is set before editability and before the caller adds listeners, so filling
     * in the combo never triggers a write to settings.
     */
    private ComboBox<String> createCombo(String[] items, String sel, boolean editable, double width) {
        ComboBox<String> cb = new ComboBox<>();
        cb.getItems().addAll(items); cb.setValue(sel); cb.setEditable(editable); cb.setPrefWidth(width);
        return cb;
    }
    /**
     * Only used read-only in this dialog. The highlighted style applies only when editable is
     * false; an editable field keeps the default look.
     */
    private HBox createLabelFieldRow(String label, String value, boolean editable, double fieldWidth) {
        HBox row = new HBox(10); row.setAlignment(Pos.CENTER_LEFT);
        Label l = createLabel(label); l.setPrefWidth(70);
        TextField tf = new TextField(value); tf.setEditable(editable); tf.setPrefWidth(fieldWidth);
        if (!editable) tf.setStyle("-fx-background-color: #d0dfff; -fx-border-color: " + BS_BLUE + "; -fx-border-radius: 3; -fx-text-fill: " + TEXT_COLOR + "; -fx-font-weight: bold;");
        row.getChildren().addAll(l, tf); return row;
    }
    
    // ==================== PERSISTENCE ====================
    public static AppSettings loadSettings() {
        AppSettings s = new AppSettings();
        try {
            // Uses the per-user preferences node for this class's package. saveSettings writes to
            // the same node, so both must use the same class.
            Preferences prefs = Preferences.userNodeForPackage(OptionsDialog.class);
            s.keepPersonalSettings = prefs.getBoolean(PREFS_PREFIX + "keepPersonalSettings", true);
            s.enableNews = prefs.getBoolean(PREFS_PREFIX + "enableNews", true);
            s.showTradeLevels = prefs.getBoolean(PREFS_PREFIX + "showTradeLevels", true);
            s.useAltKeyToDragTradeLevels = prefs.getBoolean(PREFS_PREFIX + "useAltKeyToDragTradeLevels", false);
            s.showOHLC = prefs.getBoolean(PREFS_PREFIX + "showOHLC", true);
            s.showAskLine = prefs.getBoolean(PREFS_PREFIX + "showAskLine", false);
            s.showPeriodSeparators = prefs.getBoolean(PREFS_PREFIX + "showPeriodSeparators", false);
            s.colorPrint = prefs.getBoolean(PREFS_PREFIX + "colorPrint", false);
            s.saveDeletedChartsToReopen = prefs.getBoolean(PREFS_PREFIX + "saveDeletedChartsToReopen", true);
            // Preferences.getInt returns the given default when the key is missing or its stored
            // text is not a valid integer, so a damaged value falls back to 10000000.
            s.maxBarsInHistory = prefs.getInt(PREFS_PREFIX + "maxBarsInHistory", 10000000);
            s.maxBarsInChart = prefs.getInt(PREFS_PREFIX + "maxBarsInChart", 65000);
            s.showPropertiesAfterCreation = prefs.getBoolean(PREFS_PREFIX + "showPropertiesAfterCreation", false);
            s.selectObjectAfterCreation = prefs.getBoolean(PREFS_PREFIX + "selectObjectAfterCreation", false);
            s.selectObjectBySingleClick = prefs.getBoolean(PREFS_PREFIX + "selectObjectBySingleClick", false);
            s.magnetSensitivity = prefs.getInt(PREFS_PREFIX + "magnetSensitivity", 10);
            // Mode strings are read back exactly as stored and are not checked; the Trade tab
            // treats unknown values as Automatic or Last used.
            s.symbolDefault = prefs.get(PREFS_PREFIX + "symbolDefault", "Automatic");
            s.symbolDefaultValue = prefs.get(PREFS_PREFIX + "symbolDefaultValue", "");
            s.sizeDefault = prefs.get(PREFS_PREFIX + "sizeDefault", "LastUsed");
            s.sizeDefaultValue = prefs.getDouble(PREFS_PREFIX + "sizeDefaultValue", 1.0);
            s.deviationDefault = prefs.get(PREFS_PREFIX + "deviationDefault", "LastUsed");
            s.deviationDefaultValue = prefs.getInt(PREFS_PREFIX + "deviationDefaultValue", 0);
            s.oneClickTrading = prefs.getBoolean(PREFS_PREFIX + "oneClickTrading", true);
            s.allowAutomatedTrading = prefs.getBoolean(PREFS_PREFIX + "allowAutomatedTrading", false);
            s.disableOnAccountChange = prefs.getBoolean(PREFS_PREFIX + "disableOnAccountChange", true);
            s.disableOnProfileChange = prefs.getBoolean(PREFS_PREFIX + "disableOnProfileChange", true);
            s.disableOnSymbolChange = prefs.getBoolean(PREFS_PREFIX + "disableOnSymbolChange", false);
            s.allowDllImports = prefs.getBoolean(PREFS_PREFIX + "allowDllImports", true);
            s.eventsEnabled = prefs.getBoolean(PREFS_PREFIX + "eventsEnabled", true);
            s.connectSound = prefs.getBoolean(PREFS_PREFIX + "connectSound", true);
            s.disconnectSound = prefs.getBoolean(PREFS_PREFIX + "disconnectSound", true);
            s.emailNotifySound = prefs.getBoolean(PREFS_PREFIX + "emailNotifySound", true);
            s.timeoutSound = prefs.getBoolean(PREFS_PREFIX + "timeoutSound", true);
            s.okSound = prefs.getBoolean(PREFS_PREFIX + "okSound", true);
            s.newsSound = prefs.getBoolean(PREFS_PREFIX + "newsSound", true);
            s.expertSound = prefs.getBoolean(PREFS_PREFIX + "expertSound", true);
            s.alertSound = prefs.getBoolean(PREFS_PREFIX + "alertSound", true);
            s.requoteSound = prefs.getBoolean(PREFS_PREFIX + "requoteSound", true);
        } catch (Exception e) { System.err.println("⚠️ Error loading options: " + e.getMessage()); }
        return s;
    }
    
    public static void saveSettings(AppSettings s) {
        try {
            // The keys here mirror loadSettings one for one; adding a field to AppSettings means
            // adding it to both methods.
            Preferences prefs = Preferences.userNodeForPackage(OptionsDialog.class);
            prefs.putBoolean(PREFS_PREFIX + "keepPersonalSettings", s.keepPersonalSettings);
            prefs.putBoolean(PREFS_PREFIX + "enableNews", s.enableNews);
            prefs.putBoolean(PREFS_PREFIX + "showTradeLevels", s.showTradeLevels);
            prefs.putBoolean(PREFS_PREFIX + "useAltKeyToDragTradeLevels", s.useAltKeyToDragTradeLevels);
            prefs.putBoolean(PREFS_PREFIX + "showOHLC", s.showOHLC);
            prefs.putBoolean(PREFS_PREFIX + "showAskLine", s.showAskLine);
            prefs.putBoolean(PREFS_PREFIX + "showPeriodSeparators", s.showPeriodSeparators);
            prefs.putBoolean(PREFS_PREFIX + "colorPrint", s.colorPrint);
            prefs.putBoolean(PREFS_PREFIX + "saveDeletedChartsToReopen", s.saveDeletedChartsToReopen);
            prefs.putInt(PREFS_PREFIX + "maxBarsInHistory", s.maxBarsInHistory);
            prefs.putInt(PREFS_PREFIX + "maxBarsInChart", s.maxBarsInChart);
            prefs.putBoolean(PREFS_PREFIX + "showPropertiesAfterCreation", s.showPropertiesAfterCreation);
            prefs.putBoolean(PREFS_PREFIX + "selectObjectAfterCreation", s.selectObjectAfterCreation);
            prefs.putBoolean(PREFS_PREFIX + "selectObjectBySingleClick", s.selectObjectBySingleClick);
            prefs.putInt(PREFS_PREFIX + "magnetSensitivity", s.magnetSensitivity);
            prefs.put(PREFS_PREFIX + "symbolDefault", s.symbolDefault);
            prefs.put(PREFS_PREFIX + "symbolDefaultValue", s.symbolDefaultValue);
            prefs.put(PREFS_PREFIX + "sizeDefault", s.sizeDefault);
            prefs.putDouble(PREFS_PREFIX + "sizeDefaultValue", s.sizeDefaultValue);
            prefs.put(PREFS_PREFIX + "deviationDefault", s.deviationDefault);
            prefs.putInt(PREFS_PREFIX + "deviationDefaultValue", s.deviationDefaultValue);
            prefs.putBoolean(PREFS_PREFIX + "oneClickTrading", s.oneClickTrading);
            prefs.putBoolean(PREFS_PREFIX + "allowAutomatedTrading", s.allowAutomatedTrading);
            prefs.putBoolean(PREFS_PREFIX + "disableOnAccountChange", s.disableOnAccountChange);
            prefs.putBoolean(PREFS_PREFIX + "disableOnProfileChange", s.disableOnProfileChange);
            prefs.putBoolean(PREFS_PREFIX + "disableOnSymbolChange", s.disableOnSymbolChange);
            prefs.putBoolean(PREFS_PREFIX + "allowDllImports", s.allowDllImports);
            prefs.putBoolean(PREFS_PREFIX + "eventsEnabled", s.eventsEnabled);
            prefs.putBoolean(PREFS_PREFIX + "connectSound", s.connectSound);
            prefs.putBoolean(PREFS_PREFIX + "disconnectSound", s.disconnectSound);
            prefs.putBoolean(PREFS_PREFIX + "emailNotifySound", s.emailNotifySound);
            prefs.putBoolean(PREFS_PREFIX + "timeoutSound", s.timeoutSound);
            prefs.putBoolean(PREFS_PREFIX + "okSound", s.okSound);
            prefs.putBoolean(PREFS_PREFIX + "newsSound", s.newsSound);
            prefs.putBoolean(PREFS_PREFIX + "expertSound", s.expertSound);
            prefs.putBoolean(PREFS_PREFIX + "alertSound", s.alertSound);
            prefs.putBoolean(PREFS_PREFIX + "requoteSound", s.requoteSound);
            // flush pushes the pending writes to the backing store now rather than at some later
            // time. Any failure here or above is only logged, so OK still closes the dialog.
            prefs.flush();
            System.out.println("✅ Options saved");
        } catch (Exception e) { System.err.println("❌ Error saving options: " + e.getMessage()); }
    }
    
    /**
     * Pushes only the Events tab values to the sound service; the other settings are merely
     * stored. It is called only from the OK handler, after saving.
     */
    private static void applySettings(AppSettings s) {
        // Apply sound settings to SoundManager
        try {
            com.zalronix.service.SoundManager sm = com.zalronix.service.SoundManager.getInstance();
            // The global switch is set first, then each event sound; the service's own names
            // differ from the field names, for example expertSound maps to "robot".
            sm.setEnabled(s.eventsEnabled);
            sm.setSoundEnabled("connect", s.connectSound);
            sm.setSoundEnabled("disconnect", s.disconnectSound);
            sm.setSoundEnabled("email", s.emailNotifySound);
            sm.setSoundEnabled("timeout", s.timeoutSound);
            sm.setSoundEnabled("ok", s.okSound);
            sm.setSoundEnabled("news", s.newsSound);
            sm.setSoundEnabled("robot", s.expertSound);
            sm.setSoundEnabled("alert", s.alertSound);
            sm.setSoundEnabled("requote", s.requoteSound);
        } catch (Exception e) { System.err.println("⚠️ " + e.getMessage()); }
        // Printed even when the sound service threw, because the catch above only logs and carries
        // on.
        System.out.println("✅ Settings applied");
    }
}
