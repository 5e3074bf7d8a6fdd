package com.zalronix.chart.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.manager.DrawingToolManager;
import com.zalronix.model.ChartTemplate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tools drawn, grabbed and dragged with the mouse: on a chart whose mapping is one pixel per minute
 * and 1000 pixels per price unit (then scrolled, the drawing following its data), and on a real
 * chart through its DrawingToolManager, as the toolbar and Insert menu put a tool in hand, and
 * kept in a template made from that chart.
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

    /** The toolbar's path: the tool in hand on a real chart, drawn, grabbed and dragged there. */
    @Test
    void drawnOnTheChartThroughItsManager() throws Exception {
        onFx(() -> {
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

            // A template made from the chart keeps the drawing.
            ChartTemplate template = chart.getTemplateManager().createTemplateFromCurrentChart("drawings");
            manager.clearAllDrawings();
            chart.getTemplateManager().applyTemplate(template);
            assertEquals(List.of(rect), manager.getAllDrawings());

            manager.selectDrawingAt(chart.getXForDateTime(rect.getStartDateTime()), chart.getYForPrice(rect.getStartPrice()));
            manager.deleteSelectedDrawing();
            assertEquals(0, manager.getDrawingCount());
            return null;
        });
    }
}
