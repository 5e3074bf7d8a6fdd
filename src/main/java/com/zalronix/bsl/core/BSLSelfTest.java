/*
 * Runs a fixed table of small BSL programs through the lexer, parser and interpreter, then
 * compares each program's captured Print output with an expected string. The static block
 * registers cases into an insertion-ordered map through test. runAll walks that map and calls
 * runCase for each case. runCase builds a fresh environment whose Print built-in records output,
 * executes the program, calls OnInit once and OnTick three times, and joins the output with "|".
 * canonical normalizes numeric pieces so both sides compare by value, Report aggregates the
 * CaseResult objects into text, and runAndPrint prints that text and returns the overall verdict.
 */
package com.zalronix.bsl.core;

import com.zalronix.bsl.runtime.BSLEnvironment;
import com.zalronix.bsl.runtime.BSLFunction;
import com.zalronix.bsl.runtime.BSLInterpreter;
import com.zalronix.bsl.runtime.BSLValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BSL Self-Test Suite
 * 
 * Runs known BSL sources through the full pipeline (BSLLexer -> BSLParser -> BSLInterpreter)
 * and compares the captured Print output against expected text.
 *
 * This is a fidelity guard: it catches regressions in preprocessing (#define), static storage,
 * recursion and modeled trading/strategy logic.
 */
public final class BSLSelfTest {

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private BSLSelfTest() {}

    /** Single test result. */
    public static class CaseResult {
        public final String name;
        public final String feature; // e.g. "static", "define", "arrays"
        public final boolean passed;
        public final String expected;
        /**
         * The Print outputs joined with "|"; this is empty when the lexer or parser rejected the
         * source.
         */
        public final String actual;
        /**
         * Holds the first lexer or parser message with a "lexer: " or "parser: " prefix, or the
         * simple class name and message of a thrown Throwable; it is null when the run finished
         * without either.
         */
        public final String error;

        CaseResult(String name, String feature, boolean passed, String expected, String actual, String error) {
            this.name = name;
            this.feature = feature;
            this.passed = passed;
            this.expected = expected;
            this.actual = actual;
            this.error = error;
        }
    }

    /** Aggregate result. */
    public static class Report {
        /**
         * Filled by runAll in case-registration order, so the rendered report follows the order of
         * the static block.
         */
        public final List<CaseResult> results = new ArrayList<>();

        public int total() { return results.size(); }
        /**
         * Counts are recomputed by a full scan on each call, and failed and allPassed call this
         * again rather than caching.
         */
        public int passed() { int n=0; for (CaseResult r : results) if (r.passed) n++; return n; }
        public int failed() { return total() - passed(); }
        /**
         * An empty result list also counts as all passed, because zero failures remain.
         */
        public boolean allPassed() { return failed() == 0; }

        /** Render a readable diagnostic report. */
        public String toText() {
            StringBuilder sb = new StringBuilder();
            sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            sb.append(" BSL SELF TEST — ").append(passed()).append("/").append(total()).append(" passed\n");
            sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            for (CaseResult r : results) {
                sb.append(r.passed ? " PASS  " : " FAIL  ").append(r.name)
                  .append("   [").append(r.feature).append("]\n");
                // Only failing cases print their expected, actual and error detail, each flattened
                // to a single line.
                if (!r.passed) {
                    sb.append("         expected: ").append(oneLine(r.expected)).append("\n");
                    sb.append("         actual  : ").append(oneLine(r.actual)).append("\n");
                    // A case can fail with no error at all when the output simply differed, so
                    // this line is skipped for a null or empty error.
                    if (r.error != null && !r.error.isEmpty()) {
                        sb.append("         error   : ").append(oneLine(r.error)).append("\n");
                    }
                }
            }
            sb.append("\n");
            if (allPassed()) {
                sb.append("✅ The language engine behaves correctly on every checked case.\n");
            } else {
                sb.append("❌ ").append(failed()).append(" case(s) failed. Do NOT release this build.\n");
            }
            return sb.toString();
        }

        /**
         * Turns null into "(none)" and replaces newlines with " | " so multi-line output cannot
         * break the report's one-line-per-field layout.
         */
        private static String oneLine(String s) {
            if (s == null) return "(none)";
            return s.replace("\n", " | ").trim();
        }
    }

    // ── Test cases ────────────────────────────────────────────────────────

    private static final Map<String, String[]> CASES = new LinkedHashMap<>();
    static {
        // ── Core language fidelity ────────────────────────────────────────
        test("static local counter", "static",
            "void OnTick() { static int c = 0; c++; Print(c); }\n",
            "1|2|3");

        // Each expected string lists the three OnTick outputs joined by "|". Here a is initialized
        // once to 10 and gains the freshly reset b = 1 on every tick, giving 11, 12, 13.
        test("static local survives with other locals", "static",
            "void OnTick() { static int a = 10; int b = 1; a = a + b; Print(a); }\n",
            "11|12|13");

        // MAXV(3,9) expands to ((3)>(9)?(3):(9)), which is 9, and the value is the same on each
        // tick because nothing persists.
        test("macro maximum", "define",
            "#define MAXV(a,b) ((a)>(b)?(a):(b))\n" +
            "void OnTick() { Print(MAXV(3,9)); }\n",
            "9|9|9");

        // AREA(4,5) expands to ((4)*(5)+1), which is 20 + 1 = 21.
        test("macro arithmetic", "define",
            "#define AREA(w,h) ((w)*(h)+1)\n" +
            "void OnTick() { Print(AREA(4,5)); }\n",
            "21|21|21");

        // The inner DBL(3) gives 6 and the outer DBL doubles that to 12, so expansion must handle
        // a macro call inside a macro argument.
        test("macro nested call", "define",
            "#define DBL(x) ((x)*2)\n" +
            "void OnTick() { Print(DBL(DBL(3))); }\n",
            "12|12|12");

        // The parameter a must only be replaced as a whole token, not inside the identifier value;
        // correct expansion gives 5 + 1 = 6.
        test("macro parameter name inside identifier", "define",
            "#define ADDA(a) ((a)+1)\n" +
            "void OnTick() { int value = 5; Print(ADDA(value)); }\n",
            "6|6|6");

        test("constant define", "define",
            "#define LOTS 7\n" +
            "void OnTick() { Print(LOTS); }\n",
            "7|7|7");

        // ── Control flow ──────────────────────────────────────────────────
        test("for loop sum", "control-flow",
            "void OnTick() { int s = 0; for (int i = 1; i <= 4; i++) s = s + i; Print(s); }\n",
            "10|10|10");

        // i takes the values 1, 2 and 3 after each increment, so s = 1 + 2 + 3 = 6.
        test("while loop", "control-flow",
            "void OnTick() { int i = 0; int s = 0; while (i < 3) { i++; s = s + i; } Print(s); }\n",
            "6|6|6");

        test("if else chain", "control-flow",
            "void OnTick() { int x = 5; if (x > 10) Print(1); else if (x > 3) Print(2); else Print(3); }\n",
            "2|2|2");

        // i = 2 is skipped and the loop stops at i = 5, so only 0 + 1 + 3 + 4 = 8 is summed.
        test("break and continue", "control-flow",
            "void OnTick() { int s = 0; for (int i = 0; i < 10; i++) { if (i == 2) continue; if (i == 5) break; s = s + i; } Print(s); }\n",
            "8|8|8");

        // ── Functions and recursion ───────────────────────────────────────
        test("user function with return", "functions",
            "int Add(int a, int b) { return a + b; }\n" +
            "void OnTick() { Print(Add(4, 6)); }\n",
            "10|10|10");

        // Fact(5) recurses down to n <= 1 and multiplies 5 * 4 * 3 * 2 * 1 = 120.
        test("recursion", "functions",
            "int Fact(int n) { if (n <= 1) return 1; return n * Fact(n - 1); }\n" +
            "void OnTick() { Print(Fact(5)); }\n",
            "120|120|120");

        // ── Globals ───────────────────────────────────────────────────────
        test("global variable persists", "globals",
            "int g = 0;\n" +
            "void OnTick() { g = g + 2; Print(g); }\n",
            "2|4|6");

        // ── Arrays ────────────────────────────────────────────────────────
        test("array write and read", "arrays",
            "void OnTick() { double a[3]; a[0] = 1.5; a[1] = 2.5; a[2] = a[0] + a[1]; Print(a[2]); }\n",
            "4|4|4");

        // The first loop stores 0, 2, 4, 6 and 8, and the second sums them to 20.
        test("array in loop", "arrays",
            "void OnTick() { int a[5]; int s = 0; " +
            "for (int i = 0; i < 5; i++) a[i] = i * 2; " +
            "for (int j = 0; j < 5; j++) s = s + a[j]; Print(s); }\n",
            "20|20|20");

        // ── Operators ─────────────────────────────────────────────────────
        test("operator precedence", "operators",
            "void OnTick() { Print(2 + 3 * 4); }\n",
            "14|14|14");

        // x goes 10 → 15 → 12 → 24 through the three compound assignments.
        test("compound assignment", "operators",
            "void OnTick() { int x = 10; x += 5; x -= 3; x *= 2; Print(x); }\n",
            "24|24|24");

        test("ternary operator", "operators",
            "void OnTick() { int x = 7; Print(x > 5 ? 100 : 200); }\n",
            "100|100|100");

        test("logical operators", "operators",
            "void OnTick() { bool a = true; bool b = false; " +
            "if (a && !b) Print(1); else Print(0); }\n",
            "1|1|1");

        // ── Built-in library ──────────────────────────────────────────────
        test("math functions", "shared-library",
            "void OnTick() { Print(MathAbs(-4) + MathMax(2, 3) + MathFloor(2.9)); }\n",
            "9|9|9");  // 4 + 3 + 2

        test("string functions", "shared-library",
            "void OnTick() { Print(StringLen(\"abcd\")); }\n",
            "4|4|4");

        test("string substr and find", "shared-library",
            "void OnTick() { Print(StringSubstr(\"EURUSD\", 3, 3)); }\n",
            "USD|USD|USD");

        // Rounding 1.234567 to 3 decimals gives 1.235 because the fourth digit, 5, rounds up.
        test("normalize double", "shared-library",
            "void OnTick() { Print(NormalizeDouble(1.234567, 3)); }\n",
            "1.235|1.235|1.235");

        // ── Regression: parenthesized operands ────────────────────────────
        test("bracketed operand not a cast", "operators",
            "void OnTick() { int a = 4; Print((a)+1); }\n",
            "5|5|5");

        // (a)>(b) must be read as two parenthesized operands and not as a cast, so 9 > 3 selects
        // 1.
        test("bracketed comparison", "operators",
            "void OnTick() { int a = 9; int b = 3; Print((a)>(b) ? 1 : 0); }\n",
            "1|1|1");

        // A parenthesized type name is still a cast, and (int)7.9 truncates to 7.
        test("real cast still works", "operators",
            "void OnTick() { double d = 7.9; Print((int)d); }\n",
            "7|7|7");

        // ── Array manipulation ────────────────────────────────────────────
        test("array reverse", "arrays",
            "void OnTick() { int a[4]; a[0]=1; a[1]=2; a[2]=3; a[3]=4; ArrayReverse(a); Print(a[0]); }\n",
            "4|4|4");

        // Removing one element at index 1 from 1,2,3,4 leaves 1,3,4, so a[1] is 3.
        test("array remove shifts left", "arrays",
            "void OnTick() { int a[4]; a[0]=1; a[1]=2; a[2]=3; a[3]=4; " +
            "ArrayRemove(a, 1, 1); Print(a[1]); }\n",
            "3|3|3");

        // The arrays first differ at index 1, where 2 < 3, so the comparison yields -1.
        test("array compare", "arrays",
            "void OnTick() { int a[2]; int b[2]; a[0]=1; a[1]=2; b[0]=1; b[1]=3; " +
            "Print(ArrayCompare(a, b)); }\n",
            "-1|-1|-1");

        // ── Structs ───────────────────────────────────────────────────────
        test("struct field write and read", "struct",
            "struct Level { double price; int hits; };\n" +
            "void OnTick() { Level L; L.price = 1.5; L.hits = 3; Print(L.price + L.hits); }\n",
            "4.5|4.5|4.5");

        // The global struct keeps its field between ticks, so n counts 1, 2, 3.
        test("struct survives as a global", "struct",
            "struct Counter { int n; };\n" +
            "Counter C;\n" +
            "void OnTick() { C.n = C.n + 1; Print(C.n); }\n",
            "1|2|3");

        // ── Enums ─────────────────────────────────────────────────────────
        test("enum values", "enum",
            "enum Mode { MODE_OFF, MODE_ON, MODE_AUTO };\n" +
            "void OnTick() { Print(MODE_AUTO); }\n",
            "2|2|2");

        // ── Pass by reference ─────────────────────────────────────────────
        test("pass by reference", "reference",
            "void Double(double &v) { v = v * 2; }\n" +
            "void OnTick() { double x = 5; Double(x); Print(x); }\n",
            "10|10|10");

        // Integer division gives a = 9 / 2 = 4 and b = 9 - 4 = 5, and two Print calls per tick
        // give six entries over three ticks.
        test("reference with two outputs", "reference",
            "void Split(int total, int &a, int &b) { a = total / 2; b = total - a; }\n" +
            "void OnTick() { int p; int q; Split(9, p, q); Print(p); Print(q); }\n",
            "4|5|4|5|4|5");

        // Without &, the assignment to v stays inside Touch and x keeps 5.
        test("no reference without ampersand", "reference",
            "void Touch(double v) { v = 999; }\n" +
            "void OnTick() { double x = 5; Touch(x); Print(x); }\n",
            "5|5|5");

        // ── Trading-logic regression guards ───────────────────────────────
        test("once per bar guard", "trading-logic",
            "int fakeBar = 0;\n" +
            "int trades = 0;\n" +
            "void OnTick() {\n" +
            "  static int lastBar = -1;\n" +
            "  fakeBar = fakeBar + 1;\n" +
            "  int bar = fakeBar / 2;\n" +
            "  if (bar != lastBar) { lastBar = bar; trades = trades + 1; }\n" +
            "  Print(trades);\n" +
            "}\n",
            "1|2|2");

        // risk = 10000 * 2 / 100.0 = 200, and 200 / 500 = 0.4, which rounding to 2 decimals leaves
        // unchanged.
        test("lot sizing with rounding", "trading-logic",
            "double LotFor(double balance, double riskPct, double stopPoints) {\n" +
            "  double risk = balance * riskPct / 100.0;\n" +
            "  if (stopPoints <= 0) return 0;\n" +
            "  return NormalizeDouble(risk / stopPoints, 2);\n" +
            "}\n" +
            "void OnTick() { Print(LotFor(10000, 2, 500)); }\n",
            "0.4|0.4|0.4");

        // ── String edge cases ─────────────────────────────────────────────
        test("string building in a loop", "strings",
            "void OnTick() { string s = \"\"; for (int i = 0; i < 3; i++) s = s + IntegerToString(i); Print(s); }\n",
            "012|012|012");

        test("string comparison", "strings",
            "void OnTick() { string a = \"EURUSD\"; if (a == \"EURUSD\") Print(1); else Print(0); }\n",
            "1|1|1");

        test("empty string handling", "strings",
            "void OnTick() { string s = \"\"; Print(StringLen(s)); }\n",
            "0|0|0");

        // ── Numeric edge cases ────────────────────────────────────────────
        test("division by zero guarded", "numeric",
            "void OnTick() { double d = 0; double r = (d == 0) ? 0 : 10 / d; Print(r); }\n",
            "0|0|0");

        // Rounding -1.23456 to 2 decimals gives -1.23 because the third digit, 4, rounds down.
        test("negative rounding", "numeric",
            "void OnTick() { Print(NormalizeDouble(-1.23456, 2)); }\n",
            "-1.23|-1.23|-1.23");

        // 2000000000 is below the 32-bit int maximum of 2147483647, so it holds exactly, and
        // dividing by 1000 gives 2000000.
        test("large integer arithmetic", "numeric",
            "void OnTick() { int ticket = 2000000000; Print(ticket / 1000); }\n",
            "2000000|2000000|2000000");

        test("integer division truncates", "numeric",
            "void OnTick() { int a = 7; int b = 2; Print(a / b); }\n",
            "3|3|3");

        // With a double left side, 7.0 / 2 keeps its fraction and gives 3.5 instead of 3.
        test("division stays double when one side is", "numeric",
            "void OnTick() { double a = 7; int b = 2; Print(a / b); }\n",
            "3.5|3.5|3.5");

        test("integer division in a bar index", "numeric",
            "void OnTick() { int ticks = 5; int bar = ticks / 2; Print(bar); }\n",
            "2|2|2");

        // 1 / 3 printed at any precision still matches, because canonical rounds both sides to 6
        // decimals, so 0.3333333333 becomes 0.333333.
        test("declared double keeps its type", "numeric",
            "void OnTick() { double lot = 1; Print(lot / 3); }\n",
            "0.333333|0.333333|0.333333");

        // The double initializer 7.9 is truncated to 7 when stored into an int.
        test("declared int truncates its initialiser", "numeric",
            "void OnTick() { int n = 7.9; Print(n); }\n",
            "7|7|7");

        // The int argument 7 must be widened to double when bound to v, so v / 2 gives 3.5 instead
        // of 3.
        test("double parameter keeps its type", "numeric",
            "double Half(double v) { return v / 2; }\n" +
            "void OnTick() { Print(Half(7)); }\n",
            "3.5|3.5|3.5");

        // ── Dialect breadth ───────────────────────────────────────────────
        test("classic start handler", "dialects",
            "int start() { Print(42); return 0; }\n",
            "42|42|42");
    }

    /**
     * The name is the map key, so a repeated name replaces the earlier case's data but keeps that
     * case's original position. runAll reads feature, source and expected from indices 0, 1 and 2.
     */
    private static void test(String name, String feature, String source, String expected) {
        CASES.put(name, new String[] { feature, source, expected });
    }

    // ── Runner ────────────────────────────────────────────────────────────

    /** Run all cases and return a report. */
    public static Report runAll() {
        Report report = new Report();
        // Each case runs independently, so a failure in one never stops the following cases.
        for (Map.Entry<String, String[]> e : CASES.entrySet()) {
            report.results.add(runCase(e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2]));
        }
        return report;
    }

    private static CaseResult runCase(String name, String feature, String source, String expected) {
        // The Print lambda below appends to this list, so it collects output in call order even
        // when a later step throws.
        List<String> printed = new ArrayList<>();
        String error = null;
        try {
            BSLLexer lexer = new BSLLexer(source);
            List tokens = lexer.tokenize();
            // Lexer errors stop the case before parsing; only the first message is reported, and
            // actual is empty.
            if (lexer.hasErrors()) {
                return new CaseResult(name, feature, false, expected, "",
                    "lexer: " + lexer.getErrors().get(0).getMessage());
            }
            BSLParser parser = new BSLParser(tokens, name);
            BSLASTNodes.ProgramNode program = parser.parse();
            // Parser errors likewise stop the case before anything runs, with only the first
            // message kept.
            if (parser.hasErrors()) {
                return new CaseResult(name, feature, false, expected, "",
                    "parser: " + parser.getErrors().get(0).getMessage());
            }

            // A new environment per case keeps globals, statics and function definitions from
            // leaking between cases.
            BSLEnvironment env = new BSLEnvironment();
            // Each Print call becomes one entry, with all its arguments concatenated with no
            // separator and null arguments contributing nothing.
            env.defineFunction(BSLFunction.builtIn("Print", "void", (args, e) -> {
                StringBuilder sb = new StringBuilder();
                for (BSLValue v : args) sb.append(v == null ? "" : v.asString());
                printed.add(sb.toString());
                return BSLValue.voidValue();
            }));
            // Comment is a no-op, so programs that call it still run and add nothing to the
            // compared output.
            env.defineFunction(BSLFunction.builtIn("Comment", "void", (args, e) -> BSLValue.voidValue()));

            BSLInterpreter interp = new BSLInterpreter(env);
            // Execute first, then OnInit once, then exactly three OnTick calls; every expected
            // string assumes this order and count.
            interp.execute(program);
            interp.callOnInit();
            for (int i = 0; i < 3; i++) interp.callOnTick();
        } catch (Throwable t) {
            // Catching Throwable also records errors such as stack overflow from runaway
            // recursion, and any output printed before the throw is still kept as actual.
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
        }

        String actual = String.join("|", printed);
        // A case passes only when the normalized outputs match and no error was recorded, so
        // correct output followed by a throw still fails.
        boolean ok = canonical(actual).equals(canonical(expected)) && error == null;
        return new CaseResult(name, feature, ok, expected, actual, error);
    }

    /** Normalize numbers inside the |-separated form so 7.0 == 7. */
    private static String canonical(String s) {
        if (s == null) return "";
        // A limit of -1 keeps trailing empty pieces, so "1|2|" and "1|2" normalize differently and
        // fail to match.
        String[] parts = s.split("\\|", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append('|');
            String p = parts[i].trim();
            try {
                // A non-numeric piece such as "USD" makes parsing throw and is kept as trimmed
                // text. A numeric piece such as "7.0" becomes 7.000000 at scale 6 and then "7"
                // after trailing zeros are stripped.
                BigDecimal bd = BigDecimal.valueOf(Double.parseDouble(p));
                // HALF_UP at six decimals turns 0.3333335 into 0.333334 before trailing zeros are
                // stripped.
                out.append(bd.setScale(6, RoundingMode.HALF_UP)
                             .stripTrailingZeros().toPlainString());
            } catch (Exception e) {
                out.append(p);
            }
        }
        return out.toString();
    }

    /**
     * Run all cases and print a report to stdout.
     * 
     * @return true when all cases pass
     */
    public static boolean runAndPrint() {
        // Runs every case and prints the whole report, so the caller only needs the returned
        // boolean to decide success.
        Report report = runAll();
        System.out.println(report.toText());
        return report.allPassed();
    }
}
