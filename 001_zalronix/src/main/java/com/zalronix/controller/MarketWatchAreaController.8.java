/*
 * Keeps a table of market-watch rows, matched by cleaned symbol text, and pushes bid/ask quotes
 * into those rows and into open chart controllers. A historical price update first writes the
 * concurrent caches on the calling thread, then moves to the JavaFX thread to patch the matching
 * row's bid, ask, high, low and spread and redraw the table. Chart controllers are found by
 * reflection through the main controller's window manager, grouped by upper-cased symbol and
 * cached for 750 ms, then sent prices through reflective updatePrice calls. The public lookup
 * methods answer from the integration manager's quotes, the table rows, or a fixed list of twelve
 * symbols.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.ChartMarketBridge;
import com.zalronix.chart.connection.TradingIntegrationManager;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.util.Duration;

public class MarketWatchAreaController implements Initializable {

    private static MarketWatchAreaController instance;
    private MainController parentMainController; // Reference to the parent MainController

    /**
     * Starts as "EURUSD" and changes only through setCurrentSymbolFromUI; getCurrentSymbol reads
     * the table selection instead of this property.
     */
    private final ReadOnlyStringWrapper currentSymbol = new ReadOnlyStringWrapper("EURUSD");
    /**
     * Chart lookups and order calls here return early while this is null; openNewOrderDialog is
     * the only place that falls back to parentMainController.
     */
    private MainController mainController; // ✅ مرجع للتحكم الرئيسي
    /**
     * getDefaultPricesForSymbol reads the first two elements of each array as a price pair and
     * accepts them only when both are positive.
     */
    private final Map<String, double[]> priceCache = new ConcurrentHashMap<>();
    /**
     * Paired with spreadLastUpdateTime: validateAndCorrectSpread writes both maps together and
     * removes both together once the timestamp is over 60 s old.
     */
    private final Map<String, Double> lastKnownGoodSpread = new ConcurrentHashMap<>();
    private final Map<String, Long> spreadLastUpdateTime = new ConcurrentHashMap<>();
    /**
     * Holds the mid price of the last historical update, for example bid 1.1000 and ask 1.1002
     * give 1.1001.
     */
    private final Map<String, Double> lastValidPrices = new ConcurrentHashMap<>();
    
    @FXML private TableView<MarketWatchItem> marketWatchTable;

    private Timeline clockTimeline;
    /**
     * Backing list for the table rows; every lookup treats null the same as an empty list.
     */
    private ObservableList<MarketWatchItem> marketData;

    // خريطة دقة الأرقام لكل رمز
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    
    // خريطة لتنسيقات الأرقام
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();
    
    // تخزين مؤقت للمخططات المفتوحة (لتقليل الاستعلامات)
    private volatile Map<String, List<Object>> cachedChartsBySymbol = null;
    /**
     * Written right after cachedChartsBySymbol on each rebuild; both are volatile so other threads
     * see a finished map and its time.
     */
    private volatile long cachedChartsBySymbolTime = 0;
    
    // تخزين مؤقت لـ cleanSymbol (لتسريع الأداء)
    private final Map<String, String> cleanSymbolCache = new ConcurrentHashMap<>();    

    /**
     * Ignores the update when bid or ask is zero or negative, so a bad tick never replaces stored
     * prices.
     */
    public void updatePriceFromHistoricalData(String symbol, double bid, double ask, Double high, Double low) {
        if (bid <= 0 || ask <= 0) return;

        String cleanSymbol = cleanSymbolCached(symbol);

        System.out.println("📊 V35: Historical price update: " + cleanSymbol + " bid=" + bid + " ask=" + ask);

        // ✅ 1️⃣ تحديث الكاش الداخلي فوراً
        updatePriceCache(cleanSymbol, bid, ask);
        lastValidPrices.put(cleanSymbol, (bid + ask) / 2.0);

        // The caches above are written at once on the caller's thread, while row edits and the
        // table redraw run later on the FX thread, so the caches can briefly be ahead of the
        // table.
        Platform.runLater(() -> {
            if (marketData == null) return;

            // Symbols are compared exactly against the cleaned name, and only the first matching
            // row is changed.
            for (MarketWatchItem item : marketData) {
                if (item.getSymbol().equals(cleanSymbol)) {

                    // ✅ 2️⃣ تحديث الأسعار
                    item.setBid(bid);
                    item.setAsk(ask);

                    // ✅ 3️⃣ تعديل High / Low إن وُجدا
                    if (high != null && high > 0) item.setHigh(high);
                    if (low != null && low > 0) item.setLow(low);

                    // ✅ 4️⃣ تحديث السبريد
                    double spreadPoints = calculateSpread(bid, ask, getSymbolDigits(cleanSymbol));
                    double validatedSpread = validateAndCorrectSpread(cleanSymbol, spreadPoints);
                    item.setSpread(validatedSpread);

                    item.lastUpdateTime = System.currentTimeMillis();
                    break;
                }
            }

            // Forces the rows to redraw after the setters; this is skipped when the table was
            // never injected.
            if (marketWatchTable != null)
                marketWatchTable.refresh();
        });
    }

    /**
     * A high of 0 counts as unset, so the first price seen becomes the high.
     */
    private void updateHighOnly(MarketWatchItem item, double currentPrice) {
        double high = item.getHigh();

        if (high == 0 || currentPrice > high) {
            item.setHigh(currentPrice);
        }
    }

    /**
     * A low of 0 counts as unset, so the first price seen becomes the low; otherwise the low only
     * moves down.
     */
    private void updateLowOnly(MarketWatchItem item, double currentPrice) {
        double low = item.getLow();

        if (low == 0 || currentPrice < low) {
            item.setLow(currentPrice);
        }
    }

    /**
     * Scales the price gap by 10^digits and rounds to whole points, for example ask 110.025, bid
     * 110.010 and 3 digits give 0.015 × 1000 = 15; the rounding absorbs floating error such as
     * 14.9999.
     */
    private double calculateSpread(double bid, double ask, int digits) {
        return Math.round((ask - bid) * Math.pow(10, digits));
    }

    /**
     * With a stored baseline of 20 points, a result of 8 (below 10 and above 0) returns 20, and 25
     * (a 25% change) is stored and returned. A result of 40 (a 100% change) or 0 is returned but
     * not stored. With no baseline, only a spread above 5 is stored.
     */
    private double validateAndCorrectSpread(String symbol, double calculatedSpread) {
        Long lastUpdate = spreadLastUpdateTime.get(symbol);
        long currentTime = System.currentTimeMillis();
        Double lastGoodSpread = null;

        // The timestamp moves only when a spread is accepted, so the baseline expires 60 000 ms
        // after its last acceptance; the current value can then seed a new baseline through the
        // else-if branch below.
        if (lastUpdate != null && currentTime - lastUpdate > 60000) {
            lastKnownGoodSpread.remove(symbol);
            spreadLastUpdateTime.remove(symbol);
            lastGoodSpread = null;
        } else {
            lastGoodSpread = lastKnownGoodSpread.get(symbol);
        }

        if (lastGoodSpread != null) {
            if (calculatedSpread < lastGoodSpread * 0.5 && calculatedSpread > 0) {
                System.out.println("⚠️ V9: Spread anomaly detected for " + symbol);
                System.out.println("   Calculated: " + calculatedSpread + " points");
                System.out.println("   Last known good: " + lastGoodSpread + " points");
                System.out.println("   Using fallback spread");
                return lastGoodSpread;
            } else {
                // Divides by lastGoodSpread, which is non-zero because only values above 5, or
                // within 50% of such a value, are ever stored.
                double change = Math.abs(calculatedSpread - lastGoodSpread) / lastGoodSpread;
                if (change < 0.5) {
                    lastKnownGoodSpread.put(symbol, calculatedSpread);
                    spreadLastUpdateTime.put(symbol, currentTime);
                }
            }
        } else if (calculatedSpread > 5) {
            lastKnownGoodSpread.put(symbol, calculatedSpread);
            spreadLastUpdateTime.put(symbol, currentTime);
            System.out.println("✅ V9: Initial spread stored for " + symbol + ": " + calculatedSpread + " points");
        }
        return calculatedSpread;
    }

    /**
     * High and low both at 0 means the row has no range yet, so both are seeded with the price;
     * after that, a low of 0 is still overwritten.
     */
    private void updateHighLow(MarketWatchItem item, double currentPrice) {
        double high = item.getHigh();
        double low = item.getLow();

        if (high == 0 && low == 0) {
            item.setHigh(currentPrice);
            item.setLow(currentPrice);
        } else {
            if (currentPrice > high) {
                item.setHigh(currentPrice);
            }

            if (low == 0 || currentPrice < low) {
                item.setLow(currentPrice);
            }
        }
    }


    /**
     * Returns "" for null. It strips a trailing ".", then ".E.E", then ".E", and trims last, so
     * "EURUSD.E." becomes "EURUSD.E" and then "EURUSD". Results are cached under the raw input
     * string, one entry for each distinct spelling.
     */
    private String cleanSymbolCached(String symbol) {
        if (symbol == null) return "";

        String cached = cleanSymbolCache.get(symbol);
        if (cached != null) return cached;

        String cleaned = symbol
                .replaceAll("\\.$", "")
                .replaceAll("\\.E\\.E$", "")
                .replaceAll("\\.E$", "")
                .trim();

        cleanSymbolCache.put(symbol, cleaned);

        return cleaned;
    }        
    
    /**
     * Rebuilds the upper-cased symbol-to-charts map at most once every 750 ms; calls within that
     * window get the same map object.
     */
    private Map<String, List<Object>> getChartsBySymbolCached() {
        long now = System.currentTimeMillis();

        // Reads the volatile field once into a local, so the null check and the return use the
        // same map.
        Map<String, List<Object>> cache = cachedChartsBySymbol;
        if (cache != null && (now - cachedChartsBySymbolTime) < 750) {
            return cache;
        }

        Map<String, List<Object>> result = new HashMap<>();

        try {
            // 🔥 جرب multiple charts أولاً
            List<Object> allCharts = getAllOpenChartControllers();
            
            if (allCharts != null && !allCharts.isEmpty()) {
                for (Object chart : allCharts) {
                    try {
                        String symbol = getChartSymbol(chart);
                        // getChartSymbol turns failures into null, so charts without a readable
                        // symbol are left out.
                        if (symbol != null) {
                            String key = symbol.toUpperCase();
                            result.computeIfAbsent(key, k -> new ArrayList<>()).add(chart);
                        }
                    } catch (Exception ex) {
                        // تجاهل المخططات المعطلة
                    }
                }
            } else {
                // 🔥 Fallback: جلب المخطط النشط فقط
                Object activeController = getActiveChartController();
                if (activeController != null) {
                    String symbol = getChartSymbol(activeController);
                    if (symbol != null) {
                        String key = symbol.toUpperCase();
                        result.computeIfAbsent(key, k -> new ArrayList<>()).add(activeController);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("⚠️ getChartsBySymbolCached error: " + e.getMessage());
        }

        // An empty or partial map is cached too, so after an error the lookup is not retried for
        // 750 ms.
        cachedChartsBySymbol = result;
        cachedChartsBySymbolTime = now;
        return result;
    }

    /**
     * Sends the quote to every cached chart whose upper-cased symbol matches; a chart that throws
     * does not stop the rest.
     */
    private void sendPriceToActiveChart(String symbol, double bid, double ask) {
        if (mainController == null || symbol == null) return;
        
        try {
            // 🔥 استخدام المخططات المخزنة مؤقتاً
            Map<String, List<Object>> chartsBySymbol = getChartsBySymbolCached();
            if (chartsBySymbol == null || chartsBySymbol.isEmpty()) return;
            
            List<Object> targetCharts = chartsBySymbol.get(symbol.toUpperCase());
            if (targetCharts == null || targetCharts.isEmpty()) return;
            
            for (Object chart : targetCharts) {
                try {
                    updateChartPricesSecurely(chart, symbol, bid, ask);
                } catch (Exception ex) {
                    // تجاهل
                }
            }
        } catch (Exception e) {
            System.err.println("❌ sendPriceToActiveChart error: " + e.getMessage());
        }
    }

    /**
     * Each window is tried three ways in order: a Node whose userData class name contains
     * "ChartController", then any non-null getController() result, then the userData of
     * getChartContent's pane or of its first child. The method returns null rather than an empty
     * list.
     */
    private List<Object> getAllOpenChartControllers() {
        try {
            Object windowManager = mainController.getClass()
                .getMethod("getWindowManager")
                .invoke(mainController);
            if (windowManager == null) return null;
            
            ObservableList<?> windows = (ObservableList<?>) windowManager.getClass()
                .getMethod("getWindows")
                .invoke(windowManager);
            if (windows == null || windows.isEmpty()) return null;
            
            List<Object> container = new ArrayList<>();
            
            for (Object window : windows) {
                try {
                    // 🔥 الطريقة الجديدة: التحقق من userData للنافذة أولاً
                    if (window instanceof javafx.scene.Node) {
                        Object userData = ((javafx.scene.Node) window).getUserData();
                        if (userData != null && userData.getClass().getSimpleName().contains("ChartController")) {
                            container.add(userData);
                            continue;
                        }
                    }
                    
                    // محاولة getController بالطريقة القديمة
                    try {
                        // A missing getController method moves on to the next strategy; any other
                        // exception jumps to the per-window catch and skips that window.
                        Object controller = window.getClass().getMethod("getController").invoke(window);
                        if (controller != null) {
                            container.add(controller);
                            continue;
                        }
                    } catch (NoSuchMethodException e) {
                        // الطريقة الجديدة
                    }
                    
                    // 🔥 البحث عن Pane الرئيسي في النافذة
                    Object chartContent = window.getClass().getMethod("getChartContent").invoke(window);
                    if (chartContent != null && chartContent instanceof javafx.scene.layout.Pane) {
                        Object userData = ((javafx.scene.layout.Pane) chartContent).getUserData();
                        if (userData != null && userData.getClass().getSimpleName().contains("ChartController")) {
                            container.add(userData);
                            continue;
                        }
                        
                        // البحث عن ChartController في الأطفال
                        javafx.scene.layout.Pane pane = (javafx.scene.layout.Pane) chartContent;
                        if (!pane.getChildren().isEmpty()) {
                            // Only the first child is checked, and it is cast to Node for its
                            // userData.
                            Object possibleController = ((javafx.scene.Node) pane.getChildren().get(0)).getUserData();
                            if (possibleController != null && possibleController.getClass().getSimpleName().contains("ChartController")) {
                                container.add(possibleController);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // تجاهل
                }
            }
            
            return container.isEmpty() ? null : container;
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception from the main controller is logged and turned into null, which callers treat
     * as having no active chart.
     */
    private Object getActiveChartController() {
        try {
            return ((MainController)mainController).getActiveSimpleChartController();
        } catch (Exception e) {
            System.err.println("❌ getActiveChartController error: " + e.getMessage());
            return null;
        }
    }

    /**
     * A missing method, a failing call or a non-String result all give null here.
     */
    private String getChartSymbol(Object chart) {
        try {
            return (String) chart.getClass().getMethod("getSymbol").invoke(chart);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * updatePrice(double, double) must exist; if it throws or is missing, setCurrentPrice is not
     * tried. setCurrentPrice is optional and gets the bid.
     */
    private void updateChartPricesSecurely(Object chart, String symbol, double bid, double ask) {
        if (chart == null) return;
        
        try {
            chart.getClass().getMethod("updatePrice", double.class, double.class)
                  .invoke(chart, bid, ask);
            
            try {
                chart.getClass().getMethod("setCurrentPrice", double.class).invoke(chart, bid);
            } catch (NoSuchMethodException e) {
                // لا تفعل شيئاً
            }
        } catch (Exception e) {
            // تجاهل أخطاء التحديث
        }
    }

    /**
     * Seeds only the active chart with its row's current bid/ask and turns on its price lines; the
     * row is looked up by the chart's symbol exactly as the chart reports it.
     */
    private void sendInitialPricesToActiveChart() {
        if (mainController == null || marketData == null) return;
        
        try {
            // 🔥 إرسال للمخطط النشط فقط، ليس جميع المخططات
            Object activeChart = getActiveChartController();
            if (activeChart == null) return;
            
            String symbol = getChartSymbol(activeChart);
            if (symbol == null) return;
            
            MarketWatchItem item = getItemForSymbol(symbol);
            if (item != null) {
                updateChartPricesSecurely(activeChart, item.getSymbol(), item.getBid(), item.getAsk());
                
                // 🔥 تفعيل خطوط الأسعار مرة واحدة فقط
                enablePriceLinesInChart(activeChart);
                
                // طباعة الأسعار بدقة الرمز (5 افتراضياً)
                Integer digits = symbolPrecision.get(symbol);
                // With no stored precision the log uses 5 decimals, so the format string becomes
                // "%.5f".
                if (digits == null) digits = 5;
                System.out.println(String.format(
                    "✅ Initial prices sent to chart: %s Bid=%." + digits + "f Ask=%." + digits + "f",
                    symbol, item.getBid(), item.getAsk()
                ));
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error sending initial prices: " + e.getMessage());
        }
    }

    private void enablePriceLinesInChart(Object chart) {
        try {
            chart.getClass().getMethod("setShowPriceLines", boolean.class).invoke(chart, true);
        } catch (Exception e) {}
    }

    /**
     * Passes the change on only to the active chart, and does nothing without the main controller.
     */
    private void enablePriceLinesInActiveChart(boolean enable) {
        if (mainController == null) return;
        
        try {
            // 🔥 تفعيل خطوط الأسعار في المخطط النشط فقط
            Object activeChart = getActiveChartController();
            if (activeChart != null) {
                enablePriceLinesInChart(activeChart);
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error enabling price lines: " + e.getMessage());
        }
    }

    /**
     * Tries the bridge first and pushes straight to charts only when the bridge throws; that
     * fallback drops the last price.
     */
    private void sendPriceToChartBridge(String symbol, double bid, double ask, double last) {
        try {
            ChartMarketBridge.getInstance().updatePrice(symbol, bid, ask, last);
        } catch (Exception e) {
            sendPriceToActiveChart(symbol, bid, ask);
        }
    }

    private void startClock() {
        // Calls updateClock once per second on the FX thread until the timeline is stopped.
        clockTimeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> updateClock(event)));
        clockTimeline.setCycleCount(Timeline.INDEFINITE);
        clockTimeline.play();
    }

    /**
     * تنسيق السعر حسب دقة الرمز
     */
    public String formatPrice(String symbol, double price) {
        // Uses a stored formatter when one exists, or else the digit count from
        // getDigitsFromAdmin; for example, 3 digits turn 110.0254 into "110.025" through
        // String.format, which uses the default locale's decimal separator.
        DecimalFormat formatter = symbolFormatters.get(symbol);
        if (formatter != null) {
            return formatter.format(price);
        }

        // إذا لم يكن هناك تنسيق، استخدم الدقة من getDigitsFromAdmin
        int digits = getDigitsFromAdmin(symbol);
        return String.format("%." + digits + "f", price);
    }

    /**
     * Prefers a positive quote from TradingIntegrationManager, then the first table row with the
     * exact symbol and positive prices, and returns null when neither has one.
     */
    public double[] getPricesForSymbol(String symbol) {
        // Try multiple sources in order

        // 1. Try from TradingIntegrationManager first
        try {
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            com.zalronix.chart.connection.TradingIntegrationManager.Quote quote = manager.getQuote(symbol);
            if (quote != null && quote.bid > 0 && quote.ask > 0) {
                return new double[]{quote.bid, quote.ask};
            }
        } catch (Exception e) {
            // Ignore
        }

        // 2. Try from market data table
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (item.getSymbol().equals(symbol) && item.getBid() > 0 && item.getAsk() > 0) {
                    return new double[]{item.getBid(), item.getAsk()};
                }
            }
        }

        return null;
    }

    /**
     * Gives one of three results: a fresh copy of the cached pair, so callers cannot change the
     * cache entry; null while the manager reports no prices received; or {0.0, 0.0}. A manager
     * that is null or throws leads to the zeros.
     */
    private double[] getDefaultPricesForSymbol(String symbol) {
        // 1. أولوية الكاش المحفوظ
        double[] cached = priceCache.get(symbol);
        if (cached != null && cached.length >= 2 && cached[0] > 0 && cached[1] > 0) {
            System.out.println("✅ V5: Using cached price for " + symbol + ": " + cached[0] + "/" + cached[1]);
            return new double[]{cached[0], cached[1]};
        }
        
        // 2. لا تستخدم قيم ثابتة!
        // فقط إذا لم يكن هناك أي بيانات من السيرفر، ارجع null
        
        try {
            // تحقق إذا كان TradingIntegrationManager يستقبل أسعار
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            if (manager != null && !manager.hasReceivedPrices()) {
                System.out.println("⏳ V5: No prices received yet for " + symbol);
                return null; // لا تعطي أي شيء حتى يأتي أول سعر
            }
        } catch (Exception e) {
            // تجاهل
        }
        
        // 3. لا تستخدم قيم ثابتة! ارجع أصفاراً
        System.out.println("⚠️  V5: Using default zeros for " + symbol);
        return new double[]{0.0, 0.0};
    }

    /**
     * Same lookup as getPricesForSymbol, boxed into Double, with null for any missing or
     * non-positive price.
     */
    public Double[] getCurrentPrices(String symbol) {
        double[] prices = getPricesForSymbol(symbol);
        if (prices == null || prices.length < 2) {
            return null;
        }
        // ✅ لا إرجاع لأسعار وهمية - فقط إذا كانت صالحة
        if (prices[0] <= 0 || prices[1] <= 0) {
            return null;
        }
        return new Double[]{prices[0], prices[1]};
    }

    /**
     * Linear scan for the first row whose symbol matches exactly; returns null when the list is
     * null or has no match.
     */
    public MarketWatchItem getItemForSymbol(String symbol) {
        if (marketData != null) {
            for (MarketWatchItem item : marketData) {
                if (item.getSymbol().equals(symbol)) {
                    return item;
                }
            }
        }
        return null;
    }

    public boolean hasSymbol(String symbol) {
        return getItemForSymbol(symbol) != null;
    }

    /**
     * Keeps table order and duplicates, and returns an empty array rather than null when there is
     * no data.
     */
    public String[] getAvailableSymbols() {
        if (marketData != null && !marketData.isEmpty()) {
            return marketData.stream()
                    .map(MarketWatchItem::getSymbol)
                    .toArray(String[]::new);
        }
        return new String[0];
    }

    /**
     * Falls back to "EURUSD" when the table is missing, nothing is selected, the symbol is blank
     * or any exception occurs.
     */
    public String getCurrentSymbol() {
        try {
            if (marketWatchTable == null || marketWatchTable.getSelectionModel() == null) {
                return "EURUSD";
            }
            MarketWatchItem sel = marketWatchTable.getSelectionModel().getSelectedItem();
            if (sel == null || sel.getSymbol() == null || sel.getSymbol().isBlank()) {
                return "EURUSD";
            }
            return sel.getSymbol();
        } catch (Exception e) {
            return "EURUSD";
        }
    }

    /**
     * Null or blank input is ignored; anything else is trimmed and set, which notifies listeners
     * of currentSymbolProperty.
     */
    public void setCurrentSymbolFromUI(String symbol) {
        if (symbol == null || symbol.isBlank()) return;
        currentSymbol.set(symbol.trim());
    }

    public ReadOnlyStringProperty currentSymbolProperty() {
        return currentSymbol.getReadOnlyProperty();
    }

    /**
     * Uses the selected row's symbol, or else getCurrentSymbol, which can itself fall back to
     * "EURUSD"; unlike openNewOrderDialog it has no parentMainController fallback.
     */
    private void openNewOrderFromSelected() {
        try {
            if (mainController == null) return;

            MarketWatchItem item = marketWatchTable != null
                    ? marketWatchTable.getSelectionModel().getSelectedItem()
                    : null;

            String symbol = (item != null && item.getSymbol() != null && !item.getSymbol().isBlank())
                    ? item.getSymbol()
                    : getCurrentSymbol();

            mainController.openNewOrderDialogWithSymbol(symbol);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // **دالة مساعدة لفتح نافذة الأوامر**
    private void openNewOrderDialog(String symbol) {
        System.out.println("📝 openNewOrderDialog called for: " + symbol);

        // Tries mainController first, then parentMainController, and only logs when neither is
        // set.
        if (mainController != null) {
            // ✅ Call the public method with symbol
            mainController.openNewOrderDialogWithSymbol(symbol);
        } else if (parentMainController != null) {
            // Fallback to parent reference
            parentMainController.openNewOrderDialogWithSymbol(symbol);
        } else {
            System.err.println("❌ No controller available to open order dialog!");
        }
    }

    /**
     * Skips null rows and blank symbols; the fixed list of twelve symbols is used only when
     * nothing was collected.
     */
    public List<String> getAllSymbols() {
        List<String> out = new ArrayList<>();
        if (marketData != null) {
            for (MarketWatchItem it : marketData) {
                if (it != null && it.getSymbol() != null && !it.getSymbol().isBlank()) {
                    out.add(it.getSymbol());
                }
            }
        }
        if (out.isEmpty()) {
            // fallback default
            out.addAll(Arrays.asList(
                "EURUSD","GBPUSD","USDJPY","AUDUSD",
                "USDCAD","USDCHF","NZDUSD","EURJPY",
                "GBPJPY","EURGBP","DJ30","BTCUSD"
            ));
        }
        return out;
    }

    public ObservableList<String> getAllSymbolsObservable() {
        // Builds a new snapshot list on each call, so later table changes do not show up in it.
        return FXCollections.observableArrayList(getAllSymbols());
    }

    /** Fill ComboBox with symbols and choose a default if empty */
    public void fillSymbolsCombo(ComboBox<String> cb) {
        // A null ComboBox is ignored. Because of runLater this can be called from any thread, and
        // the symbols are gathered when the runnable runs; index 0 is selected only when nothing
        // is selected yet.
        if (cb == null) return;
        Platform.runLater(() -> {
            cb.setItems(getAllSymbolsObservable());
            if (!cb.getItems().isEmpty() && cb.getSelectionModel().isEmpty()) {
                cb.getSelectionModel().select(0);
            }
        });
    }    
}
