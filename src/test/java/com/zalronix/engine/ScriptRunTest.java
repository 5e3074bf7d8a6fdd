/*
 * Runs BSL scripts once through the shared BSLEngine and checks two things: the error string its
 * completion callback returns, and the text of the journal. run writes the source to a file and
 * blocks until the callback fires. journalText reads the journal on the JavaFX thread, so
 * toolkit() must have started the toolkit first.
 */
package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.model.JournalEvent;
import com.zalronix.sound.JournalManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script run once through the engine: its Print reaches the terminal's journal; errors reach the caller. */
class ScriptRunTest {

    @TempDir
    File dir;

    @BeforeAll
    static void toolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM; either way runLater works afterwards.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
    }

    private String run(String source) throws Exception {
        File f = new File(dir, "Script1.bsl");
        Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
        CompletableFuture<String> done = new CompletableFuture<>();
        // A null error means success and becomes "", so tests assert equality with the empty
        // string. The get below throws TimeoutException if no callback arrives within 30 seconds.
        BSLEngine.getInstance().runOnce(f, "EURUSD", new BSLEngine.RobotSettings(),
                error -> done.complete(error == null ? "" : error));
        return done.get(30, TimeUnit.SECONDS);
    }

    /** Journal events are added on the FX thread: wait for the queued ones. */
    private static String journalText() throws Exception {
        CompletableFuture<String> text = new CompletableFuture<>();
        Platform.runLater(() -> {
            StringBuilder sb = new StringBuilder();
            for (JournalEvent e : JournalManager.getInstance().getEventsCopy()) sb.append(e).append('\n');
            text.complete(sb.toString());
        });
        return text.get(30, TimeUnit.SECONDS);
    }

    @Test
    void scriptRunsOnStartAndItsPrintReachesTheJournal() throws Exception {
        assertEquals("", run("void OnStart() { Print(\"hello from \" + Symbol()); }"));

        assertTrue(journalText().contains("hello from EURUSD"));
    }

    @Test
    void aScriptWithoutOnStartRunsInitTickAndDeinit() throws Exception {
        // n goes 0 → 1 in OnInit and × 10 on each OnTick, so "steps 10" from OnDeinit means
        // exactly one tick ran in between; two ticks would print 100.
        assertEquals("", run("int n = 0;\nint OnInit() { n = 1; return 0; }\n"
                + "void OnTick() { n = n * 10; }\nvoid OnDeinit(const int r) { Print(\"steps \" + n); }"));

        assertTrue(journalText().contains("steps 10"));
    }

    @Test
    void substringToTheEndAndDecimalsWithADotWhateverTheLocale() throws Exception {
        Locale before = Locale.getDefault();
        // Under GERMANY a locale-following format writes 1.5 as "1,50". The locale is set only for
        // the run and restored in finally, so later tests keep the original one.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("", run("void OnStart() { Print(StringSubstr(\"abcdef\", 2, -1) + \" \" + DoubleToString(1.5, 2)); }"));
        } finally {
            Locale.setDefault(before);
        }

        // StringSubstr with length -1 takes "abcdef" from index 2 to the end.
        assertTrue(journalText().contains("cdef 1.50"));
    }

    @Test
    void stringReplaceChangesTheVariableAndCountsTheReplacements() throws Exception {
        assertEquals("", run("void OnStart() { string s = \"a-b-c\"; int n = StringReplace(s, \"-\", \"+\"); Print(s + \" replaced \" + n); }"));

        assertTrue(journalText().contains("a+b+c replaced 2"));
    }

    @Test
    void aFailingScriptReportsItsError() throws Exception {
        // The missing ')' after OnStart( makes the source invalid.
        String error = run("void OnStart( { Print(1); }");

        assertNotNull(error);
        assertTrue(!error.isEmpty());
    }
}
