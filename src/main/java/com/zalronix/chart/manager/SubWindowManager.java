package com.zalronix.chart.manager;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.layout.AnchorPane;

/**
 * Quản lý các sub-window
 */
public class SubWindowManager {
    
    // Danh sách các sub-window
    private final List<SubWindow> subWindows = new ArrayList<>();
    
    public SubWindowManager() {
        System.out.println("✅ SubWindowManager created (with resize support)");
    }
    
    /**
     * Register một sub-window
     */
    public void registerSubWindow(SubWindow subWindow) {
        // Null and already registered windows (by equals) are ignored, so each window is redrawn
        // once per pass.
        if (subWindow == null || subWindows.contains(subWindow)) {
            return;
        }
        subWindows.add(subWindow);
        System.out.println("✅ Sub-window registered: " + subWindow.getName());
    }
    
    /**
     * Remove sub-window
     */
    public void removeSubWindow(SubWindow subWindow) {
        // Logs only if the window was actually registered.
        if (subWindows.remove(subWindow)) {
            System.out.println("✅ Sub-window removed: " + subWindow.getName());
        }
    }
    
    /**
     * Get all sub-windows
     */
    public List<SubWindow> getSubWindows() {
        // Returns a copy, so callers cannot change the registrations through it.
        return new ArrayList<>(subWindows);
    }
    
    /**
     * Redraw all sub-windows
     */
    public void redrawAll() {
        // Iterates the live list, so registering or removing a window from inside redraw, clear or
        // onResize would break these loops.
        for (SubWindow subWindow : subWindows) {
            subWindow.redraw();
        }
    }
    
    /**
     * Clear all sub-windows
     */
    public void clearAll() {
        for (SubWindow subWindow : subWindows) {
            subWindow.clear();
        }
    }
    
    /**
     * Handle resize for all sub-windows
     * Called when window size changes
     */
    public void onResize() {
        for (SubWindow subWindow : subWindows) {
            subWindow.onResize();
        }
    }
    
    /**
     * Interface cho sub-window
     */
    public interface SubWindow {
        String getName();
        void redraw();
        void clear();
        void onResize();                           // Called when size changes
        Canvas getCanvas();
        Canvas getPriceAxisCanvas();
        AnchorPane getPane();
    }
}
