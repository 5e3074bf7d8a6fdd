/*
 * Keeps a simulated trading account in memory. Market buys and sells open trades at once. Pending
 * orders wait until a background thread sees the chart's bid or ask cross their price, and open
 * trades close by hand or when that thread sees their stop loss or take profit hit. Each open,
 * trigger and close moves items between the pending, active and closed lists and their id-keyed
 * maps, then recomputes margin, equity and free margin from the active trades and the balance.
 * Chart updates are queued onto the JavaFX application thread and are skipped when no controller
 * was given.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.model.Order;
import com.zalronix.model.Trade;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * OrderManager
 * Quản lý tất cả lệnh trong hệ thống:
 * - Pending orders (chờ khớp)
 * - Active trades (đang mở)
 * - Closed trades (đã đóng)
 */
public class OrderManager {
    
    /**
     * May be null; every chart call below checks it first, and without it the monitor skips its
     * checks, so pending orders never trigger and stops never fire.
     */
    private final ChartAreaController chartController;
    
    /**
     * Lists exposed live to the UI through the getters; pending orders leave when cancelled or
     * triggered, and active trades move to closedTrades when closed.
     */
    private final ObservableList<Order> pendingOrders = FXCollections.observableArrayList();
    private final ObservableList<Trade> activeTrades = FXCollections.observableArrayList();
    private final ObservableList<Trade> closedTrades = FXCollections.observableArrayList();
    
    /**
     * Entries are added and removed together with pendingOrders, so an order leaves both on cancel
     * or trigger.
     */
    private final Map<String, Order> ordersMap = new ConcurrentHashMap<>();
    /**
     * Keyed by ticket; closeTrade removes the entry, so a second close of the same ticket finds
     * nothing and does nothing.
     */
    private final Map<String, Trade> tradesMap = new ConcurrentHashMap<>();
    
    /**
     * Running totals changed only in updateStatistics when a trade closes; totalLoss holds a
     * positive amount.
     */
    private double totalProfit = 0;
    private double totalLoss = 0;
    private int totalWins = 0;
    private int totalLosses = 0;
    
    /**
     * Balance changes only when a trade closes, while equity, margin and freeMargin are recomputed
     * by updateMarginAndEquity.
     */
    private double balance = 10000.0;
    private double equity = 10000.0;
    private double margin = 0;
    private double freeMargin = 10000.0;
    
    private double maxRiskPercentage = 2.0;
    /**
     * Distances in steps of 0.00001 price, used only for market trades: at 1.10000 a BUY gets SL
     * 1.10000 - 50*0.00001 = 1.09950 and TP 1.10000 + 100*0.00001 = 1.10100.
     */
    private double defaultStopLoss = 50.0;
    private double defaultTakeProfit = 100.0;
    
    public OrderManager(ChartAreaController chartController) {
        this.chartController = chartController;
        // The monitor thread starts inside the constructor; its first pass waits 100 ms before
        // touching the lists.
        startOrderMonitor();
    }
    
    // =====================================================
    // ORDER EXECUTION METHODS
    // =====================================================
    
    /**
     * Thực hiện lệnh BUY MARKET
     */
    public synchronized void executeBuyMarket(String symbol, double volume, double currentPrice) {
        // Opens a BUY at the caller's price; only pending orders go through validateOrder, so
        // volume and free margin are not checked here.
        Trade trade = new Trade();
        trade.setTicket(generateTradeId());
        trade.setSymbol(symbol);
        trade.setType("BUY");
        trade.setVolume(volume);
        trade.setOpenPrice(currentPrice);
        trade.setOpenTime(LocalDateTime.now());
        trade.setCurrentPrice(currentPrice);
        
        // Set default SL/TP
        double sl = currentPrice - (defaultStopLoss * 0.00001);
        double tp = currentPrice + (defaultTakeProfit * 0.00001);
        trade.setSl(sl);
        trade.setTp(tp);
        
        // Added to both list and map before the recompute, so margin and equity already include
        // the new trade.
        activeTrades.add(trade);
        tradesMap.put(trade.getTicket(), trade);
        
        updateMarginAndEquity();
        logTrade("BUY MARKET", trade);
        
        // The trade is live for the monitor before this queued chart update runs.
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.addActiveTrade(trade);
            }
        });
    }
    
    /**
     * Thực hiện lệnh SELL MARKET
     */
    public synchronized void executeSellMarket(String symbol, double volume, double currentPrice) {
        Trade trade = new Trade();
        trade.setTicket(generateTradeId());
        trade.setSymbol(symbol);
        trade.setType("SELL");
        trade.setVolume(volume);
        trade.setOpenPrice(currentPrice);
        trade.setOpenTime(LocalDateTime.now());
        trade.setCurrentPrice(currentPrice);
        
        // Set default SL/TP
        double sl = currentPrice + (defaultStopLoss * 0.00001);
        // Mirror of the BUY case: at 1.10000 a SELL gets SL 1.10050 above and TP 1.09900 below.
        double tp = currentPrice - (defaultTakeProfit * 0.00001);
        trade.setSl(sl);
        trade.setTp(tp);
        
        activeTrades.add(trade);
        tradesMap.put(trade.getTicket(), trade);
        
        updateMarginAndEquity();
        logTrade("SELL MARKET", trade);
        
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.addActiveTrade(trade);
            }
        });
    }
    
    /**
     * Đặt lệnh chờ
     */
    public synchronized void placePendingOrder(Order order) {
        // Null orders and orders failing validateOrder are dropped without an exception; a failure
        // is only printed.
        if (order == null) return;
        
        if (!validateOrder(order)) {
            System.err.println("Order validation failed: " + order);
            return;
        }
        
        // The order's id is the map key, so a second order with the same id replaces the map entry
        // while both stay in the list.
        pendingOrders.add(order);
        ordersMap.put(order.getId(), order);
        
        logOrder("PENDING ORDER PLACED", order);
        
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.addPendingOrder(order);
            }
        });
    }
    
    /**
     * Hủy lệnh chờ
     */
    public synchronized void cancelPendingOrder(String orderId) {
        // Unknown ids and orders whose isPending() is false are ignored.
        Order order = ordersMap.get(orderId);
        if (order != null && order.isPending()) {
            order.setStatus("CANCELLED");
            pendingOrders.remove(order);
            ordersMap.remove(orderId);
            
            logOrder("ORDER CANCELLED", order);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.removePendingOrder(order);
                }
            });
        }
    }
    
    /**
     * Đóng lệnh đang mở
     */
    public synchronized void closeTrade(String tradeId, double closePrice) {
        // Unknown or already closed tickets are ignored.
        Trade trade = tradesMap.get(tradeId);
        if (trade != null) {
            trade.setClosePrice(closePrice);
            trade.setCloseTime(LocalDateTime.now());
            // Profit must be set before updateStatistics, which reads it to change the balance and
            // the win/loss counts.
            trade.setProfit(calculateProfit(trade));
            
            updateStatistics(trade);
            
            // Removing from activeTrades before the recompute drops this trade's margin and
            // floating profit, since its profit now sits in balance.
            activeTrades.remove(trade);
            closedTrades.add(trade);
            tradesMap.remove(tradeId);
            
            updateMarginAndEquity();
            
            logTrade("TRADE CLOSED", trade);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.removeActiveTrade(trade);
                }
            });
        }
    }
    
    /**
     * Sửa SL/TP của lệnh đang mở
     */
    public void modifyTrade(String tradeId, double newSL, double newTP) {
        Trade trade = tradesMap.get(tradeId);
        if (trade != null) {
            // A value of zero or below keeps the current level, so this method cannot set SL or TP
            // to 0; margin is not recomputed because neither level enters it.
            if (newSL > 0) trade.setSl(newSL);
            if (newTP > 0) trade.setTp(newTP);
            
            logTrade("TRADE MODIFIED", trade);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.redrawChart();
                }
            });
        }
    }
    
    /**
     * Sửa lệnh chờ
     */
    public void modifyOrder(String orderId, double newPrice, double newVolume) {
        Order order = ordersMap.get(orderId);
        // Only orders still pending change; a non-positive price or volume keeps the old value,
        // and validateOrder is not run again.
        if (order != null && order.isPending()) {
            if (newPrice > 0) order.setPrice(newPrice);
            if (newVolume > 0) order.setVolume(newVolume);
            
            logOrder("ORDER MODIFIED", order);
            
            Platform.runLater(() -> {
                if (chartController != null) {
                    chartController.redrawChart();
                }
            });
        }
    }
    
    // =====================================================
    // CORE LOGIC
    // =====================================================
    
    /**
     * Bắt đầu monitor để check SL/TP và pending orders
     */
    private void startOrderMonitor() {
        // Every 100 ms pending orders are checked before open trades, so an order triggered in one
        // pass has its SL and TP checked in that same pass.
        Thread monitorThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    checkPendingOrders();
                    updateOpenTrades();
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        // Daemon so this endless loop does not keep the JVM alive once other threads end.
        monitorThread.setDaemon(true);
        monitorThread.start();
    }
    
    /**
     * Kiểm tra và kích hoạt lệnh chờ
     */
    private synchronized void checkPendingOrders() {
        // Synchronized like the public order methods, so a check never overlaps a place, cancel or
        // close.
        if (chartController == null) return;
        
        double currentBid = chartController.getCurrentBid();
        double currentAsk = chartController.getCurrentAsk();
        
        // Orders are collected and triggered after the loop because triggerOrder removes from
        // pendingOrders, which would break the for-each iteration.
        List<Order> triggeredOrders = new ArrayList<>();
        
        for (Order order : pendingOrders) {
            boolean shouldTrigger = false;
            
            // BUY types compare the ask and SELL types the bid; an unknown type leaves
            // shouldTrigger false and the order stays pending. For a price of 1.1000, BUY_LIMIT
            // fires once ask <= 1.1000 and BUY_STOP once ask >= 1.1000.
            switch (order.getType()) {
                case "BUY_LIMIT":
                    // Buy limit: Buy when price goes DOWN to limit
                    shouldTrigger = currentAsk <= order.getPrice();
                    break;
                    
                case "SELL_LIMIT":
                    // Sell limit: Sell when price goes UP to limit
                    shouldTrigger = currentBid >= order.getPrice();
                    break;
                    
                case "BUY_STOP":
                    // Buy stop: Buy when price goes UP through stop
                    shouldTrigger = currentAsk >= order.getPrice();
                    break;
                    
                case "SELL_STOP":
                    // Sell stop: Sell when price goes DOWN through stop
                    shouldTrigger = currentBid <= order.getPrice();
                    break;
            }
            
            if (shouldTrigger) {
                triggeredOrders.add(order);
            }
        }
        
        for (Order order : triggeredOrders) {
            triggerOrder(order);
        }
    }
    
    /**
     * Kích hoạt lệnh chờ thành lệnh mở
     */
    private void triggerOrder(Order order) {
        // Runs only from checkPendingOrders with its lock held; the trade opens at the order's
        // price rather than the current quote and takes the order's SL and TP as given.
        Trade trade = new Trade();
        trade.setTicket(generateTradeId());
        trade.setSymbol(order.getSymbol());
        // Any type containing BUY becomes a BUY trade, and every other type a SELL.
        trade.setType(order.getType().contains("BUY") ? "BUY" : "SELL");
        trade.setVolume(order.getVolume());
        trade.setOpenPrice(order.getPrice());
        trade.setOpenTime(LocalDateTime.now());
        trade.setCurrentPrice(order.getPrice());
        trade.setSl(order.getStopLoss());
        trade.setTp(order.getTakeProfit());
        
        pendingOrders.remove(order);
        ordersMap.remove(order.getId());
        order.setStatus("TRIGGERED");
        
        activeTrades.add(trade);
        tradesMap.put(trade.getTicket(), trade);
        
        updateMarginAndEquity();
        
        logOrder("ORDER TRIGGERED", order);
        logTrade("TRADE OPENED", trade);
        
        Platform.runLater(() -> {
            if (chartController != null) {
                chartController.removePendingOrder(order);
                chartController.addActiveTrade(trade);
            }
        });
    }
    
    /**
     * Cập nhật và kiểm tra SL/TP cho các lệnh đang mở
     */
    private synchronized void updateOpenTrades() {
        if (chartController == null) return;
        
        double currentBid = chartController.getCurrentBid();
        double currentAsk = chartController.getCurrentAsk();
        
        List<Trade> tradesToClose = new ArrayList<>();
        
        for (Trade trade : activeTrades) {
            // Update current price
            trade.setCurrentPrice(trade.getType().equals("BUY") ? currentBid : currentAsk);
            
            // Check Stop Loss
            if (trade.getSl() > 0) {
                if (trade.getType().equals("BUY") && currentBid <= trade.getSl()) {
                    tradesToClose.add(trade);
                } else if (trade.getType().equals("SELL") && currentAsk >= trade.getSl()) {
                    tradesToClose.add(trade);
                }
            }
            
            // Check Take Profit
            if (trade.getTp() > 0) {
                if (trade.getType().equals("BUY") && currentBid >= trade.getTp()) {
                    tradesToClose.add(trade);
                } else if (trade.getType().equals("SELL") && currentAsk <= trade.getTp()) {
                    tradesToClose.add(trade);
                }
            }
        }
        
        // Closed after the loop so activeTrades is not changed while iterated; closeTrade
        // re-enters the same lock, which Java monitors allow. The close price is the quote just
        // stored, so a jump past a level closes at that quote rather than at the level.
        for (Trade trade : tradesToClose) {
            closeTrade(trade.getTicket(), trade.getCurrentPrice());
        }
        
        // Recomputed each pass so equity follows the latest quotes even when nothing closes.
        updateMarginAndEquity();
    }
    
    /**
     * Tính lợi nhuận
     */
    private double calculateProfit(Trade trade) {
        // Price difference times volume times 100000: a BUY of 1.0 opened at 1.10000 and closed at
        // 1.10100 gives 0.001 × 1 × 100000 = 100. Types other than BUY and SELL give 0.
        double profit = 0;
        
        if (trade.getType().equals("BUY")) {
            profit = (trade.getClosePrice() - trade.getOpenPrice()) * trade.getVolume() * 100000;
        } else if (trade.getType().equals("SELL")) {
            profit = (trade.getOpenPrice() - trade.getClosePrice()) * trade.getVolume() * 100000;
        }
        
        return profit;
    }
    
    /**
     * Cập nhật thống kê
     */
    private void updateStatistics(Trade trade) {
        double profit = trade.getProfit();
        
        // A profit of exactly 0 counts as a loss: totalLosses grows while totalLoss grows by 0.
        if (profit > 0) {
            totalProfit += profit;
            totalWins++;
        } else {
            totalLoss += Math.abs(profit);
            totalLosses++;
        }
        
        balance += profit;
    }
    
    /**
     * Cập nhật margin và equity
     */
    private void updateMarginAndEquity() {
        // Rebuilt from activeTrades on each call: a trade adds volume × 1000 to margin and a
        // floating profit computed like calculateProfit but with the current price.
        margin = 0;
        double floatingProfit = 0;
        
        for (Trade trade : activeTrades) {
            margin += trade.getVolume() * 1000;
            floatingProfit += (trade.getType().equals("BUY")
                    ? trade.getCurrentPrice() - trade.getOpenPrice()
                    : trade.getOpenPrice() - trade.getCurrentPrice()) * trade.getVolume() * 100000;
        }
        
        // Balance 10000 with one BUY of 1.0 up 0.0005 gives floating profit 50, equity 10050,
        // margin 1000 and free margin 9050.
        equity = balance + floatingProfit;
        freeMargin = equity - margin;
    }
    
    /**
     * Validate order trước khi đặt
     */
    private boolean validateOrder(Order order) {
        if (order.getSymbol() == null || order.getSymbol().isEmpty()) {
            return false;
        }
        
        if (order.getVolume() <= 0) {
            return false;
        }
        
        if (order.getPrice() <= 0) {
            return false;
        }
        
        // Free margin is compared only at placement; pending orders add nothing in
        // updateMarginAndEquity, so several orders can each pass against the same free margin.
        double orderMargin = order.getVolume() * 1000;
        if (orderMargin > freeMargin) {
            System.err.println("Insufficient margin for order");
            return false;
        }
        
        return true;
    }
    
    /**
     * Tạo ID cho trade
     */
    private String generateTradeId() {
        // Combines the current millisecond with a random number from 0 to 9999.
        return "TRD_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
    }
    
    /**
     * Log trade
     */
    private void logTrade(String action, Trade trade) {
        // Prints the profit the trade holds; in this class only closeTrade sets it.
        System.out.println(String.format("[%s] %s: %s %s %.2f @ %.5f, P/L: %.2f",
            LocalDateTime.now().toString(),
            action,
            trade.getType(),
            trade.getSymbol(),
            trade.getVolume(),
            trade.getOpenPrice(),
            trade.getProfit()));
    }
    
    /**
     * Log order
     */
    private void logOrder(String action, Order order) {
        System.out.println(String.format("[%s] %s: %s %s %.2f @ %.5f",
            LocalDateTime.now().toString(),
            action,
            order.getType(),
            order.getSymbol(),
            order.getVolume(),
            order.getPrice()));
    }
    
    // =====================================================
    // GETTERS
    // =====================================================
    
    public ObservableList<Order> getPendingOrders() {
        // Returns the live lists, which the monitor thread also changes.
        return pendingOrders;
    }
    
    public ObservableList<Trade> getActiveTrades() {
        return activeTrades;
    }
    
    public ObservableList<Trade> getClosedTrades() {
        return closedTrades;
    }
    
    /**
     * Values as of the last updateMarginAndEquity call, which the monitor makes about every 100
     * ms.
     */
    public double getBalance() { 
    	return balance;
    }
    
    
    
    public double getEquity() { 
    	return equity;
    }
    
    
    
    public double getMargin() { 
    	return margin;
    }
    
    
    
    public double getFreeMargin() { 
    	return freeMargin; 
    }
    
    
    
    public double getTotalProfit() { 
    	return totalProfit; 
    }
    
    
    
    public double getTotalLoss() { 
    	return totalLoss; 
    }
    
    
    
    public int getTotalWins() { 
    	return totalWins; 
    }
    
    
    
    public int getTotalLosses() { 
    	return totalLosses; 
    }
}
