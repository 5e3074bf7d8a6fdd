/*
 * A compact one-click trading bar: a SELL box showing the bid, a volume spinner, and a BUY box
 * showing the ask, laid out left to right. A 500 ms timeline polls the chart controller for bid
 * and ask and passes them to updatePriceDisplay. That method tints each box by the direction of
 * its last price change, clears the tint two minutes later, and splits each price into a large and
 * a small label. A SELL or BUY click reads the volume text and the matching price, checks them,
 * and reaches the integration manager by reflection: it first tests availability, then builds an
 * order map and passes it to sendTradeExecution(Map). Success flashes the box green; any failure
 * opens an error dialog. cleanup stops the poller and the colour timers and makes later updates
 * return early.
 */
package com.zalronix.chart.simple;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Simple One-Click Panel with Broker Integration
 * Uses fixed color logic and sends orders via TradingIntegrationManager
 */
public class SimpleOneClickPanel extends HBox {

    /**
     * Source of bid, ask and symbol. It is null after the no-argument constructor until
     * setChartController runs; until then polling skips its work and both order buttons end in an
     * error dialog.
     */
    private SimpleChartController chartController;

    // UI Components
    private TextField volumeField;
    /**
     * Each price is shown as two adjacent labels, a large leading part and a trailing part, filled
     * from the two-element array returned by formatPriceForDisplay.
     */
    private Label sellBigPriceLabel, sellSmallPriceLabel;
    private Label buyBigPriceLabel, buySmallPriceLabel;
    private Button sellButton, buyButton;
    /**
     * The coloured containers whose inline background is swapped by the direction logic, the
     * two-minute reset timers and the green order flash.
     */
    private VBox sellBox, buyBox;

    // Settings
    private double defaultVolume = 0.01;
    
    // Color logic state
    private double lastBid = 0;
    /**
     * Together with lastBid, holds the quote from the previous display update. Zero means no quote
     * has been seen yet, so the first update only writes the labels and never colours a box.
     */
    private double lastAsk = 0;
    /**
     * Cleared only by cleanup and set again by show; while false, updatePriceDisplay returns at
     * once and the polling tick skips the controller.
     */
    private boolean isActive = true;
    /**
     * The single polling timeline, kept so setChartController and cleanup can stop it before a new
     * one starts or the panel is discarded.
     */
    private Timeline priceUpdater;
    
    // Color reset timers (2 minutes = 120 seconds)
    private Timeline bidColorResetTimer;
    /**
     * One reset timer per side, replaced on each direction change so only the latest change
     * decides when that side returns to neutral.
     */
    private Timeline askColorResetTimer;
    
    // Fixed color constants
    private static final String NEUTRAL_COLOR = "#424242";
    private static final String PRICE_UP_COLOR = "#1976D2";    // Blue - price went up
    private static final String PRICE_DOWN_COLOR = "#C62828";  // Darker Red - price went down
    private static final String PANEL_BG = "rgba(255, 255, 255, 0.95)";
    
    // Color duration: 2 minutes
    private static final long COLOR_DURATION_MS = 120000;
    
    // Store CURRENT colors for proper state management
    private String currentSellColor = NEUTRAL_COLOR;
    /**
     * The colour each box should show when it is not flashing. showQuickConfirmation reads these
     * when its flash ends, so a confirmation restores the current direction tint rather than a
     * fixed colour.
     */
    private String currentBuyColor = NEUTRAL_COLOR;

    /**
     * Builds the UI only; no polling starts until setChartController supplies a controller.
     */
    public SimpleOneClickPanel() {
        initializePanel();
    }

    /**
     * The layout is built before polling starts, so the first tick finds the labels and boxes
     * already created.
     */
    public SimpleOneClickPanel(SimpleChartController controller) {
        this.chartController = controller;
        initializePanel();
        startPriceUpdater();
    }

    /**
     * Stopping the previous timeline first keeps a single poller running; otherwise each call
     * would add another timeline updating the same labels.
     */
    public void setChartController(SimpleChartController controller) {
        this.chartController = controller;
        if (priceUpdater != null) {
            priceUpdater.stop();
        }
        startPriceUpdater();
    }

    /**
     * The three create calls each append to this HBox, so their order fixes the left-to-right
     * order: sell, volume, buy.
     */
    private void initializePanel() {
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(0);
        setPadding(new Insets(2));
        setStyle(
                "-fx-background-color: " + PANEL_BG + ";" +
                        "-fx-background-radius: 3;" +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);"
        );

        createSellSection();
        createVolumeSection();
        createBuySection();
    }

    private void createSellSection() {
        sellBox = new VBox(2);
        sellBox.setAlignment(Pos.CENTER);
        sellBox.setPrefWidth(110);
        sellBox.setMaxWidth(110);
        // Every setStyle call replaces the whole inline style, so the padding is repeated wherever
        // the background colour is changed later.
        sellBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");

        sellButton = new Button("SELL");
        sellButton.setPrefSize(104, 18);
        sellButton.setMaxSize(104, 18);
        // The button sits on the coloured box with a translucent dark overlay, so the box tint
        // shows through it; hovering raises the overlay alpha from 0.2 to 0.3.
        sellButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.2);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-size: 10px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2;" +
                        "-fx-cursor: hand;"
        );

        // A click goes straight to order submission, with no confirmation dialog in between.
        sellButton.setOnAction(e -> executeSell());

        // The hover styles repeat the full declaration list because setStyle replaces rather than
        // merges, so any change to the base style must be copied into both handlers.
        sellButton.setOnMouseEntered(e -> sellButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.3);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-size: 10px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2;" +
                        "-fx-cursor: hand;"
        ));

        sellButton.setOnMouseExited(e -> sellButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.2);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-size: 10px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2;" +
                        "-fx-cursor: hand;"
        ));

        // Placeholder text until the first poll writes a formatted bid.
        sellBigPriceLabel = new Label("0.00");
        sellBigPriceLabel.setStyle("-fx-text-fill: white;-fx-font-size: 18px;-fx-font-weight: bold;-fx-padding: 0;");
        sellBigPriceLabel.setAlignment(Pos.CENTER);

        // Starts empty; for prices below 100 the formatter puts the trailing digits here.
        sellSmallPriceLabel = new Label("");
        sellSmallPriceLabel.setStyle("-fx-text-fill: rgba(255,255,255,0.9);-fx-font-size: 18px;-fx-font-weight: bold;-fx-padding: 0;");
        sellSmallPriceLabel.setAlignment(Pos.CENTER);

        // Zero spacing lets the two labels read as one number.
        HBox sellPriceRow = new HBox(0);
        sellPriceRow.setAlignment(Pos.CENTER);
        sellPriceRow.getChildren().addAll(sellBigPriceLabel, sellSmallPriceLabel);

        sellBox.getChildren().addAll(sellButton, sellPriceRow);
        getChildren().add(sellBox);
    }

    /**
     * Builds the volume spinner: a text field plus up and down arrows that step the volume by
     * 0.01, either once per click or repeatedly while held.
     */
    private void createVolumeSection() {
        HBox volumeBox = new HBox(0);
        volumeBox.setAlignment(Pos.CENTER);
        volumeBox.setPrefWidth(78);
        volumeBox.setStyle("-fx-background-color: #F5F5F5;-fx-padding: 3;");

        // Track timers and skip flags
        final Timeline[] upTimer = {null};
        // One-element arrays act as mutable locals, because lambdas may only capture effectively
        // final variables. They let the press, release, exit and action handlers of one arrow
        // share its repeat timer and skip flag.
        final Timeline[] downTimer = {null};
        final boolean[] upSkipNextClick = {false};
        final boolean[] downSkipNextClick = {false};

        // Locale.ROOT forces a dot as the decimal separator, so the text always parses back with
        // Double.parseDouble; 0.01 shows as "0.01" whatever the system locale.
        volumeField = new TextField(String.format(Locale.ROOT, "%.2f", defaultVolume));
        volumeField.setPrefSize(56, 38);
        volumeField.setMaxSize(56, 38);
        volumeField.setAlignment(Pos.CENTER);
        volumeField.setStyle("-fx-background-color: white;" +
                "-fx-border-color: #BDBDBD;" +
                "-fx-border-width: 1;" +
                "-fx-font-size: 11px;" +
                "-fx-font-weight: bold;");

        // Keeps defaultVolume in step with typed text. Text that does not parse, such as an empty
        // field, leaves the last valid value in place. Text set by the arrow steps also passes
        // through here and parses back to the same value.
        volumeField.textProperty().addListener((obs, oldVal, newVal) -> {
            try {
                defaultVolume = Double.parseDouble(newVal);
            } catch (NumberFormatException e) {
                // Ignore
            }
        });

        VBox arrowBox = new VBox(1);
        arrowBox.setAlignment(Pos.CENTER);

        Button upArrow = new Button("▲");
        upArrow.setPrefSize(16, 18);
        upArrow.setMaxSize(16, 18);
        upArrow.setStyle(
                "-fx-background-color: #E0E0E0;" +
                        "-fx-text-fill: #333333;" +
                        "-fx-font-size: 7px;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2 2 0 0;" +
                        "-fx-cursor: hand;" +
                        "-fx-padding: 0;"
        );

        // Skip the click that follows a press, which already changed the volume
        upArrow.setOnAction(e -> {
            if (upSkipNextClick[0]) {
                upSkipNextClick[0] = false;
                return;
            }
            increaseVolume();
        });

        // A press steps once right away, then starts a repeating timeline that steps once per 100
        // ms cycle after a 300 ms delay, for as long as the button is held. The skip flag stops
        // the click fired on release from adding one extra step.
        upArrow.setOnMousePressed(e -> {
            upSkipNextClick[0] = true;
            increaseVolume();

            upTimer[0] = new Timeline(new KeyFrame(
                    Duration.millis(100),
                    event -> increaseVolume()
            ));
            upTimer[0].setCycleCount(Timeline.INDEFINITE);
            upTimer[0].setDelay(Duration.millis(300));
            upTimer[0].play();
        });

        // Releasing ends auto-repeat; nulling the reference turns a later exit event into a no-op.
        upArrow.setOnMouseReleased(e -> {
            if (upTimer[0] != null) {
                upTimer[0].stop();
                upTimer[0] = null;
            }
        });

        // Moving the pointer off the arrow while it is held also stops repeating, so the volume
        // stops changing as soon as the pointer leaves.
        upArrow.setOnMouseExited(e -> {
            if (upTimer[0] != null) {
                upTimer[0].stop();
                upTimer[0] = null;
            }
        });

        Button downArrow = new Button("▼");
        downArrow.setPrefSize(16, 18);
        downArrow.setMaxSize(16, 18);
        downArrow.setStyle(
                "-fx-background-color: #E0E0E0;" +
                        "-fx-text-fill: #333333;" +
                        "-fx-font-size: 7px;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 0 0 2 2;" +
                        "-fx-cursor: hand;" +
                        "-fx-padding: 0;"
        );

        // Skip the click that follows a press, which already changed the volume
        downArrow.setOnAction(e -> {
            if (downSkipNextClick[0]) {
                downSkipNextClick[0] = false;
                return;
            }
            decreaseVolume();
        });

        // Mirrors the up arrow: one immediate step down, then repeated steps after the delay.
        // decreaseVolume itself refuses to go below 0.01, so holding the button simply stops at
        // the floor.
        downArrow.setOnMousePressed(e -> {
            downSkipNextClick[0] = true;
            decreaseVolume();

            downTimer[0] = new Timeline(new KeyFrame(
                    Duration.millis(100),
                    event -> decreaseVolume()
            ));
            downTimer[0].setCycleCount(Timeline.INDEFINITE);
            downTimer[0].setDelay(Duration.millis(300));
            downTimer[0].play();
        });

        // Same stop-and-clear as the up arrow, so only the pressed arrow's own timer is affected.
        downArrow.setOnMouseReleased(e -> {
            if (downTimer[0] != null) {
                downTimer[0].stop();
                downTimer[0] = null;
            }
        });

        downArrow.setOnMouseExited(e -> {
            if (downTimer[0] != null) {
                downTimer[0].stop();
                downTimer[0] = null;
            }
        });

        // The up arrow sits above the down arrow, to the right of the field.
        arrowBox.getChildren().addAll(upArrow, downArrow);
        volumeBox.getChildren().addAll(volumeField, arrowBox);
        getChildren().add(volumeBox);
    }

    /**
     * Mirror of the sell section, wired to executeBuy and coloured later by ask movements rather
     * than bid movements.
     */
    private void createBuySection() {
        buyBox = new VBox(2);
        buyBox.setAlignment(Pos.CENTER);
        buyBox.setPrefWidth(110);
        buyBox.setMaxWidth(110);
        buyBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");

        buyButton = new Button("BUY");
        buyButton.setPrefSize(104, 18);
        buyButton.setMaxSize(104, 18);
        buyButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.2);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-size: 10px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2;" +
                        "-fx-cursor: hand;"
        );

        buyButton.setOnAction(e -> executeBuy());

        buyButton.setOnMouseEntered(e -> buyButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.3);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-size: 10px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2;" +
                        "-fx-cursor: hand;"
        ));

        buyButton.setOnMouseExited(e -> buyButton.setStyle(
                "-fx-background-color: rgba(0,0,0,0.2);" +
                        "-fx-text-fill: white;" +
                        "-fx-font-size: 10px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-border-width: 0;" +
                        "-fx-background-radius: 2;" +
                        "-fx-cursor: hand;"
        ));

        buyBigPriceLabel = new Label("0.00");
        buyBigPriceLabel.setStyle("-fx-text-fill: white;-fx-font-size: 18px;-fx-font-weight: bold;-fx-padding: 0;");
        buyBigPriceLabel.setAlignment(Pos.CENTER);

        buySmallPriceLabel = new Label("");
        buySmallPriceLabel.setStyle("-fx-text-fill: rgba(255,255,255,0.9);-fx-font-size: 18px;-fx-font-weight: bold;-fx-padding: 0;");
        buySmallPriceLabel.setAlignment(Pos.CENTER);

        HBox buyPriceRow = new HBox(0);
        buyPriceRow.setAlignment(Pos.CENTER);
        buyPriceRow.getChildren().addAll(buyBigPriceLabel, buySmallPriceLabel);

        buyBox.getChildren().addAll(buyButton, buyPriceRow);
        getChildren().add(buyBox);
    }

    /**
     * Polls every 500 ms on the JavaFX thread. The null check lets the timeline keep running while
     * no controller is attached, and the isActive check lets it idle after cleanup.
     */
    private void startPriceUpdater() {
        priceUpdater = new Timeline(
                new KeyFrame(Duration.millis(500), e -> {
                    if (isActive && chartController != null) {
                        updatePriceDisplay(
                                chartController.getCurrentBid(),
                                chartController.getCurrentAsk()
                        );
                    }
                })
        );
        priceUpdater.setCycleCount(Timeline.INDEFINITE);
        priceUpdater.play();
    }

    /**
     * Update prices with 2-minute color logic
     */
    public void updatePriceDisplay(double bid, double ask) {
        // Checked before scheduling, so calls after cleanup create no work. The update itself is
        // deferred with Platform.runLater, which also lets callers invoke this method from threads
        // other than the FX thread.
        if (!isActive) return;

        Platform.runLater(() -> {
            // Apply 2-minute color logic - compare with PREVIOUS value
            if (bid != lastBid && lastBid > 0) {
                // A side is recoloured only when its price changed and a previous price exists.
                // For example, lastBid 1.10000 followed by bid 1.10020 tints SELL with
                // PRICE_UP_COLOR. An unchanged bid leaves both the colour and its reset timer
                // alone, so the tint clears 120 s after the last change.
                boolean bidUp = bid > lastBid;
                setSellBoxColor(bidUp);
            }

            // The ask drives the BUY side independently, so the two boxes can show opposite
            // directions at once.
            if (ask != lastAsk && lastAsk > 0) {
                boolean askUp = ask > lastAsk;
                setBuyBoxColor(askUp);
            }

            // Format and display prices
            String[] bidFormatted = formatPriceForDisplay(bid);
            // Both prices are formatted on every update, even when they have not changed, so the
            // labels always match the latest quote.
            String[] askFormatted = formatPriceForDisplay(ask);

            sellBigPriceLabel.setText(bidFormatted[0]);
            sellSmallPriceLabel.setText(bidFormatted[1]);

            buyBigPriceLabel.setText(askFormatted[0]);
            buySmallPriceLabel.setText(askFormatted[1]);

            // Update last values for next comparison
            lastBid = bid;
            // Stored only after the comparisons, so the next update is compared against this one.
            lastAsk = ask;
        });
    }

    /**
     * Set SELL box color based on price direction - WITH 2-MINUTE RESET
     */
    private void setSellBoxColor(boolean priceUp) {
        // Set the NEW color based on price direction
        currentSellColor = priceUp ? PRICE_UP_COLOR : PRICE_DOWN_COLOR;
        // Applies the tint immediately; the field assigned just before is what the order flash
        // restores when it ends.
        sellBox.setStyle("-fx-background-color: " + currentSellColor + ";-fx-padding: 3;");
        
        // Stop existing timer if any
        if (bidColorResetTimer != null) {
            // Stopping the old timer keeps an earlier change from clearing the new tint before its
            // own 120 s are up. For example, changes at 0 s and 100 s keep the colour until 220 s.
            bidColorResetTimer.stop();
        }
        
        // Set timer to reset to GRAY after 2 minutes
        bidColorResetTimer = new Timeline(new KeyFrame(Duration.millis(COLOR_DURATION_MS), e -> {
            // After 2 minutes: ALWAYS reset to GRAY
            currentSellColor = NEUTRAL_COLOR;
            sellBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");
        }));
        // A one-shot timeline, since the cycle count is left at its default of one. It also sets
        // currentSellColor back to neutral, so a later flash restores neutral too.
        bidColorResetTimer.play();
    }

    /**
     * Set BUY box color based on price direction - WITH 2-MINUTE RESET
     */
    private void setBuyBoxColor(boolean priceUp) {
        // Set the NEW color based on price direction
        currentBuyColor = priceUp ? PRICE_UP_COLOR : PRICE_DOWN_COLOR;
        // Same scheme as the sell side, driven by ask direction and recorded in currentBuyColor.
        buyBox.setStyle("-fx-background-color: " + currentBuyColor + ";-fx-padding: 3;");
        
        // Stop existing timer if any
        if (askColorResetTimer != null) {
            // Cancels the pending reset, so each ask change restarts the full 120 s window.
            askColorResetTimer.stop();
        }
        
        // Set timer to reset to GRAY after 2 minutes
        askColorResetTimer = new Timeline(new KeyFrame(Duration.millis(COLOR_DURATION_MS), e -> {
            // After 2 minutes: ALWAYS reset to GRAY
            currentBuyColor = NEUTRAL_COLOR;
            buyBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");
        }));
        // One-shot; when it fires it restores neutral in both the box style and currentBuyColor.
        askColorResetTimer.play();
    }

    /**
     * Splits a price into a big and a small part for display:
     * - If price >= 100: Show full number (e.g., "110.64")
     * - If price >= 10: First part without last digit, last digit smaller
     * - If price < 10: First 3 digits after the decimal point big, 4th-5th smaller
     */
    private String[] formatPriceForDisplay(double price) {
        // Zero or negative prices show the placeholder with no trailing part; this includes the 0
        // a controller may report before its first quote.
        if (price <= 0) {
            return new String[]{"0.00", ""};
        }

        String[] parts = new String[2];

        // Rule 3: >= 100 → Show full number
        if (price >= 100) {
            // Two decimals, with nothing in the trailing label; for example, 110.644 becomes
            // "110.64".
            parts[0] = String.format("%.2f", price);
            parts[1] = "";
        }
        // Rule 2: >= 10 → First part can be anything, except last digit
        else if (price >= 10) {
            // Formats to three decimals and splits off the last character; for example, 12.3456
            // becomes "12.346", giving "12.34" large and "6" small.
            String formatted = String.format("%.3f", price);
            // Remove last digit for bold part
            parts[0] = formatted.substring(0, formatted.length() - 1);
            parts[1] = formatted.substring(formatted.length() - 1);
        }
        // Rule 1: < 10 → First 3 digits after the decimal point bold, 4th-5th small
        else {
            // Formats to five decimals and splits at the dot; for example, 1.234567 becomes
            // "1.23457", giving "1.234" large and "57" small.
            String formatted = String.format("%.5f", price);
            String[] priceParts = formatted.split("\\.");

            // The later branches are fallbacks for when the split does not yield a fractional part
            // of at least five digits; the last one shows the formatted string whole.
            if (priceParts.length > 1 && priceParts[1].length() >= 5) {
                parts[0] = priceParts[0] + "." + priceParts[1].substring(0, 3); // 3 decimals bold
                parts[1] = priceParts[1].substring(3, 5); // 4th and 5th decimals smaller
            } else if (priceParts.length > 1 && priceParts[1].length() >= 2) {
                // For prices like 4.45
                parts[0] = priceParts[0] + "." + priceParts[1].substring(0, 2);
                parts[1] = priceParts[1].length() > 2 ? priceParts[1].substring(2) : "";
            } else {
                parts[0] = formatted;
                parts[1] = "";
            }
        }

        return parts;
    }

    /**
     * Adds 0.01 up to a cap of 100.0. Rounding to two decimals removes binary drift, so repeated
     * steps land on exact hundredths. At 100.00 the candidate 100.01 fails the check and nothing
     * changes.
     */
    private void increaseVolume() {
        double newVolume = defaultVolume + 0.01;
        if (newVolume <= 100.0) {  // 100 lots max
            defaultVolume = Math.round(newVolume * 100) / 100.0;
            // Writing the field updates the display, and its listener then parses the same value
            // back into defaultVolume.
            volumeField.setText(String.format(Locale.ROOT, "%.2f", defaultVolume));
        }
    }

    /**
     * Floor of 0.01: from 0.01 the candidate 0.00 fails the check, so the arrows never take the
     * volume to zero.
     */
    private void decreaseVolume() {
        double newVolume = defaultVolume - 0.01;
        if (newVolume >= 0.01) {
            defaultVolume = Math.round(newVolume * 100) / 100.0;
            volumeField.setText(String.format(Locale.ROOT, "%.2f", defaultVolume));
        }
    }

    /**
     * Execute SELL order - Send via TradingIntegrationManager
     */
    private void executeSell() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🔴 SELL BUTTON CLICKED");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Without a controller there is no price or symbol to send, so the click ends in an error
        // dialog.
        if (chartController == null) {
            System.out.println("❌ chartController is NULL");
            showError("Chart controller not connected");
            return;
        }
        
        try {
            // Volume is parsed from the field text, not taken from defaultVolume. Unparsable text
            // therefore raises NumberFormatException, which the catch below turns into an error
            // dialog. A sell is priced at the current bid.
            double volume = Double.parseDouble(volumeField.getText());
            double price = chartController.getCurrentBid();
            String symbol = chartController.getSymbol();
            
            System.out.println("🔴 ONE-CLICK SELL ORDER");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + price);
            
            // Execute SELL through TradingIntegrationManager
            executeTradeViaIntegration("SELL", symbol, volume, price);
        } catch (Exception e) {
            // Failures while reading inputs are logged with a stack trace and shown as a dialog;
            // nothing is retried.
            System.out.println("❌ Exception in executeSell: " + e.getMessage());
            e.printStackTrace();
            showError("Error executing SELL: " + e.getMessage());
        }
    }

    /**
     * Execute BUY order - Send via TradingIntegrationManager
     */
    private void executeBuy() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("🟢 BUY BUTTON CLICKED");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Same guard as the sell path, so both buttons fail the same way without a controller.
        if (chartController == null) {
            System.out.println("❌ chartController is NULL");
            showError("Chart controller not connected");
            return;
        }
        
        try {
            double volume = Double.parseDouble(volumeField.getText());
            // A buy is priced at the current ask, the price shown in the BUY box.
            double price = chartController.getCurrentAsk();
            String symbol = chartController.getSymbol();
            
            System.out.println("🟢 ONE-CLICK BUY ORDER");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + price);
            
            // Execute BUY through TradingIntegrationManager
            executeTradeViaIntegration("BUY", symbol, volume, price);
        } catch (Exception e) {
            // Mirrors the sell handler's error path, with the side named in the message.
            System.out.println("❌ Exception in executeBuy: " + e.getMessage());
            e.printStackTrace();
            showError("Error executing BUY: " + e.getMessage());
        }
    }

    /**
     * Execute trade by sending to Broker Admin via TradingIntegrationManager
     */
    private void executeTradeViaIntegration(String side, String symbol, double volume, double price) {
        try {
            // Written as !(volume > 0) so that NaN, zero and negative volumes are all rejected; a
            // plain volume <= 0 test would let NaN through.
            if (!(volume > 0)) {
                showError("Volume must be greater than zero.");
                return;
            }
            // Check if integration is active
            if (!isIntegrationAvailable()) {
                // Availability is checked before the order map is built, so nothing is assembled
                // when the manager cannot be reached.
                showError("Not connected to Broker Admin.\nPlease check your connection.");
                return;
            }
            
            // Build trade execution data
            String orderId = String.valueOf(System.currentTimeMillis());
            
            // The order id is the current time in milliseconds, and timestamp reads the clock
            // again, so the two can differ by a millisecond. "side" and "type" carry the same
            // upper-case value. Stop loss and take profit are sent as 0.0, and price is the bid or
            // ask read at click time.
            Map<String, Object> tradeData = new HashMap<>();
            tradeData.put("orderId", orderId);
            tradeData.put("symbol", symbol);
            tradeData.put("side", side.toUpperCase());
            tradeData.put("type", side.toUpperCase());
            tradeData.put("orderType", "MARKET");
            tradeData.put("volume", volume);
            tradeData.put("price", price);
            tradeData.put("stopLoss", 0.0);
            tradeData.put("takeProfit", 0.0);
            tradeData.put("comment", "One Click Trade");
            tradeData.put("timestamp", System.currentTimeMillis());
            
            // Send to Broker Admin via TradingIntegrationManager
            boolean sent = sendToBrokerViaIntegration(tradeData);
            
            // Only a reported success triggers the green flash. A false result from the send path,
            // whatever its logged cause, shows a generic failure dialog.
            if (sent) {
                System.out.println("✅ " + side + " order sent to Broker Admin");
                System.out.println("   OrderID: " + orderId);
                
                // Show quick confirmation
                showQuickConfirmation(side, symbol, volume, price);
            } else {
                showError("Failed to send trade to broker.\nPlease try again.");
            }
            
        } catch (Exception e) {
            // Catches anything thrown while building or dispatching the order, so a click never
            // propagates an exception into the JavaFX event handler.
            System.err.println("Error executing trade: " + e.getMessage());
            showError("Trade execution error: " + e.getMessage());
        }
    }
    
    /**
     * Check if TradingIntegrationManager is available and connected - EXPLICIT REFLECTION
     */
    private boolean isIntegrationAvailable() {
        // The integration class is resolved by name at run time, so this class needs no
        // compile-time reference to it. getInstance is invoked with a null receiver, so it must be
        // static. Any Throwable, including ClassNotFoundException or an exception from
        // getInstance, counts as not available.
        try {
            Class<?> integrationClass = Class.forName(
                "com.zalronix.chart.integration.TradingIntegrationManager");
            
            // Get instance
            Method getInstance = integrationClass.getMethod("getInstance");
            Object instance = getInstance.invoke(null);
            
            if (instance == null) {
                System.out.println("⚠️ TradingIntegrationManager instance is null");
                return false;
            }
            
            // Try isIntegrationActive() first
            try {
                // A true isIntegrationActive() decides at once; false or a non-Boolean result
                // falls through to isConnected().
                Method isIntegrationActive = integrationClass.getMethod("isIntegrationActive");
                Object result = isIntegrationActive.invoke(instance);
                System.out.println("🔍 isIntegrationActive() = " + result);
                if (result instanceof Boolean && (Boolean) result) {
                    return true;
                }
            } catch (NoSuchMethodException e) {
                System.out.println("⚠️ isIntegrationActive() not found");
            }
            
            // Try isConnected() as fallback
            try {
                Method isConnected = integrationClass.getMethod("isConnected");
                Object result = isConnected.invoke(instance);
                System.out.println("🔍 isConnected() = " + result);
                // If isConnected() returns a Boolean, that value is final, whether true or false.
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            } catch (NoSuchMethodException e) {
                System.out.println("⚠️ isConnected() not found");
            }
            
            // If neither method exists, assume it's connected if instance exists
            System.out.println("✅ TradingIntegrationManager instance exists, assuming connected");
            // Reached when neither method exists or neither returned a usable Boolean; an existing
            // instance is then treated as connected.
            return true;
            
        } catch (Throwable e) {
            System.out.println("❌ Error checking integration: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Send trade execution via TradingIntegrationManager - EXPLICIT REFLECTION
     */
    private boolean sendToBrokerViaIntegration(Map<String, Object> tradeData) {
        try {
            // Repeats the lookup from isIntegrationAvailable, so a missing class or instance here
            // also ends as a failed send.
            Class<?> integrationClass = Class.forName(
                "com.zalronix.chart.integration.TradingIntegrationManager");
            
            Method getInstance = integrationClass.getMethod("getInstance");
            Object instance = getInstance.invoke(null);
            
            if (instance == null) {
                System.out.println("❌ TradingIntegrationManager instance is NULL");
                return false;
            }
            
            // Find the correct sendTradeExecution method with Map parameter
            Method sendMethod = null;
            // getMethods lists public methods, inherited ones included. A match needs exactly one
            // parameter whose declared type is Map itself, so an overload taking HashMap or String
            // is not chosen.
            for (Method m : integrationClass.getMethods()) {
                if ("sendTradeExecution".equals(m.getName())) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1 && params[0] == Map.class) {
                        sendMethod = m;
                        break;
                    }
                }
            }
            
            if (sendMethod == null) {
                System.out.println("❌ sendTradeExecution(Map) method NOT found!");
                return false;
            }
            
            // Call the method
            System.out.println("📤 Calling sendTradeExecution(Map)...");
            // tradeData is a HashMap, which satisfies the Map parameter of the matched method.
            Object result = sendMethod.invoke(instance, tradeData);
            
            // A Boolean result is the outcome. Any other result, including null from a void
            // method, counts as sent.
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
            return true;
            
        } catch (Throwable e) {
            // Reflection errors and exceptions thrown inside sendTradeExecution, which arrive
            // wrapped in InvocationTargetException, all end here as a failed send.
            System.err.println("❌ Failed to send via Integration: " + e.getMessage());
            return false;
        }
    }

    /**
     * Show quick visual confirmation after order
     */
    private void showQuickConfirmation(String side, String symbol, double volume, double price) {
        // Flashes the traded side green for 200 ms. The reset reads currentSellColor or
        // currentBuyColor when it fires, not when the flash starts, so a direction change or
        // neutral reset during the flash is still respected.
        Platform.runLater(() -> {
            // Visual feedback by changing color temporarily
            VBox targetBox = "SELL".equals(side) ? sellBox : buyBox;
            
            // Flash green
            targetBox.setStyle("-fx-background-color: #4CAF50; -fx-padding: 3;");

            // Reset after 200ms, respecting current color state
            Timeline reset = new Timeline(new KeyFrame(Duration.millis(200), e -> {
                targetBox.setStyle("-fx-background-color: " + ("SELL".equals(side) ? currentSellColor : currentBuyColor) + "; -fx-padding: 3;");
            }));
            reset.play();
        });
    }

    /**
     * Show error dialog
     */
    private void showError(String message) {
        // Alerts must be created on the FX thread, so creation is deferred with runLater;
        // showAndWait then blocks that queued task until the dialog is closed.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Trading Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * Simple JSON serialization helper
     */
    private static String toJson(Map<String, Object> map) {
        // Builds a JSON object from the map's entries in iteration order, which for a HashMap is
        // unordered. A comma goes before every entry except the first, so {a=1, b=2} becomes
        // {"a":1,"b":2}.
        StringBuilder json = new StringBuilder();
        json.append('{');
        boolean first = true;
        
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (!first) json.append(',');
            first = false;
            
            json.append('"').append(escape(entry.getKey())).append('"')
                .append(':');
            
            Object value = entry.getValue();
            json.append(valueToJson(value));
        }
        
        json.append('}');
        return json.toString();
    }
    
    /**
     * Numbers and booleans are written in their string form. Maps recurse through toJson, with the
     * unchecked cast assuming String keys. Everything else becomes an escaped, quoted string, so
     * SELL becomes "SELL".
     */
    private static String valueToJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nestedMap = (Map<String, Object>) value;
            return toJson(nestedMap);
        }
        return '"' + escape(String.valueOf(value)) + '"';
    }
    
    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before each quote would itself be doubled. For example, a"b becomes a\"b. Only these two
     * characters are escaped, and a null string yields an empty one.
     */
    private static String escape(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * setManaged(true) puts the panel back into its parent's layout, and isActive is set to true
     * so price updates are accepted again.
     */
    public void show() {
        setVisible(true);
        setManaged(true);
        isActive = true;
    }

    /**
     * An unmanaged node takes no layout space, so the bar collapses instead of leaving a gap.
     * isActive is left unchanged, so polling and colour updates go on while the panel is hidden.
     */
    public void hide() {
        setVisible(false);
        setManaged(false);
    }

    /**
     * Clearing isActive makes later updatePriceDisplay calls return early. The poller and both
     * colour reset timers are then stopped so they no longer fire.
     */
    public void cleanup() {
        isActive = false;
        if (priceUpdater != null) {
            priceUpdater.stop();
        }
        // Clean up color reset timers
        if (bidColorResetTimer != null) {
            bidColorResetTimer.stop();
        }
        if (askColorResetTimer != null) {
            askColorResetTimer.stop();
        }
    }
}
