package com.zalronix.chart.drawing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What each tool family computes from its anchors, and the hit tests on its outline.
 */
class DrawingToolGeometryTest {

    private static final double EPS = 1e-9;

    @Test
    void linesAngle() {
        assertEquals(45.0, AngleLineTool.angleDegrees(100, 200, 200, 100), EPS);
        assertEquals(315.0, AngleLineTool.angleDegrees(100, 100, 200, 200), EPS);
    }

    @Test
    void arrowHeadWings() {
        // Arrowhead at (100, 0) on a line from the origin: wings 10 px back, 45° either side.
        double[] wings = ArrowedLineTool.arrowHead(0, 0, 100, 0, 10, 45);
        double back = 10 * Math.cos(Math.toRadians(45));
        assertArrayEquals(new double[] { 100 - back, back, 100 - back, -back }, wings, 1e-9);
    }

    @Test
    void channelsFromRegressionOverCandles() {
        LocalDateTime t0 = LocalDateTime.of(2024, 1, 1, 0, 0);
        List<OhlcData> candles = List.of(
                new OhlcData(t0, 1, 2, 1, 1.0, 0),
                new OhlcData(t0.plusHours(1), 1, 4, 1, 3.0, 0),
                new OhlcData(t0.plusHours(2), 1, 3, 1, 2.0, 0),
                new OhlcData(t0.plusHours(3), 1, 5, 1, 4.0, 0));
        // Anchors in reverse order still pick the candles between them.
        List<OhlcData> between = RegressionChannelTool.candlesBetween(candles, t0.plusHours(3), t0.plusHours(1));
        assertEquals(3, between.size());

        double[] closes = { 1.0, 3.0, 2.0, 4.0 };
        double[] fit = RegressionChannelTool.linearRegression(closes);
        // Least squares over x = 0..3: slope 0.8, intercept 1.3.
        assertEquals(1.3, fit[0], EPS);
        assertEquals(0.8, fit[1], EPS);
        // Residuals -0.3, 0.9, -0.9, 0.3
        assertEquals(0.9, RegressionChannelTool.maxDeviation(closes, fit), EPS);
        assertEquals(Math.sqrt((0.09 + 0.81 + 0.81 + 0.09) / 4), StandardDeviationChannelTool.standardDeviation(closes, fit), EPS);

        // Line from (0, 1.0) to (10, 2.0); a high 0.5 above it at x = 5 sets the parallel line.
        double offset = EquidistantChannelTool.channelOffset(0, 1.0, 10, 2.0,
                new double[] { 5 }, new double[] { 2.0 }, new double[] { 1.4 });
        assertEquals(0.5, offset, EPS);
    }

    @Test
    void shapesBoundsAndHitTests() {
        // Square towards the upper left: side is the larger distance.
        assertArrayEquals(new double[] { 70, 80, 30 }, SquareTool.squareBounds(100, 110, 90, 80), EPS);
        assertArrayEquals(new double[] { 50, 50 }, CircleTool.radii(0, 0, 30, 40, true), EPS);
        assertArrayEquals(new double[] { 30, 40 }, CircleTool.radii(0, 0, 30, 40, false), EPS);

        assertTrue(RectangleTool.hitRectangle(10, 55, 10, 10, 110, 100, false, 4));
        assertFalse(RectangleTool.hitRectangle(60, 55, 10, 10, 110, 100, false, 4));
        assertTrue(RectangleTool.hitRectangle(60, 55, 10, 10, 110, 100, true, 4));

        assertTrue(EllipseTool.hitEllipse(150, 100, 100, 100, 50, 20, false, 3));
        assertFalse(EllipseTool.hitEllipse(100, 100, 100, 100, 50, 20, false, 3));
        assertTrue(EllipseTool.hitEllipse(100, 100, 100, 100, 50, 20, true, 3));
        // Both anchors on one candle time: the ellipse is a vertical line 100 px long.
        assertTrue(EllipseTool.hitEllipse(102, 140, 100, 100, 0, 50, false, 3));
        assertFalse(EllipseTool.hitEllipse(140, 100, 100, 100, 0, 50, false, 3));

        assertTrue(TriangleTool.insideTriangle(50, 40, 50, 0, 0, 80, 100, 80));
        assertFalse(TriangleTool.insideTriangle(5, 5, 50, 0, 0, 80, 100, 80));
    }

    @Test
    void fibonacciLevels() {
        assertEquals(1.1618, FibonacciRetracementTool.levelPrice(1.2, 1.1, 0.618), 1e-12);
        assertEquals(1.1, FibonacciRetracementTool.levelPrice(1.2, 1.1, 0.0), 1e-12);
        assertEquals(1.2, FibonacciRetracementTool.levelPrice(1.2, 1.1, 1.0), 1e-12);
        // A = 1.0, B = 1.2, C = 1.1: 161.8% lies at 1.1 + 0.2 * 1.618.
        assertEquals(1.4236, FibonacciExpansionTool.expansionPrice(1.0, 1.2, 1.1, 1.618), 1e-12);
        assertEquals(25.0 * 0.382, FibonacciArcTool.arcRadius(0, 0, 15, 20, 0.382), EPS);
        // Fan ray from (0, 100) through (50, 50), cut at the right edge x = 200.
        assertArrayEquals(new double[] { 0, 100, 200, -100 }, FibonacciFanTool.ray(0, 100, 50, 50, 200), EPS);
    }

    @Test
    void gannGridAndAngles() {
        assertArrayEquals(new double[] { 25, 50, 75 }, GannGridTool.divide(0, 100, 4), EPS);
        // Box (0, 100) to (100, 0): 1x1 is the diagonal; 1x2 ends halfway up the far side;
        // 2x1 ends halfway across the top.
        assertArrayEquals(new double[] { 100, 0 }, GannGridTool.gannAngleEnd(0, 100, 100, 0, 1, 1), EPS);
        assertArrayEquals(new double[] { 100, 50 }, GannGridTool.gannAngleEnd(0, 100, 100, 0, 2, 1), EPS);
        assertArrayEquals(new double[] { 50, 0 }, GannGridTool.gannAngleEnd(0, 100, 100, 0, 1, 2), EPS);
    }

    @Test
    void cycleLinesRepeatTheInterval() {
        LocalDateTime start = LocalDateTime.of(2024, 3, 1, 10, 0);
        assertEquals(List.of(start, start.plusMinutes(90), start.plusMinutes(180)),
                CycleLinesTool.cycleTimes(start, 90, 3));
    }
}
