/*
 * Simulates one trading account over historical bars. It keeps an order book split into open
 * orders (pending and filled) and closed history, a running balance, and the current bid, ask and
 * time. Per bar, the driver first calls setPrice, because fills, closes and timestamps read those
 * fields. It then calls processBar, and it may also call accrueSwap and enforceStopOut. Order
 * calls from the strategy add, change or close entries, and every close passes through
 * closeOrderAt, which moves the order to history and books its profit into the balance. Equity and
 * margin are recomputed from the open list on each query. The order accessors read whatever
 * orderSelect last stored.
 */
package com.zalronix.bsl.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * 回测 {@link BSLTradingBridge}：在逐根 K 线上撮合的模拟交易层。
 * <p>
 * 订单簿、账户与 Ask/Bid 由此类维护；点值、小数位与图表周期固定于构造参数 {@code symbol}、{@code digits}、{@code point}、{@code period}。
 * Ask/Bid 与时间经 {@link #setPrice(double, double, long)} 注入。
 * </p>
 * <ul>
 *   <li>逐 K 线推进：{@link #setBarsCount(int)} 与 {@link #processBar(double, double)} 用当根高/低触发悬挂单并检查止损/止盈；</li>
 *   <li>费用：{@link #setCommissionPerLot(double)}（往返，成交时记负值）、{@link #setSwapPerLot(double, double)} + {@link #accrueSwap(int)}（按天计展期）；</li>
 *   <li>保证金与净值：{@link #setQuoteToAccountRate(double)}（报价盈亏→账户货币）、{@link #getMarginLevelPercent()} + {@link #enforceStopOut()}（低于强平线自动平仓）；</li>
 *   <li>不模拟滑点与部分成交。</li>
 * </ul>
 */
public class BacktestTradingBridge extends BSLTradingBridge {
    /**
     * Codes 0 and 1 are market positions and codes 2 to 5 are pending orders; processBar turns a
     * filled pending order into 0 or 1, so later logic only has to tell buy from sell.
     */
    public static final int OP_BUY = 0;
    public static final int OP_SELL = 1;
    public static final int OP_BUYLIMIT = 2;
    public static final int OP_SELLLIMIT = 3;
    public static final int OP_BUYSTOP = 4;
    public static final int OP_SELLSTOP = 5;

    /**
     * A select value of 1 looks up by ticket and any other value looks up by position; a hist
     * value of 1 picks the closed list for positional lookups.
     */
    private static final int SELECT_BY_POS = 0;
    private static final int SELECT_BY_TICKET = 1;
    private static final int MODE_HISTORY = 1;

    /**
     * A mutable order record that is shared by reference between the open and closed lists. For a
     * pending order, openPrice is the trigger price, and it stays the fill price after triggering.
     */
    public static class BTOrder {
        public long ticket;
        public String symbol;
        public int type;
        public double lots;
        public double openPrice, closePrice;
        public double sl, tp;
        public long openTime, closeTime;
        public String comment = "";
        public int magic;
        /**
         * The commission is stored as a negative amount, and it stays 0 on a pending order until
         * that order fills.
         */
        public double commission;
        /**
         * The swap is a signed running total added by accrueSwap; a negative rate makes it a cost.
         */
        public double swap;
        /** 平仓时写入的已实现盈亏（已按报价→账户货币换算，含佣金与展期）。 */
        public double realizedProfit;
        public boolean pending;
        public boolean closed;
    }

    private final String symbol;
    private final int digits;
    private final double point;
    private final int period;
    private final double contractSize;
    private final String currency;
    private final int leverage;

    private final double initialDeposit;
    private double balance;
    private double currentBid;
    private double currentAsk;
    private long currentTime;
    private int barsCount;
    /**
     * The counter is pre-incremented before use, so the first ticket is 1001.
     */
    private long ticketCounter = 1000L;
    /**
     * Order methods set this to 131 for non-positive lots, 3 for an unknown type, 4108 for a
     * ticket that is not usable, and 0 on success.
     */
    private int btLastError = 0;
    /**
     * Holds pending and filled orders together. A deleted or cancelled pending order is dropped
     * from here and never reaches closedOrders.
     */
    private final List<BTOrder> openOrders = new ArrayList<>();
    private final List<BTOrder> closedOrders = new ArrayList<>();

    /**
     * 创建回测桥（Ask/Bid 由驱动按 K 线写入）。
     *
     * @param symbol      图表品种
     * @param digits      报价小数位
     * @param point       最小价位增量；≤0 时按 10^-digits 计算
     * @param period      图表周期
     * @param contractSize 合约乘数；≤0 时取 100000
     * @param currency    账户货币；为空时取 "USD"
     * @param leverage    杠杆倍数；≤0 时取 100
     * @param initialDeposit 初始入金（与 balance 初值一致）
     */
    public BacktestTradingBridge(String symbol, int digits, double point, int period, double contractSize,
                                 String currency, int leverage, double initialDeposit) {
        super(true);
        this.symbol = symbol != null ? symbol : "";
        this.digits = Math.max(0, digits);
        // For example, with digits 5 and point 0, the point becomes 1e-5.
        this.point = point > 0 ? point : Math.pow(10, -this.digits);
        this.period = period;
        this.contractSize = contractSize > 0 ? contractSize : 100_000;
        this.currency = (currency != null && !currency.isEmpty()) ? currency : "USD";
        this.leverage = leverage > 0 ? leverage : 100;
        this.initialDeposit = initialDeposit;
        this.balance = initialDeposit;
        setCurrentSymbol(this.symbol);
    }

    /** 注入当前买/卖价与 K 线时间。 */
    public void setPrice(double bid, double ask, long time) {
        this.currentBid = bid;
        this.currentAsk = ask;
        this.currentTime = time;
    }

    /** 已处理到的 K 线根数，供 {@link #getBars()} 返回。 */
    public void setBarsCount(int count) {
        this.barsCount = count;
    }

    /**
     * 用当根 K 线的高/低点价模拟——
     * 触发并成交穿越本根的悬挂单、以止损/止盈价结清穿越的在仓单。
     */
    public void processBar(double high, double low) {
        // Pending orders are filled before the stop-loss and take-profit scan. An order triggered
        // on this bar can therefore be stopped out on the same bar: a buy limit at 1.1000 with sl
        // 1.0950 and a bar low of 1.0940 opens and closes at 1.0950 in one call.
        for (BTOrder o : openOrders) {
            if (!o.pending) continue;
            boolean fill = false;
            switch (o.type) {
                case OP_BUYLIMIT:  fill = low <= o.openPrice; break;   // 回落触及进场价买入
                case OP_SELLLIMIT: fill = high >= o.openPrice; break;  // 反弹触及进场价卖出
                case OP_BUYSTOP:   fill = high >= o.openPrice; break;  // 上破进场价买入
                case OP_SELLSTOP:  fill = low <= o.openPrice; break;   // 下破进场价卖出
                default: break;
            }
            if (fill) {
                o.pending = false;
                o.type = (o.type == OP_BUYLIMIT || o.type == OP_BUYSTOP) ? OP_BUY : OP_SELL;
                o.openTime = currentTime;
                // The zero check keeps a fill from charging a commission twice; the amount charged
                // is twice the per-lot fee for the round trip.
                if (commissionPerLot > 0 && o.commission == 0) o.commission = -commissionPerLot * o.lots * 2;
            }
        }
        // 止损/止盈扫描：下破止损 / 上破止盈（多单）；上破止损 / 下破止盈（空单）。
        for (BTOrder o : new ArrayList<>(openOrders)) {
            if (o.pending || o.closed) continue;
            if (o.type == OP_BUY) {
                if (o.sl > 0 && low <= o.sl) closeOrderAt(o, o.sl);
                else if (o.tp > 0 && high >= o.tp) closeOrderAt(o, o.tp);
            } else if (o.type == OP_SELL) {
                if (o.sl > 0 && high >= o.sl) closeOrderAt(o, o.sl);
                else if (o.tp > 0 && low <= o.tp) closeOrderAt(o, o.tp);
            }
        }
    }

    /** 按当前价平掉全部在仓单（悬挂单直接撤销）。 */
    public void closeAllOpen() {
        // Pending orders are dropped without a history entry; filled longs close at bid and shorts
        // at ask.
        for (BTOrder o : new ArrayList<>(openOrders)) {
            if (o.pending || o.closed) { openOrders.remove(o); continue; }
            closeOrderAt(o, o.type == OP_BUY ? currentBid : currentAsk);
        }
    }

    /**
     * This is the single place where a position ends. For example, a buy of 1 lot from 1.1000
     * closed at 1.1050, with contractSize 100000, rate 1 and a commission of 7 per lot, books 500
     * − 14 = 486 to the balance.
     */
    private void closeOrderAt(BTOrder o, double price) {
        o.closePrice = price;
        o.closeTime = currentTime;
        o.realizedProfit = rawProfit(o, price) + o.commission + o.swap;    // 已按报价→账户货币换算
        o.closed = true;
        balance += o.realizedProfit;
        openOrders.remove(o);
        closedOrders.add(o);
    }

    // ======== 费用：佣金 / 展期 ========

    private double commissionPerLot = 0.0;
    private double swapLongPerLot = 0.0;
    private double swapShortPerLot = 0.0;

    /** 每手每边的佣金（成交时按往返即两倍记为负值）；负数按 0 处理。 */
    public void setCommissionPerLot(double commissionPerLot) { this.commissionPerLot = Math.max(0, commissionPerLot); }

    /**
     * 设置每手每日展期（多/空分别设置，计入订单盈亏）。
     * 展期由 {@link #accrueSwap(int)} 累计，平仓时随已实现盈亏计入余额。
     */
    public void setSwapPerLot(double swapLong, double swapShort) {
        this.swapLongPerLot = swapLong;
        this.swapShortPerLot = swapShort;
    }

    /**
     * 给全部在仓单累计 {@code nightsApplied} 天展期。
     * <p>展期按 lot × 日费率 × 天数累加入 {@link BTOrder#swap}，盈亏 = 价差盈亏 + 佣金 + 展期
     * （由 {@link #closeOrderAt} 合并）。</p>
     */
    public void accrueSwap(int nightsApplied) {
        // A night count of zero or less changes nothing.
        if (nightsApplied <= 0) return;
        for (BTOrder o : openOrders) {
            if (o.pending || o.closed) continue;
            // Filled orders are only ever buy or sell, so every other type here takes the short
            // rate.
            double rate = o.type == OP_BUY ? swapLongPerLot : swapShortPerLot;
            // For example, 0.5 lots at −3 per lot per night for 3 nights adds −4.5.
            o.swap += rate * o.lots * nightsApplied;
        }
    }

    // ======== 保证金 / 净值 ========

    private double quoteToAccountRate = 1.0;
    private double stopOutLevelPercent = 50.0;
    private boolean stopOutHit = false;
    private int stopOutCount = 0;

    /**
     * 设置报价盈亏→账户货币换算率（{@code 1 报价货币 = 换算率 账户货币}）；≤0 时忽略。
     * <p>该率进入已实现盈亏与浮盈，从而影响净值与强平判断。</p>
     */
    public void setQuoteToAccountRate(double rate) { if (rate > 0) quoteToAccountRate = rate; }

    /** 强平保证金比例（%）：保证金比例 = 净值 / 已用保证金*100，低于该值即强平（默认 50%）。 */
    public void setStopOutLevelPercent(double level) { this.stopOutLevelPercent = level; }

    /** 是否至少触发过一次强平。 */
    public boolean isStopOutHit() { return stopOutHit; }

    /** 累计强平次数。 */
    public int getStopOutCount() { return stopOutCount; }

    /** 已用保证金（全部在仓单按 {@code lots × contractSize × openPrice / leverage}）。 */
    public double getUsedMargin() { return usedMargin(); }

    /** 可用保证金 = 净值 − 已用保证金。 */
    public double getFreeMargin() { return getEquity() - usedMargin(); }

    /**
     * 保证金比例（%）= 净值 / 已用保证金 × 100。无在仓单（已用保证金≤0）时返回 {@link Double#MAX_VALUE}
     * （视为充足、不触发强平）。
     */
    public double getMarginLevelPercent() {
        // For example, 1 lot at openPrice 1.1 with contractSize 100000 and leverage 100 uses 1100
        // of margin, and an equity of 550 gives a level of 50%.
        double margin = usedMargin();
        if (margin <= 0) return Double.MAX_VALUE;
        return getEquity() / margin * 100.0;
    }

    /**
     * 若保证金比例低于强平线，按最差浮盈优先逐笔强平（每关一笔即重检一次），
     * 直至比例回到强平线之上或无在仓单。
     *
     * @return 本次是否触发过强平
     */
    public boolean enforceStopOut() {
        boolean hit = false;
        int guard = 0;                                    // 防极端情形死循环上限
        // The loop stops once the level recovers, once no margin is in use (only pending orders
        // are left), or after 200 forced closes in one call.
        while (usedMargin() > 0 && getMarginLevelPercent() < stopOutLevelPercent && !openOrders.isEmpty() && guard++ < 200) {
            BTOrder worst = null;
            double worstProfit = Double.MAX_VALUE;
            // The strict less-than means that, on a tie, the earliest order in the open list is
            // closed first.
            for (BTOrder o : openOrders) {
                if (o.pending || o.closed) continue;
                double p = floatingProfit(o);
                if (p < worstProfit) { worstProfit = p; worst = o; }
            }
            if (worst == null) break;
            closeOrderAt(worst, worst.type == OP_BUY ? currentBid : currentAsk);
            stopOutCount++;
            stopOutHit = true;
            hit = true;
        }
        return hit;
    }

    /**
     * Both getters return the live lists themselves, so any change a caller makes alters the
     * bridge's own book.
     */
    public List<BTOrder> getClosedOrders() { return closedOrders; }
    public List<BTOrder> getOpenOrders() { return openOrders; }
    public double getInitialDeposit() { return initialDeposit; }
    public double getBalance() { return balance; }
    public double getEquity() { return balance + floatingProfit(); }

    /** 单笔原始盈亏（不含佣金/展期）：按平仓价与开仓价之差乘手数与合约乘数，再乘报价→账户换算率。 */
    private double rawProfit(BTOrder o, double closePrice) {
        double profit;
        if (o.type == OP_BUY) {
            profit = (closePrice - o.openPrice) * o.lots * contractSize;
        } else if (o.type == OP_SELL) {
            profit = (o.openPrice - closePrice) * o.lots * contractSize;
        } else {
            return 0;
        }
        return profit * quoteToAccountRate;
    }

    /** 单笔浮盈 = 按当前 Bid（多）/Ask（空）估算原始盈亏 + 佣金 + 展期。 */
    private double floatingProfit(BTOrder o) {
        // Pending orders count as 0, so the total over openOrders can include them safely.
        if (o.pending || o.closed) return 0;
        double price = o.type == OP_BUY ? currentBid : currentAsk;
        return rawProfit(o, price) + o.commission + o.swap;
    }

    private double floatingProfit() {
        double p = 0;
        for (BTOrder o : openOrders) p += floatingProfit(o);
        return p;
    }

    /** 已用保证金：全部在仓单按 {@code lots × contractSize × openPrice / leverage} 累计。 */
    private double usedMargin() {
        double m = 0;
        for (BTOrder o : openOrders) {
            if (o.pending || o.closed) continue;
            m += o.lots * contractSize * o.openPrice / leverage;
        }
        return m;
    }

    @Override
    public double getAsk() { return currentAsk; }
    @Override
    public double getBid() { return currentBid; }
    @Override
    public double getAsk(String symbolName) { return currentAsk; }
    @Override
    public double getBid(String symbolName) { return currentBid; }
    @Override
    public double getPoint() { return point; }
    @Override
    public int getDigits() { return digits; }
    @Override
    public double getPoint(String symbolName) { return point; }
    @Override
    public int getDigits(String symbolName) { return digits; }
    @Override
    public int getPeriod() { return period; }

    @Override
    public int getBars() {
        // Returns 1 before any bar count has been set, so the result is never below 1.
        return barsCount > 0 ? barsCount : 1;
    }

    @Override
    public double getAccountBalance() { return balance; }
    @Override
    public double getAccountEquity() { return balance + floatingProfit(); }
    @Override
    public double getAccountProfit() { return floatingProfit(); }

    @Override
    public double getAccountMargin() { return usedMargin(); }
    @Override
    public double getAccountFreeMargin() { return getAccountEquity() - usedMargin(); }

    @Override
    public int getAccountLeverage() { return leverage; }
    @Override
    public String getAccountCurrency() { return currency; }
    @Override
    public long getAccountNumber() { return 999999L; }

    @Override
    public long orderSend(String symbol, int type, double lots, double price,
                          int slippage, double stopLoss, double takeProfit, String comment) {
        return orderSend(symbol, type, lots, price, slippage, stopLoss, takeProfit, comment, 0);
    }

    @Override
    public long orderSend(String symbol, int type, double lots, double price,
                          int slippage, double stopLoss, double takeProfit, String comment, int magic) {
        // This check comes before the ticket is drawn, so bad lots use no ticket number; an
        // unknown type does use one.
        if (lots <= 0) {
            btLastError = 131;
            return -1;
        }
        BTOrder o = new BTOrder();
        o.ticket = ++ticketCounter;
        // A null or empty symbol falls back to the bridge's own symbol.
        o.symbol = symbol != null && !symbol.isEmpty() ? symbol : this.symbol;
        o.lots = lots;
        o.sl = stopLoss;
        o.tp = takeProfit;
        o.comment = comment != null ? comment : "";
        o.magic = magic;
        o.openTime = currentTime;

        // Market orders fill at the current ask for a buy or bid for a sell; the price argument is
        // ignored, and slippage is ignored for all types.
        if (type == OP_BUY) {
            o.type = OP_BUY;
            o.pending = false;
            o.openPrice = currentAsk;
        } else if (type == OP_SELL) {
            o.type = OP_SELL;
            o.pending = false;
            o.openPrice = currentBid;
        } else if (type == OP_BUYLIMIT || type == OP_SELLLIMIT || type == OP_BUYSTOP || type == OP_SELLSTOP) {
            o.type = type;
            o.pending = true;
            // A pending price is taken as given, without checking which side of the market it is
            // on.
            o.openPrice = price;
        } else {
            btLastError = 3;
            return -1;
        }
        // 市价单成交即记负值佣金（往返）；悬挂单在触发时再记
        if (commissionPerLot > 0 && !o.pending) o.commission = -commissionPerLot * o.lots * 2;
        openOrders.add(o);
        btLastError = 0;
        return o.ticket;
    }

    @Override
    public long orderSendAsync(String symbol, int type, double lots, double price,
                               int slippage, double stopLoss, double takeProfit,
                               String comment, int magic) {
        // Runs synchronously and returns the same ticket or −1 as orderSend.
        return orderSend(symbol, type, lots, price, slippage, stopLoss, takeProfit, comment, magic);
    }

    @Override
    public boolean orderClose(long ticket, double lots, double price, int slippage) {
        // The lots and price arguments are ignored, so the whole position closes at the current
        // bid or ask.
        BTOrder o = findOpen(ticket);
        // A pending ticket cannot be closed and must go through orderDelete instead.
        if (o == null || o.pending) {
            btLastError = 4108;
            return false;
        }
        closeOrderAt(o, o.type == OP_BUY ? currentBid : currentAsk);
        btLastError = 0;
        return true;
    }

    @Override
    public boolean orderModify(long ticket, double price, double stopLoss, double takeProfit) {
        BTOrder o = findOpen(ticket);
        if (o == null) {
            btLastError = 4108;
            return false;
        }
        // Both levels are always overwritten, so passing 0 turns that exit off.
        o.sl = stopLoss;
        o.tp = takeProfit;
        // Only a pending order can be moved; for a filled order the price argument is ignored.
        if (o.pending && price > 0) o.openPrice = price;
        btLastError = 0;
        return true;
    }

    @Override
    public boolean orderDelete(long ticket) {
        BTOrder o = findOpen(ticket);
        if (o == null || !o.pending) {
            btLastError = 4108;
            return false;
        }
        // The order leaves the book without any history entry.
        openOrders.remove(o);
        btLastError = 0;
        return true;
    }

    private BTOrder selectedOrder = null;

    @Override
    public boolean orderSelect(int index, int select, int hist) {
        if (select == SELECT_BY_TICKET) {
            // The index is used as a ticket number, the open list is searched before the closed
            // list, and hist is not consulted. A miss clears the selection.
            BTOrder o = findOpen((long) index);
            if (o == null) o = findClosed((long) index);
            selectedOrder = o;
            return o != null;
        } else {
            // Open orders sit in the order they were sent, and closed orders in the order they
            // closed. A failed positional lookup leaves the previous selection in place.
            List<BTOrder> list = hist == MODE_HISTORY ? closedOrders : openOrders;
            if (index >= 0 && index < list.size()) {
                selectedOrder = list.get(index);
                return true;
            }
            return false;
        }
    }

    @Override
    public int ordersTotal() { return openOrders.size(); }
    @Override
    public int ordersHistoryTotal() { return closedOrders.size(); }

    private BTOrder findOpen(long ticket) {
        for (BTOrder o : openOrders) if (o.ticket == ticket) return o;
        return null;
    }
    private BTOrder findClosed(long ticket) {
        for (BTOrder o : closedOrders) if (o.ticket == ticket) return o;
        return null;
    }

    @Override
    public long orderTicket() { return selectedOrder != null ? selectedOrder.ticket : 0; }
    @Override
    public String orderSymbol() { return selectedOrder != null ? selectedOrder.symbol : ""; }
    @Override
    public int orderType() { return selectedOrder != null ? selectedOrder.type : 0; }
    @Override
    public double orderLots() { return selectedOrder != null ? selectedOrder.lots : 0; }
    @Override
    public double orderOpenPrice() { return selectedOrder != null ? selectedOrder.openPrice : 0; }
    @Override
    public double orderClosePrice() { return selectedOrder != null ? selectedOrder.closePrice : 0; }
    @Override
    public double orderStopLoss() { return selectedOrder != null ? selectedOrder.sl : 0; }
    @Override
    public double orderTakeProfit() { return selectedOrder != null ? selectedOrder.tp : 0; }
    @Override
    public long orderOpenTime() { return selectedOrder != null ? selectedOrder.openTime : 0; }
    @Override
    public long orderCloseTime() { return selectedOrder != null ? selectedOrder.closeTime : 0; }
    @Override
    public String orderComment() { return selectedOrder != null ? selectedOrder.comment : ""; }
    @Override
    public int orderMagicNumber() { return selectedOrder != null ? selectedOrder.magic : 0; }
    @Override
    public double orderCommission() { return selectedOrder != null ? selectedOrder.commission : 0; }
    @Override
    public double orderSwap() { return selectedOrder != null ? selectedOrder.swap : 0; }
    @Override
    public double orderProfit() {
        if (selectedOrder == null) return 0;
        // A closed order reports its booked profit. An open one is valued at the current price,
        // and a selected pending or deleted order reports 0.
        return selectedOrder.closed ? selectedOrder.realizedProfit : floatingProfit(selectedOrder);
    }

    @Override
    public boolean isReady() { return true; }
    @Override
    public int getLastError() { return btLastError; }
    @Override
    public void resetLastError() { btLastError = 0; }
    @Override
    public void print(String text) { System.out.println("[BT] " + text); }
    @Override
    public void alert(String text) { System.out.println("[BT ALERT] " + text); }
    @Override
    public void comment(String text) {}
}
