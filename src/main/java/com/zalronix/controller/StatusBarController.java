/*
 * Drives a two-label status bar. One label shows a Demo or Live server with its connection state
 * and a state-dependent text colour; the other shows a market clock that ticks once a second. The
 * one-second Timeline calls updateMarketTime, which shows the current time unless
 * setMarketDataInfo has supplied fixed text. That text overrides the clock until it is set back to
 * null.
 */
package com.zalronix.controller;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class StatusBarController implements Initializable {

    @FXML private Label connectionStatusLabel;
    @FXML private Label marketDataLabel;

    /**
     * Any value other than DEMO, compared case-insensitively, is displayed as Live.
     */
    private String currentAccountType = "LIVE";
    private boolean isConnected = false;
    private String marketDataInfo = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        connectionStatusLabel.setText("Connection: Disconnected");
        updateMarketTime();

        // Runs on the FX thread indefinitely, and no reference to it is kept for stopping it.
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> {
            updateMarketTime();
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    private void updateMarketTime() {
        if (marketDataInfo != null) {
            marketDataLabel.setText(marketDataInfo);
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        marketDataLabel.setText("Market Time: " + sdf.format(new Date()));
    }

    public void setConnectionStatus(String status) {
        // Only the exact string Connected counts as connected. Any other status, including
        // lower-case connected, shows Disconnected.
        isConnected = status.equals("Connected");
        updateConnectionLabel();
    }

    public void setAccountType(String accountType) {
        this.currentAccountType = (accountType != null) ? accountType : "LIVE";
        updateConnectionLabel();
    }

    private void updateConnectionLabel() {
        String displayType = "DEMO".equalsIgnoreCase(currentAccountType) ? "Demo" : "Live";
        // Resolves to Connected when isConnected is true and to Disconnected otherwise.
        String statusText = "Connected".equals(isConnected ? "Connected" : "Disconnected") ? "Connected" : "Disconnected";

        String finalLabel = displayType + " Server: " + statusText;
        connectionStatusLabel.setText(finalLabel);

        if (isConnected) {
            connectionStatusLabel.setStyle("-fx-text-fill: #2ecc71;");
        } else {
            connectionStatusLabel.setStyle("-fx-text-fill: #e74c3c;");
        }
    }

    public void setMarketDataInfo(String info) {
        marketDataInfo = info;
        // Shows the text immediately rather than waiting for the next tick. Passing null lets the
        // next tick restore the clock.
        marketDataLabel.setText(info);
    }
}
