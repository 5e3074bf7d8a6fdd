/*
 * Keeps the trading side of the broker link on top of the shared TradeConnection. The singleton
 * registers onMessage with the connection when it is created, and each outgoing request ends in
 * the connection's sendMessage or sendRaw. Incoming text is filtered by substring and then parsed
 * as JSON. Price and tick messages refresh the per-symbol quote cache, history answers go to the
 * callback stored under their requestId, and a successful login marks the current account's
 * session as logged in. markSessionConnecting has to run for an account before its login reply
 * arrives for that reply to change anything.
 */
package com.zalronix.chart.connection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Trading side of the broker connection: the quote cache fed by the broker's
 * PRICE_UPDATE stream, the login sessions, trade requests and account history,
 * all carried by {@link TradeConnection}.
 */
public class TradingIntegrationManager {

    /** Last quote of a symbol. */
    public static class Quote {
        /**
         * Key of the cache entry, exactly as the broker sent it.
         */
        public final String symbol;
        public final double bid;
        public final double ask;
        /**
         * Boxed so a quote can carry no range, though applyQuote always fills both, either from
         * the message or from the running bid range.
         */
        public final Double high;
        public final Double low;
        /**
         * Milliseconds taken from the message's timestamp field, or from the local clock when it
         * has none.
         */
        public final long time;

        Quote(String symbol, double bid, double ask, Double high, Double low, long time) {
            this.symbol = symbol;
            this.bid = bid;
            this.ask = ask;
            this.high = high;
            this.low = low;
            this.time = time;
        }
    }

    /** The quote cache's entry; the same thing as {@link Quote} under the name other callers use. */
    public static final class PriceQuote extends Quote {
        /**
         * Every cache entry is built as this subclass, so getQuote and getPriceQuote return the
         * same objects.
         */
        PriceQuote(String symbol, double bid, double ask, Double high, Double low, long time) {
            super(symbol, bid, ask, high, low, time);
        }
    }

    /**
     * Created eagerly, so loading the class also fetches the TradeConnection singleton and
     * registers the message handler.
     */
    private static final TradingIntegrationManager INSTANCE = new TradingIntegrationManager();

    public static TradingIntegrationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Field initializers run before the constructor body, so connection is already set when the
     * handler is added.
     */
    private final TradeConnection connection = TradeConnection.getInstance();
    private final Map<String, PriceQuote> quotes = new ConcurrentHashMap<>();
    /** Sessions by account number: the trade mode and the state of each login. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /**
     * One-shot callbacks keyed by requestId. Each is removed when its answer arrives or its
     * request fails to send; one whose answer never comes stays here.
     */
    private final Map<String, Consumer<Map<String, Object>>> historyCallbacks = new ConcurrentHashMap<>();
    /**
     * Volatile because the message handler sets it while other threads may read it; nothing in
     * this class sets it back to false.
     */
    private volatile boolean receivedPrices = false;

    private TradingIntegrationManager() {
        connection.addMessageHandler(this::onMessage);
    }

    /* ================= STATE ================= */

    public boolean isConnected() {
        return connection.isConnected();
    }

    /** True once the broker has confirmed a login on the live connection. */
    public boolean isIntegrationActive() {
        return connection.isLoggedIn();
    }

    public boolean hasReceivedPrices() {
        return receivedPrices;
    }

    public PriceQuote getQuote(String symbol) {
        // ConcurrentHashMap rejects null keys, so a null symbol gets null instead of an exception;
        // unknown symbols also give null.
        return symbol == null ? null : quotes.get(symbol);
    }

    public PriceQuote getPriceQuote(String symbol) {
        return getQuote(symbol);
    }

    public String getCurrentSessionAccountNumber() {
        return connection.getCurrentAccount();
    }

    /* ================= SESSIONS ================= */

    /** Forgets every session, so the next login starts from none. */
    public void clearAllSessionsForReconnect() {
        // A login reply that arrives before the next markSessionConnecting finds no entry and is
        // ignored.
        sessions.clear();
    }

    public void markSessionConnecting(String accountNumber, String tradeMode) {
        // Null or empty accounts are ignored. A repeated call replaces any earlier entry, even a
        // LOGGED_IN one, with a fresh CONNECTING state.
        if (accountNumber == null || accountNumber.isEmpty()) return;
        sessions.put(accountNumber, new String[] { tradeMode, "CONNECTING" });
    }

    /* ================= SENDING ================= */

    public boolean sendMessage(Map<String, Object> payload) {
        // A null payload returns false without reaching the connection.
        return payload != null && connection.sendMessage(payload);
    }

    public boolean sendRaw(String json) {
        return connection.sendRaw(json);
    }

    /**
     * This and the following send methods are plain aliases: the map variants forward unchanged to
     * sendMessage, and sendOrderJson forwards to sendRaw.
     */
    public boolean sendTradeExecution(Map<String, Object> order) {
        return sendMessage(order);
    }

    public boolean sendTradeRequest(Map<String, Object> request) {
        return sendMessage(request);
    }

    public boolean sendOrder(Map<String, Object> order) {
        return sendMessage(order);
    }

    public boolean sendOrderRequest(Map<String, Object> order) {
        return sendMessage(order);
    }

    public boolean submit(Map<String, Object> order) {
        return sendMessage(order);
    }

    public boolean sendRequest(Map<String, Object> request) {
        return sendMessage(request);
    }

    public boolean sendTrade(Map<String, Object> trade) {
        return sendMessage(trade);
    }

    public boolean sendOrderJson(String json) {
        return sendRaw(json);
    }

    /** Sets a position's stop loss / take profit (null leaves none). */
    public boolean modifyPosition(String ticket, Double stopLoss, Double takeProfit,
                                  String accountNumber, boolean trailingStop) {
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "TRADE_MODIFY_REQUEST");
        msg.put("ticket", ticket);
        msg.put("accountNumber", accountNumber);
        // A null stop loss or take profit is still put, as a key with a null value.
        msg.put("sl", stopLoss);
        msg.put("tp", takeProfit);
        msg.put("trailingEnabled", trailingStop);
        msg.put("timestamp", System.currentTimeMillis());
        return sendMessage(msg);
    }

    /** Closes part of a position's volume. */
    public boolean partialClose(String ticket, double volume, double price, String accountNumber) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "TRADE_PARTIAL_CLOSE");
        msg.put("ticket", ticket);
        msg.put("accountNumber", accountNumber);
        // The same volume goes under two keys.
        msg.put("volume", volume);
        msg.put("volumeToClose", volume);
        msg.put("closePrice", price);
        msg.put("isPartialClose", true);
        msg.put("timestamp", System.currentTimeMillis());
        return sendMessage(msg);
    }

    /* ================= ACCOUNT HISTORY ================= */

    /**
     * Asks the broker for the closed trades and balance operations between two ISO local
     * date-times; the callback gets the answer (historySummary, closedTrades, balanceOperations).
     */
    public void requestAccountHistory(String accountNumber, String from, String to,
                                      Consumer<Map<String, Object>> callback) {
        // The id ties the broker's answer back to the stored callback.
        String requestId = "hist-" + System.nanoTime();
        // Stored before sending, so an answer that arrives at once still finds its callback;
        // without a callback the answer is dropped in onMessage.
        if (callback != null) historyCallbacks.put(requestId, callback);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "ACCOUNT_HISTORY_REQUEST");
        msg.put("requestId", requestId);
        msg.put("accountNumber", accountNumber);
        msg.put("from", from);
        msg.put("to", to);
        msg.put("timestamp", System.currentTimeMillis());
        // A failed send removes the callback again, so it is never called for this request.
        if (!sendMessage(msg)) historyCallbacks.remove(requestId);
    }

    public void requestHistory(String accountNumber, String from, String to,
                               Consumer<Map<String, Object>> callback) {
        requestAccountHistory(accountNumber, from, to, callback);
    }

    /* ================= INCOMING ================= */

    private void onMessage(String message) {
        // Cheap substring tests pick the branch before any JSON parsing, and text without a "type"
        // key is skipped outright.
        if (message == null || !message.contains("\"type\"")) return;
        try {
            // The substring could also occur inside another field, so the parsed type is checked
            // again before the quote is applied.
            if (message.contains("\"PRICE_UPDATE\"") || message.contains("\"TICK\"")) {
                JSONObject json = new JSONObject(message);
                String type = json.optString("type");
                if ("PRICE_UPDATE".equals(type) || "TICK".equals(type)) applyQuote(json);
            } else if (message.contains("\"ACCOUNT_HISTORY_RESPONSE\"")) {
                JSONObject json = new JSONObject(message);
                // remove makes each callback run at most once; optString gives "" for a missing
                // id, and no stored id is empty.
                Consumer<Map<String, Object>> cb = historyCallbacks.remove(json.optString("requestId"));
                if (cb != null) {
                    // toMap turns nested JSON objects and arrays into Maps and Lists, so the
                    // callback needs no JSON types.
                    Map<String, Object> data = json.toMap();
                    // When the toolkit is running the callback runs on the FX thread, so it may
                    // update the UI.
                    runOnFx(() -> cb.accept(data));
                }
            } else if (message.contains("\"LOGIN_RESPONSE\"") || message.contains("\"LOGIN_SUCCESS\"")) {
                JSONObject json = new JSONObject(message);
                String type = json.optString("type");
                // LOGIN_SUCCESS counts on its own. LOGIN_RESPONSE counts only with success true,
                // and a missing success field counts as false.
                boolean loggedIn = "LOGIN_SUCCESS".equals(type)
                        || ("LOGIN_RESPONSE".equals(type) && json.optBoolean("success", false));
                String account = connection.getCurrentAccount();
                String[] session = account != null ? sessions.get(account) : null;
                // The array is changed in place, so the entry stored by markSessionConnecting now
                // reads LOGGED_IN; a failed login leaves it CONNECTING.
                if (session != null && loggedIn) session[1] = "LOGGED_IN";
            }
        } catch (Exception e) {
            // Malformed JSON ends here; the message is logged and dropped.
            System.err.println("[INTEGRATION] message not handled: " + e.getMessage());
        }
    }

    private void applyQuote(JSONObject json) {
        String symbol = json.optString("symbol", null);
        double bid = json.optDouble("bid", 0);
        double ask = json.optDouble("ask", 0);
        // Quotes with no symbol, or with a bid or ask of zero or less, are dropped and leave the
        // cache untouched.
        if (symbol == null || symbol.isEmpty() || bid <= 0 || ask <= 0) return;
        PriceQuote prev = quotes.get(symbol);
        // Without a high in the message, the high is the greatest bid seen. A previous high of
        // 1.2050 and a bid of 1.2070 give 1.2070, and a symbol's first quote starts at its bid.
        // The low works the same way with the smallest bid.
        Double high = json.has("high") ? json.optDouble("high")
                : (prev != null && prev.high != null ? Math.max(prev.high, bid) : bid);
        Double low = json.has("low") ? json.optDouble("low")
                : (prev != null && prev.low != null ? Math.min(prev.low, bid) : bid);
        // Each update puts a new object with final fields, so a reader holding an older quote
        // still sees consistent values.
        quotes.put(symbol, new PriceQuote(symbol, bid, ask, high, low,
                json.optLong("timestamp", System.currentTimeMillis())));
        // Set only after a quote has passed the checks above.
        receivedPrices = true;
    }

    /**
     * Platform.runLater throws IllegalStateException when the JavaFX toolkit is not initialized,
     * and the task then runs at once on the calling thread.
     */
    private static void runOnFx(Runnable r) {
        try {
            javafx.application.Platform.runLater(r);
        } catch (IllegalStateException toolkitNotRunning) {
            r.run();
        }
    }
}
