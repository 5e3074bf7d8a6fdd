/*
 * Drives a JavaFX table of closed trades. setData wraps a caller-owned observable list in a
 * FilteredList, and after that every view change either replaces that wrapper's predicate or swaps
 * the list beneath it. A context menu offers date presets, comment filters, column toggles and
 * exports. A range of exactly today filters the in-memory list, while the other presets ask the
 * integration manager for trades and load the reply into serverRangeList. The summary bar shows
 * either a cached server summary or totals summed over the visible rows, column visibility
 * persists in user Preferences, and HTML or CSV exports write whatever the FilteredList currently
 * yields. setData must run first, since filters, menus and exports all depend on the lists it
 * creates.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.TradingIntegrationManager;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controller for the Account History tab: closed trades table, date and
 * predicate filters, server-side history ranges, summary bar and
 * HTML/CSV export.
 */
public class AccountHistoryTabController implements Initializable {

    // ═══════════════════════════════════════════════════════════════════════════════
    // FXML COMPONENTS
    // ═══════════════════════════════════════════════════════════════════════════════
    
    @FXML private TableView<Trade> accountHistoryTable;
    
    /**
     * Injected from FXML by fx:id; any of these can be null if the FXML lacks it, so each setup
     * step below checks for null before wiring a column.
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

    @FXML private Button exportHTMLBtn;
    @FXML private Button exportCSVBtn;

    // Commissions, Taxes and Swap columns are not in the FXML;
    // they are created in createAdditionalHistoryColumns()
    private TableColumn<Trade, Number> historyCommissionsColumn;
    private TableColumn<Trade, Number> historyTaxesColumn;
    private TableColumn<Trade, Number> historySwapColumn;

    // ── Column Preferences Keys ──────────────────────────────────────────────
    private static final String PREF_KEY_HIST_COL_COMMISSIONS = "history.col.commissions";
    /**
     * Each key holds one boolean under the package preferences node; a missing key falls back to
     * the default passed in applyPersistedHistoryColumnVisibility.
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

    // ── Summary Bar Labels ────────────────────────────────────────────────────
    // Profit, Swap, Tax and Balance labels are also styled by the controller.
    @FXML private HBox  summaryBar;
    /**
     * Every label is null-checked before it is written; updateSummaryBar treats a null
     * summaryProfitLabel alone as the sign that the FXML is not loaded.
     */
    @FXML private Label summaryProfitLabel;
    @FXML private Label summaryCreditLabel;
    @FXML private Label summaryDepositLabel;
    @FXML private Label summaryWithdrawalLabel;
    @FXML private Label summaryBalanceLabel;
    @FXML private Label summarySwapLabel;
    @FXML private Label summaryTaxLabel;

    // ═══════════════════════════════════════════════════════════════════════════════
    // DATA STRUCTURES
    // ═══════════════════════════════════════════════════════════════════════════════
    
    private ObservableList<Trade> masterClosedTradesList;
    /**
     * Its source is either masterClosedTradesList or serverRangeList, and the table, both exports
     * and the local summary totals all read through it, so swapping its source changes all of them
     * together.
     */
    private FilteredList<Trade> filteredClosedTrades;
    /**
     * Supplies the account number for server requests and the current balance and credit for the
     * local summary; it is stored even when setData returns early.
     */
    private BottomTabsAreaController mainBottomTabsController;

    /**
     * Trades received from the server for a requested date range.
     * While a server response is shown, filteredClosedTrades is rewired
     * to this list instead of masterClosedTradesList.
     */
    private final ObservableList<Trade> serverRangeList = FXCollections.observableArrayList();

    /**
     * Most recent server-side history summary, so updateSummaryBar can use it
     * instead of deriving the values from local trades.
     */
    private Map<String, Object> cachedServerSummary = null;

    /**
     * Shared by the time cells and both exports, so a timestamp reads the same in the table, the
     * HTML report and the CSV.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    /**
     * Column visibility is stored in java.util.prefs.Preferences each time the
     * user toggles a column in the "Columns" submenu, and restored on load.
     */
    private Preferences historyPrefs() {
        // userNodeForPackage returns a node named after this class's package, so every history.col
        // key lives in that one node for the current OS user.
        return Preferences.userNodeForPackage(AccountHistoryTabController.class);
    }

    private boolean loadHistBoolPref(String key, boolean defaultValue) {
        // Any exception while reading falls back to defaultValue, so the column then takes its
        // built-in visibility instead of failing the setup.
        try { return historyPrefs().getBoolean(key, defaultValue); }
        catch (Exception e) { return defaultValue; }
    }

    private void saveHistBoolPref(String key, boolean value) {
        // A failed write is swallowed: the toggle still applies on screen for this session, but
        // the old value is what comes back on the next load.
        try { historyPrefs().putBoolean(key, value); }
        catch (Exception ignored) {}
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // INITIALIZATION
    // ═══════════════════════════════════════════════════════════════════════════════
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Only logs; all wiring waits for setData, which supplies the trade list this controller
        // depends on.
        System.out.println("════════════════════════════════════════════════════════════════");
        System.out.println("📋 AccountHistoryTabController (ENHANCED v2.0.1) initializing...");
        System.out.println("════════════════════════════════════════════════════════════════");
    }

    /**
     * Calling again with the same list instance only refreshes the table and summary, keeping any
     * active predicate. A different list gets a fresh FilteredList with its own listener and
     * reruns column and menu setup.
     */
    public void setData(ObservableList<Trade> closedTradesList, BottomTabsAreaController mainController) {
        System.out.println("📋 AccountHistoryTabController.setData() called");
        this.mainBottomTabsController = mainController;
        
        // If FXML injection failed, return before any list is wired, so filteredClosedTrades stays
        // null and filters and exports do nothing.
        if (accountHistoryTable == null) {
            System.err.println("❌ accountHistoryTable is NULL!");
            return;
        }
        
        if (closedTradesList != null) {
            // EVITA REINICIALIZAR o table se já foi inicializado
            if (filteredClosedTrades != null && 
                this.masterClosedTradesList == closedTradesList) {
                
                // Dados são os mesmos, apenas atualiza UI
                Platform.runLater(() -> {
                    // Queued with Platform.runLater so the repaint runs on the JavaFX application
                    // thread whichever thread called setData; refresh re-renders rows without
                    // touching the FilteredList, so the user's filter survives.
                    accountHistoryTable.refresh();
                    updateSummaryBar();   // keep summary bar in sync on live refresh
                });
                System.out.println("✅ AccountHistoryTab refreshed (filter preserved)");
                return;
            }
            
            // Inicialização apenas na primeira vez ou quando a lista muda
            this.masterClosedTradesList = closedTradesList;
            // The always-true predicate shows every row; filters later replace only this
            // predicate, until the Today path or a server reply swaps the wrapper's source.
            filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
            
            // Listener para sincronizar
            masterClosedTradesList.addListener((ListChangeListener.Change<? extends Trade> c) -> {
                // Additions are only logged; any kind of change, including removals and
                // replacements, reaches the refresh below once all change segments have been
                // consumed.
                while (c.next()) {
                    if (c.wasAdded()) {
                        System.out.println("📊 History: " + c.getAddedSize() + " trade(s) ADDED");
                    }
                }
                // Runs after every change to the master list, even while the view shows
                // serverRangeList; in that case the repaint does not change the rows shown, and
                // updateSummaryBar keeps showing a cached server summary if one is held.
                Platform.runLater(() -> {
                    accountHistoryTable.refresh();
                    updateSummaryBar();   // sync summary on list changes
                });
            });
            
            // Binding the wrapper rather than the master list is what lets setPredicate calls
            // change the visible rows.
            accountHistoryTable.setItems(filteredClosedTrades);
            
            // Order matters: the columns, including the dynamic Commissions, Taxes and Swap ones,
            // must exist with their persisted visibility before the menu is built, because
            // buildHistColCheck copies each column's visibility and disables entries for null
            // columns.
            setupAccountHistoryTableColumns();
            setupContextMenuForHistoryTable();
            updateSummaryBar();   // initial summary from local data
            System.out.println("✅ AccountHistoryTabController fully initialized");
        } else {
            System.err.println("⚠️ Received null closedTradesList");
            // On a first call with no list, the table gets an empty list and formatted columns but
            // no context menu, and filteredClosedTrades stays null, so filters and exports stay
            // inert until a later call passes a list.
            accountHistoryTable.setItems(FXCollections.observableArrayList());
            setupAccountHistoryTableColumns();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // TABLE COLUMNS SETUP
    // ═══════════════════════════════════════════════════════════════════════════════
    
    private void setupAccountHistoryTableColumns() {
        // Guards direct calls; setData has already returned before this point when the table is
        // missing.
        if (accountHistoryTable == null) {
            return;
        }
        
        if (historyTicketColumn != null) {
            // PropertyValueFactory finds a ticketProperty() method or a getTicket() getter on
            // Trade by reflection; a name that matches neither leaves the cells empty instead of
            // throwing.
            historyTicketColumn.setCellValueFactory(new PropertyValueFactory<>("ticket"));
        }
        if (historySymbolColumn != null) {
            historySymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        }
        if (historyTypeColumn != null) {
            historyTypeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
            // Case-insensitive substring match, so BUY LIMIT or buy stop get the buy style and any
            // SELL variant the sell style, while other types stay plain. Style is reset on empty
            // rows because cells are reused across rows while scrolling.
            historyTypeColumn.setCellFactory(column -> new TableCell<Trade, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(item);
                        if (item.toUpperCase().contains("BUY")) {
                            setStyle("-fx-text-fill: #0088FF; -fx-font-weight: bold;");
                        } else if (item.toUpperCase().contains("SELL")) {
                            setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
        }
        if (historyVolumeColumn != null) {
            historyVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
            historyVolumeColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    // Volumes always show two decimals, so 0.1 prints as 0.10.
                    setText(empty || item == null ? null : String.format("%.2f", item));
                }
            });
        }
        if (historyOpenTimeColumn != null) {
            historyOpenTimeColumn.setCellValueFactory(new PropertyValueFactory<>("openTime"));
            historyOpenTimeColumn.setCellFactory(column -> new TableCell<Trade, LocalDateTime>() {
                @Override
                protected void updateItem(LocalDateTime item, boolean empty) {
                    super.updateItem(item, empty);
                    // A null time, possible for server rows whose dates failed to parse, shows as
                    // an empty cell.
                    setText(empty || item == null ? null : item.format(DATE_FORMAT));
                }
            });
        }
        if (historyOpenPriceColumn != null) {
            historyOpenPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
            historyOpenPriceColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        // The cell value holds only the price, so the row's Trade is fetched by
                        // index to learn its symbol; USDJPY at 151.2 prints as 151.200 because the
                        // symbol maps to 3 decimals.
                        Trade trade = getTableView().getItems().get(getIndex());
                        int decimals = getDecimalsForSymbol(trade.getSymbol());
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
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        // Same lookup as the open price cell, so a trade's open and close prices
                        // always share one precision.
                        Trade trade = getTableView().getItems().get(getIndex());
                        int decimals = getDecimalsForSymbol(trade.getSymbol());
                        setText(String.format("%." + decimals + "f", item));
                    }
                }
            });
        }
        // S/L com decimais corretos por símbolo
        if (historySLColumn != null) {
            // Builds a fresh string property each time the cell asks, so a missing or zero stop
            // shows as --, and a changed stop appears only after a table refresh re-invokes this
            // factory.
            historySLColumn.setCellValueFactory(cellData -> {
                Double sl = cellData.getValue().getSl();
                if (sl == null || sl == 0.0) {
                    return new SimpleStringProperty("--");
                }
                String symbol = cellData.getValue().getSymbol();
                int decimals = getDecimalsForSymbol(symbol);
                return new SimpleStringProperty(String.format("%." + decimals + "f", sl));
            });
        }
        // T/P com decimais corretos por símbolo
        if (historyTPColumn != null) {
            // Mirrors the S/L column: zero or null means no take profit, and a TP of 1.1 on EURUSD
            // reads 1.10000.
            historyTPColumn.setCellValueFactory(cellData -> {
                Double tp = cellData.getValue().getTp();
                if (tp == null || tp == 0.0) {
                    return new SimpleStringProperty("--");
                }
                String symbol = cellData.getValue().getSymbol();
                int decimals = getDecimalsForSymbol(symbol);
                return new SimpleStringProperty(String.format("%." + decimals + "f", tp));
            });
        }
        if (historyProfitColumn != null) {
            // Sign picks the style: positive and negative get separate bold colors and exactly 0.0
            // stays plain; the text always has two decimals, so -12.5 prints as -12.50.
            historyProfitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));
            historyProfitColumn.setCellFactory(column -> new TableCell<Trade, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        setText(String.format("%.2f", item));
                        if (item > 0) {
                            setStyle("-fx-text-fill: #00AA00; -fx-font-weight: bold;");
                        } else if (item < 0) {
                            setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
        }
        if (historyCommentColumn != null) {
            historyCommentColumn.setCellValueFactory(new PropertyValueFactory<>("comment"));
        }
        
        // Created after the FXML columns are configured and before visibility is applied, because
        // applyPersistedHistoryColumnVisibility skips null columns and would otherwise miss these
        // three.
        createAdditionalHistoryColumns();
        // Apply the persisted visibility of all columns, FXML and dynamic ones.
        applyPersistedHistoryColumnVisibility();
        System.out.println("✅ History table columns configured");
    }

    /**
     * Each column is created once, guarded by its null field, so a repeated setup through setData
     * never appends duplicates; new columns go after every FXML column and start hidden.
     */
    private void createAdditionalHistoryColumns() {
        if (accountHistoryTable == null) return;
        
        if (historyCommissionsColumn == null) {
            historyCommissionsColumn = new TableColumn<>("Commissions");
            // Typed as Number, so the cell accepts whichever numeric wrapper the commission
            // property yields and converts it with doubleValue.
            historyCommissionsColumn.setCellValueFactory(new PropertyValueFactory<>("commission"));
            historyCommissionsColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double value = item.doubleValue();
                        setText(String.format("%.2f", value));
                        // Any non-zero value, charge or rebate alike, gets the same warning style;
                        // zero stays plain.
                        setStyle(value != 0 ? "-fx-text-fill: #CC0000;" : "");
                    }
                }
            });
            historyCommissionsColumn.setPrefWidth(90);
            historyCommissionsColumn.setVisible(false);
            accountHistoryTable.getColumns().add(historyCommissionsColumn);
        }
        
        if (historyTaxesColumn == null) {
            historyTaxesColumn = new TableColumn<>("Taxes");
            // Rendered like Commissions: two decimals, styled whenever the value is non-zero.
            historyTaxesColumn.setCellValueFactory(new PropertyValueFactory<>("taxes"));
            historyTaxesColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double value = item.doubleValue();
                        setText(String.format("%.2f", value));
                        setStyle(value != 0 ? "-fx-text-fill: #CC0000;" : "");
                    }
                }
            });
            historyTaxesColumn.setPrefWidth(80);
            historyTaxesColumn.setVisible(false);
            accountHistoryTable.getColumns().add(historyTaxesColumn);
        }
        
        // Swap: CellValueFactory lê Trade.swap
        if (historySwapColumn == null) {
            historySwapColumn = new TableColumn<>("Swap");
            // Unlike commissions and taxes, swap is colored by sign, so credits and debits look
            // different and zero stays plain.
            historySwapColumn.setCellValueFactory(new PropertyValueFactory<>("swap"));
            historySwapColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double value = item.doubleValue();
                        setText(String.format("%.2f", value));
                        if (value > 0) {
                            setStyle("-fx-text-fill: #006600;");
                        } else if (value < 0) {
                            setStyle("-fx-text-fill: #CC0000;");
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
            historySwapColumn.setPrefWidth(80);
            historySwapColumn.setVisible(false);
            // Appended at the end of the column list, so Commissions, Taxes and Swap always sit
            // after the FXML columns in creation order.
            accountHistoryTable.getColumns().add(historySwapColumn);
        }
    }

    /**
     * Applies the persisted visibility to the dynamic columns (hidden by
     * default) and to the FXML columns (visible by default).
     */
    private void applyPersistedHistoryColumnVisibility() {
        // Re-reads Preferences on every call, so running it again discards any on-screen toggle
        // whose save failed and shows the last stored choices.
        if (historyCommissionsColumn != null) {
            historyCommissionsColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMISSIONS, false));
        }
        if (historyTaxesColumn != null) {
            historyTaxesColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TAXES, false));
        }
        if (historySwapColumn != null) {
            historySwapColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SWAP, false));
        }

        // Fixed columns (S/L, T/P, Open Time, Open Price, Close Time,
        // Close Price, Comment) default to visible, so they appear if the
        // user has never changed anything.
        if (historyCommentColumn != null) {
            historyCommentColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMENT, true));
        }
        if (historySLColumn != null) {
            historySLColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SL, true));
        }
        if (historyTPColumn != null) {
            historyTPColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TP, true));
        }
        if (historyOpenTimeColumn != null) {
            historyOpenTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENTIME, true));
        }
        if (historyOpenPriceColumn != null) {
            historyOpenPriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENPRICE, true));
        }
        if (historyCloseTimeColumn != null) {
            historyCloseTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSETIME, true));
        }
        if (historyClosePriceColumn != null) {
            historyClosePriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSEPRICE, true));
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // CONTEXT MENU SETUP
    // ═══════════════════════════════════════════════════════════════════════════════
    
    private void setupContextMenuForHistoryTable() {
        // A new menu is built on each call, and setContextMenu at the end replaces any menu from
        // an earlier setData call.
        ContextMenu contextMenu = new ContextMenu();
        
        // Date Filters
        MenuItem allHistoryItem = new MenuItem("All History");
        allHistoryItem.setOnAction(e -> {
            // Five years back to today; since the range is not just today it always goes to the
            // server, so with no connection or account the view stays as it was.
            LocalDate today = LocalDate.now();
            // 5-year window ending today
            filterHistoryByDateRange(today.minusYears(5), today, "All History");
        });
        
        MenuItem todayItem = new MenuItem("Today");
        todayItem.setOnAction(e -> {
            // Both ends equal today, so filterHistoryByDateRange takes its local path, rebinding
            // the master list and dropping any cached server summary.
            LocalDate today = LocalDate.now();
            // Today is filtered from the in-memory list
            filterHistoryByDateRange(today, today, "Today");
        });
        
        MenuItem yesterdayItem = new MenuItem("Yesterday");
        yesterdayItem.setOnAction(e -> {
            // A single past day still goes to the server, because only a range whose two ends are
            // both today stays local.
            LocalDate yesterday = LocalDate.now().minusDays(1);
            filterHistoryByDateRange(yesterday, yesterday, "Yesterday");
        });
        
        MenuItem thisWeekItem = new MenuItem("This Week");
        thisWeekItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // previousOrSame keeps today when today is Monday; on a Monday both ends equal today,
            // so the week is filtered locally instead of fetched.
            LocalDate startOfWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            filterHistoryByDateRange(startOfWeek, today, "This Week");
        });
        
        MenuItem thisMonthItem = new MenuItem("This Month");
        thisMonthItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // On the first day of a month the start equals today, which likewise sends this range
            // down the local path.
            LocalDate start = today.with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(start, today, "This Month");
        });
        
        MenuItem lastMonthItem = new MenuItem("Last Month");
        lastMonthItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Steps back one month and then takes that month's first and last day, so the range is
            // the whole previous calendar month; lastDayOfMonth copes with month lengths and leap
            // years.
            LocalDate lastMonth = today.minusMonths(1);
            LocalDate startLastMonth = lastMonth.with(TemporalAdjusters.firstDayOfMonth());
            LocalDate endLastMonth = lastMonth.with(TemporalAdjusters.lastDayOfMonth());
            filterHistoryByDateRange(startLastMonth, endLastMonth, "Last Month");
        });

        MenuItem last3MonthsItem = new MenuItem("Last 3 Months");
        last3MonthsItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Going back two months and taking day 1 spans the current month, up to today, plus
            // the two whole months before it.
            LocalDate start3Months = today.minusMonths(2).with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(start3Months, today, "Last 3 Months");
        });

        MenuItem last6MonthsItem = new MenuItem("Last 6 Months");
        last6MonthsItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Five months back to day 1 covers six calendar months, counting the partial current
            // one.
            LocalDate start6Months = today.minusMonths(5).with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(start6Months, today, "Last 6 Months");
        });
        
        // Custom Period dialog
        MenuItem customPeriodItem = new MenuItem("Custom Period...");
        customPeriodItem.setOnAction(e -> {
            openProfessionalCustomPeriodDialog();
        });
        
        // Advanced Filters
        MenuItem showTradesOnlyItem = new MenuItem("Show Trades Only");
        // Null comments count as trades, and any comment containing Deleted, case-sensitive, is
        // hidden. The predicate replaces whatever predicate is active, dropping a local date
        // filter, while a server range stays as the source list.
        showTradesOnlyItem.setOnAction(e -> 
            filterHistoryByPredicate(
                trade -> trade.getComment() == null || !trade.getComment().contains("Deleted"),
                "Trades Only"
            )
        );
        
        MenuItem showDeletedOrdersItem = new MenuItem("Show Deleted Orders Only");
        // Exact complement of Show Trades Only, so the two predicates together place every row on
        // exactly one side.
        showDeletedOrdersItem.setOnAction(e -> 
            filterHistoryByPredicate(
                trade -> trade.getComment() != null && trade.getComment().contains("Deleted"),
                "Deleted Orders Only"
            )
        );
        
        // Export Options
        MenuItem exportHtmlItem = new MenuItem("Export to HTML Report...");
        exportHtmlItem.setOnAction(e -> exportToHTML());
        
        MenuItem exportCsvItem = new MenuItem("Export to CSV/Excel...");
        exportCsvItem.setOnAction(e -> exportToCSV());

        // "Columns" submenu (persistent visibility)
        Menu columnsMenu = new Menu("Columns");
        // Each entry starts from its column's current visibility, which is why this menu is built
        // only after the columns are set up.
        columnsMenu.getItems().addAll(
            buildHistColCheck("Open Time",   historyOpenTimeColumn,  PREF_KEY_HIST_COL_OPENTIME),
            buildHistColCheck("Open Price",  historyOpenPriceColumn, PREF_KEY_HIST_COL_OPENPRICE),
            buildHistColCheck("Close Time",  historyCloseTimeColumn, PREF_KEY_HIST_COL_CLOSETIME),
            buildHistColCheck("Close Price", historyClosePriceColumn,PREF_KEY_HIST_COL_CLOSEPRICE),
            new SeparatorMenuItem(),
            buildHistColCheck("S/L",         historySLColumn,        PREF_KEY_HIST_COL_SL),
            buildHistColCheck("T/P",         historyTPColumn,        PREF_KEY_HIST_COL_TP),
            new SeparatorMenuItem(),
            buildHistColCheck("Commissions", historyCommissionsColumn, PREF_KEY_HIST_COL_COMMISSIONS),
            buildHistColCheck("Taxes",       historyTaxesColumn,       PREF_KEY_HIST_COL_TAXES),
            buildHistColCheck("Swap",        historySwapColumn,        PREF_KEY_HIST_COL_SWAP),
            new SeparatorMenuItem(),
            buildHistColCheck("Comment",     historyCommentColumn,   PREF_KEY_HIST_COL_COMMENT)
        );
        
        contextMenu.getItems().addAll(
            allHistoryItem,
            new SeparatorMenuItem(),
            todayItem,
            yesterdayItem,
            thisWeekItem,
            thisMonthItem,
            new SeparatorMenuItem(),
            lastMonthItem,
            last3MonthsItem,
            last6MonthsItem,
            new SeparatorMenuItem(),
            customPeriodItem,
            new SeparatorMenuItem(),
            showTradesOnlyItem,
            showDeletedOrdersItem,
            new SeparatorMenuItem(),
            columnsMenu,
            new SeparatorMenuItem(),
            exportHtmlItem,
            exportCsvItem
        );
        
        // Replaces any menu set by an earlier setData call.
        accountHistoryTable.setContextMenu(contextMenu);
        System.out.println("✅ History context menu configured");
    }

    /**
     * Builds a CheckMenuItem bound to column visibility.
     * - Starts checked according to the column's current visibility.
     * - When toggled, applies setVisible and saves to prefs.
     *
     * @param label text shown in the submenu
     * @param column column to toggle (if null, the item is disabled)
     * @param prefKey full key for java.util.prefs.Preferences
     * @return CheckMenuItem ready for addition
     */
    private CheckMenuItem buildHistColCheck(String label, TableColumn<?, ?> column, String prefKey) {
        CheckMenuItem item = new CheckMenuItem(label);
        if (column == null) {
            item.setDisable(true);
            return item;
        }
        // Visible state = current state of the column (already applied by applyPersisted)
        item.setSelected(column.isVisible());
        // The handler runs after the CheckMenuItem has flipped its own state, so isSelected
        // already holds the new value to apply and persist.
        item.setOnAction(e -> {
            boolean willShow = item.isSelected();
            column.setVisible(willShow);
            saveHistBoolPref(prefKey, willShow);
        });
        return item;
    }
    
    // ═══════════════════════════════════════════════════════════════════════════════
    // CUSTOM PERIOD DIALOG
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Opens the FXML-based custom period dialog. When confirmed, the selected
     * LocalDateTime range is passed to filterHistoryByDateTimeRange().
     */
    private void openProfessionalCustomPeriodDialog() {
        try {
            // The FXML is loaded on every open, so each dialog gets a new controller rather than
            // reusing the previous one.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/CustomPeriodDialog.fxml"));
            Parent root = loader.load();
            CustomPeriodDialogController controller = loader.getController();
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Custom Period");
            // APPLICATION_MODAL together with showAndWait blocks this handler until the dialog
            // closes, so the controller's result is read only after the user is done.
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
                dialogStage.initOwner(accountHistoryTable.getScene().getWindow());
            }
            dialogStage.setScene(new Scene(root));
            dialogStage.setResizable(false);
            dialogStage.showAndWait();
            
            // A cancelled dialog, or one that returns either bound as null, leaves the view
            // unchanged.
            if (controller.isConfirmed()) {
                LocalDateTime fromDT = controller.getFromDateTime();
                LocalDateTime toDT   = controller.getToDateTime();
                
                if (fromDT != null && toDT != null) {
                    String rangeLabel = "Custom: " + fromDT.toLocalDate() + " to " + toDT.toLocalDate();
                    // Applied as a local predicate on whichever list currently backs
                    // filteredClosedTrades, so after a server preset it narrows the server rows,
                    // and cachedServerSummary is left as it is.
                    filterHistoryByDateTimeRange(fromDT, toDT, rangeLabel);
                }
            }
            
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error", "Could not load custom period dialog: " + e.getMessage());
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════════════
    // EXPORT TO HTML
    // ═══════════════════════════════════════════════════════════════════════════════
    
    @FXML
    private void exportToHTML() {
        // Exports only the rows that pass the current predicate on the current source, the same
        // rows the table shows.
        if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History to HTML");
        // The current time down to the second goes into the default name, so two exports made a
        // second or more apart get different suggested names.
        fileChooser.setInitialFileName("AccountHistory_" + 
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + 
            ".html");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("HTML Files", "*.html")
        );
        
        // Without a scene the chooser opens unowned.
        File file = fileChooser.showSaveDialog(
            accountHistoryTable != null && accountHistoryTable.getScene() != null ? 
            accountHistoryTable.getScene().getWindow() : null
        );
        
        if (file != null) {
            try {
                // The file is written before any prompt appears. An IOException from Desktop.open
                // is caught by the same handler and reported as an export failure, although the
                // file already exists by then.
                generateHTMLReport(file);
                
                showAlert(Alert.AlertType.INFORMATION, "Export Successful", 
                    "History exported to:\n" + file.getAbsolutePath());
                
                Alert confirmBrowser = new Alert(Alert.AlertType.CONFIRMATION);
                confirmBrowser.setTitle("Open File");
                confirmBrowser.setHeaderText(null);
                confirmBrowser.setContentText("Do you want to open the HTML report?");
                
                Optional<ButtonType> result = confirmBrowser.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    // Checked first because getDesktop throws UnsupportedOperationException where
                    // the desktop API is missing; there, answering OK simply does nothing.
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(file);
                    }
                }
                
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "Export Failed", 
                    "Failed to export history: " + e.getMessage());
            }
        }
    }
    
    private void generateHTMLReport(File file) throws IOException {
        // try-with-resources flushes and closes the writer; PrintWriter itself swallows write
        // errors, so the only IOException that can surface here comes from opening the FileWriter.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("<!DOCTYPE html>");
            writer.println("<html>");
            writer.println("<head>");
            writer.println("    <meta charset='UTF-8'>");
            writer.println("    <title>Account History Report</title>");
            // The stylesheet is inlined so the report is one self-contained file; the buy, sell
            // and profit classes defined here are chosen per row below.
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
            
            // Header
            writer.println("    <div class='header'>");
            writer.println("        <h1>Account History Report</h1>");
            writer.println("        <p>Generated: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "</p>");
            writer.println("    </div>");
            
            // Statistics
            double totalProfit = 0;
            // Counts every visible row, including those with null or zero profit, so breakeven
            // rows lower the win rate: 3 winners among 8 rows gives 37.5%.
            int totalTrades = filteredClosedTrades.size();
            int wins = 0;
            int losses = 0;
            double totalVolume = 0;
            
            for (Trade trade : filteredClosedTrades) {
                Double profit = trade.getProfit();
                // A null profit adds nothing and counts as neither a win nor a loss.
                if (profit != null) {
                    totalProfit += profit;
                    if (profit > 0) wins++;
                    else if (profit < 0) losses++;
                }
                Double vol = trade.getVolume();
                if (vol != null) totalVolume += vol;
            }
            
            // The zero guard covers an empty view, which would otherwise divide by zero.
            double winRate = totalTrades > 0 ? (wins * 100.0 / totalTrades) : 0;
            
            writer.println("    <div class='stats'>");
            writer.println("        <div class='stats-grid'>");
            writer.println("            <div class='stat-box'>");
            writer.println("                <div class='stat-label'>Total Trades</div>");
            writer.println("                <div class='stat-value'>" + totalTrades + "</div>");
            writer.println("            </div>");
            writer.println("            <div class='stat-box'>");
            writer.println("                <div class='stat-label'>Total Profit</div>");
            // A zero total takes the positive class, because the test is >= 0.
            writer.println("                <div class='stat-value " + (totalProfit >= 0 ? "profit-positive" : "profit-negative") + "'>$" + String.format("%.2f", totalProfit) + "</div>");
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
                String type = trade.getType();
                // Anything not containing BUY, including a null type, gets the sell class.
                String typeClass = (type != null && type.toUpperCase().contains("BUY")) ? "buy" : "sell";
                
                Double vol = trade.getVolume();
                Double openP = trade.getOpenPrice();
                Double closeP = trade.getClosePrice();
                Double prof = trade.getProfit();
                Double slVal = trade.getSl();
                Double tpVal = trade.getTp();
                
                // A null profit gets the negative class although it prints as $0.00, while exactly
                // zero gets the positive class.
                String profitClass = (prof != null && prof >= 0) ? "profit-positive" : "profit-negative";
                
                writer.println("            <tr>");
                // Text fields pass through escapeHtml, so a symbol such as R<1 is written as
                // R&lt;1. Numbers and dates are formatted here and need no escaping.
                writer.println("                <td>" + escapeHtml(trade.getTicket()) + "</td>");
                writer.println("                <td>" + escapeHtml(trade.getSymbol()) + "</td>");
                writer.println("                <td class='" + typeClass + "'>" + escapeHtml(trade.getType()) + "</td>");
                writer.println("                <td>" + String.format("%.2f", vol != null ? vol : 0) + "</td>");
                writer.println("                <td>" + (trade.getOpenTime() != null ? trade.getOpenTime().format(DATE_FORMAT) : "-") + "</td>");
                // Prices use a fixed five decimals here, unlike the per-symbol precision in the
                // table.
                writer.println("                <td>" + (openP != null ? String.format("%.5f", openP) : "-") + "</td>");
                writer.println("                <td>" + (trade.getCloseTime() != null ? trade.getCloseTime().format(DATE_FORMAT) : "-") + "</td>");
                writer.println("                <td>" + (closeP != null ? String.format("%.5f", closeP) : "-") + "</td>");
                // SL and TP are printed only when positive, so zero or missing stops show a dash.
                writer.println("                <td>" + (slVal != null && slVal > 0 ? String.format("%.5f", slVal) : "-") + "</td>");
                writer.println("                <td>" + (tpVal != null && tpVal > 0 ? String.format("%.5f", tpVal) : "-") + "</td>");
                writer.println("                <td class='" + profitClass + "'>$" + String.format("%.2f", prof != null ? prof : 0) + "</td>");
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

    /**
     * String.valueOf turns null into "null". Each special character becomes its entity, so "A&B"
     * becomes "A&amp;B".
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each character is emitted once and the ampersand is its own case, so an existing
            // entity such as &lt; becomes &amp;lt; instead of being kept.
            switch (c) {
                case '&':  sb.append("&amp;"); break;
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
    
    // ═══════════════════════════════════════════════════════════════════════════════
    // EXPORT TO CSV
    // ═══════════════════════════════════════════════════════════════════════════════
    
    @FXML
    private void exportToCSV() {
        // Same guard as the HTML export: the rows written are those the table currently shows.
        if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History to CSV");
        fileChooser.setInitialFileName("AccountHistory_" + 
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + 
            ".csv");
        // Both filters lead to the same comma-separated text; picking the Excel filter does not
        // change what generateCSVReport writes.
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
                // As with HTML, an IOException from opening the written file is reported through
                // the same export-failure alert.
                generateCSVReport(file);
                
                showAlert(Alert.AlertType.INFORMATION, "Export Successful", 
                    "History exported to:\n" + file.getAbsolutePath());
                
                Alert confirmOpen = new Alert(Alert.AlertType.CONFIRMATION);
                confirmOpen.setTitle("Open File");
                confirmOpen.setHeaderText(null);
                confirmOpen.setContentText("Do you want to open the CSV file?");
                
                Optional<ButtonType> result = confirmOpen.showAndWait();
                if (result.isPresent() && result.get() == ButtonType.OK) {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(file);
                    }
                }
                
            } catch (IOException e) {
                e.printStackTrace();
                showAlert(Alert.AlertType.ERROR, "Export Failed", 
                    "Failed to export history: " + e.getMessage());
            }
        }
    }
    
    private void generateCSVReport(File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // The header lists twelve fields in the same order as the twelve values printed for
            // each row below.
            writer.println("Ticket,Symbol,Type,Volume,Open Time,Open Price,Close Time,Close Price,S/L,T/P,Profit,Comment");
            
            for (Trade trade : filteredClosedTrades) {
                Double vol = trade.getVolume();
                Double openP = trade.getOpenPrice();
                Double closeP = trade.getClosePrice();
                Double prof = trade.getProfit();
                Double slVal = trade.getSl();
                Double tpVal = trade.getTp();
                
                // Ticket, symbol and type are written unquoted, and a null one prints as the text
                // null through string concatenation.
                writer.print(trade.getTicket() + ",");
                writer.print(trade.getSymbol() + ",");
                writer.print(trade.getType() + ",");
                // A missing volume prints as 0.00, while missing prices, times and stops leave an
                // empty field, so every row keeps twelve fields.
                writer.print(String.format("%.2f", vol != null ? vol : 0) + ",");
                writer.print((trade.getOpenTime() != null ? trade.getOpenTime().format(DATE_FORMAT) : "") + ",");
                writer.print((openP != null ? String.format("%.5f", openP) : "") + ",");
                writer.print((trade.getCloseTime() != null ? trade.getCloseTime().format(DATE_FORMAT) : "") + ",");
                writer.print((closeP != null ? String.format("%.5f", closeP) : "") + ",");
                writer.print((slVal != null && slVal > 0 ? String.format("%.5f", slVal) : "") + ",");
                writer.print((tpVal != null && tpVal > 0 ? String.format("%.5f", tpVal) : "") + ",");
                writer.print(String.format("%.2f", prof != null ? prof : 0) + ",");
                // Only the comment is quoted, with inner quotes doubled, so He said "ok" is
                // written as "He said ""ok""" and commas inside a comment stay in one field.
                writer.println("\"" + (trade.getComment() != null ? trade.getComment().replace("\"", "\"\"") : "") + "\"");
            }
            
            System.out.println("✅ CSV report generated: " + file.getAbsolutePath());
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════════════════
    // FILTERING METHODS
    // ═══════════════════════════════════════════════════════════════════════════════
    
    private void filterHistoryByPredicate(Predicate<Trade> predicate, String filterName) {
        // A new wrapper is built only when setData never made one but a master list exists;
        // otherwise the predicate goes onto the existing wrapper, whether it wraps the master list
        // or serverRangeList.
        if (filteredClosedTrades == null) {
            if (masterClosedTradesList == null) return;
            filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
            if (accountHistoryTable != null) {
                accountHistoryTable.setItems(filteredClosedTrades);
            }
        }
        
        System.out.println("🔍 Filtering history: " + filterName);
        // setPredicate replaces rather than combines, so applying a comment filter drops a date
        // filter and the reverse.
        filteredClosedTrades.setPredicate(predicate);
        System.out.println("   Result: " + filteredClosedTrades.size() + " items");
        // Refresh summary bar so it reflects the new filtered period.
        updateSummaryBar();
    }
    
    /**
     * Date range filter:
     * - A range of exactly today is filtered from the in-memory list.
     * - Any other range is requested from the integration server.
     */
    private void filterHistoryByDateRange(LocalDate fromDate, LocalDate toDate, String filterName) {
        // A null bound, possible from a caller passing one, does nothing.
        if (fromDate == null || toDate == null) return;

        LocalDateTime start = fromDate.atStartOfDay();
        // LocalTime.MAX is 23:59:59.999999999, so with the inclusive comparison in
        // filterHistoryByDateTimeRange the whole last day is covered.
        LocalDateTime end   = toDate.atTime(LocalTime.MAX);

        LocalDate today = LocalDate.now();
        // True only when both ends are today; a range that starts earlier and ends today still
        // goes to the server.
        boolean rangeIncludesToday = fromDate.equals(today) && toDate.equals(today);

        if (rangeIncludesToday) {
            // Clearing the cache makes updateSummaryBar sum local rows again and makes
            // isOnServerHistoryView return false.
            cachedServerSummary = null;
            // The table is rebound to the master list only when the current wrapper holds some
            // other source, such as serverRangeList after an earlier preset; an existing master
            // wrapper is reused.
            if (masterClosedTradesList != null
                    && (filteredClosedTrades == null
                        || filteredClosedTrades.getSource() != masterClosedTradesList)) {
                filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
                if (accountHistoryTable != null) {
                    accountHistoryTable.setItems(filteredClosedTrades);
                }
            }
            // Rows already in the master list are matched by close time within today, so no server
            // call is needed.
            filterHistoryByDateTimeRange(start, end, filterName);
            return;
        }

        // Other ranges are forwarded to the server, which returns the
        // matching closedTrades[] and a history summary.
        requestHistoryFromServer(start, end, filterName);
    }

    private void filterHistoryByDateTimeRange(LocalDateTime fromDateTime, LocalDateTime toDateTime, String filterName) {
        // Matches on close time, falling back to open time, and hides rows that have neither. Both
        // bounds are inclusive, so a trade closing exactly at fromDateTime is shown.
        filterHistoryByPredicate(trade -> {
            LocalDateTime closeTime = trade.getCloseTime();
            if (closeTime == null) closeTime = trade.getOpenTime();
            if (closeTime == null) return false;
            return !closeTime.isBefore(fromDateTime) && !closeTime.isAfter(toDateTime);
        }, filterName);
    }

    /**
     * Requests the closed trades of the range from the integration server;
     * the response is handled by applyServerHistoryResponse.
     */
    private void requestHistoryFromServer(LocalDateTime fromDateTime,
                                          LocalDateTime toDateTime,
                                          String filterName) {
        // Each missing prerequisite (controller, account, connection) logs and returns, leaving
        // the table and summary on the previous view.
        if (mainBottomTabsController == null) {
            System.err.println("⚠️ V49.5: mainBottomTabsController is null — cannot request history");
            return;
        }

        String accountNumber;
        try {
            // Any Throwable from the main controller is treated as having no account.
            accountNumber = mainBottomTabsController.getCurrentAccountNumber();
        } catch (Throwable t) {
            accountNumber = null;
        }
        if (accountNumber == null || accountNumber.isEmpty()) {
            System.err.println("⚠️ V49.5: No current account — cannot request history");
            return;
        }

        // Both a null instance and a disconnected one stop the request before anything is sent.
        TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
        if (manager == null || !manager.isConnected()) {
            System.err.println("⚠️ V49.5: Integration not connected — cannot request history");
            return;
        }

        // ISO_LOCAL_DATE_TIME prints seconds always and nanoseconds only when non-zero, so a start
        // of day ends in T00:00:00 and an end of day in T23:59:59.999999999.
        String startStr = fromDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        String endStr   = toDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

        System.out.println("📡 V49.5: Requesting history from server — " + filterName
                + " | " + startStr + " → " + endStr);

        // The reply goes to the lambda, which hands it on together with the filter name and the
        // range this request was built from.
        manager.requestHistory(accountNumber, startStr, endStr,
                resp -> applyServerHistoryResponse(resp, filterName, fromDateTime, toDateTime));
    }

    /** Applies the server's history response to the table + summary. */
    @SuppressWarnings("unchecked")
    private void applyServerHistoryResponse(Map<String, Object> resp, String filterName,
                                            LocalDateTime fromDT, LocalDateTime toDT) {
        // A null reply, or one that arrives before setData has bound a list and the table, is
        // dropped without changing the view.
        if (resp == null) return;
        if (masterClosedTradesList == null || accountHistoryTable == null) return;

        try {
            // The summary is cached before trades are parsed, so every later updateSummaryBar call
            // shows it; a reply without a Map summary clears the cache and totals fall back to
            // local sums over the server rows.
            Object summaryRaw = resp.get("historySummary");
            if (summaryRaw instanceof Map) {
                cachedServerSummary = (Map<String, Object>) summaryRaw;
            } else {
                cachedServerSummary = null;
            }

            List<Trade> newTrades = new ArrayList<>();
            Object tradesObj = resp.get("closedTrades");
            // A non-list trades value and non-map rows are skipped, and rows that fail to convert
            // come back null and are skipped too, so one bad row does not drop the rest.
            if (tradesObj instanceof List<?>) {
                List<?> tradesList = (List<?>) tradesObj;
                for (Object o : tradesList) {
                    if (o instanceof Map) {
                        Trade t = tradeFromServerRow((Map<String, Object>) o);
                        if (t != null) newTrades.add(t);
                    }
                }
            }

            System.out.println("✅ V49.5: Server returned " + newTrades.size()
                    + " closed trades for " + filterName);

            // setAll replaces the whole contents of the reused list, so rows from an earlier range
            // never mix with this reply.
            serverRangeList.setAll(newTrades);

            // The first reply after a local view moves the table onto a wrapper over
            // serverRangeList; later replies reuse that wrapper and only reset its predicate,
            // clearing any comment or custom filter applied in between.
            if (filteredClosedTrades == null
                    || filteredClosedTrades.getSource() != serverRangeList) {
                filteredClosedTrades = new FilteredList<>(serverRangeList, p -> true);
                accountHistoryTable.setItems(filteredClosedTrades);
            } else {
                filteredClosedTrades.setPredicate(p -> true);
            }
            // Changes to serverRangeList never reach the master-list listener, so the refresh and
            // summary update are done here explicitly.
            accountHistoryTable.refresh();

            // With a cached summary the labels come from the server; otherwise updateSummaryBar
            // sums the server rows now in the view.
            if (cachedServerSummary != null) {
                applyServerHistorySummary(cachedServerSummary);
            } else {
                updateSummaryBar();
            }
        } catch (Exception e) {
            // A failure is only logged; anything changed before it, such as the cached summary or
            // the list contents, stays changed.
            System.err.println("❌ V49.5: Failed to apply server history response: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Constructs a Trade from a closedTrades[] row of the server. Tolerant of null fields. */
    private Trade tradeFromServerRow(Map<String, Object> row) {
        try {
            // A field is set only when present with the expected shape: numeric fields must arrive
            // as a Number of any subtype, so a price sent as the string "1.2" stays unset.
            Trade t = new Trade();
            Object val;
            // String.valueOf accepts a numeric ticket, so a Long 12345 becomes "12345", while a
            // Double would keep its trailing .0.
            if ((val = row.get("ticket")) != null) t.setTicket(String.valueOf(val));
            if ((val = row.get("symbol")) != null) t.setSymbol(val.toString());
            if ((val = row.get("type"))   != null) t.setType(val.toString());
            if ((val = row.get("volume")) instanceof Number) t.setVolume(((Number) val).doubleValue());
            if ((val = row.get("openPrice")) instanceof Number) t.setOpenPrice(((Number) val).doubleValue());
            if ((val = row.get("closePrice")) instanceof Number) t.setClosePrice(((Number) val).doubleValue());
            if ((val = row.get("sl")) instanceof Number) t.setSl(((Number) val).doubleValue());
            if ((val = row.get("tp")) instanceof Number) t.setTp(((Number) val).doubleValue());
            if ((val = row.get("profit")) instanceof Number) t.setProfit(((Number) val).doubleValue());
            if ((val = row.get("swap")) instanceof Number) {
                // Each of these setters sits in its own try, so a failing setter leaves that field
                // unset and the row is still returned.
                try { t.setSwap(((Number) val).doubleValue()); } catch (Throwable ignore) {}
            }
            if ((val = row.get("tax")) instanceof Number) {
                try { t.setTax(((Number) val).doubleValue()); } catch (Throwable ignore) {}
            }
            if ((val = row.get("commission")) instanceof Number) {
                try { t.setCommission(((Number) val).doubleValue()); } catch (Throwable ignore) {}
            }
            if ((val = row.get("openTime")) != null) {
                // LocalDateTime.parse accepts only ISO local text; a value with an offset or a
                // trailing Z fails silently and leaves the time null, and date filters then fall
                // back to the other time.
                try { t.setOpenTime(LocalDateTime.parse(val.toString())); } catch (Throwable ignore) {}
            }
            if ((val = row.get("closeTime")) != null) {
                try { t.setCloseTime(LocalDateTime.parse(val.toString())); } catch (Throwable ignore) {}
            }
            if ((val = row.get("comment")) != null) t.setComment(val.toString());
            return t;
        } catch (Exception e) {
            System.err.println("⚠️ V49.5: Bad trade row from server: " + e.getMessage());
            // Reached only when an unguarded setter or toString throws; the caller skips the null.
            return null;
        }
    }

    /** Shows the server's history summary in the summary bar. */
    private void applyServerHistorySummary(Map<String, Object> s) {
        if (s == null) return;
        // Missing or unparseable values become 0.0 through doubleOr, so a partial summary still
        // fills every label.
        double profit     = doubleOr(s.get("profit"),     0.0);
        double swap       = doubleOr(s.get("swap"),       0.0);
        double tax        = doubleOr(s.get("tax"),        0.0);
        double deposit    = doubleOr(s.get("deposit"),    0.0);
        double withdrawal = doubleOr(s.get("withdrawal"), 0.0);
        // Read server `credit`; derive it from creditIn/creditOut if the
        // field is missing.
        double credit;
        // containsKey, not a null test, picks the branch, so a credit key mapped to null still
        // yields 0.0 without falling back; without the key, creditIn 500 and creditOut 200 give
        // 300.
        if (s.containsKey("credit")) {
            credit = doubleOr(s.get("credit"), 0.0);
        } else {
            credit = doubleOr(s.get("creditIn"),  0.0) - doubleOr(s.get("creditOut"), 0.0);
        }
        double balance    = doubleOr(s.get("balance"),    0.0);

        // Values are computed first, so the lambda captures plain finals; every label write then
        // happens on the JavaFX application thread.
        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", profit));
                if (profit > 0) summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                else if (profit < 0) summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                else summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
            if (summaryCreditLabel     != null) summaryCreditLabel.setText(String.format("%.2f", credit));
            if (summaryDepositLabel    != null) summaryDepositLabel.setText(String.format("%.2f", deposit));
            if (summaryWithdrawalLabel != null) summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
            if (summarySwapLabel != null) {
                summarySwapLabel.setText(String.format("%.2f", swap));
                summarySwapLabel.setStyle(swap < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryTaxLabel != null) {
                summaryTaxLabel.setText(String.format("%.2f", tax));
                summaryTaxLabel.setStyle(tax < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryBalanceLabel != null) {
                // Balance always gets the neutral bold style, whatever its sign.
                summaryBalanceLabel.setText(String.format("%.2f", balance));
                summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
        });
    }

    private double doubleOr(Object o, double dflt) {
        // Numbers convert directly and other objects go through their text, so "12.5" gives 12.5
        // while "n/a" falls back to dflt.
        if (o == null) return dflt;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(o.toString()); } catch (Exception e) { return dflt; }
    }

    /** Returns true if the table is currently showing server-fetched range data. */
    public boolean isOnServerHistoryView() {
        // True exactly while a server summary is cached: set by a reply carrying a historySummary
        // map, cleared by the today path or by a reply without one.
        return cachedServerSummary != null;
    }

    private int getDecimalsForSymbol(String symbol) {
        // Checks run in order and the first match wins: USDJPY gives 3, XAUUSD and US500 give 2,
        // XAUJPY gives 3 because JPY is tested first, and EURUSD or a null symbol falls through to
        // 5.
        if (symbol == null) return 5;
        String s = symbol.toUpperCase();
        if (s.contains("JPY")) return 3;
        if (s.contains("XAU") || s.contains("GOLD") || s.contains("XAG")) return 2;
        if (s.contains("BTC") || s.contains("ETH")) return 2;
        if (s.contains("US30") || s.contains("US500") || s.contains("US100")) return 2;
        return 5;
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        // When the table is in a window, that window owns the alert so it stays above it;
        // showAndWait blocks until the alert is dismissed.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
            alert.initOwner(accountHistoryTable.getScene().getWindow());
        }
        alert.showAndWait();
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // PUBLIC REFRESH METHOD
    // ═══════════════════════════════════════════════════════════════════════════════
    
    public void refreshTable() {
        // Public hook for other controllers: the repaint and the summary update both run later on
        // the JavaFX application thread, and the summary shows the cached server summary if one is
        // held.
        Platform.runLater(() -> {
            if (accountHistoryTable != null) {
                accountHistoryTable.refresh();
                updateSummaryBar();  // live refresh updates summary immediately
                System.out.println("🔄 History table refreshed. Items: " + 
                    (filteredClosedTrades != null ? filteredClosedTrades.size() : 0));
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // SUMMARY BAR
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Recomputes the summary bar from the trades currently in the filtered view,
     * or shows the cached server summary when one is present.
     *
     * Credit and Balance come from the main controller; Deposit and Withdrawal
     * are derived from trade comments and BALANCE-type records.
     */
    private void updateSummaryBar() {
        if (summaryProfitLabel == null) return;   // FXML not loaded yet

        // If the server returned a summary, use it directly
        if (cachedServerSummary != null) {
            applyServerHistorySummary(cachedServerSummary);
            return;
        }

        double totalProfit     = 0;
        double totalDeposit    = 0;
        double totalWithdrawal = 0;
        double totalSwap       = 0;
        double totalTax        = 0;

        // Current account credit, from the main controller
        double totalCredit = 0;

        // Current account balance, from the main controller
        double totalBalance = 0;

        if (mainBottomTabsController != null) {
            try {
                // Balance and credit are the main controller's current values, not figures for the
                // filtered period; if the credit call throws, the balance already read is kept and
                // credit stays 0.
                totalBalance = mainBottomTabsController.getCurrentBalance();
                totalCredit  = mainBottomTabsController.getCurrentCredit();
            } catch (Exception ignored) {}
        }

        if (filteredClosedTrades != null) {
            // Iterates only the visible rows, so the totals follow the active filter and source.
            for (Trade t : filteredClosedTrades) {
                // ── Profit ────────────────────────────────────────────────
                Double p = t.getProfit();
                if (p != null) totalProfit += p;

                // ── Swap ──────────────────────────────────────────────────
                try {
                    // Swap and tax each sit in their own try, so an exception for one row skips
                    // only that value.
                    Double sw = t.getSwap();
                    if (sw != null) totalSwap += sw;
                } catch (Exception ignored) {}

                // ── Tax ───────────────────────────────────────────────────
                try {
                    Double tx = t.getTax();
                    if (tx != null) totalTax += tx;
                } catch (Exception ignored) {}

                // ── Deposit / Withdrawal ──────────────────────────────────
                // Heuristic: BALANCE-type records or explicit comment keywords
                String comment = t.getComment();
                String type    = t.getType();
                double vol     = t.getVolume();

                // A row with no comment is never counted as a deposit or a withdrawal, even when
                // its type is BALANCE, because the type test sits inside this check.
                if (comment != null) {
                    String lo = comment.toLowerCase();

                    // Deposit: explicit comment or BALANCE type, counted when profit is positive
                    boolean isDeposit = lo.contains("deposit") || "balance".equalsIgnoreCase(type);

                    // A row matched as a deposit never reaches the withdrawal branch, so a BALANCE
                    // row with profit -100 and the comment withdraw adds to neither total; a
                    // Deposit row with profit 1000 adds 1000 here and also to total profit.
                    if (isDeposit) {
                        if (p != null && p > 0) totalDeposit += p;
                    } else if (lo.contains("withdraw") && p != null) {
                        // Stored as a magnitude, so a row with comment Withdrawal and profit -250
                        // adds 250, and so would one with +250.
                        totalWithdrawal += Math.abs(p);
                    }
                }
            }
        }

        // Copied into finals because the runLater lambda can capture only effectively final
        // locals, and the totals were reassigned in the loop.
        final double fProf = totalProfit;
        final double fCred = totalCredit;
        final double fDep  = totalDeposit;
        final double fWdw  = totalWithdrawal;
        final double fSwp  = totalSwap;
        final double fTax  = totalTax;
        final double fBal  = totalBalance;

        Platform.runLater(() -> {
            if (summaryProfitLabel != null) {
                summaryProfitLabel.setText(String.format("%.2f", fProf));
                if (fProf > 0)
                    summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                else if (fProf < 0)
                    summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                else
                    summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }

            if (summaryCreditLabel != null) {
                summaryCreditLabel.setText(String.format("%.2f", fCred));
            }

            if (summaryDepositLabel != null) {
                summaryDepositLabel.setText(String.format("%.2f", fDep));
            }
            if (summaryWithdrawalLabel != null) {
                summaryWithdrawalLabel.setText(String.format("%.2f", fWdw));
            }

            if (summarySwapLabel != null) {
                summarySwapLabel.setText(String.format("%.2f", fSwp));
                summarySwapLabel.setStyle(fSwp < 0
                        ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;"
                        : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }
            if (summaryTaxLabel != null) {
                summaryTaxLabel.setText(String.format("%.2f", fTax));
                summaryTaxLabel.setStyle(fTax < 0
                        ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;"
                        : "-fx-text-fill: #333333; -fx-font-size: 12px;");
            }

            if (summaryBalanceLabel != null) {
                summaryBalanceLabel.setText(String.format("%.2f", fBal));
                // Only a positive balance sets the style; zero or negative keeps whatever style
                // the label already had, possibly one set by a server summary.
                if (fBal > 0) {
                    summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
        });
    }

    /**
     * Public entry point: directly sets the summary values.
     */
    public void setSummaryValues(double profit, double credit,
                                 double deposit, double withdrawal, double balance) {
        // Writes five labels as given and leaves Swap and Tax untouched; the next
        // updateSummaryBar, from a list change or refreshTable, overwrites these values.
        Platform.runLater(() -> {
            if (summaryProfitLabel    != null) {
                summaryProfitLabel.setText(String.format("%.2f", profit));
                if (profit > 0)
                    summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
                else if (profit < 0)
                    summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
                else
                    summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
            }
            if (summaryCreditLabel    != null) summaryCreditLabel.setText(String.format("%.2f", credit));
            if (summaryDepositLabel   != null) summaryDepositLabel.setText(String.format("%.2f", deposit));
            if (summaryWithdrawalLabel!= null) summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
            // Only the balance text is set here; its style stays as it was.
            if (summaryBalanceLabel   != null) summaryBalanceLabel.setText(String.format("%.2f", balance));
        });
    }
}
