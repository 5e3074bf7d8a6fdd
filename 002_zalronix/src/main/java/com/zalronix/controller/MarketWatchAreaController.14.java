package com.zalronix.controller;

import com.zalronix.ui.UiTranslator;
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
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;

public class MarketWatchAreaController implements Initializable {

    private long lastUpdateTime = 0;

    @FXML
    private TableView<MarketWatchItem> marketWatchTable;

    // 拖拽状态
    private volatile MarketWatchItem currentDragItem = null;


    @FXML
    private ComboBox<String> tickSymbolComboBox;


    private ObservableList<MarketWatchItem> marketData;
    /** Tick 图的 bid/ask 序列 */
    private final List<Double> tickBidSeries = new ArrayList<>();
    private final List<Double> tickAskSeries = new ArrayList<>();
    private String tickChartSymbol = "EURUSD";

    // 价格涨跌的 CSS 伪类
    private static final javafx.css.PseudoClass PC_PRICE_UP   = javafx.css.PseudoClass.getPseudoClass("price-up");
    private static final javafx.css.PseudoClass PC_PRICE_DOWN = javafx.css.PseudoClass.getPseudoClass("price-down");

    /**
     * Tab切换事件
     */
    private void onTabChanged(ObservableValue<? extends Tab> obs, Tab old, Tab newTab) {
        // 只有切换到 "Ticks" Tab 时才联动 Market Watch 选中商品
        if (newTab != null && "Ticks".equals(UiTranslator.textOf(newTab))) {
            // The selection is read now, before runLater, so the chart follows the row that was
            // selected when the tab was switched.
            MarketWatchItem selected = marketWatchTable != null
                    ? marketWatchTable.getSelectionModel().getSelectedItem()
                    : null;
            // 先刷新符号列表
            refreshTickChartSymbols();

            // 在 runLater 里 setValue 并刷新图表
            Platform.runLater(() -> {
                if (selected != null && tickSymbolComboBox != null) {
                    tickSymbolComboBox.setValue(selected.getSymbol());
                    tickChartSymbol = selected.getSymbol();
                } else if (tickSymbolComboBox != null && !tickSymbolComboBox.getItems().isEmpty()
                        && tickSymbolComboBox.getValue() == null) {
                    // When no row is selected, the first symbol is chosen only if the combo box
                    // has no value yet; an existing choice is kept.
                    tickSymbolComboBox.setValue(tickSymbolComboBox.getItems().get(0));
                    tickChartSymbol = tickSymbolComboBox.getItems().get(0);
                }
                // 清空旧图序列
                if (tickBidSeries != null) tickBidSeries.clear();
                if (tickAskSeries != null) tickAskSeries.clear();

                // This runs after both series have been emptied, so points from the previous
                // symbol are not mixed with the new one.
                updateTickChartPrices();
            });
        }
    }

    /**
     * 拖放处理方法
     */
    private void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        boolean moved = false;
        if (db.hasString()) {
            String dragData = db.getString();
            System.out.println("📥 DROP received: " + dragData);
            // Drag data is expected as "symbol|index". Only the index locates the item; the symbol
            // is only logged.
            String[] parts = dragData.split("\\|");
            if (parts.length >= 2) {
                try {
                    String symbol = parts[0];
                    int fromIndex = Integer.parseInt(parts[1].trim());
                    double dropY = event.getY();
                    // getFixedCellSize is not positive when no fixed size is set, so 28 is used as
                    // the row height in that case.
                    int rowHeight = (int) marketWatchTable.getFixedCellSize();
                    if (rowHeight <= 0) rowHeight = 28;
                    // The drop Y is shifted up by 25 and floored at 0 before it is divided by the
                    // row height. With the 28 fallback, a drop at Y=100 gives (100-25)/28 = 2,
                    // which is row index 2.
                    double adjustedY = dropY - 25;
                    if (adjustedY < 0) adjustedY = 0;
                    int toIndex = (int) (adjustedY / rowHeight);
                    if (toIndex < 0) toIndex = 0;
                    // This clamps the target to the last row. On an empty list it becomes -1, but
                    // the fromIndex check below then rejects the move.
                    if (toIndex >= marketData.size()) toIndex = marketData.size() - 1;
                    System.out.println("📍 Drop Y=" + dropY + ", adjustedY=" + adjustedY + ", rowHeight=" + rowHeight);
                    System.out.println("📍 Moving " + symbol + " from index " + fromIndex + " to index " + toIndex);
                    if (fromIndex >= 0 && fromIndex < marketData.size() && fromIndex != toIndex) {
                        MarketWatchItem item = marketData.remove(fromIndex);
                        // Removing the item shifts later rows up by one, so a downward target is
                        // reduced by one. Moving index 1 to 3 in five rows inserts the item at
                        // index 2.
                        if (toIndex > fromIndex) toIndex--;
                        if (toIndex < 0) toIndex = 0;
                        if (toIndex > marketData.size()) toIndex = marketData.size();
                        marketData.add(toIndex, item);
                        marketWatchTable.getSelectionModel().select(toIndex);
                        marketWatchTable.scrollTo(toIndex);
                        // State is saved only after a real move, never on a rejected drop.
                        saveMarketWatchState();
                        System.out.println("✅ MOVED: " + symbol + " to position " + toIndex);
                        moved = true;
                    } else {
                        System.out.println("\u26a0\ufe0f Same position or invalid index, no move needed");
                    }
                } catch (NumberFormatException e) {
                    System.err.println("❌ Parse error for: " + dragData + " - " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    System.err.println("❌ Drop error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // Success is reported only when a move actually happened. A parse error, a bad index or a
        // same-row drop all report false.
        event.setDropCompleted(moved);
        event.consume();
    }

    private static void onDragOver(DragEvent event) {
        if (event.getDragboard().hasString()) {
            // Only string payloads are accepted, and only as a move. The event is consumed either
            // way.
            event.acceptTransferModes(TransferMode.MOVE);
        }
        event.consume();
    }

    /**
     * 表格单击：点在符号行和表头之外时清除选中。
     */
    private void onTableClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) return;
        // Only a primary click that hits neither a symbol row nor the header clears the selection
        // and the pending drag item.
        if (symbolRowItemAt(event) == null && !onTableHeader(event)) {
            currentDragItem = null;
            marketWatchTable.getSelectionModel().clearSelection();
        }
    }

    /**
     * 双击：仅当左键双击且命中 MarketWatchItem 时，打开新单弹窗。
     */
    private void onRowDoubleClick(MouseEvent event) {
        // Exactly two clicks are required, so a triple click does not open a second dialog.
        if (event.getClickCount() != 2 || event.getButton() != MouseButton.PRIMARY) return;
        MarketWatchItem item = symbolRowItemAt(event);
        if (item != null) {
            System.out.println("🎯 DOUBLE-CLICK: " + item.getSymbol());
            openNewOrderDialog(item.getSymbol());
        }
    }

    /**
     * 键盘首字母快速跳转/选择
     */
    private void onKeyTyped(KeyEvent event) {
        String s = event.getCharacter();
        if (s == null || s.isEmpty()) return;

        char c = Character.toLowerCase(s.charAt(0));
        if (!Character.isLetterOrDigit(c)) return;

        List<MarketWatchItem> items = marketWatchTable.getItems();
        if (items == null || items.isEmpty()) return;

        int n = items.size();
        int start = marketWatchTable.getSelectionModel().getSelectedIndex();

        // 从当前选中行的下一项开始，循环向下查找首字母匹配项
        for (int i = 1; i <= n; i++) {
            // getSelectedIndex is -1 when nothing is selected, so the scan then starts at row 0.
            // The double modulo keeps idx non-negative. With n=5 and start=3, the rows are checked
            // in the order 4, 0, 1, 2, 3.
            int idx = ((start + i) % n + n) % n;
            MarketWatchItem it = items.get(idx);
            String sym = it != null ? it.getSymbol() : null;
            if (sym == null || sym.isEmpty()) continue;
            // The comparison ignores case. The current row is checked last, so typing the same
            // letter again cycles through every symbol that starts with it.
            if (Character.toLowerCase(sym.charAt(0)) == c) {
                marketWatchTable.getSelectionModel().select(idx);
                marketWatchTable.scrollTo(idx);
                // The key is consumed only on a match, so other typed keys still reach the table.
                event.consume();
                return;
            }
        }
    }



    /**
     * 价格更新监听器接口
     */
    public interface PriceUpdateListener {
        void onPriceUpdate(String symbol, double bid, double ask, long time);
    }



    /**
     * 带勾选状态的商品项
     */
    private static class SymbolCheckItem {
        /**
         * Symbol and name are fixed; only the check state can change.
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
     * Each cell remembers what it last applied and skips repeated setStyle, style-class and
     * pseudo-class calls when nothing has changed.
     */
    private static abstract class StyledTableCell<S, T> extends TableCell<S, T> {
        private String appliedStyle = "";
        private String appliedClass = "";
        /**
         * MIN_VALUE matches no real direction, so the first call always sets both pseudo-classes,
         * even for 0.
         */
        private int appliedDirection = Integer.MIN_VALUE;

        protected final void applyStyle(String style) {
            // null is treated as "", so a null style and an empty style compare equal and cause no
            // extra setStyle.
            String normalized = style == null ? "" : style;
            if (!appliedStyle.equals(normalized)) {
                appliedStyle = normalized;
                setStyle(normalized);
            }
        }

        /**
         * Classes are only ever added, never removed. appliedClass tracks only the most recent
         * one, so switching back to an earlier name re-checks the list instead of adding a
         * duplicate.
         */
        protected final void attachStyleClass(String className) {
            if (className == null || className.isEmpty() || appliedClass.equals(className)) return;
            appliedClass = className;
            if (!getStyleClass().contains(className)) {
                getStyleClass().add(className);
            }
        }

        /**
         * A positive direction sets price-up, a negative one sets price-down, and zero clears
         * both.
         */
        protected final void setPriceDirection(int direction) {
            if (appliedDirection == direction) return;
            appliedDirection = direction;
            pseudoClassStateChanged(PC_PRICE_UP, direction > 0);
            pseudoClassStateChanged(PC_PRICE_DOWN, direction < 0);
        }
    }

    /**
     * This uses the same caching as StyledTableCell, applied to the row's inline style.
     */
    private static abstract class StyledTableRow<T> extends TableRow<T> {
        private String appliedStyle = "";

        protected final void applyStyle(String style) {
            String normalized = style == null ? "" : style;
            if (!appliedStyle.equals(normalized)) {
                appliedStyle = normalized;
                setStyle(normalized);
            }
        }
    }

    private static class MarketWatchRow extends StyledTableRow<MarketWatchItem> {
        void applyRowStyle() {
            MarketWatchItem item = getItem();
            if (isEmpty() || item == null) {
                applyStyle("");
                return;
            }
            // Selected rows get no inline background, so the folder tint does not cover the
            // table's selection styling.
            if (isSelected()) {
                applyStyle("");
                return;
            }
            // A leading '#' is stripped and "26" is appended as the alpha byte (0x26 = 38/255,
            // about 15% opacity). For example, "#FF8800" becomes "#FF880026".
            if (item.getFolderColor() != null && !item.getFolderColor().isEmpty()) {
                try {
                    String hex = item.getFolderColor().replace("#", "");
                    applyStyle("-fx-background-color: #" + hex + "26;");
                } catch (Exception e) {
                    applyStyle("");
                }
            } else {
                applyStyle("");
            }
        }

        @Override
        protected void updateItem(MarketWatchItem item, boolean empty) {
            // super.updateItem runs first so that isEmpty and getItem already reflect the new item
            // when the style is chosen.
            super.updateItem(item, empty);
            applyRowStyle();
        }
    }

    /**
     * 表格行数据
     */
    public static class MarketWatchItem {
        private final StringProperty symbol = new SimpleStringProperty();
        private final DoubleProperty bid = new SimpleDoubleProperty();
        private final DoubleProperty ask = new SimpleDoubleProperty();
        private final DoubleProperty high = new SimpleDoubleProperty();
        private final DoubleProperty low = new SimpleDoubleProperty();
        private final DoubleProperty spread = new SimpleDoubleProperty();
        private final StringProperty time = new SimpleStringProperty();

        // 用于颜色变化的额外属性
        private double priceChange = 0.0; // 正数=上涨, 负数=下跌
        private long lastChangeTime = 0;
        private Color lastColor = Color.BLACK;
        private int lastDirection = 0; // 1=上涨，-1=下跌，0=无变化

        // ===== Bid/Ask 独立刷新颜色缓存 =====
        public double lastBidValue = 0.0;
        public long lastBidChangeTime = 0L;
        public Color lastBidColor = Color.BLUE;

        public double lastAskValue = 0.0;
        public long lastAskChangeTime = 0L;
        public Color lastAskColor = Color.BLACK;

        // 最后更新时间
        public long lastUpdateTime = System.currentTimeMillis();

        private String folderColor = null;

        public MarketWatchItem(String symbol, double bid, double ask,
                               double high, double low, double spread) {
            this.symbol.set(symbol);
            this.bid.set(bid);
            this.ask.set(ask);
            this.high.set(high);
            this.low.set(low);
            this.spread.set(spread);
            // This is the local wall-clock time at creation, formatted as HH:mm:ss, until setTime
            // replaces it.
            this.time.set(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            // All three colours start blue, overriding the field initialisers; the ask colour is
            // declared black.
            this.lastBidColor = Color.BLUE; // 初始颜色
            this.lastAskColor = Color.BLUE;
            this.lastColor = Color.BLUE;
        }

        // Getters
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
        public void setLastUpdateTime(long time) { this.lastUpdateTime = time; }
        public String getFolderColor() { return folderColor; }
        public void setFolderColor(String color) { this.folderColor = color; }
        public void setSymbol(String symbol) { this.symbol.set(symbol); }
        public void setBid(double bid) { this.bid.set(bid); }
        public void setAsk(double ask) { this.ask.set(ask); }
        public void setHigh(double high) { this.high.set(high); }
        public void setLow(double low) { this.low.set(low); }
        public void setSpread(double spread) { this.spread.set(spread); }
        public void setTime(String time) { this.time.set(time); }

        public void setPriceChange(double priceChange) {
            // A zero change also leaves the direction and lastChangeTime unchanged. Only a
            // non-zero change restamps the time.
            this.priceChange = priceChange;

            // 根据变化方向设置颜色
            if (priceChange > 0) {
                this.lastColor = Color.BLUE;
                this.lastChangeTime = System.currentTimeMillis();
                this.lastDirection = 1;
            } else if (priceChange < 0) {
                this.lastColor = Color.RED;
                this.lastChangeTime = System.currentTimeMillis();
                this.lastDirection = -1;
            }
            // 注意：如果priceChange=0，保持原来的颜色
        }

        // Property getters
        public StringProperty symbolProperty() { return symbol; }
        public DoubleProperty bidProperty() { return bid; }
        public DoubleProperty askProperty() { return ask; }
        public DoubleProperty highProperty() { return high; }
        public DoubleProperty lowProperty() { return low; }
        public DoubleProperty spreadProperty() { return spread; }
        public StringProperty timeProperty() { return time; }

        @Override
        public String toString() {
            // Prices are printed with five decimals, so quotes with more digits are rounded in
            // this output.
            return String.format("MarketWatchItem{symbol='%s', bid=%.5f, ask=%.5f, change=%.5f}",
                    getSymbol(), getBid(), getAsk(), getPriceChange());
        }
    }

    /**
     * 持久化状态类
     */
    public static class MarketWatchState {
        public List<String> symbols = new ArrayList<>();
        public String lastFolder = "Major Forex";
        public long lastModified = System.currentTimeMillis();
        public Map<String, double[]> lastPrices = new HashMap<>();

        public boolean spreadColumnVisible = false; // 默认关闭
        public boolean highLowColumnVisible = true; // 默认显示 High/Low
        public boolean timeColumnVisible = false; // 默认隐藏 Time

        public MarketWatchState() {}

        public MarketWatchState(List<String> symbols, String folder) {
            // The list is copied, so later changes to the caller's list do not alter this state. A
            // null list throws here.
            this.symbols = new ArrayList<>(symbols);
            this.lastFolder = folder;
            this.lastModified = System.currentTimeMillis();
        }
    }
}
