package com.zalronix.chart.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.manager.IndicatorManager;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chart's indicator manager: an indicator added by its registry name, found by id and removed
 * again from the chart.
 */
class IndicatorManagerTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // closing the test's window must not end the toolkit for the tests after it
        Platform.setImplicitExit(false);
    }

    @Test
    void addByRegistryNameThenRemoveById() {
        List<Indicator> onChart = new ArrayList<>();
        ChartAreaController chart = new ChartAreaController();
        chart.addIndicator(new RSIIndicator());
        IndicatorManager manager = new IndicatorManager(onChart, chart);

        manager.addIndicatorFromRegistry("Parabolic SAR");
        manager.addIndicatorFromRegistry("No Such Indicator");
        assertEquals(1, onChart.size());
        Indicator sar = onChart.get(0);
        assertTrue(sar instanceof ParabolicSARIndicator);
        assertSame(sar, manager.getChartIndicatorById(sar.getId()));

        chart.addIndicator(sar);
        manager.removeIndicator(sar.getId());
        assertTrue(onChart.isEmpty());
        assertNull(manager.getChartIndicatorById(sar.getId()));
        assertEquals(1, chart.getIndicators().size());
        assertTrue(chart.getIndicators().get(0) instanceof RSIIndicator);
    }
}
