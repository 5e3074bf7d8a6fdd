/*
 * Creates chart windows through a ChartWindowManager from symbol, timeframe and indicator
 * settings, and reports each step to an optional Listener instead of drawing indicators itself.
 * For each config the order is fixed: createWindow, then onChartCreated, then onIndicatorApplied
 * when the config names an indicator. Once all windows exist, the manager lays them out and
 * onChartsCreated receives the whole list. The listener is the only mutable state; with no
 * listener set, windows are still created and arranged but nobody is told.
 */
package com.zalronix.chart.indicator;

import com.zalronix.chart.window.ChartWindow;
import com.zalronix.chart.window.ChartWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Presets for the most common indicators on XAUUSD, XAGUSD, USDCHF (H1).
 * UI layer can call these helpers to auto-create charts and apply indicators.
 */
public class IndicatorPresets {

    /**
     * Holds one preset as given: params keeps the varargs array itself (zero-length when none are
     * passed), and its values reach the listener untouched, so their meaning is up to the
     * listener.
     */
    public static class IndicatorConfig {
        public final String symbol;
        public final String timeframe;
        public final String indicatorName;
        public final Object[] params;

        public IndicatorConfig(String symbol, String timeframe, String indicatorName, Object... params) {
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.indicatorName = indicatorName;
            this.params = params;
        }
    }

    /**
     * Callbacks arrive per window in creation order, and onChartsCreated comes last, after layout.
     */
    public interface Listener {
        void onChartCreated(ChartWindow window, IndicatorConfig config);
        void onIndicatorApplied(ChartWindow window, String indicatorName, Object[] params);
        void onChartsCreated(List<ChartWindow> windows);
    }

    /**
     * Immutable and shared by every instance; getDefaultConfigs hands out copies of this list.
     */
    private static final List<IndicatorConfig> defaultConfigs = List.of(
        new IndicatorConfig("XAUUSD", "H1", "Moving Average", 20, "SMA", "Close"),
        new IndicatorConfig("USDCHF", "H1", "RSI", 14, 70, 30),
        new IndicatorConfig("XAGUSD", "H1", "Stochastic", 14, 3, 3, 80, 20)
    );

    /**
     * Stays null until setListener is called, so every notification below checks for null first.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Create default presets for XAUUSD, XAGUSD, USDCHF on H1.
     * The caller is responsible for applying chart indicators if needed.
     */
    public List<ChartWindow> createDefaultPresets(ChartWindowManager windowManager) {
        List<ChartWindow> created = new ArrayList<>();
        for (IndicatorConfig cfg : defaultConfigs) {
            ChartWindow win = windowManager.createWindow(cfg.symbol, cfg.timeframe);
            created.add(win);
            if (listener != null) listener.onChartCreated(win, cfg);
            // Configs with a null indicatorName, such as those built by createPreset, get a window
            // but no onIndicatorApplied call.
            if (cfg.indicatorName != null && listener != null) {
                listener.onIndicatorApplied(win, cfg.indicatorName, cfg.params);
            }
        }
        // The defaults are always tiled, whatever their count.
        windowManager.tileWindows();
        if (listener != null) listener.onChartsCreated(created);
        return created;
    }

    /**
     * Create arbitrary preset set. If more than 2 charts, tileWindows() will be used.
     */
    public List<ChartWindow> createPresets(ChartWindowManager windowManager, List<IndicatorConfig> configs) {
        List<ChartWindow> created = new ArrayList<>();
        for (IndicatorConfig cfg : configs) {
            ChartWindow win = windowManager.createWindow(cfg.symbol, cfg.timeframe);
            created.add(win);
            if (listener != null) listener.onChartCreated(win, cfg);
            if (cfg.indicatorName != null && listener != null) {
                listener.onIndicatorApplied(win, cfg.indicatorName, cfg.params);
            }
        }
        // Layout runs after the loop so it sees every new window; for example, 1 or 2 configs give
        // side by side and 3 give tiles. An empty list creates nothing but still calls
        // arrangeSideBySide and reports an empty list.
        if (configs.size() <= 2) {
            windowManager.arrangeSideBySide();
        } else {
            windowManager.tileWindows();
        }
        if (listener != null) listener.onChartsCreated(created);
        return created;
    }

    public static List<IndicatorConfig> getDefaultConfigs() {
        // The copy is mutable, but its IndicatorConfig objects and their params arrays are the
        // same ones held in defaultConfigs.
        return new ArrayList<>(defaultConfigs);
    }

    /**
     * Convenience helper to create a single chart window for given symbol/timeframe.
     * No indicator attached by default.
     */
    public ChartWindow createPreset(ChartWindowManager windowManager, String symbol, String timeframe) {
        ChartWindow win = windowManager.createWindow(symbol, timeframe);
        // The null indicatorName marks this as a bare chart, and params becomes an empty array.
        IndicatorConfig cfg = new IndicatorConfig(symbol, timeframe, null);
        if (listener != null) listener.onChartCreated(win, cfg);
        return win;
    }

    /**
     * Create a single chart window and apply an indicator with params.
     */
    public ChartWindow createPresetWithParams(ChartWindowManager windowManager,
                                              String symbol,
                                              String timeframe,
                                              String indicatorName,
                                              Object... params) {
        ChartWindow win = windowManager.createWindow(symbol, timeframe);
        IndicatorConfig cfg = new IndicatorConfig(symbol, timeframe, indicatorName, params);
        // Both callbacks share one null check on the listener; no layout call is made for this
        // single window.
        if (listener != null) {
            listener.onChartCreated(win, cfg);
            listener.onIndicatorApplied(win, indicatorName, params);
        }
        return win;
    }

    // Convenience quick actions
    public List<ChartWindow> createUsdChfMovingAverage(ChartWindowManager windowManager) {
        // One config, so createPresets arranges side by side.
        return createPresets(windowManager, List.of(
            new IndicatorConfig("USDCHF", "H1", "Moving Average", 20, "SMA", "Close")
        ));
    }

    public List<ChartWindow> createBollingerSet(ChartWindowManager windowManager) {
        // Two configs, which still falls under the side-by-side branch.
        return createPresets(windowManager, List.of(
            new IndicatorConfig("XAUUSD", "H1", "Bollinger Bands", 20, 2.0),
            new IndicatorConfig("XAGUSD", "H1", "Bollinger Bands", 20, 2.0)
        ));
    }

    public List<ChartWindow> createMacdSet(ChartWindowManager windowManager) {
        return createPresets(windowManager, List.of(
            new IndicatorConfig("XAUUSD", "H1", "MACD", 12, 26, 9)
        ));
    }

    public List<ChartWindow> createStochasticSet(ChartWindowManager windowManager) {
        // Three configs, so createPresets tiles the windows.
        return createPresets(windowManager, List.of(
            new IndicatorConfig("XAUUSD", "H1", "Stochastic", 14, 3, 3, 80, 20),
            new IndicatorConfig("USDCHF", "H1", "Stochastic", 14, 3, 3, 80, 20),
            new IndicatorConfig("XAGUSD", "H1", "Stochastic", 14, 3, 3, 80, 20)
        ));
    }

    public List<ChartWindow> createIchimokuSet(ChartWindowManager windowManager) {
        // Three configs, tiled like the stochastic set.
        return createPresets(windowManager, List.of(
            new IndicatorConfig("XAUUSD", "H1", "Ichimoku", 9, 26, 52),
            new IndicatorConfig("USDCHF", "H1", "Ichimoku", 9, 26, 52),
            new IndicatorConfig("XAGUSD", "H1", "Ichimoku", 9, 26, 52)
        ));
    }
}
