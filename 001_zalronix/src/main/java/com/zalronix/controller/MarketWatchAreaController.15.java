/*
 * Controller code for a JavaFX market-watch table, the popup prices window and the tick chart.
 * MarketWatchItem holds one symbol's quote as observable properties, plus tick-direction colour
 * state that the table can read. The controller's event handlers share state through instance
 * fields. marketData is the row list that drag-and-drop reorders and that popup clicks index into.
 * The popup* flags are written by menu toggles and followed by a call to drawPopupPrices. The tick
 * series lists are cleared whenever the charted symbol changes. The styled cell and row bases
 * cache the last CSS string so a repeated updateItem does not call setStyle again.
 */
package com.zalronix.controller;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MarketWatchAreaController implements Initializable {

    // ==================== INNER CLASSES (defined first) ====================

    /**
     * MarketWatchItem - Data class for market watch rows
     */
    public static class MarketWatchItem {
        /**
         * Quote fields are JavaFX properties so table columns and bindings can observe them; the
         * plain fields below are not observable.
         */
        private final StringProperty symbol = new SimpleStringProperty();
        private final DoubleProperty bid = new SimpleDoubleProperty();
        private final DoubleProperty ask = new SimpleDoubleProperty();
        private final DoubleProperty high = new SimpleDoubleProperty();
        private final DoubleProperty low = new SimpleDoubleProperty();
        private final DoubleProperty spread = new SimpleDoubleProperty();
        private final StringProperty time = new SimpleStringProperty();
        /**
         * These four are written only through setPriceChange, so they reflect the most recent
         * nonzero change rather than the latest call.
         */
        private double priceChange = 0.0;
        private long lastChangeTime = 0;
        private Color lastColor = Color.BLACK;
        private int lastDirection = 0;

        
        /**
         * Per-side tick tracking fields are public and mutable, so any caller can overwrite them
         * without going through a setter.
         */
        public double lastBidValue = 0;
        public long lastBidChangeTime = 0;
        public Color lastBidColor = Color.BLUE;

        public double lastAskValue = 0;
        public long lastAskChangeTime = 0;
        public Color lastAskColor = Color.BLACK;
        
        // Time of the last update
        public long lastUpdateTime = System.currentTimeMillis();
        
        // Folder color used to tint the row
        private String folderColor = null;
        
        /**
         * All three colours are forced to blue here, overriding the field initialisers;
         * lastAskColor is declared BLACK but never keeps that value. The time text comes from the
         * local clock, e.g. 14:05:09.
         */
        public MarketWatchItem(String sym, double b, double a, double h, double l, double s) {
            symbol.set(sym);
            bid.set(b);
            ask.set(a);
            high.set(h);
            low.set(l);
            spread.set(s);
            time.set(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            lastBidColor = Color.BLUE;
            lastAskColor = Color.BLUE;
            lastColor = Color.BLUE;
        
        }
        
        public String getSymbol() { return symbol.get(); }
        public double getBid() { return bid.get(); }
        public double getAsk() { return ask.get(); }
        public double getHigh() { return high.get(); }
        public double getLow() { return low.get(); }
        public double getSpread() { return spread.get(); }
        public String getTime() { return time.get(); }
        public double getPriceChange() { return priceChange; }
        public long getLastChangeTime() { return lastChangeTime; }
        public Color getLastColor() { return lastColor; }
        public int getLastDirection() { return lastDirection; }
        public long getLastBidChangeTime() { return lastBidChangeTime; }
        public Color getLastBidColor() { return lastBidColor; }
        public long getLastAskChangeTime() { return lastAskChangeTime; }
        public Color getLastAskColor() { return lastAskColor; }
        public long getLastUpdateTime() { return lastUpdateTime; }
        /**
         * Caller supplies the timestamp, so the value stays consistent with whatever clock the
         * caller used.
         */
        public void setLastUpdateTime(long time) { this.lastUpdateTime = time; }
        
        public String getFolderColor() { return folderColor; }
        /**
         * Read by MarketWatchRow, which accepts the hex string with or without a leading '#'.
         */
        public void setFolderColor(String color) { this.folderColor = color; }
        
        public void setSymbol(String v) { symbol.set(v); }
        public void setBid(double v) { bid.set(v); }
        public void setAsk(double v) { ask.set(v); }
        public void setHigh(double v) { high.set(v); }
        public void setLow(double v) { low.set(v); }
        public void setSpread(double v) { spread.set(v); }
        public void setTime(String v) { time.set(v); }

        
        /**
         * Positive change sets blue and direction 1, negative sets red and direction -1, and both
         * stamp lastChangeTime. Zero only stores the value, so after setPriceChange(0.0002) then
         * setPriceChange(0) the colour stays blue and the direction stays 1.
         */
        public void setPriceChange(double change) {
            this.priceChange = change;
            if (change > 0) {
                lastColor = Color.BLUE;
                lastChangeTime = System.currentTimeMillis();
                lastDirection = 1;
            } else if (change < 0) {
                lastColor = Color.RED;
                lastChangeTime = System.currentTimeMillis();
                lastDirection = -1;
            }
        }
        
        /**
         * Each accessor returns the same property instance every time, so bindings attached to it
         * keep tracking later setter calls.
         */
        public StringProperty symbolProperty() { return symbol; }
        public DoubleProperty bidProperty() { return bid; }
        public DoubleProperty askProperty() { return ask; }
        public DoubleProperty highProperty() { return high; }
        public DoubleProperty lowProperty() { return low; }
        public DoubleProperty spreadProperty() { return spread; }
        public StringProperty timeProperty() { return time; }
        
        @Override
        public String toString() {
            // Prices are shown with five decimals, e.g. a bid of 1.08 prints as 1.08000.
            return String.format("MarketWatchItem{symbol='%s', bid=%.5f, ask=%.5f, change=%.5f}",
                    getSymbol(), getBid(), getAsk(), getPriceChange());
        }
    }
    
    /**
     * SymbolCheckItem - For selection list
     */
    private static class SymbolCheckItem {
        /**
         * Symbol and name are fixed at construction; only the selected flag can change afterwards.
         */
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
     * MarketWatchState - For persistence
     */
    public static class MarketWatchState {
        /**
         * Public fields with defaults, so a state created with the no-arg constructor is already
         * usable: one folder name, no symbols, and only the high/low column visible.
         */
        public List<String> symbols = new ArrayList<>();
        public String lastFolder = "Major Forex";
        public long lastModified = System.currentTimeMillis();
        public Map<String, double[]> lastPrices = new HashMap<>();
        public boolean spreadColumnVisible = false;
        public boolean highLowColumnVisible = true;
        public boolean timeColumnVisible = false;
        
        public MarketWatchState() {}
        
        /**
         * Copies the symbol list, so later edits to the caller's list do not leak in; a null list
         * throws. Column flags and lastPrices keep their defaults.
         */
        public MarketWatchState(List<String> symbols, String lastFolder) {
            this.symbols = new ArrayList<>(symbols);
            this.lastFolder = lastFolder;
            this.lastModified = System.currentTimeMillis();
        }
    }
    
    // ==================== INTERFACE ====================
    public interface PriceUpdateListener {
        /**
         * Receives one quote update: symbol, bid, ask and a time value.
         */
        void onPriceUpdate(String symbol, double bid, double ask, long time);
    }
    
    // ==================== CELL AND ROW CLASSES ====================
    
    private static abstract class StyledTableCell<S, T> extends TableCell<S, T> {
        /**
         * The cache starts empty, so a first applyStyle("") or applyStyle(null) makes no setStyle
         * call.
         */
        private String appliedStyle = "";

        /**
         * Null is treated as empty, and setStyle runs only when the text differs from the cached
         * one. Two identical calls in a row therefore cost one setStyle.
         */
        protected final void applyStyle(String style) {
            String next = style == null ? "" : style;
            if (!appliedStyle.equals(next)) {
                appliedStyle = next;
                setStyle(next);
            }
        }
    }

    /**
     * Row counterpart of StyledTableCell, with the same cache-then-set rule.
     */
    private static abstract class StyledTableRow<T> extends TableRow<T> {
        private String appliedStyle = "";

        protected final void applyStyle(String style) {
            String next = style == null ? "" : style;
            if (!appliedStyle.equals(next)) {
                appliedStyle = next;
                setStyle(next);
            }
        }
    }

  
// ==================== PRIVATE FIELDS ====================
    
    private long lastUpdateTime = 0;
    
    /**
     * Injected when the FXML is loaded; it is null before that, which is why onTickTabSelected
     * checks it.
     */
    @FXML
    private TableView<MarketWatchItem> marketWatchTable;
    
    @FXML
    private ComboBox<String> tickSymbolComboBox;
    
    @FXML
    private Canvas tickChartCanvas;
    
    /**
     * Shared row list: its indices are used for drop targets and popup row selection, and its
     * order is what saveMarketWatchState is called after.
     */
    private ObservableList<MarketWatchItem> marketData;
    
    // TICK CHART variables
    private final List<Double> tickBidSeries = new ArrayList<>();
    /**
     * Bid and ask series are always cleared together, so the two stay aligned tick for tick.
     */
    private final List<Double> tickAskSeries = new ArrayList<>();
    /**
     * Symbol the tick chart tracks until the combo box or tab selection replaces it.
     */
    private String tickChartSymbol = "EURUSD";
    
    // ==================== POPUP PRICES VARIABLES ====================
    private Stage popupPricesStage;
    /**
     * Canvas inside popupPricesStage; the resize handlers set its width and height to follow the
     * window size.
     */
    private Canvas popupCanvas;
    /**
     * Display flags read when the popup is drawn; each toggle handler writes one flag and then
     * calls drawPopupPrices.
     */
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
    /**
     * Used only while popupUseCustomSize is true; otherwise handlePopupClick uses 13.
     */
    private int popupFontSize = 14;
    private boolean popupUseCustomSize = true;
    /**
     * -1 means no row is selected; otherwise it is an index into marketData.
     */
    private int popupSelectedRow = -1;
    

    /**
     * Each pickPopupColorN works on one slot of the shared colors array, so the array needs at
     * least five entries. A null pick leaves both the slot and the button unchanged.
     */
    private void pickPopupColor4(Stage stage, Color[] colors, Button button, ActionEvent event) {
        Color selected = showColorGridPicker(stage, colors[4]);
        if (selected != null) {
            colors[4] = selected;
            updateColorButton(button, selected);
        }
    }

    private void pickPopupColor3(Stage stage, Color[] colors, Button button, ActionEvent event) {
        Color selected = showColorGridPicker(stage, colors[3]);
        if (selected != null) {
            colors[3] = selected;
            updateColorButton(button, selected);
        }
    }

    private void pickPopupColor2(Stage stage, Color[] colors, Button button, ActionEvent event) {
        Color selected = showColorGridPicker(stage, colors[2]);
        if (selected != null) {
            colors[2] = selected;
            updateColorButton(button, selected);
        }
    }

    private void pickPopupColor1(Stage stage, Color[] colors, Button button, ActionEvent event) {
        Color selected = showColorGridPicker(stage, colors[1]);
        if (selected != null) {
            colors[1] = selected;
            updateColorButton(button, selected);
        }
    }

    /**
     * Same pattern for slot 0; the colors array is shared by all five pickers.
     */
    private void pickPopupColor0(Stage stage, Color[] colors, Button button, ActionEvent event) {
        Color selected = showColorGridPicker(stage, colors[0]);
        if (selected != null) {
            colors[0] = selected;
            updateColorButton(button, selected);
        }
    }

    /**
     * Moves the window so the grab point stays under the cursor: press at scene (40,10), then drag
     * to screen (500,300), and the stage lands at (460,290). recordDragStart must run first to
     * fill dragOffset.
     */
    private static void dragPropertiesWindow(Stage stage, double[] dragOffset, MouseEvent e) {
        stage.setX(e.getScreenX() - dragOffset[0]);
        stage.setY(e.getScreenY() - dragOffset[1]);
    }

    /**
     * Stores the press position relative to the scene, which dragPropertiesWindow subtracts from
     * later screen positions.
     */
    private static void recordDragStart(double[] dragOffset, MouseEvent e) {
        dragOffset[0] = e.getSceneX();
        dragOffset[1] = e.getSceneY();
    }

    /**
     * Closes the given stage; the action event is not used.
     */
    private static void closePropertiesWindow(Stage stage, ActionEvent e) {
        stage.close();
    }

    /**
     * Restores the close button's normal transparent look when the mouse leaves.
     */
    private static void resetButtonStyle(Button button, MouseEvent e) {
        button.setStyle("-fx-background-color: transparent; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;");
    }

    /**
     * Hover style for the close button; resetButtonStyle undoes it, and both keep the same font
     * and padding so the button does not shift.
     */
    private static void highlightCloseButton(Button button, MouseEvent e) {
        button.setStyle("-fx-background-color: #C42B1C; -fx-text-fill: white; -fx-font-size: 14px; -fx-cursor: hand; -fx-padding: 2 8;");
    }

    /**
     * Toggle handlers share one pattern: copy the checked state into a popup flag, then redraw.
     */
    private void toggleTimeItem(CheckMenuItem item, ActionEvent event) {
        popupShowTime = item.isSelected();
        drawPopupPrices();
    }

    private void toggleVolumeItem(CheckMenuItem item, ActionEvent event) {
        popupShowVolume = item.isSelected();
        drawPopupPrices();
    }

    private void toggleSpreadItem(CheckMenuItem item, ActionEvent event) {
        popupShowSpread = item.isSelected();
        drawPopupPrices();
    }

    private void toggleLowItem(CheckMenuItem item, ActionEvent event) {
        popupShowLow = item.isSelected();
        drawPopupPrices();
    }

    private void toggleHighItem(CheckMenuItem item, ActionEvent event) {
        popupShowHigh = item.isSelected();
        drawPopupPrices();
    }

    private void toggleLastItem(CheckMenuItem item, ActionEvent event) {
        popupShowLast = item.isSelected();
        drawPopupPrices();
    }

    private void toggleAskItem(CheckMenuItem item, ActionEvent event) {
        popupShowAsk = item.isSelected();
        drawPopupPrices();
    }

    private void toggleBidItem(CheckMenuItem item, ActionEvent event) {
        popupShowBid = item.isSelected();
        drawPopupPrices();
    }

    private void toggleGridItem(CheckMenuItem item, ActionEvent event) {
        popupShowGrid = item.isSelected();
        drawPopupPrices();
    }

    private void toggleMillisecondsItem(CheckMenuItem item, ActionEvent event) {
        popupShowMilliseconds = item.isSelected();
        drawPopupPrices();
    }

    /**
     * Logs, then opens the properties dialog; the event is not used.
     */
    private void openPopupProperties(ActionEvent event) {
        System.out.println("📋 Opening Properties dialog...");
        showPopupPropertiesDialog();
    }

    private void toggleHeaderItem(CheckMenuItem item, ActionEvent event) {
        popupShowHeader = item.isSelected();
        drawPopupPrices();
    }

    /**
     * No-op while the popup window is not open.
     */
    private void toggleFullScreen(ActionEvent event) {
        if (popupPricesStage != null) {
            popupPricesStage.setFullScreen(!popupPricesStage.isFullScreen());
        }
    }

    /**
     * The flag is stored even when no popup exists; only an open stage is updated right away.
     */
    private void toggleAlwaysOnTop(CheckMenuItem item, ActionEvent event) {
        popupAlwaysOnTop = item.isSelected();
        if (popupPricesStage != null) {
            popupPricesStage.setAlwaysOnTop(popupAlwaysOnTop);
        }
    }

    /**
     * Routes the window's close event through closePopupPrices.
     */
    private void onPopupWindowClosed(WindowEvent e) {
        closePopupPrices();
    }

    /**
     * Keeps the canvas height equal to the window height, then redraws.
     */
    private void onPopupHeightChanged(ObservableValue<? extends Number> obs, Number old, Number val) {
        popupCanvas.setHeight(val.doubleValue());
        drawPopupPrices();
    }

    /**
     * Keeps the canvas width equal to the window width, then redraws.
     */
    private void onPopupWidthChanged(ObservableValue<? extends Number> obs, Number old, Number val) {
        popupCanvas.setWidth(val.doubleValue());
        drawPopupPrices();
    }

    /**
     * Escape or F10 closes the popup and consumes the key; other keys pass through.
     */
    private void handlePopupKeyPressed(KeyEvent e) {
        if (e.getCode() == KeyCode.ESCAPE || e.getCode() == KeyCode.F10) {
            closePopupPrices();
            e.consume();
        }
    }

    /**
     * Left clicks only. The layout is recomputed from the same flags used for drawing: font 14
     * with a header gives a header of 25.2 and rows of 22.4. A row outside marketData clears the
     * selection to -1, and either way the popup redraws.
     */
    private void handlePopupClick(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY) {
            double fontSize = popupUseCustomSize ? popupFontSize : 13;
            double headerHeight = popupShowHeader ? fontSize * 1.8 : 0;
            double rowHeight = fontSize * 1.6;
            int row = getPopupRowFromY(event.getY(), headerHeight, rowHeight);
            if (row >= 0 && row < marketData.size()) {
                popupSelectedRow = row;
            } else {
                popupSelectedRow = -1;
            }
            drawPopupPrices();
        }
    }

    /**
     * The menu is anchored to popupCanvas and opened at the screen point of the request.
     */
    private void showPopupContextMenu(ContextMenu menu, ContextMenuEvent event) {
        menu.show(popupCanvas, event.getScreenX(), event.getScreenY());
    }

    /**
     * F10 toggles the popup; Ctrl+Up and Ctrl+Down move a symbol. Only those keys are consumed, so
     * other keys keep their normal handling.
     */
    private void handleShortcutKey(KeyEvent event) {
        if (event.getCode() == KeyCode.F10) {
            togglePopupPrices();
            event.consume();
        } else if (event.isControlDown() && event.getCode() == KeyCode.UP) {
            moveSymbolUp();
            event.consume();
        } else if (event.isControlDown() && event.getCode() == KeyCode.DOWN) {
            moveSymbolDown();
            event.consume();
        }
    }

    /**
     * A listener is attached to the new list, and the card rebuild is deferred with runLater so it
     * runs after the current change notification finishes.
     */
    private void onQuickWatchChanged(ObservableValue<? extends ObservableList<MarketWatchItem>> o, ObservableList<MarketWatchItem> old, ObservableList<MarketWatchItem> neu) {
        attachQuickRowListener(neu);
        Platform.runLater(MarketWatchAreaController.this::rebuildQuickCards);
    }

    /**
     * Reserves 80 pixels and resizes only when more than 50 remain: a height of 300 gives 220,
     * while 120 gives 40 and keeps the previous canvas height.
     */
    private void onTickChartResized(ObservableValue<? extends Number> obs, Number old, Number val) {
        double available = val.doubleValue() - 80;
        if (available > 50) {
            tickChartCanvas.setHeight(available);
            drawTickChart();
        }
    }

    /**
     * Clears both series so ticks from the previous symbol are not plotted with the new one.
     */
    private void onTickSymbolChanged(ActionEvent ev) {
        tickChartSymbol = tickSymbolComboBox.getValue();
        tickBidSeries.clear();
        tickAskSeries.clear();
        updateTickChartPrices();
    }

    /**
     * Only the tab titled "Ticks" reacts. The table selection is captured before runLater, so the
     * later block uses the row selected at switch time. The first combo item is used only when
     * nothing is selected and the combo has no value. The series are always cleared before
     * refreshing.
     */
    private void onTickTabSelected(ObservableValue<? extends Tab> obs, Tab old, Tab tab) {
        if (tab != null && "Ticks".equals(tab.getText())) {
            MarketWatchItem selected = marketWatchTable != null
                    ? marketWatchTable.getSelectionModel().getSelectedItem() : null;
            refreshTickChartSymbols();
            Platform.runLater(() -> {
                if (selected != null && tickSymbolComboBox != null) {
                    tickSymbolComboBox.setValue(selected.getSymbol());
                    tickChartSymbol = selected.getSymbol();
                } else if (tickSymbolComboBox != null && !tickSymbolComboBox.getItems().isEmpty() && tickSymbolComboBox.getValue() == null) {
                    tickSymbolComboBox.setValue(tickSymbolComboBox.getItems().get(0));
                    tickChartSymbol = tickSymbolComboBox.getItems().get(0);
                }
                if (tickBidSeries != null) tickBidSeries.clear();
                if (tickAskSeries != null) tickAskSeries.clear();
                updateTickChartPrices();
            });
        }
    }

    /**
     * The dragboard string must be "symbol|index", split on a literal pipe. The target row comes
     * from the drop Y minus a fixed 25 pixels, divided by the fixed cell size, or 28 when none is
     * set. Example: y=110 gives 85/28 = 3; moving from index 1, the item is removed, the target
     * drops to 2 and the item is reinserted there.
     */
    private void onTableDragDropped(DragEvent event) {
        boolean success = false;
        Dragboard db = event.getDragboard();
        if (db.hasString()) {
            String data = db.getString();
            System.out.println("📥 DROP received: " + data);
            String[] parts = data.split("\\|");
            if (parts.length >= 2) {
                try {
                    String symbol = parts[0];
                    int fromIndex = Integer.parseInt(parts[1].trim());
                    double y = event.getY();
                    // The cast truncates a fractional cell size, e.g. 27.5 becomes 27.
                    int rowHeight = (int) marketWatchTable.getFixedCellSize();
                    if (rowHeight <= 0) rowHeight = 28;
                    double adjustedY = y - 25;
                    if (adjustedY < 0) adjustedY = 0;
                    int toIndex = (int)(adjustedY / rowHeight);
                    if (toIndex < 0) toIndex = 0;
                    // Clamps drops below the last row to the last index. With an empty list this
                    // yields -1, and the fromIndex check below then rejects the move.
                    if (toIndex >= marketData.size()) {
                        toIndex = marketData.size() - 1;
                    }
                    System.out.println("📍 Drop Y=" + y + ", adjustedY=" + adjustedY + ", rowHeight=" + rowHeight);
                    System.out.println("📍 Moving " + symbol + " from index " + fromIndex + " to index " + toIndex);
                    if (fromIndex >= 0 && fromIndex < marketData.size() && fromIndex != toIndex) {
                        MarketWatchItem item = marketData.remove(fromIndex);
                        // Removing an earlier item shifts later indices down by one, so the target
                        // is decremented to match.
                        if (toIndex > fromIndex) toIndex--;
                        if (toIndex < 0) toIndex = 0;
                        if (toIndex > marketData.size()) toIndex = marketData.size();
                        marketData.add(toIndex, item);
                        marketWatchTable.getSelectionModel().select(toIndex);
                        marketWatchTable.scrollTo(toIndex);
                        // Persists the new order only after a real move; rejected or same-position
                        // drops do not save.
                        saveMarketWatchState();
                        System.out.println("✅ MOVED: " + symbol + " to position " + toIndex);
                        success = true;
                    } else {
                        System.out.println("⚠️ Same position or invalid index, no move needed");
                    }
                } catch (NumberFormatException e) {
                    System.err.println("❌ Parse error for: " + data + " - " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    System.err.println("❌ Drop error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Completion is reported on every drop, including no-op ones, and the event is consumed so
        // it does not reach parent nodes.
        event.setDropCompleted(success);
        event.consume();
    }

    /**
     * Only string payloads are accepted, and only as MOVE; the event is consumed either way.
     */
    private static void acceptTableDrag(DragEvent event) {
        if (event.getDragboard().hasString()) {
            event.acceptTransferModes(TransferMode.MOVE);
        }
        event.consume();
    }

    /**
     * Reacts only to a primary double-click and uses the table's current selection rather than the
     * clicked position; with no selection nothing opens.
     */
    private void onTableDoubleClick(MouseEvent event) {
        if (event.getClickCount() == 2 && event.getButton() == MouseButton.PRIMARY) {
            MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
            if (selected != null) {
                System.out.println("🎯 DOUBLE-CLICK: " + selected.getSymbol());
                openNewOrderDialog(selected.getSymbol());
            }
        }
    }

    
    /**
     * Tints each non-selected row with its item's folder colour.
     */
    private static class MarketWatchRow extends StyledTableRow<MarketWatchItem> {

        /**
         * Empty and selected rows get no inline style, so the table's own selection look shows
         * through. The colour has '#' stripped and "26" appended as the alpha digits of an 8-digit
         * CSS hex: "#FF8800" becomes "-fx-background-color: #FF880026;".
         */
        void applyRowStyle() {
            MarketWatchItem item = (MarketWatchItem) getItem();
            if (isEmpty() || item == null) {
                applyStyle("");
                return;
            }

            if (isSelected()) {
                applyStyle("");
            } else if (item.getFolderColor() != null && !item.getFolderColor().isEmpty()) {
                try {
                    applyStyle("-fx-background-color: #"
                            + item.getFolderColor().replace("#", "")
                            + "26;");
                } catch (Exception e) {
                    applyStyle("");
                }
            } else {
                applyStyle("");
            }
        }

        /**
         * super.updateItem runs first so getItem and isEmpty already reflect the new item when the
         * style is chosen.
         */
        @Override
        protected void updateItem(MarketWatchItem item, boolean empty) {
            super.updateItem(item, empty);
            applyRowStyle();
        }
    }

}
