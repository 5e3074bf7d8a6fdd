package com.zalronix.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.ServerDiscovery;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.connection.StandIn;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.model.ExposureEntry;
import com.zalronix.model.Trade;
import com.zalronix.sound.JournalManager;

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
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bottom tabs against the broker stand-in, from the log-in: the Trade tab's positions and
 * pending orders, the Exposure tab's netting, partial and full closes with the History tab's rows and
 * its report.
 */
class TradeTabJobsTest {

    static StandIn broker;
    static Parent root;
    static BottomTabsAreaController tabs;
    static final TradeConnection conn = TradeConnection.getInstance();
    static final TradingIntegrationManager tim = TradingIntegrationManager.getInstance();

    @BeforeAll
    static void logIn() throws Exception {
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("bstrader-home").toString());
        broker = new StandIn(StandIn.freePort()).start();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        root = fx(() -> FXMLLoader.load(TradeTabJobsTest.class.getResource("/com/zalronix/view/BottomTabsArea.fxml")));
        tabs = BottomTabsAreaController.getInstance();

        ServerDiscovery.setMasterUrl(broker.httpBase());
        ServerDiscovery.ServerInfo live = ServerDiscovery.searchServers("Demo Broker").get(0);
        ServerConfig cfg = ServerConfig.getInstance();
        cfg.setActiveServer(live.apiUrl, live.wsUrl, live.brokerId, live.brokerName,
                live.serverName, live.serverType, live.logoUrl);
        conn.ensureConnectedTo(cfg.buildWsUrl(cfg.getBrokerId()));
        await(conn::isConnected, "connection");
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", "10002");
        login.put("password", "demo456");
        login.put("serverMode", "LIVE");
        assertTrue(conn.sendMessage(login));
        await(() -> "10002".equals(fxGet(tabs::getCurrentAccountNumber)) && fxGet(tabs::getCurrentBalance) == 5000.0,
                "the account snapshot");
    }

    @AfterAll
    static void logOut() throws Exception {
        conn.logout();
        ServerConfig.getInstance().clearActiveServer();
        broker.stop();
    }

    @Test
    void tradeTabShowsPositionsAndPendingOrdersFromTheBroker() throws Exception {
        send(order("BUY", "EURUSD", 0.5, "MARKET", 0, "trade-tab"));
        Trade position = awaitTrade(tabs.getOpenTradesList(), "trade-tab");
        assertEquals(0.5, position.getVolume(), 1e-9);
        assertEquals("buy", position.getType());

        // a GBPUSD chart draws its symbol's pending order as a pending order (its own colour), and a modify moves it
        com.zalronix.chart.simple.SimpleChartController chart = fx(() -> new com.zalronix.chart.simple.SimpleChartController("GBPUSD", "H1"));
        java.lang.reflect.Field tradesField = com.zalronix.chart.controller.ChartAreaController.class.getDeclaredField("activeTrades");
        java.lang.reflect.Field levelsField = com.zalronix.chart.controller.ChartAreaController.class.getDeclaredField("pendingOrders");
        tradesField.setAccessible(true);
        levelsField.setAccessible(true);
        List<?> trades = (List<?>) tradesField.get(chart.getChartArea());
        List<?> levels = (List<?>) levelsField.get(chart.getChartArea());
        send(order("BUY", "GBPUSD", 0.2, "BUY_LIMIT", 1.0, "pending-tab"));
        Trade pending = awaitTrade(tabs.getPendingOrdersList(), "pending-tab");
        assertEquals(1.0, pending.getOpenPrice(), 1e-9);
        assertTrue(fxGet(() -> !trades.contains(pending)));
        assertEquals(List.of(1.0), fxGet(() -> levels.stream().map(o -> ((com.zalronix.model.Order) o).getPrice()).toList()));
        Map<String, Object> modify = new LinkedHashMap<>();
        modify.put("type", "PENDING_ORDER_MODIFY");
        modify.put("ticket", pending.getTicket());
        modify.put("price", 1.1);
        send(modify);
        await(() -> fxGet(() -> levels.stream().map(o -> ((com.zalronix.model.Order) o).getPrice()).toList()).equals(List.of(1.1)),
                "the pending order's line to move");
        double placedAt = fxGet(pending::getCurrentPrice);
        await(() -> fxGet(pending::getCurrentPrice) != placedAt, "the pending order's price to follow the quotes");

        Map<String, Object> delete = new LinkedHashMap<>();
        delete.put("type", "PENDING_ORDER_DELETE");
        delete.put("ticket", pending.getTicket());
        send(delete);
        await(() -> fxGet(() -> tabs.getPendingOrdersForSymbol("GBPUSD").isEmpty()), "the deleted order to leave");
        assertTrue(fxGet(levels::isEmpty));
        fx(() -> { chart.dispose(); return null; });
    }

    @Test
    void exposureNetsEachSymbolsPositions() throws Exception {
        send(order("BUY", "USDJPY", 1.0, "MARKET", 0, "net-buy"));
        send(order("SELL", "USDJPY", 0.4, "MARKET", 0, "net-sell"));
        awaitTrade(tabs.getOpenTradesList(), "net-buy");
        awaitTrade(tabs.getOpenTradesList(), "net-sell");

        @SuppressWarnings("unchecked")
        TableView<ExposureEntry> table = (TableView<ExposureEntry>) root.lookup("#exposureTable");
        ExposureEntry usdjpy = fxGet(() -> table.getItems().stream()
                .filter(e -> e.getSymbol().equals("USDJPY")).findFirst().orElseThrow());
        assertEquals(0.6, usdjpy.getNetVolume(), 1e-9);
        assertEquals("Long", usdjpy.getNetPositionType());
        double profits = fxGet(() -> tabs.getTradesForSymbol("USDJPY").stream().mapToDouble(Trade::getProfit).sum());
        assertEquals(profits, fxGet(usdjpy::getNetProfitLoss), 1e-6);

        // The row a menu was opened on keeps its entry and selection through the account updates.
        fx(() -> { table.getSelectionModel().select(usdjpy); return null; });
        Thread.sleep(2500);
        assertSame(usdjpy, fxGet(() -> table.getSelectionModel().getSelectedItem()));
        assertTrue(fxGet(() -> table.getItems().contains(usdjpy)));

        fx(() -> { tabs.requestHedgeGapClosure("USDJPY", "SELL", 0.6); return null; });
        await(() -> fxGet(() -> table.getItems().stream().anyMatch(e -> e.getSymbol().equals("USDJPY")
                && "Flat".equals(e.getNetPositionType()))), "the hedged symbol to be flat");
    }

    @Test
    void aRefusedOrderIsShownAndJournaled() throws Exception {
        send(order("BUY", "EURUSD", 100.0, "MARKET", 0, "too-big"));
        await(() -> fxGet(() -> JournalManager.getInstance().getEvents().stream()
                .anyMatch(e -> "Order rejected: Not enough money".equals(e.getMessage()))), "the order-rejected event");
        assertTrue(fxGet(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && "Order Rejected".equals(s.getTitle()))));
    }

    @Test
    void partialCloseLeavesTheRestOpenAndBooksTheClosedPart() throws Exception {
        send(order("SELL", "AUDUSD", 1.0, "MARKET", 0, "partial"));
        Trade position = awaitTrade(tabs.getOpenTradesList(), "partial");

        assertTrue(tim.partialClose(position.getTicket(), 0.3, 0, "10002"));
        await(() -> fxGet(position::getVolume) == 0.7, "the remaining volume");
        Trade booked = awaitTrade(tabs.getClosedTradesList(), "partial");
        assertEquals(0.3, booked.getVolume(), 1e-9);

        fx(() -> { tabs.closeAllTradesForSymbol("AUDUSD"); return null; });
        await(() -> fxGet(() -> tabs.countOpenTradesForSymbol("AUDUSD")) == 0, "the full close");
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportDataWritesTheClosedTradesOfThePeriod() throws Exception {
        send(order("BUY", "USDCHF", 0.2, "MARKET", 0, "export"));
        awaitTrade(tabs.getOpenTradesList(), "export");
        fx(() -> { tabs.closeAllTradesForSymbol("USDCHF"); return null; });
        Trade closed = awaitTrade(tabs.getClosedTradesList(), "export");

        java.lang.reflect.Method rows = com.zalronix.controller.ExportDataController.class
                .getDeclaredMethod("getTradingHistoryData", java.time.LocalDate.class, java.time.LocalDate.class);
        rows.setAccessible(true);
        java.time.LocalDate day = closed.getCloseTime().toLocalDate();
        List<List<String>> today = (List<List<String>>) rows.invoke(
                new com.zalronix.controller.ExportDataController(), day, day);
        assertTrue(today.stream().anyMatch(r -> r.size() > 10 && r.get(1).equals("USDCHF")
                && r.get(3).equals("0.20") && r.get(8).equals("Executed") && r.get(10).equals("export")));
        List<List<String>> dayBefore = (List<List<String>>) rows.invoke(
                new com.zalronix.controller.ExportDataController(), day.minusDays(1), day.minusDays(1));
        assertTrue(dayBefore.stream().noneMatch(r -> r.size() > 1 && r.get(1).equals("USDCHF")));
    }

    @Test
    void exportedCsvKeepsItsColumnsForACommaInACommentOrInADecimal() throws Exception {
        send(order("BUY", "XAUUSD", 0.01, "MARKET", 0, "csv, export"));
        awaitTrade(tabs.getOpenTradesList(), "csv, export");
        fx(() -> { tabs.closeAllTradesForSymbol("XAUUSD"); return null; });
        java.time.LocalDate day = awaitTrade(tabs.getClosedTradesList(), "csv, export").getCloseTime().toLocalDate();

        java.lang.reflect.Method csv = com.zalronix.controller.ExportDataController.class.getDeclaredMethod(
                "exportDataToCsv", java.io.File.class, java.time.LocalDate.class, java.time.LocalDate.class);
        csv.setAccessible(true);
        java.io.File file = java.io.File.createTempFile("history", ".csv");
        file.deleteOnExit();
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);   // a decimal comma
        try {
            csv.invoke(new com.zalronix.controller.ExportDataController(), file, day, day);
        } finally {
            java.util.Locale.setDefault(locale);
        }
        List<String> lines = java.nio.file.Files.readAllLines(file.toPath());
        assertTrue(lines.stream().anyMatch(l -> l.contains(",XAUUSD,") && l.endsWith(",\"csv, export\"")), lines.toString());
        assertTrue(lines.stream().filter(l -> l.startsWith("Total Volume:") || l.startsWith("Net Profit/Loss"))
                .allMatch(l -> l.split(",", -1).length == 11), lines.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void historyReportOfAllHistoryTotalsTheTradesAsTheTabDoes() throws Exception {
        send(order("SELL", "XAGUSD", 0.1, "MARKET", 0, "report"));
        awaitTrade(tabs.getOpenTradesList(), "report");
        fx(() -> { tabs.closeAllTradesForSymbol("XAGUSD"); return null; });
        awaitTrade(tabs.getClosedTradesList(), "report");

        TableView<Trade> history = (TableView<Trade>) root.lookup("#accountHistoryTable");
        fx(() -> { history.getContextMenu().getItems().get(0).fire(); return null; });   // All History
        await(() -> fxGet(() -> history.getItems().stream().anyMatch(t -> "Deposit".equals(t.getType()))
                && history.getItems().stream().anyMatch(t -> "report".equals(t.getComment()))), "the server's history");
        fx(() -> null);   // the summary bar is set on a later pulse
        long trades = fxGet(() -> history.getItems().stream().filter(t -> !"Deposit".equals(t.getType())).count());
        String profit = fxGet(() -> ((javafx.scene.control.Label) root.lookup("#summaryProfitLabel")).getText());

        java.lang.reflect.Field field = BottomTabsAreaController.class.getDeclaredField("accountHistoryTabController");
        field.setAccessible(true);
        java.lang.reflect.Method report = com.zalronix.controller.AccountHistoryTabController.class
                .getDeclaredMethod("generateHTMLReport", java.io.File.class);
        report.setAccessible(true);
        java.io.File file = java.io.File.createTempFile("history", ".html");
        file.deleteOnExit();
        fx(() -> report.invoke(field.get(tabs), file));
        String html = java.nio.file.Files.readString(file.toPath()).replaceAll("\\s+", " ");
        assertTrue(html.contains("Total Trades</div> <div class='stat-value'>" + trades + "</div>"), html);
        assertTrue(html.contains("'>$" + profit + "</div>"), "the tab's profit " + profit);
    }

    // ═══════════════ helpers ═══════════════

    static Map<String, Object> order(String side, String symbol, double volume, String orderType, double price,
                                     String comment) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("type", side);
        o.put("orderId", comment + "-" + System.nanoTime());
        o.put("accountNumber", "10002");
        o.put("symbol", symbol);
        o.put("orderType", orderType);
        o.put("volume", volume);
        o.put("price", price);
        o.put("comment", comment);
        return o;
    }

    static void send(Map<String, Object> message) {
        assertTrue(tim.sendMessage(message));
    }

    static Trade awaitTrade(List<Trade> list, String comment) throws Exception {
        await(() -> fxGet(() -> list.stream().anyMatch(t -> comment.equals(t.getComment()))), comment);
        return fxGet(() -> list.stream().filter(t -> comment.equals(t.getComment())).findFirst().orElseThrow());
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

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

    static <T> T fxGet(Callable<T> action) {
        try {
            return fx(action);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
