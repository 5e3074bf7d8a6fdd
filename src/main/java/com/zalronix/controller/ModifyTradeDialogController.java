/*
 * Backs a JavaFX dialog that edits an open trade's stop-loss and take-profit levels, each closing
 * part of the volume, and its trailing stop. setTrade deep-copies the trade's levels into two
 * working lists shown in the tables, may seed one level from the main SL/TP, and starts a 250 ms
 * timer that recolours the current price. Add, edit and remove handlers check price side and
 * volume totals, shifting volume between levels via makeRoom, undoRoom and giveBack. Apply sends a
 * TRADE_MODIFY_REQUEST through TradeConnection; a success reply, or a timeout without an error
 * reply, copies the working lists into the trade and closes the dialog. A static map marks each
 * submitted ticket as awaiting until the dialog closes or 15 seconds pass.
 */
package com.zalronix.controller;

import com.zalronix.instance.SpinnerAcceleration;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.model.PartialTarget;
import com.zalronix.model.Trade;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class ModifyTradeDialogController implements Initializable {

    @FXML private Label symbolLabel;
    @FXML private Label ticketLabel;
    @FXML private Label typeLabel;
    @FXML private Label openPriceLabel;
    /**
     * Filled by setTrade with the trade's volume at two decimals; the volume totals and every
     * volume check compare against that same trade volume.
     */
    @FXML private Label originalVolumeLabel; 
    @FXML private Label currentPriceLabel;

    /**
     * The price and volume spinners serve both the Add buttons and, through the table selection
     * listeners, as a view of the selected row; Edit uses its own popup instead.
     */
    @FXML private Spinner<Double> slPriceSpinner;
    @FXML private Spinner<Double> slVolumeSpinner;
    @FXML private Button addSLButton;
    @FXML private Button editSLButton;
    @FXML private Button removeSLButton;
    @FXML private TableView<PartialTarget> slTableView;
    @FXML private TableColumn<PartialTarget, Double> slPriceColumn;
    @FXML private TableColumn<PartialTarget, Double> slVolumeColumn; 
    @FXML private TableColumn<PartialTarget, Double> slDistanceColumn;
    @FXML private Label slTotalVolumeLabel;

    @FXML private CheckBox trailingStopCheckBox;
    @FXML private Spinner<Double> trailingDistanceSpinner;
    @FXML private Spinner<Double> trailingStepSpinner;
    @FXML private Label trailingStatusLabel;

    @FXML private Spinner<Double> tpPriceSpinner;
    @FXML private Spinner<Double> tpVolumeSpinner;
    @FXML private Button addTPButton;
    @FXML private Button editTPButton;
    @FXML private Button removeTPButton;
    @FXML private TableView<PartialTarget> tpTableView;
    @FXML private TableColumn<PartialTarget, Double> tpPriceColumn;
    @FXML private TableColumn<PartialTarget, Double> tpVolumeColumn; 
    @FXML private TableColumn<PartialTarget, Double> tpDistanceColumn;
    @FXML private Label tpTotalVolumeLabel;

    @FXML private Button deleteOrderButton;  
    @FXML private Button applyButton;
    @FXML private Button cancelButton;

    /**
     * The trade being edited; most handlers return at once while it is null, and
     * applyWorkingCopiesToOriginalTrade writes straight into this object.
     */
    private Trade currentTrade;
    /**
     * Becomes true only after the working lists were copied into the trade, either on a success
     * reply or on a timeout with no error reply; a caller can read it after the dialog closes.
     */
    private boolean changesApplied = false;
    /**
     * When set, closeDialogWindow closes this stage; otherwise it closes the window that holds
     * symbolLabel.
     */
    private Stage dialogStage;
    /**
     * A daemon timer that feeds updateCurrentPriceLive; startLivePriceUpdates cancels any previous
     * one first, so at most one runs per dialog.
     */
    private java.util.Timer livePriceTimer;

    // Last known prices, reset whenever a trade is loaded
    private double lastBid = 0;
    private double lastAsk = 0;

    private MarketWatchAreaController marketWatchController;

    /**
     * Kept as fields so setTrade can remove exactly the same listener object before adding it
     * again to the reused working lists.
     */
    private final ListChangeListener<PartialTarget> slVolumeUpdater = 
        change -> updateTotalSLVolumeLabel();
    private final ListChangeListener<PartialTarget> tpVolumeUpdater = 
        change -> updateTotalTPVolumeLabel();
    /**
     * The lists the volume listeners were last attached to; setTrade uses them to detach before
     * re-attaching, and sets them to null when no trade is loaded.
     */
    private ObservableList<PartialTarget> previousSLList = null;
    private ObservableList<PartialTarget> previousTPList = null;

    /**
     * Final, so the same list objects serve every trade: setTrade clears and refills them, the
     * tables display them, and nothing reaches the trade until apply copies them over.
     */
    private final ObservableList<PartialTarget> workingSLList = FXCollections.observableArrayList();
    private final ObservableList<PartialTarget> workingTPList = FXCollections.observableArrayList();

    /**
     * Handler registered with TradeConnection during Apply; kept so
     * unregisterServerResponseHandler can remove the same instance.
     */
    private Consumer<String> serverResponseHandler;
    /**
     * Volatile because the server handler writes these flags and the timeout lambda on the JavaFX
     * thread reads them; clearing waitingForServerResponse on any reply stops the timeout from
     * applying a second time.
     */
    private volatile boolean serverErrorReceived = false;
    private volatile boolean waitingForServerResponse = false;

    // Tickets whose modify request is awaiting a server response, with the time it was sent
    private static final java.util.Map<String, Long> AWAITING = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * AWAITING is static, so every dialog instance shares it; entries older than this are removed
     * lazily by isAwaitingResponse, and closeDialogWindow removes the entry for its own ticket.
     */
    private static final long AWAIT_MS = 15000; // ms treated as "busy" window

    // Level seeded from the trade's main SL/TP (or the single level covering the whole volume)
    private PartialTarget seededSL;
    /**
     * makeRoom takes volume from these levels first; they are compared by identity, and the remove
     * handlers null them when their row is deleted.
     */
    private PartialTarget seededTP;

    /**
     * Runs once after FXML injection: wires columns, cells, bindings and listeners; data only
     * arrives later through setTrade.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Must come first because the selection listeners and setTrade call getValueFactory() on
        // these spinners, which would be null before this step.
        initializeSpinners();

        // SL Table Setup
        slPriceColumn.setCellValueFactory(cellData -> cellData.getValue().priceLevelProperty().asObject());
        slVolumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeToCloseProperty().asObject());

        // SL Distance Column: distance from the open price in pips
        if (slDistanceColumn != null) {
            // Computed when the cell value is requested, using the trade loaded at that moment.
            // Example: open 1.10000, level 1.09500, pip 0.0001 gives |−0.005| / 0.0001 = 50.0
            // pips; Math.abs makes it positive on either side of the open price.
            slDistanceColumn.setCellValueFactory(cellData -> {
                // Before setTrade there is no open price, so the column shows 0.0 rather than
                // failing.
                if (currentTrade == null) {
                    return new javafx.beans.property.SimpleDoubleProperty(0.0).asObject();
                }

                double slPrice = cellData.getValue().getPriceLevel();
                double openPrice = currentTrade.getOpenPrice();
                double pipSize = getPipSize(currentTrade.getSymbol());

                // Rounding to one decimal: 12.34 pips becomes round(123.4) / 10 = 12.3.
                double distancePips = Math.abs(slPrice - openPrice) / pipSize;

                return new javafx.beans.property.SimpleDoubleProperty(
                    Math.round(distancePips * 10.0) / 10.0  // Round to 1 decimal
                ).asObject();
            });
        }

        // TP Table Setup
        tpPriceColumn.setCellValueFactory(cellData -> cellData.getValue().priceLevelProperty().asObject());
        tpVolumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeToCloseProperty().asObject());

        // TP Distance Column: distance from the open price in pips
        if (tpDistanceColumn != null) {
            // Same computation as the SL column: absolute distance from the open price divided by
            // getPipSize, rounded to one decimal.
            tpDistanceColumn.setCellValueFactory(cellData -> {
                if (currentTrade == null) {
                    return new javafx.beans.property.SimpleDoubleProperty(0.0).asObject();
                }

                double tpPrice = cellData.getValue().getPriceLevel();
                double openPrice = currentTrade.getOpenPrice();
                double pipSize = getPipSize(currentTrade.getSymbol());

                // Distance in pips - ALWAYS positive for TP
                double distancePips = Math.abs(tpPrice - openPrice) / pipSize;

                return new javafx.beans.property.SimpleDoubleProperty(
                    Math.round(distancePips * 10.0) / 10.0  // Round to 1 decimal
                ).asObject();
            });
        }

        slTableView.setPlaceholder(new Label("No stop-loss levels - add one above"));
        tpTableView.setPlaceholder(new Label("No take-profit levels - add one above"));

        // CONSTRAINED_RESIZE_POLICY keeps columns within table width (no horizontal scroll)
        slTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tpTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Custom cell factories - Price uses symbol digits, Volume shows 2 decimals
        slPriceColumn.setCellFactory(column -> priceCell());
        tpPriceColumn.setCellFactory(column -> priceCell());
        slVolumeColumn.setCellFactory(column -> volumeCell());
        tpVolumeColumn.setCellFactory(column -> volumeCell());

        // Button State Management
        editSLButton.disableProperty().bind(slTableView.getSelectionModel().selectedItemProperty().isNull());
        // Edit and Remove are enabled only while a row is selected, so the handlers' "No
        // Selection" alerts serve only as a fallback.
        removeSLButton.disableProperty().bind(slTableView.getSelectionModel().selectedItemProperty().isNull());
        editTPButton.disableProperty().bind(tpTableView.getSelectionModel().selectedItemProperty().isNull());
        removeTPButton.disableProperty().bind(tpTableView.getSelectionModel().selectedItemProperty().isNull());

        // Selection listeners
        slTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // Copies the chosen row into the spinners, so the user can adjust it and add a similar
            // level.
            if (newVal != null) {
                System.out.println("📋 SL Selected: Price=" + newVal.getPriceLevel() + 
                                  ", Volume=" + newVal.getVolumeToClose());
                slPriceSpinner.getValueFactory().setValue(newVal.getPriceLevel());
                slVolumeSpinner.getValueFactory().setValue(newVal.getVolumeToClose());
                // The editor text is written directly with the symbol's digits; without a trade,
                // formatPrice falls back through getSymbolDigits to its defaults.
                slPriceSpinner.getEditor().setText(formatPrice(newVal.getPriceLevel(), 
                                    currentTrade != null ? currentTrade.getSymbol() : null));
                slVolumeSpinner.getEditor().setText(String.format("%.2f", newVal.getVolumeToClose()));
            }
        });

        tpTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                System.out.println("📋 TP Selected: Price=" + newVal.getPriceLevel() + 
                                  ", Volume=" + newVal.getVolumeToClose());
                tpPriceSpinner.getValueFactory().setValue(newVal.getPriceLevel());
                tpVolumeSpinner.getValueFactory().setValue(newVal.getVolumeToClose());
                tpPriceSpinner.getEditor().setText(formatPrice(newVal.getPriceLevel(), 
                                    currentTrade != null ? currentTrade.getSymbol() : null));
                tpVolumeSpinner.getEditor().setText(String.format("%.2f", newVal.getVolumeToClose()));
            }
        });

        // Trailing Stop checkbox listener
        if (trailingStopCheckBox != null) {
            // Trailing spinners are editable only while the box is checked; the status label shows
            // the server-side note when checked and is cleared when unchecked.
            trailingStopCheckBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.setDisable(!isSelected);
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.setDisable(!isSelected);
                }
                updateTrailingStatus(isSelected ? "Runs on the server - also while the platform is closed" : "");
            });
        }

        // If this lookup fails the field stays null, and live prices, market-price validation and
        // the MarketWatch digits lookup all fall back to trade data or defaults.
        try {
            marketWatchController = MarketWatchAreaController.getInstance();
        } catch (Exception e) {
            System.err.println("Could not get MarketWatchAreaController: " + e.getMessage());
        }
        
        // Style the Add buttons (SL = Red, TP = Green)
        styleAddButtons();
    }

    // ================================================================
    // Style Add Buttons - Red SL, Green TP
    // ================================================================

    private void styleAddButtons() {
        // Style SL Add button (Red)
        if (addSLButton != null) {
            // Each Add button has a base style and a hover style; the exit handler restores the
            // base string in full, so a change to the base style must be made in both places.
            addSLButton.setStyle(
                "-fx-background-color: #f8f8f8; " +
                "-fx-border-color: #dc3545; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 3px; " +
                "-fx-background-radius: 3px; " +
                "-fx-text-fill: #dc3545; " +
                "-fx-font-weight: bold; " +
                "-fx-cursor: hand;"
            );

            // On hover the fill and border take the accent colour and the text turns white.
            addSLButton.setOnMouseEntered(e -> addSLButton.setStyle(
                "-fx-background-color: #dc3545; " +
                "-fx-border-color: #dc3545; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 3px; " +
                "-fx-background-radius: 3px; " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: bold; " +
                "-fx-cursor: hand;"
            ));
            // Restores exactly the base style set above.
            addSLButton.setOnMouseExited(e -> addSLButton.setStyle(
                "-fx-background-color: #f8f8f8; " +
                "-fx-border-color: #dc3545; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 3px; " +
                "-fx-background-radius: 3px; " +
                "-fx-text-fill: #dc3545; " +
                "-fx-font-weight: bold; " +
                "-fx-cursor: hand;"
            ));
        }

        // Style TP Add button (Green)
        if (addTPButton != null) {
            // Same scheme as the SL button, with the green accent.
            addTPButton.setStyle(
                "-fx-background-color: #f8f8f8; " +
                "-fx-border-color: #28a745; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 3px; " +
                "-fx-background-radius: 3px; " +
                "-fx-text-fill: #28a745; " +
                "-fx-font-weight: bold; " +
                "-fx-cursor: hand;"
            );

            addTPButton.setOnMouseEntered(e -> addTPButton.setStyle(
                "-fx-background-color: #28a745; " +
                "-fx-border-color: #28a745; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 3px; " +
                "-fx-background-radius: 3px; " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: bold; " +
                "-fx-cursor: hand;"
            ));
            addTPButton.setOnMouseExited(e -> addTPButton.setStyle(
                "-fx-background-color: #f8f8f8; " +
                "-fx-border-color: #28a745; " +
                "-fx-border-width: 1px; " +
                "-fx-border-radius: 3px; " +
                "-fx-background-radius: 3px; " +
                "-fx-text-fill: #28a745; " +
                "-fx-font-weight: bold; " +
                "-fx-cursor: hand;"
            ));
        }
    }

    // ================================================================
    // Live Price Updates - Current Price Label
    // ================================================================

    private void startLivePriceUpdates() {
        // Cancels any running timer first, so repeated setTrade calls never leave two timers
        // updating the label.
        stopLivePriceUpdates();
        // Daemon thread, so a dialog left open does not keep the JVM alive.
        livePriceTimer = new java.util.Timer("LivePriceUpdater", true);
        livePriceTimer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread; JavaFX controls may only be changed on the FX
                // thread, so each tick is handed over with runLater.
                Platform.runLater(() -> updateCurrentPriceLive());
            }
        }, 0, 250); // Update every 250ms
        System.out.println("✅ Live price updates started for Modify dialog");
    }

    // ================================================================
    // Stop live price updates
    // ================================================================

    private void stopLivePriceUpdates() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and
        // startLivePriceUpdates builds a new one.
        if (livePriceTimer != null) {
            livePriceTimer.cancel();
            livePriceTimer = null;
        }
    }

    // ================================================================
    // Update Current Price Label
    // SELL = Ask price, BUY = Bid price
    // Green = profit, Red = loss, Blue = at open price
    // ================================================================

    private void updateCurrentPriceLive() {
        // Called every 250 ms; quietly does nothing until a trade, the label and the market watch
        // are all available.
        if (currentPriceLabel == null || currentTrade == null || marketWatchController == null) {
            return;
        }

        try {
            // Index 0 is read as bid and index 1 as ask; a shorter array leaves the label
            // unchanged.
            double[] priceStorage = marketWatchController.getPricesForSymbol(currentTrade.getSymbol());
            if (priceStorage == null || priceStorage.length < 2) {
                return;
            }

            double bid = priceStorage[0];
            double ask = priceStorage[1];

            // Current price = what you would close the position at
            // BUY position: close at BID (your selling price)
            // SELL position: close at ASK (your buying price to cover)
            double currentPrice = "BUY".equalsIgnoreCase(currentTrade.getType()) ? bid : ask;

            // A zero or negative quote is treated as no price yet, so the last text stays.
            if (currentPrice <= 0) {
                return;
            }

            // Format Current Price text
            String formattedCurrentPrice = formatPrice(currentPrice, currentTrade.getSymbol());

            String color;

            // For BUY: current price above open = GREEN (profit), below = RED (loss)
            // For SELL: current price below open = GREEN (profit), above = RED (loss)
            if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
                // Example for BUY with open 1.10000: bid 1.10050 is green, 1.09950 red, and
                // exactly 1.10000 the neutral blue.
                if (currentPrice > currentTrade.getOpenPrice()) {
                    color = "#28a745"; // GREEN - in profit
                } else if (currentPrice < currentTrade.getOpenPrice()) {
                    color = "#dc3545"; // RED - in loss
                } else {
                    color = "#17a2b8"; // neutral
                }
            } else {
                // SELL
                if (currentPrice < currentTrade.getOpenPrice()) {
                    // Mirror of the BUY case: for SELL a price below the open is profit, above it
                    // loss.
                    color = "#28a745"; // GREEN - in profit
                } else if (currentPrice > currentTrade.getOpenPrice()) {
                    color = "#dc3545"; // RED - in loss
                } else {
                    color = "#17a2b8"; // neutral
                }
            }

            // Update label
            currentPriceLabel.setText(formattedCurrentPrice);
            currentPriceLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");

        } catch (Exception e) {
            // Silent - don't spam logs
        }
    }

    // ================================================================
    // Price formatting using digits from symbol
    // ================================================================

    private String formatPrice(double value, String symbol) {
        // The digit count builds the pattern, e.g. 3 digits gives "%.3f" and 151.2345 becomes
        // 151.235 (platform default locale).
        int digits = getSymbolDigits(symbol);
        return String.format("%." + digits + "f", value);
    }

    // ================================================================
    // Initialize Spinners (default 5 digits for forex)
    // ================================================================

    private void initializeSpinners() {
        // SL Price Spinner - max 999999.99999, min 0, start 0, step 0.00001
        SpinnerValueFactory.DoubleSpinnerValueFactory priceFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.99999, 0.0, 0.00001);
        // Price range 0 to 999999.99999 with a 0.00001 step; updateSpinnerSteps later replaces the
        // step with one matching the symbol.
        slPriceSpinner.setValueFactory(priceFactory);
        slPriceSpinner.setEditable(true);
        // Five decimals until setTrade calls updateSpinnerSteps, which reconfigures the editor
        // with the symbol's digits.
        configureSpinnerEditor(slPriceSpinner, 5);

        // SL Volume Spinner - min 0.01, max 100, step 0.01
        SpinnerValueFactory.DoubleSpinnerValueFactory volFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, 0.01, 0.01);
        // Volume runs from 0.01 to 100 lots in 0.01 steps; setTrade and suggestVolume overwrite
        // the start value.
        slVolumeSpinner.setValueFactory(volFactory);
        slVolumeSpinner.setEditable(true);
        configureSpinnerEditor(slVolumeSpinner, 2);

        // TP Price Spinner - max 999999.99999, min 0, start 0, step 0.00001
        SpinnerValueFactory.DoubleSpinnerValueFactory tpPriceFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.99999, 0.0, 0.00001);
        tpPriceSpinner.setValueFactory(tpPriceFactory);
        tpPriceSpinner.setEditable(true);
        configureSpinnerEditor(tpPriceSpinner, 5);
        
        SpinnerAcceleration.installAcceleration(slPriceSpinner);
        SpinnerAcceleration.installAcceleration(tpPriceSpinner);

        // TP Volume Spinner - min 0.01, max 100, step 0.01
        SpinnerValueFactory.DoubleSpinnerValueFactory tpVolFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, 0.01, 0.01);
        tpVolumeSpinner.setValueFactory(tpVolFactory);
        tpVolumeSpinner.setEditable(true);
        configureSpinnerEditor(tpVolumeSpinner, 2);

        // Trailing Stop Distance Spinner (in pips) - max 1000 allowed
        if (trailingDistanceSpinner != null) {
            // Trailing distance in pips: 1 to 1000, starts at 10, steps of 1.
            SpinnerValueFactory.DoubleSpinnerValueFactory trailingDistFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(1.0, 1000.0, 10.0, 1.0);
            trailingDistanceSpinner.setValueFactory(trailingDistFactory);
            trailingDistanceSpinner.setEditable(true);
            // Stays disabled until the trailing checkbox listener enables it.
            trailingDistanceSpinner.setDisable(true); // Disabled by default until checkbox is checked
        }

        // Trailing Stop Step Spinner (in pips) - max 100 allowed, default 0 (follow price)
        if (trailingStepSpinner != null) {
            // Trailing step in pips: 0 to 100, starts at 0, steps of 0.1; 0 is the default that
            // setTrade also restores when the trade has no trailing stop.
            SpinnerValueFactory.DoubleSpinnerValueFactory trailingStepFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 100.0, 0.0, 0.1);
            trailingStepSpinner.setValueFactory(trailingStepFactory);
            trailingStepSpinner.setTooltip(new Tooltip(
                "0 = follows the price point by point (MetaTrader). " +
                "A step moves the stop only after the price has improved that many pips."));
            trailingStepSpinner.setEditable(true);
            trailingStepSpinner.setDisable(true); // Disabled by default until checkbox is checked
        }
    }

    // ================================================================
    // Configure spinner editor for proper decimal display
    // ================================================================

    private void configureSpinnerEditor(Spinner<Double> spinner, int decimalPlaces) {
        // Commit only on focus lost, not on every keystroke,
        // so the field is not cleared while the user is typing
        spinner.getEditor().focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Commits only on focus loss. A comma is read as a decimal point, so "1,08500" becomes
            // 1.085; unparseable text is overwritten with the current value in the given number of
            // decimals.
            if (!newVal) { // Focus lost
                try {
                    double value = Double.parseDouble(spinner.getEditor().getText().replace(",", "."));
                    spinner.getValueFactory().setValue(value);
                } catch (NumberFormatException e) {
                    spinner.getEditor().setText(String.format("%." + decimalPlaces + "f", spinner.getValue()));
                }
            }
        });

        // Replaces the factory's converter: null shows "0", and text that fails to parse keeps the
        // current value instead of throwing.
        spinner.getValueFactory().setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return "0";
                return String.format("%." + decimalPlaces + "f", value);
            }

            @Override
            public Double fromString(String text) {
                try {
                    return Double.parseDouble(text.replace(",", "."));
                } catch (NumberFormatException e) {
                    return spinner.getValue();
                }
            }
        });
    }

    /**
     * Commits the editor text of the SL/TP price and volume spinners to their values.
     */
    private void commitSpinnerValues() {
        commitSpinnerValue(slPriceSpinner);
        commitSpinnerValue(slVolumeSpinner);
        commitSpinnerValue(tpPriceSpinner);
        commitSpinnerValue(tpVolumeSpinner);
    }

    /**
     * Null spinner or factory makes this a no-op, and empty or invalid text keeps the existing
     * value; trailingSettingsValid relies on this for optional spinners.
     */
    private void commitSpinnerValue(Spinner<Double> spinner) {
        if (spinner == null || spinner.getValueFactory() == null) return;
        try {
            String text = spinner.getEditor().getText();
            if (text != null && !text.isEmpty()) {
                double value = Double.parseDouble(text.replace(",", "."));
                spinner.getValueFactory().setValue(value);
            }
        } catch (NumberFormatException e) {
            // Editor text invalid - keep existing factory value
        }
    }

    // ================================================================
    // Awaiting-response helpers - one "already submitted" state per ticket
    // ================================================================

    /** True if a modify for this ticket was submitted within the last AWAIT_MS. */
    public static boolean isAwaitingResponse(String ticket) {
        // Example: a ticket marked at time t and queried at t + 16000 ms is past the 15000 ms
        // window, so its entry is removed and false is returned; at t + 5000 it is true.
        if (ticket == null) return false;
        Long at = AWAITING.get(ticket);
        if (at == null) return false;
        // Expired entries are removed here on read; nothing else sweeps the map.
        if (System.currentTimeMillis() - at > AWAIT_MS) {
            AWAITING.remove(ticket);
            return false;
        }
        return true;
    }

    /** Mark this trade as submitted and waiting for the server's reply. */
    private void markAwaiting() {
        // The ticket is stored as its String form, the same key isAwaitingResponse and
        // closeDialogWindow use; without a ticket nothing is recorded.
        if (currentTrade != null && currentTrade.getTicket() != null) {
            AWAITING.put(String.valueOf(currentTrade.getTicket()),
                         System.currentTimeMillis());
        }
    }

    // ================================================================
    // Set Trade Data
    // ================================================================

    public void setTrade(Trade trade) {
        // Entry point after the dialog loads; it may be called again with another trade or with
        // null, and reuses the same working lists each time.
        this.currentTrade = trade;
        // Stops the old timer before switching trades; it is restarted at the end of the non-null
        // branch only.
        stopLivePriceUpdates();
        lastBid = 0;
        lastAsk = 0;

        // Detaching first matters because the working lists are reused: adding the listener again
        // without this would attach it twice.
        if (previousSLList != null) previousSLList.removeListener(slVolumeUpdater);
        if (previousTPList != null) previousTPList.removeListener(tpVolumeUpdater);

        if (trade != null) {
            symbolLabel.setText(trade.getSymbol());
            ticketLabel.setText(trade.getTicket());
            typeLabel.setText(trade.getType());
            openPriceLabel.setText(formatPrice(trade.getOpenPrice(), trade.getSymbol()));
            originalVolumeLabel.setText(String.format("%.2f", trade.getVolume())); // 2 decimals for lots

            // currentTrade is already set, so this reads the new trade's price.
            updateCurrentPrice();
            // Runs before the price spinners receive values, so their editors already use the
            // symbol's digits and step.
            updateSpinnerSteps(trade.getSymbol());

            // Volume spinners start at the trade's volume
            slVolumeSpinner.getValueFactory().setValue(trade.getVolume());
            // Both volume spinners are set to the full trade volume here; suggestVolume at the end
            // of this branch replaces these with the free volume.
            tpVolumeSpinner.getValueFactory().setValue(trade.getVolume());

            // Price spinners start at the current market price
            double currentMarketPrice = getCurrentMarketPrice();
            // New levels start from the market price; the open price is the fallback when no price
            // above zero is available.
            if (currentMarketPrice > 0) {
                slPriceSpinner.getValueFactory().setValue(currentMarketPrice);
                tpPriceSpinner.getValueFactory().setValue(currentMarketPrice);
            } else {
                // Fallback to open price if market price not available
                slPriceSpinner.getValueFactory().setValue(trade.getOpenPrice());
                tpPriceSpinner.getValueFactory().setValue(trade.getOpenPrice());
            }
            // ================================================================
            // WORKING COPY PATTERN - Deep copy from original to working lists
            // Changes made here are only applied to the trade after Apply
            // ================================================================

            // Create NEW PartialTarget objects to avoid reference sharing
            workingSLList.clear();
            // Fresh PartialTarget objects, so editing a working row never changes the trade's own
            // list before apply.
            if (trade.getPartialStopLosses() != null) {
                for (PartialTarget srcSL : trade.getPartialStopLosses()) {
                    workingSLList.add(new PartialTarget(srcSL.getPriceLevel(), srcSL.getVolumeToClose()));
                }
            }

            workingTPList.clear();
            if (trade.getPartialTakeProfits() != null) {
                for (PartialTarget srcTP : trade.getPartialTakeProfits()) {
                    workingTPList.add(new PartialTarget(srcTP.getPriceLevel(), srcTP.getVolumeToClose()));
                }
            }

            // Choose which level stands for the trade's main SL/TP.
            seededSL = null;
            seededTP = null;

            // Only when there are no partials: e.g. a 1.00-lot trade with main SL 1.09500 shows
            // one SL row of 1.09500 / 1.00 and marks it as seeded.
            if (workingSLList.isEmpty() && trade.getSl() > 0) {
                // No partial SLs → show main SL as single entry
                seededSL = new PartialTarget(trade.getSl(), trade.getVolume());
                workingSLList.add(seededSL);
            }

            if (workingTPList.isEmpty() && trade.getTp() > 0) {
                // No partial TPs → show main TP as single entry
                seededTP = new PartialTarget(trade.getTp(), trade.getVolume());
                workingTPList.add(seededTP);
            }

            // A single partial level covering the whole volume is treated
            // as the main SL/TP as well.
            if (seededSL == null && workingSLList.size() == 1) {
                // A single partial counts as seeded only when it covers the whole volume: with a
                // 1.00-lot trade, one SL of 1.00 qualifies and one of 0.50 does not.
                double partialVol = workingSLList.get(0).getVolumeToClose();
                // The 1e-6 tolerance absorbs floating point error in the stored volumes.
                if (Math.abs(partialVol - trade.getVolume()) < 1e-6) {
                    seededSL = workingSLList.get(0);
                }
            }
            if (seededTP == null && workingTPList.size() == 1) {
                double partialVol = workingTPList.get(0).getVolumeToClose();
                if (Math.abs(partialVol - trade.getVolume()) < 1e-6) {
                    seededTP = workingTPList.get(0);
                }
            }

            // Set tables to WORKING lists
            slTableView.setItems(workingSLList);
            // Listener keeps the total volume label up to date
            workingSLList.addListener(slVolumeUpdater);
            // Recorded so the next setTrade call detaches this listener before re-attaching it.
            previousSLList = workingSLList;

            // The TP table follows the same pattern as the SL table.
            tpTableView.setItems(workingTPList);
            // Listener keeps the total volume label up to date
            workingTPList.addListener(tpVolumeUpdater);
            previousTPList = workingTPList;

            System.out.println("📋 Loaded trade with WORKING COPY pattern:");
            System.out.println("   Original SLs: " + (trade.getPartialStopLosses() != null ? trade.getPartialStopLosses().size() : 0));
            System.out.println("   Working SLs: " + workingSLList.size());
            System.out.println("   Original TPs: " + (trade.getPartialTakeProfits() != null ? trade.getPartialTakeProfits().size() : 0));
            System.out.println("   Working TPs: " + workingTPList.size());

            // ================================================================
            // LOAD TRAILING STOP SETTINGS FROM TRADE
            // Only enable if trade already has trailing stop
            // ================================================================
            if (trade.isTrailingStopEnabled()) {
                System.out.println("📋 Loading Trailing Stop settings:");
                System.out.println("   Enabled: " + trade.isTrailingStopEnabled());
                System.out.println("   Distance: " + trade.getTrailingDistance() + " pips");
                System.out.println("   Step: " + trade.getTrailingStep() + " pips");

                // A changed selection fires the checkbox listener, which enables the trailing
                // spinners and sets the status label; setting the value it already holds fires
                // nothing.
                if (trailingStopCheckBox != null) {
                    trailingStopCheckBox.setSelected(true);
                }
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.getValueFactory().setValue(trade.getTrailingDistance());
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.getValueFactory().setValue(trade.getTrailingStep());
                }
            } else {
                System.out.println("📋 Trailing Stop is DISABLED for this trade");
                if (trailingStopCheckBox != null) {
                    trailingStopCheckBox.setSelected(false);
                }
                if (trailingDistanceSpinner != null) {
                    // Trades without trailing get the same defaults as the spinner factories:
                    // distance 10, step 0.
                    trailingDistanceSpinner.getValueFactory().setValue(10.0);
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.getValueFactory().setValue(0.0);
                }
            }

            // Initial volume update
            updateTotalSLVolumeLabel();
            updateTotalTPVolumeLabel();
            // Prefills the volume spinners with the volume not yet covered by levels.
            suggestVolume(workingSLList, slVolumeSpinner);
            suggestVolume(workingTPList, tpVolumeSpinner);

            // Started last, once all labels and lists reflect the new trade.
            startLivePriceUpdates();

        } else {
            // With no trade, every label reads N/A and the tables show fresh empty lists instead
            // of the working lists.
            symbolLabel.setText("N/A");
            ticketLabel.setText("N/A");
            typeLabel.setText("N/A");
            openPriceLabel.setText("N/A");
            originalVolumeLabel.setText("N/A");
            if (currentPriceLabel != null) currentPriceLabel.setText("N/A");

            // The working lists themselves are not cleared here; only the tables stop showing
            // them.
            slTableView.setItems(FXCollections.observableArrayList());
            tpTableView.setItems(FXCollections.observableArrayList());
            previousSLList = null;
            previousTPList = null;

            // Reset volume labels
            updateTotalSLVolumeLabel();
            // With currentTrade null both labels read 0.00 / 0.00.
            updateTotalTPVolumeLabel();
        }
    }

    /**
     * Without a symbol, step and editor format stay as they are.
     */
    private void updateSpinnerSteps(String symbol) {
        if (symbol == null) return;

        int digits = getSymbolDigits(symbol);
        // 5 digits gives 10^-5 = 0.00001; 3 digits gives 0.001; 2 digits gives 0.01.
        double step = Math.pow(10, -digits); // Dynamic step based on symbol digits

        // The step can only be changed on a DoubleSpinnerValueFactory; any other factory keeps its
        // step.
        if (slPriceSpinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            ((SpinnerValueFactory.DoubleSpinnerValueFactory) slPriceSpinner.getValueFactory())
                .setAmountToStepBy(step);
        }
        // Reapply converter to use correct digits after changing step
        configureSpinnerEditor(slPriceSpinner, digits);

        if (tpPriceSpinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            ((SpinnerValueFactory.DoubleSpinnerValueFactory) tpPriceSpinner.getValueFactory())
                .setAmountToStepBy(step);
        }
        // Reapply converter to use correct digits after changing step
        configureSpinnerEditor(tpPriceSpinner, digits);

        // Update editor text to show values with the symbol's decimals
        if (slPriceSpinner.getValue() != null) {
            // Rewrites the editor right away so the current value shows with the new number of
            // decimals.
            slPriceSpinner.getEditor().setText(String.format("%." + digits + "f", slPriceSpinner.getValue()));
        }
        if (tpPriceSpinner.getValue() != null) {
            tpPriceSpinner.getEditor().setText(String.format("%." + digits + "f", tpPriceSpinner.getValue()));
        }
    }

    // ================================================================
    // Get digits from trade data or symbol
    // ================================================================

    private int getSymbolDigits(String symbol) {
        // PRIORITY 1: Use digits from currentTrade
        if (currentTrade != null && currentTrade.getDigits() > 0) {
            // The trade's own digits are used only when asking about the trade's own symbol; other
            // symbols go on to MarketWatch and the defaults.
            if (symbol != null && symbol.equals(currentTrade.getSymbol())) {
                return currentTrade.getDigits();
            }
        }

        // PRIORITY 2: Try MarketWatch
        if (marketWatchController != null) {
            try {
                // The method is looked up by name at runtime; if it is missing, throws, or returns
                // a non-Integer or a value of zero or less, the code falls through to the
                // defaults.
                Object digitsObj = marketWatchController.getClass()
                    .getMethod("getDigitsForSymbol", String.class)
                    .invoke(marketWatchController, symbol);
                if (digitsObj instanceof Integer && ((Integer) digitsObj) > 0) {
                    return (Integer) digitsObj;
                }
            } catch (Exception e) {
                // Fall through
            }
        }

        // PRIORITY 3: Default based on symbol type
        if (symbol == null) return 5;
        String upperSymbol = symbol.toUpperCase();

        // Checked in this order, so the first match wins: "XAUJPY" contains XAU and gets 2, though
        // it also contains JPY.
        if (upperSymbol.contains("XAU") || upperSymbol.equals("GOLD")) return 2;
        if (upperSymbol.contains("XAG") || upperSymbol.equals("SILVER")) return 3;
        if (upperSymbol.contains("JPY")) return 3;
        if (upperSymbol.contains("BTC") || upperSymbol.contains("ETH")) return 2;
        if (upperSymbol.contains("DJ30") || upperSymbol.contains("SP500") || upperSymbol.contains("DAX") || 
            upperSymbol.contains("NKD") || upperSymbol.contains("NAS") || upperSymbol.contains("SPX") || 
            upperSymbol.contains("US30")) return 2;
        if (upperSymbol.contains("OIL") || upperSymbol.contains("WTI") || upperSymbol.contains("BRENT")) return 2;

        // Anything unmatched, such as "EURUSD", gets 5.
        return 5; // Default for forex
    }

    // ================================================================
    // Update trailing stop status label
    // ================================================================

    private void updateTrailingStatus(String status) {
        if (trailingStatusLabel != null) {
            trailingStatusLabel.setText(status);
        }
    }

    // ================================================================
    // Get current market price for the symbol
    // For BUY: use Bid price (what you sell at)
    // For SELL: use Ask price (what you buy at / close)
    // ================================================================

    private double getCurrentMarketPrice() {
        // BUY uses the bid and any other type the ask; only a missing market watch or quote array
        // falls back to the trade's stored current price, and any exception gives 0, which callers
        // treat as no price.
        try {
            if (marketWatchController != null && currentTrade != null) {
                double[] priceStorage = marketWatchController.getPricesForSymbol(currentTrade.getSymbol());
                if (priceStorage != null && priceStorage.length >= 2) {
                    double bid = priceStorage[0];
                    double ask = priceStorage[1];

                    // For BUY positions, current price = Bid (what you'd sell at)
                    // For SELL positions, current price = Ask (what you'd buy at to close)
                    if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
                        return bid;
                    } else {
                        return ask;
                    }
                }
            }

            // Fallback to trade's current price if available
            if (currentTrade != null) {
                return currentTrade.getCurrentPrice();
            }
        } catch (Exception e) {
            // Silent failure
        }
        return 0;
    }

    // ================================================================
    // Update Current Price Label with Market Price
    // ================================================================

    private void updateCurrentPrice() {
        // One-off fill at load time; from then on the live timer updates and colours the label.
        if (currentPriceLabel != null && currentTrade != null) {
            double marketPrice = getCurrentMarketPrice();
            if (marketPrice > 0) {
                currentPriceLabel.setText(formatPrice(marketPrice, currentTrade.getSymbol()));
            } else {
                currentPriceLabel.setText("N/A");
            }
        }
    }

    // ================================================================
    // Get pip size for symbol
    // ================================================================

    private double getPipSize(String symbol) {
        // PRIORITY 1: Use pip size from currentTrade
        if (currentTrade != null && currentTrade.getPipSize() > 0) {
            // The trade's pip size wins, but only for the trade's own symbol and only when it is
            // above zero.
            if (symbol != null && symbol.equals(currentTrade.getSymbol())) {
                return currentTrade.getPipSize();
            }
        }

        // PRIORITY 2: Default based on symbol digits
        int digits = getSymbolDigits(symbol);
        // Derived from digits: 5 or 4 give 0.0001, 3 gives 0.01, and 2 or fewer give 1.0, so a
        // 2-digit symbol measures distance in whole price units.
        if (digits >= 4) return 0.0001;  // 4/5-digit forex
        if (digits == 3) return 0.01;    // 3-digit (JPY pairs, silver)
        return 1.0;                       // 2 digits or fewer
    }

    // ================================================================
    // Public Methods
    // ================================================================

    public boolean wereChangesApplied() {
        // Returns the same flag as isChangesApplied.
        return changesApplied;
    }

    // ================================================================
    // Volume Management (Locale.US for the decimal point)
    // ================================================================

    private void updateTotalSLVolumeLabel() {
        // Sums the working list, e.g. "Total SL Volume: 0.70 / 1.00"; Locale.US keeps the decimal
        // point whatever the system locale.
        double originalVolume = currentTrade != null ? currentTrade.getVolume() : 0.0;
        double currentSum = (currentTrade == null) ? 0.0 :
            workingSLList.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();
        slTotalVolumeLabel.setText(String.format(Locale.US, "Total SL Volume: %.2f / %.2f", currentSum, originalVolume));
    }

    private void updateTotalTPVolumeLabel() {
        // Same as the SL label, over the TP working list.
        double originalVolume = currentTrade != null ? currentTrade.getVolume() : 0.0;
        double currentSum = (currentTrade == null) ? 0.0 :
            workingTPList.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();
        tpTotalVolumeLabel.setText(String.format(Locale.US, "Total TP Volume: %.2f / %.2f", currentSum, originalVolume));
    }

    // ================================================================
    // Stop Loss Management
    // ================================================================

    @FXML
    private void handleAddSL() {
        // Add adds only to the working list; nothing is sent until Apply.
        if (currentTrade == null) return;

        // Reads the factory values; text typed in an editor reaches them through the focus-lost
        // listener, so clicking Add moves focus off the editor and commits it first.
        double price = slPriceSpinner.getValue();
        double volume = slVolumeSpinner.getValue();

        // A guard only, since the volume factory's range starts at 0.01.
        if (volume <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "SL Volume must be greater than 0.");
            return;
        }

        // If the new stop would exceed the order's volume, take the excess
        // from an existing level (the seeded one first).
        makeRoom(workingSLList, null, volume);
        // Validation runs after makeRoom so the volume check sees the donor already reduced.
        // Example: 1.00-lot trade, seeded SL 1.00, add 0.30 → seeded drops to 0.70 and 0.70 + 0.30
        // passes; if the price is on the wrong side the seeded level goes back to 1.00.
        if (!validatePartialTarget(price, volume, "SL")) {
            undoRoom(workingSLList);
            return;
        }

        // Stored as a new object, separate from the spinners' values.
        workingSLList.add(new PartialTarget(price, volume));
        // Keeps the level nearest the market price first, which apply later turns into the main
        // SL.
        sortStopLosses();

        // Prefills the volume for the next add with what is still free.
        suggestVolume(workingSLList, slVolumeSpinner);
        System.out.println("✅ Added SL to WORKING list: Price=" + price + ", Volume=" + volume);
        System.out.println("   Working SL count: " + workingSLList.size());
        System.out.println("   Original Trade SL count: " + 
            (currentTrade.getPartialStopLosses() != null ? currentTrade.getPartialStopLosses().size() : 0));
    }

    @FXML
    private void handleEditSL() {
        // Edit opens a separate popup; the change goes into the selected working row only if
        // validation passes.
        if (currentTrade == null) return;
        PartialTarget selected = slTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an SL entry to edit.");
            return;
        }

        // Returns null when the user cancels or types a non-number, and in that case nothing
        // changes.
        double[] newValues = showEditDialog("Edit Stop Loss", selected.getPriceLevel(), selected.getVolumeToClose(), "#dc3545");
        if (newValues != null) {
            double newPrice = newValues[0];
            double newVolume = newValues[1];

            // The popup accepts any number, so zero or negative volume is rejected here.
            if (newVolume <= 0) {
                showAlert(Alert.AlertType.ERROR, "Invalid Input", "Volume must be greater than 0.");
                return;
            }

            // Exclude the row being edited from the sum check.
            makeRoom(workingSLList, selected, newVolume);
            // The edited row is excluded from the sum so its old volume is not counted next to the
            // new one; e.g. 1.00 lots, [A 0.70 seeded, B 0.30], B edited to 0.50 → A gives 0.20
            // and ends at 0.50.
            if (!validatePartialTarget(newPrice, newVolume, "SL", selected)) {
                undoRoom(workingSLList);
                return;
            }

            // The row is changed in place, so seededSL keeps pointing at it if it was seeded.
            selected.setPriceLevel(newPrice);
            selected.setVolumeToClose(newVolume);
            sortStopLosses();
            // Refresh so the cells redraw the changed price and volume at once.
            slTableView.refresh();
            updateTotalSLVolumeLabel();
            System.out.println("✅ Edited SL: Price=" + newPrice + ", Volume=" + newVolume);
        }
    }

    @FXML
    private void handleRemoveSL() {
        if (currentTrade == null) return;
        PartialTarget selected = slTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // giveBack must run before the removal, because it needs the full total, including the
            // removed row, to decide whether the levels cover the order.
            giveBack(workingSLList, selected);
            workingSLList.remove(selected);

            // Clearing the seeded reference keeps makeRoom from choosing a level that is no longer
            // in the list.
            if (selected == seededSL) {
                seededSL = null;
            }

            slTableView.refresh();
            updateTotalSLVolumeLabel();
            suggestVolume(workingSLList, slVolumeSpinner);
            System.out.println("✅ Removed SL from WORKING list");
            System.out.println("   Working SL count: " + workingSLList.size());
        } else {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an SL entry to remove.");
        }
    }

    // ── Volume re-allocation ────────────────────────────────────────────────

    // round to 2 decimals = lot step
    private static double lots(double v) { return Math.round(v * 100.0) / 100.0; }

    // When a new/edited level needs volume and the total would exceed the order,
    // take the excess off the seeded level if it keeps at least one lot step,
    // otherwise off the biggest other level that does. Remembers the donor so a
    // failed validation can undo it.
    private PartialTarget roomDonor;   // the partial that gave up volume
    /**
     * Single undo slot: makeRoom overwrites it, so undoRoom can only reverse the most recent
     * makeRoom.
     */
    private double roomDonorBefore;    // its volume before the change
    /**
     * Overshoot = rows other than exclude + adding − trade volume, rounded to lots. Example: 1.00
     * lots, rows [0.50, 0.50] (none seeded), add 0.60 → overshoot 0.60; neither row keeps 0.01
     * after giving 0.60, so nothing changes and validation later rejects the add.
     */
    private void makeRoom(ObservableList<PartialTarget> list, PartialTarget exclude, double adding) {
        roomDonor = null;
        if (currentTrade == null) return;
        // exclude is the row being edited, or null when adding.
        double overshoot = lots(list.stream().filter(t -> t != exclude)
                                     .mapToDouble(PartialTarget::getVolumeToClose).sum()
                               + adding - currentTrade.getVolume());
        // The 0.00001 tolerance treats floating point residue as a fit.
        if (overshoot <= 0.00001) return;              // fits already
        // The list is recognised by identity to pick the matching seeded level.
        PartialTarget seeded = (list == workingSLList) ? seededSL : seededTP;
        // donate from the seeded level when it can cover the whole overshoot
        PartialTarget donor = (seeded != null && seeded != exclude && list.contains(seeded)
                            && lots(seeded.getVolumeToClose() - overshoot) >= 0.00999) // keep a whole lot step
                              ? seeded : null;
        // Fallback: the largest other row that can still keep at least 0.01 after giving up the
        // whole overshoot.
        if (donor == null) {
            for (PartialTarget t : list) {
                if (t == exclude) continue;
                // 0.00999 rather than 0.01 lets a remainder that rounds to exactly 0.01 qualify.
                if (lots(t.getVolumeToClose() - overshoot) < 0.00999) continue; // no whole lot step left
                if (donor == null || t.getVolumeToClose() > donor.getVolumeToClose()) donor = t;
            }
        }
        // With no donor the total may still exceed the order; validatePartialTarget then rejects
        // it.
        if (donor == null) return;
        // Saves the donor and its old volume before changing it, for undoRoom.
        roomDonor = donor; roomDonorBefore = donor.getVolumeToClose();
        donor.setVolumeToClose(lots(donor.getVolumeToClose() - overshoot));
        // Redraws the table and its total label so the reduced donor shows at once.
        refreshList(list);
    }
    /**
     * Restores the donor's exact earlier volume and clears the slot, so a second call does
     * nothing.
     */
    private void undoRoom(ObservableList<PartialTarget> list) {
        if (roomDonor == null) return;
        roomDonor.setVolumeToClose(roomDonorBefore);
        roomDonor = null;
        refreshList(list);
    }
    // A removed level's volume goes to the biggest remaining level, but only
    // while the levels cover the whole order volume.
    private void giveBack(ObservableList<PartialTarget> list, PartialTarget removed) {
        // Example: 1.00 lots, rows [0.70, 0.30] add to 1.00, so removing 0.30 lifts 0.70 to 1.00;
        // rows [0.50, 0.30] add to only 0.80, so nothing moves.
        if (currentTrade == null || removed == null) return;
        // The 1e-5 tolerance lets a total like 0.9999999 count as covering 1.00.
        if (list.stream().mapToDouble(PartialTarget::getVolumeToClose).sum()
                < currentTrade.getVolume() - 1e-5) return;
        // The removed row is skipped, so it never receives its own volume.
        PartialTarget biggest = null;
        for (PartialTarget t : list) {
            if (t == removed) continue;
            if (biggest == null || t.getVolumeToClose() > biggest.getVolumeToClose()) biggest = t;
        }
        if (biggest != null)
            biggest.setVolumeToClose(lots(biggest.getVolumeToClose() + removed.getVolumeToClose()));
    }
    // Default for the next add: exactly the volume left between the existing
    // partials and the order.
    private void suggestVolume(ObservableList<PartialTarget> list, Spinner<Double> spinner) {
        // Does nothing without a trade or a spinner factory.
        if (currentTrade == null || spinner == null
                || spinner.getValueFactory() == null) return;
        double total = list.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();
        // Example: 1.00 lots with 0.70 in levels → remaining 0.30, which becomes the default.
        double remaining = lots(currentTrade.getVolume() - total);
        // No whole lot step free? Default to half the order (at least 0.01) —
        // validatePartialTarget() catches any overshoot before it is applied.
        double v = (remaining >= 0.01)
                 ? remaining
                 : Math.max(0.01, lots(Math.floor(currentTrade.getVolume() * 50) / 100.0));
        // When nothing is free: floor(1.00 × 50) / 100 = 0.50, half the order; a 0.01-lot trade
        // gives floor(0.5) = 0, raised to 0.01.
        spinner.getValueFactory().setValue(v);
        // The factory converter only writes the editor on commit, so set the text too
        spinner.getEditor().setText(String.format(Locale.US, "%.2f", v));
    }
    /**
     * Picks the SL or TP table and total label by list identity; any list other than workingSLList
     * is treated as the TP list.
     */
    private void refreshList(ObservableList<PartialTarget> list) {
        if (list == workingSLList) { slTableView.refresh(); updateTotalSLVolumeLabel(); }
        else                       { tpTableView.refresh(); updateTotalTPVolumeLabel(); }
    }
    /**
     * Cell that shows a price using the symbol's digits. Empty cells show no text.
     */
    private TableCell<PartialTarget, Double> priceCell() {
        // Cells are reused during scrolling, so every call must set the text, and empty rows must
        // clear it.
        return new TableCell<>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                // super.updateItem must run first so the cell's own empty and item state stay
                // correct.
                super.updateItem(value, empty);
                setText((empty || value == null)
                        ? null
                        : formatPrice(value, currentTrade != null ? currentTrade.getSymbol() : null));
            }
        };
    }

    /**
     * Cell for volumes: always 2 decimals. Empty cells show no text.
     */
    private TableCell<PartialTarget, Double> volumeCell() {
        // Two decimals with Locale.US, matching the total volume labels.
        return new TableCell<>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                setText((empty || value == null)
                        ? null
                        : String.format(Locale.US, "%.2f", value));
            }
        };
    }

    /**
     * BUY sorts descending, e.g. [1.0950, 1.0980] becomes [1.0980, 1.0950], so the stop nearest a
     * price above it comes first; SELL sorts ascending for the same reason.
     */
    private void sortStopLosses() {
        if (currentTrade == null || workingSLList.isEmpty()) return;
        // Any type other than BUY, compared case-insensitively, is sorted as SELL.
        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            FXCollections.sort(workingSLList, Comparator.comparingDouble(PartialTarget::getPriceLevel).reversed());
        } else {
            FXCollections.sort(workingSLList, Comparator.comparingDouble(PartialTarget::getPriceLevel));
        }
    }

    // ================================================================
    // Take Profit Management
    // ================================================================

    @FXML
    private void handleAddTP() {
        // Mirrors handleAddSL for the TP working list.
        if (currentTrade == null) return;

        // Factory values, committed from the editors on focus loss.
        double price = tpPriceSpinner.getValue();
        double volume = tpVolumeSpinner.getValue();

        if (volume <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "TP Volume must be greater than 0.");
            return;
        }

        // If the new TP would exceed the order's volume, take the excess
        // from an existing level (the seeded one first).
        makeRoom(workingTPList, null, volume);
        // On rejection undoRoom restores whatever makeRoom took from the donor.
        if (!validatePartialTarget(price, volume, "TP")) {
            undoRoom(workingTPList);
            return;
        }

        // The new level is stored as its own object, separate from the spinners.
        workingTPList.add(new PartialTarget(price, volume));
        // Sorted so the TP nearest the market price comes first.
        sortTakeProfits();

        suggestVolume(workingTPList, tpVolumeSpinner);
        System.out.println("✅ Added TP to WORKING list: Price=" + price + ", Volume=" + volume);
        System.out.println("   Working TP count: " + workingTPList.size());
    }

    @FXML
    private void handleEditTP() {
        if (currentTrade == null) return;
        PartialTarget selected = tpTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select a TP entry to edit.");
            return;
        }

        // null on cancel or non-numeric input leaves the row unchanged.
        double[] newValues = showEditDialog("Edit Take Profit", selected.getPriceLevel(), selected.getVolumeToClose(), "#28a745");
        if (newValues != null) {
            double newPrice = newValues[0];
            double newVolume = newValues[1];

            if (newVolume <= 0) {
                showAlert(Alert.AlertType.ERROR, "Invalid Input", "Volume must be greater than 0.");
                return;
            }

            // Exclude the row being edited from the sum check.
            makeRoom(workingTPList, selected, newVolume);
            // The edited row is excluded so its old volume is not counted twice.
            if (!validatePartialTarget(newPrice, newVolume, "TP", selected)) {
                undoRoom(workingTPList);
                return;
            }

            // The row is changed in place, so a seeded reference to it stays valid.
            selected.setPriceLevel(newPrice);
            selected.setVolumeToClose(newVolume);
            sortTakeProfits();
            tpTableView.refresh();
            updateTotalTPVolumeLabel();
            System.out.println("✅ Edited TP: Price=" + newPrice + ", Volume=" + newVolume);
        }
    }

    @FXML
    private void handleRemoveTP() {
        if (currentTrade == null) return;
        PartialTarget selected = tpTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // giveBack before the removal, for the same reason as in handleRemoveSL.
            giveBack(workingTPList, selected);
            workingTPList.remove(selected);

            // Clears the seeded reference so makeRoom will not prefer a level that is gone.
            if (selected == seededTP) {
                seededTP = null;
            }

            tpTableView.refresh();
            updateTotalTPVolumeLabel();
            suggestVolume(workingTPList, tpVolumeSpinner);
            System.out.println("✅ Removed TP from WORKING list");
            System.out.println("   Working TP count: " + workingTPList.size());
        } else {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select a TP entry to remove.");
        }
    }

    /**
     * BUY sorts ascending, e.g. [1.1100, 1.1050] becomes [1.1050, 1.1100], so the nearest target
     * above the price comes first; SELL sorts descending.
     */
    private void sortTakeProfits() {
        if (currentTrade == null || workingTPList.isEmpty()) return;
        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            // Any type other than BUY is sorted as SELL.
            FXCollections.sort(workingTPList, Comparator.comparingDouble(PartialTarget::getPriceLevel));
        } else {
            FXCollections.sort(workingTPList, Comparator.comparingDouble(PartialTarget::getPriceLevel).reversed());
        }
    }

    /**
     * Returns true at once when trailing is off or the checkbox is absent; both apply paths call
     * it before anything is sent.
     */
    private boolean trailingSettingsValid() {
        if (trailingStopCheckBox == null || !trailingStopCheckBox.isSelected()) return true;

        // Commit the values typed into the trailing spinners before validating.
        commitSpinnerValue(trailingDistanceSpinner);
        // Text typed into the trailing spinners is committed first, so the check sees it even if
        // the editor still has focus.
        commitSpinnerValue(trailingStepSpinner);

        Double distance = trailingDistanceSpinner != null ? trailingDistanceSpinner.getValue() : null;
        // The factory minimum is 1.0, so this mainly covers a missing spinner or null value.
        if (distance == null || distance <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "Trailing distance must be greater than 0.");
            return false;
        }
        // Trailing needs at least one stop-loss level in the working list.
        if (workingSLList.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Stop Losses", "Please add at least one Stop Loss before enabling Trailing Stop.");
            return false;
        }
        return true;
    }
    
    /**
     * Checks the price side against the market and the volume total; exclude is the row being
     * edited, or null for an add.
     */
    private boolean validatePartialTarget(double price, double volume, String type, PartialTarget exclude) {
        if (currentTrade == null) return false;

        // Use current market price from MarketWatch for accurate validation
        double marketPrice = getCurrentMarketPrice();
        // Price fallback: market-watch side price, then the trade's stored current price, then its
        // open price.
        if (marketPrice <= 0) {
            marketPrice = currentTrade.getCurrentPrice();
        }
        if (marketPrice <= 0) {
            marketPrice = currentTrade.getOpenPrice();
        }

        // Types are compared case-insensitively against BUY and SELL only; any other type skips
        // the price checks and only the volume total is checked.
        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            // For BUY positions:
            // SL must be BELOW current market price, TP must be ABOVE current market price

            if ("SL".equals(type)) {
                // Example BUY at market 1.10000: an SL of 1.10000 or higher is rejected, 1.09950
                // passes; the message always shows five decimals.
                if (price >= marketPrice) {
                    showAlert(Alert.AlertType.ERROR, "Invalid Price", 
                             "For a BUY trade, Stop Loss price must be below the current market price (" +
                             String.format("%.5f", marketPrice) + ").");
                    return false;
                }
            } else if ("TP".equals(type)) {
                // Example BUY at market 1.10000: a TP of 1.10000 or lower is rejected.
                if (price <= marketPrice) {
                    showAlert(Alert.AlertType.ERROR, "Invalid Price", 
                             "For a BUY trade, Take Profit price must be above the current market price (" +
                             String.format("%.5f", marketPrice) + ").");
                    return false;
                }
            }
        } else if ("SELL".equalsIgnoreCase(currentTrade.getType())) {
            // For SELL positions:
            // SL must be ABOVE current market price, TP must be BELOW current market price

            if ("SL".equals(type)) {
                // SELL at market 1.10000: an SL of 1.10000 or lower is rejected.
                if (price <= marketPrice) {
                    showAlert(Alert.AlertType.ERROR, "Invalid Price", 
                             "For a SELL trade, Stop Loss price must be above the current market price (" +
                             String.format("%.5f", marketPrice) + ").");
                    return false;
                }
            } else if ("TP".equals(type)) {
                // SELL at market 1.10000: a TP of 1.10000 or higher is rejected.
                if (price >= marketPrice) {
                    showAlert(Alert.AlertType.ERROR, "Invalid Price", 
                             "For a SELL trade, Take Profit price must be below the current market price (" +
                             String.format("%.5f", marketPrice) + ").");
                    return false;
                }
            }
        }

        // Volume total check - the levels already in the working list plus what
        // is being added/edited now must not exceed the order's volume.
        // `exclude` is the row being EDITED so it is not counted twice.
        double existingVolume = 0;
        // type selects the list; any string other than SL or TP leaves existingVolume at 0.
        if ("SL".equals(type)) {
            existingVolume = workingSLList.stream()
                .filter(pt -> pt != exclude)
                .mapToDouble(PartialTarget::getVolumeToClose).sum();
        } else if ("TP".equals(type)) {
            existingVolume = workingTPList.stream()
                .filter(pt -> pt != exclude)
                .mapToDouble(PartialTarget::getVolumeToClose).sum();
        }

        // Example: 1.00 lots, existing 0.70, adding 0.30 → 1.00 passes; adding 0.31 → 1.01 fails.
        // The 1e-5 allowance absorbs floating sums such as 0.7 + 0.3.
        if (existingVolume + volume > currentTrade.getVolume() + 1e-5) {
            showAlert(Alert.AlertType.ERROR, "Invalid Volume",
                "Total partial " + type + " volume cannot exceed the trade's original volume (" +
                String.format("%.2f", currentTrade.getVolume()) + "). Current sum: " +
                String.format("%.2f", existingVolume) + ", Adding: " + String.format("%.2f", volume));
            return false;
        }

        return true;
    }

    /**
     * The add handlers call this form, with no row excluded.
     */
    private boolean validatePartialTarget(double price, double volume, String type) {
        return validatePartialTarget(price, volume, type, null);
    }

    // ================================================================
    // Submit with WORKING COPY pattern
    // ================================================================

    public void processApplyChanges() {
        // Public apply path with a 3-second timeout; handleApply is the button's own path with 5
        // seconds.
        if (currentTrade == null) {
            changesApplied = false;
            return;
        }

        // Settings validation
        if (!trailingSettingsValid()) {
            // Validation failures leave the dialog open with nothing sent.
            changesApplied = false;
            return;
        }

        // Validate the WORKING lists, not the original trade lists
        double totalWorkingSLVolume = workingSLList.stream()
                .mapToDouble(PartialTarget::getVolumeToClose).sum();
        double totalWorkingTPVolume = workingTPList.stream()
                .mapToDouble(PartialTarget::getVolumeToClose).sum();

        // The working lists are checked again in full, since makeRoom and giveBack can change them
        // after each add.
        if (totalWorkingSLVolume > currentTrade.getVolume() + 1e-5) {
            showAlert(Alert.AlertType.ERROR, "Validation Error",
                    "Total Stop Loss partial volumes (" +
                    String.format("%.2f", totalWorkingSLVolume) +
                    ") exceed original trade volume (" +
                    String.format("%.2f", currentTrade.getVolume()) + ").");
            changesApplied = false;
            return;
        }

        if (totalWorkingTPVolume > currentTrade.getVolume() + 1e-5) {
            showAlert(Alert.AlertType.ERROR, "Validation Error",
                    "Total Take Profit partial volumes (" +
                    String.format("%.2f", totalWorkingTPVolume) +
                    ") exceed original trade volume (" +
                    String.format("%.2f", currentTrade.getVolume()) + ").");
            changesApplied = false;
            return;
        }

        // The working lists are applied to the trade only after the server
        // response (or the timeout without an error):
        // 1. Send request to server
        // 2. Wait for server response
        // 3. If success → APPLY, else error shown and dialog remains open

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📤 APPLY CHANGES - Sending WORKING LISTS to Server");
        System.out.println("   Working SLs: " + workingSLList.size());
        System.out.println("   Working TPs: " + workingTPList.size());
        System.out.println("   Original Trade SLs: " +
            (currentTrade.getPartialStopLosses() != null ? currentTrade.getPartialStopLosses().size() : 0));
        System.out.println("═══════════════════════════════════════════════════════════════");

        // Disable apply button temporarily while waiting server response
        if (applyButton != null) {
            // Disabled so a second Apply cannot start while this request is pending.
            applyButton.setDisable(true);
            applyButton.setText("Validating...");
        }

        // Reset flags
        serverErrorReceived = false;
        // Reset before sending, so a reply from an earlier attempt cannot mark this one as failed.
        waitingForServerResponse = true;
        // Marks the ticket as submitted for isAwaitingResponse until the dialog closes or 15
        // seconds pass.
        markAwaiting();

        // Register server response handler
        registerServerResponseHandler();

        // The handler is registered before sending, so even a very fast reply is seen.
        if (sendModifyRequestToBroker()) {
            System.out.println("✅ Request sent, waiting for server response...");

            // Wait for server response (on timeout, assume success)
            java.util.Timer timeoutTimer = new java.util.Timer(true);
            // Runs once after 3 seconds: if neither a success nor an error reply arrived it
            // applies anyway, since a success reply would already have cleared
            // waitingForServerResponse.
            timeoutTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    // Cancelling its own timer from inside the task lets the timer thread end
                    // after this run.
                    timeoutTimer.cancel();
                    Platform.runLater(() -> {
                        // Only apply if no error was received and still waiting
                        if (waitingForServerResponse && !serverErrorReceived) {
                            // This path does not clear waitingForServerResponse.
                            System.out.println("⏱️ Timeout reached - no error received, assuming success");
                            applyWorkingCopiesToOriginalTrade();
                            changesApplied = true;
                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }
                            closeDialogWindow();
                        }
                    });
                }
            }, 3000); // Wait 3 seconds for server response
        } else {
            // Send failed: the button is restored and the user may retry; the ticket stays marked
            // as awaiting.
            if (applyButton != null) {
                applyButton.setDisable(false);
                applyButton.setText("Apply Changes");
            }
            showAlert(Alert.AlertType.ERROR, "Send Error", "Failed to send modifications to server. Please try again.");
            changesApplied = false;
        }
    }

    // ================================================================
    // Apply working copies to original trade
    // ================================================================

    private void applyWorkingCopiesToOriginalTrade() {
        // Runs on the JavaFX thread from the success reply or a timeout, and replaces the trade's
        // lists rather than merging.
        if (currentTrade == null) return;

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("✅ APPLYING WORKING COPIES TO ORIGINAL TRADE");
        System.out.println("═══════════════════════════════════════════════════════════════");

        // Replace the trade's SL list content with copies of the working SLs
        currentTrade.getPartialStopLosses().clear();
        // New copies again, so the dialog's working rows and the trade never share objects.
        for (PartialTarget wsl : workingSLList) {
            currentTrade.getPartialStopLosses().add(
                new PartialTarget(wsl.getPriceLevel(), wsl.getVolumeToClose())
            );
        }

        // Apply working TP list to original trade
        currentTrade.getPartialTakeProfits().clear();
        // The TP list is replaced in the same way as the SL list.
        for (PartialTarget wtp : workingTPList) {
            currentTrade.getPartialTakeProfits().add(
                new PartialTarget(wtp.getPriceLevel(), wtp.getVolumeToClose())
            );
        }

        // Update main SL/TP values from working lists
        if (!currentTrade.getPartialStopLosses().isEmpty()) {
            // First entry of the list becomes the main SL
            currentTrade.setSl(currentTrade.getPartialStopLosses().get(0).getPriceLevel());
        } else {
            // With no SL levels the main SL becomes 0.0; otherwise it is the first working row,
            // which is the level nearest the market when the list was sorted by sortStopLosses.
            currentTrade.setSl(0.0);
        }

        // The main TP likewise takes the first working row, or 0.0 when the list is empty.
        if (!currentTrade.getPartialTakeProfits().isEmpty()) {
            // First entry of the list becomes the main TP
            currentTrade.setTp(currentTrade.getPartialTakeProfits().get(0).getPriceLevel());
        } else {
            currentTrade.setTp(0.0);
        }

        // Apply trailing stop settings to original trade
        if (trailingStopCheckBox != null && trailingStopCheckBox.isSelected()) {
            // Unboxing: with the checkbox checked the spinners are expected to exist and hold
            // values.
            double distance = trailingDistanceSpinner.getValue();
            double step = trailingStepSpinner.getValue();

            currentTrade.setTrailingStopEnabled(true);
            currentTrade.setTrailingDistance(distance);
            currentTrade.setTrailingStep(step);

            System.out.println("   Trailing Stop ENABLED: Distance=" + distance + ", Step=" + step);
        } else {
            // Off means the trade's trailing distance and step are both zeroed, not kept.
            currentTrade.setTrailingStopEnabled(false);
            currentTrade.setTrailingDistance(0);
            currentTrade.setTrailingStep(0);
        }

        System.out.println("   Original Trade now has:");
        System.out.println("   SLs: " + currentTrade.getPartialStopLosses().size());
        System.out.println("   TPs: " + currentTrade.getPartialTakeProfits().size());
        System.out.println("   Main SL: " + currentTrade.getSl());
        System.out.println("   Main TP: " + currentTrade.getTp());
        System.out.println("═══════════════════════════════════════════════════════════════");
    }

    /**
     * Builds and registers the reply handler for this Apply.
     */
    private void registerServerResponseHandler() {
        // Removes any earlier handler first, so repeated Apply clicks do not stack handlers for
        // one dialog.
        unregisterServerResponseHandler();
        try {
            // UI work inside this handler is wrapped in Platform.runLater; the flags it sets are
            // volatile because the timeout reads them on the FX thread.
            serverResponseHandler = message -> {
                try {
                    System.out.println("📨 ModifyDialog received message: " +
                        message.substring(0, Math.min(100, message.length())) + "...");

                    // Replies for other tickets are ignored; a message without a ticket field gets
                    // past this filter.
                    String replyTicket = extractJsonField(message, "ticket");
                    if (replyTicket != null && currentTrade != null
                            && !replyTicket.equals(String.valueOf(currentTrade.getTicket()))) {
                        return;
                    }

                    // Check for TRADE_MODIFY_ERROR
                    if (message.contains("\"type\":\"TRADE_MODIFY_ERROR\"")) {
                        // The error path clears waitingForServerResponse, so the pending timeout
                        // no longer applies anything.
                        System.out.println("🔴 TRADE_MODIFY_ERROR detected!");
                        // Set before the UI work so a timeout running right after sees the error.
                        serverErrorReceived = true;
                        waitingForServerResponse = false;

                        // Extract error details
                        String errorMessage = extractJsonField(message, "message");
                        String ticket = extractJsonField(message, "ticket");

                        System.err.println("═══════════════════════════════════════════════════════════════");
                        System.err.println("❌ SERVER REJECTED MODIFICATION:");
                        System.err.println("   Ticket: " + ticket);
                        System.err.println("   Error: " + errorMessage);
                        System.err.println("═══════════════════════════════════════════════════════════════");

                        // Show alert on JavaFX thread
                        Platform.runLater(() -> {
                            // The button is restored inside runLater so the user can correct the
                            // levels and try again with the dialog still open.
                            System.out.println("🔔 Showing error alert on JavaFX thread...");

                            // Re-enable apply button
                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }

                            // Shows the server's message, or a generic text when the reply has
                            // none.
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Modification Rejected");
                            alert.setHeaderText("Cannot Modify Trade" + (ticket != null ? " #" + ticket : ""));
                            alert.setContentText(errorMessage != null ? errorMessage : "Server rejected the modification");

                            // Make sure alert is on top
                            if (symbolLabel != null && symbolLabel.getScene() != null) {
                                // Owned by the dialog window so it stays above it.
                                alert.initOwner(symbolLabel.getScene().getWindow());
                            }

                            System.out.println("🔔 Alert created, showing...");
                            // showAndWait inside runLater blocks that FX event until the user
                            // closes the alert.
                            alert.showAndWait();
                            System.out.println("🔔 Alert closed by user");
                        });
                    }

                    // Check for TRADE_MODIFY_ACK (Success Response) → apply the working copies
                    if (message.contains("\"type\":\"TRADE_MODIFY_ACK\"")) {
                        // Only an ACK whose status is SUCCESS applies; an ACK with any other
                        // status sets nothing, and the timeout then decides.
                        if (message.contains("\"status\":\"SUCCESS\"")) {
                            // Clearing waitingForServerResponse keeps the timeout from applying a
                            // second time.
                            serverErrorReceived = false;
                            waitingForServerResponse = false;

                            System.out.println("✅ SERVER CONFIRMED SUCCESS");

                            // Apply and close run on the FX thread; closing also unregisters this
                            // handler and releases the ticket.
                            Platform.runLater(() -> {
                                applyWorkingCopiesToOriginalTrade();
                                changesApplied = true;
                                closeDialogWindow();
                            });
                        }
                    }

                } catch (Exception e) {
                    System.err.println("⚠️ Error processing server response: " + e.getMessage());
                }
            };

            // Without a connection instance the handler is built but never registered, and only
            // the timeout decides.
            TradeConnection client = TradeConnection.getInstance();
            if (client != null) {
                client.addMessageHandler(serverResponseHandler);
                System.out.println("✅ Registered server response handler");
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not register server response handler: " + e.getMessage());
        }
    }

    /**
     * A plain text scan, not a JSON parser: for {"ticket":123,"message":"x"} the field ticket
     * returns "123" and message returns "x"; the first occurrence of the key anywhere in the text
     * wins.
     */
    private String extractJsonField(String json, String fieldName) {
        try {
            String search = "\"" + fieldName + "\":";
            int startIndex = json.indexOf(search);
            // A missing key gives null, the same result as a literal null value.
            if (startIndex == -1) return null;

            startIndex += search.length();

            // Skip whitespace
            while (startIndex < json.length() && Character.isWhitespace(json.charAt(startIndex))) {
                startIndex++;
            }

            if (startIndex >= json.length()) return null;

            // Check if it's a string
            if (json.charAt(startIndex) == '"') {
                // String values run up to the next quote character.
                startIndex++;
                int endIndex = json.indexOf('"', startIndex);
                if (endIndex == -1) return null;
                return json.substring(startIndex, endIndex);
            } else if (json.charAt(startIndex) == 'n' && json.substring(startIndex).startsWith("null")) {
                return null;
            } else {
                // Number or other value
                int endIndex = startIndex;
                // Numbers and other bare values end at a comma, closing brace, closing bracket or
                // whitespace.
                while (endIndex < json.length() && 
                       json.charAt(endIndex) != ',' && 
                       json.charAt(endIndex) != '}' &&
                       json.charAt(endIndex) != ']' &&
                       !Character.isWhitespace(json.charAt(endIndex))) {
                    endIndex++;
                }
                return json.substring(startIndex, endIndex);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the request from the working lists and current control values; returns false without
     * sending if there is no connection instance or it is not connected.
     */
    private boolean sendModifyRequestToBroker() {
        try {
            TradeConnection client = TradeConnection.getInstance();

            if (client == null) {
                System.err.println("❌ IntegrationClient instance is null");
                return false;
            }

            if (!client.isConnected()) {
                System.err.println("❌ Not connected to Server");
                return false;
            }

            // LinkedHashMap keeps the keys in insertion order in the message.
            java.util.Map<String, Object> modifyRequest = new java.util.LinkedHashMap<>();
            modifyRequest.put("type", "TRADE_MODIFY_REQUEST");
            modifyRequest.put("ticket", currentTrade.getTicket());
            modifyRequest.put("accountNumber", getAccountNumber());
            modifyRequest.put("symbol", currentTrade.getSymbol());
            modifyRequest.put("tradeType", currentTrade.getType());
            modifyRequest.put("volume", currentTrade.getVolume());
            modifyRequest.put("openPrice", currentTrade.getOpenPrice());

            // SLs nearest to the price first
            // BUY: price DESCENDING
            // SELL: price ASCENDING
            List<PartialTarget> sortedSL = new ArrayList<>(workingSLList);
            // Sorted copies are sent, so the request order holds even when the working list was
            // never sorted.
            boolean isBuy = "BUY".equalsIgnoreCase(currentTrade.getType());
            // BUY: SLs descending, e.g. 1.0980 before 1.0950; SELL: ascending. TPs below use the
            // opposite orders, so the level nearest the market comes first in each list.
            sortedSL.sort((a, b) -> isBuy ? Double.compare(b.getPriceLevel(), a.getPriceLevel())
                                           : Double.compare(a.getPriceLevel(), b.getPriceLevel()));
            List<Map<String, Object>> slList = new ArrayList<>();
            for (PartialTarget wsl : sortedSL) {
                Map<String, Object> slData = new LinkedHashMap<>();
                slData.put("price", wsl.getPriceLevel());
                slData.put("volume", wsl.getVolumeToClose());
                slList.add(slData);
            }
            modifyRequest.put("stopLosses", slList);

            // TPs nearest to the price first
            // BUY: price ASCENDING
            // SELL: price DESCENDING
            List<PartialTarget> sortedTP = new ArrayList<>(workingTPList);
            sortedTP.sort((a, b) -> isBuy ? Double.compare(a.getPriceLevel(), b.getPriceLevel())
                                           : Double.compare(b.getPriceLevel(), a.getPriceLevel()));
            List<Map<String, Object>> tpList = new ArrayList<>();
            for (PartialTarget wtp : sortedTP) {
                Map<String, Object> tpData = new LinkedHashMap<>();
                tpData.put("price", wtp.getPriceLevel());
                tpData.put("volume", wtp.getVolumeToClose());
                tpList.add(tpData);
            }
            modifyRequest.put("takeProfits", tpList);

            // Trailing values are taken from the controls; missing spinners send 10.0 and 0.0, the
            // same defaults setTrade uses.
            modifyRequest.put("trailingEnabled", trailingStopCheckBox != null && trailingStopCheckBox.isSelected());
            modifyRequest.put("trailingDistance", trailingDistanceSpinner != null ? trailingDistanceSpinner.getValue() : 10.0);
            modifyRequest.put("trailingStep", trailingStepSpinner != null ? trailingStepSpinner.getValue() : 0.0);

            // Send time in milliseconds since the epoch.
            modifyRequest.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📤 TRADE_MODIFY_REQUEST sending to Broker Admin");
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("   Symbol: " + currentTrade.getSymbol());
            System.out.println("   SL entries: " + slList.size());
            System.out.println("   TP entries: " + tpList.size());
            System.out.println("   Trailing: " + currentTrade.isTrailingStopEnabled());
            System.out.println("═══════════════════════════════════════════════════════════════");

            // true means TradeConnection accepted the map; the server's verdict comes later as a
            // message.
            boolean sent = client.sendMap(modifyRequest);

            if (sent) {
                System.out.println("✅ TRADE_MODIFY_REQUEST sent successfully");
            } else {
                System.err.println("❌ Failed to send TRADE_MODIFY_REQUEST");
            }

            return sent;

        } catch (Exception e) {
            System.err.println("❌ Error sending modify request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any failure, a missing controller, or a null or empty result gives "UNKNOWN".
     */
    private String getAccountNumber() {
        try {
            BottomTabsAreaController bottomTabsController = BottomTabsAreaController.getInstance();
            if (bottomTabsController == null) {
                return "UNKNOWN";
            }
            // The account number method is looked up by name at runtime.
            java.lang.reflect.Method method = bottomTabsController.getClass()
                .getMethod("getCurrentAccountNumber");
            String accountNumber = (String) method.invoke(bottomTabsController);
            return (accountNumber != null && !accountNumber.isEmpty())
                    ? accountNumber : "UNKNOWN";
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    // ================================================================
    // Edit Dialog
    // ================================================================

    private double[] showEditDialog(String title, double currentPrice, double currentVolume, String color) {
        // Modal popup returning [price, volume], or null on Cancel or invalid input.
        Dialog<double[]> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(null);

        // Owned by the dialog window when it exists, so it opens above it.
        if (symbolLabel != null && symbolLabel.getScene() != null && symbolLabel.getScene().getWindow() != null) {
            dialog.initOwner(symbolLabel.getScene().getWindow());
        }

        ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(okButton, cancelButton);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
        grid.add(titleLabel, 0, 0, 2, 1);

        // Price field uses the symbol's digits
        Label priceLabel = new Label("Price:");
        TextField priceField = new TextField();
        priceField.setText(formatPrice(currentPrice, currentTrade != null ? currentTrade.getSymbol() : null));
        priceField.setPrefWidth(150);
        grid.add(priceLabel, 0, 1);
        grid.add(priceField, 1, 1);

        Label volumeLabel = new Label("Volume:");
        TextField volumeField = new TextField();
        volumeField.setText(String.format("%.2f", currentVolume));
        volumeField.setPrefWidth(150);
        grid.add(volumeLabel, 0, 2);
        grid.add(volumeField, 1, 2);

        if (currentTrade != null) {
            double marketPrice = getCurrentMarketPrice();
            if (marketPrice > 0) {
                Label currentPriceInfo = new Label("Current Market Price: " + formatPrice(marketPrice, currentTrade.getSymbol()));
                currentPriceInfo.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
                grid.add(currentPriceInfo, 0, 3, 2, 1);
            }
        }

        dialog.getDialogPane().setContent(grid);
        Platform.runLater(() -> priceField.requestFocus());

        // Runs when a button is pressed; Cancel and closing the window both give null.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButton) {
                try {
                    // Commas are read as decimal points, matching the spinner editors.
                    double price = Double.parseDouble(priceField.getText().replace(",", "."));
                    double volume = Double.parseDouble(volumeField.getText().replace(",", "."));
                    return new double[]{price, volume};
                } catch (NumberFormatException e) {
                    // The error alert appears and the popup returns null, so the caller changes
                    // nothing.
                    showAlert(Alert.AlertType.ERROR, "Invalid Input", "Please enter valid numbers.");
                    return null;
                }
            }
            return null;
        });

        // Blocks until the popup closes.
        Optional<double[]> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Modal alert; callers stop at this line until the user closes it.
     */
    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);

        // Owner window taken from symbolLabel, or from the SL table if that has none.
        if (symbolLabel != null && symbolLabel.getScene() != null && symbolLabel.getScene().getWindow() != null) {
            alert.initOwner(symbolLabel.getScene().getWindow());
        } else if (slTableView != null && slTableView.getScene() != null && slTableView.getScene().getWindow() != null) {
            alert.initOwner(slTableView.getScene().getWindow());
        }

        alert.showAndWait();
    }

    // ================================================================
    // Cleanup
    // ================================================================

    public void cleanup() {
        // Both steps are idempotent: the timer field and the handler field are nulled after use.
        stopLivePriceUpdates();
        // Unregister server response handler
        unregisterServerResponseHandler();

        // Log trailing stop settings
        if (currentTrade != null && currentTrade.isTrailingStopEnabled()) {
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("⚠️ TRAILING STOP SETTINGS SAVED TO TRADE");
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("   Trailing Enabled: " + currentTrade.isTrailingStopEnabled());
            System.out.println("   Distance: " + currentTrade.getTrailingDistance() + " pips");
            System.out.println("   Step: " + currentTrade.getTrailingStep() + " pips");
            System.out.println("   ℹ️ Trailing is run by the server (Broker Admin)");
            System.out.println("═══════════════════════════════════════════════════════════════");
        }

        System.out.println("📋 ModifyTradeDialog: Cleanup complete");
    }

    /**
     * Safe to call with nothing registered; the field is nulled whatever happens.
     */
    private void unregisterServerResponseHandler() {
        try {
            if (serverResponseHandler != null) {
                TradeConnection client = TradeConnection.getInstance();
                if (client != null) {
                    client.removeMessageHandler(serverResponseHandler);
                    System.out.println("✅ Unregistered server response handler");
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not unregister handler: " + e.getMessage());
        }
        serverResponseHandler = null;
    }

    /**
     * Lets the caller pass the stage, so closeDialogWindow does not depend on the scene lookup.
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    // ================================================================
    // Delete Pending Order Handler
    // ================================================================

    @FXML
    private void handleDeleteOrder() {
        // Only pending orders can be deleted here; active trades get a warning.
        if (currentTrade == null) {
            showAlert(Alert.AlertType.ERROR, "Error", "No trade selected");
            return;
        }

        // Check if this is a pending order
        if (!currentTrade.isPending()) {
            // Open positions are refused with a warning, before any confirmation is shown.
            showAlert(Alert.AlertType.WARNING, "Not Allowed", 
                     "Cannot delete active trades. Use Close Order instead.");
            return;
        }

        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("Delete Pending Order");
        confirmAlert.setHeaderText("Delete Pending Order #" + currentTrade.getTicket() + "?");
        confirmAlert.setContentText(
            "Are you sure you want to delete this pending order?\n\n" +
            "Symbol: " + currentTrade.getSymbol() + "\n" +
            "Type: " + currentTrade.getType() + "\n" +
            "Volume: " + currentTrade.getVolume() + "\n" +
            "Price: " + currentTrade.getOpenPrice()
        );

        if (symbolLabel != null && symbolLabel.getScene() != null) {
            confirmAlert.initOwner(symbolLabel.getScene().getWindow());
        }

        // Blocks until the user answers; only OK proceeds.
        Optional<ButtonType> result = confirmAlert.showAndWait();

        // Dismissing the dialog or pressing Cancel does nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Send delete request to server
            boolean success = sendDeletePendingOrderRequest();

            // Success here only means the request was sent; the local pending list is updated
            // without waiting for a reply.
            if (success) {
                System.out.println("✅ Pending order delete request sent: " + currentTrade.getTicket());

                // Remove from BottomTabsAreaController's pending orders
                com.zalronix.controller.BottomTabsAreaController btc = 
                    com.zalronix.controller.BottomTabsAreaController.getInstance();
                if (btc != null) {
                    // Removes the order from the pending orders table right away.
                    btc.removePendingOrder(currentTrade.getTicket());
                }

                // Closing also stops the timer and releases the awaiting mark for the ticket.
                closeDialogWindow();
            } else {
                showAlert(Alert.AlertType.ERROR, "Delete Failed", 
                         "Failed to delete pending order. Please try again.");
            }
        }
    }

    /**
     * Sends a PENDING_ORDER_DELETE map with ticket, symbol, account and time; false on a missing
     * connection or any exception.
     */
    private boolean sendDeletePendingOrderRequest() {
        try {
            java.util.Map<String, Object> deleteRequest = new java.util.LinkedHashMap<>();
            deleteRequest.put("type", "PENDING_ORDER_DELETE");
            deleteRequest.put("ticket", currentTrade.getTicket());
            deleteRequest.put("symbol", currentTrade.getSymbol());
            deleteRequest.put("accountNumber", getAccountNumber());
            deleteRequest.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📤 Sending PENDING_ORDER_DELETE to Broker Admin");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("═══════════════════════════════════════════════════════════════");

            TradeConnection client = TradeConnection.getInstance();
            // Unlike the modify path, connection status is not checked before sending.
            if (client != null) {
                return client.sendMap(deleteRequest);
            } else {
                System.err.println("❌ IntegrationClient instance is null");
                return false;
            }
        } catch (Exception e) {
            System.err.println("❌ Error sending delete request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Apply button handler with a 5-second timeout; unlike processApplyChanges it does not recheck
     * the volume totals.
     */
    @FXML
    private void handleApply() {
        if (currentTrade == null) {
            showAlert(Alert.AlertType.ERROR, "Error", "No trade selected");
            return;
        }

        // Trailing settings are validated before anything is disabled or sent.
        if (!trailingSettingsValid()) return;

        // Disable apply button while waiting for response
        if (applyButton != null) {
            applyButton.setDisable(true);
            applyButton.setText("Validating...");
        }

        // Reset flags
        serverErrorReceived = false;
        // Reset before sending so an earlier reply cannot decide this attempt.
        waitingForServerResponse = true;
        markAwaiting();

        // Register server response handler
        registerServerResponseHandler();

        // Copy the trailing settings to the trade before sending
        if (trailingStopCheckBox != null) {
            // Trailing settings are written to the trade before any reply arrives; a later apply
            // writes them again from the controls, and an error reply does not undo them.
            currentTrade.setTrailingStopEnabled(trailingStopCheckBox.isSelected());
            if (trailingDistanceSpinner != null && trailingDistanceSpinner.getValue() != null) {
                currentTrade.setTrailingDistance(trailingDistanceSpinner.getValue());
            }
            if (trailingStepSpinner != null && trailingStepSpinner.getValue() != null) {
                currentTrade.setTrailingStep(trailingStepSpinner.getValue());
            }
        }

        // Send request to server
        if (sendModifyRequestToBroker()) {
            // From here the reply handler or the timeout decides the outcome.
            System.out.println("✅ TRADE_MODIFY_REQUEST sent, waiting for server response...");

            // Wait for server response (timeout = assume success)
            java.util.Timer timeoutTimer = new java.util.Timer(true);
            // After 5 seconds: if no reply cleared waitingForServerResponse, the button is
            // restored and, with no error recorded, the working lists are applied and the
            // positions table refreshed.
            timeoutTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    timeoutTimer.cancel();
                    Platform.runLater(() -> {
                        // Any reply, success or error, has already cleared this flag, so the
                        // timeout does nothing then.
                        if (waitingForServerResponse) {
                            // Timeout reached - no response received
                            waitingForServerResponse = false;
                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }
                            // An error that arrived without clearing the wait flag would leave the
                            // dialog open here.
                            if (!serverErrorReceived) {
                                System.out.println("⏱️ Timeout - no error received, assuming success");
                                changesApplied = true;
                                applyWorkingCopiesToOriginalTrade();
                                // Refresh open positions table
                                BottomTabsAreaController btc = BottomTabsAreaController.getInstance();
                                // Refreshes the open positions table so it shows the new SL/TP
                                // values.
                                if (btc != null) {
                                    btc.refreshTradesTable();
                                }
                                closeDialogWindow();
                            }
                        }
                    });
                }
            }, 5000); // 5 second timeout
        } else {
            // Send failed: the button is restored at once and an alert shown.
            if (applyButton != null) {
                applyButton.setDisable(false);
                applyButton.setText("Apply Changes");
            }
            showAlert(Alert.AlertType.ERROR, "Apply Failed", 
                     "Failed to send modifications to server. Please try again.");
        }
    }

    /**
     * Closes without applying anything; changesApplied keeps its value.
     */
    @FXML
    private void handleCancel() {
        closeDialogWindow();
    }

    /**
     * Every close path runs through here: cleanup, release of the ticket's awaiting mark, then
     * closing the window.
     */
    private void closeDialogWindow() {
        cleanup();
        // Release the "awaiting" guard for this ticket
        if (currentTrade != null && currentTrade.getTicket() != null) {
            // Releasing the mark lets isAwaitingResponse report false at once instead of after 15
            // seconds.
            AWAITING.remove(String.valueOf(currentTrade.getTicket()));
        }
        // The injected stage is preferred; the scene's window is used only when no stage was set.
        if (dialogStage != null) {
            dialogStage.close();
        } else if (symbolLabel != null && symbolLabel.getScene() != null) {
            // The cast assumes the scene's window is a Stage.
            Stage stage = (Stage) symbolLabel.getScene().getWindow();
            if (stage != null) {
                stage.close();
            }
        }
    }
    
    /**
     * Call after setTrade: without a trade the button keeps its current state.
     */
    public void updateDeleteButtonVisibility() {
        if (deleteOrderButton != null && currentTrade != null) {
            boolean isPending = currentTrade.isPending();
            deleteOrderButton.setVisible(isPending);
            // setManaged(false) also removes the button from layout, so no gap is left.
            deleteOrderButton.setManaged(isPending);
        }
    }
    
    /**
     * Same flag as wereChangesApplied.
     */
    public boolean isChangesApplied() {
        return changesApplied;
    }
}
