/*
 * Builds ChartAreaController instances laid out in an 800 by 425 scene with hourly candles. It
 * checks coordinate mapping, zoom, live ticks, feed candles, vertical scaling, templates and what
 * is actually painted on the private canvases. Every call on a chart goes through onFx, which runs
 * the job on the JavaFX thread and blocks the test thread for the result; chart builds a ready
 * chart this way. canvas reads a canvas field by reflection for pixel checks. The broker time zone
 * and the saved-template list are shared between charts, so tests that change them put them back.
 */
package com.zalronix.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.data.CandleData;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.chart.indicator.RSIIndicator;
import com.zalronix.chart.manager.TimeframeManager;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chart area: pixel mapping, live ticks and feed candles, vertical scale, templates. */
class ChartAreaControllerTest {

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

    /**
     * Completes the future with the job's result or its exception, so get rethrows a failure as an
     * ExecutionException and gives up after 30 seconds. Because runLater runs jobs in order,
     * onFx(() -> null) also waits for all FX work queued before it.
     */
    static <T> T onFx(Callable<T> job) throws Exception {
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

    /** A chart laid out at 800x425 with hourly candles ending at last, oldest first. */
    /** A tick past the hour's end opens a candle of its own, so the hourly tests start clear of it. */
    private static void clearOfTheHourEnd() throws InterruptedException {
        while (LocalDateTime.now().getMinute() == 59 && LocalDateTime.now().getSecond() >= 55) Thread.sleep(200);
    }

    private static ChartAreaController chart(int count, LocalDateTime last) throws Exception {
        return onFx(() -> {
            ChartAreaController c = new ChartAreaController();
            c.initialize();
            c.setTimeframe("H1");
            // The scene, the CSS pass and the layout pass give the canvases their 800 by 425 size
            // before any candle is set or drawn.
            new Scene(c.getChartRootPane(), 800, 425);
            c.getChartRootPane().applyCss();
            c.getChartRootPane().layout();
            List<OhlcData> bars = new ArrayList<>();
            // i counts down, so bars run oldest first, from count-1 hours before last up to last.
            // Prices cycle through seven levels from 1.1000 to 1.1060, each bar spans 0.0020 on
            // either side of its open, and every bar closes 0.0005 above it.
            for (int i = count - 1; i >= 0; i--) {
                double p = 1.1000 + (i % 7) * 0.0010;
                bars.add(new OhlcData(last.minusHours(i), p, p + 0.0020, p - 0.0020, p + 0.0005, 100 + i));
            }
            c.setCandles(bars);
            c.redrawChart();
            return c;
        });
    }

    @Test
    void pricesAndTimesMapToPixelsAndBack() throws Exception {
        LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
        ChartAreaController c = chart(50, last);
        onFx(() -> {
            assertTrue(c.getMaxPrice() > c.getMinPrice());
            double y = c.getYForPrice(1.1030);
            // Converting a price to y and back must return the same price within 1e-9.
            assertEquals(1.1030, c.getPriceForY(y), 1e-9);
            assertTrue(c.getYForPrice(1.1050) < y, "higher prices are drawn higher");

            LocalDateTime t = last.minusHours(10);
            double x = c.getXForDateTime(t);
            assertEquals(t, c.getDateTimeForX(x));
            assertTrue(c.getXForDateTime(last) > x, "newer candles are drawn to the right");
            // Neighbouring hourly candles are exactly one candle width apart.
            assertEquals(c.getCandleWidth(), c.getXForDateTime(last) - c.getXForDateTime(last.minusHours(1)), 1e-6);
            // Beyond the last candle the time axis goes on by the timeframe.
            assertEquals(last.plusHours(2), c.getDateTimeForX(c.getXForDateTime(last) + 2 * c.getCandleWidth()));
            return null;
        });
    }

    @Test
    void zoomingInWidensTheCandles() throws Exception {
        // Zooming out after zooming in must restore the exact width, so the two steps undo each
        // other.
        ChartAreaController c = chart(300, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            double before = c.getCandleWidth();
            c.zoomIn();
            assertTrue(c.getCandleWidth() > before);
            c.zoomOut();
            assertEquals(before, c.getCandleWidth(), 1e-9);
            return null;
        });
    }

    @Test
    void liveTicksMoveTheLastCandleOrOpenANewOne() throws Exception {
        TimeframeManager hourly = new TimeframeManager();
        hourly.setTimeframe("H1");
        // The bucket is computed before the tick is sent; if the hour turned over in between, the
        // tick would land in an hour the test does not expect.
        clearOfTheHourEnd();
        // The last seed candle is the current hour in the broker zone, so the tick must update
        // that candle rather than add one.
        LocalDateTime bucket = hourly.roundToTimeframe(LocalDateTime.now(ZoneId.of(SimpleChartController.getBrokerTimezone())));
        ChartAreaController c = chart(20, bucket);
        c.syncChartWithMarketData(1.2500, 1.2502);
        List<OhlcData> bars = onFx(c::getCandlesAsOhlc);
        assertEquals(20, bars.size());
        OhlcData lastBar = bars.get(19);
        assertEquals(1.2500, lastBar.getClose(), 1e-9);
        // The seed highs stay below 1.11, so a bid of 1.25 becomes both the close and the high of
        // the last candle.
        assertEquals(1.2500, lastBar.getHigh(), 1e-9);
        assertEquals(1.2500, c.getCurrentBid(), 1e-9);
        assertEquals(1.2502, c.getCurrentAsk(), 1e-9);

        // This chart ends three hours before the current bucket, so the tick opens a 21st candle
        // at the bucket, with the bid as its open.
        ChartAreaController older = chart(20, bucket.minusHours(3));
        older.syncChartWithMarketData(1.2600, 1.2602);
        List<OhlcData> grown = onFx(older::getCandlesAsOhlc);
        assertEquals(21, grown.size());
        OhlcData opened = grown.get(20);
        assertEquals(bucket, opened.getTime());
        assertEquals(1.2600, opened.getOpen(), 1e-9);
    }

    @Test
    void liveTicksOpenCandlesInTheBrokerTimeZone() throws Exception {
        String saved = SimpleChartController.getBrokerTimezone();
        // The zone is pushed to every chart and read statically, so it is restored in finally. The
        // new candle must open in the pushed zone's hour.
        SimpleChartController.pushBrokerTimezoneToAllCharts("Etc/GMT-14");
        try {
            TimeframeManager hourly = new TimeframeManager();
            hourly.setTimeframe("H1");
            clearOfTheHourEnd();
            LocalDateTime bucket = hourly.roundToTimeframe(LocalDateTime.now(ZoneId.of("Etc/GMT-14")));
            ChartAreaController c = chart(20, bucket.minusHours(3));
            c.syncChartWithMarketData(1.2600, 1.2602);
            List<OhlcData> bars = onFx(c::getCandlesAsOhlc);
            assertEquals(21, bars.size());
            assertEquals(bucket, bars.get(20).getTime());
        } finally {
            SimpleChartController.pushBrokerTimezoneToAllCharts(saved);
        }
    }

    @Test
    void feedCandlesGoInTimeOrderAndReplaceTheSameTime() throws Exception {
        LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
        ChartAreaController c = chart(5, last);
        // The seed bars run from 4 hours before last up to last. The first feed candle is newer
        // and is appended, and the second has an existing time and replaces that bar. The third is
        // older than all and goes first, giving 5 + 2 = 7 bars with the replaced close of 4.5 at
        // index 3.
        c.addCandleFromRealData(new CandleData(last.plusHours(1), 2, 3, 1, 2.5, 7));
        c.addCandleFromRealData(new CandleData(last.minusHours(2), 4, 5, 3, 4.5, 8));
        c.addCandleFromRealData(new CandleData(last.minusHours(10), 6, 7, 5, 6.5, 9));
        List<OhlcData> bars = onFx(c::getCandlesAsOhlc);
        assertEquals(7, bars.size());
        assertEquals(last.minusHours(10), bars.get(0).getTime());
        assertEquals(last.plusHours(1), bars.get(6).getTime());
        assertEquals(4.5, bars.get(3).getClose(), 1e-9);
        for (int i = 1; i < bars.size(); i++) {
            assertTrue(bars.get(i).getTime().isAfter(bars.get(i - 1).getTime()));
        }
    }

    @Test
    void customVerticalZoomKeepsThePriceRangeTheZoomManagersWrite() throws Exception {
        ChartAreaController c = chart(50, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            // The zoom managers write these private fields by name.
            Field min = ChartAreaController.class.getDeclaredField("priceMin");
            Field max = ChartAreaController.class.getDeclaredField("priceMax");
            min.setAccessible(true);
            max.setAccessible(true);
            // With custom zoom on, a redraw must keep the written range of 1.0 to 2.0. Once it is
            // off, the scale fits the candles, which lie near 1.098 to 1.108, again.
            min.setDouble(c, 1.0);
            max.setDouble(c, 2.0);
            c.setHasCustomZoom(true);
            c.redrawChart();
            assertEquals(1.0, c.getMinPrice(), 1e-12);
            assertEquals(2.0, c.getMaxPrice(), 1e-12);
            c.setHasCustomZoom(false);
            c.redrawChart();
            assertTrue(c.getMinPrice() > 1.05 && c.getMaxPrice() < 1.2, "auto scale fits the candles again");
            return null;
        });
    }

    @Test
    void aSavedTemplateLoadsOnAnotherChart() throws Exception {
        ChartAreaController a = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        ChartAreaController b = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        // A temporary file carries the template from the save on a to the load on b.
        File file = Files.createTempFile("template", ".tpl").toFile();
        file.deleteOnExit();
        onFx(() -> {
            a.setCurrentChartType(ChartType.LINE);
            a.setGridVisible(false);
            a.setVolumesVisible(false);
            // Going by the assertions, the arguments are: second the axis text colour, third the
            // grid, sixth and seventh bar up and bar down, eighth the line graph, ninth bull
            // volume. Tenth is the bid line, twelfth the ask line, and thirteenth whether the ask
            // line shows.
            a.applyStyle(Color.BLACK, Color.YELLOW, Color.GRAY, Color.LIME, Color.RED, Color.AQUA, Color.PINK,
                    Color.ORANGE, Color.MAGENTA, Color.HOTPINK, true, Color.BLUE, true, ChartType.LINE);
            a.setChartShiftEnabled(true);
            a.getTemplateManager().createTemplateFromCurrentChart("mine").saveToFile(file);
            b.applyTemplate(ChartTemplate.loadFromFile(file));
            assertEquals(ChartType.LINE, b.getCurrentChartType());
            assertFalse(b.isGridVisible());
            assertFalse(b.isVolumesVisible());
            // every colour of the properties dialog comes back
            assertEquals(Color.YELLOW, b.getStyleManager().getAxisTextColor());
            assertEquals(Color.GRAY, b.getStyleManager().getGridColor());
            assertEquals(Color.MAGENTA, b.getStyleManager().getBullVolumeColor());
            assertEquals(Color.AQUA, b.getBarUpColor());
            assertEquals(Color.PINK, b.getBarDownColor());
            assertEquals(Color.ORANGE, b.getLineGraphColor());
            assertEquals(Color.HOTPINK, b.getBidLineColor());
            assertEquals(Color.BLUE, b.getAskLineColor());
            assertTrue(b.isShowAskLine());
            assertTrue(b.isChartShiftEnabled());
            // the chart window around a chart takes them too (its quote bar, its properties dialog)
            SimpleChartController window = new SimpleChartController(null, "H1");
            window.getChartArea().applyTemplate(ChartTemplate.loadFromFile(file));
            assertEquals(Color.YELLOW, window.getTextColor());

            // saved on one chart, it is in the list of a chart already open
            a.getTemplateManager().saveTemplate(a.getTemplateManager().createTemplateFromCurrentChart("test-shared"));
            try {
                assertTrue(b.getTemplateManager().getTemplateNames().contains("test-shared"));
            } finally {
                a.getTemplateManager().deleteTemplate("test-shared");
            }
            return null;
        });
    }

    /** A template's indicators come to another chart as its own, once however often it is applied. */
    @Test
    void aTemplatesIndicatorsComeToAnotherChartAsItsOwn() throws Exception {
        ChartAreaController a = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        ChartAreaController b = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            RSIIndicator rsi = new RSIIndicator();
            rsi.setParameters(Map.of("period", 21));
            a.addIndicator(rsi);
            ChartTemplate template = a.getTemplateManager().createTemplateFromCurrentChart("with-rsi");
            // Applying the template twice to b still leaves one indicator, a new instance with
            // period 21. Applying it to a, which already holds that RSI, keeps a's list as just
            // rsi.
            b.applyTemplate(template);
            b.applyTemplate(template);
            a.applyTemplate(template);
            assertEquals(List.of(rsi), a.getIndicators());
            assertEquals(1, b.getIndicators().size());
            assertNotSame(rsi, b.getIndicators().get(0));
            assertEquals(21, b.getIndicators().get(0).getParameters().get("period"));
            return null;
        });
    }

    /**
     * Reads a private canvas field by name. A missing field fails with NoSuchFieldException, and a
     * field that is not a Canvas with ClassCastException.
     */
    private static Canvas canvas(ChartAreaController c, String name) throws Exception {
        Field f = ChartAreaController.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Canvas) f.get(c);
    }

    @Test
    void priceLinesTakeTheirColoursAndTheAskLineItsSwitch() throws Exception {
        ChartAreaController c = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            // The background is white and the bid line blue; the ask line is red but switched off
            // by the false after it.
            c.applyStyle(Color.WHITE, Color.BLACK, Color.GRAY, Color.LIME, Color.RED, Color.AQUA, Color.PINK,
                    Color.ORANGE, Color.MAGENTA, Color.BLUE, true, Color.RED, false, ChartType.CANDLE);
            return null;
        });
        // The tick is sent from the test thread, and the empty onFx after it lets FX work queued
        // in the meantime run before the redraw.
        c.syncChartWithMarketData(1.1000, 1.1060);
        onFx(() -> null);
        onFx(() -> {
            c.redrawChart();
            PixelReader px = canvas(c, "priceCanvas").snapshot(null, null).getPixelReader();
            Color bid = px.getColor(2, (int) c.getYForPrice(1.1000));
            // At column 2, the bid's row must be clearly bluer than red, while the ask's row stays
            // the white background.
            assertTrue(bid.getBlue() > bid.getRed() + 0.3, "the bid line in its colour: " + bid);
            assertEquals(Color.WHITE, px.getColor(2, (int) c.getYForPrice(1.1060)), "no ask line");
            return null;
        });
    }

    @Test
    void tradeLevelsFollowTheirSwitch() throws Exception {
        ChartAreaController c = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            com.zalronix.model.Trade t = new com.zalronix.model.Trade();
            t.setOpenPrice(1.1010);
            t.setSl(1.0990);
            c.addActiveTrade(t);
            // The S/L row must come out bluish, in the blue given here.
            c.setTradeLevelColors(Color.BLUE, Color.RED);
            c.redrawChart();
            int y = (int) c.getYForPrice(1.1010), sl = (int) c.getYForPrice(1.0990);
            // A fresh snapshot is taken for every read; on the open price row, column 1 must
            // differ from the background.
            assertNotEquals(Color.WHITE, canvas(c, "priceCanvas").snapshot(null, null).getPixelReader().getColor(1, y));
            Color slLine = canvas(c, "priceCanvas").snapshot(null, null).getPixelReader().getColor(1, sl);
            assertTrue(slLine.getBlue() > slLine.getRed() + 0.3, "the S/L line in its colour: " + slLine);
            c.setShowTradeLines(false);
            c.redrawChart();
            // With trade lines switched off, both rows show only the background.
            assertEquals(Color.WHITE, canvas(c, "priceCanvas").snapshot(null, null).getPixelReader().getColor(1, y));
            assertEquals(Color.WHITE, canvas(c, "priceCanvas").snapshot(null, null).getPixelReader().getColor(1, sl));
            return null;
        });
    }

    @Test
    void aBarChartShowsTheBarColours() throws Exception {
        ChartAreaController c = chart(10, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            // every bar closes above its open
            c.applyStyle(Color.WHITE, Color.BLACK, Color.GRAY, Color.LIME, Color.RED, Color.BLUE, Color.PINK,
                    Color.ORANGE, Color.MAGENTA, null, true, null, false, ChartType.BAR);
            c.redrawChart();
            Canvas price = canvas(c, "priceCanvas");
            PixelReader px = price.snapshot(null, null).getPixelReader();
            boolean blue = false, lime = false;
            // Every pixel is scanned. The bar-up blue must appear, and the lime passed as the
            // fourth argument must not.
            for (int x = 0; x < price.getWidth(); x++) {
                for (int y = 0; y < price.getHeight(); y++) {
                    Color p = px.getColor(x, y);
                    blue |= p.getBlue() > 0.6 && p.getGreen() < 0.4;
                    lime |= p.getGreen() > 0.6 && p.getBlue() < 0.4;
                }
            }
            assertTrue(blue && !lime, "bars drawn in the bar up colour");
            return null;
        });
    }

    @Test
    void barsAndLineStandInTheCandlesSlots() throws Exception {
        LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
        ChartAreaController c = chart(300, last);
        onFx(() -> {
            c.zoomIn();
            c.zoomIn();
            for (ChartType type : new ChartType[]{ChartType.BAR, ChartType.LINE}) {
                // Bar up, bar down and the line colour are all blue, so any bar or line pixel
                // counts.
                c.applyStyle(Color.WHITE, Color.BLACK, Color.GRAY, Color.LIME, Color.RED, Color.BLUE, Color.BLUE,
                        Color.BLUE, Color.MAGENTA, null, false, null, false, type);
                c.redrawChart();
                PixelReader px = canvas(c, "priceCanvas").snapshot(null, null).getPixelReader();
                // the bar under the left edge, the middle and the right edge of the plot
                for (double at : new double[]{20, 370, c.getXForDateTime(last)}) {
                    // Each sample x is mapped to its bar's time and back to that bar's own x. A
                    // bar is checked just above its low, on its vertical stroke, and the line at
                    // the close.
                    LocalDateTime t = c.getDateTimeForX(at);
                    OhlcData bar = c.getCandlesAsOhlc().stream().filter(b -> b.getTime().equals(t)).findFirst().get();
                    int x = (int) c.getXForDateTime(t);
                    Color p = px.getColor(x, (int) c.getYForPrice(type == ChartType.BAR ? bar.getLow() + 0.0003 : bar.getClose()));
                    assertTrue(p.getBlue() > p.getRed() + 0.2, type + " " + t + " drawn at its x " + x);
                }
            }
            return null;
        });
    }

    @Test
    void timeAxisLabelsStandUnderTheirBars() throws Exception {
        LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
        ChartAreaController c = chart(20, last);
        onFx(() -> {
            PixelReader axis = canvas(c, "timeAxisCanvas").snapshot(null, null).getPixelReader();
            // Pixel (1, 4) is taken as the background, and the first column on row 4 that differs
            // is the first label's grid line. Adding 0.5 compares that pixel's centre with the
            // bar's x, within one pixel.
            Color background = axis.getColor(1, 4);
            int firstLine = 1;
            while (axis.getColor(firstLine, 4).equals(background)) firstLine++;
            // The first label's grid line stands at the first bar's centre.
            assertEquals(c.getXForDateTime(last.minusHours(19)), firstLine + 0.5, 1.0);
            return null;
        });
    }

    @Test
    void periodSeparatorsMarkEachDaysFirstBar() throws Exception {
        LocalDateTime midnight = LocalDateTime.of(2024, 3, 1, 0, 0);
        onFx(() -> {
            SimpleChartController window = new SimpleChartController(null, "H1");
            ChartAreaController c = window.getChartArea();
            new Scene((javafx.scene.Parent) window.getRoot(), 800, 425).getRoot().layout();
            List<OhlcData> bars = new ArrayList<>();
            // Bars run from 20 hours before midnight to 10 hours after it, so the midnight bar
            // starts a new day inside the plot.
            for (int i = 20; i >= -10; i--) bars.add(new OhlcData(midnight.minusHours(i), 1.1, 1.102, 1.098, 1.101, 100));
            c.setCandles(bars);
            // With the grid off, only a separator can make the two columns differ.
            c.setGridVisible(false);
            // day is the left edge of the midnight bar. hour is the left edge of the bar five
            // hours later, which starts no day and serves as the reference column.
            int day = (int) Math.round(c.getXForDateTime(midnight) - c.getCandleWidth() / 2);
            int hour = (int) Math.round(c.getXForDateTime(midnight.plusHours(5)) - c.getCandleWidth() / 2);
            for (boolean on : new boolean[]{true, false}) {
                window.setShowPeriodSeparators(on);
                c.redrawChart();
                PixelReader grid = canvas(c, "gridCanvas").snapshot(null, null).getPixelReader();
                boolean atDay = false;
                for (int y = 0; y < 20; y++) {
                    // Any of the top 20 rows differing between the two columns counts as a
                    // separator.
                    atDay |= !grid.getColor(day, y).equals(grid.getColor(hour, y));
                }
                assertEquals(on, atDay, "a separator before the day's first bar only while switched on");
            }
            return null;
        });
    }

    @Test
    void crosshairShowsPriceAndTimeOnTheAxes() throws Exception {
        LocalDateTime last = LocalDateTime.of(2024, 3, 1, 12, 0);
        ChartAreaController c = chart(20, last);
        // x is the centre of the first bar.
        double x = onFx(() -> c.getXForDateTime(last.minusHours(19)));
        onFx(() -> {
            c.showCrosshairLines();
            c.getChartCanvas().fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, x, 100, 0, 0, MouseButton.NONE, 0,
                    false, false, false, false, false, false, false, false, false, false, null));
            return null;
        });
        // A second trip through the FX queue lets any work queued while the event was handled run
        // before the check.
        onFx(() -> null);
        onFx(() -> {
            // The badges' grey over the price axis at the mouse's height and over the time axis under it.
            Color price = canvas(c, "priceAxisCanvas").snapshot(null, null).getPixelReader().getColor(3, 100);
            Color time = canvas(c, "timeAxisCanvas").snapshot(null, null).getPixelReader().getColor((int) x - 45, 5);
            // A red channel near 50/255, at the mouse's row on the price axis and 45 pixels left
            // of x on the time axis, marks the grey badges.
            assertEquals(50 / 255.0, price.getRed(), 0.02);
            assertEquals(50 / 255.0, time.getRed(), 0.02);
            return null;
        });
    }

    @Test
    void aQuickSecondMoveLeavesNoOldPriceBadge() throws Exception {
        ChartAreaController c = chart(20, LocalDateTime.of(2024, 3, 1, 12, 0));
        onFx(() -> {
            c.showCrosshairLines();
            return null;
        });
        for (double y : new double[]{100, 200}) {
            onFx(() -> {
                c.getChartCanvas().fireEvent(new MouseEvent(MouseEvent.MOUSE_MOVED, 300, y, 0, 0, MouseButton.NONE, 0,
                        false, false, false, false, false, false, false, false, false, false, null));
                return null;
            });
            // Two empty FX trips after each move let queued work run before the next move.
            onFx(() -> null);
            onFx(() -> null);
        }
        // The mouse then rests at 200, well past the 50 ms between axis repaints.
        Thread.sleep(300);
        onFx(() -> null);
        onFx(() -> {
            PixelReader axis = canvas(c, "priceAxisCanvas").snapshot(null, null).getPixelReader();
            // The badge of the first move, at row 100, must be gone, and the one at row 200 must
            // be there.
            assertNotEquals(50 / 255.0, axis.getColor(3, 100).getRed(), 0.02);
            assertEquals(50 / 255.0, axis.getColor(3, 200).getRed(), 0.02);
            return null;
        });
    }
}
