/*
 * Centers unowned, non-popup JavaFX windows over a registered main stage as they are shown,
 * clamped to the visual bounds of the main stage's screen. install stores the main stage once,
 * then tags every existing and later-added window with a property so each gets a single
 * WINDOW_SHOWN handler. Placement is skipped while the main stage is hidden or iconified, and for
 * owned, maximized or full-screen stages. Once a window has been placed, or was found fully inside
 * the main stage, a second property makes later shows keep its position.
 */
package com.zalronix.instance;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Opens unowned windows centered over the main stage.
 *
 * <p>Popups, owned, maximized and full-screen stages are left untouched.  Once a
 * window has been placed, or was found already inside the main stage, its
 * position is marked as explicit and not changed again.
 */
public final class WindowPlacement {
    private WindowPlacement() {
    }

    /**
     * Marks windows that already carry the shown handler, so a window seen twice gets no duplicate
     * handler.
     */
    private static final String watchedKey =
            "zalronix.windowPlacement.watched";
    private static final String explicitPositionKey =
            "zalronix.windowPlacement.explicitPosition";

    private static volatile Stage mainStage;

    /**
     * Installs the global watcher. Safe to call once from the application's
     * initialization; additional calls are ignored.
     */
    public static void install(Stage stage) {
        // A non-null mainStage acts as the installed flag, so later calls add no second list
        // listener.
        if (stage == null || mainStage != null) {
            return;
        }

        mainStage = stage;

        // Watch windows that already exist.
        for (Window window : List.copyOf(Window.getWindows())) {
            watchWindow(window);
        }

        // Only additions matter here; removed windows keep their property markers.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                if (!change.wasAdded()) {
                    continue;
                }
                for (Window window : change.getAddedSubList()) {
                    watchWindow(window);
                }
            }
        });

        StartupLog.log("WindowPlacement installed - unowned windows open over the platform");
    }

    private static void watchWindow(Window window) {
        if (window == null || window == mainStage || window instanceof PopupWindow) {
            return;
        }
        if (window.getProperties().containsKey(watchedKey)) {
            return;
        }

        window.getProperties().put(watchedKey, Boolean.TRUE);
        window.addEventHandler(WindowEvent.WINDOW_SHOWN,
                event -> placeWindow(window));

        // A window that is already showing has missed its WINDOW_SHOWN event, so it is placed
        // right away.
        if (window.isShowing()) {
            placeWindow(window);
        }
    }

    private static void placeWindow(Window window) {
        try {
            Stage owner = mainStage;
            if (owner == null || !owner.isShowing() || owner.isIconified()) {
                return;
            }

            // Leave owned, maximized and full-screen stages alone.
            if (window instanceof Stage stage
                    && (stage.getOwner() != null
                    || stage.isMaximized()
                    || stage.isFullScreen())) {
                return;
            }
            if (Boolean.TRUE.equals(window.getProperties().get(explicitPositionKey))) {
                return;
            }

            double width = window.getWidth();
            double height = window.getHeight();
            // The negated comparisons also reject NaN sizes, not only zero or negative ones.
            if (!(width > 0.0) || !(height > 0.0)) {
                return;
            }

            // Example: owner at (0,0) sized 1200x800 and window at (100,100) sized 400x300 ends at
            // (500,400), which is inside, so the window stays put.
            if (window.getX() >= owner.getX()
                    && window.getY() >= owner.getY()
                    && window.getX() + width <= owner.getX() + owner.getWidth()
                    && window.getY() + height <= owner.getY() + owner.getHeight()) {
                // Already inside the main stage: respect this explicit position.
                window.getProperties().put(explicitPositionKey, Boolean.TRUE);
                return;
            }

            // Example: owner x=100, width 1000 and window width 400 give x = 100 + 300 = 400.
            double x = owner.getX()
                    + (owner.getWidth() - width) / 2.0;
            double y = owner.getY()
                    + (owner.getHeight() - height) / 2.0;

            Rectangle2D bounds = screenVisualBounds(owner);
            if (bounds != null) {
                // Clamps the window into the screen's visual bounds; if it is wider than the
                // bounds, the max keeps its left edge at minX.
                x = Math.max(bounds.getMinX(), Math.min(x, bounds.getMaxX() - width));
                y = Math.max(bounds.getMinY(), Math.min(y, bounds.getMaxY() - height));
            }

            window.setX(x);
            window.setY(y);
            window.getProperties().put(explicitPositionKey, Boolean.TRUE);
        } catch (Exception e) {
            // Placement failures are ignored.
        }
    }

    private static Rectangle2D screenVisualBounds(Window window) {
        // The size is floored at 1 so an unsized owner still matches a screen; with no match, the
        // primary screen is used.
        var screens = Screen.getScreensForRectangle(window.getX(), window.getY(),
                Math.max(1.0, window.getWidth()),
                Math.max(1.0, window.getHeight()));
        Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
        return screen.getVisualBounds();
    }
}
