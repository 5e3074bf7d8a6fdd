/*
 * Turns the money-manager request, response and event traffic of the shared trade connection into
 * callback-based calls, and keeps the manager status of the logged-in account. Outgoing calls go
 * through the send methods, which build a body with a type and a fresh requestId. dispatchRequest
 * then registers a PendingRequest, arms a timeout on the single timer thread and hands the body to
 * the integration manager. Incoming text reaches onMessage once subscribe has registered the
 * handler: login answers set the account and live flag, MM_EVENT messages fan out to event
 * listeners, and *_RESPONSE messages complete the matching pending request. Every status change
 * goes through publishStatus, so listeners and getStatus see the same value.
 */
package com.zalronix.moneymanager;

import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Messaging + state layer for the Money Manager program. Wraps the generic
 * request/response/event transport of {@link TradingIntegrationManager} into
 * typed operations and tracks the manager status of the logged-in account.
 *
 * <p>Every request is tagged with a correlation {@code requestId} that the
 * server echoes back, so pending calls are matched exactly.</p>
 *
 * <p>Callbacks are delivered on the JavaFX application thread.</p>
 */
public final class MoneyManagerClient {

    /** Outcome of one request. */
    public static final class RequestResult {
        /**
         * Taken from the top-level success field of a response; local failures built by failure()
         * are always false.
         */
        public final boolean success;
        public final String error;
        /**
         * For server answers this is the whole parsed response, including type and requestId, so
         * callers read result fields straight from it.
         */
        public final Map<String, Object> data;

        RequestResult(boolean success, String error, Map<String, Object> data) {
            this.success = success;
            this.error = error;
            // Null becomes an empty map, so callers can call get without a null check;
            // refreshStatus relies on this for result.data.get("isManager") on local failures.
            this.data = data != null ? data : Collections.emptyMap();
        }

        /**
         * Used for failures decided on the client side, such as no connection, a timeout or no
         * live session, which carry no server data.
         */
        static RequestResult failure(String error) {
            return new RequestResult(false, error, null);
        }
    }

    /** Manager status of the logged-in account. */
    public static final class ManagerStatus {
        /**
         * Account the status belongs to; null after reset or a failed login.
         */
        public final String account;
        public final Map<String, Object> manager;   // null = not an approved manager

        ManagerStatus(String account, Map<String, Object> manager) {
            this.account = account;
            this.manager = manager;
        }

        public boolean isManager() {
            return manager != null;
        }
    }

    /**
     * How long dispatchRequest waits for a matching response before the callback gets a timeout
     * failure.
     */
    private static final long REQUEST_TIMEOUT_MS = 20_000;
    /**
     * Pause between a live login answer and the first MM_STATUS request it triggers.
     */
    private static final long REFRESH_DELAY_MS = 700;

    /**
     * Created eagerly; every caller of getInstance shares the state below.
     */
    private static final MoneyManagerClient INSTANCE = new MoneyManagerClient();

    public static MoneyManagerClient getInstance() {
        return INSTANCE;
    }

    /**
     * Book-keeping for one in-flight request, keyed by requestId in pendingRequests. timeoutFuture
     * is volatile because it is assigned after the entry is put in the map, and it is read from
     * the timer and transport threads.
     */
    private static final class PendingRequest {
        final String requestType;
        final Consumer<RequestResult> callback;
        volatile ScheduledFuture<?> timeoutFuture;

        PendingRequest(String requestType, Consumer<RequestResult> callback) {
            this.requestType = requestType;
            this.callback = callback;
        }
    }

    /**
     * Whichever path removes an entry first owns its completion: the response, the timeout or a
     * send failure. This is why each callback runs at most once; reset drops entries without
     * calling them.
     */
    private final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Part of every requestId; the increment keeps ids unique within the process even when two
     * requests fall in the same millisecond.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    /**
     * Copy-on-write lists let listeners be added or removed while a notification loop is iterating
     * on the FX thread.
     */
    private final List<Consumer<ManagerStatus>> statusListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Map<String, Object>>> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * One daemon thread runs both the request timeouts and the delayed post-login refresh, so it
     * never keeps the JVM alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread t = new Thread(runnable, "MoneyManager-Timer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Held in a field so that subscribe registers one fixed handler object instead of a new method
     * reference.
     */
    private final Consumer<String> messageHandler = this::onMessage;
    private volatile boolean subscribed;
    /**
     * Set by login answers and cleared by reset; refreshStatus reads this field and managerLive to
     * decide whether to ask the server at all.
     */
    private volatile String currentAccount;
    private volatile boolean managerLive;
    /**
     * Starts as an empty status, so getStatus and isManager never see null.
     */
    private volatile ManagerStatus status = new ManagerStatus(null, null);

    private MoneyManagerClient() {
    }

    /**
     * Starts receiving traffic. Safe to call repeatedly.
     */
    public synchronized void subscribe() {
        // The synchronized check-then-set means the handler is added at most once, even when calls
        // overlap.
        if (subscribed) {
            return;
        }
        TradeConnection.getInstance().addMessageHandler(messageHandler);
        subscribed = true;
    }

    public ManagerStatus getStatus() {
        return status;
    }

    public boolean isManager() {
        // Reads the volatile snapshot once; this is equivalent to getStatus().isManager().
        return status.manager != null;
    }

    public void addStatusListener(Consumer<ManagerStatus> listener) {
        // Null and duplicate listeners are ignored, so a listener is called once per status
        // change.
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(Consumer<ManagerStatus> listener) {
        statusListeners.remove(listener);
    }

    public void addEventListener(Consumer<Map<String, Object>> listener) {
        if (listener != null && !eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(Consumer<Map<String, Object>> listener) {
        eventListeners.remove(listener);
    }

    /** Clears state and cancels all pending requests. */
    public void reset() {
        // Timeouts are cancelled and entries dropped without invoking their callbacks, so a late
        // response for a cleared requestId is ignored as stale.
        currentAccount = null;
        managerLive = false;
        for (PendingRequest pending : new ArrayList<>(pendingRequests.values())) {
            if (pending.timeoutFuture != null) {
                pending.timeoutFuture.cancel(false);
            }
        }
        pendingRequests.clear();
        publishStatus(new ManagerStatus(null, null));
    }

    private void publishStatus(ManagerStatus newStatus) {
        // The field is updated before listeners are run or queued, so code that reads getStatus
        // sees this status or a newer one.
        status = newStatus;
        Runnable notify = () -> {
            for (Consumer<ManagerStatus> listener : statusListeners) {
                try {
                    listener.accept(newStatus);
                } catch (Exception ex) {
                    System.err.println("[MONEY-MANAGER] status listener failed: " + ex.getMessage());
                }
            }
        };
        // Runs inline when already on the FX thread and queues to it otherwise, so listeners
        // always run on the FX thread.
        if (Platform.isFxApplicationThread()) {
            notify.run();
        } else {
            Platform.runLater(notify);
        }
    }

    // ===========================
    // REQUESTS
    // ===========================

    /** Fetch + cache the manager status. Callback may be null. */
    public void refreshStatus(Consumer<RequestResult> callback) {
        // Captured once, so the answer is applied only if no other login replaced the account
        // while the request was out. For example, a response for account A that arrives after a
        // switch to B still goes to the callback but is not published.
        String capturedAccount = currentAccount;
        if (capturedAccount == null || !managerLive) {
            // No live session: only live, writable accounts are served.
            if (status.manager != null) {
                publishStatus(new ManagerStatus(capturedAccount, null));
            }
            if (callback != null) {
                callback.accept(RequestResult.failure("This account is not an approved money manager"));
            }
            return;
        }
        sendRequest("MM_STATUS", null, result -> {
            if (capturedAccount.equals(currentAccount)) {
                Map<String, Object> manager = null;
                // Manager data is kept only when success is true, isManager is Boolean true and
                // manager is a JSON object; any other answer publishes a non-manager status.
                if (result.success && Boolean.TRUE.equals(result.data.get("isManager"))
                        && result.data.get("manager") instanceof Map) {
                    manager = asMap(result.data.get("manager"));
                }
                publishStatus(new ManagerStatus(capturedAccount, manager));
            }
            if (callback != null) {
                callback.accept(result);
            }
        });
    }

    /** Sends a request of the given type with an optional field map. */
    public void sendRequest(String type, Map<String, Object> fields, Consumer<RequestResult> callback) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", type);
        // The format is mm-<counter>-<epoch millis>, so the seventh request gives mm-7- followed
        // by the current milliseconds. onMessage looks the response up by this exact string.
        String requestId = "mm-" + requestCounter.incrementAndGet() + "-" + System.currentTimeMillis();
        body.put("requestId", requestId);
        // Fields are added after type and requestId, so a field with either key replaces the
        // generated value. A replaced requestId no longer matches the pending entry, so callers
        // must not pass either key.
        if (fields != null) {
            body.putAll(fields);
        }
        dispatchRequest(type, requestId, body, callback);
    }

    /**
     * Sends the link request together with the investor password.
     */
    public void sendLinkRequest(String masterAccount, String password,
                                Map<String, Object> settings, Consumer<RequestResult> callback) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", "MM_LINK");
        String requestId = "mm-" + requestCounter.incrementAndGet() + "-" + System.currentTimeMillis();
        body.put("requestId", requestId);
        body.put("investorAccount", masterAccount);
        // A null settings map is sent as an empty object, so the field is always present.
        body.put("settings", settings != null ? settings : new LinkedHashMap<>());
        body.put("password", password);
        // Because the removal sits in finally, the password also leaves the map when
        // dispatchRequest throws.
        try {
            dispatchRequest("MM_LINK", requestId, body, callback);
        } finally {
            body.remove("password");   // never keep the secret in the body map
        }
    }

    /**
     * Sends a request that carries a password. The password is used for this
     * single message and removed from the body afterwards.
     */
    public void sendPasswordRequest(String type, Map<String, Object> fields, String password,
                                    Consumer<RequestResult> callback) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", type);
        String requestId = "mm-" + requestCounter.incrementAndGet() + "-" + System.currentTimeMillis();
        body.put("requestId", requestId);
        if (fields != null) {
            body.putAll(fields);
        }
        // Put last, so the explicit argument overrides any password key in fields.
        body.put("password", password);
        try {
            dispatchRequest(type, requestId, body, callback);
        } finally {
            body.remove("password");   // never keep the secret in the body map
        }
    }

    /** Sends the prepared body and registers the pending callback with a timeout. */
    private void dispatchRequest(String type, String requestId, Map<String, Object> body,
                                 Consumer<RequestResult> callback) {
        TradeConnection connection = TradeConnection.getInstance();
        // Checked before anything is registered, so an offline call fails at once instead of
        // waiting out the timeout.
        if (!connection.isConnected() || !connection.isLoggedIn()) {
            notifyCallback(callback, RequestResult.failure(
                    "Not connected to the trading server - please try again in a moment"));
            return;
        }
        PendingRequest pending = new PendingRequest(type, callback);
        // Registered before sending, so a response that arrives very quickly still finds its
        // entry.
        pendingRequests.put(requestId, pending);
        // If the response arrives first, onMessage has already removed the entry; this task then
        // finds null and does nothing.
        pending.timeoutFuture = timer.schedule(() -> {
            PendingRequest expired = pendingRequests.remove(requestId);
            if (expired != null) {
                notifyCallback(expired.callback,
                        RequestResult.failure("No answer from the server - please try again"));
            }
        }, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        boolean sent;
        try {
            // An exception is treated like a false return, so both take the failure path below.
            sent = TradingIntegrationManager.getInstance().sendMessage(body);
        } catch (Exception ex) {
            sent = false;
        }
        if (!sent) {
            // Removal returns null if the timeout has already fired, because that caller has
            // already been notified.
            PendingRequest failed = pendingRequests.remove(requestId);
            if (failed != null) {
                if (failed.timeoutFuture != null) {
                    failed.timeoutFuture.cancel(false);
                }
                notifyCallback(failed.callback, RequestResult.failure(
                        "Not connected to the trading server - please try again in a moment"));
            }
        }
    }

    /**
     * Single delivery point for request results: a null callback is allowed, and an exception is
     * logged so it cannot break the transport or timer thread.
     */
    private static void notifyCallback(Consumer<RequestResult> callback, RequestResult result) {
        if (callback == null) {
            return;
        }
        Runnable notify = () -> {
            try {
                callback.accept(result);
            } catch (Exception ex) {
                System.err.println("[MONEY-MANAGER] callback failed: " + ex.getMessage());
                ex.printStackTrace();
            }
        };
        if (Platform.isFxApplicationThread()) {
            notify.run();
        } else {
            Platform.runLater(notify);
        }
    }

    // ===========================
    // INCOMING (transport thread)
    // ===========================

    private void onMessage(String message) {
        // Runs on the transport thread for every message the connection delivers.
        if (message == null) {
            return;
        }
        // Cheap prefilter before the full parse: only money-manager traffic
        // and the login answers matter here.
        if (!(message.indexOf("\"MM_") >= 0
                || message.indexOf("LOGIN_RESPONSE") >= 0
                || message.indexOf("LOGIN_SUCCESS") >= 0)) {
            return;
        }
        Map<String, Object> parsed;
        try {
            // Non-object JSON and parse errors are dropped silently; numbers become Double through
            // toJavaObject.
            JsonElement element = JsonParser.parseString(message);
            if (!element.isJsonObject()) {
                return;
            }
            parsed = asMap(toJavaObject(element));
        } catch (Exception ex) {
            return;
        }
        if (parsed == null) {
            return;
        }
        // A missing type becomes the empty string, which matches none of the checks below, so the
        // message is dropped.
        String type = parsed.get("type") != null ? String.valueOf(parsed.get("type")) : "";
        if ("LOGIN_RESPONSE".equals(type) || "LOGIN_SUCCESS".equals(type)) {
            handleLoginResponse(parsed);
            return;
        }
        if ("MM_EVENT".equals(type)) {
            dispatchEvent(parsed);
            return;
        }
        // Only MM_*_RESPONSE messages complete requests; for example MM_STATUS_RESPONSE passes,
        // while other MM_ types are ignored.
        if (!type.startsWith("MM_") || !type.endsWith("_RESPONSE")) {
            return;
        }
        Object requestId = parsed.get("requestId");
        // remove claims the entry, so a duplicate response, or one that arrives after the timeout,
        // finds nothing.
        PendingRequest pending = requestId != null ? pendingRequests.remove(String.valueOf(requestId)) : null;
        if (pending == null) {
            return;  // stale
        }
        if (pending.timeoutFuture != null) {
            pending.timeoutFuture.cancel(false);
        }
        // Only a Boolean true counts as success; a missing or non-boolean success field is a
        // failure.
        boolean success = Boolean.TRUE.equals(parsed.get("success"));
        String error = parsed.get("error") != null ? String.valueOf(parsed.get("error")) : null;
        // A failure without a usable message gets a generic text, so callers can always show
        // error.
        if (!success && (error == null || error.trim().isEmpty())) {
            error = "The request could not be completed - please try again";
        }
        notifyCallback(pending.callback, new RequestResult(success, success ? null : error, parsed));
    }

    private void handleLoginResponse(Map<String, Object> parsed) {
        // Uses the opposite default to responses: the login counts as successful unless success is
        // explicitly false.
        boolean success = !Boolean.FALSE.equals(parsed.get("success"));
        String accountNumber = parsed.get("accountNumber") != null
                ? String.valueOf(parsed.get("accountNumber")).trim() : null;
        // Falls back to the connection's own account when the answer carries none.
        if (accountNumber == null || accountNumber.isEmpty()) {
            accountNumber = TradeConnection.getInstance().getCurrentAccount();
        }
        // A successful answer with no account anywhere changes nothing. A failed login clears the
        // session and publishes an empty status only if an account or manager was set.
        if (!success || accountNumber == null || accountNumber.isEmpty()) {
            if (!success) {
                currentAccount = null;
                managerLive = false;
                if (status.manager != null || status.account != null) {
                    publishStatus(new ManagerStatus(null, null));
                }
            }
            return;
        }
        String serverMode = parsed.get("serverMode") != null ? String.valueOf(parsed.get("serverMode")) : "";
        boolean readOnly = Boolean.TRUE.equals(parsed.get("readOnly"));
        // Any serverMode other than DEMO counts as live, including a missing one. For example,
        // LIVE with readOnly false gives managerLive true, while DEMO or readOnly true gives
        // false.
        boolean live = !"DEMO".equalsIgnoreCase(serverMode.trim());
        boolean accountChanged = !accountNumber.equals(currentAccount);
        currentAccount = accountNumber;
        managerLive = live && !readOnly;
        // Publishes a cleared status on an account switch or a non-live session; a repeated live
        // login for the same account keeps the current status until the refresh answers.
        if (accountChanged || !managerLive) {
            publishStatus(new ManagerStatus(accountNumber, null));
        }
        if (managerLive) {
            // Refresh the manager status shortly after the login.
            timer.schedule(() -> refreshStatus(null), REFRESH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void dispatchEvent(Map<String, Object> event) {
        // A missing event field becomes the string "null" and matches nothing.
        String name = String.valueOf(event.get("event"));
        if ("MANAGER_STATUS".equals(name)) {
            // A status event triggers a fresh MM_STATUS request instead of using the event's
            // contents.
            refreshStatus(null);
        }
        Runnable notify = () -> {
            for (Consumer<Map<String, Object>> listener : eventListeners) {
                try {
                    listener.accept(event);
                } catch (Exception ex) {
                    System.err.println("[MONEY-MANAGER] event listener failed: " + ex.getMessage());
                }
            }
        };
        // Always queued with runLater, so event listeners run on the FX thread after this method
        // returns.
        Platform.runLater(notify);
    }

    // ===========================
    // GENERIC JSON CONVERSION
    // ===========================

    @SuppressWarnings("unchecked")
    static Object toJavaObject(JsonElement element) {
        // Works recursively: objects become insertion-ordered LinkedHashMaps, arrays become
        // ArrayLists and JSON null becomes Java null.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJavaObject(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement child : element.getAsJsonArray()) {
                list.add(toJavaObject(child));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Every number becomes a Double, so an integer such as 5 arrives as 5.0 and callers
            // must convert it.
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        // Returns null instead of throwing for a non-map value; callers test for that null.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> asMapList(Object value) {
        // Non-list input gives an empty list, and non-map elements are skipped; for example, a
        // list of one object, the number 3 and null yields one map.
        List<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof Map) {
                    out.add((Map<String, Object>) item);
                }
            }
        }
        return out;
    }
}
