package com.zalronix.controller;

import com.zalronix.chart.connection.SymbolDataService;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.ui.UiHelper;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class MarketWatchAreaController implements Initializable {
    // Formatter cache per symbol
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();
    private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();
    
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    
    @FXML private ComboBox<String> tickSymbolComboBox;
    
    private ObservableList<MarketWatchItem> marketData;
    private final SymbolDataService symbolDataService = SymbolDataService.getInstance();
    private FolderInfo currentFolder = null;
    
    private String tickChartSymbol = "EURUSD";
    // === Event Handlers ===

    private void onSymbolDataLoaded(List<FolderInfo> folders) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📊 Symbol Data Loaded - Updating Market Watch");
        System.out.println("═══════════════════════════════════════════════════════════════");

        // The table, the combo box and marketData are JavaFX state, so all changes run on the FX
        // application thread. The caller may be on another thread.
        Platform.runLater(() -> {
            try {
                // If Market Watch is already populated, just update the caches
                // and do not wipe marketData
                boolean alreadyPopulated = marketData != null && !marketData.isEmpty();
                
                // Formatters are not cleared on this path. getFormatterForSymbol rebuilds any
                // whose digits no longer match.
                if (alreadyPopulated) {
                    System.out.println("✅ V35: Market Watch already has " + marketData.size() + 
                        " symbols - updating cache only");
                    
                    // Build symbolInfoCache + digits from loaded folders
                    for (FolderInfo folder : folders) {
                        for (SymbolInfo symbol : folder.getSymbols()) {
                            symbolInfoCache.put(symbol.getSymbol(), symbol);
                            // Zero or negative digits are ignored, so the previously known
                            // precision stays.
                            if (symbol.getDigits() > 0) {
                                symbolPrecision.put(symbol.getSymbol(), symbol.getDigits());
                            }
                        }
                    }
                    
                    // Update folder colors on existing items
                    for (MarketWatchItem item : marketData) {
                        // Only items with no color get one; existing colors are never overwritten.
                        if (item.getFolderColor() == null || item.getFolderColor().isEmpty()) {
                            FolderInfo f = symbolDataService.getFolderForSymbol(item.getSymbol());
                            if (f != null && f.getColor() != null && !f.getColor().isEmpty()) {
                                item.setFolderColor(f.getColor());
                            }
                        }
                    }
                    
                    // Refresh table to pick up new digits
                    if (marketWatchTable != null) {
                        marketWatchTable.refresh();
                    }
                    return; // Done - don't wipe marketData
                }
                
                // === Market Watch not yet populated ===
                // Clear previous symbol data
                symbolInfoCache.clear();
                symbolPrecision.clear();
                symbolFormatters.clear();
                
                // Collect all symbols from all folders
                for (FolderInfo folder : folders) {
                    System.out.println("📁 Folder: " + folder.getFolderName() + 
                        " (" + folder.getSymbols().size() + " symbols)");
                    for (SymbolInfo symbol : folder.getSymbols()) {
                        symbolInfoCache.put(symbol.getSymbol(), symbol);
                        if (symbol.getDigits() > 0) {
                            symbolPrecision.put(symbol.getSymbol(), symbol.getDigits());
                            System.out.println("   ✅ " + symbol.getSymbol() + " = " + 
                                symbol.getDigits() + " digits");
                        }
                    }
                }
                
                // Update tick chart combo box with symbols
                if (tickSymbolComboBox != null) {
                    List<String> symbolList = new ArrayList<>(symbolInfoCache.keySet());
                    symbolList.sort(String::compareTo);
                    tickSymbolComboBox.getItems().setAll(symbolList);
                    
                    // Keeps the user's current choice. The first symbol in sorted order is picked
                    // only when nothing is selected.
                    if (!symbolList.isEmpty() && tickSymbolComboBox.getValue() == null) {
                        tickSymbolComboBox.setValue(symbolList.get(0));
                    }
                }
                
                // Populate default symbols only when no saved state exists
                if (!MarketWatchStateManager.hasState()) {
                    if (marketData == null) {
                        marketData = FXCollections.observableArrayList();
                    }
                    marketData.clear();
                    
                    // Prefer the Major Forex folder, else the first folder
                    FolderInfo marketWatchFolder = null;
                    for (FolderInfo folder : folders) {
                        // Matches by name or code, ignoring case; the first matching folder wins.
                        if (folder.getFolderName().equalsIgnoreCase("Major Forex") || 
                            folder.getFolderCode().equalsIgnoreCase("MAJORFX")) {
                            marketWatchFolder = folder;
                            break;
                        }
                    }
                    
                    if (marketWatchFolder != null) {
                        currentFolder = marketWatchFolder;
                        System.out.println("📁 Loading default folder: " + marketWatchFolder.getFolderName());
                        
                        // Skip symbols removed from the symbol list
                        for (SymbolInfo symbol : marketWatchFolder.getSymbols()) {
                            if (symbolDataService.isSymbolRemoved(symbol.getSymbol())) {
                                continue; // Symbol removed from symbol list - don't show
                            }
                            MarketWatchItem item = createMarketWatchItem(symbol);
                            marketData.add(item);
                        }
                    } else if (!folders.isEmpty()) {
                        // If no Major Forex, use first folder
                        currentFolder = folders.get(0);
                        System.out.println("📁 Loading default folder: " + folders.get(0).getFolderName());
                        
                        for (SymbolInfo symbol : folders.get(0).getSymbols()) {
                            if (symbolDataService.isSymbolRemoved(symbol.getSymbol())) {
                                continue; // Symbol removed from symbol list - don't show
                            }
                            MarketWatchItem item = createMarketWatchItem(symbol);
                            marketData.add(item);
                        }
                    }
                    
                    // Set table items
                    marketWatchTable.setItems(marketData);
                    System.out.println("✅ Market Watch initialized with " + marketData.size() + 
                        " symbols from " + (currentFolder != null ? currentFolder.getFolderName() : "default"));
                    refreshTickChartSymbols();
                } else {
                    System.out.println("📥 Found saved Market Watch state");
                    loadMarketWatchState();
                }
                
                System.out.println("💡 Total " + symbolInfoCache.size() + " symbols available - use Symbols dialog to customize");
                
                // Refresh table to show symbols with updated digits
                if (marketWatchTable != null) {
                    marketWatchTable.refresh();
                    System.out.println("✅ Market Watch table refreshed with Admin digits");
                }
                
            } catch (Exception e) {
                System.err.println("❌ Error updating Market Watch: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Handle symbol visibility changed
     */
    private void onSymbolVisibilityChanged(String symbolName) {
        System.out.println("📝 Symbol visibility changed: " + symbolName);
    }
    
    /**
     * Handle symbol settings update: stores the new info and digits,
     * clears the symbol's formatter and refreshes the table
     */
    private void onSymbolSettingsUpdate(String symbolName, SymbolInfo updatedInfo) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔄 SYMBOL SETTINGS UPDATE RECEIVED IN MARKETWATCH");
        System.out.println("   Symbol: " + symbolName);
        System.out.println("   New Digits: " + updatedInfo.getDigits());
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        Platform.runLater(() -> {
            try {
                // Info is stored even when digits are not positive; only the precision update
                // requires digits above zero.
                symbolInfoCache.put(symbolName, updatedInfo);
                
                if (updatedInfo.getDigits() > 0) {
                    int oldDigits = symbolPrecision.getOrDefault(symbolName, -1);
                    symbolPrecision.put(symbolName, updatedInfo.getDigits());
                    System.out.println("   ✅ Digits updated: " + oldDigits + " → " + updatedInfo.getDigits());
                }
                
                // Removing the formatter forces the next format call to build one from the new
                // digits.
                symbolFormatters.remove(symbolName);
                System.out.println("   ✅ Formatter cleared for: " + symbolName);
                
                if (marketWatchTable != null) {
                    // Refresh table so prices are formatted with the new digits
                    marketWatchTable.refresh();
                    System.out.println("✅ Market Watch table refreshed with updated digits");
                }
                
                // Tick chart prices are refreshed only when the charted symbol is the one that
                // changed.
                if (symbolName.equals(tickChartSymbol)) {
                    updateTickChartPrices();
                }
                
            } catch (Exception e) {
                System.err.println("❌ Error updating symbol settings: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Load symbols from a specific folder
     */
    private void loadSymbolsFromFolder(FolderInfo folder) {
        this.currentFolder = folder;
        System.out.println("📁 Loading symbols from folder: " + folder.getFolderName());
        
        // Clear marketData with null check
        if (marketData == null) {
            marketData = FXCollections.observableArrayList();
        }
        marketData.clear();
        
        // Only visible symbols that are still in the symbol list
        for (SymbolInfo symbol : folder.getVisibleSymbols()) {
            // Skip symbols removed from symbol list
            if (symbolDataService.isSymbolRemoved(symbol.getSymbol())) {
                continue;
            }
            MarketWatchItem item = createMarketWatchItem(symbol);
            marketData.add(item);
        }
        
        // Ensure table has items set
        marketWatchTable.setItems(marketData);
        
        System.out.println("✅ Loaded " + marketData.size() + " symbols from " + folder.getFolderName());
    }
    
    /**
     * Load ALL symbols (Show All option)
     */
    private void loadAllSymbols() {
        currentFolder = null;
        System.out.println("📊 Loading ALL symbols (Show All)");
        
        // Clear marketData with null check
        if (marketData == null) {
            marketData = FXCollections.observableArrayList();
        }
        marketData.clear();
        
        // Unlike folder loading, Show All does not skip removed symbols, and it saves the
        // resulting list.
        for (SymbolInfo symbol : symbolDataService.getAllSymbols()) {
            MarketWatchItem item = createMarketWatchItem(symbol);
            marketData.add(item);
        }
        
        // Ensure table has items set
        marketWatchTable.setItems(marketData);
        
        System.out.println("✅ Loaded " + marketData.size() + " symbols total (Show All)");
        
        // Save state after loading all symbols (Show All)
        saveMarketWatchState();
    }
    
    /**
     * Create MarketWatch item from SymbolInfo
     */
    private MarketWatchItem createMarketWatchItem(SymbolInfo symbol) {
        // Try to get real bid/ask from TradingIntegrationManager first
        double bid = 0, ask = 0;
        // The live quote counts only when both bid and ask are positive. Any exception is
        // swallowed, so an item is still created, possibly with zero prices.
        try {
            TradingIntegrationManager.PriceQuote quote = 
                TradingIntegrationManager.getInstance().getQuote(symbol.getSymbol());
            if (quote != null && quote.bid > 0 && quote.ask > 0) {
                bid = quote.bid;
                ask = quote.ask;
            }
        } catch (Exception e) {}
        
        // Fallback to priceCache
        if (bid <= 0 || ask <= 0) {
            double[] cached = priceCache.get(symbol.getSymbol());
            // Cached prices are used only when the array holds at least bid and ask and both are
            // positive.
            if (cached != null && cached.length >= 2 && cached[0] > 0 && cached[1] > 0) {
                bid = cached[0];
                ask = cached[1];
            }
        }
        
        // Calculate spread and validate it against the Admin spread
        double spread = 0;
        // Without both prices the spread stays 0 and is not validated.
        if (bid > 0 && ask > 0) {
            double rawSpread = calculateSpread(bid, ask, symbol.getDigits());
            spread = validateAndCorrectSpread(symbol.getSymbol(), rawSpread);
        }
        
        MarketWatchItem item = new MarketWatchItem(
            symbol.getSymbol(), bid, ask, bid, bid, spread
        );
        // Store digits for consistent formatting
        symbolPrecision.put(symbol.getSymbol(), symbol.getDigits());
        
        // Apply folder color if available
        FolderInfo folder = symbolDataService.getFolderForSymbol(symbol.getSymbol());
        if (folder != null && folder.getColor() != null && !folder.getColor().isEmpty()) {
            item.setFolderColor(folder.getColor());
        }
        
        return item;
    }
    
    /**
     * Get symbol info from cache or the symbol data service
     */
    public SymbolInfo getSymbolInfo(String symbol) {
        // A value from the service is returned but not put into symbolInfoCache.
        SymbolInfo info = symbolInfoCache.get(symbol);
        if (info == null) {
            info = symbolDataService.findSymbolInfo(symbol);
        }
        return info;
    }
    
    /**
     * Get digits for a symbol from Admin settings (cached)
     */
    public int getSymbolDigits(String symbol) {
        SymbolInfo info = getSymbolInfo(symbol);
        if (info != null) {
            // Returns the info's digits even when they are zero. The precision cache and the
            // default of 5 are used only when no info is found.
            return info.getDigits();
        }
        Integer cached = symbolPrecision.get(symbol);
        return cached != null ? cached : 5;
    }
    
    @FXML
    private void handleRefreshFolders() {
        // Does nothing until symbol data is loaded. If the table is already filled, only caches
        // and colors are updated.
        if (symbolDataService.isDataLoaded()) {
            onSymbolDataLoaded(symbolDataService.getAllFolders());
        }
    }
    
    // ==================== Symbol Specification ====================
    
    /**
     * Show Symbol Specification dialog
     * Shows: Symbol, Digits, Contract Size, Min Lot, Max Lot, Lot Step
     */
    private void showSymbolSpecification(String symbolName) {
        SymbolInfo info = getSymbolInfo(symbolName);
        
        if (info == null) {
            showStyledAlert("Symbol Specification", "Symbol not found: " + symbolName);
            return;
        }
        
        Stage popup = new Stage();
        // Application-modal, so showAndWait blocks input to other windows until OK or close.
        popup.initModality(Modality.APPLICATION_MODAL);
        popup.setTitle("Symbol Specification - " + info.getSymbol());
        popup.setResizable(false);
        
        Window owner = UiHelper.findOwnerWindow();

        if (owner != null) popup.initOwner(owner);

        // A blank or missing name falls back to the symbol itself.
        String desc = info.getName() != null && !info.getName().trim().isEmpty() ? info.getName().trim() : info.getSymbol();
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(12);
        // Groups thousands and shows up to 8 decimals with US symbols. For example, 100000 gives
        // "100,000" and 0.01 gives "0.01".
        DecimalFormat df = new DecimalFormat("#,##0.########", DecimalFormatSymbols.getInstance(Locale.US));
        String[][] fields = {
            {"SYMBOL", info.getSymbol()},
            {"DIGITS", String.valueOf(info.getDigits())},
            {"CONTRACT SIZE", df.format(info.getContractSize())},
            {"MIN LOT", df.format(info.getMinLot())},
            {"MAX LOT", df.format(info.getMaxLot())},
            {"LOT STEP", df.format(info.getLotStep())}
        };
        for (int i = 0; i < fields.length; i++) {
            Label k = new Label(fields[i][0]);
            k.getStyleClass().add("bs-k");
            Label v = new Label(fields[i][1]);
            v.getStyleClass().add("bs-v");
            VBox cell = new VBox(3, k, v);
            cell.getStyleClass().add("bs-strip");
            cell.setPadding(new Insets(10, 14, 10, 14));
            cell.setPrefWidth(176);
            // Three columns per row: i % 3 picks the column and i / 3 the row, so six fields fill
            // two rows.
            grid.add(cell, i % 3, i / 3);
        }
        VBox content = new VBox(12, grid);
        content.setPadding(new Insets(18, 22, 18, 22));

        Button okBtn = UiHelper.createPrimaryButton("OK");
        // Being both default and cancel button, OK closes on Enter and on Escape.
        okBtn.setDefaultButton(true);
        okBtn.setCancelButton(true);
        okBtn.setPrefWidth(96);
        okBtn.setOnAction(e -> popup.close());

        // The subtitle shows only the symbol when the name adds nothing, otherwise "symbol  ·
        // name".
        BorderPane page = UiHelper.createPage("Symbol specification",
                desc.equals(info.getSymbol()) ? desc : info.getSymbol() + "  ·  " + desc,
                "≡", content, UiHelper.createActionBar(okBtn));
        Scene popupScene = UiHelper.applyTheme(new Scene(page));

        popup.setScene(popupScene);
        popup.showAndWait();
    }
    
    private HBox createInfoRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        
        Label labelLabel = new Label(label);
        labelLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #333; -fx-font-size: 12px;");
        labelLabel.setMinWidth(70);
        
        Label valueLabel = new Label(value);
        valueLabel.setStyle("-fx-text-fill: #1E3A5F; -fx-font-size: 12px;");
        
        row.getChildren().addAll(labelLabel, valueLabel);
        return row;
    }
    
    private void addParamRow(GridPane grid, int row, String label, String value) {
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-text-fill: #555; -fx-font-size: 12px;");
        Label valueNode = new Label(value);
        valueNode.setStyle("-fx-text-fill: #1E3A5F; -fx-font-weight: bold; -fx-font-size: 12px;");
        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }
    
    /**
     * Show a styled alert dialog
     */
    private void showStyledAlert(String title, String message) {
        // Deferred to the FX thread and shown with no owner window, so it runs after the current
        // handler returns.
        Platform.runLater(() -> UiHelper.showMessage(null, Alert.AlertType.INFORMATION, title, message));
    }
    
    // ==================== Digits & Spread Control ====================
    
    /**
     * Get digits from Admin settings - checks caches first, then the symbol data service
     */
    private int getDigitsFromAdmin(String symbol) {
        // Check precision cache first (fastest)
        Integer cached = symbolPrecision.get(symbol);
        // The lookup order here is precision cache, then info cache, then service, then name-based
        // defaults. This differs from getSymbolDigits, which checks info first.
        if (cached != null) {
            return cached;
        }
        
        // Check local cache
        SymbolInfo info = symbolInfoCache.get(symbol);
        // Only positive digits are accepted and copied into the precision cache for the next call.
        if (info != null && info.getDigits() > 0) {
            symbolPrecision.put(symbol, info.getDigits());
            return info.getDigits();
        }
        
        // Try the symbol data service
        if (symbolDataService != null) {
            info = symbolDataService.findSymbolInfo(symbol);
            if (info != null && info.getDigits() > 0) {
                symbolPrecision.put(symbol, info.getDigits());
                return info.getDigits();
            }
        }
        
        // Smart default based on symbol type
        return getSmartDefaultDigits(symbol);
    }
    
    /**
     * Smart default digits based on symbol type
     */
    private int getSmartDefaultDigits(String symbol) {
        // With no symbol, five-digit forex precision is assumed.
        if (symbol == null) return 5;
        
        String upper = symbol.toUpperCase();
        
        // JPY pairs = 3 digits
        if (upper.contains("JPY")) {
            return 3;
        }
        
        // Gold/Silver = 2 digits
        if (upper.startsWith("XAU") || upper.startsWith("XAG") ||
            upper.contains("GOLD") || upper.contains("SILVER")) {
            return 2;
        }
        
        // Crypto = 2 digits
        if (upper.startsWith("BTC") || upper.startsWith("ETH") || 
            upper.startsWith("LTC") || upper.startsWith("XRP") ||
            upper.startsWith("DOT") || upper.startsWith("SOL") ||
            upper.startsWith("ADA") || upper.startsWith("DOGE") ||
            upper.startsWith("SHIB") || upper.startsWith("TRP") ||
            (upper.endsWith("USD") && upper.length() == 6 && 
             !upper.startsWith("EUR") && !upper.startsWith("GBP") &&
             !upper.startsWith("AUD") && !upper.startsWith("NZD") &&
             !upper.startsWith("USD"))) {
            return 2;
        }
        
        // Indices = 2 digits
        if (upper.startsWith("DJ") || upper.startsWith("NAS") ||
            upper.startsWith("SP") || upper.startsWith("US30") ||
            upper.startsWith("US500") || upper.startsWith("US100")) {
            return 2;
        }
        
        // Default forex = 5 digits
        return 5;
    }
    
    public int getDecimalPlaces(String symbol) {
        return getDigitsFromAdmin(symbol);
    }
    
    private int detectPrecision(double price) {
        String priceStr = String.valueOf(price);
        int decimalIndex = priceStr.indexOf('.');
        // Only non-numeric text such as "Infinity" or "NaN" has no dot.
        if (decimalIndex < 0) {
            return 0;
        }
        
        // Counts characters after the dot in Double's text form. For example, 1.23450 prints as
        // "1.2345" and gives 4, and 1.0 prints as "1.0" and gives 1.
        int decimals = priceStr.length() - decimalIndex - 1;
        return decimals;
    }
    
    private int detectPrecisionFromPair(double bid, double ask) {
        int bidPrecision = detectPrecision(bid);
        int askPrecision = detectPrecision(ask);
        // The finer of the two prices wins; for example, 1.1 and 1.1234 give 4.
        return Math.max(bidPrecision, askPrecision);
    }
    
    /**
     * Get or create a DecimalFormat for the symbol - Admin is SOURCE OF TRUTH
     */
    private DecimalFormat getFormatterForSymbol(String symbol, double price) {
        // Get digits from Admin (source of truth)
        int adminDigits = getDigitsFromAdmin(symbol);
        
        // Check cache first
        DecimalFormat cached = symbolFormatters.get(symbol);
        
        // Validate cached formatter matches admin digits
        if (cached != null) {
            String pattern = cached.toPattern();
            // Counts the characters after the dot in the cached pattern. For example, "0.00000"
            // has length 7 and the dot at index 1, so 7 - 1 - 1 = 5 digits.
            int cachedDigits = pattern.length() - pattern.indexOf('.') - 1;
            
            // A cached formatter is reused only while its digit count matches the current digits.
            // A change in digits rebuilds it even if the entry was never removed.
            if (cachedDigits == adminDigits) {
                return cached;  // Cache is valid
            }
            // Cache invalid - digits mismatch
        }
        
        // Create new formatter based on Admin digits
        StringBuilder sb = new StringBuilder("0.");
        for (int i = 0; i < adminDigits; i++) {
            sb.append("0");
        }
        // Builds "0." followed by one zero per digit; for example, 3 digits gives "0.000". Every
        // price then shows exactly that many decimals, trailing zeros included, using the default
        // locale's separators.
        DecimalFormat formatter = new DecimalFormat(sb.toString());
        symbolFormatters.put(symbol, formatter);
        return formatter;
    }
    
    private void ensureMarketWatchStylesheet() {
        if (marketWatchTable == null) return;
        // '#' is written as %23 because a raw '#' would end the data URL and start a fragment.
        String css = ".mw-price{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:normal;-fx-alignment:CENTER;-fx-text-fill:black;}"
                   + ".mw-price:price-up{-fx-text-fill:%230000FF;}"
                   + ".mw-price:price-down{-fx-text-fill:%23FF0000;}"
                   + ".mw-trend{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:bold;-fx-alignment:CENTER;-fx-text-fill:%23EF5350;}"
                   + ".mw-trend:price-up{-fx-text-fill:%232196F3;}"
                   + ".mw-symbol{-fx-font-family:Consolas;-fx-font-size:15px;-fx-font-weight:normal;-fx-alignment:CENTER;-fx-text-fill:black;}";
        String url = "data:text/css," + css;
        // The same string gives the same URL, so repeated calls add the stylesheet only once.
        if (!marketWatchTable.getStylesheets().contains(url)) marketWatchTable.getStylesheets().add(url);
    }
}
