package com.zalronix.controller;

import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.chart.depth.ChartWindow;
import com.zalronix.model.SymbolInfo;
import java.text.DecimalFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

/**
 * Controller for the Market Watch table. It validates incoming prices, keeps per-symbol precision
 * and formatters, and drives the blink colors and spread display.
 */
public class MarketWatchAreaController implements Initializable {

    /**
     * Spread in points, stored only when a non-silent server spread is applied.
     */
    private final Map<String, Double> lastKnownGoodSpread = new ConcurrentHashMap<>();
    private final Map<String, Long> spreadLastUpdateTime = new ConcurrentHashMap<>();
    // ✅ Throttling for time update - each 1 second
    private long lastUpdateTime = 0;
    // Last time update per symbol, so each row is throttled on its own
    private final Map<String, Long> symbolTimeUpdateTimes = new ConcurrentHashMap<>();

    // ✅ Prevents application of buffered prices during login/reconnection
    private volatile boolean allowPriceUpdates = false;

    // ✅ Safety period flag: rejects erratic prices (more than 15% away from the last valid one)
    private volatile boolean isInPriceSafetyPeriod = true;

    // ✅ Tracks last valid price to detect erratic jumps
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();

    // ✅ Tracks symbols that have already received their first price
    private final Set<String> symbolsReceivedFirstPrice = ConcurrentHashMap.newKeySet();

    // ====== TABLE & COLUMNS ======
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TableColumn<MarketWatchItem, String> trendColumn;
    @FXML private TableColumn<MarketWatchItem, String> symbolColumn;
    @FXML private TableColumn<MarketWatchItem, Double> bidColumn;
    @FXML private TableColumn<MarketWatchItem, Double> askColumn;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;

// ====== SYMBOL FORMATTING (FROM ADMINISTRATOR) ======
    private ObservableList<MarketWatchItem> marketData;

    // Stores precision (digits) for each symbol from administrator
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();

    private ChartWindow activeDomWindow;
    private javafx.stage.Stage alertStage;

    private String activeDomSymbol;
    // Stores formatters for each symbol
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();

    /**
     * Shared instance used as the last admin source before the name-based default.
     */
    private final SymbolDataManager symbolDataService = SymbolDataManager.getInstance();
    private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();

    /**
     * Shows a styled modal alert dialog with a custom title bar
     */
    private void showStyledAlert(String title, String message) {
        // Queued on the FX thread, so this can be called from any thread. The caller returns at
        // once and does not wait for the dialog.
        javafx.application.Platform.runLater(() -> {
            javafx.stage.Stage dialogStage = new javafx.stage.Stage();
            dialogStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            // UNDECORATED removes the native title bar, so the ✕ and OK buttons are the only ways
            // to close it.
            dialogStage.initStyle(javafx.stage.StageStyle.UNDECORATED);

            // Main container
            javafx.scene.layout.VBox mainContainer = new javafx.scene.layout.VBox();
            mainContainer.setStyle("-fx-background-color: #F0F0F0; -fx-border-color: #404040; -fx-border-width: 1;");

            // Title bar
            javafx.scene.layout.HBox titleBar = new javafx.scene.layout.HBox();
            titleBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            titleBar.setPadding(new javafx.geometry.Insets(8, 10, 8, 10));
            titleBar.setStyle("-fx-background-color: linear-gradient(to bottom, #4A5A7A, #3A4A6A);");

            javafx.scene.control.Label titleLabel = new javafx.scene.control.Label(title);
            titleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
            javafx.scene.layout.HBox.setHgrow(titleLabel, javafx.scene.layout.Priority.ALWAYS);

            javafx.scene.control.Button closeBtn = new javafx.scene.control.Button("✕");
            closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 14px;");
            closeBtn.setOnAction(e -> dialogStage.close());

            titleBar.getChildren().addAll(titleLabel, closeBtn);

            // Content
            javafx.scene.layout.VBox contentBox = new javafx.scene.layout.VBox(15);
            contentBox.setPadding(new javafx.geometry.Insets(20));
            contentBox.setAlignment(javafx.geometry.Pos.CENTER);

            javafx.scene.control.Label messageLabel = new javafx.scene.control.Label(message);
            messageLabel.setStyle("-fx-font-size: 13px;");

            javafx.scene.control.Button okButton = new javafx.scene.control.Button("OK");
            okButton.setPrefWidth(80);
            okButton.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); -fx-text-fill: white; -fx-font-weight: bold;");
            okButton.setOnAction(e -> dialogStage.close());

            contentBox.getChildren().addAll(messageLabel, okButton);

            mainContainer.getChildren().addAll(titleBar, contentBox);

            javafx.scene.Scene scene = new javafx.scene.Scene(mainContainer);
            dialogStage.setScene(scene);
            dialogStage.sizeToScene();

            // Blocks only this queued task until the dialog closes; the FX event loop keeps
            // running meanwhile.
            dialogStage.showAndWait();
        });
    }

    /**
     * Returns the number of digits for a symbol - INSTANTLY from administrator cache
     */
    private int getDigitsFromAdmin(String symbol) {
        // 1. First check symbolPrecision cache (already loaded)
        Integer cachedDigits = symbolPrecision.get(symbol);
        // The first cached value wins. Later changes in symbolInfoCache or the SymbolDataManager
        // are not seen for a symbol that is already in symbolPrecision.
        if (cachedDigits != null) {
            return cachedDigits;
        }

        // 2. Check symbolInfoCache
        SymbolInfo info = symbolInfoCache.get(symbol);
        // A source reporting 0 digits or fewer is skipped. Such a symbol falls through to the
        // name-based default.
        if (info != null && info.getDigits() > 0) {
            symbolPrecision.put(symbol, info.getDigits());
            return info.getDigits();
        }

        // 3. Check from SymbolDataManager
        if (symbolDataService != null) {
            SymbolInfo serviceInfo = symbolDataService.getSymbol(symbol);
            if (serviceInfo != null && serviceInfo.getDigits() > 0) {
                symbolPrecision.put(symbol, serviceInfo.getDigits());
                return serviceInfo.getDigits();
            }
        }

        // 4. Last resort - smart default
        return getSmartDefaultDigits(symbol);
    }

    /**
     * Guesses the number of digits from the symbol name when no administrator data exists
     */
    private int getSmartDefaultDigits(String symbol) {
        // A null symbol gets the plain forex default of 5.
        if (symbol == null) {
            return 5;
        }
        // Order matters. JPY is tested first, so "XAUJPY" gets 3, not 2.
        String upper = symbol.toUpperCase();

        // JPY pairs - 3 digits
        if (upper.contains("JPY")) {
            return 3;
        }

        // Gold/Silver - 2 digits
        if (upper.startsWith("XAU") || upper.startsWith("XAG") || upper.contains("GOLD") || upper.contains("SILVER")) {
            return 2;
        }

        // Crypto - 2 digits (Bitcoin, Ethereum)
        if (upper.startsWith("BTC") || upper.startsWith("ETH") || upper.startsWith("LTC") || upper.startsWith("XRP")
                || upper.startsWith("DOT") || upper.startsWith("SOL") || upper.startsWith("ADA") || upper.startsWith("DOGE")
                || upper.startsWith("SHIB") || upper.startsWith("TRP")) {
            return 2;  // Major crypto
        }

        // Other 6-letter xxxUSD symbols that are not forex majors - 2 digits
        if (upper.endsWith("USD") && upper.length() == 6 && !upper.startsWith("EUR") && !upper.startsWith("GBP")
                && !upper.startsWith("AUD") && !upper.startsWith("NZD") && !upper.startsWith("USD")) {
            return 2;  // Likely crypto
        }

        // Indices - 2 digits
        if (upper.startsWith("DJ") || upper.startsWith("NAS") || upper.startsWith("SP")
                || upper.startsWith("US30") || upper.startsWith("US500") || upper.startsWith("US100")) {
            return 2;
        }

        // Standard Forex - 5 digits
        return 5;
    }

    /**
     * Get decimal places for a symbol - INSTANTLY from administrator only
     */
    public int getDecimalPlaces(String symbol) {
        return getDigitsFromAdmin(symbol);
    }

    /**
     * Detects the number of decimals in the string form of a value
     */
    private int detectPrecision(double value) {
        String str = String.valueOf(value);
        int dotIndex = str.indexOf('.');
        if (dotIndex < 0) {
            return 0;
        }
        // Counts characters after the point in Double.toString. 1.2345 gives 4, and a whole number
        // like 2.0 gives 1 because of its ".0".
        return str.length() - dotIndex - 1;
    }

    /**
     * Detects precision from bid/ask pair
     */
    private int detectPrecisionFromPair(double bid, double ask) {
        int bidPrecision = detectPrecision(bid);
        int askPrecision = detectPrecision(ask);
        // The wider of the two precisions, so 1.2 and 1.2345 give 4.
        return Math.max(bidPrecision, askPrecision);
    }

    /**
     * Gets the symbol formatter - creates only if needed
     */
    private DecimalFormat getFormatterForSymbol(String symbol, double price) {
        int digits = getDigitsFromAdmin(symbol);

        DecimalFormat cached = symbolFormatters.get(symbol);
        if (cached != null) {
            String pattern = cached.toPattern();
            // Decimal count read back from the cached pattern. Example: "0.00000" has length 7 and
            // '.' at 1, so 7 − 1 − 1 = 5. A mismatch with the current digits rebuilds the
            // formatter.
            int currentDigits = pattern.length() - pattern.indexOf('.') - 1;
            if (currentDigits == digits) {
                return cached;
            }
        }

        StringBuilder pattern = new StringBuilder("0.");
        // One '0' per digit. For example, 3 digits gives "0.000", so 0.5 prints as "0.500"; the
        // leading 0 keeps a zero before the point.
        for (int i = 0; i < digits; i++) {
            pattern.append("0");
        }

        DecimalFormat formatter = new DecimalFormat(pattern.toString());
        symbolFormatters.put(symbol, formatter);
        return formatter;
    }

    private void setupColumns() {
        // Create trendColumn programmatically if not found
        if (trendColumn == null) {
            // Built in code when the FXML does not supply it, then inserted as the first column.
            trendColumn = new TableColumn<>("");
            System.out.println("✅ Created trendColumn programmatically");
        }

        // Add trendColumn at the beginning if not already in columns
        if (marketWatchTable != null && !marketWatchTable.getColumns().contains(trendColumn)) {
            marketWatchTable.getColumns().add(0, trendColumn);
            System.out.println("✅ Added trendColumn as first column");
        }

        // Setup trendColumn (trend arrows)
        if (trendColumn != null) {
            trendColumn.setCellValueFactory(cellData -> {
                MarketWatchItem item = cellData.getValue();
                // A fresh unbound property each time, so a trend change shows only when the cell
                // is redrawn, not as soon as the item changes.
                return new javafx.beans.property.SimpleStringProperty(item.getTrend());
            });
            trendColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
                @Override
                protected void updateItem(String trend, boolean empty) {
                    super.updateItem(trend, empty);
                    // An empty trend string is shown as a blank cell, the same as no trend.
                    if (empty || trend == null || trend.isEmpty()) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        // Create rounded circle label
                        Label trendLabel = new Label(trend);
                        trendLabel.setStyle(
                                "-fx-background-color: #2196F3;"
                                + "-fx-background-radius: 50;"
                                + "-fx-padding: 2 6 2 6;"
                                + "-fx-text-fill: white;"
                                + "-fx-font-size: 10px;"
                                + "-fx-font-weight: bold;"
                                + "-fx-min-width: 22px;"
                                + "-fx-min-height: 22px;"
                                + "-fx-alignment: center;"
                        );
                        setText(null);
                        setGraphic(trendLabel);
                    }
                }
            });
            trendColumn.setStyle("-fx-alignment: CENTER;");
            trendColumn.setMinWidth(35);
            trendColumn.setPrefWidth(35);
            trendColumn.setMaxWidth(35);
            trendColumn.setResizable(false);
        }

        symbolColumn.setPrefWidth(55);
        symbolColumn.setMinWidth(40);

        bidColumn.setPrefWidth(50);
        bidColumn.setMinWidth(40);

        askColumn.setPrefWidth(50);
        askColumn.setMinWidth(40);

        if (spreadColumn != null) {
            spreadColumn.setPrefWidth(40);
            spreadColumn.setMinWidth(35);
        }

        if (highColumn != null) {
            highColumn.setPrefWidth(45);
            highColumn.setMinWidth(40);
        }

        if (lowColumn != null) {
            lowColumn.setPrefWidth(45);
            lowColumn.setMinWidth(40);
        }

        if (timeColumn != null) {
            timeColumn.setPrefWidth(45);
            timeColumn.setMinWidth(40);
        }

        symbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        symbolColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(value);
                    // Get the item from the row
                    javafx.scene.control.TableRow tableRow = this.getTableRow();
                    // During cell reuse the row or its item can be missing; the cell then falls
                    // back to the default style.
                    if (tableRow != null && tableRow.getItem() != null) {
                        MarketWatchItem item = (MarketWatchItem) tableRow.getItem();
                        // Apply favorite star color if marked, otherwise white text
                        if (item.isFavorite()) {
                            setStyle(" -fx-text-fill: gold;");
                        } else {
                            setStyle(" -fx-text-fill: #FFFFFF;");  // ✅ WHITE TEXT
                        }
                    } else {
                        setStyle("");  // Default styling
                    }
                }
            }
        });

        bidColumn.setCellValueFactory(new PropertyValueFactory<>("bid"));
        bidColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // ✅ Use symbol-specific formatter to avoid trailing zeros
                    javafx.scene.control.TableRow tableRow = this.getTableRow();
                    if (tableRow != null && tableRow.getItem() != null) {
                        MarketWatchItem item = (MarketWatchItem) tableRow.getItem();
                        DecimalFormat formatter = getFormatterForSymbol(item.getSymbol(), val);
                        setText(formatter.format(val));

                        // ✅ BLINK: Bid change color - blue for increase, red for decrease (lasts 1 second)
                        long now = System.currentTimeMillis();
                        Color bidColor = null;
                        // A cell blinks only within 1000 ms of the last change. The color compares
                        // the shown value with the previous one: higher is blue, otherwise red.
                        // Nothing resets the color until the cell is updated again after the
                        // window.
                        if (item.lastBidValue > 0 && item.lastBidChangeTime > 0) {
                            if ((now - item.lastBidChangeTime) < 1000) {
                                bidColor = val > item.lastBidValue ? Color.BLUE : Color.RED;
                            }
                        }
                        // Apply color if set
                        if (bidColor != null) {
                            setStyle("-fx-text-fill: " + (bidColor == Color.BLUE ? "blue" : "red") + ";");
                        } else {
                            setStyle("");
                        }
                    } else {
                        // Without a row item there is no symbol, so the raw double is shown
                        // unformatted.
                        setText(String.valueOf(val));
                        setStyle("");
                    }
                }
            }
        });

        askColumn.setCellValueFactory(new PropertyValueFactory<>("ask"));
        askColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // ✅ Use symbol-specific formatter to avoid trailing zeros
                    javafx.scene.control.TableRow tableRow = this.getTableRow();
                    if (tableRow != null && tableRow.getItem() != null) {
                        MarketWatchItem item = (MarketWatchItem) tableRow.getItem();
                        DecimalFormat formatter = getFormatterForSymbol(item.getSymbol(), val);
                        setText(formatter.format(val));

                        // ✅ BLINK: Ask change color - blue for increase, red for decrease (lasts 1 second)
                        long now = System.currentTimeMillis();
                        Color askColor = null;
                        // Same one-second blink rule as the bid column, driven by the ask fields.
                        if (item.lastAskValue > 0 && item.lastAskChangeTime > 0) {
                            if ((now - item.lastAskChangeTime) < 1000) {
                                askColor = val > item.lastAskValue ? Color.BLUE : Color.RED;
                            }
                        }
                        // Apply color if set
                        if (askColor != null) {
                            setStyle("-fx-text-fill: " + (askColor == Color.BLUE ? "blue" : "red") + ";");
                        } else {
                            setStyle("");
                        }
                    } else {
                        setText(String.valueOf(val));
                        setStyle("");
                    }
                }
            }
        });

        highColumn.setCellValueFactory(new PropertyValueFactory<>("high"));
        highColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                    // Empty high cells keep white text so styling stays uniform across reused
                    // cells.
                    setStyle("-fx-text-fill: #FFFFFF;");
                } else {
                    // ✅ Use symbol-specific formatter to avoid trailing zeros
                    javafx.scene.control.TableRow tableRow = this.getTableRow();
                    if (tableRow != null && tableRow.getItem() != null) {
                        MarketWatchItem item = (MarketWatchItem) tableRow.getItem();
                        DecimalFormat formatter = getFormatterForSymbol(item.getSymbol(), val);
                        setText(formatter.format(val));
                    } else {
                        setText(String.valueOf(val));
                    }
                    setStyle("-fx-text-fill: #FFFFFF;");  // ✅ WHITE TEXT
                }
            }
        });

        lowColumn.setCellValueFactory(new PropertyValueFactory<>("low"));
        lowColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                    setStyle("-fx-text-fill: #FFFFFF;");
                } else {
                    // ✅ Use symbol-specific formatter to avoid trailing zeros
                    javafx.scene.control.TableRow tableRow = this.getTableRow();
                    if (tableRow != null && tableRow.getItem() != null) {
                        MarketWatchItem item = (MarketWatchItem) tableRow.getItem();
                        DecimalFormat formatter = getFormatterForSymbol(item.getSymbol(), val);
                        setText(formatter.format(val));
                    } else {
                        setText(String.valueOf(val));
                    }
                    setStyle("-fx-text-fill: #FFFFFF;");  // ✅ WHITE TEXT
                }
            }
        });

// ✅ SPREAD column
        spreadColumn.setCellValueFactory(new PropertyValueFactory<>("spread"));
        spreadColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                } else {
                    javafx.scene.control.TableRow tableRow = this.getTableRow();
                    if (tableRow != null && tableRow.getItem() != null) {
                        MarketWatchItem item = (MarketWatchItem) tableRow.getItem();
                        String symbol = item.getSymbol();
                        int digits = getDecimalPlaces(symbol);
                        // Decimals come from the same digit lookup as the prices.
                        setText(String.format("%." + digits + "f", val));
                    } else {
                        // Five decimals when the row's symbol is unknown.
                        setText(String.format("%.5f", val));
                    }
                }
            }
        });

        timeColumn.setCellValueFactory(new PropertyValueFactory<>("time"));
        timeColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String val, boolean empty) {
                super.updateItem(val, empty);
                if (empty || val == null) {
                    setText(null);
                } else {
                    setText(val);
                }
            }
        });
    }

    /**
     * Default columns configuration when creating new Market Watch
     *
     * HIDDEN: Spread, Time (not needed by default)
     */
    private void setupDefaultColumns() {
        // Show essential columns
        if (trendColumn != null) {
            trendColumn.setVisible(true);
        }
        if (symbolColumn != null) {
            symbolColumn.setVisible(true);
        }
        if (bidColumn != null) {
            bidColumn.setVisible(true);
        }
        if (askColumn != null) {
            askColumn.setVisible(true);
        }
        if (highColumn != null) {
            highColumn.setVisible(true);
        }
        if (lowColumn != null) {
            lowColumn.setVisible(true);
        }

        // Hide Spread and Time by default
        if (spreadColumn != null) {
            // Spread and Time start hidden; the other columns are forced visible.
            spreadColumn.setVisible(false);
        }
        if (timeColumn != null) {
            timeColumn.setVisible(false);
        }

        System.out.println("✅ Default columns configured (Spread & Time hidden)");
    }

    private void setupDragAndDrop() {
        if (marketWatchTable == null) {
            return;
        }

        // ✅ Configure table for keyboard interaction
        marketWatchTable.getSelectionModel().setSelectionMode(
                javafx.scene.control.SelectionMode.SINGLE
        );

        // ✅ Enable keyboard focus
        marketWatchTable.setFocusTraversable(true);

        // ✅ Create ContextMenu
        marketWatchTable.setContextMenu(createContextMenu());

        // ========== KEYBOARD EVENT HANDLER ==========
        marketWatchTable.setOnKeyPressed(event -> {
            MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }

            if (event.getCode() == javafx.scene.input.KeyCode.DELETE) {
                if (alertStage != null) {
                    alertStage.close();
                }

                try {
                    // Order: stop the feed, close the charts and notify before removing the row.
                    // If one step throws, the steps already done stay done, and the error is only
                    // logged.
                    unsubscribeFromRealTime(selected.getSymbol());
                    removeAllChartsForSymbol(selected.getSymbol());
                    onSymbolRemoved(selected.getSymbol());
                    marketData.remove(selected);
                    // After startLiveMarketData the table shows marketData itself, so this second
                    // remove normally finds nothing.
                    marketWatchTable.getItems().remove(selected);
                    marketWatchTable.getSelectionModel().clearSelection();
                    com.zalronix.utils.TradeLogger.logSystem("INFO", " Symbol " + selected.getSymbol() + " removed from Market Watch (Delete key)");
                } catch (Exception e) {
                    com.zalronix.utils.TradeLogger.logSystem("INFO", " Error removing symbol: " + e.getMessage());
                }
            } else if (event.getCode() == javafx.scene.input.KeyCode.ENTER) {
                openNewOrderDialog(selected.getSymbol());
            }
        });

        // ========== ROW FACTORY WITH DOUBLE-CLICK ==========
        marketWatchTable.setRowFactory(tv -> {
            TableRow<MarketWatchItem> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                // Clicks on filler rows with no item are ignored.
                if (row.isEmpty()) {
                    return;
                }
                // A click count of 2 or more, so a triple-click also opens the symbol. The event
                // is consumed so no other handler reacts to it.
                if (event.getClickCount() >= 2 && event.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
                    MarketWatchItem double_clicked_item = row.getItem();
                    openNewOrderDialog(double_clicked_item.getSymbol());
                    event.consume();
                }
            });

            return row;
        });
        System.out.println("✅ Drag & Drop configured (150ms delay or 8px movement)");
    }

    /**
     * Extracts the symbol from drag data (the text before the first '|')
     */
    public static String getSymbolFromDragData(String dragData) {
        // Null or empty drag data gives null.
        if (dragData == null || dragData.isEmpty()) {
            return null;
        }

        if (dragData.contains("|")) {
            // "EURUSD|x" gives "EURUSD". A string of only '|' characters splits into nothing, so
            // the input itself is returned.
            String[] parts = dragData.split("\\|");
            if (parts.length >= 1) {
                return parts[0];
            }
        }

        return dragData;
    }

    /**
     * Starts receiving live market data
     */
    public void startLiveMarketData() {
        // Replaces the list each time, so rows from an earlier call are dropped. marketData stays
        // null until this runs.
        marketData = FXCollections.observableArrayList();
        marketWatchTable.setItems(marketData);

        System.out.println("✅ Market Watch initialized with dynamic pricing system");

        // ✅ Send prices to the active chart right away
        Platform.runLater(this::sendInitialPricesToActiveChart);
    }

    /**
     * ✅ Updates prices with server data (bid, ask, optional high/low).
     *
     * Also handles calculation and update of Spread.
     * Includes safety check to reject erratic values (jumps > 15%) during the safety period.
     *
     * This method must be called on the FX thread (use Platform.runLater when needed).
     *
     * @param symbol Symbol to update
     * @param newBid New Bid price
     * @param newAsk New Ask price
     * @param highParam High price from server (can be null)
     * @param lowParam Low price from server (can be null)
     * @param serverSpread Spread calculated by server (can be null) - takes precedence if available
     */
    public void applyPriceUpdateOnFxThread(String symbol, double newBid, double newAsk, double unused,
            Double highParam, Double lowParam, Double serverSpread) {
        // ✅ Check if price updates are allowed (prevents applying prices during login/reconnection)
        if (!allowPriceUpdates) {
            return;
        }

        String cleanSymbol = cleanSymbolCached(symbol);

        // ✅ Same validation as updatePriceFromIntegration
        if (newBid <= 0 || newAsk <= 0 || newAsk < newBid) {
            return;
        }

        // ✅ SAFETY: during the safety period, reject jumps > 15% from the last valid price
        double mid = (newBid + newAsk) / 2.0;
        Double lastValid = lastValidPrices.get(cleanSymbol);

        // A symbol's first price has no baseline and is always accepted. Every accepted price
        // becomes the new baseline, so a series of jumps each under 15% still passes.
        if (isInPriceSafetyPeriod && lastValid != null && lastValid > 0) {
            // Relative change of the mid against the last accepted mid. Example: last 1.10000, new
            // mid 1.27000 gives 0.17 / 1.1 ≈ 0.1545, which is over 0.15 and is dropped.
            double change = Math.abs((mid - lastValid) / lastValid);
            if (change > 0.15) {
                System.out.println("⚠️ SAFETY: Rejected erratic price for " + cleanSymbol
                        + " (change: " + String.format("%.2f%%", change * 100) + ") last=" + lastValid + " new=" + mid);
                return;
            }
        }

        // ✅ Store as last valid price ONLY AFTER validation
        lastValidPrices.put(cleanSymbol, mid);

        // ✅ Mark that this symbol has received its first valid price
        symbolsReceivedFirstPrice.add(cleanSymbol);

        double cleanBid = newBid;
        double cleanAsk = newAsk;

        // ✅ Get precision from administrator decimals
        int detectedDigits = getDigitsFromAdmin(cleanSymbol);

        // ✅ Cache the digits if not already set
        if (!symbolPrecision.containsKey(cleanSymbol) && detectedDigits != getSmartDefaultDigits(cleanSymbol)) {
            // getDigitsFromAdmin already caches admin digits. The name-based default is not
            // stored, so admin digits that arrive later for this symbol are still consulted.
            symbolPrecision.put(cleanSymbol, detectedDigits);
        }

        // The result is discarded; the call only builds or refreshes the cached formatter before
        // the cells use it.
        getFormatterForSymbol(cleanSymbol, cleanBid);

        // ✅ Store price in cache (for popup and other listeners)
        updatePriceCache(cleanSymbol, cleanBid, cleanAsk);

        // The price cache, the last valid price and the first-price mark are already updated at
        // this point. A symbol with no row still returns here, before the chart, the listeners and
        // the popup are notified.
        MarketWatchItem existingItem = getItemForSymbol(cleanSymbol);
        if (existingItem == null) {
            return;
        }

        // ✅ BLINK LOGIC: Update MarketWatchItem model with change info
        double oldBid = existingItem.getBid();
        double oldAsk = existingItem.getAsk();

        // ✅ BLINK: Detect actual changes and store timestamp for 1-second blink
        // Only a change of the bid color triggers a table refresh
        boolean anyPriceChanged = false;

        // A previous bid of 0 or less is not treated as a change, so a row's first price does not
        // blink.
        if (oldBid != cleanBid && oldBid > 0) {
            existingItem.lastBidValue = oldBid;
            existingItem.lastBidChangeTime = System.currentTimeMillis();
            Color newBidColor = cleanBid > oldBid ? Color.BLUE : Color.RED;
            // Only a flip of the bid color sets anyPriceChanged and forces a row refresh. Two
            // rising bids in a row both give BLUE, so the second does not refresh by itself. Ask
            // changes never set the flag.
            if (existingItem.lastBidColor != newBidColor) {
                existingItem.lastBidColor = newBidColor;
                anyPriceChanged = true;
            }
        }

        if (oldAsk != cleanAsk && oldAsk > 0) {
            existingItem.lastAskValue = oldAsk;
            existingItem.lastAskChangeTime = System.currentTimeMillis();
            existingItem.lastAskColor = cleanAsk > oldAsk ? Color.BLUE : Color.RED;
        }

        // Calculate price change for internal model tracking
        double priceChange = (oldBid > 0) ? (cleanBid - oldBid) : 0;

        // Update model
        existingItem.setBid(cleanBid);
        existingItem.setAsk(cleanAsk);
        existingItem.setPriceChange(priceChange);

        // ✅ SPREAD: Priority is server-calculated spread
        double calculatedSpread;
        if (serverSpread != null && serverSpread > 0) {
            // ============================================
            // PRIORITY 1: Use server-calculated spread
            // ============================================
            int serverDigits = getDigitsFromAdmin(cleanSymbol);
            double multiplier = Math.pow(10, serverDigits);
            // Converts the server spread from a price difference to points at the symbol's
            // precision. Example: 0.00012 with 5 digits gives 0.00012 × 100000 = 12. Math.round
            // returns a long, which is stored as a whole-number double.
            calculatedSpread = Math.round(serverSpread * multiplier);
            // Save in cache for future fallback
            lastKnownGoodSpread.put(cleanSymbol, calculatedSpread);
            spreadLastUpdateTime.put(cleanSymbol, System.currentTimeMillis());

        } else {
            // ============================================
            // PRIORITY 2: Calculate spread with symbol-specific logic
            // ============================================
            calculatedSpread = calculateSpread(cleanBid, cleanAsk, getDigitsFromAdmin(cleanSymbol));
            // Validate calculated spread
            calculatedSpread = validateAndCorrectSpread(cleanSymbol, calculatedSpread);
        }
        existingItem.setSpread(calculatedSpread);

        // ✅ Track last update timestamp for popup tooltip
        existingItem.lastUpdateTime = System.currentTimeMillis();

        // Without a server value, the high is tracked from the bid and the low from the ask.
        if (highParam != null && highParam > 0) {
            existingItem.setHigh(highParam);
        } else {
            updateHighOnly(existingItem, cleanBid);

        }
        if (lowParam != null && lowParam > 0) {
            existingItem.setLow(lowParam);
        } else {
            updateLowOnly(existingItem, cleanAsk);

        }

        // ✅ Throttling for time update - each 1 second only
        if (System.currentTimeMillis() - symbolTimeUpdateTimes.getOrDefault(cleanSymbol, 0L) >= 1000) {
            try {
                existingItem.setTime(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                symbolTimeUpdateTimes.put(cleanSymbol, System.currentTimeMillis());
            } catch (Exception e) {
                // Ignore
            }
        }

        // ✅ Only refresh table if prices changed (triggers blink animation)
        if (anyPriceChanged) {
            // indexOf relies on MarketWatchItem equality. A row removed in the meantime gives −1,
            // and the refresh is skipped.
            int idx = marketData.indexOf(existingItem);
            if (idx >= 0 && idx < marketData.size()) {
                try {
                    // Setting the same item at its own index fires a replace change on the list.
                    // That makes the table re-run updateItem for the row, which is what redraws
                    // the blink colors.
                    marketData.set(idx, existingItem);
                } catch (Exception e) {
                    // Ignore update errors
                }
            }
        }
        // Chart, listeners and popup are notified only after the model row is fully updated.
        sendPriceToActiveChart(cleanSymbol, cleanBid, cleanAsk);

// Notify price listeners with Bid and Ask
        notifyPriceListeners(cleanSymbol, cleanBid, cleanAsk);

        // Mark popup as dirty to update alerts
        markPopupDirty();

    }

    /**
     * ✅ Updates prices with server data (bid, ask, optional high/low).
     *
     * IMPORTANT: Updates UI elements on FX thread for consistency with normal price updates.
     *
     * @param symbol Symbol to update
     * @param newBid New Bid price
     * @param newAsk New Ask price
     * @param unused Unused parameter (for signature compatibility)
     * @param highParam High price from server (can be null)
     * @param lowParam Low price from server (can be null)
     * @param serverSpread Spread calculated by server (can be null)
     * @param silent If true, skips logging and does not store the server spread in the fallback cache
     */
    public void updatePriceFromIntegration(String symbol, double newBid, double newAsk,
            double unused, Double highParam, Double lowParam,
            Double serverSpread, boolean silent) {

        // ✅ Check if price updates are allowed
        if (!allowPriceUpdates) {
            return;
        }

        // This path may run off the FX thread. Validation and the concurrent caches are updated at
        // once on the caller's thread; only the row, chart, listener and popup work below is
        // deferred.
        String cleanSymbol = cleanSymbolCached(symbol);

        // ✅ Same validation as updatePriceFromIntegration
        if (newBid <= 0 || newAsk <= 0 || newAsk < newBid) {
            return;
        }

        // ✅ SAFETY: Only reject erratic jumps >15% from last valid price
        double mid = (newBid + newAsk) / 2.0;
        Double lastValid = lastValidPrices.get(cleanSymbol);

        if (isInPriceSafetyPeriod && lastValid != null && lastValid > 0) {
            double change = Math.abs((mid - lastValid) / lastValid);
            if (change > 0.15) {
                // Only ONE concise log per rejection
                if (!silent) {
                    System.out.println("⚠️ SAFETY: Rejected erratic price for " + cleanSymbol
                            + " (change: " + String.format("%.2f%%", change * 100) + ") last=" + lastValid + " new=" + mid);
                }
                return;
            }
        }

        // ✅ Store as last valid price ONLY AFTER validation
        lastValidPrices.put(cleanSymbol, mid);

        // ✅ Mark that this symbol has received its first valid price
        symbolsReceivedFirstPrice.add(cleanSymbol);

        // ✅ Smart detection
        int detectedDigits = getDigitsFromAdmin(cleanSymbol);
        if (!symbolPrecision.containsKey(cleanSymbol) && detectedDigits != getSmartDefaultDigits(cleanSymbol)) {
            symbolPrecision.put(cleanSymbol, detectedDigits);
        }

        // Store in cache for popup display
        getFormatterForSymbol(cleanSymbol, newBid);
        updatePriceCache(cleanSymbol, newBid, newAsk);

        // ✅ CRITICAL: Update UI on FX thread to ensure consistency with normal price updates
        Platform.runLater(() -> {
            // ✅ Send price updates to DOM panel on FX thread
            if (activeDomWindow != null && cleanSymbol.equals(activeDomSymbol) && activeDomWindow.isShowing()) {
                activeDomWindow.updatePrices(newBid, newAsk);
            }

            MarketWatchItem existingItem = getItemForSymbol(cleanSymbol);
            if (existingItem == null) {
                return; // Symbol not in Market Watch - skip UI update
            }

            // Store previous values for change detection
            double oldBid = existingItem.getBid();
            double oldAsk = existingItem.getAsk();

            // Only a change of the bid color triggers a table refresh
            boolean anyPriceChanged = false;

            // ✅ BLINK: Save the actual price change for blinking effect
            if (oldBid != newBid && oldBid > 0) {
                existingItem.lastBidValue = oldBid;
                existingItem.lastBidChangeTime = System.currentTimeMillis();
                Color newBidColor = newBid > oldBid ? Color.BLUE : Color.RED;
                if (existingItem.lastBidColor != newBidColor) {
                    existingItem.lastBidColor = newBidColor;
                    anyPriceChanged = true;
                }
            }
            if (oldAsk != newAsk && oldAsk > 0) {
                existingItem.lastAskValue = oldAsk;
                existingItem.lastAskChangeTime = System.currentTimeMillis();
                existingItem.lastAskColor = newAsk > oldAsk ? Color.BLUE : Color.RED;
            }

            // Calculate price change
            double priceChange = (oldBid > 0) ? (newBid - oldBid) : 0;

            // Update MarketWatchItem
            existingItem.setBid(newBid);
            existingItem.setAsk(newAsk);
            existingItem.setPriceChange(priceChange);

            // ✅ CRITICAL: Server spread is used if provided, otherwise it is calculated locally
            double calculatedSpread;
            if (serverSpread != null && serverSpread > 0) {
                // Use server-provided spread - convert from points to visual format
                int serverDigits = getDigitsFromAdmin(cleanSymbol);
                double multiplier = Math.pow(10, serverDigits);
                calculatedSpread = Math.round(serverSpread * multiplier);
                // In silent mode the server spread is shown but not stored as the fallback spread.
                if (!silent) {
                    lastKnownGoodSpread.put(cleanSymbol, calculatedSpread);
                    spreadLastUpdateTime.put(cleanSymbol, System.currentTimeMillis());
                }
            } else {
                // ✅ No valid spread from server - use calculated spread
                calculatedSpread = calculateSpread(newBid, newAsk, getDigitsFromAdmin(cleanSymbol));
                calculatedSpread = validateAndCorrectSpread(cleanSymbol, calculatedSpread);
                if (!silent) {
                    System.out.println("⚠️ V11: No server spread for " + cleanSymbol + ", using calculated: " + calculatedSpread);
                }
            }
            existingItem.setSpread(calculatedSpread);
            existingItem.lastUpdateTime = System.currentTimeMillis();

            // High/Low
            if (highParam != null && highParam > 0) {
                existingItem.setHigh(highParam);
            } else {
                updateHighOnly(existingItem, newBid);
            }

            if (lowParam != null && lowParam > 0) {
                existingItem.setLow(lowParam);
            } else {
                updateLowOnly(existingItem, newAsk);
            }

            // Update time (throttled)
            if (System.currentTimeMillis() - symbolTimeUpdateTimes.getOrDefault(cleanSymbol, 0L) >= 1000) {
                try {
                    existingItem.setTime(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                    symbolTimeUpdateTimes.put(cleanSymbol, System.currentTimeMillis());
                } catch (Exception e) {
                    // Ignore time update errors
                }
            }

            // Refresh table row if prices changed
            if (anyPriceChanged) {
                int idx = marketData.indexOf(existingItem);
                if (idx >= 0 && idx < marketData.size()) {
                    try {
                        marketData.set(idx, existingItem);
                    } catch (Exception e) {
                        // Ignore table update errors
                    }
                }
            }
            sendPriceToActiveChart(cleanSymbol, newBid, newAsk);
            notifyPriceListeners(cleanSymbol, newBid, newAsk);
            markPopupDirty();
        });
    }

    /**
     * ✅ Updates prices (bid, ask only) - wrapper without high/low/spread
     */
    public void updatePriceFromIntegration(String symbol, double newBid, double newAsk, double unused) {
        // Every overload ends in the eight-argument method with silent false, so all go through
        // the deferred UI path.
        updatePriceFromIntegration(symbol, newBid, newAsk, unused, null, null, null);
    }

    /**
     * ✅ Updates prices with server-calculated spread (bid, ask, spread).
     *
     * PRIORITY: If serverSpread is provided and > 0, use it directly.
     * Otherwise, fall back to local calculation from Bid/Ask.
     *
     * @param symbol Symbol to update
     * @param newBid New Bid price
     * @param newAsk New Ask price
     * @param unused Unused parameter (for signature compatibility)
     * @param highParam High price from server (can be null)
     * @param lowParam Low price from server (can be null)
     * @param serverSpread Spread calculated by server (points), null to auto-calculate
     */
    public void updatePriceFromIntegration(String symbol, double newBid, double newAsk,
            double unused, Double highParam, Double lowParam,
            Double serverSpread) {
        // Wrapper - delegate to the main method
        updatePriceFromIntegration(symbol, newBid, newAsk, unused, highParam, lowParam, serverSpread, false);
    }

    /**
     * ✅ Updates prices with server data (bid, ask, optional high/low).
     *
     * IMPORTANT: method without spread parameter uses client spread calculation.
     */
    public void updatePriceFromIntegration(String symbol, double newBid, double newAsk,
            double unused, Double highParam, Double lowParam) {
        // A null spread makes the main method fall back to the local calculation.
        updatePriceFromIntegration(symbol, newBid, newAsk, unused, highParam, lowParam, null);
    }
}
