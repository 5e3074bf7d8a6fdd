/*
 * Runs a launch-time check that first rejects debugging or agent JVM options and then compares
 * every JAR named in a properties manifest against its SHA-256 digest. The process ends on any
 * failure. verify drives the sequence: it resolves the install directory as the parent of
 * java.home, scans the JVM's input arguments, then checks the lib directory. Failures travel as
 * IntegrityException, whose fatal flag picks the exit path: fatal ones go to
 * LaunchBlocker.blockLaunch, and recoverable ones go to reportFailure, which logs, shows a message
 * and exits with status 2.
 */
package com.zalronix.integrity;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

/**
 * IntegrityChecker
 *
 * القواعد:
 *   • مكتبة تالفة / مفقودة  →  سجل + رسالة + خروج
 *   • BANNED_JVM_ARGS       →  LaunchBlocker
 */
public final class IntegrityChecker {

    /**
     * Everything is static; the private constructor keeps the class from being instantiated.
     */
    private IntegrityChecker() {}

    // ── مسارات ───────────────────────────────────────────────────────
    private static final String INTEGRITY_FILE = "data/integrity.bin";
    /**
     * INTEGRITY_FILE and this directory are both resolved against the install directory, not the
     * working directory. Each manifest key names a file directly inside this directory.
     */
    private static final String LIB_DIR        = "lib";

    // ── خيارات JVM المحظورة (= BANNED_JVM_ARGS) ─────────────────────
    private static final String[] BANNED_JVM_ARGS = {
        "-agentlib:jdwp",
        "-agentpath:",
        "-javaagent:",
        "-xdebug",
        "-xrunjdwp",
        "-xx:+unlockdiagnosticvmoptions",
        "-xx:+printassembly"
    };

    // ── إعادة محاولة حساب البصمة ─────────────────────────────────────
    private static final int  HASH_ATTEMPTS = 3;
    /**
     * hashWithRetry pauses this long between attempts but not after the last one, so a file that
     * fails all 3 attempts costs about 2 × 150 = 300 ms of sleeping.
     */
    private static final long RETRY_DELAY_MS = 150L;

    // ════════════════════════════════════════════════════════════════
    // Internal exception — fatal (LaunchBlocker) vs recoverable (reportFailure)
    // ════════════════════════════════════════════════════════════════

    private static final class IntegrityException extends RuntimeException {
        /**
         * Set by fatalError or recoverableError and read by verify to choose between LaunchBlocker
         * and reportFailure.
         */
        final boolean fatal;
        IntegrityException(String msg, boolean fatal) {
            super(msg);
            this.fatal = fatal;
        }
    }

    private static IntegrityException fatalError(String msg) {
        return new IntegrityException(msg, true);
    }

    private static IntegrityException recoverableError(String msg) {
        return new IntegrityException(msg, false);
    }

    // ════════════════════════════════════════════════════════════════
    // Public API
    // ════════════════════════════════════════════════════════════════

    public static void verify() {
        // Order matters: an unknown install directory is reported before the arguments are
        // scanned, and a banned argument is caught before any library is hashed. Both handlers
        // below end in System.exit, so a normal return means every check passed.
        try {
            Path home = resolveInstallDir();
            checkJvmArguments();
            verifyLibraries(home);
        } catch (IntegrityException ex) {
            if (ex.fatal) {
                // حظر التشغيل عبر LaunchBlocker
                LaunchBlocker.blockLaunch(ex.getMessage());
            } else {
                // سجّل وأعلم المستخدم ثم اخرج
                reportFailure(ex.getMessage());
            }
        } catch (Throwable e) {
            // Any other Throwable keeps only its simple class name in the logged reason; for
            // example, an exception of class Foo is logged as UNEXPECTED:Foo.
            reportFailure("UNEXPECTED:" + e.getClass().getSimpleName());
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Directory resolution
    // ════════════════════════════════════════════════════════════════

    private static Path resolveInstallDir() {
        String jh = System.getProperty("java.home");
        if (jh == null || jh.isEmpty())
            throw recoverableError("JAVA_HOME_UNKNOWN");

        // The install root is the directory above the runtime, e.g. java.home /opt/app/runtime
        // gives /opt/app. A runtime at a filesystem root has no parent and fails here.
        Path p = Paths.get(jh).getParent();
        if (p == null || !Files.isDirectory(p))
            throw recoverableError("INSTALL_DIR_UNKNOWN");

        return p;
    }

    // ════════════════════════════════════════════════════════════════
    // JVM Arguments Check
    // محظور → fatal
    // ════════════════════════════════════════════════════════════════

    private static void checkJvmArguments() {

        // getInputArguments lists the options given to the JVM itself, not the arguments passed to
        // main.
        List<String> inputArgs = ManagementFactory
                .getRuntimeMXBean()
                .getInputArguments();

        for (String arg : inputArgs) {
            // The match is a case-insensitive prefix test against the lowercase table, so
            // -XX:+PrintAssembly and -javaagent:x.jar both match. The first hit ends the scan with
            // a fatal error.
            String lower = arg.toLowerCase(Locale.ROOT);
            for (String banned : BANNED_JVM_ARGS) {
                if (lower.startsWith(banned))
                    throw fatalError("BANNED_JVM_ARG:" + banned);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Library Verification
    // فاسد → recoverable
    // ════════════════════════════════════════════════════════════════

    private static void verifyLibraries(Path home) {

        Path binFile = home.resolve(INTEGRITY_FILE);
        if (!Files.exists(binFile))
            throw recoverableError("INTEGRITY_FILE_MISSING");

        // Parsed as a Java properties file, so each line is name=hex or name:hex, and a later
        // duplicate key replaces the earlier one.
        Properties entries = new Properties();
        try (InputStream is = Files.newInputStream(binFile)) {
            entries.load(is);
        } catch (IOException e) {
            throw recoverableError("INTEGRITY_FILE_UNREADABLE");
        }

        // An empty manifest is refused even when lib holds no JARs.
        if (entries.isEmpty())
            throw recoverableError("INTEGRITY_FILE_EMPTY");

        Path libDir = home.resolve(LIB_DIR);
        if (!Files.isDirectory(libDir))
            throw recoverableError("LIB_DIR_MISSING");

        // ── التحقق من المكتبات المطلوبة ──────────────────────────
        for (String jarName : entries.stringPropertyNames()) {

            // Trimmed and lowercased so that uppercase hex or trailing spaces still match the
            // lowercase output of computeSha256.
            String expectedHex = entries
                    .getProperty(jarName)
                    .trim()
                    .toLowerCase(Locale.ROOT);

            Path jarPath = libDir.resolve(jarName);

            // Checked before hashing so a missing file reports JAR_MISSING instead of a hash
            // failure.
            if (!Files.exists(jarPath))
                throw recoverableError("JAR_MISSING:" + jarName);

            String actualHex = hashWithRetry(jarPath);

            // The first mismatch ends the loop. stringPropertyNames has no defined order, so when
            // several JARs are bad, which one gets named can vary.
            if (!expectedHex.equals(actualHex))
                throw recoverableError("HASH_MISMATCH:" + jarName);
        }

        // ── كشف ملفات JAR غير معروفة ─────────────────────────────
        try (Stream<Path> files = Files.list(libDir)) {
            // Second pass: every file in lib ending in .jar (in any letter case) must be a
            // manifest key, and the key lookup itself is case-sensitive.
            files
                .filter(p -> p.getFileName()
                               .toString()
                               .toLowerCase(Locale.ROOT)
                               .endsWith(".jar"))
                .forEach(jar -> {
                    String name = jar.getFileName().toString();
                    // Throwing inside forEach aborts the listing. The IntegrityException is not an
                    // IOException, so it passes through the catch below unchanged.
                    if (!entries.containsKey(name))
                        throw recoverableError("UNKNOWN_JAR:" + name);
                });
        } catch (IOException e) {
            throw recoverableError("LIB_DIR_UNREADABLE");
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Hash helpers
    // ════════════════════════════════════════════════════════════════

    private static String hashWithRetry(Path target) {
        // Keeps the latest failure for rethrowing. An interrupt during the pause stops retrying,
        // restores the thread's interrupt flag and rethrows that failure.
        IntegrityException last = null;
        for (int i = 1; i <= HASH_ATTEMPTS; i++) {
            try {
                return computeSha256(target);
            } catch (IntegrityException e) {
                last = e;
                if (i < HASH_ATTEMPTS) {
                    try { Thread.sleep(RETRY_DELAY_MS); }
                    catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // After the attempts run out, or after an interrupt, the latest HASH_COMPUTE_FAILED error
        // for this file is thrown.
        throw (last != null)
                ? last
                : recoverableError("HASH_COMPUTE_FAILED:" + target.getFileName());
    }

    private static String computeSha256(Path target) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(target)) {
                // Streams the file in 64 KiB chunks, so a large JAR is never held in memory whole.
                byte[] buf = new byte[65_536];
                int read;
                while ((read = is.read(buf)) > 0)
                    digest.update(buf, 0, read);
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // Each of the 32 digest bytes becomes two lowercase hex digits; for example, byte -1
            // formats as ff. The result is a 64-character string.
            for (byte b : hash)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as an I/O error partway through the read, becomes a recoverable
            // error so hashWithRetry can try again.
            throw recoverableError("HASH_COMPUTE_FAILED:" + target.getFileName());
        }
    }

    // ════════════════════════════════════════════════════════════════
    // 📝 REPORT — سجّل السبب + رسالة ثم خروج
    // ════════════════════════════════════════════════════════════════

    private static void reportFailure(String reason) {
        // The log is written before the dialog, so the reason is recorded even if the dialog fails
        // or stays open. Exit status 2 matches LaunchBlocker.
        writeBlockLog(reason);
        showFailureMessage();
        System.exit(2);
    }

    private static void writeBlockLog(String reason) {
        // Logging is best effort: any Throwable is swallowed so that the exit still happens.
        try {
            Path dir  = getAppDataDir();
            Files.createDirectories(dir);
            Path file = dir.resolve("launch-blocked.log");

            // One line per block: an ISO timestamp with offset, BLOCKED, then the reason code,
            // such as HASH_MISMATCH:name.
            String line = ZonedDateTime.now()
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    + "  BLOCKED  " + reason + System.lineSeparator();

            // CREATE with APPEND makes the file on the first failure and adds a line on each later
            // one.
            Files.writeString(file, line,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {}
    }

    private static Path getAppDataDir() {
        // Uses LOCALAPPDATA when it is set and non-empty. Otherwise it uses a hidden folder under
        // user.home, or under the current directory if user.home is absent.
        String local = System.getenv("LOCALAPPDATA");
        if (local != null && !local.isEmpty())
            return Paths.get(local, "BSTrader");
        return Paths.get(System.getProperty("user.home", "."), ".bstrader");
    }

    // ════════════════════════════════════════════════════════════════
    // USER-FACING MESSAGE
    // ════════════════════════════════════════════════════════════════

    private static void showFailureMessage() {
        final String title   = "BS Trader";
        final String message =
                "The platform could not start.\n\n"
              + "Please reinstall the latest version of BS Trader,\n"
              + "or contact technical support if the problem persists.";

        try {
            // Shows a modal error dialog when a display is available. When headless, or if Swing
            // throws, it prints one stderr line with the newlines replaced by spaces.
            if (!GraphicsEnvironment.isHeadless()) {
                JOptionPane.showMessageDialog(
                        null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Throwable ignored) {}

        System.err.println("[" + title + "] " + message.replace("\n", " "));
    }
}
