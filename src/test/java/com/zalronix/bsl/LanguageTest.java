/*
 * Runs small programs of the scripting language from source through lexer, parser and interpreter
 * and compares their printed output with expected strings. parse fails the test on any lexer or
 * parser error. run adds a Print builtin that collects output, executes the unit and then calls
 * OnStart. errorsOf returns the parser's errors without asserting anything, so tests can check
 * where they point. A few tests inspect the syntax tree or the value classes directly instead.
 */
package com.zalronix.bsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.ast.SyntaxTree;
import com.zalronix.bsl.runtime.BslValue;
import com.zalronix.bsl.runtime.FunctionDef;
import com.zalronix.bsl.runtime.Environment;
import com.zalronix.bsl.runtime.Interpreter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The language's rules, run through the lexer, parser and interpreter. */
class LanguageTest {

    private static SyntaxTree.TranslationUnit parse(String src) {
        Lexer lexer = new Lexer(src);
        Parser parser = new Parser(lexer.tokenize(), "test.bsl");
        SyntaxTree.TranslationUnit unit = parser.parseTranslationUnit();
        // Both error lists are checked only after parsing has finished, and each failure message
        // is built only when its assertion fails.
        assertFalse(lexer.hasErrors(), () -> "lexer: " + lexer.getErrors());
        assertFalse(parser.hasErrors(), () -> "parser: " + parser.getErrors());
        return unit;
    }

    /** Runs OnStart and returns what Print produced, one entry per call, joined by '|'. */
    private static String run(String src) {
        SyntaxTree.TranslationUnit unit = parse(src);
        Environment env = new Environment();
        List<String> out = new ArrayList<>();
        // Print concatenates its arguments with no separator and records one entry per call, so
        // Print(5, ",", 0) yields the single entry 5,0.
        env.registerFunction(FunctionDef.createBuiltIn("Print", "void", (args, e) -> {
            StringBuilder sb = new StringBuilder();
            for (BslValue v : args) sb.append(v.toStr());
            out.add(sb.toString());
            return BslValue.voidValue();
        }));
        Interpreter interpreter = new Interpreter(env);
        interpreter.execute(unit);
        interpreter.runOnStart();
        return String.join("|", out);
    }

    /**
     * Lexer errors are ignored here; only the parser's errors are returned.
     */
    private static List<Parser.ParseError> errorsOf(String src) {
        Parser parser = new Parser(new Lexer(src).tokenize(), "bad.bsl");
        parser.parseTranslationUnit();
        return parser.getErrors();
    }

    @Test
    void operatorPrecedenceAndAssociativity() {
        // 10 - 4 - 3 gives 3 only if minus groups to the left, since the right grouping gives 9. 1
        // ? 1 : 0 ? 2 : 3 gives 1 only if the conditional groups to the right, since the left
        // grouping gives 2.
        assertEquals("14|20|3|8|3|true|1|11",
                run("void OnStart() { Print(2 + 3 * 4); Print((2 + 3) * 4); Print(10 - 4 - 3);"
                        + " Print(1 << 3); Print(7 % 4); Print(5 > 3 && 2 > 1 || false);"
                        + " Print(1 ? 1 : 0 ? 2 : 3); int a; int b; a = b = 11; Print(a); }"));
    }

    @Test
    void controlFlow() {
        // continue skips i == 3 and break ends the loop at i == 8, so s counts the seven values 0
        // to 7 without 3 and prints 7 + 3 = 10.
        assertEquals("10|5|4|2|odd",
                run("void OnStart() {"
                        + " int s = 0; for (int i = 0; i < 10; i++) { if (i == 3) continue; if (i == 8) break; s += 1; } Print(s + 3);"
                        + " int w = 0; while (w < 5) w++; Print(w);"
                        + " int k = 0; do { k++; } while (k < 4); Print(k);"
                        + " int r = 0; switch (2) { case 1: r = 1; break; case 2: r = 2; break; default: r = 9; } Print(r);"
                        + " if (3 % 2 == 0) Print(\"even\"); else Print(\"odd\"); }"));
    }

    @Test
    void switchFallsThroughWithoutBreak() {
        // Case 2 sets s to 2 and falls into case 3, which adds 3 to make 5; the break there keeps
        // default from setting 9.
        assertEquals("5", run("void OnStart() { int s = 0; switch (2) { case 2: s = 2; case 3: s += 3; break; default: s = 9; } Print(s); }"));
    }

    @Test
    void functionsRecursionAndReferences() {
        // Fact(5) recurses down to n <= 1 for 120, and the & parameter lets AddTo change the
        // caller's t from 3 to 7.
        assertEquals("120|7",
                run("int Fact(int n) { if (n <= 1) return 1; return n * Fact(n - 1); }"
                        + " void AddTo(int &x, int v) { x = x + v; }"
                        + " void OnStart() { Print(Fact(5)); int t = 3; AddTo(t, 4); Print(t); }"));
    }

    @Test
    void arraysAndInitializers() {
        assertEquals("16|5|30",
                run("void OnStart() { int a[5]; for (int i = 0; i < 5; i++) a[i] = i * i; Print(a[4]);"
                        + " Print(ArraySize(a)); int b[] = {10, 20}; Print(b[0] + b[1]); }"));
    }

    @Test
    void structsAndClasses() {
        // Acc a totals 1.5 + 1.5 + 1 = 4.0, while a fresh Acc b prints 0.0, so fields start at
        // zero and doubles print with a decimal part.
        assertEquals("12|4.0|0.0",
                run("struct Pt { int x; int y; };"
                        + " class Acc { public: double total; void Put(double v, int times) { for (int i = 0; i < times; i++) total += v; }"
                        + " double Sum() { return total; } };"
                        + " void OnStart() { Pt p; p.x = 3; p.y = 4; Print(p.x * p.y);"
                        + " Acc a; a.Put(1.5, 2); a.Put(1, 1); Print(a.Sum()); Acc b; Print(b.Sum()); }"));
        // A pointer made by new is used with the dot operator and passed as Counter *, so Twice
        // sees the same object and gives 4 * 2 = 8.
        assertEquals("4|8",
                run("class Counter { public: int n; void Add(int k) { n += k; } int Get() { return n; } };"
                        + " int Twice(Counter *c) { return c.Get() * 2; }"
                        + " void OnStart() { Counter *q = new Counter(); q.Add(4); Print(q.Get()); Print(Twice(q)); }"));
    }

    @Test
    void plainCallsReachTheGlobalFunctionOutsideAClassAndTheOwnMethodInside() {
        // Inside Box, Size() must reach Box's own method, so with n = 3 Twice gives 6. The global
        // Size would give 10, and Bag's method is never involved. Outside any class, Size() is the
        // global one and returns 5.
        assertEquals("5|6",
                run("int Size() { return 5; }"
                        + " class Box { public: int n; int Size() { return n; } int Twice() { return Size() * 2; } };"
                        + " class Bag { public: int k; int Size() { return 100 + k; } };"
                        + " void OnStart() { Print(Size()); Box *b = new Box(); b.n = 3; Print(b.Twice()); }"));
    }

    @Test
    void continueInASwitchConstructorFieldsAndCompoundIndexes() {
        // continue inside the switch goes on with the for loop, so i == 1 skips s += 10 and s runs
        // 11, 11, 22, 33; it would reach 43 if continue only left the switch. void C() runs on
        // new. a[k++] += 5 evaluates its index once, leaving a[0] = 5, a[1] = 0 and k = 1.
        assertEquals("33|7|5,0,1",
                run("class C { public: int n; void C() { n = 7; } };"
                        + " void OnStart() { int s = 0; for (int i = 0; i < 4; i++) { switch (i) { case 1: continue; default: s += 1; } s += 10; } Print(s);"
                        + " C *c = new C(); Print(c.n); int a[3]; int k = 0; a[k++] += 5; Print(a[0], \",\", a[1], \",\", k); }"));
    }

    @Test
    void longRemaindersArraysByReferenceAndNullAsZero() {
        // Both literals exceed the int range and differ by one, so the remainder is 1 only when
        // kept in 64 bits. Two distinct zero-filled arrays compare unequal, and NULL stored in an
        // int compares equal to NULL.
        assertEquals("1|false|true",
                run("void OnStart() { long a = 4294967296; long b = 4294967297; Print(b % a);"
                        + " int x[2]; int y[2]; Print(x == y); int z = NULL; Print(z == NULL); }"));
    }

    @Test
    void valuesThatCompareEqualAcrossTypesShareAHash() {
        // An int 1 and a double 1.0 compare equal, so the set lookup succeeds only if they also
        // hash alike.
        assertTrue(new HashSet<>(List.of(BslValue.ofInt(1))).contains(BslValue.ofDouble(1.0)));
    }

    @Test
    void enumsNumberOnFromAnExplicitValue() {
        // A is 0, and C continues from B's explicit 5 to 6.
        assertEquals("0|5|6", run("enum E { A, B = 5, C }; void OnStart() { Print(A); Print(B); Print(C); }"));
    }

    @Test
    void macrosFunctionLikeOnlyWhenParenthesisTouchesTheName() {
        // SQ(3+1) expands to ((3+1)*(3+1)) = 16.
        assertEquals("16|10", run("#define SQ(v) ((v)*(v))\n#define TEN 10\nvoid OnStart() { Print(SQ(3+1)); Print(TEN); }"));
        // With a space before the parenthesis the macro is object-like, and its value is the
        // body's tokens joined by single spaces.
        SyntaxTree.TranslationUnit unit = parse("#define SQ (v)\n");
        SyntaxTree.MacroDefinition macro = (SyntaxTree.MacroDefinition) unit.getDeclarations().get(0);
        assertEquals("SQ", macro.getName());
        assertEquals("( v )", macro.getDefineValue());
    }

    @Test
    void directivesAndAnEmptyMacroLeaveTheNextLineAndFullWidthHexParses() {
        // The empty function-like macro and the ifdef block must leave the next line intact, and a
        // long with all 64 bits set reads back as -1.
        assertEquals("-1", run("#define NOTHING()\n#ifdef DEBUG\n#endif\n"
                + "void OnStart() { long mask = 0xFFFFFFFFFFFFFFFF; Print(mask); }"));
    }

    @Test
    void formattingBuiltinsTakeWholeNumbersAndNotANumber() {
        // MathSqrt(-1) is not a number and NormalizeDouble keeps it so, hence MathIsValidNumber
        // gives false.
        assertEquals("3.00 of 2|true", run("void OnStart() { Print(StringFormat(\"%.2f of %d\", 3.0, 2));"
                + " Print(MathIsValidNumber(NormalizeDouble(MathSqrt(-1), 2)) == false); }"));
    }

    @Test
    void includesKeepTheirPathAndForm() {
        SyntaxTree.TranslationUnit unit = parse("#include <Trade\\Trade.bsh>\n#include \"lib/Common.bsh\"\n");
        SyntaxTree.IncludeDirective system = assertInstanceOf(SyntaxTree.IncludeDirective.class, unit.getDeclarations().get(0));
        SyntaxTree.IncludeDirective local = assertInstanceOf(SyntaxTree.IncludeDirective.class, unit.getDeclarations().get(1));
        // Paths lose their delimiters; angle brackets mark a system include and quotes a local
        // one.
        assertEquals("Trade\\Trade.bsh", system.getPath());
        assertTrue(system.isSystem());
        assertEquals("lib/Common.bsh", local.getPath());
        assertFalse(local.isSystem());
    }

    @Test
    void parseErrorsPointAtTheOffendingToken() {
        List<Parser.ParseError> missingSemicolon = errorsOf("int a = 1;\nint b = 2\nint c = 3;");
        assertEquals(3, missingSemicolon.get(0).getLine());
        assertEquals(1, missingSemicolon.get(0).getColumn());

        List<Parser.ParseError> missingParen = errorsOf("void f() {\n  if (a > 1 { }\n}");
        assertEquals(2, missingParen.get(0).getLine());
        // Column 13 is the brace found where the closing parenthesis was expected.
        assertEquals(13, missingParen.get(0).getColumn());

        List<Parser.ParseError> noExpression = errorsOf("void f() { int x = ; }");
        assertEquals(1, noExpression.get(0).getLine());
        // Column 20 is the semicolon met where the initialiser expression should start.
        assertEquals(20, noExpression.get(0).getColumn());
    }
}
