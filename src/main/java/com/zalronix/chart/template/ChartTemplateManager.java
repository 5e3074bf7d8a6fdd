package com.zalronix.chart.template;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.drawing.DrawingTool;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import javafx.scene.paint.Color;

/**
 * Chart Template Manager
 * Grafik şablonlarını yöneten sınıf
 */
public class ChartTemplateManager {
    private final ChartAreaController chartController;
    /** One list for every chart, so a template saved on one chart is in every chart's list. */
    private static final Map<String, ChartTemplate> templates = new HashMap<>();
    /** Managers created and not yet cleaned up; the shared list is cleared when none remain. */
    private static int activeManagers = 0;
    private boolean cleanedUp = false;
    /**
     * Per-user node for this package. In this class only setDefaultTemplate writes to it.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(ChartTemplateManager.class);
    
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final String TEMPLATE_DIR = "chart_templates";
    private static final String DEFAULT_TEMPLATE = "Default";
    
    /**
     * Reads the disk at once and may create the directory and a default template file.
     */
    public ChartTemplateManager(ChartAreaController chartController) {
        this.chartController = chartController;
        activeManagers++;
        
        // Load templates
        loadTemplates();
        
        System.out.println("✅ ChartTemplateManager initialized");
    }
    
    /**
     * Create a template from current chart settings
     */
    public ChartTemplate createTemplateFromCurrentChart(String name) {
        ChartTemplate template = new ChartTemplate(name);
        
        // Set basic settings
        template.setChartType(chartController.getCurrentChartType());
        template.setShowGrid(chartController.isGridVisible());
        template.setShowVolumes(chartController.isVolumesVisible());
        template.setShowOhlc(chartController.isOhlcVisible());
        template.setShowPeriodSeparators(chartController.isPeriodSeparatorsVisible());
        
        // Set colors
        if (chartController.getStyleManager() != null) {
            template.setBullCandleColor(chartController.getStyleManager().getBullishColor());
            template.setBearCandleColor(chartController.getStyleManager().getBearishColor());
            template.setBackgroundColor(chartController.getStyleManager().getBackgroundColor());
            template.setForegroundColor(chartController.getStyleManager().getAxisTextColor());
            template.setGridColor(chartController.getStyleManager().getGridColor());
            template.setVolumesColor(chartController.getStyleManager().getBullVolumeColor());
        }
        template.setBarUpColor(chartController.getBarUpColor());
        template.setBarDownColor(chartController.getBarDownColor());
        template.setLineGraphColor(chartController.getLineGraphColor());
        template.setBidLineColor(chartController.getBidLineColor());
        template.setAskLineColor(chartController.getAskLineColor());
        template.setShowAskLine(chartController.isShowAskLine());
        template.setChartShiftEnabled(chartController.isChartShiftEnabled());
        
        // Add indicators
        for (Indicator indicator : chartController.getIndicatorsForContextMenu()) {
            template.addIndicator(indicator);
        }
        
        // Add drawings, as plain descriptions
        for (DrawingTool drawing : chartController.getDrawingToolManager().getAllDrawings()) {
            template.addDrawingObject(chartController.getDrawingToolManager().describeDrawing(drawing));
        }
        
        return template;
    }
    
    /**
     * Apply a template to current chart
     */
    public void applyTemplate(ChartTemplate template) {
        if (template == null) return;
        
        try {
            // Apply basic settings
            chartController.setCurrentChartType(template.getChartType());
            chartController.setGridVisible(template.isShowGrid());
            chartController.setVolumesVisible(template.isShowVolumes());
            chartController.setOhlcVisible(template.isShowOhlc());
            chartController.setPeriodSeparatorsVisible(template.isShowPeriodSeparators());
            
            // Apply colors
            if (chartController.getStyleManager() != null) {
                chartController.getStyleManager().setBullishColor(template.getBullCandleColor());
                chartController.getStyleManager().setBearishColor(template.getBearCandleColor());
                chartController.getStyleManager().setBackgroundColor(template.getBackgroundColor());
            }
            
            // Add indicators. The template holds the live indicators of the chart it was made
            // from, so this chart gets a new one with the same settings, and none that it already
            // shows with those settings: charts share no indicator, and applying again adds none twice.
            for (Object obj : template.getIndicators()) {
                if (!(obj instanceof Indicator ind)) continue;
                Properties settings = ind.saveSettings();
                if (chartController.getIndicators().stream().noneMatch(
                        on -> on.getClass() == ind.getClass() && on.saveSettings().equals(settings))) {
                    Indicator copy = ind;
                    try {
                        copy = ind.getClass().getDeclaredConstructor().newInstance();
                        copy.loadFromProperties(settings);
                    } catch (ReflectiveOperationException e) {
                        // A class without a no-argument constructor: the template's own one is added
                    }
                    chartController.addIndicator(copy);
                }
            }
            
            // Add drawings, created fresh for this chart
            for (Properties drawing : template.getDrawingObjects()) {
                chartController.getDrawingToolManager().addDescribedDrawing(drawing);
            }
            
            // Redraw chart
            chartController.redrawChart();
            
        } catch (Exception e) {
            System.err.println("❌ Error applying template: " + e.getMessage());
        }
    }
    
    /**
     * Save a template
     */
    public void saveTemplate(ChartTemplate template) {
        if (template == null) return;
        
        // Stored in memory before the write, so the template stays available even if writing
        // fails. The name doubles as the file name.
        templates.put(template.getTemplateName(), template);
        
        try {
            // Save to file
            File dir = new File(TEMPLATE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            File file = new File(dir, template.getTemplateName() + ".xml");
            template.saveToFile(file);
            
        } catch (Exception e) {
            System.err.println("❌ Error saving template: " + e.getMessage());
        }
    }
    
    /**
     * Load a template
     */
    public ChartTemplate loadTemplate(String name) {
        // The memory copy wins over the file. A missing or unreadable file gives null.
        if (templates.containsKey(name)) {
            return templates.get(name);
        }
        
        try {
            // Load from file
            File file = new File(TEMPLATE_DIR, name + ".xml");
            if (file.exists()) {
                ChartTemplate template = ChartTemplate.loadFromFile(file);
                templates.put(name, template);
                return template;
            }
        } catch (Exception e) {
            System.err.println("❌ Error loading template: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Delete a template
     */
    public void deleteTemplate(String name) {
        // Removed from memory whatever happens to the file. The result of delete is ignored.
        templates.remove(name);
        
        // Delete file
        File file = new File(TEMPLATE_DIR, name + ".xml");
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Load all templates
     */
    private void loadTemplates() {
        File dir = new File(TEMPLATE_DIR);
        // A new directory holds no files, so only the default is created.
        if (!dir.exists()) {
            dir.mkdirs();
            
            // Create default template
            createDefaultTemplate();
            return;
        }
        
        // listFiles returns null when the directory cannot be read, and then nothing is loaded.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
        if (files != null) {
            for (File file : files) {
                try {
                    ChartTemplate template = ChartTemplate.loadFromFile(file);
                    // Keyed by the name inside the file, not the file name. Two files with the
                    // same name leave whichever was read last.
                    templates.put(template.getTemplateName(), template);
                } catch (Exception e) {
                    System.err.println("❌ Error loading: " + file.getName());
                }
            }
        }
        
        // Create default if no templates were loaded
        if (templates.isEmpty()) {
            createDefaultTemplate();
        }
    }
    
    /**
     * Create default template
     */
    private ChartTemplate createDefaultTemplate() {
        ChartTemplate template = new ChartTemplate(DEFAULT_TEMPLATE);
        
        // Set default values
        template.setChartType(ChartType.CANDLE);
        template.setShowGrid(true);
        template.setShowVolumes(true);
        template.setShowOhlc(true);
        template.setBullCandleColor(Color.GREEN);
        template.setBearCandleColor(Color.RED);
        template.setBackgroundColor(Color.rgb(30, 30, 30));
        
        templates.put(DEFAULT_TEMPLATE, template);
        // Also writes the default to disk through the same path as user templates.
        saveTemplate(template);
        
        return template;
    }
    
    /**
     * Get all template names
     */
    public List<String> getTemplateNames() {
        // A copy, so callers can change it without touching the map.
        return new ArrayList<>(templates.keySet());
    }
    
    /**
     * Get all templates
     */
    public Collection<ChartTemplate> getAllTemplates() {
        // A live view of the map, in no set order.
        return templates.values();
    }
    
    /**
     * Check if template exists
     */
    public boolean templateExists(String name) {
        return templates.containsKey(name);
    }
    
    /**
     * Get default template
     */
    public ChartTemplate getDefaultTemplate() {
        ChartTemplate defaultTemplate = loadTemplate(prefs.get("defaultTemplate", DEFAULT_TEMPLATE));
        if (defaultTemplate == null) {
            defaultTemplate = templates.get(DEFAULT_TEMPLATE);
        }
        if (defaultTemplate == null) {
            defaultTemplate = createDefaultTemplate();
        }
        return defaultTemplate;
    }
    
    /**
     * Set as default template
     */
    public void setDefaultTemplate(String name) {
        // Stored in preferences, where getDefaultTemplate reads it.
        prefs.put("defaultTemplate", name);
    }
    
    /**
     * Cleanup
     */
    public void cleanup() {
        // Clears memory only, once the last manager is cleaned up. The files remain, and
        // loadTemplate reads them back on request.
        if (cleanedUp) return;
        cleanedUp = true;
        if (--activeManagers == 0) {
            templates.clear();
        }
    }
}
