package com.zalronix.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Margin Calculator for Trading
 *
 * Calculates required margin, free margin, and margin level
 * Supports leverage-based calculations and margin call/stop-out detection
 *
 * Features:
 * - Symbol-specific margin calculation
 * - Leverage-based margin requirements
 * - Margin call and stop-out levels
 * - Free margin calculation
 */
public class MarginCalculator {

    private static MarginCalculator instance;
    private final SymbolCache symbolCache;
    private final ProfitCalculator profitCalculator;

    // Account settings
    private double accountBalance = 0.0;
    /**
     * Used as the divisor for every margin calculation and as the upper bound for the per-category
     * caps.
     */
    private int accountLeverage = 100; // Default 1:100
    private double marginCallLevel = 100.0; // Margin call at 100%
    private double stopOutLevel = 50.0; // Stop out at 50%

    /**
     * A concurrent map lets updatePrice be called from several threads without external locking.
     */
    private final Map<String, Double> currentPrices = new ConcurrentHashMap<>();

    /**
     * Private constructor for Singleton pattern
     */
    private MarginCalculator() {
        this.symbolCache = SymbolCache.getInstance();
        this.profitCalculator = ProfitCalculator.getInstance();
        System.out.println("✅ MarginCalculator initialized");
    }

    /**
     * Get singleton instance
     */
    public static synchronized MarginCalculator getInstance() {
        if (instance == null) {
            instance = new MarginCalculator();
        }
        return instance;
    }

    // ============ MARGIN CALCULATION METHODS ============

    /**
     * Calculate required margin for a trade
     *
     * Formula:
     * Margin = (Volume * Contract Size * Price) / Leverage
     *
     * @param symbol Trading symbol
     * @param type Trade type (BUY/SELL)
     * @param volume Trade volume
     * @param price Open price
     * @return Required margin in account currency, or NaN on error
     */
    public double calculateRequiredMargin(String symbol, String type, double volume, double price) {
        try {
            SymbolCache.SymbolSettings settings = symbolCache.getSymbolSettings(symbol);

            System.out.println("💰 Calculating Margin:");
            System.out.println("   Symbol: " + symbol);
            System.out.println("   Type: " + type);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + price);
            System.out.println("   Category: " + settings.category);

            double requiredMargin = 0.0;
            // The category picks both the leverage cap and the branch below. An unknown category
            // gets uncapped account leverage.
            int leverage = getSymbolLeverage(symbol, settings.category);

            // Every branch applies the same formula and differs only in its log output. For
            // example, 1.0 lot at contract size 100000, price 1.1 and leverage 100 needs 1100.
            switch (settings.category) {
                case "FOREX":
                    requiredMargin = calculateForexMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "CRYPTO":
                    requiredMargin = calculateCryptoMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "COMMODITIES":
                    requiredMargin = calculateCFDMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "INDICES":
                    requiredMargin = calculateCFDMargin(volume, price, settings.contractSize, leverage);
                    break;

                case "FUTURES":
                    requiredMargin = calculateFuturesMargin(volume, price, settings.contractSize, leverage);
                    break;

                default:
                    // Fall back to the Forex formula
                    requiredMargin = calculateForexMargin(volume, price, settings.contractSize, leverage);
            }

            System.out.println("   Leverage: 1:" + leverage);
            System.out.println("   ✅ MARGIN: $" + String.format("%.2f", requiredMargin));

            return requiredMargin;

        } catch (Exception e) {
            System.err.println("❌ Error calculating margin: " + e.getMessage());
            e.printStackTrace();
            return Double.NaN;
        }
    }

    /**
     * Calculate margin for Forex pairs
     * Formula: (Volume * Contract Size * Price) / Leverage
     */
    private double calculateForexMargin(double volume, double price, double contractSize, int leverage) {
        // The int leverage is promoted to double, so leverage 0 gives Infinity or NaN rather than
        // an exception. For example, 0.5 × 100000 × 1.2 / 100 = 600.
        double margin = (volume * contractSize * price) / leverage;

        System.out.println("   📊 FOREX Margin:");
        System.out.println("      Contract Size: " + contractSize);
        System.out.println("      Calculation: (" + volume + " * " + contractSize + " * " + price + ") / " + leverage);

        return margin;
    }

    /**
     * Calculate margin for CFDs (Commodities, Indices)
     * Formula: (Volume * Contract Size * Price) / Leverage
     */
    private double calculateCFDMargin(double volume, double price, double contractSize, int leverage) {
        double margin = (volume * contractSize * price) / leverage;

        System.out.println("   📈 CFD Margin:");
        System.out.println("      Contract Size: " + contractSize);

        return margin;
    }

    /**
     * Calculate margin for Cryptocurrency
     * Formula: (Volume * Contract Size * Price) / Leverage
     * Note: Crypto leverage is capped lower in getSymbolLeverage
     */
    private double calculateCryptoMargin(double volume, double price, double contractSize, int leverage) {
        double margin = (volume * price * contractSize) / leverage;

        System.out.println("   ₿ CRYPTO Margin:");
        System.out.println("      Lower Leverage: 1:" + leverage);

        return margin;
    }

    /**
     * Calculate margin for Futures
     * Formula: (Volume * Contract Size * Price) / Leverage
     */
    private double calculateFuturesMargin(double volume, double price, double contractSize, int leverage) {
        double margin = (volume * contractSize * price) / leverage;

        System.out.println("   📅 FUTURES Margin:");
        System.out.println("      Contract Size: " + contractSize);

        return margin;
    }

    /**
     * Get leverage for specific symbol
     * Caps the account leverage per category
     */
    private int getSymbolLeverage(String symbol, String category) {
        switch (category) {
            case "FOREX":
                return accountLeverage; // Use account default
            case "CRYPTO":
                // The lower of the two values wins. An account at 1:500 trades crypto at 1:10,
                // while an account at 1:5 stays at 1:5.
                return Math.min(accountLeverage, 10); // Max 1:10 for crypto
            case "COMMODITIES":
                // The metal check is by symbol prefix and only runs for COMMODITIES, so a null
                // symbol throws here.
                if (symbol.startsWith("XAU") || symbol.startsWith("XAG")) {
                    return Math.min(accountLeverage, 200); // Max 1:200 for metals
                }
                return Math.min(accountLeverage, 100);
            case "INDICES":
                return Math.min(accountLeverage, 100); // Max 1:100 for indices
            case "FUTURES":
                return Math.min(accountLeverage, 50); // Max 1:50 for futures
            default:
                return accountLeverage;
        }
    }

    // ============ TOTAL MARGIN CALCULATION ============

    /**
     * Calculate total margin information for account
     *
     * @param trades List of open trades
     * @param accountBalance Current account balance
     * @return MarginInfo object with all margin details
     */
    public MarginInfo calculateTotalMargin(List<Trade> trades, double accountBalance) {
        // This is the same calculation with no extra equity.
        return calculateTotalMargin(trades, accountBalance, 0.0);
    }

    /**
     * Calculate total margin with equity adjustment
     *
     * @param trades List of open trades
     * @param accountBalance Account balance
     * @param equityAdjustment Additional equity added to balance and floating P/L
     */
    public MarginInfo calculateTotalMargin(List<Trade> trades, double accountBalance, double equityAdjustment) {
        double totalMargin = 0.0;
        double floatingPL = 0.0;

        // Calculate total required margin
        for (Trade trade : trades) {
            // Pending trades add neither margin nor floating P/L.
            if (!trade.isPending()) {
                double tradeMargin = calculateRequiredMargin(
                        trade.getSymbol(),
                        trade.getType(),
                        trade.getVolume(),
                        trade.getOpenPrice()
                        );

                totalMargin += tradeMargin;
                floatingPL += trade.getProfit();
            }
        }

        // Check for hedged positions (reduces margin)
        double hedgedMargin = calculateHedgedMargin(trades);
        // Every reduction factor is at most 1, so the hedged total can only match or undercut the
        // plain sum. The plain sum is kept when no symbol holds both sides.
        if (hedgedMargin < totalMargin) {
            totalMargin = hedgedMargin;
            System.out.println("💡 Hedged margin applied: $" + String.format("%.2f", totalMargin));
        }

        // Calculate equity (balance + floating P/L + adjustments)
        double equity = accountBalance + equityAdjustment + floatingPL;

        // Free margin = equity - used margin
        double freeMargin = equity - totalMargin;

        // Margin level = (equity / used margin) * 100
        double marginLevel = 0.0;
        // The level stays 0 when no margin is used, which avoids division by zero. For example,
        // balance 1000, floating P/L -100 and margin 600 give equity 900, free margin 300 and a
        // level of 150%.
        if (totalMargin > 0) {
            marginLevel = (equity / totalMargin) * 100.0;
        }

        return new MarginInfo(accountBalance, equity, totalMargin, freeMargin, marginLevel, floatingPL);
    }

    /**
     * Calculate margin for hedged positions
     * Hedged positions (opposite directions) use less margin
     */
    private double calculateHedgedMargin(List<Trade> trades) {
        // Group trades by symbol
        Map<String, List<Trade>> tradesBySymbol = trades.stream()
                .filter(t -> !t.isPending())
                .collect(Collectors.groupingBy(Trade::getSymbol));

        double totalHedgedMargin = 0.0;

        for (Map.Entry<String, List<Trade>> entry : tradesBySymbol.entrySet()) {
            List<Trade> symbolTrades = entry.getValue();

            double totalBuyVolume = 0;
            double totalSellVolume = 0;
            double totalMarginForSymbol = 0;

            for (Trade trade : symbolTrades) {
                // Margin is recomputed per trade here, so each trade's margin is calculated and
                // logged a second time.
                double margin = calculateRequiredMargin(
                        trade.getSymbol(),
                        trade.getType(),
                        trade.getVolume(),
                        trade.getOpenPrice()
                        );
                totalMarginForSymbol += margin;

                if ("BUY".equalsIgnoreCase(trade.getType())) {
                    totalBuyVolume += trade.getVolume();
                } else {
                    totalSellVolume += trade.getVolume();
                }
            }

            // If hedged, reduce margin
            double hedgedVolume = Math.min(totalBuyVolume, totalSellVolume);
            if (hedgedVolume > 0) {
                // Reduce margin based on hedged percentage
                double hedgePercentage = hedgedVolume / Math.max(totalBuyVolume, totalSellVolume);
                // hedgePercentage lies in (0, 1], so the factor runs from 1.0 down to 0.5. For
                // example, BUY 2.0 and SELL 1.0 give 1.0 / 2.0 = 0.5, a factor of 0.75 and a 25%
                // cut. BUY 1.0 and SELL 1.0 give the full 50% cut.
                double reductionFactor = 1.0 - (hedgePercentage * 0.5); // Max 50% reduction

                totalMarginForSymbol *= reductionFactor;

                System.out.println("🔄 Hedged position detected: " + entry.getKey());
                System.out.println("   BUY: " + totalBuyVolume + ", SELL: " + totalSellVolume);
                System.out.println("   Margin reduction: " + (hedgePercentage * 50) + "%");
            }

            totalHedgedMargin += totalMarginForSymbol;
        }

        return totalHedgedMargin;
    }

    // ============ MARGIN VALIDATION ============

    /**
     * Check if there's enough margin to open a new trade
     *
     * @param symbol Trading symbol
     * @param type Trade type
     * @param volume Trade volume
     * @param price Entry price
     * @param marginInfo Current margin information
     * @return true if enough margin available
     */
    public boolean canOpenTrade(String symbol, String type, double volume, double price, MarginInfo marginInfo) {
        double requiredMargin = calculateRequiredMargin(symbol, type, volume, price);
        // Equal free margin counts as enough. A failed calculation returns NaN, which never
        // passes.
        boolean canOpen = marginInfo.freeMargin >= requiredMargin;

        System.out.println("❓ Can Open Trade?");
        System.out.println("   Required Margin: $" + String.format("%.2f", requiredMargin));
        System.out.println("   Free Margin: $" + String.format("%.2f", marginInfo.freeMargin));
        System.out.println("   Result: " + (canOpen ? "✅ YES" : "❌ NO - Insufficient margin"));

        return canOpen;
    }

    /**
     * Check if margin call condition is met
     *
     * @param marginInfo Current margin information
     * @return true if margin level is below call level
     */
    public boolean isMarginCall(MarginInfo marginInfo) {
        // Only used margin counts, so an account without open trades never triggers a
        // call. Equality with the call level does not trigger either.
        boolean isCall = marginInfo.marginLevel < marginCallLevel && marginInfo.margin > 0;

        if (isCall) {
            System.out.println("⚠️ MARGIN CALL!");
            System.out.println("   Current Level: " + String.format("%.2f", marginInfo.marginLevel) + "%");
            System.out.println("   Call Level: " + marginCallLevel + "%");
        }

        return isCall;
    }

    /**
     * Check if stop out condition is met
     *
     * @param marginInfo Current margin information
     * @return true if margin level is below stop out level
     */
    public boolean isStopOut(MarginInfo marginInfo) {
        // With the default levels (100 and 50), every stop-out state is also a margin-call state.
        boolean isStopOut = marginInfo.marginLevel < stopOutLevel && marginInfo.margin > 0;

        if (isStopOut) {
            System.out.println("🛑 STOP OUT!");
            System.out.println("   Current Level: " + String.format("%.2f", marginInfo.marginLevel) + "%");
            System.out.println("   Stop Out Level: " + stopOutLevel + "%");
        }

        return isStopOut;
    }

    // ============ CONFIGURATION ============

    public void setAccountBalance(double balance) {
        this.accountBalance = balance;
    }

    /**
     * There is no range check, and the value is used directly as the divisor in every margin
     * formula.
     */
    public void setAccountLeverage(int leverage) {
        this.accountLeverage = leverage;
        System.out.println("✅ Account leverage set to 1:" + leverage);
    }

    public void setMarginCallLevel(double level) {
        this.marginCallLevel = level;
        System.out.println("✅ Margin call level set to " + level + "%");
    }

    public void setStopOutLevel(double level) {
        this.stopOutLevel = level;
        System.out.println("✅ Stop out level set to " + level + "%");
    }

    public int getAccountLeverage() {
        return accountLeverage;
    }

    public double getMarginCallLevel() {
        return marginCallLevel;
    }

    public double getStopOutLevel() {
        return stopOutLevel;
    }

    public void updatePrice(String symbol, double price) {
        currentPrices.put(symbol, price);
    }

    /**
     * This resets prices and balance only. Leverage, margin-call and stop-out levels keep their
     * values.
     */
    public void clear() {
        currentPrices.clear();
        accountBalance = 0.0;
        System.out.println("🗑️ Margin calculator cleared");
    }

    // ============ INNER CLASS ============

    /**
     * Margin information for account
     */
    public static class MarginInfo {
        /**
         * An immutable snapshot. A marginLevel of 0 means no margin is in use, not an empty
         * account.
         */
        public final double balance;        // Account balance
        public final double equity;         // Balance + floating P/L
        public final double margin;         // Used margin
        public final double freeMargin;     // Equity - margin
        public final double marginLevel;    // (Equity / Margin) * 100
        public final double floatingPL;     // Floating profit/loss

        public MarginInfo(double balance, double equity, double margin,
                         double freeMargin, double marginLevel, double floatingPL) {
            this.balance = balance;
            this.equity = equity;
            this.margin = margin;
            this.freeMargin = freeMargin;
            this.marginLevel = marginLevel;
            this.floatingPL = floatingPL;
        }

        @Override
        public String toString() {
            return String.format(
                "MarginInfo{balance=%.2f, equity=%.2f, margin=%.2f, free=%.2f, level=%.2f%%, P/L=%.2f}",
                balance, equity, margin, freeMargin, marginLevel, floatingPL
            );
        }
    }
}
