/*
 * Builds the tab strip shown above the chart windows and keeps one Label per window in step with
 * the window manager's observable list, adding and removing tabs as that list changes. The tabs
 * sit in an HBox inside a ScrollPane whose scroll bars are hidden; the mouse wheel and two arrow
 * buttons move its hvalue, and the arrows show only when the tabs are wider than the viewport.
 * Each tab stores its window id as user data, and windowIdToTab maps ids back to tabs for removal,
 * restyling and text updates. The press, drag, release, click and hover handlers share the dragTab
 * marker to tell a click from a drag-to-reorder, and reordering changes only the child order of
 * the bar, which getOrderedWindowIds reports.
 */
package com.zalronix.chart.window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javafx.scene.layout.Region;

/**
 * 图表选项卡管理器
 * 管理顶部多文档式窗口选项卡
 */
public class ChartTabManager {

    /**
     * Direct parent of the tab Labels; its child order is the visible tab order and the order
     * getOrderedWindowIds returns.
     */
    private final HBox tabBar;
    private final ScrollPane scrollPane;
    private final Button leftArrow;
    private final Button rightArrow;
    /**
     * Outer row holding the left arrow, the scroll pane and the right arrow; the arrows sit
     * outside the scroll pane so they stay in place while the tabs scroll.
     */
    private final HBox tabBarContainer;
    private final ChartWindowManager windowManager;
    /**
     * Each entry is added by addTab and dropped by removeTab, and only tabs found here are
     * restyled by updateActiveTab or renamed by updateTabText.
     */
    private final Map<String, Label> windowIdToTab = new HashMap<>();

    /** 正在拖拽排序的选项卡 */
    private Label dragTab = null;

    /** 拖拽开始的屏幕 X 坐标（用于区分点击与拖拽） */
    private double dragStartScreenX;

    // 选项卡样式
    private static final String TAB_STYLE_NORMAL = """
            -fx-background-color: linear-gradient(to bottom, #F5F5F5, #E0E0E0);\
            -fx-background-radius: 3 3 0 0;\
            -fx-border-color: #B0B0B0 #B0B0B0 transparent #B0B0B0;\
            -fx-border-radius: 3 3 0 0;\
            -fx-border-width: 1;\
            -fx-padding: 4 15 4 15;\
            -fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;\
            -fx-font-size: 12px;\
            -fx-text-fill: #333333;\
            -fx-cursor: hand;\
            """;

    /**
     * The white bottom border matches the white background, so the active tab shows no line along
     * its lower edge.
     */
    private static final String TAB_STYLE_ACTIVE = """
            -fx-background-color: #FFFFFF;\
            -fx-background-radius: 3 3 0 0;\
            -fx-border-color: #B0B0B0 #B0B0B0 #FFFFFF #B0B0B0;\
            -fx-border-radius: 3 3 0 0;\
            -fx-border-width: 1;\
            -fx-padding: 4 15 4 15;\
            -fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;\
            -fx-font-size: 12px;\
            -fx-font-weight: bold;\
            -fx-text-fill: #000000;\
            -fx-cursor: hand;\
            """;

    private static final String TAB_STYLE_HOVER = """
            -fx-background-color: linear-gradient(to bottom, #FFFFFF, #F0F0F0);\
            -fx-background-radius: 3 3 0 0;\
            -fx-border-color: #909090 #909090 transparent #909090;\
            -fx-border-radius: 3 3 0 0;\
            -fx-border-width: 1;\
            -fx-padding: 4 15 4 15;\
            -fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;\
            -fx-font-size: 12px;\
            -fx-text-fill: #000000;\
            -fx-cursor: hand;\
            """;

    /**
     * Border width 2 with padding 3 14 gives the same outer size as the other styles' border 1
     * with padding 4 15 (2+3 = 1+4, 2+14 = 1+15), so highlighting a drop target does not shift the
     * tabs.
     */
    private static final String TAB_STYLE_DROP_TARGET = """
            -fx-background-color: linear-gradient(to bottom, #D0E8FF, #B8D8FF);\
            -fx-background-radius: 3 3 0 0;\
            -fx-border-color: #4A90D9 #4A90D9 transparent #4A90D9;\
            -fx-border-radius: 3 3 0 0;\
            -fx-border-width: 2;\
            -fx-padding: 3 14 3 14;\
            -fx-font-family: 'Segoe UI', 'Tahoma', sans-serif;\
            -fx-font-size: 12px;\
            -fx-text-fill: #000000;\
            -fx-cursor: hand;\
            """;

    /**
     * Tabs are created only from change events on the window list, so a window already in that
     * list before this constructor runs gets no tab.
     */
    public ChartTabManager(ChartWindowManager windowManager) {
        this.windowManager = windowManager;

        // One pixel between tabs, and bottom alignment keeps them on the lower edge of the strip.
        tabBar = new HBox(1);
        tabBar.setAlignment(Pos.BOTTOM_LEFT);
        tabBar.setPadding(new Insets(2, 5, 0, 5));
        tabBar.setStyle("-fx-background-color: #E0E0E0;");

        // 选项卡栏放入 ScrollPane（隐藏滚动条，仅用于启用水平滚动能力）
        scrollPane = new ScrollPane(tabBar);
        // Fitting the content to the height stretches the HBox to the full 30 px, which also
        // matches the 30 px height of the arrow buttons.
        scrollPane.setFitToHeight(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color: #E0E0E0; -fx-background: #E0E0E0; -fx-border-width: 0;");
        scrollPane.setMinHeight(30);
        scrollPane.setMaxHeight(30);
        scrollPane.setPrefHeight(30);

        // 鼠标滚轮横向滚动
        scrollPane.setOnScroll((ScrollEvent event) -> {
            // Uses the vertical wheel delta when there is one and otherwise the horizontal delta,
            // so both a plain wheel and a sideways scroll move the tabs.
            double delta = event.getDeltaY() != 0 ? event.getDeltaY() : event.getDeltaX();
            if (delta == 0) return;
            // The hidden width is what hvalue 0..1 spans, so a pixel delta becomes delta /
            // overflow; for example, with tabs 900 px wide and a 600 px viewport, overflow is 300,
            // and a delta of 40 lowers hvalue by about 0.133, which is 40 px to the left.
            double overflow = tabBar.getBoundsInLocal().getWidth()
                    - scrollPane.getViewportBounds().getWidth();
            if (overflow <= 0) return;
            // 将滚轮像素增量换算为 hvalue 的变化量
            double newValue = scrollPane.getHvalue() - delta / overflow;
            scrollPane.setHvalue(Math.max(0, Math.min(1, newValue)));
            // The event is consumed only when the tabs actually scrolled; the early returns leave
            // it unconsumed.
            event.consume();
        });

        // 左右箭头按钮（仅在选项卡溢出时显示）
        leftArrow = createScrollArrow("\u25C0");
        rightArrow = createScrollArrow("\u25B6");
        leftArrow.setOnAction(e -> scrollTabsByPage(false));
        rightArrow.setOnAction(e -> scrollTabsByPage(true));

        // 容器：箭头按钮 + 选项卡区域
        tabBarContainer = new HBox(0, leftArrow, scrollPane, rightArrow);
        tabBarContainer.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(scrollPane, Priority.ALWAYS);

        // 溢出时自动显示/隐藏箭头
        tabBar.widthProperty().addListener((obs, oldVal, newVal) -> updateArrowVisibility());
        scrollPane.widthProperty().addListener((obs, oldVal, newVal) -> updateArrowVisibility());
        Platform.runLater(this::updateArrowVisibility);

        // 监听窗口变化
        setupWindowListener();
    }

    /**
     * Each arrow is fixed at 28 x 30; hover swaps only the background colour inside the style
     * string, and the button starts invisible and unmanaged so it takes no space until
     * updateArrowVisibility shows it.
     */
    private Button createScrollArrow(String symbol) {
        Button btn = new Button(symbol);
        btn.setFocusTraversable(false);
        btn.setPrefSize(28, 30);
        btn.setMinSize(28, 30);
        btn.setMaxSize(28, 30);
        btn.setStyle("""
                -fx-background-color: #D5D5D5;\
                -fx-background-radius: 0;\
                -fx-border-color: #B0B0B0;\
                -fx-border-width: 0 1 0 0;\
                -fx-font-size: 16px;\
                -fx-font-weight: bold;\
                -fx-text-fill: #333333;\
                -fx-padding: 0;\
                -fx-cursor: hand;\
                """);
        btn.setOnMouseEntered((MouseEvent e) -> btn.setStyle(btn.getStyle().replace("#D5D5D5", "#C0C0C0")));
        btn.setOnMouseExited((MouseEvent e) -> btn.setStyle(btn.getStyle().replace("#C0C0C0", "#D5D5D5")));
        btn.setVisible(false);
        btn.setManaged(false);
        return btn;
    }

    /**
     * 按像素距离滚动选项卡
     */
    private void scrollTabsBy(double pixels) {
        // Converts a pixel distance into an hvalue step the same way the wheel handler does; a
        // missing viewport counts as width 0, and a positive value moves toward the right end.
        double overflow = tabBar.getBoundsInLocal().getWidth()
                - (scrollPane.getViewportBounds() != null ? scrollPane.getViewportBounds().getWidth() : 0);
        if (overflow <= 0) return;
        double newValue = scrollPane.getHvalue() + pixels / overflow;
        scrollPane.setHvalue(Math.max(0, Math.min(1, newValue)));
    }

    /**
     * 按页滚动（视口宽度的 80%）
     */
    private void scrollTabsByPage(boolean forward) {
        // A page is 80% of the viewport width, but at least 60 px: a 500 px viewport scrolls 400
        // px, while a 50 px one gives 40, which is raised to 60. If there are no viewport bounds,
        // the page is 200 × 0.8 = 160 px.
        double pageSize = Math.max(
                (scrollPane.getViewportBounds() != null ? scrollPane.getViewportBounds().getWidth() : 200) * 0.8,
                60);
        scrollTabsBy(forward ? pageSize : -pageSize);
    }

    /**
     * 更新箭头按钮的可见性：仅当选项卡总宽度超出视口时显示
     */
    private void updateArrowVisibility() {
        double tabsWidth = tabBar.getBoundsInLocal().getWidth();
        double viewWidth = scrollPane.getViewportBounds() != null
                ? scrollPane.getViewportBounds().getWidth() : 0;
        // The 1 px margin keeps the arrows hidden when the widths differ only by rounding.
        boolean overflow = tabsWidth > viewWidth + 1;
        leftArrow.setVisible(overflow);
        leftArrow.setManaged(overflow);
        rightArrow.setVisible(overflow);
        rightArrow.setManaged(overflow);
    }

    /**
     * 设置窗口列表监听器
     */
    private void setupWindowListener() {
        // Within each change, added windows get tabs before removed ones lose theirs;
        // permutation-only changes to the window list are not reflected in the tab order.
        windowManager.getWindows().addListener(
            (ListChangeListener<ChartWindow>) change -> {
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (ChartWindow window : change.getAddedSubList()) {
                            addTab(window);
                        }
                    }
                    if (change.wasRemoved()) {
                        for (ChartWindow window : change.getRemoved()) {
                            removeTab(window);
                        }
                    }
                }
            }
        );
    }

    /**
     * 添加选项卡
     */
    private void addTab(ChartWindow window) {
        // The label text uses the same "symbol,timeframe" format as updateTabText. The user data
        // holds the window id, which restoreTabStyle and getOrderedWindowIds read back as a
        // String.
        Label tab = new Label(window.getSymbol() + "," + window.getTimeframe());
        tab.setUserData(window.getWindowId());
        tab.setStyle(TAB_STYLE_NORMAL);

        // ---- 拖拽排序事件 ----
        tab.setOnMousePressed(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                dragTab = null;
                dragStartScreenX = event.getScreenX();
                tab.setCursor(Cursor.CLOSED_HAND);
            }
        });

        tab.setOnMouseDragged(event -> {
            if (event.getButton() != MouseButton.PRIMARY) return;
            // 超过 4px 才视为拖拽（防止单击时误触发）
            if (dragTab == null && Math.abs(event.getScreenX() - dragStartScreenX) > 4) {
                dragTab = tab;
            }
            if (dragTab != tab) return;

            // 将场景坐标转换为 tabBar 本地坐标
            Point2D pointInTabBar = tabBar.sceneToLocal(event.getSceneX(), event.getSceneY());
            double localX = pointInTabBar.getX();

            // 遍历所有选项卡，高亮当前目标位置
            for (Node node : tabBar.getChildren()) {
                if (!(node instanceof Label lb)) continue;
                if (lb == tab) {
                    // 当前拖拽中的选项卡保持高亮样式
                    lb.setStyle(TAB_STYLE_ACTIVE);
                    continue;
                }
                // Hit test by layout position and width: only the tab under the pointer gets the
                // drop style, and every other tab goes back to its active or normal style.
                double nodeX = lb.getLayoutX();
                double nodeW = lb.getLayoutBounds().getWidth();
                if (localX >= nodeX && localX <= nodeX + nodeW) {
                    lb.setStyle(TAB_STYLE_DROP_TARGET);
                } else {
                    restoreTabStyle(lb);
                }
            }
            event.consume();
        });

        // Runs on every release; the cursor goes back to the hand shape whether or not a drag
        // happened.
        tab.setOnMouseReleased(event -> {
            tab.setCursor(Cursor.HAND);
            if (dragTab != tab) {
                // 不是拖拽（而是被 click 处理），无需扰动
                return;
            }
            // 释放时，计算应插入到的位置
            Point2D pointInTabBar = tabBar.sceneToLocal(event.getSceneX(), event.getSceneY());
            double localX = pointInTabBar.getX();
            int targetIndex = -1;

            // Finds the first other tab under the pointer. If the pointer is over no tab,
            // targetIndex stays -1 and the order is left unchanged.
            for (int i = 0; i < tabBar.getChildren().size(); i++) {
                Node node = tabBar.getChildren().get(i);
                if (node == tab) continue;
                double nodeX = node.getLayoutX();
                double nodeW = node.getLayoutBounds().getWidth();
                if (localX >= nodeX && localX <= nodeX + nodeW) {
                    targetIndex = i;
                    break;
                }
            }

            // The index is taken before removal, so a tab dropped to the right lands after its
            // target and one dropped to the left lands before it. For [A,B,C,D], dragging B onto D
            // gives [A,C,D,B], and dragging D onto B gives [A,D,B,C].
            if (targetIndex >= 0) {
                tabBar.getChildren().remove(tab);
                tabBar.getChildren().add(targetIndex, tab);
            }
            // The marker is cleared after the click event that follows this release, so that
            // click still sees the drag and does not activate the window.
            Platform.runLater(() -> dragTab = null);
            // 恢复所有选项卡样式，并重新标记激活选项卡
            updateActiveTab(windowManager.getActiveWindow());
        });

        // 点击选项卡激活窗口（双击最大化 / 中键关闭）
        tab.setOnMouseClicked(event -> {
            // The first click of a double click has already activated the window, so the second
            // toggles maximize. A single click is ignored while the drag marker is still set. A
            // middle click closes the window, and the list listener then removes its tab.
            if (event.getButton() == MouseButton.PRIMARY) {
                if (event.getClickCount() == 2) {
                    windowManager.setActiveWindow(window);
                    window.toggleMaximize();
                } else if (event.getClickCount() == 1 && dragTab == null) {
                    windowManager.setActiveWindow(window);
                }
            } else if (event.getButton() == MouseButton.MIDDLE) {
                windowManager.removeWindow(window);
            }
        });

        // 悬停效果（仅在未拖拽时生效）
        tab.setOnMouseEntered(event -> {
            // Hover styling is skipped while a drag is running so it does not overwrite the drop
            // highlighting, and the active tab keeps its active style.
            if (dragTab == null && windowManager.getActiveWindow() != window) {
                tab.setStyle(TAB_STYLE_HOVER);
            }
        });

        tab.setOnMouseExited(event -> {
            if (dragTab == null && windowManager.getActiveWindow() != window) {
                tab.setStyle(TAB_STYLE_NORMAL);
            }
        });

        // 右键菜单
        tab.setContextMenu(createTabContextMenu(window));

        // New tabs are added at the end of the bar, regardless of where their window sits in the
        // manager's list.
        windowIdToTab.put(window.getWindowId(), tab);
        tabBar.getChildren().add(tab);

        // 如果是当前激活窗口，使用激活样式
        if (windowManager.getActiveWindow() == window) {
            tab.setStyle(TAB_STYLE_ACTIVE);
        }
    }

    /** 根据激活状态恢复选项卡原始样式（拖拽/悬停结束时调用） */
    private void restoreTabStyle(Label tab) {
        // Compares the stored id with the active window's id. With no active window, every tab
        // gets the normal style.
        String tabWindowId = (String) tab.getUserData();
        ChartWindow activeWindow = windowManager.getActiveWindow();
        if (activeWindow != null && activeWindow.getWindowId().equals(tabWindowId)) {
            tab.setStyle(TAB_STYLE_ACTIVE);
        } else {
            tab.setStyle(TAB_STYLE_NORMAL);
        }
    }

    /**
     * 移除选项卡
     */
    private void removeTab(ChartWindow window) {
        // Lookup is by window id; if no tab is registered for it, nothing happens.
        Label tab = windowIdToTab.remove(window.getWindowId());
        if (tab != null) {
            tabBar.getChildren().remove(tab);
        }
    }

    /**
     * 更新激活选项卡样式
     */
    public void updateActiveTab(ChartWindow activeWindow) {
        // Restyles every registered tab, which also clears any leftover drop or hover styles.
        // Within this class it is called only after a drag release; the click handlers call
        // setActiveWindow but do not restyle tabs here.
        for (Map.Entry<String, Label> entry : windowIdToTab.entrySet()) {
            Label tab = entry.getValue();
            if (activeWindow != null && activeWindow.getWindowId().equals(entry.getKey())) {
                tab.setStyle(TAB_STYLE_ACTIVE);
            } else {
                tab.setStyle(TAB_STYLE_NORMAL);
            }
        }
    }

    /**
     * 创建选项卡右键菜单
     */
    private ContextMenu createTabContextMenu(ChartWindow window) {
        // One menu is built per window when its tab is created, and each action is bound to that
        // window.
        ContextMenu menu = new ContextMenu();
        
        MenuItem closeItem = new MenuItem("Close");
        closeItem.setOnAction(e -> windowManager.removeWindow(window));
        
        MenuItem closeOthersItem = new MenuItem("Close All But This");
        closeOthersItem.setOnAction(e -> {
            // The window list is copied with toList before any removal, so removeWindow never
            // changes the list while the stream is reading it.
            windowManager.getWindows().stream()
                .filter(w -> w != window)
                .toList()
                .forEach(windowManager::removeWindow);
        });
        
        MenuItem closeAllItem = new MenuItem("Close All");
        closeAllItem.setOnAction(e -> windowManager.closeAll());
        
        SeparatorMenuItem separator1 = new SeparatorMenuItem();
        
        MenuItem maximizeItem = new MenuItem("Maximize");
        maximizeItem.setOnAction(e -> {
            windowManager.setActiveWindow(window);
            // toggleMaximize flips the state, so it is called only when the window is not already
            // maximized.
            if (!window.isMaximized()) {
                window.toggleMaximize();
            }
        });
        
        MenuItem restoreItem = new MenuItem("Restore");
        // Undoes a maximize first and then, if the window is minimized, restores it; a window that
        // is in neither state is left as it is.
        restoreItem.setOnAction(e -> {
            if (window.isMaximized()) {
                window.toggleMaximize();
            }
            if (window.isMinimized()) {
                window.restore();
            }
        });
        
        SeparatorMenuItem separator2 = new SeparatorMenuItem();
        
        MenuItem tileHorizontallyItem = new MenuItem("Tile Horizontally");
        tileHorizontallyItem.setOnAction(e -> {
            windowManager.arrangeSideBySide();
        });
        
        MenuItem tileVerticallyItem = new MenuItem("Tile Vertically");
        tileVerticallyItem.setOnAction(e -> {
            windowManager.stackVertically();
        });
        
        MenuItem tileWindowsItem = new MenuItem("Tile Windows");
        tileWindowsItem.setOnAction(e -> {
            windowManager.tileWindows();
        });
        
        MenuItem cascadeItem = new MenuItem("Cascade");
        cascadeItem.setOnAction(e -> {
            windowManager.cascadeWindows();
        });
        
        menu.getItems().addAll(
            closeItem, closeOthersItem, closeAllItem,
            separator1,
            maximizeItem, restoreItem,
            separator2,
            tileHorizontallyItem, tileVerticallyItem,
            tileWindowsItem, cascadeItem
        );
        
        return menu;
    }

    /**
     * 更新选项卡文本
     */
    public void updateTabText(ChartWindow window) {
        // The label is not bound to the window, so this must be called after the symbol or
        // timeframe changes; a window with no tab is ignored.
        Label tab = windowIdToTab.get(window.getWindowId());
        if (tab != null) {
            tab.setText(window.getSymbol() + "," + window.getTimeframe());
        }
    }

    /**
     * 获取选项卡栏控件（含左右滚动箭头）
     */
    public Region getTabBar() {
        // This is the node to place in the layout: it includes the arrows, whereas
        // getTabBarContent returns only the inner HBox.
        return tabBarContainer;
    }

    /**
     * 获取内部的 HBox 选项卡容器
     */
    public HBox getTabBarContent() {
        return tabBar;
    }

    /**
     * 按选项卡在栏里的实际顺序返回 windowId 列表
     */
    public List<String> getOrderedWindowIds() {
        // Follows the child order of the bar, so drag reorders show up here even though the window
        // manager's list is untouched; labels without user data are skipped.
        List<String> ids = new ArrayList<>();
        for (Node node : tabBar.getChildren()) {
            if (node instanceof Label lb) {
                String wid = (String) lb.getUserData();
                if (wid != null) ids.add(wid);
            }
        }
        return ids;
    }
}
