package com.zalronix.chart.connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Gestione WebSocket centrale: connessione, heartbeat, riconnessione,
 * sessione di login, access token e instradamento dei messaggi.
 */
public class TradeConnection {

    /**
     * The normal path is DISCONNECTED, CONNECTING, CONNECTED, AUTHENTICATING, LOGGED_IN. A close,
     * error, failed handshake, heartbeat timeout or forced reconnect goes back to DISCONNECTED.
     */
    public enum ConnectionState {
        DISCONNECTED,     // ✅ Standby (nessuna connessione)
        CONNECTING,       // 🔌 Handshake WebSocket in corso
        CONNECTED,        // 📡 WebSocket aperto, NON ancora loggato
        AUTHENTICATING,   // 🔐 Login in corso
        LOGGED_IN         // ✅ Login confermato (usabile)
    }

    /* ================= TIMING ================= */

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final long HEARTBEAT_INTERVAL_MS = 3000;   // PING ogni 3s
    private static final long HEARTBEAT_TIMEOUT_MS = 6000;    // 2 cicli senza PONG = morto
    private static final long RECONNECT_BASE_DELAY_MS = 1500; // backoff base
    private static final long RECONNECT_MAX_DELAY_MS = 10000; // max 10s
    private static final long CALLBACK_DELAY_MS = 300;        // delay prima del login

    // Watchdog di login: se con auto-login attivo non si raggiunge LOGGED_IN
    // entro 15s dalla connessione, si forza un reconnect pulito.
    private static final long LOGIN_WATCHDOG_MS = 15_000;

    // Refresh del token / rilevamento degli errori di sessione
    private static final long TOKEN_REFRESH_AGE_MS = 12L * 60 * 60 * 1000;   // "token > 12 h"
    private static final long TOKEN_REFRESH_COOLDOWN_MS = 60_000;            // una richiesta per minuto al massimo
    private static final long TOKEN_REFRESH_TIMEOUT_MS = 8_000;              // attesa della risposta TOKEN_REFRESH
    /** SessionManager in sicurezza (risolto via reflection). */
    private static final String SESSION_MANAGER_CLASS_NAME = "com.zalronix.security.SessionManager";

    /** Testo di errore dell'autenticazione del tradeserver ("Sign-in required"). */
    private static final String SIGN_IN_REQUIRED = "Sign-in required";

    // PC wake detection: a separate wall-clock drift checker.
    private static final long WAKE_CHECK_INTERVAL_MS = 1000;  // wake-watcher tick
    private static final long DRIFT_THRESHOLD_MS = 5000;      // > 5s tick = suspend

    // After N consecutive connect failures, recreate the HttpClient.
    private static final int MAX_CONNECT_FAILURES_BEFORE_RECREATE = 3;

    // Client → server trade commands: never queued for a later send.
    private static final java.util.Set<String> TRADE_COMMANDS = java.util.Set.of(
            "EXECUTE_TRADE", "CLOSE_TRADE", "MODIFY_TRADE", "PARTIAL_CLOSE",
            "CLOSE_ALL", "CLOSE_BY",
            "PLACE_ORDER", "CANCEL_ORDER", "MODIFY_ORDER",
            "BUY", "SELL", "BUY_LIMIT", "SELL_LIMIT", "BUY_STOP", "SELL_STOP", "MARKET",
            "TRADE_EXECUTION", "TRADE_CLOSE_REQUEST", "TRADE_CLOSE_BATCH_REQUEST",
            "TRADE_MODIFY_REQUEST", "TRADE_PARTIAL_CLOSE", "TRADE_PARTIAL_CLOSE_REQUEST",
            "PENDING_ORDER", "PENDING_ORDER_MODIFY", "PENDING_ORDER_DELETE"
    );

    /* ================= SINGLETON ================= */

    private static final TradeConnection INSTANCE = new TradeConnection();

    public static TradeConnection getInstance() {
        return INSTANCE;
    }

    private TradeConnection() {
    }

    /* ================= HTTP & WEBSOCKET ================= */

    // HttpClient ricreabile (dopo troppi fallimenti o su force reconnect)
    private volatile HttpClient httpClient = createHttpClient();
    private final AtomicInteger connectFailures = new AtomicInteger(0);

    private volatile WebSocket socket;

    private static HttpClient createHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    /* ================= STATE ================= */

    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile String connectedUrl = null; // URL WebSocket effettivamente connesso

    // Flag per spegnere la riconnessione permanentemente (logout volontario)
    private final AtomicBoolean userClosed = new AtomicBoolean(true);

    // Mutex anti-doppia connessione
    private final ReentrantLock connectLock = new ReentrantLock();

    /* ================= CONNECTION CONFIG ================= */

    private volatile String serverUrl;      // URL WebSocket completo
    private volatile String user;
    private volatile String token;
    private volatile Integer brokerId;
    private volatile String appName;
    private volatile String deviceName;

    /* ================= SESSION ================= */

    private volatile String currentAccount = null;

    // Flag per auto-reconnect dopo switch account
    private volatile boolean switchingAccount = false;

    // Flag per auto-login su riconnessione
    private volatile String autoLoginAccount = null;
    private volatile String autoLoginServerMode = null;
    private volatile boolean autoLoginEnabled = false;

    // Auto-login post-connessione
    private volatile String pendingAccount = null;
    private volatile String pendingPassword = null;
    private volatile Runnable onConnectedCallback = null;

    // Password ricordata (per account) per il re-login automatico alla riconnessione.
    private volatile String rememberedAccount = null;
    /**
     * This is used only for the account in rememberedAccount, and set only when a LOGIN_SUCCESS
     * confirms the attempt.
     */
    private volatile String loginPassword = null;

    // Credentials of the LOGIN being sent, remembered only on LOGIN_SUCCESS.
    private volatile String loginAttemptAccount = null;
    /**
     * These are overwritten by every LOGIN sent and cleared by every login reply.
     */
    private volatile String loginAttemptPassword = null;

    /* ================= READ-ONLY (investor password) ================= */

    // True when the broker signed us in with the INVESTOR password — the account
    // can be SEEN but no order sent. Reset by clearSession().
    private volatile boolean readOnly = false;
    private volatile long lastReadOnlyNoticeMs = 0L;

    /** Trade message types that are DROPPED in read-only mode. */
    private static final java.util.Set<String> READ_ONLY_BLOCKED_TYPES = java.util.Set.of(
            "EXECUTE_TRADE", "CLOSE_TRADE", "MODIFY_TRADE", "PARTIAL_CLOSE",
            "CLOSE_ALL", "CLOSE_BY", "PLACE_ORDER", "CANCEL_ORDER",
            "MODIFY_ORDER",
            "TRADE_EXECUTION", "BUY", "SELL", "TRADE_OPENED", "TRADE_CLOSED",
            "TRADE_CLOSE_REQUEST", "TRADE_CLOSE_BATCH_REQUEST",
            "TRADE_MODIFY_REQUEST", "PENDING_ORDER_MODIFY",
            "TRADE_PARTIAL_CLOSE", "TRADE_PARTIAL_CLOSE_REQUEST",
            "PENDING_ORDER", "PENDING_ORDER_DELETE", "PENDING_ORDER_TRIGGERED",
            "DELETE_MESSAGE"
    );

    public boolean isReadOnlySession() {
        return readOnly;
    }

    /* ================= ACCESS TOKEN (broker session JWT) ================= */

    // Session token the broker returns on login (accessToken field) or TOKEN_REFRESH.
    // Stored here AND in the global com.zalronix.security.SessionManager (via reflection);
    // sent as "Authorization: Bearer" by sendRequest().
    private volatile String accessToken = null;
    private volatile String tokenAccount = null;     // account the token belongs to
    private volatile long tokenStoredAt = 0;         // ms — refresh-after-12 h detection
    private volatile long tokenRefreshRequestedAt = 0;
    // A LOGIN sent by the auto-login after a reconnect: if refused, the session is ended.
    private volatile boolean reconnectLoginPending = false;
    // Set when the session is ended (FORCE_LOGOUT, refused or impossible re-login):
    // reconnect cycles and auto-login are stopped.
    private volatile boolean sessionEnded = false;
    /**
     * This lock guards creation of tokenFuture so concurrent callers share one request.
     */
    private final Object tokenLock = new Object();
    private volatile java.util.concurrent.CompletableFuture<String> tokenFuture = null;
    private volatile Consumer<String> sessionEndedCallback = null;
    private volatile Consumer<Boolean> connectionStateCallback = null;

    /* ================= MESSAGE ROUTING ================= */

    // Global message handlers for protocol-centric integration
    private final List<Consumer<String>> messageHandlers =
            new java.util.ArrayList<>();

    // Queue messaggi quando non connessi
    private final ConcurrentLinkedQueue<String> outbox =
            new ConcurrentLinkedQueue<>();

    // Broker timezone extracted from LOGIN_RESPONSE/LOGIN_SUCCESS
    private volatile String brokerTimezone = null;

    public String getBrokerTimezone() {
        return brokerTimezone;
    }

    /* ================= THREADS ================= */

    private volatile Thread heartbeatThread = null;
    private volatile Thread reconnectThread = null;
    private volatile Thread wakeWatcherThread = null;
    private volatile long lastPongAt = 0;
    private volatile int reconnectAttempts = 0;

    // Timestamp connessione per timeout login
    private volatile long connectedAt = 0;

    /* ================= GETTERS ================= */

    public ConnectionState getSessionState() {
        return state;
    }

    public String getCurrentAccount() {
        return currentAccount;
    }

    /**
     * CONNECTING does not count; both a socket and a post-handshake state are required.
     */
    public boolean isConnected() {
        return socket != null && (
                state == ConnectionState.CONNECTED ||
                        state == ConnectionState.AUTHENTICATING ||
                        state == ConnectionState.LOGGED_IN);
    }

    public boolean isLoggedIn() {
        return state == ConnectionState.LOGGED_IN && currentAccount != null;
    }

    /* ================= CONFIGURATION ================= */

    /**
     * Configura e connette al WebSocket.
     */
    public void configureAndConnect(String serverUrl, String user,
                                    String token, Integer brokerId,
                                    String appName, String deviceName) {
        this.serverUrl = serverUrl;
        this.user = user;
        this.token = token;
        this.brokerId = brokerId;
        this.appName = appName;
        this.deviceName = deviceName;

        // userClosed starts true, so nothing connects until this method, ensureConnectedTo,
        // switchAccount or reconnect clears it. sessionEnded is reset so a new configure can
        // reconnect after a FORCE_LOGOUT.
        userClosed.set(false);
        sessionEnded = false;
        startWakeWatcher();

        // Se già connesso ma serverUrl cambiato, forza switch del socket vivo
        if (isConnected() && connectedUrl != null && serverUrl != null
                && !connectedUrl.equals(serverUrl)) {
            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("🔀 [V41] Server switch detected on connect()");
            System.out.println("   Live socket: " + connectedUrl);
            System.out.println("   Requested:   " + serverUrl);
            System.out.println("   → Closing old socket and reconnecting");
            System.out.println("═══════════════════════════════════════════════════════════════");
            // openSocket alone would skip while the old socket is up. forceReconnect closes it and
            // reaches the new serverUrl after the 1500 ms base delay.
            forceReconnect("V41 server switch → " + serverUrl);
            return;
        }

        openSocket();
    }

    /**
     * Garantisce che il socket attivo sia connesso a 'url'.
     * Se già connessi a un URL DIVERSO, forza disconnect+reconnect.
     * Se già connessi allo stesso URL, NO-OP.
     */
    public synchronized void ensureConnectedTo(String url) {
        if (url == null || url.isEmpty()) return;

        // connectedUrl is set only after a successful handshake and cleared by closeSocket.
        if (isConnected() && url.equals(connectedUrl)) {
            return; // Già connessi allo stesso server
        }

        this.serverUrl = url;
        userClosed.set(false);
        sessionEnded = false;

        if (isConnected()) {
            System.out.println("🔀 [V41] ensureConnectedTo: switching live socket → " + url);
            forceReconnect("V41 ensureConnectedTo → " + url);
        } else {
            System.out.println("🔌 [V41] ensureConnectedTo: not connected — connecting → " + url);
            openSocket();
        }
    }

    /** Restituisce l'URL WebSocket effettivamente connesso (null se disconnesso) */
    public String getConnectedWsUrl() {
        return isConnected() ? connectedUrl : null;
    }

    /**
     * Disconnette manualmente (logout volontario). Spegne la riconnessione!
     */
    public void disconnect() {
        // userClosed is set first so the heartbeat, reconnect and wake-watcher loops exit, and so
        // the onClose caused by closeSocket does not schedule a reconnect.
        userClosed.set(true);
        state = ConnectionState.DISCONNECTED;

        stopReconnect();
        stopHeartbeat();
        stopWakeWatcher();
        closeSocket("Client closing");

        currentAccount = null;
        // The access token is not cleared here.
        System.out.println("✅ [DISCONNECT] Connection closed, all reconnect stopped");
    }

    /* ================= SESSION MANAGEMENT ================= */

    /**
     * Logout completo.
     */
    public synchronized void logout() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🚪 [SESSION] LOGOUT REQUESTED");
        System.out.println("   Account: " + currentAccount + "  State: " + state);
        System.out.println("═══════════════════════════════════════════════════════════════");

        if (isConnected() && currentAccount != null) {
            Map<String, Object> msg = new java.util.LinkedHashMap<>();
            msg.put("type", "LOGOUT");
            msg.put("accountNumber", currentAccount);
            msg.put("timestamp", System.currentTimeMillis());
            try {
                // LOGOUT goes straight to the socket, not through sendRaw, so it is neither queued
                // nor given credentials.
                if (socket != null) {
                    socket.sendText(Json.toJson(msg), true);
                }
            } catch (Exception ignore) {
            }

            try {
                // This gives the asynchronous LOGOUT send 200 ms before disconnect closes the
                // socket; the monitor stays held meanwhile.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        currentAccount = null;
        pendingAccount = null;
        pendingPassword = null;
        onConnectedCallback = null;
        // Messages queued for this session must not reach a later connection.
        outbox.clear();
        clearSession(); // password/token di questa sessione — NON persistono nel successivo LOGIN

        // Auto-login is turned off before disconnect, so no later connect can sign back in.
        disableAutoLogin();
        disconnect();
        System.out.println("✅ [SESSION] LOGOUT COMPLETED");
    }

    /**
     * Chiude la sessione corrente lato client (FORCE_LOGOUT del server, re-login
     * rifiutato o senza credenziali).
     *
     * <p>Diversa dal {@link #logout()} volontario: NON invia il messaggio LOGOUT
     * e NON chiude il socket.</p>
     *
     * <p>Effetti:</p>
     * <ul>
     *   <li>la riconnessione viene fermata e bloccata tramite {@code sessionEnded}</li>
     *   <li>password, token, pending-login e auto-login vengono eliminati</li>
     *   <li>viene notificato il {@code sessionEndedCallback} (solo la prima volta)</li>
     * </ul>
     *
     * @param reason  codice motivo della chiusura
     * @param message testo del motivo per l'utente (null/vuoto → testo predefinito)
     */
    private void endSession(String reason, String message) {
        // The flag and credential changes happen under the monitor, and the callback runs after it
        // is released. wasActive makes the callback fire once until sessionEnded is reset by
        // configureAndConnect, ensureConnectedTo, switchAccount, reconnect or a successful login.
        boolean wasActive;
        synchronized (this) {
            wasActive = !sessionEnded;
            sessionEnded = true;
            pendingAccount = null;
            pendingPassword = null;
            onConnectedCallback = null;

            // clearSession also completes any pending token wait with null.
            clearSession();
            disableAutoLogin();

            // userClosed non viene toccato: scheduleReconnect è bloccato
            // tramite la flag sessionEnded
            stopReconnect();
        }

        if (!wasActive) return; // già stata chiusa, evitiamo popup multipli
        String msg = (message != null && !message.isEmpty())
                ? message
                : "Your session has ended. Please login again.";

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🚪 [SESSION] Ended by the server (" + reason + "): " + msg);
        System.out.println("═══════════════════════════════════════════════════════════════");

        Consumer<String> cb = sessionEndedCallback;
        if (cb != null) {
            try {
                cb.accept(msg);
            } catch (Exception e) {
                System.err.println("❌ Session-ended callback error: " + e.getMessage());
            }
        } else {
            System.out.println("⚠️ [SESSION] No session-ended callback registered");
        }
    }

    /**
     * Prepara per un nuovo login (switch account).
     */
    public synchronized void switchAccount() {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔄 [INTEGRATION] Preparing for new login (Account Switch)...");
        System.out.println("═══════════════════════════════════════════════════════════════");

        // switchingAccount hides the disconnect from the UI and stops onClose and onError from
        // scheduling their own reconnect. It is cleared by the next notifyConnectionState(true),
        // from setLoggedIn, or by the 10 s timeout below.
        switchingAccount = true;
        stopReconnect();
        stopHeartbeat();
        closeSocket("Account switch");

        pendingAccount = null;
        pendingPassword = null;
        onConnectedCallback = null;
        // Messages queued for the previous account must not reach the new session.
        outbox.clear();
        // Credenziali e token del conto precedente non servono più
        clearSession();

        // DISCONNECTED lets openSocket pass its CONNECTING guard; socket is already null after
        // closeSocket.
        state = ConnectionState.DISCONNECTED;
        currentAccount = null;
        userClosed.set(false);
        sessionEnded = false;  // reset per permettere nuovo login
        reconnectAttempts = 0;

        System.out.println("✅ Flags reset: state=DISCONNECTED, outbox cleared");

        if (serverUrl != null && !serverUrl.isEmpty()) {
            System.out.println("🔌 Reconnecting to WebSocket...");
            openSocket();

            // This is a safety net if no login completes within 10 s. The flag is re-read after
            // the sleep, so a finished switch is left alone.
            new Thread(() -> {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }
                if (switchingAccount) {
                    System.out.println("⚠️ [SWITCH] Safety timeout — clearing switchingAccount flag");
                    switchingAccount = false;
                }
            }, "SwitchTimeout").start();
        } else {
            // Without a URL there is no reconnect, so nothing else would clear the flag.
            switchingAccount = false;
            System.out.println("⚠️ No WebSocket URL saved — cannot reconnect");
        }
    }

    // ═══════════════ COMPATIBILITY METHODS ═══════════════

    public synchronized void reconnect() {
        System.out.println("🔄 [INTEGRATION] Reconnecting...");
        // The socket is closed first so openSocket does not skip on isConnected, and the backoff
        // restarts from the base delay.
        closeSocket("Reconnect requested");
        state = ConnectionState.DISCONNECTED;
        userClosed.set(false);
        sessionEnded = false;  // reset per permettere riconnessione pulita
        reconnectAttempts = 0;
        openSocket();
    }

    public synchronized void markAuthenticating() {
        // Only CONNECTED may move to AUTHENTICATING. From any other state the call is ignored, but
        // login() still sends its LOGIN.
        if (state != ConnectionState.CONNECTED) {
            System.err.println("[INTEGRATION] ⚠️ Cannot authenticate: state=" + state);
            return;
        }
        state = ConnectionState.AUTHENTICATING;
        System.out.println("🔐 [SESSION] State → AUTHENTICATING");
    }

    public synchronized void setLoggedIn(String account) {
        if (account == null || account.isEmpty()) {
            System.err.println("[INTEGRATION] ❌ Cannot set LOGGED_IN: no account");
            return;
        }
        state = ConnectionState.LOGGED_IN;
        currentAccount = account;

        // Avvia la sincronizzazione del journal per questo account
        try {
            // A journal failure is logged and does not undo LOGGED_IN.
            com.zalronix.audio.AccountJournal.getInstance().loadAccount(account);
        } catch (Exception e) {
            System.err.println("[ACCOUNT-JOURNAL] sync not started: " + e.getMessage());
        }

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("✅ [SESSION] State → LOGGED_IN  Account: " + account);
        System.out.println("═══════════════════════════════════════════════════════════════");

        // This also ends an account switch in progress.
        notifyConnectionState(true);
    }

    public synchronized void setPendingLogin(String account, String password) {
        pendingAccount = account;
        pendingPassword = password;
        System.out.println("📝 [PENDING] Login set for: " + account);
    }

    public synchronized void clearPendingLogin() {
        pendingAccount = null;
        pendingPassword = null;
    }

    public boolean hasPendingLogin() {
        return pendingAccount != null && pendingPassword != null;
    }

    public String getPendingLoginAccount() { return pendingAccount; }
    public String getPendingLoginPassword() { return pendingPassword; }

    public synchronized void setOnConnectedCallback(Runnable callback) {
        this.onConnectedCallback = callback;
    }

    public synchronized void clearOnConnectedCallback() {
        this.onConnectedCallback = null;
    }

    public synchronized void enableAutoLogin(String account, String serverMode) {
        autoLoginAccount = account;
        autoLoginServerMode = serverMode;
        autoLoginEnabled = true;
        System.out.println("✅ [AUTO-LOGIN] Enabled for: " + account + " (" + serverMode + ")");
    }

    public synchronized void disableAutoLogin() {
        autoLoginEnabled = false;
        autoLoginAccount = null;
        autoLoginServerMode = null;
        System.out.println("🛑 [AUTO-LOGIN] Disabled");
    }

    /* ================= SESSION TOKEN ================= */

    /**
     * Token di sessione corrente: prima quello memorizzato da questa connessione,
     * altrimenti quello globale di {@code com.zalronix.security.SessionManager}
     * (via reflection). Null se non disponibile.
     */
    public String getAccessToken() {
        // This connection's token comes first, then the global one. A missing class or method, or
        // an empty value, gives null.
        String mine = accessToken;
        if (mine != null && !mine.isEmpty()) return mine;
        try {
            Class<?> sm = Class.forName(SESSION_MANAGER_CLASS_NAME);
            Object t = sm.getMethod("getAccessToken").invoke(null);
            String token = t != null ? t.toString() : null;
            return (token != null && !token.isEmpty()) ? token : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requests a fresh access token from the broker (TOKEN_REFRESH) and waits for it,
     * sharing a request already in flight. Returns null when unavailable (socket down,
     * session ended, or no answer within the timeout).
     */
    public String awaitAccessToken(long timeoutMs) {
        java.util.concurrent.CompletableFuture<String> fut;
        synchronized (tokenLock) {
            // Only one TOKEN_REFRESH is in flight at a time; later callers wait on the same
            // future, each with its own timeout.
            fut = tokenFuture;
            if (fut != null && !fut.isDone()) {
                // Request already in flight: share it
            } else {
                WebSocket ws = socket;
                // The request is refused without a live socket or after endSession, so nothing is
                // sent that could not be answered.
                if (ws == null || !isConnected() || sessionEnded) return null;
                fut = new java.util.concurrent.CompletableFuture<>();
                // The future is stored before sending, so a reply arriving during sendText still
                // finds it to complete.
                tokenFuture = fut;
                if (!requestTokenRefresh(ws)) {
                    // A failed send leaves no pending future, so the next call tries again.
                    tokenFuture = null;
                    return null;
                }
            }
        }
        // The wait is outside tokenLock so other callers can join. On timeout the future stays
        // pending until a later TOKEN_REFRESH reply or clearSession completes it.
        try {
            return fut.get(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            System.err.println("⚠️ [TOKEN] No TOKEN_REFRESH answer: " + e.getMessage());
            return null;
        }
    }

    /**
     * Callback invoked when the session is ended (FORCE_LOGOUT, refused re-login
     * or no credentials for the re-login). Receives the message to show to the user.
     */
    public void setSessionEndedCallback(Consumer<String> callback) {
        this.sessionEndedCallback = callback;
    }

    /**
     * Risultato di {@link #sendRequest} (richiesta HTTP verso il tradeserver).
     */
    public static final class HttpResponse {
        public final int statusCode;
        public final String body;
        /** true = il broker ha restituito 401 "Sign-in required" (anche dopo un eventuale refresh del token). */
        public final boolean sessionRequired;

        /**
         * The third argument is stored in sessionRequired; a null body becomes "".
         */
        HttpResponse(int statusCode, String body, boolean sessionRequired) {
            this.statusCode = statusCode;
            this.body = body != null ? body : "";
            this.sessionRequired = sessionRequired;
        }
    }

    /**
     * HTTP request to the tradeserver with the stored access token (Bearer).
     *
     * <p>On a 401 "Sign-in required" it requests a refresh (TOKEN_REFRESH on the live
     * socket) and retries once. If the final answer is still a 401 "Sign-in required"
     * the result is flagged {@code sessionRequired}.</p>
     */
    public HttpResponse sendRequest(String method, String url, String jsonBody,
                                    int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpResponse response = executeHttp(method, url, jsonBody, getAccessToken(),
                connectTimeoutMs, readTimeoutMs);
        // There is only one retry, and a 401 with an empty body also counts as sign-in required.
        if (response.statusCode == 401 && isSignInRequired(response.body)) {
            System.out.println("🔑 [TOKEN] " + method + " " + url
                    + " → 401, refreshing the access token");
            // The TOKEN_REFRESH reply arrives through the socket listener, which takes no new
            // message until the current onText returns. Called from a message handler, this call
            // waits the full 8000 ms and then keeps the first 401.
            String fresh = awaitAccessToken(TOKEN_REFRESH_TIMEOUT_MS);
            if (fresh != null && !fresh.isEmpty()) {
                response = executeHttp(method, url, jsonBody, fresh,
                        connectTimeoutMs, readTimeoutMs);
            }
        }
        // Only a final sign-in 401 is rebuilt with sessionRequired set; every other response passes
        // through unchanged.
        return response.statusCode == 401 && isSignInRequired(response.body)
                ? new HttpResponse(response.statusCode, response.body, true)
                : response;
    }

    /**
     * Consumer to notify UI of connection state changes.
     * Receives true when LOGGED_IN, false when disconnected.
     */
    public void setConnectionStateCallback(Consumer<Boolean> callback) {
        this.connectionStateCallback = callback;
    }

    /**
     * Notifica il callback UI del cambiamento di stato connessione.
     */
    private void notifyConnectionState(boolean connected) {
        // Durante switch account, sopprimi disconnessioni temporanee
        if (!connected && switchingAccount) {
            System.out.println("🔇 [SWITCH] Suppressing disconnect notification during account switch");
            return;
        }
        // Se riconnesso durante switch, resetta il flag
        if (connected && switchingAccount) {
            switchingAccount = false;
            System.out.println("✅ [SWITCH] Account switch complete — connection restored");
        }

        Consumer<Boolean> cb = connectionStateCallback;
        if (cb != null) {
            try {
                cb.accept(connected);
            } catch (Exception e) {
                System.err.println("❌ Connection state callback error: " + e.getMessage());
            }
        }
    }

    /* ================= MESSAGE SENDING ================= */

    public synchronized void addMessageHandler(
            Consumer<String> handler) {
        if (handler != null && !messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    public synchronized void removeMessageHandler(
            Consumer<String> handler) {
        messageHandlers.remove(handler);
    }

    public synchronized void clearMessageHandlers() {
        messageHandlers.clear();
    }

    /* ================= TRADE COMMAND HELPERS ================= */

    private boolean isTradeCommand(String json) {
        if (json == null) return false;
        for (String cmd : TRADE_COMMANDS) {
            // This is a substring match allowing no space or one space after the colon, and a type
            // inside a nested object also counts. The closing quote is part of the pattern, so
            // "CLOSE_ALL" does not match a longer name.
            if (json.contains("\"type\":\"" + cmd + "\"")
                    || json.contains("\"type\": \"" + cmd + "\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the text was sent. false covers blocked, dropped and
     * queued messages alike, so the result cannot tell a queued message from a lost one.
     */
    public boolean sendRaw(String json) {
        if (json == null) return false;

        // Credentials and cid are added first, so the read-only filter, trade detection and the
        // outbox all see the final payload.
        String payload = addCredentials(json);

        // Read-Only session: drop trade commands before they ever reach the broker.
        if (readOnly) {
            // Only the first "type" value is read, and it is compared in upper case, so "buy" is
            // blocked like "BUY".
            String t = extractJsonString(payload, "type");
            if (t != null && READ_ONLY_BLOCKED_TYPES.contains(t.toUpperCase(java.util.Locale.ROOT))) {
                System.out.println("[SEND] ⛔ " + t
                        + " not sent: investor (read-only) session");
                showReadOnlyNotice(false);
                return false;
            }
        }

        boolean isTrade = isTradeCommand(payload);

        // 🧠 Market-Maker messages (type MM_*): sent right now or DROPPED — never queued.
        if (isMarketMakerMessage(payload)) {
            if (isConnected() && socket != null) {
                try {
                    socket.sendText(payload, true).join();
                    return true;
                } catch (Exception e) {
                    System.err.println("[SEND] " + extractJsonString(payload, "type")
                            + " failed: " + e.getMessage());
                    return false;
                }
            }
            System.err.println("[SEND] " + extractJsonString(payload, "type")
                    + " not sent (not connected)");
            return false;
        }

        if (!isConnected() || socket == null) {
            if (isTrade) {
                // I comandi di trading NON vengono accodati: eseguiti in ritardo
                // dopo una riconnessione sarebbero pericolosi. Il caller riceve false.
                System.err.println("[SEND] ❌ Trade command rejected (not connected): "
                        + payload.substring(0, Math.min(payload.length(), 80)));
                return false;
            }
            // Non-trade messages wait here, credentials already added, until the next successful
            // connect flushes them.
            outbox.offer(payload);
            return false;
        }

        try {
            // true means the send completed; a failed send throws here.
            socket.sendText(payload, true).join();
            return true;
        } catch (Exception e) {
            System.err.println("[SEND] Failed: " + e.getMessage());
            if (isTrade) {
                // Mai accodare un comando di trading: scartato, il caller riceve false.
                System.err.println("[SEND] ❌ Trade command NOT queued (send error)");
                return false;
            }
            outbox.offer(payload);
            return false;
        }
    }

    public boolean sendMap(Map<String, Object> payload) {
        return sendRaw(Json.toJson(payload));
    }

    public boolean sendMessage(Map<String, Object> payload) {
        return sendMap(payload);
    }

    public void subscribe(Consumer<String> consumer) {
        addMessageHandler(consumer);
    }

    public boolean login(String accountNumber, String serverMode) {
        if (accountNumber == null || accountNumber.isEmpty()) {
            System.err.println("[INTEGRATION] ❌ Cannot send LOGIN: no account");
            return false;
        }

        // This is ignored unless CONNECTED; the LOGIN below is sent or queued either way.
        markAuthenticating();

        Map<String, Object> loginMsg = new LinkedHashMap<>();
        loginMsg.put("type", "LOGIN");
        loginMsg.put("accountNumber", accountNumber);
        // No password is set here; sendRaw's addCredentials adds the one remembered for this
        // account, if any.
        loginMsg.put("user", accountNumber);
        loginMsg.put("app", appName != null ? appName : "BS Trader");
        loginMsg.put("device", deviceName != null ? deviceName : "Desktop");
        loginMsg.put("timestamp", System.currentTimeMillis());
        loginMsg.put("serverMode", serverMode != null ? serverMode : "LIVE");

        System.out.println("═══════════════════════════════════════════════════════");
        System.out.println("📤 Sending LOGIN: " + accountNumber + " (" + serverMode + ")");
        System.out.println("═══════════════════════════════════════════════════════");

        boolean sent = sendRaw(Json.toJson(loginMsg));
        System.out.println(sent ? "✅ LOGIN sent" : "⏳ LOGIN queued");
        return sent;
    }

    public synchronized void clearOutbox() {
        outbox.clear();
    }

    /* ================= CONNECT ================= */

    private void openSocket() {
        // Guard 1: utente ha disconnesso volontariamente → non riconnettere mai
        if (userClosed.get()) return;
        if (serverUrl == null || serverUrl.isEmpty()) return;

        // Guard 2: mutex anti-doppia connessione
        if (!connectLock.tryLock()) {
            System.out.println("[CONNECT] Another connect in progress — skipping");
            return;
        }

        try {
            // Guard 3: già connessi?
            if (isConnected()) {
                System.out.println("[CONNECT] Already connected — skipping");
                return;
            }

            // Guard 4: già in STATE CONNECTING?
            if (state == ConnectionState.CONNECTING) {
                System.out.println("[CONNECT] Already connecting — skipping");
                return;
            }

            // This is set while the lock is held, so any later caller sees it at Guard 4. The
            // handshake outcome always moves it on to CONNECTED or DISCONNECTED.
            state = ConnectionState.CONNECTING;

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("🔌 [CONNECT] Connecting to: " + serverUrl);
            System.out.println("═══════════════════════════════════════════════════════════════");

            // Origin HTTP(S) derivato dall'URL WebSocket
            String wsUrl = serverUrl;
            URI uri = URI.create(wsUrl);
            String origin = resolveHttpBase(wsUrl);

            // Snapshot URL per callback lambda (serverUrl può cambiare durante il connect)
            final String urlAtConnect = wsUrl;

            httpClient.newWebSocketBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .header("Origin", origin)
                    .buildAsync(uri, new SocketListener())
                    .whenComplete((ws, err) -> {
                        if (err != null) {
                            // The state goes back to DISCONNECTED before scheduleReconnect;
                            // otherwise the next openSocket would skip on the CONNECTING guard.
                            state = ConnectionState.DISCONNECTED;
                            System.err.println("[CONNECT] ❌ Failed: " + err.getMessage());

                            // Contatore fallimenti: ricrea HttpClient se troppi
                            int failures = connectFailures.incrementAndGet();
                            // Three consecutive failed handshakes replace the HttpClient and
                            // restart the count, and any success also resets it. For example,
                            // failures 1 and 2 only retry, while the 3rd also builds a new client.
                            if (failures >= MAX_CONNECT_FAILURES_BEFORE_RECREATE) {
                                try {
                                    httpClient = createHttpClient();
                                    connectFailures.set(0);
                                    System.out.println("🔄 [CONNECT] HttpClient recreated after " + failures + " failures");
                                } catch (Exception recreateErr) {
                                    System.err.println("⚠️ HttpClient recreation failed: " + recreateErr.getMessage());
                                }
                            }

                            scheduleReconnect();
                        } else if (userClosed.get()) {
                            // Closed by the user during the handshake: the new socket is not kept.
                            if (socket == ws) socket = null;
                            state = ConnectionState.DISCONNECTED;
                            ws.sendClose(WebSocket.NORMAL_CLOSURE, "Client closing");
                        } else synchronized (this) {
                            // Under the connection's lock, so a stale handshake's forceReconnect
                            // can't close the socket a later handshake has just set.
                            if (!urlAtConnect.equals(serverUrl)) {
                                this.socket = ws;
                                forceReconnect("Server changed during handshake → " + serverUrl);
                                return;
                            }
                            // These fields are set before startHeartbeat, so its first tick
                            // already finds a socket and a fresh connectedAt for the login
                            // watchdog.
                            this.socket = ws;
                            state = ConnectionState.CONNECTED;
                            connectedUrl = urlAtConnect; // traccia l'URL effettivo del socket vivo
                            reconnectAttempts = 0;
                            connectFailures.set(0); // reset counter on success
                            connectedAt = System.currentTimeMillis();

                            // This interrupts the reconnect loop's sleep, which ends that thread.
                            // The loop's own isConnected check right after openSocket is usually
                            // still false, because the handshake completes asynchronously.
                            stopReconnect();
                            startHeartbeat();

                            System.out.println("[CONNECT] ✅ Connected to Broker Admin");
                            System.out.println("   State: CONNECTED (not logged in yet)");
                            com.zalronix.sound.JournalManager.getInstance().logConnected(urlAtConnect);

                            // flushOutbox reads socket, so queued messages can only go out after
                            // it is set above.
                            flushOutbox();
                        }
                    });

        } finally {
            connectLock.unlock();
        }
    }

    /* ================= RECONNECT ================= */

    private synchronized void scheduleReconnect() {
        if (userClosed.get()) return;
        // Sessione chiusa: non ripetere il login — l'utente deve rifare login manuale
        if (sessionEnded) {
            System.out.println("🛑 [RECONNECT] Not reconnecting - session ended by the server");
            return;
        }

        // Only one reconnect thread runs at a time. stopReconnect drops the reference, so a new
        // thread can start while an interrupted one is still finishing.
        if (reconnectThread != null && reconnectThread.isAlive()) {
            return; // Già in corso
        }

        reconnectThread = new Thread(() -> {
            System.out.println("🔄 [RECONNECT] Thread started");

            while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
                // Backoff lineare con cap
                long delay = RECONNECT_BASE_DELAY_MS * (reconnectAttempts + 1);
                delay = Math.min(delay, RECONNECT_MAX_DELAY_MS);
                reconnectAttempts++;

                System.out.println("[RECONNECT] Attempt #" + reconnectAttempts + " in " + delay + "ms...");

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                if (userClosed.get()) break;
                if (isConnected()) {
                    System.out.println("[RECONNECT] Already connected — stopping");
                    break;
                }

                // openSocket only starts the handshake. Success is reported by its callback, which
                // stops this thread through stopReconnect.
                openSocket();

                // Connessione già stabilita → esci
                if (isConnected()) break;
            }

            System.out.println("🛑 [RECONNECT] Thread stopped (attempts=" + reconnectAttempts + ")");
        }, "WS-Reconnect");

        reconnectThread.setDaemon(true);
        reconnectThread.start();
    }

    private synchronized void stopReconnect() {
        if (reconnectThread != null) {
            reconnectThread.interrupt();
            reconnectThread = null;
        }
    }

    /* ================= HEARTBEAT ================= */

    private synchronized void startHeartbeat() {
        stopHeartbeat();
        // The reset makes the PONG timeout count from this start, not from the previous
        // connection's last PONG.
        lastPongAt = System.currentTimeMillis();

        heartbeatThread = new Thread(() -> {
            System.out.println("💓 [HEARTBEAT] Thread started (interval=" + HEARTBEAT_INTERVAL_MS + "ms)");

            while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                if (userClosed.get()) break;

                WebSocket currentSocket = socket;
                if (currentSocket == null || state == ConnectionState.DISCONNECTED) {
                    System.out.println("💓 [HEARTBEAT] No socket — stopping");
                    break;
                }

                // Timeout PONG → connessione morta
                long elapsed = System.currentTimeMillis() - lastPongAt;
                // This is checked every 3000 ms against a 6000 ms limit, so a dead link is found 6
                // to 9 s after the last PONG or text frame.
                if (elapsed > HEARTBEAT_TIMEOUT_MS) {
                    System.out.println("💔 [HEARTBEAT] No PONG for " + elapsed + "ms — connection DEAD, forcing reconnect");
                    // The state goes to DISCONNECTED and the UI is told before closing. This
                    // thread then exits and leaves recovery to the reconnect loop with normal
                    // backoff.
                    state = ConnectionState.DISCONNECTED;
                    notifyConnectionState(false);
                    closeSocket("Heartbeat timeout");
                    scheduleReconnect();
                    break;
                }

                // Watchdog di login: connessi con auto-login attivo ma senza LOGGED_IN
                // entro LOGIN_WATCHDOG_MS → forza una connessione FRESCA che rifà
                // handshake e auto-login.
                if (autoLoginEnabled && state != ConnectionState.LOGGED_IN
                        && connectedAt > 0
                        && (System.currentTimeMillis() - connectedAt) > LOGIN_WATCHDOG_MS) {
                    // connectedAt > 0 keeps this from firing before the first successful
                    // handshake, and it only applies with auto-login on. The break matters because
                    // forceReconnect stops this very thread.
                    System.out.println("⚠️ [LOGIN-WATCHDOG] Connected but NOT logged in for "
                            + (System.currentTimeMillis() - connectedAt) + "ms (state=" + state
                            + ") — forcing fresh reconnect");
                    forceReconnect("Login watchdog: stuck not logged in");
                    break;
                }

                // Rinnova il token dopo 12 h
                maybeRefreshToken(currentSocket);

                try {
                    // The PONG answering this one-byte PING updates lastPongAt in onPong.
                    currentSocket.sendPing(ByteBuffer.wrap(new byte[]{1}));
                } catch (Exception e) {
                    System.err.println("💓 [HEARTBEAT] PING failed: " + e.getMessage());
                    state = ConnectionState.DISCONNECTED;
                    notifyConnectionState(false);
                    closeSocket("PING failed");
                    scheduleReconnect();
                    break;
                }
            }

            System.out.println("💓 [HEARTBEAT] Thread stopped");
        }, "WS-Heartbeat");

        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }

    private synchronized void stopHeartbeat() {
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
    }

    /* ================= WAKE-FROM-SLEEP DETECTOR ================= */

    /**
     * Avvia un watcher che rileva il risveglio dalla sospensione del sistema.
     *
     * Se un tick di 1 secondo dura oltre DRIFT_THRESHOLD_MS + 1s, il sistema è
     * stato sospeso → forziamo disconnect+reconnect immediatamente, senza
     * aspettare il timeout dell'heartbeat.
     */
    private synchronized void startWakeWatcher() {
        // A live watcher is reused. It keeps running across reconnects and stops only on
        // disconnect or once userClosed is set.
        if (wakeWatcherThread != null && wakeWatcherThread.isAlive()) return;

        wakeWatcherThread = new Thread(() -> {
            System.out.println("🌅 [WAKE-WATCHER] Thread started (drift threshold=" + DRIFT_THRESHOLD_MS + "ms)");
            long lastTick = System.currentTimeMillis();

            while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(WAKE_CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                long now = System.currentTimeMillis();
                long drift = now - lastTick;
                lastTick = now;

                // Se lo sleep è durato troppo, il sistema ha sospeso
                if (drift > DRIFT_THRESHOLD_MS + WAKE_CHECK_INTERVAL_MS) {
                    // A tick is 1000 ms, so a measured gap above 6000 ms means the process was
                    // paused. For example, a gap of 8000 ms logs about 7000 ms stuck.
                    long stuckFor = drift - WAKE_CHECK_INTERVAL_MS;
                    System.out.println("═══════════════════════════════════════════════════════════════");
                    System.out.println("🌅 [WAKE-WATCHER] System suspend detected: ~" + stuckFor + "ms");
                    System.out.println("   Triggering immediate reconnect (bypass heartbeat + backoff)");
                    System.out.println("═══════════════════════════════════════════════════════════════");

                    forceReconnect("Wake-from-sleep");
                    // Il wake-watcher continua
                }
            }

            System.out.println("🌅 [WAKE-WATCHER] Thread stopped");
        }, "WS-WakeWatcher");

        wakeWatcherThread.setDaemon(true);
        wakeWatcherThread.start();
    }

    private synchronized void stopWakeWatcher() {
        if (wakeWatcherThread != null) {
            wakeWatcherThread.interrupt();
            wakeWatcherThread = null;
        }
    }

    /**
     * Forza una riconnessione immediata: chiude socket corrente, ricrea HttpClient,
     * riavvia la riconnessione.
     */
    public synchronized void forceReconnect(String reason) {
        // A voluntary disconnect wins over every automatic trigger routed here: heartbeat
        // watchdog, wake watcher and server switch.
        if (userClosed.get()) {
            System.out.println("[FORCE-RECONNECT] Ignored — user closed");
            return;
        }

        // Only the heartbeat is stopped; the wake watcher calls this method and must keep running.
        System.out.println("⚡ [FORCE-RECONNECT] " + reason);

        // Stop leggero di heartbeat (non wake-watcher!)
        stopHeartbeat();

        // Chiudi socket corrente (graceful)
        closeSocket("Force reconnect: " + reason);

        // Ricrea HttpClient se possibile
        try {
            httpClient = createHttpClient();
            System.out.println("🔄 [FORCE-RECONNECT] HttpClient recreated");
        } catch (Exception e) {
            System.err.println("⚠️ [FORCE-RECONNECT] HttpClient recreation failed: " + e.getMessage());
        }

        // Reset backoff
        state = ConnectionState.DISCONNECTED;
        // DISCONNECTED and a zero attempt count let the reconnect thread's first openSocket pass its
        // guards after the base 1500 ms delay.
        reconnectAttempts = 0;
        connectFailures.set(0);

        // Avvia riconnessione con backoff normale (1500ms base)
        stopReconnect();
        scheduleReconnect();
    }

    /* ================= SOCKET HELPERS ================= */

    private void closeSocket(String reason) {
        // The field is cleared before the close is sent, so other threads stop using this socket
        // at once. A failing sendClose is ignored because the link is being abandoned.
        WebSocket s = socket;
        socket = null;
        connectedUrl = null; // il socket non è più sull'URL precedente

        if (s != null) {
            try {
                s.sendClose(WebSocket.NORMAL_CLOSURE, reason);
            } catch (Exception ignored) {
            }
        }
    }

    private void flushOutbox() {
        WebSocket currentSocket = socket;
        if (currentSocket == null) return;

        String msg;
        // Messages leave in queue order. On a send error the message goes back to the tail, behind
        // any still queued, and flushing stops until the next successful connect.
        while ((msg = outbox.poll()) != null) {
            // Safety net: scarta eventuali comandi di trading rimasti in coda.
            // Mai flushare un'azione di trading stale dopo una riconnessione.
            if (isTradeCommand(msg)) {
                System.out.println("[OUTBOX] ⚠️ Discarding stale trade command: "
                        + msg.substring(0, Math.min(msg.length(), 80)));
                continue;
            }
            try {
                currentSocket.sendText(msg, true).join();
            } catch (Exception e) {
                outbox.offer(msg);
                break;
            }
        }
    }

    /* ================= AUTO-LOGIN LOGIC ================= */

    private void performAutoLogin() {
        if (!autoLoginEnabled || autoLoginAccount == null) {
            return;
        }
        // Sessione chiusa: niente auto-login
        if (sessionEnded) {
            return;
        }

        String account = autoLoginAccount;
        // Password and token are each used only if saved for this same account.
        String password = account.equals(rememberedAccount) ? loginPassword : null;
        String token = account.equals(tokenAccount) ? accessToken : null;
        if ((password == null || password.isEmpty())
                && (token == null || token.isEmpty())) {
            System.out.println("🛑 [AUTO-LOGIN] No password or access token for "
                    + account + " — the user must log in again");
            // With nothing to sign in with, the session is ended, which also stops the reconnect
            // cycle.
            endSession("NO_CREDENTIAL",
                    "Your session has expired. Please login again.");
            return;
        }

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔄 [AUTO-LOGIN] Reconnect login: " + account
                + " (password: " + ((password != null && !password.isEmpty()) ? "yes" : "no")
                + ", token: " + ((token != null && !token.isEmpty()) ? "yes" : "no") + ")");
        System.out.println("═══════════════════════════════════════════════════════════════");

        // LOGIN con le credenziali ricordate (password e/o accessToken) + "reconnect": true.
        Map<String, Object> loginMsg = new LinkedHashMap<>();
        // This LOGIN is sent straight on the socket rather than through sendRaw, so the
        // credentials are put in here explicitly.
        loginMsg.put("type", "LOGIN");
        loginMsg.put("accountNumber", account);
        loginMsg.put("user", account);
        if (password != null && !password.isEmpty()) {
            loginMsg.put("password", password);
        }
        if (token != null && !token.isEmpty()) {
            loginMsg.put("accessToken", token);
        }
        loginMsg.put("app", appName != null ? appName : "BS Trader");
        loginMsg.put("device", deviceName != null ? deviceName : "Desktop");
        loginMsg.put("timestamp", System.currentTimeMillis());
        loginMsg.put("serverMode", autoLoginServerMode != null ? autoLoginServerMode : "LIVE");
        loginMsg.put("reconnect", true);

        // These are set before sending so the reply pairs with this attempt; reconnectLoginPending
        // makes a refusal end the session.
        loginAttemptAccount = account;
        loginAttemptPassword = (password != null && !password.isEmpty()) ? password : null; // token-only: niente da ricordare
        reconnectLoginPending = true;

        try {
            WebSocket currentSocket = socket;
            if (currentSocket != null && isConnected()) {
                currentSocket.sendText(Json.toJson(loginMsg), true);
                System.out.println("✅ [AUTO-LOGIN] LOGIN sent (reconnect=true)");
            } else {
                System.out.println("⚠️ [AUTO-LOGIN] Socket not ready — queueing");
                // LOGIN is not a trade command, so the queued copy is sent by the next flush.
                outbox.offer(Json.toJson(loginMsg));
            }
        } catch (Exception e) {
            System.err.println("❌ [AUTO-LOGIN] Failed: " + e.getMessage());
            outbox.offer(Json.toJson(loginMsg)); // Accoda come fallback
        }
    }

    /**
     * For LOGIN / LOGIN_REQUEST messages only (others are returned unchanged):
     * adds the device cid and, when the message carries neither a password nor an
     * access token, the password and/or access token remembered for that account.
     * The login attempt is recorded so its password can be remembered on success.
     */
    private String addCredentials(String message) {
        // Only these exact types match, so LOGIN_SUCCESS and other LOGIN_* texts pass through
        // unchanged.
        if (!hasType(message, "LOGIN") && !hasType(message, "LOGIN_REQUEST")) {
            return message;
        }

        // Is there already a user+password? If so ship as-is.
        String messageWithCid = addClientId(message);
        String user = extractJsonString(messageWithCid, "accountNumber");
        if (user == null || user.isEmpty()) user = extractJsonString(messageWithCid, "user");
        String password = extractJsonString(messageWithCid, "password");
        // An explicit password is never replaced. It is recorded as the current attempt and
        // remembered only when a LOGIN_SUCCESS follows.
        if (password != null && !password.isEmpty()) {
            // Record the explicit password login to pair with the LOGIN_SUCCESS
            // arriving next.
            loginAttemptAccount = user;
            loginAttemptPassword = password;
            return messageWithCid;
        }
        // Every LOGIN overwrites the attempt, so a reply always pairs with the most recent LOGIN
        // sent.
        loginAttemptAccount = user;
        loginAttemptPassword = null;

        // Se per l'account ci sono password/token memorizzati, li inseriamo nel LOGIN.
        String jwt = extractJsonString(messageWithCid, "accessToken");
        if ((user == null || user.isEmpty()) || (jwt != null && !jwt.isEmpty())) {
            return messageWithCid; // nessun account, o token già presente — leave untouched
        }
        // Stored credentials are used only for the account they were saved for, never in another
        // account's LOGIN.
        String pwd = (user.equals(rememberedAccount)) ? loginPassword : null;
        String token = (user.equals(tokenAccount)) ? accessToken : null;
        boolean hasPwd = pwd != null && !pwd.isEmpty();
        boolean hasToken = token != null && !token.isEmpty();
        if (!hasPwd && !hasToken) {
            return messageWithCid;
        }
        // Inserisci le credenziali prima dell'ultima '}'.
        int close = messageWithCid.lastIndexOf('}');
        if (close < 0 || messageWithCid.indexOf('{') < 0 || messageWithCid.indexOf('{') >= close) {
            return messageWithCid; // non JSON oggetto — ship as-is
        }
        StringBuilder sb = new StringBuilder(messageWithCid.length() + 600);
        sb.append(messageWithCid, 0, close);
        if (hasPwd) {
            sb.append(",\"password\":\"").append(Json.escapeJson(pwd)).append('"');
            // The attempt now carries the remembered password, so a successful reply keeps it
            // stored.
            loginAttemptPassword = pwd; // ricordata se il login riesce
        }
        if (hasToken) {
            sb.append(",\"accessToken\":\"").append(Json.escapeJson(token)).append('"');
        }
        sb.append(messageWithCid, close, messageWithCid.length());
        System.out.println("🔑 [LOGIN] Credential added for " + user
                + " (password: " + (hasPwd ? "yes" : "no")
                + ", token: " + (hasToken ? "yes" : "no") + ")");
        return sb.toString();
    }

    /**
     * Add cid (+ clientPlatform) to the outbound JSON so the broker binds the
     * session to the device. No-op if cid already present or the message isn't
     * a JSON object.
     */
    private static String addClientId(String msg) {
        // Any "cid" key text, even in a nested object, counts as present. cid and clientPlatform
        // go in just before the last '}': {"type":"LOGIN"} becomes
        // {"type":"LOGIN","cid":"<id>","clientPlatform":"DESKTOP"}.
        if (msg == null || msg.contains("\"cid\"")) return msg;
        int close = msg.lastIndexOf('}');
        if (close < 0 || msg.indexOf('{') < 0 || msg.indexOf('{') >= close) return msg;
        String cid;
        try {
            // Any Throwable from DeviceId, including an Error, sends the message without a cid
            // instead of failing the send.
            cid = com.zalronix.audio.DeviceId.get();
        } catch (Throwable t) {
            return msg;
        }
        if (cid == null || cid.isEmpty()) return msg;
        return msg.substring(0, close)
                + ",\"cid\":\"" + Json.escapeJson(cid) + "\",\"clientPlatform\":\"DESKTOP\""
                + msg.substring(close);
    }

    /* ================= EVENT HANDLERS ================= */

    private void handleServerMessage(String message) {
        // Only session-level types are handled here; everything else is left to the journal and
        // the handlers in onText. Each of the first three checks returns as soon as it matches.
        if (message == null || message.isEmpty()) {
            return;
        }
        // VOLUME_SPREAD_TIERS — handed to MarketDataHub.
        if (hasType(message, "VOLUME_SPREAD_TIERS")) {
            com.zalronix.audio.MarketDataHub.applyVolumeSpreadTiers(message);
            return;
        }
        // Risposta al TOKEN_REFRESH.
        if (hasType(message, "TOKEN_REFRESH")) {
            // Se presente, aggiorna anche il flag readOnly della sessione.
            if (message.contains("\"readOnly\"")) {
                // readOnly changes only when the reply carries the key; otherwise the current
                // value stays.
                readOnly = hasJsonTrue(message, "readOnly");
            }
            // A reply without a token completes any waiter with null at once instead of letting it
            // run into its timeout. Without an accountNumber, the new token stays tied to the
            // previous tokenAccount.
            String freshToken = extractJsonString(message, "accessToken");
            if (freshToken != null && !freshToken.isEmpty()) {
                String tokAcc = extractJsonString(message, "accountNumber");
                rememberAccessToken(freshToken,
                        (tokAcc != null && !tokAcc.isEmpty()) ? tokAcc : tokenAccount);
                System.out.println("🔑 [TOKEN] Access token refreshed by the server");
            }
            // Sblocca eventuali awaitAccessToken in attesa
            completeTokenFuture(freshToken != null && !freshToken.isEmpty() ? freshToken : null);
            return;
        }
        // Il broker ha revocato la sessione.
        if (hasType(message, "FORCE_LOGOUT")) {
            String why = extractJsonString(message, "reason");
            String info = extractJsonString(message, "message");
            System.out.println("🚪 [SESSION] FORCE_LOGOUT from server: " + why + " — " + info);
            endSession(why, info);
            return;
        }

        boolean isLoginSuccess = hasType(message, "LOGIN_SUCCESS");
        boolean isLoginResponse = hasType(message, "LOGIN_RESPONSE");
        boolean isLoginFailed = hasType(message, "LOGIN_FAILED");

        if (!isLoginSuccess && !isLoginResponse && !isLoginFailed) {
            return;
        }

        // LOGIN_SUCCESS always counts as success. LOGIN_RESPONSE counts only with "success":true
        // written with no space or one space. LOGIN_FAILED never counts.
        boolean loginOk = isLoginSuccess
                || (isLoginResponse && (message.contains("\"success\":true") || message.contains("\"success\": true")));

        // Risposta al LOGIN fatto per il re-login automatico dopo riconnessione
        boolean reconnectLoginPendingSnapshot = reconnectLoginPending;
        // This is cleared on every login reply, so only the first reply after an auto-login LOGIN
        // is treated as its answer.
        reconnectLoginPending = false;
        if (loginOk) {
            // A LOGIN_SUCCESS is never read for an account; the account comes from the last
            // attempt, else from the auto-login account.
            String okAccount = isLoginResponse ? extractJsonString(message, "accountNumber") : null;
            if (okAccount == null || okAccount.isEmpty()) {
                okAccount = (loginAttemptAccount != null) ? loginAttemptAccount : autoLoginAccount;
            }
            // The password validated by this login is kept in memory for the
            // automatic re-login after a reconnect.
            if (loginAttemptPassword != null
                    && (okAccount == null || okAccount.equals(loginAttemptAccount))) {
                // The attempt's password is kept only when the confirmed account is the attempted
                // one or unknown. A token-only success for the same account keeps the password
                // stored earlier.
                rememberedAccount = loginAttemptAccount;
                loginPassword = loginAttemptPassword;
            } else if (okAccount != null && rememberedAccount != null
                    && !okAccount.equals(rememberedAccount)) {
                // Non lasciare credenziali del conto precedente — un re-login le userebbe
                // sull'account sbagliato.
                rememberedAccount = null;
                loginPassword = null;
            }
            loginAttemptAccount = null;
            loginAttemptPassword = null;
            // This reopens reconnects and auto-login after an earlier endSession.
            sessionEnded = false; // sessione valida di nuovo
            // readOnly=true → password INVESTOR (visione sola, niente ordini).
            boolean newReadOnly = hasJsonTrue(message, "readOnly");
            // The flag is set on every successful login; an absent or false key means trading is
            // allowed.
            readOnly = newReadOnly;
            if (newReadOnly) {
                System.out.println("👁 [LOGIN] " + okAccount
                        + " signed in with the INVESTOR password - read-only");
                // Popup only for a login that is not the automatic reconnect login.
                if (!reconnectLoginPendingSnapshot) {
                    showReadOnlyNotice(true);
                }
            }
            // Memorizza l'access token per l'Authorization Bearer delle request HTTP.
            String accessToken = extractJsonString(message, "accessToken");
            if (accessToken != null && !accessToken.isEmpty()) {
                rememberAccessToken(accessToken, okAccount);
                System.out.println("🔑 [TOKEN] Access token stored for " + okAccount);
            }
            setLoggedIn(okAccount);
            return;
        }
        // Login fallito: se era il re-login automatico, chiudi la sessione (LOGIN_REFUSED)
        loginAttemptAccount = null;
        loginAttemptPassword = null;
        // A refused manual LOGIN only clears the attempt, and stored credentials stay. Only a
        // refused auto-login ends the session.
        if (reconnectLoginPendingSnapshot) {
            String info = extractJsonString(message, "message");
            System.out.println("🛑 [AUTO-LOGIN] Reconnect LOGIN refused: " + info);
            endSession("LOGIN_REFUSED", (info != null && !info.isEmpty())
                    ? info : "Please login again.");
        }
    }

    /** Archivia il token qui e nel SessionManager globale. */
    private void rememberAccessToken(String accessToken, String account) {
        this.accessToken = accessToken;
        this.tokenAccount = account;
        // This timestamp restarts the 12 h refresh age.
        tokenStoredAt = System.currentTimeMillis();
        // Storage in the global SessionManager (via reflection)
        try {
            Class<?> sm = Class.forName(SESSION_MANAGER_CLASS_NAME);
            // getDeclaredMethod with setAccessible also reaches a non-public method. On failure
            // the error is only logged and the local copy is kept.
            java.lang.reflect.Method store = sm.getDeclaredMethod("storeAccessToken", String.class);
            store.setAccessible(true);
            store.invoke(null, accessToken);
        } catch (Exception globalErr) {
            System.err.println("⚠️ [TOKEN] SessionManager.storeAccessToken failed: " + globalErr.getMessage());
        }
    }

    /**
     * Only a literal true with no space or one space after the colon matches; "true" as a string
     * counts as false.
     */
    private static boolean hasJsonTrue(String msg, String key) {
        return msg != null && (msg.contains("\"" + key + "\":true")
                || msg.contains("\"" + key + "\": true"));
    }

    /**
     * Notifica all'utente che la password in uso è INVESTOR (visione sola).
     * Mostrata in due momenti: (1) subito dopo un login con `readOnly=true`,
     * e (2) all'invio di un comando di trading bloccato in sessione read-only.
     *
     * @param justSignedIn true = chiamato dal login; false = tentativo di trading bloccato.
     */
    private void showReadOnlyNotice(boolean justSignedIn) {
        long now = System.currentTimeMillis();
        // Evita messaggi a raffica: non più di uno ogni 2 s quando è un tentativo di trading.
        if (!justSignedIn && now - lastReadOnlyNoticeMs < 2000) return;
        // A sign-in notice is always shown and also restarts the 2 s window for blocked-trade
        // notices.
        lastReadOnlyNoticeMs = now;

        final String msg = justSignedIn
                ? com.zalronix.i18n.TranslationManager.translate("You are signed in with the investor password: the account can be viewed, trading is disabled.")
                : com.zalronix.i18n.TranslationManager.translate("Investor (read-only) access: trading is not allowed.");
        try {
            // runLater fails when the JavaFX toolkit is not started, and the Alert is built on the
            // FX thread.
            javafx.application.Platform.runLater(() -> {
                try {
                    javafx.scene.control.Alert a = new javafx.scene.control.Alert(
                            javafx.scene.control.Alert.AlertType.INFORMATION);
                    a.setTitle(com.zalronix.i18n.TranslationManager.translate("Investor (read-only)"));
                    a.setHeaderText(null);
                    a.setContentText(msg);
                    a.show();
                } catch (Exception ignore) {
                    // Alert non costruibile: ignorato.
                }
            });
        } catch (Exception ignore) {
            // Platform non inizializzato: non blocca il flusso.
        }
    }

    /** Cancella password/token/account memorizzati del login (logout/fine sessione). */
    private void clearSession() {
        // currentAccount, the pending login and auto-login are not touched here; callers clear
        // those.
        readOnly = false;
        rememberedAccount = null;
        loginPassword = null;
        loginAttemptAccount = null;
        loginAttemptPassword = null;
        accessToken = null;
        tokenAccount = null;
        tokenStoredAt = 0;
        tokenRefreshRequestedAt = 0;
        reconnectLoginPending = false;
        completeTokenFuture(null); // sblocca eventuali attese
    }

    /** Sblocca eventuali {@link #awaitAccessToken} in attesa, con {@code value} (null = fallita). */
    private void completeTokenFuture(String value) {
        java.util.concurrent.CompletableFuture<String> fut = tokenFuture;
        // A finished future is left in place; awaitAccessToken replaces it on the next call.
        if (fut != null && !fut.isDone()) {
            fut.complete(value);
        }
    }

    /** Dopo 12 h dall'ultimo token, richiedi TOKEN_REFRESH al broker. */
    private void maybeRefreshToken(WebSocket currentSocket) {
        if (state != ConnectionState.LOGGED_IN || sessionEnded) return;
        String token = accessToken;
        if (token == null || token.isEmpty() || tokenStoredAt <= 0) return;
        long now = System.currentTimeMillis();
        // TOKEN_REFRESH_AGE_MS is 43,200,000 ms.
        if (now - tokenStoredAt < TOKEN_REFRESH_AGE_MS) return;       // token ancora fresco
        // With the 3 s heartbeat, this allows at most one request every 20 ticks until a reply
        // stores a new token and restarts the age.
        if (now - tokenRefreshRequestedAt < TOKEN_REFRESH_COOLDOWN_MS) return; // niente spam
        System.out.println("🔑 [TOKEN] Access token is 12 h old — requesting TOKEN_REFRESH");
        requestTokenRefresh(currentSocket);
    }

    /** Invia il TOKEN_REFRESH al broker sul socket indicato. */
    private boolean requestTokenRefresh(WebSocket currentSocket) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "TOKEN_REFRESH");
        msg.put("timestamp", System.currentTimeMillis());
        try {
            // The time is stamped before sending, so even a failed send starts the 60 s cooldown.
            tokenRefreshRequestedAt = System.currentTimeMillis();
            currentSocket.sendText(Json.toJson(msg), true);
            return true;
        } catch (Exception e) {
            System.err.println("⚠️ [TOKEN] TOKEN_REFRESH request failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Esegue una HTTP request con Authorization Bearer opzionale. Usato da
     * {@link #sendRequest}.
     */
    private static HttpResponse executeHttp(String method, String url, String body, String token,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            // Token via "Authorization: Bearer <token>"
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body sends no Content-Type and no request body; an empty string still opens
            // the output stream.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    os.flush();
                }
            }
            int code = conn.getResponseCode();
            // Status 400 and above reads the error stream, which may be null; the body is then "".
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, java.nio.charset.StandardCharsets.UTF_8))) {
                    // readLine drops line breaks, so a multi-line body comes back on one line.
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            return new HttpResponse(code, sb.toString(), false);
        } finally {
            conn.disconnect();
        }
    }

    private static boolean isSignInRequired(String body) {
        // A null or blank body counts as sign-in required, as does any body containing the text.
        return body == null || body.trim().isEmpty() || body.contains(SIGN_IN_REQUIRED);
    }

    /**
     * The MM_ prefix is checked case-sensitively on the first "type" value; a message without a
     * string type is not MM.
     */
    private static boolean isMarketMakerMessage(String msg) {
        String type = extractJsonString(msg, "type");
        return type != null && type.startsWith("MM_");
    }

    private static boolean hasType(String msg, String type) {
        if (msg == null) return false;
        // The closing quote is part of the pattern, so hasType(msg, "LOGIN") is false for
        // {"type":"LOGIN_SUCCESS"}.
        return msg.contains("\"type\":\"" + type + "\"")
                || msg.contains("\"type\": \"" + type + "\"");
    }

    /**
     * Returns the unescaped string value at the first occurrence of "key" that is followed by a
     * colon. Occurrences without a colon, such as the key text used as a value, are skipped. If
     * that first match holds a number, true, null or an object, the result is null without
     * searching further; an unterminated string also gives null.
     */
    private static String extractJsonString(String json, String key) {
        if (json == null) return null;
        String token = "\"" + key + "\"";
        int from = 0;
        while (true) {
            int idx = json.indexOf(token, from);
            if (idx < 0) return null;
            int p = idx + token.length();
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
            if (p >= json.length() || json.charAt(p) != ':') {
                from = idx + 1;
                continue;
            }
            p++;
            while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
            if (p >= json.length() || json.charAt(p) != '"') return null;
            StringBuilder value = new StringBuilder();
            for (int i = p + 1; i < json.length(); i++) {
                char c = json.charAt(i);
                if (c == '"') return value.toString();
                if (c == '\\' && i + 1 < json.length()) {
                    char n = json.charAt(++i);
                    switch (n) {
                        case '"': value.append('"'); break;
                        case '\\': value.append('\\'); break;
                        case '/': value.append('/'); break;
                        case 'b': value.append('\b'); break;
                        case 'f': value.append('\f'); break;
                        case 'n': value.append('\n'); break;
                        case 'r': value.append('\r'); break;
                        case 't': value.append('\t'); break;
                        case 'u':
                            if (i + 4 < json.length()) {
                                try {
                                    value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                                    i += 4;
                                } catch (NumberFormatException notUnicode) {
                                    value.append('u');
                                }
                            } else {
                                value.append('u');
                            }
                            break;
                        default:
                            value.append(n);
                            break;
                    }
                } else {
                    value.append(c);
                }
            }
            return null;
        }
    }

    /** Risolve l'URL HTTP base dal WS URL usato per la connessione corrente. */
    private String resolveHttpBase(String wsUrl) {
        // wsUrl null → fallback all'URL API di ServerConfig.
        if (wsUrl == null) {
            // This is reached only for a null URL; openSocket never passes null because it returns
            // early on an empty serverUrl.
            ServerConfig cfg = ServerConfig.getInstance();
            return (cfg.isConfigured() && cfg.getApiUrl() != null)
                    ? cfg.getApiUrl()
                    : "http://localhost:8081";
        }
        try {
            URI u = URI.create(wsUrl);
            String scheme = "ws".equals(u.getScheme()) ? "http" : "https";
            int port = u.getPort();
            return port == -1
                    ? scheme + "://" + u.getHost()
                    : scheme + "://" + u.getHost() + ":" + port;
        } catch (Exception e) {
            ServerConfig cfg = ServerConfig.getInstance();
            return (cfg.isConfigured() && cfg.getApiUrl() != null)
                    ? cfg.getApiUrl()
                    : "http://localhost:8081";
        }
    }

    /**
     * This only decides whether a message is logged. It scans 60 chars from the first "type" key,
     * so PRICE, TICK or QUOTE in a later key or value within that window also match.
     */
    private static boolean isQuoteMessage(String message) {
        if (message == null || message.isEmpty()) return false;
        int typeIdx = message.indexOf("\"type\"");
        if (typeIdx < 0) return false;

        String tail = message.substring(
                typeIdx,
                Math.min(message.length(), typeIdx + 60)
        ).toUpperCase();

        return tail.contains("PRICE")
                || tail.contains("TICK")
                || tail.contains("QUOTE");
    }

    private final class SocketListener implements WebSocket.Listener {
        /**
         * Fragments of one text message collect here until a frame arrives with last set. The
         * WebSocket API calls listener methods one at a time, so the buffer needs no lock.
         */
        private final StringBuilder textBuffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            // Closed by the user during the handshake: openSocket closes this socket.
            if (userClosed.get()) {
                ws.request(1);
                return;
            }
            // Socket and CONNECTED are set here as well as in openSocket's completion callback, with
            // the same values.
            socket = ws;
            state = ConnectionState.CONNECTED;
            lastPongAt = System.currentTimeMillis();

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("✅ [SESSION] WebSocket opened — State: CONNECTED");
            System.out.println("═══════════════════════════════════════════════════════════════");

            ws.request(1);

            // callback solo se previsto, altrimenti auto-login se previsto, altrimenti no-login
            if (onConnectedCallback != null) {
                // An explicit callback takes priority over auto-login, and at most one of the two
                // runs per open. Either one runs on its own thread after 300 ms, so the listener
                // thread is not blocked.
                System.out.println("🔄 [RECONNECT] Executing pending login callback...");
                new Thread(() -> {
                    try {
                        Thread.sleep(CALLBACK_DELAY_MS);
                        // The callback is re-read after the delay, so one cleared within those 300
                        // ms, as logout and switchAccount do, does not run.
                        Runnable callback = onConnectedCallback;
                        if (callback != null) callback.run();
                    } catch (Exception e) {
                        System.err.println("❌ Pending login callback error: " + e.getMessage());
                    }
                }, "PendingLoginThread").start();

            } else if (autoLoginEnabled && autoLoginAccount != null) {
                System.out.println("🔄 [RECONNECT] Auto-login: " + autoLoginAccount);
                new Thread(() -> {
                    try {
                        Thread.sleep(CALLBACK_DELAY_MS);
                        performAutoLogin();
                    } catch (Exception e) {
                        System.err.println("❌ Auto-login error: " + e.getMessage());
                    }
                }, "AutoLoginThread").start();

            } else {
                System.out.println("ℹ️ No auto-login configured (first connection or after logout)");
            }
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            if (data != null) {
                textBuffer.append(data);
            }

            if (last) {
                String message = textBuffer.toString();
                textBuffer.setLength(0);

                if (message != null && !message.isEmpty()) {
                    boolean isQuote = isQuoteMessage(message);

                    if (!isQuote) {
                        // Messages carrying an access token are never logged in full
                        if (message.length() > 200 || message.contains("\"accessToken\"")) {
                            System.out.println("[WS] 📩 Message: " + message.length() + " chars");
                        } else {
                            System.out.println("[WS] 📩 " + message);
                        }
                    }

                    // handleServerMessage runs first, so the stored token, readOnly flag and
                    // remembered credentials are already updated when the journal and handlers see
                    // the same message. An exception here is logged and does not stop the later
                    // consumers.
                    try {
                        handleServerMessage(message);
                    } catch (Exception e) {
                        System.err.println("⚠️ [SESSION] Sign-in message handling failed: " + e.getMessage());
                    }

                    try {
                        com.zalronix.audio.AccountJournal.getInstance().onServerMessage(message);
                    } catch (Exception e) {
                        System.err.println("[ACCOUNT-JOURNAL] message not handled: " + e.getMessage());
                    }

                    // Iterating a copy lets a handler add or remove handlers without breaking this
                    // loop.
                    List<Consumer<String>> handlers;
                    synchronized (TradeConnection.this) { handlers = new ArrayList<>(messageHandlers); }
                    for (Consumer<String> handler : handlers) {
                        try {
                            handler.accept(message);
                        } catch (Exception e) {
                            System.err.println("[WS] ❌ Handler error: " + e.getMessage());
                        }
                    }

                    // Extract broker timezone from LOGIN_RESPONSE/LOGIN_SUCCESS
                    // ("brokerTimezone" field in the login response)
                    if (message.contains("LOGIN_SUCCESS") || message.contains("LOGIN_RESPONSE")) {
                        if (message.contains("brokerTimezone")) {
                            try {
                                // This runs after all handlers, so a handler reacting to this
                                // login reply still reads the previous getBrokerTimezone() value.
                                // The test above is a plain substring match anywhere in the text.
                                // The first quoted text after the colon is taken as the zone.
                                int idx = message.indexOf("\"brokerTimezone\"");
                                if (idx >= 0) {
                                    int colonIdx = message.indexOf(":", idx);
                                    int quoteStart = message.indexOf("\"", colonIdx + 1);
                                    int quoteEnd = message.indexOf("\"", quoteStart + 1);
                                    if (quoteStart >= 0 && quoteEnd > quoteStart) {
                                        brokerTimezone = message.substring(quoteStart + 1, quoteEnd);
                                        System.out.println("📊 V50: Broker timezone extracted from the login answer: " + brokerTimezone);
                                        // Propagate immediately to ALL open chart windows
                                        final String tz = brokerTimezone;
                                        try {
                                            com.zalronix.chart.simple.SimpleChartController.pushBrokerTimezoneToAllCharts(tz);
                                        } catch (Exception cpEx) {
                                            System.out.println("⚠️ V50: Timezone push failed: " + cpEx.getMessage());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                System.out.println("⚠️ V50: Could not extract broker timezone: " + e.getMessage());
                            }
                        }
                    }

                    // CANDLE_CACHE_INVALIDATE: drop the candle cache for symbol+timeframe.
                    if (message.contains("CANDLE_CACHE_INVALIDATE")) {
                        try {
                            // The trigger and the lookup are plain text matches: the first
                            // occurrence of the key anywhere, with the value read between the next
                            // two quotes. Both symbol and timeframe are needed.
                            java.util.function.Function<String, String> ext = k -> {
                                String tok = "\"" + k + "\"";
                                int p = message.indexOf(tok);
                                if (p < 0) return null;
                                int c = message.indexOf(":", p + tok.length());
                                int q1 = message.indexOf("\"", c + 1);
                                int q2 = message.indexOf("\"", q1 + 1);
                                return (q1 >= 0 && q2 > q1) ? message.substring(q1 + 1, q2) : null;
                            };
                            String sym = ext.apply("symbol");
                            String tf = ext.apply("timeframe");
                            if (sym != null && tf != null) {
                                System.out.println("📊 [CandleEdit] Received CANDLE_CACHE_INVALIDATE for "
                                        + sym + " " + tf);
                                com.zalronix.chart.simple.SimpleChartController.invalidateCandleCache(sym, tf);
                            }
                        } catch (Exception invEx) {
                            System.err.println("⚠️ [CandleEdit] Error handling CANDLE_CACHE_INVALIDATE: "
                                    + invEx.getMessage());
                        }
                    }
                }
            }

            // Every text frame, partial or last, counts as a sign of life just like a PONG, so a
            // busy stream keeps the heartbeat timeout from firing. request(1) asks for exactly one
            // more message; without it no further frame would be delivered.
            lastPongAt = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastPongAt = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // The close of a socket already replaced by a newer one changes nothing.
            if (socket != null && ws != socket) return WebSocket.Listener.super.onClose(ws, statusCode, reason);
            // The socket is cleared first so concurrent senders see the link as down and queue or
            // reject their messages.
            socket = null;
            ConnectionState prevState = state;
            state = ConnectionState.DISCONNECTED;

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("🔌 [SESSION] Connection closed: " + statusCode + " — " + reason);
            System.out.println("   Previous state: " + prevState);
            System.out.println("═══════════════════════════════════════════════════════════════");
            com.zalronix.sound.JournalManager.getInstance().logDisconnected();

            notifyConnectionState(false);
            stopHeartbeat();

            // An ended session, a user disconnect or an account switch each suppress the
            // reconnect; a switch already runs its own openSocket.
            if (sessionEnded) {
                System.out.println("[RECONNECT] Not reconnecting — session ended by the server");
                return WebSocket.Listener.super.onClose(ws, statusCode, reason);
            }

            if (userClosed.get() || switchingAccount) {
                return WebSocket.Listener.super.onClose(ws, statusCode, reason);
            }

            System.out.println("[RECONNECT] Starting reconnect (not user-closed)...");
            scheduleReconnect();

            return WebSocket.Listener.super.onClose(ws, statusCode, reason);
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (socket != null && ws != socket) return;
            socket = null;
            state = ConnectionState.DISCONNECTED;

            System.err.println("❌ [SESSION] WebSocket error: " + error.getMessage());
            com.zalronix.sound.JournalManager.getInstance().logWebSocketError(error.getMessage());

            notifyConnectionState(false);
            stopHeartbeat();

            // The same rules apply as in onClose: only an unexpected error outside a switch or an
            // ended session schedules a reconnect.
            if (!userClosed.get() && !switchingAccount && !sessionEnded) {
                scheduleReconnect();
            }
        }
    }

    /* ================= JSON HELPER CLASS ================= */

    public static final class Json {
        /**
         * Keys come out in the map's iteration order, so a LinkedHashMap keeps "type" first. For
         * example, type LOGIN plus reconnect true gives {"type":"LOGIN","reconnect":true}.
         */
        public static String toJson(Map<String, Object> map) {
            StringBuilder sb = new StringBuilder();
            sb.append('{');

            boolean first = true;
            for (var e : map.entrySet()) {
                if (!first) sb.append(',');
                first = false;

                sb.append('"').append(escapeJson(e.getKey())).append('"');
                sb.append(':');
                sb.append(toJsonValue(e.getValue()));
            }

            sb.append('}');
            return sb.toString();
        }

        private static String toJsonValue(Object value) {
            if (value == null) return "null";
            // Numbers and booleans are written bare, nested maps and any Iterable recurse, and
            // anything else becomes a quoted string from toString.
            if (value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nested = (Map<String, Object>) value;
                return toJson(nested);
            }
            if (value instanceof Iterable) {
                Iterable<?> list = (Iterable<?>) value;
                StringBuilder arr = new StringBuilder("[");
                boolean first = true;
                for (Object item : list) {
                    if (!first) arr.append(',');
                    first = false;
                    arr.append(toJsonValue(item));
                }
                arr.append(']');
                return arr.toString();
            }
            return "\"" + escapeJson(String.valueOf(value)) + "\"";
        }

        private static String escapeJson(String input) {
            if (input == null) return "";
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslash added for each quote. For example, a"b\ becomes a\"b\\. Newline, carriage
            // return and tab are escaped too. A null input gives "".
            return input
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        }
    }
}
