/*
 * Static helpers that build the application's styled JavaFX pieces: stylesheet attachment, panel
 * headers, bottom button bars, page and panel layouts, styled buttons, and modal confirm and
 * message dialogs. Nodes get CSS classes such as bs-root, bs-header and bs-btn-primary, which take
 * effect only in a scene carrying the stylesheet that applyTheme attaches. createPage and
 * createPanel both put createHeader above caller content, and headers and section titles get their
 * translated, upper-cased eyebrow from createEyebrowLabel. Both dialog methods fall back to
 * findOwnerWindow when no owner is passed and block until closed.
 */
package com.zalronix.ui;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * أدوات واجهة تطبيق ZalroNix: تطبيق ملف CSS الخاص، ورؤوس الألواح، وأشرطة الأزرار،
 * والأزرار المنسقة، وحوارات التأكيد والرسائل.
 */
public final class UiHelper {

    /**
     * Absolute classpath path for Class.getResource; the leading slash keeps it from resolving
     * relative to this package.
     */
    public static final String BS_EXCLUSIVE_CSS_PATH = "/com/zalronix/view/bs-exclusive.css";

    private UiHelper() {}

    // عام — يُطبَّق الثيم على أي نافذة/حوار
    // =========================================================================

    /** يضيف ملف CSS الخاص وفئة bs-root إلى المشهد إن لم يكونا موجودين */
    public static Scene applyTheme(Scene scene) {
        // Null in, null out, so callers can pass a scene that may not exist yet.
        if (scene == null) return null;
        java.net.URL cssUrl = UiHelper.class.getResource(BS_EXCLUSIVE_CSS_PATH);
        // When the stylesheet is not on the classpath the scene is left without it and no error is
        // raised.
        if (cssUrl != null) {
            String cssExternal = cssUrl.toExternalForm();
            // The contains checks make repeated calls harmless: neither the stylesheet nor the
            // root class is added twice.
            if (!scene.getStylesheets().contains(cssExternal)) {
                scene.getStylesheets().add(cssExternal);
            }
        }
        // Only the current root gets bs-root; a root set later needs another call.
        if (scene.getRoot() != null && !scene.getRoot().getStyleClass().contains("bs-root")) {
            scene.getRoot().getStyleClass().add("bs-root");
        }
        return scene;
    }

    /** يصنع سطر Eyebrow مترجماً بأحرف كبيرة */
    public static Label createEyebrowLabel(String text) {
        String src = text == null ? "" : text;
        String t;
        // Any Throwable from translation falls back to the untranslated text.
        try { t = com.zalronix.i18n.TranslationManager.translate(src); } catch (Throwable ignored) { t = src; }
        // Upper-casing runs after translation and uses the default locale.
        Label lbl = new Label(t.toUpperCase());
        // Any failure of UiTranslator.markSkip is ignored so the label is still returned.
        try { com.zalronix.ui.UiTranslator.markSkip(lbl); } catch (Throwable ignored) {}
        return lbl;
    }

    /**
     * يبني رأس لوح: أيقونة (emoji) + Eyebrow + عنوان رئيسي.
     */
    public static HBox createHeader(String eyebrow, String title, String iconEmoji) {
        // A null or empty icon falls back to a diamond glyph.
        Label emoji = new Label((iconEmoji == null || iconEmoji.isEmpty()) ? "◆" : iconEmoji);
        StackPane ico = new StackPane(emoji);
        ico.getStyleClass().add("bs-ico");

        Label ey = createEyebrowLabel(eyebrow);
        ey.getStyleClass().add("bs-eyebrow");

        // Unlike the eyebrow, the title is shown untranslated.
        Label ti = new Label(title == null ? "" : title);
        ti.getStyleClass().add("bs-title");

        VBox txt = new VBox(1, ey, ti); // 1px gap
        txt.setAlignment(Pos.CENTER_LEFT);

        HBox header = new HBox(12, ico, txt);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("bs-header");
        // Tying minimum height to preferred height keeps the header from being squeezed when its
        // container shrinks.
        header.setMinHeight(Region.USE_PREF_SIZE);
        return header;
    }

    /**
     * شريط أزرار سفلي: الأزرار الإضافية أولاً ثم فاصل مرن ثم الأزرار الأساسية محاذاة لليمين.
     */
    public static HBox createActionBar(Node[] extraButtons, Node... primaryButtons) {
        HBox bar = new HBox(10);
        if (extraButtons != null) {
            bar.getChildren().addAll(extraButtons);
        }
        // The spacer's ALWAYS growth takes all free width, so extras stay left and primary buttons
        // sit at the right edge.
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        bar.getChildren().add(spacer);
        bar.getChildren().addAll(primaryButtons);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(12, 16, 12, 16));
        // Inline style gives a pale background and a 1px border on the top edge only (widths 1 0 0
        // 0).
        bar.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef transparent transparent transparent; -fx-border-width: 1 0 0 0;");
        bar.setMinHeight(Region.USE_PREF_SIZE);
        return bar;
    }

    /**
     * Passing null for extras puts every given button after the spacer, right-aligned.
     */
    public static HBox createActionBar(Node... buttons) {
        return createActionBar(null, buttons);
    }

    /**
     * يبني بنية صفحة كاملة بأسلوب BS: رأس BS ثابت بالقمة + محتوى بالوسط + شريط أزرار.
     */
    public static javafx.scene.layout.BorderPane createPage(String eyebrow, String title, String iconEmoji, Node center, HBox actionBar) {
        // The root carries bs-root itself, the same class applyTheme adds to a scene root.
        javafx.scene.layout.BorderPane root = new javafx.scene.layout.BorderPane();
        root.getStyleClass().add("bs-root");
        root.setTop(createHeader(eyebrow, title, iconEmoji));
        // A null center or action bar leaves that region empty.
        if (center != null) root.setCenter(center);
        if (actionBar != null) root.setBottom(actionBar);
        return root;
    }

    // =========================================================================
    // أزرار BS المنسقة
    // =========================================================================

    public static Button createPrimaryButton(String text) {
        return createStyledButton(text, "bs-btn-primary");
    }

    public static Button createGhostButton(String text) {
        return createStyledButton(text, "bs-btn-ghost");
    }

    public static Button createRedButton(String text) {
        return createStyledButton(text, "bs-btn-red");
    }

    public static Button createGreenButton(String text) {
        return createStyledButton(text, "bs-btn-green");
    }

    /**
     * Shared by the four button factories; a minimum width of USE_PREF_SIZE keeps the text from
     * being cut off in a narrow bar.
     */
    private static Button createStyledButton(String text, String styleClass) {
        Button btn = new Button(text);
        btn.getStyleClass().add(styleClass);
        btn.setMinWidth(Region.USE_PREF_SIZE);
        return btn;
    }

    /** يصنع عنوان قسم (Section Title) بأسلوب Eyebrow */
    public static Label createSectionTitle(String text) {
        // Shares the eyebrow's translation and upper-casing, adding the bs-sectitle class.
        Label lbl = createEyebrowLabel(text);
        lbl.getStyleClass().add("bs-sectitle");
        return lbl;
    }

    // =========================================================================
    // رسائل وحوارات BS
    // =========================================================================

    /** يعيد أول نافذة Stage ظاهرة بلا مالك، أو null */
    public static Window findOwnerWindow() {
        // Returns the first match in Window.getWindows order; owned stages and popups are skipped
        // so dialogs attach to a top-level window.
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing() && ((Stage) w).getOwner() == null
                    && !(w instanceof javafx.stage.PopupWindow)) {
                return w;
            }
        }
        return null;
    }

    public static boolean confirm(Window owner, String title, String message) {
        // The result is compared by identity with yes, so choosing No or closing the dialog both
        // return false.
        ButtonType yes = new ButtonType("Yes", ButtonBar.ButtonData.YES);
        ButtonType no = new ButtonType("No", ButtonBar.ButtonData.NO);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, yes, no);
        alert.setTitle(title);
        // A null header text removes the header area, leaving only the message.
        alert.setHeaderText(null);
        // With no owner given and none found, the alert is shown unowned.
        Window effectiveOwner = owner != null ? owner : findOwnerWindow();
        if (effectiveOwner != null) {
            alert.initOwner(effectiveOwner);
        }
        // showAndWait blocks until the dialog closes and must be called on the JavaFX application
        // thread.
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == yes;
    }

    public static void showMessage(Window owner, Alert.AlertType type, String title, String message) {
        // A null type falls back to INFORMATION, and OK is the only button.
        Alert alert = new Alert(type == null ? Alert.AlertType.INFORMATION : type, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        Window effectiveOwner = owner != null ? owner : findOwnerWindow();
        if (effectiveOwner != null) {
            alert.initOwner(effectiveOwner);
        }
        alert.showAndWait();
    }

    /** يلف المحتوى في لوحة بأسلوب BS مع رأس BS بالقمة */
    public static Parent createPanel(String eyebrow, String title, String emoji, Parent center) {
        // Unlike createPage, there is no action bar, and the center goes in through the
        // constructor.
        BorderPane root = new BorderPane(center);
        root.getStyleClass().add("bs-root");
        root.setTop(createHeader(eyebrow, title, emoji));
        return root;
    }
}
