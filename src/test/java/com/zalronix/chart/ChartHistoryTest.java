/*
 * Tests for the local candle history: saving candles to disk and reading them back, appending to
 * the history, building candles from live ticks, and joining seed candles with tick-built ones in
 * the chart data manager. Some tests build a new LocalHistoryCache through its private
 * constructor, so its memory starts empty and only the file on disk can answer. Others use the
 * shared instance, so each first clears its own symbol and timeframe. Each test uses its own
 * symbol name, so the tests do not share cached candles.
 */
package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.history.HistorySyncService;
import com.zalronix.chart.history.LocalHistoryCache;
import com.zalronix.chart.history.LocalHistoryCache.CandleData;
import com.zalronix.chart.manager.ChartDataManager;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local candle history: the cache the charts load from, and ticks forming candles. */
class ChartHistoryTest {

    /**
     * Runs once before any test, so the cache's base path is under the temporary directory and not
     * the real home.
     */
    @BeforeAll
    static void privateHome() throws Exception {
        // The cache lives under the user's home; keep it out of the real one.
        System.setProperty("user.home", Files.createTempDirectory("bstrader-home").toString());
    }

    @Test
    void savedCandlesAreReadBackFromTheFile() throws Exception {
        // The private no-argument constructor gives an instance that does not share memory with
        // the shared instance or with the other instances this test makes.
        Constructor<LocalHistoryCache> fresh = LocalHistoryCache.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        LocalHistoryCache cache = fresh.newInstance();
        // Clearing first removes a file left by an earlier run, so the read below sees only the
        // two candles saved here.
        cache.clearCache("TESTFILE", "M15");
        cache.saveToCache("TESTFILE", "M15", List.of(
                new CandleData(900, 1.1, 1.3, 1.0, 1.2, 42),
                new CandleData(1800, 1.2, 1.4, 1.1, 1.35, 43)));

        // A cache with an empty memory, as after a restart, reads the file.
        List<CandleData> read = fresh.newInstance().loadFromCache("TESTFILE", "M15");
        // The second candle's time and close and the first candle's volume come back as saved,
        // which shows that order and every field survive the file.
        assertEquals(2, read.size());
        assertEquals(1800, read.get(1).getTime());
        assertEquals(1.35, read.get(1).getClose(), 1e-12);
        assertEquals(42, read.get(0).getVolume());
    }

    @Test
    void aTruncatedFileLoadsAsNoCandles() throws Exception {
        Constructor<LocalHistoryCache> fresh = LocalHistoryCache.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        LocalHistoryCache cache = fresh.newInstance();
        cache.saveToCache("TESTCUT", "M15", List.of(
                new CandleData(900, 1.1, 1.3, 1.0, 1.2, 42),
                new CandleData(1800, 1.2, 1.4, 1.1, 1.35, 43)));
        // As after a stop in the middle of rewriting the file
        Path file = cache.getBasePath().resolve("TESTCUT_M15.bin");
        // Cutting 10 bytes from the end leaves a file shorter than the one the cache wrote.
        byte[] bytes = Files.readAllBytes(file);
        Files.write(file, Arrays.copyOf(bytes, bytes.length - 10));

        // A new instance must read the file; the assertion requires that a damaged file gives an
        // empty list, not some of the candles.
        assertTrue(fresh.newInstance().loadFromCache("TESTCUT", "M15").isEmpty());
    }

    @Test
    void appendKeepsOnlyNewerCandlesAndReplacesTheLastOne() {
        LocalHistoryCache cache = LocalHistoryCache.getInstance();
        cache.clearCache("TESTAPPEND", "H1");
        cache.saveToCache("TESTAPPEND", "H1", List.of(
                new CandleData(3600, 1, 2, 0.5, 1.5, 10),
                new CandleData(7200, 1.5, 2.5, 1, 2, 11)));
        // Against the saved times 3600 and 7200, the appended 3600 is older than the last candle
        // and is dropped, 7200 equals the last time and replaces it, and 10800 is added.
        cache.appendToCache("TESTAPPEND", "H1", List.of(
                new CandleData(3600, 9, 9, 9, 9, 9),
                new CandleData(7200, 1.5, 3, 1, 2.8, 12),
                new CandleData(10800, 2.8, 3, 2.5, 2.9, 13)));

        List<CandleData> candles = cache.loadFromCache("TESTAPPEND", "H1");
        assertEquals(3, candles.size());
        // The first candle keeps its close of 1.5, not 9, because the older appended candle was
        // dropped.
        assertEquals(1.5, candles.get(0).getClose(), 1e-12);
        // The close is now 2.8, not 2, because the appended candle with the same time replaced the
        // last one.
        assertEquals(2.8, candles.get(1).getClose(), 1e-12);
        assertEquals(10800, candles.get(2).getTime());
        // The last candle time follows the append.
        assertEquals(10800, cache.getLastCandleTime("TESTAPPEND", "H1"));
    }

    @Test
    void ticksUpdateTheCandleOfTheirPeriodAndOpenTheNext() {
        LocalHistoryCache cache = LocalHistoryCache.getInstance();
        cache.clearCache("TESTTICKS", "M5");
        // This rounds the time down to a multiple of 300 seconds, the length of an M5 candle;
        // 1_700_000_100 is already a multiple, so start is 1_700_000_100.
        long start = 1_700_000_100L - 1_700_000_100L % 300;
        cache.saveToCache("TESTTICKS", "M5", List.of(new CandleData(start, 1.0, 1.0, 1.0, 1.0, 1)));
        HistorySyncService sync = HistorySyncService.getInstance();

        // With bid 1.2 and ask 1.4 the candle's close and high become 1.3, the middle of the two,
        // and the tick raises the volume from 1 to 2.
        sync.onLiveTick("TESTTICKS", "M5", 1.2, 1.4, start + 100);
        List<CandleData> candles = cache.getCandlesFromMemory("TESTTICKS", "M5");
        assertEquals(1, candles.size());
        assertEquals(1.3, candles.get(0).getClose(), 1e-12);
        assertEquals(1.3, candles.get(0).getHigh(), 1e-12);
        assertEquals(2, candles.get(0).getVolume());

        // start + 305 is in the period that begins at start + 300, so this tick opens a second
        // candle with open 0.8 and volume 1.
        sync.onLiveTick("TESTTICKS", "M5", 0.8, 0.8, start + 305);
        candles = cache.getCandlesFromMemory("TESTTICKS", "M5");
        assertEquals(2, candles.size());
        assertEquals(start + 300, candles.get(1).getTime());
        assertEquals(0.8, candles.get(1).getOpen(), 1e-12);
        assertEquals(1, candles.get(1).getVolume());

        // A tick of an earlier period than the last candle is ignored.
        sync.onLiveTick("TESTTICKS", "M5", 5, 5, start - 10);
        // The count stays at 2.
        assertEquals(2, cache.getCandlesFromMemory("TESTTICKS", "M5").size());
    }

    @Test
    void seedCandlesComeBeforeTheCandlesTicksClosed() {
        ChartDataManager data = ChartDataManager.getInstance();
        // The ticks start ten minutes ago. They are 61 seconds apart, so each one falls in a
        // different minute and starts a new M1 candle.
        long start = System.currentTimeMillis() - 10 * 60_000;
        for (int i = 0; i < 3; i++) data.onPriceUpdate("TESTSEED", 1.1, 1.1002, start + i * 61_000);

        List<OhlcData> candles = data.getAllCandles("TESTSEED", "M1", 500);
        // The expected count covers both the seed candles and the candles the three ticks formed.
        assertEquals(101, candles.size());
        // Each candle must be strictly later than the one before it, so seeds and tick candles do
        // not overlap in time or appear out of order.
        for (int i = 1; i < candles.size(); i++) {
            assertTrue(candles.get(i - 1).getTime().isBefore(candles.get(i).getTime()), "in time order at " + i);
        }
    }
}
