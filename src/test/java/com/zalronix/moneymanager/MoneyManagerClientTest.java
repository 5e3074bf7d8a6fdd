/*
 * Drives the MoneyManagerClient instance through reflection instead of a broker. pending() plants
 * a PendingRequest in the client's pendingRequests map with a callback that collects results, and
 * receive() hands raw JSON to the private onMessage on the FX thread, then waits for it to finish.
 * The tests check which collected list got an answer, how a failed or unconnected request reads,
 * that a log-in answer survives MainController's clearing until handleLogout, and that
 * MoneyManagerWindow's header keeps its figures readable against its background. Every test shares
 * the one client, so each planted request uses its own requestId.
 */
package com.zalronix.moneymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.controller.MainController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The money manager's requests are answered by the MM_*_RESPONSE that carries their requestId,
 * once; its window's header can be read.
 */
class MoneyManagerClientTest {

    /**
     * The shared instance that pending() and receive() read and write.
     */
    private final MoneyManagerClient client = MoneyManagerClient.getInstance();

    @BeforeAll
    static void toolkit() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit already runs in this
            // JVM, so several test classes can each call it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
    }

    /** A request waiting for its answer, as dispatchRequest registers it before sending. */
    @SuppressWarnings("unchecked")
    private List<MoneyManagerClient.RequestResult> pending(String requestId, String type) throws Exception {
        List<MoneyManagerClient.RequestResult> results = new ArrayList<>();
        // PendingRequest is a nested type of the client, reached by reflection through its binary
        // name with the '$' separator.
        Class<?> pendingType = Class.forName(MoneyManagerClient.class.getName() + "$PendingRequest");
        // Its constructor takes the request type and then the callback; setAccessible is needed
        // before newInstance can call it.
        Constructor<?> ctor = pendingType.getDeclaredConstructor(String.class, Consumer.class);
        ctor.setAccessible(true);
        // Each delivery appends one result, so the list's size counts how often the request was
        // answered.
        Consumer<MoneyManagerClient.RequestResult> callback = results::add;
        // The entry is keyed by requestId, the value an incoming response is matched on.
        Field map = MoneyManagerClient.class.getDeclaredField("pendingRequests");
        map.setAccessible(true);
        ((Map<String, Object>) map.get(client)).put(requestId, ctor.newInstance(type, callback));
        return results;
    }

    /** A message from the broker, handled on the FX thread, where the callbacks run at once. */
    private void receive(String json) throws Exception {
        // onMessage is the client's handler for one raw message from the broker.
        Method onMessage = MoneyManagerClient.class.getDeclaredMethod("onMessage", String.class);
        onMessage.setAccessible(true);
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The future completes on the FX thread after onMessage returns, so when get returns, the
        // callbacks that onMessage ran on that thread have already run.
        Platform.runLater(() -> {
            try {
                onMessage.invoke(client, json);
                done.complete(null);
            } catch (Exception e) {
                // A failure inside invoke is carried back, so get rethrows it on the test thread
                // instead of it being lost on the FX thread.
                done.completeExceptionally(e);
            }
        });
        // The bound turns a stuck FX thread into a failing test rather than a hang.
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void theAnswerWithTheRequestIdReachesItsRequestOnce() throws Exception {
        // Two requests wait under different ids and types, so a misrouted answer would show up in
        // the wrong list.
        List<MoneyManagerClient.RequestResult> investors = pending("mm-1-1", "MM_INVESTORS");
        List<MoneyManagerClient.RequestResult> history = pending("mm-2-1", "MM_HISTORY");

        // Matching type and id: this answer is delivered and carries the investors array.
        receive("{\"type\":\"MM_INVESTORS_RESPONSE\",\"requestId\":\"mm-1-1\",\"success\":true,"
                + "\"investors\":[{\"accountNumber\":\"10002\"}]}");
        // The same requestId a second time; the size check of 1 below shows it is not delivered
        // again.
        receive("{\"type\":\"MM_INVESTORS_RESPONSE\",\"requestId\":\"mm-1-1\",\"success\":true}");
        // The right response type for the history request but an unknown id, so the history list
        // must stay empty: answers go by id.
        receive("{\"type\":\"MM_HISTORY_RESPONSE\",\"requestId\":\"mm-9-9\",\"success\":true}");

        assertEquals(1, investors.size());
        assertTrue(investors.get(0).success);
        // data.get returns a plain Object; asMapList turns it into a list of maps, and
        // String.valueOf lets the account be compared as text.
        assertEquals("10002", String.valueOf(
                MoneyManagerClient.asMapList(investors.get(0).data.get("investors")).get(0).get("accountNumber")));
        assertTrue(history.isEmpty());
    }

    @Test
    void onlyAResponseTypeAnswersAndAFailureAlwaysCarriesAnError() throws Exception {
        List<MoneyManagerClient.RequestResult> link = pending("mm-3-1", "MM_LINK");

        // The request's own type without the _RESPONSE suffix does not count as its answer, so
        // nothing is delivered.
        receive("{\"type\":\"MM_LINK\",\"requestId\":\"mm-3-1\",\"success\":true}");
        assertTrue(link.isEmpty());

        // A failure whose error is only a blank; the result must still carry the fixed readable
        // message checked below.
        receive("{\"type\":\"MM_LINK_RESPONSE\",\"requestId\":\"mm-3-1\",\"success\":false,\"error\":\" \"}");
        assertEquals(1, link.size());
        assertFalse(link.get(0).success);
        assertEquals("The request could not be completed - please try again", link.get(0).error);
    }

    @Test
    void aLogInAnswerOutlivesTheSwitchsClearingAndOnlyLogoutForgetsTheAccount() throws Exception {
        // A fresh controller, used only for clearAllAccountData and the private handleLogout.
        MainController main = new MainController();
        // LOGIN_RESPONSE carries no requestId; it sets the account in the client's status.
        receive("{\"type\":\"LOGIN_RESPONSE\",\"success\":true,\"accountNumber\":\"10001\",\"serverMode\":\"LIVE\"}");
        main.clearAllAccountData();   // the log-in dialog's preparing step, landing after the answer
        assertEquals("10001", client.getStatus().account);

        // handleLogout is private, so it is reached by reflection; after it the status holds no
        // account.
        Method logout = MainController.class.getDeclaredMethod("handleLogout");
        logout.setAccessible(true);
        logout.invoke(main);
        assertNull(client.getStatus().account);
    }

    @Test
    void aRequestWithoutABrokerSessionFailsAtOnce() throws Exception {
        CompletableFuture<MoneyManagerClient.RequestResult> result = new CompletableFuture<>();
        // No session was opened in this class, so the callback gets a failure at once; the future
        // only carries that result back to the test thread.
        client.sendRequest("MM_POSITIONS", null, result::complete);
        MoneyManagerClient.RequestResult r = result.get(10, TimeUnit.SECONDS);
        assertFalse(r.success);
        assertEquals("Not connected to the trading server - please try again in a moment", r.error);
    }

    @Test
    void theHeaderShowsEquityAndFreeMarginReadably() throws Exception {
        // A mutable ordered copy of the status fields; equity 10000.0 and freeMargin 9000.0 should
        // appear as 10,000.00 and 9,000.00.
        Map<String, Object> manager = new LinkedHashMap<>(Map.of("accountNumber", "10001", "status", "ACTIVE",
                "mode", "MAM", "equity", 10000.0, "freeMargin", 9000.0));
        // Closing the window must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
        // Completes with one brightness difference for each money label found in the header.
        CompletableFuture<List<Double>> contrast = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // The constructor is not public; it takes an owner window, null here, and the
                // manager's status.
                Constructor<MoneyManagerWindow> ctor = MoneyManagerWindow.class.getDeclaredConstructor(
                        Window.class, MoneyManagerClient.ManagerStatus.class);
                ctor.setAccessible(true);
                MoneyManagerWindow window = ctor.newInstance(null, new MoneyManagerClient.ManagerStatus("10001", manager));
                window.show();
                // The header is found by its .bs-header style class, and its first background fill
                // is taken as the header colour, so that fill has to be a plain Color.
                Region header = (Region) window.getScene().getRoot().lookup(".bs-header");
                Color background = (Color) header.getBackground().getFills().get(0).getFill();
                List<Double> differences = new ArrayList<>();
                for (Node n : header.lookupAll(".label")) {
                    String text = ((Label) n).getText();
                    // Only the two money labels are measured, matched by their grouped two-decimal
                    // text.
                    if ("10,000.00".equals(text) || "9,000.00".equals(text)) {
                        // Brightness runs from 0 to 1; for example, text at 1.0 on a header at 0.3
                        // differs by 0.7, which passes the bound of 0.5 checked below.
                        differences.add(Math.abs(((Color) ((Label) n).getTextFill()).getBrightness() - background.getBrightness()));
                    }
                }
                // The window is closed before the future completes, so it is gone when the test
                // thread resumes.
                window.close();
                contrast.complete(differences);
            } catch (Throwable e) {
                contrast.completeExceptionally(e);
            }
        });
        List<Double> differences = contrast.get(30, TimeUnit.SECONDS);
        // Exactly two differences means both figures were found in the header.
        assertEquals(2, differences.size());
        for (double d : differences) assertTrue(d > 0.5, "text and header brightness differ by " + d);
    }
}
