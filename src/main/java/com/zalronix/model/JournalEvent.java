/*
 * Builds immutable journal lines. The constructor stamps the local time at creation, and toString
 * joins timestamp, level, category and message into one line. The static factories fix the level
 * and category for each kind of event and compose the message text. They format prices to five
 * decimals and volumes to two through price and lots, both with Locale.US. A few factories pick
 * the level from their arguments instead of fixing it. Nothing here stores, sends or filters
 * events.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * One line of the platform journal: when, how severe (INFO, WARN or ERROR), which subsystem
 * (category) and what happened. The static factories build the standard lines the platform writes.
 */
public class JournalEvent {

    /**
     * Levels are plain strings. The constructor accepts any text, so a level outside these three
     * is kept as given.
     */
    public static final String INFO = "INFO";
    public static final String WARN = "WARN";
    public static final String ERROR = "ERROR";

    /**
     * The pattern gives a four-digit year, dotted month and day, a 24-hour clock (HH) and
     * milliseconds. DateTimeFormatter is immutable, so one shared instance serves every event and
     * thread.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss.SSS");

    /**
     * All fields are final, so an event cannot change after construction.
     */
    private final LocalDateTime timestamp;
    private final String level;
    private final String category;
    private final String message;

    public JournalEvent(String level, String category, String message) {
        // now() reads the default clock and time zone at construction. An event built early and
        // logged later shows its creation time.
        this.timestamp = LocalDateTime.now();
        this.level = level;
        this.category = category;
        this.message = message;
    }

    public LocalDateTime getTimestamp() { return timestamp; }
    public String getLevel() { return level; }
    public String getCategory() { return category; }
    public String getMessage() { return message; }

    public String getFormattedTimestamp() {
        return timestamp.format(TIMESTAMP_FORMAT);
    }

    /** The line as written to the log file, e.g. "2025.01.02 10:00:00.000  INFO  TRADE  order #1 accepted". */
    @Override
    public String toString() {
        // Two spaces separate the parts. A null category or message prints as "null" through
        // string concatenation.
        return getFormattedTimestamp() + "  " + level + "  " + category + "  " + message;
    }

    /**
     * Locale.US gives a dot as decimal separator whatever the default locale is. price(1.1) gives
     * "1.10000", and price(1.234567) rounds to "1.23457".
     */
    private static String price(double value) {
        return String.format(Locale.US, "%.5f", value);
    }

    /**
     * Rounds to two decimals: lots(1.5) gives "1.50" and lots(0.1) gives "0.10".
     */
    private static String lots(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // ===== GENERIC =====

    public static JournalEvent info(String source, String message) { return new JournalEvent(INFO, source, message); }
    /**
     * Like info, warn and error put the source argument in the category and take the message
     * unchanged.
     */
    public static JournalEvent warn(String source, String message) { return new JournalEvent(WARN, source, message); }
    public static JournalEvent error(String source, String message) { return new JournalEvent(ERROR, source, message); }

    // ===== SYSTEM / CONNECTION / ACCOUNT =====

    public static JournalEvent systemStarted() { return info("SYSTEM", "Platform started"); }
    public static JournalEvent systemShutdown() { return info("SYSTEM", "Platform shutdown"); }
    public static JournalEvent connected(String server) { return info("NETWORK", "Connected to " + server); }
    /**
     * A lost connection is logged at WARN, while connectionFailed is logged at ERROR.
     */
    public static JournalEvent disconnected() { return warn("NETWORK", "Connection lost"); }
    public static JournalEvent reconnecting() { return info("NETWORK", "Reconnecting..."); }
    public static JournalEvent connectionFailed(String server, String error) { return error("NETWORK", "Connection to " + server + " failed: " + error); }
    public static JournalEvent webSocketConnected() { return info("NETWORK", "WebSocket connected"); }
    public static JournalEvent webSocketDisconnected(String reason) { return warn("NETWORK", "WebSocket disconnected: " + reason); }
    public static JournalEvent webSocketError(String error) { return error("NETWORK", "WebSocket error: " + error); }
    /**
     * The username is wrapped in single quotes, e.g. "'demo': authorized".
     */
    public static JournalEvent loginSuccess(String username) { return info("ACCOUNT", "'" + username + "': authorized"); }
    public static JournalEvent loginFailed(String username) { return error("ACCOUNT", "'" + username + "': authorization failed"); }
    public static JournalEvent loggedOut() { return info("ACCOUNT", "Logged out"); }
    /**
     * Builds, for example, "Switched to account 123 (Demo) on srv", with the parts in the order
     * login, type, server.
     */
    public static JournalEvent accountSwitch(String server, String login, String accountType) {
        return info("ACCOUNT", "Switched to account " + login + " (" + accountType + ") on " + server);
    }

    // ===== CHART =====

    public static JournalEvent chartOpened(String symbol, String tf) { return info("CHART", "Chart opened: " + symbol + "," + tf); }
    /**
     * Symbol and timeframe are joined by a comma with no space, e.g. "EURUSD,H1". The chart and
     * history lines below use the same form.
     */
    public static JournalEvent chartClosed(String symbol, String tf) { return info("CHART", "Chart closed: " + symbol + "," + tf); }
    /**
     * Gives, e.g., "Chart symbol changed: EURUSD -> GBPUSD,H1", with the timeframe attached to the
     * new symbol only.
     */
    public static JournalEvent chartSymbolChanged(String from, String to, String tf) { return info("CHART", "Chart symbol changed: " + from + " -> " + to + "," + tf); }
    public static JournalEvent chartTimeframeChanged(String symbol, String from, String to) { return info("CHART", symbol + ": timeframe changed " + from + " -> " + to); }
    public static JournalEvent chartTypeChanged(String symbol, String type) { return info("CHART", symbol + ": chart type changed to " + type); }
    public static JournalEvent chartTemplateApplied(String chartId, String templateName) { return info("CHART", "Template '" + templateName + "' applied to " + chartId); }
    public static JournalEvent chartTemplateSaved(String templateName) { return info("CHART", "Template '" + templateName + "' saved"); }
    public static JournalEvent chartDataLoaded(String symbol, String tf, int bars) { return info("CHART", symbol + "," + tf + ": " + bars + " bars loaded"); }
    public static JournalEvent chartDataError(String symbol, String tf, String error) { return error("CHART", symbol + "," + tf + ": data error: " + error); }

    // ===== INDICATORS =====

    public static JournalEvent indicatorAdded(String name, String panelId, String oscId) { return info("INDICATOR", name + " added to " + panelId + " (" + oscId + ")"); }
    /**
     * This overload leaves out the parenthesised id; otherwise the text matches the three-argument
     * version.
     */
    public static JournalEvent indicatorAdded(String name, String panelId) { return info("INDICATOR", name + " added to " + panelId); }
    public static JournalEvent indicatorRemoved(String name, String panelId) { return info("INDICATOR", name + " removed from " + panelId); }
    public static JournalEvent indicatorModified(String name, String panelId, String details) { return info("INDICATOR", name + " on " + panelId + " modified: " + details); }
    public static JournalEvent indicatorError(String name, String panelId, String error) { return error("INDICATOR", name + " on " + panelId + ": " + error); }
    public static JournalEvent customIndicatorLoaded(String name, String filePath) { return info("INDICATOR", "Custom indicator '" + name + "' loaded from " + filePath); }
    /**
     * detail is used only on failure. Success is logged at INFO and failure at ERROR.
     */
    public static JournalEvent customIndicatorCompiled(String name, boolean success, String detail) {
        return success
                ? info("INDICATOR", "Custom indicator '" + name + "' compiled")
                : error("INDICATOR", "Custom indicator '" + name + "' compilation failed: " + detail);
    }

    // ===== DRAWINGS =====

    public static JournalEvent drawingAdded(String type, String panelId) { return info("DRAWING", type + " added to " + panelId); }
    public static JournalEvent drawingRemoved(String type, String panelId) { return info("DRAWING", type + " removed from " + panelId); }
    public static JournalEvent drawingModified(String type, String panelId, String details) { return info("DRAWING", type + " on " + panelId + " modified: " + details); }
    public static JournalEvent allDrawingsRemoved(String panelId) { return info("DRAWING", "All objects removed from " + panelId); }

    // ===== ROBOTS =====

    public static JournalEvent robotLoaded(String name, String symbol) { return info("EXPERT", name + " (" + symbol + ") loaded"); }
    /**
     * Robot lines use the category "EXPERT", and every one has the form "name (symbol) ...".
     */
    public static JournalEvent robotUnloaded(String name, String symbol) { return info("EXPERT", name + " (" + symbol + ") unloaded"); }
    public static JournalEvent robotStarted(String name, String symbol) { return info("EXPERT", name + " (" + symbol + ") started"); }
    /**
     * A stop is logged at INFO even when a reason is given; only robotError uses ERROR.
     */
    public static JournalEvent robotStopped(String name, String symbol, String reason) { return info("EXPERT", name + " (" + symbol + ") stopped: " + reason); }
    public static JournalEvent robotError(String name, String symbol, String error) { return error("EXPERT", name + " (" + symbol + ") error: " + error); }
    public static JournalEvent autoTradingEnabled() { return info("EXPERT", "Automated trading enabled"); }
    public static JournalEvent autoTradingDisabled() { return info("EXPERT", "Automated trading disabled"); }

    // ===== TRADING =====

    public static JournalEvent orderSent(String type, String symbol, double volume, double price) { return info("TRADE", "Order sent: " + type + " " + lots(volume) + " " + symbol + " at " + price(price)); }
    /**
     * Prices go through price() and volumes through lots(), so orderSent("BUY", "EURUSD", 0.1,
     * 1.08) reads "Order sent: BUY 0.10 EURUSD at 1.08000".
     */
    public static JournalEvent orderAccepted(String orderId) { return info("TRADE", "Order #" + orderId + " accepted"); }
    public static JournalEvent orderFilled(String symbol, double price) { return info("TRADE", "Order filled: " + symbol + " at " + price(price)); }
    public static JournalEvent orderRejected(String reason) { return error("TRADE", "Order rejected: " + reason); }
    public static JournalEvent orderClosed(String orderId, double price) { return info("TRADE", "Order #" + orderId + " closed at " + price(price)); }
    public static JournalEvent orderFailed(String type, String symbol, double volume, String reason) { return error("TRADE", "Order failed: " + type + " " + lots(volume) + " " + symbol + ": " + reason); }
    /**
     * The volume arrives as text and is printed as given, not through lots(). The commission uses
     * the same two-decimal US format.
     */
    public static JournalEvent tradeOpened(String symbol, String type, String volume, double price, double commission) {
        return info("TRADE", "Position opened: " + type + " " + volume + " " + symbol + " at " + price(price) + ", commission " + String.format(Locale.US, "%.2f", commission));
    }
    /**
     * Swap and profit keep their sign with two decimals, so a profit of -12.5 prints as "-12.50".
     */
    public static JournalEvent tradeClosed(String posId, String symbol, String volume, double price, double swap, double profit) {
        return info("TRADE", "Position #" + posId + " closed: " + volume + " " + symbol + " at " + price(price)
                + ", swap " + String.format(Locale.US, "%.2f", swap) + ", profit " + String.format(Locale.US, "%.2f", profit));
    }
    public static JournalEvent tradeCloseAttempt(String posId, String type) { return info("TRADE", "Closing position #" + posId + " (" + type + ")"); }
    public static JournalEvent tradeCloseFailed(String posId, String type, String reason) { return error("TRADE", "Close of position #" + posId + " (" + type + ") failed: " + reason); }
    /**
     * Old and new values are printed exactly as the caller formatted them.
     */
    public static JournalEvent tradeModified(String posId, String symbol, String type, String oldVal, String newVal) { return info("TRADE", "Position #" + posId + " " + symbol + " " + type + " modified: " + oldVal + " -> " + newVal); }
    public static JournalEvent tradeModifyFailed(String posId, String type, String reason) { return error("TRADE", "Modify of position #" + posId + " (" + type + ") failed: " + reason); }
    /**
     * SL and TP both go through price(), so an unset level passed as 0 prints as "0.00000".
     */
    public static JournalEvent slModified(String posId, String symbol, double oldSl, double newSl) { return info("TRADE", "Position #" + posId + " " + symbol + " SL modified: " + price(oldSl) + " -> " + price(newSl)); }
    public static JournalEvent tpModified(String posId, String symbol, double oldTp, double newTp) { return info("TRADE", "Position #" + posId + " " + symbol + " TP modified: " + price(oldTp) + " -> " + price(newTp)); }
    /**
     * The closed volume comes first, then the original: closing 0.5 of 1.0 gives "0.50 of 1.00".
     */
    public static JournalEvent partialClose(String posId, String symbol, double origVol, double closedVol, double price) {
        return info("TRADE", "Position #" + posId + " " + symbol + " partially closed: " + lots(closedVol) + " of " + lots(origVol) + " at " + price(price));
    }
    public static JournalEvent closeAllAttempt(int total) { return info("TRADE", "Close all: " + total + " position(s)"); }
    /**
     * The level comes from the failure count: (3, 0) gives INFO and (2, 1) gives WARN.
     */
    public static JournalEvent closeAllCompleted(int success, int failed) {
        String message = "Close all completed: " + success + " closed, " + failed + " failed";
        return failed > 0 ? warn("TRADE", message) : info("TRADE", message);
    }

    // ===== PENDING ORDERS =====

    public static JournalEvent pendingOrderPlaced(String type, String symbol, String volume, double price, double totalVol) {
        // The per-order volume is printed as given text, while the total goes through lots().
        return info("TRADE", "Pending order placed: " + type + " " + volume + " " + symbol + " at " + price(price) + " (total " + lots(totalVol) + ")");
    }
    /**
     * Price and volume arrive as strings and are printed untouched, unlike the double-taking
     * factories.
     */
    public static JournalEvent pendingOrderModified(String ticket, String type, String symbol, String price, String volume) {
        return info("TRADE", "Pending order #" + ticket + " " + type + " " + symbol + " modified: price " + price + ", volume " + volume);
    }
    public static JournalEvent pendingOrderDeleted(String ticket, String type, String symbol) { return info("TRADE", "Pending order #" + ticket + " " + type + " " + symbol + " deleted"); }
    public static JournalEvent pendingOrderDeleteFailed(String ticket, String type, String reason) { return error("TRADE", "Delete of pending order #" + ticket + " (" + type + ") failed: " + reason); }
    public static JournalEvent pendingOrderTriggered(String ticket, String symbol, String type, double price, double bid) {
        // Both the order price and the triggering bid go through price(), at five decimals each.
        return info("TRADE", "Pending order #" + ticket + " " + type + " " + symbol + " at " + price(price) + " triggered (bid " + price(bid) + ")");
    }
    public static JournalEvent pendingOrderExpired(String ticket, String type, String symbol) { return info("TRADE", "Pending order #" + ticket + " " + type + " " + symbol + " expired"); }

    // ===== TRADE ERRORS =====

    public static JournalEvent notEnoughMoney() { return error("TRADE", "Not enough money"); }
    /**
     * These fixed-text errors take no arguments and all use the category TRADE.
     */
    public static JournalEvent invalidStops() { return error("TRADE", "Invalid stops"); }
    public static JournalEvent marketClosed() { return error("TRADE", "Market is closed"); }
    public static JournalEvent tradeContextBusy() { return error("TRADE", "Trade context is busy"); }
    /**
     * Two-decimal formatting can hide tiny volumes: invalidVolume(0.001) prints "Invalid volume
     * 0.00".
     */
    public static JournalEvent invalidVolume(double volume) { return error("TRADE", "Invalid volume " + lots(volume)); }
    /**
     * A requote is logged at WARN, with the new price first and the requested one in parentheses.
     */
    public static JournalEvent requoteReceived(String symbol, double requote, double submitted) { return warn("TRADE", "Requote " + symbol + ": " + price(requote) + " (requested " + price(submitted) + ")"); }

    // ===== MARKET WATCH =====

    public static JournalEvent symbolAdded(String symbol) { return info("MARKET", symbol + " added to Market Watch"); }
    public static JournalEvent symbolRemoved(String symbol) { return info("MARKET", symbol + " removed from Market Watch"); }
    public static JournalEvent showAllSymbols() { return info("MARKET", "All symbols shown"); }
    /**
     * The parameter named info does not hide the info factory, because Java looks up method names
     * apart from variable names.
     */
    public static JournalEvent symbolSpecification(String info) { return info("MARKET", "Specification: " + info); }
    /**
     * The spread is added by plain concatenation, not price(), so 2.5 prints as "2.5" and 15.0 as
     * "15.0".
     */
    public static JournalEvent highSpreadAlert(String symbol, double spread) { return warn("MARKET", symbol + ": high spread " + spread); }

    // ===== ALERTS =====

    public static JournalEvent alertCreated(String symbol, String priceType, double price) { return info("ALERT", "Alert created: " + symbol + " " + priceType + " " + price(price)); }
    /**
     * A triggered alert is logged at WARN, while creating or deleting an alert is logged at INFO.
     */
    public static JournalEvent alertTriggered(String symbol, String priceType, double price) { return warn("ALERT", "Alert triggered: " + symbol + " " + priceType + " " + price(price)); }
    public static JournalEvent alertDeleted(String symbol) { return info("ALERT", "Alert deleted: " + symbol); }

    // ===== BSL =====

    public static JournalEvent bslEditorOpened() { return info("BSL", "BSL editor opened"); }
    public static JournalEvent bslFileOpened(String fileName) { return info("BSL", "File opened: " + fileName); }
    /**
     * The error count is printed only on failure. Success gives INFO whatever number is passed.
     */
    public static JournalEvent bslCompiled(String fileName, boolean success, int errors) {
        return success
                ? info("BSL", fileName + " compiled successfully")
                : error("BSL", fileName + " compiled with " + errors + " error(s)");
    }

    // ===== HISTORY =====

    public static JournalEvent historyRequested(String symbol, String tf) { return info("HISTORY", symbol + "," + tf + ": history requested"); }
    /**
     * Reports the bar count passed in, under the category HISTORY rather than CHART.
     */
    public static JournalEvent historyReceived(String symbol, String tf, int bars) { return info("HISTORY", symbol + "," + tf + ": " + bars + " bars received"); }
    /**
     * History errors use ERROR, with the same "symbol,tf:" prefix as the other history lines.
     */
    public static JournalEvent historyError(String symbol, String tf, String error) { return error("HISTORY", symbol + "," + tf + ": history error: " + error); }
}
