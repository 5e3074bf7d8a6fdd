/*
 * Writes each startup message to standard output. For up to 500 lines per run, it also appends the
 * message with a timestamp and thread name to a per-platform file in the install directory's logs
 * folder. The file is opened on the first call to log or getLogFile, which moves the previous
 * run's file aside and writes a header. Both public methods are synchronized on the class, so
 * opening happens once.
 */
package com.zalronix.ui;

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

    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Counts only lines written by log, not the header; after 500 the file stops growing but
     * console output continues.
     */
    private static final int MAX_LINES = 500;

    private static Path logFile;
    private static boolean initialized;
    private static int linesWritten;

    public static synchronized void log(String message) {
        // A null message is logged as an empty line.
        final String text = message == null ? "" : message;

        System.out.println(text);

        try {
            if (!initialized) {
                openLogFile();
            }
            if (logFile == null || linesWritten >= MAX_LINES) {
                return;
            }

            // A line reads like "<timestamp> [JavaFX Application Thread] UiTheme installed ...".
            String line = LocalDateTime.now().format(TIMESTAMP_FORMAT)
                    + " [" + Thread.currentThread().getName() + "] " + text
                    + System.lineSeparator();
            // Each line opens and closes the file in append mode, so nothing is held in a buffer
            // between calls.
            Files.write(logFile, line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            linesWritten++;
        } catch (Throwable ignored) {

        }
    }

    public static synchronized Path getLogFile() {
        if (!initialized) {
            openLogFile();
        }
        return logFile;
    }

    // Rotates the previous log to *.prev.log and writes a fresh header.
    private static void openLogFile() {
        // Set before any I/O, so a failed open leaves logFile null and is not retried; later
        // messages then go to the console only.
        initialized = true;
        try {
            Path logsDir = InstanceInfo.installDir().resolve("logs");
            Files.createDirectories(logsDir);

            String platform = InstanceInfo.platformName();
            Path current = logsDir.resolve("startup-" + platform + ".log");
            Path previous = logsDir.resolve("startup-" + platform + ".prev.log");

            // One earlier run is kept: the old current file replaces any existing prev file.
            if (Files.exists(current)) {
                Files.move(current, previous, StandardCopyOption.REPLACE_EXISTING);
            }

            try (BufferedWriter writer = Files.newBufferedWriter(current, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write("BS Trader startup log - platform '" + platform + "'"
                        + System.lineSeparator());
                writer.write("started  : " + LocalDateTime.now().format(TIMESTAMP_FORMAT)
                        + System.lineSeparator());
                writer.write("java     : " + System.getProperty("java.version") + " ("
                        + System.getProperty("java.vendor") + ")" + System.lineSeparator());
                writer.write("os       : " + System.getProperty("os.name") + " "
                        + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                        + System.lineSeparator());
                writer.write("install  : " + InstanceInfo.installSummary() + System.lineSeparator());
                writer.write("----------------------------------------------------------------"
                        + System.lineSeparator());
            }

            logFile = current;
        } catch (Throwable ignored) {

            logFile = null;
        }
    }
}
