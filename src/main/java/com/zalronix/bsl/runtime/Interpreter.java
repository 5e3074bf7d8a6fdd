package com.zalronix.bsl.runtime;

import com.zalronix.bsl.ast.BuiltinCatalog;
import com.zalronix.bsl.ast.BuiltinFunctions;
import com.zalronix.bsl.ast.SyntaxTree.ArrayAccess;
import com.zalronix.bsl.ast.SyntaxTree.ArrayLiteral;
import com.zalronix.bsl.ast.SyntaxTree.AssignmentExpression;
import com.zalronix.bsl.ast.SyntaxTree.BinaryExpression;
import com.zalronix.bsl.ast.SyntaxTree.BlockStatement;
import com.zalronix.bsl.ast.SyntaxTree.BreakStatement;
import com.zalronix.bsl.ast.SyntaxTree.CallExpression;
import com.zalronix.bsl.ast.SyntaxTree.CaseClause;
import com.zalronix.bsl.ast.SyntaxTree.CastExpression;
import com.zalronix.bsl.ast.SyntaxTree.ClassDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.ConditionalExpression;
import com.zalronix.bsl.ast.SyntaxTree.ContinueStatement;
import com.zalronix.bsl.ast.SyntaxTree.DoWhileStatement;
import com.zalronix.bsl.ast.SyntaxTree.EnumConstant;
import com.zalronix.bsl.ast.SyntaxTree.EnumDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.ExpressionStatement;
import com.zalronix.bsl.ast.SyntaxTree.ForStatement;
import com.zalronix.bsl.ast.SyntaxTree.FunctionDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.Identifier;
import com.zalronix.bsl.ast.SyntaxTree.IfStatement;
import com.zalronix.bsl.ast.SyntaxTree.IncludeDirective;
import com.zalronix.bsl.ast.SyntaxTree.Literal;
import com.zalronix.bsl.ast.SyntaxTree.MacroDefinition;
import com.zalronix.bsl.ast.SyntaxTree.MemberAccess;
import com.zalronix.bsl.ast.SyntaxTree.NewExpression;
import com.zalronix.bsl.ast.SyntaxTree.Node;
import com.zalronix.bsl.ast.SyntaxTree.Parameter;
import com.zalronix.bsl.ast.SyntaxTree.PropertyPragma;
import com.zalronix.bsl.ast.SyntaxTree.ReturnStatement;
import com.zalronix.bsl.ast.SyntaxTree.SizeofExpression;
import com.zalronix.bsl.ast.SyntaxTree.StructDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.SwitchStatement;
import com.zalronix.bsl.ast.SyntaxTree.TranslationUnit;
import com.zalronix.bsl.ast.SyntaxTree.UnaryExpression;
import com.zalronix.bsl.ast.SyntaxTree.VariableDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.Visitor;
import com.zalronix.bsl.ast.SyntaxTree.WhileStatement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BSL Interpreter
 * Executes the AST using the Visitor pattern
 */
public class Interpreter implements Visitor<Object> {
    
    /** 
     * Script functions referenced but never defined. 
     * Shared across all interpreter instances in this JVM.
     */
    private static final Set<String> missingFunctions =
        Collections.newSetFromMap(
            new ConcurrentHashMap<>());
    
    /** Record a function call that resolved to nothing. */
    public static void recordMissingFunction(String name) {
        // Null and empty names are skipped. The set is concurrent because every Interpreter in the
        // JVM writes to the same static registry, and evaluateCall adds to it whenever a call name
        // resolves to no function.
        if (name != null && !name.isEmpty()) missingFunctions.add(name);
    }

    /** Wrap any Java result from a builtin as a BslValue. */
    private static BslValue toValue(Object v) {
        // The order of the checks matters: Boolean is tested before the numeric cases, and Long
        // and Integer keep their integer kinds before the catch-all Number branch. Any other
        // Number, such as a Short or a BigDecimal, becomes a double. Null becomes void, and any
        // other object falls through to its String.valueOf text.
        if (v == null) return BslValue.voidValue();
        if (v instanceof BslValue) return (BslValue) v;
        if (v instanceof Boolean) return BslValue.ofBool((Boolean) v);
        if (v instanceof Double) return BslValue.ofDouble((Double) v);
        if (v instanceof Float) return BslValue.ofDouble(((Float) v).doubleValue());
        if (v instanceof Long) return BslValue.ofLong((Long) v);
        if (v instanceof Integer) return BslValue.ofInt((Integer) v);
        if (v instanceof Number) return BslValue.ofDouble(((Number) v).doubleValue());
        if (v instanceof LocalDateTime)
            return BslValue.ofDatetime((LocalDateTime) v);
        return BslValue.ofString(String.valueOf(v));
    }

    /** All distinct missing function names since last clear. */
    public static Set<String> getMissingFunctions() {
        // Returns a sorted TreeSet copy, so callers get alphabetical order in a snapshot that
        // later recordings do not change.
        return new TreeSet<>(missingFunctions);
    }
    
    /** Reset the missing-function registry (call between runs if desired). */
    public static void clearMissingFunctions() {
        // Clears the registry for every interpreter in the JVM, since the set is static.
        missingFunctions.clear();
    }
    /**
     * Holds every scope, variable, constant, function and class. It is assigned once in the
     * constructor, and registerBuiltins writes the array functions into it.
     */
    private final Environment environment;
    /**
     * Set by runReturn and checked after each statement by blocks, loops and switch so they stop
     * early. invokeFunction clears it before a body and restores the caller's value afterwards, so
     * one function's return never halts its caller.
     */
    private boolean returnFlag = false;
    /**
     * assignTo increments this for each element store into an array whose variable is named b1,
     * and prints the first three stores and a few selected indices.
     */
    private int b1WriteCount = 0;  // Debug counter for b1 writes
    /**
     * The count keeps growing across runs until resetB1WriteCount is called.
     */
    public void resetB1WriteCount() { b1WriteCount = 0; }
    public int getB1WriteCount() { return b1WriteCount; }
    // Look up the storage key of a static local declared in the current function.
    private String lookupStaticKey(String name) {
        // declareVariable registers statics under the key currentFunction::name, so only a name
        // declared static inside the function running now maps to a storage key; any other name
        // returns null. An exception from getCurrentFunction is treated as an empty function name.
        if (name == null) return null;
        String cf = "";
        try { cf = environment.getCurrentFunction(); } catch (Exception ignored) {}
        return staticKeys.get((cf == null ? "" : cf) + "::" + name);
    }
    // Key of a const name within the function running now; top-level names use "<global>".
    private String constKey(String name) {
        // Uses the same function::name form as the static keys, with the function name reported by
        // the Environment as prefix. The same name declared const in two functions is therefore
        // tracked separately.
        String cf = "";
        try { cf = environment.getCurrentFunction(); } catch (Exception ignored) {}
        return (cf == null ? "" : cf) + "::" + name;
    }
    /**
     * Called after every identifier assignment. Names that are not static locals of the current
     * function return early, and a failure to write the global slot is only reported on stderr
     * without stopping the script.
     */
    private void persistStatic(String name, BslValue v) {
        String key = lookupStaticKey(name);
        if (key == null) return;
        // declareGlobal so the value survives the function that owns the local.
        try { environment.declareGlobal(key, null, v); }
        catch (Exception e) { System.err.println("BSL: could not persist static '" + name + "': " + e.getMessage()); }
    }
    /**
     * Holds the value of the latest return. invokeFunction reads it after the body runs and then
     * puts back the caller's copy.
     */
    private BslValue returnValue = BslValue.voidValue();
    /**
     * Set by break. The innermost loop or switch that sees it clears it, so the loops that enclose
     * it keep running.
     */
    private boolean breakFlag = false;
    /**
     * Set by continue. Loops clear it and go on to the next iteration, with a for loop running its
     * update first. A switch leaves it set for the enclosing loop.
     */
    private boolean continueFlag = false;
    // Names declared with the `const` modifier, keyed by declaring function; assigning to one fails.
    private final Set<String> constNames = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    // Maps "function::name" of a static local to its stable storage key.
    private final Map<String, String> staticKeys =
            new ConcurrentHashMap<String, String>();
    
    /**
     * Creates a private Environment and installs the array builtins into it.
     */
    public Interpreter() {
        this.environment = new Environment();
        registerBuiltins(this.environment);
    }

    /**
     * Uses the caller's Environment, so functions and globals are shared with anything else
     * holding it; the array builtins are registered into it as well.
     */
    public Interpreter(Environment env) {
        this.environment = env;
        registerBuiltins(env);
    }

    /**
     * Register the array built-in functions on the given environment.
     * Arrays are treated as flat one-dimensional arrays.
     */
    private static void registerBuiltins(Environment env) {
        // A null environment gets nothing registered. Each builtin receives its evaluated
        // arguments as BslValue and, where it changes an array, writes through setAt on the
        // argument instead of returning a new array.
        if (env == null) return;

        // ArraySize(array) → element count.
        env.registerFunction(FunctionDef.createBuiltIn("ArraySize", "int",
                (args, e) -> BslValue.ofInt(
                        args.length > 0 && args[0].isArray()
                                ? args[0].size() : 0)));

        // ArrayRange(array, dim) → count of elements in the given dimension.
        // Arrays are flat, so any dimension reports the full length.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayRange", "int",
                (args, e) -> BslValue.ofInt(
                        args.length > 0 && args[0].isArray()
                                ? args[0].size() : 0)));

        // ArrayDimension(array) → number of array dimensions; always 1 here.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayDimension", "int",
                (args, e) -> BslValue.ofInt(1)));

        // ArrayIsDynamic(array) → true for any array argument.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayIsDynamic", "bool",
                (args, e) -> BslValue.ofBool(args.length > 0 && args[0].isArray())));

        // ArrayIsSeries(array) → always false; whether an array is a time
        // series cannot be inferred here.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayIsSeries", "bool",
                (args, e) -> BslValue.ofBool(false)));

        // ArrayFree(array) → no-op.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayFree", "void",
                (args, e) -> BslValue.voidValue()));

        // ArrayInitialize(array, value) → fill every element with value,
        // returning the number of elements set.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayInitialize", "int",
                (args, e) -> {
                    // A missing value or a non-array argument returns 0 and changes nothing.
                    // Otherwise the second argument is stored in every slot and the length is
                    // returned, so a 4-element array returns 4.
                    if (args.length >= 2 && args[0].isArray()) {
                        int n = args[0].size();
                        for (int i = 0; i < n; i++) args[0].setAt(i, args[1]);
                        return BslValue.ofInt(n);
                    }
                    return BslValue.ofInt(0);
                }));

        // ArrayFill(array, start, count, value) → assign value across the
        // index range [start, start+count) in place.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayFill", "void",
                (args, e) -> {
                    // A negative start is clamped only for the first index, while the end stays at
                    // start+count. For example, start -2 with count 5 on a 10-element array writes
                    // indices 0, 1 and 2. Writes also stop at the array's size, and fewer than
                    // four arguments do nothing.
                    if (args.length >= 4 && args[0].isArray()) {
                        int start = (int) args[1].toLong();
                        int count = (int) args[2].toLong();
                        int size = args[0].size();
                        int from = Math.max(0, start);
                        for (int i = from; i < start + count && i < size; i++)
                            args[0].setAt(i, args[3]);
                        return BslValue.voidValue();
                    }
                    return BslValue.voidValue();
                }));

        // ArrayReverse(array, start, count) → boolean; reverse in place.
        // Defaults: whole array if start/count omitted.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayReverse", "bool",
                (args, e) -> {
                    // An omitted start means 0 and an omitted count means the rest of the array; a
                    // count that is negative or runs past the end is cut to the rest. Elements are
                    // swapped pairwise from both ends: start 1 with count 4 on six elements swaps
                    // 1 with 4 and 2 with 3, and an odd middle element stays put.
                    if (args.length < 1 || !args[0].isArray()) return BslValue.ofBool(false);
                    BslValue[] arr = args[0].toArray();
                    int start = args.length > 1 ? (int) args[1].toLong() : 0;
                    int count = args.length > 2 ? (int) args[2].toLong() : arr.length - start;
                    if (start < 0) start = 0;
                    if (count < 0 || start + count > arr.length) count = arr.length - start;
                    for (int i = 0; i < count / 2; i++) {
                        int lo = start + i, hi = start + count - 1 - i;
                        BslValue tmp = arr[lo];
                        args[0].setAt(lo, arr[hi]);
                        args[0].setAt(hi, tmp);
                    }
                    return BslValue.ofBool(true);
                }));

        // ArrayCompare(a, b) → -1 if a<b, 0 if equal, +1 if a>b
        // (element-wise, then by length); -2 if either is not an array.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayCompare", "int",
                (args, e) -> {
                    // Elements are compared as doubles in order, and the first difference decides.
                    // If one array is a prefix of the other, the shorter one sorts first, so [1,
                    // 2] against [1, 2, 0] gives -1.
                    if (args.length < 2 || !args[0].isArray() || !args[1].isArray())
                        return BslValue.ofInt(-2);
                    BslValue[] a = args[0].toArray(), b = args[1].toArray();
                    int n = Math.min(a.length, b.length);
                    for (int i = 0; i < n; i++) {
                        double av = a[i].toDouble(), bv = b[i].toDouble();
                        if (av < bv) return BslValue.ofInt(-1);
                        if (av > bv) return BslValue.ofInt(1);
                    }
                    return BslValue.ofInt(Integer.compare(a.length, b.length));
                }));

        // ArraySwap(a, b) → swap contents of two arrays in place.
        env.registerFunction(FunctionDef.createBuiltIn("ArraySwap", "bool",
                (args, e) -> {
                    // Only the first min(lengths) positions are exchanged, so with lengths 3 and 5
                    // the last two elements of the longer array keep their values. Neither array
                    // changes size.
                    if (args.length < 2 || !args[0].isArray() || !args[1].isArray())
                        return BslValue.ofBool(false);
                    BslValue[] a = args[0].toArray(), b = args[1].toArray();
                    int n = Math.min(a.length, b.length);
                    for (int i = 0; i < n; i++) {
                        BslValue tmp = a[i];
                        args[0].setAt(i, b[i]);
                        args[1].setAt(i, tmp);
                    }
                    return BslValue.ofBool(true);
                }));

        // ArrayRemove(array, start, count) → remove `count` elements
        // starting at index `start`. The backing size is preserved; the
        // freed tail slots are filled with 0.0.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayRemove", "bool",
                (args, e) -> {
                    // Needs at least the array and a start; an omitted count removes through the
                    // end. A start outside the array, or a count of zero or less, returns false,
                    // and a count past the end is trimmed. Each later element moves down by count,
                    // read from a snapshot so the reads never see the writes: removing 2 at index
                    // 1 from [a,b,c,d,e] gives [a,d,e,0.0,0.0].
                    if (args.length < 2 || !args[0].isArray()) return BslValue.ofBool(false);
                    BslValue[] a = args[0].toArray();
                    int start = (int) args[1].toLong();
                    int count = args.length > 2 ? (int) args[2].toLong() : a.length - start;
                    if (start < 0 || start >= a.length || count <= 0) return BslValue.ofBool(false);
                    if (start + count > a.length) count = a.length - start;
                    BslValue[] snapshot = new BslValue[a.length];
                    System.arraycopy(a, 0, snapshot, 0, a.length);
                    for (int i = start; i < a.length; i++) {
                        int src = i + count;
                        args[0].setAt(i, src < snapshot.length ? snapshot[src] : BslValue.ofDouble(0.0));
                    }
                    return BslValue.ofBool(true);
                }));

        // ArrayInsert(dst, src, dst_start, src_start, count) → insert
        // `count` elements from src into dst at dst_start. The size of dst
        // does not change; elements shifted past its end are dropped.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayInsert", "bool",
                (args, e) -> {
                    // Elements of dst from dstStart onward are first shifted up by count, walking
                    // from the end downward and reading from a snapshot; then src elements are
                    // copied into the gap. With dst [a,b,c,d,e,f], dstStart 1 and count 2, the
                    // result is [a,s0,s1,b,c,d], and e and f are dropped. Copying stops early at
                    // the end of either array. A dstStart outside 0..length, or a count of zero or
                    // less, returns false.
                    if (args.length < 3 || !args[0].isArray() || !args[1].isArray())
                        return BslValue.ofBool(false);
                    BslValue[] dst = args[0].toArray();
                    BslValue[] src = args[1].toArray();
                    int dstStart = (int) args[2].toLong();
                    int srcStart = args.length > 3 ? (int) args[3].toLong() : 0;
                    int count = args.length > 4 ? (int) args[4].toLong() : src.length - srcStart;
                    if (dstStart < 0 || dstStart > dst.length || count <= 0) return BslValue.ofBool(false);
                    BslValue[] snapshot = new BslValue[dst.length];
                    System.arraycopy(dst, 0, snapshot, 0, dst.length);
                    for (int i = dst.length - 1; i >= dstStart + count; i--)
                        args[0].setAt(i, snapshot[i - count]);
                    for (int i = 0; i < count; i++) {
                        int d = dstStart + i, s = srcStart + i;
                        if (d >= dst.length || s >= src.length) break;
                        args[0].setAt(d, src[s]);
                    }
                    return BslValue.ofBool(true);
                }));

        // ArrayMaximum(array, count, start) → index of the maximum
        // element over [start, start+count). If count is omitted, search
        // the rest of the array. If start is omitted, search from 0.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayMaximum", "int",
                (args, e) -> {
                    // Arguments come as array, count, start, so count is read from index 1 and
                    // start from index 2. A start below 0 becomes 0, and an oversized or negative
                    // count is cut to the rest. An empty range or a non-array returns -1. Ties
                    // keep the earliest index because only a strictly greater value replaces best,
                    // so over [3,7,7] the answer is 1.
                    if (args.length < 1 || !args[0].isArray()) return BslValue.ofInt(-1);
                    BslValue[] a = args[0].toArray();
                    int start = args.length > 2 ? (int) args[2].toLong() : 0;
                    int count = args.length > 1 ? (int) args[1].toLong() : a.length - start;
                    if (start < 0) start = 0;
                    if (count < 0 || start + count > a.length) count = a.length - start;
                    if (count <= 0) return BslValue.ofInt(-1);
                    int best = start;
                    for (int i = start; i < start + count; i++)
                        if (a[i].toDouble() > a[best].toDouble()) best = i;
                    return BslValue.ofInt(best);
                }));

        // ArrayMinimum(array, count, start) → index of the minimum
        // element, with the same defaults as ArrayMaximum.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayMinimum", "int",
                (args, e) -> {
                    // Uses the same range handling as ArrayMaximum. Only a strictly smaller value
                    // replaces best, so over [2,1,1] the result is 1, the first minimum.
                    if (args.length < 1 || !args[0].isArray()) return BslValue.ofInt(-1);
                    BslValue[] a = args[0].toArray();
                    int start = args.length > 2 ? (int) args[2].toLong() : 0;
                    int count = args.length > 1 ? (int) args[1].toLong() : a.length - start;
                    if (start < 0) start = 0;
                    if (count < 0 || start + count > a.length) count = a.length - start;
                    if (count <= 0) return BslValue.ofInt(-1);
                    int best = start;
                    for (int i = start; i < start + count; i++)
                        if (a[i].toDouble() < a[best].toDouble()) best = i;
                    return BslValue.ofInt(best);
                }));

        // ArraySort(array) → ascending numeric sort of the whole array in place.
        env.registerFunction(FunctionDef.createBuiltIn("ArraySort", "bool",
                (args, e) -> {
                    if (args.length < 1 || !args[0].isArray()) return BslValue.ofBool(false);
                    BslValue[] a = args[0].toArray();
                    double[] vals = new double[a.length];
                    for (int i = 0; i < a.length; i++) vals[i] = a[i].toDouble();
                    Arrays.sort(vals);
                    for (int i = 0; i < a.length; i++)
                        args[0].setAt(i, BslValue.ofDouble(vals[i]));
                    return BslValue.ofBool(true);
                }));

        // ArrayBsearch(array, value) → binary-search index of value,
        // else the nearest lower index in a sorted array.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayBsearch", "int",
                (args, e) -> {
                    // Assumes ascending order. An exact match returns the midpoint index.
                    // Otherwise result tracks the last index whose value was below the key, so
                    // [1,3,5] with key 4 returns 1. A key below every element, or an empty array,
                    // returns 0.
                    if (args.length < 2 || !args[0].isArray()) return BslValue.ofInt(-1);
                    BslValue[] a = args[0].toArray();
                    double key = args[1].toDouble();
                    int lo = 0, hi = a.length - 1, result = 0;
                    while (lo <= hi) {
                        int mid = (lo + hi) >>> 1;
                        double mv = a[mid].toDouble();
                        if (mv == key) return BslValue.ofInt(mid);
                        if (mv < key) { result = mid; lo = mid + 1; }
                        else hi = mid - 1;
                    }
                    return BslValue.ofInt(result);
                }));

        // ArrayCopy(dst, src, dst_start, src_start, count) → number of
        // elements copied. A negative count copies the rest of the source.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayCopy", "int",
                (args, e) -> {
                    // dst and src are required. dst_start and src_start default to 0, and count
                    // defaults to the rest of the source, as a negative count also does. The loop
                    // stops at the first index outside either array, so the result is how many
                    // elements were really copied: count 5 into a 3-element dst at dst_start 1
                    // copies 2, given a long enough source.
                    if (args.length < 2 || !args[0].isArray() || !args[1].isArray())
                        return BslValue.ofInt(0);
                    BslValue[] dst = args[0].toArray();
                    BslValue[] src = args[1].toArray();
                    int dstStart = args.length > 2 ? (int) args[2].toLong() : 0;
                    int srcStart = args.length > 3 ? (int) args[3].toLong() : 0;
                    int count = args.length > 4 ? (int) args[4].toLong() : src.length - srcStart;
                    if (count < 0) count = src.length - srcStart;
                    int copied = 0;
                    for (int k = 0; k < count; k++) {
                        int d = dstStart + k, s = srcStart + k;
                        if (d < 0 || d >= dst.length || s < 0 || s >= src.length) break;
                        args[0].setAt(d, src[s]);
                        copied++;
                    }
                    return BslValue.ofInt(copied);
                }));

        // ArrayPrint(array) → print up to the first 200 elements on one line.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayPrint", "void",
                (args, e) -> {
                    // Output goes to stdout with a [BSL] prefix. A 250-element array prints the
                    // first 200 followed by ", ... 50 more". A missing or non-array argument
                    // prints nothing.
                    if (args.length >= 1 && args[0].isArray()) {
                        BslValue[] a = args[0].toArray();
                        StringBuilder sb = new StringBuilder("[");
                        for (int i = 0; i < a.length && i < 200; i++) {
                            if (i > 0) sb.append(", ");
                            sb.append(a[i].toStr());
                        }
                        if (a.length > 200) sb.append(", ... ").append(a.length - 200).append(" more");
                        sb.append("]");
                        System.out.println("[BSL] " + sb);
                        return BslValue.voidValue();
                    }
                    return BslValue.voidValue();
                }));
    }

    /**
     * Returns the same Environment the interpreter executes against, so a host can read or seed
     * variables around runs.
     */
    public Environment getEnvironment() {
        return environment;
    }
    
    
    /**
     * Execute clean AST
     */
    public BslValue execute(TranslationUnit cleanTree) {
        // Phase 1: Register user-defined functions, classes, structs, and enums.
        for (Node decl : cleanTree.getDeclarations()) {
            // Phase 1 covers every declaration before any initializer runs, so a global
            // initializer or macro in phase 2 can call a function declared later in the file. A
            // class's base is looked up at the moment the class is declared, so only a base that
            // appears earlier in the list contributes its fields and methods.
            if (decl instanceof FunctionDeclaration) {
                declareFunction((FunctionDeclaration) decl);
            } else if (decl instanceof ClassDeclaration) {
                declareClass((ClassDeclaration) decl);
            } else if (decl instanceof StructDeclaration) {
                declareStruct((StructDeclaration) decl);
            } else if (decl instanceof EnumDeclaration) {
                declareEnum((EnumDeclaration) decl);
            }
        }

        // Phase 2: Initialize globals, pragmas and macros, including variable
        // declarations grouped in top-level blocks.
        for (Node decl : cleanTree.getDeclarations()) {
            if (decl instanceof VariableDeclaration) {
                decl.accept(this);
            } else if (decl instanceof PropertyPragma) {
                decl.accept(this);
            } else if (decl instanceof MacroDefinition) {
                decl.accept(this);
            } else if (decl instanceof BlockStatement) {
                for (Node stmt : ((BlockStatement) decl).getStatements()) {
                    if (stmt instanceof VariableDeclaration) {
                        stmt.accept(this);
                    }
                }
            }
        }
        // The result is void; script work happens later through entry points such as runInit and
        // runOnTick.
        return BslValue.voidValue();
    }
    
    /**
     * Run OnInit() event
     */
    public BslValue runInit() {
        // OnInit takes priority, and init() runs only when no OnInit is registered. A script with
        // neither returns void without error.
        FunctionDef onInit = environment.getFunction("OnInit");
        if (onInit != null) {
            return invokeFunction(onInit, new BslValue[0]);
        }
        // Fallback
        FunctionDef initFn = environment.getFunction("init");
        if (initFn != null) {
            return invokeFunction(initFn, new BslValue[0]);
        }
        return BslValue.voidValue();
    }

    /**
     * Run OnDeinit(reason) event. If no OnDeinit exists, fall back to the
     * no-arg deinit().
     */
    public BslValue runDeinit(int reason) {
        // The reason code is passed as OnDeinit's single int argument; the deinit() fallback
        // receives no arguments.
        FunctionDef onDeinit = environment.getFunction("OnDeinit");
        if (onDeinit != null) {
            return invokeFunction(onDeinit, new BslValue[]{ BslValue.ofInt(reason) });
        }
        FunctionDef deinitFn = environment.getFunction("deinit");
        if (deinitFn != null) {
            return invokeFunction(deinitFn, new BslValue[0]);
        }
        return BslValue.voidValue();
    }
    
    /**
     * Run OnTick() event
     */
    public BslValue runOnTick() {
        // start() serves as the tick handler only when OnTick is absent.
        FunctionDef onTick = environment.getFunction("OnTick");
        if (onTick != null) {
            return invokeFunction(onTick, new BslValue[0]);
        }
        // Fallback
        FunctionDef startFn = environment.getFunction("start");
        if (startFn != null) {
            return invokeFunction(startFn, new BslValue[0]);
        }
        return BslValue.voidValue();
    }

    /**
     * A missing handler is not an error, because callFunction returns void for an unregistered
     * name; the same holds for runOnStart.
     */
    public BslValue runOnTimer() {
        return callFunction("OnTimer", new BslValue[0]);
    }

    /**
     * Overload without a time series. It passes null for time, which the full overload replaces
     * with a zero-filled array when the script's OnCalculate expects times.
     */
    public BslValue runOnCalculate(int ratesTotal, int prevCalculated,
                                   double[] open, double[] high, double[] low, double[] close,
                                   long[] tickVolume, long[] realVolume, int[] spread) {
        return runOnCalculate(ratesTotal, prevCalculated, null,
                open, high, low, close, tickVolume, realVolume, spread);
    }

    /**
     * Arguments are built in script order: rates_total and prev_calculated, then the time array
     * only when isOnCalculateWithTime says the handler takes one, then the seven price and volume
     * series, each wrapped as a BslValue array. A missing time array becomes zeros sized to open,
     * or an empty array when open is null. By-reference write-back from the call lands in the
     * BslValue list, not in the host's Java arrays.
     */
    public BslValue runOnCalculate(int ratesTotal, int prevCalculated, long[] time,
                                   double[] open, double[] high, double[] low, double[] close,
                                   long[] tickVolume, long[] realVolume, int[] spread) {
        FunctionDef onCalculate = environment.getFunction("OnCalculate");
        if (onCalculate == null) return BslValue.voidValue();
        List<BslValue> args = new ArrayList<BslValue>();
        args.add(BslValue.ofInt(ratesTotal));
        args.add(BslValue.ofInt(prevCalculated));
        if (isOnCalculateWithTime(onCalculate)) {
            args.add(toValues(time != null ? time : new long[open != null ? open.length : 0]));
        }
        args.add(toValues(open));
        args.add(toValues(high));
        args.add(toValues(low));
        args.add(toValues(close));
        args.add(toValues(tickVolume));
        args.add(toValues(realVolume));
        args.add(toValues(spread));
        return callFunction("OnCalculate", args.toArray(new BslValue[0]));
    }

    /**
     * Ten or more parameters are taken to include time, and fewer than three cannot. Otherwise the
     * third parameter decides: its type starts with datetime, or its name is time or times,
     * compared case-insensitively. A third parameter of type datetime matches on type, while a
     * third parameter double open[] does not.
     */
    public static boolean isOnCalculateWithTime(FunctionDef fn) {
        if (fn == null || fn.getParameters() == null) return false;
        List<FunctionDef.FunctionParameter> p = fn.getParameters();
        if (p.size() >= 10) return true;
        if (p.size() < 3) return false;
        FunctionDef.FunctionParameter third = p.get(2);
        String type = third.getType() == null ? "" : third.getType().toLowerCase();
        String name = third.getName() == null ? "" : third.getName().toLowerCase();
        return type.startsWith("datetime") || name.equals("time") || name.equals("times");
    }

    public BslValue runOnStart() {
        return callFunction("OnStart", new BslValue[0]);
    }

    /**
     * Looks the name up in the Environment only, without the BuiltinFunctions fallback or the
     * missing-function halt used by script calls. An unknown name returns void.
     */
    public BslValue callFunction(String name, BslValue[] args) {
        FunctionDef fn = environment.getFunction(name);
        if (fn == null) return BslValue.voidValue();
        return invokeFunction(fn, args);
    }
    
    // ===== Declaration Functions =====
    
    private void declareFunction(FunctionDeclaration decl) {
        // Default values are evaluated once, here during phase 1, before any global has been
        // initialized, and the resulting value is stored on the parameter. A default that names a
        // global therefore falls back through evaluateIdentifier, which gives a constant or
        // builtin of that name if one exists, else 0.
        List<FunctionDef.FunctionParameter> params = new ArrayList<>();
        for (Parameter param : decl.getParameters()) {
            BslValue defaultValue = null;
            if (param.getDefaultValue() != null) {
                defaultValue = evaluate(param.getDefaultValue());
            }
            params.add(new FunctionDef.FunctionParameter(
                param.getName(),
                param.getType(),
                defaultValue,
                param.isReference()
            ));
        }

        // Keeps the body node as is; invokeFunction walks it afresh on every call.
        FunctionDef funcDef = new FunctionDef(
            decl.getName(),
            decl.getReturnType(),
            params,
            decl.getBody()
        );

        environment.registerFunction(funcDef);
    }

    /**
     * Builds a ClassDef by first copying the fields and methods of an already registered base,
     * then adding this class's own fields and methods, and registers the result last. Because of
     * that order, a derived class can inherit only from a class declared earlier.
     */
    private void declareClass(ClassDeclaration decl) {
        ClassDef classDef = new ClassDef(decl.getName(), decl.getBaseClass(), false);

        // Inherit base-class layout and methods before processing this class.
        if (decl.getBaseClass() != null) {
            ClassDef base = environment.getClass(decl.getBaseClass());
            if (base != null) {
                for (Map.Entry<String, String> field : base.getFields().entrySet()) {
                    classDef.addField(field.getKey(), field.getValue());
                }
                for (Map.Entry<String, FunctionDef> method : base.getMethods().entrySet()) {
                    classDef.addMethod(method.getKey(), method.getValue());
                }
            }
        }

        for (Node member : decl.getMembers()) {
            if (member instanceof VariableDeclaration) {
                VariableDeclaration field = (VariableDeclaration) member;
                classDef.addField(field.getName(), field.getType());
            } else if (member instanceof FunctionDeclaration) {
                FunctionDeclaration method = (FunctionDeclaration) member;
                // The method is also registered globally as ClassName::method.
                String fullName = decl.getName() + "::" + method.getName();
                // A function already known by the short name (a global function, a builtin or
                // another class's method) keeps it once this method's definition is read back.
                FunctionDef prior = environment.getFunction(method.getName());
                declareFunction(method); // registered under its short name
                FunctionDef fn = environment.getFunction(method.getName());
                // Putting prior back after reading fn keeps a global Init() reachable as Init
                // while class A's Init is held as fn. When nothing had the short name before, the
                // method stays registered under it, so plain calls by that name reach the method.
                if (prior != null) environment.registerFunction(prior);
                if (fn != null) {
                    classDef.addMethod(method.getName(), fn);
                    // The ClassName::method entry is a builtin wrapper that calls the method
                    // through invokeFunction with the given arguments only. Unlike invokeMethod,
                    // it binds no this or fields.
                    environment.registerFunction(FunctionDef.createBuiltIn(fullName,
                            fn.getReturnType(),
                            (a, e) -> invokeFunction(fn, a)));
                }
            }
        }

        environment.registerClass(classDef);
    }

    /** Convert a scalar value to a declared type; arrays, objects and
     *  unknown types are returned unchanged. */
    private static BslValue coerceToType(BslValue v, String type) {
        // Type names are compared in lower case. int, uint, short and ushort keep an int when the
        // value fits and otherwise become a long, so 5000000000 declared int stays a long. double
        // and float leave a double unchanged and convert anything else. Types not listed here,
        // such as char, color or datetime, get the value back untouched.
        if (v == null || type == null) return v;
        if (v.isArray() || v.isObject()) return v;
        switch (type.toLowerCase()) {
            case "int": case "uint": case "short": case "ushort": {
                long l = v.toLong();
                return (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                        ? BslValue.ofInt((int) l) : BslValue.ofLong(l);
            }
            case "long": case "ulong": return BslValue.ofLong(v.toLong());
            case "double": case "float": return v.isDouble() ? v : BslValue.ofDouble(v.toDouble());
            case "bool": return BslValue.ofBool(v.toBool());
            case "string": return v.isString() ? v : BslValue.ofString(v.toStr());
            default: return v;
        }
    }

    /**
     * A registered class or struct name yields a fresh instance, so a plain declaration like Point
     * p; creates an object immediately. Every other name goes to BslValue.defaultForType.
     */
    private BslValue defaultValueOf(String typeName) {
        if (typeName != null && environment.hasClass(typeName)) {
            ClassDef cls = environment.getClass(typeName);
            if (cls != null) return BslValue.ofObject(cls.newInstance());
        }
        return BslValue.defaultForType(typeName);
    }

    private void declareStruct(StructDeclaration decl) {
        // A struct becomes a ClassDef flagged as a struct, with fields only and no base class or
        // methods.
        ClassDef classDef = new ClassDef(decl.getName(), null, true);
        for (VariableDeclaration field : decl.getFields()) {
            classDef.addField(field.getName(), field.getType());
        }
        environment.registerClass(classDef);
    }

    private void declareEnum(EnumDeclaration decl) {
        // Values count up from 0, and an explicit value resets the counter, so A, B = 5, C gives
        // 0, 5 and 6. Explicit values are narrowed to int through toLong. Each constant is defined
        // under its bare name, not qualified by the enum's name.
        int nextValue = 0;
        for (EnumConstant constant : decl.getValues()) {
            if (constant.getValue() != null) {
                nextValue = (int) evaluate(constant.getValue()).toLong();
            }
            environment.defineConstant(constant.getName(), BslValue.ofInt(nextValue));
            nextValue++;
        }
    }
    
    private BslValue invokeFunction(FunctionDef func, BslValue[] args) {
        // A builtin skips scopes, flag handling and write-back; it gets the argument array and the
        // Environment directly.
        if (func.isBuiltIn()) {
            return func.invokeBuiltIn(args, environment);
        }

        // The function scope pushed here holds the parameters. The body block pushes its own scope
        // inside it, so after the body the parameters are still readable for the by-reference
        // write-back below.
        environment.pushScope();
        environment.enterFunction(func.getName());

        // Save the caller's control-flow state so a nested or recursive call
        // does not corrupt it.
        boolean savedReturnFlag = returnFlag;
        BslValue savedReturnValue = returnValue;
        boolean savedBreakFlag = breakFlag;
        boolean savedContinueFlag = continueFlag;
        try {
            // Bind parameters
            List<FunctionDef.FunctionParameter> params = func.getParameters();
            for (int i = 0; i < params.size(); i++) {
                FunctionDef.FunctionParameter param = params.get(i);
                BslValue arg;

                // A missing position uses the parameter's default value if it has one, otherwise
                // the type's default. A null in an argument slot also gets the type default, and
                // arguments beyond the parameter list are ignored.
                if (i < args.length) {
                    arg = args[i];
                    if (arg == null) {
                        arg = BslValue.defaultForType(param.getType());
                    }
                } else if (param.hasDefaultValue()) {
                    // Use default value
                    arg = param.getDefaultValue();
                } else {
                    // Use type-appropriate default
                    arg = BslValue.defaultForType(param.getType());
                }

                // Convert scalars to the declared parameter type; arrays and
                // objects pass through unchanged.
                arg = coerceToType(arg, param.getType());
                // Declare as local variable in function scope
                environment.declareLocal(param.getName(), param.getType(), arg);
            }

            // Reset return state, execute the body, and read the result.
            returnFlag = false;
            // Clearing the flags here gives the body's statements a clean start; the caller's
            // values were saved above and are put back after the body.
            returnValue = BslValue.voidValue();

            if (func.getBody() != null) {
                func.getBody().accept(this);
            }

            // Read before the flags are restored, because restoring puts the caller's returnValue
            // back.
            BslValue result = returnValue;

            // Write back by-reference parameters into the caller's argument
            // slots so the caller observes the out-parameter.
            for (int i = 0; i < params.size() && i < args.length; i++) {
                // Only & parameters that were actually passed are copied back: args[i] is replaced
                // with the variable's final value, and evaluateCall then stores that slot into the
                // caller's variable. A parameter the lookup no longer finds leaves its slot
                // unchanged.
                FunctionDef.FunctionParameter p = params.get(i);
                if (p.isReference()) {
                    try {
                        BslValue updated = environment.getVariable(p.getName());
                        if (updated != null) args[i] = updated;
                    } catch (Exception ignored) { }
                }
            }

            // Restore the caller's control-flow state.
            returnFlag = savedReturnFlag;
            returnValue = savedReturnValue;
            breakFlag = savedBreakFlag;
            continueFlag = savedContinueFlag;
            return result;
        } catch (Exception e) {
            // On any exception the caller's flags are restored before rethrowing, and the finally
            // block still leaves the function and pops its scope, so a handler higher up finds the
            // scopes as they were before the call.
            returnFlag = savedReturnFlag;
            returnValue = savedReturnValue;
            breakFlag = savedBreakFlag;
            continueFlag = savedContinueFlag;
            throw e;
        } finally {
            environment.exitFunction();
            environment.popScope();
        }
    }
    
    private BslValue evaluate(Node node) {
        // A missing node evaluates to the null value instead of throwing. Every visitor result is
        // cast to BslValue here.
        if (node == null) return BslValue.nullValue();
        return (BslValue) node.accept(this);
    }
    
    // ===== Visitor handlers =====
    
    public BslValue execute2(TranslationUnit node) {
        // Reached through visitTranslationUnit; performs the same two-phase run as execute.
        return execute(node);
    }
    
    /**
     * Handles global, local, input, static and const declarations. A normal declaration evaluates
     * its size and initializer every time the statement runs, whereas a static builds its value
     * only on the first call of its function and rebinds it on later calls.
     */
    public BslValue declareVariable(VariableDeclaration node) {
        // Function-static locals persist across every call of their function,
        // so the initializer runs only once. The value is stored in globals
        // under a name mangled with the enclosing function and re-bound into
        // the current scope on each call.
        boolean isStatic = false;
        try {
            List<String> mods = node.getModifiers();
            if (mods != null) isStatic = mods.contains("static");
        } catch (Exception ignored) { }
        if (isStatic) {
            String cf = "";
            try { cf = environment.getCurrentFunction(); } catch (Exception ignored) { }
            // The mangled name includes the function name from the Environment, so statics with
            // the same name in different functions get separate global slots. The function::name
            // entry in staticKeys lets assignTo find that slot through persistStatic.
            String mangled = "__static_" + cf + "_" + node.getName();
            staticKeys.put((cf == null ? "" : cf) + "::" + node.getName(), mangled);
            boolean exists = false;
            try { exists = environment.hasVariable(mangled); } catch (Exception ignored) { }
            BslValue value = null;
            if (exists) {
                try { value = environment.getVariable(mangled); } catch (Exception ignored) { }
            }
            // A missing or null stored value counts as a first call. For arrays an initializer
            // wins over the declared size; without one, the size expression gives that many type
            // defaults, so double buf[3] starts as three default doubles.
            if (value == null) {
                // First call: build the declared value and persist it.
                if (node.isArray()) {
                    int size = 0;
                    if (node.getArraySize() != null) size = (int) evaluate(node.getArraySize()).toLong();
                    if (node.getInitializer() != null) value = evaluate(node.getInitializer());
                    else {
                        BslValue[] init = new BslValue[size];
                        for (int i = 0; i < size; i++) init[i] = BslValue.defaultForType(node.getType());
                        value = BslValue.ofArray(init);
                    }
                } else {
                    value = (node.getInitializer() != null)
                            ? coerceToType(evaluate(node.getInitializer()), node.getType())
                            : defaultValueOf(node.getType());
                }
                // Only the first call writes the global slot. Every call, this one included, then
                // binds the persistent value under the plain name, and later assignments reach
                // both through persistStatic.
                environment.declareGlobal(mangled, node.getType(), value);
            }
            // Bind the static value into this call's scope.
            environment.declareLocal(node.getName(), node.getType(), value);
            return BslValue.voidValue();
        }

        BslValue value;

        // An array initializer is used as is, so its length wins over the declared size. Without
        // an initializer, size elements come from defaultValueOf, which gives class-typed arrays
        // one new instance per element; a missing size expression means an empty array.
        if (node.isArray()) {
            // Array declaration: type name[size]
            int size = 0;
            if (node.getArraySize() != null) {
                size = (int) evaluate(node.getArraySize()).toLong();
            }
            
            if (node.getInitializer() != null) {
                // Initialize with array literal
                value = evaluate(node.getInitializer());
            } else {
                // Create array of specified size with objects or default values
                BslValue[] arr = new BslValue[size];
                for (int i = 0; i < size; i++) {
                    // For class/struct types, create new object instances
                    arr[i] = defaultValueOf(node.getType());
                }
                value = BslValue.ofArray(arr);
            }
        } else if (node.getInitializer() != null) {
            // A scalar initializer is coerced to the declared type, so int x = 2.9 stores the int
            // produced through toLong.
            value = coerceToType(evaluate(node.getInitializer()), node.getType());
        } else {
            value = defaultValueOf(node.getType());
        }
        
        // `input` variables are declared globally; everything else in the
        // current scope.
        if (node.isInput()) {
            // input declarations go to the global scope even when met inside a nested block.
            environment.declareGlobal(node.getName(), node.getType(), value);
        } else {
            environment.declareLocal(node.getName(), node.getType(), value);
        }
        // Record a `const` modifier so assignment to it is rejected.
        try {
            // The const name is recorded after the value is stored, so the declaration itself is
            // never rejected; later assignments through assignTo are.
            List<String> mods = node.getModifiers();
            if (mods != null && mods.contains("const")) constNames.add(constKey(node.getName()));
        } catch (Exception ignored) { }
        return BslValue.voidValue();
    }
    
    /**
     * Declarations met again during a walk are ignored because phase 1 of execute already
     * registered them; the class, struct and enum handlers below do the same.
     */
    public BslValue skipFunctionDecl(FunctionDeclaration node) {
        // Functions already registered in first pass
        return BslValue.voidValue();
    }
    
    public BslValue skipClassDecl(ClassDeclaration node) {
        // Classes already registered in first pass
        return BslValue.voidValue();
    }
    
    public BslValue skipStructDecl(StructDeclaration node) {
        // Structs already registered in first pass
        return BslValue.voidValue();
    }
    
    public BslValue skipEnumDecl(EnumDeclaration node) {
        // Enums already registered in first pass
        return BslValue.voidValue();
    }
    
    public BslValue skipDeclaration(PropertyPragma node) {
        // Property pragmas have no runtime effect
        return BslValue.voidValue();
    }
    
    /**
     * Visiting an include does nothing; the interpreter loads no other file.
     */
    public BslValue skipDirective(IncludeDirective node) {
        // Skip include directives
        return BslValue.voidValue();
    }
    
    /**
     * A macro becomes a registered function when it takes parameters, otherwise a constant.
     */
    public BslValue defineMacro(MacroDefinition node) {
        String name = node.getName();
        String value = node.getDefineValue();

        // A #define with parameters is registered as a function that binds
        // its arguments to the parameter names and evaluates the body.
        if (node.isFunctionLike()) {
            List<String> params = node.getMacroParams();
            Node body = node.getMacroBody();
            // The problem is reported once here but raised only when the macro is called, so a
            // script that never uses the macro still runs.
            if (body == null) {
                // The body could not be parsed: any call to the macro fails.
                System.err.println("BSL: macro " + name
                        + " has a body the parser could not read.");
                environment.registerFunction(FunctionDef.createBuiltIn(
                        name, "double",
                        (a, e) -> { throw new RuntimeException(
                                "BSL HALTED \u2014 macro " + name
                                + " could not be parsed, so its value is unknown."); }));
                return BslValue.voidValue();
            }
            // The parameter names are captured by the lambda. Each call binds them in a new scope
            // in order; a missing argument becomes int 0 and extra arguments are ignored. For
            // example, SQR(x) defined as x*x and called as SQR(3) evaluates x*x in a scope where x
            // is 3.
            final String[] pnames = params.toArray(new String[0]);
            environment.registerFunction(FunctionDef.createBuiltIn(name, "double",
                (a, e) -> {
                    // Bind each parameter to its argument in a fresh scope,
                    // then evaluate the body.
                    environment.pushScope();
                    try {
                        for (int i = 0; i < pnames.length; i++) {
                            BslValue av = (i < a.length) ? a[i] : BslValue.ofInt(0);
                            environment.declareLocal(pnames[i], null, av);
                        }
                        return evaluate(body);
                    } finally {
                        environment.popScope();
                    }
                }));
            // Each function-like macro is logged to stdout with its parameter count.
            System.out.println("BSL: macro " + name + " registered (" + pnames.length + " parameter" + (pnames.length == 1 ? "" : "s") + ")");
            return BslValue.voidValue();
        }

        // Object-like macro: numeric literal, alias of a variable or
        // constant, or else the text itself.
        BslValue macroValue;
        // The text is parsed once, when phase 2 reaches the definition, and the result is stored
        // as a constant.
        try {
            // A value containing a dot parses as a double ("1.5"), a 0x prefix as hexadecimal
            // ("0xFF"), otherwise as a long ("42"). A
            // value like "1e3" fails the long parse and goes to the lookup below.
            if (value != null && !value.isEmpty()) {
                if (value.contains(".")) {
                    macroValue = BslValue.ofDouble(Double.parseDouble(value));
                } else if (value.startsWith("0x") || value.startsWith("0X")) {
                    macroValue = BslValue.ofLong(Long.parseUnsignedLong(value.substring(2), 16));
                } else {
                    macroValue = BslValue.ofLong(Long.parseLong(value));
                }
            } else {
                // An empty or absent value, as in a bare #define FLAG, defines the constant as int
                // 1.
                macroValue = BslValue.ofInt(1);
            }
        } catch (NumberFormatException e) {
            // Text that does not parse is resolved first as a variable and then as a constant, and
            // the value found at this moment is stored, so later changes to the variable are not
            // seen through the macro. A dotted name such as a.b also ends up here because
            // parseDouble throws. Text that names neither a variable nor a constant is kept as a
            // string.
            BslValue resolved = null;
            try { resolved = environment.getVariable(value); } catch (Exception ignored) { }
            if (resolved == null) {
                try { resolved = environment.getConstant(value); } catch (Exception ignored) { }
            }
            macroValue = resolved != null ? resolved : BslValue.ofString(value);
        }
        environment.defineConstant(name, macroValue);
        return BslValue.voidValue();
    }
    
    public BslValue evaluateBlock(BlockStatement node) {
        // An empty or null statement list does nothing and opens no scope.
        if (node.getStatements() == null || node.getStatements().isEmpty()) {
            return BslValue.voidValue();
        }
        
        // Check if this is a variable-declaration-only block (from multi-variable declarations)
        // If all statements are VariableDeclarations, don't create a new scope
        boolean allDeclarations = true;
        for (Node stmt : node.getStatements()) {
            if (!(stmt instanceof VariableDeclaration)) {
                allDeclarations = false;
                break;
            }
        }
        
        // A block made only of declarations, such as the one produced for int a, b;, runs in the
        // enclosing scope so the names stay visible after it. Any other block gets its own scope,
        // popped in finally even when a statement throws. Both variants stop at the first
        // statement that sets return, break or continue and leave the flag for the enclosing
        // construct.
        if (allDeclarations) {
            // Execute directly without new scope - declarations go into current scope
            for (Node stmt : node.getStatements()) {
                if (stmt == null) continue;
                stmt.accept(this);
                if (returnFlag || breakFlag || continueFlag) break;
            }
            return BslValue.voidValue();
        } else {
            // Regular block - use new scope
            environment.pushScope();
            try {
                for (Node stmt : node.getStatements()) {
                    if (stmt == null) continue;
                    stmt.accept(this);
                    if (returnFlag || breakFlag || continueFlag) break;
                }
            } finally {
                environment.popScope();
            }
            return BslValue.voidValue();
        }
    }
    
    public BslValue evaluateExpressionStatement(ExpressionStatement node) {
        // The expression's value is returned to the visitor, but blocks discard it.
        return evaluate(node.getExpression());
    }
    
    public BslValue runIf(IfStatement node) {
        // The condition is evaluated once and converted with toBool; either branch may be absent.
        BslValue cond = evaluate(node.getCondition());
        if (cond.toBool()) {
            if (node.getThenBranch() != null) {
                node.getThenBranch().accept(this);
            }
        } else {
            if (node.getElseBranch() != null) {
                node.getElseBranch().accept(this);
            }
        }
        return BslValue.voidValue();
    }
    
    public BslValue runFor(ForStatement node) {
        // The scope pushed here holds variables from the initializer, so for (int i = 0; ...)
        // leaves no i behind after the loop.
        environment.pushScope();
        try {
            if (node.getInitializer() != null) {
                node.getInitializer().accept(this);
            }
            
            // A null condition loops until break or return. After each body run, return leaves its
            // flag set and exits so the enclosing blocks and function see it. Break is cleared
            // here so only this loop stops. Continue is cleared before the update, so the counter
            // still advances.
            while (node.getCondition() == null || evaluate(node.getCondition()).toBool()) {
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
                
                if (node.getUpdate() != null) {
                    evaluate(node.getUpdate());
                }
            }
        } finally {
            environment.popScope();
        }
        return BslValue.voidValue();
    }
    
    public BslValue runWhile(WhileStatement node) {
        // No scope is pushed here; the body block supplies one when it holds more than
        // declarations. Flags are handled as in runFor.
        while (evaluate(node.getCondition()).toBool()) {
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
        return BslValue.voidValue();
    }
    
    public BslValue runDoWhile(DoWhileStatement node) {
        // The body runs once before the condition is first checked. Break and return exit without
        // evaluating the condition, while continue goes on to it.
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
        } while (evaluate(node.getCondition()).toBool());
        return BslValue.voidValue();
    }
    
    public BslValue runSwitch(SwitchStatement node) {
        // The switch expression is evaluated once and compared with equalTo against each case
        // value in order.
        BslValue switchVal = evaluate(node.getExpression());
        boolean matched = false;
        
        for (CaseClause caseClause : node.getCases()) {
            // Once a case matches, later case values are no longer evaluated, and every following
            // clause runs until break, continue or return.
            if (!matched && !caseClause.isDefault()) {
                BslValue caseVal = evaluate(caseClause.getValue());
                if (switchVal.equalTo(caseVal).toBool()) {
                    matched = true;
                }
            }
            
            // A default clause takes part where it stands in the list: when reached it runs and
            // then falls through to every later clause. With cases 1, 2 and default and a value of
            // 2, case 2 runs and then default runs unless case 2 ends with break. Break is
            // consumed here, while return and continue stay set for the enclosing function or
            // loop.
            if (matched || caseClause.isDefault()) {
                matched = true;
                for (Node stmt : caseClause.getStatements()) {
                    stmt.accept(this);
                    if (returnFlag || breakFlag || continueFlag) break;
                }
                if (breakFlag) {
                    breakFlag = false;
                    break;
                }
                if (returnFlag || continueFlag) break;
            }
        }
        return BslValue.voidValue();
    }
    
    public BslValue runReturn(ReturnStatement node) {
        // A return without a value yields void.
        if (node.getValue() != null) {
            returnValue = evaluate(node.getValue());
        } else {
            returnValue = BslValue.voidValue();
        }
        returnFlag = true;
        // The value is also handed back as the visitor result, but callers read it from
        // returnValue once returnFlag has stopped execution.
        return returnValue;
    }
    
    public BslValue runBreak(BreakStatement node) {
        // Only sets the flag; the enclosing block stops, and the nearest loop or switch clears it.
        breakFlag = true;
        return BslValue.voidValue();
    }
    
    public BslValue runContinue(ContinueStatement node) {
        continueFlag = true;
        return BslValue.voidValue();
    }
    
    public BslValue evaluateBinary(BinaryExpression node) {
        String op = node.getOperator();
        
        // Handle logical operators with short-circuit evaluation
        if (op.equals("&&")) {
            // && and || yield bools and evaluate the right side only when needed, so a call on the
            // right does not run when the left already decides the result.
            BslValue left = evaluate(node.getLeft());
            if (!left.toBool()) {
                return BslValue.ofBool(false); // Short-circuit: left is false
            }
            BslValue right = evaluate(node.getRight());
            return BslValue.ofBool(right.toBool());
        }
        
        if (op.equals("||")) {
            BslValue left = evaluate(node.getLeft());
            if (left.toBool()) {
                return BslValue.ofBool(true); // Short-circuit: left is true
            }
            BslValue right = evaluate(node.getRight());
            return BslValue.ofBool(right.toBool());
        }
        
        // Handle other operators normally
        BslValue left = evaluate(node.getLeft());
        // For every other operator both sides are evaluated, left first; a null from either side
        // is replaced by int 0.
        BslValue right = evaluate(node.getRight());
        
        // Ensure never null
        if (left == null) left = BslValue.ofInt(0);
        if (right == null) right = BslValue.ofInt(0);
        
        // Arithmetic, comparison and bitwise behaviour, including how int and double operands
        // combine, lives in BslValue. An operator not listed throws.
        switch (op) {
            case "+": return left.add(right);
            case "-": return left.subtract(right);
            case "*": return left.multiply(right);
            case "/": return left.divide(right);
            case "%": return left.modulo(right);
            case "==": return left.equalTo(right);
            case "!=": return left.notEqualTo(right);
            case "<": return left.lessThan(right);
            case ">": return left.greaterThan(right);
            case "<=": return left.lessOrEqual(right);
            case ">=": return left.greaterOrEqual(right);
            case "&": return left.bitAnd(right);     // Bitwise AND
            case "|": return left.bitOr(right);      // Bitwise OR
            case "^": return left.bitXor(right);     // Bitwise XOR
            case "<<": return left.shiftLeft(right);  // Left shift
            case ">>": return left.shiftRight(right); // Right shift
            default: throw new RuntimeException("Unknown binary operator: " + op);
        }
    }
    
    public BslValue evaluateUnary(UnaryExpression node) {
        String op = node.getOperator();
        boolean isPrefix = node.isPrefix();
        
        // Prefix forms return the new value. ++ and -- store it through assignTo, so they work on
        // variables, array elements and object fields alike.
        if (isPrefix) {
            switch (op) {
                case "-":
                    return evaluate(node.getOperand()).negate();
                case "!":
                    return evaluate(node.getOperand()).logicalNot();
                case "~":
                    return evaluate(node.getOperand()).bitNot();
                case "++":
                    BslValue incVal = evaluate(node.getOperand()).add(BslValue.ofInt(1));
                    assignTo(node.getOperand(), incVal);
                    return incVal;
                case "--":
                    BslValue decVal = evaluate(node.getOperand()).subtract(BslValue.ofInt(1));
                    assignTo(node.getOperand(), decVal);
                    return decVal;
                default:
                    throw new RuntimeException("Unknown unary operator: " + op);
            }
        } else {
            // Postfix forms read the old value, store the old value plus or minus one, and return
            // the old value: with i = 5, i++ yields 5 and leaves i at 6.
            switch (op) {
                case "++":
                    BslValue beforeInc = evaluate(node.getOperand());
                    BslValue afterInc = beforeInc.add(BslValue.ofInt(1));
                    assignTo(node.getOperand(), afterInc);
                    return beforeInc;
                case "--":
                    BslValue beforeDec = evaluate(node.getOperand());
                    BslValue afterDec = beforeDec.subtract(BslValue.ofInt(1));
                    assignTo(node.getOperand(), afterDec);
                    return beforeDec;
                default:
                    throw new RuntimeException("Unknown unary operator: " + op);
            }
        }
    }
    
    public BslValue evaluateTernary(ConditionalExpression node) {
        // Only the chosen branch is evaluated.
        BslValue cond = evaluate(node.getCondition());
        return cond.toBool() ? 
            evaluate(node.getTrueExpr()) : 
            evaluate(node.getFalseExpr());
    }
    
    public BslValue evaluateAssign(AssignmentExpression node) {
        // The right side is evaluated before the target is read.
        BslValue value = evaluate(node.getValue());
        
        String op = node.getOperator();
        // For an array element, the array and index are evaluated once and reused for the store.
        BslValue elemObj = null;
        int elemIdx = 0;
        // If a cached target turns out not to be an array, it is dropped, and the read and store
        // go through evaluate and assignTo instead. With a[2] holding 10, a[2] -= 3 reads 10,
        // computes 7 and stores it at index 2 with setAt.
        if (!op.equals("=")) {
            // Compound assignment: x += y becomes x = x + y
            if (node.getTarget() instanceof ArrayAccess) {
                ArrayAccess access = (ArrayAccess) node.getTarget();
                elemObj = evaluate(access.getObject());
                elemIdx = (int) evaluate(access.getIndex()).toLong();
                if (elemObj != null && !elemObj.isArray()) elemObj = null;
            }
            BslValue current = elemObj != null ? elemObj.getAt(elemIdx) : evaluate(node.getTarget());
            // An operator missing from this list leaves value as the right-hand side, so the
            // assignment acts like =.
            switch (op) {
                case "+=": value = current.add(value); break;
                case "-=": value = current.subtract(value); break;
                case "*=": value = current.multiply(value); break;
                case "/=": value = current.divide(value); break;
                case "%=": value = current.modulo(value); break;
                case "&=": value = current.bitAnd(value); break;
                case "|=": value = current.bitOr(value); break;
                case "^=": value = current.bitXor(value); break;
                case "<<=": value = current.shiftLeft(value); break;
                case ">>=": value = current.shiftRight(value); break;
            }
        }
        
        if (elemObj != null) {
            elemObj.setAt(elemIdx, value);
        } else {
            assignTo(node.getTarget(), value);
        }
        // The assigned value is the expression's result, so a = b = 3 leaves both at 3.
        return value;
    }
    
    private void assignTo(Node target, BslValue value) {
        // Identifiers are checked against const names recorded for the current function and under
        // the <global> key before writing. setVariable then updates the existing binding, and
        // persistStatic mirrors the value into a static local's global slot.
        if (target instanceof Identifier) {
            String name = ((Identifier) target).getName();
            if (constNames.contains(constKey(name)) || constNames.contains("<global>::" + name)) {
                throw new RuntimeException("Cannot assign to const variable '" + name + "'");
            }
            environment.setVariable(name, value);
            // A function-static local's scope binding dies on return; write
            // the new value back to its persistent slot.
            persistStatic(name, value);
        } else if (target instanceof ArrayAccess) {
            ArrayAccess access = (ArrayAccess) target;
            BslValue obj = evaluate(access.getObject());
            int index = (int) evaluate(access.getIndex()).toLong();
            
            // DEBUG: Check if assigning to b1 array
            if (access.getObject() instanceof Identifier) {
                String arrName = ((Identifier) access.getObject()).getName();
                if (arrName.equals("b1")) {
                    b1WriteCount++;
                    if (index == 0 || index == 300 || index == 610 || b1WriteCount <= 3) {
                        System.out.println("   🔬 " + arrName + "[" + index + "] = " + 
                            value.toDouble() + " | arr.size=" + (obj.isArray() ? obj.toArray().length : -1) + " writeCount=" + b1WriteCount);
                    }
                }
            }
            
            obj.setAt(index, value);
        } else if (target instanceof MemberAccess) {
            MemberAccess member = (MemberAccess) target;
            BslValue obj = evaluate(member.getObject());
            // Assigning to a member of a non-object is skipped without error, while reading one
            // throws in evaluateMember.
            if (obj.isObject()) {
                obj.toObject().setField(member.getMember(), value);
            }
        }
    }
    
    /**
     * The method of this name on the class or, walking up by base class name, the first of its
     * bases that has one; null when none has it.
     */
    private FunctionDef methodOf(ClassDef cls, String name) {
        // Each step resolves the base class by name through the Environment, so a base that was
        // never registered ends the search. A class's own method wins over its base's because the
        // class is checked first.
        for (; cls != null; cls = (cls.getBaseClassName() != null) ? environment.getClass(cls.getBaseClassName()) : null) {
            FunctionDef m = cls.getMethod(name);
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Resolves a call in this order: the function registered under the name; inside a method, a
     * method of the class of this or its bases; for obj.f(...), a method in obj's class chain, or
     * failing any function, ClassName_f; and last the BuiltinFunctions library. After the call,
     * variables passed by name are updated from the argument array.
     */
    public BslValue evaluateCall(CallExpression node) {
        String funcName;
        BslValue callReceiver = null;

        if (node.getCallee() instanceof Identifier) {
            funcName = ((Identifier) node.getCallee()).getName();
        } else if (node.getCallee() instanceof MemberAccess) {
            // Method call: evaluate the receiver so the method can be
            // resolved against its class and run with it as `this`.
            MemberAccess memAccess = (MemberAccess) node.getCallee();
            callReceiver = evaluate(memAccess.getObject());
            funcName = memAccess.getMember();
        } else {
            throw new RuntimeException("Invalid function call target");
        }
        
        // Evaluate arguments
        BslValue[] args = new BslValue[node.getArguments().size()];
        // argNames keeps the variable name of each argument written as a bare identifier and null
        // otherwise, so write-back can reach plain variables only, never elements or fields.
        String[] argNames = new String[node.getArguments().size()];
        for (int i = 0; i < args.length; i++) {
            BslValue argVal = evaluate(node.getArguments().get(i));
            // Arguments are evaluated left to right, and a null result becomes int 0.
            args[i] = argVal != null ? argVal : BslValue.ofInt(0);
            // Track variable names for reference parameters
            if (node.getArguments().get(i) instanceof Identifier) {
                argNames[i] = ((Identifier) node.getArguments().get(i)).getName();
            }
        }
        
        // Special handling for SetIndexBuffer: append the buffer variable's
        // name as an extra argument
        if (funcName.equals("SetIndexBuffer") && args.length >= 2 && node.getArguments().size() >= 2) {
            // For SetIndexBuffer(i, buf), the builtin gets the buffer's variable name as one extra
            // string argument after the regular ones, so it can rebind that variable itself. A
            // buffer written as anything other than an identifier gets no name.
            Node bufferArg = node.getArguments().get(1);
            if (bufferArg instanceof Identifier) {
                String varName = ((Identifier) bufferArg).getName();
                BslValue[] newArgs = new BslValue[args.length + 1];
                System.arraycopy(args, 0, newArgs, 0, args.length);
                newArgs[args.length] = BslValue.ofString(varName);
                args = newArgs;
            }
        }
        
        FunctionDef func = environment.getFunction(funcName);
        boolean isMethod = false;
        // A plain call inside a method reaches the method of that name on the class of `this` or
        // its bases, before a global function or another class's method of the same name.
        BslValue self = callReceiver == null && environment.hasVariable("this") ? environment.getVariable("this") : null;
        // Only a plain call with this in scope takes this path. When the class chain has the name,
        // that method replaces the global function, but isMethod stays false, so it runs through
        // invokeFunction without a new this binding.
        if (self != null && self.isObject()) {
            FunctionDef m = methodOf(self.toObject().getClassDefinition(), funcName);
            if (m != null) func = m;
        }

        // Method dispatch: search the receiver's class and its base classes,
        // then fall back to a global ClassName_method function.
        if (callReceiver != null && callReceiver.isObject()) {
            // For an object receiver, a method found in its class chain replaces any global
            // function and marks the call as a method. ClassName_funcName, such as Point_Move for
            // p.Move(...) on a Point, is tried only when neither a method nor a global function
            // was found.
            FunctionDef m = methodOf(callReceiver.toObject().getClassDefinition(), funcName);
            if (m != null) { func = m; isMethod = true; }
            if (func == null) {
                String cn = callReceiver.toObject().getClassName();
                if (cn != null) func = environment.getFunction(cn + "_" + funcName);
            }
        }
        if (func == null) {
            // The name is recorded as missing before the library fallback, so names served by
            // BuiltinFunctions also appear in getMissingFunctions. Arguments go to the library as
            // raw Java values, and its result is wrapped by toValue.
            recordMissingFunction(funcName);
            List<Object> raw = new ArrayList<>();
            for (BslValue a : args) raw.add(a == null ? null : a.getRawValue());
            Object r = BuiltinFunctions.callBuiltin(funcName, raw);
            if (r != BuiltinFunctions.UNSUPPORTED) {
                return toValue(r);
            }
            // Stop instead of continuing on a value that was never calculated.
            String message = "BSL HALTED \u2014 unresolved function: " + funcName + "()\n  " + funcName + "() "
                    + (BuiltinCatalog.isBuiltin(funcName)
                    ? "is a standard script function that this platform does not implement yet"
                    : "is not defined anywhere \u2014 check the spelling, or an #include that was not merged")
                    + ".\n  Execution stopped instead of continuing on a default value,\n  because trading on a value that was never calculated is worse\n  than not trading at all.";
            // Halts with a RuntimeException instead of returning a default value; the message says
            // whether BuiltinCatalog lists the name as a standard builtin.
            System.err.println("\u274c " + message);
            throw new RuntimeException(message);
        }
        // Prepend the receiver for a ClassName_method fallback; a class method gets it as `this`.
        if (callReceiver != null && !isMethod) {
            // A receiver present on a call that did not resolve to a class method, whether through
            // ClassName_method or a global function of that name, is inserted as the first
            // argument, so p.Move(3) on a global Move calls Move(p, 3).
            BslValue[] withThis = new BslValue[args.length + 1];
            withThis[0] = callReceiver;
            System.arraycopy(args, 0, withThis, 1, args.length);
            args = withThis;
        }

        // Shallow copy of the slots before the call; afterwards, a slot holding a different object
        // than the one passed marks an argument the callee replaced.
        BslValue[] passed = args.clone();
        BslValue returnVal = isMethod ? invokeMethod(func, args, callReceiver) : invokeFunction(func, args);
        
        // After function call, update reference parameters from modified args.
        // For a ClassName_method fallback call the receiver sits at args[0] and parameter 0,
        // so caller argument i is parameter i + 1 with its written-back value at args[i + 1],
        // while its caller-side variable name stays at argNames[i]. A class method gets the receiver as `this` instead.
        int paramOffset = (callReceiver != null && !isMethod) ? 1 : 0; // args carry the receiver at 0
        if (func.isBuiltIn()) {
            // For builtin functions, write back any argument variable whose
            // value was replaced
            for (int i = 0; i + paramOffset < args.length && i < argNames.length; i++) {
                // Builtins carry no reference markers, so every identifier argument is considered.
                // A value is written back only when the variable is still found in the caller and
                // the builtin replaced the slot.
                if (argNames[i] != null && args[i + paramOffset] != null) {
                    BslValue currentVal = null;
                    try {
                        currentVal = environment.getVariable(argNames[i]);
                    } catch (Exception e) {
                        // Variable not found
                    }
                    
                    // Compared by identity with what was passed: only a slot the builtin replaced
                    // with a different value object is written back, so in-place element changes
                    // and a variable the builtin rebound itself (SetIndexBuffer) are left alone.
                    if (currentVal != null && args[i + paramOffset] != passed[i + paramOffset]) {
                        environment.setVariable(argNames[i], args[i + paramOffset]);
                    }
                }
            }
        } else {
            // For user functions, only update reference parameters (with & in signature)
            List<FunctionDef.FunctionParameter> params = func.getParameters();
            // With the fallback Point_Move(Point p, double &dx) called as p.Move(d), args is [p,
            // d]. At i = 0, parameter 1 is a reference, so the value written back into args[1] is
            // stored in the caller's variable d. Arguments that are not bare identifiers are
            // skipped.
            for (int i = 0; i + paramOffset < params.size() && i + paramOffset < args.length; i++) {
                if (params.get(i + paramOffset).isReference() && i < argNames.length && argNames[i] != null) {
                    // Update variable in caller's scope
                    BslValue modifiedVal = args[i + paramOffset];
                    if (modifiedVal != null) {
                        environment.setVariable(argNames[i], modifiedVal);
                    }
                }
            }
        }
        
        return returnVal;
    }
    
    /**
     * Runs a class method with the receiver bound as `this` and its fields visible by name, as the
     * constructor is run in evaluateNew; fields the body assigns are written back to the object.
     */
    private BslValue invokeMethod(FunctionDef func, BslValue[] args, BslValue receiver) {
        // this and each field are declared in a scope pushed around the call, so the body can read
        // fields by bare name; invokeFunction pushes the parameter scope inside this one.
        BslObject obj = receiver.toObject();
        environment.pushScope();
        try {
            environment.declareLocal("this", obj.getClassName(), receiver);
            for (Map.Entry<String, BslValue> field : obj.getFields().entrySet()) {
                environment.declareLocal(field.getKey(), null, field.getValue());
            }
            BslValue result = invokeFunction(func, args);
            // After the call, every field is read again by name from the environment and stored
            // back on the object, so assigning a field name in the body changes the object. The
            // loop walks a copy of the field names.
            for (String name : new ArrayList<>(obj.getFields().keySet())) {
                obj.setField(name, environment.getVariable(name));
            }
            return result;
        } finally {
            // The scope is popped even when the method throws, so this and the field bindings do
            // not stay visible to the caller.
            environment.popScope();
        }
    }

    public BslValue evaluateMember(MemberAccess node) {
        // Reading a member of anything but an object throws.
        BslValue obj = evaluate(node.getObject());
        if (obj.isObject()) {
            return obj.toObject().getField(node.getMember());
        }
        throw new RuntimeException("Cannot access member of non-object");
    }
    
    public BslValue evaluateIndex(ArrayAccess node) {
        // The order is an array element, then a character of a string, then a call of the function
        // named by the identifier with the index as its only argument, else the null value. A
        // string index outside 0..length-1 falls through to the function check, so "abc"[5] yields
        // null.
        BslValue obj = evaluate(node.getObject());
        BslValue idxVal = evaluate(node.getIndex());
        int idx = (int) idxVal.toLong();
        
        // If it's an array, index into it
        if (obj.isArray()) {
            return obj.getAt(idx);
        }
        
        // If it's a string, index into it (charAt)
        if (obj.isString()) {
            String str = obj.toStr();
            if (idx >= 0 && idx < str.length()) {
                return BslValue.ofChar(str.charAt(idx));
            }
        }
        
        // An identifier that names a function is called with the index as
        // its only argument
        if (node.getObject() instanceof Identifier) {
            String funcName = ((Identifier) node.getObject()).getName();
            FunctionDef func = environment.getFunction(funcName);
            if (func != null) {
                // Any exception from that call propagates to the caller.
                return invokeFunction(func, new BslValue[]{idxVal});
            }
        }
        
        return BslValue.nullValue();
    }
    
    public BslValue evaluateIdentifier(Identifier node) {
        // Lookup goes variable, then constant, then a builtin function called with no arguments,
        // so a builtin name used bare acts as a parameterless call; user-defined functions are not
        // called this way. A name matching nothing evaluates to int 0 instead of throwing, and
        // errors during lookup count as not found.
        String name = node.getName();
        
        // Check variables
        BslValue val;
        try {
            val = environment.hasVariable(name) ? environment.getVariable(name) : null;
        } catch (Exception e) {
            val = null;
        }
        if (val != null) return val;
        
        // Check constants
        try {
            val = environment.getConstant(name);
        } catch (Exception e) {
            val = null;
        }
        if (val != null) return val;
        
        // Check functions (parameterless function call)
        try {
            FunctionDef func = environment.getFunction(name);
            if (func != null && func.isBuiltIn()) {
                return func.invokeBuiltIn(new BslValue[0], environment);
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // If not found, return a zero value instead of throwing an exception
        return BslValue.ofInt(0);
    }
    
    public BslValue evaluateLiteral(Literal node) {
        final Object value = node.getValue();
        final Literal.LiteralType type = node.getLiteralType();
        // INTEGER literals keep a Long as a long and narrow any other Number to int. COLOR and
        // DATETIME literals stay as their source text in a string value, and an unknown type
        // yields null.
        switch (type) {
            case INTEGER:
                if (value instanceof Long) {
                    return BslValue.ofLong((Long) value);
                } else {
                    return BslValue.ofInt(((Number) value).intValue());
                }
            case DOUBLE:
                return BslValue.ofDouble((Double) value);
            case STRING:
                return BslValue.ofString((String) value);
            case CHAR:
                return BslValue.ofChar((Character) value);
            case BOOLEAN:
                return BslValue.ofBool((Boolean) value);
            case COLOR:
                return BslValue.ofString((String) value);
            case DATETIME:
                return BslValue.ofString((String) value);
            case NULL:
                return BslValue.nullValue();
            default:
                return BslValue.nullValue();
        }
    }
    
    public BslValue evaluateArrayLiteral(ArrayLiteral node) {
        // Elements are evaluated in order, so side effects in an initializer list happen left to
        // right.
        BslValue[] elements = new BslValue[node.getElements().size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = evaluate(node.getElements().get(i));
        }
        return BslValue.ofArray(elements);
    }
    
    public BslValue evaluateNew(NewExpression node) {
        // An unknown class name throws before any object is created.
        ClassDef classDef = environment.getClass(node.getClassName());
        if (classDef == null) {
            throw new RuntimeException("Undefined class: " + node.getClassName());
        }
        
        BslObject obj = classDef.newInstance();
        
        // Call constructor if exists
        FunctionDef ctor = classDef.getMethod(node.getClassName());
        // The constructor is the method stored under the class's own name, so a base class's
        // constructor, kept under the base's name, is not run. Constructor arguments are evaluated
        // only when a constructor exists, and its return value is discarded.
        if (ctor != null) {
            BslValue[] args = new BslValue[node.getArguments().size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = evaluate(node.getArguments().get(i));
            }
            
            // this and the fields are bound in a scope around the call, so the constructor body can
            // reach the new object.
            invokeMethod(ctor, args, BslValue.ofObject(obj));
        }
        
        return BslValue.ofObject(obj);
    }
    
    public BslValue evaluateCast(CastExpression node) {
        // The conversion rules belong to BslValue.castTo.
        BslValue val = evaluate(node.getExpression());
        return val.castTo(node.getTargetType());
    }
    
    public BslValue evaluateSizeof(SizeofExpression node) {
        // A type operand gives fixed byte counts by type name, compared case-insensitively; any
        // other type, strings and classes included, gives 8.
        if (node.getTypeName() != null) {
            // Return approximate size for types
            switch (node.getTypeName().toLowerCase()) {
                case "char": case "uchar": case "bool": return BslValue.ofInt(1);
                case "short": case "ushort": return BslValue.ofInt(2);
                case "int": case "uint": case "float": case "color": return BslValue.ofInt(4);
                case "long": case "ulong": case "double": case "datetime": return BslValue.ofInt(8);
                default: return BslValue.ofInt(8); // Default for objects/strings
            }
        } else {
            // For expressions, approximate size
            BslValue val = evaluate(node.getExpression());
            // For an expression, an array reports its element count rather than bytes, so sizeof
            // on a five-element array gives 5; any other value gives 8.
            if (val.isArray()) {
                return BslValue.ofInt(val.size());
            }
            return BslValue.ofInt(8); // Default
        }
    }
    
    /**
     * These three helpers wrap host arrays element by element as double, long or int values inside
     * one BslValue array for runOnCalculate.
     */
    private BslValue toValues(double[] input) {
        BslValue[] result = new BslValue[input.length];
        for (int i = 0; i < input.length; i++) result[i] = BslValue.ofDouble(input[i]);
        return BslValue.ofArray(result);
    }

    private BslValue toValues(long[] input) {
        BslValue[] result = new BslValue[input.length];
        for (int i = 0; i < input.length; i++) result[i] = BslValue.ofLong(input[i]);
        return BslValue.ofArray(result);
    }

    private BslValue toValues(int[] input) {
        BslValue[] result = new BslValue[input.length];
        for (int i = 0; i < input.length; i++) result[i] = BslValue.ofInt(input[i]);
        return BslValue.ofArray(result);
    }

    /**
     * Each visit method forwards to one handler above; evaluate casts the Object result back to
     * BslValue.
     */
    @Override public Object visitSizeofExpression(SizeofExpression node) { return evaluateSizeof(node); }
    @Override public Object visitCastExpression(CastExpression node) { return evaluateCast(node); }
    @Override public Object visitNewExpression(NewExpression node) { return evaluateNew(node); }
    @Override public Object visitArrayLiteral(ArrayLiteral node) { return evaluateArrayLiteral(node); }
    @Override public Object visitLiteral(Literal node) { return evaluateLiteral(node); }
    @Override public Object visitIdentifier(Identifier node) { return evaluateIdentifier(node); }
    @Override public Object visitArrayAccess(ArrayAccess node) { return evaluateIndex(node); }
    @Override public Object visitMemberAccess(MemberAccess node) { return evaluateMember(node); }
    @Override public Object visitCallExpression(CallExpression node) { return evaluateCall(node); }
    @Override public Object visitAssignmentExpression(AssignmentExpression node) { return evaluateAssign(node); }
    @Override public Object visitConditionalExpression(ConditionalExpression node) { return evaluateTernary(node); }
    @Override public Object visitUnaryExpression(UnaryExpression node) { return evaluateUnary(node); }
    @Override public Object visitBinaryExpression(BinaryExpression node) { return evaluateBinary(node); }
    @Override public Object visitMacroDefinition(MacroDefinition node) { return defineMacro(node); }
    @Override public Object visitIncludeDirective(IncludeDirective node) { return skipDirective(node); }
    @Override public Object visitPropertyPragma(PropertyPragma node) { return skipDeclaration(node); }
    @Override public Object visitExpressionStatement(ExpressionStatement node) { return evaluateExpressionStatement(node); }
    @Override public Object visitBlockStatement(BlockStatement node) { return evaluateBlock(node); }
    @Override public Object visitIfStatement(IfStatement node) { return runIf(node); }
    @Override public Object visitForStatement(ForStatement node) { return runFor(node); }
    @Override public Object visitWhileStatement(WhileStatement node) { return runWhile(node); }
    @Override public Object visitDoWhileStatement(DoWhileStatement node) { return runDoWhile(node); }
    @Override public Object visitSwitchStatement(SwitchStatement node) { return runSwitch(node); }
    @Override public Object visitReturnStatement(ReturnStatement node) { return runReturn(node); }
    @Override public Object visitBreakStatement(BreakStatement node) { return runBreak(node); }
    @Override public Object visitContinueStatement(ContinueStatement node) { return runContinue(node); }
    @Override public Object visitEnumDeclaration(EnumDeclaration node) { return skipEnumDecl(node); }
    @Override public Object visitStructDeclaration(StructDeclaration node) { return skipStructDecl(node); }
    @Override public Object visitClassDeclaration(ClassDeclaration node) { return skipClassDecl(node); }
    @Override public Object visitFunctionDeclaration(FunctionDeclaration node) { return skipFunctionDecl(node); }
    @Override public Object visitVariableDeclaration(VariableDeclaration node) { return declareVariable(node); }
    /**
     * Visiting a TranslationUnit runs both phases of execute again.
     */
    @Override public Object visitTranslationUnit(TranslationUnit node) { return execute2(node); }
}
