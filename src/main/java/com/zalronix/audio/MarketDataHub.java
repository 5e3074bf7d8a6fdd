package com.zalronix.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Volume spread tiers per symbol, as the broker sends them in VOLUME_SPREAD_TIERS:
 * <pre>{"type":"VOLUME_SPREAD_TIERS","symbol":"EURUSD",
 *  "tiers":[{"threshold":1.0,"bidOffset":0.00002,"askOffset":0.00003}, ...]}</pre>
 * An order of a given volume is quoted at the raw bid minus, and the raw ask plus, the offsets of
 * the highest tier whose threshold the volume reaches; below the first tier there are no offsets.
 * Registered panels and tier listeners run (on the caller's thread) whenever tiers change.
 */
public final class MarketDataHub {

    /** From {@code threshold} lots on, the bid is lowered by bidOffset and the ask raised by askOffset. */
    public record VolumeTier(double threshold, double bidOffset, double askOffset) {
    }

    private static final Map<String, List<VolumeTier>> tiersBySymbol = new ConcurrentHashMap<>();
    private static final List<Runnable> panels = new CopyOnWriteArrayList<>();
    private static final List<Runnable> tierListeners = new CopyOnWriteArrayList<>();

    private MarketDataHub() {
    }

    public static void register(Runnable panelRefresher) {
        panels.add(panelRefresher);
    }

    public static void unregister(Runnable panelRefresher) {
        panels.remove(panelRefresher);
    }

    public static void addTierListener(Runnable listener) {
        tierListeners.add(listener);
    }

    public static void removeTierListener(Runnable listener) {
        tierListeners.remove(listener);
    }

    /** The symbol's tiers by ascending threshold; empty when it has none. */
    public static List<VolumeTier> volumeTiers(String symbol) {
        List<VolumeTier> tiers = symbol == null ? null : tiersBySymbol.get(symbol);
        return tiers == null ? Collections.emptyList() : tiers;
    }

    /** {bidOffset, askOffset} for an order of {@code volume} lots; {0, 0} below the first tier. */
    public static double[] spreadFor(String symbol, double volume) {
        double[] offsets = {0.0, 0.0};
        for (VolumeTier tier : volumeTiers(symbol)) {
            // The same 1e-9 slack as the DOM's tier rows, so 0.1 + 0.2 lots still reaches a 0.3 tier.
            if (volume + 1e-9 >= tier.threshold()) {
                offsets[0] = tier.bidOffset();
                offsets[1] = tier.askOffset();
            }
        }
        return offsets;
    }

    public static double[] getTierOffsets(String symbol, double volume) {
        return spreadFor(symbol, volume);
    }

    /** Takes the tiers of a VOLUME_SPREAD_TIERS message; an empty list clears the symbol's tiers. */
    public static void applyVolumeSpreadTiers(String message) {
        JSONObject json = new JSONObject(message);
        String symbol = json.optString("symbol", "");
        if (symbol.isEmpty()) return;
        List<VolumeTier> tiers = new ArrayList<>();
        JSONArray array = json.optJSONArray("tiers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject t = array.getJSONObject(i);
                tiers.add(new VolumeTier(t.optDouble("threshold", 0.0),
                        t.optDouble("bidOffset", 0.0), t.optDouble("askOffset", 0.0)));
            }
        }
        tiers.sort(Comparator.comparingDouble(VolumeTier::threshold));
        if (tiers.isEmpty()) {
            tiersBySymbol.remove(symbol);
        } else {
            tiersBySymbol.put(symbol, Collections.unmodifiableList(tiers));
        }
        for (Runnable panel : panels) panel.run();
        for (Runnable listener : tierListeners) listener.run();
    }
}
