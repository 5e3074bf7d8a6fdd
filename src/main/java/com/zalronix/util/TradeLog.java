/*
 * Forwards each static call to one shared JournalManager instance, so callers can record journal
 * events without holding a reference themselves. Most methods pass their arguments straight to a
 * single JournalManager event method. logTrade chains two of these calls, and the price and margin
 * methods build a formatted message before passing it on with a category. The class keeps no state
 * of its own beyond that shared reference.
 */
package com.zalronix.util;

import com.zalronix.model.Trade;
import com.zalronix.sound.JournalManager;

/**
 * TradeLog - static wrapper around JournalManager.
 * 
 * It simply redirects all calls to JournalManager.
 */
public class TradeLog {
    
    /**
     * Obtained once when the class is initialised, so the first use of any method here triggers
     * JournalManager.getInstance().
     */
    private static final JournalManager logger = JournalManager.getInstance();
    
    // ==================== System Methods ====================
    
    public static void clearLog() {
        // Records a system-started event.
        logger.logSystemStarted();
    }
    
    public static void clearErrors() {
        // Records a system-shutdown event.
        logger.logSystemShutdown();
    }
    
    // ==================== Connection Methods ====================
    
    public static void logConnectionError(String server) {
        // A null server is replaced with the label "broker server" and recorded as a connected
        // event.
        logger.logConnected(server != null ? server : "broker server");
    }
    
    public static void flushLog() {
        logger.logDisconnected();
    }
    
    public static void flush() {
        logger.logReconnecting();
    }
    
    // ==================== General Logging ====================
    
    public static void logInfo(String message) {
        logger.logLoginSuccess(message);
    }
    
    public static void logError(String error) {
        // Null text becomes "Unknown error" before it is recorded as a failed login.
        logger.logLoginFailed(error != null ? error : "Unknown error");
    }
    
    public static void closeLog() {
        logger.logLoggedOut();
    }
    
    // ==================== Order Methods ====================
    
    public static void logOrder(String orderType, String symbol, double price, double volume) {
        logger.logOrderSent(orderType, symbol, price, volume);
    }
    
    public static void logTicket(String ticketId) {
        logger.logOrderAccepted(ticketId);
    }
    
    public static void logTicketPrice(String ticketId, double price) {
        logger.logOrderFilled(ticketId, price);
    }
    
    public static void logWarning(String warning) {
        logger.logOrderRejected(warning);
    }
    
    public static void logValue(String symbol, double value) {
        logger.logOrderClosed(symbol, value);
    }
    
    public static void logTrade(Trade trade) {
        // A null trade is ignored. Otherwise the ticket is recorded as accepted and then as filled
        // at the open price, in that order.
        if (trade == null) return;
        logTicket(trade.getTicket());
        logTicketPrice(trade.getTicket(), trade.getOpenPrice());
    }
    
    // ==================== Additional Methods ====================
    
    public static void openLog() {
        logger.logNotEnoughMoney();
    }
    
    public static void rotateLog() {
        logger.logInvalidStops();
    }
    
    public static void resetLog() {
        logger.logMarketClosed();
    }
    
    public static void archiveLog() {
        logger.logTradeContextBusy();
    }
    
    // ==================== Custom Methods ====================
    
    /**
     * Log price update
     */
    public static void logPriceUpdate(String symbol, double bid, double ask) {
        // Bid and ask are printed with five decimals under the PRICE category, e.g. 1.1 and
        // 1.10002 give "1.10000 / 1.10002".
        logger.logInfo("PRICE", String.format("%s price update: %.5f / %.5f", symbol, bid, ask));
    }
    
    /**
     * Log custom message
     */
    public static void logMessage(String category, String message) {
        logger.logInfo(category, message);
    }
    
    /**
     * Log warning
     */
    public static void logWarn(String category, String message) {
        logger.logWarn(category, message);
    }
    
    /**
     * Log critical error
     */
    public static void logCritical(String category, String message) {
        logger.logError(category, message);
    }
    
    // ==================== Risk Management ====================
    
    /**
     * Log margin call
     */
    public static void logMarginCall(String account, double marginLevel) {
        // The %.2f%% pattern prints the level with two decimals and a literal percent sign, e.g.
        // 85.5 becomes "85.50%".
        logger.logWarn("MARGIN", String.format("🟠 MARGIN CALL - Account %s, Margin Level: %.2f%%", 
                account, marginLevel));
    }
    
    /**
     * Log stop out
     */
    public static void logStopOut(String account, double marginLevel) {
        // Uses the same layout as the margin call, but is recorded at error level rather than
        // warning level.
        logger.logError("MARGIN", String.format("🔴 STOP OUT - Account %s, Margin Level: %.2f%% - Liquidating positions!", 
                account, marginLevel));
    }
    
    /**
     * Log automatic position closure
     */
    public static void logAutoClosed(String orderNumber, String symbol, double profit) {
        // Recorded at warning level under MARGIN. Profit is shown with two decimals, e.g. -12.5
        // prints as -12.50.
        logger.logWarn("MARGIN", String.format("Position #%s (%s, profit %.2f) auto-closed due to insufficient margin", 
                orderNumber, symbol, profit));
    }
}
