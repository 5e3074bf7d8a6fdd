/*
 * Runs a small HTTP/1.1 listener on the loopback interface. It takes price ticks, price batches
 * and historical candles as JSON and passes them to the registered chart and MarketWatch
 * controllers on the JavaFX thread. start opens the socket on its own daemon thread and hands each
 * accepted connection to a ten-thread pool. handleClient reads one request, routes it by exact
 * method and path, writes one JSON reply and closes the connection. Values are found by text
 * search in extractJsonValue. The last bid per symbol and a tick count are shared between pool
 * threads under the lastPrices lock.
 */
package com.zalronix.mt5;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.CandleData;
import com.zalronix.controller.MarketWatchAreaController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

public class Mt5HttpServer {

    /**
     * Both controllers are set from outside and may stay null; each handler checks for null before
     * using them.
     */
    private ChartAreaController activeChart;
    private MarketWatchAreaController marketWatch;

    /**
     * Candle times must match this pattern: year.month.day, a space, then 24-hour hour and minute,
     * with no seconds.
     */
    private static final DateTimeFormatter timestampFormat =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    private int port = 8080;
    /**
     * Volatile because start's thread sets it and stop clears it from another thread; the accept
     * loop rechecks it after each connection.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private ExecutorService executor;

    /**
     * Guarded by the lastPrices lock together with the map, which holds the last bid seen per
     * symbol.
     */
    private int pricesReceived = 0;
    private Map<String, Double> lastPrices = new HashMap<>();

    public Mt5HttpServer(int port) {
        this.port = port;
        // At most ten requests are handled at once; further accepted connections wait in the
        // pool's queue.
        this.executor = Executors.newFixedThreadPool(10);
    }

    public void setActiveChart(ChartAreaController chart) {
        this.activeChart = chart;
        System.out.println("✅ Active chart set for HTTP server");
    }

    public void setMarketWatch(MarketWatchAreaController marketWatch) {
        this.marketWatch = marketWatch;
        System.out.println("✅ MarketWatch set for HTTP server");
    }

    public void start() {
        Thread serverThread = new Thread(() -> {
            try {
                // Binding to the loopback address limits clients to this machine, and a backlog of
                // 0 lets ServerSocket pick its default queue length. Binding happens on the new
                // thread, so a port-in-use failure is only logged and start itself returns
                // normally.
                serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                // Set only after the bind succeeds, so isRunning stays false if the port could not
                // be opened.
                running = true;
                System.out.println("✅ HTTP Server started on port " + port);
                System.out.println("   Endpoints:");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/price");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/historical");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/bridge/prices/batch");
                System.out.println("   - GET  http://localhost:" + port + "/api/mt5/health");

                while (running) {
                    try {
                        Socket client = serverSocket.accept();
                        executor.execute(() -> handleClient(client));
                    } catch (IOException e) {
                        // Once stop has cleared running, closing the socket makes accept throw;
                        // that exception is not logged and the loop exits.
                        if (running) {
                            System.err.println("Error accepting connection: " + e.getMessage());
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("❌ Failed to start HTTP server: " + e.getMessage());
                e.printStackTrace();
            }
        });
        // Daemon, so the listener does not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    private void handleClient(Socket client) {
        try (
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                OutputStream out = client.getOutputStream()
        ) {
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }

            // A request line such as "POST /api/mt5/price HTTP/1.1" splits into method and path.
            // The path is kept whole, so a query string makes it miss every route and get a 404.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }

            String method = parts[0];
            String path = parts[1];

            String line;
            int contentLength = 0;
            // Headers are read up to the blank line. Only Content-Length is kept, matched
            // case-insensitively, and substring(15) skips exactly "content-length:".
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            }

            String body = "";
            // A body is read only for POST with a positive length; otherwise it stays empty. The
            // loop also ends early if the stream ends first.
            if ("POST".equals(method) && contentLength > 0) {
                StringBuilder bodyBuilder = new StringBuilder();
                char[] buffer = new char[8192];
                int remaining = contentLength;
                while (remaining > 0) {
                    int read = in.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read == -1) {
                        break;
                    }
                    bodyBuilder.append(buffer, 0, read);
                    // Content-Length counts bytes, not chars
                    remaining -= new String(buffer, 0, read).getBytes().length;
                }
                body = bodyBuilder.toString();
            }

            String response = "";
            String status = "200 OK";
            // A route needs both the exact path and the method; a GET on the price path, for
            // instance, gets a 404.
            if ("/api/mt5/price".equals(path) && "POST".equals(method)) {
                response = handlePrice(body);
            } else if ("/api/mt5/historical".equals(path) && "POST".equals(method)) {
                response = handleHistorical(body);
            } else if ("/api/mt5/bridge/prices/batch".equals(path) && "POST".equals(method)) {
                response = handleLivePrices(body);
            } else if ("/api/mt5/health".equals(path) && "GET".equals(method)) {
                response = buildHealthResponse();
            } else {
                response = "{\"error\":\"Not found\"}";
                status = "404 Not Found";
            }

            // The length header counts the UTF-8 bytes of the body, the same encoding used when
            // the whole response is written.
            byte[] responseBytes = response.getBytes(StandardCharsets.UTF_8);
            String httpResponse = "HTTP/1.1 " + status + "\r\n" +
                    "Content-Type: application/json\r\n" +
                    "Content-Length: " + responseBytes.length + "\r\n" +
                    "\r\n" +
                    response;

            out.write(httpResponse.getBytes(StandardCharsets.UTF_8));
            out.flush();

        } catch (IOException e) {
            System.err.println("Error handling request: " + e.getMessage());
        } finally {
            try {
                // Each connection carries one request and is closed here whatever happened; a
                // failure to close is ignored.
                client.close();
            } catch (IOException e) {}
        }
    }

    private String handlePrice(String jsonBody) {
        try {
            // A missing key comes back as an empty string, which the check below rejects.
            String symbol = extractJsonValue(jsonBody, "symbol");
            String bidStr = extractJsonValue(jsonBody, "bid");
            String askStr = extractJsonValue(jsonBody, "ask");

            if (symbol == null || symbol.isEmpty() || bidStr.isEmpty() || askStr.isEmpty()) {
                return "{\"status\":\"ERROR\",\"message\":\"Invalid data\"}";
            }

            double bid = Double.parseDouble(bidStr);
            double ask = Double.parseDouble(askStr);

            double change = 0.0;
            // The change is this bid minus the previous bid for the symbol, and 0 on its first
            // tick; 1.1000 then 1.1005 gives about 0.0005. Reading and storing under one lock
            // keeps two concurrent ticks for a symbol from using the same previous bid.
            synchronized (lastPrices) {
                if (lastPrices.containsKey(symbol)) {
                    change = bid - lastPrices.get(symbol);
                }
                lastPrices.put(symbol, bid);
            }

            if (marketWatch != null) {
                final double finalChange = change;
                // Controllers are touched only through Platform.runLater on the FX thread, and an
                // exception there is caught and logged.
                Platform.runLater(() -> {
                    try {
                        marketWatch.updatePriceFromIntegration(symbol, bid, ask, finalChange);
                    } catch (Exception e) {
                        System.err.println("⚠️ Error updating MarketWatch: " + e.getMessage());
                    }
                });
            }

            // Update the active chart with the real-time price
            if (activeChart != null && symbol.equals(activeChart.getSymbol())) {
                // The chart takes only ticks for its own symbol, while MarketWatch above takes
                // every symbol.
                Platform.runLater(() -> {
                    try {
                        activeChart.syncChartWithMarketData(bid, ask);
                    } catch (Exception e) {
                        System.err.println("⚠️ Error updating chart: " + e.getMessage());
                    }
                });
            }

            int count;
            synchronized (lastPrices) {
                // Shares the map's lock so increments from pool threads are not lost; every
                // hundredth tick is logged.
                count = ++pricesReceived;
            }
            if (count % 100 == 0) {
                System.out.println("📊 Price updates received: " + count + " (Last: " + symbol + ")");
            }

            return "{\"status\":\"OK\"}";

        } catch (Exception e) {
            System.err.println("❌ Error handling single price: " + e.getMessage());
            e.printStackTrace();
            // String.valueOf turns a null message into the text null, and backslashes and quotes
            // are escaped to keep the reply valid JSON.
            return "{\"status\":\"ERROR\",\"message\":\"" + String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
    }

    private String handleHistorical(String jsonBody) {
        try {
            if (activeChart == null) {
                return "{\"error\":\"No active chart\"}";
            }

            // Splitting on "},{" gives one fragment per candle. The first and last fragments keep
            // the array brackets, which extractJsonValue tolerates because it stops values at a
            // comma, brace or bracket.
            String[] candles = jsonBody.split("\\},\\{");
            System.out.println("📊 Received " + candles.length + " historical candles");

            // Parsing and adding run later on the FX thread, so the OK reply goes out before any
            // candle is added, and parse errors never reach the client.
            Platform.runLater(() -> {
                int successCount = 0;
                for (String candleStr : candles) {
                    try {
                        String timeStr = extractJsonValue(candleStr, "time");
                        double open = Double.parseDouble(extractJsonValue(candleStr, "open"));
                        double high = Double.parseDouble(extractJsonValue(candleStr, "high"));
                        double low = Double.parseDouble(extractJsonValue(candleStr, "low"));
                        double close = Double.parseDouble(extractJsonValue(candleStr, "close"));
                        // A candle with a missing field or a bad time is logged and skipped, and
                        // the rest are still added.
                        long volume = Long.parseLong(extractJsonValue(candleStr, "volume"));

                        LocalDateTime dateTime = LocalDateTime.parse(timeStr, timestampFormat);
                        CandleData candle = new CandleData(dateTime, open, high, low, close, volume);

                        activeChart.addCandleFromRealData(candle);
                        successCount++;

                    } catch (Exception e) {
                        System.err.println("⚠️ Error parsing candle: " + e.getMessage());
                    }
                }

                // The view moves to the newest candle only if at least one candle was added.
                if (successCount > 0) {
                    activeChart.updateViewportToLatest();
                    System.out.println("✅ Added " + successCount + " historical candles");
                }
            });

            return "{\"status\":\"OK\"}";

        } catch (Exception e) {
            System.err.println("❌ Error handling historical data: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }

    private String handleLivePrices(String jsonBody) {
        try {
            if (activeChart == null) {
                return "{\"status\":\"OK\"}";
            }

            String symbol = activeChart.getSymbol();
            // Only the active chart's symbol matters; a batch without that quoted symbol is
            // acknowledged and ignored.
            if (!jsonBody.contains("\"" + symbol + "\"")) {
                return "{\"status\":\"OK\"}";
            }

            // Searching from the first quoted occurrence of the symbol onward takes the first bid
            // and ask that follow that name.
            String symbolSection = jsonBody.substring(jsonBody.indexOf("\"" + symbol + "\""));
            double bid = Double.parseDouble(extractJsonValue(symbolSection, "bid"));
            double ask = Double.parseDouble(extractJsonValue(symbolSection, "ask"));

            Platform.runLater(() -> {
                activeChart.syncChartWithMarketData(bid, ask);
            });

            return "{\"status\":\"OK\"}";

        } catch (Exception e) {
            System.err.println("⚠️ Error handling live prices: " + e.getMessage());
            // Errors are logged but still answered with OK, so a bad batch does not fail the
            // sender's request.
            return "{\"status\":\"OK\"}";
        }
    }

    private String buildHealthResponse() {
        // Reports which controllers are registered and how many single price ticks have been
        // handled; batches and candles do not add to that count.
        return "{" +
                "\"status\":\"UP\"," +
                "\"chart\":\"" + (activeChart != null ? "connected" : "not connected") + "\"," +
                "\"marketWatch\":\"" + (marketWatch != null ? "connected" : "not connected") + "\"," +
                "\"pricesReceived\":" + pricesReceived +
                "}";
    }

    /**
     * Finds the first "key": in the text and skips whitespace. It returns a quoted value up to the
     * next quote, or a bare value up to the next comma, brace or bracket, trimmed. For {"bid":
     * 1.2345,"ask":1.2347} and key bid it returns "1.2345", and a missing key returns "". The
     * colon must follow the key directly.
     */
    private String extractJsonValue(String json, String key) {
        String searchKey = "\"" + key + "\":";
        int keyIndex = json.indexOf(searchKey);
        if (keyIndex == -1) return "";

        int valueStart = keyIndex + searchKey.length();
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }

        boolean isQuoted = json.charAt(valueStart) == '"';
        if (isQuoted) {
            valueStart++;
        }

        int valueEnd = valueStart;
        if (isQuoted) {
            valueEnd = json.indexOf('"', valueStart);
        } else {
            while (valueEnd < json.length()) {
                char c = json.charAt(valueEnd);
                if (c == ',' || c == '}' || c == ']') break;
                valueEnd++;
            }
        }

        return json.substring(valueStart, valueEnd).trim();
    }

    public void stop() {
        if (running) {
            // Cleared before the socket is closed, so the accept loop treats the resulting
            // exception as a shutdown. shutdown lets queued pool tasks finish but takes no new
            // ones.
            running = false;
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                }
                if (executor != null && !executor.isShutdown()) {
                    executor.shutdown();
                }
                System.out.println("🛑 HTTP Server stopped");
            } catch (IOException e) {
                System.err.println("Error stopping server: " + e.getMessage());
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
