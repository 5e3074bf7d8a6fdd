/*
 * Shows a strip of three boxes (a sell box with the bid, a volume spinner and a buy box with the
 * ask) and turns a click on either price box into a market order map sent through
 * TradingIntegrationManager. Prices arrive either from a MarketWatchAreaController listener
 * filtered by symbol or, until that listener can be registered, from a 500 ms poll of the chart
 * controller. Both sources feed updatePrices, which repaints the labels on the JavaFX thread and
 * colors a box blue or red when its price rises or falls. The symbol comes from the explicit
 * constructor argument first and from the chart controller second. lastBid and lastAsk are shared
 * by the color logic and by orders placed without a chart controller, and isActive gates the
 * listener, the poll and updatePrices until cleanup clears it.
 */
package com.zalronix.chart.simple;

import com.zalronix.controller.MarketWatchAreaController;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * One Click Trade Panel - sell/volume/buy panel
 * 
 * Layout:
 * ┌──────────┬──────────────────┬──────────┐
 * │  SELL    │   Volume         │   BUY    │
 * │ bid_main │ [0.01] ▲▼       │ ask_main │
 * │ bid_tail │                  │ ask_tail │
 * └──────────┴──────────────────┴──────────┘
 * 
 * Features:
 * - Price split into a main part and a tail part
 * - Volume input with up/down arrows
 * - Background color flash on price change
 */
public class OneClickTradePanel extends HBox {
    
    // ═══════════════════════════════════════════════════════════════════════
    // UI COMPONENTS
    // ═══════════════════════════════════════════════════════════════════════
    
    private SimpleChartController chartController;
    
    // Sell box
    private Button sellButton;
    /**
     * The bid is split across two labels: main holds the leading digits and tail the last digits,
     * as produced by formatPrice.
     */
    private Label bidMainLabel;
    private Label bidTailLabel;
    private VBox sellBox;
    
    // Volume box
    private TextField volumeField;
    // Volume up/down arrow buttons are local to buildVolumeBox() - not stored as fields
    
    // Buy box
    private Button buyButton;
    private Label askMainLabel;
    private Label askTailLabel;
    private VBox buyBox;
    
    // ═══════════════════════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════════════════════
    
    private double volume = 0.01;  // Default minimum
    /**
     * Zero means no price has been received yet: updatePrices skips the color flash while this is
     * zero, and the symbol-only order path refuses to trade on it.
     */
    private double lastBid = 0.0;
    private double lastAsk = 0.0;
    /**
     * Cleared by cleanup and set again by show; the price listener, the poll tick and updatePrices
     * all return early while it is false.
     */
    private boolean isActive = true;  // Track if panel is active

    /**
     * Non-null only while polling; startPriceUpdates uses it to avoid starting a second poll, and
     * the poll nulls it once a listener is registered.
     */
    private Timeline priceTimeline;  // Track timeline for cleanup
    /**
     * Explicit symbol; when non-blank it takes precedence over the chart controller's symbol in
     * resolveSymbol and enables ordering without a chart controller.
     */
    private String symbol;
    /**
     * Non-null means a listener is registered with the market watch; registerPriceListener uses it
     * to avoid adding a second one, and cleanup removes it.
     */
    private MarketWatchAreaController.PriceUpdateListener priceListener;

    /**
     * Reset timers for the sell and buy colors, kept so a newer price change can stop the pending
     * reset and so cleanup can stop them.
     */
    private Timeline sellFlashTimeline;
private Timeline buyFlashTimeline;
    
    // ═══════════════════════════════════════════════════════════════════════
    // STYLING
    // ═══════════════════════════════════════════════════════════════════════
    
    private static final String NEUTRAL_COLOR = "#424242";
    private static final String UP_COLOR = "#1976D2";      // Blue (Bid or Ask went UP)
    private static final String DOWN_COLOR = "#C62828";    // Red (Bid or Ask went DOWN)
    private static final String PANEL_BACKGROUND = "rgba(255, 255, 255, 0.95)";
    // How long a price-change color stays before reverting to neutral.
    private static final long FLASH_RESET_MILLIS = 120_000L;
    
    /**
     * Current colors of the two boxes, remembered so flashConfirmation can restore them after its
     * green flash.
     */
    private String sellColor = NEUTRAL_COLOR;  // Color for sell box background
    private String buyColor = NEUTRAL_COLOR;   // Color for buy box background
    
    // ═══════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═══════════════════════════════════════════════════════════════════════
    
    public OneClickTradePanel() {
        // No price source is started here; updates begin only once setChartController is called.
        buildLayout();
    }
    
    /**
     * Symbol-only panel: prices come from the market-watch listener for this symbol, and orders
     * use the last received bid or ask.
     */
    public OneClickTradePanel(String symbol) {
        this.symbol = symbol;
        buildLayout();
        startPriceUpdates();
    }

    /**
     * Chart-backed panel: the symbol is read from the controller at each use, and the controller's
     * bid and ask feed both polling and orders.
     */
    public OneClickTradePanel(SimpleChartController chartController) {
        this.chartController = chartController;
        buildLayout();
        startPriceUpdates();
    }
    
    /**
     * Calling this again after updates have started adds no second listener or poll, because
     * startPriceUpdates returns early when either already exists.
     */
    public void setChartController(SimpleChartController chartController) {
        this.chartController = chartController;
        startPriceUpdates();
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // LAYOUT CONSTRUCTION
    // ═══════════════════════════════════════════════════════════════════════
    
    private void buildLayout() {
        // The three build methods below each append their box to this HBox, so their call order
        // fixes the left-to-right order of sell, volume, buy.
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(0);
        setPadding(new Insets(2));
        setStyle(
            "-fx-background-color: " + PANEL_BACKGROUND + ";" +
            "-fx-background-radius: 3;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);"
        );
        
        // LEFT: SELL BOX (flashes on bid change)
        buildSellBox();
        
        // CENTER: VOLUME BOX (static)
        buildVolumeBox();
        
        // RIGHT: BUY BOX (flashes on ask change)
        buildBuyBox();
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // SELL BOX (Flashes on bid change)
    // ═══════════════════════════════════════════════════════════════════════
    
    private void buildSellBox() {
        // Pref and max width are both 110, so the box does not grow with longer price text.
        sellBox = new VBox(2);
        sellBox.setAlignment(Pos.CENTER);
        sellBox.setPrefWidth(110);
        sellBox.setMaxWidth(110);
        // The whole style string is replaced on every color change, so each setStyle call must
        // repeat the padding or it is lost.
        sellBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");
        
        // Sell button
        sellButton = new Button("SELL");
        sellButton.setPrefSize(104, 18);
        sellButton.setMaxSize(104, 18);
        sellButton.setStyle(
            "-fx-background-color: rgba(0,0,0,0.2);" +
            "-fx-text-fill: white;" +
            "-fx-font-size: 10px;" +
            "-fx-font-weight: bold;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 2;"
        );
        // With the button transparent to the mouse, presses and releases reach sellBox, whose
        // release handler places the order.
        sellButton.setMouseTransparent(true); // Box itself is clickable
        
        // Price labels (main part and tail part)
        bidMainLabel = new Label("0.00");
        bidMainLabel.setStyle(
            "-fx-text-fill: white;" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        bidMainLabel.setAlignment(Pos.CENTER);
        
        bidTailLabel = new Label("");
        bidTailLabel.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.9);" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        bidTailLabel.setAlignment(Pos.CENTER);
        
        // Combine into row
        HBox priceRow = new HBox(0);
        priceRow.setAlignment(Pos.CENTER);
        priceRow.getChildren().addAll(bidMainLabel, bidTailLabel);
        
        sellBox.getChildren().addAll(sellButton, priceRow);
        // An order is placed on release only if the pointer is still inside the box, so pressing
        // and dragging off the box cancels the click.
        sellBox.setOnMouseReleased(e -> {
            if (isMouseOver(sellBox, e)) {
                onSellClicked();
            }
        });
        
        getChildren().add(sellBox);
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // VOLUME BOX (Static, no color change)
    // ═══════════════════════════════════════════════════════════════════════
    
    private void buildVolumeBox() {
        HBox volumeBox = new HBox(0);
        volumeBox.setAlignment(Pos.CENTER);
        volumeBox.setPrefWidth(78);
        volumeBox.setStyle("-fx-background-color: #F5F5F5;-fx-padding: 3;");
        
        // Auto-repeat timelines for long presses on the arrow buttons
        final Timeline[] increaseRepeat = {null};
        // One-element arrays let the handler lambdas below share and reassign state, since
        // captured locals must be effectively final.
        final Timeline[] decreaseRepeat = {null};
        // Set on mouse press so the following action event does not change the volume a second time
        final boolean[] volumeIncreaseInProgress = {false};
        // The press handler sets the flag and steps once; the action that follows on release sees
        // the flag, clears it and returns, so one mouse click changes the volume by exactly 0.01.
        // A keyboard-fired action has no press before it and steps once.
        final boolean[] volumeDecreaseInProgress = {false};
        
        // Locale.ROOT keeps the dot as decimal separator, so Double.parseDouble in the listener
        // and in the order handlers can read the text back.
        volumeField = new TextField(String.format(Locale.ROOT, "%.2f", volume));
        volumeField.setPrefSize(56, 38);
        volumeField.setMaxSize(56, 38);
        volumeField.setAlignment(Pos.CENTER);
        volumeField.setStyle(
            "-fx-background-color: white;" +
            "-fx-border-color: #BDBDBD;" +
            "-fx-border-width: 1;" +
            "-fx-font-size: 11px;" +
            "-fx-font-weight: bold;"
        );
        
        // Listen to text changes
        volumeField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Every text change, whether typed or set by the arrow methods, rewrites volume;
            // unparseable text leaves the previous volume, and typed values are not clamped to the
            // 0.01–100 range that the arrows keep.
            try {
                volume = Double.parseDouble(newVal);
            } catch (NumberFormatException e) {
                // Keep old value
            }
        });
        
        // Up/Down buttons (18px tall each)
        VBox arrowBox = new VBox(1);
        arrowBox.setAlignment(Pos.CENTER);
        
        Button upButton = new Button("▲");
        upButton.setPrefSize(16, 18);
        upButton.setMaxSize(16, 18);
        upButton.setStyle(
            "-fx-background-color: #E0E0E0;" +
            "-fx-text-fill: #333333;" +
            "-fx-font-size: 7px;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 2 2 0 0;" +
            "-fx-padding: 0;"
        );
        upButton.setOnAction(e -> {
            if (volumeIncreaseInProgress[0]) {
                volumeIncreaseInProgress[0] = false;
                return;
            }
            increaseVolume();
        });

        upButton.setOnMousePressed(e -> {
            volumeIncreaseInProgress[0] = true;
            increaseVolume();
            // Holding the button repeats the step: after a 300 ms delay, increaseVolume runs again
            // every 100 ms. Example: held for one second from 0.01, the press step plus about
            // seven repeats gives roughly 0.09.
            increaseRepeat[0] = new Timeline(new KeyFrame(Duration.millis(100), evt -> increaseVolume()));
            increaseRepeat[0].setCycleCount(Timeline.INDEFINITE);
            increaseRepeat[0].setDelay(Duration.millis(300));
            increaseRepeat[0].play();
        });

        // Both release and exit stop and drop the repeat timeline; the null check makes whichever
        // of the two comes second do nothing.
        upButton.setOnMouseReleased(e -> {
            if (increaseRepeat[0] != null) {
                increaseRepeat[0].stop();
                increaseRepeat[0] = null;
            }
        });

        upButton.setOnMouseExited(e -> {
            if (increaseRepeat[0] != null) {
                increaseRepeat[0].stop();
                increaseRepeat[0] = null;
            }
        });
        
        Button downButton = new Button("▼");
        downButton.setPrefSize(16, 18);
        downButton.setMaxSize(16, 18);
        downButton.setStyle(
            "-fx-background-color: #E0E0E0;" +
            "-fx-text-fill: #333333;" +
            "-fx-font-size: 7px;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 0 0 2 2;" +
            "-fx-padding: 0;"
        );
        downButton.setOnAction(e -> {
            if (volumeDecreaseInProgress[0]) {
                volumeDecreaseInProgress[0] = false;
                return;
            }
            decreaseVolume();
        });

        downButton.setOnMousePressed(e -> {
            volumeDecreaseInProgress[0] = true;
            decreaseVolume();
            // Same press-and-hold scheme as the up button, stepping down; decreaseVolume stops at
            // 0.01.
            decreaseRepeat[0] = new Timeline(new KeyFrame(Duration.millis(100), evt -> decreaseVolume()));
            decreaseRepeat[0].setCycleCount(Timeline.INDEFINITE);
            decreaseRepeat[0].setDelay(Duration.millis(300));
            decreaseRepeat[0].play();
        });

        downButton.setOnMouseReleased(e -> {
            if (decreaseRepeat[0] != null) {
                decreaseRepeat[0].stop();
                decreaseRepeat[0] = null;
            }
        });

        downButton.setOnMouseExited(e -> {
            if (decreaseRepeat[0] != null) {
                decreaseRepeat[0].stop();
                decreaseRepeat[0] = null;
            }
        });
        
        arrowBox.getChildren().addAll(upButton, downButton);
        volumeBox.getChildren().addAll(volumeField, arrowBox);
        
        getChildren().add(volumeBox);
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // BUY BOX (Flashes on ask change)
    // ═══════════════════════════════════════════════════════════════════════
    
    private void buildBuyBox() {
        // Mirrors buildSellBox with the ask price and the BUY side.
        buyBox = new VBox(2);
        buyBox.setAlignment(Pos.CENTER);
        buyBox.setPrefWidth(110);
        buyBox.setMaxWidth(110);
        buyBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");
        
        // Buy button
        buyButton = new Button("BUY");
        buyButton.setPrefSize(104, 18);
        buyButton.setMaxSize(104, 18);
        buyButton.setStyle(
            "-fx-background-color: rgba(0,0,0,0.2);" +
            "-fx-text-fill: white;" +
            "-fx-font-size: 10px;" +
            "-fx-font-weight: bold;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 2;"
        );
        buyButton.setMouseTransparent(true); // Box itself is clickable
        
        // Price labels (main part and tail part)
        askMainLabel = new Label("0.00");
        askMainLabel.setStyle(
            "-fx-text-fill: white;" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        askMainLabel.setAlignment(Pos.CENTER);
        
        askTailLabel = new Label("");
        askTailLabel.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.9);" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        askTailLabel.setAlignment(Pos.CENTER);
        
        // Combine into row
        HBox priceRow = new HBox(0);
        priceRow.setAlignment(Pos.CENTER);
        priceRow.getChildren().addAll(askMainLabel, askTailLabel);
        
        buyBox.getChildren().addAll(buyButton, priceRow);
        // Same release-inside check as the sell box, routed to onBuyClicked.
        buyBox.setOnMouseReleased(e -> {
            if (isMouseOver(buyBox, e)) {
                onBuyClicked();
            }
        });
        
        getChildren().add(buyBox);
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // PRICE UPDATE
    // ═══════════════════════════════════════════════════════════════════════
    
    /**
     * Register a market-watch price listener, or poll prices every 500ms until one can be registered
     */
    private void startPriceUpdates() {
        // A registered listener replaces polling entirely, so no timeline is created when
        // registration succeeds at once.
        if (registerPriceListener()) {
            return;
        }
        // Prevents a second poll when this is called again, for example from setChartController
        // while polling is running.
        if (priceTimeline != null) {
            return;
        }

        priceTimeline = new Timeline(new KeyFrame(Duration.millis(500), e -> {
            // The tick skips its work while inactive but keeps running until cleanup stops it.
            if (!isActive) return;
            // Each tick first retries registration, because the symbol or the market watch may
            // become available later; on success polling stops for good.
            if (registerPriceListener()) {
                priceTimeline.stop();
                priceTimeline = null;
                return;
            }
            // Until a listener exists, prices are pulled from the chart controller; a symbol-only
            // panel has no controller, so its labels stay at "0.00" until registration succeeds.
            if (chartController != null) {
                updatePrices(chartController.getCurrentBid(), chartController.getCurrentAsk());
            }
        }));
        priceTimeline.setCycleCount(Timeline.INDEFINITE);
        priceTimeline.play();
    }

    private boolean registerPriceListener() {
        // Returns true for an existing listener, so callers treat "already registered" the same as
        // success.
        if (priceListener != null) {
            return true;
        }
        try {
            // Registration needs a symbol to exist now, although the listener below resolves it
            // again on each update.
            String activeSymbol = resolveSymbol();
            if (activeSymbol == null) {
                return false;
            }
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            if (marketWatch == null) {
                return false;
            }
            // The listener resolves the symbol at each callback, so if the chart controller
            // switches symbol the panel follows it without registering again; updates for any
            // other symbol are dropped.
            priceListener = (incomingSymbol, bid, ask, ts) -> {
                if (!isActive) return;
                String activeNow = resolveSymbol();
                if (activeNow == null || !activeNow.equals(incomingSymbol)) {
                    return;
                }
                updatePrices(bid, ask);
            };
            marketWatch.addPriceUpdateListener(priceListener);
            return true;
        } catch (Exception ignored) {
            // Any exception counts as not yet registered, so the poll tries again on its next
            // tick.
            return false;
        }
    }

    private String resolveSymbol() {
        // A blank explicit symbol counts as absent and falls through to the chart controller.
        if (symbol != null && !symbol.isBlank()) {
            return symbol;
        }
        try {
            if (chartController == null) return null;
            String symbolInner = chartController.getSymbol();
            // A blank controller symbol becomes null, as does any exception from the controller,
            // so callers only need to test for null.
            return (symbolInner == null || symbolInner.isBlank()) ? null : symbolInner;
        } catch (Exception ignored) {
            return null;
        }
    }
    
    /**
     * Update prices and flash colors independently for Bid and Ask
     */
    public void updatePrices(double bid, double ask) {
        // The check runs on the caller's thread before posting; the posted block itself does not
        // check again.
        if (!isActive) return;
        
        // May be called from any thread: label text and box colors are changed only inside this
        // block on the JavaFX thread, and lastBid and lastAsk are written only here.
        javafx.application.Platform.runLater(() -> {
            // Only change colors if a previous price exists and it changed
            boolean bidChanged = (bid != lastBid && lastBid > 0);
            // A box flashes only when its previous price is positive and differs, so the first
            // update after start sets the labels without color. Example: lastBid 1.08920 then bid
            // 1.08915 makes bidWentUp false and turns the sell box red, while an unchanged ask
            // leaves the buy box as it was.
            boolean askChanged = (ask != lastAsk && lastAsk > 0);
            
            // Update SELL box if Bid changed
            if (bidChanged) {
                boolean bidWentUp = bid > lastBid;
                flashSellBox(bidWentUp);
            }
            
            // Update BUY box if Ask changed
            if (askChanged) {
                boolean askWentUp = ask > lastAsk;
                flashBuyBox(askWentUp);
            }
            
            // Parse and update price labels
            String[] bidParts = formatPrice(bid);
            // Both parts are always set, so a price dropping to zero or below shows "0.00" with an
            // empty tail.
            String[] askParts = formatPrice(ask);
            
            bidMainLabel.setText(bidParts[0]);
            bidTailLabel.setText(bidParts[1]);
            askMainLabel.setText(askParts[0]);
            askTailLabel.setText(askParts[1]);
            
            // Stored after the comparison, so the next update compares against this one; in
            // symbol-only mode these values also become the order prices.
            lastBid = bid;
            lastAsk = ask;
        });
    }
    
    /**
     * Flash SELL box when Bid price changes
     * - Bid went UP = Blue (#1976D2)
     * - Bid went DOWN = Red (#C62828)
     * - Reverts to neutral after FLASH_RESET_MILLIS without a new change
     */
    private void flashSellBox(boolean priceUp) {
        // Blue for a rise and red for a fall; the color stays until the reset timer fires or
        // another change recolors it.
        String targetColor = priceUp ? UP_COLOR : DOWN_COLOR;
        sellColor = targetColor;
        
        // Apply the color immediately
        sellBox.setStyle("-fx-background-color: " + sellColor + ";-fx-padding: 3;");

        // Restart the timer that resets the color to neutral
        if (sellFlashTimeline != null) {
            // Stopping the pending reset before starting a new one keeps the color until
            // FLASH_RESET_MILLIS (120 s) after the latest change, not after the first.
            sellFlashTimeline.stop();
        }
        // The timeline runs once, since the default cycle count plays the key frame a single time.
        sellFlashTimeline = new Timeline(new KeyFrame(Duration.millis(FLASH_RESET_MILLIS), e -> {
            sellColor = NEUTRAL_COLOR;
            sellBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");
        }));
        sellFlashTimeline.play();
    }
    
    /**
     * Flash BUY box when Ask price changes
     * - Ask went UP = Blue (#1976D2)
     * - Ask went DOWN = Red (#C62828)
     * - Reverts to neutral after FLASH_RESET_MILLIS without a new change
     */
    private void flashBuyBox(boolean priceUp) {
        // Same scheme as flashSellBox, applied to the buy box and the ask.
        String targetColor = priceUp ? UP_COLOR : DOWN_COLOR;
        buyColor = targetColor;
        
        // Apply the color immediately
        buyBox.setStyle("-fx-background-color: " + buyColor + ";-fx-padding: 3;");

        // Restart the timer that resets the color to neutral
        if (buyFlashTimeline != null) {
            buyFlashTimeline.stop();
        }
        buyFlashTimeline = new Timeline(new KeyFrame(Duration.millis(FLASH_RESET_MILLIS), e -> {
            buyColor = NEUTRAL_COLOR;
            buyBox.setStyle("-fx-background-color: " + NEUTRAL_COLOR + ";-fx-padding: 3;");
        }));
        buyFlashTimeline.play();
    }
    
    /**
     * Format price into main and tail parts
     * Example: 0.99980 → ["0.999", "80"]
     * Example: 1.08920 → ["1.089", "20"]
     */
    private String[] formatPrice(double price) {
        // Returns two parts: main for the leading text and tail for the last digits; for positive
        // prices their concatenation equals the formatted price.
        String[] result = new String[2];
        
        // Zero and negative prices both show the placeholder "0.00" with no tail.
        if (price <= 0) {
            result[0] = "0.00";
            result[1] = "";
            return result;
        }
        
        // Example: 150.456 becomes "150.46" with no tail.
        if (price >= 100) {
            // 2 decimals: xxx.xx
            result[0] = String.format("%.2f", price);
            result[1] = "";
        } else if (price >= 10) {
            // 3 decimals: xx.xxx, last digit is the tail
            String formatted = String.format("%.3f", price);
            // Example: 12.3456 formats to "12.346", giving main "12.34" and tail "6".
            result[0] = formatted.substring(0, formatted.length() - 1);
            result[1] = formatted.substring(formatted.length() - 1);
        } else {
            // 5 decimals: 0.xxxxx or 1.xxxxx
            String formatted = String.format("%.5f", price);
            
            // Extract: main = decimals 0-2, tail = decimals 3-4
            String[] parts = formatted.split("\\.");
            // Example: 1.0892 formats to "1.08920", which splits into "1" and "08920", so main is
            // "1.089" and tail "20".
            if (parts.length > 1 && parts[1].length() >= 5) {
                String decimals = parts[1];  // "99980"
                
                // main: integer part + first 3 decimals
                // tail: last 2 decimals
                result[0] = parts[0] + "." + decimals.substring(0, 3);  // "0.999"
                result[1] = decimals.substring(3, 5);  // "80"
            } else if (parts.length > 1 && parts[1].length() >= 2) {
                // Fallback for shorter decimals
                result[0] = parts[0] + "." + parts[1].substring(0, 2);
                result[1] = parts[1].length() > 2 ? parts[1].substring(2) : "";
            } else {
                // If the formatted text has no dot, as when the default locale formats with a
                // comma, the whole string goes into main with an empty tail.
                result[0] = formatted;
                result[1] = "";
            }
        }
        
        return result;
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // VOLUME CONTROLS
    // ═══════════════════════════════════════════════════════════════════════
    
    private void increaseVolume() {
        // Adds one step of 0.01 only while the result stays at or below 100, so at 100.00 the up
        // arrow does nothing.
        double newVol = volume + 0.01;
        if (newVol <= 100) {
            // Rounding to two decimals removes binary drift, so repeated steps give 0.3 rather
            // than 0.30000000000000004; the text set below also triggers the field listener, which
            // parses the same value back into volume.
            volume = Math.round(newVol * 100.0) / 100.0;
            volumeField.setText(String.format(Locale.ROOT, "%.2f", volume));
        }
    }
    
    private void decreaseVolume() {
        double newVol = volume - 0.01;
        // Stops at 0.01: from 0.01 the candidate 0.0 fails the check and volume is unchanged.
        if (newVol >= 0.01) {
            volume = Math.round(newVol * 100.0) / 100.0;
            volumeField.setText(String.format(Locale.ROOT, "%.2f", volume));
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // UTILITIES
    // ═══════════════════════════════════════════════════════════════════════
    
    private static boolean isMouseOver(Region region, javafx.scene.input.MouseEvent e) {
        // Coordinates are local to the box that received the event, so this tests whether the
        // release point lies within the box's own bounds, edges included.
        return e.getX() >= 0 && e.getY() >= 0 && 
               e.getX() <= region.getWidth() && e.getY() <= region.getHeight();
    }
    
    /**
     * Handle SELL button click - Place SELL order
     */
    private void onSellClicked() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔴 SELL BUTTON CLICKED");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // Without a chart controller, trade the panel's symbol at the last received bid
        if (chartController == null) {
            // Without a chart controller the panel can still trade its explicit symbol, using the
            // last bid delivered to updatePrices as the price.
            if (symbol != null && !symbol.isBlank()) {
                try {
                    // Non-numeric volume text throws here and is reported through showError
                    // instead of sending an order.
                    double volumeValue = Double.parseDouble(volumeField.getText());
                    double bidValue = lastBid;
                    // A bid of zero means no update has arrived yet, so the order is refused.
                    if (bidValue <= 0) {
                        showError("No live price for " + symbol + " yet.");
                        return;
                    }
                    placeOrder("SELL", symbol, volumeValue, bidValue);
                } catch (Exception ex) {
                    showError("Error executing SELL: " + ex.getMessage());
                }
                return;
            }
            System.out.println("❌ no chart and no symbol");
            showError("Chart controller not connected");
            return;
        }
        
        // With a chart controller, the symbol and bid are read from it at click time, and the
        // explicit symbol field is not used.
        try {
            double volumeValue = Double.parseDouble(volumeField.getText());
            double bidValue = chartController.getCurrentBid();
            String symbolValue = chartController.getSymbol();
            
            System.out.println("🔴 ONE-CLICK SELL ORDER");
            System.out.println("   Symbol: " + symbolValue);
            System.out.println("   Volume: " + volumeValue);
            System.out.println("   Price: " + bidValue);
            
            // Send to Broker via Integration
            placeOrder("SELL", symbolValue, volumeValue, bidValue);
        
} catch (Exception e) {
            System.out.println("❌ Exception in executeSell: " + e.getMessage());
            e.printStackTrace();
            showError("Error executing SELL: " + e.getMessage());
        }
    }
    
    /**
     * Handle BUY button click - Place BUY order
     */
    private void onBuyClicked() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🟢 BUY BUTTON CLICKED");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // Without a chart controller, trade the panel's symbol at the last received ask
        if (chartController == null) {
            // Mirrors the sell path, using the last received ask.
            if (symbol != null && !symbol.isBlank()) {
                try {
                    double volumeValue = Double.parseDouble(volumeField.getText());
                    double askValue = lastAsk;
                    if (askValue <= 0) {
                        showError("No live price for " + symbol + " yet.");
                        return;
                    }
                    placeOrder("BUY", symbol, volumeValue, askValue);
                } catch (Exception ex) {
                    showError("Error executing BUY: " + ex.getMessage());
                }
                return;
            }
            System.out.println("❌ no chart and no symbol");
            showError("Chart controller not connected");
            return;
        }
        
        // Same as the sell path, reading the controller's ask instead of its bid.
        try {
            double volumeValue = Double.parseDouble(volumeField.getText());
            double askValue = chartController.getCurrentAsk();
            String symbolValue = chartController.getSymbol();
            
            System.out.println("🟢 ONE-CLICK BUY ORDER");
            System.out.println("   Symbol: " + symbolValue);
            System.out.println("   Volume: " + volumeValue);
            System.out.println("   Price: " + askValue);
            
            // Send to Broker via Integration
            placeOrder("BUY", symbolValue, volumeValue, askValue);
            
        } catch (Exception e) {
            System.out.println("❌ Exception in executeBuy: " + e.getMessage());
            e.printStackTrace();
            showError("Error executing BUY: " + e.getMessage());
        }
    }
    
    /**
     * Actually place order to Broker Admin
     */
    private void placeOrder(String side, String symbol, double volume, double price) {
        // Runs from the click handlers: it validates, builds and sends the order, then flashes the
        // box green on success; each failure ends in one error dialog.
        try {
            // Written as a negation so that NaN, which fails every comparison, is rejected along
            // with zero and negative values.
            if (!(volume > 0)) {
                showError("Volume must be greater than zero.");
                return;
            }
            // Check if Integration is available
            if (!isIntegrationAvailable()) {
                showError("Not connected to Broker Admin.\nPlease check your connection.");
                return;
            }
            
            // Create order
            String orderId = String.valueOf(System.currentTimeMillis());
            // The order is a plain map with string keys; orderId is the current time in
            // milliseconds as text, side and type both carry the upper-cased side, and stop loss
            // and take profit are sent as 0.0.
            Map<String, Object> order = new HashMap<>();
            order.put("orderId", orderId);
            order.put("symbol", symbol);
            order.put("side", side.toUpperCase());
            order.put("type", side.toUpperCase());
            order.put("orderType", "MARKET");
            order.put("volume", volume);
            order.put("price", price);
            order.put("stopLoss", 0.0);
            order.put("takeProfit", 0.0);
            order.put("comment", "One Click Trade");
            order.put("timestamp", System.currentTimeMillis());
            
            // Send to Broker via Integration
            if (sendToBrokerViaIntegration(order)) {
                System.out.println("✅ " + side + " order sent to Broker Admin");
                System.out.println("   OrderID: " + orderId);
                
                // Flash confirmation
                flashConfirmation(side, symbol, volume, price);
            } else {
                showError("Failed to send trade to broker.\nPlease try again.");
            }
            
        } catch (Exception e) {
            System.err.println("Error executing trade: " + e.getMessage());
            showError("Trade execution error: " + e.getMessage());
        }
    }
    
    /**
     * Check if Integration is available
     */
    private boolean isIntegrationAvailable() {
        try {
            com.zalronix.chart.connection.TradingIntegrationManager integration = 
                com.zalronix.chart.connection.TradingIntegrationManager.getInstance();
            
            if (integration == null) {
                System.out.println("⚠️ TradingIntegrationManager instance is null");
                return false;
            }
            
            // An active integration is enough; otherwise the connection state alone decides.
            boolean active = integration.isIntegrationActive();
            System.out.println("🔍 isIntegrationActive() = " + active);
            
            if (active) {
                return true;
            }
            
            // Try isConnected() as alternative
            boolean connected = integration.isConnected();
            System.out.println("🔍 isConnected() = " + connected);
            return connected;
            
        } catch (Throwable t) {
            System.out.println("❌ Error checking integration: " + t.getMessage());
            return false;
        }
    }
    
    /**
     * Send trade to Broker via Integration
     */
    private boolean sendToBrokerViaIntegration(Map<String, Object> orderMap) {
        // Returns only the integration's own result; a missing instance or any Throwable counts as
        // not sent, which makes placeOrder show its retry dialog.
        try {
            com.zalronix.chart.connection.TradingIntegrationManager integration = 
                com.zalronix.chart.connection.TradingIntegrationManager.getInstance();
            
            if (integration == null) {
                System.out.println("❌ TradingIntegrationManager instance is NULL");
                return false;
            }
            
            System.out.println("📤 Calling sendTradeExecution(Map)...");
            // Use Map-based API
            boolean sent = integration.sendTradeExecution(orderMap);
            
            if (!sent) {
                System.err.println("❌ sendTradeExecution returned false - Trade NOT sent!");
            }
            
            return sent;
            
        } catch (Throwable t) {
            System.err.println("❌ Failed to send via Integration: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }
    
    /**
     * Flash confirmation on panel
     */
    private void flashConfirmation(String side, String symbol, double volume, double price) {
        // Posted to the JavaFX thread so the style change runs there whatever thread calls it.
        javafx.application.Platform.runLater(() -> {
            VBox targetBox = side.equals("SELL") ? sellBox : buyBox;
            // Captures the box's current price color, so after 200 ms of green the box returns to
            // that color rather than to neutral.
            String originalColor = side.equals("SELL") ? sellColor : buyColor;
            
            // Green flash
            targetBox.setStyle("-fx-background-color: #4CAF50; -fx-padding: 3;");
            
            Timeline flashReset = new Timeline(new KeyFrame(Duration.millis(200), e -> {
                targetBox.setStyle("-fx-background-color: " + originalColor + "; -fx-padding: 3;");
            }));
            flashReset.play();
        });
    }
    
    /**
     * Show error message
     */
    private void showError(String message) {
        // Posted with runLater so callers on any thread can report errors; showAndWait keeps the
        // dialog open until it is dismissed.
        javafx.application.Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.ERROR
            );
            alert.setTitle("Trading Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    /**
     * Serializes a map as a JSON object in the map's iteration order; for example, a map of a to 1
     * and b to x"y gives {"a":1,"b":"x\"y"}. Nested maps recurse through valueToJson.
     */
    private static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // The flag puts a comma before every entry except the first.
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            sb.append(valueToJson(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    private static String valueToJson(Object v) {
        if (v == null) return "null";
        // Numbers and booleans are written unquoted through String.valueOf, so a double 0.0
        // appears as 0.0.
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        // A nested Map is cast and written as an object.
        if (v instanceof Map) return toJson((Map<String, Object>) v);
        // Any other value becomes its toString text in quotes.
        return '"' + escape(String.valueOf(v)) + '"';
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again; other characters, such as newlines, pass through unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\""); 
    }
    
    /**
     * Show the panel
     */
    public void show() {
        // Restoring managed along with visible makes the parent lay the panel out again.
        setVisible(true);
        setManaged(true);
        // Re-enables updatePrices and the listener checks; a listener removed by cleanup is not
        // added back here.
        isActive = true;
    }
    
    /**
     * Hide the panel
     */
    public void hide() {
        // While unmanaged, the panel takes no layout space; isActive stays true, so prices and
        // colors keep updating while it is hidden.
        setVisible(false);
        setManaged(false);
    }
    
    /**
     * Cleanup - stops price updates and pending timelines
     */
    public void cleanup() {
        // Cleared first, so listener callbacks and poll ticks that arrive during teardown return
        // early.
        isActive = false;
        // The reference is dropped even if removal throws, so a later registerPriceListener can
        // add a fresh listener.
        if (priceListener != null) {
            try {
                MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
                if (marketWatch != null) {
                    marketWatch.removePriceUpdateListener(priceListener);
                }
            } catch (Exception ignored) {
            }
            priceListener = null;
        }
        if (priceTimeline != null) {
            priceTimeline.stop();
        }
        // Stopping the flash timers leaves each box in whatever color it has at this moment.
        if (sellFlashTimeline != null) {
            sellFlashTimeline.stop();
        }
        if (buyFlashTimeline != null) {
            buyFlashTimeline.stop();
        }
    }
}
