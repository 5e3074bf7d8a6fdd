/*
 * Keeps a market watch table of symbol rows in step with symbol metadata from a shared symbol data
 * service, and shows a modal specification dialog for one symbol. Folder data arrives through
 * onSymbolDataLoaded and settings changes through onSymbolSettingsUpdate. Both defer their work to
 * the JavaFX application thread with Platform.runLater, write the shared caches symbolInfoCache,
 * symbolPrecision and symbolFormatters, then refresh the table. Rows are built by
 * createMarketWatchItem, which takes prices from the quote service, then priceCache, and otherwise
 * leaves them at zero. Lookups such as getSymbolDigits read symbolInfoCache first and fall back to
 * the service.
 */
package com.zalronix.controller;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Every cache is a ConcurrentHashMap, so single get and put calls need no extra locking, although
 * the update callbacks below still make their changes on the FX thread.
 */
public class MarketWatchAreaController implements Initializable {
    
    // Price cache - last known prices per symbol
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>(); // symbol -> [bid, ask]
    
    /**
     * Filled with the sorted key set of symbolInfoCache on a full load; it is null-checked because
     * FXML injection leaves it null when the markup has no matching fx:id.
     */
    @FXML private ComboBox<String> tickSymbolComboBox;
    /**
     * Shows marketData; refresh() is called after precision changes so that existing cells render
     * again with the new digits.
     */
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    
    /**
     * Created lazily by whichever loader runs first, then cleared and refilled in place. A
     * non-empty list is what makes onSymbolDataLoaded update only the caches instead of rebuilding
     * the rows.
     */
    private ObservableList<MarketWatchItem> marketData;
    /**
     * Maps a symbol to its digits. The update callbacks write only positive values, but
     * createMarketWatchItem writes whatever getDigits returns, including zero; getSymbolDigits
     * reads it only when no SymbolInfo is found.
     */
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    /**
     * Entries are removed when a symbol's digits change and the whole map is cleared on a full
     * reload, so a formatter cached for old digits is not reused.
     */
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();
    
    // Symbol Data Service
    private final SymbolDataManager symbolDataService = SymbolDataManager.getInstance();
    /**
     * Maps a symbol to its latest SymbolInfo. When a symbol appears in several folders, the entry
     * from the last folder iterated wins; getSymbolInfo consults this map before the service.
     */
    private final Map<String, com.zalronix.model.SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();
    /**
     * Folder whose symbols are listed; null while nothing has been chosen or after loadAllSymbols
     * switches to showing every symbol.
     */
    private com.zalronix.model.FolderInfo currentFolder = null;
    
    // Tick chart
    private String tickChartSymbol = "EURUSD";
    
    /**
     * Only logs the change; it leaves the rows and caches untouched.
     */
    private void onSymbolVisibilityChanged(String symbol) {
        System.out.println("\ud83d\udcdd Symbol visibility changed: " + symbol);
    }

    /**
     * Handle a symbol settings update (e.g. new digits)
     */
    private void onSymbolSettingsUpdate(String symbol, SymbolInfo symbolInfo) {
        // Logging runs on the caller's thread; a null symbolInfo throws at the getDigits call on
        // that thread before any cache is touched.
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udd04 SYMBOL SETTINGS UPDATE RECEIVED IN MARKETWATCH");
        System.out.println("   Symbol: " + symbol);
        System.out.println("   New Digits: " + symbolInfo.getDigits());
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        // Cache writes and table refresh run later on the FX thread. An exception inside is
        // printed, and steps already done stay done, so the caches can be partly updated.
        javafx.application.Platform.runLater(() -> {
            try {
                // 1. Update symbolInfoCache with new symbol info
                symbolInfoCache.put(symbol, symbolInfo);
                
                // 2. Update symbolPrecision map (critical for price formatting)
                if (symbolInfo.getDigits() > 0) {
                    // -1 is only a log value for a symbol with no earlier precision. With digits 0
                    // this branch is skipped, yet symbolInfoCache already holds the new info, so
                    // getSymbolDigits still returns 0.
                    int oldDigits = symbolPrecision.getOrDefault(symbol, -1);
                    symbolPrecision.put(symbol, symbolInfo.getDigits());
                    System.out.println("   \u2705 Digits updated: " + oldDigits + " \u2192 " + symbolInfo.getDigits());
                }
                
                // 3. Remove formatter from cache to force re-creation
                symbolFormatters.remove(symbol);
                System.out.println("   \u2705 Formatter cleared for: " + symbol);
                
                // 4. Force refresh table to show new digits
                if (marketWatchTable != null) {
                    marketWatchTable.refresh();
                    System.out.println("\u2705 Market Watch table refreshed with updated digits");
                }
                
                // 5. If this is the tick chart symbol, also refresh tick chart
                if (symbol.equals(tickChartSymbol)) {
                    // Only the symbol in tickChartSymbol, which starts as EURUSD, triggers the
                    // tick chart refresh.
                    updateTickChartPrices();
                }
                
            } catch (Exception e) {
                System.err.println("\u274c Error updating symbol settings: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Runs in one of two modes. If rows are already shown, it only refreshes caches and colors;
     * otherwise it rebuilds the caches, the combo box and the rows, either from a default folder
     * or from saved state.
     */
    private void onSymbolDataLoaded(List<com.zalronix.model.FolderInfo> folders) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udcca Symbol Data Loaded - Updating Market Watch");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        
        javafx.application.Platform.runLater(() -> {
            try {
                // This check alone picks the mode, so a refresh after rows exist never replaces
                // the visible symbols.
                boolean hasMarketWatchData = marketData != null && !marketData.isEmpty();
                
                if (hasMarketWatchData) {
                    System.out.println("\u2705 V35: Market Watch already has " + marketData.size() + " symbols - updating cache only");
                    
                    // Read all symbol data to update the caches
                    for (com.zalronix.model.FolderInfo folder : folders) {
                        // Cache-only path: every symbol's info is overwritten, and precision only
                        // for positive digits, so a symbol now reporting 0 keeps its previous
                        // precision entry.
                        List<com.zalronix.model.SymbolInfo> symbols = folder.getSymbols();
                        for (com.zalronix.model.SymbolInfo symbolInfo : symbols) {
                            symbolInfoCache.put(symbolInfo.getSymbol(), symbolInfo);
                            int digits = symbolInfo.getDigits();
                            if (digits > 0) {
                                symbolPrecision.put(symbolInfo.getSymbol(), digits);
                            }
                        }
                    }
                    
                    // Fill in folder colors for existing symbols that lack one
                    for (MarketWatchItem item : marketData) {
                        // Only rows with a null or empty color are filled; a row that already has
                        // a color keeps it even if its folder's color changed.
                        if (item.getFolderColor() == null || item.getFolderColor().isEmpty()) {
                            String symbol = item.getSymbol();
                            com.zalronix.model.FolderInfo folder = symbolDataService.getFolderContainingSymbol(symbol);
                            if (folder != null && folder.getColor() != null && !folder.getColor().isEmpty()) {
                                item.setFolderColor(folder.getColor());
                            }
                        }
                    }
                    
                    // Only refresh the table, keep the current symbols
                    if (marketWatchTable != null) {
                        marketWatchTable.refresh();
                    }
                    // Returning here skips the combo box refill, default folder choice and
                    // saved-state loading below.
                    return;
                }
                
                // The caches are emptied before the rebuild so symbols absent from the new folder
                // list drop out of every lookup.
                symbolInfoCache.clear();
                symbolPrecision.clear();
                symbolFormatters.clear();
                
                for (com.zalronix.model.FolderInfo folder : folders) {
                    System.out.println("\ud83d\udcc1 Folder: " + folder.getFolderName() + " (" + folder.getSymbols().size() + " symbols)");
                    for (com.zalronix.model.SymbolInfo symbolInfo : folder.getSymbols()) {
                        symbolInfoCache.put(symbolInfo.getSymbol(), symbolInfo);
                        
                        int digits = symbolInfo.getDigits();
                        if (digits > 0) {
                            symbolPrecision.put(symbolInfo.getSymbol(), digits);
                            System.out.println("   \u2705 " + symbolInfo.getSymbol() + " = " + digits + " digits");
                        }
                    }
                }
                
                if (tickSymbolComboBox != null) {
                    // String::compareTo sorts case-sensitively, so uppercase names come before
                    // lowercase ones. For keys EURUSD and AUDUSD with no current value, AUDUSD
                    // becomes selected; an existing selection is kept.
                    List<String> symbolNames = new ArrayList<>(symbolInfoCache.keySet());
                    symbolNames.sort(String::compareTo);
                    tickSymbolComboBox.getItems().setAll(symbolNames);
                    if (!symbolNames.isEmpty() && tickSymbolComboBox.getValue() == null) {
                        tickSymbolComboBox.setValue(symbolNames.get(0));
                    }
                }
                
                // When saved state exists, rows come from loadMarketWatchState instead of a
                // default folder.
                boolean hasSavedState = MarketWatchStateManager.hasState();
                
                if (!hasSavedState) {
                    if (marketData == null) {
                        marketData = FXCollections.observableArrayList();
                    }
                    marketData.clear();
                    
                    com.zalronix.model.FolderInfo defaultFolder = null;
                    // The first folder named "Major Forex" or coded "MAJORFX", ignoring case,
                    // becomes the default. A non-matching folder with a null code throws here, and
                    // the catch below prints it with the rows left cleared.
                    for (com.zalronix.model.FolderInfo folder : folders) {
                        if (folder.getFolderName().equalsIgnoreCase("Major Forex") || 
                            folder.getFolderCode().equalsIgnoreCase("MAJORFX")) {
                            defaultFolder = folder;
                            break;
                        }
                    }
                    
                    if (defaultFolder != null) {
                        currentFolder = defaultFolder;
                        System.out.println("\ud83d\udcc1 Loading default folder: " + defaultFolder.getFolderName());
                        // This path uses getSymbols() and filters hidden symbols through the
                        // service, unlike loadSymbolsFromFolder, which starts from
                        // getVisibleSymbols().
                        List<com.zalronix.model.SymbolInfo> symbols = defaultFolder.getSymbols();
                        for (com.zalronix.model.SymbolInfo symbolInfo : symbols) {
                            if (!symbolDataService.isSymbolHidden(symbolInfo.getSymbol())) {
                                MarketWatchItem item = createMarketWatchItem(symbolInfo);
                                marketData.add(item);
                            }
                        }
                    } else if (!folders.isEmpty()) {
                        currentFolder = folders.get(0);
                        System.out.println("\ud83d\udcc1 Loading default folder: " + folders.get(0).getFolderName());
                        List<com.zalronix.model.SymbolInfo> symbols = folders.get(0).getSymbols();
                        for (com.zalronix.model.SymbolInfo symbolInfo : symbols) {
                            if (!symbolDataService.isSymbolHidden(symbolInfo.getSymbol())) {
                                MarketWatchItem item = createMarketWatchItem(symbolInfo);
                                marketData.add(item);
                            }
                        }
                    }
                    
                    // Binds the refilled list; since the same instance is reused, later clear and
                    // add calls show up in the table directly.
                    marketWatchTable.setItems(marketData);
                    System.out.println("\u2705 Market Watch initialized with " + marketData.size() + " symbols from " +
                                      (currentFolder != null ? currentFolder.getFolderName() : "default"));
                    refreshTickChartSymbols();
                } else {
                    System.out.println("\ud83d\udce5 Found saved Market Watch state");
                    loadMarketWatchState();
                }
                
                System.out.println("\ud83d\udca1 Total " + symbolInfoCache.size() + " symbols available - use Symbols dialog to customize");
                // Always refresh table to show the new digits (even if a saved state was loaded)
                if (marketWatchTable != null) {
                    // Refreshes after either branch so cells pick up digits from the rebuilt
                    // caches.
                    marketWatchTable.refresh();
                    System.out.println("\u2705 Market Watch table refreshed with Admin digits");
                }
                
            } catch (Exception e) {
                System.err.println("\u274c Error updating Market Watch: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Replaces all rows with the folder's visible symbols that the service does not mark hidden;
     * unlike loadAllSymbols it does not call saveMarketWatchState.
     */
    private void loadSymbolsFromFolder(com.zalronix.model.FolderInfo folder) {
        currentFolder = folder;
        System.out.println("\ud83d\udcc1 Loading symbols from folder: " + folder.getFolderName());
        
        if (marketData == null) {
            marketData = FXCollections.observableArrayList();
        }
        marketData.clear();
        
        for (com.zalronix.model.SymbolInfo symbolInfo : folder.getVisibleSymbols()) {
            if (!symbolDataService.isSymbolHidden(symbolInfo.getSymbol())) {
                MarketWatchItem item = createMarketWatchItem(symbolInfo);
                marketData.add(item);
            }
        }
        
        marketWatchTable.setItems(marketData);
        System.out.println("\u2705 Loaded " + marketData.size() + " symbols from " + folder.getFolderName());
    }
    
    /**
     * Lists every symbol from the service with no hidden-symbol filter, sets currentFolder to null
     * to mark show-all mode, and then saves state.
     */
    private void loadAllSymbols() {
        currentFolder = null;
        System.out.println("\ud83d\udcca Loading ALL symbols (Show All)");
        
        if (marketData == null) {
            marketData = FXCollections.observableArrayList();
        }
        marketData.clear();
        
        List<com.zalronix.model.SymbolInfo> allSymbols = symbolDataService.getAllSymbols();
        for (com.zalronix.model.SymbolInfo symbolInfo : allSymbols) {
            MarketWatchItem item = createMarketWatchItem(symbolInfo);
            marketData.add(item);
        }
        
        marketWatchTable.setItems(marketData);
        System.out.println("\u2705 Loaded " + marketData.size() + " symbols total (Show All)");
        
        // Save state
        saveMarketWatchState();
    }
    
    /**
     * Create a Market Watch row; no client-side spread manipulation
     */
    private MarketWatchItem createMarketWatchItem(com.zalronix.model.SymbolInfo symbolInfo) {
        // Zero means no price is known; both prices must be positive before either source is
        // accepted.
        double bid = 0.0;
        double ask = 0.0;
        
        // PRIORITY 1: Get real price from the quote service
        try {
            // A quote is taken only when both bid and ask are positive; any exception from the
            // service is swallowed so the cache is tried next.
            com.zalronix.chart.connection.TradingIntegrationManager.Quote quote = 
                com.zalronix.chart.connection.TradingIntegrationManager.getInstance()
                    .getQuote(symbolInfo.getSymbol());
            
            if (quote != null && quote.bid > 0 && quote.ask > 0) {
                bid = quote.bid;
                ask = quote.ask;
            }
        } catch (Exception e) {
            // Will try cache next
        }
        
        // PRIORITY 2: Try price cache
        if (bid <= 0 || ask <= 0) {
            // A cached entry is used only if it has at least two values and both are positive;
            // otherwise the row starts at 0.0 and waits for live updates.
            double[] cachedPrices = priceCache.get(symbolInfo.getSymbol());
            if (cachedPrices != null && cachedPrices.length >= 2 && 
                cachedPrices[0] > 0 && cachedPrices[1] > 0) {
                bid = cachedPrices[0];
                ask = cachedPrices[1];
            }
        }
        
        // FALLBACK: Prices will come from real-time update
        // No random generation - just return with 0.0 prices if not available
        
        // Spread only when both prices are known
        double spread = 0.0;
        // Spread stays 0.0 unless both prices are known; the raw value from calculateSpread,
        // computed with the symbol's digits, is passed through validateAndCorrectSpread before
        // use.
        if (bid > 0 && ask > 0) {
            double rawSpread = calculateSpread(bid, ask, symbolInfo.getDigits());
            // Validate and correct spread if unreasonable
            spread = validateAndCorrectSpread(symbolInfo.getSymbol(), rawSpread);
        }
        
        // Last and Open are both seeded with the bid, so a row with no price starts with all four
        // values at 0.0.
        MarketWatchItem item = new MarketWatchItem(
            symbolInfo.getSymbol(),
            bid,    // Bid
            ask,    // Ask
            bid,    // Last
            bid,    // Open
            spread  // Initial spread
        );
        
        // Written unconditionally, so a symbol reporting 0 digits overwrites any positive
        // precision stored earlier.
        symbolPrecision.put(symbolInfo.getSymbol(), symbolInfo.getDigits());
        
        // Set folder color if available
        com.zalronix.model.FolderInfo folderInfo = symbolDataService.getFolderContainingSymbol(symbolInfo.getSymbol());
        // Color is copied only when the service finds a containing folder with a non-empty color;
        // otherwise the row's color is left as MarketWatchItem sets it.
        if (folderInfo != null && folderInfo.getColor() != null && !folderInfo.getColor().isEmpty()) {
            item.setFolderColor(folderInfo.getColor());
        }
        
        return item;
    }
    
    /**
     * Checks the local cache first, then asks the service; returns whatever the service gives,
     * which may be null for an unknown symbol.
     */
    public com.zalronix.model.SymbolInfo getSymbolInfo(String symbol) {
        com.zalronix.model.SymbolInfo info = symbolInfoCache.get(symbol);
        if (info != null) return info;
        return symbolDataService.getSymbol(symbol);
    }
    
    /**
     * Get digits from symbol info first, then the precision map
     */
    public int getSymbolDigits(String symbol) {
        // Try symbol info first
        com.zalronix.model.SymbolInfo symbolInfo = getSymbolInfo(symbol);
        // A found SymbolInfo wins even if its digits are 0. The default of 5 is returned only when
        // neither the info nor a precision entry exists.
        if (symbolInfo != null) {
            return symbolInfo.getDigits();
        }
        
        // Fallback to the precision map
        Integer digits = symbolPrecision.get(symbol);
        return digits != null ? digits : 5;
    }
    
    @FXML
    private void handleRefreshFolders() {
        // Does nothing until the service reports data loaded. Because it calls onSymbolDataLoaded,
        // a table that already has rows takes the cache-only path and keeps its current symbols.
        if (symbolDataService.isDataLoaded()) {
            onSymbolDataLoaded(symbolDataService.getAllFolders());
        }
    }
    
    /**
     * Show Symbol Specification dialog
     */
    private void showSymbolSpecification(String symbol) {
        SymbolInfo symbolInfo = getSymbolInfo(symbol);
        
        // An unknown symbol gets an alert instead of the dialog.
        if (symbolInfo == null) {
            showStyledAlert("Symbol Specification", "Symbol not found: " + symbol);
            return;
        }
        
        // Create custom dialog with trading terminal style
        Stage dialog = new Stage();
        // APPLICATION_MODAL plus showAndWait blocks input to other windows and the caller until
        // the dialog closes. UNDECORATED removes the native frame, which is why a title bar, close
        // button, dragging and Escape handling are built here.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.setTitle("Symbol Specification");
        
        // Main container - with solid background
        VBox mainContainer = new VBox();
        mainContainer.setStyle(
            "-fx-background-color: #F0F0F0;" +  // Light gray background
            "-fx-border-color: #404040;" +
            "-fx-border-width: 1;" +
            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);"
        );
        
        // Custom title bar
        HBox titleBar = new HBox();
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(8, 10, 8, 10));
        titleBar.setStyle("-fx-background-color: linear-gradient(to bottom, #4A5A7A, #3A4A6A);");
        titleBar.setSpacing(10);
        
        Label titleIcon = new Label("\ud83d\udccb");
        titleIcon.setStyle("-fx-font-size: 14px;");
        
        Label titleLabel = new Label("Symbol Specification");
        titleLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold;");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        
        Button closeBtn = new Button("\u2715");
        closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: white; " +
                         "-fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;");
        // The hover color is appended to the existing style; JavaFX applies the later of two
        // identical inline declarations, so the appended color overrides the earlier one.
        closeBtn.setOnMouseEntered(e -> closeBtn.setStyle(closeBtn.getStyle() + "-fx-background-color: #C53030;"));
        closeBtn.setOnMouseExited(e -> closeBtn.setStyle(closeBtn.getStyle() + "-fx-background-color: transparent;"));
        closeBtn.setOnAction(e -> dialog.close());
        
        titleBar.getChildren().addAll(titleIcon, titleLabel, closeBtn);
        
        // Dragging
        final double[] dragDelta = new double[2];
        titleBar.setOnMousePressed(e -> {
            dragDelta[0] = e.getSceneX();
            dragDelta[1] = e.getSceneY();
        });
        titleBar.setOnMouseDragged(e -> {
            dialog.setX(e.getScreenX() - dragDelta[0]);
            dialog.setY(e.getScreenY() - dragDelta[1]);
        });
        
        // Header
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(15, 20, 15, 20));
        header.setStyle("-fx-background-color: linear-gradient(to right, #1E3A5F, #2E5A8F, #1E3A5F); " +
                       "-fx-background-radius: 0;");
        
        Label headerLabel = new Label(symbolInfo.getSymbol() + " Specification");
        headerLabel.setStyle("-fx-text-fill: white; -fx-font-size: 18px; -fx-font-weight: bold;");
        header.getChildren().add(headerLabel);
        
        // Content area - solid background
        VBox content = new VBox(12);
        content.setPadding(new Insets(20, 25, 15, 25));
        content.setStyle("-fx-background-color: #F5F5F5;");
        
        // Basic Info section
        VBox infoSection = new VBox(5);
        HBox symbolRow = createInfoRow("Symbol:", symbolInfo.getSymbol());
        // A null name is shown as "N/A" so the label never receives null.
        HBox nameRow = createInfoRow("Name:", symbolInfo.getName() != null ? 
            symbolInfo.getName() : "N/A");
        infoSection.getChildren().addAll(symbolRow, nameRow);
        
        // Separator
        Separator separator = new Separator();
        separator.setPadding(new Insets(10, 0, 10, 0));
        
        // Trading parameters section
        Label tradingLabel = new Label("\u2550\u2550\u2550 Trading Parameters \u2550\u2550\u2550");
        tradingLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #1E3A5F; -fx-font-size: 12px;");
        tradingLabel.setPadding(new Insets(0, 0, 8, 0));
        
        GridPane paramGrid = new GridPane();
        paramGrid.setHgap(15);
        paramGrid.setVgap(8);
        
        // Post-increment gives the five parameter rows grid indices 0 through 4, in the order
        // written.
        int row = 0;
        addParamRow(paramGrid, row++, "Digits:", String.valueOf(symbolInfo.getDigits()));
        addParamRow(paramGrid, row++, "Contract Size:", String.valueOf(symbolInfo.getContractSize()));
        addParamRow(paramGrid, row++, "Min Lot:", String.valueOf(symbolInfo.getMinLot()));
        addParamRow(paramGrid, row++, "Max Lot:", String.valueOf(symbolInfo.getMaxLot()));
        addParamRow(paramGrid, row++, "Lot Step:", String.valueOf(symbolInfo.getLotStep()));
        
        content.getChildren().addAll(infoSection, separator, tradingLabel, paramGrid);
        
        // Button bar
        HBox buttonBar = new HBox();
        buttonBar.setAlignment(Pos.CENTER);
        buttonBar.setPadding(new Insets(15, 25, 20, 25));
        buttonBar.setStyle("-fx-background-color: #F0F0F0;");
        
        Button okButton = new Button("OK");
        okButton.setPrefWidth(100);
        okButton.setPrefHeight(32);
        okButton.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); " +
                         "-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 13px; " +
                         "-fx-background-radius: 3; -fx-cursor: hand;");
        okButton.setOnMouseEntered(e -> okButton.setStyle("-fx-background-color: linear-gradient(to bottom, #3A8AC0, #1A5A9F); " +
                         "-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 13px; " +
                         "-fx-background-radius: 3; -fx-cursor: hand;"));
        okButton.setOnMouseExited(e -> okButton.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); " +
                         "-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 13px; " +
                         "-fx-background-radius: 3; -fx-cursor: hand;"));
        okButton.setOnAction(e -> dialog.close());
        
        buttonBar.getChildren().add(okButton);
        
        // Assemble all sections
        mainContainer.getChildren().addAll(titleBar, header, content, buttonBar);
        
        Scene scene = new Scene(mainContainer);
        // Transparent fill lets only the container's own background and border draw on the
        // undecorated stage.
        scene.setFill(Color.TRANSPARENT);  // Transparent scene
        
        // Add ESC to close
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                dialog.close();
            }
        });
        
        dialog.setScene(scene);
        // Sizes the window to the scene's preferred size, since no explicit width or height is
        // set.
        dialog.sizeToScene();
        
        // Center once shown
        dialog.setOnShown(e -> dialog.centerOnScreen());
        
        dialog.showAndWait();
    }
    
    /**
     * Helper to create info row
     */
    private HBox createInfoRow(String label, String value) {
        // The fixed minimum width of 70 keeps values in both info rows starting at the same x
        // position.
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-font-weight: bold; -fx-text-fill: #333; -fx-font-size: 12px;");
        labelNode.setMinWidth(70);
        
        Label valueNode = new Label(value);
        valueNode.setStyle("-fx-text-fill: #1E3A5F; -fx-font-size: 12px;");
        
        row.getChildren().addAll(labelNode, valueNode);
        return row;
    }
    
    /**
     * Helper to add parameter row to grid
     */
    private void addParamRow(GridPane grid, int row, String label, String value) {
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-text-fill: #555; -fx-font-size: 12px;");
        
        Label valueNode = new Label(value);
        valueNode.setStyle("-fx-text-fill: #1E3A5F; -fx-font-weight: bold; -fx-font-size: 12px;");
        
        // Column 0 holds the caption and column 1 the value, so the value labels line up in one
        // column.
        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }
}
