package com.zalronix.util;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Keeps modal dialogs positioned inside the main application window.
 *
 * HOW IT WORKS:
 *   Attaches a listener to Window.getWindows(). As soon as any Stage with
 *   a non-NONE modality is added, it is centred above the main application
 *   window (or on the primary screen if the main window is not usable).
 *
 * USAGE (call once):
 *   GlobalDialogManager.install(primaryStage);
 *
 * EXCLUDED:
 *   Non-Stage windows, Stages with Modality.NONE, the main window itself
 *   and BSL editor windows are never touched.
 */
public final class GlobalDialogManager {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private GlobalDialogManager() {}

    /**
     * Both fields are volatile so a value written by install is seen by later reads from the
     * listener and runLater callbacks.
     */
    private static volatile boolean installed = false;
    private static volatile Window  mainWindow;

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Install the global interceptor.
     * @param window The main Stage used as the centre point for dialogs.
     */
    public static void install(Window window) {
        // The centre target is replaced on every call, including repeated ones, while the listener
        // below is added only once.
        mainWindow = window;
        if (installed) return;
        installed = true;

        // Only additions to the global window list matter; removals are ignored.
        Window.getWindows().addListener((ListChangeListener.Change<? extends Window> change) -> {
            // A single Change can carry several sub-changes, and next() must be called before each
            // one is inspected.
            while (change.next()) {
                if (change.wasAdded()) {
                    for (Window w : change.getAddedSubList()) {
                        onWindowAdded(w);
                    }
                }
            }
        });

        System.out.println("✅ GlobalDialogManager installed — modal dialogs will stay inside the platform window");
    }

    // =========================================================================
    // Core logic
    // =========================================================================

    private static void onWindowAdded(Window w) {
        // The filters run cheapest first; the owner-chain walk in isBslWindow runs last, only for
        // modal stages other than the main window.
        if (!(w instanceof Stage))                  return; // Only stages
        Stage stage = (Stage) w;
        if (stage.getModality() == Modality.NONE)   return; // Only modal stages
        if (stage == mainWindow)                    return; // Never touch main
        // Never touch BSL editor windows.
        if (isBslWindow(stage))                     return;

        // If the Stage already has a size, centre it on the next pulse.
        if (hasSize(stage)) {
            // Positioning runs after this list-change callback has returned.
            Platform.runLater(() -> centerOnMainWindow(stage));
            return;
        }

        // Wait until the stage gets a size
        ChangeListener<Number> sizeListener = new ChangeListener<>() {
            // Registered on both width and height because they can arrive in separate events. It
            // removes itself once both are positive, so the stage is centred exactly once. If the
            // stage never gets a size, the listener stays attached.
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldV, Number newV) {
                if (hasSize(stage)) {
                    stage.widthProperty().removeListener(this);
                    stage.heightProperty().removeListener(this);
                    centerOnMainWindow(stage);
                }
            }
        };
        stage.widthProperty().addListener(sizeListener);
        stage.heightProperty().addListener(sizeListener);
    }

    /**
     * Returns true for BSL editor windows.
     * Checks the owner chain (up to 8 levels): if any ancestor is a BSL
     * window, this one must not be touched.
     */
    private static boolean isBslWindow(Window w) {
        // Walk up the owner chain to catch child windows of the BSL editor.
        Window cur = w;
        int depth = 0;
        // Examines at most 8 windows: the stage itself plus up to 7 owners (depth runs 0 through
        // 7).
        while (cur != null && depth++ < 8) {
            String cls = cur.getClass().getName().toLowerCase();
            // Matches the class name in lower case, so any class whose package path contains
            // "bsl.editor" is excluded.
            if (cls.contains("bsl.editor")) return true;
            // Also inspect Stage title via owner chain
            if (cur instanceof Stage s) {
                String t = s.getTitle();
                // Title matching ignores case, and any title containing "bsl" excludes the stage
                // and every stage it owns.
                if (t != null && t.toLowerCase().contains("bsl")) return true;
                cur = s.getOwner();
            } else {
                // Only a Stage exposes an owner here, so the walk stops at the first non-Stage
                // window.
                cur = null;
            }
        }
        return false;
    }

    /** Returns true if the Stage has size (width > 0 and height > 0). */
    private static boolean hasSize(Window w) {
        // A window that has not been sized reports 0 or NaN; both dimensions must be positive.
        return w.getWidth() > 0 && !Double.isNaN(w.getWidth())
            && w.getHeight() > 0 && !Double.isNaN(w.getHeight());
    }

    /**
     * Centre the Stage above the main window.
     * If the main window is not visible, use the primary screen's visual bounds.
     */
    private static void centerOnMainWindow(Window dialog) {
        // Any exception leaves the dialog wherever it already was.
        try {
            double cx, cy, cw, ch;

            // Read once into a local so every check and read below uses the same window even if
            // install swaps it meanwhile.
            Window main = mainWindow;
            if (main != null && main.isShowing()
                    && main.getWidth() > 0 && !Double.isNaN(main.getWidth())
                    && main.getHeight() > 0 && !Double.isNaN(main.getHeight())) {
                cx = main.getX();
                cy = main.getY();
                cw = main.getWidth();
                ch = main.getHeight();
            } else {
                // No usable main window — use the visual bounds of the primary screen
                Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
                // Visual bounds leave out the areas used by taskbars and menu bars.
                cx = bounds.getMinX();
                cy = bounds.getMinY();
                cw = bounds.getWidth();
                ch = bounds.getHeight();
            }

            double dw = dialog.getWidth();
            double dh = dialog.getHeight();

            // Centre on the calculated coordinates
            double nx = cx + (cw - dw) / 2.0;
            // Example: main x=100, width=1200, dialog width=400 gives nx = 100 + (1200 - 400) / 2
            // = 500.
            double ny = cy + (ch - dh) / 2.0;

            // Keep the dialog inside the calculated area
            if (nx < cx)        nx = cx;
            if (ny < cy)        ny = cy;
            // The right and bottom clamps run last, so for a dialog larger than the area they
            // decide the position. With cx=0, cw=800, dw=1000, nx ends at -200.
            if (nx + dw > cx + cw) nx = cx + cw - dw;
            if (ny + dh > cy + ch) ny = cy + ch - dh;

            dialog.setX(nx);
            dialog.setY(ny);

        } catch (Exception ignored) {
            // Positioning error — non-critical
        }
    }
}
