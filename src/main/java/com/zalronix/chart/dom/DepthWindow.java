/*
 * A non-modal stage hosts a DomTradingPanel, which does all the drawing, inside a page built by
 * UiHelper.createPage. The constructor builds the panel from the symbol, digits and initial bid
 * and ask, makes the panel's close action close this stage, then builds the scene. updatePrices
 * and the getters only delegate to or expose the panel and the symbol. With an owner, the stage is
 * placed near the owner's top-right corner just before it shows, kept inside the owner's bounds,
 * or inside the primary screen when the owner is too small.
 */
package com.zalronix.chart.dom;

import com.zalronix.ui.UiHelper;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Stage (окно) для отображения Depth of Market - 
 * тонкая обёртка над DomTradingPanel который рисует всё.
 *
 * Ширина 340, высота 580.
 */
public class DepthWindow extends Stage {

    private final String symbol;
    private Window owner;
    private final DomTradingPanel panel;

    public DepthWindow(String symbol, int digits, double initialBid, double initialAsk, Window owner) {
        this(symbol, digits, initialBid, initialAsk);
        attachOwner(owner);
    }

    public DepthWindow(String symbol, int digits, double initialBid, double initialAsk) {
        this.symbol = symbol;
        this.panel = new DomTradingPanel(symbol, digits, initialBid, initialAsk);
        this.panel.setOnCloseAction(this::close);
        initializeUI();
    }

    // === Владелец и позиционирование окна ===
    private void attachOwner(Window ownerWindow) {
        this.owner = ownerWindow;
        if (ownerWindow != null) {
            try {
                initOwner(ownerWindow);
            } catch (Exception ignored) {}
            // onShowing fires before the window is visible, so the stage size may not be known
            // yet; reposition falls back to the scene size.
            setOnShowing(e -> reposition());
        }
    }

    private void reposition() { // Позиция Окна
        if (owner == null) return;
        // Before the first show, getWidth is NaN or 0, which fails the > 0 test, so the scene
        // width is used, or 0 if there is no scene.
        double currentWidth = getWidth() > 0 ? getWidth() : (getScene() != null ? getScene().getWidth() : 0);
        double currentHeight = getHeight() > 0 ? getHeight() : (getScene() != null ? getScene().getHeight() : 0);
        final double MIN_WIDTH = Math.max(currentWidth, getMinWidth());
        final double MIN_HEIGHT = Math.max(currentHeight, getMinHeight());
        // The window is aligned 20 px inside the owner's right edge and 60 px below its top.
        double x = owner.getX() + owner.getWidth() - MIN_WIDTH - 20;
        double y = owner.getY() + 60;
        double fitLeft = owner.getX();
        double fitTop = owner.getY();
        double fitRight = owner.getX() + owner.getWidth();
        double fitBottom = owner.getY() + owner.getHeight();
        // The bounding box switches to the primary screen only when the owner is narrower or
        // shorter than the window. For example, with an owner at 0,0 that is 800x600 and a window
        // of 340x580, x = 440, y = 60, and 640 > 600 moves y to 10.
        if (fitRight - fitLeft < MIN_WIDTH || fitBottom - fitTop < MIN_HEIGHT) {
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            fitLeft = screen.getMinX();
            fitTop = screen.getMinY();
            fitRight = screen.getMaxX();
            fitBottom = screen.getMaxY();
        }
        if (x + MIN_WIDTH > fitRight) x = fitRight - MIN_WIDTH - 10;
        if (y + MIN_HEIGHT > fitBottom) y = fitBottom - MIN_HEIGHT - 10;
        // The left and top checks run last, so they win when the window is larger than the
        // bounding box.
        if (x < fitLeft) x = fitLeft + 10;
        if (y < fitTop) y = fitTop + 10;
        setX(x); setY(y);
    }

    // === UI — тонкая обёртка ===
    private void initializeUI() {
        setTitle("Depth of Market - " + symbol);
        setResizable(true);
        // The minimum size of 320x520 sits below the initial 340x580 scene size.
        setMinWidth(320); setMinHeight(520);
        initModality(Modality.NONE);
        BorderPane root = UiHelper.createPage(
                "Depth of Market",
                symbol + ", " + panel.getSymbolDescription(),
                "\u2195",
                panel, null);
        Scene scene = new Scene(root, 340, 580);
        UiHelper.applyTheme(scene);
        setScene(scene);
    }

    // === Public API - делегаты ===
    public void updatePrices(double bid, double ask) { panel.updatePrices(bid, ask); }
    public String getSymbol() { return symbol; }
    public DomTradingPanel getPanel() { return panel; }
}
