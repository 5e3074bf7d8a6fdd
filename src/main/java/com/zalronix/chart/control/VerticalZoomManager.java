package com.zalronix.chart.control;

import com.zalronix.chart.controller.ChartAreaController;

import java.lang.reflect.Field;

import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Vertical zoom on the price axis, relative to a 1.0x default baseline
 *
 * - Default baseline: 1.0x (100%) - the captured default price range
 * - Scroll/drag zooms IN (>1.0) and OUT (<1.0) from this baseline
 * - Double-click reset returns to 1.0x baseline
 */
public class VerticalZoomManager {

    /**
     * Supplies the panes and the price range. applyZoom and resetZoom also write its private
     * priceMin and priceMax fields by reflection.
     */
    private ChartAreaController chartController;

    // Zoom state
    private boolean isDragging = false;
    /**
     * Drag zoom is computed from the press position and the zoom at press time, not step by step.
     * Events dropped by the throttle therefore lose no movement until the release.
     */
    private double dragStartY;
    private double dragStartZoom;

    // CONFIGURATION
    private static final double SCROLL_SENSITIVITY = 0.12; // 12% per scroll step
    /**
     * Dragging up 100 px from 1.0 gives 1.0 * (1 + 0.1) = 1.1. Dragging down 500 px gives 0.5.
     */
    private static final double DRAG_SENSITIVITY = 0.001;  // Zoom change per pixel dragged

    private long lastDragUpdate = 0;
    /**
     * Drag events less than 16 ms after the last applied one are dropped, roughly one per 60 Hz
     * frame.
     */
    private static final long DRAG_THROTTLE_MS = 16; // 60 FPS

    public VerticalZoomManager(ChartAreaController chartController) {
        this.chartController = chartController;
    }

    /**
     * Initialize and wire event handlers
     */
    public void initialize() {
        // Panes that are still null at this point get no handlers, and this is not retried.
        setupEventHandlers();
        System.out.println("\u2705 VerticalZoomManager initialized");
    }

    /**
     * Setup mouse and scroll event handlers
     */
    private void setupEventHandlers() {
        if (chartController.getPriceAxisPane() != null) {
            chartController.getPriceAxisPane().setOnMousePressed(this::handleMousePressed);
            chartController.getPriceAxisPane().setOnMouseDragged(this::handleMouseDragged);
            chartController.getPriceAxisPane().setOnMouseReleased(this::handleMouseReleased);
            chartController.getPriceAxisPane().setOnScroll(this::handleScroll);
            chartController.getPriceAxisPane().setOnMouseClicked(this::handleDoubleClick);
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);

            System.out.println("\u2705 VerticalZoomManager event handlers attached to priceAxisPane");
        }

        // Also handle scroll on chart rootPane
        if (chartController.getChartRootPane() != null) {
            // setOnScroll replaces any handler already set on these panes. handleScroll consumes
            // the event, so a pane nested in another listed pane does not zoom twice for one
            // event.
            chartController.getChartRootPane().setOnScroll(this::handleScroll);
            System.out.println("\u2705 Scroll handler also attached to chartRootPane");
        }

        if (chartController.getPriceChartPane() != null) {
            chartController.getPriceChartPane().setOnScroll(this::handleScroll);
            System.out.println("\u2705 Scroll handler also attached to priceChartPane");
        }
    }

    /**
     * Handle double-click to reset to 1.0x
     */
    private void handleDoubleClick(MouseEvent event) {
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            resetZoom();
            event.consume();
        }
    }

    /**
     * Handle mouse press to start drag
     */
    private void handleMousePressed(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) return;

        isDragging = true;
        dragStartY = event.getY();
        // Reading the zoom from the controller lets a drag continue from whatever level scrolling
        // left.
        dragStartZoom = chartController.getVerticalZoomFactor();

        // Ensure zoom manager captures defaults
        if (!defaultSet) {
            // The baseline is taken from the controller's range on the first interaction. It is
            // never taken again, only replaced through setDefaults, so later range changes in the
            // controller do not move it.
            captureDefaults();
        }

        event.consume();
    }

    /**
     * Handle mouse drag for vertical zoom
     */
    private void handleMouseDragged(MouseEvent event) {
        if (!isDragging) return;

        // Throttle for performance
        long now = System.currentTimeMillis();
        if (now - lastDragUpdate < DRAG_THROTTLE_MS) return;
        lastDragUpdate = now;

        double deltaY = event.getY() - dragStartY;

        // Dragging up = zoom in (smaller range), dragging down = zoom out
        double zoomFactor = dragStartZoom * (1.0 - deltaY * DRAG_SENSITIVITY);
        // Uses the same 0.5x to 4.0x limits as scrolling.
        zoomFactor = Math.max(0.5, Math.min(4.0, zoomFactor)); // Clamp to 0.5x - 4.0x

        applyZoom(zoomFactor);
        updateCursor(deltaY);

        event.consume();
    }

    /**
     * Handle mouse release to end drag
     */
    private void handleMouseReleased(MouseEvent event) {
        if (isDragging) {
            isDragging = false;
            // Only the price axis pane has this handler, so that pane is present whenever this
            // runs.
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);
            System.out.println("\ud83d\udd0d Vertical zoom completed");
        }
        event.consume();
    }

    /**
     * Handle scroll for vertical zoom from 1.0x baseline
     */
    private void handleScroll(ScrollEvent event) {
        // Ensure we have defaults captured before zooming
        if (!defaultSet) {
            captureDefaults();
        }

        double currentZoom = chartController.getVerticalZoomFactor();
        double newZoom;

        if (event.getDeltaY() > 0) {
            // Scroll up = zoom in (narrower price range)
            newZoom = currentZoom * (1.0 + SCROLL_SENSITIVITY);
        } else if (event.getDeltaY() < 0) {
            // Scroll down = zoom out (wider price range)
            newZoom = currentZoom / (1.0 + SCROLL_SENSITIVITY);
        } else {
            // Zero delta, such as a purely horizontal scroll, is left unconsumed.
            return;
        }

        // Clamp zoom factor (allows both zoom in and zoom out from baseline)
        newZoom = Math.max(0.5, Math.min(4.0, newZoom)); // 0.5x (zoomed out) - 4.0x (zoomed in)
        applyZoom(newZoom);
        event.consume();
    }

    /**
     * Apply zoom by scaling around the DEFAULT midpoint
     *
     * Formula: newRange = originalRange / zoomFactor
     *          newMin = midpoint - (newRange / 2)
     *          newMax = midpoint + (newRange / 2)
     */
    private void applyZoom(double zoomFactor) {
        // Ensure defaults are captured
        if (!defaultSet) {
            captureDefaults();
        }

        // Scale price range around DEFAULT midpoint (baseline)
        double defaultRange = defaultMaxPrice - defaultMinPrice;
        // The clamp keeps the factor at 0.5 or above, so this never divides by zero. For example,
        // a default of 1.1000-1.2000 at 2.0x gives a range of 0.05 around 1.15, which is
        // 1.1250-1.1750.
        double newRange = defaultRange / zoomFactor;
        double defaultMid = (defaultMinPrice + defaultMaxPrice) / 2.0;

        double newMin = defaultMid - newRange / 2.0;
        double newMax = defaultMid + newRange / 2.0;

        // Update chart controller
        chartController.setVerticalZoomFactor(zoomFactor);

        // Set internal price range via reflection
        try {
            // getDeclaredField searches only the runtime class itself. If either field is missing,
            // the error is logged, but the factor and redraw below still run with the old range.
            Field minField = chartController.getClass().getDeclaredField("priceMin");
            Field maxField = chartController.getClass().getDeclaredField("priceMax");
            minField.setAccessible(true);
            maxField.setAccessible(true);
            minField.setDouble(chartController, newMin);
            maxField.setDouble(chartController, newMax);
        } catch (Exception e) {
            System.err.println("\u26a0\ufe0f Failed to set price range via reflection: " + e.getMessage());
        }

        // Mark as custom zoom if different from 1.0
        chartController.setHasCustomZoom(zoomFactor != 1.0);

        // Trigger redraw
        chartController.requestRedraw();

        System.out.printf("\ud83d\udcca Vertical zoom: %.1f%% [%.5f - %.5f]\n",
                zoomFactor * 100, newMin, newMax);
    }

    /**
     * Update cursor based on drag direction
     */
    private void updateCursor(double deltaY) {
        // Movement within 5 px of the press point keeps the neutral cursor.
        if (deltaY < -5) {
            chartController.getPriceAxisPane().setCursor(Cursor.N_RESIZE);
        } else if (deltaY > 5) {
            chartController.getPriceAxisPane().setCursor(Cursor.S_RESIZE);
        } else {
            chartController.getPriceAxisPane().setCursor(Cursor.V_RESIZE);
        }
    }

    /**
     * Reset zoom to default 1.0x
     */
    public void resetZoom() {
        // Restore default price range
        if (defaultSet) {
            // If no baseline was ever captured, only the factor and the flag are reset; the price
            // range is left as is.
            try {
                Field minField = chartController.getClass().getDeclaredField("priceMin");
                Field maxField = chartController.getClass().getDeclaredField("priceMax");
                minField.setAccessible(true);
                maxField.setAccessible(true);
                minField.setDouble(chartController, defaultMinPrice);
                maxField.setDouble(chartController, defaultMaxPrice);
            } catch (Exception e) {
                System.err.println("\u26a0\ufe0f Failed to reset price range: " + e.getMessage());
            }
        }

        // Reset zoom to 1.0x baseline
        chartController.setVerticalZoomFactor(1.0);
        chartController.setHasCustomZoom(false);

        chartController.requestRedraw();
        System.out.println("\ud83d\udd04 Zoom reset to 100%");
    }

    // Default baseline price range
    private double defaultMinPrice;
    private double defaultMaxPrice;
    private boolean defaultSet = false;

    /**
     * Capture current price range as default baseline
     */
    private void captureDefaults() {
        // If the captured min equals the max, the range is 0 and every zoom level gives the same
        // bounds.
        this.defaultMinPrice = chartController.getMinPrice();
        this.defaultMaxPrice = chartController.getMaxPrice();
        this.defaultSet = true;
        System.out.printf("\ud83d\udccc Default price range captured: %.5f - %.5f\n",
                defaultMinPrice, defaultMaxPrice);
    }

    /**
     * Manually set default values
     */
    public void setDefaults(double defaultMin, double defaultMax) {
        // Takes effect on the next zoom or reset, not immediately. The order of min and max is not
        // checked.
        this.defaultMinPrice = defaultMin;
        this.defaultMaxPrice = defaultMax;
        this.defaultSet = true;
    }

    /**
     * Check if a drag zoom is in progress
     */
    public boolean isZooming() {
        // True only during a mouse drag; scroll zooming does not set it.
        return isDragging;
    }

    /**
     * Check if defaults are captured
     */
    public boolean isDefaultsSet() {
        return defaultSet;
    }

    /**
     * Get default min price
     */
    public double getDefaultMinPrice() {
        return defaultMinPrice;
    }

    /**
     * Get default max price
     */
    public double getDefaultMaxPrice() {
        return defaultMaxPrice;
    }

    /**
     * Debug helper
     */
    public void printDiagnostics() {
        System.out.println("=== VerticalZoomManager Diagnostics ===");
        System.out.println("Is Zooming: " + isDragging);
        System.out.println("Defaults Set: " + defaultSet);
        if (defaultSet) {
            System.out.printf("Default Range: [%.6f - %.6f]\n",
                    defaultMinPrice, defaultMaxPrice);
        }
        System.out.printf("Current Zoom: %.1f%%\n",
                chartController.getVerticalZoomFactor() * 100);
        System.out.printf("Current Price Range: [%.6f - %.6f]\n",
                chartController.getMinPrice(), chartController.getMaxPrice());
        System.out.println("=======================================");
    }
}
