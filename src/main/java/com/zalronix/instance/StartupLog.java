/*
 * Writes startup diagnostics to standard output and to a per-platform file in the data root's logs
 * folder. The first call to log or getLogFile opens the file once: the previous run's log is kept
 * as a .prev.log, and the new file starts with a header naming the platform, start time, Java, OS
 * and install folder. Both public methods are synchronized, so the static state is set up once and
 * lines from different threads do not interleave.
 */
package com.zalronix.instance;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class StartupLog {
    private StartupLog() {
    }

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** At most this many lines are appended to the file; the file is reopened for every line. */
    private static final int MAX_LOG_LINES = 500;

    /**
     * Stays null after a failed open, and logFileInitialized stops any retry.
     */
    private static Path logFile;
    private static boolean logFileInitialized;
    /**
     * Counts the lines appended by log, not the header lines.
     */
    private static int lineCount;

    public static synchronized void log(final String message) {
        final String text = message == null ? "" : message;
        // Each message is always printed, even when there is no file or the line limit is reached;
        // e.g. the 501st message reaches System.out only.
        System.out.println(text);
        try {
            if (!logFileInitialized) {
                openLogFile();
            }
            if (logFile == null || lineCount >= MAX_LOG_LINES) {
                return;
            }
            final String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            final String line = timestamp + " [" + Thread.currentThread().getName() + "] " + text + System.lineSeparator();
            // CREATE means a log file deleted after opening is made again, without its header.
            Files.write(logFile, line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            lineCount++;
        } catch (Throwable ignored) {
        }
    }

    /** {@code null} when the log file could not be created. */
    public static synchronized Path getLogFile() {
        if (!logFileInitialized) {
            openLogFile();
        }
        return logFile;
    }

    private static void openLogFile() {
        // Set before trying, so a failed open is not retried on every call.
        logFileInitialized = true;
        try {
            final Path directory = InstanceProfile.getDataRootDirectory().resolve("logs");
            Files.createDirectories(directory);
            final String platformId = InstanceProfile.getInstanceName();
            final Path current = directory.resolve("startup-" + platformId + ".log");
            final Path previous = directory.resolve("startup-" + platformId + ".prev.log");
            // Only one earlier run is kept; an existing .prev.log is replaced.
            if (Files.exists(current)) {
                Files.move(current, previous, StandardCopyOption.REPLACE_EXISTING);
            }
            try (BufferedWriter writer = Files.newBufferedWriter(current, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write("BS Trader startup log"
                        + " - platform '" + platformId + "'" + System.lineSeparator());
                writer.write("started  : " + LocalDateTime.now().format(TIMESTAMP_FORMAT) + System.lineSeparator());
                writer.write("java     : " + System.getProperty("java.version")
                        + " (" + System.getProperty("java.vendor") + ")" + System.lineSeparator());
                writer.write("os       : " + System.getProperty("os.name")
                        + " " + System.getProperty("os.version")
                        + " " + System.getProperty("os.arch") + System.lineSeparator());
                writer.write("install  : " + InstanceProfile.getInstallDirectory() + System.lineSeparator());
                writer.write("----------------------------------------------------------------" + System.lineSeparator());
            }
            logFile = current;
        } catch (Throwable ignored) {
            // No file: logging goes to System.out only.
            logFile = null;
        }
    }

}
