/*
 * Loads BSL indicator source into an AST and runs it against an IndicatorRuntime. parse sanitizes
 * and parses the text, then builds an Environment in a fixed order: built-ins that forward to the
 * runtime, runtime variables, price arrays and constants, then inputs. It then executes the
 * program so user functions can be looked up by name. runInit, dispatchTick and runDeinit do
 * nothing until a parse has succeeded; each refreshes data and calls the first lifecycle function
 * the script defines. Price arrays are stored newest-first, and arrays bound by SetIndexBuffer are
 * copied back, reversed, into the runtime buffers after each tick.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.ast.BuiltinCatalog;
import com.zalronix.bsl.ast.BuiltinCatalog.CompatibilityReport;
import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.ast.SyntaxTree.Node;
import com.zalronix.bsl.ast.SyntaxTree.FunctionDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.TranslationUnit;
import com.zalronix.bsl.ast.SyntaxTree.VariableDeclaration;
import com.zalronix.bsl.util.TimeUtil;
import com.zalronix.chart.data.OhlcData;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge between IndicatorRuntime and the BSL interpreter AST.
 * Handles init(), start(), OnInit(), OnCalculate with AST-based execution,
 * object manipulation, and BSL constants.
 */
public class BSLRuntimeBridge {

    /**
     * Source of candles, prices, symbol data, inputs and buffers. It also receives every forwarded
     * built-in call; every lambda registered in registerBuiltIns reads it.
     */
    private final IndicatorRuntime context;
    /**
     * Set by parse. countFunctions reads it, and it stays null until a parse gets as far as
     * building it.
     */
    private TranslationUnit program;
    /**
     * Rebuilt from scratch on every parse call, so a second parse discards all variables, bindings
     * made through the environment and previously registered functions.
     */
    private Environment environment;
    /**
     * Created on the fresh environment in each parse; all lifecycle calls go through it by
     * function name.
     */
    private Interpreter interpreter;
    /**
     * Gate for runInit, dispatchTick and runDeinit. It becomes true only after every parse step,
     * including program execution, has finished without an exception.
     */
    private boolean parsed = false;
    /** Bound indicator buffers by index (filled by SetIndexBuffer). */
    private final java.util.Map<Integer, BslValue> boundBuffers = new java.util.HashMap<>();

    /**
     * Stores the runtime only. No environment or interpreter exists until parse is called.
     */
    public BSLRuntimeBridge(IndicatorRuntime context) {
        this.context = context;
    }

    /**
     * Parse BSL source into AST and initialize interpreter.
     */
    public boolean parse(String bslSource) {
        // A single try covers lexing, parsing, environment setup and program execution. Any
        // exception ends in the catch below, which makes parse return false and clears the parsed
        // flag.
        try {
            // Sanitize source to remove special characters and byte sequences
            String sanitized = sanitizeSource(bslSource);

            // Lexes the sanitized text rather than the raw source, so the characters stripped by
            // sanitizeSource never reach the tokenizer.
            Lexer lexer = new Lexer(sanitized);
            List tokens = lexer.tokenize();

            // The parser receives a fixed source name. Errors it reports through hasErrors are
            // only printed below; they do not make parse return false.
            Parser parser = new Parser(tokens, "indicator.bsl");
            program = parser.parseTranslationUnit();

            // DEBUG: Log top-level declarations
            int funcDecls = 0, varDecls = 0, other = 0;
            // Both the program and its declaration list are null-checked here; the tallies only
            // feed the log line further down.
            if (program != null && program.getDeclarations() != null) {
                for (Node node : program.getDeclarations()) {
                    if (node instanceof FunctionDeclaration) {
                        funcDecls++;
                        FunctionDeclaration fd = (FunctionDeclaration) node;
                        System.out.println("  📌 Function: " + fd.getName());
                    } else if (node instanceof VariableDeclaration) {
                        varDecls++;
                    } else if (node != null) {
                        other++;
                        System.out.println("  ❓ Other node: " + node.getClass().getSimpleName() + " at line " + node.getLine());
                    }
                }
            }

            // Parser errors are diagnostic only. Execution continues with whatever AST the parser
            // produced.
            if (parser.hasErrors()) {
                System.out.println("⚠️ BSLParser errors:");
                for (Object err : parser.getErrors()) {
                    System.out.println("  ❌ " + err);
                }
            }

            // The declaration count repeats the null guards so the summary line can print 0
            // instead of failing.
            System.out.println("📋 BSLRuntimeBridge AST: " + (program != null && program.getDeclarations() != null ? program.getDeclarations().size() : 0) +
                " declarations (funcs=" + funcDecls + ", vars=" + varDecls + ", other=" + other + ")");

            // Initialize interpreter
            environment = new Environment();
            // Built-ins are registered before variables and constants. Bid, Ask, Symbol, Period,
            // Digits, Point, Bars and others therefore exist both as callable functions and as
            // variables.
            registerBuiltIns();
            // Copies selected runtime variables, then declares the price arrays and scalar
            // constants. Inputs go in last, so they are declared after everything the runtime and
            // constants define.
            registerVariables();
            registerStandardConstants();
            registerInputs();

            // The interpreter is built only after the environment is fully populated, so code run
            // by execute can already see constants, inputs and built-ins.
            interpreter = new Interpreter(environment);
            // Execute program to register the top-level declarations
            interpreter.execute(program);

            // DEBUG: List all registered functions
            System.out.println("🔍 BSLRuntimeBridge: Registered functions in environment:");
            // Fixed list of names checked purely for logging; it does not affect which functions
            // are later called.
            String[] checkFuncs = {"init", "deinit", "start", "OnInit", "OnDeinit", "OnCalculate", "OnTick",
                    "CreateObjects", "DeleteObjects", "DrawObjects", "DrawPrices", "decDateTradeDay"};
            for (String func : checkFuncs) {
                FunctionDef fd = environment.getFunction(func);
                // Prints BUILT-IN or USER from the registered definition, or NOT FOUND when
                // getFunction returns null.
                System.out.println("   " + func + ": " + (fd != null ? (fd.isBuiltIn() ? "BUILT-IN" : "USER") : "NOT FOUND"));
            }

            // Library coverage diagnostic
            try {
                // Compares the names registered in the environment against the catalog. The nested
                // try means a failure here only logs and never fails the parse.
                CompatibilityReport coverage =
                        BuiltinCatalog.assessPlatform(environment.getAllFunctions().keySet());
                System.out.println("📐 Indicator library coverage: "
                        + coverage.supportedCalls.size() + "/" + coverage.usedCalls.size()
                        + " (" + coverage.coveragePercent() + "%)");
            } catch (Exception ex) {
                System.err.println("⚠️ Could not measure library coverage: " + ex.getMessage());
            }

            // Reached only after execute returned normally, so lifecycle calls never run against
            // an environment whose program did not execute.
            parsed = true;
            // Counts FunctionDeclaration nodes in the AST. This can differ from the
            // registered-function check above, which also includes built-ins.
            int astFunctionCount = countFunctions();
            System.out.println("✅ BSLRuntimeBridge: AST parsed successfully | AST Functions: " + astFunctionCount + 
                " | Total Declarations: " + (program != null && program.getDeclarations() != null ? program.getDeclarations().size() : 0));
            return true;

        } catch (Exception e) {
            // Failure path: prints the message and stack trace, leaves parsed false and reports
            // false to the caller.
            System.err.println("❌ BSLRuntimeBridge parse error: " + e.getMessage());
            e.printStackTrace();
            parsed = false;
            return false;
        }
    }

    /**
     * Sanitize BSL source code: drop null bytes, byte-order marks and noncharacters,
     * and replace other non-ASCII characters with spaces.
     */
    private String sanitizeSource(String source) {
        // A null source becomes an empty string, so the lexer always receives a non-null input.
        if (source == null) return "";
        // Remove null bytes, byte-order marks and noncharacters
        String cleaned = source.replace("\0", "")
                .replace("\uFFFE", "")
                .replace("\uFEFF", "");
        // Keep printable ASCII, tab, newline, carriage return and other chars below 0x80
        StringBuilder sb = new StringBuilder(cleaned.length());
        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            // Printable ASCII range 0x20 to 0x7E is copied unchanged.
            if (c >= 0x20 && c < 0x7F) {
                sb.append(c);
            } else if (c == '\n' || c == '\r' || c == '\t') {
                sb.append(c);
            } else if (c == '\uFFFD' || c == '\uFFFE' || c == '\uFEFF') {
                // Skip replacement characters
            } else if (c >= 0x80) {
                // Replace non-ASCII with space
                sb.append(' ');
            } else {
                // Remaining chars are control codes below 0x20 other than tab, newline and
                // carriage return, plus 0x7F; they are passed through untouched.
                sb.append(c);
            }
        }
        // Final cleanup: remove FfFe patterns that might appear as escape sequences
        return sb.toString().replaceAll("\\\\x[fF]{2}\\\\x[fF][eE]", "").replaceAll("\\\\x[fF][eE]\\\\x[fF]{2}", "");
    }

    /**
     * Execute init() or OnInit() function.
     */
    public void runInit() {
        // Without a successful parse there is no environment or interpreter, so the call is
        // ignored silently.
        if (!parsed) return;

        // Buffer bindings are cleared before init runs, so only SetIndexBuffer calls made during
        // this init are flushed on later ticks.
        try {
            // Reset buffer bindings for this run
            boundBuffers.clear();

            // Load data into environment
            loadCandles();
            // Re-declares every input as a global with the current parameter values. Changed
            // inputs are visible to init without a reparse.
            updateInputs();

            // Try init() first
            FunctionDef initFunc = environment.getFunction("init");
            // init takes precedence over OnInit; at most one of them is called per runInit.
            if (initFunc != null) {
                System.out.println("🚀 BSLRuntimeBridge: Calling init()...");
                // init is called with no arguments.
                interpreter.callFunction("init", new BslValue[0]);
                // Logs how many chart objects exist after init, which reflects any ObjectCreate
                // calls forwarded to the runtime.
                System.out.println("✅ BSLRuntimeBridge: init() completed | ChartObjects: " + context.getChartObjects().size());
                return;
            }

            // Try OnInit() as fallback
            FunctionDef onInitFunc = environment.getFunction("OnInit");
            // OnInit is tried only when no init is defined, and it is also called with no
            // arguments.
            if (onInitFunc != null) {
                System.out.println("🚀 BSLRuntimeBridge: Calling OnInit()...");
                interpreter.callFunction("OnInit", new BslValue[0]);
                System.out.println("✅ BSLRuntimeBridge: OnInit() completed | ChartObjects: " + context.getChartObjects().size());
                return;
            }

            // Neither entry point exists; data and inputs were still loaded, so later ticks see
            // them.
            System.out.println("⚠️ BSLRuntimeBridge: No init()/OnInit() found in environment");

        } catch (Exception e) {
            // Script errors during init are logged, not rethrown, and parsed stays true, so
            // dispatchTick still runs afterwards.
            System.err.println("⚠️ BSLRuntimeBridge init() error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Safely get a variable value by name (returns null if missing). */
    private BslValue findVariable(String name) {
        // Any exception from getVariable, such as an undefined name, is turned into null. Callers
        // can then substitute a default.
        try {
            return environment.getVariable(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Execute start(), OnCalculate() or OnTick() function.
     */
    public void dispatchTick() {
        // Ignored until parse has succeeded.
        if (!parsed) return;

        // Candles are reloaded on every tick, so Open, High, Low, Close, Volume, Time, Bars and
        // the price scalars reflect the runtime's current data before user code runs.
        try {
            // Load fresh data
            loadCandles();

            // Try start() first
            FunctionDef startFunc = environment.getFunction("start");
            // Dispatch order is start, then OnCalculate, then OnTick; only the first one found is
            // called on each tick.
            if (startFunc != null) {
                // start takes no arguments. The buffer flush runs only if it returns without
                // throwing.
                interpreter.callFunction("start", new BslValue[0]);
                // mirror buffer vars back into the indicator buffers
                flushIndexBuffers();
                return;
            }

            // Try OnCalculate() with rates_total, prev_calculated, [time,] open, high, low,
            // close, volume and two empty arrays
            try {
                // Inner try: an exception from OnCalculate is logged here and control falls
                // through to the OnTick lookup instead of aborting the tick.
                FunctionDef onCalcFunc = environment.getFunction("OnCalculate");
                if (onCalcFunc != null) {
                    // ratesTotal is the current candle count. prevCalculated is whatever the
                    // previous OnCalculate returned, kept in the runtime.
                    int ratesTotal = context.getCandleCount();
                    int prevCalculated = context.getPrevCalculated();
                    // Shared empty array used whenever a price series variable cannot be found.
                    BslValue empty = BslValue.ofArray(new BslValue[0]);

                    // Argument order: rates_total, prev_calculated, optionally time, then open,
                    // high, low, close, volume and two empty arrays. That is 10 arguments with
                    // time and 9 without.
                    java.util.List<BslValue> args = new java.util.ArrayList<>();
                    args.add(BslValue.ofInt(ratesTotal));
                    args.add(BslValue.ofInt(prevCalculated));
                    // The interpreter inspects the declared signature to decide whether a time
                    // array goes in the third slot.
                    if (Interpreter.isOnCalculateWithTime(onCalcFunc)) {
                        // These are the same newest-first arrays loadCandles just stored, looked
                        // up by name each tick.
                        args.add(findVariable("Time") != null ? findVariable("Time") : empty);
                    }
                    args.add(findVariable("Open") != null ? findVariable("Open") : empty);
                    args.add(findVariable("High") != null ? findVariable("High") : empty);
                    args.add(findVariable("Low") != null ? findVariable("Low") : empty);
                    args.add(findVariable("Close") != null ? findVariable("Close") : empty);
                    args.add(findVariable("Volume") != null ? findVariable("Volume") : empty);
                    // The two trailing slots always receive fresh empty arrays.
                    args.add(BslValue.ofArray(new BslValue[0]));
                    args.add(BslValue.ofArray(new BslValue[0]));

                    // The return value feeds the next tick's prevCalculated.
                    BslValue result = interpreter.callFunction("OnCalculate", args.toArray(new BslValue[0]));
                    // Only a numeric result is stored, truncated to int through toLong. Example:
                    // returning 500 makes the next call receive prev_calculated = 500. A void or
                    // non-numeric result leaves the previous value unchanged.
                    if (result != null && result.isNumeric()) {
                        context.setPrevCalculated((int) result.toLong());
                    }
                    // mirror buffer vars back into the indicator buffers
                    flushIndexBuffers();
                    // Return after a successful OnCalculate, so OnTick is never also called on the
                    // same tick.
                    return;
                }
            } catch (Exception e) {
                // Only the message is printed here, without a stack trace.
                System.err.println("⚠️ BSLRuntimeBridge OnCalculate error: " + e.getMessage());
            }
            // Try OnTick()
            FunctionDef onTickFunc = environment.getFunction("OnTick");
            // OnTick is reached when there is no start and OnCalculate is either undefined or
            // threw.
            if (onTickFunc != null) {
                interpreter.callFunction("OnTick", new BslValue[0]);
                flushIndexBuffers();
                return;
            }

            // No tick handler exists; nothing is flushed in this case.
            System.out.println("⚠️ BSLRuntimeBridge: No start()/OnCalculate()/OnTick() found");

        } catch (Exception e) {
            // Errors from start, OnTick or the flush are logged and swallowed, so the caller's
            // tick loop continues.
            System.err.println("⚠️ BSLRuntimeBridge Runtime error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mirror interpreter-side buffer variables (arrays) back into the indicator
     * runtime buffers.
     */
    private void flushIndexBuffers() {
        // Nothing bound by SetIndexBuffer means there is nothing to copy.
        if (boundBuffers.isEmpty()) return;
        // Writes go straight into the runtime's buffer array, so replaced rows are visible to
        // whoever reads getBuffers.
        double[][] buffers = context.getBuffers();
        int rates = context.getCandleCount();
        for (java.util.Map.Entry<Integer, BslValue> e : boundBuffers.entrySet()) {
            int bufIdx = e.getKey();
            BslValue bufVal = e.getValue();
            // Skips indices outside the runtime buffer array and bindings that are not arrays.
            if (bufIdx < 0 || bufIdx >= buffers.length || bufVal == null || !bufVal.isArray()) continue;
            BslValue[] arr = bufVal.toArray();
            if (arr == null) continue;
            // Resizes the runtime row to the current candle count. Example: with no candles,
            // SetIndexBuffer allocates 1000 slots, and once 250 candles exist the row is replaced
            // by a zeroed 250-slot array.
            if (buffers[bufIdx] == null || buffers[bufIdx].length != rates) {
                buffers[bufIdx] = new double[rates];
            }
            // Copies at most rates values; any extra script array elements are ignored.
            int n = Math.min(arr.length, rates);
            // BSL arrays are ordered newest-first; map to oldest-first buffer layout
            for (int i = 0; i < n; i++) {
                // Null elements are skipped, leaving whatever the runtime row already held at that
                // position.
                if (arr[i] == null) continue;
                // Reverses newest-first into oldest-first. Example with rates = 5: arr[0] goes to
                // index 4 and arr[4] goes to index 0.
                int idx = rates - 1 - i;
                if (idx >= 0 && idx < rates) buffers[bufIdx][idx] = arr[i].toDouble();
            }
        }
    }

    /**
     * Execute deinit() or OnDeinit(int reason).
     */
    public void runDeinit(int reason) {
        // Ignored until parse has succeeded.
        if (!parsed) return;

        // deinit takes precedence and gets no arguments; OnDeinit is called only when deinit is
        // absent and receives the reason code.
        try {
            FunctionDef deinitFunc = environment.getFunction("deinit");
            if (deinitFunc != null) {
                interpreter.callFunction("deinit", new BslValue[0]);
                return;
            }

            FunctionDef onDeinitFunc = environment.getFunction("OnDeinit");
            // The reason is passed through unchanged as an int.
            if (onDeinitFunc != null) {
                interpreter.callFunction("OnDeinit", new BslValue[]{BslValue.ofInt(reason)});
            }

        } catch (Exception e) {
            // Ignore deinit errors
        }
    }

    // ===================== BUILT-INS =====================

    private void registerBuiltIns() {
        // Pairs of built-in name and declared return type. Each entry becomes a function that
        // forwards to context.callBuiltin. Bid, Ask and SetIndexBuffer are registered again after
        // the loop with their own implementations.
        String[][] builtins = {
            // Indicator/Chart
            {"Symbol", "string"}, {"Period", "int"}, {"Digits", "int"}, {"Point", "double"},
            {"Bid", "double"}, {"Ask", "double"}, {"Bars", "int"}, {"MarketInfo", "double"},
            {"iOpen", "double"}, {"iClose", "double"}, {"iHigh", "double"}, {"iLow", "double"},
            {"iVolume", "double"}, {"iTime", "datetime"}, {"iClose2", "double"},
            // Objects
            {"ObjectCreate", "bool"}, {"ObjectDelete", "bool"}, {"ObjectSet", "bool"},
            {"ObjectSetText", "bool"}, {"ObjectFind", "int"}, {"ObjectGet", "double"},
            {"ObjectGetInteger", "int"}, {"ObjectSetInteger", "bool"},
            {"ObjectGetDouble", "double"}, {"ObjectSetDouble", "bool"},
            {"ObjectGetString", "string"}, {"ObjectSetString", "bool"}, {"ObjectName", "string"},
            {"ObjectsTotal", "int"}, {"ObjectDescription", "string"}, {"ObjectMove", "bool"},
            {"ObjectType", "int"}, {"ObjectsDeleteAll", "int"},
            // Indicator buffers / plotting
            {"IndicatorBuffers", "bool"}, {"SetIndexBuffer", "bool"}, {"SetIndexStyle", "bool"},
            {"SetIndexLabel", "bool"}, {"SetIndexDrawBegin", "bool"}, {"SetIndexShift", "bool"},
            {"SetIndexEmptyValue", "bool"}, {"SetIndexArrow", "bool"},
            {"PlotIndexSetInteger", "bool"}, {"PlotIndexSetDouble", "bool"}, {"PlotIndexSetString", "bool"},
            {"IndicatorShortName", "void"}, {"IndicatorDigits", "void"},
            {"IndicatorSetInteger", "void"}, {"IndicatorSetDouble", "void"},
            {"IndicatorSetString", "void"},
            // Time
            {"TimeCurrent", "datetime"}, {"CurTime", "datetime"}, {"TimeYear", "int"},
            {"TimeMonth", "int"}, {"TimeDay", "int"}, {"TimeHour", "int"},
            {"TimeMinute", "int"}, {"TimeSeconds", "int"}, {"TimeDayOfWeek", "int"},
            {"TimeToStr", "string"}, {"TimeToString", "string"},
            {"StrToTime", "datetime"}, {"StringToTime", "datetime"},
            // Math
            {"MathAbs", "double"}, {"MathMax", "double"}, {"MathMin", "double"},
            {"MathRound", "double"}, {"MathFloor", "double"}, {"MathCeil", "double"},
            {"MathSqrt", "double"}, {"MathPow", "double"}, {"MathMod", "double"},
            {"MathLog", "double"}, {"MathLog10", "double"}, {"MathExp", "double"},
            {"MathSin", "double"}, {"MathCos", "double"}, {"MathTan", "double"},
            {"MathArcsin", "double"}, {"MathArccos", "double"}, {"MathArctan", "double"},
            {"asin", "double"}, {"acos", "double"}, {"atan", "double"},
            {"MathRand", "int"}, {"MathSrand", "void"},
            {"MathIsValidNumber", "bool"}, {"NormalizeDouble", "double"},
            // Strings
            {"StringLen", "int"}, {"StringSubstr", "string"}, {"StringFind", "int"},
            {"StringConcatenate", "string"}, {"StringTrimLeft", "string"},
            {"StringTrimRight", "string"}, {"StringToUpper", "string"},
            {"StringToLower", "string"}, {"StringReplace", "int"}, {"StringFormat", "string"},
            {"StringGetChar", "int"}, {"StringGetCharacter", "int"},
            {"IntegerToString", "string"}, {"DoubleToString", "string"},
            {"DoubleToStr", "string"}, {"StringToInteger", "int"},
            {"StringToDouble", "double"}, {"CharToStr", "string"},
            {"CharToString", "string"}, {"ShortToString", "string"},
            // Arrays
            {"ArraySize", "int"}, {"ArrayResize", "int"}, {"ArrayInitialize", "int"},
            {"ArrayCopy", "int"}, {"ArrayMaximum", "int"}, {"ArrayMinimum", "int"},
            {"ArraySort", "int"}, {"ArrayFree", "void"}, {"ArraySetAsSeries", "void"},
            // Charts
            {"ChartID", "int"}, {"ChartPeriod", "int"}, {"ChartSymbol", "string"},
            {"ChartRedraw", "void"}, {"ChartSetInteger", "bool"}, {"ChartSetDouble", "bool"},
            {"ChartSetString", "bool"}, {"ChartGetInteger", "int"}, {"ChartGetDouble", "double"},
            {"ChartGetString", "string"}, {"ChartWindowFind", "int"}, {"WindowFind", "int"},
            {"WindowFirstVisibleBar", "int"}, {"WindowBarsPerChart", "int"},
            {"WindowPriceMin", "double"}, {"WindowPriceMax", "double"},
            {"WindowIsVisible", "bool"}, {"WindowPriceOnDropped", "double"},
            {"WindowTimeOnDropped", "datetime"}, {"WindowXOnDropped", "int"},
            {"WindowYOnDropped", "int"},
            // Built-in indicators
            {"iMA", "double"}, {"iRSI", "double"}, {"iBands", "double"},
            {"iMACD", "double"}, {"iStochastic", "double"}, {"iATR", "double"},
            {"iADX", "double"}, {"iCCI", "double"}, {"iMomentum", "double"},
            {"iWPR", "double"}, {"iBarShift", "int"}, {"iBars", "int"},
            {"iHighest", "int"}, {"iHighest2", "int"}, {"iLowest", "int"},
            {"Highest", "int"}, {"Lowest", "int"},
            // Account
            {"AccountBalance", "double"}, {"AccountEquity", "double"},
            {"AccountFreeMargin", "double"}, {"AccountMargin", "double"},
            {"AccountProfit", "double"}, {"AccountNumber", "int"},
            {"AccountCurrency", "string"}, {"AccountCompany", "string"},
            {"AccountName", "string"}, {"AccountLeverage", "int"},
            {"AccountStopoutLevel", "double"}, {"AccountStopoutMode", "int"},
            {"AccountFreeMarginCheck", "double"}, {"AccountFreeMarginMode", "int"},
            {"AccountInfoDouble", "double"}, {"AccountInfoInteger", "int"},
            {"AccountInfoString", "string"},
            // Trading
            {"OrderSend", "int"}, {"OrderClose", "bool"}, {"OrderModify", "bool"},
            {"OrderDelete", "bool"}, {"OrderSelect", "bool"},
            {"OrdersTotal", "int"}, {"OrdersHistoryTotal", "int"},
            {"OrderTicket", "int"}, {"OrderSymbol", "string"},
            {"OrderType", "int"}, {"OrderLots", "double"},
            {"OrderOpenPrice", "double"}, {"OrderClosePrice", "double"},
            {"OrderStopLoss", "double"}, {"OrderTakeProfit", "double"},
            {"OrderProfit", "double"}, {"OrderOpenTime", "datetime"},
            {"OrderCloseTime", "datetime"}, {"OrderComment", "string"},
            {"OrderMagicNumber", "int"}, {"OrderExpiration", "datetime"},
            {"OrderCommission", "double"}, {"OrderSwap", "double"},
            {"OrderPrint", "void"},
            // Utility
            {"Print", "void"}, {"Comment", "void"}, {"Alert", "void"},
            {"printf", "void"}, {"PlaySound", "void"}, {"SendMail", "void"},
            {"SendNotification", "void"}, {"MessageBox", "int"},
            {"GetLastError", "int"}, {"ResetLastError", "void"},
            {"Sleep", "void"}, {"RefreshRates", "void"},
            {"IsTradeAllowed", "bool"}, {"IsTesting", "bool"},
            {"IsOptimization", "bool"}, {"IsDemo", "bool"},
            {"IsConnected", "bool"}, {"IsExpertEnabled", "bool"},
            {"IsStopped", "bool"}, {"IsTradeContextBusy", "bool"},
            {"IsVisualMode", "bool"}, {"GetTickCount", "int"},
            {"UninitializeReason", "int"},
            {"TerminalInfoInteger", "int"}, {"TerminalInfoDouble", "double"},
            {"TerminalInfoString", "string"},
            {"GlobalVariableSet", "datetime"}, {"GlobalVariableGet", "double"},
            {"GlobalVariableDel", "bool"}, {"GlobalVariableDelete", "bool"},
            {"GlobalVariableCheck", "bool"},
            // Symbol info (MQL5-style)
            {"SymbolInfoDouble", "double"}, {"SymbolInfoInteger", "int"},
            {"SymbolInfoString", "string"}, {"SeriesInfoInteger", "int"},
            // Copy data functions
            {"CopyClose", "int"}, {"CopyHigh", "int"},
            {"decDateTradeDay", "datetime"},
            {"IndicatorCounted", "int"},
            {"iCustom", "double"},
            // Math aliases
            {"fabs", "double"}, {"ceil", "double"}, {"floor", "double"},
            {"fmod", "double"}, {"fmin", "double"}, {"fmax", "double"},
            {"sqrt", "double"}, {"pow", "double"},
            {"sin", "double"}, {"cos", "double"}, {"tan", "double"},
            {"log", "double"}, {"log10", "double"}, {"exp", "double"},
            {"rand", "int"}, {"srand", "void"},
            {"MathArctan2", "double"},
            // More built-in indicators
            {"iOsMA", "double"}, {"iStdDev", "double"},
            {"iEnvelopes", "double"}, {"iDeMarker", "double"}, {"iForce", "double"},
            {"iBWMFI", "double"}, {"iRVI", "double"}, {"iAO", "double"},
            {"iOBV", "double"}, {"iSAR", "double"}, {"iIchimoku", "double"},
            {"iGator", "double"}, {"iAlligator", "double"},
            // File I/O
            {"FileOpen", "int"}, {"FileClose", "void"}, {"FileReadString", "string"},
            {"FileReadNumber", "double"}, {"FileReadDouble", "double"},
            {"FileReadInteger", "int"}, {"FileWriteString", "int"},
            {"FileWrite", "int"}, {"FileWriteDouble", "int"}, {"FileWriteInteger", "int"},
            {"FileDelete", "bool"}, {"FileIsExist", "bool"}, {"FileIsEnding", "bool"},
            {"FileSize", "long"}, {"FileFlush", "void"}, {"FileTell", "long"},
            {"FileSeek", "bool"}, {"FileCopy", "bool"}, {"FileMove", "bool"},
            // MQL5 conversion/type helpers
            {"ColorToString", "string"}, {"StringToColor", "int"},
            {"TypeNameOf", "string"}, {"typename", "string"}, {"EnumToString", "string"},
            {"C", "int"}, {"StringInit", "bool"},
            {"StringSplit", "int"}, {"StringSetCharacter", "bool"},
            {"StrToDouble", "double"}, {"StrToInteger", "int"},
            // Date/time helpers
            {"TimeLocal", "datetime"}, {"TimeGMT", "datetime"},
            {"DayOfWeek", "int"}, {"DayOfYear", "int"},
            {"Day", "int"}, {"Month", "int"}, {"Year", "int"},
            {"Hour", "int"}, {"Minute", "int"}, {"Seconds", "int"},
            // Timers and account helpers
            {"EventSetTimer", "bool"}, {"EventKillTimer", "void"},
            {"EventSetMillisecondTimer", "bool"},
            {"AccountServer", "string"}, {"AccountCredit", "double"},
            // Array helpers
            {"ArrayBsearch", "int"}, {"ArrayFill", "void"}, {"ArrayRange", "int"},
            {"ArrayIsDynamic", "bool"}, {"ArrayIsSeries", "bool"},
            // More copy functions
            {"CopyLow", "int"}, {"CopyOpen", "int"}, {"CopyTime", "int"},
            {"CopyTickVolume", "int"}, {"CopyRates", "int"}, {"CopySpread", "int"},
            // Global variable helpers
            {"GlobalVariableSetOnCondition", "bool"}, {"GlobalVariableTemp", "bool"},
            {"GlobalVariableTime", "datetime"}, {"GlobalVariablesDeleteAll", "bool"},
            {"GlobalVariablesTotal", "int"},
            // Chart/window helpers
            {"WindowsTotal", "int"}, {"ChartNavigate", "bool"},
            {"ChartOpen", "long"}, {"ChartClose", "bool"},
            {"ChartFirst", "long"}, {"ChartNext", "long"},
            {"ChartWindowOnDropped", "int"},
            // Object readers
            {"ObjectGetTimeByValue", "datetime"}, {"ObjectGetValueByTime", "double"},
            // Character/string helpers
            {"CharArrayToString", "string"}, {"StringToCharArray", "int"},
            {"ShortArrayToString", "string"}, {"StringToShortArray", "int"},
            // Predefined variables
            {"_Period", "int"}, {"_Symbol", "string"}
        };

        // Every entry uses the same forwarding lambda; only the captured name and return type
        // differ.
        for (String[] entry : builtins) {
            String fname = entry[0];
            String retType = entry[1];
            // fname is captured per entry, so each lambda forwards under its own name.
            FunctionDef fd = FunctionDef.createBuiltIn(fname, retType, (args, env) -> {
                // Convert BslValue to Java objects for the IndicatorRuntime API
                List<Object> callArgs = new ArrayList<>();
                // Arguments are converted one by one with toJavaValue. Array arguments stay as
                // BslValue objects, so the runtime can write into them directly.
                for (BslValue a : args) {
                    callArgs.add(toJavaValue(a));
                }
                // The runtime implements the actual behaviour. This bridge only converts values in
                // both directions.
                Object result = context.callBuiltin(fname, callArgs);
                // StringReplace leaves the changed string in its first slot; the interpreter writes
                // a replaced slot back to the caller's variable.
                if (fname.equals("StringReplace")) args[0] = toBslValue(callArgs.get(0));
                // A null result becomes int 0 through toBslValue, so void built-ins still return a
                // value to the interpreter.
                return toBslValue(result);
            });
            // Registered under its own name; registering a later function with the same name is
            // what the Bid, Ask and SetIndexBuffer overrides rely on.
            environment.registerFunction(fd);
        }

        // Special: Bid/Ask need dynamic values, re-register to override
        environment.registerFunction(FunctionDef.createBuiltIn("Bid", "double", (args, env) ->
            BslValue.ofDouble(context.getBid())
        ));
        // Like Bid, Ask reads the runtime on each call, whereas the Ask variable only changes when
        // loadCandles runs.
        environment.registerFunction(FunctionDef.createBuiltIn("Ask", "double", (args, env) ->
            BslValue.ofDouble(context.getAsk())
        ));

        // SetIndexBuffer override: allocate a BSL array per index and bind it to
        // the runtime buffers and to an interpreter variable; it is flushed after each tick.
        environment.registerFunction(FunctionDef.createBuiltIn("SetIndexBuffer", "bool", (args, env) -> {
            // Calls with fewer than two arguments return false without binding anything.
            if (args.length < 2) return BslValue.ofBool(false);
            int index = (int) args[0].toLong();
            // Indices outside 0 to 31 are rejected.
            if (index < 0 || index >= 32) return BslValue.ofBool(false);
            // Sized to the current candle count, falling back to 1000 when no candles are loaded
            // yet; flushIndexBuffers later resizes the runtime row to the real count.
            int bars = context.getCandleCount();
            if (bars <= 0) bars = 1000;
            BslValue[] arr = new BslValue[bars];
            // Every slot starts at 0.0, so unwritten bars flush as zero.
            for (int i = 0; i < bars; i++) arr[i] = BslValue.ofDouble(0.0);
            BslValue bufVal = BslValue.ofArray(arr);
            // The same array value goes into boundBuffers and, when named, into the script
            // variable. Calling again with the same index replaces the earlier binding.
            boundBuffers.put(index, bufVal);
            // Optional 3rd arg is the buffer variable name
            String varName = null;
            // The buffer variable name is taken only from a third argument that is a string;
            // otherwise no variable is assigned.
            if (args.length >= 3 && args[2].isString()) varName = args[2].toStr();
            if (varName != null && !varName.isEmpty()) {
                environment.setVariable(varName, bufVal);
                System.out.println("📌 SetIndexBuffer(" + index + ") → " + varName + "[] | bars=" + bars);
            } else {
                System.out.println("📌 SetIndexBuffer(" + index + ") bound (no var name) | bars=" + bars);
            }
            // Forward to the runtime (with the variable name, or a placeholder)
            java.util.List<Object> nargs = new java.util.ArrayList<>();
            nargs.add(index);
            // Without a name, the runtime receives a generated name built from the index, for
            // example "__ast_buffer_2".
            nargs.add(varName != null ? varName : "__ast_buffer_" + index);
            context.callBuiltin("SetIndexBuffer", nargs);
            // Pre-allocate the runtime buffer
            double[][] bufs = context.getBuffers();
            // Installs a zeroed row of the allocated length in the runtime buffers, replacing
            // whatever that index held after the forwarded call.
            bufs[index] = new double[bars];
            return BslValue.ofBool(true);
        }));
    }

    // ===================== VARIABLES =====================

    private void registerVariables() {
        // Register variables from the runtime
        java.util.Map<String, Object> vars = context.getVariablesMap();
        // Only names accepted by isUserVariable are copied into the environment.
        for (java.util.Map.Entry<String, Object> entry : vars.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (isUserVariable(name)) {
                // Declared with type "int" whatever the runtime value is; the value itself keeps
                // its converted kind (double, string, bool and so on).
                environment.declareLocal(name, "int", toBslValue(value));
            }
        }
    }

    /**
     * Null or empty names are rejected first.
     */
    private boolean isUserVariable(String name) {
        if (name == null || name.isEmpty()) return false;
        // Known constant prefixes, including the lowercase "clr" colour names, are accepted.
        // Example: "OBJ_LABEL" and "clrRed" both return true.
        if (name.startsWith("OBJ_") || name.startsWith("OBJPROP_") || name.startsWith("DRAW_") ||
            name.startsWith("STYLE_") || name.startsWith("PRICE_") || name.startsWith("PERIOD_") ||
            name.startsWith("MODE_") || name.startsWith("OP_") || name.startsWith("CORNER_") ||
            name.startsWith("ANCHOR_") || name.startsWith("CHART_") || name.startsWith("CHARTEVENT_") ||
            name.startsWith("ENUM_") || name.startsWith("SYMBOL_") || name.startsWith("TERMINAL_") ||
            name.startsWith("ACCOUNT_") || name.startsWith("ORDER_") || name.startsWith("POSITION_") ||
            name.startsWith("SERIES_") || name.startsWith("INDICATOR_") || name.startsWith("PLOT_") ||
            name.startsWith("CLR_") || name.startsWith("clr") || name.startsWith("TIME_")) {
            return true;
        }
        // Otherwise a capitalised word longer than two chars is accepted. Example: "Foo" is true,
        // while "Fo" fails this test.
        if (name.length() > 2 && Character.isUpperCase(name.charAt(0)) && Character.isLowerCase(name.charAt(1))) {
            return true;
        }
        // Otherwise an all-uppercase name of two or more chars without "(" is accepted. Example:
        // "ABC" and "A1" are true, while "myVar" and "x" return false.
        if (name.equals(name.toUpperCase()) && name.length() > 1 && !name.contains("(")) {
            return true;
        }
        return false;
    }

    /**
     * Register standard BSL constants: Open, High, Low, Close, Volume, Time, etc.
     */
    private void registerStandardConstants() {
        // Price/Volume arrays (will be populated in loadCandles)
        environment.declareLocal("Open", "double[]", BslValue.ofArray(new BslValue[0]));
        // The series start empty and are only filled by loadCandles, which runs at the start of
        // runInit and of each tick.
        environment.declareLocal("High", "double[]", BslValue.ofArray(new BslValue[0]));
        environment.declareLocal("Low", "double[]", BslValue.ofArray(new BslValue[0]));
        environment.declareLocal("Close", "double[]", BslValue.ofArray(new BslValue[0]));
        environment.declareLocal("Volume", "long[]", BslValue.ofArray(new BslValue[0]));
        environment.declareLocal("Time", "datetime[]", BslValue.ofArray(new BslValue[0]));

        // Scalar constants
        environment.declareLocal("Bars", "int", BslValue.ofInt(context.getCandleCount()));
        // Bid and Ask are also built-in functions. These variables are snapshots that loadCandles
        // refreshes, while the functions read the runtime on every call.
        environment.declareLocal("Bid", "double", BslValue.ofDouble(context.getBid()));
        environment.declareLocal("Ask", "double", BslValue.ofDouble(context.getAsk()));
        environment.declareLocal("Point", "double", BslValue.ofDouble(context.getPoint()));
        environment.declareLocal("Digits", "int", BslValue.ofInt(context.getDigits()));
        // A null symbol name becomes an empty string here.
        String sym = context.getSymbolName() != null ? context.getSymbolName() : "";
        environment.declareLocal("Symbol", "string", BslValue.ofString(sym));
        // Underscore aliases get the same values as Symbol and Period at declaration time;
        // loadCandles refreshes only the unprefixed names.
        environment.declareLocal("_Symbol", "string", BslValue.ofString(sym));
        environment.declareLocal("Period", "int", BslValue.ofInt(context.getTimeframe()));
        environment.declareLocal("_Period", "int", BslValue.ofInt(context.getTimeframe()));
        // Declared as 0; nothing shown here updates it.
        environment.declareLocal("IndicatorCounted", "int", BslValue.ofInt(0));

        // Boolean constants
        environment.declareLocal("True", "bool", BslValue.ofBool(true));
        // Both capitalisations of the boolean literals are declared as variables.
        environment.declareLocal("true", "bool", BslValue.ofBool(true));
        environment.declareLocal("False", "bool", BslValue.ofBool(false));
        environment.declareLocal("false", "bool", BslValue.ofBool(false));

        // Special values
        environment.declareLocal("NULL", "int", BslValue.ofInt(0));
        // EMPTY_VALUE is Integer.MAX_VALUE widened to a double, 2147483647.0.
        environment.declareLocal("EMPTY_VALUE", "double", BslValue.ofDouble(Integer.MAX_VALUE));
        // EMPTY and INVALID_HANDLE are both -1, while NULL and WHOLE_ARRAY are both 0.
        environment.declareLocal("EMPTY", "int", BslValue.ofInt(-1));
        environment.declareLocal("WHOLE_ARRAY", "int", BslValue.ofInt(0));
        environment.declareLocal("INVALID_HANDLE", "int", BslValue.ofInt(-1));
    }

    /**
     * Load candle data into Open/High/Low/Close/Volume/Time arrays.
     */
    private void loadCandles() {
        // With no candles, the previous arrays and scalar values stay as they were, including the
        // empty arrays from registerStandardConstants.
        java.util.List<OhlcData> candles = context.getCandles();
        if (candles == null || candles.isEmpty()) return;

        // Fresh arrays are built on every call, so a script never sees leftovers from an earlier,
        // longer candle list.
        int n = candles.size();
        BslValue[] open = new BslValue[n];
        BslValue[] high = new BslValue[n];
        BslValue[] low = new BslValue[n];
        BslValue[] close = new BslValue[n];
        BslValue[] volume = new BslValue[n];
        BslValue[] time = new BslValue[n];

        // BSL arrays are accessed newest-first (index 0 = current bar).
        // Reverse the storage so Open[i] maps to getCandles().get(n-1-i).
        for (int i = 0; i < n; i++) {
            // Example with n = 3: the oldest candle (i = 0) lands at index 2 and the newest (i =
            // 2) at index 0.
            int ri = n - 1 - i;
            OhlcData bar = candles.get(i);
            open[ri] = BslValue.ofDouble(bar.getOpen());
            high[ri] = BslValue.ofDouble(bar.getHigh());
            low[ri] = BslValue.ofDouble(bar.getLow());
            close[ri] = BslValue.ofDouble(bar.getClose());
            volume[ri] = BslValue.ofDouble(bar.getVolume());
            // Times become epoch seconds as longs; a candle with no time gets 0.
            time[ri] = BslValue.ofLong(bar.getTime() != null ? TimeUtil.toEpochSeconds(bar.getTime()) : 0L);
        }

        // Replaces the series variables. Arrays bound through SetIndexBuffer are separate objects
        // and are not touched.
        environment.setVariable("Open", BslValue.ofArray(open));
        environment.setVariable("High", BslValue.ofArray(high));
        environment.setVariable("Low", BslValue.ofArray(low));
        environment.setVariable("Close", BslValue.ofArray(close));
        environment.setVariable("Volume", BslValue.ofArray(volume));
        environment.setVariable("Time", BslValue.ofArray(time));

        // Update scalar constants
        double bid = context.getBid();
        // Bars becomes the candle count just loaded.
        environment.setVariable("Bars", BslValue.ofInt(n));
        environment.setVariable("Bid", BslValue.ofDouble(bid));
        environment.setVariable("Ask", BslValue.ofDouble(context.getAsk()));
        environment.setVariable("Point", BslValue.ofDouble(context.getPoint()));
        environment.setVariable("Digits", BslValue.ofInt(context.getDigits()));
        // Unlike the declaration, the symbol name is passed through without a null check.
        environment.setVariable("Symbol", BslValue.ofString(context.getSymbolName()));
        environment.setVariable("Period", BslValue.ofInt(context.getTimeframe()));
    }

    /**
     * Called once during parse, after the constants. Each input parameter is declared with type
     * "input" using its converted value.
     */
    private void registerInputs() {
        java.util.Map<String, Object> inputs = context.getInputParameters();
        for (java.util.Map.Entry<String, Object> entry : inputs.entrySet()) {
            BslValue val = toBslValue(entry.getValue());
            environment.declareLocal(entry.getKey(), "input", val);
        }
    }

    /**
     * Called at the start of runInit. It declares each input globally with the runtime's current
     * value, so parameter changes take effect without a reparse.
     */
    public void updateInputs() {
        java.util.Map<String, Object> inputs = context.getInputParameters();
        for (java.util.Map.Entry<String, Object> entry : inputs.entrySet()) {
            BslValue val = toBslValue(entry.getValue());
            environment.declareGlobal(entry.getKey(), "input", val);
        }
    }

    // ===================== HELPERS =====================

    private Object toJavaValue(BslValue val) {
        // Null, null-valued and void values all become Java null.
        if (val == null || val.isNull() || val.isVoid()) return null;
        if (val.isString()) return val.toStr();
        if (val.isBool()) return val.toBool();
        // Arrays are passed as the BslValue itself, so the runtime works on the same array value
        // the script holds.
        if (val.isArray()) return val; // keep as BslValue
        double d = val.toDouble();
        // Whole numbers with magnitude below 2147483647 become Integer; everything else stays
        // Double. Example: 3.0 gives 3, 3.5 stays 3.5, 3e10 stays a double, and NaN stays a double
        // because the floor comparison fails.
        if (d == Math.floor(d) && !Double.isInfinite(d) && Math.abs(d) < 2147483647) return (int) d;
        return d;
    }

    static BslValue toBslValue(Object obj) {
        // Java null becomes int 0 rather than a null value, so forwarded void calls still produce
        // a number.
        if (obj == null) return BslValue.ofInt(0);
        // Existing BslValue objects are returned as they are, which keeps array identity for
        // values the runtime passes back.
        if (obj instanceof BslValue) return (BslValue) obj;
        if (obj instanceof Integer) return BslValue.ofInt(((Integer) obj).intValue());
        // Long stays a long, while Float and any other Number type, such as Short, become doubles.
        if (obj instanceof Long) return BslValue.ofLong(((Long) obj).longValue());
        if (obj instanceof Double) return BslValue.ofDouble(((Double) obj).doubleValue());
        if (obj instanceof Float) return BslValue.ofDouble(((Float) obj).doubleValue());
        if (obj instanceof Boolean) return BslValue.ofBool(((Boolean) obj).booleanValue());
        if (obj instanceof String) return BslValue.ofString((String) obj);
        if (obj instanceof Number) return BslValue.ofDouble(((Number) obj).doubleValue());
        // Any other object is turned into a string through toString.
        return BslValue.ofString(obj.toString());
    }
    
    /**
     * Count FunctionDeclaration nodes in the parsed program
     */
    public int countFunctions() {
        // Returns 0 until a parse has produced a program; only top-level FunctionDeclaration nodes
        // are counted.
        if (program == null) return 0;
        int count = 0;
        for (Node node : program.getDeclarations()) {
            if (node instanceof FunctionDeclaration) {
                count++;
            }
        }
        return count;
    }

    /**
     * Accessors expose the current parse state. The environment and interpreter are null before
     * the first parse and are replaced by each later one.
     */
    public boolean isParsed() { return parsed; }
    public Environment getEnvironment() { return environment; }
    public Interpreter getInterpreter() { return interpreter; }
}
