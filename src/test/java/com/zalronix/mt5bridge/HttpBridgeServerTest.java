/*
 * Starts an HttpBridgeServer on a free port for each test, with a fresh ChartAreaController on
 * EURUSD H1 as its active chart. The tests post JSON over real HTTP and read back what the chart
 * holds. Chart updates run on the FX thread, so bars() drains the FX queue before reading candles,
 * and onFx carries values and failures back from that thread. ServerConfig is pointed once, in
 * toolkit, at a port that was just found free, and the server is stopped after each test.
 */
package com.zalronix.mt5bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.connection.StandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the MT5 Python bridge posts: prices and historical candles reach the active chart. */
class HttpBridgeServerTest {

    /**
     * One client, reused for every request of every test.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Recreated for each test in start and stopped in stop.
     */
    private HttpBridgeServer server;
    private String base;
    private ChartAreaController chart;

    /**
     * setActiveServer gets the free port as its API address, null as its second argument, and
     * broker id 1.
     */
    @BeforeAll
    static void toolkit() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // the chart's history server is nothing: its candles come from the bridge only
        ServerConfig.getInstance().setActiveServer("http://localhost:" + StandIn.freePort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
    }

    /**
     * Runs a job on the FX thread and hands its value to the caller; a thrown error travels back
     * through the future, and a stuck FX thread fails the call after thirty seconds.
     */
    private static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** The chart's candles once the updates queued so far (and those they queue) have run. */
    private List<OhlcData> bars() throws Exception {
        // runLater runs jobs in the order they were queued, so an empty job waits for everything
        // queued ahead of it before the read is queued.
        onFx(() -> null);
        // The candles are copied so the test holds a snapshot rather than the chart's live list.
        return onFx(() -> new ArrayList<>(chart.getCandlesAsOhlc()));
    }

    @BeforeEach
    void start() throws Exception {
        chart = onFx(() -> {
            ChartAreaController c = new ChartAreaController();
            // initialize is called by hand because no FXML loader creates this controller.
            c.initialize();
            c.setSymbol("EURUSD");
            c.setTimeframe("H1");
            return c;
        });
        int port;
        // Port 0 lets the system choose a free port; the socket is closed so that the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The base ends with a slash, and each test appends its route to it.
        base = "http://localhost:" + port + "/api/mt5/";
        server = new HttpBridgeServer(port);
        server.setActiveChart(chart);
        server.start();
        // start may return before the server is up, so the loop polls isRunning every 20 ms for up
        // to ten seconds, and carries on even if it never turns true.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!server.isRunning() && System.currentTimeMillis() < deadline) Thread.sleep(20);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private String post(String path, String json) throws Exception {
        // Returns only the response body; the status code is not looked at here.
        return http.send(HttpRequest.newBuilder(URI.create(base + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void historicalCandlesAndPricesReachTheChart() throws Exception {
        // Two candles, the later one first in the body and the second written with spaces after
        // its colons; the chart keeps them oldest first, so the earlier candle is at index 0 with
        // close 1.05 and the later one at index 1 with high 1.2.
        assertEquals("{\"status\":\"OK\"}", post("historical",
                "[{\"time\":\"2024.03.01 10:00\",\"open\":1.1,\"high\":1.2,\"low\":1.05,\"close\":1.15,\"volume\":10},"
                        + "{\"time\": \"2024.03.01 09:00\", \"open\": 1.0, \"high\": 1.1, \"low\": 0.9, \"close\": 1.05, \"volume\": 7}]"));
        List<OhlcData> bars = bars();
        assertEquals(2, bars.size());
        assertEquals(LocalDateTime.of(2024, 3, 1, 9, 0), bars.get(0).getTime());
        assertEquals(1.05, bars.get(0).getClose(), 1e-9);
        assertEquals(1.2, bars.get(1).getHigh(), 1e-9);

        // A price for the chart's own symbol sets its bid and ask.
        assertEquals("{\"status\":\"OK\"}", post("price", "{\"symbol\":\"EURUSD\",\"bid\":1.0850,\"ask\":1.0852}"));
        // Called only to drain the FX queue, so the price update has run before the asserts.
        bars();
        assertEquals(1.0850, chart.getCurrentBid(), 1e-9);
        assertEquals(1.0852, chart.getCurrentAsk(), 1e-9);

        // A batch with two symbols: only the EURUSD entry reaches this chart, and its bid of
        // 1.0860 also becomes the close of the last candle.
        post("bridge/prices/batch", "{\"prices\":{\"GBPUSD\":{\"bid\":1.2650,\"ask\":1.2652},"
                + "\"EURUSD\":{\"bid\":1.0860,\"ask\":1.0862}}}");
        List<OhlcData> after = bars();
        assertEquals(1.0860, chart.getCurrentBid(), 1e-9);
        assertEquals(1.0860, after.get(after.size() - 1).getClose(), 1e-9);
    }

    @Test
    void aPriceWithoutBidOrAskIsRefusedAndHealthCountsThePricesTaken() throws Exception {
        // No ask is given, so the reply reports ERROR.
        assertTrue(post("price", "{\"symbol\":\"EURUSD\",\"bid\":1.0850}").contains("\"ERROR\""));
        // A valid price for a symbol the chart does not show: the bid stays 0.0, yet health counts
        // it, giving pricesReceived 1 because the refused price above is not counted.
        post("price", "{\"symbol\":\"GBPUSD\",\"bid\":1.2650,\"ask\":1.2652}");
        bars();
        assertEquals(0.0, chart.getCurrentBid(), 1e-9);
        String health = http.send(HttpRequest.newBuilder(URI.create(base + "health")).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(health.contains("\"status\":\"UP\""), health);
        assertTrue(health.contains("\"chart\":\"connected\""), health);
        assertTrue(health.contains("\"pricesReceived\":1"), health);
    }

    @Test
    void aNonNumericBidGetsAnErrorReplyThatIsValidJson() throws Exception {
        // The bid is the string "abc"; the error reply must still parse as JSON, with the quoted
        // value escaped inside its message.
        String reply = post("price", "{\"symbol\":\"EURUSD\",\"bid\":\"abc\",\"ask\":1.0852}");
        JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
        assertEquals("ERROR", json.get("status").getAsString());
        assertTrue(json.get("message").getAsString().contains("\"abc\""), reply);
    }

    @Test
    void anUnknownPathIsAnsweredWithNotFound() throws Exception {
        // A GET to prices under the base is not a route of the server.
        HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(base + "prices")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(404, reply.statusCode(), reply.body());
    }

    @Test
    void aReplyOpensTheBridgeToNoWebPage() throws Exception {
        HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(base + "health")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, reply.statusCode(), reply.body());
        // With no Access-Control-Allow-Origin header, browsers keep pages from other origins from
        // reading the reply.
        assertTrue(reply.headers().firstValue("Access-Control-Allow-Origin").isEmpty(), reply.headers().toString());
    }
}
