/*
 * Runs a JavaFX login dialog: it fills the account fields from per-instance Preferences, lets the
 * user pick, delete or type an account, and on OK hands a LOGIN request map to
 * AccountSwitchCoordinator, whose callbacks toggle the loading state, save credentials and notify
 * MainController. Saved accounts are stored as pipe-separated strings keyed by account number;
 * loadSavedAccounts parses them into SavedAccountInfo objects kept in savedAccountsCache under
 * their dropdown labels, and the selection handler, the delete button, loadLastAccount and
 * resolveAccountNumber all look entries up there. Choosing an entry tied to another broker calls
 * ServerConfig.setActiveServer and redraws the branding here and in MainController when one is
 * set. Login only runs once setupLoginButton has wired the OK button, and the MainController hooks
 * are skipped while setMainController has not been called.
 */
package com.zalronix.controller;

import com.zalronix.broker.BrokerConfig;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.ServerSelectionDialog;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.instance.InstanceProfile;
import com.zalronix.model.TradingAccountDetails;
import com.zalronix.platform.PlatformPaths;
import com.zalronix.sound.SoundManager;
import com.sun.jna.platform.win32.Crypt32Util;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Controller for the login dialog: account entry, saved accounts, broker branding
 * and switching, and the login request itself.
 */
public class LoginDialogController implements Initializable {


    // ═══════════════════════════════════════════════════════════════════════
    // Force Account Type (static)
    // ═══════════════════════════════════════════════════════════════════════
    // volatile so the value set by other threads (e.g. MainController) is seen immediately
    public static volatile String FORCE_ACCOUNT_TYPE = null;

    // ═══════════════════════════════════════════════════════════════════════
    // UI COMPONENTS
    // ═══════════════════════════════════════════════════════════════════════
    @FXML private ComboBox<String> accountTypeComboBox;
    /**
     * Editable, so the text in its editor, not getValue, is what handleLogin and the delete logic
     * read.
     */
    @FXML private ComboBox<String> accountNumberComboBox;
    @FXML private PasswordField passwordField;
    @FXML private CheckBox saveAccountCheckBox;
    @FXML private Label statusMessageLabel;
    @FXML private HBox loadingIndicator;
    @FXML private ImageView brokerLogoImageView;
    @FXML private Label brokerNameLabel;

    /**
     * Used only for the classpath path of the login logo in loadBrokerBranding.
     */
    private final BrokerConfig brokerConfig = BrokerConfig.getInstance();

    // مدير الأصوات
    private final SoundManager soundManager = SoundManager.getInstance();

    // ═══════════════════════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════════════════════
    private Stage dialogStage;
    /**
     * Set to true only in onSuccess and reset to false by onPreparing and both cancel paths;
     * volatile because isLoggedIn may be read from another thread.
     */
    private volatile boolean loggedIn = false;
    private TradingAccountDetails accountDetails;
    private TradeConnection integrationClient;

    /**
     * Completed with true only in onSuccess, so a caller waiting on it keeps waiting after a
     * failed or cancelled login.
     */
    private final CompletableFuture<Boolean> loginCompleteFuture = new CompletableFuture<>();

    private MainController mainController;

    /**
     * These three caches stay at 0.0 until setAccountDetails receives non-null details.
     */
    private double lastBalance = 0.0;
    private double lastEquity = 0.0;
    private double lastCredit = 0.0;

    /**
     * Cleared to null in onPreparing, then set from the coordinator's account in onSuccess or from
     * setAccountDetails.
     */
    private String loggedInAccountNumber;
    /**
     * Overwritten in onSuccess with "Demo" or "Live" derived from the mode, or directly through
     * setAccountType.
     */
    private String loggedInAccountType = "Demo";

    /**
     * Kept in step with the label by loadBrokerBranding: the active broker's name, or "" when no
     * server override is active.
     */
    private String brokerName = "";

    // Constants
    private static final String LIVE_ACCOUNT_DISPLAY = "Live Account";
    /**
     * The two values both fill the type dropdown and serve as fallback types;
     * normalizeAccountTypeForComboBox maps any stored text onto one of them.
     */
    private static final String DEMO_ACCOUNT_DISPLAY = "Demo Account";

    // Display label in the dropdown -> saved account data
    private final Map<String, SavedAccountInfo> savedAccountsCache = new LinkedHashMap<>();

    /**
     * ⭐ Helper for debug logging - appends to login_debug.txt on the user's desktop
     */
    private static void logToFile(String message) {
        // Opens the file in append mode on each call and closes it straight after, so every
        // message becomes one timestamped line; any error, such as a missing Desktop folder, is
        // dropped.
        try {
            // The path is built from the user.home system property, giving something like
            // <home>/Desktop/login_debug.txt.
            String path = System.getProperty("user.home") + File.separator + "Desktop" + File.separator
                    + "login_debug.txt";
            FileWriter writer = new FileWriter(path, true);
            writer.write("[" + LocalDateTime.now() + "] " + message + "\n");
            writer.close();
        } catch (Exception ignored) {}
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔐 LoginDialogController initialized - V28 (Account Type Fix)");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");



        // Live is listed first and selected by default; loadLastAccount below always replaces this
        // value.
        if (accountTypeComboBox != null) {
            accountTypeComboBox.getItems().addAll(
                    LIVE_ACCOUNT_DISPLAY,
                    DEMO_ACCOUNT_DISPLAY
            );
            accountTypeComboBox.setValue(LIVE_ACCOUNT_DISPLAY);
        }

        // ⭐ Setup accountNumberComboBox as editable + load saved accounts
        if (accountNumberComboBox != null) {
            // The user may type an account that was never saved, so the box must accept free text
            // besides the dropdown entries.
            accountNumberComboBox.setEditable(true);
            accountNumberComboBox.setPromptText("Type or select account number");
            // Must run before loadLastAccount, which searches the cache this call fills.
            loadSavedAccounts();
        }

        // Hidden and unmanaged so neither takes layout space until setLoading or a status message
        // turns them on.
        if (loadingIndicator != null) {
            loadingIndicator.setVisible(false);
            loadingIndicator.setManaged(false);
        }
        if (statusMessageLabel != null) {
            statusMessageLabel.setVisible(false);
            statusMessageLabel.setManaged(false);
        }

        // ⭐ Load saved login credentials if available
        loadLastAccount();
        // فرض نوع الحساب المطلوب من الخارج
        if (FORCE_ACCOUNT_TYPE != null && accountTypeComboBox != null) {
            // Any text containing "demo" in any case, such as "DEMO", becomes "Demo Account";
            // everything else becomes "Live Account".
            String normalizedType = normalizeAccountTypeForComboBox(FORCE_ACCOUNT_TYPE);
            accountTypeComboBox.setValue(normalizedType);
            System.out.println("✅ Account type forced to: " + normalizedType);
            // The field is static, so resetting it here makes the forced type apply to this dialog
            // only and not to the next one created.
            FORCE_ACCOUNT_TYPE = null; // تنظيف بعد الاستخدام
        }

        // ⭐ Enable alphanumeric input for account field
        if (accountNumberComboBox != null) {
            // Add listener to allow only alphanumeric and hyphens
            accountNumberComboBox.getEditor().textProperty().addListener((obs, oldVal, newVal) -> {
                // Setting the cleaned text fires this listener again, but the cleaned value then
                // matches and the loop ends; for example typing "12 34" leaves "1234". A dropdown
                // label such as "12345  —  Alpha" placed in the editor is cut to "12345Alpha",
                // which resolveAccountNumber later maps back.
                if (!newVal.matches("[a-zA-Z0-9-]*")) {
                    accountNumberComboBox.getEditor().setText(newVal.replaceAll("[^a-zA-Z0-9-]", ""));
                }
            });
            System.out.println("✅ Account field configured for alphanumeric input");
        }

        // If getInstance throws, integrationClient stays null and handleLogin refuses to log in
        // with an error instead of calling the server.
        try {
            integrationClient = TradeConnection.getInstance();
            System.out.println("✅ IntegrationClient obtained");
            System.out.println("   Connected: " + integrationClient.isConnected());
        } catch (Exception e) {
            System.err.println("❌ Failed to get IntegrationClient: " + e.getMessage());
            // The message is posted through Platform.runLater, so it shows after initialize
            // returns.
            showErrorInDialog("❌ Failed to connect to server");
        }

        // ⭐ Load broker logo and name
        loadBrokerBranding();

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
    }

    /**
     * ⭐ Normalize any account type string to a ComboBox value ("Live Account" / "Demo Account")
     */
    private String normalizeAccountTypeForComboBox(String accountType) {
        // Null or empty input falls back to Live, matching the combo box default.
        if (accountType == null || accountType.isEmpty()) {
            return LIVE_ACCOUNT_DISPLAY;
        }

        // Anything containing "demo" is a demo account, everything else is live
        String lower = accountType.toLowerCase().trim();
        // The check is case-insensitive after trimming, so "Demo", " demo " and "DEMO" all map to
        // the demo entry.
        if (lower.contains("demo")) {
            return DEMO_ACCOUNT_DISPLAY;
        }
        return LIVE_ACCOUNT_DISPLAY;
    }

    /**
     * ⭐ Get mode from ComboBox for target server
     */
    private String getModeFromComboBox() {
        // Yields the uppercase mode sent as requestedAccountMode; an unset combo box counts as
        // LIVE.
        if (accountTypeComboBox == null || accountTypeComboBox.getValue() == null) {
            return "LIVE";  // Default
        }

        String value = accountTypeComboBox.getValue().toLowerCase();
        if (value.contains("demo")) {
            return "DEMO";
        }
        return "LIVE";
    }

    /**
     * ⭐ Load saved login accounts from Preferences into accountNumberComboBox.
     *
     * FORMAT: accountNumber|password|accountType|brokerId|brokerName|apiUrl|wsUrl|logoUrl
     *   - brokerId       : long (0 if unknown)
     *   - brokerName     : display name for UI label
     *   - apiUrl, wsUrl  : override server URLs to activate when this account is selected
     *   - logoUrl        : logo URL of the broker
     *
     * Entries with only accountNumber|password|accountType still load fine.
     */
    private void loadSavedAccounts() {
        // Rebuilds the dropdown items and savedAccountsCache from scratch on each call, then
        // reinstalls the cell factory and the selection handler. Any exception, including a
        // Preferences read failure, is logged and leaves whatever state was reached.
        try {
            // The node is obtained through InstanceProfile, so each instance profile keeps its own
            // list of saved accounts.
            Preferences prefs = InstanceProfile.getInstancePrefsRaw("zalronix/saved_accounts");
            // Each key is an account number and each value is the pipe-separated record.
            String[] keys = prefs.keys();

            // Returns before anything is cleared, so without the combo box the cache keeps its
            // previous contents.
            if (accountNumberComboBox == null) return;

            // Both are cleared together so a refresh never leaves duplicate labels or stale cache
            // entries behind.
            accountNumberComboBox.getItems().clear();
            savedAccountsCache.clear();

            // With no saved accounts the method returns before installing the cell factory and the
            // selection handler, so only those from an earlier call stay in place.
            if (keys.length == 0) return;

            // Split each entry into its parts (accountNumber|password|accountType|brokerId?|brokerName?|apiUrl?|wsUrl?|logoUrl?)
            List<SavedAccountInfo> loaded = new ArrayList<>();
            for (String accountNumber : keys) {
                String data = prefs.get(accountNumber, "");
                if (data.isEmpty()) continue;
                // The limit -1 keeps trailing empty fields, so "123|pw|Live|0||||" splits into all
                // 8 parts instead of 3.
                String[] parts = data.split("\\|", -1);
                // Example: "123|a|b|Live|5|Br|api|ws|logo" splits into 9 parts, extra is 1,
                // merged[1] becomes "a|b" and parts 3 to 8 move into merged slots 2 to 7.
                if (parts.length > 8) {
                    // Extra separators can only come from the password field; rejoin it
                    int extra = parts.length - 8;
                    String[] merged = new String[8];
                    merged[0] = parts[0];
                    merged[1] = String.join("|", Arrays.copyOfRange(parts, 1, 2 + extra));
                    System.arraycopy(parts, 2 + extra, merged, 2, 6);
                    parts = merged;
                }
                // This skips records whose first field, the account number, is empty.
                if (parts.length < 1 || !parts[0].isEmpty() == false) continue;

                // The account number is taken from the record itself rather than from the
                // Preferences key.
                String acc = parts[0];
                // A record with no separator at all gives one part, so its password is "" and its
                // type falls back to "Live Account".
                String pwd = parts.length >= 2 ? openPassword(parts[1]) : "";
                // Stored types are whatever the combo box showed at save time, for example "Demo
                // Account"; they are normalized later when applied.
                String type = parts.length >= 3 ? parts[2] : LIVE_ACCOUNT_DISPLAY;

                // Parse the optional broker fields
                long brokerId = 0;
                String brokerN = null;
                String apiUrl = null;
                String wsUrl = null;
                String logoUrl = null;

                // Broker fields are read only when at least 7 parts exist, so a record with 4 to 6
                // parts keeps brokerId 0 and null broker fields.
                if (parts.length >= 7) {
                    // A non-numeric id leaves brokerId at 0, which makes hasBrokerInfo false so
                    // the entry never switches servers.
                    try { brokerId = Long.parseLong(parts[3]); } catch (NumberFormatException ignored) {}
                    brokerN     = parts[4].isEmpty() ? null : parts[4];
                    apiUrl      = parts[5].isEmpty() ? null : parts[5];
                    wsUrl       = parts[6].isEmpty() ? null : parts[6];
                }
                // The logo URL is the eighth field and is optional, so 7-part records still load
                // with a null logo.
                if (parts.length >= 8) {
                    logoUrl = parts[7].isEmpty() ? null : parts[7];
                }

                loaded.add(new SavedAccountInfo(acc, pwd, type, brokerId, brokerN, apiUrl, wsUrl, logoUrl));
            }

            // ⭐ Show the broker name for every saved entry; entries without any broker
            // name are shown by account number only.
            for (SavedAccountInfo info : loaded) {
                // A record without a stored broker name is labelled with the currently active
                // broker's name, so the same record can show a different label after a server
                // change.
                String brokerDisplay = info.brokerName;
                if (brokerDisplay == null || brokerDisplay.isEmpty()) {
                    // Fall back to the currently selected broker name
                    brokerDisplay = ServerConfig.getInstance().getBrokerName();
                }
                // Example: account "12345" with broker "Alpha" becomes "12345  —  Alpha"; with no
                // name from either source the label is just "12345".
                String label = (brokerDisplay != null && !brokerDisplay.isEmpty())
                        ? info.accountNumber + "  —  " + brokerDisplay
                        : info.accountNumber;
                // The label is both the visible item and the cache key, so item and entry must
                // always be added together; the LinkedHashMap keeps cache order equal to dropdown
                // order.
                accountNumberComboBox.getItems().add(label);
                savedAccountsCache.put(label, info);
            }

            System.out.println("✅ Loaded " + loaded.size() + " saved accounts (broker name shown for every entry)");

            // ⭐ Re-apply the custom cell factory each time we repopulate (so delete buttons
            // are always wired to the fresh savedAccountsCache entries)
            installSavedAccountCellFactory();

            // ⭐ Refill fields + possibly switch broker whenever the user picks an account
            accountNumberComboBox.setOnAction(e -> {
                // setOnAction replaces any earlier handler, so repeated reloads never stack
                // handlers; an empty or null value leaves the fields alone.
                String selected = accountNumberComboBox.getValue();
                if (selected != null && !selected.isEmpty()) {
                    fillCredentialsFromSaved(selected);
                }
            });

        } catch (Exception e) {
            System.err.println("⚠️ Could not load saved accounts: " + e.getMessage());
        }
    }

    /**
     * ⭐ Install a custom cell factory so each row in the account dropdown can be deleted.
     * The cell shows the "accountNumber — brokerName" label AND a small red ✕ button.
     */
    private void installSavedAccountCellFactory() {
        // Rows built here serve the popup list; each one pairs the label with a delete button
        // whose clicks are kept away from the combo box.
        if (accountNumberComboBox == null) return;
        // Each ListCell made by this factory owns its own label, spacer, button and row box, which
        // are reused as the list scrolls.
        accountNumberComboBox.setCellFactory(lv -> new ListCell<String>() {
            private final Label textLabel = new Label();
            private final Region spacer = new Region();
            private final Button deleteBtn = new Button("✕");
            // The spacer grows to take all spare width, pushing the delete button to the right
            // edge of the 8-pixel-gap row.
            private final HBox rowBox = new HBox(8, textLabel, spacer, deleteBtn);

            {
                HBox.setHgrow(spacer, Priority.ALWAYS);
                rowBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

                // Not focus-traversable, so keyboard navigation through the popup skips the
                // button.
                deleteBtn.setFocusTraversable(false);
                deleteBtn.setStyle(
                        "-fx-background-color: transparent;" +
                                "-fx-text-fill: #d9534f;" +
                                "-fx-font-size: 11px;" +
                                "-fx-padding: 0 4 0 4;" +
                                "-fx-cursor: hand;"
                );
                deleteBtn.setTooltip(new Tooltip("Remove this saved account"));

                // Consume the press + release so it does NOT trigger the ComboBox's
                // setOnAction (which would refill the fields and possibly switch broker).
                deleteBtn.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED,
                        ev -> ev.consume());
                // The deletion runs on release, after the press has already been consumed, and
                // consuming the release too keeps the popup from treating it as a selection.
                deleteBtn.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, ev -> {
                    ev.consume();
                    // The cell item is the full dropdown label, which is exactly the
                    // savedAccountsCache key.
                    String accNum = getItem(); // raw combobox label
                    if (accNum != null) {
                        SavedAccountInfo info = savedAccountsCache.get(accNum);
                        if (info != null) {
                            deleteSavedAccount(info);
                        }
                    }
                });
                // The click is consumed as well, so no stage of the mouse gesture reaches the
                // combo box.
                deleteBtn.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_CLICKED, ev -> ev.consume());
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must drop the graphic or it would keep
                // showing an earlier row.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    textLabel.setText(item);
                    // Text is cleared because the label inside the graphic already shows the item;
                    // otherwise it would appear twice.
                    setText(null);
                    setGraphic(rowBox);
                }
            }
        });
    }

    /**
     * ⭐ Remove a saved account from Preferences and refresh the dropdown.
     */
    private void deleteSavedAccount(SavedAccountInfo info) {
        // Removes the Preferences entry, clears any last-account keys and visible fields that
        // refer to it, then rebuilds the dropdown; failures are only logged.
        try {
            Preferences prefs = InstanceProfile.getInstancePrefsRaw("zalronix/saved_accounts");
            // The entry is removed by the parsed account number, which is also the key
            // saveCredentials writes under.
            prefs.remove(info.accountNumber);
            // flush pushes the removal to the backing store now instead of at some later point.
            prefs.flush();

            // Also clear the "last account" shortcut if it pointed to this account
            Preferences appPrefs = InstanceProfile.getInstancePrefsRaw("zalronix");
            // The three last_* keys are removed together so loadLastAccount does not refill a
            // deleted account on the next start.
            String lastAccount = appPrefs.get("last_account", "");
            if (info.accountNumber.equals(lastAccount)) {
                appPrefs.remove("last_account");
                appPrefs.remove("last_password");
                appPrefs.remove("last_account_type");
                appPrefs.flush();
            }

            // Clear the fields if we just removed the one currently displayed
            if (accountNumberComboBox != null && info.accountNumber.equals(accountNumberComboBox.getEditor().getText())) {
                accountNumberComboBox.getEditor().clear();
                if (passwordField != null) passwordField.clear();
            }

            System.out.println("🗑️ Saved account removed: " + info.accountNumber
                    + (info.brokerName != null ? " (" + info.brokerName + ")" : ""));

            // Close the popup, then refresh the dropdown
            accountNumberComboBox.hide();
            // Deferred with runLater so items and cache are not rebuilt while this cell's own
            // mouse handler is still on the stack.
            Platform.runLater(() -> {
                try { loadSavedAccounts(); } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            System.err.println("⚠️ Could not delete saved account: " + e.getMessage());
        }
    }

    /**
     * ⭐ Fill credentials from a saved account.
     *
     * Called when the user picks an account from the dropdown. Restores the password
     * and account type, and if the account belongs to a different broker, activates
     * that account's saved broker config (URLs + logo URL) and refreshes the branding.
     */
    private void fillCredentialsFromSaved(String accountNumber) {
        // Looks the choice up in the cache, writes the bare account number back into the editor,
        // switches the active server if the entry belongs to another broker, and restores the
        // password and type; any exception is only logged.
        try {
            // Accept both the dropdown label and a raw account number
            SavedAccountInfo match = savedAccountsCache.get(accountNumber);
            // The argument may be a label or a bare number; on a cache miss a linear scan matches
            // the number, so "12345" still finds "12345  —  Alpha".
            if (match == null) {
                for (SavedAccountInfo info : savedAccountsCache.values()) {
                    if (info.accountNumber.equals(accountNumber)) {
                        match = info;
                        break;
                    }
                }
            }
            // An unknown value leaves every field and the active server as they were.
            if (match == null) return;

            if (accountNumberComboBox != null) {
                // Replaces the label in the editor with the bare number, so the text used at login
                // is the real account number.
                accountNumberComboBox.getEditor().setText(match.accountNumber);
            }

            // ── Broker-switch logic ──────────────────────────────────────────────
            ServerConfig sc = ServerConfig.getInstance();
            boolean brokerNeedsSwitching = false;

            // Switching happens only when the entry has a positive broker id and an API URL, and
            // that id differs from the active one; entries saved with id 0 keep the current
            // server.
            if (match.hasBrokerInfo() && match.brokerId != sc.getBrokerId()) {
                System.out.println("🔄 Saved account belongs to a different broker — switching server");
                System.out.println("   From: " + sc.getBrokerName() + " (ID " + sc.getBrokerId() + ")");
                System.out.println("   To:   " + match.brokerName + " (ID " + match.brokerId + ")");
                // The saved broker name fills both name arguments and the mode is fixed to "LIVE"
                // whatever the account type, alongside the saved API, WebSocket and logo URLs.
                sc.setActiveServer(
                        match.apiUrl,
                        match.wsUrl,
                        match.brokerId,
                        match.brokerName,
                        match.brokerName,
                        "LIVE",
                        match.logoUrl
                );
                // Only used to add "(broker switched)" to the log line below.
                brokerNeedsSwitching = true;
                // Refresh branding in the dialog and in the main toolbar
                loadBrokerBranding();
                // The main window's toolbar shows the same branding, so it is refreshed too when a
                // MainController has been set.
                if (mainController != null) {
                    try {
                        mainController.loadBrokerBranding();
                    } catch (Exception ex) {
                        System.err.println("⚠️ Failed to refresh main toolbar: " + ex.getMessage());
                    }
                }

                // Only text and colour are set here; the label's visibility is left as it is.
                if (statusMessageLabel != null) {
                    statusMessageLabel.setText("✅ Switched to " + match.brokerName
                            + " — please log in.");
                    statusMessageLabel.setStyle("-fx-text-fill: #4CAF50;");
                }
            }

            // Restore password + account type
            if (passwordField != null) {
                // The password was already opened by loadSavedAccounts, so the plain text goes
                // straight into the field.
                passwordField.setText(match.password);
            }
            // A null stored type leaves the combo box as it is instead of forcing Live.
            if (accountTypeComboBox != null && match.accountType != null) {
                String normalizedType = normalizeAccountTypeForComboBox(match.accountType);
                accountTypeComboBox.setValue(normalizedType);
                System.out.println("✅ Account type loaded: '" + match.accountType + "' → '" + normalizedType + "'");
            }

            System.out.println("✅ Credentials filled for account: " + match.accountNumber
                    + (match.brokerName != null ? " on " + match.brokerName : "")
                    + (brokerNeedsSwitching ? " (broker switched)" : ""));
        } catch (Exception e) {
            System.err.println("⚠️ Could not fill credentials: " + e.getMessage());
        }
    }

    /**
     * Load the last successfully logged-in account, including its broker override
     * so auto-login connects to the correct broker, and refresh the branding for it.
     */
    private void loadLastAccount() {
        // Restores the fields from the last_* keys written by saveCredentials and, when the cache
        // has a matching entry with broker info, makes that broker active.
        try {
            Preferences prefs = InstanceProfile.getInstancePrefsRaw("zalronix");
            String lastAccount = prefs.get("last_account", "");
            // A missing key yields "", which openPassword returns unchanged because it lacks the
            // sealed prefix.
            String lastPassword = openPassword(prefs.get("last_password", ""));
            // With no stored type the default "Live" normalizes to "Live Account".
            String lastType = prefs.get("last_account_type", "Live");

            // An empty stored account leaves the editor untouched, and the same holds for the
            // password below.
            if (!lastAccount.isEmpty() && accountNumberComboBox != null) {
                accountNumberComboBox.getEditor().setText(lastAccount);
                System.out.println("✅ Loaded last account: " + lastAccount);
            }
            if (!lastPassword.isEmpty() && passwordField != null) {
                passwordField.setText(lastPassword);
            }
            // The type is set even when no last account exists, so the default becomes "Live
            // Account".
            if (accountTypeComboBox != null) {
                String normalizedType = normalizeAccountTypeForComboBox(lastType);
                accountTypeComboBox.setValue(normalizedType);
                System.out.println("✅ V28: Loaded account type: '" + lastType + "' → '" + normalizedType + "'");
            }

            // ⭐ Restore broker override for the last account, including logoUrl
            if (!lastAccount.isEmpty()) {
                // Cache keys are labels, so a direct get hits only when the label is the bare
                // number; otherwise the scan below matches on accountNumber.
                SavedAccountInfo info = savedAccountsCache.get(lastAccount);
                if (info == null) {
                    for (SavedAccountInfo i : savedAccountsCache.values()) {
                        if (i.accountNumber.equals(lastAccount)) { info = i; break; }
                    }
                }
                // Unlike fillCredentialsFromSaved, this does not compare broker ids first; any
                // entry with broker info resets the active server.
                if (info != null && info.hasBrokerInfo()) {
                    ServerConfig.getInstance().setActiveServer(
                            info.apiUrl,
                            info.wsUrl,
                            info.brokerId,
                            info.brokerName,
                            info.brokerName,
                            "LIVE",
                            info.logoUrl
                    );
                    System.out.println("✅ Auto-login: restored broker " + info.brokerName
                            + " (ID " + info.brokerId + ") + logo for last account " + lastAccount);
                    loadBrokerBranding();
                    if (mainController != null) {
                        try {
                            mainController.loadBrokerBranding();
                        } catch (Exception ignored) {}
                    }
                }
            }

        } catch (Exception e) {
            System.err.println("⚠️ Could not load last account: " + e.getMessage());
        }
    }

    /**
     * Stored so the dialog can close itself on success or cancel; when null, closing is skipped.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * ⭐ Attach the login handler to the dialog's OK button. If no OK button is found,
     * every OK-like button gets the login handler and every cancel-like button closes the dialog.
     */
    public void setupLoginButton(DialogPane dialogPane) {
        // Must be called after the dialog's buttons exist, because the lookups below return null
        // for buttons not yet created.
        System.out.println("🔧 Setting up login button from DialogPane...");

        // lookupButton returns the button DialogPane created for that ButtonType, or null when the
        // pane lacks an OK type.
        Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);

        if (okButton != null) {
            System.out.println("✅ Found OK button in DialogPane");
            // Consuming the event keeps DialogPane's own button handler, which skips consumed
            // events, from closing the dialog, so it stays open while the login runs and only
            // onSuccess closes it.
            okButton.setOnAction(event -> {
                event.consume();
                System.out.println("🖱️ OK Button clicked!");
                handleLogin();
            });
            System.out.println("✅ Login handler attached to OK button");
        } else {
            // Try to find any button
            System.err.println("❌ Could not find OK button in DialogPane");
            // When there is no plain OK type, any button whose data is OK_DONE, such as a custom
            // "Login" type, gets the login handler, and CANCEL_CLOSE buttons close the stage
            // instead.
            for (ButtonType btnType : dialogPane.getButtonTypes()) {
                Button btn = (Button) dialogPane.lookupButton(btnType);
                if (btn != null) {
                    System.out.println("   Found button: " + btn.getText() + " (type: " + btnType + ")");
                    if (btnType == ButtonType.OK || btnType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                        btn.setOnAction(event -> {
                            event.consume();
                            System.out.println("🖱️ Button clicked: " + btn.getText());
                            handleLogin();
                        });
                    } else if (btnType == ButtonType.CANCEL || btnType.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE) {
                        btn.setOnAction(event -> {
                            event.consume();
                            System.out.println("🖱️ Cancel clicked - closing dialog");
                            loggedIn = false;
                            if (dialogStage != null) {
                                dialogStage.close();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * ⭐ Resolve the account number from what the user typed.
     *
     * Returns the matching saved account's accountNumber if the input equals it,
     * or if the input equals a dropdown label stripped of everything but letters,
     * digits and hyphens. Otherwise the trimmed input is returned as-is.
     */
    private String resolveAccountNumber(String raw) {
        // A null input stays null so handleLogin reports it as a missing account number.
        if (raw == null) return null;
        String input = raw.trim();
        // Empty input or an empty cache needs no mapping and is returned trimmed.
        if (input.isEmpty() || savedAccountsCache.isEmpty()) {
            return input;
        }
        // 1) Exact match on a saved account number
        for (SavedAccountInfo info : savedAccountsCache.values()) {
            // An exact match on a saved number wins over any label match.
            if (info.accountNumber != null && info.accountNumber.equals(input)) {
                return info.accountNumber;
            }
        }
        // 2) Match against the cleaned-up dropdown label
        for (Map.Entry<String, SavedAccountInfo> entry : savedAccountsCache.entrySet()) {
            String key = entry.getKey();
            // Matches the label with everything but letters, digits and hyphens removed, the same
            // text the editor filter leaves; "12345  —  Alpha" becomes "12345Alpha" and resolves
            // to "12345".
            if (key.replaceAll("[^a-zA-Z0-9-]", "").equals(input)) {
                System.out.println("Resolved account label '" + input + "' -> '" + entry.getValue().accountNumber + "'");
                return entry.getValue().accountNumber;
            }
        }
        // Unmatched input is returned as typed, trimmed, so unsaved accounts can still log in.
        return input;
    }

    /**
     * ⭐ Validate the input and run the login through AccountSwitchCoordinator.
     */
    private void handleLogin() {
        // Reads the editor text because the combo box is editable and may hold a typed value that
        // is not an item.
        String rawAccount = accountNumberComboBox.getEditor().getText();
        String accountNumber = resolveAccountNumber(rawAccount);
        // The password is checked for blank content below but sent exactly as typed, spaces
        // included.
        String password = passwordField.getText();

        // Only the resolved account number is written to the debug file, never the password.
        logToFile("==================== LOGIN ATTEMPT ====================");

        logToFile("Account: " + accountNumber);

        // The checks run in order and the first failure shows its message and returns without any
        // server request.
        if (accountNumber == null || accountNumber.trim().isEmpty()) {
            showErrorInDialog("❌ Please enter account number");
            return;
        }

        if (password == null || password.trim().isEmpty()) {
            showErrorInDialog("❌ Please enter password");
            return;
        }

        if (integrationClient == null) {
            showErrorInDialog("❌ Integration client not initialized");
            return;
        }

        // Mode is the normalized LIVE or DEMO, while accountType below is the raw display text
        // such as "Demo Account".
        String targetMode = getModeFromComboBox();
        String accountType = accountTypeComboBox != null ? accountTypeComboBox.getValue() : LIVE_ACCOUNT_DISPLAY;

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔐 Login: " + accountNumber + " | mode=" + targetMode);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // The request map is built fresh for each attempt; username repeats the account number and
        // timestamp is epoch milliseconds.
        Map<String, Object> loginData = new HashMap<>();
        loginData.put("type", "LOGIN");
        loginData.put("accountNumber", accountNumber);
        loginData.put("username", accountNumber);
        loginData.put("password", password);
        loginData.put("accountType", accountType);
        loginData.put("requestedAccountMode", targetMode);
        // The device string has the form "JavaFX/<os.name>/<os.version>".
        loginData.put("device", getDeviceInfo());
        loginData.put("timestamp", System.currentTimeMillis());

        // A new coordinator is created per attempt, sharing the TradeConnection singleton and the
        // integration manager singleton.
        AccountSwitchCoordinator coordinator =
                new AccountSwitchCoordinator(
                        integrationClient,
                        TradingIntegrationManager.getInstance());

        // The coordinator drives the attempt and reports through these callbacks: onPreparing
        // first, then onSuccess or onError.
        coordinator.run(loginData, accountNumber, targetMode,
                new AccountSwitchCoordinator.Callbacks() {

                    @Override
                    public void onPreparing() {
                        // Disabling input first keeps the fields from changing while the previous
                        // account's data is being cleared.
                        setLoading(true);
                        loggedIn = false;
                        loggedInAccountNumber = null;
                        // Clear the previous account's data before the new login
                        try {
                            if (mainController != null) {
                                // MainController drops the previous account's data before the new
                                // login; any error there is ignored so the login goes on.
                                mainController.clearAllAccountData();
                            }
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onSuccess(String acc, String mode,
                                          String jwtToken, org.json.JSONObject params) {
                        try {
                            // Posted with runLater, so it may still be queued when the dialog
                            // closes further down.
                            showSuccessInDialog("✅ Login successful!");
                            com.zalronix.sound.JournalManager.getInstance().logLoginSuccess(acc);

                            // Hand the access token to SessionManager, if present
                            if (jwtToken != null && !jwtToken.isEmpty()) {
                                try {
                                    // SessionManager is reached by reflection; a missing class or
                                    // method, or any failure inside it, is ignored and login goes
                                    // on without storing the token.
                                    java.lang.reflect.Method m =
                                            Class.forName("com.zalronix.security.SessionManager")
                                                    .getDeclaredMethod("storeAccessToken", String.class);
                                    m.setAccessible(true);
                                    m.invoke(null, jwtToken);
                                } catch (Throwable ignored) {}
                            }

                            // The account number comes from the coordinator, not the text field,
                            // so it is the value the server side accepted.
                            loggedInAccountNumber = acc;
                            // Any mode other than "DEMO" in any case, including null, becomes
                            // "Live".
                            loggedInAccountType = ("DEMO".equalsIgnoreCase(mode)) ? "Demo" : "Live";

                            // Credentials are saved only after a successful login and only when
                            // the box is ticked; the typed password is saved under the confirmed
                            // account number.
                            if (saveAccountCheckBox != null && saveAccountCheckBox.isSelected()) {
                                saveCredentials(acc, password);
                            }

                            if (mainController != null) {
                                // Each MainController hook is wrapped on its own, so one failing
                                // does not stop the next.
                                try { mainController.setRequestedAccountMode(mode); }
                                catch (Exception ignored) {}
                                try {
                                    // getDeclaredMethod with setAccessible reaches the method even
                                    // if it is private; if it is absent the account details are
                                    // simply not loaded here.
                                    java.lang.reflect.Method m =
                                            mainController.getClass().getDeclaredMethod(
                                                    "loadAccountDetailsFromBrokerAdmin", String.class);
                                    m.setAccessible(true);
                                    m.invoke(mainController, acc);
                                } catch (Exception ignored) {}
                            }

                            // loggedIn and the future are set before the dialog closes, so code
                            // waiting on either sees success by the time the dialog is gone.
                            loggedIn = true;
                            loginCompleteFuture.complete(true);
                            setLoading(false);

                            // markSoundJustPlayed tells the bottom tabs area a sound was just
                            // played; a missing instance or any error there is ignored.
                            soundManager.playConnect();
                            try {
                                BottomTabsAreaController tabsArea = BottomTabsAreaController.getInstance();
                                if (tabsArea != null) tabsArea.markSoundJustPlayed();
                            } catch (Exception ignored) {}

                            // Monitoring starts only after the future is complete and needs a
                            // MainController, or it is only logged.
                            startConnectionMonitoringAfterLogin();

                            // Closing the stage ends the dialog; loggedIn stays true for the
                            // caller to read.
                            if (dialogStage != null) {
                                dialogStage.close();
                            }
                        } catch (Exception e) {
                            // An error after loggedIn was set still leaves it true and the future
                            // completed; only the loading state is reset here.
                            System.err.println("❌ onSuccess error: " + e.getMessage());
                            setLoading(false);
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // Input is re-enabled first so the user can correct the fields and retry.
                        setLoading(false);
                        // The failure is journaled under the resolved account number from the text
                        // field.
                        com.zalronix.sound.JournalManager.getInstance().logLoginFailed(accountNumber);
                        // The raw server message is mapped to a friendlier two-line text before
                        // display.
                        showErrorInDialog("❌ " + getLoginFailureMessage(msg));
                    }
                });
    }

    private void showErrorInDialog(String message) {
        // Wrapped in runLater so it may be called from any thread; the error sound plays only when
        // the label exists.
        Platform.runLater(() -> {
            if (statusMessageLabel != null) {
                statusMessageLabel.setText(message);
                statusMessageLabel.setVisible(true);
                statusMessageLabel.setManaged(true);
                statusMessageLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-size: 12px; -fx-font-weight: bold;");
                System.out.println("📢 ERROR: " + message);

                // 🔊 تشغيل صوت الخطأ
                soundManager.playError();
                System.out.println("🔊 Playing error sound");
            }
        });
    }

    private void showSuccessInDialog(String message) {
        // Unlike the error path no sound plays here; onSuccess plays the connect sound itself.
        Platform.runLater(() -> {
            if (statusMessageLabel != null) {
                statusMessageLabel.setText(message);
                statusMessageLabel.setVisible(true);
                statusMessageLabel.setManaged(true);
                statusMessageLabel.setStyle("-fx-text-fill: #4caf50; -fx-font-size: 12px; -fx-font-weight: bold;");
                System.out.println("📢 SUCCESS: " + message);
            }
        });
    }

    /**
     * Checks run in order and are case-sensitive, so the first match wins; for example "Invalid
     * password for 123" gives "Invalid password\nPlease check your password", while an unmatched
     * "Timeout" becomes "Login failed: Timeout".
     */
    private String getLoginFailureMessage(String errorMessage) {
        if (errorMessage.contains("Account not found")) {
            return "Invalid account number\nThe account does not exist";
        } else if (errorMessage.contains("Invalid password")) {
            return "Invalid password\nPlease check your password";
        } else if (errorMessage.contains("Account disabled")) {
            return "Account disabled\nPlease contact support";
        } else if (errorMessage.contains("locked")) {
            return "Account locked\nToo many login attempts";
        }
        return "Login failed: " + errorMessage;
    }

    /**
     * Writes the account twice: as the last_* keys read by loadLastAccount and as a full record in
     * the saved_accounts node read by loadSavedAccounts.
     */
    private void saveCredentials(String accountNumber, String password) {
        try {
            Preferences prefs = InstanceProfile.getInstancePrefsRaw("zalronix");
            prefs.put("last_account", accountNumber);
            // The password is sealed once and the same sealed text goes into both nodes, so
            // openPassword works on either.
            String sealed = sealPassword(password);
            prefs.put("last_password", sealed);

            // The type stored is the display text, for example "Demo Account";
            // normalizeAccountTypeForComboBox accepts it later.
            String accountType = accountTypeComboBox != null && accountTypeComboBox.getValue() != null
                    ? accountTypeComboBox.getValue() : LIVE_ACCOUNT_DISPLAY;
            prefs.put("last_account_type", accountType);
            System.out.println("✅ V28: Saved account type: " + accountType);

            // ── Also save to the saved_accounts node (accountNumber → password + broker info) ──
            ServerConfig sc = ServerConfig.getInstance();
            // Broker details are taken from the active ServerConfig at save time, which is the
            // server this login used.
            long   savedBrokerId   = sc.getBrokerId();
            String savedBrokerName = sc.getBrokerName() != null ? sc.getBrokerName() : "";
            String savedApiUrl     = sc.getApiUrl()     != null ? sc.getApiUrl()     : "";
            String savedWsUrl      = sc.getWsUrl()      != null ? sc.getWsUrl()      : "";
            String savedLogoUrl    = sc.getLogoUrl()    != null ? sc.getLogoUrl()    : "";

            Preferences savedNode = InstanceProfile.getInstancePrefsRaw("zalronix/saved_accounts");
            // Format: accountNumber|password|accountType|brokerId|brokerName|apiUrl|wsUrl|logoUrl
            String value = accountNumber + "|" + sealed + "|" + accountType
                    + "|" + savedBrokerId + "|" + savedBrokerName + "|" + savedApiUrl + "|" + savedWsUrl
                    + "|" + savedLogoUrl;
            savedNode.put(accountNumber, value);

            // Both nodes are flushed so the last account and the record are written out together.
            prefs.flush();
            savedNode.flush();
            System.out.println("✅ Credentials saved for account: " + accountNumber
                    + " (broker: " + savedBrokerName + ", id: " + savedBrokerId + ")");

            // Refresh the dropdown so the new entry appears
            Platform.runLater(() -> {
                try { loadSavedAccounts(); } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            System.err.println("⚠️ Could not save credentials: " + e.getMessage());
        }
    }

    /** Windows DPAPI seals a saved password to the user's log-in; elsewhere it is kept as typed. */
    private static final String SEALED = "dpapi:";

    /**
     * On Windows the result is the prefix followed by Base64 of the DPAPI blob, tied to the
     * current Windows user; elsewhere, or if sealing throws, the password is returned as typed.
     */
    private static String sealPassword(String password) {
        // PlatformPaths.IS_WINDOWS decides; off Windows there is no prefix, and openPassword
        // returns such values unchanged.
        if (!PlatformPaths.IS_WINDOWS) return password;
        try {
            // Crypt32Util from JNA calls the Windows data protection API; Base64 keeps the binary
            // blob free of the pipe separator used in saved records.
            return SEALED + Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            return password;
        }
    }

    /** Opens a sealed password; one saved before sealing (or off Windows) is returned as it is. */
    private static String openPassword(String stored) {
        // Text without the prefix, such as "" or a password saved off Windows, is returned as it
        // is.
        if (!stored.startsWith(SEALED)) return stored;
        try {
            // The prefix is cut off, the rest decoded from Base64 and unprotected, and the bytes
            // read as UTF-8, mirroring sealPassword.
            return new String(Crypt32Util.cryptUnprotectData(Base64.getDecoder()
                    .decode(stored.substring(SEALED.length()))), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // Any failure, such as a blob sealed under another Windows user, gives "", so the
            // password field is left empty.
            return "";
        }
    }

    /**
     * Linked from the FXML; does the same as the fallback cancel button in setupLoginButton.
     */
    @FXML
    private void handleCancel() {
        System.out.println("ℹ️ Login cancelled by user");
        loggedIn = false;
        if (dialogStage != null) {
            dialogStage.close();
        }
    }

    /**
     * Called with true in onPreparing and false on success or error; the indicator's managed flag
     * follows its visibility so it takes no space when hidden.
     */
    private void setLoading(boolean loading) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisible(loading);
            loadingIndicator.setManaged(loading);
        }
        if (accountNumberComboBox != null) {
            accountNumberComboBox.setDisable(loading);
        }
        if (passwordField != null) {
            passwordField.setDisable(loading);
        }
        if (accountTypeComboBox != null) {
            accountTypeComboBox.setDisable(loading);
        }
    }

    /**
     * Example form: "JavaFX/<os.name>/<os.version>", built from the two JVM system properties.
     */
    private String getDeviceInfo() {
        return "JavaFX/" + System.getProperty("os.name") + "/" + System.getProperty("os.version");
    }

    // ═══════════════════════════════════════════════════════════════════════
    // GETTERS FOR MAIN CONTROLLER
    // ═══════════════════════════════════════════════════════════════════════
    public boolean isLoggedIn() {
        // True only after onSuccess has run; volatile so a read from another thread sees the
        // latest write.
        return loggedIn;
    }

    /**
     * Null until setAccountDetails is called with details.
     */
    public TradingAccountDetails getAccountDetails() {
        return accountDetails;
    }

    public double getBalance() {
        // The cached value from the last non-null setAccountDetails call, or 0.0 before it; the
        // same holds for the two getters below.
        return lastBalance;
    }

    public double getEquity() {
        return lastEquity;
    }

    public double getCredit() {
        return lastCredit;
    }

    /**
     * ⭐ Future that is completed with true once the login has succeeded.
     */
    public CompletableFuture<Boolean> getLoginFuture() {
        // The same future instance is returned on each call; it is only ever completed with true.
        return loginCompleteFuture;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Setters for MainController
    // ═══════════════════════════════════════════════════════════════════════
    public void setMainController(MainController mainController) {
        // Needed for clearing data, toolbar branding, mode and account-detail hooks and connection
        // monitoring; all of these are skipped while it is null.
        this.mainController = mainController;
    }

    public String getLoggedInAccountNumber() {
        // Null before login and during an attempt, since onPreparing clears it.
        return loggedInAccountNumber;
    }

    // ⭐ Getters for Broker Name and Account Type
    public String getBrokerName() {
        // Holds the name loadBrokerBranding resolved, or "" when no server override is active.
        return brokerName;
    }

    public String getAccountType() {
        // "Demo" by default until onSuccess or setAccountType changes it.
        return loggedInAccountType;
    }

    // ⭐ Setters for Broker Name and Account Type
    public void setBrokerName(String brokerName) {
        // loadBrokerBranding overwrites this value the next time it runs.
        this.brokerName = brokerName;
    }

    public void setAccountType(String accountType) {
        // Changes only the reported type, not the combo box selection.
        this.loggedInAccountType = accountType;
    }

    /**
     * ⭐ فرض نوع الحساب في ComboBox (Live/Demo)
     */
    public void forceComboBoxAccountType(String accountType) {
        // Instance-level counterpart to FORCE_ACCOUNT_TYPE for a dialog that already exists; a
        // null type or missing combo box is ignored.
        if (accountTypeComboBox != null && accountType != null) {
            String normalizedType = normalizeAccountTypeForComboBox(accountType);
            accountTypeComboBox.setValue(normalizedType);
            System.out.println("✅ ComboBox account type forced to: " + normalizedType);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Set account details and cache balance, equity and credit
    // ═══════════════════════════════════════════════════════════════════════
    public void setAccountDetails(TradingAccountDetails accountDetails) {
        // A null argument clears the details but keeps the last cached balance, equity, credit and
        // account number.
        this.accountDetails = accountDetails;

        if (accountDetails != null) {
            // Update the cached values for MainController
            this.lastBalance = accountDetails.getBalance();
            this.lastEquity = accountDetails.getEquity();
            this.lastCredit = accountDetails.getCredit();

            // Also update loggedInAccountNumber if available
            if (accountDetails.getAccountNumber() != null) {
                // The account number is turned into text with String.valueOf, so whatever type
                // getAccountNumber returns is stored as a string.
                this.loggedInAccountNumber = String.valueOf(accountDetails.getAccountNumber());
            }

            System.out.println("✅ Account details set:");
            System.out.println("   Balance: " + lastBalance);
            System.out.println("   Equity: " + lastEquity);
            System.out.println("   Credit: " + lastCredit);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Broker name label and logo in the login dialog
    // ═══════════════════════════════════════════════════════════════════════
    private void loadBrokerBranding() {
        // Branding depends only on whether ServerConfig has an override active: with one, the name
        // and classpath logo are shown; without one, a placeholder name and no logo.
        try {
            ServerConfig sc = ServerConfig.getInstance();
            boolean hasBroker = sc.isUsingOverride();

            if (brokerNameLabel != null) {
                if (hasBroker) {
                    String resolvedName = sc.getBrokerName();
                    // An active override with no name is shown as "Server".
                    if (resolvedName == null || resolvedName.isEmpty()) resolvedName = "Server";
                    // The ▾ suffix marks the label as clickable for choosing a server.
                    brokerNameLabel.setText(resolvedName + "  ▾");
                    this.brokerName = resolvedName;
                    System.out.println("✅ Login Dialog: showing chosen broker: " + resolvedName);
                } else {
                    brokerNameLabel.setText("Select Server  ▾");
                    this.brokerName = "";
                    System.out.println("⚪ Login Dialog: no broker selected — showing placeholder");
                }

                brokerNameLabel.setCursor(javafx.scene.Cursor.HAND);
                brokerNameLabel.setTooltip(new Tooltip("Click to choose your broker"));
                // Assigning with setOnMouseClicked replaces any earlier handler, so repeated calls
                // never open the selection twice.
                brokerNameLabel.setOnMouseClicked(this::handleChangeServer);
            }

            if (brokerLogoImageView != null) {
                if (hasBroker) {
                    try {
                        // The login logo is loaded as a classpath resource
                        String logoPath = brokerConfig.getLogoLoginPath();
                        // getResource returns null for a missing resource, in which case the logo
                        // is hidden instead of showing a blank image.
                        URL resourceUrl = getClass().getClassLoader().getResource(logoPath);
                        if (resourceUrl != null) {
                            Image logoImage = new Image(resourceUrl.toString());
                            brokerLogoImageView.setImage(logoImage);
                            brokerLogoImageView.setVisible(true);
                            brokerLogoImageView.setManaged(true);
                            brokerLogoImageView.setCursor(Cursor.HAND);
                            brokerLogoImageView.setOnMouseClicked(this::handleChangeServer);
                            System.out.println("✅ Login Dialog: logo loaded: " + logoPath);
                        } else {
                            brokerLogoImageView.setVisible(false);
                            brokerLogoImageView.setManaged(false);
                        }
                    } catch (Exception e) {
                        System.err.println("⚠️ Failed to load broker logo: " + e.getMessage());
                        brokerLogoImageView.setVisible(false);
                        brokerLogoImageView.setManaged(false);
                    }
                } else {
                    // No broker selected — hide logo completely
                    brokerLogoImageView.setImage(null);
                    brokerLogoImageView.setVisible(false);
                    brokerLogoImageView.setManaged(false);
                }
            }

        } catch (Exception e) {
            System.err.println("❌ Failed to load broker branding: " + e.getMessage());
        }
    }

    /**
     * ⭐⭐ Open ServerSelectionDialog on click ⭐⭐
     * After the user selects a broker and connects:
     *   - Broker branding in the login dialog is updated
     *   - Broker branding in the main toolbar is updated
     *   - Accounts list is reloaded and the input fields are cleared
     */
    private void handleChangeServer(MouseEvent event) {
        // Opens the server selection owned by the dialog's window, or with no owner when the label
        // is not yet in a scene; the dialog is refreshed only when a connection was actually made.
        try {
            // showDialog() returns a SelectionResult that tells us whether an actual
            // successful connection happened (not just that the dialog was closed).
            ServerSelectionDialog.SelectionResult result = ServerSelectionDialog.showDialog(
                    brokerNameLabel != null && brokerNameLabel.getScene() != null
                            ? brokerNameLabel.getScene().getWindow()
                            : null
            );

            // Closing the selection without connecting leaves branding, accounts and fields
            // unchanged.
            if (result.connected) {
                System.out.println("✅ Phase B: Broker changed in Login Dialog to: "
                        + result.server.brokerName);

                // Refresh branding in the login dialog itself
                loadBrokerBranding();

                // Refresh branding in main frame too if reachable
                if (mainController != null) {
                    try {
                        mainController.loadBrokerBranding();
                    } catch (Exception ex) {
                        System.err.println("⚠️ Failed to refresh main toolbar: " + ex.getMessage());
                    }
                }

                // Reload saved accounts
                loadSavedAccounts();

                // Reset any previous text the user typed
                if (accountNumberComboBox != null) {
                    // Both the value and the editor are cleared, since the editor text alone is
                    // what handleLogin reads.
                    accountNumberComboBox.setValue(null);
                    accountNumberComboBox.getEditor().clear();
                }
                if (passwordField != null) {
                    passwordField.clear();
                }

                // Only the text and colour change; visibility is left as it is.
                if (statusMessageLabel != null) {
                    statusMessageLabel.setText("✅ Connected to " + result.server.brokerName
                            + " — please log in.");
                    statusMessageLabel.setStyle("-fx-text-fill: #4CAF50;");
                }
            }

        } catch (Exception e) {
            System.err.println("❌ Phase B: Failed to open server selection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * ⭐ Start Connection Monitoring after successful login
     */
    private void startConnectionMonitoringAfterLogin() {
        // getMethod finds only public methods, so startConnectionMonitoring must be public on
        // MainController for this to work; any failure is only logged.
        try {
            if (mainController != null) {
                java.lang.reflect.Method m = mainController.getClass().getMethod("startConnectionMonitoring");
                m.invoke(mainController);
                System.out.println("✅ Connection Monitoring started after login");
            } else {
                System.err.println("⚠️ MainController is null - cannot start Connection Monitoring");
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to start Connection Monitoring: " + e.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SavedAccountInfo (internal data holder)
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Holds all the saved information for a single account including broker details.
     * Shown in the dropdown as:
     *   "accountNumber  —  brokerName"  (when a broker name is known)
     *   "accountNumber"                 (when no broker name is available)
     */
    private static final class SavedAccountInfo {
        /**
         * Built only by loadSavedAccounts; URL and name fields are null when the stored field was
         * empty.
         */
        final String accountNumber;
        final String password;
        final String accountType;
        final long   brokerId;
        final String brokerName;
        final String apiUrl;
        final String wsUrl;
        final String logoUrl;

        SavedAccountInfo(String accountNumber, String password, String accountType,
                         long brokerId, String brokerName, String apiUrl, String wsUrl, String logoUrl) {
            this.accountNumber = accountNumber;
            this.password      = password;
            this.accountType   = accountType;
            this.brokerId      = brokerId;
            this.brokerName    = brokerName;
            this.apiUrl        = apiUrl;
            this.wsUrl         = wsUrl;
            this.logoUrl       = logoUrl;
        }

        /** Returns true if this entry has enough info to restore a broker override. */
        boolean hasBrokerInfo() {
            // For example, brokerId 0 gives false even with URLs present; wsUrl and logoUrl are
            // not required.
            return brokerId > 0 && apiUrl != null && !apiUrl.isEmpty();
        }
    }

}
