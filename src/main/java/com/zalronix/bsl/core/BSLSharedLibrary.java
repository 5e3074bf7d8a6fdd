/*
 * Maps a function name and a loosely typed argument list to a Java implementation of math, string,
 * formatting and time helpers, returning a boxed result or the NOT_HANDLED sentinel. Arguments are
 * read through the d, i, s and time helpers, which turn missing, null or unparsable entries into
 * 0.0, 0, "" or null instead of throwing, so most cases still yield a value with no arguments.
 * handles relies on this by probing call with an empty list. The only shared state is the Random
 * behind MathRand and MathSrand; StringFormat and PrintFormat go through safeFormat, which uses
 * floatArgs.
 */
package com.zalronix.bsl.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a deterministic set of library functions: math, string utils,
 * formatting and time conversions.
 *
 * Convention: {@link #call} returns {@link #NOT_HANDLED} for any name it does not
 * implement, signalling the caller to fall back to its own implementation.
 */
public final class BSLSharedLibrary {
    /**
     * Only static members exist, so the constructor is private and the class is never
     * instantiated.
     */
    private BSLSharedLibrary() {}

    /** Sentinel meaning "not a shared-library function" — caller should use its own value. */
    public static final Object NOT_HANDLED = new Object();

    /** Returns the computed value, or {@link #NOT_HANDLED} if this layer doesn't own the name. */
    public static Object call(String name, List<Object> args) {
        // A switch on a null String throws NullPointerException, so null is answered with the
        // sentinel first.
        if (name == null) return NOT_HANDLED;
        // A null list counts as empty; n is used to decide whether optional trailing arguments
        // were passed.
        int n = (args == null) ? 0 : args.size();
        switch (name) {
            // ── MathLib / <cmath> ──
            case "MathAbs":     case "fabs":    return Math.abs(d(args, 0));
            case "MathCeil":    case "ceil":    return Math.ceil(d(args, 0));
            case "MathFloor":   case "floor":   return Math.floor(d(args, 0));
            case "MathSqrt":    case "sqrt":    return Math.sqrt(d(args, 0));
            case "MathExp":     case "exp":     return Math.exp(d(args, 0));
            case "MathSin":     case "sin":     return Math.sin(d(args, 0));
            case "MathCos":     case "cos":     return Math.cos(d(args, 0));
            case "MathTan":     case "tan":     return Math.tan(d(args, 0));
            case "MathArcsin":  case "asin":    return Math.asin(d(args, 0));
            case "MathArccos":  case "acos":    return Math.acos(d(args, 0));
            case "MathArctan":  case "atan":    return Math.atan(d(args, 0));
            case "MathArctan2": return Math.atan2(d(args, 0), d(args, 1));
            case "MathSinh":    return Math.sinh(d(args, 0));
            case "MathCosh":    return Math.cosh(d(args, 0));
            case "MathTanh":    return Math.tanh(d(args, 0));
            // Inverse hyperbolic sine via ln(x + sqrt(x²+1)); for x = 0 this gives ln(1) = 0.
            case "MathArcsinh": { double x = d(args,0); return Math.log(x + Math.sqrt(x*x + 1)); }
            // For x below 1 the square root is of a negative number, so the result is NaN; x = 1
            // gives ln(1) = 0.
            case "MathArccosh": { double x = d(args,0); return Math.log(x + Math.sqrt(x*x - 1)); }
            // x = 0.5 gives 0.5·ln(3) ≈ 0.549; x = 1 divides by zero, and the log of Infinity
            // yields Infinity.
            case "MathArctanh": { double x = d(args,0); return 0.5 * Math.log((1 + x) / (1 - x)); }
            case "MathExpm1":   return Math.expm1(d(args, 0));
            case "MathLog1p":   return Math.log1p(d(args, 0));
            case "MathLog":     case "log": return Math.log(d(args, 0));
            case "MathLog10":   case "log10": return Math.log10(d(args, 0));
            case "MathPow":     case "pow": return Math.pow(d(args, 0), d(args, 1));
            case "MathMax":     return Math.max(d(args, 0), d(args, 1));
            case "MathMin":     return Math.min(d(args, 0), d(args, 1));
            // A zero divisor returns 0.0 instead of the NaN that Java's % would produce; 7 mod 3
            // gives 1.0.
            case "MathMod":     case "fmod":    { double b = d(args,1); return b == 0 ? 0.0 : d(args,0) % b; }
            // Math.round rounds halves upward, so 2.5 becomes 3.0 and -2.5 becomes -2.0.
            case "MathRound":   case "round":   return (double) Math.round(d(args, 0));
            // Yields 0..32767 from the shared generator.
            case "MathRand":    return RANDOM.nextInt(32768);
            // The seed is the argument truncated to long; it changes every later MathRand result
            // in the process.
            case "MathSrand":   RANDOM.setSeed((long) d(args, 0)); return 0;
            case "MathIsValidNumber": { double x = d(args,0); return !(Double.isNaN(x) || Double.isInfinite(x)); }
            case "NormalizeDouble": {
                int digits = i(args, 1);
                if (digits < 0) digits = 0;
                if (digits > 15) digits = 15;
                double value = d(args, 0);
                // BigDecimal cannot hold NaN or Infinity, so these are returned unchanged before
                // conversion.
                if (Double.isNaN(value) || Double.isInfinite(value)) return value;
                // Going through Double.toString uses the shortest decimal form: 1.005 becomes
                // "1.005" and rounds to 1.01 at two digits, whereas the exact binary value would
                // round to 1.0.
                return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
            }

            // ── StringLib ──
            case "StringLen":   return s(args, 0).length();
            // The regex strips only leading whitespace; the right-hand variant below strips only
            // trailing whitespace.
            case "StringTrimLeft":  return s(args, 0).replaceAll("^\\s+", "");
            case "StringTrimRight": return s(args, 0).replaceAll("\\s+$", "");
            case "StringToUpper": return s(args, 0).toUpperCase();
            case "StringToLower": return s(args, 0).toLowerCase();
            case "StringFind": {
                String text = s(args, 0), sub = s(args, 1);
                int start = (n > 2) ? i(args, 2) : 0;
                if (start < 0) start = 0;
                // A negative start is clamped to 0 and a start past the end yields -1; indexOf
                // also returns -1 when the substring is absent.
                if (start > text.length()) return -1;
                return text.indexOf(sub, start);
            }
            case "StringSubstr": {
                String text = s(args, 0);
                int start = i(args, 1);
                // An out-of-range start gives "" rather than an exception.
                if (start < 0 || start >= text.length()) return "";
                int len = (n > 2) ? i(args, 2) : -1;
                // A missing, negative or overlong length takes the rest: ("abcdef", 2, 10) gives
                // "cdef", while ("abcdef", 2, 3) gives "cde".
                if (len < 0 || start + len > text.length()) return text.substring(start);
                return text.substring(start, start + len);
            }
            case "StringReplace": {
                String text = s(args, 0), find = s(args, 1), repl = s(args, 2);
                // String.replace with an empty target would insert repl between every character,
                // so an empty find returns the text unchanged.
                if (find.isEmpty()) return text;
                return text.replace(find, repl);
            }
            case "StringConcatenate": {
                StringBuilder sb = new StringBuilder();
                // Each piece goes through str, so a whole-valued Double such as 2.0 contributes
                // "2".
                for (int k = 0; k < n; k++) sb.append(str(args.get(k)));
                return sb.toString();
            }
            case "StringGetCharacter": case "StringGetChar": {
                String text = s(args, 0); int pos = i(args, 1);
                // Returns the UTF-16 code unit as an int, or 0 when pos is outside the text.
                return (pos >= 0 && pos < text.length()) ? (int) text.charAt(pos) : 0;
            }
            case "StringSetCharacter": case "StringSetChar": {
                String text = s(args, 0); int pos = i(args, 1); int code = i(args, 2);
                // pos equal to the length appends the character; anything further out returns the
                // text unchanged. The code is cast to char, keeping its low 16 bits.
                if (pos < 0 || pos > text.length()) return text;
                StringBuilder sb = new StringBuilder(text);
                if (pos == text.length()) sb.append((char) code); else sb.setCharAt(pos, (char) code);
                return sb.toString();
            }
            // compareTo returns a signed distance; this normalizes it to -1, 0 or 1.
            case "StringCompare": return Integer.compare(s(args, 0).compareTo(s(args, 1)), 0);
            case "StringFill": {
                // Only the length of argument 0 is used; a new string of that length filled with
                // ch is returned.
                int len = s(args, 0).length(); char ch = (char) i(args, 1);
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < len; k++) sb.append(ch);
                return sb.toString();
            }
            case "StringInit": {
                // The fill character defaults to a space; a length of zero or less yields "".
                int len = i(args, 0); char ch = (n > 1) ? (char) i(args, 1) : ' ';
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < len; k++) sb.append(ch);
                return sb.toString();
            }
            case "StringBufferLen": return s(args, 0).length();
            // Always reports success without doing anything.
            case "StringReserve": return true;

            // ── Formatting / conversions ──
            case "DoubleToString": case "DoubleToStr": {
                int digits = (n > 1) ? i(args, 1) : 4;
                if (digits < 0) digits = 0;
                if (digits > 16) digits = 16;
                // String.format uses the root locale, so the decimal separator is always a dot.
                // Digits default to 4 and are clamped to 0..16.
                return String.format(Locale.ROOT, "%." + digits + "f", d(args, 0));
            }
            case "IntegerToString": {
                // The cast truncates toward zero, so -3.7 becomes -3.
                long value = (long) d(args, 0);
                if (n < 2) return String.valueOf(value);
                int width = i(args, 1);
                // Fill is the first character of argument 2, or a space; value 42 with width 5 and
                // fill "0" gives "00042", and a width not exceeding the digit count adds nothing.
                char fill = (n > 2 && !s(args, 2).isEmpty()) ? s(args, 2).charAt(0) : ' ';
                StringBuilder sb = new StringBuilder(String.valueOf(value));
                while (sb.length() < width) sb.insert(0, fill);
                return sb.toString();
            }
            case "StringToDouble": case "StrToDouble": {
                // Unparsable text yields 0.0.
                try { return Double.parseDouble(s(args, 0).trim()); } catch (Exception e) { return 0.0; }
            }
            case "StringToInteger": case "StrToInteger": {
                // Long.parseLong rejects decimal text such as "3.5", which therefore yields 0L.
                try { return Long.parseLong(s(args, 0).trim()); } catch (Exception e) { return 0L; }
            }
            // The code is narrowed to char, so only its low 16 bits count.
            case "CharToString": case "CharToStr": return String.valueOf((char) i(args, 0));
            case "ShortToString":                  return String.valueOf((char) i(args, 0));
            case "StringFormat":  case "PrintFormat": {
                String fmt = s(args, 0);
                // Math.max keeps the array length at 0 when even the format argument is missing.
                Object[] rest = new Object[Math.max(0, n - 1)];
                for (int k = 1; k < n; k++) rest[k - 1] = args.get(k);
                String out = safeFormat(fmt, rest);
                // PrintFormat writes the text to standard output with a prefix and returns 0;
                // StringFormat returns the text itself.
                if (name.equals("PrintFormat")) { System.out.println("[BSL] " + out); return 0; }
                return out;
            }

            // ── Time ──
            case "PeriodSeconds": {
                int periodMinutes = (n > 0) ? i(args, 0) : 0;
                // Minutes to seconds: 15 gives 900.
                return periodMinutes * 60;
            }
            case "TimeToString": case "TimeToStr": {
                LocalDateTime t = time(args, 0);
                // time returns null for a missing value, a non-positive epoch or an unsupported
                // type, all shown as "".
                if (t == null) return "";
                return t.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"));
            }
            case "StringToTime": case "StrToTime": {
                // Slashes become dots so slash-separated text matches the dotted patterns.
                String txt = s(args, 0).trim().replace('/', '.');
                // Patterns are tried in order, full timestamp before shorter forms, and each
                // result is taken as UTC epoch seconds.
                String[] fmts = {"yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm", "yyyy.MM.dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
                for (String f : fmts) {
                    try {
                        if (f.contains("HH")) return LocalDateTime.parse(txt, DateTimeFormatter.ofPattern(f)).toEpochSecond(ZoneOffset.UTC);
                        // Date-only patterns resolve to midnight UTC.
                        return LocalDate.parse(txt, DateTimeFormatter.ofPattern(f)).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
                    } catch (Exception ignore) {}
                }
                // No pattern matched.
                return 0L;
            }

            // ── Benign system stubs ──
            case "GetTickCount":      return (int) (System.currentTimeMillis() & 0x7FFFFFFF);
            case "GetTickCount64":    return System.currentTimeMillis();
            // nanoTime has an arbitrary origin, so this microsecond count is meaningful only as a
            // difference between calls.
            case "GetMicrosecondCount": return System.nanoTime() / 1000L;
            case "DebugBreak":        return 0;
            case "ZeroMemory":        return 0;

            // Any other name falls through to the sentinel, which handles compares by identity.
            default: return NOT_HANDLED;
        }
    }

    /** True iff {@link #call} handles this function name. */
    public static boolean handles(String name) {
        // Names whose case has a side effect (MathSrand, MathRand, PrintFormat) are answered
        // directly; any other name is probed by running its case with no arguments. A new
        // case is reported as handled only if it returns something other than NOT_HANDLED on empty
        // args.
        if ("MathSrand".equals(name) || "MathRand".equals(name) || "PrintFormat".equals(name)) return true;
        return call(name, Collections.<Object>emptyList()) != NOT_HANDLED;
    }

    /**
     * Unseeded until MathSrand is called; shared by every caller of MathRand.
     */
    private static final Random RANDOM = new Random();

    private static Object arg(List<Object> args, int i) {
        // Out-of-range or null-list access yields null, which each coercion helper maps to its own
        // default.
        return (args == null || i < 0 || i >= args.size()) ? null : args.get(i);
    }

    private static double d(List<Object> args, int i) {
        Object v = arg(args, i);
        if (v == null) return 0.0;
        if (v instanceof Number)   return ((Number) v).doubleValue();
        if (v instanceof Boolean)  return ((Boolean) v) ? 1.0 : 0.0;
        // Other objects are parsed from their trimmed text: " 2.5 " gives 2.5, and anything
        // unparsable gives 0.0.
        try { return Double.parseDouble(v.toString().trim()); } catch (Exception e) { return 0.0; }
    }

    /**
     * Truncates via the double; values beyond the int range saturate, so 1e10 becomes 2147483647.
     */
    private static int i(List<Object> args, int idx) { return (int) d(args, idx); }

    private static String s(List<Object> args, int i) { return str(arg(args, i)); }

    private static String str(Object v) {
        if (v == null) return "";
        // A finite whole Double prints without a fraction: 3.0 gives "3", while 3.5 and NaN keep
        // their usual text.
        if (v instanceof Double && ((Double) v) == Math.floor((Double) v) && !((Double) v).isInfinite()) {
            return String.valueOf((long) ((Double) v).doubleValue());
        }
        return v.toString();
    }

    /** Parse an MQL time value — accepts Number epoch-seconds or LocalDateTime. */
    private static LocalDateTime time(List<Object> args, int i) {
        Object v = arg(args, i);
        if (v == null) return null;
        if (v instanceof LocalDateTime) return (LocalDateTime) v;
        if (v instanceof Number) {
            long sec = ((Number) v).longValue();
            // Epoch zero or earlier counts as no time.
            if (sec <= 0) return null;
            return LocalDateTime.ofEpochSecond(sec, 0, ZoneOffset.UTC);
        }
        return null;
    }

    /** Marks which sequential arguments feed a floating-point conversion in the format. */
    private static boolean[] floatArgs(String fmt, int count) {
        boolean[] floats = new boolean[count];
        // Matches one conversion with optional flags, width and precision; group 1 is the
        // conversion character.
        Matcher m = Pattern.compile("%[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])").matcher(fmt);
        int idx = 0;
        while (m.find()) {
            char c = m.group(1).charAt(0);
            // %% and %n consume no argument, so they are skipped without advancing the argument
            // index.
            if (c == '%' || c == 'n') continue;
            // For "%d items at %.2f", the flags are {false, true}; conversions beyond the argument
            // count are ignored.
            if (idx < count) floats[idx] = "eEfgGaA".indexOf(c) >= 0;
            idx++;
        }
        return floats;
    }

    /** Best-effort C-style format mapping (%d/%i → %s) using Java String.format. */
    private static String safeFormat(String fmt, Object[] rest) {
        try {
            Object[] coerced = new Object[rest.length];
            boolean[] floats = floatArgs(fmt, rest.length);
            for (int k = 0; k < rest.length; k++) {
                Object o = rest[k];
                if (o instanceof Number) {
                    double dv = ((Number) o).doubleValue();
                    // Whole-valued numbers not feeding a floating-point conversion become Long so that
                    // a %s, including one rewritten from %d, prints "2" rather than "2.0". Others stay Double.
                    coerced[k] = (!floats[k] && dv == Math.floor(dv) && !Double.isInfinite(dv)) ? (Object) Long.valueOf((long) dv) : Double.valueOf(dv);
                } else {
                    coerced[k] = o;
                }
            }
            // Java's %d rejects Double and %i is no Java conversion, so both become %s; with the
            // Long coercion above, 2.0 prints "2" and 2.5 prints "2.5".
            String jfmt = fmt.replace("%d", "%s").replace("%i", "%s");
            // No Locale is passed here, so the default locale applies, unlike DoubleToString.
            return String.format(jfmt, coerced);
        } catch (Exception e) {
            // Fallback: space-join arguments.
            StringBuilder sb = new StringBuilder(fmt);
            // On any format error, such as an unknown conversion, the raw format is returned
            // followed by each argument: "%q" with 5 gives "%q 5".
            for (Object o : rest) sb.append(' ').append(str(o));
            return sb.toString();
        }
    }
}
