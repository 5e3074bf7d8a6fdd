/*
 * Builds the right-click menu for a chart in JavaFX: nine groups of items split by separators, a
 * white inline style, and one action handler per item. Chart actions go to ChartAreaController
 * when one is set; the rest, and the trading and template items, only open an information alert.
 * Before each display, show() copies the controller's grid, volumes and timeframe state onto the
 * check and radio marks, so those marks follow the controller rather than the last click. Only the
 * one-click flag is kept here. initializeMenu has to run before applyWhiteTheme, because the
 * styling walks only the items that exist at that moment.
 */
package com.zalronix.chart.ui;

import com.zalronix.chart.controller.ChartAreaController;

import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import javax.imageio.ImageIO;

/**
 * Professional 9-In-One Context Menu with White Theme and Auto-Hide
 */
public class ChartContextMenu {

    /**
     * May be null. Every handler checks it before use except saveAsPicture, which relies on its
     * catch block instead.
     */
    private final ChartAreaController chartController;
    /**
     * The one menu this class fills and styles; getContextMenu hands it out so callers can attach
     * it to a control themselves.
     */
    private final ContextMenu contextMenu;

    // Menu items
    private MenuItem sellLimitItem, buyLimitItem, sellStopItem, buyStopItem;
    private Menu tradingMenu;
    private MenuItem depthOfMarketItem, oneClickTradingItem;
    private MenuItem indicatorsListItem, objectsListItem;
    private Menu timeframesMenu;
    /**
     * One group for all nine timeframe radios, so selecting one clears the previous one;
     * updateMenuState depends on this when it selects a single item.
     */
    private ToggleGroup timeframeGroup;
    /**
     * Kept as fields so updateMenuState can mark the current timeframe; most other item fields are
     * only read while the menu is being built.
     */
    private javafx.scene.control.RadioMenuItem m1Item, m5Item, m15Item, m30Item, h1Item, h4Item, d1Item, w1Item, mnItem;
    private Menu templateMenu;
    private MenuItem saveTemplateItem, loadTemplateItem, defaultTemplateItem;
    private MenuItem refreshItem, autoArrangeItem;
    private CheckMenuItem gridItem, volumesItem;
    private MenuItem zoomInItem, zoomOutItem;
    private MenuItem saveAsPictureItem, printPreviewItem, printItem;
    private MenuItem propertiesItem;

    // State
    private boolean oneClickTradingEnabled = false;

    /**
     * The controller may be null: the chart actions then do nothing, and saveAsPicture reports an
     * error.
     */
    public ChartContextMenu(ChartAreaController chartController) {
        this.chartController = chartController;
        this.contextMenu = new ContextMenu();

        // Enable auto-hide behavior
        this.contextMenu.setAutoHide(true);
        // With consuming off, the click that closes the menu also reaches the node underneath, so
        // clicking the chart both hides the menu and acts on the chart.
        this.contextMenu.setConsumeAutoHidingEvents(false);

        // Styling comes second: applyStylesToMenuItems only reaches items already in the menu, so
        // anything added afterwards would be left unstyled.
        initializeMenu();
        applyWhiteTheme();

        System.out.println("✅ Professional Context Menu initialized (White Theme + Auto-Hide)");
    }

    /**
     * Each create method fills its fields before they are added, and the sections appear top to
     * bottom in this order; the last section gets no trailing separator.
     */
    private void initializeMenu() {
        // 1. Trading Section
        createTradingMenu();
        contextMenu.getItems().add(tradingMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 2. Analysis Section
        createAnalysisItems();
        contextMenu.getItems().addAll(depthOfMarketItem, oneClickTradingItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 3. Indicators & Objects Section
        createIndicatorsAndObjectsItems();
        contextMenu.getItems().addAll(indicatorsListItem, objectsListItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 4. Timeframes Section
        createTimeframesMenu();
        contextMenu.getItems().add(timeframesMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 5. Template Section
        createTemplateMenu();
        contextMenu.getItems().add(templateMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 6. View Section
        createViewItems();
        contextMenu.getItems().addAll(refreshItem, autoArrangeItem, gridItem, volumesItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 7. Zoom Section
        createZoomItems();
        contextMenu.getItems().addAll(zoomInItem, zoomOutItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 8. File Section
        createFileItems();
        contextMenu.getItems().addAll(saveAsPictureItem, printPreviewItem, printItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // 9. Properties Section
        createPropertiesItem();
        contextMenu.getItems().add(propertiesItem);
    }

    // ========== MENU CREATION METHODS ==========

    private void createTradingMenu() {
        tradingMenu = new Menu("Trading");

        sellLimitItem = new MenuItem("Sell Limit");
        // The trading items only open a notice; nothing is passed to the controller.
        sellLimitItem.setOnAction(e -> handleSellLimit());

        buyLimitItem = new MenuItem("Buy Limit");
        buyLimitItem.setOnAction(e -> handleBuyLimit());

        sellStopItem = new MenuItem("Sell Stop");
        sellStopItem.setOnAction(e -> handleSellStop());

        buyStopItem = new MenuItem("Buy Stop");
        buyStopItem.setOnAction(e -> handleBuyStop());

        tradingMenu.getItems().addAll(sellLimitItem, buyLimitItem, sellStopItem, buyStopItem);
    }

    private void createAnalysisItems() {
        depthOfMarketItem = new MenuItem("Depth of Market");
        depthOfMarketItem.setOnAction(e -> showDepthOfMarket());

        oneClickTradingItem = new MenuItem("One Click Trading");
        // A plain MenuItem rather than a CheckMenuItem, so the on/off state shows up only in the
        // alert text.
        oneClickTradingItem.setOnAction(e -> toggleOneClickTrading());
    }

    private void createIndicatorsAndObjectsItems() {
        indicatorsListItem = new MenuItem("Indicators List...");
        indicatorsListItem.setAccelerator(new KeyCodeCombination(KeyCode.I, KeyCombination.CONTROL_DOWN));
        indicatorsListItem.setOnAction(e -> showIndicatorsList());

        objectsListItem = new MenuItem("Objects List...");
        objectsListItem.setAccelerator(new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN));
        objectsListItem.setOnAction(e -> showObjectsList());
    }

    private void createTimeframesMenu() {
        timeframesMenu = new Menu("Timeframes");
        timeframeGroup = new ToggleGroup();

        // Each radio passes its own label to changeTimeframe. The same strings are matched in
        // updateMenuState's switch, so a new timeframe has to be added in both places.
        m1Item = new javafx.scene.control.RadioMenuItem("M1");
        m1Item.setToggleGroup(timeframeGroup);
        m1Item.setOnAction(e -> changeTimeframe("M1"));

        m5Item = new javafx.scene.control.RadioMenuItem("M5");
        m5Item.setToggleGroup(timeframeGroup);
        m5Item.setOnAction(e -> changeTimeframe("M5"));

        m15Item = new javafx.scene.control.RadioMenuItem("M15");
        m15Item.setToggleGroup(timeframeGroup);
        m15Item.setOnAction(e -> changeTimeframe("M15"));

        m30Item = new javafx.scene.control.RadioMenuItem("M30");
        m30Item.setToggleGroup(timeframeGroup);
        m30Item.setOnAction(e -> changeTimeframe("M30"));

        h1Item = new javafx.scene.control.RadioMenuItem("H1");
        h1Item.setToggleGroup(timeframeGroup);
        h1Item.setOnAction(e -> changeTimeframe("H1"));

        h4Item = new javafx.scene.control.RadioMenuItem("H4");
        h4Item.setToggleGroup(timeframeGroup);
        h4Item.setOnAction(e -> changeTimeframe("H4"));

        d1Item = new javafx.scene.control.RadioMenuItem("D1");
        d1Item.setToggleGroup(timeframeGroup);
        d1Item.setOnAction(e -> changeTimeframe("D1"));

        w1Item = new javafx.scene.control.RadioMenuItem("W1");
        w1Item.setToggleGroup(timeframeGroup);
        w1Item.setOnAction(e -> changeTimeframe("W1"));

        mnItem = new javafx.scene.control.RadioMenuItem("MN");
        mnItem.setToggleGroup(timeframeGroup);
        mnItem.setOnAction(e -> changeTimeframe("MN"));

        // The separators split the radios into minute, hour and day-or-longer groups, for example
        // M1 to M30, then H1 and H4, then D1, W1 and MN.
        timeframesMenu.getItems().addAll(
                m1Item, m5Item, m15Item, m30Item,
                new SeparatorMenuItem(),
                h1Item, h4Item, new SeparatorMenuItem(),
                d1Item, w1Item, mnItem
        );
    }

    private void createTemplateMenu() {
        templateMenu = new Menu("Template");

        saveTemplateItem = new MenuItem("Save Template...");
        saveTemplateItem.setOnAction(e -> saveTemplate());

        loadTemplateItem = new MenuItem("Load Template...");
        loadTemplateItem.setOnAction(e -> loadTemplate());

        defaultTemplateItem = new MenuItem("Default Template");
        defaultTemplateItem.setOnAction(e -> loadDefaultTemplate());

        // The separator keeps the fixed default entry apart from the two dialog entries.
        templateMenu.getItems().addAll(saveTemplateItem, loadTemplateItem, new SeparatorMenuItem(), defaultTemplateItem);
    }

    private void createViewItems() {
        refreshItem = new MenuItem("Refresh");
        refreshItem.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        refreshItem.setOnAction(e -> refreshChart());

        autoArrangeItem = new MenuItem("Auto Arrange");
        autoArrangeItem.setOnAction(e -> autoArrange());

        // A CheckMenuItem flips its own mark when clicked, and toggleGrid then flips the
        // controller's flag. If the two drift apart, the next show() resets the mark from the
        // controller.
        gridItem = new CheckMenuItem("Grid");
        gridItem.setAccelerator(new KeyCodeCombination(KeyCode.G, KeyCombination.CONTROL_DOWN));
        gridItem.setOnAction(e -> toggleGrid());

        volumesItem = new CheckMenuItem("Volumes");
        volumesItem.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN));
        volumesItem.setOnAction(e -> toggleVolumes());
    }

    private void createZoomItems() {
        zoomInItem = new MenuItem("Zoom In");
        // PLUS and MINUS are used without modifiers, unlike the Ctrl shortcuts above.
        zoomInItem.setAccelerator(new KeyCodeCombination(KeyCode.PLUS));
        zoomInItem.setOnAction(e -> zoomIn());

        zoomOutItem = new MenuItem("Zoom Out");
        zoomOutItem.setAccelerator(new KeyCodeCombination(KeyCode.MINUS));
        zoomOutItem.setOnAction(e -> zoomOut());
    }

    private void createFileItems() {
        saveAsPictureItem = new MenuItem("Save as Picture...");
        saveAsPictureItem.setOnAction(e -> saveAsPicture());

        printPreviewItem = new MenuItem("Print Preview");
        printPreviewItem.setOnAction(e -> printPreview());

        printItem = new MenuItem("Print...");
        printItem.setAccelerator(new KeyCodeCombination(KeyCode.P, KeyCombination.CONTROL_DOWN));
        printItem.setOnAction(e -> print());
    }

    private void createPropertiesItem() {
        propertiesItem = new MenuItem("Properties...");
        propertiesItem.setAccelerator(new KeyCodeCombination(KeyCode.F8));
        propertiesItem.setOnAction(e -> showProperties());
    }

    // ========== ACTION HANDLERS ==========

    private void handleSellLimit() {
        showInfo("Sell Limit order placement - Feature coming soon");
    }

    private void handleBuyLimit() {
        showInfo("Buy Limit order placement - Feature coming soon");
    }

    private void handleSellStop() {
        showInfo("Sell Stop order placement - Feature coming soon");
    }

    private void handleBuyStop() {
        showInfo("Buy Stop order placement - Feature coming soon");
    }

    private void showDepthOfMarket() {
        showInfo("Depth of Market - Feature coming soon");
    }

    private void toggleOneClickTrading() {
        // Only this local flag changes; no controller call is made, so the chart itself is not
        // affected.
        oneClickTradingEnabled = !oneClickTradingEnabled;
        showInfo("One Click Trading " + (oneClickTradingEnabled ? "enabled" : "disabled"));
    }

    private void showIndicatorsList() {
        if (chartController != null) {
            chartController.showIndicatorsDialog();
        }
    }

    private void showObjectsList() {
        showInfo("Objects List - Feature coming soon");
    }

    /**
     * Without a controller nothing happens, but the radio the user clicked stays selected, because
     * updateMenuState also returns early in that case.
     */
    private void changeTimeframe(String timeframe) {
        if (chartController != null) {
            chartController.setTimeframe(timeframe);
            System.out.println("✅ Timeframe changed to: " + timeframe);
        }
    }

    private void saveTemplate() {
        // "MyTemplate" is prefilled in the text field. showAndWait blocks until the dialog closes.
        // Cancel gives an empty Optional and no message, while OK with a cleared field gives an
        // empty name that is still shown.
        TextInputDialog dialog = new TextInputDialog("MyTemplate");
        dialog.setTitle("Save Template");
        dialog.setHeaderText("Save current chart settings as template");
        dialog.setContentText("Template name:");

        dialog.showAndWait().ifPresent(name -> {
            showInfo("Template '" + name + "' saved successfully");
        });
    }

    private void loadTemplate() {
        showInfo("Load Template - Feature coming soon");
    }

    private void loadDefaultTemplate() {
        showInfo("Default template loaded");
    }

    private void refreshChart() {
        if (chartController != null) {
            chartController.refreshChart();
            System.out.println("✅ Chart refreshed");
        }
    }

    private void autoArrange() {
        showInfo("Auto Arrange - Feature coming soon");
    }

    private void toggleGrid() {
        if (chartController != null) {
            chartController.toggleGridVisibility();
        }
    }

    private void toggleVolumes() {
        if (chartController != null) {
            chartController.toggleVolumesVisibility();
        }
    }

    private void zoomIn() {
        if (chartController != null) {
            chartController.zoomIn();
        }
    }

    private void zoomOut() {
        if (chartController != null) {
            chartController.zoomOut();
        }
    }

    private void saveAsPicture() {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("Save Chart as Picture");
        fileChooser.getExtensionFilters().addAll(
                new javafx.stage.FileChooser.ExtensionFilter("PNG Files", "*.png"),
                new javafx.stage.FileChooser.ExtensionFilter("JPEG Files", "*.jpg"),
                new javafx.stage.FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // Passing null means the dialog has no owner window. A null return means the user
        // cancelled, and then nothing is written.
        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            try {
                // Captures the chart pane at its current on-screen size. With a null controller
                // this line throws a NullPointerException, which the catch below turns into an
                // error alert.
                javafx.scene.image.WritableImage image = ((javafx.scene.Node) chartController.getChartPane())
                        .snapshot(new javafx.scene.SnapshotParameters(), null);
                // A .jpg or .jpeg name is written as JPEG on an opaque white background; any other name as PNG.
                String fileName = file.getName().toLowerCase();
                // The extension alone decides the format, whichever filter was chosen. For example
                // "Chart.JPG" lowercases to "chart.jpg" and is written as JPEG, while "chart.png"
                // or a bare "chart" is written as PNG.
                boolean jpeg = fileName.endsWith(".jpg") || fileName.endsWith(".jpeg");
                // Converts to an AWT image for ImageIO; a snapshot converted this way normally
                // keeps an alpha channel.
                java.awt.image.BufferedImage buffered = SwingFXUtils.fromFXImage(image, null);
                if (jpeg) {
                    // ImageIO's JPEG writer does not take an alpha channel, so the pixels are
                    // redrawn onto a plain RGB image of the same width and height.
                    java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(
                            buffered.getWidth(), buffered.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D g = rgb.createGraphics();
                    // The background colour given to drawImage fills transparent pixels, so
                    // see-through areas come out white instead of black or undefined.
                    g.drawImage(buffered, 0, 0, java.awt.Color.WHITE, null);
                    g.dispose();
                    buffered = rgb;
                }
                // The format name follows the same jpeg flag, so the file content matches the
                // check made above.
                ImageIO.write(buffered, jpeg ? "jpg" : "png", file);
                showInfo("Chart saved successfully: " + file.getAbsolutePath());
            } catch (Exception e) {
                showError("Failed to save chart: " + e.getMessage());
            }
        }
    }

    private void printPreview() {
        showInfo("Print Preview - Feature coming soon");
    }

    private void print() {
        showInfo("Print - Feature coming soon");
    }

    private void showProperties() {
        if (chartController != null) {
            chartController.showProperties();
        }
    }

    // ========== STYLING ==========

    private void applyWhiteTheme() {
        // Sets the popup's own background, border and shadow; the items are styled separately
        // below, since this style is not applied to each item.
        contextMenu.setStyle(
                "-fx-background-color: white; " +
                        "-fx-border-color: black; " +
                        "-fx-border-width: 1px; " +
                        "-fx-padding: 2px; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 8, 0, 2, 2);"
        );

        // The first string goes to every normal item and submenu header, the second to separators,
        // which become thin grey lines.
        applyStylesToMenuItems(contextMenu.getItems(),
                "-fx-background-color: white; " +
                        "-fx-text-fill: black; " +
                        "-fx-font-family: 'Segoe UI'; " +
                        "-fx-font-size: 11px; " +
                        "-fx-padding: 5px 20px 5px 10px;",
                "-fx-background-color: #d0d0d0; -fx-padding: 1px 0;"
        );
    }

    /**
     * Walks the item tree recursively: a Menu gets the item style and then its children are
     * styled, so the Trading, Timeframes and Template submenus match the top level. It runs once,
     * at construction.
     */
    private void applyStylesToMenuItems(java.util.List<MenuItem> items, String menuStyle, String separatorStyle) {
        for (MenuItem item : items) {
            // Separators are checked first, so they get only the separator style.
            if (item instanceof SeparatorMenuItem) {
                item.setStyle(separatorStyle);
            } else if (item instanceof Menu) {
                item.setStyle(menuStyle);
                applyStylesToMenuItems(((Menu) item).getItems(), menuStyle, separatorStyle);
            } else {
                item.setStyle(menuStyle);
            }
        }
    }

    // ========== HELPER METHODS ==========

    private void showInfo(String message) {
        // runLater opens the alert after the current menu action has finished instead of inside
        // it. Every alert in this class goes through showInfo or showError.
        javafx.application.Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
            alert.setTitle("Information");
            alert.setHeaderText(null);
            alert.setContentText(message);
            // showAndWait blocks this deferred task until the user closes the alert.
            alert.showAndWait();
        });
    }

    private void showError(String message) {
        // Same pattern as showInfo, but with an error icon and title.
        javafx.application.Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    // ========== PUBLIC API ==========

    public void show(Node node, double x, double y) {
        // Syncs the marks before showing, so grid, volumes and timeframe reflect the controller
        // even if they were changed outside this menu.
        updateMenuState();
        contextMenu.show(node, x, y);
    }

    /**
     * With a null controller the marks are left as they are. A null timeframe string throws in the
     * switch.
     */
    private void updateMenuState() {
        // Returns before any mark is touched, so the grid, volumes and timeframe marks stay as
        // they were.
        if (chartController == null) return;
        // These overwrite whatever the CheckMenuItems toggled on their own, so the controller is
        // the source of truth.
        gridItem.setSelected(chartController.isGridVisible());
        volumesItem.setSelected(chartController.isVolumesVisible());

        String currentTF = chartController.getCurrentTimeframe();
        // A value matching no case, for example "H2", selects nothing, so the last selected radio
        // stays marked.
        switch (currentTF) {
            case "M1": m1Item.setSelected(true); break;
            case "M5": m5Item.setSelected(true); break;
            case "M15": m15Item.setSelected(true); break;
            case "M30": m30Item.setSelected(true); break;
            case "H1": h1Item.setSelected(true); break;
            case "H4": h4Item.setSelected(true); break;
            case "D1": d1Item.setSelected(true); break;
            case "W1": w1Item.setSelected(true); break;
            case "MN": mnItem.setSelected(true); break;
        }
    }

    /**
     * Returns the live menu, not a copy, so changes made through it affect this instance.
     */
    public ContextMenu getContextMenu() {
        return contextMenu;
    }
}
