/*
 * Keeps a scrollable row of tab labels, one per chart window, in step with the manager's window
 * list through a list listener. Each label carries its window ID as user data and is indexed by
 * that ID, so removal, title refresh and highlighting go through the map, while
 * getOrderedWindowIds reads the on-screen order from the row's children. The press, drag and
 * release handlers share draggedLabel and dragStartX to tell a click from a drag that reorders
 * tabs. The bar does not listen for active-window changes itself; highlightActiveWindow restyles
 * every tab and is also called when a drag ends.
 */
package com.zalronix.chart.window;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * 窗口标签栏 - 显示打开的K线窗口标签，支持拖拽排序
 */
public class WindowTabBar {

    /**
     * Outer row of left arrow, scroll pane and right arrow; this is the node handed out by
     * getTabBar.
     */
    private final HBox tabBar;
    /**
     * Holds the tab labels in display order; dragging reorders its children, and that order is
     * what getOrderedWindowIds reports.
     */
    private final HBox tabContent;
    private final ScrollPane tabScrollPane;
    private final Button leftArrowButton;
    private final Button rightArrowButton;
    private final ChartWindowManager windowManager;
    /**
     * Window ID to label; a HashMap, so its iteration order says nothing about tab order.
     */
    private final java.util.Map<String, Label> tabLabelsById = new java.util.HashMap<>();

    /**
     * Null while no drag is in progress; set to a tab only after the pointer has moved past the
     * drag threshold.
     */
    private Label draggedLabel = null;
    /**
     * Screen X at the last primary press, measured against while dragging to decide whether a drag
     * has started.
     */
    private double dragStartX;

    /**
     * Each style constant is a complete inline style, and setStyle replaces the whole string, so
     * switching styles drops anything set before.
     */
    private static final String TAB_STYLE =
        "-fx-background-color: linear-gradient(to bottom, #F5F5F5, #E0E0E0);" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #B0B0B0 #B0B0B0 transparent #B0B0B0;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 1;" +
        "-fx-padding: 4 15 4 15;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-text-fill: #333333;" +
        "-fx-cursor: hand;";

    /**
     * The bottom border has the same colour as the background, so the active tab shows no bottom
     * line.
     */
    private static final String ACTIVE_TAB_STYLE =
        "-fx-background-color: #FFFFFF;" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #B0B0B0 #B0B0B0 #FFFFFF #B0B0B0;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 1;" +
        "-fx-padding: 4 15 4 15;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-font-weight: bold;" +
        "-fx-text-fill: #000000;" +
        "-fx-cursor: hand;";

    private static final String HOVER_TAB_STYLE =
        "-fx-background-color: linear-gradient(to bottom, #FFFFFF, #F0F0F0);" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #909090 #909090 transparent #909090;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 1;" +
        "-fx-padding: 4 15 4 15;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-text-fill: #000000;" +
        "-fx-cursor: hand;";

    /**
     * Border 2 with padding 3/14 keeps the same outer size as the other styles (1 + 4 = 2 + 3
     * vertically, 1 + 15 = 2 + 14 horizontally), so highlighting a drop target does not shift the
     * row.
     */
    private static final String DRAG_TAB_STYLE =
        "-fx-background-color: linear-gradient(to bottom, #D0E8FF, #B8D8FF);" +
        "-fx-background-radius: 3 3 0 0;" +
        "-fx-border-color: #4A90D9 #4A90D9 transparent #4A90D9;" +
        "-fx-border-radius: 3 3 0 0;" +
        "-fx-border-width: 2;" +
        "-fx-padding: 3 14 3 14;" +
        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;" +
        "-fx-font-size: 12px;" +
        "-fx-text-fill: #000000;" +
        "-fx-cursor: hand;";

    /**
     * Only changes to the window list made after observeWindows runs create tabs; windows already
     * in the list at that point get none from this constructor.
     */
    public WindowTabBar(ChartWindowManager windowManager) {
        this.windowManager = windowManager;

        tabContent = new HBox(1);
        tabContent.setAlignment(Pos.BOTTOM_LEFT);
        tabContent.setPadding(new Insets(2, 5, 0, 5));
        tabContent.setStyle("-fx-background-color: #E0E0E0;");

        tabScrollPane = new ScrollPane(tabContent);
        tabScrollPane.setFitToHeight(true);
        tabScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tabScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tabScrollPane.setStyle(
            "-fx-background-color: #E0E0E0; " +
            "-fx-background: #E0E0E0; " +
            "-fx-border-width: 0;"
        );
        // Fixed at 30 to match the arrow buttons' fixed height.
        tabScrollPane.setMinHeight(30.0);
        tabScrollPane.setMaxHeight(30.0);
        tabScrollPane.setPrefHeight(30.0);

        // 鼠标滚轮滚动标签
        tabScrollPane.setOnScroll((ScrollEvent event) -> {
            // Uses the vertical wheel delta, falling back to the horizontal delta when the
            // vertical one is zero.
            double deltaY = event.getDeltaY();
            if (deltaY == 0) {
                deltaY = event.getDeltaX();
            }
            if (deltaY == 0) {
                return;
            }

            // hvalue runs from 0 to 1 across the overflow in pixels, so dividing the pixel delta
            // by the overflow converts it. Example: content 900, viewport 600, overflow 300, delta
            // 40 gives a step of about 0.133.
            double contentWidth = tabContent.getBoundsInLocal().getWidth();
            double viewportWidth = tabScrollPane.getViewportBounds().getWidth();
            double overflow = contentWidth - viewportWidth;

            // When nothing overflows, the event returns unconsumed and can still reach parent
            // handlers.
            if (overflow <= 0) {
                return;
            }

            double currentH = tabScrollPane.getHvalue();
            double step = deltaY / overflow;
            // Subtracting the step means a positive (upward) wheel delta scrolls toward the left
            // end.
            double newH = currentH - step;
            tabScrollPane.setHvalue(Math.max(0, Math.min(1, newH)));
            event.consume();
        });

        // 左右箭头按钮
        leftArrowButton = createArrowButton("◀");
        rightArrowButton = createArrowButton("▶");
        leftArrowButton.setOnAction(e -> scrollByPage(false));
        rightArrowButton.setOnAction(e -> scrollByPage(true));

        // 外层HBox：左边箭头 | 中间标签区域 | 右边箭头
        tabBar = new HBox(0.0, leftArrowButton, tabScrollPane, rightArrowButton);
        tabBar.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(tabScrollPane, Priority.ALWAYS);

        // 监听内容宽度变化，控制箭头显示
        tabContent.widthProperty().addListener((obs, oldW, newW) -> updateArrowVisibility());
        tabScrollPane.widthProperty().addListener((obs, oldW, newW) -> updateArrowVisibility());
        Platform.runLater(this::updateArrowVisibility);

        observeWindows();
    }

    /**
     * Arrow buttons are fixed at 28 by 30 and start unmanaged, so until overflow occurs they take
     * no layout space.
     */
    private Button createArrowButton(String text) {
        Button btn = new Button(text);
        btn.setFocusTraversable(false);
        btn.setPrefSize(28, 30);
        btn.setMinSize(28, 30);
        btn.setMaxSize(28, 30);
        btn.setStyle(
            "-fx-background-color: #D5D5D5;" +
            "-fx-background-radius: 0;" +
            "-fx-border-color: #B0B0B0;" +
            "-fx-border-width: 0 1 0 0;" +
            "-fx-font-size: 16px;" +
            "-fx-font-weight: bold;" +
            "-fx-text-fill: #333333;" +
            "-fx-padding: 0;" +
            "-fx-cursor: hand;"
        );
        // Hover swaps colours by string replacement on the current style, so it depends on the
        // base style containing exactly "#D5D5D5".
        btn.setOnMouseEntered((MouseEvent e) -> btn.setStyle(btn.getStyle().replace("#D5D5D5", "#C0C0C0")));
        btn.setOnMouseExited((MouseEvent e) -> btn.setStyle(btn.getStyle().replace("#C0C0C0", "#D5D5D5")));
        // 默认隐藏，由 updateArrowVisibility 控制
        btn.setVisible(false);
        btn.setManaged(false);
        return btn;
    }

    /**
     * Positive steps move right. The pixel step is converted to an hvalue fraction the same way as
     * in the wheel handler, and a missing viewport is treated as width 0.
     */
    private void scrollByAmount(double step) {
        double contentWidth = tabContent.getBoundsInLocal().getWidth();
        double viewportWidth = tabScrollPane.getViewportBounds() != null
            ? tabScrollPane.getViewportBounds().getWidth()
            : 0;
        double overflow = contentWidth - viewportWidth;
        if (overflow <= 0) {
            return;
        }
        double currentH = tabScrollPane.getHvalue();
        double delta = step / overflow;
        double newH = currentH + delta;
        tabScrollPane.setHvalue(Math.max(0, Math.min(1, newH)));
    }

    /**
     * Scrolls by 80% of the viewport but never less than 60 px. For example, a viewport of 500
     * gives 400, one of 50 gives 60, and a missing viewport uses 200, which gives 160.
     */
    private void scrollByPage(boolean forward) {
        double viewport = tabScrollPane.getViewportBounds() != null
            ? tabScrollPane.getViewportBounds().getWidth()
            : 200;
        // 一次滚动视口宽度的0.8倍，至少60
        double pageSize = Math.max(viewport * 0.8, 60);
        scrollByAmount(forward ? pageSize : -pageSize);
    }

    /**
     * 根据是否溢出控制左右箭头的显示状态
     */
    private void updateArrowVisibility() {
        double contentWidth = tabContent.getBoundsInLocal().getWidth();
        double viewportWidth = tabScrollPane.getViewportBounds() != null
            ? tabScrollPane.getViewportBounds().getWidth()
            : 0;
        // Arrows appear only when the content is more than one pixel wider than the viewport.
        // Toggling managed along with visible returns the arrows' width to the scroll pane; that
        // resizes it, which fires the width listener and runs this check again.
        boolean overflow = contentWidth > viewportWidth + 1;
        leftArrowButton.setVisible(overflow);
        leftArrowButton.setManaged(overflow);
        rightArrowButton.setVisible(overflow);
        rightArrowButton.setManaged(overflow);
    }

    /**
     * Each change can hold several sub-changes, so next() is looped. A replace reports both added
     * and removed, which adds the new tab before dropping the old one. New tabs are always
     * appended at the end, whatever their list index.
     */
    private void observeWindows() {
        windowManager.getWindows().addListener((ListChangeListener<ChartWindow>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    for (ChartWindow w : change.getAddedSubList()) {
                        addTab(w);
                    }
                }
                if (change.wasRemoved()) {
                    for (ChartWindow w : change.getRemoved()) {
                        removeTab(w);
                    }
                }
            }
        });
    }

    private void addTab(ChartWindow w) {
        // Title format "symbol,timeframe"; refreshTabTitle rebuilds it the same way.
        String title = w.getSymbol() + "," + w.getTimeframe();
        Label tab = new Label(title);

        // 存储窗口ID，供样式判断和获取标签顺序使用
        tab.setUserData(w.getWindowId());

        tab.setStyle(TAB_STYLE);

        // ===== 拖拽排序 =====
        tab.setOnMousePressed(e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                // Every primary press clears any earlier drag state, so each gesture starts as a
                // possible click.
                draggedLabel = null;
                dragStartX = e.getScreenX();
                tab.setCursor(Cursor.CLOSED_HAND);
            }
        });

        tab.setOnMouseDragged(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // A drag starts once the pointer has moved more than 4 px horizontally. Pressing at
            // 100 and moving to 103 does nothing, while moving to 105 starts the drag.
            if (draggedLabel == null && Math.abs(e.getScreenX() - dragStartX) > 4) {
                draggedLabel = tab;
            }
            if (draggedLabel != tab) return;

            // Converts to the row's local space so the pointer can be compared with each child's
            // layoutX, which is also in that space; this stays correct while the row is scrolled.
            Point2D local = tabContent.sceneToLocal(e.getSceneX(), e.getSceneY());
            double dropX = local.getX();

            // Live feedback: the dragged tab shows as active, the tab under the pointer shows the
            // drop style, and all others go back to their normal style.
            for (Node n : tabContent.getChildren()) {
                if (n instanceof Label lbl) {
                    if (lbl == draggedLabel) {
                        lbl.setStyle(ACTIVE_TAB_STYLE);
                        continue;
                    }
                    double nodeX = lbl.getLayoutX();
                    double nodeW = lbl.getLayoutBounds().getWidth();
                    if (dropX >= nodeX && dropX <= nodeX + nodeW) {
                        lbl.setStyle(DRAG_TAB_STYLE);
                    } else {
                        applyTabStyle(lbl);
                    }
                }
            }
            e.consume();
        });

        tab.setOnMouseReleased(e -> {
            tab.setCursor(Cursor.HAND);
            // A release with no drag returns here and leaves activation to the click handler.
            if (draggedLabel != tab) {
                // 没有拖拽
                return;
            }

            Point2D local = tabContent.sceneToLocal(e.getSceneX(), e.getSceneY());
            double dropX = local.getX();

            // The index is taken from the list that still contains the dragged tab. With A, B, C,
            // dropping A on C (index 2) removes A and inserts at 2, giving B, C, A. Dropping C on
            // A gives C, A, B. So moving right lands after the target, and moving left lands
            // before it.
            int targetIndex = -1;
            for (int i = 0; i < tabContent.getChildren().size(); i++) {
                Node n = tabContent.getChildren().get(i);
                if (n == tab) continue;
                double nodeX = n.getLayoutX();
                double nodeW = n.getLayoutBounds().getWidth();
                if (dropX >= nodeX && dropX <= nodeX + nodeW) {
                    targetIndex = i;
                    break;
                }
            }

            // A drop over a gap or outside every tab leaves the order unchanged.
            if (targetIndex >= 0) {
                tabContent.getChildren().remove(tab);
                tabContent.getChildren().add(targetIndex, tab);
            }

            draggedLabel = null;
            // Clears drag state and restores the styles that the drag preview overwrote.
            highlightActiveWindow(windowManager.getActiveWindow());
        });

        // ===== 点击事件 =====
        tab.setOnMouseClicked(e -> {
            // A double click activates the window and toggles maximize. A single click activates
            // it only when no drag is active. A middle click asks the manager to remove the
            // window, and the list listener then drops the tab.
            if (e.getButton() == MouseButton.PRIMARY) {
                if (e.getClickCount() == 2) {
                    windowManager.setActiveWindow(w);
                    w.toggleMaximize();
                } else if (e.getClickCount() == 1 && draggedLabel == null) {
                    windowManager.setActiveWindow(w);
                }
            } else if (e.getButton() == MouseButton.MIDDLE) {
                windowManager.removeWindow(w);
            }
        });

        tab.setOnMouseEntered(e -> {
            // Hover styling skips the active tab and any drag in progress so it does not overwrite
            // those styles.
            if (draggedLabel == null && windowManager.getActiveWindow() != w) {
                tab.setStyle(HOVER_TAB_STYLE);
            }
        });

        tab.setOnMouseExited(e -> {
            if (draggedLabel == null && windowManager.getActiveWindow() != w) {
                tab.setStyle(TAB_STYLE);
            }
        });

        tab.setContextMenu(createContextMenu(w));

        tabLabelsById.put(w.getWindowId(), tab);
        tabContent.getChildren().add(tab);

        // A new tab is drawn as active only if its window is already active when the tab is added.
        if (windowManager.getActiveWindow() == w) {
            tab.setStyle(ACTIVE_TAB_STYLE);
        }
    }

    /**
     * Compares window IDs rather than object identity, using the ID stored in the label's user
     * data.
     */
    private void applyTabStyle(Label tab) {
        String id = (String) tab.getUserData();
        ChartWindow activeWindow = windowManager.getActiveWindow();
        if (activeWindow != null && activeWindow.getWindowId().equals(id)) {
            tab.setStyle(ACTIVE_TAB_STYLE);
        } else {
            tab.setStyle(TAB_STYLE);
        }
    }

    /**
     * An ID with no tab is ignored.
     */
    private void removeTab(ChartWindow w) {
        Label tab = tabLabelsById.remove(w.getWindowId());
        if (tab != null) {
            tabContent.getChildren().remove(tab);
        }
    }

    /**
     * A null active window leaves every tab in the inactive style.
     */
    public void highlightActiveWindow(ChartWindow active) {
        for (java.util.Map.Entry<String, Label> entry : tabLabelsById.entrySet()) {
            Label lbl = entry.getValue();
            if (active != null && active.getWindowId().equals(entry.getKey())) {
                lbl.setStyle(ACTIVE_TAB_STYLE);
            } else {
                lbl.setStyle(TAB_STYLE);
            }
        }
    }

    /**
     * Each tab gets its own menu whose actions are bound to that tab's window.
     */
    private ContextMenu createContextMenu(ChartWindow w) {
        ContextMenu menu = new ContextMenu();

        MenuItem closeItem = new MenuItem("Close");
        closeItem.setOnAction(e -> windowManager.removeWindow(w));

        MenuItem closeAllButThisItem = new MenuItem("Close All But This");
        closeAllButThisItem.setOnAction(e -> {
            // The other windows are collected into a separate list first, so the manager's list is
            // not modified while it is being streamed.
            java.util.List<ChartWindow> others = windowManager.getWindows().stream()
                .filter(win -> win != w)
                .toList();
            others.forEach(windowManager::removeWindow);
        });

        MenuItem closeAllItem = new MenuItem("Close All");
        closeAllItem.setOnAction(e -> windowManager.closeAll());

        SeparatorMenuItem sep1 = new SeparatorMenuItem();

        MenuItem maximizeItem = new MenuItem("Maximize");
        maximizeItem.setOnAction(e -> {
            windowManager.setActiveWindow(w);
            // Checks the state first because toggleMaximize toggles; calling it on a maximized
            // window would restore it instead.
            if (!w.isMaximized()) w.toggleMaximize();
        });

        MenuItem restoreItem = new MenuItem("Restore");
        // Undoes both maximized and minimized states, in that order.
        restoreItem.setOnAction(e -> {
            if (w.isMaximized()) {
                w.toggleMaximize();
            }
            if (w.isMinimized()) {
                w.restore();
            }
        });

        SeparatorMenuItem sep2 = new SeparatorMenuItem();

        MenuItem tileHItem = new MenuItem("Tile Horizontally");
        tileHItem.setOnAction(e -> windowManager.arrangeSideBySide());

        MenuItem tileVItem = new MenuItem("Tile Vertically");
        tileVItem.setOnAction(e -> windowManager.stackVertically());

        MenuItem gridItem = new MenuItem("Tile Windows");
        gridItem.setOnAction(e -> windowManager.tileWindows());

        MenuItem cascadeItem = new MenuItem("Cascade");
        cascadeItem.setOnAction(e -> windowManager.cascadeWindows());

        menu.getItems().addAll(
            closeItem, closeAllButThisItem, closeAllItem,
            sep1,
            maximizeItem, restoreItem,
            sep2,
            tileHItem, tileVItem, gridItem, cascadeItem
        );

        return menu;
    }

    /**
     * Windows without a tab are ignored.
     */
    public void refreshTabTitle(ChartWindow w) {
        Label tab = tabLabelsById.get(w.getWindowId());
        if (tab != null) {
            tab.setText(w.getSymbol() + "," + w.getTimeframe());
        }
    }

    public javafx.scene.layout.Region getTabBar() {
        return tabBar;
    }

    /**
     * 获取标签内容 HBox
     */
    public HBox getTabBarContent() {
        return tabContent;
    }

    /**
     * 获取当前标签顺序对应的窗口ID列表
     */
    public java.util.List<String> getOrderedWindowIds() {
        // Follows the on-screen order, including drag reordering, rather than the manager's list
        // order; labels with no ID are skipped.
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Node child : tabContent.getChildren()) {
            if (child instanceof Label lbl) {
                String id = (String) lbl.getUserData();
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
