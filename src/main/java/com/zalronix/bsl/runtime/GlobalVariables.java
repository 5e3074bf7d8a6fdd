package com.zalronix.bsl.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global Variables — Singleton store that persists between script runs.
 *
 * Architecture:
 * - Singleton: single instance per JVM, accessed via getInstance()
 * - In-memory: ConcurrentHashMap for fast reads and thread-safe writes
 * - Persistence: Properties file in ~/.config/BSTrader/ (Linux) or %APPDATA%/BSTrader/ (Windows)
 * - Auto-save: Background thread flushes to disk every 30 seconds
 * - Thread-safe: All operations are synchronized via ConcurrentHashMap
 */
public class GlobalVariables {
    private static final GlobalVariables INSTANCE = new GlobalVariables();

    /** Get the singleton instance */
    public static GlobalVariables getInstance() {
        return INSTANCE;
    }

    // =================================================================
    // In-memory store
    // =================================================================

    private final ConcurrentHashMap<String, Double> values = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> timestamps = new ConcurrentHashMap<>();

    // =================================================================
    // Persistence
    // =================================================================

    private final File storeFile;
    /**
     * Volatile so the saver thread sees flags set by script threads. It is cleared before each
     * write and set again if the write fails, so a failed save is retried on the next tick.
     */
    private volatile boolean unsaved = false;

    /**
     * Uses APPDATA when that variable is set; otherwise uses ~/.config. The load runs before the
     * saver thread starts, so the first save cannot overwrite the file with an empty map.
     */
    private GlobalVariables() {
        // Determine storage directory
        String appData = System.getenv("APPDATA");
        File storeDir;
        if (appData != null) {
            // Windows
            storeDir = new File(appData + File.separator + "BSTrader");
        } else {
            // Linux/Mac
            String home = System.getProperty("user.home");
            storeDir = new File(home + File.separator + ".config" + File.separator + "BSTrader");
        }

        if (!storeDir.exists()) {
            // The result of mkdirs is ignored; if the directory is still missing, load finds no
            // file and later saves report the failure on stderr.
            storeDir.mkdirs();
        }

        storeFile = new File(storeDir, "GlobalVariables.dat");

        // Load existing values from disk
        loadFromDisk();

        // Start auto-save background thread
        Thread saveThread = new Thread(() -> {
            // Checks every 30 seconds and writes only when something changed. An interrupt ends
            // the loop.
            while (true) {
                try {
                    Thread.sleep(30_000);
                    if (unsaved) {
                        saveToDisk();
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "BSL-GVarSaver");
        // Daemon, so the JVM can exit without waiting; changes made since the last tick reach disk
        // only if shutdown() is called.
        saveThread.setDaemon(true);
        saveThread.start();
    }

    // =================================================================
    // Public API
    // =================================================================

    /**
     * Set a global variable value.
     * @param name Variable name (case-sensitive)
     * @param value The double value to store
     * @return Timestamp (epoch seconds) at time of setting
     */
    public long setValue(String name, double value) {
        values.put(name, value);
        // Whole epoch seconds: 1700000000999 ms becomes 1700000000.
        long now = System.currentTimeMillis() / 1000;
        timestamps.put(name, now);
        unsaved = true;
        return now;
    }

    /**
     * Get a global variable value.
     * @param name Variable name
     * @return The stored value, or 0.0 if not found
     */
    public double getValue(String name) {
        // A missing name and a stored 0.0 look the same here; use contains() to tell them apart.
        Double val = values.get(name);
        return val != null ? val : 0.0;
    }

    /**
     * Delete a global variable.
     * @param name Variable name
     * @return true if the variable existed, false otherwise
     */
    public boolean remove(String name) {
        Double removed = values.remove(name);
        timestamps.remove(name);
        if (removed != null) {
            unsaved = true;
        }
        return removed != null;
    }

    /**
     * Check if a global variable exists.
     * @param name Variable name
     * @return true if the variable exists
     */
    public boolean contains(String name) {
        return values.containsKey(name);
    }

    /**
     * Get the last-modified timestamp of a global variable.
     * @param name Variable name
     * @return Timestamp in seconds, or 0 if not found
     */
    public long getLastUpdated(String name) {
        Long ts = timestamps.get(name);
        return ts != null ? ts : 0;
    }

    /**
     * Set value to newValue only if the current value equals expectedValue
     * (compare-and-set with a tolerance of 1e-7).
     * @return true if the value was replaced
     */
    public boolean setIfEquals(String name, double newValue, double expectedValue) {
        Double current = values.get(name);
        // A missing name never matches, even with expectedValue 0.0. With the tolerance, expected
        // 1.00000005 matches a stored 1.0.
        if (current != null && Math.abs(current - expectedValue) < 1e-7
                && values.replace(name, current, newValue)) {
            timestamps.put(name, System.currentTimeMillis() / 1000);
            unsaved = true;
            return true;
        }
        return false;
    }

    /**
     * Set a global variable without auto-saving (for batch operations).
     */
    public boolean setQuiet(String name, double value) {
        // Leaves the unsaved flag alone, so these values are written only after some other change
        // sets it.
        values.put(name, value);
        timestamps.put(name, System.currentTimeMillis() / 1000);
        return true;
    }

    /** Get the number of stored variables. */
    public int size() {
        return values.size();
    }

    /**
     * Delete all variables matching a prefix.
     * A null or empty prefix deletes all variables.
     * @param prefix The prefix to match (e.g., "MyGlobal1")
     * @return true if at least one variable was deleted
     */
    public boolean removeByPrefix(String prefix) {
        // A null or empty prefix clears everything and returns true, even when the store was
        // already empty.
        if (prefix == null || prefix.isEmpty()) {
            values.clear();
            timestamps.clear();
            unsaved = true;
            return true;
        }
        boolean deleted = false;
        var it = values.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                // Removing through the key-set iterator is allowed while other threads write,
                // because ConcurrentHashMap iterators do not throw
                // ConcurrentModificationException.
                it.remove();
                timestamps.remove(key);
                deleted = true;
            }
        }
        if (deleted) {
            unsaved = true;
        }
        return deleted;
    }

    // =================================================================
    // Persistence
    // =================================================================

    private void saveToDisk() {
        try {
            unsaved = false;
            Properties props = new Properties();
            // Only values are written. Timestamps are not stored, so after a restart each one
            // becomes the file's modification time.
            for (java.util.Map.Entry<String, Double> entry : values.entrySet()) {
                props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
            try (FileOutputStream fos = new FileOutputStream(storeFile)) {
                props.store(fos, "BSL Global Variables");
            }
        } catch (Exception e) {
            unsaved = true;
            System.err.println("⚠️ Failed to save global variables: " + e.getMessage());
        }
    }

    private void loadFromDisk() {
        // No file means a first run, and the store starts empty.
        if (!storeFile.exists()) return;
        try {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(storeFile)) {
                props.load(fis);
            }
            for (String name : props.stringPropertyNames()) {
                try {
                    double val = Double.parseDouble(props.getProperty(name));
                    values.put(name, val);
                    // Every loaded entry gets the same timestamp, taken from the file's
                    // last-modified time in seconds.
                    timestamps.put(name, storeFile.lastModified() / 1000);
                } catch (NumberFormatException e) {
                    // Skip malformed entries
                }
            }
            if (!values.isEmpty()) {
                System.out.println("✅ Loaded " + values.size() + " global variables from disk");
            }
        } catch (Exception e) {
            System.err.println("⚠️ Failed to load global variables: " + e.getMessage());
        }
    }

    /** Get a view of all stored variables (read-only). */
    public Map<String, Double> getAll() {
        // A live view: it shows later changes, and any attempt to write through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(values);
    }

    /** Save pending data to disk. */
    public void shutdown() {
        // Writes only when there are flagged changes.
        if (unsaved) {
            saveToDisk();
        }
    }
}
