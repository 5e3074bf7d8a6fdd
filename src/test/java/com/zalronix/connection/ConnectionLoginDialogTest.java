package com.zalronix.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.controller.LoginDialogController;
import com.zalronix.sound.JournalManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The log-in dialog's job: with the server chosen, a wrong password is refused with the server's message, then the
 * right one logs in; the journal holds the connection, the refusal and the log-in.
 */
class ConnectionLoginDialogTest {

    static StandIn broker;

    @BeforeAll
    static void start() throws Exception {
        broker = new StandIn(StandIn.freePort()).start();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        Platform.setImplicitExit(false);   // the dialog closing must not end the toolkit for later tests
    }

    @AfterAll
    static void stop() throws Exception {
        TradeConnection.getInstance().logout();
        ServerConfig.getInstance().clearActiveServer();
        broker.stop();
    }

    static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    @Test
    void wrongPasswordIsRefusedWithTheServersMessageThenTheAccountLogsIn() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/LoginDialog.fxml"));
        DialogPane pane = onFx(() -> {
            DialogPane p = loader.load();
            // The server is chosen once the dialog is up (a saved account may have restored another).
            ServerConfig.getInstance().setActiveServer(broker.httpBase(), "ws://localhost:" + broker.port + "/integration/ws",
                    1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
            LoginDialogController c = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(p));
            c.setDialogStage(stage);
            c.setupLoginButton(p);
            stage.show();
            return p;
        });
        LoginDialogController controller = loader.getController();
        Label status = (Label) pane.lookup("#statusMessageLabel");

        onFx(() -> {
            ((javafx.scene.control.CheckBox) pane.lookup("#saveAccountCheckBox")).setSelected(false);
            ((ComboBox<?>) pane.lookup("#accountNumberComboBox")).getEditor().setText("10001");
            ((PasswordField) pane.lookup("#passwordField")).setText("wrong");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        await(() -> status.getText() != null && status.getText().contains("Invalid password"), "the refusal");
        assertFalse(controller.isLoggedIn());
        await(() -> journalHas("Connected to ws://localhost:" + broker.port + "/integration/ws"), "the connection in the journal");
        await(() -> journalHas("'10001': authorization failed"), "the refusal in the journal");
        Thread.sleep(500);   // the first attempt's worker lets go of its busy flag

        onFx(() -> {
            ((PasswordField) pane.lookup("#passwordField")).setText("demo123");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        await(controller::isLoggedIn, "the log-in");
        assertEquals("10001", controller.getLoggedInAccountNumber());
        assertTrue(TradeConnection.getInstance().isLoggedIn());
        await(() -> journalHas("'10001': authorized"), "the log-in in the journal");
    }

    @Test
    void aSavedPasswordWithABarComesBackWhole() throws Exception {
        java.util.prefs.Preferences saved = com.zalronix.instance.InstanceProfile.getInstancePrefsRaw("zalronix/saved_accounts");
        saved.put("77777", "77777|pa|ss|Live|" + ServerConfig.getInstance().getBrokerId() + "|Demo Broker|||");
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/LoginDialog.fxml"));
            DialogPane pane = onFx(loader::load);
            java.lang.reflect.Method fill = LoginDialogController.class.getDeclaredMethod("fillCredentialsFromSaved", String.class);
            fill.setAccessible(true);
            onFx(() -> fill.invoke(loader.getController(), "77777"));
            assertEquals("pa|ss", onFx(() -> ((PasswordField) pane.lookup("#passwordField")).getText()));
        } finally {
            saved.remove("77777");
        }
    }

    /** An event with the text stands in the journal (the Journal tab's events, also written to the day's log file). */
    static boolean journalHas(String text) {
        try {
            return onFx(() -> JournalManager.getInstance().getEventsCopy().stream().anyMatch(e -> e.getMessage().contains(text)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
