/*
 * Paints a list of market symbols as a text grid on a popup canvas and builds the right-click menu
 * whose items control that grid. The drawing method reads the shared preference fields (visibility
 * flags, colors, font, selected row) and the item list on every call, and repaints the whole
 * canvas from scratch. A flag changed through the menu therefore only shows once the drawing
 * method runs again. Columns are laid out left to right in one fixed order, each getting an equal
 * slice of the canvas width. Row hit-testing reuses the same header and row height arithmetic as
 * the drawing.
 */
package com.zalronix.controller;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * MarketWatch Area Controller
 */
public class MarketWatchAreaController implements Initializable {
    
    // Data
    private ObservableList<MarketWatchItem> marketData;
    
    // Popup window state and preferences
    private Canvas popupCanvas;
    /**
     * Visibility flags read on every repaint; each true column flag adds one equal-width column to
     * the grid, and the menu check items are seeded from them.
     */
    private boolean popupAlwaysOnTop = true;
    private boolean popupShowHeader = true;
    private boolean popupShowMilliseconds = false;
    private boolean popupShowGrid = true;
    private boolean popupShowBid = true;
    private boolean popupShowAsk = true;
    private boolean popupShowLast = true;
    private boolean popupShowHigh = true;
    private boolean popupShowLow = true;
    private boolean popupShowVolume = false;
    private boolean popupShowSpread = true;
    private boolean popupShowTime = true;
    private boolean popupShowChange = true;
    /**
     * Colors used by the repaint; the bid and ask colors are what recently changed prices are
     * drawn in.
     */
    private Color popupForeground = Color.WHITE;
    private Color popupBackground = Color.BLACK;
    private Color popupBidColor = Color.web("#5599FF");
    private Color popupAskColor = Color.web("#FF6666");
    private Color popupGridColor = Color.web("#333333");
    /**
     * Font family is applied everywhere, but the size only takes effect on rows when
     * popupUseCustomSize is true.
     */
    private String popupFontFamily = "Tahoma";
    private int popupFontSize = 14;
    /**
     * When false, rows and header use a fixed 13 instead of popupFontSize, although the empty-list
     * message still uses popupFontSize.
     */
    private boolean popupUseCustomSize = true;
    
    
    /**
     * Draw the popup window content with chart preferences
     */
    private void drawPopupPrices() {
       
        // No canvas yet means there is nothing to paint, so the call is a no-op.
        if (popupCanvas == null) return;
        
        GraphicsContext gc = popupCanvas.getGraphicsContext2D();
        double width = popupCanvas.getWidth();
        double height = popupCanvas.getHeight();
        
        // Apply background color from preferences
        gc.setFill(popupBackground);
        // The full background fill runs first so text from the previous frame is covered before
        // anything new is drawn.
        gc.fillRect(0, 0, width, height);
        
        // With no items only a message is drawn; header, grid and rows are skipped entirely.
        if (marketData == null || marketData.isEmpty()) {
            gc.setFill(popupForeground);
            gc.setFont(Font.font(popupFontFamily, popupFontSize));
            gc.fillText("No data available", 10, 30);
            return;
        }
        
        // Column count example with the default flags: Symbol plus Bid, Ask, Last, High, Low,
        // Spread, Time and Change gives 9 (Volume is off), so a 900-pixel canvas yields 100-pixel
        // columns.
        int rowCount = marketData.size();
        // Calculate number of columns based on visibility settings
        int columnCount = 1; // Symbol column always shown
        if (popupShowBid) columnCount++;
        if (popupShowAsk) columnCount++;
        if (popupShowLast) columnCount++;
        if (popupShowHigh) columnCount++;
        if (popupShowLow) columnCount++;
        if (popupShowSpread) columnCount++;
        if (popupShowVolume) columnCount++;
        if (popupShowTime) columnCount++;
        if (popupShowChange) columnCount++;
        
        // Calculate row height and column width based on font size and visible columns
        double fontSize = popupUseCustomSize ? popupFontSize : 13.0;
        // Heights scale with the font: at size 14 a row is 22.4 pixels and the header 25.2; with
        // the header hidden the header height is 0 and rows start at the top.
        double rowHeight = fontSize * 1.6;
        double headerHeight = popupShowHeader ? (fontSize * 1.8) : 0;
        double colWidth = width / columnCount;
        
        // Default colors (use preference values)
        Color textColor = popupForeground;
        
        // Draw header if enabled
        if (popupShowHeader) {
            gc.setFill(Color.web("#1a1a1a"));
            gc.fillRect(0, 0, width, headerHeight);
            gc.setFont(Font.font(popupFontFamily, fontSize * 0.9));
            gc.setFill(Color.WHITE);
            // Text baseline sits 0.4 of the font size above the header's bottom edge, e.g. 25.2 -
            // 5.6 = 19.6 at size 14.
            double headerY = headerHeight - (fontSize * 0.4);
            // Always show Symbol column
            gc.fillText("Symbol", 5, headerY);
            // Symbol takes the first slice, so titles start one column in; the order of these
            // checks must match the data row order below or titles and values would misalign.
            double xOffset = colWidth;
            // Show columns based on visibility settings
            if (popupShowBid) {
                gc.fillText("Bid", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowAsk) {
                gc.fillText("Ask", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowLast) {
                gc.fillText("Last", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowHigh) {
                gc.fillText("High", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowLow) {
                gc.fillText("Low", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowSpread) {
                gc.fillText("Spread", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowVolume) {
                gc.fillText("Volume", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowTime) {
                gc.fillText("Time", xOffset + 5, headerY);
                xOffset += colWidth;
            }
            if (popupShowChange) {
                // Change is always the last column, so the offset is not advanced afterwards.
                gc.fillText("Change", xOffset + 5, headerY);
            }
        }
        
        // Draw grid if enabled
        if (popupShowGrid && popupGridColor != null && popupGridColor != Color.TRANSPARENT) {
            // Thin lines are drawn before the row text so the text paints over them.
            gc.setStroke(popupGridColor);
            gc.setLineWidth(0.5);
            
            // Horizontal grid lines
            for (int i = 0; i <= rowCount; i++) {
                double y = headerHeight + (i * rowHeight);
                gc.strokeLine(0, y, width, y);
            }
            
            // Vertical grid lines
            double x = colWidth;
            // Draws columnCount - 1 separators between columns, running from the header's bottom
            // to the last row's bottom rather than the canvas bottom.
            for (int i = 1; i < columnCount; i++) {
                gc.strokeLine(x, headerHeight, x, headerHeight + (rowCount * rowHeight));
                x += colWidth;
            }
        }
        
        // Font for data rows
        gc.setFont(Font.font(popupFontFamily, fontSize));
        
        double y = headerHeight; // Start after header
        int row = 0;
        // One timestamp is taken per repaint so every row is judged against the same moment for
        // the highlight window.
        long now = System.currentTimeMillis();
        long HIGHLIGHT_DURATION_MS = 120000; // 2 minutes - price change highlight
        
        for (MarketWatchItem item : marketData) {
            String symbolName = item.getSymbol();
            double bid = item.getBid();
            double ask = item.getAsk();
            double high = item.getHigh();
            double low = item.getLow();
            double spread = item.getSpread();
            // Precision is decided per symbol, e.g. 5 digits builds the pattern "%.5f" used for
            // bid, ask, last, high and low.
            int digits = getDecimalPlaces(symbolName);
            String priceFormat = "%." + digits + "f";
            
            // Highlight selected row
            if (row == popupSelectedRow) {
                gc.setFill(Color.web("#0078D4"));
                gc.fillRect(0, y, width, rowHeight);
                textColor = Color.WHITE;
            } else {
                textColor = popupForeground;
            }
            
            // Text baseline sits at 70% of the row height, e.g. 15.68 pixels below the row top for
            // a 22.4-pixel row.
            double yText = y + (rowHeight * 0.7);
            
            // Symbol name (always shown)
            double xOffset = 5;
            gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
            gc.fillText(symbolName, xOffset, yText);
            xOffset += colWidth;
            
            // Bid (if enabled)
            if (popupShowBid) {
                Color bidColor = textColor;
                // A bid changed less than 120000 ms before this repaint is drawn in the mapped
                // highlight color, falling back to the foreground if no color was stored; the
                // selected row still forces white.
                if (now - item.getLastBidChangeTime() < HIGHLIGHT_DURATION_MS) {
                    Color storedBg = item.getLastBidColor();
                    bidColor = storedBg != null ? getBrighterPriceColor(storedBg, popupBackground) : textColor;
                } else {
                    bidColor = textColor;
                }
                gc.setFill(row == popupSelectedRow ? Color.WHITE : bidColor);
                gc.fillText(String.format(priceFormat, bid), xOffset, yText);
                xOffset += colWidth;
            }
            
            // Ask (if enabled)
            if (popupShowAsk) {
                Color askColor = textColor;
                // Same two-minute rule as the bid, driven by the item's own ask change time and
                // color.
                if (now - item.getLastAskChangeTime() < HIGHLIGHT_DURATION_MS) {
                    Color storedBg = item.getLastAskColor();
                    askColor = storedBg != null ? getBrighterPriceColor(storedBg, popupBackground) : textColor;
                } else {
                    askColor = textColor;
                }
                gc.setFill(row == popupSelectedRow ? Color.WHITE : askColor);
                gc.fillText(String.format(priceFormat, ask), xOffset, yText);
                xOffset += colWidth;
            }
            
            // Last price (if enabled)
            if (popupShowLast) {
                gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
                // Last is the bid/ask midpoint, e.g. 1.1000 and 1.1002 give 1.1001.
                double last = (bid + ask) / 2;
                gc.fillText(String.format(priceFormat, last), xOffset, yText);
                xOffset += colWidth;
            }
            
            // High price (if enabled)
            if (popupShowHigh) {
                gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
                gc.fillText(String.format(priceFormat, high), xOffset, yText);
                xOffset += colWidth;
            }
            
            // Low price (if enabled)
            if (popupShowLow) {
                gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
                gc.fillText(String.format(priceFormat, low), xOffset, yText);
                xOffset += colWidth;
            }
            
            // Spread (if enabled)
            if (popupShowSpread) {
                gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
                // Spread is printed rounded to a whole number, whatever the symbol's price
                // precision.
                gc.fillText(String.format("%.0f", spread), xOffset, yText);
                xOffset += colWidth;
            }
            
            // Volume (if enabled) - placeholder value
            if (popupShowVolume) {
                gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
                gc.fillText("0", xOffset, yText);
                xOffset += colWidth;
            }
            
            // Time (if enabled)
            if (popupShowTime) {
                gc.setFill(row == popupSelectedRow ? Color.WHITE : textColor);
                // The time is read from the local clock as each row is drawn, not taken from the
                // item.
                String timeStr = LocalTime.now().format(
                    popupShowMilliseconds ? 
                        DateTimeFormatter.ofPattern("HH:mm:ss.SSS") : 
                        DateTimeFormatter.ofPattern("HH:mm:ss")
                );
                gc.fillText(timeStr, xOffset, yText);
                xOffset += colWidth;
            }
            
            // Change (if enabled) - relative to the midpoint of high and low
            if (popupShowChange) {
                double changePercent = 0.0;
                // Example: bid 1.1000 and ask 1.1002 give 1.1001; high 1.1050 and low 1.0950 give
                // 1.1000; the result is about 0.00909%, printed "+0.01%". If high or low is not
                // positive the value stays 0 and prints "+0.00%" in the normal text color.
                if (low > 0 && high > 0) {
                    double currentPrice = (bid + ask) / 2;
                double prevPrice = (high + low) / 2;
                if (prevPrice > 0) {
                    changePercent = ((currentPrice - prevPrice) / prevPrice) * 100;
                }
                }
                Color changeColor = changePercent > 0 ? Color.web("#00FF00") : 
                                   (changePercent < 0 ? Color.web("#FF4444") : textColor);
                gc.setFill(row == popupSelectedRow ? Color.WHITE : changeColor);
                gc.fillText(String.format("%+.2f%%", changePercent), xOffset, yText);
            }
            
            // Advancing y by one row height keeps text aligned with the horizontal grid lines
            // drawn earlier.
            y += rowHeight;
            row++;
        }
    }
    
    /**
     * Get row from Y coordinate
     */
    private int getPopupRowFromY(double y, double headerHeight, double rowHeight) {
        // Clicks inside the header return -1; otherwise the offset below the header is divided by
        // the row height and truncated, e.g. y = 60 with header 25.2 and rows 22.4 gives 34.8 /
        // 22.4 = 1.55, so row 1. The result is not capped at the item count, so callers must check
        // it against the list size.
        if (y < headerHeight) return -1;
        return (int)((y - headerHeight) / rowHeight);
    }
    
    
    /**
     * Create context menu for popup window
     */
    private ContextMenu createPopupContextMenu() {
        // A new menu is built on each call, so every check item reflects the field values at that
        // moment.
        ContextMenu menu = new ContextMenu();
        
        // Always on Top
        CheckMenuItem alwaysOnTop = new CheckMenuItem("Always on Top");
        alwaysOnTop.setSelected(popupAlwaysOnTop);
        // The handler receives the item itself so it can read the newly toggled selection state.
        alwaysOnTop.setOnAction(e -> toggleAlwaysOnTop(alwaysOnTop, e));
        
        // Fullscreen
        MenuItem fullscreen = new MenuItem("Fullscreen");
        fullscreen.setOnAction(e -> toggleFullScreen(e));
        
        // Header
        CheckMenuItem header = new CheckMenuItem("Header");
        header.setSelected(popupShowHeader);
        header.setOnAction(e -> toggleHeaderItem(header, e));
        
        // Window options, then display options, then the column submenu, with separators between
        // the groups.
        menu.getItems().addAll(alwaysOnTop, fullscreen, header);
        menu.getItems().add(new SeparatorMenuItem());
        
        // Properties
        MenuItem properties = new MenuItem("Properties");
        properties.setOnAction(e -> openPopupProperties(e));
        
        // Show Milliseconds
        CheckMenuItem showMilliseconds = new CheckMenuItem("Show Milliseconds");
        showMilliseconds.setSelected(popupShowMilliseconds);
        showMilliseconds.setOnAction(e -> toggleMillisecondsItem(showMilliseconds, e));
        
        // Grid
        CheckMenuItem grid = new CheckMenuItem("Grid");
        grid.setSelected(popupShowGrid);
        grid.setOnAction(e -> toggleGridItem(grid, e));
        
        menu.getItems().addAll(properties, showMilliseconds, grid);
        menu.getItems().add(new SeparatorMenuItem());
        
        // Columns submenu
        Menu columns = new Menu("Columns");
        
        CheckMenuItem showBid = new CheckMenuItem("Bid");
        showBid.setSelected(popupShowBid);
        showBid.setOnAction(e -> toggleBidItem(showBid, e));
        
        CheckMenuItem showAsk = new CheckMenuItem("Ask");
        showAsk.setSelected(popupShowAsk);
        showAsk.setOnAction(e -> toggleAskItem(showAsk, e));
        
        CheckMenuItem showLast = new CheckMenuItem("Last");
        showLast.setSelected(popupShowLast);
        showLast.setOnAction(e -> toggleLastItem(showLast, e));
        
        CheckMenuItem showHigh = new CheckMenuItem("High");
        showHigh.setSelected(popupShowHigh);
        showHigh.setOnAction(e -> toggleHighItem(showHigh, e));
        
        CheckMenuItem showLow = new CheckMenuItem("Low");
        showLow.setSelected(popupShowLow);
        showLow.setOnAction(e -> toggleLowItem(showLow, e));
        
        CheckMenuItem showSpread = new CheckMenuItem("Spread");
        showSpread.setSelected(popupShowSpread);
        showSpread.setOnAction(e -> toggleSpreadItem(showSpread, e));
        
        CheckMenuItem showVolume = new CheckMenuItem("Volume");
        showVolume.setSelected(popupShowVolume);
        showVolume.setOnAction(e -> toggleVolumeItem(showVolume, e));
        
        CheckMenuItem showTime = new CheckMenuItem("Time");
        showTime.setSelected(popupShowTime);
        showTime.setOnAction(e -> toggleTimeItem(showTime, e));
        
        // Submenu entries follow the same order the columns are drawn in.
        columns.getItems().addAll(showBid, showAsk, showLast, showHigh, showLow, showSpread, showVolume, showTime);
        menu.getItems().add(columns);
        
        return menu;
    }
    
    /**
     * Index of the highlighted row in the list order, or -1 for none; it is compared with the
     * running row counter during each repaint.
     */
    private int popupSelectedRow = -1;
    
    /**
     * Map a stored price-change color to the configured bid/ask highlight color
     * Used for Market Watch price cell highlighting
     */
    private Color getBrighterPriceColor(Color original, Color background) {
        // Blue is tested first, so a stored color with both blue and red above 0.8 maps to the bid
        // color; Color.BLUE (blue 1.0) maps to the bid color, Color.RED to the ask color, and
        // anything else is returned unchanged.
        if (original.equals(Color.BLUE) || original.getBlue() > 0.8) {
            return popupBidColor; // Bright blue from preferences
        } else if (original.equals(Color.RED) || original.getRed() > 0.8) {
            return popupAskColor; // Bright red from preferences
        }
        return original;
    }

}
