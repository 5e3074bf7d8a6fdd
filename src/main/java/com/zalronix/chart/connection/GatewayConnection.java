/*
 * Polls an HTTP JSON endpoint every 100 ms on one daemon thread and pushes each symbol's bid and
 * ask into the market watch controller on the FX thread. connect sets the flags and schedules the
 * poll task, and disconnect clears them and cancels it. stop also shuts down the scheduler, after
 * which it cannot accept a new poll task. Errors are printed only while no update has succeeded
 * yet, so failures after the first good response stay silent. start only prints setup information.
 */
package com.zalronix.chart.connection;

import com.zalronix.controller.MarketWatchAreaController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Gateway Connection - Broker Admin se real-time prices fetch karta hai
 */
public class GatewayConnection {

    /**
     * Queried on every poll; the response must be a JSON object with a "prices" field mapping
     * symbols to objects holding bid and ask.
     */
    private static final String API_URL = "http://localhost:8080/api/mt5/prices";
    private static final int POLL_INTERVAL_MS = 100; // Poll every 100ms

    /**
     * Receives every price, always from an FX-thread runnable.
     */
    private final MarketWatchAreaController marketWatchController;
    /**
     * With one thread, fetches never overlap; at a fixed rate, a fetch longer than 100 ms delays
     * the next run rather than starting one in parallel.
     */
    private final ScheduledExecutorService scheduler;
    private final Gson gson = new Gson();

    // Control flags
    private volatile boolean running = false;
    private volatile boolean connected = false;

    // Polling task
    private ScheduledFuture<?> pollTask = null;

    // Statistics
    private long updateCount = 0;
    /**
     * Incremented on the FX thread once per accepted symbol variant, so one symbol can add up to
     * five per poll.
     */
    private long successCount = 0;

    /**
     * Constructor
     */
    public GatewayConnection(MarketWatchAreaController marketWatchController) {
        this.marketWatchController = marketWatchController;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GatewayConnection");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Connect to Broker Admin
     */
    public void connect() {
        if (connected) {
            System.out.println("⚠️ Gateway Connection already connected");
            return;
        }

        System.out.println("🔗 Connecting to Broker Admin Gateway...");

        // Set before scheduling, because the first run has zero delay and would otherwise return
        // at the flag check.
        connected = true;
        running = true;

        startPolling();

        System.out.println("✅ Gateway: Connected successfully");
    }

    /**
     * Disconnect from Broker Admin
     */
    public void disconnect() {
        if (!connected) {
            System.out.println("⚠️ Gateway Connection already disconnected");
            return;
        }

        System.out.println("🔌 Disconnecting from Gateway...");

        // Cleared before cancelling, so a run that starts before the cancel takes effect returns
        // at once.
        connected = false;
        running = false;

        stopPolling();

        System.out.println("✅ Gateway: Disconnected successfully");
    }

    /**
     * Start method - sirf startup info print karta hai; polling connect() se shuru hoti hai
     */
    public void start() {
        System.out.println("======================================================================");
        System.out.println("🔥 GATEWAY CONNECTION INITIALIZED");
        System.out.println("======================================================================");
        System.out.println("📡 API: " + API_URL);
        System.out.println("⚡ Poll interval: " + POLL_INTERVAL_MS + "ms");
        System.out.println("⏸️ Status: Waiting for login to connect...");
        System.out.println("======================================================================");
    }

    /**
     * Start polling from API
     */
    private void startPolling() {
        // Prevents a second task while one is scheduled; stopPolling nulls the field, so a later
        // connect schedules again.
        if (pollTask != null && !pollTask.isCancelled()) {
            System.out.println("⚠️ Polling task already running");
            return;
        }

        pollTask = scheduler.scheduleAtFixedRate(() -> {
            try {
                // Checked on each tick, so a disconnect takes effect even before the task is
                // cancelled.
                if (!running || !connected) return;
                fetchPrices();
            } catch (Exception e) {
                if (updateCount == 0) {
                    System.err.println("❌ Gateway: " + e.getMessage());
                }
            }
        }, 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);

        System.out.println("▶️ Gateway: Polling started");
    }

    /**
     * Stop polling
     */
    private void stopPolling() {
        if (pollTask != null) {
            // false lets a fetch already in progress finish, and the FX updates it has queued
            // still run.
            pollTask.cancel(false);
            pollTask = null;
            System.out.println("⏸️ Gateway: Polling stopped");
        }
    }

    /**
     * Fetch prices from API
     */
    private void fetchPrices() {
        try {
            // A new connection for each poll; each blocking step gives up after 500 ms.
            URL url = new URL(API_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(500);
            conn.setReadTimeout(500);

            int responseCode = conn.getResponseCode();
            // Non-200 responses are dropped without counting, and the connection is released
            // before returning.
            if (responseCode != 200) {
                if (updateCount == 0) {
                    System.err.println("❌ Gateway API returned: " + responseCode);
                }
                conn.disconnect();
                return;
            }

            StringBuilder response = new StringBuilder();
            // Lines are joined without separators, which JSON parsing does not need.
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream())
            )) {
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                conn.disconnect();
            }

            Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
            // Gson reads untyped JSON numbers as Double and objects as maps, which the Number
            // casts below rely on. An empty body yields null, and the get below then throws into
            // the generic catch.
            Map<String, Object> data = gson.fromJson(response.toString(), mapType);

            Object pricesObj = data.get("prices");
            if (pricesObj == null) {
                if (updateCount == 0) {
                    System.err.println("❌ No 'prices' field in response");
                }
                return;
            }

            // Unchecked cast: a "prices" value that is not an object makes the next line throw
            // ClassCastException, which the generic catch handles.
            Map<String, Map<String, Object>> prices =
                    (Map<String, Map<String, Object>>) pricesObj;

            if (prices.isEmpty()) {
                if (updateCount == 0) {
                    System.err.println("⚠️ Prices map is empty");
                }
                return;
            }

            // Counted only for a non-empty map, so the first-update banner and periodic stats
            // refer to useful responses.
            updateCount++;

            if (updateCount == 1) {
                System.out.println("🎯 FIRST PRICE UPDATE FROM GATEWAY:");
                System.out.println("   Symbols: " + prices.size());

                // Lists at most five symbol names.
                int i = 0;
                for (String sym : prices.keySet()) {
                    System.out.println("      - " + sym);
                    if (++i >= 5) break;
                }
            }

            // Logs every hundredth useful response, i.e. about every ten seconds at full rate.
            if (updateCount % 100 == 0) {
                System.out.println("📊 Gateway: " + updateCount + " updates, " + prices.size() + " symbols");
            }

            // ✅ Process each symbol
            for (Map.Entry<String, Map<String, Object>> entry : prices.entrySet()) {
                String symbol = entry.getKey();
                Map<String, Object> priceData = entry.getValue();

                Object bidObj = priceData.get("bid");
                Object askObj = priceData.get("ask");

                // Entries missing either field are skipped silently.
                if (bidObj != null && askObj != null) {
                    // A non-numeric value throws ClassCastException, which ends processing of the
                    // remaining symbols in this response.
                    double bid = ((Number) bidObj).doubleValue();
                    double ask = ((Number) askObj).doubleValue();
                    // Always 0.0; the response's own time fields are not read.
                    double timestamp = 0.0;

                    // Try different variations for chart integration
                    String[] variations = new String[] {
                            symbol,
                            symbol + ".",
                            symbol + "m",
                            symbol + ".E",
                            symbol + "#"
                    };

                    // Each symbol is posted under five names, e.g. "EURUSD" also as "EURUSD.",
                    // "EURUSDm", "EURUSD.E" and "EURUSD#", so a market-watch row under any of
                    // these names gets the price. This costs five FX tasks per symbol per poll.
                    for (String variantSymbol : variations) {
                        Platform.runLater(() -> {
                            try {
                                marketWatchController.updatePriceFromIntegration(
                                        variantSymbol, bid, ask, timestamp);
                                successCount++;
                            } catch (Exception e) {
                                // Silently ignore
                            }
                        });
                    }
                }
            }

        } catch (ConnectException e) {
            if (updateCount == 0) {
                System.err.println("❌ Gateway: Cannot connect to Broker Admin");
                System.err.println("   Make sure Broker Admin is running on port 8080");
            }
        } catch (SocketTimeoutException e) {
            if (updateCount == 0) {
                System.err.println("❌ Gateway: Connection timeout");
            }
        } catch (Exception e) {
            if (updateCount == 0) {
                System.err.println("❌ Gateway: " + e.getMessage());
            }
        }
    }

    /**
     * Stop the gateway connection
     */
    public void stop() {
        // If not connected, disconnect only prints a warning, and the scheduler is still shut down
        // below.
        disconnect();
        scheduler.shutdown();

        try {
            // Waits up to two seconds for a fetch in progress before interrupting it.
            if (!scheduler.awaitTermination(2, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }

        System.out.println("🛑 Gateway Connection stopped");
        System.out.println("   Updates: " + updateCount);
        System.out.println("   Success: " + successCount);
    }

    /**
     * Check if connected
     */
    public boolean isConnected() {
        // Reflects connect and disconnect calls, not whether the endpoint actually answered.
        return connected;
    }

    /**
     * Check if running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Get update count
     */
    public long getUpdateCount() {
        return updateCount;
    }

    /**
     * Get success count
     */
    public long getSuccessCount() {
        return successCount;
    }
}
