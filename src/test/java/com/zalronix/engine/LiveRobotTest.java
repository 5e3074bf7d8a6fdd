/*
 * Drives BSL robots and scripts against the broker server that StandIn starts on a free port,
 * through the application's own connection, trading bridge and Trade tab. Setup runs once before
 * all tests and does these steps in order: start the broker and the JavaFX toolkit, and load the
 * bottom tabs view so its controller exists. Then it points server discovery at the broker,
 * connects, logs in, and waits until the bridge is ready and a EURUSD quote has arrived. Each test
 * writes a script to a temp folder, attaches it as a robot or runs it once, and polls the tab's
 * open, closed or pending lists through fx, because those lists are read on the FX thread. The
 * connection, engine and tabs are shared across tests, so positions and robots can carry over
 * until the final logout.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BSLTradingBridge;
import com.zalronix.connection.StandIn;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.ServerDiscovery;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.model.Trade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A robot attached to a symbol trades on the broker stand-in's quotes: it opens a position and closes it. */
class LiveRobotTest {

    /**
     * Shared by setup and teardown; stopped only after the engine and connection have been shut
     * down.
     */
    static StandIn broker;
    static int port;
    static BottomTabsAreaController tabs;
    /**
     * One connection object serves every test, so connection state persists between them.
     */
    static final TradeConnection conn = TradeConnection.getInstance();

    @TempDir
    File dir;

    @BeforeAll
    static void logIn() throws Exception {
        // freePort picks a port that is not in use, and the broker's chosen port is kept for the
        // discovery URL.
        broker = new StandIn(StandIn.freePort()).start();
        port = broker.port;
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // The view is loaded on the FX thread through fx, and the controller singleton is fetched
        // only after that load has finished.
        fx(() -> FXMLLoader.load(LiveRobotTest.class.getResource("/com/zalronix/view/BottomTabsArea.fxml")));
        tabs = BottomTabsAreaController.getInstance();

        // Discovery is aimed at the local broker. get(0) throws if "Demo Broker" is not listed,
        // which fails setup.
        ServerDiscovery.setMasterUrl("http://localhost:" + port);
        ServerDiscovery.ServerInfo live = ServerDiscovery.searchServers("Demo Broker").get(0);
        ServerConfig cfg = ServerConfig.getInstance();
        // Every field of the discovered server is copied into the active server configuration
        // before the WebSocket URL is built from it.
        cfg.setActiveServer(live.apiUrl, live.wsUrl, live.brokerId, live.brokerName,
                live.serverName, live.serverType, live.logoUrl);
        conn.ensureConnectedTo(cfg.buildWsUrl(cfg.getBrokerId()));
        // The connection is asynchronous, so setup polls for it with a limit of 20 seconds.
        await(conn::isConnected, "the connection", 20_000);
        // A LinkedHashMap keeps the message's fields in insertion order.
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", "10001");
        login.put("password", "demo123");
        login.put("serverMode", "LIVE");
        // The true result only confirms the message was sent; the log-in outcome is checked by the
        // wait below.
        assertTrue(conn.sendMessage(login));
        // Both conditions are required, because the scripts price their orders from Ask and Bid,
        // which need a quote.
        await(() -> BSLTradingBridge.getInstance().isReady()
                && TradingIntegrationManager.getInstance().getQuote("EURUSD") != null, "log-in and quotes", 20_000);
    }

    @AfterAll
    static void logOut() throws Exception {
        // Robots are stopped first, without running OnDeinit, so none keep trading while the
        // connection is closed and the server is cleared.
        BSLEngine.getInstance().shutdownWithoutDeinit();
        conn.logout();
        ServerConfig.getInstance().clearActiveServer();
        broker.stop();
    }

    @Test
    void robotOpensAndClosesAPositionAtTheBroker() throws Exception {
        // Two flags make the robot act once each. The first tick sends the buy and returns. A
        // later tick, once a position is listed, closes the first one.
        File robot = new File(dir, "LiveRobot.bsl");
        Files.write(robot.toPath(), ("bool sent = false;\nbool closing = false;\n"
                + "void OnTick() {\n"
                + "  if (!sent) { sent = true; OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, \"live-robot\"); return; }\n"
                + "  if (!closing && OrdersTotal() > 0 && OrderSelect(0, SELECT_BY_POS, MODE_TRADES)) {\n"
                + "    closing = true;\n"
                + "    OrderClose(OrderTicket(), OrderLots(), Bid, 3);\n"
                + "  }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
        // Every test here sets allowLiveTrading, since its orders go through the live broker
        // connection.
        settings.allowLiveTrading = true;

        // attachRobot yields an id, or null when the robot cannot be attached.
        assertNotNull(BSLEngine.getInstance().attachRobot(robot, "EURUSD", settings));

        // The open list is checked first, then the position is expected to leave it and appear
        // among closed trades; has matches the "live-robot" comment.
        await(() -> has(tabs.getOpenTradesList()), "the robot's position", 20_000);
        await(() -> !has(tabs.getOpenTradesList()) && has(tabs.getClosedTradesList()), "the robot's close", 20_000);
    }

    @Test
    void ordersCarryTheirMagicAndTheRobotsCountOfItsOwnHoldsItToItsMaximum() throws Exception {
        // No magic in its OrderSend: the robot's MagicNumber input is its orders' magic.
        File robot = new File(dir, "Capped.bsl");
        // The robot counts only open positions carrying its MagicNumber and buys while it holds
        // fewer than two.
        Files.write(robot.toPath(), ("input int MagicNumber = 4242;\n"
                + "void OnTick() {\n"
                + "  int mine = 0;\n"
                + "  for (int i = 0; i < OrdersTotal(); i++) if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES) && OrderMagicNumber() == MagicNumber) mine++;\n"
                + "  if (mine < 2) OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, \"capped\");\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
        settings.allowLiveTrading = true;
        // The setting gives the input its value at attach time.
        settings.inputs.put("MagicNumber", 4242);
        assertNotNull(BSLEngine.getInstance().attachRobot(robot, "EURUSD", settings));
        // The expected comment "capped_MAGIC_4242" shows the magic travels in the order comment.
        // count matches by substring, so this suffix identifies the robot's orders.
        await(() -> count(tabs.getOpenTradesList(), "capped_MAGIC_4242") == 2, "the robot's two positions", 20_000);
        // After two more seconds of ticks the count must still be two, which shows the cap holds
        // rather than being passed.
        Thread.sleep(2000);
        assertEquals(2, count(tabs.getOpenTradesList(), "capped_MAGIC_4242"));
        // Closed from the Trade tab, not by the robot: its count drops and it opens two again.
        fx(() -> { tabs.handleCloseAllBuyOrders(); return null; });
        await(() -> count(tabs.getClosedTradesList(), "capped_MAGIC_4242") == 2, "the Trade tab's close", 20_000);
        // Once its positions are closed elsewhere, the robot's count falls to zero and it buys two
        // more.
        await(() -> count(tabs.getOpenTradesList(), "capped_MAGIC_4242") == 2, "the robot's new positions", 20_000);
        // The capped robot is stopped here, so it does not reopen positions after the script below
        // closes them.
        BSLEngine.getInstance().shutdownWithoutDeinit();

        // The script's own magic reaches the broker and comes back; then it closes the magic orders.
        File script = new File(dir, "Magic777.bsl");
        // The script sends a buy with magic 777, waits 1.5 s for the position, and prints the
        // magic read back by ticket. It then closes every position with a non-zero magic, walking
        // from the last index down so closes do not shift the positions still to visit.
        Files.write(script.toPath(), ("void OnStart() {\n"
                + "  int t = OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, \"script\", 777);\n"
                + "  Sleep(1500);\n"
                + "  if (OrderSelect(t, SELECT_BY_TICKET)) Print(\"script order magic \" + OrderMagicNumber());\n"
                + "  for (int i = OrdersTotal() - 1; i >= 0; i--)\n"
                + "    if (OrderSelect(i, SELECT_BY_POS, MODE_TRADES) && OrderMagicNumber() > 0) OrderClose(OrderTicket(), OrderLots(), Bid, 3);\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        CompletableFuture<String> done = new CompletableFuture<>();
        // The callback receives the run's error. String.valueOf turns a null error into "null", so
        // that string means success.
        BSLEngine.getInstance().runOnce(script, "EURUSD", settings, error -> done.complete(String.valueOf(error)));
        assertEquals("null", done.get(30, TimeUnit.SECONDS));
        // The journal is copied on the FX thread, where its events are posted.
        assertTrue(fx(() -> com.zalronix.sound.JournalManager.getInstance().getEventsCopy().stream()
                .anyMatch(e -> String.valueOf(e).contains("script order magic 777"))));
        // No comment containing "_MAGIC_" may stay open, which covers both the 4242 positions and
        // the 777 one.
        await(() -> count(tabs.getOpenTradesList(), "_MAGIC_") == 0, "the magic orders' close", 20_000);
    }

    @Test
    void anAcceptedCloseReturnsTrueToTheScript() throws Exception {
        File script = new File(dir, "CloseResult.bsl");
        // OrderClose's boolean result is joined into the printed line, so "close result true"
        // means the broker accepted the close and the script saw it.
        Files.write(script.toPath(), ("void OnStart() {\n"
                + "  int t = OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, \"close-result\");\n"
                + "  Sleep(1500);\n"
                + "  if (OrderSelect(t, SELECT_BY_TICKET)) Print(\"close result \" + OrderClose(t, OrderLots(), Bid, 3));\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
        settings.allowLiveTrading = true;
        CompletableFuture<String> done = new CompletableFuture<>();
        BSLEngine.getInstance().runOnce(script, "EURUSD", settings, error -> done.complete(String.valueOf(error)));
        assertEquals("null", done.get(30, TimeUnit.SECONDS));
        assertTrue(fx(() -> com.zalronix.sound.JournalManager.getInstance().getEventsCopy().stream()
                .anyMatch(e -> String.valueOf(e).contains("close result true"))));
    }

    @Test
    void thePendingOrdersTicketFromOrderSendModifiesAndDeletesItAtTheBroker() throws Exception {
        File script = new File(dir, "PendingDelete.bsl");
        // The buy limit sits 0.0100 below Ask, rounded to 5 digits, with a stop loss 0.0050 below
        // that. With an Ask of 1.10020 the order is at 1.09020 with its SL at 1.08520. The 3 s
        // pause before OrderDelete leaves time to see the stop loss.
        Files.write(script.toPath(), ("void OnStart() {\n"
                + "  double at = NormalizeDouble(Ask - 0.0100, 5);\n"
                + "  int t = OrderSend(Symbol(), OP_BUYLIMIT, 0.1, at, 3, 0, 0, \"pending-delete\");\n"
                + "  Sleep(1500);\n"
                + "  OrderModify(t, at, NormalizeDouble(at - 0.0050, 5), 0);\n"
                + "  Sleep(3000);\n"
                + "  OrderDelete(t);\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
        settings.allowLiveTrading = true;
        CompletableFuture<String> done = new CompletableFuture<>();
        BSLEngine.getInstance().runOnce(script, "EURUSD", settings, error -> done.complete(String.valueOf(error)));
        // The condition catches fx's exceptions and reports false, so a failed read only means
        // another poll.
        await(() -> {
            try {
                return fx(() -> tabs.getPendingOrdersList().stream()
                        .anyMatch(o -> "pending-delete".equals(o.getComment()) && o.getSl() > 0));
            } catch (Exception e) {
                return false;
            }
        }, "the order's stop loss", 20_000);
        // The script's completion is checked only after the stop loss was seen, and the delete is
        // confirmed afterwards.
        assertEquals("null", done.get(30, TimeUnit.SECONDS));
        await(() -> count(tabs.getPendingOrdersList(), "pending-delete") == 0, "the order's delete", 20_000);
    }

    @Test
    void aPartialCloseFromTheTradeTabAfterAScriptHasRunKeepsTheRest() throws Exception {
        // The script's run hooks the bridge to the broker's close answers; the Trade tab's close is not its own.
        File script = new File(dir, "Opens.bsl");
        // The script only opens one 0.1-lot buy; the close comes from the test, not from the
        // script.
        Files.write(script.toPath(), "void OnStart() { OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, \"user-partial\"); }\n"
                .getBytes(StandardCharsets.UTF_8));
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
        settings.allowLiveTrading = true;
        CompletableFuture<String> done = new CompletableFuture<>();
        BSLEngine.getInstance().runOnce(script, "EURUSD", settings, error -> done.complete(String.valueOf(error)));
        assertEquals("null", done.get(30, TimeUnit.SECONDS));
        await(() -> count(tabs.getOpenTradesList(), "user-partial") == 1, "the script's position", 20_000);
        // The Trade object is kept so that its volume can be read again after the partial close.
        Trade position = fx(() -> tabs.getOpenTradesList().stream()
                .filter(t -> "user-partial".equals(t.getComment())).findFirst().orElseThrow());

        // Closing 0.04 of the 0.1-lot position should leave 0.1 - 0.04 = 0.06 lots open under
        // account "10001".
        assertTrue(TradingIntegrationManager.getInstance().partialClose(position.getTicket(), 0.04, 0, "10001"));
        // The closed part must show up as a closed trade, and after a second the position must
        // still be the only open one with that comment.
        await(() -> count(tabs.getClosedTradesList(), "user-partial") == 1, "the closed part", 20_000);
        Thread.sleep(1000);
        assertEquals(1, count(tabs.getOpenTradesList(), "user-partial"));
        // The volume is read from the same Trade object, so the test expects that object to be
        // updated to 0.06 rather than replaced.
        assertEquals(0.06, fx(position::getVolume), 1e-9);
    }

    /**
     * Counts trades whose comment contains the text, reading the list on the FX thread. A null
     * comment is matched as "null". A failure returns -1, which never equals an expected count, so
     * waits keep polling.
     */
    private static long count(List<Trade> list, String comment) {
        try {
            return fx(() -> list.stream().filter(t -> String.valueOf(t.getComment()).contains(comment)).count());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reports whether the first test's robot position is in the list; a failed read counts as
     * absent.
     */
    private static boolean has(List<Trade> list) {
        try {
            return fx(() -> list.stream().anyMatch(t -> "live-robot".equals(t.getComment())));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Polls every 100 ms until the condition holds. The condition is checked before the deadline
     * is, so it is evaluated at least once. Past the deadline it throws an AssertionError naming
     * what was awaited.
     */
    static void await(BooleanSupplier condition, String what, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Runs the action on the FX thread and hands back its value, or its exception wrapped by get.
     * Calling this from the FX thread itself would block that thread, and the wait would end in a
     * timeout after 30 seconds.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
