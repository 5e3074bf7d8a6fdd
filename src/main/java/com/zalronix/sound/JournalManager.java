package com.zalronix.sound;

import com.zalronix.model.JournalEvent;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Глобальный менеджер журнала платформы.
 * Собирает события от всех подсистем и предоставляет публичный API.
 * Singleton.
 */
public class JournalManager {

    /**
     * Never reset once created, so every subsystem shares one event list for the life of the
     * process.
     */
    private static JournalManager instance;

    /**
     * The newest event is at index 0. Within this class the list is changed only on the JavaFX
     * application thread, through Platform.runLater.
     */
    private final ObservableList<JournalEvent> events;
    /**
     * Caps the events kept in memory; the file log has no cap.
     */
    private final int maxEvents = 10000;

    // Файловый логгер
    private boolean fileLoggingEnabled = true;
    /**
     * Stays null if the log directory cannot be created; writeToFile then returns without writing.
     */
    private Path logFilePath;

    private JournalManager() {
        events = FXCollections.observableArrayList();
        // Runs once per process, so the date in the file name is fixed at startup. A session that
        // passes midnight keeps appending to the first day's file.
        initLogFile();
    }

    /**
     * Synchronized so that concurrent first calls still construct only one instance and one log
     * file path.
     */
    public static synchronized JournalManager getInstance() {
        if (instance == null) {
            instance = new JournalManager();
        }
        return instance;
    }

    // ===== FILE LOGGING =====

    private void initLogFile() {
        try {
            // Resolves to <user.home>/.bstrader/logs. createDirectories also succeeds when the
            // directory already exists.
            Path logDir = logsFolder();
            Files.createDirectories(logDir);

            String dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // The file is not created here; the first append in writeToFile creates it.
            logFilePath = logDir.resolve("journal_" + dateStr + ".log");

            System.out.println("Journal log file: " + logFilePath);
        } catch (IOException e) {
            System.err.println("Failed to create log file: " + e.getMessage());
            fileLoggingEnabled = false;
        }
    }

    // ===== PUBLISH EVENT =====

    public void publish(JournalEvent event) {
        // The list update is queued for the FX thread, while the file write and console print
        // below run at once on the caller's thread. A count or copy taken right after publish may
        // not yet include this event. Platform.runLater requires the JavaFX toolkit to have been
        // started.
        Platform.runLater(() -> {
            events.add(0, event);
            // Each add grows the list by exactly one, so dropping a single tail element (the
            // oldest) keeps it at 10000 at most.
            if (events.size() > maxEvents) {
                events.remove(events.size() - 1);
            }
        });

        if (fileLoggingEnabled) {
            // Lines are written from whichever thread publishes, so when several threads publish
            // at once the file order can differ from the list order.
            writeToFile(event);
        }

        System.out.println("[JOURNAL] " + event);
    }

    // ===== CONVENIENCE METHODS =====

    public void logInfo(String source, String message) {
        // Every helper below only builds a JournalEvent and hands it to publish, so each follows
        // the same threading, cap and file rules.
        publish(JournalEvent.info(source, message));
    }

    public void logWarn(String source, String message) {
        publish(JournalEvent.warn(source, message));
    }

    public void logError(String source, String message) {
        publish(JournalEvent.error(source, message));
    }

    public void logWarning(String source, String message) {
        logWarn(source, message);
    }

    public void log(String source, String message) {
        logInfo(source, message);
    }

    public void info(String source, String message) {
        logInfo(source, message);
    }

    public void error(String source, String message) {
        logError(source, message);
    }

    /** A robot's Alert() line; written as a warning so it stands out in the journal. */
    public void logAlert(String source, String message) {
        logWarn(source, message);
    }

    // ===== SYSTEM EVENTS =====

    public void logSystemStarted() {
        publish(JournalEvent.systemStarted());
    }

    public void logSystemShutdown() {
        publish(JournalEvent.systemShutdown());
    }

    public void logConnected(String server) {
        publish(JournalEvent.connected(server));
    }

    public void logDisconnected() {
        publish(JournalEvent.disconnected());
    }

    public void logReconnecting() {
        publish(JournalEvent.reconnecting());
    }

    public void logConnectionFailed(String server, String error) {
        publish(JournalEvent.connectionFailed(server, error));
    }

    public void logWebSocketConnected() {
        publish(JournalEvent.webSocketConnected());
    }

    public void logWebSocketDisconnected(String reason) {
        publish(JournalEvent.webSocketDisconnected(reason));
    }

    public void logWebSocketError(String error) {
        publish(JournalEvent.webSocketError(error));
    }

    public void logLoginSuccess(String username) {
        publish(JournalEvent.loginSuccess(username));
    }

    public void logLoginFailed(String username) {
        publish(JournalEvent.loginFailed(username));
    }

    public void logLoggedOut() {
        publish(JournalEvent.loggedOut());
    }

    public void logAccountSwitch(String server, String login, String accountType) {
        publish(JournalEvent.accountSwitch(server, login, accountType));
    }

    // ===== CHART EVENTS =====

    public void logChartOpened(String symbol, String tf) {
        publish(JournalEvent.chartOpened(symbol, tf));
    }

    public void logChartClosed(String symbol, String tf) {
        publish(JournalEvent.chartClosed(symbol, tf));
    }

    public void logChartSymbolChanged(String from, String to, String tf) {
        publish(JournalEvent.chartSymbolChanged(from, to, tf));
    }

    public void logChartTimeframeChanged(String symbol, String from, String to) {
        publish(JournalEvent.chartTimeframeChanged(symbol, from, to));
    }

    public void logChartTypeChanged(String symbol, String type) {
        publish(JournalEvent.chartTypeChanged(symbol, type));
    }

    public void logChartTemplateApplied(String chartId, String templateName) {
        publish(JournalEvent.chartTemplateApplied(chartId, templateName));
    }

    public void logChartTemplateSaved(String templateName) {
        publish(JournalEvent.chartTemplateSaved(templateName));
    }

    public void logChartDataLoaded(String symbol, String tf, int bars) {
        publish(JournalEvent.chartDataLoaded(symbol, tf, bars));
    }

    public void logChartDataError(String symbol, String tf, String error) {
        publish(JournalEvent.chartDataError(symbol, tf, error));
    }

    // ===== INDICATOR EVENTS =====

    public void logIndicatorAdded(String name, String panelId, String oscId) {
        publish(JournalEvent.indicatorAdded(name, panelId, oscId));
    }

    public void logIndicatorAdded(String name, String panelId) {
        publish(JournalEvent.indicatorAdded(name, panelId));
    }

    public void logIndicatorRemoved(String name, String panelId) {
        publish(JournalEvent.indicatorRemoved(name, panelId));
    }

    public void logIndicatorModified(String name, String panelId, String details) {
        publish(JournalEvent.indicatorModified(name, panelId, details));
    }

    public void logIndicatorError(String name, String panelId, String error) {
        publish(JournalEvent.indicatorError(name, panelId, error));
    }

    public void logCustomIndicatorLoaded(String indicatorName, String filePath) {
        publish(JournalEvent.customIndicatorLoaded(indicatorName, filePath));
    }

    public void logCustomIndicatorCompiled(String indicatorName, boolean success, int warnings) {
        // On failure the count is written as "<n> errors", e.g. success=false with 3 gives "3
        // errors". On success the detail is an empty string and the count is ignored.
        publish(JournalEvent.customIndicatorCompiled(indicatorName, success,
                success ? "" : warnings + " errors"));
    }

    // ===== DRAWING EVENTS =====

    public void logDrawingAdded(String type, String panelId) {
        publish(JournalEvent.drawingAdded(type, panelId));
    }

    public void logDrawingRemoved(String type, String panelId) {
        publish(JournalEvent.drawingRemoved(type, panelId));
    }

    public void logDrawingModified(String type, String panelId, String details) {
        publish(JournalEvent.drawingModified(type, panelId, details));
    }

    public void logAllDrawingsRemoved(String panelId) {
        publish(JournalEvent.allDrawingsRemoved(panelId));
    }

    // ===== ROBOT EVENTS =====

    public void logRobotLoaded(String name, String symbol) {
        publish(JournalEvent.robotLoaded(name, symbol));
    }

    public void logRobotUnloaded(String name, String symbol) {
        publish(JournalEvent.robotUnloaded(name, symbol));
    }

    public void logRobotStarted(String name, String symbol) {
        publish(JournalEvent.robotStarted(name, symbol));
    }

    public void logRobotStopped(String name, String symbol, String reason) {
        publish(JournalEvent.robotStopped(name, symbol, reason));
    }

    public void logRobotError(String name, String symbol, String error) {
        publish(JournalEvent.robotError(name, symbol, error));
    }

    public void logAutoTradingEnabled() {
        publish(JournalEvent.autoTradingEnabled());
    }

    public void logAutoTradingDisabled() {
        publish(JournalEvent.autoTradingDisabled());
    }

    // ===== TRADING EVENTS =====

    public void logOrderSent(String type, String symbol, double volume, double price) {
        publish(JournalEvent.orderSent(type, symbol, volume, price));
    }

    public void logOrderAccepted(String orderId) {
        publish(JournalEvent.orderAccepted(orderId));
    }

    public void logOrderFilled(String symbol, double price) {
        publish(JournalEvent.orderFilled(symbol, price));
    }

    public void logOrderRejected(String reason) {
        publish(JournalEvent.orderRejected(reason));
    }

    public void logOrderClosed(String orderId, double price) {
        publish(JournalEvent.orderClosed(orderId, price));
    }

    public void logOrderFailed(String type, String symbol, double volume, String reason) {
        publish(JournalEvent.orderFailed(type, symbol, volume, reason));
    }

    public void logTradeOpened(String symbol, String type, String volume, double price, double commission) {
        publish(JournalEvent.tradeOpened(symbol, type, volume, price, commission));
    }

    public void logTradeClosed(String posId, String symbol, String volume,
                               double price, double swap, double profit) {
        publish(JournalEvent.tradeClosed(posId, symbol, volume, price, swap, profit));
    }

    public void logTradeCloseAttempt(String posId, String type) {
        publish(JournalEvent.tradeCloseAttempt(posId, type));
    }

    public void logTradeCloseFailed(String posId, String type, String reason) {
        publish(JournalEvent.tradeCloseFailed(posId, type, reason));
    }

    public void logTradeModified(String posId, String symbol, String type, String oldVal, String newVal) {
        publish(JournalEvent.tradeModified(posId, symbol, type, oldVal, newVal));
    }

    public void logTradeModifyFailed(String posId, String type, String reason) {
        publish(JournalEvent.tradeModifyFailed(posId, type, reason));
    }

    public void logSlModified(String posId, String symbol, double oldSl, double newSl) {
        publish(JournalEvent.slModified(posId, symbol, oldSl, newSl));
    }

    public void logTpModified(String posId, String symbol, double oldTp, double newTp) {
        publish(JournalEvent.tpModified(posId, symbol, oldTp, newTp));
    }

    public void logPartialClose(String posId, String symbol, double origVol, double closedVol, double price) {
        publish(JournalEvent.partialClose(posId, symbol, origVol, closedVol, price));
    }

    public void logCloseAllAttempt(int total) {
        publish(JournalEvent.closeAllAttempt(total));
    }

    public void logCloseAllCompleted(int success, int failed) {
        publish(JournalEvent.closeAllCompleted(success, failed));
    }

    // ===== PENDING ORDER EVENTS =====

    public void logPendingOrderPlaced(String type, String symbol, String volume, double price, double totalVol) {
        publish(JournalEvent.pendingOrderPlaced(type, symbol, volume, price, totalVol));
    }

    public void logPendingOrderModified(String ticket, String type, String symbol, String price, String volume) {
        publish(JournalEvent.pendingOrderModified(ticket, type, symbol, price, volume));
    }

    public void logPendingOrderDeleted(String ticket, String type, String symbol) {
        publish(JournalEvent.pendingOrderDeleted(ticket, type, symbol));
    }

    public void logPendingOrderDeleteFailed(String ticket, String type, String reason) {
        publish(JournalEvent.pendingOrderDeleteFailed(ticket, type, reason));
    }

    public void logPendingOrderTriggered(String ticket, String symbol, String type, double price, double bid) {
        publish(JournalEvent.pendingOrderTriggered(ticket, symbol, type, price, bid));
    }

    public void logPendingOrderExpired(String ticket, String type, String symbol) {
        publish(JournalEvent.pendingOrderExpired(ticket, type, symbol));
    }

    // ===== ERROR EVENTS =====

    public void logNotEnoughMoney() {
        publish(JournalEvent.notEnoughMoney());
    }

    public void logInvalidStops() {
        publish(JournalEvent.invalidStops());
    }

    public void logMarketClosed() {
        publish(JournalEvent.marketClosed());
    }

    public void logTradeContextBusy() {
        publish(JournalEvent.tradeContextBusy());
    }

    public void logInvalidVolume(double volume) {
        publish(JournalEvent.invalidVolume(volume));
    }

    public void logRequoteReceived(String symbol, double requote, double submitted) {
        publish(JournalEvent.requoteReceived(symbol, requote, submitted));
    }

    // ===== MARKET WATCH EVENTS =====

    public void logSymbolAdded(String symbol) {
        publish(JournalEvent.symbolAdded(symbol));
    }

    public void logSymbolRemoved(String symbol) {
        publish(JournalEvent.symbolRemoved(symbol));
    }

    public void logShowAllSymbols() {
        publish(JournalEvent.showAllSymbols());
    }

    public void logSymbolSpecification(String info) {
        publish(JournalEvent.symbolSpecification(info));
    }

    public void logHighSpreadAlert(String symbol, double spread) {
        publish(JournalEvent.highSpreadAlert(symbol, spread));
    }

    // ===== ALERT EVENTS =====

    public void logAlertCreated(String symbol, String priceType, double price) {
        publish(JournalEvent.alertCreated(symbol, priceType, price));
    }

    public void logAlertTriggered(String symbol, String priceType, double price) {
        publish(JournalEvent.alertTriggered(symbol, priceType, price));
    }

    public void logAlertDeleted(String symbol) {
        publish(JournalEvent.alertDeleted(symbol));
    }

    // ===== BSL EVENTS =====

    public void logBslEditorOpened() {
        publish(JournalEvent.bslEditorOpened());
    }

    public void logBslFileOpened(String fileName) {
        publish(JournalEvent.bslFileOpened(fileName));
    }

    public void logBslCompiled(String fileName, boolean success, int errors) {
        publish(JournalEvent.bslCompiled(fileName, success, errors));
    }

    // ===== HISTORY EVENTS =====

    public void logHistoryRequested(String symbol, String tf) {
        publish(JournalEvent.historyRequested(symbol, tf));
    }

    public void logHistoryReceived(String symbol, String tf, int bars) {
        publish(JournalEvent.historyReceived(symbol, tf, bars));
    }

    public void logHistoryError(String symbol, String tf, String error) {
        publish(JournalEvent.historyError(symbol, tf, error));
    }

    // ===== FILE LOGGING =====

    private void writeToFile(JournalEvent event) {
        if (logFilePath == null) return;

        // Opens in append mode and closes after each event, so each line is flushed to disk before
        // the method returns. FileWriter uses the platform default charset.
        try (FileWriter writer = new FileWriter(logFilePath.toFile(), true)) {
            writer.write(event.toString() + "\n");
        } catch (IOException e) {
            // The first write failure silently turns file logging off for the rest of the session,
            // until setFileLogging(true) is called.
            fileLoggingEnabled = false;
        }
    }

    // ===== EXPORT =====

    public void exportJournal(Path path) {
        // Replaces any existing file at path. Events are written in list order, newest first.
        try (FileWriter writer = new FileWriter(path.toFile())) {
            writer.write("B.S. Trade Platform - Journal Export\n");
            writer.write("Exported: " + LocalDateTime.now().format(
                    DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss")) + "\n");
            writer.write("Total events: " + events.size() + "\n");
            writer.write("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");

            for (JournalEvent event : events) {
                writer.write(event.toString() + "\n");
            }
        } catch (IOException e) {
            // Rethrows the checked exception unchanged without declaring it
            throw sneakyThrow(e);
        }
    }

    public void exportTo(Path path) throws IOException {
        exportJournal(path);
    }

    // ===== LOG FILES =====

    /** The folder of the journal's daily log files, <user.home>/.bstrader/logs. */
    public static Path logsFolder() {
        return Paths.get(System.getProperty("user.home"), ".bstrader", "logs");
    }

    /** The journal's log files in the logs folder, newest first; empty when the folder is missing. */
    public List<Path> logFiles() {
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> list = Files.list(logsFolder())) {
            list.filter(p -> p.getFileName().toString().startsWith("journal_")
                            && p.getFileName().toString().endsWith(".log"))
                .forEach(files::add);
        } catch (IOException e) {
            return files;
        }
        files.sort(java.util.Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
        return files;
    }

    // ===== ACCESSORS =====

    public ObservableList<JournalEvent> getEvents() {
        // This is the live list, not a copy; additions made through it bypass the maxEvents cap.
        return events;
    }

    public List<JournalEvent> getEventsCopy() {
        // A snapshot in current order, newest first; later publishes do not change it.
        return new ArrayList<>(events);
    }

    public List<String> getActiveCategories() {
        // The set removes duplicates, and the sort then replaces its insertion order. For example,
        // categories seen as B, A, B give [A, B].
        Set<String> categories = new LinkedHashSet<>();
        for (JournalEvent e : events) {
            categories.add(e.getCategory());
        }
        List<String> result = new ArrayList<>(categories);
        result.sort(String::compareTo);
        return result;
    }

    public void clear() {
        // Queued like publish. Additions queued before this call are cleared; those queued after
        // it remain. The log file is not touched.
        Platform.runLater(events::clear);
    }

    public int getEventCount() {
        // Counts only the additions already applied on the FX thread.
        return events.size();
    }

    // ===== SETTINGS =====

    public void setFileLogging(boolean enabled) {
        // Re-enabling after a write failure retries on the next event. If logFilePath is null,
        // writes are still skipped.
        this.fileLoggingEnabled = enabled;
    }

    public boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    public Path getLogFilePath() {
        return logFilePath;
    }

    /**
     * The cast to T is erased, so the original exception is thrown unchanged, and T is inferred as
     * RuntimeException at the call site. The method never returns normally; its return type only
     * lets callers write "throw sneakyThrow(e)" so the compiler sees that branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
