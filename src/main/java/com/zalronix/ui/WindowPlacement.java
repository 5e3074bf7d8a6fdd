package com.zalronix.ui;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Opens every unowned top-level window over the platform window instead of
 * wherever it would otherwise appear.
 *
 * <p>Each window is placed once, on {@code WINDOW_SHOWN} (or immediately if it
 * is already showing), centered over the platform window and kept within the
 * visual bounds of the platform's screen.
 */
public final class WindowPlacement {

    /**
     * Marks a window that already has the WINDOW_SHOWN handler. The mark lives in the window's own
     * properties map, so it stays with that window object.
     */
    private static final String WATCHED_KEY = "zalronix.windowPlacement.watched";

    /** Set once a window has been given an explicit position. */
    private static final String EXPLICIT_POSITION_KEY = "zalronix.windowPlacement.explicitPosition";

    /** The anchor window — the platform window. */
    private static volatile Stage anchorStage;

    private WindowPlacement() {}

    /**
     * @param stage the platform window; may be null (then nothing happens)
     */
    public static void install(Stage stage) {
        // Only the first non-null stage becomes the anchor. Later calls return early, so a second
        // list listener is never added.
        if (stage == null || anchorStage != null) return;
        anchorStage = stage;

        // Windows that already exist.
        for (Window window : List.copyOf(Window.getWindows())) {
            attachHandler(window);
        }
        // And everything opened from now on.
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                if (!change.wasAdded()) continue;
                for (Window window : change.getAddedSubList()) {
                    attachHandler(window);
                }
            }
        });
        StartupLog.log("WindowPlacement installed - unowned windows open over the platform");
    }

    private static void attachHandler(Window window) {
        if (window == null || window == anchorStage) return;
        // Popups such as menus and tooltips are placed relative to their own owner node and are
        // never moved here.
        if (window instanceof PopupWindow) return;
        // Guard against double subscription.
        if (window.getProperties().containsKey(WATCHED_KEY)) return;
        window.getProperties().put(WATCHED_KEY, Boolean.TRUE);

        // The handler fires on every show. After the first successful placement, the
        // explicit-position mark turns later shows into no-ops, so a reopened window stays where
        // it was.
        window.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> placeWithinAnchor(window));
        // A window that is already showing will not fire WINDOW_SHOWN again,
        // so place it now.
        if (window.isShowing()) {
            placeWithinAnchor(window);
        }
    }

    private static void placeWithinAnchor(Window window) {
        try {
            Stage anchor = anchorStage;
            // Returns without setting the mark, so a later show can still place the window.
            if (anchor == null || !anchor.isShowing() || anchor.isIconified()) return;

            // Owned, maximized and full-screen windows are left where they are.
            if (window instanceof Stage stage
                    && (stage.getOwner() != null || stage.isMaximized() || stage.isFullScreen())) {
                return;
            }
            if (Boolean.TRUE.equals(window.getProperties().get(EXPLICIT_POSITION_KEY))) {
                return;
            }

            double width = window.getWidth();
            double height = window.getHeight();
            // The negated comparison also rejects NaN. As at the anchor check, no mark is set, so
            // a later show retries.
            if (!(width > 0.0) || !(height > 0.0)) return; // The size is not real yet.

            // If the window already lies inside the anchor rect, keep its position.
            if (window.getX() >= anchor.getX() && window.getY() >= anchor.getY()
                    && window.getX() + width <= anchor.getX() + anchor.getWidth()
                    && window.getY() + height <= anchor.getY() + anchor.getHeight()) {
                // A window already fully inside the anchor counts as placed and will not be moved
                // on later shows.
                window.getProperties().put(EXPLICIT_POSITION_KEY, Boolean.TRUE);
                return;
            }

            // Example: anchor x=100, width=1200 and window width=400 give 100 + (1200 - 400) / 2 =
            // 500.
            double centeredX = anchor.getX() + (anchor.getWidth() - width) / 2.0;
            double centeredY = anchor.getY() + (anchor.getHeight() - height) / 2.0;

            // Keep the window within the visual bounds of the anchor's screen.
            Rectangle2D screen = getScreenVisualBounds(anchor);
            if (screen != null) {
                // Example: on a screen spanning 0..1920, a 400-wide window at 1700 is clamped to
                // min(1700, 1520) = 1520. Because max is applied last, a window wider than the
                // screen is aligned to the screen's left edge.
                centeredX = Math.max(screen.getMinX(), Math.min(centeredX, screen.getMaxX() - width));
                centeredY = Math.max(screen.getMinY(), Math.min(centeredY, screen.getMaxY() - height));
            }

            window.setX(centeredX);
            window.setY(centeredY);
            window.getProperties().put(EXPLICIT_POSITION_KEY, Boolean.TRUE);
        } catch (Exception ignored) {
            // Positioning failures must never block a window from opening.
        }
    }

    private static Rectangle2D getScreenVisualBounds(Window anchor) {
        // Width and height are kept at least 1 so a zero-size anchor still yields a non-empty
        // query rectangle.
        List<Screen> screens = Screen.getScreensForRectangle(
                anchor.getX(), anchor.getY(),
                Math.max(1.0, anchor.getWidth()), Math.max(1.0, anchor.getHeight()));
        // If the anchor overlaps no screen, the primary screen is used. If it overlaps several,
        // the first returned is used.
        Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
        return screen.getVisualBounds();
    }
}
