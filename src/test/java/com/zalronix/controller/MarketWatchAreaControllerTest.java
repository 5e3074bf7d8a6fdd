/*
 * Loads MarketWatchArea.fxml once for all tests, after replacing the saved market watch state with
 * one EURUSD row and its last prices, and puts the original file back afterwards. A local
 * HttpServer on a free port plays the broker: it answers only the trading test path, and
 * ServerConfig points at it before price updates start. The tests read rows back through the
 * controller, push quotes through updatePriceFromIntegration, and feed symbol lists straight into
 * SymbolDataManager's private handleMessage. They also drive the search field, the context menu
 * and the Symbols dialog. All tests share one controller and table, so rows that one test adds or
 * hides stay that way for the next.
 */
package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.instance.InstanceProfile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The market watch view (needs the JavaFX toolkit, so it runs under Xvfb): the saved symbols come
 * back with their prices, and streamed quotes go into the row.
 */
class MarketWatchAreaControllerTest {

    private static Path stateFile;
    /**
     * Bytes of the state file as found before the tests, or null when there was none; restoreState
     * writes them back or deletes the test's file.
     */
    private static byte[] saved;
    private static MarketWatchAreaController controller;
    /**
     * Taken from the FXML namespace to read the arrow that a row's trend cell shows.
     */
    private static TableColumn<MarketWatchAreaController.MarketWatchItem, String> trendColumn;
    private static TableView<MarketWatchAreaController.MarketWatchItem> table;
    private static TextField searchField;
    private static HttpServer broker;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void loadView() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Closing the Symbols dialog must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
        // The state file is written before the view loads, so the loaded controller starts with
        // the EURUSD row from it.
        stateFile = InstanceProfile.getInstanceDir().resolve("marketwatch_state.json");
        saved = Files.exists(stateFile) ? Files.readAllBytes(stateFile) : null;
        // The first test expects 1.105 as the day's high and 1.095 as the low, the third and
        // fourth values of this array.
        Files.writeString(stateFile, "{\"stateVersion\":2,\"symbols\":[\"EURUSD\"],\"lastFolder\":\"Major Forex\","
                + "\"lastPrices\":{\"EURUSD\":[1.1,1.10012,1.105,1.095,12.0]}}", StandardCharsets.UTF_8);
        FXMLLoader loader = onFx(() -> {
            FXMLLoader l = new FXMLLoader(MarketWatchAreaControllerTest.class
                    .getResource("/com/zalronix/view/MarketWatchArea.fxml"));
            l.load();
            return l;
        });
        controller = loader.getController();
        trendColumn = (TableColumn<MarketWatchAreaController.MarketWatchItem, String>)
                loader.getNamespace().get("trendColumn");
        table = (TableView<MarketWatchAreaController.MarketWatchItem>) loader.getNamespace().get("marketWatchTable");
        searchField = (TextField) loader.getNamespace().get("symbolSearchField");
        // the broker's server as after a log-in: it answers the market watch's probe and has no history
        broker = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Port 0 lets the system choose a free port. The one context answers 200 with no body
        // (length -1), and any other path gets the server's default 404.
        broker.createContext("/api/trading/test", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        broker.start();
        // The URL uses the port the server was actually bound to.
        ServerConfig.getInstance().setActiveServer("http://localhost:" + broker.getAddress().getPort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        // Price updates start on the FX thread only once the server address is set.
        onFx(() -> { controller.startPriceUpdates(); return null; });
    }

    @AfterAll
    static void restoreState() throws Exception {
        // stop(0) closes the server without waiting for open exchanges.
        broker.stop(0);
        if (saved != null) Files.write(stateFile, saved);
        else Files.deleteIfExists(stateFile);
    }

    /**
     * Unlike the helpers in the other test classes, this one does not start the toolkit; loadView
     * has already done that before its first call.
     */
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

    @Test
    void savedSymbolsComeBackWithTheirPrices() throws Exception {
        // The row is read on the FX thread through onFx.
        MarketWatchAreaController.MarketWatchItem row = onFx(() -> controller.getItemForSymbol("EURUSD"));
        assertNotNull(row);
        assertEquals(1.095, row.getLow(), 1e-9);
        assertEquals(1.105, row.getHigh(), 1e-9);
    }

    @Test
    void quotesStreamIntoTheRow() throws Exception {
        // Called from the test thread; the later reads through onFx are queued on the FX thread
        // behind this update.
        controller.updatePriceFromIntegration("EURUSD", 1.10100, 1.10125, 0);
        MarketWatchAreaController.MarketWatchItem row = onFx(() -> controller.getItemForSymbol("EURUSD"));
        assertEquals(1.10100, row.getBid(), 1e-9);
        assertEquals(1.10125, row.getAsk(), 1e-9);
        // (1.10125 - 1.10100) = 0.00025, which at five digits' point size of 0.00001 is 25 points.
        assertEquals(25, row.getSpread(), 1e-9);        // points at the symbol's 5 digits
        // The bid rose from the saved price, so the trend cell shows the up arrow.
        assertEquals("▲", onFx(() -> trendColumn.getCellObservableValue(row).getValue()));

        controller.updatePriceFromIntegration("EURUSD", 1.10050, 1.10070, 0);
        // An empty FX job waits for whatever the second update queued, so the reads below see it.
        onFx(() -> null);
        assertEquals(1.10050, row.getBid(), 1e-9);
        // 1.10070 - 1.10050 = 0.00020, or 20 points.
        assertEquals(20, row.getSpread(), 1e-9);
        // The bid fell from 1.10100, so the arrow turns down.
        assertEquals("▼", onFx(() -> trendColumn.getCellObservableValue(row).getValue()));
        assertEquals(1.105, row.getHigh(), 1e-9);       // the day's range only widens
        // Read directly from the test thread, getBidPrice must already hold the latest bid.
        assertEquals(controller.getBidPrice("EURUSD"), 1.10050, 1e-9);
    }

    /** The broker's symbol list, as its SYMBOLS_DATA_RESPONSE reaches SymbolDataManager. */
    private static void brokerSends(String message) throws Exception {
        // Calls the private handleMessage on the SymbolDataManager singleton, so a symbol list
        // arrives without any live connection.
        java.lang.reflect.Method handle = com.zalronix.chart.connection.SymbolDataManager.class
                .getDeclaredMethod("handleMessage", String.class);
        handle.setAccessible(true);
        handle.invoke(com.zalronix.chart.connection.SymbolDataManager.getInstance(), message);
    }

    @Test
    void searchAddsTheBrokersSymbolAndRowsMoveAndHide() throws Exception {
        // The search text "pound" can match GBPUSD only through its description, in a different
        // case.
        brokerSends("{\"type\":\"SYMBOLS_DATA_RESPONSE\",\"folders\":[{\"id\":1,\"folderName\":\"Major Forex\","
                + "\"folderCode\":\"MAJ\",\"displayOrder\":1,\"symbols\":["
                + "{\"id\":1,\"symbol\":\"EURUSD\",\"description\":\"Euro vs US Dollar\",\"digits\":5},"
                + "{\"id\":2,\"symbol\":\"GBPUSD\",\"description\":\"Pound vs US Dollar\",\"digits\":5},"
                + "{\"id\":3,\"symbol\":\"USDJPY\",\"description\":\"US Dollar vs Yen\",\"digits\":3}]}]}");
        onFx(() -> {
            searchField.setText("pound");
            // Enter in the search field adds the matching symbol, which then shows up as the
            // table's last row.
            KeyEvent.fireEvent(searchField, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
                    false, false, false, false));
            return null;
        });
        assertNotNull(onFx(() -> controller.getItemForSymbol("GBPUSD")));
        int last = onFx(() -> table.getItems().size()) - 1;
        assertEquals("GBPUSD", onFx(() -> table.getItems().get(last).getSymbol()));

        // The row is selected first because moveSymbolUp moves the selection; GBPUSD goes from
        // last to one above.
        onFx(() -> { table.getSelectionModel().select(last); controller.moveSymbolUp(); return null; });
        assertEquals("GBPUSD", onFx(() -> table.getItems().get(last - 1).getSymbol()));

        onFx(() -> {
            // Hide acts on the row still selected after the move, so GBPUSD leaves the market
            // watch.
            table.getContextMenu().getItems().stream().filter(i -> "Hide".equals(i.getText()))
                    .findFirst().orElseThrow().fire();
            return null;
        });
        assertEquals(null, onFx(() -> controller.getItemForSymbol("GBPUSD")));
    }

    /** Selects a row of the Symbols dialog's list and presses its Show or Hide button. */
    private static void press(DialogPane pane, int row, String button) throws Exception {
        // Selecting the row and firing the button happen in one FX job, so the button sees the row
        // just selected.
        onFx(() -> {
            ((javafx.scene.control.ListView<?>) pane.lookup(".list-view")).getSelectionModel().select(row);
            pane.lookupAll(".button").stream().map(b -> (javafx.scene.control.Button) b)
                    .filter(b -> button.equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
    }

    @Test
    void symbolsDialogTicksWhatTheMarketWatchShows() throws Exception {
        // Only EURUSD and USDJPY are offered this time; the presses below take row 0 as EURUSD and
        // row 1 as USDJPY.
        brokerSends("{\"type\":\"SYMBOLS_DATA_RESPONSE\",\"folders\":[{\"id\":1,\"folderName\":\"Major Forex\","
                + "\"folderCode\":\"MAJ\",\"displayOrder\":1,\"symbols\":["
                + "{\"id\":1,\"symbol\":\"EURUSD\",\"description\":\"Euro vs US Dollar\",\"digits\":5},"
                + "{\"id\":3,\"symbol\":\"USDJPY\",\"description\":\"US Dollar vs Yen\",\"digits\":3}]}]}");
        // Fired through runLater without waiting, because opening the Symbols dialog blocks until
        // it closes and onFx would wait on it.
        Platform.runLater(() -> table.getContextMenu().getItems().stream()
                .filter(i -> "Symbols...".equals(i.getText())).findFirst().orElseThrow().fire());
        DialogPane dialog = null;
        // Polls up to 100 times at 100 ms for any showing window that holds a dialog pane.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            dialog = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"))
                    .filter(java.util.Objects::nonNull).findFirst().orElse(null));
        }
        DialogPane pane = dialog;
        Callable<java.util.Map<String, Boolean>> ticks = () -> onFx(() -> {
            java.util.Map<String, Boolean> m = new java.util.HashMap<>();
            // Laying out first makes the list create its cells before they are looked up.
            pane.layout();
            for (Node n : pane.lookupAll(".list-cell")) {
                ListCell<?> cell = (ListCell<?>) n;
                // Empty cells have null text and are skipped; each filled cell's check box holds
                // its tick.
                if (cell.getText() != null) m.put(cell.getText(), ((CheckBox) cell.getGraphic()).isSelected());
            }
            return m;
        });
        assertEquals(true, ticks.call().get("EURUSD"));
        assertEquals(false, ticks.call().get("USDJPY"));   // offered, but not in the market watch

        // Show ticks the selected symbol, Hide unticks it, and OK applies the ticks.
        press(pane, 0, "Hide");
        assertEquals(false, ticks.call().get("EURUSD"));
        press(pane, 0, "Show");
        press(pane, 1, "Show");
        assertEquals(true, ticks.call().get("EURUSD"));
        assertEquals(true, ticks.call().get("USDJPY"));
        // OK applies both ticks, so USDJPY joins the market watch and EURUSD stays.
        onFx(() -> { ((javafx.scene.control.Button) pane.lookupButton(ButtonType.OK)).fire(); return null; });
        assertNotNull(onFx(() -> controller.getItemForSymbol("EURUSD")));
        assertNotNull(onFx(() -> controller.getItemForSymbol("USDJPY")));
    }
}
