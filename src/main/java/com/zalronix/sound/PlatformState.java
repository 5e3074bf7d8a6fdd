/*
 * Persists the platform's UI state (chart views, market-watch symbols, last order defaults and
 * window geometry) as flat key/value entries in a Preferences node obtained from InstanceProfile.
 * save writes a whole PlatformSnapshot, packing each ChartState into one pipe-delimited string
 * under charts.<index>, and then flushes. load rebuilds a snapshot from the same keys, filling
 * gaps with the same defaults PlatformSnapshot starts with. The charts.count key marks that a save
 * has happened. The quick-access methods read or write single order keys shared with the snapshot,
 * so both paths see each other's values.
 */
package com.zalronix.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import com.zalronix.instance.InstanceProfile;

/**
 * PlatformState - Complete platform state persistence
 *
 * Saves/loads:
 * ✅ All charts (symbols, timeframes, viewport)
 * ✅ Market Watch symbols
 * ✅ Last order defaults (volume, symbol, type)
 * ✅ Window position/size
 *
 * Uses Java Preferences API for native, OS-integrated storage
 */
public class PlatformState {

    private static final String STATE_NODE = "com/zalronix/platform-state";
    private static final Preferences prefs = InstanceProfile.getInstancePrefs("platform-state");

    // ═══════════════════════════════════════════════════
    // DATA STRUCTURES
    // ═══════════════════════════════════════════════════

    /**
     * Complete chart state snapshot
     */
    public static class ChartState {
        /**
         * serialize writes these fields in this order and deserialize reads them by position, so
         * adding or reordering a field means changing both together.
         */
        public String symbol;
        public String timeframe;
        public double x, y, zoom, scale;
        public boolean autoScroll;

        public ChartState() {}

        public ChartState(String symbol, String timeframe, double x, double y,
                          double zoom, double scale, boolean autoScroll) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.x = x;
            this.y = y;
            this.zoom = zoom;
            this.scale = scale;
            this.autoScroll = autoScroll;
        }

        /**
         * Convert to storable string format
         */
        public String serialize() {
            // Example: symbol EURUSD, timeframe H1, x 120.5, y 0.0, zoom 1.0, scale 2.0 and
            // autoScroll true give "EURUSD|H1|120.5|0.0|1.0|2.0|true". Symbol and timeframe must
            // not contain '|', or the fields shift on reading.
            return symbol + "|" + timeframe + "|" + x + "|" + y + "|" +
                    zoom + "|" + scale + "|" + autoScroll;
        }

        /**
         * Parse from stored string
         */
        public static ChartState deserialize(String data) {
            if (data == null || data.isEmpty()) return null;

            try {
                // The pipe is escaped because split takes a regex. Fewer than seven parts returns
                // null, and parts past the seventh are ignored.
                String[] parts = data.split("\\|");
                if (parts.length < 7) return null;

                ChartState state = new ChartState();
                state.symbol = parts[0];
                state.timeframe = parts[1];
                // A non-numeric part throws NumberFormatException, caught below, so one bad field
                // discards the whole chart.
                state.x = Double.parseDouble(parts[2]);
                state.y = Double.parseDouble(parts[3]);
                state.zoom = Double.parseDouble(parts[4]);
                state.scale = Double.parseDouble(parts[5]);
                // parseBoolean yields true only for "true" in any letter case; any other text
                // becomes false.
                state.autoScroll = Boolean.parseBoolean(parts[6]);

                return state;
            } catch (Exception e) {
                System.err.println("⚠️ Failed to deserialize chart state: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Complete platform state snapshot
     */
    public static class PlatformSnapshot {
        // Charts
        public List<ChartState> charts = new ArrayList<>();
        /**
         * load takes this index as stored and does not clamp it to the loaded list, which can be
         * shorter than charts.count when entries are skipped.
         */
        public int activeChartIndex = 0;

        // Market Watch
        public List<String> marketWatchSymbols = new ArrayList<>();

        // Last order defaults
        public double lastOrderVolume = 0.1;
        /**
         * These defaults equal the fallbacks load() passes for missing keys, so a fresh snapshot
         * and a load with absent keys agree.
         */
        public String lastOrderSymbol = "";
        public String lastOrderType = "Market Execution";

        // Window geometry
        public double windowX = -1;
        public double windowY = -1;
        public double windowWidth = 1280;
        public double windowHeight = 720;
        public boolean windowMaximized = false;
    }

    // ═══════════════════════════════════════════════════
    // SAVE STATE
    // ═══════════════════════════════════════════════════

    /**
     * Save complete platform state
     */
    public static void save(PlatformSnapshot snapshot) {
        try {
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("💾 SAVING PLATFORM STATE");

            // Save charts
            int chartCount = snapshot.charts.size();
            // charts.count is the marker that load and hasSavedState test, so it is written even
            // with no charts; zero charts still counts as saved state.
            prefs.putInt("charts.count", chartCount);

            for (int i = 0; i < chartCount; i++) {
                String key = "charts." + i;
                prefs.put(key, snapshot.charts.get(i).serialize());
            }

            // Clear old chart entries
            for (int i = chartCount; i < chartCount + 20; i++) {
                // Drops entries left by an earlier, longer save: saving 3 charts after 5 removes
                // charts.3 through charts.22, which covers the stale charts.3 and charts.4.
                prefs.remove("charts." + i);
            }

            // Stored as given, with no range check against chartCount.
            prefs.putInt("charts.active", snapshot.activeChartIndex);
            System.out.println("   📊 Charts: " + chartCount + " (active: " + snapshot.activeChartIndex + ")");

            // Save Market Watch
            String mw = String.join(",", snapshot.marketWatchSymbols);
            // [EURUSD, GBPUSD] is stored as "EURUSD,GBPUSD"; load splits on commas, so symbols
            // must not contain one.
            prefs.put("marketwatch.symbols", mw);
            System.out.println("   📋 Market Watch: " + snapshot.marketWatchSymbols.size() + " symbols");

            // Save last order defaults
            prefs.putDouble("order.lastVolume", snapshot.lastOrderVolume);
            // Null strings are replaced by the same fallbacks load uses, because Preferences.put
            // rejects null values.
            prefs.put("order.lastSymbol", snapshot.lastOrderSymbol != null ? snapshot.lastOrderSymbol : "");
            prefs.put("order.lastType", snapshot.lastOrderType != null ? snapshot.lastOrderType : "Market Execution");
            System.out.println("   📝 Last order: " + snapshot.lastOrderVolume + " " + snapshot.lastOrderSymbol);

            // Save window geometry
            prefs.putDouble("window.x", snapshot.windowX);
            prefs.putDouble("window.y", snapshot.windowY);
            prefs.putDouble("window.width", snapshot.windowWidth);
            prefs.putDouble("window.height", snapshot.windowHeight);
            prefs.putBoolean("window.maximized", snapshot.windowMaximized);
            System.out.println("   🪟 Window: " + (int)snapshot.windowWidth + "x" + (int)snapshot.windowHeight +
                    (snapshot.windowMaximized ? " (maximized)" : ""));

            // Flush to disk
            prefs.flush();

            // Reached only after flush succeeds; a BackingStoreException from flush, or any
            // earlier failure, jumps to the catch and leaves the values already put in the node
            // unflushed.
            System.out.println("✅ PLATFORM STATE SAVED");
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        } catch (Exception e) {
            // Errors are only logged, and the caller gets no return value to signal that the save
            // failed.
            System.err.println("❌ Failed to save platform state: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════════════
    // LOAD STATE
    // ═══════════════════════════════════════════════════

    /**
     * Load complete platform state
     */
    public static PlatformSnapshot load() {
        try {
            // The -1 default separates "never saved" from a save with zero charts; in the first
            // case load returns null rather than an empty snapshot.
            int chartCount = prefs.getInt("charts.count", -1);

            if (chartCount < 0) {
                System.out.println("ℹ️ No saved platform state found");
                return null;
            }

            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("📖 LOADING PLATFORM STATE");

            PlatformSnapshot snapshot = new PlatformSnapshot();

            // Load charts
            for (int i = 0; i < chartCount; i++) {
                String key = "charts." + i;
                // Missing or unreadable chart entries are skipped, so the list keeps the saved
                // order but may hold fewer items than charts.count.
                String data = prefs.get(key, null);

                if (data != null) {
                    ChartState state = ChartState.deserialize(data);
                    if (state != null) {
                        snapshot.charts.add(state);
                    }
                }
            }

            snapshot.activeChartIndex = prefs.getInt("charts.active", 0);
            System.out.println("   📊 Charts: " + snapshot.charts.size() + " loaded (active: " + snapshot.activeChartIndex + ")");

            // Load Market Watch
            String mw = prefs.get("marketwatch.symbols", "");
            if (!mw.isEmpty()) {
                // Trimming and dropping blanks mean stray commas or spaces, as in "EURUSD,,GBPUSD
                // ", still yield [EURUSD, GBPUSD]; an empty stored string yields an empty list.
                for (String sym : mw.split(",")) {
                    String trimmed = sym.trim();
                    if (!trimmed.isEmpty()) {
                        snapshot.marketWatchSymbols.add(trimmed);
                    }
                }
            }
            System.out.println("   📋 Market Watch: " + snapshot.marketWatchSymbols.size() + " symbols");

            // Load last order defaults
            snapshot.lastOrderVolume = prefs.getDouble("order.lastVolume", 0.1);
            snapshot.lastOrderSymbol = prefs.get("order.lastSymbol", "");
            snapshot.lastOrderType = prefs.get("order.lastType", "Market Execution");
            System.out.println("   📝 Last order: " + snapshot.lastOrderVolume + " " + snapshot.lastOrderSymbol);

            // Load window geometry
            snapshot.windowX = prefs.getDouble("window.x", -1);
            snapshot.windowY = prefs.getDouble("window.y", -1);
            snapshot.windowWidth = prefs.getDouble("window.width", 1280);
            snapshot.windowHeight = prefs.getDouble("window.height", 720);
            snapshot.windowMaximized = prefs.getBoolean("window.maximized", false);
            System.out.println("   🪟 Window: " + (int)snapshot.windowWidth + "x" + (int)snapshot.windowHeight);

            System.out.println("✅ PLATFORM STATE LOADED");
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            return snapshot;

        } catch (Exception e) {
            System.err.println("❌ Failed to load platform state: " + e.getMessage());
            e.printStackTrace();
            // A failure while reading returns null, the same result as having no saved state, so
            // callers cannot tell the two apart.
            return null;
        }
    }

    // ═══════════════════════════════════════════════════
    // QUICK ACCESS METHODS
    // ═══════════════════════════════════════════════════

    /**
     * Get last order volume
     */
    public static double getLastOrderVolume() {
        // Reads the key that save() also writes, so it reflects whichever of save or
        // saveLastOrderVolume ran last.
        return prefs.getDouble("order.lastVolume", 0.1);
    }

    /**
     * Save last order volume
     */
    public static void saveLastOrderVolume(double volume) {
        try {
            // Flushing at once persists this single value without a full save; any failure is
            // ignored and the caller is not told.
            prefs.putDouble("order.lastVolume", volume);
            prefs.flush();
        } catch (Exception e) {
            // Silent fail
        }
    }

    /**
     * Get last order symbol
     */
    public static String getLastOrderSymbol() {
        return prefs.get("order.lastSymbol", "");
    }

    /**
     * Save last order symbol
     */
    public static void saveLastOrderSymbol(String symbol) {
        try {
            // Null becomes the empty string because Preferences.put rejects null values.
            prefs.put("order.lastSymbol", symbol != null ? symbol : "");
            prefs.flush();
        } catch (Exception e) {
            // Silent fail
        }
    }

    /**
     * Get last order type
     */
    public static String getLastOrderType() {
        return prefs.get("order.lastType", "Market Execution");
    }

    /**
     * Save last order type
     */
    public static void saveLastOrderType(String orderType) {
        try {
            prefs.put("order.lastType", orderType != null ? orderType : "Market Execution");
            prefs.flush();
        } catch (Exception e) {
            // Silent fail
        }
    }

    /**
     * Clear all stored state
     */
    public static void clear() {
        try {
            // Removes every key in this node, charts.count included, so hasSavedState turns false
            // and load returns null until the next save.
            prefs.clear();
            prefs.flush();
            System.out.println("✅ Platform state cleared");
        } catch (Exception e) {
            System.err.println("❌ Failed to clear state: " + e.getMessage());
        }
    }

    /**
     * Check if state exists
     */
    public static boolean hasSavedState() {
        // The same test load uses to choose between returning a snapshot and returning null.
        return prefs.getInt("charts.count", -1) >= 0;
    }
}
