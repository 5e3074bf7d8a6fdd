/*
 * Keeps one process-wide WebSocket session to a broker server and moves it through DISCONNECTED,
 * CONNECTING, CONNECTED, AUTHENTICATING and LOGGED_IN. connect or ensureConnectedTo store the
 * target URL and clear userClosed; openSocket then dials asynchronously through the shared
 * HttpClient, and on success starts the heartbeat thread and flushes the outbox. Failed
 * handshakes, closes, errors, missed pongs, a stuck login and detected system sleep all lead back
 * to the reconnect loop, directly or through forceReconnect. The heartbeat, reconnect and
 * wake-watcher daemon threads share the volatile state fields, and setting userClosed makes each
 * of them exit. Incoming text frames are reassembled by SocketListener and passed to every
 * registered handler, while non-trade messages that cannot be sent wait in the outbox and trade
 * commands are dropped.
 */
package com.zalronix.chart.connection;

import com.zalronix.chart.simple.SimpleChartController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Broker-integrated WebSocket client (singleton).
 * Handles connection, heartbeat with dead-connection detection, capped reconnect
 * backoff, wake-from-sleep detection, auto-login after reconnection, an outbox
 * for non-trade messages (trade commands are never queued or replayed) and
 * broker timezone extraction from LOGIN_SUCCESS.
 */
public class BrokerWebSocketClient {

    // ================================================================== //
    //  ENUMS & CONSTANTS
    // ================================================================== //

    public enum ConnectionState {
        /**
         * isConnected treats the last three states as "socket up"; isLoggedIn also needs LOGGED_IN
         * together with a non-null currentAccount.
         */
        DISCONNECTED, CONNECTING, CONNECTED, AUTHENTICATING, LOGGED_IN
    }

    /**
     * Used twice: as the HttpClient's own connect timeout and as the per-handshake timeout in
     * openSocket.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

    /**
     * The heartbeat checks and pings once per interval, so with a 6000 ms timeout a silent link is
     * caught on the first check where the gap exceeds 6000 ms. Example: last pong at 0, checks at
     * 3000 and 6000 pass (not greater), and the check at 9000 declares it dead.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 3000;
    /**
     * Compared against lastPongTime, which any pong or any text frame refreshes.
     */
    private static final long HEARTBEAT_TIMEOUT_MS  = 6000;

    /**
     * Backoff is linear: delay = min(1500 × (attempt + 1), 10000). That gives 1500, 3000, 4500,
     * 6000, 7500 and 9000 ms, and then 10000 from the seventh attempt on, because 1500 × 7 = 10500
     * is capped.
     */
    private static final long RECONNECT_BASE_DELAY_MS = 1500;
    private static final long RECONNECT_MAX_DELAY_MS  = 10000;
    /**
     * Wait after onOpen before the on-connect callback or the auto-login LOGIN runs, on a separate
     * short-lived thread.
     */
    private static final long PENDING_CALLBACK_DELAY_MS = 300;
    // Connected but not logged in for longer than this forces a fresh reconnect
    private static final long LOGIN_WATCHDOG_MS = 15000;

    // Wake-from-sleep detection
    private static final long WAKE_POLL_MS = 1000;                 // Check every 1s
    /**
     * A wake is reported when one 1000 ms poll actually takes more than 1000 + 5000 = 6000 ms.
     */
    private static final long WAKE_DRIFT_THRESHOLD_MS = 5000;      // 5s gap = system was asleep
    // Recreate HttpClient after this many consecutive connect failures
    private static final int MAX_FAILURES_BEFORE_RECREATE = 3;

    // Trade command types that must NEVER be queued or replayed
    private static final Set<String> TRADE_COMMAND_TYPES = Set.of(
        "EXECUTE_TRADE", "CLOSE_TRADE", "MODIFY_TRADE", "PARTIAL_CLOSE",
        "CLOSE_ALL", "CLOSE_BY", "PLACE_ORDER", "CANCEL_ORDER", "MODIFY_ORDER"
    );

    // ================================================================== //
    //  SINGLETON
    // ================================================================== //

    private static final BrokerWebSocketClient INSTANCE = new BrokerWebSocketClient();
    /**
     * Eagerly created, so every caller shares the same socket, threads and state.
     */
    public static BrokerWebSocketClient getInstance() { return INSTANCE; }

    /**
     * Private so getInstance is the only way to reach the client.
     */
    private BrokerWebSocketClient() {}

    // ================================================================== //
    //  CORE FIELDS
    // ================================================================== //

    // Shared across reconnects; recreated after repeated failures or a forced reconnect
    private volatile HttpClient httpClient = createHttpClient();
    // Consecutive connect failures, used to decide on HttpClient recreation
    private final AtomicInteger failedConnectCount = new AtomicInteger(0);

    /**
     * Built on first use of the instance and again by forceReconnect or after
     * MAX_FAILURES_BEFORE_RECREATE failed handshakes; callers read the volatile field each time
     * they dial.
     */
    private static HttpClient createHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    /**
     * Set when a handshake completes and in onOpen; cleared by closeSocket, onClose and onError. A
     * null value means no usable socket, whatever sessionState says.
     */
    private volatile WebSocket webSocket;
    /**
     * Written from the caller's thread, the HttpClient completion and listener threads, and the
     * heartbeat and reconnect threads; it is volatile, with no lock around a read-then-write.
     */
    private volatile ConnectionState sessionState = ConnectionState.DISCONNECTED;

    // The wsUrl the currently-live socket was opened against.
    // Lets connect() detect a server switch while the socket is alive.
    private volatile String connectedUrl = null;

    /**
     * Starts true so nothing connects or reconnects until connect or ensureConnectedTo is called.
     */
    private final AtomicBoolean userClosed = new AtomicBoolean(true);
    // Prevents two openSocket() calls running simultaneously
    private final java.util.concurrent.locks.ReentrantLock connectLock = new java.util.concurrent.locks.ReentrantLock();

    // ================================================================== //
    //  SESSION CREDENTIALS & CONFIG
    // ================================================================== //

    private volatile String wsUrl;
    /**
     * brokerHost, brokerApiKey and clientVersion are stored by connect alongside the URL.
     */
    private volatile String brokerHost;
    private volatile String brokerApiKey;
    private volatile Integer clientVersion;
    /**
     * appName and deviceName fill the app and device fields of both LOGIN builders; when null,
     * fixed defaults are used.
     */
    private volatile String appName;
    private volatile String deviceName;
    /**
     * Set only by setLoggedIn, and cleared by logout, disconnect and switchAccount.
     */
    private volatile String currentAccount = null;

    // ================================================================== //
    //  ACCOUNT SWITCH
    //
    //  While set, disconnect notifications are suppressed and onClose/onError
    //  do not start the reconnect loop.
    // ================================================================== //
    private volatile boolean accountSwitching = false;

    // ================================================================== //
    //  Auto-Login After Reconnection
    // ================================================================== //
    private volatile String autoLoginAccount = null;
    /**
     * Server mode sent in the reconnect LOGIN; null falls back to LIVE in sendAutoLogin.
     */
    private volatile String autoLoginServerMode = null;
    /**
     * Checked by onOpen, by sendAutoLogin and by the heartbeat's login watchdog, which only runs
     * while this is true.
     */
    private volatile boolean autoLoginEnabled = false;

    // ================================================================== //
    //  Pending login and on-connect callback
    // ================================================================== //
    private volatile String pendingAccount = null;
    /**
     * Filled from the second argument of setPendingLogin; hasPendingLogin needs both this and
     * pendingAccount to be non-null.
     */
    private volatile String pendingPassword = null;
    /**
     * In onOpen this takes precedence over auto-login and is read again after the delay, so
     * clearing it in the meantime cancels the run.
     */
    private volatile Runnable onConnectedCallback = null;

    // ================================================================== //
    //  CALLBACKS
    // ================================================================== //

    private volatile Consumer<Boolean> connectionStateCallback = null;
    /**
     * Guarded by the instance monitor. onText copies it under that lock and calls the copy, so a
     * handler may add or remove handlers without disturbing the loop.
     */
    private final List<Consumer<String>> messageHandlers = new ArrayList<>();
    /**
     * Lock-free FIFO filled by sendRaw and sendAutoLogin and drained by flushOutbox after each
     * successful handshake; switchAccount and clearOutbox empty it.
     */
    private final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<>();

    // ================================================================== //
    //  BROKER TIMEZONE (extracted from LOGIN_SUCCESS response)
    // ================================================================== //
    private volatile String brokerTimezone = null;

    /**
     * Null until a LOGIN_SUCCESS frame with a brokerTimezone field arrives. It keeps the last
     * value across reconnects and logouts.
     */
    public String getBrokerTimezone() { return brokerTimezone; }

    // ================================================================== //
    //  THREADS
    // ================================================================== //

    private volatile Thread heartbeatThread = null;
    /**
     * Only one reconnect thread is meant to be alive; startReconnectLoop returns early while this
     * one is running.
     */
    private volatile Thread reconnectThread = null;
    // Detects when the OS wakes from sleep/suspend
    private volatile Thread wakeWatcherThread = null;

    /**
     * Reset when the heartbeat starts and in onOpen, so a fresh socket is not judged dead on the
     * first check.
     */
    private volatile long lastPongTime = 0;
    /**
     * Drives the backoff delay; it is reset to 0 on a successful handshake, in forceReconnect,
     * reconnect and switchAccount.
     */
    private volatile int reconnectAttempt = 0;
    /**
     * Set when a handshake completes. The login watchdog measures from here, and 0 means no
     * handshake has completed yet.
     */
    private volatile long connectedAt = 0;

    // ================================================================== //
    //  PUBLIC API
    // ================================================================== //

    public ConnectionState getSessionState() { return sessionState; }
    /**
     * Null whenever the session is not logged in through setLoggedIn.
     */
    public String getCurrentAccount() { return currentAccount; }

    /**
     * CONNECTING does not count as connected, so openSocket checks that state separately to avoid
     * starting a second handshake.
     */
    public boolean isConnected() {
        return webSocket != null &&
               (sessionState == ConnectionState.CONNECTED ||
                sessionState == ConnectionState.AUTHENTICATING ||
                sessionState == ConnectionState.LOGGED_IN);
    }

    /**
     * Both conditions are needed because logout and switchAccount clear currentAccount and reset
     * the state in separate steps.
     */
    public boolean isLoggedIn() {
        return sessionState == ConnectionState.LOGGED_IN && currentAccount != null;
    }

    // ================================================================== //
    //  CONNECT
    // ================================================================== //

    /**
     * Stores the connection settings and opens the socket.
     * If a live socket points at a different URL, forces a reconnect to wsUrl instead.
     */
    public void connect(String wsUrl, String brokerHost, String brokerApiKey,
                        Integer clientVersion, String appName, String deviceName) {

        // All settings are stored before any connect decision, so openSocket, forceReconnect and
        // the reconnect loop it starts all dial the new URL.
        this.wsUrl = wsUrl;
        this.brokerHost = brokerHost;
        this.brokerApiKey = brokerApiKey;
        this.clientVersion = clientVersion;
        this.appName = appName;
        this.deviceName = deviceName;
        this.userClosed.set(false);  // Re-enable reconnect for new server
        // Starting the watcher is a no-op when one is already alive.
        startWakeWatcher();

        // ── Server-switch guard ──────────────────────────────────────────────
        // If the socket is alive but pointing at a different URL, close it and
        // reconnect to wsUrl.
        if (isConnected() && connectedUrl != null && wsUrl != null
                && !connectedUrl.equals(wsUrl)) {
            // Only reached when a socket is live against another URL; forceReconnect closes it and
            // the reconnect loop dials wsUrl after its first 1500 ms delay.
            System.out.println("════════════════════════════════════════════════════");
            System.out.println("🔀 [V41] Server switch detected on connect()");
            System.out.println("   Live socket: " + connectedUrl);
            System.out.println("   Requested:   " + wsUrl);
            System.out.println("   → Closing old socket and reconnecting");
            System.out.println("════════════════════════════════════════════════════");
            forceReconnect("V41 server switch → " + wsUrl);
            return;
        }

        // openSocket returns without doing anything if a socket is already live, a handshake is in
        // progress, or userClosed is set.
        openSocket();
    }

    /**
     * Ensures the socket points at wsUrl: no-op if already connected there,
     * forces a reconnect if connected elsewhere, connects otherwise.
     */
    public synchronized void ensureConnectedTo(String wsUrl) {
        // A null or empty URL is ignored, so this method never clears the stored target.
        if (wsUrl == null || wsUrl.isEmpty()) return;
        // Connected to exactly this URL already, so nothing changes.
        if (isConnected() && wsUrl.equals(connectedUrl)) return;  // already correct

        // Only the URL changes; host, key, version and names from the last connect call stay in
        // effect.
        this.wsUrl = wsUrl;
        this.userClosed.set(false);

        // A live socket to another URL is closed and redialled through the backoff loop; otherwise
        // the handshake starts right away.
        if (isConnected()) {
            System.out.println("🔀 [V41] ensureConnectedTo: switching live socket → " + wsUrl);
            forceReconnect("V41 ensureConnectedTo → " + wsUrl);
        } else {
            System.out.println("🔌 [V41] ensureConnectedTo: not connected — connecting → " + wsUrl);
            openSocket();
        }
    }

    /** Returns the wsUrl the currently-live socket was opened against. */
    public String getConnectedWsUrl() { return isConnected() ? connectedUrl : null; }

    /**
     * userClosed is set first so that every background loop, onClose and forceReconnect see it and
     * none of them restarts the connection during the teardown below.
     */
    public void disconnect() {
        userClosed.set(true);
        sessionState = ConnectionState.DISCONNECTED;
        stopReconnectLoop();
        stopHeartbeat();
        stopWakeWatcher();
        // closeSocket nulls webSocket before closing, so the later onClose for this socket does
        // its bookkeeping but does not reconnect, because userClosed is already true.
        closeSocket("Client closing");
        currentAccount = null;
        System.out.println("✅ [DISCONNECT] Connection closed, all reconnect stopped");

    }

    /**
     * Sends a LOGOUT frame only when a socket is up and an account is known, then clears all login
     * state and disconnects fully, including the wake watcher.
     */
    public synchronized void logout() {
        System.out.println("═══════════════════════════════════════");
        System.out.println("🚪 [SESSION] LOGOUT REQUESTED");
        System.out.println("   Account: " + currentAccount + "  State: " + sessionState);
        System.out.println("═══════════════════════════════════════");

        if (isConnected() && currentAccount != null) {
            Map<String, Object> logoutMsg = new LinkedHashMap<>();
            logoutMsg.put("type", "LOGOUT");
            logoutMsg.put("accountNumber", currentAccount);
            logoutMsg.put("timestamp", System.currentTimeMillis());
            try {
                // Send errors are ignored because the session is torn down in any case.
                if (webSocket != null) webSocket.sendText(JsonWriter.toJson(logoutMsg), true);
            } catch (Exception ignored) {}
            // The 200 ms pause lets the unawaited LOGOUT send proceed before disconnect closes the
            // socket; an interrupt ends the pause early and restores the interrupt flag.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        // Cleared before disconnect so no callback or pending login can act on the old account
        // once a new socket opens.
        currentAccount = null;
        pendingAccount = null;
        pendingPassword = null;
        onConnectedCallback = null;

        // Cleared so a later connect does not log this account in again automatically.
        disableAutoLogin();
        // Also stops the wake watcher, so the next connect call is needed to resume automatic
        // reconnects.
        disconnect();
        System.out.println("✅ [SESSION] LOGOUT COMPLETED");
    }

    /**
     * Closes the current session and reconnects the socket so a different
     * account can log in. Disconnect notifications are suppressed meanwhile.
     */
    public synchronized void switchAccount() {
        System.out.println("════════════════════════════════════════════════════");
        System.out.println("🔄 [INTEGRATION] Preparing for new login (Account Switch)...");
        System.out.println("════════════════════════════════════════════════════");

        // Set before closeSocket() so onClose() sees it and suppresses the
        // disconnect notification and reconnect loop.
        accountSwitching = true;

        // Stop any existing loops
        stopReconnectLoop();
        // The heartbeat is stopped before the close so it cannot report a timeout or start its own
        // reconnect against the socket being replaced.
        stopHeartbeat();

        // onClose for this socket sees accountSwitching set, so it suppresses the disconnect
        // notification and does not start the reconnect loop.
        closeSocket("Account switch");

        // Clear flags and stale queues
        pendingAccount = null;
        pendingPassword = null;
        onConnectedCallback = null;
        outbox.clear();  // discard stale commands from old account context
        // Set to DISCONNECTED so openSocket's isConnected and CONNECTING checks let the new
        // handshake through.
        sessionState = ConnectionState.DISCONNECTED;

        // Allow reconnection for the upcoming login
        currentAccount = null;
        // Cleared because openSocket returns at once while userClosed is true.
        userClosed.set(false);

        // A later failure restarts the backoff from its shortest delay of 1500 ms.
        reconnectAttempt = 0;

        System.out.println("✅ Flags reset: state=DISCONNECTED, outbox cleared");

        if (wsUrl != null && !wsUrl.isEmpty()) {
            System.out.println("🔌 Reconnecting to WebSocket...");
            // accountSwitching is cleared when setLoggedIn notifies "up" or by the safety thread
            // below; if this handshake fails, its completion still starts the reconnect loop.
            openSocket();
            // Safety: if the switch hasn't completed in 10s, clear the suppression.
            Thread safety = new Thread(() -> {
                // This thread is not marked daemon and is not tracked, so each switch creates its
                // own 10 s timer.
                try { Thread.sleep(10000); } catch (InterruptedException ignored) {}
                if (accountSwitching) {
                    System.out.println("⚠️ [SWITCH] Safety timeout — clearing switchingAccount flag");
                    accountSwitching = false;
                }
            }, "SwitchTimeout");
            // After 10 s, a switch still pending has its flag cleared so later disconnects are
            // reported and reconnect normally again.
            safety.start();
        } else {
            // No WebSocket URL — nothing to reconnect to
            accountSwitching = false;
            System.out.println("⚠️ No WebSocket URL saved — cannot reconnect");
        }
    }

    /**
     * Unlike forceReconnect, this keeps the current HttpClient and dials immediately instead of
     * waiting for the backoff loop.
     */
    public synchronized void reconnect() {
        System.out.println("🔄 [INTEGRATION] Reconnecting...");
        closeSocket("Reconnect requested");
        sessionState = ConnectionState.DISCONNECTED;
        userClosed.set(false);
        reconnectAttempt = 0;
        openSocket();
    }

    // ================================================================== //
    //  LOGIN INTEGRATION
    // ================================================================== //

    public synchronized void beginAuthenticating() {
        // Only CONNECTED may move to AUTHENTICATING; any other state is left as it is and only
        // logged.
        if (sessionState != ConnectionState.CONNECTED) {
            System.err.println("[INTEGRATION] ⚠️ Cannot authenticate: state=" + sessionState);
            return;
        }
        sessionState = ConnectionState.AUTHENTICATING;
        System.out.println("🔐 [SESSION] State → AUTHENTICATING");
    }

    public synchronized void setLoggedIn(String accountNumber) {
        if (accountNumber == null || accountNumber.isEmpty()) {
            System.err.println("[INTEGRATION] ❌ Cannot set LOGGED_IN: no account");
            return;
        }
        // The state is set without checking the previous one, so callers decide when a login has
        // succeeded.
        sessionState = ConnectionState.LOGGED_IN;
        currentAccount = accountNumber;
        System.out.println("════════════════════════════════════════");
        System.out.println("✅ [SESSION] State → LOGGED_IN  Account: " + accountNumber);
        System.out.println("════════════════════════════════════════");

        // Notifying "up" also ends a pending account switch.
        notifyConnectionState(true);
    }

    /** Stores the credentials of a pending login. */
    public synchronized void setPendingLogin(String account, String serverAddress) {
        // Overwrites any earlier pending login; clearPendingLogin or logout removes it.
        this.pendingAccount = account;
        this.pendingPassword = serverAddress;
        System.out.println("📝 [PENDING] Login set for: " + account);
    }

    public synchronized void clearPendingLogin() {
        pendingAccount = null;
        pendingPassword = null;
    }

    /**
     * True only when both fields are non-null; empty strings still count as present.
     */
    public boolean hasPendingLogin() {
        return pendingAccount != null && pendingPassword != null;
    }

    public String getPendingLoginAccount() { return pendingAccount; }
    public String getPendingLoginPassword() { return pendingPassword; }

    // Run (after a short delay) when the socket opens.
    public synchronized void setOnConnectedCallback(Runnable callback) { this.onConnectedCallback = callback; }
    /**
     * Clearing before the 300 ms delay in onOpen ends prevents the callback from running.
     */
    public synchronized void clearOnConnectedCallback() { this.onConnectedCallback = null; }

    // ================================================================== //
    //  AUTO-LOGIN METHODS
    // ================================================================== //

    public synchronized void enableAutoLogin(String account, String serverAddress) {
        // Used by onOpen after each new socket opens, unless an on-connect callback is set.
        this.autoLoginAccount = account;
        this.autoLoginServerMode = serverAddress;
        this.autoLoginEnabled = true;
        System.out.println("✅ [AUTO-LOGIN] Enabled for: " + account + " (" + serverAddress + ")");
    }

    /**
     * Also turns off the heartbeat's login watchdog, which only checks while auto-login is
     * enabled.
     */
    public synchronized void disableAutoLogin() {
        this.autoLoginEnabled = false;
        this.autoLoginAccount = null;
        this.autoLoginServerMode = null;
        System.out.println("🛑 [AUTO-LOGIN] Disabled");
    }

    // ================================================================== //
    //  CONNECTION STATE CALLBACK
    // ================================================================== //

    public void setConnectionStateCallback(Consumer<Boolean> callback) {
        // Receives true on login and false on lost connections; it runs on whichever thread
        // reports the change.
        this.connectionStateCallback = callback;
    }

    /**
     * Down events are dropped during an account switch, and the first up event ends the switch
     * before the callback runs; exceptions from the callback are logged, not rethrown.
     */
    private void notifyConnectionState(boolean up) {
        // Suppress disconnect callbacks during an account switch.
        if (!up && accountSwitching) {
            System.out.println("🔇 [SWITCH] Suppressing disconnect notification during account switch");
            return;
        }

        // Connection restored: the account switch is complete.
        if (up && accountSwitching) {
            accountSwitching = false;
            System.out.println("✅ [SWITCH] Account switch complete — connection restored");
        }

        Consumer<Boolean> cb = this.connectionStateCallback;
        if (cb != null) {
            try { cb.accept(up); } catch (Exception e) {
                System.err.println("❌ Connection state callback error: " + e.getMessage());
            }
        }
    }

    // ================================================================== //
    //  MESSAGE HANDLERS
    // ================================================================== //

    public synchronized void addMessageHandler(Consumer<String> handler) {
        // Duplicates are detected with equals, so registering the same lambda instance twice keeps
        // a single entry.
        if (handler != null && !messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    public synchronized void removeMessageHandler(Consumer<String> handler) {
        // Removing a handler that is not registered changes nothing.
        messageHandlers.remove(handler);
    }

    public synchronized void clearMessageHandlers() {
        messageHandlers.clear();
    }

    // ================================================================== //
    //  TRADE COMMAND SAFETY — never queued or replayed
    // ================================================================== //

    /**
     * Check if a raw message string is a trade command.
     * Trade commands must NEVER be queued, retried, or replayed.
     */
    private boolean isTradeCommand(String rawMessage) {
        // Matches by plain substring on the two spellings "type":"X" and "type": "X"; JsonWriter
        // output uses the first. Example: {"type":"CLOSE_TRADE","id":7} matches, while a LOGIN
        // frame does not.
        if (rawMessage == null) return false;
        for (String tradeType : TRADE_COMMAND_TYPES) {
            if (rawMessage.contains("\"type\":\"" + tradeType + "\"") ||
                rawMessage.contains("\"type\": \"" + tradeType + "\"")) {
                return true;
            }
        }
        return false;
    }

    // ================================================================== //
    //  SEND
    // ================================================================== //

    /**
     * Send a raw JSON string over the WebSocket.
     * Trade commands (EXECUTE_TRADE, CLOSE_TRADE, etc.) are NEVER queued:
     * if they cannot be sent they are rejected immediately with a log warning.
     * Other messages are queued in the outbox until the next connect.
     */
    public boolean sendRaw(String message) {
        // Null is rejected before classification, so it is neither sent nor queued.
        if (message == null) return false;

        // Classified once up front so both failure paths below can refuse to queue a trade
        // command.
        boolean isTrade = isTradeCommand(message);

        // The join blocks the caller until the frame is handed off or fails, so a failure is seen
        // here instead of being lost in the future.
        if (isConnected() && webSocket != null) {
            try {
                webSocket.sendText(message, true).join();
                return true;
            } catch (Exception e) {
                System.err.println("[SEND] Failed: " + e.getMessage());
                if (isTrade) {
                    // Never queue trade commands on failure
                    System.err.println("[SEND] ❌ Trade command NOT queued (send error)");
                    return false;
                }
                // A failed non-trade message goes to the tail of the outbox, behind anything
                // already queued.
                outbox.offer(message);
                return false;
            }
        }

        // Not connected — NEVER queue trade commands
        if (isTrade) {
            System.err.println("[SEND] ❌ Trade command rejected (not connected): " +
                              message.substring(0, Math.min(message.length(), 80)));
            return false;
        }

        // Non-trade commands are buffered until the next connect
        outbox.offer(message);
        // False means "not sent now"; the message still waits in the outbox for the next
        // successful handshake.
        return false;
    }

    /**
     * Serialized with the built-in JsonWriter, so the type key always takes the no-space form that
     * isTradeCommand detects.
     */
    public boolean sendMessage(Map<String, Object> message) {
        return sendRaw(JsonWriter.toJson(message));
    }

    /**
     * Alias for sendMessage, with the same queuing and trade rules.
     */
    public boolean send(Map<String, Object> message) {
        return sendMessage(message);
    }

    /**
     * Alias for addMessageHandler.
     */
    public void registerMessageHandler(Consumer<String> handler) {
        addMessageHandler(handler);
    }

    // ================================================================== //
    //  LOGIN (Sends LOGIN message to server)
    // ================================================================== //

    public boolean sendLogin(String accountNumber, String serverAddress) {
        // An empty account is refused before any state change.
        if (accountNumber == null || accountNumber.isEmpty()) {
            System.err.println("[INTEGRATION] ❌ Cannot send LOGIN: no account");
            return false;
        }

        // Moves CONNECTED to AUTHENTICATING; in any other state it only logs, and the LOGIN below
        // is still sent or queued.
        beginAuthenticating();

        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "LOGIN");
        msg.put("accountNumber", accountNumber);
        msg.put("user", accountNumber);
        // Defaults apply when connect did not supply app or device names or no server mode was
        // given.
        msg.put("app", appName != null ? appName : "BS Trader");
        msg.put("device", deviceName != null ? deviceName : "Desktop");
        msg.put("timestamp", System.currentTimeMillis());
        // Null serverAddress falls back to LIVE, the same default sendAutoLogin uses.
        msg.put("serverMode", serverAddress != null ? serverAddress : "LIVE");

        System.out.println("════════════════════════════════════════════════════");
        System.out.println("📤 Sending LOGIN: " + accountNumber + " (" + serverAddress + ")");
        System.out.println("════════════════════════════════════════════════════");

        // LOGIN is not a trade type, so when offline it is queued and goes out at the next connect
        // through flushOutbox.
        boolean sent = sendRaw(JsonWriter.toJson(msg));
        System.out.println(sent ? "✅ LOGIN sent" : "⏳ LOGIN queued");
        return sent;
    }

    // ================================================================== //
    //  OUTBOX
    // ================================================================== //

    public synchronized void clearOutbox() { outbox.clear(); }

    // ================================================================== //
    //  INTERNAL: SOCKET MANAGEMENT
    // ================================================================== //

    private void openSocket() {
        // userClosed and a missing URL end the attempt before the lock is taken, so disconnect
        // halts the reconnect loop's dials.
        if (userClosed.get()) return;
        if (wsUrl == null || wsUrl.isEmpty()) return;

        // tryLock() atomically acquires the lock or fails immediately,
        // so two concurrent calls cannot both open a socket.
        if (!connectLock.tryLock()) {
            System.out.println("[CONNECT] Another connect in progress — skipping");
            return;
        }

        try {
            // The lock and these two checks together keep at most one socket and one handshake at
            // a time.
            if (isConnected()) {
                System.out.println("[CONNECT] Already connected — skipping");
                return;
            }

            if (sessionState == ConnectionState.CONNECTING) {
                System.out.println("[CONNECT] Already connecting — skipping");
                return;
            }


            // Set inside the lock, before buildAsync, so a second caller that acquires the lock
            // after it is released still sees the handshake in flight. The lock only covers the
            // start, since buildAsync returns at once and the completion runs later on another
            // thread.
            sessionState = ConnectionState.CONNECTING;

            System.out.println("════════════════════════════════════════════════════");
            System.out.println("🔌 [CONNECT] Connecting to: " + wsUrl);
            System.out.println("════════════════════════════════════════════════════");

            String httpOrigin = toHttpOrigin(wsUrl);
            // Captured now so connectedUrl records the URL actually dialled. If wsUrl is changed by
            // connect or ensureConnectedTo before the handshake completes, the new socket is
            // closed and the stored URL is dialled instead.
            final String connectUrl = wsUrl; // effectively-final copy for lambda

            // Each handshake gets a fresh SocketListener, so fragment buffers never mix between
            // sockets.
            httpClient.newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .header("Origin", httpOrigin)
                    .buildAsync(URI.create(connectUrl), new SocketListener())
                    .whenComplete((ws, ex) -> {
                        // A failed handshake leaves no socket; the state goes back to DISCONNECTED
                        // so the next openSocket is not skipped as "already connecting".
                        if (ex != null) {
                            sessionState = ConnectionState.DISCONNECTED;
                            System.err.println("[CONNECT] ❌ Failed: " + ex.getMessage());

                            // Recreate HttpClient after consecutive failures
                            int failCount = failedConnectCount.incrementAndGet();
                            if (failCount >= MAX_FAILURES_BEFORE_RECREATE) {
                                try {
                                    httpClient = createHttpClient();
                                    failedConnectCount.set(0);
                                    System.out.println("🔄 [CONNECT] HttpClient recreated after " + failCount + " failures");
                                } catch (Exception recreateEx) {
                                    System.err.println("⚠️ HttpClient recreation failed: " + recreateEx.getMessage());
                                }
                            }

                            // Idempotent while a loop thread is alive, so a failure during the
                            // loop's own openSocket just lets that loop continue.
                            startReconnectLoop();
                        } else {
                            // The target changed while this handshake was running; the socket is
                            // stored first so forceReconnect's closeSocket closes it.
                            if (!connectUrl.equals(wsUrl)) {
                                webSocket = ws;
                                forceReconnect("Server changed during handshake → " + wsUrl);
                                return;
                            }
                            // Success resets the backoff and failure count, stamps connectedAt for
                            // the watchdog and ends the reconnect loop.
                            webSocket = ws;
                            sessionState = ConnectionState.CONNECTED;
                            connectedUrl = connectUrl;   // record which server this socket points to
                            reconnectAttempt = 0;
                            failedConnectCount.set(0);
                            // The login watchdog counts from this moment.
                            connectedAt = System.currentTimeMillis();  // login watchdog timer
                            stopReconnectLoop();
                            startHeartbeat();
                            System.out.println("[CONNECT] ✅ Connected to Broker Admin");
                            System.out.println("   State: CONNECTED (not logged in yet)");
                            // Messages buffered while offline are sent now, before the delayed
                            // on-connect callback or auto-login from onOpen runs.
                            flushOutbox();
                        }
                    });
        } finally {
            // Released as soon as the asynchronous handshake is started, not when it completes.
            connectLock.unlock();
        }
    }

    // ================================================================== //
    //  INTERNAL: RECONNECTION
    // ================================================================== //

    private synchronized void startReconnectLoop() {
        // Never started after disconnect or logout has set userClosed.
        if (userClosed.get()) return;
        // A second call while the loop thread lives does nothing, so callers may call this freely.
        if (reconnectThread != null && reconnectThread.isAlive()) return;

        reconnectThread = new Thread(() -> {
            System.out.println("🔄 [RECONNECT] Thread started");

            // Exits on userClosed, on interrupt from stopReconnectLoop, or once a connection is
            // seen.
            while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
                // Linear backoff, capped at RECONNECT_MAX_DELAY_MS
                long delay = Math.min(RECONNECT_BASE_DELAY_MS * (reconnectAttempt + 1), RECONNECT_MAX_DELAY_MS);
                reconnectAttempt++;

                System.out.println("[RECONNECT] Attempt #" + reconnectAttempt + " in " + delay + "ms...");

                try { Thread.sleep(delay); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                // Checked again after the sleep because the state may have changed while waiting.
                if (userClosed.get()) break;
                if (isConnected()) {
                    System.out.println("[RECONNECT] Already connected — stopping");
                    break;
                }

                // openSocket is asynchronous, so right after it isConnected is usually still
                // false; a successful handshake stops this loop through stopReconnectLoop, and a
                // failed one leaves it running.
                openSocket();

                if (isConnected()) break;
            }

            System.out.println("🛑 [RECONNECT] Thread stopped (attempts=" + reconnectAttempt + ")");
        }, "WS-Reconnect");

        // Daemon, so a pending reconnect does not keep the JVM alive.
        reconnectThread.setDaemon(true);
        reconnectThread.start();
    }

    /**
     * The reference is cleared at once, so startReconnectLoop can create a new thread even before
     * the interrupted one has exited.
     */
    private synchronized void stopReconnectLoop() {
        if (reconnectThread != null) { reconnectThread.interrupt(); reconnectThread = null; }
    }

    // ================================================================== //
    //  INTERNAL: HEARTBEAT (with dead-connection detection)
    // ================================================================== //

    private synchronized void startHeartbeat() {
        // Stops any earlier heartbeat first so only one thread pings the current socket.
        stopHeartbeat();
        // Starting the clock now prevents an immediate timeout on a new socket.
        lastPongTime = System.currentTimeMillis();

        heartbeatThread = new Thread(() -> {
            System.out.println("💓 [HEARTBEAT] Thread started (interval=" + HEARTBEAT_INTERVAL_MS + "ms)");

            // Ends on userClosed, interrupt, a missing socket, a timeout, a watchdog reconnect or
            // a failed ping.
            while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
                try { Thread.sleep(HEARTBEAT_INTERVAL_MS); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (userClosed.get()) break;

                // Read once per cycle so the null check and sendPing use the same socket.
                WebSocket ws = this.webSocket;
                // A socket cleared by onClose, onError or closeSocket ends this thread; a new one
                // is started after the next handshake.
                if (ws == null || sessionState == ConnectionState.DISCONNECTED) {
                    System.out.println("💓 [HEARTBEAT] No socket — stopping");
                    break;
                }

                // Detect dead connection via missed PONGs
                long timeSinceLastPong = System.currentTimeMillis() - lastPongTime;
                // The order notify, close, reconnect means listeners hear about the loss before
                // the replacement handshake begins.
                if (timeSinceLastPong > HEARTBEAT_TIMEOUT_MS) {
                    System.out.println("💔 [HEARTBEAT] No PONG for " + timeSinceLastPong + "ms — connection DEAD, forcing reconnect");
                    sessionState = ConnectionState.DISCONNECTED;
                    notifyConnectionState(false);
                    closeSocket("Heartbeat timeout");
                    startReconnectLoop();
                    break;

                }

                // Login watchdog: connected but not logged in for too long
                if (autoLoginEnabled && sessionState != ConnectionState.LOGGED_IN && connectedAt > 0) {
                    long connectedDuration = System.currentTimeMillis() - connectedAt;
                    if (connectedDuration > LOGIN_WATCHDOG_MS) {
                        System.out.println("⚠️ [LOGIN-WATCHDOG] Connected but NOT logged in for " + 
                                         (connectedDuration) + "ms (state=" + sessionState + ") — forcing fresh reconnect");
                        // forceReconnect stops the heartbeat, which interrupts this thread, and
                        // the break ends the loop directly.
                        forceReconnect("Login watchdog: stuck not logged in");
                        break;
                    }
                }

                // Send PING
                try {
                    // One-byte ping payload; the server's pong refreshes lastPongTime through
                    // onPong.
                    byte[] payload = new byte[]{1};
                    // The returned future is not awaited, so only exceptions thrown synchronously
                    // reach the catch below.
                    ws.sendPing(ByteBuffer.wrap(payload));
                } catch (Exception e) {
                    System.err.println("💓 [HEARTBEAT] PING failed: " + e.getMessage());
                    sessionState = ConnectionState.DISCONNECTED;
                    notifyConnectionState(false);
                    closeSocket("PING failed");
                    startReconnectLoop();
                    break;

                }
            }

            System.out.println("💓 [HEARTBEAT] Thread stopped");
        }, "WS-Heartbeat");

        // Daemon, so the heartbeat never keeps the JVM running.
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    /**
     * Interrupting ends the sleep, and the loop then exits on its interrupt check.
     */
    private synchronized void stopHeartbeat() {
        if (heartbeatThread != null) { heartbeatThread.interrupt(); heartbeatThread = null; }
    }

    // ================================================================== //
    //  WAKE WATCHER
    //
    //  A lightweight thread polls every WAKE_POLL_MS. If the actual time
    //  between polls exceeds WAKE_POLL_MS + WAKE_DRIFT_THRESHOLD_MS, the OS
    //  was suspended, and an immediate reconnect is forced.
    // ================================================================== //
    private synchronized void startWakeWatcher() {
        // Only one watcher runs. It survives reconnects and stops only through disconnect() or
        // once userClosed is set; connect starts it again.
        if (wakeWatcherThread != null && wakeWatcherThread.isAlive()) return;

        // A single thread polls the wall clock; its lastTick is local, so restarting the watcher
        // starts a fresh baseline.
        wakeWatcherThread = new Thread(() -> {
            System.out.println("🌅 [WAKE-WATCHER] Thread started (drift threshold=" + WAKE_DRIFT_THRESHOLD_MS + "ms)");
            long lastTick = System.currentTimeMillis();

            while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(WAKE_POLL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                // drift is the real time one sleep took.
                long now = System.currentTimeMillis();
                long drift = now - lastTick;
                lastTick = now;

                // If actual elapsed time is much larger than expected, system was suspended
                if (drift > WAKE_POLL_MS + WAKE_DRIFT_THRESHOLD_MS) {
                    // Example: after a 30 s suspend the drift is about 31000 ms, above 6000,
                    // giving an estimate of about 30000 ms. Normal scheduling jitter of a few
                    // milliseconds stays far below the threshold.
                    long suspendEstimate = drift - WAKE_POLL_MS;
                    System.out.println("════════════════════════════════════════════════════");
                    System.out.println("🌅 [WAKE-WATCHER] System suspend detected: ~" + suspendEstimate + "ms");
                    System.out.println("   Triggering immediate reconnect (bypass heartbeat + backoff)");
                    System.out.println("════════════════════════════════════════════════════");
                    // forceReconnect ignores the request once userClosed is set.
                    forceReconnect("Wake-from-sleep");
                }
            }
            System.out.println("🌅 [WAKE-WATCHER] Thread stopped");
        }, "WS-WakeWatcher");

        wakeWatcherThread.setDaemon(true);
        wakeWatcherThread.start();
    }

    private synchronized void stopWakeWatcher() {
        if (wakeWatcherThread != null) { wakeWatcherThread.interrupt(); wakeWatcherThread = null; }
    }

    /**
     * Force an immediate reconnect: closes the socket, recreates the HttpClient
     * and restarts the reconnect loop.
     */
    public synchronized void forceReconnect(String reason) {
        // Refused after disconnect or logout so a late timer or watchdog cannot reopen a closed
        // session.
        if (userClosed.get()) {
            System.out.println("[FORCE-RECONNECT] Ignored — user closed");
            return;
        }
        System.out.println("⚡ [FORCE-RECONNECT] " + reason);
        // The heartbeat goes first so it cannot report the planned close as a dead link.
        stopHeartbeat();
        closeSocket("Force reconnect: " + reason);

        try {
            // A new HttpClient replaces the one used for earlier handshakes; a failure to build it
            // keeps the old one.
            httpClient = createHttpClient();
            System.out.println("🔄 [FORCE-RECONNECT] HttpClient recreated");
        } catch (Exception e) {
            System.err.println("⚠️ [FORCE-RECONNECT] HttpClient recreation failed: " + e.getMessage());
        }

        // DISCONNECTED and attempt 0 let the loop's openSocket pass its checks and start from the
        // shortest delay.
        sessionState = ConnectionState.DISCONNECTED;
        reconnectAttempt = 0;
        failedConnectCount.set(0);
        // Stopping then starting guarantees a fresh loop even if one was running; the first dial
        // happens after 1500 ms.
        stopReconnectLoop();
        startReconnectLoop();
    }

    // ================================================================== //
    //  INTERNAL: CLOSE SOCKET
    // ================================================================== //

    private void closeSocket(String reason) {
        // The field is cleared before sendClose, so this socket's later onClose passes its
        // "current socket" guard and runs the normal bookkeeping. sessionState is left for callers
        // to set.
        WebSocket ws = this.webSocket;
        this.webSocket = null;
        connectedUrl = null;   // no live socket — reset tracking
        if (ws != null) {
            // Close errors are ignored because the reference has already been dropped.
            try { ws.sendClose(WebSocket.NORMAL_CLOSURE, reason); } catch (Exception ignored) {}
        }
    }

    // ================================================================== //
    //  INTERNAL: OUTBOX FLUSH
    // ================================================================== //

    private void flushOutbox() {
        // Snapshot of the socket so every message in this flush goes to the same connection.
        WebSocket ws = this.webSocket;
        if (ws == null) return;

        while (true) {
            // Drains in FIFO order until the queue is empty or a send fails.
            String msg = outbox.poll();
            if (msg == null) break;

            // Safety net — never send trade commands from the outbox.
            if (isTradeCommand(msg)) {
                System.out.println("[OUTBOX] ⚠️ Discarding stale trade command: " +
                                  msg.substring(0, Math.min(msg.length(), 80)));
                continue;
            }

            try {
                // Joined so a failure is caught immediately; the failed message goes back to the
                // tail, the flush stops, and the rest wait for the next handshake.
                ws.sendText(msg, true).join();
            } catch (Exception e) {
                outbox.offer(msg);
                break;
            }
        }
    }

    // ================================================================== //
    //  AUTO-LOGIN AFTER RECONNECTION
    // ================================================================== //

    private void sendAutoLogin() {
        // Called from the AutoLoginThread started in onOpen after the 300 ms delay.
        if (!autoLoginEnabled || autoLoginAccount == null) return;

        System.out.println("════════════════════════════════════════════════════");
        System.out.println("🔄 [AUTO-LOGIN] Reconnect login: " + autoLoginAccount);
        System.out.println("════════════════════════════════════════════════════");

        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "LOGIN");
        msg.put("accountNumber", autoLoginAccount);
        msg.put("user", autoLoginAccount);
        msg.put("app", appName != null ? appName : "BS Trader");
        msg.put("device", deviceName != null ? deviceName : "Desktop");
        msg.put("timestamp", System.currentTimeMillis());
        msg.put("serverMode", autoLoginServerMode != null ? autoLoginServerMode : "LIVE");
        // reconnect=true is the only field that distinguishes this LOGIN from the one sendLogin
        // builds.
        msg.put("reconnect", true);

        try {
            WebSocket ws = this.webSocket;
            // The frame is not joined here, so only synchronous send errors fall into the catch
            // and requeue it.
            if (ws != null && isConnected()) {
                ws.sendText(JsonWriter.toJson(msg), true);
                System.out.println("✅ [AUTO-LOGIN] LOGIN sent (reconnect=true)");
            } else {
                System.out.println("⚠️ [AUTO-LOGIN] Socket not ready — queueing");
                // LOGIN is not a trade type, so flushOutbox sends it at the next handshake.
                outbox.offer(JsonWriter.toJson(msg));
            }
        } catch (Exception e) {
            System.err.println("❌ [AUTO-LOGIN] Failed: " + e.getMessage());
            outbox.offer(JsonWriter.toJson(msg));
        }
    }

    // ================================================================== //
    //  Derive the HTTP Origin header from wsUrl.
    //  Falls back to ServerConfig, then localhost.
    // ================================================================== //
    private String toHttpOrigin(String wsUrl) {
        // A null URL falls back to the configured API URL, then to localhost.
        if (wsUrl == null) {
            // Fallback: try ServerConfig, then localhost
            ServerConfig cfg = ServerConfig.getInstance();
            if (cfg.isConfigured() && cfg.getApiUrl() != null) return cfg.getApiUrl();
            return "http://localhost:8081";
        }
        try {
            URI uri = URI.create(wsUrl);
            String scheme = "ws".equals(uri.getScheme()) ? "http" : "https";
            int port = uri.getPort();
            return port == -1 ? scheme + "://" + uri.getHost()
                              : scheme + "://" + uri.getHost() + ":" + port;
        } catch (Exception e) {
            ServerConfig cfg = ServerConfig.getInstance();
            if (cfg.isConfigured() && cfg.getApiUrl() != null) return cfg.getApiUrl();
            return "http://localhost:8081";
        }
    }

    // ================================================================== //
    //  WEBSOCKET LISTENER
    // ================================================================== //

    private final class SocketListener implements WebSocket.Listener {

        /**
         * Holds fragments of one text message until the frame marked last arrives.
         */
        private final StringBuilder messageBuffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            // The socket and state are also set here, alongside the handshake completion in
            // openSocket.
            webSocket = ws;
            sessionState = ConnectionState.CONNECTED;
            // Resets the liveness clock, like startHeartbeat does.
            lastPongTime = System.currentTimeMillis();

            System.out.println("════════════════════════════════════════");
            System.out.println("✅ [SESSION] WebSocket opened — State: CONNECTED");
            System.out.println("════════════════════════════════════════");

            // The default onOpen requests the first message; without it no onText would be
            // delivered.
            WebSocket.Listener.super.onOpen(ws);

            // A queued on-connect callback takes precedence over auto-login.
            if (onConnectedCallback != null) {
                System.out.println("🔄 [RECONNECT] Executing pending login callback...");
                new Thread(() -> {
                    try {
                        Thread.sleep(PENDING_CALLBACK_DELAY_MS);
                        // Read again after the delay so a callback cleared in the meantime is
                        // skipped.
                        Runnable cb = onConnectedCallback;
                        if (cb != null) {
                            cb.run();
                        }
                    } catch (Exception e) {
                        System.err.println("❌ Pending login callback error: " + e.getMessage());
                    }
                }, "PendingLoginThread").start();
            } else if (autoLoginEnabled && autoLoginAccount != null) {
                System.out.println("🔄 [RECONNECT] Auto-login: " + autoLoginAccount);
                new Thread(() -> {
                    try {
                        Thread.sleep(PENDING_CALLBACK_DELAY_MS);
                        sendAutoLogin();
                    } catch (Exception e) {
                        System.err.println("❌ Auto-login error: " + e.getMessage());
                    }
                }, "AutoLoginThread").start();
            } else {
                System.out.println("ℹ️ No auto-login configured (first connection or after logout)");
            }
        }

        /**
         * Fragments are appended until last is true, then the whole message is logged, dispatched
         * and inspected. Every frame, partial or not, refreshes the liveness clock and requests
         * the next message.
         */
        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // A null fragment adds nothing but still counts toward completing the message.
            if (data != null) messageBuffer.append(data);

            if (last) {
                String complete = messageBuffer.toString();
                // Cleared right after copying so the next message starts empty.
                messageBuffer.setLength(0);

                if (!complete.isEmpty()) {
                    // Log (skip price updates to reduce noise)
                    if (!complete.contains("\"type\":\"PRICE_UPDATE\"") &&
                        !complete.contains("\"type\":\"PRICE_BATCH_UPDATE\"") &&
                        !complete.contains("\"type\":\"TICK\"") &&
                        !complete.contains("\"type\":\"PRICES_BATCH\"")) {
                        // Long messages are logged only by length.
                        if (complete.length() > 200) {
                            System.out.println("[WS] 📩 Message: " + complete.length() + " chars");
                        } else {
                            System.out.println("[WS] 📩 " + complete);
                        }
                    }

                    // Forward ALL messages to registered handlers
                    List<Consumer<String>> handlers;
                    // Copied under the instance lock; handlers run outside it, and one failing
                    // handler does not stop the others.
                    synchronized (BrokerWebSocketClient.this) { handlers = new ArrayList<>(messageHandlers); }
                    for (Consumer<String> handler : handlers) {
                        try { handler.accept(complete); } catch (Exception e) {
                            System.err.println("[WS] ❌ Handler error: " + e.getMessage());
                        }
                    }

                    // ---- Extract broker timezone from LOGIN_SUCCESS ----
                    if (complete.contains("LOGIN_SUCCESS") && complete.contains("brokerTimezone")) {
                        try {
                            int idx = complete.indexOf("\"brokerTimezone\"");
                            if (idx >= 0) {
                                int colon = complete.indexOf(":", idx);
                                int q1 = complete.indexOf("\"", colon + 1);
                                int q2 = complete.indexOf("\"", q1 + 1);
                                if (q1 >= 0 && q2 > q1) {
                                    brokerTimezone = complete.substring(q1 + 1, q2);
                                    System.out.println("📊 V50: Broker timezone extracted from LOGIN_SUCCESS: " + brokerTimezone);
                                    // Push to all open charts
                                    try {
                                        com.zalronix.chart.simple.SimpleChartController
                                            .pushBrokerTimezoneToAllCharts(brokerTimezone);
                                    } catch (Exception e) {
                                        System.out.println("⚠️ V50: Timezone push failed: " + e.getMessage());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("⚠️ V50: Could not extract broker timezone: " + e.getMessage());
                        }
                    }

                    // ---- CandleEdit: server tells us to evict cached candle data ----
                    if (complete.contains("CANDLE_CACHE_INVALIDATE")) {
                        try {
                            // Simple key-value extraction (no external JSON parser needed)
                            String symbol    = jsonStr(complete, "symbol");
                            String timeframe = jsonStr(complete, "timeframe");
                            if (symbol != null && timeframe != null) {
                                System.out.println("📊 [CandleEdit] Received CANDLE_CACHE_INVALIDATE for "
                                        + symbol + " " + timeframe);
                                SimpleChartController.invalidateCandleCache(symbol, timeframe);
                            }
                        } catch (Exception e) {
                            System.err.println("⚠️ [CandleEdit] Error handling CANDLE_CACHE_INVALIDATE: " + e.getMessage());
                        }
                    }
                }
            }
            // Any text frame counts as a sign of life, so steady price traffic satisfies the
            // heartbeat even when pongs arrive late.
            lastPongTime = System.currentTimeMillis();
            // Flow control: one message is requested at a time, so omitting this would stall all
            // further delivery.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            // Each pong refreshes the liveness clock and requests the next message.
            lastPongTime = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        /**
         * A close from a socket that is no longer current goes straight to default handling and
         * does not touch state. When webSocket is null, for example after closeSocket, the event
         * is handled as current.
         */
        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            if (webSocket != null && ws != webSocket) return WebSocket.Listener.super.onClose(ws, statusCode, reason);
            webSocket = null;
            ConnectionState old = sessionState;
            sessionState = ConnectionState.DISCONNECTED;

            System.out.println("════════════════════════════════════════");
            System.out.println("🔌 [SESSION] Connection closed: " + statusCode + " — " + reason);
            System.out.println("   Previous state: " + old);
            System.out.println("════════════════════════════════════════");

            // Suppressed while accountSwitching is set.
            notifyConnectionState(false);
            stopHeartbeat();
            // No reconnect after disconnect or logout, or during an account switch, which opens
            // its own socket.
            if (!userClosed.get() && !accountSwitching) {
                System.out.println("[RECONNECT] Starting reconnect (not user-closed)...");
                startReconnectLoop();
            }
            return WebSocket.Listener.super.onClose(ws, statusCode, reason);
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Same stale-socket guard as onClose; errors from a replaced socket are ignored.
            if (webSocket != null && ws != webSocket) return;
            webSocket = null;
            sessionState = ConnectionState.DISCONNECTED;
            System.err.println("❌ [SESSION] WebSocket error: " + error.getMessage());
            notifyConnectionState(false);
            stopHeartbeat();
            // Mirrors onClose: reconnect unless the user closed the session or an account switch
            // is running.
            if (!userClosed.get() && !accountSwitching) {
                startReconnectLoop();
            }
        }
    }

    // ================================================================== //
    //  JSON EXTRACTION HELPER
    // ================================================================== //

    /** Extract a string value for the given key from a flat JSON string. */
    private static String jsonStr(String json, String key) {
        // Example: {"symbol":"EURUSD","timeframe":"M5"} with key symbol gives EURUSD. A missing
        // key returns null, and so does a value without a closing quote after the colon.
        String marker = "\"" + key + "\"";
        int ki = json.indexOf(marker);
        if (ki < 0) return null;
        int col = json.indexOf(":", ki + marker.length());
        int q1 = json.indexOf("\"", col + 1);
        int q2 = json.indexOf("\"", q1 + 1);
        return (q1 >= 0 && q2 > q1) ? json.substring(q1 + 1, q2) : null;
    }

    // ================================================================== //
    //  BUILT-IN JSON WRITER
    // ================================================================== //

    public static final class JsonWriter {
        /**
         * Keys are cast to String and written in the map's iteration order, so a LinkedHashMap
         * keeps "type" first.
         */
        public static String toJson(Map<String, Object> map) {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through the same escaping as string values.
                sb.append('"').append(escapeJson((String) e.getKey())).append('"').append(':');
                sb.append(serializeValue(e.getValue()));
            }
            sb.append('}');
            return sb.toString();
        }

        /**
         * Numbers and booleans are written bare, maps recursively, iterables as arrays, and
         * anything else as a quoted String.valueOf. Example: List.of(1, "a") gives [1,"a"].
         */
        private static String serializeValue(Object value) {
            if (value == null) return "null";
            if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
            // The unchecked cast relies on nested maps using String keys; toJson casts each key
            // anyway.
            if (value instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked")
                Map<String, Object> typed = (Map<String, Object>) m;
                return toJson(typed);
            }
            if (value instanceof Iterable<?> it) {
                StringBuilder a = new StringBuilder();
                a.append('[');
                boolean f = true;
                for (Object item : it) {
                    if (!f) a.append(',');
                    f = false;
                    a.append(serializeValue(item));
                }
                a.append(']');
                return a.toString();
            }
            return "\"" + escapeJson(String.valueOf(value)) + "\"";
        }

        /**
         * Backslash is replaced first so the backslashes added by the later replacements are not
         * doubled again. Example: a"b becomes a\"b.
         */
        private static String escapeJson(String s) {
            // Backslash, double quote, newline, carriage return and tab are escaped; null becomes
            // an empty string.
            return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        }
    }
}
