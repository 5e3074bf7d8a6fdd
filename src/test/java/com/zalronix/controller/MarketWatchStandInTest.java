package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.connection.StandIn;
import java.util.LinkedHashMap;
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

/**
 * From the main window, logged in to the broker stand-in (stubs/BrokerServer.java): the broker's
 * symbols reach the market watch and its quotes stream into the rows (runs under Xvfb).
 */
class MarketWatchStandInTest {

    private static StandIn broker;
    private static MainController main;

    @BeforeAll
    static void logIn() throws Exception {
        broker = new StandIn(StandIn.freePort()).start();
        int port = broker.port;

        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        main = onFx(() -> {
            FXMLLoader l = new FXMLLoader(MarketWatchStandInTest.class.getResource("/com/zalronix/view/Main.fxml"));
            l.load();
            return l.<MainController>getController();
        });

        ServerConfig cfg = ServerConfig.getInstance();
        cfg.setActiveServer("http://localhost:" + port, "ws://localhost:" + port + "/integration/ws",
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        TradeConnection conn = TradeConnection.getInstance();
        conn.ensureConnectedTo(cfg.buildWsUrl(1));
        await(conn::isConnected, "the connection");
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", "10001");
        login.put("password", "demo123");
        login.put("serverMode", "LIVE");
        conn.sendMessage(login);
        await(conn::isLoggedIn, "the log-in");
        onFx(() -> { main.onLoginSuccess(); return null; });
    }

    @AfterAll
    static void stop() throws Exception {
        TradeConnection.getInstance().logout();
        ServerConfig.getInstance().clearActiveServer();
        broker.stop();
    }

    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(work.call());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(60, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    @Test
    void brokersSymbolsReachTheMarketWatchByFolder() throws Exception {
        SymbolDataManager symbols = SymbolDataManager.getInstance();
        await(symbols::isDataLoaded, "the broker's symbols");
        assertEquals("Forex", symbols.getFolderContainingSymbol("EURUSD").getFolderName());
        assertEquals(3, symbols.getSymbol("USDJPY").getDigits());
        assertFalse(symbols.getFolderByCode("METALS").getSymbols().isEmpty());
    }

    @Test
    void quotesStreamIntoTheRows() throws Exception {
        MarketWatchAreaController watch = main.getMarketWatchAreaController();
        await(() -> {
            MarketWatchAreaController.MarketWatchItem row = watch.getItemForSymbol("EURUSD");
            return row != null && row.getBid() > 0;
        }, "a EURUSD quote in its row");
        MarketWatchAreaController.MarketWatchItem row = onFx(() -> watch.getItemForSymbol("EURUSD"));
        double firstBid = row.getBid();
        await(() -> row.getBid() != firstBid, "the next EURUSD quote");

        double[] quote = onFx(() -> new double[] {row.getBid(), row.getAsk(), row.getSpread(), row.getHigh()});
        assertTrue(quote[1] > quote[0]);
        assertTrue(quote[2] > 0);
        assertTrue(quote[3] >= quote[0]);
    }
}
