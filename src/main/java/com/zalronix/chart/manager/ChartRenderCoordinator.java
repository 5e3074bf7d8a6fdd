/*
 * Draws a candlestick chart onto a stack of separate JavaFX canvases, one canvas per layer. After
 * initialize stores the canvases and builds one renderer for each canvas present, each render call
 * redraws the grid, volume, candle, time-axis and price-axis layers in that order. A layer is
 * drawn only if its canvas and renderer exist and, for the first three layers, its show flag is
 * set. Sizes come from the price canvas minus the Y-axis padding. Colors are read from the style
 * manager on every frame, with fixed colors used when none was given. Until initialize runs,
 * render only logs and returns.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.renderer.CandleRenderer;
import com.zalronix.chart.renderer.GridRenderer;
import com.zalronix.chart.renderer.VolumeRenderer;
import com.zalronix.chart.renderer.XAxisRenderer;
import com.zalronix.chart.renderer.YAxisRenderer;

import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Coordinates rendering of the chart layers, including the X-Axis and Y-Axis.
 */
public class ChartRenderCoordinator {

    // ===== LAYER CANVASES =====

// Chi nhung canvas chart can render
    private Canvas gridCanvas;
    /**
     * Each canvas may be null; a null canvas means its renderer is never created, its layer is
     * skipped in render, and the clear methods pass over it. The indicator and drawing canvases
     * are only ever cleared here, never drawn on.
     */
    private Canvas volumesCanvas;
    private Canvas priceCanvas;
    private Canvas indicatorsCanvas;
    private Canvas drawingCanvas;


    /// x,y axis canvas
    private Canvas timeAxisCanvas;
    /**
     * Both stay null when the seven-argument initialize is used, which turns off the two axis
     * layers.
     */
    private Canvas priceAxisCanvas;

    // ===== RENDERERS =====
    private GridRenderer gridRenderer;
    /**
     * Each renderer is created in createRenderers only if its canvas is non-null at that time;
     * otherwise it stays null and its getter returns null.
     */
    private VolumeRenderer volumeRenderer;
    private CandleRenderer candleRenderer;
    private XAxisRenderer xAxisRenderer;
    private YAxisRenderer yAxisRenderer;

    // ===== MANAGERS =====
    private ChartStyleManager styleManager;
    @SuppressWarnings("unused")
    private TimeframeManager timeframeManager;

    // ===== STATE =====
    private boolean initialized = false;
    /**
     * All three layers start visible. Render skips a layer whose flag is false, and the matching
     * setter clears that layer's canvas once so its last frame does not linger.
     */
    private boolean showGrid = true;
    private boolean showVolume = true;
    private boolean showCandles = true;

    // ===== AXIS CONFIGURATION =====
    private double topPadding = 0;
    private double leftPadding = 0;
    /**
     * Subtracted from the price canvas width to get the plot width, so an 800-pixel canvas leaves
     * 730 pixels for the plot. Also passed to the grid renderer and the price-axis renderer.
     */
    private double rightPaddingForYAxis = 70;  // ✅ Y-Axis width
    /**
     * Passed to the grid, volume and time-axis renderers, and subtracted from the plot height when
     * the volume band is placed.
     */
    private double bottomPaddingForXAxis = 25; // ✅ X-Axis height

    // Volume formatter
    private DecimalFormat volumeFormatter = new DecimalFormat("#,###");

    // ===== CONSTRUCTOR =====
    public ChartRenderCoordinator() {
        // Only logs; every canvas and renderer stays null and initialized stays false until one of
        // the initialize overloads runs.
        System.out.println("✅ ChartRenderCoordinator created (with axes support)");
    }

    // ===== INITIALIZATION =====

    /**
     * Initialize without axis canvases
     */
    public void initialize(
            Canvas gridCanvas,
            Canvas volumesCanvas,
            Canvas priceCanvas,
            Canvas indicatorsCanvas,
            Canvas drawingCanvas,
            ChartStyleManager styleManager,
            TimeframeManager timeframeManager) {

        // Delegates with null time-axis and price-axis canvases, so no axis renderer is created
        // and both axis layers are skipped.
        initialize(gridCanvas, volumesCanvas, priceCanvas, indicatorsCanvas,
                drawingCanvas, null, null, styleManager, timeframeManager);
    }

    /**
     * Initialize voi X-Axis va Y-Axis canvases
     */
    public void initialize(
            Canvas gridCanvas,
            Canvas volumesCanvas,
            Canvas priceCanvas,
            Canvas indicatorsCanvas,
            Canvas drawingCanvas,
            Canvas timeAxisCanvas,
            Canvas priceAxisCanvas,
            ChartStyleManager styleManager,
            TimeframeManager timeframeManager) {

        // Fields are assigned before createRenderers because it checks these canvases to decide
        // which renderers to build, and it reads the current padding fields.
        this.gridCanvas = gridCanvas;
        this.volumesCanvas = volumesCanvas;
        this.priceCanvas = priceCanvas;
        this.indicatorsCanvas = indicatorsCanvas;
        this.drawingCanvas = drawingCanvas;
        this.timeAxisCanvas = timeAxisCanvas;
        this.priceAxisCanvas = priceAxisCanvas;
        this.styleManager = styleManager;
        this.timeframeManager = timeframeManager;

        createRenderers();
        // Set only after the renderers exist, so render never sees initialized as true while the
        // renderers are still unbuilt.
        this.initialized = true;

        System.out.println("✅ ChartRenderCoordinator initialized (with axes)");
    }

    /**
     * Create tat ca renderers
     */
    private void createRenderers() {

        // ===== GRID RENDERER =====
        if (gridCanvas != null) {
            // The grid renderer receives the padding values as they stand now. A later padding
            // setter changes only the values this class passes at render time, not the ones given
            // here.
            gridRenderer = new GridRenderer(
                    topPadding,
                    leftPadding,
                    bottomPaddingForXAxis,
                    rightPaddingForYAxis
            );
        }

        // ===== VOLUME RENDERER =====
        if (volumesCanvas != null) {
            // Bound to the volume canvas's graphics context; renderVolume also passes that
            // canvas's context on each frame.
            volumeRenderer = new VolumeRenderer(
                    volumesCanvas.getGraphicsContext2D(),
                    leftPadding,
                    bottomPaddingForXAxis,
                    bottomPaddingForXAxis
            );
        }

        // ===== CANDLE RENDERER =====
        if (priceCanvas != null) {
            candleRenderer = new CandleRenderer(
                    priceCanvas.getGraphicsContext2D(),
                    topPadding,
                    leftPadding
            );
        }

        // ===== X-AXIS RENDERER =====
        if (timeAxisCanvas != null) {
            // Height and the last argument are fixed constants here; per-frame sizes, such as the
            // canvas height, are passed separately in renderTimeAxis.
            xAxisRenderer = new XAxisRenderer(
                    timeAxisCanvas.getGraphicsContext2D(),
                    (int) topPadding,
                    (int) leftPadding,
                    35, // height
                    0   // refreshValue
            );
            System.out.println("✅ XAxisRenderer created");
        }

        // ===== Y-AXIS RENDERER =====
        if (priceAxisCanvas != null) {
            // Takes no arguments; everything it draws with is handed over in each renderPriceAxis
            // call and through updateRendererColors.
            yAxisRenderer = new YAxisRenderer();
            System.out.println("✅ YAxisRenderer created");
        }

        // ===== APPLY STYLE MANAGER COLORS =====
        if (styleManager != null) {
            // Without a style manager the renderers get no color setter calls, and render supplies
            // the fallback colors below on each frame instead.
            updateRendererColors();
        }

        System.out.println("✅ All renderers created");
    }

    /**
     * Update renderer colors tu StyleManager
     */
    private void updateRendererColors() {

        // This guard makes onStyleChanged do nothing when initialize got no style manager.
        if (styleManager == null) {
            return;
        }

        // Candle colors
        if (candleRenderer != null) {
            // Only renderers that exist get colors, so a missing canvas simply skips that layer.
            // The candle border color is set only here, since renderCandles never passes it.
            candleRenderer.setBullColor(styleManager.getBullCandleColor());
            candleRenderer.setBearColor(styleManager.getBearCandleColor());
            candleRenderer.setWickColor(styleManager.getWickColor());
            candleRenderer.setBorderColor(styleManager.getCandleBorderColor());
        }

        // Volume colors
        if (volumeRenderer != null) {
            volumeRenderer.setBullColor(styleManager.getBullVolumeColor());
            volumeRenderer.setBearColor(styleManager.getBearVolumeColor());
            volumeRenderer.setVolumeColor(styleManager.getNeutralVolumeColor());
        }

        // Grid color
        if (gridRenderer != null) {
            gridRenderer.setGridColor(styleManager.getGridColor());
        }

        // X-Axis colors
        if (xAxisRenderer != null) {
            xAxisRenderer.setTextColor(styleManager.getAxisTextColor());
            xAxisRenderer.setBackgroundColor(styleManager.getBackgroundColor());
        }

        // Y-Axis colors
        if (yAxisRenderer != null) {
            yAxisRenderer.setTextColor(styleManager.getAxisTextColor());
            yAxisRenderer.setBackgroundColor(styleManager.getBackgroundColor());
        }
    }

    // ===== MAIN RENDER METHOD =====

    /**
     * Render tat ca layers (WITH AXES)
     */
    public void render(
            List<OhlcData> candles,
            double minPrice,
            double maxPrice,
            int startIndex,
            int endIndex,
            int barSpacing,
            String label,
            String gridLabel) {

        // Before initialize every canvas is still null, so this call only logs an error.
        if (!initialized) {
            System.err.println("⚠️ ChartRenderCoordinator not initialized");
            return;
        }

        // A null or empty list wipes all seven canvases, including the indicator and drawing
        // layers that render otherwise leaves alone.
        if (candles == null || candles.isEmpty()) {
            clearAllCanvases();
            return;
        }

        // Calculate dimensions
        double plotWidth = priceCanvas.getWidth() - rightPaddingForYAxis;
        double plotHeight = priceCanvas.getHeight();
        double priceRange = maxPrice - minPrice;

        // A zero-sized plot, or a flat or inverted price range such as min 100 and max 100,
        // returns before any layer is cleared, so the canvases keep showing the previous frame.
        if (plotWidth <= 0 || plotHeight <= 0 || priceRange <= 0) {
            return;
        }

        // ===== RENDER MAIN LAYERS =====

        // Layer 1: Grid
        if (showGrid && gridCanvas != null && gridRenderer != null) {
            renderGrid(candles, plotWidth, plotHeight, gridLabel);
        }

        // Layer 2: Volume
        if (showVolume && volumesCanvas != null && volumeRenderer != null) {
            renderVolume(candles, plotWidth, plotHeight, barSpacing, startIndex, endIndex);
        }

        // Layer 3: Candles
        if (showCandles && priceCanvas != null && candleRenderer != null) {
            renderCandles(candles, minPrice, maxPrice, priceRange, plotWidth, plotHeight,
                    barSpacing, startIndex, endIndex);
        }

        // ===== Layer 4: TIME AXIS (X) =====
        if (timeAxisCanvas != null && xAxisRenderer != null) {
            // The axes have no show flag; they are drawn whenever both their canvas and renderer
            // exist.
            renderTimeAxis(candles, plotWidth, startIndex, endIndex, barSpacing);
        }

        // ===== Layer 5: PRICE AXIS (Y) =====
        if (priceAxisCanvas != null && yAxisRenderer != null) {
            // The Y axis gets the full plot height, the same height the candle layer is given.
            renderPriceAxis(minPrice, maxPrice, plotHeight);
        }
    }

    /**
     * Render grid (ly vi layer)
     */
    private void renderGrid(List<OhlcData> candles, double width, double height, String gridLabel) {

        GraphicsContext gc = gridCanvas.getGraphicsContext2D();
        // Clears the whole grid canvas, not just the plot area, before drawing.
        gc.clearRect(0, 0, gridCanvas.getWidth(), gridCanvas.getHeight());

        // The fallback color is used only when initialize received no style manager; every color
        // lookup below follows the same rule.
        Color gridColor = styleManager != null ? styleManager.getGridColor() : Color.rgb(50, 50, 52);

        // The grid gets both the plot width, without the Y-axis strip, and the full grid canvas
        // width; the label comes straight from render's gridLabel.
        gridRenderer.draw(gc, leftPadding, width, height, candles, gridCanvas.getWidth(),
                null, null, gridLabel, gridColor);
    }

    /**
     * Render volume (ly vi layer)
     */
    private void renderVolume(List<OhlcData> candles, double width, double height,
                              int barSpacing, int startIndex, int endIndex) {

        GraphicsContext gc = volumesCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, volumesCanvas.getWidth(), volumesCanvas.getHeight());

        // The volume band takes a fifth of the plot height and sits above the X-axis padding. With
        // height 500 and 25 pixels of padding, volumeHeight is 100 and chartHeightWithoutVolume is
        // 500 - 100 - 25 = 375.
        double volumeHeight = height * 0.2;
        double chartHeightWithoutVolume = height - volumeHeight - bottomPaddingForXAxis;

        // Get colors tu StyleManager
        Color bullVolumeColor = styleManager != null ? styleManager.getBullVolumeColor() : Color.rgb(76, 175, 80, 0.3);
        Color bearVolumeColor = styleManager != null ? styleManager.getBearVolumeColor() : Color.rgb(244, 67, 54, 0.3);
        Color neutralVolumeColor = styleManager != null ? styleManager.getNeutralVolumeColor() : Color.rgb(100, 100, 102, 0.3);

        // volumeFormatter uses the pattern #,### to group thousands and show no fraction digits,
        // so 1234567.4 becomes 1,234,567. DecimalFormat is not synchronized, so this shared
        // instance must be used from one thread at a time.
        volumeRenderer.render(
                gc,
                candles,
                startIndex,
                endIndex,
                width,
                chartHeightWithoutVolume,
                volumeHeight,
                barSpacing,
                bullVolumeColor,
                bearVolumeColor,
                neutralVolumeColor,
                volumeFormatter
        );
    }

    /**
     * Render candles (ly vi layer)
     */
    private void renderCandles(List<OhlcData> candles, double minPrice, double maxPrice,
                               double priceRange, double width, double height,
                               int barSpacing, int startIndex, int endIndex) {

        GraphicsContext gc = priceCanvas.getGraphicsContext2D();
        // The whole price canvas is cleared, including the strip on its right set aside for the Y
        // axis.
        gc.clearRect(0, 0, priceCanvas.getWidth(), priceCanvas.getHeight());

        // Get colors tu StyleManager
        Color bullColor = styleManager != null ? styleManager.getBullCandleColor() : Color.rgb(76, 175, 80);
        Color bearColor = styleManager != null ? styleManager.getBearCandleColor() : Color.rgb(244, 67, 54);
        // The candle border color is not fetched here; it reaches the candle renderer only through
        // updateRendererColors.
        Color wickColor = styleManager != null ? styleManager.getWickColor() : Color.rgb(200, 200, 200);

        // The candle renderer also received the paddings in its constructor; the values passed
        // here are the current ones, after any padding setter.
        candleRenderer.render(
                gc,
                candles,
                startIndex,
                endIndex,
                width,
                height,
                minPrice,
                maxPrice,
                priceRange,
                barSpacing,
                topPadding,
                leftPadding,
                bullColor,
                bearColor,
                wickColor
        );
    }

    /**
     * RENDER TIME AXIS (X-AXIS)
     */
    private void renderTimeAxis(List<OhlcData> candles, double chartWidth,
                                int startIndex, int endIndex, int barSpacing) {
        // Repeats the check made in render, so this method returns quietly if it is called without
        // an X-axis renderer or canvas.
        if (xAxisRenderer == null || timeAxisCanvas == null) return;

        GraphicsContext gc = timeAxisCanvas.getGraphicsContext2D();
        // The axis height is read from the canvas on each call, so resizing the time-axis canvas
        // takes effect on the next render.
        double axisHeight = timeAxisCanvas.getHeight();

        // Get colors from StyleManager
        Color textColor = styleManager != null ?
                styleManager.getAxisTextColor() : Color.LIGHTGRAY;
        Color bgColor = styleManager != null ?
                styleManager.getBackgroundColor() : Color.rgb(30, 30, 32);

        // barSpacing is passed as the candle width and chartWidth is the plot width, so the axis
        // gets the same spacing, index range and width as the candle and volume layers.
        xAxisRenderer.render(
                gc,
                candles,              // List<OhlcData>
                startIndex,           // int startIndex
                endIndex,             // int endIndex
                barSpacing,           // int candleWidth
                chartWidth,           // double chartWidth
                axisHeight,           // double canvasHeight
                bottomPaddingForXAxis, // double bottomPadding
                leftPadding,          // double leftOffset
                textColor,            // Color textColor
                bgColor               // Color backgroundColor
        );

        // Logs on every render that reaches the time axis.
        System.out.println("✅ Time axis rendered");
    }

    /**
     * RENDER PRICE AXIS (Y-AXIS)
     */
    private void renderPriceAxis(double minPrice, double maxPrice, double chartHeight) {
        if (yAxisRenderer == null || priceAxisCanvas == null) return;

        GraphicsContext gc = priceAxisCanvas.getGraphicsContext2D();
        double canvasWidth = priceAxisCanvas.getWidth();
        // Recomputed from the two prices rather than passed in; render has already returned early
        // if it would be zero or negative.
        double priceRange = maxPrice - minPrice;

        // Get colors from StyleManager
        Color textColor = styleManager != null ?
                styleManager.getAxisTextColor() : Color.LIGHTGRAY;
        Color bgColor = styleManager != null ?
                styleManager.getBackgroundColor() : Color.rgb(30, 30, 32);

        // rightPaddingForYAxis is passed along with the axis canvas's own width, which is read
        // fresh on each call.
        yAxisRenderer.render(
                gc,
                minPrice,              // double minPrice
                maxPrice,              // double maxPrice
                priceRange,            // double priceRange
                topPadding,            // double topPadding
                chartHeight,           // double height
                canvasWidth,           // double canvasWidth
                rightPaddingForYAxis,  // double rightPadding
                textColor,             // Color textColor
                bgColor                // Color backgroundColor
        );

        System.out.println("✅ Price axis rendered");
    }

    // ===== CLEAR METHODS =====

    /**
     * Clear tat ca canvases
     */
    public void clearAllCanvases() {
        // Clears every canvas, axes included. Null canvases are skipped inside clearCanvas, so
        // this works after either initialize overload and even before initialize.
        clearCanvas(gridCanvas);
        clearCanvas(volumesCanvas);
        clearCanvas(priceCanvas);
        clearCanvas(indicatorsCanvas);
        clearCanvas(drawingCanvas);
        clearCanvas(timeAxisCanvas);
        clearCanvas(priceAxisCanvas);
    }

    /**
     * Clear mot canvas cu the
     */
    private void clearCanvas(Canvas canvas) {
        // The null check lets callers pass any layer field without testing it first.
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Clear layer cu the
     */
    public void clearLayer(String layerName) {
        // Matching ignores case, so "XAxis" and "xaxis" clear the same canvas. Several layers
        // accept two names, and unknown names do nothing. A null name throws NullPointerException
        // from toLowerCase.
        switch (layerName.toLowerCase()) {
            case "grid":
                clearCanvas(gridCanvas);
                break;
            case "volume":
            case "volumes":
                clearCanvas(volumesCanvas);
                break;
            case "price":
            case "candles":
                clearCanvas(priceCanvas);
                break;
            case "indicators":
                clearCanvas(indicatorsCanvas);
                break;
            case "drawing":
                clearCanvas(drawingCanvas);
                break;
            case "timeaxis":
            case "xaxis":
                clearCanvas(timeAxisCanvas);
                break;
            case "priceaxis":
            case "yaxis":
                clearCanvas(priceAxisCanvas);
                break;
            default:
                break;
        }
    }

    // ===== SETTERS =====

    public void setShowGrid(boolean show) {
        // Hiding clears the grid canvas at once, because render will stop redrawing it; showing it
        // again waits for the next render call.
        this.showGrid = show;
        if (!show && gridCanvas != null) {
            clearCanvas(gridCanvas);
        }
    }

    public void setShowVolume(boolean show) {
        this.showVolume = show;
        // Unlike grid and candles, volume visibility is also pushed into the renderer itself.
        if (volumeRenderer != null) {
            volumeRenderer.setIsVisible(show);
        }
        if (!show && volumesCanvas != null) {
            clearCanvas(volumesCanvas);
        }
    }

    public void setShowCandles(boolean show) {
        this.showCandles = show;
        if (!show && priceCanvas != null) {
            clearCanvas(priceCanvas);
        }
    }

    public void setTopPadding(double topPadding) {
        // Negative values are clamped to zero. The new value is read on the next render, but it is
        // not given again to renderers that were built with the old one.
        this.topPadding = Math.max(0, topPadding);
    }

    public void setLeftPadding(double leftPadding) {
        this.leftPadding = Math.max(0, leftPadding);
    }

    public void setRightPaddingForYAxis(double rightPadding) {
        // Lowering this widens plotWidth on the next render; with an 800-pixel canvas and 0
        // padding, the plot covers all 800 pixels.
        this.rightPaddingForYAxis = Math.max(0, rightPadding);
    }

    public void setBottomPaddingForXAxis(double bottomPadding) {
        this.bottomPaddingForXAxis = Math.max(0, bottomPadding);
    }

    // ===== GETTERS =====

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isShowVolume() {
        return showVolume;
    }

    public boolean isShowCandles() {
        return showCandles;
    }

    /**
     * Each renderer getter returns null if that renderer's canvas was null at initialize, or if
     * initialize has not run yet.
     */
    public GridRenderer getGridRenderer() {
        return gridRenderer;
    }

    public VolumeRenderer getVolumeRenderer() {
        return volumeRenderer;
    }

    public CandleRenderer getCandleRenderer() {
        return candleRenderer;
    }

    // Get axis renderers
    public XAxisRenderer getXAxisRenderer() {
        return xAxisRenderer;
    }

    public YAxisRenderer getYAxisRenderer() {
        return yAxisRenderer;
    }

    public double getTopPadding() {
        return topPadding;
    }

    public double getLeftPadding() {
        return leftPadding;
    }

    public double getRightPaddingForYAxis() {
        return rightPaddingForYAxis;
    }

    public double getBottomPaddingForXAxis() {
        return bottomPaddingForXAxis;
    }

    // ===== STYLE UPDATES =====

    /**
     * Update colors khi StyleManager thay doi (QUAN TRONG!)
     */
    public void onStyleChanged() {
        // Call this after the style manager's colors change. The candle border color depends on it
        // because render never passes that color, while most other colors are fetched again on
        // every render.
        updateRendererColors();
        System.out.println("✅ All renderer colors updated (including axes)");
    }

    // ===== DIAGNOSTIC =====

    public void printDiagnostics() {
        // Prints the flags and which renderers exist to standard output; it does not touch any
        // canvas.
        System.out.println("═══════════════════════════════════════════════════");
        System.out.println("🎨 ChartRenderCoordinator Diagnostics");
        System.out.println("═══════════════════════════════════════════════════");
        System.out.println("Initialized: " + initialized);
        System.out.println("Show Grid: " + showGrid);
        System.out.println("Show Volume: " + showVolume);
        System.out.println("Show Candles: " + showCandles);
        System.out.println("Grid Renderer: " + (gridRenderer != null ? "✅" : "❌"));
        System.out.println("Volume Renderer: " + (volumeRenderer != null ? "✅" : "❌"));
        System.out.println("Candle Renderer: " + (candleRenderer != null ? "✅" : "❌"));
        System.out.println("X-Axis Renderer: " + (xAxisRenderer != null ? "✅" : "❌"));
        System.out.println("Y-Axis Renderer: " + (yAxisRenderer != null ? "✅" : "❌"));
        System.out.println("═══════════════════════════════════════════════════");
    }
}
