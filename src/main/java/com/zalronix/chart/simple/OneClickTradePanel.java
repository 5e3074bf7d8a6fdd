/*
 * Shows a horizontal JavaFX strip with a sell box, a volume spinner and a buy box that display
 * live bid/ask quotes and place one-click market orders. Quotes arrive through a listener
 * registered with MarketWatchAreaController once a symbol resolves. Until then, a 500 ms timeline
 * keeps retrying that registration and polls the chart controller. Both paths feed updatePrices,
 * which moves onto the FX thread, tints a box when its price moves and records lastBid/lastAsk. A
 * mouse release inside a box calls placeSellOrder or placeBuyOrder, which pick symbol and price
 * and pass them to submitOrder, which builds an event map for TradingIntegrationManager. cleanup
 * clears isActive, detaches the listener and stops the timers.
 */
package com.zalronix.chart.simple;

import com.zalronix.attach.OptionsDialog;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.controller.NewOrderDialogController;
import com.zalronix.ui.UiTranslator;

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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * One-click trade panel: sell on the left, volume controls in the middle,
 * buy on the right.
 * Live prices come from the MarketWatch price listener when a symbol is known;
 * otherwise they are polled from the chart controller.
 * Without a chart controller, orders are sent at the last known bid/ask
 * of the panel's symbol.
 */
public class OneClickTradePanel extends HBox {
    
    /**
     * Optional. When null, orders use the symbol field with lastBid/lastAsk, and resolveSymbol can
     * only use the symbol field.
     */
    private SimpleChartController chartController;
    private TextField volumeField;
    private Label sellPriceLabel;
    private Label sellPipsLabel;
    private Label buyPriceLabel;
    private Label buyPipsLabel;
    private Button sellButton;
    private Button buyButton;
    private VBox sellBox;
    private VBox buyBox;

    
    /**
     * Starts from the last volume used in the new-order dialog. The text listener keeps it in step
     * with volumeField, and the arrow buttons step it from here.
     */
    private double volume = NewOrderDialogController.getLastOrderVolume();
    /**
     * Zero means no quote yet. updatePrices needs a positive previous value before it tints a box,
     * and the symbol-only order path refuses to trade at zero.
     */
    private double lastBid = 0;
    private double lastAsk = 0;
    /**
     * Gates polling ticks, listener callbacks and updatePrices. cleanup sets it false and show
     * sets it true again; hide leaves it unchanged.
     */
    private boolean isActive = true;
    /**
     * Non-null while polling is running. startRefreshTimer checks it so that repeated calls do not
     * start a second timer.
     */
    private Timeline refreshTimeline;
    
    // Symbol context + MarketWatch live-price listener (used also when
    // chartController is NULL)
    private String symbol;
    /**
     * Non-null once registered. registerPriceListener treats a non-null value as already attached,
     * and cleanup uses it to unregister.
     */
    private MarketWatchAreaController.PriceUpdateListener priceListener;
    
    // Timelines that reset the tick color
    private Timeline sellFlashTimeline;
    private Timeline buyFlashTimeline;
    
    // Color constants
    private static final String NEUTRAL_COLOR = "#424242";  // Dark neutral for sell/buy buttons
    private static final String UP_COLOR = "#1976D2";       // Blue for price increase
    private static final String DOWN_COLOR = "#C62828";     // Red for price decrease
    private static final String BACKGROUND_COLOR = "rgba(255, 255, 255, 0.95)";
    
    // Lifetime of the blue/red tint after a tick before reverting to grey
    private static final long RESET_DELAY_MS = 120000;
    
    // Current colors
    private String sellColor = NEUTRAL_COLOR;
    /**
     * Track the tint each box currently shows, so flashOrderSent can restore it after the green
     * flash.
     */
    private String buyColor = NEUTRAL_COLOR;
    
    /**
     * Builds the layout but starts no price feed. Prices stay at 0.00 until setChartController
     * starts one or updatePrices is called directly.
     */
    public OneClickTradePanel() {
        buildLayout();
    }
    
    /**
     * Symbol-aware constructor. Works even with a NULL chartController
     * by subscribing directly to MarketWatchAreaController for live quotes.
     */
    public OneClickTradePanel(String symbol) {
        this.symbol = symbol;
        // The layout must exist before the feed starts, because updatePrices writes to the labels
        // and boxes.
        buildLayout();
        startRefreshTimer();
    }
    
    /**
     * Constructor with chart controller.
     */
    public OneClickTradePanel(SimpleChartController chartController) {
        this.chartController = chartController;
        buildLayout();
        startRefreshTimer();
    }
    
    /**
     * Sets the chart controller reference.
     */
    public void setChartController(SimpleChartController controller) {
        this.chartController = controller;
        // If a listener is already attached or polling is already running, this call adds nothing.
        // Because the listener resolves the symbol on every tick, it follows the new controller's
        // symbol unless the symbol field is set.
        startRefreshTimer();
    }
    
    private void buildLayout() {
        UiTranslator.setLeftToRight(this);
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(0);
        setPadding(new Insets(2));
        
        setStyle(
            "-fx-background-color: " + BACKGROUND_COLOR + ";" +
            "-fx-background-radius: 3;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);"
        );
        
        // The order of these calls fixes the order of the children: sell on the left, volume in
        // the middle, buy on the right.
        buildSellPanel();
        buildVolumePanel();
        buildBuyPanel();
    }
    
    private void buildSellPanel() {
        sellBox = new VBox(2);
        sellBox.setAlignment(Pos.CENTER);
        sellBox.setPrefWidth(110);
        sellBox.setMaxWidth(110);
        sellBox.setStyle(
            "-fx-background-color: " + sellColor + ";" +
            "-fx-padding: 3;"
        );
        
        // The caption is only decorative. Because it is mouse-transparent, presses fall through to
        // sellBox, which makes the whole box act as the button.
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
        sellButton.setMouseTransparent(true);
        
        // Price split: main part + last two digits e.g. 10664.|23
        sellPriceLabel = new Label("0.00");
        sellPriceLabel.setStyle(
            "-fx-text-fill: white;" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        sellPriceLabel.setAlignment(Pos.CENTER);
        
        sellPipsLabel = new Label("");
        sellPipsLabel.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.9);" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        sellPipsLabel.setAlignment(Pos.CENTER);
        
        HBox sellPriceContainer = new HBox(0);
        sellPriceContainer.setAlignment(Pos.CENTER);
        sellPriceContainer.getChildren().addAll(sellPriceLabel, sellPipsLabel);
        
        sellBox.getChildren().addAll(sellButton, sellPriceContainer);
        // Orders fire on release rather than press. The event reaches the box that was pressed
        // even if the pointer has moved, so isInside cancels the order when the pointer is dragged
        // off before release.
        sellBox.setOnMouseReleased(e -> {
            if (isInside(sellBox, e)) {
                placeSellOrder();
            }
        });
        
        getChildren().add(sellBox);
    }
    
    private void buildVolumePanel() {
        HBox volumePanel = new HBox(0);
        volumePanel.setAlignment(Pos.CENTER);
        volumePanel.setPrefWidth(78);
        volumePanel.setStyle(
            "-fx-background-color: #F5F5F5;" +
            "-fx-padding: 3;"
        );
        
        // Auto-repeat timelines and "pressed" flags so that the click that
        // follows a press does not change the volume a second time
        final Timeline[] incrementTimelineRef = {null};
        // Lambdas can only capture effectively final locals, so these one-element arrays give the
        // press, release, exit and action handlers mutable state they can share.
        final Timeline[] decrementTimelineRef = {null};
        final boolean[] wasPressedIncrement = {false};
        final boolean[] wasPressedDecrement = {false};
        
        // Locale.US guarantees a dot as the decimal separator, which Double.parseDouble needs in
        // order to read the text back.
        volumeField = new TextField(String.format(Locale.US, "%.2f", volume));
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
        
        // Any parseable text, including zero or a negative number, replaces volume. Unparseable
        // text leaves the previous value, and the order methods parse the field again themselves.
        volumeField.textProperty().addListener((obs, oldVal, newVal) -> {
            try {
                volume = Double.parseDouble(newVal);
            } catch (NumberFormatException ignored) {}
        });
        
        VBox arrowsBox = new VBox(1);
        arrowsBox.setAlignment(Pos.CENTER);
        
        // === Botón ▲ ===
        Button upArrow = new Button("▲");
        upArrow.setPrefSize(16, 18);
        upArrow.setMaxSize(16, 18);
        upArrow.setStyle(
            "-fx-background-color: #E0E0E0;" +
            "-fx-text-fill: #333333;" +
            "-fx-font-size: 7px;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 2 2 0 0;" +
            "-fx-padding: 0;"
        );
        
        // A mouse click fires both a press and an action. The press has already stepped the
        // volume, so the action it produces is swallowed by the flag. Keyboard activation fires
        // the action without a press and therefore steps once.
        upArrow.setOnAction(e -> {
            if (wasPressedIncrement[0]) {
                wasPressedIncrement[0] = false;
                return;
            }
            incrementVolume();
        });
        
        // Steps once at once, then after a 300 ms delay keeps stepping every 100 ms. For example,
        // holding for one second gives 1 + 7 = 8 steps, which is +0.08.
        upArrow.setOnMousePressed(e -> {
            wasPressedIncrement[0] = true;
            incrementVolume();
            
            incrementTimelineRef[0] = new Timeline(
                new KeyFrame(Duration.millis(100), ev -> incrementVolume())
            );
            incrementTimelineRef[0].setCycleCount(Timeline.INDEFINITE);
            incrementTimelineRef[0].setDelay(Duration.millis(300));
            incrementTimelineRef[0].play();
        });
        
        // Releasing the button ends auto-repeat. The exit handler below also ends it, so dragging
        // the pointer off the arrow stops the stepping.
        upArrow.setOnMouseReleased(e -> {
            if (incrementTimelineRef[0] != null) {
                incrementTimelineRef[0].stop();
                incrementTimelineRef[0] = null;
            }
        });
        
        upArrow.setOnMouseExited(e -> {
            if (incrementTimelineRef[0] != null) {
                incrementTimelineRef[0].stop();
                incrementTimelineRef[0] = null;
            }
        });
        
        // === Botón ▼ ===
        Button downArrow = new Button("▼");
        downArrow.setPrefSize(16, 18);
        downArrow.setMaxSize(16, 18);
        downArrow.setStyle(
            "-fx-background-color: #E0E0E0;" +
            "-fx-text-fill: #333333;" +
            "-fx-font-size: 7px;" +
            "-fx-border-width: 0;" +
            "-fx-background-radius: 0 0 2 2;" +
            "-fx-padding: 0;"
        );
        
        // Mirrors the up arrow: a click's action is swallowed after its press, and keyboard
        // activation steps once.
        downArrow.setOnAction(e -> {
            if (wasPressedDecrement[0]) {
                wasPressedDecrement[0] = false;
                return;
            }
            decrementVolume();
        });
        
        // Same timing as the up arrow: one step immediately, then repeats every 100 ms after a 300
        // ms delay until release or exit.
        downArrow.setOnMousePressed(e -> {
            wasPressedDecrement[0] = true;
            decrementVolume();
            
            decrementTimelineRef[0] = new Timeline(
                new KeyFrame(Duration.millis(100), ev -> decrementVolume())
            );
            decrementTimelineRef[0].setCycleCount(Timeline.INDEFINITE);
            decrementTimelineRef[0].setDelay(Duration.millis(300));
            decrementTimelineRef[0].play();
        });
        
        downArrow.setOnMouseReleased(e -> {
            if (decrementTimelineRef[0] != null) {
                decrementTimelineRef[0].stop();
                decrementTimelineRef[0] = null;
            }
        });
        
        downArrow.setOnMouseExited(e -> {
            if (decrementTimelineRef[0] != null) {
                decrementTimelineRef[0].stop();
                decrementTimelineRef[0] = null;
            }
        });
        
        arrowsBox.getChildren().addAll(upArrow, downArrow);
        volumePanel.getChildren().addAll(volumeField, arrowsBox);
        
        getChildren().add(volumePanel);
    }
    
    private void buildBuyPanel() {
        buyBox = new VBox(2);
        buyBox.setAlignment(Pos.CENTER);
        buyBox.setPrefWidth(110);
        buyBox.setMaxWidth(110);
        buyBox.setStyle(
            "-fx-background-color: " + buyColor + ";" +
            "-fx-padding: 3;"
        );
        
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
        // As on the sell side, presses fall through to buyBox so the whole box acts as the button.
        buyButton.setMouseTransparent(true);
        
        // Price split: main part + last two digits e.g. 10664.|23
        buyPriceLabel = new Label("0.00");
        buyPriceLabel.setStyle(
            "-fx-text-fill: white;" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        buyPriceLabel.setAlignment(Pos.CENTER);
        
        buyPipsLabel = new Label("");
        buyPipsLabel.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.9);" +
            "-fx-font-size: 18px;" +
            "-fx-font-weight: bold;" +
            "-fx-padding: 0;"
        );
        buyPipsLabel.setAlignment(Pos.CENTER);
        
        HBox buyPriceContainer = new HBox(0);
        buyPriceContainer.setAlignment(Pos.CENTER);
        buyPriceContainer.getChildren().addAll(buyPriceLabel, buyPipsLabel);
        
        buyBox.getChildren().addAll(buyButton, buyPriceContainer);
        // Same release-inside check as the sell box; a release after dragging off the box places
        // no order.
        buyBox.setOnMouseReleased(e -> {
            if (isInside(buyBox, e)) {
                placeBuyOrder();
            }
        });
        
        getChildren().add(buyBox);
    }
    
    /**
     * Attaches the MarketWatch live-price listener, or, if that is not yet
     * possible, starts a periodic refresh that keeps retrying it and polls
     * the chart controller meanwhile.
     */
    private void startRefreshTimer() {
        // Returns true on success so the chartController polling below is skipped.
        if (registerPriceListener()) {
            // Once the listener is attached, polling is not needed.
            return;
        }
        
        // Guards against a second timer when setChartController calls this method again.
        if (refreshTimeline != null) return;

        // Every 500 ms, retries the listener registration and otherwise polls. On success the
        // timer stops and clears itself, so from then on only the listener drives prices.
        refreshTimeline = new Timeline(
            new KeyFrame(Duration.millis(500), e -> {
                // While inactive, ticks do nothing, but the timer keeps running until cleanup
                // stops it.
                if (!isActive) return;
                
                // Retry registering the MarketWatch listener until it succeeds
                // (covers the case where the symbol isn't known yet at startup).
                if (registerPriceListener()) {
                    refreshTimeline.stop();
                    refreshTimeline = null;
                    return;
                }
                
                // Polling needs a chart controller. In symbol-only mode without a MarketWatch
                // instance, the labels stay at their initial values.
                if (chartController != null) {
                    updatePrices(chartController.getCurrentBid(), chartController.getCurrentAsk());
                }
            })
        );
        refreshTimeline.setCycleCount(Timeline.INDEFINITE);
        refreshTimeline.play();
    }
    
    /**
     * The price callback re-checks the CURRENT symbol on every tick, so a
     * symbol change needs no listener re-wiring.
     */
    private boolean registerPriceListener() {
        // Makes repeated calls harmless; only one listener is ever attached by this panel.
        if (priceListener != null) return true; // already attached
        
        try {
            String sym = resolveSymbol();
            // Without a symbol, returns false so the caller keeps polling and retrying.
            if (sym == null) return false;
            
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw == null) return false;
            
            // The callback receives ticks for every symbol. It compares each one with
            // resolveSymbol at call time, so a later symbol change on the chart needs no
            // re-registration.
            priceListener = (s, bid, ask, ts) -> {
                if (!isActive) return;
                String current = resolveSymbol();
                if (current != null && current.equals(s)) {
                    updatePrices(bid, ask);
                }
            };
            mw.addPriceUpdateListener(priceListener);
            return true;
        } catch (Exception ignored) {
            // Any failure counts as not yet available, and the polling timer will try again.
            return false;
        }
    }
    
    /**
     * Resolves the active symbol — prefers the symbol field, otherwise falls
     * back to the chart controller's symbol.
     */
    private String resolveSymbol() {
        // The explicit symbol field wins over the chart's symbol, and a blank value counts as
        // missing.
        if (symbol != null && !symbol.isBlank()) return symbol;
        try {
            // Null means no symbol yet, which callers treat as not ready.
            if (chartController == null) return null;
            String s = chartController.getSymbol();
            return (s == null || s.isBlank()) ? null : s;
        } catch (Exception ignored) {
            return null;
        }
    }
    
    /**
     * Updates the price labels; a box is tinted only when its price
     * actually changed.
     */
    public void updatePrices(double bid, double ask) {
        // Drops the update before queueing anything while the panel is inactive.
        if (!isActive) return;
        
        // All changes to labels, tints and lastBid/lastAsk are queued onto the JavaFX application
        // thread, so they run in order with the UI whichever thread calls this method.
        Platform.runLater(() -> {
            // The first quote never tints because lastBid is still 0. After that, for example, a
            // bid moving from 1.17940 to 1.17945 tints the sell box blue, while an unchanged bid
            // leaves the tint as it is.
            boolean bidChanged = (bid != lastBid && lastBid > 0);
            boolean askChanged = (ask != lastAsk && lastAsk > 0);
            
            if (bidChanged) {
                boolean isUp = bid > lastBid;
                flashSellBox(isUp);
            }
            
            if (askChanged) {
                boolean isUp = ask > lastAsk;
                flashBuyBox(isUp);
            }
            
            // Format as main part + last two digits -> e.g. "10664.", "23"
            String[] sellParts = formatPrice(bid);
            String[] buyParts = formatPrice(ask);
            
            sellPriceLabel.setText(sellParts[0]);
            sellPipsLabel.setText(sellParts[1]);
            
            buyPriceLabel.setText(buyParts[0]);
            buyPipsLabel.setText(buyParts[1]);
            
            // Stored after the comparisons, so the next call compares against this quote.
            lastBid = bid;
            lastAsk = ask;
        });
    }
    
    /**
     * Tints the sell box blue (up) or red (down) and reverts it to neutral
     * after RESET_DELAY_MS.
     */
    private void flashSellBox(boolean isUp) {
        // Blue when the bid rose and red when it fell.
        String newColor = isUp ? UP_COLOR : DOWN_COLOR;
        sellColor = newColor;
        
        // sellColor is updated along with the style, so flashOrderSent's revert restores this tint
        // rather than grey.
        sellBox.setStyle(
            "-fx-background-color: " + sellColor + ";" +
            "-fx-padding: 3;"
        );
        
        // Restart the reset timer
        if (sellFlashTimeline != null) sellFlashTimeline.stop();
        // Stopping the previous timer keeps an older one from greying the box early, so grey
        // returns only 120 s after the last change.
        sellFlashTimeline = new Timeline(
            new KeyFrame(Duration.millis(RESET_DELAY_MS), e -> {
                // Resets sellColor as well, so a later green flash reverts to grey.
                sellColor = NEUTRAL_COLOR;
                sellBox.setStyle(
                    "-fx-background-color: " + NEUTRAL_COLOR + ";" +
                    "-fx-padding: 3;"
                );
            })
        );
        sellFlashTimeline.play();
    }
    
    /**
     * Tints the buy box blue (up) or red (down) and reverts it to neutral
     * after RESET_DELAY_MS.
     */
    private void flashBuyBox(boolean isUp) {
        // Same rule for the ask: blue when it rose, red when it fell.
        String newColor = isUp ? UP_COLOR : DOWN_COLOR;
        buyColor = newColor;
        
        buyBox.setStyle(
            "-fx-background-color: " + buyColor + ";" +
            "-fx-padding: 3;"
        );
        
        // Restart the reset timer
        if (buyFlashTimeline != null) buyFlashTimeline.stop();
        // Replacing the running timer restarts the two-minute countdown from the latest ask
        // change.
        buyFlashTimeline = new Timeline(
            new KeyFrame(Duration.millis(RESET_DELAY_MS), e -> {
                buyColor = NEUTRAL_COLOR;
                buyBox.setStyle(
                    "-fx-background-color: " + NEUTRAL_COLOR + ";" +
                    "-fx-padding: 3;"
                );
            })
        );
        buyFlashTimeline.play();
    }
    
    /**
     * Formats the price as [main part, last two digits] using the symbol's decimals.
     * e.g. 1.17945 -> ["1.179", "45"]; 10664.23 -> ["10664.", "23"]
     */
    private String[] formatPrice(double price) {
        String[] parts = new String[2];
        // Uses the symbol's digits from MarketWatch, or a guess from the price size.
        int decimals = resolveDecimals();
        
        if (price <= 0) {
            // Zero or negative prices show zeros, e.g. "0.00000" with 5 decimals, and an empty
            // small part. String.format without a locale uses the default one here.
            parts[0] = String.format("%." + decimals + "f", 0.0);
            parts[1] = "";
            return parts;
        }
        
        String full = String.format("%." + decimals + "f", price);
        
        // The last two characters form the small part; everything else is the main part.
        if (decimals >= 2) {
            // With 5 decimals, 1.17945 becomes "1.17945", which splits into "1.179" and "45". With
            // 2 decimals, 10664.23 splits into "10664." and "23", and the dot stays in the main
            // part.
            parts[0] = full.substring(0, full.length() - 2);
            parts[1] = full.substring(full.length() - 2);
        } else {
            // With 0 or 1 decimals there are not two fractional digits to split off, so the whole
            // string is the main part, e.g. "105.3".
            parts[0] = full;
            parts[1] = "";
        }
        return parts;
    }
    
    /**
     * Resolves the decimal count for the CURRENT symbol from
     * MarketWatchAreaController, falling back to a guess from the last price.
     */
    private int resolveDecimals() {
        String sym = resolveSymbol();
        
        if (sym != null) {
            try {
                MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
                if (mw != null) {
                    int digits = mw.getDecimalPlaces(sym);
                    // A negative digit count from MarketWatch is treated as unknown, and the code
                    // falls through to the guess.
                    if (digits >= 0) return digits;
                }
            } catch (Exception ignored) {}
        }
        
        // The guess goes by size: 100 or more gives 2 decimals (10664.23), 10 up to 100 gives 3,
        // and anything lower, including no quote, gives 5 (1.17945).
        double refPrice = lastBid > 0 ? lastBid : lastAsk;
        if (refPrice >= 100) return 2;
        if (refPrice >= 10)  return 3;
        return 5;
    }
    
    /**
     * Sets volume programmatically.
     */
    public void setVolume(double vol) {
        // Values below 0.01 are ignored and the field is left as it was. Unlike the arrow steps,
        // there is no upper cap here.
        if (vol < 0.01) {
            return;
        }
        // Rounds to hundredths, e.g. 0.127 becomes 0.13. Setting the text then fires the listener,
        // which parses the same value back.
        this.volume = Math.round(vol * 100.0) / 100.0;
        if (volumeField != null) {
            volumeField.setText(String.format(Locale.US, "%.2f", volume));
        }
    }
    
    private void incrementVolume() {
        // Repeated 0.01 additions build up binary rounding error, so the result is rounded to
        // hundredths. At 100.00, further steps are ignored.
        double newVol = volume + 0.01;
        if (newVol <= 100.0) {
            volume = Math.round(newVol * 100.0) / 100.0;
            volumeField.setText(String.format(Locale.US, "%.2f", volume));
        }
    }
    
    private void decrementVolume() {
        double newVol = volume - 0.01;
        // The floor is 0.01, so a step that would reach 0.00 is ignored.
        if (newVol >= 0.01) {
            volume = Math.round(newVol * 100.0) / 100.0;
            volumeField.setText(String.format(Locale.US, "%.2f", volume));
        }
    }
    
    private static boolean isInside(Region region, MouseEvent e) {
        // The coordinates are relative to the region that received the event, and the edges count
        // as inside.
        return e.getX() >= 0 && e.getY() >= 0 && 
               e.getX() <= region.getWidth() && 
               e.getY() <= region.getHeight();
    }
    
    /**
     * With a chartController, sells at its current bid. Without one, sells
     * the panel's symbol at the last live bid.
     */
    private void placeSellOrder() {
        System.out.println("═══════════════════════════════════════");
        System.out.println("🔴 SELL BUTTON CLICKED");
        System.out.println("═══════════════════════════════════════");

        // In symbol-only mode the order uses the panel's symbol and the last bid the feed
        // delivered.
        if (chartController == null) {
            if (symbol == null || symbol.isBlank()) {
                System.out.println("❌ no chart and no symbol");
                showError("Chart controller not connected");
                return;
            }
            try {
                // Parses the field text as typed. Unparseable text throws NumberFormatException,
                // which lands in the catch below and shows an error dialog.
                double volume = Double.parseDouble(volumeField.getText());
                // Refuses to sell until at least one bid has been applied by updatePrices.
                if (lastBid <= 0) {
                    showError("No live price for " + symbol + " yet.");
                    return;
                }
                submitOrder("SELL", symbol, volume, lastBid);
            } catch (Exception e) {
                showError("Error executing SELL: " + e.getMessage());
            }
            return;
        }
        
        // Chart-hosted path
        try {
            // With a chart, the price is the chart's bid at click time and the symbol comes from
            // the chart, even when the symbol field is set.
            double volume = Double.parseDouble(volumeField.getText());
            double sellPrice = chartController.getCurrentBid();
            String symbol = chartController.getSymbol();
            
            System.out.println("🔴 ONE-CLICK SELL ORDER");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + sellPrice);
            
            submitOrder("SELL", symbol, volume, sellPrice);
            
        } catch (Exception ex) {
            System.out.println("❌ Exception in executeSell: " + ex.getMessage());
            ex.printStackTrace();
            showError("Error executing SELL: " + ex.getMessage());
        }
    }
    
    /**
     * With a chartController, buys at its current ask. Without one, buys
     * the panel's symbol at the last live ask.
     */
    private void placeBuyOrder() {
        System.out.println("═══════════════════════════════════════");
        System.out.println("🟢 BUY BUTTON CLICKED");
        System.out.println("═══════════════════════════════════════");

        // Symbol-only mode again, this time using the last ask the feed delivered.
        if (chartController == null) {
            if (symbol == null || symbol.isBlank()) {
                System.out.println("❌ no chart and no symbol");
                showError("Chart controller not connected");
                return;
            }
            try {
                double volume = Double.parseDouble(volumeField.getText());
                // Refuses to buy until at least one ask has been applied.
                if (lastAsk <= 0) {
                    showError("No live price for " + symbol + " yet.");
                    return;
                }
                submitOrder("BUY", symbol, volume, lastAsk);
            } catch (Exception e) {
                showError("Error executing BUY: " + e.getMessage());
            }
            return;
        }
        
        // Chart-hosted path
        try {
            double volume = Double.parseDouble(volumeField.getText());
            // The chart path buys at the chart's current ask and uses the chart's symbol.
            double buyPrice = chartController.getCurrentAsk();
            String symbol = chartController.getSymbol();
            
            System.out.println("🟢 ONE-CLICK BUY ORDER");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + buyPrice);
            
            submitOrder("BUY", symbol, volume, buyPrice);
            
        } catch (Exception ex) {
            System.out.println("❌ Exception in executeBuy: " + ex.getMessage());
            ex.printStackTrace();
            showError("Error executing BUY: " + ex.getMessage());
        }
    }
    
    /**
     * Submit new market order to Broker Admin via TradingIntegrationManager.
     */
    private void submitOrder(String side, String symbol, double volume, double price) {
        try {
            // Written as !(volume > 0) so that NaN, which parseDouble accepts for the text "NaN",
            // is rejected along with zero and negative values.
            if (!(volume > 0)) {
                showError("Volume must be greater than zero.");
                return;
            }
            // Checks the connection before building the event, so nothing is sent while
            // disconnected.
            if (!isIntegrationAvailable()) {
                showError("Not connected to Broker Admin.\nPlease check your connection.");
                return;
            }
            
            // The order ID is the current time in milliseconds as text. The timestamp below is
            // read separately and may differ from it.
            String orderId = String.valueOf(System.currentTimeMillis());
            
            Map<String, Object> event = new HashMap<>();
            event.put("orderId", orderId);
            event.put("symbol", symbol);
            // side and type both carry BUY or SELL. Stop loss and take profit are sent as zero,
            // and deviation comes from OptionsDialog.
            event.put("side", side.toUpperCase()); // BUY or SELL
            event.put("type", side.toUpperCase()); // BUY or SELL
            event.put("orderType", "MARKET");      // MARKET order
            event.put("deviation", OptionsDialog.getDeviationPips());
            event.put("volume", volume);
            event.put("price", price);
            event.put("stopLoss", 0.0);
            event.put("takeProfit", 0.0);
            event.put("comment", "One Click Trade");
            event.put("timestamp", System.currentTimeMillis());
            
            // On success the order is logged to the journal and its box flashes green. On failure
            // an error dialog is shown.
            boolean sent = sendToBrokerViaIntegration(event);
            
            if (sent) {
                com.zalronix.sound.JournalManager.getInstance().logOrderSent(side.toUpperCase(), symbol, volume, price);
                System.out.println("✅ " + side + " order sent to Broker Admin");
                System.out.println("   OrderID: " + orderId);
                
                // Flash the box to indicate order sent
                flashOrderSent(side, symbol, volume, price);
            } else {
                showError("Failed to send trade to broker.\nPlease try again.");
            }
            
        } catch (Exception e) {
            // Any exception during validation or sending ends in an error dialog rather than
            // escaping to the event handler.
            System.err.println("Error executing trade: " + e.getMessage());
            showError("Trade execution error: " + e.getMessage());
        }
    }
    
    /* ============================================================
       INTEGRATION: Use TradingIntegrationManager
       ============================================================ */
    
    /**
     * Check if TradingIntegrationManager is available and active or connected.
     */
    private boolean isIntegrationAvailable() {
        try {
            // Counts as available when the manager reports active integration or, failing that, a
            // connection.
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            
            if (manager == null) {
                System.out.println("⚠️ TradingIntegrationManager instance is null");
                return false;
            }
            
            // This local isActive shadows the panel's field and only holds the manager's state.
            boolean isActive = manager.isIntegrationActive();
            System.out.println("🔍 isIntegrationActive() = " + isActive);
            
            if (isActive) {
                return true;
            }
            
            boolean isConnected = manager.isConnected();
            System.out.println("🔍 isConnected() = " + isConnected);
            
            return isConnected;
            
        } catch (Throwable t) {
            System.out.println("❌ Error checking integration: " + t.getMessage());
            return false;
        }
    }
    
    /**
     * Send trade event to Broker Admin via TradingIntegrationManager.
     */
    private boolean sendToBrokerViaIntegration(Map<String, Object> event) {
        try {
            // Returns sendTradeExecution's result unchanged. Any Throwable becomes false, which
            // submitOrder reports as a failed send.
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            
            if (manager == null) {
                System.out.println("❌ TradingIntegrationManager instance is NULL");
                return false;
            }
            
            System.out.println("📤 Calling sendTradeExecution(Map)...");
            boolean result = manager.sendTradeExecution(event);
            
            if (!result) {
                System.err.println("❌ sendTradeExecution returned false - Trade NOT sent!");
            }
            
            return result;
            
        } catch (Throwable t) {
            System.err.println("❌ Failed to send via Integration: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }
    
    // ===== JSON builder methods =====
    
    private static String toJson(Map<String, Object> map) {
        // Writes the entries in the map's iteration order, with a comma before every entry except
        // the first.
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            sb.append(valueToJson(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }
    
    private static String valueToJson(Object v) {
        // Numbers and booleans are written bare via String.valueOf, nested maps recurse, and
        // everything else is quoted after escaping.
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) v;
            return toJson(m);
        }
        return "\"" + escape(String.valueOf(v)) + "\"";
    }
    
    private static String escape(String s) {
        if (s == null) return "";
        // Only backslashes and double quotes are escaped. Backslashes go first so the ones added
        // for quotes are not doubled, e.g. a"b becomes a\"b. Null becomes an empty string.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Shows visual feedback when order sent.
     */
    private void flashOrderSent(String side, String symbol, double volume, double price) {
        // Runs on the FX thread because it restyles a box and starts a timeline. Any side other
        // than "SELL" targets the buy box.
        Platform.runLater(() -> {
            // Brief green flash to indicate success
            VBox targetBox = "SELL".equals(side) ? sellBox : buyBox;
            
            // Flash green
            targetBox.setStyle(
                "-fx-background-color: #4CAF50; " +
                "-fx-padding: 3;"
            );
            
            // Revert after 200ms to the tint the box has by then
            Timeline revert = new Timeline(
                new KeyFrame(Duration.millis(200), e -> {
                    // Reads sellColor or buyColor when the 200 ms are up, so a tick tint that
                    // arrived during the flash is kept.
                    targetBox.setStyle(
                        "-fx-background-color: " + ("SELL".equals(side) ? sellColor : buyColor) + "; " +
                        "-fx-padding: 3;"
                    );
                })
            );
            revert.play();
        });
    }
    
    /**
     * Shows error message dialog.
     */
    private void showError(String message) {
        // Queued to the FX thread so it can be called from anywhere. showAndWait runs a nested
        // event loop, so the UI keeps updating while the dialog is open.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Trading Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    public void show() {
        setVisible(true);
        setManaged(true);
        // Reactivating lets updatePrices and the callbacks run again. A listener or timer removed
        // by cleanup is not restarted here.
        isActive = true;
    }
    
    public void hide() {
        // Only hides the panel and drops it from layout. isActive stays set, so prices keep
        // updating while hidden.
        setVisible(false);
        setManaged(false);
    }
    
    /**
     * Cleanup resources, including the MarketWatch listener.
     */
    public void cleanup() {
        // Clearing the flag first makes the callbacks and updates still in flight drop their work.
        isActive = false;
        
        if (priceListener != null) {
            try {
                MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
                if (mw != null) {
                    mw.removePriceUpdateListener(priceListener);
                }
            } catch (Exception ignored) {}
            // Cleared so registerPriceListener would attach a fresh listener if it is called
            // again.
            priceListener = null;
        }
        
        if (refreshTimeline != null) {
            refreshTimeline.stop();
        }
        // Stopping a pending reset leaves the box in whatever tint it currently shows.
        if (sellFlashTimeline != null) {
            sellFlashTimeline.stop();
        }
        if (buyFlashTimeline != null) {
            buyFlashTimeline.stop();
        }
    }
}
