package com.zalronix.chart.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.manager.DrawingToolManager;
import com.zalronix.model.ChartTemplate;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools drawn, grabbed and dragged with the mouse: on a chart whose mapping is one pixel per minute
 * and 1000 pixels per price unit (then scrolled, the drawing following its data), and on a real
 * chart through its DrawingToolManager, as the toolbar and Insert menu put a tool in hand, and
 * kept in a template made from that chart, saved to a file and applied to another chart; and
 * edited in their properties dialogs.
 */
class DrawingToolMouseTest {

    private static final LocalDateTime T0 = LocalDateTime.of(2024, 1, 1, 0, 0);

    /** A chart with a linear mapping; scroll shifts every time by that many pixels. */
    static class FakeChart extends ChartAreaController {
        double scroll = 0;
        DrawingTool added;

        @Override public double getXForDateTime(LocalDateTime t) { return java.time.Duration.between(T0, t).toMinutes() + scroll; }
        @Override public LocalDateTime getDateTimeForX(double x) { return T0.plusMinutes(Math.round(x - scroll)); }
        @Override public double getYForPrice(double p) { return (2.0 - p) * 1000; }
        @Override public double getPriceForY(double y) { return 2.0 - y / 1000; }
        @Override public void requestRedraw() { }
        @Override public void redrawChart() { }
        @Override public void addDrawing(DrawingTool tool) { added = tool; }
        @Override public void setCurrentDrawingTool(DrawingTool tool) { }
    }

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit started by another test
        }
        // Closing a test window must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    @Test
    void drawSelectDragAndScroll() {
        FakeChart chart = new FakeChart();
        RectangleTool rect = new RectangleTool(chart);

        rect.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, 100));
        rect.onMouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 150, 130));
        assertFalse(rect.isDrawingFinished());
        rect.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 200, 150));
        assertTrue(rect.isDrawingFinished());
        assertTrue(rect == chart.added);
        assertEquals(1.9, rect.getStartPrice(), 1e-9);
        assertEquals(T0.plusMinutes(200), rect.getEndDateTime());

        // Border hits, the empty inside does not.
        assertTrue(rect.hitTest(101, 125));
        assertFalse(rect.hitTest(150, 125));

        // Grab the top edge and drag 20 px right, 10 px down: both corners move.
        rect.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, 150, 100));
        rect.onMouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 170, 110));
        rect.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 170, 110));
        assertEquals(T0.plusMinutes(120), rect.getStartDateTime());
        assertEquals(T0.plusMinutes(220), rect.getEndDateTime());
        assertEquals(1.89, rect.getStartPrice(), 1e-9);

        // The chart scrolls 50 px left: the rectangle's left edge is now at x = 70.
        chart.scroll = -50;
        assertTrue(rect.hitTest(70, 130));
        assertFalse(rect.hitTest(120, 130));
    }

    @Test
    void onePointToolsFollowTheirAnchor() {
        FakeChart chart = new FakeChart();
        HorizontalLineTool line = new HorizontalLineTool(chart);
        line.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, 40, 500));
        line.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 40, 500));
        assertEquals(1.5, line.getPrice(), 1e-9);
        assertTrue(line.hitTest(900, 503));
        assertFalse(line.hitTest(900, 520));

        // Dragging the line moves its price.
        line.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, 300, 501));
        line.onMouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, 300, 601));
        line.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 300, 601));
        assertEquals(1.4, line.getPrice(), 1e-9);

        // A text hits inside its box, whose top left is the anchor.
        TextTool text = new TextTool(chart);
        text.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, 50, 200));
        text.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 50, 200));
        assertTrue(text.hitTest(55, 205));
        assertFalse(text.hitTest(45, 195));
    }

    private static <T> T onFx(Callable<T> job) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** A laid-out H1 chart with 50 candles. */
    private static ChartAreaController chartWithCandles() {
        ChartAreaController chart = new ChartAreaController();
        chart.initialize();
        chart.setTimeframe("H1");
        new Scene(chart.getChartRootPane(), 800, 425);
        chart.getChartRootPane().applyCss();
        chart.getChartRootPane().layout();
        List<OhlcData> bars = new ArrayList<>();
        LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
        for (int i = 49; i >= 0; i--) {
            double p = 1.1000 + (i % 7) * 0.0010;
            bars.add(new OhlcData(last.minusHours(i), p, p + 0.0020, p - 0.0020, p + 0.0005, 100));
        }
        chart.setCandles(bars);
        chart.redrawChart();
        return chart;
    }

    /** Draws the tool in hand on the chart from (x1, y1) to (x2, y2). */
    private static void draw(ChartAreaController chart, double x1, double y1, double x2, double y2) {
        Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_PRESSED, x1, y1));
        Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_DRAGGED, x2, y2));
        Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_RELEASED, x2, y2));
    }

    /** The toolbar's path: the tool in hand on a real chart, drawn, grabbed and dragged there. */
    @Test
    void drawnOnTheChartThroughItsManager() throws Exception {
        onFx(() -> {
            ChartAreaController chart = chartWithCandles();
            DrawingToolManager manager = chart.getDrawingToolManager();
            manager.setCurrentTool(DrawingToolType.RECTANGLE);
            Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_PRESSED, 200, 100));
            Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_DRAGGED, 300, 150));
            Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_RELEASED, 300, 150));
            assertEquals(1, manager.getDrawingCount());
            assertFalse(manager.isInDrawingMode());
            RectangleTool rect = (RectangleTool) manager.getAllDrawings().get(0);
            LocalDateTime start = rect.getStartDateTime();

            // Grab the left edge and drag it three candles right.
            double left = chart.getXForDateTime(start);
            double step = chart.getCandleWidth();
            Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_PRESSED, left, 125));
            Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_DRAGGED, left + 3 * step, 125));
            Event.fireEvent(chart.getChartCanvas(), mouse(MouseEvent.MOUSE_RELEASED, left + 3 * step, 125));
            assertEquals(start.plusHours(3), rect.getStartDateTime());

            // Zoomed, the rectangle stays on its candles.
            chart.zoomIn();
            assertTrue(rect.hitTest(chart.getXForDateTime(rect.getStartDateTime()), chart.getYForPrice(
                    (rect.getStartPrice() + rect.getEndPrice()) / 2)));

            // A template made from the chart keeps the drawing; applied, it comes back as a new tool.
            ChartTemplate template = chart.getTemplateManager().createTemplateFromCurrentChart("drawings");
            manager.clearAllDrawings();
            chart.getTemplateManager().applyTemplate(template);
            assertEquals(1, manager.getDrawingCount());
            RectangleTool copy = (RectangleTool) manager.getAllDrawings().get(0);
            assertNotSame(rect, copy);
            assertEquals(rect.getAnchorPoints(), copy.getAnchorPoints());

            manager.selectDrawingAt(chart.getXForDateTime(copy.getStartDateTime()), chart.getYForPrice(copy.getStartPrice()));
            manager.deleteSelectedDrawing();
            assertEquals(0, manager.getDrawingCount());
            return null;
        });
    }

    /** A trend line and a Fibonacci retracement saved in a template file come back on another chart. */
    @Test
    void savedTemplateKeepsDrawingsForAnotherChart(@TempDir Path dir) throws Exception {
        File file = dir.resolve("drawings.xml").toFile();
        onFx(() -> {
            ChartAreaController first = chartWithCandles();
            DrawingToolManager manager = first.getDrawingToolManager();
            manager.setCurrentTool(DrawingToolType.TREND_LINE);
            draw(first, 200, 100, 300, 150);
            manager.setCurrentTool(DrawingToolType.FIBONACCI_RETRACEMENT);
            draw(first, 400, 120, 500, 200);
            TrendLineTool line = (TrendLineTool) manager.getAllDrawings().get(0);
            FibonacciRetracementTool fib = (FibonacciRetracementTool) manager.getAllDrawings().get(1);
            line.setColor(Color.web("#ff8800"));
            line.setStrokeWidth(2.5);
            fib.setColor(Color.web("#00cc44"));
            fib.setStrokeWidth(3);
            first.getTemplateManager().createTemplateFromCurrentChart("drawings").saveToFile(file);

            ChartAreaController second = chartWithCandles();
            second.getTemplateManager().applyTemplate(ChartTemplate.loadFromFile(file));
            List<DrawingTool> copies = second.getDrawingToolManager().getAllDrawings();
            assertEquals(2, copies.size());
            TrendLineTool lineCopy = (TrendLineTool) copies.get(0);
            FibonacciRetracementTool fibCopy = (FibonacciRetracementTool) copies.get(1);
            assertEquals(line.getAnchorPoints(), lineCopy.getAnchorPoints());
            assertEquals(Color.web("#ff8800"), lineCopy.getColor());
            assertEquals(2.5, lineCopy.getStrokeWidth());
            assertEquals(fib.getAnchorPoints(), fibCopy.getAnchorPoints());
            assertEquals(Color.web("#00cc44"), fibCopy.getColor());
            assertEquals(3, fibCopy.getStrokeWidth());
            assertEquals(fib.getLevels().size(), fibCopy.getLevels().size());

            // The copies are drawn on the second chart, the originals stay on the first.
            assertTrue(lineCopy.hitTest(second.getXForDateTime(line.getEndDateTime()), second.getYForPrice(line.getEndPrice())));
            assertEquals(List.of(line, fib), manager.getAllDrawings());
            return null;
        });
    }

    /** The items of the menus the chart shows now; the menus are closed. */
    private static List<String> shownMenuItems() {
        List<String> texts = new ArrayList<>();
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w instanceof ContextMenu menu && menu.isShowing()) {
                menu.getItems().forEach(item -> texts.add(item.getText()));
                menu.hide();
            }
        }
        return texts;
    }

    /** A right-click on a trend line opens the line's own menu; off the line, the chart's menu. */
    @Test
    void rightClickOnATrendLineOpensItsMenu() throws Exception {
        onFx(() -> {
            ChartAreaController chart = chartWithCandles();
            Stage stage = new Stage();
            stage.setScene(chart.getChartRootPane().getScene());
            stage.show();
            chart.getDrawingToolManager().setCurrentTool(DrawingToolType.TREND_LINE);
            draw(chart, 200, 100, 300, 150);
            for (double[] at : new double[][] { { 250, 125 }, { 600, 300 } }) {
                Event.fireEvent(chart.getChartCanvas(), new MouseEvent(MouseEvent.MOUSE_PRESSED, at[0], at[1], at[0], at[1],
                        MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, false, null));
                List<String> items = shownMenuItems();
                assertFalse(items.isEmpty());
                assertEquals(at[0] == 250, items.contains("Trendline Properties..."), "menu at " + at[0]);
            }
            stage.close();
            return null;
        });
    }

    /** After an edit in the Fibonacci dialog's level table the level lines are drawn as before. */
    @Test
    void fibonacciLevelsStayDrawnAfterAnEditInTheDialog() throws Exception {
        onFx(() -> {
            ChartAreaController chart = chartWithCandles();
            chart.getDrawingToolManager().setCurrentTool(DrawingToolType.FIBONACCI_RETRACEMENT);
            draw(chart, 200, 100, 600, 300);
            FibonacciRetracementTool fib = (FibonacciRetracementTool) chart.getDrawingToolManager().getAllDrawings().get(0);
            fib.setStrokeWidth(3);
            // The dialog's table rebuilds the tool's levels from its rows after every edit.
            ObservableList<FibonacciPropertiesDialog.FiboLevelModel> rows = FXCollections.observableArrayList();
            fib.getLevels().forEach(level -> rows.add(new FibonacciPropertiesDialog.FiboLevelModel(level)));
            rows.get(3).setDescription("Half");
            Method update = FibonacciPropertiesDialog.class.getDeclaredMethod("updateToolLevels",
                    FibonacciRetracementTool.class, ObservableList.class);
            update.setAccessible(true);
            update.invoke(null, fib, rows);
            assertEquals("Half", fib.getLevels().get(3).getLabel());

            Canvas canvas = new Canvas(800, 425);
            fib.draw(canvas.getGraphicsContext2D());
            SnapshotParameters clear = new SnapshotParameters();
            clear.setFill(Color.TRANSPARENT);
            double y = chart.getYForPrice(FibonacciRetracementTool.levelPrice(fib.getStartPrice(), fib.getEndPrice(), 0.5));
            Color pixel = canvas.snapshot(clear, null).getPixelReader().getColor(400, (int) Math.round(y));
            assertTrue(pixel.getOpacity() > 0.8, "the 50% line is drawn, opacity " + pixel.getOpacity());
            return null;
        });
    }

    /** The tool properties dialog opened through showDialog shows the tool's line, and its Delete deletes the tool. */
    @Test
    void toolPropertiesDialogShowsTheLineAndDeletesTheTool() throws Exception {
        onFx(() -> {
            ChartAreaController chart = chartWithCandles();
            Stage stage = new Stage();
            stage.setScene(chart.getChartRootPane().getScene());
            stage.show();
            chart.getDrawingToolManager().setCurrentTool(DrawingToolType.TREND_LINE);
            draw(chart, 200, 100, 300, 150);
            TrendLineTool line = (TrendLineTool) chart.getDrawingToolManager().getAllDrawings().get(0);
            line.setColor(Color.web("#ff8800"));
            List<Color> shown = new ArrayList<>();
            // Runs in the dialog's own event loop, once it shows.
            Platform.runLater(() -> {
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    ColorPicker picker = (ColorPicker) w.getScene().getRoot().lookup("#mainLineColorPicker");
                    if (picker == null) continue;
                    shown.add(picker.getValue());
                    w.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                            .filter(b -> "Delete".equals(b.getText())).forEach(Button::fire);
                }
            });
            ToolPropertiesDialogController.showDialog(chart, line);
            stage.close();
            assertEquals(List.of(Color.web("#ff8800")), shown);
            assertEquals(0, chart.getDrawingToolManager().getDrawingCount());
            return null;
        });
    }

    /** The label colour picked for a standard deviation channel is the colour the channel draws its labels in. */
    @Test
    void standardDeviationChannelTakesThePickedLabelColour() throws Exception {
        onFx(() -> {
            FakeChart chart = new FakeChart();
            StandardDeviationChannelTool channel = new StandardDeviationChannelTool(chart);
            Method colorsTab = ChannelPropertiesDialog.class.getDeclaredMethod("createColorsTab",
                    AbstractDrawingTool.class, ChartAreaController.class);
            colorsTab.setAccessible(true);
            VBox box = (VBox) colorsTab.invoke(null, channel, chart);
            List<ColorPicker> pickers = ((GridPane) box.getChildren().get(0)).getChildren().stream()
                    .filter(n -> n instanceof ColorPicker).map(n -> (ColorPicker) n).toList();
            pickers.get(2).setValue(Color.ORANGE); // line, fill, label
            assertEquals(Color.ORANGE, channel.getLabelColor());
            return null;
        });
    }

    /** A corner typed into a rectangle's properties moves that corner. */
    @Test
    void aPointTypedInThePropertiesMovesTheTool() throws Exception {
        onFx(() -> {
            FakeChart chart = new FakeChart();
            RectangleTool rect = new RectangleTool(chart);
            rect.onMousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, 100));
            rect.onMouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 200, 150));
            Method parametersTab = UnifiedPropertiesDialog.class.getDeclaredMethod("createParametersTab",
                    AbstractDrawingTool.class, ChartAreaController.class, ColorPicker[].class);
            parametersTab.setAccessible(true);
            VBox box = (VBox) parametersTab.invoke(null, rect, chart, new ColorPicker[1]);
            HBox topLeft = (HBox) ((GridPane) box.getChildren().get(0)).getChildren().get(1);
            ((TextField) topLeft.getChildren().get(0)).setText("2024.01.01 03:00");
            ((TextField) topLeft.getChildren().get(1)).setText("1.95");
            assertEquals(T0.plusHours(3), rect.getStartDateTime());
            assertEquals(1.95, rect.getStartPrice(), 1e-9);
            assertEquals(T0.plusMinutes(200), rect.getEndDateTime());
            return null;
        });
    }
}
