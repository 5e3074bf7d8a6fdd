/*
 * Runs a minimal HTTP/1.1 server on the loopback interface that takes JSON-shaped price and candle
 * posts and pushes them into the chart and market watch controllers. A daemon thread accepts
 * sockets and hands each one to a pool of ten workers. handleConnection parses the request line,
 * headers and body, routes on exact path and method, writes a JSON reply and closes the socket, so
 * each connection carries one request. Handlers read fields with extractJsonValue string scanning
 * and queue UI work through Platform.runLater. Either controller reference may be null, in which
 * case updates for that view are skipped.
 */
package com.zalronix.mt5bridge;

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

/**
 * HTTP Server that receives data from Python MT5 Bridge
 * This is the communication channel between Python (MT5 data) and JavaFX (UI)
 */
public class HttpBridgeServer {
    
    /**
     * Target for candles and bid/ask updates; stays null until setActiveChart, and every handler
     * that uses it checks for null first.
     */
    private ChartAreaController chartArea;
    private MarketWatchAreaController marketWatchArea;
    
    /**
     * Each historical candle's "time" text must match this pattern exactly (minutes, no seconds),
     * or LocalDateTime.parse throws and that candle is skipped.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    private int port = 8080;
    /**
     * Volatile so the accept loop sees the false written by stop() from another thread.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private ExecutorService executor;
    
    /**
     * Counts only accepted single-price posts; it is incremented under the lastPrices lock and
     * reported by the health endpoint.
     */
    private int pricesReceived = 0;
    /**
     * Last bid per symbol, used to compute the change passed to the market watch; access is
     * synchronized on this map.
     */
    private Map<String, Double> lastPrices = new HashMap<>();
    
    public HttpBridgeServer(int port) {
        this.port = port;
        // Ten workers, so at most ten connections are handled at once and further ones wait in the
        // executor queue.
        this.executor = Executors.newFixedThreadPool(10);
    }
    
    /**
     * Set active chart to update
     */
    public void setActiveChart(ChartAreaController chartArea) {
        this.chartArea = chartArea;
        System.out.println("✅ Active chart set for HTTP server");
    }
    
    /**
     * Set MarketWatch to update prices
     */
    public void setMarketWatch(MarketWatchAreaController marketWatchArea) {
        this.marketWatchArea = marketWatchArea;
        System.out.println("✅ MarketWatch set for HTTP server");
    }
    
    /**
     * Start HTTP server in background thread
     */
    public void start() {
        Thread serverThread = new Thread(() -> {
            try {
                // Binding to the loopback address means only local processes can connect; a
                // backlog of 0 lets the platform pick its default.
                serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
                // Set only after the bind succeeds, so a failed bind leaves isRunning() false and
                // stop() a no-op.
                running = true;
                
                System.out.println("✅ HTTP Server started on port " + port);
                System.out.println("   Endpoints:");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/price");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/historical");
                System.out.println("   - POST http://localhost:" + port + "/api/mt5/bridge/prices/batch");
                System.out.println("   - GET  http://localhost:" + port + "/api/mt5/health");
                
                // stop() clears running and closes the socket, which makes accept throw; the check
                // below keeps that expected exception quiet and the loop then exits.
                while (running) {
                    try {
                        Socket client = serverSocket.accept();
                        executor.execute(() -> handleConnection(client));
                    } catch (IOException e) {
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
        
        // Daemon, so this thread does not keep the JVM alive if stop() is never called.
        serverThread.setDaemon(true);
        serverThread.start();
    }
    
    /**
     * Handle incoming HTTP connection
     */
    private void handleConnection(Socket client) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream())) ;
             OutputStream out = client.getOutputStream()) {
            
            // Read HTTP request line
            String requestLine = in.readLine();
            if (requestLine == null) return;
            
            // For example "POST /api/mt5/price HTTP/1.1" gives method POST and path
            // /api/mt5/price; a query string would stay in the path and match no route.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            
            String method = parts[0];
            String path = parts[1];
            
            // Read headers
            String header;
            int contentLength = 0;
            // Headers are read up to the blank line; the name is matched case-insensitively.
            while ((header = in.readLine()) != null && !header.isEmpty()) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so "Content-Length: 42" yields 42.
                    contentLength = Integer.parseInt(header.substring(15).trim());
                }
            }
            
            // Read body if POST
            String body = "";
            // GET bodies are ignored, and a request without Content-Length gets an empty body.
            if ("POST".equals(method) && contentLength > 0) {
                StringBuilder bodyBuilder = new StringBuilder();
                // Buffer is capped at 8192 chars; a 20000-byte ASCII body is read as 8192, 8192
                // and 3616.
                char[] buffer = new char[Math.min(contentLength, 8192)];
                // A single read may return only part of the body
                int totalRead = 0;
                while (totalRead < contentLength) {
                    int count = in.read(buffer, 0, Math.min(buffer.length, contentLength - totalRead));
                    // If the peer closes early, the partial body read so far is used.
                    if (count == -1) break;
                    bodyBuilder.append(buffer, 0, count);
                    // Content-Length counts bytes, not chars
                    totalRead += new String(buffer, 0, count).getBytes().length;
                }
                body = bodyBuilder.toString();
            }
            
            // Route request
            String response;
            // Routed handlers always get 200, even when the JSON they return reports an error.
            String status = "200 OK";
            // Path and method must both match; a GET to a POST path falls through to 404.
            if ("/api/mt5/price".equals(path) && "POST".equals(method)) {
                response = handleSinglePrice(body);
            } else if ("/api/mt5/historical".equals(path) && "POST".equals(method)) {
                response = handleHistoricalData(body);
            } else if ("/api/mt5/bridge/prices/batch".equals(path) && "POST".equals(method)) {
                response = handleLivePrices(body);
            } else if ("/api/mt5/health".equals(path) && "GET".equals(method)) {
                response = buildHealthResponse();
            } else {
                response = "{\"error\":\"Not found\"}";
                status = "404 Not Found";
            }
            
            // Send response
            String httpResponse = "HTTP/1.1 " + status + "\r\n";
            httpResponse += "Content-Type: application/json\r\n";
            // Length is counted in UTF-8 bytes, the same encoding used for the write below, so
            // non-ASCII replies are sized correctly.
            httpResponse += "Content-Length: " + response.getBytes(StandardCharsets.UTF_8).length + "\r\n";
            httpResponse += "\r\n";
            httpResponse += response;
            
            out.write(httpResponse.getBytes(StandardCharsets.UTF_8));
            out.flush();
            
        } catch (IOException e) {
            System.err.println("Error handling request: " + e.getMessage());
        } finally {
            try {
                // Closing in finally also releases the socket on the early returns after a missing
                // or short request line.
                client.close();
            } catch (IOException ignored) {}
        }
    }
    
    /**
     * Handle single price update from Python
     */
    private String handleSinglePrice(String body) {
        // Expects a body such as {"symbol":"ABC","bid":1.1,"ask":1.2}.
        try {
            // Parse JSON manually (simple approach)
            String symbol = extractJsonValue(body, "symbol");
            String bidStr = extractJsonValue(body, "bid");
            String askStr = extractJsonValue(body, "ask");
            
            // A missing key comes back from extractJsonValue as "", so an absent bid or ask is
            // rejected here before parsing.
            if (symbol == null || symbol.isEmpty() || bidStr.isEmpty() || askStr.isEmpty()) {
                return "{\"status\":\"ERROR\",\"message\":\"Invalid data\"}";
            }
            
            // Non-numeric text throws NumberFormatException, caught below and turned into an ERROR
            // reply.
            double bid = Double.parseDouble(bidStr);
            double ask = Double.parseDouble(askStr);
            
            // Calculate price change
            double priceChange = 0;
            // Change is measured against this symbol's previous bid; the first update gives 0, and
            // a move from 1.1000 to 1.1005 gives 0.0005.
            synchronized (lastPrices) {
                if (lastPrices.containsKey(symbol)) {
                    priceChange = bid - lastPrices.get(symbol);
                }
                lastPrices.put(symbol, bid);
            }
            
            // Update MarketWatch
            if (marketWatchArea != null) {
                // Copied into a final local because the lambda cannot capture the reassigned
                // priceChange.
                double finalChange = priceChange;
                Platform.runLater(() -> {
                    try {
                        marketWatchArea.updatePriceFromIntegration(symbol, bid, ask, finalChange);
                    } catch (Exception e) {
                        System.err.println("⚠️ Error updating MarketWatch: " + e.getMessage());
                    }
                });
            }
            
            // Update Chart if it's for this symbol
            if (chartArea != null && symbol.equals(chartArea.getSymbol())) {
                Platform.runLater(() -> {
                    try {
                        chartArea.syncChartWithMarketData(bid, ask);
                    } catch (Exception e) {
                        System.err.println("⚠️ Error updating chart: " + e.getMessage());
                    }
                });
            }
            
            // Shares the lastPrices lock so concurrent workers do not lose increments.
            synchronized (lastPrices) {
                pricesReceived++;
                
                if (pricesReceived % 100 == 0) {
                    System.out.println("📊 Price updates received: " + pricesReceived + 
                                     " (Last: " + symbol + ")");
                }
            }
            
            return "{\"status\":\"OK\"}";
            
        } catch (Exception e) {
            System.err.println("❌ Error handling single price: " + e.getMessage());
            e.printStackTrace();
            // Quotes and backslashes are escaped so the message keeps the reply valid JSON;
            // String.valueOf turns a null message into "null".
            return "{\"status\":\"ERROR\",\"message\":\"" + String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
    }
    
    /**
     * Handle historical data batch from Python
     */
    private String handleHistoricalData(String body) {
        try {
            if (chartArea == null) {
                return "{\"error\":\"No active chart\"}";
            }
            
            // Split candles
            String[] candles = body.split("\\},\\{");
            
            // An empty or single-object body still yields one piece.
            System.out.println("📊 Received " + candles.length + " historical candles");
            
            // Parsing and adding run later on the FX thread, so the OK reply means the batch was
            // queued, not that any candle was added.
            Platform.runLater(() -> {
                int added = 0;
                for (String candle : candles) {
                    try {
                        // A missing key yields "", which makes the number parse throw, so that
                        // candle is logged and skipped without stopping the rest.
                        String timeStr = extractJsonValue(candle, "time");
                        double open = Double.parseDouble(extractJsonValue(candle, "open"));
                        double high = Double.parseDouble(extractJsonValue(candle, "high"));
                        double low = Double.parseDouble(extractJsonValue(candle, "low"));
                        double close = Double.parseDouble(extractJsonValue(candle, "close"));
                        // Volume must be whole-number text; "12.0" makes this candle fail.
                        long volume = Long.parseLong(extractJsonValue(candle, "volume"));
                        
                        LocalDateTime timestamp = LocalDateTime.parse(timeStr, TIMESTAMP_FORMATTER);
                        
                        CandleData candleData = new CandleData(
                            timestamp, open, high, low, close, volume
                        );
                        
                        // Candles are added in the order they appear in the body.
                        chartArea.addCandleFromRealData(candleData);
                        added++;
                        
                    } catch (Exception e) {
                        System.err.println("⚠️ Error parsing candle: " + e.getMessage());
                    }
                }
                
                // The viewport moves only if at least one candle parsed.
                if (added > 0) {
                    chartArea.updateViewportToLatest();
                    System.out.println("✅ Added " + added + " historical candles");
                }
            });
            
            return "{\"status\":\"OK\"}";
            
        } catch (Exception e) {
            System.err.println("❌ Error handling historical data: " + e.getMessage());
            return "{\"error\":\"" + e.getMessage() + "\"}";
        }
    }
    
    /**
     * Handle live prices batch from Python
     */
    private String handleLivePrices(String body) {
        // Always replies OK, including when no chart is set or parsing fails, so the sender never
        // sees an error from this route.
        try {
            if (chartArea == null) return "{\"status\":\"OK\"}";
            
            // Only the chart's symbol is read from the batch; the market watch and pricesReceived
            // are not updated here.
            String symbol = chartArea.getSymbol();
            
            // Extract price for current symbol
            if (body.contains("\"" + symbol + "\"")) {
                // Bid and ask are read from the text starting at the first quoted occurrence of
                // the symbol, so the first "bid" after it is used; for
                // {"A":{"bid":1,"ask":2},"B":{"bid":3,"ask":4}} and chart symbol B, bid is 3.
                int idx = body.indexOf("\"" + symbol + "\"");
                String symbolData = body.substring(idx);
                
                double bid = Double.parseDouble(extractJsonValue(symbolData, "bid"));
                double ask = Double.parseDouble(extractJsonValue(symbolData, "ask"));
                
                Platform.runLater(() -> {
                    chartArea.syncChartWithMarketData(bid, ask);
                });
            }
            
            return "{\"status\":\"OK\"}";
            
        } catch (Exception e) {
            System.err.println("⚠️ Error handling live prices: " + e.getMessage());
            return "{\"status\":\"OK\"}";
        }
    }
    
    /**
     * Build health check response
     */
    private String buildHealthResponse() {
        // Reports whether each controller is set and the single-price counter; batch and
        // historical posts are not counted.
        return "{" +
            "\"status\":\"UP\"," +
            "\"chart\":\"" + (chartArea != null ? "connected" : "not connected") + "\"," +
            "\"marketWatch\":\"" + (marketWatchArea != null ? "connected" : "not connected") + "\"," +
            "\"pricesReceived\":" + pricesReceived +
        "}";
    }
    
    /**
     * Extract value from JSON string (simple parser)
     */
    private String extractJsonValue(String json, String key) {
        // The key must be followed directly by a colon, so "bid" : 1 with a space before the colon
        // is not found and gives "".
        String keyPattern = "\"" + key + "\":";
        // Only the first occurrence is used, so in a string holding several objects the earliest
        // match wins.
        int keyIdx = json.indexOf(keyPattern);
        
        if (keyIdx == -1) return "";
        
        int valueStart = keyIdx + keyPattern.length();
        
        // Skip whitespace
        while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
            valueStart++;
        }
        
        // Handle string values (with quotes)
        boolean hasQuotes = json.charAt(valueStart) == '"';
        if (hasQuotes) valueStart++;
        
        int valueEnd = valueStart;
        // A quoted value ends at the next quote, e.g. "symbol":"ABC" gives ABC.
        if (hasQuotes) {
            valueEnd = json.indexOf('"', valueStart);
        } else {
            // An unquoted value runs to the next comma, closing brace or bracket, e.g.
            // "bid":1.0852} gives 1.0852, with surrounding whitespace trimmed below.
            while (valueEnd < json.length() && 
                   json.charAt(valueEnd) != ',' && 
                   json.charAt(valueEnd) != '}' && 
                   json.charAt(valueEnd) != ']') {
                valueEnd++;
            }
        }
        
        return json.substring(valueStart, valueEnd).trim();
    }
    
    /**
     * Stop HTTP server
     */
    public void stop() {
        // Does nothing unless the server thread has bound and set running.
        if (running) {
            running = false;
            try {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    // Closing the socket unblocks the pending accept so the loop can end.
                    serverSocket.close();
                }
                if (executor != null && !executor.isShutdown()) {
                    // shutdown lets queued and in-progress connections finish but does not wait
                    // for them.
                    executor.shutdown();
                }
                System.out.println("🛑 HTTP Server stopped");
            } catch (IOException e) {
                System.err.println("Error stopping server: " + e.getMessage());
            }
        }
    }
    
    /**
     * Check if server is running
     */
    public boolean isRunning() {
        return running;
    }
}
