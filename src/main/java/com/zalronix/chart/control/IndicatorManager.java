package com.zalronix.chart.control;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;
import com.zalronix.controller.MainController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the chart's indicators: adding, removing, lookup and presets
 */
public class IndicatorManager {

    /**
     * The caller's list is stored as given, so additions and removals here are seen by the caller
     * and the reverse.
     */
    private final List<Indicator> chartIndicators;
    private final ChartAreaController chartArea;
    /**
     * getIndicators returns chartIndicators, not this list.
     */
    private List<Indicator> indicators = new ArrayList<>();
    private MainController mainController;
    public IndicatorManager(List<Indicator> chartIndicators, ChartAreaController chartArea) {
        this.chartIndicators = chartIndicators;
        this.chartArea = chartArea;
    }

    // ═══════════════════════════════════════════════════════════
// Overloaded Methods for Registry Integration
// ═══════════════════════════════════════════════════════════

    // Method 1: Accepts a String name
    public void addIndicatorByName(String name) {
        // An unknown name does nothing.
        IndicatorRegistry.IndicatorInfo info = IndicatorRegistry.getByName(name);
        if (info != null) {
            addIndicator(info.getClazz());
        }
    }

    // Method 2: Handles the java.io.File case for custom files
    public void loadCustomIndicator(File file) {
        // Every failure, including a class that is not an Indicator, is printed and swallowed; the
        // method never throws.
        try {
            // Use a helper method to dynamically load the class
            Class<?> clazz = loadClassFromFile(file);

            // Validate and add the indicator
            if (Indicator.class.isAssignableFrom(clazz)) {
                addIndicator((Class<? extends Indicator>) clazz);
            } else {
                throw new IllegalArgumentException("The custom file does not implement Indicator interface.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method 3: Handles unloading custom indicators (currently a no-op)
    public void unloadCustomIndicator(File file) {
    }

    /**
     * Remove an existing indicator by its ID
     */
    public void removeIndicator(String id) {
        // Only the first indicator with a matching ID is removed.
        Indicator toRemove = chartIndicators.stream()
                .filter(ind -> ind.getId().equals(id))
                .findFirst()
                .orElse(null);

        if (toRemove != null) {
            // The list entry goes first, then the chart area's copy, then a redraw.
            chartIndicators.remove(toRemove);
            chartArea.removeIndicator(toRemove);
            chartArea.redrawChart();
        }
    }

    /**
     * Find indicator by ID
     */
    public Indicator findIndicatorById(String id) {
        return chartIndicators.stream()
                .filter(ind -> ind.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Save indicator configuration to file
     */
    public void saveIndicatorSettings(Indicator indicator) {
        // Fetch the Window (owner) from the chart area
        if (chartArea != null && chartArea.getChartRootPane().getScene() != null) {
            // Needs a chart area already placed in a scene, because the dialog requires an owner
            // window.
            IndicatorPresets.savePresetWithDialog(indicator, chartArea.getChartRootPane().getScene().getWindow());
        } else {
            System.err.println("Could not save indicator settings: Owner window not found.");
        }
    }

    /**
     * Get list of available indicator rows for UI table
     */
    public List<IndicatorRow> getAvailableIndicatorRowsForDisplay() {
        List<IndicatorRow> rows = new ArrayList<>();
        // setMainController must have been called first. Attachment is read from MainController's
        // list, not from chartIndicators.
        List<Indicator> chart_indicators = mainController.getIndicators();
        System.out.println("DEBUG (IndicatorManager): Indicators currently on chart (fetched from MainController): " + chart_indicators.size());

        for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
            // ✅ ตรวจสอบว่ามี Indicator Instance นี้ถูกแนบอยู่ใน Chart แล้วหรือไม่
            boolean isAttached = false;
            String currentId = null;

            // ค้นหา Indicator Instance ที่ชื่อตรงกับ Name ของ Registry
            for (Indicator attached_ind : chart_indicators) {
                // Matching is by display name, and only the first matching instance supplies the
                // ID; for an unattached entry the ID is null.
                if (attached_ind.getName().equals(info.getName())) {
                    isAttached = true;
                    currentId = attached_ind.getId();
                    break;
                }
            }

            System.out.println("DEBUG (IndicatorManager): Processing Indicator '" + info.getName() + "' -> isAttached: " + isAttached + ", ID to be used: " + currentId);

            rows.add(new IndicatorRow(
                    currentId,
                    info.getName(),
                    info.getType().toString(),
                    isAttached ? "Attached" : "Not Attached", // Status
                    isAttached
            ));
        }
        return rows;
    }

    /**
     * Notify that an indicator's configuration or state has changed.
     * Currently a no-op placeholder.
     */
    public void notifyIndicatorChanged(Indicator indicator) {
    }

    /**
     * Add a new indicator to the chart
     */
    public void addIndicator(Class<? extends Indicator> indicatorClass) {
        try {
            // Needs a no-argument constructor reachable from here; otherwise the exception is
            // printed and nothing is added. Each call adds a new instance, so one class can appear
            // several times.
            Indicator newIndicator = indicatorClass.getDeclaredConstructor().newInstance();
            chartIndicators.add(newIndicator);
            chartArea.redrawChart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Return the current list of active indicators.
     */
    public List<Indicator> getIndicators() {
        return chartIndicators;
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
    private Class<?> loadClassFromFile(File file) {
        // Dynamic class loading is not supported yet
        throw new UnsupportedOperationException("Dynamic class loading not implemented yet.");
    }
    public List<Indicator> getChartIndicators() {
        return chartIndicators;
    }

}
