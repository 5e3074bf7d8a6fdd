/*
 * Runs the whole main window against a StandIn broker started on a free port. startAndLogIn loads
 * Main.fxml into a shown Stage, finds the server through ServerDiscovery, connects
 * TradeConnection, sends a LOGIN message, and waits until the bottom tabs report account 10001 and
 * quotes exist for EURUSD and GBPUSD. The tests then drive real dialogs by setting spinners and
 * firing buttons on the FX thread. They wait for results in the tab lists, the Trade objects and
 * JournalManager's events, using await, awaitTrade, fx and fxGet from TradeTabJobsTest. All tests
 * share the one session, which logOut ends, and each test finds its own trades by a distinct
 * comment.
 */
package com.zalronix.trade;

import static com.zalronix.trade.TradeTabJobsTest.await;
import static com.zalronix.trade.TradeTabJobsTest.awaitTrade;
import static com.zalronix.trade.TradeTabJobsTest.fx;
import static com.zalronix.trade.TradeTabJobsTest.fxGet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.ServerDiscovery;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.connection.StandIn;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.controller.MainController;
import com.zalronix.model.AlertEntry;
import com.zalronix.model.Trade;
import com.zalronix.sound.JournalManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The trade dialogs from the main window, logged in to the broker stand-in: orders from the
 * new-order dialog, a pending order modified and deleted, a position's stops, partial targets and
 * trailing stop, and a partial close; each order sent, filled, modified and closed and each alert
 * triggered stands in the journal.
 */
@SuppressWarnings("unchecked")
class TradeDialogsJobsTest {

    /**
     * Set once in startAndLogIn and shared by every test.
     */
    static StandIn broker;
    static Parent mainRoot;
    static MainController main;
    static BottomTabsAreaController tabs;
    /**
     * Process-wide singletons, taken once when the class is initialised.
     */
    static final TradeConnection conn = TradeConnection.getInstance();
    static final TradingIntegrationManager tim = TradingIntegrationManager.getInstance();

    @BeforeAll
    static void startAndLogIn() throws Exception {
        // The broker is up before the toolkit and the main window start.
        broker = new StandIn(StandIn.freePort()).start();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Hiding the dialogs must not end the FX toolkit for the tests and classes that follow.
        Platform.setImplicitExit(false);
        mainRoot = fx(() -> {
            Parent root = FXMLLoader.load(TradeDialogsJobsTest.class.getResource("/com/zalronix/view/Main.fxml"));
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setScene(new javafx.scene.Scene(root, 1280, 800));
            stage.show();
            // The shown stage is handed to the MainController singleton before any dialog is
            // opened.
            MainController.getInstance().setPrimaryStage(stage);
            return root;
        });
        // Taken after Main.fxml has been loaded.
        main = MainController.getInstance();
        tabs = BottomTabsAreaController.getInstance();

        // Discovery queries the StandIn's HTTP base; the first server found for the broker name
        // becomes the active server.
        ServerDiscovery.setMasterUrl(broker.httpBase());
        ServerDiscovery.ServerInfo live = ServerDiscovery.searchServers("Demo Broker").get(0);
        ServerConfig cfg = ServerConfig.getInstance();
        cfg.setActiveServer(live.apiUrl, live.wsUrl, live.brokerId, live.brokerName,
                live.serverName, live.serverType, live.logoUrl);
        // The WebSocket address is built from the active server and its broker id; the connection
        // itself is awaited on the next line.
        conn.ensureConnectedTo(cfg.buildWsUrl(cfg.getBrokerId()));
        await(conn::isConnected, "connection");
        // LinkedHashMap keeps the keys in the order they are put.
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("type", "LOGIN");
        login.put("accountNumber", "10001");
        login.put("password", "demo123");
        login.put("serverMode", "LIVE");
        assertTrue(conn.sendMessage(login));
        // The log-in counts as done once the bottom tabs report the account; the value is read on
        // the FX thread.
        await(() -> "10001".equals(fxGet(tabs::getCurrentAccountNumber)), "the account snapshot");
        // The tests take prices from these two quotes, so both must exist before any test runs.
        await(() -> tim.getQuote("EURUSD") != null && tim.getQuote("GBPUSD") != null, "quotes");
    }

    @AfterAll
    static void logOut() throws Exception {
        // The order is logout, then clear the active server, then stop the broker that served it.
        conn.logout();
        ServerConfig.getInstance().clearActiveServer();
        broker.stop();
    }

    @Test
    void newOrderDialogPlacesAMarketOrderAndAPendingOrderThatIsModifiedAndDeleted() throws Exception {
        // showNewOrderDialog opens the dialog, and the newest window with a buy button is its
        // root.
        Parent market = openNewOrder("EURUSD");
        fx(() -> {
            spinner(market, "#volumeSpinner").getValueFactory().setValue(0.2);
            ((TextField) market.lookup("#commentField")).setText("dialog-market");
            return null;
        });
        // An enabled buy button and a non-empty price label mean a quote has reached the dialog.
        await(() -> fxGet(() -> !market.lookup("#buyButton").isDisabled()
                && !((javafx.scene.control.Label) market.lookup("#priceLabel")).getText().isEmpty()), "a price");
        fire(market, "#buyButton");
        // awaitTrade finds the position in the open list by its comment.
        Trade position = awaitTrade(tabs.getOpenTradesList(), "dialog-market");
        assertEquals(0.2, position.getVolume(), 1e-9);
        // The journal writes the volume with two decimals, here 0.20.
        awaitJournal("Order sent: BUY 0.20 EURUSD at ");
        awaitJournal("Order filled: EURUSD at ");

        // The limit is 0.0050 under the ask, rounded to five decimals; for example, an ask of
        // 1.08523 gives 1.08023.
        double limit = round(tim.getQuote("EURUSD").ask - 0.0050);
        Parent pending = openNewOrder("EURUSD");
        fx(() -> {
            ((ButtonBase) pending.lookup("#typeLimitBtn")).fire();
            spinner(pending, "#volumeSpinner").getValueFactory().setValue(0.1);
            spinner(pending, "#pendingPriceSpinner").getValueFactory().setValue(limit);
            ((TextField) pending.lookup("#commentField")).setText("dialog-pending");
            return null;
        });
        // The buy-limit button is enabled only while the price lies below the market, as the next
        // test shows.
        await(() -> fxGet(() -> !pending.lookup("#pendingBuyButton").isDisabled()), "the buy-limit button");
        fire(pending, "#pendingBuyButton");
        Trade order = awaitTrade(tabs.getPendingOrdersList(), "dialog-pending");
        assertEquals(limit, order.getOpenPrice(), 1e-9);

        // A further 0.0010 lower; for example, 1.08023 becomes 1.07923.
        double lower = round(limit - 0.0010);
        // The modify dialog works on the same Trade object, so the price change can be polled on
        // that object.
        fx(() -> { tabs.openModifyPendingOrder(order); return null; });
        Parent modify = awaitWindowWith("#pendingBuyButton");
        fx(() -> { spinner(modify, "#pendingPriceSpinner").getValueFactory().setValue(lower); return null; });
        await(() -> fxGet(() -> !modify.lookup("#pendingBuyButton").isDisabled()), "the modify button");
        // In the modify dialog this button applies the change.
        fire(modify, "#pendingBuyButton");
        await(() -> fxGet(() -> Math.abs(order.getOpenPrice() - lower) < 1e-9), "the modified price");
        awaitJournal("Order sent: Buy Limit 0.10 EURUSD at ");
        // The journal prints the new price the way Double.toString writes lower.
        awaitJournal("Pending order #" + order.getTicket() + " buy limit EURUSD modified: price " + lower);

        fx(() -> { tabs.openModifyPendingOrder(order); return null; });
        // The dialog opens again, and in it pendingSellButton deletes the order.
        Parent delete = awaitWindowWith("#pendingSellButton");
        fire(delete, "#pendingSellButton");
        await(() -> fxGet(() -> tabs.getPendingOrdersForSymbol("EURUSD").isEmpty()), "the deleted order");
    }

    @Test
    void modifyingAPendingOrderPricedBelowOneKeepsItsStopLossAndTakeProfit() throws Exception {
        await(() -> tim.getQuote("AUDUSD") != null, "AUDUSD quotes");
        // An order built by hand, with an open price, stop loss and take profit all below one.
        Trade order = new Trade();
        order.setTicket("1");
        order.setSymbol("AUDUSD");
        order.setType("buy limit");
        order.setVolume(0.1);
        order.setOpenPrice(0.62);
        order.setSl(0.61);
        order.setTp(0.64);
        fx(() -> { tabs.openModifyPendingOrder(order); return null; });
        Parent modify = awaitWindowWith("#pendingBuyButton");
        // Lets the jobs the dialog queued on opening run before its spinners are read.
        fx(() -> null);
        assertEquals(0.61, fxGet(() -> spinner(modify, "#stopLossSpinner").getValue()), 1e-9);
        assertEquals(0.64, fxGet(() -> spinner(modify, "#takeProfitSpinner").getValue()), 1e-9);
        // Hiding the window closes the dialog without applying anything.
        fx(() -> { modify.getScene().getWindow().hide(); return null; });
    }

    @Test
    void newOrderDialogAllowsEachPendingSideOnlyOnItsSideOfThePrice() throws Exception {
        Parent dialog = openNewOrder("EURUSD");
        fx(() -> { ((ButtonBase) dialog.lookup("#typeLimitBtn")).fire(); return null; });
        double ask = tim.getQuote("EURUSD").ask;
        // A price 0.0050 under the ask: only buy limit is allowed, so the sell button stays
        // disabled.
        fx(() -> { spinner(dialog, "#pendingPriceSpinner").getValueFactory().setValue(round(ask - 0.0050)); return null; });
        await(() -> fxGet(() -> !dialog.lookup("#pendingBuyButton").isDisabled()), "buy limit below the price");
        assertTrue(fxGet(() -> dialog.lookup("#pendingSellButton").isDisabled()));

        // A price 0.0050 above the ask: only sell limit is allowed.
        fx(() -> { spinner(dialog, "#pendingPriceSpinner").getValueFactory().setValue(round(ask + 0.0050)); return null; });
        await(() -> fxGet(() -> !dialog.lookup("#pendingSellButton").isDisabled()), "sell limit above the price");
        assertTrue(fxGet(() -> dialog.lookup("#pendingBuyButton").isDisabled()));
        fx(() -> { dialog.getScene().getWindow().hide(); return null; });
    }

    @Test
    void newOrderDialogKeepsCommittedPricesWhereTheDecimalMarkIsAComma() throws Exception {
        java.util.Locale before = java.util.Locale.getDefault();
        // In the German locale the decimal mark is a comma; the real default is restored in the
        // finally block.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            Parent dialog = openNewOrder("EURUSD");
            // A stop loss 0.0100 under the bid, rounded to five decimals.
            double sl = round(tim.getQuote("EURUSD").bid - 0.0100);
            fx(() -> {
                spinner(dialog, "#stopLossSpinner").getValueFactory().setValue(sl);
                // commitValue parses the spinner's editor text back through its converter, so the
                // value must survive a format and parse round trip that uses a comma.
                spinner(dialog, "#stopLossSpinner").commitValue();
                ((ButtonBase) dialog.lookup("#typeLimitBtn")).fire();
                spinner(dialog, "#pendingPriceSpinner").getValueFactory().setValue(sl);
                spinner(dialog, "#pendingPriceSpinner").commitValue();
                return null;
            });
            assertEquals(sl, fxGet(() -> spinner(dialog, "#stopLossSpinner").getValue()), 1e-9);
            assertEquals(sl, fxGet(() -> spinner(dialog, "#pendingPriceSpinner").getValue()), 1e-9);
            fx(() -> { dialog.getScene().getWindow().hide(); return null; });
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    @Test
    void modifyDialogSetsStopLossPartialTakeProfitsAndTrailingStop() throws Exception {
        // The order goes straight to TradingIntegrationManager, not through a dialog: volume 1.0,
        // with its comment as the key to find it.
        sendOrder("BUY", "GBPUSD", 1.0, "modify-me");
        Trade position = awaitTrade(tabs.getOpenTradesList(), "modify-me");
        double bid = tim.getQuote("GBPUSD").bid;
        // A stop loss 0.0100 under the bid and targets 0.0100 and 0.0200 above it; for example, a
        // bid of 1.26500 gives 1.25500, 1.27500 and 1.28500.
        double sl = round(bid - 0.0100), tp1 = round(bid + 0.0100), tp2 = round(bid + 0.0200);

        fx(() -> { tabs.openModifyTradeDialog(position); return null; });
        Parent dialog = awaitWindowWith("#slPriceSpinner");
        fx(() -> {
            spinner(dialog, "#slPriceSpinner").getValueFactory().setValue(sl);
            // Each add button records the price and volume currently in the spinners; the stop
            // covers all 1.0 lots, and the two targets take 0.5 each.
            spinner(dialog, "#slVolumeSpinner").getValueFactory().setValue(1.0);
            ((ButtonBase) dialog.lookup("#addSLButton")).fire();
            spinner(dialog, "#tpPriceSpinner").getValueFactory().setValue(tp1);
            spinner(dialog, "#tpVolumeSpinner").getValueFactory().setValue(0.5);
            ((ButtonBase) dialog.lookup("#addTPButton")).fire();
            spinner(dialog, "#tpPriceSpinner").getValueFactory().setValue(tp2);
            spinner(dialog, "#tpVolumeSpinner").getValueFactory().setValue(0.5);
            ((ButtonBase) dialog.lookup("#addTPButton")).fire();
            ((CheckBox) dialog.lookup("#trailingStopCheckBox")).setSelected(true);
            spinner(dialog, "#trailingDistanceSpinner").getValueFactory().setValue(30.0);
            return null;
        });
        fire(dialog, "#applyButton");
        // The position object is updated in place, so all three changes are polled on it.
        await(() -> fxGet(() -> Math.abs(position.getSl() - sl) < 1e-9
                && position.getPartialTakeProfits().size() == 2 && position.isTrailingStopEnabled()),
                "the modified position");
        assertEquals(30.0, position.getTrailingDistance(), 1e-9);
        // The old stop loss and take profit print as 0.0, since the order was sent without them.
        awaitJournal("Position #" + position.getTicket() + " GBPUSD buy modified: SL 0.0, TP 0.0 -> SL " + sl);
    }

    @Test
    void closeDialogClosesPartOfAPosition() throws Exception {
        // A sell of 1.0 lot, found again by its comment.
        sendOrder("SELL", "EURUSD", 1.0, "close-part");
        Trade position = awaitTrade(tabs.getOpenTradesList(), "close-part");

        fx(() -> { tabs.openCloseOrderDialog(position); return null; });
        Parent dialog = awaitWindowWith("#closeVolumeSpinner");
        fx(() -> { spinner(dialog, "#closeVolumeSpinner").getValueFactory().setValue(0.4); return null; });
        // Fired through runLater without waiting, so the test thread stays free while the
        // confirmation the button opens is showing.
        Platform.runLater(((Button) dialog.lookup("#closeTradeButton"))::fire);
        Parent confirm = awaitWindowWith(".dialog-pane");
        // Pressing OK on the confirmation lets the partial close go ahead.
        fx(() -> { ((Button) ((DialogPane) confirm.lookup(".dialog-pane"))
                .lookupButton(javafx.scene.control.ButtonType.OK)).fire(); return null; });

        // The same position keeps 1.0 − 0.4 = 0.6 lots.
        await(() -> fxGet(() -> Math.abs(position.getVolume() - 0.6) < 1e-9), "the remaining volume");
        // The closed list gets a trade with the same comment and the 0.4 lots that were closed.
        Trade booked = awaitTrade(tabs.getClosedTradesList(), "close-part");
        assertEquals(0.4, booked.getVolume(), 1e-9);
        awaitJournal("Order #" + position.getTicket() + " closed at ");
    }

    @Test
    void alertCreatedDisabledFiresOnceEnabledAndStopsAtItsLimit() throws Exception {
        @SuppressWarnings("unchecked")
        javafx.scene.control.TableView<AlertEntry> alerts =
                (javafx.scene.control.TableView<AlertEntry>) mainRoot.lookup("#alertsTable");
        // The alert's level is derived from this bid.
        double bid = tim.getQuote("EURUSD").bid;

        // Sent through runLater without waiting, because Create Alert opens an editor that stays
        // up until OK is pressed.
        Platform.runLater(() -> menuItem(alerts, "Create Alert").fire());
        Parent editor = awaitWindowWith("#conditionComboBox");
        assertTrue(fxGet(() -> ((CheckBox) editor.lookup("#enableCheckBox")).isSelected()), "a new alert starts enabled");
        // The level lies 0.0100 under the bid, so the condition Bid > level already holds and only
        // the enabled flag keeps the alert from firing.
        double level = round(bid - 0.0100);
        fx(() -> {
            ((javafx.scene.control.ComboBox<String>) editor.lookup("#symbolComboBox")).setValue("EURUSD");
            ((javafx.scene.control.ComboBox<String>) editor.lookup("#conditionComboBox")).setValue("Bid >");
            spinner(editor, "#valueSpinner").getValueFactory().setValue(level);
            ((CheckBox) editor.lookup("#enableCheckBox")).setSelected(false);
            ((Button) ((DialogPane) editor.lookup(".dialog-pane")).lookupButton(javafx.scene.control.ButtonType.OK)).fire();
            return null;
        });
        // Once OK is pressed, the new alert is the table's only row.
        await(() -> fxGet(() -> alerts.getItems().size() == 1), "the new alert");
        AlertEntry alert = fxGet(() -> alerts.getItems().get(0));
        // Gives a disabled alert 2.5 seconds in which it could have fired while its condition
        // held; the counter must still be 0.
        Thread.sleep(2500);
        assertEquals(0, alert.getCounter());

        fx(() -> {
            alerts.getSelectionModel().select(alert);
            // The menu item acts on the selected row, so the alert is selected first.
            menuItem(alerts, "Enable Alert").fire();
            return null;
        });
        await(() -> fxGet(alert::getCounter) == 1, "the alert to fire");
        // The level is printed with five decimals and a dot, matching the journal's text.
        awaitJournal("Alert triggered: EURUSD Bid > " + String.format(java.util.Locale.US, "%.5f", level));

        // Run without waiting, for the same reason as Create Alert.
        Platform.runLater(() -> menuItem(alerts, "Modify Alert").fire());
        Parent edit = awaitWindowWith("#maxIterationsSpinner");
        fx(() -> null);   // what the dialog queued on opening
        assertEquals(level, fxGet(() -> spinner(edit, "#valueSpinner").getValue()), 1e-9, "the edited alert keeps its level");
        fx(() -> {
            ((Spinner<Integer>) edit.lookup("#maxIterationsSpinner")).getValueFactory().setValue(1);
            ((Button) ((DialogPane) edit.lookup(".dialog-pane")).lookupButton(javafx.scene.control.ButtonType.OK)).fire();
            return null;
        });
        // With the counter at 1 and the limit at 1, the alert turns itself off.
        await(() -> !fxGet(alert::isEnabled), "the alert to stop at its limit");
        assertEquals(1, alert.getCounter());
        // The value is kept as text and parsed back to check it.
        assertEquals(level, Double.parseDouble(alert.getValue()), 1e-9);
    }

    /** The item of the table's context menu, as a right-click shows it. */
    static javafx.scene.control.MenuItem menuItem(javafx.scene.control.TableView<?> table, String text) {
        // A context-menu request at the table shows its menu; the showing ContextMenu is then
        // searched among all windows and hidden before the item is returned, so the caller fires
        // the item with no menu open. Must run on the FX thread.
        table.fireEvent(new javafx.scene.input.ContextMenuEvent(javafx.scene.input.ContextMenuEvent.CONTEXT_MENU_REQUESTED,
                0, 0, 0, 0, false, null));
        for (Window w : Window.getWindows()) {
            if (w instanceof javafx.scene.control.ContextMenu menu && menu.isShowing()) {
                for (javafx.scene.control.MenuItem item : menu.getItems()) {
                    if (text.equals(item.getText())) {
                        menu.hide();
                        return item;
                    }
                }
            }
        }
        // Fails the test when no showing menu has an item with that text.
        throw new AssertionError("no menu item " + text);
    }

    // ═══════════════ helpers ═══════════════

    /** Waits for an event with the text in the journal (the Journal tab's events, also written to the day's log file). */
    static void awaitJournal(String text) throws InterruptedException {
        // The events are copied and read on the FX thread, and any event whose message contains
        // the text counts.
        await(() -> fxGet(() -> JournalManager.getInstance().getEventsCopy().stream()
                .anyMatch(e -> e.getMessage().contains(text))), "the journal's " + text);
    }

    static Parent openNewOrder(String symbol) throws Exception {
        // Opens the dialog on the FX thread, then returns the newest window that has a buy button.
        fx(() -> main.showNewOrderDialog(symbol));
        return awaitWindowWith("#buyButton");
    }

    /**
     * The comment doubles as the orderId; the order is sent for account 10001 and the send must be
     * accepted.
     */
    static void sendOrder(String side, String symbol, double volume, String comment) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("type", side);
        o.put("orderId", comment);
        o.put("accountNumber", "10001");
        o.put("symbol", symbol);
        o.put("volume", volume);
        o.put("comment", comment);
        assertTrue(tim.sendTradeExecution(o));
    }

    /** The root of the newest showing window holding a node that matches the selector. */
    static Parent awaitWindowWith(String selector) throws InterruptedException {
        // A one-element array lets the lambda hand the root it found back out.
        Parent[] found = new Parent[1];
        await(() -> fxGet(() -> {
            List<Window> windows = Window.getWindows();
            // Walking from the end of the window list picks the latest match when several showing
            // windows hold the selector.
            for (int i = windows.size() - 1; i >= 0; i--) {
                Window w = windows.get(i);
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot().lookup(selector) != null) {
                    found[0] = w.getScene().getRoot();
                    return true;
                }
            }
            return false;
        }), "a window with " + selector);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    static Spinner<Double> spinner(Parent root, String id) {
        // An unchecked cast: the caller must pass the id of a Double spinner.
        return (Spinner<Double>) root.lookup(id);
    }

    static void fire(Parent root, String id) throws Exception {
        // The node is looked up on the calling thread, and only the fire runs on the FX thread.
        Node n = root.lookup(id);
        fx(() -> { ((ButtonBase) n).fire(); return null; });
    }

    static double round(double price) {
        // Rounds to five decimals; for example, 1.0852349 × 100000 = 108523.49, which rounds to
        // 108523 and gives 1.08523.
        return Math.round(price * 100000.0) / 100000.0;
    }
}
