package com.zalronix.controller;

import com.zalronix.audio.TradeJournal;
import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.bsl.runtime.BslEngine;
import com.zalronix.chart.connection.SymbolDataService;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.platform.DataFolders;
import com.zalronix.ui.UiTranslator;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class MarketWatchAreaController implements Initializable {
    
    private static MarketWatchAreaController instance;
    @FXML
    private TabPane marketWatchTabPane;
    @FXML
    private TableView<MarketWatchItem> marketWatchTable;
    @FXML
    private TextField symbolSearchField;
    @FXML
    private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML
    private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML
    private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML
    private TableColumn<MarketWatchItem, String> timeColumn;
    
    private ObservableList<MarketWatchItem> marketData;
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();
    private volatile Map<String, java.util.List<Object>> cachedChartsBySymbol = null;
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
    private final SymbolDataService symbolDataService = SymbolDataService.getInstance();
    private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();
    private FolderInfo currentFolder = null;
    
    // ✅ Gibt `true` zurück wenn das Symbol in einem offenen Trade oder einer
    // Pending-Order genutzt wird bzw. sein Chart offen ist.
    private boolean symbolIsInUse(String symbol) {
        // If the trades check throws, the exception is logged and the chart check still runs. An
        // error here never counts as "in use".
        try {
            BottomTabsAreaController bottom = BottomTabsAreaController.getInstance();
            if (bottom != null) {
                if (!bottom.getTradesForSymbol(symbol).isEmpty()
                        || !bottom.getPendingOrdersForSymbol(symbol).isEmpty()) {
                    return true;
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Hide check (trades): " + e.getMessage());
        }
        
        // Check open chart
        try {
            // This is cleared on every call before the lookup. The chart map is tested with the
            // upper-cased symbol, so only upper-case keys there match.
            cachedChartsBySymbol = null;
            Map<String, java.util.List<Object>> charts = getChartsBySymbolCached();
            if (charts != null && charts.containsKey(symbol.toUpperCase())) {
                return true;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Hide check (charts): " + e.getMessage());
        }
        
        // This is also reached when both checks threw.
        return false;
    }

// ========================================================================
// SYMBOL SEARCH WITH GUIDE MENU
// ========================================================================

// Vorschlagsmenü unter dem Suchfeld
    private javafx.scene.control.ContextMenu symbolSearchPopup;

    /**
     * Richtet Live-Suche + Vorschlagsmenü + Enter-zum-Hinzufügen auf dem Feld ein.
     */
    private void setupSymbolSearch() {
        // Nothing is set up when the field was not injected from FXML.
        if (symbolSearchField == null) return;

        symbolSearchPopup = new javafx.scene.control.ContextMenu();
        symbolSearchPopup.setAutoHide(true);

        // Vorschläge bei jeder Tasteneingabe zeigen
        symbolSearchField.textProperty().addListener((obs, oldText, newText) -> {
            // Null text counts as empty and hides the menu.
            String q = newText == null ? "" : newText.trim();
            if (q.isEmpty()) {
                symbolSearchPopup.hide();
            } else {
                showSymbolSuggestions(q);
            }
        });

        // Menü verbergen wenn Fokus verloren
        symbolSearchField.focusedProperty().addListener((obs, hadFocus, hasFocus) -> {
            if (!hasFocus) symbolSearchPopup.hide();
        });

        // Enter fügt hinzu, Escape leert das Feld, Pfeil nach unten springt in die Tabelle
        symbolSearchField.setOnKeyPressed(e -> {
            // Enter uses the typed text, not a highlighted suggestion. Choosing a suggestion goes
            // through the menu item action instead.
            if (e.getCode() == javafx.scene.input.KeyCode.ENTER) {
                addSymbolFromSearch(symbolSearchField.getText());
            } else if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                symbolSearchPopup.hide();
                symbolSearchField.clear();
            } else if (e.getCode() == javafx.scene.input.KeyCode.DOWN) {
                marketWatchTable.requestFocus();
            }
        });
    }

    /**
     * Durchsucht alle verfügbaren Symbole nach Symbolkürzel, Beschreibung oder Namen.
     */
    private List<SymbolInfo> findSymbols(String raw) {
        List<SymbolInfo> hits = new ArrayList<>();
        if (raw == null) return hits;
        // Matching ignores case because both sides are upper-cased. A null, empty or blank query
        // returns an empty list.
        String q = raw.trim().toUpperCase();
        if (q.isEmpty()) return hits;

        List<SymbolInfo> all = symbolDataService.getAllSymbols();
        // A null list from the service gives no hits rather than an exception.
        if (all == null) return hits;

        List<SymbolInfo> starts = new ArrayList<>();
        List<SymbolInfo> contains = new ArrayList<>();
        for (SymbolInfo s : all) {
            // Entries without a symbol are dropped here. The comparators below call getSymbol()
            // without a null check and rely on this.
            if (s == null || s.getSymbol() == null) continue;
            String sym = s.getSymbol().toUpperCase();
            // The description is preferred. The name is used only when the description is null, so
            // a blank description leaves the name unsearched. showSymbolSuggestions also falls
            // back on a blank description.
            String name = s.getDescription() != null ? s.getDescription().toUpperCase()
                          : (s.getName() != null ? s.getName().toUpperCase() : "");
            if (sym.startsWith(q)) {
                starts.add(s);
            } else if (sym.contains(q) || name.contains(q)) {
                contains.add(s);
            }
        }
        // Präfix-Treffer zuerst (kürzeste zuerst, dann alphabetisch), danach übrige Treffer alphabetisch
        java.util.Comparator<SymbolInfo> bySym = java.util.Comparator.comparing(
                (SymbolInfo s) -> s.getSymbol().toUpperCase());
        // Prefix hits are sorted by symbol length, then alphabetically. With "EUR", a six-letter
        // EURUSD comes before a longer symbol that also starts with EURUSD.
        starts.sort(java.util.Comparator.comparingInt((SymbolInfo s) -> s.getSymbol().length())
                .thenComparing(bySym));
        contains.sort(bySym);
        hits.addAll(starts);
        hits.addAll(contains);
        return hits;
    }

    /**
     * Zeigt das Dropdown-Menü der übereinstimmenden Symbole unter dem Suchfeld.
     */
    private void showSymbolSuggestions(String raw) {
        if (symbolSearchPopup == null) return;
        List<SymbolInfo> hits = findSymbols(raw);

        // Old suggestions are removed first, so an empty result hides the menu instead of leaving
        // stale rows.
        symbolSearchPopup.getItems().clear();
        if (hits.isEmpty()) {
            symbolSearchPopup.hide();
            return;
        }

        int shown = 0;
        final int maxShow = 15;
        for (SymbolInfo s : hits) {
            // The post-increment stops the loop after 15 rows, while hits keeps its full size.
            if (shown++ >= maxShow) break;

            String descString = (s.getDescription() != null && !s.getDescription().isBlank()) ? s.getDescription()
                       : (s.getName() != null ? s.getName() : "");

            Label symLabel = new Label(s.getSymbol());
            symLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #1a1a1a; -fx-min-width: 80;");

            Label nameLabel = new Label(descString);
            nameLabel.setStyle("-fx-text-fill: #666666;");

            HBox row = new HBox(10, symLabel, nameLabel);
            row.setAlignment(Pos.CENTER_LEFT);
            // Each row is at least 200 px wide and otherwise 20 px narrower than the search field.
            row.setPrefWidth(Math.max(200, symbolSearchField.getWidth() - 20));
            com.zalronix.ui.UiTranslator.markSkip(row);

            // hideOnClick=true: das Menü schließt sich nach der Auswahl
            final String targetSym = s.getSymbol();
            CustomMenuItem item = new CustomMenuItem(row, true);
            item.setOnAction(ev -> addSymbolToMarketWatchDirect(targetSym));
            symbolSearchPopup.getItems().add(item);
        }

        // The menu is shown only once the field is attached to a scene. When it is already
        // showing, the items above are swapped in place.
        if (!symbolSearchPopup.isShowing() && symbolSearchField.getScene() != null) {
            symbolSearchPopup.show(symbolSearchField, Side.BOTTOM, 0, 0);
        }
    }

    /**
     * Fügt ein Symbol aus der Suchleiste zur Market Watch hinzu.
     */
    private void addSymbolFromSearch(String symbol) {
        // The assignment inside the condition trims symbol for the rest of the method.
        if (symbol == null || (symbol = symbol.trim()).isEmpty()) return;

        // Resolve to an actually known symbol
        String resolved = null;
        List<SymbolInfo> hits = findSymbols(symbol);
        for (SymbolInfo s : hits) {
            // An exact case-insensitive match wins. Otherwise the first ranked hit is used, e.g.
            // typing "EUR" adds the shortest symbol that starts with EUR.
            if (s.getSymbol().equalsIgnoreCase(symbol)) {
                resolved = s.getSymbol();
                break;
            }
        }
        if (resolved == null && !hits.isEmpty()) {
            resolved = hits.get(0).getSymbol();
        }
        if (resolved == null) {
            if (symbolSearchPopup != null) symbolSearchPopup.hide();
            showStyledAlert("Market Watch", "This symbol is not offered by your broker.");
            return;
        }

        // A symbol already in the list is not added again, but it is still selected and scrolled
        // to below.
        if (!isSymbolInMarketWatch(resolved)) {
            addSymbolToMarketWatchDirect(resolved);
            symbolDataService.setInMarketWatch(resolved, true);
            marketWatchTable.refresh();
            System.out.println("🔎 Added from search: " + resolved);
        }

        // Scroll to it
        if (marketData != null) {
            for (int j = 0; j < marketData.size(); j++) {
                // This is a case-sensitive compare. resolved carries the spelling from the symbol
                // service, which is the spelling added to marketData.
                if (resolved.equals(marketData.get(j).getSymbol())) {
                    marketWatchTable.getSelectionModel().select(j);
                    marketWatchTable.scrollTo(j);
                    break;
                }
            }
        }

        if (symbolSearchPopup != null) symbolSearchPopup.hide();
        symbolSearchField.clear();
        marketWatchTable.requestFocus();
    }
    
// ========================================================================
// MARKET WATCH STATE PERSISTENCE
// ========================================================================
    
private void saveMarketWatchState() {
        try {
            // Get current symbols
            java.util.List<String> symbols = new java.util.ArrayList<>();
            // A null marketData throws here. The catch below logs it, and no state is written.
            for (MarketWatchItem item : marketData) {
                symbols.add(item.getSymbol());
            }
            
            // Save with all data including prices
            String folderName = (currentFolder != null) ? currentFolder.getFolderName() : "Major Forex";
            MarketWatchStateManager.MarketWatchState state = 
                new MarketWatchStateManager.MarketWatchState(symbols, folderName);
            
            // Save current prices for each symbol
            state.lastPrices = new java.util.HashMap<>();
            for (MarketWatchItem item : marketData) {
                // The array order is bid, ask, high, low, spread. loadMarketWatchState reads these
                // by index 0 to 4, so the two must change together.
                double[] prices = new double[]{
                    item.getBid(),
                    item.getAsk(),
                    item.getHigh(),
                    item.getLow(),
                    item.getSpread()
                };
                state.lastPrices.put(item.getSymbol(), prices);
            }
            
            // Save column visibility
            state.spreadColumnVisible = (spreadColumn != null && spreadColumn.isVisible());
            // One flag covers both High and Low and is read from highColumn only. On load,
            // lowColumn takes the same value, so a separately hidden Low column is not kept.
            state.highLowColumnVisible = (highColumn != null && highColumn.isVisible());
            state.timeColumnVisible = (timeColumn != null && timeColumn.isVisible());
            
            if (MarketWatchStateManager.saveState(state)) {
                System.out.println("💾 SAVED: " + symbols.size() + " symbols with prices");
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to save Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
/**
 * Rebuilds marketData from the saved state, or falls back to the default list when nothing usable
 * is stored.
 */
private void loadMarketWatchState() {
        try {
            // Load saved state
            MarketWatchStateManager.MarketWatchState savedState = MarketWatchStateManager.loadState();
            
            // An empty saved list counts as no state. loadDefaultSymbols then saves the defaults,
            // which replaces the empty list in the state file.
            if (savedState == null || savedState.symbols == null || savedState.symbols.isEmpty()) {
                System.out.println("💡 No saved state - loading default Major Forex symbols");
                loadDefaultSymbols();
                return;
            }
            
            System.out.println("📥 Loading saved state: " + savedState.symbols.size() + " symbols");
            
            // Clear existing data
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
            }
            marketData.clear();
            
            // Use saved symbols with saved prices as initial display
            for (String symbol : savedState.symbols) {
                SymbolInfo info = symbolInfoCache.get(symbol);
                
                // Try multiple price sources in order of reliability
                double bid = 0, ask = 0, high = 0, low = 0, spread = 0;

                // 1. Try live quote from TradingIntegrationManager first
                try {
                    com.zalronix.chart.connection.TradingIntegrationManager.PriceQuote quote =
                        com.zalronix.chart.connection.TradingIntegrationManager.getInstance().getQuote(symbol);
                    if (quote != null && quote.bid > 0 && quote.ask > 0) {
                        bid = quote.bid;
                        ask = quote.ask;
                        high = bid;
                        low = bid;
                    }
                } catch (Exception ignored) {}

                // 2. Try in-memory priceCache
                if (bid <= 0 || ask <= 0) {
                    double[] cached = priceCache.get(symbol);
                    if (cached != null && cached.length >= 2 && cached[0] > 0 && cached[1] > 0) {
                        bid = cached[0];
                        ask = cached[1];
                        high = bid;
                        low = bid;
                    }
                }

                // 3. Fallback: use saved prices from state file
                if (bid <= 0 || ask <= 0) {
                    double[] savedPrices = savedState.lastPrices != null ? savedState.lastPrices.get(symbol) : null;
                    // Only the saved bid and the array length are checked here. A saved ask of 0
                    // is taken as is, and then the spread is not recomputed and the prices are not
                    // cached.
                    if (savedPrices != null && savedPrices.length >= 5 && savedPrices[0] > 0) {
                        bid = savedPrices[0];
                        ask = savedPrices[1];
                        high = savedPrices[2];
                        low = savedPrices[3];
                        spread = savedPrices[4];
                    }
                }

                // The spread is computed only when no source supplied a positive one. Digits come
                // from the cached SymbolInfo, or else from getDigitsFromAdmin.
                if (spread <= 0 && bid > 0 && ask > 0) {
                    int digits = info != null ? info.getDigits() : getDigitsFromAdmin(symbol);
                    spread = calculateSpread(bid, ask, digits);
                    spread = validateAndCorrectSpread(symbol, spread);
                }

                MarketWatchItem item = new MarketWatchItem(symbol, bid, ask, high, low, spread);
                
                if (info != null) {
                    symbolPrecision.put(symbol, info.getDigits());
                }
                
                FolderInfo folderInfo = symbolDataService.getFolderInfo(symbol);
                if (folderInfo != null) {
                    String folderColor = folderInfo.getColor();
                    if (folderColor != null && !folderColor.isEmpty()) {
                        item.setFolderColor(folderColor);
                    }
                }
                
                if (bid > 0 && ask > 0) {
                    updatePriceCache(symbol, bid, ask);
                    // This stores the mid price, e.g. bid 1.1000 and ask 1.1002 give 1.1001. Rows
                    // with a missing bid or ask add nothing here or to priceCache.
                    lastValidPrices.put(symbol, (bid + ask) / 2.0);
                }
                
                marketData.add(item);
            }
            
            // The table gets the list only after all rows are built.
            marketWatchTable.setItems(marketData);
            System.out.println("✅ Loaded " + marketData.size() + " symbols with last prices");
            
            // Refresh tick chart symbol selector
            refreshTickChartSymbols();
            
            // Restore column visibility
            if (spreadColumn != null) {
                spreadColumn.setVisible(savedState.spreadColumnVisible);
            }
            if (highColumn != null) {
                highColumn.setVisible(savedState.highLowColumnVisible);
            }
            if (lowColumn != null) {
                lowColumn.setVisible(savedState.highLowColumnVisible);
            }
            if (timeColumn != null) {
                timeColumn.setVisible(savedState.timeColumnVisible);
            }
            // Auto-arrange columns after setting visibility
            handleAutoArrangeColumns();
            
            System.out.println("✅ Restored columns: Spread=" + savedState.spreadColumnVisible + 
                             ", High/Low=" + savedState.highLowColumnVisible + 
                             ", Time=" + savedState.timeColumnVisible);
            
        } catch (Exception e) {
            System.err.println("❌ Failed to load Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
/**
 * Fills the table with a fixed set of symbols and saves at once, so the next load finds a stored
 * state.
 */
private void loadDefaultSymbols() {
        try {
            System.out.println("📥 V18: Loading default Major Forex symbols...");
            
            // Default symbols
            java.util.List<String> defaultSymbols = java.util.Arrays.asList(
                "EURUSD", "GBPUSD", "USDJPY", "AUDUSD", "USDCAD", "USDCHF",
                "NZDUSD", "EURJPY", "GBPJPY", "EURGBP", "XAUUSD", "BTCUSD"
            );
            
            // Clear existing
            if (marketData == null) {
                marketData = FXCollections.observableArrayList();
            }
            marketData.clear();
            
            // Add default symbols
            for (String symbol : defaultSymbols) {
                try {
                    SymbolInfo info = symbolInfoCache.get(symbol);
                    MarketWatchItem item;
                    
                    if (info != null) {
                        item = createMarketWatchItem(info);
                    } else {
                        // A symbol with no cached SymbolInfo still gets a row, with every price at
                        // zero.
                        item = new MarketWatchItem(symbol, 0.0, 0.0, 0.0, 0.0, 0.0);
                    }
                    
                    marketData.add(item);
                } catch (Exception e) {
                    System.err.println("⚠️ V18: Failed to add default symbol " + symbol + ": " + e.getMessage());
                }
            }
            
            if (marketWatchTable != null) {
                marketWatchTable.setItems(marketData);
            }
            
            System.out.println("✅ V18: Loaded " + marketData.size() + " default symbols");
            
            // Save immediately
            saveMarketWatchState();
            
        } catch (Exception e) {
            System.err.println("❌ V18: Failed to load default symbols: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

// ========================================================================
// MARKET WATCH CONTEXT MENU HANDLERS
// ========================================================================
    

public void moveSymbolUp() {
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        // Nothing happens for the top row or when there is no selection (index -1).
        if (selectedIndex > 0) {
            MarketWatchItem item = marketData.remove(selectedIndex);
            marketData.add(selectedIndex - 1, item);
            // The row is selected again at its new index, and then the new order is saved.
            marketWatchTable.getSelectionModel().select(selectedIndex - 1);
            saveMarketWatchState();
            System.out.println("⬆️ Moved " + item.getSymbol() + " up");
        }
    }
    

public void moveSymbolDown() {
        int selectedIndex = marketWatchTable.getSelectionModel().getSelectedIndex();
        // Nothing happens for the last row or when there is no selection.
        if (selectedIndex >= 0 && selectedIndex < marketData.size() - 1) {
            MarketWatchItem item = marketData.remove(selectedIndex);
            marketData.add(selectedIndex + 1, item);
            marketWatchTable.getSelectionModel().select(selectedIndex + 1);
            saveMarketWatchState();
            System.out.println("⬇️ Moved " + item.getSymbol() + " down");
        }
    }
    

public void updatePriceCache(String symbol, double bid, double ask) {
        // Non-positive prices are ignored, so the cache never stores a zero bid or ask. Each call
        // replaces the whole pair.
        if (symbol != null && bid > 0 && ask > 0) {
            priceCache.put(symbol, new double[]{bid, ask});
        }
    }
    

public double getBidPrice(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) {
            return 0.0;
        }
        
        // Trim the symbol to ensure clean matching
        symbol = symbol.trim();
        
        // Try 1: Direct cache lookup
        if (priceCache.containsKey(symbol)) {
            double[] prices = priceCache.get(symbol);
            if (prices != null && prices.length >= 2 && prices[0] > 0) {
                return prices[0]; // bid is at index 0
            }
        }
        
        // Try 2: Case-insensitive cache lookup
        for (Map.Entry<String, double[]> entry : priceCache.entrySet()) {
            // When several keys differ only in case, the map's iteration order decides which one
            // answers.
            if (entry.getKey().equalsIgnoreCase(symbol)) {
                double[] prices = entry.getValue();
                if (prices != null && prices.length >= 2 && prices[0] > 0) {
                    return prices[0];
                }
            }
        }
        
        // Try 3: Search in marketData - CASE INSENSITIVE
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (symbol.equalsIgnoreCase(item.getSymbol())) {
                    double bid = item.getBid();
                    if (bid > 0) {
                        return bid;
                    }
                }
            }
        }
        
        System.out.println("⚠️ No BID price for: " + symbol);
        return 0.0;
    }
    

public double getAskPrice(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) {
            return 0.0;
        }
        
        // Trim the symbol to ensure clean matching
        symbol = symbol.trim();
        
        // Try 1: Direct cache lookup
        if (priceCache.containsKey(symbol)) {
            // This uses the same lookup order as getBidPrice, but reads index 1 and requires a
            // positive ask.
            double[] prices = priceCache.get(symbol);
            if (prices != null && prices.length >= 2 && prices[1] > 0) {
                return prices[1]; // ask is at index 1
            }
        }
        
        // Try 2: Case-insensitive cache lookup
        for (Map.Entry<String, double[]> entry : priceCache.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(symbol)) {
                double[] prices = entry.getValue();
                if (prices != null && prices.length >= 2 && prices[1] > 0) {
                    return prices[1];
                }
            }
        }
        
        // Try 3: Search in marketData - CASE INSENSITIVE
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (symbol.equalsIgnoreCase(item.getSymbol())) {
                    double ask = item.getAsk();
                    if (ask > 0) {
                        return ask;
                    }
                }
            }
        }
        
        System.out.println("⚠️ No ASK price for: " + symbol);
        return 0.0;
    }
    
    // Get Close Price (opposite price for closing a position)
public double getClosePrice(String symbol, String position) {
        if (symbol == null || position == null) {
            return 0.0;
        }
        // contains() also catches variants such as "BUY LIMIT". A position matching neither BUY
        // nor SELL is priced at the bid.
        String pos = position.toUpperCase().trim();
        // BUY position closes at BID, SELL position closes at ASK
        if (pos.equals("BUY") || pos.contains("BUY")) {
            return getBidPrice(symbol);
        } else if (pos.equals("SELL") || pos.contains("SELL")) {
            return getAskPrice(symbol);
        }
        return getBidPrice(symbol);
    }

public void translateTabs(String language) {
        if (marketWatchTabPane != null) {
            // The language argument is not read. UiTranslator.translateNode does the translation.
            UiTranslator.translateNode(marketWatchTabPane);
        }
    }
    

public void translateColumns(String language) {
        if (marketWatchTable != null) {
            UiTranslator.translateNode(marketWatchTable);
        }
    }
    
// ============================================================================
// BSL FILE OPERATIONS
// ============================================================================
    
    private void openBSLEditor() {
        try {
            BSLEditorWindow.open();
            System.out.println("✅ BSL Editor opened");
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void openBSLEditorWithFile(String fileName, String folder) {
        try {
            // The folder name is lower-cased to form the relative path, e.g. "Indicators" becomes
            // "bsl/indicators". A null folder throws, and the catch logs it.
            String relativePath = "bsl/" + folder.toLowerCase();
            File file = DataFolders.getInstance().findFile(relativePath, fileName);
            
            if (file != null && file.exists()) {
                BSLEditorWindow editorWindow = BSLEditorWindow.open();
                if (editorWindow != null) {
                    editorWindow.openFileFromPlatform(file);
                }
                System.out.println("✅ BSL Editor opened with file: " + fileName);
            } else {
                System.err.println("⚠️ File not found: " + fileName);
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void openBSLEditorWithNewFile(String type) {
        try {
            BSLEditorWindow editorWindow = BSLEditorWindow.open();
            if (editorWindow != null) {
                editorWindow.newFileFromPlatform(type);
            }
            System.out.println("✅ BSL Editor opened for new " + type + " file");
        } catch (Exception e) {
            System.err.println("❌ Failed to open BSL Editor: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void compileBSLFile(String fileName, String folder) {
        try {
            String relativePath = "bsl/" + folder.toLowerCase();
            File file = DataFolders.getInstance().findFile(relativePath, fileName);
            
            if (file == null || !file.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + fileName);
                return;
            }
            
            // Preprocess the source, then lex and parse it; an exception
            // thrown on the way is reported as the compile error.
            String source = BslEngine.preprocess(BslEngine.readSource(file), file);

            String error = null;
            try {
                // Only lexing and parsing run here. Nothing in this method writes a compiled file.
                java.util.List tokens =
                    new Lexer(source).tokenize();
                new Parser(tokens, fileName).parseTranslationUnit();
            } catch (Exception pe) {
                // Exceptions without a message are reported through toString().
                error = pe.getMessage() != null ? pe.getMessage() : pe.toString();
            }

            if (error == null) {
                TradeJournal.getInstance().logInfo("EXPERT",
                    "Compile " + fileName + ": 0 errors");
                showInfoAlert("Compile",
                    fileName + " - 0 errors. The file is ready to use.");
            } else {
                TradeJournal.getInstance().logError("EXPERT",
                    "Compile " + fileName + ": " + error);
                showErrorAlert("Compile", fileName + "\n\n" + error);
            }
        } catch (Exception e) {
            showErrorAlert("Compile", "Could not check " + fileName + ": " + e.getMessage());
        }
    }
    

    private void deleteBSLFile(String fileName, String folder) {
        try {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete File");
            confirm.setHeaderText("Delete " + fileName + "?");
            confirm.setContentText("This action cannot be undone.");
            
            java.util.Optional<ButtonType> result = confirm.showAndWait();
            // The file is deleted only on OK. Closing the dialog, or any other button, leaves it
            // in place.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                String relativePath = "bsl/" + folder.toLowerCase();
                File file = DataFolders.getInstance().findFile(relativePath, fileName);
                
                // A file that cannot be found is skipped without a message, and the navigator is
                // not rebuilt.
                if (file != null && file.exists()) {
                    if (file.delete()) {
                        System.out.println("[OK] Deleted BSL: " + fileName);
                        buildNavigatorTree();
                    } else {
                        showErrorAlert("Delete Failed", "Could not delete: " + fileName);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Delete failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    private void deleteCompiledFile(String fileName, String folder) {
        try {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete File");
            confirm.setHeaderText("Delete " + fileName + "?");
            confirm.setContentText("This action cannot be undone.");
            
            java.util.Optional<ButtonType> result = confirm.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // "Indicators" maps to indicators, "Robots" maps to experts, and any other folder
                // maps to scripts.
                String subfolder = folder.equals("Indicators") ? "indicators" :
                                  folder.equals("Robots") ? "experts" : "scripts";
                
                if (DataFolders.getInstance().deleteFile(subfolder, fileName)) {
                    buildNavigatorTree();
                } else {
                    showErrorAlert("Delete Failed", "Could not delete: " + fileName);
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Delete failed: " + e.getMessage());
        }
    }
}
