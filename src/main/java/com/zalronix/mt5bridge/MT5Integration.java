package com.zalronix.mt5bridge;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.controller.MarketWatchAreaController;

/**
 * MT5 Integration - Simplified version using HTTP Server only
 * 
 * Python Bridge sends data to this HTTP server, which updates BST Trade UI.
 * No direct MT5 connection - architecture is fully decoupled.
 */
public class MT5Integration {
    
    private HttpBridgeServer httpServer;
    
    private ChartAreaController chartArea;
    private MarketWatchAreaController marketWatchArea;
    
    /**
     * Constructor with default port 8080
     */
    public MT5Integration() {
        this(8080);
    }
    
    /**
     * Constructor with custom port
     */
    public MT5Integration(int httpPort) {
        System.out.println("🚀 Starting MT5 Integration...");
        
        // Initialize HTTP server
        this.httpServer = new HttpBridgeServer(httpPort);
        
        System.out.println("✅ MT5 Integration ready");
    }
    
    /**
     * Set active chart - receives historical data & updates from Python
     */
    public void setChartArea(ChartAreaController chartArea) {
        this.chartArea = chartArea;
        httpServer.setActiveChart(chartArea);
        System.out.println("✅ Chart registered with MT5 integration");
    }
    
    /**
     * Set market watch - receives live price updates from Python
     */
    public void setMarketWatchArea(MarketWatchAreaController marketWatchArea) {
        this.marketWatchArea = marketWatchArea;
        httpServer.setMarketWatch(marketWatchArea);
        System.out.println("✅ MarketWatch registered with MT5 integration");
    }
    
    /**
     * Start HTTP server to receive data from Python Bridge
     */
    public void start() {
        // Get the global MarketWatch instance if not already set
        if (marketWatchArea == null) {
            MarketWatchAreaController instance = MarketWatchAreaController.getInstance();
            if (instance != null) {
                setMarketWatchArea(instance);
            }
        }
        
        // Start the HTTP server
        httpServer.start();
        
        System.out.println("✅ MT5 Integration started successfully");
        System.out.println("\n" + "=".repeat(70));
        System.out.println("📡 Ready to receive data from Python Bridge");
        System.out.println("   Make sure Python Bridge is running!");
        System.out.println("=".repeat(70) + "\n");
    }
    
    /**
     * Stop HTTP server
     */
    public void stop() {
        if (httpServer != null) {
            httpServer.stop();
        }
        System.out.println("🛑 MT5 Integration stopped");
    }
    
    /**
     * Get HTTP server instance
     */
    public HttpBridgeServer getHttpServer() {
        return httpServer;
    }
    
    /**
     * Check if integration is running
     */
    public boolean isRunning() {
        return httpServer != null && httpServer.isRunning();
    }
}
