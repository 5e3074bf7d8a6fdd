/*
 * A JavaFX controller for a market-watch panel. It keeps a table of watched symbols, and a folder
 * tree paired with a checkable symbol list for adding or removing symbols folder by folder. It
 * also has a context menu that toggles columns and grid lines, and a tick chart tab. The folder
 * handlers share a one-element FolderInfo array that onFolderSelected fills and the add and remove
 * handlers read, so whole-folder actions depend on a folder having been selected first. The static
 * helpers are dialog callbacks: hover style swaps, dragging from a press offset, centering on the
 * primary screen, and results passed back through one-element arrays.
 */
package com.zalronix.controller;
import com.zalronix.chart.connection.SymbolDataManager;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MarketWatchAreaController implements Initializable {

    @FXML private TabPane marketWatchTabPane;
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;
    @FXML private ComboBox<String> tickSymbolComboBox;

    /**
     * Backing list of the table rows; onHideSymbol and onHideAllSymbols change it directly, and
     * only onHideAllSymbols checks it for null.
     */
    private ObservableList<MarketWatchItem> marketData;
    /**
     * Fetched once when the controller is constructed and used for folder lookups and symbol
     * visibility.
     */
    private final SymbolDataManager symbolDataService = SymbolDataManager.getInstance();
    /**
     * The bid and ask series are both cleared whenever onShowTicks switches the tick symbol, so
     * prices of the old symbol are not mixed with the new one.
     */
    private final List<Double> tickBidSeries = new ArrayList<>();
    private final List<Double> tickAskSeries = new ArrayList<>();
    /**
     * Symbol the tick chart uses until onShowTicks replaces it with the selected table row.
     */
    private String tickChartSymbol = "EURUSD";
    /**
     * May be null; onOpenChart and onOpenOrder do nothing while it is unset.
     */
    private MainController mainController;

    /**
     * Check items that mirror column visibility; onContextMenuShowing resynchronises them each
     * time the menu opens.
     */
    private CheckMenuItem spreadCheckItem;
    private CheckMenuItem highLowCheckItem;
    private CheckMenuItem timeCheckItem;
    private CheckMenuItem gridCheckItem;

    /**
     * Row model for the folder symbol list. The selected flag is plain mutable state that is
     * changed by the cell checkbox and by the folder handlers, and the ListView does not observe
     * it, so code that changes it calls refresh.
     */
    private static class SymbolCheckItem {
        private final String symbol;
        private final String name;
        private boolean selected;

        public SymbolCheckItem(String symbol, String name, boolean selected) {
            this.symbol = symbol;
            this.name = name;
            this.selected = selected;
        }

        public String getSymbol() { return symbol; }
        public String getName() { return name; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
    }

    /**
     * Two modes. If every list item is checked and a folder is active, every symbol of that folder
     * is removed, and each item is unchecked. Otherwise only items that are checked and currently
     * watched are removed. For example, with 3 items and 2 checked, the second branch runs. An
     * empty list also counts as all checked, because allMatch is true on an empty stream.
     */
    private void onRemoveFolderSymbols(ListView<SymbolCheckItem> symbolList, FolderInfo[] activeFolderData, ActionEvent e) {
        if (symbolList.getItems().stream().allMatch(SymbolCheckItem::isSelected) && activeFolderData[0] != null) {
            for (SymbolInfo row : activeFolderData[0].getSymbols()) {
                removeSymbolFromMarketWatchDirect(row.getSymbol());
            }
            // Unchecks everything so the list shows that none of the folder's symbols remain
            // watched.
            for (SymbolCheckItem item : symbolList.getItems()) {
                item.setSelected(false);
            }
            symbolList.refresh();
            System.out.println("✅ Removed entire folder: " + activeFolderData[0].getFolderName());
        } else {
            // Only items actually removed are unchecked, so an item that was checked but not
            // watched stays checked.
            for (SymbolCheckItem item : symbolList.getItems()) {
                if (item.isSelected() && isSymbolInMarketWatch(item.getSymbol())) {
                    removeSymbolFromMarketWatchDirect(item.getSymbol());
                    item.setSelected(false);
                }
            }
            symbolList.refresh();
        }
        marketWatchTable.refresh();
    }
    
    /**
     * Two modes. If any item is checked, those not already watched are added. If nothing is
     * checked and a folder is active, every folder symbol is passed to
     * addSymbolToMarketWatchDirect without the isSymbolInMarketWatch test, and every item is then
     * checked. With no checks and no active folder, only the table refresh runs.
     */
    private void onAddFolderSymbols(ListView<SymbolCheckItem> symbolList, FolderInfo[] activeFolderData, ActionEvent event) {
        if (symbolList.getItems().stream().anyMatch(SymbolCheckItem::isSelected)) {
            for (SymbolCheckItem item : symbolList.getItems()) {
                if (item.isSelected() && !isSymbolInMarketWatch(item.getSymbol())) {
                    addSymbolToMarketWatchDirect(item.getSymbol());
                }
            }
        } else if (activeFolderData[0] != null) {
            for (SymbolInfo row : activeFolderData[0].getSymbols()) {
                addSymbolToMarketWatchDirect(row.getSymbol());
            }
            for (SymbolCheckItem item : symbolList.getItems()) {
                item.setSelected(true);
            }
            symbolList.refresh();
            System.out.println("✅ Added entire folder: " + activeFolderData[0].getFolderName());
        }
        marketWatchTable.refresh();
    }
    
    /**
     * Tree selection listener: it maps the selected label to a folder code, looks the folder up in
     * the service, and rebuilds the checkable list from that folder's symbols.
     */
    private void onFolderSelected(ListView<SymbolCheckItem> symbolList, FolderInfo[] activeFolderData,
            Map<String, String> folderCodeByLabel, ObservableValue<? extends TreeItem<String>> obs,
            TreeItem<String> oldVal, TreeItem<String> newVal) {
        if (newVal == null) return;
        symbolList.getItems().clear();
        
        // Cleared before the lookup so that a label with no mapped code, or an unknown code,
        // leaves no stale folder for the add and remove handlers.
        activeFolderData[0] = null;
        FolderInfo matchedFolder = null;
        String selectedFolderLabel = newVal.getValue();
        String mappedFolderCode = folderCodeByLabel.get(selectedFolderLabel);
        if (mappedFolderCode != null) {
            matchedFolder = symbolDataService.getFolderByCode(mappedFolderCode);
        }
        
        if (matchedFolder != null) {
            activeFolderData[0] = matchedFolder;
            for (SymbolInfo row : matchedFolder.getSymbols()) {
                // Items start checked when already watched. If a folder is fully watched, every
                // item starts checked and Remove takes its whole-folder branch.
                boolean alreadyInWatch = isSymbolInMarketWatch(row.getSymbol());
                SymbolCheckItem check = new SymbolCheckItem(
                    row.getSymbol(), 
                    row.getName() != null ? row.getName() : row.getSymbol(), 
                    alreadyInWatch
                );
                symbolList.getItems().add(check);
            }
        }
    }
    
    /**
     * Each cell owns one CheckBox that is reused as the cell is recycled across items.
     */
    private ListCell<SymbolCheckItem> createSymbolCell(ListView<SymbolCheckItem> lv) {
        return new ListCell<>() {
            private final CheckBox checkBox = new CheckBox();
            
            @Override
            protected void updateItem(SymbolCheckItem item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or recycled cells drop the graphic so a stale checkbox is not shown.
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    checkBox.setSelected(item.isSelected());
                    checkBox.setText(item.getSymbol() + " - " + item.getName());
                    // The handler is replaced on every update so that a toggle writes into the
                    // item the cell currently shows, not one it showed before.
                    checkBox.setOnAction(e -> item.setSelected(checkBox.isSelected()));
                    setGraphic(checkBox);
                }
            }
        };
    }

    // Build a custom tree cell with readable folder icons.
    private TreeCell<String> createFolderCell(TreeView<String> tv) {
        // The tree's root item has no parent and gets the open-folder icon; every other item gets
        // the closed-folder icon.
        return new TreeCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label iconLabel = new Label("📁");
                    iconLabel.setStyle("-fx-text-fill: #DAA520; -fx-font-size: 14px;");
                    if (getTreeItem() != null && getTreeItem().getParent() == null) {
                        iconLabel.setText("📂");
                    }
                    setGraphic(iconLabel);
                    // Emoji prefixes are stripped from the label text so the icon is not shown
                    // twice next to the graphic.
                    setText(item.replace("📁 ", "").replace("📂 ", ""));
                }
            }
        };
    }

    // Context menu handlers.
    private void onContextMenuShowing(WindowEvent e) {
        // A null column reads as unchecked. The high/low item follows only the high column's
        // visibility.
        spreadCheckItem.setSelected(spreadColumn != null && spreadColumn.isVisible());
        highLowCheckItem.setSelected(highColumn != null && highColumn.isVisible());
        timeCheckItem.setSelected(timeColumn != null && timeColumn.isVisible());
    }

    private void onMoveDown(ActionEvent e) { moveSymbolDown(); }
    private void onMoveUp(ActionEvent e) { moveSymbolUp(); }

    /**
     * Checked means an empty inline style, which clears it; unchecked sets grid lines invisible.
     * Either way the whole inline style of the table is replaced.
     */
    private void onGridToggle(ActionEvent e) {
        boolean selected = gridCheckItem.isSelected();
        String style = selected ? 
            "" : "-fx-grid-lines-visible: false;";
        marketWatchTable.setStyle(style);
    }

    /**
     * With no time column nothing happens, not even the save. The high/low toggle, by contrast,
     * always arranges and saves.
     */
    private void onTimeToggle(ActionEvent e) {
        if (timeColumn != null) {
            timeColumn.setVisible(timeCheckItem.isSelected());
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }
    
    private void onHighLowToggle(ActionEvent e) {
        if (highColumn != null) {
            highColumn.setVisible(highLowCheckItem.isSelected());
        }
        if (lowColumn != null) {
            lowColumn.setVisible(highLowCheckItem.isSelected());
        }
        handleAutoArrangeColumns();
        saveMarketWatchState();
    }
    
    private void onSpreadToggle(ActionEvent e) {
        if (spreadColumn != null) {
            spreadColumn.setVisible(spreadCheckItem.isSelected());
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }
    
    private void onPopupPricesToggle(ActionEvent e) { 
        togglePopupPrices(); 
    }
    
    private void onSpecificationAction(ActionEvent e) { 
        // The selected row drives this handler. With no selection nothing happens, as in the
        // depth, ticks, chart and order handlers.
        MarketWatchItem symbol = marketWatchTable.getSelectionModel().getSelectedItem(); 
        if (symbol != null) {
            showSymbolSpecification(symbol.getSymbol()); 
        }
    }
    
    /**
     * Marks the symbol not visible in the service, then removes every table row whose symbol
     * matches, so duplicates go too.
     */
    private void onHideSymbol(ActionEvent e) {
        MarketWatchItem symbol = marketWatchTable.getSelectionModel().getSelectedItem();
        if (symbol != null) {
            String symbolName = symbol.getSymbol();
            symbolDataService.setSymbolVisible(symbolName, false);
            marketData.removeIf(item -> item.getSymbol().equals(symbolName));
            marketWatchTable.refresh();
            System.out.println("🙈 Hidden symbol: " + symbolName);
        }
    }
    
    /**
     * Clears only the table list; unlike onHideSymbol, it makes no setSymbolVisible call on the
     * service.
     */
    private void onHideAllSymbols(ActionEvent e) {
        if (marketData != null) {
            marketData.clear();
            marketWatchTable.refresh();
            System.out.println("🙈 Hidden all symbols");
        }
    }
    
    private void onShowAllSymbols(ActionEvent e) {
        loadAllSymbols();
        System.out.println("👁️ Showing all symbols");
    }
    
    private void onSymbolsDialog(ActionEvent e) { 
        showSymbolsDialog(); 
    }
    
    private void onDepthOfMarket(ActionEvent e) {
        MarketWatchItem symbol = marketWatchTable.getSelectionModel().getSelectedItem();
        if (symbol != null) {
            showDepthOfMarket(symbol.getSymbol());
        }
    }

    /**
     * Switches to the tab whose text is exactly "Ticks", if one exists. The combo box is refreshed
     * first; then the value change, symbol switch and series reset run in a later FX event via
     * runLater.
     */
    private void onShowTicks(ActionEvent e) {
        MarketWatchItem symbol = marketWatchTable.getSelectionModel().getSelectedItem();
        if (symbol != null) {
            if (marketWatchTabPane != null) {
                for (Tab tab : marketWatchTabPane.getTabs()) {
                    if ("Ticks".equals(tab.getText())) {
                        marketWatchTabPane.getSelectionModel().select(tab);
                        break;
                    }
                }
            }
            if (tickSymbolComboBox != null) {
                refreshTickChartSymbols();
                Platform.runLater(() -> {
                    tickSymbolComboBox.setValue(symbol.getSymbol());
                    tickChartSymbol = symbol.getSymbol();
                    // Both series are emptied before updateTickChartPrices so the chart restarts
                    // from the new symbol's prices only.
                    tickBidSeries.clear();
                    tickAskSeries.clear();
                    updateTickChartPrices();
                });
            }
        }
    }
    
    private void onOpenChart(ActionEvent e) {
        MarketWatchItem symbol = marketWatchTable.getSelectionModel().getSelectedItem();
        if (symbol != null && mainController != null) {
            // Any exception from opening the chart is caught and printed to stderr, so it does not
            // propagate out of the menu action.
            try {
                mainController.openNewChartWithSymbol(symbol.getSymbol());
                System.out.println("📊 Opening chart for: " + symbol.getSymbol());
            } catch (Exception ex) {
                System.err.println("❌ Error opening chart: " + ex.getMessage());
            }
        }
    }

    private void onOpenOrder(ActionEvent e) {
        MarketWatchItem symbol = marketWatchTable.getSelectionModel().getSelectedItem();
        if (symbol != null && mainController != null) {
            try {
                mainController.openNewOrderDialogWithSymbol(symbol.getSymbol());
            } catch (Exception ex) {
                System.err.println("❌ Error opening new order: " + ex.getMessage());
            }
        }
    }

    /**
     * Hover pair for the specification dialog's blue button: entering sets a lighter gradient, and
     * exiting restores the darker one with otherwise identical styling.
     */
    private static void specBlueExited(Button b, MouseEvent e) { b.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 13px; -fx-background-radius: 3; -fx-cursor: hand;"); }
    private static void specBlueEntered(Button b, MouseEvent e) { b.setStyle("-fx-background-color: linear-gradient(to bottom, #6A9AD0, #4A7AAF); -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 13px; -fx-background-radius: 3; -fx-cursor: hand;"); }
    
    /**
     * xo holds the scene-relative press point recorded by specDragStart. The window is placed so
     * that point stays under the cursor. For example, a press at scene (40, 10) with the cursor at
     * screen (500, 300) puts the window at (460, 290).
     */
    private static void specDragMove(Stage dialog, double[] xo, MouseEvent e) { 
        dialog.setX(e.getScreenX() - xo[0]); 
        dialog.setY(e.getScreenY() - xo[1]); 
    }
    private static void specDragStart(double[] xo, MouseEvent e) { 
        xo[0]=e.getSceneX(); 
        xo[1]=e.getSceneY(); 
    }
    
    private static void specClose(Stage dialog, ActionEvent e) { 
        dialog.close(); 
    }
    
    private static void specCloseExited(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;"); 
    }

    private static void specCloseEntered(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: #C42B1C; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;"); 
    }
    
    /**
     * Centres using the primary screen's visual width and height and the popup's own size. For
     * example, a 1920-wide area and a 400-wide popup give x = 760.
     */
    private static void confirmCenter(Stage popup, WindowEvent e) { 
        popup.setX((Screen.getPrimary().getVisualBounds().getWidth()-popup.getWidth())/2); 
        popup.setY((Screen.getPrimary().getVisualBounds().getHeight()-popup.getHeight())/2); 
    }
    
    /**
     * Escape or N closes and leaves result[0] unchanged; Enter or Y sets it true and closes. The
     * one-element array lets the handler pass the choice back to whoever holds the array.
     */
    private static void confirmKeyPressed(Stage popup, boolean[] result, KeyEvent e) { 
        if(e.getCode()==KeyCode.ESCAPE||e.getCode()==KeyCode.N){
            popup.close();
        } else if(e.getCode()==KeyCode.ENTER||e.getCode()==KeyCode.Y){
            result[0]=true; 
            popup.close(); 
        }
    }
    
    private static void confirmCloseAction(Stage popup, ActionEvent e) { 
        popup.close(); 
    }
    
    private static void confirmSecondaryExited(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #FFFFFF, #E0E0E0); -fx-text-fill: #333; -fx-font-size: 12px; -fx-background-radius: 3; -fx-border-color: #999; -fx-border-radius: 3; -fx-cursor: hand;"); 
    }

    private static void confirmSecondaryEntered(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #F5F5F5, #D0D0D0); -fx-text-fill: #333; -fx-font-size: 12px; -fx-background-radius: 3; -fx-border-color: #777; -fx-border-radius: 3; -fx-cursor: hand;"); 
    }
    
    /**
     * The accept button sets the same flag as Enter or Y before closing.
     */
    private static void confirmAccept(boolean[] result, Stage popup, ActionEvent e) { 
        result[0]=true; 
        popup.close(); 
    }
    
    private static void confirmPrimaryExited(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"); 
    }

    private static void confirmPrimaryEntered(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #6A9AD0, #4A7AAF); -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"); 
    }
    
    /**
     * Uses the same drag scheme as the specification dialog: the offset comes from
     * confirmDragStart on press.
     */
    private static void confirmDragMove(Stage popup, double[] dragOffset, MouseEvent e) { 
        popup.setX(e.getScreenX() - dragOffset[0]); 
        popup.setY(e.getScreenY() - dragOffset[1]); 
    }
    private static void confirmDragStart(double[] dragOffset, MouseEvent e) { 
        dragOffset[0] = e.getSceneX(); 
        dragOffset[1] = e.getSceneY(); 
    }
    
    private static void confirmCloseButton(Stage popup, ActionEvent e) { 
        popup.close(); 
    }
    
    private static void confirmXExited(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;"); 
    }

    private static void confirmXEntered(Button b, MouseEvent e) { 
        b.setStyle("-fx-background-color: #C42B1C; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;"); 
    }
    
    private static void styledSecondaryExited(Button b, MouseEvent e){
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #FFFFFF, #E0E0E0); -fx-text-fill: #333; -fx-font-size: 12px; -fx-background-radius: 3; -fx-border-color: #999; -fx-border-radius: 3; -fx-cursor: hand;"); 
    }

    private static void styledSecondaryEntered(Button b, MouseEvent e){
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #F5F5F5, #D0D0D0); -fx-text-fill: #333; -fx-font-size: 12px; -fx-background-radius: 3; -fx-border-color: #777; -fx-border-radius: 3; -fx-cursor: hand;"); 
    }
    
    private static void styledPrimaryExited(Button b, MouseEvent e){
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #5A8AC0, #3A6A9F); -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"); 
    }

    private static void styledPrimaryEntered(Button b, MouseEvent e){
        b.setStyle("-fx-background-color: linear-gradient(to bottom, #6A9AD0, #4A7AAF); -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px; -fx-background-radius: 3; -fx-cursor: hand;"); 
    }
    
    /**
     * Only Escape closes the picker; every other key is ignored.
     */
    private static void pickerEscape(Stage picker, KeyEvent e) { 
        if(e.getCode()==KeyCode.ESCAPE) {
            picker.close(); 
        }
    }
    
    /**
     * Places the picker 50 pixels right of and 100 pixels below the dialog's top-left corner.
     */
    private static void positionPicker(Stage picker, Stage dialog, WindowEvent e) { 
        picker.setX(dialog.getX()+50); 
        picker.setY(dialog.getY()+100); 
    }
    
    /**
     * The hex value is inserted straight into the CSS. Hovering thickens the border from 1 to 2
     * and darkens it from #666 to black.
     */
    private static void swatchExited(Button b, String hex, MouseEvent e) { 
        b.setStyle("-fx-background-color: "+hex+"; -fx-border-color: #666; -fx-border-width: 1; -fx-cursor: hand;"); 
    }

    private static void swatchEntered(Button b, String hex, MouseEvent e) { 
        b.setStyle("-fx-background-color: "+hex+"; -fx-border-color: #000; -fx-border-width: 2; -fx-cursor: hand;"); 
    }
    
    /**
     * Color.web parses the swatch's hex string. The result goes into result[0], where the caller
     * holding the array can read it once the popup closes.
     */
    private static void selectSwatch(Color[] result, String hex, Stage popup, ActionEvent e) { 
        result[0] = Color.web(hex); 
        popup.close(); 
    }

    /**
     * The transparent choice sets result[0] to Color.TRANSPARENT, which is a non-null value,
     * unlike leaving the slot untouched.
     */
    private static void selectTransparent(Color[] result, Stage popup, ActionEvent e) { 
        result[0] = Color.TRANSPARENT; 
        popup.close(); 
    }
    
    private static void popupCenter(Stage popup, WindowEvent e) {
        popup.setX((Screen.getPrimary().getVisualBounds().getWidth() - popup.getWidth()) / 2);
        popup.setY((Screen.getPrimary().getVisualBounds().getHeight() - popup.getHeight()) / 2);
    }
    
    /**
     * Unlike confirmKeyPressed, this accepts only Escape and Enter, with no N or Y shortcuts.
     */
    private static void popupKeyPressed(Stage popup, boolean[] res, KeyEvent e) { 
        if(e.getCode() == KeyCode.ESCAPE) {
            popup.close(); 
        } else if(e.getCode() == KeyCode.ENTER) {
            res[0] = true; 
            popup.close(); 
        }
    }
    
    private static void popupCancel(Stage popup, ActionEvent e) {
        popup.close();
    }

    private static void popupAccept(boolean[] res, Stage popup, ActionEvent e) { 
        res[0] = true; 
        popup.close(); 
    }
    
    /**
     * The field is enabled exactly while the checkbox is checked.
     */
    private static void toggleFieldEnabled(TextField f, CheckBox c, ActionEvent e) { 
        f.setDisable(!c.isSelected()); 
    }

    // Strips every non-digit character from the field's new text.
    private static void restrictToDigits(TextField f, ObservableValue<? extends String> o, String oldV, String newV) { 
        // setText fires this listener again with the digits-only text, which matches \d*, so the
        // correction stops after one pass. For example, "12a3" becomes "123".
        if (!newV.matches("\\d*")) {
            f.setText(newV.replaceAll("[^\\d]", "")); 
        }
    }
    
    /**
     * Reads and writes slot 6, so colors needs at least 7 entries. A null return from the picker
     * leaves both the slot and the button unchanged.
     */
    private void pickColorSix(Stage dialog, Color[] colors, Button colorButton, ActionEvent e) {
        Color selected = showColorGridPicker(dialog, colors[6]);
        if (selected != null) {
            colors[6] = selected;
            updateColorButton(colorButton, selected);
        }
    }

    /**
     * Same as pickColorSix, but for slot 5.
     */
    private void pickColorFive(Stage dialog, Color[] colors, Button colorButton, ActionEvent e) {
        Color selected = showColorGridPicker(dialog, colors[5]);
        if (selected != null) {
            colors[5] = selected;
            updateColorButton(colorButton, selected);
        }
    }
}
