/*
 * Tests of chart windows inside the main window loaded from Main.fxml. The tests open windows,
 * tile them, make a window active, show the OHLC tooltip, switch to full screen, resize a window
 * by dragging an edge, maximize and close a window, and send a price to a chart whose ticks have
 * been quiet. Scene work runs on the JavaFX thread, either through a runLater with a
 * CompletableFuture or through ChartAreaControllerTest.onFx, whose result is used by the next
 * step. Synthetic mouse and key events built by local helpers stand in for user input. Three tests
 * point the history server at a free local port, so no history is served during the test.
 */
package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.connection.ChartMarketBridge;
import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.drawing.DrawingToolType;
import com.zalronix.chart.simple.OhlcTooltip;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.chart.window.ChartWindow;
import com.zalronix.chart.window.ChartWindowManager;
import com.zalronix.connection.StandIn;
import com.zalronix.controller.MainController;
import com.zalronix.model.JournalEvent;
import com.zalronix.sound.JournalManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Chart windows opened from the main window, several at once, arranged by the Window menu; the journal tells of each. */
class ChartWindowsTest {

    /**
     * Two charts must open as two windows, and the last one opened must become the active chart.
     * Tiling must place them without overlap, and both openings must appear in the journal.
     */
    @Test
    void chartWindowsOpenForSymbolsAndTileWithoutOverlap() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Closing a test window must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
        // the chart's history server is nothing (not the README's stand-in on 8081)
        ServerConfig.getInstance().setActiveServer("http://localhost:" + StandIn.freePort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // The controller comes from the loader only after load(), so setPrimaryStage and
                // everything after it depend on this order.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
                Parent root = loader.load();
                MainController main = loader.getController();
                Stage stage = new Stage();
                stage.setScene(new Scene(root, 1200, 800));
                main.setPrimaryStage(stage);
                stage.show();

                main.openNewChartWithSymbol("EURUSD");
                main.openNewChartWithSymbol("GBPUSD");
                ChartWindowManager windows = main.getWindowManager();
                assertEquals(2, windows.getWindowCount());
                SimpleChartController active = main.getActiveSimpleChartController();
                assertNotNull(active);
                assertEquals("GBPUSD", active.getSymbol());
                // The main controller's active chart area is the same object as the active window
                // controller's chart area.
                assertEquals(active.getChartArea(), main.getActiveChartController());

                // Giving the container a fixed size before tiling means the windows are laid out
                // in a known area, even before a layout pass.
                windows.getContainer().resize(1000, 600);
                windows.tileWindows();
                List<ChartWindow> open = windows.getWindows();
                ChartWindow a = open.get(0);
                ChartWindow b = open.get(1);
                // b's bounds are shrunk by one pixel on each side, so windows that only share an
                // edge do not count as overlapping.
                assertFalse(a.getBoundsInParent().intersects(b.getBoundsInParent().getMinX() + 1,
                        b.getBoundsInParent().getMinY() + 1, b.getBoundsInParent().getWidth() - 2,
                        b.getBoundsInParent().getHeight() - 2), "tiled windows do not overlap");

                // The timeframe is changed through the chart area, and the controller must report
                // the new value.
                active.getChartArea().setTimeframe("M15");
                assertEquals("M15", active.getTimeframe());
                stage.close();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        done.get(60, TimeUnit.SECONDS);

        CompletableFuture<List<String>> journal = new CompletableFuture<>();
        // The journal is read on the JavaFX thread after the chart work has finished, and a copy
        // of its events is taken.
        Platform.runLater(() -> journal.complete(JournalManager.getInstance().getEventsCopy().stream()
                .map(JournalEvent::getMessage).toList()));
        assertTrue(journal.get(10, TimeUnit.SECONDS).containsAll(List.of("Chart opened: EURUSD,H1", "Chart opened: GBPUSD,H1")));
    }

    /**
     * Returns the first node of the given type in a depth-first search, or null if there is none.
     */
    private static <T extends Node> T find(Parent root, Class<T> type) {
        for (Node n : root.getChildrenUnmodifiable()) {
            if (type.isInstance(n)) return type.cast(n);
            if (n instanceof Parent p) {
                T found = find(p, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A mouse event at (x, y) in the node, fired on it. */
    private static void mouse(javafx.event.EventType<MouseEvent> type, Node node, double x, double y) {
        // The event takes scene coordinates, so the node's local point is converted first. The
        // same values are used as screen coordinates.
        javafx.geometry.Point2D p = node.localToScene(x, y);
        // The event uses the primary button with a click count of 1 and the primary button held
        // down. No modifier keys are set and there is no pick result.
        Event.fireEvent(node, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /**
     * Window ▸ New Window opens among the chart windows; a press on a window's title or in its
     * chart makes it the active one; the OHLC tooltip keeps its own size; F11 gives the chart
     * area the whole window and brings the panels back after.
     */
    @Test
    void newWindowPressTooltipAndFullScreen() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
        // Loading the view and showing the stage happen inside onFx, and the stage it returns is
        // used by the later blocks.
        Stage stage = ChartAreaControllerTest.onFx(() -> {
            Parent root = loader.load();
            Stage s = new Stage();
            s.setScene(new Scene(root, 1200, 800));
            ((MainController) loader.getController()).setPrimaryStage(s);
            s.show();
            return s;
        });
        MainController main = loader.getController();
        ChartAreaController chart = ChartAreaControllerTest.onFx(() -> {
            main.openNewChartWithSymbol("GBPUSD");
            MenuBar bar = (MenuBar) stage.getScene().getRoot().lookup(".menu-bar");
            for (Menu menu : bar.getMenus()) {
                for (MenuItem item : menu.getItems()) {
                    // Every menu item named New Window in any menu is fired.
                    if ("New Window".equals(item.getText())) item.fire();
                }
            }
            ChartWindowManager windows = main.getWindowManager();
            // The first window is the GBPUSD chart. The second comes from New Window and must be
            // active and take the symbol GBPUSD.
            assertEquals(2, windows.getWindowCount(), "the new window is one of the chart windows");
            ChartWindow first = windows.getWindows().get(0);
            ChartWindow second = windows.getWindows().get(1);
            assertSame(second, windows.getActiveWindow());
            assertEquals("GBPUSD", second.getSymbol());

            // A press near the top left of the first window's title area, at (50, 10), must make
            // it active.
            mouse(MouseEvent.MOUSE_PRESSED, first.getTop(), 50, 10);
            assertSame(first, windows.getActiveWindow(), "a press on the title activates the window");
            // The chart content's first child holds its SimpleChartController in its user data,
            // and that gives the chart area.
            ChartAreaController gbp = ((SimpleChartController) second.getChartContent().getChildren().get(0)
                    .getUserData()).getChartArea();
            // A drawing tool is selected so the check below covers a press while a tool is active,
            // and the press must still make the window active.
            gbp.getDrawingToolManager().setCurrentTool(DrawingToolType.TREND_LINE);
            mouse(MouseEvent.MOUSE_PRESSED, gbp.getChartCanvas(), 100, 100);
            assertSame(second, windows.getActiveWindow(), "a press in the chart activates the window");
            assertSame(gbp, main.getActiveChartController());
            return gbp;
        });
        ChartAreaControllerTest.onFx(() -> {
            stage.getScene().getRoot().layout();
            List<OhlcData> bars = new ArrayList<>();
            LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
            // This adds 300 hourly bars, oldest first, with the last one at the time set above.
            // All bars have the same prices, so there is data under the pointer wherever it is.
            for (int i = 299; i >= 0; i--) {
                bars.add(new OhlcData(last.minusHours(i), 1.25, 1.26, 1.24, 1.255, 100));
            }
            chart.setCandles(bars);
            chart.redrawChart();
            // A mouse move over the filled chart gives the OHLC tooltip a bar to show.
            mouse(MouseEvent.MOUSE_MOVED, chart.getChartCanvas(), 150, 120);
            return null;
        });
        // The test thread sleeps, not the JavaFX thread, so the toolkit keeps running while the
        // tooltip appears.
        Thread.sleep(2600);
        ChartAreaControllerTest.onFx(() -> {
            // The tooltip is the first OhlcTooltip in the active chart's scene graph.
            OhlcTooltip tooltip = find((Parent) main.getActiveSimpleChartController().getRoot(), OhlcTooltip.class);
            assertTrue(tooltip.isVisible());
            // Width and height have upper limits, so a tooltip stretched by its parent layout
            // fails the test.
            assertTrue(tooltip.getWidth() > 0 && tooltip.getWidth() < 300, "the tooltip keeps its own width");
            assertTrue(tooltip.getHeight() < 200, "the tooltip keeps its own height");
            return null;
        });

        // chartArea is the node with that fx:id in Main.fxml, read from the loader's namespace.
        Region chartArea = (Region) loader.getNamespace().get("chartArea");
        ChartAreaControllerTest.onFx(() -> {
            // F11 is sent to the chart's root pane, not the stage, so the key is handled inside
            // the chart view.
            Event.fireEvent(chart.getChartRootPane(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F11,
                    false, false, false, false));
            assertTrue(stage.isFullScreen());
            stage.getScene().getRoot().layout();
            // After a layout pass in full screen, the chart area must be within 5 pixels of the
            // scene width.
            assertEquals(stage.getScene().getWidth(), chartArea.getWidth(), 5, "the chart area fills the window");
            stage.setFullScreen(false);
            stage.getScene().getRoot().layout();
            // Once full screen ends, the side panels take their space again, so the chart area
            // must be over 100 pixels narrower than the scene.
            assertTrue(chartArea.getWidth() < stage.getScene().getWidth() - 100, "the panels are back");
            stage.close();
            return null;
        });
    }

    /**
     * A drag from a window's left edge, over its chart, resizes the window; closing the maximized
     * window shows the one it hid.
     */
    @Test
    void edgeDragResizesAndClosingTheMaximizedWindowShowsTheOthers() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
        MainController main = ChartAreaControllerTest.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(loader.load(), 1200, 800));
            MainController m = loader.getController();
            m.setPrimaryStage(s);
            s.show();
            m.openNewChartWithSymbol("EURUSD");
            m.openNewChartWithSymbol("GBPUSD");
            // Tiling gives both windows separate places, so the edge of window a is not covered by
            // window b.
            m.getWindowManager().tileWindows();
            return m;
        });
        ChartWindowManager windows = main.getWindowManager();
        ChartWindow a = windows.getWindows().get(0);
        ChartWindow b = windows.getWindows().get(1);
        ChartAreaControllerTest.onFx(() -> {
            // A layout pass gives window a its current size before the coordinates below are read.
            a.getScene().getRoot().layout();
            ChartAreaController chart = ((SimpleChartController) a.getChartContent().getChildren().get(0)
                    .getUserData()).getChartArea();
            double x = a.getLayoutX();
            double y = a.getHeight() / 2;
            // The move at x = 2, inside the left edge, comes before the press, so the window knows
            // the pointer is on its edge.
            mouse(MouseEvent.MOUSE_MOVED, a, 2, y);
            // The press and drag go to the chart canvas at the same scene point as the edge, so
            // the resize must work even when the chart is the target of the events.
            javafx.geometry.Point2D p = chart.getChartCanvas().sceneToLocal(a.localToScene(2, y));
            mouse(MouseEvent.MOUSE_PRESSED, chart.getChartCanvas(), p.getX(), p.getY());
            mouse(MouseEvent.MOUSE_DRAGGED, chart.getChartCanvas(), p.getX() + 30, p.getY());
            // The window's left edge moves 30 pixels right, the same as the drag, within half a
            // pixel.
            assertEquals(x + 30, a.getLayoutX(), 0.5, "the left edge follows the drag");

            windows.setActiveWindow(a);
            // Window a is made active and then maximized, so it hides window b.
            a.toggleMaximize();
            return null;
        });
        ChartAreaControllerTest.onFx(() -> {
            // This check runs in a separate onFx block, after the maximize has been handled.
            assertFalse(b.isVisible());
            // Removing the maximized window must make the window it hid visible again.
            windows.removeWindow(a);
            assertTrue(b.isVisible(), "closing the maximized window shows the other");
            b.getScene().getWindow().hide();
            return null;
        });
    }

    /**
     * A chart on screen whose symbol has had no ticks for over ten minutes stays with the market
     * bridge: the stale sweep keeps it, and the next price reaches it.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aQuietChartOnScreenStillTakesTheNextPrice() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        Platform.setImplicitExit(false);
        ServerConfig.getInstance().setActiveServer("http://localhost:" + StandIn.freePort(), null,
                1, "Demo Broker", "DemoBroker-Live", "LIVE", "");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/zalronix/view/Main.fxml"));
        ChartAreaController quiet = ChartAreaControllerTest.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(loader.load(), 1200, 800));
            MainController m = loader.getController();
            m.setPrimaryStage(s);
            s.show();
            m.openNewChartWithSymbol("EURUSD");
            // The EURUSD chart area is kept before GBPUSD opens. After that it is no longer the
            // active chart, so prices reach it only through the market bridge.
            ChartAreaController first = m.getActiveChartController();
            // The other chart is the active one, so only the bridge brings EURUSD prices.
            m.openNewChartWithSymbol("GBPUSD");
            return first;
        });
        ChartMarketBridge bridge = ChartMarketBridge.getInstance();
        // Reflection gives access to the bridge's private charts map so the test can age each
        // entry.
        Field charts = ChartMarketBridge.class.getDeclaredField("charts");
        charts.setAccessible(true);
        for (ChartMarketBridge.ChartData data : ((Map<String, ChartMarketBridge.ChartData>) charts.get(bridge)).values()) {
            // Moving each last update back 11 minutes makes every chart look quiet for over ten
            // minutes.
            data.lastUpdate -= TimeUnit.MINUTES.toMillis(11);
        }
        Method sweep = ChartMarketBridge.class.getDeclaredMethod("cleanupStaleCharts");
        sweep.setAccessible(true);
        // cleanupStaleCharts is private and is called directly, so the test does not wait for the
        // sweep to run on its own.
        sweep.invoke(bridge);

        // This price must still reach the EURUSD chart, which shows that the sweep kept it with
        // the bridge.
        bridge.updatePrice("EURUSD", 1.0850, 1.0852, System.currentTimeMillis());
        // An empty onFx call is queued after any JavaFX work the price update queued, and runLater
        // runs tasks in order, so the bid below has been applied by the time it is read.
        ChartAreaControllerTest.onFx(() -> null);
        assertEquals(1.0850, quiet.getCurrentBid(), 1e-9);
        ChartAreaControllerTest.onFx(() -> {
            // Hiding the chart's window closes the main stage the test opened.
            quiet.getChartRootPane().getScene().getWindow().hide();
            return null;
        });
    }
}
