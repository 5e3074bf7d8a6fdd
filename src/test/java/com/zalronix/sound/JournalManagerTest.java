/*
 * Moves user.home to a JUnit temporary folder and checks JournalManager.logFiles. It must give an
 * empty list before the logs folder exists, and afterwards only the journal_ files from
 * .bstrader/logs under the new home, newest first. The finally block restores the real home for
 * the tests that follow.
 */
package com.zalronix.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Journal tab's "Log files" list. */
class JournalManagerTest {

    @Test
    void logFilesAreTheDailyJournalFilesNewestFirst(@TempDir Path home) throws Exception {
        // The instance is taken before user.home moves; the checks below rely on logsFolder and
        // logFiles following the new home anyway.
        JournalManager journal = JournalManager.getInstance();
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            assertEquals(List.of(), journal.logFiles()); // no logs folder yet
            Path logs = Files.createDirectories(JournalManager.logsFolder());
            // The folder is resolved as .bstrader/logs under whatever user.home holds at the time
            // of the call.
            assertEquals(home.resolve(".bstrader").resolve("logs"), logs);
            Files.writeString(logs.resolve("journal_20250101.log"), "a");
            Files.writeString(logs.resolve("journal_20250302.log"), "b");
            // It does not start with journal_, so it is left out of the list.
            Files.writeString(logs.resolve("startup-main.log"), "c");
            List<Path> files = journal.logFiles();
            // The later-named file, also written second, comes first.
            assertEquals(List.of(logs.resolve("journal_20250302.log"), logs.resolve("journal_20250101.log")), files);
        } finally {
            System.setProperty("user.home", realHome);
        }
    }
}
