/*
 * Runs a parsed BSL program by walking its syntax tree as an ASTVisitor that yields BSLValue
 * results, with names, scopes and the call stack kept in a BSLEnvironment. execute registers
 * functions, classes, structs and enums in a first pass, then runs global declarations and #define
 * directives. The host then drives the program through callOnInit, callOnTick, callOnCalculate and
 * the other entry points, each of which reaches executeFunction. Control flow travels through the
 * shared returnFlag, breakFlag and continueFlag fields: statements set them, blocks, loops and
 * switches stop on them, and executeFunction saves and restores them around each user-function
 * call. Calls resolve to environment functions, then to class methods of a receiver, then to the
 * shared library, and halt with an exception when nothing handles the name.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.core.BSLASTNodes.*;
import com.zalronix.bsl.core.BSLASTNodes.LiteralNode.LiteralType;
import com.zalronix.bsl.core.BSLCompatibility;
import com.zalronix.bsl.core.BSLSharedLibrary;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class BSLInterpreter implements ASTVisitor<BSLValue> {
    private final BSLEnvironment environment;
    /**
     * Control-flow signals shared by the whole tree walk. The return, break and continue visitors
     * set them, visitBlock and visitSwitchStatement stop running statements while any is set, and
     * loops clear break and continue once they have acted on them. returnValue holds the value of
     * the latest return until executeFunction reads it.
     */
    private boolean returnFlag = false;
    private BSLValue returnValue = BSLValue.voidValue();
    private boolean breakFlag = false;
    private boolean continueFlag = false;

    /**
     * Persistent-state map for `static` locals.
     *
     * Maps (functionName::varName) to the internal global name that holds the
     * variable's value across calls.
     */
    private final Map<String, String> staticAliases = new ConcurrentHashMap<>();

    /**
     * Finds the internal global name for a static local called name in the function now on top of
     * the call stack, keyed as "function::name" with an empty function part at top level. It
     * returns null when the name was never declared static there, which makes syncStaticVariable
     * do nothing.
     */
    private String staticKeyFor(String name) {
        if (name == null) return null;
        String fn = "";
        try { fn = environment.getCurrentFunction(); } catch (Exception ignored) {}
        if (fn == null) fn = "";
        return staticAliases.get(fn + "::" + name);
    }

    /**
     * Mirror a `static` local's new value into its persistent global home so
     * the value survives the per-call scope boundary. No-op when the variable
     * wasn't declared `static`.
     */
    private void syncStaticVariable(String name, BSLValue value) {
        String key = staticKeyFor(name);
        if (key == null) return;
        try {
            // The internal global is rewritten with a null type. A failure is only reported on
            // stderr, and by then assignToNode has already stored the value in the local variable.
            environment.defineGlobalVariable(key, null, value);
        } catch (Exception e) {
            System.err.println("BSL: could not persist static '" + name + "': " + e.getMessage());
        }
    }
    
    /**
     * Names that visitCallExpression could not find in the environment. They are recorded before
     * the shared library is tried, so names the library handles appear here too. The set is
     * static, so it gathers names from every interpreter instance until clearMissingFunctions
     * empties it.
     */
    private static final Set<String> MISSING_FUNCTIONS =
        Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static void recordMissingFunction(String name) {
        if (name == null || name.isEmpty()) return;
        MISSING_FUNCTIONS.add(name);
    }
    /**
     * Converts a value returned by BSLSharedLibrary. The checks run from specific to general:
     * Boolean before numbers, Double and Float to double, Long and Integer kept integral, any
     * other Number (a Short, for instance) widened to double, LocalDateTime to datetime, and
     * anything else through toString. A null becomes void.
     */
    private static BSLValue toBSLValue(Object v) {
        if (v == null) return BSLValue.voidValue();
        if (v instanceof BSLValue) return (BSLValue) v;
        if (v instanceof Boolean) return BSLValue.fromBool((Boolean) v);
        if (v instanceof Double) return BSLValue.fromDouble((Double) v);
        if (v instanceof Float) return BSLValue.fromDouble(((Float) v).doubleValue());
        if (v instanceof Long) return BSLValue.fromLong((Long) v);
        if (v instanceof Integer) return BSLValue.fromInt((Integer) v);
        if (v instanceof Number) return BSLValue.fromDouble(((Number) v).doubleValue());
        if (v instanceof LocalDateTime) return BSLValue.fromDatetime((LocalDateTime) v);
        return BSLValue.fromString(v.toString());
    }

    /**
     * Returns a sorted copy, so callers can iterate it while other threads keep recording names.
     */
    public static Set<String> getMissingFunctions() {
        return new TreeSet<>(MISSING_FUNCTIONS);
    }

    public static void clearMissingFunctions() { MISSING_FUNCTIONS.clear(); }

    // DEBUG: count b1 writes
    private int b1WriteCount = 0;

    /**
     * Zeroes the counter that assignToNode raises on each indexed write to an array whose
     * identifier is b1.
     */
    public void resetDebugCounters() {
        b1WriteCount = 0;
    }

    public int getB1WriteCount() {
        return b1WriteCount;
    }
    
    /**
     * Creates its own environment and registers the array built-ins into it. The second
     * constructor registers the same built-ins into an environment the caller supplies.
     */
    public BSLInterpreter() {
        this.environment = new BSLEnvironment();
        registerLanguageBuiltins(environment);
    }
    
    public BSLInterpreter(BSLEnvironment environment) {
        this.environment = environment;
        registerLanguageBuiltins(this.environment);
    }

    /**
     * Functions that belong to the language rather than to any one library;
     * registered once into every environment the interpreter runs with.
     */
    private static void registerLanguageBuiltins(BSLEnvironment env) {
        // A null environment gets no built-ins. Each function below receives its call arguments as
        // vals and takes the array from vals[0].
        if (env == null) return;

        // ── Array sizing ──
        env.defineFunction(BSLFunction.builtIn("ArraySize", "int",
            (vals, e) -> BSLValue.fromInt(vals.length > 0 && vals[0].isArray()
                ? vals[0].arraySize() : 0)));
        // ArraySize and ArrayRange return the same element count, and 0 when the first argument is
        // missing or is not an array.
        env.defineFunction(BSLFunction.builtIn("ArrayRange", "int",
            (vals, e) -> BSLValue.fromInt(vals.length > 0 && vals[0].isArray()
                ? vals[0].arraySize() : 0)));
        // This runtime stores every array as a one-dimensional value array.
        env.defineFunction(BSLFunction.builtIn("ArrayDimension", "int",
            (vals, e) -> BSLValue.fromInt(1)));
        // Every array counts as dynamic. A missing or non-array argument gives false.
        env.defineFunction(BSLFunction.builtIn("ArrayIsDynamic", "bool",
            (vals, e) -> BSLValue.fromBool(vals.length > 0 && vals[0].isArray())));
        // ArrayIsSeries answers false for any input. ArrayFree leaves its argument untouched and
        // returns void.
        env.defineFunction(BSLFunction.builtIn("ArrayIsSeries", "bool",
            (vals, e) -> BSLValue.fromBool(false)));
        env.defineFunction(BSLFunction.builtIn("ArrayFree", "void",
            (vals, e) -> BSLValue.voidValue()));

        // ── Array fill ──
        env.defineFunction(BSLFunction.builtIn("ArrayInitialize", "int", (vals, e) -> {
            // Sets every element to vals[1] and returns the element count. It returns 0 when fewer
            // than two arguments arrive or the first is not an array.
            if (vals.length >= 2 && vals[0].isArray()) {
                int size = vals[0].arraySize();
                for (int i = 0; i < size; i++) vals[0].setElement(i, vals[1]);
                return BSLValue.fromInt(size);
            }
            return BSLValue.fromInt(0);
        }));
        env.defineFunction(BSLFunction.builtIn("ArrayFill", "void", (vals, e) -> {
            // The arguments are (array, start, count, value). The loop clamps the low end to 0 and
            // the high end to the array size, so ArrayFill(a, -2, 5, v) on a ten-element array
            // writes indexes 0 to 2 only.
            if (vals.length >= 4 && vals[0].isArray()) {
                int start = (int) vals[1].asLong();
                int count = (int) vals[2].asLong();
                int size  = vals[0].arraySize();
                for (int i = Math.max(0, start); i < start + count && i < size; i++)
                    vals[0].setElement(i, vals[3]);
            }
            return BSLValue.voidValue();
        }));

        // ── Array manipulation ──
        env.defineFunction(BSLFunction.builtIn("ArrayReverse", "bool", (vals, e) -> {
            // Reverses count elements from start, in place. Both default to the whole array.
            if (vals.length < 1 || !vals[0].isArray()) return BSLValue.fromBool(false);
            BSLValue[] arr = vals[0].asArray();
            int start = vals.length > 1 ? (int) vals[1].asLong() : 0;
            int count = vals.length > 2 ? (int) vals[2].asLong() : arr.length - start;
            if (start < 0) start = 0;
            // A negative count, or a range that runs past the end, is cut back to the tail from
            // start: on five elements, start 3 with count 10 becomes count 2.
            if (count < 0 || start + count > arr.length) count = arr.length - start;
            // Swaps pairs from both ends inward and saves the left element before overwriting it.
            // For [a,b,c,d,e] with start 1 and count 3, the single pass swaps indexes 1 and 3,
            // giving [a,d,c,b,e].
            for (int i = 0; i < count / 2; i++) {
                int a = start + i, b = start + count - 1 - i;
                BSLValue tmp = arr[a];
                vals[0].setElement(a, arr[b]);
                vals[0].setElement(b, tmp);
            }
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ArrayCompare", "int", (vals, e) -> {
            // Compares element by element as doubles and answers at the first difference. -2 marks
            // a missing or non-array argument and lies outside the -1/0/1 range of real results.
            if (vals.length < 2 || !vals[0].isArray() || !vals[1].isArray())
                return BSLValue.fromInt(-2);
            BSLValue[] a = vals[0].asArray(), b = vals[1].asArray();
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                double x = a[i].asDouble(), y = b[i].asDouble();
                if (x < y) return BSLValue.fromInt(-1);
                if (x > y) return BSLValue.fromInt(1);
            }
            // When the common prefix is equal, length decides, so [1,2] against [1,2,3] gives -1.
            return BSLValue.fromInt(Integer.compare(a.length, b.length));
        }));
        env.defineFunction(BSLFunction.builtIn("ArraySwap", "bool", (vals, e) -> {
            // Exchanges elements index by index up to the shorter length, and elements past that
            // point stay where they are in both arrays. tmp keeps the first array's value after
            // its slot is overwritten.
            if (vals.length < 2 || !vals[0].isArray() || !vals[1].isArray())
                return BSLValue.fromBool(false);
            BSLValue[] a = vals[0].asArray(), b = vals[1].asArray();
            int n = Math.min(a.length, b.length);
            for (int i = 0; i < n; i++) {
                BSLValue tmp = a[i];
                vals[0].setElement(i, b[i]);
                vals[1].setElement(i, tmp);
            }
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ArrayRemove", "bool", (vals, e) -> {
            // Deletes count elements at start by shifting later elements left, with count
            // defaulting to everything from start on. The array keeps its length, and the freed
            // slots at the end are filled with the double 0. A start outside the array or a
            // non-positive count returns false without touching anything.
            if (vals.length < 2 || !vals[0].isArray()) return BSLValue.fromBool(false);
            BSLValue[] arr = vals[0].asArray();
            int start = (int) vals[1].asLong();
            int count = vals.length > 2 ? (int) vals[2].asLong() : arr.length - start;
            if (start < 0 || start >= arr.length || count <= 0) return BSLValue.fromBool(false);
            if (start + count > arr.length) count = arr.length - start;
            // The shift reads from a snapshot because the loop overwrites slots that it still has
            // to read later.
            BSLValue[] snapshot = new BSLValue[arr.length];
            System.arraycopy(arr, 0, snapshot, 0, arr.length);
            for (int i = start; i < arr.length; i++) {
                int src = i + count;
                // Example: [a,b,c,d,e] with start 1 and count 2 gives [a,d,e,0,0]. Slot 1 takes
                // index 3, slot 2 takes index 4, and slots 3 and 4 read past the snapshot.
                vals[0].setElement(i, src < snapshot.length ? snapshot[src] : BSLValue.fromDouble(0));
            }
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ArrayInsert", "bool", (vals, e) -> {
            // The arguments are (dest, source, start, sourceStart, count). Elements go into a
            // fixed-length array, so those pushed past the end are lost. start may equal the
            // length; then nothing fits and the call still returns true.
            if (vals.length < 3 || !vals[0].isArray() || !vals[1].isArray())
                return BSLValue.fromBool(false);
            BSLValue[] arr = vals[0].asArray(), src = vals[1].asArray();
            int start   = (int) vals[2].asLong();
            int srcStart = vals.length > 3 ? (int) vals[3].asLong() : 0;
            int count   = vals.length > 4 ? (int) vals[4].asLong() : src.length - srcStart;
            if (start < 0 || start > arr.length || count <= 0) return BSLValue.fromBool(false);
            // The right shift runs from the end downward and reads from a snapshot, so no slot is
            // overwritten before it has been copied.
            BSLValue[] snapshot = new BSLValue[arr.length];
            System.arraycopy(arr, 0, snapshot, 0, arr.length);
            // Example: [a,b,c,d,e] with source [x,y] at start 1 moves c to index 4 and b to index
            // 3, then writes x and y to indexes 1 and 2, giving [a,x,y,b,c]; d and e drop off.
            for (int i = arr.length - 1; i >= start + count; i--)
                vals[0].setElement(i, snapshot[i - count]);
            for (int i = 0; i < count; i++) {
                int dst = start + i, s = srcStart + i;
                // Copying stops at the end of either the destination or the source.
                if (dst >= arr.length || s >= src.length) break;
                vals[0].setElement(dst, src[s]);
            }
            return BSLValue.fromBool(true);
        }));

        // ── Search / sort ──
        env.defineFunction(BSLFunction.builtIn("ArrayMaximum", "int", (vals, e) -> {
            // The optional arguments come as count then start: vals[1] is the count and vals[2] is
            // the start. It returns -1 for a bad array or an empty range.
            if (vals.length < 1 || !vals[0].isArray()) return BSLValue.fromInt(-1);
            BSLValue[] arr = vals[0].asArray();
            int start = vals.length > 2 ? (int) vals[2].asLong() : 0;
            int count = vals.length > 1 ? (int) vals[1].asLong() : arr.length - start;
            if (start < 0) start = 0;
            if (count < 0 || start + count > arr.length) count = arr.length - start;
            if (count <= 0) return BSLValue.fromInt(-1);
            // The comparison is strict, so among equal maxima the lowest index wins: in [3,7,7]
            // the answer is 1.
            int best = start;
            for (int i = start; i < start + count; i++)
                if (arr[i].asDouble() > arr[best].asDouble()) best = i;
            return BSLValue.fromInt(best);
        }));
        env.defineFunction(BSLFunction.builtIn("ArrayMinimum", "int", (vals, e) -> {
            // Works like ArrayMaximum, with the same argument order and clamping, and keeps the
            // first index among equal minima.
            if (vals.length < 1 || !vals[0].isArray()) return BSLValue.fromInt(-1);
            BSLValue[] arr = vals[0].asArray();
            int start = vals.length > 2 ? (int) vals[2].asLong() : 0;
            int count = vals.length > 1 ? (int) vals[1].asLong() : arr.length - start;
            if (start < 0) start = 0;
            if (count < 0 || start + count > arr.length) count = arr.length - start;
            if (count <= 0) return BSLValue.fromInt(-1);
            int best = start;
            for (int i = start; i < start + count; i++)
                if (arr[i].asDouble() < arr[best].asDouble()) best = i;
            return BSLValue.fromInt(best);
        }));
        env.defineFunction(BSLFunction.builtIn("ArraySort", "bool", (vals, e) -> {
            if (vals.length < 1 || !vals[0].isArray()) return BSLValue.fromBool(false);
            BSLValue[] arr = vals[0].asArray();
            // Sorts ascending by numeric value and replaces every element with a new double.
            // Non-numeric elements are placed by whatever asDouble makes of them, and the original
            // value objects are not kept.
            double[] nums = new double[arr.length];
            for (int i = 0; i < arr.length; i++) nums[i] = arr[i].asDouble();
            Arrays.sort(nums);
            for (int i = 0; i < nums.length; i++) vals[0].setElement(i, BSLValue.fromDouble(nums[i]));
            return BSLValue.fromBool(true);
        }));
        env.defineFunction(BSLFunction.builtIn("ArrayBsearch", "int", (vals, e) -> {
            if (vals.length < 2 || !vals[0].isArray()) return BSLValue.fromInt(-1);
            // Iterative binary search; when not found, returns the index of the
            // last element smaller than the target (0 if none).
            BSLValue[] arr = vals[0].asArray();
            double target = vals[1].asDouble();
            // Assumes an ascending array. Example: [1,3,5,7] searching for 6 visits index 1 (3 <
            // 6, result 1), index 2 (5 < 6, result 2) and index 3 (7 > 6), then returns 2. An
            // empty array returns 0.
            int lo = 0, hi = arr.length - 1, result = 0;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                double midVal = arr[mid].asDouble();
                if (midVal == target) return BSLValue.fromInt(mid);
                else if (midVal < target) { lo = mid + 1; result = mid; }
                else hi = mid - 1;
            }
            return BSLValue.fromInt(result);
        }));

        // ── Copy ──
        // ArrayCopy(dst, src, dst_start, src_start, count) — `count` defaults to the remaining source length when omitted or negative.
        env.defineFunction(BSLFunction.builtIn("ArrayCopy", "int", (vals, e) -> {
            // Returns the number of elements actually copied, or 0 for missing or non-array
            // arguments.
            if (vals.length < 2 || !vals[0].isArray() || !vals[1].isArray())
                return BSLValue.fromInt(0);
            BSLValue[] dst = vals[0].asArray(), srcArr = vals[1].asArray();
            int dstStart = vals.length > 2 ? (int) vals[2].asLong() : 0;
            int srcStart = vals.length > 3 ? (int) vals[3].asLong() : 0;
            int count    = vals.length > 4 ? (int) vals[4].asLong() : srcArr.length - srcStart;
            if (count < 0) count = srcArr.length - srcStart;
            int copied = 0;
            for (int i = 0; i < count; i++) {
                int d = dstStart + i, s = srcStart + i;
                // Copying ends at the first index outside either array. A 3-element destination
                // with dstStart 1 and a 5-element source copies 2 elements and returns 2.
                if (d < 0 || d >= dst.length || s < 0 || s >= srcArr.length) break;
                vals[0].setElement(d, srcArr[s]);
                copied++;
            }
            return BSLValue.fromInt(copied);
        }));

        // ── Debug ──
        env.defineFunction(BSLFunction.builtIn("ArrayPrint", "void", (vals, e) -> {
            if (vals.length >= 1 && vals[0].isArray()) {
                BSLValue[] arr = vals[0].asArray();
                StringBuilder sb = new StringBuilder("[");
                // Prints at most 200 elements followed by a count of the rest, so a 250-element
                // array ends with ", ... 50 more]".
                for (int i = 0; i < arr.length && i < 200; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(arr[i].asString());
                }
                if (arr.length > 200) sb.append(", ... ").append(arr.length - 200).append(" more");
                sb.append("]");
                System.out.println("[BSL] " + sb);
            }
            return BSLValue.voidValue();
        }));
    }
    
    public BSLEnvironment getEnvironment() {
        return environment;
    }
    
    /**
     * Registration comes first so that global initializers can call functions and create classes
     * declared anywhere in the program. Order still matters inside this pass: registerClass looks
     * up the base class at that moment, so a base declared after its subclass is not found and
     * contributes no members.
     */
    public BSLValue execute(ProgramNode program) {
        // First pass: register all functions, classes, structs, enums
        for (ASTNode decl : program.getDeclarations()) {
            if (decl instanceof FunctionDeclarationNode) {
                registerFunction((FunctionDeclarationNode) decl);
            } else if (decl instanceof ClassDeclarationNode) {
                registerClass((ClassDeclarationNode) decl);
            } else if (decl instanceof StructDeclarationNode) {
                registerStruct((StructDeclarationNode) decl);
            } else if (decl instanceof EnumDeclarationNode) {
                registerEnum((EnumDeclarationNode) decl);
            }
        }
        
        // Second pass: execute globals
        for (ASTNode decl : program.getDeclarations()) {
            // Globals and #define directives run in source order, so a global initializer sees
            // only the defines and globals declared above it. Declaration kinds listed in neither
            // pass are skipped.
            if (decl instanceof VariableDeclarationNode) {
                decl.accept(this);
            } else if (decl instanceof PropertyDirectiveNode) {
                decl.accept(this);
            } else if (decl instanceof DefineDirectiveNode) {
                decl.accept(this);
            }
        }
        
        return BSLValue.voidValue();
    }
    
    public BSLValue callOnInit() {
        // OnInit wins when both it and the legacy init are defined. Either one runs with no
        // arguments, and a program that defines neither returns void.
        BSLFunction onInit = environment.getFunction("OnInit");
        if (onInit != null) {
            return executeFunction(onInit, new BSLValue[0]);
        }
        // Legacy init()
        BSLFunction init = environment.getFunction("init");
        if (init != null) {
            return executeFunction(init, new BSLValue[0]);
        }
        return BSLValue.voidValue();
    }
    
    public BSLValue callOnDeinit(int reason) {
        // Only OnDeinit receives the reason code; the legacy deinit is called with no arguments.
        BSLFunction onDeinit = environment.getFunction("OnDeinit");
        if (onDeinit != null) {
            return executeFunction(onDeinit, new BSLValue[]{BSLValue.fromInt(reason)});
        }
        // Legacy deinit()
        BSLFunction deinit = environment.getFunction("deinit");
        if (deinit != null) {
            return executeFunction(deinit, new BSLValue[0]);
        }
        return BSLValue.voidValue();
    }
    
    public BSLValue callOnTick() {
        // Prefers OnTick and falls back to start, in the same way as callOnInit.
        BSLFunction onTick = environment.getFunction("OnTick");
        if (onTick != null) {
            return executeFunction(onTick, new BSLValue[0]);
        }
        // Legacy start()
        BSLFunction start = environment.getFunction("start");
        if (start != null) {
            return executeFunction(start, new BSLValue[0]);
        }
        return BSLValue.voidValue();
    }
    
    public BSLValue callOnTimer() {
        // Entry points without a legacy fallback go through callFunction, which returns void when
        // the program does not define the name.
        return callFunction("OnTimer", new BSLValue[0]);
    }
    
    public BSLValue callOnCalculate(int rates_total, int prev_calculated,
                                   double[] open, double[] high, double[] low, double[] close,
                                   long[] time, long[] volume, int[] spread) {
        // The host arrays are converted into new BSLValue arrays on every call. The arguments go
        // in the order rates_total, prev_calculated, open, high, low, close, time, volume, spread,
        // and script writes into these arrays do not reach the Java arrays passed in.
        return callFunction("OnCalculate", new BSLValue[]{
            BSLValue.fromInt(rates_total),
            BSLValue.fromInt(prev_calculated),
            arrayToValue(open),
            arrayToValue(high),
            arrayToValue(low),
            arrayToValue(close),
            arrayToValue(time),
            arrayToValue(volume),
            arrayToValue(spread)
        });
    }
    
    public BSLValue callOnStart() {
        return callFunction("OnStart", new BSLValue[0]);
    }
    
    /**
     * A missing name here is neither recorded nor reported, unlike a call from script code; it
     * just yields void.
     */
    public BSLValue callFunction(String name, BSLValue[] args) {
        BSLFunction func = environment.getFunction(name);
        if (func == null) {
            return BSLValue.voidValue();
        }
        return executeFunction(func, args);
    }
    
    private void registerFunction(FunctionDeclarationNode node) {
        List<BSLFunction.Parameter> params = new ArrayList<>();
        for (ParameterNode p : node.getParameters()) {
            BSLValue defaultValue = null;
            if (p.getDefaultValue() != null) {
                // Default values are evaluated once, here, during execute's first pass, before any
                // global variable is declared. A default that names a global therefore reads
                // whatever visitIdentifier falls back to at that moment, and the stored value is
                // reused by every call that omits the argument.
                defaultValue = evaluate(p.getDefaultValue());
            }
            params.add(new BSLFunction.Parameter(p.getName(), p.getType(), defaultValue, p.isReference()));
        }
        BSLFunction func = new BSLFunction(node.getName(), node.getReturnType(), params, node.getBody());
        environment.defineFunction(func);
    }
    
    private void registerClass(ClassDeclarationNode node) {
        // The class is built from its base first: the base's fields and methods are copied in, and
        // the class's own members are added after them.
        BSLClass bslClass = new BSLClass(node.getName(), node.getBaseClass(), false);
        
        // Handle inheritance - inherit base class members first
        BSLClass parentClass = null;
        if (node.getBaseClass() != null) {
            // A base that is not yet registered gives null here, and the class is built without
            // inherited members. visitCallExpression still follows getBaseClassName at call time.
            parentClass = environment.getBSLClass(node.getBaseClass());
            if (parentClass != null) {
                // Copy fields from parent
                for (Map.Entry<String, String> entry : parentClass.getFields().entrySet()) {
                    bslClass.addField(entry.getKey(), entry.getValue());
                }
                // Copy methods from parent
                for (Map.Entry<String, BSLFunction> entry : parentClass.getMethods().entrySet()) {
                    bslClass.addMethod(entry.getKey(), entry.getValue());
                }
            }
        }
        
        // Add own fields and methods
        for (ASTNode member : node.getMembers()) {
            if (member instanceof VariableDeclarationNode) {
                VariableDeclarationNode field = (VariableDeclarationNode) member;
                bslClass.addField(field.getName(), field.getType());
            } else if (member instanceof FunctionDeclarationNode) {
                FunctionDeclarationNode func = (FunctionDeclarationNode) member;
                String qualifiedName = node.getName() + "::" + func.getName();
                // The method is registered under its bare name, in the same table free functions
                // use, and then fetched back from that table. The class keeps the fetched function
                // object, and a function already known by the bare name keeps it.
                BSLFunction prior = environment.getFunction(func.getName());
                // registerFunction writes only to the environment's function table, so the method
                // is built there under its bare name and then read back. A function that already
                // had that bare name is put back afterwards; if there was none, the method stays
                // callable as a free function under its bare name.
                registerFunction(func);
                BSLFunction registered = environment.getFunction(func.getName());
                if (prior != null) environment.defineFunction(prior);
                // The qualified ClassName::method entry is a built-in wrapper, so a call to it
                // runs executeFunction on the registered method with the caller's arguments as
                // they are.
                if (registered != null) {
                    bslClass.addMethod(func.getName(), registered);
                    // Also register with qualified name: ClassName::methodName
                    environment.defineFunction(BSLFunction.builtIn(
                        qualifiedName, registered.getReturnType(),
                        (vals, e) -> executeFunction(registered, vals)));
                }
            }
        }
        
        environment.defineClass(bslClass);
    }
    /**
     * Coerces a value to a declaration's target type:
     *   - arrays and objects pass through unchanged
     *   - scalars are converted to the named primitive type
     *   - class/struct/unknown type names pass through unchanged
     */
    private static BSLValue coerceToType(BSLValue value, String targetType) {
        // A null value or a null type returns the input unchanged. Type names are matched without
        // regard to case.
        if (value == null || targetType == null) return value;
        boolean aArr = value.isArray(), aObj = value.isObject();
        if (aArr || aObj) return value;
        switch (targetType.toLowerCase()) {
            // A value that is already a double is returned as it is; anything else is converted
            // through asDouble, so an int 3 declared double becomes 3.0.
            case "double": case "float": return value.isDouble() ? value : BSLValue.fromDouble(value.asDouble());
            // Every integer-family type becomes a Java int through asLong, so uint and ushort
            // values are held in the signed int range.
            case "int": case "uint": case "short": case "ushort": return BSLValue.fromInt((int) value.asLong());
            case "long": case "ulong": return BSLValue.fromLong(value.asLong());
            case "bool": return BSLValue.fromBool(value.asBool());
            case "string": return value.isString() ? value : BSLValue.fromString(value.asString());
            default: return value; // class/struct/unknown — pass through
        }
    }

    private BSLValue defaultValueForType(String type) {
        // User-defined class/struct type (e.g. `Bar o;` / `Order target;`) →
        // real instantiation so `o.field = x` persists. Name-driven.
        if (type != null && environment.hasClass(type)) {
            // Only names the environment knows as classes or structs are instantiated. Primitives
            // and unknown names go to BSLValue.defaultFor. Each call creates a new instance, so
            // every variable or array element gets its own object.
            BSLClass cls = environment.getBSLClass(type);
            if (cls != null) return BSLValue.fromObject(cls.createInstance());
        }
        return BSLValue.defaultFor(type);
    }

    private void registerStruct(StructDeclarationNode node) {
        // A struct becomes a BSLClass marked as a struct that holds only fields; no struct methods
        // are registered.
        BSLClass bslClass = new BSLClass(node.getName(), null, true);
        
        for (VariableDeclarationNode field : node.getFields()) {
            bslClass.addField(field.getName(), field.getType());
        }
        
        environment.defineClass(bslClass);
    }
    
    private void registerEnum(EnumDeclarationNode node) {
        // Values count up from 0 and an explicit value resets the counter, so enum {A, B = 5, C}
        // defines A = 0, B = 5 and C = 6. Members are stored as defines, not variables, so scripts
        // reach them through visitIdentifier's define lookup. The explicit value expressions are
        // evaluated during execute's first pass.
        int nextValue = 0;
        for (EnumValueNode v : node.getValues()) {
            if (v.getValue() != null) {
                BSLValue val = evaluate(v.getValue());
                nextValue = (int) val.asLong();
            }
            environment.addDefine(v.getName(), BSLValue.fromInt(nextValue));
            nextValue++;
        }
    }
    
    /**
     * Built-ins skip the scope and call-stack handling and run directly on the argument array. A
     * user function gets a fresh scope and a call-stack entry, and staticKeyFor and constKeyFor
     * depend on that entry through getCurrentFunction.
     */
    private BSLValue executeFunction(BSLFunction func, BSLValue[] args) {
        if (func.isBuiltIn()) {
            return func.executeBuiltIn(args, environment);
        }
        
        environment.pushScope();
        environment.pushCall(func.getName());
        
        // Save outer frame state so a nested call can't clobber ours
        boolean savedReturnFlag = returnFlag;
        // The caller's control flags are captured here and written back in the finally block, so a
        // return, break or continue inside the callee cannot leak into the statement that made the
        // call.
        BSLValue savedReturnValue = returnValue;
        boolean savedBreakFlag = breakFlag;
        boolean savedContinueFlag = continueFlag;
        
        try {
            // Bind parameters
            List<BSLFunction.Parameter> params = func.getParameters();
            // Parameters bind by position. A missing argument takes the declared default, or the
            // type's default when there is none. A null argument takes the type's default, not the
            // declared default. Arguments beyond the parameter list are ignored.
            for (int i = 0; i < params.size(); i++) {
                BSLFunction.Parameter p = params.get(i);
                BSLValue value;
                if (i < args.length) {
                    value = args[i];
                    if (value == null) {
                        value = BSLValue.defaultFor(p.getType());
                    }
                } else if (p.hasDefault()) {
                    value = p.getDefaultValue();
                } else {
                    value = BSLValue.defaultFor(p.getType());
                }
                // Coerce scalars to the parameter type; arrays and objects pass through.
                value = BSLInterpreter.coerceToType(value, p.getType());
                environment.defineVariable(p.getName(), p.getType(), value);
            }
            
            // Reset flags for this function
            returnFlag = false;
            // Only the return signal is cleared before the body runs. A body that finishes without
            // a return yields the void placed here.
            returnValue = BSLValue.voidValue();
            
            // Execute body
            if (func.getBody() != null) {
                func.getBody().accept(this);
            }
            
            // returnValue must be read before the finally block restores the caller's value.
            BSLValue result = returnValue;
            
            // Write back reference parameters (pointer semantics)
            for (int i = 0; i < params.size() && i < args.length; i++) {
                BSLFunction.Parameter p = params.get(i);
                // A reference parameter copies the callee's final variable value back into the
                // caller's args array, and visitCallExpression then writes that slot to the
                // caller's variable. If the lookup fails, the slot keeps its old value.
                if (p.isReference()) {
                    try {
                        BSLValue updated = environment.getVariable(p.getName());
                        if (updated != null) {
                            args[i] = updated;
                        }
                    } catch (Exception ignored) {}
                }
            }
            
            return result;
        } finally {
            // Restore outer frame state so nested callbacks don't corrupt us
            returnFlag = savedReturnFlag;
            returnValue = savedReturnValue;
            breakFlag = savedBreakFlag;
            continueFlag = savedContinueFlag;
            // The pops happen in reverse push order, including when the body throws, so a halt
            // inside a nested call leaves the scope and call stacks as they were before this call.
            environment.popCall();
            environment.popScope();
        }
    }
    
    private BSLValue evaluate(ASTNode node) {
        // A missing node evaluates to the null value, so optional child nodes can be evaluated
        // without a separate check.
        if (node == null) return BSLValue.nullValue();
        return node.accept(this);
    }
    
    // === Visitor Methods ===
    
    @Override
    public BSLValue visitProgram(ProgramNode node) {
        // Running a ProgramNode through the visitor does the same as calling execute.
        return execute(node);
    }
    
    @Override
    public BSLValue visitVariableDeclaration(VariableDeclarationNode node) {
        // `static T x = init;` — first call binds an internal global and
        // defines the local name to it. Subsequent calls alias to the same
        // global, so value persists across iterations. Initializer is only
        // evaluated on first binding.
        boolean isStatic = false;
        // If reading the modifiers fails, the declaration is treated as not static.
        try { List<String> mods = node.getModifiers(); if (mods != null) isStatic = mods.contains("static"); } catch (Exception ignore) {}
        if (isStatic) {
            String fn = "";
            try { fn = environment.getCurrentFunction(); } catch (Exception ignore) {}
            // The persistent home is a global named after the current function and the variable,
            // so two functions can each have a static of the same name without sharing it.
            String internal = "__static_" + fn + "_" + node.getName();
            // The alias is registered on every execution so that staticKeyFor finds it whenever
            // assignToNode later writes the name.
            staticAliases.put((fn == null ? "" : fn) + "::" + node.getName(), internal);
            boolean exists = false;
            try { exists = environment.hasVariable(internal); } catch (Exception ignore) {}
            BSLValue existing = null;
            if (exists) {
                try { existing = environment.getVariable(internal); } catch (Exception ignore) {}
            }
            // The initializer runs only while the internal global is absent or null; later calls
            // reuse the stored value. Static arrays without an initializer are filled with
            // BSLValue.defaultFor elements, unlike non-static arrays, which create class instances
            // per element.
            if (existing == null) {
                BSLValue initValue;
                if (node.isArray()) {
                    int size = 0;
                    if (node.getArraySize() != null) size = (int) evaluate(node.getArraySize()).asLong();
                    if (node.getInitializer() != null) initValue = evaluate(node.getInitializer());
                    else {
                        BSLValue[] arr = new BSLValue[size];
                        for (int j = 0; j < size; j++) arr[j] = BSLValue.defaultFor(node.getType());
                        initValue = BSLValue.fromArray(arr);
                    }
                } else if (node.getInitializer() != null) {
                    initValue = BSLInterpreter.coerceToType(evaluate(node.getInitializer()), node.getType());
                } else {
                    // Static user-class/struct value var → real instance, as for
                    // non-static declarations.
                    initValue = defaultValueForType(node.getType());
                }
                environment.defineGlobalVariable(internal, node.getType(), initValue);
                existing = initValue;
            }
            // Each call binds the local name to the stored value in the current scope.
            environment.defineVariable(node.getName(), node.getType(), existing);
            return BSLValue.voidValue();
        }
        BSLValue value;
        // The size expression is evaluated even when an initializer is present, but only the
        // default-filled path uses it. With an initializer, the array takes whatever length the
        // initializer produces.
        if (node.isArray()) {
            int size = 0;
            if (node.getArraySize() != null) {
                size = (int) evaluate(node.getArraySize()).asLong();
            }
            
            if (node.getInitializer() != null) {
                value = evaluate(node.getInitializer());
            } else {
                // Without an initializer each element gets its own default, so an array of a class
                // type holds separate instances. A missing or zero size gives an empty array.
                BSLValue[] arr = new BSLValue[size];
                for (int i = 0; i < size; i++) {
                    arr[i] = defaultValueForType(node.getType());
                }
                value = BSLValue.fromArray(arr);
            }
        } else if (node.getInitializer() != null) {
            value = evaluate(node.getInitializer());
            // Scalars are coerced to the declared type (int→double, etc.);
            // array and object values are passed through unchanged.
            value = BSLInterpreter.coerceToType(value, node.getType());
        } else {
            // VALUE var of a user-defined class/struct type → REAL instance so
            // mutations persist (o.a = 5); scalars → defaultFor.
            value = defaultValueForType(node.getType());
        }
        
        // Check if this is an input variable (global input)
        if (node.isInput()) {
            // Input variables go to global scope wherever the declaration sits; every other
            // variable lands in the current scope.
            environment.defineGlobalVariable(node.getName(), node.getType(), value);
        } else {
            environment.defineVariable(node.getName(), node.getType(), value);
        }

        try {
            List<String> mods = node.getModifiers();
            // The const name is registered after the value is defined. The set is keyed by the
            // current function and name and is never cleared, so the rule applies to that name
            // throughout that function; a top-level const applies in every function.
            if (mods != null && mods.contains("const")) constVars.add(constKeyFor(node.getName()));
        } catch (Exception ignore) {}

        return BSLValue.voidValue();
    }

    /** Variables declared with `const` modifier. Assignments to names in
     *  this set throw a BSL-level error at runtime. */
    private final Set<String> constVars = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Builds the same function::name key that staticKeyFor uses, with an empty function part at
     * top level. That empty-part form, "::name", is also what assignToNode checks.
     */
    private String constKeyFor(String name) {
        String fn = "";
        try { fn = environment.getCurrentFunction(); } catch (Exception ignored) {}
        if (fn == null) fn = "";
        return fn + "::" + name;
    }
    
    @Override
    public BSLValue visitFunctionDeclaration(FunctionDeclarationNode node) {
        // Function, class, struct and enum declarations do their work in execute's first pass, so
        // visiting them again does nothing.
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitClassDeclaration(ClassDeclarationNode node) {
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitStructDeclaration(StructDeclarationNode node) {
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitEnumDeclaration(EnumDeclarationNode node) {
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitPropertyDirective(PropertyDirectiveNode node) {
        // Property and include directives have no effect at run time.
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitIncludeDirective(IncludeDirectiveNode node) {
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitDefineDirective(DefineDirectiveNode node) {
        // Function-like macros become callable functions; object-like macros become define values
        // that visitIdentifier reads.
        String name = node.getName();
        String rawValue = node.getDefineValue();

        // Function-like macro: `#define MACRO2(price, a) (...)`. Register a
        // real BSL function under the macro name so a call `MACRO2(x,y)`
        // evaluates by binding parameters into a fresh scope and running the
        // parsed body.
        if (node.isFunctionLike()) {
            List<String> params = node.getMacroParams();
            ASTNode body = node.getMacroBody();
            if (body == null) {
                System.err.println("BSL: macro " + name + " has a body the parser could not read.");
                // Register a failing stub so the macro NAME resolves at call
                // sites, but any actual use halts with a diagnostic.
                environment.defineFunction(BSLFunction.builtIn(name, "double",
                    (vals, e) -> { throw new RuntimeException("BSL HALTED \u2014 macro " + name + " could not be parsed, so its value is unknown."); }));
                return BSLValue.voidValue();
            }
            final List<String> paramList = params;
            final ASTNode bodyNode = body;
            final String macroName = name;
            final String[] paramArray = paramList.toArray(new String[0]);
            // The wrapper is a built-in, so executeFunction runs it without a call-stack entry. It
            // pushes its own scope, binds the parameter names without types, evaluates the body
            // expression, and pops the scope even on failure. Registration happens in execute's
            // second pass, so a global initializer above the #define cannot call the macro.
            BSLFunction fn = BSLFunction.builtIn(macroName, "double", (vals, e) -> {
                // Missing arguments are bound as 0.
                environment.pushScope();
                try {
                    for (int i = 0; i < paramArray.length; i++) {
                        BSLValue v = (i < vals.length) ? vals[i] : BSLValue.fromInt(0);
                        environment.defineVariable(paramArray[i], null, v);
                    }
                    return evaluate(bodyNode);
                } finally { environment.popScope(); }
            });
            environment.defineFunction(fn);
            System.out.println("BSL: macro " + macroName + " registered (" + paramArray.length + " parameter" + (paramArray.length == 1 ? "" : "s") + ")");
            return BSLValue.voidValue();
        }

        BSLValue value;
        try {
            // A raw value containing a dot parses as a double and any other text as a long; an
            // empty value makes the name a flag equal to 1. So #define N 10 stores long 10 and
            // #define PI 3.14 stores double 3.14, while 1e5, having no dot, fails Long.parseLong
            // and takes the alias path below.
            if (rawValue != null && !rawValue.isEmpty()) {
                if (rawValue.contains(".")) {
                    value = BSLValue.fromDouble(Double.parseDouble(rawValue));
                } else {
                    value = BSLValue.fromLong(Long.parseLong(rawValue));
                }
            } else {
                value = BSLValue.fromInt(1);
            }
        } catch (NumberFormatException e) {
            // Symbolic alias (e.g., #define NEW_NAME OLD_NAME) — try to
            // resolve as variable or another define; fall back to literal.
            BSLValue resolved = null;
            // A name that is neither a variable nor a define is kept as its own text in a string
            // value. rawValue is never null here, because a null or empty value took the branch
            // above.
            try { resolved = environment.getVariable(rawValue); } catch (Exception ignore) {}
            if (resolved == null) {
                try { resolved = environment.getDefine(rawValue); } catch (Exception ignore) {}
            }
            value = (resolved != null) ? resolved : BSLValue.fromString(rawValue);
        }

        // Defines are stored apart from variables, and visitIdentifier checks variables first, so
        // a variable of the same name hides a define.
        environment.addDefine(name, value);
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitBlock(BlockNode node) {
        // An empty or absent statement list does nothing and pushes no scope.
        if (node.getStatements() == null || node.getStatements().isEmpty()) {
            return BSLValue.voidValue();
        }
        // A block made only of declarations runs in the enclosing scope.
        boolean onlyDeclarations = true;
        for (ASTNode stmt : node.getStatements()) {
            if (!(stmt instanceof VariableDeclarationNode)) {
                onlyDeclarations = false;
                break;
            }
        }
        // No scope is pushed here, so names declared in such a block stay defined in the enclosing
        // scope after the block ends. A block with any other kind of statement gets its own scope.
        if (onlyDeclarations) {
            for (ASTNode stmt : node.getStatements()) {
                if (stmt == null) continue;
                stmt.accept(this);
                if (returnFlag || breakFlag || continueFlag) break;
            }
            return BSLValue.voidValue();
        }
        
        // The scope is popped in finally, so an exception thrown inside the block does not leave
        // it on the environment.
        environment.pushScope();
        try {
            for (ASTNode stmt : node.getStatements()) {
                if (stmt == null) continue;
                stmt.accept(this);
                // Statements after a return, break or continue are skipped. The flag stays set so
                // that the enclosing loop, switch or executeFunction can act on it.
                if (returnFlag || breakFlag || continueFlag) break;
            }
        } finally {
            environment.popScope();
        }
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitExpressionStatement(ExpressionStatementNode node) {
        return evaluate(node.getExpression());
    }
    
    @Override
    public BSLValue visitIfStatement(IfStatementNode node) {
        // Only the chosen branch is visited, with the condition's truth taken from asBool. Any
        // flag raised inside the branch passes outward unchanged.
        BSLValue condition = evaluate(node.getCondition());
        if (condition.asBool()) {
            if (node.getThenBranch() != null) {
                node.getThenBranch().accept(this);
            }
        } else if (node.getElseBranch() != null) {
            node.getElseBranch().accept(this);
        }
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitForStatement(ForStatementNode node) {
        // The loop gets its own scope, so a variable declared in the initializer lasts only as
        // long as the loop.
        environment.pushScope();
        try {
            if (node.getInitializer() != null) {
                node.getInitializer().accept(this);
            }
            
            // A missing condition makes the loop run until a break or a return.
            while (node.getCondition() == null || evaluate(node.getCondition()).asBool()) {
                if (node.getBody() != null) {
                    node.getBody().accept(this);
                }
                
                // A return leaves its flag set for executeFunction. A break is consumed here, so
                // it stops only this loop. A continue is cleared and then falls through to the
                // update expression, as in C.
                if (returnFlag) break;
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
                if (continueFlag) {
                    continueFlag = false;
                }
                
                if (node.getUpdate() != null) {
                    evaluate(node.getUpdate());
                }
            }
        } finally {
            environment.popScope();
        }
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitWhileStatement(WhileStatementNode node) {
        // Handles the flags as the for loop does, but without its own scope and without an update
        // step.
        while (evaluate(node.getCondition()).asBool()) {
            if (node.getBody() != null) {
                node.getBody().accept(this);
            }
            
            if (returnFlag) break;
            if (breakFlag) {
                breakFlag = false;
                break;
            }
            if (continueFlag) {
                continueFlag = false;
            }
        }
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitDoWhileStatement(DoWhileStatementNode node) {
        // The body runs once before the condition is first evaluated, and a continue still reaches
        // the condition check.
        do {
            if (node.getBody() != null) {
                node.getBody().accept(this);
            }
            
            if (returnFlag) break;
            if (breakFlag) {
                breakFlag = false;
                break;
            }
            if (continueFlag) {
                continueFlag = false;
            }
        } while (evaluate(node.getCondition()).asBool());
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitSwitchStatement(SwitchStatementNode node) {
        // Cases are tried in source order. Before a match, each non-default case value is
        // evaluated and compared with equal, and a default case is entered as soon as it is
        // reached unmatched, wherever it sits. Once a case is entered, the statements of every
        // following case run too, until a break, return or continue.
        BSLValue switchValue = evaluate(node.getExpression());
        boolean matched = false;
        boolean fallthrough = false;
        
        for (CaseNode caseNode : node.getCases()) {
            if (!matched && !caseNode.isDefault()) {
                BSLValue caseValue = evaluate(caseNode.getValue());
                if (switchValue.equal(caseValue).asBool()) {
                    matched = true;
                    fallthrough = true;
                }
            } else if (!matched && !caseNode.isDefault()) {
                BSLValue caseValue = evaluate(caseNode.getValue());
                if (switchValue.equal(caseValue).asBool()) {
                    matched = true;
                    fallthrough = true;
                }
            } else {
                // This branch also handles every case after the first match, which is what keeps
                // the later cases running.
                matched = true;
                fallthrough = true;
            }
            
            if (fallthrough) {
                for (ASTNode stmt : caseNode.getStatements()) {
                    stmt.accept(this);
                    if (returnFlag || breakFlag || continueFlag) break;
                }
                
                // The switch consumes a break, so an enclosing loop keeps going. A continue or
                // return stays set for the loop or function around the switch.
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
                if (returnFlag || continueFlag) break;
            }
        }
        
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitReturnStatement(ReturnStatementNode node) {
        // The flag is what stops the enclosing blocks and loops; executeFunction picks up
        // returnValue after the body finishes.
        if (node.getValue() != null) {
            returnValue = evaluate(node.getValue());
        } else {
            returnValue = BSLValue.voidValue();
        }
        returnFlag = true;
        return returnValue;
    }
    
    @Override
    public BSLValue visitBreakStatement(BreakStatementNode node) {
        // Only raises the flag. The nearest loop or switch that checks it clears it.
        breakFlag = true;
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitContinueStatement(ContinueStatementNode node) {
        continueFlag = true;
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitBinaryExpression(BinaryExpressionNode node) {
        // && and || evaluate the right side only when needed and always produce a bool. Every
        // other operator evaluates both sides, left first, and passes the pair to a BSLValue
        // arithmetic or comparison method.
        String op = node.getOperator();
        
        // Logical operations need short-circuit evaluation
        if (op.equals("&&")) {
            BSLValue left = evaluate(node.getLeft());
            if (!left.asBool()) return BSLValue.fromBool(false);
            return BSLValue.fromBool(evaluate(node.getRight()).asBool());
        }
        if (op.equals("||")) {
            BSLValue left = evaluate(node.getLeft());
            if (left.asBool()) return BSLValue.fromBool(true);
            return BSLValue.fromBool(evaluate(node.getRight()).asBool());
        }
        
        BSLValue left = evaluate(node.getLeft());
        BSLValue right = evaluate(node.getRight());
        
        // Null safety
        if (left == null) left = BSLValue.fromInt(0);
        // A null operand is treated as int 0.
        if (right == null) right = BSLValue.fromInt(0);
        
        switch (op) {
            case "+": return left.add(right);
            case "-": return left.subtract(right);
            case "*": return left.multiply(right);
            case "/": return left.divide(right);
            case "%": return left.modulo(right);
            case "==": return left.equal(right);
            case "!=": return left.notEqual(right);
            case "<": return left.lessThan(right);
            case ">": return left.greaterThan(right);
            case "<=": return left.lessOrEqual(right);
            case ">=": return left.greaterOrEqual(right);
            case "&": return left.bitwiseAnd(right);
            case "|": return left.bitwiseOr(right);
            case "^": return left.bitwiseXor(right);
            case "<<": return left.leftShift(right);
            case ">>": return left.rightShift(right);
            default:
                // An operator not in this list stops evaluation with an exception.
                throw new RuntimeException("Unknown binary operator: " + op);
        }
    }
    
    @Override
    public BSLValue visitUnaryExpression(UnaryExpressionNode node) {
        String op = node.getOperator();
        
        if (node.isPrefix()) {
            switch (op) {
                case "-": return evaluate(node.getOperand()).negate();
                case "!": return evaluate(node.getOperand()).logicalNot();
                case "~": return evaluate(node.getOperand()).bitwiseNot();
                // Prefix ++ and -- return the updated value. The operand is evaluated once to read
                // it and again inside assignToNode to find where to write, so the index expression
                // of an array operand is evaluated twice.
                case "++": {
                    BSLValue value = evaluate(node.getOperand());
                    BSLValue newValue = value.add(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), newValue);
                    return newValue;
                }
                case "--": {
                    BSLValue value = evaluate(node.getOperand());
                    BSLValue newValue = value.subtract(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), newValue);
                    return newValue;
                }
            }
        } else {
            // Postfix
            switch (op) {
                // Postfix forms store the new value but return the value read before the change:
                // x++ with x = 4 yields 4 and leaves x at 5.
                case "++": {
                    BSLValue value = evaluate(node.getOperand());
                    BSLValue newValue = value.add(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), newValue);
                    return value;
                }
                case "--": {
                    BSLValue value = evaluate(node.getOperand());
                    BSLValue newValue = value.subtract(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), newValue);
                    return value;
                }
            }
        }
        
        // Prefix operators not handled above, and postfix operators other than ++ and --, end up
        // here.
        throw new RuntimeException("Unknown unary operator: " + op);
    }
    
    @Override
    public BSLValue visitTernaryExpression(TernaryExpressionNode node) {
        // Only the selected branch is evaluated.
        if (evaluate(node.getCondition()).asBool()) {
            return evaluate(node.getTrueExpr());
        } else {
            return evaluate(node.getFalseExpr());
        }
    }
    
    @Override
    public BSLValue visitAssignmentExpression(AssignmentExpressionNode node) {
        // The right-hand side is evaluated before the target is read, so in x += f() any change f
        // makes to x is included in the value read for the sum.
        BSLValue value = evaluate(node.getValue());
        String op = node.getOperator();
        
        if (!op.equals("=")) {
            BSLValue existing = evaluate(node.getTarget());
            switch (op) {
                case "+=": value = existing.add(value); break;
                case "-=": value = existing.subtract(value); break;
                case "*=": value = existing.multiply(value); break;
                case "/=": value = existing.divide(value); break;
                case "%=": value = existing.modulo(value); break;
                case "&=": value = existing.bitwiseAnd(value); break;
                case "|=": value = existing.bitwiseOr(value); break;
                case "^=": value = existing.bitwiseXor(value); break;
                case "<<=": value = existing.leftShift(value); break;
                case ">>=": value = existing.rightShift(value); break;
            }
        }
        
        // The expression's value is the value stored, so chained assignments pass it on.
        assignToNode(node.getTarget(), value);
        return value;
    }
    
    private void assignToNode(ASTNode target, BSLValue value) {
        if (target instanceof IdentifierNode) {
            String name = ((IdentifierNode) target).getName();
            // Const names are matched both for the current function and for top level, so a
            // top-level const blocks assignment to that name in every function, even to a local of
            // the same name.
            if (constVars.contains(constKeyFor(name)) || constVars.contains("::" + name)) {
                throw new RuntimeException("Cannot assign to const variable '" + name + "'");
            }
            environment.setVariable(name, value);
            // After the store, the value is mirrored into the static home when the name was
            // declared static in this function.
            syncStaticVariable(name, value);
        } else if (target instanceof IndexExpressionNode) {
            IndexExpressionNode idx = (IndexExpressionNode) target;
            BSLValue obj = evaluate(idx.getObject());
            // Indexed writes go straight to the evaluated array through setElement; they are not
            // checked against const names and not mirrored into static homes.
            int index = (int) evaluate(idx.getIndex()).asLong();

            // DEBUG
            if (idx.getObject() instanceof IdentifierNode) {
                String name = ((IdentifierNode) idx.getObject()).getName();
                // Diagnostic trace: writes to an array named b1 are counted, and the first three,
                // plus any write to index 0, 300 or 610, are printed to stdout.
                if (name.equals("b1")) {
                    b1WriteCount++;
                    if (index == 0 || index == 300 || index == 610 || b1WriteCount <= 3) {
                        System.out.println("   🔬 " + name + "[" + index + "] = " + value.asDouble()
                            + " | arr.size=" + (obj.isArray() ? obj.asArray().length : -1)
                            + " writeCount=" + b1WriteCount);
                    }
                }
            }

            obj.setElement(index, value);
        } else if (target instanceof MemberExpressionNode) {
            MemberExpressionNode mem = (MemberExpressionNode) target;
            BSLValue obj = evaluate(mem.getObject());
            // A member write to a value that is not an object is dropped without an error, whereas
            // a member read throws.
            if (obj.isObject()) {
                obj.asObject().setField(mem.getMember(), value);
            }
        }
    }
    
    @Override
    public BSLValue visitCallExpression(CallExpressionNode node) {
        String funcName;
        BSLValue thisObject = null;

        // A plain name calls a function directly. obj.method(...) evaluates the receiver first,
        // before any argument.
        if (node.getCallee() instanceof IdentifierNode) {
            funcName = ((IdentifierNode) node.getCallee()).getName();
        } else if (node.getCallee() instanceof MemberExpressionNode) {
            // Method call on object: obj.method(...)
            MemberExpressionNode me = (MemberExpressionNode) node.getCallee();
            thisObject = evaluate(me.getObject());
            funcName = me.getMember();
        } else {
            throw new RuntimeException("Invalid function call target");
        }

        // Evaluate arguments (null results become 0) and remember identifier
        // argument names for write-back
        BSLValue[] args = new BSLValue[node.getArguments().size()];
        // argNames keeps the variable name of each argument written as a bare identifier and stays
        // null for any other expression. The write-back steps at the end use it to update the
        // caller's variables.
        String[] argNames = new String[node.getArguments().size()];
        for (int i = 0; i < args.length; i++) {
            BSLValue v = evaluate(node.getArguments().get(i));
            args[i] = v != null ? v : BSLValue.fromInt(0);
            if (node.getArguments().get(i) instanceof IdentifierNode) {
                argNames[i] = ((IdentifierNode) node.getArguments().get(i)).getName();
            }
        }

        // SetIndexBuffer: append the buffer array's name (2nd arg) as a trailing
        // string argument so the runtime can register the buffer by name.
        if (funcName.equals("SetIndexBuffer") && args.length >= 2 && node.getArguments().size() >= 2) {
            // SetIndexBuffer gets the identifier's name from its second argument as an extra
            // trailing string, so for SetIndexBuffer(0, buf) the built-in sees (0, buf, "buf").
            ASTNode arrayArg = node.getArguments().get(1);
            if (arrayArg instanceof IdentifierNode) {
                String arrName = ((IdentifierNode) arrayArg).getName();
                BSLValue[] extended = new BSLValue[args.length + 1];
                System.arraycopy(args, 0, extended, 0, args.length);
                extended[args.length] = BSLValue.fromString(arrName);
                args = extended;
            }
        }

        // Look up function
        BSLFunction func = environment.getFunction(funcName);
        
        // If method call with object, class methods take precedence
        if (thisObject != null && thisObject.isObject()) {
            // When the receiver is an object, a method found in its class or in any ancestor
            // replaces the function found by name. The walk follows base-class names through the
            // environment until a class has no base or the base is not registered.
            BSLClass bslClass = thisObject.asObject().getClassDefinition();
            if (bslClass != null) {
                // Walk the class hierarchy to find the method
                BSLClass current = bslClass;
                while (current != null) {
                    BSLFunction method = current.getMethod(funcName);
                    if (method != null) {
                        func = method;
                        break;
                    }
                    String parentName = current.getBaseClassName();
                    current = parentName != null ? environment.getBSLClass(parentName) : null;
                }
            }
            // Failing that, a free function named Class_method is tried, so p.Move() on an
            // instance of Point can resolve to Point_Move.
            if (func == null) {
                // Try with class name prefix
                String className = thisObject.asObject().getClassName();
                if (className != null) {
                    func = environment.getFunction(className + "_" + funcName);
                }
            }
        }
        
        if (func == null) {
            // The name is recorded before the shared library is asked. BSLSharedLibrary.call
            // receives the raw Java values of the arguments, and any result other than NOT_HANDLED
            // is converted with toBSLValue and returned without write-back.
            recordMissingFunction(funcName);
            // Not defined in the environment: give the shared library a chance to handle it.
            List<Object> shotArgs = new ArrayList<>();
            for (BSLValue a : args) shotArgs.add(a == null ? null : a.getRawValue());
            Object shot = BSLSharedLibrary.call(funcName, shotArgs);
            if (shot != BSLSharedLibrary.NOT_HANDLED) {
                return toBSLValue(shot);
            }
            // When nothing handles the name, the call halts. The message tells a standard function
            // the platform lacks apart from a name defined nowhere, and it is printed to stderr
            // and then thrown.
            String reason = BSLCompatibility.isStandardFunction(funcName)
                ? "is a standard script function that this platform does not implement yet"
                : "is not defined anywhere \u2014 check the spelling, or an #include that was not merged";
            String msg = "BSL HALTED \u2014 unresolved function: " + funcName + "()\n"
                + "  " + funcName + "() " + reason + ".\n"
                + "  Execution stopped instead of continuing on a default value,\n"
                + "  because trading on a value that was never calculated is worse\n"
                + "  than not trading at all.";
            System.err.println("\u274c " + msg);
            throw new RuntimeException(msg);
        }

        // Prepend this-object for method calls
        if (thisObject != null) {
            // Any evaluated receiver is passed as the first argument, so the method receives it in
            // its first parameter slot.
            BSLValue[] newArgs = new BSLValue[args.length + 1];
            newArgs[0] = thisObject;
            System.arraycopy(args, 0, newArgs, 1, args.length);
            args = newArgs;
        }

        BSLValue result = executeFunction(func, args);

        // Write back reference parameters
        if (func.isBuiltIn()) {
            // Built-in functions: sync arguments back by NAME when a built-in
            // replaced the value in its argument slot
            int offset = (thisObject != null) ? 1 : 0;
            // A built-in may replace an argument slot. When a slot now holds a different object,
            // by identity, from the caller's variable of that name, the variable is set to it;
            // offset skips the prepended receiver.
            for (int i = 0; i + offset < args.length && i < argNames.length; i++) {
                if (argNames[i] != null && args[i + offset] != null) {
                    BSLValue current = null;
                    try { current = environment.getVariable(argNames[i]); } catch (Exception ignore) {}
                    if (current != null && current != args[i + offset]) {
                        environment.setVariable(argNames[i], args[i + offset]);
                    }
                }
            }
        } else {
            // For a user function, each reference parameter's slot, already updated by
            // executeFunction, is written to the caller's variable at the same argument position
            // when that argument was a bare identifier.
            List<BSLFunction.Parameter> params = func.getParameters();
            int offset = (thisObject != null) ? 1 : 0;
            for (int i = 0; i < params.size() && (i + offset) < args.length; i++) {
                BSLFunction.Parameter p = params.get(i);
                if (p.isReference() && i < argNames.length && argNames[i] != null) {
                    BSLValue updated = args[i + offset];
                    if (updated != null) {
                        environment.setVariable(argNames[i], updated);
                    }
                }
            }
        }

        return result;
    }
    
    @Override
    public BSLValue visitMemberExpression(MemberExpressionNode node) {
        BSLValue object = evaluate(node.getObject());
        // Fields are read through the object; any other value stops with an exception.
        if (object.isObject()) {
            return object.asObject().getField(node.getMember());
        }
        throw new RuntimeException("Cannot access member of non-object");
    }
    
    @Override
    public BSLValue visitIndexExpression(IndexExpressionNode node) {
        BSLValue object = evaluate(node.getObject());
        BSLValue indexValue = evaluate(node.getIndex());
        int index = (int) indexValue.asLong();
        
        // Arrays are read through getElement, with the index taken from asLong and cast to int.
        if (object.isArray()) {
            return object.getElement(index);
        }
        if (object.isString()) {
            String str = object.asString();
            // A string yields the character at the index. An index outside the string falls
            // through to the cases below.
            if (index >= 0 && index < str.length()) {
                return BSLValue.fromChar(str.charAt(index));
            }
        }
        // Function call syntax with brackets: Close[20] → Close(20), etc.
        if (node.getObject() instanceof IdentifierNode) {
            // When the indexed name is a function, the index value becomes its single argument, so
            // Close[20] runs Close(20). This applies to user functions too, and only when the name
            // did not evaluate to an array or to a string with the index in range.
            String funcName = ((IdentifierNode) node.getObject()).getName();
            BSLFunction func = environment.getFunction(funcName);
            if (func != null) {
                // Exceptions thrown by the called function propagate to the caller.
                return executeFunction(func, new BSLValue[]{indexValue});
            }
        }
        // Anything else that can't be indexed reads as NULL rather than halting.
        return BSLValue.nullValue();
    }
    
    @Override
    public BSLValue visitIdentifier(IdentifierNode node) {
        String name = node.getName();
        BSLValue value = null;
        // Lookup order: variables, then #define values, then built-in functions called with no
        // arguments. Lookup exceptions are swallowed so that each step can fall through to the
        // next. User-defined functions are never called as getters here.
        try { value = environment.getVariable(name); } catch (Exception ignore) {}
        if (value != null) return value;
        // Then #define constants.
        try { value = environment.getDefine(name); } catch (Exception ignore) {}
        if (value != null) return value;
        // Value-getter form: a built-in function can be read as a bare
        // identifier — call it with no arguments and return the result.
        try {
            BSLFunction func = environment.getFunction(name);
            if (func != null && func.isBuiltIn()) {
                return func.executeBuiltIn(new BSLValue[0], environment);
            }
        } catch (Exception ignore) {}
        // Unknown names read as 0 instead of halting.
        return BSLValue.fromInt(0);
    }
    
    @Override
    public BSLValue visitLiteral(LiteralNode node) {
        Object val = node.getValue();
        LiteralType type = node.getLiteralType();
        
        // An INTEGER literal held as a Long stays a long; any other number is narrowed to int.
        switch (type) {
            case INTEGER:
                if (val instanceof Long) return BSLValue.fromLong((Long) val);
                return BSLValue.fromInt(((Number) val).intValue());
            case DOUBLE:
                return BSLValue.fromDouble((Double) val);
            case STRING:
                return BSLValue.fromString((String) val);
            case CHAR:
                return BSLValue.fromChar((Character) val);
            case BOOLEAN:
                return BSLValue.fromBool((Boolean) val);
            // Color and datetime literals stay as their source text in string values.
            case COLOR:
                return BSLValue.fromString((String) val);
            case DATETIME:
                return BSLValue.fromString((String) val);
            case NULL:
                return BSLValue.nullValue();
            default:
                return BSLValue.nullValue();
        }
    }
    
    @Override
    public BSLValue visitArrayLiteral(ArrayLiteralNode node) {
        // Elements are evaluated left to right into a new array.
        BSLValue[] values = new BSLValue[node.getElements().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = evaluate(node.getElements().get(i));
        }
        return BSLValue.fromArray(values);
    }
    
    @Override
    public BSLValue visitNewExpression(NewExpressionNode node) {
        // An unknown class name stops evaluation with an exception.
        BSLClass bslClass = environment.getBSLClass(node.getClassName());
        if (bslClass == null) {
            throw new RuntimeException("Undefined class: " + node.getClassName());
        }
        
        BSLObject obj = bslClass.createInstance();
        
        // Call constructor if exists
        BSLFunction constructor = bslClass.getMethod(node.getClassName());
        // The constructor is the class method whose name equals the class name. Without one, the
        // arguments to new are never evaluated.
        if (constructor != null) {
            BSLValue[] args = new BSLValue[node.getArguments().size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = evaluate(node.getArguments().get(i));
            }
            
            // this is defined in a scope pushed around the call, and that scope is popped in
            // finally even if the constructor throws. The instance is returned whether or not a
            // constructor ran.
            environment.pushScope();
            try {
                environment.defineVariable("this", node.getClassName(), BSLValue.fromObject(obj));
                executeFunction(constructor, args);
            } finally {
                environment.popScope();
            }
        }
        
        return BSLValue.fromObject(obj);
    }
    
    @Override
    public BSLValue visitCastExpression(CastExpressionNode node) {
        BSLValue value = evaluate(node.getExpression());
        return value.castTo(node.getTargetType());
    }
    
    @Override
    public BSLValue visitSizeofExpression(SizeofExpressionNode node) {
        // Type names map to byte sizes without regard to case. Unlisted types, including classes
        // and structs, report 8.
        if (node.getTypeName() != null) {
            switch (node.getTypeName().toLowerCase()) {
                case "char": case "uchar": case "bool": return BSLValue.fromInt(1);
                case "short": case "ushort": return BSLValue.fromInt(2);
                case "int": case "uint": case "float": case "color": return BSLValue.fromInt(4);
                case "long": case "ulong": case "double": case "datetime": return BSLValue.fromInt(8);
                default: return BSLValue.fromInt(8);
            }
        }
        BSLValue value = evaluate(node.getExpression());
        // For an expression, an array reports its element count rather than a byte size, and any
        // other value reports 8.
        if (value.isArray()) {
            return BSLValue.fromInt(value.arraySize());
        }
        return BSLValue.fromInt(8);
    }
    
    private BSLValue arrayToValue(double[] arr) {
        // Each arrayToValue overload copies a host primitive array into new BSLValue elements of
        // the matching kind: doubles, longs or ints.
        BSLValue[] values = new BSLValue[arr.length];
        for (int i = 0; i < arr.length; i++) {
            values[i] = BSLValue.fromDouble(arr[i]);
        }
        return BSLValue.fromArray(values);
    }
    
    private BSLValue arrayToValue(long[] arr) {
        BSLValue[] values = new BSLValue[arr.length];
        for (int i = 0; i < arr.length; i++) {
            values[i] = BSLValue.fromLong(arr[i]);
        }
        return BSLValue.fromArray(values);
    }
    
    private BSLValue arrayToValue(int[] arr) {
        BSLValue[] values = new BSLValue[arr.length];
        for (int i = 0; i < arr.length; i++) {
            values[i] = BSLValue.fromInt(arr[i]);
        }
        return BSLValue.fromArray(values);
    }

}
