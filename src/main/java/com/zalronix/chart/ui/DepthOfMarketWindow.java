/*
 * Shows a trading window with a 22-row price ladder and controls for market and pending orders.
 * The ladder has ten rows above the Ask, the Ask, the Bid and ten rows below it, spaced ten ticks
 * apart. Quotes arrive through updatePrices, which hands the work to the JavaFX thread; that
 * thread stores the current Bid/Ask and re-prices every row. The Sell and Buy buttons send market
 * orders at the stored Bid or Ask, and each row's arrows send pending orders at that row's price.
 * Both paths turn the sl/tp pip spinners into prices and pass a Map to sendTradeExecution(Map) on
 * a manager found by reflection.
 */
package com.zalronix.chart.ui;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Depth of Market window: a price ladder around Bid/Ask with market and pending order controls.
 */
public class DepthOfMarketWindow extends Stage {
        
        // Symbol data
        private String symbol;
        /**
         * The constructor overwrites these defaults. digits sets how many decimals priceFormat
         * shows. tickSize is the unit behind both the ladder spacing and the SL/TP distances, each
         * of which uses ten ticks per step or pip.
         */
        private int digits = 5;
        private double tickSize = 0.00001;
        private double contractSize = 100000;
        /**
         * Set only through attachOwner. It stays null with the four-argument constructor, and
         * positionNearOwnerSafely then returns without moving the window.
         */
        private Window ownerWindow;
        
        // Current prices
        private double currentBid = 0.0;
        /**
         * currentBid and currentAsk start at 0 and are written only inside the FX-thread task of
         * updatePrices. The market buttons read 0 as "no quote yet" and ignore clicks until the
         * first update.
         */
        private double currentAsk = 0.0;
        private double lastBid = 0.0;
        private double lastAsk = 0.0;
        
        // Visible price levels
        private static final int LEVELS_ABOVE = 10;
        private static final int LEVELS_BELOW = 10;
        /**
         * 22 rows in all. Indices 0 to 9 are above the market, index 10 is the Ask, index 11 is
         * the Bid and indices 12 to 21 are below the Bid; updatePriceLadder relies on this exact
         * layout.
         */
        private static final int TOTAL_LEVELS = LEVELS_ABOVE + LEVELS_BELOW + 2; // +2 for Bid/Ask
        
        // UI Components
        private VBox priceListContainer;
        private Label spreadLabel;
        private Label bidLabel;
        private Label askLabel;
        private Spinner<Double> volumeSpinner;
        private Spinner<Integer> slPipsSpinner;
        private Spinner<Integer> tpPipsSpinner;
        private Button sellButton;
        private Button buyButton;
        private Button closeButton;
        
        /**
         * Filled once by createPriceLadder and reused on every quote. Rows are re-priced in place
         * and never rebuilt.
         */
        private PriceRow[] priceRows;
        private DecimalFormat priceFormat;
        private Timeline priceUpdateTimeline;
        
        /**
         * Delegates first so the whole scene exists before the owner is attached. The on-shown
         * positioning can then read the stage's size and minimums.
         */
        public DepthOfMarketWindow(String symbol, int digits, double tickSize, double contractSize, Window owner) {
            this(symbol, digits, tickSize, contractSize);
            attachOwner(owner);
        }

        /**
         * Runs after initializeUI has already set the modality to NONE. With a non-null owner it
         * ties the stage to that window and makes it window-modal. It also registers an on-shown
         * handler that moves the window next to the owner on a later FX pulse, once the shown size
         * is known.
         */
        private void attachOwner(Window ownerWindow) {
            this.ownerWindow = ownerWindow;

            if (ownerWindow != null) {
                try {
                    // Any exception from initOwner or initModality is swallowed. The window then
                    // still opens, only without the owner link or the modal setting, and
                    // positioning is registered anyway.
                    initOwner(ownerWindow);
                    initModality(Modality.WINDOW_MODAL);
                } catch (Exception ignored) {}

                // Position the window only once it is actually shown
                this.setOnShown(e -> Platform.runLater(this::positionNearOwnerSafely));
            }
        }

        /** Positions the window near the owner, kept inside the primary screen's visual bounds */
        private void positionNearOwnerSafely() {
            if (ownerWindow == null) return;

            Rectangle2D vb = Screen.getPrimary().getVisualBounds();

            // Takes the larger of the current size and the minimum size (320 by 480). This keeps
            // the clamping below from using a size smaller than the window can actually be.
            double w = Math.max(getWidth(),  getMinWidth());
            double h = Math.max(getHeight(), getMinHeight());

            // Place near the right edge of the owner
            double targetX = ownerWindow.getX() + ownerWindow.getWidth() - w - 20;
            // Aims the window 20 px inside the owner's right edge and 60 px below its top. For
            // example, an owner at x=100 with width 1200 and a 340 px window gives targetX = 100 +
            // 1200 - 340 - 20 = 940.
            double targetY = ownerWindow.getY() + 60;

            // Keep inside the visible screen area
            if (targetX < vb.getMinX()) targetX = vb.getMinX() + 10;
            if (targetY < vb.getMinY()) targetY = vb.getMinY() + 10;
            // The minimum edges are checked before the maximum edges, so for a window larger than
            // the screen the max checks win. Example: screen max X 1920, w=340, targetX=1700
            // overflows (2040 > 1920) and becomes 1920 - 340 - 10 = 1570.
            if (targetX + w > vb.getMaxX()) targetX = vb.getMaxX() - w - 10;
            if (targetY + h > vb.getMaxY()) targetY = vb.getMaxY() - h - 10;

            setX(targetX);
            setY(targetY);

            // Raised after moving so the window is not left behind its owner when it appears.
            this.toFront();
        }
        
        /**
         * Fields are assigned before initializeUI because the window title is built from symbol.
         * priceFormat is also created first so that rows can format prices as soon as the first
         * quote arrives.
         */
        public DepthOfMarketWindow(String symbol, int digits, double tickSize, double contractSize) {
            this.symbol = symbol;
            this.digits = digits;
            this.tickSize = tickSize;
            this.contractSize = contractSize;

            // Price pattern with one decimal place per digit
            StringBuilder pattern = new StringBuilder("0.");
            // Adds one zero per digit after "0.". digits=5 gives "0.00000" and digits=3 gives
            // "0.000"; DecimalFormat rounds any extra decimals of a price to that width.
            for (int i = 0; i < digits; i++) {
                pattern.append("0");
            }
            this.priceFormat = new DecimalFormat(pattern.toString());

            initializeUI();
        }
        
        private void initializeUI() {
            // Window settings
            setTitle(symbol + ", " + getSymbolDescription());
            // These minimum sizes also feed the size estimate in positionNearOwnerSafely.
            setResizable(true);
            setMinWidth(320);
            setMinHeight(480);
            
            // Starts as a non-modal window. The owner constructor may switch it to WINDOW_MODAL
            // afterwards, since attachOwner runs only after this method has finished.
            initModality(Modality.NONE);
            
            // Main container
            VBox mainContainer = new VBox(0);
            mainContainer.setStyle("-fx-background-color: #F0F0F0;");
            
            // Header
            HBox header = createHeader();
            mainContainer.getChildren().add(header);
            
            // Price List (scrollable)
            ScrollPane scrollPane = createPriceLadder();
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            mainContainer.getChildren().add(scrollPane);
            
            // Bottom Controls
            VBox bottomControls = createBottomControls();
            mainContainer.getChildren().add(bottomControls);
            
            // Scene
            Scene scene = new Scene(mainContainer, 340, 520);
            setScene(scene);
        }
        
        private HBox createHeader() {
            // Two growing spacers on either side keep the "Price" and "Trade" labels centered
            // together at any window width.
            HBox header = new HBox();
            header.setAlignment(Pos.CENTER);
            header.setPadding(new Insets(8, 10, 8, 10));
            header.setStyle("-fx-background-color: #E8E8E8; -fx-border-color: #CCCCCC; -fx-border-width: 0 0 1 0;");
            
            Label priceLabel = new Label("Price");
            priceLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
            priceLabel.setPrefWidth(120);
            priceLabel.setAlignment(Pos.CENTER);
            
            Label tradeLabel = new Label("Trade");
            tradeLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
            tradeLabel.setPrefWidth(100);
            tradeLabel.setAlignment(Pos.CENTER);
            
            Region leftSpacer = new Region();
            HBox.setHgrow(leftSpacer, Priority.ALWAYS);
            
            Region rightSpacer = new Region();
            HBox.setHgrow(rightSpacer, Priority.ALWAYS);
            
            header.getChildren().addAll(leftSpacer, priceLabel, tradeLabel, rightSpacer);
            
            return header;
        }
        
        private ScrollPane createPriceLadder() {
            priceListContainer = new VBox(0);
            priceListContainer.setStyle("-fx-background-color: white;");
            
            // Price rows
            priceRows = new PriceRow[TOTAL_LEVELS];
            
            for (int i = 0; i < TOTAL_LEVELS; i++) {
                // Row 0 to 9 get isAboveMarket=true, and rows 10 and 11 get isBidAsk=true. Rows 10
                // to 21, the Bid/Ask rows included, count as not above the market, which decides
                // the pending order type their arrows send.
                boolean isAboveMarket = i < LEVELS_ABOVE;
                boolean isBidAsk = (i == LEVELS_ABOVE || i == LEVELS_ABOVE + 1);
                
                PriceRow row = new PriceRow(i, isAboveMarket, isBidAsk);
                priceRows[i] = row;
                priceListContainer.getChildren().add(row.getRow());
            }
            
            // Width follows the window and no horizontal bar appears. A vertical bar shows only
            // when the window is shorter than the 22 rows.
            ScrollPane scrollPane = new ScrollPane(priceListContainer);
            scrollPane.setFitToWidth(true);
            scrollPane.setStyle("-fx-background-color: white; -fx-background: white;");
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            
            return scrollPane;
        }
        
        private VBox createBottomControls() {
            VBox controlsContainer = new VBox(8);
            controlsContainer.setPadding(new Insets(10));
            controlsContainer.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #CCCCCC; -fx-border-width: 1 0 0 0;");

            // Row 1: sl [pips] | [volume] | [pips] tp
            HBox settingsRow = new HBox(8);
            settingsRow.setAlignment(Pos.CENTER);

            // SL on the left
            Label slLabel = new Label("sl");
            slLabel.setFont(Font.font("Segoe UI", 11));

            // An sl or tp spinner at 0 means "none": the order code then sends 0.0 for that level
            // instead of a price. Both spinners allow 0 to 9999 pips.
            slPipsSpinner = new Spinner<>(0, 9999, 0, 1);
            slPipsSpinner.setPrefWidth(60);
            slPipsSpinner.setEditable(true);

            // Volume in the middle
            volumeSpinner = new Spinner<>(0.01, 100.0, 1.0, 0.01);
            volumeSpinner.setPrefWidth(75);
            volumeSpinner.setEditable(true);

            // TP on the right
            tpPipsSpinner = new Spinner<>(0, 9999, 0, 1);
            tpPipsSpinner.setPrefWidth(60);
            tpPipsSpinner.setEditable(true);

            Label tpLabel = new Label("tp");
            tpLabel.setFont(Font.font("Segoe UI", 11));

            settingsRow.getChildren().addAll(slLabel, slPipsSpinner, volumeSpinner, tpPipsSpinner, tpLabel);

            // Row 2: [Sell] [Close] [Buy]
            HBox buttonsRow = new HBox(5);
            buttonsRow.setAlignment(Pos.CENTER);
            
            // Sell Button (left)
            sellButton = new Button("Sell");
            sellButton.setPrefSize(80, 28);
            sellButton.setStyle("-fx-background-color: #DC143C; -fx-text-fill: white; " +
                              "-fx-font-weight: bold; -fx-font-size: 12px;");
            // Sends a market sell at the stored Bid. The hover handlers swap the full inline
            // style, so any style change here must be copied into both strings.
            sellButton.setOnAction(e -> executeSell());
            sellButton.setOnMouseEntered(e -> sellButton.setStyle(
                "-fx-background-color: #B22222; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
            sellButton.setOnMouseExited(e -> sellButton.setStyle(
                "-fx-background-color: #DC143C; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
            
            // Close Button (middle)
            closeButton = new Button("Close");
            closeButton.setPrefSize(60, 28);
            closeButton.setStyle("-fx-background-color: #808080; -fx-text-fill: white; -fx-font-size: 11px;");
            // Calls the overridden close below, which stops priceUpdateTimeline first if it is
            // set.
            closeButton.setOnAction(e -> close());
            
            // Buy Button (right)
            buyButton = new Button("Buy");
            buyButton.setPrefSize(80, 28);
            buyButton.setStyle("-fx-background-color: #4169E1; -fx-text-fill: white; " +
                             "-fx-font-weight: bold; -fx-font-size: 12px;");
            buyButton.setOnAction(e -> executeBuy());
            buyButton.setOnMouseEntered(e -> buyButton.setStyle(
                "-fx-background-color: #27408B; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
            buyButton.setOnMouseExited(e -> buyButton.setStyle(
                "-fx-background-color: #4169E1; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;"));
            
            buttonsRow.getChildren().addAll(sellButton, closeButton, buyButton);
            
            controlsContainer.getChildren().addAll(settingsRow, buttonsRow);
            
            return controlsContainer;
        }
        
        private Button createSmallArrowButton(String text) {
            Button btn = new Button(text);
            btn.setStyle("-fx-background-color: #E0E0E0; -fx-font-size: 8px; " +
                        "-fx-padding: 2 4; -fx-min-width: 18; -fx-min-height: 14;");
            btn.setOnMouseEntered(e -> btn.setStyle(
                "-fx-background-color: #D0D0D0; -fx-font-size: 8px; " +
                "-fx-padding: 2 4; -fx-min-width: 18; -fx-min-height: 14;"));
            btn.setOnMouseExited(e -> btn.setStyle(
                "-fx-background-color: #E0E0E0; -fx-font-size: 8px; " +
                "-fx-padding: 2 4; -fx-min-width: 18; -fx-min-height: 14;"));
            return btn;
        }
        
        // Price update
        public void updatePrices(double bid, double ask) {
            // Can be called from any thread. All field writes and row updates happen in the
            // runLater task on the FX thread, where the buttons also read currentBid and
            // currentAsk.
            Platform.runLater(() -> {
                // Keep the previous prices before updating
                lastBid = this.currentBid;
                lastAsk = this.currentAsk;
                
                this.currentBid = bid;
                this.currentAsk = ask;
                
                // Re-prices all 22 rows from this quote. Nothing is carried over from the previous
                // quote.
                updatePriceLadder(bid, ask);
            });
        }
        
        // Price ladder update
        private void updatePriceLadder(double bid, double ask) {
            double spread = ask - bid;
            // With tickSize 0.00001, levelStep is 0.0001, so neighbouring ladder rows differ by
            // ten ticks.
            double levelStep = tickSize * 10; // each level is 10 ticks apart
            
            // Levels above the market
            for (int i = 0; i < LEVELS_ABOVE; i++) {
                // Row 0 is farthest from the market. With an Ask of 1.10010 and a step of 0.0001,
                // row 0 is 1.10010 + 10 × 0.0001 = 1.10110 and row 9 is 1.10020.
                double price = ask + ((LEVELS_ABOVE - i) * levelStep);
                priceRows[i].updatePrice(price, false, false);
            }
            
            // Ask
            priceRows[LEVELS_ABOVE].updatePrice(ask, false, true);
            
            // Bid
            priceRows[LEVELS_ABOVE + 1].updatePrice(bid, true, false);
            
            // Levels below the market
            for (int i = 0; i < LEVELS_BELOW; i++) {
                // The first row below the Bid is one step down. With a Bid of 1.10000, row 12 is
                // 1.09990 and row 21 is 1.09900.
                double price = bid - ((i + 1) * levelStep);
                priceRows[LEVELS_ABOVE + 2 + i].updatePrice(price, false, false);
            }
        }
        
        /**
         * Places a pending order (Buy Limit, Sell Limit, Buy Stop, Sell Stop)
         * - SL/TP values are read from the UI (sl/tp spinners in DOM)
         */
        private void placePendingOrder(String orderType, double price) {

            // Volume from UI
            double volume = volumeSpinner.getValue();

            // Pips from UI
            int slPips = slPipsSpinner.getValue();
            // Reads the spinners at click time, so changing sl/tp later does not affect orders
            // already sent.
            int tpPips = tpPipsSpinner.getValue();

            // Compute SL / TP prices (pending order uses target price as entry)
            double stopLoss = 0.0;
            double takeProfit = 0.0;
            // Only "Buy Limit" and "Buy Stop" contain "Buy"; both Sell types take the else branch.
            // The row price is the entry price, not the current quote.
            boolean isBuy = orderType.contains("Buy");

            if (isBuy) {
                // Buy orders -> SL below target price, TP above
                if (slPips > 0) stopLoss = price - (slPips * tickSize * 10);
                // Example: a Buy Limit at 1.09950 with 20 sl pips and 30 tp pips and tickSize
                // 0.00001 gives SL = 1.09950 - 0.00200 = 1.09750 and TP = 1.09950 + 0.00300 =
                // 1.10250. A Sell flips both directions.
                if (tpPips > 0) takeProfit = price + (tpPips * tickSize * 10);
            } else {
                // Sell orders -> SL above target price, TP below
                if (slPips > 0) stopLoss = price + (slPips * tickSize * 10);
                if (tpPips > 0) takeProfit = price - (tpPips * tickSize * 10);
            }

            // Send pending order through integration
            executePendingOrderViaIntegration(orderType, symbol, volume, price, stopLoss, takeProfit);
        }

        /**
         * Executes a SELL (Market) order
         * Reads SL and TP from UI:
         * - slPipsSpinner = STOP LOSS IN PIPS
         * - tpPipsSpinner = TAKE PROFIT IN PIPS
         * Converts values to real price levels.
         */
        private void executeSell() {

            // Volume from UI
            double volume = volumeSpinner.getValue();

            // Pips from UI
            int slPips = slPipsSpinner.getValue();
            // SL and TP use currentBid at click time. Bid 1.10000 with 20 sl pips and 30 tp pips
            // gives SL 1.10020 and TP 1.09970. Before the first quote, currentBid is 0 and the
            // click is ignored.
            int tpPips = tpPipsSpinner.getValue();
            if (currentBid <= 0) return;

            // Calculate SL / TP prices
            double stopLoss    = (slPips > 0) ? currentBid + (slPips * tickSize * 10) : 0;
            double takeProfit  = (tpPips > 0) ? currentBid - (tpPips * tickSize * 10) : 0;

            System.out.println("\ud83d\udd34 DOM SELL: " + symbol + " Vol=" + volume + " Price=" + currentBid);

            // Execute trade through integration manager
            executeTradeViaIntegration("SELL", symbol, volume, currentBid, stopLoss, takeProfit);
        }

        /**
         * Executes a BUY (Market) order
         * Uses same SL/TP logic as executeSell() but for BUY direction:
         * - SL = below entry
         * - TP = above entry
         */
        private void executeBuy() {

            // Volume from UI
            double volume = volumeSpinner.getValue();

            // Pips from UI
            int slPips = slPipsSpinner.getValue();
            int tpPips = tpPipsSpinner.getValue();
            // Before the first quote currentAsk is 0 and the click does nothing. Example: an Ask
            // of 1.10010 with 20 sl pips and 30 tp pips gives SL 1.09810 and TP 1.10310, mirroring
            // executeSell on the other side of the entry.
            if (currentAsk <= 0) return;

            // Calculate SL / TP prices
            double stopLoss    = (slPips > 0) ? currentAsk - (slPips * tickSize * 10) : 0;
            double takeProfit  = (tpPips > 0) ? currentAsk + (tpPips * tickSize * 10) : 0;

            System.out.println("\ud83d\udfe2 DOM BUY: " + symbol + " Vol=" + volume + " Price=" + currentAsk);

            // Execute trade through integration manager
            executeTradeViaIntegration("BUY", symbol, volume, currentAsk, stopLoss, takeProfit);
        }
        
        /**
         * Builds an order map with orderType "MARKET" and passes it to the manager's
         * sendTradeExecution(Map). It runs on the FX thread from a button action, so the flash and
         * any error alert happen in the same window.
         */
        private void executeTradeViaIntegration(String side, String symbol, double volume, double price, 
                                              double sl, double tp) {
            try {
                // The manager class is looked up by name on every order. If it or getInstance
                // cannot be found, the exception is handled by the catch below as a failed trade.
                Class<?> integrationClass = Class.forName(
                    "com.zalronix.chart.integration.TradingIntegrationManager"
                );
                
                Method getInstance = integrationClass.getMethod("getInstance");
                Object integrationManager = getInstance.invoke(null);
                
                // A null singleton counts as "not connected". The user gets an alert and no order
                // data is built.
                if (integrationManager == null) {
                    showError("Not connected to Broker Admin");
                    return;
                }
                
                // The order id is the current time in milliseconds, turned into text.
                String executionUuid = String.valueOf(System.currentTimeMillis());
                
                Map<String, Object> tradeData = new HashMap<>();
                tradeData.put("orderId", executionUuid);
                tradeData.put("symbol", symbol);
                tradeData.put("side", side.toUpperCase());
                // "side" and "type" both carry the upper-cased direction, "SELL" or "BUY", while
                // "orderType" marks the order as a market order.
                tradeData.put("type", side.toUpperCase());
                tradeData.put("orderType", "MARKET");
                tradeData.put("volume", volume);
                tradeData.put("price", price);
                tradeData.put("stopLoss", sl);
                tradeData.put("takeProfit", tp);
                tradeData.put("comment", "DOM Trade");
                tradeData.put("timestamp", System.currentTimeMillis());
                
                // Execute trade
                for (Method m : integrationClass.getMethods()) {
                    if ("sendTradeExecution".equals(m.getName())) {
                        Class<?>[] paramTypes = m.getParameterTypes();
                        if (paramTypes.length == 1 && paramTypes[0] == java.util.Map.class) {
                            Object result = m.invoke(integrationManager, tradeData);
                            // Only a Boolean true result flashes the button that sent the order. A
                            // false, null or non-Boolean result gives no feedback at all.
                            if (result instanceof Boolean && (Boolean) result) {
                                flashButton(side.equals("SELL") ? sellButton : buyButton);
                            }
                            break;
                        }
                    }
                }
                
            } catch (Exception e) {
                // Class lookup, reflection and invocation failures all end here. The message goes
                // to stderr and the user sees a generic alert.
                System.err.println("DOM Trade error: " + e.getMessage());
                showError("Trade execution failed");
            }
        }
        
        /**
         * Sends a pending order through the trading integration manager
         */
        private void executePendingOrderViaIntegration(String orderType, String symbol, double volume, 
                                                     double price, double sl, double tp) {
            // Works like executeTradeViaIntegration, but "orderType" carries the pending type text
            // ("Buy Limit", "Sell Stop", and so on) and the comment reads "DOM Pending". Success
            // is only logged to stdout; no button flashes.
            try {
                Class<?> integrationClass = Class.forName("com.zalronix.chart.integration.TradingIntegrationManager");
                Method getInstance = integrationClass.getMethod("getInstance");
                Object integrationManager = getInstance.invoke(null);
                
                if (integrationManager == null) {
                    showError("Not connected to Broker Admin");
                    return;
                }
                
                String orderId = String.valueOf(System.currentTimeMillis());
                // The direction comes from the type text, so "Buy Limit" and "Buy Stop" map to BUY
                // and both Sell types map to SELL.
                String side = orderType.contains("Buy") ? "BUY" : "SELL";

                Map<String, Object> tradeData = new HashMap<>();
                tradeData.put("orderId", orderId);
                tradeData.put("symbol", symbol);
                tradeData.put("side", side);
                tradeData.put("type", side);
                tradeData.put("orderType", orderType); // "Buy Limit", "Sell Stop", ...
                tradeData.put("volume", volume);
                tradeData.put("price", price);
                tradeData.put("stopLoss", sl);
                tradeData.put("takeProfit", tp);
                tradeData.put("comment", "DOM Pending");
                tradeData.put("timestamp", System.currentTimeMillis());

                Method sendMethod = null;
                for (Method m : integrationClass.getMethods()) {
                    if ("sendTradeExecution".equals(m.getName())) {
                        Class<?>[] paramTypes = m.getParameterTypes();
                        if (paramTypes.length == 1 && paramTypes[0] == Map.class) {
                            sendMethod = m;
                            break;
                        }
                    }
                }

                // If no matching method was found, the order is dropped with no message and no
                // alert.
                if (sendMethod != null) {
                    Object result = sendMethod.invoke(integrationManager, tradeData);
                    if (result instanceof Boolean && (Boolean) result) {
                        System.out.println("\u2705 Pending order placed: " + orderType + " at " + priceFormat.format(price));
                    }
                }
            } catch (Exception e) {
                System.err.println("DOM Pending order error: " + e.getMessage());
                showError("Pending order failed");
            }
        }

        /**
         * Turns the button green for 300 ms, then restores the style the button had when the flash
         * started, which may be its hover style.
         */
        private void flashButton(Button button) {
            String originalStyle = button.getStyle();
            button.setStyle("-fx-background-color: #32CD32; -fx-text-fill: white; " +
                          "-fx-font-weight: bold; -fx-font-size: 12px;");
            
            // A single-frame Timeline runs its handler on the FX thread after 300 ms and does not
            // repeat.
            Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(300), e -> button.setStyle(originalStyle))
            );
            timeline.play();
        }
        
        private void showError(String message) {
            // The alert is built and shown inside runLater, so this can be called from any thread.
            // showAndWait keeps that task waiting until the user dismisses the alert.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Error");
                alert.setHeaderText(null);
                alert.setContentText(message);
                alert.showAndWait();
            });
        }
        
        private String getSymbolDescription() {
            // Six symbols get a fixed description, and any other symbol is returned as it is. The
            // title then reads, for example, "EURUSD, Euro vs US Dollar" or "ABC, ABC".
            if (symbol == null) return "";
            if (symbol.equals("EURUSD")) return "Euro vs US Dollar";
            if (symbol.equals("GBPUSD")) return "Pound Sterling vs US Dollar";
            if (symbol.equals("USDJPY")) return "US Dollar vs Yen";
            if (symbol.equals("USDCHF")) return "US Dollar vs Swiss Franc";
            if (symbol.equals("XAUUSD")) return "Gold Spot";
            if (symbol.equals("XAGUSD")) return "Silver Spot";
            return symbol;
        }
        
        // Getters
        public String getSymbol() { return symbol; }
        
        @Override
        public void close() {
            // Stops the timeline, if one was set, before the stage closes.
            if (priceUpdateTimeline != null) {
                priceUpdateTimeline.stop();
            }
            super.close();
        }
        
        /**
         * Helper representing a single price row of the ladder.
         * Arrow buttons place pending orders at the row's price
         * with SL/TP taken from the UI spinners.
         */
        private class PriceRow {
            /**
             * One ladder row with its price label and, except on the Bid/Ask rows, a pair of arrow
             * buttons. The flags are fixed at construction and decide the row's colour and which
             * pending order types its arrows send.
             */
            private HBox row;
            private Label priceLabel;
            private Button sellArrow;
            private Button buyArrow;
            private int index;
            private boolean isAboveMarket;
            private boolean isBidAskRow;
            /**
             * Stays 0 until the first updatePrice call, so the arrow handlers ignore clicks before
             * the first quote.
             */
            private double price = 0;  // current price of this row
            
            public PriceRow(int index, boolean isAboveMarket, boolean isBidAskRow) {
                this.index = index;
                this.isAboveMarket = isAboveMarket;
                this.isBidAskRow = isBidAskRow;
                createRow();
            }
            
            private void createRow() {
                row = new HBox(5);
                row.setAlignment(Pos.CENTER);
                row.setPadding(new Insets(2, 10, 2, 10));
                row.setPrefHeight(24);
                
                // Background color by row type
                String bgColor;
                // Bid/Ask rows are white, rows above the market are light red and rows below are
                // light blue. These colours never change after creation; only the label's text
                // colour changes on update.
                if (isBidAskRow) {
                    bgColor = "#FFFFFF";
                } else if (isAboveMarket) {
                    bgColor = "#FFE4E4"; // light red
                } else {
                    bgColor = "#E4E4FF"; // light blue
                }
                
                row.setStyle("-fx-background-color: " + bgColor + "; " +
                           "-fx-border-color: #E0E0E0; -fx-border-width: 0 0 1 0;");
                
                // Price column (left)
                priceLabel = new Label("0.00000");
                // A fixed-width font keeps the decimals of different prices lined up from row to
                // row.
                priceLabel.setFont(Font.font("Consolas", 12));
                priceLabel.setPrefWidth(100);
                priceLabel.setAlignment(Pos.CENTER);
                
                // Trade column - arrows only for rows other than Bid/Ask
                HBox tradeButtons = new HBox(3);
                tradeButtons.setAlignment(Pos.CENTER);
                tradeButtons.setPrefWidth(80);

                // The Bid and Ask rows (indices 10 and 11) get no arrows, so sellArrow and
                // buyArrow stay null for them and their trade column is empty.
                if (!isBidAskRow) {
                    // Sell arrow button (down) with hover
                    sellArrow = new Button("\u25bc");
                    sellArrow.setStyle("-fx-background-color: transparent; -fx-text-fill: #DC143C; " +
                                      "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
                    sellArrow.setOnMouseEntered(e -> sellArrow.setStyle(
                        "-fx-background-color: #FFE0E0; -fx-text-fill: #DC143C; " +
                        "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                    sellArrow.setOnMouseExited(e -> sellArrow.setStyle(
                        "-fx-background-color: transparent; -fx-text-fill: #DC143C; " +
                        "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                    sellArrow.setOnAction(e -> onSellArrowClick());

                    // Buy arrow button (up) with hover
                    buyArrow = new Button("\u25b2");
                    buyArrow.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; " +
                                     "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
                    buyArrow.setOnMouseEntered(e -> buyArrow.setStyle(
                        "-fx-background-color: #E0E0FF; -fx-text-fill: #4169E1; " +
                        "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                    buyArrow.setOnMouseExited(e -> buyArrow.setStyle(
                        "-fx-background-color: transparent; -fx-text-fill: #4169E1; " +
                        "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                    buyArrow.setOnAction(e -> onBuyArrowClick());

                    tradeButtons.getChildren().addAll(sellArrow, buyArrow);
                }

                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                row.getChildren().addAll(priceLabel, spacer, tradeButtons);
            }
            
            // Handle SELL arrow click: SELL_LIMIT if above market, SELL_STOP if below
        private void onSellArrowClick() {
            // Guards against sending an order at price 0 before any quote has priced the row.
            if (price <= 0) return;
            
            String orderType;
            if (isAboveMarket) {
                orderType = "Sell Limit";  // Limit to sell above market
            } else {
                orderType = "Sell Stop";   // Stop to sell below market
            }
            
            System.out.println("\ud83d\udcca DOM: " + orderType + " at " + priceFormat.format(price));
            // Sends the row's stored price, which may be stale if quotes have stopped since the
            // last update.
            placePendingOrder(orderType, price);
        }

        // Handle BUY arrow click: BUY_STOP if above market, BUY_LIMIT if below
        private void onBuyArrowClick() {
            if (price <= 0) return;
            
            String orderType;
            if (isAboveMarket) {
                orderType = "Buy Stop";    // Stop to buy above market
            } else {
                orderType = "Buy Limit";   // Limit to buy below market
            }
            
            System.out.println("\ud83d\udcca DOM: " + orderType + " at " + priceFormat.format(price));
            placePendingOrder(orderType, price);
        }
            
            /**
             * Sets the text colour and weight on every call, so a row's look depends only on its
             * latest update. The Bid is shown bold red, the Ask bold blue and other rows plain
             * black.
             */
            public void updatePrice(double price, boolean isBid, boolean isAsk) {
                this.price = price;  // store current price
                priceLabel.setText(priceFormat.format(price));
                
                // Highlight Bid/Ask prices
                if (isBid) {
                    priceLabel.setTextFill(Color.web("#DC143C"));
                    priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
                } else if (isAsk) {
                    priceLabel.setTextFill(Color.web("#4169E1"));
                    priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
                } else {
                    priceLabel.setTextFill(Color.BLACK);
                    priceLabel.setFont(Font.font("Consolas", FontWeight.NORMAL, 12));
                }
            }
            
            /**
             * Gives access to the row's HBox so createPriceLadder can add it to the ladder
             * container.
             */
            public HBox getRow() {
                return row;
            }
        }
    }
