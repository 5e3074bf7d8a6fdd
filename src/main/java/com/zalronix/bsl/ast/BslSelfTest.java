/*
 * Runs a fixed table of small BSL scripts through the lexer, parser and interpreter, and checks
 * each script's printed output against a known answer. A static initializer fills an
 * insertion-ordered map with the cases. runAll walks that map, and runCase gives each script a
 * fresh environment whose Print is captured into a list, then loads the program, calls runInit
 * once and runOnTick three times. The joined output is compared with the expected string after
 * numeric normalisation. CaseResult holds one outcome, CaseReport collects the outcomes, counts
 * them and renders the text, and runAndReport prints that text.
 */
package com.zalronix.bsl.ast;

import com.zalronix.bsl.runtime.BslValue;
import com.zalronix.bsl.runtime.FunctionDef;
import com.zalronix.bsl.runtime.Environment;
import com.zalronix.bsl.runtime.Interpreter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * BslSelfTest
 * -----------
 * Runs a battery of engine checks and returns a single pass/fail report.
 *
 * The checks are a self-contained table of small scripts with a known-good expected output.
 * Each case is tiny and targeted at one area, so a regression points at the feature that broke.
 *
 * Each script goes through the whole path: tokenize, parse, and the {@code Interpreter}
 * entry points (execute, runInit, runOnTick).
 */
public final class BslSelfTest {

    /**
     * Every member that does work is static, so the constructor is private and no instance is ever
     * created.
     */
    private BslSelfTest() {}

    /** Outcome of a single engine check. */
    public static class CaseResult {
        public final String name;
        public final String category;
        public final boolean passed;
        /** The Print lines the script was expected to produce, joined by {@code |}. */
        public final String expected;
        /** What the engine actually produced, same format. */
        public final String actual;
        /** Set when lexing or parsing failed or the engine threw, otherwise null. */
        public final String error;

        /**
         * Package-private, so only code in this package builds results; runCase decides passed
         * from the output comparison and whether anything was thrown.
         */
        CaseResult(String name, String category, boolean passed,
                   String expected, String actual, String error) {
            this.name = name;
            this.category = category;
            this.passed = passed;
            this.expected = expected;
            this.actual = actual;
            this.error = error;
        }
    }

    /** The whole battery: every result, with pass/fail counts. */
    public static class CaseReport {
        /**
         * Filled by runAll in the order the cases were added; the list is public and mutable, so
         * the counts below reflect whatever it holds when they are called.
         */
        public final List<CaseResult> results = new ArrayList<>();

        public int total()        { return results.size(); }
        /**
         * Recounts on every call, and failedCount and allPassed build on it; for example 3 results
         * with 2 passed give failedCount 1 and allPassed false.
         */
        public int passedCount()  { int n = 0; for (CaseResult r : results) if (r.passed) n++; return n; }
        public int failedCount()  { return total() - passedCount(); }
        /**
         * An empty report has failedCount 0, so it counts as all passed.
         */
        public boolean allPassed() { return failedCount() == 0; }

        /** Human-readable report: a headline, then one line per case, then failure detail. */
        public String formatReport() {
            StringBuilder sb = new StringBuilder();
            sb.append("═══════════════════════════════════════════════\n");
            // The headline shows passed over total, for example "38/40 passed".
            sb.append(" BSL SELF TEST — ").append(passedCount()).append("/").append(total())
                    .append(" passed\n");
            sb.append("═══════════════════════════════════════════════\n");
            for (CaseResult r : results) {
                sb.append(r.passed ? " PASS  " : " FAIL  ")
                        .append(r.name).append("   [").append(r.category).append("]\n");
                // Expected and actual lines appear only under failing cases; the error line is
                // added only when a message was recorded and is not empty.
                if (!r.passed) {
                    sb.append("         expected: ").append(flatten(r.expected)).append("\n");
                    sb.append("         actual  : ").append(flatten(r.actual)).append("\n");
                    if (r.error != null && !r.error.isEmpty()) {
                        sb.append("         error   : ").append(flatten(r.error)).append("\n");
                    }
                }
            }
            sb.append("\n");
            // The closing line depends only on the failure count, so one failed case switches it
            // to the release warning.
            if (allPassed()) {
                sb.append("✅ The language engine behaves correctly on every checked case.\n");
            } else {
                sb.append("❌ ").append(failedCount())
                        .append(" case(s) failed. Do NOT release this build.\n");
            }
            return sb.toString();
        }

        /**
         * A null field shows as "(none)". Line breaks become " | " so each detail stays on one
         * report line; for example "a\nb" prints as "a | b". This looks the same as the separator
         * between Print lines.
         */
        private static String flatten(String s) {
            if (s == null) return "(none)";
            return s.replace("\n", " | ").trim();
        }
    }

    // ─── The battery: name, category, bsl source, expected Print output joined by '|'. ───
    // OnTick is run three times, so each expected value lists the output of all three runs.
    private static final Map<String, String[]> CASES = new LinkedHashMap<>();
    static {
        // ── Static locals ──
        addCase("static local counter", "static",
                "void OnTick() { static int c = 0; c++; Print(c); }\n", "1|2|3");
        // The static a is initialised to 10 only once, while b is reset to 1 on every tick, so a
        // climbs 11, 12, 13.
        addCase("static local survives with other locals", "static",
                "void OnTick() { static int a = 10; int b = 1; a = a + b; Print(a); }\n", "11|12|13");

        // ── #define ──
        addCase("macro maximum", "define",
                "#define MAXV(a,b) ((a)>(b)?(a):(b))\nvoid OnTick() { Print(MAXV(3,9)); }\n", "9|9|9");
        addCase("macro arithmetic", "define",
                "#define AREA(w,h) ((w)*(h)+1)\nvoid OnTick() { Print(AREA(4,5)); }\n", "21|21|21");
        addCase("macro nested call", "define",
                "#define DBL(x) ((x)*2)\nvoid OnTick() { Print(DBL(DBL(3))); }\n", "12|12|12");
        // The parameter letter a also occurs inside ADDA and value, so this passes only if
        // substitution replaces whole identifiers: value is 5, which gives 6.
        addCase("macro parameter name inside identifier", "define",
                "#define ADDA(a) ((a)+1)\nvoid OnTick() { int value = 5; Print(ADDA(value)); }\n", "6|6|6");
        addCase("constant define", "define",
                "#define LOTS 7\nvoid OnTick() { Print(LOTS); }\n", "7|7|7");

        // ── Control flow ──
        addCase("for loop sum", "control-flow",
                "void OnTick() { int s = 0; for (int i = 1; i <= 4; i++) s = s + i; Print(s); }\n", "10|10|10");
        addCase("while loop", "control-flow",
                "void OnTick() { int i = 0; int s = 0; while (i < 3) { i++; s = s + i; } Print(s); }\n", "6|6|6");
        addCase("if else chain", "control-flow",
                "void OnTick() { int x = 5; if (x > 10) Print(1); else if (x > 3) Print(2); else Print(3); }\n", "2|2|2");
        // i=2 is skipped and the loop stops at i=5, so the sum is 0+1+3+4 = 8.
        addCase("break and continue", "control-flow",
                "void OnTick() { int s = 0; for (int i = 0; i < 10; i++) { if (i == 2) continue; if (i == 5) break; s = s + i; } Print(s); }\n", "8|8|8");

        // ── User functions ──
        addCase("user function with return", "functions",
                "int Add(int a, int b) { return a + b; }\nvoid OnTick() { Print(Add(4, 6)); }\n", "10|10|10");
        addCase("recursion", "functions",
                "int Fact(int n) { if (n <= 1) return 1; return n * Fact(n - 1); }\nvoid OnTick() { Print(Fact(5)); }\n", "120|120|120");

        // ── Globals ──
        addCase("global variable persists", "globals",
                "int g = 0;\nvoid OnTick() { g = g + 2; Print(g); }\n", "2|4|6");

        // ── Arrays ──
        addCase("array write and read", "arrays",
                "void OnTick() { double a[3]; a[0] = 1.5; a[1] = 2.5; a[2] = a[0] + a[1]; Print(a[2]); }\n", "4|4|4");
        // The first loop stores 0, 2, 4, 6 and 8, and the second sums them to 20.
        addCase("array in loop", "arrays",
                "void OnTick() { int a[5]; int s = 0; for (int i = 0; i < 5; i++) a[i] = i * 2; for (int j = 0; j < 5; j++) s = s + a[j]; Print(s); }\n", "20|20|20");

        // ── Operators ──
        addCase("operator precedence", "operators",
                "void OnTick() { Print(2 + 3 * 4); }\n", "14|14|14");
        // 10 becomes 15, then 12, then 24.
        addCase("compound assignment", "operators",
                "void OnTick() { int x = 10; x += 5; x -= 3; x *= 2; Print(x); }\n", "24|24|24");
        addCase("ternary operator", "operators",
                "void OnTick() { int x = 7; Print(x > 5 ? 100 : 200); }\n", "100|100|100");
        addCase("logical operators", "operators",
                "void OnTick() { bool a = true; bool b = false; if (a && !b) Print(1); else Print(0); }\n", "1|1|1");

        // ── Shared library ──
        addCase("math functions", "shared-library",
                "void OnTick() { Print(MathAbs(-4) + MathMax(2, 3) + MathFloor(2.9)); }\n", "9|9|9");
        addCase("string functions", "shared-library",
                "void OnTick() { Print(StringLen(\"abcd\")); }\n", "4|4|4");
        addCase("string substr and find", "shared-library",
                "void OnTick() { Print(StringSubstr(\"EURUSD\", 3, 3)); }\n", "USD|USD|USD");
        // 1.234567 rounded to 3 places is 1.235.
        addCase("normalize double", "shared-library",
                "void OnTick() { Print(NormalizeDouble(1.234567, 3)); }\n", "1.235|1.235|1.235");

        // ── Bracketed operands versus casts ──
        addCase("bracketed operand not a cast", "operators",
                "void OnTick() { int a = 4; Print((a)+1); }\n", "5|5|5");
        // Both bracketed identifiers must be read as operands and not as casts: 9 > 3 picks 1.
        addCase("bracketed comparison", "operators",
                "void OnTick() { int a = 9; int b = 3; Print((a)>(b) ? 1 : 0); }\n", "1|1|1");
        addCase("real cast still works", "operators",
                "void OnTick() { double d = 7.9; Print((int)d); }\n", "7|7|7");

        // ── Array utilities ──
        addCase("array reverse", "arrays",
                "void OnTick() { int a[4]; a[0]=1; a[1]=2; a[2]=3; a[3]=4; ArrayReverse(a); Print(a[0]); }\n", "4|4|4");
        // Removing one element at index 1 from 1,2,3,4 leaves 1,3,4, so a[1] is 3.
        addCase("array remove shifts left", "arrays",
                "void OnTick() { int a[4]; a[0]=1; a[1]=2; a[2]=3; a[3]=4; ArrayRemove(a, 1, 1); Print(a[1]); }\n", "3|3|3");
        // The arrays first differ at index 1, where 2 < 3, so the expected result is -1.
        addCase("array compare", "arrays",
                "void OnTick() { int a[2]; int b[2]; a[0]=1; a[1]=2; b[0]=1; b[1]=3; Print(ArrayCompare(a, b)); }\n", "-1|-1|-1");

        // ── Structs, enums and references ──
        addCase("struct field write and read", "struct",
                "struct Level { double price; int hits; };\n"
                        + "void OnTick() { Level L; L.price = 1.5; L.hits = 3; Print(L.price + L.hits); }\n", "4.5|4.5|4.5");
        // C is a global, so its field starts at 0 and keeps its value between ticks, giving 1, 2,
        // 3.
        addCase("struct survives as a global", "struct",
                "struct Counter { int n; };\nCounter C;\n"
                        + "void OnTick() { C.n = C.n + 1; Print(C.n); }\n", "1|2|3");
        // Enumerators are expected to number from 0, so MODE_AUTO, the third, is 2.
        addCase("enum values", "enum",
                "enum Mode { MODE_OFF, MODE_ON, MODE_AUTO };\n"
                        + "void OnTick() { Print(MODE_AUTO); }\n", "2|2|2");
        addCase("pass by reference", "reference",
                "void Double(double &v) { v = v * 2; }\n"
                        + "void OnTick() { double x = 5; Double(x); Print(x); }\n", "10|10|10");
        // 9 / 2 truncates to 4 and b gets 9 - 4 = 5; each tick prints twice, so six values are
        // expected.
        addCase("reference with two outputs", "reference",
                "void Split(int total, int &a, int &b) { a = total / 2; b = total - a; }\n"
                        + "void OnTick() { int p; int q; Split(9, p, q); Print(p); Print(q); }\n", "4|5|4|5|4|5");
        addCase("no reference without ampersand", "reference",
                "void Touch(double v) { v = 999; }\n"
                        + "void OnTick() { double x = 5; Touch(x); Print(x); }\n", "5|5|5");

        // ── Trading-style logic ──
        addCase("once per bar guard", "trading-logic",
                "int fakeBar = 0;\nint trades = 0;\n"
                        + "void OnTick() {\n"
                        + "  static int lastBar = -1;\n"
                        + "  fakeBar = fakeBar + 1;\n"
                        + "  int bar = fakeBar / 2;\n"          // two ticks per bar
                        + "  if (bar != lastBar) { lastBar = bar; trades = trades + 1; }\n"
                        + "  Print(trades);\n"
                        + "}\n", "1|2|2");
        // 10000 * 2 / 100 = 200 and 200 / 500 = 0.4; a printed "0.40" would also match after
        // normalisation.
        addCase("lot sizing with rounding", "trading-logic",
                "double LotFor(double balance, double riskPct, double stopPoints) {\n"
                        + "  double risk = balance * riskPct / 100.0;\n"
                        + "  if (stopPoints <= 0) return 0;\n"
                        + "  return NormalizeDouble(risk / stopPoints, 2);\n"
                        + "}\n"
                        + "void OnTick() { Print(LotFor(10000, 2, 500)); }\n", "0.4|0.4|0.4");

        // ── Strings ──
        addCase("string building in a loop", "strings",
                "void OnTick() { string s = \"\"; for (int i = 0; i < 3; i++) s = s + IntegerToString(i); Print(s); }\n", "012|012|012");
        addCase("string comparison", "strings",
                "void OnTick() { string a = \"EURUSD\"; if (a == \"EURUSD\") Print(1); else Print(0); }\n", "1|1|1");
        addCase("empty string handling", "strings",
                "void OnTick() { string s = \"\"; Print(StringLen(s)); }\n", "0|0|0");

        // ── Numeric edge cases ──
        addCase("division by zero guarded", "numeric",
                "void OnTick() { double d = 0; double r = (d == 0) ? 0 : 10 / d; Print(r); }\n", "0|0|0");
        addCase("negative rounding", "numeric",
                "void OnTick() { Print(NormalizeDouble(-1.23456, 2)); }\n", "-1.23|-1.23|-1.23");
        // 2000000000 still fits a 32-bit int (max 2147483647), and dividing by 1000 gives 2000000.
        addCase("large integer arithmetic", "numeric",
                "void OnTick() { int ticket = 2000000000; Print(ticket / 1000); }\n", "2000000|2000000|2000000");

        // ── Integer-division semantics ──
        // Two int operands truncate; a double on either side keeps the result a double.
        addCase("integer division truncates", "numeric",
                "void OnTick() { int a = 7; int b = 2; Print(a / b); }\n", "3|3|3");
        // 7.0 / 2 stays a double, 3.5; if it were truncated, the check would see 3.
        addCase("division stays double when one side is", "numeric",
                "void OnTick() { double a = 7; int b = 2; Print(a / b); }\n", "3.5|3.5|3.5");
        addCase("integer division in a bar index", "numeric",
                "void OnTick() { int ticks = 5; int bar = ticks / 2; Print(bar); }\n", "2|2|2");
        // Whatever digits the engine prints for 1/3 are rounded to 6 places before comparison, so
        // 0.333333 matches a longer expansion too.
        addCase("declared double keeps its type", "numeric",
                "void OnTick() { double lot = 1; Print(lot / 3); }\n", "0.333333|0.333333|0.333333");

        // Declaring an int converts its initialiser: `int n = 7.9` gives n == 7.
        addCase("declared int truncates its initialiser", "numeric",
                "void OnTick() { int n = 7.9; Print(n); }\n", "7|7|7");

        // A double parameter keeps its declared type, so the division inside the body is not truncated.
        addCase("double parameter keeps its type", "numeric",
                "double Half(double v) { return v / 2; }\n"
                        + "void OnTick() { Print(Half(7)); }\n", "3.5|3.5|3.5");

        // ── Classic start() handler ──
        addCase("classic start handler", "dialects",
                "int start() { Print(42); return 0; }\n", "42|42|42");
    }

    /** Add a case from a BSL source; expected is the Print lines joined by {@code |}. */
    private static void addCase(String name, String category, String source, String expected) {
        // The name is the map key, so reusing a name overwrites the earlier case while keeping its
        // original position. The array layout is category, source, expected, in that order.
        CASES.put(name, new String[] { category, source, expected });
    }

    /**
     * Run every case. Never throws: an engine crash is captured as a failed case with its message,
     * because a self-test that dies instead of reporting is worse than one that fails.
     */
    public static CaseReport runAll() {
        // LinkedHashMap iteration keeps the report in the order the cases were added.
        CaseReport report = new CaseReport();
        for (Map.Entry<String, String[]> e : CASES.entrySet()) {
            // Indexes 0, 1 and 2 follow the layout written by addCase.
            report.results.add(runCase(e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2]));
        }
        return report;
    }

    private static CaseResult runCase(String name, String category, String src, String expected) {
        // Collects every Print call in order across init and all three ticks, so its length is the
        // total number of Print calls.
        List<String> out = new ArrayList<>();
        String err = null;
        try {
            Lexer lx = new Lexer(src);
            List<Token> tokens = lx.tokenize();
            // A lexer error ends the case before parsing, with an empty actual output. Only the
            // first error's message is kept.
            if (lx.hasErrors()) {
                return new CaseResult(name, category, false, expected, "",
                        "lexer: " + lx.getErrors().get(0).getMessage());
            }
            // The case name is handed to the parser along with the tokens.
            Parser ps = new Parser(tokens, name);
            SyntaxTree.TranslationUnit ast = ps.parseTranslationUnit();
            // Parse errors also end the case early, reporting only the first message.
            if (ps.hasErrors()) {
                return new CaseResult(name, category, false, expected, "",
                        "parser: " + ps.getErrors().get(0).getMessage());
            }
            // A fresh environment per case means globals and statics from one script cannot carry
            // into the next.
            Environment environment = new Environment();
            // Capture Print output; make Comment a no-op.
            environment.registerFunction(FunctionDef.createBuiltIn("Print", "void", (args, env) -> {
                StringBuilder sb = new StringBuilder();
                // All arguments are joined with no separator into one output line, and a null
                // argument adds nothing.
                for (BslValue av : args) sb.append(av == null ? "" : av.toStr());
                out.add(sb.toString());
                return BslValue.voidValue();
            }));
            // Comment is registered as a no-op, so scripts that call it add nothing to the
            // captured output.
            environment.registerFunction(FunctionDef.createBuiltIn("Comment", "void", (args, env) -> BslValue.voidValue()));
            Interpreter runner = new Interpreter(environment);
            // Load the program, run initialisation, then OnTick three times.
            runner.execute(ast);
            runner.runInit();
            for (int t = 0; t < 3; t++) runner.runOnTick();
        } catch (Throwable ex) {
            // Catching Throwable also covers errors such as a stack overflow from runaway
            // recursion. Output printed before the throw stays in actual for the report.
            err = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
        String actual = String.join("|", out);
        // A case passes only when the normalised strings match and nothing was thrown, so the
        // right output followed by a crash still fails.
        boolean passed = normalizeOutput(actual).equals(normalizeOutput(expected))
                && err == null;
        return new CaseResult(name, category, passed, expected, actual, err);
    }

    /** Normalize printed output: numbers to 6 dp without trailing zeros, everything trimmed. */
    private static String normalizeOutput(String raw) {
        if (raw == null) return "";
        // The limit of -1 keeps trailing empty parts, so "1|" splits into two parts and does not
        // match "1"; an empty string yields one empty part.
        String[] parts = raw.split("\\|", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append('|');
            String p = parts[i].trim();
            try {
                // Each part is parsed as a double, rounded half-up to 6 places and stripped of
                // trailing zeros. For example "0.40" becomes 0.4 and "4.0" becomes 4.
                // toPlainString turns 2000000 back into "2000000" rather than 2E+6.
                BigDecimal bd = BigDecimal.valueOf(Double.parseDouble(p))
                        .setScale(6, RoundingMode.HALF_UP);
                out.append(bd.stripTrailingZeros().toPlainString());
            } catch (Exception e) {
                // Text that is not a number, such as "USD", throws on parsing and is kept as the
                // trimmed string.
                out.append(p);
            }
        }
        return out.toString();
    }

    /** Run everything and print the report, returning whether every case passed. */
    public static boolean runAndReport() {
        CaseReport report = runAll();
        // The report goes to standard output, and the return value lets a caller stop a release
        // when any case fails.
        System.out.println(report.formatReport());
        return report.allPassed();
    }
}
