/*
 * Checks MarginCalculator against symbol settings put into the shared SymbolCache: single-order
 * margin per category, and account totals over a list of trades. Both singletons persist across
 * tests, so each test registers its own MC_ symbol and leverage is reset to 100 before every test.
 */
package com.zalronix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Margin from the symbol cache's settings, as the order dialogs and account bar compute it. */
class MarginCalculatorTest {

    private final MarginCalculator calc = MarginCalculator.getInstance();

    @BeforeEach
    void leverage100() {
        calc.setAccountLeverage(100);
    }

    private static Trade trade(String symbol, String type, double volume, double price, double profit, boolean pending) {
        Trade t = new Trade();
        t.setSymbol(symbol);
        t.setType(type);
        t.setVolume(volume);
        t.setOpenPrice(price);
        t.setProfit(profit);
        t.setPending(pending);
        return t;
    }

    @Test
    void forexMarginUsesTheContractSizeFromTheSymbolsJson() {
        // numbers arrive as Double, as SymbolDataManager passes a symbol's JSON
        SymbolCache.getInstance().updateSymbolSettings("MC_EURUSD",
                Map.of("symbol", "MC_EURUSD", "category", "FOREX", "contractSize", 100000.0, "digits", 5.0));
        // 1 lot × 100000 × 1.1 / leverage 100 = 1100.
        assertEquals(1100.0, calc.calculateRequiredMargin("MC_EURUSD", "BUY", 1.0, 1.1), 1e-9);
    }

    @Test
    void missingSettingsKeepTheDefaultsAndUnknownSymbolsHaveNone() {
        SymbolCache.getInstance().updateSymbolSettings("MC_BARE", Map.of("symbol", "MC_BARE"));
        SymbolCache.SymbolSettings s = SymbolCache.getInstance().getSymbolSettings("MC_BARE");
        assertEquals("FOREX", s.category);
        assertEquals(100000.0, s.contractSize);
        // getSymbolSettings returns null for a symbol never registered. assertEquals on two
        // doubles counts NaN as equal to NaN, so the check below passes only for NaN.
        assertNull(SymbolCache.getInstance().getSymbolSettings("MC_NEVER_LISTED"));
        // no settings: the calculation fails and reports NaN, not a margin of 0
        assertEquals(Double.NaN, calc.calculateRequiredMargin("MC_NEVER_LISTED", "BUY", 1.0, 1.1));
    }

    @Test
    void cryptoLeverageIsCappedAtTen() {
        SymbolCache.getInstance().updateSymbolSettings("MC_BTCUSD", Map.of("category", "CRYPTO", "contractSize", 1.0));
        // 1 × 1 × 50000 / 10 = 5000: the account's leverage of 100 is capped at 10 for CRYPTO.
        assertEquals(5000.0, calc.calculateRequiredMargin("MC_BTCUSD", "BUY", 1.0, 50000.0), 1e-9);
    }

    @Test
    void totalMarginSkipsPendingTradesAndReducesHedges() {
        SymbolCache.getInstance().updateSymbolSettings("MC_GBPUSD", Map.of("category", "FOREX", "contractSize", 100000.0));
        // Each open trade needs 1 × 100000 × 1.0 / 100 = 1000.
        List<Trade> trades = List.of(
                trade("MC_GBPUSD", "BUY", 1.0, 1.0, 50.0, false),
                trade("MC_GBPUSD", "SELL", 1.0, 1.0, -20.0, false),
                trade("MC_GBPUSD", "BUY_LIMIT", 5.0, 1.0, 0.0, true));
        MarginCalculator.MarginInfo info = calc.calculateTotalMargin(trades, 10000.0);
        // 2 x 1000 margin, fully hedged: halved; the pending order adds nothing
        assertEquals(1000.0, info.margin, 1e-9);
        // Floating P/L sums the open trades, 50 − 20 = 30. Equity is balance plus that, 10030, and
        // free margin is equity minus margin, 10030 − 1000 = 9030.
        assertEquals(30.0, info.floatingPL, 1e-9);
        assertEquals(10030.0, info.equity, 1e-9);
        assertEquals(9030.0, info.freeMargin, 1e-9);
    }
}
