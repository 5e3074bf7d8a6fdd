/*
 * Holds a process-wide map from string ids to finite double profit values, using static members
 * only. putAll accepts mixed input and turns numbers and numeric strings into doubles. It stores
 * them, bumps a write counter and timestamp, then hands that call's accepted entries to each
 * registered listener. put stores a single value without notifying anyone, and remove and clear
 * change the map but not the counter or timestamp.
 */
package com.zalronix.platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * ProfitCache
 *
 * Thread-safe in-memory store of id > profit/loss values.
 *
 * Listeners are called synchronously on the thread that calls putAll —
 * callers must wrap UI updates inside Platform.runLater themselves.
 */
public final class ProfitCache {

    private ProfitCache() {}

    private static final ConcurrentHashMap<String, Double> values = new ConcurrentHashMap<>();
    private static final AtomicLong updateCount = new AtomicLong(0);
    /**
     * volatile so that a write on one thread is seen by isFresh on another; 0 means nothing has
     * been stored yet.
     */
    private static volatile long lastUpdateTime = 0;

    /**
     * Copy-on-write lets putAll iterate without locking while listeners are added or removed; a
     * listener added during a call is not run by that call.
     */
    private static final List<Consumer<Map<String, Double>>> listeners = new CopyOnWriteArrayList<>();

    // -------------------------------------------------------------------------
    // Listener management
    // -------------------------------------------------------------------------

    public static void addListener(Consumer<Map<String, Double>> listener) {
        if (listener == null) return;
        // Duplicates by equals are ignored, so registering the same lambda instance twice still
        // gives one call per putAll.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Consumer<Map<String, Double>> listener) {
        if (listener != null) listeners.remove(listener);
    }

    public static int listenerCount() { return listeners.size(); }

    // -------------------------------------------------------------------------
    // Write path
    // -------------------------------------------------------------------------

    public static void putAll(Map<String, ?> updates) {
        if (updates == null || updates.isEmpty()) return;

        Map<String, Double> snapshot = null;
        long added = 0;

        for (Map.Entry<String, ?> entry : updates.entrySet()) {
            String key = entry.getKey();
            Object raw = entry.getValue();
            // Example: {a=1, b="2.5", c="x", d=null} stores a=1.0 and b=2.5, skips c and d, and
            // adds 2 to updateCount.
            if (key == null || key.isEmpty() || raw == null) continue;

            double val;
            if (raw instanceof Number) {
                val = ((Number) raw).doubleValue();
            } else if (raw instanceof String) {
                try {
                    val = Double.parseDouble((String) raw);
                } catch (NumberFormatException nfe) {
                    continue;
                }
            } else {
                continue;
            }

            if (Double.isNaN(val) || Double.isInfinite(val)) continue;

            values.put(key, val);
            added++;
            // The snapshot holds only this call's accepted entries and is built only while
            // listeners exist, so no map is allocated when none are registered.
            if (!listeners.isEmpty()) {
                if (snapshot == null) snapshot = new HashMap<>();
                snapshot.put(key, val);
            }
        }

        if (added > 0) {
            updateCount.addAndGet(added);
            lastUpdateTime = System.currentTimeMillis();
        }

        if (snapshot != null && !snapshot.isEmpty()) {
            for (Consumer<Map<String, Double>> l : listeners) {
                try {
                    // Every listener receives the same map instance; an exception from one is
                    // logged and the rest still run.
                    l.accept(snapshot);
                } catch (Exception ex) {
                    System.err.println("⚠️ ServerProfitCache listener threw: " + ex.getMessage());
                }
            }
        }
    }

    public static void put(String id, double value) {
        if (id == null || id.isEmpty()) return;
        if (Double.isNaN(value) || Double.isInfinite(value)) return;
        values.put(id, value);
        // Unlike putAll, this never notifies listeners.
        updateCount.incrementAndGet();
        lastUpdateTime = System.currentTimeMillis();
    }

    public static void remove(String id) {
        if (id != null) values.remove(id);
    }

    /**
     * Leaves updateCount and lastUpdateTime as they were, so isFresh can stay true with an empty
     * map.
     */
    public static void clear() { values.clear(); }

    // -------------------------------------------------------------------------
    // Read path
    // -------------------------------------------------------------------------

    public static Double getValue(String id) {
        return (id == null || id.isEmpty()) ? null : values.get(id);
    }

    public static Double getValueOf(Object id) {
        if (id == null) return null;
        // Ids are matched through String.valueOf, so Long 42 finds "42" but Double 42.0 looks up
        // "42.0".
        return values.get(String.valueOf(id));
    }

    public static boolean isFresh(long maxAgeMs) {
        if (lastUpdateTime == 0) return false;
        // Inclusive bound: a write exactly maxAgeMs ago still counts, e.g. a value 1000 ms old
        // with maxAgeMs 1000 gives true.
        return (System.currentTimeMillis() - lastUpdateTime) <= maxAgeMs;
    }

    // -------------------------------------------------------------------------
    // Diagnostics
    // -------------------------------------------------------------------------

    public static int size() { return values.size(); }
    public static long getUpdateCount() { return updateCount.get(); }
    public static long getLastUpdateTime() { return lastUpdateTime; }
}
