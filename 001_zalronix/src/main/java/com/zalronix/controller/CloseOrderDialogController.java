/*
 * Lets the user close all or part of one open trade from a dialog and shows a live price view
 * while the dialog is up. setTradeDetails fills the labels, builds the volume spinner and starts a
 * 500 ms timeline. Each tick pulls bid and ask from MarketWatchAreaController, keeps up to 80
 * ticks of each, recomputes the close price, and redraws the labels, the profit estimate and a
 * canvas tick chart. Spinner changes and price ticks both refresh the button text and the profit,
 * and both read the spinner value before the closeVolume field. The close button validates volume
 * and price, stops the timeline, sends a request map through TradingIntegrationManager and closes
 * the stage.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.sound.SoundManager;
import com.zalronix.model.SymbolCache;
import com.zalronix.model.Trade;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

public class CloseOrderDialogController implements Initializable {

    /**
     * Injected from the FXML layout; every use of a label here is guarded by a null check, so a
     * label left out of the markup is skipped rather than failing.
     */
    @FXML private javafx.scene.control.Label headerLabel;
    @FXML private javafx.scene.control.Label symbolLabel;
    @FXML private javafx.scene.control.Label volumeLabel;
    @FXML private javafx.scene.control.Label slLabel;
    @FXML private javafx.scene.control.Label tpLabel;
    @FXML private javafx.scene.control.Label openPriceLabel;
    @FXML private javafx.scene.control.Label typeLabel;
    @FXML private javafx.scene.control.Label priceLabel;
    @FXML private javafx.scene.control.Label warningLabel;

    @FXML private javafx.scene.control.Label tickChartStatus;

    @FXML private javafx.scene.control.Label maxVolumeLabel;

    @FXML private javafx.scene.control.Label profitLossLabel;
    @FXML private javafx.scene.control.Label profitLossCurrencyLabel;

    @FXML private javafx.scene.layout.VBox leftTickPane;
    @FXML private Canvas tickChartCanvas;

    @FXML private Button closeTradeButton;

    @FXML private Spinner<Double> closeVolumeSpinner;

    /**
     * Set by setTradeDetails; most methods return early, or report an error, while it is null.
     */
    private Trade tradeToClose;
    /**
     * Starts as the price passed to setTradeDetails, then is overwritten on every successful tick
     * with the bid for BUY and the ask otherwise; a value of zero or less blocks the close action.
     */
    private double marketClosePrice;
    /**
     * Zero means no quote has arrived yet; the price labels and the chart's current-price markers
     * wait until both sides are positive.
     */
    private double currentBid = 0.0;
    private double currentAsk = 0.0;
    private String currentSymbol = "";
    private String currentAccountNumber;
    /**
     * Full trade volume: the spinner's upper bound and the reference for deciding between a full
     * and a partial close.
     */
    private double originalVolume = 0.0;
    /**
     * Fallback volume used whenever the spinner or its value is null; the spinner listener keeps
     * it in sync otherwise.
     */
    private double closeVolume = 0.0;

    /**
     * Rolling windows of recent quotes, capped at MAX_TICKS by dropping the oldest entry before
     * adding; quotes of zero or less are not recorded.
     */
    private final List<Double> bidSeries = new ArrayList<>();
    private final List<Double> askSeries = new ArrayList<>();
    private static final int MAX_TICKS = 80;

    private Timeline priceUpdateTimeline;
    /**
     * Cleared before the timeline is stopped so a frame that still fires finds it false and
     * fetches nothing.
     */
    private volatile boolean dialogOpen = true;
    private Stage dialogStage;

    /**
     * Always two decimals, e.g. 1.5 becomes "1.50", for every volume shown in labels, the button
     * and alerts.
     */
    private static final java.text.DecimalFormat volumeFormat = new java.text.DecimalFormat("#0.00");

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        if (closeTradeButton != null) {
            closeTradeButton.setOnAction(event -> handleCloseTradeAction());
        }
        if (closeVolumeSpinner != null) {
            // Fires on every value change, including the initial value set when setupVolumeSpinner
            // installs the value factory, so the button and profit reflect the chosen volume right
            // away.
            closeVolumeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null) {
                    closeVolume = newVal;
                    updateCloseButtonText();
                    updateProfitLossDisplay();
                }
            });
        }
    }

    public void setDialogStage(Stage stage) {
        this.dialogStage = stage;
    }

    public void setAccountNumber(String accountNumber) {
        this.currentAccountNumber = accountNumber;
    }

    /**
     * Entry point the opener must call after loading the dialog. Trade and price are stored even
     * for a null trade, but then the method returns before any label, spinner or timeline is set
     * up, leaving the dialog static.
     */
    public void setTradeDetails(Trade trade, double closePrice) {
        this.tradeToClose = trade;
        this.marketClosePrice = closePrice;

        if (trade == null) return;

        currentSymbol = trade.getSymbol();
        originalVolume = trade.getVolume();
        closeVolume = originalVolume;

        // Decimals follow getDigitsForSymbol: 3 for JPY names, 2 for gold, BTC and ETH, 5
        // otherwise; with 5, an open price of 1.1 shows as "1.10000".
        int digits = getDigitsForSymbol(currentSymbol);
        String priceFormat = "%." + digits + "f";

        if (headerLabel != null) {
            // Yields text such as "Order #123 buy 0.10 EURUSD at 1.10000 sl: 0.00000 tp: 0.00000".
            headerLabel.setText("Order #" + trade.getTicket() + " " +
                    trade.getType().toLowerCase() + " " + volumeFormat.format(trade.getVolume()) + " " +
                    trade.getSymbol() + " at " + String.format(priceFormat, trade.getOpenPrice()) +
                    " sl: " + String.format(priceFormat, trade.getSl()) +
                    " tp: " + String.format(priceFormat, trade.getTp()));
        }

        if (symbolLabel != null) symbolLabel.setText(trade.getSymbol() + ", CFD");
        if (volumeLabel != null) volumeLabel.setText(volumeFormat.format(trade.getVolume()));
        if (slLabel != null) slLabel.setText(String.format(priceFormat, trade.getSl()));
        if (tpLabel != null) tpLabel.setText(String.format(priceFormat, trade.getTp()));
        if (openPriceLabel != null) openPriceLabel.setText(String.format(priceFormat, trade.getOpenPrice()));
        if (typeLabel != null) {
            typeLabel.setText(trade.getType());
            // Green for BUY in any letter case; every other type, SELL included, is red.
            if ("BUY".equalsIgnoreCase(trade.getType())) {
                typeLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #4CAF50;");
            } else {
                typeLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #F44336;");
            }
        }

        // Built before the first button and profit refresh so both read the new spinner value
        // rather than a leftover one.
        setupVolumeSpinner();

        if (maxVolumeLabel != null) {
            maxVolumeLabel.setText("/ " + volumeFormat.format(originalVolume));
        }

        // Update close button text initially
        updateCloseButtonText();

        updateProfitLossDisplay();

        // Started last because the first fetch immediately updates labels that the lines above
        // have just filled.
        startLivePriceUpdates();
    }

    /**
     * Range is 0.01 up to the full trade volume in steps of 0.01, starting at the full volume, so
     * the default action is a full close.
     */
    private void setupVolumeSpinner() {
        if (closeVolumeSpinner == null) return;

        double minVolume = 0.01;
        double maxVolume = originalVolume;
        double initialVolume = originalVolume;
        double step = 0.01;

        SpinnerValueFactory<Double> valueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(
                minVolume, maxVolume, initialVolume, step);

        valueFactory.setConverter(new javafx.util.StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                // A null value is shown as the minimum volume.
                if (value == null) return "0.01";
                return volumeFormat.format(value);
            }

            @Override
            public Double fromString(String string) {
                // Accepts a comma as decimal separator, clamps to the range and rounds to two
                // decimals: "0,256" becomes 0.256, then 25.6 rounded to 26, giving 0.26; "5" with
                // a 1.00 lot trade gives 1.00. Text that cannot be parsed falls back to the full
                // volume.
                try {
                    String normalized = string.replace(",", ".");
                    double val = Double.parseDouble(normalized);
                    // Clamp to the allowed range, then round to two decimals
                    return Math.round(Math.max(minVolume, Math.min(maxVolume, val)) * 100.0) / 100.0;
                } catch (Exception e) {
                    return initialVolume;
                }
            }
        });

        closeVolumeSpinner.setValueFactory(valueFactory);
        closeVolumeSpinner.setEditable(true);
        // Resets the fallback to full volume alongside the spinner's initial value.
        closeVolume = initialVolume;

        closeVolumeSpinner.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
    }

    /**
     * Polls every 500 ms until stopped; the direct call afterwards fills the labels and chart at
     * once instead of after the first half second.
     */
    private void startLivePriceUpdates() {
        priceUpdateTimeline = new Timeline(new KeyFrame(Duration.millis(500), event -> {
            if (dialogOpen && tradeToClose != null) {
                fetchAndUpdatePrices();
            }
        }));
        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();

        fetchAndUpdatePrices();
    }

    /**
     * Reads both quotes from the market watch singleton and returns quietly when it, the symbol or
     * a two-element price array is missing; index 0 is taken as bid and index 1 as ask. Any
     * exception is swallowed, so a failed tick leaves the previous state and the next tick tries
     * again.
     */
    private void fetchAndUpdatePrices() {
        try {
            MarketWatchAreaController mwController = MarketWatchAreaController.getInstance();
            if (mwController == null || currentSymbol == null) return;

            double[] prices = mwController.getPricesForSymbol(currentSymbol);
            if (prices == null || prices.length < 2) return;

            currentBid = prices[0];
            currentAsk = prices[1];

            if (currentBid > 0) {
                // Removing index 0 before adding keeps each list at no more than 80 entries,
                // oldest first.
                if (bidSeries.size() >= MAX_TICKS) bidSeries.remove(0);
                bidSeries.add(currentBid);
            }
            if (currentAsk > 0) {
                if (askSeries.size() >= MAX_TICKS) askSeries.remove(0);
                askSeries.add(currentAsk);
            }

            // Close price is bid for BUY, ask for SELL
            marketClosePrice = "BUY".equalsIgnoreCase(tradeToClose.getType()) ? currentBid : currentAsk;

            // Label and canvas changes are queued onto the JavaFX application thread.
            Platform.runLater(() -> {
                updatePriceLabels();
                drawTickChart();
            });

        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * Shows e.g. "1.10000 / 1.10020" and the close price as "Last", then refreshes the button and
     * profit because the close price just changed.
     */
    private void updatePriceLabels() {
        if (currentBid <= 0 || currentAsk <= 0) return;

        int digits = getDigitsForSymbol(currentSymbol);
        String priceFormat = "%." + digits + "f";

        if (priceLabel != null) {
            priceLabel.setText(String.format(priceFormat + " / " + priceFormat, currentBid, currentAsk));
        }
        if (tickChartStatus != null) {
            tickChartStatus.setText("Last: " + String.format(priceFormat, marketClosePrice));
        }

        // Update the close button text with new close price
        updateCloseButtonText();

        updateProfitLossDisplay();
    }

    /**
     * Uses the spinner value when present, otherwise closeVolume. The sign chooses green, red or
     * grey. calculateExpectedProfit returns 0 on its own errors, so such failures show a grey
     * 0.00; "--" appears only if the formatting or label update here throws.
     */
    private void updateProfitLossDisplay() {
        if (profitLossLabel == null || tradeToClose == null) return;

        try {
            double volumeToClose = closeVolume;
            if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
                volumeToClose = closeVolumeSpinner.getValue();
            }

            double profit = calculateExpectedProfit(volumeToClose);
            String formattedProfit = String.format("%.2f", profit);

            profitLossLabel.setText(formattedProfit);

            if (profit > 0) {
                profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #00AA00;");
            } else if (profit < 0) {
                profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #FF0000;");
            } else {
                profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333333;");
            }

        } catch (Exception e) {
            profitLossLabel.setText("--");
        }
    }

    /**
     * Update the close button text to show partial/full close info
     * Format: "Close/Partial Close #ticket type volume symbol by Market"
     */
    private void updateCloseButtonText() {
        if (closeTradeButton == null || tradeToClose == null) return;

        // Same precedence as elsewhere: the spinner value wins over the cached field.
        double volumeToClose = closeVolume;
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            volumeToClose = closeVolumeSpinner.getValue();
        }

        // The 0.001 tolerance keeps floating-point drift from turning a full close into a partial
        // one; with a 1.00 lot trade, 0.50 gives "Partial Close" and 1.00 gives "Close".
        boolean isPartialClose = volumeToClose < originalVolume - 0.001;
        String closeType = isPartialClose ? "Partial Close" : "Close";

        String buttonText = closeType + " #" + tradeToClose.getTicket() + " " +
                tradeToClose.getType().toLowerCase() + " " +
                volumeFormat.format(volumeToClose) + " " +
                tradeToClose.getSymbol() + " by Market";

        closeTradeButton.setText(buttonText);
    }

    /**
     * Paints white, keeps a 55 px right margin for price text, and draws six horizontal grid lines
     * (i from 0 to 5); the grid is drawn even before any tick has arrived.
     */
    private void drawTickChart() {
        if (tickChartCanvas == null) return;

        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double width = tickChartCanvas.getWidth();
        double height = tickChartCanvas.getHeight();

        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, width, height);

        double chartWidth = width - 55;

        gc.setStroke(Color.web("#E8E8E8"));
        gc.setLineWidth(1);
        for (int i = 0; i <= 5; i++) {
            double y = (height * i) / 5;
            gc.strokeLine(0, y, chartWidth, y);
        }

        if (bidSeries.isEmpty() && askSeries.isEmpty()) return;

        // Min and max are taken over both series together so bid and ask share one vertical scale
        // and the spread stays visible.
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;

        for (Double val : bidSeries) {
            min = Math.min(min, val);
            max = Math.max(max, val);
        }
        for (Double val : askSeries) {
            min = Math.min(min, val);
            max = Math.max(max, val);
        }

        double range = max - min;
        // A nearly flat window would make the scale divide by almost zero, so it is widened to
        // 0.0002 around its centre: all ticks at 1.1 give min 1.0999 and max 1.1001, and the lines
        // sit mid-height.
        if (range < 0.00001) {
            double center = (max + min) / 2;
            min = center - 0.0001;
            max = center + 0.0001;
            range = 0.0002;
        }

        gc.setStroke(Color.web("#1E88E5"));
        gc.setLineWidth(1.5);
        drawSeries(gc, bidSeries, chartWidth, height, min, range);

        gc.setStroke(Color.web("#E53935"));
        gc.setLineWidth(1.5);
        drawSeries(gc, askSeries, chartWidth, height, min, range);

        int digits = getDigitsForSymbol(currentSymbol);
        gc.setFill(Color.web("#666"));
        gc.setFont(Font.font(9));

        for (int i = 0; i <= 5; i++) {
            // Axis labels run from max at the top to min at the bottom in five equal steps.
            double price = max - (range * i / 5);
            double y = (height * i / 5);
            gc.fillText(String.format("%." + digits + "f", price), chartWidth + 3, y + 3);
        }

        if (currentBid > 0) {
            // Higher prices map to smaller y: with min 1.0999, range 0.0002 and height 100, a bid
            // of 1.1 lands at y 50.
            double bidY = height - ((currentBid - min) / range * height);
            gc.setStroke(Color.web("#1E88E5"));
            gc.setLineDashes(2, 2);
            gc.strokeLine(0, bidY, chartWidth, bidY);
            gc.setFill(Color.web("#1E88E5"));
            gc.fillText(String.format("%." + digits + "f", currentBid), chartWidth + 3, bidY);
            // Dashes are reset so the next line drawn, including the next frame's series, is
            // solid.
            gc.setLineDashes(null);
        }

        if (currentAsk > 0) {
            double askY = height - ((currentAsk - min) / range * height);
            gc.setStroke(Color.web("#E53935"));
            gc.setLineDashes(2, 2);
            gc.strokeLine(0, askY, chartWidth, askY);
            gc.setFill(Color.web("#E53935"));
            gc.fillText(String.format("%." + digits + "f", currentAsk), chartWidth + 3, askY);
            gc.setLineDashes(null);
        }
    }

    /**
     * Needs at least two points. Points are spread evenly across the width by index, x = width * i
     * / (n - 1), so spacing reflects tick order, not time.
     */
    private void drawSeries(GraphicsContext gc, List<Double> series, double width, double height, double min, double range) {
        if (series.size() < 2) return;

        gc.beginPath();
        for (int i = 0; i < series.size(); i++) {
            double x = (width * i) / (series.size() - 1);
            double y = height - ((series.get(i) - min) / range * height);
            if (i == 0) gc.moveTo(x, y);
            else gc.lineTo(x, y);
        }
        gc.stroke();
    }

    /**
     * Reads the volume the same way as the display, rejects it outside 0.01 to the trade volume,
     * rounds it to two decimals and logs. Then it checks trade and price, stops live updates so
     * the price sent is the one just checked, and sends. The dialog closes afterwards whatever the
     * send result; send failures are reported by alerts inside the send method.
     */
    private void handleCloseTradeAction() {
        double volumeToClose = closeVolume;
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            volumeToClose = closeVolumeSpinner.getValue();
        }

        // The spinner already clamps its value; these checks also cover the closeVolume fallback
        // path.
        if (volumeToClose < 0.01) {
            showError("Minimum close volume is 0.01");
            return;
        }

        if (volumeToClose > originalVolume + 0.001) {
            showError("Close volume cannot exceed trade volume (" + volumeFormat.format(originalVolume) + ")");
            return;
        }

        // Rounds to two decimals, e.g. 0.123 becomes 12.3, rounds to 12, giving 0.12.
        volumeToClose = Math.round(volumeToClose * 100.0) / 100.0;

        // Recomputed after rounding, with the same 0.001 tolerance as the button text.
        boolean isPartialClose = volumeToClose < originalVolume - 0.001;

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udd34 CLOSE BUTTON CLICKED - " + (isPartialClose ? "PARTIAL CLOSE" : "FULL CLOSE"));
        System.out.println("   Ticket: " + (tradeToClose != null ? tradeToClose.getTicket() : "null"));
        System.out.println("   Volume to close: " + volumeToClose + " / " + originalVolume);
        System.out.println("   Close Price: " + marketClosePrice);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        if (tradeToClose == null) {
            showError("No trade selected");
            return;
        }

        if (marketClosePrice <= 0) {
            showError("Invalid close price - waiting for price update");
            return;
        }

        dialogOpen = false;
        stopPriceUpdates();

        // The alert is modal (showAndWait), so the request is only sent after the user dismisses
        // it.
        if (isPartialClose) {
            showInfo("Partial Close", "Partial close: " + volumeFormat.format(volumeToClose) +
                    " lots\nRemaining: " + volumeFormat.format(originalVolume - volumeToClose) + " lots");
        }

        sendCloseRequestToBroker(volumeToClose, isPartialClose);

        closeDialog();
    }

    /**
     * Looks up the account number from the bottom tabs controller when none was set, and aborts
     * with an alert if it is still empty. The LinkedHashMap keeps keys in insertion order for the
     * outgoing message. The message type differs for partial and full closes, and "volume" and
     * "volumeToClose" carry the same value. Returns true only when sendMessage reports success,
     * playing the close sound; otherwise it plays the error sound or shows an alert and returns
     * false.
     */
    private boolean sendCloseRequestToBroker(double volumeToClose, boolean isPartialClose) {
        try {
            if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
                BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
                if (bottomTabs != null) currentAccountNumber = bottomTabs.getCurrentAccountNumber();
            }
            if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
                System.err.println("\u274c No account number");
                showError("No account number - please login first");
                return false;
            }

            // Uses the current marketClosePrice, the same value placed in "closePrice" below.
            double expectedProfit = calculateExpectedProfit(volumeToClose);

            Map<String, Object> request = new LinkedHashMap<>();
            request.put("type", isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST");
            request.put("accountNumber", currentAccountNumber);
            request.put("ticket", tradeToClose.getTicket());
            request.put("symbol", tradeToClose.getSymbol());
            request.put("tradeType", tradeToClose.getType());
            request.put("volume", volumeToClose);
            request.put("volumeToClose", volumeToClose);
            request.put("originalVolume", originalVolume);
            request.put("openPrice", tradeToClose.getOpenPrice());
            request.put("closePrice", marketClosePrice);
            request.put("expectedProfit", expectedProfit);
            request.put("sl", tradeToClose.getSl());
            request.put("tp", tradeToClose.getTp());
            request.put("isPartialClose", isPartialClose);
            request.put("reason", isPartialClose ? "Manual Partial Close" : "Manual Close");
            request.put("timestamp", System.currentTimeMillis());

            System.out.println("\ud83d\udce4 Sending " + (isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST") + ": " + request);

            TradingIntegrationManager integration = TradingIntegrationManager.getInstance();
            if (integration == null) {
                showError("Connection manager not available");
                return false;
            }

            // Checked after the request is built, so a disconnected state still costs the map
            // construction and log line.
            if (!integration.isConnected()) {
                showError("The server is disconnected");
                return false;
            }

            boolean sent = integration.sendMessage(request);

            if (sent) {
                System.out.println("\u2705 " + (isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST") + " sent - waiting for ACK");
                SoundManager.getInstance().playOrderClose();
                return true;
            } else {
                SoundManager.getInstance().playError();
                showError("Failed to send close request");
                return false;
            }

        } catch (Exception e) {
            System.err.println("\u274c Exception: " + e.getMessage());
            showError("Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calculate expected profit using forex contract size formula:
     * Profit = (closePrice - openPrice) * volume * contractSize * direction
     * For BUY: direction = 1, For SELL: direction = -1
     */
    private double calculateExpectedProfit(double volumeToClose) {
        try {
            double priceDiff = marketClosePrice - tradeToClose.getOpenPrice();
            int direction = "BUY".equalsIgnoreCase(tradeToClose.getType()) ? 1 : -1;

            String symbol = tradeToClose.getSymbol();
            double contractSize = getContractSizeFromCache(symbol);

            double profit;
            String symbolUpper = symbol != null ? symbol.toUpperCase() : "";
            boolean isJPYPair = symbolUpper.contains("JPY") && !symbolUpper.startsWith("JPY");

            if (isJPYPair) {
                profit = (priceDiff * volumeToClose * contractSize * direction) / marketClosePrice;
            } else {
                profit = priceDiff * volumeToClose * contractSize * direction;
            }

            return profit;

        } catch (Exception e) {
            System.err.println("\u274c Error calculating profit: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * The cached contract size is used only when positive; a missing cache, missing settings or an
     * exception falls back to the name-based rules below.
     */
    private double getContractSizeFromCache(String symbol) {
        try {
            SymbolCache cache = SymbolCache.getInstance();
            if (cache != null) {
                SymbolCache.SymbolSettings settings = cache.getSymbolSettings(symbol);
                if (settings != null && settings.contractSize > 0) {
                    System.out.println("\ud83d\udcca Using contract size from cache: " + symbol + " = " + settings.contractSize);
                    return settings.contractSize;
                }
            }
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Could not get contract size from cache: " + e.getMessage());
        }
        return getContractSize(symbol);
    }

    /**
     * First match wins and matching is by substring, so order matters: "XAUUSD" hits the XAU rule
     * (100) before the USD rule, "SOLUSD" gets 1, and any remaining symbol containing "CL" reaches
     * the oil rule and gets 1000. An empty or null symbol gets 100000.
     */
    private double getContractSize(String symbol) {
        if (symbol == null || symbol.isEmpty()) return 100000.0;

        String sym = symbol.toUpperCase();

        if (sym.contains("XAU") || sym.contains("GOLD")) return 100.0;
        if (sym.contains("XAG") || sym.contains("SILVER")) return 5000.0;
        if (sym.contains("XPT") || sym.contains("PLATINUM")) return 100.0;
        if (sym.contains("XPD") || sym.contains("PALLADIUM")) return 100.0;
        if (sym.contains("BTC") || sym.contains("BITCOIN")) return 1.0;
        if (sym.contains("ETH") || sym.contains("ETHEREUM")) return 1.0;
        if (sym.contains("LTC") || sym.contains("LITECOIN")) return 1.0;
        if (sym.contains("XRP") || sym.contains("RIPPLE")) return 1.0;
        if (sym.contains("BCH")) return 1.0;
        if (sym.contains("DOT")) return 1.0;
        if (sym.contains("LINK") || sym.contains("LNK")) return 1.0;
        if (sym.contains("ADA") || sym.contains("CARDANO")) return 1.0;
        if (sym.contains("SOL") || sym.contains("SOLANA")) return 1.0;
        if (sym.contains("BNB")) return 1.0;
        if (sym.contains("DSH") || sym.contains("DASH")) return 1.0;

        // Catches other USD-quoted names of at most 8 characters: "ABCUSD" leaves base "ABC",
        // which is not in the excluded list, so it gets 1; "EURUSD" leaves "EUR", which is
        // excluded, and falls through.
        if (sym.endsWith("USD") && sym.length() <= 8) {
            String base = sym.replace("USD", "");
            if (base.length() >= 3 && base.length() <= 5 &&
                    !base.equals("EUR") && !base.equals("GBP") &&
                    !base.equals("JPY") && !base.equals("AUD") &&
                    !base.equals("NZD") && !base.equals("CAD") &&
                    !base.equals("CHF") && !base.equals("XAU") &&
                    !base.equals("XAG")) {
                return 1.0;
            }
        }

        if (sym.contains("US30") || sym.contains("DJ30") || sym.contains("DOW")) return 1.0;
        if (sym.contains("US500") || sym.contains("SPX") || sym.contains("SP500")) return 1.0;
        if (sym.contains("US100") || sym.contains("NAS") || sym.contains("NDX")) return 1.0;
        if (sym.contains("DE30") || sym.contains("DAX") || sym.contains("GER")) return 1.0;
        if (sym.contains("UK100") || sym.contains("FTSE")) return 1.0;
        if (sym.contains("JP225") || sym.contains("NIKKEI")) return 1.0;

        if (sym.contains("WTI") || sym.contains("USOIL") || sym.contains("OIL") || sym.contains("CL")) return 1000.0;
        if (sym.contains("BRENT") || sym.contains("UKOIL")) return 1000.0;
        if (sym.contains("NGAS") || sym.contains("NATGAS")) return 10000.0;

        // Default for everything unmatched, including the plain currency pairs excluded above.
        return 100000.0;
    }

    /**
     * Prefers the stage handed in by the opener; otherwise closes the window that holds the close
     * button.
     */
    private void closeDialog() {
        if (dialogStage != null) {
            dialogStage.close();
        } else if (closeTradeButton != null && closeTradeButton.getScene() != null) {
            Stage stage = (Stage) closeTradeButton.getScene().getWindow();
            if (stage != null) stage.close();
        }
    }

    /**
     * Modal: blocks the calling handler until the user dismisses it.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Close Order Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * The JPY check comes first, so a JPY name containing XAU or BTC still gets 3 digits.
     */
    private int getDigitsForSymbol(String symbol) {
        if (symbol == null) return 5;
        String sym = symbol.toUpperCase();
        if (sym.contains("JPY")) return 3;
        if (sym.contains("XAU") || sym.contains("GOLD") ||
                sym.contains("BTC") || sym.contains("ETH")) return 2;
        return 5;
    }

    /**
     * Public so the opener can stop polling when the window is closed some other way; repeated
     * calls do nothing more because the timeline reference is cleared.
     */
    public void stopPriceUpdates() {
        dialogOpen = false;
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            priceUpdateTimeline = null;
        }
    }

    public void cleanup() {
        stopPriceUpdates();
    }

    public Trade getTradeToClose() {
        return tradeToClose;
    }

    public double getMarketClosePrice() {
        return marketClosePrice;
    }

    /**
     * Same precedence as the rest of the class: spinner value first, cached field when the spinner
     * or its value is missing.
     */
    public double getCloseVolume() {
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            return closeVolumeSpinner.getValue();
        }
        return closeVolume;
    }
}
