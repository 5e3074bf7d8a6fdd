package com.zalronix.bsl;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.sound.JournalManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Indicator Engine for custom .bsl and .bsi indicators.
 * 
 * Features:
 * - Find indicator files in multiple directories
 * - Calculate indicator values (buffers)
 * - Collect chart objects (labels, arrows, lines, etc.)
 * - Cache results and check for recalculation (NEW TICK check)
 * 
 * Directory Structure:
 * - Trading indicators: %APPDATA%/BSTrader/Trading/Indicators/
 * - Standalone indicators: %APPDATA%/BSTrader/BSL/Indicators/
 * - Also searched: ~/BSL/Indicators/
 */
public class BSLIndicatorEngine {
    
    // Path for indicators tied to trading
    private static final String TRADING_ROOT = System.getProperty("user.home") + "/AppData/Roaming/BSTrader/Trading";
    /**
     * Paths are built from user.home with forward slashes and do not depend on the APPDATA
     * variable.
     */
    private static final String TRADING_INDICATORS_DIR = TRADING_ROOT + "/Indicators";
    
    // Path for standalone indicator launcher
    private static final String BSL_ROOT = System.getProperty("user.home") + "/AppData/Roaming/BSTrader/BSL";
    private static final String BSL_INDICATORS_DIR = BSL_ROOT + "/Indicators";
    
    /** Attached indicators: chartKey -> list of IndicatorInstance */
    private Map<String, List<IndicatorInstance>> chartIndicators = new ConcurrentHashMap<>();
    
    /** Singleton instance */
    private static BSLIndicatorEngine instance;
    
    /**
     * Indicator Instance
     */
    public static class IndicatorInstance {
        public String indicatorId;
        public String indicatorName;
        public String chartKey;
        public com.zalronix.bsl.runtime.IndicatorRuntime runtime;
        public com.zalronix.bsl.indicator.IndicatorBuffers context;
        public Map<String, Object> parameters = new LinkedHashMap<>();
        public boolean initialized = false;
        
        // Results from calculation
        public List<ChartObjectResult> chartObjects = new ArrayList<>();
        public List<BufferResult> buffers = new ArrayList<>();
    }
    
    /**
     * Chart Object Result - prepared for rendering
     */
    public static class ChartObjectResult {
        public String name;
        public String type;
        public java.time.LocalDateTime time1;
        public java.time.LocalDateTime time2;
        public double price1;
        public double price2;
        public String color;
        public int style;
        public int width;
        public boolean back;
        public boolean fill;
        public String text;
        public String fontName;
        public int fontSize;
        public int corner;
        public int xDistance;
        public int yDistance;
    }
    
    /**
     * Buffer Result - indicator buffer data
     */
    public static class BufferResult {
        public int index;
        public double[] values;
        public int drawType;
        public String color;
        /** Raw buffer color value from the runtime (0xRRGGBB); -1 until assigned. */
        public int colorRaw = -1;
        public int style;
        public int width;
        public String label;
        /** Arrow glyph code of the buffer. */
        public int arrowCode;
    }
    
    /**
     * Get singleton instance
     */
    public static synchronized BSLIndicatorEngine getInstance() {
        // The engine is created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new BSLIndicatorEngine();
        }
        return instance;
    }
    
    /**
     * Private constructor - creates indicator directories
     */
    private BSLIndicatorEngine() {
        // If directory creation fails, the error is only logged. findIndicatorFile skips
        // directories that do not exist.
        try {
            Files.createDirectories(Paths.get(TRADING_INDICATORS_DIR));
            Files.createDirectories(Paths.get(BSL_INDICATORS_DIR));
        } catch (Exception e) {
            System.err.println("⚠️ Failed to create indicators directory: " + e.getMessage());
        }
    }

    // ==================== Owner-scoped chart keys ====================
    // A non-empty owner prefixes the chart key, so the same (symbol, timeframe)
    // under two owners never shares indicator state. owner=null keeps the flat
    // "symbol_timeframe" key.
    private static String buildChartKey(String owner, String symbol, int timeframe) {
        // Example: owner null or "" with EURUSD and 60 gives "EURUSD_60". Owner "A" gives
        // "A|EURUSD_60". Lookups must use the same owner that was used to attach.
        return (owner == null || owner.isEmpty())
                ? symbol + "_" + timeframe
                : owner + "|" + symbol + "_" + timeframe;
    }

    /**
     * Attach indicator to chart
     * 
     * @param indicatorName Indicator name without .bsl extension
     * @param symbol Chart symbol (e.g., "EURUSD")
     * @param timeframe Chart timeframe in minutes
     * @param parameters Input parameters (can be null)
     * @return IndicatorInstance or null if failed
     */
    public IndicatorInstance attachIndicator(String indicatorName, String symbol, int timeframe, Map<String, Object> parameters) {
        // Null owner = flat key.
        return attachIndicator(null, indicatorName, symbol, timeframe, parameters);
    }

    /**
     * Owner-scoped attach: the indicator instance lives on the chart
     * keyed by owner|symbol_timeframe, so each owner holds its indicators independently.
     */
    public IndicatorInstance attachIndicator(String owner, String indicatorName, String symbol,
                                              int timeframe, Map<String, Object> parameters) {
        // Find indicator file
        File indicatorFile = findIndicatorFile(indicatorName);
        if (indicatorFile == null) {
            System.err.println("❌ Indicator not found: " + indicatorName);
            return null;
        }
        
        String chartKey = buildChartKey(owner, symbol, timeframe);
        
        // Create instance
        IndicatorInstance instance = new IndicatorInstance();
        // The id is the first 8 characters of a random UUID. It is not checked against the ids
        // already attached.
        instance.indicatorId = UUID.randomUUID().toString().substring(0, 8);
        instance.indicatorName = indicatorName;
        instance.chartKey = chartKey;
        // The caller's map is stored as is, not copied. Entries put into it later are applied at
        // the next applyIndicatorParameters call.
        instance.parameters = parameters != null ? parameters : new LinkedHashMap<>();
        
        // Create runtime
        instance.runtime = new com.zalronix.bsl.runtime.IndicatorRuntime(indicatorFile, symbol, timeframe);
        // Attach the buffer context to the indicator runtime.
        instance.context = new com.zalronix.bsl.indicator.IndicatorBuffers();
        // The context must be set before any calculation. collectResults prefers its buffers over
        // the runtime's own.
        instance.runtime.setIndicatorContext(instance.context);
        
        // Set custom parameters
        for (Map.Entry<String, Object> e : instance.parameters.entrySet()) {
            instance.runtime.setInput(e.getKey(), e.getValue());
        }
        
        // Register
        chartIndicators.computeIfAbsent(chartKey, k -> new CopyOnWriteArrayList<>()).add(instance);
        
        System.out.println("✅ Indicator attached: " + indicatorName + " to " + chartKey + " [" + instance.indicatorId + "]");
        JournalManager.getInstance().logInfo("INDICATOR",
            symbol + ": Custom indicator '" + indicatorName + "' loaded [" + instance.indicatorId + "]");
        
        return instance;
    }
    
    /**
     * Detach indicator from chart by chartKey
     */
    public void detachIndicator(String chartKey, String indicatorId) {
        // An unknown chartKey does nothing. With a known key, the detach is logged even if no id
        // matched.
        List<IndicatorInstance> indicators = chartIndicators.get(chartKey);
        if (indicators != null) {
            // Removing from the copy-on-write list does not disturb a calculateIndicators loop
            // that is already iterating.
            indicators.removeIf(inst -> inst.indicatorId.equals(indicatorId));
            System.out.println("🗑️ Indicator detached: " + indicatorId);
            JournalManager.getInstance().logInfo("INDICATOR", "Custom indicator detached: " + indicatorId);
        }
    }

    /** Owner-scoped detach: removes the indicator from this owner's chart only. */
    public void detachIndicator(String owner, String symbol, int timeframe, String indicatorId) {
        detachIndicator(buildChartKey(owner, symbol, timeframe), indicatorId);
    }
    
    // Cache für Change-Detection
    private Map<String, Long> lastCalculationTime = new ConcurrentHashMap<>();
    private Map<String, Integer> lastCandleCount = new ConcurrentHashMap<>();
    private Map<String, Double> lastBid = new ConcurrentHashMap<>();
    /**
     * At most one unforced recalculation per chart in this window, unless the candle count or bid
     * changes.
     */
    private static final long CALCULATION_INTERVAL_MS = 250;
    
    /**
     * Calculate indicators for chart.
     * Convenience overload with null owner (flat key).
     */
    public void calculateIndicators(String symbol, int timeframe, List<OhlcData> candles, double bid, double ask) {
        calculateIndicators(null, symbol, timeframe, candles, bid, ask);
    }

    /**
     * Calculate indicators for a chart identified by the owner scope.
     *
     * Returns immediately if calculation is not needed.
     */
    public void calculateIndicators(String owner, String symbol, int timeframe, List<OhlcData> candles, double bid, double ask) {
        String chartKey = buildChartKey(owner, symbol, timeframe);
        List<IndicatorInstance> indicators = chartIndicators.get(chartKey);
        // Charts without indicators never create cache entries.
        if (indicators == null || indicators.isEmpty()) return;
        
        // ═══════════════════════════════════════════════════════════
        // FAST CHECK: Skip if nothing changed
        // ═══════════════════════════════════════════════════════════
        long now = System.currentTimeMillis();
        Long lastTime = lastCalculationTime.get(chartKey);
        Integer lastCount = lastCandleCount.get(chartKey);
        Double lastBidValue = lastBid.get(chartKey);
        
        boolean needsCalculation = false;
        
        // Checks are made in order: first run, interval elapsed, candle count changed, bid moved
        // by more than 1e-6. Example: last run at t=1000, same count and bid. At t=1200 the call
        // is skipped; at t=1251 it recalculates.
        if (lastTime == null || lastCount == null) {
            needsCalculation = true;  // Erste Berechnung
        } else if (now - lastTime > CALCULATION_INTERVAL_MS) {
            needsCalculation = true;  // Timer abgelaufen
        } else if (lastCount != candles.size()) {
            needsCalculation = true;  // Neue Candle
        } else if (lastBidValue != null && Math.abs(lastBidValue - bid) > 0.000001) {
            needsCalculation = true;  // Bid hat sich geändert
        }
        
        if (!needsCalculation) {
            return;  // Skip! Indicators sind noch aktuell.
        }
        
        // Update cache
        lastCalculationTime.put(chartKey, now);
        // The cache is updated before calculating. An indicator that throws is not retried until
        // the next trigger.
        lastCandleCount.put(chartKey, candles.size());
        lastBid.put(chartKey, bid);
        
        // ═══════════════════════════════════════════════════════════
        // SLOW PATH: Calculate indicators (nur bei Änderungen)
        // ═══════════════════════════════════════════════════════════
        for (IndicatorInstance instance : indicators) {
            try {
                // Each indicator has its own try block, so one failure does not stop the others on
                // the same chart.
                calculateSingleIndicator(instance, candles, bid, ask);
            } catch (Exception e) {
                System.err.println("⚠️ Error calculating indicator " + instance.indicatorName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Erzwingt Neuberechnung (z.B. nach Parameter-Änderung).
     * Convenience overload with null owner (flat key).
     */
    public void forceRecalculate(String symbol, int timeframe) {
        forceRecalculate(null, symbol, timeframe);
    }

    /** Forces recalculation for a named owner scope. */
    public void forceRecalculate(String owner, String symbol, int timeframe) {
        String chartKey = buildChartKey(owner, symbol, timeframe);
        // Clearing the entries makes the next calculateIndicators call take the first-run branch.
        // initialized is untouched, so runInit is not repeated.
        lastCalculationTime.remove(chartKey);
        lastCandleCount.remove(chartKey);
        lastBid.remove(chartKey);
    }
    
    /**
     * Get indicators for chart.
     * Convenience overload with null owner (flat key).
     */
    public List<IndicatorInstance> getIndicators(String symbol, int timeframe) {
        return getIndicators(null, symbol, timeframe);
    }

    /** Returns the indicators attached to the owner-scoped chart. */
    public List<IndicatorInstance> getIndicators(String owner, String symbol, int timeframe) {
        String chartKey = buildChartKey(owner, symbol, timeframe);
        // Returns the live registered list, or an immutable empty list when the chart has no
        // entry. Adding to the empty list throws.
        return chartIndicators.getOrDefault(chartKey, Collections.emptyList());
    }
    
    /**
     * Get indicator by ID
     */
    public IndicatorInstance getIndicator(String indicatorId) {
        // Searches every chart and returns the first match. Ids are only 8 characters long.
        for (List<IndicatorInstance> list : chartIndicators.values()) {
            for (IndicatorInstance inst : list) {
                if (inst.indicatorId.equals(indicatorId)) {
                    return inst;
                }
            }
        }
        return null;
    }
    
    /**
     * Calculate single indicator
     */
    private void calculateSingleIndicator(IndicatorInstance instance, List<OhlcData> candles, double bid, double ask) {
        com.zalronix.bsl.runtime.IndicatorRuntime runtime = instance.runtime;
        
        // Set current data
        runtime.setCandles(candles);
        runtime.setQuote(bid, ask);
        
        // Run init (once)
        if (!instance.initialized) {
            // Apply custom parameters before init
            applyIndicatorParameters(instance);
            // Parameters are applied on both sides of runInit. Because of this, the caller's
            // values are the last ones set before runStart.
            runtime.runInit();
            
            // Re-apply parameters after init()
            applyIndicatorParameters(instance);
            
            // This is set only after runInit returns. If init throws, it is attempted again on the
            // next calculation.
            instance.initialized = true;
        }
        
        // Run start (every calculation)
        runtime.runStart();
        
        // Collect results
        collectResults(instance);
    }
    
    /**
     * Apply custom indicator parameters to the runtime
     */
    private void applyIndicatorParameters(IndicatorInstance instance) {
        if (instance.parameters == null || instance.parameters.isEmpty()) {
            return;
        }
        
        com.zalronix.bsl.runtime.IndicatorRuntime runtime = instance.runtime;
        
        for (Map.Entry<String, Object> e : instance.parameters.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            runtime.setInput(name, value);
        }
    }
    
    /**
     * Collect results from runtime into IndicatorInstance
     */
    private void collectResults(IndicatorInstance instance) {
        com.zalronix.bsl.runtime.IndicatorRuntime runtime = instance.runtime;
        
        // Collect chart objects
        List<ChartObjectResult> chartObjects = new ArrayList<>();
        for (com.zalronix.bsl.runtime.IndicatorRuntime.ChartObject obj : runtime.getChartObjects().values()) {
            ChartObjectResult result = new ChartObjectResult();
            result.name = obj.name;
            // Unknown type codes become "UNKNOWN" and are judged by the default rule in
            // isObjectValid.
            result.type = getObjectTypeName(obj.objectType);
            // A time of 0 or less counts as unset and becomes null. isObjectValid relies on that
            // null.
            result.time1 = obj.time1 > 0 ? com.zalronix.bsl.util.TimeUtil.toLocalDateTime(obj.time1) : null;
            result.time2 = obj.time2 > 0 ? com.zalronix.bsl.util.TimeUtil.toLocalDateTime(obj.time2) : null;
            result.price1 = obj.price1;
            result.price2 = obj.price2;
            result.color = com.zalronix.bsl.util.ColorCodec.toHex(obj.color);
            result.style = obj.style;
            result.width = obj.width;
            result.back = obj.back;
            result.fill = obj.fill;
            result.text = obj.text;
            result.fontName = obj.fontName;
            result.fontSize = obj.fontSize;
            result.corner = obj.corner;
            result.xDistance = obj.xDistance;
            result.yDistance = obj.yDistance;
            
            // Only add valid objects
            if (isObjectValid(result)) {
                chartObjects.add(result);
            }
        }
        
        // Collect buffers: from the indicator context when present,
        // otherwise from the runtime's own buffers.
        List<BufferResult> buffers = new ArrayList<>();
        com.zalronix.bsl.indicator.SeriesData ctxBuffers =
                instance.context != null ? instance.context.getSeries() : null;
        // The buffer count and values come from the context when one exists. Draw type, width,
        // arrow code and color always come from the runtime arrays at the same index.
        int usedBuffers = ctxBuffers != null ? ctxBuffers.getRowCount() : runtime.getUsedBuffers();
        for (int i = 0; i < usedBuffers; i++) {
            double[] values = ctxBuffers != null ? ctxBuffers.getRow(i)
                    : runtime.getBuffers()[i];
            // Null or empty buffers are skipped. br.index keeps the original slot, so indices in
            // the result can have gaps.
            if (values != null && values.length > 0) {
                BufferResult br = new BufferResult();
                br.index = i;
                br.values = values;
                br.drawType = runtime.getBufferDrawTypes()[i];
                br.width = runtime.getBufferWidths()[i];
                // Arrow glyph code of the buffer.
                br.arrowCode = runtime.getBufferArrowCodes()[i];
                // Color as hex string plus the raw value.
                int clr = runtime.getBufferColors()[i];
                br.color = com.zalronix.bsl.util.ColorCodec.toHex(clr);
                 br.colorRaw = clr;
     buffers.add(br);
            }
        }
        
        // Update instance
        instance.chartObjects = chartObjects;
        // Both lists are replaced, not modified in place. A reader holding the previous lists
        // still sees a complete earlier result.
        instance.buffers = buffers;
    }
    
    /**
     * Convert object type to name
     */
    private String getObjectTypeName(int type) {
        // Only these type codes have names; every other code maps to "UNKNOWN".
        switch (type) {
            case 0: return "VLINE";
            case 1: return "HLINE";
            case 2: return "TREND";
            case 18: return "RECTANGLE";
            case 23: return "TEXT";
            case 24: return "ARROW";
            case 25: return "LABEL";
            default: return "UNKNOWN";
        }
    }
    
    /**
     * Check if object is valid for rendering
     */
    private boolean isObjectValid(ChartObjectResult obj) {
        // A price of exactly 0 is treated as unset. An HLINE or ARROW at price 0 is therefore
        // dropped.
        switch (obj.type) {
            case "TEXT":
                return obj.time1 != null || (obj.text != null && !obj.text.isEmpty());
            case "LABEL":
                return obj.text != null && !obj.text.isEmpty();
            case "HLINE":
                return obj.price1 != 0;
            case "VLINE":
                return obj.time1 != null;
            case "RECTANGLE":
            case "TREND":
                return obj.time1 != null && obj.time2 != null;
            case "ARROW":
                return obj.time1 != null && obj.price1 != 0;
            default:
                return obj.time1 != null || obj.price1 != 0;
        }
    }
    
    /**
     * Find indicator file in all possible directories
     * Searches in order:
     * 1. Trading indicators directory (%APPDATA%/BSTrader/Trading/Indicators)
     * 2. BSL indicators directory (%APPDATA%/BSTrader/BSL/Indicators)
     * 3. ~/BSL/Indicators
     * 4. ~/AppData/Roaming/BSTrader/BSL/Indicators
     */
    private File findIndicatorFile(String name) {
        // Suche in allen Indikator-Verzeichnissen
        String[] searchDirs = {
            TRADING_INDICATORS_DIR,
            BSL_INDICATORS_DIR,
            System.getProperty("user.home") + "/BSL/Indicators",
            System.getProperty("user.home") + "/AppData/Roaming/BSTrader/BSL/Indicators"
        };
        
        String[] extensions = {".bsl", ".bsi"};
        
        for (String dir : searchDirs) {
            // Directories are searched in order and the first match wins. Within a directory,
            // exact root file names (.bsl before .bsi) are tried before the recursive walk.
            if (new File(dir).exists()) {
                // Direkt im Root suchen
                for (String ext : extensions) {
                    File file = new File(dir, name + ext);
                    if (file.exists()) {
                        System.out.println("   📂 Found indicator: " + file.getAbsolutePath());
                        return file;
                    }
                }
                
                // In Unterordnern suchen
                try (java.util.stream.Stream<Path> walk = Files.walk(Paths.get(dir))) {
                    // The walk compares names case-insensitively after stripping a lowercase .bsl
                    // or .bsi. The file found depends on walk order.
                    Optional<Path> found = walk
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().replaceAll("\\.(bsl|bsi)$", "").equalsIgnoreCase(name))
                        .findFirst();
                    
                    if (found.isPresent()) {
                        System.out.println("   📂 Found indicator: " + found.get());
                        return found.get().toFile();
                    }
                } catch (Exception e) {
                    System.err.println("⚠️ Error searching indicators in " + dir + ": " + e.getMessage());
                }
            }
        }
        
        System.err.println("   ❌ Indicator file not found: " + name);
        return null;
    }
    
    /**
     * List available indicators (searches all indicator directories)
     */
    public List<String> getAvailableIndicators() {
        List<String> indicators = new ArrayList<>();
        
        // Suche in allen Indikator-Verzeichnissen
        String[] searchDirs = {
            TRADING_INDICATORS_DIR,
            BSL_INDICATORS_DIR
        };
        
        for (String dir : searchDirs) {
            try {
                Path indicatorsPath = Paths.get(dir);
                if (Files.exists(indicatorsPath)) {
                    // Both directories are walked recursively. The same name found in several
                    // places is listed once.
                    Files.walk(indicatorsPath)
                        .filter(Files::isRegularFile)
                        .filter(p -> {
                            String name = p.toString().toLowerCase();
                            return name.endsWith(".bsl") || name.endsWith(".bsi");
                        })
                        .forEach(p -> {
                            String name = p.getFileName().toString()
                                .replaceAll("\\.(bsl|bsi)$", "");
                            // The first occurrence keeps the name, and later duplicates are
                            // dropped.
                            if (!indicators.contains(name)) {
                                indicators.add(name);
                            }
                        });
                }
            } catch (Exception e) {
                System.err.println("⚠️ Error listing indicators in " + dir + ": " + e.getMessage());
            }
        }
        
        // This is natural String order, so uppercase names sort before lowercase ones.
        Collections.sort(indicators);
        return indicators;
    }
}
