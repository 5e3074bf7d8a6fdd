/*
 * Builds a desktop-style chart window as a JavaFX BorderPane: a fixed-height title bar on top and
 * a clipped AnchorPane in the center that holds one chart node stretched to its edges. Mouse
 * handlers on the title bar move the window inside its parent, and presses within five pixels of
 * an edge start a resize that recomputes position and preferred size from the drag-start geometry.
 * Minimize hides the window and takes it out of layout, while maximize binds its preferred size to
 * the parent. Each action and each activation is reported to a single WindowListener. The
 * constructor builds the layout before attaching the mouse handlers.
 */
package com.zalronix.chart.window;

import com.zalronix.chart.theme.ChartTheme;
import com.zalronix.chart.theme.WhiteChartTheme;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * ChartWindow - MDI chart window
 *
 * FEATURES:
 * - Draggable by header
 * - Resizable by edges/corners
 * - Minimize/maximize/close buttons
 * - Active state (blue header)
 * - Double-click header to toggle maximize
 */
public class ChartWindow extends BorderPane {

    // ── Public API ──────────────────────────────────────────────

    /**
     * Callback interface for window events
     */
    public interface WindowListener {
        /**
         * Called from setActive(true), which both the press filter and the focus listener reach,
         * so one click can report activation more than once.
         */
        void onActivated(ChartWindow window);
        void onMinimized(ChartWindow window);
        void onMaximized(ChartWindow window);
        /**
         * Fired both when a minimized window is restored and when a maximized window is
         * un-maximized.
         */
        void onRestored(ChartWindow window);
        void onClosed(ChartWindow window);
    }

    // ── Internal state ──────────────────────────────────────────

    private final String windowId;
    /**
     * Symbol and timeframe are joined as "symbol,timeframe" to form the title text.
     */
    private String symbol;
    private String timeframe;

    /**
     * Maximized and minimized are tracked independently, so minimizing a maximized window leaves
     * maximized true and its size bindings in place.
     */
    private boolean maximized = false;
    private boolean minimized = false;
    private boolean isActive = false;

    /**
     * Geometry saved by maximize and used when the window is un-maximized.
     */
    private double savedX, savedY, savedWidth, savedHeight;
    /**
     * Geometry saved by minimize and used by restore.
     */
    private double minimizedX, minimizedY, minimizedWidth, minimizedHeight;

    // UI components
    private HBox            header;
    private Label           titleLabel;
    private Button          minimizeButton, maximizeButton, closeButton;
    /**
     * Sole container for the chart node; it is clipped to its own bounds and re-anchored whenever
     * its size changes.
     */
    private AnchorPane contentPane;  // AnchorPane gives us anchor control!

    // Resize tracking
    private static final double RESIZE_MARGIN = 5;
    /**
     * Chosen on mouse move and cleared on release; no move events arrive during a drag, so the
     * edge stays fixed for the whole drag.
     */
    private ResizeEdge resizeEdge = ResizeEdge.NONE;
    /**
     * The header drag and the edge resize share these start values, and both compute offsets from
     * them rather than from the previous event.
     */
    private double dragStartX, dragStartY, dragStartLayoutX, dragStartLayoutY;
    private double dragStartWidth, dragStartHeight;

    private ChartTheme      theme  = WhiteChartTheme.getInstance();
    private WindowListener  listener;

    /**
     * Used as the header's preferred, minimum and maximum height, so the title bar never grows or
     * shrinks.
     */
    private static final double HEADER_HEIGHT = 22;

    // ── Constructor ─────────────────────────────────────────────

    public ChartWindow(String windowId, String symbol, String timeframe) {
        this.windowId  = windowId;
        this.symbol    = symbol;
        this.timeframe = timeframe;

        // The layout must be built first, because bindMouseHandlers attaches handlers to the
        // header and would fail on a null header.
        buildLayout();
        bindMouseHandlers();
    }

    // ── Layout construction ─────────────────────────────────────

    private void buildLayout() {

        setStyle(
                "-fx-background-color: white;" +
                        "-fx-border-color: #A0A0A0;" +
                        "-fx-border-width: 1;" +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 5, 0, 0, 2);"
        );

        // resizeBy rejects any width or height below these minimums, so the window cannot be
        // dragged smaller than 120 by 100.
        setMinWidth(120);
        setMinHeight(100);

        buildHeader();
        setTop(header);

        // AnchorPane gives us anchor control over children
        contentPane = new AnchorPane();
        // setTheme later replaces this background with the theme's background color.
        contentPane.setStyle("-fx-background-color: white;");
        setCenter(contentPane);

        // ── Clip content to the pane's bounds ──
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        // Binding the clip to the pane's size keeps chart drawing that overflows the pane from
        // painting over the header or the window border.
        clip.widthProperty().bind(contentPane.widthProperty());
        clip.heightProperty().bind(contentPane.heightProperty());
        contentPane.setClip(clip);

        // ── ANCHOR LOGIC: Keep content filling when window resizes ──
        contentPane.widthProperty().addListener((obs, old, val) -> anchorContent());
        // Each change in the content pane's width or height re-applies the zero anchors so the
        // chart keeps filling the pane.
        contentPane.heightProperty().addListener((obs, old, val) -> anchorContent());

        // ── Re-anchor content when the window resizes while maximized ──
        widthProperty().addListener((obs, old, val) -> {
            // While maximized, the window's size follows the parent through a binding, so
            // anchoring is posted with runLater to run after the current event handling.
            if (maximized) {
                javafx.application.Platform.runLater(() -> anchorContent());
            }
        });

        heightProperty().addListener((obs, old, val) -> {
            if (maximized) {
                javafx.application.Platform.runLater(() -> anchorContent());
            }
        });

        // Runs for presses that no child consumes; bindMouseHandlers also adds a pressed filter.
        setOnMousePressed(e -> requestFocus());
        focusWithinProperty().addListener((obs, old, val) -> {
            // Focus moving to a node outside the window also calls setActive(false), which restyles
            // the header; focus moving into the chart inside keeps it active. The listener is
            // notified only on activation.
            if (header != null && titleLabel != null) {
                setActive(val);
            }
        });
    }

    private void buildHeader() {
        // Spacing of 5 pixels between the title, spacer and the three buttons.
        header = new HBox(5);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(2, 5, 2, 5));
        header.setPrefHeight(HEADER_HEIGHT);
        header.setMinHeight(HEADER_HEIGHT);
        header.setMaxHeight(HEADER_HEIGHT);
        header.setManaged(true);
        header.setVisible(true);
        applyActiveStyle(false);

        // For symbol "EURUSD" and timeframe "H1" the title reads "EURUSD,H1"; updateTitle rebuilds
        // the same format.
        titleLabel = new Label(symbol + "," + timeframe);
        // This style is replaced by applyActiveStyle, which adds the text color for the active or
        // inactive state.
        titleLabel.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");
        // Both the label and the spacer grow, so spare width is shared between them and the
        // buttons stay at the right end.
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The buttons show a horizontal line, a square and a multiplication sign; toggleMaximize
        // switches the square's glyph.
        minimizeButton = createButton("\u2500", "Minimize");
        maximizeButton = createButton("\u25a1", "Maximize");
        closeButton    = createButton("\u00d7", "Close");

        minimizeButton.setOnAction(e -> minimize());
        maximizeButton.setOnAction(e -> toggleMaximize());
        closeButton   .setOnAction(e -> close());

        header.getChildren().addAll(
                titleLabel, spacer,
                minimizeButton, maximizeButton, closeButton
        );

        // Only an exact click count of 2 toggles; a third click in the same sequence does nothing.
        header.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) toggleMaximize();
        });
    }

    private Button createButton(String text, String tooltip) {
        Button btn = new Button(text);
        // Preferred, minimum and maximum are all 20 by 16, so the buttons never resize with the
        // header.
        btn.setPrefSize(20, 16);
        btn.setMinSize(20, 16);
        btn.setMaxSize(20, 16);
        btn.setStyle(
                "-fx-background-color: transparent;" +
                        "-fx-border-color: transparent;" +
                        "-fx-font-size: 12px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0;" +
                        "-fx-cursor: hand;" +
                        "-fx-text-fill: #333333;"
        );
        btn.setOnMouseEntered(e -> {
            // The hover style is picked from isActive at the moment the pointer enters, with a
            // translucent white fill on the blue header and grey on the inactive one.
            if (isActive) {
                btn.setStyle(
                        "-fx-background-color: rgba(255,255,255,0.2);" +
                                "-fx-border-color: transparent;" +
                                "-fx-font-size: 12px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-padding: 0;" +
                                "-fx-cursor: hand;" +
                                "-fx-text-fill: white;"
                );
            } else {
                btn.setStyle(
                        "-fx-background-color: #D0D0D0;" +
                                "-fx-border-color: transparent;" +
                                "-fx-font-size: 12px;" +
                                "-fx-font-weight: bold;" +
                                "-fx-padding: 0;" +
                                "-fx-cursor: hand;" +
                                "-fx-text-fill: #333333;"
                );
            }
        });
        btn.setOnMouseExited(e -> {
            // Leaving the button resets it to the transparent style with the text color for the
            // current active state.
            updateButtonStyle(btn);
        });
        return btn;
    }

    /**
     * Shared by the exit handler and applyActiveStyle so that button text stays readable: white on
     * the active header, dark grey otherwise.
     */
    private void updateButtonStyle(Button btn) {
        btn.setStyle(
                "-fx-background-color: transparent;" +
                        "-fx-border-color: transparent;" +
                        "-fx-font-size: 12px;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 0;" +
                        "-fx-cursor: hand;" +
                        "-fx-text-fill: " + (isActive ? "white" : "#333333") + ";"
        );
    }

    private void applyActiveStyle(boolean active) {
        // Returns without effect until both the header and the title label exist.
        if (header == null || titleLabel == null) return;

        // Active windows get a blue header with white text; inactive ones a light grey header with
        // black text.
        String bgColor = active ? "#0078D4" : "#E8E8E8";
        String textColor = active ? "white" : "black";

        header.setStyle(
                "-fx-background-color: " + bgColor + ";" +
                        "-fx-border-color: #A0A0A0;" +
                        "-fx-border-width: 0 0 1 0;"
        );
        titleLabel.setStyle(
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";"
        );

        // Each button is checked for null because this method can run from buildHeader before the
        // buttons are created.
        if (minimizeButton != null) updateButtonStyle(minimizeButton);
        if (maximizeButton != null) updateButtonStyle(maximizeButton);
        if (closeButton != null)    updateButtonStyle(closeButton);
    }

    // ── Mouse drag & resize ─────────────────────────────────────

    private void bindMouseHandlers() {

        // A press anywhere in the window, on its title or in its chart (whose handlers consume
        // their presses), makes it the active window.
        addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> setActive(true));

        // Header drag
        header.setOnMousePressed(e -> {
            // Start values are recorded only when not maximized, matching the drag handler, which
            // moves nothing while maximized.
            if (!maximized) {
                dragStartX = e.getSceneX();
                dragStartY = e.getSceneY();
                dragStartLayoutX = getLayoutX();
                dragStartLayoutY = getLayoutY();
            }
            // Consuming stops the press from bubbling to the window's own pressed handler; the
            // capture-phase filters have already activated and focused the window.
            e.consume();
        });

        header.setOnMouseDragged(e -> {
            if (!maximized) {
                // Offsets use scene coordinates because the window's own coordinates shift as it
                // moves during the drag.
                double dx = e.getSceneX() - dragStartX;
                double dy = e.getSceneY() - dragStartY;

                double newX = dragStartLayoutX + dx;
                double newY = dragStartLayoutY + dy;

                // Constrain to parent bounds
                newX = clampX(newX);
                newY = clampY(newY);

                // Example: with a parent 800 wide and a window 300 wide, a requested x of 600 is
                // clamped to 500 and a requested x of -40 to 0.
                setLayoutX(newX);
                setLayoutY(newY);
            }
            e.consume();
        });

        // Window edge resize
        setOnMouseMoved(e -> {
            // No edge is picked while maximized, so neither a resize cursor nor a resize drag is
            // possible then.
            if (!maximized) {
                resizeEdge = edgeAt(e.getX(), e.getY());
                setCursor(cursorFor(resizeEdge));
            }
        });

        // A filter sees the press before the chart content can consume it, so the start values
        // are recorded for presses near any edge; below the header the press is consumed, so the
        // chart does not start its own drag and its drags reach the handler below.
        // requestFocus is repeated here so that a press anywhere on the window still activates it.
        addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            if (!maximized && resizeEdge != ResizeEdge.NONE) {
                dragStartX = e.getSceneX();
                dragStartY = e.getSceneY();
                dragStartLayoutX = getLayoutX();
                dragStartLayoutY = getLayoutY();
                dragStartWidth = getWidth();
                dragStartHeight = getHeight();
                if (e.getY() > header.getBoundsInParent().getMaxY()) e.consume();
            }
            requestFocus();
        });

        setOnMouseDragged(e -> {
            if (!maximized && resizeEdge != ResizeEdge.NONE) {
                double dx = e.getSceneX() - dragStartX;
                double dy = e.getSceneY() - dragStartY;
                // Offsets are measured from the press, so resizeBy always starts again from the
                // recorded geometry instead of adding to the last step.
                resizeBy(dx, dy);
            }
        });

        setOnMouseReleased(e -> {
            // After release, dragging does not resize until a new mouse move selects an edge
            // again.
            resizeEdge = ResizeEdge.NONE;
        });
    }

    /**
     * Constrain X position to parent bounds
     */
    private double clampX(double x) {
        // Without a parent the position is left unchanged.
        if (getParent() == null) return x;
        
        double parentWidth = 0;
        // A parent that is not a Region gives a width of 0, which skips the right-edge check and
        // keeps only the left limit.
        if (getParent() instanceof javafx.scene.layout.Region) {
            parentWidth = ((javafx.scene.layout.Region) getParent()).getWidth();
        }
        
        // Keep the whole window inside the parent horizontally
        if (x < 0) x = 0;
        if (parentWidth > 0 && x + getWidth() > parentWidth) {
            x = parentWidth - getWidth();
        }
        
        return x;
    }

    /**
     * Constrain Y position to parent bounds
     */
    private double clampY(double y) {
        if (getParent() == null) return y;
        
        double parentHeight = 0;
        if (getParent() instanceof javafx.scene.layout.Region) {
            parentHeight = ((javafx.scene.layout.Region) getParent()).getHeight();
        }
        
        // Keep the whole window inside the parent vertically
        if (y < 0) y = 0;
        if (parentHeight > 0 && y + getHeight() > parentHeight) {
            y = parentHeight - getHeight();
        }
        
        return y;
    }

    private ResizeEdge edgeAt(double x, double y) {
        // Tests use window-local coordinates against the 5-pixel margin; corners are checked
        // first, so for a window 400 wide, x 397 and y 2 give NE.
        boolean top    = y < RESIZE_MARGIN;
        boolean bottom = y > getHeight() - RESIZE_MARGIN;
        boolean right  = x > getWidth() - RESIZE_MARGIN;
        boolean left   = x < RESIZE_MARGIN;

        if (top && left)     return ResizeEdge.NW;
        if (top && right)    return ResizeEdge.NE;
        if (bottom && left)  return ResizeEdge.SW;
        if (bottom && right) return ResizeEdge.SE;
        if (top)             return ResizeEdge.N;
        if (bottom)          return ResizeEdge.S;
        if (right)           return ResizeEdge.E;
        if (left)            return ResizeEdge.W;
        return ResizeEdge.NONE;
    }

    private Cursor cursorFor(ResizeEdge edge) {
        // Opposite edges and opposite corners share a cursor shape, since each cursor shows both
        // directions.
        return switch (edge) {
            case N, S        -> Cursor.N_RESIZE;
            case E, W        -> Cursor.E_RESIZE;
            case NE, SW      -> Cursor.NE_RESIZE;
            case NW, SE      -> Cursor.NW_RESIZE;
            default          -> Cursor.DEFAULT;
        };
    }

    private void resizeBy(double dx, double dy) {
        // Starts from the drag-start geometry. Example for W: start x 100, width 300 and dx -20
        // give x 80 and width 320, while dx +200 gives width 100, below the 120 minimum, so
        // neither x nor width changes.
        double newX = dragStartLayoutX;
        double newY = dragStartLayoutY;
        double newW = dragStartWidth;
        double newH = dragStartHeight;

        switch (resizeEdge) {
            case N  -> { newY += dy; newH -= dy; }
            case S  -> { newH += dy; }
            case E  -> { newW += dx; }
            case W  -> { newX += dx; newW -= dx; }
            case NE -> { newW += dx; newY += dy; newH -= dy; }
            case SW -> { newX += dx; newW -= dx; newH += dy; }
            case NW -> { newX += dx; newW -= dx; newY += dy; newH -= dy; }
            case SE -> { newW += dx; newH += dy; }
        }

        // Apply size with constraints
        if (newW >= getMinWidth()) {
            // Check parent bounds
            if (getParent() instanceof javafx.scene.layout.Region) {
                // Example: a W drag producing x -10 and width 330 becomes x 0 and width 320,
                // keeping the right edge where it was.
                double parentWidth = ((javafx.scene.layout.Region) getParent()).getWidth();
                if (newX < 0) {
                    newW += newX;  // Reduce width if moving left past edge
                    newX = 0;
                }
                if (newX + newW > parentWidth) {
                    newW = parentWidth - newX;  // Clamp width to right edge
                }
            }
            setLayoutX(newX);
            // Setting a bound JavaFX property throws, and pref sizes are bound while maximized, so
            // the check guards the setter.
            if (!prefWidthProperty().isBound()) {
                setPrefWidth(newW);
            }
        }

        if (newH >= getMinHeight()) {
            // Check parent bounds
            if (getParent() instanceof javafx.scene.layout.Region) {
                double parentHeight = ((javafx.scene.layout.Region) getParent()).getHeight();
                if (newY < 0) {
                    newH += newY;  // Reduce height if moving up past edge
                    newY = 0;
                }
                if (newY + newH > parentHeight) {
                    newH = parentHeight - newY;  // Clamp height to bottom edge
                }
            }
            setLayoutY(newY);
            if (!prefHeightProperty().isBound()) {
                setPrefHeight(newH);
            }
        }

        // Request layout
        requestLayout();
    }

    // ── Window actions ──────────────────────────────────────────

    public void minimize() {
        // Repeated calls while minimized do nothing and do not notify the listener again.
        if (!minimized) {
            minimized = true;
            // Actual size and position are saved for restore, not the preferred values.
            minimizedHeight = getHeight();
            minimizedWidth = getWidth();
            minimizedX = getLayoutX();
            minimizedY = getLayoutY();
            setVisible(false);
            // Unmanaged, the window no longer takes part in its parent's layout while hidden.
            setManaged(false);
            if (listener != null) listener.onMinimized(this);
        }
    }

    public void restore() {
        // Acts only on a minimized window; it does not un-maximize, which is done by
        // toggleMaximize.
        if (minimized) {
            minimized = false;
            setVisible(true);
            setManaged(true);
            setLayoutX(minimizedX);
            setLayoutY(minimizedY);
            // If the window was maximized when minimized, the pref sizes are still bound and keep
            // following the parent instead of the saved values.
            if (!prefWidthProperty().isBound()) {
                setPrefWidth(minimizedWidth);
            }
            if (!prefHeightProperty().isBound()) {
                setPrefHeight(minimizedHeight);
            }
            if (listener != null) listener.onRestored(this);
        }
    }

    public void toggleMaximize() {
        if (maximized) {
            maximized = false;
            maximizeButton.setText("\u25a1");

            // Unbinding comes first so the saved preferred sizes can be set below.
            prefWidthProperty() .unbind();
            prefHeightProperty().unbind();

            // Clearing anchors makes the parent place the window by layoutX and layoutY again
            // rather than by edge offsets.
            if (getParent() instanceof AnchorPane) {
                AnchorPane.setTopAnchor   (this, null);
                AnchorPane.setBottomAnchor(this, null);
                AnchorPane.setLeftAnchor  (this, null);
                AnchorPane.setRightAnchor (this, null);
            }

            // Local copies fix the saved geometry now, so the deferred block uses these values
            // even if savedX and the others change before it runs.
            final double x = savedX;
            final double y = savedY;
            final double w = savedWidth;
            final double h = savedHeight;

            // The saved position and size are applied later on the FX thread, then layout() lays
            // out the window's children at once and the chart is re-anchored.
            javafx.application.Platform.runLater(() -> {
                setLayoutX(x);
                setLayoutY(y);

                if (!prefWidthProperty().isBound()) {
                    setPrefWidth(w);
                }
                if (!prefHeightProperty().isBound()) {
                    setPrefHeight(h);
                }

                requestLayout();
                layout();

                // Re-anchor the chart content after restoring the size
                anchorContent();
            });

            // The listener is told before the deferred block has restored the geometry, so size
            // values it reads may still be the maximized ones.
            if (listener != null) listener.onRestored(this);

        } else {
            // Maximize
            savedX = getLayoutX();
            // Saved from the actual layout position and size, to be used when the window is
            // un-maximized.
            savedY = getLayoutY();
            savedWidth = getWidth();
            savedHeight = getHeight();

            maximized = true;
            // The glyph changes to the overlapping-squares symbol while maximized.
            maximizeButton.setText("\u2750");

            // With a parent that is not a Region, the flag and glyph change but position and size
            // stay as they are.
            if (getParent() instanceof Region) {
                Region parent = (Region) getParent();

                setLayoutX(0);
                setLayoutY(0);

                // Binding makes the window follow later parent resizes; the width and height
                // listeners in buildLayout then re-anchor the chart.
                prefWidthProperty().bind(parent.widthProperty());
                prefHeightProperty().bind(parent.heightProperty());

                javafx.application.Platform.runLater(() -> {
                    requestLayout();
                    layout();

                    // Re-anchor the chart content to the new size
                    anchorContent();
                });
            }

            // Fired whether or not the parent allowed the size change.
            if (listener != null) listener.onMaximized(this);
        }
    }



    public void close() {
        // Bindings to the parent's size are released; the window is not removed from its parent
        // here, only the listener is told.
        prefWidthProperty() .unbind();
        prefHeightProperty().unbind();

        if (listener != null) listener.onClosed(this);
    }

    public void setActive(boolean active) {
        // The header, title and buttons are restyled on every call, active or not.
        this.isActive = active;
        applyActiveStyle(active);
        if (active) {
            // toFront moves the window to the end of its parent's children so it draws above its
            // siblings.
            toFront();
            // Fires on every activation, even when the window was already active.
            if (listener != null) listener.onActivated(this);
        }
    }


    /**
     * Set chart content - Works with AnchorPane for anchor control!
     */
    public void setChartContent(Node content) {
        // A null argument leaves the current content in place.
        if (content == null) return;

        // Any previous chart is dropped, so the pane holds only the new node.
        contentPane.getChildren().clear();
        contentPane.getChildren().add(content);

        AnchorPane.setTopAnchor(content, 0.0);
        AnchorPane.setBottomAnchor(content, 0.0);
        AnchorPane.setLeftAnchor(content, 0.0);
        AnchorPane.setRightAnchor(content, 0.0);

        // Forza min-size a 0 per permettere il clipping reale
        if (content instanceof Region) {
            ((Region) content).setMinSize(0, 0);
            ((Region) content).setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        }

        // Repeats the anchoring for all children and asks the content pane for a new layout.
        anchorContent();

        // Prints a line to standard output on each call.
        System.out.println("   \u2705 Chart content set with full anchor constraints (stable)");
    }

    /**
     * Anchor content to all edges - MUST be called on resize/maximize!
     */
    private void anchorContent() {
        // Idempotent: setting the same zero anchors and size limits again changes nothing, so it
        // can run on every resize.
        for (Node child : contentPane.getChildren()) {
            AnchorPane.setTopAnchor(child, 0.0);
            AnchorPane.setBottomAnchor(child, 0.0);
            AnchorPane.setLeftAnchor(child, 0.0);
            AnchorPane.setRightAnchor(child, 0.0);

            // Forza vincoli su ogni figlio
            if (child instanceof Region) {
                ((Region) child).setMinSize(0, 0);
                ((Region) child).setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            }
        }
        // Layout is requested because changing anchor constraints does not by itself resize the
        // children.
        contentPane.requestLayout();
    }

    // ── Getters & setters ───────────────────────────────────────

    public String   getWindowId()     { return windowId;   }
    public String   getSymbol()       { return symbol;     }
    public String   getTimeframe()    { return timeframe;  }
    public boolean  isMaximized()     { return maximized;  }
    public boolean  isMinimized()     { return minimized;  }
    public boolean  isActive()        { return isActive;   }
    /**
     * Returns the AnchorPane container, not the chart node passed to setChartContent.
     */
    public AnchorPane getChartContent() { return contentPane; }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
        // The title label is rebuilt from the new symbol and the current timeframe.
        updateTitle();
    }

    public void setTimeframe(String timeframe) {
        this.timeframe = timeframe;
        updateTitle();
    }

    private void updateTitle() {
        if (titleLabel != null) {
            titleLabel.setText(symbol + "," + timeframe);
        }
    }

    /**
     * Only one listener is kept; a new call replaces it, and null turns notifications off.
     */
    public void setListener(WindowListener listener) {
        this.listener = listener;
    }

    public void setTheme(ChartTheme theme) {
        this.theme = theme;
        // Only the content background follows the theme; the header keeps its own active or
        // inactive colors.
        contentPane.setStyle(
                "-fx-background-color: " +
                        WhiteChartTheme.toHex(theme.getBackgroundColor()) + ";"
        );
    }

    /**
     * NONE means the pointer is not within the resize margin of any edge, which disables resizing
     * for the next drag.
     */
    private enum ResizeEdge { NONE, N, S, E, W, NE, NW, SE, SW }
}
