package com.zalronix.controller;

import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.TradingIntegrationManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.json.JSONObject;

/**
 * AccountSwitchCoordinator — drives a full account switch end-to-end so the UI
 * never has to orchestrate connect → clean → login → handler manually.
 *
 * <p>Behaviour</p>
 * <ul>
 *   <li><b>Same broker:</b> stays connected to the active socket, authenticates
 *       on the SAME connection.</li>
 *   <li><b>Different server:</b> reconnects to the target server but installs an
 *       ACCOUNT-SCOPED handler that only fires when a LOGIN_RESPONSE for the
 *       target account arrives — eliminating stale-response duplicates.</li>
 *   <li><b>No overlapping logins:</b> global {@link #BUSY} guard + per-attempt
 *       isolation; re-entrant calls are rejected.</li>
 * </ul>
 *
 * <p>All callbacks fire on the JavaFX Application Thread.</p>
 */
public final class AccountSwitchCoordinator {

    /** Diagnostic phases, readable from the UI if needed. */
    public enum Phase { IDLE, PREPARING, CONNECTING, CONNECTED, AUTHENTICATING, LOGGED_IN, FAILED }

    /**
     * Every callback is dispatched through fxRun, so each one runs on the FX thread.
     */
    public interface Callbacks {
        /** Pre-login preparation started. "Selecting account…" */
        void onPreparing();
        /** Login succeeded — apply account/mode to the session. */
        void onSuccess(String accountNumber, String tradeMode, String accessToken, JSONObject raw);
        /** Login failed / reconnect timed out / coordinator was busy. */
        void onError(String reason);
    }

    /**
     * The connect and auth waits share this poll interval; a 12000 ms connect timeout gives about
     * 80 polls.
     */
    private static final int CONNECT_POLL_MS = 150;
    /** Max wait for the WS to reach the target server. */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    /** Max wait for the server CONFIRMATION (LOGIN_RESPONSE) after LOGIN is sent. */
    private static final int AUTH_TIMEOUT_MS = 25_000;

    private final TradeConnection client;
    private final TradingIntegrationManager sessions;

    /** Global busy flag — only ONE switch may run at a time. */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);

    /**
     * Written by the worker thread and by the message-handler thread, and readable from the UI,
     * hence volatile.
     */
    private volatile Phase phase = Phase.IDLE;

    public AccountSwitchCoordinator(TradeConnection client,
                                    TradingIntegrationManager sessions) {
        this.client = client;
        this.sessions = sessions;
    }

    public Phase phase() { return phase; }

    /**
     * Run the complete switch flow off the FX thread and dispatch callbacks
     * on the FX thread. Returns immediately.
     */
    public void run(Map<String, Object> loginMsg,
                    String accountNumber,
                    String tradeMode,
                    Callbacks callbacks) {

        if (client == null) {
            fxError(callbacks, "Integration client not initialized");
            return;
        }

        // BUSY is static, so the guard covers every coordinator instance. Only the caller that
        // wins the compare-and-set proceeds, and the worker's finally block clears it.
        if (!BUSY.compareAndSet(false, true)) {
            System.out.println("⛔ [SwitchCoordinator] Busy — ignoring re-entrant login request");
            fxError(callbacks, "A login attempt is already in progress");
            return;
        }

        Thread t = new Thread(() -> {
            try {
                drive(loginMsg, accountNumber, tradeMode, callbacks);
            } catch (Throwable th) {
                System.err.println("❌ [SwitchCoordinator] unexpected: " + th.getMessage());
                th.printStackTrace();
                fxError(callbacks, "Login error: " + th.getMessage());
            } finally {
                // BUSY can stay set for up to one poll interval after onSuccess or onError has
                // been posted, because drive only notices completion on its next poll.
                BUSY.set(false);
            }
        }, "account-switch-coordinator");
        // A daemon thread does not keep the JVM alive if the app exits mid-switch.
        t.setDaemon(true);
        t.start();
    }

    /** Drives the flow. MUST run off the FX thread. */
    private void drive(Map<String, Object> loginMsg,
                       String accountNumber,
                       String tradeMode,
                       Callbacks callbacks) {

        phase = Phase.PREPARING;
        System.out.println("═══════════════════════════════════════════════════════════");
        System.out.println("🔄 [SwitchCoordinator] PREPARING  account=" + accountNumber
                + " mode=" + tradeMode);
        fxRun(callbacks::onPreparing);

        // Clear cached sessions before reconnecting.
        try { sessions.clearAllSessionsForReconnect(); } catch (Exception e) { /* non-fatal */ }
        // Kill auto-login during the flow; re-arm on success.
        try { client.disableAutoLogin(); } catch (Exception e) { /* non-fatal */ }

        // ── CONNECTING (skips entirely when already on the target server) ──
        phase = Phase.CONNECTING;
        // A null or empty target URL never triggers a server switch; the flow drops to the
        // same-server branch.
        ServerConfig cfg = ServerConfig.getInstance();
        String targetWs = cfg.buildWsUrl(cfg.getBrokerId());
        String currentWs = client.getConnectedWsUrl();
        boolean switchServer = targetWs != null && !targetWs.isEmpty()
                && (currentWs == null || !currentWs.equals(targetWs));

        if (switchServer) {
            System.out.println("🔀 [SwitchCoordinator] CONNECTING  " + currentWs + " → " + targetWs);
            try {
                client.ensureConnectedTo(targetWs);
            } catch (Exception e) {
                // Auto-login stays disabled on every failure path; only a successful login
                // re-enables it.
                fxError(callbacks, "Could not reach the selected server");
                phase = Phase.FAILED;
                return;
            }
            // Wait until connected to the TARGET server. Anything else = timeout.
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            // A socket that is connected to any URL other than the target does not count as
            // connected.
            while (System.currentTimeMillis() < deadline) {
                String w = client.getConnectedWsUrl();
                if (client.isConnected() && targetWs.equals(w)) break;
                sleep(CONNECT_POLL_MS);
            }
            // The check is repeated because the loop can end by deadline without a break.
            boolean connected = client.isConnected()
                    && targetWs.equals(client.getConnectedWsUrl());
            if (!connected) {
                System.err.println("❌ [SwitchCoordinator] connect timeout to " + targetWs);
                fxError(callbacks, "Cannot connect to server\nPlease check your network and server status");
                phase = Phase.FAILED;
                return;
            }
        } else if (!client.isConnected()) {
            // Same URL but socket currently down — wait for it to come up.
            System.out.println("⏳ [SwitchCoordinator] CONNECTING (same server, waiting for socket)");
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline && !client.isConnected()) {
                sleep(CONNECT_POLL_MS);
            }
            if (!client.isConnected()) {
                fxError(callbacks, "Cannot connect to server\nPlease check your network and server status");
                phase = Phase.FAILED;
                return;
            }
        } else {
            System.out.println("✅ [SwitchCoordinator] already on target server — in place");
        }

        phase = Phase.CONNECTED;
        // Mark session connecting (best-effort).
        try { sessions.markSessionConnecting(accountNumber, tradeMode); } catch (Exception e) { /* non-fatal */ }

        // ── Install the ACCOUNT-SCOPED response handler BEFORE sending LOGIN ──
        final AtomicReference<Consumer<String>> handlerRef = new AtomicReference<>();
        // A single terminal outcome is guaranteed: the response handler, the send failure and the
        // timeout each claim completion with compareAndSet, and only the first one to claim it
        // reports.
        final AtomicBoolean completed = new AtomicBoolean(false);

        Consumer<String> responseHandler = (String rawMsg) -> {
            if (completed.get()) return;  // already finished — ignore further messages

            JSONObject msg;
            // Messages that are not JSON are dropped without a log entry.
            try { msg = new JSONObject(rawMsg); } catch (Exception e) { return; }

            String type = msg.optString("type", "");
            // Only proceed on a login response type; the account is verified next.
            if (!type.equalsIgnoreCase("LOGIN_RESPONSE")
                    && !type.equalsIgnoreCase("LOGIN_SUCCESS")
                    && !type.equalsIgnoreCase("AUTH_RESPONSE")) {
                return;
            }

            String respAcc = msg.optString("accountNumber", "");
            // A response with no accountNumber is accepted as the target's; only a non-empty,
            // different account is rejected.
            if (!respAcc.isEmpty() && !respAcc.equals(accountNumber)) {
                // Stale response for a DIFFERENT account — ignore.
                System.out.println("🚫 [SwitchCoordinator] ignored stale LOGIN_RESPONSE for "
                        + respAcc + " (waiting for " + accountNumber + ")");
                return;
            }

            // Terminal — mark complete and clean up.
            if (!completed.compareAndSet(false, true)) return;
            removeHandler(handlerRef.get());

            // A missing "success" field counts as failure.
            boolean success = msg.optBoolean("success", false);
            if (!success) {
                String reason = msg.optString("message", "Unknown error");
                phase = Phase.FAILED;
                fxError(callbacks, reason);
                return;
            }

            // SUCCESS
            final String token = msg.optString("accessToken", "");
            phase = Phase.LOGGED_IN;
            System.out.println("✅ [SwitchCoordinator] LOGGED_IN account=" + accountNumber);
            // Re-arm auto-login to the now-current credentials.
            try { client.enableAutoLogin(accountNumber, tradeMode); } catch (Exception e) { /* non-fatal */ }
            fxRun(() -> callbacks.onSuccess(accountNumber, tradeMode, token, msg));
        };

        // The handler is registered before LOGIN is sent so a fast response is not missed.
        handlerRef.set(responseHandler);
        client.addMessageHandler(responseHandler);

        // ── AUTHENTICATING — send LOGIN on the (now-active) socket ──
        phase = Phase.AUTHENTICATING;
        System.out.println("📤 [SwitchCoordinator] AUTHENTICATING — sending LOGIN for " + accountNumber);
        boolean sent;
        try {
            sent = client.sendMessage(loginMsg);
        } catch (Exception e) {
            sent = false;
        }
        if (!sent) {
            if (completed.compareAndSet(false, true)) {
                removeHandler(responseHandler);
                phase = Phase.FAILED;
                fxError(callbacks, "Could not send login request");
            }
            return;
        }

        // Bounded wait for the response; no queued recovery, no second attempt.
        long authDeadline = System.currentTimeMillis() + AUTH_TIMEOUT_MS;
        while (System.currentTimeMillis() < authDeadline) {
            if (completed.get()) {
                // Terminal already fired (success OR failure). Done.
                return;
            }
            sleep(CONNECT_POLL_MS);
        }

        // Timeout — fail once, clean up, no auto-retry.
        if (completed.compareAndSet(false, true)) {
            removeHandler(responseHandler);
            phase = Phase.FAILED;
            System.err.println("❌ [SwitchCoordinator] AUTH timeout for " + accountNumber);
            // The message hard-codes 25 seconds; keep it in step with AUTH_TIMEOUT_MS.
            fxError(callbacks, "Server not responding\n(timeout after 25 seconds)");
        }
    }

    private void removeHandler(Consumer<String> h) {
        if (h == null) return;
        // Removal errors are swallowed so cleanup never hides the real outcome.
        try { client.removeMessageHandler(h); } catch (Exception e) { /* ignore */ }
    }

    private void fxError(Callbacks cb, String reason) {
        fxRun(() -> cb.onError(reason));
    }

    private static void fxRun(Runnable r) {
        // Runs inline when already on the FX thread, so callbacks are not reordered behind a
        // queued runLater.
        if (Platform.isFxApplicationThread()) r.run();
        else Platform.runLater(r);
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
}
