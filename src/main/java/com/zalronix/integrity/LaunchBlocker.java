/*
 * Ends the process after a fatal check fails. It appends a timestamped BLOCKED line to
 * launch-blocked.log in the per-user data folder, shows an error dialog or a stderr line, and
 * exits with status 2. The folder, log format and message text match IntegrityChecker's, so both
 * exit paths write to the same file and show the same words.
 */
package com.zalronix.integrity;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JOptionPane;

/**
 * LaunchBlocker
 * يحظر تشغيل التطبيق: يسجّل السبب، يعرض رسالة، ثم يخرج.
 */
public final class LaunchBlocker {

    private LaunchBlocker() {}

    /**
     * Same status IntegrityChecker.reportFailure uses, so fatal and recoverable failures share one
     * exit code.
     */
    private static final int EXIT_CODE = 2; // Exit code موحد للحظر

    /**
     * يحظر التشغيل: يكتب سطراً في السجل + رسالة مستخدم (إن أمكن) + يخرج
     */
    public static void blockLaunch(String infoMessage) {
        // اكتب السبب في السجل بصمت أولاً
        try { writeBlockLog(infoMessage); } catch (Throwable ignored) {}

        // عرض رسالة للمستخدم
        try { showFailureMessage(); } catch (Throwable ignored) {}

        // Always reached, because both steps above swallow any Throwable.
        System.exit(EXIT_CODE);
    }

    // ================================================================
    // 📁 BLOCK LOG (appended silently)
    // ================================================================

    private static void writeBlockLog(String reason) {
        // Any failure is swallowed; a missing log never stops the exit.
        try {
            Path dir  = getAppDataDir();
            Files.createDirectories(dir);
            Path file = dir.resolve("launch-blocked.log");

            String line = ZonedDateTime.now()
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    + "  BLOCKED  " + reason + System.lineSeparator();

            Files.writeString(file, line,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {}
    }

    private static Path getAppDataDir() {
        // Prefers LOCALAPPDATA\BSTrader and otherwise falls back to .bstrader under user.home, or
        // under the current directory if user.home is unset.
        String local = System.getenv("LOCALAPPDATA");
        if (local != null && !local.isEmpty()) {
            return Paths.get(local, "BSTrader");
        }
        return Paths.get(System.getProperty("user.home", "."), ".bstrader");
    }

    // ================================================================
    // 💬 USER-FACING MESSAGE
    // ================================================================

    private static void showFailureMessage() {
        final String title   = "BS Trader";
        final String message =
                "The platform could not start.\n\n"
              + "Please reinstall the latest version of BS Trader,\n"
              + "or contact technical support if the problem persists.";

        try {
            // Headless mode, or any Swing failure, falls through to the single stderr line below.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(
                        null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Throwable ignored) {}

        // لا GUI متاح → طباعة سطر واحد على stderr
        System.err.println("[" + title + "] " + message.replace("\n", " "));
    }
}
