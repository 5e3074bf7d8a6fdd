/*
 * Gathers static string helpers that, instead of throwing on null or out-of-range input, mostly
 * return an empty string, zero, -1 or false. Helpers on String return new values. Helpers on
 * StringBuilder edit the caller's builder in place and report success as a boolean or a count.
 * Several public methods only delegate to another, such as length, sizeOf, sliceString and the
 * indexOf…Default pair, so changing a base method changes its aliases as well.
 */
package com.zalronix.bsl.util;

import java.util.regex.Pattern;

/**
 * String utility functions.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** Returns the string length, treating null as empty. */
    public static int safeLength(String s) {
        return s == null ? 0 : s.length();
    }

    public static int length(String s) {
        return safeLength(s);
    }

    /** Returns a tail substring and degrades to an empty string for invalid indexes. */
    public static String substringFrom(String s, int start) {
        if (s == null || start < 0 || start >= s.length()) {
            return "";
        }

        return s.substring(start);
    }

    /**
     * The end is clamped to the string, e.g. "hello" with 3 and 10 gives "lo". A negative count
     * runs to the end.
     */
    public static String substringRange(String s, int start, int count) {
        if (s == null || start < 0 || start >= s.length()) {
            return "";
        }

        int end = count < 0 ? s.length() : Math.min(start + count, s.length());
        return s.substring(start, end);
    }

    /**
     * Returns the UTF-16 code unit at the index. An invalid index also returns 0, which cannot be
     * told apart from a real NUL character.
     */
    public static int charCodeAt(String s, int index) {
        if (s == null || index < 0 || index >= s.length()) {
            return 0;
        }

        return s.charAt(index);
    }

    public static int charCodeAtSafe(String s, int index) {
        return charCodeAt(s, index);
    }

    /** Sets the character at the given index of a builder in place. */
    public static boolean setCharCodeAt(StringBuilder sb, int index, int charCode) {
        if (sb == null || index < 0 || index >= sb.length()) {
            return false;
        }

        // The int is cast to char, keeping only its low 16 bits, so 65601 (65536 + 65) is stored
        // as 'A'.
        sb.setCharAt(index, (char) charCode);
        return true;
    }

    /**
     * An invalid index returns the input unchanged, including null, instead of the empty string
     * other helpers use.
     */
    public static String withCharAt(String s, int index, int charCode) {
        if (s == null || index < 0 || index >= s.length()) {
            return s;
        }

        StringBuilder sb = new StringBuilder(s);
        sb.setCharAt(index, (char) charCode);
        return sb.toString();
    }

    public static int indexOf(String s, String search) {
        return indexOfFrom(s, search, 0);
    }

    /**
     * A negative start is raised to 0. A start past the end gives -1 through String.indexOf. An
     * empty search returns the start when it lies within the string.
     */
    public static int indexOfFrom(String s, String search, int fromIndex) {
        if (s == null || search == null) {
            return -1;
        }

        if (fromIndex < 0) {
            fromIndex = 0;
        }

        return s.indexOf(search, fromIndex);
    }

    /** Concatenates values, treating null as empty. */
    public static String concat(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(arg != null ? arg.toString() : "");
        }
        return sb.toString();
    }

    public static boolean appendString(StringBuilder sb, String value) {
        if (sb == null) {
            return false;
        }

        sb.append(value != null ? value : "");
        return true;
    }

    /**
     * The replaced text is computed first, then the count. With a null replacement the count is
     * the removed length divided by the search length, e.g. "abab" minus "b" gives (4 - 2) / 1 =
     * 2. Otherwise the count is the number of pieces from a split with limit -1, minus one. That
     * limit keeps trailing empty pieces, so "abab" splits into "a", "a", "" and the count is 2.
     * Only then is the builder's content swapped.
     */
    public static int replaceAllIn(StringBuilder sb, String search, String replacement) {
        if (sb == null || search == null || search.isEmpty()) {
            return 0;
        }

        String result = sb.toString().replace(search, replacement != null ? replacement : "");
        int count = (sb.length() - result.length()) / search.length();
        if (replacement != null) {
            count = sb.toString().split(Pattern.quote(search), -1).length - 1;
        }

        sb.setLength(0);
        sb.append(result);
        return count;
    }

    /**
     * A null replacement deletes each match. An empty search inserts the replacement between every
     * character and at both ends, as String.replace does.
     */
    public static String replaceAll(String s, String search, String replacement) {
        if (s == null || search == null) {
            return s;
        }

        return s.replace(search, replacement != null ? replacement : "");
    }

    public static String toUpperSafe(String s) {
        // Case conversion uses the JVM default locale, so results for some letters can differ
        // between machines.
        return s == null ? "" : s.toUpperCase();
    }

    public static String toLowerSafe(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    public static boolean toUpperInPlace(StringBuilder sb) {
        if (sb == null) {
            return false;
        }

        String upper = sb.toString().toUpperCase();
        sb.setLength(0);
        sb.append(upper);
        return true;
    }

    public static boolean toLowerInPlace(StringBuilder sb) {
        if (sb == null) {
            return false;
        }

        String lower = sb.toString().toLowerCase();
        sb.setLength(0);
        sb.append(lower);
        return true;
    }

    public static String trimLeft(String s) {
        if (s == null) {
            return "";
        }

        // The regex \s matches only ASCII space, tab, newline, vertical tab, form feed and
        // carriage return, so other Unicode spaces stay in place.
        return s.replaceAll("^\\s+", "");
    }

    public static String trimRight(String s) {
        if (s == null) {
            return "";
        }

        return s.replaceAll("\\s+$", "");
    }

    /** Trims leading whitespace in place and returns the number of removed characters. */
    public static int trimLeftInPlace(StringBuilder sb) {
        if (sb == null) {
            return 0;
        }

        String value = sb.toString();
        String trimmed = value.replaceAll("^\\s+", "");
        sb.setLength(0);
        sb.append(trimmed);
        return value.length() - trimmed.length();
    }

    /**
     * Returns how many characters were removed, e.g. "ab  " becomes "ab" and returns 2.
     */
    public static int trimRightInPlace(StringBuilder sb) {
        if (sb == null) {
            return 0;
        }

        String value = sb.toString();
        String trimmed = value.replaceAll("\\s+$", "");
        sb.setLength(0);
        sb.append(trimmed);
        return value.length() - trimmed.length();
    }

    public static int compareStrings(String s1, String s2) {
        return compareWithCase(s1, s2, true);
    }

    /**
     * Null on either side counts as "". The result is the character or length difference, not just
     * -1, 0 or 1.
     */
    public static int compareWithCase(String s1, String s2, boolean caseSensitive) {
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }

        return caseSensitive ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2);
    }

    /** Splits into a caller-provided array and returns the number of parts copied. */
    public static int splitInto(String s, char separator, String[] output) {
        if (s == null || output == null) {
            return 0;
        }

        // The separator is quoted so regex characters such as '.' split literally. String.split
        // drops trailing empty parts, so "a,b,," yields two parts. Parts beyond the output length
        // are discarded, and slots after the returned count keep their old contents.
        String[] parts = s.split(Pattern.quote(String.valueOf(separator)));
        int count = Math.min(parts.length, output.length);
        System.arraycopy(parts, 0, output, 0, count);
        return count;
    }

    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }

        // A null or empty separator returns the whole string as one element. Trailing empty parts
        // are dropped here too.
        if (separator == null || separator.isEmpty()) {
            return new String[]{s};
        }

        return s.split(Pattern.quote(separator));
    }

    public static boolean clearBuilder(StringBuilder sb) {
        if (sb == null) {
            return false;
        }

        sb.setLength(0);
        return true;
    }

    public static boolean truncateBuilder(StringBuilder sb, int length) {
        if (sb == null) {
            return false;
        }

        // setLength pads with NUL characters when growing and throws on a negative length, which
        // this method does not guard against.
        sb.setLength(length);
        return true;
    }

    public static boolean fillBuilder(StringBuilder sb, int count, char ch) {
        if (sb == null) {
            return false;
        }

        sb.setLength(0);
        for (int i = 0; i < count; i++) {
            sb.append(ch);
        }
        return true;
    }

    /**
     * Keeps the builder's length but replaces every character with ch, e.g. "abc" with '*' becomes
     * "***".
     */
    public static boolean repeatCharInPlace(StringBuilder sb, char ch) {
        if (sb == null) {
            return false;
        }

        int len = sb.length();
        sb.setLength(0);
        for (int i = 0; i < len; i++) {
            sb.append(ch);
        }
        return true;
    }

    public static int toInt(int value) {
        return value;
    }

    public static String charFromCode(int code) {
        return String.valueOf((char) code);
    }

    public static String charsToString(char[] chars) {
        return new String(chars);
    }

    public static String charsToStringRange(char[] chars, int start, int count) {
        if (chars == null) {
            return "";
        }

        // Only the end is clamped to the array. A negative start, or one past the array, still
        // throws.
        int end = Math.min(start + count, chars.length);
        return new String(chars, start, end - start);
    }

    public static int copyToChars(String s, char[] output) {
        return copyToCharsRange(s, output, 0, -1);
    }

    /**
     * A negative count means the whole string. Characters are always read from index 0 of s and
     * written starting at start. Example: "hello" into a 4-slot array at start 1 gives min(5,
     * min(5, 3)) = 3, so "hel" lands in slots 1 to 3.
     */
    public static int copyToCharsRange(String s, char[] output, int start, int count) {
        if (s == null || output == null) {
            return 0;
        }

        if (count < 0) {
            count = s.length();
        }
        count = Math.min(count, Math.min(s.length(), output.length - start));
        s.getChars(0, count, output, start);
        return count;
    }

    public static String formatString(String format, Object... args) {
        if (format == null) {
            return "";
        }

        try {
            // Only %i changes, becoming %d; the other replacements map each specifier to itself.
            String javaFormat = format
                .replace("%s", "%s")
                .replace("%d", "%d")
                .replace("%i", "%d")
                .replace("%f", "%f")
                .replace("%g", "%g")
                .replace("%e", "%e");

            // Formatting uses the default locale. Any format error, such as %d given a String,
            // returns the format text unchanged instead of throwing.
            return String.format(javaFormat, args);
        } catch (Exception ignored) {
            return format;
        }
    }

    public static boolean ensureCapacity(StringBuilder sb, int capacity) {
        if (sb == null) {
            return false;
        }

        sb.ensureCapacity(capacity);
        return true;
    }

    /** Sets the builder length and returns the larger of the old and new lengths. */
    public static int resizeBuilder(StringBuilder sb, int newSize) {
        if (sb == null) {
            return 0;
        }

        // Growing pads with NUL characters, and a negative size throws. Example: a length of 5
        // resized to 3 truncates the text and returns 5.
        int old = sb.length();
        int needed = newSize;
        sb.setLength(needed);
        return old < needed ? needed : old;
    }

    public static int sizeOf(String s) {
        return safeLength(s);
    }

    public static String substringTail(String s, int start) {
        return substringFrom(s, start);
    }

    public static String sliceString(String s, int start, int count) {
        return substringRange(s, start, count);
    }

    public static int indexOfDefault(String s, String search) {
        return indexOf(s, search);
    }

    public static int indexOfFromDefault(String s, String search, int fromIndex) {
        return indexOfFrom(s, search, fromIndex);
    }
}
