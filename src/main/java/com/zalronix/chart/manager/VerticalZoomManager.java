/*
 * Turns gestures on the chart's panes into a vertical zoom of the ChartAreaController's price
 * range. A primary-button drag on the price axis pane, or a scroll on any of the three panes,
 * yields a factor clamped to 0.5–4.0; applyZoom scales a stored default range around its midpoint
 * by it, writes the result into the controller's priceMin and priceMax by reflection, then updates
 * the zoom flags and requests a redraw. The default range is captured lazily from the controller's
 * current min and max on the first press, scroll or zoom, unless setDefaultPriceRange supplied it
 * first. Panes absent at initialize get no handlers.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;

import java.lang.reflect.Field;

import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class VerticalZoomManager {

    private ChartAreaController chartController;
    /**
     * True only between a primary press on the price axis pane and the next release there; drags
     * are ignored otherwise.
     */
    private boolean isZooming = false;
    /**
     * Drag anchor: the press position and the factor at that moment, so each drag event computes
     * its factor from the gesture start rather than from the previous event.
     */
    private double zoomStartY;
    private double initialZoomFactor;
    /**
     * Base range that every zoom scales; once captured it is never re-read from the controller, so
     * only setDefaultPriceRange replaces it.
     */
    private double defaultMinPrice;
    private double defaultMaxPrice;
    private boolean defaultsSet = false;

    // Constants
    private static final double ZOOM_SENSITIVITY = 0.001;
    /**
     * Clamp bounds: 0.5 shows at most twice the default range, 4.0 at least a quarter of it.
     */
    private static final double MIN_ZOOM_FACTOR = 0.5;
    private static final double MAX_ZOOM_FACTOR = 4.0;
    private static final double SCROLL_ZOOM_STEP = 0.12;
    /**
     * Drag events under 16 ms after the last applied one are dropped; since each factor is
     * computed from the drag start, the next applied event catches up without accumulated error.
     */
    private long lastUpdateTime = 0;
    private static final long UPDATE_DELAY_MS = 16; // ~60fps

    public VerticalZoomManager(ChartAreaController chartController) {
        this.chartController = chartController;
    }

    public void initialize() {
        setupEventHandlers();
        System.out.println("✅ VerticalZoomManager initialized");
    }

    private void setupEventHandlers() {
        // Setup event handlers on the priceAxisPane
        if (chartController.getPriceAxisPane() != null) {
            // These setOn calls replace any handler already set for those events on the panes.
            chartController.getPriceAxisPane().setOnMousePressed(this::handleMousePressed);
            chartController.getPriceAxisPane().setOnMouseDragged(this::handleMouseDragged);
            chartController.getPriceAxisPane().setOnMouseReleased(this::handleMouseReleased);
            chartController.getPriceAxisPane().setOnScroll(this::handleScroll);
            chartController.getPriceAxisPane().setOnMouseClicked(this::handleMouseClicked);

            // Set initial cursor
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);

            System.out.println("✅ VerticalZoomManager event handlers attached to priceAxisPane");
        }

        // Also attach scroll handler to the chart root pane and the price chart pane
        if (chartController.getChartRootPane() != null) {
            chartController.getChartRootPane().setOnScroll(this::handleScroll);
            System.out.println("✅ Scroll handler also attached to chartRootPane");
        }

        if (chartController.getPriceChartPane() != null) {
            chartController.getPriceChartPane().setOnScroll(this::handleScroll);
            System.out.println("✅ Scroll handler also attached to priceChartPane");
        }
    }

    private void handleMouseClicked(MouseEvent event) {
        // Only a primary double click resets; other clicks go unconsumed.
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            resetZoom();
            event.consume();
        }
    }

    private void handleMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) return;

        isZooming = true;
        zoomStartY = event.getY();
        initialZoomFactor = chartController.getVerticalZoomFactor();

        // Save defaults if not set
        if (!defaultsSet) {
            captureDefaults();
        }

        event.consume();
    }

    private void handleMouseDragged(MouseEvent event) {
        if (!isZooming) return;

        // Rate limit updates
        long now = System.currentTimeMillis();
        if (now - lastUpdateTime < UPDATE_DELAY_MS) {
            return;
        }
        lastUpdateTime = now;

        double deltaY = event.getY() - zoomStartY;
        // Dragging up gives a negative deltaY and raises the factor: from 1.0, 100 px up gives
        // 1.1, 100 px down gives 0.9, and 600 px down gives 0.4, clamped to 0.5.
        double newZoomFactor = initialZoomFactor * (1 - deltaY * ZOOM_SENSITIVITY);
        newZoomFactor = Math.max(MIN_ZOOM_FACTOR, Math.min(MAX_ZOOM_FACTOR, newZoomFactor));

        applyZoom(newZoomFactor);
        updateCursor(deltaY);

        event.consume();
    }

    private void handleMouseReleased(MouseEvent event) {
        if (isZooming) {
            isZooming = false;
            // Restores the neutral cursor that updateCursor may have switched to N_RESIZE or
            // S_RESIZE during the drag.
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);
            System.out.println("🔍 Vertical zoom completed");
        }
        event.consume();
    }

    private void handleScroll(ScrollEvent event) {
        // Make sure defaults are captured before first zoom
        if (!defaultsSet) {
            captureDefaults();
        }

        double zoomFactor = chartController.getVerticalZoomFactor();

        // Each notch multiplies or divides by 1.12: two upward notches from 1.0 give 1.2544, and
        // scrolling down from 0.5 gives about 0.446, clamped back to 0.5.
        if (event.getDeltaY() > 0) {
            zoomFactor *= 1.12;
        } else if (event.getDeltaY() < 0) {
            zoomFactor /= 1.12;
        } else {
            // Returning before consume lets a zero-delta event keep propagating.
            return; // No zoom change
        }

        zoomFactor = Math.max(MIN_ZOOM_FACTOR, Math.min(MAX_ZOOM_FACTOR, zoomFactor));
        applyZoom(zoomFactor);
        event.consume();
    }

    private void applyZoom(double zoomFactor) {
        // ALWAYS capture defaults first if not set
        if (!defaultsSet) {
            captureDefaults();
        }

        // Use captured defaults (which shouldn't change)
        double baseRange = defaultMaxPrice - defaultMinPrice;
        // Example: defaults 1.1000–1.1100 with factor 2 give baseRange 0.0100, newRange 0.0050 and
        // center 1.1050, so the range becomes 1.1025–1.1075; the view stays centred on the default
        // midpoint.
        double newRange = baseRange / zoomFactor;

        double center = (defaultMinPrice + defaultMaxPrice) / 2.0;
        double newMin = center - newRange / 2.0;
        double newMax = center + newRange / 2.0;

        // Update zoom factor
        chartController.setVerticalZoomFactor(zoomFactor);

        // Update the range values WITHOUT touching defaults
        try {
            // getDeclaredField looks only at fields declared by the controller's runtime class; if
            // a lookup or write throws, a message is printed and the factor set above stays while
            // the range keeps its old values.
            Field minField = chartController.getClass().getDeclaredField("priceMin");
            Field maxField = chartController.getClass().getDeclaredField("priceMax");
            minField.setAccessible(true);
            maxField.setAccessible(true);
            minField.setDouble(chartController, newMin);
            maxField.setDouble(chartController, newMax);
        } catch (Exception e) {
            System.err.println("⚠️ Failed to set price range via reflection: " + e.getMessage());
        }

        // Exact comparison: only a factor of exactly 1.0 clears the custom-zoom flag.
        chartController.setHasCustomZoom(zoomFactor != 1.0);
        chartController.requestRedraw();

        System.out.printf("📊 Vertical zoom: %.1f%% [%.5f - %.5f]\n",
                zoomFactor * 100, newMin, newMax);
    }

    private void updateCursor(double deltaY) {
        // A 5-pixel dead band around the press point keeps the neutral cursor; beyond it the
        // cursor shows the drag direction.
        if (deltaY < -5) {
            chartController.getPriceAxisPane().setCursor(Cursor.N_RESIZE);
        } else if (deltaY > 5) {
            chartController.getPriceAxisPane().setCursor(Cursor.S_RESIZE);
        } else {
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);
        }
    }

    public void resetZoom() {
        // Reset to defaults
        if (defaultsSet) {
            // Use reflection to set internal price range
            try {
                Field minField = chartController.getClass().getDeclaredField("priceMin");
                Field maxField = chartController.getClass().getDeclaredField("priceMax");
                minField.setAccessible(true);
                maxField.setAccessible(true);
                minField.setDouble(chartController, defaultMinPrice);
                maxField.setDouble(chartController, defaultMaxPrice);
            } catch (Exception e) {
                System.err.println("⚠️ Failed to reset price range: " + e.getMessage());
            }
        }

        // Reached even without captured defaults, in which case the range is left as is;
        // defaultsSet is never cleared, so later zooms keep the same base.
        chartController.setVerticalZoomFactor(1.0);
        chartController.setHasCustomZoom(false);
        chartController.requestRedraw();

        System.out.println("🔄 Zoom reset to 100%");
    }

    private void captureDefaults() {
        // Reads whatever range the controller holds now; this runs only while defaultsSet is
        // false, so the first capture fixes the base range.
        defaultMinPrice = chartController.getMinPrice();
        defaultMaxPrice = chartController.getMaxPrice();
        defaultsSet = true;
        System.out.printf("📌 Default price range captured: %.5f - %.5f\n",
                defaultMinPrice, defaultMaxPrice);
    }

    public void setDefaultPriceRange(double defaultMinPrice, double defaultMaxPrice) {
        // Replaces the base without touching the visible range; it takes effect on the next zoom
        // or reset.
        this.defaultMinPrice = defaultMinPrice;
        this.defaultMaxPrice = defaultMaxPrice;
        this.defaultsSet = true;
    }

    public boolean isZooming() {
        return isZooming;
    }

    public boolean isDefaultsSet() {
        return defaultsSet;
    }

    public double getDefaultMinPrice() {
        return defaultMinPrice;
    }

    public double getDefaultMaxPrice() {
        return defaultMaxPrice;
    }

    public void printDiagnostics() {
        System.out.println("=== VerticalZoomManager Diagnostics ===");
        System.out.println("Is Zooming: " + isZooming);
        System.out.println("Defaults Set: " + defaultsSet);
        if (defaultsSet) {
            System.out.printf("Default Range: [%.6f - %.6f]\n", defaultMinPrice, defaultMaxPrice);
        }
        System.out.printf("Current Zoom: %.1f%%\n", chartController.getVerticalZoomFactor() * 100);
        System.out.printf("Current Price Range: [%.6f - %.6f]\n",
                chartController.getMinPrice(), chartController.getMaxPrice());
        System.out.println("=======================================");
    }
}
