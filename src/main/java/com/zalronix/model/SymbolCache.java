package com.zalronix.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of the trading settings of each symbol, primed from the broker's symbol list.
 */
public class SymbolCache {

    private static SymbolCache instance;

    private final Map<String, SymbolSettings> settingsBySymbol = new ConcurrentHashMap<>();

    private SymbolCache() {
    }

    public static synchronized SymbolCache getInstance() {
        if (instance == null) {
            instance = new SymbolCache();
        }
        return instance;
    }

    /**
     * Stores the settings of a symbol from the raw values of its JSON object (numbers as Double).
     * Missing values keep the defaults: category FOREX, contract size 100000.
     */
    public void updateSymbolSettings(String symbol, Map<String, Object> values) {
        SymbolSettings settings = new SymbolSettings(symbol);
        Object category = values.get("category");
        if (category != null) {
            settings.category = category.toString();
        }
        Object contractSize = values.get("contractSize");
        if (contractSize instanceof Number) {
            settings.contractSize = ((Number) contractSize).doubleValue();
        }
        settingsBySymbol.put(symbol, settings);
    }

    /** The settings of a symbol, or null when the symbol list never named it. */
    public SymbolSettings getSymbolSettings(String symbol) {
        return symbol == null ? null : settingsBySymbol.get(symbol);
    }

    /**
     * Trading settings of one symbol.
     */
    public static class SymbolSettings {
        public final String symbol;
        public String category = "FOREX";
        public double contractSize = 100000.0;

        public SymbolSettings(String symbol) {
            this.symbol = symbol;
        }
    }
}
