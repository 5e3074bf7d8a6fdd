/*
 * Shows an account's closed trades and balance operations in a JavaFX table, with a bar of totals
 * beneath it, a right-click menu of date and type filters, column visibility stored in user
 * preferences, and HTML and CSV export. setData binds the table to a live closed-trade list
 * through a FilteredList. Filters only replace that FilteredList's predicate, while past date
 * ranges are fetched through TradingIntegrationManager and make serverRangeList the table's source
 * instead. cachedServerSummary holds the server's totals for a fetched range; while it is
 * non-null, updateSummaryBar shows those totals instead of summing rows. Exports and local totals
 * read filteredClosedTrades, the same list the table is normally given, and the context menu is
 * built only when setData receives a new list.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.model.Trade;
import com.zalronix.i18n.TranslationManager;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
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
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AccountHistoryTabController implements Initializable {
    
    /**
     * Its items are normally filteredClosedTrades, so whatever predicate or source that list has
     * decides which rows appear.
     */
    @FXML private TableView<Trade> accountHistoryTable;
    
    /**
     * Any injected column can be null if the view does not declare it, which is why every setup
     * step checks for null before touching a column.
     */
    @FXML private TableColumn<Trade, String> historyTicketColumn;
    @FXML private TableColumn<Trade, String> historySymbolColumn;
    @FXML private TableColumn<Trade, String> historyTypeColumn;
    @FXML private TableColumn<Trade, Double> historyVolumeColumn;
    @FXML private TableColumn<Trade, LocalDateTime> historyOpenTimeColumn;
    @FXML private TableColumn<Trade, Double> historyOpenPriceColumn;
    @FXML private TableColumn<Trade, LocalDateTime> historyCloseTimeColumn;
    @FXML private TableColumn<Trade, Double> historyClosePriceColumn;
    /**
     * S/L and T/P are String columns because their cell value factories build the text themselves,
     * using "--" for a missing or zero level.
     */
    @FXML private TableColumn<Trade, String> historySLColumn;
    @FXML private TableColumn<Trade, String> historyTPColumn;
    @FXML private TableColumn<Trade, Double> historyProfitColumn;
    @FXML private TableColumn<Trade, String> historyCommentColumn;
    
    @FXML private Button exportHTMLBtn;
    @FXML private Button exportCSVBtn;
    
    // ══════════════════════════════════════════════════════════════
    // COLONNES ADDITIONNELLES (Commissions, Taxes, Swap)
    // ══════════════════════════════════════════════════════════════
    
    private TableColumn<Trade, Number> historyCommissionsColumn;
    /**
     * These three columns are built in code rather than injected, so they stay null until
     * createAdditionalHistoryColumns runs; that method's null checks keep a repeated setup from
     * adding them to the table twice.
     */
    private TableColumn<Trade, Number> historyTaxesColumn;
    private TableColumn<Trade, Number> historySwapColumn;
    
    // Preference keys for the column visibility
    private static final String PREF_KEY_HIST_COL_COMMISSIONS = "history.col.commissions";
    /**
     * Each key stores one boolean visibility flag under this class's user preference node;
     * applyPersistedHistoryColumnVisibility reads them and buildHistColCheck writes them when a
     * menu item is toggled.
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
    
    // ══════════════════════════════════════════════════════════════
    // BALANCE SUMMARY BAR
    // ══════════════════════════════════════════════════════════════
    @FXML private HBox summaryBar;
    /**
     * Any of these labels may be absent from the view, so every writer checks each one for null on
     * its own.
     */
    @FXML private Label summaryProfitLabel;
    @FXML private Label summaryCreditLabel;
    @FXML private Label summaryDepositLabel;
    @FXML private Label summaryWithdrawalLabel;
    @FXML private Label summaryBalanceLabel;
    @FXML private Label summarySwapLabel;
    @FXML private Label summaryTaxLabel;
    
    /**
     * The live list handed in by setData; this class only reads it and listens to it, and never
     * adds or removes rows itself.
     */
    private ObservableList<Trade> masterClosedTradesList;
    
    /**
     * A filtered view over either masterClosedTradesList or serverRangeList; comparing its
     * getSource() with those two lists tells the code which view is active.
     */
    private FilteredList<Trade> filteredClosedTrades;
    /**
     * Supplies the current account number for server requests and the current balance and credit
     * for the summary bar; it is null until setData runs.
     */
    private BottomTabsAreaController mainBottomTabsController;

    // Rows of the last range fetched from the server, together with its summary.
    // Kept separate from masterClosedTradesList (live session feed).
    private final ObservableList<Trade> serverRangeList = FXCollections.observableArrayList();
    /**
     * Set only from a server response that carried a historySummary map, and cleared by
     * clearHistory and by the today-only filters; a server response without a summary also sets it
     * to null.
     */
    private java.util.Map<String, Object> cachedServerSummary = null;
    
    /**
     * Four-digit year, dots between the date parts and 24-hour time; the time cells and both
     * exports use this one pattern.
     */
    private final static DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");

    /**
     * Replaces every "[Closed: CODE]" tag in a raw comment with a readable label in parentheses
     * and keeps the rest of the text; for example "Order [Closed: SL_HIT]" becomes "Order (Stop
     * loss)", and a null comment becomes an empty string.
     */
    static String readableComment(String raw) {
        if (raw == null) return "";
        // The code group takes only uppercase letters and underscores, so a lowercase tag such as
        // "[Closed: sl]" does not match and is left as written.
        java.util.regex.Matcher m =
            java.util.regex.Pattern.compile("\\[Closed:\\s*([A-Z_]+)\\]").matcher(raw);
        // appendReplacement copies the text between matches into sb and appendTail adds what
        // follows the last match, so text outside the tags survives unchanged.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String code = m.group(1);
            String label;
            switch (code) {
                case "USER_CLOSE": case "ORDER_CLOSE": case "MODE_CLOSE":
                    label = "Closed by trader"; break;
                case "PARTIAL_CLOSE":
                    label = "Partial close"; break;
                case "SL_HIT": case "STOP_LOSS": case "SL":
                    label = "Stop loss"; break;
                case "TP_HIT": case "TAKE_PROFIT": case "TP":
                    label = "Take profit"; break;
                case "STOP_OUT": case "LIQUIDATION": case "MARGIN_CALL":
                    label = "Stop out"; break;
                case "ADMIN_CLOSE": case "DEALER_CLOSE": case "BROKER_CLOSE":
                    label = "Closed by dealer"; break;
                case "TRAILING_STOP": case "TRAILING":
                    label = "Trailing stop"; break;
                case "ROBOT_CLOSE": case "EA_CLOSE":
                    label = "Closed by robot"; break;
                case "EXPIRED": case "EXPIRATION":
                    label = "Expired"; break;
                default:
                    // An unknown code is turned into sentence case; for example "NEW_RULE" becomes
                    // "New rule". The pattern needs at least one character, so charAt(0) always
                    // has a character to read.
                    String w = code.toLowerCase().replace('_', ' ');
                    label = Character.toUpperCase(w.charAt(0)) + w.substring(1);
            }
            // quoteReplacement stops appendReplacement from treating a dollar sign or backslash in
            // the label as a group reference.
            m.appendReplacement(sb,
                java.util.regex.Matcher.quoteReplacement("(" + label + ")"));
        }
        m.appendTail(sb);
        // The trim also applies to comments that contain no tag, so a comment of only spaces ends
        // up empty, which the comment cell treats as having no tooltip.
        return sb.toString().trim();
    }

    /**
     * One preference node per user for this class's package, so every instance of the controller
     * reads and writes the same flags.
     */
    private java.util.prefs.Preferences historyPrefs() {
        return java.util.prefs.Preferences.userNodeForPackage(AccountHistoryTabController.class);
    }
    /**
     * Any failure reading the backing store falls back to def, so a broken store shows the default
     * column layout instead of throwing.
     */
    private boolean loadHistBoolPref(String key, boolean def) {
        try { return historyPrefs().getBoolean(key, def); } catch (Exception e) { return def; }
    }
    /**
     * A failed save is dropped; the column still changes for the current session but reverts to
     * the stored or default state next time.
     */
    private void saveHistBoolPref(String key, boolean val) {
        try { historyPrefs().putBoolean(key, val); } catch (Exception e) { /* ignore */ }
    }
    
    /**
     * Only logs; columns, the filtered list and the context menu are set up in setData, because
     * they need the trade list that arrives later.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📋 AccountHistoryTabController (ENHANCED v2.0.1) initializing...");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
    

    /**
     * Removes the server range rows and its summary, points the table back at the live list with
     * no filter, and zeroes the summary labels. The live list itself is never modified. The work
     * runs directly when already on the FX thread and is queued with runLater otherwise, so
     * callers on any thread can use it.
     */
    public void clearHistory() {
        Runnable wipe = () -> {
            try {
                serverRangeList.clear();
                cachedServerSummary = null;

                // The FilteredList is rebuilt only when it is missing or still wraps
                // serverRangeList; if no live list was ever given, the old filtered list is kept
                // as it is.
                if (masterClosedTradesList != null && (filteredClosedTrades == null
                        || filteredClosedTrades.getSource() != masterClosedTradesList)) {
                    filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
                }
                if (accountHistoryTable != null) {
                    // Without any filtered list the table is given a fresh empty list rather than
                    // left showing stale server rows.
                    accountHistoryTable.setItems(
                        filteredClosedTrades != null ? filteredClosedTrades
                            : javafx.collections.FXCollections.observableArrayList());
                    accountHistoryTable.refresh();
                }
                // Resets a type filter such as "Deleted Orders Only", so the live view shows every
                // row again.
                if (filteredClosedTrades != null) filteredClosedTrades.setPredicate(t -> true);

                // The labels are zeroed rather than recomputed; they stay at 0.00 until the next
                // updateSummaryBar call, for example one triggered by a change to the live list or
                // by refreshTable.
                zeroSummaryLabels();
                System.out.println("✅ V88: account history tab cleared");
            } catch (Exception e) {
                System.err.println("❌ V88: clearHistory failed: " + e.getMessage());
            }
        };
        // Platform.runLater runs the lambda later on the FX thread, so after an off-thread call
        // the clearing has not yet happened when this method returns.
        if (javafx.application.Platform.isFxApplicationThread()) wipe.run();
        else javafx.application.Platform.runLater(wipe);
    }

    /**
     * Each label goes through setLabel, so absent labels are skipped and earlier colours are
     * removed.
     */
    private void zeroSummaryLabels() {
        setLabel(summaryProfitLabel,    "0.00");
        setLabel(summaryCreditLabel,    "0.00");
        setLabel(summaryDepositLabel,   "0.00");
        setLabel(summaryWithdrawalLabel,"0.00");
        setLabel(summaryBalanceLabel,   "0.00");
        setLabel(summarySwapLabel,      "0.00");
        setLabel(summaryTaxLabel,       "0.00");
    }

    /**
     * Clearing the inline style matters because the summary writers colour profit, swap and tax
     * red or green; without it a zero value could keep an old colour.
     */
    private void setLabel(Label l, String v) {
        if (l != null) {
            // Set the value and clear any inline colour so the text inherits the theme's colour.
            l.setText(v);
            l.setStyle("-fx-text-fill: inherit;");
        }
    }
    /**
     * Handles three cases: the same list again only queues a refresh and keeps the current filter;
     * a new list gets a new unfiltered view, a change listener, column setup, the context menu and
     * a summary; a null list leaves the table empty with columns configured but no menu. The
     * controller reference is stored first, even when the table is missing.
     */
    public void setData(ObservableList<Trade> closedTradesList, BottomTabsAreaController mainBottomTabsController) {
        System.out.println("📋 AccountHistoryTabController.setData() called");
        this.mainBottomTabsController = mainBottomTabsController;
        
        // A null table means the view was not injected; nothing else is set up, though the
        // controller reference above is kept for later server requests.
        if (accountHistoryTable == null) {
            System.err.println("❌ accountHistoryTable is NULL!");
            return;
        }
        
        if (closedTradesList != null) {
            // This branch is also taken while a server range is on screen, because only the stored
            // live list is compared, so a repeated call keeps the server view and its summary.
            if (this.filteredClosedTrades != null && this.masterClosedTradesList == closedTradesList) {
                
                // The refresh and summary update are queued on the FX thread instead of run
                // inline.
                javafx.application.Platform.runLater(() -> {
                    accountHistoryTable.refresh();
                    updateSummaryBar();
                });
                System.out.println("✅ AccountHistoryTab refreshed (filter preserved)");
                
            } else {
                
                // A new list always starts unfiltered; any predicate applied to the previous view
                // is lost.
                this.masterClosedTradesList = closedTradesList;
                            filteredClosedTrades = new FilteredList<>(  this.masterClosedTradesList, 
                    p -> true
                );
                // Refresh the table and summary bar whenever the closed-trade feed changes.
            this.masterClosedTradesList.addListener((javafx.collections.ListChangeListener<Trade>) c -> {
                // The loop walks every change only to log additions; any change at all, including
                // removals and updates, then queues one table refresh and summary update.
                while (c.next()) {
                    if (c.wasAdded()) {
                        System.out.println("📊 History: " + c.getAddedSize() + " trade(s) ADDED");
                    }
                }
                // Queued with runLater so the table and label work happens on the FX thread,
                // whichever thread changed the list.
                javafx.application.Platform.runLater(() -> {
                    accountHistoryTable.refresh();
                    updateSummaryBar();
                });
            });
                            // From here on the table follows the live list through the filtered
                            // view without further setItems calls.
                            accountHistoryTable.setItems(filteredClosedTrades);
                
                // Columns must be set up before the menu, because buildHistColCheck disables the
                // Commissions, Taxes and Swap items when those code-built columns are still null.
                setupAccountHistoryTableColumns();
                setupContextMenuForHistoryTable();
                // Called directly, unlike the queued calls above; its label writes are still
                // queued inside it.
                updateSummaryBar();
                System.out.println("✅ AccountHistoryTabController fully initialized");
            }
            
        } else {
            System.err.println("⚠️ Received null closedTradesList");
            // filteredClosedTrades is left as it was here, so exports and filters may still act on
            // an earlier list while the table shows nothing.
            accountHistoryTable.setItems(FXCollections.observableArrayList());
            setupAccountHistoryTableColumns();
        }
    }
    
    /**
     * Gives each injected column a value factory and, where formatting or colour is needed, a cell
     * factory, then adds the three code-built columns and applies the stored visibility. A second
     * call replaces the factories and adds no duplicate columns.
     */
    private void setupAccountHistoryTableColumns() {
        if (accountHistoryTable == null) return;
        
        if (historyTicketColumn != null) {
            // PropertyValueFactory looks up Trade's "ticket" property, or its getTicket getter, by
            // reflection, so renaming that accessor silently blanks the column.
            historyTicketColumn.setCellValueFactory(new PropertyValueFactory<>("ticket"));
        }
        if (historySymbolColumn != null) {
            historySymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
        }
        if (historyTypeColumn != null) {
            historyTypeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
            // A type containing "BUY" in any case is blue, then one containing "SELL" is red, and
            // anything else, such as a balance row labelled "Deposit", is unstyled.
            historyTypeColumn.setCellFactory(column -> new TableCell<Trade, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused as the table scrolls, so the style must be reset on empty
                    // rows or a blank cell would keep the last row's colour.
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
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        // Volume always shows two decimals; for example 0.1 becomes "0.10".
                        setText(String.format("%.2f", item));
                    }
                }
            });
        }
        if (historyOpenTimeColumn != null) {
            historyOpenTimeColumn.setCellValueFactory(new PropertyValueFactory<>("openTime"));
            historyOpenTimeColumn.setCellFactory(column -> new TableCell<Trade, LocalDateTime>() {
                @Override
                protected void updateItem(LocalDateTime item, boolean empty) {
                    super.updateItem(item, empty);
                    // Missing times show as blank cells.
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
                        // The cell value is only the price, so the row's Trade is looked up by
                        // index to find its symbol and pick the number of decimals.
                        Trade trade = getTableView().getItems().get(getIndex());
                        int decimals = getDecimalsForSymbol(trade.getSymbol());
                        // The format string is built from the decimals count; for example 1.234567
                        // on a five-decimal symbol shows as "1.23457", and 151.2 on a JPY pair as
                        // "151.200".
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
                        Trade trade = getTableView().getItems().get(getIndex());
                        int decimals = getDecimalsForSymbol(trade.getSymbol());
                        setText(String.format("%." + decimals + "f", item));
                    }
                }
            });
        }
        if (historySLColumn != null) {
            // A null or zero stop loss shows "--"; any other level uses the symbol's decimals, so
            // 1950.5 on an XAU symbol shows as "1950.50".
            historySLColumn.setCellValueFactory(cellData -> {
                Double sl = cellData.getValue().getSl();
                if (sl == null || sl == 0.0) {
                    return new SimpleStringProperty("--");
                }
                int decimals = getDecimalsForSymbol(cellData.getValue().getSymbol());
                return new SimpleStringProperty(String.format("%." + decimals + "f", sl));
            });
        }
        if (historyTPColumn != null) {
            // Same rule as the stop loss: null or zero shows "--", otherwise the symbol's decimals
            // apply.
            historyTPColumn.setCellValueFactory(cellData -> {
                Double tp = cellData.getValue().getTp();
                if (tp == null || tp == 0.0) {
                    return new SimpleStringProperty("--");
                }
                int decimals = getDecimalsForSymbol(cellData.getValue().getSymbol());
                return new SimpleStringProperty(String.format("%." + decimals + "f", tp));
            });
        }
        if (historyProfitColumn != null) {
            historyProfitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));
            // Positive profit is green and bold, negative red and bold, and exactly zero unstyled;
            // the text always has two decimals.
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
            // The cell shows readableComment's version of the raw comment and puts the same text
            // in a tooltip, so long comments can be read in a narrow column.
            historyCommentColumn.setCellFactory(column -> new TableCell<Trade, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setTooltip(null);
                    } else {
                        String pretty = readableComment(item);
                        setText(pretty);
                        setTooltip(pretty.isEmpty() ? null : new Tooltip(pretty));
                    }
                }
            });
            // Widens the comment column to at least 200 pixels; a wider width set in the view is
            // kept.
            if (historyCommentColumn.getPrefWidth() < 200) {
                historyCommentColumn.setPrefWidth(200);
            }
        }
        
        // The code-built columns have to exist before the stored visibility is applied, or their
        // saved flags would have nothing to act on.
        createAdditionalHistoryColumns();
        applyPersistedHistoryColumnVisibility();
        
        System.out.println("✅ History table columns configured");
    }
    
    /**
     * Appends the Commissions, Taxes and Swap columns to the end of the table, each built at most
     * once and hidden until the stored visibility is applied.
     */
    private void createAdditionalHistoryColumns() {
        if (accountHistoryTable == null) return;
        
        if (historyCommissionsColumn == null) {
            historyCommissionsColumn = new TableColumn<>("Commissions");
            // Reads Trade's "commission" property; taxes and swap below use "tax" and "swap".
            historyCommissionsColumn.setCellValueFactory(new PropertyValueFactory<>("commission"));
            historyCommissionsColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double val = item.doubleValue();
                        setText(String.format("%.2f", val));
                        // Any non-zero commission is shown red, whatever its sign; zero is
                        // unstyled.
                        setStyle(val != 0 ? "-fx-text-fill: #CC0000;" : "");
                    }
                }
            });
            historyCommissionsColumn.setPrefWidth(90);
            historyCommissionsColumn.setVisible(false);  // Masquée par défaut
            accountHistoryTable.getColumns().add(historyCommissionsColumn);
        }
        
        if (historyTaxesColumn == null) {
            historyTaxesColumn = new TableColumn<>("Taxes");
            historyTaxesColumn.setCellValueFactory(new PropertyValueFactory<>("tax"));
            historyTaxesColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double val = item.doubleValue();
                        setText(String.format("%.2f", val));
                        // Same rule as commissions: any non-zero tax is red.
                        setStyle(val != 0 ? "-fx-text-fill: #CC0000;" : "");
                    }
                }
            });
            historyTaxesColumn.setPrefWidth(80);
            historyTaxesColumn.setVisible(false);  // Masquée par défaut
            accountHistoryTable.getColumns().add(historyTaxesColumn);
        }
        
        if (historySwapColumn == null) {
            historySwapColumn = new TableColumn<>("Swap");
            historySwapColumn.setCellValueFactory(new PropertyValueFactory<>("swap"));
            historySwapColumn.setCellFactory(column -> new TableCell<Trade, Number>() {
                @Override
                protected void updateItem(Number item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText(null);
                        setStyle("");
                    } else {
                        double val = item.doubleValue();
                        setText(String.format("%.2f", val));
                        // Swap is coloured by sign: positive dark green, negative red, zero
                        // unstyled.
                        if (val > 0) {
                            setStyle("-fx-text-fill: #006600;");
                        } else if (val < 0) {
                            setStyle("-fx-text-fill: #CC0000;");
                        } else {
                            setStyle("");
                        }
                    }
                }
            });
            historySwapColumn.setPrefWidth(80);
            historySwapColumn.setVisible(false);  // Masquée par défaut
            // Added last, so these columns appear to the right of every injected column.
            accountHistoryTable.getColumns().add(historySwapColumn);
        }
    }

    /**
     * The three code-built columns default to hidden and the other listed columns to visible.
     * Ticket, symbol, type, volume and profit have no key and are not changed here.
     */
    private void applyPersistedHistoryColumnVisibility() {
        if (historyCommissionsColumn != null) historyCommissionsColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMISSIONS, false));
        if (historyTaxesColumn      != null) historyTaxesColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TAXES, false));
        if (historySwapColumn       != null) historySwapColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SWAP, false));
        if (historyCommentColumn    != null) historyCommentColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_COMMENT, true));
        if (historySLColumn         != null) historySLColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_SL, true));
        if (historyTPColumn         != null) historyTPColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_TP, true));
        if (historyOpenTimeColumn   != null) historyOpenTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENTIME, true));
        if (historyOpenPriceColumn  != null) historyOpenPriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_OPENPRICE, true));
        if (historyCloseTimeColumn  != null) historyCloseTimeColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSETIME, true));
        if (historyClosePriceColumn != null) historyClosePriceColumn.setVisible(loadHistBoolPref(PREF_KEY_HIST_COL_CLOSEPRICE, true));
    }
    
    /**
     * Builds the right-click menu: date presets go through filterHistoryByDateRange, which decides
     * between filtering the live list and asking the server; the type filters only change the
     * predicate; the Columns submenu toggles and stores visibility; the last two items start the
     * exports.
     */
    private void setupContextMenuForHistoryTable() {
        ContextMenu contextMenu = new ContextMenu();
        
        MenuItem allHistoryItem = new MenuItem("All History");
        allHistoryItem.setOnAction(e -> {
            // All History spans the five years up to today, so it is never today-only and always
            // goes to the server.
            LocalDate today = LocalDate.now();
            filterHistoryByDateRange(today.minusYears(5), today, "All History");
        });
        
        MenuItem todayItem = new MenuItem("Today");
        todayItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Today is the only preset that filters the live list locally, because both ends equal
            // today's date.
            filterHistoryByDateRange(today, today, "Today");
        });
        
        MenuItem yesterdayItem = new MenuItem("Yesterday");
        yesterdayItem.setOnAction(e -> {
            LocalDate yesterday = LocalDate.now().minusDays(1);
            filterHistoryByDateRange(yesterday, yesterday, "Yesterday");
        });
        
        MenuItem thisWeekItem = new MenuItem("This Week");
        thisWeekItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // previousOrSame keeps today when today is a Monday; then both ends equal today, so on
            // a Monday "This Week" filters the live list instead of asking the server.
            LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            filterHistoryByDateRange(weekStart, today, "This Week");
        });
        
        MenuItem thisMonthItem = new MenuItem("This Month");
        thisMonthItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // On the first day of a month the start equals today, so "This Month" on that day is
            // also treated as today-only.
            LocalDate monthStart = today.with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(monthStart, today, "This Month");
        });
        
        MenuItem lastMonthItem = new MenuItem("Last Month");
        lastMonthItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Both ends come from the previous month, and lastDayOfMonth finds its real length,
            // whether 28, 29, 30 or 31 days.
            LocalDate lastMonthStart = today.minusMonths(1).with(TemporalAdjusters.firstDayOfMonth());
            LocalDate lastMonthEnd = today.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
            filterHistoryByDateRange(lastMonthStart, lastMonthEnd, "Last Month");
        });
        
        MenuItem last3MonthsItem = new MenuItem("Last 3 Months");
        last3MonthsItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Covers the current month plus the two before it; for example, in the fifth month of
            // a year the range starts on the first day of the third month.
            LocalDate start = today.minusMonths(2).with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(start, today, "Last 3 Months");
        });
        
        MenuItem last6MonthsItem = new MenuItem("Last 6 Months");
        last6MonthsItem.setOnAction(e -> {
            LocalDate today = LocalDate.now();
            // Same scheme over six months: the current month plus the five before it.
            LocalDate start = today.minusMonths(5).with(TemporalAdjusters.firstDayOfMonth());
            filterHistoryByDateRange(start, today, "Last 6 Months");
        });
        
        MenuItem customPeriodItem = new MenuItem("Custom Period...");
        customPeriodItem.setOnAction(e -> openProfessionalCustomPeriodDialog());
        
        MenuItem tradesOnlyItem = new MenuItem("Show Trades Only");
        // Keeps rows whose comment is null or lacks "Deleted"; the match is case-sensitive and
        // replaces any date predicate already applied.
        tradesOnlyItem.setOnAction(e -> {
            filterHistoryByPredicate(trade -> {
                String comment = trade.getComment();
                return comment == null || !comment.contains("Deleted");
            }, "Trades Only");
        });
        
        MenuItem deletedOrdersItem = new MenuItem("Show Deleted Orders Only");
        deletedOrdersItem.setOnAction(e -> {
            // The opposite filter: only rows whose comment contains "Deleted", case-sensitive;
            // rows without a comment are dropped.
            filterHistoryByPredicate(trade -> {
                String comment = trade.getComment();
                return comment != null && comment.contains("Deleted");
            }, "Deleted Orders Only");
        });
        
        MenuItem exportHTMLItem = new MenuItem("Export to HTML Report...");
        exportHTMLItem.setOnAction(e -> exportToHTML());
        
        MenuItem exportCSVItem = new MenuItem("Export to CSV/Excel...");
        exportCSVItem.setOnAction(e -> exportToCSV());

        // The check marks are set from each column's visibility at the moment the menu is built.
        Menu columnsMenu = new Menu("Columns");
        columnsMenu.getItems().addAll(
            buildHistColCheck("Open Time",   historyOpenTimeColumn,   PREF_KEY_HIST_COL_OPENTIME),
            buildHistColCheck("Open Price",  historyOpenPriceColumn,  PREF_KEY_HIST_COL_OPENPRICE),
            buildHistColCheck("Close Time",  historyCloseTimeColumn,  PREF_KEY_HIST_COL_CLOSETIME),
            buildHistColCheck("Close Price", historyClosePriceColumn, PREF_KEY_HIST_COL_CLOSEPRICE),
            new javafx.scene.control.SeparatorMenuItem(),
            buildHistColCheck("S/L", historySLColumn, PREF_KEY_HIST_COL_SL),
            buildHistColCheck("T/P", historyTPColumn, PREF_KEY_HIST_COL_TP),
            new javafx.scene.control.SeparatorMenuItem(),
            buildHistColCheck("Commissions", historyCommissionsColumn, PREF_KEY_HIST_COL_COMMISSIONS),
            buildHistColCheck("Taxes",       historyTaxesColumn,       PREF_KEY_HIST_COL_TAXES),
            buildHistColCheck("Swap",        historySwapColumn,        PREF_KEY_HIST_COL_SWAP),
            new javafx.scene.control.SeparatorMenuItem(),
            buildHistColCheck("Comment", historyCommentColumn, PREF_KEY_HIST_COL_COMMENT)
        );

        // Items appear in this order, with separators grouping the presets, the type filters, the
        // column choices and the exports.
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
            tradesOnlyItem,
            deletedOrdersItem,
            new SeparatorMenuItem(),
            columnsMenu,
            new SeparatorMenuItem(),
            exportHTMLItem,
            exportCSVItem
        );
        
        accountHistoryTable.setContextMenu(contextMenu);
        System.out.println("✅ History context menu configured");
    }


    /**
     * Builds a check item for one column; a missing column gives a disabled item. Toggling sets
     * the column's visibility and stores the choice under prefKey, so the next setup shows the
     * same layout.
     */
    private CheckMenuItem buildHistColCheck(String label, TableColumn<?, ?> col, String prefKey) {
        CheckMenuItem item = new CheckMenuItem(label);
        if (col == null) {
            item.setDisable(true);
            return item;
        }
        item.setSelected(col.isVisible());
        item.setOnAction(e -> {
            col.setVisible(item.isSelected());
            saveHistBoolPref(prefKey, item.isSelected());
        });
        return item;
    }

    /**
     * Loads the custom period view, shows it modal over the table's window and waits; when the
     * dialog reports confirmation with both date-times set, the period is applied. A failure
     * loading the view shows an error alert instead.
     */
    private void openProfessionalCustomPeriodDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass()
                    .getResource("/com/zalronix/view/CustomPeriodDialog.fxml"));
            Parent root = loader.load();
            CustomPeriodDialogController ctrl = loader.getController();

            Stage dialog = new Stage();
            dialog.setTitle("Custom Period");
            // APPLICATION_MODAL blocks the other windows, and showAndWait returns only after the
            // dialog closes, so the controller's result can be read right after.
            dialog.initModality(Modality.APPLICATION_MODAL);
            if (accountHistoryTable != null && accountHistoryTable.getScene() != null)
                dialog.initOwner(accountHistoryTable.getScene().getWindow());
            dialog.setScene(new Scene(root));
            dialog.setResizable(false);
            dialog.showAndWait();

            if (ctrl.isConfirmed()) {
                LocalDateTime from = ctrl.getFromDateTime();
                LocalDateTime to   = ctrl.getToDateTime();
                if (from != null && to != null) {
                    // The filter name shows only the dates, while the full date-times, times
                    // included, set the range.
                    applyCustomPeriod(from, to,
                            "Custom: " + from.toLocalDate() + " to " + to.toLocalDate());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error",
                "Could not load custom period dialog: " + e.getMessage());
        }
    }



/**
 * Refuses to export an empty view, asks for a target file, writes the report and then offers to
 * open it. A cancelled file dialog returns null and nothing is written.
 */
@FXML
private void exportToHTML() {
    if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
        showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
        return;
    }
    
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(TranslationManager.translate("Export History to HTML"));
    fileChooser.setInitialFileName("AccountHistory_" + 
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".html");
    fileChooser.getExtensionFilters().add(
        new FileChooser.ExtensionFilter(TranslationManager.translate("HTML Files"), "*.html"));
    
    // The table's window is the dialog owner when the table is in a scene; otherwise the dialog
    // has no owner.
    File file = fileChooser.showSaveDialog(
        accountHistoryTable != null && accountHistoryTable.getScene() != null 
        ? accountHistoryTable.getScene().getWindow() : null);
    
    if (file != null) {
        try {
            generateHTMLReport(file);
            showAlert(Alert.AlertType.INFORMATION, "Export Successful", 
                "History exported to:\n" + file.getAbsolutePath());
            
            Alert openAlert = new Alert(Alert.AlertType.CONFIRMATION);
            openAlert.setTitle("Open File");
            openAlert.setHeaderText(null);
            openAlert.setContentText("Do you want to open the HTML report?");
            
            Optional<ButtonType> res = openAlert.showAndWait();
            // The file is opened only when the user confirms with OK and the platform supports
            // Desktop; Desktop.open then uses the system's default program for the file.
            if (res.isPresent() && res.get() == ButtonType.OK && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Export Failed", 
                "Failed to export history: " + e.getMessage());
        }
    }
}

/** Escapes a value for use as HTML text or attribute content. */
private static String escapeHtml(Object value) {
    // Ampersands are replaced first, so the entities added by later steps are not escaped again.
    // For example, "<a&b>" becomes "&lt;a&amp;b&gt;". A null value becomes the text "null".
    return String.valueOf(value)
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;");
}

/**
 * Writes a standalone HTML page with inline CSS: a header with the generation time, four summary
 * boxes and one table row per entry of filteredClosedTrades. An existing file is overwritten.
 */
private void generateHTMLReport(File file) throws IOException {
    // The writer encodes as UTF-8, matching the meta charset written below, and try-with-resources
    // closes the file even when a write fails.
    try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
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
        // Local time of the machine, in a pattern separate from DATE_FORMAT.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        writer.println("        <p>Generated: " + timestamp + "</p>");
        writer.println("    </div>");

        double totalProfit = 0;
        int winningTrades = 0;
        int losingTrades = 0;
        double totalVolume = 0;
        int totalTrades = 0;

        // The statistics pass skips balance rows, which carry the symbol "—", so deposits and
        // withdrawals do not count as trades or add to profit and volume.
        for (Trade t : filteredClosedTrades) {
            // Balance operations (balanceOpFromServerRow's rows, symbol "—") are no trades; the
            // summary bar leaves them out too.
            if ("—".equals(t.getSymbol())) continue;
            totalTrades++;
            Double profit = t.getProfit();
            if (profit != null) {
                totalProfit += profit;
                // A zero or missing profit still counts in totalTrades but as neither a winner nor
                // a loser, which lowers the win rate.
                if (profit > 0) winningTrades++;
                else if (profit < 0) losingTrades++;
            }
            Double volume = t.getVolume();
            if (volume != null) {
                totalVolume += volume;
            }
        }

        // The win rate counts every trade in the total, including trades with a zero profit. For
        // example, 3 winners among 8 trades gives 37.5.
        double winRate = totalTrades > 0 ? (winningTrades * 100.0 / totalTrades) : 0;

        writer.println("    <div class='stats'>");
        writer.println("        <div class='stats-grid'>");
        writer.println("            <div class='stat-box'>");
        writer.println("                <div class='stat-label'>Total Trades</div>");
        writer.println("                <div class='stat-value'>" + totalTrades + "</div>");
        writer.println("            </div>");
        writer.println("            <div class='stat-box'>");
        writer.println("                <div class='stat-label'>Total Profit</div>");
        // Zero total profit gets the positive class, so it shows green.
        writer.println("                <div class='stat-value " + (totalProfit >= 0 ? "profit-positive" : "profit-negative") + "'>$" + 
                      String.format("%.2f", totalProfit) + "</div>");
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

        writer.println("    <table>");
        writer.println("        <thead>");
        writer.println("            <tr>");
        writer.println("                <th>Ticket</th><th>Symbol</th><th>Type</th><th>Volume</th>");
        writer.println("                <th>Open Time</th><th>Open Price</th><th>Close Time</th><th>Close Price</th>");
        writer.println("                <th>S/L</th><th>T/P</th><th>Profit</th>");
        writer.println("            </tr>");
        writer.println("        </thead>");
        writer.println("        <tbody>");

        // Unlike the statistics pass, this loop writes every row, balance operations included.
        for (Trade t : filteredClosedTrades) {
            // Any type without "BUY", such as "Sell Stop" or "Deposit", gets the sell class; a
            // null type gets it too.
            String typeClass = t.getType() != null && t.getType().toUpperCase().contains("BUY") ? "buy" : "sell";
            
            Double volume = t.getVolume();
            Double openPrice = t.getOpenPrice();
            Double closePrice = t.getClosePrice();
            Double profit = t.getProfit();
            Double sl = t.getSl();
            Double tp = t.getTp();
            
            // A missing profit gets the negative class while the cell prints 0.00.
            String profitClass = profit != null && profit >= 0 ? "profit-positive" : "profit-negative";
            
            writer.println("            <tr>");
            // Text fields are escaped because they come from the trade data and could contain
            // markup characters; numbers and dates are formatted by the code and need no escaping.
            writer.println("                <td>" + escapeHtml(t.getTicket()) + "</td>");
            writer.println("                <td>" + escapeHtml(t.getSymbol()) + "</td>");
            writer.println("                <td class='" + typeClass + "'>" + escapeHtml(t.getType()) + "</td>");
            writer.println("                <td>" + String.format("%.2f", volume != null ? volume : 0.0) + "</td>");
            writer.println("                <td>" + (t.getOpenTime() != null ? t.getOpenTime().format(DATE_FORMAT) : "-") + "</td>");
            // Prices always use five decimals here, unlike the table's per-symbol decimals; 1950.5
            // is written as "1950.50000".
            writer.println("                <td>" + (openPrice != null ? String.format("%.5f", openPrice) : "-") + "</td>");
            writer.println("                <td>" + (t.getCloseTime() != null ? t.getCloseTime().format(DATE_FORMAT) : "-") + "</td>");
            writer.println("                <td>" + (closePrice != null ? String.format("%.5f", closePrice) : "-") + "</td>");
            // Stop loss and take profit appear only when positive; null, zero or negative levels
            // print "-".
            writer.println("                <td>" + (sl != null && sl > 0 ? String.format("%.5f", sl) : "-") + "</td>");
            writer.println("                <td>" + (tp != null && tp > 0 ? String.format("%.5f", tp) : "-") + "</td>");
            writer.println("                <td class='" + profitClass + "'>$" + String.format("%.2f", profit != null ? profit : 0.0) + "</td>");
            writer.println("            </tr>");
        }

        writer.println("        </tbody>");
        writer.println("    </table>");
        
        writer.println("    <div class='footer'>");
        writer.println("        <p>BS Trader Platform - Account History Report</p>");
        writer.println("    </div>");
        
        writer.println("</body>");
        writer.println("</html>");
        
        System.out.println("✅ HTML report generated: " + file.getAbsolutePath());
    }
}

/**
 * Public entry point to the CSV export for callers outside the view; it runs the same steps as the
 * menu item.
 */
public void exportHistoryCsv() {
    exportToCSV();
}

/**
 * Same flow as the HTML export: refuses an empty view, asks for a file, writes, confirms and
 * offers to open the file.
 */
@FXML
private void exportToCSV() {
    if (filteredClosedTrades == null || filteredClosedTrades.isEmpty()) {
        showAlert(Alert.AlertType.WARNING, "No Data", "No trades to export.");
        return;
    }
    
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(TranslationManager.translate("Export History to CSV"));
    fileChooser.setInitialFileName("AccountHistory_" + 
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
    // Both filters lead to the same comma-separated content; choosing the Excel filter only
    // changes the offered extension.
    fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(TranslationManager.translate("CSV Files"), "*.csv"),
        new FileChooser.ExtensionFilter(TranslationManager.translate("Excel Files"), "*.xls")
    );
    
    File file = fileChooser.showSaveDialog(
        accountHistoryTable != null && accountHistoryTable.getScene() != null 
        ? accountHistoryTable.getScene().getWindow() : null);
    
    if (file != null) {
        try {
            generateCSVReport(file);
            showAlert(Alert.AlertType.INFORMATION, "Export Successful", 
                "History exported to:\n" + file.getAbsolutePath());
            
            Alert openAlert = new Alert(Alert.AlertType.CONFIRMATION);
            openAlert.setTitle("Open File");
            openAlert.setHeaderText(null);
            openAlert.setContentText("Do you want to open the CSV file?");
            
            Optional<ButtonType> res = openAlert.showAndWait();
            if (res.isPresent() && res.get() == ButtonType.OK && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Export Failed", 
                "Failed to export history: " + e.getMessage());
        }
    }
}

/**
 * Writes a header and one comma-separated line per entry of filteredClosedTrades, using the
 * platform's default encoding through FileWriter. An existing file is overwritten.
 */
private void generateCSVReport(File file) throws IOException {
    try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
        writer.println("Ticket,Symbol,Type,Volume,Open Time,Open Price,Close Time,Close Price,S/L,T/P,Profit,Comment");
        
        for (Trade t : filteredClosedTrades) {
            Double volume = t.getVolume();
            Double openPrice = t.getOpenPrice();
            Double closePrice = t.getClosePrice();
            Double profit = t.getProfit();
            Double sl = t.getSl();
            Double tp = t.getTp();
            
            // Ticket, symbol and type go out unquoted, and a null value prints as the word "null".
            writer.print(t.getTicket() + ",");
            writer.print(t.getSymbol() + ",");
            writer.print(t.getType() + ",");
            writer.print(String.format("%.2f", volume != null ? volume : 0.0) + ",");
            writer.print((t.getOpenTime() != null ? t.getOpenTime().format(DATE_FORMAT) : "") + ",");
            writer.print((openPrice != null ? String.format("%.5f", openPrice) : "") + ",");
            writer.print((t.getCloseTime() != null ? t.getCloseTime().format(DATE_FORMAT) : "") + ",");
            writer.print((closePrice != null ? String.format("%.5f", closePrice) : "") + ",");
            // Missing or non-positive levels are left empty here, where the HTML report prints
            // "-".
            writer.print((sl != null && sl > 0 ? String.format("%.5f", sl) : "") + ",");
            writer.print((tp != null && tp > 0 ? String.format("%.5f", tp) : "") + ",");
            writer.print(String.format("%.2f", profit != null ? profit : 0.0) + ",");
            // Only the comment is quoted, with inner quotes doubled as CSV requires; for example
            // He said "hi" is written as "He said ""hi""". The raw comment is written, not
            // readableComment's version.
            writer.println("\"" + (t.getComment() != null ? t.getComment().replace("\"", "\"\"") : "") + "\"");
        }
        
        System.out.println("✅ CSV report generated: " + file.getAbsolutePath());
    }
}

/**
 * Replaces, rather than combines with, the current predicate, so choosing "Trades Only" after
 * "This Week" drops the week limit. The predicate acts on whichever list is the current source,
 * live or server range.
 */
private void filterHistoryByPredicate(Predicate<Trade> predicate, String filterName) {
    if (filteredClosedTrades == null) {

        // Without a filtered view or a live list there is nothing to filter and the call does
        // nothing.
        if (masterClosedTradesList == null) return;
        filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
        if (accountHistoryTable != null) {
            accountHistoryTable.setItems(filteredClosedTrades);
        }
    }
    System.out.println("🔍 Filtering history: " + filterName);

    // setPredicate re-evaluates every row at once, and the table follows because its items are
    // this filtered list.
    filteredClosedTrades.setPredicate(predicate);
    System.out.println("   Result: " + filteredClosedTrades.size() + " items");

    // In the server view a cached server summary wins, so the totals bar does not reflect the new
    // filter there.
    updateSummaryBar();
}





// ══════════════════════════════════════════════════════════════════════════════
// DATE RANGES / CUSTOM PERIOD
// Today  -> local live feed.
// Older  -> the range is requested from the server.
// ══════════════════════════════════════════════════════════════════════════════

private void filterHistoryByDateRange(LocalDate from, LocalDate to, String filterName) {
    // Turns whole days into a date-time range from the start of from to the last instant of to,
    // then either filters the live list or asks the server. A null date does nothing.
    if (from == null || to == null) return;
    LocalDateTime fromDt = from.atStartOfDay();
    LocalDateTime toDt = to.atTime(java.time.LocalTime.MAX);
    LocalDate today = LocalDate.now();
    // Both ends must equal today; Yesterday, or any range that reaches an earlier day, goes to the
    // server.
    boolean todayOnly = from.equals(today) && to.equals(today);
    if (todayOnly) {
        // Drop any server range summary and make sure the live feed is shown.
        cachedServerSummary = null;
        // When the table shows a server range, a new unfiltered view over the live list is created
        // first, so the today filter acts on live rows.
        if (masterClosedTradesList != null && (filteredClosedTrades == null
                || filteredClosedTrades.getSource() != masterClosedTradesList)) {
            filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
            if (accountHistoryTable != null) accountHistoryTable.setItems(filteredClosedTrades);
        }
        // The server summary was cleared just above, so the summary bar goes back to summing the
        // displayed rows.
        filterHistoryByDateTimeRange(fromDt, toDt, filterName);
    } else {
        // The table is not touched here; it changes only when the server's response arrives.
        requestHistoryFromServer(fromDt, toDt, filterName);
    }
}

/**
 * Same decision as filterHistoryByDateRange, but the dialog's times are kept; a period from 09:00
 * to 12:00 today filters the live list to that window.
 */
private void applyCustomPeriod(LocalDateTime fromDt, LocalDateTime toDt, String filterName) {
    LocalDate today = LocalDate.now();
    // Only the date parts are compared, so the chosen times do not affect the choice between live
    // and server.
    boolean todayOnly = fromDt.toLocalDate().equals(today) && toDt.toLocalDate().equals(today);
    if (todayOnly) {
        // Same as filterHistoryByDateRange: a period covering only today shows the live feed.
        cachedServerSummary = null;
        if (masterClosedTradesList != null && (filteredClosedTrades == null
                || filteredClosedTrades.getSource() != masterClosedTradesList)) {
            filteredClosedTrades = new FilteredList<>(masterClosedTradesList, p -> true);
            if (accountHistoryTable != null) accountHistoryTable.setItems(filteredClosedTrades);
        }
        filterHistoryByDateTimeRange(fromDt, toDt, filterName);
    } else {
        requestHistoryFromServer(fromDt, toDt, filterName);
    }
}

/** Local filter on the close time (open time when there is none). */
private void filterHistoryByDateTimeRange(LocalDateTime from, LocalDateTime to, String filterName) {
    // Uses the close time, falling back to the open time; rows with neither time are dropped, and
    // both ends count as inside, so a trade closed exactly at from is shown.
    filterHistoryByPredicate(t -> {
        LocalDateTime d = t.getCloseTime();
        if (d == null) d = t.getOpenTime();
        if (d == null) return false;
        return !d.isBefore(from) && !d.isAfter(to);
    }, filterName);
}

/**
 * Requests the account history of a past range from the server.
 */
private void requestHistoryFromServer(LocalDateTime from, LocalDateTime to, String filterName) {
    // Needs a bottom-tabs controller, a non-empty account number and a connected integration
    // manager; a missing one is only logged, and the table keeps its current contents.
    if (mainBottomTabsController == null) {
        System.err.println("⚠️ V49.5: mainBottomTabsController is null — cannot request history");
        return;
    }
    String accountNumber = null;
    // Anything thrown while reading the account number is treated as having no account.
    try { accountNumber = mainBottomTabsController.getCurrentAccountNumber(); } catch (Throwable ignored) {}
    if (accountNumber == null || accountNumber.isEmpty()) {
        System.err.println("⚠️ V49.5: No current account — cannot request history");
        return;
    }
    TradingIntegrationManager tim =
        TradingIntegrationManager.getInstance();
    if (tim == null || !tim.isConnected()) {
        System.err.println("⚠️ V49.5: Integration not connected — cannot request history");
        return;
    }

    // Both ends are sent as ISO local date-time text; the end built from LocalTime.MAX carries a
    // nine-digit fraction of a second.
    String fromIso = from.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    String toIso   = to.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    System.out.println("📡 V49.5: Requesting history from server — " + filterName + " | "
                       + fromIso + " → " + toIso);

    // The callback receives the response map; the filter name and range are captured in the lambda
    // for it.
    tim.requestAccountHistory(accountNumber, fromIso, toIso,
                                                                serverData ->
        applyServerHistoryResponse(serverData, filterName, from, to));
}

/**
 * Turns a server response into rows: closed trades and balance operations are converted to Trade
 * objects, sorted newest first, placed in serverRangeList and shown through a fresh or reset
 * filtered view. The response's summary, when present, then fills the summary bar.
 */
@SuppressWarnings("unchecked")
private void applyServerHistoryResponse(java.util.Map<String, Object> serverData,
        final String filterName, final LocalDateTime rangeFrom, final LocalDateTime rangeTo) {
    // A null response leaves the table and cachedServerSummary exactly as they were.
    if (serverData == null) {
        // Nothing received: leave the table as it is.
        return;
    }
    // Needs setData to have run with a list; before that the response is dropped.
    if (masterClosedTradesList == null || accountHistoryTable == null) return;

    try {
        Object summaryObj = serverData.get("historySummary");
        // Replaced on every response; when the map lacks historySummary it becomes null, and
        // updateSummaryBar then sums the server rows locally.
        cachedServerSummary = (summaryObj instanceof java.util.Map)
            ? (java.util.Map<String, Object>) summaryObj : null;

        Object closedObj = serverData.get("closedTrades");
        java.util.List<Trade> fresh = new java.util.ArrayList<>();
        // Entries that are not maps are skipped, and rows that fail conversion return null and are
        // skipped too.
        if (closedObj instanceof java.util.List<?>) {
            for (Object o : (java.util.List<?>) closedObj) {
                if (o instanceof java.util.Map<?, ?>) {
                    Trade t = tradeFromServerRow((java.util.Map<String, Object>) o);
                    if (t != null) fresh.add(t);
                }
            }
        }
        // Balance operations join the same list as the trades; their "—" symbol keeps them out of
        // the profit totals.
        Object balObj = serverData.get("balanceOperations");
        if (balObj instanceof java.util.List<?>) {
            for (Object o : (java.util.List<?>) balObj) {
                if (o instanceof java.util.Map<?, ?>) {
                    Trade b = balanceOpFromServerRow((java.util.Map<String, Object>) o);
                    if (b != null) fresh.add(b);
                }
            }
        }
        System.out.println("✅ V49.5: Server returned " + fresh.size() + " closed trades for " + filterName);

        // Newest first; rows without any time go last.
        try {
            // Each row's key is its close time, or its open time when there is none; comparing b
            // to a sorts newest first, and rows with no time go last.
            fresh.sort((a, b) -> {
                java.time.LocalDateTime da = a.getCloseTime() != null ? a.getCloseTime() : a.getOpenTime();
                java.time.LocalDateTime db = b.getCloseTime() != null ? b.getCloseTime() : b.getOpenTime();
                if (da == null && db == null) return 0;
                if (da == null) return 1;
                if (db == null) return -1;
                return db.compareTo(da);
            });
        } catch (Exception ignored) {}

        // setAll replaces the whole contents in one change, so the table never shows a mix of old
        // and new ranges.
        serverRangeList.setAll(fresh);

        // The first server response creates a view over serverRangeList; later responses reuse it
        // and reset the predicate, so any type filter chosen earlier is dropped.
        if (filteredClosedTrades == null || filteredClosedTrades.getSource() != serverRangeList) {
            filteredClosedTrades = new FilteredList<>(serverRangeList, p -> true);
            accountHistoryTable.setItems(filteredClosedTrades);
        } else {
            filteredClosedTrades.setPredicate(p -> true);
        }
        accountHistoryTable.refresh();

        // A server summary fills the labels directly; without one the totals are summed from the
        // rows.
        if (cachedServerSummary != null) {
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
 * Copies each known key into a new Trade when present. Numeric fields are set only when the value
 * is a Number, so a numeric string such as "1.5" is ignored. Times are parsed as ISO local
 * date-times, and text that fails to parse leaves that time unset.
 */
@SuppressWarnings("unchecked")
private Trade tradeFromServerRow(java.util.Map<String, Object> m) {
    try {
        Trade t = new Trade();
        Object v;
        // String.valueOf turns a numeric ticket such as 12345 into the text "12345".
        if ((v = m.get("ticket")) != null) t.setTicket(String.valueOf(v));
        if ((v = m.get("symbol")) != null) t.setSymbol(v.toString());
        if ((v = m.get("type"))   != null) t.setType(v.toString());
        if ((v = m.get("volume"))    instanceof Number) t.setVolume(((Number) v).doubleValue());
        if ((v = m.get("openPrice")) instanceof Number) t.setOpenPrice(((Number) v).doubleValue());
        if ((v = m.get("closePrice"))instanceof Number) t.setClosePrice(((Number) v).doubleValue());
        if ((v = m.get("sl"))        instanceof Number) t.setSl(((Number) v).doubleValue());
        if ((v = m.get("tp"))        instanceof Number) t.setTp(((Number) v).doubleValue());
        if ((v = m.get("profit"))    instanceof Number) t.setProfit(((Number) v).doubleValue());
        // Swap / tax / commission are optional; a failing setter is ignored.
        if ((v = m.get("swap"))       instanceof Number) { try { t.setSwap(((Number) v).doubleValue()); } catch (Throwable ig) {} }
        if ((v = m.get("tax"))        instanceof Number) { try { t.setTax(((Number) v).doubleValue()); } catch (Throwable ig) {} }
        if ((v = m.get("commission")) instanceof Number) { try { t.setCommission(((Number) v).doubleValue()); } catch (Throwable ig) {} }
        if ((v = m.get("openTime"))  != null) {
            // Only the ISO form with a 'T' parses here; a space-separated time leaves the field
            // unset, unlike in balanceOpFromServerRow.
            try { t.setOpenTime(LocalDateTime.parse(v.toString())); } catch (Throwable ignored) {}
        }
        if ((v = m.get("closeTime")) != null) {
            try { t.setCloseTime(LocalDateTime.parse(v.toString())); } catch (Throwable ignored) {}
        }
        if ((v = m.get("comment")) != null) t.setComment(v.toString());
        // The row is returned even if some fields were missing; null is returned only when an
        // exception escapes the steps above.
        return t;
    } catch (Exception e) {
        System.err.println("⚠️ V49.5: Bad trade row from server: " + e.getMessage());
        return null;
    }
}

/** A server balanceOperations row as an Account History row. */
@SuppressWarnings("unchecked")
private Trade balanceOpFromServerRow(java.util.Map<String, Object> m) {
    try {
        if (m == null) return null;
        // A missing or empty type makes the row unusable and it is skipped.
        Object typeO = m.get("type");
        if (typeO == null) return null;
        String type = typeO.toString();
        if (type == null || type.isEmpty()) return null;
        String tLabel;
        // Known types get a readable label; any other type is shown as written, with its original
        // case.
        switch (type.toUpperCase()) {
            case "DEPOSIT":      tLabel = "Deposit";      break;
            case "WITHDRAWAL":   tLabel = "Withdrawal";   break;
            case "CREDIT_IN":    tLabel = "Credit In";    break;
            case "CREDIT_OUT":   tLabel = "Credit Out";   break;
            case "REBATE":       tLabel = "Rebate";       break;
            case "BONUS":        tLabel = "Bonus";        break;
            case "TRANSFER_IN":  tLabel = "Transfer In";  break;
            case "TRANSFER_OUT": tLabel = "Transfer Out"; break;
            case "ADJUSTMENT":   tLabel = "Adjustment";   break;
            case "FEE":          tLabel = "Fee";          break;
            case "INTEREST":     tLabel = "Interest";     break;
            case "DIVIDEND":     tLabel = "Dividend";     break;
            default:             tLabel = type;           break;
        }
        Object amt = m.get("amount");
        // A missing or non-numeric amount counts as 0.
        double amount = (amt instanceof Number) ? ((Number) amt).doubleValue() : 0.0;
        // Outgoing operations are shown negative, all others positive.
        boolean negative = type.equalsIgnoreCase("WITHDRAWAL") || type.equalsIgnoreCase("CREDIT_OUT")
            || type.equalsIgnoreCase("TRANSFER_OUT") || type.equalsIgnoreCase("FEE");
        double profit = amount;
        // The sign comes from the type, not the server: WITHDRAWAL with amount 250 becomes -250,
        // and DEPOSIT with -100 becomes 100; an outgoing amount that is already negative stays as
        // it is.
        if (negative && profit > 0) profit = -profit; else if (!negative && profit < 0) profit = Math.abs(profit);

        Trade t = new Trade();
        Object id = m.get("id");
        t.setTicket(id != null ? String.valueOf(id) : "");
        // The "—" symbol marks balance rows; updateSummaryBar's profit total and the HTML
        // statistics skip rows by this exact symbol.
        t.setSymbol("—");
        t.setType(tLabel);
        // Numeric fields are set to zero so their cells show 0.00 rather than blank.
        t.setVolume(0.0);
        t.setOpenPrice(0.0);
        t.setClosePrice(0.0);
        t.setProfit(profit);
        t.setCommission(0.0);
        t.setSwap(0.0);
        t.setTax(0.0);
        Object desc = m.get("description");
        t.setComment(desc != null ? desc.toString() : "");
        // ISO timestamp from "time" (or "created_at"); a space-separated form is accepted too.
        // Falls back to the current time.
        Object whenO = m.get("time");
        if (whenO == null) whenO = m.get("created_at");
        // Without a parsable "time" or "created_at" value the row is stamped with the current
        // time.
        LocalDateTime when = LocalDateTime.now();
        if (whenO != null) {
            String s = whenO.toString();
            try {
                when = LocalDateTime.parse(s);                 // ISO_LOCAL_DATE_TIME
            } catch (Throwable e) {
                try {
                    // Every space is turned into 'T', so a value in "date time" form parses as
                    // ISO.
                    when = LocalDateTime.parse(s.replace(" ", "T"));
                } catch (Throwable ignore) {
                    when = LocalDateTime.now();
                }
            }
        }
        // Open and close get the same time, so sorting and the local date filter both place the
        // row at that moment.
        t.setOpenTime(when);
        t.setCloseTime(when);
        return t;
    } catch (Exception e) {
        System.err.println("⚠️ Bad balance-op row from server: " + e.getMessage());
        return null;
    }
}

/** Shows the server's range summary in the summary bar. */
private void applyServerHistorySummary(final java.util.Map<String, Object> s) {
    // Reads each total with doubleOr, so numbers and numeric strings both work and anything else
    // counts as 0, then queues the label writes on the FX thread.
    if (s == null) return;
    final double profit     = doubleOr(s.get("profit"),     0.0);
    final double swap       = doubleOr(s.get("swap"),       0.0);
    final double tax        = doubleOr(s.get("tax"),        0.0);
    final double deposit    = doubleOr(s.get("deposit"),    0.0);
    final double withdrawal = doubleOr(s.get("withdrawal"), 0.0);
    // Prefer the server's net `credit`; otherwise creditIn - creditOut.
    final double credit;
    // A "credit" key that is present wins even when its value is null, which doubleOr turns into
    // 0; without it, creditIn 500 and creditOut 200 give 300.
    if (s.containsKey("credit")) {
        credit = doubleOr(s.get("credit"), 0.0);
    } else {
        credit = doubleOr(s.get("creditIn"), 0.0) - doubleOr(s.get("creditOut"), 0.0);
    }
    final double balance    = doubleOr(s.get("balance"),    0.0);
    // The values are final copies, so the queued lambda does not depend on the map after this
    // call.
    javafx.application.Platform.runLater(() -> {
        if (summaryProfitLabel != null) {
            summaryProfitLabel.setText(String.format("%.2f", profit));
            if (profit > 0)      summaryProfitLabel.setStyle("-fx-text-fill: #00AA00; -fx-font-size: 12px; -fx-font-weight: bold;");
            else if (profit < 0) summaryProfitLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-size: 12px; -fx-font-weight: bold;");
            else                 summaryProfitLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
        }
        if (summaryCreditLabel    != null) summaryCreditLabel.setText(String.format("%.2f", credit));
        if (summaryDepositLabel   != null) summaryDepositLabel.setText(String.format("%.2f", deposit));
        if (summaryWithdrawalLabel!= null) summaryWithdrawalLabel.setText(String.format("%.2f", withdrawal));
        if (summarySwapLabel      != null) {
            summarySwapLabel.setText(String.format("%.2f", swap));
            // Swap and tax are red only when negative; zero and positive values use the neutral
            // colour.
            summarySwapLabel.setStyle(swap < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
        }
        if (summaryTaxLabel       != null) {
            summaryTaxLabel.setText(String.format("%.2f", tax));
            summaryTaxLabel.setStyle(tax < 0 ? "-fx-text-fill: #FF0000; -fx-font-size: 12px;" : "-fx-text-fill: #333333; -fx-font-size: 12px;");
        }
        if (summaryBalanceLabel   != null) {
            summaryBalanceLabel.setText(String.format("%.2f", balance));
            // The balance shown is the server's figure for the range, not the live account balance
            // used by updateSummaryBar.
            summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
        }
    });
}

/**
 * Numbers convert directly and other objects go through their text, so "12.5" gives 12.5 while
 * "abc" or null gives def.
 */
private double doubleOr(Object o, double def) {
    if (o == null) return def;
    if (o instanceof Number) return ((Number) o).doubleValue();
    try { return Double.parseDouble(o.toString()); } catch (Exception e) { return def; }
}

/** True while a server range summary is shown. */
public boolean isOnServerHistoryView() {
    // A fetched range whose response had no summary also returns false, because only the cached
    // summary is checked.
    return cachedServerSummary != null;
}

/**
 * Picks display decimals by substring checks in this order; for example "XAUJPY" meets the JPY
 * check first and gets 3. A null symbol, or one matching no check, gets 5.
 */
private int getDecimalsForSymbol(String symbol) {
        if (symbol == null) return 5;
        String upperSymbol = symbol.toUpperCase();
        
        if (upperSymbol.contains("JPY")) {
            return 3;
        } else if (upperSymbol.contains("XAU") || upperSymbol.contains("GOLD") || upperSymbol.contains("XAG")) {
            return 2;
        } else if (upperSymbol.contains("BTC") || upperSymbol.contains("ETH")) {
            return 2;
        } else if (upperSymbol.contains("US30") || upperSymbol.contains("US500") || upperSymbol.contains("US100")) {
            return 2;
        } else {
            return 5;
        }
}

/**
 * Modal and blocking until dismissed, owned by the table's window when the table is in a scene.
 */
private void showAlert(Alert.AlertType type, String title, String message) {
    Alert alert = new Alert(type);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setContentText(message);
        if (accountHistoryTable != null && accountHistoryTable.getScene() != null) {
        alert.initOwner(accountHistoryTable.getScene().getWindow());
        }
        
        alert.showAndWait();
    }
    
    /**
     * The whole refresh, including the summary, runs later on the FX thread, so callers on any
     * thread can use it.
     */
    public void refreshTable() {
        Platform.runLater(() -> {
            if (accountHistoryTable != null) {
                accountHistoryTable.refresh();
                updateSummaryBar();
                System.out.println("🔄 History table refreshed. Items: " + 
                    (filteredClosedTrades != null ? filteredClosedTrades.size() : 0));
            }
        });
    }
    /**
     * Sums the displayed rows on the calling thread and queues the label writes on the FX thread.
     * A missing profit label stops the whole update, and a cached server summary replaces the
     * local sums.
     */
    private void updateSummaryBar() {
        if (summaryProfitLabel == null) return;

        // A server-fetched range shows the server's summary instead of local sums.
        if (cachedServerSummary != null) {
            applyServerHistorySummary(cachedServerSummary);
            return;
        }

        double totalProfit = 0;
        double totalDeposit = 0;
        double totalWithdrawal = 0;
        double totalSwap = 0;
        double totalTax = 0;
        double currentCredit = 0;
        double currentBalance = 0;
        
        // Balance and credit come from the live account; if the call fails, both show 0.
        if (mainBottomTabsController != null) {
            try {
                currentBalance = mainBottomTabsController.getCurrentBalance();
                currentCredit = mainBottomTabsController.getCurrentCredit();
            } catch (Exception e) {
            }
        }
        
        if (filteredClosedTrades != null) {
            for (Trade trade : filteredClosedTrades) {
                Double profit = trade.getProfit();
                // Profit skips balance rows, so deposits and withdrawals do not inflate the profit
                // total.
                if (profit != null && !"—".equals(trade.getSymbol())) {
                    totalProfit += profit;
                }

                // Swap / tax over the displayed rows.
                try {
                    // Swap and tax are summed over every displayed row, balance rows included,
                    // whose zeros add nothing.
                    Double sw = trade.getSwap();
                    if (sw != null) totalSwap += sw;
                } catch (Exception ignore) { }
                try {
                    Double tx = trade.getTax();
                    if (tx != null) totalTax += tx;
                } catch (Exception ignore) { }

                String comment = trade.getComment();
                String type = trade.getType();

                // A row with a "deposit" comment or "balance" type counts as deposit when positive;
                // any other row with a "withdraw" comment counts as withdrawal.
                if (comment != null && (comment.toLowerCase().contains("deposit")
                        || "balance".equalsIgnoreCase(type))) {
                    if (profit != null && profit > 0) {
                        totalDeposit += profit;
                    }
                } else if (comment != null && comment.toLowerCase().contains("withdraw")) {
                    if (profit != null) {
                        totalWithdrawal += Math.abs(profit);
                    }
                }
            }
        }
        
        // The totals are copied into final variables because the lambda passed to runLater can
        // capture only effectively final locals.
        final double finalProfit = totalProfit;
        final double finalCredit = currentCredit;
        final double finalDeposit = totalDeposit;
        final double finalWithdrawal = totalWithdrawal;
        final double finalSwap = totalSwap;
        final double finalTax = totalTax;
        final double finalBalance = currentBalance;
        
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
                summaryDepositLabel.setText(String.format("%.2f", finalDeposit));
            }
            
            if (summaryWithdrawalLabel != null) {
                summaryWithdrawalLabel.setText(String.format("%.2f", finalWithdrawal));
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
                // A zero or negative balance keeps whatever style the label already had.
                if (finalBalance > 0) {
                    summaryBalanceLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 12px; -fx-font-weight: bold;");
                }
            }
        });
    }
    
    /**
     * Lets other code set profit, credit, deposit, withdrawal and balance directly; the swap and
     * tax labels are not touched, and the next updateSummaryBar overwrites these values.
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
                // Unlike the other writers, this one leaves the balance label's style unchanged.
                summaryBalanceLabel.setText(String.format("%.2f", balance));
            }
        });
    }
}
