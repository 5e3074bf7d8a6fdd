package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import org.junit.jupiter.api.Test;

/** The program's start: MainApp loads Main.fxml and takes its MainController from it. */
class MainWindowTest {

    @Test
    void mainViewLoadsWithItsController() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        CompletableFuture<FXMLLoader> loaded = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
                Parent root = loader.load();
                assertNotNull(root.lookup(".menu-bar"));
                loaded.complete(loader);
            } catch (Throwable e) {
                loaded.completeExceptionally(e);
            }
        });
        FXMLLoader loader = loaded.get(60, TimeUnit.SECONDS);
        MainController controller = loader.getController();
        assertNotNull(controller);
        assertSame(controller, MainController.getInstance());
    }
}
