package com.zalronix.platform;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * Etkinlik olmayan ("idle") dönemlerde, Java heap'ine tahsis edilmiş ama
 * kullanılmayan alan yeterince büyükse GC tetikleyen DÜŞÜK ÖNCELİKLİ bir daemon thread.
 *
 * Uygulamanın normal çalışmasına veya durumuna dokunmaz; tüm hatalar yutulur.
 */
public final class MemoryManager {

    private MemoryManager() {}

    private static final long IDLE_THRESHOLD_MS  = 20_000L;   // bu süre boyunca etkinlik yoksa "idle" sayılır
    private static final long CHECK_INTERVAL_MS  = 45_000L;   // her N ms'de bir kere kontrol

    /** Gerçekten tahsis edilmiş AMA kullanılmayan heap alanı bu kadardan küçükse GC tetikleme. */
    private static final long MIN_FREE_HEAP_BYTES = 64L * 1024L * 1024L; // 64 MB

    private static volatile long lastActivityTime = System.currentTimeMillis();
    private static volatile boolean started = false;

    /**
     * "Aktivite damgası"nı güncellemek için herhangi bir thread'den çağırın.
     */
    public static void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * İşçi thread'i başlatır; tekrar çağrılması güvenlidir — idempotent.
     */
    public static synchronized void start() {
        if (started) return;
        started = true;
        // started is set under the class lock before the thread starts, so concurrent callers
        // create at most one worker.
        Thread t = new Thread(MemoryManager::monitorLoop, "BSTrader-MemoryManager");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void monitorLoop() {
        MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
        // The first check happens one full interval after start, not immediately.
        sleepQuietly(CHECK_INTERVAL_MS);
        while (true) {
            // Any Throwable from a check is swallowed so the loop keeps running.
            try {
                long idleFor = System.currentTimeMillis() - lastActivityTime;
                // Example: last activity was 30 s ago (at least 20 s), committed heap is 300 MB
                // and used is 200 MB. The 100 MB gap is at least 64 MB, so System.gc() is
                // requested. That is at most one request per 45 s cycle.
                if (idleFor >= IDLE_THRESHOLD_MS) {
                    long free = bean.getHeapMemoryUsage().getCommitted() - bean.getHeapMemoryUsage().getUsed();
                    if (free >= MIN_FREE_HEAP_BYTES) {
                        System.gc();
                    }
                }
            } catch (Throwable ignore) { /* NO-OP */ }
            sleepQuietly(CHECK_INTERVAL_MS);
        }
    }

    private static void sleepQuietly(long ms) {
        // Restores the interrupt flag instead of ending the loop.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
}
