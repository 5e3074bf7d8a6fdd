package com.zalronix.bsl.runtime;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.controller.BottomTabsAreaController;
import com.zalronix.sound.JournalManager;
import com.zalronix.model.AccountDetails;
import com.zalronix.model.Trade;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

/**
 * BSLTradingBridge - Connects BSL Robot trading functions to TradingIntegrationManager
 *
 * - Caches account data from the UI thread
 * - Matches order responses to requests by orderId
 */
public class BSLTradingBridge implements BSLEnvironment.TradingContext {

    // Singleton instance
    private static final BSLTradingBridge INSTANCE = new BSLTradingBridge();
    /**
     * The instance is created when the class loads, and its constructor starts the cleanup thread
     * at that moment.
     */
    public static BSLTradingBridge getInstance() { return INSTANCE; }

    // Trading manager for sending orders to broker
    private TradingIntegrationManager tradingManager;

    // UI Controller reference for position queries
    private BottomTabsAreaController bottomTabsController;

    // Pending order requests awaiting response
    // Key: orderId (EA_timestamp_threadId), Value: CompletableFuture containing ticket number
    private final Map<String, CompletableFuture<Long>> pendingOrderResponses = new ConcurrentHashMap<>();

    // Pending close requests awaiting response
    // Key: ticket number, Value: CompletableFuture containing success boolean
    private final Map<String, CompletableFuture<Boolean>> pendingCloseResponses = new ConcurrentHashMap<>();

    // Timeout for waiting for order response (5 seconds)
    private static final long RESPONSE_TIMEOUT_MS = 5000;
    // Timeout for close responses (1.5 seconds)
    private static final long CLOSE_RESPONSE_TIMEOUT_MS = 1500;

    // In-flight close markers together with the time they were acquired, so a marker that is
    // never released can be evicted after CLOSE_INFLIGHT_TTL_MS.
    private final java.util.Set<String> closeInFlightTickets = ConcurrentHashMap.newKeySet();
    private final java.util.Set<String> partialCloseTickets = ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.ConcurrentHashMap<String, Long> closeInFlightAddedAt = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long CLOSE_INFLIGHT_TTL_MS = 30_000L; // matches the 30 s close-response timeout

    /** Enter the in-flight close marker; false if already present. */
    private boolean inFlightAcquire(String ticket) {
        // The set add is the atomic gate; the timestamp is written afterwards. A cleanup sweep
        // running between the two lines simply does not see the ticket yet.
        if (closeInFlightTickets.add(ticket)) { closeInFlightAddedAt.put(ticket, System.currentTimeMillis()); return true; }
        return false;
    }
    /** Release a close marker from both the set and its timestamp map. */
    private void inFlightRelease(String ticket) {
        closeInFlightTickets.remove(ticket);
        closeInFlightAddedAt.remove(ticket);
    }

    // Recently closed tickets with their close time; repeated closes within the TTL are absorbed.
    private final java.util.concurrent.ConcurrentHashMap<String, Long> recentlyClosedTickets =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static final long RECENTLY_CLOSED_TTL_MS = 30_000L;

    // Recently opened order keys with their open time; a repeated open of the same key within
    // the cooldown is absorbed. Market orders use OPEN_COOLDOWN_MS.
    private final java.util.concurrent.ConcurrentHashMap<String, Long> recentlyOpenedKeys =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static final long OPEN_COOLDOWN_MS = 200L;

    /**
     * Shorter duplicate window for PENDING orders (type >= 2). MARKET orders keep the
     * full {@link #OPEN_COOLDOWN_MS}.
     */
    private static final long PENDING_COOLDOWN_MS = 20L;
    private java.util.concurrent.ScheduledFuture<?> antiDuplicateCleanupTask;

    /** Called once after construction. Spawns a 30s cleanup task for the anti-duplicate registries. */
    private void startAntiDuplicateCleanup() {
        if (antiDuplicateCleanupTask != null) return;
        // The thread is a daemon, so this scheduler never keeps the JVM alive on exit.
        java.util.concurrent.ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BSL-AntiDuplicate-Cleanup");
            t.setDaemon(true);
            return t;
        });
        // First sweep 30 s after start, then every 30 s. The catch keeps an exception inside the
        // task from ending the schedule, since scheduleAtFixedRate stops all later runs once a run
        // throws.
        antiDuplicateCleanupTask = exec.scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                int removedClosed = 0; int removedOpened = 0; int removedInFlight = 0;
                var it1 = recentlyClosedTickets.entrySet().iterator();
                while (it1.hasNext()) {
                    var e = it1.next();
                    if (now - e.getValue() > RECENTLY_CLOSED_TTL_MS) { it1.remove(); removedClosed++; }
                }
                // Opened keys: remove once past the market cooldown window.
                var it2 = recentlyOpenedKeys.entrySet().iterator();
                while (it2.hasNext()) {
                    var e = it2.next();
                    // Every opened key is swept against the 200 ms market window, pending keys
                    // included. A stale key that is still present does no harm, because compute in
                    // orderSend checks the cooldown again.
                    if (now - e.getValue() > OPEN_COOLDOWN_MS) { it2.remove(); removedOpened++; }
                }
                // In-flight close markers older than the TTL are treated as leaked.
                var it3 = closeInFlightAddedAt.entrySet().iterator();
                while (it3.hasNext()) {
                    var e = it3.next();
                    // An in-flight marker has to leave both collections. Removing it from the set
                    // alone would keep blocking nothing but would leave its timestamp behind
                    // forever.
                    if (now - e.getValue() > CLOSE_INFLIGHT_TTL_MS) {
                        closeInFlightTickets.remove(e.getKey()); it3.remove(); removedInFlight++;
                        System.out.println("[ROBOT-LOG] \ud83e\uddf9 V103 in-flight EVICTED (leaked >30s) ticket=" + e.getKey());
                    }
                }
                if (removedClosed > 0 || removedOpened > 0 || removedInFlight > 0) {
                    System.out.println("[ROBOT-LOG] \ud83e\uddf9 V47.2/V103 cleanup: evicted " + removedClosed
                        + " closed + " + removedOpened + " opened + " + removedInFlight
                        + " in-flight entries (remaining: " + recentlyClosedTickets.size()
                        + " closed, " + recentlyOpenedKeys.size() + " opened, "
                        + closeInFlightTickets.size() + " in-flight)");
                }
            } catch (Exception ignore) {}
        }, 30L, 30L, TimeUnit.SECONDS);
    }

    // Max pending orders (prevent flooding broker)
    private static final int MAX_PENDING_ORDERS = 10;

    // Optimistic ticket generator for async mode
    private final AtomicLong optimisticTicketCounter = new AtomicLong(900000);
    private final Map<Long, String> optimisticTickets = new ConcurrentHashMap<>(); // local ticket -> orderId
    private final Map<String, Long> orderIdToRealTicket = new ConcurrentHashMap<>();
    // Local pending orders (for async mode) - thread-safe list
    private final List<LocalPendingOrder> localPendingOrders = Collections.synchronizedList(new ArrayList<>());
    private volatile LocalPendingOrder selectedLocalOrder = null;
    // Async mode ticket counter
    private final AtomicLong asyncTicketCounter = new AtomicLong(100000);
    // Last timestamp handed out for an orderId, so two ids never share one millisecond
    private final AtomicLong lastOrderIdStamp = new AtomicLong(0);

    private long nextOrderIdStamp() {
        return lastOrderIdStamp.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
    }


    // Listener for chart integration - notifies when pending orders are added/removed
    public interface PendingOrderChartListener {
        void onPendingOrderPlaced(String symbol, long ticket, int type, double openPrice, double sl, double tp);
        void onPendingOrderRemoved(String symbol, long ticket);
    }

    private volatile PendingOrderChartListener pendingOrderChartListener;

    /**
     * LocalPendingOrder - Represents a pending order in async mode
     */
    public static class LocalPendingOrder {
        /**
         * ticket starts as a local number and is overwritten with the broker ticket once a pending
         * order is confirmed. isHistory marks an entry as removed for selection, counting and
         * notification.
         */
        public long ticket;
        public String symbol;
        public int type; // OP_BUYLIMIT, OP_SELLLIMIT, etc.
        public double lots;
        public double openPrice;
        public double sl;
        public double tp;
        public String comment;
        public int magic;
        public long openTime;
        public boolean isHistory = false;

        public LocalPendingOrder(long ticket, String symbol, int type, double lots,
                                 double openPrice, double sl, double tp, String comment, int magic) {
            this.ticket = ticket;
            this.symbol = symbol;
            this.type = type;
            this.lots = lots;
            this.openPrice = openPrice;
            this.sl = sl;
            this.tp = tp;
            this.comment = comment;
            this.magic = magic;
            // openTime is in epoch seconds, the same unit as orderOpenTime and the age check in
            // syncLocalPendingWithBroker.
            this.openTime = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Set listener for pending order chart integration
     */
    public void setPendingOrderChartListener(PendingOrderChartListener listener) {
        this.pendingOrderChartListener = listener;
    }

    /**
     * Notify listener when pending order is added
     */
    private void notifyPendingOrderPlaced(String symbol, long ticket, int type, double openPrice, double sl, double tp) {
        PendingOrderChartListener listener = pendingOrderChartListener;
        if (listener != null) {
            Platform.runLater(() -> listener.onPendingOrderPlaced(symbol, ticket, type, openPrice, sl, tp));
        }
    }

    /**
     * Notify listener when pending order is removed
     */
    private void notifyPendingOrderRemoved(String symbol, long ticket) {
        PendingOrderChartListener listener = pendingOrderChartListener;
        if (listener != null) {
            Platform.runLater(() -> listener.onPendingOrderRemoved(symbol, ticket));
        }
    }

    // Cached account data updated from UI thread
    private volatile double cachedBalance = 0.0;
    private volatile double cachedEquity = 0.0;
    private volatile double cachedFreeMargin = 0.0;
    private volatile double cachedMargin = 0.0;
    private volatile double cachedProfit = 0.0;
    private volatile int cachedLeverage = 100;
    private volatile String cachedCurrency = "USD"; // Default fallback

    /**
     * Update cached account data - call this from UI thread periodically
     */
    public void updateCachedAccountData(double balance, double equity, double freeMargin, double margin, double profit, int leverage, String currency) {
        this.cachedBalance = balance;
        this.cachedEquity = equity;
        this.cachedFreeMargin = freeMargin;
        this.cachedMargin = margin;
        this.cachedProfit = profit;
        // A leverage of 0 or less, or a null or empty currency, keeps the previous cached value.
        if (leverage > 0) {
            this.cachedLeverage = leverage;
        }
        if (currency != null && !currency.isEmpty()) {
            this.cachedCurrency = currency;
        }
        // Forward the same figures to the BSLEngine.
        com.zalronix.bsl.runtime.BSLEngine.getInstance().updateAccountData(balance, equity, freeMargin, margin, profit);
    }

    // Overload keeping the current leverage and currency
    public void updateCachedAccountData(double balance, double equity, double freeMargin, double margin, double profit) {
        // The cached leverage and currency are passed back in, so this overload never changes
        // them.
        updateCachedAccountData(balance, equity, freeMargin, margin, profit, this.cachedLeverage, this.cachedCurrency);
    }

    // Current trading context
    private String currentSymbol = "EURUSD";
    private int currentPeriod = 60; // H1 in minutes

    // Order selection state
    private Trade selectedTrade = null;
    private int selectedIndex = -1;
    private int selectedPool = 0; // 0=MODE_TRADES, 1=MODE_HISTORY

    // Last error code
    private int lastError = 0;

    // Scheduler for async account data refresh
    private java.util.concurrent.ScheduledFuture<?> accountRefreshFuture;
    private java.util.concurrent.ScheduledExecutorService accountRefreshExecutor;

    /**
     * This constructor leaves tradingManager null and starts no cleanup task, so isReady() returns
     * false on such an instance.
     */
    protected BSLTradingBridge(boolean z) {}

    // Singleton constructor (only used by INSTANCE field initializer)
    private BSLTradingBridge() {
        this.tradingManager = TradingIntegrationManager.getInstance();
        startAntiDuplicateCleanup();
    }

    // Setters
    /**
     * Set BottomTabsAreaController reference for position/order queries
     */
    public void setBottomTabsController(BottomTabsAreaController controller) {
        this.bottomTabsController = controller;
        System.out.println("\u2705 BSLTradingBridge: BottomTabsController connected");

        // Cache account data as soon as the controller is connected
        if (controller != null) {
            try {
                AccountDetails initialAccount = controller.getCurrentAccountDetails();
                if (initialAccount != null) {
                    updateCachedAccountData(
                        initialAccount.getBalance(),
                        initialAccount.getEquity(),
                        initialAccount.getFreeMargin(),
                        initialAccount.getMargin(),
                        initialAccount.getProfit(),
                        initialAccount.getLeverageAsInt(),
                        initialAccount.getCurrency() != null ? initialAccount.getCurrency() : "USD"
                    );
                    System.out.println("\u2705 BSLTradingBridge: Account data cached - Balance=" + initialAccount.getBalance() + " FreeMargin=" + initialAccount.getFreeMargin());
                } else {
                    System.out.println("\u26a0\ufe0f BSLTradingBridge: AccountDetails is null at connect time - will refresh later");
                }
            } catch (Exception e) {
                System.err.println("\u26a0\ufe0f BSLTradingBridge: Could not cache initial account data: " + e.getMessage());
            }

            // Start background refresh for account data
            startAccountDataRefresh();
        }
    }

    /**
     * Every order path checks this first and fails with lastError 4106 when it returns false.
     */
    public boolean isReady() {
        return tradingManager != null && tradingManager.isIntegrationActive();
    }

    /**
     * Refresh cached account data on the FX thread, waiting up to 2 seconds for it
     */
    public void refreshAccountDataFromFXThread() {
        if (bottomTabsController == null) {
            System.out.println("\u26a0\ufe0f BSLTradingBridge: bottomTabsController is NULL - cannot refresh account data");
            return;
        }

        try {
            CountDownLatch latch = new CountDownLatch(1);

            Platform.runLater(() -> {
                try {
                    AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                    if (accountData != null) {
                        updateCachedAccountData(
                            accountData.getBalance(),
                            accountData.getEquity(),
                            accountData.getFreeMargin(),
                            accountData.getMargin(),
                            accountData.getProfit(),
                            accountData.getLeverageAsInt(),
                            accountData.getCurrency() != null ? accountData.getCurrency() : "USD"
                        );
                        System.out.println("\u2705 BSLTradingBridge: Account data refreshed from FX thread - Balance=" + accountData.getBalance() + " FreeMargin=" + accountData.getFreeMargin() + " Equity=" + accountData.getEquity());
                    } else {
                        System.out.println("\u26a0\ufe0f BSLTradingBridge: getCurrentAccountDetails() returned null");
                    }
                } catch (Exception e) {
                    System.err.println("\u274c BSLTradingBridge: Error refreshing account data: " + e.getMessage());
                } finally {
                    latch.countDown();
                }
            });

            // Wait at most 2 seconds for the FX thread
            latch.await(2, TimeUnit.SECONDS);

        } catch (Exception e) {
            System.err.println("\u274c BSLTradingBridge: refreshAccountDataFromFXThread failed: " + e.getMessage());
        }
    }

    /**
     * Start background refresh of account data from Platform thread
     * This ensures BSL can read account values even when robot is running
     */
    public void startAccountDataRefresh() {
        // This guard prevents a second scheduler. stopAccountDataRefresh nulls the field, so a
        // later call starts a fresh one.
        if (accountRefreshFuture != null) return;

        // Keep the cache up to date from a background scheduler without blocking on the FX thread.
        accountRefreshExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BSL-AccountRefresh");
            t.setDaemon(true);
            return t;
        });
        accountRefreshFuture = accountRefreshExecutor.scheduleAtFixedRate(() -> {
            try {
                if (bottomTabsController != null) {
                    // Read on the FX thread without waiting for it.
                    Platform.runLater(() -> {
                        try {
                            AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                            // Reads with a balance of 0 or less are skipped, so a blank read never
                            // overwrites a cache that was already filled.
                            if (accountData != null && accountData.getBalance() > 0) {
                                updateCachedAccountData(
                                    accountData.getBalance(),
                                    accountData.getEquity(),
                                    accountData.getFreeMargin(),
                                    accountData.getMargin(),
                                    accountData.getProfit()
                                );
                            }
                        } catch (Exception ignored) {}
                    });
                }
            } catch (Exception ignored) {}
        }, 1, 5, TimeUnit.SECONDS); // First at 1s, then every 5s

        System.out.println("\u2705 BSLTradingBridge: Account data refresh started (every 5s)");
    }

    public void stopAccountDataRefresh() {
        if (accountRefreshFuture != null) {
            accountRefreshFuture.cancel(false);
            accountRefreshFuture = null;
            accountRefreshExecutor.shutdown();
            accountRefreshExecutor = null;
        }
    }

    /**
     * Clear stale local pending orders when the broker shows no open orders at all.
     * Local orders younger than 10 seconds keep the list intact.
     */
    private void syncLocalPendingWithBroker() {
        if (localPendingOrders.isEmpty()) return;
        try {
            int brokerOpenCount = 0;

            if (bottomTabsController != null) {
                List<Trade> openList = bottomTabsController.getOpenTradesList();
                if (openList != null) {
                    brokerOpenCount = openList.size();
                }
            }

            // Simple check: if broker has NO open/pending orders at all,
            // don't let local pending orders exist (they can't be real)
            if (brokerOpenCount == 0) {
                // Broker presence is judged only from the open trades list.
                long nowSec = System.currentTimeMillis() / 1000;
                boolean hasNonStale = false;
                synchronized (localPendingOrders) {
                    // Keep everything while any local pending order was created in the last 10 seconds
                    // (give broker time to sync)
                    for (LocalPendingOrder lpo : localPendingOrders) {
                        if (!lpo.isHistory) {
                            long age = nowSec - lpo.openTime;
                            // Worked example: a local order created at 1000 s and checked at 1008
                            // s is 8 s old, so the whole list is kept.
                            if (age < 10) { hasNonStale = true; break; }
                        }
                    }
                    if (!hasNonStale && !localPendingOrders.isEmpty()) {
                        System.out.println("\ud83e\uddf9 Sync: Broker shows 0 orders - clearing stale local pending orders");
                        for (LocalPendingOrder lpo : localPendingOrders) {
                            if (!lpo.isHistory) {
                                lpo.isHistory = true;
                                notifyPendingOrderRemoved(lpo.symbol, lpo.ticket);
                            }
                        }
                        localPendingOrders.removeIf(o -> o.isHistory);
                    }
                }
            }
        } catch (Exception e) {
            // Silently ignore sync errors - not critical
        }
    }

    /**
     * Notify BSL that pending orders were deleted from UI.
     * Clears local pending list and removes chart lines.
     * @param remaining Number of pending orders remaining in UI (0 = clear all)
     */
    public void notifyPendingOrdersDeleted(int remaining) {
        synchronized (localPendingOrders) {
            // A count of 0 clears the list outright, history entries included.
            if (remaining == 0) {
                // All pending orders deleted - clear everything
                for (LocalPendingOrder lpo : localPendingOrders) {
                    if (!lpo.isHistory) {
                        lpo.isHistory = true;
                        notifyPendingOrderRemoved(lpo.symbol, lpo.ticket);
                    }
                }
                localPendingOrders.clear();
                System.out.println("\ud83e\uddf9 All local pending orders cleared (0 remaining in UI)");
            } else {
                // Some pending orders deleted - can't be more precise without ticket tracking
                // Count current active local pending orders
                int activeCount = 0;
                for (LocalPendingOrder lpo : localPendingOrders) {
                    if (!lpo.isHistory) activeCount++;
                }
                // Worked example: 5 active entries with 2 remaining removes the first 3 active
                // entries in insertion order.
                if (activeCount > remaining) {
                    // Remove excess entries (oldest first)
                    int toRemove = activeCount - remaining;
                    int removed = 0;
                    var it = localPendingOrders.iterator();
                    while (it.hasNext() && removed < toRemove) {
                        LocalPendingOrder lpo = it.next();
                        if (!lpo.isHistory) {
                            lpo.isHistory = true;
                            notifyPendingOrderRemoved(lpo.symbol, lpo.ticket);
                            it.remove();
                            removed++;
                        }
                    }
                    System.out.println("\ud83e\uddf9 Removed " + removed + " local pending orders (" + remaining + " remaining in UI)");
                }
            }
        }
        // Clear selection since orders may have changed
        selectedLocalOrder = null;
    }

    public void setCurrentSymbol(String symbol) { this.currentSymbol = symbol; }
    public void setCurrentPeriod(int period) { this.currentPeriod = period; }

    // ============ MARKET DATA FUNCTIONS ============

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
        // Unlike getAsk(String), this dereferences tradingManager with no null check.
        var quote = tradingManager.getQuote(currentSymbol);
        return quote != null ? quote.ask : 0;
    }

    @Override
    public double getBid() {
        var quote = tradingManager.getQuote(currentSymbol);
        return quote != null ? quote.bid : 0;
    }

    /** Ask for a specific symbol (0 if unknown). */
    public double getAsk(String symbol) {
        if (tradingManager == null) return 0;
        var quote = tradingManager.getQuote(symbol);
        return quote != null ? quote.ask : 0;
    }

    /** Bid for a specific symbol (0 if unknown). */
    public double getBid(String symbol) {
        if (tradingManager == null) return 0;
        var quote = tradingManager.getQuote(symbol);
        return quote != null ? quote.bid : 0;
    }

    /** Digits cache per symbol (seeded from the broker specification or detected from quotes). */
    private final ConcurrentHashMap<String, Integer> symbolDigits = new ConcurrentHashMap<>();

    @Override
    public double getPoint() {
        return getPoint(currentSymbol);
    }

    /**
     * Point for a symbol = 10^-digits, derived from the symbol's digits.
     */
    public double getPoint(String symbol) {
        return pointForDigits(getDigits(symbol));
    }

    @Override
    public int getDigits() {
        return getDigits(currentSymbol);
    }

    /**
     * Digits for a symbol. Sources, in priority:
     *  1. cached value (seeded via {@link #setSymbolDigits(String, int)} or detected earlier),
     *  2. runtime detection from the live quote's decimal precision,
     *  3. conservative per-asset fallback (JPY/metals/crypto/indices) - only when no quote yet.
     */
    public int getDigits(String symbol) {
        // A null or empty symbol gets 5 and nothing is cached.
        if (symbol == null || symbol.isEmpty()) return 5;
        Integer seeded = symbolDigits.get(symbol);
        // A seeded value always wins. A detected value is cached too, so the first detection stays
        // for the rest of the run unless setSymbolDigits replaces it.
        if (seeded != null) return seeded;
        int detected = detectDigitsFromQuote(symbol);
        if (detected > 0) {
            symbolDigits.put(symbol, detected);
            System.out.println("\ud83d\udcd0 Digits for " + symbol + " detected as " + detected
                + " (point " + pointForDigits(detected) + ")");
            return detected;
        }
        // The fallback is not cached, so the next call tries quote detection again.
        return fallbackDigits(symbol);
    }

    /** Detect digits from a live tick's decimal precision. */
    private int detectDigitsFromQuote(String symbol) {
        if (tradingManager == null) return 0;
        var q = tradingManager.getQuote(symbol);
        if (q == null) return 0;
        double ref = (q.bid > 0) ? q.bid : q.ask;
        if (ref <= 0) return 0;
        // Worked example: bid 1.0850 gives 3, because trailing zeros are stripped, and ask 1.08503
        // gives 5, so the result is 5. Taking the larger of the two lessens the effect of a price
        // that ends in zeros.
        int d = Math.max(decimalsOf(q.bid), decimalsOf(q.ask));
        // The accepted range 0 to 8 matches the cases of pointForDigits.
        return (d >= 0 && d <= 8) ? d : 0;
    }

    private int decimalsOf(double price) {
        if (price <= 0) return -1;
        // BigDecimal.valueOf goes through Double.toString, and toPlainString avoids exponent form,
        // so 0.00001 is read as "0.00001" and counts 5 decimals.
        String s = BigDecimal.valueOf(price).stripTrailingZeros().toPlainString();
        int dot = s.indexOf('.');
        return dot < 0 ? 0 : (s.length() - dot - 1);
    }

    /** Conservative per-asset digits fallback when no quote has arrived yet. */
    private int fallbackDigits(String symbol) {
        String s = symbol.toUpperCase();
        // Order matters because matching uses contains. "USDJPY" gives 3, "XAUUSD" gives 2, and
        // anything unmatched gives 5.
        if (s.contains("JPY")) return 3;
        if (s.contains("XAU") || s.contains("GOLD")) return 2;
        if (s.contains("XAG") || s.contains("SILVER")) return 3;
        if (s.contains("BTC") || s.contains("ETH") || s.contains("LTC") || s.contains("XRP")
            || s.contains("BCH") || s.contains("USD30") || s.contains("NAS") || s.contains("SPX")
            || s.contains("US30")) return 2;
        return 5;
    }

    /** Point size for a digits count (3 -> 0.001, 5 -> 0.00001, ...). */
    private double pointForDigits(int digits) {
        switch (digits) {
            case 0: return 1.0;
            case 1: return 0.1;
            case 2: return 0.01;
            case 3: return 0.001;
            case 4: return 0.0001;
            case 5: return 0.00001;
            case 6: return 0.000001;
            case 7: return 0.0000001;
            case 8: return 0.00000001;
            // getDigits only produces 0 to 8, so getPoint never reaches this default.
            default: return 0.0001;
        }
    }

    /**
     * Seed the broker digits for a symbol from the symbol specification (0..8 only).
     */
    public void setSymbolDigits(String symbol, int digits) {
        if (symbol == null || symbol.isEmpty()) return;
        if (digits < 0 || digits > 8) return;
        symbolDigits.put(symbol, digits);
        System.out.println("\ud83d\udcd0 Digits for " + symbol + " set to " + digits + " from the broker specification");
    }

    @Override
    public double getOpen(int shift) {
        // Only have current price, not historical
        return getBid();
    }

    @Override
    public double getHigh(int shift) {
        // shift is ignored. A quote with no high or low falls back to the current bid.
        var quote = tradingManager.getQuote(currentSymbol);
        return quote != null && quote.high != null ? quote.high : getBid();
    }

    @Override
    public double getLow(int shift) {
        var quote = tradingManager.getQuote(currentSymbol);
        return quote != null && quote.low != null ? quote.low : getBid();
    }

    @Override
    public double getClose(int shift) {
        // Only the current price is available
        return getBid();
    }

    @Override
    public long getVolume(int shift) {
        return 0; // Not available
    }

    @Override
    public long getTime(int shift) {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public int getBars() {
        return 1000;
    }

    // ============ ACCOUNT FUNCTIONS ============
    // Uses locally cached values updated by background refresh from Platform thread.

    @Override
    public double getAccountBalance() {
        // A cached 0 is taken as "not loaded yet". The direct read that follows runs on the
        // caller's thread.
        if (cachedBalance > 0) {
            return cachedBalance;
        }

        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null && accountData.getBalance() > 0) {
                    cachedBalance = accountData.getBalance();
                    return accountData.getBalance();
                }
            }
        } catch (Exception ignored) {}

        return cachedBalance; // Returns cached (0 if not yet refreshed)
    }

    @Override
    public double getAccountEquity() {
        if (cachedEquity > 0) {
            return cachedEquity;
        }

        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null && accountData.getEquity() > 0) {
                    cachedEquity = accountData.getEquity();
                    return accountData.getEquity();
                }
            }
        } catch (Exception ignored) {}

        return cachedEquity;
    }

    @Override
    public double getAccountFreeMargin() {
        if (cachedFreeMargin > 0) {
            return cachedFreeMargin;
        }

        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null && accountData.getFreeMargin() > 0) {
                    cachedFreeMargin = accountData.getFreeMargin();
                    return accountData.getFreeMargin();
                }
            }
        } catch (Exception ignored) {}

        return cachedFreeMargin;
    }

    /**
     * Get current margin used from account
     */
    public double getAccountMargin() {
        // Margin, profit, leverage and currency read the live value first and fall back to the
        // cache, the reverse of balance, equity and free margin.
        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null) {
                    return accountData.getMargin();
                }
            }
        } catch (Exception ignored) {}
        return cachedMargin;
    }

    /**
     * Get account leverage
     */
    public int getAccountLeverage() {
        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null) {
                    int liveLeverage = accountData.getLeverageAsInt();
                    if (liveLeverage > 0) {
                        return liveLeverage;
                    }
                }
            }
        } catch (Exception ignored) {}
        return cachedLeverage;
    }

    /**
     * Get account currency
     */
    @Override
    public String getAccountCurrency() {
        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null && accountData.getCurrency() != null) {
                    return accountData.getCurrency();
                }
            }
        } catch (Exception ignored) {}
        return cachedCurrency; // Return cached/default value
    }

    @Override
    public long getAccountNumber() {
        String accountNum = tradingManager.getCurrentSessionAccountNumber();
        if (accountNum != null) {
            try {
                // Worked example: "ACC-12345" gives 12345. A number with no digits leaves "",
                // which throws and returns 0.
                return Long.parseLong(accountNum.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Get current account profit (floating P/L) from account
     */
    public double getAccountProfit() {
        try {
            if (bottomTabsController != null) {
                AccountDetails accountData = bottomTabsController.getCurrentAccountDetails();
                if (accountData != null) {
                    return accountData.getProfit();
                }
            }
        } catch (Exception ignored) {}
        return cachedProfit;
    }

    // ============ ORDER FUNCTIONS ============

    @Override
    public long orderSend(String symbol, int type, double volume, double price, int slippage,
                          double sl, double tp, String comment) {
        return orderSend(symbol, type, volume, price, slippage, sl, tp, comment, 0);
    }

    /**
     * Order send with magic number support
     * @param symbol Trading symbol
     * @param type Order type (OP_BUY, OP_SELL, etc.)
     * @param volume Order volume in lots
     * @param price Order price
     * @param slippage Maximum slippage
     * @param sl Stop loss price
     * @param tp Take profit price
     * @param comment Order comment
     * @param magic Magic number for order identification
     * @return Ticket number for the order
     */
    public long orderSend(String symbol, int type, double volume, double price, int slippage,
                          double sl, double tp, String comment, int magic) {

        long perfStart = System.currentTimeMillis();

        if (!isReady()) {
            lastError = 4106;
            System.out.println("[ROBOT-LOG] \u274c OrderSend REJECTED (bridge not ready) symbol=" + symbol);
            return -1;
        }

        // Validate volume > 0
        if (volume <= 0) {
            lastError = 4107;
            System.out.println("[ROBOT-LOG] \u274c OrderSend REJECTED (volume<=0: " + volume + ") symbol=" + symbol);
            return -1;
        }
        if (symbol == null || symbol.isEmpty()) {
            lastError = 4107;
            System.out.println("[ROBOT-LOG] \u274c OrderSend REJECTED (empty symbol)");
            return -1;
        }

        // The limit counts futures still awaiting a response. A pending-order future stays in the
        // map until its reconciler removes it, which takes up to RESPONSE_TIMEOUT_MS.
        if (pendingOrderResponses.size() >= MAX_PENDING_ORDERS) {
            lastError = 4108;
            System.out.println("[ROBOT-LOG] \u26a0\ufe0f OrderSend REJECTED (pending=" + pendingOrderResponses.size() + ")");
            return -1;
        }

        // Duplicate key: market orders by (symbol, direction, magic).
        String dedupKey = symbol + "|" + (type == 0 ? "BUY" : "SELL") + "|" + magic;
        // Market key: type 0 gives BUY and every other type gives SELL, e.g. "EURUSD|BUY|7".
        // Pending key, e.g. "EURUSD|2|7|1.08500". Locale.ROOT keeps the decimal separator a '.',
        // and prices that differ only beyond the 5th decimal share one key.
        if (type >= 2) {
            // Pending orders are keyed by their exact target price as well, so only a
            // re-fire at the same level collapses.
            dedupKey = symbol + "|" + type + "|" + magic + "|" + String.format(Locale.ROOT, "%.5f", price);
        }
        // Types 2 and up use the 20 ms window; types 0 and 1 use 200 ms.
        final long openCooldownMs = (type >= 2) ? PENDING_COOLDOWN_MS : OPEN_COOLDOWN_MS;
        final long openTimeMs = System.currentTimeMillis();
        // Atomic check-and-claim so only one concurrent caller per key is admitted.
        final boolean[] admitted = { false };
        final long[] blockedPrior = { 0L };
        // ConcurrentHashMap.compute runs atomically for one key, so of two threads sending the
        // same key at once only one sees admitted set. The flags are one-element arrays because
        // the lambda can only write to effectively final locals. Worked example for a market key:
        // a claim at t=1000 stores 1000, and a second call at t=1150 is absorbed because 150 <
        // 200. For a pending key the window is 20 ms, so a call at t=1015 is absorbed and one at
        // t=1025 is admitted.
        recentlyOpenedKeys.compute(dedupKey, (k, v) -> {
            if (v != null && openTimeMs - v < openCooldownMs) {
                blockedPrior[0] = v;
                return v; // within cooldown: keep prior timestamp, absorb
            }
            admitted[0] = true;
            return openTimeMs; // first caller / cooldown expired: claim window and admit
        });
        if (!admitted[0]) {
            lastError = 4108; // ERR_TOO_MANY_REQUESTS - absorbed by client-side debounce
            // Worked example: a 200 ms window with the prior claim at 1000 and this call at 1150
            // gives 50 ms remaining.
            long remaining = openCooldownMs - (openTimeMs - blockedPrior[0]);
            System.out.println("[ROBOT-LOG] \ud83d\udd12 OrderSend ABSORBED (cooldown " + remaining + "ms remaining, limit " + openCooldownMs + "ms) key=" + dedupKey);
            return -1;
        }

        try {
            String orderId = "EA_" + nextOrderIdStamp() + "_" + Thread.currentThread().getId();
            String robotComment = (comment != null ? comment : "BSL Robot");
            if (magic != 0) {
                robotComment += "_MAGIC_" + magic;
            }

            Map<String, Object> orderData = new LinkedHashMap<>();
            orderData.put("orderId", orderId);
            orderData.put("symbol", symbol);
            // Types 0 to 5 map by name; any other value, negative ones included, falls through to
            // "SELL".
            orderData.put("type", type == 0 ? "BUY" : type == 1 ? "SELL" :
                         type == 2 ? "BUY_LIMIT" : type == 3 ? "SELL_LIMIT" :
                         type == 4 ? "BUY_STOP" : type == 5 ? "SELL_STOP" :
                         (type == 0 ? "BUY" : "SELL"));
            // Types 0 and 1 send "Market"; other types get their name from getOrderTypeForPayload,
            // which also returns "Market" for values outside 2 to 5.
            orderData.put("orderType", type <= 1 ? "Market" : getOrderTypeForPayload(type));
            orderData.put("volume", volume);
            orderData.put("price", price);
            orderData.put("stopLoss", sl);
            orderData.put("takeProfit", tp);
            orderData.put("comment", robotComment);
            orderData.put("timestamp", System.currentTimeMillis());

            System.out.println("[ROBOT-LOG] \ud83d\udce4 OrderSend orderId=" + orderId + " symbol=" + symbol + " type=" + (type == 0 ? "BUY" : "SELL") + " volume=" + volume + " price=" + price + " sl=" + sl + " tp=" + tp + " magic=" + magic);

            // Create future for response
            CompletableFuture<Long> responseFuture = new CompletableFuture<>();
            // The future is registered before the request goes out, so a response that arrives
            // before sendOrderRequest returns still finds it in onOrderResponse.
            pendingOrderResponses.put(orderId, responseFuture);

            // Send order request
            boolean sent = tradingManager.sendOrderRequest(orderData);
            if (!sent) {
                pendingOrderResponses.remove(orderId);
                // The two-argument remove drops the claim only while it still holds this call's
                // timestamp, so a newer caller's claim made in the meantime survives.
                recentlyOpenedKeys.remove(dedupKey, openTimeMs); // nothing was delivered, don't absorb retries
                lastError = 4109;
                System.out.println("[ROBOT-LOG] \u274c OrderSend SEND_FAILED orderId=" + orderId);
                return -1;
            }

            // Pending orders (type >= 2) are registered locally right away and confirmed
            // asynchronously; the local entry is removed once the broker answers or times out.
            if (type >= 2) {
                // This is a local ticket from asyncTicketCounter, whose first value is 100001. It
                // is replaced by the broker ticket in the reconciler once one is confirmed.
                long optimisticTicket = asyncTicketCounter.incrementAndGet();
                optimisticTickets.put(optimisticTicket, orderId);
                final String pendingKey = dedupKey;
                LocalPendingOrder localOrder = new LocalPendingOrder(
                    optimisticTicket, symbol, type, volume, price, sl, tp, comment, magic);
                synchronized (localPendingOrders) {
                    localPendingOrders.add(localOrder);
                }

                // Async reconciler: wait for broker confirmation; on failure remove.
                final LocalPendingOrder optimisticOrder = localOrder;
                // The reconciler removes the orderId future on every outcome: on a confirmed
                // ticket, on a rejection (where onOrderResponse has already removed it), and on a
                // timeout or exception.
                CompletableFuture.runAsync(() -> {
                    try {
                        Long confirmedTicket = responseFuture.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        pendingOrderResponses.remove(orderId);
                        if (confirmedTicket != null && confirmedTicket > 0) {
                            registerTicketMagic(confirmedTicket, magic);
                            // This remove is unconditional: a confirmed pending key is freed
                            // whatever timestamp it holds, so the same price level can be sent
                            // again at once.
                            recentlyOpenedKeys.remove(pendingKey);
                            // The confirmed ticket is written into the local entry before it
                            // leaves the list, so any holder of this object sees the broker
                            // ticket.
                            optimisticOrder.ticket = confirmedTicket;
                            synchronized (localPendingOrders) {
                                localPendingOrders.remove(optimisticOrder);
                            }
                            invalidateOrderSnapshot();
                            System.out.println("[ROBOT-LOG] \u2705 Pending confirmed orderId=" + orderId + " ticket=" + confirmedTicket);
                        } else {
                            // Server rejected or returned 0 - clean optimistic entry
                            synchronized (localPendingOrders) {
                                localPendingOrders.remove(optimisticOrder);
                            }
                            recentlyOpenedKeys.remove(pendingKey, openTimeMs);
                            invalidateOrderSnapshot();
                            System.out.println("[ROBOT-LOG] \u274c Pending rejected orderId=" + orderId + " " + symbol + " " + volume);
                        }
                    } catch (Exception e) {
                        // Timeout or failure - remove the optimistic entry
                        synchronized (localPendingOrders) {
                            localPendingOrders.remove(optimisticOrder);
                        }
                        pendingOrderResponses.remove(orderId);
                        recentlyOpenedKeys.remove(pendingKey, openTimeMs);
                        invalidateOrderSnapshot();
                        System.out.println("[ROBOT-LOG] \u26a0\ufe0f Pending unconfirmed orderId=" + orderId + " (" + e.getClass().getSimpleName() + ")");
                    }
                });
                lastError = 0;
                invalidateOrderSnapshot();
                System.out.println("[ROBOT-LOG] \u27a4 Pending sent orderId=" + orderId + " " + symbol + " " + volume + " elapsed=" + (System.currentTimeMillis() - perfStart) + "ms");
                // The caller gets the local ticket at once, while the broker outcome is still
                // unknown.
                return optimisticTicket;
            }

            // Market order (type < 2): wait synchronously for the ticket
            try {
                Long realTicket = responseFuture.get(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                long elapsed = System.currentTimeMillis() - perfStart;

                if (realTicket != null && realTicket > 0) {
                    lastError = 0;
                    // On success the key is stamped again with the fill time, so the 200 ms window
                    // restarts from when the ticket came back rather than from when the request
                    // was sent.
                    recentlyOpenedKeys.put(dedupKey, System.currentTimeMillis());
                    invalidateOrderSnapshot();
                    System.out.println("[ROBOT-LOG] \u2705 OrderSend SUCCESS orderId=" + orderId + " ticket=" + realTicket + " elapsed=" + elapsed + "ms");
                    return realTicket;
                } else {
                    // Server returned no ticket - order not filled
                    recentlyOpenedKeys.remove(dedupKey, openTimeMs);
                    lastError = 4110;
                    System.out.println("[ROBOT-LOG] \u274c OrderSend REJECTED orderId=" + orderId + " symbol=" + symbol + " volume=" + volume + " elapsed=" + elapsed + "ms (server returned no ticket)");

                    try {
                        JournalManager.getInstance().logWarn("TRADE",
                            "Order rejected: " + symbol + " " + (type == 0 ? "Buy" : "Sell") + " " + volume + " lots");
                    } catch (Exception ignored) {}

                    return -1;
                }
            } catch (TimeoutException timeoutEx) {
                pendingOrderResponses.remove(orderId);
                recentlyOpenedKeys.remove(dedupKey, openTimeMs);
                lastError = 4110;
                long elapsed = System.currentTimeMillis() - perfStart;
                System.out.println("[ROBOT-LOG] \u23f1\ufe0f OrderSend TIMEOUT orderId=" + orderId + " symbol=" + symbol + " volume=" + volume + " lots elapsed=" + elapsed + "ms \u2014 returning FAILURE");
                return -1;
            }

        } catch (Exception e) {
            recentlyOpenedKeys.remove(dedupKey, openTimeMs);
            lastError = 4110;
            System.err.println("[ROBOT-LOG] \u274c OrderSend EXCEPTION symbol=" + symbol + " error=" + e.getMessage());
            return -1;
        }
    }

    /**
     * Async Order Send - sends order without waiting for response
     * Returns a local ticket number immediately
     * Always validates volume > 0 before processing
     */
    public long orderSendAsync(String symbol, int type, double volume, double price, int slippage,
                               double sl, double tp, String comment, int magic) {
        if (!isReady()) {
            lastError = 4106;
            return -1;
        }

        if (volume <= 0) {
            lastError = 4107;
            System.out.println("\u274c OrderSendAsync REJECTED: Volume <= 0 (" + volume + ") for " + symbol);
            return -1;
        }

        if (symbol == null || symbol.isEmpty()) {
            lastError = 4107;
            System.out.println("\u274c OrderSendAsync REJECTED: Empty symbol");
            return -1;
        }

        // Time-windowed duplicate absorption keyed by (symbol, direction, magic).
        final String dedupKey = symbol + "|" + (type == 0 ? "BUY" : "SELL") + "|" + magic;
        final long openTimeMs = System.currentTimeMillis();
        final boolean[] openAbsorbed = new boolean[] { false };
        final long[] openAbsorbedPrior = new long[] { 0L };
        // Atomic check-and-claim so only one concurrent caller per window is admitted.
        recentlyOpenedKeys.compute(dedupKey, (k, v) -> {
            if (v != null && openTimeMs - v < OPEN_COOLDOWN_MS) {
                openAbsorbed[0] = true;
                openAbsorbedPrior[0] = v;
                return v;
            }
            return openTimeMs;
        });
        if (openAbsorbed[0]) {
            lastError = 4108;
            long remaining = OPEN_COOLDOWN_MS - (openTimeMs - openAbsorbedPrior[0]);
            System.out.println("[ROBOT-LOG] \ud83d\udd12 OrderSendAsync ABSORBED (cooldown " + remaining + "ms remaining) key=" + dedupKey);
            return -1;
        }

        // Generate ticket and register optimistic order
        long optimisticTicket = asyncTicketCounter.incrementAndGet();
        LocalPendingOrder localOrder = new LocalPendingOrder(
            optimisticTicket, symbol, type, volume, price, sl, tp, comment, magic
        );
        // The list is a synchronizedList, so a single add needs no extra lock.
        localPendingOrders.add(localOrder);

        System.out.println("\u26a1 [BSL Robot] Async OrderSend: " + getOrderTypeForPayload(type) + " " + symbol + " @ " + price + " SL=" + sl + " TP=" + tp + " | Ticket: " + optimisticTicket);

        // Stagger async sends by 0..450ms depending on the ticket.
        final long staggerMs = (optimisticTicket % 10) * 50;

        final long finalOptimisticTicket = optimisticTicket;

        // Send async without waiting for confirmation
        CompletableFuture.runAsync(() -> {
            try {
                if (staggerMs > 0) Thread.sleep(staggerMs);
                // The orderId carries the local ticket rather than a thread id, since this runs on
                // a shared pool thread.
                String orderId = "EA_" + System.currentTimeMillis() + "_" + finalOptimisticTicket;
                optimisticTickets.put(finalOptimisticTicket, orderId);
                Map<String, Object> orderData = new LinkedHashMap<>();
                orderData.put("orderId", orderId);
                orderData.put("symbol", symbol);
                orderData.put("type", type == 0 ? "BUY" : type == 1 ? "SELL" :
                             type == 2 ? "BUY_LIMIT" : type == 3 ? "SELL_LIMIT" :
                             type == 4 ? "BUY_STOP" : type == 5 ? "SELL_STOP" :
                             (type == 0 ? "BUY" : "SELL"));
                orderData.put("orderType", getOrderTypeForPayload(type));
                orderData.put("volume", volume);
                orderData.put("price", price);
                orderData.put("stopLoss", sl);
                orderData.put("takeProfit", tp);
                orderData.put("comment", (comment != null ? comment : "BSL Robot") + (magic != 0 ? "_MAGIC_" + magic : ""));
                orderData.put("timestamp", System.currentTimeMillis());
                orderData.put("source", "BSL_ROBOT");

                // A refused send is handled like an exception: it frees the dedup claim early and
                // drops the local entry; otherwise the claim expires with its 200 ms window.
                if (!tradingManager.sendOrderRequest(orderData)) {
                    throw new IllegalStateException("order request not sent");
                }
            } catch (Exception e) {
                recentlyOpenedKeys.remove(dedupKey, openTimeMs);
                synchronized (localPendingOrders) {
                    if (localPendingOrders.remove(localOrder)) {
                        localOrder.isHistory = true;
                        notifyPendingOrderRemoved(symbol, finalOptimisticTicket);
                    }
                }
                System.err.println("\u274c Async OrderSend failed: " + e.getMessage());
            }
        });

        // Notify UI immediately with optimistic ticket
        notifyPendingOrderPlaced(symbol, optimisticTicket, type, price, sl, tp);

        lastError = 0;
        return optimisticTicket;
    }

    /**
     * Get local pending orders (for async mode)
     */
    public List<LocalPendingOrder> getLocalPendingOrders(String symbol) {
        List<LocalPendingOrder> result = new ArrayList<>();
        synchronized (localPendingOrders) {
            for (LocalPendingOrder order : localPendingOrders) {
                // A null symbol returns every active local order. The returned list is a copy, but
                // its elements are the live objects.
                if (!order.isHistory && (symbol == null || order.symbol.equals(symbol))) {
                    result.add(order);
                }
            }
        }
        return result;
    }

    /**
     * Clear local pending orders
     */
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

    @Override
    public boolean orderClose(long ticket, double lots, double price, int slippage) {

        if (!isReady()) {
            lastError = 4106;
            System.out.println("[ROBOT-LOG] \u274c OrderClose REJECTED (bridge not ready) ticket=" + ticket);
            return false;
        }

        // Absorb a repeated close of a ticket that was closed within the TTL.
        String ticketKey = String.valueOf(ticket);
        // An entry older than the TTL is dropped here, so an expired absorb window is not checked
        // again.
        Long recentClose = recentlyClosedTickets.get(ticketKey);
        if (recentClose != null) {
            long age = System.currentTimeMillis() - recentClose;
            if (age < RECENTLY_CLOSED_TTL_MS) {
                System.out.println("[ROBOT-LOG] \ud83d\udd12 OrderClose ABSORBED (recently closed " + age + "ms ago) ticket=" + ticket);
                lastError = 0;
                return true;
            }
            recentlyClosedTickets.remove(ticketKey);
        }

        // In-flight dedup (same ticket already being closed)
        boolean acquired = inFlightAcquire(ticketKey);
        if (!acquired) {
            System.out.println("[ROBOT-LOG] \ud83d\udd12 OrderClose ABSORBED (in-flight) ticket=" + ticket);
            lastError = 0;
            return true; // another close for this ticket is queued; consider it done
        }

        // Once the request is out, the in-flight marker belongs to the watcher below and to
        // onCloseResponse. The finally block releases it only on paths that never reached that
        // point.
        boolean closeSubmitted = false;
        try {
            String accountNumber = tradingManager.getCurrentSessionAccountNumber();

            System.out.println("[ROBOT-LOG] \ud83d\udce4 OrderClose ticket=" + ticket + " volume=" + (lots > 0 ? lots : "FULL") + " price=" + price);

            // The close is confirmed later through onCloseResponse().
            CompletableFuture<Boolean> responseFuture = new CompletableFuture<>();
            // The future is put in place before the request is sent, for the same reason as in
            // orderSend: an early onCloseResponse must find it.
            pendingCloseResponses.put(ticketKey, responseFuture);

            boolean requestSent;
            if (lots > 0) {
                // Partial close goes through partialClose()
                partialCloseTickets.add(ticketKey);
                requestSent = tradingManager.partialClose(ticketKey, lots, price, accountNumber);
            } else {
                Map<String, Object> closeData = new LinkedHashMap<>();
                closeData.put("type", "TRADE_CLOSE_REQUEST");
                closeData.put("ticket", ticketKey);
                closeData.put("closePrice", price);
                closeData.put("accountNumber", accountNumber);
                closeData.put("timestamp", System.currentTimeMillis());
                requestSent = tradingManager.sendRequest(closeData);
            }

            if (!requestSent) {
                pendingCloseResponses.remove(ticketKey);
                lastError = 4109;
                System.out.println("[ROBOT-LOG] \u274c OrderClose SEND_FAILED ticket=" + ticket);
                return false;
            }
            closeSubmitted = true;

            // Do not block the calling thread waiting for the ack.
            lastError = 0;
            System.out.println("[ROBOT-LOG] \ud83d\udce4 OrderClose SUBMITTED (non-blocking) ticket=" + ticket + " \u2014 awaiting ACK via onCloseResponse");
            // If no ack arrives within 30 s, drop the pending future and release the in-flight marker.
            CompletableFuture.runAsync(() -> {
                try {
                    responseFuture.get(CLOSE_INFLIGHT_TTL_MS, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    pendingCloseResponses.remove(ticketKey);
                    partialCloseTickets.remove(ticketKey);
                    inFlightRelease(ticketKey);
                }
            });
            return true;
        } catch (Exception e) {
            lastError = 4110;
            System.err.println("[ROBOT-LOG] \u274c OrderClose EXCEPTION ticket=" + ticket + " error=" + e.getMessage());
            return false;
        } finally {
            // Release the in-flight slot only when no submission took ownership of it.
            if (acquired && !closeSubmitted) {
                partialCloseTickets.remove(ticketKey);
                inFlightRelease(ticketKey);
            }
        }
    }

    @Override
    public boolean orderModify(long ticket, double price, double sl, double tp) {
        if (!isReady()) {
            lastError = 4106;
            return false;
        }

        String ticketKey = String.valueOf(brokerTicketOf(ticket));

        String accountNumber = tradingManager.getCurrentSessionAccountNumber();

        System.out.println("\ud83d\udce4 OrderModify via TradingIntegrationManager: Ticket #" + ticket);
        System.out.println("   New SL: " + sl + " | New TP: " + tp);

        boolean success = tradingManager.modifyPosition(
            ticketKey,
            sl > 0 ? sl : null,
            tp > 0 ? tp : null,
            accountNumber,
            false
        );

        if (success) {
            lastError = 0;
            System.out.println("\u2705 OrderModify SUCCESS");
            return true;
        } else {
            lastError = 4109;
            return false;
        }
    }

    @Override
    public boolean orderDelete(long ticket) {
        // The listener calls are queued with runLater, so they run on the FX thread after this
        // lock is released.
        synchronized (localPendingOrders) {
            for (LocalPendingOrder order : localPendingOrders) {
                if (order.ticket == ticket && !order.isHistory) {
                    order.isHistory = true;
                    System.out.println("\u2705 Local pending order deleted: " + ticket);
                    notifyPendingOrderRemoved(order.symbol, ticket);
                    // Also send a delete for the ticket to the broker.
                    try {
                        // The local ticket is also sent to sendPendingDelete. Since the method
                        // returns true here, that call's result is not used.
                        sendPendingDelete(ticket);
                    } catch (Exception ignored) {}
                    return true;
                }
            }
        }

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
        Map<String, Object> deleteData = new LinkedHashMap<>();
        deleteData.put("type", "PENDING_ORDER_DELETE");
        deleteData.put("ticket", String.valueOf(brokerTicketOf(ticket)));
        deleteData.put("accountNumber", tradingManager.getCurrentSessionAccountNumber());
        deleteData.put("timestamp", System.currentTimeMillis());
        boolean sent = tradingManager.sendRequest(deleteData);
        lastError = sent ? 0 : 4109;
        return sent;
    }

    /**
     * Close all orders associated with a specific magic number
     * @param magic The magic number to filter orders by
     */
    public int closeAllByMagic(int magic) {
        return closeAllByMagicAndType(magic, -1);
    }

    /**
     * Close all orders on the current symbol matching a specific magic number AND order type.
     * type = -1 matches ANY type (same behaviour as the overload above).
     * type = 0  -> BUY positions only
     * type = 1  -> SELL positions only
     * The tickets are sent as one batch request.
     */
    public int closeAllByMagicAndType(int magic, int type) {
        if (!isReady()) {
            System.out.println("[ROBOT-LOG] \u274c BatchClose REJECTED (bridge not ready) magic=" + magic);
            return 0;
        }
        if (bottomTabsController == null) {
            System.out.println("[ROBOT-LOG] \u274c BatchClose REJECTED (no controller) magic=" + magic);
            return 0;
        }

        long perfBatch = System.currentTimeMillis();
        String accountNumber = tradingManager.getCurrentSessionAccountNumber();
        if (accountNumber == null) {
            System.out.println("[ROBOT-LOG] \u274c BatchClose REJECTED (no account) magic=" + magic);
            return 0;
        }

        // Snapshot of the open trades list
        List<Trade> candidatesA;
        try {
            List<Trade> openList = bottomTabsController.getOpenTradesList();
            if (openList == null || openList.isEmpty()) {
                System.out.println("[ROBOT-LOG] \u26a0\ufe0f BatchClose: openTradesList is empty magic=" + magic);
                return 0;
            }
            candidatesA = new ArrayList<>(openList);
        } catch (Exception aEx) {
            System.err.println("[ROBOT-LOG] \u274c BatchClose snapshot failed: " + aEx.getMessage());
            return 0;
        }

        // Count every filter decision for the diagnostic log.
        String expectedSymbol = (this.currentSymbol != null) ? this.currentSymbol : "";
        java.util.List<Map<String, Object>> closeRequests = new java.util.ArrayList<>(candidatesA.size());
        java.util.List<String> txnsInBatch = new java.util.ArrayList<>();  // only inFlightAcquire-success tickets
        int snapshotSize = candidatesA.size();
        int skippedSymbol = 0;
        int skippedMagic = 0;
        int skippedType = 0;
        int skippedAlreadyClosed = 0;
        for (Trade trade : candidatesA) {
            // Trades with a null ticket are skipped and are not counted in any of the skip
            // counters.
            if (trade == null || trade.getTicket() == null) continue;
            // Symbol filter: empty expectedSymbol = no filter
            if (!expectedSymbol.isEmpty() && !expectedSymbol.equals(trade.getSymbol())) {
                skippedSymbol++;
                continue;
            }
            int robotMagic = resolveTradeMagic(trade);
            // resolveTradeMagic returns 0 when no magic is found, so magic 0 selects every trade
            // that has no resolvable magic.
            if (robotMagic != magic) { skippedMagic++; continue; }
            if (type >= 0 && resolveTradeType(trade) != type) { skippedType++; continue; }
            String ticketKey = String.valueOf(trade.getTicket());
            // Same ticket already closed within TTL: skip.
            Long recentClose = recentlyClosedTickets.get(ticketKey);
            if (recentClose != null && System.currentTimeMillis() - recentClose < RECENTLY_CLOSED_TTL_MS) {
                skippedAlreadyClosed++;
                continue;
            }
            // A ticket already awaiting its close ack is not added again.
            if (!inFlightAcquire(ticketKey)) {
                skippedAlreadyClosed++;
                continue;
            }
            txnsInBatch.add(ticketKey);

            Map<String, Object> closeReq = new LinkedHashMap<>();
            closeReq.put("ticket", ticketKey);
            closeRequests.add(closeReq);
        }

        if (closeRequests.isEmpty()) {
            System.out.println("[ROBOT-LOG] \u26a0\ufe0f BatchClose: 0 tickets matched magic=" + magic + (type >= 0 ? " type=" + type : "")
                + " | seen=" + snapshotSize + " sym!=" + skippedSymbol + " mag!=" + skippedMagic + " typ!=" + skippedType
                + " dedup=" + skippedAlreadyClosed + " | currentSymbol=" + expectedSymbol);
            // Diagnostic: sample first 3 snapshot trades so operator can compare magics
            int sample = 0;
            for (Trade t : candidatesA) {
                if (sample >= 3) break;
                if (t == null) continue;
                System.out.println("[ROBOT-LOG]    sample trade: ticket=" + t.getTicket()
                    + " symbol=" + t.getSymbol() + " type=" + t.getType()
                    + " resolvedMagic=" + resolveTradeMagic(t)
                    + " comment=" + t.getComment());
                sample++;
            }
            return 0;
        }

        Map<String, Object> batchRequest = new LinkedHashMap<>();
        batchRequest.put("type", "TRADE_CLOSE_BATCH_REQUEST");
        batchRequest.put("batchId", "bsl-batch-" + System.currentTimeMillis());
        batchRequest.put("accountNumber", accountNumber);
        batchRequest.put("reason", "BSL robot batch close (magic=" + magic + (type >= 0 ? ", type=" + type : "") + ")");
        batchRequest.put("tickets", closeRequests);
        batchRequest.put("timestamp", System.currentTimeMillis());
        final boolean sendResult = tradingManager.sendRequest(batchRequest);

        if (!sendResult) {
            // The batch never reached the server: release the in-flight slots we acquired.
            for (String txn : txnsInBatch) inFlightRelease(txn);
            System.out.println("[ROBOT-LOG] \u274c BatchClose SEND_FAILED magic=" + magic + " count=" + closeRequests.size());
            return 0;
        }

        // From here onCloseResponse() releases the in-flight slots.
        long batchElapsed = System.currentTimeMillis() - perfBatch;
        System.out.println("[ROBOT-LOG] \ud83d\udce4 BatchClose SENT magic=" + magic + (type >= 0 ? " type=" + type : "")
            + " count=" + closeRequests.size() + " buildMs=" + batchElapsed);
        // This is the number of tickets sent, not the number confirmed closed; the confirmations
        // arrive later through onCloseResponse.
        return closeRequests.size();
    }

    /**
     * Resolve the magic number for a trade:
     * first from {@link #ticketMagicMap}, then from a {@code MAGIC_N} pattern in the comment.
     * Returns 0 if neither is available.
     */
    private int resolveTradeMagic(Trade trade) {
        if (trade == null || trade.getTicket() == null) return 0;
        long ticketId;
        // A non-numeric ticket yields 0 here, so the trade matches only a request for magic 0.
        try { ticketId = Long.parseLong(String.valueOf(trade.getTicket())); }
        catch (NumberFormatException nfe) { return 0; }
        Integer mapped = ticketMagicMap.get(ticketId);
        if (mapped != null) return mapped;
        String comment = trade.getComment();
        if (comment != null) {
            // Worked example: "Scalp_MAGIC_42_x" gives 42, because digit reading stops at the
            // first non-digit. Text with no digits after the marker, or a digit run too long for
            // an int, falls through to 0.
            int idx = comment.indexOf("MAGIC_");
            if (idx >= 0) {
                String numStr = comment.substring(idx + "MAGIC_".length());
                StringBuilder digits = new StringBuilder();
                for (int i = 0; i < numStr.length(); i++) {
                    char ch = numStr.charAt(i);
                    if (ch < '0' || ch > '9') break;
                    digits.append(ch);
                }
                if (digits.length() > 0) {
                    try { return Integer.parseInt(digits.toString()); }
                    catch (NumberFormatException ignore) {}
                }
            }
        }
        return 0;
    }

    /**
     * Resolve BUY (0) vs SELL (1) from Trade.getType(). Returns -1 if undetermined.
     * Used by closeAllByMagicAndType() for type-aware close filtering.
     */
    private int resolveTradeType(Trade trade) {
        if (trade == null) return -1;
        String t = trade.getType();
        if (t == null) return -1;
        String upper = t.toUpperCase();
        if (upper.contains("BUY"))  return 0;
        if (upper.contains("SELL")) return 1;
        return -1;
    }

    /**
     * Register ticket -> magic number mapping (e.g. when a pending order is confirmed),
     * so later orderMagicNumber() queries can resolve the magic for the same ticket.
     */
    private final Map<Long, Integer> ticketMagicMap = new ConcurrentHashMap<>();
    public void registerTicketMagic(long ticket, int magic) {
        // A ticket of 0 or less, or a magic of 0, is never stored, so 0 keeps meaning "no magic"
        // for every lookup.
        if (ticket <= 0 || magic == 0) return;
        ticketMagicMap.put(ticket, magic);
    }

    // ============ ORDER QUERIES ============

    /**
     * Cached orders snapshot - rebuilt after invalidation
     */
    private List<Trade> orderSnapshot = null;
    private long orderSnapshotStamp = 0;

    /**
     * Invalidate the cached order snapshot
     */
    public void invalidateOrderSnapshot() {
        orderSnapshot = null;
    }

    /**
     * Get all active orders (positions + pending) - RAW GUI list (for MODE_TRADES)
     */
    private List<Trade> getAllActiveOrders() {
        // The list is cached until invalidateOrderSnapshot() is called.
        List<Trade> snap = orderSnapshot;
        // The cached list is handed back as the same object, shared by every caller, until
        // invalidateOrderSnapshot clears it. Only the order paths in this class invalidate it.
        if (snap != null) return snap;
        List<Trade> orders = new ArrayList<>();
        if (bottomTabsController == null) { orderSnapshot = orders; return orders; }

        try {
            // Add open positions
            List<Trade> openTrades = bottomTabsController.getOpenTradesList();
            if (openTrades != null) {
                orders.addAll(openTrades);
            }
        } catch (Exception ignored) {}

        try {
            // Add pending orders if available
            List<Trade> pending = bottomTabsController.getPendingOrdersList();
            if (pending != null) {
                orders.addAll(pending);
            }
        } catch (Exception ignored) {}

        // The snapshot is published before the dedup and local cleanup below. Both work on this
        // same list object, so the cache ends up deduplicated as well.
        orderSnapshot = orders;
        orderSnapshotStamp = System.currentTimeMillis();

        // Deduplicate by ticket
        Set<Object> seenTickets = new HashSet<>();
        Iterator<Trade> dedupe = orders.iterator();
        while (dedupe.hasNext()) {
            Trade order = dedupe.next();
            // The first occurrence of a ticket wins, and open positions were added before pending
            // orders.
            if (order != null && order.getTicket() != null && !seenTickets.add(order.getTicket())) {
                dedupe.remove();
            }
        }

        // Drop local optimistic entries that now appear as broker orders
        // (same symbol, comment and open price).
        synchronized (localPendingOrders) {
            Iterator<LocalPendingOrder> optimistic = localPendingOrders.iterator();
            while (optimistic.hasNext()) {
                LocalPendingOrder local = optimistic.next();
                // A local entry with a null comment can never be matched, so it stays until some
                // other path removes it.
                if (local.isHistory || local.comment == null) continue;
                for (Trade realOrder : orders) {
                    if (realOrder == null) continue;
                    if (local.symbol == null || !local.symbol.equals(realOrder.getSymbol())) continue;
                    if (!local.comment.equals(stripMagicSuffix(realOrder.getComment()))) continue;
                    // Three things must match: the symbol, the comment with its _MAGIC_<digits>
                    // suffix stripped, and an open price within 0.00001. A removal here sends no
                    // listener notification.
                    if (Math.abs(local.openPrice - realOrder.getOpenPrice()) > 0.00001) continue;
                    optimistic.remove();
                    break;
                }
            }
        }
        return orders;
    }

    @Override
    public boolean orderSelect(int index, int selectBy, int pool) {
        // All selection state is reset first, so a failed select leaves nothing selected.
        selectedTrade = null;
        selectedLocalOrder = null;
        selectedIndex = -1;
        selectedPool = pool;

        // Only pool 1 reads history; every other pool value is treated as the trades pool.
        if (pool == 1) {
            // HISTORY POOL - use closed trades
            if (bottomTabsController == null) {
                lastError = 4105;
                return false;
            }
            List<Trade> closed = bottomTabsController.getClosedTradesList();
            if (closed == null || closed.isEmpty()) {
                lastError = 4105;
                return false;
            }

            if (selectBy == 0) { // SELECT_BY_POS
                if (index >= 0 && index < closed.size()) {
                    selectedTrade = closed.get(index);
                    selectedIndex = index;
                    lastError = 0;
                    autoCacheMagicFromTrade(selectedTrade);
                    return true;
                }
            } else { // SELECT_BY_TICKET
                // For ticket selection, index carries the ticket number.
                String targetTicket = String.valueOf(index);
                for (int i = 0; i < closed.size(); i++) {
                    Trade t = closed.get(i);
                    if (t.getTicket() != null && t.getTicket().equals(targetTicket)) {
                        selectedTrade = t;
                        selectedIndex = i;
                        lastError = 0;
                        autoCacheMagicFromTrade(selectedTrade);
                        return true;
                    }
                }
            }
            lastError = 4105;
            return false;
        }

        // MODE_TRADES - GUI lists plus local pending orders
        List<Trade> allActive = getAllActiveOrders();
        int totalCount = allActive.size();

        if (selectBy == 1) { // SELECT_BY_TICKET
            long targetTicket = index;

            if (allActive != null) {
                for (int i = 0; i < allActive.size(); i++) {
                    Trade order = allActive.get(i);
                    if (order.getTicket() != null && order.getTicket().equals(String.valueOf(targetTicket))) {
                        selectedTrade = order;
                        selectedIndex = i;
                        lastError = 0;
                        autoCacheMagicFromTrade(selectedTrade);
                        return true;
                    }
                }
            }
            synchronized (localPendingOrders) {
                for (LocalPendingOrder local : localPendingOrders) {
                    if (!local.isHistory && local.ticket == targetTicket) {
                        selectedLocalOrder = local;
                        // For a local order found by ticket, selectedIndex holds the ticket value,
                        // not a list position.
                        selectedIndex = index;
                        lastError = 0;
                        // local pending orders carry an explicit .magic field
                        return true;
                    }
                }
            }
            lastError = 4105;
            return false;
        } else { // SELECT_BY_POS
            if (index >= 0 && index < totalCount) {
                selectedTrade = allActive.get(index);
                selectedIndex = index;
                lastError = 0;
                autoCacheMagicFromTrade(selectedTrade);
                return true;
            }

            // Position indexes past the broker list continue into the active local orders,
            // matching the count in ordersTotal. Worked example: 4 broker orders and index 5 give
            // localIndex 1, which is the second active local order.
            int localIndex = index - totalCount;
            int activeLocalCount = 0;
            synchronized (localPendingOrders) {
                for (LocalPendingOrder local : localPendingOrders) {
                    if (!local.isHistory) {
                        if (activeLocalCount == localIndex) {
                            selectedLocalOrder = local;
                            selectedIndex = index;
                            lastError = 0;
                            return true;
                        }
                        activeLocalCount++;
                    }
                }
            }
        }

        lastError = 4105;
        return false;
    }

    /**
     * Cache the magic number of a just-selected order, parsed from its comment,
     * keyed by the broker ticket.
     */
    private void autoCacheMagicFromTrade(Trade trade) {
        if (trade == null || trade.getTicket() == null) return;
        try {
            long ticket = Long.parseLong(trade.getTicket());
            // The first value cached for a ticket wins; this method never overwrites an existing
            // mapping.
            if (ticketMagicMap.containsKey(ticket)) return;  // already cached
            int magic = parseMagicFromComment(trade.getComment());
            if (magic != 0) {
                ticketMagicMap.put(ticket, magic);
            }
        } catch (Exception ignored) {}
    }

    /** Extract the magic number from a position comment (MAGIC_<n> or a trailing _<n>); 0 if absent. */
    private int parseMagicFromComment(String comment) {
        if (comment == null || comment.isEmpty()) return 0;
        int idx = comment.indexOf("MAGIC_");
        if (idx >= 0) {
            try {
                // Worked example: "EA_MAGIC_123" gives 123 and "A_MAGIC_5_b" gives 5. If this part
                // fails, the last underscore-separated segment is tried, e.g. "grid_7" gives 7.
                String magicStr = comment.substring(idx + 6);
                if (magicStr.contains("_")) magicStr = magicStr.substring(0, magicStr.indexOf("_"));
                return Integer.parseInt(magicStr.trim());
            } catch (Exception ignored) {}
        }
        try {
            String[] parts = comment.split("_");
            if (parts.length > 0) {
                // Any comment whose last segment is a positive integer yields that number as the
                // magic, whether or not it was ever written as one. Zero and negative values are
                // discarded.
                int candidate = Integer.parseInt(parts[parts.length - 1].trim());
                if (candidate > 0) return candidate;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    @Override
    public int ordersTotal() {
        // The total is the snapshot size plus active local orders. This keeps SELECT_BY_POS
        // indexes 0 to total-1 valid in orderSelect.
        int total = getAllActiveOrders().size();

        // Also count local pending orders
        synchronized (localPendingOrders) {
            for (LocalPendingOrder local : localPendingOrders) {
                if (!local.isHistory) {
                    total++;
                }
            }
        }

        return total;
    }

    @Override
    public int ordersHistoryTotal() {
        if (bottomTabsController != null) {
            List<Trade> closed = bottomTabsController.getClosedTradesList();
            if (closed != null) {
                return closed.size();
            }
        }
        return 0;
    }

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
                // Exact "BUY" and "SELL" are checked first so that "BUY LIMIT" does not map to 0.
                // An unrecognised type gives -1.
                if (upperType.equals("BUY")) return 0;
                if (upperType.equals("SELL")) return 1;
                if (upperType.contains("BUY") && upperType.contains("LIMIT")) return 2;
                if (upperType.contains("SELL") && upperType.contains("LIMIT")) return 3;
                if (upperType.contains("BUY") && upperType.contains("STOP")) return 4;
                if (upperType.contains("SELL") && upperType.contains("STOP")) return 5;
            }
        }
        return -1;
    }

    @Override
    public double orderLots() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.lots;
        }
        return selectedTrade != null ? selectedTrade.getVolume() : 0;
    }

    @Override
    public double orderOpenPrice() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.openPrice;
        }
        return selectedTrade != null ? selectedTrade.getOpenPrice() : 0;
    }

    @Override
    public double orderClosePrice() {
        if (selectedLocalOrder != null) {
            return 0; // Pending orders don't have close price yet
        }
        return selectedTrade != null ? selectedTrade.getClosePrice() : 0;
    }

    @Override
    public double orderStopLoss() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.sl;
        }
        return selectedTrade != null ? selectedTrade.getSl() : 0;
    }

    @Override
    public double orderTakeProfit() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.tp;
        }
        return selectedTrade != null ? selectedTrade.getTp() : 0;
    }

    @Override
    public double orderProfit() {
        if (selectedLocalOrder != null) {
            return 0; // Pending orders don't have profit yet
        }

        if (selectedTrade == null) {
            return 0;
        }

        try {
            // Calculate profit locally from the current quote
            double openPrice = selectedTrade.getOpenPrice();
            double volume = selectedTrade.getVolume();
            String type = selectedTrade.getType();
            String symbol = selectedTrade.getSymbol();

            if (openPrice <= 0 || volume <= 0 || type == null || symbol == null) {
                return selectedTrade.getProfit();
            }

            // Get current bid/ask
            double bid = getBid(symbol);
            double ask = getAsk(symbol);

            if (bid <= 0) {
                // Fallback to trade's stored profit if no quote available
                return selectedTrade.getProfit();
            }

            double contractSize = calcContractSize(symbol);

            // Calculate profit based on order type
            double priceDiff;
            String upperType = type.toUpperCase();

            if (upperType.equals("BUY")) {
                // BUY: profit = (bid - openPrice) * volume * contractSize
                priceDiff = bid - openPrice;
            } else if (upperType.equals("SELL")) {
                // SELL: profit = (openPrice - ask) * volume * contractSize
                priceDiff = openPrice - ask;
            } else {
                // Unknown type, use stored profit
                return selectedTrade.getProfit();
            }

            // Worked example for a BUY on EURUSD: open 1.08000, bid 1.08250 and 0.5 lots give
            // 0.0025 × 0.5 × 100000 = 125. The quote currency is USD, so no conversion follows.
            double profit = priceDiff * volume * contractSize;

            // For FX pairs whose quote currency is not USD, convert the profit to USD:
            // divide by the USDxxx bid, else multiply by the xxxUSD bid,
            // else divide by a hardcoded fallback rate.
            String symUp = symbol.toUpperCase();
            // Conversion runs only for symbols of 6 or more characters with a contract size of
            // exactly 100 000. The quote currency is taken from characters 3 to 5. Worked example
            // for a SELL on USDJPY: open 150.00, ask 149.50 and 1 lot give 50000, divided by the
            // USDJPY bid of 149.50 to give about 334.45.
            if (symUp.length() >= 6 && contractSize == 100_000) {
                String quoteCur = symUp.substring(3, 6);
                if (!"USD".equals(quoteCur)) {
                    double divisor = getBid("USD" + quoteCur);
                    if (divisor > 0) {
                        profit = profit / divisor;
                    } else {
                        // For a symbol like EURGBP there is usually no USDGBP quote, so the GBPUSD
                        // bid is used as a multiplier instead.
                        double reverse = getBid(quoteCur + "USD");
                        if (reverse > 0) {
                            profit = profit * reverse;
                        } else {
                            double fbHard = getHardcodedFallbackRate(quoteCur);
                            // The fallback rates are units per USD, so they divide, just like a
                            // USDxxx bid. An unknown currency returns 0 and leaves the profit in
                            // the quote currency.
                            if (fbHard > 0) {
                                profit = profit / fbHard;
                            }
                        }
                    }
                }
            }

            return profit;
        } catch (Exception e) {
            // Fallback to trade's stored profit
            return selectedTrade.getProfit();
        }
    }

    /**
     * Hardcoded fallback rates (units per USD) for common FX quote currencies.
     * Returns 0 if currency unknown - caller treats as no-conversion.
     */
    private double getHardcodedFallbackRate(String quoteCur) {
        switch (quoteCur) {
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
     * Contract size by instrument class, guessed from the symbol name.
     * FX majors / crosses default to 100_000.
     */
    private double calcContractSize(String symbol) {
        if (symbol == null) return 100_000;
        String up = symbol.toUpperCase();
        // Precious metals (per-oz contracts)
        if (up.contains("XAU") || up.contains("GOLD"))      return 100;   // 100 oz / lot
        if (up.contains("XAG") || up.contains("SILVER"))    return 5_000; // 5000 oz / lot
        if (up.contains("XPT") || up.contains("PLATINUM"))  return 50;
        // Crypto
        if (up.contains("BTC") || up.contains("ETH") || up.contains("LTC")) return 1;
        // Indices
        if (up.contains("US30") || up.contains("DOW"))      return 1;
        if (up.contains("SPX") || up.contains("US500") || up.contains("SP500")) return 1;
        if (up.contains("NAS") || up.contains("US100"))     return 1;
        if (up.contains("GER") || up.contains("DAX") || up.contains("DE30"))   return 1;
        if (up.contains("UK100") || up.contains("FTSE"))    return 1;
        // Oil (CFD)
        if (up.contains("OIL") || up.contains("WTI") || up.contains("BRENT")) return 100;
        if (up.contains("NGAS"))                            return 1_000;
        // FX majors / crosses (default)
        return 100_000;
    }

    @Override
    public long orderOpenTime() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.openTime;
        }
        if (selectedTrade != null && selectedTrade.getOpenTime() != null) {
            // The trade time has no zone, so it is read in the JVM default zone before being
            // turned into epoch seconds.
            return selectedTrade.getOpenTime().atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        return 0;
    }

    @Override
    public long orderCloseTime() {
        if (selectedLocalOrder != null) {
            return 0; // Pending orders don't have close time
        }
        if (selectedTrade != null && selectedTrade.getCloseTime() != null) {
            return selectedTrade.getCloseTime().atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        return 0;
    }

    @Override
    public String orderComment() {
        String comment = "";
        if (selectedLocalOrder != null) {
            comment = selectedLocalOrder.comment;
        } else if (selectedTrade != null) {
            comment = selectedTrade.getComment();
        }

        // Remove the _MAGIC_<n> suffix so the comment matches what the robot passed in
        return stripMagicSuffix(comment);
    }

    /**
     * Strip a trailing _MAGIC_<digits> suffix from a comment.
     * Returns "" for null or empty input and the comment unchanged if there is no such suffix.
     */
    private String stripMagicSuffix(String comment) {
        if (comment == null || comment.isEmpty()) return "";
        // lastIndexOf means only the final "_MAGIC_" is considered. Worked examples:
        // "Scalp_MAGIC_42" gives "Scalp", while "Scalp_MAGIC_" and "Scalp_MAGIC_4x" come back
        // unchanged.
        int magicIdx = comment.lastIndexOf("_MAGIC_");
        if (magicIdx < 0) return comment;
        // Only strip when everything after _MAGIC_ is digits
        String tail = comment.substring(magicIdx + "_MAGIC_".length());
        if (tail.isEmpty()) return comment;
        for (int i = 0; i < tail.length(); i++) {
            char ch = tail.charAt(i);
            if (ch < '0' || ch > '9') return comment; // not a MAGIC-suffix
        }
        return comment.substring(0, magicIdx);
    }

    @Override
    public int orderMagicNumber() {
        if (selectedLocalOrder != null) {
            return selectedLocalOrder.magic;
        }

        if (selectedTrade != null) {
            // First try magic from ticket map
            try {
                // A null or non-numeric ticket throws here and is caught, so lookup falls through
                // to parsing the comment.
                long ticket = Long.parseLong(selectedTrade.getTicket());
                Integer storedMagic = ticketMagicMap.get(ticket);
                if (storedMagic != null && storedMagic != 0) {
                    return storedMagic;
                }
            } catch (Exception ignored) {}

            // Try to extract magic from comment (format: "comment_MAGIC_12345")
            // This is the format used by orderSend()
            String comment = selectedTrade.getComment();
            int magic = parseMagicFromComment(comment);
            if (magic != 0) {
                // Cache it for future use
                try {
                    long ticket = Long.parseLong(selectedTrade.getTicket());
                    ticketMagicMap.put(ticket, magic);
                } catch (Exception ignored) {}
                return magic;
            }

            System.out.println("\u26a0\ufe0f orderMagicNumber: ticket=" + selectedTrade.getTicket()
                + " comment='" + comment + "' \u2192 MAGIC=0 (not found!)");
        }
        return 0;
    }

    public double orderCommission() {
        return selectedTrade != null ? selectedTrade.getCommission() : 0;
    }

    /**
     * Swap of the selected trade (OrderSwap()).
     */
    public double orderSwap() {
        return selectedTrade != null ? selectedTrade.getSwap() : 0;
    }

    // ============ INDICATOR FUNCTIONS ============

    @Override
    public int createIndicatorHandle(String indicatorName, String symbol, int period, Object[] params) {
        // Not supported
        return -1;
    }

    @Override
    public boolean copyBuffer(int handle, int bufferIndex, int startShift, int count, double[] buffer) {
        // Not supported
        return false;
    }

    // ============ UTILITY FUNCTIONS ============

    @Override
    public void print(String msg) {
        System.out.println("[BSL] " + msg);
    }

    @Override
    public void alert(String msg) {
        System.out.println("\ud83d\udd14 [BSL ALERT] " + msg);
    }

    @Override
    public void comment(String text) {
        System.out.println("\ud83d\udcac [BSL COMMENT] " + text);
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
    public boolean objectCreate(String name, int type, int window, long time1, double price1) {
        // Chart objects are not supported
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

    /**
     * Callback when order response received from server, carrying the real ticket
     */
    public void onOrderResponse(String orderId, long realTicket, boolean success, String comment) {
        CompletableFuture<Long> future = pendingOrderResponses.remove(orderId);
        if (future != null) {
            // A failed response completes the future with -1, so a waiter treats it like "no
            // ticket". If the waiter has already timed out, the future is gone and only the map
            // below is updated.
            future.complete(success ? realTicket : -1L);
        }

        if (success && realTicket > 0) {
            orderIdToRealTicket.put(orderId, realTicket);
        }
    }

    /**
     * Callback when a close response is received: completes the pending close,
     * records a successful close and notifies the panel for full closes.
     */
    public void onCloseResponse(String ticket, boolean success, String message) {
        CompletableFuture<Boolean> future = pendingCloseResponses.remove(ticket);
        if (future != null) {
            future.complete(success);
        }
        if (success && ticket != null && !ticket.isEmpty()) {
            // Only a successful close starts the 30 s absorb window used by orderClose and
            // closeAllByMagicAndType.
            recentlyClosedTickets.put(ticket, System.currentTimeMillis());
            // remove returns true only for tickets sent through partialClose, so only full closes
            // reach onRobotCloseConfirmed.
            if (!partialCloseTickets.remove(ticket) && bottomTabsController != null) {
                try {
                    bottomTabsController.onRobotCloseConfirmed(ticket);
                } catch (Exception e) {
                    System.err.println("\u26a0\ufe0f onRobotCloseConfirmed notify failed: " + e.getMessage());
                }
            }
        } else if (ticket != null) {
            partialCloseTickets.remove(ticket);
        }
        // The marker is released on every response, failed ones included, so a later orderClose
        // for the same ticket can acquire it again.
        inFlightRelease(ticket);
    }

    private String getOrderTypeForPayload(int type) {
        switch (type) {
            case 2: return "Buy Limit";
            case 3: return "Sell Limit";
            case 4: return "Buy Stop";
            case 5: return "Sell Stop";
            default: return "Market";
        }
    }

    public double normalizeDouble(double val, int digits) {
        double multiplier = Math.pow(10, digits);
        // Worked example: normalizeDouble(1.234567, 5) gives 1.23457. Math.round rounds halves
        // toward positive infinity.
        return Math.round(val * multiplier) / multiplier;
    }
}
