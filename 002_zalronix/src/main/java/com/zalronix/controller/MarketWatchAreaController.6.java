package com.zalronix.controller;

import com.zalronix.chart.dom.DepthWindow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

public class MarketWatchAreaController implements Initializable {

    // Spread stability - keep last known good spread per symbol
    private final Map<String, Double> lastKnownGoodSpread = new ConcurrentHashMap<>();
    private final Map<String, Long> spreadLastUpdateTime = new ConcurrentHashMap<>();

    // ============ REFERENCES FROM MAIN ============
    private MainController mainController;

    // ============ TABLE COLUMNS ============
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TableColumn<MarketWatchItem, String> trendColumn;
    @FXML private TableColumn<MarketWatchItem, String> symbolColumn;
    @FXML private TableColumn<MarketWatchItem, Double> bidColumn;
    @FXML private TableColumn<MarketWatchItem, Double> askColumn;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;


    private ObservableList<MarketWatchItem> marketData;


    // Symbol precision cache
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();

private DepthWindow activeDomWindow;
    private String activeDomSymbol;



    // Throttles the time column update
    private long lastUpdateTime = 0;

    // Price updates are ignored until this is enabled
    private volatile boolean allowPriceUpdates = false;
    // While true, large price jumps are rejected
    private volatile boolean isInPriceSafetyPeriod = true;
    /**
     * Holds the last accepted mid for each cleaned symbol. It is the baseline for the 15% safety
     * check.
     */
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
    /**
     * Symbols are added here only after passing the safety check. Entries are never removed.
     */
    private final Set<String> symbolsReceivedFirstPrice = ConcurrentHashMap.newKeySet();

    // Batched table refresh pump
    private volatile boolean refreshRequested = false;
    private Timeline refreshPump;

    // Cached chart lookup by symbol
    private volatile Map<String, List<Object>> cachedChartsBySymbol = null;
    private volatile long cachedChartsBySymbolTime = 0L;

    // Cache of cleaned symbol strings
    private final Map<String, String> cleanSymbolCache = new ConcurrentHashMap<>();

private void setupColumns() {
        // Create Trend column if not exists
        if (trendColumn == null) {
            trendColumn = new TableColumn<>("");
            System.out.println("✅ Created trendColumn programmatically");
        }
        
        // Add trend column to table if not already added
        if (marketWatchTable != null && !marketWatchTable.getColumns().contains(trendColumn)) {
            marketWatchTable.getColumns().add(0, trendColumn); // Add at first position
            System.out.println("✅ Added trendColumn as first column");
        }
        
        // Setup trend column - shows arrow based on bid vs ask
        if (trendColumn != null) {
            trendColumn.setCellValueFactory(cellData -> {
                MarketWatchItem item = cellData.getValue();
                // No arrow is shown until both bid and ask are positive.
                if (item == null || item.getBid() <= 0 || item.getAsk() <= 0) return null;

                // Green up arrow if bid is above mid, Red down arrow if below mid
                double mid = (item.getBid() + item.getAsk()) / 2;
                // bid >= mid holds only when bid >= ask. The up arrow therefore appears only for a
                // zero or crossed spread, and every other quote shows ▼.
                return item.getBid() >= mid ? 
                    new javafx.beans.property.SimpleStringProperty("▲") : 
                    new javafx.beans.property.SimpleStringProperty("▼");
            });

            trendColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
                @Override
                protected void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);

                    if (empty || value == null) {
                        setText(null);
                        setGraphic(null);
                        setStyle("");
                    } else {
                        setText(value);
setAlignment(Pos.CENTER);

                        if ("▲".equals(value)) {
                            setTextFill(Color.LIME); // Bright green for up arrow
                        } else {
                            setTextFill(Color.RED); // Red for down arrow
                        }
                    }
                }
            });

            trendColumn.setStyle("-fx-alignment: CENTER;");
            // Set fixed width for trend column
            trendColumn.setMinWidth(35);
            trendColumn.setPrefWidth(35);
            trendColumn.setMaxWidth(35);
            trendColumn.setResizable(false);
        }
        
        // Column widths
        symbolColumn.setPrefWidth(55);
        symbolColumn.setMinWidth(40);
        bidColumn.setPrefWidth(50);
        bidColumn.setMinWidth(40);
        askColumn.setPrefWidth(50);
        askColumn.setMinWidth(40);
        if (spreadColumn != null) { spreadColumn.setPrefWidth(40); spreadColumn.setMinWidth(35); }
        if (highColumn != null) { highColumn.setPrefWidth(45); highColumn.setMinWidth(40); }
        if (lowColumn != null) { lowColumn.setPrefWidth(45); lowColumn.setMinWidth(40); }
        if (timeColumn != null) { timeColumn.setPrefWidth(45); timeColumn.setMinWidth(40); }
        
        // Setup Symbol column
        symbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        symbolColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setGraphic(null);
                } else {
setText(value);
setAlignment(Pos.CENTER_LEFT);
                    setTextFill(Color.WHITE);
                    setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");
                }
            }
        });
        
        // Bid column with flashing (Blue=up, Red=down)
        bidColumn.setCellValueFactory(new PropertyValueFactory<>("bid"));
        bidColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                // Zero or negative prices are shown as blank cells.
                if (empty || value == null || value <= 0) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    MarketWatchItem item = (MarketWatchItem) getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbol(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        // The decimal places come from per-symbol settings, so each row formats
                        // differently.
                        setText(String.format("%." + digits + "f", value));
                        
                        // Flash logic based on last change time
                        long now = System.currentTimeMillis();
                        long bidAge = now - item.lastBidChangeTime;
                        // A flash shows for 800ms after the last change, and only if the cell is
                        // redrawn within that window.
                        if (item.lastBidValue > 0 && bidAge < 800) {
                            Color flashColor = item.lastBidColor;
                            double intensity = 1.0 - (bidAge / 800.0);
                            
                            // Color.BLUE marks a rise and gets a light blue text colour. Anything
                            // else gets a light red. The background tint uses the raw flash colour
                            // at 0.2 alpha.
                            String colorHex = flashColor.equals(Color.BLUE) ? "#00BFFF" : "#FF6B6B";
                            setStyle(String.format("-fx-text-fill: %s; -fx-background-color: rgba(%d,%d,%d,0.2); -fx-font-weight: bold; -fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;",
                                    colorHex,
                                    (int)(flashColor.getRed()*255), (int)(flashColor.getGreen()*255), (int)(flashColor.getBlue()*255),
                                    intensity * 0.2));
                        } else {
                            setTextFill(Color.WHITE); // Reset to WHITE
                            setStyle("-fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;");
                        }
                    }
                }
            }
        });
        
        // Ask column with flashing (Blue=up, Red=down)
        askColumn.setCellValueFactory(new PropertyValueFactory<>("ask"));
        askColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value <= 0) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    MarketWatchItem item = (MarketWatchItem) getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbol(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        setText(String.format("%." + digits + "f", value));
                        
                        long now = System.currentTimeMillis();
                        long askAge = now - item.lastAskChangeTime;
                        if (item.lastAskValue > 0 && askAge < 800) {
                            Color flashColor = item.lastAskColor;
                            double intensity = 1.0 - (askAge / 800.0);
                            
                            String colorHex = flashColor.equals(Color.BLUE) ? "#00BFFF" : "#FF6B6B";
                            setStyle(String.format("-fx-text-fill: %s; -fx-background-color: rgba(%d,%d,%d,0.2); -fx-font-weight: bold; -fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;",
                                    colorHex,
                                    (int)(flashColor.getRed()*255), (int)(flashColor.getGreen()*255), (int)(flashColor.getBlue()*255),
                                    intensity * 0.2));
                        } else {
                            setTextFill(Color.WHITE); // Reset to WHITE
                            setStyle("-fx-font-size: 11px; -fx-alignment: CENTER-RIGHT; -fx-padding: 2px;");
                        }
                    }
                }
            }
        });
        
        // High column with symbol precision
        highColumn.setCellValueFactory(new PropertyValueFactory<>("high"));
        highColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value <= 0) {
                    setText(null); setGraphic(null); setStyle("");
                } else {
                    MarketWatchItem item = (MarketWatchItem) getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbol(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        setText(String.format("%." + digits + "f", value));
                    }
                }
            }
        });

        // Low column with symbol precision
        lowColumn.setCellValueFactory(new PropertyValueFactory<>("low"));
        lowColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value <= 0) {
                    setText(null); setGraphic(null); setStyle("");
                } else {
                    MarketWatchItem item = (MarketWatchItem) getTableRow().getItem();
                    if (item != null) {
                        String cleanSym = cleanSymbol(item.getSymbol());
                        int digits = getDigitsFromAdmin(cleanSym);
                        setText(String.format("%." + digits + "f", value));
                    }
                }
            }
        });
        
        // Spread column in points with color coding
        spreadColumn.setCellValueFactory(new PropertyValueFactory<>("spread"));
        spreadColumn.setCellFactory(col -> new TableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    MarketWatchItem item = (MarketWatchItem) getTableRow().getItem();
                    if (item != null) {
                        // Show spread in POINTS with 1 decimal precision
                        double displayValue = value;
                        setText(String.format("%.1f", displayValue)); // Points format
                        
                        // Color code based on spread tightness
                        if (value < 5) {
                            setTextFill(Color.LIGHTGREEN); // Tight spread - Green
                        } else if (value < 15) {
                            setTextFill(Color.LIGHTGRAY); // Normal spread
                        } else if (value < 30) {
                            setTextFill(Color.YELLOW); // Wide spread
                        } else {
                            setTextFill(Color.ORANGERED); // Very wide spread
                        }
                        
                        setStyle("-fx-font-size: 7px; -fx-alignment: CENTER;");
                    }
                }
            }
        });
        
        // Time column
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("time"));
        timeColumn.setCellFactory(col -> new TableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || value.isEmpty()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(value);
                    setStyle("-fx-font-size: 7px; -fx-alignment: CENTER;");
                }
            }
        });
    }
 
 

private void setupDefaultColumns() {
        // Default state - Bid/Ask visible, High/Low visible, Spread/Time hidden
        if (trendColumn != null) trendColumn.setVisible(true);
        if (symbolColumn != null) symbolColumn.setVisible(true);
        if (bidColumn != null) bidColumn.setVisible(true);
        if (askColumn != null) askColumn.setVisible(true);
        if (highColumn != null) highColumn.setVisible(true);  // Default visible
        if (lowColumn != null) lowColumn.setVisible(true);    // Default visible
        // Spread and Time start hidden. Only visibility is set here, not column order or width.
        if (spreadColumn != null) spreadColumn.setVisible(false);
        if (timeColumn != null) timeColumn.setVisible(false);

        System.out.println("✅ Default columns configured (Spread & Time hidden)");
    }
    

    private void setupDragAndDrop() {
        if (marketWatchTable == null) return;

        // Single selection keeps drag payloads to one symbol.
        marketWatchTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        marketWatchTable.setFocusTraversable(true);
        
        // Setup context menu (right-click)
        marketWatchTable.setContextMenu(createContextMenu());
        
        // Ctrl+S shortcut
        marketWatchTable.setOnKeyPressed(event -> {
            if (event.isControlDown() && event.getCode() == javafx.scene.input.KeyCode.S) {
                saveCurrentState();
            }
        });

        marketWatchTable.setRowFactory(tv -> {
            TableRow<MarketWatchItem> row = new TableRow<>();
            // A drag starts only after 150ms of press or 8px of movement. For example, dx=3 and
            // dy=4 is 5px, so within 150ms the drag is suppressed.
            final double DRAG_THRESHOLD = 8.0;
            final long DRAG_DELAY_MS = 150; // 150ms delay for drag

            // Drag & Drop with 150ms delay or 8px movement
            row.setOnDragDetected(event -> {
                MarketWatchItem item = row.getItem();
                if (item != null && row.contains(event.getX(), event.getY())) {
                    // Check if mouse was pressed for 150ms (stored in pressTime)
                    if (row.getProperties().containsKey("pressTime")) {
                        long pressTime = (long) row.getProperties().get("pressTime");
                        long elapsed = System.currentTimeMillis() - pressTime;
                        
                        // If not enough time passed, check distance
                        if (elapsed < DRAG_DELAY_MS) {
                            // Check if mouse moved more than threshold
                            if (row.getProperties().containsKey("mouseX")) {
                                double startX = (double) row.getProperties().get("mouseX");
                                double startY = (double) row.getProperties().get("mouseY");
                                double dx = event.getX() - startX;
                                double dy = event.getY() - startY;
                                if (Math.sqrt(dx*dx + dy*dy) < DRAG_THRESHOLD) {
                                    event.consume();
                                    return; // Not enough movement, don't start drag
                                }
                            } else {
                                event.consume();
                                return; // Not enough time elapsed
                            }
                        }
                    }
                    
                    Dragboard db = row.startDragAndDrop(TransferMode.COPY);
                    String cleanSymbol = cleanSymbol(item.getSymbol());
                    // The payload format is symbol|bid|ask, which getSymbolFromDragData parses
                    // back by taking the first field.
                    String payload = cleanSymbol + "|" + item.getBid() + "|" + item.getAsk();

                    ClipboardContent content = new ClipboardContent();
                    content.putString(payload);
                    db.setContent(content);

                    // Visual feedback
                    WritableImage ghost = new WritableImage(220, 80);
                    Canvas canvas = new Canvas(220, 80);
                    GraphicsContext gc = canvas.getGraphicsContext2D();

                    // Transparent background
                    gc.setFill(Color.TRANSPARENT);
                    gc.fillRect(0, 0, 220, 80);

                    // Symbol name
                    gc.setFill(Color.valueOf("#00FFCC"));
                    gc.setFont(Font.font("Arial Rounded MT Bold", 18));
                    gc.fillText(cleanSymbol, 70, 30);

                    // BID/ASK values
                    gc.setFill(Color.LIME);
                    gc.setFont(Font.font(13));
                    gc.fillText("B: " + item.getBid(), 70, 52);

                    gc.setFill(Color.RED);
                    gc.fillText("A: " + item.getAsk(), 120, 52);

                    canvas.snapshot(null, ghost);
                    // The drag image is anchored at its centre (110, 40 of 220x80).
                    db.setDragView(ghost, 110, 40);

                    event.consume();
                }
            });

            // Mouse pressed - store press time and position for 150ms delay check
            row.setOnMousePressed(event -> {
                // Presses on empty rows clear any stale press state so a later drag is not gated
                // by it.
                if (row.isEmpty()) {
                    row.getProperties().remove("pressTime");
                    row.getProperties().remove("mouseX");
                    return;
                }
                // Store press time and position
                row.getProperties().put("pressTime", System.currentTimeMillis());
                row.getProperties().put("mouseX", event.getX());
                row.getProperties().put("mouseY", event.getY());
            });
            
            row.setOnMouseReleased(event -> {
                // Clear press time on release
                row.getProperties().remove("pressTime");
                row.getProperties().remove("mouseX");
            });
            
            row.setOnDragDone(event -> {
                // Clear press time when drag completes
                row.getProperties().remove("pressTime");
                row.getProperties().remove("mouseX");
                event.consume();
            });
            row.setOnMouseEntered(e -> { if (!row.isEmpty()) row.setStyle("-fx-background-color: #073B4C;"); });
            row.setOnMouseExited(e -> { if (!row.isEmpty()) row.setStyle("-fx-background-color: #0A2A47;"); });
            return row;
        });
        
        System.out.println("✅ Drag & Drop configured (150ms delay or 8px movement)");
    }

    /**
     * Extracts a clean symbol from drag payload.
     * Supports formats like:
     *  - "EURUSD|1.09234|1.09256"
     *  - "EURUSD"
     */
    public static String getSymbolFromDragData(String dragData) {
        // Null or empty input returns null. With a "|" present, only the text before the first "|"
        // is kept.
        if (dragData == null || dragData.isEmpty()) return null;
        if (dragData.contains("|")) {
            String[] parts = dragData.split("\\|");
            if (parts.length >= 1) return parts[0];
        }
        return dragData;
    }
    
    // ============ PUBLIC API ============
    
    public void startLiveMarketData() {
        // Replaces any previous list, so existing rows are dropped on each call.
        marketData = FXCollections.observableArrayList();
        marketWatchTable.setItems(marketData);
        System.out.println("✅ Market Watch initialized with dynamic pricing system");
        // Send initial prices to any already-open chart
        Platform.runLater(this::sendInitialPricesToActiveChart);
    }
    
public void applyPriceUpdateOnFxThread(String symbol,
                                       double bid,
                                       double ask,
                                       double lastPrice,
                                       Double bookHigh,
                                       Double bookLow,
                                       Double bookSpread) {

             
    // Runs entirely on the calling thread and changes table items directly, so callers must
    // already be on the FX thread. Nothing is applied until allowPriceUpdates is set.
    if (!allowPriceUpdates) return;
    String clean = cleanSymbolCached(symbol);
    // Rejects zero, negative or crossed quotes. Bid equal to ask is allowed and gives a zero
    // spread.
    if (bid <= 0 || ask <= 0 || ask < bid) return;
    double mid = (bid + ask) / 2.0;
    Double last = lastValidPrices.get(clean);
    // During the safety period, a mid move above 15% from the last accepted mid is dropped. For
    // example, last=100 and mid=116 gives a change of 0.16, which is rejected. A symbol's first
    // price always passes because it has no baseline yet.
    if (isInPriceSafetyPeriod && last != null && last > 0) {
        double change = Math.abs((mid - last) / last);
        if (change > 0.15) {
            System.out.println("⚠️ SAFETY: Rejected erratic price for " + clean + " (change: " + String.format("%.2f%%", change*100) + ") last=" + last + " new=" + mid);
            return;
        }
    }
    // The baseline moves only for accepted ticks. A real jump above 15% keeps being rejected until
    // the safety period ends or a historical update resets the baseline.
    lastValidPrices.put(clean, mid);
    symbolsReceivedFirstPrice.add(clean);
    int digits = getDigitsFromAdmin(clean);
    symbolPrecision.putIfAbsent(clean, digits);
    getFormatterForSymbol(clean, bid);
    updatePriceCache(clean, bid, ask);
    MarketWatchItem item = getItemForSymbol(clean);
    // Symbols with no table row still reach open charts, but they skip the spread, high/low and
    // listener steps.
    if (item == null) {
        sendPriceToActiveChart(clean, bid, ask);
        return;
    }
    double oldBid = item.getBid();
    double oldAsk = item.getAsk();
    // The flash is recorded only when an old price exists, so a row's first price never flashes.
    // BLUE marks a rise and RED a fall. The cell renderers key their text colour on Color.BLUE.
    if (oldBid != bid && oldBid > 0) {
        item.lastBidValue = oldBid;
        item.lastBidChangeTime = System.currentTimeMillis();
        item.lastBidColor = bid > oldBid ? Color.BLUE : Color.RED;
    }
    if (oldAsk != ask && oldAsk > 0) {
        item.lastAskValue = oldAsk;
        item.lastAskChangeTime = System.currentTimeMillis();
        item.lastAskColor = ask > oldAsk ? Color.BLUE : Color.RED;
    }
    // The change is 0 for a row's first price, not the full price.
    double change = (oldBid > 0) ? bid - oldBid : 0;
    item.setBid(bid);
    item.setAsk(ask);
    item.setPriceChange(change);
         
            
    double spreadPoints;
    if (bookSpread != null && bookSpread > 0) {
        int spreadDigits = getDigitsFromAdmin(clean);
        // Server spread converted to points. For example, 0.00023 with 5 digits gives round(23.0)
        // = 23. On this path it always becomes the last known good spread.
        spreadPoints =Math.round(bookSpread * Math.pow(10, spreadDigits));
        lastKnownGoodSpread.put(clean, spreadPoints);
        spreadLastUpdateTime.put(clean, System.currentTimeMillis());
    } else {
        spreadPoints = validateAndCorrectSpread(clean, calculateSpread(bid, ask, getDigitsFromAdmin(clean)));
    }
    item.setSpread(spreadPoints);
    item.lastUpdateTime = System.currentTimeMillis();
    // Without book values, the high tracks the bid and the low tracks the ask. Both are only ever
    // extended by these fallbacks, never reset.
    if (bookHigh != null && bookHigh > 0) item.setHigh(bookHigh); else updateHighOnly(item, bid);
    if (bookLow != null && bookLow > 0) item.setLow(bookLow); else updateLowOnly(item, ask);
    // lastUpdateTime is shared by all symbols. The time column is refreshed at most once per
    // second overall, and only on the row that happens to tick when the second has passed.
    if (System.currentTimeMillis() - lastUpdateTime >= 1000) {
        try {
            item.setTime(java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
            lastUpdateTime = System.currentTimeMillis();
        } catch (Exception ignored) {}
    }
    sendPriceToActiveChart(clean, bid, ask);
    
    notifyPriceListeners(clean, bid, ask);
    markPopupDirty();
}


    /**
     * Integration price update with spread stabilization.
     */
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice, Double high, Double low, Double spread, boolean isBatch) {
        // Validation and baseline bookkeeping run on the calling thread. The table, DOM and chart
        // work is queued to the FX thread with the bid and ask captured. isBatch only silences
        // logging and keeps server spreads out of the last-known-good store.
        if (!allowPriceUpdates) return;
        
        String clean = cleanSymbolCached(symbol);
        
        if (bid <= 0 || ask <= 0 || ask < bid) return;

        // Reject price moves above 15% during the safety period
        double mid = (bid + ask) / 2.0;
        Double last = lastValidPrices.get(clean);
        // Same 15% safety rule as applyPriceUpdateOnFxThread. Batched rejections are dropped
        // without logging.
        if (isInPriceSafetyPeriod && last != null && last > 0) {
            double change = Math.abs((mid - last) / last);
            if (change > 0.15) {
                if (!isBatch)
                    System.out.println("⚠️ SAFETY: Rejected erratic price for " + clean + " (change: " + String.format("%.2f%%", change*100) + ") last=" + last + " new=" + mid);
                return;
            }
        }
        lastValidPrices.put(clean, mid);
        symbolsReceivedFirstPrice.add(clean);

        // Symbol precision from admin settings
        int digits = getDigitsFromAdmin(clean);
        symbolPrecision.putIfAbsent(clean, digits);
        
        getFormatterForSymbol(clean, bid);
        updatePriceCache(clean, bid, ask);
        
        // Update DOM if open
        Platform.runLater(() -> {
            // The depth window is fed only while it is showing and bound to this exact cleaned
            // symbol.
            if (activeDomWindow != null && clean.equals(activeDomSymbol) && activeDomWindow.isShowing()) {
                activeDomWindow.updatePrices(bid, ask);
            }
            
            MarketWatchItem item = getItemForSymbol(clean);
            if (item == null) {
                sendPriceToActiveChart(clean, bid, ask);
                return;
            }

            double oldBid = item.getBid();
            double oldAsk = item.getAsk();
            
            // Flash bookkeeping matches applyPriceUpdateOnFxThread: there is no flash on the first
            // price, BLUE marks a rise and RED a fall.
            if (oldBid != bid && oldBid > 0) {
                item.lastBidValue = oldBid;
                item.lastBidChangeTime = System.currentTimeMillis();
                item.lastBidColor = (bid > oldBid) ? Color.BLUE : Color.RED;
            }
            if (oldAsk != ask && oldAsk > 0) {
                item.lastAskValue = oldAsk;
                item.lastAskChangeTime = System.currentTimeMillis();
                item.lastAskColor = (ask > oldAsk) ? Color.BLUE : Color.RED;
            }
            
            double change = (oldBid > 0) ? bid - oldBid : 0;
            
            item.setBid(bid);
            item.setAsk(ask);
            item.setPriceChange(change);
            
            // Use server spread if available, otherwise calculate and validate
            double spreadPoints;
            if (spread != null && spread > 0) {
                // Convert spread to POINTS using symbol-specific digits
                int spreadDigits = getDigitsFromAdmin(clean);
                // For example, a spread of 0.00023 with 5 digits gives 23 points. Batched server
                // spreads are shown but never stored as the last known good value.
                spreadPoints = Math.round(spread * Math.pow(10, spreadDigits));
                if (!isBatch) {
                    lastKnownGoodSpread.put(clean, spreadPoints);
                    spreadLastUpdateTime.put(clean, System.currentTimeMillis());
                }
            } else {
                // Calculate and validate
                spreadPoints = validateAndCorrectSpread(clean, calculateSpread(bid, ask, getDigitsFromAdmin(clean)));
                if (!isBatch) System.out.println("⚠️ V11: No server spread for " + clean + ", using calculated: " + spreadPoints);
            }
            item.setSpread(spreadPoints);
            item.lastUpdateTime = System.currentTimeMillis();
            
            if (high != null && high > 0) item.setHigh(high);
            else updateHighOnly(item, bid);
            
            if (low != null && low > 0) item.setLow(low);
            else updateLowOnly(item, ask);
            
            // The once-per-second time throttle is shared with applyPriceUpdateOnFxThread through
            // the same field.
            if (System.currentTimeMillis() - lastUpdateTime >= 1000) {
                try {
                    item.setTime(java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                    lastUpdateTime = System.currentTimeMillis();
                } catch (Exception ignored) {}
            }
            
            sendPriceToActiveChart(clean, bid, ask);
            
            notifyPriceListeners(clean, bid, ask);
            markPopupDirty();
        });
    }

    /**
     * Overload without high, low and spread
     */
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice) {
        // Leaves high, low and spread unset, so the row falls back to bid/ask tracking and a
        // computed spread.
        updatePriceFromIntegration(symbol, bid, ask, lastPrice, null, null, null);
    }


    
    // 7-parameter overload supporting high/low/spread from integration (not a batch update)
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice, Double high, Double low, Double spread) {
        // Always a non-batch update, so server spreads are stored as last known good.
        updatePriceFromIntegration(symbol, bid, ask, lastPrice, high, low, spread, false);
    }
    // 6-parameter overload supporting high/low (delegates to 7-param)
    public void updatePriceFromIntegration(String symbol, double bid, double ask, double lastPrice, Double high, Double low) {
        updatePriceFromIntegration(symbol, bid, ask, lastPrice, high, low, null);
    }

    /**
     * Update price from historical data (snapshot).
     * This updates the Market Watch table with actual prices from history
     */
    public void updatePriceFromHistoricalData(String symbol, double bid, double ask, Double high, Double low) {
        // This path ignores allowPriceUpdates and the safety period, and does not require ask >=
        // bid. It resets the safety baseline to this snapshot's mid.
        if (bid <= 0 || ask <= 0) return;
        String clean = cleanSymbolCached(symbol);

        System.out.println("📊 V35: Historical price update: " + clean + " bid=" + bid + " ask=" + ask);

        // Update the price cache
        updatePriceCache(clean, bid, ask);
        lastValidPrices.put(clean, (bid + ask) / 2.0);

        Platform.runLater(() -> {
            if (marketData == null) return;
            for (MarketWatchItem item : marketData) {
                // Only the first row with a matching symbol is updated. A missing high or low
                // leaves the existing value untouched instead of tracking bid/ask.
                if (item.getSymbol().equals(clean)) {
                    item.setBid(bid);
                    item.setAsk(ask);
                    if (high != null && high > 0) item.setHigh(high);
                    if (low != null && low > 0) item.setLow(low);
                    // Spread with stability validation
                    item.setSpread(validateAndCorrectSpread(clean, calculateSpread(bid, ask, getSymbolDigits(clean))));
                    item.lastUpdateTime = System.currentTimeMillis();
                    break;
                }
            }
            // Unlike the live paths, this path schedules a coalesced table refresh.
            requestTableRefresh();
        });
    }

    /**
     * Coalesce many tick updates into a single TableView refresh per ~200ms.
     */
    private void requestTableRefresh() {
        if (marketWatchTable == null) return;
        // Only sets a flag. Many calls within 200ms collapse into one refresh.
        refreshRequested = true;
        ensureRefreshPump();
    }

    private void ensureRefreshPump() {
        // A single Timeline is created on first use. It then runs every 200ms for the controller's
        // lifetime.
        if (refreshPump != null) return;
        refreshPump = new Timeline(new KeyFrame(Duration.millis(200), e -> {
            if (!refreshRequested) return;
            // The flag is cleared before the editing check. A request that lands while a cell is
            // being edited is not retried until another request arrives.
            refreshRequested = false;
            if (marketWatchTable == null) return;
            if (marketWatchTable.getEditingCell() != null) return; // never refresh while inline editing
            marketWatchTable.refresh();
        }));
        refreshPump.setCycleCount(Timeline.INDEFINITE);
        refreshPump.play();
    }

    private void updateHighOnly(MarketWatchItem item, double price) {
        double currentHigh = item.getHigh();
        // A stored 0 means "no high yet". Callers never pass a price of 0 or less.
        if (currentHigh == 0 || price > currentHigh) {
            item.setHigh(price);
        }
    }

    private void updateLowOnly(MarketWatchItem item, double price) {
        double currentLow = item.getLow();
        // A stored 0 means "no low yet", so the first positive price always becomes the low.
        if (currentLow == 0 || price < currentLow) {
            item.setLow(price);
        }
    }

    /**
     * Calculate spread in POINTS (not pips)
     * Spread points = Round((ASK - BID) × 10^digits)
     */
    private double calculateSpread(double bid, double ask, int digits) {
        double diff = ask - bid;
        // For example, bid 1.09234, ask 1.09256 and 5 digits give round(22.0) = 22 points. Crossed
        // quotes would give a negative value.
        return Math.round(diff * Math.pow(10, digits));
    }
    
    /**
     * Validate and correct spread for stability.
     * A spread below half of the last known good spread is replaced by the last known good one.
     */
    private double validateAndCorrectSpread(String symbol, double calculatedSpread) {
        Long lastUpdate = spreadLastUpdateTime.get(symbol);
        long now = System.currentTimeMillis();

        // If a symbol's stored spread has not been refreshed for 60s, it is discarded. The next
        // value is then judged as a first value.
        if (lastUpdate != null && (now - lastUpdate) > 60000) { // 1 min reset
            lastKnownGoodSpread.remove(symbol);
            spreadLastUpdateTime.remove(symbol);
            
        }

        Double lastGood = lastKnownGoodSpread.get(symbol);

        if (lastGood != null) {
            // A drop below half of the last known good spread is treated as an anomaly
            if (calculatedSpread < lastGood * 0.5 && calculatedSpread > 0) {
                System.out.println("⚠️ V9: Spread anomaly detected for " + symbol);
                System.out.println("   Calculated: " + calculatedSpread + " points");
                System.out.println("   Last known good: " + lastGood + " points");
                System.out.println("   Using fallback spread");
                return lastGood;
            }
            
            // Changes under 50% become the new "last known good"
            if (Math.abs(calculatedSpread - lastGood) / lastGood < 0.5) {
                 lastKnownGoodSpread.put(symbol, calculatedSpread);
                 spreadLastUpdateTime.put(symbol, now);
            }
        } else {
            // First time - store it if above 5 points
            if (calculatedSpread > 5) {
                lastKnownGoodSpread.put(symbol, calculatedSpread);
                spreadLastUpdateTime.put(symbol, now);
                System.out.println("✅ V9: Initial spread stored for " + symbol + ": " + calculatedSpread + " points");
            }
        }
        
        return calculatedSpread;
    }

    private void updateHighLow(MarketWatchItem item, double price) {
        double currentHigh = item.getHigh();
        double currentLow = item.getLow();

        // When both high and low are 0, the row is treated as empty and both are seeded with the
        // same price.
        if (currentHigh == 0 && currentLow == 0) {
            item.setHigh(price);
            item.setLow(price);
            return;
        }

        if (price > currentHigh) item.setHigh(price);
        if (currentLow == 0 || price < currentLow) item.setLow(price);
    }

    /**
     * Small cache to avoid regex and repeated string ops on every tick.
     */
    private String cleanSymbolCached(String symbol) {
        // A null symbol maps to an empty string. Entries are keyed by the raw symbol and are never
        // evicted.
        if (symbol == null) return "";
        String v = cleanSymbolCache.get(symbol);
        if (v != null) return v;
        // Order matters: a trailing "." is removed first, then ".E.E", then ".E". For example,
        // "EURUSD.E" becomes "EURUSD".
        String cleaned = symbol
                .replaceAll("\\.$", "")
                .replaceAll("\\.E\\.E$", "")
                .replaceAll("\\.E$", "")
                .trim();
        cleanSymbolCache.put(symbol, cleaned);
        return cleaned;
    }

    /**
     * Cache open chart controllers by symbol for ~750ms.
     */
    private Map<String, List<Object>> getChartsBySymbolCached() {
        long now = System.currentTimeMillis();
        // The volatile field is read once, so the age check and the returned map refer to the same
        // snapshot.
        Map<String, List<Object>> local = cachedChartsBySymbol;
        // Charts opened within the 750ms window get no prices until the cache expires.
        if (local != null && (now - cachedChartsBySymbolTime) < 750) {
            return local;
        }

        Map<String, List<Object>> map = new HashMap<>();

        try {
            List<?> controllers = getAllOpenChartControllers();
            // When the open-chart list is empty or null, only the active chart is indexed. Keys
            // are upper-cased, and one controller's failure skips only that controller.
            if (controllers != null && !controllers.isEmpty()) {
                for (Object c : controllers) {
                    try {
                        String s = getChartSymbol(c);
                        if (s == null) continue;
                        String key = s.toUpperCase();
                        map.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
                    } catch (Exception ignored) {}
                }
            } else {
                Object active = getActiveChartController();
                if (active != null) {
                    String s = getChartSymbol(active);
                    if (s != null) {
                        String key = s.toUpperCase();
                        map.computeIfAbsent(key, k -> new ArrayList<>()).add(active);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ getChartsBySymbolCached error: " + e.getMessage());
        }

        // The map is cached even after an error, so a partial or empty lookup is reused for up to
        // 750ms.
        cachedChartsBySymbol = map;
        cachedChartsBySymbolTime = now;
        return map;
    }

    /**
     * Send price update to ALL open charts that match the symbol.
     */
    private void sendPriceToActiveChart(String symbol, double bid, double ask) {
        if (mainController == null || symbol == null) return;
        
        try {
            Map<String, List<Object>> byKey = getChartsBySymbolCached();
            if (byKey == null || byKey.isEmpty()) return;

            // The symbol is upper-cased to match the keys built in getChartsBySymbolCached.
            List<Object> targets = byKey.get(symbol.toUpperCase());
            if (targets == null || targets.isEmpty()) return;

            for (Object ctrl : targets) {
                try {
                    // A failure on one chart does not stop delivery to the others.
                    updateChartPricesSecurely(ctrl, symbol, bid, ask);
                } catch (Exception ignored) {}
            }
            
        } catch (Exception e) {
            System.err.println("❌ sendPriceToActiveChart error: " + e.getMessage());
        }
    }

}
