/*
 * Shows closed trades and balance operations in a JavaFX table for the account-history tab, with
 * formatted columns, a period and type filter in a context menu, a summary bar, and HTML and CSV
 * export. setData must run after FXML injection. It wraps the given closed-trades list in the
 * FilteredList that the table, every filter, both exports and the summary read. A range whose
 * start and end are both today is filtered locally; any other menu range asks IntegrationClient
 * for server history, which is loaded into serverRangeList and swapped in as the FilteredList's
 * source. While a server summary is cached it replaces the locally computed totals, until a today
 * range or clearHistory drops it; column visibility is kept in java.util.prefs.
 */
package com.zalronix.controller;

import com.zalronix.chart.integration.IntegrationClient;
import com.zalronix.model.Trade;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

/**
 * AccountHistoryTabController - Controller للـ Account History Tab
 * 
 * - فلترة حسب الفترة الزمنية (Today / This Week / Custom Period ...)
 * - طلب التاريخ من الخادم للفترات السابقة
 * - Export to HTML report
 * - Export to CSV/Excel
 * - Summary bar
 */
public class AccountHistoryTabController implements Initializable {
	
    /**
     * The table's items are always some FilteredList, whose source is either the list passed to
     * setData or serverRangeList; most methods check the table for null before touching it.
     */
    @FXML private TableView<Trade> accountHistoryTable;

    /**
     * FXML-injected columns; setupAccountHistoryTableColumns configures each one only when it is
     * non-null, so a layout that leaves some of them out still works.
     */
    @FXML private TableColumn<Trade, String> historyTicketColumn;
    @FXML private TableColumn<Trade, String> historySymbolColumn;
    @FXML private TableColumn<Trade, String> historyTypeColumn;
    @FXML private TableColumn<Trade, Double> historyVolumeColumn;
    @FXML private TableColumn<Trade, LocalDateTime> historyOpenTimeColumn;
    @FXML private TableColumn<Trade, Double> historyOpenPriceColumn;
    @FXML private TableColumn<Trade, LocalDateTime> historyCloseTimeColumn;
    @FXML private TableColumn<Trade, Double> historyClosePriceColumn;
    @FXML private TableColumn<Trade, String> historySLColumn;
    @FXML private TableColumn<Trade, String> historyTPColumn;
    @FXML private TableColumn<Trade, Double> historyProfitColumn;
    @FXML private TableColumn<Trade, String> historyCommentColumn;

    /**
     * Injected but not read by any method here; the export methods behind them can also be reached
     * through the table's context menu.
     */
    @FXML private Button exportHTMLBtn;
    @FXML private Button exportCSVBtn;

    // أعمدة Account History الإضافية (Commissions, Taxes, Swap)
    private TableColumn<Trade, Number> historyCommissionsColumn;
    /**
     * Built in code rather than FXML; they stay null until createAdditionalHistoryColumns runs,
     * and that null check keeps repeated setData calls from adding a second copy to the table.
     */
    private TableColumn<Trade, Number> historyTaxesColumn;
    private TableColumn<Trade, Number> historySwapColumn;

    // مفاتيح التخزين لظهور أعمدة تبويب التاريخ
    private static final String PREF_KEY_HIST_COL_COMMISSIONS = "history.col.commissions";
    /**
     * Each key stores one boolean per column. buildHistColCheck writes it when the user toggles a
     * column, and applyPersistedHistoryColumnVisibility reads it back. Commissions, taxes and swap
     * default to hidden, and the remaining columns default to shown.
     */
    private static final String PREF_KEY_HIST_COL_TAXES       = "history.col.taxes";
    private static final String PREF_KEY_HIST_COL_SWAP        = "history.col.swap";
    private static final String PREF_KEY_HIST_COL_COMMENT     = "history.col.comment";
    private static final String PREF_KEY_HIST_COL_SL          = "history.col.sl";
    private static final String PREF_KEY_HIST_COL_TP          = "history.col.tp";
    private static final String PREF_KEY_HIST_COL_OPENTIME    = "history.col.openTime";
    private static final String PREF_KEY_HIST_COL_OPENPRICE   = "history.col.openPrice";
    private static final String PREF_KEY_HIST_COL_CLOSETIME   = "history.col.closeTime";
    private static final String PREF_KEY_HIST_COL_CLOSEPRICE  = "history.col.closePrice";

    @FXML private HBox summaryBar;
    /**
     * These labels are written by updateSummaryBar, applyServerHistorySummary, setSummaryValues
     * and zeroSummaryLabels, each behind a null check. updateSummaryBar returns early when this
     * profit label is null, so it gates the local summary as a whole.
     */
    @FXML private Label summaryProfitLabel;
    @FXML private Label summaryCreditLabel;
    @FXML private Label summaryDepositLabel;
    @FXML private Label summaryWithdrawalLabel;
    @FXML private Label summaryBalanceLabel;

    // Summary Labels إضافية (Swap, Tax)
    @FXML private Label summarySwapLabel;
    /**
     * setSummaryValues leaves these two labels alone; only the other summary writers change them.
     */
    @FXML private Label summaryTaxLabel;

	
	
	
    /**
     * The list handed to setData, kept by identity: when setData receives the same instance again,
     * it keeps the existing FilteredList and its predicate instead of rebuilding them.
     */
    private ObservableList<Trade> masterClosedTradesList;
    /**
     * Single view shared by the table, the exports and the local summary. Replacing it needs a
     * matching setItems call on the table, or the table keeps showing the old wrapper.
     */
    private FilteredList<Trade> filteredClosedTrades;
    /**
     * Supplies the account number for server requests and the balance and credit shown locally; it
     * is null until setData runs.
     */
    private BottomTabsAreaController mainBottomTabsController;
    
    // قائمة منفصلة تستقبل صفقات من الخادم لنطاق زمني محدد
    private final javafx.collections.ObservableList<Trade> serverRangeList = javafx.collections.FXCollections.observableArrayList();
    // آخر ملخص مستلم من الخادم (null = العرض محلي ولا تفرض ملخص الخادم)
    private java.util.Map<String, Object> cachedServerSummary = null;

    /**
     * Used by both time columns and both exports: year first with dot separators, then 24-hour
     * time with seconds.
     */
    private static final DateTimeFormatter DATE_FORMAT = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
    


    
 // ════════════════════════════════════════════════════════
 // Account History Columns Visibility Persistence (PREF_KEY_HIST_COL_*)
 // ════════════════════════════════════════════════════════

 private java.util.prefs.Preferences historyPrefs() {
     // The node is keyed by this class's package, so any other code in the same package that uses
     // the same key names reads and writes the same values.
     return java.util.prefs.Preferences.userNodeForPackage(AccountHistoryTabController.class);
 }

 /**
  * If reading the preference store throws, the caller gets the column's built-in default rather
  * than an error.
  */
 private boolean loadHistBoolPref(String key, boolean defaultValue) {
     try { return historyPrefs().getBoolean(key, defaultValue); }
     catch (Exception e) { return defaultValue; }
 }

 /**
  * A failed write is dropped: the column still changes for this session, but the choice is lost on
  * the next start.
  */
 private void saveHistBoolPref(String key, boolean value) {
     try { historyPrefs().putBoolean(key, value); }
     catch (Exception ignored) {}
 }
    
    /**
     * Only logs. Table, columns and menu are set up in setData, because the data and the parent
     * controller arrive after FXML loading.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📋 AccountHistoryTabController (ENHANCED v2.0.1) initializing...");
        System.out.println("═══════════════════════════════════════════════════════════════");
    }
    
     // مسح سجل الحساب المعروض وملخصه
     public void clearHistory() {
         // Empties the server-range rows and drops the cached server summary, so later summaries
         // are computed from rows again. The table is pointed back at the current FilteredList,
         // whatever its source. If that wrapper sits over serverRangeList, which was just emptied,
         // the table ends up empty.
         Runnable clear = () -> {
             try {
                 serverRangeList.clear();
                 cachedServerSummary = null;
                 
                 // إعادة تعيين items للجدول
                 if (accountHistoryTable != null) {
                     accountHistoryTable.setItems(
                         filteredClosedTrades != null ? filteredClosedTrades
                             : javafx.collections.FXCollections.observableArrayList());
                     accountHistoryTable.refresh();
                 }
                 
                 // مسح فلتر التاريخ
                 if (filteredClosedTrades != null) {
                     // Removes any period or type filter, so every row of the wrapper's source
                     // shows again.
                     filteredClosedTrades.setPredicate(t -> true);
                 }
                 
                 // مسح ملخص التاريخ
                 zeroSummaryLabels();
                 
                 System.out.println("✅ V88: account history tab cleared");
             } catch (Exception e) {
                 System.err.println("❌ V88: clearHistory failed: " + e.getMessage());
             }
         };
         // Table and label changes must happen on the FX thread. When the caller is already on it,
         // the work runs inline and the cleared state is visible as soon as the method returns;
         // otherwise it is queued.
         if (Platform.isFxApplicationThread()) clear.run();
         else Platform.runLater(clear);
     }

     /**
      * Sets all seven summary labels to "0.00". setLabel also resets the style to inherit, which
      * removes the green and red colours set by the summary methods.
      */
     private void zeroSummaryLabels() {
         setLabel(summaryProfitLabel,     "0.00");
         setLabel(summaryCreditLabel,     "0.00");
         setLabel(summaryDepositLabel,    "0.00");
         setLabel(summaryWithdrawalLabel, "0.00");
         setLabel(summaryBalanceLabel,    "0.00");
         setLabel(summarySwapLabel,       "0.00");
         setLabel(summaryTaxLabel,        "0.00");
     }

     /**
      * Null labels are skipped, so an FXML layout missing some of them does not break a clear.
      */
     private void setLabel(javafx.scene.control.Label lbl, String val) {
         if (lbl != null) {
             lbl.setText(val);
             lbl.setStyle("-fx-text-fill: inherit;");
         }
     }
     /**
      * Main entry point, expected once FXML fields are injected. Passing the same list again only
      * refreshes the view. A new list gets a fresh unfiltered wrapper, a change listener, and a
      * rebuild of columns and context menu. A null list shows an empty table with columns but no
      * context menu.
      */
     public void setData(ObservableList<Trade> closedTradesList, 
            BottomTabsAreaController mainBottomTabsController) {

     System.out.println("📋 AccountHistoryTabController.setData() called");

     // Stored before the table check, so the parent controller is available for balance, credit
     // and server requests even if setup stops below.
     this.mainBottomTabsController = mainBottomTabsController;

     // Without the table nothing can be bound. masterClosedTradesList stays unset, and later
     // filters and server responses return early.
     if (accountHistoryTable == null) {
         System.err.println("❌ accountHistoryTable is NULL!");
         return;
     }

     if (closedTradesList != null) {

         // الحفاظ على نفس FilteredList القديم (والفلتر المطبق) إذا لم يتغير الـ source
         if (filteredClosedTrades != null && this.masterClosedTradesList == closedTradesList) {
             // Same instance as before: no new listener is added, and the current predicate,
             // including a server-range wrapper, is kept. Refresh and summary are queued onto the
             // FX thread.
             javafx.application.Platform.runLater(() -> {
                 accountHistoryTable.refresh();
                 updateSummaryBar();
             });
             System.out.println("✅ AccountHistoryTab refreshed (filter preserved)");
             return;
         }

         // أنشئ FilteredList جديدة
         this.masterClosedTradesList = closedTradesList;
         // The new wrapper starts unfiltered, so any earlier period, type or server-range view is
         // replaced by the full list.
         filteredClosedTrades = new FilteredList<>(
             this.masterClosedTradesList, 
             p -> true
         );

         // Any change to the source list triggers a refresh and a summary recomputation on the FX
         // thread, so changes made from other threads still reach the UI safely. The loop only
         // logs additions; c.next() has to be called before each change is queried.
         closedTradesList.addListener((ListChangeListener<Trade>) c -> {
             while (c.next()) {
                 if (c.wasAdded()) {
                     System.out.println("📊 History: " + c.getAddedSize() + " trade(s) ADDED");
                 }
             }
             javafx.application.Platform.runLater(() -> {
                 accountHistoryTable.refresh();
                 updateSummaryBar();
             });
         });

         // The table shows the filtered view, never the raw list, so the predicates applied later
         // take effect on screen.
         accountHistoryTable.setItems(filteredClosedTrades);

         // Columns must be set up before the context menu: buildHistColCheck reads the additional
         // columns created here and their persisted visibility. Built the other way round, those
         // check items would be disabled and unticked.
         setupAccountHistoryTableColumns();
         setupContextMenuForHistoryTable();
         updateSummaryBar();

         System.out.println("✅ AccountHistoryTabController fully initialized");

     } else {
         System.err.println("⚠️ Received null closedTradesList");
         // Null input: an empty placeholder list is shown and columns are set up. No context menu
         // is attached, so filtering and menu export are not offered.
         accountHistoryTable.setItems(FXCollections.observableArrayList());
         setupAccountHistoryTableColumns();
     }
 }

     /**
      * Rerunning replaces the cell factories of the FXML columns; the three additional columns are
      * created only once, and saved visibility is applied on every run.
      */
     private void setupAccountHistoryTableColumns() {
    	    if (accountHistoryTable == null) return;

    	    if (historyTicketColumn != null) historyTicketColumn.setCellValueFactory(new PropertyValueFactory<>("ticket"));
    	    if (historySymbolColumn != null) historySymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));

    	    if (historyTypeColumn != null) {
    	        historyTypeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
    	        historyTypeColumn.setCellFactory(column -> new TableCell<Trade, String>() {
    	            @Override
    	            protected void updateItem(String item, boolean empty) {
    	                super.updateItem(item, empty);
    	                // Cells are reused across rows, so an empty cell must clear both text and
    	                // style, or it would keep a previous row's colour.
    	                if (empty || item == null) { setText(null); setStyle(""); }
    	                else {
    	                    setText(item);
    	                    // Colour is chosen by substring, so a type like "BUY LIMIT" also gets
    	                    // the buy colour. Types with neither word get no style.
    	                    if (item.toUpperCase().contains("BUY")) setStyle("-fx-text-fill: #0088FF; -fx-font-weight: bold;");
    	                    else if (item.toUpperCase().contains("SELL")) setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
    	                    else setStyle("");
    	                }
    	            }
    	        });
    	    }
    	    if (historyVolumeColumn != null) {
    	        historyVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
    	        // Volume is always shown with two decimals, so 0.1 becomes "0.10" and a null value
    	        // leaves the cell blank.
    	        historyVolumeColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
    	            @Override
    	            protected void updateItem(Double item, boolean empty) {
    	                super.updateItem(item, empty);
    	                setText(empty || item == null ? null : String.format("%.2f", item));
    	            }
    	        });
    	    }

    	    if (historyOpenTimeColumn != null) {
    	        historyOpenTimeColumn.setCellValueFactory(new PropertyValueFactory<>("openTime"));
    	        // Open time uses DATE_FORMAT; a trade with no open time shows an empty cell.
    	        historyOpenTimeColumn.setCellFactory(column -> new TableCell<Trade, LocalDateTime>() {
    	            @Override
    	            protected void updateItem(LocalDateTime item, boolean empty) {
    	                super.updateItem(item, empty);
    	                setText(empty || item == null ? null : item.format(DATE_FORMAT));
    	            }
    	        });
    	    }

    	    if (historyOpenPriceColumn != null) {
    	        historyOpenPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
    	        // Prices use a per-symbol precision, so a JPY pair shows 3 decimals and an
    	        // unlisted symbol shows 5.
    	        historyOpenPriceColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
    	            @Override
    	            protected void updateItem(Double item, boolean empty) {
    	                super.updateItem(item, empty);
    	                if (empty || item == null) { setText(null); }
    	                else {
    	                    // Trade object accessible via getTableView().getItems().get(getIndex())
    	                    Trade tr = getTableView().getItems().get(getIndex());
    	                    // getIndex is the row's position in the table's current items, which
    	                    // is the filtered view, so the symbol read here belongs to the same
    	                    // row as the price.
    	                    int decimals = getDecimalsForSymbol(tr.getSymbol());
    	                    setText(String.format("%." + decimals + "f", item));
    	                }
    	            }
    	        });
    	    }

    	    if (historyCloseTimeColumn != null) {
    	        historyCloseTimeColumn.setCellValueFactory(new PropertyValueFactory<>("closeTime"));
    	        historyCloseTimeColumn.setCellFactory(column -> new TableCell<Trade, LocalDateTime>() {
    	            @Override
    	            protected void updateItem(LocalDateTime item, boolean empty) {
    	                super.updateItem(item, empty);
    	                // Close time uses the same pattern as open time; missing values give an
    	                // empty cell.
    	                setText(empty || item == null ? null : item.format(DATE_FORMAT));
    	            }
    	        });
    	    }

    	    if (historyClosePriceColumn != null) {
    	        historyClosePriceColumn.setCellValueFactory(new PropertyValueFactory<>("closePrice"));
    	        historyClosePriceColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
    	            @Override
    	            protected void updateItem(Double item, boolean empty) {
    	                super.updateItem(item, empty);
    	                if (empty || item == null) { setText(null); }
    	                else {
    	                    // Same per-symbol precision as the open price column, for example 2
    	                    // decimals for a symbol containing XAU.
    	                    Trade tr = getTableView().getItems().get(getIndex());
    	                    int decimals = getDecimalsForSymbol(tr.getSymbol());
    	                    setText(String.format("%." + decimals + "f", item));
    	                }
    	            }
    	        });
    	    }

    	    if (historySLColumn != null) {
    	        // Builds a new string property each time the cell is evaluated, so the text is a
    	        // snapshot of the trade; a table refresh reads it again. Null or exactly zero
    	        // shows "--".
    	        historySLColumn.setCellValueFactory(cell -> {
    	            Double sl = cell.getValue().getSl();
    	            if (sl == null || sl == 0.0) return new javafx.beans.property.SimpleStringProperty("--");
    	            int decimals = getDecimalsForSymbol(cell.getValue().getSymbol());
    	            return new javafx.beans.property.SimpleStringProperty(String.format("%." + decimals + "f", sl));
    	        });
    	    }

    	    if (historyTPColumn != null) {
    	        // Same rule as stop loss: no take-profit or a zero value gives "--"; otherwise the
    	        // symbol's precision is used.
    	        historyTPColumn.setCellValueFactory(cell -> {
    	            Double tp = cell.getValue().getTp();
    	            if (tp == null || tp == 0.0) return new javafx.beans.property.SimpleStringProperty("--");
    	            int decimals = getDecimalsForSymbol(cell.getValue().getSymbol());
    	            return new javafx.beans.property.SimpleStringProperty(String.format("%." + decimals + "f", tp));
    	        });
    	    }

    	    if (historyProfitColumn != null) {
    	        historyProfitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));
    	        // Profit is always two decimals: green and bold above zero, red and bold below,
    	        // plain at exactly zero.
    	        historyProfitColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
    	            @Override
    	            protected void updateItem(Double item, boolean empty) {
    	                super.updateItem(item, empty);
    	                if (empty || item == null) { setText(null); setStyle(""); }
    	                else {
    	                    setText(String.format("%.2f", item));
    	                    if (item > 0) setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
    	                    else if (item < 0) setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
    	                    else setStyle("");
    	                }
    	            }
    	        });
    	    }

    	    // Comment text is shown as is; the trade-only and deleted-order filters look for
    	    // "Deleted" in this field.
    	    if (historyCommentColumn != null) historyCommentColumn.setCellValueFactory(new PropertyValueFactory<>("comment"));

    	    // Called after the FXML columns are configured, so the three extra columns are
    	    // appended at the end of the table's column list.
    	    createAdditionalHistoryColumns();

    	    // تطبيق الإظهار المحفوظ لأعمدة Account History
    	    applyPersistedHistoryColumnVisibility();

    	    System.out.println("✅ History table columns configured");
    	}

     // إنشاء أعمدة Commissions | Taxes | Swap (إن لم تكن موجودة)
     private void createAdditionalHistoryColumns() {
         // Without the table the columns could not be attached, so nothing is created and the
         // fields stay null.
         if (accountHistoryTable == null) return;

         // Commissions
         if (historyCommissionsColumn == null) {
             historyCommissionsColumn = new TableColumn<>("Commissions");
             historyCommissionsColumn.setCellValueFactory(new PropertyValueFactory<>("commission"));
             // Any non-zero commission is shown in red, whatever its sign; zero keeps the default
             // style.
             historyCommissionsColumn.setCellFactory(col -> new TableCell<Trade, Number>() {
                 @Override protected void updateItem(Number item, boolean empty) {
                     super.updateItem(item, empty);
                     if (empty || item == null) { setText(null); setStyle(""); }
                     else {
                         double v = item.doubleValue();
                         setText(String.format("%.2f", v));
                         setStyle(v != 0 ? "-fx-text-fill: #CC0000;" : "");
                     }
                 }
             });
             // The hidden default set here is overwritten immediately by
             // applyPersistedHistoryColumnVisibility, which keeps hidden as the default when no
             // preference is stored.
             historyCommissionsColumn.setPrefWidth(90);
             historyCommissionsColumn.setVisible(false); //  مخفي افتراضياً
             accountHistoryTable.getColumns().add(historyCommissionsColumn);
         }

         // Taxes
         if (historyTaxesColumn == null) {
             historyTaxesColumn = new TableColumn<>("Taxes");
             historyTaxesColumn.setCellValueFactory(new PropertyValueFactory<>("taxes"));
             // Same display rule as commissions: two decimals, red for any non-zero amount.
             historyTaxesColumn.setCellFactory(col -> new TableCell<Trade, Number>() {
                 @Override protected void updateItem(Number item, boolean empty) {
                     super.updateItem(item, empty);
                     if (empty || item == null) { setText(null); setStyle(""); }
                     else {
                         double v = item.doubleValue();
                         setText(String.format("%.2f", v));
                         setStyle(v != 0 ? "-fx-text-fill: #CC0000;" : "");
                     }
                 }
             });
             historyTaxesColumn.setPrefWidth(80);
             historyTaxesColumn.setVisible(false); //  مخفي افتراضياً
             accountHistoryTable.getColumns().add(historyTaxesColumn);
         }

         // Swap
         if (historySwapColumn == null) {
             historySwapColumn = new TableColumn<>("Swap");
             historySwapColumn.setCellValueFactory(new PropertyValueFactory<>("swap"));
             // Swap is the only additional column coloured by sign: dark green when positive, red
             // when negative, plain at zero.
             historySwapColumn.setCellFactory(col -> new TableCell<Trade, Number>() {
                 @Override protected void updateItem(Number item, boolean empty) {
                     super.updateItem(item, empty);
                     if (empty || item == null) { setText(null); setStyle(""); }
                     else {
                         double v = item.doubleValue();
                         setText(String.format("%.2f", v));
                         if      (v > 0) setStyle("-fx-text-fill: #006600;");
                         else if (v < 0) setStyle("-fx-text-fill: #CC0000;");
                         else            setStyle("");
                     }
                 }
             });
             historySwapColumn.setPrefWidth(80);
             historySwapColumn.setVisible(false); //  مخفي افتراضياً
             accountHistoryTable.getColumns().add(historySwapColumn);
         }
     }

     // تطبيق الإظهار المحفوظ لجميع أعمدة Account History
     private void applyPersistedHistoryColumnVisibility() {
         // Applies saved visibility to each column that exists. The three added money columns
         // default to hidden and the rest to shown, so a fresh install shows the FXML columns
         // only.
         if (historyCommissionsColumn != null)
             historyCommissionsColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMISSIONS, false));
         if (historyTaxesColumn != null)
             historyTaxesColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TAXES, false));
         if (historySwapColumn != null)
             historySwapColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SWAP, false));
         if (historyCommentColumn != null)
             historyCommentColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMENT, true));
         if (historySLColumn != null)
             historySLColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SL, true));
         if (historyTPColumn != null)
             historyTPColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TP, true));
         if (historyOpenTimeColumn != null)
             historyOpenTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENTIME, true));
         if (historyOpenPriceColumn != null)
             historyOpenPriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENPRICE, true));
         if (historyCloseTimeColumn != null)
             historyCloseTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSETIME, true));
         if (historyClosePriceColumn != null)
             historyClosePriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSEPRICE, true));
     }
	 // إضافة Context Menu للجدول
     private void setupContextMenuForHistoryTable() {
         // Builds a new menu on each full setData. Every period item goes through
         // filterHistoryByDateRange, whose today check decides between local filtering and a
         // server request.
         ContextMenu contextMenu = new ContextMenu();
         
         MenuItem allHistory = new MenuItem("All History");
         // Five years back through today never counts as today-only, so "All History" always goes
         // to the server.
         allHistory.setOnAction(e -> {
             LocalDate today = LocalDate.now();
             filterHistoryByDateRange(today.minusYears(5), today, "All History");
         });
         MenuItem today = new MenuItem("Today");

         // The only item whose start and end are both today, so it always filters the local list
         // and clears any cached server summary.
         today.setOnAction(e -> {
             LocalDate todayDate = LocalDate.now();
             filterHistoryByDateRange(todayDate, todayDate, "Today");
         });

         MenuItem yesterday = new MenuItem("Yesterday");

         yesterday.setOnAction(e -> {
             LocalDate yesterdayDate = LocalDate.now().minusDays(1);
             filterHistoryByDateRange(yesterdayDate, yesterdayDate, "Yesterday");
         });

         MenuItem thisWeek = new MenuItem("This Week");

         thisWeek.setOnAction(e -> {
             // previousOrSame keeps Monday when today is Monday. On a Monday this range becomes
             // today to today and is filtered locally like "Today"; on other days it goes to the
             // server.
             LocalDate weekStart = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
             LocalDate weekEnd = LocalDate.now();
             filterHistoryByDateRange(weekStart, weekEnd, "This Week");
         });

         MenuItem thisMonth = new MenuItem("This Month");

         thisMonth.setOnAction(e -> {
             // On the first day of the month the range is today to today, so this item also takes
             // the local path on that day.
             LocalDate monthStart = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
             LocalDate monthEnd = LocalDate.now();
             filterHistoryByDateRange(monthStart, monthEnd, "This Month");
         });

         MenuItem lastMonth = new MenuItem("Last Month");

         lastMonth.setOnAction(e -> {
             // Both ends are moved back one month before snapping to its first and last day, so in
             // January the range covers all of December of the previous year.
             LocalDate lastMonthStart = LocalDate.now().minusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
             LocalDate lastMonthEnd = LocalDate.now().minusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
             filterHistoryByDateRange(lastMonthStart, lastMonthEnd, "Last Month");
         });

         MenuItem last3Months = new MenuItem("Last 3 Months");

         last3Months.setOnAction(e -> {
             // Starts on the first day of the month two months back, so it covers two full
             // previous months plus the current month up to today.
             LocalDate start = LocalDate.now().minusMonths(2).with(TemporalAdjusters.firstDayOfMonth());
             LocalDate end = LocalDate.now();
             filterHistoryByDateRange(start, end, "Last 3 Months");
         });

         MenuItem last6Months = new MenuItem("Last 6 Months");

         last6Months.setOnAction(e -> {
             // Same pattern as the three-month item: five full previous months plus the current
             // month so far.
             LocalDate start = LocalDate.now().minusMonths(5).with(TemporalAdjusters.firstDayOfMonth());
             LocalDate end = LocalDate.now();
             filterHistoryByDateRange(start, end, "Last 6 Months");
         });

         MenuItem customPeriod = new MenuItem("Custom Period...");

         customPeriod.setOnAction(e -> {
             // The custom period does not go through the today check; its result is filtered
             // locally only.
             openProfessionalCustomPeriodDialog();
         });

         MenuItem showTradesOnly = new MenuItem("Show Trades Only");

         showTradesOnly.setOnAction(e -> {
             // Matches "Deleted" case-sensitively, and a null comment counts as a trade. The
             // predicate replaces any date predicate on the current wrapper rather than combining
             // with it, so on the local list it shows trades of every date, while on a server
             // range it keeps to the rows the server returned.
             filterHistoryByPredicate(
                 trade -> trade.getComment() == null || !trade.getComment().contains("Deleted"),
                 "Trades Only"
             );
         });

         MenuItem showOrdersOnly = new MenuItem("Show Deleted Orders Only");

         showOrdersOnly.setOnAction(e -> {
             // The inverse rule: a row is kept only when it has a comment containing "Deleted".
             filterHistoryByPredicate(
                 trade -> trade.getComment() != null && trade.getComment().contains("Deleted"),
                 "Deleted Orders Only"
             );
         });

         MenuItem exportHTML = new MenuItem("Export to HTML Report...");

         exportHTML.setOnAction(e -> exportToHTML());

         MenuItem exportCSV = new MenuItem("Export to CSV/Excel...");

         exportCSV.setOnAction(e -> exportToCSV());

         // قائمة الأعمدة (Columns) — يحفظ الاختيار
         javafx.scene.control.Menu columnsMenu = new javafx.scene.control.Menu("Columns");
         // Each check item is tied to the column object that exists at build time; a null column
         // gives a disabled entry.
         columnsMenu.getItems().addAll(
             buildHistColCheck("Open Time",    historyOpenTimeColumn,  PREF_KEY_HIST_COL_OPENTIME),
             buildHistColCheck("Open Price",   historyOpenPriceColumn, PREF_KEY_HIST_COL_OPENPRICE),
             buildHistColCheck("Close Time",   historyCloseTimeColumn,  PREF_KEY_HIST_COL_CLOSETIME),
             buildHistColCheck("Close Price",  historyClosePriceColumn, PREF_KEY_HIST_COL_CLOSEPRICE),
             new javafx.scene.control.SeparatorMenuItem(),
             buildHistColCheck("S/L",          historySLColumn,         PREF_KEY_HIST_COL_SL),
             buildHistColCheck("T/P",          historyTPColumn,         PREF_KEY_HIST_COL_TP),
             new javafx.scene.control.SeparatorMenuItem(),
             buildHistColCheck("Commissions",  historyCommissionsColumn, PREF_KEY_HIST_COL_COMMISSIONS),
             buildHistColCheck("Taxes",        historyTaxesColumn,      PREF_KEY_HIST_COL_TAXES),
             buildHistColCheck("Swap",         historySwapColumn,       PREF_KEY_HIST_COL_SWAP),
             new javafx.scene.control.SeparatorMenuItem(),
             buildHistColCheck("Comment",      historyCommentColumn,    PREF_KEY_HIST_COL_COMMENT)
         );

         contextMenu.getItems().addAll(
             allHistory,
             new SeparatorMenuItem(),
             today,
             yesterday,
             thisWeek,
             thisMonth,
             new SeparatorMenuItem(),
             lastMonth,
             last3Months,
             last6Months,
             new SeparatorMenuItem(),
             customPeriod,
             new SeparatorMenuItem(),
             showTradesOnly,
             showOrdersOnly,
             new SeparatorMenuItem(),
             columnsMenu,
             new SeparatorMenuItem(),
             exportHTML,
             exportCSV
         );

         // Replaces any earlier menu. The check items' ticks were taken from column visibility
         // when the menu was built.
         accountHistoryTable.setContextMenu(contextMenu);
         System.out.println("✅ History context menu configured");
     }
     // CheckMenuItem لإظهار/إخفاء عمود مع حفظ الاختيار
     private javafx.scene.control.CheckMenuItem buildHistColCheck(
             String title, javafx.scene.control.TableColumn<?, ?> col, String prefKey) {
         // The tick starts from the column's current visibility, which already reflects saved
         // preferences. Each toggle updates the column and saves the new state at once.
         final javafx.scene.control.CheckMenuItem cb = new javafx.scene.control.CheckMenuItem(title);
         if (col == null) { cb.setDisable(true); return cb; }
         cb.setSelected(col.isVisible());
         cb.setOnAction(e -> {
             col.setVisible(cb.isSelected());
             saveHistBoolPref(prefKey, cb.isSelected());
         });
         return cb;
     }

     // Custom Period Dialog
     private void openProfessionalCustomPeriodDialog() {

         // Loads the dialog layout from the classpath; an IOException during loading is shown as
         // an error alert instead of opening the dialog.
         try {
             // تحميل الـ FXML من resources
             javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                 getClass().getResource("/com/zalronix/view/CustomPeriodDialog.fxml")
             );
             javafx.scene.Parent dialogRoot = loader.load();
             
             // الحصول على الـ Controller
             CustomPeriodDialogController dialogController = loader.getController();
             
             // إنشاء Stage
             javafx.stage.Stage dialog = new javafx.stage.Stage();
             dialog.setTitle("Custom Period");
             // Application-modal with showAndWait, so this method waits for the dialog to close
             // before reading the confirmation and the times.
             dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
             // An owner is set only when the table is attached to a window; otherwise the dialog
             // opens without one.
             if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
                 dialog.initOwner(accountHistoryTable.getScene().getWindow());
             }
             dialog.setScene(new javafx.scene.Scene(dialogRoot));
             dialog.setResizable(false);
             
             // عرض الـ Dialog
             dialog.showAndWait();
             
             // معالجة النتيجة
             if (dialogController.isConfirmed()) {
                 java.time.LocalDateTime startDateTime = dialogController.getFromDateTime();
                 java.time.LocalDateTime endDateTime = dialogController.getToDateTime();
                 
                 // Both ends must be chosen. The range is filtered locally on whichever list the
                 // current wrapper holds, and cachedServerSummary is left as is, so a cached
                 // server summary still fills the summary bar.
                 if (startDateTime != null && endDateTime != null) {
                     filterHistoryByDateTimeRange(startDateTime, endDateTime, 
                                                 "Custom: " + startDateTime.toLocalDate() + " to " + endDateTime.toLocalDate());
                 }
             }
             
         } catch (java.io.IOException e) {
             e.printStackTrace();
             showAlert(javafx.scene.control.Alert.AlertType.ERROR, "Error", 
                      "Could not load custom period dialog: " + e.getMessage());
         }
     }
    
    /**
     * تصدير إلى التقرير HTML
     */
    @FXML
    private void exportToHTML() {
        // Exports only the rows that pass the current filter; an empty view gives a warning and
        // opens no file dialog.
        if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History to HTML");
        // The suggested name carries the current date and time down to seconds, so repeated
        // exports do not reuse the same default name.
        fileChooser.setInitialFileName("AccountHistory_" + 
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".html");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("HTML Files", "*.html")
        );
        
        // showSaveDialog returns null when the user cancels, and then nothing is written.
        File file = fileChooser.showSaveDialog(
            accountHistoryTable != null && accountHistoryTable.getScene() != null ? 
            accountHistoryTable.getScene().getWindow() : null
        );
        
        if (file != null) {
            try {
                generateHTMLReport(file);
                showAlert(Alert.AlertType.INFORMATION, "Export Successful", 
                    "History exported to:\n" + file.getAbsolutePath());
                
                // Open file
                Alert openAlert = new Alert(Alert.AlertType.CONFIRMATION);
                openAlert.setTitle("Open File");
                openAlert.setHeaderText(null);
                openAlert.setContentText("Do you want to open the HTML report?");
                // The file is opened with the system's default application only after confirmation
                // and when Desktop is supported. An IOException from opening it lands in the same
                // catch as a write failure.
                Optional<ButtonType> result = openAlert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK && Desktop.isDesktopSupported()) {
                    java.awt.Desktop.getDesktop().open(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "Export Failed", 
                    "Failed to export history: " + e.getMessage());
            }
        }
    }
    
    /**
     * توليد تقرير HTML
     */
    private void generateHTMLReport(File file) throws IOException {
        // Writes the whole page in one pass: head with inline styles, a header with generation
        // time, four statistic boxes, the trade table and a footer. try-with-resources closes the
        // file even if formatting throws.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("<!DOCTYPE html>");
            writer.println("<html>");
            writer.println("<head>");
            writer.println("    <meta charset='UTF-8'>");
            writer.println("    <title>Account History Report</title>");
            writer.println("    <style>");
            writer.println("        body { font-family: Arial, sans-serif; margin: 20px; background-color: #f5f5f5; }");
            writer.println("        .header { background-color: #2c3e50; color: white; padding: 20px; margin-bottom: 20px; }");
            writer.println("        .header h1 { margin: 0; }");
            writer.println("        .stats { background-color: white; padding: 15px; margin-bottom: 20px; border-radius: 5px; }");
            writer.println("        .stats-grid { display: grid; grid-template-columns: repeat(4, 1fr); gap: 15px; }");
            writer.println("        .stat-box { text-align: center; padding: 10px; background-color: #ecf0f1; border-radius: 3px; }");
            writer.println("        .stat-label { font-size: 12px; color: #7f8c8d; }");
            writer.println("        .stat-value { font-size: 20px; font-weight: bold; margin-top: 5px; }");
            writer.println("        .profit-positive { color: #27ae60; }");
            writer.println("        .profit-negative { color: #e74c3c; }");
            writer.println("        table { width: 100%; border-collapse: collapse; background-color: white; }");
            writer.println("        th { background-color: #34495e; color: white; padding: 12px; text-align: left; }");
            writer.println("        td { padding: 10px; border-bottom: 1px solid #ecf0f1; }");
            writer.println("        tr:hover { background-color: #f8f9fa; }");
            writer.println("        .buy { color: #3498db; font-weight: bold; }");
            writer.println("        .sell { color: #e74c3c; font-weight: bold; }");
            writer.println("        .footer { margin-top: 20px; text-align: center; color: #7f8c8d; font-size: 12px; }");
            writer.println("    </style>");
            writer.println("</head>");
            writer.println("<body>");
            writer.println("    <div class='header'>");
            writer.println("        <h1>Account History Report</h1>");
            writer.println("        <p>Generated: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</p>");
            writer.println("    </div>");
            
            // Statistics
            double totalProfit = 0;
            // Total counts every exported row, including balance-operation rows. Rows with a null
            // profit count toward the total but are neither wins nor losses.
            int totalTrades = filteredClosedTrades.size();
            int winTrades = 0;
            int lossTrades = 0;
            double totalVolume = 0;
            
            for (Trade trade : filteredClosedTrades) {
                Double profit = trade.getProfit();
                if (profit != null) {
                    totalProfit += profit;
                    if (profit > 0) winTrades++;
                    else if (profit < 0) lossTrades++;
                }
                Double volume = trade.getVolume();
                if (volume != null) totalVolume += volume;
            }
            
            // Win rate is wins over all rows. With 10 rows, 6 positive, 3 negative and 1 at zero,
            // it prints "60.0%". The zero guard avoids division by zero.
            double winRate = totalTrades > 0 ? (winTrades * 100.0 / totalTrades) : 0;
            
            writer.println("    <div class='stats'>");
            writer.println("        <div class='stats-grid'>");
            writer.println("            <div class='stat-box'>");
            writer.println("                <div class='stat-label'>Total Trades</div>");
            writer.println("                <div class='stat-value'>" + totalTrades + "</div>");
            writer.println("            </div>");
            writer.println("            <div class='stat-box'>");
            writer.println("                <div class='stat-label'>Total Profit</div>");
            // A total of exactly zero gets the positive colour class, since the test is greater
            // than or equal to zero.
            writer.println("                <div class='stat-value " + (totalProfit >= 0 ? "profit-positive" : "profit-negative") + "'>" + 
                          "$" + String.format("%.2f", totalProfit) + "</div>");
            writer.println("            </div>");
            writer.println("            <div class='stat-box'>");
            writer.println("                <div class='stat-label'>Win Rate</div>");
            writer.println("                <div class='stat-value'>" + String.format("%.1f", winRate) + "%</div>");
            writer.println("            </div>");
            writer.println("            <div class='stat-box'>");
            writer.println("                <div class='stat-label'>Total Volume</div>");
            writer.println("                <div class='stat-value'>" + String.format("%.2f", totalVolume) + "</div>");
            writer.println("            </div>");
            writer.println("        </div>");
            writer.println("    </div>");
            
            // Table
            writer.println("    <table>");
            writer.println("        <thead>");
            writer.println("            <tr>");
            writer.println("                <th>Ticket</th><th>Symbol</th><th>Type</th><th>Volume</th>");
            writer.println("                <th>Open Time</th><th>Open Price</th><th>Close Time</th><th>Close Price</th>");
            writer.println("                <th>S/L</th><th>T/P</th><th>Profit</th>");
            writer.println("            </tr>");
            writer.println("        </thead>");
            writer.println("        <tbody>");
            
            for (Trade trade : filteredClosedTrades) {
                // Any type without BUY, including SELL types and balance rows such as Deposit,
                // gets the sell class.
                String typeClass = (trade.getType() != null && trade.getType().toUpperCase().contains("BUY")) ? "buy" : "sell";
                Double volume = trade.getVolume();
                Double openPrice = trade.getOpenPrice();
                Double closePrice = trade.getClosePrice();
                Double profit = trade.getProfit();
                Double sl = trade.getSl();
                Double tp = trade.getTp();
                // A null profit is printed as 0.00 but gets the negative class, because the
                // positive class needs a non-null value.
                String profitClass = (profit != null && profit >= 0) ? "profit-positive" : "profit-negative";
                
                writer.println("            <tr>");
                // Text fields are escaped before being written into the HTML; numbers and times
                // are formatted by this code and written directly.
                writer.println("                <td>" + escapeHtml(trade.getTicket()) + "</td>");
                writer.println("                <td>" + escapeHtml(trade.getSymbol()) + "</td>");
                writer.println("                <td class='" + typeClass + "'>" + escapeHtml(trade.getType()) + "</td>");
                writer.println("                <td>" + String.format("%.2f", volume != null ? volume : 0.0) + "</td>");
                writer.println("                <td>" + (trade.getOpenTime() != null ? trade.getOpenTime().format(DATE_FORMAT) : "-") + "</td>");
                // Prices in the report always use five decimals, unlike the table, which uses
                // per-symbol precision.
                writer.println("                <td>" + (openPrice != null ? String.format("%.5f", openPrice) : "-") + "</td>");
                writer.println("                <td>" + (trade.getCloseTime() != null ? trade.getCloseTime().format(DATE_FORMAT) : "-") + "</td>");
                writer.println("                <td>" + (closePrice != null ? String.format("%.5f", closePrice) : "-") + "</td>");
                // Stop loss and take profit print "-" when missing or not positive, matching the
                // "--" shown in the table for zero.
                writer.println("                <td>" + (sl != null && sl > 0 ? String.format("%.5f", sl) : "-") + "</td>");
                writer.println("                <td>" + (tp != null && tp > 0 ? String.format("%.5f", tp) : "-") + "</td>");
                writer.println("                <td class='" + profitClass + "'>$" + String.format("%.2f", profit != null ? profit : 0.0) + "</td>");
                writer.println("            </tr>");
            }
            
            writer.println("        </tbody>");
            writer.println("    </table>");
            
            // Footer
            writer.println("    <div class='footer'>");
            writer.println("        <p>BS Trader Platform - Account History Report</p>");
            writer.println("    </div>");
            writer.println("</body>");
            writer.println("</html>");
            
            System.out.println("✅ HTML report generated: " + file.getAbsolutePath());
        }
    }

    // Escape server-provided values before writing them into the HTML report
    private static String escapeHtml(Object value) {
        // String.valueOf turns a null value into the text "null". The ampersand is replaced first,
        // so "<" becomes "&lt;" rather than being escaped twice to "&amp;lt;".
        String text = String.valueOf(value);
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    /**
     * تصدير إلى CSV/Excel
     */
    @FXML
    private void exportToCSV() {
        // Same guard as the HTML export: only the filtered rows are exported, and an empty view
        // gives a warning.
        if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History to CSV");
        fileChooser.setInitialFileName("AccountHistory_" + 
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
        // Both filters lead to the same writer, so a file saved with the .xls extension still
        // holds comma-separated text.
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("CSV Files", "*.csv"),
            new FileChooser.ExtensionFilter("Excel Files", "*.xls")
        );
        
        File file = fileChooser.showSaveDialog(
            accountHistoryTable != null && accountHistoryTable.getScene() != null ? 
            accountHistoryTable.getScene().getWindow() : null
        );
        
        if (file != null) {
            try {
                generateCSVReport(file);
                showAlert(Alert.AlertType.INFORMATION, "Export Successful", 
                    "History exported to:\n" + file.getAbsolutePath());
                
                // Open file
                Alert openAlert = new Alert(Alert.AlertType.CONFIRMATION);
                openAlert.setTitle("Open File");
                openAlert.setHeaderText(null);
                openAlert.setContentText("Do you want to open the CSV file?");
                Optional<ButtonType> result = openAlert.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK && Desktop.isDesktopSupported()) {
                    java.awt.Desktop.getDesktop().open(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "Export Failed", 
                    "Failed to export history: " + e.getMessage());
            }
        }
    }
    
    /**
     * توليد تقرير CSV
     */
    private void generateCSVReport(File file) throws IOException {
        // One header line, then one line per filtered row in the same column order. Missing times
        // and prices become empty fields, while volume and profit fall back to 0.00.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // Header
            writer.println("Ticket,Symbol,Type,Volume,Open Time,Open Price,Close Time,Close Price,S/L,T/P,Profit,Comment");
            
            // Data
            for (Trade trade : filteredClosedTrades) {
                Double volume = trade.getVolume();
                Double openPrice = trade.getOpenPrice();
                Double closePrice = trade.getClosePrice();
                Double profit = trade.getProfit();
                Double sl = trade.getSl();
                Double tp = trade.getTp();
                
                // Ticket, symbol and type are written unquoted, and a null value is written as the
                // text "null".
                writer.print(trade.getTicket() + ",");
                writer.print(trade.getSymbol() + ",");
                writer.print(trade.getType() + ",");
                writer.print(String.format("%.2f", volume != null ? volume : 0.0) + ",");
                writer.print((trade.getOpenTime() != null ? trade.getOpenTime().format(DATE_FORMAT) : "") + ",");
                writer.print((openPrice != null ? String.format("%.5f", openPrice) : "") + ",");
                writer.print((trade.getCloseTime() != null ? trade.getCloseTime().format(DATE_FORMAT) : "") + ",");
                writer.print((closePrice != null ? String.format("%.5f", closePrice) : "") + ",");
                // Stop loss and take profit are left empty unless positive, so a zero level
                // produces an empty field rather than 0.00000.
                writer.print((sl != null && sl > 0 ? String.format("%.5f", sl) : "") + ",");
                writer.print((tp != null && tp > 0 ? String.format("%.5f", tp) : "") + ",");
                writer.print(String.format("%.2f", profit != null ? profit : 0.0) + ",");
                // Only the comment is quoted, with inner quotes doubled, so a comment say "hi"
                // becomes "say ""hi""" and can safely contain commas.
                writer.println("\"" + (trade.getComment() != null ? trade.getComment().replace("\"", "\"\"") : "") + "\"");
            }
            
            System.out.println("✅ CSV report generated: " + file.getAbsolutePath());
        }
    }
    
    // ========================================================================
    // HISTORY FILTERING
    // ========================================================================
    
    /**
     * فلترة حسب predicate مخصص
     */
    private void filterHistoryByPredicate(java.util.function.Predicate<Trade> predicate, String filterName) {
        // إذا كانت filteredClosedTrades null لكن masterClosedTradesList موجود، أعد إنشاء FilteredList
        if (filteredClosedTrades == null) {
            // Rebuilds the wrapper over the master list when setData has run but no wrapper
            // exists; with neither, the filter request is ignored.
            if (masterClosedTradesList == null) return;
            filteredClosedTrades = new javafx.collections.transformation.FilteredList<>(
                masterClosedTradesList, p -> true
            );
            if (accountHistoryTable != null) {
                accountHistoryTable.setItems(filteredClosedTrades);
            }
        }
        System.out.println("🔍 Filtering history: " + filterName);
        // The new predicate replaces the previous one instead of combining with it, and the
        // summary is recomputed for the rows that remain.
        filteredClosedTrades.setPredicate(predicate);
        System.out.println("   Result: " + filteredClosedTrades.size() + " items");
        updateSummaryBar();
    }
    
    /**
     * فلترة حسب نطاق التاريخ
     */
    private void filterHistoryByDateRange(LocalDate startDate, LocalDate endDate, String filterName) {
        // Both dates are required; a null end silently leaves the current view unchanged.
        if (startDate == null || endDate == null) return;

        // Whole days: the start is midnight and the end is the last nanosecond of the end date, so
        // trades closed late on the end date are included.
        LocalDateTime startDateTime = startDate.atStartOfDay();
        LocalDateTime endDateTime = endDate.atTime(LocalTime.MAX);

        // اليوم الحالي = العرض المباشر، غيره = تاريخ عبر الخادم
        LocalDate today = LocalDate.now();
        // Only a range that starts and ends today stays local; a range from yesterday to today
        // still goes to the server.
        boolean isTodayRange = startDate.equals(today) && endDate.equals(today);
        if (isTodayRange) {
            // اليوم: العرض المباشر
            cachedServerSummary = null;
            // If the table currently shows a server range, a new unfiltered wrapper over the
            // master list is created and bound before the today predicate is applied.
            if (masterClosedTradesList != null
                && (filteredClosedTrades == null
                    || filteredClosedTrades.getSource() != masterClosedTradesList)) {
                filteredClosedTrades = new javafx.collections.transformation.FilteredList<>(
                    masterClosedTradesList, p -> true
                );
                if (accountHistoryTable != null) accountHistoryTable.setItems(filteredClosedTrades);
            }
            // The today predicate is then applied to the live list passed to setData.
            filterHistoryByDateTimeRange(startDateTime, endDateTime, filterName);
        } else {
            // التاريخ الماضي: طلب من الخادم
            requestHistoryFromServer(startDateTime, endDateTime, filterName);
        }
    }

    /**
     * فلترة حسب نطاق التاريخ والوقت (محلي)
     */
    private void filterHistoryByDateTimeRange(LocalDateTime startDateTime, LocalDateTime endDateTime, String filterName) {
        // A row's time is its close time, or its open time when there is none; rows with neither
        // time are hidden. Both ends are inclusive.
        filterHistoryByPredicate(trade -> {
            // استخدم closeTime في History لأن openTime = وقت الفتح مش الإغلاق
            LocalDateTime exitTime = trade.getCloseTime();
            if (exitTime == null) exitTime = trade.getOpenTime(); // fallback للصفقات بدون closeTime
            if (exitTime == null) return false;
            // A row closing exactly at the start or exactly at the end instant is kept.
            return !exitTime.isBefore(startDateTime) && !exitTime.isAfter(endDateTime);
        }, filterName);
    }

    // طلب التاريخ من الخادم للفترة المحددة؛ الرد يصل إلى applyServerHistoryResponse
    private void requestHistoryFromServer(LocalDateTime from, LocalDateTime to, String rangeLabel) {
        // Three preconditions must hold: a parent controller, a current account number and a
        // connected integration client. If any fails, a message is logged and the table keeps its
        // previous rows.
        if (mainBottomTabsController == null) {
            System.err.println("⚠️ V49.5: mainBottomTabsController is null — cannot request history");
            return;
        }
        String accountNumber = null;
        try {
            // A failure of any kind from the parent controller is treated like having no account.
            accountNumber = mainBottomTabsController.getCurrentAccountNumber();
        } catch (Throwable ignored) {}
        if (accountNumber == null || accountNumber.isEmpty()) {
            System.err.println("⚠️ V49.5: No current account — cannot request history");
            return;
        }
        IntegrationClient client =
            IntegrationClient.getInstance();
        if (client == null || !client.isConnected()) {
            System.err.println("⚠️ V49.5: Integration not connected — cannot request history");
            return;
        }
        // ISO_LOCAL_DATE_TIME keeps the nanosecond fraction, so an end of day is sent with a
        // fraction of nine nines after the seconds.
        String fromIso = from.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        String toIso = to.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        System.out.println("📡 V49.5: Requesting history from server — " + rangeLabel
            + " | " + fromIso + " → " + toIso);
        // The response goes to applyServerHistoryResponse together with the range label and
        // bounds; the table changes only when that callback runs.
        client.requestHistory(
            accountNumber,
            fromIso,
            toIso,
            data -> applyServerHistoryResponse(data, rangeLabel, from, to)
        );
    }

    /**
     * Consume the server response: load closedTrades and balanceOperations into
     *   `serverRangeList`, show them in the table and apply `historySummary`
     *   to the summary bar.
     */
    @SuppressWarnings("unchecked")
    private void applyServerHistoryResponse(
            java.util.Map<String, Object> data,
            String rangeLabel,
            LocalDateTime from,
            LocalDateTime to) {
        // Returns without change when the response is null or when setData never received a list.
        if (data == null) return;
        if (masterClosedTradesList == null || accountHistoryTable == null) return;
        try {
            // historySummary{} يحوي الملخص الجاهز للعرض
            Object rawSummary = data.get("historySummary");
            // A missing or non-map summary clears the cache, so the summary bar falls back to
            // summing the returned rows.
            cachedServerSummary = (rawSummary instanceof java.util.Map)
                ? (java.util.Map<String, Object>) rawSummary : null;

            // صفقات الإغلاق تأتي بمفتاح closedTrades
            java.util.List<Trade> rows = new java.util.ArrayList<>();
            // Each closedTrades entry must be a map; other entries and rows that fail conversion
            // are skipped without stopping the rest.
            Object closedRaw = data.get("closedTrades");
            if (closedRaw instanceof java.util.List) {
                for (Object o : (java.util.List<?>) closedRaw) {
                    if (!(o instanceof java.util.Map)) continue;
                    Trade t = tradeFromServerRow((java.util.Map<String, Object>) o);
                    if (t != null) rows.add(t);
                }
            }

            // الإيداعات/السحوبات كصفوف في التاريخ (balanceOperations)
            Object balOpsRaw = data.get("balanceOperations");
            // Balance operations are added to the same row list after the trades; the sort below
            // then mixes both by time.
            if (balOpsRaw instanceof java.util.List) {
                for (Object o : (java.util.List<?>) balOpsRaw) {
                    if (!(o instanceof java.util.Map)) continue;
                    Trade t = balanceOpFromServerRow((java.util.Map<String, Object>) o);
                    if (t != null) rows.add(t);
                }
            }

            System.out.println("✅ V49.5: Server returned " + rows.size()
                + " closed trades for " + rangeLabel);

            // أحدث الصفقات أولاً على closeTime -> openTime؛ الصفوف بلا تاريخ في الأسفل
            try {
                // Sort key is the close time, falling back to the open time. Newest comes first
                // and rows with no time go last, so rows closed at 10:00, 09:00 and with no time
                // come out in that order.
                rows.sort((x, y) -> {
                    LocalDateTime tx = x.getCloseTime() != null ? x.getCloseTime() : x.getOpenTime();
                    LocalDateTime ty = y.getCloseTime() != null ? y.getCloseTime() : y.getOpenTime();
                    if (tx == null && ty == null) return 0;
                    if (tx == null) return 1;   // بلا تاريخ → أسفل
                    if (ty == null) return -1;
                    return ty.compareTo(tx);    // أحدث أولاً
                });
            } catch (Exception ignored) {}

            // تعبئة serverRangeList وعرضها في الجدول
            serverRangeList.setAll(rows);
            // When the wrapper already sits on serverRangeList, only the predicate is reset;
            // otherwise a new wrapper is created and bound. Either way, a type filter chosen
            // earlier no longer applies.
            if (filteredClosedTrades != null
                && filteredClosedTrades.getSource() == serverRangeList) {
                filteredClosedTrades.setPredicate(p -> true);
            } else {
                filteredClosedTrades = new javafx.collections.transformation.FilteredList<>(
                    serverRangeList, p -> true
                );
                accountHistoryTable.setItems(filteredClosedTrades);
            }
            // A refresh makes cells recompute the SL and TP snapshots and the per-symbol price
            // precision for the new rows.
            accountHistoryTable.refresh();

            // تطبيق الملخص من الخادم إذا وجد
            if (cachedServerSummary != null) {
                // The server's summary is preferred; without one, totals are summed from the rows
                // just loaded.
                applyServerHistorySummary(cachedServerSummary);
            } else {
                updateSummaryBar();
            }
        } catch (Exception e) {
            System.err.println("❌ V49.5: Failed to apply server history response: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Build a Trade row from a server row map.
     *   Keys: ticket, symbol, type, volume, openPrice, closePrice, openTime, closeTime,
     *   profit, swap, tax, commission, sl, tp, comment. Unparseable times are ignored.
     */
    @SuppressWarnings("unchecked")
    private Trade tradeFromServerRow(java.util.Map<String, Object> row) {
        // Each field is copied only when the key is present with a usable type. Numeric fields
        // must arrive as Number, so integer and decimal JSON values work, but a numeric string
        // such as "1.5" leaves the field unset.
        try {
            Trade t = new Trade();
            Object ticket = row.get("ticket");
            if (ticket != null) t.setTicket(String.valueOf(ticket));
            Object sym = row.get("symbol");
            if (sym != null) t.setSymbol(sym.toString());
            Object type = row.get("type");
            if (type != null) t.setType(type.toString());
            Object vol = row.get("volume");
            if (vol instanceof Number) t.setVolume(((Number) vol).doubleValue());
            Object op = row.get("openPrice");
            if (op instanceof Number) t.setOpenPrice(((Number) op).doubleValue());
            Object cp = row.get("closePrice");
            if (cp instanceof Number) t.setClosePrice(((Number) cp).doubleValue());
            Object sl = row.get("sl");
            if (sl instanceof Number) t.setSl(((Number) sl).doubleValue());
            Object tp = row.get("tp");
            if (tp instanceof Number) t.setTp(((Number) tp).doubleValue());
            Object profit = row.get("profit");
            if (profit instanceof Number) t.setProfit(((Number) profit).doubleValue());
            Object swap = row.get("swap");
            // Swap, tax and commission setters are each wrapped on their own, so a failure in one
            // leaves the others and the rest of the row intact.
            if (swap instanceof Number) {
                try {
                    t.setSwap(((Number) swap).doubleValue());
                } catch (Throwable ignored) {}
            }
            Object tax = row.get("tax");
            if (tax instanceof Number) {
                try {
                    t.setTax(((Number) tax).doubleValue());
                } catch (Throwable ignored) {}
            }
            Object commission = row.get("commission");
            if (commission instanceof Number) {
                try {
                    t.setCommission(((Number) commission).doubleValue());
                } catch (Throwable ignored) {}
            }
            Object openTimeRaw = row.get("openTime");
            if (openTimeRaw != null) {
                try {
                    // Times must be in ISO local form with a T between date and time. Text with a
                    // space separator or a zone suffix fails to parse and leaves the time unset,
                    // with no retry.
                    t.setOpenTime(LocalDateTime.parse(openTimeRaw.toString()));
                } catch (Throwable ignored) {}
            }
            Object closeTimeRaw = row.get("closeTime");
            if (closeTimeRaw != null) {
                try {
                    t.setCloseTime(LocalDateTime.parse(closeTimeRaw.toString()));
                } catch (Throwable ignored) {}
            }
            Object c = row.get("comment");
            if (c != null) t.setComment(c.toString());
            // A row is returned even when every field is missing; only an exception from the steps
            // above gives null.
            return t;
        } catch (Exception e) {
            System.err.println("⚠️ V49.5: Bad trade row from server: " + e.getMessage());
            return null;
        }
    }

    // الإيداعات/السحوبات كصفوف في التاريخ (balanceOperations)
    //     { type, amount, description, id, time/created_at }
    @SuppressWarnings("unchecked")
    private Trade balanceOpFromServerRow(java.util.Map<String, Object> row) {
        // A missing or empty type drops the row, since the type decides both its label and the
        // sign of its amount.
        try {
            if (row == null) return null;
            Object typeRaw = row.get("type");
            if (typeRaw == null) return null;
            String op = typeRaw.toString();
            if (op.isEmpty()) return null;

            // تحويل نوع العملية إلى اسم للعرض
            String pretty;
            // Matching ignores case, so "deposit" and "DEPOSIT" both show as "Deposit"; an unknown
            // type is shown exactly as received.
            switch (op.toUpperCase()) {
                case "DEPOSIT":       pretty = "Deposit"; break;
                case "WITHDRAWAL":    pretty = "Withdrawal"; break;
                case "CREDIT_IN":     pretty = "Credit In"; break;
                case "CREDIT_OUT":    pretty = "Credit Out"; break;
                case "REBATE":        pretty = "Rebate"; break;
                case "BONUS":         pretty = "Bonus"; break;
                case "TRANSFER_IN":   pretty = "Transfer In"; break;
                case "TRANSFER_OUT":  pretty = "Transfer Out"; break;
                case "ADJUSTMENT":    pretty = "Adjustment"; break;
                case "FEE":           pretty = "Fee"; break;
                case "INTEREST":      pretty = "Interest"; break;
                case "DIVIDEND":      pretty = "Dividend"; break;
                default:              pretty = op;
            }

            // A missing or non-numeric amount becomes zero.
            double amount = 0;
            Object amountRaw = row.get("amount");
            if (amountRaw instanceof Number) amount = ((Number) amountRaw).doubleValue();

            // العمليات الخارجة (Withdrawal/Credit Out/Transfer Out/Fee) سالبة، والباقي موجب
            String upperOp = op.toUpperCase();
            // Signs are normalised whatever the server sends: WITHDRAWAL 100 becomes -100 and
            // DEPOSIT -50 becomes 50. Only the four listed outflow types are negative; every other
            // type, including unknown ones, is treated as an inflow.
            boolean isOutflow = upperOp.equals("WITHDRAWAL")
                || upperOp.equals("CREDIT_OUT")
                || upperOp.equals("TRANSFER_OUT")
                || upperOp.equals("FEE");
            if (isOutflow && amount > 0) amount = -amount;
            if (!isOutflow && amount < 0) amount = Math.abs(amount);

            Trade t = new Trade();
            // A missing id gives an empty ticket rather than "null".
            t.setTicket(row.get("id") != null ? String.valueOf(row.get("id")) : "");
            // A dash symbol matches no precision rule, so any price shown for this row uses five
            // decimals.
            t.setSymbol("—");
            t.setType(pretty);
            t.setVolume(0.0);
            t.setOpenPrice(0.0);
            t.setClosePrice(0.0);
            // المبلغ يُعرض في عمود profit
            t.setProfit(amount);
            t.setCommission(0.0);
            t.setSwap(0.0);
            t.setTax(0.0);
            Object desc = row.get("description");
            t.setComment(desc != null ? desc.toString() : "");
            // الوقت من time أو created_at، وإلا الوقت الحالي
            Object timeRaw = row.get("time");
            if (timeRaw == null) timeRaw = row.get("created_at");
            // Time comes from "time", then "created_at". Text with a space between date and time
            // is retried with a T, and if parsing still fails, or no time is given, the current
            // time is used.
            LocalDateTime opTime = LocalDateTime.now();
            if (timeRaw != null) {
                String ts = timeRaw.toString();
                try {
                    opTime = LocalDateTime.parse(ts);
                } catch (Throwable e1) {
                    try {
                        opTime = LocalDateTime.parse(ts.replace(" ", "T"));
                    } catch (Throwable e2) {
                        opTime = LocalDateTime.now();
                    }
                }
            }
            // Open and close times are set to the same instant, so the sort and the date filter,
            // which both prefer the close time, place the operation at that time.
            t.setOpenTime(opTime);
            t.setCloseTime(opTime);
            return t;
        } catch (Exception e) {
            System.err.println("⚠️ Bad balance-op row from server: " + e.getMessage());
            return null;
        }
    }

    /**
     * Apply the `historySummary` block to the summary labels.
     */
    private void applyServerHistorySummary(java.util.Map<String, Object> summary) {
        // Any key may be missing or hold a numeric string; doubleOr turns both into numbers and
        // uses zero as the fallback.
        if (summary == null) return;
        double profit = doubleOr(summary.get("profit"), 0);
        double swap = doubleOr(summary.get("swap"), 0);
        double tax = doubleOr(summary.get("tax"), 0);
        double deposit = doubleOr(summary.get("deposit"), 0);
        double withdrawal = doubleOr(summary.get("withdrawal"), 0);
        // "credit" إن وُجد، وإلا creditIn - creditOut
        double credit = summary.containsKey("credit")
            ? doubleOr(summary.get("credit"), 0)
            : doubleOr(summary.get("creditIn"), 0) - doubleOr(summary.get("creditOut"), 0);
        double balance = doubleOr(summary.get("balance"), 0);

        // Values are computed on the calling thread and the labels are written later on the FX
        // thread.
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", profit));
                // Profit colour follows the same rule as local totals: green above zero, red
                // below, dark grey at zero.
                if (profit > 0)      summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                else if (profit < 0) summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                else                 summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
            if (summaryCreditLabel != null)     summaryCreditLabel.setText(String.format("%.2f", credit));
            if (summaryDepositLabel != null)    summaryDepositLabel.setText(String.format("%.2f", deposit));
            if (summaryWithdrawalLabel != null) summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
            if (summarySwapLabel != null) {
                summarySwapLabel.setText(String.format("%.2f", swap));
                // Swap and tax turn red only when negative; zero and positive values share the
                // neutral colour.
                summarySwapLabel.setStyle(swap < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryTaxLabel != null) {
                summaryTaxLabel.setText(String.format("%.2f", tax));
                summaryTaxLabel.setStyle(tax < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryBalanceLabel != null) {
                summaryBalanceLabel.setText(String.format("%.2f", balance));
                summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
        });
    }

    /** Helper: parse a JSON value as double, falling back when missing/non-numeric. */
    private double doubleOr(Object v, double fallback) {
        // Accepts a Number directly or parses the value's text: "12.5" gives 12.5, while "abc" or
        // null gives the fallback.
        if (v == null) return fallback;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try { return Double.parseDouble(v.toString()); } catch (Exception e) { return fallback; }
    }

    /**
     * True while the summary shown comes from the server (a server history summary is cached).
     */
    public boolean isOnServerHistoryView() {
        // True from a loaded server response until a today range or clearHistory clears the cached
        // summary.
        return cachedServerSummary != null;
    }

    /**
     * الحصول على عدد الخانات حسب الرمز
     */
    private int getDecimalsForSymbol(String symbol) {
        // Substring checks run in order and the first match wins, so "XAUJPY" gets 3 decimals from
        // the JPY rule before the gold rule is reached. Null and unmatched symbols get 5.
        if (symbol == null) return 5;
        
        String upper = symbol.toUpperCase();
        if (upper.contains("JPY")) return 3;
        if (upper.contains("XAU") || upper.contains("GOLD") || upper.contains("XAG")) return 2;
        if (upper.contains("BTC") || upper.contains("ETH")) return 2;
        if (upper.contains("US30") || upper.contains("US500") || upper.contains("US100")) return 2;
        
        return 5;
    }
    
    // ========================================================================
    // UTILITY METHODS
    // ========================================================================
    
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        // Modal and blocking: showAndWait returns only when the user closes the alert. It is owned
        // by the table's window when the table is shown.
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        
        if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
            alert.initOwner(accountHistoryTable.getScene().getWindow());
        }
        alert.showAndWait();
    }
    
    /**
     * إعادة تحميل الجدول
     */
    public void refreshTable() {
        // Deferred to the FX thread, so it may be called from any thread; with no table, nothing
        // happens.
        javafx.application.Platform.runLater(() -> {
            if (accountHistoryTable != null) {
                accountHistoryTable.refresh();
                updateSummaryBar();
                System.out.println("🔄 History table refreshed. Items: " + 
                    (filteredClosedTrades != null ? filteredClosedTrades.size() : 0));
            }
        });
    }
    
    /**
     * Order of precedence: a cached server summary is shown as is; otherwise profit, swap, tax,
     * deposits and withdrawals are summed over the visible rows, while balance and credit come
     * from the parent controller rather than from rows.
     */
    private void updateSummaryBar() {
        // إذا وُجد ملخص من الخادم للفترة المعروضة يُستخدم بدل الحساب المحلي
        if (summaryProfitLabel == null) return;
        if (cachedServerSummary != null) {
            applyServerHistorySummary(cachedServerSummary);
            return;
        }

        double totalProfit = 0;
        double deposits = 0;
        double withdrawals = 0;
        double swap = 0;
        double tax = 0;
        double credit = 0;
        double balance = 0;

        // Balance و Credit من BottomTabsAreaController
        if (mainBottomTabsController != null) {
            try {
                // If either getter throws, the values read so far are kept and the rest stay zero.
                balance = mainBottomTabsController.getCurrentBalance();
                credit  = mainBottomTabsController.getCurrentCredit();
            } catch (Exception ignored) {}
        }

        if (filteredClosedTrades != null) {
            for (Trade trade : filteredClosedTrades) {
                Double profit = trade.getProfit();

                if (profit != null) {
                    totalProfit += profit;
                }

                try {
                    // Swap and tax are summed per row with null skipped, and each is guarded
                    // separately so one bad getter does not stop the other.
                    Double s = trade.getSwap();  if (s != null) swap += s;
                } catch (Exception ignored) {}
                try {
                    Double t = trade.getTax();   if (t != null) tax += t;
                } catch (Exception ignored) {}

                // فصل Deposit / Withdrawal حسب comment و type
                //    - Deposit: comment يحتوي deposit أو type=balance، مع profit موجب
                //    - Withdrawal: comment يحتوي withdraw، القيمة المطلقة لـ profit
                String comment = trade.getComment();
                // Only rows with a comment are classified. A comment containing "deposit", or a
                // type of "balance" with any comment, adds a positive profit to deposits, so
                // profit 100 adds 100. Otherwise a comment containing "withdraw" adds the absolute
                // profit, so profit -40 adds 40 to withdrawals.
                String tradeType = trade.getType();
                double amount = trade.getVolume();
                if (comment != null) {
                    String c = comment.toLowerCase();
                    if (c.contains("deposit") || "balance".equalsIgnoreCase(tradeType)) {
                        if (profit != null && profit > 0) deposits += profit;
                    } else if (c.contains("withdraw")) {
                        if (profit != null) withdrawals += Math.abs(profit);
                    }
                }
            }
        }
        
        // Effectively final copies let the deferred lambda capture the totals as they were
        // computed.
        final double finalProfit = totalProfit;
        final double finalCredit = credit;
        final double finalDeposits = deposits;
        final double finalWithdrawals = withdrawals;
        final double finalSwap = swap;
        final double finalTax = tax;
        final double finalBalance = balance;
        
        // Label updates are queued on the FX thread, so the text reflects the rows at the time of
        // the sum.
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", finalProfit));
                if (finalProfit > 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else if (finalProfit < 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else {
                    summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
            
            if (summaryCreditLabel != null) {
                summaryCreditLabel.setText(String.format("%.2f", finalCredit));
            }
            
            if (summaryDepositLabel != null) {
                summaryDepositLabel.setText(String.format("%.2f", finalDeposits));
            }
            
            if (summaryWithdrawalLabel != null) {
                summaryWithdrawalLabel.setText(String.format("%.2f", finalWithdrawals));
            }
            
            if (summarySwapLabel != null) {
                summarySwapLabel.setText(String.format("%.2f", finalSwap));
                summarySwapLabel.setStyle(finalSwap < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            
            if (summaryTaxLabel != null) {
                summaryTaxLabel.setText(String.format("%.2f", finalTax));
                summaryTaxLabel.setStyle(finalTax < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            
            if (summaryBalanceLabel != null) {
                summaryBalanceLabel.setText(String.format("%.2f", finalBalance));
                // A zero or negative balance leaves whatever style the label already had.
                if (finalBalance > 0) {
                    summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
        });
    }
    
    /**
     * Sets five labels from values given by the caller; swap and tax are untouched.
     * cachedServerSummary is not changed, so the next updateSummaryBar overwrites these values.
     */
    public void setSummaryValues(double profit, double credit, double deposit, double withdrawal, double balance) {
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", profit));
                if (profit > 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else if (profit < 0) {
                    summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                } else {
                    summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
            
            if (summaryCreditLabel != null) {
                summaryCreditLabel.setText(String.format("%.2f", credit));
            }
            
            if (summaryDepositLabel != null) {
                summaryDepositLabel.setText(String.format("%.2f", deposit));
            }
            
            if (summaryWithdrawalLabel != null) {
                summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
            }
            
            if (summaryBalanceLabel != null) {
                summaryBalanceLabel.setText(String.format("%.2f", balance));
            }
        });
    }
}
