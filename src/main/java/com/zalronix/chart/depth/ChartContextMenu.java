/*
 * Builds and runs the right-click menu of a chart area. The constructor calls buildMenu, whose
 * create methods fill the item fields, then adds the items in groups split by separators.
 * applyMenuStyles then styles every item, including those inside submenus. Each item's action runs
 * a private handler, which either forwards to the ChartAreaController (timeframe, grid, volumes,
 * zoom, templates, indicators, properties) or shows an information alert. show() first copies the
 * controller's grid, volume and timeframe state into the check and radio items, then opens the
 * popup at screen coordinates.
 */
package com.zalronix.chart.depth;

import com.zalronix.chart.controller.ChartAreaController;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;

/**
 * Professional Context Menu for Chart Area
 * White Theme with Auto-Hide
 */
public class ChartContextMenu {

    /**
     * Target of every forwarding handler; most handlers return early when it is null, so the menu
     * can still open without a chart behind it.
     */
    private final ChartAreaController chartArea;
    /**
     * The single popup that holds every item; it is built once in the constructor and reused on
     * every show call.
     */
    private final ContextMenu contextMenu;

    // Trading items
    private MenuItem sellLimitItem;
    private MenuItem buyLimitItem;
    private MenuItem sellStopItem;
    private MenuItem buyStopItem;
    private Menu tradingMenu;

    // Order management items
    private MenuItem depthOfMarketItem;
    private MenuItem oneClickTradingItem;
    /**
     * Only toggleOneClickTrading flips this flag, and its only use is in the message that handler
     * shows; it starts false, so the first click reports "enabled".
     */
    private boolean oneClickTradingEnabled = false;

    // List items
    private MenuItem indicatorsListItem;
    private MenuItem objectsListItem;

    // Timeframe items
    private Menu timeframesMenu;
    /**
     * Shared by all nine timeframe radio items, so selecting one, by click or in syncMenuState,
     * clears the one selected before.
     */
    private ToggleGroup timeframeGroup;
    private RadioMenuItem m1Item, m5Item, m15Item, m30Item;
    private RadioMenuItem h1Item, h4Item;
    private RadioMenuItem d1Item, w1Item, mnItem;

    // Template items
    private Menu templateMenu;
    private MenuItem saveTemplateItem;
    private MenuItem loadTemplateItem;
    private MenuItem defaultTemplateItem;

    // View items
    private MenuItem refreshItem;
    private MenuItem autoArrangeItem;
    /**
     * The selected state of this item and volumesItem is overwritten from the controller in
     * syncMenuState before each show, so the check mark follows the chart even if the chart
     * changed elsewhere.
     */
    private CheckMenuItem gridItem;
    private CheckMenuItem volumesItem;

    // Zoom items
    private MenuItem zoomInItem;
    private MenuItem zoomOutItem;

    // Export items
    private MenuItem saveAsPictureItem;
    private MenuItem printPreviewItem;
    private MenuItem printItem;

    // Properties
    private MenuItem propertiesItem;

    /**
     * Constructor
     */
    public ChartContextMenu(ChartAreaController chartArea) {
        this.chartArea = chartArea;
        this.contextMenu = new ContextMenu();
        // Auto-hide closes the popup when the user clicks outside it or presses Escape.
        this.contextMenu.setAutoHide(true); // ✅ Otomatik gizlenme
        // With false, the click that dismisses the menu is not swallowed and still reaches the
        // node beneath it, such as the chart.
        this.contextMenu.setConsumeAutoHidingEvents(false);

        // This order is required: applyMenuStyles walks contextMenu.getItems(), so items added
        // after it would keep the default style.
        buildMenu();
        applyMenuStyles();

        System.out.println("✅ Professional Context Menu initialized (White Theme + Auto-Hide)");
    }

    /**
     * Build menu structure
     */
    private void buildMenu() {
        // Trading
        createTradingItems();
        // Each create method assigns the fields that the next add reads, so a create call must
        // come before its add or a null item would be added.
        contextMenu.getItems().add(tradingMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Order Management
        createOrderItems();
        contextMenu.getItems().addAll(depthOfMarketItem, oneClickTradingItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Lists
        createListItems();
        contextMenu.getItems().addAll(indicatorsListItem, objectsListItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Timeframes
        createTimeframeItems();
        contextMenu.getItems().add(timeframesMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Templates
        createTemplateItems();
        contextMenu.getItems().add(templateMenu);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // View
        createViewItems();
        contextMenu.getItems().addAll(refreshItem, autoArrangeItem, gridItem, volumesItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Zoom
        createZoomItems();
        contextMenu.getItems().addAll(zoomInItem, zoomOutItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Export
        createExportItems();
        contextMenu.getItems().addAll(saveAsPictureItem, printPreviewItem, printItem);
        contextMenu.getItems().add(new SeparatorMenuItem());

        // Properties
        createPropertiesItem();
        contextMenu.getItems().add(propertiesItem);
    }

    /**
     * Create trading items
     */
    private void createTradingItems() {
        tradingMenu = new Menu("Trading");

        sellLimitItem = new MenuItem("Sell Limit");
        sellLimitItem.setOnAction(e -> placeSellLimitOrder());

        buyLimitItem = new MenuItem("Buy Limit");
        buyLimitItem.setOnAction(e -> placeBuyLimitOrder());

        sellStopItem = new MenuItem("Sell Stop");
        sellStopItem.setOnAction(e -> placeSellStopOrder());

        buyStopItem = new MenuItem("Buy Stop");
        buyStopItem.setOnAction(e -> placeBuyStopOrder());

        tradingMenu.getItems().addAll(sellLimitItem, buyLimitItem, sellStopItem, buyStopItem);
    }

    /**
     * Create order management items
     */
    private void createOrderItems() {
        depthOfMarketItem = new MenuItem("Depth of Market");
        depthOfMarketItem.setOnAction(e -> showDepthOfMarket());

        oneClickTradingItem = new MenuItem("One Click Trading");
        oneClickTradingItem.setOnAction(e -> toggleOneClickTrading());
    }

    /**
     * Create list items
     */
    private void createListItems() {
        indicatorsListItem = new MenuItem("Indicators List...");
        // The accelerator appears beside the item text; the same action runs whether the item is
        // clicked or triggered by its key.
        indicatorsListItem.setAccelerator(new KeyCodeCombination(KeyCode.I,
                KeyCombination.CONTROL_DOWN));
        indicatorsListItem.setOnAction(e -> showIndicatorsList());

        objectsListItem = new MenuItem("Objects List...");
        objectsListItem.setAccelerator(new KeyCodeCombination(KeyCode.O,
                KeyCombination.CONTROL_DOWN));
        objectsListItem.setOnAction(e -> showObjectsList());
    }

    /**
     * Create timeframe items
     */
    private void createTimeframeItems() {
        timeframesMenu = new Menu("Timeframes");
        timeframeGroup = new ToggleGroup();

        m1Item = new RadioMenuItem("M1");
        m1Item.setToggleGroup(timeframeGroup);
        // The label is passed unchanged as the timeframe code, and syncMenuState matches the same
        // nine strings, so a new timeframe needs a new case there as well.
        m1Item.setOnAction(e -> changeTimeframe("M1"));

        m5Item = new RadioMenuItem("M5");
        m5Item.setToggleGroup(timeframeGroup);
        m5Item.setOnAction(e -> changeTimeframe("M5"));

        m15Item = new RadioMenuItem("M15");
        m15Item.setToggleGroup(timeframeGroup);
        m15Item.setOnAction(e -> changeTimeframe("M15"));

        m30Item = new RadioMenuItem("M30");
        m30Item.setToggleGroup(timeframeGroup);
        m30Item.setOnAction(e -> changeTimeframe("M30"));

        h1Item = new RadioMenuItem("H1");
        h1Item.setToggleGroup(timeframeGroup);
        h1Item.setOnAction(e -> changeTimeframe("H1"));

        h4Item = new RadioMenuItem("H4");
        h4Item.setToggleGroup(timeframeGroup);
        h4Item.setOnAction(e -> changeTimeframe("H4"));

        d1Item = new RadioMenuItem("D1");
        d1Item.setToggleGroup(timeframeGroup);
        d1Item.setOnAction(e -> changeTimeframe("D1"));

        w1Item = new RadioMenuItem("W1");
        w1Item.setToggleGroup(timeframeGroup);
        w1Item.setOnAction(e -> changeTimeframe("W1"));

        mnItem = new RadioMenuItem("MN");
        mnItem.setToggleGroup(timeframeGroup);
        mnItem.setOnAction(e -> changeTimeframe("MN"));

        // Separators split the minute, hour and day-or-longer groups; they are not toggles, so the
        // ToggleGroup is unaffected.
        timeframesMenu.getItems().addAll(
                m1Item, m5Item, m15Item, m30Item,
                new SeparatorMenuItem(),
                h1Item, h4Item,
                new SeparatorMenuItem(),
                d1Item, w1Item, mnItem
        );
    }

    /**
     * Create template items
     */
    private void createTemplateItems() {
        templateMenu = new Menu("Template");

        saveTemplateItem = new MenuItem("Save Template...");
        saveTemplateItem.setOnAction(e -> saveTemplate());

        loadTemplateItem = new MenuItem("Load Template...");
        loadTemplateItem.setOnAction(e -> loadTemplate());

        defaultTemplateItem = new MenuItem("Default Template");
        defaultTemplateItem.setOnAction(e -> loadDefaultTemplate());

        // The separator sets the default template apart from the two actions that open dialogs.
        templateMenu.getItems().addAll(
                saveTemplateItem,
                loadTemplateItem,
                new SeparatorMenuItem(),
                defaultTemplateItem
        );
    }

    /**
     * Create view items
     */
    private void createViewItems() {
        refreshItem = new MenuItem("Refresh");
        refreshItem.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        refreshItem.setOnAction(e -> refreshChart());

        autoArrangeItem = new MenuItem("Auto Arrange");
        autoArrangeItem.setOnAction(e -> autoArrange());

        gridItem = new CheckMenuItem("Grid");
        gridItem.setAccelerator(new KeyCodeCombination(KeyCode.G,
                KeyCombination.CONTROL_DOWN));
        // A CheckMenuItem flips its own check mark before onAction runs, so the handler only has
        // to flip the controller; the two stay in step because syncMenuState aligned them when the
        // menu opened.
        gridItem.setOnAction(e -> toggleGrid());

        volumesItem = new CheckMenuItem("Volumes");
        volumesItem.setAccelerator(new KeyCodeCombination(KeyCode.V,
                KeyCombination.CONTROL_DOWN));
        volumesItem.setOnAction(e -> toggleVolumes());
    }

    /**
     * Create zoom items
     */
    private void createZoomItems() {
        zoomInItem = new MenuItem("Zoom In");
        // Plus and minus are set without modifiers, so the key alone triggers zoom.
        zoomInItem.setAccelerator(new KeyCodeCombination(KeyCode.PLUS));
        zoomInItem.setOnAction(e -> zoomIn());

        zoomOutItem = new MenuItem("Zoom Out");
        zoomOutItem.setAccelerator(new KeyCodeCombination(KeyCode.MINUS));
        zoomOutItem.setOnAction(e -> zoomOut());
    }

    /**
     * Create export items
     */
    private void createExportItems() {
        saveAsPictureItem = new MenuItem("Save as Picture...");
        saveAsPictureItem.setOnAction(e -> saveChartAsPicture());

        printPreviewItem = new MenuItem("Print Preview");
        printPreviewItem.setOnAction(e -> printPreview());

        printItem = new MenuItem("Print...");
        printItem.setAccelerator(new KeyCodeCombination(KeyCode.P,
                KeyCombination.CONTROL_DOWN));
        printItem.setOnAction(e -> print());
    }

    /**
     * Create properties item
     */
    private void createPropertiesItem() {
        propertiesItem = new MenuItem("Properties...");
        propertiesItem.setAccelerator(new KeyCodeCombination(KeyCode.F8));
        propertiesItem.setOnAction(e -> showProperties());
    }

    // ================== ACTION METHODS ==================

    private void placeSellLimitOrder() {
        showInfo("Sell Limit order placement - Feature coming soon");
    }

    private void placeBuyLimitOrder() {
        showInfo("Buy Limit order placement - Feature coming soon");
    }

    private void placeSellStopOrder() {
        showInfo("Sell Stop order placement - Feature coming soon");
    }

    private void placeBuyStopOrder() {
        showInfo("Buy Stop order placement - Feature coming soon");
    }

    private void showDepthOfMarket() {
        showInfo("Depth of Market - Feature coming soon");
    }

    private void toggleOneClickTrading() {
        // Flips the flag and reports its new value; for example, a second click after "enabled"
        // shows "disabled".
        oneClickTradingEnabled = !oneClickTradingEnabled;
        showInfo("One Click Trading " + (oneClickTradingEnabled ? "enabled" : "disabled"));
    }

    private void showIndicatorsList() {
        // Opens the controller's indicators dialog; with no controller, the click does nothing and
        // shows no alert.
        if (chartArea != null) {
            chartArea.showIndicatorsDialog();
        }
    }

    private void showObjectsList() {
        showInfo("Objects List - Feature coming soon");
    }

    private void changeTimeframe(String timeframe) {
        if (chartArea != null) {
            // The controller receives the raw label string, such as "H4"; the log line prints only
            // when a controller exists.
            chartArea.setTimeframe(timeframe);
            System.out.println("✅ Timeframe changed to: " + timeframe);
        }
    }

    private void saveTemplate() {
        if (chartArea == null) {
            return;
        }
        // "MyTemplate" is the prefilled name; Cancel returns an empty Optional, so nothing is
        // saved and no message appears.
        TextInputDialog dialog = new TextInputDialog("MyTemplate");
        dialog.setTitle("Save Template");
        dialog.setHeaderText("Save current chart settings as template");
        dialog.setContentText("Template name:");

        dialog.showAndWait().ifPresent(name -> {
            com.zalronix.chart.template.ChartTemplateManager templates = chartArea.getTemplateManager();
            // A template is built from the chart's current settings under the typed name and then
            // handed to the manager to persist; the name is passed on exactly as typed.
            templates.saveTemplate(templates.createTemplateFromCurrentChart(name));
            showInfo("Template '" + name + "' saved successfully");
        });
    }

    private void loadTemplate() {
        if (chartArea == null) {
            return;
        }
        // Gathers the display names of every stored template so the choice dialog can list them.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.zalronix.model.ChartTemplate t : chartArea.getTemplateManager().getAllTemplates()) {
            names.add(t.getTemplateName());
        }
        // With no stored templates, the method returns without a dialog or any message.
        if (names.isEmpty()) return;
        // The first name is preselected, so pressing OK at once loads the first template the
        // manager returned.
        javafx.scene.control.ChoiceDialog<String> dialog = new javafx.scene.control.ChoiceDialog<>(names.get(0), names);
        dialog.setTitle("Load Template");
        dialog.setHeaderText(null);
        dialog.setContentText("Template:");
        // The chosen name is looked up again through the manager and the result is applied to the
        // chart; Cancel applies nothing.
        dialog.showAndWait().ifPresent(name -> chartArea.applyTemplate(chartArea.getTemplateManager().loadTemplate(name)));
    }

    private void loadDefaultTemplate() {
        if (chartArea == null) {
            return;
        }
        // Unlike loadTemplate, this applies the manager's default template at once, with no
        // dialog, and then confirms with an alert.
        chartArea.applyTemplate(chartArea.getTemplateManager().getDefaultTemplate());
        showInfo("Default template loaded");
    }

    private void refreshChart() {
        if (chartArea != null) {
            // Redraws through the controller; the console line marks the request, not a finished
            // redraw.
            chartArea.refreshChart();
            System.out.println("✅ Chart refreshed");
        }
    }

    private void autoArrange() {
        showInfo("Auto Arrange - Feature coming soon");
    }

    private void toggleGrid() {
        if (chartArea != null) {
            // Flips the controller's grid state; the check mark was already flipped by the
            // CheckMenuItem itself.
            chartArea.toggleGridVisibility();
        }
    }

    private void toggleVolumes() {
        if (chartArea != null) {
            chartArea.toggleVolumesVisibility();
        }
    }

    private void zoomIn() {
        if (chartArea != null) {
            // How much each call zooms is left to the controller.
            chartArea.zoomIn();
        }
    }

    private void zoomOut() {
        if (chartArea != null) {
            chartArea.zoomOut();
        }
    }

    private void saveChartAsPicture() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Chart as Picture");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PNG Files", "*.png"),
                new FileChooser.ExtensionFilter("JPEG Files", "*.jpg"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        // With a null owner, the dialog is not tied to any window; it returns null on cancel,
        // which skips the whole save.
        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            try {
                // Chart snapshot al
                javafx.scene.SnapshotParameters params = new javafx.scene.SnapshotParameters();
                // Renders the chart pane at its current on-screen size with default snapshot
                // parameters; passing null makes JavaFX allocate a new image of that size.
                javafx.scene.image.WritableImage image = ((javafx.scene.Node) chartArea.getChartPane())
                        .snapshot(params, null);

                // AWT BufferedImage'a çevir
                java.awt.image.BufferedImage bufferedImage = javafx.embed.swing.SwingFXUtils.fromFXImage(image, null);

                String lowerName = file.getName().toLowerCase();
                // The format comes from the file name, not from the chosen filter; for example,
                // "Chart.JPEG" lowercases to "chart.jpeg" and is written as JPEG, while a name
                // with no extension is written as PNG under that name.
                boolean jpeg = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg");
                if (jpeg) {
                    // ImageIO's JPEG writer does not accept images with an alpha channel, so the
                    // image is copied onto an opaque RGB image of the same size.
                    java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(bufferedImage.getWidth(),
                            bufferedImage.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D g = rgb.createGraphics();
                    // The white background colour fills transparent pixels; a fully transparent
                    // pixel becomes pure white in the JPEG.
                    g.drawImage(bufferedImage, 0, 0, java.awt.Color.WHITE, null);
                    g.dispose();
                    bufferedImage = rgb;
                }

                // Dosyaya kaydet
                javax.imageio.ImageIO.write(bufferedImage, jpeg ? "jpg" : "png", file);

                // The absolute path is shown so the user can see where the file went when no
                // extension or folder was typed.
                showInfo("Chart saved successfully: " + file.getAbsolutePath());
            } catch (Exception e) {
                // Any exception, from the snapshot, the conversion or the file write, is reported
                // in an error alert; a null exception message shows up as the text "null".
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
        if (chartArea != null) {
            chartArea.showProperties();
        }
    }

    // ================== HELPER METHODS ==================

    private void applyMenuStyles() {
        // White Theme with Black Text ve Border
        String menuBackground = "-fx-background-color: white; "
                + "-fx-border-color: black; "
                + "-fx-border-width: 1px; "
                + "-fx-padding: 2px; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 8, 0, 2, 2);";

        // The background, black border and drop shadow apply to the popup container; each item
        // gets its own style below.
        contextMenu.setStyle(menuBackground);

        String itemStyle = "-fx-background-color: white; "
                + "-fx-text-fill: black; "
                + "-fx-font-family: 'Segoe UI'; "
                + "-fx-font-size: 11px; "
                + "-fx-padding: 5px 20px 5px 10px;";

        // Separators get a grey fill and thin vertical padding so they look like a one-pixel rule.
        String separatorStyle = "-fx-background-color: #d0d0d0; -fx-padding: 1px 0;";

        // Starts the recursive pass at the top-level items; submenu contents are reached through
        // applyStyle.
        applyStyle(contextMenu.getItems(), itemStyle, separatorStyle);
    }

    /**
     * Walks the tree depth first: separators get the separator style, a Menu is styled and then
     * its children are visited, and any other item gets the item style, so the Trading, Timeframes
     * and Template entries match the top level.
     */
    private void applyStyle(List<MenuItem> items, String itemStyle, String separatorStyle) {
        for (MenuItem item : items) {
            if (item instanceof SeparatorMenuItem) {
                item.setStyle(separatorStyle);
            } else if (item instanceof Menu) {
                item.setStyle(itemStyle);
                applyStyle(((Menu) item).getItems(), itemStyle, separatorStyle);
            } else {
                item.setStyle(itemStyle);
            }
        }
    }

    private void showInfo(String message) {
        // runLater queues the alert on the JavaFX thread after the current event returns, so the
        // menu action finishes before the modal showAndWait blocks.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Information");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    private void showError(String message) {
        // This is the same deferred modal alert as showInfo, but of the ERROR type.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    // ================== PUBLIC METHODS ==================

    public void show(javafx.scene.Node owner, double screenX, double screenY) {
        // Update check states before showing
        syncMenuState();
        // The owner node anchors the popup, while screenX and screenY are screen coordinates, not
        // coordinates local to the node.
        contextMenu.show(owner, screenX, screenY);
    }

    /**
     * ✅ Menü state'ini senkronize et
     */
    private void syncMenuState() {
        // With no controller, the check and radio items keep whatever state they had from earlier
        // clicks.
        if (chartArea == null) {
            return;
        }
        // Grid state
        gridItem.setSelected(chartArea.isGridVisible());

        // Volumes state
        volumesItem.setSelected(chartArea.isVolumesVisible());

        // Timeframe state - Mevcut timeframe'i işaretle
        String currentTf = chartArea.getCurrentTimeframe();
        // A code that matches none of the nine cases selects nothing new, so the last selected
        // radio item stays marked.
        switch (currentTf) {
            case "M1":
                m1Item.setSelected(true);
                break;
            case "M5":
                m5Item.setSelected(true);
                break;
            case "M15":
                m15Item.setSelected(true);
                break;
            case "M30":
                m30Item.setSelected(true);
                break;
            case "H1":
                h1Item.setSelected(true);
                break;
            case "H4":
                h4Item.setSelected(true);
                break;
            case "D1":
                d1Item.setSelected(true);
                break;
            case "W1":
                w1Item.setSelected(true);
                break;
            case "MN":
                mnItem.setSelected(true);
                break;
        }
    }

    /**
     * Gives callers the underlying popup, for example to hide it or to inspect its state.
     */
    public ContextMenu getContextMenu() {
        return contextMenu;
    }
}
