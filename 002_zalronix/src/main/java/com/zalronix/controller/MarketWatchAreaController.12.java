package com.zalronix.controller;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class MarketWatchAreaController implements Initializable {
    
    private MainController parentMainController;
    
    @FXML
    private Label currentTimeLabel;
    @FXML
    private TableView<MarketWatchItem> marketWatchTable;

    // Reference to MainController
    private MainController mainController;
    // Drag-to-reorder: track what/when the press started
    private volatile MarketWatchItem currentDragItem = null;
    /**
     * Press time in epoch milliseconds and screen Y, compared when a drag is detected.
     */
    private volatile long dragPressTime = 0;
    private volatile double dragPressY = 0; // Track Y position for movement detection

    private ObservableList<MarketWatchItem> marketData;
    /**
     * Set to ask for a refresh; volatile so a write from another thread is seen by the refresh
     * pump.
     */
    private volatile boolean refreshRequested = false;
    private String navigatorLoggedInLabel;

    private void tickClock(ActionEvent event) {
        if (currentTimeLabel != null) {
            // 24-hour clock, e.g. "14:05:09".
            currentTimeLabel.setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
    }

    private void refreshPumpTick(ActionEvent event) {
        // Requests are coalesced: any number between two ticks cause one table refresh.
        if (!refreshRequested) return;
        // The flag is cleared before refreshing, so a request made during the refresh is served on
        // the next tick.
        refreshRequested = false;
        if (marketWatchTable != null) {
            marketWatchTable.refresh();
        }
    }

    /**
     * Custom TableRow that tints the row with the item's folder color
     */
    private static class MarketWatchRow extends StyledTableRow<MarketWatchItem> {
        void applyRowStyle() {
            MarketWatchItem item = getItem();
            if (isEmpty() || item == null) {
                applyStyle("");
                return;
            }
            // Selected rows get no inline tint so the stylesheet's selection highlight shows
            // through.
            if (isSelected()) {
                applyStyle("");
            } else if (item.getFolderColor() != null && !item.getFolderColor().isEmpty()) {
                try {
                    // Any '#' is stripped and "26" appended as an alpha byte, so "#FF0000" or
                    // "FF0000" both become "#FF000026": the folder color at 0x26/0xFF, about 15%
                    // opacity.
                    applyStyle("-fx-background-color: #" + item.getFolderColor().replace("#", "") + "26;");
                } catch (Exception ignored) {
                    applyStyle("");
                }
            } else {
                applyStyle("");
            }
        }
        @Override
        protected void updateItem(MarketWatchItem item, boolean empty) {
            super.updateItem(item, empty);
            // Rows are reused for different items, so the style is recomputed on every item
            // change.
            applyRowStyle();
        }
    }
    
    /**
     * Create custom TreeCell for Navigator with icons
     */
    private TreeCell createNavigatorCell(TreeView treeView) {
        return new TreeCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells hide the disclosure node and take it out of layout, so a reused cell
                // shows no stray triangle and reserves no indent.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                    javafx.scene.Node disc = getDisclosureNode();
                    if (disc != null) {
                        disc.setVisible(false);
                        disc.setManaged(false);
                    }
                } else {
                    // Always show disclosure (triangle) node for all items
                    javafx.scene.Node disclosureNode = getDisclosureNode();
                    // Cells are reused, so the disclosure node hidden while empty must be turned
                    // back on.
                    if (disclosureNode != null) {
                        disclosureNode.setVisible(true);
                        disclosureNode.setManaged(true);
                    }
                    setText(item);
                    // A base style is set for every item so bold from a previous item doesn't stay
                    // on a reused cell; the branches below override it.
                    setStyle("-fx-font-size: 13px;"); // Standard font size
                    
                    TreeItem<String> treeItem = getTreeItem();
                    TreeItem<String> parent = treeItem != null ? treeItem.getParent() : null;
                    // A missing parent or grandparent reads as "" so the name checks below simply
                    // don't match.
                    String parentValue = parent != null ? parent.getValue() : "";
                    TreeItem<String> grandParent = parent != null ? parent.getParent() : null;
                    String grandParentValue = grandParent != null ? grandParent.getValue() : "";
                    
                    Label graphicLabel = new Label();
                    
                    // Top-level categories
                    if ("Accounts".equals(item)) {
                        graphicLabel.setText("🌐"); // Globe icon for Accounts
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Indicators".equals(item) && "Navigator".equals(parentValue)) {
                       
                        graphicLabel.setText("★"); // Gold star for Indicators
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: #DAA520; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Robots".equals(item)) {
                        graphicLabel.setText("⚙"); // Gear for Robots
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: #4169E1; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Scripts".equals(item) && "Navigator".equals(parentValue)) {
                        graphicLabel.setText("📜"); // Scroll for Scripts
                        graphicLabel.setStyle("-fx-font-size: 20px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    }
                    // Subcategories under Indicators
                    else if ("Indicators".equals(parentValue) && (
                            "Trend".equals(item) || "Oscillators".equals(item) ||
                            "Volumes".equals(item) || "Bill Williams".equals(item) ||
                            "Custom".equals(item))) {
                        graphicLabel.setText("📁"); // Folder for subcategories
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
                    }
                    // Indicator files (items inside subcategories)
                    else if (("Trend".equals(parentValue) || "Oscillators".equals(parentValue) ||
                            "Volumes".equals(parentValue) || "Bill Williams".equals(parentValue)) &&
                             "Indicators".equals(grandParentValue)) {
                        graphicLabel.setText("📉"); // Chart icon for indicators
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    }
                    // Custom indicators
                    else if ("Custom".equals(parentValue) && "Indicators".equals(grandParentValue)) {
                        graphicLabel.setText("📈"); // Chart icon for custom
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    }
                    // Broker names under Accounts
                    else if ("Accounts".equals(parentValue) && !item.contains(" Account ")) {
                        graphicLabel.setText("🖥"); // Computer for brokers
                        graphicLabel.setStyle("-fx-font-size: 18px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    }
                    // Account items (individual accounts)
                    else if (item.contains("Account ")) {
                        graphicLabel.setText("👤"); // Person icon for accounts
                        graphicLabel.setStyle("-fx-font-size: 18px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                        // Bold the currently logged-in account
                        if (item.equals(navigatorLoggedInLabel)) {
                            setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #0b4a8b;");
                        }
                    }
                    // Robot and script files
                    else if (item.endsWith(".bse") || (item.endsWith(".bsl") && "Robots".equals(parentValue))) {
                        graphicLabel.setText("🤖"); // Robot icon for robots
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    } else if (item.endsWith(".bss") || (item.endsWith(".bsl") && "Scripts".equals(parentValue))) {
                        graphicLabel.setText("▶"); // Play icon for scripts
                        graphicLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #228B22; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(graphicLabel);
                    } else if ("Navigator".equals(item)) {
                        setGraphic(null);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else {
                        // Clears any icon left from the previous item shown in this reused cell.
                        setGraphic(null); // Clear any graphics for other items
                    }
                }
            }
        };
    }

    /**
     * Row factory for the market watch table: selection styling, double-click order,
     * drag-to-reorder and context menu
     */
    private TableRow createMarketWatchRow(TableView tableView) {
        // Every row instance gets its own handlers; each one captures that row.
        MarketWatchRow row = new MarketWatchRow();
        row.selectedProperty().addListener((obs, wasSelected, isSelected) -> onRowSelectionChanged(row, obs, wasSelected, isSelected));
        row.setOnMouseClicked(event -> onRowClicked(row, event));
        row.setOnMousePressed(event -> onRowPressed(row, event));
        row.setOnDragDetected(event -> onRowDragDetected(row, event));
        row.setOnDragOver(event -> onRowDragOver(row, event));
        row.setOnDragExited(event -> onRowDragExited(row, event));
        row.setOnDragDropped(event -> onRowDragDropped(row, event));
        row.setOnDragDone(event -> onRowDragDone(row, event));
        row.setOnContextMenuRequested(event -> onRowContextMenu(row, event));
        return row;
    }

    private void onRowContextMenu(MarketWatchRow row, ContextMenuEvent event) {
        if (!row.isEmpty()) {
            // Right-click selects the row first so menu actions apply to it. On an empty row no
            // menu appears and the event is left unconsumed.
            marketWatchTable.getSelectionModel().select(row.getIndex());
            createContextMenu().show(row, event.getScreenX(), event.getScreenY());
            event.consume();
        }
    }

    private static void onRowDragDone(MarketWatchRow row, DragEvent event) {
        // After the gesture ends the source row gets its normal style back.
        row.applyRowStyle();
        event.consume();
    }

    private void onRowDragDropped(MarketWatchRow row, DragEvent event) {
        Dragboard dragboard = event.getDragboard();
        boolean success = false;
        if (dragboard.hasString()) {
            try {
                String payload = dragboard.getString();
                // Payload is "SYMBOL|index" or just the index
                int fromIndex;
                if (payload.contains("|")) {
                    // The index is taken from the text after the first '|' in "SYMBOL|index".
                    fromIndex = Integer.parseInt(payload.split("\\|")[1].trim());
                } else {
                    fromIndex = Integer.parseInt(payload.trim());
                }
                // Dropping on an empty row past the data appends: with 5 rows toIndex starts at 5,
                // drops to 4 after the removal, and the item lands last.
                int toIndex = row.isEmpty() ? marketData.size() : row.getIndex();
                // Dropping onto the item's own slot does nothing. An index from the payload
                // outside the current list, including the -1 that indexOf gives for an item no
                // longer listed, is also ignored.
                if (fromIndex != toIndex && fromIndex >= 0 && fromIndex < marketData.size()) {
                    MarketWatchItem moved = marketData.remove(fromIndex);
                    // Removing the dragged item shifts every later row up by one, so a forward
                    // target moves back one. With 5 rows, dragging index 1 onto row 3 removes it,
                    // leaves the old row 3 at index 2, and inserts there, just above that row.
                    if (toIndex > fromIndex) {
                        toIndex--;
                    }
                    if (toIndex < 0) {
                        toIndex = 0;
                    }
                    if (toIndex > marketData.size()) {
                        toIndex = marketData.size();
                    }
                    marketData.add(toIndex, moved);
                    marketWatchTable.getSelectionModel().select(toIndex);
                    marketWatchTable.scrollTo(toIndex);
                    saveMarketWatchState();
                    System.out.println("\u2705 ROW DROP: Moved " + moved.getSymbol() + " to position " + toIndex);
                    success = true;
                }
            } catch (Exception e) {
                System.err.println("\u274c Row drop error: " + e.getMessage());
            }
        }
        event.setDropCompleted(success);
        event.consume();
    }

    private static void onRowDragExited(MarketWatchRow row, DragEvent event) {
        // Leaving a row drops the insertion marker and restores its folder tint.
        row.applyRowStyle();
    }

    private static void onRowDragOver(MarketWatchRow row, DragEvent event) {
        // The row being dragged is not a drop target for itself, so it gets no insertion marker.
        if (event.getGestureSource() != row && event.getDragboard().hasString()) {
            event.acceptTransferModes(TransferMode.MOVE);
            // A top border marks that the dropped item will be inserted above this row.
            row.applyStyle("-fx-border-color: #0000FF; -fx-border-width: 2 0 0 0;");
        }
        event.consume();
    }

    private void onRowDragDetected(MarketWatchRow row, MouseEvent event) {
        // A drag starts only from the row that received the primary press, since onRowPressed
        // records that row's item.
        if (event.isPrimaryButtonDown() && currentDragItem != null && !row.isEmpty() && row.getItem() == currentDragItem) {
            long holdTime = System.currentTimeMillis() - dragPressTime;
            double movedY = Math.abs(event.getScreenY() - dragPressY);
            // Start the drag only after a short hold or a noticeable movement
            if (holdTime > 150L || movedY > 8.0) {
                System.out.println("\ud83c\udfaf Starting drag for: " + currentDragItem.getSymbol() + " (holdTime=" + holdTime
                        + "ms)");
                // Both copy and move are offered, but the rows only ever accept MOVE.
                Dragboard dragboard = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                ClipboardContent content = new ClipboardContent();
                // The index is the item's position in marketData at drag start; the drop side
                // parses it back from the string.
                int index = marketData.indexOf(currentDragItem);
                content.putString(currentDragItem.getSymbol() + "|" + index);
                dragboard.setContent(content);
                Text text = new Text(currentDragItem.getSymbol());
                text.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-fill: black;");
                StackPane pane = new StackPane(text);
                pane.setStyle("-fx-background-color: white; -fx-border-color: #0000FF; -fx-border-width: 2px; -fx-padding: 4px 8px; -fx-background-radius: 3px; -fx-border-radius: 3px;");
                SnapshotParameters parameters = new SnapshotParameters();
                // Transparent fill keeps the rounded corners of the drag label from showing a
                // square background.
                parameters.setFill(Color.TRANSPARENT);
                // Offsets place the cursor inside the drag image rather than at its top-left
                // corner.
                dragboard.setDragView(pane.snapshot(parameters, null), 40.0, 15.0);
                System.out.println("\u2705 Drag started: " + currentDragItem.getSymbol());
                event.consume();
            }
        } else {
            System.err.println("\u274c Drag detected but currentDragItem is null!");
        }
    }

    private void onRowPressed(MarketWatchRow row, MouseEvent event) {
        // A primary press on an empty row clears the remembered item, so a later drag can't reuse
        // a row pressed earlier.
        if (event.isPrimaryButtonDown() && (row.isEmpty() || row.getItem() == null)) {
            currentDragItem = null;
        }
        if (!row.isEmpty() && event.isPrimaryButtonDown()) {
            currentDragItem = row.getItem();
            dragPressTime = System.currentTimeMillis();
            dragPressY = event.getScreenY();
            // Selection follows the press immediately, before any click or drag completes.
            marketWatchTable.getSelectionModel().select(row.getIndex());
        }
    }

    private void onRowClicked(MarketWatchRow row, MouseEvent event) {
        System.out.println("\ud83d\uddb1\ufe0f CLICK: button=" + event.getButton() + ", count=" + event.getClickCount());
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            System.out.println("\ud83c\udfaf DOUBLE-CLICK detected!");
            if (!row.isEmpty()) {
                MarketWatchItem data = row.getItem();
                if (data != null && data.getSymbol() != null) {
                    System.out.println("\ud83d\udcdd Opening order for: " + data.getSymbol());
                    // mainController is preferred; parentMainController is the fallback.
                    if (mainController != null) {
                        mainController.openNewOrderDialogWithSymbol(data.getSymbol());
                    } else if (parentMainController != null) {
                        parentMainController.openNewOrderDialogWithSymbol(data.getSymbol());
                    } else {
                        System.err.println("\u274c No controller available!");
                    }
                    event.consume();
                }
            }
        }
    }

    private static void onRowSelectionChanged(MarketWatchRow row, ObservableValue observable, Boolean wasSelected, Boolean isSelected) {
        // Selection changes on empty rows need no restyle.
        if (row.getItem() == null) {
            return;
        }
        row.applyRowStyle();
    }
    
    private void handleTableKey(KeyEvent event) {
        // Enter opens an order for the selection and Delete hides the selected symbol. Both are
        // consumed so the table doesn't also act on the key.
        if (event.getCode() == KeyCode.ENTER) {
            openNewOrderFromSelected();
            event.consume();
        } else if (event.getCode() == KeyCode.DELETE) {
            hideSelectedSymbol();
            event.consume();
        }
    }
    
    private TableCell createTextCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                }
            }
        };
    }

    private TableCell createOneDecimalCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // One decimal: 12.345 shows as "12.3". The separator follows the default
                    // locale.
                    setText(String.format("%.1f", item));
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                }
            }
        };
    }

    private TableCell createPriceCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        // Decimal places come per symbol: with 5 digits, 1.2345678 shows as
                        // "1.23457".
                        setText(String.format("%." + digits + "f", item));
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                    }
                }
            }
        };
    }

    private TableCell createPriceCellAlt(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        setText(String.format("%." + digits + "f", item));
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                    }
                }
            }
        };
    }

    private TableCell createAskCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            {
                attachStyleClass("mw-price");
            }

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    // Resetting direction keeps a reused empty cell from showing a stale arrow.
                    setPriceDirection(0);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String text = String.format("%." + digits + "f", item);

                        long now = System.currentTimeMillis();
                        long changeTs = data.getLastAskChangeTime();
                        int dir = 0;
                        // Direction has three states. If no tick arrived for over 120000 ms the
                        // cell is neutral even if the ask changed recently. Otherwise an ask
                        // change under 120000 ms ago shows up for BLUE and down for any other
                        // color. With a tick 30 s ago and an ask change 90 s ago it shows a
                        // direction; with the change 150 s ago it is neutral.
                        if (now - data.getLastUpdateTime() > 120_000) {
                            dir = 0; // Inactive (no tick for 2min)
                        } else if (now - changeTs < 120_000) {
                            dir = (data.getLastAskColor() == Color.BLUE) ? 1 : -1; // Changed within 2min
                        } else {
                            dir = 0; // Inactive (no change in last 2min)
                        }

                        setText(text);
                        setPriceDirection(dir);
                    }
                }
            }
        };
    }

    private TableCell createBidCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            {
                attachStyleClass("mw-price");
            }

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setPriceDirection(0);
                } else {
                    TableRow row = getTableRow();
                    MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                    if (data != null) {
                        String symbol = data.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String text = String.format("%." + digits + "f", item);

                        long now = System.currentTimeMillis();
                        long changeTs = data.getLastBidChangeTime();
                        int dir = 0;
                        // Same 120000 ms rules as the ask cell, using the bid change time and bid
                        // color.
                        if (now - data.getLastUpdateTime() > 120_000) {
                            dir = 0; // Inactive (no tick for 2min)
                        } else if (now - changeTs < 120_000) {
                            dir = (data.getLastBidColor() == Color.BLUE) ? 1 : -1; // Changed within 2min
                        } else {
                            dir = 0; // Inactive (no change in last 2min)
                        }

                        setText(text);
                        setPriceDirection(dir);
                    }
                }
            }
        };
    }

    private TableCell createSymbolCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            {
                attachStyleClass("mw-symbol");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                }
            }
        };
    }

    private TableCell createTrendCell(TableColumn column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            {
                attachStyleClass("mw-trend");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // An empty trend string is treated like no value.
                if (empty || item == null || item.isEmpty()) {
                    setText(null);
                    setGraphic(null);
                    setPriceDirection(0);
                    return;
                }

                setText(item);

                // Same bid-like up/down logic (no initial colored triangle)
                TableRow row = getTableRow();
                MarketWatchItem data = row == null ? null : (MarketWatchItem) row.getItem();
                if (data != null) {
                    // Unlike bid and ask, the trend direction has no age check; it follows the
                    // last bid color alone.
                    setPriceDirection((data.getLastBidColor() == Color.BLUE) ? 1 : -1);
                }
            }
        };
    }

        private static ObservableValue trendValue(TableColumn.CellDataFeatures data) {
            MarketWatchItem item = (MarketWatchItem) data.getValue();
            // A row with no item shows a fixed down arrow.
            if (item == null) return new SimpleStringProperty("▼");
            // The arrow is recomputed only when the bid property fires, reading the bid color at
            // that moment.
            return Bindings.createStringBinding(
                    () -> (item.getLastBidColor() == Color.BLUE) ? "▲" : "▼",
                    item.bidProperty());
        }
    
    private static void closeStage(Stage stage, ActionEvent event) {
        stage.close();
    }
}
