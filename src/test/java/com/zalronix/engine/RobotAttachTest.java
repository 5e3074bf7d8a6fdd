package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.model.JournalEvent;
import com.zalronix.sound.JournalManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Attaching a live robot: OnInit decides, the robot is found by its id, and a restart stops it without OnDeinit. */
class RobotAttachTest {

    @TempDir
    File dir;

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
    }

    private File robot(String name, String source) throws Exception {
        File f = new File(dir, name + ".bsl");
        Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
        return f;
    }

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
    void aRobotWhoseInitFailsOrThatDoesNotParseIsNotAttached() throws Exception {
        BSLEngine engine = BSLEngine.getInstance();
        BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();

        assertNull(engine.attachRobot(robot("Refuses", "int OnInit() { return INIT_FAILED; }"), "EURUSD", settings));
        assertNull(engine.attachRobot(robot("Broken", "int OnInit( { return 0; }"), "EURUSD", settings));
    }

    @Test
    void anAttachedRobotIsFoundByItsIdAndStopsWithoutDeinitBeforeARestart() throws Exception {
        BSLEngine engine = BSLEngine.getInstance();
        String id = engine.attachRobot(robot("Keeper",
                "int OnInit() { return 0; }\nvoid OnDeinit(const int reason) { Print(\"deinit of Keeper\"); }"),
                "GBPUSD", new BSLEngine.RobotSettings());

        assertNotNull(id);
        assertEquals("GBPUSD", engine.getRobot(id).symbol);

        engine.shutdownWithoutDeinit();

        assertNull(engine.getRobot(id));
        assertFalse(journalText().contains("deinit of Keeper"));
    }
}
