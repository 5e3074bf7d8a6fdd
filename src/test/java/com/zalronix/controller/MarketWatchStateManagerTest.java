/*
 * Tests MarketWatchStateManager's save and load against the real instance state file. Each test
 * first keeps the existing file aside, and the after-each step puts it back or deletes it. One
 * test saves and reloads symbols, folder, last prices and column flags. The others write raw JSON
 * to show that a stateVersion of 1 gets the default column flags and that a null symbol list loads
 * as null.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.instance.InstanceProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The market watch's symbols, prices and columns survive a restart. */
class MarketWatchStateManagerTest {

    private Path stateFile;
    private byte[] saved;

    @BeforeEach
    void keepExistingState() throws Exception {
        stateFile = InstanceProfile.getInstanceDir().resolve("marketwatch_state.json");
        // null records that no file existed, so the cleanup deletes whatever the test wrote.
        saved = Files.exists(stateFile) ? Files.readAllBytes(stateFile) : null;
    }

    @AfterEach
    void restoreExistingState() throws Exception {
        if (saved != null) Files.write(stateFile, saved);
        else Files.deleteIfExists(stateFile);
    }

    @Test
    void savedStateIsRestored() {
        MarketWatchStateManager.MarketWatchState state =
                new MarketWatchStateManager.MarketWatchState(List.of("EURUSD", "XAUUSD"), "Metals");
        // A symbol's last prices are a five-value array, compared element by element after
        // loading.
        state.lastPrices.put("EURUSD", new double[] {1.1, 1.1002, 1.12, 1.09, 20});
        state.spreadColumnVisible = true;
        state.highLowColumnVisible = false;
        state.timeColumnVisible = true;

        assertTrue(MarketWatchStateManager.saveState(state));
        MarketWatchStateManager.MarketWatchState loaded = MarketWatchStateManager.loadState();

        assertEquals(List.of("EURUSD", "XAUUSD"), loaded.symbols);
        assertEquals("Metals", loaded.lastFolder);
        assertArrayEquals(new double[] {1.1, 1.1002, 1.12, 1.09, 20}, loaded.lastPrices.get("EURUSD"));
        assertTrue(loaded.spreadColumnVisible);
        assertFalse(loaded.highLowColumnVisible);
        assertTrue(loaded.timeColumnVisible);
    }

    @Test
    void stateOfAnOlderVersionGetsTheDefaultColumns() throws Exception {
        // The file asks for spread and time shown and high/low hidden; version 1 must come back
        // with the opposite, which are the defaults.
        Files.writeString(stateFile, "{\"stateVersion\":1,\"symbols\":[\"EURUSD\"],"
                + "\"spreadColumnVisible\":true,\"highLowColumnVisible\":false,\"timeColumnVisible\":true}",
                StandardCharsets.UTF_8);

        MarketWatchStateManager.MarketWatchState loaded = MarketWatchStateManager.loadState();

        assertEquals(List.of("EURUSD"), loaded.symbols);
        assertFalse(loaded.spreadColumnVisible);
        assertTrue(loaded.highLowColumnVisible);
        assertFalse(loaded.timeColumnVisible);
    }

    @Test
    void stateWithoutSymbolsIsNoState() throws Exception {
        // With symbols null, loadState returns null even though a folder is present.
        Files.writeString(stateFile, "{\"symbols\":null,\"lastFolder\":\"Metals\"}", StandardCharsets.UTF_8);
        assertNull(MarketWatchStateManager.loadState());
    }
}
