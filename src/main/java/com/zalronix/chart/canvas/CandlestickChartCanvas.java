/*
 * Draws a candlestick chart on a JavaFX canvas: grid, candles, a right price axis, a bottom time
 * axis, dashed bid/ask lines, a mouse crosshair and a symbol label. Public setters, mouse handlers
 * and the scroll handler change state fields and then call redraw, which repaints the whole canvas
 * from scratch each time. The window of shown candles runs from startIndex for visibleCandles
 * entries. recalculatePriceRange turns that window and the vertical zoom into minPrice, maxPrice
 * and priceRange, which every drawing method reads through priceToY. So whenever the data, the
 * window or the zoom changes, the range must be recomputed before redraw.
 */
package com.zalronix.chart.canvas;

import com.zalronix.chart.data.CandleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * CandlestickChartCanvas
 *
 * - Dessine les chandeliers, la grille, les axes et le réticule
 * - Suit les dimensions réelles du canvas via des listeners
 */
public class CandlestickChartCanvas extends Canvas {
    
    // Couleurs
    private static final Color backgroundColor = Color.rgb(19, 23, 34);
    private static final Color gridColor = Color.rgb(30, 34, 45);
    private static final Color textColor = Color.rgb(209, 212, 220);
    /**
     * The bull colour outlines rising candles and draws the ask line; the bear colour fills
     * falling candles and draws the bid line.
     */
    private static final Color bullColor = Color.rgb(8, 153, 129);
    private static final Color bearColor = Color.rgb(242, 54, 69);
    private static final Color crosshairColor = Color.rgb(117, 134, 150);
    
    // Données
    private List<CandleData> candles = new ArrayList<>();
    /**
     * Used only in the top-left label as "symbol - timeframe"; neither value affects the candles.
     */
    private String symbol = "EURUSD";
    private String timeframe = "M15";
    
    // Dimensions du canvas
    private double canvasWidth;
    /**
     * Cached copies of the canvas size; the resize listeners and redraw keep them in step with
     * getWidth and getHeight.
     */
    private double canvasHeight;
    /**
     * The plot ends at canvasWidth - rightAxisWidth; a press or double-click at or beyond that x
     * goes to the price axis instead of the plot.
     */
    private double rightAxisWidth = 60;
    private double bottomAxisHeight = 25;
    /**
     * The top and left margin of the plot; vertical mappings subtract it twice from the plot
     * bottom.
     */
    private double padding = 10;
    
    // Paramètres de rendu
    private int visibleCandles = 100;
    /**
     * Only setData and addCandle move it, each time to show the newest visibleCandles candles.
     */
    private int startIndex = 0;
    /**
     * Base pixel sizes of a candle body and the gap after it, scaled down by candleScale when the
     * window does not fit.
     */
    private double candleWidth = 8;
    private double candleSpacing = 2;
    
    // Limites de prix
    private double minPrice = Double.MAX_VALUE;
    /**
     * Drawing code reads these only when candles exist, and each path that makes the list
     * non-empty calls recalculatePriceRange first.
     */
    private double maxPrice = Double.MIN_VALUE;
    private double priceRange;
    
    // Interaction souris
    private boolean crosshairVisible = false;
    /**
     * Recorded on every mouse move; the crosshair is drawn only while this point is inside the
     * plot.
     */
    private double mouseX, mouseY;
    
    // Lignes de prix
    private double bidPrice = 0;
    /**
     * Zero means no price yet; drawPriceLines draws neither line while either one is zero.
     */
    private double askPrice = 0;
    
    // Outils de dessin
    private String activeDrawingTool = null;
    private List<Drawing> drawings = new ArrayList<>();
    
    // Indicateurs
    private Map<String, Indicator> indicators = new HashMap<>();
    
    // Zoom vertical
    private boolean dragging = false;
    /**
     * A press stores the start y and zoom so a drag scales from where it began rather than adding
     * up on each event.
     */
    private double dragStartY = 0;
    private double dragStartZoom = 1.0;
    /**
     * Clamped to 0.3..5.0 by the drag handler; values above 1 narrow the price range, which
     * enlarges the candles.
     */
    private double verticalZoom = 1.0;
    
    /**
     * Constructeur : installe les gestionnaires d'événements et de redimensionnement
     */
    public CandlestickChartCanvas(double width, double height) {
        super(width, height);
        // The cached size starts at the constructor size; the listeners added below update it when
        // the canvas is resized later.
        this.canvasWidth = width;
        this.canvasHeight = height;
        
        setupEventHandlers();
        setupResizeListeners();
        
        System.out.println("\u2705 CandlestickChartCanvas created: " + width + "x" + height);
    }
    
    /**
     * Gestion des événements
     */
    private void setupEventHandlers() {
        // Événements souris
        setOnMouseMoved(e -> updateCrosshair(e));
        // Leaving the canvas hides the crosshair; the redraw is needed because nothing else erases
        // the last one drawn.
        setOnMouseExited(e -> {
            crosshairVisible = false;
            redraw();
        });
        
        // Molette : nombre de bougies visibles
        setOnScroll(e -> handleScroll(e));
        
        // Drag sur l'axe des prix pour zoom vertical
        setOnMousePressed(e -> handleMousePressed(e));
        setOnMouseReleased(e -> handleMouseReleased(e));
        setOnMouseDragged(e -> handleMouseDragged(e));
        
        // Double-clic sur l'axe des prix pour réinitialiser le zoom vertical
        setOnMouseClicked(e -> {
            // Only a double-click on the price axis resets the zoom; double-clicks inside the plot
            // do nothing here.
            if (e.getClickCount() == 2) {
                double rightAxisX = canvasWidth - rightAxisWidth;
                if (e.getX() >= rightAxisX) {
                    verticalZoom = 1.0;
                    // The zoom is folded into minPrice and maxPrice, so the range must be
                    // recomputed before redrawing.
                    recalculatePriceRange();
                    redraw();
                    System.out.println("\u2705 Vertical zoom reset");
                }
            }
        });
    }
    
    /**
     * Listeners de redimensionnement
     */
    private void setupResizeListeners() {
        // Zero or unchanged widths are ignored, so a zero width reported during layout does not
        // overwrite the cached size.
        widthProperty().addListener((obs, oldVal, newVal) -> {
            double newWidth = newVal.doubleValue();
            if (newWidth > 0 && newWidth != canvasWidth) {
                canvasWidth = newWidth;
                redraw();
                System.out.println("\ud83d\udccf Width changed: " + newWidth);
            }
        });
        
        heightProperty().addListener((obs, oldVal, newVal) -> {
            double newHeight = newVal.doubleValue();
            if (newHeight > 0 && newHeight != canvasHeight) {
                canvasHeight = newHeight;
                redraw();
                System.out.println("\ud83d\udccf Height changed: " + newHeight);
            }
        });
    }
    
    /**
     * Every mouse move causes a full repaint of the chart.
     */
    private void updateCrosshair(MouseEvent e) {
        mouseX = e.getX();
        mouseY = e.getY();
        crosshairVisible = true;
        redraw();
    }
    
    /**
     * Molette : ajuste le nombre de bougies visibles
     */
    private void handleScroll(ScrollEvent e) {
        // Scrolling up narrows the window by 5 candles, down to 20. Otherwise it widens by 5,
        // capped at the candle count but never below 20. startIndex is not touched, so only the
        // window's right end moves.
        if (e.getDeltaY() > 0) {
            visibleCandles = Math.max(20, visibleCandles - 5);
        } else {
            visibleCandles = Math.max(20, Math.min(candles.size(), visibleCandles + 5));
        }
        // The price range is refitted to the new window size before repainting.
        recalculatePriceRange();
        redraw();
    }
    
    private void handleMousePressed(MouseEvent e) {
        double rightAxisX = canvasWidth - rightAxisWidth;
        
        // A press on the price axis starts a zoom drag; elsewhere a press only logs, and only
        // while a drawing tool is set.
        if (e.getX() >= rightAxisX) {
            dragging = true;
            dragStartY = e.getY();
            dragStartZoom = verticalZoom;
        } else if (activeDrawingTool != null) {
            System.out.println("\ud83d\udd8a\ufe0f Starting drawing: " + activeDrawingTool);
        }
    }
    
    private void handleMouseReleased(MouseEvent e) {
        // Any release ends a zoom drag, wherever the pointer is.
        dragging = false;
        if (activeDrawingTool != null) {
            System.out.println("\u2705 Drawing finished: " + activeDrawingTool);
        }
    }
    
    private void handleMouseDragged(MouseEvent e) {
        if (dragging) {
            double deltaY = e.getY() - dragStartY;
            // The factor drops by 1 per 200 px dragged down; starting at zoom 1.0, 100 px down
            // gives 0.5 and 100 px up gives 1.5. A drag of 200 px or more down gives 0 or less,
            // which the clamp below lifts to 0.3.
            double zoomAdjustment = 1.0 - (deltaY / 200.0);
            verticalZoom = Math.max(0.3, Math.min(5.0, dragStartZoom * zoomAdjustment));
            
            recalculatePriceRange();
            redraw();
        } else if (activeDrawingTool != null) {
        }
    }
    
    /**
     * Mise à jour des données
     */
    public void setData(List<CandleData> newCandles) {
        // The caller's list is copied into a new ArrayList; updateCandle and addCandle then change
        // only this copy.
        this.candles = new ArrayList<>(newCandles);
        
        // With an empty list, startIndex and the range are left alone, and the redraw shows the
        // empty-state text.
        if (!newCandles.isEmpty()) {
            // The window ends at the newest candle; for example, 250 candles with 100 visible give
            // startIndex 150.
            this.startIndex = Math.max(0, newCandles.size() - visibleCandles);
            recalculatePriceRange();
        }
        
        redraw();
        System.out.println("\ud83d\udcca Chart data set: " + newCandles.size() + " candles");
    }
    
    public void updateCandle(CandleData candle) {
        if (!candles.isEmpty()) {
            // Replaces the newest candle in place, so a still-forming bar updates without moving
            // the window; on an empty list the call does nothing.
            candles.set(candles.size() - 1, candle);
            recalculatePriceRange();
            redraw();
        }
    }
    
    public void addCandle(CandleData candle) {
        candles.add(candle);
        // Keeps the window pinned to the newest candle; with 101 candles and 100 visible,
        // startIndex becomes 1.
        this.startIndex = Math.max(0, candles.size() - visibleCandles);
        recalculatePriceRange();
        redraw();
    }
    
    public void updatePriceLines(double bid, double ask) {
        this.bidPrice = bid;
        this.askPrice = ask;
        redraw();
    }
    
    private void recalculatePriceRange() {
        minPrice = Double.MAX_VALUE;
        maxPrice = Double.MIN_VALUE;
        
        // Clipped to the list size, so a window longer than the data stops at the last candle.
        int endIndex = Math.min(startIndex + visibleCandles, candles.size());
        for (int i = startIndex; i < endIndex; i++) {
            CandleData candle = candles.get(i);
            minPrice = Math.min(minPrice, candle.getLow());
            maxPrice = Math.max(maxPrice, candle.getHigh());
        }
        
        priceRange = maxPrice - minPrice;
        // A window where every high and low are equal would give a zero range; 1 is used instead
        // so the padding and scaling below still produce a span.
        if (priceRange == 0) priceRange = 1;
        
        // Adds 5% of the span on each side; lows of 1.1000 and highs of 1.1100 give 1.0995..1.1105
        // and a range of 0.011.
        double padding = priceRange * 0.05;
        minPrice -= padding;
        maxPrice += padding;
        priceRange = maxPrice - minPrice;
        
        // Applique le zoom vertical autour du prix médian
        double middle = (minPrice + maxPrice) / 2;
        // Halves the range, then divides by the zoom and spreads the result on each side of the
        // middle. At zoom 1 the range is unchanged; at zoom 2 a range of 0.011 becomes middle ±
        // 0.00275, a range of 0.0055.
        double newRange = priceRange / (2 * verticalZoom);
        minPrice = middle - newRange;
        maxPrice = middle + newRange;
        priceRange = maxPrice - minPrice;
    }
    
    /**
     * Gestion des outils de dessin
     */
    public void setDrawingTool(String tool) {
        // Only stored and logged here; the press and release handlers read it to decide whether to
        // log drawing steps.
        this.activeDrawingTool = tool;
        System.out.println("\ud83d\udd8a\ufe0f Drawing tool activated: " + tool);
    }
    
    public void deactivateTool() {
        this.activeDrawingTool = null;
        System.out.println("\u270b Drawing tool deactivated");
    }
    
    public String getActiveDrawingTool() {
        return activeDrawingTool;
    }
    
    /**
     * Gestion des indicateurs
     */
    public void putIndicator(String id, String name, String value) {
        // Entries are keyed by id, so putting an existing id replaces its earlier name and value.
        indicators.put(id, new Indicator(name, value));
        System.out.println("\ud83d\udcc8 Indicator added: " + id + " (" + name + ")");
        redraw();
    }
    
    public void addIndicator(String type, String config) {
        // The type serves as both id and name, so the map holds at most one entry per type.
        putIndicator(type, type, config);
    }
    
    public void removeIndicator(String id) {
        // Removing an id that is not present leaves the map unchanged and still triggers a redraw.
        indicators.remove(id);
        System.out.println("\ud83d\uddd1\ufe0f Indicator removed: " + id);
        redraw();
    }
    
    // Redessine tout le graphique avec les dimensions réelles
    public void redraw() {
        GraphicsContext gc = getGraphicsContext2D();
        
        // Force la mise à jour des dimensions
        double actualWidth = getWidth();
        double actualHeight = getHeight();
        
        // Si les dimensions ont changé, les mettre à jour
        if (actualWidth > 0) canvasWidth = actualWidth;
        if (actualHeight > 0) canvasHeight = actualHeight;
        
        // Effacer le canvas
        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        
        // Fond
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        
        // With no candles, drawing stops here before any method that reads the price range runs.
        if (candles.isEmpty()) {
            drawEmptyState(gc);
            return;
        }
        
        // The order sets the layering: grid under candles, axis labels and price lines over them,
        // and the crosshair and symbol label on top.
        drawGrid(gc);
        drawCandles(gc);
        drawPriceLabels(gc);
        drawTimeLabels(gc);
        drawPriceLines(gc);
        
        if (crosshairVisible) {
            drawCrosshair(gc);
        }
        
        drawSymbolLabel(gc);
    }
    
    private void drawEmptyState(GraphicsContext gc) {
        gc.setFill(textColor);
        gc.setFont(Font.font(16));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText("No data available", canvasWidth / 2, canvasHeight / 2);
    }
    
    /**
     * Grille avec dimensions réelles
     */
    private void drawGrid(GraphicsContext gc) {
        double chartTop = padding;
        double chartBottom = canvasHeight - bottomAxisHeight;
        double chartLeft = padding;
        double chartRight = canvasWidth - rightAxisWidth;
        
        gc.setStroke(gridColor);
        gc.setLineWidth(1);
        
        // The loop draws 9 lines (i from 0 to 8), spaced like the labels in drawPriceLabels so
        // each label sits on a line.
        int horizontalLines = 8;
        for (int i = 0; i <= horizontalLines; i++) {
            double y = chartTop + (chartBottom - 2 * padding) * i / horizontalLines;
            gc.strokeLine(chartLeft, y, chartRight, y);
        }
        
        int verticalLines = 10;
        // The loop draws 11 vertical lines (i from 0 to 10) across the plot width.
        for (int i = 0; i <= verticalLines; i++) {
            double x = chartLeft + (chartRight - 2 * padding) * i / verticalLines;
            gc.strokeLine(x, chartTop, x, chartBottom);
        }
    }
    
    /**
     * Dessin des chandeliers avec dimensions réelles
     */
    private void drawCandles(GraphicsContext gc) {
        double chartTop = padding;
        double chartBottom = canvasHeight - bottomAxisHeight;
        double chartLeft = padding;
        double chartRight = canvasWidth - rightAxisWidth;
        
        int endIndex = Math.min(startIndex + visibleCandles, candles.size());
        // The shared scale shrinks both body and gap when the window would overflow the plot
        // width.
        double scale = candleScale(endIndex - startIndex);
        double totalCandleWidth = (candleWidth + candleSpacing) * scale;
        double bodyWidth = candleWidth * scale;
        
        for (int i = startIndex; i < endIndex; i++) {
            CandleData candle = candles.get(i);
            int candleIndex = i - startIndex;
            // While the candles fit, the candle centre moves 10 px per candle (8 wide plus 2 gap).
            // Example: the third visible candle is at 10 + 2 * 10 + 4 = 34.
            double x = chartLeft + candleIndex * totalCandleWidth + bodyWidth / 2;
            
            double openY = priceToY(candle.getOpen(), chartTop, chartBottom);
            double closeY = priceToY(candle.getClose(), chartTop, chartBottom);
            double highY = priceToY(candle.getHigh(), chartTop, chartBottom);
            double lowY = priceToY(candle.getLow(), chartTop, chartBottom);
            
            // A candle whose close equals its open counts as rising.
            boolean isBullish = candle.getClose() >= candle.getOpen();
            gc.setStroke(isBullish ? bullColor : bearColor);
            gc.setLineWidth(1);
            gc.strokeLine(x, highY, x, lowY);
            
            double bodyTop = Math.min(openY, closeY);
            double bodyHeight = Math.abs(closeY - openY);
            // A flat body is given 1 px of height so candles with open equal to close still show a
            // body.
            if (bodyHeight < 1) bodyHeight = 1;
            
            // Rising candles are hollow: filled with the background and then outlined. Falling
            // candles are solid.
            if (isBullish) {
                gc.setFill(backgroundColor);
                gc.fillRect(x - bodyWidth / 2, bodyTop, bodyWidth, bodyHeight);
                gc.setStroke(bullColor);
                gc.strokeRect(x - bodyWidth / 2, bodyTop, bodyWidth, bodyHeight);
            } else {
                gc.setFill(bearColor);
                gc.fillRect(x - bodyWidth / 2, bodyTop, bodyWidth, bodyHeight);
            }
        }
    }
    
    // 1 while the shown candles fit between the plot's left and right padding at 8 + 2 px each;
    // below that, body and gap shrink alike, so the newest candle stays left of the price axis.
    // Example: 100 candles on an 800 px canvas have 720 px, so the scale is 0.72.
    private double candleScale(int shown) {
        double plotWidth = canvasWidth - rightAxisWidth - 2 * padding;
        // An empty window makes the quotient infinite, so the scale is 1.
        return Math.min(1, plotWidth / (shown * (candleWidth + candleSpacing)));
    }
    
    // Convertit un prix en ordonnée ; la zone utile s'étend de top à bottom - top
    private double priceToY(double price, double top, double bottom) {
        if (priceRange == 0) {
            // Fallback for a zero range: the price is placed at half the bottom value.
            return bottom / 2;
        }
        // Ratio 0 at maxPrice and 1 at minPrice; at a height of 600, bottom is 575, so ratio 0.5
        // maps to 10 + 0.5 * 555 = 287.5.
        double ratio = (maxPrice - price) / priceRange;
        return top + ratio * (bottom - 2 * top);
    }
    
    /**
     * Labels de prix sur l'axe de droite
     */
    private void drawPriceLabels(GraphicsContext gc) {
        double chartTop = padding;
        double chartBottom = canvasHeight - bottomAxisHeight;
        double rightAxisX = canvasWidth - rightAxisWidth;
        
        gc.setFill(textColor);
        gc.setFont(Font.font(10));
        gc.setTextAlign(TextAlignment.CENTER);
        
        int priceSteps = 8;
        for (int i = 0; i <= priceSteps; i++) {
            // Steps down from maxPrice in eighths of the range, using the same y spacing as
            // priceToY; at i = 8 the price is minPrice.
            double price = maxPrice - (priceRange * i / priceSteps);
            double y = chartTop + (chartBottom - 2 * padding) * i / priceSteps;
            
            // Prices are shown with five decimal places.
            String priceText = String.format("%.5f", price);
            // The text is centred in the axis column, and y + 4 lowers its baseline so it sits
            // about centred on the grid line.
            gc.fillText(priceText, rightAxisX + rightAxisWidth / 2, y + 4);
        }
    }
    
    /**
     * Labels de temps
     */
    private void drawTimeLabels(GraphicsContext gc) {
        double chartBottom = canvasHeight - bottomAxisHeight;
        double chartLeft = padding;
        
        gc.setFill(textColor);
        gc.setFont(Font.font(10));
        gc.setTextAlign(TextAlignment.CENTER);
        
        int endIndex = Math.min(startIndex + visibleCandles, candles.size());
        int timeSteps = 10;
        
        // A label goes on every candlesPerStep-th candle; 100 shown candles give a step of 10, and
        // fewer than 10 give a step of 1, so each candle is labelled.
        int candlesPerStep = Math.max(1, (endIndex - startIndex) / timeSteps);
        // The same slots as drawCandles, so each label sits under its candle.
        double scale = candleScale(endIndex - startIndex);
        
        for (int i = startIndex; i < endIndex && i < candles.size(); i += candlesPerStep) {
            CandleData candle = candles.get(i);
            int candleIndex = i - startIndex;
            double x = chartLeft + candleIndex * (candleWidth + candleSpacing) * scale + candleWidth * scale / 2;
            
            // Only the hour and minute are shown, so candles on different days can have the same
            // label.
            String timeText = String.format("%02d:%02d", 
                candle.getTime().getHour(),
                candle.getTime().getMinute());
            
            // The text goes 15 px below the plot bottom, inside the bottom axis band.
            gc.fillText(timeText, x, chartBottom + 15);
        }
    }
    
    private void drawPriceLines(GraphicsContext gc) {
        // Both lines are skipped until both prices are non-zero.
        if (bidPrice == 0 || askPrice == 0) return;
        
        double chartTop = padding;
        double chartBottom = canvasHeight - bottomAxisHeight;
        double chartLeft = padding;
        double chartRight = canvasWidth - rightAxisWidth;
        
        // A line is drawn only when its price lies in the current visible range, so it never
        // leaves the plot vertically.
        if (bidPrice >= minPrice && bidPrice <= maxPrice) {
            double bidY = priceToY(bidPrice, chartTop, chartBottom);
            gc.setStroke(bearColor);
            gc.setLineWidth(1);
            gc.setLineDashes(5, 5);
            gc.strokeLine(chartLeft, bidY, chartRight, bidY);
            // Resets the dash pattern so later strokes on this context are solid.
            gc.setLineDashes(0);
            
            gc.setFill(bearColor);
            // The bid label sits 5 px above its line and the ask label 12 px below its own, which
            // keeps them apart when the prices are close.
            gc.fillText(String.format("Bid %.5f", bidPrice), chartRight - 70, bidY - 5);
        }
        
        if (askPrice >= minPrice && askPrice <= maxPrice) {
            double askY = priceToY(askPrice, chartTop, chartBottom);
            gc.setStroke(bullColor);
            gc.setLineWidth(1);
            gc.setLineDashes(5, 5);
            gc.strokeLine(chartLeft, askY, chartRight, askY);
            gc.setLineDashes(0);
            
            gc.setFill(bullColor);
            gc.fillText(String.format("Ask %.5f", askPrice), chartRight - 70, askY + 12);
        }
    }
    
    private void drawCrosshair(GraphicsContext gc) {
        double chartTop = padding;
        double chartBottom = canvasHeight - bottomAxisHeight;
        double chartLeft = padding;
        double chartRight = canvasWidth - rightAxisWidth;
        
        // Outside the plot area the crosshair is not drawn, though the mouse position is still
        // recorded.
        if (mouseX < chartLeft || mouseX > chartRight || 
            mouseY < chartTop || mouseY > chartBottom) return;
        
        gc.setStroke(crosshairColor);
        gc.setLineWidth(1);
        gc.setLineDashes(3, 3);
        
        gc.strokeLine(mouseX, chartTop, mouseX, chartBottom);
        gc.strokeLine(chartLeft, mouseY, chartRight, mouseY);
        
        gc.setLineDashes(0);
        
        // The inverse of priceToY, since chartTop equals padding: mouseY at chartTop gives
        // maxPrice, and one full plot height lower gives minPrice.
        double hoverPrice = maxPrice - ((mouseY - chartTop) / (chartBottom - 2 * padding)) * priceRange;
        
        gc.setFill(Color.rgb(42, 46, 57));
        // A dark box in the price axis behind the hover price label, 20 px tall and centred on the
        // mouse y.
        gc.fillRect(chartRight + 2, mouseY - 10, rightAxisWidth - 4, 20);
        
        gc.setFill(textColor);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText(String.format("%.5f", hoverPrice), chartRight + rightAxisWidth / 2, mouseY + 4);
    }
    
    private void drawSymbolLabel(GraphicsContext gc) {
        gc.setFill(textColor);
        gc.setFont(Font.font(12));
        gc.setTextAlign(TextAlignment.LEFT);
        // Drawn last so the label sits on top of the grid and candles in the top-left corner.
        gc.fillText(symbol + " - " + timeframe, padding + 5, padding + 15);
    }
    
    public void zoomIn() {
        // Narrows the window by 10 candles, twice the scroll step, with the same floor of 20;
        // startIndex is unchanged.
        visibleCandles = Math.max(20, visibleCandles - 10);
        recalculatePriceRange();
        redraw();
    }
    
    public void zoomOut() {
        // Capped at the candle count, but never below the same floor of 20.
        visibleCandles = Math.max(20, Math.min(candles.size(), visibleCandles + 10));
        recalculatePriceRange();
        redraw();
    }
    
    /**
     * Redimensionne et redessine
     */
    public void resize(double width, double height) {
        // redraw replaces these with the canvas's own size whenever that is positive, so the
        // values passed here take effect only while it is zero.
        this.canvasWidth = width;
        this.canvasHeight = height;
        redraw();
        System.out.println("\ud83d\udcd0 Canvas resized: " + width + "x" + height);
    }
    
    public void setSymbol(String symbol) {
        this.symbol = symbol;
        redraw();
    }
    
    public void setTimeframe(String timeframe) {
        this.timeframe = timeframe;
        redraw();
    }
    
    public String getSymbol() {
        return symbol;
    }
    
    public String getTimeframe() {
        return timeframe;
    }
    
    // Classes internes
    private static class Drawing {
        String type;
        double startX, startY;
        double endX, endY;
        Color color;
        
        Drawing(String type, double startX, double startY, double endX, double endY) {
            this.type = type;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.color = Color.CYAN;
        }
    }
    
    /**
     * Holds the name and value text given to putIndicator; the canvas keeps these in its
     * indicators map keyed by id.
     */
    private static class Indicator {
        String type;
        String params;
        
        Indicator(String type, String params) {
            this.type = type;
            this.params = params;
        }
    }
}
