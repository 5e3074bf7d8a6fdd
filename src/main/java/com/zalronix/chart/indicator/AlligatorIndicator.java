/*
 * Declares three period and shift pairs and draws three lines over the price chart. For each bar
 * it asks the engine once per line, passing all six parameters every time.
 */
package com.zalronix.chart.indicator;

import com.zalronix.bsl.runtime.IndicatorEngine;

import javafx.scene.paint.Color;

/**
 * Alligator: jaw, teeth and lips, smoothed averages of the median price, each shifted forward.
 */
public class AlligatorIndicator extends Indicator {

    public AlligatorIndicator() {
        super("Alligator", IndicatorType.ON_PRICE_CHART);
        addParameter("jawPeriod", 13);
        addParameter("jawShift", 8);
        addParameter("teethPeriod", 8);
        addParameter("teethShift", 5);
        addParameter("lipsPeriod", 5);
        addParameter("lipsShift", 3);
        addLine("Jaw", "jawColor", Color.BLUE, Plot.LINE);
        addLine("Teeth", "teethColor", Color.RED, Plot.LINE);
        addLine("Lips", "lipsColor", Color.LIME, Plot.LINE);
    }

    @Override
    protected int firstBar() {
        // Only the jaw settings count here. With the defaults 13 and 8 the first value is at bar
        // 13 - 1 + 8 = 20, and earlier bars stay NaN.
        return getInt("jawPeriod") - 1 + getInt("jawShift");
    }

    @Override
    protected double[] valuesAt(IndicatorEngine engine, int barsAgo) {
        double[] v = new double[3];
        for (int which = 0; which < 3; which++) {
            // which picks the output. 0 fills Jaw, 1 Teeth and 2 Lips, matching the addLine order.
            v[which] = engine.currentMovingAverageSelected(getInt("jawPeriod"), getInt("jawShift"),
                    getInt("teethPeriod"), getInt("teethShift"), getInt("lipsPeriod"), getInt("lipsShift"),
                    2, 4, which, barsAgo);
        }
        return v;
    }
}
