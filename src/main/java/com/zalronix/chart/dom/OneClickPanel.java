package com.zalronix.chart.dom;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.ui.UiTranslator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.animation.Animation;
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
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * One Click Trading Panel.
 *
 * Layout (single horizontal row of three fixed-width columns):
 *
 *    [ SELL side ]   [ volume column ]   [ BUY side ]
 *
 * Each side holds its order button, a big label with the highlighted digits
 * of the price and a small label with the leading part of the price.
 */
public class OneClickPanel extends HBox {

    /** Chart-bound controller (live trading mode). Null in strategy-tester embed mode. */
    private ChartAreaController chartController;

    /** The panel's symbol and the number of decimals used to render prices. */
    private String symbol;          // resolved from the chart in live mode, passed in tester mode
    /**
     * Holds until a positive value arrives from the constructor, the decimal-place lookup or
     * setDigits(). None of them ever stores zero or a negative.
     */
    private int digits = 5;                 // sane default until resolved

    // UI components
    private TextField volumeField;
    private Label sellMainLabel;            // big label: the highlighted two digits of the price
    private Label sellFractionLabel;       // small label: the leading part of the price
    private Label buyMainLabel;
    private Label buyFractionLabel;
    private Button sellButton;
    private Button buyButton;
    private VBox sellBox;
    private VBox buyBox;

    // State
    private double defaultVolume = 1.0; // tester mode overrides this to 0.01 in the 2-arg ctor
    /**
     * Zero means no tick seen yet. refreshPrices() skips the up/down flash until a previous price
     * exists.
     */
    private double lastBid = 0;
    private double lastAsk = 0;
    /**
     * Last prices shown. Tester mode sends orders at these, so zero means no price has been pushed
     * yet.
     */
    private double currentBid = 0;
    private double currentAsk = 0;
    /**
     * Gates both the polling refresh and updatePrices(). hide() and cleanup() clear it.
     */
    private boolean isActive = true;

    // Refresh timeline
    private Timeline refreshTimeline;

    // Color shortcuts
    private static final String SELL_COLOR = "#C62828";   // red
    private static final String BUY_COLOR = "#1976D2";    // blue
    private static final String PANEL_BACKGROUND = "rgba(255, 255, 255, 0.95)";

    /**
     * Constructor - requires a ChartAreaController for data access
     */
    public OneClickPanel(ChartAreaController chartController) {
        // initLayout() must run before startRefreshTimer(): the first tick writes into labels it
        // creates.
        this.chartController = chartController;
        initLayout();
        resolveSymbol();
        startRefreshTimer();
    }

    /**
     * Constructor used by the Strategy Tester replay view: prices are pushed in
     * via updatePrices(bid, ask), symbol/digits are explicit, and order clicks
     * are sent through sendTradeToBroker() from submitOrder().
     */
    public OneClickPanel(String symbol, int digits) {
        this.chartController = null;   // tester embed mode: no live chart data
        this.symbol          = symbol;
        // A non-positive count would give an unusable format, so it falls back to 5.
        this.digits          = digits > 0 ? digits : 5;
        this.defaultVolume   = 0.01;   // tester default
        initLayout();
        // Seed volume field so a click before first updatePrices() has a valid value
        if (volumeField != null) {
            // The field listener keeps defaultVolume in step with this text.
            volumeField.setText(String.format(Locale.ROOT, "%.2f", defaultVolume));
        }
    }

    /** Shared layout builder. */
    private void initLayout() {
        // Keep the panel laid out left to right
        UiTranslator.setLeftToRight(this);

        setSpacing(0);
        setAlignment(Pos.CENTER);
        setPadding(new Insets(0));
        setStyle("-fx-background-color: " + PANEL_BACKGROUND + ";" +
                "-fx-border-color: #CCCCCC;" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 3;" +
                "-fx-background-radius: 3;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 5, 0, 0, 2);");

        // Call order fixes the child order, so SELL ends up left, volume in the middle and BUY
        // right.
        buildSellSide();
        buildVolumeColumn();
        buildBuySide();
    }

    // =====================================================
    // LAYOUT BUILDERS
    // =====================================================

    /**
     * Builds the SELL side: SELL button, big price label, small price label.
     */
    private void buildSellSide() {
        sellBox = new VBox(2);
        sellBox.setAlignment(Pos.CENTER);
        // Fixed-size container so every component centers.
        sellBox.setPrefWidth(95);
        sellBox.setMaxWidth(95);
        sellBox.setStyle("-fx-background-color: " + SELL_COLOR + ";-fx-padding: 3;");

        // SELL CTA
        sellButton = new Button("SELL");
        sellButton.setPrefSize(89, 20);
        sellButton.setMaxSize(89, 20);
        sellButton.setStyle(buttonStyle(false));
        sellButton.setOnAction(e -> sellMarket());
        sellButton.setOnMouseEntered(e -> sellButton.setStyle(buttonStyle(true)));
        sellButton.setOnMouseExited(e -> sellButton.setStyle(buttonStyle(false)));

        // Big price label
        sellMainLabel = new Label("--");
        sellMainLabel.setStyle(
                "-fx-text-fill: white;" +
                        "-fx-font-size: 36px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0;"
        );
        sellMainLabel.setAlignment(Pos.CENTER);

        // Small price label
        sellFractionLabel = new Label("--");
        sellFractionLabel.setStyle(
                "-fx-text-fill: rgba(255,255,255,0.9);" +
                        "-fx-font-size: 11px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0 0 2 0;"
        );
        sellFractionLabel.setAlignment(Pos.CENTER);

        // Top to bottom: button, highlighted digits, leading part.
        sellBox.getChildren().addAll(sellButton, sellMainLabel, sellFractionLabel);
        getChildren().add(sellBox);
    }

    private static String buttonStyle(boolean hover) {
        return "-fx-background-color: rgba(0,0,0," + (hover ? "0.3" : "0.2") + ");" +
                "-fx-text-fill: white;" +
                "-fx-font-size: 11px;" +
                "-fx-font-weight: bold;" +
                "-fx-border-width: 0;" +
                "-fx-background-radius: 2;" +
                "-fx-cursor: hand;";
    }

    private static String arrowButtonStyle(boolean hover) {
        return "-fx-background-color: " + (hover ? "#EEEEEE" : "#F5F5F5") + ";" +
                "-fx-text-fill: " + (hover ? "#333333" : "#666666") + ";" +
                "-fx-font-size: 10px;" +
                "-fx-border-color: " + (hover ? "#CCCCCC" : "#DDDDDD") + ";" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 2;" +
                "-fx-background-radius: 2;" +
                "-fx-padding: 0;" +
                "-fx-cursor: hand;";
    }

    /**
     * Center column with volume: up button, volume field, down button.
     */
    private void buildVolumeColumn() {
        VBox volumeBox = new VBox(1);
        volumeBox.setAlignment(Pos.CENTER);
        volumeBox.setPrefWidth(60);
        volumeBox.setMaxWidth(60);
        volumeBox.setStyle("-fx-background-color: white;" +
                "-fx-padding: 2;");

        Button upButton = new Button("\u25b2");
        upButton.setPrefSize(56, 18);
        upButton.setMaxSize(56, 18);
        upButton.setStyle(arrowButtonStyle(false));
        upButton.setOnAction(e -> incrementVolume());
        upButton.setOnMouseEntered(e -> upButton.setStyle(arrowButtonStyle(true)));
        upButton.setOnMouseExited(e -> upButton.setStyle(arrowButtonStyle(false)));

        volumeField = new TextField(String.format(Locale.ROOT, "%.2f", defaultVolume));
        volumeField.setPrefSize(56, 22);
        volumeField.setMaxSize(56, 22);
        volumeField.setAlignment(Pos.CENTER);
        volumeField.setStyle("-fx-background-color: white;" +
                "-fx-border-color: #DDDDDD;" +
                "-fx-border-width: 1;" +
                "-fx-border-radius: 2;" +
                "-fx-background-radius: 2;" +
                "-fx-font-size: 12px;" +
                "-fx-font-weight: bold;" +
                "-fx-text-fill: #333333;" +
                "-fx-padding: 0;");

        // Accepts only digits with at most one dot. Anything else reverts to the previous text.
        volumeField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal.matches("\\d*\\.?\\d*")) {
                volumeField.setText(oldVal);
                return;
            }
            // "" and "." pass the pattern but fail to parse, so defaultVolume keeps its last
            // positive value.
            try {
                double v = Double.parseDouble(newVal);
                // Zero is allowed in the field but never stored. submitOrder() reads the field
                // text, so a field of "0" is rejected at click time.
                if (v > 0) defaultVolume = v;
            } catch (Exception ignored) {}
        });

        Button downButton = new Button("\u25bc");
        downButton.setPrefSize(56, 18);
        downButton.setMaxSize(56, 18);
        downButton.setStyle(arrowButtonStyle(false));
        downButton.setOnAction(e -> decrementVolume());
        downButton.setOnMouseEntered(e -> downButton.setStyle(arrowButtonStyle(true)));
        downButton.setOnMouseExited(e -> downButton.setStyle(arrowButtonStyle(false)));

        volumeBox.getChildren().addAll(upButton, volumeField, downButton);
        getChildren().add(volumeBox);
    }

    /**
     * Builds the BUY side: BUY button, big price label, small price label.
     */
    private void buildBuySide() {
        buyBox = new VBox(2);
        buyBox.setAlignment(Pos.CENTER);
        buyBox.setPrefWidth(95);
        buyBox.setMaxWidth(95);
        buyBox.setStyle("-fx-background-color: " + BUY_COLOR + ";-fx-padding: 3;");

        // BUY CTA
        buyButton = new Button("BUY");
        buyButton.setPrefSize(89, 20);
        buyButton.setMaxSize(89, 20);
        buyButton.setStyle(buttonStyle(false));
        buyButton.setOnAction(e -> buyMarket());
        buyButton.setOnMouseEntered(e -> buyButton.setStyle(buttonStyle(true)));
        buyButton.setOnMouseExited(e -> buyButton.setStyle(buttonStyle(false)));

        // Big price label
        buyMainLabel = new Label("--");
        buyMainLabel.setStyle(
                "-fx-text-fill: white;" +
                        "-fx-font-size: 36px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0;"
        );
        buyMainLabel.setAlignment(Pos.CENTER);

        // Small price label
        buyFractionLabel = new Label("--");
        buyFractionLabel.setStyle(
                "-fx-text-fill: rgba(255,255,255,0.9);" +
                        "-fx-font-size: 11px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0 0 2 0;"
        );
        buyFractionLabel.setAlignment(Pos.CENTER);

        buyBox.getChildren().addAll(buyButton, buyMainLabel, buyFractionLabel);
        getChildren().add(buyBox);
    }

    // =====================================================
    // REFRESH
    // =====================================================

    private void startRefreshTimer() {
        // Tester mode is push-based, so no timer is created and refreshTimeline stays null.
        if (chartController == null) return; // tester embed mode is push-based: no timer
        // Polls every 100 ms, up to ten refreshes a second, on the FX thread.
        refreshTimeline = new Timeline(
                new KeyFrame(Duration.millis(100), e -> refreshFromChart())
        );
        refreshTimeline.setCycleCount(Animation.INDEFINITE);
        refreshTimeline.play();
    }

    private void refreshFromChart() {
        if (chartController == null || !isActive) return;
        try {
            double bid = chartController.getCurrentBid();
            double ask = chartController.getCurrentAsk();
            // Non-positive quotes are skipped, so the labels keep the last good prices.
            if (bid > 0 && ask > 0) {
                refreshPrices(bid, ask);
            }
        } catch (Exception e) {
            // Ignored; the next tick tries again
        }
    }

    /**
     * Push live prices into the panel. Used in tester embed mode where the
     * panel is fed by the host engine rather than pulling from a chart controller.
     * Can be called from any thread; transfers to the JavaFX Application Thread.
     */
    public void updatePrices(double bid, double ask) {
        // These checks run again on the FX thread because the hop re-enters this method.
        if (bid <= 0 || ask <= 0) return;       // invalid data check
        if (!isActive) return;                  // one click not active

        // transfer to JavaFX UI Thread when called from Worker Thread
        if (!javafx.application.Platform.isFxApplicationThread()) {
            javafx.application.Platform.runLater(() -> updatePrices(bid, ask));
            return;
        }
        refreshPrices(bid, ask);
    }

    /**
     * Must run on the FX thread because it writes labels and box styles. The timer and
     * updatePrices() both call it there.
     */
    private void refreshPrices(double bid, double ask) {
        currentBid = bid;
        currentAsk = ask;

        // Index 0 goes to the big label and index 1 to the small one.
        String[] bidParts = splitPrice(bid);
        String[] askParts = splitPrice(ask);

        sellMainLabel.setText(bidParts[0]);
        sellFractionLabel.setText(bidParts[1]);
        buyMainLabel.setText(askParts[0]);
        buyFractionLabel.setText(askParts[1]);

        // The sell box follows the bid and the buy box follows the ask. An unchanged price does
        // not flash.
        if (lastBid != 0) {
            if (bid > lastBid) flashBox(sellBox, true);
            else if (bid < lastBid) flashBox(sellBox, false);
        }
        if (lastAsk != 0) {
            if (ask > lastAsk) flashBox(buyBox, true);
            else if (ask < lastAsk) flashBox(buyBox, false);
        }

        lastBid = bid;
        lastAsk = ask;
    }

    /**
     * Splits a price, formatted with the symbol's decimal-place count, into
     * [highlighted digits, leading part]. With three or more decimals the
     * highlighted digits are the two before the last decimal, and the last
     * decimal is not shown.
     *
     * <p>Example at digits=5: {@code 1.30123} gives {@code ["12", "1.30"]}.
     */
    private String[] splitPrice(double price) {
        // Example at digits=3: 150.123 gives ["12", "150."]. At digits=2, 1.23 gives ["23", "1"],
        // with no dot in the leading part.
        String fullPriceString = String.format("%." + Math.max(0, digits) + "f", price);
        int dotIndex = fullPriceString.indexOf('.');
        if (dotIndex < 0) {
            // Integer-only price: highlight the last 2 digits.
            if (fullPriceString.length() <= 2) {
                // Example: "7" gives ["7", ""].
                return new String[]{fullPriceString, ""};
            }
            // Example at digits=0: "12345" gives ["45", "123"].
            String fraction = fullPriceString.substring(fullPriceString.length() - 2);
            String main = fullPriceString.substring(0, fullPriceString.length() - 2);
            return new String[]{fraction, main};
        }

        String afterDot = fullPriceString.substring(dotIndex + 1);
        String fraction;
        String main;
        if (afterDot.length() >= 3) {
            // Takes the two decimals before the last one. The last decimal is dropped from both
            // labels.
            fraction = afterDot.substring(afterDot.length() - 3, afterDot.length() - 1);
            main = fullPriceString.substring(0, dotIndex + 1 + afterDot.length() - 3);
        } else if (afterDot.length() == 2) {
            fraction = afterDot;
            main = fullPriceString.substring(0, dotIndex);
        } else {
            // fewer than 2 decimals: highlight every decimal place
            fraction = afterDot;
            main = fullPriceString.substring(0, dotIndex);
        }
        return new String[]{fraction, main};
    }


    private void flashBox(VBox box, boolean isUp) {
        String flashColor;
        if (chartController != null) {
            try {
                flashColor = toRgbaString(isUp ? chartController.getBullishColor() : chartController.getBearishColor());
            } catch (Exception e) {
                // Fixed tints are used whenever the chart colours cannot be read.
                flashColor = isUp ? "#2E7D32" : "#8E1B1B";
            }
        } else {
            // Tester embed mode: fixed flash tints
            flashColor = isUp ? "#2E7D32" : "#8E1B1B";
        }
        // The box is matched by identity, so only sellBox restores to red and any other box to
        // blue.
        final String baseColor = (box == sellBox) ? SELL_COLOR : BUY_COLOR;

        // Flash colour now, then back to the side's fixed colour after 150 ms. The restore
        // overwrites whatever style is set in between.
        box.setStyle("-fx-background-color: " + flashColor + ";-fx-padding: 3;");
        Timeline flash = new Timeline(new KeyFrame(Duration.millis(150),
                e -> box.setStyle("-fx-background-color: " + baseColor + ";-fx-padding: 3;")));
        flash.play();
    }

    private String toRgbaString(Color color) {
        // Channels 0..1 scale to 0..255 and are truncated. Example: red 0.5 gives 127. Opacity
        // keeps two decimals.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255),
                color.getOpacity());
    }

    // =====================================================
    // VOLUME CONTROL
    // =====================================================

    private void incrementVolume() {
        // Example: 0.1 + 0.01 is 0.11000000000000001. The field shows "0.11", and the listener
        // then stores the parsed 0.11.
        double newVolume = defaultVolume + 0.01;
        // Steps stop at 100. Typed values have no upper limit.
        if (newVolume <= 100.0) {
            defaultVolume = newVolume;
            volumeField.setText(String.format(Locale.ROOT, "%.2f", defaultVolume));
        }
    }

    private void decrementVolume() {
        double newVolume = defaultVolume - 0.01;
        // Stepping never goes below 0.01.
        if (newVolume >= 0.01) {
            defaultVolume = newVolume;
            volumeField.setText(String.format(Locale.ROOT, "%.2f", defaultVolume));
        }
    }

    // =====================================================
    // ORDER EXECUTION
    // =====================================================

    private void sellMarket() { submitOrder("SELL"); }

    private void buyMarket() { submitOrder("BUY"); }

    private void submitOrder(String side) {
        double volume;
        try {
            // The volume comes from the field text, not defaultVolume. Empty text or "." ends here
            // with an alert.
            volume = Double.parseDouble(volumeField.getText());
        } catch (Exception ex) {
            showError("Invalid volume");
            return;
        }
        if (volume <= 0) {
            showError("Invalid volume");
            return;
        }

        // Live-trading mode: the chart controller executes the trade.
        if (chartController != null) {
            try {
                // The live price is read at click time, so it can differ from what the labels
                // show. SELL fills at bid and BUY at ask.
                double price = "SELL".equals(side) ? chartController.getCurrentBid()
                        : chartController.getCurrentAsk();
                chartController.executeOneClickTrade(side, volume, price);
            } catch (Exception ex) {
                showError("Order failed: " + ex.getMessage());
            }
            return;
        }

        // Tester mode uses the last pushed quote.
        double price = "SELL".equals(side) ? currentBid : currentAsk;
        if (price <= 0) {
            showError("No live price for " + symbol + " yet.");
            return;
        }
        sendTradeToBroker(side, volume, price);
    }

    /**
     * Sends a market order through the trading bridge.
     *
     * <p>{@link TradingIntegrationManager#getInstance()} returning null means the
     * bridge is not available; an alert is shown instead.
     */
    private void sendTradeToBroker(String side, double volume, double price) {
        try {
            TradingIntegrationManager bridge = TradingIntegrationManager.getInstance();
            if (bridge == null) {
                showError("Not connected to Broker Admin");
                return;
            }

            Map<String, Object> tradeData = new HashMap<>();
            // The click time in milliseconds serves as the order id.
            tradeData.put("orderId", String.valueOf(System.currentTimeMillis()));
            tradeData.put("symbol", symbol);
            tradeData.put("side", side);
            tradeData.put("type", side);
            tradeData.put("orderType", "MARKET");
            tradeData.put("volume", volume);
            tradeData.put("price", price);
            tradeData.put("stopLoss", 0.0);
            tradeData.put("takeProfit", 0.0);
            tradeData.put("comment", "One Click Trading");
            tradeData.put("timestamp", System.currentTimeMillis());

            // A false return and an exception each raise their own alert.
            boolean ok = bridge.sendTradeExecution(tradeData);
            if (!ok) {
                System.err.println("\u274c One Click: sendTradeExecution returned false \u2014 order NOT sent");
                showError("Order NOT sent \u2014 connection to server unavailable. Try again.");
            }
        } catch (Exception ex) {
            System.err.println("One Click Trading error: " + ex.getMessage());
            ex.printStackTrace();
            showError("Trade execution failed");
        }
    }

    private void showError(String message) {
        // Always deferred, so it can be called from any thread. On the FX thread the alert appears
        // after the current event.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("One Click Trading");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    // =====================================================
    // PUBLIC CONTROL METHODS
    // =====================================================

    /**
     * Best-effort symbol resolution from a live chart controller. Two probes:
     *   1. common accessor names on {@code ChartAreaController} via reflection
     *   2. {@code MarketWatchAreaController.getDecimalPlaces(symbol)} for digits
     *
     * <p>If the chart doesn't expose a symbol, {@link #symbol} stays as it is.
     */
    private void resolveSymbol() {
        if (chartController == null) return;
        try {
            // The first non-blank String wins. getMethod only finds public methods.
            for (String name : new String[]{"getCurrentSymbol", "getSymbol", "getSymbolName"}) {
                try {
                    Object value = chartController.getClass().getMethod(name).invoke(chartController);
                    if (value instanceof String s && !s.isBlank()) { symbol = s; break; }
                } catch (NoSuchMethodException ignored) {
                    // try next candidate
                }
            }
        } catch (Exception ignored) {
            // Reflection probe failed; fall through to digits lookup
        }

        // Without a symbol, digits keeps its current value.
        if (symbol == null || symbol.isBlank()) return;
        Integer d = lookupDecimalPlaces(symbol);
        if (d != null && d > 0) digits = d;
    }

    /**
     * Looks up decimal places via reflection on {@code MarketWatchAreaController}.
     * Returns null on any lookup failure and lets the caller keep its default.
     */
    private static Integer lookupDecimalPlaces(String symbol) {
        try {
            Class<?> mw = Class.forName("com.zalronix.controller.MarketWatchAreaController");
            // getInstance is static, hence the null receiver.
            Object instance = mw.getMethod("getInstance").invoke(null);
            if (instance == null) return null;
            Object r = mw.getMethod("getDecimalPlaces", String.class).invoke(instance, symbol);
            // Any non-Integer result, including null, counts as a failed lookup.
            return r instanceof Integer i ? i : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void setDigits(int digits) {
        if (digits <= 0) return;
        this.digits = digits;
        // Trigger a refresh so the panel reflects the new precision immediately
        if (currentBid > 0 && currentAsk > 0) {
            refreshPrices(currentBid, currentAsk);
        }
    }

    public String getSymbol() { return symbol; }

    public void show() {
        isActive = true;
        setVisible(true);
        // A managed flag of false also frees the panel's layout space while it is hidden.
        setManaged(true);
    }

    public void hide() {
        // While hidden, pushed and polled prices are dropped, so the labels stay stale until the
        // next tick after show().
        isActive = false;
        setVisible(false);
        setManaged(false);
    }

    public void setDefaultVolume(double volume) {
        if (volume <= 0) return;
        this.defaultVolume = volume;
        if (volumeField != null) {
            volumeField.setText(String.format(Locale.ROOT, "%.2f", volume));
        }
    }

    public double getDefaultVolume() {
        // This is the last positive value, which can differ from the field when the field holds
        // "0" or "".
        return defaultVolume;
    }

    public void cleanup() {
        // After cleanup, show() sets isActive again but does not restart the timer.
        isActive = false;
        if (refreshTimeline != null) {
            refreshTimeline.stop();
            refreshTimeline = null;
        }
    }
}
