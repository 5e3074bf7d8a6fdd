/*
 * Builds groups of chart windows through a ChartWindowManager from symbol, timeframe and indicator
 * settings, and reports each step to an optional listener. Each workspace loader creates one
 * window per config in list order. For each window it calls the listener's chart-created callback
 * and then its indicator callback, applies a layout, and finally sends one loaded event with all
 * the windows. The preset workspaces only build config lists and hand them to loadCustomWorkspace.
 * This class never applies indicators itself; it only forwards them to the listener, so without a
 * listener just bare windows are created.
 */
package com.zalronix.chart.workspace;

import com.zalronix.chart.window.ChartWindow;
import com.zalronix.chart.window.ChartWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Varsayılan çalışma alanı tanımlamaları
 * 3 farklı enstrüman için varsayılan grafik yapılandırması
 */
public class DefaultWorkspace {
    
    /**
     * Varsayılan grafik yapılandırması
     */
    public static class ChartConfig {
        public final String symbol;
        public final String timeframe;
        public final String indicator;
        /**
         * Holds the varargs array as passed, so an array handed in directly is shared with the
         * caller; its meaning depends on the indicator, e.g. RSI gets 14, 70, 30.
         */
        public final Object[] indicatorParams;
        
        /**
         * Called with only three arguments, indicatorParams becomes an empty array, not null.
         */
        public ChartConfig(String symbol, String timeframe, String indicator, Object... indicatorParams) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.indicator = indicator;
            this.indicatorParams = indicatorParams;
        }
    }
    
    // Varsayılan grafik yapılandırmaları
    private static final List<ChartConfig> DEFAULT_CHARTS = List.of(
        // XAUUSD - H1 - Moving Average
        new ChartConfig("XAUUSD", "H1", "Moving Average", 20, "SMA", "Close"),
        
        // USDCHF - H1 - RSI
        new ChartConfig("USDCHF", "H1", "RSI", 14, 70, 30),
        
        // XAGUSD - H1 - Stochastic
        new ChartConfig("XAGUSD", "H1", "Stochastic", 14, 3, 3, 80, 20)
    );
    
    /**
     * Varsayılan çalışma alanını yükle ve grafikleri oluştur
     * 
     * @param manager Chart Window Manager
     * @return Oluşturulan grafik pencereleri
     */
    public java.util.List<ChartWindow> loadDefaultWorkspace(ChartWindowManager manager) {
        // A new list for each call, so callers may keep or change it freely.
        java.util.List<ChartWindow> windows = new java.util.ArrayList<>();
        
        // DEFAULT_CHARTS has three entries, so this always creates three windows in the order
        // XAUUSD, USDCHF, XAGUSD.
        for (ChartConfig config : DEFAULT_CHARTS) {
            // Grafik oluştur
            ChartWindow window = manager.createWindow(config.symbol, config.timeframe);
            windows.add(window);
            
            // A null listener means windows are still created but no callback fires.
            if (listener != null) {
                listener.onChartCreated(window, config);
            }
            
            // Gösterge ekle
            if (config.indicator != null && listener != null) {
                // Fires only after onChartCreated for the same window, so the listener already
                // knows the window when the indicator arrives.
                listener.onIndicatorAdded(window, config.indicator, config.indicatorParams);
            }
        }
        
        // Grid düzenini uygula (3 grafik için tile layout)
        manager.tileWindows();
        
        if (listener != null) {
            listener.onWorkspaceLoaded(windows);
        }
        
        return windows;
    }
    
    /**
     * Özel çalışma alanı yükle
     * 
     * @param manager Chart Window Manager
     * @param configs Özel grafik yapılandırmaları
     * @return Oluşturulan grafik pencereleri
     */
    public java.util.List<ChartWindow> loadCustomWorkspace(ChartWindowManager manager, java.util.List<ChartConfig> configs) {
        // An empty configs list yields an empty result, but the layout and loaded event still run.
        java.util.List<ChartWindow> windows = new java.util.ArrayList<>();
        
        for (ChartConfig config : configs) {
            ChartWindow window = manager.createWindow(config.symbol, config.timeframe);
            windows.add(window);
            
            if (listener != null) {
                listener.onChartCreated(window, config);
                
                // A config built without an indicator, such as the one in createDefaultChart,
                // skips this callback.
                if (config.indicator != null) {
                    listener.onIndicatorAdded(window, config.indicator, config.indicatorParams);
                }
            }
        }
        
        // Grid düzenini uygula
        if (configs.size() <= 2) {
            // Zero, one or two windows are placed side by side, e.g. the two-chart commodities
            // set; three or more, like scalping, are tiled.
            manager.arrangeSideBySide();
        } else {
            manager.tileWindows();
        }
        
        // Sent once, after layout, with every window created in this call.
        if (listener != null) {
            listener.onWorkspaceLoaded(windows);
        }
        
        return windows;
    }
    
    /**
     * Varsayılan yapılandırmaları al
     */
    public static List<ChartConfig> getDefaultConfigs() {
        // Returns a mutable copy of the immutable constant list; the ChartConfig objects inside
        // are the same instances.
        return new java.util.ArrayList<>(DEFAULT_CHARTS);
    }
    
    /**
     * Varsayılan bir grafik oluştur (manuel)
     */
    public ChartWindow createDefaultChart(ChartWindowManager manager, String symbol, String timeframe) {
        ChartWindow window = manager.createWindow(symbol, timeframe);
        
        // The null fills the indicator, and the params array is empty, so the listener sees a
        // chart with no indicator.
        ChartConfig config = new ChartConfig(symbol, timeframe, null);
        
        if (listener != null) {
            listener.onChartCreated(window, config);
        }
        
        return window;
    }
    
    /**
     * Varsayılan bir grafik oluştur ve gösterge ekle
     */
    public ChartWindow createChartWithIndicator(ChartWindowManager manager, String symbol, String timeframe,
                                               String indicator, Object... indicatorParams) {
        ChartWindow window = manager.createWindow(symbol, timeframe);
        
        ChartConfig config = new ChartConfig(symbol, timeframe, indicator, indicatorParams);
        
        if (listener != null) {
            listener.onChartCreated(window, config);
            // Here the indicator callback is made without a null check on the indicator name.
            listener.onIndicatorAdded(window, indicator, indicatorParams);
        }
        
        return window;
    }
    
    /**
     * Forex major pairs workspace
     */
    public List<ChartWindow> loadForexMajorsWorkspace(ChartWindowManager manager) {
        // A single config, so loadCustomWorkspace picks the side-by-side layout.
        List<ChartConfig> configs = List.of(
            new ChartConfig("USDCHF", "H1", "Moving Average", 20, "SMA", "Close")
        );
        
        return loadCustomWorkspace(manager, configs);
    }
    
    /**
     * Commodities workspace
     */
    public List<ChartWindow> loadCommoditiesWorkspace(ChartWindowManager manager) {
        // Two configs, so the windows are arranged side by side rather than tiled.
        List<ChartConfig> configs = List.of(
            new ChartConfig("XAUUSD", "H1", "Bollinger Bands", 20, 2.0),
            new ChartConfig("XAGUSD", "H1", "Bollinger Bands", 20, 2.0)
        );
        
        return loadCustomWorkspace(manager, configs);
    }
    
    /**
     * Índices workspace (single chart)
     */
    public List<ChartWindow> loadIndicesWorkspace(ChartWindowManager manager) {
        List<ChartConfig> configs = List.of(
            new ChartConfig("XAUUSD", "H1", "MACD", 12, 26, 9)
        );
        
        return loadCustomWorkspace(manager, configs);
    }
    
    /**
     * Scalping workspace
     */
    public List<ChartWindow> loadScalpingWorkspace(ChartWindowManager manager) {
        // Three configs, which crosses the size threshold and tiles the windows.
        List<ChartConfig> configs = List.of(
            new ChartConfig("XAUUSD", "H1", "Stochastic", 14, 3, 3, 80, 20),
            new ChartConfig("USDCHF", "H1", "Stochastic", 14, 3, 3, 80, 20),
            new ChartConfig("XAGUSD", "H1", "Stochastic", 14, 3, 3, 80, 20)
        );
        
        return loadCustomWorkspace(manager, configs);
    }
    
    /**
     * Swing Trading workspace
     */
    public List<ChartWindow> loadSwingTradingWorkspace(ChartWindowManager manager) {
        // Also three configs, so this preset is tiled like the scalping one.
        List<ChartConfig> configs = List.of(
            new ChartConfig("XAUUSD", "H1", "Ichimoku", 9, 26, 52),
            new ChartConfig("USDCHF", "H1", "Ichimoku", 9, 26, 52),
            new ChartConfig("XAGUSD", "H1", "Ichimoku", 9, 26, 52)
        );
        
        return loadCustomWorkspace(manager, configs);
    }
    
    /**
     * Callback interface for workspace loading
     */
    public interface WorkspaceLoadListener {
        /**
         * For each window the call order is onChartCreated, then onIndicatorAdded if there is an
         * indicator; onWorkspaceLoaded comes once at the end of a workspace load.
         */
        void onChartCreated(ChartWindow window, ChartConfig config);
        void onIndicatorAdded(ChartWindow window, String indicatorName, Object[] params);
        void onWorkspaceLoaded(List<ChartWindow> windows);
    }
    
    /**
     * Starts as null; every notifying method checks it before each callback.
     */
    private WorkspaceLoadListener listener;
    
    public void setListener(WorkspaceLoadListener listener) {
        // Passing null turns all callbacks off for later loads.
        this.listener = listener;
    }
}
