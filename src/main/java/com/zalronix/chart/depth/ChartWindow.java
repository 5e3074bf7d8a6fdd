package com.zalronix.chart.depth;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * ChartWindow - JavaFX Stage hosting a Depth of Market panel.
 * 
 * <p>ChartWindow creates a separate window for DomPanel instances with:</p>
 * <ul>
 *   <li>Automatic positioning (right side of owner window)</li>
 *   <li>Proper title and sizing</li>
 * </ul>
 * 
 * @see DomPanel
 */
public class ChartWindow extends Stage {
    
    /**
     * Stored unchanged. It is used in the title and returned by getSymbol().
     */
    private final String symbol;
    private Window owner;
    private final DomPanel panel;
    
    /**
     * Constructor for ChartWindow with owner positioning.
     * 
     * @param symbol Trading symbol
     * @param decimals Number of decimal places
     * @param initialBid Initial bid price
     * @param initialAsk Initial ask price
     * @param owner Owner window for automatic positioning
     */
    public ChartWindow(String symbol, int decimals, double initialBid, double initialAsk, Window owner) {
        this(symbol, decimals, initialBid, initialAsk);
        setOwner(owner);
    }
    
    /**
     * Simple constructor for ChartWindow without an owner.
     * 
     * @param symbol Trading symbol
     * @param decimals Number of decimal places
     * @param initialBid Initial bid price
     * @param initialAsk Initial ask price
     */
    public ChartWindow(String symbol, int decimals, double initialBid, double initialAsk) {
        this.symbol = symbol;
        // The panel must exist before initializeUI(), because the title reads its symbol
        // description.
        this.panel = new DomPanel(symbol, decimals, initialBid, initialAsk);
        // Closing from inside the panel closes this whole stage.
        panel.setOnCloseAction(this::close);
        initializeUI();
    }
    
    private void setOwner(Window owner) {
        this.owner = owner;
        if (owner != null) {
            try {
                initOwner(owner);
                // This overrides the NONE set earlier in initializeUI(). If initOwner throws, this
                // line is skipped and the window stays non-modal.
                initModality(Modality.WINDOW_MODAL); // Modal to prevent interaction with owner
            } catch (Exception e) {
                // If the owner cannot be set, the window stays standalone
            }
            
            // Position when window is shown
            setOnShown(e -> Platform.runLater(this::positionWindow));
        }
    }
    
    /**
     * Positions the DOM window on the right side of the owner window.
     */
    private void positionWindow() {
        if (owner == null) return;
        
        // Get screen bounds
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        
        // Calculate position (right side of owner)
        double windowWidth = Math.max(getWidth(), getMinWidth());
        double windowHeight = Math.max(getHeight(), getMinHeight());
        // Aligns the window's right edge 20 pixels inside the owner's right edge. For example, an
        // owner at x 100 with width 1200 and a window width of 340 gives x 940.
        double x = owner.getX() + owner.getWidth() - windowWidth - 20; // 20px offset from right edge
        double y = owner.getY() + 60; // 60px below top
        
        // Keep window on screen
        if (x < screenBounds.getMinX()) x = screenBounds.getMinX() + 10;
        if (y < screenBounds.getMinY()) y = screenBounds.getMinY() + 10;
        if (x + windowWidth > screenBounds.getMaxX()) x = screenBounds.getMaxX() - windowWidth - 10;
        if (y + windowHeight > screenBounds.getMaxY()) y = screenBounds.getMaxY() - windowHeight - 10;
        
        setX(x);
        setY(y);
        toFront();
    }
    
    private void initializeUI() {
        setTitle(symbol + ", " + panel.getSymbolDescription());
        setResizable(true);
        setMinWidth(320);
        setMinHeight(480);
        // This runs before setOwner(), so an owned window ends up WINDOW_MODAL.
        initModality(Modality.NONE);
        
        // The panel is the scene root, so it cannot be the root of another scene.
        Scene scene = new Scene(panel, 340, 520);
        setScene(scene);
    }
    
    // ==================== PUBLIC API ====================
    
    /**
     * Updates the prices displayed in the DOM panel.
     * 
     * @param bid Current bid price
     * @param ask Current ask price
     */
    public void updatePrices(double bid, double ask) {
        panel.updatePrices(bid, ask);
    }
    
    /**
     * Gets the symbol being displayed.
     * 
     * @return Trading symbol
     */
    public String getSymbol() {
        return symbol;
    }
    
    /**
     * Gets the underlying DomPanel instance.
     * 
     * @return DomPanel
     */
    public DomPanel getPanel() {
        return panel;
    }
}
