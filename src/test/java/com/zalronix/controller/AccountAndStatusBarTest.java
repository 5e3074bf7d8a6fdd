package com.zalronix.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.model.AccountDetails;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main window's account bar and status bar, fed by MainController (runs under Xvfb). */
class AccountAndStatusBarTest {

    private static Parent root;
    private static MainController main;

    @BeforeAll
    static void loadMainWindow() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        FXMLLoader loader = onFx(() -> {
            FXMLLoader l = new FXMLLoader(AccountAndStatusBarTest.class.getResource("/com/zalronix/view/Main.fxml"));
            root = l.load();
            return l;
        });
        main = loader.getController();
    }

    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                done.complete(work.call());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        return done.get(60, TimeUnit.SECONDS);
    }

    private static String text(String id) throws Exception {
        return onFx(() -> ((Label) root.lookup("#" + id)).getText());
    }

    @Test
    void accountBarShowsTheAccountsMoney() throws Exception {
        AccountDetails details = new AccountDetails();
        details.setBalance(1000);
        details.setEquity(1012.5);
        details.setMargin(404.2);
        details.setFreeMargin(608.3);
        details.setMarginLevel(250.5);
        main.updateAccountInfo(details);
        onFx(() -> null);

        assertEquals(String.format("%.2f", 1000.0), text("balanceLabel"));
        assertEquals(String.format("%.2f", 1012.5), text("equityLabel"));
        assertEquals(String.format("%.2f", 404.2), text("marginLabel"));
        assertEquals(String.format("%.2f", 608.3), text("freeMarginLabel"));
        assertEquals(String.format("%.2f%%", 250.5), text("marginLevelLabel"));
    }

    @Test
    void negativeFreeMarginTurnsTheAccountBarRed() throws Exception {
        AccountDetails details = new AccountDetails();
        details.setFreeMargin(-1);
        main.updateAccountInfo(details);
        onFx(() -> null);
        assertTrue(onFx(() -> root.lookup("#accountInfoRoot").getStyle()).contains("#FFCCCC"));
    }

    @Test
    void statusBarShowsTheConnectionState() throws Exception {
        main.setRequestedAccountMode("DEMO");
        onFx(() -> { main.updateConnectionStatus(true); return null; });
        onFx(() -> null);
        Set<String> shown = onFx(() -> root.lookupAll("#connectionStatusLabel").stream()
                .map(n -> ((Label) n).getText()).collect(Collectors.toSet()));
        assertEquals(Set.of("Demo Server: Connected", "Connected"), shown);

        onFx(() -> { main.updateConnectionStatus(false); return null; });
        onFx(() -> null);
        shown = onFx(() -> root.lookupAll("#connectionStatusLabel").stream()
                .map(n -> ((Label) n).getText()).collect(Collectors.toSet()));
        assertEquals(Set.of("Demo Server: Disconnected", "Disconnected"), shown);
    }
}
