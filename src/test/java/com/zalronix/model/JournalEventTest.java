/*
 * Checks what JournalEvent's factory methods produce: the level each kind of event gets, its
 * category, its message text and the line toString writes.
 */
package com.zalronix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The journal's levels, categories and lines, which the Journal tab colours and filters by. */
class JournalEventTest {

    @Test
    void failuresAreErrorsAndNoticesAreWarnings() {
        assertEquals("ERROR", JournalEvent.orderRejected("no money").getLevel());
        assertEquals("ERROR", JournalEvent.connectionFailed("srv", "timeout").getLevel());
        assertEquals("WARN", JournalEvent.disconnected().getLevel());
        assertEquals("WARN", JournalEvent.requoteReceived("EURUSD", 1.1, 1.2).getLevel());
        assertEquals("INFO", JournalEvent.orderAccepted("42").getLevel());
    }

    @Test
    void successDecidesTheLevelOfCompileAndCloseAllLines() {
        // For bslCompiled the success flag alone picks INFO or ERROR, and the count appears in the
        // message. closeAllCompleted is INFO for (2, 0) but WARN once its second count is nonzero.
        assertEquals("INFO", JournalEvent.bslCompiled("a.bsl", true, 0).getLevel());
        JournalEvent failed = JournalEvent.bslCompiled("a.bsl", false, 3);
        assertEquals("ERROR", failed.getLevel());
        assertEquals("a.bsl compiled with 3 error(s)", failed.getMessage());
        assertEquals("INFO", JournalEvent.closeAllCompleted(2, 0).getLevel());
        assertEquals("WARN", JournalEvent.closeAllCompleted(1, 1).getLevel());
    }

    @Test
    void tradeLinesCarryCategoryAndFormattedNumbers() {
        JournalEvent e = JournalEvent.orderSent("BUY", "EURUSD", 0.1, 1.1);
        assertEquals("TRADE", e.getCategory());
        // Volume is written with two decimals and price with five: 0.1 → 0.10, 1.1 → 1.10000.
        assertEquals("Order sent: BUY 0.10 EURUSD at 1.10000", e.getMessage());
        assertEquals("EXPERT", JournalEvent.robotStarted("MA", "EURUSD").getCategory());
    }

    @Test
    void theFileLineHoldsTimeLevelCategoryAndMessage() {
        JournalEvent e = JournalEvent.warn("SYSTEM", "low disk");
        String line = e.toString();
        assertTrue(line.startsWith(e.getFormattedTimestamp()));
        // The line is the timestamp, then level, category and message separated by two spaces. The
        // timestamp pattern is year.month.day hours:minutes:seconds.milliseconds.
        assertTrue(line.endsWith("WARN  SYSTEM  low disk"), line);
        assertTrue(e.getFormattedTimestamp().matches("\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
    }
}
