/*
 * Loads one indicator script from disk, prepares its text and runs its lifecycle handlers in one
 * of two ways: through a BSLRuntimeBridge built on this instance, or, when that parse returns
 * false or throws, through a string-rewriting interpreter kept in this class. The constructor
 * reads and decodes the file, merges includes and registers named constants into the shared
 * variables map, then tries the bridge. After that the text is comment-stripped, define-expanded
 * and regex-scanned for inputs and function bodies. Callers then supply candles and quotes and
 * call runInit, runStart and runDeinit, which refresh Bars, Symbol and similar names before
 * dispatching. Built-in calls from the string interpreter go through callBuiltin, which writes the
 * per-slot buffer arrays, the chart objects and a static global-variable map; the host reads these
 * through getters and pushBuffers.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.bsl.ast.BuiltinFunctions;
import com.zalronix.bsl.indicator.IndicatorBuffers;
import com.zalronix.bsl.indicator.SeriesData;
import com.zalronix.bsl.util.ColorCodec;
import com.zalronix.bsl.util.MathUtil;
import com.zalronix.bsl.util.StringUtil;
import com.zalronix.bsl.util.TimeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Interpreter for BSL indicator source files.
 *   - Primary path: BSLRuntimeBridge (full AST parser)
 *   - Fallback path: legacy regex interpreter, flagged as degraded mode
 */
public class IndicatorRuntime {

    // ─── Identity ───
    private final String indicatorId;
    /**
     * Taken from the file name with a trailing .bsl or .bsi removed, so Trend.bsl becomes Trend.
     * It appears in every log line and in the message thrown for an unknown built-in.
     */
    private final String indicatorName;
    private final File sourceFile;
    /**
     * Holds the comment-stripped, define-expanded text that parseInputs and parseFunctions scan
     * with regular expressions. It stays null if the file could not be read.
     */
    private String sourceText;

    // ─── Instance state (one copy per runtime instance) ───
    private List<OhlcData> candles = new ArrayList<>();
    /**
     * Set once by the constructor, where it decides point and digits. Symbol, ChartSymbol,
     * OrderSymbol and SymbolInfoString return it; MarketInfo ignores its own symbol argument and
     * answers for this one.
     */
    private String symbol;
    /** Chart timeframe in minutes. */
    private int timeframe;
    /** Candle and indicator math engine behind the iMA/iRSI/iBands-style built-ins. */
    private final IndicatorEngine engine = new IndicatorEngine();
    /**
     * Derived from the symbol in the constructor: a name containing JPY gets 0.001 with 3 digits,
     * any other gets 0.00001 with 5. updateBuiltins republishes both as Point and Digits on every
     * run.
     */
    private double point;
    private int digits;
    /**
     * Bid and ask change only through setQuote, and both stay 0.0 until it is first called.
     * updateBuiltins copies them into the Bid and Ask variables before each handler runs.
     */
    private double bid;
    private double ask;
    /**
     * The LinkedHashMap keeps declaration order, so a host can list inputs as written. Every entry
     * is mirrored into variables, and setInput updates both maps together.
     */
    private Map<String, Object> inputs = new LinkedHashMap<>();
    /**
     * A single flat namespace for constants, colors, inputs, refreshed built-ins and every script
     * variable that is not a parameter of the running function. As a ConcurrentHashMap it rejects
     * null values: storing a null result throws NullPointerException, which executeBlock logs
     * before moving on to the next statement.
     */
    private Map<String, Object> variables = new ConcurrentHashMap<>();
    /**
     * Keyed by function name only, so a second definition with the same name replaces the first.
     * parseFunctions fills it on both load paths, and callFunction and evaluateCall dispatch
     * through it.
     */
    private Map<String, FunctionDef> functions = new HashMap<>();

    // ─── Chart Objects (instance-level) ───
    private Map<String, ChartObject> chartObjects = new ConcurrentHashMap<>();

    // ─── Buffers (instance-level) ───
    private static final int maxBuffers = 8;

    // Per-buffer data and render configuration.
    private double[][] buffers = new double[maxBuffers][];
    /**
     * Parallel per-slot arrays: index i describes buffers[i], and slots run from 0 to maxBuffers -
     * 1. The constructor fills the defaults before loadSource so that #property lines can override
     * them.
     */
    private int[] drawTypes = new int[maxBuffers];
    private int[] colors = new int[maxBuffers];
    private int[] styles = new int[maxBuffers];
    private String[] labels = new String[maxBuffers];
    private int[] drawBegins = new int[maxBuffers];
    private int[] shifts = new int[maxBuffers];
    private double[] emptyValues = new double[maxBuffers];
    private int[] arrowSizes = new int[maxBuffers];
    private int[] widths = new int[maxBuffers];
    private int[] arrowCodes = new int[maxBuffers];
    /**
     * One more than the highest slot that an indicator_buffers property or a SetIndex*, PlotIndex*
     * or IndicatorBuffers call has touched. Every update goes through Math.max, so the value grows
     * but never shrinks.
     */
    private int usedBuffers = 0;

    // ─── Named Buffers & Arrays (instance-level) ───
    private Map<String, double[]> namedBuffers = new ConcurrentHashMap<>();
    private Map<String, boolean[]> boolBuffers = new ConcurrentHashMap<>();
    private Map<String, int[]> intBuffers = new ConcurrentHashMap<>();
    private Map<String, String[]> stringBuffers = new ConcurrentHashMap<>();
    /**
     * Maps a slot to the array name given in SetIndexBuffer. setCandles and arrayResize use it to
     * keep namedBuffers and buffers pointing at the same array, and setBufferValue and
     * getArrayElement use it to resolve names.
     */
    private Map<Integer, String> bufferNames = new ConcurrentHashMap<>();
    /**
     * Holds the names marked by ArraySetAsSeries; ArrayFree clears them. Setting or clearing the
     * flag does not move any data.
     */
    private Set<String> seriesFlags = ConcurrentHashMap.newKeySet();

    // ─── Bridge Parser (instance-level) ───
    private com.zalronix.bsl.runtime.BSLRuntimeBridge parser;

    /**
     * Set to true only when the bridge parse returns false or throws. Once set, parser is null and
     * the run methods dispatch through the regex-parsed functions map; nothing in this class sets
     * the flag back to false.
     */
    private boolean degradedMode = false;
    /**
     * Holds the message of the exception the bridge threw, if any. It stays null when the bridge
     * simply returned false, and the fallback log then prints unknown.
     */
    private String parserError = null;

    public boolean isDegradedMode() {
        return degradedMode;
    }

    public String getLastParserError() {
        return parserError;
    }

    // ─── Indicator Context Reference ───
    private IndicatorBuffers indicatorContext;

    // ─── Misc (instance-level) ───
    private String commentText = "";

    // ─── Global variables, shared by all runtime instances ───
    private static Map<String, Double> globalVariables = new ConcurrentHashMap<>();
    /**
     * Each callFunction pushes one map that holds only the bound parameters and pops it in a
     * finally block. Lookups check the top map alone and then variables, so a callee never sees
     * its caller's parameters.
     */
    private Deque<Map<String, Object>> scopeStack = new ArrayDeque<>();

    // ─── Function definition (inner class, no static fields) ───
    private static class FunctionDef {
        /**
         * Filled by parseFunctions: paramTypes and paramNames come from splitting the header on
         * commas and whitespace, and body is the raw text between the opening brace and its
         * matching close.
         */
        String name;
        List<String> paramNames = new ArrayList<>();
        List<String> paramTypes = new ArrayList<>();
        String body;
        String returnType;
    }

    // ─── Chart Object (inner class) ───
    public static class ChartObject {
        /**
         * Key in chartObjects. ObjectCreate with a name that already exists replaces the stored
         * object with a fresh one.
         */
        public String name;
        public int objectType;
        public int window;
        public long time1, time2, time3;
        public double price1, price2, price3;
        /**
         * A new object starts with color 0xFFFFFF, the same value toColor returns for a null
         * argument.
         */
        public int color = 0xFFFFFF;
        public int style = 0;
        public int width = 1;
        public boolean back = false;
        public boolean fill = false;
        public String text = "";
        public String fontName = "Arial";
        public int fontSize = 10;
        public int xDistance, yDistance;
        public int corner = 0;
        public int anchor = 0;
        public boolean hidden = false;
        public boolean selectable = true;
        public boolean selected = false;
        public boolean rayLeft = false, rayRight = false;
        public String tooltip = "";
        public int arrowCode = 0;
        public int timeframes = 0;
        /**
         * bgColor and borderColor start at -1, the value registered for CLR_NONE and clrNONE.
         */
        public int bgColor = -1;
        public int borderColor = -1;
        public int borderType = 0;
        public int xSize, ySize;
        public boolean readonly = false;
        public int zOrder = 0;
        public int levels = 0;
        public double scale = 1.0;
        public double angle = 0.0;
    }

    // ─── Constructor ───
    public IndicatorRuntime(File sourceFile, String symbol, int timeframe) {
        // The first 8 characters of a random UUID string are hex digits, so two instances loaded
        // from the same file still get different ids, barring a collision.
        this.indicatorId = UUID.randomUUID().toString().substring(0, 8);
        // The alternation removes only a final .bsl or .bsi; any other extension stays part of the
        // name.
        this.indicatorName = sourceFile.getName().replaceAll("\\.(bsl|bsi|bsl|bsl)$", "");
        this.sourceFile = sourceFile;
        this.symbol = symbol;
        this.timeframe = timeframe;
        // The engine receives the chart timeframe here and again in setCandles, each time before
        // it is given candles.
        this.engine.setBaseTimeframe(timeframe);
        this.point = symbol.contains("JPY") ? 0.001 : 0.00001;
        this.digits = symbol.contains("JPY") ? 3 : 5;

        // Defaults for every slot: color 0xFF0000, style and draw type 0, width 1, an empty label,
        // zero draw begin and shift, and NaN as the empty value.
        for (int i = 0; i < maxBuffers; i++) {
            colors[i] = 0xFF0000;
            drawTypes[i] = 0;
            styles[i] = drawTypes[i];
            arrowSizes[i] = 0;
            widths[i] = 1;
            labels[i] = "";
            drawBegins[i] = 0;
            shifts[i] = 0;
            emptyValues[i] = Double.NaN;
        }

        // loadSource must run after the defaults loop because its #property handling writes into
        // colors, widths and styles. If the defaults came afterwards they would overwrite those
        // settings.
        loadSource();
    }

    /**
     * Builds the whole script state from the file: decode, merge includes, register constants,
     * then the bridge or the fallback. An exception outside the inner try blocks, such as a failed
     * file read, is logged and leaves the instance with no inputs or functions, so the run methods
     * find no handler to call.
     */
    private void loadSource() {
        try {
            byte[] bytes = Files.readAllBytes(sourceFile.toPath());
            String rawSource;
            // A byte-order mark of FF FE or FE FF selects UTF-16, whose decoder reads the mark to
            // choose the byte order. Any other file, including UTF-16 without a mark, is decoded
            // as UTF-8.
            if (bytes.length >= 2 && (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE
                    || bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)) {
                rawSource = new String(bytes, StandardCharsets.UTF_16);
            } else {
                rawSource = new String(bytes, StandardCharsets.UTF_8);
            }

            // Remove null chars
            rawSource = rawSource.replace("\0", "");

            // Merge #include files into source text BEFORE parsing
            try {
                // The lengths before and after merging are compared only to decide whether to log;
                // a merge that changes nothing prints no line.
                int origLen = rawSource.length();
                // Merging before any parsing lets the bridge and the regex scanners see included
                // code as if it were written inline. applyDefines later just drops any leftover
                // #include lines.
                rawSource = BSLEngine.mergeIncludes(rawSource, sourceFile);
                if (rawSource.length() != origLen) {
                    System.out.println("📎 Includes merged for " + indicatorName
                        + ": " + origLen + " -> " + rawSource.length() + " chars");
                }
            } catch (Exception e) {
                // A failed merge does not stop the load. It continues with the unmerged text, so
                // names defined only in the included files are unknown at run time.
                System.err.println("⚠️ Could not merge includes for "
                    + indicatorName + ": " + e.getMessage());
            }

            // Register built-in constants before parsing
            registerConstants();

            // Try the full AST parser through the bridge first
            boolean parsedSuccessfully = false;
            // Constants are registered before this point because parseInputs, which runs on either
            // path, resolves color initializers such as clrRed through variables. If they were
            // registered later, those inputs would fall through to ColorCodec.
            try {
                // The bridge is built fresh for each load and receives this instance.
                this.parser = new com.zalronix.bsl.runtime.BSLRuntimeBridge(this);
                // A false return leads to the fallback below, just as an exception does.
                boolean success = parser.parse(rawSource);
                if (success) {
                    parsedSuccessfully = true;
                    // Even when the bridge handles execution, the text is still stripped and
                    // define-expanded. applyDefines feeds #property lines to parseProperty, and
                    // parseInputs fills the inputs map that the host reads.
                    sourceText = stripComments(rawSource);
                    sourceText = applyDefines(sourceText);
                    parseInputs();
                    parseFunctions();
                    System.out.println("✅ BSLIndicatorRuntime loaded: "
                        + indicatorName + " | Mode: AST v3.0"
                        + " | Inputs: " + inputs.size()
                        + " | Functions: " + parser.countFunctions());
                }
            } catch (Exception bridgeError) {
                System.err.println("❌ BSL PARSER FAILED for "
                    + indicatorName + ": " + bridgeError.getMessage());
                bridgeError.printStackTrace();
                // Only the message is kept here, because the stack trace was printed on the line
                // above.
                parserError = bridgeError.getMessage();
            }
            // Also reached when the bridge returned false without throwing; parserError is then
            // still null.
            if (!parsedSuccessfully) {
                // Fall back to the legacy regex interpreter and flag degraded mode.
                this.parser = null;
                // The flag marks this instance for its whole life; nothing in this class resets
                // it.
                degradedMode = true;
                sourceText = stripComments(rawSource);
                sourceText = applyDefines(sourceText);
                parseInputs();
                parseFunctions();
                System.err.println("⚠️ DEGRADED MODE — " + indicatorName
                    + " is running on the legacy regex engine (String v2.0).");
                System.err.println("   Values from this indicator are "
                    + "NOT verified. Parser error: "
                    + (parserError != null ? parserError : "unknown"));
                System.err.println("   Inputs: " + inputs.size()
                    + " | Functions: " + functions.keySet());
            }

        } catch (Exception e) {
            System.err.println("⚠️ Error loading indicator: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // String-literal-aware comment stripper
    private String stripComments(String src) {
        // Scans once, tracking whether it is inside a double-quoted string, a single-quoted
        // literal, a line comment or a block comment, so comment markers inside quotes are kept.
        // For example, a = "x//y"; // z loses only the trailing comment. A line comment keeps its
        // ending newline, but newlines inside a block comment are dropped, so a multi-line block
        // comment joins the lines around it.
        StringBuilder sb = new StringBuilder();
        boolean inDouble = false, inSingle = false;
        boolean inLineComment = false, inBlockComment = false;
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            char next = (i + 1 < src.length()) ? src.charAt(i + 1) : '\0';

            // Newlines are handled first so that a line comment ends here and the newline survives
            // for applyDefines, which works line by line.
            if (c == '\n') {
                if (inLineComment) inLineComment = false;
                if (!inBlockComment) sb.append(c);
                i++;
                continue;
            }

            if (inLineComment || inBlockComment) {
                if (inBlockComment && c == '*' && next == '/') {
                    inBlockComment = false;
                    i += 2;
                } else {
                    i++;
                }
                continue;
            }

            if (c == '"' && !inSingle) {
                // A quote directly after a backslash is copied without toggling, so "a\"b" stays a
                // single string.
                if (i > 0 && src.charAt(i - 1) == '\\') { sb.append(c); i++; continue; }
                inDouble = !inDouble; sb.append(c); i++; continue;
            }
            if (c == '\'' && !inDouble) {
                if (i > 0 && src.charAt(i - 1) == '\\') { sb.append(c); i++; continue; }
                inSingle = !inSingle; sb.append(c); i++; continue;
            }
            if (inDouble || inSingle) { sb.append(c); i++; continue; }
            if (c == '/' && next == '/') { inLineComment = true; i += 2; continue; }
            if (c == '/' && next == '*') { inBlockComment = true; i += 2; continue; }
            // Anything outside quotes and comments is copied through one character at a time.
            sb.append(c); i++;
        }
        return sb.toString();
    }

    /**
     * Works line by line on the stripped text. #property lines go to parseProperty and #define
     * NAME VALUE lines are recorded; both are dropped from the output. A define applies only to
     * later lines, as a whole-word replacement: after #define LEN 14 the line p = LEN*2; becomes p
     * = 14*2; while LENGTH is untouched. A #define with no value, meaning no space after the name,
     * is ignored.
     */
    private String applyDefines(String src) {
        String[] lines = src.split("\n");
        StringBuilder sb = new StringBuilder();
        Map<String, String> defines = new HashMap<>();

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#property")) {
                parseProperty(trimmed);
            } else if (trimmed.startsWith("#define ")) {
                // 8 is the length of "#define " including the trailing space that the startsWith
                // test requires.
                String rest = trimmed.substring(8).trim();
                int space = rest.indexOf(' ');
                if (space > 0) {
                    defines.put(rest.substring(0, space).trim(),
                               rest.substring(space + 1).trim());
                }
            } else if (trimmed.startsWith("#include")) {
                // Already merged before strip; just skip line
            } else {
                String modLine = line;
                // defines is a HashMap, so when one define's value contains another define's name,
                // whether that name is replaced too depends on iteration order. Each define is
                // applied once per line.
                for (var entry : defines.entrySet()) {
                    modLine = modLine.replaceAll("\\b" +
                        Pattern.quote(entry.getKey()) + "\\b", Matcher.quoteReplacement(entry.getValue()));
                }
                // Every kept line gets a trailing newline, so the output ends with one even if the
                // input did not.
                sb.append(modLine).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * The if-chain handles at most one of window kind, buffer count, minimum and maximum. Four
     * independent regexes then read colorN, widthN, styleN and levelN, where N is 1-based in the
     * source and becomes slot N-1: indicator_color1 Red sets colors[0], and N outside 1..8 is
     * ignored. Any parse error, such as a non-numeric count, is swallowed and leaves earlier
     * values in place.
     */
    private void parseProperty(String line) {
        try {
            // The window kind is stored under __chart_window__, as 0 for the chart window and 1
            // for a separate window.
            if (line.contains("indicator_chart_window")) {
                variables.put("__chart_window__", 0);
            } else if (line.contains("indicator_separate_window")) {
                variables.put("__chart_window__", 1);
            } else if (line.contains("indicator_buffers")) {
                // Removes everything up to the keyword and the whitespace after it, so
                // indicator_buffers 3 yields "3".
                String numStr = line.replaceAll(".*indicator_buffers\\s+", "").trim();
                int nb = Integer.parseInt(numStr);
                usedBuffers = Math.max(usedBuffers, nb);
            } else if (line.contains("indicator_minimum")) {
                String numStr = line.replaceAll(".*indicator_minimum\\s+", "").trim();
                variables.put("__indicator_minimum__", Double.parseDouble(numStr));
            } else if (line.contains("indicator_maximum")) {
                String numStr = line.replaceAll(".*indicator_maximum\\s+", "").trim();
                variables.put("__indicator_maximum__", Double.parseDouble(numStr));
            }

            // Each of these four patterns is tried on every #property line, whatever the if-chain
            // above matched.
            Matcher mColor = Pattern.compile("indicator_color(\\d+)\\s+(\\S+)").matcher(line);
            if (mColor.find()) {
                int idx = Integer.parseInt(mColor.group(1)) - 1;
                if (idx >= 0 && idx < maxBuffers)
                    colors[idx] = ColorCodec.parseColor(mColor.group(2));
            }
            Matcher mWidth = Pattern.compile("indicator_width(\\d+)\\s+(\\d+)").matcher(line);
            if (mWidth.find()) {
                int idx = Integer.parseInt(mWidth.group(1)) - 1;
                if (idx >= 0 && idx < maxBuffers)
                    widths[idx] = Integer.parseInt(mWidth.group(2));
            }
            Matcher mStyle = Pattern.compile("indicator_style(\\d+)\\s+(\\d+)").matcher(line);
            if (mStyle.find()) {
                int idx = Integer.parseInt(mStyle.group(1)) - 1;
                if (idx >= 0 && idx < maxBuffers)
                    styles[idx] = Integer.parseInt(mStyle.group(2));
            }
            // A level keeps the source's 1-based number in its key, so indicator_level2 30 stores
            // 30.0 under __level_2__. Unlike the per-slot properties, N has no upper limit.
            Matcher mLevel = Pattern.compile("indicator_level(\\d+)\\s+([\\d.+-]+)").matcher(line);
            if (mLevel.find()) {
                variables.put("__level_" + mLevel.group(1) + "__",
                             Double.parseDouble(mLevel.group(2)));
            }
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Finds each input or extern declaration of a listed type that has an initializer, matching
     * keywords in any letter case, and stores the converted value in both inputs and variables.
     * The value is the text up to the first semicolon, so input int Period = 14; gives Period =
     * 14. A later declaration of the same name overwrites the value but keeps the entry's original
     * position.
     */
    private void parseInputs() {
        // Only the six listed type words are recognised, so declarations of types such as long or
        // float are not picked up as inputs.
        Pattern pInput = Pattern.compile(
            "(?:input|extern)\\s+(int|double|string|bool|color|datetime)\\s+(\\w+)\\s*=\\s*([^;]+);",
            Pattern.CASE_INSENSITIVE);
        Matcher m = pInput.matcher(sourceText);
        while (m.find()) {
            String type = m.group(1).toLowerCase();
            String name = m.group(2);
            String val = m.group(3).trim();
            // The type word was lowercased above, so Double is converted the same way as double.
            Object value = parseTypedValue(type, val);
            inputs.put(name, value);
            variables.put(name, value);
        }
    }

    /**
     * A regex finds headers made of a listed return type, a name, a parameter list without nested
     * parentheses, and an opening brace. The body is then cut out by counting braces from just
     * after that brace; braces inside string literals count too, since only comments were stripped
     * before this scan.
     */
    private void parseFunctions() {
        Pattern pFunc = Pattern.compile(
            "(void|int|double|string|bool|datetime|color)\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*\\{",
            Pattern.CASE_INSENSITIVE);
        Matcher m = pFunc.matcher(sourceText);

        while (m.find()) {
            FunctionDef func = new FunctionDef();
            func.returnType = m.group(1);
            func.name = m.group(2);

            // Parameter text is split on commas. Each part's first token becomes the type and its
            // last token the name, so "const int count" gives type const and name count, while a
            // single-token part such as void adds nothing.
            String params = m.group(3).trim();
            if (!params.isEmpty()) {
                for (String p : params.split(",")) {
                    p = p.trim();
                    String[] parts = p.split("\\s+");
                    if (parts.length >= 2) {
                        func.paramTypes.add(parts[0]);
                        func.paramNames.add(parts[parts.length - 1]);
                    }
                }
            }

            // brace starts at 1 for the brace the regex consumed. end stops one past the matching
            // close, which substring(start, end - 1) then excludes.
            int start = m.end();
            int brace = 1;
            int end = start;
            while (end < sourceText.length() && brace > 0) {
                char c = sourceText.charAt(end);
                if (c == '{') brace++;
                else if (c == '}') brace--;
                end++;
            }
            func.body = sourceText.substring(start, end - 1);
            // The last definition in the text wins when two functions share a name.
            functions.put(func.name, func);
        }
    }

    /**
     * Binds names to fixed values in variables so that the fallback interpreter can resolve them
     * as plain identifiers through lookupVariable. They share the map with script variables, so a
     * script assignment to one of these names replaces it. The object-property numbers here are
     * the codes that setObjectProperty, objectSetInteger and the ObjectGet helpers switch on.
     */
    private void registerConstants() {
        // Object types and properties
        variables.put("OBJ_VLINE", 0);
        variables.put("OBJ_HLINE", 1);
        variables.put("OBJ_TREND", 2);
        variables.put("OBJ_TRENDBYANGLE", 3);
        variables.put("OBJ_REGRESSION", 4);
        variables.put("OBJ_CHANNEL", 5);
        variables.put("OBJ_STDDEVCHANNEL", 6);
        variables.put("OBJ_GANNLINE", 7);
        variables.put("OBJ_GANNFAN", 8);
        variables.put("OBJ_GANNGRID", 9);
        variables.put("OBJ_FIBO", 10);
        variables.put("OBJ_FIBOTIMES", 11);
        variables.put("OBJ_FIBOFAN", 12);
        variables.put("OBJ_FIBOARC", 13);
        variables.put("OBJ_FIBOCHANNEL", 14);
        variables.put("OBJ_EXPANSION", 15);
        variables.put("OBJ_RECTANGLE", 18);
        variables.put("OBJ_TRIANGLE", 19);
        variables.put("OBJ_ELLIPSE", 20);
        variables.put("OBJ_PITCHFORK", 21);
        variables.put("OBJ_CYCLES", 22);
        variables.put("OBJ_TEXT", 23);
        variables.put("OBJ_ARROW", 24);
        variables.put("OBJ_LABEL", 25);
        variables.put("OBJ_BUTTON", 26);
        variables.put("OBJ_CHART", 27);
        variables.put("OBJ_BITMAP", 28);
        variables.put("OBJ_BITMAP_LABEL", 29);
        variables.put("OBJ_EDIT", 30);
        variables.put("OBJ_EVENT", 31);
        variables.put("OBJ_RECTANGLE_LABEL", 32);
        variables.put("OBJ_ARROW_THUMB_UP", 67);
        variables.put("OBJ_ARROW_THUMB_DOWN", 68);
        variables.put("OBJ_ARROW_UP", 241);
        variables.put("OBJ_ARROW_DOWN", 242);
        variables.put("OBJ_ARROW_STOP", 251);
        variables.put("OBJ_ARROW_CHECK", 252);
        variables.put("OBJ_ARROW_LEFT_PRICE", 5);
        variables.put("OBJ_ARROW_RIGHT_PRICE", 6);
        variables.put("OBJ_ARROW_BUY", 253);
        variables.put("OBJ_ARROW_SELL", 254);
        variables.put("OBJPROP_TIME1", 0);
        variables.put("OBJPROP_PRICE1", 1);
        variables.put("OBJPROP_TIME2", 2);
        variables.put("OBJPROP_PRICE2", 3);
        variables.put("OBJPROP_TIME3", 4);
        variables.put("OBJPROP_PRICE3", 5);
        variables.put("OBJPROP_COLOR", 6);
        variables.put("OBJPROP_STYLE", 7);
        variables.put("OBJPROP_WIDTH", 8);
        variables.put("OBJPROP_BACK", 9);
        variables.put("OBJPROP_ZORDER", 10);
        variables.put("OBJPROP_FILL", 11);
        variables.put("OBJPROP_HIDDEN", 12);
        variables.put("OBJPROP_SELECTED", 13);
        variables.put("OBJPROP_READONLY", 14);
        variables.put("OBJPROP_TYPE", 15);
        variables.put("OBJPROP_TIME", 16);
        variables.put("OBJPROP_PRICE", 17);
        variables.put("OBJPROP_LEVELS", 18);
        variables.put("OBJPROP_LEVELCOLOR", 19);
        variables.put("OBJPROP_LEVELSTYLE", 20);
        variables.put("OBJPROP_LEVELWIDTH", 21);
        variables.put("OBJPROP_ALIGN", 22);
        variables.put("OBJPROP_XDISTANCE", 23);
        variables.put("OBJPROP_YDISTANCE", 24);
        variables.put("OBJPROP_CORNER", 25);
        variables.put("OBJPROP_XSIZE", 26);
        variables.put("OBJPROP_YSIZE", 27);
        variables.put("OBJPROP_XOFFSET", 28);
        variables.put("OBJPROP_YOFFSET", 29);
        variables.put("OBJPROP_BORDER_TYPE", 30);
        variables.put("OBJPROP_BORDER_COLOR", 31);
        variables.put("OBJPROP_STATE", 32);
        variables.put("OBJPROP_FONT", 33);
        variables.put("OBJPROP_FONTSIZE", 34);
        variables.put("OBJPROP_RAY_LEFT", 35);
        variables.put("OBJPROP_RAY_RIGHT", 36);
        variables.put("OBJPROP_RAY", 37);
        variables.put("OBJPROP_ELLIPSE", 38);
        variables.put("OBJPROP_ARROWCODE", 39);
        variables.put("OBJPROP_SCALE", 40);
        variables.put("OBJPROP_ANGLE", 41);
        variables.put("OBJPROP_DEVIATION", 42);
        variables.put("OBJPROP_FIBOLEVELS", 46);
        variables.put("OBJPROP_LEVELVALUE", 47);
        variables.put("OBJPROP_LEVELTEXT", 48);
        variables.put("OBJPROP_BMPFILE", 50);
        variables.put("OBJPROP_SYMBOL", 51);
        variables.put("OBJPROP_TEXT", 52);
        variables.put("OBJPROP_TOOLTIP", 53);
        variables.put("OBJPROP_SELECTABLE", 54);
        variables.put("OBJPROP_ANCHOR", 58);
        variables.put("OBJPROP_TIMEFRAMES", 59);
        variables.put("OBJPROP_BGCOLOR", 60);

        // Draw types
        variables.put("DRAW_LINE", 0);
        // These draw-type codes are what setIndexStyle stores into drawTypes and styles. The host
        // reads them back through getBufferDrawTypes.
        variables.put("DRAW_SECTION", 1);
        variables.put("DRAW_HISTOGRAM", 2);
        variables.put("DRAW_ARROW", 3);
        variables.put("DRAW_ZIGZAG", 4);
        variables.put("DRAW_NONE", 12);
        variables.put("DRAW_FILLING", 7);
        variables.put("DRAW_BARS", 8);
        variables.put("DRAW_CANDLES", 9);
        variables.put("DRAW_COLOR_LINE", 10);
        variables.put("DRAW_COLOR_SECTION", 11);
        variables.put("DRAW_COLOR_HISTOGRAM", 13);
        variables.put("DRAW_COLOR_BARS", 14);
        variables.put("DRAW_COLOR_CANDLES", 15);
        variables.put("DRAW_COLOR_ZIGZAG", 16);
        variables.put("DRAW_COLOR_ARROW", 17);

        variables.put("STYLE_SOLID", 0);
        variables.put("STYLE_DASH", 1);
        variables.put("STYLE_DOT", 2);
        variables.put("STYLE_DASHDOT", 3);
        variables.put("STYLE_DASHDOTDOT", 4);

        // Applied price
        variables.put("PRICE_CLOSE", 0);
        // The applied-price codes match priceOf: 0 close, 1 open, 2 high, 3 low, 4 median, 5
        // typical, 6 weighted.
        variables.put("PRICE_OPEN", 1);
        variables.put("PRICE_HIGH", 2);
        variables.put("PRICE_LOW", 3);
        variables.put("PRICE_MEDIAN", 4);
        variables.put("PRICE_TYPICAL", 5);
        variables.put("PRICE_WEIGHTED", 6);

        // Timeframes are in minutes, the same unit as the timeframe field; PERIOD_CURRENT is 0.
        variables.put("PERIOD_CURRENT", 0);
        variables.put("PERIOD_M1", 1);
        variables.put("PERIOD_M5", 5);
        variables.put("PERIOD_M15", 15);
        variables.put("PERIOD_M30", 30);
        variables.put("PERIOD_H1", 60);
        variables.put("PERIOD_H4", 240);
        variables.put("PERIOD_D1", 1440);
        variables.put("PERIOD_W1", 10080);
        variables.put("PERIOD_MN1", 43200);

        variables.put("NULL", 0);

        // MODE_* constants
        variables.put("MODE_SMA", 0);
        // Several MODE_ names share a value, such as MODE_SMA and MODE_MAIN. MODE_OPEN, MODE_LOW,
        // MODE_HIGH and MODE_CLOSE are the modes findExtremeBar switches on, and MODE_TIME,
        // MODE_BID, MODE_ASK, MODE_POINT and MODE_DIGITS are the codes marketInfo answers.
        variables.put("MODE_EMA", 1);
        variables.put("MODE_SMMA", 2);
        variables.put("MODE_LWMA", 3);
        variables.put("MODE_MAIN", 0);
        variables.put("MODE_SIGNAL", 1);
        variables.put("MODE_UPPER", 1);
        variables.put("MODE_LOWER", 2);
        variables.put("MODE_PLUSDI", 1);
        variables.put("MODE_MINUSDI", 2);
        variables.put("MODE_GATORJAW", 1);
        variables.put("MODE_GATORTEETH", 2);
        variables.put("MODE_GATORLIPS", 3);
        variables.put("MODE_TENKANSEN", 1);
        variables.put("MODE_KIJUNSEN", 2);
        variables.put("MODE_SENKOUSPANA", 3);
        variables.put("MODE_SENKOUSPANB", 4);
        variables.put("MODE_CHIKOUSPAN", 5);
        variables.put("MODE_OPEN", 0);
        variables.put("MODE_LOW", 1);
        variables.put("MODE_HIGH", 2);
        variables.put("MODE_CLOSE", 3);
        variables.put("MODE_VOLUME", 4);
        variables.put("MODE_TIME", 5);
        variables.put("MODE_BID", 9);
        variables.put("MODE_ASK", 10);
        variables.put("MODE_POINT", 11);
        variables.put("MODE_DIGITS", 12);
        variables.put("MODE_SPREAD", 13);
        variables.put("MODE_STOPLEVEL", 14);
        variables.put("MODE_LOTSIZE", 15);
        variables.put("MODE_TICKVALUE", 16);
        variables.put("MODE_TICKSIZE", 17);
        variables.put("MODE_SWAPLONG", 18);
        variables.put("MODE_SWAPSHORT", 19);
        variables.put("MODE_MINLOT", 23);
        variables.put("MODE_LOTSTEP", 24);
        variables.put("MODE_MAXLOT", 25);
        variables.put("MODE_FREEZELEVEL", 33);
        variables.put("MODE_MARGINREQUIRED", 32);
        variables.put("MODE_ASCEND", 0);
        variables.put("MODE_DESCEND", 1);

        // Corner/Anchor
        variables.put("CORNER_LEFT_UPPER", 0);
        variables.put("CORNER_LEFT_LOWER", 1);
        variables.put("CORNER_RIGHT_UPPER", 2);
        variables.put("CORNER_RIGHT_LOWER", 3);
        variables.put("ANCHOR_LEFT_UPPER", 0);
        variables.put("ANCHOR_LEFT", 1);
        variables.put("ANCHOR_LEFT_LOWER", 2);
        variables.put("ANCHOR_LOWER", 3);
        variables.put("ANCHOR_RIGHT_LOWER", 4);
        variables.put("ANCHOR_RIGHT", 5);
        variables.put("ANCHOR_RIGHT_UPPER", 6);
        variables.put("ANCHOR_UPPER", 7);
        variables.put("ANCHOR_CENTER", 8);
        variables.put("ANCHOR_TOP", 0);
        variables.put("ANCHOR_BOTTOM", 3);

        // Order/Time constants
        variables.put("OP_BUY", 0);
        variables.put("OP_SELL", 1);
        variables.put("OP_BUYLIMIT", 2);
        variables.put("OP_SELLLIMIT", 3);
        variables.put("OP_BUYSTOP", 4);
        variables.put("OP_SELLSTOP", 5);
        variables.put("TIME_DATE", 1);
        variables.put("TIME_MINUTES", 2);
        variables.put("TIME_SECONDS", 4);

        // Misc structural constants
        variables.put("EMPTY_VALUE", 2.147483647E9);
        // EMPTY_VALUE is a large finite double, while each slot's default empty value is NaN. A
        // script that writes EMPTY_VALUE into a buffer stores that number.
        variables.put("EMPTY", -1);
        variables.put("WHOLE_ARRAY", 0);
        variables.put("CHARTS_MAX", 100);
        variables.put("INVALID_HANDLE", -1);
        variables.put("WRONG_VALUE", -1);
        variables.put("CLR_NONE", -1);

        // Init/deinit, trade, file, chart and symbol constants
        variables.put("INIT_SUCCEEDED", 0);
        variables.put("INIT_FAILED", -1);
        variables.put("REASON_REMOVE", 1);
        variables.put("REASON_CHARTCHANGE", 3);
        variables.put("REASON_PARAMETERS", 5);
        variables.put("REASON_RECOMPILE", 2);
        variables.put("REASON_CHARTCLOSE", 4);
        variables.put("REASON_ACCOUNT", 6);
        variables.put("SELECT_BY_POS", 0);
        variables.put("SELECT_BY_TICKET", 1);
        variables.put("MODE_TRADES", 0);
        variables.put("MODE_HISTORY", 1);
        variables.put("MODE_TRADEALLOWED", 22);
        variables.put("STO_LOWHIGH", 0);
        variables.put("STO_CLOSECLOSE", 1);
        variables.put("FILE_READ", 1);
        variables.put("FILE_WRITE", 2);
        variables.put("FILE_BIN", 4);
        variables.put("FILE_CSV", 8);
        variables.put("FILE_TXT", 16);
        variables.put("FILE_ANSI", 32);
        variables.put("FILE_UNICODE", 64);
        variables.put("FILE_SHARE_READ", 128);
        variables.put("FILE_SHARE_WRITE", 256);
        variables.put("FILE_COMMON", 4096);
        variables.put("CHART_IS_OFFLINE", 6);
        variables.put("CHART_FOREGROUND", 7);
        variables.put("CHART_SHIFT", 8);
        variables.put("CHART_AUTOSCROLL", 9);
        variables.put("CHART_SCALE", 10);
        variables.put("CHART_SHOW_OHLC", 11);
        variables.put("CHART_SHOW_BID_LINE", 12);
        variables.put("CHART_SHOW_ASK_LINE", 13);
        variables.put("CHART_COLOR_BACKGROUND", 14);
        variables.put("CHART_COLOR_FOREGROUND", 15);
        variables.put("CHART_WINDOW_IS_VISIBLE", 16);
        variables.put("CHART_PRICE_MIN", 2);
        variables.put("CHART_PRICE_MAX", 3);
        variables.put("CHART_HEIGHT_IN_PIXELS", 5);
        variables.put("CHART_WINDOWS_TOTAL", 17);
        variables.put("CHART_BRING_TO_TOP", 18);
        variables.put("CHART_SHOW_DATE_SCALE", 19);
        variables.put("CHART_SHOW_PRICE_SCALE", 20);
        variables.put("CHART_SUB_WINDOW", 0);
        variables.put("SYMBOL_TRADE_TICK_SIZE", 0.00001);
        variables.put("SYMBOL_TRADE_TICK_VALUE", 1.0);
        variables.put("SYMBOL_VOLUME_MIN", 0.01);
        variables.put("SYMBOL_VOLUME_MAX", 100.0);
        variables.put("SYMBOL_VOLUME_STEP", 0.01);
        variables.put("SYMBOL_SWAP_LONG", 0.0);
        variables.put("SYMBOL_SWAP_SHORT", 0.0);
        variables.put("SYMBOL_DIGITS", 5);
        variables.put("SYMBOL_POINT", 0.00001);
        variables.put("SYMBOL_SPREAD", 15);
        variables.put("SYMBOL_ARROWUP", 241);
        variables.put("SYMBOL_ARROWDOWN", 242);
        variables.put("SYMBOL_CHECKSIGN", 252);
        variables.put("SYMBOL_STOPSIGN", 251);
        variables.put("MAIN_LINE", 0);
        variables.put("SIGNAL_LINE", 1);
        variables.put("UPPER_BAND", 1);
        variables.put("LOWER_BAND", 2);
        variables.put("BASE_LINE", 0);
        variables.put("TENKANSEN_LINE", 0);
        variables.put("KIJUNSEN_LINE", 1);
        variables.put("SENKOUSPANA_LINE", 2);
        variables.put("SENKOUSPANB_LINE", 3);
        variables.put("CHIKOUSPAN_LINE", 4);
        variables.put("INDICATOR_DATA", 0);
        variables.put("INDICATOR_COLOR_INDEX", 1);
        variables.put("MB_OK", 0);
        variables.put("MB_OKCANCEL", 1);
        variables.put("MB_YESNO", 4);
        variables.put("MB_YESNOCANCEL", 3);
        variables.put("IDOK", 1);
        variables.put("IDCANCEL", 2);
        variables.put("IDYES", 6);
        variables.put("IDNO", 7);
        variables.put("PLOT_DRAW_TYPE", 0);
        variables.put("PLOT_ARROW", 1);
        variables.put("PLOT_LINE_STYLE", 2);
        variables.put("PLOT_LINE_WIDTH", 3);
        variables.put("PLOT_LINE_COLOR", 5);
        variables.put("PLOT_DRAW_BEGIN", 6);
        variables.put("PLOT_SHIFT", 7);
        variables.put("PLOT_EMPTY_VALUE", 9);
        variables.put("CHART_FIRST_VISIBLE_BAR", 2);
        variables.put("CHART_WIDTH_IN_BARS", 3);
        variables.put("CHART_VISIBLE_BARS", 7);

        // Booleans
        variables.put("True", true);
        // evaluate recognises true and false in any letter case before it looks anything up, so
        // these entries matter only for direct reads of variables, such as toColor's name lookup.
        variables.put("true", true);
        variables.put("TRUE", true);
        variables.put("False", false);
        variables.put("false", false);
        variables.put("FALSE", false);
        variables.put("clrNONE", -1);

        // Named colors
        registerColor("Black", 0x000000);
        // Each color is registered twice through registerColor, bare and with a clr prefix, so Red
        // and clrRed resolve to the same value.
        registerColor("DarkGreen", 0x006400);
        registerColor("DarkSlateGray", 0x2F4F4F);
        registerColor("Olive", 0x808000);
        registerColor("Green", 0x008000);
        registerColor("Teal", 0x008080);
        registerColor("Navy", 0x000080);
        registerColor("Purple", 0x800080);
        registerColor("Maroon", 0x800000);
        registerColor("Indigo", 0x4B0082);
        registerColor("MidnightBlue", 0x191970);
        registerColor("DarkBlue", 0x00008B);
        registerColor("DarkOliveGreen", 0x556B2F);
        registerColor("SaddleBrown", 0x8B4513);
        registerColor("ForestGreen", 0x228B22);
        registerColor("OliveDrab", 0x6B8E23);
        registerColor("SeaGreen", 0x2E8B57);
        registerColor("DarkGoldenrod", 0xB8860B);
        registerColor("DarkSlateBlue", 0x483D8B);
        registerColor("Sienna", 0xA0522D);
        registerColor("MediumBlue", 0x0000CD);
        registerColor("Brown", 0xA52A2A);
        registerColor("DarkTurquoise", 0x00CED1);
        registerColor("DimGray", 0x696969);
        registerColor("LightSeaGreen", 0x20B2AA);
        registerColor("DarkViolet", 0x9400D3);
        registerColor("FireBrick", 0xB22222);
        registerColor("MediumVioletRed", 0xC71585);
        registerColor("MediumSeaGreen", 0x3CB371);
        registerColor("Chocolate", 0xD2691E);
        registerColor("Crimson", 0xDC143C);
        registerColor("SteelBlue", 0x4682B4);
        registerColor("Goldenrod", 0xDAA520);
        registerColor("MediumSpringGreen", 0x00FA9A);
        registerColor("LawnGreen", 0x7CFC00);
        registerColor("CadetBlue", 0x5F9EA0);
        registerColor("DarkOrchid", 0x9932CC);
        registerColor("YellowGreen", 0x9ACD32);
        registerColor("LimeGreen", 0x32CD32);
        registerColor("OrangeRed", 0xFF4500);
        registerColor("DarkOrange", 0xFF8C00);
        registerColor("Orange", 0xFFA500);
        registerColor("Gold", 0xFFD700);
        registerColor("Yellow", 0xFFFF00);
        registerColor("Chartreuse", 0x7FFF00);
        registerColor("Lime", 0x00FF00);
        registerColor("SpringGreen", 0x00FF7F);
        registerColor("Aqua", 0x00FFFF);
        registerColor("Cyan", 0x00FFFF);
        registerColor("DeepSkyBlue", 0x00BFFF);
        registerColor("DodgerBlue", 0x1E90FF);
        registerColor("RoyalBlue", 0x4169E1);
        registerColor("Blue", 0x0000FF);
        registerColor("Magenta", 0xFF00FF);
        registerColor("Fuchsia", 0xFF00FF);
        registerColor("Red", 0xFF0000);
        registerColor("Tomato", 0xFF6347);
        registerColor("Coral", 0xFF7F50);
        registerColor("HotPink", 0xFF69B4);
        registerColor("DeepPink", 0xFF1493);
        registerColor("DarkSalmon", 0xE9967A);
        registerColor("Salmon", 0xFA8072);
        registerColor("LightSalmon", 0xFFA07A);
        registerColor("SandyBrown", 0xF4A460);
        registerColor("Peru", 0xCD853F);
        registerColor("DarkKhaki", 0xBDB76B);
        registerColor("Gray", 0x808080);
        registerColor("Grey", 0x808080);
        registerColor("SlateGray", 0x708090);
        registerColor("LightSlateGray", 0x778899);
        registerColor("MediumAquamarine", 0x66CDAA);
        registerColor("MediumTurquoise", 0x48D1CC);
        registerColor("MediumOrchid", 0xBA55D3);
        registerColor("MediumPurple", 0x9370DB);
        registerColor("CornflowerBlue", 0x6495ED);
        registerColor("SlateBlue", 0x6A5ACD);
        registerColor("MediumSlateBlue", 0x7B68EE);
        registerColor("Tan", 0xD2B48C);
        registerColor("BurlyWood", 0xDEB887);
        registerColor("RosyBrown", 0xBC8F8F);
        registerColor("DarkGray", 0xA9A9A9);
        registerColor("Silver", 0xC0C0C0);
        registerColor("PaleVioletRed", 0xDB7093);
        registerColor("IndianRed", 0xCD5C5C);
        registerColor("Orchid", 0xDA70D6);
        registerColor("Plum", 0xDDA0DD);
        registerColor("Khaki", 0xF0E68C);
        registerColor("PaleGoldenrod", 0xEEE8AA);
        registerColor("Violet", 0xEE82EE);
        registerColor("LightGreen", 0x90EE90);
        registerColor("PaleGreen", 0x98FB98);
        registerColor("Aquamarine", 0x7FFFD4);
        registerColor("PaleTurquoise", 0xAFEEEE);
        registerColor("LightBlue", 0xADD8E6);
        registerColor("LightGray", 0xD3D3D3);
        registerColor("LightSkyBlue", 0x87CEFA);
        registerColor("SkyBlue", 0x87CEEB);
        registerColor("PowderBlue", 0xB0E0E6);
        registerColor("LightSteelBlue", 0xB0C4DE);
        registerColor("Thistle", 0xD8BFD8);
        registerColor("Gainsboro", 0xDCDCDC);
        registerColor("Pink", 0xFFC0CB);
        registerColor("LightPink", 0xFFB6C1);
        registerColor("PeachPuff", 0xFFDAB9);
        registerColor("NavajoWhite", 0xFFDEAD);
        registerColor("Moccasin", 0xFFE4B5);
        registerColor("Bisque", 0xFFE4C4);
        registerColor("MistyRose", 0xFFE4E1);
        registerColor("BlanchedAlmond", 0xFFEBCD);
        registerColor("PapayaWhip", 0xFFEFD5);
        registerColor("AntiqueWhite", 0xFAEBD7);
        registerColor("Linen", 0xFAF0E6);
        registerColor("Beige", 0xF5F5DC);
        registerColor("Wheat", 0xF5DEB3);
        registerColor("Cornsilk", 0xFFF8DC);
        registerColor("LemonChiffon", 0xFFFACD);
        registerColor("LightGoldenrod", 0xFAFAD2);
        registerColor("LightYellow", 0xFFFFE0);
        registerColor("OldLace", 0xFDF5E6);
        registerColor("FloralWhite", 0xFFFAF0);
        registerColor("Seashell", 0xFFF5EE);
        registerColor("Honeydew", 0xF0FFF0);
        registerColor("MintCream", 0xF5FFFA);
        registerColor("Azure", 0xF0FFFF);
        registerColor("AliceBlue", 0xF0F8FF);
        registerColor("GhostWhite", 0xF8F8FF);
        registerColor("Lavender", 0xE6E6FA);
        registerColor("LavenderBlush", 0xFFF0F5);
        registerColor("LightCyan", 0xE0FFFF);
        registerColor("Snow", 0xFFFAFA);
        registerColor("Ivory", 0xFFFFF0);
        registerColor("WhiteSmoke", 0xF5F5F5);
        registerColor("White", 0xFFFFFF);
        registerColor("GreenYellow", 0xADFF2F);
        registerColor("Turquoise", 0x40E0D0);
    }

    /**
     * Both keys get the same integer. Registering the same name again would overwrite both, and
     * different names may share a value, as Aqua and Cyan do.
     */
    private void registerColor(String name, int bgr) {
        variables.put(name, bgr);
        // clr-prefixed alias (clrTeal, clrSpringGreen, clrLightSeaGreen, clrOrangeRed …)
        variables.put("clr" + name, bgr);
    }

    public void setCandles(List<OhlcData> c) {
        // A null list becomes an empty one, so later code can call size and isEmpty without
        // checking for null. A non-null list is kept by reference, not copied.
        this.candles = c != null ? c : new ArrayList<>();
        // The engine is given the timeframe first, then the same list object.
        engine.setBaseTimeframe(timeframe);
        engine.setCandles(this.candles);
        int n = this.candles.size();
        // Each slot is sized to the bar count; with no candles every slot becomes an empty array,
        // and writes into slots are then dropped.
        for (int i = 0; i < maxBuffers; i++) {
            buffers[i] = new double[n];
            Arrays.fill(buffers[i], 0.0);
        }
        // Without this loop namedBuffers would still point at the previous arrays, and writes made
        // by name would not appear in getBuffers.
        for (var e : bufferNames.entrySet()) {
            namedBuffers.put(e.getValue(), buffers[e.getKey()]);
        }
        // Update TimeUtil with chart time from latest candle
        if (!candles.isEmpty()) {
            // The last candle is the latest, so TimeUtil's chart time becomes its time, converted
            // to epoch seconds at UTC. A null time leaves the previous chart time in place.
            OhlcData last = candles.get(candles.size() - 1);
            if (last.getTime() != null) {
                long epochSeconds = last.getTime().toEpochSecond(ZoneOffset.UTC);
                TimeUtil.setChartTime(epochSeconds);
            }
        }
    }

    /**
     * Stores the host's value under the input name in both inputs and variables. When the current
     * value is an Integer and the new one is a String, the string is parsed with
     * ColorCodec.parseColor, so a color input can be set from a name such as Red; int inputs are
     * treated the same way. A name that was never declared is simply added.
     */
    public void setInput(String name, Object value) {
        Object oldValue = inputs.get(name);
        if (value instanceof String && oldValue instanceof Integer) {
            int colorVal = ColorCodec.parseColor((String) value);
            inputs.put(name, colorVal);
            variables.put(name, colorVal);
        } else {
            inputs.put(name, value);
            variables.put(name, value);
        }
        // The bridge is told only after both maps hold the new value.
        if (parser != null && parser.isParsed()) {
            parser.updateInputs();
        }
    }

    /**
     * Updates the fields and the Bid and Ask variables together, so scripts see the new quote even
     * before the next updateBuiltins.
     */
    public void setQuote(double bid, double ask) {
        this.bid = bid;
        this.ask = ask;
        variables.put("Bid", bid);
        variables.put("Ask", ask);
    }

    /**
     * Refreshes the built-in variables, then runs init through the bridge if it parsed. Otherwise
     * it calls a script function named init, or OnInit if there is no init, with no arguments; if
     * neither exists nothing runs.
     */
    public void runInit() {
        updateBuiltins();
        if (parser != null && parser.isParsed()) {
            parser.runInit(); return;
        }
        if (functions.containsKey("init")) callFunction("init");
        else if (functions.containsKey("OnInit")) callFunction("OnInit");
    }

    /**
     * Refreshes the built-in variables, then runs one tick through the bridge or the first of
     * start, OnCalculate and OnTick that the fallback found. Handlers are called without
     * arguments, so parameters such as rates_total stay unbound and resolve through variables
     * instead.
     */
    public void runStart() {
        updateBuiltins();
        if (parser != null && parser.isParsed()) {
            parser.dispatchTick(); return;
        }
        // Only the first handler found runs; a script that defines both start and OnCalculate runs
        // start alone.
        if (functions.containsKey("start")) callFunction("start");
        else if (functions.containsKey("OnCalculate")) callFunction("OnCalculate");
        else if (functions.containsKey("OnTick")) callFunction("OnTick");
    }

    /**
     * Unlike the other two run methods it does not refresh the built-in variables first. The
     * bridge receives 0 as the reason.
     */
    public void runDeinit() {
        if (parser != null && parser.isParsed()) {
            parser.runDeinit(0); return;
        }
        if (functions.containsKey("deinit")) callFunction("deinit");
        else if (functions.containsKey("OnDeinit")) callFunction("OnDeinit");
    }

    /**
     * Republishes chart state under the names scripts read, overwriting anything a script assigned
     * to those names during the previous run.
     */
    private void updateBuiltins() {
        int barCount = candles.size();
        variables.put("Bars", barCount);
        variables.put("Symbol", symbol);
        variables.put("Period", timeframe);
        variables.put("Point", point);
        variables.put("Digits", digits);
        variables.put("Bid", bid);
        variables.put("Ask", ask);
    }

    // ═══ Getters ═══
    public Map<String, ChartObject> getChartObjects() { return chartObjects; }
    /**
     * Returns the live array, not a copy, so script writes appear in it directly. setCandles and
     * arrayResize can swap inner arrays, so callers should re-read rather than hold an inner array
     * across those calls.
     */
    public double[][] getBuffers() { return buffers; }
    public int getUsedBuffers() { return usedBuffers; }
    public int[] getBufferDrawTypes() { return drawTypes; }
    public int[] getBufferColors() { return colors; }
    public int[] getBufferWidths() { return widths; }
    public int[] getBufferArrowCodes() { return arrowCodes; }
    public int[] getBufferStyles() { return styles; }
    public double[] getBufferEmptyValues() { return emptyValues; }

    /**
     * Also live. Labels double as array names: setBufferValue and getArrayElement match used slots
     * by label.
     */
    public String[] getBufferLabels() { return labels; }

    /**
     * Pushes at once, so the context's series sees the current arrays and settings without waiting
     * for the next SetIndex call.
     */
    public void setIndicatorContext(IndicatorBuffers ctx) {
        this.indicatorContext = ctx;
        pushBuffers();
    }

    public IndicatorBuffers getIndicatorContext() {
        return indicatorContext;
    }

    /**
     * Hands the SeriesData the live arrays together with the used-slot count. It returns quietly
     * when there is no context, or when the context has no series.
     */
    private void pushBuffers() {
        if (indicatorContext == null) return;
        SeriesData sd = indicatorContext.getSeries();
        if (sd == null) return;
        // References are passed, not copies, so later element writes are visible to the series
        // without another push; replacing a whole array is not.
        sd.setData(buffers, usedBuffers, styles, colors, labels,
            drawBegins, shifts, emptyValues);
        sd.setOffsetsAndSteps(arrowSizes, widths);
    }

    public String getIndicatorId() { return indicatorId; }
    public String getIndicatorName() { return indicatorName; }
    public Map<String, Object> getInputs() { return inputs; }
    public int getCandleCount() { return candles != null ? candles.size() : 0; }
    public List<OhlcData> getCandles() { return candles; }

    public double getBid() { return bid; }
    public double getAsk() { return ask; }
    public double getPoint() { return point; }
    public int getDigits() { return digits; }

    /** The symbol this indicator instance is attached to. */
    public String getSymbolName() { return symbol; }
    public int getTimeframe() { return timeframe; }
    /**
     * Returns the same map as getInputs, not a separate copy.
     */
    public Map<String, Object> getInputParameters() { return inputs; }
    /**
     * The live map: a change made through it acts like a script assignment for the fallback
     * interpreter.
     */
    public Map<String, Object> getVariablesMap() { return variables; }

    // ═══ Previously calculated bars (returned by IndicatorCounted) ═══
    private int prevCalculated = 0;

    /**
     * The host sets this value, and the IndicatorCounted built-in returns it unchanged; nothing in
     * this class updates it after a run.
     */
    public int getPrevCalculated() { return prevCalculated; }
    public void setPrevCalculated(int v) { this.prevCalculated = v; }

    /**
     * Reruns init only through the bridge. In fallback mode it only logs and leaves the script's
     * state as it is.
     */
    public void reinitialize() {
        if (parser != null && parser.isParsed()) {
            parser.runInit();
            System.out.println("✅ callOnInit(): Re-initialized via bridge.runInit()");
        } else {
            System.out.println("⚠️ callOnInit(): No bridge available, relying on recalculate");
        }
    }

    // ═══ Function calls ═══
    private static final int maxObjects = 150;

    /**
     * Binds positional arguments to parameter names in a fresh scope: extra arguments are dropped,
     * and parameters without an argument stay unbound and fall through to variables. The result is
     * the value carried by a return, or else the value of the body's last statement. Only
     * parameters are local; a variable declared in the body goes to the shared variables map and
     * survives the call. An unknown name logs and returns null.
     */
    private Object callFunction(String name, Object... args) {
        FunctionDef func = functions.get(name);
        if (func == null) {
            System.err.println("⚠️ Function not found: " + name);
            return null;
        }

        Map<String, Object> scope = new HashMap<>();
        // Stops at whichever is shorter, the parameter list or the argument list.
        for (int i = 0; i < func.paramNames.size() && i < args.length; i++) {
            scope.put(func.paramNames.get(i), args[i]);
        }

        // The push here and the pop in finally must stay paired, so that any exception leaving the
        // body, ReturnSignal included, still restores the caller's scope.
        scopeStack.push(scope);
        try {
            // The body text is split into statements again on every call.
            Object result = executeBlock(func.body);
            if (name.equals("decDateTradeDay")) { }
            return result;
        } catch (ReturnSignal rs) {
            // A return inside nested if, for, while or switch blocks arrives here, because those
            // constructs run their bodies through executeBlock, which rethrows it.
            return rs.value;
        } finally {
            scopeStack.pop();
        }
    }

    // Exception-based return signal
    private static class ReturnSignal extends RuntimeException {
        /**
         * Carries the value of a return statement. callFunction catches it and returns this
         * value, so it ends the whole script-function call.
         */
        Object value;
        ReturnSignal(Object v) { this.value = v; }
    }

    /**
     * Runs statements in order and returns the value of the last one, unless a return propagates
     * out of it. Any other exception is logged with the first 50 characters of the statement,
     * and execution continues with the next statement.
     */
    private Object executeBlock(String block) {
        String[] statements = splitStatements(block);
        Object lastResult = null;
        for (String stmt : statements) {
            stmt = stmt.trim();
            // Empty pieces left by stray semicolons are skipped.
            if (stmt.isEmpty()) continue;
            try {
                lastResult = executeStatement(stmt);
            } catch (ReturnSignal rs) {
                // ReturnSignal is a RuntimeException, so without this rethrow the generic catch
                // below would log a return as an error and carry on.
                throw rs;
            } catch (Exception e) {
                // Any other exception, including the one callBuiltin throws for an unknown
                // built-in, skips only the current statement; the rest of the block still runs.
                System.err.println("⚠️ Error executing: "
                    + stmt.substring(0, Math.min(50, stmt.length())));
                System.err.println("   " + e.getMessage());
            }
        }
        return lastResult;
    }

    /**
     * Splits at ';' outside braces and parentheses, and also right after a '}' that closes back to
     * depth 0 and is not followed by else, so a braced block ends its statement without a semicolon. "x=1;
     * for(i=0;i<3;i++){y+=i;} z=2" gives "x=1", "for(i=0;i<3;i++){y+=i;}" and "z=2". Parenthesis
     * depth keeps the for-header semicolons together. Only double quotes mark strings, and a quote
     * after a backslash does not toggle.
     */
    private String[] splitStatements(String block) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int braceDepth = 0, parenDepth = 0;
        boolean inStr = false;

        for (int i = 0; i < block.length(); i++) {
            char c = block.charAt(i);
            if (c == '"' && (i == 0 || block.charAt(i - 1) != '\\'))
                inStr = !inStr;

            if (!inStr) {
                // Braces and parentheses inside double-quoted strings do not change the depth.
                if (c == '{') braceDepth++;
                else if (c == '}') {
                    braceDepth--;
                    current.append(c);
                    if (braceDepth == 0 && parenDepth == 0) {
                        // Looking ahead for else keeps an if and its else branches in one
                        // statement, so executeIf sees them together. For if(a){x=1;} else {x=2;}
                        // the split after the first } is skipped.
                        if (block.substring(i + 1).trim().matches("(?s)else\\b.*")) continue;
                        String s = current.toString().trim();
                        if (!s.isEmpty()) result.add(s);
                        current = new StringBuilder();
                    }
                    // The } has already been appended above, so the shared append at the bottom of
                    // the loop must be skipped.
                    continue;
                } else if (c == '(') parenDepth++;
                else if (c == ')') parenDepth--;
                else if (c == ';' && braceDepth == 0 && parenDepth == 0) {
                    // A top-level semicolon ends a statement and is itself dropped.
                    String s = current.toString().trim();
                    if (!s.isEmpty()) result.add(s);
                    current = new StringBuilder();
                    continue;
                }
            }
            current.append(c);
        }
        // Text after the last separator, such as a final statement without a semicolon, becomes a
        // statement of its own.
        if (current.length() > 0) {
            String s = current.toString().trim();
            if (!s.isEmpty()) result.add(s);
        }
        return result.toArray(new String[0]);
    }

    /**
     * Classifies a statement by its leading text in a fixed order: typed declaration, for, while,
     * if, switch, return, assignment, bare expression containing a parenthesis, and finally
     * postfix ++ or --. The order matters: x = f(1) is an assignment because that test runs before
     * the call test. A statement that matches none of these returns null and has no effect.
     */
    private Object executeStatement(String stmt) {
        stmt = stmt.trim();
        if (stmt.isEmpty()) return null;

        // The type word must be followed by whitespace, so integer = 3 is not a declaration.
        if (stmt.matches("^(int|double|string|bool|datetime|color)\\s+.*"))
            return declareVariable(stmt);
        // A space or parenthesis must follow the keyword, so names like format or forward fall
        // through to assignment handling.
        if (stmt.startsWith("for ") || stmt.startsWith("for("))
            return executeFor(stmt);
        if (stmt.startsWith("while ") || stmt.startsWith("while("))
            return executeWhile(stmt);
        if (stmt.startsWith("if ") || stmt.startsWith("if("))
            return executeIf(stmt);
        if (stmt.startsWith("switch ") || stmt.startsWith("switch("))
            return executeSwitch(stmt);

        // The word boundary keeps a statement such as returnValue = 3 out of this branch.
        if (stmt.matches("(?s)return\\b.*")) {
            // 6 is the length of return. A trailing semicolon and one outer pair of parentheses
            // are then removed, so return(x+1); evaluates x+1.
            String s = stmt.substring(6).trim();
            if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
            // Handle return(value) parenthesized form
            if (s.startsWith("(") && s.endsWith(")"))
                s = s.substring(1, s.length() - 1).trim();
            Object value = s.isEmpty() ? null : evaluate(s);
            // The value travels as an exception so that it can unwind nested block executions up
            // to callFunction.
            throw new ReturnSignal(value);
        }

        // findAssignOp gives a position above 0 only for an assignment operator outside
        // parentheses, so a comparison like a == b falls through.
        if (findAssignOp(stmt) > 0) return executeAssign(stmt);
        if (stmt.contains("(")) return evaluate(stmt);

        // Example: with i holding 2, i++ stores 3.0. The stored value becomes a Double whatever
        // its old type, and the statement yields the old value. A non-numeric or unknown target is
        // left unchanged.
        if (stmt.endsWith("++") || stmt.endsWith("--")) {
            String var = stmt.substring(0, stmt.length() - 2).trim();
            Object val = lookupVariable(var);
            if (val instanceof Number) {
                double d = ((Number) val).doubleValue();
                setVariable(var, stmt.endsWith("++") ? d + 1 : d - 1);
            }
            return val;
        }
        return null;
    }

    /**
     * Returns the index of the first = at parenthesis depth 0, outside double quotes, that is not
     * part of ==, !=, <= or >=. For +=, -=, *= and /= it returns the index of the operator
     * character instead. Examples: x+=2 gives 1, buf[i] = 3 gives 7, and a==b gives -1. Square
     * brackets are not tracked.
     */
    private int findAssignOp(String stmt) {
        boolean inStr = false;
        int parenDepth = 0;
        for (int i = 0; i < stmt.length(); i++) {
            char c = stmt.charAt(i);
            if (c == '"' && (i == 0 || stmt.charAt(i - 1) != '\\'))
                inStr = !inStr;
            if (!inStr) {
                if (c == '(') parenDepth++;
                else if (c == ')') parenDepth--;
                // Anything inside parentheses is skipped, so f(a=1) is not an assignment at
                // statement level.
                if (parenDepth != 0) continue;
                if (c == '=') {
                    char prev = i > 0 ? stmt.charAt(i - 1) : ' ';
                    char next = i < stmt.length() - 1 ? stmt.charAt(i + 1) : ' ';
                    if (next != '=' && prev != '!' && prev != '<'
                        && prev != '>' && prev != '=') {
                        if (prev == '+' || prev == '-'
                            || prev == '*' || prev == '/') return i - 1;
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads one type, one name and an optional initializer. Without an initializer the type's zero
     * value is used (0, 0.0, "", false, 0L or 0), so double x; stores 0.0. The value goes through
     * setVariable, which writes to variables unless the name is a parameter of the running
     * function, so a declaration inside a function is not local.
     */
    private Object declareVariable(String stmt) {
        if (stmt.endsWith(";")) stmt = stmt.substring(0, stmt.length() - 1);
        // Only the first declared name in the statement is handled.
        Pattern p = Pattern.compile(
            "(int|double|string|bool|datetime|color)\\s+(\\w+)(?:\\s*=\\s*(.+))?");
        Matcher m = p.matcher(stmt);
        if (m.find()) {
            String type = m.group(1);
            String name = m.group(2);
            String valExpr = m.group(3);
            Object value = null;
            if (valExpr != null) {
                String vc = valExpr.trim();
                if (vc.endsWith(";")) vc = vc.substring(0, vc.length() - 1);
                value = evaluate(vc);
            } else {
                switch (type) {
                    case "int": value = 0; break;
                    case "double": value = 0.0; break;
                    case "string": value = ""; break;
                    case "bool": value = false; break;
                    case "datetime": value = 0L; break;
                    case "color": value = 0; break;
                }
            }
            setVariable(name, value);
            return value;
        }
        return null;
    }

    // String-aware paren/brace matching
    private Object executeFor(String stmt) {
        // Runs a braced for loop. The header between the matching parentheses is split into init,
        // condition and increment, and the body is the text inside the first brace after it. Init
        // runs once through executeStatement, so int i = 0 declares i in variables. A malformed
        // header or a missing brace is logged and the loop is skipped.
        int openParen = stmt.indexOf('(');
        if (openParen < 0) { System.err.println("   ⚠️ FOR: No opening paren found"); return null; }
        int closeParen = findClosingParen(stmt, openParen);
        if (closeParen < 0) { System.err.println("   ⚠️ FOR: No matching closing paren found"); return null; }

        String header = stmt.substring(openParen + 1, closeParen);
        // The header is split on semicolons, not commas, so an init part such as i=0, j=0 stays a
        // single piece.
        String[] parts = splitArgs(header);
        if (parts.length < 3) { System.err.println("   ⚠️ FOR: Header split into " + parts.length + " parts (need 3)"); return null; }
        String init = parts[0].trim();
        String cond = parts[1].trim();
        String inc = parts[2].trim();

        int openBrace = stmt.indexOf('{', closeParen);
        if (openBrace < 0) { System.err.println("   ⚠️ FOR: No opening brace found"); return null; }
        int closeBrace = findMatchingBrace(stmt, openBrace);
        if (closeBrace < 0) { System.err.println("   ⚠️ FOR: No matching closing brace found"); return null; }
        String body = stmt.substring(openBrace + 1, closeBrace);

        executeStatement(init);
        // Caps the body at 10000 runs per execution of the loop. The counter increases only when
        // the condition is true, so a condition that stays true runs the body 10000 times and
        // evaluates the condition 10001 times; the loop then exits without an error.
        int maxIter = 10000;
        int iter = 0;
        while (toBool(evaluate(cond)) && iter++ < maxIter) {
            executeBlock(body);
            executeStatement(inc);
        }
        return null;
    }

    /**
     * openIdx must point at the opening parenthesis. The first return of the depth to zero gives
     * the matching ), parentheses inside double-quoted strings are ignored, and -1 means no match
     * was found.
     */
    private int findClosingParen(String s, int openIdx) {
        int depth = 0;
        boolean inStr = false;
        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) inStr = !inStr;
            if (!inStr) {
                if (c == '(') depth++;
                else if (c == ')') {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same scheme as findClosingParen, applied to braces; executeFor, executeWhile and executeIf
     * use it to find where a block ends.
     */
    private int findMatchingBrace(String s, int openIdx) {
        int depth = 0;
        boolean inStr = false;
        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) inStr = !inStr;
            if (!inStr) {
                if (c == '{') depth++;
                else if (c == '}') {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        }
        return -1;
    }

    /**
     * Splits on semicolons at parenthesis depth 0 outside double quotes, which fits a for header:
     * i=0; i<n; i++ gives three parts. It returns at least one element, even for an empty string.
     */
    private String[] splitArgs(String s) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int parenDepth = 0;
        boolean inStr = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) inStr = !inStr;
            if (!inStr) {
                if (c == '(') parenDepth++;
                else if (c == ')') parenDepth--;
                else if (c == ';' && parenDepth == 0) { args.add(cur.toString()); cur = new StringBuilder(); continue; }
            }
            cur.append(c);
        }
        args.add(cur.toString());
        return args.toArray(new String[0]);
    }

    /**
     * Same shape and 10000-run cap as executeFor, without init and increment. If any part cannot
     * be found it returns null without running the body or logging.
     */
    private Object executeWhile(String stmt) {
        int op = stmt.indexOf('(');
        if (op < 0) return null;
        int cp = findClosingParen(stmt, op);
        if (cp < 0) return null;
        String cond = stmt.substring(op + 1, cp).trim();
        int ob = stmt.indexOf('{', cp);
        if (ob < 0) return null;
        int cb = findMatchingBrace(stmt, ob);
        if (cb < 0) return null;
        String body = stmt.substring(ob + 1, cb);
        int iter = 0, maxIter = 10000;
        while (toBool(evaluate(cond)) && iter++ < maxIter)
            executeBlock(body);
        return null;
    }

    /**
     * Takes the condition from the first parentheses and the then-block from the first braced
     * block after them. An else if keeps the text after else and runs it as a statement list,
     * which recurses into executeIf; a plain else uses its own braced block. For if(a){x=1;} else
     * if(b){x=2;} else {x=3;} with a false and b true, x becomes 2. The result is the value of the
     * block that ran, or null.
     */
    private Object executeIf(String stmt) {
        int op = stmt.indexOf('(');
        if (op < 0) return null;
        int cp = findClosingParen(stmt, op);
        if (cp < 0) return null;
        String cond = stmt.substring(op + 1, cp).trim();
        int ob = stmt.indexOf('{', cp);
        if (ob < 0) return null;
        int cb = findMatchingBrace(stmt, ob);
        if (cb < 0) return null;
        String thenBody = stmt.substring(ob + 1, cb);

        String elseBody = null;
        String after = stmt.substring(cb + 1).trim();
        // An else-if runs as an if statement of its own.
        if (after.matches("(?s)else\\s+if\\b.*")) elseBody = after.substring(4);
        else if (after.startsWith("else")) {
            int eob = after.indexOf('{');
            if (eob >= 0) {
                int ecb = findMatchingBrace(after, eob);
                if (ecb >= 0) elseBody = after.substring(eob + 1, ecb);
            }
        }

        // The condition is evaluated only after both branches have been located, so an else part
        // that cannot be parsed does not stop the then-block from running.
        if (toBool(evaluate(cond))) return executeBlock(thenBody);
        else if (elseBody != null) return executeBlock(elseBody);
        return null;
    }

    /**
     * Compound operators are tested first, each with a plain contains over the whole statement;
     * after that the first = splits target from expression. Compound results are stored as
     * doubles, and /= by zero stores 0. A bracketed target writes one element through
     * setBufferValue, with the index taken from the text between the first [ and the first ].
     * Example: a = b == c stores the comparison result in a.
     */
    private Object executeAssign(String stmt) {
        String[] ops = {"+=", "-=", "*=", "/="};
        for (String op : ops) {
            if (stmt.contains(op)) {
                String[] parts = stmt.split(Pattern.quote(op), 2);
                String target = parts[0].trim();
                String expr = parts[1].trim();

                if (target.contains("[")) {
                    int bs = target.indexOf('[');
                    int be = target.indexOf(']');
                    String bufName = target.substring(0, bs).trim();
                    String idxExpr = target.substring(bs + 1, be);
                    int idx = toInt(evaluate(idxExpr));
                    // The current element is read with getArrayElement's lookup order. An index
                    // beyond the array reads 0.0, and setBufferValue then drops the write.
                    double current = toDouble(getArrayElement(target));
                    double value = toDouble(evaluate(expr));
                    double result = 0;
                    switch (op) {
                        case "+=": result = current + value; break;
                        case "-=": result = current - value; break;
                        case "*=": result = current * value; break;
                        // Division by zero yields 0 instead of Infinity or NaN.
                        case "/=": result = value != 0 ? current / value : 0; break;
                    }
                    setBufferValue(bufName, idx, result);
                    return result;
                }
                Object current = lookupVariable(target);
                Object value = evaluate(expr);
                double result = 0;
                switch (op) {
                    case "+=": result = toDouble(current) + toDouble(value); break;
                    case "-=": result = toDouble(current) - toDouble(value); break;
                    case "*=": result = toDouble(current) * toDouble(value); break;
                    case "/=": result = toDouble(value) != 0 ? toDouble(current) / toDouble(value) : 0; break;
                }
                setVariable(target, result);
                return result;
            }
        }

        int eq = stmt.indexOf('=');
        if (eq > 0) {
            String target = stmt.substring(0, eq).trim();
            String expr = stmt.substring(eq + 1).trim();
            // The right-hand side is evaluated before the index expression, so its side effects
            // happen first.
            Object value = evaluate(expr);
            if (target.contains("[")) {
                int bs = target.indexOf('[');
                int be = target.indexOf(']');
                String bufName = target.substring(0, bs).trim();
                String idxStr = target.substring(bs + 1, be);
                int idx = toInt(evaluate(idxStr));
                setBufferValue(bufName, idx, toDouble(value));
                return value;
            }
            if (target.equals("dt")) { }
            // Plain assignment keeps the evaluated type, unlike compound assignment: x = 5 stores
            // the Integer 5.
            setVariable(target, value);
            return value;
        }
        return null;
    }

    /**
     * Resolves the name in this order: a named buffer, a slot registered by SetIndexBuffer, then a
     * used slot whose label equals the name. If none matches, a new named buffer sized to the
     * candle count is created. Writes outside the array are dropped without notice: with 100
     * candles, tmp[5] = 2 creates a 100-element tmp with 2.0 at index 5, while tmp[150] = 2
     * creates it all zeros.
     */
    private void setBufferValue(String name, int idx, double value) {
        if (namedBuffers.containsKey(name)) {
            double[] buf = namedBuffers.get(name);
            if (idx >= 0 && idx < buf.length) buf[idx] = value;
            return;
        }
        for (var e : bufferNames.entrySet()) {
            if (e.getValue().equals(name)) {
                int bufIdx = e.getKey();
                if (bufIdx >= 0 && bufIdx < maxBuffers
                    && buffers[bufIdx] != null && idx >= 0
                    && idx < buffers[bufIdx].length)
                    buffers[bufIdx][idx] = value;
                return;
            }
        }
        for (int i = 0; i < usedBuffers; i++) {
            if (labels[i] != null && labels[i].equals(name)) {
                if (buffers[i] != null && idx >= 0 && idx < buffers[i].length)
                    buffers[i][idx] = value;
                return;
            }
        }
        // The 1000 fallback applies only if candles were null, which setCandles prevents by
        // storing an empty list instead.
        int barCount = candles != null ? candles.size() : 1000;
        double[] newBuf = new double[barCount];
        if (idx >= 0 && idx < barCount) newBuf[idx] = value;
        namedBuffers.put(name, newBuf);
    }

    // ═══ Expression evaluation ═══
    private Object evaluate(String expr) {
        // Tries literals first, then splits at operators in a fixed order: ternary, leading !,
        // leading -(, fully wrapping parentheses, single |, single &, &&, ||, comparisons, +, -,
        // *, /, and finally indexing, calls and plain names. The operator found first becomes the
        // outermost one, so an operator checked earlier binds more loosely: 2+3*4 splits at + and
        // gives 14.0. Arithmetic yields Double, comparisons and logic Boolean, and the bitwise
        // operators Integer.
        expr = expr.trim();
        if (expr.isEmpty()) return null;

        // A whole expression in double quotes with no unescaped quote inside is a string literal
        // and is returned without its quotes. "a" + "b" fails that test because of the inner
        // quotes, and goes on to the + split.
        if (expr.startsWith("\"") && expr.endsWith("\"")
            && expr.substring(1, expr.length() - 1).replace("\\\"", "").indexOf('"') < 0)
            return expr.substring(1, expr.length() - 1);

        // Integer literals become Integer and literals with a dot become Double. An integer
        // literal beyond int range makes parseInt throw, which ends the statement in executeBlock.
        if (expr.matches("-?\\d+\\.?\\d*")) {
            if (expr.contains(".")) return Double.parseDouble(expr);
            return Integer.parseInt(expr);
        }
        if (expr.equalsIgnoreCase("true")) return true;
        if (expr.equalsIgnoreCase("false")) return false;
        // Color literals of the form C'...' are decoded by ColorCodec.
        if (expr.startsWith("C'") && expr.endsWith("'"))
            return ColorCodec.parseColor(expr);

        // The condition is everything before the first top-level ?, and the true branch ends at
        // the first top-level : after it, so a?1:b?2:3 evaluates as a?1:(b?2:3).
        int ternQ = findTernaryQuestion(expr);
        if (ternQ > 0) {
            String condExpr = expr.substring(0, ternQ).trim();
            String rest = expr.substring(ternQ + 1).trim();
            int ternC = findTernaryColon(rest);
            // Without a matching colon the ? is ignored and evaluation continues with the later
            // rules.
            if (ternC > 0) {
                String trueExpr = rest.substring(0, ternC).trim();
                String falseExpr = rest.substring(ternC + 1).trim();
                return toBool(evaluate(condExpr)) ? evaluate(trueExpr) : evaluate(falseExpr);
            }
        }

        // A leading != is excluded so it is not read as a negation.
        if (expr.startsWith("!") && !expr.startsWith("!="))
            return !toBool(evaluate(expr.substring(1)));

        // Only a minus directly before an opening parenthesis is unary here; a literal like -5 was
        // already handled above.
        if (expr.startsWith("-(") && expr.endsWith(")"))
            return -toDouble(evaluate(expr.substring(1)));

        // Parentheses are stripped only when the first one closes at the very end: (a+b) loses
        // them, but (a)+(b) keeps them and is split at +.
        if (expr.startsWith("(") && expr.endsWith(")")) {
            int close = findClosingParen(expr, 0);
            if (close == expr.length() - 1)
                return evaluate(expr.substring(1, expr.length() - 1));
        }

        // A | followed by another | belongs to ||, so it is left for the logical rule below; the
        // same test applies to & and && next.
        int pipeIdx = indexOfToken(expr, "|");
        if (pipeIdx > 0 && (pipeIdx + 1 >= expr.length()
            || expr.charAt(pipeIdx + 1) != '|')) {
            return toInt(evaluate(expr.substring(0, pipeIdx)))
                 | toInt(evaluate(expr.substring(pipeIdx + 1)));
        }
        int ampIdx = indexOfToken(expr, "&");
        if (ampIdx > 0 && (ampIdx + 1 >= expr.length()
            || expr.charAt(ampIdx + 1) != '&')) {
            return toInt(evaluate(expr.substring(0, ampIdx)))
                 & toInt(evaluate(expr.substring(ampIdx + 1)));
        }

        int logAndIdx = indexOfToken(expr, "&&");
        if (logAndIdx > 0) {
            // Java's short-circuit operators are used, so the right side, and any calls in it, is
            // skipped when the left side already decides the result.
            return toBool(evaluate(expr.substring(0, logAndIdx)))
                   && toBool(evaluate(expr.substring(logAndIdx + 2)));
        }
        int logOrIdx = indexOfToken(expr, "||");
        if (logOrIdx > 0) {
            return toBool(evaluate(expr.substring(0, logOrIdx)))
                   || toBool(evaluate(expr.substring(logOrIdx + 2)));
        }

        // Two-character operators are tried first so that a<=b splits at <= and not at <.
        String[] compOps = {"==", "!=", "<=", ">=", "<", ">"};
        for (String op : compOps) {
            int idx = indexOfToken(expr, op);
            if (idx > 0) {
                Object left = evaluate(expr.substring(0, idx));
                Object right = evaluate(expr.substring(idx + op.length()));
                return compareValues(left, right, op);
            }
        }

        // The first top-level + splits the expression, so a-b+c becomes (a-b)+c.
        int plusIdx = indexOfToken(expr, "+");
        if (plusIdx > 0) {
            Object left = evaluate(expr.substring(0, plusIdx));
            Object right = evaluate(expr.substring(plusIdx + 1));
            // If either side is a String the result is concatenation through Java's toString, so
            // "n=" + (2+3) gives n=5.0, because the sum is a Double.
            if (left instanceof String || right instanceof String)
                return left + "" + right;
            return toDouble(left) + toDouble(right);
        }
        // Minus splits at its last top-level occurrence, so a-b-c groups as (a-b)-c.
        // lastIndexOfToken skips a minus directly after =, <, > or !.
        int minusIdx = lastIndexOfToken(expr, "-");
        if (minusIdx > 0) {
            return toDouble(evaluate(expr.substring(0, minusIdx)))
                 - toDouble(evaluate(expr.substring(minusIdx + 1)));
        }

        int mulIdx = indexOfToken(expr, "*");
        if (mulIdx > 0) {
            return toDouble(evaluate(expr.substring(0, mulIdx)))
                 * toDouble(evaluate(expr.substring(mulIdx + 1)));
        }
        // Division also splits at the last slash, so 8/4/2 is (8/4)/2 = 1.0.
        int divIdx = lastIndexOfToken(expr, "/");
        if (divIdx > 0) {
            double divisor = toDouble(evaluate(expr.substring(divIdx + 1)));
            // The divisor is evaluated first, and a zero divisor returns 0.0 without evaluating
            // the left side.
            if (divisor == 0) return 0.0;
            return toDouble(evaluate(expr.substring(0, divIdx))) / divisor;
        }

        // Brackets and calls are reached only after every operator split has failed, so f(x)+1 is
        // split at + before the call is considered.
        if (expr.contains("["))
            return getArrayElement(expr);
        if (expr.contains("("))
            return evaluateCall(expr);

        // An unknown name yields null, which the conversion helpers turn into 0, false or an empty
        // string.
        return lookupVariable(expr);
    }

    /**
     * Returns the first position where the token starts at parenthesis and bracket depth 0,
     * outside double quotes, or -1 if there is none. In (a+b)*c, + gives -1 and * gives 5.
     * Position 0 can be returned, but evaluate acts only on results above 0, so a leading sign or
     * operator is never used as a split point.
     */
    private int indexOfToken(String expr, String token) {
        int parenDepth = 0, brackDepth = 0;
        boolean inStr = false;
        for (int i = 0; i < expr.length() - token.length() + 1; i++) {
            char c = expr.charAt(i);
            // Quote toggling here ignores backslashes, unlike splitStatements.
            if (c == '"') inStr = !inStr;
            if (!inStr) {
                if (c == '(') parenDepth++;
                else if (c == ')') parenDepth--;
                else if (c == '[') brackDepth++;
                else if (c == ']') brackDepth--;
                if (parenDepth == 0 && brackDepth == 0) {
                    if (expr.substring(i).startsWith(token)) return i;
                }
            }
        }
        return -1;
    }

    /**
     * Scans from the right with reversed depth counting and returns the start of the last
     * top-level occurrence, skipping one that follows =, <, > or !. Index 0 is never examined for
     * a one-character token. Double quotes are not tracked. Example: a-b-c gives 3.
     */
    private int lastIndexOfToken(String expr, String token) {
        int parenDepth = 0, brackDepth = 0;
        for (int i = expr.length() - 1; i >= token.length(); i--) {
            char c = expr.charAt(i);
            if (c == ')') parenDepth++;
            else if (c == '(') parenDepth--;
            else if (c == ']') brackDepth++;
            else if (c == '[') brackDepth--;
            if (parenDepth == 0 && brackDepth == 0) {
                if (expr.substring(i - token.length() + 1, i + 1).equals(token)) {
                    if (i > 0 && "=<>!".indexOf(expr.charAt(i - 1)) >= 0)
                        continue;
                    return i - token.length() + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the first ? at combined parenthesis-and-bracket depth 0 outside quotes, ignoring
     * position 0; returns -1 if there is none.
     */
    private int findTernaryQuestion(String expr) {
        int depth = 0;
        boolean inStr = false;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '"') inStr = !inStr;
            if (!inStr) {
                if (c == '(') depth++;
                else if (c == ')') depth--;
                else if (c == '[') depth++;
                else if (c == ']') depth--;
                if (depth == 0 && c == '?' && i > 0) return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first : at depth 0 outside quotes; evaluate applies it to the text after the ?.
     */
    private int findTernaryColon(String expr) {
        int depth = 0;
        boolean inStr = false;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '"') inStr = !inStr;
            if (!inStr) {
                if (c == '(' || c == '[') depth++;
                else if (c == ')' || c == ']') depth--;
                if (depth == 0 && c == ':') return i;
            }
        }
        return -1;
    }

    // Switch statement support
    private Object executeSwitch(String stmt) {
        // Evaluates the selector as a number and splits the body before each case or default:
        // label. Once a case matches, its body and those of the cases after it run until a body
        // that contains break; that body is cut at the word and the switch ends. For
        // switch(2){case 1: a=1; case 2: b=2; case 3: c=3; break;} this runs b=2 and then c=3. A
        // default body runs only if no earlier case in the text has matched.
        int op = stmt.indexOf('(');
        int cp = findClosingParen(stmt, op);
        if (op < 0 || cp < 0) return null;
        String switchExprStr = stmt.substring(op + 1, cp).trim();
        double switchVal = toDouble(evaluate(switchExprStr));

        int ob = stmt.indexOf('{', cp);
        if (ob < 0) return null;
        // Everything after the opening brace is the body, minus one trailing }.
        String body = stmt.substring(ob + 1);
        if (body.endsWith("}"))
            body = body.substring(0, body.length() - 1);

        boolean matched = false;
        int fallthrough = 0;

        // The lookahead split keeps each case or default keyword at the start of its clause.
        String[] clauses = body.split("(?=case\\s|default\\s*:)");
        for (String clause : clauses) {
            clause = clause.trim();
            if (clause.isEmpty()) continue;

            if (clause.startsWith("case ")) {
                int colon = clause.indexOf(':');
                String valStr = clause.substring(5, colon).trim();
                double caseVal = toDouble(evaluate(valStr));
                // Case values match within 0.0001, so a selector of 1.00001 still picks case 1.
                if (!matched && Math.abs(switchVal - caseVal) < 0.0001)
                    matched = true;
                if (matched) {
                    String caseBody = clause.substring(colon + 1).trim();
                    // The body is cut at the first occurrence of the text break, and only what
                    // comes before it runs.
                    if (caseBody.contains("break")) {
                        caseBody = caseBody.substring(0,
                            caseBody.indexOf("break")).trim();
                        if (caseBody.endsWith(";"))
                            caseBody = caseBody.substring(0,
                                caseBody.length() - 1);
                        executeBlock(caseBody);
                        // This break leaves the Java loop over clauses, which ends the switch.
                        break;
                    } else {
                        executeBlock(caseBody);
                    }
                }
            } else if (clause.startsWith("default")) {
                if (!matched) {
                    String caseBody = clause.substring(
                        clause.indexOf(':') + 1).trim();
                    if (caseBody.contains("break"))
                        caseBody = caseBody.substring(0,
                            caseBody.indexOf("break")).trim();
                    executeBlock(caseBody);
                }
            }
        }
        return null;
    }

    private boolean compareValues(Object a, Object b, String op) {
        if (a instanceof String && b instanceof String && (op.equals("==") || op.equals("!=")))
            return a.equals(b) == op.equals("==");
        double da = toDouble(a);
        double db = toDouble(b);
        switch (op) {
            case "==": return da == db;
            case "!=": return da != db;
            case "<": return da < db;
            case ">": return da > db;
            case "<=": return da <= db;
            case ">=": return da >= db;
        }
        return false;
    }

    /**
     * The name is the text before the first [ and the index is the text up to the last ], so
     * a[b[1]] uses b[1] as the index. Lookup order: named double arrays, int arrays, used slots by
     * label, slots by SetIndexBuffer name, then the price series High, Low, Open, Close, Volume
     * and Time in any letter case. An out-of-range index or an unknown name gives 0.0, or 0 for
     * int arrays.
     */
    private Object getArrayElement(String expr) {
        int bs = expr.indexOf('[');
        int be = expr.lastIndexOf(']');
        if (bs < 0 || be < 0) return null;

        String name = expr.substring(0, bs).trim();
        String idxStr = expr.substring(bs + 1, be);
        int idx = toInt(evaluate(idxStr));

        if (namedBuffers.containsKey(name)) {
            double[] buf = namedBuffers.get(name);
            int arrayIdx = seriesFlags.contains(name)
                ? idx
                : idx;
            if (arrayIdx >= 0 && arrayIdx < buf.length) return buf[arrayIdx];
            return 0.0;
        }
        // int arrays are consulted only after named double arrays of the same name.
        if (intBuffers.containsKey(name)) {
            int[] buf = intBuffers.get(name);
            if (idx >= 0 && idx < buf.length) return buf[idx];
            return 0;
        }

        for (int i = 0; i < usedBuffers; i++) {
            if (labels[i] != null && labels[i].equals(name)) {
                if (buffers[i] != null && idx >= 0 && idx < buffers[i].length)
                    return buffers[i][idx];
                return 0.0;
            }
        }
        for (var e : bufferNames.entrySet()) {
            if (e.getValue().equals(name)) {
                int bufIdx = e.getKey();
                if (bufIdx >= 0 && bufIdx < maxBuffers
                    && buffers[bufIdx] != null && idx >= 0
                    && idx < buffers[bufIdx].length)
                    return buffers[bufIdx][idx];
                return 0.0;
            }
        }
        // Negative indexes and an empty candle list give 0.0.
        if (idx >= 0 && !candles.isEmpty()) {
            String nameLC = name.toLowerCase();
            int barIdx;
            if (nameLC.equals("high") || nameLC.equals("low") ||
                nameLC.equals("open") || nameLC.equals("close") ||
                nameLC.equals("volume") || nameLC.equals("time")) {
                // Price series count back from the latest bar: with 100 candles, Close[0] reads
                // element 99, Close[99] reads element 0, and Close[100] gives 0.0.
                barIdx = candles.size() - 1 - idx;
            } else {
                barIdx = idx;
            }
            if (barIdx >= 0 && barIdx < candles.size()) {
                OhlcData candle = candles.get(barIdx);
                switch (nameLC) {
                    case "high": return candle.getHigh();
                    case "low": return candle.getLow();
                    case "open": return candle.getOpen();
                    case "close": return candle.getClose();
                    // Volume comes back as a double, and Time as epoch seconds from TimeUtil or 0
                    // when the candle has no time.
                    case "volume": return (double) candle.getVolume();
                    case "time":
                        return candle.getTime() != null
                            ? TimeUtil.toEpochSeconds(candle.getTime()) : 0L;
                }
            }
            return 0.0;
        }
        return 0.0;
    }

    /**
     * The name is the text before the first parenthesis and the arguments are the text up to its
     * matching parenthesis. All arguments are evaluated before dispatch, and a function parsed
     * from the script takes precedence over a built-in of the same name.
     */
    private Object evaluateCall(String expr) {
        int op = expr.indexOf('(');
        int cp = findClosingParen(expr, op);
        if (op < 0 || cp < 0) {
            System.err.println("   ⚠️ evaluateFunctionCall: bad parens in: " + expr);
            return null;
        }
        String name = expr.substring(0, op).trim();
        String argsStr = expr.substring(op + 1, cp);

        if (name.isEmpty()) {
            System.err.println("   ⚠️ evaluateFunctionCall: empty function name from: " + expr);
            return null;
        }
        // Arguments are evaluated even for built-ins that never read them, so their side effects
        // always happen.
        List<Object> args = evaluateArgs(argsStr);
        // These two names always resolve to the built-in, even if the script defines them.
        if (!name.equals("decDateTradeDay") && !name.equals("TimeDayOfWeek")) {
            if (functions.containsKey(name)) {
                return callFunction(name, args.toArray());
            }
            Object result = callBuiltin(name, args);
            // StringReplace changes the variable named by its first argument.
            if (name.equals("StringReplace")) {
                // The target is the raw text of the first argument, so the write-back happens only
                // when that text is a variable name with a non-null value. With s holding aXa,
                // StringReplace(s, "X", "b") leaves s as aba and returns 1.
                String target = argsStr.split(",", 2)[0].trim();
                if (lookupVariable(target) != null) setVariable(target, args.get(0));
            }
            return result;
        }
        // Same dispatch as above, without the StringReplace write-back.
        return callBuiltin(name, args);
    }

    /**
     * Splits on commas at parenthesis depth 0 outside double quotes and evaluates each piece. An
     * empty argument text gives an empty list. An empty piece after the last comma is dropped,
     * while an empty piece between commas is evaluated to null. Brackets are not tracked.
     */
    private List<Object> evaluateArgs(String argsStr) {
        List<Object> args = new ArrayList<>();
        if (argsStr.trim().isEmpty()) return args;
        StringBuilder current = new StringBuilder();
        int parenDepth = 0;
        boolean inStr = false;
        for (char c : argsStr.toCharArray()) {
            if (c == '"') inStr = !inStr;
            if (!inStr) {
                if (c == '(') parenDepth++;
                else if (c == ')') parenDepth--;
                else if (c == ',' && parenDepth == 0) {
                    args.add(evaluate(current.toString().trim()));
                    current = new StringBuilder();
                    continue;
                }
            }
            current.append(c);
        }
        if (current.length() > 0)
            args.add(evaluate(current.toString().trim()));
        return args;
    }

    // Built-in function dispatch
    Object callBuiltin(String name, List<Object> args) {
        if (!name.equals("StrToTime") && !name.equals("TimeToStr") && name.equals("ObjectSet")) {

        }
        // A built-in that reads args.get(n) without checking the size first throws
        // IndexOutOfBoundsException when called with too few arguments, and in the fallback
        // interpreter that skips the statement. The Symbol through Bars cases let those names also
        // be called as functions.
        switch (name) {
            case "Symbol": return symbol;
            case "Period": return this.timeframe;
            case "Digits": return this.digits;
            case "Point": return this.point;
            case "Bid": return this.bid;
            case "Ask": return this.ask;
            // Bars as a call reads the candle list directly, while the Bars variable is only as
            // fresh as the last updateBuiltins.
            case "Bars": return candles != null ? candles.size() : 0;

            // marketInfo ignores the symbol argument and answers for this chart.
            case "MarketInfo": return marketInfo(args);
            // These take (symbol, timeframe, shift). The symbol is not passed on; the engine
            // receives the timeframe and the shift.
            case "iOpen": return openAt(args);
            case "iClose": return closeAt(args);
            case "iHigh": return highAt(args);
            case "iLow": return lowAt(args);
            case "iVolume": return volumeAt(args);
            case "iTime": return timeAt(args);

            // Object built-ins act only on this instance's chartObjects.
            case "ObjectCreate": return createChartObject(args);
            case "ObjectDelete": return deleteChartObject(args);
            case "ObjectSet": return setObjectProperty(args);
            case "ObjectSetText": return setObjectText(args);
            case "ObjectFind": return findObject(args);
            case "ObjectGet": return objectGetDouble(args);
            case "ObjectGetInteger": return objectGetInteger(args);
            case "ObjectSetInteger": return objectSetInteger(args);
            case "ObjectsTotal": return chartObjects.size();

            // Each of these registers the slot as used and pushes the new settings to the
            // SeriesData; SetIndexArrow only records the arrow code.
            case "IndicatorBuffers": return setBufferCount(args);
            case "SetIndexBuffer": return setIndexBuffer(args);
            case "SetIndexStyle": return setIndexStyle(args);
            case "SetIndexLabel": return setIndexLabel(args);
            case "SetIndexDrawBegin": return setIndexDrawBegin(args);
            case "SetIndexShift": return setIndexShift(args);
            case "SetIndexEmptyValue": return setIndexEmptyValue(args);
            case "SetIndexArrow": return setIndexArrow(args);
            case "PlotIndexSetInteger": return plotIndexSetInteger(args);
            case "PlotIndexSetDouble": return plotIndexSetDouble(args);
            case "PlotIndexSetString": return plotIndexSetString(args);

            // Time arguments go through toLong, so a fractional value is truncated toward zero.
            case "CurTime": case "TimeCurrent": return TimeUtil.currentTime();
            case "TimeYear": return TimeUtil.yearOf(toLong(args.get(0)));
            case "TimeMonth": return TimeUtil.monthOf(toLong(args.get(0)));
            case "TimeDay": return TimeUtil.dayOf(toLong(args.get(0)));
            case "TimeHour": return TimeUtil.hourOf(toLong(args.get(0)));
            case "TimeMinute": return TimeUtil.minuteOf(toLong(args.get(0)));
            case "TimeSeconds": return TimeUtil.secondOf(toLong(args.get(0)));
            case "TimeDayOfWeek": return TimeUtil.weekdayOf(toLong(args.get(0)));
            // The two-argument form passes the format flags on; with one argument TimeUtil's
            // default format is used.
            case "TimeToStr": case "TimeToString":
                if (args.size() >= 2) return TimeUtil.formatTime(toLong(args.get(0)),
                    toInt(args.get(1)));
                return TimeUtil.formatTimeDefault(toLong(args.get(0)));
            case "StrToTime": case "StringToTime": {
                String s = toString(args.get(0));
                // Normalize "HH:MM.SS" to "HH:MM:SS"
                if (s != null && s.contains(" ")) {
                    // Only the part after the first space changes, and every dot in it becomes a
                    // colon: "D 10:30.15" becomes "D 10:30:15".
                    String[] p = s.split(" ", 2);
                    if (p.length == 2 && p[1].contains(".")) {
                        s = p[0] + " " + p[1].replace(".", ":");
                    }
                }
                return TimeUtil.parseTime(s);
            }
            // MathMod and the other Math* names here go through MathUtil; the lower-case C-style
            // names further down call java.lang.Math directly.
            case "MathMod": return MathUtil.modDouble(toDouble(args.get(0)),
                toDouble(args.get(1)));

            case "MathAbs": return MathUtil.absDouble(toDouble(args.get(0)));
            case "MathMax": return MathUtil.maxDouble(toDouble(args.get(0)),
                toDouble(args.get(1)));
            case "MathMin": return MathUtil.minDouble(toDouble(args.get(0)),
                toDouble(args.get(1)));
            case "MathRound": return MathUtil.roundDouble(toDouble(args.get(0)));
            case "MathFloor": return MathUtil.floorDouble(toDouble(args.get(0)));
            case "MathCeil": return MathUtil.ceilDouble(toDouble(args.get(0)));
            case "MathSqrt": return MathUtil.sqrtDouble(toDouble(args.get(0)));
            case "MathPow": return MathUtil.powDouble(toDouble(args.get(0)),
                toDouble(args.get(1)));

            // Reached from evaluateCall even when the script defines a function with this name.
            case "decDateTradeDay": return dayStart(args);

            // The digits argument is required; with only one argument, args.get(1) throws.
            case "DoubleToStr": case "DoubleToString":
                return MathUtil.formatFixed(toDouble(args.get(0)), toInt(args.get(1)));

            case "IntegerToString": return MathUtil.longToString(toLong(args.get(0)));

            case "StringLen": return StringUtil.safeLength(toString(args.get(0)));
            // Three arguments give a start and a length; two take everything from the start.
            case "StringSubstr":
                if (args.size() >= 3) return StringUtil.substringRange(toString(args.get(0)),
                    toInt(args.get(1)), toInt(args.get(2)));
                return StringUtil.substringFrom(toString(args.get(0)), toInt(args.get(1)));

            // iHighest and iLowest delegate to Highest and Lowest, so each pair behaves the same.
            case "iBarShift": return barShift(args);
            case "Highest": return highestBar(args);
            case "Lowest": return lowestBar(args);
            case "iHighest": return highestIndex(args);
            case "iLowest": return lowestIndex(args);

            // These array built-ins use toString of the evaluated first argument as the array's
            // name in namedBuffers.
            case "ArrayResize": return arrayResize(args);
            case "ArrayInitialize": return arrayInitialize(args);
            case "ArrayCopy": return arrayCopy(args);
            case "ArraySetAsSeries": return arraySetAsSeries(args);
            case "ArraySize": return arraySize(args);
            case "ArrayMaximum": return arrayMaximum(args);
            case "ArrayMinimum": return arrayMinimum(args);
            case "ArraySort": return arraySort(args);
            case "ArrayFree": arrayFree(args); return null;

            case "IndicatorSetString": return indicatorSetString(args);
            case "IndicatorSetInteger": return indicatorSetInteger(args);
            case "IndicatorSetDouble": return indicatorSetDouble(args);
            case "IndicatorDigits": indicatorDigitsSet(args); return null;
            case "IndicatorShortName": indicatorShortName(args); return null;

            // Indicator built-ins pass the timeframe and parameters to the engine and drop the
            // symbol argument, so they always read this instance's candles.
            case "iMA": return movingAverage(args);
            case "iRSI": return relativeStrength(args);
            case "iBands": return bollingerBands(args);
            case "iMACD": return macd(args);
            case "iStochastic": return stochastic(args);
            case "iATR": return averageTrueRange(args);
            case "iADX": return directionalIndex(args);
            case "iCCI": return commodityChannel(args);
            case "iMomentum": return momentum(args);
            case "iWPR": return williamsPercent(args);

            // Comment replaces the stored text; Print and Alert write a line to standard output.
            case "Comment": return comment(args);
            case "Print": return print(args);
            case "Alert": return alert(args);

            case "ObjectSetString": return objectSetString(args);
            case "ObjectSetDouble": return objectSetDouble(args);
            case "ObjectGetDouble": return objectGetValue(args);
            case "ObjectGetString": return objectGetString(args);
            case "ObjectMove": return objectMove(args);
            case "ObjectName": return objectName(args);
            case "ObjectType": return objectType(args);
            case "ObjectDescription": return objectDescription(args);
            // Clears every object, whatever the arguments.
            case "ObjectsDeleteAll": chartObjects.clear(); return 0;

            // ═══════════════════════════════════════════════════
            // Window / Chart functions
            // ═══════════════════════════════════════════════════
            case "WindowFind": case "ChartWindowFind":
                // The window cases return fixed values or values derived from the candles and the
                // quote, and none of them changes any state.
                return 0; // Always return main window
            case "WindowFirstVisibleBar":
                return 0;
            case "WindowBarsPerChart":
                // Reports at most 200 bars.
                return candles != null ? Math.min(candles.size(), 200) : 0;
            case "WindowPriceMin":
                // Scans every candle on each call.
                return candles != null && !candles.isEmpty()
                    ? candles.stream().mapToDouble(c -> c.getLow()).min().orElse(0) : 0.0;
            case "WindowPriceMax":
                return candles != null && !candles.isEmpty()
                    ? candles.stream().mapToDouble(c -> c.getHigh()).max().orElse(0) : 0.0;
            case "WindowTimeOnDropped":
                return TimeUtil.currentTime();
            case "WindowPriceOnDropped":
                return bid;
            case "WindowXOnDropped": return 0;
            case "WindowYOnDropped": return 0;
            case "WindowIsVisible": return true;

            // ═══════════════════════════════════════════════════
            // Chart properties (stubs - graphical only)
            // ═══════════════════════════════════════════════════
            case "ChartID": return 0L;
            // ChartPeriod and ChartSymbol report the fields; the setters after them report success
            // and store nothing.
            case "ChartPeriod": return timeframe;
            case "ChartSymbol": return symbol;
            case "ChartSetInteger": case "ChartSetDouble":
            case "ChartSetString":
                return true; // Graphical - no-op
            case "ChartGetInteger": return 0;
            case "ChartGetDouble": return 0.0;
            case "ChartGetString": return "";
            case "ChartRedraw": return null;

            // ═══════════════════════════════════════════════════
            // String functions
            // ═══════════════════════════════════════════════════
            case "StringFind":
                // Uses Java's indexOf, so the result is -1 when the text is not found or the start
                // lies beyond the end; the start defaults to 0.
                return toString(args.get(0)).indexOf(
                    toString(args.get(1)),
                    (args.size() > 2) ? toInt(args.get(2)) : 0);

            // Replaces one occurrence per pass, using a quoted pattern and a literal replacement,
            // and counts the passes: "aa" with a replaced by b gives bb and 2. The loop tests
            // contains after each pass, so a replacement that contains the search text keeps
            // matching until count passes 1000.
            case "StringReplace": {
                String str = toString(args.get(0));
                String search = toString(args.get(1));
                String replace = toString(args.get(2));
                // An empty search returns 0 and leaves the argument unchanged; without this check
                // the loop could not end, since every string contains "".
                if (search.isEmpty()) return 0;
                int count = 0;
                while (str.contains(search)) {
                    str = str.replaceFirst(
                        java.util.regex.Pattern.quote(search), Matcher.quoteReplacement(replace));
                    count++;
                    if (count > 1000) break;
                }
                // The changed string is left in the first argument's slot, from where the caller
                // writes it back to the script's variable.
                args.set(0, str);
                // Returns the number of replacements. The new string reaches the script only
                // through evaluateCall's write-back.
                return count;
            }

            // stripLeading and stripTrailing remove Unicode whitespace, not only spaces.
            case "StringTrimLeft":
                return toString(args.get(0)).stripLeading();
            case "StringTrimRight":
                return toString(args.get(0)).stripTrailing();
            case "StringToLower":
                return toString(args.get(0)).toLowerCase();
            case "StringToUpper":
                return toString(args.get(0)).toUpperCase();
            // Null arguments add an empty string, through toString.
            case "StringConcatenate": {
                StringBuilder concat = new StringBuilder();
                for (Object a : args) concat.append(toString(a));
                return concat.toString();
            }
            case "StringGetCharacter": case "StringGetChar": {
                String s = toString(args.get(0));
                int idx = toInt(args.get(1));
                // A position outside the string gives 0.
                return (idx >= 0 && idx < s.length()) ? (int) s.charAt(idx) : 0;
            }

            // The cast keeps only the low 16 bits of the code.
            case "CharToStr": case "CharToString": case "ShortToString":
                return String.valueOf((char) toInt(args.get(0)));

            // Numbers are passed through unchanged, everything else as a string, and %g is
            // rewritten to %f. Java's %d accepts only integral types, so a computed value, which
            // is a Double, makes format throw and the raw format string is returned.
            case "StringFormat": {
                if (args.isEmpty()) return "";
                String fmt = toString(args.get(0));
                Object[] fmtArgs = new Object[args.size() - 1];
                for (int i = 1; i < args.size(); i++) {
                    fmtArgs[i - 1] = (args.get(i) instanceof Number)
                        ? args.get(i) : toString(args.get(i));
                }
                try {
                    return String.format(fmt.replace("%g", "%f"), fmtArgs);
                } catch (Exception e) { return fmt; }
            }

            // Standard Java math: the log of a negative number is NaN and the log of 0 is
            // -Infinity, and both propagate into later arithmetic.
            case "MathLog": return Math.log(toDouble(args.get(0)));
            case "MathLog10": return Math.log10(toDouble(args.get(0)));
            case "MathExp": return Math.exp(toDouble(args.get(0)));
            case "MathSin": return Math.sin(toDouble(args.get(0)));
            case "MathCos": return Math.cos(toDouble(args.get(0)));
            case "MathTan": return Math.tan(toDouble(args.get(0)));
            case "MathArcsin": case "asin":
                return Math.asin(toDouble(args.get(0)));
            case "MathArccos": case "acos":
                return Math.acos(toDouble(args.get(0)));
            case "MathArctan": case "atan":
                return Math.atan(toDouble(args.get(0)));
            // Returns an int in 0..32767. MathSrand does nothing, so the sequence cannot be
            // reseeded.
            case "MathRand": return (int) (Math.random() * 32768);
            case "MathSrand": return null;

            // True only for finite, non-NaN values. A non-numeric string converts to 0.0 first and
            // so counts as valid.
            case "MathIsValidNumber": {
                double v = toDouble(args.get(0));
                return !Double.isNaN(v) && !Double.isInfinite(v);
            }

            // Scales, rounds half up with Math.round, then scales back: 1.23456 with 2 digits
            // gives round(123.456) = 123, then 1.23. Negative digits round to tens and beyond, so
            // 1234 with -1 gives 1230.0.
            case "NormalizeDouble": {
                double val = toDouble(args.get(0));
                double scale = Math.pow(10, toInt(args.get(1)));
                return Math.round(val * scale) / scale;
            }

            // ═══════════════════════════════════════════════════
            // Account functions (return sane defaults)
            // ═══════════════════════════════════════════════════
            case "AccountBalance": return 10000.0;
            // Account queries return fixed values; no account is read.
            case "AccountEquity": return 10000.0;
            case "AccountFreeMargin": return 10000.0;
            case "AccountProfit": return 0.0;
            case "AccountCurrency": return "USD";
            case "AccountCompany": return "Example Broker";
            case "AccountName": return "Demo";
            case "AccountNumber": return 12345;
            case "AccountLeverage": return 100;
            case "AccountMargin": return 0.0;
            case "AccountFreeMarginCheck": return 10000.0;
            case "AccountFreeMarginMode": return 0;
            case "AccountStopoutLevel": return 50.0;
            case "AccountStopoutMode": return 0;
            case "AccountInfoDouble": return 10000.0;
            case "AccountInfoInteger": return 0;
            case "AccountInfoString": return "Demo";

            // ═══════════════════════════════════════════════════
            // Order functions (stubs, return safe defaults)
            // ═══════════════════════════════════════════════════
            case "OrderSend": return -1;
            // Order functions return fixed values: OrderSend gives -1, the others false, zero or
            // empty, and no order is placed.
            case "OrderClose": return false;
            case "OrderModify": return false;
            case "OrderDelete": return false;
            case "OrderSelect": return false;
            case "OrdersTotal": return 0;
            case "OrdersHistoryTotal": return 0;
            case "OrderTicket": return 0;
            case "OrderType": return 0;
            case "OrderOpenPrice": return 0.0;
            case "OrderClosePrice": return 0.0;
            case "OrderStopLoss": return 0.0;
            case "OrderTakeProfit": return 0.0;
            case "OrderLots": return 0.0;
            case "OrderSymbol": return symbol;
            case "OrderMagicNumber": return 0;
            case "OrderComment": return "";
            case "OrderOpenTime": return 0L;
            case "OrderCloseTime": return 0L;
            case "OrderProfit": return 0.0;
            case "OrderCommission": return 0.0;
            case "OrderSwap": return 0.0;
            case "OrderExpiration": return 0L;
            case "OrderPrint": return null;

            // ═══════════════════════════════════════════════════
            // Global variables (implemented)
            // ═══════════════════════════════════════════════════
            case "GlobalVariableSet": {
                // The value goes into the static map, so every IndicatorRuntime in the same JVM
                // sees it and can change it. The return value is TimeUtil's current time.
                String gvName = toString(args.get(0));
                double gvValue = toDouble(args.get(1));
                globalVariables.put(gvName, gvValue);
                return TimeUtil.currentTime();
            }
            case "GlobalVariableGet": {
                String gvGetName = toString(args.get(0));
                // A missing name reads as 0.0, so GlobalVariableCheck is the way to tell an absent
                // variable from a zero one.
                return globalVariables.getOrDefault(gvGetName, 0.0);
            }
            case "GlobalVariableDel":
            case "GlobalVariableDelete":
                // True only if the name existed.
                return globalVariables.remove(toString(args.get(0))) != null;
            case "GlobalVariableCheck":
                return globalVariables.containsKey(toString(args.get(0)));

            // ═══════════════════════════════════════════════════
            // Misc terminal/runtime functions (stubs with defaults)
            // ═══════════════════════════════════════════════════
            case "SendMail":
            // Notification calls do nothing and report 0; Sleep returns at once.
            case "SendNotification":
            case "PlaySound":
            case "MessageBox":
                return 0; // No-op
            case "Sleep":    return null; // Never sleep
            // Wall-clock milliseconds since the epoch as a long, not time since start-up.
            case "GetTickCount": return System.currentTimeMillis();
            case "GetLastError": return 0;
            case "ResetLastError": return null;
            case "UninitializeReason": return 0;

            // Status queries return fixed answers.
            case "IsStopped": return false;
            case "IsTradeAllowed": return false;
            case "IsConnected": return true;
            case "IsDemo": return true;
            case "IsTesting": return false;
            case "IsOptimization": return false;
            case "IsVisualMode": return true;
            case "IsExpertEnabled": return false;
            case "IsTradeContextBusy": return false;

            case "TerminalInfoInteger": return 0;
            case "TerminalInfoDouble": return 0.0;
            case "TerminalInfoString": return "";

            // SymbolInfoDouble reuses marketInfo's argument layout, so its second argument is read
            // as a MODE_ code.
            case "SymbolInfoDouble": return marketInfo(args);
            case "SymbolInfoInteger": return 0;
            case "SymbolInfoString": return symbol;
            case "RefreshRates": return true;

            // SeriesInfoInteger and iBars ignore their arguments and return the candle count.
            case "SeriesInfoInteger": return candles != null
                ? candles.size() : 0;
            case "iBars": return candles != null ? candles.size() : 0;

            // CopyClose and CopyHigh return one value at the given shift and fill no array.
            case "iClose2": case "CopyClose":
                return closeAt(args);
            case "iHighest2": case "CopyHigh":
                return highAt(args);

            // Both conversions go through MathUtil.parseDoubleSafe; the integer form truncates
            // toward zero.
            case "StringToDouble": return MathUtil.parseDoubleSafe(
                toString(args.get(0)));
            case "StringToInteger": return (int) MathUtil.parseDoubleSafe(
                toString(args.get(0)));

            // Arguments are passed as evaluated; on a format error the raw format string is
            // printed instead.
            case "printf": {
                if (args.isEmpty()) return null;
                String fmtStr = toString(args.get(0));
                Object[] printArgs = new Object[args.size() - 1];
                for (int i = 1; i < args.size(); i++) {
                    printArgs[i-1] = args.get(i);
                }
                try {
                    System.out.println(String.format(fmtStr.replace("%g", "%f"), printArgs));
                } catch (Exception e) {
                    System.out.println(fmtStr);
                }
                return null;
            }

            // Returns whatever the host last passed to setPrevCalculated.
            case "IndicatorCounted": return prevCalculated;

            case "iCustom":
                // Stub: custom indicators are not evaluated here
                return 0.0;

            // ═══════════════════════════════════════════════════
            // Math functions
            // ═══════════════════════════════════════════════════
            case "fabs": return Math.abs(toDouble(args.get(0)));
            // The C-style names call java.lang.Math directly.
            case "ceil": return Math.ceil(toDouble(args.get(0)));
            case "floor": return Math.floor(toDouble(args.get(0)));
            // Java's % on doubles keeps the sign of the dividend: fmod(-7, 3) gives -1.0.
            case "fmod": return toDouble(args.get(0)) % toDouble(args.get(1));
            case "fmin": return Math.min(toDouble(args.get(0)), toDouble(args.get(1)));
            case "fmax": return Math.max(toDouble(args.get(0)), toDouble(args.get(1)));
            case "sqrt": return Math.sqrt(toDouble(args.get(0)));
            case "pow": return Math.pow(toDouble(args.get(0)), toDouble(args.get(1)));
            case "sin": return Math.sin(toDouble(args.get(0)));
            case "cos": return Math.cos(toDouble(args.get(0)));
            case "tan": return Math.tan(toDouble(args.get(0)));
            case "log": return Math.log(toDouble(args.get(0)));
            case "log10": return Math.log10(toDouble(args.get(0)));
            case "exp": return Math.exp(toDouble(args.get(0)));
            case "rand": return (int) (Math.random() * 32768);
            case "srand": return null;
            // atan2 takes y first, then x.
            case "MathArctan2": return Math.atan2(toDouble(args.get(0)), toDouble(args.get(1)));

            // ═══════════════════════════════════════════════════
            // Computed indicator functions
            // ═══════════════════════════════════════════════════
            case "iOsMA": {
                // Layout is (symbol, timeframe, fast, slow, signal, price, shift). The timeframe
                // is not read, and both lines come from macdAt on this instance's candles; fewer
                // than seven arguments give 0.0.
                if (args.size() < 7) return 0.0;

                int fPeriod = toInt(args.get(2));
                int sPeriod = toInt(args.get(3));
                int sigPeriod = toInt(args.get(4));
                int priceType = toInt(args.get(5));
                int barIdx = toInt(args.get(6));

                double main_line = macdAt(fPeriod, sPeriod, sigPeriod,
                    priceType, 0, barIdx);
                double signal_line = macdAt(fPeriod, sPeriod, sigPeriod,
                    priceType, 1, barIdx);

                // OsMA = MACD main line minus signal line
                return main_line - signal_line;
            }

            case "iStdDev": {
                // Layout is (symbol, timeframe, period, ma_shift, method, price, shift), and only
                // period, price and shift are read. The mean comes from averagePrice and the
                // variance is divided by period, so closes 1, 2, 3 with period 3 give sqrt(2/3),
                // about 0.816. The bar needs at least period bars before it, else the result is
                // 0.0.
                if (args.size() < 7 || candles == null) return 0.0;
                int period = toInt(args.get(2));
                int shift = toInt(args.get(6));
                int i = candles.size() - 1 - shift;
                if (i < period || i < 0) return 0.0;
                int priceType = toInt(args.get(5));
                double sum = averagePrice(i, period, priceType);
                double variance = 0;
                for (int j = 0; j < period; j++) {
                    int idx = i - j;
                    if (idx >= 0 && idx < candles.size()) {
                        double price = priceAt(idx, priceType);
                        variance += (price - sum) * (price - sum);
                    }
                }
                return Math.sqrt(variance / period);
            }

            case "iEnvelopes": {
                // Layout is (symbol, timeframe, period, method, ma_shift, price, deviation, mode,
                // shift). Mode 1 gives the lower band and any other mode the upper one, offset by
                // deviation percent: an average of 100 with deviation 0.5 gives 99.5 or 100.5. A
                // shift past the oldest bar makes averagePrice return 0, so both bands become 0.
                if (args.size() < 9 || candles == null) return 0.0;

                int period = toInt(args.get(2));
                int shift = toInt(args.get(8));
                int i = candles.size() - 1 - shift;

                int priceType = toInt(args.get(5));
                double ma = averagePrice(i, period, priceType);
                double deviation = toDouble(args.get(6));
                int mode = toInt(args.get(7));

                if (mode == 1) {
                    return ma * (1.0 - deviation / 100.0);
                } else {
                    return ma * (1.0 + deviation / 100.0);
                }
            }

            // Sums the positive part of each high's rise and of each low's fall over period bars
            // and returns rise / (rise + fall), which lies between 0 and 1. Rising highs with flat
            // lows give 1.0; too few bars or no movement give 0.5.
            case "iDeMarker": {
                if (args.size() < 4 || candles == null ||
                    candles.size() < 2) return 0.5;

                int period = toInt(args.get(2));
                int shift = toInt(args.get(3));
                int i = candles.size() - 1 - shift;
                if (i < period || i < 1) return 0.5;

                double demax = 0, demin = 0;

                for (int j = 0; j < period; j++) {
                    int idx = i - j;
                    if (idx > 0) {
                        double deMAX = candles.get(idx).getHigh() -
                                     candles.get(idx-1).getHigh();
                        double deMIN = candles.get(idx-1).getLow() -
                                     candles.get(idx).getLow();

                        if (deMAX < 0) deMAX = 0;
                        if (deMIN < 0) deMIN = 0;

                        demax += deMAX;
                        demin += deMIN;
                    }
                }

                double denom = demax + demin;
                if (denom == 0) return 0.5;

                return demax / denom;
            }

            // The simple mean of close change times volume over the last period bars. The method
            // and price arguments are not read, and too few bars give 0.0.
            case "iForce": {
                if (args.size() < 6 || candles == null ||
                    candles.size() < 2) return 0.0;

                int period = toInt(args.get(2));
                int shift = toInt(args.get(5));
                int i = candles.size() - 1 - shift;
                if (i < 1 || i < period) return 0.0;

                double sum = 0;
                int count = 0;

                for (int j = 0; j < period; j++) {
                    int idx = i - j;
                    if (idx > 0) {
                        double change = candles.get(idx).getClose() -
                                      candles.get(idx-1).getClose();
                        double vol = candles.get(idx).getVolume();
                        sum += change * vol;
                        count++;
                    }
                }

                return count > 0 ? sum / (double) count : 0.0;
            }

            // One bar's range divided by its volume. Zero volume, or a shift outside the data,
            // gives 0.0.
            case "iBWMFI": {
                if (args.size() < 3 || candles == null) return 0.0;

                int shift = toInt(args.get(2));
                int i = candles.size() - 1 - shift;
                if (i < 0 || i >= candles.size()) return 0.0;

                double range = candles.get(i).getHigh() -
                              candles.get(i).getLow();
                double vol = (double) candles.get(i).getVolume();

                if (vol == 0) return 0.0;
                return range / vol;
            }

            // ═══════════════════════════════════════════════════
            // Advanced indicators
            // ═══════════════════════════════════════════════════
            case "iRVI": {
                // For each of period bars it adds a 1-2-2-1 weighted sum of close minus open over
                // that bar and the three before it, divided by 6, and builds a second sum the same
                // way from high minus low. The result is the ratio of the two totals. It needs at
                // least 10 candles and period + 3 earlier bars, otherwise 0.0.
                if (args.size() < 5 || candles == null ||
                    candles.size() < 10) return 0.0;

                int period = toInt(args.get(2));
                int line_mode = toInt(args.get(3));
                int shift = toInt(args.get(4));
                int i = candles.size() - 1 - shift;

                if (i < period + 3) return 0.0;

                double numerator = 0, denominator = 0;

                for (int j = 0; j < period; j++) {
                    int idx = i - j;
                    if (idx >= 3) {
                        // Numerator = (close[i] - open[i]) +
                        //             2 * (close[i-1] - open[i-1]) +
                        //             2 * (close[i-2] - open[i-2]) +
                        //             (close[i-3] - open[i-3])
                        // All divided by 6
                        double c0 = candles.get(idx).getClose() -
                                   candles.get(idx).getOpen();
                        double c1 = candles.get(idx-1).getClose() -
                                   candles.get(idx-1).getOpen();
                        double c2 = candles.get(idx-2).getClose() -
                                   candles.get(idx-2).getOpen();
                        double c3 = candles.get(idx-3).getClose() -
                                   candles.get(idx-3).getOpen();

                        numerator += (c0 + 2.0*c1 + 2.0*c2 + c3) / 6.0;

                        // Denominator = (high - low) +
                        //               2*(high[i-1]-low[i-1]) +
                        //               2*(high[i-2]-low[i-2]) +
                        //               (high[i-3]-low[i-3])
                        double d0 = candles.get(idx).getHigh() -
                                   candles.get(idx).getLow();
                        double d1 = candles.get(idx-1).getHigh() -
                                   candles.get(idx-1).getLow();
                        double d2 = candles.get(idx-2).getHigh() -
                                   candles.get(idx-2).getLow();
                        double d3 = candles.get(idx-3).getHigh() -
                                   candles.get(idx-3).getLow();

                        denominator += (d0 + 2.0*d1 + 2.0*d2 + d3) / 6.0;
                    }
                }

                return denominator == 0 ? 0.0 : numerator / denominator;
            }

            // The 5-bar simple average of median price, (high + low) / 2, minus the 34-bar one,
            // both ending at the requested bar. That bar needs at least 34 bars before it.
            case "iAO": {
                if (args.size() < 3 || candles == null ||
                    candles.size() < 34) return 0.0;

                int shift = toInt(args.get(2));
                int i = candles.size() - 1 - shift;
                if (i < 34) return 0.0;

                // AO = SMA(5, median price) - SMA(34, median price)
                double sma5 = 0, sma34 = 0;

                // Median price = (high + low) / 2
                for (int j = 0; j < 5; j++) {
                    int idx = i - j;
                    if (idx >= 0) {
                        double median = (candles.get(idx).getHigh() +
                                        candles.get(idx).getLow()) / 2.0;
                        sma5 += median;
                    }
                }
                sma5 /= 5.0;

                for (int j = 0; j < 34; j++) {
                    int idx = i - j;
                    if (idx >= 0) {
                        double median = (candles.get(idx).getHigh() +
                                        candles.get(idx).getLow()) / 2.0;
                        sma34 += median;
                    }
                }
                sma34 /= 34.0;

                return sma5 - sma34;
            }

            // Rebuilds the running total from the oldest candle on every call: a higher close adds
            // the bar's volume, a lower close subtracts it, and an equal close adds nothing. The
            // total starts at 0 at the first loaded candle, so its level depends on how many
            // candles are loaded.
            case "iOBV": {
                if (args.size() < 4 || candles == null ||
                    candles.size() < 2) return 0.0;

                int shift = toInt(args.get(3));
                int i = candles.size() - 1 - shift;

                double obv = 0;

                for (int j = 1; j <= i; j++) {
                    if (candles.get(j).getClose() >
                        candles.get(j-1).getClose()) {
                        // Close up: add volume
                        obv += (double) candles.get(j).getVolume();
                    } else if (candles.get(j).getClose() <
                               candles.get(j-1).getClose()) {
                        // Close down: subtract volume
                        obv -= (double) candles.get(j).getVolume();
                    }
                }

                return obv;
            }

            // Replays the parabolic stop from the oldest candle up to the requested bar on every
            // call; the starting direction is long when the second close is above the first. Each
            // step moves sar toward the extreme point by the factor af. A new extreme raises af by
            // step, up to maximum, and price crossing sar flips the direction, sets sar to the old
            // extreme and resets af. With step 0.02, first low 1.0 and high 2.0 going long, the
            // next bar gives sar = 1.0 + 0.02 * (2.0 - 1.0) = 1.02.
            case "iSAR": {
                if (args.size() < 5 || candles == null ||
                    candles.size() < 3) return 0.0;

                double step = toDouble(args.get(2));
                double maximum = toDouble(args.get(3));
                int shift = toInt(args.get(4));
                int i = candles.size() - 1 - shift;

                if (i < 2) return 0.0;

                // Parabolic SAR algorithm
                boolean isLong = candles.get(1).getClose() >
                                candles.get(0).getClose();
                double sar = isLong ? candles.get(0).getLow() :
                                     candles.get(0).getHigh();
                double ep = isLong ? candles.get(0).getHigh() :
                                    candles.get(0).getLow();
                double af = step;

                for (int j = 1; j <= i; j++) {
                    OhlcData candle = candles.get(j);

                    sar = sar + af * (ep - sar);

                    if (isLong) {
                        // In a long run the stop may not rise above either of the previous two
                        // lows; in a short run it may not fall below either of the previous two
                        // highs.
                        if (j > 1) sar = Math.min(sar,
                            candles.get(j-1).getLow());
                        if (j > 2) sar = Math.min(sar,
                            candles.get(j-2).getLow());

                        if (candle.getLow() < sar) {
                            isLong = false;
                            sar = ep;
                            ep = candle.getLow();
                            af = step;
                        } else {
                            if (candle.getHigh() > ep) {
                                ep = candle.getHigh();
                                af = Math.min(af + step, maximum);
                            }
                        }
                    } else {
                        if (j > 1) sar = Math.max(sar,
                            candles.get(j-1).getHigh());
                        if (j > 2) sar = Math.max(sar,
                            candles.get(j-2).getHigh());

                        if (candle.getHigh() > sar) {
                            isLong = true;
                            sar = ep;
                            ep = candle.getHigh();
                            af = step;
                        } else {
                            if (candle.getLow() < ep) {
                                ep = candle.getLow();
                                af = Math.min(af + step, maximum);
                            }
                        }
                    }
                }

                return sar;
            }

            // Layout is (symbol, timeframe, tenkan, kijun, senkou, mode, shift). Tenkan and Kijun
            // are midpointAt values over their periods at the bar. Both spans are computed kijun
            // bars earlier, clamped to the oldest candle. Chikou is the close kijun bars later,
            // clamped to the latest candle, and any other mode gives 0.0.
            case "iIchimoku": {
                if (args.size() < 7 || candles == null) return 0.0;

                int tenkan = toInt(args.get(2));
                int kijun = toInt(args.get(3));
                int senkou = toInt(args.get(4));
                int mode = toInt(args.get(5));
                int shift = toInt(args.get(6));
                int i = candles.size() - 1 - shift;

                // Modes: 0=Tenkan, 1=Kijun, 2=Senkou A, 3=Senkou B,
                //        4=Chikou
                switch (mode) {
                    case 0: // Tenkan-sen
                        return midpointAt(i, tenkan);
                    case 1: // Kijun-sen
                        return midpointAt(i, kijun);
                    case 2: // Senkou Span A
                        int spanA = i - kijun;
                        if (spanA < 0) spanA = 0;
                        return (midpointAt(spanA, tenkan) +
                                midpointAt(spanA, kijun)) / 2.0;
                    case 3: // Senkou Span B
                        int spanB = i - kijun;
                        if (spanB < 0) spanB = 0;
                        return midpointAt(spanB, senkou);
                    case 4: // Chikou Span
                        int chikou = i + kijun;
                        if (chikou >= candles.size())
                            chikou = candles.size() - 1;
                        return candles.get(chikou).getClose();
                }

                return 0.0;
            }

            // Layout is (symbol, timeframe, jaw period and shift, teeth period and shift, lips
            // period and shift, method, price, mode, shift). The method at index 8 is not read,
            // and each line is a simple average moved back by its shift. Mode 0 returns |jaw -
            // teeth|; any other mode returns -|teeth - lips|.
            case "iGator": {
                if (args.size() < 12 || candles == null) return 0.0;

                int jawPeriod = toInt(args.get(2));
                int jawShift = toInt(args.get(3));
                int teethPeriod = toInt(args.get(4));
                int teethShift = toInt(args.get(5));
                int lipsPeriod = toInt(args.get(6));
                int lipsShift = toInt(args.get(7));
                int priceVal = toInt(args.get(9));
                int mode = toInt(args.get(10));
                int shift = toInt(args.get(11));
                int i = candles.size() - 1 - shift;

                double jaw = averagePrice(i - jawShift, jawPeriod, priceVal);
                double teeth = averagePrice(i - teethShift, teethPeriod, priceVal);
                double lips = averagePrice(i - lipsShift, lipsPeriod, priceVal);

                if (mode == 0) return Math.abs(jaw - teeth);
                else return -Math.abs(teeth - lips);
            }

            case "iAlligator": {
                if (args.size() < 12 || candles == null) return 0.0;

                // iAlligator(Symbol, TF, JawPeriod, JawShift,
                //            TeethPeriod, TeethShift, LipsPeriod,
                //            LipsShift, MA_Method, PriceType,
                //            LineIndex, Shift)
                int jawPeriod = toInt(args.get(2));
                // Each line is a simple average over its period, ending its shift bars before the
                // requested bar; a line index other than 0, 1 or 2 gives 0.0.
                int jawShift = toInt(args.get(3));
                int teethPeriod = toInt(args.get(4));
                int teethShift = toInt(args.get(5));
                int lipsPeriod = toInt(args.get(6));
                int lipsShift = toInt(args.get(7));
                int priceType = toInt(args.get(9));
                int lineIndex = toInt(args.get(10));
                int shift = toInt(args.get(11));
                int i = candles.size() - 1 - shift;

                switch (lineIndex) {
                    case 0: // Jaw
                        return averagePrice(i - jawShift, jawPeriod, priceType);
                    case 1: // Teeth
                        return averagePrice(i - teethShift, teethPeriod, priceType);
                    case 2: // Lips
                        return averagePrice(i - lipsShift, lipsPeriod, priceType);
                }

                return 0.0;
            }

            // ═══════════════════════════════════════════════════
            // File I/O
            // ═══════════════════════════════════════════════════
            case "FileOpen": {
                // File built-ins all work through the object FileManager.getInstance returns. The
                // flags default to 0 and the delimiter to a comma, which the third argument gives
                // as a character code.
                FileManager fm = FileManager.getInstance();
                int openFlags = args.size() > 1 ? toInt(args.get(1)) : 0;
                char delim = args.size() > 2 ? (char) toInt(args.get(2)) : ',';
                return fm.open(toString(args.get(0)), openFlags, delim);
            }

            case "FileClose": {
                FileManager.getInstance().close(toInt(args.get(0)));
                return null;
            }

            case "FileReadString": {
                return FileManager.getInstance().readLine(toInt(args.get(0)));
            }

            case "FileReadNumber":
            case "FileReadDouble": {
                return FileManager.getInstance().readDoubleValue(toInt(args.get(0)));
            }

            case "FileReadInteger": {
                return FileManager.getInstance().readInt(toInt(args.get(0)));
            }

            case "FileWriteString": {
                return FileManager.getInstance().writeText(toInt(args.get(0)),
                    toString(args.get(1)));
            }

            case "FileWrite": {
                FileManager fm = FileManager.getInstance();
                // Needs at least the handle; the remaining arguments, as strings, become the
                // fields of one line.
                String[] fields = new String[args.size() - 1];
                for (int i = 1; i < args.size(); i++) {
                    fields[i-1] = toString(args.get(i));
                }
                return fm.writeLine(toInt(args.get(0)), fields);
            }

            // The third argument defaults to 8 when absent.
            case "FileWriteDouble": {
                return FileManager.getInstance().writeDouble(toInt(args.get(0)),
                    toDouble(args.get(1)),
                    args.size() > 2 ? toInt(args.get(2)) : 8);
            }

            case "FileWriteInteger": {
                return FileManager.getInstance().writeInt(toInt(args.get(0)),
                    toInt(args.get(1)));
            }

            case "FileDelete": {
                return FileManager.getInstance().deleteFile(toString(args.get(0)));
            }

            case "FileIsExist": {
                return FileManager.getInstance().fileExists(toString(args.get(0)));
            }

            case "FileIsEnding": {
                return FileManager.getInstance().isEndOfFile(toInt(args.get(0)));
            }

            case "FileSize": {
                return FileManager.getInstance().getSize(toInt(args.get(0)));
            }

            case "FileFlush": {
                FileManager.getInstance().flush(toInt(args.get(0)));
                return null;
            }

            case "FileTell": {
                return FileManager.getInstance().getPosition(toInt(args.get(0)));
            }

            // Arguments are the handle, the offset and the origin, in that order.
            case "FileSeek": {
                return FileManager.getInstance().seek(
                    toInt(args.get(0)),
                    toLong(args.get(1)),
                    toInt(args.get(2)));
            }

            // FileCopy and FileMove both take name, flags, new name and flags.
            case "FileCopy": {
                return FileManager.getInstance().copyFile(
                    toString(args.get(0)), toInt(args.get(1)),
                    toString(args.get(2)), toInt(args.get(3)));
            }

            case "FileMove": {
                return FileManager.getInstance().moveFile(
                    toString(args.get(0)), toInt(args.get(1)),
                    toString(args.get(2)), toInt(args.get(3)));
            }

            // ═══════════════════════════════════════════════════
            // String/Type functions
            // ═══════════════════════════════════════════════════
            case "ColorToString": {
                // Splits the int into its three low bytes, high to low, and joins them with
                // commas, so 0x123456 gives 18,52,86.
                int c = toInt(args.get(0));
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                return r + "," + g + "," + b;
            }

            // The reverse of ColorToString: 18,52,86 gives 0x123456. Components are not masked,
            // and fewer than three parts or a non-number give 0.
            case "StringToColor": {
                try {
                    String cs = toString(args.get(0));
                    String[] parts = cs.split(",");
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    return (r << 16) | (g << 8) | b;
                } catch (Exception e) {
                    return 0;
                }
            }

            case "TypeNameOf":
            case "typename": {
                // Type name of the argument's runtime value
                Object arg = args.get(0);
                // Reports the Java type of the evaluated value, so an integer literal is int while
                // any arithmetic result is double.
                if (arg instanceof String) return "string";
                if (arg instanceof Boolean) return "bool";
                if (arg instanceof Integer) return "int";
                if (arg instanceof Long) return "long";
                if (arg instanceof Double) return "double";
                return "unknown";
            }

            // Returns the numeric value as text.
            case "EnumToString":
                return String.valueOf(toInt(args.get(0)));

            case "C": {
                // Three-component color: C'R,G,B'
                if (args.size() < 3) return 0;
                // Unlike StringToColor, each component is masked to 0..255 before packing.
                int r = toInt(args.get(0)) & 0xFF;
                int g = toInt(args.get(1)) & 0xFF;
                int b = toInt(args.get(2)) & 0xFF;
                return (r << 16) | (g << 8) | b;
            }

            // StringInit and StringSetCharacter report success and change nothing.
            case "StringInit":
                // StringInit(string &str, int len, ushort value)
                return true;

            // Returns only the number of parts. The separator is a character code, and the -1
            // limit keeps trailing empty parts, so a,b, split on the comma gives 3.
            case "StringSplit": {
                String src = toString(args.get(0));
                int sep = toInt(args.get(1));
                char splitChar = (char) sep;
                String[] parts =
                    src.split(java.util.regex.Pattern.quote(
                        String.valueOf(splitChar)), -1);
                return parts.length;
            }

            case "StringSetCharacter":
                // StringSetCharacter(string &str, int pos, ushort ch)
                return true;

            case "StrToDouble":
                return MathUtil.parseDoubleSafe(
                    toString(args.get(0)));

            case "StrToInteger":
                return (int) MathUtil.parseDoubleSafe(
                    toString(args.get(0)));

            // TimeLocal and TimeGMT return the same value as TimeCurrent.
            case "TimeLocal":
            case "TimeGMT":
                return TimeUtil.currentTime();

            // These read the system clock in the default time zone, not the chart's time.
            // DayOfWeek uses ISO numbering, Monday 1 to Sunday 7.
            case "DayOfWeek":
                return LocalDate.now().getDayOfWeek().getValue();

            case "DayOfYear":
                return LocalDate.now().getDayOfYear();

            case "Day":
                return LocalDate.now().getDayOfMonth();

            case "Month":
                return LocalDate.now().getMonthValue();

            case "Year":
                return LocalDate.now().getYear();

            case "Hour":
                return LocalTime.now().getHour();

            case "Minute":
                return LocalTime.now().getMinute();

            case "Seconds":
                return LocalTime.now().getSecond();

            // Timer requests report success and schedule nothing.
            case "EventSetTimer":
                // No-op
                return true;

            case "EventKillTimer":
                return null;

            case "EventSetMillisecondTimer":
                return true;

            case "AccountServer":
                return "ExampleBroker-Live";

            case "AccountCredit":
                return 0.0;

            case "ArrayBsearch": {
                if (args.size() < 2) return -1;
                // ArrayBsearch(array, value): linear search for a matching value
                Object arr = args.get(0);
                // Returns the index of the first element within 1e-7 of the value, and only when
                // the evaluated first argument is a double[]; anything else gives -1.
                double val = toDouble(args.get(1));
                if (arr instanceof double[]) {
                    double[] a = (double[]) arr;
                    for (int i = 0; i < a.length; i++) {
                        if (Math.abs(a[i] - val) < 0.0000001)
                            return i;
                    }
                }
                return -1; // Not found
            }

            case "ArrayFill":
                // ArrayFill(array, start, count, value)
                // No-op in our array system
                return null;

            // Gives the length of a double[] argument and 0 for anything else; the dimension
            // argument is not read.
            case "ArrayRange": {
                // ArrayRange(array, dimension)
                if (args.size() < 1) return 0;
                Object arrObj = args.get(0);
                if (arrObj instanceof double[])
                    return ((double[]) arrObj).length;
                return 0;
            }

            case "ArrayIsDynamic":
                return true; // Always dynamic

            // Reports false even for names flagged by ArraySetAsSeries.
            case "ArrayIsSeries":
                return false;

            // These Copy names return one value at the given shift through the same helpers as
            // iLow, iOpen, iTime and iVolume.
            case "CopyLow":
                return lowAt(args);
            case "CopyOpen":
                return openAt(args);
            case "CopyTime":
                return timeAt(args);
            case "CopyTickVolume":
                return volumeAt(args);

            case "CopyRates":
                // Stub
                return 0;

            case "CopySpread":
                // Stub
                return 0;

            // Only one window is reported.
            case "WindowsTotal":
                return 1; // Single main window

            case "ChartNavigate":
                // No-op
                return true;

            case "ChartOpen":
                return 0L;

            case "ChartClose":
                return true;

            case "ChartFirst":
                return 0L;

            case "ChartNext":
                return 0L;

            case "ChartWindowOnDropped":
                return 0;

            // Object coordinate queries return 0.
            case "ObjectGetTimeByValue":
                return 0L;

            case "ObjectGetValueByTime":
                return 0.0;

            // Sets nothing and reports false.
            case "GlobalVariableSetOnCondition":
                return false;

            // With two arguments it stores the value like GlobalVariableSet; either way it returns
            // true.
            case "GlobalVariableTemp":
                if (args.size() >= 2)
                    globalVariables.put(
                        toString(args.get(0)),
                        toDouble(args.get(1)));
                return true;

            // Returns the current time, not the time the variable was set.
            case "GlobalVariableTime":
                return TimeUtil.currentTime();

            // Clears the static map, removing variables set by every other instance too.
            case "GlobalVariablesDeleteAll":
                globalVariables.clear();
                return true;

            case "GlobalVariablesTotal":
                return globalVariables.size();

            // ═══════════════════════════════════════════════════
            // String array functions
            // ═══════════════════════════════════════════════════
            case "CharArrayToString":
                // CharArrayToString returns its first argument as a string, and StringToCharArray
                // returns the string's length.
                return args.size() > 0
                    ? toString(args.get(0)) : "";

            case "StringToCharArray":
                return args.size() > 0
                    ? toString(args.get(0)).length() : 0;

            // The short-array conversions return fixed empty values.
            case "ShortArrayToString":
                return "";

            case "StringToShortArray":
                return 0;

            // ═══════════════════════════════════════════════════
            // Terminal/Symbol info functions
            // ═══════════════════════════════════════════════════

            case "_Period":
                // _Period and _Symbol mirror Period and Symbol.
                return timeframe;

            case "_Symbol":
                return symbol;

            default:
                // Try the shared builtin table before reporting "unsupported".
                Object shared = BuiltinFunctions.callBuiltin(name, args);
                // BuiltinFunctions signals an unknown name by returning its UNSUPPORTED marker,
                // which is compared by identity here.
                if (shared != BuiltinFunctions.UNSUPPORTED) {
                    return shared;
                }
                // Unsupported builtin: record it and halt instead of silently continuing.
                Interpreter.recordMissingFunction(name);
                // The missing name is recorded before the exception is built, so the record
                // remains even if a caller catches the exception.
                String cb = "BSL HALTED — " + indicatorName
                    + " calls " + name + "(), which this platform does"
                    + " not implement.";
                System.err.println("❌ " + cb);
                throw new RuntimeException(cb);
        }
    }

    // ═══ Chart Object operations ═══
    private boolean createChartObject(List<Object> args) {
        // Needs a name, a type and a window. The optional fourth to seventh arguments set the
        // first two time and price points, and the third point stays 0. Once maxObjects (150)
        // objects exist the call returns false, even if it would only replace an existing name;
        // otherwise an existing name is replaced by a fresh object and loses its earlier
        // properties.
        if (args.size() < 3) return false;
        if (chartObjects.size() >= maxObjects) return false;
        String name = toString(args.get(0));
        int objType = toInt(args.get(1));
        int window = toInt(args.get(2));
        long time1 = args.size() > 3 ? toLong(args.get(3)) : 0;
        double price1 = args.size() > 4 ? toDouble(args.get(4)) : 0;
        long time2 = args.size() > 5 ? toLong(args.get(5)) : 0;
        double price2 = args.size() > 6 ? toDouble(args.get(6)) : 0;

        ChartObject obj = new ChartObject();
        obj.name = name;
        obj.objectType = objType;
        obj.window = window;
        obj.time1 = time1;
        obj.price1 = price1;
        obj.time2 = time2;
        obj.price2 = price2;
        chartObjects.put(name, obj);
        return true;
    }

    private boolean deleteChartObject(List<Object> args) {
        if (args.isEmpty()) return false;
        String name = toString(args.get(0));
        // True only if an object with that name existed.
        return chartObjects.remove(name) != null;
    }

    // ObjectSet property support
    private boolean setObjectProperty(List<Object> args) {
        // Switches on the numeric OBJPROP code registered in registerConstants. Property 37 sets
        // both rays, and color properties go through toColor, so names and #RRGGBB strings are
        // accepted. An unlisted code is ignored but still returns true; a missing object or fewer
        // than three arguments give false.
        if (args.size() < 3) return false;
        String name = toString(args.get(0));
        int prop = toInt(args.get(1));
        Object val = args.get(2);
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;

        switch (prop) {
            case 0: obj.time1 = toLong(val); break;
            case 1: obj.price1 = toDouble(val); break;
            case 2: obj.time2 = toLong(val); break;
            case 3: obj.price2 = toDouble(val); break;
            case 4: obj.time3 = toLong(val); break;
            case 5: obj.price3 = toDouble(val); break;
            case 6: obj.color = toColor(val); break;
            case 7: obj.style = toInt(val); break;
            case 8: obj.width = toInt(val); break;
            case 9: obj.back = toBool(val); break;
            case 10: obj.zOrder = toInt(val); break;
            case 11: obj.fill = toBool(val); break;
            case 12: obj.hidden = toBool(val); break;
            case 13: obj.selected = toBool(val); break;
            case 14: obj.readonly = toBool(val); break;
            case 18: obj.levels = toInt(val); break;
            case 23: obj.xDistance = toInt(val); break;
            case 24: obj.yDistance = toInt(val); break;
            case 25: obj.corner = toInt(val); break;
            case 26: obj.xSize = toInt(val); break;
            case 27: obj.ySize = toInt(val); break;
            case 30: obj.borderType = toInt(val); break;
            case 31: obj.borderColor = toColor(val); break;
            case 33: obj.fontName = toString(val); break;
            case 34: obj.fontSize = toInt(val); break;
            case 35: obj.rayLeft = toBool(val); break;
            case 36: obj.rayRight = toBool(val); break;
            case 37: obj.rayLeft = obj.rayRight = toBool(val); break;
            case 39: obj.arrowCode = toInt(val); break;
            case 40: obj.scale = toDouble(val); break;
            case 41: obj.angle = toDouble(val); break;
            case 52: obj.text = toString(val); break;
            case 53: obj.tooltip = toString(val); break;
            case 54: obj.selectable = toBool(val); break;
            case 58: obj.anchor = toInt(val); break;
            case 59: obj.timeframes = toInt(val); break;
            case 60: obj.bgColor = toColor(val); break;
        }
        return true;
    }

    /**
     * Numbers are taken as they are, #RRGGBB strings are parsed as hex with red in the high byte,
     * registered names such as clrRed are looked up in variables, and anything else goes to
     * ColorCodec.parseColor. Null and malformed hex give 0xFFFFFF. Example: #FF8000 gives
     * 0xFF8000.
     */
    private int toColor(Object val) {
        if (val == null) return 0xFFFFFF;
        if (val instanceof Number) return ((Number) val).intValue();
        String s = val.toString().trim();
        // Hex color #FF8000
        if (s.startsWith("#") && s.length() == 7) {
            try {
                int r = Integer.parseInt(s.substring(1, 3), 16);
                int g = Integer.parseInt(s.substring(3, 5), 16);
                int b = Integer.parseInt(s.substring(5, 7), 16);
                return (r << 16) | (g << 8) | b;
            } catch (Exception e) { return 0xFFFFFF; }
        }
        // clrColorName variable
        Object named = variables.get(s);
        if (named instanceof Number) return ((Number) named).intValue();
        // fallback
        return ColorCodec.parseColor(s);
    }

    /**
     * The arguments after the name are optional and applied in order: text, font size, font name,
     * color. The color goes through toInt rather than toColor, so a color name passed as a string
     * becomes 0.
     */
    private boolean setObjectText(List<Object> args) {
        if (args.isEmpty()) return false;
        String name = toString(args.get(0));
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;
        if (args.size() > 1) obj.text = toString(args.get(1));
        if (args.size() > 2) obj.fontSize = toInt(args.get(2));
        if (args.size() > 3) obj.fontName = toString(args.get(3));
        if (args.size() > 4) obj.color = toInt(args.get(4));
        return true;
    }

    private int findObject(List<Object> args) {
        if (args.isEmpty()) return -1;
        String name = toString(args.get(0));
        // 0 means found in the main window, the only window this runtime reports; -1 means absent.
        return chartObjects.containsKey(name) ? 0 : -1;
    }

    /**
     * Clamps the count to 0..maxBuffers, so IndicatorBuffers(12) reports 8. It never lowers
     * usedBuffers, and returns the resulting used count.
     */
    private int setBufferCount(List<Object> args) {
        if (args.isEmpty()) return 0;
        int count = toInt(args.get(0));
        if (count < 0) count = 0;
        if (count > maxBuffers) count = maxBuffers;
        usedBuffers = Math.max(usedBuffers, count);
        pushBuffers();
        return usedBuffers;
    }

    // Optional buffer name; buffer sized to the candle count
    private boolean setIndexBuffer(List<Object> args) {
        // Makes sure the slot has an array sized to the candle count. The evaluated second
        // argument names the slot only when it is a String. The first slot to use a name publishes
        // its array under that name; a slot that reuses a name adopts the array already stored
        // there, whose length may differ from the candle count.
        if (args.size() < 2) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;

        Object secondArg = args.get(1);
        String bufferName = null;
        if (secondArg instanceof String) {
            bufferName = (String) secondArg;
        }

        int barCount = candles != null ? candles.size() : 1000;
        // Reallocation happens only when the length differs, so calling SetIndexBuffer again after
        // a script has written values keeps them.
        if (buffers[index] == null ||
            buffers[index].length != barCount) {
            buffers[index] = new double[barCount];
            Arrays.fill(buffers[index], 0.0);
        }

        if (bufferName != null && !bufferName.isEmpty()) {
            bufferNames.put(index, bufferName);
            if (!namedBuffers.containsKey(bufferName)) {
                namedBuffers.put(bufferName, buffers[index]);
            } else {
                buffers[index] = namedBuffers.get(bufferName);
            }
        }

        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * Argument order is index, draw type, arrow size, width, color, and the draw type is stored as
     * both style and draw type. Omitted arguments default to 0, 1 and 0, so a call without the
     * color argument resets the slot's color to 0 and overrides a color set by #property.
     */
    private boolean setIndexStyle(List<Object> args) {
        if (args.isEmpty()) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        int drawType = args.size() > 1 ? toInt(args.get(1)) : 0;
        int arrowSize = args.size() > 2 ? toInt(args.get(2)) : 0;
        int penWidth = args.size() > 3 ? toInt(args.get(3)) : 1;
        int color = args.size() > 4 ? toInt(args.get(4)) : 0;
        styles[index] = drawType;
        drawTypes[index] = drawType;
        arrowSizes[index] = arrowSize;
        widths[index] = penWidth;
        colors[index] = color;
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * The label also serves as an array name: setBufferValue and getArrayElement match used slots
     * by label.
     */
    private boolean setIndexLabel(List<Object> args) {
        if (args.size() < 2) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        labels[index] = toString(args.get(1));
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * Draw begin and shift are stored and pushed; nothing here applies them to the data.
     */
    private boolean setIndexDrawBegin(List<Object> args) {
        if (args.size() < 2) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        drawBegins[index] = toInt(args.get(1));
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    private boolean setIndexShift(List<Object> args) {
        if (args.size() < 2) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        shifts[index] = toInt(args.get(1));
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * Replaces the NaN default empty value for this one slot.
     */
    private boolean setIndexEmptyValue(List<Object> args) {
        if (args.size() < 2) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        emptyValues[index] = toDouble(args.get(1));
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * Unlike the other SetIndex calls it neither marks the slot as used nor pushes; the code is
     * read only through getBufferArrowCodes.
     */
    private boolean setIndexArrow(List<Object> args) {
        if (args.size() < 2) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        arrowCodes[index] = toInt(args.get(1));
        return true;
    }

    /**
     * Property 0 sets the style, 1 the arrow size, 2 the width and 3 the color. Any other code
     * changes nothing but still marks the slot as used and pushes.
     */
    private boolean plotIndexSetInteger(List<Object> args) {
        if (args.size() < 3) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        int prop = toInt(args.get(1));
        int value = toInt(args.get(2));
        if (prop == 0) styles[index] = value;
        else if (prop == 1) arrowSizes[index] = value;
        else if (prop == 2) widths[index] = value;
        else if (prop == 3) colors[index] = value;
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * Only property 0, the empty value, is stored.
     */
    private boolean plotIndexSetDouble(List<Object> args) {
        if (args.size() < 3) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        int prop = toInt(args.get(1));
        double value = toDouble(args.get(2));
        if (prop == 0) emptyValues[index] = value;
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    /**
     * Only property 0, the label, is stored.
     */
    private boolean plotIndexSetString(List<Object> args) {
        if (args.size() < 3) return false;
        int index = toInt(args.get(0));
        if (index < 0 || index >= maxBuffers) return false;
        int prop = toInt(args.get(1));
        String value = toString(args.get(2));
        if (prop == 0) labels[index] = value;
        usedBuffers = Math.max(usedBuffers, index + 1);
        pushBuffers();
        return true;
    }

    // ─── dayStart: same time of day on the previous weekday (UTC) ───
    private long dayStart(List<Object> args) {
        // Example: from a Tuesday time it returns Monday at the same time of day, and from Monday,
        // Saturday or Sunday it returns Friday. Times are epoch seconds read at UTC, and no
        // arguments give 0.
        if (args.isEmpty()) return 0;
        Instant ins = Instant.ofEpochSecond(toLong(args.get(0)));
        ZonedDateTime zdt = ins.atZone(ZoneOffset.UTC);
        ZonedDateTime cur = zdt.minusDays(1);
        while (cur.getDayOfWeek().getValue() >= 6) { // >=6 -> Sat(6)/Sun(7) -> go back
            cur = cur.minusDays(1);
        }
        return cur.toEpochSecond();
    }

    // ─── barShift: binary search over candle times ───
    private int barShift(List<Object> args) {
        // Layout is (symbol, timeframe, time, exact). A binary search finds the last candle whose
        // time is at or before the target, which needs candles in ascending time order, and
        // converts its index to a shift from the latest bar: times 100, 200, 300 with target 250
        // give index 1 and shift 1. If no candle qualifies, or there are none, the result is -1
        // when the fourth argument is true and 0 otherwise.
        if (args.size() < 3) return -1;
        long targetSec = toLong(args.get(2));
        boolean exact = args.size() > 3 ? toBool(args.get(3)) : false;
        int n = candles.size();
        if (n == 0) return exact ? -1 : 0;
        // Binary search: largest index with candleTime <= targetSec
        int lo = 0, hi = n - 1, ans = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long t = candleTimeAt(mid);
            if (t <= targetSec) { ans = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        if (ans < 0) return exact ? -1 : 0;
        return n - 1 - ans; // convert forward index to shift from end
    }

    /**
     * A candle without a time counts as 0, which sorts before any positive epoch time.
     */
    private long candleTimeAt(int i) {
        OhlcData c = candles.get(i);
        return (c != null && c.getTime() != null)
            ? TimeUtil.toEpochSeconds(c.getTime()) : 0;
    }

    // ─── highestBar / lowestBar: scan raw candles ───
    private int highestBar(List<Object> args) {
        // Layout is (symbol, timeframe, mode, count, start). Mode 0 is open, 1 low, 2 high, 3
        // close and anything else close. The result is a shift from the latest bar, not a list
        // index; fewer than five arguments give 0.
        if (args.size() < 5) return 0;
        int mode = toInt(args.get(2));
        return findExtremeBar(mode, toInt(args.get(3)),
            toInt(args.get(4)), true);
    }
    private int lowestBar(List<Object> args) {
        if (args.size() < 5) return 0;
        int mode = toInt(args.get(2));
        return findExtremeBar(mode, toInt(args.get(3)),
            toInt(args.get(4)), false);
    }
    private int highestIndex(List<Object> args) { return highestBar(args); }
    private int lowestIndex(List<Object> args) { return lowestBar(args); }

    /**
     * Walks count shifts from start, clamped into the data, converting each shift to a candle
     * index counted from the latest bar, and stops at the oldest candle. The strict comparison
     * keeps the earliest, most recent bar on ties: highs 5, 7, 6 at shifts 0, 1, 2 with count 3
     * give 1. A count of 0 or less returns start.
     */
    private int findExtremeBar(int mode, int count, int start, boolean isHigh) {
        if (candles.isEmpty()) return 0;
        if (start < 0) start = 0;
        if (start >= candles.size()) start = candles.size() - 1;
        int bestBar = start;
        double bestVal = isHigh ? Double.MIN_VALUE : Double.MAX_VALUE;
        for (int i = start; i < start + count; i++) {
            int ci = candles.size() - 1 - i;
            if (ci < 0 || ci >= candles.size()) break;
            OhlcData candle = candles.get(ci);
            double val;
            switch (mode) {
                case 0: val = candle.getOpen(); break;
                case 1: val = candle.getLow(); break;
                case 2: val = candle.getHigh(); break;
                case 3: val = candle.getClose(); break;
                default: val = candle.getClose(); break;
            }
            if (isHigh && val > bestVal) { bestVal = val; bestBar = i; }
            else if (!isHigh && val < bestVal) { bestVal = val; bestBar = i; }
        }
        return bestBar;
    }

    /**
     * Concatenates every argument, with nulls as empty, and replaces commentText.
     */
    private Object comment(List<Object> args) {
        StringBuilder sb = new StringBuilder();
        for (Object o : args)
            sb.append(o != null ? o.toString() : "");
        this.commentText = sb.toString();
        return null;
    }

    /**
     * Writes one line prefixed with [BSL] to standard output; alert reuses it.
     */
    private Object print(List<Object> args) {
        StringBuilder sb = new StringBuilder();
        for (Object o : args)
            sb.append(o != null ? o.toString() : "");
        System.out.println("[BSL] " + sb.toString());
        return null;
    }

    private Object alert(List<Object> args) {
        return print(args);
    }

    // ═══ Variable scope ═══
    private Object lookupVariable(String name) {
        // Only the innermost scope is checked before variables; unknown names give null.
        if (!scopeStack.isEmpty()) {
            Map<String, Object> scope = scopeStack.peek();
            if (scope.containsKey(name)) return scope.get(name);
        }
        return variables.get(name);
    }

    private void setVariable(String name, Object value) {
        // A name is written to the current scope only when that scope already holds it, which is
        // true only for bound parameters. Everything else, including fresh declarations inside a
        // function, goes to variables.
        if (!scopeStack.isEmpty()) {
            Map<String, Object> scope = scopeStack.peek();
            if (scope.containsKey(name)) {
                scope.put(name, value);
                return;
            }
        }
        variables.put(name, value);
    }

    /**
     * Turns an input's initializer text into a typed value after removing every double quote. A
     * malformed int or double becomes 0 or 0.0, so an int initializer written as 14.5 gives 0.
     * bool is true only for true in any letter case. A color is looked up in variables first and
     * otherwise parsed by ColorCodec; datetime text gets the HH:MM.SS fix and goes to
     * TimeUtil.parseTime. string and other types return the stripped text.
     */
    private Object parseTypedValue(String type, String value) {
        value = value.replace("\"", "").trim();
        switch (type) {
            case "int":
                try { return Integer.parseInt(value); }
                catch (Exception e) { return 0; }
            case "double":
                try { return Double.parseDouble(value); }
                catch (Exception e) { return 0.0; }
            case "bool":
                return value.equalsIgnoreCase("true");
            case "color":
                Integer colorVal = (Integer) variables.get(value);
                return colorVal != null ? colorVal : ColorCodec.parseColor(value);
            case "datetime":
                // Fix format "HH:MM.SS" -> "HH:MM:SS" before parseTime
                String norm = value;
                if (norm != null && norm.contains(" ")) {
                    String[] tp = norm.split(" ", 2);
                    if (tp.length == 2 && tp[1].contains(".")) {
                        norm = tp[0] + " " + tp[1].replace(".", ":");
                    }
                }
                return TimeUtil.parseTime(norm);
            default:
                return value;
        }
    }

    // ═══ Type conversion helpers ═══
    private double toDouble(Object o) {
        // Null gives 0.0, booleans give 1.0 or 0.0, and strings go through Double.parseDouble, so
        // "1e3" gives 1000.0 and "abc" gives 0.0.
        if (o == null) return 0.0;
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Boolean) return ((Boolean) o) ? 1.0 : 0.0;
        try { return Double.parseDouble(o.toString()); }
        catch (Exception e) { return 0.0; }
    }

    /**
     * Java casts truncate toward zero, turn NaN into 0 and clamp out-of-range values, so 2.9 gives
     * 2 and -2.9 gives -2.
     */
    private int toInt(Object o) { return (int) toDouble(o); }
    private long toLong(Object o) { return (long) toDouble(o); }

    /**
     * A number is true when non-zero. Strings use Boolean.parseBoolean, so only true in any letter
     * case is true and "1" is false.
     */
    private boolean toBool(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0.0;
        return Boolean.parseBoolean(o.toString());
    }

    /**
     * Never returns null, so string built-ins can call methods on the result directly.
     */
    private String toString(Object o) {
        return o == null ? "" : o.toString();
    }

    // ========== INDICATOR FUNCTIONS ===
    // Delegated to the IndicatorEngine (engine).
    private double movingAverage(List<Object> a) {
        // iMA(symbol, timeframe, ma_period, ma_shift, ma_method, price_type, shift)
        if (a.size() < 7) return 0;
        // The engine wrappers all drop argument 0, the symbol, so any symbol name reads this
        // instance's candles. Too few arguments give 0.
        return engine.movingAverageAt(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)),
            toInt(a.get(4)), toInt(a.get(5)), toInt(a.get(6)));
    }

    private double relativeStrength(List<Object> a) {
        // iRSI(symbol, timeframe, period, price_type, shift)
        if (a.size() < 5) return 50;
        // Fewer than five arguments give 50.
        return engine.rsi(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)), toInt(a.get(4)));
    }

    private double bollingerBands(List<Object> a) {
        // iBands(symbol, timeframe, period, deviation, shift, price_type, mode, bar)
        if (a.size() < 8) return 0;
        // The deviation, argument 3, is passed as a double; the other arguments are truncated to
        // ints.
        return engine.bollingerBand(
            toInt(a.get(1)), toInt(a.get(2)), toDouble(a.get(3)),
            toInt(a.get(4)), toInt(a.get(5)), toInt(a.get(6)), toInt(a.get(7)));
    }

    private double macd(List<Object> a) {
        // iMACD(symbol, timeframe, fast_ema, slow_ema, signal_sma, price_type, mode, shift)
        if (a.size() < 8) return 0;
        return engine.priceOscillator(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)), toInt(a.get(4)),
            toInt(a.get(5)), toInt(a.get(6)), toInt(a.get(7)));
    }

    private double stochastic(List<Object> a) {
        // iStochastic(symbol, timeframe, %K, %D, slowing, ma_method, price_field, mode, shift)
        if (a.size() < 9) return 50;
        // Fewer than nine arguments give 50.
        return engine.stochasticSmoothed(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)), toInt(a.get(4)),
            toInt(a.get(5)), toInt(a.get(6)), toInt(a.get(7)), toInt(a.get(8)));
    }

    private double averageTrueRange(List<Object> a) {
        // iATR(symbol, timeframe, period, shift)
        if (a.size() < 4) return 0;
        return engine.averageTrueRange(toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)));
    }

    private double directionalIndex(List<Object> a) {
        // iADX(symbol, timeframe, period, applied_price, mode, shift)
        if (a.size() < 5) return 0;
        // The local named period holds argument 1; the six-argument form passes arguments 1 to 5
        // to the engine in order.
        int period = toInt(a.get(1));
        if (a.size() >= 6) {
            return engine.directionalMovement(
                period, toInt(a.get(2)), toInt(a.get(3)), toInt(a.get(4)), toInt(a.get(5)));
        }
        // 5-arg form: applied price passed as 0
        return engine.directionalMovement(
            period, toInt(a.get(2)), 0, toInt(a.get(3)), toInt(a.get(4)));
    }

    private double commodityChannel(List<Object> a) {
        // iCCI(symbol, timeframe, period, applied_price, shift)
        if (a.size() < 5) return 0;
        return engine.cci(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)), toInt(a.get(4)));
    }

    private double momentum(List<Object> a) {
        // iMomentum(symbol, timeframe, period, applied_price, shift)
        if (a.size() < 5) return 100;
        // Fewer than five arguments give 100.
        return engine.rateOfChange(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)), toInt(a.get(4)));
    }

    private double williamsPercent(List<Object> a) {
        // iWPR(symbol, timeframe, period, shift)
        if (a.size() < 4) return -50;
        // Fewer than four arguments give -50.
        return engine.williamsR(
            toInt(a.get(1)), toInt(a.get(2)), toInt(a.get(3)));
    }

    /**
     * Modes follow the PRICE_ constants. Mode 6 counts the close twice, so high 3, low 1, close 2
     * gives 2.0; unknown modes fall back to the close.
     */
    private double priceOf(OhlcData c, int mode) {
        switch (mode) {
            case 0: return c.getClose();
            case 1: return c.getOpen();
            case 2: return c.getHigh();
            case 3: return c.getLow();
            case 4: return (c.getHigh() + c.getLow()) / 2.0;
            case 5: return (c.getHigh() + c.getLow() + c.getClose()) / 3.0;
            case 6: return (c.getHigh() + c.getLow() + c.getClose() + c.getClose()) / 4.0;
            default: return c.getClose();
        }
    }

    /**
     * Seeds the average with the price at the window's first bar, not with an average, then
     * applies k = 2 / (period + 1) over the remaining period - 1 bars. Period 3 over prices 1, 2,
     * 3 gives k = 0.5 and the values 1, 1.5, 2.25. An idx below period - 1 gives 0, and callers
     * must keep idx inside the list because the seed read is not bounds-checked.
     */
    private double emaAt(int idx, int period, int priceMode) {
        if (idx < period - 1) return 0;
        double k = 2.0 / (period + 1);
        double ema = priceOf(candles.get(idx - period + 1), priceMode);
        for (int j = idx - period + 2; j <= idx; j++) {
            if (j >= 0 && j < candles.size()) {
                ema = (priceOf(candles.get(j), priceMode) - ema) * k + ema;
            }
        }
        return ema;
    }

    /**
     * An existing named array is replaced by one of the requested size that keeps the leading
     * elements and zero-fills the rest, and any slot registered under that name switches to the
     * new array: resizing [1,2,3,4,5] to 3 keeps [1,2,3]. An unknown name gets a new zero array,
     * and a negative size counts as 0. pushBuffers is not called, so the SeriesData sees the new
     * array only after the next push.
     */
    private int arrayResize(List<Object> a) {
        if (a.size() < 2) return -1;
        String name = toString(a.get(0));
        int newSize = toInt(a.get(1));
        if (newSize < 0) newSize = 0;
        if (namedBuffers.containsKey(name)) {
            double[] old = namedBuffers.get(name);
            double[] nw = new double[newSize];
            System.arraycopy(old, 0, nw, 0, Math.min(old.length, newSize));
            namedBuffers.put(name, nw);
            for (var e : bufferNames.entrySet()) {
                if (e.getValue().equals(name)) buffers[e.getKey()] = nw;
            }
            return newSize;
        }
        double[] buf = new double[newSize];
        namedBuffers.put(name, buf);
        return newSize;
    }

    /**
     * Fills only an existing named array and returns its length; an unknown name returns 0 and
     * creates nothing.
     */
    private int arrayInitialize(List<Object> a) {
        if (a.size() < 2) return 0;
        String name = toString(a.get(0));
        double val = toDouble(a.get(1));
        if (namedBuffers.containsKey(name)) {
            double[] buf = namedBuffers.get(name);
            Arrays.fill(buf, val);
            return buf.length;
        }
        return 0;
    }

    /**
     * Layout is (dst, src, dstStart, srcStart, count). The source may also be Close, Open, High or
     * Low, read oldest first into a fresh array; the destination must already be a named array. A
     * negative count means the rest of the source, and the amount copied is the smallest of count
     * and the room in each array: a source of 10 from 2 into a destination of 5 from 1 copies 4.
     */
    private int arrayCopy(List<Object> a) {
        if (a.size() < 2) return 0;
        String dst = toString(a.get(0));
        String src = toString(a.get(1));
        int dstStart = a.size() > 2 ? toInt(a.get(2)) : 0;
        int srcStart = a.size() > 3 ? toInt(a.get(3)) : 0;
        int count = a.size() > 4 ? toInt(a.get(4)) : -1;
        double[] srcArr = null, dstArr = null;
        if (namedBuffers.containsKey(src)) srcArr = namedBuffers.get(src);
        else if (src.equalsIgnoreCase("Close") || src.equalsIgnoreCase("Open")
                 || src.equalsIgnoreCase("High") || src.equalsIgnoreCase("Low")) {
            srcArr = seriesForSource(src);
        }
        if (namedBuffers.containsKey(dst)) dstArr = namedBuffers.get(dst);
        if (srcArr == null || dstArr == null) return 0;
        if (count < 0) count = srcArr.length - srcStart;
        int copied = Math.min(count, Math.min(srcArr.length - srcStart,
            dstArr.length - dstStart));
        if (copied > 0) {
            System.arraycopy(srcArr, srcStart, dstArr, dstStart, copied);
        }
        return copied;
    }

    /**
     * Only records the flag.
     */
    private boolean arraySetAsSeries(List<Object> a) {
        if (a.size() < 2) return false;
        String name = toString(a.get(0));
        boolean asSeries = toBool(a.get(1));
        if (asSeries) seriesFlags.add(name); else seriesFlags.remove(name);
        return true;
    }

    /**
     * Price-series names report the candle count; unknown names report 0.
     */
    private int arraySize(List<Object> a) {
        if (a.isEmpty()) return 0;
        String name = toString(a.get(0));
        if (namedBuffers.containsKey(name))
            return namedBuffers.get(name).length;
        if (intBuffers.containsKey(name))
            return intBuffers.get(name).length;
        if (name.equalsIgnoreCase("Close") || name.equalsIgnoreCase("Open")
            || name.equalsIgnoreCase("High") || name.equalsIgnoreCase("Low")
            || name.equalsIgnoreCase("Volume") || name.equalsIgnoreCase("Time")) {
            return candles != null ? candles.size() : 0;
        }
        return 0;
    }

    /**
     * Layout is (name, count, start). Returns the array index of the first largest value in the
     * range, so [1, 5, 5, 2] gives 1. An empty range returns start, and an unknown name returns
     * -1.
     */
    private int arrayMaximum(List<Object> a) {
        if (a.isEmpty()) return -1;
        String name = toString(a.get(0));
        int count = a.size() > 1 ? toInt(a.get(1)) : -1;
        int start = a.size() > 2 ? toInt(a.get(2)) : 0;
        double[] buf = namedBuffers.get(name);
        if (buf == null) return -1;
        if (count < 0) count = buf.length - start;
        int end = Math.min(start + count, buf.length);
        int maxIdx = start;
        double maxVal = start < end ? buf[start] : 0;
        for (int i = start + 1; i < end; i++) {
            if (buf[i] > maxVal) { maxVal = buf[i]; maxIdx = i; }
        }
        return maxIdx;
    }

    /**
     * Same as arrayMaximum for the first smallest value.
     */
    private int arrayMinimum(List<Object> a) {
        if (a.isEmpty()) return -1;
        String name = toString(a.get(0));
        int count = a.size() > 1 ? toInt(a.get(1)) : -1;
        int start = a.size() > 2 ? toInt(a.get(2)) : 0;
        double[] buf = namedBuffers.get(name);
        if (buf == null) return -1;
        if (count < 0) count = buf.length - start;
        int end = Math.min(start + count, buf.length);
        int minIdx = start;
        double minVal = start < end ? buf[start] : 0;
        for (int i = start + 1; i < end; i++) {
            if (buf[i] < minVal) { minVal = buf[i]; minIdx = i; }
        }
        return minIdx;
    }

    /**
     * Sorts in ascending order in place, so a slot sharing the array is reordered too.
     */
    private boolean arraySort(List<Object> a) {
        if (a.isEmpty()) return false;
        String name = toString(a.get(0));
        double[] buf = namedBuffers.get(name);
        if (buf == null) return false;
        Arrays.sort(buf);
        return true;
    }

    /**
     * Removes the name from the named-array maps and the series flags. A slot that shared the
     * array keeps it, and setCandles publishes the name again from bufferNames.
     */
    private void arrayFree(List<Object> a) {
        if (a.isEmpty()) return;
        String name = toString(a.get(0));
        namedBuffers.remove(name);
        intBuffers.remove(name);
        stringBuffers.remove(name);
        seriesFlags.remove(name);
    }

    /**
     * Builds a new array on each call, oldest candle first, so index 0 is the oldest bar, the
     * reverse of Close[0] in expressions.
     */
    private double[] seriesForSource(String src) {
        if (candles == null || candles.isEmpty()) return new double[0];
        double[] arr = new double[candles.size()];
        for (int i = 0; i < candles.size(); i++) {
            OhlcData c = candles.get(i);
            switch (src.toLowerCase()) {
                case "close": arr[i] = c.getClose(); break;
                case "open": arr[i] = c.getOpen(); break;
                case "high": arr[i] = c.getHigh(); break;
                case "low": arr[i] = c.getLow(); break;
                default: arr[i] = c.getClose();
            }
        }
        return arr;
    }

    /**
     * Set by IndicatorShortName and by IndicatorSetString with type 0.
     */
    private String indicatorShortName = "";
    /**
     * Set by IndicatorDigits and by IndicatorSetInteger with type 1; starts at 5.
     */
    private int indicatorDigits = 5;

    /**
     * Only type 0 is stored; other types are accepted and ignored.
     */
    private boolean indicatorSetString(List<Object> a) {
        if (a.size() < 2) return false;
        int type = toInt(a.get(0));
        String value = toString(a.get(1));
        if (type == 0) indicatorShortName = value;
        return true;
    }

    private boolean indicatorSetInteger(List<Object> a) {
        if (a.size() < 2) return false;
        int type = toInt(a.get(0));
        int value = toInt(a.get(1));
        if (type == 1) indicatorDigits = value;
        return true;
    }

    private boolean indicatorSetDouble(List<Object> a) {
        // No-op
        return true;
    }

    private void indicatorDigitsSet(List<Object> a) {
        if (!a.isEmpty()) indicatorDigits = toInt(a.get(0));
    }

    private void indicatorShortName(List<Object> a) {
        if (!a.isEmpty()) indicatorShortName = toString(a.get(0));
    }
    // ─── MarketInfo: map MODE_* to runtime state ───
    private double marketInfo(List<Object> a) {
        // Answers from this instance's state, whatever symbol is named: codes 9 to 12 give bid,
        // ask, point and digits, code 5 gives the candle count, and anything else gives 0. The
        // return type is double, so digits comes back as, for example, 5.0.
        if (a.size() < 2) return 0;
        String sym = toString(a.get(0));
        int mode = toInt(a.get(1));
        switch (mode) {
            case 10: return ask;           // MODE_ASK
            case 9: return bid;            // MODE_BID
            case 11: return point;         // MODE_POINT
            case 12: return digits;        // MODE_DIGITS
            case 5: return candles != null ? candles.size() : 0; // MODE_TIME
            default: return 0;
        }
    }

    // ─── OHLC by shift, counted back from the latest candle ───
    private double openAt(List<Object> a) {
        // Argument 1 is the timeframe and argument 2 the shift; argument 0, the symbol, is not
        // passed on.
        if (a.size() < 3) return 0;
        return engine.openAt(toInt(a.get(1)), toInt(a.get(2)));
    }
    private double closeAt(List<Object> a) {
        if (a.size() < 3) return 0;
        return engine.closeAt(toInt(a.get(1)), toInt(a.get(2)));
    }
    private double highAt(List<Object> a) {
        if (a.size() < 3) return 0;
        return engine.highAt(toInt(a.get(1)), toInt(a.get(2)));
    }
    private double lowAt(List<Object> a) {
        if (a.size() < 3) return 0;
        return engine.lowAt(toInt(a.get(1)), toInt(a.get(2)));
    }

    private long volumeAt(List<Object> a) {
        // iVolume(symbol, timeframe, shift)
        if (a.size() < 3 || candles == null || candles.isEmpty()) return 0;
        // Ignores the timeframe and reads this chart's candles, counting back from the latest; a
        // shift outside the data gives 0.
        int shift = toInt(a.get(2));
        int idx = candles.size() - 1 - shift;
        if (idx < 0 || idx >= candles.size()) return 0;
        return candles.get(idx).getVolume();
    }

    /**
     * Same indexing as volumeAt, returning epoch seconds from TimeUtil; a candle with no time
     * gives 0.
     */
    private long timeAt(List<Object> a) {
        // iTime(symbol, timeframe, shift)
        if (a.size() < 3 || candles == null || candles.isEmpty()) return 0;
        int shift = toInt(a.get(2));
        int idx = candles.size() - 1 - shift;
        if (idx < 0 || idx >= candles.size()) return 0;
        return candles.get(idx).getTime() != null
            ? TimeUtil.toEpochSeconds(candles.get(idx).getTime()) : 0;
    }

    // ─── ObjectGet ───
    private double objectGetDouble(List<Object> a) {
        // ObjectGet(name, property)
        if (a.size() < 2) return 0;
        // Two-argument form (name, property). Times come back as doubles, and an unsupported
        // property or a missing object gives 0.
        String name = toString(a.get(0));
        int prop = toInt(a.get(1));
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return 0;
        switch (prop) {
            case 1: return obj.price1;
            case 3: return obj.price2;
            case 0: return obj.time1;
            case 2: return obj.time2;
            case 6: return obj.color;
            case 7: return obj.style;
            case 8: return obj.width;
            default: return 0;
        }
    }

    private long objectGetInteger(List<Object> a) {
        // ObjectGetInteger(chartId, name, property)
        if (a.size() < 3) return 0;
        // Three-argument form with the chart id first. Only color, style, width and back are read,
        // with back returned as 1 or 0.
        String name = toString(a.get(1));
        int prop = toInt(a.get(2));
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return 0;
        switch (prop) {
            case 6: return obj.color;
            case 7: return obj.style;
            case 8: return obj.width;
            case 9: return obj.back ? 1 : 0;
            default: return 0;
        }
    }

    private boolean objectSetInteger(List<Object> a) {
        // ObjectSetInteger(chartId, name, property, value)
        if (a.size() < 4) return false;
        // Same layout plus the value. Unlike ObjectSet, an unsupported property returns false, and
        // colors are stored as given, without toColor.
        String name = toString(a.get(1));
        int prop = toInt(a.get(2));
        long val = toLong(a.get(3));
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;
        switch (prop) {
            case 6: obj.color = (int) val; break;
            case 7: obj.style = (int) val; break;
            case 8: obj.width = (int) val; break;
            case 9: obj.back = val != 0; break;
            case 10: obj.zOrder = (int) val; break;
            case 11: obj.fill = val != 0; break;
            case 12: obj.hidden = val != 0; break;
            case 13: obj.selected = val != 0; break;
            case 14: obj.readonly = val != 0; break;
            case 23: obj.xDistance = (int) val; break;
            case 24: obj.yDistance = (int) val; break;
            case 25: obj.corner = (int) val; break;
            case 26: obj.xSize = (int) val; break;
            case 27: obj.ySize = (int) val; break;
            case 30: obj.borderType = (int) val; break;
            case 31: obj.borderColor = (int) val; break;
            case 34: obj.fontSize = (int) val; break;
            case 39: obj.arrowCode = (int) val; break;
            case 54: obj.selectable = val != 0; break;
            case 58: obj.anchor = (int) val; break;
            case 59: obj.timeframes = (int) val; break;
            case 60: obj.bgColor = (int) val; break;
            default: return false;
        }
        return true;
    }

    // ─── ObjectSetString ───
    private boolean objectSetString(List<Object> a) {
        // ObjectSetString(chartId, name, prop, value)
        // or ObjectSetString(name, prop, value)
        String name;
        int prop;
        String val;
        // Four arguments mean the chart id comes first; three mean it is left out. Only text,
        // tooltip and font name are stored, but any property reports true once the object exists.
        if (a.size() >= 4) {
            // 4-arg: (chartId, name, prop, value)
            name = toString(a.get(1));
            prop = toInt(a.get(2));
            val = toString(a.get(3));
        } else if (a.size() >= 3) {
            // 3-arg: (name, prop, value)
            name = toString(a.get(0));
            prop = toInt(a.get(1));
            val = toString(a.get(2));
        } else {
            return false;
        }
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;
        switch (prop) {
            case 52: obj.text = val; break;
            case 53: obj.tooltip = val; break;
            case 33: obj.fontName = val; break;
            default: break;
        }
        return true;
    }

    private boolean objectSetDouble(List<Object> a) {
        String name;
        int prop;
        double val;
        // Same two layouts as objectSetString. Prices, scale and angle are stored, and other
        // properties are ignored while still returning true.
        if (a.size() >= 4) {
            name = toString(a.get(1));
            prop = toInt(a.get(2));
            val = toDouble(a.get(3));
        } else if (a.size() >= 3) {
            name = toString(a.get(0));
            prop = toInt(a.get(1));
            val = toDouble(a.get(2));
        } else {
            return false;
        }
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;
        switch (prop) {
            case 1: obj.price1 = val; break;
            case 3: obj.price2 = val; break;
            case 5: obj.price3 = val; break;
            case 40: obj.scale = val; break;
            case 41: obj.angle = val; break;
        }
        return true;
    }

    private double objectGetValue(List<Object> a) {
        String name;
        int prop;
        // Three arguments mean (chartId, name, prop); two mean (name, prop).
        if (a.size() >= 3) {
            name = toString(a.get(1));
            prop = toInt(a.get(2));
        } else if (a.size() >= 2) {
            name = toString(a.get(0));
            prop = toInt(a.get(1));
        } else {
            return 0;
        }
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return 0;
        switch (prop) {
            case 1: return obj.price1;
            case 3: return obj.price2;
            case 5: return obj.price3;
            case 40: return obj.scale;
            case 41: return obj.angle;
            default: return 0;
        }
    }

    /**
     * Reads back the three string properties that objectSetString stores.
     */
    private String objectGetString(List<Object> a) {
        String name;
        int prop;
        if (a.size() >= 3) {
            name = toString(a.get(1));
            prop = toInt(a.get(2));
        } else if (a.size() >= 2) {
            name = toString(a.get(0));
            prop = toInt(a.get(1));
        } else {
            return "";
        }
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return "";
        switch (prop) {
            case 52: return obj.text;
            case 53: return obj.tooltip;
            case 33: return obj.fontName;
            default: return "";
        }
    }

    // ─── ObjectMove ───
    private boolean objectMove(List<Object> a) {
        // ObjectMove(name, point, time, price)
        if (a.size() < 4) return false;
        // Point index 0, 1 or 2 moves that time-price pair; any other index changes nothing but
        // still returns true.
        String name = toString(a.get(0));
        int pointIdx = toInt(a.get(1));
        long time = toLong(a.get(2));
        double price = toDouble(a.get(3));
        ChartObject obj = chartObjects.get(name);
        if (obj == null) return false;
        switch (pointIdx) {
            case 0: obj.time1 = time; obj.price1 = price; break;
            case 1: obj.time2 = time; obj.price2 = price; break;
            case 2: obj.time3 = time; obj.price3 = price; break;
        }
        return true;
    }

    // ─── ObjectName ───
    private String objectName(List<Object> a) {
        // ObjectName(index)
        int index = toInt(a.get(0));
        // Returns the index-th key in the map's iteration order, which for a ConcurrentHashMap
        // depends on hashing, not on creation order. An index out of range gives "".
        int i = 0;
        for (String key : chartObjects.keySet()) {
            if (i == index) return key;
            i++;
        }
        return "";
    }

    private int objectType(List<Object> a) {
        // ObjectType(name)
        if (a.isEmpty()) return -1;
        String name = toString(a.get(0));
        ChartObject obj = chartObjects.get(name);
        // -1 when no object has that name.
        return obj != null ? obj.objectType : -1;
    }

    private String objectDescription(List<Object> a) {
        // ObjectDescription(name)
        if (a.isEmpty()) return "";
        String name = toString(a.get(0));
        ChartObject obj = chartObjects.get(name);
        // The description is the object's text field.
        return obj != null ? obj.text : "";
    }

    // ─── Helpers for computed indicator functions ───

    // Simple average of the applied price (0=Close,1=Open,2=High,3=Low,4=Median,5=Typical,6=Weighted)
    // over `period` bars ending at idx
    private double averagePrice(int idx, int period, int method) {
        // Bars outside the data are skipped and the divisor counts only the bars used, so idx 1
        // with period 3 averages bars 1 and 0.
        if (candles == null || idx < 0 || period <= 0) return 0;
        double sum = 0; int cnt = 0;
        for (int j = 0; j < period; j++) {
            int ci = idx - j;
            if (ci >= 0 && ci < candles.size()) { sum += priceAt(ci, method); cnt++; }
        }
        return cnt > 0 ? sum / cnt : 0;
    }
    private double priceAt(int idx, int method) {
        if (candles == null || idx < 0 || idx >= candles.size()) return 0;
        return priceOf(candles.get(idx), method);
    }
    /**
     * Half the sum of the highest high and the lowest low over period bars ending at idx: highs 5,
     * 6 and lows 1, 2 give 3.5. With no usable bar the result is 0.
     */
    private double midpointAt(int idx, int period) {
        if (candles == null || idx < 0) return 0;
        double hi = -Double.MAX_VALUE, lo = Double.MAX_VALUE;
        for (int j = 0; j < period; j++) {
            int ci = idx - j;
            if (ci >= 0 && ci < candles.size()) {
                hi = Math.max(hi, candles.get(ci).getHigh());
                lo = Math.min(lo, candles.get(ci).getLow());
            }
        }
        return hi == -Double.MAX_VALUE ? 0 : (hi + lo) / 2.0;
    }
    // MACD line value for iOsMA: macdType 0=main, 1=signal; shift = bars from end
    private double macdAt(int fast, int slow, int signal, int method, int macdType, int shift) {
        // The main line is the fast minus the slow emaSeries at the bar. The signal averages main
        // over up to signal bars, counting only bars with index at least slow. Each emaSeries call
        // replays its whole window, so one signal value costs roughly signal times (fast + slow)
        // price reads.
        if (candles == null || candles.isEmpty()) return 0;
        int idx = candles.size() - 1 - shift;
        if (idx < slow || idx < 0) return 0;
        double macdVal = emaSeries(idx, fast, method) - emaSeries(idx, slow, method);
        if (macdType == 0) return macdVal; // main line
        // signal = SMA of main over `signal` bars
        double sigSum = 0; int sigCnt = 0;
        for (int j = 0; j < signal; j++) {
            int ci = idx - j;
            if (ci >= slow) {
                sigSum += emaSeries(ci, fast, method) - emaSeries(ci, slow, method);
                sigCnt++;
            }
        }
        return sigCnt > 0 ? sigSum / sigCnt : 0;
    }
    // EMA value at internal index i
    private double emaSeries(int i, int period, int method) {
        // Same recurrence as emaAt, but prices are read through priceAt, so an out-of-range seed
        // index reads 0 instead of throwing.
        if (candles == null || i < period - 1) return 0;
        double k = 2.0 / (period + 1);
        double ema = priceAt(i - period + 1, method);
        for (int j = i - period + 2; j <= i; j++) {
            if (j >= 0 && j < candles.size()) ema = (priceAt(j, method) - ema) * k + ema;
        }
        return ema;
    }

}
