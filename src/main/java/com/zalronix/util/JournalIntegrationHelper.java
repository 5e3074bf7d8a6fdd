package com.zalronix.util;

import com.zalronix.model.Trade;
import com.zalronix.sound.JournalManager;

/**
 * Helper class untuk mengintegrasikan journal logging
 * ke seluruh komponen aplikasi
 */
public class JournalIntegrationHelper {
    
    /**
     * Fetched once at class initialization. If getInstance() throws, the class fails to initialize
     * and every later call here fails too.
     */
    private static final JournalManager journal = JournalManager.getInstance();
    
    // ========== CONNECTION EVENTS ==========
    
    public static void logPlatformStartup() {
        journal.logSystemStarted();
    }
    
    public static void logPlatformShutdown() {
        journal.logSystemShutdown();
    }
    
    public static void logConnectionEstablished(String server) {
        // A null server is replaced by a generic label. Other methods pass null values on to the
        // journal unchanged.
        journal.logConnected(server != null ? server : "broker server");
    }
    
    public static void logConnectionLost() {
        journal.logDisconnected();
    }
    
    public static void logReconnecting() {
        journal.logReconnecting();
    }
    
    // ========== ACCOUNT EVENTS ==========
    
    public static void logLoginSuccess(String account) {
        journal.logLoginSuccess(account);
    }
    
    public static void logLoginFailed(String reason) {
        // A null reason is replaced with "Unknown error" so the entry always has text.
        journal.logLoginFailed(reason != null ? reason : "Unknown error");
    }
    
    public static void logLogout() {
        journal.logLoggedOut();
    }
    
    // ========== ORDER EVENTS ==========
    
    public static void logOrderSent(String symbol, String orderType, double volume, double price) {
        journal.logOrderSent(orderType, symbol, volume, price);
    }
    
    public static void logOrderAccepted(String ticket) {
        journal.logOrderAccepted(ticket);
    }
    
    public static void logOrderFilled(String ticket, double price) {
        journal.logOrderFilled(ticket, price);
    }
    
    public static void logOrderRejected(String ticket) {
        journal.logOrderRejected(ticket);
    }
    
    public static void logTradeClosed(String ticket, double profit) {
        journal.logOrderClosed(ticket, profit);
    }
    
    // ========== TRADING COMPONENTS INTEGRATION ==========
    
    /**
     * Log trade opened event
     */
    public static void logTradeOpened(Trade trade) {
        if (trade == null) return;
        
        // An opened trade is journaled as two entries, accepted then filled, both with the same
        // ticket.
        logOrderAccepted(trade.getTicket());
        logOrderFilled(trade.getTicket(), trade.getOpenPrice());
    }
    
    // ========== ERROR EVENTS ==========
    
    public static void logNotEnoughMoney() {
        journal.logNotEnoughMoney();
    }
    
    public static void logInvalidStops() {
        journal.logInvalidStops();
    }
    
    public static void logMarketClosed() {
        journal.logMarketClosed();
    }
    
    public static void logTradeContextBusy() {
        journal.logTradeContextBusy();
    }
    
    // ========== PRICE UPDATES ==========
    
    public static void logPriceUpdateSignificant(String symbol, double bid, double ask) {
        // Five decimals, e.g. bid 1.2 prints as "1.20000". A null symbol prints as "null".
        String message = String.format("%s price update: %.5f / %.5f", symbol, bid, ask);
        journal.logInfo("PRICE", message);
    }
    
    // ========== GENERIC LOGGING ==========
    
    public static void logInfo(String category, String message) {
        journal.logInfo(category, message);
    }
    
    public static void logWarn(String category, String message) {
        journal.logWarn(category, message);
    }
    
    public static void logError(String category, String message) {
        journal.logError(category, message);
    }
    
    // ========== MARGIN CALL & STOP OUT INTEGRATION ==========
    
    /**
     * Log Margin Call warning
     * @param accountNumber Account number
     * @param marginLevel Margin level when warning occurs (warning level)
     */
    public static void logMarginCall(String accountNumber, double marginLevel) {
        // marginLevel is printed as a percentage, e.g. 85.5 becomes "85.50%". This is a warning,
        // while stop out below is logged as an error.
        journal.logWarn("MARGIN", String.format(
            "🟠 MARGIN CALL - Account %s, Margin Level: %.2f%%", 
            accountNumber, marginLevel));
    }
    
    /**
     * Log Stop Out - positions will be liquidated
     * @param accountNumber Account number
     * @param marginLevel Current margin level that triggered stop out
     */
    public static void logStopOut(String accountNumber, double marginLevel) {
        journal.logError("MARGIN", String.format(
            "🔴 STOP OUT - Account %s, Margin Level: %.2f%% - Liquidating positions!", 
            accountNumber, marginLevel));
    }
    
    /**
     * Log position auto-closed due to margin issues
     * @param ticket Position ticket
     * @param symbol Position symbol
     * @param lots Position size
     */
    public static void logPositionLiquidated(String ticket, String symbol, double lots) {
        // Lots print with two decimals, e.g. 0.1 becomes "0.10 lots".
        journal.logWarn("MARGIN", String.format(
            "Position #%s (%s %.2f lots) auto-closed due to insufficient margin", 
            ticket, symbol, lots));
    }
}
