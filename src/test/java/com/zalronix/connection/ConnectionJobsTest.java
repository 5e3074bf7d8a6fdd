/*
 * Runs the connection's log-in, price, trade, history, log-out, reconnect, demo-account and
 * server-choice jobs, in the fixed @Order sequence, against the StandIn broker started on a free
 * port. The tests share state: the TradeConnection and TradingIntegrationManager singletons, wsUrl
 * set by the first test, and the session each test leaves for the next. Every incoming message
 * goes through recorder into received. awaitMessage polls that list until a message of a given
 * type matches, and sendLogin clears it before each log-in.
 */
package com.zalronix.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.ServerDiscovery;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.sound.AuthApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The log-in and account jobs, through TradeConnection and TradingIntegrationManager, against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionJobsTest {

    static StandIn broker;
    static final TradeConnection conn = TradeConnection.getInstance();
    static final TradingIntegrationManager tim = TradingIntegrationManager.getInstance();
    /**
     * Appended to by the connection's handler while awaitMessage iterates it; a copy-on-write list
     * lets both happen without a ConcurrentModificationException.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Kept as one object so that removeMessageHandler gets the same reference; writing
     * received::add again would create a new object.
     */
    static final Consumer<String> recorder = received::add;
    /**
     * Set in test 1 and reused by tests 4 and 7 to reconnect.
     */
    static String wsUrl;

    @BeforeAll
    static void startBroker() throws Exception {
        // The connection writes its connects and disconnects to the journal, which lives on the FX thread.
        try {
            javafx.application.Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // The StandIn must be running before any test asks it for servers or connects.
        broker = new StandIn(StandIn.freePort()).start();
        conn.addMessageHandler(recorder);
    }

    @AfterAll
    static void stopBroker() throws Exception {
        // Teardown order: stop recording, end the session, forget the chosen server, then stop the
        // broker.
        conn.removeMessageHandler(recorder);
        conn.logout();
        ServerConfig.getInstance().clearActiveServer();
        broker.stop();
    }

    /**
     * Polls every 50 ms and checks the condition first, so a condition that already holds returns
     * at once.
     */
    static void await(BooleanSupplier condition, long timeoutMs, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static JSONObject awaitMessage(String type, Predicate<JSONObject> match) throws InterruptedException {
        AtomicReference<JSONObject> found = new AtomicReference<>();
        await(() -> {
            for (String m : received) {
                // A cheap substring test on the quoted type skips parsing most unrelated messages.
                if (!m.contains("\"" + type + "\"")) continue;
                JSONObject j = new JSONObject(m);
                // The parsed type must match exactly, because the quoted text could also sit in
                // another field.
                if (type.equals(j.optString("type")) && match.test(j)) {
                    found.set(j);
                    // Removing the match stops a later awaitMessage for the same type from finding
                    // this message again.
                    received.remove(m);
                    return true;
                }
            }
            return false;
        }, 15_000, type);
        return found.get();
    }

    static void sendLogin(String account, String password) {
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", account);
        login.put("password", password);
        login.put("serverMode", "LIVE");
        // Cleared before sending, so a response to an earlier log-in cannot be taken as the answer
        // to this one.
        received.clear();
        assertTrue(conn.sendMessage(login));
    }

    @Test
    @Order(1)
    void chooseServerAndLogIn() throws Exception {
        ServerDiscovery.setMasterUrl(broker.httpBase());
        List<ServerDiscovery.ServerInfo> servers = ServerDiscovery.searchServers("Demo Broker");
        // Two servers are found for the name, and the first one is used as the live server.
        assertEquals(2, servers.size());
        ServerDiscovery.ServerInfo live = servers.get(0);
        ServerConfig cfg = ServerConfig.getInstance();
        cfg.setActiveServer(live.apiUrl, live.wsUrl, live.brokerId, live.brokerName,
                live.serverName, live.serverType, live.logoUrl);
        wsUrl = cfg.buildWsUrl(cfg.getBrokerId());
        // The URL built from the chosen server's broker id must be the StandIn's own WebSocket
        // URL.
        assertEquals(broker.wsUrl(), wsUrl);

        conn.ensureConnectedTo(wsUrl);
        await(conn::isConnected, 15_000, "connection");

        sendLogin("10001", "wrong");
        // Any LOGIN_RESPONSE is accepted, since received was just cleared and only the refusal can
        // arrive.
        JSONObject refused = awaitMessage("LOGIN_RESPONSE", j -> true);
        assertFalse(refused.getBoolean("success"));
        assertEquals("Invalid password", refused.getString("message"));
        assertFalse(conn.isLoggedIn());

        sendLogin("10001", "demo123");
        await(conn::isLoggedIn, 15_000, "log-in");
        assertEquals("10001", tim.getCurrentSessionAccountNumber());
        assertTrue(tim.isIntegrationActive());
    }

    @Test
    @Order(2)
    void quotesStream() throws Exception {
        // Prices start to arrive only after the log-in in test 1.
        await(() -> tim.getQuote("EURUSD") != null, 10_000, "EURUSD prices");
        TradingIntegrationManager.Quote first = tim.getQuote("EURUSD");
        assertNotNull(first);
        assertTrue(first.ask > first.bid && first.bid > 0);
        // A changed time stamp shows that the quotes keep streaming rather than arriving once.
        await(() -> tim.getPriceQuote("EURUSD").time != first.time, 10_000, "a newer quote");
        TradingIntegrationManager.PriceQuote later = tim.getPriceQuote("EURUSD");
        assertTrue(later.high >= later.bid && later.low <= later.bid);
    }

    @Test
    @Order(3)
    void orderFillsClosesAndShowsInHistory() throws Exception {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("type", "BUY");
        order.put("orderId", "t-1");
        order.put("symbol", "EURUSD");
        order.put("orderType", "MARKET");
        order.put("volume", 0.1);
        assertTrue(tim.sendTradeExecution(order));
        // Matched on orderId, since other acknowledgements may also be in received.
        JSONObject ack = awaitMessage("TRADE_EXECUTION_ACK", j -> "t-1".equals(j.optString("orderId")));
        assertTrue(ack.getBoolean("success"));
        long ticket = ack.getLong("ticket");

        Map<String, Object> close = new LinkedHashMap<>();
        close.put("type", "TRADE_CLOSE_REQUEST");
        close.put("ticket", String.valueOf(ticket));
        close.put("accountNumber", "10001");
        assertTrue(tim.sendTradeRequest(close));
        JSONObject closed = awaitMessage("TRADE_CLOSED", j -> j.getLong("ticket") == ticket);
        assertEquals("USER_CLOSE", closed.getString("reason"));

        AtomicReference<Map<String, Object>> history = new AtomicReference<>();
        // The date range is wide enough to hold the trade just closed; the callback fills history.
        tim.requestAccountHistory("10001", "2000-01-01T00:00:00", "2100-01-01T00:00:00", history::set);
        await(() -> history.get() != null, 10_000, "account history");
        List<?> rows = (List<?>) history.get().get("closedTrades");
        // Both tickets go through String.valueOf, so the check holds whatever numeric type the
        // history row carries.
        assertTrue(rows.stream().anyMatch(r -> String.valueOf(((Map<?, ?>) r).get("ticket")).equals(String.valueOf(ticket))));
    }

    @Test
    @Order(4)
    void logOutAndSwitchAccount() throws Exception {
        // A log-out also drops the connection, so a new log-in first needs ensureConnectedTo.
        conn.logout();
        assertFalse(conn.isLoggedIn());
        assertFalse(conn.isConnected());

        conn.ensureConnectedTo(wsUrl);
        await(conn::isConnected, 15_000, "connection");
        sendLogin("10002", "demo456");
        await(conn::isLoggedIn, 15_000, "log-in");
        assertEquals("10002", tim.getCurrentSessionAccountNumber());
    }

    @Test
    @Order(5)
    void reconnectsAndLogsInAfterStandInRestarts() throws Exception {
        // Enabled before the broker stops, so that the reconnect logs account 10002 in again
        // without a new LOGIN from the test.
        conn.enableAutoLogin("10002", "LIVE");
        broker.stop();
        await(() -> !conn.isConnected(), 15_000, "the drop");
        broker.start();
        // A longer wait leaves time for the reconnect and then the log-in.
        await(conn::isLoggedIn, 45_000, "the log-in after the reconnect");
        assertEquals("10002", conn.getCurrentAccount());
        // Turned off so that it does not carry into the tests after this one.
        conn.disableAutoLogin();
    }

    @Test
    @Order(6)
    void openDemoAccountAndLogIn() throws Exception {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("serverType", "DEMO");
        details.put("accountType", "Demo");
        details.put("leverage", "1:100");
        details.put("currency", "USD");
        details.put("firstName", "Test");
        details.put("lastName", "User");
        details.put("email", "test@example.com");
        // Opens the account through AuthApiClient; the response carries the new account number and
        // password used for the log-in below.
        AuthApiClient.RegisterResponse opened = AuthApiClient.register(details);
        assertTrue(opened.success, opened.message);

        sendLogin(opened.accountNumber, opened.password);
        // Only a successful response is taken, so any refusal is skipped.
        JSONObject ok = awaitMessage("LOGIN_RESPONSE", j -> j.optBoolean("success"));
        assertEquals("DEMO", ok.getString("serverMode"));
        assertEquals(10000.0, ok.getDouble("balance"), 0.001);
        await(() -> opened.accountNumber.equals(conn.getCurrentAccount()), 10_000, "the demo account's session");
    }

    @Test
    @Order(7)
    void aServerChosenDuringAConnectIsTheOneReached() throws Exception {
        // Ends the previous session so that only the two connects below decide which server is
        // reached.
        conn.logout();
        String other = "ws://127.0.0.1:" + broker.port + "/integration/ws/1";
        conn.ensureConnectedTo(wsUrl);
        // Called right after the first connect, while it may still be in progress; the connection
        // must end up on this later URL.
        conn.ensureConnectedTo(other);
        await(() -> other.equals(conn.getConnectedWsUrl()), 15_000, "the connection to the server chosen last");
    }
}
