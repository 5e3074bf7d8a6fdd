/*
 * Turns mouse, wheel and keyboard input on a JavaFX pane into a horizontal view state: a zoom
 * level within ZoomLevel's bounds, the candle count that level maps to, and a scroll offset
 * counted in candles back from the newest data. Each change that alters what is shown calls
 * requestRedraw, which reflectively invokes redrawChart or, when the chart object lacks it,
 * updateChart. initialize must receive the pane before any input has an effect, though the public
 * methods work without it. Auto-scroll is turned off by scrolling left, dragging or scrollToStart,
 * and turned back on when scrollRight, scrollToEnd, setScrollOffset or enableAutoScroll brings the
 * offset to zero.
 */
package com.zalronix.chart.control;

import com.zalronix.chart.viewport.ZoomLevel;
import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

/**
 * HorizontalZoomManager - Manages horizontal zoom and scroll for the chart
 * using zoom levels 0-5.
 */
public class HorizontalZoomManager {

    // ====================================================================
    // DEPENDENCIES
    // ====================================================================

    private final Object chart;

    // ====================================================================
    // STATE
    // ====================================================================

    private boolean enabled = true;
    /**
     * Set only by a primary-button press; the drag handler ignores events while it is false, and
     * disableZoomAndScroll clears it so an interrupted drag does not resume.
     */
    private boolean isDragging = false;

    // Drag tracking (for scrolling)
    private double dragStartX;
    /**
     * Drag handlers compute from this snapshot and the start X rather than from the previous
     * event, because each candle delta is truncated to an int; stepping from the last position
     * would round every small move to zero and the chart would never scroll.
     */
    private int scrollOffsetAtDragStart; // Offset when drag started

    // Zoom level (0-5)
    private int currentZoomLevel = 2; // Default zoom level
    /**
     * Derived from currentZoomLevel and recomputed by zoomIn, zoomOut and setZoomLevel whenever
     * the level changes; drag conversion, getZoomPercentage and getEffectiveVisibleCandles all
     * read it.
     */
    private int visibleCandles = ZoomLevel.getCandleCountForLevel(currentZoomLevel);

    /**
     * Candles back from the newest data, where 0 shows the latest candle; every setter keeps it at
     * or above 0, but nothing here caps it from above (scrollLeft and scrollToStart only add).
     */
    private int scrollOffset = 0;

    // Keyboard scroll step
    private static final int SCROLL_STEP = 5;

    // Auto-scroll
    private boolean autoScroll = true;

    // Chart shift
    private boolean chartShiftEnabled = false;
    /**
     * Setters clamp this to 5..50; the default of 25 lies inside that range.
     */
    private double chartShiftPercentage = 25.0;

    // ====================================================================
    // CONSTRUCTOR
    // ====================================================================

    /**
     * Constructor
     *
     * @param chart Chart object that is asked to redraw (via "redrawChart" or "updateChart")
     */
    public HorizontalZoomManager(Object chart) {
        // The chart may be null, in which case requestRedraw does nothing and the manager only
        // tracks state.
        this.chart = chart;
        System.out.println("✅ HorizontalZoomManager created with ZoomLevel support");
        System.out.println("📊 Default Zoom Level: " + currentZoomLevel + " (" +
                visibleCandles + " candles)");
    }

    // ====================================================================
    // INITIALIZATION
    // ====================================================================

    /**
     * Initialize event handlers
     *
     * @param chartPane The main chart pane
     */
    public void initialize(Pane chartPane) {
        // Returns without attaching handlers, so the manager then changes only through direct
        // method calls.
        if (chartPane == null) {
            System.err.println("❌ Cannot initialize HorizontalZoomManager: chartPane is null");
            return;
        }

        attachEventHandlers(chartPane);
        System.out.println("✅ HorizontalZoomManager initialized");
    }

    /**
     * Attach all event handlers
     */
    private void attachEventHandlers(Pane chartPane) {
        // Each setOnX replaces any handler installed earlier through the same property, and a
        // later setOnX call elsewhere on this pane would replace these.
        chartPane.setOnMousePressed(e -> handleMousePressed(e));
        chartPane.setOnMouseDragged(e -> handleMouseDragged(e));
        chartPane.setOnMouseReleased(e -> handleMouseReleased(e));
        chartPane.setOnScroll(e -> handleScroll(e));
        chartPane.setOnKeyPressed(e -> handleKeyPressed(e));

        // Key events go only to the focused node, so the pane must be able to take focus for
        // handleKeyPressed to receive arrows and plus/minus.
        chartPane.setFocusTraversable(true);

        System.out.println("✅ Event handlers attached");
    }

    // ====================================================================
    // ZOOM OPERATIONS
    // ====================================================================

    /**
     * Zoom in: moves to the next higher zoom level (max 5)
     */
    public void zoomIn() {
        // At the upper bound the level stays as it is and no redraw is requested.
        if (currentZoomLevel < ZoomLevel.MAX_LEVEL) {
            currentZoomLevel++;
            visibleCandles = ZoomLevel.getCandleCountForLevel(currentZoomLevel);

            System.out.println("🔍 Zoom IN: Level " + currentZoomLevel +
                    " → " + visibleCandles + " candles");

            requestRedraw();
        } else {
            System.out.println("⚠️ Already at maximum zoom (Level " + currentZoomLevel + ")");
        }
    }

    /**
     * Zoom out: moves to the next lower zoom level (min 0)
     */
    public void zoomOut() {
        // At the lower bound the level stays as it is and no redraw is requested.
        if (currentZoomLevel > ZoomLevel.MIN_LEVEL) {
            currentZoomLevel--;
            visibleCandles = ZoomLevel.getCandleCountForLevel(currentZoomLevel);

            System.out.println("🔍 Zoom OUT: Level " + currentZoomLevel +
                    " → " + visibleCandles + " candles");

            requestRedraw();
        } else {
            System.out.println("⚠️ Already at minimum zoom (Level " + currentZoomLevel + ")");
        }
    }

    /**
     * Set specific zoom level (0-5)
     *
     * @param level Zoom level
     */
    public void setZoomLevel(int level) {
        // An out-of-range level (for example 7) is only logged; a level equal to the current one
        // changes nothing and skips the redraw.
        if (level >= ZoomLevel.MIN_LEVEL && level <= ZoomLevel.MAX_LEVEL) {
            if (level != currentZoomLevel) {
                currentZoomLevel = level;
                visibleCandles = ZoomLevel.getCandleCountForLevel(currentZoomLevel);

                System.out.println("🔍 Zoom Level set to: " + currentZoomLevel +
                        " (" + visibleCandles + " candles)");

                requestRedraw();
            }
        } else {
            System.err.println("❌ Invalid zoom level: " + level + " (must be 0-5)");
        }
    }

    /**
     * Reset to default zoom level (Level 2)
     */
    public void resetZoom() {
        // If the level is already 2, setZoomLevel does nothing and no redraw occurs, yet the reset
        // message still prints.
        setZoomLevel(2);
        System.out.println("🔄 Zoom reset to default");
    }

    // ====================================================================
    // MOUSE EVENT HANDLERS
    // ====================================================================

    /**
     * Start dragging and remember the scroll offset at drag start
     */
    private void handleMousePressed(MouseEvent event) {
        if (!enabled) return;

        // Secondary and middle presses return before consume, so other handlers on the pane still
        // receive them.
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        // Any primary press turns auto-scroll off, even if the mouse is then released without
        // moving.
        if (autoScroll) {
            autoScroll = false;
            System.out.println("📊 Auto-scroll disabled (user interaction)");
        }

        isDragging = true;
        dragStartX = event.getX();

        // Save offset at drag start
        scrollOffsetAtDragStart = scrollOffset;

        // The cast holds because attachEventHandlers installs these handlers only on a Pane.
        Pane source = (Pane) event.getSource();
        source.setCursor(Cursor.CLOSED_HAND);

        event.consume();
    }

    /**
     * Calculate offset from drag START, not previous position
     */
    private void handleMouseDragged(MouseEvent event) {
        // Drag events that arrive without a preceding primary press are ignored.
        if (!enabled || !isDragging) return;

        // Calculate total drag distance from START
        double totalDeltaX = event.getX() - dragStartX;

        // Convert pixel distance to candle count
        Pane source = (Pane) event.getSource();
        double chartWidth = source.getWidth();

        // Before layout the width can be zero, which would make candleWidth zero and the division
        // below meaningless.
        if (chartWidth <= 0) return;

        double candleWidth = chartWidth / visibleCandles;
        // Example: width 800 with 100 visible candles gives 8 px per candle; a 50 px drag right
        // gives 6.25, truncated toward zero to 6, so a start offset of 20 becomes 14, while 50 px
        // left gives -6 and an offset of 26.
        int candleDelta = (int) (totalDeltaX / candleWidth);

        // Calculate new offset from start position
        // Drag right (positive) = decrease offset (towards the latest data)
        // Drag left (negative) = increase offset (towards older data)
        scrollOffset = scrollOffsetAtDragStart - candleDelta;

        // Clamp to valid range
        scrollOffset = Math.max(scrollOffset, 0);

        // Redraws on every drag event, even when candleDelta has not changed since the last one.
        requestRedraw();
        event.consume();
    }

    /**
     * End dragging; the final offset is kept
     */
    private void handleMouseReleased(MouseEvent event) {
        if (!enabled) return;

        // A release with no drag in progress (such as after a secondary press) only reaches the
        // consume below.
        if (isDragging) {
            isDragging = false;

            Pane source = (Pane) event.getSource();
            source.setCursor(Cursor.DEFAULT);

            // Keep the final scroll offset (chart stays where user left it)
            System.out.println("📊 Scroll offset: " + scrollOffset);
        }

        event.consume();
    }

    /**
     * Handle mouse wheel - Zoom in/out
     */
    private void handleScroll(ScrollEvent event) {
        if (!enabled) return;

        double deltaY = event.getDeltaY();

        // Each wheel event moves exactly one level whatever its magnitude; a zero delta does
        // nothing.
        if (deltaY > 0) {
            zoomIn();
        } else if (deltaY < 0) {
            zoomOut();
        }

        event.consume();
    }

    /**
     * Handle keyboard shortcuts for scrolling and zooming
     */
    private void handleKeyPressed(KeyEvent event) {
        if (!enabled) return;

        KeyCode key = event.getCode();

        // Keys not listed fall through unconsumed, leaving them to other handlers.
        switch (key) {
            case LEFT:
                scrollLeft();
                event.consume();
                break;

            case RIGHT:
                scrollRight();
                event.consume();
                break;

            case UP:
            // PLUS and MINUS cover the main keyboard, ADD and SUBTRACT the numeric keypad.
            case PLUS:
            case ADD:
                zoomIn();
                event.consume();
                break;

            case DOWN:
            case MINUS:
            case SUBTRACT:
                zoomOut();
                event.consume();
                break;

            case HOME:
                scrollToStart();
                event.consume();
                break;

            case END:
                scrollToEnd();
                event.consume();
                break;
        }
    }

    // ====================================================================
    // SCROLL OPERATIONS
    // ====================================================================

    /**
     * Scroll left by SCROLL_STEP candles
     */
    public void scrollLeft() {
        // With no upper clamp, repeated calls keep adding 5.
        scrollOffset += SCROLL_STEP;

        if (autoScroll) {
            autoScroll = false;
            System.out.println("📊 Auto-scroll disabled");
        }

        System.out.println("⬅️ Scroll left: offset = " + scrollOffset);
        requestRedraw();
    }

    /**
     * Scroll right by SCROLL_STEP candles
     */
    public void scrollRight() {
        // Example: offset 3 becomes -2, is clamped to 0, and auto-scroll turns back on; at 0 every
        // further call prints the re-enabled message again.
        scrollOffset -= SCROLL_STEP;
        scrollOffset = Math.max(scrollOffset, 0);

        if (scrollOffset == 0) {
            autoScroll = true;
            System.out.println("📊 Auto-scroll re-enabled");
        }

        System.out.println("➡️ Scroll right: offset = " + scrollOffset);
        requestRedraw();
    }

    /**
     * Scroll to start (oldest data)
     */
    public void scrollToStart() {
        // A fixed large value stands in for the data length, which this class does not know.
        scrollOffset = 100000; // Large offset to reach the oldest data
        autoScroll = false;
        System.out.println("⏮️ Scrolled to start");
        requestRedraw();
    }

    /**
     * Scroll to end (newest data)
     */
    public void scrollToEnd() {
        scrollOffset = 0;
        autoScroll = true;
        System.out.println("⏭️ Scrolled to end");
        requestRedraw();
    }

    /**
     * Set scroll offset directly
     */
    public void setScrollOffset(int offset) {
        // Negative input clamps to 0, so setScrollOffset(-4) leaves offset 0 and auto-scroll on.
        this.scrollOffset = Math.max(0, offset);
        this.autoScroll = (scrollOffset == 0);
        requestRedraw();
    }

    // ====================================================================
    // AUTO-SCROLL CONTROL
    // ====================================================================

    /**
     * Enable auto-scroll
     */
    public void enableAutoScroll() {
        autoScroll = true;
        // Resetting the offset with the flag keeps auto-scroll and offset 0 consistent.
        scrollOffset = 0;
        System.out.println("✅ Auto-scroll enabled");
        requestRedraw();
    }

    /**
     * Disable auto-scroll
     */
    public void disableAutoScroll() {
        // The offset is left unchanged and no redraw is requested.
        autoScroll = false;
        System.out.println("❌ Auto-scroll disabled");
    }

    /**
     * Toggle auto-scroll
     */
    public void toggleAutoScroll() {
        if (autoScroll) {
            disableAutoScroll();
        } else {
            enableAutoScroll();
        }
    }

    // ====================================================================
    // CHART SHIFT
    // ====================================================================

    /**
     * Enable chart shift (percentage clamped to 5-50)
     */
    public void enableChartShift(double percentage) {
        chartShiftEnabled = true;
        // Example: 70 becomes 50 and 2 becomes 5.
        chartShiftPercentage = Math.max(5, Math.min(50, percentage));
        System.out.println("✅ Chart shift enabled: " + chartShiftPercentage + "%");
        requestRedraw();
    }

    /**
     * Disable chart shift
     */
    public void disableChartShift() {
        chartShiftEnabled = false;
        System.out.println("❌ Chart shift disabled");
        requestRedraw();
    }

    /**
     * Set chart shift percentage
     */
    public void setChartShiftPercentage(double percentage) {
        // A value stored while shift is disabled is overwritten by enableChartShift's own
        // argument, and no redraw is requested then.
        chartShiftPercentage = Math.max(5, Math.min(50, percentage));
        if (chartShiftEnabled) {
            System.out.println("📊 Chart shift: " + chartShiftPercentage + "%");
            requestRedraw();
        }
    }

    // ====================================================================
    // REDRAW
    // ====================================================================

    /**
     * Request redraw
     */
    private void requestRedraw() {
        if (chart == null) return;

        try {
            // getMethod finds only public no-argument methods, inherited ones included; if
            // redrawChart exists but throws, the outer catch logs it and updateChart is not tried.
            chart.getClass().getMethod("redrawChart").invoke(chart);
        } catch (NoSuchMethodException e) {
            try {
                // Reached only when the chart has no public redrawChart.
                chart.getClass().getMethod("updateChart").invoke(chart);
            } catch (Exception e2) {
                System.err.println("⚠️ Could not request chart redraw: " + e2.getMessage());
            }
        } catch (Exception e) {
            // Failures are logged, never rethrown, so event handling continues.
            System.err.println("⚠️ Error requesting chart redraw: " + e.getMessage());
        }
    }

    // ====================================================================
    // ENABLE/DISABLE
    // ====================================================================

    public void enableZoomAndScroll() {
        enabled = true;
        System.out.println("✅ Zoom and scroll enabled");
    }

    public void disableZoomAndScroll() {
        // Clearing isDragging stops a drag in progress from continuing if handling is later
        // re-enabled.
        enabled = false;
        isDragging = false;
        System.out.println("❌ Zoom and scroll disabled");
    }

    // ====================================================================
    // GETTERS
    // ====================================================================

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDragging() {
        return isDragging;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getVisibleCandles() {
        return visibleCandles;
    }

    /**
     * Get current zoom level (0-5)
     */
    public int getCurrentZoomLevel() {
        return currentZoomLevel;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public boolean isChartShift() {
        return chartShiftEnabled;
    }

    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }

    // ====================================================================
    // UTILITY
    // ====================================================================

    /**
     * Can zoom in?
     */
    public boolean canZoomIn() {
        // True exactly when zoomIn would change the level.
        return currentZoomLevel < ZoomLevel.MAX_LEVEL;
    }

    /**
     * Can zoom out?
     */
    public boolean canZoomOut() {
        // True exactly when zoomOut would change the level.
        return currentZoomLevel > ZoomLevel.MIN_LEVEL;
    }

    /**
     * Get current zoom percentage (for display)
     */
    public String getZoomPercentage() {
        // Base: Level 2 = 100%
        double base = ZoomLevel.getCandleCountForLevel(2);
        double current = visibleCandles;
        // Level 2 counts as 100%; if level 2 shows 100 candles and the current level shows 50, the
        // result is 200%, so fewer candles read as a higher percentage.
        double percentage = (base / current) * 100.0;
        return String.format("%.0f%%", percentage);
    }

    /**
     * Get effective visible candles
     */
    public int getEffectiveVisibleCandles() {
        if (!chartShiftEnabled) {
            return visibleCandles;
        }

        // Example: 100 candles with a 25% shift leaves 0.75, so 75 candles; 99 candles gives
        // 74.25, truncated to 74.
        double visiblePercentage = 1.0 - (chartShiftPercentage / 100.0);
        return (int) (visibleCandles * visiblePercentage);
    }

    /**
     * Print diagnostics
     */
    public void printDiagnostics() {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📊 HorizontalZoomManager Diagnostics");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("Enabled: " + enabled);
        System.out.println("Zoom Level: " + currentZoomLevel + " (0-5)");
        System.out.println("Visible Candles: " + visibleCandles);
        System.out.println("Scroll Offset: " + scrollOffset);
        System.out.println("Auto-Scroll: " + autoScroll);
        System.out.println("Chart Shift: " + chartShiftEnabled +
                (chartShiftEnabled ? " (" + chartShiftPercentage + "%)" : ""));
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
}
