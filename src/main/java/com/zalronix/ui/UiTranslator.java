/*
 * Keeps the visible texts of every JavaFX window in the current language and translates them again
 * when the language preference changes. install listens to the global window list and to
 * LanguagePreferences. Each new window is hooked, and refreshAll walks all open windows on the FX
 * thread after a switch. translateChildren walks a scene graph, dispatching by node type to
 * labels, texts, prompts, tooltips, menus, tabs, table columns, combo boxes and choice boxes. It
 * adds list listeners so children added later are translated too. Each owner's properties map
 * stores the untranslated source text, and a shared change listener translates values the
 * application sets afterwards.
 */
package com.zalronix.ui;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.chart.Chart;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.StringConverter;

import com.zalronix.audio.LanguagePreferences;
import com.zalronix.i18n.TranslationManager;
import com.zalronix.instance.StartupLog;

/**
 * Translates the texts of all open windows (including tooltips, context menus,
 * tab content, table columns and combo items) into the current language.
 *
 * The original text of each translated property is recorded in the owner's
 * properties map under {@link #I18N_KEY} (or its ".prompt"/".title" variants),
 * so texts can be re-translated when the language changes. Text listeners
 * translate values that are set later.
 */
public final class UiTranslator {

    /** User-data key carrying the i18n key. */
    public static final String I18N_KEY = "i18nKey";
    /**
     * Marks a window, node, tab, menu item, tooltip or column whose listeners are already
     * registered, so later visits only translate again instead of stacking listeners.
     */
    private static final String HOOKED_KEY = "i18n.hooked";
    /**
     * Set by markSkip and by ComboCell; translateChildren stops at a node carrying it, and
     * onTextChanged ignores any property owner carrying it.
     */
    private static final String SKIP_KEY = "i18n.skip";
    /**
     * Set by setLeftToRight; every visit of translateChildren forces such a node back to
     * LEFT_TO_RIGHT.
     */
    private static final String LTR_KEY = "i18n.ltr";
    /**
     * Marks combo and choice boxes whose cells or converter this class has replaced; if the
     * application later installs its own, the marker is dropped and the first-sight checks apply
     * again.
     */
    private static final String COMBO_KEY = "i18n.combo";
    /**
     * Set by markNoTitle; hookWindow and refreshWindow then leave that stage's title untouched.
     */
    private static final String NO_TITLE_KEY = "i18n.noTitle";
    /**
     * Set on cells; makes translateValue and applyTranslation call translateWithContextOrKey
     * instead of translateWithContext.
     */
    private static final String EXACT_KEY = "i18n.exact";
    /**
     * Marks an owner map whose item list already carries the add listener from hookMenuItems, so
     * each owner gets one such listener.
     */
    private static final String ITEMS_KEY = "i18n.items";

    /**
     * Volatile so a call from any thread sees an earlier install; the check and the set happen
     * under the class lock of the synchronized install.
     */
    private static volatile boolean installed = false;
    /**
     * True while setTextSafely writes a translated value, so onTextChanged ignores the change
     * fired by that write instead of translating the translation.
     */
    private static boolean updating = false;

    /**
     * A single shared instance, which lets bindKey remove and re-add it so that each property
     * holds it at most once.
     */
    private static final ChangeListener<String> textListener = UiTranslator::onTextChanged;

    private UiTranslator() {
    }

    /** Install window hooks; repeated calls do nothing. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;

        // Iterates a snapshot, so changes to the live window list during hooking do not affect
        // this loop; windows opened afterwards reach hookWindow through the listener below.
        for (Window window : List.copyOf(Window.getWindows())) {
            hookWindow(window);
        }
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            for (; change.next(); ) {
                if (change.wasAdded()) {
                    for (Window window : change.getAddedSubList()) {
                        hookWindow(window);
                    }
                }
            }
        });
        // Refresh all windows when the language changes.
        LanguagePreferences.getInstance().addLanguageListener((oldLanguage, newLanguage) ->
                {
                    // The listener may be called on the FX thread or elsewhere; off the FX thread
                    // the refresh is queued with runLater, since scene graph changes belong on the
                    // FX thread.
                    if (Platform.isFxApplicationThread()) {
                        refreshAll();
                        return;
                    }
                    Platform.runLater(UiTranslator::refreshAll);
                });
        StartupLog.log("UiTranslator installed - language " + currentLanguage());
    }

    /**
     * Apply the orientation and translations of the current language to a
     * scene.
     */
    public static void translateScene(Scene scene) {
        if (scene == null) {
            return;
        }
        // A null window takes the non-popup branch of applyOrientation, so the scene always gets
        // the orientation of the current language.
        applyOrientation(scene, null);
        translateNode(scene.getRoot());
    }

    /** Re-apply translations to every open window (language switched). */
    public static void refreshAll() {
        // Each window is refreshed in its own try, so a failure is printed to stderr and the
        // remaining windows are still refreshed.
        for (Window window : List.copyOf(Window.getWindows())) {
            try {
                refreshWindow(window);
            } catch (Exception exception) {
                System.err.println("⚠️ UiTranslator: " + exception.getMessage());
            }
        }
    }

    public static String currentLanguage() {
        return LanguagePreferences.getInstance().getCurrentLanguage();
    }

    /**
     * Current text of anything that carries I18N_KEY. If the live (translated)
     * text still equals the recorded original English, the key is returned —
     * this keeps marker-membership checks working even after translation.
     */
    public static String textOf(Object target) {
        if (target == null) {
            return null;
        }
        // propertiesOf covers nodes, menu items, tabs, columns and windows; a Tooltip passes the
        // text branch below and, being a Window, also yields a map.
        ObservableMap<Object, Object> properties = propertiesOf(target);
        String text = null;
        if (target instanceof Labeled) {
            text = ((Labeled) target).getText();
        } else if (target instanceof MenuItem) {
            text = ((MenuItem) target).getText();
        } else if (target instanceof Tab) {
            text = ((Tab) target).getText();
        } else if (target instanceof TableColumnBase<?, ?>) {
            text = ((TableColumnBase<?, ?>) target).getText();
        } else if (target instanceof Tooltip) {
            text = ((Tooltip) target).getText();
        } else if (target instanceof Text) {
            text = ((Text) target).getText();
        }
        if (properties != null && properties.get(I18N_KEY) instanceof String key) {
            // Example: with key "Save" recorded and a German translation "Speichern", a label
            // showing "Speichern", "Save" or null yields "Save", while a label the application set
            // to "Cancel" yields "Cancel". When no translation exists, translateValue falls back
            // to the key itself.
            boolean stillOriginal =
                    text == null || text.equals(key) || text.equals(translateValue(properties, target, key, currentLanguage()));
            if (stillOriginal) {
                return key;
            }
        }
        return text;
    }

    // ------------------------------------------------------------------
    // Manual marking helpers
    // ------------------------------------------------------------------

    /** Exclude a node (and its subtree) from translation. */
    public static void markSkip(Node node) {
        if (node != null) {
            node.getProperties().put(SKIP_KEY, true);
        }
    }

    /** Keep a node laid out left-to-right regardless of the language. */
    public static void setLeftToRight(Node node) {
        if (node == null) {
            return;
        }
        node.getProperties().put(LTR_KEY, true);
        // The marker makes later visits of translateChildren apply the orientation again; the
        // direct call covers the node immediately.
        node.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
    }

    /** Prevent a stage title from being translated. */
    public static void markNoTitle(Stage stage) {
        if (stage != null) {
            stage.getProperties().put(NO_TITLE_KEY, true);
        }
    }

    /** Walk a node subtree and translate all texts inside it. */
    public static void translateNode(Node node) {
        if (node == null) {
            return;
        }
        try {
            translateChildren(node);
        } catch (RuntimeException exception) {
            System.err.println("⚠️ UiTranslator: " + exception);
        }
    }

    // ------------------------------------------------------------------
    // Windows
    // ------------------------------------------------------------------

    private static void hookWindow(Window window) {
        // Called for existing windows at install and for each window added later. A window seen
        // before is only refreshed, so its listeners are registered once.
        if (window == null) {
            return;
        }
        if (window.getProperties().containsKey(HOOKED_KEY)) {
            refreshWindow(window);
            return;
        }
        window.getProperties().put(HOOKED_KEY, true);
        // The title key goes into the Stage's own map under the ".title" variant, which is the key
        // keyOf returns for a "title" property, so onTextChanged finds the same entry.
        if (window instanceof Stage && !window.getProperties().containsKey(NO_TITLE_KEY)) {
            bindKey(((Stage) window).titleProperty(), window.getProperties(), I18N_KEY + ".title");
        }
        if (window instanceof Tooltip) {
            Tooltip tooltip = (Tooltip) window;
            bindKey(tooltip.textProperty(), tooltip.getProperties(), I18N_KEY);
        }
        if (window instanceof ContextMenu) {
            // Context menu items use the menu's own map as owner, so their add listener is
            // registered once per menu.
            hookMenuItems(window.getProperties(), ((ContextMenu) window).getItems());
        }
        // Context menus get no scene listeners; their texts are reached through the menu item path
        // instead of a node walk.
        if (!(window instanceof ContextMenu)) {
            // A new scene gets orientation and translation, plus a root listener so that a later
            // root swap is translated too.
            window.sceneProperty().addListener((ov, oldScene, newScene) -> {
                if (newScene != null) {
                    applyOrientation(newScene, window);
                    translateNode(newScene.getRoot());
                    newScene.rootProperty().addListener((ov1, oldRoot, newRoot) -> translateNode(newRoot));
                }
            });
            Scene currentScene = window.getScene();
            if (currentScene != null) {
                // A scene already present at hook time does not fire the scene listener, so its
                // root listener is added here; its current content is translated by refreshWindow
                // below.
                currentScene.rootProperty().addListener((ov, oldRoot, newRoot) -> translateNode(newRoot));
            }
        }
        refreshWindow(window);
    }

    /**
     * Translates one window in place, both after hooking and on every language switch. Markers and
     * listeners already exist at this point, so only the translate side of each bind/translate
     * pair runs.
     */
    private static void refreshWindow(Window window) {
        if (window instanceof Stage && !window.getProperties().containsKey(NO_TITLE_KEY)) {
            translateProperty(((Stage) window).titleProperty(), window.getProperties(), I18N_KEY + ".title");
        }
        if (window instanceof Tooltip) {
            Tooltip tooltip = (Tooltip) window;
            translateProperty(tooltip.textProperty(), tooltip.getProperties(), I18N_KEY);
        }
        Scene scene = window.getScene();
        if (scene != null) {
            applyOrientation(scene, window);
        }
        // For a context menu only its items are refreshed, and the node walk below is skipped.
        if (window instanceof ContextMenu) {
            refreshMenuItems(((ContextMenu) window).getItems());
            return;
        }
        if (scene != null) {
            translateNode(scene.getRoot());
        }
    }

    private static void applyOrientation(Scene scene, Window window) {
        if (scene == null) {
            return;
        }
        // Popups other than context menus, tooltips for example, keep whatever orientation they
        // already have. Context menus and ordinary windows follow the language: RIGHT_TO_LEFT when
        // isRightToLeft says so, LEFT_TO_RIGHT otherwise.
        boolean rtl = TranslationManager.isRightToLeft(currentLanguage());
        if (window instanceof PopupWindow) {
            if (window instanceof ContextMenu) {
                scene.setNodeOrientation(rtl ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
            }
            return;
        }
        scene.setNodeOrientation(rtl ? NodeOrientation.RIGHT_TO_LEFT : NodeOrientation.LEFT_TO_RIGHT);
    }

    // ------------------------------------------------------------------
    // Descent
    // ------------------------------------------------------------------

    private static void translateChildren(Node node) {
        // Visits one node, translates what it owns, then recurses; this runs both on first sight
        // and on refresh. firstHook separates the one-time listener setup from the translation
        // that repeats on every visit, so a refresh after a language switch adds no listeners.
        if (node == null) {
            return;
        }
        ObservableMap<Object, Object> properties = node.getProperties();
        // A skipped node ends the walk here, so its whole subtree keeps its texts.
        if (properties.containsKey(SKIP_KEY)) {
            return;
        }
        if (node instanceof WebView) {
            return;
        }
        // Labels inside a TableColumnHeader are skipped; column titles are translated through the
        // column's own text property in hookColumnList.
        if (node instanceof Labeled && node.getParent() instanceof TableColumnHeader) {
            return;
        }
        // Canvases and charts are always laid out left-to-right; a canvas has
        // nothing further to translate.
        if (node instanceof Canvas || node instanceof Chart) {
            node.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            if (node instanceof Canvas) {
                return;
            }
        }
        // Forced on every visit, so an LTR-marked node returns to left-to-right even if its
        // orientation was changed after setLeftToRight.
        if (properties.containsKey(LTR_KEY)
                && node.getNodeOrientation() != NodeOrientation.LEFT_TO_RIGHT) {
            node.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        }
        boolean firstHook = !properties.containsKey(HOOKED_KEY);
        if (firstHook) {
            properties.put(HOOKED_KEY, true);
        }

        // Cells are fully handled in this branch: their text is translated and only nested
        // IndexedCell children are descended, so no other child of a cell is walked.
        if (node instanceof IndexedCell) {
            // Cell text only uses exact translations.
            properties.put(EXACT_KEY, true);
            // The cast holds because every IndexedCell is a Labeled.
            Labeled cell = (Labeled) node;
            if (firstHook) {
                bindKey(cell.textProperty(), properties, I18N_KEY);
            }
            translateProperty(cell.textProperty(), properties, I18N_KEY);
            // Translate nested cells as they are added.
            ObservableList<Node> childrenUnmodifiable = cell.getChildrenUnmodifiable();
            if (firstHook) {
                childrenUnmodifiable.addListener((ListChangeListener<Node>) change -> {
                    for (; change.next(); ) {
                        if (change.wasAdded()) {
                            for (Node child : change.getAddedSubList()) {
                                if (child instanceof IndexedCell) {
                                    translateNode(child);
                                }
                            }
                        }
                    }
                });
            }
            // Iterates a snapshot of the live children list.
            for (Node child : List.copyOf(childrenUnmodifiable)) {
                if (child instanceof IndexedCell) {
                    translateChildren(child);
                }
            }
            return;
        }

        // No return follows, so a Labeled's tooltip, context menu, menu items and children are
        // still handled by the branches below.
        if (node instanceof Labeled) {
            Labeled labeled = (Labeled) node;
            if (firstHook) {
                bindKey(labeled.textProperty(), properties, I18N_KEY);
            }
            translateProperty(labeled.textProperty(), properties, I18N_KEY);
        }
        // Text nodes that render a Labeled's own text are excluded, by parent or by the
        // LabeledText class name, since the Labeled's text property is translated above. Free Text
        // nodes are translated and, having no children, end the visit.
        if (node instanceof Text && !(node.getParent() instanceof Labeled)
                && !node.getClass().getName().endsWith("LabeledText")) {
            Text text = (Text) node;
            if (firstHook) {
                bindKey(text.textProperty(), properties, I18N_KEY);
            }
            translateProperty(text.textProperty(), properties, I18N_KEY);
            return;
        }
        if (node instanceof ChoiceBox<?>) {
            // ChoiceBox shows Object#toString verbatim, so its converter must
            // translate values at stringification time. The converter does the
            // work lazily, so this runs every visit (idempotent refresh).
            hookChoiceBox((ChoiceBox<?>) node);
        }
        // Only the prompt of a text input is translated; the typed text is left as is, and the
        // return keeps the walk out of the control's children.
        if (node instanceof TextInputControl) {
            TextInputControl textInput = (TextInputControl) node;
            if (firstHook) {
                bindKey(textInput.promptTextProperty(), properties, I18N_KEY + ".prompt");
            }
            translateProperty(textInput.promptTextProperty(), properties, I18N_KEY + ".prompt");
            return;
        }
        // Every ComboBoxBase gets its prompt translated, but only a ComboBox gets item
        // translation.
        if (node instanceof ComboBoxBase<?>) {
            ComboBoxBase<?> combo = (ComboBoxBase<?>) node;
            if (firstHook) {
                bindKey(combo.promptTextProperty(), properties, I18N_KEY + ".prompt");
            }
            translateProperty(combo.promptTextProperty(), properties, I18N_KEY + ".prompt");
            if (node instanceof ComboBox<?>) {
                hookComboBox((ComboBox<?>) node);
            }
        }
        // Tooltips and context menus attached to a control are not scene graph children, so they
        // are handled here. The tooltip follows the same mark, bind and translate pattern, keyed
        // on the tooltip's own map.
        if (node instanceof Control) {
            Control control = (Control) node;
            Tooltip tooltip = control.getTooltip();
            if (tooltip != null) {
                if (!tooltip.getProperties().containsKey(HOOKED_KEY)) {
                    tooltip.getProperties().put(HOOKED_KEY, true);
                    bindKey(tooltip.textProperty(), tooltip.getProperties(), I18N_KEY);
                }
                translateProperty(tooltip.textProperty(), tooltip.getProperties(), I18N_KEY);
            }
            // hookMenuItems keeps one add listener per context menu through ITEMS_KEY, and
            // refreshMenuItems translates the items present now.
            ContextMenu contextMenu = control.getContextMenu();
            if (contextMenu != null) {
                hookMenuItems(contextMenu.getProperties(), contextMenu.getItems());
                refreshMenuItems(contextMenu.getItems());
            }
        }
        // hookMenus adds the menu list listener only on first sight; every visit then translates
        // each top-level menu, which recurses into its items.
        if (node instanceof MenuBar) {
            MenuBar menuBar = (MenuBar) node;
            if (firstHook) {
                hookMenus(menuBar.getMenus());
            }
            for (Menu menu : menuBar.getMenus()) {
                hookMenuItem(menu);
            }
        }
        // Items of a MenuButton use the button's own map as owner; the button's text itself went
        // through the Labeled branch above.
        if (node instanceof MenuButton) {
            MenuButton menuButton = (MenuButton) node;
            hookMenuItems(properties, menuButton.getItems());
            refreshMenuItems(menuButton.getItems());
        }
        // New tabs are hooked by the list listener; the loop hooks or translates again the tabs
        // already present.
        if (node instanceof TabPane) {
            TabPane tabPane = (TabPane) node;
            if (firstHook) {
                tabPane.getTabs().addListener((ListChangeListener<Tab>) change -> {
                    for (; change.next(); ) {
                        if (change.wasAdded()) {
                            for (Tab tab : change.getAddedSubList()) {
                                hookTab(tab);
                            }
                        }
                    }
                });
            }
            for (Tab tab : tabPane.getTabs()) {
                hookTab(tab);
            }
        }
        // Column listeners are added once, then all columns are translated again, nested ones
        // included; the placeholder node is walked directly, and translateChildren ignores a null
        // one.
        if (node instanceof TableView<?>) {
            TableView<?> tableView = (TableView<?>) node;
            if (firstHook) {
                hookColumns(tableView.getColumns());
            }
            hookColumnList(tableView.getColumns());
            translateChildren(tableView.getPlaceholder());
            ContextMenu contextMenu = tableView.getContextMenu();
            if (contextMenu != null) {
                refreshMenuItems(contextMenu.getItems());
            }
        }
        // Handled like TableView, without the context menu step.
        if (node instanceof TreeTableView<?>) {
            TreeTableView<?> treeTableView = (TreeTableView<?>) node;
            if (firstHook) {
                hookColumns(treeTableView.getColumns());
            }
            hookColumnList(treeTableView.getColumns());
            translateChildren(treeTableView.getPlaceholder());
        }
        if (node instanceof ListView) {
            translateChildren(((ListView<?>) node).getPlaceholder());
        }
        // Children listener added once; it goes through translateNode, whose catch stops a failure
        // inside the listener from propagating. The loop then walks the current children.
        if (node instanceof Parent) {
            Parent parent = (Parent) node;
            ObservableList<Node> childrenUnmodifiable = parent.getChildrenUnmodifiable();
            if (firstHook) {
                childrenUnmodifiable.addListener((ListChangeListener<Node>) change -> {
                    for (; change.next(); ) {
                        if (change.wasAdded()) {
                            for (Node child : change.getAddedSubList()) {
                                translateNode(child);
                            }
                        }
                    }
                });
            }
            for (Node child : List.copyOf(childrenUnmodifiable)) {
                translateChildren(child);
            }
        }
    }

    // ------------------------------------------------------------------
    // Controls
    // ------------------------------------------------------------------

    private static void hookTab(Tab tab) {
        // Tabs are not nodes, so their text, tooltip, context menu, graphic and content are
        // reached here rather than through the children walk. One-time setup binds the text and
        // adds listeners so replaced content or graphic gets translated; the rest repeats on every
        // call.
        if (tab == null) {
            return;
        }
        ObservableMap<Object, Object> properties = tab.getProperties();
        if (!properties.containsKey(HOOKED_KEY)) {
            properties.put(HOOKED_KEY, true);
            bindKey(tab.textProperty(), properties, I18N_KEY);
            tab.contentProperty().addListener((ov, oldContent, newContent) -> translateNode(newContent));
            tab.graphicProperty().addListener((ov, oldGraphic, newGraphic) -> translateNode(newGraphic));
        }
        translateProperty(tab.textProperty(), properties, I18N_KEY);
        if (tab.getTooltip() != null) {
            Tooltip tt = tab.getTooltip();
            if (!tt.getProperties().containsKey(HOOKED_KEY)) {
                tt.getProperties().put(HOOKED_KEY, true);
                bindKey(tt.textProperty(), tt.getProperties(), I18N_KEY);
            }
            translateProperty(tt.textProperty(), tt.getProperties(), I18N_KEY);
        }
        if (tab.getContextMenu() != null) {
            refreshMenuItems(tab.getContextMenu().getItems());
        }
        translateNode(tab.getGraphic());
        translateNode(tab.getContent());
    }

    /**
     * Only registers the add listener; callers translate the menus present now themselves.
     */
    private static void hookMenus(ObservableList<Menu> menus) {
        menus.addListener((ListChangeListener<Menu>) change -> {
            for (; change.next(); ) {
                if (change.wasAdded()) {
                    for (Menu menu : change.getAddedSubList()) {
                        hookMenuItem(menu);
                    }
                }
            }
        });
    }

    /**
     * Registers at most one add listener per owner map, recorded under ITEMS_KEY. It does not
     * translate the current items; that is left to refreshMenuItems. A null list or owner is
     * ignored.
     */
    private static void hookMenuItems(ObservableMap<Object, Object> owner, ObservableList<MenuItem> items) {
        if (items == null || owner == null) {
            return;
        }
        if (owner.containsKey(ITEMS_KEY)) {
            return;
        }
        owner.put(ITEMS_KEY, true);
        items.addListener((ListChangeListener<MenuItem>) change -> {
            for (; change.next(); ) {
                if (change.wasAdded()) {
                    for (MenuItem item : change.getAddedSubList()) {
                        hookMenuItem(item);
                    }
                }
            }
        });
    }

    private static void refreshMenuItems(ObservableList<MenuItem> items) {
        if (items == null) {
            return;
        }
        // Each item goes through hookMenuItem, which both sets up a new item and translates an old
        // one again.
        for (MenuItem item : List.copyOf(items)) {
            hookMenuItem(item);
        }
    }

    /**
     * A submenu gets its item listener only once, but its items are refreshed recursively on every
     * call, so a language switch reaches nested menus at any depth.
     */
    private static void hookMenuItem(MenuItem item) {
        if (item == null) {
            return;
        }
        ObservableMap<Object, Object> properties = item.getProperties();
        if (!properties.containsKey(HOOKED_KEY)) {
            properties.put(HOOKED_KEY, true);
            bindKey(item.textProperty(), properties, I18N_KEY);
            if (item instanceof Menu) {
                hookMenuItems(properties, ((Menu) item).getItems());
            }
        }
        translateProperty(item.textProperty(), properties, I18N_KEY);
        if (item instanceof Menu) {
            refreshMenuItems(((Menu) item).getItems());
        }
        // Custom content and graphics are nodes and are walked like any subtree.
        if (item instanceof CustomMenuItem) {
            translateNode(((CustomMenuItem) item).getContent());
        }
        translateNode(item.getGraphic());
    }

    /**
     * Added columns go through hookColumnList, which also registers listeners on their own
     * sub-column lists.
     */
    private static <C extends TableColumnBase<?, ?>> void hookColumns(ObservableList<C> columns) {
        columns.addListener((ListChangeListener<C>) change -> {
            for (; change.next(); ) {
                if (change.wasAdded()) {
                    hookColumnList(change.getAddedSubList());
                }
            }
        });
    }

    /**
     * Iterates a snapshot and recurses into nested columns on every call, so grouped headers at
     * any depth are translated again. Column titles are looked up in the "column" scope, because
     * scopeOf returns it for column owners.
     */
    private static void hookColumnList(List<? extends TableColumnBase<?, ?>> columns) {
        for (TableColumnBase<?, ?> column : List.copyOf(columns)) {
            ObservableMap<Object, Object> properties = column.getProperties();
            if (!properties.containsKey(HOOKED_KEY)) {
                properties.put(HOOKED_KEY, true);
                bindKey(column.textProperty(), properties, I18N_KEY);
                hookColumns(column.getColumns());
            }
            translateProperty(column.textProperty(), properties, I18N_KEY);
            translateNode(column.getGraphic());
            if (column.getContextMenu() != null) {
                refreshMenuItems(column.getContextMenu().getItems());
            }
            hookColumnList(column.getColumns());
        }
    }

    /**
     * Replaces the cells of a non-editable combo box with ComboCell instances that translate the
     * converter output. On first sight, a combo box with its own cell factory or button cell, or
     * with Node items, is left untouched. If either cell source was later replaced by something
     * else, the marker is dropped and the first-sight checks apply again on the next visit. While
     * both are still this class's own, fresh instances are set on each visit.
     */
    private static void hookComboBox(ComboBox<?> comboBox) {
        if (comboBox.isEditable()) {
            return;
        }
        ComboBox<Object> combo = (ComboBox<Object>) comboBox;
        if (combo.getProperties().get(COMBO_KEY) == null) {
            // Combo boxes with their own cell factory, button cell or node
            // items are left alone.
            if (combo.getCellFactory() != null || combo.getButtonCell() != null) {
                return;
            }
            for (Object item : combo.getItems()) {
                if (item instanceof Node) {
                    return;
                }
            }
            combo.getProperties().put(COMBO_KEY, true);
        } else if (!(combo.getCellFactory() instanceof ComboCellFactory)
                || !(combo.getButtonCell() instanceof ComboCell)) {
            combo.getProperties().remove(COMBO_KEY);
            return;
        }
        combo.setCellFactory(new ComboCellFactory(combo));
        combo.setButtonCell(new ComboCell(combo));
    }

    /**
     * Follows the marker protocol of hookComboBox, with the converter taking the place of the
     * cells. A choice box with its own converter or with Node items is left alone, and a foreign
     * converter found later drops the marker.
     */
    private static void hookChoiceBox(ChoiceBox<?> choiceBox) {
        ChoiceBox<Object> choice = (ChoiceBox<Object>) choiceBox;
        if (!choice.getProperties().containsKey(COMBO_KEY)) {
            if (choice.getConverter() != null) {
                return;
            }
            for (Object item : choice.getItems()) {
                if (item instanceof Node) {
                    return;
                }
            }
            choice.getProperties().put(COMBO_KEY, true);
        } else if (!(choice.getConverter() instanceof TextConverter)) {
            choice.getProperties().remove(COMBO_KEY);
            return;
        }
        choice.setConverter(new TextConverter());
    }

    /**
     * Item texts use the "item" context and fall back to the untranslated text, so an item with no
     * translation is shown as is; null stays null.
     */
    private static String translateItem(String text) {
        if (text == null) {
            return null;
        }
        String translated = TranslationManager.translateWithContext(currentLanguage(), text, "item");
        return translated != null ? translated : text;
    }

    // ------------------------------------------------------------------
    // Translation core
    // ------------------------------------------------------------------

    private static void bindKey(StringProperty property, ObservableMap<Object, Object> properties, String propertyKey) {
        // Removing before adding makes the call idempotent: the shared textListener is attached at
        // most once per property, however often the owner is revisited.
        if (property == null) {
            return;
        }
        property.removeListener(textListener);
        property.addListener(textListener);
    }

    /**
     * Runs on each later change of a listened property, such as a label text set by application
     * code. It calls applyTranslation with lenient false, so only an exact match with the stored
     * key's current translation counts as unchanged.
     */
    private static void onTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // updating filters out the change fired by setTextSafely's own write.
        if (updating || !(observable instanceof StringProperty)) {
            return;
        }
        StringProperty property = (StringProperty) observable;
        // A bound property cannot be set, so its value is left to the binding.
        if (property.isBound()) {
            return;
        }
        // The owner comes from getBean; an owner without a properties map, or one marked to skip,
        // is ignored.
        ObservableMap<Object, Object> properties = propertiesOf(property.getBean());
        if (properties == null || properties.containsKey(SKIP_KEY)) {
            return;
        }
        // keyOf maps the property name to its marker key, so the text and the prompt of the same
        // control keep separate entries.
        String propertyKey = keyOf(property);
        if (propertyKey == null || !Platform.isFxApplicationThread()) {
            return;
        }
        applyTranslation(property, properties, propertyKey, property.get(), false);
    }

    /**
     * The translate side of each pair, used on every visit. lenient true lets a text that still
     * shows the stored key, or a translation of it in any language, be replaced by the current
     * language's translation.
     */
    private static void translateProperty(StringProperty property, ObservableMap<Object, Object> properties, String propertyKey) {
        if (property == null || properties == null) {
            return;
        }
        // isBound is wrapped, and any exception is treated like a bound property: the property is
        // left alone.
        try {
            if (property.isBound()) {
                return;
            }
        } catch (Exception exception) {
            return;
        }
        applyTranslation(property, properties, propertyKey, property.get(), true);
    }

    /**
     * Shared by the refresh and listener paths. If a source text is stored and the current text is
     * still its translation (or, when lenient, the key or one of its translations), the property
     * gets the current translation. Otherwise the stored key is stale because new text was set, so
     * it is dropped and the current text becomes the candidate source.
     */
    private static void applyTranslation(StringProperty property, ObservableMap<Object, Object> properties, String propertyKey,
            String text, boolean lenient) {
        String lang = currentLanguage();
        boolean exact = properties.containsKey(EXACT_KEY);
        // scope narrows the lookup for columns and cells; other owners use null.
        String scope = scopeOf(property.getBean());

        Object marker = properties.get(propertyKey);
        String storedKey = marker instanceof String ? (String) marker : null;

        if (storedKey != null) {
            String translated = translateValue(properties, property.getBean(), storedKey, lang);
            // Example: stored "Save", German active, text "Speichern": it equals the translation
            // and is kept. After a switch to French, the refresh sees "Speichern", which differs
            // from the French result; if matchesKey finds it among the translations of "Save", the
            // French text is set.
            if (text != null
                    && (text.equals(translated) || (lenient && matchesKey(storedKey, text)))) {
                setTextSafely(property, translated);
                return;
            }
            properties.remove(propertyKey);
        }
        // Null or empty text is never recorded, so a cleared label keeps no key.
        if (text == null || text.isEmpty()) {
            return;
        }
        String translated = exact
                ? TranslationManager.translateWithContextOrKey(lang, text, scope)
                : TranslationManager.translateWithContext(lang, text, scope);
        // With no translation, the text stays and no key is recorded, so every later visit looks
        // the same text up again as a source.
        if (translated == null) {
            return;
        }
        // Records the source text first and then writes the translation, so the map already holds
        // the key when the write fires listeners.
        properties.put(propertyKey, text);
        setTextSafely(property, translated);
    }

    /**
     * Translates a stored key with the owner's scope and exact setting. With no result it returns
     * the key, so a non-null key always gives a non-null value to compare against.
     */
    private static String translateValue(ObservableMap<Object, Object> properties, Object owner, String text, String lang) {
        String scope = scopeOf(owner);
        String translated = properties.containsKey(EXACT_KEY)
                ? TranslationManager.translateWithContextOrKey(lang, text, scope)
                : TranslationManager.translateWithContext(lang, text, scope);
        return translated != null ? translated : text;
    }

    /**
     * Lookup context: "column" for table and tree-table columns, "cell" for cells, null for
     * everything else.
     */
    private static String scopeOf(Object owner) {
        if (owner instanceof TableColumnBase<?, ?>) {
            return "column";
        }
        if (owner instanceof IndexedCell) {
            return "cell";
        }
        return null;
    }

    /**
     * True if text is the recorded {@code key} itself or its plain, column or
     * cell translation in any supported language.
     */
    private static boolean matchesKey(String key, String text) {
        // Costs three lookups per supported language, and is reached only from lenient calls whose
        // text differs from the current translation.
        if (text.equals(key)) {
            return true;
        }
        for (TranslationManager.Language language : TranslationManager.SUPPORTED_LANGUAGES) {
            if (text.equals(TranslationManager.lookupTranslation(language.code, key))) {
                return true;
            }
            if (text.equals(TranslationManager.translateWithContext(language.code, key, "column"))) {
                return true;
            }
            if (text.equals(TranslationManager.translateWithContext(language.code, key, "cell"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equal values are skipped, so translating an unchanged property fires no change event.
     */
    private static void setTextSafely(StringProperty property, String text) {
        if (text == null || text.equals(property.get())) {
            return;
        }
        // The previous flag is saved and restored rather than reset to false, so a write nested
        // inside another write's listeners leaves the outer flag set; finally restores it even
        // when set throws.
        boolean prev = updating;
        updating = true;
        try {
            property.set(text);
        } catch (RuntimeException exception) {
        } finally {
            updating = prev;
        }
    }

    /**
     * Matches JavaFX property names: "text" covers labels, tabs, menu items, tooltips, columns and
     * Text nodes, "promptText" covers text inputs and combo boxes, and "title" covers stages. Any
     * other name returns null, and the change is ignored.
     */
    private static String keyOf(StringProperty property) {
        String name = property.getName();
        if (name == null) {
            return null;
        }
        switch (name) {
            case "text":
                return I18N_KEY;
            case "promptText":
                return I18N_KEY + ".prompt";
            case "title":
                return I18N_KEY + ".title";
            default:
                return null;
        }
    }

    /**
     * Returns the owner's properties map for the types that carry one; a Tooltip or ContextMenu
     * lands in the Window branch. Anything else yields null, which textOf and onTextChanged treat
     * as having no key.
     */
    private static ObservableMap<Object, Object> propertiesOf(Object target) {
        if (target instanceof Node) {
            return ((Node) target).getProperties();
        }
        if (target instanceof MenuItem) {
            return ((MenuItem) target).getProperties();
        }
        if (target instanceof Tab) {
            return ((Tab) target).getProperties();
        }
        if (target instanceof TableColumnBase<?, ?>) {
            return ((TableColumnBase<?, ?>) target).getProperties();
        }
        if (target instanceof Window) {
            return ((Window) target).getProperties();
        }
        return null;
    }

    /** Converter that translates the item text of choice boxes. */
    private static final class TextConverter extends StringConverter<Object> {
        /**
         * Null renders as the empty string, so an empty selection stays blank; any other item is
         * turned into a string and translated in the item context.
         */
        @Override
        public String toString(Object object) {
            return object == null ? "" : translateItem(String.valueOf(object));
        }

        /**
         * The reverse conversion returns the string unchanged rather than mapping it back to an
         * item.
         */
        @Override
        public Object fromString(String string) {
            return string;
        }
    }

    /** Cell factory producing cells that translate the item text. */
    private static final class ComboCellFactory implements Callback<ListView<Object>, ListCell<Object>> {
        /**
         * Kept so each created cell can read the combo box's current converter when rendering.
         */
        private final ComboBox<Object> comboBox;

        ComboCellFactory(ComboBox<Object> comboBox) {
            this.comboBox = comboBox;
        }

        public ListCell<Object> createCell(ListView<Object> listView) {
            return new ComboCell(comboBox);
        }

        @Override
        public ListCell<Object> call(ListView<Object> listView) {
            return createCell(listView);
        }
    }

    /**
     * Renders a combo item as its converter's text, or as String.valueOf when there is no
     * converter, translated in the item context.
     */
    private static final class ComboCell extends ListCell<Object> {
        private final ComboBox<Object> comboBox;

        ComboCell(ComboBox<Object> comboBox) {
            this.comboBox = comboBox;
            // Marked skip so translateChildren and onTextChanged leave alone the text this cell
            // sets; otherwise it would be translated a second time in the cell scope.
            getProperties().put(SKIP_KEY, true);
        }

        @Override
        protected void updateItem(Object object, boolean empty) {
            super.updateItem(object, empty);
            // Empty cells clear their text, so a reused cell shows no stale item.
            if (empty || object == null) {
                setText(null);
                return;
            }
            // The converter is read on every update, so a converter set after the cell was created
            // is used.
            StringConverter<Object> converter = comboBox.getConverter();
            String base = converter != null ? converter.toString(object) : String.valueOf(object);
            setText(translateItem(base));
        }
    }
}
