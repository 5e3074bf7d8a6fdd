package com.zalronix.chart.manager;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.renderer.PriceAxisRenderer;
import com.zalronix.chart.renderer.TimeAxisRenderer;
import com.zalronix.chart.renderer.XAxisRenderer;
import com.zalronix.chart.renderer.YAxisRenderer;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * ✅ Crosshair lines and axis badges driven by externally forwarded mouse events
 */
public class CrosshairManager {
    
    // ==================== UI ELEMENTS ====================
    private Line horizontalLine;           // Horizontal line (follows mouse Y)
    private Line verticalLine;             // Vertical line (follows mouse X)
    private Canvas priceAxisCanvas;        // Price axis canvas for badge display
    private Canvas timeAxisCanvas;         // Time axis canvas for badge display
    private Pane chartPane;                // Parent pane containing lines
    
    // ==================== EXTERNAL AXIS RENDERERS ====================
    private PriceAxisRenderer priceAxisRenderer;
    private TimeAxisRenderer timeAxisRenderer;
    
    // ==================== STATE ====================
    private boolean enabled = false;       // Is crosshair enabled by user?
    private boolean visible = false;       // Is crosshair visible on screen?
    private double currentMouseX = 0;      // Current mouse X position
    private double currentMouseY = 0;      // Current mouse Y position
    private double lastPriceBadgeY = -1;   // Last drawn price badge Y
    private double lastTimeBadgeX = -1;    // Last drawn time badge X
    private final double BADGE_HEIGHT = 20.0;
    private final double BADGE_WIDTH_TIME = 100.0;
    
    // ==================== CONTEXT (Chart Data) ====================
    private List<OhlcData> visibleData;    // Current visible candles
    private double minPrice;               // Min price in visible range
    private double maxPrice;               // Max price in visible range
    private double chartWidth;             // Chart width
    private double chartHeight;            // Chart height
    private int visibleCandles;            // Number of visible candles
    
    // ==================== TIMEFRAME LOGIC ====================
    private TimeframeManager timeframeManager;
    
    // ==================== CONFIGURATION ====================
    private Color lineColor = Color.rgb(149, 165, 166, 0.8);
    private Color badgeColor = Color.rgb(50, 50, 50, 0.95);
    private Color textColor = Color.WHITE;
    
    // ==================== CALLBACK ====================
    private Runnable axisRerenderCallback;  // Callback to re-render axes when crosshair moves
    private long lastAxisRerenderTime = 0;
    private static final long AXIS_RERENDER_THROTTLE_MS = 50;  // Min interval between axis re-renders
    private PauseTransition trailingAxisRerender;  // Re-render after the last move the throttle skipped
    
    // ==================== INITIALIZATION ====================
    
    /**
     * Constructor with default settings
     */
    public CrosshairManager() {
        // Provides a formatter from the start. setTimeframeManager ignores null, so
        // timeframeManager is never null.
        this.timeframeManager = new TimeframeManager();
    }
    
    /**
     * ✅ Initialize crosshair with pane and external axis canvases
     * NOTE: No mouse event listeners attached here - mouse events are forwarded externally
     * 
     * @param horizontalLine Horizontal line that follows mouse Y
     * @param verticalLine Vertical line that follows mouse X
     * @param priceAxisCanvas Canvas for price axis badge (can be null)
     * @param timeAxisCanvas Canvas for time axis badge (can be null)
     * @param chartPane Parent pane containing both lines
     */
    public void initialize(Line horizontalLine, Line verticalLine, 
                          Canvas priceAxisCanvas, Canvas timeAxisCanvas, Pane chartPane) {
        this.horizontalLine = horizontalLine;
        this.verticalLine = verticalLine;
        this.priceAxisCanvas = priceAxisCanvas;
        this.timeAxisCanvas = timeAxisCanvas;
        this.chartPane = chartPane;
        
        // Set default style
        if (horizontalLine != null) {
            horizontalLine.setStroke(lineColor);
            horizontalLine.setStrokeWidth(1);
            horizontalLine.setVisible(false);
            // Mouse-transparent lines let events under the cursor reach the nodes beneath, so the
            // lines never intercept the moves that position them.
            horizontalLine.setMouseTransparent(true);
        }
        
        if (verticalLine != null) {
            verticalLine.setStroke(lineColor);
            verticalLine.setStrokeWidth(1);
            verticalLine.setVisible(false);
            verticalLine.setMouseTransparent(true);
        }
        
        // ✅ NOTE: No mouse event listeners attached here
        // Call handleMouseMoveEvent(), handleMouseEnteredEvent(), handleMouseExitedEvent()
        
        System.out.println("✅ CrosshairManager initialized (external mouse handling)");
    }
    
    /**
     * ✅ Set external axis renderers
     */
    public void setAxisRenderers(com.zalronix.chart.renderer.PriceAxisRenderer priceAxisRenderer,
                                  com.zalronix.chart.renderer.TimeAxisRenderer timeAxisRenderer) {
        this.priceAxisRenderer = priceAxisRenderer;
        this.timeAxisRenderer = timeAxisRenderer;
    }
    
    /**
     * ✅ Accepts YAxisRenderer/XAxisRenderer; currently ignored,
     * axis updates go through the re-render callback instead
     */
    public void setAxisRenderers(com.zalronix.chart.renderer.YAxisRenderer yAxisRenderer,
                                  com.zalronix.chart.renderer.XAxisRenderer xAxisRenderer) {
    }
    
    /**
     * ✅ Set callback to re-render axes when crosshair moves
     */
    public void setAxisRerenderCallback(Runnable callback) {
        this.axisRerenderCallback = callback;
    }
    
    /**
     * ✅ Request axes re-render through callback
     */
    private void requestAxisRerender() {
        if (axisRerenderCallback != null) {
            axisRerenderCallback.run();
        }
    }
    
    /**
     * ✅ Redraws the price and time badges at the current mouse position
     */
    public void redrawBadges() {
        // Draws over whatever the axis canvases hold now, and does nothing while disabled or while
        // the mouse is outside the chart.
        if (enabled && visible) {
            updatePriceLabel();
            updateTimeLabel();
        }
    }
    
    // ==================== CORE CROSSHAIR LOGIC ====================
    
    /**
     * ✅ Update crosshair position on canvas AND request axes re-render
     */
    private void updateCrosshair() {
        if (!enabled || !visible) return;
        
        // The work runs later on the FX thread and reads the fields when it runs, so each queued
        // update uses the latest mouse position, not the one that queued it.
        Platform.runLater(() -> {
            // 1. Update lines
            updateLines();
            
            // 2. Throttled axes re-render (prevents slow rendering from lagging crosshair)
            long now = System.currentTimeMillis();
            // The strict comparison means at least 51 ms between axis repaints. With moves every
            // 10 ms, the callback runs on about every sixth update, while lines and badges update
            // every time. A skipped move draws its badges over the older ones, so one re-render
            // follows 50 ms after the last skipped move to clear them.
            if (now - lastAxisRerenderTime > AXIS_RERENDER_THROTTLE_MS) {
                if (axisRerenderCallback != null) {
                    axisRerenderCallback.run();
                }
                lastAxisRerenderTime = now;
            } else {
                if (trailingAxisRerender == null) {
                    trailingAxisRerender = new PauseTransition(Duration.millis(AXIS_RERENDER_THROTTLE_MS));
                    trailingAxisRerender.setOnFinished(e -> requestAxisRerender());
                }
                trailingAxisRerender.playFromStart();
            }
            
            // 3. Update badges on axis canvases
            updatePriceLabel();
            updateTimeLabel();
        });
    }
    
    /**
     * ✅ Update crosshair line positions based on current mouse position
     */
    private void updateLines() {
        if (horizontalLine == null || verticalLine == null || chartPane == null) return;
        
        double paneWidth = chartPane.getWidth();
        
        // Update horizontal line (Y position)
        horizontalLine.setStartX(0);
        // The horizontal line spans the pane's current width, while the vertical line stops at
        // chartHeight from the context, not at the pane height.
        horizontalLine.setEndX(paneWidth);
        horizontalLine.setStartY(currentMouseY);
        horizontalLine.setEndY(currentMouseY);
        horizontalLine.setVisible(true);
        horizontalLine.setManaged(false);  // ✅ PREVENT LAYOUT CALCULATION
        
        // Update vertical line (X position)
        verticalLine.setStartX(currentMouseX);
        verticalLine.setEndX(currentMouseX);
        verticalLine.setStartY(0);
        verticalLine.setEndY(chartHeight);
        verticalLine.setVisible(true);
        verticalLine.setManaged(false);  // ✅ PREVENT LAYOUT CALCULATION
        
        // ✅ Ensure lines always stay on top
        horizontalLine.toFront();
        verticalLine.toFront();
    }
    
    /**
     * ✅ Draw price badge on price axis canvas
     */
    private void updatePriceLabel() {
        // A zero or inverted price range, or an unset height, leaves the badge undrawn.
        if (priceAxisCanvas == null || maxPrice <= minPrice || chartHeight <= 0) return;
        
        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        
        // Convert Y to price
        double priceRange = maxPrice - minPrice;
        double priceRatio = 1.0 - (currentMouseY / chartHeight);
        // Y grows downward, so the top edge maps to maxPrice. Example: range 1.1000 to 1.2000,
        // chartHeight 400 and mouse Y 100 give a ratio of 0.75 and a price of 1.1750.
        double price = minPrice + (priceRatio * priceRange);
        
        // Badge dimensions
        double badgeHeight = 20;
        double badgeY = currentMouseY - badgeHeight / 2;
        // Keeps the 20 px badge fully on the canvas: mouse Y 5 gives badgeY -5, which is clamped
        // to 0.
        badgeY = Math.max(0, Math.min(badgeY, priceAxisCanvas.getHeight() - badgeHeight));
        
        // Draw badge background
        double badgeWidth = priceAxisCanvas.getWidth();
        gc.setFill(badgeColor);
        gc.fillRect(0, badgeY, badgeWidth, badgeHeight);
        
        // Draw border
        gc.setStroke(Color.rgb(100, 100, 100));
        gc.setLineWidth(1);
        gc.strokeRect(0, badgeY, badgeWidth, badgeHeight);
        
        // Draw price text
        gc.setFill(textColor);
        gc.setFont(Font.font("Consolas", FontWeight.NORMAL, 11));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        
        // Always five decimals, whatever the price scale.
        String priceText = String.format("%.5f", price);
        gc.fillText(priceText, badgeWidth / 2, badgeY + badgeHeight / 2);
        
        lastPriceBadgeY = badgeY;
    }
    
    /**
     * ✅ Draw time badge on time axis canvas
     */
    private void updateTimeLabel() {
        if (timeAxisCanvas == null || visibleData == null || visibleData.isEmpty() || chartWidth <= 0) return;
        if (visibleCandles <= 0) return;
        
        GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
        
        // Calculate candle index at mouse X
        double axisWidth = timeAxisCanvas.getWidth();
        double candleWidth = chartWidth * .98 / visibleCandles;
        // Candles are right-aligned in the chart width, in the candle renderer's slots, so with
        // fewer candles than slots the first one starts further right. Example: a 600 px chart
        // with 147 visible candles gives 4 px each; 100 candles start at x 200, and mouse X 210
        // falls on index 2. More candles than slots clamp startX to 0.
        double startX = Math.max(0, chartWidth - (visibleData.size() * candleWidth));
        double relativeX = currentMouseX - startX;
        
        // Left of the first candle, no badge is drawn.
        if (relativeX < 0) return;
        
        int candleIndex = (int) (relativeX / candleWidth);
        if (candleIndex < 0 || candleIndex >= visibleData.size()) return;
        
        OhlcData candle = visibleData.get(candleIndex);
        if (candle == null || candle.getTime() == null) return;
        
        // Format time based on timeframe
        String timeText = timeframeManager.formatDateTime(candle.getTime());
        
        // Badge dimensions
        double badgeHeight = 20;
        double badgeWidth = 100;
        double badgeX = currentMouseX - badgeWidth / 2;
        // Centres the 100 px badge on the cursor but keeps it inside the axis.
        badgeX = Math.max(0, Math.min(badgeX, axisWidth - badgeWidth));
        double badgeY = 2;
        
        // Draw badge background
        gc.setFill(badgeColor);
        gc.fillRect(badgeX, badgeY, badgeWidth, badgeHeight);
        
        // Draw border
        gc.setStroke(Color.rgb(100, 100, 100));
        gc.setLineWidth(1);
        gc.strokeRect(badgeX, badgeY, badgeWidth, badgeHeight);
        
        // Draw time text
        gc.setFill(textColor);
        gc.setFont(Font.font("Consolas", FontWeight.NORMAL, 10));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.fillText(timeText, badgeX + badgeWidth / 2, badgeY + badgeHeight / 2);
        
        lastTimeBadgeX = badgeX;
    }
    
    /**
     * ✅ Hide crosshair lines and request axes re-render
     */
    private void hideCrosshair() {
        // Runnables queued with runLater run in order, so a crosshair update queued before this
        // one runs first and the hide lands last.
        Platform.runLater(() -> {
            if (horizontalLine != null) {
                horizontalLine.setVisible(false);
            }
            if (verticalLine != null) {
                verticalLine.setVisible(false);
            }
            
            // Request final axes re-render to clear badges
            requestAxisRerender();
            
            // -1 marks that no badge is currently drawn.
            lastPriceBadgeY = -1;
            lastTimeBadgeX = -1;
        });
    }
    
    // ==================== CONTEXT UPDATE ====================
    
    /**
     * ✅ Update chart context
     * @param visibleData Current visible candles
     * @param minPrice Min price in range
     * @param maxPrice Max price in range
     * @param chartWidth Chart width
     * @param chartHeight Chart height
     * @param visibleCandles Number of visible candles
     */
    public void updateChartContext(List<OhlcData> visibleData, double minPrice, double maxPrice,
                                  double chartWidth, double chartHeight, int visibleCandles) {
        // Stores the list reference as given, so later changes to that list show up in the next
        // badge.
        this.visibleData = visibleData;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.chartWidth = chartWidth;
        this.chartHeight = chartHeight;
        this.visibleCandles = visibleCandles;
    }
    
    // ==================== EXTERNAL MOUSE EVENT HANDLERS ====================
    
    /**
     * ✅ Called when mouse moves over chart
     * 
     * @param event MouseEvent with position information
     */
    public void handleMouseMoveEvent(MouseEvent event) {
        if (!enabled) return;
        
        double x = event.getX();
        double y = event.getY();
        
        // Update position
        currentMouseX = x;
        currentMouseY = y;
        // A move alone makes the crosshair visible, even without a prior entered event.
        visible = true;
        
        // Update crosshair display
        updateCrosshair();
    }
    
    /**
     * ✅ Called when mouse enters chart
     * 
     * @param event MouseEvent
     */
    public void handleMouseEnteredEvent(MouseEvent event) {
        if (!enabled) return;
        visible = true;
        updateCrosshair();
    }
    
    /**
     * ✅ Called when mouse exits chart
     * Hides crosshair
     * 
     * @param event MouseEvent
     */
    public void handleMouseExitedEvent(MouseEvent event) {
        // Not gated on enabled, so the lines are hidden on exit even after disable.
        visible = false;
        hideCrosshair();
    }
    
    // ==================== CONFIGURATION ====================
    
    /**
     * ✅ Set timeframe manager for time formatting
     * @param timeframeManager Timeframe manager instance
     */
    public void setTimeframeManager(TimeframeManager timeframeManager) {
        if (timeframeManager != null) {
            this.timeframeManager = timeframeManager;
        }
    }
    
    /**
     * ✅ Enable crosshair feature
     */
    public void enable() {
        // Nothing is shown until the next forwarded mouse event.
        this.enabled = true;
    }
    
    /**
     * ✅ Disable crosshair feature
     */
    public void disable() {
        this.enabled = false;
        this.visible = false;
        hideCrosshair();
    }
    
    /**
     * ✅ Toggle crosshair on/off
     */
    public void toggle() {
        if (enabled) {
            disable();
        } else {
            enable();
        }
    }
    
    /**
     * ✅ Set crosshair line color
     */
    public void setLineColor(Color color) {
        if (color != null) {
            this.lineColor = color;
            if (horizontalLine != null) {
                horizontalLine.setStroke(color);
            }
            if (verticalLine != null) {
                verticalLine.setStroke(color);
            }
        }
    }
    
    /**
     * ✅ Set badge background color
     */
    public void setLabelBackgroundColor(Color color) {
        if (color != null) {
            this.badgeColor = color;
        }
    }
    
    /**
     * ✅ Set badge text color
     */
    public void setLabelTextColor(Color color) {
        if (color != null) {
            this.textColor = color;
        }
    }
    
    /**
     * ✅ Set crosshair line width
     */
    public void setLineWidth(double width) {
        // Non-positive widths are ignored. The width is not stored, so initialize sets both lines
        // back to 1.
        if (width > 0) {
            if (horizontalLine != null) {
                horizontalLine.setStrokeWidth(width);
            }
            if (verticalLine != null) {
                verticalLine.setStrokeWidth(width);
            }
        }
    }
    
    // ==================== GETTERS ====================
    
    /**
     * ✅ Check if crosshair is enabled
     * @return true if enabled by user
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * ✅ Check if crosshair is currently visible on screen
     * @return true if visible
     */
    public boolean isVisible() {
        return visible;
    }
    
    /**
     * ✅ Get current mouse X position
     * @return Mouse X coordinate
     */
    public double getCurrentMouseX() {
        return currentMouseX;
    }
    
    /**
     * ✅ Get current mouse Y position
     * @return Mouse Y coordinate
     */
    public double getCurrentMouseY() {
        return currentMouseY;
    }
    
    /**
     * ✅ Get price at current mouse Y position
     * @return Price value
     */
    public double getPriceAtMouse() {
        // Returns 0 when the context is unusable, which cannot be told apart from a real price of
        // 0.
        if (maxPrice <= minPrice || chartHeight <= 0) return 0;
        
        double priceRange = maxPrice - minPrice;
        double priceRatio = 1.0 - (currentMouseY / chartHeight);
        return minPrice + (priceRatio * priceRange);
    }
    
    /**
     * ✅ Get candle index at current mouse X position
     * @return Candle index
     */
    public int getCandleIndexAtMouse() {
        if (chartWidth <= 0 || visibleCandles <= 0) return -1;
        
        // Slots match the time badge: the candle renderer's slots, right-aligned in chartWidth.
        // Left of the first candle gives -1.
        double candleWidth = chartWidth * .98 / visibleCandles;
        int candleCount = visibleData != null ? visibleData.size() : visibleCandles;
        double startX = Math.max(0, chartWidth - (candleCount * candleWidth));
        double relativeX = currentMouseX - startX;
        if (relativeX < 0) return -1;
        return (int) (relativeX / candleWidth);
    }
    
    /**
     * ✅ Get candle data at current mouse position
     * @return OhlcData or null if not available
     */
    public OhlcData getCandleAtMouse() {
        if (visibleData == null) return null;
        
        int index = getCandleIndexAtMouse();
        if (index < 0 || index >= visibleData.size()) return null;
        
        return visibleData.get(index);
    }
    
    // ==================== CLEANUP ====================
    
    /**
     * ✅ Clean up resources (call when destroying manager)
     */
    public void cleanup() {
        hideCrosshair();
        
        // Remove event listeners
        if (chartPane != null) {
            // This class never sets these handlers itself, so clearing them removes whatever other
            // code set on the pane through these properties.
            chartPane.setOnMouseMoved(null);
            chartPane.setOnMouseEntered(null);
            chartPane.setOnMouseExited(null);
        }
    }
}
