/*
 * Turns mouse, wheel and keyboard input on a JavaFX pane into a few numbers the chart can read
 * back: a scroll offset in candles, a visible-candle count, a right-side shift percentage and an
 * auto-scroll flag. It draws nothing itself; most state changes end in requestChartRedraw, which
 * calls a no-argument redrawChart or updateChart method on the controller by reflection. Handlers
 * are attached only by initialize, so the public zoom and scroll methods work before or without
 * it. The enabled flag gates only the pane handlers, not the public methods.
 */
package com.zalronix.chart.manager;

import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

/**
 * ✅ Manages zooming, scrolling, and chart shifting functionality
 * - Mouse drag scroll (handleMousePressed, Dragged, Released)
 * - Mouse wheel zoom
 * - Supports programmatic scrolling and keyboard navigation
 * - Supports chart shift (reserve empty space on right for new candles)
 */
public class ChartZoomAndScrollHandler {
    
    // ==================== REFERENCES ====================
    private final Object chartController;
    
    // ==================== STATE FLAGS ====================
    private boolean enabled = true;
    /**
     * True only between a primary-button press and its release, or until disable clears it; drag
     * events outside that window are ignored.
     */
    private boolean isDragging = false;
    /**
     * Both drag anchors are captured at press, so each drag event measures its total distance from
     * the press point rather than from the previous event, and truncation errors do not build up.
     */
    private double dragStartX;
    private int scrollOffsetAtDragStart;
    
    // ==================== ZOOM/SCROLL STATE ====================
    private int scrollOffset = 0;
    /**
     * Candles shown across the pane width; the zoom methods keep it within minVisibleCandles and
     * maxVisibleCandles, while resetZoom sets 150 directly.
     */
    private int visibleCandles = 150;
    private int minVisibleCandles = 30;
    private int maxVisibleCandles = 500;
    
    // ==================== AUTO-SCROLL STATE ====================
    private boolean autoScroll = true;
    
    // ==================== CHART SHIFT STATE ====================
    private boolean chartShift = false;
    /**
     * Percent of the width reserved on the right when chartShift is on; both setters clamp it to
     * 5..50.
     */
    private double chartShiftPercentage = 25.0;
    
    // ==================== ZOOM SENSITIVITY ====================
    private static final double ZOOM_SENSITIVITY = 0.15;
    /**
     * Candles moved per arrow-key press.
     */
    private static final int SCROLL_STEP = 5;
    
    // ==================== CONSTRUCTOR ====================
    
    public ChartZoomAndScrollHandler(Object chartController) {
        // Typed as Object because the controller is reached only through reflection in
        // requestChartRedraw; null is accepted and makes every redraw a silent no-op.
        this.chartController = chartController;
        
        System.out.println("✅ ChartZoomAndScrollHandler created");
    }
    
    // ==================== INITIALIZATION ====================
    
    public void initialize(Pane pane) {
        // A null pane leaves no handlers attached, so only the public methods can change state.
        if (pane == null) {
            System.err.println("❌ Cannot initialize ChartZoomAndScrollHandler: chartPane is null");
            return;
        }
        
        setupEventHandlers(pane);
        
        System.out.println("✅ ChartZoomAndScrollHandler initialized");
    }
    
    // ==================== EVENT HANDLERS SETUP ====================
    
    /**
     * ✅ Attaches handlers to the pane
     * - Mouse click/drag: pan chart
     * - Mouse scroll wheel: zoom
     * - Keyboard: arrow keys, +/-, Home/End for navigation
     */
    private void setupEventHandlers(Pane pane) {
        // Mouse interaction (pan/drag)
        pane.setOnMousePressed(event -> handleMousePressed(event));
        pane.setOnMouseDragged(event -> handleMouseDragged(event));
        pane.setOnMouseReleased(event -> handleMouseReleased(event));
        
        // Scroll wheel events (zoom)
        pane.setOnScroll(event -> handleScroll(event));
        
        // Keyboard navigation
        pane.setOnKeyPressed(event -> handleKeyPressed(event));
        
        // Make focusable for keyboard events
        pane.setFocusTraversable(true);
        
        System.out.println("✅ Event handlers attached");
    }

    
    // ==================== MOUSE DRAG (PAN CHART) ====================
    
    private void handleMousePressed(MouseEvent event) {
        if (!enabled) return;
        
        // Only the primary button starts a drag; other buttons return before consume, so their
        // presses still reach other handlers.
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        
        // User is interacting with chart - disable auto-scroll
        if (autoScroll) {
            // Any press turns auto-scroll off, even one that is never followed by movement.
            autoScroll = false;
            System.out.println("📊 Auto-scroll disabled (user interaction)");
        }
        
        isDragging = true;
        dragStartX = event.getX();
        scrollOffsetAtDragStart = scrollOffset;
        
        ((Pane) event.getSource()).setCursor(Cursor.CLOSED_HAND);
        
        event.consume();
    }
    
    private void handleMouseDragged(MouseEvent event) {
        if (!enabled || !isDragging) return;
        
        double deltaX = event.getX() - dragStartX;
        Pane pane = (Pane) event.getSource();
        double width = pane.getWidth();
        
        // A pane not yet laid out has zero width; returning here avoids a zero candle width and a
        // division by it.
        if (width <= 0) return;
        
        double candleWidth = width / visibleCandles;
        // Example: a 600 px pane with 150 visible candles gives 4 px per candle; dragging 30 px
        // right gives 7 (truncated toward zero), so an offset of 20 at the press becomes 13, and
        // dragging 30 px left gives -7 and an offset of 27.
        int stepCount = (int) (deltaX / candleWidth);
        
        // Dragging right lowers the offset and dragging left raises it; only zero is clamped,
        // there is no upper bound, and reaching zero here leaves auto-scroll off.
        scrollOffset = scrollOffsetAtDragStart - stepCount;
        scrollOffset = Math.max(scrollOffset, 0);
        
        requestChartRedraw();
        
        event.consume();
    }
    
    private void handleMouseReleased(MouseEvent event) {
        if (!enabled) return;
        
        // The cursor is reset only if a drag was started; a release of any button still consumes
        // the event.
        if (isDragging) {
            isDragging = false;
            Pane pane = (Pane) event.getSource();
            pane.setCursor(Cursor.DEFAULT);
            System.out.println("📊 Scroll offset: " + scrollOffset);
        }
        
        event.consume();
    }
    
    // ==================== SCROLL EVENTS (ZOOM) ====================
    
    /**
     * ✅ Scroll wheel zoom: up zooms in, down zooms out
     */
    private void handleScroll(ScrollEvent event) {
        if (!enabled) return;
        
        double deltaY = event.getDeltaY();
        
        // Only the sign of deltaY is used, so each wheel event is one zoom step whatever its size;
        // a zero delta changes nothing but is still consumed.
        if (deltaY > 0) {
            zoomIn();
        } else if (deltaY < 0) {
            zoomOut();
        }
        
        event.consume();
    }
    
    // ==================== KEYBOARD EVENTS ====================
    
    private void handleKeyPressed(KeyEvent event) {
        if (!enabled) return;
        
        KeyCode code = event.getCode();
        
        // Keys not listed fall through without consume, so they keep propagating to other
        // handlers.
        switch (code) {
            case LEFT:
                scrollLeft();
                event.consume();
                break;
            case RIGHT:
                scrollRight();
                event.consume();
                break;
            case UP:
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
    
    // ==================== ZOOM METHODS ====================
    
    public void zoomIn() {
        int oldVisible = visibleCandles;
        // Integer truncation: 150 becomes 130 (150 / 1.15 = 130.4), then the result is raised to
        // minVisibleCandles if it fell below it.
        visibleCandles = (int) (visibleCandles / (1 + ZOOM_SENSITIVITY));
        visibleCandles = Math.max(visibleCandles, minVisibleCandles);
        
        // Once the minimum is reached the count stops changing, so neither a redraw nor a log line
        // follows.
        if (visibleCandles != oldVisible) {
            System.out.println("🔍 Zoom in: " + visibleCandles + " candles");
            requestChartRedraw();
        }
    }
    
    public void zoomOut() {
        int oldVisible = visibleCandles;
        // 130 becomes 149 (130 × 1.15 = 149.5), so zooming in and then out does not land back on
        // 150; the result is capped at maxVisibleCandles.
        visibleCandles = (int) (visibleCandles * (1 + ZOOM_SENSITIVITY));
        visibleCandles = Math.min(visibleCandles, maxVisibleCandles);
        
        if (visibleCandles != oldVisible) {
            System.out.println("🔍 Zoom out: " + visibleCandles + " candles");
            requestChartRedraw();
        }
    }
    
    public void setVisibleCandles(int candles) {
        // Clamps both ways, so 1000 with the default bounds becomes 500; a redraw is requested
        // only when the value really changes.
        int clamped = Math.max(minVisibleCandles, Math.min(candles, maxVisibleCandles));
        if (clamped != visibleCandles) {
            visibleCandles = clamped;
            System.out.println("🔍 Visible candles set to: " + visibleCandles);
            requestChartRedraw();
        }
    }
    
    public void resetZoom() {
        // Sets 150 without checking the current min and max bounds and always redraws.
        visibleCandles = 150;
        System.out.println("🔄 Zoom reset to default: " + visibleCandles);
        requestChartRedraw();
    }
    
    // ==================== KEYBOARD NAVIGATION ====================
    
    public void scrollLeft() {
        // Higher offsets move toward older candles; no upper bound is applied.
        scrollOffset += SCROLL_STEP;
        if (autoScroll) {
            autoScroll = false;
            System.out.println("📊 Auto-scroll disabled");
        }
        System.out.println("⬅️ Scroll left: offset = " + scrollOffset);
        requestChartRedraw();
    }
    
    public void scrollRight() {
        scrollOffset -= SCROLL_STEP;
        scrollOffset = Math.max(scrollOffset, 0);
        // Reaching zero turns auto-scroll back on, and this also fires on every press made while
        // already at zero.
        if (scrollOffset == 0) {
            autoScroll = true;
            System.out.println("📊 Auto-scroll re-enabled");
        }
        System.out.println("➡️ Scroll right: offset = " + scrollOffset);
        requestChartRedraw();
    }
    
    public void scrollToStart() {
        // A fixed large offset is used because this class keeps no candle count from which to
        // compute the oldest position; nothing here clamps it.
        scrollOffset = 100000;
        autoScroll = false;
        System.out.println("⏮️ Scrolled to start");
        requestChartRedraw();
    }
    
    public void scrollToEnd() {
        scrollOffset = 0;
        autoScroll = true;
        System.out.println("⏭️ Scrolled to end (latest)");
        requestChartRedraw();
    }
    
    // ==================== PROGRAMMATIC SCROLL ====================
    
    public void setScrollOffset(int offset) {
        // Negative offsets clamp to zero, and auto-scroll ends up on exactly when the final offset
        // is zero.
        scrollOffset = Math.max(0, offset);
        if (scrollOffset == 0) {
            autoScroll = true;
        } else {
            autoScroll = false;
        }
        requestChartRedraw();
    }
    
    public void enableAutoScroll() {
        autoScroll = true;
        // Enabling auto-scroll also jumps back to offset zero, whereas disableAutoScroll leaves
        // the offset alone and requests no redraw.
        scrollOffset = 0;
        System.out.println("✅ Auto-scroll enabled");
        requestChartRedraw();
    }
    
    public void disableAutoScroll() {
        autoScroll = false;
        System.out.println("❌ Auto-scroll disabled");
    }
    
    public void toggleAutoScroll() {
        if (autoScroll) {
            disableAutoScroll();
        } else {
            enableAutoScroll();
        }
    }
    
    /**
     * ✅ Request chart redraw via reflection on the controller
     * Tries redrawChart() first, then updateChart()
     */
    private void requestChartRedraw() {
        if (chartController == null) {
            return;
        }
        
        // getMethod finds only public methods; a missing redrawChart throws NoSuchMethodException
        // and falls through to updateChart, while any other failure from redrawChart is logged and
        // updateChart is not tried.
        try {
            chartController.getClass()
                .getMethod("redrawChart")
                .invoke(chartController);
        } catch (NoSuchMethodException e) {
            // Try updateChart as fallback
            try {
                chartController.getClass()
                    .getMethod("updateChart")
                    .invoke(chartController);
            } catch (Exception ex) {
                // A failing fallback, including a missing updateChart, is only logged, so callers
                // never see an exception.
                System.err.println("⚠️ Could not request chart redraw: " + ex.getMessage());
            }
        } catch (Exception e) {
            // Log but don't throw
            System.err.println("⚠️ Error requesting chart redraw: " + e.getMessage());
        }
    }
    
    // ==================== ENABLE/DISABLE ====================
    
    public void enable() {
        enabled = true;
        System.out.println("✅ Zoom and scroll enabled");
    }
    
    public void disable() {
        enabled = false;
        // Clearing isDragging ends an in-progress drag so later drag events are ignored; the
        // cursor set at press is not reset here.
        isDragging = false;
        System.out.println("❌ Zoom and scroll disabled");
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isDragging() {
        return isDragging;
    }
    
    // ==================== GETTERS ====================
    
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    public int getVisibleCandles() {
        return visibleCandles;
    }
    
    public boolean isAutoScroll() {
        return autoScroll;
    }
    
    // ==================== CHART SHIFT METHODS ====================
    
    public void enableChartShift(double percentage) {
        this.chartShift = true;
        // Example: 80 is stored as 50, and 2 is stored as 5.
        this.chartShiftPercentage = Math.max(5.0, Math.min(50.0, percentage));
        System.out.println("✅ Chart shift enabled: " + chartShiftPercentage + "%");
        requestChartRedraw();
    }
    
    public void disableChartShift() {
        this.chartShift = false;
        System.out.println("❌ Chart shift disabled");
        requestChartRedraw();
    }
    
    public boolean isChartShift() {
        return chartShift;
    }
    
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }
    
    public void setChartShiftPercentage(double percentage) {
        // The value is stored even while shift is off, but a redraw is requested only when shift
        // is on.
        this.chartShiftPercentage = Math.max(5.0, Math.min(50.0, percentage));
        if (chartShift) {
            System.out.println("📊 Chart shift: " + chartShiftPercentage + "%");
            requestChartRedraw();
        }
    }
    
    // ==================== CONFIGURATION ====================
    
    public void setMinVisibleCandles(int minCandles) {
        // Floor of 10; the current visibleCandles is not re-clamped against the new bound.
        this.minVisibleCandles = Math.max(10, minCandles);
    }
    
    public void setMaxVisibleCandles(int maxCandles) {
        // Cap of 1000; the current visibleCandles is not re-clamped against the new bound.
        this.maxVisibleCandles = Math.min(1000, maxCandles);
    }
    
    public int getEffectiveVisibleCandles() {
        if (!chartShift) return visibleCandles;
        
        double shiftPct = chartShiftPercentage / 100.0;
        double effectiveRatio = 1.0 - shiftPct;
        // With 150 visible candles and a 25% shift the ratio is 0.75, so 112.5 truncates to 112
        // candles of data.
        return (int) (visibleCandles * effectiveRatio);
    }
    
    public double getZoomPercentage() {
        // 150 visible candles reads as 100%; 300 gives 50% and 30 gives 500%.
        double baseVisible = 150.0;
        return (baseVisible / visibleCandles) * 100.0;
    }
    
    // ==================== DIAGNOSTICS ====================
    
    public void printDiagnostics() {
        System.out.println("═══════════════════════════════════════════════════");
        System.out.println("📊 ChartZoomAndScrollHandler Diagnostics");
        System.out.println("═══════════════════════════════════════════════════");
        System.out.println("Enabled: " + enabled);
        System.out.println("Is Dragging: " + isDragging);
        System.out.println("Scroll Offset: " + scrollOffset);
        System.out.println("Visible Candles: " + visibleCandles);
        System.out.println("Zoom Level: " + String.format("%.1f%%", getZoomPercentage()));
        System.out.println("Auto-Scroll: " + autoScroll);
        System.out.println("Chart Shift: " + chartShift + (chartShift ? " (" + chartShiftPercentage + "%)" : ""));
        System.out.println("═══════════════════════════════════════════════════");
    }

}
