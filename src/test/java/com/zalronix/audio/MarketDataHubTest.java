/*
 * Tests that MarketDataHub turns a VOLUME_SPREAD_TIERS message into per-symbol volume tiers, and
 * that a trade volume then maps to bid and ask offsets. They also check that replacing a symbol's
 * tiers notifies registered panels and tier listeners. The hub's state is static and shared, so
 * each test uses its own symbol names.
 */
package com.zalronix.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Volume spread tiers from the broker's VOLUME_SPREAD_TIERS message. */
class MarketDataHubTest {

    private static final String TIERS = "{\"type\":\"VOLUME_SPREAD_TIERS\",\"symbol\":\"HUB_EURUSD\",\"tiers\":["
            + "{\"threshold\":5.0,\"bidOffset\":0.0003,\"askOffset\":0.0004},"
            + "{\"threshold\":1.0,\"bidOffset\":0.0001,\"askOffset\":0.0002}]}";

    @Test
    void offsetsComeFromTheHighestTierTheVolumeReaches() {
        MarketDataHub.applyVolumeSpreadTiers(TIERS);
        // Volume 0.5 is below the lowest threshold of 1.0, so no tier applies and both offsets are
        // zero. At exactly 1.0 the tier applies, so a threshold counts once it is reached. 4.99
        // stays in that tier, and 7.0 reaches the 5.0 tier.
        assertArrayEquals(new double[] {0, 0}, MarketDataHub.spreadFor("HUB_EURUSD", 0.5));
        assertArrayEquals(new double[] {0.0001, 0.0002}, MarketDataHub.spreadFor("HUB_EURUSD", 1.0));
        assertArrayEquals(new double[] {0.0001, 0.0002}, MarketDataHub.getTierOffsets("HUB_EURUSD", 4.99));
        assertArrayEquals(new double[] {0.0003, 0.0004}, MarketDataHub.spreadFor("HUB_EURUSD", 7.0));
        assertEquals(1.0, MarketDataHub.volumeTiers("HUB_EURUSD").get(0).threshold());
        // A symbol that never received tiers also yields zero offsets.
        assertArrayEquals(new double[] {0, 0}, MarketDataHub.spreadFor("HUB_OTHER", 7.0));
    }

    @Test
    void anEmptyTierListClearsTheSymbolAndEveryChangeIsAnnounced() {
        AtomicInteger panelRuns = new AtomicInteger();
        AtomicInteger listenerRuns = new AtomicInteger();
        Runnable panel = panelRuns::incrementAndGet;
        Runnable listener = listenerRuns::incrementAndGet;
        MarketDataHub.register(panel);
        MarketDataHub.addTierListener(listener);
        try {
            MarketDataHub.applyVolumeSpreadTiers(TIERS.replace("HUB_EURUSD", "HUB_GBPUSD"));
            // The empty list is a change too, so panel and listener each run twice: once for the
            // tiers, once for the clearing.
            MarketDataHub.applyVolumeSpreadTiers("{\"type\":\"VOLUME_SPREAD_TIERS\",\"symbol\":\"HUB_GBPUSD\",\"tiers\":[]}");
        } finally {
            // Removed in finally so the callbacks cannot leak into other tests that share the
            // static hub.
            MarketDataHub.unregister(panel);
            MarketDataHub.removeTierListener(listener);
        }
        assertTrue(MarketDataHub.volumeTiers("HUB_GBPUSD").isEmpty());
        assertEquals(2, panelRuns.get());
        assertEquals(2, listenerRuns.get());
    }
}
