/*
 * Evaluates the script language's named builtins on loosely typed argument lists and returns a
 * boxed Java value, or the UNSUPPORTED sentinel when the name is unknown. callBuiltin dispatches
 * on the name in a single switch. Each case reads its arguments through num, strArg or dateArg,
 * which turn missing, null or unparsable arguments into 0.0, "" or null instead of throwing.
 * isSupported reuses callBuiltin as a probe, so every case must tolerate an empty argument list.
 * The shared RND generator is the only state kept between calls.
 */
package com.zalronix.bsl.ast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class BuiltinFunctions {

    private BuiltinFunctions() {}

    /** Sentinel: the name is not a builtin handled here. */
    public static final Object UNSUPPORTED = new Object();

    /**
     * A null name yields UNSUPPORTED, and a null list is treated as empty, so the cases below
     * always see a non-null list. The boxed result type depends on the case: MathRound gives a
     * Double, StringLen an Integer and StringToInteger a Long.
     */
    public static Object callBuiltin(String name, List<Object> args0) {
        if (name == null) return UNSUPPORTED;
        List<Object> args = args0 == null ? Collections.<Object>emptyList() : args0;
        switch (name) {
            // ---- math ----
            case "MathAbs": case "fabs": return Math.abs(num(args, 0));
            case "MathCeil": case "ceil": return Math.ceil(num(args, 0));
            case "MathFloor": case "floor": return Math.floor(num(args, 0));
            case "MathSqrt": case "sqrt": return Math.sqrt(num(args, 0));
            case "MathExp": case "exp": return Math.exp(num(args, 0));
            case "MathSin": case "sin": return Math.sin(num(args, 0));
            case "MathCos": case "cos": return Math.cos(num(args, 0));
            case "MathTan": case "tan": return Math.tan(num(args, 0));
            case "MathArcsin": case "asin": return Math.asin(num(args, 0));
            case "MathArccos": case "acos": return Math.acos(num(args, 0));
            case "MathArctan": case "atan": return Math.atan(num(args, 0));
            case "MathArctan2": return Math.atan2(num(args, 0), num(args, 1));
            case "MathSinh": return Math.sinh(num(args, 0));
            case "MathCosh": return Math.cosh(num(args, 0));
            case "MathTanh": return Math.tanh(num(args, 0));
            // Computed as ln(x + sqrt(x*x + 1)); for example, x = 0 gives ln(1) = 0.
            case "MathArcsinh": { double x = num(args, 0); return Math.log(x + Math.sqrt(x * x + 1)); }
            // For x below 1 the square root's argument is negative, so the result is NaN; x = 1
            // gives ln(1) = 0.
            case "MathArccosh": { double x = num(args, 0); return Math.log(x + Math.sqrt(x * x - 1)); }
            case "MathArctanh": {
                // x = 1 divides by zero and yields +Infinity. For x = 2 the quotient is 3 / -1 =
                // -3, and its log is NaN.
                double x = num(args, 0); return 0.5 * Math.log((1 + x) / (1 - x));
            }
            case "MathExpm1": return Math.expm1(num(args, 0));
            case "MathLog1p": return Math.log1p(num(args, 0));
            case "MathLog": case "log": return Math.log(num(args, 0));
            case "MathLog10": case "log10": return Math.log10(num(args, 0));
            case "MathPow": case "pow": return Math.pow(num(args, 0), num(args, 1));
            case "MathMax": return Math.max(num(args, 0), num(args, 1));
            case "MathMin": return Math.min(num(args, 0), num(args, 1));
            case "MathMod": case "fmod": {
                // A zero divisor returns 0.0 rather than the NaN Java's % would give. Otherwise
                // the result keeps the dividend's sign, e.g. -7 % 3 = -1.0.
                double d = num(args, 1);
                return d == 0 ? 0.0 : num(args, 0) % d;
            }
            // Math.round rounds halves toward positive infinity, so 2.5 gives 3.0 and -2.5 gives
            // -2.0, returned as a double.
            case "MathRound": case "round": return (double) Math.round(num(args, 0));
            // Returns an Integer from 0 to 32767 inclusive, drawn from the shared RND.
            case "MathRand": return RND.nextInt(32768);
            // The seed is truncated to a long, so 3.9 seeds with 3. Reseeding with the same value
            // makes later MathRand results repeat.
            case "MathSrand": RND.setSeed((long) num(args, 0)); return 0;
            case "MathIsValidNumber": {
                double x = num(args, 0); return !Double.isNaN(x) && !Double.isInfinite(x);
            }
            case "NormalizeDouble": {
                // The digit count is clamped to 0..15, so 20 becomes 15 and -1 becomes 0.
                int digits = (int) num(args, 1);
                if (digits < 0) digits = 0;
                if (digits > 15) digits = 15;
                double value = num(args, 0);
                // BigDecimal cannot hold NaN or infinities, so these are returned unchanged.
                if (Double.isNaN(value) || Double.isInfinite(value)) return value;
                // Going through Double.toString uses the shortest decimal form. With two digits,
                // 1.005 therefore becomes 1.01, whereas the exact binary value of 1.005 lies
                // slightly below it and would round to 1.00.
                return new BigDecimal(Double.toString(value))
                        .setScale(digits, RoundingMode.HALF_UP).doubleValue();
            }
            // ---- strings ----
            case "StringLen": return strArg(args, 0).length();
            // Java's \s matches only ASCII whitespace by default, so other space characters are
            // kept.
            case "StringTrimLeft": return strArg(args, 0).replaceAll("^\\s+", "");
            case "StringTrimRight": return strArg(args, 0).replaceAll("\\s+$", "");
            case "StringToUpper": return strArg(args, 0).toUpperCase();
            case "StringToLower": return strArg(args, 0).toLowerCase();
            case "StringFind": {
                String s = strArg(args, 0);
                String key = strArg(args, 1);
                // The optional start defaults to 0 and negative values clamp to 0. A start past
                // the end returns -1. For example, ("abcabc", "c", 3) returns 5.
                int start = args.size() > 2 ? (int) num(args, 2) : 0;
                if (start < 0) start = 0;
                if (start > s.length()) return -1;
                return s.indexOf(key, start);
            }
            case "StringSubstr": {
                String s = strArg(args, 0);
                int start = (int) num(args, 1);
                // An out-of-range start gives "" instead of throwing. A missing, negative or
                // overlong length takes the rest of the string, e.g. ("hello", 1, 10) gives
                // "ello".
                if (start < 0 || start >= s.length()) return "";
                int len = args.size() > 2 ? (int) num(args, 2) : -1;
                if (len < 0 || start + len > s.length()) return s.substring(start);
                return s.substring(start, start + len);
            }
            case "StringReplace": {
                String s = strArg(args, 0);
                String key = strArg(args, 1);
                String rep = strArg(args, 2);
                // An empty key returns the input unchanged; String.replace with an empty target
                // would insert rep between every character.
                if (key.isEmpty()) return s;
                return s.replace(key, rep);
            }
            case "StringConcatenate": {
                StringBuilder sb = new StringBuilder();
                // str renders whole doubles without a fraction, so 3.0 appends "3".
                for (int i = 0; i < args.size(); i++) sb.append(str(args.get(i)));
                return sb.toString();
            }
            case "StringGetCharacter":
            case "StringGetChar": {
                String s = strArg(args, 0);
                int i = (int) num(args, 1);
                // An out-of-range index returns 0; otherwise the result is the UTF-16 code unit as
                // an Integer.
                return (i < 0 || i >= s.length()) ? 0 : (int) s.charAt(i);
            }
            case "StringSetCharacter":
            case "StringSetChar": {
                String s = strArg(args, 0);
                int i = (int) num(args, 1);
                // An index equal to the length appends, growing the string by one; larger or
                // negative indexes return it unchanged. The code value is truncated to a 16-bit
                // char.
                if (i < 0 || i > s.length()) return s;
                char c = (char) (int) num(args, 2);
                StringBuilder sb = new StringBuilder(s);
                if (i == s.length()) sb.append(c); else sb.setCharAt(i, c);
                return sb.toString();
            }
            case "StringCompare": {
                // compareTo is case-sensitive over UTF-16 code units; the result is normalized to
                // -1, 0 or 1.
                int c = strArg(args, 0).compareTo(strArg(args, 1));
                return Integer.compare(c, 0);
            }
            case "StringFill": {
                // Only the first argument's length is used; the result is a new string of that
                // many copies of the given character, e.g. "abc" yields three copies.
                int len = strArg(args, 0).length();
                char c = (char) (int) num(args, 1);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) sb.append(c);
                return sb.toString();
            }
            case "StringInit": {
                // A length of zero or less yields ""; the fill character defaults to a space.
                int len = (int) num(args, 0);
                char fill = args.size() > 1 ? (char) (int) num(args, 1) : ' ';
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) sb.append(fill);
                return sb.toString();
            }
            case "StringBufferLen": return strArg(args, 0).length();
            // Always succeeds without doing anything.
            case "StringReserve": return true;

            // ---- conversions ----
            case "DoubleToString":
            case "DoubleToStr": {
                // Digits default to 4 and are clamped to 0..16. Locale.ROOT keeps a dot as the
                // separator, so (3.14159, 2) gives "3.14".
                int digits = args.size() > 1 ? (int) num(args, 1) : 4;
                if (digits < 0) digits = 0;
                if (digits > 16) digits = 16;
                return String.format(Locale.ROOT, "%." + digits + "f", num(args, 0));
            }
            case "IntegerToString": {
                // Truncates toward zero, so 7.9 prints as "7". Without a width argument, no
                // padding is applied.
                long v = (long) num(args, 0);
                if (args.size() < 2) return String.valueOf(v);
                int len = (int) num(args, 1);
                // The pad is the first character of the third argument, or a space when it is
                // missing or empty. It is inserted on the left until the width is reached, so (5,
                // 3, "0") gives "005".
                char pad = args.size() > 2 && !strArg(args, 2).isEmpty() ? strArg(args, 2).charAt(0) : ' ';
                StringBuilder sb = new StringBuilder(String.valueOf(v));
                while (sb.length() < len) sb.insert(0, pad);
                return sb.toString();
            }
            case "StringToDouble": case "StrToDouble": {
                // Unparsable text yields 0.0, so a parse failure looks the same as a literal zero.
                try { return Double.parseDouble(strArg(args, 0).trim()); }
                catch (Exception e) { return 0.0; }
            }
            case "StringToInteger": case "StrToInteger": {
                // Long.parseLong rejects a fractional part, so "3.5" gives 0L rather than 3.
                try { return Long.parseLong(strArg(args, 0).trim()); }
                catch (Exception e) { return 0L; }
            }
            case "CharToString": case "CharToStr":
                return String.valueOf((char) (int) num(args, 0));
            case "ShortToString":
                return String.valueOf((char) (int) num(args, 0));
            case "StringFormat": case "PrintFormat": {
                String fmt = strArg(args, 0);
                // Everything after the format string becomes the argument array, which is empty
                // when only the format is given.
                Object[] rest = new Object[Math.max(0, args.size() - 1)];
                for (int i = 1; i < args.size(); i++) rest[i - 1] = args.get(i);
                String out = formatArgs(fmt, rest);
                // PrintFormat writes the text to standard output with a prefix and returns 0;
                // StringFormat returns the text itself.
                if (name.equals("PrintFormat")) {
                    System.out.println("[BSL] " + out);
                    return 0;
                }
                return out;
            }

            // ---- time ----
            case "PeriodSeconds": {
                // Multiplies the argument by 60, so 15 gives 900; a missing argument gives 0.
                int p = args.size() > 0 ? (int) num(args, 0) : 0;
                return p * 60;
            }
            case "TimeToString":
            case "TimeToStr": {
                // Numbers are taken as epoch seconds in UTC. A missing argument, a non-date, or a
                // non-positive number yields "".
                LocalDateTime dt = dateArg(args, 0);
                if (dt == null) return "";
                return dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"));
            }
            case "StringToTime": case "StrToTime": {
                // Slashes become dots so that slash-separated input matches the dotted patterns.
                String t = strArg(args, 0).trim().replace('/', '.');
                String[] pats = {"yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM.dd",
                        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
                // Patterns are tried in order and the first successful parse wins, read as UTC
                // epoch seconds. If no pattern fits the whole string, the result is 0L.
                for (String p : pats) {
                    try {
                        // Date-only patterns go through LocalDate, because LocalDateTime.parse
                        // fails without time fields; the value is taken at midnight.
                        if (p.contains("HH")) {
                            LocalDateTime dt = LocalDateTime.parse(t,
                                    DateTimeFormatter.ofPattern(p));
                            return dt.toEpochSecond(ZoneOffset.UTC);
                        } else {
                            return LocalDate.parse(t, DateTimeFormatter.ofPattern(p))
                                    .atStartOfDay().toEpochSecond(ZoneOffset.UTC);
                        }
                    } catch (Exception ignored) {}
                }
                return 0L;
            }

            // ---- time/system ----
            case "GetTickCount": return (int) (System.currentTimeMillis() & 0x7fffffff);
            case "GetTickCount64": return System.currentTimeMillis();
            // nanoTime has an arbitrary origin, so only differences between two readings are
            // meaningful.
            case "GetMicrosecondCount": return System.nanoTime() / 1000;
            case "DebugBreak": return 0;
            case "ZeroMemory": return 0;

            default:
                return UNSUPPORTED;
        }
    }

    /** True if the name is implemented here. */
    public static boolean isSupported(String name) {
        // Names whose case has a side effect (MathSrand, MathRand, PrintFormat) are answered
        // directly; any other name is probed by running its builtin with empty arguments.
        if ("MathSrand".equals(name) || "MathRand".equals(name) || "PrintFormat".equals(name)) return true;
        Object r = callBuiltin(name, Collections.emptyList());
        return r != UNSUPPORTED;
    }

    /**
     * Shared by MathRand and MathSrand across all calls; it is seeded by the runtime until
     * MathSrand is called.
     */
    private static final Random RND = new Random();

    // -------------------------------------------------------------------
    // argument helpers
    // -------------------------------------------------------------------

    private static Object arg(List<Object> args, int i) {
        // A negative or out-of-range index yields null, which num, strArg and dateArg turn into
        // their defaults.
        return (args == null || i < 0 || i >= args.size()) ? null : args.get(i);
    }

    /**
     * Numbers are widened, booleans map to 1/0, and anything else is trimmed and parsed. For
     * example, " 2.5 " gives 2.5, while "abc" or null gives 0.0.
     */
    private static double num(List<Object> args, int i) {
        Object v = arg(args, i);
        if (v == null) return 0.0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1.0 : 0.0;
        try { return Double.parseDouble(v.toString().trim()); }
        catch (Exception e) { return 0.0; }
    }

    private static String strArg(List<Object> args, int idx) {
        return str(arg(args, idx));
    }

    /**
     * Whole finite doubles print without a fraction, so 5.0 becomes "5". NaN fails the floor
     * comparison and stays "NaN"; other types use toString.
     */
    private static String str(Object v) {
        if (v == null) return "";
        if (v instanceof Double) {
            double d = (Double) v;
            if (d == Math.floor(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        }
        return v.toString();
    }

    private static LocalDateTime dateArg(List<Object> args, int idx) {
        Object v = arg(args, idx);
        if (v == null) return null;
        if (v instanceof LocalDateTime) return (LocalDateTime) v;
        if (v instanceof Number) {
            // Non-positive seconds count as no date, so epoch 0 yields null.
            long sec = ((Number) v).longValue();
            if (sec <= 0) return null;
            return LocalDateTime.ofEpochSecond(sec, 0, ZoneOffset.UTC);
        }
        return null;
    }

    /**
     * Formats with String.format, treating %d and %i as %s and passing integral
     * numbers as longs. If formatting fails, the arguments are appended to the
     * format string, separated by spaces.
     */
    private static String formatArgs(String fmt, Object[] args) {
        try {
            // Integral numbers become Long so that %s prints "5" rather than "5.0". For example,
            // 5.0 becomes 5L, while 2.5 stays a Double.
            Object[] coerced = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object v = args[i];
                if (v instanceof Number) {
                    double d = ((Number) v).doubleValue();
                    coerced[i] = (d == Math.floor(d) && !Double.isInfinite(d))
                            ? (Object) (long) d : (Object) d;
                } else {
                    coerced[i] = v;
                }
            }
            // The replacement is purely textual, so "%%d" also becomes "%%s". A conversion
            // mismatch retries with whole numbers as BigDecimal, and any other formatting
            // exception falls back to appending the arguments.
            String f = fmt.replace("%d", "%s").replace("%i", "%s");
            try { return String.format(f, coerced); }
            catch (IllegalFormatConversionException c) {
                // %f rejects a Long, and BigDecimal is accepted by both %s and %f, so "%.2f" with
                // 3 prints "3.00" on retry. If the retry also throws, the outer catch applies.
                for (int i = 0; i < coerced.length; i++) {
                    if (coerced[i] instanceof Long) coerced[i] = BigDecimal.valueOf((Long) coerced[i]);
                }
                return String.format(f, coerced);
            }
        } catch (Exception e) {
            // For example, an unknown conversion such as "%q" with argument 1.0 returns "%q 1".
            StringBuilder out = new StringBuilder(fmt);
            for (Object o : args) out.append(' ').append(str(o));
            return out.toString();
        }
    }
}
