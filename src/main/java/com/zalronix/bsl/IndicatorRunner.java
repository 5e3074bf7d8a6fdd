/*
 * Keeps one shared registry of indicator scripts (.bsl or .bsi files) attached to charts, runs
 * them when bars update and turns their output into drawable chart objects and buffer series.
 * attach looks up the script file, builds an IndicatorRuntime that is wired to its own
 * IndicatorBuffers, and stores it in a list under a key built from an optional prefix, the chart
 * name and the timeframe. calculate uses that same key to find the list, applies a throttle stored
 * in three maps that use the same keys, and then runs each runtime. The first run does init and
 * every run does start, followed by collection of results. Calculation, detach and reinitialize
 * all synchronize on the runtime object, so init, deinit and start for one indicator do not
 * interleave.
 */
package com.zalronix.bsl;

import com.zalronix.sound.JournalManager;
import com.zalronix.bsl.indicator.IndicatorBuffers;
import com.zalronix.bsl.indicator.SeriesData;
import com.zalronix.bsl.runtime.IndicatorRuntime;
import com.zalronix.bsl.util.ColorCodec;
import com.zalronix.bsl.util.TimeUtil;
import com.zalronix.chart.data.OhlcData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IndicatorRunner - Gestore indicatori BSL
 *
 * Attacca indicatori BSL/BSI ai grafici (per key chart/TF, con prefisso
 * opzionale), ne esegue il calcolo e raccoglie oggetti e buffer da disegnare.
 */
public class IndicatorRunner {
    
    /**
     * Every directory path is built from the user.home system property when the class loads; the
     * constructor creates the two Indicators folders.
     */
    private static final String TRADING_DIR =
        System.getProperty("user.home") + "/AppData/Roaming/BSTrader/Trading";
    private static final String INDICATORS_DIR =
        TRADING_DIR + "/Indicators";
    private static final String BSL_DIR = 
        System.getProperty("user.home") + "/AppData/Roaming/BSTrader/BSL";
    private static final String BSL_INDICATORS_DIR = BSL_DIR + "/Indicators";
    
    // Indicatori attaccati per key (buildKey(prefix, chartName, tf)).
    private Map<String, List<AttachedIndicator>> attachedIndicators = new ConcurrentHashMap<>();
    
    /**
     * Created lazily by the synchronized getInstance, so the instance is only read and written
     * while holding the class lock.
     */
    private static IndicatorRunner instance;

    // Costruttore della key: "prefisso|NOME_tf", oppure "NOME_tf" senza prefisso.
    private static String buildKey(String indicatorPrefix, String chartName, int timeframe) {
        // For example, buildKey(null, "EURUSD", 60) gives "EURUSD_60" and buildKey("src",
        // "EURUSD", 60) gives "src|EURUSD_60"; an empty prefix is treated the same as null.
        String base = chartName + "_" + timeframe;
        return (indicatorPrefix == null || indicatorPrefix.isEmpty()) ? base : indicatorPrefix + "|" + base;
    }
    
    /**
     * Mutable state for one attachment; collectResults replaces chartObjects and buffers with new
     * lists on each run instead of appending to them.
     */
    public static class AttachedIndicator {
        public String id;
        public String indicatorName;
        public String key;  // Chart_TF key
        public IndicatorRuntime indicator;
        // Contesto dei buffer dell'indicatore, collegato al runtime.
        public IndicatorBuffers context;
        /**
         * attach stores the caller's map by reference, so later changes the caller makes are
         * pushed by applyInputs; reinitialize swaps in a private copy.
         */
        public Map<String, Object> inputs = new LinkedHashMap<>();
        /**
         * Stays false until the first runCalculation has run init; reinitialize sets it to true
         * itself so that init is not repeated.
         */
        public boolean initialized = false;

        // Results
        public List<ChartObjectData> chartObjects = new ArrayList<>();
        public List<BufferSeries> buffers = new ArrayList<>();
    }
    
    /**
     * Chart object emesso da un indicatore.
     * Campi derivati direttamente da IndicatorRuntime.ChartObject.
     */
    public static class ChartObjectData {
        /**
         * Filled only in collectResults, and some fields are remapped from runtime fields with
         * other names: selectable takes back, locked takes fill, tooltip takes fontName, and the
         * anchors and zOrder take corner, xDistance and yDistance.
         */
        public String name;
        public String type;                // "TEXT", "TREND", "RECTANGLE", ...
        public LocalDateTime startTime;
        /**
         * Null when the runtime's time2 is 0 or negative; isRenderable relies on that null.
         */
        public LocalDateTime endTime;
        public double price;               // price1
        public double price2;              // price2
        public String color;               // hex
        public int lineStyle;
        public int width;
        public boolean selectable;
        public boolean locked;
        public String text;
        public String tooltip;
        public int fontSize;
        // Dati grezzi
        public int anchorX;
        public int anchorY;
        public int zOrder;
    }
    
    /**
     * values holds the array that the series row or runtime buffer returned; nothing in this class
     * copies it.
     */
    public static class BufferSeries {
        public int index;
        public double[] values;
        public int drawType;
        public String color;
        /**
         * Stays at -1 only if the series was never produced by collectResults, which always
         * overwrites it.
         */
        public int colorValue = -1;     // ARGB grezzo da IndicatorRuntime.getBufferColors()[idx]
        public int lineStyle;
        public int width;
        public String label;
        public int arrowCode;
    }
    
    /**
     * The synchronized method guards the lazy creation, so concurrent first callers all get one
     * instance.
     */
    public static synchronized IndicatorRunner getInstance() {
        if (instance == null) {
            instance = new IndicatorRunner();
        }
        return instance;
    }
    
    /**
     * A directory failure is only logged, so the singleton is still created and lookup skips any
     * folder that is missing.
     */
    private IndicatorRunner() {
        try {
            Files.createDirectories(Paths.get(INDICATORS_DIR));
            Files.createDirectories(Paths.get(BSL_INDICATORS_DIR));
        } catch (Exception e) {
            System.err.println("⚠️ Failed to create indicators directory: " + e.getMessage());
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // ATTACH / DETACH
    // ═══════════════════════════════════════════════════════════════════════

    /** Attacca senza prefisso. */
    public AttachedIndicator attach(String indicatorName, String chartName, int timeframe, Map<String, Object> inputs) {
        // Passes a null prefix, so the key has the plain "NAME_tf" form.
        return attach(null, indicatorName, chartName, timeframe, inputs);
    }

    /**
     * Attacca un indicatore a un grafico.
     * @param indicatorPrefix prefisso della key (null senza prefisso)
     * @return AttachedIndicator object o null se indicatore non trovato
     */
    public AttachedIndicator attach(String indicatorPrefix, String indicatorName, String chartName, int timeframe, Map<String, Object> inputs) {
        // Returns before any state is created, so a failed lookup leaves the registry unchanged.
        File indicatorFile = findIndicatorFile(indicatorName);
        if (indicatorFile == null) {
            System.err.println("❌ Indicator not found: " + indicatorName);
            return null;
        }

        String key = buildKey(indicatorPrefix, chartName, timeframe);

        AttachedIndicator attached = new AttachedIndicator();
        // The id is the first 8 characters of a random UUID; detach and findById match on it
        // exactly.
        attached.id = UUID.randomUUID().toString().substring(0, 8);
        attached.indicatorName = indicatorName;
        attached.key = key;
        attached.inputs = inputs != null ? inputs : new LinkedHashMap<>();

        // The runtime receives its buffer context before any input is set; inputs are set again
        // around init on the first calculation.
        attached.indicator = new IndicatorRuntime(indicatorFile, chartName, timeframe);
        attached.context = new IndicatorBuffers();
        attached.indicator.setIndicatorContext(attached.context);
        for (Map.Entry<String, Object> entry : attached.inputs.entrySet()) {
            attached.indicator.setInput(entry.getKey(), entry.getValue());
        }

        // A CopyOnWriteArrayList lets calculate iterate over a snapshot while attach or detach
        // changes the list.
        attachedIndicators.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(attached);

        System.out.println("✅ Indicator attached: " + indicatorName + " to " + key + " [" + attached.id + "]");
        JournalManager.getInstance().logInfo("INDICATOR", chartName + ": Custom indicator '" + indicatorName + "' loaded [" + attached.id + "]");
        return attached;
    }
    
    /**
     * Runs deinit under the runtime lock for every entry with the id, then removes all of them; an
     * unknown key does nothing and logs nothing, and the key's throttle state is kept.
     */
    public void detach(String key, String id) {
        List<AttachedIndicator> list = attachedIndicators.get(key);
        if (list != null) {
            for (AttachedIndicator ai : list) {
                if (ai.id.equals(id) && ai.indicator != null) {
                    synchronized (ai.indicator) {
                        try { ai.indicator.runDeinit(); }
                        catch (Exception ex) {
                            System.err.println("⚠️ deinit error on detach " + ai.indicatorName + ": " + ex.getMessage());
                        }
                    }
                }
            }
            // Removal also drops entries with a null runtime, which the deinit loop skipped.
            list.removeIf(a -> a.id.equals(id));
            System.out.println("🗑️ Indicator detached: " + id);
            JournalManager.getInstance().logInfo("INDICATOR", "Custom indicator detached: " + id);
        }
    }

    public void detach(String indicatorPrefix, String chartName, int timeframe, String id) {
        detach(buildKey(indicatorPrefix, chartName, timeframe), id);
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // CALCULATION
    // ═══════════════════════════════════════════════════════════════════════
    
    // Throttling: max calcolo ogni 250ms, oppure quando cambiano candele totali o prezzo
    private java.util.Map<String, Long> lastRunTimes = new ConcurrentHashMap<>();
    /**
     * All three throttle maps use the key from buildKey and are written together, so either all of
     * them hold a key or none do.
     */
    private java.util.Map<String, Integer> lastBarCounts = new ConcurrentHashMap<>();
    private java.util.Map<String, Double> lastPrices = new ConcurrentHashMap<>();
    private static final long THROTTLE_MILLIS = 250;
    
    /**
     * Callback when bars are updated: calculate all indicators attached to this chart/TF.
     */
    public void onBarsUpdated(String chartName, int timeframe, List<OhlcData> candles, double bid, double ask) {
        // Bar updates always use the unprefixed key; prefixed attachments run only through a
        // direct call to calculate.
        calculate(null, chartName, timeframe, candles, bid, ask);
    }
    
    /**
     * Run calculations for indicators on a specific Chart/TF.
     *
     * @param srcChartName prefisso della key (null senza prefisso)
     * @param chartName il grafico
     */
    public void calculate(String srcChartName, String chartName, int timeframe, List<OhlcData> candles, double bid, double ask) {
        String key = buildKey(srcChartName, chartName, timeframe);
        List<AttachedIndicator> list = attachedIndicators.get(key);
        // With nothing attached the method returns before reading or writing throttle state.
        if (list == null || list.isEmpty()) return;
        
        // Throttling: salta se siamo troppo vicini all'ultimo calcolo e ne' il
        // numero di candele ne' il prezzo sono cambiati
        long now = System.currentTimeMillis();
        Long lastRun = lastRunTimes.get(key);
        Integer lastCount = lastBarCounts.get(key);
        Double lastP = lastPrices.get(key);
        
        // For example, with the last run at 1000 ms, 500 bars and bid 1.1000, a call at 1200 ms
        // with the same count and bid is skipped, while a call at 1300 ms, or one with 501 bars,
        // runs; the first call for a key always runs.
        boolean shouldRun = false;
        if (lastRun != null && lastCount != null) {
            if (now - lastRun > THROTTLE_MILLIS) {
                shouldRun = true;
            } else if (lastCount != candles.size()) {
                shouldRun = true;
            } else if (lastP != null && Math.abs(lastP - bid) > 0.000001) {
                shouldRun = true;
            }
        } else {
            shouldRun = true;
        }
        
        if (!shouldRun) {
            return;
        }
        
        // The throttle state is recorded before the indicators run, so an indicator that throws
        // still counts as having run.
        lastRunTimes.put(key, now);
        lastBarCounts.put(key, candles.size());
        lastPrices.put(key, bid);
        
        for (AttachedIndicator attached : list) {
            try {
                // Each indicator has its own try block, so one failure does not stop the rest of
                // the list.
                runCalculation(attached, candles, bid, ask);
            } catch (Exception e) {
                System.err.println("⚠️ Error calculating indicator " + attached.indicatorName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Invalida la cache di throttling per un chart: il prossimo calculate
     * non verrà saltato.
     */
    public void invalidate(String chartName, int timeframe) {
        invalidate(null, chartName, timeframe);
    }

    public void invalidate(String indicatorPrefix, String chartName, int timeframe) {
        // Removing all three entries sends the next calculate into the branch that always runs.
        String key = buildKey(indicatorPrefix, chartName, timeframe);
        lastRunTimes.remove(key);
        lastBarCounts.remove(key);
        lastPrices.remove(key);
    }

    public List<AttachedIndicator> getIndicators(String chartName, int timeframe) {
        return getIndicators(null, chartName, timeframe);
    }

    public List<AttachedIndicator> getIndicators(String indicatorPrefix, String chartName, int timeframe) {
        String key = buildKey(indicatorPrefix, chartName, timeframe);
        // Returns the live stored list, or an immutable empty list when nothing is attached, so
        // callers should not try to add to the result.
        return attachedIndicators.getOrDefault(key, Collections.emptyList());
    }

    /** Cerca un AttachedIndicator per id su tutte le chart. */
    public AttachedIndicator findById(String id) {
        // Scans every key's list in map order and returns the first match, or null.
        for (List<AttachedIndicator> list : attachedIndicators.values()) {
            for (AttachedIndicator ai : list) {
                if (ai.id.equals(id)) return ai;
            }
        }
        return null;
    }
    
    private void runCalculation(AttachedIndicator attached,
                                List<OhlcData> candles,
                                double bid, double ask) {
        IndicatorRuntime ind = attached.indicator;
        // Tutto sotto il lock del runtime.
        synchronized (ind) {
            ind.setCandles(candles);
            ind.setQuote(bid, ask);

            if (!attached.initialized) {
                applyInputs(attached);
                ind.runInit();
                // Inputs are applied on both sides of init so that values reset by init are
                // restored before the first start.
                applyInputs(attached); // Re-apply after init (which may reset inputs)
                attached.initialized = true;
            }
            // start runs on every unthrottled update, and the results are collected right after it
            // while the lock is still held.
            ind.runStart();
            collectResults(attached);
        }
    }
    
    /**
     * Re-initializes an indicator with new inputs.
     * Esegue synchronized sull'IndicatorRuntime.
     */
    public void reinitialize(AttachedIndicator attached, Map<String, Object> newInputs, Runnable afterInit) {
        // This method neither runs start nor collects results, so the attachment keeps showing its
        // previous objects and buffers until the next calculate.
        if (attached == null || attached.indicator == null) return;

        IndicatorRuntime ind = attached.indicator;
        synchronized (ind) {
            // 1. Deinit
            try {
                ind.runDeinit();
            } catch (Exception e) {
                System.err.println("⚠️ deinit error on " + attached.indicatorName + ": " + e.getMessage());
            }
            // Clears the runtime's object map so that objects drawn with the old inputs are not
            // collected again.
            ind.getChartObjects().clear();

            // 2. Aggiorna gli input
            Map<String, Object> inputs = new java.util.LinkedHashMap<>();
            // A null newInputs gives an empty map, and then applyInputs does nothing, so the
            // runtime keeps whatever input values it already has.
            if (newInputs != null) inputs.putAll(newInputs);
            attached.inputs = inputs;
            applyInputs(attached);

            // 3. Re-init con i nuovi input
            ind.setPrevCalculated(0);
            try {
                ind.runInit();
            } catch (Exception e) {
                System.err.println("⚠️ init error on " + attached.indicatorName + ": " + e.getMessage());
            }

            // 4. Re-apply inputs dopo init (gli input possono essere resettati dal init)
            applyInputs(attached);
            // Set even when init threw, so runCalculation will not try init a second time.
            attached.initialized = true;

            // The callback runs while the runtime lock is still held, and its exceptions are only
            // logged.
            if (afterInit != null) {
                try { afterInit.run(); } catch (Exception e) {
                    System.err.println("⚠️ afterInit error on " + attached.indicatorName + ": " + e.getMessage());
                }
            }
        }

        System.out.println("✅ Indicator re-initialized with new inputs: " + attached.indicatorName + " [" + attached.id + "] " + attached.inputs);
    }

    private void applyInputs(AttachedIndicator attached) {
        // A null or empty map is a no-op.
        if (attached.inputs == null || attached.inputs.isEmpty()) return;
        for (Map.Entry<String, Object> entry : attached.inputs.entrySet()) {
            attached.indicator.setInput(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Called only from runCalculation while it holds the runtime lock; it builds new lists and
     * assigns them at the end.
     */
    private void collectResults(AttachedIndicator attached) {
        IndicatorRuntime ind = attached.indicator;

        List<ChartObjectData> objects = new ArrayList<>();
        List<BufferSeries> bufs = new ArrayList<>();

        for (IndicatorRuntime.ChartObject obj : ind.getChartObjects().values()) {
            ChartObjectData data = new ChartObjectData();
            data.name = obj.name;
            data.type = objectTypeName(obj.objectType);
            // A time of 0 or less becomes null, which drops the object in isRenderable when its
            // type needs that time.
            data.startTime = obj.time1 > 0 ? TimeUtil.toLocalDateTime(obj.time1) : null;
            data.endTime = obj.time2 > 0 ? TimeUtil.toLocalDateTime(obj.time2) : null;
            data.price = obj.price1;
            data.price2 = obj.price2;
            data.color = ColorCodec.toHex(obj.color);
            data.lineStyle = obj.style;
            data.width = obj.width;
            data.selectable = obj.back;
            data.locked = obj.fill;
            data.text = obj.text;
            data.tooltip = obj.fontName;  // usiamo fontName come tooltip
            data.fontSize = obj.fontSize;
            data.anchorX = obj.corner;
            data.anchorY = obj.xDistance;
            data.zOrder = obj.yDistance;
            if (isRenderable(data)) objects.add(data);
        }

        // Buffer: dalla serie del contesto se presente, altrimenti dai buffer del runtime.
        IndicatorBuffers ctx = attached.context;
        SeriesData series = ctx != null ? ctx.getSeries() : null;
        // The buffer count comes from the context's series rows when a series exists, or else from
        // the runtime's used-buffer count.
        int totalBufs = (series != null) ? series.getRowCount() : ind.getUsedBuffers();
        for (int b = 0; b < totalBufs; b++) {
            double[] data = series != null ? series.getRow(b) : ind.getBuffers()[b];
            // Null or empty rows are skipped but index keeps the original b, so the indices of the
            // result can have gaps, for example 0 and 2.
            if (data == null || data.length == 0) continue;
            BufferSeries bufferSeries = new BufferSeries();
            bufferSeries.index = b;
            bufferSeries.values = data;
            // The draw type, width, arrow code and color arrays are always read by the same b,
            // whichever source gave the values.
            bufferSeries.drawType = ind.getBufferDrawTypes()[b];
            bufferSeries.width = ind.getBufferWidths()[b];
            bufferSeries.arrowCode = ind.getBufferArrowCodes()[b];
            // The raw ARGB value is kept alongside its hex string.
            int surowyArgb = ind.getBufferColors()[b];
            bufferSeries.color = ColorCodec.toHex(surowyArgb);
            bufferSeries.colorValue = surowyArgb;
            bufs.add(bufferSeries);
        }

        // Both lists replace the previous results rather than adding to them.
        attached.chartObjects = objects;
        attached.buffers = bufs;
    }
    
    private String objectTypeName(int type) {
        // Codes not listed here become "UNKNOWN", which isRenderable handles in its default
        // branch.
        return switch (type) {
            case 0 -> "VLINE";
            case 1 -> "HLINE";
            case 2 -> "TREND";
            case 18 -> "RECTANGLE";
            case 23 -> "TEXT";
            case 24 -> "ARROW";
            case 25 -> "LABEL";
            default -> "UNKNOWN";
        };
    }

    /**
     * Filtra gli oggetti che non hanno punti renderizzabili sul grafico
     * (price=0, time=null).
     */
    private boolean isRenderable(ChartObjectData obj) {
        // For example, an HLINE at price 0 is dropped, a TREND with only a start time is dropped,
        // and a TEXT with no time but non-empty text is kept.
        return switch (obj.type) {
            case "TEXT" -> obj.startTime != null || (obj.text != null && !obj.text.isEmpty());
            case "LABEL" -> obj.text != null && !obj.text.isEmpty();
            case "HLINE" -> obj.price != 0.0;
            case "VLINE" -> obj.startTime != null;
            case "RECTANGLE", "TREND" -> obj.startTime != null && obj.endTime != null;
            case "ARROW" -> obj.startTime != null && obj.price != 0.0;
            default -> obj.startTime != null || obj.price != 0.0;
        };
    }
    
    // ═══════════════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════════════
    
    private File findIndicatorFile(String name) {
        // Cerca in tutte le dir di indicatori
        String[] dirs = {
            INDICATORS_DIR,
            BSL_INDICATORS_DIR,
            System.getProperty("user.home") + "/BSL/Indicators",
            System.getProperty("user.home") + "/AppData/Roaming/BSTrader/BSL/Indicators"
        };
        // The search order per directory is an exact root match with .bsl tried before .bsi, then
        // a recursive walk that matches the name without case; the first directory that matches
        // wins, and directories that do not exist are skipped.
        String[] extensions = {".bsl", ".bsi"};
        for (String dir : dirs) {
            File d = new File(dir);
            if (!d.exists()) continue;
            // Cerca diretta nella root
            for (String ext : extensions) {
                // The root check matches the name exactly, while the recursive walk below also
                // accepts other case and files in subfolders.
                File candidate = new File(dir, name + ext);
                if (candidate.exists()) {
                    System.out.println("   📂 Found indicator: " + candidate.getAbsolutePath());
                    return candidate;
                }
            }
            // Cerca in tutta la directory
            try (java.util.stream.Stream<Path> walk = Files.walk(Paths.get(dir))) {
                // Which match wins depends on walk order. A walk error is reported and the next
                // directory is tried.
                java.util.Optional<Path> found = walk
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
        // Reached only when no directory produced a match; attach then returns null.
        System.err.println("   ❌ Indicator file not found: " + name);
        return null;
    }

    /** Elenco degli indicatori BSL/BSI disponibili nelle cartelle standard
        (nome senza estensione). */
    public List<String> getAvailableIndicators() {
        // Only the two standard folders are listed, recursively, and a name found more than once
        // across folders or subfolders is added once.
        ArrayList<String> names = new ArrayList<>();
        for (String dir : new String[] { INDICATORS_DIR, BSL_INDICATORS_DIR }) {
            try {
                Path root = Paths.get(dir);
                if (!Files.exists(root)) continue;
                Files.walk(root)
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        // The extension test lowercases the whole path, so ".BSL" files are
                        // included in the list.
                        String n = p.toString().toLowerCase();
                        return n.endsWith(".bsl") || n.endsWith(".bsi");
                    })
                    .forEach(p -> {
                        String name = p.getFileName().toString().replaceAll("\\.(bsl|bsi)$", "");
                        if (!names.contains(name)) names.add(name);
                    });
            } catch (Exception e) {
                System.err.println("⚠️ Error listing indicators in " + dir + ": " + e.getMessage());
            }
        }
        // Sorted in natural String order, so uppercase names come before lowercase ones.
        java.util.Collections.sort(names);
        return names;
    }
}
