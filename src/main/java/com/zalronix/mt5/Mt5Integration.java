/*
 * Wraps one Mt5HttpServer: it builds the server for a port, 8080 by default, forwards chart and
 * MarketWatch registrations to it, and starts and stops it. start fills in MarketWatch from
 * MarketWatchAreaController.getInstance when none was registered, then starts the listener.
 */
package com.zalronix.mt5;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.controller.MarketWatchAreaController;

public class Mt5Integration {

    private Mt5HttpServer httpServer;
    private ChartAreaController activeChart;
    private MarketWatchAreaController marketWatch;

    public Mt5Integration() {
        this(8080);
    }

    public Mt5Integration(int httpPort) {
        System.out.println("🚀 Starting MT5 Integration...");
        this.httpServer = new Mt5HttpServer(httpPort);
        System.out.println("✅ MT5 Integration ready");
    }

    public void setActiveChart(ChartAreaController chart) {
        this.activeChart = chart;
        httpServer.setActiveChart(chart);
        System.out.println("✅ Chart registered with MT5 integration");
    }

    public void setMarketWatch(MarketWatchAreaController marketWatch) {
        this.marketWatch = marketWatch;
        httpServer.setMarketWatch(marketWatch);
        System.out.println("✅ MarketWatch registered with MT5 integration");
    }

    public void start() {
        if (marketWatch == null) {
            // An explicitly registered MarketWatch is kept. The shared instance is used only when
            // none was set, and a null instance leaves the server without one.
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                setMarketWatch(mw);
            }
        }

        httpServer.start();
        System.out.println("✅ MT5 Integration started successfully");
        System.out.println("\n" + "=".repeat(70));
        System.out.println("📡 Ready to receive data from Python Bridge");
        System.out.println("   Make sure Python Bridge is running!");
        System.out.println("=".repeat(70) + "\n");
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop();
        }
        System.out.println("🛑 MT5 Integration stopped");
    }

    public Mt5HttpServer getHttpServer() {
        return httpServer;
    }

    /**
     * Helper to check if integration is running
     */
    public boolean isRunning() {
        // The server sets its flag from its own thread after binding, so this may still be false
        // right after start returns.
        return httpServer != null && httpServer.isRunning();
    }
}
