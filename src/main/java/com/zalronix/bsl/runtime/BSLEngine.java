package com.zalronix.bsl.runtime;

import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.ast.SyntaxTree.TranslationUnit;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.platform.DataFolders;
import com.zalronix.sound.JournalManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * BSLEngine - runs BSL programs against the market.
 *
 * A robot is attached to a symbol and gets OnInit once, OnTick on every new quote and OnDeinit
 * when it stops; a script runs once (OnStart, or OnInit/OnTick/OnDeinit when it has no OnStart).
 * Trading goes through a {@link BSLEnvironment.TradingContext}: the live BSLTradingBridge, or a
 * BacktestTradingBridge in the Strategy Tester.
 */
public class BSLEngine {

    private static final BSLEngine INSTANCE = new BSLEngine();

    public static BSLEngine getInstance() {
        return INSTANCE;
    }

    /** How often an attached robot looks for a new quote. */
    private static final long TICK_POLL_MS = 250;

    /** OnDeinit reason: the program ended. */
    private static final int REASON_PROGRAM = 0;
    /** OnDeinit reason: the robot's chart was closed. */
    private static final int REASON_CHARTCLOSE = 4;

    /** Order types, as the language numbers them. */
    private static final int OP_BUY = 0;
    private static final int OP_SELL = 1;

    /** OrderSelect by ticket, among the open trades. */
    private static final int SELECT_BY_TICKET = 1;
    private static final int MODE_TRADES = 0;

    /** Object properties: first and second anchor. */
    private static final int OBJPROP_TIME1 = 0;
    private static final int OBJPROP_PRICE1 = 1;
    private static final int OBJPROP_TIME2 = 2;
    private static final int OBJPROP_PRICE2 = 3;

    private static final Pattern INCLUDE_LINE =
            Pattern.compile("^\\s*#include\\s*([<\"])([^>\"]+)[>\"].*$");

    /** Run settings of a robot or script: what it may do, and its input values. */
    public static class RobotSettings {
        public boolean allowLiveTrading = false;
        public boolean allowDllImports = false;
        public boolean enableAlerts = true;
        /** "Long & Short", "Only Long" or "Only Short". */
        public String positionMode = "Long & Short";
        /** Input name → value; overrides the defaults the program declares. */
        public Map<String, Object> inputs = new LinkedHashMap<>();
    }

    /** An object a robot drew on its chart. type: 0 vertical line, 1 horizontal line, 2 trend line. */
    public static class BSLChartObject {
        public String name;
        public int type;
        public int subwindow;
        public long time1;
        public double price1;
        public long time2;
        public double price2;
        /** Other properties the robot set, by property number. */
        public final Map<Integer, Double> properties = new ConcurrentHashMap<>();
    }

    /** One running program: its interpreter, trading context, chart objects and indicator candles. */
    public static class RobotInstance {
        public final String id;
        public final String name;
        public final String symbol;
        public final String timeframe;
        public final RobotSettings settings;
        /** Objects the robot drew, by name. */
        public final Map<String, BSLChartObject> chartObjects =
                Collections.synchronizedMap(new LinkedHashMap<>());
        /** Candles the robot's price and indicator calls read. */
        public final IndicatorEngine indicatorCalc = new IndicatorEngine();
        /** "Expert" or "Script" for a live program (its output goes to the terminal); null in the tester. */
        String kind;
        /** The chart the robot was attached from, if any: its candles are the robot's bars. */
        public SimpleChartController chartController;

        Interpreter interpreter;
        BSLEnvironment.TradingContext context;
        final List<Object[]> indicatorHandles = new ArrayList<>();
        volatile boolean running;
        ScheduledFuture<?> ticker;
        double lastBid = Double.NaN;
        double lastAsk = Double.NaN;

        RobotInstance(String id, String name, String symbol, String timeframe, RobotSettings settings) {
            this.id = id;
            this.name = name;
            this.symbol = symbol;
            this.timeframe = timeframe;
            this.settings = settings != null ? settings : new RobotSettings();
            indicatorCalc.setBaseTimeframe(timeframe);
        }

        public String getId() { return id; }
    }

    private final Map<String, RobotInstance> robots = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BSLEngine");
        t.setDaemon(true);
        return t;
    });

    // Latest account figures from the trading bridge.
    private volatile double accountBalance;
    private volatile double accountEquity;
    private volatile double accountFreeMargin;
    private volatile double accountMargin;
    private volatile double accountProfit;

    /** Set once the live bridge hears the broker's order and close acknowledgements. */
    private volatile boolean bridgeHooked;

    private BSLEngine() {
    }

    // ==================== SOURCE ====================

    /** Reads a program's source as UTF-8 (a leading byte-order mark is dropped). */
    public static String readSource(File file) throws IOException {
        String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return s.startsWith("\uFEFF") ? s.substring(1) : s;
    }

    /** Prepares source for the parser: its includes are merged in. */
    public static String preprocess(String source, File file) {
        return mergeIncludes(source, file);
    }

    /**
     * Replaces every {@code #include "x"} / {@code #include <x>} line by the included file's
     * source (merged the same way). A quoted name is looked up next to the file first, then in the
     * include folders; each file is merged once. A file that can't be found leaves a comment.
     * file may be null (an unsaved buffer): only the include folders are searched then.
     */
    public static String mergeIncludes(String source, File file) {
        Set<String> seen = new HashSet<>();
        if (file != null) seen.add(file.getAbsolutePath());
        return mergeIncludes(source, file, seen);
    }

    private static String mergeIncludes(String source, File file, Set<String> seen) {
        if (source == null) return null;
        StringBuilder out = new StringBuilder(source.length());
        String[] lines = source.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher m = INCLUDE_LINE.matcher(lines[i]);
            if (m.matches()) {
                String name = m.group(2).trim();
                File inc = findInclude(name, "\"".equals(m.group(1)) ? file : null);
                if (inc == null) {
                    out.append("// include not found: ").append(name);
                } else if (seen.add(inc.getAbsolutePath())) {
                    try {
                        out.append(mergeIncludes(readSource(inc), inc, seen));
                    } catch (IOException e) {
                        out.append("// include not readable: ").append(name);
                    }
                }
            } else {
                out.append(lines[i]);
            }
            if (i < lines.length - 1) out.append('\n');
        }
        return out.toString();
    }

    private static File findInclude(String name, File from) {
        List<File> candidates = new ArrayList<>();
        if (from != null && from.getParentFile() != null) candidates.add(new File(from.getParentFile(), name));
        try {
            DataFolders folders = DataFolders.getInstance();
            if (folders.getBslIncludeFolder() != null) candidates.add(folders.getBslIncludeFolder().resolve(name).toFile());
            if (folders.getIncludeFolder() != null) candidates.add(folders.getIncludeFolder().resolve(name).toFile());
        } catch (Exception ignored) {
            // No data folders: only the file's own folder is searched.
        }
        for (File f : candidates) {
            if (f.isFile()) return f;
        }
        return null;
    }

    // ==================== LOADING ====================

    /** Parses the program, registers its functions and globals, and applies the inputs. Throws on a syntax error. */
    private RobotInstance load(String source, String name, String symbol, String timeframe,
                               RobotSettings settings, BSLEnvironment.TradingContext context) {
        RobotInstance ri = new RobotInstance("R" + nextId.getAndIncrement(), name, symbol, timeframe, settings);
        ri.context = context;
        Parser parser = new Parser(new Lexer(source).tokenize(), name);
        TranslationUnit unit = parser.parseTranslationUnit();
        // Syntax errors are collected by the parser; a program with any is not run.
        if (parser.hasErrors()) throw new IllegalArgumentException(parser.getErrors().get(0).toString());
        Environment env = new Environment();
        BuiltinRegistrar.registerAll(env);
        env.setTradingContext(new Host(ri));
        ri.interpreter = new Interpreter(env);
        registerChartObjectFunctions(env, ri);
        ri.interpreter.execute(unit);
        applyInputs(env, ri.settings.inputs);
        return ri;
    }

    /** Input values replace the program's own, converted to the type the program declared. */
    private static void applyInputs(Environment env, Map<String, Object> inputs) {
        if (inputs == null) return;
        for (Map.Entry<String, Object> e : inputs.entrySet()) {
            if (e.getKey() == null || !env.hasVariable(e.getKey())) continue;
            BslValue current = env.getVariable(e.getKey());
            env.setVariable(e.getKey(), toValue(e.getValue(), current));
        }
    }

    private static BslValue toValue(Object v, BslValue like) {
        if (v instanceof BslValue) return (BslValue) v;
        if (like != null && v != null) {
            String s = String.valueOf(v).trim();
            try {
                if (like.isBool()) return BslValue.ofBool(v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(s));
                if (like.isInt()) return BslValue.ofInt(v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(s));
                if (like.isLong()) return BslValue.ofLong(v instanceof Number ? ((Number) v).longValue() : (long) Double.parseDouble(s));
                if (like.isDouble()) return BslValue.ofDouble(v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s));
                if (like.isColor()) return BslValue.ofColor(v instanceof Number ? ((Number) v).intValue() : Integer.decode(s));
                if (like.isString()) return BslValue.ofString(s);
            } catch (NumberFormatException ignored) {
                // Not a number: the value keeps its text form below.
            }
        }
        if (v instanceof Boolean) return BslValue.ofBool((Boolean) v);
        if (v instanceof Integer) return BslValue.ofInt((Integer) v);
        if (v instanceof Long) return BslValue.ofLong((Long) v);
        if (v instanceof Number) return BslValue.ofDouble(((Number) v).doubleValue());
        return BslValue.ofString(v == null ? "" : String.valueOf(v));
    }

    /** ObjectCreate / ObjectDelete / ObjectSet / ObjectGet keep the robot's chart objects. */
    private static void registerChartObjectFunctions(Environment env, RobotInstance ri) {
        env.registerFunction(FunctionDef.createBuiltIn("ObjectCreate", "bool", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofBool(false);
            BSLChartObject o = new BSLChartObject();
            o.name = args[0].toStr();
            o.type = args[1].toInt();
            o.subwindow = args.length > 2 ? args[2].toInt() : 0;
            o.time1 = args.length > 3 ? args[3].toLong() : 0;
            o.price1 = args.length > 4 ? args[4].toDouble() : 0;
            o.time2 = args.length > 5 ? args[5].toLong() : 0;
            o.price2 = args.length > 6 ? args[6].toDouble() : 0;
            if (ri.chartObjects.containsKey(o.name)) return BslValue.ofBool(false);
            ri.chartObjects.put(o.name, o);
            if (ri.context != null) ri.context.objectCreate(o.name, o.type, o.subwindow, o.time1, o.price1);
            return BslValue.ofBool(true);
        }));
        env.registerFunction(FunctionDef.createBuiltIn("ObjectDelete", "bool", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofBool(false);
            String name = args[args.length > 1 && args[0].isNumeric() ? 1 : 0].toStr();
            boolean removed = ri.chartObjects.remove(name) != null;
            if (ri.context != null) ri.context.objectDelete(name);
            return BslValue.ofBool(removed);
        }));
        env.registerFunction(FunctionDef.createBuiltIn("ObjectSet", "bool", (args, ctx) -> {
            if (args.length < 3) return BslValue.ofBool(false);
            BSLChartObject o = ri.chartObjects.get(args[0].toStr());
            if (o == null) return BslValue.ofBool(false);
            int prop = args[1].toInt();
            double value = args[2].toDouble();
            switch (prop) {
                case OBJPROP_TIME1: o.time1 = (long) value; break;
                case OBJPROP_PRICE1: o.price1 = value; break;
                case OBJPROP_TIME2: o.time2 = (long) value; break;
                case OBJPROP_PRICE2: o.price2 = value; break;
                default: o.properties.put(prop, value);
            }
            if (ri.context != null) ri.context.objectSet(o.name, prop, value);
            return BslValue.ofBool(true);
        }));
        env.registerFunction(FunctionDef.createBuiltIn("ObjectGet", "double", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofDouble(0);
            BSLChartObject o = ri.chartObjects.get(args[0].toStr());
            if (o == null) return BslValue.ofDouble(0);
            int prop = args[1].toInt();
            switch (prop) {
                case OBJPROP_TIME1: return BslValue.ofDouble(o.time1);
                case OBJPROP_PRICE1: return BslValue.ofDouble(o.price1);
                case OBJPROP_TIME2: return BslValue.ofDouble(o.time2);
                case OBJPROP_PRICE2: return BslValue.ofDouble(o.price2);
                default: return BslValue.ofDouble(o.properties.getOrDefault(prop, 0.0));
            }
        }));
        env.registerFunction(FunctionDef.createBuiltIn("ObjectFind", "int", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofInt(-1);
            String name = args[args.length > 1 && args[0].isNumeric() ? 1 : 0].toStr();
            BSLChartObject o = ri.chartObjects.get(name);
            return BslValue.ofInt(o == null ? -1 : o.subwindow);
        }));
        env.registerFunction(FunctionDef.createBuiltIn("ObjectsTotal", "int",
                (args, ctx) -> BslValue.ofInt(ri.chartObjects.size())));
    }

    // ==================== LIVE ROBOTS ====================

    /** Reads and prepares a program, then loads it on the live BSLTradingBridge for the symbol. */
    private RobotInstance loadLive(File file, String name, String symbol, RobotSettings settings) throws Exception {
        String source = preprocess(readSource(file), file);
        BSLTradingBridge bridge = BSLTradingBridge.getInstance();
        hookBridge(bridge);
        synchronized (bridge) {
            bridge.setCurrentSymbol(symbol);
            return load(source, name, symbol, "", settings, bridge);
        }
    }

    public String attachRobot(File file, String symbol, RobotSettings settings) {
        return attachRobot(file, symbol, settings, null);
    }

    /**
     * Attaches a robot to a symbol: it trades through the live BSLTradingBridge, gets OnInit now
     * and OnTick on every new quote; chart (may be null) is the chart it is attached to, whose
     * candles are its bars. Returns the robot's id, or null when it could not be started
     * (unreadable, a syntax error, or OnInit failed).
     */
    public String attachRobot(File file, String symbol, RobotSettings settings, SimpleChartController chart) {
        String name = programName(file);
        JournalManager journal = JournalManager.getInstance();
        try {
            RobotInstance ri = loadLive(file, name, symbol, settings);
            ri.kind = "Expert";
            ri.chartController = chart;
            readChart(ri);
            journal.logRobotLoaded(name, symbol);
            if (initFailed(runEvent(ri, () -> ri.interpreter.runInit()))) {
                journal.logRobotError(name, symbol, "OnInit failed");
                return null;
            }
            ri.running = true;
            robots.put(ri.id, ri);
            ri.ticker = scheduler.scheduleWithFixedDelay(() -> pollTick(ri), TICK_POLL_MS, TICK_POLL_MS, TimeUnit.MILLISECONDS);
            journal.logRobotStarted(name, symbol);
            return ri.id;
        } catch (Exception e) {
            journal.logRobotError(name, symbol, describe(e));
            return null;
        }
    }

    /**
     * The live bridge reads the account and the trades from the bottom tabs, and waits for the
     * broker's answer to each order and close it sends: the connection's TRADE_EXECUTION_ACK and
     * TRADE_CLOSE_ACK messages are handed to it.
     */
    private synchronized void hookBridge(BSLTradingBridge bridge) {
        BottomTabsAreaController tabs = BottomTabsAreaController.getInstance();
        if (tabs != null) {
            bridge.setBottomTabsController(tabs);
            bridge.startAccountDataRefresh();
        }
        if (bridgeHooked) return;
        bridgeHooked = true;
        TradeConnection.getInstance().addMessageHandler(message -> {
            if (message == null || !(message.contains("\"TRADE_EXECUTION_ACK\"") || message.contains("\"TRADE_CLOSE_ACK\""))) return;
            try {
                JSONObject json = new JSONObject(message);
                String type = json.optString("type");
                if ("TRADE_EXECUTION_ACK".equals(type)) {
                    bridge.onOrderResponse(json.optString("orderId"), json.optLong("ticket", -1),
                            json.optBoolean("success"), json.optString("message"));
                } else if ("TRADE_CLOSE_ACK".equals(type)) {
                    bridge.onCloseResponse(String.valueOf(json.optLong("ticket")),
                            json.optBoolean("success"), json.optString("message"));
                }
            } catch (Exception ignored) {
                // Not a message for the bridge.
            }
        });
    }

    public RobotInstance getRobot(String id) {
        return id == null ? null : robots.get(id);
    }

    /** Calls OnTick when the robot's symbol has a new bid or ask. A failing OnTick stops the robot. */
    private void pollTick(RobotInstance ri) {
        if (!ri.running) return;
        try {
            double bid, ask;
            synchronized (ri.context) {
                selectSymbol(ri);
                bid = ri.context.getBid();
                ask = ri.context.getAsk();
            }
            if (bid <= 0 || (bid == ri.lastBid && ask == ri.lastAsk)) return;
            ri.lastBid = bid;
            ri.lastAsk = ask;
            readChart(ri);
            runEvent(ri, () -> ri.interpreter.runOnTick());
        } catch (Exception e) {
            stop(ri, "stopped on an error");
            JournalManager.getInstance().logRobotError(ri.name, ri.symbol, describe(e));
        }
    }

    /** A robot with a chart reads the chart's candles as its bars. */
    private static void readChart(RobotInstance ri) {
        SimpleChartController chart = ri.chartController;
        if (chart == null) return;
        try {
            ri.indicatorCalc.setBaseTimeframe(chart.getTimeframe());
            ri.indicatorCalc.setCandles(new ArrayList<>(chart.getCandles()));
        } catch (RuntimeException busy) {
            // The chart was changing its candles: the robot keeps the previous ones this tick.
        }
    }

    /** Stops a robot whose OnTick failed, or whose chart was closed. */
    private void stop(RobotInstance ri, String reason) {
        ri.running = false;
        if (ri.ticker != null) ri.ticker.cancel(false);
        robots.remove(ri.id);
        RobotAlerts.reset(ri.kind, ri.name, ri.symbol);
        JournalManager.getInstance().logRobotStopped(ri.name, ri.symbol, reason);
    }

    /** The chart closed: its robots get no more ticks, then their OnDeinit on the engine's thread. */
    public void stopRobotsOf(SimpleChartController chart) {
        for (RobotInstance ri : new ArrayList<>(robots.values())) {
            if (chart == null || ri.chartController != chart) continue;
            stop(ri, "chart closed");
            scheduler.execute(() -> runEvent(ri, () -> ri.interpreter.runDeinit(REASON_CHARTCLOSE)));
        }
    }

    /** Stops every robot without calling OnDeinit (used before a restart). */
    public void shutdownWithoutDeinit() {
        for (RobotInstance ri : new ArrayList<>(robots.values())) {
            ri.running = false;
            if (ri.ticker != null) ri.ticker.cancel(false);
            robots.remove(ri.id);
        }
    }

    /** The trading bridge's latest account figures. */
    public void updateAccountData(double balance, double equity, double freeMargin, double margin, double profit) {
        this.accountBalance = balance;
        this.accountEquity = equity;
        this.accountFreeMargin = freeMargin;
        this.accountMargin = margin;
        this.accountProfit = profit;
    }

    // ==================== SCRIPTS ====================

    /**
     * Runs a script once on a symbol, on the engine's thread: OnStart, or else OnInit, one OnTick
     * and OnDeinit. onDone gets null when it finished, or the error text.
     */
    public void runOnce(File file, String symbol, RobotSettings settings, Consumer<String> onDone) {
        String name = programName(file);
        scheduler.execute(() -> {
            String error = null;
            JournalManager journal = JournalManager.getInstance();
            try {
                RobotInstance ri = loadLive(file, name, symbol, settings);
                ri.kind = "Script";
                journal.logRobotStarted(name, symbol);
                if (ri.interpreter.getEnvironment().hasFunction("OnStart")) {
                    runEvent(ri, () -> ri.interpreter.runOnStart());
                } else if (!initFailed(runEvent(ri, () -> ri.interpreter.runInit()))) {
                    runEvent(ri, () -> ri.interpreter.runOnTick());
                    runEvent(ri, () -> ri.interpreter.runDeinit(REASON_PROGRAM));
                } else {
                    error = "OnInit failed";
                }
                journal.logRobotStopped(name, symbol, error == null ? "finished" : error);
            } catch (Exception e) {
                error = describe(e);
                journal.logRobotError(name, symbol, error);
            }
            if (onDone != null) {
                String result = error;
                runOnFx(() -> onDone.accept(result));
            }
        });
    }

    // ==================== BACKTEST ====================

    /** Loads a robot for the Strategy Tester; it trades through the tester's bridge (BacktestTradingBridge, BacktestBroker). */
    public RobotInstance attachBacktestRobot(String code, String name, String symbol, String timeframe,
                                             RobotSettings settings, BSLEnvironment.TradingContext bridge) {
        return load(code, name, symbol, timeframe, settings, bridge);
    }

    public void backtestOnInit(RobotInstance ri, BSLEnvironment.TradingContext bridge) {
        ri.context = bridge;
        ri.running = true;
        if (initFailed(ri.interpreter.runInit())) ri.running = false;
    }

    public void backtestTick(RobotInstance ri, BSLEnvironment.TradingContext bridge) {
        ri.context = bridge;
        if (ri.running) ri.interpreter.runOnTick();
    }

    public void backtestOnDeinit(RobotInstance ri) {
        if (ri == null) return;
        ri.running = false;
        ri.interpreter.runDeinit(REASON_PROGRAM);
    }

    // ==================== HELPERS ====================

    private interface Event {
        BslValue run();
    }

    /** Runs one event with the live bridge pointed at the robot's symbol. */
    private static BslValue runEvent(RobotInstance ri, Event event) {
        synchronized (ri.context) {
            selectSymbol(ri);
            return event.run();
        }
    }

    private static void selectSymbol(RobotInstance ri) {
        if (ri.context == BSLTradingBridge.getInstance()
                && ri.symbol != null && !ri.symbol.equals(ri.context.getSymbol())) {
            ((BSLTradingBridge) ri.context).setCurrentSymbol(ri.symbol);
        }
    }

    /** OnInit returning a non-zero int means INIT_FAILED. */
    private static boolean initFailed(BslValue result) {
        return result != null && (result.isInt() || result.isLong()) && result.toLong() != 0;
    }

    private static String programName(File file) {
        String n = file != null ? file.getName() : "script";
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static String describe(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static void runOnFx(Runnable r) {
        try {
            javafx.application.Platform.runLater(r);
        } catch (IllegalStateException notStarted) {
            // No FX toolkit (a run without the window): call it here.
            r.run();
        }
    }

    // ==================== TRADING HOST ====================

    /**
     * The language's trading host for one robot: prices and indicators come from the robot's
     * candles when it has them, everything else from its trading context. Orders obey the
     * robot's settings (live trading allowed, long/short only).
     */
    private static final class Host implements Environment.TradingHost {
        private final RobotInstance ri;
        private long selectedTicket = -1;

        Host(RobotInstance ri) { this.ri = ri; }

        private BSLEnvironment.TradingContext ctx() {
            selectSymbol(ri);
            return ri.context;
        }

        private boolean hasCandles() { return ri.indicatorCalc.getBars() > 0; }

        @Override public String getSymbol() { return ri.symbol != null ? ri.symbol : ctx().getSymbol(); }
        @Override public int getPeriod() { return ctx().getPeriod(); }
        @Override public double getAsk() { return ctx().getAsk(); }
        @Override public double getBid() { return ctx().getBid(); }
        @Override public double getPoint() { return ctx().getPoint(); }
        @Override public int getDigits() { return ctx().getDigits(); }

        @Override public double getClose(int shift) { return hasCandles() ? ri.indicatorCalc.currentClose(shift) : ctx().getClose(shift); }
        @Override public double getOpen(int shift) { return hasCandles() ? ri.indicatorCalc.currentOpen(shift) : ctx().getOpen(shift); }
        @Override public double getBarHigh(int shift) { return hasCandles() ? ri.indicatorCalc.currentHigh(shift) : ctx().getHigh(shift); }
        @Override public double getBarLow(int shift) { return hasCandles() ? ri.indicatorCalc.currentLow(shift) : ctx().getLow(shift); }
        @Override public long getBarTime(int shift) { return hasCandles() ? ri.indicatorCalc.currentTime(shift) : ctx().getTime(shift); }
        @Override public long getBarVolume(int shift) { return hasCandles() ? ri.indicatorCalc.currentVolume(shift) : ctx().getVolume(shift); }
        @Override public int getBars() { return hasCandles() ? ri.indicatorCalc.getBars() : ctx().getBars(); }

        @Override public double getAccountBalance() { return ctx().getAccountBalance(); }
        @Override public double getAccountEquity() { return ctx().getAccountEquity(); }
        @Override public double getAccountFreeMargin() { return ctx().getAccountFreeMargin(); }
        @Override public String getAccountCurrency() { return ctx().getAccountCurrency(); }
        @Override public long getAccountNumber() { return ctx().getAccountNumber(); }

        @Override
        public long openOrder(String symbol, int cmd, double volume, double price,
                              int slippage, double stoploss, double takeprofit, String comment, int magic) {
            RobotSettings s = ri.settings;
            if (!s.allowLiveTrading) {
                ctx().print(ri.name + ": trading is not allowed in the robot's settings");
                return -1;
            }
            boolean sell = cmd % 2 == OP_SELL;
            if (("Only Long".equals(s.positionMode) && sell) || ("Only Short".equals(s.positionMode) && !sell)) {
                ctx().print(ri.name + ": " + (sell ? "sell" : "buy") + " orders are off (" + s.positionMode + ")");
                return -1;
            }
            // The order's magic: the program's own, else the robot's MagicNumber input.
            Object own = s.inputs != null ? s.inputs.get("MagicNumber") : null;
            if (magic == 0 && own instanceof Number) magic = ((Number) own).intValue();
            return ctx().orderSend(symbol, cmd, volume, price, slippage, stoploss, takeprofit, comment, magic);
        }

        @Override public boolean closeOrder(long ticket, double lots, double price, int slippage) { return ctx().orderClose(ticket, lots, price, slippage); }
        @Override public boolean modifyOrder(long ticket, double price, double stoploss, double takeprofit) { return ctx().orderModify(ticket, price, stoploss, takeprofit); }
        @Override public boolean deleteOrder(long ticket) { return ctx().orderDelete(ticket); }

        @Override
        public boolean selectOrder(long ticket) {
            boolean ok = ctx().orderSelect((int) ticket, SELECT_BY_TICKET, MODE_TRADES);
            if (ok) selectedTicket = ticket;
            return ok;
        }

        @Override
        public boolean selectOrder(int index, int select, int pool) {
            boolean ok = ctx().orderSelect(index, select, pool);
            if (ok) selectedTicket = ctx().orderTicket();
            return ok;
        }

        /** Closes a position by an opposite one: both are closed at the market. */
        @Override
        public boolean closeOrderBy(long ticket, int opposite, int slippage) {
            return closeAtMarket(ticket, slippage) & closeAtMarket(opposite, slippage);
        }

        private boolean closeAtMarket(long ticket, int slippage) {
            if (!selectOrder(ticket)) return false;
            BSLEnvironment.TradingContext c = ctx();
            double price = c.orderType() == OP_BUY ? c.getBid() : c.getAsk();
            return c.orderClose(ticket, c.orderLots(), price, slippage);
        }

        @Override public int getOrdersTotal() { return ctx().ordersTotal(); }
        @Override public int getOrdersHistoryTotal() { return ctx().ordersHistoryTotal(); }
        @Override public int getOrderType() { return ctx().orderType(); }
        @Override public long getOrderTicket() { return ctx().orderTicket(); }
        @Override public String getOrderSymbol() { return ctx().orderSymbol(); }
        @Override public int getOrderMagic() { return ctx().orderMagicNumber(); }
        @Override public double getOrderOpenPrice() { return ctx().orderOpenPrice(); }
        @Override public double getOrderClosePrice() { return ctx().orderClosePrice(); }
        @Override public double getOrderLots() { return ctx().orderLots(); }
        @Override public double getOrderProfit() { return ctx().orderProfit(); }
        @Override public double getOrderStopLoss() { return ctx().orderStopLoss(); }
        @Override public double getOrderTakeProfit() { return ctx().orderTakeProfit(); }
        @Override public long getOrderOpenTime() { return ctx().orderOpenTime(); }
        @Override public long getOrderCloseTime() { return ctx().orderCloseTime(); }
        @Override public String getOrderComment() { return ctx().orderComment(); }
        /** 1 for a buy-side order, -1 for a sell-side one. */
        @Override public int getOrderDirection() { return ctx().orderType() % 2 == OP_BUY ? 1 : -1; }

        @Override
        public int callDllFunction(String dllName, String funcName, int handle, Object[] args) {
            ctx().print(ri.name + ": " + dllName + "::" + funcName + " — "
                    + (ri.settings.allowDllImports ? "DLL calls are not available here" : "DLL imports are not allowed"));
            return 0;
        }

        /** Indicators are computed on the robot's candles; the handle indexes its indicator list. */
        @Override
        public int createIndicator(String indicator, String symbol, int period, Object[] params) {
            synchronized (ri.indicatorHandles) {
                ri.indicatorHandles.add(new Object[]{indicator, params});
                return ri.indicatorHandles.size() - 1;
            }
        }

        /** Copies count values of an indicator's buffer from bar start on into out. */
        @Override
        public boolean readBarBuffer(int handle, int buffer, int start, int count, double[] out) {
            Object[] spec;
            synchronized (ri.indicatorHandles) {
                if (handle < 0 || handle >= ri.indicatorHandles.size()) return false;
                spec = ri.indicatorHandles.get(handle);
            }
            if (!hasCandles()) {
                return ctx().copyBuffer(ctx().createIndicatorHandle((String) spec[0], ri.symbol, getPeriod(), (Object[]) spec[1]),
                        buffer, start, count, out);
            }
            for (int i = 0; i < count && i < out.length; i++) {
                out[i] = indicatorValue((String) spec[0], (Object[]) spec[1], buffer, start + i);
            }
            return true;
        }

        private double indicatorValue(String name, Object[] p, int buffer, int shift) {
            IndicatorEngine e = ri.indicatorCalc;
            switch (name) {
                case "MA": return e.currentMovingAverage(i(p, 0), i(p, 1), i(p, 2), i(p, 3), shift);
                case "RSI": return e.currentRsi(i(p, 0), i(p, 1), shift);
                case "MACD": return e.currentPriceOscillator(i(p, 0), i(p, 1), i(p, 2), i(p, 3), buffer, shift);
                case "Stochastic": return e.currentStochastic(i(p, 0), i(p, 1), i(p, 2), i(p, 3), i(p, 4), buffer, shift);
                case "Bands": return e.currentBollingerBand(i(p, 0), d(p, 1), i(p, 2), i(p, 3), buffer, shift);
                case "ATR": return e.currentAverageTrueRange(i(p, 0), shift);
                case "CCI": return e.currentCci(i(p, 0), i(p, 1), shift);
                case "ADX": return e.currentDirectionalMovement(i(p, 0), i(p, 1), buffer, shift);
                default: return 0;
            }
        }

        private static int i(Object[] p, int k) { return p != null && k < p.length && p[k] instanceof Number ? ((Number) p[k]).intValue() : 0; }
        private static double d(Object[] p, int k) { return p != null && k < p.length && p[k] instanceof Number ? ((Number) p[k]).doubleValue() : 0; }

        /** Print: the terminal's journal (live programs) and the context's own log. */
        @Override
        public void logMessage(String message) {
            if (ri.kind != null) RobotAlerts.print(ri.kind, ri.name, ri.symbol, message);
            ctx().print(message);
        }

        /** Alert: the journal, sound and Robot Alerts window (live programs); a Print when alerts are off. */
        @Override
        public void showAlert(String message) {
            if (!ri.settings.enableAlerts) {
                logMessage(message);
                return;
            }
            if (ri.kind != null) RobotAlerts.alert(ri.kind, ri.name, ri.symbol, message);
            ctx().alert(message);
        }

        @Override public void sendNotification(String message) { ctx().print("Notification: " + message); }
        @Override public void setComment(String text) { ctx().comment(text); }

        @Override public int getLastError() { return ctx().getLastError(); }
        @Override public void resetLastError() { ctx().resetLastError(); }

        /** Commands to the terminal are not part of this engine's trading context. */
        @Override
        public boolean sendCommand(String symbol, int requestType, int requestId, long strLen, double data) {
            return false;
        }

        @Override
        public boolean deleteFile(String filename) {
            try {
                File f = DataFolders.getInstance().findFile("files", filename);
                return f != null && f.delete();
            } catch (Exception e) {
                return false;
            }
        }

        /** Levels are the robot's chart objects' properties, by object name. */
        @Override
        public boolean setLevel(String name, int specifier, double data) {
            BSLChartObject o = ri.chartObjects.get(name);
            if (o == null) return false;
            o.properties.put(specifier, data);
            return true;
        }

        @Override
        public double getLevel(String name, int specifier) {
            BSLChartObject o = ri.chartObjects.get(name);
            return o == null ? 0 : o.properties.getOrDefault(specifier, 0.0);
        }
    }
}
