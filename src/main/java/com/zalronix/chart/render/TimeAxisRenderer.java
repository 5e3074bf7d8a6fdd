package com.zalronix.chart.render;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Time Axis Renderer - Responsible for drawing time/date labels on the X-axis.
 * TIME BAR = DATE + TIME for different scenarios
 */
public class TimeAxisRenderer {

    /**
     * Nothing is drawn until a canvas and a non-empty candle list are both set.
     */
    private Canvas canvas;
    private List<OhlcData> candles;
    private double candleWidth = 10;
    private double candleSpacing = 2;
    private int startIndex = 0;
    /**
     * This must not be null, because the string switches in formatLabel and pickFormatter throw
     * NullPointerException on null.
     */
    private String currentTimeframe = "M15";

    // Colors and Fonts
    private final Color backgroundColor = Color.rgb(30, 30, 30);
    private final Color textColor = Color.rgb(180, 180, 180);
    private final Color axisColor = Color.rgb(50, 50, 50);
    private final Color tickColor = Color.rgb(45, 45, 45);
    private final Font font = Font.font("Consolas", 11);

    // ✅ Formatters for DATE + TIME combinations
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH);
    private final DateTimeFormatter dayMonthYearFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter weekFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

    /**
     * Set canvas
     */
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        System.out.println("✅ TimeAxisRenderer initialized");
    }

    /**
     * Set candle data
     */
    public void setCandles(List<OhlcData> candles) {
        this.candles = candles;
    }

    /**
     * Set candle width, spacing, and start index
     */
    public void setCandleLayout(double candleWidth, double candleSpacing, int startIndex) {
        this.candleWidth = candleWidth;
        this.candleSpacing = candleSpacing;
        this.startIndex = startIndex;
    }

    /**
     * Set current timeframe
     */
    public void setTimeframe(String timeframe) {
        this.currentTimeframe = timeframe;
        System.out.println("✅ TimeAxisRenderer timeframe set to: " + timeframe);
    }

    /**
     * Main render method
     */
    public void render() {
        // A missing canvas or an empty list leaves the previous frame on screen.
        if (canvas == null || candles == null || candles.isEmpty()) {
            return;
        }

        GraphicsContext gc = canvas.getGraphicsContext2D();
        double canvasWidth = canvas.getWidth();
        double canvasHeight = canvas.getHeight();

        // Clear
        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, canvasWidth, canvasHeight);

        // Calculate visible range
        double totalCandleWidth = candleWidth + candleSpacing;
        // Only whole slots are counted. endIndex is clamped so the window never runs past the end
        // of the list.
        int visibleCount = (int) (canvasWidth / totalCandleWidth);
        int endIndex = Math.min(startIndex + visibleCount, candles.size());

        // Calculate tick step
        int step = tickStep(candleWidth);

        // Set text properties
        gc.setFont(font);
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.TOP);

        // labelIndex counts drawn labels, not candles, so the first drawn label gets the full
        // format even when leading null candles are skipped.
        int labelIndex = 0;
        // previous holds the last labelled candle, which is step candles back. Date changes are
        // therefore detected between labels, not between adjacent candles.
        LocalDateTime previous = null;

        // Draw time labels
        for (int i = startIndex; i < endIndex && i < candles.size(); i += step) {
            OhlcData candle = candles.get(i);
            if (candle == null || candle.getTime() == null)
                continue;

            LocalDateTime current = candle.getTime();
            String label = formatLabel(current, previous, labelIndex == 0);

            // Calculate X position
            int relativeIndex = i - startIndex;
            // This is the centre of the candle's slot. For example, with width 10 and spacing 2,
            // relativeIndex 3 gives 3 * 12 + 5 = 41.
            double x = relativeIndex * (candleWidth + candleSpacing) + candleWidth / 2;

            // Draw tick mark
            gc.setStroke(tickColor);
            gc.setLineWidth(1);
            gc.strokeLine(x, 0, x, 8);

            // Draw label
            gc.setFill(textColor);
            // The label's top sits at y=10, just below the 8px tick mark.
            gc.fillText(label, x, 10);

            labelIndex++;
            previous = current;
        }

        // Draw axis line
        gc.setStroke(axisColor);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, canvasWidth, 0);
    }

    /**
     * ✅ Format label - COMBINED DATE + TIME for different scenarios
     */
    private String formatLabel(LocalDateTime time, LocalDateTime previous, boolean first) {
        // The first label carries the date context on its own; later labels add the date only when
        // the day changes. Both day of year and year are compared, since the same day of year
        // repeats each year.
        if (first) {
            return pickFormatter().format(time);
        }

        // Check if date changed (day)
        boolean dateChanged = previous != null &&
                (previous.getDayOfYear() != time.getDayOfYear() ||
                        previous.getYear() != time.getYear());

        switch (currentTimeframe) {
            case "M1":
                // Minutes: Always show TIME, and DATE+TIME when date changes
                return dateChanged ? 
                    dateTimeFormatter.format(time) :  // "dd MMM HH:mm"
                    timeFormatter.format(time);       // "HH:mm"

            case "M5":
                // 5 minutes: Always show TIME, and DATE+TIME when date changes
                return dateChanged ? 
                    dateTimeFormatter.format(time) :  // "dd MMM HH:mm"
                    timeFormatter.format(time);       // "HH:mm"

            case "M15":
            case "M30":
                // 15/30 minutes: Always show TIME, and DATE+TIME when date changes
                return dateChanged ? 
                    dateTimeFormatter.format(time) :  // "dd MMM HH:mm"
                    timeFormatter.format(time);       // "HH:mm"

            case "H1":
                // 1 hour: Always show TIME, and DATE+TIME when date changes
                return dateChanged ? 
                    dateTimeFormatter.format(time) :  // "dd MMM HH:mm"
                    timeFormatter.format(time);       // "HH:mm"

            // H4 and longer timeframes ignore dateChanged and always use a fixed pattern.
            case "H4":
                // 4 hours: Always show DATE only
                return dateFormatter.format(time);    // "dd MMM"

            case "D1":
                // Daily: Always show FULL DATE
                return dayMonthYearFormatter.format(time);  // "dd MMM yyyy"

            // Weekly labels use the same pattern as daily ones.
            case "W1":
                // Weekly: Always show FULL DATE
                return weekFormatter.format(time);    // "dd MMM yyyy"

            case "MN":
                // Monthly: Always show MONTH + YEAR
                return monthFormatter.format(time);   // "MMM yyyy"

            // Unknown timeframe names behave like the intraday timeframes.
            default:
                // Default behavior - combined DATE + TIME when date changes
                return dateChanged ? 
                    dateTimeFormatter.format(time) :  // "dd MMM HH:mm"
                    timeFormatter.format(time);       // "HH:mm"
        }
    }

    /**
     * ✅ Pick formatter for first label - COMBINED format
     */
    private DateTimeFormatter pickFormatter() {
        // For intraday timeframes the first label includes the date, which later labels leave out
        // until the day changes.
        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
            case "H1":
                return dateTimeFormatter;         // "dd MMM HH:mm"
            case "H4":
                return dateFormatter;             // "dd MMM"
            case "D1":
            case "W1":
                return dayMonthYearFormatter;     // "dd MMM yyyy"
            case "MN":
                return monthFormatter;            // "MMM yyyy"
            default:
                return dateTimeFormatter;         // "dd MMM HH:mm"
        }
    }

    /**
     * Calculate tick step based on candle width
     */
    private int tickStep(double candleWidth) {
        // Narrower candles mean fewer labels. For example, width 4 labels every 15th candle and
        // width 25 labels every 2nd.
        if (candleWidth < 3)
            return 30;
        if (candleWidth < 5)
            return 15;
        if (candleWidth < 10)
            return 8;
        if (candleWidth < 20)
            return 4;
        return 2;
    }

    /**
     * Clear the canvas
     */
    public void clear() {
        if (canvas != null) {
            GraphicsContext gc = canvas.getGraphicsContext2D();
            gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
