/*
 * Applies a common look to every non-popup JavaFX window: a tooltip stylesheet on each scene, the
 * logo icon on stages, and widened grid labels. Scenes whose root is a DialogPane also get a built
 * header, padding and equal-width buttons. install resolves both stylesheet URLs once, themes the
 * open windows and listens for new ones. themeWindow hooks each window's showing, shown and
 * scene-change events, so the same steps run again as content appears. Marker keys in properties
 * maps make window hooking, dialog styling and button-fitting setup happen once; label widening
 * repeats but only reports a change when it altered a label.
 */
package com.zalronix.ui;

import com.zalronix.instance.StartupLog;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class UiTheme {

    private static final String TOOLTIPS_CSS_PATH = "/com/zalronix/view/platform-tooltips.css";

    private static final String DIALOG_CSS_PATH = "/com/zalronix/view/bs-exclusive.css";

    private static final String WATCHED_KEY = "zalronix.uiTheme.watched";

    private static final String DIALOG_THEMED_KEY = "zalronix.uiTheme.dialogThemed";

    private static final String BUTTONS_FITTED_KEY = "zalronix.uiTheme.buttonsFitted";

    /**
     * Stays null when the resource is missing, which turns the matching styling step into a no-op.
     */
    private static volatile String tooltipsStylesheet;

    private static volatile String dialogStylesheet;

    private static volatile boolean installed;

    /**
     * Cached once a logo loads; a missing or broken image is not cached, so later stages try
     * again.
     */
    private static volatile List<Image> icons;

    private UiTheme() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }

        URL tooltipsUrl = UiTheme.class.getResource(TOOLTIPS_CSS_PATH);
        if (tooltipsUrl == null) {
            StartupLog.log("UiTheme: " + TOOLTIPS_CSS_PATH + " not found - default tooltips");
        } else {
            tooltipsStylesheet = tooltipsUrl.toExternalForm();
        }

        URL dialogUrl = UiTheme.class.getResource(DIALOG_CSS_PATH);
        if (dialogUrl == null) {
            StartupLog.log("UiTheme: " + DIALOG_CSS_PATH + " not found - dialogs keep their own look");
        } else {
            dialogStylesheet = dialogUrl.toExternalForm();
        }

        installed = true;

        // A copy is iterated so the loop does not depend on the live window list while windows are
        // being themed.
        for (Window window : List.copyOf(Window.getWindows())) {
            themeWindow(window);
        }

        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    for (Window window : change.getAddedSubList()) {
                        themeWindow(window);
                    }
                }
            }
        });
        StartupLog.log("UiTheme installed - platform tooltips and dialog design on every window");
    }

    public static void applyTooltipStylesheet(Scene scene) {
        if (scene == null) {
            return;
        }

        if (tooltipsStylesheet != null && !scene.getStylesheets().contains(tooltipsStylesheet)) {
            scene.getStylesheets().add(tooltipsStylesheet);
        }
    }

    private static void themeWindow(Window window) {
        // Popup windows such as tooltips and context menus are skipped, so they get neither
        // stylesheet nor icon.
        if (window == null || window instanceof PopupWindow) {
            return;
        }
        if (window.getProperties().containsKey(WATCHED_KEY)) {
            return;
        }
        window.getProperties().put(WATCHED_KEY, Boolean.TRUE);

        applyTooltipStylesheet(window.getScene());
        themeDialog(window, window.getScene());
        applyIcon(window);

        // Refit runs now and again on showing and shown, because content and window size settle
        // only as the scene is laid out; later passes act only on labels not yet widened.
        refitSceneLayout(window);
        window.addEventHandler(WindowEvent.WINDOW_SHOWING, evt -> {
            refitSceneLayout(window);
            applyIcon(window);
        });

        window.addEventHandler(WindowEvent.WINDOW_SHOWN, evt -> refitSceneLayout(window));
        // A replaced scene gets the tooltip sheet and dialog theme again; the icon and refit
        // handlers stay on the window.
        window.sceneProperty().addListener((obs, oldScene, newScene) -> {
            applyTooltipStylesheet(newScene);
            themeDialog(window, newScene);
        });
    }

    private static void applyIcon(Window window) {
        if (!(window instanceof Stage stage)) {
            return;
        }

        // Icons set by the window's own code are kept.
        if (!stage.getIcons().isEmpty()) {
            return;
        }
        try {
            List<Image> set = icons;
            if (set == null) {
                Image logo;
                // The stream is closed as soon as the Image has read it; a missing resource
                // returns without setting icons.
                try (InputStream in = UiTheme.class.getResourceAsStream("/icons/bs_trader_logo.png")) {
                    if (in == null) {
                        return;
                    }
                    logo = new Image(in);
                }
                if (logo.isError()) {
                    return;
                }
                set = List.of(logo);
                icons = set;
            }
            stage.getIcons().setAll(set);
        } catch (Exception ex) {

        }
    }

    private static void refitSceneLayout(Window window) {
        try {
            Scene scene = window.getScene();
            if (scene == null || scene.getRoot() == null) {
                return;
            }
            boolean changed = widenLabels(scene.getRoot());
            // Layout is only requested for a showing window; a hidden one is handled by its
            // WINDOW_SHOWING pass.
            if (changed && window.isShowing()) {

                scene.getRoot().requestLayout();

                // The window grows only when the scene is narrower than the root's minimum width,
                // e.g. 400 wide against a 430 minimum after widening.
                if (scene.getWidth() < scene.getRoot().minWidth(-1)) {
                    window.sizeToScene();
                }
            }
        } catch (Exception ignored) {

        }
    }

    // Lets short grid labels grow to their preferred width so they are not truncated.
    private static boolean widenLabels(javafx.scene.Node node) {
        boolean changed = false;

        // Only direct Label children of a GridPane qualify: unwrapped, text of at most 40
        // characters, and not yet pinned to USE_PREF_SIZE. Labels already pinned are skipped, so a
        // repeat pass returns false.
        if (node instanceof javafx.scene.layout.GridPane grid) {
            for (javafx.scene.Node child : grid.getChildren()) {
                if (child instanceof javafx.scene.control.Label label
                        && !label.isWrapText()
                        && label.getMinWidth() != javafx.scene.layout.Region.USE_PREF_SIZE
                        && label.getText() != null
                        && label.getText().length() <= 40) {
                    label.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
                    changed = true;
                }
            }
        }

        // These controls keep their content apart from the plain child list walked below, so their
        // content is descended into here.
        if (node instanceof javafx.scene.control.TabPane tabPane) {
            for (javafx.scene.control.Tab tab : tabPane.getTabs()) {
                if (tab.getContent() != null) {
                    changed |= widenLabels(tab.getContent());
                }
            }
        } else if (node instanceof javafx.scene.control.ScrollPane scroll) {
            if (scroll.getContent() != null) {
                changed |= widenLabels(scroll.getContent());
            }
        } else if (node instanceof javafx.scene.control.TitledPane titled) {
            if (titled.getContent() != null) {
                changed |= widenLabels(titled.getContent());
            }
        } else if (node instanceof javafx.scene.control.DialogPane dialogPane) {
            if (dialogPane.getContent() != null) {
                changed |= widenLabels(dialogPane.getContent());
            }
        }
        // Controls are not walked as parents, so labels inside a control's skin are left alone;
        // layout panes, GridPane included, are walked.
        if (node instanceof javafx.scene.Parent parent && !(node instanceof javafx.scene.control.Control)) {
            for (javafx.scene.Node child : parent.getChildrenUnmodifiable()) {
                changed |= widenLabels(child);
            }
        }
        return changed;
    }

    private static void themeDialog(Window window, Scene scene) {
        // Only scenes whose root is a DialogPane are themed, and nothing happens when the dialog
        // stylesheet was not found.
        if (scene == null || dialogStylesheet == null) {
            return;
        }
        if (!(scene.getRoot() instanceof DialogPane dialogPane)) {
            return;
        }

        // Button fitting is set up once per pane: one runLater pass, plus a pass each time the
        // window is shown, when the skin has laid out the button bar.
        if (!dialogPane.getProperties().containsKey(BUTTONS_FITTED_KEY)) {
            dialogPane.getProperties().put(BUTTONS_FITTED_KEY, Boolean.TRUE);

            javafx.application.Platform.runLater(() -> fitDialogButtons(dialogPane, window));

            if (window != null) {
                window.addEventHandler(WindowEvent.WINDOW_SHOWN, evt -> fitDialogButtons(dialogPane, window));
            }
        }

        // The styling below runs once per pane and is skipped for dialogs already using the design
        // through a stylesheet or the bs-root class.
        if (dialogPane.getProperties().containsKey(DIALOG_THEMED_KEY)) {
            return;
        }
        if (scene.getStylesheets().contains(dialogStylesheet)
                || dialogPane.getStylesheets().contains(dialogStylesheet)) {
            return;
        }

        // Content that already carries the design is left alone.
        if (dialogPane.getContent() instanceof javafx.scene.Parent content) {
            if (content.getStylesheets().contains(dialogStylesheet)
                    || content.getStyleClass().contains("bs-root")) {
                return;
            }
        }

        dialogPane.getProperties().put(DIALOG_THEMED_KEY, Boolean.TRUE);
        scene.getStylesheets().add(dialogStylesheet);
        if (!dialogPane.getStyleClass().contains("bs-root")) {
            dialogPane.getStyleClass().add("bs-root");
        }
        if (!dialogPane.getStyleClass().contains("bs-auto")) {
            dialogPane.getStyleClass().add("bs-auto");
        }

        // A header set by the caller is kept. A warning alert with header text "Delete object?" in
        // a stage titled "Remove" gets eyebrow "Remove" and title "Delete object?". An untyped
        // dialog titled "Order settings" with no header text gets that title and eyebrow
        // "Trading".
        if (dialogPane.getHeader() == null) {

            String windowTitle = (window instanceof Stage stage) ? stage.getTitle() : null;
            String headerText = dialogPane.getHeaderText();
            String fallback = headerTitleFor(dialogPane);

            String title;
            String eyebrow;
            if (headerText != null && !headerText.trim().isEmpty()) {

                title = headerText.trim();
                eyebrow = (windowTitle != null && !windowTitle.trim().isEmpty())
                        ? windowTitle.trim() : fallback;
            } else {

                title = (windowTitle != null && !windowTitle.trim().isEmpty())
                        ? windowTitle.trim() : fallback;
                eyebrow = "Platform".equals(fallback) ? categoryForTitle(title) : fallback;
            }
            dialogPane.setHeader(buildDialogHeader(eyebrow, title, iconGlyphFor(dialogPane)));
        }

        // The stock alert graphic is removed because the built header carries its own icon.
        dialogPane.setGraphic(null);

        if (dialogPane.getContent() instanceof javafx.scene.layout.Region contentRegion) {
            javafx.geometry.Insets pad = contentRegion.getPadding();
            // Padding is replaced only when top, left and right are all under 6; the bottom is not
            // checked.
            if (pad == null || (pad.getTop() < 6 && pad.getLeft() < 6 && pad.getRight() < 6)) {
                contentRegion.setPadding(new javafx.geometry.Insets(16, 22, 12, 22));
            }
        }

        if (dialogPane.getMinWidth() < 420) {
            dialogPane.setMinWidth(420);
        }

        // Resizes after the header, padding and minimum width change so the window fits the new
        // content.
        if (window != null) {
            window.sizeToScene();
        }
    }

    // Gives all visible dialog buttons the width of the widest one (at least 80).
    private static void fitDialogButtons(DialogPane pane, Window window) {
        try {
            // applyCss comes before lookup because the button bar is created by the pane's skin,
            // which may not exist yet.
            pane.applyCss();
            javafx.scene.Node bar = pane.lookup(".button-bar");
            if (!(bar instanceof javafx.scene.control.ButtonBar buttonBar)) {
                return;
            }

            List<javafx.scene.control.Button> buttons = new ArrayList<>();
            for (javafx.scene.Node node : buttonBar.getButtons()) {
                if (node instanceof javafx.scene.control.Button button && node.isVisible()) {
                    buttons.add(button);
                }
            }
            if (buttons.isEmpty()) {
                return;
            }
            double width = 0;
            for (javafx.scene.control.Button button : buttons) {
                button.applyCss();
                // Pref and min width are reset first, so a width fixed by an earlier pass does not
                // feed into the new maximum.
                button.setPrefWidth(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
                button.setMinWidth(javafx.scene.layout.Region.USE_COMPUTED_SIZE);
                width = Math.max(width, Math.ceil(button.prefWidth(-1)));
            }

            // Buttons measuring 63.2 and 97.4 both get 98; two buttons measuring 50 both get 80.
            double target = Math.max(width, 80);
            buttonBar.setButtonMinWidth(target);
            for (javafx.scene.control.Button button : buttons) {
                button.setMinWidth(target);
                button.setPrefWidth(target);
            }

            pane.requestLayout();
            if (window != null && window.isShowing()) {
                window.sizeToScene();
            }
        } catch (Exception ex) {

            StartupLog.log("UiTheme: button sizing skipped - " + ex.getMessage());
        }
    }

    /**
     * Builds an HBox of an icon box beside a VBox with the eyebrow above the title. The style
     * classes hook into the dialog stylesheet, and the title wraps at 560 pixels.
     */
    private static javafx.scene.layout.HBox buildDialogHeader(String eyebrow, String title, String iconGlyph) {
        Label ico = new Label(iconGlyph);
        Region icon = new StackPane(ico);
        icon.getStyleClass().add("bs-ico");

        Label label = UiHelper.createEyebrowLabel(eyebrow);
        label.getStyleClass().add("bs-eyebrow");

        Label titleLabel = new Label(title == null ? "" : title);
        titleLabel.getStyleClass().add("bs-title");
        titleLabel.setWrapText(true);
        titleLabel.setMaxWidth(560);

        VBox text = new VBox(1, label, titleLabel);
        text.setAlignment(Pos.CENTER_LEFT);

        javafx.scene.layout.HBox header = new javafx.scene.layout.HBox(12, icon, text);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("bs-header");
        return header;
    }

    private static String categoryForTitle(String title) {
        // Checks run in order and the first match wins, so "Alert order" gives "Alerts", not
        // "Trading"; no match gives "Platform".
        String key = title == null ? "" : title.toLowerCase();
        if (key.contains("alert")) return "Alerts";
        if (key.contains("indicator")) return "Indicators";
        if (key.contains("object")) return "Objects";
        if (key.contains("symbol")) return "Symbols";
        if (key.contains("order") || key.contains("trade") || key.contains("position")) return "Trading";
        if (key.contains("chart") || key.contains("template")) return "Chart";
        if (key.contains("robot") || key.contains("bsl")) return "Robots";
        if (key.contains("account") || key.contains("login")) return "Account";
        return "Platform";
    }

    /**
     * Maps a dialog's standard style classes to a fallback heading; "Platform" means no known
     * type, which makes themeDialog derive the eyebrow from the title instead.
     */
    private static String headerTitleFor(DialogPane pane) {
        java.util.List<String> classes = pane.getStyleClass();
        if (classes.contains("confirmation")) return "Confirm";
        if (classes.contains("warning")) return "Warning";
        if (classes.contains("error")) return "Error";
        if (classes.contains("information")) return "Information";
        if (classes.contains("text-input-dialog")) return "Input";
        if (classes.contains("choice-dialog")) return "Select";
        return "Platform";
    }

    /**
     * Chooses the header icon glyph by dialog type, with a default for other panes.
     */
    private static String iconGlyphFor(DialogPane pane) {
        java.util.List<String> classes = pane.getStyleClass();
        if (classes.contains("confirmation")) return "?";
        if (classes.contains("warning")) return "!";
        if (classes.contains("error")) return "×";
        if (classes.contains("information")) return "i";
        return "◆";
    }
}
