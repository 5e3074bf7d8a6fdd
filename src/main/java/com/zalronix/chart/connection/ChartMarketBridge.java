/*
 * Keeps a single process-wide bridge that passes each price tick to a ChartPriceSynchronizer and
 * to every registered chart showing that tick's symbol. Charts are held in a concurrent map keyed
 * by a generated id. onPriceUpdate forwards the tick to the synchronizer, queues one FX-thread
 * update per matching active chart, and hands a cleanup check to a two-thread scheduled pool.
 * Ticks are dropped until initialize succeeds with a non-null MainController, because only that
 * sets the active flag. releaseResources clears the flag, empties the map and shuts down the
 * synchronizer and the pool, while a five-minute maintenance task removes stale or inactive charts
 * and logs counters.
 */
package com.zalronix.chart.connection;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.sync.ChartPriceSynchronizer;
import com.zalronix.controller.MainController;
import com.zalronix.controller.MarketWatchAreaController;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

/**
 * CHART MARKET CONNECTION BRIDGE - Centralized Price Distribution System
 * 
 * Relays incoming price updates to the price synchronizer and to every
 * registered chart whose symbol matches the update.
 */
public class ChartMarketBridge {

    // ========== Singleton & Configuration ==========
    private static volatile ChartMarketBridge instance;
    /**
     * Monitor used only by getInstance to serialize the first construction.
     */
    private static final Object lock = new Object();

    /**
     * Stays null if the synchronizer cannot be obtained, so every use below checks it before
     * calling.
     */
    private ChartPriceSynchronizer priceSynchronizer;
    /**
     * Assigned by initialize; until then isMainChart returns false for every controller.
     */
    private MainController mainController;
    private MarketWatchAreaController marketWatchController;

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see only a fully
     * built bridge. If the constructor throws, instance stays null and the next call tries again.
     */
    public static ChartMarketBridge getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ChartMarketBridge();
                }
            }
        }
        return instance;
    }

    // ========== Data Structures ==========
    private final ConcurrentHashMap<String, ChartData> charts = new ConcurrentHashMap<>();
    /**
     * Gate for onPriceUpdate, turned on only as the last step of a successful initialize and off
     * again by releaseResources.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    private final AtomicBoolean initialized = new AtomicBoolean(false); // ✅ Initialization flag

    /**
     * Created in the constructor; it runs both the per-tick cleanup checks and the five-minute
     * maintenance until stopExecutor shuts it down.
     */
    private ScheduledExecutorService executor;
    private static final int POOL_SIZE = 2;

    // ========== Performance Metrics (Simplified) ==========
    private final AtomicLong totalUpdates = new AtomicLong(0);
    private final AtomicLong successfulUpdates = new AtomicLong(0);
    /**
     * Plain long, because it is read and written only from logStats on the executor threads.
     */
    private long lastStatsTime = System.currentTimeMillis();

    // ========== Core Data Structures ==========

    public static class ChartData {
        public final ChartAreaController controller;
        public final String symbol;
        public final String chartId;
        // Starts at creation time so a chart awaiting its first price is not treated as stale
        public volatile long lastUpdate = System.currentTimeMillis();
        public volatile boolean isActive = true;

        public ChartData(ChartAreaController controller, String symbol) {
            this.controller = controller;
            this.symbol = symbol;
            // Each construction produces a new id, so registering the same controller again adds a
            // second map entry rather than replacing the first.
            this.chartId = buildChartId(controller, symbol);
            System.out.println("✅ ChartData created for: " + chartId);
        }

        private String buildChartId(ChartAreaController controller, String symbol) {
            // Symbol, identity hash and current millis, e.g. "EURUSD", 12345 and 1000 give
            // "EURUSD_12345_1000". Two registrations of one controller and symbol in the same
            // millisecond get the same id, and the later put replaces the earlier one.
            return symbol + "_" + System.identityHashCode(controller) + "_" + System.currentTimeMillis();
        }

        /**
         * Runs on the FX thread through Platform.runLater. lastUpdate advances only when the sync
         * call returns normally, so a chart whose sync keeps throwing counts as stale after ten
         * minutes once it is off screen.
         */
        public void updatePrices(double bid, double ask) {
            // Updates already queued on the FX thread become no-ops once cleanup has cleared
            // isActive.
            if (controller != null && isActive) {
                try {
                    controller.syncChartWithMarketData(bid, ask);
                    lastUpdate = System.currentTimeMillis();
                } catch (Exception e) {
                    System.err.println("❌ Failed to update prices for " + chartId + ": " + e.getMessage());
                }
            }
        }

        public void cleanup() {
            isActive = false;
            // Only marks the chart inactive; the controller itself is left untouched
            System.out.println("🛑 ChartData cleaned up: " + chartId);
        }
    }

    // ========== Constructor & Initialization ==========

    private ChartMarketBridge() {
        // The executor is built before the synchronizer is looked up. connectSynchronizer catches
        // its own errors, so only a failure in configureExecutor aborts construction.
        try {
            configureExecutor();
            connectSynchronizer();
            System.out.println("✅ ChartMarketBridge created successfully (Simple Mode)");
        } catch (Exception e) {
            System.err.println("❌ ChartMarketBridge initialization failed: " + e.getMessage());
            throw new RuntimeException("Failed to initialize ChartMarketBridge", e);
        }
    }

    /**
     * A new snapshot on each call; values do not change after it is built.
     */
    public BridgeStats getStatistics() {
        return new BridgeStats();
    }

    private void configureExecutor() {
        // Daemon threads, so pending cleanup or maintenance tasks do not keep the JVM from
        // exiting.
        executor = Executors.newScheduledThreadPool(POOL_SIZE, r -> {  // Use POOL_SIZE constant
            Thread t = new Thread(r, "ChartMarketBridge-Simple");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        });
        System.out.println("✅ Simple executor service configured with " + POOL_SIZE + " threads");
    }

    private void connectSynchronizer() {
        // Connect with price synchronizer
        try {
            // A null result is accepted, and the bridge then updates charts directly without a
            // synchronizer.
            priceSynchronizer = ChartPriceSynchronizer.getInstance();
            if (priceSynchronizer != null) {
                System.out.println("✅ ChartPriceSynchronizer connected (Simple Mode)");
            } else {
                System.out.println("ℹ️ ChartPriceSynchronizer not available - using direct updates only");
            }
        } catch (Exception e) {
            System.err.println("❌ Failed to initialize ChartPriceSynchronizer: " + e.getMessage());
        }
    }

    /**
     * Fields are stored before validation. A null MainController leads to releaseResources, which
     * shuts down the executor and synchronizer, and then to a wrapped RuntimeException. After such
     * a failure startBackgroundTasks finds the executor shut down and schedules nothing.
     */
    public void initialize(MainController mainController, MarketWatchAreaController marketWatchController) {
        System.out.println("🚀 Initializing ChartMarketBridge (Simple Mode)...");

        try {
            this.mainController = mainController;
            this.marketWatchController = marketWatchController;

            // Validate controllers
            if (mainController == null) {
                throw new IllegalArgumentException("MainController cannot be null");
            }
            if (marketWatchController == null) {
                System.err.println("⚠️ MarketWatchAreaController is null - some features will be limited");
            }

            setupIntegration();
            startBackgroundTasks();

            // Set only after integration and scheduling, so ticks are not routed to a
            // half-configured bridge.
            active.set(true);
            initialized.set(true);

            System.out.println("✅ ChartMarketBridge fully initialized (Simple Mode)");
        } catch (Exception e) {
            System.err.println("❌ ChartMarketBridge initialization failed: " + e.getMessage());
            // Clean up any partially initialized state
            releaseResources();
            throw new RuntimeException("ChartMarketBridge initialization failed", e);
        }
    }

    private void setupIntegration() {
        // Simple integrations & connections
        try {
            if (marketWatchController != null) {
                System.out.println("✅ MarketWatch integration established (Simple Mode)");
            }

            // Connect to MarketWatch through PriceSynchronizer
            if (priceSynchronizer != null) {
                // Any exception here is only logged, and initialize still completes.
                priceSynchronizer.connectToMarketWatch();
                System.out.println("✅ PriceSynchronizer integration established");
            }
        } catch (Exception e) {
            System.err.println("❌ Integration setup failed: " + e.getMessage());
        }
    }

    // ========== Chart & Price Registration ==========

    public void registerChart(ChartAreaController controller) {
        // A null controller is rejected with a log line instead of an exception.
        if (controller == null) {
            System.err.println("❌ Cannot register null chart");
            return;
        }

        try {
            // Exceptions from getSymbol become null here, so a controller whose symbol cannot be
            // read is rejected like one with a blank symbol.
            String symbol = resolveSymbol(controller);
            if (symbol == null || symbol.trim().isEmpty()) {
                System.err.println("❌ Cannot register chart with null/empty symbol");
                return;
            }

            ChartData chartData = new ChartData(controller, symbol);
            String chartId = chartData.chartId;

            // There is no check for an existing entry with the same controller; findChartId later
            // returns only one of them.
            charts.put(chartId, chartData);

            // Set as active chart in PriceSynchronizer if it's the main chart
            if (isMainChart(controller) && priceSynchronizer != null) {
                priceSynchronizer.startSyncForChart(controller);
            }

            System.out.println("✅ Chart registered (Simple): " + chartId + " (" + symbol + ")");

        } catch (Exception e) {
            System.err.println("❌ Failed to register chart: " + e.getMessage());
        }
    }

    public void unregisterChart(ChartAreaController controller) {
        if (controller == null) return;

        try {
            // Removes only the first matching entry; other registrations of the same controller
            // stay in the map.
            String chartId = findChartId(controller);
            if (chartId != null) {
                ChartData chartData = charts.remove(chartId);
                if (chartData != null) {
                    chartData.cleanup();
                    System.out.println("✅ Chart unregistered: " + chartId);
                }
            }

            // Evaluated even when no entry was found, so unregistering the main chart always stops
            // synchronization.
            if (isMainChart(controller) && priceSynchronizer != null) {
                priceSynchronizer.stopSync();
            }

        } catch (Exception e) {
            System.err.println("❌ Error unregistering chart: " + e.getMessage());
        }
    }

    /**
     * Passing null stops synchronization and activates nothing.
     */
    public void setActiveChart(ChartAreaController controller) {
        try {
            if (controller == null) {
                if (priceSynchronizer != null) {
                    priceSynchronizer.stopSync();
                }
                return;
            }

            String chartId = findChartId(controller);
            if (chartId != null) {
                if (priceSynchronizer != null) {
                    priceSynchronizer.startSyncForChart(controller);
                }
                System.out.println("✅ Active chart set to: " + chartId);
            } else {
                // An unregistered controller is registered first. If that adds an entry, activation
                // is then re-run on the FX thread so that it finds the new entry.
                registerChart(controller);
                // If registerChart rejected the controller, for example for a blank symbol,
                // nothing is found and no retry is posted, which keeps this from looping.
                if (findChartId(controller) != null) {
                    Platform.runLater(() -> setActiveChart(controller));
                }
            }

        } catch (Exception e) {
            System.err.println("❌ Error setting active chart: " + e.getMessage());
        }
    }

    // ========== Price Update Network ==========

    /**
     * Routes a price update to the synchronizer and to all charts of the symbol.
     */
    public void onPriceUpdate(String symbol, double bid, double ask, double time) {
        // Ticks dropped here are not counted in either counter.
        if (!active.get()) return;

        // Counted before routing, while successfulUpdates rises only if routing does not throw, so
        // the gap between them is the number of failed ticks.
        totalUpdates.incrementAndGet();

        try {
            // Route to PriceSynchronizer
            if (priceSynchronizer != null) {
                priceSynchronizer.onPriceUpdate(symbol, bid, ask);
            }

            // Distribute to all relevant charts
            distributePrices(symbol, bid, ask);

            // Simple cleanup without queue management
            if (executor != null && !executor.isShutdown()) {
                // One task per tick, but cleanup runs only if the total is a multiple of 100 when
                // the task executes. If tick 100 is submitted and tick 101 is counted before the
                // task runs, no cleanup happens for that round.
                executor.submit(() -> maybeCleanup(symbol));
            }

            successfulUpdates.incrementAndGet();

        } catch (Exception e) {
            System.err.println("❌ Error processing price update for " + symbol + ": " + e.getMessage());
        }
    }

    /**
     * Same as {@link #onPriceUpdate(String, double, double, double)}.
     */
    public void updatePrice(String symbol, double bid, double ask, double time) {
        // Forward to the main onPriceUpdate method
        onPriceUpdate(symbol, bid, ask, time);
    }

    private void distributePrices(String symbol, double bid, double ask) {
        // A null symbol reaches the synchronizer but no chart.
        if (symbol != null && !charts.isEmpty()) {
            charts.values().stream()
                    .filter(chartData -> symbol.equals(chartData.symbol) && chartData.isActive)
                    .forEach(chartData -> {
                        // Each chart gets its own FX-thread task with the bid and ask captured at
                        // this moment.
                        Platform.runLater(() -> chartData.updatePrices(bid, ask));
                    });
        }
    }

    private void maybeCleanup(String symbol) {
        try {
            if (totalUpdates.get() % 100 == 0) {
                cleanupStaleCharts();
            }
        } catch (Exception e) {
            // Silent cleanup failures
        }
    }

    // ========== Background Services ==========

    private void startBackgroundTasks() {
        // Simple background task scheduling
        if (executor != null && !executor.isShutdown()) {
            try {
                // Schedule periodic maintenance tasks
                executor.scheduleAtFixedRate(this::runMaintenance, 300, 300, TimeUnit.SECONDS);

                System.out.println("✅ Simple background services started");
            } catch (Exception e) {
                System.err.println("❌ Failed to start background services: " + e.getMessage());
            }
        }
    }

    private void runMaintenance() {
        try {
            cleanupStaleCharts();
            logStats();
        } catch (Exception e) {
            System.err.println("❌ Simple maintenance error: " + e.getMessage());
        }
    }

    private void logStats() {
        long now = System.currentTimeMillis();
        // Logs at most once per fifteen minutes. Since maintenance runs every five minutes, the
        // gap between log lines is a multiple of five minutes that is above fifteen.
        if (now - lastStatsTime > TimeUnit.MINUTES.toMillis(15)) {
            System.out.println("📊 Bridge Stats: " + charts.size() + " charts, " +
                    successfulUpdates.get() + "/" + totalUpdates.get() + " updates");
            lastStatsTime = now;
        }
    }

    // ========== Helper Methods ==========

    private String resolveSymbol(ChartAreaController controller) {
        try {
            // Any exception from getSymbol is turned into null.
            return controller != null ? controller.getSymbol() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isMainChart(ChartAreaController controller) {
        if (mainController == null || controller == null) return false;
        try {
            // Uses equals against the controller MainController reports as active; errors count as
            // not main.
            return controller.equals(mainController.getActiveChartController());
        } catch (Exception e) {
            return false;
        }
    }

    private String findChartId(ChartAreaController controller) {
        if (controller == null) return null;

        // Linear scan of all entries. ConcurrentHashMap has no fixed iteration order, so with
        // duplicate registrations the id returned is not predictable.
        return charts.entrySet().stream()
                .filter(entry -> entry.getValue().controller.equals(controller))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * A chart with no ticks for ten minutes is removed only once it is no longer on screen; a
     * chart still shown keeps waiting for its symbol's next price. With a 600 000 ms threshold,
     * such a chart last updated 600 000 ms ago is kept and one updated 600 001 ms ago is removed.
     */
    private void cleanupStaleCharts() {
        long now = System.currentTimeMillis();
        long staleThreshold = TimeUnit.MINUTES.toMillis(10);

        int removedCount = 0;
        // The map's iterator is weakly consistent, so entries can be removed through it while
        // other threads register or unregister charts.
        Iterator<Map.Entry<String, ChartData>> iterator = charts.entrySet().iterator();

        while (iterator.hasNext()) {
            ChartData chartData = iterator.next().getValue();
            // The scene lookup runs only after the time test passes; a root pane with no scene
            // means the chart is not attached to any displayed window.
            boolean isStale = (now - chartData.lastUpdate) > staleThreshold
                    && chartData.controller.getChartRootPane().getScene() == null;
            // Charts already cleaned up but still in the map are removed regardless of age.
            boolean isInactive = !chartData.isActive;

            if (isStale || isInactive) {
                chartData.cleanup();
                iterator.remove();
                removedCount++;
            }
        }

        if (removedCount > 0) {
            System.out.println("🧹 Cleaned up " + removedCount + " stale charts (Simple)");
        }
    }

    // ========== Statistics & Status ==========

    public class BridgeStats {
        public final int chartCount;
        public final boolean syncActive;
        public final long totalUpdates;
        public final long successfulUpdates;
        public final double successRate;
        public final boolean initialized;

        public BridgeStats() {
            this.chartCount = charts.size();
            this.syncActive = priceSynchronizer != null && priceSynchronizer.isActive();
            this.totalUpdates = ChartMarketBridge.this.totalUpdates.get();
            this.successfulUpdates = ChartMarketBridge.this.successfulUpdates.get();
            // Uses the two fields just assigned; e.g. 190 successful out of 200 total gives 95.0,
            // and zero total gives 0.0 instead of dividing by zero.
            this.successRate = totalUpdates > 0 ? (successfulUpdates * 100.0) / totalUpdates : 0.0;
            this.initialized = ChartMarketBridge.this.initialized.get();
        }

        @Override
        public String toString() {
            return String.format(
                    "BridgeStats{charts=%d, syncActive=%s, updates=%d/%d (%.1f%%), initialized=%s}",
                    chartCount, syncActive, successfulUpdates, totalUpdates, successRate, initialized
            );
        }
    }

    /**
     * Builds a multi-line text snapshot of flags, connections and each chart's id, symbol and
     * active state.
     */
    public String getDiagnosticInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChartMarketBridge Diagnostics (Simple Mode):\n");
        sb.append("- Initialized: ").append(initialized.get()).append("\n");
        sb.append("- Active: ").append(active.get()).append("\n");
        sb.append("- Active Charts: ").append(charts.size()).append("\n");
        // Shows NULL when no synchronizer was obtained, otherwise its own active state.
        sb.append("- Price Synchronizer: ").append(priceSynchronizer != null ? (priceSynchronizer.isActive() ? "ACTIVE" : "INACTIVE") : "NULL").append("\n");
        sb.append("- Executor Service: ").append(executor != null ? (executor.isShutdown() ? "SHUTDOWN" : "RUNNING") : "NULL").append("\n");
        sb.append("- Main Controller: ").append(mainController != null ? "CONNECTED" : "NULL").append("\n");
        sb.append("- Market Watch: ").append(marketWatchController != null ? "CONNECTED" : "NULL").append("\n");

        // Add chart-specific info
        sb.append("- Charts Details:\n");
        if (charts.isEmpty()) {
            sb.append("  * No active charts\n");
        } else {
            // Iteration order over the map is unspecified, so chart lines may appear in any order.
            charts.forEach((chartId, chartData) -> {
                sb.append("  * ").append(chartId).append(": ").append(chartData.symbol)
                        .append(" (active: ").append(chartData.isActive).append(")\n");
            });
        }

        return sb.toString();
    }

    /**
     * Prints the diagnostics followed by a fresh statistics snapshot through its toString.
     */
    public void printStatusReport() {
        System.out.println("=== ChartMarketBridge Status Report (Simple Mode) ===");
        System.out.println(getDiagnosticInfo());
        System.out.println(getStatistics());
        System.out.println("====================================================");
    }

    // ========== Compatibility Methods ==========

    public void activateChart(ChartAreaController controller) {
        // Same behavior as setActiveChart, including registering an unknown controller.
        setActiveChart(controller);
    }

    public void addChart(ChartAreaController controller) {
        // Registration alone starts synchronization only if the controller is already
        // MainController's active chart.
        registerChart(controller);
        if (mainController != null) {
            try {
                Platform.runLater(() -> {
                    // Simple integration without utilities
                });
            } catch (Exception e) {
                System.err.println("❌ Error integrating with MainController: " + e.getMessage());
            }
        }
    }

    // ========== Resource Management ==========

    public void shutdown() {
        // Same teardown as a failed initialize; afterwards the singleton drops ticks and its
        // executor cannot accept tasks.
        releaseResources();
    }

    /**
     * Releases all resources held by this bridge instance.
     */
    private void releaseResources() {
        System.out.println("🛑 Shutting down ChartMarketBridge (Simple Mode)...");
        try {
            // Set inactive first to prevent new operations
            active.set(false);
            initialized.set(false);

            // Clean up charts
            charts.values().forEach(chartData -> {
                try {
                    chartData.cleanup();
                } catch (Exception e) {
                    System.err.println("❌ Error cleaning up chart " + chartData.chartId);
                }
            });
            // Cleared after cleanup has run on each entry, so FX updates still queued for those
            // charts find isActive false and do nothing.
            charts.clear();

            // Clean up price synchronizer if available
            if (priceSynchronizer != null) {
                try {
                    priceSynchronizer.shutdown();
                } catch (Exception e) {
                    System.err.println("❌ Error shutting down price synchronizer");
                }
            }

            stopExecutor();

            System.out.println("✅ ChartMarketBridge shutdown completed (Simple Mode)");
        } catch (Exception e) {
            System.err.println("❌ Error during ChartMarketBridge shutdown: " + e.getMessage());
        }
    }

    /**
     * Waits up to three seconds for running tasks, then interrupts them. If the wait itself is
     * interrupted, it forces shutdown and restores the interrupt flag.
     */
    private void stopExecutor() {
        if (executor != null && !executor.isShutdown()) {
            try {
                executor.shutdown();
                if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
    /**
     * Separate from the active flag; it only drives the log lines below and isIntegrationActive,
     * not price routing.
     */
    private final AtomicBoolean integrationActive = new AtomicBoolean(false);

    public void setIntegrationActive(boolean active) {
        // getAndSet makes only real transitions log, so repeated calls with the same value print
        // nothing.
        boolean wasActive = this.integrationActive.getAndSet(active);
        if (active && !wasActive) {
            System.out.println("🟢 Integration ACTIVATED - Switching to LIVE DATA");
            System.out.println("📊 Market Watch switched to LIVE DATA");
        } else if (!active && wasActive) {
            System.out.println("🔴 Integration DEACTIVATED");
        }
    }

    public boolean isIntegrationActive() {
        return integrationActive.get();
    }
}
