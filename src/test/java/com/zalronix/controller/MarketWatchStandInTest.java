/*
 * Starts a StandIn broker on a free port and loads the main view. It then logs in over
 * TradeConnection with a LOGIN message and calls the private account-details loader and
 * onLoginSuccess. All tests share that one session and main window. Most of them poll with await,
 * because symbols, quotes and history arrive asynchronously from the broker. onFx runs a job on
 * the FX thread and waits for it, fxGet wraps it for use inside await's conditions, and await
 * checks every 100 ms for up to 30 seconds. The tests cover symbol folders, streamed quotes, the
 * account bar and navigator, the Data Window's digits per chart and the contract specification.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.depth.DataWindow;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.connection.StandIn;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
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
    private static Parent root;

    @BeforeAll
    static void logIn() throws Exception {
        // A fresh temporary home keeps the files this session writes apart from any earlier home.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("bstrader-home").toString());
        // freePort picks the port, and start returns the running server whose port the URLs below
        // use.
        broker = new StandIn(StandIn.freePort()).start();
        int port = broker.port;

        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        main = onFx(() -> {
            FXMLLoader l = new FXMLLoader(MarketWatchStandInTest.class.getResource("/com/zalronix/view/Main.fxml"));
            root = l.load();
            return l.<MainController>getController();
        });

        ServerConfig cfg = ServerConfig.getInstance();
        // Both URLs point at the same local port: HTTP for requests and the integration WebSocket
        // path for the trade connection.
        cfg.setActiveServer("http://localhost:" + port, "ws://localhost:" + port + "/integration/ws",
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        TradeConnection conn = TradeConnection.getInstance();
        // The socket must be open before the login is sent, hence the wait right after.
        conn.ensureConnectedTo(cfg.buildWsUrl(1));
        await(conn::isConnected, "the connection");
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", "10001");
        login.put("password", "demo123");
        login.put("serverMode", "LIVE");
        conn.sendMessage(login);
        // The test thread waits for the broker's answer to the login before the account's details
        // are fetched.
        await(conn::isLoggedIn, "the log-in");
        // As the log-in dialog does on the broker's answer: the account's details, then the log-in's follow-up.
        Method details = MainController.class.getDeclaredMethod("loadAccountDetailsFromBrokerAdmin", String.class);
        details.setAccessible(true);
        details.invoke(main, "10001");
        // onLoginSuccess updates the view, so it runs on the FX thread.
        onFx(() -> { main.onLoginSuccess(); return null; });
    }

    @AfterAll
    static void stop() throws Exception {
        // Logs out and clears the active server before the broker stops.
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

    /**
     * Checks condition every 100 ms on the calling thread and fails with an AssertionError naming
     * what after 30 seconds. The condition runs off the FX thread, so view reads inside it go
     * through fxGet.
     */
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
        // The broker puts EURUSD in a folder named Forex and sends USDJPY with 3 digits.
        assertEquals("Forex", symbols.getFolderContainingSymbol("EURUSD").getFolderName());
        assertEquals(3, symbols.getSymbol("USDJPY").getDigits());
        // METALS is looked up by folder code, not by folder name.
        assertFalse(symbols.getFolderByCode("METALS").getSymbols().isEmpty());
    }

    @Test
    void quotesStreamIntoTheRows() throws Exception {
        MarketWatchAreaController watch = main.getMarketWatchAreaController();
        await(() -> {
            MarketWatchAreaController.MarketWatchItem row = watch.getItemForSymbol("EURUSD");
            // Waits for both the row and a positive bid, since the row can exist before its first
            // quote.
            return row != null && row.getBid() > 0;
        }, "a EURUSD quote in its row");
        MarketWatchAreaController.MarketWatchItem row = onFx(() -> watch.getItemForSymbol("EURUSD"));
        double firstBid = row.getBid();
        // firstBid is captured so the wait ends only on a later quote reaching the same row
        // object.
        await(() -> row.getBid() != firstBid, "the next EURUSD quote");

        // All four values are read in one FX job so they come from the same quote.
        double[] quote = onFx(() -> new double[] {row.getBid(), row.getAsk(), row.getSpread(), row.getHigh()});
        assertTrue(quote[1] > quote[0]);
        assertTrue(quote[2] > 0);
        // Ask above bid, a positive spread and a high no lower than the bid must hold for any
        // quote.
        assertTrue(quote[3] >= quote[0]);
    }

    @Test
    void theAccountShowsInTheAccountBarAndTheNavigator() throws Exception {
        // fxGet reads the label on the FX thread from inside await's condition.
        await(() -> fxGet(() -> ((Label) root.lookup("#clientNameLabel")).getText()).equals("Alice Trader"),
                "the account's name in the account bar");
        // The navigator tree is private, so it is read by reflection.
        Field tree = MarketWatchAreaController.class.getDeclaredField("navigatorTreeView");
        tree.setAccessible(true);
        @SuppressWarnings("unchecked")
        TreeView<String> navigator = (TreeView<String>) tree.get(main.getMarketWatchAreaController());
        // The account must appear under the broker's group inside the first child of the tree's
        // root.
        await(() -> fxGet(() -> navigator.getRoot().getChildren().get(0).getChildren().stream()
                .anyMatch(group -> group.getValue().equals("Demo Broker") && group.getChildren().stream()
                        .anyMatch(a -> a.getValue().equals("Live Account 10001")))), "the account in the navigator");
    }

    @Test
    void dataWindowShowsEachChartsBarsWithTheChartsDigits() throws Exception {
        Method open = MainController.class.getDeclaredMethod("handleDataWindow");
        open.setAccessible(true);
        // Opened before any chart exists, the Data Window must pick up each chart created after
        // it.
        onFx(() -> open.invoke(main)); // no chart open: the window starts with no symbol
        // XAUUSD must show two decimals and EURUSD five; both a dot and a comma are accepted as
        // the decimal separator.
        assertTrue(hoverShows(chart("XAUUSD"), "\\d+[.,]\\d{2}"));
        assertTrue(hoverShows(chart("EURUSD"), "1[.,]\\d{5}"));
    }

    /** A chart laid out at 800x425, with its hourly history from the broker. */
    private static ChartAreaController chart(String symbol) throws Exception {
        // The chart gets a size from an 800x425 Scene, and CSS and layout run before the symbol is
        // set so its coordinates are laid out.
        ChartAreaController chart = onFx(() -> {
            ChartAreaController c = new ChartAreaController();
            c.initialize();
            c.setTimeframe("H1");
            new Scene(c.getChartRootPane(), 800, 425);
            c.getChartRootPane().applyCss();
            c.getChartRootPane().layout();
            c.setSymbol(symbol);
            return c;
        });
        // More than 20 bars must arrive, so the bar ten from the end exists for the hover.
        await(() -> fxGet(() -> chart.getCandlesAsOhlc().size()) > 20, symbol + "'s history");
        return chart;
    }

    /** Moves the mouse over the chart; true when the Data Window's Open value matches pattern. */
    private static boolean hoverShows(ChartAreaController chart, String pattern) throws Exception {
        return onFx(() -> {
            // drawingCanvas is private; the move is fired straight at it, at y 200 and the x of
            // the tenth-last bar.
            Field f = ChartAreaController.class.getDeclaredField("drawingCanvas");
            f.setAccessible(true);
            Canvas canvas = (Canvas) f.get(chart);
            List<OhlcData> bars = chart.getCandlesAsOhlc();
            double x = chart.getXForDateTime(bars.get(bars.size() - 10).getTime());
            canvas.fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, x, 200, x, 200, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            DataWindow dw = (DataWindow) Window.getWindows().stream().filter(w -> w instanceof DataWindow).findFirst().orElseThrow();
            List<String> texts = dw.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList();
            // The Open value is taken as the label that comes right after the one reading Open.
            return texts.get(texts.indexOf("Open") + 1).matches(pattern);
        });
    }

    @Test
    void contractSpecificationShowsTheBrokersSpreadAndMarginCurrency() throws Exception {
        MarketWatchAreaController watch = main.getMarketWatchAreaController();
        // Waits until the market watch holds symbols and its first symbol has symbol info.
        await(() -> fxGet(() -> !watch.getAllSymbols().isEmpty() && watch.getSymbolInfo(watch.getAllSymbols().get(0)) != null),
                "the broker's symbols");
        assertEquals("EURUSD", fxGet(() -> watch.getAllSymbols().get(0)));
        Method spec = MainController.class.getDeclaredMethod("handleContractSpecification");
        spec.setAccessible(true);
        onFx(() -> spec.invoke(main)); // no chart open: the market watch's first symbol
        // The specification window is found by a title that includes the symbol.
        Parent window = fxGet(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage st && "EURUSD Specification".equals(st.getTitle()))
                .findFirst().orElseThrow().getScene().getRoot());
        // The broker reports a spread of 12 and EUR as the margin currency for EURUSD.
        assertEquals("12", fxGet(() -> ((Label) window.lookup("#spreadsLabel")).getText()));
        assertEquals("EUR", fxGet(() -> ((Label) window.lookup("#marginCurrencyLabel")).getText()));
    }

    /**
     * Turns onFx's checked exceptions into an AssertionError, so it can be called inside lambdas
     * such as await's BooleanSupplier and still fail the test.
     */
    private static <T> T fxGet(Callable<T> work) {
        try {
            return onFx(work);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
