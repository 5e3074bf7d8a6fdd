/*
 * Exercises the BSL editor's jobs without the window: compiling and syntax checks, the engine self
 * test, the compatibility report, two source converters, strategy generation from plain-language
 * requests, and the assistant panel's explain and optimize reports. Most tests send their output
 * back through compileErrors, which runs the same lexer and parser. A converted or generated
 * source passes only when both produce no errors. Only explainAndOptimizeReportOnTheCode needs the
 * JavaFX toolkit; the rest call the classes directly.
 */
package com.zalronix.bsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.ast.BslSelfTest;
import com.zalronix.bsl.ast.BuiltinCatalog;
import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.codegen.IntentParser;
import com.zalronix.bsl.codegen.StrategyGenerator;
import com.zalronix.bsl.editor.MQL4ToBSLConverter;
import com.zalronix.bsl.editor.MQL5ToBSLConverter;
import com.zalronix.bsl.editor.components.AIAssistantPanel;
import com.zalronix.bsl.runtime.BslValue;
import com.zalronix.bsl.runtime.BuiltinRegistrar;
import com.zalronix.bsl.runtime.Environment;
import com.zalronix.bsl.runtime.FunctionDef;
import com.zalronix.bsl.runtime.Interpreter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

/** The BSL editor's jobs, through the classes its menus and toolbar call. */
class EditorJobsTest {

    /** Errors the editor's Compile / Check Syntax would list, as "line:column". */
    private static List<String> compileErrors(String source) {
        // Lexer errors are listed before parser errors, and both lists are read only after
        // parsing.
        Lexer lexer = new Lexer(source);
        Parser parser = new Parser(lexer.tokenize(), "job.bsl");
        // The syntax tree is thrown away; only the collected errors matter here.
        parser.parseTranslationUnit();
        List<String> errors = new ArrayList<>();
        // Formatting as "line:column" lets tests assert an exact position such as "5:15".
        lexer.getErrors().forEach(e -> errors.add(e.getLine() + ":" + e.getColumn()));
        parser.getErrors().forEach(e -> errors.add(e.getLine() + ":" + e.getColumn()));
        return errors;
    }

    @Test
    void compilePassesAGoodFileAndListsABadOnesErrorsByLine() {
        String good = "input int Period = 14;\nint OnInit() { return(INIT_SUCCEEDED); }\n"
                + "void OnTick() { double v = iRSI(Symbol(), 0, Period, PRICE_CLOSE, 0); if (v < 30) Print(\"low\"); }\n";
        assertEquals(List.of(), compileErrors(good));
        String bad = "void OnTick()\n{\n   double v = iRSI(Symbol(), 0, 14, PRICE_CLOSE, 0)\n   Print(v);\n   string s = \"open;\n}\n";
        List<String> errors = compileErrors(bad);
        assertTrue(errors.contains("5:15"), errors::toString);
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("4:")), errors::toString);
    }

    @Test
    void engineSelfTestPassesEveryCase() {
        // The self test carries its own cases; total() > 0 keeps an empty suite from passing.
        BslSelfTest.CaseReport report = BslSelfTest.runAll();
        assertTrue(report.total() > 0);
        assertTrue(report.allPassed(), report::formatReport);
    }

    @Test
    void compatibilityReportSeparatesKnownAndUnknownCalls() {
        // The known set joins the interpreter's registered functions with the catalog's builtin
        // names. Mine is defined in the source and Frobnicate is in neither, so Frobnicate is the
        // only unresolved call.
        Set<String> defined = new HashSet<>(new Interpreter().getEnvironment().getAllFunctions().keySet());
        defined.addAll(BuiltinCatalog.allBuiltinNames());
        BuiltinCatalog.CompatibilityReport report = BuiltinCatalog.analyze(
                "double Mine() { return 1; }\nvoid OnTick() { Print(MathAbs(Mine())); Frobnicate(2); }\n", defined);
        assertTrue(report.supportedCalls.containsAll(List.of("Print", "MathAbs")));
        assertTrue(report.userFunctions.contains("Mine"));
        assertEquals(Set.of("Frobnicate"), report.unresolvedCalls);
        assertFalse(report.isFullySupported());
    }

    @Test
    void convertedClassicAndExtendedSourcesParse() {
        // The classic source uses extern inputs, init/start, Close[1] and an eleven-argument
        // OrderSend. The extended one uses #include, a CTrade object, indicator handles and
        // CopyBuffer. Each must convert into source that lexes and parses cleanly.
        String classic = "#property strict\nextern int Fast = 12;\nextern double Lots = 0.1;\n"
                + "int init() { return(0); }\n"
                + "int start() {\n   double f = iMA(NULL, 0, Fast, 0, MODE_EMA, PRICE_CLOSE, 0);\n"
                + "   if (OrdersTotal() == 0 && f > Close[1]) OrderSend(Symbol(), OP_BUY, Lots, Ask, 3, 0, 0, \"x\", 1, 0, clrGreen);\n"
                + "   return(0);\n}\n";
        String extended = "#include <Trade\\Trade.mqh>\ninput int InpPeriod = 14;\nCTrade trade;\nint handle;\n"
                + "int OnInit() { handle = iRSI(_Symbol, PERIOD_CURRENT, InpPeriod, PRICE_CLOSE); return(INIT_SUCCEEDED); }\n"
                + "void OnTick() {\n   double rsi[];\n   ArraySetAsSeries(rsi, true);\n"
                + "   if (CopyBuffer(handle, 0, 0, 2, rsi) < 2) return;\n"
                + "   if (rsi[0] < 30 && PositionsTotal() == 0) trade.Buy(0.1, _Symbol, SymbolInfoDouble(_Symbol, SYMBOL_ASK), 0, 0, \"rsi\");\n}\n";
        assertEquals(List.of(), compileErrors(MQL4ToBSLConverter.convert(classic)));
        assertEquals(List.of(), compileErrors(MQL5ToBSLConverter.convert(extended)));
    }

    @Test
    void ctradeBuyAndSellConvertToOrderSendWithEachArgumentInItsPlace() {
        // Buy's arguments (volume, symbol, price, stop, target, comment) must land in OrderSend as
        // symbol, OP_BUY, volume, price, slippage 3, stop, target, comment, 0, with _Symbol and
        // _Point rewritten. Sell(0.1) gives no price, so it must fall back to Bid, zero stops and
        // an empty comment.
        String converted = MQL5ToBSLConverter.convert("#include <Trade\\Trade.mqh>\ninput double InpLots = 0.1;\nCTrade trade;\n"
                + "void OnTick() {\n   double ask = SymbolInfoDouble(_Symbol, SYMBOL_ASK);\n"
                + "   trade.Buy(InpLots, _Symbol, ask, ask - 50 * _Point, ask + 100 * _Point, \"RsiBot5\");\n"
                + "   trade.Sell(0.1);\n}\n");
        assertTrue(converted.contains("OrderSend(Symbol(), OP_BUY, InpLots, ask, 3, ask - 50 * Point, ask + 100 * Point, \"RsiBot5\", 0);"),
                converted);
        assertTrue(converted.contains("OrderSend(Symbol(), OP_SELL, 0.1, Bid, 3, 0, 0, \"\", 0);"), converted);
        assertEquals(List.of(), compileErrors(converted));
    }

    @Test
    void convertedPositionSelectAndNewRunOnTheInterpreter() {
        // CLogger has a constructor that prints, CEmpty has none. Both must become Create
        // functions, with CEmpty's left empty.
        String classes = "class CLogger\n{\npublic:\n   CLogger(string name) { Print(\"ready \", name); }\n};\n"
                + "class CEmpty\n{\n   int x;\n};\n"
                + "void OnTick() {\n   CLogger *log = new CLogger(\"main\");\n   CEmpty *e = new CEmpty();\n";
        String classic = MQL4ToBSLConverter.convert(classes + "}\n");
        assertTrue(classic.contains("void CLogger_Create(string name) {") && classic.contains("void CEmpty_Create() {}"), classic);
        String converted = MQL5ToBSLConverter.convert(classes
                + "   if (PositionSelect(_Symbol)) Print(PositionGetInteger(POSITION_TICKET));\n}\n");
        // Two open buys, on GBPUSD (ticket 101) and on the chart's EURUSD (ticket 102).
        String[] symbols = {"GBPUSD", "EURUSD"};
        // Index of the order chosen by the last OrderSelect, 0 or 1, or -1 when the selection
        // failed.
        int[] selected = {-1};
        List<String> printed = new ArrayList<>();
        Environment env = new Environment();
        BuiltinRegistrar.registerAll(env);
        // Symbol() answers EURUSD, so the converted PositionSelect(_Symbol) must pass over GBPUSD
        // at index 0 and settle on index 1.
        env.registerFunction(FunctionDef.createBuiltIn("Symbol", "string", (a, c) -> BslValue.ofString("EURUSD")));
        env.registerFunction(FunctionDef.createBuiltIn("OrdersTotal", "int", (a, c) -> BslValue.ofInt(2)));
        env.registerFunction(FunctionDef.createBuiltIn("OrderSelect", "bool", (a, c) -> {
            // When the second argument is 1, the first is read as a ticket, so 101 becomes index 0
            // and 102 index 1. Otherwise it is used directly as an index; anything outside 0..1
            // fails the selection.
            int i = a[1].toInt() == 1 ? a[0].toInt() - 101 : a[0].toInt();
            selected[0] = i >= 0 && i < 2 ? i : -1;
            return BslValue.ofBool(selected[0] >= 0);
        }));
        env.registerFunction(FunctionDef.createBuiltIn("OrderSymbol", "string", (a, c) -> BslValue.ofString(symbols[selected[0]])));
        env.registerFunction(FunctionDef.createBuiltIn("OrderType", "int", (a, c) -> BslValue.ofInt(0)));
        env.registerFunction(FunctionDef.createBuiltIn("OrderTicket", "int", (a, c) -> BslValue.ofInt(101 + selected[0])));
        // Arguments are joined with no separator, so Print("ready ", name) records "ready main".
        env.registerFunction(FunctionDef.createBuiltIn("Print", "void", (a, c) -> {
            StringBuilder sb = new StringBuilder();
            for (BslValue v : a) sb.append(v.toStr());
            printed.add(sb.toString());
            return BslValue.voidValue();
        }));
        Interpreter interpreter = new Interpreter(env);
        // execute loads the program before runOnTick calls OnTick once. The expected output is the
        // constructor's line followed by ticket 102.
        interpreter.execute(new Parser(new Lexer(converted).tokenize(), "job.bsl").parseTranslationUnit());
        interpreter.runOnTick();
        assertEquals(List.of("ready main", "102"), printed, converted);
    }

    @Test
    void convertedEnumCommentsNestedConditionalsAndEndlessLoopsStayValid() {
        // The enum has trailing comments on its members, so Slow must still come out as value 1. A
        // is never defined, so the nested #ifdef block and its #else must resolve without leaving
        // "int x = 2;" as a plain line. for (;;) must still parse.
        String src = "enum Mode {\n   Fast, // quick\n   Slow  // careful\n};\n"
                + "#ifdef A\n#ifdef B\nint x = 1;\n#endif\n#else\nint x = 2;\n#endif\n"
                + "void OnTick() { for (;;) { break; } }\n";
        // Both converters get the same input and must meet the same three checks.
        for (String converted : List.of(MQL4ToBSLConverter.convert(src), MQL5ToBSLConverter.convert(src))) {
            assertEquals(List.of(), compileErrors(converted), converted);
            assertTrue(converted.contains("#define Slow 1"), converted);
            assertFalse(converted.contains("\nint x = 2;"), converted);
        }
    }

    @Test
    void aiRequestKeepsItsSideItsThresholdAndADecimalValueBeforeItsTrigger() {
        // A request that only says buy must leave sell disabled. "below 30" and "above the 200
        // sma" become the two long conditions in order. The 1.5 written before "% risk" must
        // survive as the string "1.5".
        IntentParser.StrategySpec spec = new IntentParser().parse(
                "buy when rsi is below 30 and the price is above the 200 sma, 1.5% risk");
        assertEquals("[COND_LESS(rsi, 30), COND_GREATER(Close[0], ma)]", spec.entryLongConditions.toString());
        assertFalse(spec.sellEnabled);
        assertEquals("1.5", spec.parameters.get("PAR_RISK_PERCENT"));
    }

    @Test
    void aiGenerationOfAnAdxFilterGivesAnAdxCondition() {
        IntentParser parser = new IntentParser();
        StrategyGenerator generator = new StrategyGenerator(parser);
        // Two phrasings share "adx is above 25". Each must resolve every term, read iADX with
        // period 14 and append the ADX condition with &&.
        for (String text : List.of("buy when 10 ema crosses above the 50 ema and adx is above 25",
                "buy when the moving average is rising and adx is above 25, "
                        + "risk percent 1, trailing stop 30 pips, max spread 20, trading hours 8 to 17")) {
            IntentParser.StrategySpec spec = parser.parse(text);
            assertEquals(List.of(), spec.unresolvedTerms, text);
            StrategyGenerator.GenerationResult result = generator.generate(spec);
            assertTrue(result.success, () -> text + ": " + result.errors);
            assertTrue(result.code.contains("double adx_0 = iADX(Symbol(), 0, 14, PRICE_CLOSE, MODE_MAIN, 0);"), result.code);
            assertTrue(result.code.contains("&& (adx_0 > 25))"), result.code);
            assertEquals(List.of(), compileErrors(result.code), text);
        }
    }

    @Test
    void aiGenerationOfACloseAllScriptNeedsNoIndicator() {
        IntentParser parser = new IntentParser();
        StrategyGenerator generator = new StrategyGenerator(parser);
        // A close-all script needs no indicator and must still generate. A request with nothing to
        // act on ("hello there") must make generation fail.
        IntentParser.StrategySpec spec = parser.parse("close all trades");
        spec.template = "script";
        StrategyGenerator.GenerationResult result = generator.generate(spec);
        assertTrue(result.success, () -> result.errors.toString());
        assertTrue(result.code.contains("   CloseAllTrades();"), result.code);
        assertEquals(List.of(), compileErrors(result.code));
        IntentParser.StrategySpec nothing = parser.parse("hello there");
        nothing.template = "script";
        assertFalse(generator.generate(nothing).success);
    }

    @Test
    void aiGenerationTurnsAPlainRequestIntoCodeThatParses() {
        IntentParser parser = new IntentParser();
        StrategyGenerator generator = new StrategyGenerator(parser);
        // Crossover entries both ways, plus stops, target and a trade cap. The name is set on the
        // spec before generate, as the builder would do.
        IntentParser.StrategySpec spec = parser.parse(
                "buy when the 12 ema crosses above the 26 ema, sell when the 12 ema crosses below the 26 ema, "
                        + "stop loss 50 pips, take profit 100 pips, maximum 3 trades");
        spec.strategyName = "Cross";
        StrategyGenerator.GenerationResult result = generator.generate(spec);
        assertTrue(result.success, () -> result.errors.toString());
        assertEquals(List.of(), compileErrors(result.code));
        assertTrue(result.code.contains("iMA(Symbol(), 0, 12, 0, MODE_EMA, PRICE_CLOSE, 0)"));
        assertTrue(result.code.contains("input int    StopLoss    = 50;"));
        assertTrue(result.code.contains("CanOpenMore(OP_BUY)"));
    }

    @Test
    void aiGenerationOfEveryTemplateParses() {
        IntentParser parser = new IntentParser();
        StrategyGenerator generator = new StrategyGenerator(parser);
        // One case per template kind: expert twice, indicator and script. The template is set
        // after parsing, overriding whatever the parser chose.
        String[][] cases = {
            {"expert", "buy when price is below the lower bollinger band, sell when price is above the upper band, stop loss 60 pips"},
            {"expert", "buy when the moving average is rising, risk percent 1, trailing stop 30 pips, max spread 2, trading hours 8 to 17, one trade per bar"},
            {"indicator", "rsi period 14 and cci"},
            {"script", "buy when rsi is oversold, close all trades"},
        };
        for (String[] c : cases) {
            IntentParser.StrategySpec spec = parser.parse(c[1]);
            spec.template = c[0];
            StrategyGenerator.GenerationResult result = generator.generate(spec);
            assertTrue(result.success, () -> c[1] + ": " + result.errors);
            assertEquals(List.of(), compileErrors(result.code), c[1]);
        }
    }

    @Test
    void arabicRequestIsUnderstood() {
        // Written entirely in Arabic. The parser must detect the language as "ar", find an RSI
        // indicator and an oversold long entry, read a stop loss of 50, and leave no term
        // unresolved.
        IntentParser.StrategySpec spec = new IntentParser().parse(
                "\u0627\u0641\u062a\u062d \u0634\u0631\u0627\u0621 \u0644\u0645\u0627 \u0645\u0624\u0634\u0631 \u0627\u0644\u0642\u0648\u0629 "
                        + "\u0627\u0644\u0646\u0633\u0628\u064a\u0629 \u062a\u0634\u0628\u0639 \u0628\u064a\u0639\u064a \u0645\u0639 \u0648\u0642\u0641 "
                        + "\u062e\u0633\u0627\u0631\u0629 50 \u0646\u0642\u0637\u0629");
        assertEquals("ar", spec.language);
        assertEquals("iRSI", spec.indicators.get(0).function);
        assertEquals("COND_OVERSOLD", spec.entryLongConditions.get(0).id);
        assertEquals("50", spec.parameters.get("PAR_SL"));
        assertTrue(spec.unresolvedTerms.isEmpty(), spec.unresolvedTerms::toString);
    }

    @Test
    void explainAndOptimizeReportOnTheCode() throws Exception {
        // Platform.startup throws IllegalStateException once the toolkit is running, so this works
        // whichever test runs first.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        String code = "input int Lots = 1;\nvoid OnTick() {\n   double r = iRSI(Symbol(), 0, 14, PRICE_CLOSE, 0);\n"
                + "   for (int i = 0; i < OrdersTotal(); i++) { OrderClose(1, 1, Bid, 3); }\n"
                + "   OrderSend(Symbol(), OP_BUY, Lots, Ask, 3, 0, 0);\n}\n";
        CompletableFuture<List<List<String>>> done = new CompletableFuture<>();
        // The panel is a JavaFX control, so it is built and driven on the FX thread. The future
        // carries the results, or any failure, back to the test thread, which waits at most 60
        // seconds.
        Platform.runLater(() -> {
            try {
                List<String> explained = new ArrayList<>();
                List<String> checked = new ArrayList<>();
                List<String> sink = new ArrayList<>();
                // The second and third arguments receive the panel's output: sink::add appends a
                // line and sink::clear empties the list. Each report is copied from sink right
                // after its call.
                AIAssistantPanel panel = new AIAssistantPanel(null, sink::add, sink::clear);
                panel.explainCode(code);
                explained.addAll(sink);
                panel.optimizeCode(code);
                checked.addAll(sink);
                done.complete(List.of(explained, checked));
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        List<List<String>> out = done.get(60, TimeUnit.SECONDS);
        String explained = String.join("\n", out.get(0));
        String checked = String.join("\n", out.get(1));
        assertTrue(explained.contains("Inputs      : 1"), explained);
        assertTrue(explained.contains("Indicators  : iRSI"), explained);
        assertTrue(explained.contains("Order calls : 2"), explained);
        assertTrue(checked.contains("line 4: a forward loop over orders"), checked);
        assertTrue(checked.contains("not filtered by magic number"), checked);
        assertFalse(checked.contains("No issues found"), checked);
    }
}
