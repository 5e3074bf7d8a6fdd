/*
 * Collects static numeric helpers for maths, rounding, random numbers, number-to-text conversion
 * and simple statistics. Most methods forward straight to java.lang.Math. The rest add their own
 * behaviour: zero-divisor guards on modulo, inverse hyperbolic functions built from logarithms,
 * parse helpers that fall back to zero, and sample statistics. The class's only state is one
 * shared Random, so setRandomSeed is the only call that changes what later calls return.
 */
package com.zalronix.bsl.util;

import java.util.Random;

/**
 * Mathematical utility functions.
 */
public final class MathUtil {

    /**
     * Shared by every caller in the process, so a setRandomSeed call anywhere makes the sequences
     * of both nextRandomInt and nextRandomDouble repeat from that seed.
     */
    private static final Random random = new Random();

    private MathUtil() {
    }

    public static double absDouble(double value) { return Math.abs(value); }

    public static int absInt(int value) { return Math.abs(value); }

    public static double ceilDouble(double value) { return Math.ceil(value); }

    public static double floorDouble(double value) { return Math.floor(value); }

    /**
     * Math.round returns a long that is widened back to double, and halves round toward positive
     * infinity, so 2.5 gives 3.0 but -2.5 gives -2.0.
     */
    public static double roundDouble(double value) { return Math.round(value); }

    /**
     * Scales by 10^digits, rounds to a whole number and scales back, e.g. 1.2345 with 2 gives
     * 123.45, which rounds to 123 and becomes 1.23. A negative digits value rounds to tens or
     * hundreds, e.g. 1234 with -2 gives 12.34, then 12, then 1200.
     */
    public static double roundToDigits(double value, int digits) {
        double factor = Math.pow(10.0, digits);
        return Math.round(value * factor) / factor;
    }

    public static double maxDouble(double left, double right) { return Math.max(left, right); }

    public static int maxInt(int left, int right) { return Math.max(left, right); }

    public static double minDouble(double left, double right) { return Math.min(left, right); }

    public static int minInt(int left, int right) { return Math.min(left, right); }

    /**
     * A zero divisor returns 0.0 instead of the NaN that % would give. Otherwise the result takes
     * the sign of left, e.g. -7 % 3 is -1.
     */
    public static double modDouble(double left, double right) {
        if (right == 0.0) {
            return 0.0;
        }

        return left % right;
    }

    /**
     * The guard turns the ArithmeticException that int % 0 would throw into a result of 0, so a
     * zero divisor cannot be told apart from an exact division.
     */
    public static int modInt(int left, int right) {
        if (right == 0) {
            return 0;
        }

        return left % right;
    }

    public static double powDouble(double value, double power) { return Math.pow(value, power); }

    public static double sqrtDouble(double value) { return Math.sqrt(value); }

    public static double expDouble(double value) { return Math.exp(value); }

    public static double logDouble(double value) { return Math.log(value); }

    public static double log10Double(double value) { return Math.log10(value); }

    public static double sinDouble(double value) { return Math.sin(value); }

    public static double cosDouble(double value) { return Math.cos(value); }

    public static double tanDouble(double value) { return Math.tan(value); }

    public static double asinDouble(double value) { return Math.asin(value); }

    public static double acosDouble(double value) { return Math.acos(value); }

    public static double atanDouble(double value) { return Math.atan(value); }

    public static double atan2Double(double y, double x) { return Math.atan2(y, x); }

    public static double sinhDouble(double value) { return Math.sinh(value); }

    public static double coshDouble(double value) { return Math.cosh(value); }

    public static double tanhDouble(double value) { return Math.tanh(value); }

    /**
     * Computed as log(x + sqrt(x²+1)).
     */
    public static double asinhDouble(double value) {
        return Math.log(value + Math.sqrt(value * value + 1.0));
    }

    /**
     * Real only for value >= 1; below that the square root is NaN, so the result is NaN.
     */
    public static double acoshDouble(double value) {
        return Math.log(value + Math.sqrt(value * value - 1.0));
    }

    /**
     * Defined for |value| < 1. At exactly 1 the quotient divides by zero and the result is
     * positive infinity; at -1 it is negative infinity.
     */
    public static double atanhDouble(double value) {
        return 0.5 * Math.log((1.0 + value) / (1.0 - value));
    }

    public static void setRandomSeed(int seed) {
        random.setSeed(seed);
    }

    public static int nextRandomInt() {
        // The bound 32768 gives integers from 0 to 32767 inclusive.
        return random.nextInt(32768);
    }

    public static double nextRandomDouble() {
        return random.nextDouble();
    }

    public static boolean isFiniteValue(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static double signumDouble(double value) { return Math.signum(value); }

    /**
     * Uses the same scale-round-unscale steps as roundToDigits, so the two give identical results.
     */
    public static double roundToPrecision(double value, int precision) {
        double factor = Math.pow(10.0, precision);
        return Math.round(value * factor) / factor;
    }

    public static String formatFixed(double value, int precision) {
        // The decimal separator is always a dot, whatever the default locale. A negative
        // precision yields an invalid pattern and String.format throws.
        return String.format(java.util.Locale.ROOT, "%." + precision + "f", value);
    }

    public static String toFixedString(double value, int precision) {
        return formatFixed(value, precision);
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    public static String padLong(long value, int minLen, char pad) {
        String text = String.valueOf(value);
        if (text.length() >= minLen) {
            return text;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = text.length(); i < minLen; i++) {
            builder.append(pad);
        }
        builder.append(text);
        return builder.toString();
    }

    /**
     * Null input throws inside the try and, like unparsable text such as "abc", returns 0.0. The
     * caller cannot tell a failure from a real "0".
     */
    public static double parseDoubleSafe(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Surrounding whitespace is trimmed first, so " 42 " gives 42. Null, decimals such as "1.5"
     * and values outside the long range all return 0.
     */
    public static long parseLongSafe(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    public static double mean(double[] values) {
        if (values == null || values.length == 0) {
            return 0.0;
        }

        double sum = 0.0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.length;
    }

    /**
     * Sample standard deviation, dividing by n - 1. Fewer than two values return 0 instead of
     * dividing by zero. Example: {1, 2, 3} has mean 2 and squared deviations summing to 2, so 2 /
     * 2 = 1 and the square root is 1.
     */
    public static double stdDev(double[] values) {
        if (values == null || values.length < 2) {
            return 0.0;
        }

        double avg = mean(values);
        double sum = 0.0;
        for (double value : values) {
            double diff = value - avg;
            sum += diff * diff;
        }
        return Math.sqrt(sum / (values.length - 1));
    }

    /**
     * Repeats the stdDev computation without the final square root, so {1, 2, 3} gives 1 and {0,
     * 4} gives 8.
     */
    public static double variance(double[] values) {
        if (values == null || values.length < 2) {
            return 0.0;
        }

        double avg = mean(values);
        double sum = 0.0;
        for (double value : values) {
            double diff = value - avg;
            sum += diff * diff;
        }
        return sum / (values.length - 1);
    }
}
