package com.zalronix.audio;

import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.model.JournalEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Journal of account: singleton mirror of the lines kept on the broker's server,
 * and the means of delivering local platform events to the server.
 *
 * <p>The server sends the lines in {@code JOURNAL_SYNC_RESPONSE} and {@code JOURNAL_APPEND}.
 * Local events of the platform are delivered in batches of {@code JOURNAL_UPLOAD};
 * a batch stays in flight until the server acknowledges it with
 * {@code JOURNAL_UPLOAD_ACK}, and is resent otherwise.</p>
 */
public final class AccountJournal {

    /** The single line of the journal, as it came from the server - for the table. */
    public static final class JournalLine {
        private final long id;
        private final long time;
        private final String source;
        private final String device;
        private final String category;
        private final String message;
        private final String ticket;
        private final Long deviceTime;
        private final Long seq;

        JournalLine(long id, long time, String source, String device, String category,
                    String message, String ticket, Long deviceTime, Long seq) {
            this.id = id;
            this.time = time;
            this.source = source;
            this.device = device;
            this.category = category;
            this.message = message;
            this.ticket = ticket;
            this.deviceTime = deviceTime;
            this.seq = seq;
        }

        public long getId() { return id; }
        public long getTime() { return time; }
        public String getSource() { return source; }
        public String getDevice() { return device; }
        public String getCategory() { return category; }
        public String getMessage() { return message; }
        public String getTicket() { return ticket; }
        public Long getDeviceTime() { return deviceTime; }
        public Long getSeq() { return seq; }

        /** Server time of the line for display. */
        public String getFormattedTime() {
            // Shown in the system default zone, to the millisecond.
            return TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(time));
        }

        /** Source of the line for the column: who recorded this event. */
        public String getSourceLabel() {
            if ("PLATFORM".equals(source)) {
                return "Platform" + (device != null && !device.isBlank()
                        ? " (" + device.toLowerCase() + ")" : "");
            }
            // Any other source, including a missing one, is labelled Server.
            return "BROKER".equals(source) ? "Broker" : "Server";
        }
    }

    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    /** Limit of local lines waiting in the upload outbox. */
    private static final int MAX_BUFFERED_LINES = 5000;
    /** Upload batch: lines in the message + the estimated size limit of the message. */
    private static final int MAX_UPLOAD_LINES = 200;
    /**
     * Compared against estimateSize totals, not exact message bytes.
     */
    private static final int MAX_UPLOAD_BYTES = 24576;
    /** How long an unacknowledged batch waits before it is resent. */
    private static final long UPLOAD_TIMEOUT_MS = 20_000L;

    /**
     * Created on class initialisation, which also starts the upload schedule.
     */
    private static final AccountJournal INSTANCE = new AccountJournal();

    public static AccountJournal getInstance() {
        return INSTANCE;
    }

    /** The lines are kept in descending id order. */
    private final ObservableList<JournalLine> lines = FXCollections.observableArrayList();

    /**
     * seenIds and lines are changed only inside Platform.runLater, so only the FX thread touches
     * them.
     */
    private final Set<Long> seenIds = new HashSet<>();
    /**
     * Outbox of entries still to be sent, oldest first; guarded by its own monitor.
     */
    private final Deque<Map<String, Object>> pending = new ArrayDeque<Map<String, Object>>();
    /** A batch is sent, but the {@code JOURNAL_UPLOAD_ACK} has not come yet. */
    private volatile List<Map<String, Object>> inFlightBatch;
    private volatile String inFlightBatchId;
    private volatile long inFlightSentAt;

    private volatile String accountNumber;
    private volatile boolean synced;

    /**
     * Smallest and largest id in lines, 0 when empty; written on the FX thread after each merge.
     */
    private volatile long oldestId;
    private volatile long newestId;
    private volatile boolean hasMore;

    private volatile String status =
            "Sign in to see this account's journal";
    private volatile Runnable statusListener;

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "account-journal");
        // Daemon, so a pending upload does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    private AccountJournal() {
        // First run 3 s after construction, then 2 s after each run ends. uploadPending catches
        // its exceptions, because one escaping would stop all later runs.
        scheduler.scheduleWithFixedDelay(this::uploadPending, 3, 2, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------------
    // State, readable from the FX thread
    // ------------------------------------------------------------------

    public ObservableList<JournalLine> getLines() {
    	
        return lines;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasMoreHistory() {
        return hasMore;
    }

    public void setOnStatus(Runnable listener) {
        this.statusListener = listener;
    }

    // ------------------------------------------------------------------
    // Synchronization with the server
    // ------------------------------------------------------------------

    /**
     * Requests the journal of the given account from the server. With the same account
     * only the lines after the newest known {@code id} are requested.
     */
    public void loadAccount(String accountNumber) {
        if (accountNumber == null || accountNumber.isBlank()) return;

        boolean sameAccount = accountNumber.equals(this.accountNumber);
        this.accountNumber = accountNumber;

        if (!sameAccount) {
            // New account - the previous lines are dropped until the server answers.
            synced = false;
            oldestId = 0;
            newestId = 0;
            hasMore = false;
            // The clear runs later on the FX thread. The ids are reset now, so the request below
            // asks for the full journal.
            Platform.runLater(() -> { lines.clear(); seenIds.clear(); });
        }
        if (inFlightBatch != null) {
            // An unacknowledged batch goes back to the front of the outbox.
            synchronized (pending) {
                List<Map<String, Object>> batch = inFlightBatch;
                inFlightBatch = null;
                inFlightBatchId = null;
                // Walking backwards with addFirst keeps the batch order: [a, b, c] ends up as a,
                // b, c at the head of the outbox. The batch id is dropped, so a late
                // acknowledgement for it is ignored.
                for (int i = batch == null ? -1 : batch.size() - 1; i >= 0; i--) {
                    pending.addFirst(batch.get(i));
                }
            }
        }

        setStatus("Downloading the journal of account " + accountNumber + "\u2026");

        // newestId counts only lines already merged on the FX thread; lines still queued in
        // runLater are not included.
        long afterId = sameAccount ? newestId : 0;
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("type", "JOURNAL_SYNC");
        if (afterId > 0) request.put("afterId", afterId);
        request.put("limit", 1000);
        TradeConnection.getInstance().sendMap(request);
    }

    /** The next page of older history (the {@code beforeId} request). */
    public void loadOlder() {
        // 0 means no line is loaded yet, so there is no older page to ask for.
        if (oldestId <= 0) return;
        if (!TradeConnection.getInstance().isLoggedIn()) return;

        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("type", "JOURNAL_SYNC");
        request.put("beforeId", oldestId);
        request.put("limit", 1000);
        TradeConnection.getInstance().sendMap(request);
        setStatus("Downloading older lines\u2026");
    }

    /**
     * Reloads the journal of the current account from scratch.
     */
    public void reloadAccount() {
        String account = this.accountNumber;
        if (account == null || !TradeConnection.getInstance().isLoggedIn()) return;
        // Dropping the current number makes loadAccount treat the account as new.
        this.accountNumber = null;
        loadAccount(account);
    }

    /** Handles a server message of type {@code JOURNAL_*}. */
    public void onServerMessage(String json) {
        // Cheap text filter before parsing. It matches "JOURNAL_ anywhere in the text, so the
        // switch below still decides by type.
        if (json == null || json.indexOf("\"JOURNAL_") < 0) return;
        try {
            JSONObject msg = new JSONObject(json);
            switch (msg.optString("type", "")) {
                case "JOURNAL_SYNC_RESPONSE" -> applySyncResponse(msg);
                case "JOURNAL_APPEND" -> applyAppend(msg);
                case "JOURNAL_UPLOAD_ACK" -> applyUploadAck(msg);
                default -> { }
            }
        } catch (Exception e) {
            System.err.println("[ACCOUNT-JOURNAL] message not read: " + e.getMessage());
        }
    }

    private void applySyncResponse(JSONObject msg) {
        if (!msg.optBoolean("success", false)) {
            setStatus("The journal could not be downloaded: "
                    + msg.optString("message", "unknown reason"));
            return;
        }

        String account = msg.optString("accountNumber", null);
        // A response without an account number is accepted.
        if (account != null && accountNumber != null && !account.equals(accountNumber)) {
            // Answer for another account - dropped, so its lines are not mixed in.
            return;
        }

        List<JournalLine> incoming = parseEntries(msg.optJSONArray("entries"));

        boolean olderPage = msg.optLong("beforeId", 0) > 0;
        // Only a full download or an older page updates hasMore. A catch-up page with afterId
        // keeps the current value, so newer lines never change whether older history remains.
        boolean freshPage = msg.optLong("afterId", 0) <= 0 && !olderPage;

        if (freshPage || olderPage) hasMore = msg.optBoolean("more", false);

        synced = true;
        addLines(incoming);
        setStatus(null);
    }

    private void applyAppend(JSONObject msg) {
        String account = msg.optString("accountNumber", null);
        // Unlike a sync response, an append without an account number is dropped.
        if (account == null || !account.equals(accountNumber)) return;
        addLines(parseEntries(msg.optJSONArray("entries")));
        setStatus(null);
    }

    private void applyUploadAck(JSONObject msg) {
        String acked = msg.optString("batchId", null);
        // The acknowledged batch is the one in flight - it is no longer resent.
        if (acked == null || !acked.equals(inFlightBatchId)) return;
        inFlightBatch = null;
        inFlightBatchId = null;
    }

    private List<JournalLine> parseEntries(JSONArray arr) {
        List<JournalLine> result = new ArrayList<JournalLine>();
        if (arr == null) return result;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            // A missing id becomes 0, so only the first id-less entry survives deduplication in
            // addLines. A missing source counts as SERVER.
            result.add(new JournalLine(
                    e.optLong("id"),
                    e.optLong("time"),
                    e.optString("source", "SERVER"),
                    e.isNull("device") ? null : e.optString("device", null),
                    e.optString("category", ""),
                    e.optString("message", ""),
                    e.isNull("ticket") ? null : e.optString("ticket", null),
                    e.has("deviceTime") && !e.isNull("deviceTime") ? e.optLong("deviceTime") : null,
                    e.has("seq") && !e.isNull("seq") ? e.optLong("seq") : null));
        }
        return result;
    }

    private void addLines(List<JournalLine> incoming) {
        if (incoming.isEmpty()) return;
        Platform.runLater(() -> {
            List<JournalLine> fresh = new ArrayList<JournalLine>();
            for (JournalLine line : incoming) {
                // Duplicates by id are dropped, whether repeated in this list or already shown.
                if (seenIds.add(line.getId())) fresh.add(line);
            }
            if (fresh.isEmpty()) return;
            lines.addAll(fresh);
            // Descending id order: ids 7, 3, 9 become 9, 7, 3, giving oldestId 3 and newestId 9.
            lines.sort((a, b) -> Long.compare(b.getId(), a.getId()));
            oldestId = lines.isEmpty() ? 0 : lines.get(lines.size() - 1).getId();
            newestId = lines.isEmpty() ? 0 : lines.get(0).getId();
        });
    }

    /** Categories the account journal does not upload. */
    private static final Set<String> IGNORED_CATEGORIES = Set.of(
            "EXPERT", "EXPERTS", "EA", "INDICATOR", "INDICATORS",
            "SCRIPT", "SCRIPTS", "BSL");

    // ------------------------------------------------------------------
    // Delivery of local lines to the server
    // ------------------------------------------------------------------

    /**
     * Queues the line of the platform journal for the server. Non-blocking:
     * the upload task drains the queue every 2 seconds.
     */
    public void addEvent(JournalEvent event) {
        if (event == null) return;
        String category = event.getCategory();
        if (category != null
                && IGNORED_CATEGORIES.contains(category.trim().toUpperCase(Locale.ROOT))) return;
        TradeConnection conn = TradeConnection.getInstance();
        String account = conn.getCurrentAccount();
        if (account == null || !conn.isLoggedIn()) return;

        Map<String, Object> entry = new LinkedHashMap<String, Object>();
        entry.put("account", account);
        // The timestamp is read in the system default zone; without one, the current time is used.
        entry.put("time", event.getTimestamp() != null
                ? event.getTimestamp().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                : System.currentTimeMillis());
        entry.put("level", event.getLevel());
        entry.put("category", event.getCategory());
        entry.put("message", sanitizeMessage(event.getMessage()));

        synchronized (pending) {
            // When full, the oldest entry is dropped to make room, so this method never grows the
            // outbox past 5000.
            if (pending.size() >= MAX_BUFFERED_LINES) pending.pollFirst();
            pending.addLast(entry);
        }
    }

    /** One upload tick: a new batch is sent only after the previous one was acknowledged. */
    private void uploadPending() {
        try {
            TradeConnection conn = TradeConnection.getInstance();
            if (!conn.isConnected() || !conn.isLoggedIn()) return;
            String account = conn.getCurrentAccount();
            if (account == null) return;

            // While a batch is in flight nothing new is sent. A resend gets a fresh batchId, so an
            // acknowledgement of the earlier send no longer matches and is ignored.
            if (inFlightBatch != null) {
                // Still waiting for the acknowledgement.
                if (System.currentTimeMillis() - inFlightSentAt < UPLOAD_TIMEOUT_MS) return;

                // No acknowledgement in time - the batch is resent.
                uploadBatch(inFlightBatch);
                return;
            }

            List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();
            synchronized (pending) {
                int bytes = 0;
                Iterator<Map<String, Object>> it = pending.iterator();
                while (it.hasNext() && batch.size() < MAX_UPLOAD_LINES) {
                    Map<String, Object> entry = it.next();
                    // Entries of another account are skipped but stay queued until that account is
                    // signed in again, and they still count towards the 5000 limit.
                    if (!account.equals(entry.get("account"))) continue;

                    // The first entry is always taken, even above MAX_UPLOAD_BYTES, so one
                    // oversized entry cannot block the queue.
                    int size = estimateSize(entry);
                    // The batch is full - the rest waits for the next tick.
                    if (!batch.isEmpty() && bytes + size > MAX_UPLOAD_BYTES) break;
                    it.remove();
                    batch.add(entry);
                    bytes += size;
                }
            }
            if (!batch.isEmpty()) uploadBatch(batch);
        } catch (Exception e) {
            System.err.println("[ACCOUNT-JOURNAL] upload failed: " + e.getMessage());
        }
    }

    private void uploadBatch(List<Map<String, Object>> batch) {
        // The account is not sent with each entry of the upload.
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : batch) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>(entry);
            // The queued entry keeps its account, so a resend or a return to the outbox still
            // knows it.
            copy.remove("account");
            entries.add(copy);
        }

        // nanoTime in base 36; for example, 1295 becomes "zz".
        String batchId = Long.toString(System.nanoTime(), 36);
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("type", "JOURNAL_UPLOAD");
        request.put("batchId", batchId);
        request.put("entries", entries);

        // Recorded before sending, so an acknowledgement handled on another thread finds the id
        // already set.
        inFlightBatch = batch;
        inFlightBatchId = batchId;
        inFlightSentAt = System.currentTimeMillis();
        TradeConnection.getInstance().sendMap(request);
    }

    /** Approximate size of an entry in bytes, for the size limit of a batch. */
    private static int estimateSize(Map<String, Object> entry) {
        int chars = 0;
        for (Object value : entry.values()) {
            // A null value counts as 4 characters, the length of "null".
            chars += value == null ? 4 : String.valueOf(value).length();
        }
        // For example, values of 100 characters in total give 96 + 300 = 396. 3 bytes per char is
        // the most UTF-8 takes for a single Java char.
        return 96 + 3 * chars;
    }

    /** Single-line field for the server: control characters turn into spaces, at most 1000 chars. */
    private static String sanitizeMessage(String message) {
        if (message == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(message.length(), 1000));
        for (int i = 0; i < message.length() && sb.length() < 1000; i++) {
            char c = message.charAt(i);
            // Tab, CR and LF are below 0x20 and also become spaces. The cap counts output
            // characters.
            sb.append(c < 0x20 ? ' ' : c);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // Export to CSV
    // ------------------------------------------------------------------

    /**
     * Saves the loaded part of the journal into a CSV file: UTF-8 with BOM, comma separated.
     * Values that start like a formula are neutralized.
     */
    public void exportCsv(Path target) throws IOException {
        // The copy is a snapshot; later changes to lines do not reach this file.
        List<JournalLine> all = new ArrayList<JournalLine>(lines);
        Collections.reverse(all); // oldest first

        try (BufferedWriter w = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            // Written through the UTF-8 writer, this is the byte order mark EF BB BF, which lets
            // spreadsheet programs detect UTF-8.
            w.write('\uFEFF');
            w.write("Seq,Time,Source,Category,Message,Ticket,Device time");
            w.newLine();
            for (JournalLine line : all) {
                w.write(String.join(",",
                        csvField(line.getSeq()),
                        csvField(line.getFormattedTime()),
                        csvField(line.getSourceLabel()),
                        csvField(line.getCategory()),
                        csvField(line.getMessage()),
                        csvField(line.getTicket()),
                        csvField(line.getDeviceTime() != null
                                ? TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(line.getDeviceTime()))
                                : null)));
                w.newLine();
            }
            // A blank row, then a one-cell footer after the data.
            w.newLine();
            w.write(csvField("Journal of account " + accountNumber
                    + ", kept on the broker's server and sealed line by line - exported "
                    + TIMESTAMP_FORMAT.format(Instant.now())));
            w.newLine();
        }
    }

    private static String csvField(Object value) {
        if (value == null) return "";
        String s = String.valueOf(value);
        // A leading =, +, - or @ gets an apostrophe: "=SUM(A1)" is written as "'=SUM(A1)", and a
        // negative number like -5 as '-5.
        if (!s.isEmpty() && "=+-@".indexOf(s.charAt(0)) >= 0) s = "'" + s;
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            // Quotes are doubled inside the quoted field: a,"b" becomes "a,""b""".
            s = "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    // ------------------------------------------------------------------

    private void setStatus(String status) {
        this.status = status;
        Runnable listener = statusListener;
        // The listener gets no argument. It runs later on the FX thread, where getStatus returns
        // the latest value; null clears it.
        if (listener != null) Platform.runLater(listener);
    }
}
