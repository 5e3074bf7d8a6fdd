/*
 * Opens the BSL editor window on the JavaFX thread and drives it only by firing its menu items by
 * text, like a user would. Private fields such as the errors panel, output panel, status label and
 * current editor are read by reflection to check the results. Every window action runs inside
 * onFx, which starts the toolkit if needed and brings results or exceptions back to the test
 * thread. Files are written to a temporary directory and checked on disk once the window work
 * finishes.
 */
package com.zalronix.bsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.editor.BSLEditorWindow;
import com.zalronix.bsl.editor.components.EditorTab;
import com.zalronix.bsl.editor.components.ErrorsPanel;
import com.zalronix.bsl.editor.components.OutputPanel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The BSL editor window as the navigator opens it, driven through its own menus. */
class EditorWindowTest {

    /**
     * JUnit creates and deletes this directory for each test.
     */
    @TempDir
    Path dir;

    /**
     * Work runs on the FX thread because the window and its controls must be built and used there.
     */
    private static <T> T onFx(Callable<T> work) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);   // a closed editor window must not end the toolkit for the next case
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // A failure inside work reaches the test wrapped in the ExecutionException thrown by get.
        return result.get(60, TimeUnit.SECONDS);
    }

    private static void fire(BSLEditorWindow window, String text) {
        // The root must be a BorderPane whose top VBox holds the MenuBar as its second child. The
        // search looks only at each top-level menu's direct items, matching exact text, so entries
        // inside submenus are never found.
        MenuBar bar = (MenuBar) ((VBox) ((BorderPane) window.getScene().getRoot()).getTop()).getChildren().get(1);
        for (Menu menu : bar.getMenus()) {
            for (MenuItem item : menu.getItems()) {
                if (text.equals(item.getText())) {
                    item.fire();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(BSLEditorWindow window, String name) throws Exception {
        // Reads private fields by name, so renaming one of them in BSLEditorWindow breaks these
        // tests at run time.
        Field f = BSLEditorWindow.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(window);
    }

    @SuppressWarnings("unchecked")
    private static List<ErrorsPanel.ErrorEntry> entries(ErrorsPanel panel) throws Exception {
        // Reads the panel's private "errors" list, so each entry's file and line can be checked.
        Field f = ErrorsPanel.class.getDeclaredField("errors");
        f.setAccessible(true);
        return (List<ErrorsPanel.ErrorEntry>) f.get(panel);
    }

    @Test
    void newOpenCompileCheckSaveAndSelfTest() throws Exception {
        File good = dir.resolve("Good.bsl").toFile();
        Files.writeString(good.toPath(), "input int Period = 14;\nvoid OnTick() {\n   double v = iRSI(Symbol(), 0, Period, PRICE_CLOSE, 0);\n}\n");
        File bad = dir.resolve("Bad.bsl").toFile();
        Files.writeString(bad.toPath(), "void OnTick() {\n   int a = 1\n   Print(a);\n}\n");

        onFx(() -> {
            BSLEditorWindow window = BSLEditorWindow.open();
            try {
                ErrorsPanel errors = field(window, "errorsPanel");
                OutputPanel output = field(window, "outputPanel");

                // The new-robot template must contain OnTick and compile with no errors.
                fire(window, "New Robot");
                EditorTab created = field(window, "currentEditor");
                assertTrue(created.getContent().contains("void OnTick()"));
                fire(window, "Compile");
                assertEquals(0, errors.getErrorCount());
                assertTrue(output.getText().contains("Compilation successful!"), output.getText());

                window.openFileFromPlatform(bad);
                fire(window, "Check Syntax");
                assertTrue(errors.getErrorCount() > 0);
                ErrorsPanel.ErrorEntry first = entries(errors).get(0);
                assertEquals("Bad.bsl", first.getFile());
                assertEquals(3, first.getLine());

                window.openFileFromPlatform(good);
                // Three files are open: the new robot, Bad.bsl and Good.bsl. Only Bad.bsl may
                // report errors, and the status text must give the same error count as the panel.
                fire(window, "Compile All");
                assertEquals(List.of("Bad.bsl"), entries(errors).stream().map(ErrorsPanel.ErrorEntry::getFile).distinct().toList());
                assertEquals(3, entries(errors).get(0).getLine());
                assertEquals("Compiled 3 file(s) with " + errors.getErrorCount() + " error(s)", ((javafx.scene.control.Label) field(window, "statusLabel")).getText());
                // Check Syntax covers only the current editor, which is now Good.bsl, so the panel
                // must be empty.
                fire(window, "Check Syntax");
                assertEquals(0, errors.getErrorCount());
                EditorTab editor = field(window, "currentEditor");
                editor.setContent(editor.getContent() + "// saved\n");
                fire(window, "Save");

                fire(window, "Compatibility Report");
                assertTrue(output.getText().contains("SCRIPT COMPATIBILITY REPORT"), output.getText());

                fire(window, "Run Engine Self Test");
                // The supplier lists every error message, shown only when the assertion fails.
                assertEquals(0, errors.getErrorCount(), () -> entries0(errors));
                assertTrue(output.getText().contains("✅"), output.getText());

                fire(window, "Optimize Code");
                assertTrue(output.getText().contains("No issues found by these checks."), output.getText());
                fire(window, "Generate Strategy...");
                // Generate Strategy must show the builder stage; it is hidden again so it does not
                // stay open after the test.
                assertTrue(((javafx.stage.Stage) field(window, "strategyBuilderStage")).isShowing());
                ((javafx.stage.Stage) field(window, "strategyBuilderStage")).hide();
            } finally {
                // Hidden in finally so a failed assertion does not leave the window open. Implicit
                // exit is off, so hiding it does not shut down the toolkit.
                window.hide();
            }
            return null;
        });
        assertTrue(Files.readString(good.toPath(), StandardCharsets.UTF_8).endsWith("// saved\n"));
    }

    @Test
    void exitGoesThroughTheCloseRequest() throws Exception {
        onFx(() -> {
            BSLEditorWindow window = BSLEditorWindow.open();
            try {
                // The filter stands in for the unsaved-changes prompt: it sees the request and keeps the window.
                boolean[] requested = {false};
                // Consuming the request keeps the window open. It is only still showing if Exit
                // raised a close request instead of hiding the window directly.
                window.addEventFilter(javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST, e -> { requested[0] = true; e.consume(); });
                fire(window, "Exit");
                assertTrue(requested[0]);
                assertTrue(window.isShowing());
            } finally {
                window.hide();
            }
            return null;
        });
    }

    /**
     * Any reflection failure is returned as text, so building the assertion message can never
     * throw.
     */
    private static String entries0(ErrorsPanel panel) {
        try {
            StringBuilder sb = new StringBuilder();
            for (ErrorsPanel.ErrorEntry e : entries(panel)) sb.append(e.getMessage()).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
