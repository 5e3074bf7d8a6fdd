/*
 * Wraps each interpreter value in a fixed type tag plus a boxed Java payload, with factories to
 * build values and to* methods that coerce any tag into the one an operation needs. When a value
 * cannot be converted, the to* methods fall back to a default result rather than throwing. The
 * arithmetic, comparison, logical and bitwise operators pick the result type from both operands'
 * tags, widening from INT to LONG to DOUBLE, and addition gives STRING priority. Array values hold
 * a BslValue[] that getAt and setAt read and write in place, optionally reversed through the
 * per-instance asSeries flag. castTo and defaultForType map largely the same type names onto tags.
 */
package com.zalronix.bsl.runtime;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

/**
 * BSL Value representation for the interpreter runtime.
 * Represents dynamic values that can be: bool, int, double, string, datetime, color, object, array
 */
public class BslValue {
    public enum ValueType {
        VOID, BOOL, CHAR, INT, LONG, DOUBLE, STRING, DATETIME, COLOR, ARRAY, OBJECT, NULL
    }

    private final ValueType type;
    private final Object value; // Boolean, Character, Integer, Long, Double, String, LocalDateTime, Integer(color), BslValue[] (array), BslObject, or null

    // =================================================================
    // Factory constructors
    // =================================================================

    private BslValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * VOID and NULL both carry a null payload but differ in toStr, which gives empty text for VOID
     * and NULL for NULL.
     */
    public static BslValue voidValue() { return new BslValue(ValueType.VOID, null); }
    public static BslValue nullValue() { return new BslValue(ValueType.NULL, null); }

    public static BslValue ofBool(boolean v) { return new BslValue(ValueType.BOOL, v); }
    public static BslValue ofChar(char v) { return new BslValue(ValueType.CHAR, v); }
    public static BslValue ofInt(int v) { return new BslValue(ValueType.INT, v); }
    public static BslValue ofLong(long v) { return new BslValue(ValueType.LONG, v); }
    public static BslValue ofDouble(double v) { return new BslValue(ValueType.DOUBLE, v); }
    public static BslValue ofString(String v) { return new BslValue(ValueType.STRING, v); }
    public static BslValue ofDatetime(LocalDateTime v) { return new BslValue(ValueType.DATETIME, v); }
    public static BslValue ofColor(int v) { return new BslValue(ValueType.COLOR, v); }
    public static BslValue ofArray(BslValue[] v) { return new BslValue(ValueType.ARRAY, v); }
    public static BslValue ofObject(BslObject v) { return new BslValue(ValueType.OBJECT, v); }

    // =================================================================
    // Type checks
    // =================================================================

    public ValueType getType() { return type; }
    public boolean isVoid() { return type == ValueType.VOID; }
    public boolean isNull() { return type == ValueType.NULL; }
    public boolean isBool() { return type == ValueType.BOOL; }
    public boolean isChar() { return type == ValueType.CHAR; }
    public boolean isInt() { return type == ValueType.INT; }
    public boolean isLong() { return type == ValueType.LONG; }
    public boolean isDouble() { return type == ValueType.DOUBLE; }
    public boolean isString() { return type == ValueType.STRING; }
    public boolean isDatetime() { return type == ValueType.DATETIME; }
    public boolean isColor() { return type == ValueType.COLOR; }
    public boolean isArray() { return type == ValueType.ARRAY; }
    public boolean isObject() { return type == ValueType.OBJECT; }
    /**
     * CHAR counts as numeric because every numeric conversion reads it as its UTF-16 code, so 'A'
     * gives 65.
     */
    public boolean isNumeric() { return isInt() || isLong() || isDouble() || isChar(); }

    // =================================================================
    // Conversions
    // =================================================================

    public boolean toBool() {
        if (isBool()) return (Boolean) value;
        if (isInt()) return (int) value != 0;
        if (isLong()) return (long) value != 0;
        if (isDouble()) return (double) value != 0.0;
        if (isString()) return !((String) value).isEmpty();
        if (isNull()) return false;
        return value != null;
    }

    /**
     * INT is narrowed to its low 16 bits, so 65 gives 'A' and 65601 also gives 'A'. A string
     * yields its first character, and any other tag yields '\0'.
     */
    public char toChar() {
        if (isChar()) return (char) value;
        if (isInt()) return (char) (int) value;
        if (isString()) { String s = (String) value; return s.isEmpty() ? '\0' : s.charAt(0); }
        return '\0';
    }

    /**
     * DOUBLE truncates toward zero (2.9 gives 2, -2.9 gives -2) and LONG keeps its low 32 bits. A
     * string must be a plain integer, so "3.5" parses to 0.
     */
    public int toInt() {
        if (isInt()) return (int) value;
        if (isLong()) return (int) (long) value;
        if (isDouble()) return (int) (double) value;
        if (isChar()) return (int) (char) value;
        if (isBool()) return (boolean) value ? 1 : 0;
        if (isString()) {
            try { return Integer.parseInt((String) value); }
            catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    /**
     * Unlike toInt, this also reads COLOR as its packed int and DATETIME as epoch seconds in UTC,
     * so midnight at the epoch gives 0 and one hour later gives 3600.
     */
    public long toLong() {
        if (isLong()) return (long) value;
        if (isInt()) return (long) (int) value;
        if (isDouble()) return (long) (double) value;
        if (isChar()) return (long) (char) value;
        if (isBool()) return (boolean) value ? 1L : 0L;
        if (isColor()) return (long) (int) value;
        if (isString()) {
            try { return Long.parseLong((String) value); }
            catch (NumberFormatException e) { return 0L; }
        }
        if (isDatetime()) return ((LocalDateTime) value).toEpochSecond(ZoneOffset.UTC);
        return 0L;
    }

    /**
     * Strings go through Double.parseDouble, so "1e3" gives 1000.0. An unparsable string, COLOR,
     * DATETIME and the remaining tags give 0.0.
     */
    public double toDouble() {
        if (isDouble()) return (double) value;
        if (isInt()) return (double) (int) value;
        if (isLong()) return (double) (long) value;
        if (isChar()) return (double) (char) value;
        if (isBool()) return (boolean) value ? 1.0 : 0.0;
        if (isString()) {
            try { return Double.parseDouble((String) value); }
            catch (NumberFormatException e) { return 0.0; }
        }
        return 0.0;
    }

    /**
     * Arrays render recursively as a brace list, so elements 1, "a" and NULL give {1, a, NULL}.
     * Other tags use String.valueOf of the payload, so an OBJECT prints through
     * BslObject.toString.
     */
    public String toStr() {
        if (isString()) return (String) value;
        if (isNull()) return "NULL";
        if (isVoid()) return "";
        if (isArray()) {
            BslValue[] arr = (BslValue[]) value;
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(arr[i].toStr());
            }
            sb.append("}");
            return sb.toString();
        }
        return String.valueOf(value);
    }

    /**
     * LONG is read as epoch seconds in UTC, the inverse of toLong. An unparsable string or any
     * other tag, INT included, falls back to the current local time, so the result depends on when
     * it runs.
     */
    public LocalDateTime toDatetime() {
        if (isDatetime()) return (LocalDateTime) value;
        if (isLong()) return LocalDateTime.ofEpochSecond((long) value, 0, ZoneOffset.UTC);
        if (isString()) {
            // LocalDateTime.parse accepts only the ISO local form, with a T between the date and
            // the time.
            try { return LocalDateTime.parse((String) value); }
            catch (Exception e) { return LocalDateTime.now(); }
        }
        return LocalDateTime.now();
    }

    /**
     * A string is read as comma-separated red, green and blue parts packed as 0xRRGGBB, so "255,
     * 128, 0" gives 16744448. Fewer than three parts or a non-integer part gives 0, and any parts
     * after the third are ignored.
     */
    public int toColor() {
        if (isColor()) return (int) value;
        if (isInt()) return (int) value;
        if (isLong()) return (int) (long) value;
        if (isString()) {
            String s = (String) value;
            // Parse r,g,b
            String[] parts = s.split(",");
            if (parts.length >= 3) {
                try {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    return (r << 16) | (g << 8) | b;
                } catch (NumberFormatException e) { return 0; }
            }
        }
        return 0;
    }

    public BslValue[] toArray() {
        // Returns the backing array itself, so writes through it change this value; a non-array
        // gets a new empty array.
        if (isArray()) return (BslValue[]) value;
        return new BslValue[0];
    }

    public BslObject toObject() {
        // Non-object tags give Java null, unlike getAt and BslObject.getField, which return a NULL
        // BslValue.
        if (isObject()) return (BslObject) value;
        return null;
    }

    public Object getRawValue() { return value; }

    // =================================================================
    // Array access
    // =================================================================

    public int size() {
        // For AsSeries arrays, return the logical size (no reverse needed)
        if (!isArray()) return 0;
        return ((BslValue[]) value).length;
    }

    /** Whether this array is in AsSeries mode (index 0 = most recent). */
    private boolean asSeries = false;

    /**
     * The flag belongs to the wrapper, not the array, so two wrappers around one array can index
     * it in opposite directions. A new wrapper from ofArray always starts with the flag off.
     */
    public boolean isAsSeries() { return asSeries; }
    public void setAsSeries(boolean enabled) { this.asSeries = enabled; }

    /**
     * Convert a logical array index to physical index.
     * AsSeries mode: index 0 = last element (most recent data).
     * Default mode: index 0 = first element (oldest data).
     */
    private int toSeriesIndex(int logicalIndex, int arrayLength) {
        // With five elements in AsSeries mode, logical 0 maps to physical 4 and logical 4 maps to
        // 0. Logical 5 maps to -1, which the callers' bounds check rejects.
        if (!asSeries) return logicalIndex;
        return arrayLength - 1 - logicalIndex;
    }

    public BslValue getAt(int index) {
        if (!isArray()) return nullValue();
        BslValue[] arr = (BslValue[]) value;
        int physical = toSeriesIndex(index, arr.length);
        // Negative or out-of-range indexes and non-array values return NULL instead of throwing.
        if (physical >= 0 && physical < arr.length) return arr[physical];
        return nullValue();
    }

    public void setAt(int index, BslValue val) {
        if (!isArray()) return;
        BslValue[] arr = (BslValue[]) value;
        int physical = toSeriesIndex(index, arr.length);
        // Writes outside the bounds are dropped, because the array never grows.
        if (physical >= 0 && physical < arr.length) arr[physical] = val;
    }

    // =================================================================
    // Operations
    // =================================================================

    public BslValue add(BslValue other) {
        // STRING on either side wins, so "a" + 1 gives "a1" and 1 + "a" gives "1a"; a NULL operand
        // joins as the text NULL.
        if (isString() || other.isString()) {
            return ofString(toStr() + other.toStr());
        }
        // Otherwise any DOUBLE gives DOUBLE and then any LONG gives LONG. The rest, including
        // BOOL, CHAR and NULL, compute as INT, where Java overflow wraps, so 2147483647 + 1 gives
        // -2147483648.
        if (isDouble() || other.isDouble()) {
            return ofDouble(toDouble() + other.toDouble());
        }
        if (isLong() || other.isLong()) {
            return ofLong(toLong() + other.toLong());
        }
        return ofInt(toInt() + other.toInt());
    }

    public BslValue subtract(BslValue other) {
        if (isDouble() || other.isDouble()) {
            return ofDouble(toDouble() - other.toDouble());
        }
        if (isLong() || other.isLong()) {
            return ofLong(toLong() - other.toLong());
        }
        return ofInt(toInt() - other.toInt());
    }

    public BslValue multiply(BslValue other) {
        if (isDouble() || other.isDouble()) {
            return ofDouble(toDouble() * other.toDouble());
        }
        if (isLong() || other.isLong()) {
            return ofLong(toLong() * other.toLong());
        }
        return ofInt(toInt() * other.toInt());
    }

    public BslValue divide(BslValue other) {
        // The zero check uses the double form, so 5 / 0 and 5 / 0.0 both throw. For integers, 7 /
        // 2 yields 3 and -7 / 2 yields -3, because long division truncates toward zero.
        double divisor = other.toDouble();
        if (divisor == 0) throw new ArithmeticException("Division by zero");
        if (isDouble() || other.isDouble()) {
            return ofDouble(toDouble() / divisor);
        }
        // Integer division always yields a long
        return ofLong(toLong() / other.toLong());
    }

    public BslValue modulo(BslValue other) {
        // Each branch checks the divisor in the same type its remainder uses. Java's % takes the
        // dividend's sign, so -7 % 3 gives -1 and 7 % -3 gives 1.
        if (isDouble() || other.isDouble()) {
            double divisor = other.toDouble();
            if (divisor == 0) throw new ArithmeticException("Modulo by zero");
            return ofDouble(toDouble() % divisor);
        }
        if (isLong() || other.isLong()) {
            long longDivisor = other.toLong();
            if (longDivisor == 0) throw new ArithmeticException("Modulo by zero");
            return ofLong(toLong() % longDivisor);
        }
        int divisor = other.toInt();
        if (divisor == 0) throw new ArithmeticException("Modulo by zero");
        // Without LONG or DOUBLE operands the result is INT.
        return ofInt(toInt() % divisor);
    }

    public BslValue negate() {
        if (isDouble()) return ofDouble(-toDouble());
        if (isLong()) return ofLong(-toLong());
        // Anything other than DOUBLE or LONG negates as INT through toInt, so STRING "5" gives INT
        // -5.
        return ofInt(-toInt());
    }

    // Comparison
    public BslValue equalTo(BslValue other) {
        // Strings compare by content only when both sides are strings. STRING "1" against INT 1
        // falls through to the long branch and compares 1 with 1.
        if (isString() && other.isString()) {
            return ofBool(toStr().equals(other.toStr()));
        }
        if (isArray() || other.isArray() || isObject() || other.isObject()) {
            // Arrays and objects compare by reference; elsewhere NULL compares as 0.
            return ofBool(value == other.value);
        }
        if (isDouble() || other.isDouble()) {
            // Doubles within 1e-10 count as equal, so 0.1 + 0.2 equals 0.3. The tolerance is
            // absolute, not scaled to the magnitude of the operands.
            return ofBool(Math.abs(toDouble() - other.toDouble()) < 1e-10);
        }
        // The remaining tags compare as longs, so BOOL true equals INT 1 and a DATETIME equals its
        // epoch-second count.
        return ofBool(toLong() == other.toLong());
    }

    public BslValue notEqualTo(BslValue other) {
        return ofBool(!equalTo(other).toBool());
    }

    public BslValue lessThan(BslValue other) {
        // Only two strings compare lexically; a string against a number compares numerically, with
        // an unparsable string read as 0.
        if (isString() && other.isString()) {
            return ofBool(toStr().compareTo(other.toStr()) < 0);
        }
        if (isDouble() || other.isDouble()) {
            return ofBool(toDouble() < other.toDouble());
        }
        return ofBool(toLong() < other.toLong());
    }

    public BslValue lessOrEqual(BslValue other) {
        if (isString() && other.isString()) {
            return ofBool(toStr().compareTo(other.toStr()) <= 0);
        }
        if (isDouble() || other.isDouble()) {
            return ofBool(toDouble() <= other.toDouble());
        }
        return ofBool(toLong() <= other.toLong());
    }

    public BslValue greaterThan(BslValue other) {
        // Swapping the operands keeps each type rule of lessThan unchanged for a > b, including
        // the string-only lexical case.
        return other.lessThan(this);
    }

    public BslValue greaterOrEqual(BslValue other) {
        return other.lessOrEqual(this);
    }

    // Logical
    public BslValue logicalAnd(BslValue other) {
        // Both operands arrive already evaluated, so && here only skips the second toBool call and
        // never skips evaluating an expression.
        return ofBool(toBool() && other.toBool());
    }

    public BslValue logicalOr(BslValue other) {
        return ofBool(toBool() || other.toBool());
    }

    public BslValue logicalNot() {
        return ofBool(!toBool());
    }

    // Bitwise
    public BslValue bitAnd(BslValue other) { return ofLong(toLong() & other.toLong()); }
    public BslValue bitOr(BslValue other) { return ofLong(toLong() | other.toLong()); }
    public BslValue bitXor(BslValue other) { return ofLong(toLong() ^ other.toLong()); }
    public BslValue bitNot() { return ofLong(~toLong()); }
    /**
     * Bitwise results are LONG for every tag. Java masks a long shift count to its low six bits,
     * so 1 << 65 gives 2, and >> keeps the sign.
     */
    public BslValue shiftLeft(BslValue other) { return ofLong(toLong() << other.toInt()); }
    public BslValue shiftRight(BslValue other) { return ofLong(toLong() >> other.toInt()); }

    // Cast
    public BslValue castTo(String typeName) {
        // Short and unsigned names map onto the signed INT or LONG tags without range clamping, so
        // casting 70000 to short stays 70000. An unrecognised name returns this same instance.
        switch (typeName.toLowerCase()) {
            case "bool": return ofBool(toBool());
            case "char": case "uchar": return ofChar(toChar());
            case "short": case "ushort": case "int": case "uint": return ofInt(toInt());
            case "long": case "ulong": return ofLong(toLong());
            case "float": case "double": return ofDouble(toDouble());
            case "string": return ofString(toStr());
            case "datetime": return ofDatetime(toDatetime());
            case "color": return ofColor(toColor());
            default: return this;
        }
    }

    @Override
    public String toString() {
        // Adds the tag to toStr's text, so INT 5 gives BSLValue[INT: 5].
        return String.format("BSLValue[%s: %s]", type, toStr());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BslValue)) return false;
        BslValue other = (BslValue) obj;
        // Uses the script-level equalTo, so INT 1 equals DOUBLE 1.0 and STRING "1" equals INT 1,
        // while arrays and objects still need the same instance.
        return equalTo(other).toBool();
    }

    @Override
    public int hashCode() {
        // VOID and NULL have null payloads, so both hash to 0.
        if (value == null) return 0;
        // Arrays hash by element content. Under equalTo, equal arrays are the same instance, so
        // they also share this hash.
        if (isArray()) return Arrays.hashCode((BslValue[]) value);
        // Scalars hash by their whole-number value, as equals compares them across types, so
        // INT 1 and DOUBLE 1.0 share a hash.
        if (!isString() && !isObject()) return Long.hashCode(toLong());
        return value.hashCode();
    }

    // =================================================================
    // Default values for types
    // =================================================================

    public static BslValue defaultForType(String typeName) {
        // BslObject uses this to give declared fields their starting values. A datetime field
        // starts at the epoch, which toLong reads as 0, and any unrecognised name, such as a
        // struct type, starts as NULL.
        switch (typeName.toLowerCase()) {
            case "bool": return ofBool(false);
            case "char": case "uchar": return ofChar('\0');
            case "short": case "ushort": case "int": case "uint": return ofInt(0);
            case "long": case "ulong": return ofLong(0L);
            case "float": case "double": return ofDouble(0.0);
            case "string": return ofString("");
            case "datetime": return ofDatetime(LocalDateTime.of(1970, 1, 1, 0, 0));
            case "color": return ofColor(0);
            case "void": return voidValue();
            default: return nullValue();
        }
    }
}
