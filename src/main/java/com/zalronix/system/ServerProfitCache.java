package com.zalronix.system;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * In-process thread-safe cache of profit values, keyed by position ticket.
 *
 * Safe to read from any thread. Reads never block writes (ConcurrentHashMap).
 */
public final class ServerProfitCache {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private ServerProfitCache() {}

    /** ticket -> latest reported profit. */
    private static final ConcurrentHashMap<String, Double> profits = new ConcurrentHashMap<>();

    // Diagnostics
    private static final AtomicLong totalWrites = new AtomicLong(0);
    /**
     * Volatile so a reader on another thread sees the newest stamp. 0 means nothing was ever
     * written, and isFresh() then returns false.
     */
    private static volatile long lastUpdateMillis = 0;

    // ── Update listeners ─────────────────────────────────────────────────
    // Notified after every update() call that wrote at least one value.
    private static final List<Consumer<Map<String, Double>>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Register a listener called with the map of {ticket -> profit} written
     * by an update() call. Called on whatever thread posted the update.
     * Listeners must be cheap and non-blocking. Safe to call multiple
     * times — duplicate registrations are ignored.
     */
    public static void addUpdateListener(Consumer<Map<String, Double>> listener) {
        if (listener == null) return;
        // Duplicates are found with equals(). Only the same instance is ignored here, and only
        // that instance can be removed later.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Unregister a previously registered listener. Safe no-op if not found.
     */
    public static void removeUpdateListener(Consumer<Map<String, Double>> listener) {
        if (listener != null) listeners.remove(listener);
    }

    public static int listenerCount() {
        return listeners.size();
    }

    /**
     * Bulk update from a parsed payload. Accepted shapes:
     *   { "12345": 1814.79, "12346": -2106.61 }     // Map<String, Number>
     *   { "12345": "1814.79", ... }                 // Map<String, String>
     *
     * Silently ignores unparsable, NaN and infinite values.
     *
     * If at least one value was written AND at least one update listener is
     * registered, the map of written values is delivered to every listener
     * (see {@link #addUpdateListener}).
     */
    public static void update(Map<String, ?> parsed) {
        // A null or empty payload changes nothing: no write, no timestamp, no listener call.
        if (parsed == null || parsed.isEmpty()) return;
        // Lazily allocated only when we actually need to notify listeners.
        Map<String, Double> diff = null;
        long added = 0;
        for (Map.Entry<String, ?> e : parsed.entrySet()) {
            String ticket = e.getKey();
            Object raw    = e.getValue();
            // A null or empty ticket or a null value is skipped. A ticket already cached is
            // overwritten.
            if (ticket == null || ticket.isEmpty() || raw == null) continue;
            double p;
            if (raw instanceof Number) {
                p = ((Number) raw).doubleValue();
            } else if (raw instanceof String) {
                // For example, "1814.79" becomes 1814.79. A text that parses to NaN or infinity is
                // dropped on the next check.
                try { p = Double.parseDouble((String) raw); }
                catch (NumberFormatException ex) { continue; }
            } else {
                continue;
            }
            if (Double.isNaN(p) || Double.isInfinite(p)) continue;
            profits.put(ticket, p);
            added++;
            // Entries are copied into diff only while a listener is registered, so with no
            // listeners nothing extra is allocated.
            if (!listeners.isEmpty()) {
                if (diff == null) diff = new HashMap<>();
                diff.put(ticket, p);
            }
        }
        // The timestamp moves only when something was written. A payload of only invalid values
        // leaves isFresh() as it was.
        if (added > 0) {
            totalWrites.addAndGet(added);
            lastUpdateMillis = System.currentTimeMillis();
        }
        // Fire listeners only after the cache is consistent and timestamps
        // are up to date — listeners observing isFresh() etc. see the
        // latest state.
        if (diff != null && !diff.isEmpty()) {
            // The list iterates over a snapshot, so a listener may add or remove listeners during
            // this loop. Every listener gets the same diff instance.
            for (Consumer<Map<String, Double>> l : listeners) {
                try {
                    // Only Exception is caught. An Error thrown by a listener reaches the caller
                    // of update().
                    l.accept(diff);
                } catch (Exception ex) {
                    // Never let a buggy listener poison the producer thread.
                    System.err.println("⚠️ ServerProfitCache listener threw: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Set/overwrite the profit for a single ticket. NO TTL.
     */
    public static void put(String ticket, double profit) {
        // Unlike update(), this never notifies listeners.
        if (ticket == null || ticket.isEmpty()) return;
        if (Double.isNaN(profit) || Double.isInfinite(profit)) return;
        profits.put(ticket, profit);
        totalWrites.incrementAndGet();
        lastUpdateMillis = System.currentTimeMillis();
    }

    /** Remove a ticket that has been closed. */
    public static void remove(String ticket) {
        // Removing does not touch totalWrites or lastUpdateMillis.
        if (ticket != null) profits.remove(ticket);
    }

    /** Clear everything. */
    public static void clear() {
        // Clearing keeps the timestamp, so isFresh() can still be true on an empty cache.
        profits.clear();
    }

    /**
     * Return the cached profit for a ticket, or null if not known.
     * Never throws.
     */
    public static Double get(String ticket) {
        if (ticket == null || ticket.isEmpty()) return null;
        return profits.get(ticket);
    }

    /** Object-typed convenience for callers holding an ID in an Object slot. */
    public static Double get(Object ticket) {
        if (ticket == null) return null;
        // The ticket is looked up by its text form, e.g. Long 12345 looks up "12345". An empty
        // text never matches, because empty tickets are never stored.
        return profits.get(String.valueOf(ticket));
    }

    /**
     * True if a cache update arrived within the last `maxAgeMs` milliseconds.
     */
    public static boolean isFresh(long maxAgeMs) {
        if (lastUpdateMillis == 0) return false;
        // The bound is inclusive. For example, an update 1000 ms ago with maxAgeMs 1000 counts as
        // fresh.
        return (System.currentTimeMillis() - lastUpdateMillis) <= maxAgeMs;
    }

    /** Number of tickets currently cached (diagnostics / status UI). */
    public static int size() { return profits.size(); }

    /** Total individual ticket writes ever processed (diagnostics). */
    public static long totalWrites() { return totalWrites.get(); }

    /** Millis since epoch of the newest update (0 if never updated). */
    public static long lastUpdateMillis() { return lastUpdateMillis; }
}
