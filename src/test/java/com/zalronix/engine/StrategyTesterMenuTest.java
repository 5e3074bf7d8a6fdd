package com.zalronix.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.tester.StrategyTesterWindow;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/** The Strategy Tester opens from the main window's Tools menu. */
class StrategyTesterMenuTest {

    @Test
    void toolsMenuOpensTheStrategyTester() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Parent root = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml")).load();
                MenuBar bar = (MenuBar) root.lookup(".menu-bar");
                for (Menu menu : bar.getMenus()) {
                    if (!"Tools".equals(menu.getText())) continue;
                    for (MenuItem item : menu.getItems()) {
                        if ("Strategy Tester".equals(item.getText())) item.fire();
                    }
                }
                StrategyTesterWindow tester = null;
                for (Window w : Window.getWindows()) {
                    if (w instanceof StrategyTesterWindow && w.isShowing()) tester = (StrategyTesterWindow) w;
                }
                opened.complete(tester != null);
                if (tester != null) tester.close();
            } catch (Throwable e) {
                opened.completeExceptionally(e);
            }
        });
        assertTrue(opened.get(60, TimeUnit.SECONDS));
    }
}
