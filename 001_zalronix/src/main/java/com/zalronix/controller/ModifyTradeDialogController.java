/*
 * Backs a JavaFX dialog that edits one trade's partial stop-loss and take-profit levels and its
 * trailing-stop settings, then asks the broker server to accept them. setTrade copies the trade's
 * targets into two working lists, which the tables show and the add, edit and remove handlers
 * change. The trade's own lists are rewritten only by applyWorkingCopiesToOriginalTrade, after the
 * server acknowledges or a timeout passes with no error reported. Three kinds of daemon timer run
 * in the background: a live price refresh, a trailing-stop monitor that moves the trade's stop
 * losses, and a one-shot reply timeout; each hands its UI work to the JavaFX thread. The handlers
 * return early until setTrade has given a trade, and closing goes through cleanup so the timers
 * and the socket message handler stop with the window.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.BrokerWebSocketClient;
import com.zalronix.model.PartialTarget;
import com.zalronix.model.Trade;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class ModifyTradeDialogController implements Initializable {

    @FXML private Label symbolLabel;
    @FXML private Label ticketLabel;
    @FXML private Label typeLabel;
    @FXML private Label openPriceLabel;
    @FXML private Label originalVolumeLabel;
    @FXML private Label currentPriceLabel;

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
     * The trade being edited. It is null until setTrade gives one, and each handler and both
     * distance columns check it before use.
     */
    private Trade currentTrade;
    /**
     * Set true by the acknowledgement handler or by a reply timeout that saw no error, and set
     * false when validation or sending fails; both public getters return it.
     */
    private boolean changesApplied = false;
    /**
     * When set, this is the window that closeDialogWindow closes; otherwise the window holding
     * symbolLabel is closed.
     */
    private Stage dialogStage;

    /**
     * Non-null only while the trailing monitor runs; stopTrailingStop cancels and clears it.
     */
    private Timer trailingTimer;
    private double lastTrailingPrice = 0.0;
    /**
     * The best price seen so far in the trade's favour. processTrailingStop measures each step
     * from here and advances it only once trailing is active, and setTrade seeds it with the open
     * price. For a SELL, lowestPriceForSell plays the same role and stays at Double.MAX_VALUE
     * until setTrade seeds it.
     */
    private double highestPriceForBuy = 0.0;
    private double lowestPriceForSell = Double.MAX_VALUE;
    /**
     * Latches true once profit first reaches the trailing distance, so later moves no longer need
     * that profit; startTrailingStop and stopTrailingStop reset it.
     */
    private boolean trailingActivated = false;

    /**
     * Non-null while the 250 ms price refresh runs; stopLivePriceUpdates cancels and clears it.
     */
    private Timer livePriceTimer;
    private double lastBid = 0.0;
    private double lastAsk = 0.0;
    /**
     * Source of quotes and digit counts, looked up once in initialize. When it is null, prices
     * fall back to the trade's stored current price and digit counts to symbol-name matching.
     */
    private MarketWatchAreaController marketWatchController;
    /**
     * Kept as fields so that setTrade can remove the very same listener object before adding it
     * again; each working list then has exactly one registration updating its total label.
     */
    private final ListChangeListener<PartialTarget> slVolumeUpdater = change -> updateTotalSLVolumeLabel();
    private final ListChangeListener<PartialTarget> tpVolumeUpdater = change -> updateTotalTPVolumeLabel();
    /**
     * The list each updater was last attached to, so that setTrade knows what to detach. It is
     * null before the first trade and after a null trade.
     */
    private ObservableList<PartialTarget> previousSLList = null;
    private ObservableList<PartialTarget> previousTPList = null;
    /**
     * Copies of the trade's partial targets, which the tables show and the handlers edit. The
     * trade's own lists are rebuilt from these only by applyWorkingCopiesToOriginalTrade.
     * Cancelling therefore leaves those lists as they were, except for the stop moves that the
     * trailing monitor makes on the trade directly.
     */
    private final ObservableList<PartialTarget> workingSLList = FXCollections.observableArrayList();
    private final ObservableList<PartialTarget> workingTPList = FXCollections.observableArrayList();

    /**
     * The socket message handler for the current apply attempt. It writes the two volatile flags
     * below, and a reply timeout reads them on the JavaFX thread to decide whether to assume
     * success.
     */
    private Consumer<String> serverResponseHandler;
    private volatile boolean serverErrorReceived = false;
    private volatile boolean waitingForServerResponse = false;


    /**
     * Runs once after FXML injection. initializeSpinners comes first so that every spinner has a
     * value factory before the listeners below call getValueFactory on it.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        initializeSpinners();

        // Price and volume cells follow each target's own properties through asObject, so they
        // track those properties without a table refresh.
        slPriceColumn.setCellValueFactory(cellData -> cellData.getValue().priceLevelProperty().asObject());
        slVolumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeToCloseProperty().asObject());

        // Distance from the open price, in pips
        if (slDistanceColumn != null) {
            // Each cell gets a fresh property that is not tied to the target, so a changed price
            // shows only after the table refreshes, as moveAllStopLosses and the edit handlers do.
            // Example: open 1.10000 and SL 1.095274 on a five-digit symbol give a pip of 0.0001
            // and 47.26 pips; Math.round(472.6) is 473, and dividing by 10 shows 47.3.
            slDistanceColumn.setCellValueFactory(cellData -> {
                // Before setTrade there is no open price to measure from, so the cell shows 0.
                if (currentTrade == null) return new SimpleDoubleProperty(0.0).asObject();
                double slPrice = cellData.getValue().getPriceLevel();
                double openPrice = currentTrade.getOpenPrice();
                double pipSize = getPipSize(currentTrade.getSymbol());
                double pips = Math.abs(slPrice - openPrice) / pipSize;
                return new SimpleDoubleProperty(Math.round(pips * 10.0) / 10.0).asObject();
            });
        }

        tpPriceColumn.setCellValueFactory(cellData -> cellData.getValue().priceLevelProperty().asObject());
        tpVolumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeToCloseProperty().asObject());

        // Distance from the open price, in pips
        if (tpDistanceColumn != null) {
            // The same one-decimal pip distance from the open price as the SL column. Math.abs
            // drops the sign, so a TP 30 pips on either side shows 30.0.
            tpDistanceColumn.setCellValueFactory(cellData -> {
                if (currentTrade == null) return new SimpleDoubleProperty(0.0).asObject();
                double tpPrice = cellData.getValue().getPriceLevel();
                double openPrice = currentTrade.getOpenPrice();
                double pipSize = getPipSize(currentTrade.getSymbol());
                double pips = Math.abs(tpPrice - openPrice) / pipSize;
                return new SimpleDoubleProperty(Math.round(pips * 10.0) / 10.0).asObject();
            });
        }

        // These buttons are bound rather than set, so they are enabled only while a row is
        // selected. Because the property is bound, a later setDisable call on these buttons would
        // throw.
        editSLButton.disableProperty().bind(slTableView.getSelectionModel().selectedItemProperty().isNull());
        removeSLButton.disableProperty().bind(slTableView.getSelectionModel().selectedItemProperty().isNull());
        editTPButton.disableProperty().bind(tpTableView.getSelectionModel().selectedItemProperty().isNull());
        removeTPButton.disableProperty().bind(tpTableView.getSelectionModel().selectedItemProperty().isNull());

        // Selecting a row loads its price and volume into the add spinners. The editor text is
        // also written directly, at the symbol's digit count, so the field shows the exact level
        // without waiting for a focus change.
        slTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                System.out.println("📋 SL Selected: Price=" + newVal.getPriceLevel() +
                        ", Volume=" + newVal.getVolumeToClose());

                slPriceSpinner.getValueFactory().setValue(newVal.getPriceLevel());
                slVolumeSpinner.getValueFactory().setValue(newVal.getVolumeToClose());

                slPriceSpinner.getEditor().setText(
                        formatPrice(newVal.getPriceLevel(), currentTrade != null ? currentTrade.getSymbol() : null));
                slVolumeSpinner.getEditor().setText(String.format("%.2f", newVal.getVolumeToClose()));
            }
        });

        tpTableView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                System.out.println("📋 TP Selected: Price=" + newVal.getPriceLevel() +
                        ", Volume=" + newVal.getVolumeToClose());

                tpPriceSpinner.getValueFactory().setValue(newVal.getPriceLevel());
                tpVolumeSpinner.getValueFactory().setValue(newVal.getVolumeToClose());

                tpPriceSpinner.getEditor().setText(
                        formatPrice(newVal.getPriceLevel(), currentTrade != null ? currentTrade.getSymbol() : null));
                tpVolumeSpinner.getEditor().setText(String.format("%.2f", newVal.getVolumeToClose()));
            }
        });

        // Ticking the box enables the distance and step spinners and starts the monitor at once
        // with their current values. When startTrailingStop rejects the input, it unticks the box;
        // that re-enters this listener, which disables the spinners and calls stopTrailingStop.
        if (trailingStopCheckBox != null) {
            trailingStopCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.setDisable(!newVal);
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.setDisable(!newVal);
                }

                if (newVal) {
                    startTrailingStop();
                } else {
                    stopTrailingStop();
                }
            });
        }

        // If this fails, marketWatchController stays null, and the live price, the digit lookup
        // and the market price all use their fallbacks.
        try {
            marketWatchController = MarketWatchAreaController.getInstance();
        } catch (Exception e) {
            System.err.println("Could not get MarketWatchAreaController: " + e.getMessage());
        }

        styleAddButtons();
    }


    /**
     * Gives the add buttons an outlined look that fills on hover. The exit handler restores a copy
     * of the starting style string, so the two strings must be changed together.
     */
    private void styleAddButtons() {
        if (addSLButton != null) {
            addSLButton.setStyle("-fx-background-color: #f8f8f8; -fx-border-color: #dc3545; -fx-border-width: 1px; -fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #dc3545; -fx-font-weight: bold; -fx-cursor: hand;");
            addSLButton.setOnMouseEntered(e -> addSLButton.setStyle("-fx-background-color: #dc3545; -fx-border-color: #dc3545; -fx-border-width: 1px; -fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;"));
            addSLButton.setOnMouseExited(e -> addSLButton.setStyle("-fx-background-color: #f8f8f8; -fx-border-color: #dc3545; -fx-border-width: 1px; -fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #dc3545; -fx-font-weight: bold; -fx-cursor: hand;"));
        }
        if (addTPButton != null) {
            addTPButton.setStyle("-fx-background-color: #f8f8f8; -fx-border-color: #28a745; -fx-border-width: 1px; -fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #28a745; -fx-font-weight: bold; -fx-cursor: hand;");
            addTPButton.setOnMouseEntered(e -> addTPButton.setStyle("-fx-background-color: #28a745; -fx-border-color: #28a745; -fx-border-width: 1px; -fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: white; -fx-font-weight: bold; -fx-cursor: hand;"));
            addTPButton.setOnMouseExited(e -> addTPButton.setStyle("-fx-background-color: #f8f8f8; -fx-border-color: #28a745; -fx-border-width: 1px; -fx-border-radius: 3px; -fx-background-radius: 3px; -fx-text-fill: #28a745; -fx-font-weight: bold; -fx-cursor: hand;"));
        }
    }


    /**
     * Any earlier timer is stopped first, so calling this for each new trade never leaves two
     * timers running. The daemon timer fires every 250 ms from time zero, and each tick only
     * queues updateCurrentPriceLive on the JavaFX thread, because labels must not be touched from
     * the timer thread.
     */
    private void startLivePriceUpdates() {
        stopLivePriceUpdates();
        livePriceTimer = new Timer("LivePriceUpdater", true);
        livePriceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> updateCurrentPriceLive());
            }
        }, 0, 250);
        System.out.println("✅ Live price updates started for Modify dialog");
    }


    /**
     * Cancelling ends the timer's thread. Clearing the field lets later calls see that no timer is
     * running, so repeat calls do nothing.
     */
    private void stopLivePriceUpdates() {
        if (livePriceTimer != null) {
            livePriceTimer.cancel();
            livePriceTimer = null;
        }
    }


    /**
     * A BUY is shown at the bid (index 0) and any other type at the ask (index 1), the same choice
     * getCurrentMarketPrice makes. The colour compares that price with the open price in the
     * trade's favour. For a BUY opened at 1.10000, a bid of 1.10050 shows as profit and 1.09950 as
     * loss; a SELL reverses this.
     */
    private void updateCurrentPriceLive() {
        if (currentPriceLabel == null || currentTrade == null || marketWatchController == null) return;

        try {
            double[] prices = marketWatchController.getPricesForSymbol(currentTrade.getSymbol());
            // Without both a bid and an ask there is nothing to show, so the label keeps its last
            // text until a full quote arrives.
            if (prices == null || prices.length < 2) return;

            double bid = prices[0];
            double ask = prices[1];

            double displayPrice;
            String type = currentTrade.getType();
            if ("BUY".equalsIgnoreCase(type)) {
                displayPrice = bid;
            } else {
                displayPrice = ask;
            }

            // A zero or negative price means no quote yet, so the label is left as it was.
            if (displayPrice <= 0) return;

            String formattedPrice = formatPrice(displayPrice, currentTrade.getSymbol());

            String color;
            if ("BUY".equalsIgnoreCase(type)) {
                if (displayPrice > currentTrade.getOpenPrice()) {
                    color = "#28a745"; // Green - profit
                } else if (displayPrice < currentTrade.getOpenPrice()) {
                    color = "#dc3545"; // Red - loss
                } else {
                    color = "#17a2b8"; // Blue - neutral
                }
            } else { // SELL
                if (displayPrice < currentTrade.getOpenPrice()) {
                    color = "#28a745"; // Green - profit
                } else if (displayPrice > currentTrade.getOpenPrice()) {
                    color = "#dc3545"; // Red - loss
                } else {
                    color = "#17a2b8"; // Blue - neutral
                }
            }

            currentPriceLabel.setText(formattedPrice);
            currentPriceLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold;");

        } catch (Exception e) {
            // Errors are ignored; the next tick retries
        }
    }


    /**
     * Builds the format pattern from the symbol's digit count: 151.2 with three digits becomes
     * "151.200", and 1.1 with five digits becomes "1.10000".
     */
    private String formatPrice(double price, String symbol) {
        int digits = getSymbolDigits(symbol);
        return String.format("%." + digits + "f", price);
    }


    /**
     * Price spinners start at 0 with a 0.00001 step until updateSpinnerSteps sets a step from the
     * symbol's digits. Volume spinners run from 0.01 to 100 in steps of 0.01. The trailing
     * distance (default 10) and step (default 1.0) start disabled until the checkbox is ticked.
     */
    private void initializeSpinners() {
        SpinnerValueFactory.DoubleSpinnerValueFactory slPriceFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.99999, 0.0, 0.00001);
        slPriceSpinner.setValueFactory(slPriceFactory);
        slPriceSpinner.setEditable(true);
        configureSpinnerEditor(slPriceSpinner, 5);

        SpinnerValueFactory.DoubleSpinnerValueFactory slVolumeFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, 0.01, 0.01);
        slVolumeSpinner.setValueFactory(slVolumeFactory);
        slVolumeSpinner.setEditable(true);
        configureSpinnerEditor(slVolumeSpinner, 2);

        SpinnerValueFactory.DoubleSpinnerValueFactory tpPriceFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.99999, 0.0, 0.00001);
        tpPriceSpinner.setValueFactory(tpPriceFactory);
        tpPriceSpinner.setEditable(true);
        configureSpinnerEditor(tpPriceSpinner, 5);

        SpinnerValueFactory.DoubleSpinnerValueFactory tpVolumeFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, 0.01, 0.01);
        tpVolumeSpinner.setValueFactory(tpVolumeFactory);
        tpVolumeSpinner.setEditable(true);
        configureSpinnerEditor(tpVolumeSpinner, 2);

        // The trailing spinners are set up only when the layout supplies them.
        if (trailingDistanceSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory trailingDistanceFactory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(1.0, 1000.0, 10.0, 1.0);
            trailingDistanceSpinner.setValueFactory(trailingDistanceFactory);
            trailingDistanceSpinner.setEditable(true);
            trailingDistanceSpinner.setDisable(true);
        }

        if (trailingStepSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory trailingStepFactory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, 100.0, 1.0, 0.1);
            trailingStepSpinner.setValueFactory(trailingStepFactory);
            trailingStepSpinner.setEditable(true);
            trailingStepSpinner.setDisable(true);
        }
    }

    /**
     * Typed text reaches the value in two ways. Losing focus parses the editor text into the
     * factory, or on bad text rewrites the editor from the current value. The converter formats
     * the display at the given decimals and keeps the current value when text cannot be parsed. A
     * comma decimal such as "1,5" fails parseDouble here, so it is restored rather than read.
     */
    private void configureSpinnerEditor(Spinner<Double> spinner, int decimals) {
        spinner.getEditor().focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) {
                try {
                    double value = Double.parseDouble(spinner.getEditor().getText());
                    spinner.getValueFactory().setValue(value);
                } catch (NumberFormatException e) {
                    spinner.getEditor().setText(String.format("%." + decimals + "f",
                            spinner.getValue()));
                }
            }
        });

        spinner.getValueFactory().setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                // Shows a null value as 0 instead of passing null to String.format.
                if (value == null) return "0";
                return String.format("%." + decimals + "f", value);
            }

            @Override
            public Double fromString(String string) {
                try {
                    return Double.parseDouble(string);
                } catch (NumberFormatException e) {
                    return spinner.getValue();
                }
            }
        });
    }

    private void commitSpinnerValues() {
        commitSpinnerValue(slPriceSpinner);
        commitSpinnerValue(slVolumeSpinner);
        commitSpinnerValue(tpPriceSpinner);
        commitSpinnerValue(tpVolumeSpinner);
    }

    /**
     * Accepts a comma as the decimal separator, so "1,2345" commits 1.2345. Empty or unparsable
     * text keeps the value already in the factory.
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
            // Keep the current value if parsing fails
        }
    }

    /**
     * Loads a trade into the dialog, or clears it for null. The order matters. The old trailing
     * monitor and price timer stop before the fields change. Listeners come off the previous lists
     * before the working lists are refilled. The trailing spinners are filled before the checkbox,
     * so the checkbox listener starts the monitor with the loaded values. Targets are copied into
     * new PartialTarget objects, so table edits reach the trade only through
     * applyWorkingCopiesToOriginalTrade.
     */
    public void setTrade(Trade trade) {
        // This runs while currentTrade still holds the previous trade. If the box is unticked, it
        // is that trade's trailing flag that gets cleared.
        stopTrailingStop();
        this.currentTrade = trade;

        stopLivePriceUpdates();

        lastBid = 0.0;
        lastAsk = 0.0;

        // Detaching first matters because workingSLList is the same object on every load; adding
        // the listener without removing it would stack registrations.
        if (previousSLList != null) {
            previousSLList.removeListener(slVolumeUpdater);
        }
        if (previousTPList != null) {
            previousTPList.removeListener(tpVolumeUpdater);
        }

        if (trade != null) {
            symbolLabel.setText(trade.getSymbol());
            ticketLabel.setText(trade.getTicket());
            typeLabel.setText(trade.getType());
            openPriceLabel.setText(String.format("%.5f", trade.getOpenPrice()));
            originalVolumeLabel.setText(String.format("%.2f", trade.getVolume()));

            // Shows the price once at five decimals. The live timer started at the end of this
            // method then rewrites it with the symbol's digits and a profit colour.
            updateCurrentPrice();

            // This comes before the price spinners are filled, so that their converter and step
            // already match the new symbol when the values are set.
            updateSpinnerSteps(trade.getSymbol());

            // The volume inputs start at the full trade volume, within the factory range of 0.01
            // to 100.
            slVolumeSpinner.getValueFactory().setValue(trade.getVolume());
            tpVolumeSpinner.getValueFactory().setValue(trade.getVolume());

            // The price inputs start at the market price for the trade's side. When
            // getCurrentMarketPrice returns 0 or less, they start at the open price instead.
            double initialPrice = getCurrentMarketPrice();
            if (initialPrice > 0) {
                slPriceSpinner.getValueFactory().setValue(initialPrice);
                tpPriceSpinner.getValueFactory().setValue(initialPrice);
            } else {
                slPriceSpinner.getValueFactory().setValue(trade.getOpenPrice());
                tpPriceSpinner.getValueFactory().setValue(trade.getOpenPrice());
            }

            // Seeds the trailing reference at the open price, so the first trailing step is
            // measured from entry.
            if ("BUY".equalsIgnoreCase(trade.getType())) {
                highestPriceForBuy = trade.getOpenPrice();
            } else {
                lowestPriceForSell = trade.getOpenPrice();
            }

            // Cleared first so that a previous trade's entries do not remain. A null list on the
            // trade leaves the working list empty.
            workingSLList.clear();
            if (trade.getPartialStopLosses() != null) {
                for (PartialTarget sl : trade.getPartialStopLosses()) {
                    workingSLList.add(new PartialTarget(sl.getPriceLevel(), sl.getVolumeToClose()));
                }
            }

            workingTPList.clear();
            if (trade.getPartialTakeProfits() != null) {
                for (PartialTarget tp : trade.getPartialTakeProfits()) {
                    workingTPList.add(new PartialTarget(tp.getPriceLevel(), tp.getVolumeToClose()));
                }
            }

            // The tables get the working lists, and each updater is attached again here after its
            // removal above.
            slTableView.setItems(workingSLList);
            workingSLList.addListener(slVolumeUpdater);
            previousSLList = workingSLList;

            tpTableView.setItems(workingTPList);
            workingTPList.addListener(tpVolumeUpdater);
            previousTPList = workingTPList;

            System.out.println("📋 Loaded trade with WORKING COPY pattern:");
            System.out.println("   Original SLs: " +
                    (trade.getPartialStopLosses() != null ? trade.getPartialStopLosses().size() : 0));
            System.out.println("   Working SLs: " + workingSLList.size());
            System.out.println("   Original TPs: " +
                    (trade.getPartialTakeProfits() != null ? trade.getPartialTakeProfits().size() : 0));
            System.out.println("   Working TPs: " + workingTPList.size());

            // The spinners are filled before setSelected(true), so that if the box changes state,
            // startTrailingStop reads the trade's saved distance and step.
            if (trade.isTrailingStopEnabled()) {
                System.out.println("📋 Loading Trailing Stop settings:");
                System.out.println("   Enabled: " + trade.isTrailingStopEnabled());
                System.out.println("   Distance: " + trade.getTrailingDistance() + " pips");
                System.out.println("   Step: " + trade.getTrailingStep() + " pips");

                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.getValueFactory().setValue(trade.getTrailingDistance());
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.getValueFactory().setValue(trade.getTrailingStep());
                }
                if (trailingStopCheckBox != null) {
                    trailingStopCheckBox.setSelected(true);
                }
            } else {
                // For a trade without trailing, the spinners return to 10 and 1.0, the same
                // defaults that initializeSpinners uses.
                System.out.println("📋 Trailing Stop is DISABLED for this trade");
                if (trailingStopCheckBox != null) {
                    trailingStopCheckBox.setSelected(false);
                }
                if (trailingDistanceSpinner != null) {
                    trailingDistanceSpinner.getValueFactory().setValue(10.0);
                }
                if (trailingStepSpinner != null) {
                    trailingStepSpinner.getValueFactory().setValue(1.0);
                }
            }

            // Called directly because the lists were refilled while their updater listeners were
            // detached, so no change event updated the labels.
            updateTotalSLVolumeLabel();
            updateTotalTPVolumeLabel();

            // Started last, once every field that a tick reads has been set.
            startLivePriceUpdates();

        } else {
            // A null trade resets the labels and gives both tables new empty lists. No timer is
            // restarted, and the working lists themselves are not cleared here.
            symbolLabel.setText("N/A");
            ticketLabel.setText("N/A");
            typeLabel.setText("N/A");
            openPriceLabel.setText("N/A");
            originalVolumeLabel.setText("N/A");
            if (currentPriceLabel != null) {
                currentPriceLabel.setText("N/A");
            }
            slTableView.setItems(FXCollections.observableArrayList());
            tpTableView.setItems(FXCollections.observableArrayList());
            previousSLList = null;
            previousTPList = null;
            updateTotalSLVolumeLabel();
            updateTotalTPVolumeLabel();
        }
    }

    /**
     * The price step becomes one unit of the last digit: 5 digits give 0.00001, 3 give 0.001 and 2
     * give 0.01. The converters are replaced with ones at the same precision, and the editors are
     * rewritten from the current values so the shown text matches at once.
     */
    private void updateSpinnerSteps(String symbol) {
        if (symbol == null) return;

        int digits = getSymbolDigits(symbol);
        double step = Math.pow(10, -digits);

        // The instanceof guard leaves the step alone if some other factory type is installed.
        if (slPriceSpinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            ((SpinnerValueFactory.DoubleSpinnerValueFactory) slPriceSpinner.getValueFactory())
                    .setAmountToStepBy(step);
        }

        configureSpinnerEditor(slPriceSpinner, digits);

        if (tpPriceSpinner.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
            ((SpinnerValueFactory.DoubleSpinnerValueFactory) tpPriceSpinner.getValueFactory())
                    .setAmountToStepBy(step);
        }

        configureSpinnerEditor(tpPriceSpinner, digits);

        if (slPriceSpinner.getValue() != null) {
            slPriceSpinner.getEditor().setText(String.format("%." + digits + "f", slPriceSpinner.getValue()));
        }
        if (tpPriceSpinner.getValue() != null) {
            tpPriceSpinner.getEditor().setText(String.format("%." + digits + "f", tpPriceSpinner.getValue()));
        }
    }

    /**
     * The market-watch controller is asked by reflection for getDigitsForSymbol, and only a
     * positive Integer answer is used; any lookup or call failure falls through to name matching.
     * The checks run in order and the first match wins, so "XAUUSD" gives 2, "USDJPY" gives 3, and
     * an unmatched name such as "EURUSD" gets the default of 5.
     */
    private int getSymbolDigits(String symbol) {
        if (marketWatchController != null) {
            try {
                java.lang.reflect.Method method = marketWatchController.getClass()
                        .getMethod("getDigitsForSymbol", String.class);
                Object result = method.invoke(marketWatchController, symbol);
                if (result instanceof Integer && ((Integer) result) > 0) {
                    return (Integer) result;
                }
            } catch (Exception e) {
                // Fall through to the fallback guessing below
            }
        }

        // A null symbol skips name matching and takes the default.
        if (symbol == null) return 5;
        String sym = symbol.toUpperCase();

        if (sym.contains("XAU") || sym.equals("GOLD")) return 2;
        if (sym.contains("XAG") || sym.equals("SILVER")) return 3;
        if (sym.contains("JPY")) return 3;
        if (sym.contains("BTC")) return 2;
        if (sym.contains("ETH")) return 2;
        if (sym.contains("DJ30") || sym.contains("SP500") || sym.contains("DAX")) return 2;
        if (sym.contains("NKD") || sym.contains("NAS")) return 2;
        if (sym.contains("OIL") || sym.contains("WTI") || sym.contains("BRENT")) return 2;
        if (sym.contains("SPX") || sym.contains("US30")) return 2;

        return 5;
    }

    /**
     * Called from the checkbox listener when the box becomes ticked. It rejects a non-positive
     * distance and a trade with no stop losses, unticking the box in both cases, and turns a
     * non-positive step into 1.0. On success it writes the settings onto the trade, clears the
     * activation latch, and starts a daemon timer that queues processTrailingStop on the JavaFX
     * thread every 500 ms from time zero.
     */
    private void startTrailingStop() {
        if (currentTrade == null) {
            return;
        }

        double trailingDistance = trailingDistanceSpinner.getValue();
        double trailingStep = trailingStepSpinner.getValue();

        if (trailingDistance <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input",
                    "Trailing distance must be greater than 0.");
            trailingStopCheckBox.setSelected(false);
            return;
        }

        if (trailingStep <= 0) {
            trailingStep = 1.0;
        }

        // Checks the trade's own stop-loss list, not the working list, because processTrailingStop
        // moves the levels found there. Entries added in the dialog but not yet applied do not
        // count.
        if (currentTrade.getPartialStopLosses() == null ||
                currentTrade.getPartialStopLosses().isEmpty()) {

            showAlert(Alert.AlertType.WARNING, "No Stop Losses",
                    "Please add at least one Stop Loss before enabling Trailing Stop.");
            trailingStopCheckBox.setSelected(false);
            return;
        }

        currentTrade.setTrailingStopEnabled(true);
        currentTrade.setTrailingDistance(trailingDistance);
        currentTrade.setTrailingStep(trailingStep);

        trailingActivated = false;

        // Copies that the timer task can capture, since trailingStep is reassigned above. Distance
        // and step are fixed for this run; changing the spinners afterwards has no effect until
        // the box is ticked again.
        double finalTrailingDistance = trailingDistance;
        double finalTrailingStep = trailingStep;

        trailingTimer = new Timer("TrailingStopMonitor", true);
        trailingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    processTrailingStop(finalTrailingDistance, finalTrailingStep);
                });
            }
        }, 0, 500);

        updateTrailingStatus("⏳ Monitoring...");

        System.out.println("✅ Trailing Stop started: " + trailingDistance +
                " pips, step: " + trailingStep);
    }

    /**
     * This also clears the trade's trailing flag when the checkbox is unselected, not just the timer.
     */
    private void stopTrailingStop() {
        // Cancelling and nulling the timer makes repeat calls harmless. setTrade, cleanup and the
        // checkbox listener all call this.
        if (trailingTimer != null) {
            trailingTimer.cancel();
            trailingTimer = null;
        }

        // While the box is still ticked, as during cleanup on a ticked dialog, the trade keeps its
        // trailing settings.
        if (currentTrade != null && (trailingStopCheckBox == null || !trailingStopCheckBox.isSelected())) {
            currentTrade.setTrailingStopEnabled(false);
        }

        trailingActivated = false;
        updateTrailingStatus("");

        System.out.println("⏹️ Trailing Stop stopped");
    }

    /**
     * One monitor tick, on the JavaFX thread. A BUY acts only when the price beats the best price
     * seen by at least the step in pips. Once profit from the open reaches the distance, or the
     * latch is set, the target is the price minus the distance, and all stops shift up by the gap
     * to the closest one, never down. Example: open 1.10000, distance 10, step 1, pip 0.0001,
     * closest SL 1.09500. A bid of 1.10120 gives 12 pips of movement and profit, so the target is
     * 1.10020 and every SL moves up 0.00520.
     */
    private void processTrailingStop(double trailingDistance, double trailingStep) {
        if (currentTrade == null || currentTrade.getPartialStopLosses() == null ||
                currentTrade.getPartialStopLosses().isEmpty()) {
            return;
        }

        double currentPrice = getCurrentMarketPrice();
        if (currentPrice <= 0) return;

        // Also writes this label, always at five decimals; the live timer overwrites it within 250
        // ms.
        if (currentPriceLabel != null) {
            currentPriceLabel.setText(String.format("%.5f", currentPrice));
        }

        double pipSize = getPipSize(currentTrade.getSymbol());
        String type = currentTrade.getType();

        // The closest stop (the highest for a BUY, the lowest otherwise) decides how far all
        // levels move. The nearest level therefore lands exactly on the target, and the others
        // keep their spacing.
        PartialTarget currentSL = getClosestStopLoss();
        if (currentSL == null) return;

        double sl = currentSL.getPriceLevel();

        if ("BUY".equalsIgnoreCase(type)) {

            if (currentPrice > highestPriceForBuy) {
                double movement = (currentPrice - highestPriceForBuy) / pipSize;

                if (movement >= trailingStep) {
                    double profit = (currentPrice - currentTrade.getOpenPrice()) / pipSize;

                    if (profit >= trailingDistance || trailingActivated) {
                        trailingActivated = true;

                        double newSL = currentPrice - (trailingDistance * pipSize);

                        if (newSL > sl) {
                            double moveAmount = newSL - sl;

                            moveAllStopLosses(moveAmount);

                            updateTrailingStatus(String.format("✅ Trailing active (+%.1f pips)", movement));

                            System.out.println("📈 Trailing SL moved up by " + (moveAmount / pipSize) + " pips");
                        }

                        // The best price advances only when the activation condition holds. Before
                        // activation, each tick still measures movement from the open price.
                        highestPriceForBuy = currentPrice;
                    }
                }
            }

        } else if ("SELL".equalsIgnoreCase(type)) {

            // Mirror of the BUY case, and types other than BUY and SELL are ignored. The target
            // sits above the price by the distance, and stops only move down, with a negative
            // moveAmount. Example: open 1.10000, distance 10, ask 1.09880 is 12 pips; the target
            // 1.09980, against a closest SL of 1.10500, moves every SL by -0.00520.
            if (currentPrice < lowestPriceForSell) {
                double movement = (lowestPriceForSell - currentPrice) / pipSize;

                if (movement >= trailingStep) {
                    double profit = (currentTrade.getOpenPrice() - currentPrice) / pipSize;

                    if (profit >= trailingDistance || trailingActivated) {
                        trailingActivated = true;

                        double newSL = currentPrice + (trailingDistance * pipSize);

                        if (newSL < sl) {
                            double moveAmount = newSL - sl;

                            moveAllStopLosses(moveAmount);
                            updateTrailingStatus(String.format("✅ Trailing active (+%.1f pips)", movement));

                            System.out.println("📉 Trailing SL moved down by " +
                                    Math.abs(moveAmount / pipSize) + " pips");
                        }

                        lowestPriceForSell = currentPrice;
                    }
                }
            }
        }
    }

    /**
     * Reads the trade's own list. For a BUY the stop nearest the market is the highest, for any
     * other type the lowest; the result is null when there are no stops.
     */
    private PartialTarget getClosestStopLoss() {
        if (currentTrade == null || currentTrade.getPartialStopLosses() == null ||
                currentTrade.getPartialStopLosses().isEmpty()) {
            return null;
        }

        List<PartialTarget> sls = currentTrade.getPartialStopLosses();

        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            return sls.stream()
                    .max(Comparator.comparingDouble(PartialTarget::getPriceLevel))
                    .orElse(null);
        } else {
            return sls.stream()
                    .min(Comparator.comparingDouble(PartialTarget::getPriceLevel))
                    .orElse(null);
        }
    }

    /**
     * This shifts the trade's own stop-loss entries and the working copies shown in the table,
     * which are separate objects that setTrade created with new.
     */
    private void moveAllStopLosses(double amount) {
        if (currentTrade == null || currentTrade.getPartialStopLosses() == null) {
            return;
        }

        // The same signed amount is added to every level, so the spacing between partial stops is
        // kept: levels 1.09500 and 1.09300 moved by 0.00520 become 1.10020 and 1.09820.
        for (PartialTarget sl : currentTrade.getPartialStopLosses()) {
            double newPrice = sl.getPriceLevel() + amount;
            sl.setPriceLevel(newPrice);
        }
        for (PartialTarget sl : workingSLList) {
            sl.setPriceLevel(sl.getPriceLevel() + amount);
        }

        // Needed for the distance column, whose values are computed on refresh rather than bound
        // to each price.
        slTableView.refresh();

        System.out.println("🔄 All Stop Losses moved by " + String.format("%.5f", amount));
    }

    private void updateTrailingStatus(String status) {
        if (trailingStatusLabel != null) {
            trailingStatusLabel.setText(status);
        }
    }

    /**
     * Returns the bid (index 0) for a BUY and the ask (index 1) for any other type. Without a
     * controller or a full quote, it falls back to the trade's stored current price. Any exception
     * gives 0, which callers treat as no price.
     */
    private double getCurrentMarketPrice() {
        try {
            if (marketWatchController != null && currentTrade != null) {
                double[] prices = marketWatchController.getPricesForSymbol(currentTrade.getSymbol());

                if (prices != null && prices.length >= 2) {
                    if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
                        return prices[0];
                    } else {
                        return prices[1];
                    }
                }
            }

            if (currentTrade == null) return 0;
            return currentTrade.getCurrentPrice();

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A one-off display used by setTrade, always at five decimals and without the profit colour
     * that the live updater adds.
     */
    private void updateCurrentPrice() {
        if (currentPriceLabel == null || currentTrade == null) return;

        double price = getCurrentMarketPrice();

        if (price > 0) {
            currentPriceLabel.setText(String.format("%.5f", price));
        } else {
            currentPriceLabel.setText("N/A");
        }
    }

    /**
     * Five- and three-digit symbols use a pip ten times the last digit, 0.0001 and 0.01. Other
     * digit counts use one unit of the last digit, so a 2-digit symbol gets 0.01.
     */
    private double getPipSize(String symbol) {
        int digits = getSymbolDigits(symbol);
        if (digits == 5) return 0.0001;
        if (digits == 3) return 0.01;
        return Math.pow(10, -digits);
    }

    /**
     * Returns the same flag as isChangesApplied.
     */
    public boolean wereChangesApplied() {
        return changesApplied;
    }

    /**
     * The total sums the working SL list and shows it against the trade volume. The list
     * listener calls this whenever the working list changes.
     */
    private void updateTotalSLVolumeLabel() {
        // Example: working SL volumes of 0.30 and 0.20 on a 1.00 lot trade show "Total SL Volume:
        // 0.50 / 1.00".
        if (currentTrade != null) {
            double totalSLVolume = workingSLList.stream()
                    .mapToDouble(PartialTarget::getVolumeToClose)
                    .sum();
            slTotalVolumeLabel.setText(String.format("Total SL Volume: %.2f / %.2f", totalSLVolume, currentTrade.getVolume()));
        } else {
            // This branch runs only when currentTrade is null, so the text always ends in 0.00.
            slTotalVolumeLabel.setText("Total SL Volume: 0.00 / " + (currentTrade != null ? String.format("%.2f", currentTrade.getVolume()) : "0.00"));
        }
    }

    /**
     * Same calculation as the SL total, over the working TP list, triggered by its own list
     * listener.
     */
    private void updateTotalTPVolumeLabel() {
        if (currentTrade != null) {
            double totalTPVolume = workingTPList.stream()
                    .mapToDouble(PartialTarget::getVolumeToClose)
                    .sum();
            tpTotalVolumeLabel.setText(String.format("Total TP Volume: %.2f / %.2f", totalTPVolume, currentTrade.getVolume()));
        } else {
            // Reached only with no trade, so this always shows 0.00 / 0.00.
            tpTotalVolumeLabel.setText("Total TP Volume: 0.00 / " + (currentTrade != null ? String.format("%.2f", currentTrade.getVolume()) : "0.00"));
        }
    }

    /**
     * Adds the spinner values as a new working SL after the positive-volume check and
     * validatePartialTarget, then re-sorts. The total label updates through the list listener
     * rather than a direct call, and the trade's own stops are untouched until apply.
     */
    @FXML
    private void handleAddSL() {
        if (currentTrade == null) return;

        double price = slPriceSpinner.getValue();
        double volume = slVolumeSpinner.getValue();

        if (volume <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "SL Volume must be greater than 0.");
            return;
        }

        if (!validatePartialTarget(price, volume, "SL")) {
            return;
        }

        workingSLList.add(new PartialTarget(price, volume));
        sortStopLosses();

        System.out.println("✅ Added SL to WORKING list: Price=" + price + ", Volume=" + volume);
        System.out.println("   Working SL count: " + workingSLList.size());
        System.out.println("   Original Trade SL count: " +
                (currentTrade.getPartialStopLosses() != null ? currentTrade.getPartialStopLosses().size() : 0));
    }

    /**
     * Edits the selected working entry in place through a modal form. The selected item is passed
     * to validatePartialTarget, so its old volume is left out of the sum. For example, editing a
     * 0.40 entry to 0.50 on a 1.00 trade whose total is 0.60 checks 0.20 + 0.50. A cancelled or
     * unparsable form returns null, and nothing changes.
     */
    @FXML
    private void handleEditSL() {
        if (currentTrade == null) return;
        PartialTarget selected = slTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an SL entry to edit.");
            return;
        }
        double[] result = showEditDialog("Edit Stop Loss", selected.getPriceLevel(), selected.getVolumeToClose(), "#dc3545");
        if (result != null) {
            double newPrice = result[0];
            double newVolume = result[1];
            if (newVolume <= 0) {
                showAlert(Alert.AlertType.ERROR, "Invalid Input", "Volume must be greater than 0.");
                return;
            }
            if (!validatePartialTarget(newPrice, newVolume, "SL", selected)) {
                return;
            }
            selected.setPriceLevel(newPrice);
            selected.setVolumeToClose(newVolume);
            sortStopLosses();
            // refresh recomputes the distance column, which is not bound to the entry's price.
            slTableView.refresh();
            updateTotalSLVolumeLabel();
            System.out.println("✅ Edited SL: Price=" + newPrice + ", Volume=" + newVolume);
        }
    }

    /**
     * Removes the entry by object from the working list; the list listener updates the total, and
     * the trade's own stops stay as they are until apply.
     */
    @FXML
    private void handleRemoveSL() {
        if (currentTrade == null) return;
        PartialTarget selected = slTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            workingSLList.remove(selected);
            System.out.println("✅ Removed SL from WORKING list");
            System.out.println("   Working SL count: " + workingSLList.size());
        } else {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select an SL entry to remove.");
        }
    }

    /**
     * Orders the working stops nearest the market first: descending for a BUY, whose stops lie
     * below the price, and ascending otherwise. applyWorkingCopiesToOriginalTrade takes index 0 as
     * the main SL, so after an add or edit this order decides which level that is.
     */
    private void sortStopLosses() {
        if (currentTrade != null && !workingSLList.isEmpty()) {
            if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
                FXCollections.sort(workingSLList, Comparator.comparingDouble(PartialTarget::getPriceLevel).reversed());
            } else {
                FXCollections.sort(workingSLList, Comparator.comparingDouble(PartialTarget::getPriceLevel));
            }
        }
    }

    /**
     * Mirror of handleAddSL, using the TP inputs, the TP direction rule and the working TP list.
     */
    @FXML
    private void handleAddTP() {
        if (currentTrade == null) return;

        double price = tpPriceSpinner.getValue();
        double volume = tpVolumeSpinner.getValue();

        if (volume <= 0) {
            showAlert(Alert.AlertType.ERROR, "Invalid Input", "TP Volume must be greater than 0.");
            return;
        }

        if (!validatePartialTarget(price, volume, "TP")) {
            return;
        }

        workingTPList.add(new PartialTarget(price, volume));
        sortTakeProfits();

        System.out.println("✅ Added TP to WORKING list: Price=" + price + ", Volume=" + volume);
        System.out.println("   Working TP count: " + workingTPList.size());
    }

    /**
     * Same flow as handleEditSL, using the TP list and the TP direction rule.
     */
    @FXML
    private void handleEditTP() {
        if (currentTrade == null) return;
        PartialTarget selected = tpTableView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select a TP entry to edit.");
            return;
        }
        double[] result = showEditDialog("Edit Take Profit", selected.getPriceLevel(), selected.getVolumeToClose(), "#28a745");
        if (result != null) {
            double newPrice = result[0];
            double newVolume = result[1];
            if (newVolume <= 0) {
                showAlert(Alert.AlertType.ERROR, "Invalid Input", "Volume must be greater than 0.");
                return;
            }
            if (!validatePartialTarget(newPrice, newVolume, "TP", selected)) {
                return;
            }
            selected.setPriceLevel(newPrice);
            selected.setVolumeToClose(newVolume);
            sortTakeProfits();
            tpTableView.refresh();
            updateTotalTPVolumeLabel();
            System.out.println("✅ Edited TP: Price=" + newPrice + ", Volume=" + newVolume);
        }
    }

    /**
     * Removes the selected entry from the working TP list only; the total updates through the list
     * listener.
     */
    @FXML
    private void handleRemoveTP() {
        if (currentTrade == null) return;
        PartialTarget selected = tpTableView.getSelectionModel().getSelectedItem();
        if (selected != null) {
            workingTPList.remove(selected);
            System.out.println("✅ Removed TP from WORKING list");
            System.out.println("   Working TP count: " + workingTPList.size());
        } else {
            showAlert(Alert.AlertType.WARNING, "No Selection", "Please select a TP entry to remove.");
        }
    }

    /**
     * Also nearest first: ascending for a BUY, whose targets lie above the price, and descending
     * otherwise. Index 0 becomes the main TP on apply.
     */
    private void sortTakeProfits() {
        if (currentTrade != null && !workingTPList.isEmpty()) {
            if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
                FXCollections.sort(workingTPList, Comparator.comparingDouble(PartialTarget::getPriceLevel));
            } else {
                FXCollections.sort(workingTPList, Comparator.comparingDouble(PartialTarget::getPriceLevel).reversed());
            }
        }
    }

    /**
     * Checks the direction against a reference price, then checks the volume cap. The reference is
     * the live side price, then the trade's stored current price, then the open price, each used
     * only when the earlier one is 0 or less. A BUY needs the SL below and the TP above the
     * reference, a SELL the reverse, and other types skip this check. A price equal to the
     * reference is rejected: a BUY at bid 1.10000 refuses an SL at 1.10000 and accepts 1.09990.
     */
    private boolean validatePartialTarget(double price, double volume, String type, PartialTarget item) {
        if (currentTrade == null) return false;

        double validationPrice = getCurrentMarketPrice();
        if (validationPrice <= 0) {
            validationPrice = currentTrade.getCurrentPrice();
        }
        if (validationPrice <= 0) {
            validationPrice = currentTrade.getOpenPrice();
        }

        if ("BUY".equalsIgnoreCase(currentTrade.getType())) {
            if ("SL".equals(type) && price >= validationPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price",
                        "For a BUY trade, Stop Loss price must be below the current market price (" +
                                String.format("%.5f", validationPrice) + ").");
                return false;
            }
            if ("TP".equals(type) && price <= validationPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price",
                        "For a BUY trade, Take Profit price must be above the current market price (" +
                                String.format("%.5f", validationPrice) + ").");
                return false;
            }
        } else if ("SELL".equalsIgnoreCase(currentTrade.getType())) {
            if ("SL".equals(type) && price <= validationPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price",
                        "For a SELL trade, Stop Loss price must be above the current market price (" +
                                String.format("%.5f", validationPrice) + ").");
                return false;
            }
            if ("TP".equals(type) && price >= validationPrice) {
                showAlert(Alert.AlertType.ERROR, "Invalid Price",
                        "For a SELL trade, Take Profit price must be below the current market price (" +
                                String.format("%.5f", validationPrice) + ").");
                return false;
            }
        }

        // Sums the other entries in the list. item is compared by identity, so the entry being
        // edited is left out, while a separate entry with equal values still counts.
        double currentTotalVolume = 0;
        if ("SL".equals(type)) {
            currentTotalVolume = workingSLList.stream()
                    .filter(sl -> sl != item)
                    .mapToDouble(PartialTarget::getVolumeToClose)
                    .sum();
        } else if ("TP".equals(type)) {
            currentTotalVolume = workingTPList.stream()
                    .filter(tp -> tp != item)
                    .mapToDouble(PartialTarget::getVolumeToClose)
                    .sum();
        }

        // The 0.00001 allowance absorbs floating-point sums; 0.1 + 0.2 evaluates to
        // 0.30000000000000004, so entries that exactly fill a trade could otherwise exceed it by a
        // hair. Example: 0.60 existing plus 0.50 new on a 1.00 trade is 1.10 and is refused.
        if (currentTotalVolume + volume > currentTrade.getVolume() + 0.00001) {
            showAlert(Alert.AlertType.ERROR, "Invalid Volume",
                    "Total partial " + type + " volume cannot exceed the trade's original volume (" +
                            String.format("%.2f", currentTrade.getVolume()) + "). " +
                            "Current sum: " + String.format("%.2f", currentTotalVolume) + ", " +
                            "Adding: " + String.format("%.2f", volume));
            return false;
        }
        return true;
    }

    /**
     * Overload for new entries. null matches no list element, so every existing entry is counted.
     */
    private boolean validatePartialTarget(double price, double volume, String type) {
        return validatePartialTarget(price, volume, type, null);
    }

    /**
     * Another apply path, with its own total checks and a 3-second timeout where handleApply uses
     * 5 seconds. The reply handler is registered before the request is sent, so a fast reply is
     * not missed. If the send fails, the button is restored at once. The timeout assumes success
     * only while it is still waiting and no error has arrived.
     */
    public void processApplyChanges() {
        if (currentTrade == null) {
            changesApplied = false;
            return;
        }

        double totalWorkingSL = workingSLList.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();
        double totalWorkingTP = workingTPList.stream().mapToDouble(PartialTarget::getVolumeToClose).sum();

        // Re-checks both working totals, with the same 0.00001 allowance as validatePartialTarget,
        // before anything is sent.
        if (totalWorkingSL > currentTrade.getVolume() + 0.00001) {
            showAlert(Alert.AlertType.ERROR, "Validation Error",
                    "Total Stop Loss partial volumes (" + String.format("%.2f", totalWorkingSL) +
                            ") exceed original trade volume (" + String.format("%.2f", currentTrade.getVolume()) + ").");
            changesApplied = false;
            return;
        }

        if (totalWorkingTP > currentTrade.getVolume() + 0.00001) {
            showAlert(Alert.AlertType.ERROR, "Validation Error",
                    "Total Take Profit partial volumes (" + String.format("%.2f", totalWorkingTP) +
                            ") exceed original trade volume (" + String.format("%.2f", currentTrade.getVolume()) + ").");
            changesApplied = false;
            return;
        }

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📤 APPLY CHANGES - Sending WORKING LISTS to Server");
        System.out.println("   Working SLs: " + workingSLList.size());
        System.out.println("   Working TPs: " + workingTPList.size());
        System.out.println("   Original Trade SLs: " +
                (currentTrade.getPartialStopLosses() != null ? currentTrade.getPartialStopLosses().size() : 0));
        System.out.println("═══════════════════════════════════════════════════════════════");

        // The button is disabled and labelled Validating... while the request is outstanding. The
        // send-failure branch and the error-reply handler restore it.
        if (applyButton != null) {
            applyButton.setDisable(true);
            applyButton.setText("Validating...");
        }

        // Reset before the handler is registered and the request is sent, so the timeout reads
        // only this attempt's outcome.
        serverErrorReceived = false;
        waitingForServerResponse = true;

        registerServerResponseHandler();

        boolean sent = sendModifyRequestToBroker();

        if (sent) {
            System.out.println("✅ Request sent, waiting for server response...");

            // A new daemon timer for each attempt. The task cancels its own timer, so the thread
            // ends after this single run.
            Timer timeoutTimer = new Timer(true);
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timeoutTimer.cancel();
                    Platform.runLater(() -> {
                        // On success this closes the dialog, and closing runs cleanup, which
                        // removes the reply handler.
                        if (waitingForServerResponse && !serverErrorReceived) {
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
            }, 3000);

        } else {
            if (applyButton != null) {
                applyButton.setDisable(false);
                applyButton.setText("Apply Changes");
            }

            showAlert(Alert.AlertType.ERROR, "Send Error",
                    "Failed to send modifications to server. Please try again.");

            changesApplied = false;
        }
    }


    /**
     * Replaces the trade's stop and target lists with fresh copies of the working entries, so
     * later dialog edits cannot change the trade. The main SL and TP become the first entry of
     * each list, or 0.0 when the list is empty. The trailing settings come from the checkbox and
     * spinners; an unticked box sets enabled to false and zeroes the distance and step. It runs
     * through Platform.runLater, from the reply handler or a timeout.
     */
    private void applyWorkingCopiesToOriginalTrade() {
        if (currentTrade == null) return;

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("✅ APPLYING WORKING COPIES TO ORIGINAL TRADE");
        System.out.println("═══════════════════════════════════════════════════════════════");

        currentTrade.getPartialStopLosses().clear();
        for (PartialTarget sl : workingSLList) {
            currentTrade.getPartialStopLosses().add(
                    new PartialTarget(sl.getPriceLevel(), sl.getVolumeToClose()));
        }

        currentTrade.getPartialTakeProfits().clear();
        for (PartialTarget tp : workingTPList) {
            currentTrade.getPartialTakeProfits().add(
                    new PartialTarget(tp.getPriceLevel(), tp.getVolumeToClose()));
        }

        // Index 0 follows the working list order, which the sort methods set when entries are
        // added or edited.
        if (!currentTrade.getPartialStopLosses().isEmpty()) {
            currentTrade.setSl(currentTrade.getPartialStopLosses().get(0).getPriceLevel());
        } else {
            currentTrade.setSl(0.0);
        }

        if (!currentTrade.getPartialTakeProfits().isEmpty()) {
            currentTrade.setTp(currentTrade.getPartialTakeProfits().get(0).getPriceLevel());
        } else {
            currentTrade.setTp(0.0);
        }

        if (trailingStopCheckBox != null && trailingStopCheckBox.isSelected()) {
            double trailingDistance = trailingDistanceSpinner.getValue();
            double trailingStep = trailingStepSpinner.getValue();

            currentTrade.setTrailingStopEnabled(true);
            currentTrade.setTrailingDistance(trailingDistance);
            currentTrade.setTrailingStep(trailingStep);

            System.out.println("   Trailing Stop ENABLED: Distance=" + trailingDistance +
                    ", Step=" + trailingStep);
        } else {
            currentTrade.setTrailingStopEnabled(false);
            currentTrade.setTrailingDistance(0.0);
            currentTrade.setTrailingStep(0.0);
        }

        System.out.println("   Original Trade now has:");
        System.out.println("   SLs: " + currentTrade.getPartialStopLosses().size());
        System.out.println("   TPs: " + currentTrade.getPartialTakeProfits().size());
        System.out.println("   Main SL: " + currentTrade.getSl());
        System.out.println("   Main TP: " + currentTrade.getTp());
        System.out.println("═══════════════════════════════════════════════════════════════");
    }

    /**
     * Replaces any earlier handler with one that matches incoming socket messages by substring. A
     * TRADE_MODIFY_ERROR sets the error flag, stops waiting, and shows the server's message with
     * the ticket in the header. A TRADE_MODIFY_ACK with SUCCESS status stops waiting, applies the
     * working copies and closes the dialog. The handler writes the volatile flags directly and
     * queues all UI work with Platform.runLater, so it can be called from another thread. Other
     * messages are only logged.
     */
    private void registerServerResponseHandler() {
        unregisterServerResponseHandler();
        try {
            serverResponseHandler = message -> {
                try {
                    // The log shows at most the first 100 characters; Math.min avoids an exception
                    // on shorter messages.
                    System.out.println("📨 ModifyDialog received message: " +
                            message.substring(0, Math.min(100, message.length())) + "...");

                    // Check for TRADE_MODIFY_ERROR
                    if (message.contains("\"type\":\"TRADE_MODIFY_ERROR\"")) {
                        System.out.println("🔴 TRADE_MODIFY_ERROR detected!");

                        // Both flags are set before the alert is queued, so a timeout firing in
                        // the meantime sees the error and does not apply.
                        serverErrorReceived = true;
                        waitingForServerResponse = false;

                        String errorMsg = extractJsonField(message, "message");
                        String ticket = extractJsonField(message, "ticket");

                        System.err.println("═══════════════════════════════════════════════════════════════");
                        System.err.println("❌ SERVER REJECTED MODIFICATION:");
                        System.err.println("   Ticket: " + ticket);
                        System.err.println("   Error: " + errorMsg);
                        System.err.println("═══════════════════════════════════════════════════════════════");

                        final String finalErrorMsg = errorMsg;
                        final String finalTicket = ticket;

                        Platform.runLater(() -> {
                            System.out.println("🔔 Showing error alert on JavaFX thread...");

                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }

                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Modification Rejected");
                            alert.setHeaderText("Cannot Modify Trade" +
                                    (finalTicket != null ? " #" + finalTicket : ""));
                            alert.setContentText(finalErrorMsg != null ? finalErrorMsg :
                                    "Server rejected the modification");

                            // Giving the alert this dialog's window as owner ties it to the
                            // dialog.
                            if (symbolLabel != null && symbolLabel.getScene() != null) {
                                alert.initOwner(symbolLabel.getScene().getWindow());
                            }

                            System.out.println("🔔 Alert created, showing...");
                            alert.showAndWait();
                            System.out.println("🔔 Alert closed by user");
                        });
                    }

                    // Both substrings must appear exactly as written, with no space after the
                    // colons, for a reply to count as success.
                    if (message.contains("\"type\":\"TRADE_MODIFY_ACK\"") &&
                            message.contains("\"status\":\"SUCCESS\"")) {

                        serverErrorReceived = false;
                        waitingForServerResponse = false;

                        System.out.println("✅ SERVER CONFIRMED SUCCESS");

                        Platform.runLater(() -> {
                            applyWorkingCopiesToOriginalTrade();
                            changesApplied = true;
                            closeDialogWindow();
                        });
                    }

                } catch (Exception e) {
                    System.err.println("⚠️ Error processing server response: " + e.getMessage());
                }
            };

            // If no client instance exists, registration is skipped, and the send that follows
            // returns false and restores the button.
            BrokerWebSocketClient client = BrokerWebSocketClient.getInstance();
            if (client != null) {
                client.addMessageHandler(serverResponseHandler);
                System.out.println("✅ Registered server response handler");
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not register server response handler: " + e.getMessage());
        }
    }

    /**
     * Finds the first "name": key anywhere in the text and reads its value without a JSON parser.
     * A quoted value ends at the next double quote, a literal null gives null, and any other value
     * runs to the next comma, closing bracket or whitespace. For {"message":"Bad
     * SL","ticket":12345}, message gives Bad SL and ticket gives 12345. A missing key or any
     * exception gives null.
     */
    private String extractJsonField(String json, String fieldName) {
        try {
            String searchKey = "\"" + fieldName + "\":";
            int startIndex = json.indexOf(searchKey);
            if (startIndex == -1) return null;

            startIndex += searchKey.length();

            // Skips whitespace after the colon, so "ticket": 12345 reads the same as
            // "ticket":12345.
            while (startIndex < json.length() && Character.isWhitespace(json.charAt(startIndex))) {
                startIndex++;
            }

            if (startIndex >= json.length()) return null;

            if (json.charAt(startIndex) == '"') {
                startIndex++;
                int endIndex = json.indexOf('"', startIndex);
                if (endIndex == -1) return null;
                return json.substring(startIndex, endIndex);
            } else if (json.charAt(startIndex) == 'n' && json.substring(startIndex).startsWith("null")) {
                return null;
            } else {
                int endIndex = startIndex;
                while (endIndex < json.length()) {
                    char c = json.charAt(endIndex);
                    if (c == ',' || c == '}' || c == ']' || Character.isWhitespace(c)) {
                        break;
                    }
                    endIndex++;
                }
                return json.substring(startIndex, endIndex);
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Builds the TRADE_MODIFY_REQUEST and hands it to the socket client. It returns false without
     * sending when there is no client or the client is not connected, and returns false on any
     * exception. Stops and targets come from the working lists, and trailing values come from the
     * UI, with 10.0 and 1.0 used when the spinners are absent.
     */
    private boolean sendModifyRequestToBroker() {
        try {
            BrokerWebSocketClient client = BrokerWebSocketClient.getInstance();
            if (client == null) {
                System.err.println("❌ IntegrationClient instance is null");
                return false;
            }

            if (!client.isConnected()) {
                System.err.println("❌ Not connected to Server");
                return false;
            }

            // LinkedHashMap keeps keys in insertion order, so the fields are handed over in the
            // order they are put here.
            Map<String, Object> message = new LinkedHashMap<>();

            message.put("type", "TRADE_MODIFY_REQUEST");
            message.put("ticket", currentTrade.getTicket());
            message.put("accountNumber", getAccountNumber());
            message.put("symbol", currentTrade.getSymbol());
            message.put("tradeType", currentTrade.getType());
            message.put("volume", currentTrade.getVolume());
            message.put("openPrice", currentTrade.getOpenPrice());

            // Sorts a copy, nearest first like sortStopLosses and sortTakeProfits, so the working
            // lists and tables keep their own order.
            List<PartialTarget> sortedSLs = new ArrayList<>(workingSLList);
            boolean isBuy = "BUY".equalsIgnoreCase(currentTrade.getType());

            sortedSLs.sort((a, b) -> isBuy ?
                    Double.compare(b.getPriceLevel(), a.getPriceLevel()) :
                    Double.compare(a.getPriceLevel(), b.getPriceLevel()));

            List<Map<String, Object>> slList = new ArrayList<>();
            for (PartialTarget sl : sortedSLs) {
                Map<String, Object> slItem = new LinkedHashMap<>();
                slItem.put("price", sl.getPriceLevel());
                slItem.put("volume", sl.getVolumeToClose());
                slList.add(slItem);
            }
            message.put("stopLosses", slList);

            List<PartialTarget> sortedTPs = new ArrayList<>(workingTPList);
            sortedTPs.sort((a, b) -> isBuy ?
                    Double.compare(a.getPriceLevel(), b.getPriceLevel()) :
                    Double.compare(b.getPriceLevel(), a.getPriceLevel()));

            List<Map<String, Object>> tpList = new ArrayList<>();
            for (PartialTarget tp : sortedTPs) {
                Map<String, Object> tpItem = new LinkedHashMap<>();
                tpItem.put("price", tp.getPriceLevel());
                tpItem.put("volume", tp.getVolumeToClose());
                tpList.add(tpItem);
            }
            message.put("takeProfits", tpList);

            // The checkbox, not the trade's flag, decides trailingEnabled here. The log line below
            // prints the trade's flag, which handleApply sets just before sending.
            message.put("trailingEnabled", trailingStopCheckBox != null && trailingStopCheckBox.isSelected());
            message.put("trailingDistance", trailingDistanceSpinner != null ?
                    trailingDistanceSpinner.getValue() : 10.0);
            message.put("trailingStep", trailingStepSpinner != null ?
                    trailingStepSpinner.getValue() : 1.0);

            message.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📤 TRADE_MODIFY_REQUEST sending to Broker Admin");
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("   Symbol: " + currentTrade.getSymbol());
            System.out.println("   SL entries: " + slList.size());
            System.out.println("   TP entries: " + tpList.size());
            System.out.println("   Trailing: " + currentTrade.isTrailingStopEnabled());
            System.out.println("═══════════════════════════════════════════════════════════════");

            boolean sent = client.sendMessage(message);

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
     * Asks the bottom tabs controller, by reflection, for getCurrentAccountNumber. A null, empty
     * or failed result gives the literal UNKNOWN, which is then sent as the account.
     */
    private String getAccountNumber() {
        try {
            BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
            if (controller != null) {
                try {
                    Method method = controller.getClass().getMethod("getCurrentAccountNumber");
                    String account = (String) method.invoke(controller);
                    if (account != null && !account.isEmpty()) {
                        return account;
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return "UNKNOWN";
    }

    /**
     * Shows a modal OK/Cancel form, prefilled with the entry's price at the symbol's digits and
     * its volume, plus the market price when one is available. OK returns {price, volume}, reading
     * commas as decimal points. Cancel, closing the window, or unparsable text returns null, and
     * unparsable text first shows an error alert; callers treat all three cases as no change.
     */
    private double[] showEditDialog(String title, double currentPrice, double currentVolume, String color) {
        Dialog<double[]> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(null);

        if (symbolLabel != null && symbolLabel.getScene() != null && symbolLabel.getScene().getWindow() != null) {
            dialog.initOwner(symbolLabel.getScene().getWindow());
        }

        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, cancelButtonType);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));

        Label lblTitle = new Label(title);
        lblTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
        grid.add(lblTitle, 0, 0, 2, 1);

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
                Label priceInfoLabel = new Label("Current Market Price: " +
                        formatPrice(marketPrice, currentTrade.getSymbol()));
                priceInfoLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #666;");
                grid.add(priceInfoLabel, 0, 3, 2, 1);
            }
        }

        dialog.getDialogPane().setContent(grid);

        // Queued so that the focus request runs once showAndWait has put the dialog on screen.
        Platform.runLater(() -> priceField.requestFocus());

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                try {
                    double price = Double.parseDouble(priceField.getText().replace(",", "."));
                    double volume = Double.parseDouble(volumeField.getText().replace(",", "."));
                    return new double[]{price, volume};
                } catch (NumberFormatException e) {
                    showAlert(Alert.AlertType.ERROR, "Invalid Input", "Please enter valid numbers.");
                    return null;
                }
            }
            return null;
        });

        Optional<double[]> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Blocks until dismissed. The owner is the window of symbolLabel or, failing that, of the SL
     * table; when neither is showing, the alert has no owner.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        if (symbolLabel != null && symbolLabel.getScene() != null &&
                symbolLabel.getScene().getWindow() != null) {
            alert.initOwner(symbolLabel.getScene().getWindow());
        } else if (slTableView != null && slTableView.getScene() != null &&
                slTableView.getScene().getWindow() != null) {
            alert.initOwner(slTableView.getScene().getWindow());
        }

        alert.showAndWait();
    }

    /**
     * Stops both timers and removes the reply handler; each step checks its own state, so running
     * this twice does no harm. Because stopTrailingStop clears the trade's trailing flag only when
     * the box is unticked, a ticked box leaves the trailing settings on the trade after the dialog
     * closes, which the block below reports.
     */
    public void cleanup() {
        stopTrailingStop();
        stopLivePriceUpdates();
        unregisterServerResponseHandler();

        if (currentTrade != null && currentTrade.isTrailingStopEnabled()) {
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("⚠️ TRAILING STOP SETTINGS SAVED TO TRADE");
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("   Trailing Enabled: " + currentTrade.isTrailingStopEnabled());
            System.out.println("   Distance: " + currentTrade.getTrailingDistance() + " pips");
            System.out.println("   Step: " + currentTrade.getTrailingStep() + " pips");
            System.out.println("   ℹ️ Trailing should be monitored by BottomTabsAreaController");
            System.out.println("═══════════════════════════════════════════════════════════════");
        }

        System.out.println("📋 ModifyTradeDialog: Cleanup complete");
    }


    /**
     * Runs before every new registration and during cleanup, so that at most one handler from this
     * dialog stays attached to the client.
     */
    private void unregisterServerResponseHandler() {
        try {
            if (serverResponseHandler != null) {
                BrokerWebSocketClient client = BrokerWebSocketClient.getInstance();
                if (client != null) {
                    client.removeMessageHandler(serverResponseHandler);
                    System.out.println("✅ Unregistered server response handler");
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Could not unregister handler: " + e.getMessage());
        }
        // Cleared even when removal fails, so the next registration starts from an empty field.
        serverResponseHandler = null;
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Only pending orders can be deleted here. After the user confirms with OK, a successful send
     * removes the order from the bottom tabs table straight away and closes the dialog, without
     * waiting for a server reply. A failed send shows an error and keeps the dialog open.
     */
    @FXML
    private void handleDeleteOrder() {
        if (currentTrade == null) {
            showAlert(Alert.AlertType.ERROR, "Error", "No trade selected");
            return;
        }

        if (!currentTrade.isPending()) {
            showAlert(Alert.AlertType.WARNING, "Not Allowed",
                    "Cannot delete active trades. Use Close Order instead.");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete Pending Order");
        confirm.setHeaderText("Delete Pending Order #" + currentTrade.getTicket() + "?");
        confirm.setContentText("Are you sure you want to delete this pending order?\n\n" +
                "Symbol: " + currentTrade.getSymbol() + "\n" +
                "Type: " + currentTrade.getType() + "\n" +
                "Volume: " + currentTrade.getVolume() + "\n" +
                "Price: " + currentTrade.getOpenPrice());

        if (symbolLabel != null && symbolLabel.getScene() != null) {
            confirm.initOwner(symbolLabel.getScene().getWindow());
        }

        Optional<ButtonType> result = confirm.showAndWait();

        // Any button other than OK, or closing the confirmation, leaves the order alone.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            boolean sent = sendDeletePendingOrderRequest();

            if (sent) {
                System.out.println("✅ Pending order delete request sent: " + currentTrade.getTicket());

                BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                if (controller != null) {
                    controller.removePendingOrder(currentTrade.getTicket());
                }

                closeDialogWindow();
            } else {
                showAlert(Alert.AlertType.ERROR, "Delete Failed",
                        "Failed to delete pending order. Please try again.");
            }
        }
    }

    /**
     * Builds a PENDING_ORDER_DELETE message with the ticket, symbol, account and a millisecond
     * timestamp. It returns false when there is no client instance or sending throws; otherwise it
     * returns whatever sendMessage reports.
     */
    private boolean sendDeletePendingOrderRequest() {
        try {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", "PENDING_ORDER_DELETE");
            message.put("ticket", currentTrade.getTicket());
            message.put("symbol", currentTrade.getSymbol());
            message.put("accountNumber", getAccountNumber());
            message.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📤 Sending PENDING_ORDER_DELETE to Broker Admin");
            System.out.println("   Ticket: " + currentTrade.getTicket());
            System.out.println("═══════════════════════════════════════════════════════════════");

            BrokerWebSocketClient client = BrokerWebSocketClient.getInstance();
            if (client == null) {
                System.err.println("❌ IntegrationClient instance is null");
                return false;
            }

            boolean sent = client.sendMessage(message);
            return sent;

        } catch (Exception e) {
            System.err.println("❌ Error sending delete request: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Apply button handler. It writes the trailing checkbox and spinner values onto the trade,
     * disables the button, registers the reply handler, sends the request and arms a 5-second
     * timeout. A handled reply clears waitingForServerResponse, so the timeout then does nothing.
     * With no reply, the timeout re-enables the button, applies the working copies, refreshes the
     * trades table and closes the dialog.
     */
    @FXML
    private void handleApply() {
        if (currentTrade == null) {
            showAlert(Alert.AlertType.ERROR, "Error", "No trade selected");
            return;
        }

        if (applyButton != null) {
            applyButton.setDisable(true);
            applyButton.setText("Validating...");
        }

        serverErrorReceived = false;
        waitingForServerResponse = true;

        registerServerResponseHandler();

        // Written before sending, so the trade's trailing flag, which sendModifyRequestToBroker
        // logs, matches the checkbox. The stop and target lists are copied onto the trade only
        // after success.
        if (trailingStopCheckBox != null) {
            currentTrade.setTrailingStopEnabled(trailingStopCheckBox.isSelected());

            if (trailingDistanceSpinner != null && trailingDistanceSpinner.getValue() != null) {
                currentTrade.setTrailingDistance(trailingDistanceSpinner.getValue());
            }

            if (trailingStepSpinner != null && trailingStepSpinner.getValue() != null) {
                currentTrade.setTrailingStep(trailingStepSpinner.getValue());
            }
        }

        boolean sent = sendModifyRequestToBroker();

        if (sent) {
            System.out.println("✅ TRADE_MODIFY_REQUEST sent, waiting for server response...");

            Timer timeoutTimer = new Timer(true);
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timeoutTimer.cancel();
                    Platform.runLater(() -> {
                        // Still waiting means neither an error nor an acknowledgement was handled
                        // within the 5 seconds.
                        if (waitingForServerResponse) {
                            waitingForServerResponse = false;

                            if (applyButton != null) {
                                applyButton.setDisable(false);
                                applyButton.setText("Apply Changes");
                            }

                            if (!serverErrorReceived) {
                                System.out.println("⏱️ Timeout - no error received, assuming success");
                                changesApplied = true;

                                applyWorkingCopiesToOriginalTrade();

                                // Asks the bottom tabs controller to refresh its trades table
                                // after the trade was updated; the acknowledgement path closes
                                // without this call.
                                BottomTabsAreaController controller = BottomTabsAreaController.getInstance();
                                if (controller != null) {
                                    controller.refreshTradesTable();
                                }

                                closeDialogWindow();
                            }
                        }
                    });
                }
            }, 5000);

        } else {
            if (applyButton != null) {
                applyButton.setDisable(false);
                applyButton.setText("Apply Changes");
            }
            showAlert(Alert.AlertType.ERROR, "Apply Failed",
                    "Failed to send modifications to server. Please try again.");
        }
    }

    /**
     * Cancelling drops the working lists. Anything already written to the trade directly, such as
     * trailing settings and stop moves by the monitor, stays.
     */
    @FXML
    private void handleCancel() {
        closeDialogWindow();
    }

    /**
     * cleanup runs first, so timers and the reply handler stop even when no stage is found to
     * close. The window of symbolLabel's scene is cast to Stage to close it.
     */
    private void closeDialogWindow() {
        cleanup();

        if (dialogStage != null) {
            dialogStage.close();
        } else if (symbolLabel != null && symbolLabel.getScene() != null) {
            Stage stage = (Stage) symbolLabel.getScene().getWindow();
            if (stage != null) {
                stage.close();
            }
        }
    }

    /**
     * setManaged(false) together with setVisible(false) also frees the button's layout space.
     * Nothing changes until both the button and a trade exist, so this has an effect only after
     * setTrade.
     */
    public void updateDeleteButtonVisibility() {
        if (deleteOrderButton != null && currentTrade != null) {
            boolean isPending = currentTrade.isPending();
            deleteOrderButton.setVisible(isPending);
            deleteOrderButton.setManaged(isPending);
        }
    }

    /**
     * Returns the same flag as wereChangesApplied.
     */
    public boolean isChangesApplied() {
        return changesApplied;
    }
}
