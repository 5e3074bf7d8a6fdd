package com.zalronix.chart.integration;

import com.zalronix.chart.connection.ServerConfig;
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
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * WebSocket client for the broker admin server.
 *
 * - WebSocket = transport only
 * - Login = logical session (tracked separately from the socket state)
 */
public class IntegrationClient {

   // Must be initialized before INSTANCE, whose construction builds the HttpClient
   private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);

   // ─── Singleton ───
   private static final IntegrationClient INSTANCE = new IntegrationClient();
   public static IntegrationClient getInstance() { return INSTANCE; }
   private IntegrationClient() {}

   // ─── HttpClient ───
   // volatile so the client can be replaced without restarting the app.
   private volatile HttpClient http = buildHttpClient();
   private static HttpClient buildHttpClient() {
      return HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .build();
   }
   /** Counter of failed connects in a row — triggers a HttpClient rebuild. */
   private final AtomicInteger consecutiveConnectFailures =
            new AtomicInteger(0);
   private volatile WebSocket ws;

   // ─── Session State (logical – NOT socket state) ───
   public enum SessionState {
      DISCONNECTED,
      CONNECTING,
      CONNECTED,
      AUTHENTICATING,
      LOGGED_IN
   }

   private volatile SessionState sessionState = SessionState.DISCONNECTED;
   private volatile String connectedWsUrl = null; // which server the live socket is on
   /**
    * Starts as true, so until connect() or ensureConnectedTo() is called, doConnect and the
    * reconnect thread do nothing.
    */
   private final AtomicBoolean userClosed =
         new AtomicBoolean(true);
   private final ReentrantLock connectLock = new ReentrantLock();

   // ─── Connection Info ───
   private volatile String wsUrl;
   private volatile String token;
   private volatile String user;
   private volatile Integer tenantId;
   private volatile String app;
   private volatile String device;

   // ─── Active Account ───
   private volatile String currentAccount = null;

   // ─── Account-switch suppression – prevents "Verbindung unterbrochen" dialog ───
   // Set to true by prepareForNewLogin(); cleared on next successful login or by the safety timeout.
   private volatile boolean switchingAccount = false;

   // ─── Pending Login Fields (for session resume on reconnect) ───
   private volatile String pendingLoginAccount = null;
   private volatile String pendingLoginPassword = null;

   // ─── Callback for connection events ───
   private volatile Runnable onConnectedCallback = null;
   private volatile Consumer<Boolean> connectionStateCallback = null;

   // ─── Auto-Login after reconnect ───
   private volatile String lastSuccessfulAccount = null;
   private volatile String lastSuccessfulMode = null;
   private volatile boolean autoLoginEnabled = false;

   // ─── Reconnect / Heartbeat ───
   private static final long HEARTBEAT_INTERVAL_MS = 3000;
   /**
    * Twice the ping interval: two pings in a row can go without a reply before the socket counts
    * as dead.
    */
   private static final long HEARTBEAT_TIMEOUT_MS = 6000;
   private static final long RECONNECT_DELAY_MS = 1500;
   private static final long RECONNECT_MAX_DELAY = 10000;
   /**
    * Delay between the socket opening and sending the pending or automatic LOGIN.
    */
   private static final long AUTO_LOGIN_DELAY_MS = 300;
   /**
    * Max time the socket may stay connected without reaching LOGGED_IN
    * before the watchdog forces a reconnect.
    */
   private static final long LOGIN_WATCHDOG_TIMEOUT_MS = 15000;

   /**
    * Wake-from-Sleep Detection.
    *
    * A dedicated watcher tick compares the expected wake time with the real one.
    * If the tick came much later than planned, the system was suspended →
    * immediate force-reconnect, bypassing heartbeat + reconnect backoff.
    */
   private static final long WAKE_CHECK_INTERVAL_MS = 1000;
   private static final long WAKE_DRIFT_THRESHOLD_MS = 5000;
   private volatile Thread wakeWatcherThread = null;

   private volatile Thread heartbeatThread = null;
   private volatile Thread reconnectThread = null;
   private volatile long lastPongTime = 0L;
   private volatile int reconnectAttempts = 0;

   /**
    * Timestamp of the last successful WebSocket connection.
    * Used by the login watchdog: connected ≠ logged in.
    */
   private volatile long connectedSince = 0L;

   // ─── Message Handlers ───
   private final List<Consumer<String>> handlers = new ArrayList<>();
   /**
    * The queue has no size limit; non-trade messages accumulate for as long as the socket is down.
    */
   private final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<>();
   /** Broker server timezone extracted from LOGIN_SUCCESS (e.g. "Europe/Berlin") */
   private volatile String brokerTimezone = null;

   /** Get the broker server timezone received during last LOGIN_SUCCESS */
   public String getBrokerTimezone() { return brokerTimezone; }

   // ─── PUBLIC GETTERS ───

   public SessionState getSessionState() {
      return sessionState;
   }

   public String getCurrentAccount() {
      return currentAccount;
   }

   public boolean isConnected() {
      // Requires both a socket and one of the three connected states. CONNECTING with a socket
      // still counts as not connected.
      return ws != null && (sessionState == SessionState.CONNECTED
            || sessionState == SessionState.AUTHENTICATING
            || sessionState == SessionState.LOGGED_IN);
   }

   public boolean isLoggedIn() {
      return sessionState == SessionState.LOGGED_IN && currentAccount != null;
   }

   // ─── CONNECT ───

   public void connect(String wsUrl, String token, String user,
         Integer tenantId, String app, String device) {

      this.wsUrl = wsUrl;
      this.token = token;
      this.user = user;
      this.tenantId = tenantId;
      this.app = app;
      this.device = device;
      // Must be cleared before the watcher starts, or its loop would exit on the first check.
      userClosed.set(false);
      // Start the wake-from-sleep watcher (idempotent)
      startWakeWatcherThread();

      // If already connected to a DIFFERENT server, reconnect first
      // Without this: terminal opens on new server, LOGIN goes to OLD socket → terminal hangs
      if (isConnected()
            && connectedWsUrl != null
            && wsUrl != null
            && !connectedWsUrl.equals(wsUrl)) {
         System.out.println("═══════════════════════════════════════════════════════════════");
         System.out.println("🔀 [V41] Server switch detected on connect()");
         System.out.println("   Live socket: " + connectedWsUrl);
         System.out.println("   Requested:   " + wsUrl);
         System.out.println("   → Closing old socket and reconnecting");
         System.out.println("═══════════════════════════════════════════════════════════════");
         // this.wsUrl was already updated above, so the reconnect thread started by forceReconnect
         // dials the newly requested server.
         forceReconnect("V41 server switch → " + wsUrl);
         return;
      }

      doConnect();
   }

   /**
    * Ensure IntegrationClient is connected to the given server URL.
    *
    * Does nothing if already connected to the SAME server.
    * If connected to different server → forces reconnect.
    * If not connected → connects.
    */
   public synchronized void ensureConnectedTo(String wsUrl) {
      // A null or empty URL leaves both the stored URL and the connection unchanged.
      if (wsUrl == null || wsUrl.isEmpty()) return;

      // Already connected to this exact server → nothing to do
      if (isConnected() && wsUrl.equals(connectedWsUrl)) {
         return;
      }

      // Update stored wsUrl so reconnect uses the correct one
      this.wsUrl = wsUrl;
      userClosed.set(false);

      if (isConnected()) {
         // Connected to wrong server → must reconnect
         System.out.println("🔀 [V41] ensureConnectedTo: switching live socket → " + wsUrl);
         forceReconnect("V41 ensureConnectedTo → " + wsUrl);
      } else {
         // Not connected → just connect
         System.out.println("🔌 [V41] ensureConnectedTo: not connected — connecting → " + wsUrl);
         doConnect();
      }
   }

   /** Returns the wsUrl of the currently live socket, or null if disconnected */
   public String getConnectedWsUrl() {
      // Returns null unless isConnected(), even if connectedWsUrl still holds a value.
      return isConnected() ? connectedWsUrl : null;
   }

   // ─── DISCONNECT ───

   public void disconnect() {
      // Set first so the reconnect, heartbeat and wake loops exit, and so doConnect and
      // startReconnectThread refuse to start anything afterwards.
      userClosed.set(true);
      sessionState = SessionState.DISCONNECTED;

      stopReconnectThread();
      stopHeartbeatThread();
      stopWakeWatcherThread();

      closeSocket("Client closing");

      currentAccount = null;

      System.out.println("✅ [DISCONNECT] Connection closed, all reconnect stopped");
   }

   // ─── LOGOUT (FULL PROPER LOGOUT – SESSION END) ───

   /**
    * Complete logout: sends LOGOUT message to server, clears all state.
    * After this call, you MUST do a fresh login.
    * This is a FULL SESSION END – not a connection switch.
    */
   public synchronized void logout() {
      System.out.println("═══════════════════════════════════════════════════════════════");
      System.out.println("🚪 [SESSION] LOGOUT REQUESTED");
      System.out.println("   Account: " + currentAccount + "  State: " + sessionState);
      System.out.println("═══════════════════════════════════════════════════════════════");

      // Send LOGOUT message to server if connected
      if (isConnected() && currentAccount != null) {
         Map<String, Object> msg = new LinkedHashMap<>();
         msg.put("type", "LOGOUT");
         msg.put("accountNumber", currentAccount);
         msg.put("timestamp", System.currentTimeMillis());
         try {
            WebSocket s = this.ws;
            if (s != null) s.sendText(Json.toJson(msg), true);
         } catch (Exception ignored) {
         }
         // Brief pause so server can process LOGOUT before we close
         try { Thread.sleep(200); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
      }

      // Clear all session state
      currentAccount = null;
      pendingLoginAccount = null;
      pendingLoginPassword = null;
      onConnectedCallback = null;

      // Cleared so that a later connect() does not log the old account back in automatically.
      disableAutoLogin();

      // Full disconnect
      disconnect();

      System.out.println("✅ [SESSION] LOGOUT COMPLETED");
   }

   /**
    * Prepare for a NEW LOGIN on a potentially different server.
    * Does NOT send LOGOUT – designed for Account Switch:
    *   1. Stops reconnect + heartbeat threads
    *   2. Closes socket cleanly
    *   3. Resets pending login, onConnected callback and session state
    *   4. Clears outbox (old messages must not be replayed to new session)
    *   5. Reconnects fresh WS (stored wsUrl – may point to new server)
    *
    * Does NOT trigger the connection-lost callback while the switch is in progress.
    */
   public synchronized void prepareForNewLogin() {
      System.out.println("═══════════════════════════════════════════════════════════════");
      System.out.println("🔄 [INTEGRATION] Preparing for new login (Account Switch)...");
      System.out.println("═══════════════════════════════════════════════════════════════");

      // 1. Suppress disconnect callback FIRST – before closing socket
      switchingAccount = true;

      // 2. Stop all background threads
      stopReconnectThread();
      stopHeartbeatThread();

      // 3. Close current socket cleanly
      closeSocket("Account switch");

      // 4. Clear stale pending login data so it doesn't fire for the new server
      pendingLoginAccount = null;
      pendingLoginPassword = null;
      onConnectedCallback = null;

      // 5. Clear outbox (old messages must not replay to new server)
      outbox.clear();

      // 6. Reset state
      sessionState = SessionState.DISCONNECTED;
      currentAccount = null;
      userClosed.set(false);
      reconnectAttempts = 0;

      System.out.println("✅ Flags reset: state=DISCONNECTED, outbox cleared");

      // 7. Reconnect to stored URL
      // switchingAccount remains TRUE until the next login succeeds → suppresses disconnect dialogs.
      if (wsUrl != null && !wsUrl.isEmpty()) {
         System.out.println("🔌 Reconnecting to WebSocket...");
         doConnect();

         // Safety net: if the new server doesn't respond within 10s, clear the flag.
         new Thread(() -> {
            try { Thread.sleep(10000); } catch (InterruptedException ignored) {}
            if (switchingAccount) {
               System.out.println("⚠️ [SWITCH] Safety timeout — clearing switchingAccount flag");
               switchingAccount = false;
            }
         }, "SwitchTimeout").start();
      } else {
         switchingAccount = false; // no URL → clear immediately
         System.out.println("⚠️ No WebSocket URL saved — cannot reconnect");
      }
   }

   // ─── RECONNECT – JUST TRIGGERS A NEW CONNECTION ───

   public synchronized void reconnect() {
      System.out.println("🔄 [INTEGRATION] Reconnecting...");
      closeSocket("Reconnect requested");
      sessionState = SessionState.DISCONNECTED;
      userClosed.set(false);
      reconnectAttempts = 0;
      doConnect();
   }

   // ─── AUTHENTICATING ───

   public synchronized void setAuthenticating() {
      // LOGIN is sent or queued by sendAccountLogin even when this refuses, in which case the
      // state is left unchanged.
      if (sessionState != SessionState.CONNECTED) {
         System.err.println("[INTEGRATION] ⚠️ Cannot authenticate: state=" + sessionState);
         return;
      }
      sessionState = SessionState.AUTHENTICATING;
      System.out.println("🔐 [SESSION] State → AUTHENTICATING");
   }

   // ─── LOGGED_IN (called after LOGIN_SUCCESS) ───

   public synchronized void setLoggedIn(String account) {
      if (account == null || account.isEmpty()) {
         System.err.println("[INTEGRATION] ❌ Cannot set LOGGED_IN: no account");
         return;
      }

      // There is no check on the previous state; any state moves straight to LOGGED_IN. The
      // connected notification that follows also ends a pending account switch.
      sessionState = SessionState.LOGGED_IN;
      this.currentAccount = account;

      System.out.println("═══════════════════════════════════════════════════════════════");
      System.out.println("✅ [SESSION] State → LOGGED_IN  Account: " + account);
      System.out.println("═══════════════════════════════════════════════════════════════");

      notifyConnectionState(true);
   }

   // ─── PENDING LOGIN (for session resume after reconnect) ───

   public synchronized void setPendingLogin(String account, String password) {
      this.pendingLoginAccount = account;
      this.pendingLoginPassword = password;
      System.out.println("📝 [PENDING] Login set for: " + account);
   }

   public synchronized void clearPendingLogin() {
      pendingLoginAccount = null;
      pendingLoginPassword = null;
   }

   public boolean hasPendingLogin() {
      return pendingLoginAccount != null && pendingLoginPassword != null;
   }

   public String getPendingLoginAccount() { return pendingLoginAccount; }
   public String getPendingLoginPassword() { return pendingLoginPassword; }

   // ─── ON CONNECTED CALLBACK – For login after reconnect ───

   public synchronized void setOnConnectedCallback(Runnable callback) {
      this.onConnectedCallback = callback;
   }

   public synchronized void clearOnConnectedCallback() {
      this.onConnectedCallback = null;
   }

   // ─── AUTO-LOGIN – SIMPLE FIELD-BASED ───

   /**
    * Enable auto-login after reconnect.
    */
   public synchronized void enableAutoLogin(String account, String mode) {
      this.lastSuccessfulAccount = account;
      this.lastSuccessfulMode = mode;
      this.autoLoginEnabled = true;
      System.out.println("✅ [AUTO-LOGIN] Enabled for: " + account + " (" + mode + ")");
   }

   /**
    * Disable auto-login.
    * Called on explicit logout.
    */
   public synchronized void disableAutoLogin() {
      this.autoLoginEnabled = false;
      this.lastSuccessfulAccount = null;
      this.lastSuccessfulMode = null;
      System.out.println("🛑 [AUTO-LOGIN] Disabled");
   }

   // ─── CONNECTION STATE CALLBACK – UI Notifications ───

   public void setConnectionStateCallback(Consumer<Boolean> callback) {
      this.connectionStateCallback = callback;
   }

   private void notifyConnectionState(boolean connected) {
      // suppress disconnect during account-switch to prevent "Verbindung unterbrochen" dialog
      if (!connected && switchingAccount) {
         System.out.println("🔇 [SWITCH] Suppressing disconnect notification during account switch");
         return;
      }
      if (connected && switchingAccount) {
         // logged in again -> switch complete
         switchingAccount = false;
         System.out.println("✅ [SWITCH] Account switch complete — connection restored");
      }
      // Read once into a local so that a concurrent setter cannot null it between the check and
      // the call. An exception from the UI callback is logged and does not stop the caller.
      Consumer<Boolean> cb = connectionStateCallback;
      if (cb != null) {
         try {
            cb.accept(connected);
         } catch (Exception e) {
            System.err.println("❌ Connection state callback error: " + e.getMessage());
         }
      }
   }

   // ─── MESSAGE HANDLERS ───

   public synchronized void addMessageHandler(Consumer<String> handler) {
      // Duplicates are detected by equals; the same handler instance is registered only once.
      if (handler != null && !handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public synchronized void removeMessageHandler(Consumer<String> handler) {
      handlers.remove(handler);
   }

   public synchronized void clearMessageHandlers() {
      handlers.clear();
   }

   // ─── OUTBOX-FILTER – Trade-Kommandos NIE puffern ───
   /**
    * Set of message types that MUST NEVER be queued in the outbox.
    * If the user clicks Buy/Sell twice while connecting, neither should be replayed.
    */
   private static final Set<String> TRADE_COMMANDS = Set.of(
         "EXECUTE_TRADE", "CLOSE_TRADE", "MODIFY_TRADE", "PARTIAL_CLOSE",
         "CLOSE_ALL", "CLOSE_BY", "PLACE_ORDER", "CANCEL_ORDER", "MODIFY_ORDER"
   );

   private boolean isTradeCommand(String json) {
      if (json == null) return false;
      // Schnelle Prüfung via substring auf "type":"..." – kein vollständiges JSON-Parsing
      for (String t : TRADE_COMMANDS) {
         // Only these two spellings are recognised. Json.toJson writes "type":"X" with no space,
         // so maps sent through send(Map) always match the first form.
         if (json.contains("\"type\":\"" + t + "\"")
               || json.contains("\"type\": \"" + t + "\"")) return true;
      }
      return false;
   }

   // ─── SEND ───

   /**
    * Send a pre-built JSON string. Trade commands are NEVER queued if not connected.
    */
   public boolean send(String json) {
      if (json == null) return false;
      boolean isTrade = isTradeCommand(json);
      // Returns true only when the frame was handed to the socket. false means it was either
      // queued or, for trade commands, dropped.
      if (isConnected() && ws != null) {
         try {
            ws.sendText(json, true).join();
            return true;
         } catch (Exception e) {
            System.err.println("[SEND] Failed: " + e.getMessage());
            if (isTrade) {
               System.err.println("[SEND] ❌ Trade command NOT queued (send error)");
               return false; // Trades never go to outbox
            }
            outbox.offer(json);
            return false;
         }
      }
      // Not connected
      if (isTrade) {
         // Trade Commands nie in Outbox legen
         System.err.println("[SEND] ❌ Trade command rejected (not connected): "
               + json.substring(0, Math.min(json.length(), 80)));
         return false;
      }
      outbox.offer(json);
      return false;
   }

   /**
    * Send a JSON Map.
    * Serializes to JSON and calls send().
    */
   public boolean send(Map<String, Object> messageMap) {
      return send(Json.toJson(messageMap));
   }

   // ─── API ALIASES ───

   /** Alias for send(Map) */
   public boolean sendMessage(Map<String, Object> messageMap) {
      return send(messageMap);
   }

   /** Alias for addMessageHandler */
   public void registerMailboxMessageHandler(Consumer<String> handler) {
      addMessageHandler(handler);
   }

   /**
    * Send LOGIN message for main account.
    */
   public boolean sendAccountLogin(String account, String mode) {
      if (account == null || account.isEmpty()) {
         System.err.println("[INTEGRATION] ❌ Cannot send LOGIN: no account");
         return false;
      }

      setAuthenticating();

      Map<String, Object> loginMsg = new LinkedHashMap<>();
      loginMsg.put("type", "LOGIN");
      loginMsg.put("accountNumber", account);
      loginMsg.put("user", account);
      loginMsg.put("app", app != null ? app : "BS Trader");
      loginMsg.put("device", device != null ? device : "Desktop");
      loginMsg.put("timestamp", System.currentTimeMillis());
      loginMsg.put("serverMode", mode != null ? mode : "LIVE");

      System.out.println("═══════════════════════════════════════");
      System.out.println("📤 Sending LOGIN: " + account + " (" + mode + ")");
      System.out.println("═══════════════════════════════════════");

      boolean sent = send(Json.toJson(loginMsg));
      System.out.println(sent ? "✅ LOGIN sent" : "⏳ LOGIN queued");
      return sent;
   }

   /** Clear the outbox (discard pending messages) */
   public synchronized void clearOutbox() {
      outbox.clear();
   }

   // ─── INTERNAL: CONNECT WS ───

   private void doConnect() {

    if (userClosed.get()) return;

    if (wsUrl == null || wsUrl.isEmpty()) return;

    // Atomic check-and-lock
    if (!connectLock.tryLock()) {
      System.out.println("[CONNECT] Another connect in progress — skipping");
      return;
    }

    // The lock only covers starting the attempt. buildAsync returns at once and the lock is
    // released before the handshake finishes. While it is in flight, the CONNECTING state below is
    // what makes later calls skip.
    try {
        if (isConnected()) {
            System.out.println("[CONNECT] Already connected — skipping");
            return;
        }

        // A second doConnect during an in-flight handshake returns here. Callers that must redial,
        // such as forceReconnect and prepareForNewLogin, set DISCONNECTED first so they get past
        // this check.
        if (sessionState == SessionState.CONNECTING) {
            System.out.println("[CONNECT] Already connecting — skipping");
            return;
        }

        sessionState = SessionState.CONNECTING;

        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("🔌 [CONNECT] Connecting to: " + wsUrl);
        System.out.println("═══════════════════════════════════════════════════════════════");

        String origin = extractOrigin(this.wsUrl);
        // Local copy captured by the completion callback. connectedWsUrl then records the URL
        // actually dialed. If this.wsUrl is changed by connect() or ensureConnectedTo() before
        // the handshake ends, the new socket is closed and the stored URL is dialed instead.
        String wsUrl = this.wsUrl;

        http.newWebSocketBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .header("Origin", origin)
                .buildAsync(URI.create(wsUrl), new InternalListener())
                .whenComplete((socket, error) -> {
                    if (error != null) {
                        sessionState = SessionState.DISCONNECTED;
                        System.err.println("[CONNECT] ❌ Failed: " + error.getMessage());
                        // Nach 3 Fehlern HttpClient neu bauen
                        int fc = consecutiveConnectFailures.incrementAndGet();
                        // After three failed handshakes in a row the HttpClient is replaced and
                        // the count restarts. So the fourth attempt uses a fresh client, and the
                        // seventh a fresh one again if the failures continue.
                        if (fc >= 3) {
                            try {
                                http = buildHttpClient();
                                consecutiveConnectFailures.set(0);
                                System.out.println("🔄 [CONNECT] HttpClient recreated after "
                                      + fc + " failures");
                            } catch (Exception e2) {
                                System.err.println("⚠️ HttpClient recreation failed: "
                                      + e2.getMessage());
                            }
                        }
                        startReconnectThread();
                    } else {
                        if (!wsUrl.equals(this.wsUrl)) {
                            System.out.println("🔀 [CONNECT] Server changed during handshake → " + this.wsUrl);
                            this.ws = socket;
                            forceReconnect("Server changed during handshake → " + this.wsUrl);
                            return;
                        }
                        // onOpen also sets ws and CONNECTED. Only this path records connectedWsUrl
                        // and connectedSince and starts the heartbeat.
                        this.ws = socket;
                        sessionState = SessionState.CONNECTED;
                        this.connectedWsUrl = wsUrl; // record which server this socket is connected to
                        reconnectAttempts = 0;
                        // Bei Erfolg Fehlerzähler zurücksetzen
                        consecutiveConnectFailures.set(0);
                        this.connectedSince = System.currentTimeMillis();

                        // Interrupts the reconnect thread's sleep, so a loop that is still waiting
                        // ends once a connection is up.
                        stopReconnectThread();
                        startHeartbeatThread();

                        System.out.println("[CONNECT] ✅ Connected to Broker Admin");
                        System.out.println("   State: CONNECTED (not logged in yet)");

                        // Queued messages are sent as soon as the socket is up, before any login.
                        // Trade commands among them are discarded.
                        flushOutbox();
                    }
                });
    } finally {
        connectLock.unlock(); // always release the lock
    }
}

   // ─── RECONNECT THREAD (runs until connected or user-closed) ───

   private synchronized void startReconnectThread() {
      if (userClosed.get()) return;
      if (reconnectThread != null && reconnectThread.isAlive()) return;

      reconnectThread = new Thread(() -> {
         System.out.println("🔄 [RECONNECT] Thread started");

         while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
            // Linear backoff, capped: 1500 ms × (attempts + 1). With attempts 0, 1 and 5 the waits
            // are 1500, 3000 and 9000 ms; from attempts 6 on it stays at 10000. reconnectAttempts
            // is reset on a successful connect and in forceReconnect, reconnect and
            // prepareForNewLogin, so the wait starts again at 1500 after those.
            long delay = Math.min(RECONNECT_DELAY_MS * (reconnectAttempts + 1), RECONNECT_MAX_DELAY);
            reconnectAttempts++;

            System.out.println("[RECONNECT] Attempt #" + reconnectAttempts + " in " + delay + "ms...");

            try { Thread.sleep(delay); } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }

            if (userClosed.get()) break;
            if (isConnected()) {
               System.out.println("[RECONNECT] Already connected — stopping");
               break;
            }

            doConnect();

            if (isConnected()) break;
         }

         System.out.println("🛑 [RECONNECT] Thread stopped (attempts=" + reconnectAttempts + ")");
      }, "WS-Reconnect");

      reconnectThread.setDaemon(true);
      reconnectThread.start();
   }

   private synchronized void stopReconnectThread() {
      if (reconnectThread != null) {
         reconnectThread.interrupt();
         reconnectThread = null;
      }
   }

   // ─── HEARTBEAT THREAD ───

   private synchronized void startHeartbeatThread() {
      stopHeartbeatThread();
      // Reset so that the new heartbeat does not time out at once on a timestamp left from the
      // previous socket.
      lastPongTime = System.currentTimeMillis();

      heartbeatThread = new Thread(() -> {
         System.out.println("💓 [HEARTBEAT] Thread started (interval=" + HEARTBEAT_INTERVAL_MS + "ms)");

         while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
            // Sleep before the check
            try {
               Thread.sleep(HEARTBEAT_INTERVAL_MS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
            if (userClosed.get()) break;

            WebSocket s = this.ws;
            if (s == null || sessionState == SessionState.DISCONNECTED) {
               System.out.println("💓 [HEARTBEAT] No socket — stopping");
               break;
            }

            // Check if connection is dead (no PONG for too long)
            long silentMs = System.currentTimeMillis() - lastPongTime;
            // Checked once per 3000 ms against a 6000 ms limit. A connection that goes silent is
            // therefore declared dead 6–9 s after its last frame.
            if (silentMs > HEARTBEAT_TIMEOUT_MS) {
               System.out.println("💔 [HEARTBEAT] No PONG for " + silentMs + "ms — connection DEAD, forcing reconnect");
               // State is set to DISCONNECTED before closing and before the reconnect thread
               // starts, so that doConnect is not blocked by the isConnected check.
               sessionState = SessionState.DISCONNECTED;
               notifyConnectionState(false);
               closeSocket("Heartbeat timeout");
               startReconnectThread();
               break;
            }

            // Login-Watchdog.
            // Wenn autoLoginEnabled && !LOGGED_IN && connectedSince älter als Timeout,
            // ist der Reconnect stecken geblieben.
            if (autoLoginEnabled
                  && sessionState != SessionState.LOGGED_IN
                  && connectedSince > 0
                  && System.currentTimeMillis() - connectedSince > LOGIN_WATCHDOG_TIMEOUT_MS) {
               System.out.println("⚠️ [LOGIN-WATCHDOG] Connected but NOT logged in for "
                     + (System.currentTimeMillis() - connectedSince) + "ms (state=" + sessionState
                     + ") — forcing fresh reconnect");
               forceReconnect("Login watchdog: stuck not logged in");
               break;
            }

            // Send PING via the local copy — the field may have been nulled meanwhile.
            try {
               s.sendPing(ByteBuffer.wrap(new byte[]{1}));
            } catch (Exception e) {
               System.err.println("💓 [HEARTBEAT] PING failed: " + e.getMessage());
               sessionState = SessionState.DISCONNECTED;
               notifyConnectionState(false);
               closeSocket("PING failed");
               startReconnectThread();
               break;
            }
         }

         System.out.println("💓 [HEARTBEAT] Thread stopped");
      }, "WS-Heartbeat");

      heartbeatThread.setDaemon(true);
      heartbeatThread.start();
   }

   private synchronized void stopHeartbeatThread() {
      if (heartbeatThread != null) {
         heartbeatThread.interrupt();
         heartbeatThread = null;
      }
   }

   // ─── WAKE-FROM-SLEEP WATCHER ───
   private synchronized void startWakeWatcherThread() {
      if (wakeWatcherThread != null && wakeWatcherThread.isAlive()) return;

      wakeWatcherThread = new Thread(() -> {
         System.out.println("🌅 [WAKE-WATCHER] Thread started (drift threshold="
               + WAKE_DRIFT_THRESHOLD_MS + "ms)");
         long lastTick = System.currentTimeMillis();

         while (!userClosed.get() && !Thread.currentThread().isInterrupted()) {
            try {
               Thread.sleep(WAKE_CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - lastTick;
            // lastTick advances every tick, so one long stall triggers only one forced reconnect.
            lastTick = now;

            // Wenn der Thread nach Sleep geweckt wurde, ist 'elapsed' deutlich
            // größer als WAKE_CHECK_INTERVAL_MS.
            if (elapsed > (HEARTBEAT_TIMEOUT_MS)) {
               long suspendMs = elapsed - WAKE_CHECK_INTERVAL_MS;
               System.out.println("═══════════════════════════════════════════════════════════════");
               System.out.println("🌅 [WAKE-WATCHER] System suspend detected: ~" + suspendMs + "ms");
               System.out.println("   Triggering immediate reconnect (bypass heartbeat + backoff)");
               System.out.println("═══════════════════════════════════════════════════════════════");
               // Force reconnect: reset state + socket immediately
               forceReconnect("Wake-from-sleep");
            }
         }

         System.out.println("🌅 [WAKE-WATCHER] Thread stopped");
      }, "WS-WakeWatcher");
      wakeWatcherThread.setDaemon(true);
      wakeWatcherThread.start();
   }

   private synchronized void stopWakeWatcherThread() {
      if (wakeWatcherThread != null) {
         wakeWatcherThread.interrupt();
         wakeWatcherThread = null;
      }
   }

   /**
    * Breaks current connection and starts a fresh reconnect.
    * Resets state so doConnect() isn't gated by the CONNECTED/CONNECTING guards.
    */
   public synchronized void forceReconnect(String reason) {
      if (userClosed.get()) {
         System.out.println("[FORCE-RECONNECT] Ignored — user closed");
         return;
      }
      System.out.println("⚡ [FORCE-RECONNECT] " + reason);

      // The heartbeat is stopped before the socket is closed, so it cannot also detect the dead
      // socket and start a second recovery path.
      stopHeartbeatThread();
      closeSocket("Force reconnect: " + reason);

      // HttpClient bei jedem Force-Reconnect neu aufbauen
      try {
         http = buildHttpClient();
         System.out.println("🔄 [FORCE-RECONNECT] HttpClient recreated");
      } catch (Exception e) {
         System.err.println("⚠️ [FORCE-RECONNECT] HttpClient recreation failed: " + e.getMessage());
      }

      sessionState = SessionState.DISCONNECTED;
      // reconnectAttempts + consecutiveConnectFailures resetten — sonst startet das Backoff
      // mit dem Stand der letzten Session.
      reconnectAttempts = 0;
      consecutiveConnectFailures.set(0);
      // Restart reconnect thread; doConnect will pass since state is DISCONNECTED
      stopReconnectThread();
      startReconnectThread();
   }

   // ─── CLOSE SOCKET (without marking userClosed) ───

   private void closeSocket(String reason) {
      // Fields are cleared before sendClose, so isConnected() is false at once. userClosed is not
      // touched: if onClose runs for this socket afterwards, it still starts a reconnect unless
      // userClosed or switchingAccount is set.
      WebSocket s = this.ws;
      this.ws = null;
      this.connectedWsUrl = null; // socket no longer live
      if (s != null) {
         try { s.sendClose(WebSocket.NORMAL_CLOSURE, reason); } catch (Exception ignored) {}
      }
   }

   // ─── FLUSH OUTBOX ───

   private void flushOutbox() {
      WebSocket s = this.ws;
      if (s == null) return;

      String msg;
      while ((msg = outbox.poll()) != null) {
         // Trade Commands beim Reconnect NIE replayen
         if (isTradeCommand(msg)) {
            System.out.println("[OUTBOX] ⚠️ Discarding stale trade command: "
                  + msg.substring(0, Math.min(msg.length(), 80)));
            continue;
         }
         try {
            s.sendText(msg, true).join();
         } catch (Exception e) {
            // A failed message goes back at the tail, behind anything still queued. The flush
            // stops there, and the rest waits for the next connect.
            outbox.offer(msg); // re-queue
            break;
         }
      }
   }

   // ─── INTERNAL: AUTO-LOGIN AFTER RECONNECT ───

   private void performAutoLogin() {
      // Does nothing after disableAutoLogin, for example after an explicit logout.
      if (!autoLoginEnabled || lastSuccessfulAccount == null) return;

      System.out.println("═══════════════════════════════════════════════════════════════");
      System.out.println("🔄 [AUTO-LOGIN] Reconnect login: " + lastSuccessfulAccount);
      System.out.println("═══════════════════════════════════════════════════════════════");

      Map<String, Object> loginMsg = new LinkedHashMap<>();
      loginMsg.put("type", "LOGIN");
      loginMsg.put("accountNumber", lastSuccessfulAccount);
      loginMsg.put("user", lastSuccessfulAccount);
      loginMsg.put("app", app != null ? app : "BS Trader");
      loginMsg.put("device", device != null ? device : "Desktop");
      loginMsg.put("timestamp", System.currentTimeMillis());
      loginMsg.put("serverMode", lastSuccessfulMode != null ? lastSuccessfulMode : "LIVE");
      loginMsg.put("reconnect", true);

      try {
         WebSocket s = this.ws;
         // When the socket is not ready the LOGIN is queued, and flushOutbox sends it after the
         // next connect.
         if (s != null && isConnected()) {
            s.sendText(Json.toJson(loginMsg), true);
            System.out.println("✅ [AUTO-LOGIN] LOGIN sent (reconnect=true)");
         } else {
            System.out.println("⚠️ [AUTO-LOGIN] Socket not ready — queueing");
            outbox.offer(Json.toJson(loginMsg));
         }
      } catch (Exception e) {
         System.err.println("❌ [AUTO-LOGIN] Failed: " + e.getMessage());
         outbox.offer(Json.toJson(loginMsg));
      }
   }

   // ─── ORIGIN HELPER ───

   private String extractOrigin(String wsUrl) {
      // Without a URL or on a parse failure, the configured API URL is used if set, otherwise the
      // fixed local default.
      if (wsUrl == null) {
         ServerConfig config = ServerConfig.getInstance();
         return config.isConfigured() && config.getApiUrl() != null
               ? config.getApiUrl() : "http://localhost:8081";
      }
      try {
         URI uri = URI.create(wsUrl);
         String scheme = "ws".equals(uri.getScheme()) ? "http" : "https";
         int port = uri.getPort();
         return port == -1
               ? scheme + "://" + uri.getHost()
               : scheme + "://" + uri.getHost() + ":" + port;
      } catch (Exception e) {
         ServerConfig config = ServerConfig.getInstance();
         return config.isConfigured() && config.getApiUrl() != null
               ? config.getApiUrl() : "http://localhost:8081";
      }
   }

   // ─── INTERNAL LISTENER ───

   private final class InternalListener implements WebSocket.Listener {

      /**
       * There is one buffer per listener, and every doConnect creates a new listener, so fragments
       * of different sockets never mix. The buffer is emptied once a message ends.
       */
      private final StringBuilder messageBuffer = new StringBuilder();

      @Override
      public void onOpen(WebSocket webSocket) {
         IntegrationClient.this.ws = webSocket;
         sessionState = SessionState.CONNECTED;
         lastPongTime = System.currentTimeMillis(); // fresh start for the heartbeat timeout

         System.out.println("═══════════════════════════════════════════════════════════════");
         System.out.println("✅ [SESSION] WebSocket opened — State: CONNECTED");
         System.out.println("═══════════════════════════════════════════════════════════════");

         // The default onOpen requests the first message. Without that request no onText, onPong
         // or onClose callback would be delivered on this socket.
         WebSocket.Listener.super.onOpen(webSocket);

         // ── EXECUTE CALLBACK e.g. pending login ──
         if (onConnectedCallback != null) {
            System.out.println("🔄 [RECONNECT] Executing pending login callback...");
            new Thread(() -> {
               try {
                  // The field is read again after the delay. Clearing it in the meantime, as
                  // logout and prepareForNewLogin do, cancels the login.
                  Thread.sleep(AUTO_LOGIN_DELAY_MS);
                  Runnable cb = onConnectedCallback;
                  if (cb != null) cb.run();
               } catch (Exception e) {
                  System.err.println("❌ Pending login callback error: " + e.getMessage());
               }
            }, "PendingLoginThread").start();

            // ── OTHERWISE AUTO-LOGIN ──
         } else if (autoLoginEnabled && lastSuccessfulAccount != null) {
            System.out.println("🔄 [RECONNECT] Auto-login: " + lastSuccessfulAccount);
            new Thread(() -> {
               try {
                  Thread.sleep(AUTO_LOGIN_DELAY_MS);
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
      public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
         if (data != null) {
            messageBuffer.append(data);
         }
         if (last) {
            String fullMessage = messageBuffer.toString();
            messageBuffer.setLength(0);

            // An empty text frame counts only as a liveness signal. It is not passed to handlers.
            // It returns early, so it must request the next frame itself.
            if (fullMessage.isEmpty()) {
               IntegrationClient.this.lastPongTime = System.currentTimeMillis();
               // Each callback requests exactly one more message. Skipping this on any path stalls
               // the socket's delivery for good.
               webSocket.request(1);
               return null;
            }

            // This only controls logging; price and tick messages are still passed to every
            // handler.
            boolean isHighFreq = fullMessage.contains("\"type\":\"PRICE_UPDATE\"") ||
                  fullMessage.contains("\"type\":\"PRICE_BATCH_UPDATE\"") ||
                  fullMessage.contains("\"type\":\"TICK\"") ||
                  fullMessage.contains("\"type\":\"PRICES_BATCH\"");

            if (!isHighFreq) {
               if (fullMessage.length() > 200) {
                  System.out.println("[WS] 📩 Message: " + fullMessage.length() + " chars");
               } else {
                  System.out.println("[WS] 📩 " + fullMessage);
               }
            }

            // Iterates over a copy, so a handler that adds or removes handlers during dispatch
            // does not disturb this loop. A handler that throws is logged, and the remaining
            // handlers still run.
            List<Consumer<String>> snapshot;
            synchronized (IntegrationClient.this) {
               snapshot = new ArrayList<>(handlers);
            }
            for (Consumer<String> h : snapshot) {
               try {
                  h.accept(fullMessage);
               } catch (Exception e) {
                  System.err.println("[WS] ❌ Handler error: " + e.getMessage());
               }
            }

            // Extract broker timezone from LOGIN_SUCCESS for chart timezone correction
            if (fullMessage.contains("LOGIN_SUCCESS") && fullMessage.contains("brokerTimezone")) {
               try {
                  int tzIdx = fullMessage.indexOf("\"brokerTimezone\"");
                  if (tzIdx >= 0) {
                     int colonIdx = fullMessage.indexOf(":", tzIdx);
                     int quoteStart = fullMessage.indexOf("\"", colonIdx + 1);
                     int quoteEnd = fullMessage.indexOf("\"", quoteStart + 1);
                     if (quoteStart >= 0 && quoteEnd > quoteStart) {
                        brokerTimezone = fullMessage.substring(quoteStart + 1, quoteEnd);
                        System.out.println("📊 V50: Broker timezone extracted from LOGIN_SUCCESS: " + brokerTimezone);
                        // Push timezone to all chart instances
                        final String tz = brokerTimezone;
                        try {
                           SimpleChartController.pushBrokerTimezoneToAllCharts(tz);
                        } catch (Exception e) {
                           System.out.println("⚠️ V50: Timezone push failed: " + e.getMessage());
                        }
                     }
                  }
               } catch (Exception e) {
                  System.out.println("⚠️ V50: Could not extract broker timezone: " + e.getMessage());
               }
            }

            // 🔄 Check for CANDLE_CACHE_INVALIDATE
            if (fullMessage.contains("CANDLE_CACHE_INVALIDATE")) {
               try {
                  // Same lookup as for the timezone: the first occurrence of the quoted key, then
                  // the next quoted string after its colon. Both symbol and timeframe must be JSON
                  // strings. If either is not found, nothing is invalidated.
                  Function<String, String> extractField = key -> {
                     String quotedKey = "\"" + key + "\"";
                     int idx = fullMessage.indexOf(quotedKey);
                     if (idx < 0) return null;
                     int colonIdx = fullMessage.indexOf(":", idx + quotedKey.length());
                     int qStart = fullMessage.indexOf("\"", colonIdx + 1);
                     int qEnd = fullMessage.indexOf("\"", qStart + 1);
                     return (qStart >= 0 && qEnd > qStart) ? fullMessage.substring(qStart + 1, qEnd) : null;
                  };
                  String symbol = extractField.apply("symbol");
                  String timeframe = extractField.apply("timeframe");
                  if (symbol != null && timeframe != null) {
                     System.out.println("📊 [CandleEdit] Received CANDLE_CACHE_INVALIDATE for " + symbol + " " + timeframe);
                     SimpleChartController.invalidateCandleCache(symbol, timeframe);
                  }
               } catch (Exception e) {
                  System.err.println("⚠️ [CandleEdit] Error handling CANDLE_CACHE_INVALIDATE: " + e.getMessage());
               }
            }
         }

         // Every incoming message counts as a liveness signal, not only PONGs.
         // This keeps the heartbeat from treating a busy socket as dead.
         lastPongTime = System.currentTimeMillis();
         // Request the next frame only after this one was processed.
         webSocket.request(1);
         return null;
      }

      @Override
      public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
         // PONG keeps the connection alive for the heartbeat check
         lastPongTime = System.currentTimeMillis();
         webSocket.request(1);
         return null;
      }

      @Override
      public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
         WebSocket current = IntegrationClient.this.ws;
         if (current != null && current != webSocket) {
            System.out.println("🔌 [SESSION] Close of a replaced socket ignored: " + statusCode);
            return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
         }
         IntegrationClient.this.ws = null;
         SessionState previous = sessionState;
         sessionState = SessionState.DISCONNECTED;

         System.out.println("═══════════════════════════════════════════════════════════════");
         System.out.println("🔌 [SESSION] Connection closed: " + statusCode + " — " + reason);
         System.out.println("   Previous state: " + previous);
         System.out.println("═══════════════════════════════════════════════════════════════");

         notifyConnectionState(false);
         stopHeartbeatThread();

         // During an account switch prepareForNewLogin dials the new socket itself, so no
         // reconnect thread is started from here.
         if (!userClosed.get() && !switchingAccount) {
            System.out.println("[RECONNECT] Starting reconnect (not user-closed)...");
            startReconnectThread();
         }

         return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
      }

      @Override
      public void onError(WebSocket webSocket, Throwable error) {
         WebSocket current = IntegrationClient.this.ws;
         if (current != null && current != webSocket) {
            System.err.println("❌ [SESSION] Error on a replaced socket ignored: " + error.getMessage());
            return;
         }
         IntegrationClient.this.ws = null;
         sessionState = SessionState.DISCONNECTED;
         System.err.println("❌ [SESSION] WebSocket error: " + error.getMessage());

         notifyConnectionState(false);
         stopHeartbeatThread();

         if (!userClosed.get() && !switchingAccount) {
            startReconnectThread();
         }
      }
   }

   // ─── JSON HELPER ───

   public static final class Json {

      /**
       * Keys are written in the map's iteration order. The LinkedHashMaps built in this class
       * therefore always put "type" first. No whitespace is emitted.
       */
      public static String toJson(Map<String, Object> map) {
         StringBuilder sb = new StringBuilder();
         sb.append('{');
         boolean first = true;
         for (var e : map.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            sb.append(valueToJson(e.getValue()));
         }
         sb.append('}');
         return sb.toString();
      }

      @SuppressWarnings("unchecked")
      private static String valueToJson(Object v) {
         if (v == null) return "null";
         if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
         if (v instanceof Map) return toJson((Map<String, Object>) v);
         if (v instanceof Iterable) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Object o : (Iterable<?>) v) {
               if (!first) sb.append(',');
               first = false;
               sb.append(valueToJson(o));
            }
            sb.append(']');
            return sb.toString();
         }
         // Anything that is not null, a number, a boolean, a map or an iterable is written as a
         // quoted String.valueOf(value).
         return "\"" + escape(String.valueOf(v)) + "\"";
      }

      /**
       * Backslash, double quote, newline, carriage return and tab are escaped; every other
       * character is written as it is. A
       * null key is written as an empty string.
       */
      private static String escape(String s) {
         if (s == null) return "";
         return s.replace("\\", "\\\\").replace("\"", "\\\"")
               .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
      }
   }
}
