/*
 * Checks each built-in indicator against values worked out by hand on a few candles. Indicators
 * are created by registry name through a no-argument constructor, given parameters, then
 * calculated. getValues(n) returns the nth output line, one value per candle, with NaN where the
 * window is not yet full. The last two tests repeat calculate, once after a candle is appended and
 * once on a new series with the same times.
 */
package com.zalronix.chart.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each built-in indicator's values on small candle sets, worked out by hand from the indicator's
 * definition.
 */
class IndicatorValuesTest {

    /**
     * Tolerance for most value checks; those involving thirds or sevenths, such as RSI and
     * stochastic, use 1e-6 instead.
     */
    private static final double EPS = 1e-9;

    /** rows of {open, high, low, close} */
    private static List<OhlcData> candles(double[][] rows) {
        List<OhlcData> list = new ArrayList<>();
        LocalDateTime t = LocalDateTime.of(2024, 1, 1, 0, 0);
        for (int i = 0; i < rows.length; i++) {
            double[] r = rows[i];
            // Hourly times from a fixed start and a constant volume of 100, so only the four
            // prices vary.
            list.add(new OhlcData(t.plusHours(i), r[0], r[1], r[2], r[3], 100));
        }
        return list;
    }

    private static List<OhlcData> closes(double... c) {
        double[][] rows = new double[c.length][];
        for (int i = 0; i < c.length; i++) {
            // Flat candles with open, high, low and close all equal, for indicators that read the
            // close alone.
            rows[i] = new double[]{c[i], c[i], c[i], c[i]};
        }
        return candles(rows);
    }

    private static Indicator make(String name, Map<String, Object> params, List<OhlcData> candles) {
        Indicator ind = create(name);
        ind.setParameters(params);
        ind.calculate(candles);
        return ind;
    }

    private static Indicator create(String name) {
        try {
            // Needs an accessible no-argument constructor; a reflective failure becomes an
            // AssertionError, so the test fails with the cause attached.
            return IndicatorRegistry.getByName(name).getClazz().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void rsiSmoothsGainsAndLossesAfterTheFirstPeriod() {
        Indicator rsi = make("RSI", Map.of("period", 3), closes(10, 11, 12, 11, 13));
        double[] v = rsi.getValues(0);
        assertTrue(Double.isNaN(v[2]), "no value before the period is full");
        // gains 1,1,0 / losses 0,0,1 -> RS 2
        assertEquals(100 - 100 / 3.0, v[3], 1e-6);
        // avg gain (2/3*2+2)/3 = 10/9, avg loss (1/3*2)/3 = 2/9 -> RS 5
        assertEquals(100 - 100 / 6.0, v[4], 1e-6);
    }

    @Test
    void macdAndOsmaComeFromFastMinusSlowEmaAndItsSignal() {
        List<OhlcData> c = closes(1, 2, 3, 4, 5, 9);
        Map<String, Object> p = Map.of("fastEma", 2, "slowEma", 3, "signalSma", 2);
        Indicator macd = make("MACD", p, c);
        // EMA2 = 4.5 -> 7.5, EMA3 = 4 -> 6.5 on the last bar; 0.5 on the bar before
        assertEquals(1.0, macd.getValues(0)[5], EPS);
        assertEquals(0.5, macd.getValues(0)[4], EPS);
        // The signal is a 2-bar simple average of MACD, (0.5 + 1.0) / 2 = 0.75, and OsMA below is
        // MACD minus signal, 1.0 - 0.75 = 0.25.
        assertEquals(0.75, macd.getValues(1)[5], EPS);

        Indicator osma = make("OsMA", p, c);
        assertEquals(0.25, osma.getValues(0)[5], EPS);
    }

    @Test
    void stochasticMainAndSignal() {
        List<OhlcData> c = candles(new double[][]{
                {10, 12, 8, 10}, {12, 13, 9, 12}, {13, 14, 10, 13}, {9, 12, 7, 8}});
        Indicator st = make("Stochastic", Map.of("kPeriod", 3, "dPeriod", 2, "slowing", 1), c);
        // %K over three bars with no slowing. Bars 0 to 2 span 8 to 14 and close at 13, giving 100
        // * 5 / 6; bars 1 to 3 span 7 to 14 and close at 8, giving 100 * 1 / 7.
        double k2 = 100 * (13 - 8) / 6.0;
        double k3 = 100 * (8 - 7) / 7.0;
        assertEquals(k2, st.getValues(0)[2], 1e-6);
        assertEquals(k3, st.getValues(0)[3], 1e-6);
        // %D with dPeriod 2 is the plain mean of the last two %K values.
        assertEquals((k2 + k3) / 2, st.getValues(1)[3], 1e-6);
        assertTrue(Double.isNaN(st.getValues(1)[2]), "no %D before dPeriod %K values");
    }

    @Test
    void envelopesArePercentBandsAroundTheAverage() {
        Indicator env = make("Envelopes", Map.of("period", 2, "deviation", 10.0), closes(10, 20, 30));
        // The 2-bar average of 25 with bands 10% either side gives 27.5 upper and 22.5 lower; on
        // bar 1 the average 15 gives an upper band of 16.5.
        assertEquals(27.5, env.getValues(0)[2], EPS);
        assertEquals(22.5, env.getValues(1)[2], EPS);
        assertEquals(16.5, env.getValues(0)[1], EPS);
    }

    @Test
    void bullsAndBearsPowerMeasureHighAndLowAgainstTheEma() {
        List<OhlcData> c = candles(new double[][]{{10, 11, 9, 10}, {20, 22, 18, 20}, {30, 33, 27, 30}});
        // EMA2: 15, then 15 + 2/3 * (30 - 15) = 25
        Indicator bulls = make("Bulls Power", Map.of("period", 2), c);
        // Bulls Power is high minus EMA: 22 - 15 = 7 and 33 - 25 = 8.
        assertEquals(7, bulls.getValues(0)[1], EPS);
        assertEquals(8, bulls.getValues(0)[2], EPS);
        Indicator bears = make("Bears Power", Map.of("period", 2), c);
        // Bears Power is expected here as low minus EMA: 18 - 15 = 3 and 27 - 25 = 2.
        assertEquals(3, bears.getValues(0)[1], EPS);
        assertEquals(2, bears.getValues(0)[2], EPS);
    }

    @Test
    void parabolicSarStepsTowardTheExtreme() {
        List<OhlcData> c = candles(new double[][]{
                {9, 10, 8, 9}, {10, 11, 9, 10.5}, {11, 12, 10, 11.5}, {11.5, 12.5, 11, 12}});
        Indicator sar = make("Parabolic SAR", Map.of(), c);
        // up trend from the first low 8, extreme 11, factor 0.02; then extreme 12, factor 0.04
        assertEquals(8.06, sar.getValues(0)[2], 1e-9);
        assertEquals(8.06 + 0.04 * (12 - 8.06), sar.getValues(0)[3], 1e-9);
    }

    @Test
    void awesomeAndAcceleratorOscillators() {
        int n = 40;
        double[][] rows = new double[n][];
        double[] median = new double[n];
        for (int i = 0; i < n; i++) {
            median[i] = 0.01 * i * i;
            rows[i] = new double[]{median[i], median[i] + 1, median[i] - 1, median[i]};
        }
        List<OhlcData> c = candles(rows);
        Indicator ao = make("AO", Map.of(), c);
        Indicator ac = make("AC", Map.of(), c);
        double[] expectedAo = new double[n];
        // AO needs 34 medians, so bar 33 holds its first value and bar 32 stays NaN; expectedAo
        // stays 0 before that.
        for (int i = 33; i < n; i++) {
            expectedAo[i] = mean(median, i, 5) - mean(median, i, 34);
            assertEquals(expectedAo[i], ao.getValues(0)[i], 1e-9);
        }
        assertTrue(Double.isNaN(ao.getValues(0)[32]));
        int last = n - 1;
        // AC is AO minus its own 5-bar mean; on bar 39 that window covers bars 35 to 39, all of
        // which hold real AO values.
        assertEquals(expectedAo[last] - mean(expectedAo, last, 5), ac.getValues(0)[last], 1e-9);
    }

    /**
     * Mean of len values ending at index end inclusive, so end - len + 1 must not be negative.
     */
    private static double mean(double[] v, int end, int len) {
        double s = 0;
        for (int i = end - len + 1; i <= end; i++) {
            s += v[i];
        }
        return s / len;
    }

    @Test
    void alligatorLinesAreShiftedSmoothedAveragesOfTheMedian() {
        double[] median = {2, 4, 6, 8, 10};
        double[][] rows = new double[median.length][];
        for (int i = 0; i < median.length; i++) {
            rows[i] = new double[]{median[i], median[i] + 1, median[i] - 1, median[i]};
        }
        Indicator al = make("Alligator", Map.of("jawPeriod", 3, "jawShift", 2, "teethPeriod", 2, "teethShift", 1,
                "lipsPeriod", 1, "lipsShift", 0), candles(rows));
        assertEquals(4, al.getValues(0)[4], EPS);      // SMMA3 two bars back: seed (2+4+6)/3
        assertEquals(6.25, al.getValues(1)[4], EPS);   // SMMA2 one bar back: 3 -> 4.5 -> 6.25
        assertEquals(10, al.getValues(2)[4], EPS);     // SMMA1 is the median itself
    }

    @Test
    void ichimokuLines() {
        List<OhlcData> c = candles(new double[][]{
                {9, 10, 8, 9}, {11, 12, 9, 11}, {13, 14, 11, 13}, {12, 13, 10, 12}, {8, 11, 7, 8}, {14, 15, 12, 14}});
        Indicator ich = make("Ichimoku Kinko Hyo", Map.of("tenkanSen", 2, "kijunSen", 3, "senkouSpanB", 4), c);
        assertEquals(11, ich.getValues(0)[5], EPS);     // (15 + 7) / 2 over two bars
        assertEquals(11, ich.getValues(1)[5], EPS);     // (15 + 7) / 2 over three bars
        assertEquals(11.25, ich.getValues(2)[5], EPS);  // three bars back: (11.5 + 11) / 2
        assertEquals(11, ich.getValues(3)[5], EPS);     // three bars back, four-bar range (14 + 8) / 2
        assertEquals(14, ich.getValues(4)[2], EPS);     // the close three bars ahead
    }

    @Test
    void fractalsMarkHighsAndLowsAboveTheirNeighbours() {
        // The middle bar has the highest high, 5, and the lowest low, 1, with two bars on either
        // side; bars 1 and 3 have neither and hold NaN.
        List<OhlcData> c = candles(new double[][]{
                {3, 1, 5, 3}, {3, 2, 4, 3}, {3, 5, 1, 3}, {3, 2, 4, 3}, {3, 1, 5, 3}});
        Indicator fr = make("Fractals", Map.of(), c);
        assertEquals(5, fr.getValues(0)[2], EPS);
        assertEquals(1, fr.getValues(1)[2], EPS);
        assertTrue(Double.isNaN(fr.getValues(0)[1]));
        assertTrue(Double.isNaN(fr.getValues(1)[3]));
    }

    @Test
    void deMarkerIsTheShareOfUpMoves() {
        List<OhlcData> c = candles(new double[][]{{9, 10, 8, 9}, {10, 12, 9, 10}, {10, 11, 8, 10}, {10, 13, 6, 10}});
        Indicator dm = make("DeMarker", Map.of("period", 2), c);
        // DeMax is the rise of the high and DeMin the fall of the low, each 0 when negative. Bar 2
        // sums DeMax 2 + 0 and DeMin 0 + 1, giving 2 / (2 + 1); bar 3 sums 0 + 2 and 1 + 2, giving
        // 2 / (2 + 3).
        assertEquals(2 / 3.0, dm.getValues(0)[2], EPS);
        assertEquals(2 / 5.0, dm.getValues(0)[3], EPS);
    }

    @Test
    void volatilityRatioIsTrueRangeOverAverageTrueRange() {
        List<OhlcData> c = candles(new double[][]{{9, 10, 8, 9}, {10, 11, 9, 10}, {10, 14, 10, 13}, {13, 13, 12, 12.5}});
        Indicator vr = make("Volatility Ratio", Map.of("period", 2), c);
        // true ranges 2, 4, 1; ATR2 3, then (3 + 1) / 2
        assertEquals(4 / 3.0, vr.getValues(0)[2], EPS);
        assertEquals(0.5, vr.getValues(0)[3], EPS);
    }

    @Test
    void rviWeighsCloseMinusOpenAgainstRange() {
        // close-open 0,1,2,1,2 and high-low 2,2,4,2,4
        List<OhlcData> c = candles(new double[][]{
                {10, 11, 9, 10}, {10, 11.5, 9.5, 11}, {10, 13, 9, 12}, {10, 11.5, 9.5, 11}, {10, 13, 9, 12}});
        Indicator rvi = make("RVI", Map.of("period", 1), c);
        // The expected 0.5 matches weights 1, 2, 2, 1 on the newest four bars: 2 + 2*1 + 2*2 + 1 =
        // 9 over 4 + 2*2 + 2*4 + 2 = 18.
        assertEquals(0.5, rvi.getValues(0)[4], EPS);
        // the signal weighs 1,2,2,1 over the last four RVI values; earlier ones count as 0
        assertEquals(0.5 / 6, rvi.getValues(1)[4], EPS);
    }

    @Test
    void aNewCandleRecalculatesOnlyTheNewestBarsToTheSameValues() {
        List<OhlcData> c = new ArrayList<>(closes(10, 11, 12, 11, 13));
        Indicator rsi = make("RSI", Map.of("period", 3), c);
        c.add(new OhlcData(c.get(4).getTime().plusHours(1), 12, 12, 12, 12, 100));
        rsi.calculate(c);
        Indicator fresh = make("RSI", Map.of("period", 3), c);
        // Bars from 3 on, where the first full RSI window starts, must match a fresh calculation
        // on the longer series.
        for (int i = 3; i < c.size(); i++) {
            assertEquals(fresh.getValues(0)[i], rsi.getValues(0)[i], EPS);
        }
    }

    @Test
    void anotherSeriesWithTheSameTimesIsWorkedOutAfresh() {
        Indicator rsi = make("RSI", Map.of("period", 3), closes(10, 11, 12, 11, 13));
        rsi.calculate(closes(13, 12, 11, 12, 10));
        // Changes of -1, -1 and +1 give an average gain of 1/3 and loss of 2/3, so RS is 0.5 and
        // RSI is 100 - 100 / 1.5; the first series' values would give a different number.
        assertEquals(100 - 100 / 1.5, rsi.getValues(0)[3], 1e-6);
    }
}
