/*
 * Manages a set of ChartWindow nodes inside one JavaFX Pane. It creates windows at cascaded
 * positions with sizes taken from the container, tracks which window is active, and arranges the
 * windows in tiled, side-by-side, stacked or cascaded layouts. It also clamps loose windows so
 * part of each stays on screen. The manager registers itself as each window's listener, so
 * activate, minimize, maximize, restore and close callbacks come back here, update the layout, and
 * are then forwarded to the manager's own optional WindowListener. The shared state is the
 * observable windows list, which also sets the order for layouts and cycling, the activeWindow
 * reference, and a bottom bar holding one restore button per minimized window. In maximize mode
 * every other window is hidden, and container resize listeners re-fit maximized windows and
 * re-clamp the others on the JavaFX application thread.
 */
package com.zalronix.chart.window;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * ChartWindowManager - Manages multiple chart windows in a container
 * 
 * Responsibilities:
 * - Create/remove/track chart windows
 * - Arrange windows automatically (cascade, tile)
 * - Handle active window switching
 * - Coordinate window state changes
 */
public class ChartWindowManager implements ChartWindow.WindowListener {
    
    // Container pane
    private final Pane container;
    
    // Collection of all chart windows
    private final ObservableList<ChartWindow> windows = FXCollections.observableArrayList();
    
    // Currently active window
    private ChartWindow activeWindow = null;
    
    // Container for minimized windows button
    private HBox minimizedBar;
    /**
     * Preferred height of the minimized-window bar; none of the layout methods subtract it from
     * the space they divide among windows.
     */
    private static final double minimizedBarHeight = 35.0;
    
    // Window ID counter
    private final AtomicInteger windowIdCounter = new AtomicInteger(1);
    
    // Layout constants
    private static final double cascadeStepX = 25.0;
    /**
     * Every cascade slot is offset by the same step on both axes, and slots wrap with i % 10: the
     * tenth window (slot 9) sits at 5 + 9 * 25 = 230 px, and the eleventh goes back to 5 px.
     */
    private static final double cascadeStepY = 25.0;
    /**
     * Gap kept at the container edges and between neighbouring windows in the tile, side-by-side
     * and stack layouts.
     */
    private static final double windowMargin = 5.0;
    
    // Bounds constraints
    private static final double minVisibleWidth = 100.0; // Minimum visible horizontal width
    
    /**
     * Moves a non-maximized window so a strip of it stays reachable. At least 100 px of width must
     * stay inside the left and right edges, and at least 30 px of height above the bottom.
     * Example: container 800x600 and a 400 px wide window at x = -350 gives x + width = 50 < 100,
     * so x becomes 100 - 400 = -300. A window at x = 750 is pulled back to 800 - 100 = 700.
     */
    public void keepInBounds(ChartWindow window) {
        // Maximized windows are skipped because the maximize handlers pin them at 0,0 with the
        // container's size.
        if (window == null || window.isMaximized()) return;
        
        double containerWidth = container.getWidth();
        double containerHeight = container.getHeight();
        // Before the container is laid out its size is 0. Clamping then would push windows to x =
        // -100, so the method returns without moving anything.
        if (containerWidth <= 0 || containerHeight <= 0) return;
        
        double x = window.getLayoutX();
        double y = window.getLayoutY();
        // A window that has not been through a layout pass reports width 0, so its preferred size
        // is used as the best estimate.
        double width = window.getWidth() > 0 ? window.getWidth() : window.getPrefWidth();
        double height = window.getHeight() > 0 ? window.getHeight() : window.getPrefHeight();
        
        // Keep at least minVisibleWidth visible past the left edge
        if (x + width < minVisibleWidth) x = minVisibleWidth - width;
        // Keep at least minVisibleWidth visible before the right edge
        if (x > containerWidth - minVisibleWidth) x = containerWidth - minVisibleWidth;
        // Keep window below top edge
        if (y < 0) y = 0;
        // With a container 600 px high, y is capped at 570, so the top 30 px of the window (where
        // its header is likely drawn) stays visible.
        if (y > containerHeight - 30) y = containerHeight - 30; // at least 30px visible above the bottom edge
        
        window.setLayoutX(x);
        window.setLayoutY(y);
    }
    
    /**
     * Clamps each tracked window in list order. The resize handler calls it after re-fitting
     * maximized windows, and keepInBounds itself skips those.
     */
    public void keepAllInBounds() {
        for (ChartWindow w : windows) {
            keepInBounds(w);
        }
    }
    
    // Window state tracking
    public enum WindowState {
        /**
         * States this manager reports through onWindowStateChanged: MINIMIZED from onMinimized,
         * MAXIMIZED from onMaximized, NORMAL from onRestored.
         */
        NORMAL, MINIMIZED, MAXIMIZED
    }
    
    /**
     * Binds the clip to the container's size, builds the minimized bar, then listens for size
     * changes. The bar must exist before any window can report a minimize, because
     * addMinimizedButton uses it directly.
     */
    public ChartWindowManager(Pane container) {
        this.container = container;
        this.container.setStyle("-fx-background-color: #E8E8E8;");
        
        // Clip container so windows cannot pass beyond its visible area
        Rectangle clip = new Rectangle();
        // A binding rather than a fixed size keeps the clip equal to the container as it resizes,
        // so windows dragged past an edge are cut off instead of drawn outside.
        clip.widthProperty().bind(container.widthProperty());
        clip.heightProperty().bind(container.heightProperty());
        container.setClip(clip);
        
        // The bar is only attached as a child when the container is an AnchorPane; for other panes
        // it exists but never shows.
        setupMinimizedBar();
        
        // Make maximized windows follow container resize
        container.widthProperty().addListener((obs, old, newVal) -> resizeMaximizedWindows());
        // Width and height each queue their own deferred resize, so a resize that changes both
        // axes runs resizeMaximizedWindows twice.
        container.heightProperty().addListener((obs, old, newVal) -> resizeMaximizedWindows());
    }
    
    /**
     * Create new chart window with specific ID (for saved layouts)
     */
    public ChartWindow createWindowWithId(String windowId, String defaultSymbol, String defaultTimeframe) {
        // Used to rebuild windows with stored IDs. It moves the ID counter past any numeric
        // "chart_" suffix so later createWindow calls do not reuse an ID that was loaded.
        System.out.println("   📦 ChartWindowManager.createWindowWithId() id=" + windowId);
        
        try {
            // Update counter to avoid duplicate IDs
            if (windowId != null && windowId.startsWith("chart_")) {
                try {
                    // Example: "chart_7" gives substring(6) = "7", and accumulateAndGet(8, max)
                    // raises the counter to at least 8, so the next generated ID is chart_8 or
                    // higher. It never lowers a counter that is already larger. A non-numeric
                    // suffix leaves the counter alone and keeps the ID as given.
                    int num = Integer.parseInt(windowId.substring(6));
                    windowIdCounter.accumulateAndGet(num + 1, Math::max);
                } catch (NumberFormatException e) {
                    // Ignore
                }
            }
            
            // Create chart window with specific ID
            ChartWindow window = new ChartWindow(windowId, defaultSymbol, defaultTimeframe);
            // Registering the manager as the window's listener is what routes that window's events
            // into onActivated, onMinimized, onMaximized, onRestored and onClosed.
            window.setListener(this);
            
            // Cascade positioning
            int count = windows.size();
            // The slot comes from the count before this window is added, so the first window sits
            // at 5,5 and the fourth (count 3) at 5 + 3 * 25 = 80 on both axes.
            double x = windowMargin + (count % 10) * cascadeStepX;
            double y = windowMargin + (count % 10) * cascadeStepY;
            
            // Set initial size (relative to container)
            double containerWidth = container.getWidth();
            double containerHeight = container.getHeight();
            // Sizes are 60% of the container, held to 400..600 wide and 300..400 high. Example: a
            // 1200 px container gives 720, capped to 600. A 500 px container gives 300, raised to
            // 400. An unlaid-out container of size 0 gives 400x300.
            double defaultWidth = Math.max(400, Math.min(600, containerWidth * 0.6));
            double defaultHeight = Math.max(300, Math.min(400, containerHeight * 0.6));
            
            window.setLayoutX(x);
            window.setLayoutY(y);
            // Setting a bound JavaFX property throws, so preferred sizes are only written when
            // nothing is bound to them. The same guard appears wherever this class resizes a
            // window.
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(defaultWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(defaultHeight);
            }
            
            // Add to container and collection
            container.getChildren().add(window);
            // The window must be in the list before setActiveWindow, which ignores windows it does
            // not track.
            windows.add(window);
            
            // Set as active
            setActiveWindow(window);
            
            // Notify listener
            if (listener != null) {
                // Activation happens first, so this listener sees onActiveWindowChanged for the
                // new window before onWindowCreated.
                listener.onWindowCreated(window);
            }
            
            System.out.println("   📦 createWindowWithId() completed: " + windowId);
            return window;
            
        } catch (Exception e) {
            System.err.println("   ❌ Exception in createWindowWithId(): " + e.getMessage());
            e.printStackTrace();
            // Any exception is printed and turned into a null return, so callers have to check for
            // null.
            return null;
        }
    }
    
    /**
     * Create new chart window in the container
     */
    public ChartWindow createWindow(String symbol, String timeframe) {
        // Same steps as createWindowWithId, except the ID is generated from the counter rather
        // than passed in.
        System.out.println("   📦 ChartWindowManager.createWindow() starting...");
        
        try {
            // Generate ID
            String windowId = "chart_" + windowIdCounter.getAndIncrement();
            System.out.println("   📦 Window ID: " + windowId);
            
            // Create chart window
            ChartWindow window = new ChartWindow(windowId, symbol, timeframe);
            System.out.println("   📦 ChartWindow created");
            
            window.setListener(this);
            System.out.println("   📦 Listener set");
            
            // Cascade positioning
            int count = windows.size();
            // Same wrapping cascade slot as createWindowWithId, based on how many windows exist
            // before this one.
            double x = windowMargin + (count % 10) * cascadeStepX;
            double y = windowMargin + (count % 10) * cascadeStepY;
            
            // Set initial size (relative to container)
            double containerWidth = container.getWidth();
            double containerHeight = container.getHeight();
            System.out.println("   📦 Container size: " + containerWidth + "x" + containerHeight);
            
            // Same 400..600 by 300..400 clamp on 60% of the container as createWindowWithId.
            double defaultWidth = Math.max(400, Math.min(600, containerWidth * 0.6));
            double defaultHeight = Math.max(300, Math.min(400, containerHeight * 0.6));
        System.out.println("   📦 Window size: " + defaultWidth + "x" + defaultHeight);
        
        window.setLayoutX(x);
        window.setLayoutY(y);
        if (!window.prefWidthProperty().isBound()) {
            window.setPrefWidth(defaultWidth);
        }
        if (!window.prefHeightProperty().isBound()) {
            window.setPrefHeight(defaultHeight);
        }
        
        // Add to container and collection
        container.getChildren().add(window);
        // The list add must come before setActiveWindow below, which returns early for untracked
        // windows.
        windows.add(window);
        System.out.println("   📦 Window added to container");
            
            // Set as active
            setActiveWindow(window);
            System.out.println("   📦 Window activated");
            
            // Notify listener
            if (listener != null) {
                System.out.println("   📦 Calling listener.onWindowCreated()...");
                // Fired after activation, so onActiveWindowChanged for this window reaches the
                // listener first.
                listener.onWindowCreated(window);
                System.out.println("   📦 Listener callback completed");
            } else {
                System.out.println("   ⚠️ Listener is NULL!");
            }
            
            System.out.println("   📦 createWindow() completed successfully");
            return window;
            
        } catch (Exception e) {
            System.err.println("   ❌ Exception in createWindow(): " + e.getMessage());
            e.printStackTrace();
            // Any failure after the window was added leaves it in the container and list, yet the
            // caller still gets null.
            return null;
        }
    }
    
    /**
     * Remove chart window
     */
    public void removeWindow(ChartWindow window) {
        // Removes the minimized button first, so the bar hides itself once its last button is
        // gone.
        if (window == null) return;
        
        // Clear anchor constraints before removal
        clearAnchorConstraints(window);
        removeMinimizedButton(window);
        
        container.getChildren().remove(window);
        // Taking the window out of both the scene graph and the list keeps layouts and cycling
        // from seeing it again.
        windows.remove(window);
        
        // Update active window if this was active
        if (window == activeWindow) {
            // activeWindow is cleared before choosing a successor, so setActiveWindow does not
            // call setActive(false) on the window just removed.
            activeWindow = null;
            // A maximized window had hidden all the others, so every remaining window that is not
            // minimized is shown again before a new one is activated.
            if (window.isMaximized()) {
                windows.forEach(w -> { if (!w.isMinimized()) w.setVisible(true); });
            }
            if (!windows.isEmpty()) {
                // Activate the last window
                setActiveWindow(windows.get(windows.size() - 1));
            }
        }
        
        // Notify listener
        if (listener != null) {
            // Fires for any non-null argument, including a window that was not in the list.
            listener.onWindowRemoved(window);
        }
    }
    
    /**
     * Find window by ID
     */
    public ChartWindow findWindowById(String windowId) {
        // Linear scan in list order; returns the first window whose ID matches, or null when none
        // does.
        return windows.stream()
            .filter(w -> w.getWindowId().equals(windowId))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Find window by symbol and timeframe
     */
    public ChartWindow findWindowBySymbolAndTimeframe(String symbol, String timeframe) {
        // Returns the first window in list order with both the symbol and the timeframe equal, or
        // null when none matches.
        return windows.stream()
            .filter(w -> w.getSymbol().equals(symbol) && w.getTimeframe().equals(timeframe))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Apply AnchorPane constraints for fullscreen
     */
    private void applyAnchorConstraints(ChartWindow window) {
        // Zero anchors on all four sides make an AnchorPane stretch the child to fill it. For
        // other pane types this method does nothing.
        if (container instanceof AnchorPane) {
            AnchorPane.setTopAnchor(window, 0.0);
            AnchorPane.setBottomAnchor(window, 0.0);
            AnchorPane.setLeftAnchor(window, 0.0);
            AnchorPane.setRightAnchor(window, 0.0);
            System.out.println("   ✅ AnchorPane constraints applied for maximize");
        }
    }
    
    /**
     * Clear AnchorPane constraints
     */
    private void clearAnchorConstraints(ChartWindow window) {
        if (container instanceof AnchorPane) {
            // Setting an anchor to null removes it, so the window goes back to its own
            // layoutX/layoutY and preferred size.
            AnchorPane.setTopAnchor(window, null);
            AnchorPane.setBottomAnchor(window, null);
            AnchorPane.setLeftAnchor(window, null);
            AnchorPane.setRightAnchor(window, null);
            System.out.println("   ✅ AnchorPane constraints cleared");
        }
    }
    
    /**
     * Arrange windows in tile pattern
     * For 7-9 windows: 3x3 grid
     */
    public void tileWindows() {
        // Brings every window back to a normal state before tiling, so all of them get a cell and
        // no leftover anchors stretch one over the grid.
        if (windows.isEmpty()) return;
        
        // Restore all windows from any state
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            // Clear any maximize-related constraints
            clearAnchorConstraints(w);
        });
        
        int count = windows.size();
        double containerWidth = container.getWidth();
        double containerHeight = container.getHeight();
        
        int cols, rows;
        
        // Special layouts for common counts
        if (count == 1) {
            // Fixed grids for up to nine windows, for example 5 windows on 3x2 with one cell
            // empty. Beyond nine: 10 windows give cols = ceil(sqrt(10)) = 4 and rows = ceil(10 /
            // 4) = 3.
            cols = 1; rows = 1;
        } else if (count == 2) {
            cols = 2; rows = 1;
        } else if (count <= 4) {
            cols = 2; rows = 2;
        } else if (count <= 6) {
            cols = 3; rows = 2;
        } else if (count <= 9) {
            cols = 3; rows = 3;
        } else {
            // General formula for more windows
            cols = (int) Math.ceil(Math.sqrt(count));
            rows = (int) Math.ceil((double) count / cols);
        }
        
        // Margins are subtracted before dividing. Example: a 1000 px wide container with 3 columns
        // gives (1000 - 5 * 4) / 3 ≈ 326.7 px per window.
        double windowWidth = (containerWidth - windowMargin * (cols + 1)) / cols;
        double windowHeight = (containerHeight - windowMargin * (rows + 1)) / rows;
        
        // Minimum window size
        windowWidth = Math.max(200, windowWidth);
        // The 200x150 minimum wins on small containers, so the grid can then run past the
        // container's edges, where the clip cuts it off.
        windowHeight = Math.max(150, windowHeight);
        
        for (int i = 0; i < count; i++) {
            ChartWindow window = windows.get(i);
            
            // Cells fill row by row in list order; with 3 columns, index 4 goes to column 1, row
            // 1.
            int col = i % cols;
            int row = i / cols;
            
            double x = windowMargin + col * (windowWidth + windowMargin);
            double y = windowMargin + row * (windowHeight + windowMargin);
            
            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(windowWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(windowHeight);
            }
        }
        
        System.out.println("✅ Tiled " + count + " windows in " + cols + "x" + rows + " grid");
    }
    
    /**
     * Arrange windows side-by-side (horizontal tile)
     */
    public void arrangeSideBySide() {
        // Puts all windows in one row at full height minus the margins. Example: 3 windows in 1000
        // px are (1000 - 20) / 3 ≈ 326.7 px wide. Five windows would get 194 px, raised to 200, so
        // the row then spans 5 + 5 * 205 = 1030 px and overflows.
        if (windows.isEmpty()) return;
        
        // Restore all windows
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchorConstraints(w);
        });
        
        int count = windows.size();
        double containerWidth = container.getWidth();
        double containerHeight = container.getHeight();
        
        double windowWidth = (containerWidth - windowMargin * (count + 1)) / count;
        double windowHeight = containerHeight - 2 * windowMargin;
        
        // Minimum window width
        windowWidth = Math.max(200, windowWidth);
        
        for (int i = 0; i < count; i++) {
            ChartWindow window = windows.get(i);
            
            double x = windowMargin + i * (windowWidth + windowMargin);
            double y = windowMargin;
            
            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(windowWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(windowHeight);
            }
        }
    }
    
    /**
     * Arrange windows stacked vertically
     */
    public void stackVertically() {
        // Stacks windows in one column at full width minus the margins. The height is split the
        // same way as the widths in arrangeSideBySide, with a 150 px floor that can push the
        // column past the bottom edge.
        if (windows.isEmpty()) return;
        
        // Restore all windows
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchorConstraints(w);
        });
        
        int count = windows.size();
        double containerWidth = container.getWidth();
        double containerHeight = container.getHeight();
        
        double windowWidth = containerWidth - 2 * windowMargin;
        double windowHeight = (containerHeight - windowMargin * (count + 1)) / count;
        
        // Minimum window height
        windowHeight = Math.max(150, windowHeight);
        
        for (int i = 0; i < count; i++) {
            ChartWindow window = windows.get(i);
            
            double x = windowMargin;
            double y = windowMargin + i * (windowHeight + windowMargin);
            
            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(windowWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(windowHeight);
            }
        }
    }
    
    /**
     * Cascade windows (staggered overlapping)
     */
    public void cascadeWindows() {
        // Uses a flat 60% of the container with none of the 400/600 limits used on creation; a
        // 1000x700 container gives 600x420 windows on the same wrapping 25 px diagonal.
        if (windows.isEmpty()) return;
        
        // Restore all windows
        windows.forEach(w -> {
            if (w.isMaximized()) w.toggleMaximize();
            if (w.isMinimized()) w.restore();
            clearAnchorConstraints(w);
        });
        
        // Relative cascade - based on container size
        double windowWidth = container.getWidth() * 0.6;
        double windowHeight = container.getHeight() * 0.6;
        
        for (int i = 0; i < windows.size(); i++) {
            ChartWindow window = windows.get(i);
            
            double x = windowMargin + (i % 10) * cascadeStepX;
            double y = windowMargin + (i % 10) * cascadeStepY;
            
            window.setLayoutX(x);
            window.setLayoutY(y);
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(windowWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(windowHeight);
            }
            // Bringing each window to the front in list order leaves the last one on top, matching
            // the window activated below.
            window.toFront();
        }
        
        // Activate the last window
        if (!windows.isEmpty()) {
            // Activating the topmost (last) window keeps the active highlight on the window the
            // user can fully see.
            setActiveWindow(windows.get(windows.size() - 1));
        }
    }
    
    /**
     * Minimize all windows
     */
    public void minimizeAll() {
        // Only calls minimize on each window. The bar buttons and listener notice come from
        // onMinimized, if the window reports back through it.
        windows.forEach(ChartWindow::minimize);
    }
    
    /**
     * Restore all windows
     */
    public void restoreAll() {
        // Only calls restore on each window. Any re-tiling happens through onRestored, if the
        // window reports back through it.
        windows.forEach(ChartWindow::restore);
    }
    
    /**
     * Close all windows
     */
    public void closeAll() {
        // Use a copy to avoid ConcurrentModificationException
        new java.util.ArrayList<>(windows).forEach(this::removeWindow);
    }
    
    /**
     * Set active window - FULL SCREEN MODE: Only show active window
     */
    public void setActiveWindow(ChartWindow window) {
        // Calls for null or untracked windows are ignored, so activeWindow always refers to a
        // listed window or null.
        if (window == null || !windows.contains(window)) return;
        
        // Check if any window is maximized
        boolean hasMaximized = windows.stream().anyMatch(ChartWindow::isMaximized);
        
        // While any window is maximized, switching keeps maximize mode: all other windows are
        // hidden and deactivated, and the new one is maximized if it was not already.
        if (hasMaximized) {
            // FULL SCREEN MODE: Hide all other windows
            windows.forEach(w -> {
                if (w != window) {
                    w.setVisible(false);
                    w.setActive(false);
                }
            });
            
            // Show and maximize the active window
            window.setVisible(true);
            if (!window.isMaximized()) {
                window.toggleMaximize();
            }
        } else {
            // Normal mode: Just update active states
            if (activeWindow != null && activeWindow != window) {
                // In normal mode only the previously active window needs turning off; the others
                // are already inactive.
                activeWindow.setActive(false);
            }
        }
        
        // Assigned before toFront and the notice, so the listener can read getActiveWindow and get
        // the new window.
        activeWindow = window;
        activeWindow.setActive(true);
        activeWindow.toFront();
        
        // Notify listener
        if (listener != null) {
            listener.onActiveWindowChanged(window);
        }
    }
    
    /**
     * Get active window
     */
    public ChartWindow getActiveWindow() {
        return activeWindow;
    }
    
    /**
     * Activate next window (cycle)
     */
    public void activateNextWindow() {
        if (windows.isEmpty()) return;
        
        // With no active window, indexOf returns -1 and the next index becomes 0, the first
        // window.
        int currentIndex = windows.indexOf(activeWindow);
        int nextIndex = (currentIndex + 1) % windows.size();
        setActiveWindow(windows.get(nextIndex));
    }
    
    /**
     * Activate previous window (cycle)
     */
    public void activatePreviousWindow() {
        if (windows.isEmpty()) return;
        
        int currentIndex = windows.indexOf(activeWindow);
        // Adding size keeps the index non-negative: active index 0 of 4 gives (0 - 1 + 4) % 4 = 3.
        // With no active window and 3 windows it gives (-2 + 3) % 3 = 1.
        int prevIndex = (currentIndex - 1 + windows.size()) % windows.size();
        setActiveWindow(windows.get(prevIndex));
    }
    
    /**
     * Resize maximized windows when container bounds change,
     * using the container's width/height
     */
    private void resizeMaximizedWindows() {
        // Deferred to the JavaFX application thread, where the container's width and height are
        // read again when the task runs; a zero size skips everything.
        javafx.application.Platform.runLater(() -> {
            double containerWidth = container.getWidth();
            double containerHeight = container.getHeight();
            if (containerWidth <= 0 || containerHeight <= 0) return;
            
            windows.stream()
                .filter(ChartWindow::isMaximized)
                .forEach(w -> {
                    System.out.println("📐 V4.4 CONTAINER RESIZE: Updating maximized window to " + containerWidth + "x" + containerHeight);
                    
                    // Maximized windows are pinned to the origin and sized to the whole container;
                    // in an AnchorPane the anchors are reapplied as well.
                    w.setLayoutX(0);
                    w.setLayoutY(0);
                    if (!w.prefWidthProperty().isBound()) {
                        w.setPrefWidth(containerWidth);
                    }
                    if (!w.prefHeightProperty().isBound()) {
                        w.setPrefHeight(containerHeight);
                    }
                    
                    if (container instanceof AnchorPane) {
                        applyAnchorConstraints(w);
                    }
                });
            
            // Also re-clamp non-maximized windows
            keepAllInBounds();
        });
    }
    
    // ═══════════════════════════════════════════════════════
    // ChartWindow.WindowListener Implementation
    // ═══════════════════════════════════════════════════════
    
    @Override
    public void onActivated(ChartWindow window) {
        // Skipping the already active window avoids repeated front/active notices when the user
        // clicks a window that is already active.
        if (window != activeWindow) {
            setActiveWindow(window);
        }
    }
    
    @Override
    public void onMinimized(ChartWindow window) {
        // Each minimize adds a new button; the bar shows as soon as it holds at least one.
        addMinimizedButton(window);
        
        // Notify listener
        if (listener != null) {
            listener.onWindowStateChanged(window, WindowState.MINIMIZED);
        }
    }
    
    /**
     * The resize is deferred, but the MAXIMIZED notice below goes out at once, so the listener
     * hears of it before the window is enlarged and the others are hidden.
     */
    @Override
    public void onMaximized(ChartWindow window) {
        // Defer resizing with Platform.runLater
        javafx.application.Platform.runLater(() -> {
            double containerWidth = container.getWidth();
            double containerHeight = container.getHeight();
            
            // Guard against zero-size container
            if (containerWidth <= 0 || containerHeight <= 0) {
                // If the container has no size yet, the deferred step does nothing: other windows
                // stay visible and the window keeps its current size.
                return;
            }
            
            // Hide all other windows
            for (ChartWindow w : windows) {
                if (w != window) {
                    w.setVisible(false);
                }
            }
            
            // Use container size directly
            window.setVisible(true);
            window.setLayoutX(0);
            window.setLayoutY(0);
            if (!window.prefWidthProperty().isBound()) {
                window.setPrefWidth(containerWidth);
            }
            if (!window.prefHeightProperty().isBound()) {
                window.setPrefHeight(containerHeight);
            }
            
            // Apply AnchorPane constraints
            if (container instanceof AnchorPane) {
                applyAnchorConstraints(window);
            }
            
            // A 150 px minimum height stops the container's layout from shrinking the window below
            // that while it fills the container.
            window.setMinHeight(150);
            
            window.toFront();
            
            System.out.println("   ✅ Maximize: " + window.getSymbol() + " (others hidden)");
        });
        
        // Notify listener
        if (listener != null) {
            // Sent at once, before the deferred resize has run.
            listener.onWindowStateChanged(window, WindowState.MAXIMIZED);
        }
    }
    
    /**
     * Removes the restore button at once. Later it clears anchors, shows every hidden window and
     * re-tiles, and tileWindows also restores any other minimized or maximized window, so
     * restoring one window rearranges all of them.
     */
    @Override
    public void onRestored(ChartWindow window) {
        removeMinimizedButton(window);
        javafx.application.Platform.runLater(() -> {
            // Clear anchor constraints
            clearAnchorConstraints(window);
            
            // ✅ Show all windows back
            for (ChartWindow w : windows) {
                if (!w.isVisible()) {
                    w.setVisible(true);
                }
            }
            
            // ✅ Re-tile windows in grid
            tileWindows();
            
            System.out.println("   ✅ Restored: " + window.getSymbol() + " (all visible, re-tiled)");
        });
        
        // Notify listener
        if (listener != null) {
            // The NORMAL notice goes out before the deferred re-tile runs.
            listener.onWindowStateChanged(window, WindowState.NORMAL);
        }
    }
    
    /**
     * Closing goes through removeWindow, so bar cleanup, re-activation and the onWindowRemoved
     * notice all apply.
     */
    @Override
    public void onClosed(ChartWindow window) {
        removeWindow(window);
    }
    
    // Getters
    public ObservableList<ChartWindow> getWindows() { return windows; }
    public int getWindowCount() { return windows.size(); }
    public Pane getContainer() { return container; }
    
    // Listener interface
    private WindowListener listener;
    
    /**
     * Holds a single listener and replaces any earlier one; with null, every notice this class
     * sends is skipped.
     */
    public void setListener(WindowListener listener) {
        this.listener = listener;
    }
    
    /**
     * Notices this manager sends out; each is called on whatever thread called the method that
     * triggers it.
     */
    public interface WindowListener {
        void onWindowCreated(ChartWindow window);
        void onWindowRemoved(ChartWindow window);
        void onActiveWindowChanged(ChartWindow window);
        void onWindowStateChanged(ChartWindow window, WindowState state);
    }
    
    /**
     * Maximize specific window
     */
    public void maximizeWindow(ChartWindow window) {
        // Ignores null, untracked and already maximized windows, so a call never toggles a
        // maximized window back off.
        if (window != null && windows.contains(window) && !window.isMaximized()) {
            window.toggleMaximize();
        }
    }
    
    /**
     * Maximize all windows (but since only one can be active at a time, 
     * we will maximize each in sequence)
     */
    public void maximizeAll() {
        // Toggles each window that is not maximized, in list order; already maximized windows are
        // skipped so they are not switched back.
        for (ChartWindow window : windows) {
            if (!window.isMaximized()) {
                window.toggleMaximize();
            }
        }
    }
    
    // ═══════════════════════════════════════════════════════
    // Minimized Windows Bar
    // ═══════════════════════════════════════════════════════
    

    
    /**
     * Setup minimized windows bar at container bottom
     */
    private void setupMinimizedBar() {
        // Builds the bar hidden. Buttons sit 5 px apart with 5 px padding and a grey top border
        // line.
        minimizedBar = new HBox(5);
        minimizedBar.setAlignment(Pos.CENTER_LEFT);
        minimizedBar.setPadding(new Insets(5));
        minimizedBar.setStyle("-fx-background-color: #D3D3D3; -fx-border-color: #A0A0A0; -fx-border-width: 1 0 0 0;");
        minimizedBar.setPrefHeight(minimizedBarHeight);
        minimizedBar.setVisible(false);
        // An unmanaged node takes no space in its parent's layout, so the hidden bar does not push
        // other children around.
        minimizedBar.setManaged(false); // Don't take space in layout when not visible
        
        // Only an AnchorPane container gets the bar docked at its bottom
        if (container instanceof javafx.scene.layout.AnchorPane) {
            // The bar is docked to the left, right and bottom edges; for any other container type
            // it is never added, so its buttons never appear.
            javafx.scene.layout.AnchorPane ap = (javafx.scene.layout.AnchorPane) container;
            javafx.scene.layout.AnchorPane.setLeftAnchor(minimizedBar, 0.0);
            javafx.scene.layout.AnchorPane.setRightAnchor(minimizedBar, 0.0);
            javafx.scene.layout.AnchorPane.setBottomAnchor(minimizedBar, 0.0);
            ap.getChildren().add(minimizedBar);
        }
    }
    
    /**
     * Add button to minimized bar when window is minimized
     */
    private void addMinimizedButton(ChartWindow window) {
        // The button shows symbol and timeframe joined by a dot, and clicking it restores the
        // window.
        String label = window.getSymbol() + "." + window.getTimeframe();
        Button btn = new Button(label);
        btn.setStyle("-fx-background-color: white; -fx-border-color: gray; -fx-padding: 5 10;");
        btn.setOnAction(e -> {
            window.restore();
        });
        
        // Store button reference in window
        window.getProperties().put("minimizedButton", btn);
        
        // The button is also stored in the window's properties under "minimizedButton", so
        // removeMinimizedButton can find it again without a separate map.
        minimizedBar.getChildren().add(btn);
        
        // Made visible and managed together, so the bar both shows and takes part in layout once
        // it has a button.
        if (!minimizedBar.isVisible()) {
            minimizedBar.setVisible(true);
            minimizedBar.setManaged(true);
        }
    }
    
    /**
     * Remove button from minimized bar when window is restored
     */
    private void removeMinimizedButton(ChartWindow window) {
        // When the window has no stored button, the bar's children are left unchanged.
        Button btn = (Button) window.getProperties().get("minimizedButton");
        if (btn != null) {
            minimizedBar.getChildren().remove(btn);
            window.getProperties().remove("minimizedButton");
        }
        
        // Checked on every call, so the bar hides as soon as its last button is removed.
        if (minimizedBar.getChildren().isEmpty()) {
            minimizedBar.setVisible(false);
            minimizedBar.setManaged(false);
        }
    }
    
}
