/*
 * Keeps one process-wide cache of broker symbols and folders, filled from WebSocket messages. The
 * private constructor registers handleMessage with TradeConnection, which sorts each raw message
 * by its type text. A symbols response triggers a full reload, a settings update merges into one
 * cached symbol, and a price update is forwarded to the market watch controller.
 * requestSymbolsData only sends the request; the reply comes back later through the same handler.
 * Listener callbacks are always scheduled on the JavaFX thread with Platform.runLater, and the
 * hidden-symbol set is kept apart from the reloaded data so that it survives each reload.
 */
package com.zalronix.chart.connection;

import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolCache;
import com.zalronix.model.SymbolInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Symbol Data Manager for Chart Application with WebSocket (Singleton)
 *
 * Manages symbol and folder data received from Broker Admin via WebSocket.
 * Singleton pattern — use SymbolDataManager.getInstance().
 */
public class SymbolDataManager {

    /**
     * The instance is created eagerly when the class initializes, for example on the first
     * getInstance call, so the handler is registered with TradeConnection from that moment on.
     */
    private static final SymbolDataManager INSTANCE = new SymbolDataManager();
    public  static SymbolDataManager getInstance() { return INSTANCE; }

    private static final Gson gson = new Gson();

    // Symbols by name
    private final Map<String, SymbolInfo> symbols      = new ConcurrentHashMap<>();
    // Folders by ID (O(1) lookup)
    private final Map<Long,   FolderInfo> foldersById = new ConcurrentHashMap<>();
    // Hidden symbols
    private final Set<String>             hiddenSymbols = ConcurrentHashMap.newKeySet();

    // Ordered list for iteration
    private final List<FolderInfo> folders = new CopyOnWriteArrayList<>();

    /**
     * Goes true only after every folder has been parsed and sorted. It stays false after a reload
     * that fails or lacks a folders field, and volatile lets other threads see the change.
     */
    private volatile boolean  dataLoaded      = false;
    /**
     * Holds the broker id from the latest requestSymbolsData call; it is stored whether or not the
     * send succeeds.
     */
    private volatile Long     currentBrokerId;

    // Listeners
    private final List<Consumer<List<FolderInfo>>> folderListeners     = new CopyOnWriteArrayList<>();
    /**
     * Gets the symbol name on every setSymbolVisible call, so showAll and hideAll produce one
     * callback per cached symbol.
     */
    private final List<Consumer<String>>           visibilityListeners = new CopyOnWriteArrayList<>();
    /**
     * Gets the symbol name and the merged SymbolInfo after each SYMBOL_SETTINGS_UPDATE is applied
     * to the cache.
     */
    private final List<BiConsumer<String, SymbolInfo>> settingsListeners = new CopyOnWriteArrayList<>();
    /**
     * Counts only PRICE_UPDATE messages that carried a symbol name; it drives the first-update
     * banner and the log line every hundredth update, and only clearData resets it.
     */
    private long priceUpdateCount = 0;

    private SymbolDataManager() {
        // Auto-register to receive WebSocket messages immediately —
        // this means SymbolDataManager never misses messages arriving before
        // requestSymbolsData() is called (e.g. WebSocket connected earlier).
        TradeConnection.getInstance().addMessageHandler(this::handleMessage);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  SEND REQUEST
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Request symbols data from Broker Admin via WebSocket.
     * The message handler is already registered in the constructor, so all
     * symbol responses arriving via any path will be processed automatically.
     */
    public void requestSymbolsData(Long brokerId) {

        // Recorded before sending, so the id changes even when the send fails.
        this.currentBrokerId = brokerId;

        System.out.println("═══════════════════════════════════════════════════════════");
        System.out.println("📤 Requesting Symbols Data from Broker Admin");
        System.out.println("   Broker ID: " + brokerId);
        System.out.println("═══════════════════════════════════════════════════════════");

        // LinkedHashMap keeps type, brokerId and timestamp in insertion order when the map is
        // iterated for sending.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("type",      "SYMBOLS_DATA_REQUEST");
        request.put("brokerId",  brokerId);
        request.put("timestamp", System.currentTimeMillis());

        TradeConnection wsClient = TradeConnection.getInstance();
        // A false result is only logged, with no retry; a successful send returns at once, and the
        // response is handled later by handleMessage.
        boolean sent = wsClient.sendMap(request);

        if (sent) {
            System.out.println("✅ Request sent successfully");
        } else {
            System.err.println("❌ Failed to send request - WebSocket not connected");
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  VISIBILITY / QUERY
    // ═══════════════════════════════════════════════════════════════════════

    public void setSymbolVisible(String symbol, boolean visible) {
        // The set is keyed by name and is never touched by a reload, so hiding a symbol persists
        // even though a reload rebuilds each SymbolInfo with isVisible from the server.
        if (visible) hiddenSymbols.remove(symbol);
        else         hiddenSymbols.add(symbol);

        // The cached flag changes only if the symbol is loaded; for unknown names only the hidden
        // set changes.
        SymbolInfo info = symbols.get(symbol);
        if (info != null) info.setVisible(visible);

        // Listeners are notified even when nothing changed, for example when an already hidden
        // symbol is hidden again.
        notifyVisibilityListeners(symbol);
        System.out.println((visible ? "👁️ Show" : "🙈 Hide") + " symbol: " + symbol);
    }

    /** Show every symbol in Market Watch again. */
    public void showAll() {
        // Only names currently in the cache are unhidden, so hidden names with no cached symbol
        // stay in the hidden set.
        for (String symbol : symbols.keySet()) setSymbolVisible(symbol, true);
    }

    /** Hide every symbol from Market Watch. */
    public void hideAll() {
        // Each symbol schedules its own runLater per visibility listener, so 200 symbols and 2
        // listeners queue 400 callbacks.
        for (String symbol : symbols.keySet()) setSymbolVisible(symbol, false);
    }

    /**
     * Returns a copy, so callers cannot change the internal list; after a reload it is in
     * displayOrder order.
     */
    public List<FolderInfo> getAllFolders() { return new ArrayList<>(folders); }

    /**
     * Returns null for unknown ids; folders parsed without an id are never stored here.
     */
    public FolderInfo getFolderById(Long id) { return foldersById.get(id); }

    /**
     * A linear scan in display order, so with duplicate codes the first folder wins; a null code
     * throws NullPointerException because code.equals is called.
     */
    public FolderInfo getFolderByCode(String code) {
        return folders.stream()
            .filter(f -> code.equals(f.getFolderCode()))
            .findFirst().orElse(null);
    }

    /**
     * Checks every folder's symbol list in display order and returns the first folder that holds
     * the name, or null.
     */
    public FolderInfo getFolderContainingSymbol(String symbol) {
        for (FolderInfo folder : folders) {
            for (SymbolInfo s : folder.getSymbols()) {
                if (s.getSymbol().equals(symbol)) return folder;
            }
        }
        return null;
    }

    /**
     * Returns null before data loads or for names the server never sent.
     */
    public SymbolInfo getSymbol(String name) { return symbols.get(name); }

    public List<SymbolInfo> getAllSymbols() {
        // A snapshot copy whose order follows the ConcurrentHashMap, not folder or display order.
        return new ArrayList<>(symbols.values());
    }

    public List<SymbolInfo> getVisibleSymbols() {
        // A symbol must pass both the server's isVisible flag and the local hidden set.
        // Stream.toList returns an unmodifiable list.
        return symbols.values().stream()
            .filter(s -> s.isVisible() && !hiddenSymbols.contains(s.getSymbol()))
            .toList();
    }

    public boolean isSymbolHidden(String symbol) { return hiddenSymbols.contains(symbol); }
    public boolean isDataLoaded()                { return dataLoaded; }
    public int     getSymbolCount()              { return symbols.size(); }
    /**
     * Equal to folders.size() because the reload fills both collections together for folders with
     * an id.
     */
    public int     getFolderCount()              { return foldersById.size(); }

    // ═══════════════════════════════════════════════════════════════════════
    //  LISTENERS
    // ═══════════════════════════════════════════════════════════════════════

    public void addFolderListener(Consumer<List<FolderInfo>> l) {
        // Null listeners are ignored, but the same listener added twice is called twice.
        if (l != null) folderListeners.add(l);
    }
    public void removeFolderListener(Consumer<List<FolderInfo>> l) {
        // Removes by equals, so the caller must pass the same lambda reference that it registered.
        folderListeners.remove(l);
    }
    public void addVisibilityListener(Consumer<String> l) {
        if (l != null) visibilityListeners.add(l);
    }
    public void addSettingsListener(BiConsumer<String, SymbolInfo> l) {
        if (l != null) settingsListeners.add(l);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  MESSAGE HANDLER
    // ═══════════════════════════════════════════════════════════════════════

    private void handleMessage(String message) {
        // Routing is a substring test on the raw text, so the type must appear exactly as
        // "type":"X" with no spaces; other spellings and unknown types are silently ignored. The
        // catch stops a bad message from propagating back into TradeConnection.
        try {
            if (message.contains("\"type\":\"SYMBOLS_DATA_RESPONSE\"")) {
                handleSymbolsDataResponse(message);
            } else if (message.contains("\"type\":\"PRICE_UPDATE\"")) {
                handlePriceUpdate(message);
            } else if (message.contains("\"type\":\"SYMBOL_SETTINGS_UPDATE\"")) {
                handleSymbolSettingsUpdate(message);
            }
        } catch (Exception e) {
            System.err.println("❌ Error handling message: " + e.getMessage());
        }
    }

    /**
     * Handle SYMBOL_SETTINGS_UPDATE received via WebSocket.
     * Updates the SymbolInfo for the given symbol in the local cache so that
     * chart/settings views immediately reflect the new contract size, digits, etc.
     */
    private void handleSymbolSettingsUpdate(String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            String symbolName = getString(json, "symbol");

            // A message without a symbol name is logged and dropped before the cache is touched.
            if (symbolName == null || symbolName.isEmpty()) {
                System.err.println("❌ SYMBOL_SETTINGS_UPDATE: No symbol in message");
                return;
            }

            System.out.println("═══════════════════════════════════════════════════════════");
            System.out.println("🔄 SYMBOL SETTINGS UPDATE RECEIVED");
            System.out.println("   Symbol: " + symbolName);
            System.out.println("═══════════════════════════════════════════════════════════");

            // Get or create the SymbolInfo entry
            SymbolInfo info = symbols.get(symbolName);
            // An unknown symbol gets a fresh SymbolInfo that goes into the symbols map but into no
            // folder, so getFolderContainingSymbol and the folder lists never show it. Its unset
            // fields keep SymbolInfo's own defaults, not the defaults in parseSymbol.
            if (info == null) {
                System.out.println("⚠️ Symbol not in cache, creating new entry: " + symbolName);
                info = new SymbolInfo();
                info.setSymbol(symbolName);
            }

            // Update each field from the message (only if present and non-null)
            if (json.has("digits") && !json.get("digits").isJsonNull()) {
                int oldDigits = info.getDigits();
                // info is the same object held in the map, so if a later field such as maxLeverage
                // fails to parse, the fields already set stay applied and the outer catch skips
                // the listener notification.
                int newDigits = json.get("digits").getAsInt();
                info.setDigits(newDigits);
                System.out.println("   ✅ Digits: " + oldDigits + " → " + newDigits);
            }
            if (json.has("contractSize") && !json.get("contractSize").isJsonNull()) {
                info.setContractSize(json.get("contractSize").getAsDouble());
                System.out.println("   ✅ Contract Size: " + info.getContractSize());
            }
            if (json.has("tickSize") && !json.get("tickSize").isJsonNull()) {
                info.setTickSize(json.get("tickSize").getAsDouble());
            }
            if (json.has("tickValue") && !json.get("tickValue").isJsonNull()) {
                info.setTickValue(json.get("tickValue").getAsDouble());
            }
            if (json.has("minLot") && !json.get("minLot").isJsonNull()) {
                info.setMinLot(json.get("minLot").getAsDouble());
            }
            if (json.has("maxLot") && !json.get("maxLot").isJsonNull()) {
                info.setMaxLot(json.get("maxLot").getAsDouble());
            }
            if (json.has("lotStep") && !json.get("lotStep").isJsonNull()) {
                info.setLotStep(json.get("lotStep").getAsDouble());
                System.out.println("   ✅ Lot Step: " + info.getLotStep());
            }
            if (json.has("maxLeverage") && !json.get("maxLeverage").isJsonNull()) {
                info.setMaxLeverage(json.get("maxLeverage").getAsInt());
            }
            if (json.has("swapLong") && !json.get("swapLong").isJsonNull()) {
                info.setSwapLong(json.get("swapLong").getAsDouble());
            }
            if (json.has("swapShort") && !json.get("swapShort").isJsonNull()) {
                info.setSwapShort(json.get("swapShort").getAsDouble());
            }
            if (json.has("category") && !json.get("category").isJsonNull()) {
                info.setCategory(json.get("category").getAsString());
            }
            if (json.has("baseCurrency") && !json.get("baseCurrency").isJsonNull()) {
                info.setBaseCurrency(json.get("baseCurrency").getAsString());
            }
            if (json.has("quoteCurrency") && !json.get("quoteCurrency").isJsonNull()) {
                info.setQuoteCurrency(json.get("quoteCurrency").getAsString());
            }

            // Store back in cache
            symbols.put(symbolName, info);

            // Notify UI listeners
            notifySettingsListeners(symbolName, info);

            // This merge updates only the local SymbolInfo; SymbolCache is primed only during a
            // full reload.
            System.out.println("✅ Symbol settings updated in cache: " + symbolName);
            System.out.println("═══════════════════════════════════════════════════════════");

        } catch (Exception e) {
            System.err.println("❌ Error handling SYMBOL_SETTINGS_UPDATE: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void handlePriceUpdate(String message) {
        try {

            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            // Symbol and bid/ask arrive in the same PRICE_UPDATE message
            String symbol = getString(json, "symbol");
            // A missing or non-numeric bid or ask becomes 0.0 and is still forwarded.
            double bid    = getDoubleOrDefault(json, "bid", 0.0);
            double ask    = getDoubleOrDefault(json, "ask", 0.0);

            // Messages without a symbol name return here, before the counter is incremented.
            if (symbol == null || symbol.isEmpty()) return;

            priceUpdateCount++;
            if (priceUpdateCount == 1) {
                System.out.println("═══════════════════════════════════════════════════════════");
                System.out.println("🎯 FIRST PRICE UPDATE VIA WEBSOCKET");
                System.out.println("   Symbol: " + symbol);
                System.out.println("   Bid: " + bid);
                System.out.println("   Ask: " + ask);
                System.out.println("═══════════════════════════════════════════════════════════");
            } else if (priceUpdateCount % 100 == 0) {
                System.out.println("📊 WebSocket Price Updates: " + priceUpdateCount);
            }
            // When no controller exists yet, the price is dropped; prices are not cached in this
            // class.
            MarketWatchAreaController controller = MarketWatchAreaController.getInstance();
            if (controller != null) {
                // The UI update is moved to the JavaFX thread, and the lambda captures that
                // message's own symbol, bid and ask.
                javafx.application.Platform.runLater(() -> {

                    // The fourth argument is always 0d from this path.
                    controller.updatePriceFromIntegration(symbol, bid, ask, 0d);

                });
            }

        } catch (Exception e) {

            System.err.println("❌ Error handling price update: " + e.getMessage());

        }
    }
    // ═══════════════════════════════════════════════════════════════════════
    //  PARSE RESPONSE
    // ═══════════════════════════════════════════════════════════════════════

    private void handleSymbolsDataResponse(String message) {
        try {
            System.out.println("═══════════════════════════════════════════════════════════");
            System.out.println("📥 Received Symbols Data from Broker Admin");
            System.out.println("═══════════════════════════════════════════════════════════");

            // Clear existing data
            dataLoaded = false;
            // The cache is emptied before parsing begins, so readers see empty or partly filled
            // collections during a reload, and a failure partway leaves the folders parsed so far
            // with dataLoaded still false.
            symbols.clear();
            foldersById.clear();
            folders.clear();

            JsonObject json = JsonParser.parseString(message).getAsJsonObject();

            // With no folders field, listeners still get a callback, with an empty list.
            if (!json.has("folders")) {
                System.err.println("❌ No 'folders' field in response");
                notifyFolderListeners();
                return;
            }

            // If folders is not an array, this throws and control lands in the catch, which
            // notifies listeners with the empty cache.
            JsonArray foldersArray = json.getAsJsonArray("folders");

            int rawPrimedSymbols = 0;

            for (JsonElement el : foldersArray) {
                JsonObject folderJson = el.getAsJsonObject();
                FolderInfo folder = parseFolder(folderJson);

                // Folders without a usable id are skipped entirely: they are not listed, their
                // symbols are not mapped, and the SymbolCache is not primed from them.
                if (folder.getId() != null) {
                    foldersById.put(folder.getId(), folder);
                    folders.add(folder);

                    // Add symbols to map
                    for (SymbolInfo s : folder.getSymbols()) {
                        // When a name appears in two folders, the later folder in array order
                        // overwrites the map entry, while each folder keeps its own SymbolInfo in
                        // its list.
                        symbols.put(s.getSymbol(), s);
                    }

                    // SymbolCache is primed from the raw folder JSON, so it gets every field the
                    // server sent, including fields parseSymbol ignores and without parseSymbol's
                    // defaults.
                    rawPrimedSymbols += primeSymbolCache(folderJson);
                }
            }

            // Sort folders by displayOrder
            folders.sort(Comparator.comparingInt(FolderInfo::getDisplayOrder));

            // Set before listeners are notified, so callbacks see isDataLoaded() as true.
            dataLoaded = true;

            System.out.println("✅ Data loaded successfully:");
            System.out.println("   📁 Folders: " + foldersById.size());
            System.out.println("   📊 Symbols: " + symbols.size());
            System.out.println("   🧮 SymbolCache primed: " + rawPrimedSymbols + " symbols");

            for (FolderInfo f : folders) {
                System.out.println("   • " + f.getFolderName() + " (" + f.getSymbolCount() + " symbols)");
            }
            System.out.println("═══════════════════════════════════════════════════════════");

            notifyFolderListeners();

        } catch (Exception e) {
            System.err.println("❌ Error parsing symbols data: " + e.getMessage());
            e.printStackTrace();
            // On failure, listeners still get a snapshot of whatever was loaded before the error.
            notifyFolderListeners();
        }
    }


    /**
     * Returns how many symbols were pushed to SymbolCache. The try/catch around each element means
     * one bad entry is only logged: with three elements where one has no name, the result is 2.
     */
    private int primeSymbolCache(JsonObject folderJson) {
        if (folderJson == null || !folderJson.has("symbols") || !folderJson.get("symbols").isJsonArray()) {
            return 0;
        }

        int primed = 0;
        JsonArray rawSymbols = folderJson.getAsJsonArray("symbols");
        for (JsonElement symbolEl : rawSymbols) {
            try {
                JsonObject symbolJson = symbolEl.getAsJsonObject();
                String symbolName = getString(symbolJson, "symbol");
                if (symbolName == null || symbolName.isEmpty()) {
                    continue;
                }
                Map<String, Object> settings = toSettingsMap(symbolJson);
                SymbolCache.getInstance().updateSymbolSettings(symbolName, settings);
                primed++;
            } catch (Exception e) {
                System.err.println("⚠️ SymbolCache prime failed for one symbol: " + e.getMessage());
            }
        }
        return primed;
    }



    /**
     * Nulls are dropped and every number becomes a Double, so "digits":5 is stored as 5.0. Nested
     * objects and arrays are kept as their JSON text.
     */
    private Map<String, Object> toSettingsMap(JsonObject json) {
        Map<String, Object> settings = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) continue;


            if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    settings.put(entry.getKey(), primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    settings.put(entry.getKey(), primitive.getAsDouble());
                } else {
                    settings.put(entry.getKey(), primitive.getAsString());
                }
            } else {
                settings.put(entry.getKey(), value.toString());
            }
        }
        return settings;
    }

    /**
     * A missing or non-numeric id yields a null id, which makes the reload skip this folder; a
     * missing displayOrder sorts as 0.
     */
    private FolderInfo parseFolder(JsonObject json) {
        FolderInfo folder = new FolderInfo();

        folder.setId(getLong(json,   "id"));
        folder.setFolderName(getString(json, "folderName"));
        folder.setFolderCode(getString(json, "folderCode"));
        folder.setDescription(getString(json, "description"));
        folder.setIcon(getString(json, "icon"));
        folder.setColor(getString(json, "color"));
        folder.setDisplayOrder(getInt(json, "displayOrder"));
        folder.setVisible(getBooleanOrDefault(json, "isVisible", true));
        folder.setSystemFolder(getBooleanOrDefault(json, "isSystemFolder", false));

        List<SymbolInfo> symbolList = new ArrayList<>();
        if (json.has("symbols") && json.get("symbols").isJsonArray()) {
            JsonArray symbolsArray = json.getAsJsonArray("symbols");
            for (JsonElement el : symbolsArray) {
                SymbolInfo symbol = parseSymbol(el.getAsJsonObject());
                // Each symbol copies its folder's id and name so that lookups from a symbol back
                // to its folder need no search.
                symbol.setFolderId(folder.getId());
                symbol.setFolderName(folder.getFolderName());
                symbolList.add(symbol);
            }
        }
        folder.setSymbols(symbolList);

        return folder;
    }

    /**
     * Any missing or unparseable numeric field falls back to the fixed default in its call, and
     * missing text fields stay null.
     */
    private SymbolInfo parseSymbol(JsonObject json) {
        SymbolInfo symbol = new SymbolInfo();

        symbol.setId(getLong(json,   "id"));
        symbol.setSymbol(getString(json, "symbol"));
        symbol.setName(getString(json, "name"));
        symbol.setDescription(getString(json, "description"));
        symbol.setCategory(getString(json, "category"));
        symbol.setSubCategory(getString(json, "subCategory"));
        symbol.setDigits(getIntOrDefault(json, "digits", 5));
        symbol.setContractSize(getDoubleOrDefault(json, "contractSize", 100000.0));
        symbol.setTickSize(getDoubleOrDefault(json, "tickSize", 0.00001));
        symbol.setTickValue(getDoubleOrDefault(json, "tickValue", 0.0));
        symbol.setMinLot(getDoubleOrDefault(json, "minLot", 0.01));
        symbol.setMaxLot(getDoubleOrDefault(json, "maxLot", 100.0));
        symbol.setLotStep(getDoubleOrDefault(json, "lotStep", 0.01));
        symbol.setMaxLeverage(getIntOrDefault(json, "maxLeverage", 500));
        symbol.setSpread(getDoubleOrDefault(json, "spread", 0.0));
        symbol.setCommission(getDoubleOrDefault(json, "commission", 0.0));
        symbol.setSwapLong(getDoubleOrDefault(json, "swapLong", 0.0));
        symbol.setSwapShort(getDoubleOrDefault(json, "swapShort", 0.0));
        symbol.setBaseCurrency(getString(json, "baseCurrency"));
        symbol.setQuoteCurrency(getString(json, "quoteCurrency"));
        symbol.setDisplayOrder(getInt(json, "displayOrder"));
        symbol.setIconUrl(getString(json, "iconUrl"));
        symbol.setColor(getString(json, "color"));
        symbol.setActive(getBooleanOrDefault(json, "isActive", true));
        symbol.setVisible(getBooleanOrDefault(json, "isVisible", true));

        return symbol;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  NOTIFY LISTENERS
    // ═══════════════════════════════════════════════════════════════════════

    private void notifyFolderListeners() {
        // One snapshot list is built and shared by every folder listener.
        List<FolderInfo> folderList = getAllFolders();
        for (Consumer<List<FolderInfo>> l : folderListeners) {
            // The try only catches scheduling failures; an exception thrown by a listener happens
            // later on the FX thread, not here.
            try { javafx.application.Platform.runLater(() -> l.accept(folderList)); }
            catch (Exception e) { System.err.println("❌ Error notifying listener: " + e.getMessage()); }
        }
    }

    private void notifyVisibilityListeners(String symbol) {
        for (Consumer<String> l : visibilityListeners) {
            try { javafx.application.Platform.runLater(() -> l.accept(symbol)); }
            catch (Exception e) { System.err.println("❌ Error notifying listener: " + e.getMessage()); }
        }
    }

    private void notifySettingsListeners(String symbol, SymbolInfo info) {
        for (BiConsumer<String, SymbolInfo> l : settingsListeners) {
            try { javafx.application.Platform.runLater(() -> l.accept(symbol, info)); }
            catch (Exception e) { System.err.println("❌ Error notifying symbol settings listener: " + e.getMessage()); }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  JSON HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    private String getString(JsonObject j, String k) {
        // Unlike the other helpers, this has no catch, so a nested object or array value throws to
        // the caller.
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : null;
    }

    private int getInt(JsonObject j, String k) { return getIntOrDefault(j, k, 0); }

    private int getIntOrDefault(JsonObject j, String k, int def) {
        try {
            // Gson parses numeric strings as well, so "7" gives 7, a number 12.7 gives 12, and the
            // string "12.7" fails to parse and returns def.
            return (j.has(k) && !j.get(k).isJsonNull()) ? j.get(k).getAsInt() : def;
        } catch (Exception e) { return def; }
    }

    private Long getLong(JsonObject j, String k) {
        try {
            // Returns null rather than a default when the key is missing or unparseable, which
            // callers such as the reload use to reject a folder.
            return (j.has(k) && !j.get(k).isJsonNull()) ? j.get(k).getAsLong() : null;
        } catch (Exception e) { return null; }
    }

    private double getDoubleOrDefault(JsonObject j, String k, double def) {
        try {
            return (j.has(k) && !j.get(k).isJsonNull()) ? j.get(k).getAsDouble() : def;
        } catch (Exception e) { return def; }
    }

    private boolean getBooleanOrDefault(JsonObject j, String k, boolean def) {
        try {
            // A non-boolean primitive is read through Boolean.parseBoolean, so "yes" or 1 gives
            // false rather than def; only a missing or null key, or a nested value, gives def.
            return (j.has(k) && !j.get(k).isJsonNull()) ? j.get(k).getAsBoolean() : def;
        } catch (Exception e) { return def; }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  CLEANUP
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Clear all data.
     */
    public void clearData() {
        // Unlike a reload, this also clears the hidden set and the price counter, and it notifies
        // no listeners.
        symbols.clear();
        foldersById.clear();
        folders.clear();
        hiddenSymbols.clear();
        dataLoaded       = false;
        priceUpdateCount = 0;
        System.out.println("🗑️ Symbol data cleared");
    }
    /**
     * Reads the same unsynchronized counter that the message handler increments.
     */
    public long getPriceUpdateCount() {

        return priceUpdateCount;
    }
}
