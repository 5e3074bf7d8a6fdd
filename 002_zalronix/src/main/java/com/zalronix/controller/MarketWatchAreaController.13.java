package com.zalronix.controller;

import com.zalronix.chart.connection.SymbolDataService;
import com.zalronix.model.FolderInfo;
import com.zalronix.model.SymbolInfo;
import com.zalronix.ui.UiTranslator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MarketWatchAreaController implements Initializable {

    private MainController mainController;

    // Market Watch Table and Columns
    @FXML private TabPane marketWatchTabPane;
    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TableColumn<MarketWatchItem, Double> highColumn;
    @FXML private TableColumn<MarketWatchItem, Double> lowColumn;
    @FXML private TableColumn<MarketWatchItem, Double> spreadColumn;
    @FXML private TableColumn<MarketWatchItem, String> timeColumn;

    // Ticks controls
    @FXML private ComboBox<String> tickSymbolComboBox;
    @FXML private Canvas tickChartCanvas;

    // Data
    private ObservableList<MarketWatchItem> marketData;

    // Symbol data
    private final SymbolDataService symbolDataService = SymbolDataService.getInstance();
    private final List<Double> tickBidSeries = new ArrayList<>();
    private final List<Double> tickAskSeries = new ArrayList<>();
    /**
     * This is the tick chart symbol until one is chosen in the combo box.
     */
    private String tickChartSymbol = "EURUSD";

    // Popup prices window
    private Stage popupPricesStage;
    private Canvas popupCanvas;
    private boolean popupAlwaysOnTop = true;
    private boolean popupShowHeader = true;
    private boolean popupShowMilliseconds = false;
    private boolean popupShowGrid = true;
    private boolean popupShowBid = true;
    private boolean popupShowAsk = true;
    private boolean popupShowLast = true;
    private boolean popupShowHigh = true;
    private boolean popupShowLow = true;
    private boolean popupShowVolume = false;
    private boolean popupShowSpread = true;
    private boolean popupShowTime = true;

    // Context menu column toggles
    private CheckMenuItem spreadCheckItem;
    private CheckMenuItem highLowCheckItem;
    private CheckMenuItem timeCheckItem;
    private CheckMenuItem gridCheckItem;

    /**
     * This size is used only while popupUseCustomSize is true. Otherwise the popup uses 13.
     */
    private int popupFontSize = 14;
    private boolean popupUseCustomSize = true;
    /**
     * -1 means no popup row is selected.
     */
    private int popupSelectedRow = -1;

    /**
     * This holds one list row's checkbox state. The state lives here rather than in the cell
     * because cells are reused while scrolling and on refresh.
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

        public String getSymbol() {
            return symbol;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private void onRemoveFolderAction(ListView<SymbolCheckItem> listView, FolderInfo[] fi, ActionEvent e) {
        // allMatch is true for an empty list. So with a folder selected and no rows, this takes
        // the whole-folder branch.
        boolean allSelected = listView.getItems().stream().allMatch(SymbolCheckItem::isSelected);
        // When no folder is selected (fi[0] null), even a fully checked list falls to the per-row
        // branch below.
        if (allSelected && fi[0] != null) {
            for (SymbolInfo s : fi[0].getSymbols()) {
                removeSymbolFromMarketWatchDirect(s.getSymbol());
            }
            for (SymbolCheckItem i : listView.getItems()) i.setSelected(false);
            listView.refresh();
            System.out.println("✅ Removed entire folder: " + fi[0].getFolderName());
        } else {
            for (SymbolCheckItem item : listView.getItems()) {
                if (item.isSelected() && isSymbolInMarketWatch(item.getSymbol())) {
                    removeSymbolFromMarketWatchDirect(item.getSymbol());
                    // Only rows that were actually removed are unchecked. A checked row whose
                    // symbol is already absent stays checked.
                    item.setSelected(false);
                }
            }
            listView.refresh();
        }
        marketWatchTable.refresh();
    }

    private void onAddFolderAction(ListView<SymbolCheckItem> listView, FolderInfo[] fi, ActionEvent e) {
        // The meaning is inverted from removal: nothing checked means "add the whole folder". An
        // empty list therefore also adds the folder's symbols.
        boolean anySelected = listView.getItems().stream().anyMatch(SymbolCheckItem::isSelected);
        if (!anySelected && fi[0] != null) {
            for (SymbolInfo s : fi[0].getSymbols()) {
                addSymbolToMarketWatchDirect(s.getSymbol());
            }
            for (SymbolCheckItem i : listView.getItems()) i.setSelected(true);
            listView.refresh();
            System.out.println("✅ Added entire folder: " + fi[0].getFolderName());
        } else {
            for (SymbolCheckItem item : listView.getItems()) {
                // Already-present symbols are skipped so a checked row never adds a duplicate.
                // Checked state is left as the user set it.
                if (item.isSelected() && !isSymbolInMarketWatch(item.getSymbol())) {
                    addSymbolToMarketWatchDirect(item.getSymbol());
                }
            }
        }
        marketWatchTable.refresh();
    }

    private void onFolderSelected(ListView<SymbolCheckItem> listView, FolderInfo[] selectedFolderInfo, Map<String, String> folderIdMap, ObservableValue<? extends TreeItem<String>> obs, TreeItem<String> oldItem, TreeItem<String> newItem) {
        if (newItem == null) return;
        listView.getItems().clear();
        // The holder is reset before the lookup, so a failed lookup leaves no stale folder for the
        // add and remove actions to act on.
        selectedFolderInfo[0] = null;
        String folderKey = folderIdMap.get(newItem.getValue());
        if (folderKey != null) {
            FolderInfo info = symbolDataService.getFolderInfo(folderKey);
            if (info != null) {
                selectedFolderInfo[0] = info;
                for (SymbolInfo s : info.getSymbols()) {
                    // Each checkbox starts out mirroring whether the symbol is already in the
                    // market watch. The name falls back to the symbol when it is null.
                    boolean inMW = isSymbolInMarketWatch(s.getSymbol());
                    listView.getItems().add(new SymbolCheckItem(s.getSymbol(), s.getName() != null ? s.getName() : s.getSymbol(), inMW));
                }
            }
        }
    }

    private ListCell<SymbolCheckItem> buildSymbolCell(ListView<SymbolCheckItem> listView) {
        return new ListCell<SymbolCheckItem>() {
            private final CheckBox cb = new CheckBox();

            @Override
            protected void updateItem(SymbolCheckItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    cb.setSelected(item.isSelected());
                    cb.setText(item.getSymbol() + " - " + item.getName());
                    // The handler is replaced on every updateItem because cells are reused for
                    // other rows. A handler left from an earlier row would write the checkbox
                    // state into the wrong SymbolCheckItem.
                    cb.setOnAction(e -> item.setSelected(cb.isSelected()));
                    cb.setTooltip(new Tooltip(item.getSymbol() + " - " + item.getName()));
                    // Assumed purpose, not confirmed by the code: a preferred width of 0 keeps a
                    // long "symbol - name" label from widening the list, and the checkbox text is
                    // cut off instead.
                    setPrefWidth(0);
                    setGraphic(cb);
                }
            }
        };
    }

    private TreeCell<String> buildFolderCell(TreeView<String> treeView) {
        return new TreeCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label icon = new Label("📁");
                    icon.setStyle("-fx-text-fill: #DAA520; -fx-font-size: 14px;");
                    TreeItem<String> treeItem = getTreeItem();
                    // Only the root item, which has no parent, gets the open-folder icon.
                    if (treeItem != null && treeItem.getParent() == null) {
                        icon.setText("📂");
                    }
                    setGraphic(icon);
                    // Folder values may already carry a folder emoji prefix. It is stripped so the
                    // icon is not shown twice.
                    setText(item.replace("📁 ", "").replace("📂 ", ""));
                }
            }
        };
    }

    private void onContextMenuShowing(WindowEvent e) {
        // Check marks are re-read from the columns each time the menu opens, so they follow
        // visibility changes made elsewhere. A missing column shows as unchecked.
        spreadCheckItem.setSelected(spreadColumn != null && spreadColumn.isVisible());
        highLowCheckItem.setSelected(highColumn != null && highColumn.isVisible());
        timeCheckItem.setSelected(timeColumn != null && timeColumn.isVisible());
    }

    private void onMoveDownAction(ActionEvent e) {
        moveSymbolDown();
    }

    private void onMoveUpAction(ActionEvent e) {
        moveSymbolUp();
    }

    private void onGridToggleAction(ActionEvent e) {
        // An empty inline style removes the grid-line override. Note that setStyle replaces the
        // table's entire inline style.
        String gridStyle = gridCheckItem.isSelected() ? "" : "-fx-grid-lines-visible: false;";
        marketWatchTable.setStyle(gridStyle);
    }

    private void onTimeColumnToggle(ActionEvent e) {
        // The time and spread toggles arrange and save only when their column exists.
        if (timeColumn != null) {
            timeColumn.setVisible(timeCheckItem.isSelected());
            handleAutoArrangeColumns();
            saveMarketWatchState();
        }
    }

    private void onHighLowToggle(ActionEvent e) {
        // One menu item drives both the High and Low columns. Unlike the other toggles, the state
        // is saved even if neither column exists.
        if (highColumn != null) highColumn.setVisible(highLowCheckItem.isSelected());
        if (lowColumn != null) lowColumn.setVisible(highLowCheckItem.isSelected());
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

    private void onTogglePopupAction(ActionEvent e) {
        togglePopupPrices();
    }

    private void onShowSpecificationAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) showSymbolSpecification(selected.getSymbol());
    }

    private void onHideSelectedAction(ActionEvent e) {
        hideSelectedSymbol();
    }

    private void onHideAllAction(ActionEvent e) {
        // The null check covers the period before the market data list exists.
        if (marketData != null) {
            marketData.clear();
            marketWatchTable.refresh();
            System.out.println("🙈 Hidden all symbols");
        }
    }

    private void onShowAllAction(ActionEvent e) {
        loadAllSymbols();
        System.out.println("👁️ Showing all symbols");
    }

    private void onShowSymbolsDialogAction(ActionEvent e) {
        showSymbolsDialog();
    }

    private void onShowDepthAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) showDepthOfMarket(selected.getSymbol());
    }

    private void onShowTicksAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Switch to Ticks tab if present
            if (marketWatchTabPane != null) {
                for (Tab t : marketWatchTabPane.getTabs()) {
                    // The Ticks tab is found by comparing UiTranslator.textOf with "Ticks". If no
                    // tab matches, the selection is unchanged.
                    if ("Ticks".equals(UiTranslator.textOf(t))) {
                        marketWatchTabPane.getSelectionModel().select(t);
                        break;
                    }
                }
            }
            if (tickSymbolComboBox != null) {
                refreshTickChartSymbols();
                // Choosing the symbol is deferred until after the current event is handled,
                // running after refreshTickChartSymbols has rebuilt the combo box items. The bid
                // and ask series are cleared so the previous symbol's ticks are not drawn with the
                // new one.
                Platform.runLater(() -> {
                    tickSymbolComboBox.setValue(selected.getSymbol());
                    tickChartSymbol = selected.getSymbol();
                    tickBidSeries.clear();
                    tickAskSeries.clear();
                    updateTickChartPrices();
                });
            }
        }
    }

    private void onOpenChartAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null && mainController != null) {
            try {
                mainController.openNewChartWithSymbol(selected.getSymbol());
                System.out.println("📊 Opening chart for: " + selected.getSymbol());
            } catch (Exception ex) {
                System.err.println("❌ Error opening chart: " + ex.getMessage());
            }
        }
    }

    private void onOpenOrderAction(ActionEvent e) {
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null && mainController != null) {
            try {
                mainController.openNewOrderDialogWithSymbol(selected.getSymbol());
            } catch (Exception ex) {
                System.err.println("❌ Error opening new order: " + ex.getMessage());
            }
        }
    }

    private static void onEscapeClose(Stage stage, KeyEvent e) {
        if (e.getCode() == KeyCode.ESCAPE) {
            stage.close();
        }
    }

    /**
     * The dialog opens offset 50 right and 100 down from its owner window.
     */
    private static void positionStage(Stage stage, Stage owner, WindowEvent e) {
        stage.setX(owner.getX() + 50);
        stage.setY(owner.getY() + 100);
    }

    private static void onSwatchHover(Button btn, String hex, MouseEvent e) {
        btn.setStyle("-fx-background-color: " + hex + "; " +
                "-fx-border-color: #666; -fx-border-width: 1; " +
                "-fx-cursor: hand;");
    }

    /**
     * Leaving restores the thicker black border. Hovering shows a thinner grey one.
     */
    private static void onSwatchExit(Button btn, String hex, MouseEvent e) {
        btn.setStyle("-fx-background-color: " + hex + "; " +
                "-fx-border-color: #000; -fx-border-width: 2; " +
                "-fx-cursor: hand;");
    }

    /**
     * The one-element array is the result slot read by the caller after the dialog closes. Closing
     * the dialog ends the pick.
     */
    private static void onSwatchPicked(Color[] selectedColor, String hex, Stage stage, ActionEvent e) {
        selectedColor[0] = Color.web(hex);
        stage.close();
    }

    private static void onTransparentPicked(Color[] selectedColor, Stage stage, ActionEvent e) {
        selectedColor[0] = Color.TRANSPARENT;
        stage.close();
    }

    /**
     * Enter confirms and closes. Escape closes and leaves confirmed as it was.
     */
    private static void onDialogKey(Stage stage, boolean[] confirmed, KeyEvent e) {
        if (e.getCode() == KeyCode.ESCAPE) {
            stage.close();
        } else if (e.getCode() == KeyCode.ENTER) {
            confirmed[0] = true;
            stage.close();
        }
    }

    private static void onCancelAction(Stage stage, ActionEvent e) {
        stage.close();
    }

    private static void onOkAction(boolean[] confirmed, Stage stage, ActionEvent e) {
        confirmed[0] = true;
        stage.close();
    }

    private static void onCustomSizeToggle(TextField sizeField, CheckBox chk, ActionEvent e) {
        sizeField.setDisable(!chk.isSelected());
    }

    /**
     * This keeps digits only, so "1a4" becomes "14". The setText call fires this listener again
     * with a digit-only value, which matches and stops there. An empty string matches \d*, so
     * callers must handle an empty field.
     */
    private static void filterNumeric(TextField sizeField, ObservableValue<? extends String> obs, String oldVal, String newVal) {
        if (!newVal.matches("\\d*")) {
            sizeField.setText(newVal.replaceAll("[^\\d]", ""));
        }
    }

    /**
     * A null from the picker means no choice was made, so the slot keeps its color. Slot 6
     * requires customColors to have at least 7 entries.
     */
    private void pickColorSlot6Action(Stage dialog, Color[] customColors, Button colorBtn6, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[6]);
        if (newBg != null) {
            customColors[6] = newBg;
            updateColorButton(colorBtn6, newBg);
        }
    }

    private void pickColorSlot5Action(Stage dialog, Color[] customColors, Button colorBtn5, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[5]);
        if (newBg != null) {
            customColors[5] = newBg;
            updateColorButton(colorBtn5, newBg);
        }
    }

    private void pickColorSlot4Action(Stage dialog, Color[] customColors, Button colorBtn4, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[4]);
        if (newBg != null) {
            customColors[4] = newBg;
            updateColorButton(colorBtn4, newBg);
        }
    }

    private void pickColorSlot3Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[3]);
        if (newBg != null) {
            customColors[3] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot2Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[2]);
        if (newBg != null) {
            customColors[2] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    private void pickColorSlot1Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[1]);
        if (newBg != null) {
            customColors[1] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    /**
     * Each pickColorSlot method writes only its own index.
     */
    private void pickColorSlot0Action(Stage dialog, Color[] customColors, Button colorBtn, ActionEvent e) {
        Color newBg = showColorGridPicker(dialog, customColors[0]);
        if (newBg != null) {
            customColors[0] = newBg;
            updateColorButton(colorBtn, newBg);
        }
    }

    /**
     * Each popup option toggle copies its menu check state into its flag and redraws immediately.
     */
    private void onShowTimeToggled(CheckMenuItem showTime, ActionEvent e) {
        popupShowTime = showTime.isSelected();
        drawPopupPrices();
    }

    private void onShowVolumeToggled(CheckMenuItem showVolume, ActionEvent e) {
        popupShowVolume = showVolume.isSelected();
        drawPopupPrices();
    }

    private void onShowSpreadToggled(CheckMenuItem showSpread, ActionEvent e) {
        popupShowSpread = showSpread.isSelected();
        drawPopupPrices();
    }

    private void onShowLowToggled(CheckMenuItem showLow, ActionEvent e) {
        popupShowLow = showLow.isSelected();
        drawPopupPrices();
    }

    private void onShowHighToggled(CheckMenuItem showHigh, ActionEvent e) {
        popupShowHigh = showHigh.isSelected();
        drawPopupPrices();
    }

    private void onShowLastToggled(CheckMenuItem showLast, ActionEvent e) {
        popupShowLast = showLast.isSelected();
        drawPopupPrices();
    }

    private void onShowAskToggled(CheckMenuItem showAsk, ActionEvent e) {
        popupShowAsk = showAsk.isSelected();
        drawPopupPrices();
    }

    private void onShowBidToggled(CheckMenuItem showBid, ActionEvent e) {
        popupShowBid = showBid.isSelected();
        drawPopupPrices();
    }

    private void onShowGridToggled(CheckMenuItem showGrid, ActionEvent e) {
        popupShowGrid = showGrid.isSelected();
        drawPopupPrices();
    }

    private void onShowMillisecondsToggled(CheckMenuItem showMilliseconds, ActionEvent e) {
        popupShowMilliseconds = showMilliseconds.isSelected();
        drawPopupPrices();
    }

    private void onPropertiesAction(ActionEvent e) {
        System.out.println("📋 Opening Properties dialog...");
        showPopupPropertiesDialog();
    }

    private void onShowHeaderToggled(CheckMenuItem showHeader, ActionEvent e) {
        popupShowHeader = showHeader.isSelected();
        drawPopupPrices();
    }

    private void onFullScreenAction(ActionEvent e) {
        if (popupPricesStage != null) {
            popupPricesStage.setFullScreen(!popupPricesStage.isFullScreen());
        }
    }

    private void onAlwaysOnTopToggled(CheckMenuItem alwaysOnTop, ActionEvent e) {
        popupAlwaysOnTop = alwaysOnTop.isSelected();
        // The flag is kept even while no popup is open, so it can apply to the next one.
        if (popupPricesStage != null) {
            popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
        }
    }

    private void onPopupClosed(WindowEvent e) {
        closePopupPrices();
    }

    /**
     * The canvas follows the popup height and is redrawn to fill the new area. This is skipped
     * once the popup canvas is gone.
     */
    private void onPopupHeightChanged(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
        if (popupCanvas == null) return;
        popupCanvas.setHeight(newVal.doubleValue());
        drawPopupPrices();
    }

    /**
     * The same applies to width.
     */
    private void onPopupWidthChanged(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
        if (popupCanvas == null) return;
        popupCanvas.setWidth(newVal.doubleValue());
        drawPopupPrices();
    }

    private void onPopupKeyPressed(KeyEvent e) {
        // The event is consumed so no other handler also reacts to Escape or F10.
        if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.F10) {
            closePopupPrices();
            e.consume();
        }
    }

    /**
     * This row geometry has to agree with whatever drawPopupPrices uses, or clicks select the
     * wrong row. Font 14: header 25.2, row 22.4. Without a custom size, font 13: header 23.4, row
     * 20.8.
     */
    private void onPopupMouseClicked(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) {
            double fontSize = popupUseCustomSize ? popupFontSize : 13;
            double headerHeight = popupShowHeader ? fontSize * 1.8 : 0;
            double rowHeight = fontSize * 1.6;

            int clickedRow = getPopupRowFromY(e.getY(), headerHeight, rowHeight);
            // A hit outside the current rows, such as on the header or below the last row, clears
            // the selection to -1.
            if (clickedRow >= 0 && clickedRow < marketData.size()) {
                popupSelectedRow = clickedRow;
            } else {
                popupSelectedRow = -1;
            }
            drawPopupPrices();
        }
    }

    private void onPopupContextMenuRequested(ContextMenu contextMenu, ContextMenuEvent e) {
        contextMenu.show(popupCanvas, e.getScreenX(), e.getScreenY());
    }

    private void onPopupCloseAction(ActionEvent e) {
        closePopupPrices();
    }

    private void onPopupPropertiesAction(ActionEvent e) {
        showPopupPropertiesDialog();
    }

    /**
     * F10 toggles the popup. Ctrl+Up and Ctrl+Down move the selected symbol. Handled keys are
     * consumed.
     */
    private void onKeyPressedShortcut(KeyEvent e) {
        if (e.getCode() == KeyCode.F10) {
            togglePopupPrices();
            e.consume();
        } else if (e.isControlDown() && e.getCode() == KeyCode.UP) {
            moveSymbolUp();
            e.consume();
        } else if (e.isControlDown() && e.getCode() == KeyCode.DOWN) {
            moveSymbolDown();
            e.consume();
        }
    }

    /**
     * The row listener is attached to the newly supplied list. Rebuilding the cards is deferred
     * until after the change is handled.
     */
    private void onQuickWatchListChanged(ObservableValue<? extends ObservableList<MarketWatchItem>> obs, ObservableList<MarketWatchItem> old, ObservableList<MarketWatchItem> quickWatchedList) {
        attachQuickRowListener(quickWatchedList);
        Platform.runLater(this::rebuildQuickCards);
    }

    /**
     * The canvas takes the container height minus 80 for the controls above it. 300 gives 220,
     * while 120 would give 40 and is ignored because the result must exceed 50.
     */
    private void onTickChartResized(ObservableValue<? extends Number> obs, Number oldV, Number newV) {
        double h = newV.doubleValue() - 80;
        if (h > 50) {
            tickChartCanvas.setHeight(h);
            drawTickChart();
        }
    }

    /**
     * Both series are cleared so no ticks from the previous symbol remain in the chart.
     */
    private void onTickSymbolChanged(ActionEvent dVal) {
        tickChartSymbol = tickSymbolComboBox.getValue();
        tickBidSeries.clear();
        tickAskSeries.clear();
        updateTickChartPrices();
    }
}
