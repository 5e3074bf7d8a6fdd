package com.zalronix.launch;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JOptionPane;

/**
 * Reaction to a failed launch check: a log line and a message instead of work,
 * and then the process ends. Neither the message nor the exit code tells the cause;
 * only the log line carries it.
 */
public final class BlockedLaunch {

    /** Exit code of a denied launch. */
    private static final int FAILURE_EXIT_CODE = 2;

    private BlockedLaunch() {}

    /** Denies startup and completes the process. Never returns. */
    public static void fail(String reason) {
        // Errors while logging or showing the message must not stop the exit.
        try { logBlocked(reason); } catch (Throwable ignored) { }
        try { showLaunchError(); } catch (Throwable ignored) { }
        // Runs only after the dialog is closed, because showMessageDialog blocks until the user
        // dismisses it. A denied launch always ends with code 2, whatever the cause.
        System.exit(FAILURE_EXIT_CODE);
    }

    private static void logBlocked(String reason) {
        try {
            Path dir = dataDir();
            Files.createDirectories(dir);
            // Appends one line per denied launch, such as "<ISO time>  BLOCKED
            // HASH_MISMATCH:x.jar". The file and folder are created on first use.
            Files.writeString(dir.resolve("launch-blocked.log"),
                    ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                            + "  BLOCKED  " + reason + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
            // Logging is best effort; without it the launch is still denied.
        }
    }

    /** Per-user data folder: %LOCALAPPDATA%\BSTrader, or ~/.bstrader when that is not set. */
    private static Path dataDir() {
        String base = System.getenv("LOCALAPPDATA");
        // An empty LOCALAPPDATA counts as unset.
        if (base == null || base.isEmpty()) {
            return Paths.get(System.getProperty("user.home", "."), ".bstrader");
        }
        return Paths.get(base, "BSTrader");
    }

    private static void showLaunchError() {
        String title = "BS Trader";
        String message = "The platform could not start.\n\n"
                + "Please reinstall the latest version of BS Trader,\n"
                + "or contact technical support if the problem persists.";
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Throwable ignored) {
            // No usable display - the message goes to stderr.
        }
        // Reached when there is no display or the dialog threw. Newlines become spaces so the
        // message fits on one stderr line.
        System.err.println("[" + title + "] " + message.replace("\n", " "));
    }
}
