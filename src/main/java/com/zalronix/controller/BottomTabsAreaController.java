/*
 * Mirrors the broker account into observable lists of open positions, pending orders and closed
 * trades, plus one AccountDetails object, and turns user actions in the bottom tables into broker
 * request maps. Broker text reaches onBrokerMessage, is screened by substring checks, parsed with
 * org.json and applied through runOnFx, so list changes happen on the JavaFX thread whenever the
 * toolkit runs. Each change to open positions ends in calculateAndRefreshExposure, which rebuilds
 * the per-symbol exposure rows in place. Close, delete and modify requests are only sent; rows
 * change when the broker's answering event arrives, and a failed send shows an error alert.
 * initialize must run first: it registers the instance, binds the tables and subscribes the
 * handler.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.model.AccountDetails;
import com.zalronix.model.ExposureEntry;
import com.zalronix.model.PartialTarget;
import com.zalronix.model.Trade;
import com.zalronix.sound.JournalManager;
import com.zalronix.sound.SoundManager;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller of the bottom tabs of the main window (BottomTabsArea.fxml): the Trade tab (open
 * positions, pending orders and the account summary) and the Exposure, History, News, Alerts and
 * Journal tabs. It keeps the account's open trades, pending orders, closed trades and exposure,
 * filled from the broker connection (ACCOUNT_SNAPSHOT after a log-in, ACCOUNT_UPDATE, the trade
 * events), and hands them to the tab controllers. Other windows reach it through
 * {@link #getInstance()}.
 */
public class BottomTabsAreaController implements Initializable {

    /**
     * Set in initialize, so getInstance returns null until the FXML has been loaded, and a later
     * load replaces the stored controller.
     */
    private static BottomTabsAreaController instance;

    /** A sound played this recently (login sound) is not followed by the trade-event sound. */
    private static final long SOUND_QUIET_MS = 1500;

    @FXML private TabPane bottomTabPane;

    // Trade tab: open positions
    @FXML private TableView<Trade> tradesTable;
    /**
     * Injected from the FXML; setupTradeTables binds each column by Trade property name.
     */
    @FXML private TableColumn<Trade, String> ticketColumn;
    @FXML private TableColumn<Trade, LocalDateTime> openTimeColumn;
    @FXML private TableColumn<Trade, String> typeColumn;
    @FXML private TableColumn<Trade, Double> volumeColumn;
    @FXML private TableColumn<Trade, String> symbolColumn;
    @FXML private TableColumn<Trade, Double> openPriceColumn;
    @FXML private TableColumn<Trade, Double> slColumn;
    @FXML private TableColumn<Trade, Double> tpColumn;
    @FXML private TableColumn<Trade, Double> currentPriceColumn;
    @FXML private TableColumn<Trade, Double> swapColumn;
    @FXML private TableColumn<Trade, Double> profitColumn;
    @FXML private TableColumn<Trade, String> commentColumn;

    // Trade tab: pending orders
    @FXML private TableView<Trade> pendingOrdersTable;
    @FXML private TableColumn<Trade, String> pendingTicketColumn;
    @FXML private TableColumn<Trade, LocalDateTime> pendingTimeColumn;
    @FXML private TableColumn<Trade, String> pendingTypeColumn;
    @FXML private TableColumn<Trade, Double> pendingVolumeColumn;
    @FXML private TableColumn<Trade, String> pendingSymbolColumn;
    @FXML private TableColumn<Trade, Double> pendingPriceColumn;
    @FXML private TableColumn<Trade, Double> pendingSlColumn;
    @FXML private TableColumn<Trade, Double> pendingTpColumn;
    @FXML private TableColumn<Trade, Double> pendingCurrentPriceColumn;
    @FXML private TableColumn<Trade, String> pendingCommentColumn;

    // Trade tab: account summary
    @FXML private Label accountSummaryLabel;

    // The other tabs, each with its own view and controller
    @FXML private ExposureTabController exposureTabController;
    @FXML private AccountHistoryTabController accountHistoryTabController;
    @FXML private Tab newsTab;
    @FXML private NewsTabController newsTabContentController;
    @FXML private AlertsTabController alertsTabController;

    // A row's S/L or T/P, or a pending order's price, changing (a modify) is told to the lists' watchers too: the charts draw those levels.
    private final ObservableList<Trade> openTradesList = FXCollections.observableArrayList(
            t -> new javafx.beans.Observable[]{t.slProperty(), t.tpProperty()});
    private final ObservableList<Trade> pendingOrdersList = FXCollections.observableArrayList(
            t -> new javafx.beans.Observable[]{t.openPriceProperty(), t.slProperty(), t.tpProperty()});
    /**
     * No extractor here, so listeners hear only adds, removals and setAll, not field changes of a
     * closed row.
     */
    private final ObservableList<Trade> closedTradesList = FXCollections.observableArrayList();
    /**
     * Rows are kept as the same objects across recalculations; calculateAndRefreshExposure changes
     * their properties instead of replacing them.
     */
    private final ObservableList<ExposureEntry> exposureList = FXCollections.observableArrayList();

    /**
     * One mutable object for the whole session: applyAccountUpdate overwrites its fields key by
     * key, updateMargin and applyClose adjust it locally, and getCurrentAccountDetails hands out
     * this same instance.
     */
    private final AccountDetails currentAccountDetails = new AccountDetails();
    /**
     * Volatile, so a write on the FX thread is visible to readers on other threads; null or empty
     * makes getCurrentAccountNumber ask TradeConnection instead.
     */
    private volatile String currentAccountNumber;
    private volatile double currentCredit;
    /**
     * Milliseconds of the last sound; it starts at 0, so the first event sound always plays.
     */
    private volatile long soundPlayedAt;

    /**
     * Held in a field so the handler registered with TradeConnection is one fixed object for this
     * controller.
     */
    private final Consumer<String> brokerHandler = this::onBrokerMessage;

    public static BottomTabsAreaController getInstance() {
        return instance;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Assigned before the wiring below, so anything reached from these calls that uses
        // getInstance already sees this controller.
        instance = this;
        setupTradeTables();
        // Each nested controller is wired only when its include was injected; it receives the list
        // objects themselves.
        if (exposureTabController != null) exposureTabController.setExposureData(exposureList, this);
        if (accountHistoryTabController != null) accountHistoryTabController.setData(closedTradesList, this);
        if (alertsTabController != null) {
            alertsTabController.setMainBottomTabsController(this);
            // If the market watch controller does not exist yet, the alerts tab gets none here.
            MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
            if (marketWatch != null) alertsTabController.setMarketWatchController(marketWatch);
        }
        if (newsTab != null) {
            // The headlines are fetched when the News tab is first opened.
            newsTab.setOnSelectionChanged(e -> {
                if (newsTab.isSelected() && !newsRequested) loadNews();
            });
        }
        // Subscribed last, after the lists are bound to the tables; the handler may be called off
        // the FX thread, which runOnFx covers.
        TradeConnection.getInstance().addMessageHandler(brokerHandler);
    }

    /**
     * Stays true once loadNews has started, so selecting the tab again does not fetch again.
     */
    private boolean newsRequested;

    /** Fetches the headlines into the News tab, or shows that the broker has news turned off. */
    private void loadNews() {
        if (newsTabContentController == null) return;
        // Set before the broker check and the fetch, so a disabled or failed fetch is not retried
        // by reselecting the tab.
        newsRequested = true;
        MainController main = MainController.getInstance();
        if (main != null) newsTabContentController.setHostServices(main.getHostServices());
        if (!com.zalronix.broker.BrokerConfig.getInstance().isNewsEnabled()) {
            newsTabContentController.showNewsDisabled();
            return;
        }
        // Articles go straight to the News controller; on an error the message is logged and
        // displayArticles is given null.
        new com.zalronix.service.NewsManager().fetchNews(newsTabContentController::displayArticles, error -> {
            System.err.println("⚠️ News: " + error);
            newsTabContentController.displayArticles(null);
        });
    }

    /**
     * PropertyValueFactory looks up each named property (xProperty or getX) by reflection, so
     * renaming a Trade accessor leaves its column empty without any error.
     */
    private void setupTradeTables() {
        if (tradesTable != null) {
            ticketColumn.setCellValueFactory(new PropertyValueFactory<>("ticket"));
            openTimeColumn.setCellValueFactory(new PropertyValueFactory<>("openTime"));
            typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
            volumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
            symbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
            openPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
            slColumn.setCellValueFactory(new PropertyValueFactory<>("sl"));
            tpColumn.setCellValueFactory(new PropertyValueFactory<>("tp"));
            currentPriceColumn.setCellValueFactory(new PropertyValueFactory<>("currentPrice"));
            swapColumn.setCellValueFactory(new PropertyValueFactory<>("swap"));
            profitColumn.setCellValueFactory(new PropertyValueFactory<>("profit"));
            commentColumn.setCellValueFactory(new PropertyValueFactory<>("comment"));
            tradesTable.setItems(openTradesList);
        }
        if (pendingOrdersTable != null) {
            pendingTicketColumn.setCellValueFactory(new PropertyValueFactory<>("ticket"));
            pendingTimeColumn.setCellValueFactory(new PropertyValueFactory<>("openTime"));
            pendingTypeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
            pendingVolumeColumn.setCellValueFactory(new PropertyValueFactory<>("volume"));
            pendingSymbolColumn.setCellValueFactory(new PropertyValueFactory<>("symbol"));
            pendingPriceColumn.setCellValueFactory(new PropertyValueFactory<>("openPrice"));
            pendingSlColumn.setCellValueFactory(new PropertyValueFactory<>("sl"));
            pendingTpColumn.setCellValueFactory(new PropertyValueFactory<>("tp"));
            pendingCurrentPriceColumn.setCellValueFactory(new PropertyValueFactory<>("currentPrice"));
            pendingCommentColumn.setCellValueFactory(new PropertyValueFactory<>("comment"));
            pendingOrdersTable.setItems(pendingOrdersList);
        }
        // Runs even when a table is missing, since each table's menu setup is null-checked on its
        // own.
        setupTradeMenus();
    }

    /**
     * Trade tab: a double-click on a position opens its modify dialog, on a pending order the
     * new-order dialog in its modify mode; the context menus hold the new-order, close, modify
     * and delete actions.
     */
    private void setupTradeMenus() {
        if (tradesTable != null) {
            // The empty-row check stops a double-click below the last row from opening a dialog
            // with a null trade.
            tradesTable.setRowFactory(tv -> {
                TableRow<Trade> row = new TableRow<>();
                row.setOnMouseClicked(e -> {
                    if (e.getClickCount() == 2 && !row.isEmpty()) openModifyTradeDialog(row.getItem());
                });
                return row;
            });
            MenuItem newOrder = new MenuItem("New Order");
            newOrder.setOnAction(e -> {
                // With nothing selected the new-order dialog opens with a null symbol rather than
                // being skipped.
                Trade t = tradesTable.getSelectionModel().getSelectedItem();
                MainController main = MainController.getInstance();
                if (main != null) main.openNewOrderDialogWithSymbol(t != null ? t.getSymbol() : null);
            });
            MenuItem close = new MenuItem("Close Order");
            close.setOnAction(e -> {
                Trade t = tradesTable.getSelectionModel().getSelectedItem();
                if (t != null) openCloseOrderDialog(t);
            });
            MenuItem modify = new MenuItem("Modify Order");
            modify.setOnAction(e -> {
                Trade t = tradesTable.getSelectionModel().getSelectedItem();
                if (t != null) openModifyTradeDialog(t);
            });
            tradesTable.setContextMenu(new ContextMenu(newOrder, close, modify));
        }
        if (pendingOrdersTable != null) {
            pendingOrdersTable.setRowFactory(tv -> {
                TableRow<Trade> row = new TableRow<>();
                row.setOnMouseClicked(e -> {
                    if (e.getClickCount() == 2 && !row.isEmpty()) openModifyPendingOrder(row.getItem());
                });
                return row;
            });
            MenuItem modify = new MenuItem("Modify or Delete Order");
            modify.setOnAction(e -> {
                Trade t = pendingOrdersTable.getSelectionModel().getSelectedItem();
                if (t != null) openModifyPendingOrder(t);
            });
            MenuItem delete = new MenuItem("Delete Order");
            delete.setOnAction(e -> {
                Trade t = pendingOrdersTable.getSelectionModel().getSelectedItem();
                // Only the context-menu delete asks for confirmation here; the modify path deletes
                // through the dialog's own callback.
                if (t != null && showConfirmationDialog("Delete Order",
                        "Delete pending order #" + t.getTicket() + " " + t.getType() + " " + t.getSymbol() + "?")) {
                    deletePendingOrder(t);
                }
            });
            pendingOrdersTable.setContextMenu(new ContextMenu(modify, delete));
        }
    }

    /** The position's SL / TP, partial targets and trailing stop (ModifyTradeDialog.fxml). */
    public void openModifyTradeDialog(Trade trade) {
        try {
            // Any failure, such as a missing FXML resource, is caught below and only logged, so no
            // dialog appears.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/ModifyTradeDialog.fxml"));
            Parent root = loader.load();
            ModifyTradeDialogController controller = loader.getController();
            Stage stage = dialogStage("Modify Position #" + trade.getTicket(), root);
            controller.setDialogStage(stage);
            controller.setTrade(trade);
            // Cleanup runs on hide, whichever way the stage is closed.
            stage.setOnHidden(e -> controller.cleanup());
            stage.show();
        } catch (Exception e) {
            System.err.println("❌ Modify dialog failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Closes the position, or part of its volume, at the market (CloseOrderDialog.fxml). */
    public void openCloseOrderDialog(Trade trade) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/CloseOrderDialog.fxml"));
            Parent root = loader.load();
            CloseOrderDialogController controller = loader.getController();
            Stage stage = dialogStage("Close Position #" + trade.getTicket(), root);
            controller.setDialogStage(stage);
            controller.setAccountNumber(getCurrentAccountNumber());
            TradingIntegrationManager.Quote quote = TradingIntegrationManager.getInstance().getQuote(trade.getSymbol());
            // Closing a buy sells at the bid and closing a sell buys at the ask: a BUY with bid
            // 1.1000 and ask 1.1002 gets 1.1000. Without a quote the row's last current price is
            // used.
            double price = quote == null ? trade.getCurrentPrice() : isBuy(trade.getType()) ? quote.bid : quote.ask;
            controller.setTradeDetails(trade, price);
            stage.setOnHidden(e -> controller.cleanup());
            stage.show();
        } catch (Exception e) {
            System.err.println("❌ Close dialog failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** The new-order dialog in its modify mode: the order's price, SL and TP, or its deletion. */
    public void openModifyPendingOrder(Trade order) {
        MainController main = MainController.getInstance();
        if (main == null) return;
        // A null controller means the dialog could not be shown, and nothing more happens.
        NewOrderDialogController controller = main.showNewOrderDialog(order.getSymbol());
        if (controller == null) return;
        // Both callbacks only send a request; the table changes when the broker answers.
        controller.enterModifyPendingMode(order.getTicket(), order.getSymbol(), order.getType(),
                order.getVolume(), order.getOpenPrice(), order.getSl(), order.getTp(),
                () -> deletePendingOrder(order),
                (price, sl, tp) -> modifyPendingOrder(order, price, sl, tp));
    }

    /**
     * The row stays until PENDING_ORDER_DELETED arrives and removePendingOrder takes it off.
     */
    private void deletePendingOrder(Trade order) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "PENDING_ORDER_DELETE");
        msg.put("ticket", order.getTicket());
        msg.put("accountNumber", getCurrentAccountNumber());
        msg.put("timestamp", System.currentTimeMillis());
        // A false return means the message was not sent; showError can be called from any thread
        // since it goes through runOnFx.
        if (!TradingIntegrationManager.getInstance().sendMessage(msg)) {
            showError("Delete Order", "The request could not be sent: not connected to the broker.");
        }
    }

    /**
     * The row keeps its old levels until TRADE_MODIFY_ACK arrives with the order and replace
     * copies them in.
     */
    private void modifyPendingOrder(Trade order, double price, double sl, double tp) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "PENDING_ORDER_MODIFY");
        msg.put("ticket", order.getTicket());
        msg.put("accountNumber", getCurrentAccountNumber());
        msg.put("price", price);
        msg.put("sl", sl);
        msg.put("tp", tp);
        msg.put("timestamp", System.currentTimeMillis());
        if (!TradingIntegrationManager.getInstance().sendMessage(msg)) {
            showError("Modify Order", "The request could not be sent: not connected to the broker.");
        }
    }

    /**
     * Application-modal, and owned by the primary stage when there is one, so it blocks the other
     * windows and stays above its owner.
     */
    private Stage dialogStage(String title, Parent root) {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initModality(Modality.APPLICATION_MODAL);
        MainController main = MainController.getInstance();
        if (main != null && main.getPrimaryStage() != null) stage.initOwner(main.getPrimaryStage());
        stage.setScene(new Scene(root));
        return stage;
    }

    // ═══════════════ Account ═══════════════

    /** Account of the broker session; null while logged out. */
    public String getCurrentAccountNumber() {
        // A local copy of the volatile field, so the null check and the return use the same value.
        String account = currentAccountNumber;
        if (account == null || account.isEmpty()) {
            // The connection's account covers the time before the first snapshot or update sets
            // the field.
            account = TradeConnection.getInstance().getCurrentAccount();
        }
        return account;
    }

    public double getCurrentBalance() {
        return currentAccountDetails.getBalance();
    }

    public double getCurrentCredit() {
        return currentCredit;
    }

    public AccountDetails getCurrentAccountDetails() {
        return currentAccountDetails;
    }

    /** Adds the margin a new trade uses to the account figures until the broker's next update. */
    public void updateMargin(double marginUsed) {
        // Margin 200, a new trade using 50 and equity 1000 give margin 250 and free margin 750.
        // Margin level is not recomputed and keeps the broker's last value until the next update.
        currentAccountDetails.setMargin(currentAccountDetails.getMargin() + marginUsed);
        currentAccountDetails.setFreeMargin(currentAccountDetails.getEquity() - currentAccountDetails.getMargin());
        updateAccountSummary();
    }

    private void updateAccountSummary() {
        AccountDetails d = currentAccountDetails;
        if (accountSummaryLabel != null) {
            String currency = d.getCurrency() != null ? d.getCurrency() : "";
            // Locale.US keeps a dot as decimal mark whatever the default locale is. Margin level
            // prints as 523.46% for 523.456, and as "-" when margin is zero or below.
            accountSummaryLabel.setText(String.format(java.util.Locale.US,
                    "Balance: %.2f %s   Equity: %.2f   Margin: %.2f   Free margin: %.2f   Margin level: %s",
                    d.getBalance(), currency, d.getEquity(), d.getMargin(), d.getFreeMargin(),
                    d.getMargin() > 0 ? String.format(java.util.Locale.US, "%.2f%%", d.getMarginLevel()) : "-"));
        }
        MainController main = MainController.getInstance();
        // The main window receives the same AccountDetails object, not a copy.
        if (main != null) main.updateAccountInfo(d);
    }

    // ═══════════════ Lists ═══════════════

    public ObservableList<Trade> getOpenTradesList() {
        return openTradesList;
    }

    public ObservableList<Trade> getPendingOrdersList() {
        return pendingOrdersList;
    }

    public ObservableList<Trade> getClosedTradesList() {
        return closedTradesList;
    }

    /**
     * Matching ignores case, and a null symbol argument matches nothing; the result is a new list,
     * so changing it leaves the table alone.
     */
    public List<Trade> getTradesForSymbol(String symbol) {
        List<Trade> result = new ArrayList<>();
        for (Trade t : openTradesList) {
            if (t.getSymbol() != null && t.getSymbol().equalsIgnoreCase(symbol)) result.add(t);
        }
        return result;
    }

    public List<Trade> getPendingOrdersForSymbol(String symbol) {
        List<Trade> result = new ArrayList<>();
        for (Trade t : pendingOrdersList) {
            if (t.getSymbol() != null && t.getSymbol().equalsIgnoreCase(symbol)) result.add(t);
        }
        return result;
    }

    public int countOpenTradesForSymbol(String symbol) {
        return getTradesForSymbol(symbol).size();
    }

    /** The symbols of the market watch, for the alert editor. */
    public List<String> getAvailableSymbolsFromMarketWatch() {
        MarketWatchAreaController marketWatch = MarketWatchAreaController.getInstance();
        // An empty list stands in when the market watch has not been created.
        return marketWatch != null ? marketWatch.getAllSymbols() : new ArrayList<>();
    }

    public void refreshTradesTable() {
        // refresh rebuilds the visible cells from the row objects before exposure is recalculated.
        if (tradesTable != null) tradesTable.refresh();
        if (pendingOrdersTable != null) pendingOrdersTable.refresh();
        calculateAndRefreshExposure();
    }

    /** Shows a trade the new-order dialog has just sent, before the broker's TRADE_OPENED. */
    public void addTradeDirectly(String ticket, String time, String type, double volume, String symbol,
                                 double price, double sl, double tp, double swap, double commission,
                                 double profit) {
        // A ticket already in the table is ignored; when the broker's TRADE_OPENED arrives later,
        // its handler replaces this row by ticket.
        if (ticket == null || findTrade(openTradesList, ticket) != null) return;
        Trade t = new Trade();
        t.setTicket(ticket);
        try {
            // Text that does not match the pattern, or null, throws and falls back to the current
            // time.
            t.setOpenTime(LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")));
        } catch (Exception e) {
            t.setOpenTime(LocalDateTime.now());
        }
        t.setType(type);
        t.setVolume(volume);
        t.setSymbol(symbol);
        t.setOpenPrice(price);
        // The current price starts at the open price until an account update reports one.
        t.setCurrentPrice(price);
        t.setSl(sl);
        t.setTp(tp);
        t.setSwap(swap);
        t.setCommission(commission);
        t.setProfit(profit);
        // The Trade is built on the caller's thread, while the add and the exposure update run on
        // the FX thread.
        runOnFx(() -> {
            openTradesList.add(t);
            calculateAndRefreshExposure();
        });
    }

    public void removePendingOrder(String ticket) {
        runOnFx(() -> {
            // A null ticket removes nothing.
            pendingOrdersList.removeIf(t -> ticket != null && ticket.equals(t.getTicket()));
        });
    }

    /** The broker confirmed the full close of a robot's position: it leaves the open trades. */
    public void onRobotCloseConfirmed(String ticket) {
        runOnFx(() -> {
            openTradesList.removeIf(t -> ticket != null && ticket.equals(t.getTicket()));
            calculateAndRefreshExposure();
        });
    }

    // ═══════════════ Exposure ═══════════════

    /**
     * Updates the exposure rows in place, so that a row's entry (and the selection) stays behind
     * an open row menu: symbols no longer traded leave, new ones are added at the end.
     */
    public void calculateAndRefreshExposure() {
        // Fresh rows for EURUSD and GBPUSD against a list holding EURUSD and USDJPY: USDJPY is
        // removed, EURUSD is updated in place and GBPUSD is appended.
        List<ExposureEntry> fresh = computeExposure(openTradesList);
        exposureList.removeIf(e -> fresh.stream().noneMatch(f -> f.getSymbol().equals(e.getSymbol())));
        for (ExposureEntry f : fresh) {
            ExposureEntry e = exposureList.stream().filter(x -> x.getSymbol().equals(f.getSymbol())).findFirst().orElse(null);
            if (e == null) {
                exposureList.add(f);
                continue;
            }
            // Setting properties keeps the entry object, so bound cells update and an open row
            // menu still points at a live entry.
            e.netVolumeProperty().set(f.getNetVolume());
            e.netPositionTypeProperty().set(f.getNetPositionType());
            e.netProfitLossProperty().set(f.getNetProfitLoss());
        }
        if (exposureTabController != null) exposureTabController.refreshTable();
    }

    /**
     * Net exposure per symbol, in the order the symbols first appear: net volume is the buy
     * volume less the sell volume (negative for a net short), the type Long, Short or Flat, the
     * P/L the sum of the positions' profit.
     */
    static List<ExposureEntry> computeExposure(List<Trade> trades) {
        // Per symbol, index 0 holds the signed volume and index 1 the profit sum.
        Map<String, double[]> bySymbol = new LinkedHashMap<>();
        for (Trade t : trades) {
            if (t.getSymbol() == null) continue;
            double[] sums = bySymbol.computeIfAbsent(t.getSymbol(), s -> new double[2]);
            // Any type not starting with BUY counts as a sell: buy 1.0, sell 0.3 and buy 0.2 give
            // a net 0.9, Long.
            sums[0] += isBuy(t.getType()) ? t.getVolume() : -t.getVolume();
            sums[1] += t.getProfit();
        }
        List<ExposureEntry> result = new ArrayList<>();
        for (Map.Entry<String, double[]> e : bySymbol.entrySet()) {
            // Rounding to two decimals removes floating residue: buys of 0.1 and 0.2 against a
            // sell of 0.3 sum to about 5.6e-17, which becomes 0.0 and Flat.
            double net = Math.round(e.getValue()[0] * 100.0) / 100.0;
            String type = net > 0 ? "Long" : net < 0 ? "Short" : "Flat";
            result.add(new ExposureEntry(e.getKey(), net, type, e.getValue()[1]));
        }
        return result;
    }

    private static boolean isBuy(String type) {
        // Trimmed and upper-cased, so " buy limit" counts as a buy; a null type counts on the sell
        // side.
        return type != null && type.trim().toUpperCase().startsWith("BUY");
    }

    /** Places a market order that offsets a symbol's net position (tradeType BUY or SELL). */
    public void requestHedgeGapClosure(String symbol, String tradeType, double volume) {
        String account = getCurrentAccountNumber();
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("accountNumber", account);
        // The order id comes from the clock in milliseconds; no stop-loss or take-profit is set.
        order.put("orderId", "HEDGE-" + System.currentTimeMillis());
        order.put("symbol", symbol);
        order.put("type", tradeType.toUpperCase());
        order.put("volume", volume);
        order.put("stopLoss", 0.0);
        order.put("takeProfit", 0.0);
        order.put("comment", "Hedge");
        order.put("timestamp", System.currentTimeMillis());
        // Goes through sendTradeExecution rather than sendMessage, unlike the close, delete and
        // modify requests.
        if (!TradingIntegrationManager.getInstance().sendTradeExecution(order)) {
            showError("Hedge", "The order could not be sent: not connected to the broker.");
        }
    }

    public void closeAllTradesForSymbol(String symbol) {
        closeTrades(getTradesForSymbol(symbol));
    }

    public void handleCloseAllBuyOrders() {
        List<Trade> buys = new ArrayList<>();
        for (Trade t : openTradesList) if (isBuy(t.getType())) buys.add(t);
        closeTrades(buys);
    }

    public void handleCloseAllSellOrders() {
        List<Trade> sells = new ArrayList<>();
        // Every non-buy row, including a null type, is closed as a sell.
        for (Trade t : openTradesList) if (!isBuy(t.getType())) sells.add(t);
        closeTrades(sells);
    }

    /** Sends one close request per position; the broker's TRADE_CLOSED takes each off the table. */
    private void closeTrades(List<Trade> trades) {
        // The account is read once for the whole batch.
        String account = getCurrentAccountNumber();
        for (Trade t : trades) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("type", "TRADE_CLOSE_REQUEST");
            msg.put("ticket", t.getTicket());
            msg.put("accountNumber", account);
            msg.put("symbol", t.getSymbol());
            msg.put("volume", t.getVolume());
            msg.put("timestamp", System.currentTimeMillis());
            if (!TradingIntegrationManager.getInstance().sendMessage(msg)) {
                showError("Close", "The close request could not be sent: not connected to the broker.");
                // Sending stops at the first failure: earlier positions already have their
                // requests, later ones get none, and only one alert appears.
                return;
            }
        }
    }

    // ═══════════════ Dialogs and sounds ═══════════════

    /** Asks the question; true when the user answers OK. */
    public boolean showConfirmationDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setContentText(message);
        MainController main = MainController.getInstance();
        if (main != null && main.getPrimaryStage() != null) alert.initOwner(main.getPrimaryStage());
        // showAndWait blocks until the dialog closes and must be called on the FX thread; closing
        // without OK returns false.
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    private void showError(String title, String message) {
        // Dispatched through runOnFx, so callers on any thread may report errors.
        runOnFx(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR, message);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.show();
        });
    }

    /** Another window has just played a sound (the login sound); the next event stays quiet. */
    public void markSoundJustPlayed() {
        soundPlayedAt = System.currentTimeMillis();
    }

    private void playEventSound(Runnable sound) {
        // A login sound at 10,000 ms silences a trade event at 10,800 ms (800 < 1500), while one
        // at 11,600 ms plays; a silenced event does not move the timestamp.
        if (System.currentTimeMillis() - soundPlayedAt < SOUND_QUIET_MS) return;
        sound.run();
        soundPlayedAt = System.currentTimeMillis();
    }

    // ═══════════════ Broker messages ═══════════════

    private void onBrokerMessage(String message) {
        // Cheap substring checks skip unrelated messages before any JSON parsing; a message that
        // passes but matches no case below ends in the default branch.
        if (message == null || !message.contains("\"type\"")) return;
        if (!(message.contains("\"ACCOUNT_") || message.contains("\"TRADE_") || message.contains("\"PENDING_ORDER_"))) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            String type = json.optString("type");
            // Arrow cases do not fall through; most work is posted to the FX thread rather than
            // run here.
            switch (type) {
                case "ACCOUNT_SNAPSHOT" -> runOnFx(() -> applySnapshot(json));
                case "ACCOUNT_UPDATE", "ACCOUNT_INFO" -> runOnFx(() -> applyAccountUpdate(json));
                // A triggered pending order leaves the pending table and lands in the open
                // positions; a row already present, such as one from addTradeDirectly, is replaced
                // by a new object at the same index.
                case "TRADE_OPENED", "PENDING_ORDER_TRIGGERED" -> runOnFx(() -> {
                    JSONObject trade = json.optJSONObject("trade");
                    if (trade == null) return;
                    Trade t = tradeFrom(trade, false);
                    JournalManager.getInstance().logOrderFilled(t.getSymbol(), t.getOpenPrice());
                    // Tickets from tradeFrom are never null (a missing ticket becomes "null"), so
                    // equals is safe here.
                    pendingOrdersList.removeIf(p -> t.getTicket().equals(p.getTicket()));
                    Trade existing = findTrade(openTradesList, t.getTicket());
                    if (existing != null) openTradesList.set(openTradesList.indexOf(existing), t);
                    else openTradesList.add(t);
                    calculateAndRefreshExposure();
                    playEventSound(() -> SoundManager.getInstance().playOrderOpen());
                });
                case "PENDING_ORDER_PLACED" -> runOnFx(() -> {
                    JSONObject order = json.optJSONObject("order");
                    if (order == null) return;
                    Trade t = tradeFrom(order, true);
                    // A pending order already listed under the same ticket is not added twice, but
                    // the sound still plays.
                    if (findTrade(pendingOrdersList, t.getTicket()) == null) pendingOrdersList.add(t);
                    playEventSound(() -> SoundManager.getInstance().playOk());
                });
                case "PENDING_ORDER_DELETED" -> removePendingOrder(ticketOf(json));
                case "TRADE_MODIFY_ACK" -> runOnFx(() -> {
                    JSONObject trade = json.optJSONObject("trade");
                    JSONObject order = json.optJSONObject("order");
                    // The old levels are read before replace runs, so the journal records the
                    // change from old to new.
                    Trade was = trade != null ? findTrade(openTradesList, ticketOf(trade)) : null;
                    if (was != null) JournalManager.getInstance().logTradeModified(was.getTicket(), was.getSymbol(), was.getType(),
                            "SL " + was.getSl() + ", TP " + was.getTp(), "SL " + trade.optDouble("sl", 0) + ", TP " + trade.optDouble("tp", 0));
                    if (order != null) JournalManager.getInstance().logPendingOrderModified(ticketOf(order),
                            order.optString("type"), order.optString("symbol"), order.optString("price"), order.optString("volume"));
                    // replace copies the new levels into the existing row objects and ignores
                    // unknown tickets; the tables are refreshed because no row is added or
                    // removed.
                    if (trade != null) replace(openTradesList, tradeFrom(trade, false));
                    if (order != null) replace(pendingOrdersList, tradeFrom(order, true));
                    if (tradesTable != null) tradesTable.refresh();
                    if (pendingOrdersTable != null) pendingOrdersTable.refresh();
                    playEventSound(() -> SoundManager.getInstance().playOrderModify());
                });
                case "TRADE_CLOSED" -> runOnFx(() -> applyClose(json));
                // Runs on the message thread itself; showError dispatches its own alert to the FX
                // thread.
                case "TRADE_EXECUTION_ACK" -> {
                    // A robot's orders (EA_…) are answered to the robot's bridge, which reports its own refusals.
                    if (json.optBoolean("success", true) || json.optString("orderId").startsWith("EA_")) return;
                    String reason = json.optString("message", "Order rejected");
                    JournalManager.getInstance().logOrderRejected(reason);
                    showError("Order Rejected", reason);
                }
                default -> { }
            }
        } catch (Exception e) {
            System.err.println("⚠️ Bottom tabs: broker message not handled: " + e.getMessage());
        }
    }

    private void applySnapshot(JSONObject json) {
        // History is cleared only when an account was known before and differs; the first snapshot
        // after start keeps it.
        String previous = currentAccountNumber;
        // A snapshot without accountNumber sets the field to null, and getCurrentAccountNumber
        // then falls back to the connection.
        currentAccountNumber = json.optString("accountNumber", null);
        if (accountHistoryTabController != null && previous != null && !previous.equals(currentAccountNumber)) {
            accountHistoryTabController.clearHistory();
        }
        JSONObject account = json.optJSONObject("account");
        // The nested account object goes through the same key-by-key update as ACCOUNT_UPDATE.
        if (account != null) applyAccountUpdate(account);
        List<Trade> open = new ArrayList<>();
        JSONArray trades = json.optJSONArray("openTrades");
        if (trades != null) for (int i = 0; i < trades.length(); i++) open.add(tradeFrom(trades.getJSONObject(i), false));
        List<Trade> pending = new ArrayList<>();
        JSONArray orders = json.optJSONArray("pendingOrders");
        if (orders != null) for (int i = 0; i < orders.length(); i++) pending.add(tradeFrom(orders.getJSONObject(i), true));
        // setAll replaces the rows wholesale, so rows not in the snapshot, including ones added by
        // addTradeDirectly, disappear.
        openTradesList.setAll(open);
        pendingOrdersList.setAll(pending);
        // Closed trades are cleared on every snapshot, not only on an account switch.
        closedTradesList.clear();
        calculateAndRefreshExposure();
    }

    private void applyAccountUpdate(JSONObject json) {
        AccountDetails d = currentAccountDetails;
        // An update without accountNumber keeps the current account.
        String account = json.optString("accountNumber", null);
        if (account != null) {
            currentAccountNumber = account;
            d.setAccountNumber(account);
        }
        // Each field changes only when its key is present; a key present with a non-numeric value
        // makes optDouble return NaN.
        if (json.has("balance")) d.setBalance(json.optDouble("balance"));
        if (json.has("equity")) d.setEquity(json.optDouble("equity"));
        if (json.has("margin")) d.setMargin(json.optDouble("margin"));
        if (json.has("freeMargin")) d.setFreeMargin(json.optDouble("freeMargin"));
        if (json.has("marginLevel")) d.setMarginLevel(json.optDouble("marginLevel"));
        if (json.has("profit")) d.setProfit(json.optDouble("profit"));
        if (json.has("credit")) currentCredit = json.optDouble("credit");
        // Leverage 100 is shown as "1:100".
        if (json.has("leverage")) d.setLeverage("1:" + json.opt("leverage"));
        if (json.has("currency")) d.setCurrency(json.optString("currency"));
        if (json.has("name") && AccountInfoController.getInstance() != null) {
            AccountInfoController.getInstance().updateClientName(json.optString("name"));
        }
        JSONArray trades = json.optJSONArray("openTrades");
        if (trades != null) {
            for (int i = 0; i < trades.length(); i++) {
                JSONObject o = trades.getJSONObject(i);
                // Rows are matched by ticket string; tickets not in the table are skipped, so this
                // path never adds rows.
                Trade t = findTrade(openTradesList, String.valueOf(o.opt("ticket")));
                if (t == null) continue;
                if (o.has("currentPrice")) t.setCurrentPrice(o.optDouble("currentPrice"));
                if (o.has("profit")) t.setProfit(o.optDouble("profit"));
                if (o.has("swap")) t.setSwap(o.optDouble("swap"));
            }
            // Exposure is recalculated only when the update carries an openTrades array.
            calculateAndRefreshExposure();
        }
        // Pending orders show the price they wait for: the ask for buy orders, the bid for sell orders.
        for (Trade p : pendingOrdersList) {
            TradingIntegrationManager.Quote quote = TradingIntegrationManager.getInstance().getQuote(p.getSymbol());
            // Without a quote the pending row keeps its previous current price.
            if (quote != null) p.setCurrentPrice(isBuy(p.getType()) ? quote.ask : quote.bid);
        }
        updateAccountSummary();
    }

    private void applyClose(JSONObject json) {
        // A message without a ticket gives "null", which matches no row, so only the history and
        // account steps apply.
        String ticket = ticketOf(json);
        Trade t = findTrade(openTradesList, ticket);
        // A remaining volume above zero means a partial close: a 1.0 lot position closed by 0.4
        // reports 0.6, which becomes the row's volume and the row stays. A missing or zero value
        // removes the row.
        double remaining = json.optDouble("remainingVolume", 0);
        if (t != null) {
            if (remaining > 0) t.setVolume(remaining);
            else openTradesList.remove(t);
        }
        JSONObject row = json.optJSONObject("trade");
        if (row != null) {
            Trade closed = tradeFrom(row, false);
            // The close price comes from the row, else the top-level field, and is NaN when
            // neither is present.
            closed.setClosePrice(row.optDouble("closePrice", json.optDouble("closePrice")));
            closed.setCloseTime(parseTime(row.optString("closeTime", json.optString("closeTime"))));
            closedTradesList.add(closed);
            JournalManager.getInstance().logOrderClosed(ticket, closed.getClosePrice());
        }
        // Only the balance is updated here; equity and margin wait for the broker's next account
        // update.
        if (json.has("balance")) currentAccountDetails.setBalance(json.optDouble("balance"));
        if (tradesTable != null) tradesTable.refresh();
        calculateAndRefreshExposure();
        updateAccountSummary();
        playEventSound(() -> SoundManager.getInstance().playOrderClose());
    }

    /** A trade or pending order as the broker sends it. */
    static Trade tradeFrom(JSONObject o, boolean pending) {
        Trade t = new Trade();
        // String.valueOf makes numeric and string tickets compare equal: 12345 becomes "12345",
        // and a missing ticket becomes "null".
        t.setTicket(String.valueOf(o.opt("ticket")));
        t.setSymbol(o.optString("symbol"));
        t.setType(o.optString("type"));
        t.setVolume(o.optDouble("volume", 0));
        // Pending orders carry "price" instead of "openPrice"; with neither present the open price
        // is 0.
        t.setOpenPrice(o.optDouble("openPrice", o.optDouble("price", 0)));
        t.setCurrentPrice(o.optDouble("currentPrice", t.getOpenPrice()));
        t.setSl(o.optDouble("sl", 0));
        t.setTp(o.optDouble("tp", 0));
        // Only ISO local date-times parse; any other form leaves the open time null.
        t.setOpenTime(parseTime(o.optString("openTime", null)));
        t.setProfit(o.optDouble("profit", 0));
        t.setSwap(o.optDouble("swap", 0));
        t.setCommission(o.optDouble("commission", 0));
        t.setTax(o.optDouble("tax", 0));
        t.setComment(o.optString("comment", ""));
        t.setPending(pending);
        t.setDigits(o.optInt("digits", 0));
        t.setTrailingStopEnabled(o.optBoolean("trailingEnabled", false));
        t.setTrailingDistance(o.optDouble("trailingDistance", 0));
        t.setTrailingStep(o.optDouble("trailingStep", 0));
        // Partial targets are appended to the lists the new Trade holds.
        addTargets(o.optJSONArray("stopLosses"), t.getPartialStopLosses());
        addTargets(o.optJSONArray("takeProfits"), t.getPartialTakeProfits());
        return t;
    }

    private static void addTargets(JSONArray array, List<PartialTarget> into) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject g = array.getJSONObject(i);
            // A missing price or volume becomes NaN; a non-object entry in the array makes
            // getJSONObject throw.
            into.add(new PartialTarget(g.optDouble("price"), g.optDouble("volume")));
        }
    }

    private static LocalDateTime parseTime(String s) {
        // LocalDateTime.parse takes only ISO-8601 local date-times without a zone; anything else,
        // null or empty gives null.
        if (s == null || s.isEmpty()) return null;
        try {
            return LocalDateTime.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static String ticketOf(JSONObject json) {
        // Returns the text "null", not null, when the ticket is missing.
        return String.valueOf(json.opt("ticket"));
    }

    private static Trade findTrade(List<Trade> list, String ticket) {
        for (Trade t : list) {
            // A null ticket never matches, and with duplicate tickets the first row wins.
            if (ticket != null && ticket.equals(t.getTicket())) return t;
        }
        return null;
    }

    /** The broker's new levels go into the row's own Trade, which open dialogs may hold. */
    private static void replace(ObservableList<Trade> list, Trade t) {
        // Only the fields a modify can change are copied; prices, profit, swap and times stay as
        // they were.
        Trade existing = findTrade(list, t.getTicket());
        if (existing == null) return;
        existing.setVolume(t.getVolume());
        existing.setOpenPrice(t.getOpenPrice());
        existing.setSl(t.getSl());
        existing.setTp(t.getTp());
        existing.setComment(t.getComment());
        existing.setTrailingStopEnabled(t.isTrailingStopEnabled());
        existing.setTrailingDistance(t.getTrailingDistance());
        existing.setTrailingStep(t.getTrailingStep());
        // Clearing and refilling keeps the same list objects that other code may hold.
        existing.getPartialStopLosses().clear();
        existing.getPartialStopLosses().addAll(t.getPartialStopLosses());
        existing.getPartialTakeProfits().clear();
        existing.getPartialTakeProfits().addAll(t.getPartialTakeProfits());
    }

    private static void runOnFx(Runnable r) {
        // On the FX thread the task runs at once, so it is done before the caller continues.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            try {
                Platform.runLater(r);
            } catch (IllegalStateException toolkitNotRunning) {
                // When the JavaFX toolkit has not been started, runLater throws
                // IllegalStateException and the task runs on the calling thread instead.
                r.run();
            }
        }
    }
}
