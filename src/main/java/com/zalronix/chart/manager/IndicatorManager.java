package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;
import com.zalronix.controller.MainController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * IndicatorManager - Central management class for technical analysis indicators
 * 
 * <p>This class serves as the core engine for indicator management, providing both 
 * functional operations and data layer services for the technical analysis system.</p>
 * 
 * <p><strong>Core Responsibilities:</strong></p>
 * <ul>
 *   <li>Add and remove indicators from the chart</li>
 *   <li>Provide access to available indicators from the registry</li>
 *   <li>Manage indicator settings persistence</li>
 *   <li>Supply UI-ready data structures for table displays</li>
 * </ul>
 */
public class IndicatorManager {

    // Core data properties
    private final List<Indicator> chartIndicators;
    private final ChartAreaController chartController;

    public IndicatorManager(List<Indicator> chartIndicators, ChartAreaController chartController) {
        // The caller's list is kept by reference, not copied. Adds and removes here change it in
        // place, and getChartIndicators hands the same list back.
        this.chartIndicators = chartIndicators;
        this.chartController = chartController;
    }

    private List<Indicator> indicators = new ArrayList<>();
    
    // Reference to MainController, source of the indicators currently on the chart
    private MainController mainController;
    
    /**
     * Adds an indicator to the chart from the registry by name
     * 
     * @param indicatorName The name of the indicator to add
     */
    public void addIndicatorFromRegistry(String indicatorName) {
        // Unknown names give null from the registry and are ignored without any message.
        IndicatorRegistry.IndicatorInfo info = IndicatorRegistry.getByName(indicatorName);
        if (info != null) {
            addIndicatorByClass(info.getClazz());
        }
    }

    public void addCustomIndicator(File file) {
        try {
            // This would require a dynamic class loader, which is not implemented yet.
            Class<?> indicatorClass = loadClassFromFile(file);
            if (Indicator.class.isAssignableFrom(indicatorClass)) {
                addIndicatorByClass((Class<? extends Indicator>) indicatorClass);
            } else {
                throw new IllegalArgumentException("The custom file does not implement Indicator interface.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addExpertAdvisor(File file) {
        // Not implemented yet.
    }
    
    public void removeIndicator(String indicatorId) {
        // Only the first indicator with a matching id is removed.
        Indicator indicatorToRemove = chartIndicators.stream()
                .filter(i -> i.getId().equals(indicatorId))
                .findFirst()
                .orElse(null);
        if (indicatorToRemove != null) {
            // It is removed from the list before the controller is told, so the redraw that
            // follows no longer sees it.
            chartIndicators.remove(indicatorToRemove);
            chartController.removeIndicator(indicatorToRemove); // Notify the controller to remove the visual representation
            chartController.redrawChart(); // Redraw the chart to apply removal
        }
    }

    public Indicator getChartIndicatorById(String indicatorId) {
        return chartIndicators.stream()
            .filter(i -> i.getId().equals(indicatorId))
            .findFirst()
            .orElse(null);
    }

    public void saveIndicatorSettings(Indicator indicator) {
        // The owner window comes from the chart's scene, so nothing is saved before the pane is in
        // a scene. If the scene has no window yet, saveSettings returns without showing a dialog.
        if (chartController != null && chartController.getChartRootPane().getScene() != null) {
            IndicatorSettingsIO.saveSettings(indicator, chartController.getChartRootPane().getScene().getWindow());
        } else {
            System.err.println("Could not save indicator settings: Owner window not found.");
        }
    }
    
    /**
     * Prepares a list of IndicatorRow objects for display in a tabular view.
     * This method fetches the currently attached indicators from MainController
     * and compares them with the static registry
     * to determine their 'isAttached' status and actual IDs.
     * 
     * @return A List of IndicatorRow objects ready for display.
     */
    public List<IndicatorRow> getAvailableIndicatorRowsForDisplay() {
        // Requires setMainController to have been called first. It reads MainController's
        // indicator list, not chartIndicators.
        List<IndicatorRow> rows = new ArrayList<>();
        
        // Fetch the indicators currently on the chart from MainController
        List<Indicator> indicatorsOnChart = mainController.getIndicators();
        System.out.println("DEBUG (IndicatorManager): Indicators currently on chart (fetched from MainController): " + indicatorsOnChart.size());

        for (IndicatorRegistry.IndicatorInfo info : IndicatorRegistry.getAllIndicators()) {
            boolean isAttached = false;
            String actualIndicatorId = null;

            // Check if this indicator type is currently present on the chart
            for (Indicator onChartIndicator : indicatorsOnChart) {
                // Matched by display name, so when several instances of one type are on the chart,
                // only the first one's id is reported. Rows for types not on the chart get a null
                // id.
                if (onChartIndicator.getName().equals(info.getName())) {
                    isAttached = true;
                    actualIndicatorId = onChartIndicator.getId();
                    break;
                }
            }
            System.out.println("DEBUG (IndicatorManager): Processing Indicator '" + info.getName() + "' -> isAttached: " + isAttached + ", ID to be used: " + actualIndicatorId);

            rows.add(new IndicatorRow(
                actualIndicatorId, // Use the found ID if attached
                info.getName(),
                info.getType().toString(),
                isAttached ? "Attached" : "Not Attached",
                isAttached
            ));
        }
        return rows;
    }

    public void openIndicatorPropertiesDialog(Indicator indicator) {
        // Handled by MainController.
    }

    public void addIndicatorByClass(Class<? extends Indicator> indicatorClass) {
        try {
            // Needs an accessible no-argument constructor. Any failure is printed and nothing is
            // added to the list.
            Indicator instance = indicatorClass.getDeclaredConstructor().newInstance();
            chartIndicators.add(instance);
            chartController.redrawChart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Indicator> getIndicators() {
        return chartIndicators;
    }
    
    /**
     * Sets the MainController reference
     * 
     * @param mainController The MainController instance
     */
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    // This is a placeholder. A real implementation would use a custom ClassLoader.
    private Class<?> loadClassFromFile(File file) {
        throw new UnsupportedOperationException("Dynamic class loading not implemented yet.");
    }

    // Returns the indicators on the chart for rendering
    public List<Indicator> getChartIndicators() {
        return chartIndicators;
    }
}
