/*
 * Shows account figures, connection state and client name in a bar of labels, taking an
 * AccountDetails snapshot and formatting its numbers to two decimals. Control reaches it through
 * the static instance, which initialize sets so other code can call the update methods via
 * getInstance. Each update that touches controls is posted with Platform.runLater, so callers may
 * run on any thread. A null snapshot resets the bar to placeholders, and a negative free margin
 * switches the bar's background to a red danger style.
 */
package com.zalronix.controller;

import com.zalronix.model.AccountDetails;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * AccountInfoController - Singleton pattern for global access
 * ✅ Static getInstance() returns the last initialized controller
 */
public class AccountInfoController implements Initializable {

    /**
     * Receives the background style; like every injected control here it stays null when the FXML
     * has no matching fx:id, hence the null checks throughout.
     */
    @FXML private AnchorPane accountInfoRoot;
    @FXML private HBox accountInfoContainer;

    // Account info labels
    @FXML private Label balanceLabel;
    @FXML private Label equityLabel;
    @FXML private Label marginLabel;
    @FXML private Label freeMarginLabel;
    @FXML private Label marginLevelLabel;
    @FXML private Label connectionStatusLabel;
    @FXML private Label clientNameLabel;


    // Styles
    private static final String DEFAULT_BACKGROUND_STYLE =
            "-fx-background-color: #E0E0E0; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;";
    /**
     * Applied only while free margin is below zero; DEFAULT_BACKGROUND_STYLE restores the normal
     * look.
     */
    private static final String DANGER_BACKGROUND_STYLE =
            "-fx-background-color: #FFCCCC; -fx-border-color: #FF0000; -fx-border-width: 0 0 1 0;";

    // ✅ SINGLETON INSTANCE - Static reference to this controller
    private static AccountInfoController instance;

    /**
     * Each FXML load that creates this controller overwrites the static instance, so the most
     * recent load wins.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // ✅ Store this instance as the singleton
        instance = this;

        System.out.println("═══════════════════════════════════════");
        System.out.println("📊 AccountInfoController initialized");
        System.out.println("═══════════════════════════════════════");

        // Labels start as "--" and the status as red "Disconnected" until the first update
        // arrives.
        setInitialPlaceholders();

        System.out.println("✅ AccountInfoController ready");
    }

    /**
     * ✅ SINGLETON GETTER - Returns the instance of this controller
     */
    public static AccountInfoController getInstance() {
        // Returns null until some FXML load has run initialize.
        return instance;
    }

    /**
     * Also used by updateAccountInfo on null details, so a cleared account shows the same text as
     * a fresh start, client name included.
     */
    private void setInitialPlaceholders() {
        if (balanceLabel != null) balanceLabel.setText("--");
        if (equityLabel != null) equityLabel.setText("--");
        if (marginLabel != null) marginLabel.setText("--");
        if (freeMarginLabel != null) freeMarginLabel.setText("--");
        if (marginLevelLabel != null) marginLevelLabel.setText("--");
        if (clientNameLabel != null) clientNameLabel.setText("--");
        if (connectionStatusLabel != null) {
            connectionStatusLabel.setText("Disconnected");
            connectionStatusLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
        }
    }

    /**
     * ✅ MAIN UPDATE METHOD - Updates all account information
     */
    public void updateAccountInfo(AccountDetails details) {
        // Deferred to the FX thread because labels may only be changed there; the work runs after
        // this method returns.
        Platform.runLater(() -> {
            if (details == null) {
                setInitialPlaceholders();
                if (accountInfoRoot != null) {
                    accountInfoRoot.setStyle(DEFAULT_BACKGROUND_STYLE);
                }
                return;
            }

            System.out.println("═══════════════════════════════════════");
            System.out.println("📊 UPDATING ACCOUNT INFO BAR");
            System.out.println("   Account: " + details.getAccountNumber());
            System.out.println("   Balance: $" + details.getBalance());
            System.out.println("   Equity: $" + details.getEquity());

            if (balanceLabel != null) {
                // Formats in the default locale, e.g. a balance of 1234.5 shows as "1234.50".
                balanceLabel.setText(String.format("%.2f", details.getBalance()));
            }
            if (equityLabel != null) {
                equityLabel.setText(String.format("%.2f", details.getEquity()));
            }
            if (marginLabel != null) {
                marginLabel.setText(String.format("%.2f", details.getMargin()));
            }
            if (freeMarginLabel != null) {
                freeMarginLabel.setText(String.format("%.2f", details.getFreeMargin()));
            }
            if (marginLevelLabel != null) {
                // "%%" prints a literal percent sign, so 150.0 shows as "150.00%".
                marginLevelLabel.setText(String.format("%.2f%%", details.getMarginLevel()));
            }

            if (accountInfoRoot != null) {
                // A free margin of -0.01 turns the bar red, while exactly 0 keeps the default
                // style.
                if (details.getFreeMargin() < 0) {
                    accountInfoRoot.setStyle(DANGER_BACKGROUND_STYLE);
                } else {
                    accountInfoRoot.setStyle(DEFAULT_BACKGROUND_STYLE);
                }
            }

            System.out.println("✅ Account info bar updated");
        });
    }

    /**
     * ✅ Update connection status
     */
    public void updateConnectionStatus(boolean connected) {
        Platform.runLater(() -> {
            if (connectionStatusLabel != null) {
                if (connected) {
                    connectionStatusLabel.setText("Connected");
                    connectionStatusLabel.setStyle("-fx-text-fill: #008000; -fx-font-weight: bold;");
                    System.out.println("✅ Connection status: Connected");
                } else {
                    connectionStatusLabel.setText("Disconnected");
                    connectionStatusLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                    System.out.println("⚠️ Connection status: Disconnected");
                }
            }
        });
    }

    /**
     * ✅ Update client name display
     */
    public void updateClientName(String clientName) {
        Platform.runLater(() -> {
            // A null or empty name is ignored and the previous name stays shown.
            if (clientNameLabel != null && clientName != null && !clientName.isEmpty()) {
                clientNameLabel.setText(clientName);
                System.out.println("✅ Client name updated: " + clientName);
            }
        });
    }

    /**
     * ℹ️ Only logs the call; trades info is not displayed in this layout
     */
    public void updateTradesInfo(int totalTrades, int profitableTrades, double totalProfit, double totalVolume) {
        // Runs on the caller's thread and touches no control, so it needs no runLater.
        System.out.println("⚠️ updateTradesInfo called but trades info not displayed in new layout");
    }

    /**
     * Update just equity
     */
    public void updateEquity(double equity) {
        // Changes only the equity text; the other labels and the background keep their last
        // values.
        Platform.runLater(() -> {
            if (equityLabel != null) {
                equityLabel.setText(String.format("%.2f", equity));
            }
        });
    }

    /**
     * Simplified update method that calls the main update
     */
    public void updateAccountDetails(AccountDetails details) {
        // Same behaviour as updateAccountInfo, including the reset on null.
        updateAccountInfo(details);
    }
}
