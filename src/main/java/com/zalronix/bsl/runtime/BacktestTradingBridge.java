/*
 * Simulates a broker for Strategy Tester runs. The tester loop feeds each tick through setPrice,
 * then calls processBar to fill pending orders and to close positions on stop-loss or take-profit,
 * with accrueSwap and enforceStopOut applying rollover and forced liquidation. Robot calls arrive
 * through the BSLTradingBridge overrides, which create, modify, close and select BTOrder records
 * held in an open list and a closed list. Balance changes only when a position closes; equity,
 * free margin and order profit are recomputed from the current bid/ask each time they are read.
 * Events can also be written to a CSV journal and a text journal, gated by a log level.
 */
package com.zalronix.bsl.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * This is the simulated broker used for Strategy Tester runs. It acts like a
 * small broker: it keeps open and closed tickets, applies account balance, uses
 * bid/ask when buying or selling, triggers pending orders when price touches
 * them, sets values such as {@code OrderCloseTime()} / {@code OrderClosePrice()},
 * and closes trades when stop-loss or take-profit levels are touched.
 */
public class BacktestTradingBridge extends BSLTradingBridge {

    /**
     * Order type codes as stored in BTOrder.type. processBar rewrites the four pending codes to
     * OP_BUY or OP_SELL when it fills them, so a filled order never keeps its pending code.
     */
    public static final int OP_BUY = 0;
    public static final int OP_SELL = 1;
    public static final int OP_BUYLIMIT = 2;
    public static final int OP_SELLLIMIT = 3;
    public static final int OP_BUYSTOP = 4;
    public static final int OP_SELLSTOP = 5;

    /**
     * Selection codes read by orderSelect. Only SELECT_BY_TICKET is compared, so any other
     * selectBy value selects by position, and any pool other than MODE_HISTORY selects from the
     * open list.
     */
    private static final int SELECT_BY_POS = 0;
    private static final int SELECT_BY_TICKET = 1;
    private static final int MODE_HISTORY = 1;

    // ---- simulation snapshot ------------------------------------------
    private final String symbol;
    /**
     * Fixed at construction. getDigits, getPoint and their symbol overloads return these for any
     * symbol asked about.
     */
    private final int digits;
    private final double point;
    private final int period;
    /**
     * Units per lot, used by both profit and margin. At 100000 units, 1 lot moves 1.0
     * quote-currency unit per 0.00001 of price.
     */
    private final double contractSize;

    /**
     * One ticket as the robot sees it. pending is true until processBar fills the order. closed is
     * set together with closePrice, closeTime and realizedProfit when the order moves from
     * openOrders to closedOrders. commission holds a negative amount once charged, and swap holds
     * the signed sum added by accrueSwap; both are added into profit rather than subtracted.
     */
    public static class BTOrder {
        public long ticket;
        public String symbol;
        public int type;
        public double lots;
        public double openPrice;
        public double closePrice;
        public double sl;
        public double tp;
        public long openTime;
        public long closeTime;
        public String comment = "";
        public int magic;
        public double commission;
        public double swap;
        public double realizedProfit;
        public boolean pending;
        public boolean closed;
    }

    // Realistic-execution knobs (configurable before the run; all default to a
    // frictionless model):
    //  * commissionPerLot  per lot and side; both sides are charged when the position opens.
    //  * swapLongPerLot / swapShortPerLot  rollover per lot, per night.
    //  * quoteToAccountRate  converts a quote-currency P/L into the account
    //    currency when they differ; 1.0 assumes a matching quote currency.
    private double commissionPerLot = 0.0;
    private double swapLongPerLot = 0.0;
    private double swapShortPerLot = 0.0;
    private double quoteToAccountRate = 1.0;
    /**
     * Margin level in percent below which enforceStopOut liquidates. It is compared with
     * getMarginLevelPercent.
     */
    private double stopOutLevelPercent = 50.0;
    /**
     * Latches true at the first forced close, and nothing in this class clears it. stopOutCount
     * counts each forced close.
     */
    private boolean stopOutHit = false;
    private int stopOutCount = 0;
    private final String currency;
    private final int leverage;
    /**
     * Kept unchanged for reporting, while balance starts from it and then moves with each closed
     * trade.
     */
    private final double initialDeposit;
    private double currentBid;
    private double currentAsk;
    private long currentTime;
    /**
     * Reported by getBars, which substitutes 1 when this is zero or negative.
     */
    private int barsCount;
    private double balance;

    /**
     * Pre-incremented in orderSend, so the first ticket is 1001 and tickets keep increasing within
     * one bridge.
     */
    private long ticketCounter = 1000L;
    /**
     * Error code of the last trade call. Successful sends, closes, modifies and deletes reset it
     * to 0 and failures set it; orderSelect leaves it untouched.
     */
    private int btLastError = 0;

    /**
     * openOrders holds both unfilled pending orders and filled positions, so code that wants
     * positions filters on pending and closed. closedOrders only grows, in the order trades
     * closed.
     */
    private final List<BTOrder> openOrders = new ArrayList<>();
    private final List<BTOrder> closedOrders = new ArrayList<>();
    /**
     * Live reference read by every order* accessor. Because it is the order object itself, values
     * such as orderProfit keep following later ticks until the next select.
     */
    private BTOrder selectedOrder = null;

    // ---- per-bar journal ---------------------------------------------
    // Every tester event (order activity, swaps, stop-outs, robot output)
    // lands in one CSV row and one human-readable log line, so a whole tester
    // run can be reconstructed bar by bar without re-running it. Level-gated:
    //   0 = errors only  1 = trades  2 = + robot output  3 = every bar/tick.
    public static final int LOG_ERRORS = 0;
    public static final int LOG_TRADES = 1;
    public static final int LOG_ROBOT = 2;
    public static final int LOG_EVERYBAR = 3;

    /**
     * Default level 2 records trades and robot output but not per-bar rows.
     */
    private int logLevel = LOG_ROBOT;
    private boolean journalOn = false;
    /**
     * Restarts at 0 for each startJournal call. It advances only for rows that pass the level
     * gate, so numbers stay consecutive in the file.
     */
    private long journalSeq = 0;
    /**
     * -1 marks rows written before the tester loop first calls setBarContext.
     */
    private int barIndex = -1;
    /**
     * Rows written since the last periodic flush in writeEvent.
     */
    private int pendingFlush = 0;
    private BufferedWriter csvOut;
    private BufferedWriter logOut;
    private File csvFile;
    private File logFile;
    private Consumer<String> journalSink;

    /**
     * The column order must match the append sequence in writeEvent. When a row carries no order,
     * writeEvent fills the ten columns from ticket to swap with a run of ten commas.
     */
    private static final String CSV_HEADER =
            "seq,barIndex,barTime,event,bid,ask,spreadPts,balance,equity,margin,freeMargin,marginLevelPct,"
            + "openCount,floatingPL,ticket,type,lots,price,sl,tp,magic,profit,commission,swap,reason,err,detail";

    /**
     * Normalizes missing inputs. Negative digits become 0, and a non-positive point is derived
     * from digits (digits 5 gives 0.00001). A non-positive contract size becomes 100000, a null or
     * empty currency becomes USD, and a non-positive leverage becomes 100. initialDeposit is taken
     * as given and seeds the balance.
     */
    public BacktestTradingBridge(String symbol, int digits, double point, int period,
            double contractSize, String currency, int leverage, double initialDeposit) {
        super(true);
        this.symbol = symbol != null ? symbol : "";
        this.digits = Math.max(0, digits);
        this.point = point > 0 ? point : Math.pow(10, -this.digits);
        this.period = period;
        this.contractSize = contractSize > 0 ? contractSize : 100_000.0;
        this.currency = currency != null && !currency.isEmpty() ? currency : "USD";
        this.leverage = leverage > 0 ? leverage : 100;
        this.initialDeposit = initialDeposit;
        this.balance = initialDeposit;
        setCurrentSymbol(this.symbol);
    }

    // ---- journal -------------------------------------------------------

    /** Controls how chatty the per-bar journal is: 0 errors, 1 trades, 2 robot output, 3 every bar/tick. */
    public void setLogLevel(int level) {
        // Out-of-range levels are clamped rather than rejected, so setLogLevel(7) stores 3 and
        // setLogLevel(-1) stores 0.
        if (level < LOG_ERRORS) {
            level = LOG_ERRORS;
        }
        if (level > LOG_EVERYBAR) {
            level = LOG_EVERYBAR;
        }
        this.logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /** Optional live sink: every formatted journal line is also handed to this callback. */
    public void setJournalSink(Consumer<String> sink) {
        this.journalSink = sink;
    }

    public File getJournalCsvFile() {
        return csvFile;
    }

    public File getJournalLogFile() {
        return logFile;
    }

    public boolean isJournalOn() {
        return journalOn;
    }

    /** Opens a {@code bt_<tag>_<timestamp>.csv} + {@code .log} pair in {@code dir} and starts journaling. */
    public void startJournal(File dir, String tag) {
        // Closing first releases the writers of any earlier journal, so calling this twice leaves
        // only one file pair open.
        closeJournal();
        try {
            // A null dir is passed to File as a null parent, which resolves the file names against
            // the working directory.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Characters other than letters, digits, dot, underscore and hyphen become
            // underscores; for example, tag "EA v2/test" gives "EA_v2_test".
            String safeTag = (tag == null ? "run" : tag).replaceAll("[^A-Za-z0-9._-]", "_");
            // The file stamp uses the machine's local clock, not the simulated tick time.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            String base = "bt_" + safeTag + "_" + stamp;
            csvFile = new File(dir, base + ".csv");
            logFile = new File(dir, base + ".log");
            csvOut = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(csvFile), StandardCharsets.UTF_8), 64 * 1024);
            logOut = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(logFile), StandardCharsets.UTF_8), 64 * 1024);
            csvOut.write(CSV_HEADER);
            csvOut.newLine();
            // Set only after both files are open and the header is written. On failure the catch
            // turns the journal off and closes whatever writer was already opened.
            journalOn = true;
            journalSeq = 0;
        } catch (Exception e) {
            journalOn = false;
            closeJournal();
            System.err.println("Backtest journal could not be opened: " + e);
        }
    }

    public void closeJournal() {
        // Switched off first, so any writeEvent that follows returns early instead of touching
        // closed writers.
        journalOn = false;
        try {
            if (csvOut != null) {
                csvOut.flush();
                csvOut.close();
            }
        } catch (Exception ignored) {
        }
        try {
            if (logOut != null) {
                logOut.flush();
                logOut.close();
            }
        } catch (Exception ignored) {
        }
        // Nulling the writers lets a later closeJournal or startJournal find nothing left to
        // close.
        csvOut = null;
        logOut = null;
    }

    /** Sets the bar the tick loop is currently executing; stamps every journal row that follows. */
    public void setBarContext(int barIndex) {
        this.barIndex = barIndex;
    }

    /** Free-form journal line, gated to level 1. */
    public void journal(String event, String detail) {
        // Appears from log level 1 upward. journalAlways uses the lowest gate, so its rows appear
        // at every level.
        writeEvent(event, null, null, 0, detail, LOG_TRADES);
    }

    /** Journal line recorded at every log level. */
    public void journalAlways(String event, String detail) {
        writeEvent(event, null, null, 0, detail, LOG_ERRORS);
    }

    private String barTimeText() {
        // A zero or negative time, as before the first setPrice, gives a blank cell. Otherwise
        // epoch seconds are formatted in UTC; for example, 86400 gives "1970-01-02 00:00".
        if (currentTime <= 0) {
            return "";
        }
        return LocalDateTime.ofEpochSecond(currentTime, 0, ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static String num(double value, int decimals) {
        // NaN and infinities become empty cells. This is how the margin level shows blank when no
        // margin is in use.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        // Locale.US keeps the dot as the decimal separator, so commas never appear inside numbers;
        // for example, num(1.234567, 5) gives "1.23457".
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    private static String csv(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Line breaks are flattened so each event stays on one row. Text holding a comma or quote
        // is wrapped in quotes with the inner quotes doubled: a"b,c becomes "a""b,c".
        String t = text.replace("\r", " ").replace("\n", " ");
        if (t.indexOf(',') >= 0 || t.indexOf('"') >= 0) {
            t = "\"" + t.replace("\"", "\"\"") + "\"";
        }
        return t;
    }

    private static String typeName(int type) {
        switch (type) {
            case OP_BUY:
                return "BUY";
            case OP_SELL:
                return "SELL";
            case OP_BUYLIMIT:
                return "BUYLIMIT";
            case OP_SELLLIMIT:
                return "SELLLIMIT";
            case OP_BUYSTOP:
                return "BUYSTOP";
            case OP_SELLSTOP:
                return "SELLSTOP";
            default:
                // Codes outside the six known types are written as their number.
                return String.valueOf(type);
        }
    }

    private void writeEvent(String event, BTOrder order, String reason, int err, String detail,
            int minLevel) {
        // Both gates return before journalSeq is incremented, so skipped events consume no
        // sequence number.
        if (!journalOn) {
            return;
        }
        if (logLevel < minLevel) {
            return;
        }
        try {
            journalSeq++;
            double equity = getEquity();
            double margin = usedMargin();
            // With no margin in use the level is NaN, which num writes as an empty cell.
            double marginLevel = margin > 0 ? equity / margin * 100.0 : Double.NaN;
            // Spread is measured in points; for example, ask 1.10012, bid 1.10000 and point
            // 0.00001 give 12.0.
            double spreadPoints = point > 0 ? (currentAsk - currentBid) / point : 0.0;
            // Counts filled positions only; unfilled pending orders in openOrders are skipped.
            int openCount = 0;
            for (BTOrder o : openOrders) {
                if (!o.pending && !o.closed) {
                    openCount++;
                }
            }

            StringBuilder row = new StringBuilder(220);
            row.append(journalSeq).append(',').append(barIndex).append(',')
                    .append(barTimeText()).append(',').append(event).append(',')
                    .append(num(currentBid, digits)).append(',').append(num(currentAsk, digits)).append(',')
                    .append(num(spreadPoints, 1)).append(',')
                    .append(num(balance, 2)).append(',').append(num(equity, 2)).append(',')
                    .append(num(margin, 2)).append(',').append(num(equity - margin, 2)).append(',')
                    .append(num(marginLevel, 1)).append(',')
                    .append(openCount).append(',').append(num(floatingProfit(), 2)).append(',');
            if (order != null) {
                row.append(order.ticket).append(',').append(typeName(order.type)).append(',')
                        .append(num(order.lots, 2)).append(',')
                        .append(num(order.closed ? order.closePrice : order.openPrice, digits)).append(',')
                        .append(num(order.sl, digits)).append(',').append(num(order.tp, digits)).append(',')
                        .append(order.magic).append(',')
                        .append(num(order.closed ? order.realizedProfit : floatingProfit(order), 2)).append(',')
                        .append(num(order.commission, 2)).append(',').append(num(order.swap, 2)).append(',');
            } else {
                row.append(",,,,,,,,,,");
            }
            // An error code of 0 is written as an empty cell.
            row.append(csv(reason)).append(',').append(err != 0 ? String.valueOf(err) : "")
                    .append(',').append(csv(detail));
            csvOut.write(row.toString());
            csvOut.newLine();

            StringBuilder line = new StringBuilder(160);
            line.append('[').append(barTimeText()).append("] ").append('#').append(barIndex)
                    .append(' ').append(event);
            if (order != null) {
                line.append(" ticket=").append(order.ticket).append(' ').append(typeName(order.type))
                        .append(" lots=").append(num(order.lots, 2))
                        .append(" price=").append(num(order.closed ? order.closePrice : order.openPrice, digits));
                if (order.magic != 0) {
                    line.append(" magic=").append(order.magic);
                }
                if (order.closed) {
                    line.append(" profit=").append(num(order.realizedProfit, 2));
                }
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
            line.append("  | bal=").append(num(balance, 2)).append(" eq=").append(num(equity, 2))
                    .append(" float=").append(num(floatingProfit(), 2)).append(" open=").append(openCount);
            String text = line.toString();
            logOut.write(text);
            logOut.newLine();

            // Output is flushed every 2000 rows. Rows written since the last flush may sit in the
            // 64 KB buffers until the next periodic flush or closeJournal.
            if (++pendingFlush >= 2000) {
                pendingFlush = 0;
                csvOut.flush();
                logOut.flush();
            }

            // The field is read once into a local. The sink receives the text log line, not the
            // CSV row, and its exceptions are swallowed so a faulty sink cannot stop the journal.
            Consumer<String> sink = journalSink;
            if (sink != null) {
                try {
                    sink.accept(text);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            // Never let the journal kill a long run: disable it and keep going.
            journalOn = false;
            // The writers are left as they are. Since journalOn is false, later events return
            // before touching them.
            System.err.println("Backtest journal stopped after an error: " + e);
        }
    }

    // ---- simulation driver ---------------------------------------------
    public void setPrice(double bid, double ask, long timeSec) {
        // Must run before processBar and before the robot's calls for the tick. Fills, market
        // closes, and every profit, equity and margin figure read these values, and timeSec (epoch
        // seconds) stamps open and close times.
        this.currentBid = bid;
        this.currentAsk = ask;
        this.currentTime = timeSec;
    }

    public void setBarsCount(int bars) {
        this.barsCount = bars;
    }

    /**
     * Runs two passes in a fixed order over the bar's high and low. First it fills pending orders
     * whose trigger lies within the range. Then it checks stop-loss and take-profit on every
     * filled position, including those filled in the first pass. SL and TP exits book the exact
     * level, not the current bid/ask.
     */
    public void processBar(double high, double low) {
        // Activate pending orders if price reached their trigger.
        for (BTOrder o : openOrders) {
            if (!o.pending) {
                continue;
            }
            boolean trig = false;
            switch (o.type) {
                case OP_BUYLIMIT:
                    // Limits trigger when price comes back to the level and stops when price runs
                    // through it. For example, a buy limit at 1.09500 fills on a bar whose low is
                    // 1.09480.
                    trig = low <= o.openPrice;
                    break; // price dips down to buy
                case OP_SELLLIMIT:
                    trig = high >= o.openPrice;
                    break;
                case OP_BUYSTOP:
                    trig = high >= o.openPrice;
                    break;
                case OP_SELLSTOP:
                    trig = low <= o.openPrice;
                    break;
                default:
                    break;
            }
            if (trig) {
                o.pending = false;
                // Only the type changes; openPrice stays at the trigger level rather than the
                // current ask.
                o.type = (o.type == OP_BUYLIMIT || o.type == OP_BUYSTOP) ? OP_BUY : OP_SELL;
                o.openTime = currentTime;
                // The zero check avoids charging twice. For example, 3.5 per lot and side on 0.5
                // lots gives -3.5 (3.5 × 0.5 × 2).
                if (commissionPerLot > 0 && o.commission == 0.0) {
                    o.commission = -commissionPerLot * o.lots * 2; // round-turn, charged up front
                }
                writeEvent("PENDING_FILL", o, "level touched", 0, "", LOG_TRADES);
            }
        }
        // Check SL / TP on open positions (assume SL hit before TP when both crossed)
        List<BTOrder> snapshot = new ArrayList<>(openOrders);
        for (BTOrder o : snapshot) {
            if (o.pending || o.closed) {
                continue;
            }
            if (o.type == OP_BUY) {
                // A level of 0 means no stop. SL is tested first, so a bar whose range covers both
                // SL and TP is booked as the loss.
                if (o.sl > 0 && low <= o.sl) {
                    closeOrderAt(o, o.sl, "SL");
                } else if (o.tp > 0 && high >= o.tp) {
                    closeOrderAt(o, o.tp, "TP");
                }
            } else if (o.type == OP_SELL) {
                if (o.sl > 0 && high >= o.sl) {
                    closeOrderAt(o, o.sl, "SL");
                } else if (o.tp > 0 && low <= o.tp) {
                    closeOrderAt(o, o.tp, "TP");
                }
            }
        }
    }

    /** Closes every still-open position at the current bid/ask; call at test end. */
    public void closeAllOpen() {
        // The copy protects iteration from the removals below. Unfilled pending orders are dropped
        // without a journal row and never reach closedOrders.
        for (BTOrder o : new ArrayList<>(openOrders)) {
            if (!o.pending && !o.closed) {
                // Buys exit at bid and sells at ask, mirroring how they were opened.
                closeOrderAt(o, o.type == OP_BUY ? currentBid : currentAsk, "END_OF_TEST");
            } else {
                openOrders.remove(o); // drop unfilled pending orders
            }
        }
    }

    private void closeOrderAt(BTOrder o, double price, String reason) {
        o.closePrice = price;
        o.closeTime = currentTime;
        // Commission and swap are folded into realized profit. For example, a buy of 0.1 lots
        // opened at 1.10000 and stopped at 1.09800 gives -20.0 raw, and with commission -0.7 and
        // swap -0.3 books -21.0 to the balance.
        o.realizedProfit = rawProfit(o, price) + o.commission + o.swap;
        o.closed = true;
        balance += o.realizedProfit;
        openOrders.remove(o);
        closedOrders.add(o);
        // holdSec is clamped at 0 in case closeTime is earlier than openTime.
        writeEvent("ORDER_CLOSE", o, reason, 0,
                "holdSec=" + Math.max(0, o.closeTime - o.openTime), LOG_TRADES);
    }

    /** Commission per lot and side; both sides are charged when a position opens. */
    public void setCommissionPerLot(double amount) {
        // Negative amounts are clamped to 0. New positions read this value, so positions already
        // charged keep their old commission.
        this.commissionPerLot = Math.max(0.0, amount);
    }

    /** Per-night swap (rollover) per lot for buys / sells. */
    public void setSwapPerLot(double longSwap, double shortSwap) {
        // Signs are kept as given. accrueSwap adds the value directly, so a cost must be passed as
        // a negative number.
        this.swapLongPerLot = longSwap;
        this.swapShortPerLot = shortSwap;
    }

    /** Conversion factor from the quote currency to the account deposit currency (1.0 = same). */
    public void setQuoteToAccountRate(double rate) {
        // Non-positive rates are ignored and the previous rate stays in force.
        if (rate > 0) {
            this.quoteToAccountRate = rate;
        }
    }

    /** Equity/margin level (as a percentage) at which positions start being stopped out. */
    public void setStopOutLevelPercent(double percent) {
        // Stored as given. A value of 0 or below means the margin level can never fall under it.
        this.stopOutLevelPercent = percent;
    }

    public boolean isStopOutHit() {
        return stopOutHit;
    }

    public int getStopOutCount() {
        return stopOutCount;
    }

    public double getUsedMargin() {
        return usedMargin();
    }

    public double getFreeMargin() {
        return getEquity() - usedMargin();
    }

    /** Equity as a percentage of margin; Double.MAX_VALUE when no margin is in use. */
    public double getMarginLevelPercent() {
        double margin = usedMargin();
        if (margin <= 0) {
            // With no margin in use the level is infinite in effect, so it never counts as below
            // any stop-out level.
            return Double.MAX_VALUE;
        }
        return getEquity() / margin * 100.0;
    }

    /**
     * Books the given number of nights of swap for every open position. Buys
     * pay {@code swapLongPerLot}, sells {@code swapShortPerLot}; the charge is
     * accumulated into the position's swap and lands on the balance at close.
     */
    public void accrueSwap(int nights) {
        // Zero or negative nights do nothing.
        if (nights <= 0) {
            return;
        }
        double total = 0.0;
        int positions = 0;
        for (BTOrder o : openOrders) {
            if (o.pending || o.closed) {
                continue;
            }
            // For example, swapLongPerLot -2.5 on a 0.2-lot buy over 3 nights adds -1.5 to its
            // swap.
            double perLot = o.type == OP_BUY ? swapLongPerLot : swapShortPerLot;
            double charge = perLot * o.lots * nights;
            o.swap += charge;
            total += charge;
            positions++;
        }
        // No row is written when there are no positions or the total charge is zero.
        if (positions > 0 && total != 0.0) {
            writeEvent("SWAP", null, null, 0,
                    "nights=" + nights + " orders=" + positions + " total=" + num(total, 2), LOG_TRADES);
        }
    }

    /**
     * Forces stop-out liquidations once equity falls below the configured margin
     * level: closes the single most-losing position repeatedly until the level
     * recovers, no positions remain or 200 closes were made. Returns true if
     * anything closed.
     */
    public boolean enforceStopOut() {
        boolean liquidated = false;
        int guard = 0;
        // Each pass recomputes margin and level after the previous close. The guard allows at most
        // 200 passes.
        while (usedMargin() > 0 && getMarginLevelPercent() < stopOutLevelPercent
                && !openOrders.isEmpty() && guard++ < 200) {
            BTOrder worst = null;
            // Picks the lowest floating profit, commission and swap included. On ties the earliest
            // order in the list wins.
            double worstFloat = Double.MAX_VALUE;
            for (BTOrder o : openOrders) {
                if (o.pending || o.closed) {
                    continue;
                }
                double fl = floatingProfit(o);
                if (fl < worstFloat) {
                    worstFloat = fl;
                    worst = o;
                }
            }
            if (worst == null) {
                break;
            }
            // closeOrderAt already writes an ORDER_CLOSE row. The STOP_OUT row follows it at the
            // error gate, so it is kept at every log level.
            closeOrderAt(worst, worst.type == OP_BUY ? currentBid : currentAsk, "STOP_OUT");
            writeEvent("STOP_OUT", worst, "margin level below " + stopOutLevelPercent + "%", 0, "", LOG_ERRORS);
            stopOutCount++;
            stopOutHit = true;
            liquidated = true;
        }
        return liquidated;
    }

    public List<BTOrder> getClosedOrders() {
        // Returns the live list, so a caller that changes it changes the simulator's state. The
        // same holds for getOpenOrders.
        return closedOrders;
    }

    public List<BTOrder> getOpenOrders() {
        return openOrders;
    }

    public double getInitialDeposit() {
        return initialDeposit;
    }

    public double getBalance() {
        return balance;
    }

    public double getEquity() {
        // Balance plus the floating profit of all filled positions. Pending orders add 0.
        return balance + floatingProfit();
    }

    private double rawProfit(BTOrder o, double closePrice) {
        // Quote-currency P/L converted to the account currency.
        double quoted;
        if (o.type == OP_BUY) {
            // For example, a buy of 0.1 lots from 1.10000 to 1.10250 gives 0.0025 × 0.1 × 100000 =
            // 25.0 in the quote currency before the rate is applied.
            quoted = (closePrice - o.openPrice) * o.lots * contractSize;
        } else if (o.type == OP_SELL) {
            quoted = (o.openPrice - closePrice) * o.lots * contractSize;
        } else {
            // Unfilled pending types carry no price exposure, so they give 0.
            return 0.0;
        }
        return quoted * quoteToAccountRate;
    }

    private double floatingProfit(BTOrder o) {
        if (o.pending || o.closed) {
            return 0.0;
        }
        // A position is valued at the price that would close it: bid for buys, ask for sells.
        double mark = (o.type == OP_BUY) ? currentBid : currentAsk;
        return rawProfit(o, mark) + o.commission + o.swap;
    }

    private double floatingProfit() {
        double sum = 0.0;
        for (BTOrder o : openOrders) {
            sum += floatingProfit(o);
        }
        return sum;
    }

    private double usedMargin() {
        double m = 0.0;
        for (BTOrder o : openOrders) {
            if (!o.pending && !o.closed) {
                // Margin uses the open price, not the current price. For example, 1 lot at 1.10000
                // with a 100000 contract and leverage 100 needs 1100.0.
                m += (o.lots * contractSize * o.openPrice) / leverage * quoteToAccountRate;
            }
        }
        return m;
    }

    // ---- BSLTradingBridge implementation -------------------------------
    @Override
    public double getAsk() {
        return currentAsk;
    }

    @Override
    public double getBid() {
        return currentBid;
    }

    @Override
    public double getAsk(String s) {
        // The symbol is ignored. Every quote refers to the one simulated instrument.
        return currentAsk;
    }

    @Override
    public double getBid(String s) {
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
    public double getPoint(String s) {
        return point;
    }

    @Override
    public int getDigits(String s) {
        return digits;
    }

    @Override
    public int getPeriod() {
        return period;
    }

    @Override
    public int getBars() {
        // Never reports fewer than 1 bar, even before setBarsCount is called.
        return barsCount > 0 ? barsCount : 1;
    }

    @Override
    public double getAccountBalance() {
        return balance;
    }

    @Override
    public double getAccountEquity() {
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
        // Fixed number reported for the simulated account.
        return 999999L;
    }

    @Override
    public long orderSend(String sym, int cmd, double volume, double price, int slippage, double sl, double tp, String comment) {
        // Delegates with magic number 0.
        return orderSend(sym, cmd, volume, price, slippage, sl, tp, comment, 0);
    }

    @Override
    public long orderSend(String sym, int cmd, double volume, double price, int slippage, double sl, double tp, String comment, int magic) {
        // This check runs before a ticket is allocated, so a bad volume uses no ticket number. An
        // unknown cmd is rejected after allocation and does use one.
        if (volume <= 0) {
            btLastError = 131;
            writeEvent("ORDER_SEND_FAIL", null, "invalid volume", btLastError,
                    "cmd=" + typeName(cmd) + " lots=" + num(volume, 2), LOG_ERRORS);
            return -1L;
        }
        BTOrder order = new BTOrder();
        order.ticket = ++ticketCounter;
        // A null or empty symbol falls back to the tester's symbol.
        order.symbol = sym != null && !sym.isEmpty() ? sym : symbol;
        order.lots = volume;
        order.sl = sl;
        order.tp = tp;
        order.comment = comment != null ? comment : "";
        order.magic = magic;
        order.openTime = currentTime;
        if (cmd == OP_BUY) {
            order.type = OP_BUY;
            order.pending = false;
            // For market orders the price argument is ignored: buys fill at the current ask and
            // sells at the current bid.
            order.openPrice = currentAsk;
        } else if (cmd == OP_SELL) {
            order.type = OP_SELL;
            order.pending = false;
            order.openPrice = currentBid;
        } else if (cmd == OP_BUYLIMIT || cmd == OP_SELLLIMIT || cmd == OP_BUYSTOP || cmd == OP_SELLSTOP) {
            order.type = cmd;
            order.pending = true;
            // The requested price becomes the trigger level that processBar compares with each
            // bar's range.
            order.openPrice = price;
        } else {
            btLastError = 3;
            writeEvent("ORDER_SEND_FAIL", null, "invalid trade parameters", btLastError,
                    "cmd=" + cmd + " lots=" + num(volume, 2), LOG_ERRORS);
            return -1L;
        }
        // Market fills are charged round-turn commission up front;
        // pending orders are charged when they trigger in processBar().
        if (commissionPerLot > 0 && !order.pending) {
            order.commission = -commissionPerLot * order.lots * 2;
        }
        openOrders.add(order);
        btLastError = 0;
        // reqPrice records what the robot asked for; for market orders it can differ from the fill
        // in the price column.
        writeEvent(order.pending ? "PENDING_PLACED" : "ORDER_SEND_OK", order, null, 0,
                "reqPrice=" + num(price, digits) + " slippage=" + slippage
                        + " comment=" + csv(order.comment), LOG_TRADES);
        return order.ticket;
    }

    @Override
    public long orderSendAsync(String sym, int cmd, double volume, double price, int slippage, double sl, double tp, String comment, int magic) {
        // Fills immediately, exactly like orderSend.
        return orderSend(sym, cmd, volume, price, slippage, sl, tp, comment, magic);
    }

    @Override
    public boolean orderClose(long ticket, double lots, double price, int slippage) {
        // lots, price and slippage are not used. The whole position closes at the current bid for
        // buys or ask for sells.
        BTOrder o = findOpen(ticket);
        if (o == null || o.pending) {
            btLastError = 4108;
            writeEvent("ORDER_CLOSE_FAIL", null, o == null ? "ticket not open" : "ticket is still pending",
                    btLastError, "ticket=" + ticket, LOG_ERRORS);
            return false;
        }
        closeOrderAt(o, o.type == OP_BUY ? currentBid : currentAsk, "ROBOT");
        btLastError = 0;
        return true;
    }

    @Override
    public boolean orderModify(long ticket, double price, double sl, double tp) {
        // findOpen searches openOrders, so both filled positions and unfilled pending orders can
        // be modified.
        BTOrder o = findOpen(ticket);
        if (o == null) {
            btLastError = 4108;
            writeEvent("ORDER_MODIFY_FAIL", null, "ticket not open", btLastError,
                    "ticket=" + ticket, LOG_ERRORS);
            return false;
        }
        // Stop-loss and take-profit are replaced outright; passing 0 removes a level.
        o.sl = sl;
        o.tp = tp;
        // Only a pending order's trigger can move, and only when a positive price is given.
        if (o.pending && price > 0) {
            o.openPrice = price;
        }
        btLastError = 0;
        writeEvent("ORDER_MODIFY", o, null, 0,
                "newSL=" + num(sl, digits) + " newTP=" + num(tp, digits), LOG_TRADES);
        return true;
    }

    @Override
    public boolean orderDelete(long ticket) {
        BTOrder o = findOpen(ticket);
        if (o == null || !o.pending) {
            btLastError = 4108;
            writeEvent("ORDER_DELETE_FAIL", null, o == null ? "ticket not found" : "ticket is not pending",
                    btLastError, "ticket=" + ticket, LOG_ERRORS);
            return false;
        }
        // A deleted pending order leaves the book entirely and is not added to closedOrders.
        openOrders.remove(o);
        btLastError = 0;
        writeEvent("PENDING_DELETED", o, null, 0, "", LOG_TRADES);
        return true;
    }

    @Override
    public boolean orderSelect(int index, int selectBy, int pool) {
        // By ticket, the open list is searched first and then history; pool is ignored and the int
        // index is used as the ticket number.
        if (selectBy == SELECT_BY_TICKET) {
            BTOrder o = findOpen(index);
            if (o == null) {
                o = findClosed(index);
            }
            // A failed ticket lookup clears the selection, so the accessors return their defaults.
            selectedOrder = o;
            return o != null;
        }
        List<BTOrder> list = (pool == MODE_HISTORY) ? closedOrders : openOrders;
        // An out-of-range position leaves the earlier selection in place.
        if (index < 0 || index >= list.size()) {
            return false;
        }
        selectedOrder = list.get(index);
        return true;
    }

    @Override
    public int ordersTotal() {
        // The count includes unfilled pending orders as well as filled positions.
        return openOrders.size();
    }

    @Override
    public int ordersHistoryTotal() {
        return closedOrders.size();
    }

    private BTOrder findOpen(long ticket) {
        for (BTOrder o : openOrders) {
            if (o.ticket == ticket) {
                return o;
            }
        }
        return null;
    }

    private BTOrder findClosed(long ticket) {
        for (BTOrder o : closedOrders) {
            if (o.ticket == ticket) {
                return o;
            }
        }
        return null;
    }

    @Override
    public long orderTicket() {
        return selectedOrder != null ? selectedOrder.ticket : 0L;
    }

    @Override
    public String orderSymbol() {
        return selectedOrder != null ? selectedOrder.symbol : "";
    }

    @Override
    public int orderType() {
        // With nothing selected this returns 0, which is also the OP_BUY code.
        return selectedOrder != null ? selectedOrder.type : 0;
    }

    @Override
    public double orderLots() {
        return selectedOrder != null ? selectedOrder.lots : 0.0;
    }

    @Override
    public double orderOpenPrice() {
        return selectedOrder != null ? selectedOrder.openPrice : 0.0;
    }

    @Override
    public double orderClosePrice() {
        return selectedOrder != null ? selectedOrder.closePrice : 0.0;
    }

    @Override
    public double orderStopLoss() {
        return selectedOrder != null ? selectedOrder.sl : 0.0;
    }

    @Override
    public double orderTakeProfit() {
        return selectedOrder != null ? selectedOrder.tp : 0.0;
    }

    @Override
    public long orderOpenTime() {
        return selectedOrder != null ? selectedOrder.openTime : 0L;
    }

    @Override
    public long orderCloseTime() {
        return selectedOrder != null ? selectedOrder.closeTime : 0L;
    }

    @Override
    public String orderComment() {
        return selectedOrder != null ? selectedOrder.comment : "";
    }

    @Override
    public int orderMagicNumber() {
        return selectedOrder != null ? selectedOrder.magic : 0;
    }

    @Override
    public double orderCommission() {
        return selectedOrder != null ? selectedOrder.commission : 0.0;
    }

    @Override
    public double orderSwap() {
        return selectedOrder != null ? selectedOrder.swap : 0.0;
    }

    @Override
    public double orderProfit() {
        if (selectedOrder == null) {
            return 0.0;
        }
        // Closed orders report the booked profit. Open ones report live floating profit, which is
        // 0 for an unfilled pending order.
        return selectedOrder.closed ? selectedOrder.realizedProfit : floatingProfit(selectedOrder);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getLastError() {
        return btLastError;
    }

    @Override
    public void resetLastError() {
        btLastError = 0;
    }

    @Override
    public void print(String message) {
        System.out.println("[BT] " + message);
        // Robot output is recorded from log level 2 upward, while alerts use the error gate and
        // are kept at every level.
        writeEvent("ROBOT_PRINT", null, null, 0, message, LOG_ROBOT);
    }

    @Override
    public void alert(String message) {
        System.out.println("[BT ALERT] " + message);
        writeEvent("ROBOT_ALERT", null, null, 0, message, LOG_ERRORS);
    }

    @Override
    public void comment(String message) {
        // A null message is treated as empty.
        if (message == null) {
            message = "";
        }
        // Only changes are recorded. Because lastComment starts null, the first call is always
        // recorded, even with an empty message.
        if (message.equals(lastComment)) {
            return;
        }
        lastComment = message;
        // Only journal the comment when it changes.
        writeEvent("ROBOT_COMMENT", null, null, 0,
                message.replace("\r", " ").replace("\n", " | "), LOG_ROBOT);
    }

    /**
     * Last comment text that was journaled. comment compares each new message with it.
     */
    private String lastComment = null;
}
