/*
 * Runs the login dialog for the desktop client. initialize builds the controls and, when a stored
 * remember token passes its checks, tries an automatic login. Otherwise handleLogin checks the
 * fields and sends the credentials. Each network call runs on its own background thread, and its
 * result returns to the JavaFX thread through Platform.runLater. On success the session is saved,
 * loginSuccess is set and the stage is closed. The caller must hand over the stage with
 * setDialogStage for closing to work, then reads isLoginSuccess once the dialog is gone.
 */
package com.zalronix.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Login Dialog Controller
 * Handles user authentication with Auto-Login support
 */
public class LoginController implements Initializable {

    /**
     * Injected from FXML. Only accountTypeComboBox is null-checked. If any other field is missing,
     * setupUI throws, and initialize catches it and shows an initialization error.
     */
    @FXML private TextField usernameField;
    @FXML private PasswordField passwordField;
    @FXML private ComboBox<String> accountTypeComboBox;
    @FXML private CheckBox rememberMeCheckBox;
    @FXML private Button loginButton;
    @FXML private Button cancelButton;
    @FXML private Label errorLabel;
    @FXML private ProgressIndicator progressIndicator;
    @FXML private Label infoLabel;
    @FXML private VBox mainContainer;
    @FXML private ImageView logoImageView;

    /**
     * Supplied by the caller through setDialogStage. While it is null, closeDialog does nothing
     * and the dialog stays open.
     */
    private Stage dialogStage;
    /**
     * Starts false, so a dialog closed by any route other than a successful login reports failure.
     * It is written on the JavaFX thread, either inside runLater blocks or by handleCancel.
     */
    private boolean loginSuccess = false;
    /**
     * Held only as given to setMainController.
     */
    private MainController mainController;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        System.out.println("\ud83d\udd10 Initializing LoginDialog...");

        // setupUI must run first. It hides the progress indicator directly, and checkAndAutoLogin
        // may then post a runLater that shows it again for the auto-login attempt.
        try {
            setupUI();
            checkAndAutoLogin();
        } catch (Exception e) {
            System.err.println("\u274c Error initializing login dialog: " + e.getMessage());
            e.printStackTrace();
            // showError posts through runLater, so this message appears after initialize returns.
            showError("Failed to initialize login dialog");
        }
    }

    private void setupUI() {
        // Setup UI components
        System.out.println("Setting up UI elements...");

        // Setup Account Type ComboBox
        if (accountTypeComboBox != null) {
            // These display strings are what performLogin later maps to an account type by looking
            // for the substring "Demo".
            accountTypeComboBox.getItems().addAll("Live Account", "Demo Account");
            // Only a stored value of exactly "DEMO" preselects the demo entry. Null or any other
            // value selects Live.
            if ("DEMO".equals(com.zalronix.sound.SessionStore.getAccountType())) {
                accountTypeComboBox.setValue("Demo Account");
            } else {
                accountTypeComboBox.setValue("Live Account");
            }
            System.out.println("Account Type ComboBox initialized");
        }

        // Try to load logo image if available
        try {
            // A resource that is not on the classpath returns null and is skipped quietly.
            // Failures while building the image are only logged.
            java.net.URL logoUrl = getClass().getResource("/images/bs-trader-logo.png");
            if (logoUrl != null) {
                logoImageView.setImage(new javafx.scene.image.Image(logoUrl.toExternalForm()));
            }
        } catch (Exception e) {
            System.out.println("Logo image not found: " + e.getMessage());
        }

        // Hide progress indicator initially
        progressIndicator.setVisible(false);

        // Setup event handlers
        loginButton.setOnAction(event -> handleLogin(event));
        // Enter in the password field passes null as the event, which works because handleLogin
        // never reads its event.
        cancelButton.setOnAction(event -> handleCancel(event));

        // Enable Enter key for login
        passwordField.setOnAction(event -> handleLogin(null));

        // Load saved username
        loadSavedUsername();

        // Clear any messages
        errorLabel.setText("");
        infoLabel.setText("");
    }

    /**
     * Prefills the username only when a non-empty one is stored. The password is never prefilled.
     */
    private void loadSavedUsername() {
        String savedUsername = com.zalronix.sound.SessionStore.getUsername();
        if (savedUsername != null && !savedUsername.isEmpty()) {
            usernameField.setText(savedUsername);
            System.out.println("Loaded saved username: " + savedUsername);
        }
    }

    // =========================================================================
    // AUTO-LOGIN LOGIC
    // =========================================================================

    private void checkAndAutoLogin() {
        System.out.println("\ud83d\udd10 Checking for auto-login opportunity...");

        try {
            // Two checks must both pass: the token must be reported valid, and the token string
            // must be non-null and non-empty. Failing either leaves the dialog for manual login
            // with no status message.
            if (!com.zalronix.sound.SessionStore.isRememberTokenValid()) {
                System.out.println("\u2139\ufe0f No valid remember token found");
                return;
            }

            String token = com.zalronix.sound.SessionStore.getRememberToken();
            if (token == null || token.isEmpty()) {
                System.out.println("\u2139\ufe0f Remember token not available");
                return;
            }

            System.out.println("\u2705 Valid remember token found - attempting auto-login...");
            showProgress(true);
            updateStatus("Auto-logging in...");

            // The blocking autoLogin call runs off the JavaFX thread so the dialog stays
            // responsive. Every UI change it makes is posted back with Platform.runLater.
            new Thread(() -> {
                try {
                    // Get account type - prefer stored, default is LIVE
                    String accountType = com.zalronix.sound.SessionStore.getAccountType();
                    // The stored type is passed through unchanged. Only a null falls back to
                    // "LIVE".
                    if (accountType == null) accountType = "LIVE";

                    System.out.println("   Auto-login Account Type: " + accountType);

                    com.zalronix.sound.AuthApiClient.LoginResponse response =
                            com.zalronix.sound.AuthApiClient.autoLogin(token, accountType, "DESKTOP");

                    Platform.runLater(() -> {
                        if (response.success) {
                            System.out.println("\u2705 Auto-login successful!");
                            updateStatus("Auto-login successful!");
                            com.zalronix.sound.SessionStore.saveAuthSession(response, "DESKTOP");
                            loginSuccess = true;
                            closeDialog();
                        } else {
                            System.out.println("\u274c Auto-login failed: " + response.message);
                            // The stored session is cleared only while no login has succeeded. A
                            // session already saved by a successful login is therefore not wiped
                            // by a late auto-login failure.
                            if (!loginSuccess) com.zalronix.sound.SessionStore.clearAuthSession();
                            // The controls are not re-enabled here because auto-login never
                            // disabled them. Only the spinner and the status change.
                            showProgress(false);
                            updateStatus("Please login manually");
                        }
                    });

                } catch (Exception e) {
                    System.err.println("\u274c Auto-login error: " + e.getMessage());
                    e.printStackTrace();
                    Platform.runLater(() -> {
                        showProgress(false);
                        if (!loginSuccess) com.zalronix.sound.SessionStore.clearAuthSession();
                        updateStatus("Please login manually");
                    });
                }
            }).start();

        } catch (Exception e) {
            // This catch covers only the token checks and starting the thread. Failures inside the
            // thread are handled by the thread's own catch.
            System.err.println("\u274c Auto-login check failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // =========================================================================
    // MANUAL LOGIN LOGIC
    // =========================================================================

    @FXML
    private void handleLogin(javafx.event.ActionEvent event) {
        System.out.println("\ud83d\udd10 Login button clicked...");

        try {
            // The username is trimmed but the password is not, so spaces in a password are sent as
            // typed.
            String username = usernameField.getText().trim();
            String password = passwordField.getText();

            // On a validation failure the error is shown, focus moves to the offending field and
            // no request is sent.
            if (username.isEmpty()) {
                showError("\u274c Username is required");
                usernameField.requestFocus();
                return;
            }

            if (password.isEmpty()) {
                showError("\u274c Password is required");
                passwordField.requestFocus();
                return;
            }

            // The controls are disabled before the thread starts, so another click or Enter cannot
            // launch a second request while this one runs.
            disableControls(true);
            showProgress(true);
            updateStatus("Authenticating...");

            new Thread(() -> performLogin(username, password)).start();

        } catch (Exception e) {
            System.err.println("\u274c Login error: " + e.getMessage());
            e.printStackTrace();
            showError("Login failed: " + e.getMessage());
            disableControls(false);
            showProgress(false);
        }
    }

    private void performLogin(String username, String password) {
        System.out.println("\ud83d\udce4 Sending login request to Broker Admin...");

        try {
            // The checkbox and combo box are read here, on the background thread, at the moment
            // the request is built.
            boolean rememberMe = rememberMeCheckBox.isSelected();

            // Get selected account type - default is LIVE unless "Demo" is explicitly chosen
            String accountType = "LIVE";
            if (accountTypeComboBox != null && accountTypeComboBox.getValue() != null) {
                // For example, "Demo Account" gives DEMO and "Live Account" gives LIVE. A missing
                // combo box or no selection also gives LIVE.
                if (accountTypeComboBox.getValue().contains("Demo")) {
                    accountType = "DEMO";
                } else {
                    accountType = "LIVE";
                }
            }

            System.out.println("   Account Type: " + accountType);

            // This call blocks. Any exception it throws skips the response handling and goes to
            // the connection-failure branch below.
            com.zalronix.sound.AuthApiClient.LoginResponse response =
                    com.zalronix.sound.AuthApiClient.login(username, password, accountType, "DESKTOP", rememberMe);

            Platform.runLater(() -> {
                if (response.success) {
                    System.out.println("\u2705 Login successful!");
                    updateStatus("\u2705 Login successful! Loading platform...");
                    com.zalronix.sound.SessionStore.saveAuthSession(response, "DESKTOP");
                    loginSuccess = true;
                    closeDialog();
                } else {
                    System.out.println("\u274c Login failed: " + response.message);
                    showError("\u274c Login failed: " + response.message);
                    disableControls(false);
                    showProgress(false);
                    // On a rejected login the controls come back, the password is cleared and
                    // focus returns to it for a retry. The username is kept.
                    passwordField.clear();
                    passwordField.requestFocus();
                }
            });

        } catch (Exception e) {
            System.err.println("\u274c Login request failed: " + e.getMessage());
            e.printStackTrace();

            // A thrown exception also re-enables the controls and clears the password, but unlike
            // a rejection it does not move focus.
            Platform.runLater(() -> {
                showError("\u274c Connection failed: " + e.getMessage());
                disableControls(false);
                showProgress(false);
                passwordField.clear();
            });
        }
    }

    // =========================================================================
    // CANCEL & DIALOG CONTROL
    // =========================================================================

    @FXML
    private void handleCancel(javafx.event.ActionEvent event) {
        System.out.println("\ud83d\udeaa Login cancelled");
        // Resets the flag in case it was set earlier, so closing through Cancel always reports
        // failure.
        loginSuccess = false;
        closeDialog();
    }

    // =========================================================================
    // UI HELPER METHODS
    // =========================================================================

    private void showError(String message) {
        // Both this method and updateStatus post the label change with Platform.runLater, so they
        // can be called from the background login threads as well as the JavaFX thread. The error
        // text uses red styling and the status text uses blue.
        System.err.println("Error: " + message);
        Platform.runLater(() -> {
            errorLabel.setText(message);
            errorLabel.setStyle("-fx-text-fill: #d32f2f;");
        });
    }

    private void updateStatus(String message) {
        System.out.println("Status: " + message);
        Platform.runLater(() -> {
            infoLabel.setText(message);
            infoLabel.setStyle("-fx-text-fill: #1976d2;");
        });
    }

    private void showProgress(boolean show) {
        Platform.runLater(() -> {
            progressIndicator.setVisible(show);
        });
    }

    /**
     * Toggles five controls. The account-type combo box is not among them.
     */
    private void disableControls(boolean disable) {
        Platform.runLater(() -> {
            usernameField.setDisable(disable);
            passwordField.setDisable(disable);
            rememberMeCheckBox.setDisable(disable);
            loginButton.setDisable(disable);
            cancelButton.setDisable(disable);
        });
    }

    /**
     * The close is deferred to a later pulse on the JavaFX thread and is skipped while no stage
     * has been set.
     */
    private void closeDialog() {
        Platform.runLater(() -> {
            if (dialogStage != null) {
                dialogStage.close();
            }
        });
    }

    // =========================================================================
    // GETTERS & SETTERS
    // =========================================================================

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setMainController(MainController controller) {
        this.mainController = controller;
    }

    /**
     * Meaningful once the dialog has closed. It returns false for a cancel, a window close, or a
     * login that has not finished.
     */
    public boolean isLoginSuccess() {
        return loginSuccess;
    }

    public Stage getDialogStage() {
        return dialogStage;
    }
}
