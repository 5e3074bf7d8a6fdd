/*
 * Simulates one trading account on one symbol during a backtest, pricing everything from the bid,
 * ask and bar time last passed to setQuotes. The robot trades through orderSend, orderClose,
 * orderModify and orderDelete, and reads orders back through orderSelect and the order* accessors.
 * Per bar, checkTriggers fills pending levels and hits SL/TP from the bar's high/low, applySwaps
 * accrues overnight charges and applyStopOut liquidates while the margin level is too low. Open
 * market and pending orders share openOrders, and closeOrder alone moves one to closedOrders and
 * adds its profit to balance. Equity, margin and margin level are recomputed from openOrders on
 * every call, and each operation can append a row to the optional journal.
 */
package com.zalronix.bsl.runtime;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A single-symbol backtest broker.
 *
 * Market orders fill at the bid/ask the runner sets for each bar, pending
 * levels and SL/TP are checked against the bar's high/low, and positions are
 * stopped out worst-first while the margin level is below the configured
 * stop-out level. Trading activity and robot output can be journaled to a CSV
 * file and a readable log.
 */
public class BacktestBroker extends BSLTradingBridge {

    /**
     * Order type codes: 0 and 1 are market positions, and the other four are pending kinds that
     * checkTriggers turns into 0 or 1 when they fill.
     */
    public static final int OP_BUY = 0;
    public static final int OP_SELL = 1;
    public static final int OP_BUYLIMIT = 2;
    public static final int OP_SELLLIMIT = 3;
    public static final int OP_BUYSTOP = 4;
    public static final int OP_SELLSTOP = 5;

    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;
    /**
     * orderSelect compares both its mode and its pool arguments against this value (1) to choose
     * between a ticket lookup and an index lookup, and between the history and the open pool.
     */
    private static final int MODE_DEFAULT = MODE_ON;

    /**
     * Instrument settings fixed at construction; point scales the journal's spread, and
     * contractSize enters every P/L and margin figure.
     */
    private final String symbol;
    private final int digits;
    private final double point;
    private final int period;
    private final double contractSize;

    /** One order, market or pending, open or closed. */
    public static class Order {
        /**
         * Taken from ticketCounter, so tickets rise by one per accepted send starting at 1001.
         */
        public long ticket;
        public String symbol;
        /**
         * Holds the pending kind until the fill, then OP_BUY or OP_SELL.
         */
        public int type;
        public double lots;
        public double openPrice;
        /**
         * Stays 0 until closeOrder sets it.
         */
        public double closePrice;
        /**
         * A level of 0 or less counts as unset, because checkTriggers tests sl > 0 and tp > 0
         * before comparing.
         */
        public double sl;
        public double tp;
        /**
         * Bar times taken from currentTime; openTime is rewritten when a pending order fills.
         */
        public long openTime;
        public long closeTime;
        public String comment = "";
        public int magic;
        /**
         * Commission is stored as a negative charge, and swap accumulates signed per-night
         * amounts; both are added into profit when the order closes.
         */
        public double commission;
        public double swap;
        /**
         * Set only on close, as price P/L plus commission plus swap; while open, floatingProfitOf
         * computes the same sum live.
         */
        public double profit;
        public boolean pending;
        public boolean closed;
    }

    // Commission per lot and side; a filled order is charged twice this amount. 0 = off.
    private double commissionPerLot = 0.0;
    // Swap per lot per night for long and short positions.
    private double swapLong = 0.0;
    /**
     * Signed rates added to order.swap unchanged, so a negative rate reduces profit and a positive
     * one credits it.
     */
    private double swapShort = 0.0;
    // Margin level (percent) below which positions are stopped out.
    private double stopOutLevelPercent = 50.0;
    /**
     * Latched to true by the first stop-out and not reset anywhere in this class; stopOutCount
     * counts each position it closed.
     */
    private boolean stopOutHit = false;
    private int stopOutCount = 0;

    private final String currency;
    private final int leverage;
    /**
     * Kept for reporting; balance starts at the same value and then changes only in closeOrder.
     */
    private final double initialDeposit;

    /**
     * Written only by setQuotes and read by every fill, close, floating-P/L mark and journal row;
     * before the first call they are 0, so a market order would open at 0.
     */
    private double currentBid;
    private double currentAsk;
    private long currentTime;
    private int barsCount;
    private double balance;
    /**
     * Pre-incremented in orderSend, which yields 1001 for the first ticket.
     */
    private long ticketCounter = 1000L;
    /**
     * Cleared on each successful trade call and set to the code written with each failure's
     * journal row.
     */
    private int lastError = 0;

    /**
     * Holds market positions and working pendings together; deleted or dropped pendings end up in
     * neither list.
     */
    private final List<Order> openOrders = new ArrayList<Order>();
    private final List<Order> closedOrders = new ArrayList<Order>();
    /**
     * Set by orderSelect and read by the order* accessors; it refers to the live Order object, so
     * a position that closes after selection shows its closed values.
     */
    private Order selectedOrder = null;

    /** Journal verbosity levels. */
    public static final int LOG_NONE = 0;
    public static final int LOG_BASIC = 1;
    public static final int LOG_DETAIL = 2;
    public static final int LOG_TRACE = 3;

    // ===== Journal (opt-in). Trading operations, pending transitions, robot
    // output and the account state are written to a CSV file and a readable
    // log; an optional text sink mirrors the log lines. =====
    private int logLevel = LOG_DETAIL;
    private boolean journalOn = false;
    /**
     * Row counter reset to 0 by openJournal, so the first admitted row of each journal is numbered
     * 1.
     */
    private long journalSeq = 0;
    /**
     * Reported as -1 in rows written before the first setBarContext call.
     */
    private int barIndex = -1;
    /**
     * Counts rows since the last explicit flush; writeJournal flushes both writers every 2000
     * rows.
     */
    private int linesSinceFlush = 0;
    private BufferedWriter csvWriter;
    private BufferedWriter logWriter;
    private java.io.File csvFile;
    private java.io.File logFile;
    private java.util.function.Consumer<String> journalSink;

    /**
     * Non-positive or missing settings fall back to defaults: digits is clamped at 0, point is
     * derived from digits (5 digits gives 0.00001), the contract size becomes 100000, the currency
     * USD and the leverage 100. initialDeposit is taken as given.
     */
    public BacktestBroker(String symbol, int digits, double point, int period,
                          double contractSize, String currency, int leverage, double initialDeposit) {
        super(true);
        this.symbol = symbol != null ? symbol : "";
        this.digits = Math.max(0, digits);
        this.point = point > 0 ? point : Math.pow(10.0, -this.digits);
        this.period = period;
        this.contractSize = contractSize > 0 ? contractSize : 100000.0;
        this.currency = (currency != null && !currency.isEmpty()) ? currency : "USD";
        this.leverage = leverage > 0 ? leverage : 100;
        this.initialDeposit = initialDeposit;
        this.balance = initialDeposit;
        setCurrentSymbol(this.symbol);
    }

    // ===== Blotter journal control =====

    /** Select one of the broker journal levels. */
    public void setLogLevel(int level) {
        // Out-of-range levels are clamped rather than rejected, so 7 becomes LOG_TRACE and -1
        // becomes LOG_NONE.
        if (level < LOG_NONE) level = LOG_NONE;
        if (level > LOG_TRACE) level = LOG_TRACE;
        this.logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /** Optional text sink mirrored from the blotter log. */
    public void setJournalSink(java.util.function.Consumer<String> sink) {
        // Receives each readable log line but not the CSV rows; an exception thrown by the sink is
        // swallowed in writeJournal.
        this.journalSink = sink;
    }

    public java.io.File getJournalCsvFile() {
        return csvFile;
    }

    public java.io.File getJournalLogFile() {
        return logFile;
    }

    public boolean isJournalOn() {
        return journalOn;
    }

    /**
     * Open the journal files inside {@code dir}: {@code bt_<runName>_<datetime>.csv}
     * (data) and {@code .log} (readable blotter). I/O failure leaves the journal off
     * and the backtest unaffected.
     */
    public void openJournal(java.io.File dir, String runName) {
        // Closing first flushes and releases the writers of a previous journal before their fields
        // are overwritten.
        closeJournal();
        try {
            // The result of mkdirs is not checked; if the directory cannot be made, the
            // FileOutputStream constructor throws and the catch below turns the journal off.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, so "my run/1" becomes "my_run_1".
            String safe = (runName != null ? runName : "run").replaceAll("[^A-Za-z0-9._-]", "_");
            // The name uses the local wall-clock time to the second, while rows use the bar time.
            String stamp = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String base = "bt_" + safe + "_" + stamp;
            csvFile = new java.io.File(dir, base + ".csv");
            logFile = new java.io.File(dir, base + ".log");
            csvWriter = new BufferedWriter(new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(csvFile), java.nio.charset.StandardCharsets.UTF_8), 65536);
            logWriter = new BufferedWriter(new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(logFile), java.nio.charset.StandardCharsets.UTF_8), 65536);
            // The header is written before journalOn is set, so it is always the first CSV line.
            csvWriter.write(CSV_HEADER);
            csvWriter.newLine();
            journalOn = true;
            journalSeq = 0;
        } catch (Exception e) {
            closeJournal();
            journalOn = false;
            csvWriter = null;
            logWriter = null;
            System.err.println("Backtest journal could not be opened: " + e);
        }
    }

    /** Flush and close the journal files. Safe to call when journaling was never on. */
    public void closeJournal() {
        // Cleared first so that no writeJournal call writes to a writer that is being closed.
        journalOn = false;
        try {
            if (csvWriter != null) {
                csvWriter.flush();
                csvWriter.close();
            }
        } catch (Exception ignored) {
        }
        // Each writer is closed in its own try, so a failure on the CSV file still lets the log
        // file close.
        try {
            if (logWriter != null) {
                logWriter.flush();
                logWriter.close();
            }
        } catch (Exception ignored) {
        }
        csvWriter = null;
        logWriter = null;
    }

    /** Bar the runner is currently processing (stamped on every journal row). */
    public void setBarContext(int idx) {
        // Stamped on every row written until the next call.
        this.barIndex = idx;
    }

    /** Strategy breadcrumbs, visible at BASIC level and above. */
    public void logDetail(String event, String detail) {
        writeJournal(event, null, null, 0, detail, LOG_BASIC);
    }

    /** High-priority milestone visible in every verbosity, including NONE. */
    public void logEvent(String event, String detail) {
        writeJournal(event, null, null, 0, detail, LOG_NONE);
    }

    /**
     * currentTime is read as epoch seconds in UTC; 86400 prints as "1970-01-02 00:00", and 0 or
     * less gives an empty cell.
     */
    private String barTimeText() {
        if (currentTime <= 0) {
            return "";
        }
        return java.time.LocalDateTime.ofEpochSecond(currentTime, 0, java.time.ZoneOffset.UTC)
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /**
     * NaN and infinities become empty cells, and Locale.US keeps a dot as the decimal separator so
     * numbers never add commas to a row; formatNumber(1.23456, 2) gives "1.23".
     */
    private static String formatNumber(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "";
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }

    /**
     * Line breaks become spaces so each row stays on one line, and a value with a comma or a quote
     * is wrapped in quotes with inner quotes doubled: say "hi", ok becomes "say ""hi"", ok" as one
     * cell.
     */
    private static String escapeCsv(String text) {
        if (text == null || text.isEmpty()) return "";
        String out = text.replace("\r", " ").replace("\n", " ");
        if (out.indexOf(',') >= 0 || out.indexOf('"') >= 0) {
            out = "\"" + out.replace("\"", "\"\"") + "\"";
        }
        return out;
    }

    /**
     * Unknown codes are written as the number itself, so 7 prints as "7".
     */
    private static String orderTypeName(int type) {
        switch (type) {
            case OP_BUY: return "BUY";
            case OP_SELL: return "SELL";
            case OP_BUYLIMIT: return "BUYLIMIT";
            case OP_SELLLIMIT: return "SELLLIMIT";
            case OP_BUYSTOP: return "BUYSTOP";
            case OP_SELLSTOP: return "SELLSTOP";
            default: return String.valueOf(type);
        }
    }

    /**
     * Twenty-seven columns; writeJournal must append exactly one value per column, with the ten
     * order columns, ticket through swap, left empty when no order is given.
     */
    private static final String CSV_HEADER =
            "seq,barIndex,barTime,event,bid,ask,spreadPts,balance,equity,margin,freeMargin,"
                    + "marginLevelPct,openCount,floatingPL,ticket,type,lots,price,sl,tp,magic,"
                    + "profit,commission,swap,reason,err,detail";

    /**
     * Write one row to the CSV and the blotter log + sink.
     * {@code minLevel} is the lowest verbosity that admits this event. The account
     * snapshot is the current state; rows are stamped with the bar being processed.
     */
    private void writeJournal(String event, Order order, String reason, int err, String detail,
                              int minLevel) {
        // Rejected events return before any work, so they neither take a sequence number nor
        // compute the account snapshot.
        if (!journalOn || logLevel < minLevel) return;
        try {
            journalSeq++;
            double equity = getEquity();
            double margin = usedMargin();
            // NaN here produces an empty cell when nothing is margined, whereas
            // getMarginLevelPercent reports Double.MAX_VALUE for the same case.
            double level = margin > 0 ? equity / margin * 100.0 : Double.NaN;
            // Spread in points, e.g. bid 1.10000 and ask 1.10015 with point 0.00001 give 15.0.
            double spreadPts = point > 0 ? (currentAsk - currentBid) / point : 0.0;
            // Counts market positions only; pending orders are not included.
            int openCount = 0;
            for (Order o : openOrders) {
                if (!o.pending && !o.closed) openCount++;
            }

            StringBuilder csvRow = new StringBuilder(220);
            csvRow.append(journalSeq).append(',').append(barIndex).append(',')
                    .append(barTimeText()).append(',').append(event).append(',')
                    .append(formatNumber(currentBid, digits)).append(',')
                    .append(formatNumber(currentAsk, digits)).append(',')
                    .append(formatNumber(spreadPts, 1)).append(',')
                    .append(formatNumber(balance, 2)).append(',')
                    .append(formatNumber(equity, 2)).append(',')
                    .append(formatNumber(margin, 2)).append(',')
                    .append(formatNumber(equity - margin, 2)).append(',')
                    .append(formatNumber(level, 1)).append(',')
                    .append(openCount).append(',')
                    .append(formatNumber(floatingProfit(), 2)).append(',');
            // A closed order reports its close price and realized profit; an open or pending one
            // reports its open price and its current floating profit, which is 0 for a pending
            // order.
            if (order != null) {
                csvRow.append(order.ticket).append(',').append(orderTypeName(order.type)).append(',')
                        .append(formatNumber(order.lots, 2)).append(',')
                        .append(formatNumber(order.closed ? order.closePrice : order.openPrice, digits)).append(',')
                        .append(formatNumber(order.sl, digits)).append(',')
                        .append(formatNumber(order.tp, digits)).append(',')
                        .append(order.magic).append(',')
                        .append(formatNumber(order.closed ? order.profit : floatingProfitOf(order), 2))
                        .append(',')
                        .append(formatNumber(order.commission, 2)).append(',')
                        .append(formatNumber(order.swap, 2)).append(',');
            } else {
                // Ten empty cells, one per order column, keep reason, err and detail in the last
                // three columns.
                csvRow.append(",,,,,,,,,,");
            }
            // An error code of 0 leaves the err cell empty; reason and detail go through
            // escapeCsv.
            csvRow.append(escapeCsv(reason)).append(',')
                    .append(err != 0 ? String.valueOf(err) : "").append(',')
                    .append(escapeCsv(detail));
            csvWriter.write(csvRow.toString());
            csvWriter.newLine();

            StringBuilder line = new StringBuilder(160);
            // The readable line is shaped as [bar time] #barIndex EVENT, then optional order,
            // reason, error and detail parts, and then the account summary after a vertical bar.
            line.append('[').append(barTimeText()).append("] ").append('#').append(barIndex)
                    .append(' ').append(event);
            if (order != null) {
                line.append(" ticket=").append(order.ticket).append(' ').append(orderTypeName(order.type))
                        .append(" lots=").append(formatNumber(order.lots, 2))
                        .append(" price=").append(formatNumber(order.closed ? order.closePrice : order.openPrice, digits));
                if (order.magic != 0) line.append(" magic=").append(order.magic);
                if (order.closed) line.append(" profit=").append(formatNumber(order.profit, 2));
            }
            if (reason != null && !reason.isEmpty()) {
                line.append(" reason=").append(reason);
            }
            if (err != 0) {
                line.append(" err=").append(err);
            }
            if (detail != null && !detail.isEmpty()) {
                line.append(' ').append(detail);
            }
            line.append("  | bal=").append(formatNumber(balance, 2))
                    .append(" eq=").append(formatNumber(equity, 2))
                    .append(" float=").append(formatNumber(floatingProfit(), 2))
                    .append(" open=").append(openCount);
            String text = line.toString();
            logWriter.write(text);
            logWriter.newLine();

            // Between these flushes rows sit in the 64 KiB buffers and reach the files when the
            // buffers fill or at closeJournal.
            if (++linesSinceFlush >= 2000) {
                linesSinceFlush = 0;
                csvWriter.flush();
                logWriter.flush();
            }
            java.util.function.Consumer<String> sink = journalSink;
            // Sink failures are ignored so they cannot switch journaling off.
            if (sink != null) {
                try {
                    sink.accept(text);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            // Any write error turns the journal off until openJournal is called again; the writers
            // stay open until closeJournal.
            journalOn = false;
            System.err.println("Backtest journal stopped after an error: " + e);
        }
    }

    /** Live quotes for the bar currently being processed. */
    public void setQuotes(double bid, double ask, long barTime) {
        // The only source of prices and time; every fill, close and P/L mark uses these values
        // until the next call.
        this.currentBid = bid;
        this.currentAsk = ask;
        this.currentTime = barTime;
    }

    /** Loaded bar count, reported by {@link #getBars()}. */
    public void setBarsCount(int count) {
        // getBars reports at least 1 even when this is never called or given 0.
        this.barsCount = count;
    }

    /**
     * Fill every pending order whose level was touched within the bar's
     * {@code high}/{@code low}, then close market orders whose SL or TP was hit.
     */
    public void checkTriggers(double high, double low) {
        // The first pass changes only order fields, not the list, so it can iterate openOrders
        // directly; a pending order fills at its own level, so openPrice is left unchanged even if
        // the bar gapped through it.
        for (Order order : openOrders) {
            if (!order.pending) {
                continue;
            }
            boolean triggered = false;
            switch (order.type) {
                case OP_BUYLIMIT:
                    // A buy limit waits below the market, so it fills once the bar's low reaches
                    // the level: level 1.1000 with low 1.0995 fills.
                    triggered = low <= order.openPrice;
                    break;
                case OP_SELLLIMIT:
                    triggered = high >= order.openPrice;
                    break;
                case OP_BUYSTOP:
                    // A buy stop waits above the market, so it fills once the bar's high reaches
                    // the level.
                    triggered = high >= order.openPrice;
                    break;
                case OP_SELLSTOP:
                    triggered = low <= order.openPrice;
                    break;
                default:
                    break;
            }
            if (triggered) {
                order.pending = false;
                order.type = (order.type == OP_BUYLIMIT || order.type == OP_BUYSTOP) ? OP_BUY : OP_SELL;
                order.openTime = currentTime;
                // Limit/stop fill is a market fill: charge the round-trip commission now.
                if (commissionPerLot > 0 && order.commission == 0.0) {
                    order.commission = -commissionPerLot * order.lots * 2.0;
                }
                writeJournal("PENDING_FILL", order, "level touched", 0, "", LOG_BASIC);
            }
        }

        // ===== SL/TP check against [low, high] of the current bar =====
        for (Order order : new ArrayList<Order>(openOrders)) {
            if (order.pending || order.closed) {
                continue;
            }
            if (order.type == OP_BUY) {
                // SL is tested before TP, so a bar spanning both closes at the stop: a buy with SL
                // 1.0950 and TP 1.1050 on a bar with low 1.0940 and high 1.1060 exits at 1.0950.
                if (order.sl > 0 && low <= order.sl) {
                    closeOrder(order, order.sl, "SL");
                } else if (order.tp > 0 && high >= order.tp) {
                    closeOrder(order, order.tp, "TP");
                }
            } else if (order.type == OP_SELL) {
                // A sell mirrors the buy: its stop sits above, hit by the high, and its target
                // below, hit by the low; the exit is at the level itself, with no spread added.
                if (order.sl > 0 && high >= order.sl) {
                    closeOrder(order, order.sl, "SL");
                } else if (order.tp > 0 && low <= order.tp) {
                    closeOrder(order, order.tp, "TP");
                }
            }
        }
    }

    /** Close every open market order at the current bid/ask and drop the pending ones. */
    public void closeAllOrders() {
        // Iterates over a copy because both branches remove from openOrders; pendings are dropped
        // without a journal row and do not go to closedOrders.
        for (Order order : new ArrayList<Order>(openOrders)) {
            if (order.pending || order.closed) {
                openOrders.remove(order);
                continue;
            }
            double exitPrice = order.type == OP_BUY ? currentBid : currentAsk;
            closeOrder(order, exitPrice, "END_OF_TEST");
        }
    }

    /** Realize the P/L of {@code order} at {@code closePrice}, move it from open to closed, and stamp the close time of the current bar. */
    private void closeOrder(Order order, double closePrice, String reason) {
        order.closePrice = closePrice;
        order.closeTime = currentTime; // bar time, not wall-clock
        // For example, a buy of 0.1 lot opened at 1.1000 and closed at 1.1050, with contract size
        // 100000, rate 1 and commission -0.70, yields 50.00 - 0.70 = 49.30.
        order.profit = orderProfitAt(order, closePrice) + order.commission + order.swap;
        order.closed = true;
        // The only place in this class where balance changes after construction.
        balance += order.profit;
        openOrders.remove(order);
        // Appending here makes closedOrders ordered by close time.
        closedOrders.add(order);
        writeJournal("ORDER_CLOSE", order, reason, 0,
                "holdSec=" + Math.max(0, order.closeTime - order.openTime), LOG_BASIC);
    }

    /** Set the commission per lot and side; a filled order is charged twice this amount. */
    public void setCommissionPerLot(double perLot) {
        // Negative values are stored as 0, which turns commission off.
        this.commissionPerLot = perLot < 0 ? 0.0 : perLot;
    }

    /** Set the long/short swap rates per lot per night (applied by {@link #applySwaps}). */
    public void setSwapRates(double longRate, double shortRate) {
        // Stored unvalidated; applySwaps multiplies them by lots and nights.
        this.swapLong = longRate;
        this.swapShort = shortRate;
    }

    /** Rate converting quote-currency P/L into the account currency; ignored unless positive. */
    public void setQuoteToAccountRate(double rate) {
        // Zero or negative rates are ignored, so the 1.0 default or the last positive rate stays;
        // the rate scales both P/L and margin.
        if (rate > 0) this.quoteToAccountRate = rate;
    }
    private double quoteToAccountRate = 1.0;

    /** Set the stop-out margin-level threshold in percent. */
    public void setStopOutLevelPercent(double percent) {
        // Stored without limits; with 0, stop-out still fires once equity turns negative, because
        // the margin level then falls below 0.
        this.stopOutLevelPercent = percent;
    }

    public boolean isStopOutHit() {
        return stopOutHit;
    }

    public int getStopOutCount() {
        return stopOutCount;
    }

    /** Margin locked by the open market positions. */
    public double getUsedMargin() {
        return usedMargin();
    }

    /** Equity that remains free for new exposure/margin. */
    public double getFreeMargin() {
        return getEquity() - usedMargin();
    }

    /** Broker margin level in percent. No used margin means an effectively unlimited level. */
    public double getMarginLevelPercent() {
        double margin = usedMargin();
        if (margin <= 0) {
            // MAX_VALUE keeps the comparison in applyStopOut from firing when nothing is margined;
            // otherwise, e.g. equity 500 on margin 1100 gives 45.45.
            return Double.MAX_VALUE;
        }
        return getEquity() / margin * 100.0;
    }

    /**
     * Charge {@code nights} of swap on every open market position.
     * A long pays {@code swapLong*lots} per night, a short {@code swapShort*lots};
     * the charge floats until the position closes.
     */
    public void applySwaps(int nights) {
        // For example, swapLong -2.5 on a 0.3-lot buy over 3 nights adds -2.25 to that order's
        // swap.
        if (nights <= 0) {
            return;
        }
        double total = 0.0;
        int n = 0;
        for (Order order : openOrders) {
            if (order.pending || order.closed) {
                continue;
            }
            double rate = order.type == OP_BUY ? swapLong : swapShort;
            double charge = rate * order.lots * nights;
            order.swap += charge;
            total += charge;
            n++;
        }
        // A row is written only when at least one position was charged and the total is non-zero.
        if (n > 0 && total != 0.0) {
            writeJournal("SWAP", null, null, 0,
                    "nights=" + nights + " orders=" + n + " total=" + formatNumber(total, 2),
                    LOG_BASIC);
        }
    }

    /**
     * Stop-out: while margin is used and the margin level is below the stop-out
     * level, close the open position with the lowest floating profit (at most 200
     * closes per call).
     */
    public boolean applyStopOut() {
        // The loop re-checks the margin level after each close, since closing changes both balance
        // and used margin; with positions floating at -300 and -50, the -300 one goes first and
        // the -50 one stays if the level recovers.
        boolean any = false;
        int safety = 0;
        while (usedMargin() > 0.0 && getMarginLevelPercent() < stopOutLevelPercent) {
            // The counter caps the loop at 200 closes per call.
            if (openOrders.isEmpty() || safety++ >= 200) {
                break;
            }
            Order worst = null;
            double worstProfit = Double.MAX_VALUE;
            // The worst position is ranked by floating profit with commission and swap included;
            // pendings are never candidates.
            for (Order order : openOrders) {
                if (order.pending || order.closed) {
                    continue;
                }
                double floating = floatingProfitOf(order);
                if (floating < worstProfit) {
                    worstProfit = floating;
                    worst = order;
                }
            }
            // Reached only when every remaining order is pending.
            if (worst == null) {
                break;
            }
            double exit = worst.type == OP_BUY ? currentBid : currentAsk;
            closeOrder(worst, exit, "STOP_OUT");
            // Each stop-out produces two rows: ORDER_CLOSE from closeOrder at BASIC, and this
            // STOP_OUT row, which is written at every level.
            writeJournal("STOP_OUT", worst,
                    "margin level below " + stopOutLevelPercent + "%", 0, "", LOG_NONE);
            stopOutCount++;
            stopOutHit = true;
            any = true;
        }
        return any;
    }

    /** Closed orders, in close order. */
    public List<Order> getClosedOrders() {
        // Returns the internal list itself, so changes made by a caller change the broker's
        // history.
        return closedOrders;
    }

    /** Currently-open orders (market and working pendings) at the moment of call. */
    public List<Order> getOpenOrders() {
        // Also the internal list, which includes pending orders.
        return openOrders;
    }

    public double getInitialDeposit() {
        return initialDeposit;
    }

    public double getBalance() {
        return balance;
    }

    public double getEquity() {
        return balance + floatingProfit();
    }

    /** P/L of {@code order} marked at {@code price}, in the account currency. */
    private double orderProfitAt(Order order, double price) {
        // For example, a sell of 0.5 lot opened at 1.2000 and marked at 1.1980 gives 0.0020 × 0.5
        // × 100000 = 100 in the quote currency, and then times quoteToAccountRate; pending types
        // return 0.
        double raw;
        if (order.type == OP_BUY) {
            raw = (price - order.openPrice) * order.lots * contractSize;
        } else if (order.type == OP_SELL) {
            raw = (order.openPrice - price) * order.lots * contractSize;
        } else {
            return 0.0;
        }
        return raw * quoteToAccountRate;
    }

    private double floatingProfitOf(Order order) {
        // Pending and closed orders contribute nothing to floating profit.
        if (order.pending || order.closed) {
            return 0.0;
        }
        double exit = order.type == OP_BUY ? currentBid : currentAsk;
        // A BUY closes (sells) at the bid; a SELL closes (buys) at the ask.
        return orderProfitAt(order, exit) + order.commission + order.swap;
    }

    /** Sum of floating P/L across every open market order at the current bid/ask. */
    private double floatingProfit() {
        double sum = 0.0;
        // Pending entries add 0 through floatingProfitOf, so only market positions move the sum.
        for (Order order : openOrders) {
            sum += floatingProfitOf(order);
        }
        return sum;
    }

    /** Margin locked by every open market order at the account leverage. */
    private double usedMargin() {
        double margin = 0.0;
        for (Order order : openOrders) {
            if (order.pending || order.closed) {
                continue;
            }
            // Margin uses the open price, not the live quote, so it stays fixed for a position's
            // life: 1 lot at 1.1000 with contract size 100000 and leverage 100 locks 1100.
            margin += order.lots * contractSize * order.openPrice / leverage * quoteToAccountRate;
        }
        return margin;
    }

    @Override
    public double getAsk() {
        return currentAsk;
    }

    @Override
    public double getBid() {
        return currentBid;
    }

    @Override
    public double getAsk(String symbol) {
        // The symbol argument is ignored; every symbol gets this broker's quotes, and likewise for
        // the point and digits overloads.
        return currentAsk;
    }

    @Override
    public double getBid(String symbol) {
        return currentBid;
    }

    @Override
    public double getPoint() {
        return point;
    }

    @Override
    public int getDigits() {
        return digits;
    }

    @Override
    public double getPoint(String symbol) {
        return point;
    }

    @Override
    public int getDigits(String symbol) {
        return digits;
    }

    @Override
    public int getPeriod() {
        return period;
    }

    @Override
    public int getBars() {
        // At least 1, even before setBarsCount has been given a positive count.
        return barsCount > 0 ? barsCount : 1;
    }

    @Override
    public double getAccountBalance() {
        return balance;
    }

    @Override
    public double getAccountEquity() {
        // The same figure as getEquity.
        return balance + floatingProfit();
    }

    @Override
    public double getAccountProfit() {
        return floatingProfit();
    }

    @Override
    public double getAccountMargin() {
        return usedMargin();
    }

    @Override
    public double getAccountFreeMargin() {
        return getAccountEquity() - usedMargin();
    }

    @Override
    public int getAccountLeverage() {
        return leverage;
    }

    @Override
    public String getAccountCurrency() {
        return currency;
    }

    @Override
    public long getAccountNumber() {
        // A fixed account number.
        return 999999L;
    }

    @Override
    public long orderSend(String sym, int cmd, double lots, double price, int slippage, double sl, double tp, String comment) {
        // Delegates with magic number 0.
        return orderSend(sym, cmd, lots, price, slippage, sl, tp, comment, 0);
    }

    @Override
    public long orderSend(String sym, int cmd, double lots, double price, int slippage, double sl, double tp,
                     String comment, int magic) {
        // A volume check made before a ticket is assigned, so a rejected volume uses up no ticket
        // number.
        if (lots <= 0) {
            lastError = 131;
            writeJournal("ORDER_SEND_FAIL", null, "invalid volume", 131,
                    "cmd=" + orderTypeName(cmd) + " lots=" + formatNumber(lots, 2), LOG_NONE);
            return -1;
        }
        Order order = new Order();
        order.ticket = ++ticketCounter;
        // A null or empty symbol becomes the broker's symbol; any other symbol is stored but
        // priced with this broker's quotes.
        order.symbol = sym != null && !sym.isEmpty() ? sym : symbol;
        order.lots = lots;
        order.sl = sl;
        order.tp = tp;
        order.comment = comment != null ? comment : "";
        order.magic = magic;
        order.openTime = currentTime;

        if (cmd == OP_BUY) {
            order.type = OP_BUY;
            order.pending = false;
            // Market orders open at the live quote: buys at the ask, sells at the bid; the
            // requested price and slippage appear only in the journal detail.
            order.openPrice = currentAsk;
        } else if (cmd == OP_SELL) {
            order.type = OP_SELL;
            order.pending = false;
            order.openPrice = currentBid;
        } else if (cmd == OP_BUYLIMIT || cmd == OP_SELLLIMIT || cmd == OP_BUYSTOP || cmd == OP_SELLSTOP) {
            order.type = cmd;
            order.pending = true;
            // The level is stored without checking which side of the market it is on, so a level
            // the market has already passed fills at the next checkTriggers.
            order.openPrice = price;
        } else {
            // This rejection comes after the ticket counter was advanced, so that ticket number is
            // skipped.
            lastError = 3;
            writeJournal("ORDER_SEND_FAIL", null, "invalid trade parameters", 3,
                    "cmd=" + cmd + " lots=" + formatNumber(lots, 2), LOG_NONE);
            return -1;
        }
        // Market orders fill immediately at the live quote and carry the round-trip
        // commission; pending orders are charged only when they fill.
        if (commissionPerLot > 0 && !order.pending) {
            order.commission = -commissionPerLot * order.lots * 2.0;
        }
        // lastError is cleared only after the order has been accepted.
        openOrders.add(order);
        lastError = 0;
        writeJournal(order.pending ? "PENDING_PLACED" : "ORDER_SEND_OK", order,
                null, 0, "reqPrice=" + formatNumber(price, digits)
                        + " slippage=" + slippage + " comment=" + escapeCsv(order.comment),
                LOG_BASIC);
        return order.ticket;
    }

    @Override
    public long orderSendAsync(String sym, int cmd, double lots, double price, int slippage, double sl, double tp,
               String comment, int magic) {
        // Runs the same immediate path as orderSend, so the ticket is returned at once.
        return orderSend(sym, cmd, lots, price, slippage, sl, tp, comment, magic);
    }

    @Override
    public boolean orderClose(long ticket, double lots, double price, int slippage) {
        Order order = findOpenOrder(ticket);
        // Pending orders cannot be closed here; the lots, price and slippage arguments are
        // ignored, and the whole position closes at the current bid or ask.
        if (order == null || order.pending) {
            lastError = 4108;
            writeJournal("ORDER_CLOSE_FAIL", null,
                    order == null ? "ticket not open" : "ticket is still pending",
                    4108, "ticket=" + ticket, LOG_NONE);
            return false;
        }
        double exitPrice = order.type == OP_BUY ? currentBid : currentAsk;
        closeOrder(order, exitPrice, "ROBOT");
        lastError = 0;
        return true;
    }

    @Override
    public boolean orderModify(long ticket, double price, double sl, double tp) {
        Order order = findOpenOrder(ticket);
        if (order == null) {
            lastError = 4108;
            writeJournal("ORDER_MODIFY_FAIL", null, "ticket not open", 4108,
                    "ticket=" + ticket, LOG_NONE);
            return false;
        }
        // SL and TP are always replaced, so passing 0 clears them; the price changes only for a
        // pending order and only when it is positive.
        order.sl = sl;
        order.tp = tp;
        if (order.pending && price > 0) {
            order.openPrice = price;
        }
        lastError = 0;
        writeJournal("ORDER_MODIFY", order, null, 0,
                "newSL=" + formatNumber(sl, digits) + " newTP=" + formatNumber(tp, digits), LOG_BASIC);
        return true;
    }

    @Override
    public boolean orderDelete(long ticket) {
        Order order = findOpenOrder(ticket);
        // Only pending orders can be deleted; a deleted order is removed without entering
        // closedOrders.
        if (order == null || !order.pending) {
            lastError = 4108;
            writeJournal("ORDER_DELETE_FAIL", null,
                    order == null ? "ticket not found" : "ticket is not pending", 4108,
                    "ticket=" + ticket, LOG_NONE);
            return false;
        }
        openOrders.remove(order);
        lastError = 0;
        writeJournal("PENDING_DELETED", order, null, 0, "", LOG_BASIC);
        return true;
    }

    @Override
    public boolean orderSelect(int ticket, int mode, int pool) {
        // mode 1 selects by ticket in open then closed orders; otherwise by position in the pool.
        if (mode == MODE_DEFAULT) {
            // Searches open orders before closed ones; a failed search clears selectedOrder,
            // whereas the index branch below keeps the previous selection on failure.
            Order o = findOpenOrder(ticket);
            if (o == null) {
                o = findClosedOrder(ticket);
            }
            selectedOrder = o;
            return o != null;
        }
        // The ticket argument is used as an index into the chosen pool: pool 1 means closedOrders,
        // and any other value means openOrders.
        int index = ticket;
        List<Order> list = pool == MODE_DEFAULT ? closedOrders : openOrders;
        if (index >= 0 && index < list.size()) {
            selectedOrder = list.get(index);
            return true;
        }
        return false;
    }

    @Override
    public int ordersTotal() {
        // Counts pending orders as well as market positions.
        return openOrders.size();
    }

    @Override
    public int ordersHistoryTotal() {
        return closedOrders.size();
    }

    private Order findOpenOrder(long ticket) {
        // A linear scan over open orders, returning the first ticket match.
        for (Order order : openOrders) {
            if (order.ticket == ticket) {
                return order;
            }
        }
        return null;
    }

    private Order findClosedOrder(long ticket) {
        for (Order order : closedOrders) {
            if (order.ticket == ticket) {
                return order;
            }
        }
        return null;
    }

    @Override
    public long orderTicket() {
        // With nothing selected, every accessor returns a neutral default: 0, an empty string, or,
        // for orderType, OP_BUY.
        if (selectedOrder != null) {
            return selectedOrder.ticket;
        } else {
            return 0;
        }
    }

    @Override
    public String orderSymbol() {
        if (selectedOrder != null) {
            return selectedOrder.symbol;
        } else {
            return "";
        }
    }

    @Override
    public int orderType() {
        if (selectedOrder != null) {
            return selectedOrder.type;
        } else {
            return OP_BUY;
        }
    }

    @Override
    public double orderLots() {
        if (selectedOrder != null) {
            return selectedOrder.lots;
        } else {
            return 0;
        }
    }

    @Override
    public double orderOpenPrice() {
        if (selectedOrder != null) {
            return selectedOrder.openPrice;
        } else {
            return 0;
        }
    }

    @Override
    public double orderClosePrice() {
        if (selectedOrder != null) {
            return selectedOrder.closePrice;
        } else {
            return 0;
        }
    }

    @Override
    public double orderStopLoss() {
        if (selectedOrder != null) {
            return selectedOrder.sl;
        } else {
            return 0;
        }
    }

    @Override
    public double orderTakeProfit() {
        if (selectedOrder != null) {
            return selectedOrder.tp;
        } else {
            return 0;
        }
    }

    @Override
    public long orderOpenTime() {
        if (selectedOrder != null) {
            return selectedOrder.openTime;
        } else {
            return 0;
        }
    }

    @Override
    public long orderCloseTime() {
        if (selectedOrder != null) {
            return selectedOrder.closeTime;
        } else {
            return 0;
        }
    }

    @Override
    public String orderComment() {
        if (selectedOrder != null) {
            return selectedOrder.comment;
        } else {
            return "";
        }
    }

    @Override
    public int orderMagicNumber() {
        if (selectedOrder != null) {
            return selectedOrder.magic;
        } else {
            return 0;
        }
    }

    @Override
    public double orderCommission() {
        if (selectedOrder != null) {
            return selectedOrder.commission;
        } else {
            return 0;
        }
    }

    @Override
    public double orderSwap() {
        if (selectedOrder != null) {
            return selectedOrder.swap;
        } else {
            return 0;
        }
    }

    @Override
    public double orderProfit() {
        if (selectedOrder == null) {
            return 0.0;
        }
        // Realized profit for a closed order, current floating profit for an open position, and 0
        // for a pending one.
        return selectedOrder.closed ? selectedOrder.profit : floatingProfitOf(selectedOrder);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public void resetLastError() {
        lastError = 0;
    }

    @Override
    public void print(String message) {
        // Printed to the console whether or not the journal is open; the journal row needs DETAIL.
        System.out.println("[BT] " + message);
        writeJournal("ROBOT_PRINT", null, null, 0, message, LOG_DETAIL);
    }

    @Override
    public void alert(String message) {
        System.out.println("[BT ALERT] " + message);
        // Alerts are journaled at every level.
        writeJournal("ROBOT_ALERT", null, null, 0, message, LOG_NONE);
    }

    @Override
    public void comment(String text) {
        if (text == null) text = "";
        // Only changed text is journaled, so a robot that sets the same comment on every bar adds
        // one row.
        if (text.equals(lastComment)) {
            return;
        }
        lastComment = text;
        // Line breaks are flattened for the single-line row: "A\r\nB" becomes "A  | B".
        String compact = text.replace("\r", " ").replace("\n", " | ");
        writeJournal("ROBOT_COMMENT", null, null, 0, compact, LOG_DETAIL);
    }
    /**
     * Starts as null, so the first call, even with empty text, counts as a change and is
     * journaled.
     */
    private String lastComment = null;
}
