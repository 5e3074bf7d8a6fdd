package com.zalronix.bsl.runtime;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.connection.TradingIntegrationManager.Quote;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.sound.JournalManager;
import com.zalronix.model.AccountDetails;
import com.zalronix.model.Trade;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;

/**
 * BSLTradingBridge - Connects the BSL trading context with the trading integration.
 *
 * Orders, closes and modifications from BSL robots go through the same integration
 * instance, with the current session's account number.
 */
public class BSLTradingBridge implements BSLEnvironment.TradingContext {

    /**
     * Eagerly initialised singleton.
     */
    private static final BSLTradingBridge INSTANCE = new BSLTradingBridge();

    public static BSLTradingBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Creates an instance without connecting it to the integration and without
     * starting the cleanup task.
     */
    protected BSLTradingBridge(boolean legacy) {
    }

    // The trading integration - same one used by manual trades
    private TradingIntegrationManager tradingManager;
    private BottomTabsAreaController bottomTabsController;

    // ==================== LIVE LOG (AppData/Roaming/BSTrader/Trading/Logs) ====================
    // Every action here is written to a per-session file so it can be traced after the fact.
    private BufferedWriter liveLogOut;
    private java.io.File liveLogFile;

    public java.io.File getLiveLogFile() { return liveLogFile; }

    private boolean liveLogFailed = false;

    private int liveLogPending = 0;

    private final Object liveLogLock = new Object();

    private static final java.time.format.DateTimeFormatter LIVE_LOG_TIME =
        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public void liveLog(String category, String message) {
        // The flag is read without the lock. Once a failure sets it, every later call returns at
        // once and the journal stays off for the rest of the process.
        if (liveLogFailed) return;
        synchronized (liveLogLock) {
            try {
                // The file is opened lazily on the first line. After closeLiveLog() the writer is
                // null again, so the next call opens a new file.
                if (liveLogOut == null) {
                    // Anchored to the user's home directory, not the working directory.
                    java.io.File dir = new java.io.File(
                        System.getProperty("user.home") + java.io.File.separator + "AppData" + java.io.File.separator
                        + "Roaming" + java.io.File.separator + "BSTrader" + java.io.File.separator + "Trading"
                        + java.io.File.separator + "Logs");
                    if (!dir.exists()) dir.mkdirs();
                    String stamp = java.time.LocalDateTime.now()
                        .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
                    // The stamp has one-second resolution. Two sessions opened in the same second
                    // share a file name, and append mode keeps both sessions' lines.
                    liveLogFile = new java.io.File(dir, "live_" + stamp + ".log");
                    liveLogOut = new BufferedWriter(new OutputStreamWriter(
                        new java.io.FileOutputStream(liveLogFile, true), StandardCharsets.UTF_8), 65536);
                    liveLogOut.write("=== LIVE SESSION STARTED "
                        + java.time.LocalDateTime.now().format(LIVE_LOG_TIME) + " ===");
                    liveLogOut.newLine();
                    System.out.println("[BSL] Live journal: " + liveLogFile.getAbsolutePath());
                }
                liveLogOut.write("[" + java.time.LocalDateTime.now().format(LIVE_LOG_TIME) + "] "
                    + category + " | " + (message == null ? "" : message));
                liveLogOut.newLine();
                // A tick loop can emit many actions per second; flush in batches instead
                // of on every line. closeLiveLog() flushes at the end.
                liveLogPending++;
                // With the 64 KB buffer, lines reach disk when the buffer fills or every 200
                // lines, whichever comes first. Up to 199 lines can sit in memory until
                // flushLiveLog() or closeLiveLog().
                if (liveLogPending >= 200) {
                    liveLogPending = 0;
                    liveLogOut.flush();
                }
            } catch (Exception e) {
                // Telemetry must never break trading. Disable after a failure so a disk
                // error does not get retried on every line.
                liveLogFailed = true;
                // close() may fail on the same disk error; the writer is still dropped.
                try { if (liveLogOut != null) liveLogOut.close(); } catch (Exception ignored) {}
                liveLogOut = null;
                System.err.println("[BSL] Live journal disabled after an error: " + e);
            }
        }
    }

    public void flushLiveLog() {
        synchronized (liveLogLock) {
            try { if (liveLogOut != null) liveLogOut.flush(); } catch (Exception ignored) {}
        }
    }

    public void closeLiveLog() {
        synchronized (liveLogLock) {
            try {
                if (liveLogOut != null) {
                    liveLogOut.write("=== LIVE SESSION ENDED "
                        + java.time.LocalDateTime.now().format(LIVE_LOG_TIME) + " ===");
                    liveLogOut.newLine();
                    liveLogOut.flush();
                    liveLogOut.close();
                }
            } catch (Exception ignored) {}
            // Nulled even when writing the end marker failed, so a later liveLog() can reopen.
            liveLogOut = null;
        }
    }
    // ================================================================================================

    // Pending order responses - maps orderId to CompletableFuture for synchronous handling
    private final Map<String, CompletableFuture<Long>> pendingOrderResponses = new ConcurrentHashMap<>();

    // ==================== CLOSE RESPONSES ====================
    // Pending close responses keyed by ticket — completed by onCloseResponse(ticket, accepted, reason).
    private final Map<String, CompletableFuture<Boolean>> pendingCloseResponses = new ConcurrentHashMap<>();
    private static final long RESPONSE_TIMEOUT_MS = 5000; // 5 seconds timeout

    private static final long CLOSE_RESPONSE_TIMEOUT_MS = 1500;

    // IN-FLIGHT TICKET SET: dedups rapid repeated close calls for the SAME ticket to ONE server send.
    // Only the first inserter actually sends the close.
    private final Set<String> closeInFlightTickets = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // PARTIAL-CLOSE TICKETS: tickets flagged for a PARTIAL close. The position stays open, so
    // onCloseResponse must NOT fire onRobotCloseConfirmed for them (see below).
    private final Set<String> partialCloseTickets = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // TTL on in-flight close markers. A marker that isn't released would block every re-close
    // attempt for that ticket. The acquire time is stamped and the 30-second cleanup evicts
    // anything older than this.
    private final ConcurrentHashMap<String, Long> closeInFlightAddedAt = new ConcurrentHashMap<>();
    private static final long CLOSE_INFLIGHT_TTL_MS = 30_000;

    /**
     * Atomically acquire the in-flight close slot for a ticket. Returns true if THIS caller
     * owns the slot (first acquirer); false if a close is already in flight. Stamps the acquire
     * time so the 30-second cleanup can evict leaked slots.
     */
    private boolean inFlightAcquire(String ticketKey) {
        // add() on a concurrent key set is atomic: of several threads adding the same ticket,
        // exactly one gets true. The stamp is written after the add, so the cleanup can briefly
        // see a slot without a stamp. It leaves such a slot alone because it iterates the stamps.
        if (closeInFlightTickets.add(ticketKey)) {
            closeInFlightAddedAt.put(ticketKey, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /** Release the in-flight close slot + its TTL stamp. */
    private void inFlightRelease(String ticketKey) {
        // Both structures must be cleared together. Dropping only the stamp would leave the ticket
        // blocked with nothing left to evict it.
        closeInFlightTickets.remove(ticketKey);
        closeInFlightAddedAt.remove(ticketKey);
    }
    // ==================== END CLOSE RESPONSES ====================

// Anti-duplicate protection — TTL + cooldown + cleanup

/**
 * Recently closed tickets to prevent re-closing within the TTL.
 * Format: ticket string → timestamp when the close was confirmed
 */
private final ConcurrentHashMap<String, Long> recentlyClosedTickets = new ConcurrentHashMap<>();
private static final long RECENTLY_CLOSED_TTL_MS = 30_000;  // 30 seconds

/**
 * Track recently-opened orders to prevent double-placement.
 * Key format: "symbol|cmd|magic|price" (for pending orders)
 *         or: "symbol|BUY/SELL|magic" (for market orders)
 *
 * For market orders the cooldown is 200ms — enough to block rapid double-fire,
 * but lets a batch of orders through. For pending orders the key includes the
 * price, so different prices always pass.
 */
private final ConcurrentHashMap<String, Long> recentlyOpenedKeys = new ConcurrentHashMap<>();
private static final long OPEN_COOLDOWN_MS = 200;

/**
 * For PENDING orders (type >= 2), only TRUE duplicates are blocked — same symbol +
 * same type + same magic + same price within a 20ms window. Entries at distinct
 * prices must NOT be absorbed.
 */
private static final long PENDING_COOLDOWN_MS = 20;

/** Periodic cleanup task for the anti-duplicate maps */
private ScheduledFuture<?> antiDuplicateCleanupTask;

/**
 * Maximum pending orders allowed (circuit breaker)
 */
private static final int MAX_PENDING_ORDERS = 10;

private final java.util.concurrent.atomic.AtomicLong optimisticTicketCounter = new java.util.concurrent.atomic.AtomicLong(900000);
private final Map<Long, String> optimisticTickets = new ConcurrentHashMap<>(); // local ticket -> orderId
private final Map<String, Long> orderIdToRealTicket = new ConcurrentHashMap<>(); // orderId -> real server ticket

// Local Pending Orders tracking
public static class LocalPendingOrder {
    public long ticket;
    public String symbol;
    public int type;
    public double lots;
    public double openPrice;
    public double sl;
    public double tp;
    public String comment;
    public int magic;
    public long openTime;
    public boolean isHistory = false;

    public LocalPendingOrder(long ticket, String symbol, int type, double lots, double openPrice, double sl, double tp, String comment, int magic) {
        this.ticket = ticket;
        this.symbol = symbol;
        this.type = type;
        this.lots = lots;
        this.openPrice = openPrice;
        this.sl = sl;
        this.tp = tp;
        this.comment = comment;
        this.magic = magic;
        // Seconds, matching the epoch seconds that orderOpenTime() returns for broker trades.
        this.openTime = System.currentTimeMillis() / 1000;
    }
}

private final List<LocalPendingOrder> localPendingOrders = Collections.synchronizedList(new ArrayList<>());
private volatile LocalPendingOrder selectedLocalOrder = null; // For OrderDelete on local orders
private final java.util.concurrent.atomic.AtomicLong asyncTicketCounter = new java.util.concurrent.atomic.AtomicLong(100000);
// Last timestamp handed out for an orderId, so two ids never share one millisecond
private final java.util.concurrent.atomic.AtomicLong lastOrderIdStamp = new java.util.concurrent.atomic.AtomicLong(0);

// Chart markers listener — notifies chart when pending orders are placed
public interface PendingOrderChartListener {
    void onPendingOrderPlaced(String symbol, long ticket, int type, double price, double sl, double tp);
    void onPendingOrderRemoved(String symbol, long ticket);
}
private volatile PendingOrderChartListener pendingOrderChartListener;

public void setPendingOrderChartListener(PendingOrderChartListener listener) {
    this.pendingOrderChartListener = listener;
}

// Listener calls are dispatched on the JavaFX thread.
private void notifyPendingOrderPlaced(String symbol, long ticket, int type, double price, double sl, double tp) {
    PendingOrderChartListener listener = this.pendingOrderChartListener;
    if (listener != null) {
        Platform.runLater(() -> listener.onPendingOrderPlaced(symbol, ticket, type, price, sl, tp));
    }
}

private void notifyPendingOrderRemoved(String symbol, long ticket) {
    PendingOrderChartListener listener = this.pendingOrderChartListener;
    if (listener != null) {
        Platform.runLater(() -> listener.onPendingOrderRemoved(symbol, ticket));
    }
}

// Cached account data - updated from bottomTabsController when it's available
private volatile double cachedBalance = 0;
private volatile double cachedEquity = 0;
private volatile double cachedFreeMargin = 0;
private volatile double cachedMargin = 0;
private volatile double cachedProfit = 0;
private volatile int cachedLeverage = 100;
private volatile String cachedCurrency = "USD";

/**
 * Update cached account data (call from outside)
 */
public void updateCachedAccountData(double balance, double equity, double freeMargin, double margin, double profit,
        int leverage, String currency) {
    // Null-safe currency; Locale.US keeps '.' as the decimal separator in the snapshot.
    this.cachedBalance = balance;
    this.cachedEquity = equity;
    this.cachedFreeMargin = freeMargin;
    this.cachedMargin = margin;
    this.cachedProfit = profit;
    // Zero or negative leverage and a null or empty currency keep the previous values, so
    // incomplete account details do not overwrite good ones.
    if (leverage > 0) this.cachedLeverage = leverage;
    if (currency != null && !currency.isEmpty()) this.cachedCurrency = currency;

    // Live account heartbeat. Log a snapshot only when it changed AND the last one is
    // old enough; stillness is covered by a heartbeat.
    String snapshot = String.format(java.util.Locale.US,
        "balance=%.2f equity=%.2f drawdown=%.2f freeMargin=%.2f margin=%.2f profit=%.2f",
        balance, equity, balance - equity, freeMargin, margin, profit);
    long now = System.currentTimeMillis();
    boolean changed = !snapshot.equals(lastAccountSnapshot);
    boolean heartbeatDue = now - lastAccountLogAt >= ACCOUNT_HEARTBEAT_MS;
    boolean rateOk = now - lastAccountLogAt >= ACCOUNT_MIN_GAP_MS;
    // A line is written when the snapshot changed and at least ACCOUNT_MIN_GAP_MS has passed, or
    // after ACCOUNT_HEARTBEAT_MS whatever the content. Equity moving every 200 ms gives at most
    // one line per second; a flat account gives one line every 30 s. Changes inside the gap are
    // skipped, but the next line shows the latest values.
    if ((changed && rateOk) || heartbeatDue) {
        lastAccountSnapshot = snapshot;
        lastAccountLogAt = now;
        liveLog("ACCOUNT", snapshot);
    }

    // Feed account data directly into BSLEngine.
    BSLEngine.getInstance().updateAccountData(balance, equity, freeMargin, margin, profit);
}

// Interval after which an unchanged account snapshot is logged again
private static final long ACCOUNT_HEARTBEAT_MS = 30_000;

/**
 * Convenience overload without leverage/currency (keeps last known values)
 */
public void updateCachedAccountData(double balance, double equity, double freeMargin, double margin, double profit) {
    // Passes the cached leverage and currency, which the guards then store again unchanged.
    updateCachedAccountData(balance, equity, freeMargin, margin, profit, this.cachedLeverage, this.cachedCurrency);
}

    // Current symbol context (set from chart)
    private String currentSymbol = "EURUSD";
    private int currentPeriod = 60;

    // Selected trade state for OrderSelect/OrderGet* functions
    private Trade selectedTrade = null;
    private int selectedIndex = -1;
    private int selectedPool = 0;
    private int lastError = 0;

    // Account data refresh task
    private ScheduledFuture<?> accountRefreshFuture;
    private ScheduledExecutorService accountRefreshExecutor;

    // Number of samples a digit count needs before it is taken as confirmed
    private static final int DIGITS_CONFIRMATIONS = 2;


    // ─── CONSTRUCTOR / ENFORCED SINGLETON ────────────────────────────────────────────────
    // The no-arg constructor is private; the object is created exactly once, eagerly,
    // by INSTANCE above, and everything else goes through getInstance().
    private BSLTradingBridge() {
        // This runs while the class itself is being initialised. Static fields declared after
        // INSTANCE that are not compile-time constants, such as LIVE_LOG_TIME, are still null at
        // this point, so nothing here may call liveLog(). Starting the cleanup here also means the
        // daemon cleanup thread exists from the moment the class is first used.
        this.tradingManager = TradingIntegrationManager.getInstance();
        startAntiDuplicateCleanup();  // periodic cleanup of expired tickets
    }

    /**
     * Schedule a daemon task that runs every 30 seconds to evict expired entries
     * from the anti-duplicate maps and leaked in-flight close markers.
     */
    private void startAntiDuplicateCleanup() {
        if (antiDuplicateCleanupTask != null) return;  // Already running
        ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BSL-AntiDuplicate-Cleanup");
            t.setDaemon(true);
            return t;
        });
        // The first run is 30 s after the class is initialised, then every 30 s. Readers of
        // recentlyClosedTickets and recentlyOpenedKeys compare timestamps themselves, so late
        // eviction there only costs memory. A leaked in-flight slot is freed only here, so it
        // blocks its ticket for between 30 and 60 s.
        antiDuplicateCleanupTask = cleanupExecutor.scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                int removedClosed = 0, removedOpened = 0, removedInflight = 0;
                // Evict closed entries older than TTL
                Iterator<Map.Entry<String, Long>> closedIt = recentlyClosedTickets.entrySet().iterator();
                while (closedIt.hasNext()) {
                    Map.Entry<String, Long> e = closedIt.next();
                    if (now - e.getValue() > RECENTLY_CLOSED_TTL_MS) {
                        closedIt.remove();
                        removedClosed++;
                    }
                }
                // Evict opened entries older than OPEN_COOLDOWN_MS
                Iterator<Map.Entry<String, Long>> openedIt = recentlyOpenedKeys.entrySet().iterator();
                while (openedIt.hasNext()) {
                    Map.Entry<String, Long> e = openedIt.next();
                    // Entries from the 20 ms pending window are evicted with the same 200 ms
                    // threshold. Either way, an entry older than its window no longer blocks, so
                    // this only bounds the map size.
                    if (now - e.getValue() > OPEN_COOLDOWN_MS) {
                        openedIt.remove();
                        removedOpened++;
                    }
                }
                // Evict leaked in-flight close markers (a close that acquired the slot but
                // never completed/timed out would otherwise block re-closes of that ticket).
                Iterator<Map.Entry<String, Long>> inflightIt = closeInFlightAddedAt.entrySet().iterator();
                while (inflightIt.hasNext()) {
                    Map.Entry<String, Long> e = inflightIt.next();
                    if (now - e.getValue() > CLOSE_INFLIGHT_TTL_MS) {
                        // Removes the slot itself as well as the stamp, for the same reason as
                        // inFlightRelease().
                        closeInFlightTickets.remove(e.getKey());
                        inflightIt.remove();
                        removedInflight++;
                        System.out.println("[ROBOT-LOG] 🧹 V103 in-flight EVICTED (leaked >"
                                + (CLOSE_INFLIGHT_TTL_MS / 1000) + "s) ticket=" + e.getKey());
                    }
                }
                if (removedClosed > 0 || removedOpened > 0 || removedInflight > 0) {
                    System.out.println("[ROBOT-LOG] 🧹 V47.2/V103 cleanup: evicted " + removedClosed
                        + " closed + " + removedOpened + " opened + " + removedInflight
                        + " in-flight entries (remaining: " + recentlyClosedTickets.size()
                        + " closed, " + recentlyOpenedKeys.size() + " opened, "
                        + closeInFlightTickets.size() + " in-flight)");
                }
            } catch (Exception ignored) {}
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Set the bottom tabs controller for real-time data access
     */
    public void setBottomTabsController(BottomTabsAreaController controller) {
        if (controller != null && controller != bottomTabsController) {
            // Each broker update that adds or removes a trade or pending order drops the order snapshot.
            javafx.collections.ListChangeListener<Trade> changed = c -> invalidateOrderSnapshot();
            controller.getOpenTradesList().addListener(changed);
            controller.getPendingOrdersList().addListener(changed);
        }
        this.bottomTabsController = controller;
        System.out.println("✅ BSLTradingBridge: BottomTabsController connected");
        
        // Populate cached account data immediately on connect.
        if (controller != null) {
            try {
                // This first read runs on the caller's thread, not through Platform.runLater.
                AccountDetails accountDetails = controller.getCurrentAccountDetails();
                if (accountDetails != null) {
                    updateCachedAccountData(
                            accountDetails.getBalance(),
                            accountDetails.getEquity(),
                            accountDetails.getFreeMargin(),
                            accountDetails.getMargin(),
                            accountDetails.getProfit(),
                            accountDetails.getLeverageAsInt(),
                            accountDetails.getCurrency() != null ? accountDetails.getCurrency() : "USD"
                    );
                    System.out.println("✅ BSLTradingBridge: Account data cached - Balance=" + accountDetails.getBalance() + " FreeMargin=" + accountDetails.getFreeMargin());
                } else {
                    System.out.println("⚠️ BSLTradingBridge: AccountDetails is null at connect time - will refresh later");
                }
            } catch (Exception e) {
                System.err.println("⚠️ BSLTradingBridge: Could not cache initial account data: " + e.getMessage());
            }
            
            // Start periodic refresh of cached account data
            startAccountDataRefresh();
        }
    }

    /**
     * Check if bridge is ready for trading
     */
    public boolean isReady() {
        return tradingManager != null && tradingManager.isIntegrationActive();
    }

    /**
     * Refresh cached account data from bottomTabsController on the JavaFX thread.
     * Waits up to 2 seconds for the update before returning.
     */
    public void refreshAccountDataFromFXThread() {
        if (bottomTabsController == null) {
            System.out.println("⚠️ BSLTradingBridge: bottomTabsController is NULL - cannot refresh account data");
            return;
        }

        try {
            CountDownLatch latch = new CountDownLatch(1);
            // Must not be called on the JavaFX thread: the queued task cannot start until this
            // method returns, so the wait would always end after 2 s. When the wait times out, the
            // update still runs later.
            Platform.runLater(() -> {
                try {
                    AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                    if (details != null) {
                        updateCachedAccountData(
                                details.getBalance(),
                                details.getEquity(),
                                details.getFreeMargin(),
                                details.getMargin(),
                                details.getProfit(),
                                details.getLeverageAsInt(),
                                details.getCurrency() != null ? details.getCurrency() : "USD"
                        );
                        System.out.println("✅ BSLTradingBridge: Account data refreshed from FX thread - Balance=" 
                            + details.getBalance() + " FreeMargin=" + details.getFreeMargin() 
                            + " Equity=" + details.getEquity());
                    } else {
                        System.out.println("⚠️ BSLTradingBridge: getCurrentAccountDetails() returned null");
                    }
                } catch (Exception e) {
                    System.err.println("❌ BSLTradingBridge: Error refreshing account data: " + e.getMessage());
                } finally {
                    // countDown() in finally releases the waiter even when reading the details
                    // throws.
                    latch.countDown();
                }
            });
            // Wait up to 2 seconds for the update
            latch.await(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.err.println("❌ BSLTradingBridge: refreshAccountDataFromFXThread failed: " + e.getMessage());
        }
    }

    /**
     * Start periodic account data refresh (runs every 5 seconds)
     */
    public void startAccountDataRefresh() {
        // A second call does nothing while the task exists. After stopAccountDataRefresh(), a call
        // creates a new executor and thread.
        if (accountRefreshFuture != null) return; // Already running
        
        accountRefreshExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BSL-AccountRefresh");
            t.setDaemon(true);
            return t;
        });
        
        // The first run is 1 s after start, then every 5 s. The read itself runs later on the
        // JavaFX thread, so a busy FX thread delays the update but not the schedule.
        accountRefreshFuture = accountRefreshExecutor.scheduleAtFixedRate(() -> {
            try {
                if (bottomTabsController != null) {
                    // Must read from JavaFX thread
                    Platform.runLater(() -> {
                        try {
                            AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                            // A zero balance is treated as details not yet loaded and skipped, so
                            // a filled cache is not overwritten with zeros. The five-argument
                            // overload keeps the cached leverage and currency.
                            if (details != null && details.getBalance() > 0) {
                                updateCachedAccountData(
                                        details.getBalance(),
                                        details.getEquity(),
                                        details.getFreeMargin(),
                                        details.getMargin(),
                                        details.getProfit()
                                );
                            }
                        } catch (Exception e) {
                            // Silently ignore
                        }
                    });
                }
            } catch (Exception e) {
                // Silent
            }
        }, 1, 5, TimeUnit.SECONDS); // Refresh every 5 seconds
        
        System.out.println("✅ BSLTradingBridge: Account data refresh started (every 5s)");
    }

    /**
     * Stop periodic account refresh
     */
    public void stopAccountDataRefresh() {
        if (accountRefreshFuture != null) {
            // cancel(false) lets a run in progress finish, and an update already queued with
            // Platform.runLater still executes.
            accountRefreshFuture.cancel(false);
            accountRefreshFuture = null;
            accountRefreshExecutor.shutdown();
            accountRefreshExecutor = null;
        }
    }

    // ==================== LOCAL PENDING ORDER SYNC ====================

    /**
     * Synchronize local pending orders with actual broker state.
     * If the broker shows no open trades and no local entry is younger than 10 seconds,
     * the local entries are "stale" — the broker may have rejected them without a response.
     */
    private void syncLocalPendingWithBroker() {
        if (localPendingOrders.isEmpty()) return; // Nothing to sync

        try {
            // Get the count of open trades from the broker/UI
            int brokerPendingCount = 0;
            if (bottomTabsController != null) {
                List<Trade> openList = bottomTabsController.getOpenTradesList();
                if (openList != null) {
                    brokerPendingCount = openList.size();
                }
            }

            // If broker says 0 open trades and local has pending entries that are >10 seconds old,
            // those are likely stale (rejected without response)
            if (brokerPendingCount == 0) {
                long now = System.currentTimeMillis() / 1000;
                boolean allStale = true;
                // Every non-history entry must be at least 10 s old: with an entry opened at 100
                // s, a check at 108 s keeps everything. The count compared with zero is the open
                // trades list.
                synchronized (localPendingOrders) {
                    for (LocalPendingOrder local : localPendingOrders) {
                        if (!local.isHistory && (now - local.openTime) < 10) {
                            allStale = false;
                            break;
                        }
                    }
                    if (allStale && !localPendingOrders.isEmpty()) {
                        System.out.println("🧹 Sync: Broker shows 0 orders - clearing stale local pending orders");
                        for (LocalPendingOrder local : localPendingOrders) {
                            if (!local.isHistory) {
                                local.isHistory = true;
                                notifyPendingOrderRemoved(local.symbol, local.ticket);
                            }
                        }
                        // The entries were flagged just above, so this drops them together with
                        // any that were already history.
                        localPendingOrders.removeIf(o -> o.isHistory);
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore sync errors — non-critical
        }
    }

    /**
     * Called when pending orders are deleted (by strategy or user).
     * Ensures local pending orders are also cleared to prevent stale state.
     */
    public void notifyPendingOrdersDeleted(int brokerRemainingCount) {
        synchronized (localPendingOrders) {
            if (brokerRemainingCount == 0) {
                // Broker says 0 pending orders - ALL local pending should be marked as deleted
                for (LocalPendingOrder local : localPendingOrders) {
                    if (!local.isHistory) {
                        local.isHistory = true;
                        notifyPendingOrderRemoved(local.symbol, local.ticket);
                    }
                }
                localPendingOrders.clear();
                System.out.println("🧹 All local pending orders cleared (0 remaining in UI)");
            } else {
                // Broker has some remaining - count local non-deleted and remove excess
                int localActiveCount = 0;
                for (LocalPendingOrder local : localPendingOrders) {
                    if (!local.isHistory) localActiveCount++;
                }
                // If local has more active than broker, trim the excess (oldest first)
                if (localActiveCount > brokerRemainingCount) {
                    int toRemove = localActiveCount - brokerRemainingCount;
                    int removed = 0;
                    Iterator<LocalPendingOrder> it = localPendingOrders.iterator();
                    while (it.hasNext() && removed < toRemove) {
                        LocalPendingOrder order = it.next();
                        if (!order.isHistory) {
                            order.isHistory = true;
                            notifyPendingOrderRemoved(order.symbol, order.ticket);
                            it.remove();
                            removed++;
                        }
                    }
                    System.out.println("🧹 Removed " + removed + " local pending orders (" + brokerRemainingCount
                            + " remaining in UI)");
                }
            }
        }
        // Cleared outside the lock and even when nothing was removed.
        selectedLocalOrder = null; // Deselect any removed order
    }

    /**
     * Set current symbol context (from chart)
     */
    public void setCurrentSymbol(String symbol) {
        this.currentSymbol = symbol;
    }

    /**
     * Set current period context (from chart)
     */
    public void setCurrentPeriod(int period) {
        this.currentPeriod = period;
    }

    // ==================== CHART DATA ACCESS ====================

    @Override
    public String getSymbol() {
        return currentSymbol;
    }

    @Override
    public int getPeriod() {
        return currentPeriod;
    }

    @Override
    public double getAsk() {
        Quote quote = tradingManager.getQuote(currentSymbol);
        // 0 means no quote for the symbol.
        return quote != null ? quote.ask : 0;
    }

    @Override
    public double getBid() {
        Quote quote = tradingManager.getQuote(currentSymbol);
        return quote != null ? quote.bid : 0;
    }

    /**
     * Symbol-aware bid. BSL must be able to read prices for the symbols it is
     * trading, not just the symbol the chart happens to be showing.
     */
    public double getBid(String symbol) {
        if (tradingManager == null) return 0;
        Quote q = tradingManager.getQuote(symbol);
        return q != null ? q.bid : 0;
    }

    /** Symbol-aware ask. See {@link #getBid(String)}. */
    public double getAsk(String symbol) {
        if (tradingManager == null) return 0;
        Quote q = tradingManager.getQuote(symbol);
        return q != null ? q.ask : 0;
    }

    // ==================== PER-SYMBOL DIGIT SAMPLING ====================
    // A single global point/digits is wrong the moment the robot trades two symbols
    // with different precision (EURUSD 5 digits vs USDJPY 3). So digits are tracked
    // per symbol, and discovered from the prices the feed actually reports.
    //
    // getPoint()/getDigits() with no argument keep working for the symbol the chart
    // is showing; callers that know their symbol should use the one-argument form.
    private final ConcurrentHashMap<String, Integer> specifiedDigits = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, int[]> digitSamples = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> symbolDigits = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, double[]> lastSampledQuote = new ConcurrentHashMap<>();

    @Override
    public double getPoint() {
        return getPoint(currentSymbol);
    }

    /**
     * Smallest price movement for the given symbol — always agreeing with
     * {@link #getDigits(String)}, derived from the same digit count.
     */
    public double getPoint(String symbol) {
        // Point always follows the digit count: 3 digits give 0.001, 5 give 0.00001.
        return pointForDigits(getDigits(symbol));
    }

    @Override
    public int getDigits() {
        return getDigits(currentSymbol);
    }

    /**
     * Decimal places used by the given symbol.
     *
     * Resolution, in order of authority:
     *   1. the broker specification, pushed via {@link #setSymbolDigits(String, int)},
     *   2. the largest digit count the quote feed has shown at least DIGITS_CONFIRMATIONS times,
     *   3. conventional precision for the symbol,
     *   4. the largest digit count observed, even if not yet confirmed,
     *   5. 5 (a forex default) as last resort.
     */
    public int getDigits(String symbol) {
        if (symbol == null || symbol.isEmpty()) return 5;

        Integer specified = specifiedDigits.get(symbol);
        if (specified != null) return specified;

        // Refresh the evidence before reading it — the feed may have moved since the
        // last call.
        sampleQuoteDigits(symbol);

        int[] samples = digitSamples.get(symbol);
        int confirmed = -1;
        int widest = -1;
        if (samples != null) {
            // Scans from 8 decimals down. widest is the highest count seen at all; confirmed is
            // the highest count seen at least DIGITS_CONFIRMATIONS times. Counts {4: 3, 5: 1} give
            // widest 5 but confirmed 4, so 4 is returned until 5 decimals have been seen a second
            // time.
            for (int digits = samples.length - 1; digits >= 0; digits--) {
                if (samples[digits] <= 0) continue;
                if (widest < 0) widest = digits;
                if (samples[digits] >= DIGITS_CONFIRMATIONS) {
                    confirmed = digits;
                    break;
                }
            }
        }
        if (confirmed >= 0) return announceDigits(symbol, confirmed);

        // Conventional precision outranks an unconfirmed observation. EURUSD with only a single
        // 4-decimal sample returns 5.
        int conventional = conventionalDigits(symbol);
        if (conventional >= 0) return announceDigits(symbol, conventional);

        // Under the threshold: use the widest observation, not the latest.
        if (widest >= 0) return announceDigits(symbol, widest);

        return announceDigits(symbol, 5);
    }

    private void sampleQuoteDigits(String symbol) {
        if (tradingManager == null) return;
        Quote quote = tradingManager.getQuote(symbol);
        if (quote == null) return;
        if (quote.bid <= 0 && quote.ask <= 0) return;
        // The same quote read again is one observation, not a second one.
        double[] last = lastSampledQuote.put(symbol, new double[] { quote.bid, quote.ask });
        if (last != null && last[0] == quote.bid && last[1] == quote.ask) return;
        // The quote is a binary double — BigDecimal.valueOf recovers the decimal the
        // feed actually sent, so 1.08521 reads as 5 decimals.
        int digits = Math.max(decimalsOf(quote.bid), decimalsOf(quote.ask));
        if (digits < 0 || digits > 8) return;
        // Nine counters, one per digit count 0..8, matching the range check above.
        int[] counters = digitSamples.computeIfAbsent(symbol, k -> new int[9]);
        synchronized (counters) {
            // Saturates instead of wrapping. A wrapped negative count would look unseen, because
            // the scan skips counts <= 0.
            if (counters[digits] < Integer.MAX_VALUE) counters[digits]++;
        }
    }

    /**
     * Publish a digit count for the symbol and report it when it is new or changed.
     */
    private int announceDigits(String symbol, int digits) {
        Integer previous = symbolDigits.put(symbol, digits);
        // previous is an Integer and digits an int, so != unboxes previous and compares values,
        // not references.
        if (previous == null || previous != digits) {
            System.out.println("📐 Digits for " + symbol + " = " + digits
                + " (point " + pointForDigits(digits) + ")"
                + (previous == null ? "" : " — corrected from " + previous));
        }
        return digits;
    }

    private int decimalsOf(double price) {
        if (price <= 0) return -1;
        // stripTrailingZeros() turns 100.0 into 1E+2, and toPlainString() writes it back as "100",
        // so the count is 0 rather than coming from the exponent form. Examples: 1.08521 gives 5,
        // 150.20 gives 1, 100.0 gives 0.
        BigDecimal bd = BigDecimal.valueOf(price).stripTrailingZeros();
        String s = bd.toPlainString();
        int dot = s.indexOf('.');
        return dot < 0 ? 0 : s.length() - dot - 1;
    }

    /**
     * Conventional digits for a symbol — 5 decimals for six-letter forex pairs,
     * 3 for JPY crosses and silver, 2 for gold, other metals, indices and crypto.
     * Returns -1 when the symbol is not recognised.
     */
    private int conventionalDigits(String symbol) {
        // Checks run in this order and by substring, so the first match decides: XAUJPY gives 2
        // (gold), not 3. Only a six-character all-letter name falls back to 5; a suffixed name
        // like EURUSDm gives -1.
        String s = symbol.toUpperCase();
        if (s.contains("XAU") || s.contains("GOLD")) return 2;        // gold quotes in cents
        if (s.contains("XAG") || s.contains("SILVER")) return 3;
        if (s.contains("XPT") || s.contains("XPD")
                || s.contains("PLATIN") || s.contains("PALLAD")) return 2;
        if (s.contains("JPY")) return 3;
        if (s.contains("BTC") || s.contains("ETH") || s.contains("LTC")
                || s.contains("XRP") || s.contains("BCH")) return 2;  // crypto CFDs
        if (s.contains("US30") || s.contains("USD30") || s.contains("NAS")
                || s.contains("SPX") || s.contains("US500") || s.contains("DJ30")) return 2;
        if (s.length() == 6 && s.chars().allMatch(Character::isLetter)) return 5; // generic forex pair
        return -1;                                                    // unknown — caller decides
    }

    /**
     * Every caller passes 0..8: getDigits() only yields counts in that range, and
     * setSymbolDigits() rejects others.
     */
    private double pointForDigits(int digits) {
        switch (digits) {
            case 0: return 1;
            case 1: return 0.1;
            case 2: return 0.01;
            case 3: return 0.001;
            case 4: return 0.0001;
            case 5: return 0.00001;
            case 6: return 0.000001;
            case 7: return 0.0000001;
            case 8: return 0.00000001;
            default: return 0.0001;
        }
    }

    /**
     * Pin the digit count of a symbol from the broker specification itself. It outranks
     * anything sampled from live prices.
     */
    public void setSymbolDigits(String symbol, int digits) {
        if (symbol == null || symbol.isEmpty()) return;
        // Same 0..8 range as the sample counters.
        if (digits < 0 || digits > 8) return;
        specifiedDigits.put(symbol, digits);
        // Publish like a sampled count does, so getDigits() agrees from here on.
        symbolDigits.put(symbol, digits);
        System.out.println("📐 Digits for " + symbol + " set to " + digits
            + " from the broker specification (point " + pointForDigits(digits) + ")");
    }

    /** Forget learned precision for one symbol, or for all of them. */
    public void resetSymbolPrecision(String symbol) {
        // A null or empty symbol means every symbol.
        if (symbol == null || symbol.isEmpty()) {
            specifiedDigits.clear();
            digitSamples.clear();
            symbolDigits.clear();
            System.out.println("📐 Symbol precision cleared for all symbols");
            return;
        }
        specifiedDigits.remove(symbol);
        digitSamples.remove(symbol);
        symbolDigits.remove(symbol);
        System.out.println("📐 Symbol precision cleared for " + symbol);
    }

    @Override
    public double getOpen(int shift) {
        // Would need historical data access
        return getBid();
    }

    @Override
    public double getHigh(int shift) {
        Quote quote = tradingManager.getQuote(currentSymbol);
        // Falls back to the current bid when the quote carries no high or low. shift is not used.
        return quote != null && quote.high != null ? quote.high : getBid();
    }

    @Override
    public double getLow(int shift) {
        Quote quote = tradingManager.getQuote(currentSymbol);
        return quote != null && quote.low != null ? quote.low : getBid();
    }

    @Override
    public double getClose(int shift) {
        return getBid();
    }

    @Override
    public long getVolume(int shift) {
        return 0;
    }

    @Override
    public long getTime(int shift) {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public int getBars() {
        return 1000;
    }

    // ==================== ACCOUNT INFO (CACHED + LIVE) ====================

    @Override
    public double getAccountBalance() {
        // Only a value above zero is served from the cache. A balance of exactly 0 sends every
        // call to the controller, on the calling thread.
        if (cachedBalance > 0) return cachedBalance;
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getBalance() > 0) {
                    cachedBalance = details.getBalance();
                    return details.getBalance();
                }
            }
        } catch (Exception e) { /* use cache */ }
        return cachedBalance;
    }

    @Override
    public double getAccountEquity() {
        if (cachedEquity > 0) return cachedEquity;
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getEquity() > 0) {
                    cachedEquity = details.getEquity();
                    return details.getEquity();
                }
            }
        } catch (Exception e) { /* use cache */ }
        return cachedEquity;
    }

    @Override
    public double getAccountFreeMargin() {
        if (cachedFreeMargin > 0) return cachedFreeMargin;
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getFreeMargin() > 0) {
                    cachedFreeMargin = details.getFreeMargin();
                    return details.getFreeMargin();
                }
            }
        } catch (Exception e) { /* use cache */ }
        return cachedFreeMargin;
    }

    /**
     * Unlike balance, equity and free margin, the margin, leverage, currency and profit getters
     * ask the controller first. They fall back to the cache only when it is absent, returns null
     * or throws.
     */
    public double getAccountMargin() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null) return details.getMargin();
            }
        } catch (Exception e) { /* use cache */ }
        return cachedMargin;
    }

    public int getAccountLeverage() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null) {
                    int lev = details.getLeverageAsInt();
                    if (lev > 0) return lev;
                }
            }
        } catch (Exception e) { /* use cache */ }
        return cachedLeverage;
    }

    @Override
    public String getAccountCurrency() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null && details.getCurrency() != null) {
                    return details.getCurrency();
                }
            }
        } catch (Exception e) { /* use cache */ }
        return cachedCurrency;
    }

    @Override
    public long getAccountNumber() {
        String accountNumber = tradingManager.getCurrentSessionAccountNumber();
        if (accountNumber != null) {
            try {
                // Non-digits are stripped before parsing: "ACC-12345" gives 12345. No digits at
                // all, or more than a long holds, gives 0.
                return Long.parseLong(accountNumber.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public double getAccountProfit() {
        try {
            if (bottomTabsController != null) {
                AccountDetails details = bottomTabsController.getCurrentAccountDetails();
                if (details != null) return details.getProfit();
            }
        } catch (Exception e) { /* use cache */ }
        return cachedProfit;
    }

    // ==================== ORDER FUNCTIONS ====================

    @Override
    public long orderSend(String symbol, int cmd, double volume, double price,
                          int slippage, double sl, double tp, String comment) {
        return orderSend(symbol, cmd, volume, price, slippage, sl, tp, comment, 0);
    }

    /**
     * Enhanced orderSend with magic number support.
     * Market orders wait for the server ticket; pending orders return a local ticket
     * and are confirmed asynchronously.
     */
    public long orderSend(String symbol, int cmd, double volume, double price,
                          int slippage, double sl, double tp, String comment, int magic) {

        // [ROBOT-JOURNAL] Entry log for order send attempt
        long _orderSendStart = System.currentTimeMillis();
        if (!isReady()) {
            lastError = 4106;
            System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED (bridge not ready) symbol=" + symbol);
            return -1;
        }

        if (volume <= 0) {
            lastError = 4107;
            System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED (volume<=0: " + volume + ") symbol=" + symbol);
            return -1;
        }

        if (symbol == null || symbol.isEmpty()) {
            lastError = 4107;
            System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED (empty symbol)");
            return -1;
        }

        // Check pending orders limit (circuit breaker)
        if (pendingOrderResponses.size() >= MAX_PENDING_ORDERS) {
            lastError = 4108;
            System.out.println("[ROBOT-LOG] ⚠️ OrderSend REJECTED (pending=" + pendingOrderResponses.size() + ")");
            return -1;
        }

        // ATOMIC anti-duplicate guard — compute() looks up the current entry and, if it is
        // empty or expired, stores our timestamp in one step, so exactly ONE thread passes
        // per cooldown window.
        //
        // For pending orders (BUY_LIMIT etc.), include price in key so each price level passes.
        String openKey;
        if (cmd >= 2) {
            // Pending orders: include price so different levels don't collide
            openKey = symbol + "|" + cmd + "|" + magic + "|" + String.format(java.util.Locale.ROOT, "%.5f", price);
        } else {
            // Market orders: short cooldown, no price in key
            openKey = symbol + "|" + (cmd == 0 ? "BUY" : "SELL") + "|" + magic;
        }
        // Pending uses a 20ms window; market uses 200ms.
        long cooldown = cmd >= 2 ? PENDING_COOLDOWN_MS : OPEN_COOLDOWN_MS;
        long now = System.currentTimeMillis();
        boolean[] allowed = {false};
        long[] lastAt = {0L};
        recentlyOpenedKeys.compute(openKey, (k, v) -> {
            // Example: with a market stamp 120 ms old, 120 < 200, so the call is blocked and the
            // log shows 80 ms remaining. At 200 ms or more, the new stamp replaces the old one.
            if (v != null && now - v < cooldown) {
                // Within cooldown — block and remember the blocking timestamp
                allowed[0] = false;
                lastAt[0] = v;
                return v;  // unchanged
            }
            // Outside cooldown — acquire and store current time
            allowed[0] = true;
            return now;
        });

        if (!allowed[0]) {
            lastError = 4108;
            long ago = cooldown - (now - lastAt[0]);
            System.out.println("[ROBOT-LOG] 🔒 OrderSend ABSORBED (cooldown " + ago + "ms remaining, limit " + cooldown + "ms) key=" + openKey);
            return -1;
        }

        try {
            // onOrderResponse() finds the waiting future by this id.
            String orderId = "EA_" + lastOrderIdStamp.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()))
                    + "_" + Thread.currentThread().getId();
            String typeStr;
            String orderType;
            if (cmd == 0) {
                typeStr = "BUY";
            } else if (cmd == 1) {
                typeStr = "SELL";
            } else if (cmd == 2) {
                typeStr = "BUY_LIMIT";
            } else if (cmd == 3) {
                typeStr = "SELL_LIMIT";
            } else if (cmd == 4) {
                typeStr = "BUY_STOP";
            } else if (cmd == 5) {
                typeStr = "SELL_STOP";
            } else {
                typeStr = cmd == 0 ? "BUY" : "SELL";
            }
            orderType = cmd <= 1 ? "Market" : getOrderTypeForPayload(cmd);

            // Append magic number to comment for tracking
            String finalComment = comment != null ? comment : "BSL Robot";
            if (magic != 0) {
                finalComment += "_MAGIC_" + magic;
            }

            // Build payload for the trading integration
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("orderId", orderId);
            payload.put("symbol", symbol);
            payload.put("type", typeStr);
            payload.put("orderType", orderType);
            payload.put("volume", volume);
            payload.put("price", price);
            payload.put("stopLoss", sl);
            payload.put("takeProfit", tp);
            payload.put("comment", finalComment);
            payload.put("timestamp", System.currentTimeMillis());

            System.out.println("[ROBOT-LOG] 📤 OrderSend orderId=" + orderId
                + " symbol=" + symbol + " type=" + (cmd == 0 ? "BUY" : "SELL") + " volume=" + volume
                + " price=" + price + " sl=" + sl + " tp=" + tp + " magic=" + magic);

            CompletableFuture<Long> future = new CompletableFuture<>();
            // The future is registered before sendOrder, so a response that arrives before
            // sendOrder returns still finds it.
            pendingOrderResponses.put(orderId, future);

            if (!tradingManager.sendOrder(payload)) {
                pendingOrderResponses.remove(orderId);
                // Send failed — release dedup key since nothing was placed
                recentlyOpenedKeys.remove(openKey, now);
                lastError = 4109;
                System.out.println("[ROBOT-LOG] ❌ OrderSend SEND_FAILED orderId=" + orderId);
                return -1;
            }

            // Pending orders: return a local ticket at once and wait for the server
            // response (or a timeout) in the background.
            if (cmd >= 2) {
                // The script gets a local number from asyncTicketCounter (first value 100001), not
                // a server ticket. orderSelect() by ticket finds it among the local pending orders
                // until the server confirms.
                long asyncTicket = asyncTicketCounter.incrementAndGet();
                optimisticTickets.put(asyncTicket, orderId);
                String capRecentlyOpenedKey = openKey;
                long capNow = now;
                // The stored comment is the caller's comment without the _MAGIC_ suffix.
                // getAllActiveOrders() relies on this when it matches local entries against
                // stripped broker comments.
                LocalPendingOrder pendingOrd = new LocalPendingOrder(asyncTicket, symbol, cmd, volume, price, sl, tp, comment, magic);
                synchronized (localPendingOrders) {
                    localPendingOrders.add(pendingOrd);
                }

                // This runs on the common ForkJoinPool and blocks one of its threads for up to
                // RESPONSE_TIMEOUT_MS per pending order.
                CompletableFuture.runAsync(() -> {
                    try {
                        Long pendingTicket = future.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        pendingOrderResponses.remove(orderId);
                        if (pendingTicket != null && pendingTicket > 0) {
                            registerTicketMagic(pendingTicket, magic);
                            // Response received — release dedup key immediately so follow-up orders pass
                            recentlyOpenedKeys.remove(capRecentlyOpenedKey);
                            pendingOrd.ticket = pendingTicket;
                            // Remove the local placeholder; the confirmed order is in the broker list.
                            synchronized (localPendingOrders) {
                                // After removal the order is visible only through the broker
                                // lists, and only once the snapshot has been rebuilt.
                                localPendingOrders.remove(pendingOrd);
                            }
                            invalidateOrderSnapshot(); // force rebuild next time
                            System.out.println("[ROBOT-LOG] ✅ Pending confirmed orderId=" + orderId + " ticket=" + pendingTicket);
                        } else {
                            // Server rejection: remove local order & release dedup
                            synchronized (localPendingOrders) {
                                localPendingOrders.remove(pendingOrd);
                            }
                            recentlyOpenedKeys.remove(capRecentlyOpenedKey, capNow);
                            invalidateOrderSnapshot();
                            System.out.println("[ROBOT-LOG] ❌ Pending rejected orderId=" + orderId
                                + " " + symbol + " " + volume);
                        }
                    } catch (Exception ex) {
                        // Timeout or failure: remove local order and release dedup key so
                        // the strategy can retry.
                        synchronized (localPendingOrders) {
                            localPendingOrders.remove(pendingOrd);
                        }
                        pendingOrderResponses.remove(orderId);
                        recentlyOpenedKeys.remove(capRecentlyOpenedKey, capNow);
                        invalidateOrderSnapshot();
                        System.out.println("[ROBOT-LOG] ⚠️ Pending unconfirmed orderId=" + orderId
                            + " (" + ex.getClass().getSimpleName() + ")");
                    }
                });

                lastError = 0;
                invalidateOrderSnapshot(); // localPendingOrders mutated — order count just changed
                System.out.println("[ROBOT-LOG] ➤ Pending sent orderId=" + orderId + " " + symbol
                    + " " + volume + " elapsed=" + (System.currentTimeMillis() - _orderSendStart) + "ms");
                return asyncTicket;
            }

            // Market order: wait for server response with timeout
            try {
                // Blocks the calling script thread for up to RESPONSE_TIMEOUT_MS (5 s).
                Long ticket = future.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                long elapsed = System.currentTimeMillis() - _orderSendStart;
                if (ticket != null && ticket > 0) {
                    lastError = 0;
                    // Keep the order key in recentlyOpenedKeys for a short cooldown after success
                    recentlyOpenedKeys.put(openKey, System.currentTimeMillis());
                    invalidateOrderSnapshot(); // order confirmed — order counts will change
                    System.out.println("[ROBOT-LOG] ✅ OrderSend SUCCESS orderId=" + orderId
                        + " ticket=" + ticket + " elapsed=" + elapsed + "ms");
                    return ticket;
                } else {
                    // Market order REJECTED by broker — release dedup key immediately
                    // so the next tick can retry.
                    recentlyOpenedKeys.remove(openKey, now);
                    lastError = 4110;
                    System.out.println("[ROBOT-LOG] ❌ OrderSend REJECTED orderId=" + orderId
                        + " symbol=" + symbol + " volume=" + volume
                        + " elapsed=" + elapsed + "ms (server returned no ticket)");
                    try {
                        JournalManager.getInstance().logWarn("TRADE", "Order rejected: " + symbol + " " + (cmd==0?"Buy":"Sell") + " " + volume + " lots");
                    } catch (Exception ignored) {}
                    return -1;
                }
            } catch (TimeoutException e) {
                pendingOrderResponses.remove(orderId);
                // Timeout on market order — release dedup key since server didn't respond
                recentlyOpenedKeys.remove(openKey, now);
                lastError = 4110;
                long elapsed = System.currentTimeMillis() - _orderSendStart;
                System.out.println("[ROBOT-LOG] ⏱️ OrderSend TIMEOUT orderId=" + orderId
                    + " symbol=" + symbol + " volume=" + volume + " lots elapsed=" + elapsed + "ms — returning FAILURE");
                return -1;
            }

        } catch (Exception e) {
            // Exception while sending — release dedup key
            recentlyOpenedKeys.remove(openKey, now);
            lastError = 4110;
            System.err.println("[ROBOT-LOG] ❌ OrderSend EXCEPTION symbol=" + symbol + " error=" + e.getMessage());
            return -1;
        }
    }

    /**
     * Fire-and-Forget OrderSend for on-the-fly triggers.
     * Unlike the synchronous orderSend() which can block up to 5 seconds waiting for a
     * server ticket, this method immediately returns a synthetic ticket and
     * dispatches the order to the broker asynchronously.
     */
    public long orderSendAsync(String symbol, int cmd, double volume, double price,
                               int slippage, double sl, double tp, String comment, int magic) {
        if (!isReady()) {
            lastError = 4106;
            return -1;
        }
        if (volume <= 0) {
            lastError = 4107;
            System.out.println("❌ OrderSendAsync REJECTED: Volume <= 0 (" + volume + ") for " + symbol);
            return -1;
        }
        if (symbol != null && !symbol.isEmpty()) {
            // Same anti-duplicate cooldown as orderSend() for market orders.
            String openKey = symbol + "|" + (cmd == 0 ? "BUY" : "SELL") + "|" + magic;
            long now = System.currentTimeMillis();
            boolean[] allowed = {false};
            long[] lastAt = {0L};
            recentlyOpenedKeys.compute(openKey, (k, v) -> {
                if (v != null && now - v < OPEN_COOLDOWN_MS) {
                    allowed[0] = false;
                    lastAt[0] = v;
                    return v;
                }
                allowed[0] = true;
                return now;
            });
            if (!allowed[0]) {
                lastError = 4108;
                long ago = OPEN_COOLDOWN_MS - (now - lastAt[0]);
                System.out.println("[ROBOT-LOG] 🔒 OrderSendAsync ABSORBED (cooldown " + ago + "ms remaining) key=" + openKey);
                return -1;
            }

            // Shares asyncTicketCounter with pending orders from orderSend(), so local tickets
            // from both paths never collide.
            long syntheticTicket = asyncTicketCounter.incrementAndGet();
            // Keep local pending stack for chart rendering synchronization
            LocalPendingOrder pendingOrd = new LocalPendingOrder(syntheticTicket, symbol, cmd, volume, price, sl, tp, comment, magic);
            // Added for every cmd, including market orders, so it counts in ordersTotal() until
            // something removes it.
            localPendingOrders.add(pendingOrd);
            System.out.println("⚡ [BSL Robot] Async OrderSend: " + getOrderTypeForPayload(cmd) + " " + symbol + " @ " + price + " SL=" + sl + " TP=" + tp + " | Ticket: " + syntheticTicket);
            notifyPendingOrderPlaced(symbol, syntheticTicket, cmd, price, sl, tp);

            // Jittered dispatch — each order gets a deterministic delay slot based on
            // its ticket so a burst of orders is not sent in the same millisecond.
            long jitterMs = (syntheticTicket % 10) * 50; // 0-450ms spread across 10 slots
            // Consecutive tickets cycle through the ten slots: 100007 waits 350 ms, 100010 sends
            // at once.
            CompletableFuture.runAsync(() -> {
                try {
                    if (jitterMs > 0) Thread.sleep(jitterMs);
                    String orderId = "EA_" + System.currentTimeMillis() + "_" + syntheticTicket;
                    optimisticTickets.put(syntheticTicket, orderId);
            
                    String typeStr;
                    if (cmd == 0) {
                        typeStr = "BUY";
                    } else if (cmd == 1) {
                        typeStr = "SELL";
                    } else if (cmd == 2) {
                        typeStr = "BUY_LIMIT";
                    } else if (cmd == 3) {
                        typeStr = "SELL_LIMIT";
                    } else if (cmd == 4) {
                        typeStr = "BUY_STOP";
                    } else if (cmd == 5) {
                        typeStr = "SELL_STOP";
                    } else {
                        typeStr = cmd == 0 ? "BUY" : "SELL";
                    }
                    String orderType = getOrderTypeForPayload(cmd);
            
                    Map<String, Object> payload = new LinkedHashMap<>();
                    payload.put("orderId", orderId);
                    payload.put("symbol", symbol);
                    payload.put("type", typeStr);
                    payload.put("orderType", orderType);
                    payload.put("volume", volume);
                    payload.put("price", price);
                    payload.put("stopLoss", sl);
                    payload.put("takeProfit", tp);
                    payload.put("comment", (comment != null ? comment : "BSL Robot") + (magic != 0 ? "_MAGIC_" + magic : ""));
                    payload.put("timestamp", System.currentTimeMillis());
                    payload.put("source", "BSL_ROBOT");
            
                    // A refused send is handled like an exception: it releases the dedup key and
                    // drops the local entry. No response future is registered, so
                    // onOrderResponse() finds nothing for this id.
                    if (!tradingManager.sendOrder(payload)) throw new IllegalStateException("order request not sent");
                } catch (Exception e) {
                    // Release dedup key on send failure so strategy can retry next tick
                    recentlyOpenedKeys.remove(openKey, now);
                    synchronized (localPendingOrders) {
                        if (localPendingOrders.remove(pendingOrd)) {
                            pendingOrd.isHistory = true;
                            notifyPendingOrderRemoved(symbol, syntheticTicket);
                        }
                    }
                    System.err.println("❌ Async OrderSend failed: " + e.getMessage());
                }
            });
            
            lastError = 0;
            return syntheticTicket;
        }
        lastError = 4107;
        System.out.println("❌ OrderSendAsync REJECTED: Empty symbol");
        return -1;
    }

    public List<LocalPendingOrder> getLocalPendingOrders(String symbol) {
        List<LocalPendingOrder> filtered = new ArrayList<>();
        synchronized (localPendingOrders) {
            for (LocalPendingOrder order : localPendingOrders) {
                if (!order.isHistory) {
                    // A null symbol returns every active local order. The result is a copy, so
                    // callers can iterate it without the lock.
                    if (symbol == null || order.symbol.equals(symbol)) {
                        filtered.add(order);
                    }
                }
            }
        }
        return filtered;
    }

    public void clearLocalPendingOrders() {
        synchronized (localPendingOrders) {
            for (LocalPendingOrder order : localPendingOrders) {
                if (!order.isHistory) {
                    notifyPendingOrderRemoved(order.symbol, order.ticket);
                }
            }
            localPendingOrders.clear();
        }
        selectedLocalOrder = null;
    }

    /**
     * Close order by ticket.
     *
     * Returns true when the close is submitted or absorbed (recently closed or already in
     * flight). A submitted close returns at once; the server ACK arrives via
     * onCloseResponse(), which releases the in-flight slot.
     */
    @Override
    public boolean orderClose(long ticket, double lots, double price, int slippage) {
        long _orderCloseStart = System.currentTimeMillis();
        if (!isReady()) {
            lastError = 4106;
            System.out.println("[ROBOT-LOG] ❌ OrderClose REJECTED (bridge not ready) ticket=" + ticket);
            return false;
        }

        // Anti-duplicate protection — skip if ticket was recently closed
        String ticketStr = String.valueOf(ticket);
        // The recently-closed check runs before the slot claim, so an absorbed call never takes a
        // slot.
        Long lastClose = recentlyClosedTickets.get(ticketStr);
        if (lastClose != null) {
            long elapsed = System.currentTimeMillis() - lastClose;
            if (elapsed < RECENTLY_CLOSED_TTL_MS) {
                // Ticket was closed less than 30s ago
                System.out.println("[ROBOT-LOG] 🔒 OrderClose ABSORBED (recently closed " + elapsed + "ms ago) ticket=" + ticket);
                lastError = 0;
                // true here means "absorbed", not "closed by this call".
                return true; // Return true so the caller doesn't retry
            }
            // Expired entry — clean it up
            recentlyClosedTickets.remove(ticketStr);
        }

        // Atomic in-flight claim so repeated re-closes while a close is in flight don't
        // flood the broker. First caller owns the slot; concurrent callers absorb. The
        // slot is released in onCloseResponse() (ACK/REJECT), by the watchdog below, or
        // here in the finally block if the close was never submitted.
        boolean slotAcquired = inFlightAcquire(ticketStr);
        if (!slotAcquired) {
            System.out.println("[ROBOT-LOG] 🔒 OrderClose ABSORBED (in-flight) ticket=" + ticket);
            lastError = 0;
            return true;  // don't retry — the in-flight close IS the retry
        }

        // Stays true until the close has been submitted; the finally block then releases
        // the slot (send failure or exception).
        boolean slotMustReleaseInFinally = true;
        try {
            String accountNumber = tradingManager.getCurrentSessionAccountNumber();
            System.out.println("[ROBOT-LOG] 📤 OrderClose ticket=" + ticket + " volume=" + (lots > 0 ? lots : "FULL") + " price=" + price);

            CompletableFuture<Boolean> closeFuture = new CompletableFuture<>();
            // The future is registered before the send, so an ACK that beats the send's return
            // still completes it. While this call holds the in-flight slot, no other orderClose()
            // reaches this put for the same ticket.
            pendingCloseResponses.put(ticketStr, closeFuture);

            boolean wireSent;
            if (lots > 0) {
                // Partial close is tracked SEPARATELY from a full close: the position stays
                // open, so onCloseResponse skips onRobotCloseConfirmed for this ticket.
                partialCloseTickets.add(ticketStr);
                wireSent = tradingManager.partialClose(ticketStr, lots, price, accountNumber);
            } else {
                // Full close — TRADE_CLOSE_REQUEST on the integration
                Map<String, Object> payload = new java.util.LinkedHashMap<>();
                payload.put("type", "TRADE_CLOSE_REQUEST");
                payload.put("ticket", ticketStr);
                payload.put("closePrice", price);
                payload.put("accountNumber", accountNumber);
                payload.put("timestamp", System.currentTimeMillis());
                wireSent = tradingManager.sendRequest(payload);
            }

            if (!wireSent) {
                pendingCloseResponses.remove(ticketStr);
                // Nothing was sent, so the finally block releases the slot.
                slotMustReleaseInFinally = true;
                lastError = 4109;
                System.out.println("[ROBOT-LOG] ❌ OrderClose SEND_FAILED ticket=" + ticket);
                return false;
            }

            // The close has been dispatched. The strategy is not blocked waiting for the
            // server ACK; onCloseResponse() owns the cleanup from here.
            slotMustReleaseInFinally = false;   // ownership transferred to onCloseResponse
            lastError = 0;
            System.out.println("[ROBOT-LOG] 📤 OrderClose SUBMITTED (non-blocking) ticket=" + ticket
                              + " — awaiting ACK via onCloseResponse");

            // Detached watchdog: clears the pending future and the in-flight slot if the
            // server never ACKs within 30 seconds.
            CompletableFuture.runAsync(() -> {
                try {
                    // A normal ACK completes the future after onCloseResponse() has already
                    // released the slot, so nothing is left to do here. Only a timeout,
                    // cancellation or failed future reaches the catch.
                    closeFuture.get(30000, TimeUnit.MILLISECONDS);
                } catch (Exception abandoned) {
                    pendingCloseResponses.remove(ticketStr);
                    partialCloseTickets.remove(ticketStr);
                    // Whichever comes first releases the slot: this watchdog after 30 s, or the
                    // periodic cleanup once the stamp is older than CLOSE_INFLIGHT_TTL_MS.
                    inFlightRelease(ticketStr);
                }
            });
            // A submitted close returns true, with getLastError() 0.
            return true;

        } catch (Exception e) {
            lastError = 4110;
            System.err.println("[ROBOT-LOG] ❌ OrderClose EXCEPTION ticket=" + ticket + " error=" + e.getMessage());
            return false;
        } finally {
            // Release the slot if the close was never submitted, so re-closes can claim it again.
            if (slotAcquired && slotMustReleaseInFinally) {
                partialCloseTickets.remove(ticketStr);
                inFlightRelease(ticketStr);
            }
        }
    }

    /**
     * Modify order
     */
    @Override
    public boolean orderModify(long ticket, double price, double sl, double tp) {
        if (!isReady()) {
            lastError = 4106;
            return false;
        }

        String ticketStr = String.valueOf(brokerTicketOf(ticket));
        String accountNumber = tradingManager.getCurrentSessionAccountNumber();

        System.out.println("📤 OrderModify via TradingIntegrationManager: Ticket #" + ticket);
        System.out.println("   New SL: " + sl + " | New TP: " + tp);

        // A zero or negative SL/TP is sent as null rather than 0.
        boolean success = tradingManager.modifyPosition(
                ticketStr,
                sl > 0 ? sl : null,
                tp > 0 ? tp : null,
                accountNumber,
                false // Not trailing stop
        );

        if (success) {
            lastError = 0;
            System.out.println("✅ OrderModify SUCCESS");
        } else {
            lastError = 4109;
        }
        return success;
    }

    /**
     * Delete order
     */
    @Override
    public boolean orderDelete(long ticket) {
        // First check local pending orders
        synchronized (localPendingOrders) {
            // A matched local order is only flagged, not removed. It stays in the list until a
            // sync, trim or clear drops it, and selection skips it meanwhile.
            Iterator<LocalPendingOrder> it = localPendingOrders.iterator();
            while (it.hasNext()) {
                LocalPendingOrder order = it.next();
                if (order.ticket == ticket && !order.isHistory) {
                    order.isHistory = true;
                    System.out.println("✅ Local pending order deleted: " + ticket);
                    notifyPendingOrderRemoved(order.symbol, ticket);
                    
                    // Also send the delete for the ticket to the broker
                    try {
                        // Called with the same ticket while still holding the list lock. The
                        // result is ignored, and true is returned either way.
                        sendPendingDelete(ticket);
                    } catch (Exception ignored) {}
                    
                    return true;
                }
            }
        }
        
        // If not found locally, the broker is asked to delete the pending order.
        return sendPendingDelete(ticket);
    }

    /**
     * The broker's ticket for a local ticket that orderSend() or orderSendAsync() returned, once
     * the broker has confirmed that order; any other ticket is returned as it is.
     */
    private long brokerTicketOf(long ticket) {
        String orderId = optimisticTickets.get(ticket);
        Long realTicket = orderId != null ? orderIdToRealTicket.get(orderId) : null;
        return realTicket != null ? realTicket : ticket;
    }

    /**
     * Sends PENDING_ORDER_DELETE for the broker ticket behind the given ticket. True means the
     * request was sent; the broker's answer reaches the Trade tab.
     */
    private boolean sendPendingDelete(long ticket) {
        if (!isReady()) {
            lastError = 4106;
            return false;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "PENDING_ORDER_DELETE");
        payload.put("ticket", String.valueOf(brokerTicketOf(ticket)));
        payload.put("accountNumber", tradingManager.getCurrentSessionAccountNumber());
        payload.put("timestamp", System.currentTimeMillis());
        boolean sent = tradingManager.sendRequest(payload);
        lastError = sent ? 0 : 4109;
        return sent;
    }

    /**
     * Batch close all positions of the current symbol matching a given magic number.
     * Sends a single TRADE_CLOSE_BATCH_REQUEST instead of individual close commands
     * per ticket. Optionally filters by order type (OP_BUY/OP_SELL).
     *
     * @param magic       the magic number to match
     * @param typeFilter  if >= 0, only close trades of this type (OP_BUY=0, OP_SELL=1);
     *                    if -1, close all trades regardless of type
     * @return number of tickets included in the batch request, 0 if none or failed
     */
    public int closeAllByMagic(int magic) {
        return closeAllByMagicAndType(magic, -1);
    }

    public int closeAllByMagicAndType(int magic, int typeFilter) {
        if (!isReady()) {
            System.out.println("[ROBOT-LOG] ❌ BatchClose REJECTED (bridge not ready) magic=" + magic);
            return 0;
        }
        if (bottomTabsController == null) {
            System.out.println("[ROBOT-LOG] ❌ BatchClose REJECTED (no controller) magic=" + magic);
            return 0;
        }

        long _start = System.currentTimeMillis();

        String accountNumber = tradingManager.getCurrentSessionAccountNumber();
        if (accountNumber == null) {
            System.out.println("[ROBOT-LOG] ❌ BatchClose REJECTED (no account) magic=" + magic);
            return 0;
        }

        // Snapshot the open trades list once for stable iteration.
        List<Trade> openSnapshot;
        try {
            List<Trade> live = bottomTabsController.getOpenTradesList();
            if (live == null || live.isEmpty()) {
                System.out.println("[ROBOT-LOG] ⚠️ BatchClose: openTradesList is empty magic=" + magic);
                return 0;
            }
            // The copy keeps the loop unaffected if the controller's list changes meanwhile.
            openSnapshot = new ArrayList<>(live);
        } catch (Exception e) {
            System.err.println("[ROBOT-LOG] ❌ BatchClose snapshot failed: " + e.getMessage());
            return 0;
        }

        String currentSym = currentSymbol != null ? currentSymbol : "";
        List<Map<String, Object>> tickets = new ArrayList<>(openSnapshot.size());
        List<String> inFlightMarked = new ArrayList<>();
        int totalSeen = openSnapshot.size();
        int skippedSym = 0, skippedMag = 0, skippedTyp = 0, skippedByDedup = 0;

        for (Trade t : openSnapshot) {
            if (t == null || t.getTicket() == null) continue;
            // Only the chart's current symbol is closed; an empty currentSymbol means every
            // symbol.
            if (!currentSym.isEmpty() && !currentSym.equals(t.getSymbol())) {
                skippedSym++;
                continue;
            }
            if (resolveTradeMagic(t) != magic) {
                skippedMag++;
                continue;
            }
            if (typeFilter >= 0 && resolveTradeType(t) != typeFilter) {
                skippedTyp++;
                continue;
            }

            String tk = String.valueOf(t.getTicket());
            // Dedup — recently closed within TTL?
            Long lastClose = recentlyClosedTickets.get(tk);
            // An expired entry is passed over but left in the map for the cleanup.
            if (lastClose != null && System.currentTimeMillis() - lastClose < RECENTLY_CLOSED_TTL_MS) {
                skippedByDedup++;
                continue;
            }
            // Acquire in-flight slot atomically — batch path mirrors orderClose().
            if (!inFlightAcquire(tk)) {
                skippedByDedup++;
                continue;
            }
            // Remembered so a failed send releases exactly the slots this call took.
            inFlightMarked.add(tk);
            Map<String, Object> ticketEntry = new java.util.LinkedHashMap<>();
            ticketEntry.put("ticket", tk);
            tickets.add(ticketEntry);
        }

        if (tickets.isEmpty()) {
            System.out.println("[ROBOT-LOG] ⚠️ BatchClose: 0 tickets matched magic=" + magic
                + (typeFilter >= 0 ? " type=" + typeFilter : "")
                + " | seen=" + totalSeen + " sym!=" + skippedSym
                + " mag!=" + skippedMag + " typ!=" + skippedTyp
                + " dedup=" + skippedByDedup
                + " | currentSymbol=" + currentSym);
            int dbgCount = 0;
            for (Trade t : openSnapshot) {
                if (dbgCount >= 3) break;
                if (t == null) continue;
                System.out.println("[ROBOT-LOG]    sample trade: ticket=" + t.getTicket()
                    + " symbol=" + t.getSymbol() + " type=" + t.getType()
                    + " resolvedMagic=" + resolveTradeMagic(t)
                    + " comment=" + t.getComment());
                dbgCount++;
            }
            return 0;
        }

        Map<String, Object> payload = new java.util.LinkedHashMap<>();
        payload.put("type", "TRADE_CLOSE_BATCH_REQUEST");
        payload.put("batchId", "bsl-batch-" + System.currentTimeMillis());
        payload.put("accountNumber", accountNumber);
        payload.put("reason", "BSL robot batch close"
            + " (magic=" + magic + (typeFilter >= 0 ? ", type=" + typeFilter : "") + ")");
        payload.put("tickets", tickets);
        payload.put("timestamp", System.currentTimeMillis());

        if (!tradingManager.sendRequest(payload)) {
            // Release every slot we just acquired so re-closes can claim them immediately.
            for (String tk : inFlightMarked) inFlightRelease(tk);
            System.out.println("[ROBOT-LOG] ❌ BatchClose SEND_FAILED magic=" + magic + " count=" + tickets.size());
            return 0;
        }

        long elapsedMs = System.currentTimeMillis() - _start;
        System.out.println("[ROBOT-LOG] 📤 BatchClose SENT magic=" + magic
            + (typeFilter >= 0 ? " type=" + typeFilter : "")
            + " count=" + tickets.size() + " buildMs=" + elapsedMs);
        // Once sent, each slot is freed by onCloseResponse() for its ticket or by the cleanup
        // after CLOSE_INFLIGHT_TTL_MS. No close futures or watchdog are created on this path.
        return tickets.size();
    }

    /**
     * Resolve the magic number for a Trade: first the ticket → magic map, then the
     * digits following "MAGIC_" in the trade comment. Returns 0 when none is found.
     */
    private int resolveTradeMagic(com.zalronix.model.Trade t) {
        if (t == null || t.getTicket() == null) return 0;
        long ticket;
        try {
            // A ticket that does not parse as a long gives 0, so such a trade never matches a
            // nonzero magic.
            ticket = Long.parseLong(String.valueOf(t.getTicket()));
        } catch (NumberFormatException e) { return 0; }

        // 1. ticket → magic map
        Integer fromMap = ticketMagicMap.get(ticket);
        if (fromMap != null) return fromMap;

        // 2. Comment fallback — the "MAGIC_<digits>" format BSL writes into the comment.
        String comment = t.getComment();
        if (comment != null) {
            int idx = comment.indexOf("MAGIC_");
            if (idx >= 0) {
                // Takes only the leading digits after the first marker: "MAGIC_42abc" gives 42.
                String digits = comment.substring(idx + 6);
                for (int i = 0; i < digits.length(); i++) {
                    char c = digits.charAt(i);
                    if (c < '0' || c > '9') { digits = digits.substring(0, i); break; }
                }
                if (!digits.isEmpty()) {
                    try { return Integer.parseInt(digits); } catch (NumberFormatException ignored) {}
                }
            }
        }

        return 0;
    }

    private int resolveTradeType(com.zalronix.model.Trade t) {
        if (t == null) return -1;
        String tt = t.getType();
        if (tt == null) return -1;
        String up = tt.toUpperCase();
        // Substring match, so "BUY_LIMIT" also maps to 0 and passes an OP_BUY filter.
        if (up.contains("BUY")) return 0;
        if (up.contains("SELL")) return 1;
        return -1;
    }

    /**
     * Ticket → magic map, filled when orders are confirmed or selected, and read in
     * resolveTradeMagic() before falling back to the comment. Thread-safe.
     */
    private final java.util.Map<Long, Integer> ticketMagicMap =
            new java.util.concurrent.ConcurrentHashMap<>();

    public void registerTicketMagic(long ticket, int magic) {
        // A non-positive ticket or a magic of 0 is not stored; a later registration for the same
        // ticket replaces the earlier one.
        if (ticket > 0 && magic != 0) ticketMagicMap.put(ticket, magic);
    }

    // ==================== ORDER SNAPSHOT ====================

    /**
     * Cached order snapshot for orderSelect/ordersTotal calls
     */
    private volatile List<Trade> orderSnapshot = null;

    /** Time the order snapshot was last rebuilt. */
    private long orderSnapshotStamp = 0;

    /**
     * Forces the next getAllActiveOrders() to rebuild instead of reusing the
     * cached list. Called wherever the underlying order list changes.
     */
    public void invalidateOrderSnapshot() {
        orderSnapshot = null;
    }

    /**
     * Get all active orders (open trades + pending orders), deduplicated by ticket
     */
    private List<Trade> getAllActiveOrders() {
        // The merged snapshot is reused until invalidateOrderSnapshot() is called.
        if (this.orderSnapshot != null) {
            // Indices from orderSelect() stay stable across calls until invalidateOrderSnapshot()
            // is called.
            return this.orderSnapshot;
        }

        List<Trade> all = new ArrayList<>();
        if (bottomTabsController == null) {
            this.orderSnapshot = all;
            return all;
        }

        try {
            List<Trade> open = bottomTabsController.getOpenTradesList();
            if (open != null) all.addAll(open);
        } catch (Exception e) {
            // Ignore
        }

        try {
            List<Trade> pending = bottomTabsController.getPendingOrdersList();
            if (pending != null) all.addAll(pending);
        } catch (Exception e) {
            // Ignore
        }

        // Local pending orders are not merged here; ordersTotal/orderSelect count them separately.
        this.orderSnapshot = all;
        this.orderSnapshotStamp = System.currentTimeMillis();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        java.util.Iterator<Trade> dedupIter = all.iterator();
        while (dedupIter.hasNext()) {
            Trade t = dedupIter.next();
            // Keeps the first occurrence. Open trades were added first, so a ticket in both lists
            // counts as an open trade.
            if (t != null && t.getTicket() != null && !seen.add(t.getTicket())) {
                dedupIter.remove();
            }
        }

        // Remove local pending orders that already exist in the broker's open trades/pending list
        // to prevent double-counted pending orders.
        synchronized(localPendingOrders) {
            java.util.Iterator<LocalPendingOrder> iter = localPendingOrders.iterator();
            while (iter.hasNext()) {
                LocalPendingOrder lo = iter.next();
                if (!lo.isHistory) {
                    // A null local comment was sent as "BSL Robot".
                    String loComment = lo.comment != null ? lo.comment : "BSL Robot";
                    for (Trade t : all) {
                        if (t != null && lo.symbol != null && lo.symbol.equals(t.getSymbol())) {
                            String tComment = t.getComment();
                            // A local comment never carries the _MAGIC_ suffix, so the broker
                            // comment is stripped before comparing. Pending prices must agree within
                            // 0.00001; a market order fills at the broker's price, so only its comment counts.
                            if (loComment.equals(stripMagicSuffix(tComment)) && (lo.type < 2 || Math.abs(lo.openPrice - t.getOpenPrice()) <= 0.00001)) {
                                iter.remove();
                                break;
                            }
                        }
                    }
                }
            }
        }

        return all;
    }

    /**
     * Select order for further processing
     * Uses real account data from controller when available
     */
    @Override
    public boolean orderSelect(int index, int select, int pool) {
        // Both selections are cleared first, so a failed select leaves nothing selected and the
        // order getters return their defaults.
        selectedTrade = null;
        selectedLocalOrder = null;
        selectedIndex = -1;
        selectedPool = pool;

        // History is read from the controller on every call, without the cached snapshot, so its
        // indices can shift between calls.
        if (pool == 1) {
            // History trades
            if (bottomTabsController == null) {
                lastError = 4105; // ERR_NO_ORDER_SELECTED
                return false;
            }

            List<Trade> history = bottomTabsController.getClosedTradesList();
            if (history == null || history.isEmpty()) {
                lastError = 4105;
                return false;
            }

            if (select == 0) { // By position
                if (index >= 0 && index < history.size()) {
                    selectedTrade = history.get(index);
                    selectedIndex = index;
                    lastError = 0;
                    autoCacheMagicFromTrade(selectedTrade);
                    return true;
                }
            } else { // By ticket
                String ticketStr = String.valueOf(index);
                for (int i = 0; i < history.size(); i++) {
                    Trade trade = history.get(i);
                    if (trade.getTicket() != null && trade.getTicket().equals(ticketStr)) {
                        selectedTrade = trade;
                        selectedIndex = i;
                        lastError = 0;
                        autoCacheMagicFromTrade(selectedTrade);
                        return true;
                    }
                }
            }
            lastError = 4105; // ERR_NO_ORDER_SELECTED
            return false;
        }

        // Active trades + pending orders + local pending
        // Uses cached snapshot to ensure consistent indices within a single script execution
        List<Trade> orders = getAllActiveOrders();
        int serverCount = orders.size();

        // In this mode, index is a ticket number. It is compared as text against server tickets
        // and as a number against local tickets, so a ticket above Integer.MAX_VALUE cannot be
        // selected.
        if (select == 1) { // By ticket
            String ticketStr = String.valueOf(index);
            if (orders != null) {
                for (int i = 0; i < orders.size(); i++) {
                    Trade trade = orders.get(i);
                    if (trade.getTicket() != null && trade.getTicket().equals(ticketStr)) {
                        selectedTrade = trade;
                        selectedIndex = i;
                        lastError = 0;
                        autoCacheMagicFromTrade(selectedTrade);
                        return true;
                    }
                }
            }

            // Check local pending orders by ticket
            synchronized (localPendingOrders) {
                for (LocalPendingOrder localOrd : localPendingOrders) {
                    if (!localOrd.isHistory && localOrd.ticket == index) {
                        selectedLocalOrder = localOrd;
                        // selectedIndex holds the ticket here, not a position.
                        selectedIndex = index;
                        lastError = 0;
                        return true;
                    }
                }
            }

            lastError = 4105;
            return false;
        }

        // By position index: server orders(0..N-1) + local orders(N..N+M-1)
        if (index >= 0 && index < serverCount) {
            selectedTrade = orders.get(index);
            selectedIndex = index;
            lastError = 0;
            autoCacheMagicFromTrade(selectedTrade);
            return true;
        }

        // Index beyond server orders - check local pending
        int localIndex = index - serverCount;
        // Positions past the server list map to active local orders in list order: with 3 server
        // orders, index 4 selects the second non-history local order. A negative index gives a
        // negative localIndex and matches nothing.
        synchronized (localPendingOrders) {
            int activeLocalIdx = 0;
            for (LocalPendingOrder localOrd : localPendingOrders) {
                if (!localOrd.isHistory) {
                    if (activeLocalIdx == localIndex) {
                        selectedLocalOrder = localOrd;
                        selectedIndex = index;
                        lastError = 0;
                        return true;
                    }
                    activeLocalIdx++;
                }
            }
        }

        lastError = 4105;
        return false;
    }

    /**
     * Helper to extract and cache magic number from comment when a trade is selected
     */
    private void autoCacheMagicFromTrade(Trade trade) {
        if (trade != null && trade.getTicket() != null) {
            try {
                long ticket = Long.parseLong(trade.getTicket());
                // An existing map entry wins over the comment, so a magic registered at
                // confirmation is never replaced here.
                if (!ticketMagicMap.containsKey(ticket)) {
                    int magic = parseMagicFromComment(trade.getComment());
                    if (magic != 0) {
                        ticketMagicMap.put(ticket, magic);
                    }
                }
            } catch (Exception e) {
                // Ignore parse errors
            }
        }
    }

    /**
     * Helper method to parse MAGIC_ from trade comment
     */
    private int parseMagicFromComment(String comment) {
        if (comment == null || comment.isEmpty()) return 0;
        
        // Plain string parsing of the "MAGIC_<number>" marker
        int magicIndex = comment.indexOf("MAGIC_");
        if (magicIndex >= 0) {
            try {
                String afterMagic = comment.substring(magicIndex + 6);
                // Cuts at the next underscore: "Sunrise_MAGIC_42_v2" gives 42. If what follows is
                // not a number, the whole comment goes to the fallback.
                if (afterMagic.contains("_")) {
                    afterMagic = afterMagic.substring(0, afterMagic.indexOf("_"));
                }
                return Integer.parseInt(afterMagic.trim());
            } catch (Exception e) {
                // Fallback below if splitting failed
            }
        }
        
        // Fallback: take the last underscore-separated part as the magic number
        try {
            // The last underscore-separated part is used when positive, so "Grid_7" gives 7 with
            // no MAGIC_ marker. resolveTradeMagic() gives 0 for the same comment unless the trade
            // was selected earlier, which caches 7 in ticketMagicMap.
            String[] parts = comment.split("_");
            if (parts.length > 0) {
                int potentialMagic = Integer.parseInt(parts[parts.length - 1].trim());
                if (potentialMagic > 0) {
                    return potentialMagic;
                }
            }
        } catch (Exception e) {
            // Not a numeric magic condition
        }
        return 0;
    }

    @Override
    public int ordersTotal() {
        // Count active server orders
        int serverActiveCount = getAllActiveOrders().size();
        
        // Count active local pending orders
        int localActiveCount = 0;
        // The server count is taken first because a snapshot rebuild prunes local entries the
        // broker already lists; counting locals first could include them.
        synchronized (localPendingOrders) {
            for (LocalPendingOrder o : localPendingOrders) {
                if (!o.isHistory) {
                    localActiveCount++;
                }
            }
        }
        
        return serverActiveCount + localActiveCount;
    }

    @Override
    public int ordersHistoryTotal() {
        if (bottomTabsController == null) {
            return 0;
        }

        List<Trade> history = bottomTabsController.getClosedTradesList();
        return history != null ? history.size() : 0;
    }

    // ==================== ORDER FIELD GETTERS ====================

    @Override
    public long orderTicket() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.ticket;
        }
        if (selectedTrade != null && selectedTrade.getTicket() != null) {
            try {
                return Long.parseLong(selectedTrade.getTicket());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public String orderSymbol() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.symbol;
        }
        return selectedTrade != null ? selectedTrade.getSymbol() : "";
    }

    @Override
    public int orderType() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.type;
        }
        if (selectedTrade != null) {
            String type = selectedTrade.getType();
            if (type != null) {
                String upperType = type.toUpperCase();
                // Exact BUY and SELL are tested first, so plain market types never reach the
                // LIMIT/STOP substring checks. Anything unmatched returns -1.
                if (upperType.equals("BUY")) return 0;
                if (upperType.equals("SELL")) return 1;
                if (upperType.contains("BUY") && upperType.contains("LIMIT")) return 2;   // BUY_LIMIT
                if (upperType.contains("SELL") && upperType.contains("LIMIT")) return 3;  // SELL_LIMIT
                if (upperType.contains("BUY") && upperType.contains("STOP")) return 4;    // BUY_STOP
                if (upperType.contains("SELL") && upperType.contains("STOP")) return 5;   // SELL_STOP
            }
        }
        return -1;
    }

    @Override
    public double orderLots() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.lots;
        }
        return selectedTrade != null ? selectedTrade.getVolume() : 0.0;
    }

    @Override
    public double orderOpenPrice() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.openPrice;
        }
        return selectedTrade != null ? selectedTrade.getOpenPrice() : 0.0;
    }

    @Override
    public double orderClosePrice() {
        if (selectedLocalOrder != null) {
            return 0; // Not closed yet
        }
        return selectedTrade != null ? selectedTrade.getClosePrice() : 0.0;
    }

    @Override
    public double orderStopLoss() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.sl;
        }
        return selectedTrade != null ? selectedTrade.getSl() : 0.0;
    }

    @Override
    public double orderTakeProfit() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.tp;
        }
        return selectedTrade != null ? selectedTrade.getTp() : 0.0;
    }

    /**
     * Calculate live order profit from current bid/ask when available.
     * Falls back to broker-reported Trade.getProfit() if live prices are unavailable.
     *
     * Formula approximations:
     *   Forex:  profit = (close - open) × lots × 100000  (standard lot size)
     *   Metals: profit = (close - open) × lots × 100     (XAUUSD etc.)
     *
     * Quote-currency conversion for forex: divide by USDXXX if available, else
     * multiply by XXXUSD, else divide by an approximate fixed rate.
     */
    @Override
    public double orderProfit() {
        if (selectedLocalOrder != null) return 0.0; // Local pending has no P/L yet
        if (selectedTrade == null) return 0.0;

        try {
            double openPrice = selectedTrade.getOpenPrice();
            double lots = selectedTrade.getVolume();
            String type = selectedTrade.getType();
            String symbol = selectedTrade.getSymbol();

            if (openPrice <= 0 || lots <= 0 || type == null || symbol == null) {
                return selectedTrade.getProfit();
            }

            double bid = getBid(symbol);
            double ask = getAsk(symbol);
            if (bid <= 0) return selectedTrade.getProfit();

            // Symbol-aware contract size
            double contractSize = calcContractSize(symbol);

            double profitInQuote;
            String typeUp = type.toUpperCase();
            if (typeUp.equals("BUY")) {
                // Long closes at bid
                profitInQuote = (bid - openPrice) * lots * contractSize;
            } else if (typeUp.equals("SELL")) {
                // Short closes at ask
                profitInQuote = (openPrice - ask) * lots * contractSize;
            } else {
                // Pending order — no P/L yet
                return selectedTrade.getProfit();
            }

            // Convert to account currency (assume USD)
            String symUp = symbol.toUpperCase();
            // Only symbols with the default forex contract size are converted; metals, indices and
            // crypto stay in the quote currency. Characters 3..5 of the name are taken as the
            // quote currency.
            if (symUp.length() >= 6 && contractSize == 100000) {
                String quote = symUp.substring(3, 6);
                if (!"USD".equals(quote)) {
                    // Try USD-base pair first (e.g. USDJPY → divide)
                    double quoteToUsd = getBid("USD" + quote);
                    if (quoteToUsd > 0) {
                        // Example: a BUY of 1 lot USDJPY opened at 150.00 with bid 150.50 gives
                        // 0.50 × 1 × 100000 = 50000 JPY, and 50000 / 150.50 ≈ 332.23.
                        profitInQuote /= quoteToUsd;
                    } else {
                        // Try XXX-USD pair (multiply)
                        double quoteToUsdInverse = getBid(quote + "USD");
                        if (quoteToUsdInverse > 0) {
                            profitInQuote *= quoteToUsdInverse;
                        } else {
                            // Neither pair is in the tick stream: use an approximate fixed
                            // USDXXX rate as a last resort — sign and rough magnitude are right.
                            double hardRate = getHardcodedFallbackRate(quote);
                            if (hardRate > 0) {
                                // Divides like the USDXXX branch, because the table holds USDXXX
                                // rates. An unknown currency gives 0 and leaves the value in the
                                // quote currency.
                                profitInQuote /= hardRate;
                            }
                        }
                    }
                }
            }
            return profitInQuote;
        } catch (Exception e) {
            return selectedTrade.getProfit();
        }
    }

    /**
     * Last-resort USDXXX rate table for orderProfit() when neither USDXXX nor XXXUSD
     * is in the tick feed. These are fixed approximate rates, not live FX rates.
     *
     * Returns 0.0 when the quote currency is unknown — caller must then keep the
     * raw value rather than dividing by zero.
     */
    private double getHardcodedFallbackRate(String quote) {
        switch (quote) {
            case "JPY": return 150.0;
            case "CHF": return 0.88;
            case "CAD": return 1.36;
            case "SEK": return 10.5;
            case "NOK": return 10.8;
            case "DKK": return 6.9;
            case "SGD": return 1.34;
            case "HKD": return 7.8;
            case "PLN": return 4.0;
            case "ZAR": return 18.5;
            case "MXN": return 17.0;
            case "TRY": return 34.0;
            case "CNH":
            case "CNY": return 7.25;
            case "HUF": return 370.0;
            case "CZK": return 23.0;
            default: return 0.0;
        }
    }

    /**
     * Contract size lookup by symbol name.
     * Defaults match common CFD/forex brokers.
     */
    private double calcContractSize(String symbol) {
        // Checked in this order and by substring, so the first match decides. Anything unmatched
        // is treated as forex with 100000.
        if (symbol == null) return 100000;
        String s = symbol.toUpperCase();
        if (s.contains("XAU") || s.contains("GOLD")) return 100;
        if (s.contains("XAG") || s.contains("SILVER")) return 5000;
        if (s.contains("XPT") || s.contains("PLATINUM")) return 50;
        if (s.contains("BTC") || s.contains("ETH") || s.contains("LTC")) return 1;
        if (s.contains("US30") || s.contains("DOW")) return 1;
        if (s.contains("SPX") || s.contains("US500") || s.contains("SP500")) return 1;
        if (s.contains("NAS") || s.contains("US100")) return 1;
        if (s.contains("GER") || s.contains("DAX") || s.contains("DE30")) return 1;
        if (s.contains("UK100") || s.contains("FTSE")) return 1;
        if (s.contains("OIL") || s.contains("WTI") || s.contains("BRENT")) return 100;
        if (s.contains("NGAS")) return 1000;
        // Default forex
        return 100000;
    }

    @Override
    public long orderOpenTime() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.openTime;
        }
        if (selectedTrade != null && selectedTrade.getOpenTime() != null) {
            // Broker times are LocalDateTime values read in the machine's zone. Local orders
            // already hold epoch seconds.
            return selectedTrade.getOpenTime().atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        return 0;
    }

    @Override
    public long orderCloseTime() {
        if (selectedLocalOrder != null) {
            return 0; // Not closed yet
        }
        if (selectedTrade != null && selectedTrade.getCloseTime() != null) {
            return selectedTrade.getCloseTime().atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        return 0;
    }

    @Override
    public String orderComment() {
        String comment;
        if (selectedLocalOrder != null) {
            comment = selectedLocalOrder.comment;
        } else {
            comment = selectedTrade != null ? selectedTrade.getComment() : "";
        }
        // Strip internal "_MAGIC_<digits>" suffix BSL uses to track magic numbers, so
        // scripts comparing OrderComment() against their own comment still match.
        return stripMagicSuffix(comment);
    }

    /**
     * Strip a trailing "_MAGIC_<digits>" suffix from an order comment, if present.
     *
     * Examples:
     *   "Sunrise_MAGIC_42"             -> "Sunrise"
     *   "MyEA_MAGIC_99999"             -> "MyEA"
     *   "MyEA"                         -> "MyEA"     (no magic suffix)
     *   "User_MAGIC_typed manually"    -> same       (followed by text, not digits)
     *   null or ""                     -> ""
     */
    private String stripMagicSuffix(String comment) {
        if (comment == null || comment.isEmpty()) return "";
        // lastIndexOf means only the final marker counts: "A_MAGIC_1_MAGIC_2" becomes "A_MAGIC_1".
        int idx = comment.lastIndexOf("_MAGIC_");
        if (idx < 0) return comment;
        // Verify everything after the marker is digits only
        String suffix = comment.substring(idx + "_MAGIC_".length());
        if (suffix.isEmpty()) return comment;
        for (int i = 0; i < suffix.length(); i++) {
            char c = suffix.charAt(i);
            if (c < '0' || c > '9') return comment;  // not purely numeric
        }
        return comment.substring(0, idx);
    }

    @Override
    public int orderMagicNumber() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.magic;
        }
        if (selectedTrade != null) {
            // Cached magic for this ticket first
            try {
                long ticket = Long.parseLong(selectedTrade.getTicket());
                Integer cachedMagic = ticketMagicMap.get(ticket);
                // A cached 0 is ignored; registerTicketMagic() never stores one anyway.
                if (cachedMagic != null && cachedMagic != 0) return cachedMagic;
            } catch (Exception ignored) {}

            // Attempt extraction from comment
            String comment = selectedTrade.getComment();
            int extracted = parseMagicFromComment(comment);
            if (extracted != 0) {
                try {
                    long ticket = Long.parseLong(selectedTrade.getTicket());
                    // A successful parse is cached, so each ticket's comment is parsed once.
                    ticketMagicMap.put(ticket, extracted);
                } catch (Exception ignored) {}
                return extracted;
            }
            
            // Debug: MAGIC not found
            System.out.println("⚠️ orderMagicNumber: ticket=" + selectedTrade.getTicket() 
                + " comment='" + comment + "' → MAGIC=0 (not found!)");
        }
        return 0;
    }

    public double orderCommission() {
        return selectedTrade != null ? selectedTrade.getCommission() : 0.0;
    }

    public double orderSwap() {
        return selectedTrade != null ? selectedTrade.getSwap() : 0.0;
    }

    // ==================== INDICATOR FUNCTIONS ====================

    @Override
    public int createIndicatorHandle(String indicator, String symbol, int period, Object[] params) {
        // Indicator handles are not supported by the live bridge
        return -1;
    }

    @Override
    public boolean copyBuffer(int handle, int buffer, int start, int count, double[] result) {
        // Indicator buffers are not supported by the live bridge
        return false;
    }

    // ==================== UTILITY FUNCTIONS ====================

    @Override
    public void print(String message) {
        System.out.println("[BSL] " + message);
        liveLog("PRINT", message);
    }

    /**
     * Live console + on-disk journal, never popup. A strategy that calls this every tick
     * would otherwise spawn dialogs without bound.
     */
    @Override
    public void alert(String message) {
        System.out.println("🔔 [BSL ALERT] " + message);
        // Force the journal so the alert is on disk right away.
        liveLog("ALERT", message);
        flushLiveLog();
    }

    /**
     * A strategy may update its comment on every tick, so the journal write is
     * change-gated and rate-limited to at most one comment line per
     * {@link #COMMENT_MIN_GAP_MS}. The console still sees every call.
     */
    private volatile String lastLoggedComment = null;
    private volatile long lastCommentLogAt = 0;
    private static final long COMMENT_MIN_GAP_MS = 1000;

    // Account snapshot logging state (see updateCachedAccountData)
    private volatile String lastAccountSnapshot = null;
    private volatile long lastAccountLogAt = 0;
    private static final long ACCOUNT_MIN_GAP_MS = 1000;

    @Override
    public void comment(String text) {
        System.out.println("💬 [BSL COMMENT] " + text);
        // The console line above already printed "null"; the journal records it as empty text.
        if (text == null) text = "";
        if (text.equals(lastLoggedComment)) return;          // unchanged — nothing new to record
        long now = System.currentTimeMillis();
        // A changed text dropped by the rate limit is not remembered. "A" at 0 ms is logged, "B"
        // at 400 ms is skipped, and "B" again at 1200 ms is logged then.
        if (now - lastCommentLogAt < COMMENT_MIN_GAP_MS) return; // rate-limit the disk write
        lastCommentLogAt = now;
        lastLoggedComment = text;
        // Keep it on one line — the journal is one record per line.
        liveLog("COMMENT", text.replace("\r", " ").replace("\n", " | "));
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public void resetLastError() {
        lastError = 0;
    }

    // ==================== CHART OBJECT FUNCTIONS ====================

    @Override
    public boolean objectCreate(String name, int type, int subwindow, long time1, double price1) {
        // Would need chart integration
        return false;
    }

    @Override
    public boolean objectDelete(String name) {
        return false;
    }

    @Override
    public boolean objectSet(String name, int property, double value) {
        return false;
    }

    @Override
    public double objectGet(String name, int property) {
        return 0;
    }

    // ==================== HELPER METHODS ====================

    /**
     * Called when the server confirms or rejects an order; completes the waiting future.
     */
    public void onOrderResponse(String orderId, long ticket, boolean success, String message) {
        // remove() comes first, so a duplicate response for the same orderId finds no future and
        // completes nothing.
        CompletableFuture<Long> future = pendingOrderResponses.remove(orderId);
        if (future != null) {
            // A failure completes with -1. orderSend() treats that as a rejection (no ticket), not
            // as a timeout.
            future.complete(success ? ticket : -1);
        }
        if (success && ticket > 0) {
            // Recorded whether or not a future was still waiting, for example after orderSend()
            // has timed out.
            orderIdToRealTicket.put(orderId, ticket);
        }
    }

    /**
     * Close ACK from server.
     *
     * Acts only on the bridge's own closes (a ticket holding an in-flight slot): the answer to
     * a close the user made from the Trade tab is left to the Trade tab. For its own close it
     * completes the pending close future, records a successful close in
     * recentlyClosedTickets, notifies the UI for full closes, and always releases
     * the in-flight slot.
     */
    public void onCloseResponse(String ticketKey, boolean success, String message) {
        if (!closeInFlightTickets.contains(ticketKey)) return;
        CompletableFuture<Boolean> future = pendingCloseResponses.remove(ticketKey);
        if (future != null) {
            // Server ACK (or explicit reject) — release the pending close future.
            future.complete(success);
        }
        if (success && ticketKey != null && !ticketKey.isEmpty()) {
            // Record the close with a TTL so later orderClose() calls for this ticket are absorbed.
            recentlyClosedTickets.put(ticketKey, System.currentTimeMillis());
            // Notify the UI only for a full close; after a partial close the position
            // is still open.
            boolean wasPartial = partialCloseTickets.remove(ticketKey);
            if (!wasPartial && bottomTabsController != null) {
                try {
                    bottomTabsController.onRobotCloseConfirmed(ticketKey);
                } catch (Exception e) {
                    System.err.println("⚠️ onRobotCloseConfirmed notify failed: " + e.getMessage());
                }
            }
        } else if (ticketKey != null) {
            // A failed close also clears the partial mark, so a later full close of the same
            // ticket is reported to the UI.
            partialCloseTickets.remove(ticketKey);
        }
        // Release the in-flight close slot so re-close attempts can claim it again.
        inFlightRelease(ticketKey);
    }

    private String getOrderTypeForPayload(int cmd) {
        switch (cmd) {
            // cmd 0, 1 and any unknown value map to "Market".
            case 2: return "Buy Limit";
            case 3: return "Sell Limit";
            case 4: return "Buy Stop";
            case 5: return "Sell Stop";
            default: return "Market";
        }
    }

    public double normalizeDouble(double value, int digits) {
        double factor = Math.pow(10, digits);
        // Example: 1.234567 with 5 digits becomes 123456.7, which rounds to 123457, giving
        // 1.23457. Math.round rounds halves up.
        return Math.round(value * factor) / factor;
    }
}
