package com.zalronix.launch;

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
 * Self-check before launching the trading program.
 *
 * <p>Checks performed:
 * <ol>
 *   <li><b>JVM arguments</b> - the launch is refused when a debugger or agent
 *       option from {@link #BANNED_JVM_ARGS} is present.</li>
 *   <li><b>Integrity</b> - the SHA-256 sums of the jars in {@code lib} against the reference
 *       in {@code data/integrity.bin}; every listed jar must be present and match,
 *       and no unlisted jar may be there.</li>
 * </ol>
 *
 * <p>On a violation the launch does not happen; the user only sees that the platform
 * could not start, and the cause goes to the log.
 */
public final class IntegrityCheck {
    private static final String INTEGRITY_FILE = "data/integrity.bin";
    private static final String LIB_DIR = "lib";
    private static final long RETRY_DELAY_MS = 150;
    /**
     * With 3 attempts and 150 ms pauses, a jar that cannot be read delays the verdict by at most
     * 300 ms of sleeping.
     */
    private static final int MAX_HASH_ATTEMPTS = 3;

    private IntegrityCheck() {}

    /** JVM argument prefixes (lower case) that refuse the launch. */
    private static final String[] BANNED_JVM_ARGS = new String[] {
            "-agentlib:jdwp", "-agentpath:", "-javaagent:", "-xdebug", "-xrunjdwp",
            "-xx:+unlockdiagnosticvmoptions", "-xx:+printassembly"
    };

    /** A failed check; {@code fatal} decides which reaction handles it. */
    private static final class CheckFailure extends RuntimeException {
        /**
         * Only the banned-argument check raises fatal failures. Both kinds log, show the same
         * message and exit with code 2.
         */
        final boolean fatal;
        CheckFailure(String detail, boolean fatal) {
            super(detail);
            this.fatal = fatal;
        }
    }

    /** A fatal failure - handled by {@link BlockedLaunch#fail(String)}. */
    private static CheckFailure fatalFailure(String msgCode) {
        return new CheckFailure(msgCode, true);
    }

    private static CheckFailure nonFatalFailure(String msgCode) {
        return new CheckFailure(msgCode, false);
    }

    /**
     * Entry point: runs all the checks in order; any failure refuses the launch.
     */
    public static void verify() {
        try {
            // The install folder is resolved first, so an unknown java.home ends the launch before
            // the arguments are inspected.
            Path home = installDir();
            checkJvmArgs();
            verifyIntegrity(home);
        } catch (CheckFailure e) {
            // Fatal failures go through BlockedLaunch.fail, which guards logging and the dialog
            // separately; the others go through reportFailure.
            if (e.fatal) BlockedLaunch.fail(e.getMessage());
            else reportFailure(e.getMessage());
        } catch (Throwable t) {
            // Any unexpected error refuses the launch as well.
            reportFailure("UNEXPECTED:" + t.getClass().getSimpleName());
        }
    }

    /** The folder of the platform: one directory above the java.home of the used JRE. */
    private static Path installDir() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null || javaHome.isEmpty()) throw nonFatalFailure("JAVA_HOME_UNKNOWN");
        Path javaHomePath = Paths.get(javaHome);
        // For example, a java.home of /opt/app/jre gives /opt/app. A java.home at a filesystem
        // root has no parent and is refused.
        Path home = javaHomePath.getParent();
        if (home == null || !Files.isDirectory(home)) throw nonFatalFailure("INSTALL_DIR_UNKNOWN");
        return home;
    }

    // ------------------------------------------------------------------
    // Check 1: banned arguments of the JVM.
    // ------------------------------------------------------------------
    private static void checkJvmArgs() {
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String rawArg : args) {
            // Matching is by prefix on the lower-cased argument, so
            // -AgentLib:jdwp=transport=dt_socket matches "-agentlib:jdwp". Locale.ROOT keeps the
            // case mapping independent of the user's locale.
            String arg = rawArg.toLowerCase(Locale.ROOT);
            for (String banned : BANNED_JVM_ARGS) {
                if (arg.startsWith(banned)) {
                    throw fatalFailure("BANNED_JVM_ARG:" + banned);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Check 2: integrity of the set of jars against data/integrity.bin.
    // ------------------------------------------------------------------
    private static void verifyIntegrity(Path home) {
        Path integrityFile = home.resolve(INTEGRITY_FILE);
        if (!Files.exists(integrityFile)) throw nonFatalFailure("INTEGRITY_FILE_MISSING");

        Properties expected = new Properties();
        try (InputStream in = Files.newInputStream(integrityFile)) {
            // Each property maps a jar file name in lib to its hex SHA-256.
            expected.load(in);
        } catch (IOException e) {
            throw nonFatalFailure("INTEGRITY_FILE_UNREADABLE");
        }
        // An empty list would let direction 1 pass without checking anything, so it is refused
        // outright.
        if (expected.isEmpty()) throw nonFatalFailure("INTEGRITY_FILE_EMPTY");

        Path libDir = home.resolve(LIB_DIR);
        if (!Files.isDirectory(libDir)) throw nonFatalFailure("LIB_DIR_MISSING");

        // Direction 1: every jar from the list is on disk and has the listed hash.
        for (String name : expected.stringPropertyNames()) {
            // Trimming and lower-casing let the file hold upper-case hex or stray spaces;
            // computeSha256 always yields lower case.
            String expectedHash = expected.getProperty(name).trim().toLowerCase(Locale.ROOT);
            Path jar = libDir.resolve(name);
            if (!Files.exists(jar)) throw nonFatalFailure("JAR_MISSING:" + name);
            if (!expectedHash.equals(hashWithRetry(jar))) {
                throw nonFatalFailure("HASH_MISMATCH:" + name);
            }
        }

        // Direction 2: no jar in lib that the list does not name.
        try (Stream<Path> files = Files.list(libDir)) {
            // Files.list is not recursive, so only jars directly in lib are checked. The .jar
            // suffix test ignores case, but the lookup in expected is case-sensitive: X.JAR must
            // be listed exactly as X.JAR.
            files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .forEach(p -> {
                        String fileName = p.getFileName().toString();
                        if (!expected.containsKey(fileName)) {
                            // CheckFailure is unchecked, so it leaves forEach and the try still
                            // closes the stream. The IOException catch below does not intercept
                            // it.
                            throw nonFatalFailure("UNKNOWN_JAR:" + fileName);
                        }
                    });
        } catch (IOException e) {
            throw nonFatalFailure("LIB_DIR_UNREADABLE");
        }
    }

    /**
     * Hashes a jar, retrying a few times with a short pause if reading fails.
     */
    private static String hashWithRetry(Path jar) {
        CheckFailure last = null;
        for (int attempt = 1; attempt <= MAX_HASH_ATTEMPTS; attempt++) {
            try {
                return computeSha256(jar);
            } catch (CheckFailure e) {
                last = e;
                if (attempt >= MAX_HASH_ATTEMPTS) break;
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored and retrying stops; the last failure is then
                    // thrown.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // last is set whenever the loop ran at least once; the fallback applies only if
        // MAX_HASH_ATTEMPTS is below 1.
        throw last != null ? last : nonFatalFailure("HASH_COMPUTE_FAILED:" + jar.getFileName());
    }

    private static String computeSha256(Path file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // SHA-256 gives 32 bytes, so the result is 64 lower-case hex characters; %02x turns a
            // negative byte such as -1 into "ff".
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // Every error, a read failure included, becomes a non-fatal failure that hashWithRetry
            // may retry.
            throw nonFatalFailure("HASH_COMPUTE_FAILED:" + file.getFileName());
        }
    }

    /**
     * Reaction to a failed check: a log line + the message that the platform could not start,
     * then exit - the same as {@link BlockedLaunch#fail(String)}.
     */
    private static void reportFailure(String reason) {
        logBlocked(reason);
        showLaunchError();
        // Same exit code 2 as BlockedLaunch, so the exit code does not tell the two paths apart.
        System.exit(2);
    }

    // ------------------------------------------------------------------
    // Reaction: log + message, no details, exit.
    // ------------------------------------------------------------------

    private static void logBlocked(String reason) {
        try {
            Path dir = dataDir();
            Files.createDirectories(dir);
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
                // The dialog is modal and blocks until dismissed, so the exit waits for the user.
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Throwable ignored) {
            // No usable display - the message goes to stderr.
        }
        System.err.println("[" + title + "] " + message.replace("\n", " "));
    }
}
