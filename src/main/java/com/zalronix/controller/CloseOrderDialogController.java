/*
 * Drives a dialog that closes an open trade at market, either fully or for part of its volume.
 * setTradeDetails fills the labels, builds the volume spinner and starts a 500 ms timeline that
 * polls MarketWatchAreaController for bid and ask. Each poll keeps the last 80 ticks per side,
 * sets the close price to the bid for BUY and the ask otherwise, and refreshes labels, profit/loss
 * and the canvas chart. A click validates the volume, asks for confirmation on a partial close,
 * stops polling and sends a request map through TradingIntegrationManager. On success the dialog
 * closes; on failure polling restarts, and callers should call stopPriceUpdates or cleanup when
 * the dialog goes away.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.sound.SoundManager;
import com.zalronix.model.SymbolCache;
import com.zalronix.model.Trade;

import java.net.URL;
import java.text.DecimalFormat;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;

public class CloseOrderDialogController implements Initializable {
    
    // ══════════════════════════════════════════════════════════════════════════
    // FXML COMPONENTS
    // ══════════════════════════════════════════════════════════════════════════
    
    @FXML private Label headerLabel;
    @FXML private Label symbolLabel;
    @FXML private Label volumeLabel;
    @FXML private Label slLabel;
    @FXML private Label tpLabel;
    @FXML private Label openPriceLabel;
    @FXML private Label typeLabel;
    @FXML private Label priceLabel;
    @FXML private Label warningLabel;
    @FXML private Label tickChartStatus;
    @FXML private Label maxVolumeLabel;
    @FXML private Label profitLossLabel;
    @FXML private Label profitLossCurrencyLabel;
    
    @FXML private VBox leftTickPane;
    @FXML private Canvas tickChartCanvas;
    @FXML private Button closeTradeButton;
    @FXML private Spinner<Double> closeVolumeSpinner;
    
    // ══════════════════════════════════════════════════════════════════════════
    // STATE
    // ══════════════════════════════════════════════════════════════════════════
    
    private Trade tradeToClose;
    /**
     * Starts as the price passed to setTradeDetails and is overwritten on each poll. It feeds the
     * profit estimate and the request, and a value of 0 or less blocks closing.
     */
    private double marketClosePrice;
    /**
     * Zero means no quote has arrived yet; label updates and chart markers skip non-positive
     * quotes.
     */
    private double currentBid = 0.0;
    private double currentAsk = 0.0;
    private String currentSymbol = "";
    /**
     * If this is null or empty when the request is built, the account number is fetched from
     * BottomTabsAreaController and kept here.
     */
    private String currentAccountNumber; // ✅ Account number
    /**
     * Upper bound for the spinner and for validation. A close counts as partial when the chosen
     * volume is more than 0.001 below it.
     */
    private double originalVolume = 0.0;
    /**
     * Fallback for places where the spinner is missing or holds null; the spinner listener keeps
     * it in step with the spinner.
     */
    private double closeVolume = 0.0;
    
    // ✅ CHART DATA
    private final List<Double> bidSeries = new ArrayList<>();
    /**
     * Rolling windows of recent quotes. Before each append the oldest entry is removed once the
     * list holds MAX_TICKS, so the chart never spans more than 80 points per side.
     */
    private final List<Double> askSeries = new ArrayList<>();
    private static final int MAX_TICKS = 80;
    
    // ✅ TIMELINE FOR LIVE PRICE UPDATES
    private Timeline priceUpdateTimeline;
    
    // ✅ FLAG FOR DIALOG STATE
    private volatile boolean dialogOpen = true;
    
    // ✅ DIALOG STAGE REFERENCE (alert owner and closing)
    private Stage dialogStage;
    
    // ✅ FORMATTER
    private static final DecimalFormat volumeFormat = new DecimalFormat("#0.00");
    
    
    
    
    // ══════════════════════════════════════════════════════════════════════════
    // INITIALIZATION
    // ══════════════════════════════════════════════════════════════════════════
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // ✅ Button action
        if (closeTradeButton != null) {
            // The handler reads the spinner when it runs, so the volume it uses is the value shown
            // at click time.
            closeTradeButton.setOnAction(e -> handleCloseTradeAction());
        }
        
        // ✅ Volume Spinner listener (will be configured when trade is set)
        if (closeVolumeSpinner != null) {
            // Keeps closeVolume, the button caption and the profit figure in step with each
            // spinner change. Null values are ignored, so closeVolume keeps its last value.
            closeVolumeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null) {
                    closeVolume = newVal;
                    updateCloseButtonText();
                    updateProfitLossDisplay();
                }
            });
        }
    }
    
    /**
     * ✅ Set the dialog stage reference (alert owner and closing)
     */
    public void setDialogStage(Stage stage) {
        // Optional. When set, it owns the confirmation alert and is the window that closeDialog
        // closes; otherwise both fall back to the button's window.
        this.dialogStage = stage;
    }
    
    /**
     * ✅ Set the account number
     */
    public void setAccountNumber(String accountNumber) {
        // Optional, because sendCloseRequestToBroker looks the account up itself when none was
        // given.
        this.currentAccountNumber = accountNumber;
    }
    
    /**
     * ✅ Set trade details
     */
    public void setTradeDetails(Trade trade, double marketPrice) {
        // Both fields are stored even for a null trade. The early return then leaves the labels,
        // spinner and timeline unset, and the click handler later reports that no trade is
        // selected.
        this.tradeToClose = trade;
        this.marketClosePrice = marketPrice;
        
        if (trade == null) return;
        
        this.currentSymbol = trade.getSymbol();
        this.originalVolume = trade.getVolume();
        // Closing the full volume is the default until the user lowers it.
        this.closeVolume = originalVolume;
        
        // Decimal places follow the symbol; for a JPY symbol digits is 3, so the format "%.3f"
        // prints 151.2 as "151.200".
        int digits = getDigitsForSymbol(currentSymbol);
        String fmt = "%." + digits + "f";
        
        // ✅ Update header
        if (headerLabel != null) {
            // Builds a one-line summary such as "Order #123 buy 1.00 EURUSD at 1.10000 sl: 1.09000
            // tp: 1.12000".
            headerLabel.setText("Order #" + trade.getTicket() + " " +
                trade.getType().toLowerCase() + " " +
                volumeFormat.format(trade.getVolume()) + " " +
                trade.getSymbol() + " at " +
                String.format(fmt, trade.getOpenPrice()) + " sl: " +
                String.format(fmt, trade.getSl()) + " tp: " +
                String.format(fmt, trade.getTp()));
        }
        
        // ✅ Update labels
        if (symbolLabel != null) {
            symbolLabel.setText(trade.getSymbol() + ", CFD");
        }
        if (volumeLabel != null) {
            volumeLabel.setText(volumeFormat.format(trade.getVolume()));
        }
        
        if (slLabel != null) {
            slLabel.setText(String.format(fmt, trade.getSl()));
        }
        
        if (tpLabel != null) {
            tpLabel.setText(String.format(fmt, trade.getTp()));
        }
        if (openPriceLabel != null) {
            openPriceLabel.setText(String.format(fmt, trade.getOpenPrice()));
        }
        
        // ✅ Update type with color
        if (typeLabel != null) {
            typeLabel.setText(trade.getType());
            // BUY is shown in green; any other type string is shown in red.
            if ("BUY".equalsIgnoreCase(trade.getType())) {
                typeLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #4CAF50;");
            } else {
                typeLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: #F44336;");
            }
        }
        
        // ✅ Setup Volume Spinner
        setupVolumeSpinner();
        
        // ✅ Update max volume label
        if (maxVolumeLabel != null) {
            // Shows the ceiling next to the spinner, e.g. "/ 1.00".
            maxVolumeLabel.setText("/ " + volumeFormat.format(originalVolume));
        }
        
        // ✅ Update button text
        updateCloseButtonText();
        
        // ✅ Update profit/loss display
        updateProfitLossDisplay();
        
        // ✅ Start live price updates
        startLivePriceUpdates();
    }
    
    /**
     * ✅ Setup Volume Spinner
     */
    private void setupVolumeSpinner() {
        // Allows 0.01 up to the full trade volume in steps of 0.01, starting at the full volume,
        // so a new factory also resets any earlier choice.
        if (closeVolumeSpinner == null) return;
        
        double minVolume = 0.01;
        double maxVolume = originalVolume;
        double initialVolume = originalVolume;
        double step = 0.01;
        
        SpinnerValueFactory<Double> factory = 
            new SpinnerValueFactory.DoubleSpinnerValueFactory(minVolume, maxVolume, initialVolume, step);
        
        // ✅ Custom converter for display
        factory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                // A null value is shown as the minimum volume text.
                if (value == null) return "0.01";
                return volumeFormat.format(value);
            }
            
            @Override
            public Double fromString(String text) {
                try {
                    // Accepts a comma as the decimal separator, then clamps and rounds to two
                    // decimals. With a 1.00 lot trade, "0,567" becomes 0.57 and "3" becomes 1.0,
                    // and text that does not parse falls back to the full volume.
                    double value = Double.parseDouble(text.replace(",", "."));
                    // Clamp to valid range
                    value = Math.max(minVolume, Math.min(maxVolume, value));
                    // Round to step
                    value = Math.round(value * 100) / 100.0;
                    return value;
                } catch (Exception e) {
                    return initialVolume;
                }
            }
        });
        
        // Editable, so typed text goes through fromString above.
        closeVolumeSpinner.setValueFactory(factory);
        closeVolumeSpinner.setEditable(true);
        // Resets the shared volume to the full amount along with the new factory.
        closeVolume = initialVolume;
        
        // ✅ Style the spinner
        closeVolumeSpinner.setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
    }
    
    /**
     * ✅ Start live price updates
     */
    private void startLivePriceUpdates() {
        // The KeyFrame handler runs every 500 ms on the JavaFX thread until stopPriceUpdates stops
        // it. The guard skips fetching once dialogOpen is cleared or when no trade is set.
        priceUpdateTimeline = new Timeline(
            new KeyFrame(Duration.millis(500), event -> {
                if (!dialogOpen || tradeToClose == null) return;
                fetchAndUpdatePrices();
            })
        );
        priceUpdateTimeline.setCycleCount(Timeline.INDEFINITE);
        priceUpdateTimeline.play();
        
        // One fetch right away fills the prices without waiting for the first 500 ms tick.
        fetchAndUpdatePrices();
    }
    
    /**
     * ✅ Fetch and update prices
     */
    private void fetchAndUpdatePrices() {
        try {
            // Returns quietly when there is no market watch or no quote, so the previous prices
            // and chart stay as they were.
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            if (marketWatch == null || currentSymbol == null) return;
            
            double[] prices = marketWatch.getPricesForSymbol(currentSymbol);
            if (prices == null || prices.length < 2) return;
            
            // The array is read as bid at index 0 and ask at index 1.
            currentBid = prices[0];
            currentAsk = prices[1];
            
            // A non-positive quote is still stored in currentBid or currentAsk but is not added to
            // the chart series.
            if (currentBid > 0) {
                if (bidSeries.size() >= MAX_TICKS) bidSeries.remove(0);
                bidSeries.add(currentBid);
            }
            if (currentAsk > 0) {
                if (askSeries.size() >= MAX_TICKS) askSeries.remove(0);
                askSeries.add(currentAsk);
            }
            
            // A BUY closes at the bid and anything else at the ask. If that side's quote is 0,
            // marketClosePrice becomes 0 and the click handler refuses to close.
            marketClosePrice = "BUY".equalsIgnoreCase(tradeToClose.getType()) ? currentBid : currentAsk;
            
            // Label and canvas updates are queued with Platform.runLater, so they run on the
            // JavaFX thread after the current event.
            Platform.runLater(() -> {
                updatePriceLabels();
                drawTickChart();
            });
            
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * ✅ Update price labels
     */
    private void updatePriceLabels() {
        // Nothing is refreshed, including the button text and profit, until both sides have a
        // positive quote.
        if (currentBid <= 0 || currentAsk <= 0) return;
        
        int digits = getDigitsForSymbol(currentSymbol);
        String fmt = "%." + digits + "f";
        
        if (priceLabel != null) {
            // Shows the pair as "bid / ask" with the symbol's decimal places.
            priceLabel.setText(String.format(fmt + " / " + fmt, currentBid, currentAsk));
        }
        
        if (tickChartStatus != null) {
            // Shows the side the trade would close at, not always the bid.
            tickChartStatus.setText("Last: " + String.format(fmt, marketClosePrice));
        }
        
        updateCloseButtonText();
        updateProfitLossDisplay();
    }
    
    /**
     * ✅ Calculate and update Profit/Loss display
     */
    private void updateProfitLossDisplay() {
        // Needs both the label and a trade, because the estimate reads the trade's open price and
        // type.
        if (profitLossLabel == null || tradeToClose == null) return;
        
        try {
            // ✅ Get current close volume from spinner
            double volumeToClose = closeVolume;
            // The live spinner value wins over the cached closeVolume.
            if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
                volumeToClose = closeVolumeSpinner.getValue();
            }
            
            // ✅ Calculate expected profit/loss
            double profitLoss = calculateExpectedProfit(volumeToClose);
            
            // ✅ Format and display
            String formattedPL = String.format("%.2f", profitLoss);
            // The figure is rounded to two decimals only for display; the request carries the
            // unrounded estimate.
            profitLossLabel.setText(formattedPL);
            
            // ✅ Color coding based on profit/loss
            if (profitLoss > 0) {
                // Positive values are green, negative values red, and exactly zero grey (zero is
                // also what a failed calculation returns).
                profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #00AA00;");
            } else if (profitLoss < 0) {
                profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #FF0000;");
            } else {
                profitLossLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333333;");
            }
            
        } catch (Exception e) {
            // Any failure while computing or formatting shows "--" instead of a number.
            profitLossLabel.setText("--");
        }
    }
    
    /**
     * ✅ Update close button text
     */
    private void updateCloseButtonText() {
        // Needs a trade, because the caption includes its ticket, type and symbol.
        if (closeTradeButton == null || tradeToClose == null) return;
        
        double displayVolume = closeVolume;
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            displayVolume = closeVolumeSpinner.getValue();
        }
        
        // The 0.001 tolerance absorbs floating-point error: 0.99 against 1.00 counts as partial,
        // while a spinner value of 1.00 against 1.00 counts as full.
        boolean isPartialClose = displayVolume < originalVolume - 0.001;
        String info = " #" + tradeToClose.getTicket() + " " + 
                      tradeToClose.getType().toLowerCase() + " " +
                      volumeFormat.format(displayVolume) + " " + 
                      tradeToClose.getSymbol() + " by Market";
        // Produces, for example, "Partial Close #123 buy 0.50 EURUSD by Market" or "Close #123 buy
        // 1.00 EURUSD by Market".
        closeTradeButton.setText((isPartialClose ? "Partial Close" : "Close") + info);
    }
    
    /**
     * ✅ Draw tick chart
     */
    private void drawTickChart() {
        // Redraws the whole chart from the two series and the current quotes each time it is
        // called.
        if (tickChartCanvas == null) return;

        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double w = tickChartCanvas.getWidth();
        double h = tickChartCanvas.getHeight();

        // clear
        gc.setFill(Color.WHITE);
        // Painting white over the full canvas removes the previous frame, since nothing else is
        // cleared.
        gc.fillRect(0, 0, w, h);

        // Price axis on the right, light horizontal grid lines, no labels on the left
        final double rightAxis = 58;
        final double top = 10;
        final double bottom = 10;

        // The rightmost 58 px are kept for price labels, and the plot band runs from 10 px below
        // the top to 10 px above the bottom. height is kept at least 1 so a very small canvas does
        // not give a negative band.
        double chartRight = w - rightAxis;
        double y0 = top;
        double y1 = h - bottom;
        double height = Math.max(1, y1 - y0);

        // Vertical separator between the chart area and the price axis
        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1);
        // The separator is drawn before the empty check, so it shows even with no data.
        gc.strokeLine(chartRight, 0, chartRight, h);

        // With no ticks at all, only the background and separator are drawn.
        if (bidSeries.isEmpty() && askSeries.isEmpty()) return;

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        // The scale covers both series, so bid and ask always share one axis.
        for (double v : bidSeries) { min = Math.min(min, v); max = Math.max(max, v); }
        for (double v : askSeries) { min = Math.min(min, v); max = Math.max(max, v); }

        int digits = getDigitsForSymbol(currentSymbol);
        // tick is one price step, e.g. 0.00001 for 5 digits. At a price of 1.10000 the minimum
        // range is max(0.00004, 0.0000011) = 0.00004, so a flat series at 1.10000 is widened to
        // 1.09998 to 1.10002.
        double tick = Math.pow(10, -digits);
        double minRange = Math.max(tick * 4, Math.abs(max) * 0.000001);
        if ((max - min) < minRange) {
            double mid = (max + min) / 2.0;
            min = mid - (minRange / 2.0);
            max = mid + (minRange / 2.0);
        }

        // Adds 8% headroom on each side; a range of 0.00004 gains 0.0000032 above and below, for
        // 0.0000464 in all.
        double pad = (max - min) * 0.08;
        min -= pad;
        max += pad;
        double range = max - min;

        // Aims for about five grid lines; 0.0000464 / 5 = 0.00000928, which niceStep turns into
        // 0.00001.
        double step = niceStep(range / 5.0, digits);

        String fmt = "%." + digits + "f";
        // Uses the same mapping as drawSeries, so the dashed markers sit on the plotted lines. NaN
        // marks a missing quote, and the marker is then skipped.
        double bidY = (currentBid > 0) ? (y1 - ((currentBid - min) / range) * height) : Double.NaN;
        double askY = (currentAsk > 0) ? (y1 - ((currentAsk - min) / range) * height) : Double.NaN;

        // Very light horizontal grid lines
        gc.setFont(Font.font(9));
        // The first grid line is the first multiple of step at or above min. The tiny epsilon in
        // the loop bound keeps a line that falls exactly on max despite rounding.
        double first = Math.ceil(min / step) * step;
        for (double v = first; v <= max + step * 0.000001; v += step) {
            double y = y1 - ((v - min) / range) * height;
            gc.setStroke(Color.web("#EEF0F2"));
            gc.strokeLine(0, y, chartRight, y);
            // Grid price labels on the right, skipped where they would overlap the bid/ask labels
            if (!Double.isNaN(bidY) && Math.abs(y - bidY) < 11) continue;
            if (!Double.isNaN(askY) && Math.abs(y - askY) < 11) continue;
            gc.setFill(Color.web("#666"));
            // The +3 offset roughly centres 9 px text on the line, and clampY keeps it between the
            // top margin and 2 px above the bottom edge.
            gc.fillText(String.format(fmt, v), chartRight + 4, clampY(y + 3, top, h - 2));
        }

        // Bid and ask lines, without filling the area below
        gc.setStroke(Color.web("#1E88E5"));
        gc.setLineWidth(1.5);
        // chartRight is passed as the width, so the series end at the separator and never under
        // the price labels.
        drawSeries(gc, bidSeries, chartRight, y0, height, min, range);

        gc.setStroke(Color.web("#E53935"));
        gc.setLineWidth(1.5);
        drawSeries(gc, askSeries, chartRight, y0, height, min, range);

        gc.setLineWidth(1);
        if (!Double.isNaN(bidY)) {
            gc.setStroke(Color.web("#1E88E5"));
            // Dashes are reset to null right after use; otherwise every later stroke, including
            // the next frame's grid, would be dashed.
            gc.setLineDashes(2.0, 2.0);
            gc.strokeLine(0, bidY, chartRight, bidY);
            gc.setLineDashes(null);
            gc.setFill(Color.web("#1E88E5"));
            gc.fillText(String.format(fmt, currentBid), chartRight + 4, clampY(bidY + 3, top, h - 2));
        }
        if (!Double.isNaN(askY)) {
            gc.setStroke(Color.web("#E53935"));
            gc.setLineDashes(2.0, 2.0);
            gc.strokeLine(0, askY, chartRight, askY);
            gc.setLineDashes(null);
            gc.setFill(Color.web("#E53935"));
            double ty = askY + 3;
            // When ask and bid are within 11 px, the ask label is moved one label height above the
            // bid label instead of overlapping it.
            if (!Double.isNaN(bidY) && Math.abs(askY - bidY) < 11) ty = bidY + 3 - 11;
            gc.fillText(String.format(fmt, currentAsk), chartRight + 4, clampY(ty, top, h - 2));
        }
    }

    /**
     * Rounds a raw step to 1, 2, 5 or 10 times a power of ten. For raw 0.00000928: pow is
     * 0.000001, f is 9.28, nf is 10, giving 0.00001. Zero, negative or NaN input returns one tick,
     * and the result is never below one tick.
     */
    private static double niceStep(double raw, int digits) {
        double tick = Math.pow(10, -digits);
        if (!(raw > 0)) return tick;
        double pow = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / pow;
        double nf = (f < 1.5) ? 1 : (f < 3.5) ? 2 : (f < 7.5) ? 5 : 10;
        return Math.max(tick, nf * pow);
    }

    /**
     * Limits y to the range from top to maxY, inclusive.
     */
    private static double clampY(double y, double top, double maxY) {
        return Math.max(top, Math.min(maxY, y));
    }

    /**
     * Spreads the points evenly across the width by index, not by time: point i sits at
     * width*i/(n-1), so the first is at 0 and the last at the right edge. Fewer than two points
     * draw nothing.
     */
    private void drawSeries(GraphicsContext gc, List<Double> series,
                            double width, double top, double height,
                            double min, double range) {
        if (series.size() < 2) return;
        gc.beginPath();
        for (int i = 0; i < series.size(); i++) {
            double x = (width * i) / (series.size() - 1);
            double y = top + height - ((series.get(i) - min) / range) * height;
            if (i == 0) gc.moveTo(x, y);
            else gc.lineTo(x, y);
        }
        gc.stroke();
    }
    
    // ══════════════════════════════════════════════════════════════════════════
    // ACTIONS
    // ══════════════════════════════════════════════════════════════════════════
    
    /**
     * ✅ Handle close trade button click (Full or Partial Close)
     */
    private void handleCloseTradeAction() {
        // ✅ Get close volume
        double volumeToClose = closeVolume;
        // As elsewhere, the spinner value is preferred, with closeVolume as the fallback.
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            volumeToClose = closeVolumeSpinner.getValue();
        }
        
        // ✅ Validate volume
        if (volumeToClose < 0.01) {
            // Rejects anything below the 0.01 lot minimum before any other check.
            showError("Minimum close volume is 0.01");
            return;
        }
        
        // Allows 0.001 of floating-point slack above the trade volume. After these checks the
        // volume is rounded to two decimals, e.g. 0.333 becomes 0.33, before the partial-close
        // test.
        if (volumeToClose > originalVolume + 0.001) {
            showError("Close volume cannot exceed trade volume (" + volumeFormat.format(originalVolume) + ")");
            return;
        }
        
        // ✅ Round to 2 decimals
        volumeToClose = Math.round(volumeToClose * 100) / 100.0;
        
        // ✅ Determine if partial close
        boolean isPartialClose = volumeToClose < originalVolume - 0.001;
        
        // ✅ Debug log
        System.out.println("═══════════════════════════════════════════════════════");
        // The log lines handle a null trade explicitly because the null check comes after them.
        System.out.println("🔴 CLOSE BUTTON CLICKED - " + (isPartialClose ? "PARTIAL CLOSE" : "FULL CLOSE"));
        System.out.println("   Ticket: " + (tradeToClose != null ? tradeToClose.getTicket() : "null"));
        System.out.println("   Volume to close: " + volumeToClose + " / " + originalVolume);
        System.out.println("   Close Price: " + marketClosePrice);
        System.out.println("═══════════════════════════════════════════════════════");
        
        // Reaches here only after the volume checks, so with no trade an invalid volume is
        // reported first.
        if (tradeToClose == null) {
            showError("No trade selected");
            return;
        }
        
        // Stays true until a positive quote arrives for the side the trade closes on.
        if (marketClosePrice <= 0) {
            showError("Invalid close price - waiting for price update");
            return;
        }
        
        // ✅ Disable button
        if (closeTradeButton != null) {
            // The button stays disabled from here on to block a second click. It is re-enabled
            // when the partial close is cancelled or the close request is not sent.
            closeTradeButton.setDisable(true);
        }
        
        // ✅ For partial close, show confirmation
        if (isPartialClose) {
            // Waits for the user's answer; cancelling re-enables the button and leaves polling
            // running.
            boolean confirmed = confirm("Partial Close", 
                "Partial close: " + volumeFormat.format(volumeToClose) + " lots\n" +
                "Remaining: " + volumeFormat.format(originalVolume - volumeToClose) + " lots");
            
            if (!confirmed) {
                if (closeTradeButton != null) closeTradeButton.setDisable(false);
                return;
            }
        }
        
        // ✅ Stop live price updates
        dialogOpen = false;
        // Polling stops before the request is built, so marketClosePrice stays fixed while it is
        // read into the request.
        stopPriceUpdates();
        
        // ✅ Send close request
        if (!sendCloseRequestToBroker(volumeToClose, isPartialClose)) {
            // On failure the method has already shown an error. The button, the flag and a fresh
            // timeline are restored so the user can try again.
            if (closeTradeButton != null) closeTradeButton.setDisable(false);
            dialogOpen = true;
            startLivePriceUpdates();
            return;
        }
        
        // ✅ Close dialog
        closeDialog();
    }
    
    /**
     * Uses dialogStage as the owner when set, else the button's window. It returns true only when
     * OK is chosen; Cancel or closing the alert returns false.
     */
    private boolean confirm(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle(title);
        alert.setHeaderText(null);
        Stage owner = dialogStage;
        if (owner == null && closeTradeButton != null && closeTradeButton.getScene() != null) {
            owner = (Stage) closeTradeButton.getScene().getWindow();
        }
        if (owner != null) alert.initOwner(owner);
        return alert.showAndWait().filter(r -> r == ButtonType.OK).isPresent();
    }
    
    /**
     * ✅ Send close request to broker (handles both full and partial close)
     */
    private boolean sendCloseRequestToBroker(double volumeToClose, boolean isPartialClose) {
        // Returns true only when sendTradeRequest reports success. Every other path shows an error
        // and returns false, which triggers the caller's restore path, and exceptions are caught
        // and reported the same way.
        try {
            // ✅ Get account number
            if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
                // The account found here is kept in currentAccountNumber, so later attempts skip
                // this lookup.
                BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
                if (bottomTabs != null) {
                    currentAccountNumber = bottomTabs.getCurrentAccountNumber();
                }
            }
            
            if (currentAccountNumber == null || currentAccountNumber.isEmpty()) {
                System.err.println("❌ No account number");
                showError("No account number - please login first");
                return false;
            }
            
            // ✅ Calculate profit/loss for the volume being closed
            double profitLoss = calculateExpectedProfit(volumeToClose);
            
            // ✅ Build close request message
            Map<String, Object> closeData = new LinkedHashMap<>();
            // The message type depends on the partial flag. LinkedHashMap keeps the keys in
            // insertion order, which is the order printed in the log line below. volume and
            // volumeToClose carry the same value.
            closeData.put("type", isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST");
            closeData.put("accountNumber", currentAccountNumber);
            closeData.put("ticket", tradeToClose.getTicket());
            closeData.put("symbol", tradeToClose.getSymbol());
            closeData.put("tradeType", tradeToClose.getType());
            closeData.put("volume", volumeToClose);
            closeData.put("volumeToClose", volumeToClose);
            closeData.put("originalVolume", originalVolume);
            closeData.put("openPrice", tradeToClose.getOpenPrice());
            // closePrice and expectedProfit are this client's view at click time.
            closeData.put("closePrice", marketClosePrice);
            closeData.put("expectedProfit", profitLoss); // ✅ Expected profit/loss
            closeData.put("sl", tradeToClose.getSl());
            closeData.put("tp", tradeToClose.getTp());
            closeData.put("isPartialClose", isPartialClose);
            closeData.put("reason", isPartialClose ? "Manual Partial Close" : "Manual Close");
            closeData.put("timestamp", System.currentTimeMillis());
            
            System.out.println("📤 Sending " + (isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST") + ": " + closeData);
            
            // ✅ Send via TradingIntegrationManager
            TradingIntegrationManager integrationManager = TradingIntegrationManager.getInstance();
            // The connection checks run after the map is built and logged, so a failed attempt
            // still leaves a "Sending" log line.
            if (integrationManager == null) {
                showError("Connection manager not available");
                return false;
            }
            
            // A disconnected server gives an error without attempting the send.
            if (!integrationManager.isConnected()) {
                showError("The server is disconnected");
                return false;
            }
            
            // A true result is treated as success, and the caller then closes the dialog without
            // waiting here for any reply.
            boolean sent = integrationManager.sendTradeRequest(closeData);
            if (sent) {
                System.out.println("✅ " + (isPartialClose ? "TRADE_PARTIAL_CLOSE" : "TRADE_CLOSE_REQUEST") + " sent - waiting for ACK");
                // The OK sound plays on success; the timeout sound plays when sendTradeRequest
                // returns false.
                SoundManager.getInstance().playOk();
                return true;
            } else {
                SoundManager.getInstance().playTimeout();
                showError("Failed to send close request");
                return false;
            }
            
        } catch (Exception e) {
            System.err.println("❌ Exception: " + e.getMessage());
            showError("Error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * ✅ Calculate expected profit/loss for a given volume
     * Formula: Profit = (ClosePrice - OpenPrice) * Volume * ContractSize * Direction
     * (With adjustment for JPY pairs)
     */
    private double calculateExpectedProfit(double volume) {
        // Example: an EURUSD BUY opened at 1.10000 and valued at 1.10100, with 0.5 lots and
        // contract size 100000, gives 0.001 * 0.5 * 100000 * 1 = 50.0. Any exception, such as a
        // null trade, gives 0.0.
        try {
            double priceDiff = marketClosePrice - tradeToClose.getOpenPrice();
            int direction = "BUY".equalsIgnoreCase(tradeToClose.getType()) ? 1 : -1;
            
            // ✅ Get contract size from symbol
            String symbol = tradeToClose.getSymbol();
            // The contract size comes from the symbol cache when it has a positive value, and from
            // name matching otherwise.
            double contractSize = getContractSizeFromCache(symbol);
            
            // ✅ Handle JPY pairs (different quote currency)
            String symbolUpper = symbol != null ? symbol.toUpperCase() : "";
            // Quote-side JPY only: "USDJPY" qualifies, while a symbol starting with "JPY" does
            // not. For a USDJPY SELL from 150.000 to 149.500 with 1 lot, (-0.5 * 100000 * -1) /
            // 149.5 is about 334.45.
            boolean isJpyPair = symbolUpper.contains("JPY") && !symbolUpper.startsWith("JPY");
            
            double profit;
            if (isJpyPair) {
                // For JPY pairs: Profit = (ClosePrice - OpenPrice) * Volume * ContractSize * Direction / ClosePrice
                profit = priceDiff * volume * contractSize * direction / marketClosePrice;
            } else {
                // For other pairs: Profit = (ClosePrice - OpenPrice) * Volume * ContractSize * Direction
                profit = priceDiff * volume * contractSize * direction;
            }
            
            return profit;
            
        } catch (Exception e) {
            System.err.println("❌ Error calculating profit: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * ✅ Get contract size from SymbolCache
     */
    private double getContractSizeFromCache(String symbol) {
        // Runs on every profit refresh, so with live prices this lookup and its log line repeat
        // about twice a second.
        try {
            SymbolCache cache = SymbolCache.getInstance();
            if (cache != null) {
                SymbolCache.SymbolSettings settings = cache.getSymbolSettings(symbol);
                if (settings != null && settings.contractSize > 0) {
                    System.out.println("📊 Using contract size from cache: " + symbol + " = " + settings.contractSize);
                    return settings.contractSize;
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not get contract size from cache: " + e.getMessage());
        }
        
        // ✅ Fallback to default values
        return getContractSize(symbol);
    }
    
    /**
     * ✅ Get contract size based on symbol type
     */
    private double getContractSize(String symbol) {
        // The checks are substring tests in a fixed order, so a symbol takes the size of the first
        // fragment it contains: "XAUUSD" gives 100 and "SOLUSD" gives 1. A null or empty symbol
        // gives 100000.
        if (symbol == null || symbol.isEmpty()) {
            return 100000.0; // Default
        }
        
        String symbolUpper = symbol.toUpperCase();
        
        // ✅ Gold (XAU/USD) - 100
        if (symbolUpper.contains("XAU") || symbolUpper.contains("GOLD")) {
            return 100.0;
        }
        
        // ✅ Silver (XAG/USD) - 5000
        if (symbolUpper.contains("XAG") || symbolUpper.contains("SILVER")) {
            return 5000.0;
        }
        
        // ✅ Platinum (XPT/USD) - 100
        if (symbolUpper.contains("XPT") || symbolUpper.contains("PLATINUM")) {
            return 100.0;
        }
        
        // ✅ Palladium (XPD/USD) - 100
        if (symbolUpper.contains("XPD") || symbolUpper.contains("PALLADIUM")) {
            return 100.0;
        }
        
        // ✅ Bitcoin (BTC/USD) - 1
        if (symbolUpper.contains("BTC") || symbolUpper.contains("BITCOIN")) {
            return 1.0;
        }
        
        // ✅ Ethereum (ETH/USD) - 1
        if (symbolUpper.contains("ETH") || symbolUpper.contains("ETHEREUM")) {
            return 1.0;
        }
        
        // ✅ Litecoin (LTC/USD) - 1
        if (symbolUpper.contains("LTC") || symbolUpper.contains("LITECOIN")) {
            return 1.0;
        }
        
        // ✅ Ripple (XRP/USD) - 1
        if (symbolUpper.contains("XRP") || symbolUpper.contains("RIPPLE")) {
            return 1.0;
        }
        
        // ✅ Bitcoin Cash (BCH/USD) - 1
        if (symbolUpper.contains("BCH")) {
            return 1.0;
        }
        
        // ✅ Polkadot (DOT/USD) - 1
        if (symbolUpper.contains("DOT")) {
            return 1.0;
        }
        
        // ✅ Chainlink (LNK/USD) - 1
        if (symbolUpper.contains("LINK") || symbolUpper.contains("LNK")) {
            return 1.0;
        }
        
        // ✅ Cardano (ADA/USD) - 1
        if (symbolUpper.contains("ADA") || symbolUpper.contains("CARDANO")) {
            return 1.0;
        }
        
        // ✅ Solana (SOL/USD) - 1
        if (symbolUpper.contains("SOL") || symbolUpper.contains("SOLANA")) {
            return 1.0;
        }
        
        // ✅ Binance Coin (BNB/USD) - 1
        if (symbolUpper.contains("BNB")) {
            return 1.0;
        }
        
        // ✅ Dash (DSH/USD) - 1
        if (symbolUpper.contains("DSH") || symbolUpper.contains("DASH")) {
            return 1.0;
        }
        
        // ✅ Other short XXXUSD symbols whose base is not a forex currency or metal - 1
        if (symbolUpper.endsWith("USD") && symbolUpper.length() <= 8) {
            String base = symbolUpper.replace("USD", "");
            if (base.length() >= 3 && base.length() <= 5
                    && !base.equals("EUR") && !base.equals("GBP")
                    && !base.equals("JPY") && !base.equals("AUD")
                    && !base.equals("NZD") && !base.equals("CAD")
                    && !base.equals("CHF") && !base.equals("XAU")
                    && !base.equals("XAG")) {
                return 1.0;
            }
        }
        
        // ✅ Indices (US30, US500, US100, etc.) - 1
        if (symbolUpper.contains("US30") || symbolUpper.contains("DJ30") || symbolUpper.contains("DOW")) {
            // Index symbols all use a contract size of 1.
            return 1.0;
        }
        if (symbolUpper.contains("US500") || symbolUpper.contains("SPX") || symbolUpper.contains("SP500")) {
            return 1.0;
        }
        if (symbolUpper.contains("US100") || symbolUpper.contains("NAS") || symbolUpper.contains("NDX")) {
            return 1.0;
        }
        if (symbolUpper.contains("DE30") || symbolUpper.contains("DAX") || symbolUpper.contains("GER")) {
            return 1.0;
        }
        if (symbolUpper.contains("UK100") || symbolUpper.contains("FTSE")) {
            return 1.0;
        }
        if (symbolUpper.contains("JP225") || symbolUpper.contains("NIKKEI")) {
            return 1.0;
        }
        
        // ✅ Oil (USOIL, UKOIL) - 1000
        if (symbolUpper.contains("WTI") || symbolUpper.contains("USOIL") || 
            symbolUpper.contains("OIL") || symbolUpper.contains("CL")) {
            // Oil uses 1000. The "OIL" and "CL" tests match any symbol containing those letters
            // that has not already matched an earlier rule.
            return 1000.0;
        }
        if (symbolUpper.contains("BRENT") || symbolUpper.contains("UKOIL")) {
            return 1000.0;
        }
        
        // ✅ Gas (NGAS) - 10,000
        if (symbolUpper.contains("NGAS") || symbolUpper.contains("NATGAS")) {
            // Natural gas uses 10000; anything that matches no rule falls through to the forex
            // default of 100000.
            return 10000.0;
        }
        
        // Default: Forex standard - 100,000
        return 100000.0;
    }
    
    /**
     * ✅ Close dialog
     */
    private void closeDialog() {
        // Closes the stage that was passed in, or else the button's window. It does not stop
        // polling; the click handler has already done that.
        if (dialogStage != null) {
            dialogStage.close();
        } else if (closeTradeButton != null && closeTradeButton.getScene() != null) {
            Stage stage = (Stage) closeTradeButton.getScene().getWindow();
            if (stage != null) {
                stage.close();
            }
        }
    }
    
    /**
     * ✅ Show error alert
     */
    private void showError(String message) {
        // Shows a modal error and blocks until it is dismissed. No owner is set, unlike the
        // confirmation alert.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Close Order Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * ✅ Show info alert
     */
    private void showInfo(String title, String message) {
        // Same modal pattern as showError, with a caller-chosen title.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * JPY is checked first, so "XAUJPY" gets 3 digits rather than 2. Gold, BTC and ETH get 2, and
     * everything else, including null, gets 5.
     */
    private int getDigitsForSymbol(String symbol) {
        if (symbol == null) return 5;
        String s = symbol.toUpperCase();
        if (s.contains("JPY")) return 3;
        if (s.contains("XAU") || s.contains("GOLD") || s.contains("BTC") || s.contains("ETH")) return 2;
        return 5;
    }
    
    /**
     * ✅ Stop price updates
     */
    public void stopPriceUpdates() {
        // Clearing the flag makes any tick already queued return early. Nulling the timeline lets
        // startLivePriceUpdates build a fresh one, and a second call only clears the flag again.
        dialogOpen = false;
        if (priceUpdateTimeline != null) {
            priceUpdateTimeline.stop();
            priceUpdateTimeline = null;
        }
    }
    
    /**
     * ✅ Cleanup
     */
    public void cleanup() {
        // Stops polling; it does not close the window.
        stopPriceUpdates();
    }
    
    // Getters
    public Trade getTradeToClose() { return tradeToClose; }
    /**
     * The last polled close-side price, or the value passed to setTradeDetails if no poll has
     * succeeded.
     */
    public double getMarketClosePrice() { return marketClosePrice; }
    public double getCloseVolume() { 
        // Returns the spinner's current value when it has one, so it can differ from the cached
        // closeVolume.
        if (closeVolumeSpinner != null && closeVolumeSpinner.getValue() != null) {
            return closeVolumeSpinner.getValue();
        }
        return closeVolume; 
    }
}
