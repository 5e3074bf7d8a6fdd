/*
 * Stores and reloads the Market Watch state as one pretty-printed JSON file, using Gson. saveState
 * writes the whole MarketWatchState object. loadState parses the file into a JSON tree first, so
 * it can tell whether a version key was present, and then upgrades older schemas by resetting the
 * column flags. saveState, clearState and hasState build the file path from CONFIG_DIR, while
 * loadState gets it from InstanceProfile.getInstanceFile. Every method is static, and all of them
 * share one Gson instance and the fixed file name.
 */
package com.zalronix.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Market Watch State Manager
 * Persists symbol list, last selected folder, last prices and column visibility
 */
public class MarketWatchStateManager {

    /**
     * Resolved once when the class loads, so a later change to the instance directory does not
     * affect saveState, clearState or hasState.
     */
    private static final String CONFIG_DIR = com.zalronix.instance.InstanceProfile.getInstanceDir().toString();
    private static final String STATE_FILE = "marketwatch_state.json";
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // Schema version for migration detection
    private static final int CURRENT_STATE_VERSION = 2;

    /**
     * Complete Market Watch state with columns
     */
    public static class MarketWatchState {
        /**
         * New objects carry the current version, so every saved file records version 2.
         */
        public int stateVersion = CURRENT_STATE_VERSION;   // Schema version for migration
        public List<String> symbols;           // Symbol list
        public String lastFolder;              // Last selected folder
        /**
         * Set only by the constructors. saveState writes whatever value the object holds and does
         * not refresh it.
         */
        public long lastModified;              // Timestamp

        // Last known prices per symbol
        public Map<String, double[]> lastPrices;

        // Column visibility state
        public boolean spreadColumnVisible;
        /**
         * The defaults are spread hidden, high/low shown and time hidden. loadState resets older
         * files to these same three values.
         */
        public boolean highLowColumnVisible;
        public boolean timeColumnVisible;

        /**
         * Gson builds objects through this no-argument constructor, so any field missing from the
         * JSON keeps the default set here. For example, a file without lastFolder loads as "Major
         * Forex".
         */
        public MarketWatchState() {
            symbols = new ArrayList<>();
            lastPrices = new HashMap<>();
            lastFolder = "Major Forex";
            lastModified = System.currentTimeMillis();

            // Default column visibility
            spreadColumnVisible = false;
            highLowColumnVisible = true;
            timeColumnVisible = false;
        }

        /**
         * Copies the given list, so later changes to the caller's list do not reach the state. A
         * null list throws.
         */
        public MarketWatchState(List<String> symbols, String lastFolder) {
            this.symbols = new ArrayList<>(symbols);
            this.lastFolder = lastFolder;
            this.lastModified = System.currentTimeMillis();
            this.lastPrices = new HashMap<>();

            // Default column visibility
            this.spreadColumnVisible = false;
            this.highLowColumnVisible = true;
            this.timeColumnVisible = false;
        }
    }

    /**
     * Save Market Watch state (symbols + prices + columns)
     */
    public static boolean saveState(MarketWatchState state) {
        try {
            File configDir = new File(CONFIG_DIR);
            if (!configDir.exists()) {
                // The result of mkdirs is not checked. If the directory cannot be created, the
                // FileWriter below throws and the method returns false.
                configDir.mkdirs();
            }

            File stateFile = new File(configDir, STATE_FILE);

            // FileWriter truncates and rewrites the whole file each time, in the platform default
            // charset.
            try (Writer writer = new FileWriter(stateFile)) {
                gson.toJson(state, writer);
            }

            System.out.println("\u2705 Market Watch state saved: " + state.symbols.size() + " symbols");

            // Log price memory stats
            if (state.lastPrices != null && !state.lastPrices.isEmpty()) {
                System.out.println("   \ud83d\udcb0 Saved prices for: " + state.lastPrices.size() + " symbols");
            }

            // Log column state
            System.out.println("   \ud83d\udcca Columns: " +
                    "Spread=" + state.spreadColumnVisible + ", " +
                    "High/Low=" + state.highLowColumnVisible + ", " +
                    "Time=" + state.timeColumnVisible);

            return true;

        } catch (Exception e) {
            System.err.println("\u274c Failed to save Market Watch state: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Load saved Market Watch state
     * Returns null if file doesn't exist (no saved state) or cannot be read
     */
    public static MarketWatchState loadState() {
        try {
            File stateFile = com.zalronix.instance.InstanceProfile.getInstanceFile(STATE_FILE);

            if (!stateFile.exists()) {
                System.out.println("\ud83d\udca1 No saved state found - using defaults");
                return null;
            }

            try (Reader reader = new FileReader(stateFile)) {
                Type type = new TypeToken<MarketWatchState>(){}.getType();
                // The file is parsed once into a tree and then bound from that tree, so the same
                // input can be checked for the stateVersion key without reading the file twice.
                JsonElement tree = gson.fromJson(reader, JsonElement.class);
                MarketWatchState state = gson.fromJson(tree, type);
                // A file written before the version field existed counts as the oldest schema.
                if (state != null && tree.isJsonObject() && !tree.getAsJsonObject().has("stateVersion")) {
                    // Needed because the no-argument constructor presets stateVersion to 2.
                    // Without this line, an old file lacking the key would look current and skip
                    // migration.
                    state.stateVersion = 0;
                }

                // An empty file makes Gson return null, and a file without a symbols array leaves
                // symbols null. Both cases fall through to return null.
                if (state != null && state.symbols != null) {

                    // VERSION MIGRATION: If loading older schema, force new defaults
                    if (state.stateVersion < CURRENT_STATE_VERSION) {
                        System.out.println("\ud83d\udd04 Migrating state from V" + state.stateVersion + " \u2192 V2 (resetting column defaults)");
                        state.spreadColumnVisible = false;
                        state.highLowColumnVisible = true;
                        state.timeColumnVisible = false;
                        state.stateVersion = CURRENT_STATE_VERSION;
                    }

                    System.out.println("\u2705 Market Watch state loaded: " + state.symbols.size() + " symbols");
                    System.out.println("\ud83d\udcc1 Last folder: " + state.lastFolder);

                    // Log loaded prices
                    if (state.lastPrices != null && !state.lastPrices.isEmpty()) {
                        System.out.println("   \ud83d\udcb0 Loaded prices for: " + state.lastPrices.size() + " symbols");
                    }

                    // Log loaded column state
                    System.out.println("   \ud83d\udcca Columns: " +
                            "Spread=" + state.spreadColumnVisible + ", " +
                            "High/Low=" + state.highLowColumnVisible + ", " +
                            "Time=" + state.timeColumnVisible);

                    return state;
                }
            }

        } catch (Exception e) {
            // Malformed JSON or a read error is logged, and the caller gets null, the same as when
            // no file exists.
            System.err.println("\u274c Failed to load Market Watch state: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Clear saved state
     */
    public static boolean clearState() {
        // Returns true only when a file existed and was deleted. Both "nothing to delete" and a
        // failed delete return false.
        try {
            File stateFile = new File(CONFIG_DIR, STATE_FILE);
            if (stateFile.exists()) {
                if (!stateFile.delete()) {
                    System.err.println("\u274c Failed to clear state: file could not be deleted");
                    return false;
                }
                System.out.println("\u2705 Market Watch state cleared");
                return true;
            }
            return false;
        } catch (Exception e) {
            System.err.println("\u274c Failed to clear state: " + e.getMessage());
            return false;
        }
    }

    /**
     * Check if saved state exists
     */
    public static boolean hasState() {
        // Checks only that the file exists. A file that exists but loadState cannot parse still
        // counts as saved state here.
        File stateFile = new File(CONFIG_DIR, STATE_FILE);
        return stateFile.exists();
    }
}
