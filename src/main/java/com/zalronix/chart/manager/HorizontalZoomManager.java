package com.zalronix.chart.manager;

import com.zalronix.chart.zoom.ZoomLevel;

import javafx.scene.Cursor;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

/**
 * HorizontalZoomManager - Handles horizontal zoom and scroll operations
 * 
 * <p>This manager provides TradingView-like zoom functionality:</p>
 * <ul>
 *   <li>Horizontal zoom with mouse wheel (Zoom In/Out)</li>
 *   <li>Horizontal scroll with mouse drag</li>
 *   <li>Keyboard navigation (arrow keys)</li>
 *   <li>Zoom level limits and bounds checking</li>
 *   <li>Auto-scroll to latest data</li>
 * </ul>
 * 
 * <p>Features:</p>
 * <ul>
 *   <li>Drag-to-pan functionality</li>
 *   <li>Keyboard shortcuts (+/- for zoom, arrows for scroll)</li>
 *   <li>Zoom percentage display</li>
 *   <li>Minimum/Maximum zoom limits</li>
 * </ul>
 */
public class HorizontalZoomManager {
    
    // References
    private final Object chartController; // ChartAreaController reference
    
    // State Management
    private boolean enabled = true;
    private boolean isDragging = false;
    private double dragStartX;
    private int scrollOffsetAtDragStart;
    
    // Zoom State - Using ZoomLevel (TradingView style)
    private int currentZoomLevel = 2; // Default: Level 2
    /**
     * Field initializers run in textual order, so this line must stay below currentZoomLevel,
     * which it reads to seed the candle count.
     */
    private int visibleCandles = ZoomLevel.getByLevel(currentZoomLevel);
    /**
     * Counted back from the newest candle: 0 shows the latest data and larger values show older
     * data. Every setter here keeps it at 0 or above.
     */
    private int scrollOffset = 0; // Number of candles skipped from the end
    
    // Scroll Configuration
    private static final int SCROLL_STEP = 5; // Candles to scroll per arrow key press
    private boolean autoScroll = true; // Auto-scroll to latest data
    
    // Chart Shift Configuration
    private boolean chartShift = false; // Reserve space at right side
    private double chartShiftPercentage = 25.0; // Percentage of chart width to reserve
    
    /**
     * Constructor
     * 
     * @param chartController Reference to ChartAreaController for redraw requests
     */
    public HorizontalZoomManager(Object chartController) {
        // This is held as a plain Object and reached only by reflection, so the object passed must
        // expose a public no-argument redrawChart or updateChart for redraws to happen. Null turns
        // every redraw request into a no-op.
        this.chartController = chartController;
        System.out.println("✅ HorizontalZoomManager created with ZoomLevel support");
        System.out.println("📊 Default Zoom Level: " + currentZoomLevel + " (" + visibleCandles + " candles)");
    }
    
    /**
     * Initializes zoom and scroll handlers on the chart pane
     * 
     * <p>This method attaches all necessary event handlers for:</p>
     * <ul>
     *   <li>Mouse wheel scrolling</li>
     *   <li>Mouse drag panning</li>
     *   <li>Keyboard navigation</li>
     * </ul>
     * 
     * @param chartPane The pane to attach handlers to
     */
    public void initialize(Pane chartPane) {
        if (chartPane == null) {
            System.err.println("❌ Cannot initialize HorizontalZoomManager: chartPane is null");
            return;
        }
        
        // The handlers use the setOnX properties, which replace any handler set the same way
        // earlier, so calling this twice does not duplicate events.
        setupEventHandlers(chartPane);
        System.out.println("✅ HorizontalZoomManager initialized");
    }
    
    /**
     * Sets up all event handlers for zoom and scroll
     * 
     * @param chartPane The pane to attach handlers to
     */
    private void setupEventHandlers(Pane chartPane) {
        // Mouse pressed - Start drag
        chartPane.setOnMousePressed(event -> handleMousePressed(event));
        
        // Mouse dragged - Pan chart
        chartPane.setOnMouseDragged(event -> handleMouseDragged(event));
        
        // Mouse released - End drag
        chartPane.setOnMouseReleased(event -> handleMouseReleased(event));
        
        // Scroll wheel - Zoom
        chartPane.setOnScroll(event -> handleScroll(event));
        
        // Keyboard - Navigation
        chartPane.setOnKeyPressed(event -> handleKeyPressed(event));
        // Key events reach only the focused node, so the pane must be focus-traversable for the
        // arrow and +/- keys to work.
        chartPane.setFocusTraversable(true);
        
        System.out.println("✅ Event handlers attached");
    }
    
    /**
     * Zooms in by one step (TradingView style)
     * Makes candles appear larger (fewer candles visible)
     */
    public void zoomIn() {
        // A higher level means fewer visible candles.
        if (currentZoomLevel < ZoomLevel.MAX_LEVEL) {
            currentZoomLevel++;
            visibleCandles = ZoomLevel.getByLevel(currentZoomLevel);
            
            System.out.println("🔍 Zoom IN: Level " + currentZoomLevel + " → " + visibleCandles + " candles");
            requestChartRedraw();
        } else {
            System.out.println("⚠️ Already at maximum zoom (Level " + currentZoomLevel + ")");
        }
    }
    
    /**
     * Zooms out by one step (TradingView style)
     * Makes candles appear smaller (more candles visible)
     */
    public void zoomOut() {
        if (currentZoomLevel > ZoomLevel.MIN_LEVEL) {
            currentZoomLevel--;
            visibleCandles = ZoomLevel.getByLevel(currentZoomLevel);
            
            System.out.println("🔍 Zoom OUT: Level " + currentZoomLevel + " → " + visibleCandles + " candles");
            requestChartRedraw();
        } else {
            System.out.println("⚠️ Already at minimum zoom (Level " + currentZoomLevel + ")");
        }
    }
    
    /**
     * Sets zoom level explicitly
     * 
     * @param level Zoom level (0-5)
     */
    public void setZoomLevel(int level) {
        // Out-of-range values are logged and ignored. Setting the current level again skips the
        // redraw.
        if (level >= ZoomLevel.MIN_LEVEL && level <= ZoomLevel.MAX_LEVEL) {
            if (level != currentZoomLevel) {
                currentZoomLevel = level;
                visibleCandles = ZoomLevel.getByLevel(currentZoomLevel);
                System.out.println("🔍 Zoom Level set to: " + currentZoomLevel + " (" + visibleCandles + " candles)");
                requestChartRedraw();
            }
        } else {
            System.err.println("❌ Invalid zoom level: " + level + " (must be 0-5)");
        }
    }
    
    /**
     * Resets zoom to default level (Level 2)
     */
    public void resetZoom() {
        // This goes through setZoomLevel, so no redraw happens when already at level 2, though the
        // reset message still prints.
        setZoomLevel(2); // Default level
        System.out.println("🔄 Zoom reset to default");
    }
    
    /**
     * Handles mouse pressed event (start drag)
     */
    private void handleMousePressed(MouseEvent event) {
        if (!enabled) return;
        
        // A plain pane does not take focus on click, so request it for keyboard navigation
        ((Pane) event.getSource()).requestFocus();
        
        // Only allow drag with primary mouse button
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        
        // Disable auto-scroll when user interacts
        if (autoScroll) {
            // Any primary press turns auto-scroll off, even a click that never moves.
            autoScroll = false;
            System.out.println("📊 Auto-scroll disabled (user interaction)");
        }
        
        isDragging = true;
        dragStartX = event.getX();
        // The drag handler works from the press point and this snapshot, not from the previous
        // drag event, so rounding never builds up over a long drag.
        scrollOffsetAtDragStart = scrollOffset;
        
        // Change cursor to indicate dragging
        ((Pane) event.getSource()).setCursor(Cursor.CLOSED_HAND);
        
        event.consume();
    }
    
    /**
     * Handles mouse dragged event (pan chart)
     */
    private void handleMouseDragged(MouseEvent event) {
        if (!enabled || !isDragging) return;
        
        double deltaX = event.getX() - dragStartX;
        
        // Calculate how many candles to shift
        double chartWidth = ((Pane) event.getSource()).getWidth();
        // A pane that has not been laid out yet has zero width; returning here avoids dividing by
        // it below.
        if (chartWidth <= 0) return;
        
        double candleWidth = chartWidth / visibleCandles;
        // The cast truncates toward zero, so the chart moves only after the pointer has travelled
        // a full candle width. Example: an 800 px pane with 100 visible candles gives 8 px per
        // candle; a 20 px drag to the right shifts 2 candles, and a 20 px drag to the left shifts
        // -2.
        int candleShift = (int)(deltaX / candleWidth);
        
        // Update scroll offset (dragging right reduces the offset)
        scrollOffset = scrollOffsetAtDragStart - candleShift;
        // Only the lower bound is enforced here; how far back the view may go is not limited.
        scrollOffset = Math.max(scrollOffset, 0); // Don't scroll beyond latest data
        
        // Auto-scroll stays off even if the drag ends at offset 0. Only scrollRight, scrollToEnd,
        // setScrollOffset and enableAutoScroll turn it back on.
        requestChartRedraw();
        event.consume();
    }
    
    /**
     * Handles mouse released event (end drag)
     */
    private void handleMouseReleased(MouseEvent event) {
        if (!enabled) return;
        
        if (isDragging) {
            isDragging = false;
            
            // Restore cursor
            ((Pane) event.getSource()).setCursor(Cursor.DEFAULT);
            
            System.out.println("📊 Scroll offset: " + scrollOffset);
        }
        
        // Consumed whether or not a drag was in progress, including releases of other buttons.
        event.consume();
    }
    
    /**
     * Handles mouse wheel scroll event (zoom)
     */
    private void handleScroll(ScrollEvent event) {
        if (!enabled) return;
        
        // Only the sign matters: each wheel event moves exactly one zoom level whatever its size.
        // A purely horizontal scroll (deltaY 0) changes nothing but is still consumed.
        double deltaY = event.getDeltaY();
        
        // Zoom in/out based on scroll direction
        if (deltaY > 0) {
            zoomIn();
        } else if (deltaY < 0) {
            zoomOut();
        }
        
        event.consume();
    }
    
    /**
     * Handles keyboard events (navigation)
     */
    private void handleKeyPressed(KeyEvent event) {
        if (!enabled) return;
        
        KeyCode code = event.getCode();
        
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
            // PLUS and MINUS are the main-keyboard keys; ADD and SUBTRACT are the numeric keypad
            // ones.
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
                // Scroll to beginning
                scrollToStart();
                event.consume();
                break;
                
            case END:
                // Scroll to end (latest data)
                scrollToEnd();
                event.consume();
                break;
                
            default:
                // Let other handlers process
                break;
        }
    }
    
    /**
     * Scrolls left (older data)
     */
    public void scrollLeft() {
        // No upper bound is applied, so repeated presses keep raising the offset; limiting it to
        // the available history is not done here.
        scrollOffset += SCROLL_STEP;
        
        // Disable auto-scroll when user scrolls
        if (autoScroll) {
            autoScroll = false;
            System.out.println("📊 Auto-scroll disabled");
        }
        
        System.out.println("⬅️ Scroll left: offset = " + scrollOffset);
        requestChartRedraw();
    }
    
    /**
     * Scrolls right (newer data)
     */
    public void scrollRight() {
        scrollOffset -= SCROLL_STEP;
        scrollOffset = Math.max(scrollOffset, 0); // Don't scroll beyond latest data
        
        // Re-enable auto-scroll if at the end
        if (scrollOffset == 0) {
            // Reaching offset 0, or pressing right while already there, turns auto-scroll back on.
            autoScroll = true;
            System.out.println("📊 Auto-scroll re-enabled");
        }
        
        System.out.println("➡️ Scroll right: offset = " + scrollOffset);
        requestChartRedraw();
    }
    
    /**
     * Scrolls to the beginning of data
     */
    public void scrollToStart() {
        // Any history shorter than 100000 candles is fully passed by this offset; it is not
        // clamped here.
        scrollOffset = 100000; // Large number to ensure we go to start
        autoScroll = false;
        System.out.println("⏮️ Scrolled to start");
        requestChartRedraw();
    }
    
    /**
     * Scrolls to the end of data (latest candles)
     */
    public void scrollToEnd() {
        scrollOffset = 0;
        autoScroll = true;
        System.out.println("⏭️ Scrolled to end");
        requestChartRedraw();
    }
    
    /**
     * Sets scroll offset explicitly
     * 
     * @param offset Number of candles to skip from the end
     */
    public void setScrollOffset(int offset) {
        this.scrollOffset = Math.max(0, offset);
        // Auto-scroll follows the offset and is on only at 0. Example: -3 becomes 0 and turns
        // auto-scroll on; 12 turns it off.
        this.autoScroll = (this.scrollOffset == 0);
        requestChartRedraw();
    }
    
    /**
     * Enables auto-scroll to latest data
     */
    public void enableAutoScroll() {
        // Enabling also jumps back to the newest candle.
        this.autoScroll = true;
        this.scrollOffset = 0;
        System.out.println("✅ Auto-scroll enabled");
        requestChartRedraw();
    }
    
    /**
     * Disables auto-scroll
     */
    public void disableAutoScroll() {
        // The offset is left as it is and no redraw is requested, since nothing on screen changes.
        this.autoScroll = false;
        System.out.println("❌ Auto-scroll disabled");
    }
    
    /**
     * Toggles auto-scroll
     */
    public void toggleAutoScroll() {
        if (autoScroll) {
            disableAutoScroll();
        } else {
            enableAutoScroll();
        }
    }
    
    /**
     * Enables chart shift (reserve space at right)
     * 
     * @param percentage Percentage of chart width to reserve (clamped to 5-50)
     */
    public void enableChartShift(double percentage) {
        this.chartShift = true;
        // Clamped to 5..50: 80 becomes 50 and 2 becomes 5.
        this.chartShiftPercentage = Math.max(5, Math.min(50, percentage));
        System.out.println("✅ Chart shift enabled: " + chartShiftPercentage + "%");
        requestChartRedraw();
    }
    
    /**
     * Disables chart shift
     */
    public void disableChartShift() {
        this.chartShift = false;
        System.out.println("❌ Chart shift disabled");
        requestChartRedraw();
    }
    
    /**
     * Sets chart shift percentage
     * 
     * @param percentage Percentage of chart width to reserve (clamped to 5-50)
     */
    public void setChartShiftPercentage(double percentage) {
        // Stored even while chart shift is off, but the redraw happens only when it is on;
        // enableChartShift overwrites the value anyway.
        this.chartShiftPercentage = Math.max(5, Math.min(50, percentage));
        if (chartShift) {
            System.out.println("📊 Chart shift: " + chartShiftPercentage + "%");
            requestChartRedraw();
        }
    }
    
    /**
     * Requests chart redraw from ChartAreaController
     */
    private void requestChartRedraw() {
        if (chartController == null) return;
        
        // getMethod finds only public methods with no parameters, inherited ones included.
        // redrawChart is tried first, and updateChart only when redrawChart does not exist. If
        // redrawChart exists but throws, the exception arrives wrapped in
        // InvocationTargetException and goes to the outer catch, so updateChart is not tried. No
        // failure propagates to the event handlers.
        try {
            // Try to call redrawChart method if it exists
            chartController.getClass()
                .getMethod("redrawChart")
                .invoke(chartController);
        } catch (NoSuchMethodException e) {
            // Method doesn't exist, try updateChart
            try {
                chartController.getClass()
                    .getMethod("updateChart")
                    .invoke(chartController);
            } catch (Exception ex) {
                System.err.println("⚠️ Could not request chart redraw: " + ex.getMessage());
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error requesting chart redraw: " + e.getMessage());
        }
    }
    
    /**
     * Enables zoom and scroll functionality
     */
    public void enable() {
        this.enabled = true;
        System.out.println("✅ Zoom and scroll enabled");
    }
    
    /**
     * Disables zoom and scroll functionality
     */
    public void disable() {
        this.enabled = false;
        // Clearing the flag ends a drag in progress, so drag events after a later enable() cannot
        // resume it without a new press.
        this.isDragging = false;
        System.out.println("❌ Zoom and scroll disabled");
    }
    
    /**
     * Checks if zoom and scroll is enabled
     * 
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Checks if currently dragging
     * 
     * @return true if dragging
     */
    public boolean isDragging() {
        return isDragging;
    }
    
    // ==================== GETTERS ====================
    
    /**
     * Gets current scroll offset (number of candles skipped from end)
     * 
     * @return Scroll offset
     */
    public int getScrollOffset() {
        return scrollOffset;
    }
    
    /**
     * Gets visible candles count (based on zoom level)
     * 
     * @return Visible candles count
     */
    public int getVisibleCandles() {
        return visibleCandles;
    }
    
    /**
     * Gets current zoom level (0-5)
     * 
     * @return Zoom level
     */
    public int getCurrentZoomLevel() {
        return currentZoomLevel;
    }
    
    /**
     * Checks if auto-scroll is enabled
     * 
     * @return true if auto-scroll enabled
     */
    public boolean isAutoScroll() {
        return autoScroll;
    }
    
    /**
     * Checks if chart shift is enabled
     * 
     * @return true if chart shift enabled
     */
    public boolean isChartShift() {
        return chartShift;
    }
    
    /**
     * Gets chart shift percentage
     * 
     * @return Chart shift percentage (5-50)
     */
    public double getChartShiftPercentage() {
        return chartShiftPercentage;
    }
    
    /**
     * Checks if can zoom in further
     * 
     * @return true if can zoom in
     */
    public boolean canZoomIn() {
        return currentZoomLevel < ZoomLevel.MAX_LEVEL;
    }
    
    /**
     * Checks if can zoom out further
     * 
     * @return true if can zoom out
     */
    public boolean canZoomOut() {
        return currentZoomLevel > ZoomLevel.MIN_LEVEL;
    }
    
    /**
     * Gets zoom percentage (for display)
     * Based on candle width relative to default level
     * 
     * @return Zoom percentage (100% = Level 2 baseline)
     */
    public String getZoomPercentage() {
        // Calculate zoom based on candle width
        // Level 2 = 100%
        double baseline = ZoomLevel.getByLevel(2);
        // This is the inverse of the candle count relative to level 2. Example: if level 2 shows
        // 100 candles and the current level shows 50, the result is 200%; 150 candles gives 67%
        // after rounding.
        double percentage = (baseline / visibleCandles) * 100;
        return String.format("%.0f%%", percentage);
    }
    
    /**
     * Gets the effective visible candles considering chart shift
     * 
     * @return Effective visible candles
     */
    public int getEffectiveVisibleCandles() {
        if (!chartShift) {
            return visibleCandles;
        }
        
        // Reserve space at right, so fewer candles visible
        double visibleRatio = 1.0 - (chartShiftPercentage / 100.0);
        // Truncated: 101 candles with 25% reserved gives 75.75, returned as 75. At most 50% is
        // reserved, so the ratio never drops below 0.5.
        return (int)(visibleCandles * visibleRatio);
    }
    
    /**
     * Prints diagnostic information
     */
    public void printDiagnostics() {
        System.out.println("═══════════════════════════════════════════════════");
        System.out.println("📊 HorizontalZoomManager Diagnostics");
        System.out.println("═══════════════════════════════════════════════════");
        System.out.println("Enabled: " + enabled);
        System.out.println("Zoom Level: " + currentZoomLevel + " (0-5)");
        System.out.println("Visible Candles: " + visibleCandles);
        System.out.println("Scroll Offset: " + scrollOffset);
        System.out.println("Auto-Scroll: " + autoScroll);
        System.out.println("Chart Shift: " + chartShift + (chartShift ? " (" + chartShiftPercentage + "%)" : ""));
        System.out.println("═══════════════════════════════════════════════════");
    }
}
