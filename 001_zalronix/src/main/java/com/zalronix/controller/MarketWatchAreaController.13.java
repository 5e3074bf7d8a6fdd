/*
 * Drives a market-watch table and a navigator tree in a JavaFX view: row and cell factories format
 * prices, colour rows by folder and price cells by recent ticks, and wire mouse, key and drag
 * gestures. Row handlers read and reorder the shared marketData list and the table's selection
 * model, so table indices are assumed to match marketData positions. A drag is armed by the press
 * handler, which stores the pressed item, time and screen Y; the drag-detected handler reads those
 * fields; and the drop handler moves the item and calls saveMarketWatchState. Double-click, Enter
 * and the context menu hand the chosen symbol to a MainController or to separate dialog helpers.
 */
package com.zalronix.controller;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class MarketWatchAreaController implements Initializable {

    // Main controller reference
    private MainController mainController;
    private MainController parentMainController;

    /**
     * List whose order is changed in place by row drag and drop; the drag payload stores an index
     * into it, and the drop handler removes and re-inserts items here.
     */
    private ObservableList<MarketWatchItem> marketData;


    // Clock
    @FXML private Label currentTimeLabel;

    @FXML private TableView<MarketWatchItem> marketWatchTable;


    // Drag and drop state
    private volatile MarketWatchItem currentDragItem = null;
    /**
     * Set by the press handler and read by the drag-detected handler to measure hold time in
     * milliseconds; volatile like the other two drag fields.
     */
    private volatile long dragPressTime = 0;
    /**
     * Screen Y of the last primary press, compared with the drag event's screen Y to measure
     * vertical travel in pixels.
     */
    private volatile double dragPressY = 0;


    /**
     * Base for every table cell built here; caches the last style string so updateItem calls that
     * repeat a style skip setStyle.
     */
    private static abstract class StyledTableCell<S, T> extends TableCell<S, T> {
        private String appliedStyle = "";

        protected final void applyStyle(String style) {
            // Null and "" are treated as the same style, so the cache never holds null and
            // equals() is safe.
            String normalized = style == null ? "" : style;
            if (!appliedStyle.equals(normalized)) {
                appliedStyle = normalized;
                setStyle(normalized);
            }
        }
    }

    private static class MarketWatchRow extends StyledTableRow<MarketWatchItem> {
        /**
         * Picks the row background: no row style for empty, itemless or selected rows, otherwise a
         * translucent tint of the item's folder colour.
         */
        void applyRowStyle() {
            MarketWatchItem item = getItem();
            if (isEmpty() || item == null) {
                applyStyle("");
            } else if (isSelected()) {
                applyStyle("");
            } else if (item.getFolderColor() != null && !item.getFolderColor().isEmpty()) {
                try {
                    // The leading "#" is stripped so one is added back in a single place; a value
                    // given with or without it yields the same style.
                    String color = item.getFolderColor().replace("#", "");
                    // Appending "26" makes an 8-digit #RRGGBBAA colour; 0x26 is 38 of 255, about
                    // 15% opacity, so "#FF8800" becomes "#FF880026", a faint orange wash.
                    applyStyle("-fx-background-color: #" + color + "26;");
                } catch (Exception e) {
                    applyStyle("");
                }
            } else {
                applyStyle("");
            }
        }

        @Override
        protected void updateItem(MarketWatchItem item, boolean empty) {
            super.updateItem(item, empty);
            // Restyle after every item change, since recycled rows would otherwise keep the tint
            // of the item they showed before.
            applyRowStyle();
        }
    }

    /**
     * Builds navigator tree cells that pick an icon and font from the item's text and its parent's
     * and grandparent's text; the if-else chain is first-match, so its order decides which rule
     * wins.
     */
    private TreeCell createNavigatorCell(TreeView<String> navigatorTree) {
        return new TreeCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    // Clear style as well as text and graphic so a reused cell does not keep a
                    // bold header font.
                    setStyle("");
                } else {
                    setText(item);
                    setStyle("-fx-font-size: 13px;");

                    // Определяем уровень
                    TreeItem<String> treeItem = getTreeItem();
                    TreeItem<String> parent = treeItem != null ? treeItem.getParent() : null;
                    // Missing parents become "" so the equals checks below never meet null.
                    String parentName = parent != null ? parent.getValue() : "";
                    TreeItem<String> grandParent = parent != null ? parent.getParent() : null;
                    String grandParentName = grandParent != null ? grandParent.getValue() : "";

                    javafx.scene.control.Label iconLabel = new javafx.scene.control.Label();

                    // Главные разделы (Level 1)
                    if ("Accounts".equals(item)) {
                        iconLabel.setText("🌐");
                        iconLabel.setStyle("-fx-font-size: 20px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Indicators".equals(item) && "Navigator".equals(parentName)) {
                        iconLabel.setText("★");
                        iconLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: #DAA520; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Expert Advisors".equals(item)) {
                        iconLabel.setText("⚙");
                        iconLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: #4169E1; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    } else if ("Scripts".equals(item) && "Navigator".equals(parentName)) {
                        iconLabel.setText("📜");
                        iconLabel.setStyle("-fx-font-size: 20px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    }
                    // Подкатегории индикаторов (Level 2)
                    else if ("Indicators".equals(parentName) && ("Trend".equals(item) ||
                            "Oscillators".equals(item) || "Volumes".equals(item) ||
                            "Bill Williams".equals(item) || "Custom".equals(item))) {
                        iconLabel.setText("📁");
                        iconLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                        setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
                    }
                    // Файлы в подкатегориях индикаторов (Level 3)
                    else if (("Trend".equals(parentName) || "Oscillators".equals(parentName) ||
                            "Volumes".equals(parentName) || "Bill Williams".equals(parentName)) &&
                            "Indicators".equals(grandParentName)) {
                        iconLabel.setText("📉");
                        iconLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                    }
                    // Custom индикаторы
                    else if ("Custom".equals(parentName) && "Indicators".equals(grandParentName)) {
                        iconLabel.setText("📈");
                        iconLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                    }
                    // Accounts
                    else if ("Accounts".equals(parentName)) {
                        iconLabel.setText("🖥");
                        iconLabel.setStyle("-fx-font-size: 18px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                    }
                    // Элементы аккаунтов
                    else if (item.contains("Account ")) {
                        iconLabel.setText("👤");
                        iconLabel.setStyle("-fx-font-size: 18px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                    }

// Файлы с расширением .bse/.bsl/.bss
                    else if (item.endsWith(".bse") || (item.endsWith(".bsl") && "Expert Advisors".equals(parentName))) {
                        iconLabel.setText("🤖");
                        iconLabel.setStyle("-fx-font-size: 16px; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                    } else if (item.endsWith(".bss") || (item.endsWith(".bsl") && "Scripts".equals(parentName))) {
                        iconLabel.setText("▶");
                        iconLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #228B22; -fx-min-width: 26; -fx-alignment: center;");
                        setGraphic(iconLabel);
                    }
                    // Корневые элементы
                    else if ("Navigator".equals(item)) {
                        setGraphic(null);
                        setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
                    }
                    // Все остальное - без иконки
                    else {
                        // Items matching no rule keep the 13px text set above and show no icon.
                        setGraphic(null);
                    }
                }
            }
        };
    }
    /**
     * Update clock display
     */
    private void updateClock(ActionEvent event) {
        if (currentTimeLabel != null) {
            currentTimeLabel.setText(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        }
    }
    /**
     * ROW FACTORY with DOUBLE-CLICK and DRAG & DROP for rows
     */
    private javafx.scene.control.TableRow createMarketWatchRow(TableView<MarketWatchItem> table) {
        // ✅ Подкласс с методом для обновления стиля
        MarketWatchRow row = new MarketWatchRow();

        // ✅ Слушаем изменения selected, чтобы убрать/вернуть цвет папки
        row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            MarketWatchItem item = row.getItem();
            // Empty rows have nothing to restyle; otherwise re-run the style choice so selecting
            // hides the folder tint and deselecting brings it back.
            if (item == null) return;
            row.applyRowStyle();
        });

        // ✅ DOUBLE-CLICK для открытия ордера
        row.setOnMouseClicked(event -> {
            System.out.println("🖱️ CLICK: button=" + event.getButton() + ", count=" + event.getClickCount());

            // Only a primary-button second click counts; the click count is reported by the event
            // itself.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                System.out.println("🎯 DOUBLE-CLICK detected!");
                if (!row.isEmpty()) {
                    MarketWatchItem item = row.getItem();
                    if (item != null && item.getSymbol() != null) {
                        System.out.println("📝 Opening order for: " + item.getSymbol());
                        // The order dialog opens for the row's symbol through whichever controller
                        // reference is set, mainController first.
                        if (mainController != null) {
                            mainController.openNewOrderDialogWithSymbol(item.getSymbol());
                        } else if (parentMainController != null) {
                            parentMainController.openNewOrderDialogWithSymbol(item.getSymbol());
                        } else {
                            System.err.println("❌ No controller available!");
                        }
                        // Consumed only when an item with a symbol was found, so double-clicks on
                        // empty rows still propagate.
                        event.consume();
                    }
                }
            }
        });

        // ✅ Запоминаем строку при нажатии мыши
        row.setOnMousePressed(event -> {
            // Reset on every press so that a press on an empty row or with another button leaves
            // nothing for the drag handler to pick up.
            currentDragItem = null;
            if (!row.isEmpty() && event.isPrimaryButtonDown()) {
                currentDragItem = row.getItem();
                dragPressTime = System.currentTimeMillis();
                dragPressY = event.getScreenY();

                // Выделяем строку
                marketWatchTable.getSelectionModel().select(row.getIndex());
            }
        });

        // ✅ Drag detected - используем сохраненный item
        row.setOnDragDetected(event -> {
            // Relies on the press handler having stored currentDragItem for this gesture.
            if (event.isPrimaryButtonDown() && currentDragItem != null) {
                long holdTime = System.currentTimeMillis() - dragPressTime;
                double dragDistance = Math.abs(event.getScreenY() - dragPressY);

                // Начинаем drag если держали >150ms или переместили >8px
                if (holdTime > 150 || dragDistance > 8) {
                    System.out.println("🎯 Starting drag for: " + currentDragItem.getSymbol() + " (holdTime=" + holdTime + "ms)");

                    Dragboard dragboard = row.startDragAndDrop(TransferMode.COPY_OR_MOVE);

                    ClipboardContent content = new ClipboardContent();
                    // Payload is "symbol|index", e.g. "EURUSD|3"; the drop handler reads only the
                    // index after the bar.
                    int currentIndex = marketData.indexOf(currentDragItem);
                    content.putString(currentDragItem.getSymbol() + "|" + currentIndex);
                    dragboard.setContent(content);

                    // Drag view
                    javafx.scene.text.Text dragText = new javafx.scene.text.Text(currentDragItem.getSymbol());
                    dragText.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-fill: black;");

                    StackPane dragView = new StackPane(dragText);
                    dragView.setStyle("-fx-background-color: white; -fx-border-color: #0000FF; -fx-border-width: 2px; -fx-padding: 4px 8px; -fx-background-radius: 3px; -fx-border-radius: 3px;");

                    SnapshotParameters params = new SnapshotParameters();
                    params.setFill(Color.TRANSPARENT);
                    // The dragged image is a white, blue-bordered label with the symbol,
                    // snapshotted on a transparent fill and offset 40, 15 from the cursor.
                    dragboard.setDragView(dragView.snapshot(params, null), 40, 15);

                    System.out.println("✅ Drag started: " + currentDragItem.getSymbol());
                    event.consume();
                }
            } else {
                System.err.println("❌ Drag detected but currentDragItem is null!");
            }
        });

        // ✅ Drag Over
        row.setOnDragOver(event -> {
            // A row never accepts its own drag; other rows accept MOVE and draw a 2 px top border
            // as the insertion marker.
            if (event.getGestureSource() != row && event.getDragboard().hasString()) {
                event.acceptTransferModes(TransferMode.MOVE);
                row.applyStyle("-fx-border-color: #0000FF; -fx-border-width: 2 0 0 0;");
            }
            event.consume();
        });

        // ✅ Drag Exit
        row.setOnDragExited(event -> {
            // Leaving a row replaces the drop marker with the normal row style.
            row.applyRowStyle();
        });

        // ✅ Drag Dropped
        row.setOnDragDropped(event -> {
            Dragboard dragboard = event.getDragboard();
            boolean success = false;

            if (dragboard.hasString()) {
                try {
                    String data = dragboard.getString();
                    // Accepts both "symbol|index" and a bare index string; a parse failure lands
                    // in the catch and the drop is reported as failed.
                    int draggedIndex;

                    if (data.contains("|")) {
                        String[] parts = data.split("\\|");
                        draggedIndex = Integer.parseInt(parts[1].trim());
                    } else {
                        draggedIndex = Integer.parseInt(data.trim());
                    }

                    // Dropping on an empty row targets the end of the list.
                    int dropIndex = row.isEmpty() ? marketData.size() : row.getIndex();

                    if (draggedIndex != dropIndex && draggedIndex >= 0 && draggedIndex < marketData.size()) {
                        MarketWatchItem draggedItem = marketData.remove(draggedIndex);

                        // Removing the dragged item shifts later items up by one, so a later
                        // target moves back one. Example with 6 items: drag index 1 onto row 4
                        // gives size 5 and target 3, placing the item just before the item that
                        // was on row 4; onto an empty row gives target 6, adjusted to 5, which
                        // appends.
                        if (dropIndex > draggedIndex) {
                            dropIndex--;
                        }

                        // Clamps keep add() within 0..size.
                        if (dropIndex < 0) dropIndex = 0;
                        if (dropIndex > marketData.size()) dropIndex = marketData.size();

                        marketData.add(dropIndex, draggedItem);
                        // Selection and scroll use the new index, which assumes table rows follow
                        // marketData order.
                        marketWatchTable.getSelectionModel().select(dropIndex);
                        marketWatchTable.scrollTo(dropIndex);
                        // The new order is saved only after a successful move.
                        saveMarketWatchState();

                        System.out.println("✅ ROW DROP: Moved " + draggedItem.getSymbol() + " to position " + dropIndex);
                        success = true;
                    }
                } catch (Exception e) {
                    System.err.println("❌ Row drop error: " + e.getMessage());
                }
            }

            // Reports success to the drag source; stays false when there was no string, the index
            // was invalid or equal to the target, or parsing failed.
            event.setDropCompleted(success);
            event.consume();
        });

        // ✅ Drag Done
        row.setOnDragDone(event -> {
            // Clears any leftover drop marker on the source row when the gesture ends.
            row.applyRowStyle();
            event.consume();
        });

        // ✅ Context Menu
        row.setOnContextMenuRequested(event -> {
            if (!row.isEmpty()) {
                // The row is selected before the menu is shown, so the selection matches the row
                // that was right-clicked.
                marketWatchTable.getSelectionModel().select(row.getIndex());
                createContextMenu().show(row, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });

        return row;
    }

    /**
     * ✅ Обработчик нажатия Enter в таблице
     */
    private void handleEnterKey(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Открываем NewOrder dialog для выбранного инструмента
            openNewOrderFromSelected();
            event.consume();
        }
    }

    /**
     * TEXT CELL
     */
    private javafx.scene.control.TableCell createTextCell(TableColumn<MarketWatchItem, String> column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * ONE-DECIMAL CELL
     */
    private javafx.scene.control.TableCell createOneDecimalCell(TableColumn<MarketWatchItem, Double> column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    // Always one decimal place, e.g. 12.34 becomes "12.3".
                    setText(String.format("%.1f", item));
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * DIGITS CELL (динамические знаки)
     */
    private javafx.scene.control.TableCell createDigitsCell(TableColumn<MarketWatchItem, Double> column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    MarketWatchItem rowItem = (MarketWatchItem) getTableRow().getItem();
                    if (rowItem != null) {
                        String symbol = rowItem.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String formatted = String.format("%." + digits + "f", item);
                        setText(formatted);
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                    }
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * Создает ячейку с динамическим количеством знаков
     */
    private javafx.scene.control.TableCell createDigitsCopyCell(TableColumn<MarketWatchItem, Double> column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    MarketWatchItem rowItem = (MarketWatchItem) getTableRow().getItem();
                    if (rowItem != null) {
                        String symbol = rowItem.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String formatted = String.format("%." + digits + "f", item);
                        setText(formatted);
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-alignment: CENTER;");
                    }
                } else {
                    setText(null);
                }
            }
        };
    }

    /**
     * Создает ячейку для Ask цены с учетом времени изменения
     */
    private javafx.scene.control.TableCell createAskCell(TableColumn<MarketWatchItem, Double> column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    MarketWatchItem rowItem = (MarketWatchItem) getTableRow().getItem();
                    if (rowItem != null) {
                        String symbol = rowItem.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String formatted = String.format("%." + digits + "f", item);

                        long timeSinceAskChange = System.currentTimeMillis() - rowItem.getLastAskChangeTime();
                        long timeSinceUpdate = System.currentTimeMillis() - rowItem.getLastUpdateTime();
                        String textColor;

                        // A symbol with no update for over two minutes (120000 ms) shows black
                        // whatever its last change was.
                        if (timeSinceUpdate > 120000) {  // 2 минуты
                            textColor = "black";
                        } else if (timeSinceAskChange < 120000) {  // 2 минуты
                            // Any colour other than exactly Color.BLUE, including null, is shown
                            // as red.
                            textColor = (rowItem.getLastAskColor() == Color.BLUE) ? "#0000FF" : "#FF0000";
                        } else {
                            textColor = "black";
                        }

                        setText(formatted);
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-font-weight: normal; " +
                                "-fx-alignment: CENTER; " +
                                "-fx-text-fill: " + textColor + ";");
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                    // Empty cells clear style too, so a recycled cell never keeps a stale tick
                    // colour.
                    applyStyle("");
                }
            }
        };
    }

    /**
     * Создает ячейку для Bid цены с учетом времени изменения
     */
    private javafx.scene.control.TableCell createBidCell(TableColumn<MarketWatchItem, Double> column) {
        return new StyledTableCell<MarketWatchItem, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    MarketWatchItem rowItem = (MarketWatchItem) getTableRow().getItem();
                    if (rowItem != null) {
                        String symbol = rowItem.getSymbol();
                        int digits = getDigitsFromAdmin(symbol);
                        String formatted = String.format("%." + digits + "f", item);

                        long timeSinceBidChange = System.currentTimeMillis() - rowItem.getLastBidChangeTime();
                        long timeSinceUpdate = System.currentTimeMillis() - rowItem.getLastUpdateTime();
                        String textColor;

                        // Логика с учетом времени обновления и изменения
                        if (timeSinceUpdate > 120000) {  // 2 минуты
                            textColor = "black";
                        } else if (timeSinceBidChange < 120000) {  // 2 минуты
                            textColor = (rowItem.getLastBidColor() == Color.BLUE) ? "#0000FF" : "#FF0000";
                        } else {
                            textColor = "black";
                        }

                        setText(formatted);
                        applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-font-weight: normal; " +
                                "-fx-alignment: CENTER; " +
                                "-fx-text-fill: " + textColor + ";");
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                    applyStyle("");
                }
            }
        };
    }

    /**
     * Создает текстовую ячейку с черным цветом
     */
    private javafx.scene.control.TableCell createBlackTextCell(TableColumn<MarketWatchItem, String> column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    applyStyle("-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-font-weight: normal; " +
                            "-fx-alignment: CENTER; -fx-text-fill: black;");
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        };
    }

    /**
     * Создает ячейку для Bid цвета текста
     */
    private javafx.scene.control.TableCell createBidColorTextCell(TableColumn<MarketWatchItem, String> column) {
        return new StyledTableCell<MarketWatchItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null && !item.isEmpty()) {
                    setText(item);
                    MarketWatchItem rowItem = (MarketWatchItem) getTableRow().getItem();
                    if (rowItem != null) {
                        // Only Color.BLUE selects blue; any other value, null included, selects
                        // red.
                        String color = (rowItem.getLastBidColor() == Color.BLUE) ? "#2196F3" : "#EF5350";
                        applyStyle("-fx-text-fill: " + color + "; " +
                                "-fx-font-family: 'Consolas'; -fx-font-size: 15px; -fx-font-weight: bold; " +
                                "-fx-alignment: CENTER;");
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                    applyStyle("");
                }
            }
        };
    }
    /**
     * Создает значение для стрелки Bid
     */
    private static ObservableValue createTrendArrowValue(TableColumn.CellDataFeatures<MarketWatchItem, String> data) {
        MarketWatchItem item = data.getValue();
        String arrow = "▼";
        if (item != null) {
            arrow = (item.getLastBidColor() == Color.BLUE) ? "▲" : "▼";
        }
        return new SimpleStringProperty(arrow);
    }

    /**
     * Closes the given dialog; the event is not read.
     */
    private static void closeAlertOk(Stage dialog, javafx.event.ActionEvent ev) {
        dialog.close();
    }

    private static void closeAlertDismiss(Stage dialog, javafx.event.ActionEvent ev) {
        dialog.close();
    }

    /**
     * Centres the dialog on the primary screen's visual bounds, e.g. width 1920 and dialog 600
     * gives X = 660; needs the dialog's size known, so it suits a shown-window event.
     */
    private static void centerSpecificationStage(Stage dialog, javafx.stage.WindowEvent ev) {
        dialog.setX((javafx.stage.Screen.getPrimary().getVisualBounds().getWidth() - dialog.getWidth()) / 2);
        dialog.setY((javafx.stage.Screen.getPrimary().getVisualBounds().getHeight() - dialog.getHeight()) / 2);
    }

    /**
     * Escape and Enter both close the dialog; other keys are ignored and not consumed.
     */
    private static void closeOnEscapeOrEnter(Stage dialog, javafx.scene.input.KeyEvent ev) {
        if (ev.getCode() == javafx.scene.input.KeyCode.ESCAPE ||
                ev.getCode() == javafx.scene.input.KeyCode.ENTER) {
            dialog.close();
        }
    }

    /**
     * Closes the specification dialog; the event is not read.
     */
    private static void closeSpecification(Stage dialog, javafx.event.ActionEvent ev) {
        dialog.close();
    }
}
