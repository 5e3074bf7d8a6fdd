/*
 * Draws a time axis strip across the whole canvas of the context it is given. Each call clears and
 * fills the canvas, spreads totalBars evenly across its width and right-aligns the supplied bars
 * in that row. Every freq-th bar gets a full-height vertical line and a centred label. The label's
 * format depends on the timeframe string set with setTimeframe and on whether the calendar day
 * changed since the previously labelled bar. Colours passed to drawTimeAxis override the stored
 * text and background colours for that call only.
 */
package com.zalronix.chart.render;

import com.zalronix.chart.data.OhlcData;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Grid Renderer - Draw time axis labels with DATE + TIME formats
 */
public class GridRenderer {
    
    /**
     * Matched exactly, case-sensitive, by the switches in formatLabel and pickFormatter; any
     * string they do not list takes the default branch, which formats like the intraday
     * timeframes.
     */
    private String currentTimeframe = "M15";
    private Color backgroundColor = Color.rgb(30, 30, 30);
    private Color textColor = Color.rgb(180, 180, 180);
    
    // Colors and Fonts
    private final Color axisColor = Color.rgb(50, 50, 50);
    private final Color tickColor = Color.rgb(45, 45, 45);
    private final Font font = Font.font("Consolas", 10);
    
    public GridRenderer(GraphicsContext gc, int width, int height, int volumeMax, int rsiMax) {
    }

    public GridRenderer() {
    }

    /**
     * A null argument is ignored and the previous colour is kept; setBackgroundColor below follows
     * the same rule.
     */
    public void setTextColor(Color textColor) {
        if (textColor != null) {
            this.textColor = textColor;
        }
    }

    public void setBackgroundColor(Color bg) {
        if (bg != null) {
            this.backgroundColor = bg;
        }
    }
    
    // ✅ Formatters - DATE + TIME
    private final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH);
    private final DateTimeFormatter dayMonthYearFormatter = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

    public void setTimeframe(String timeframe) { this.currentTimeframe = timeframe; }

    public void drawTimeAxis(GraphicsContext gc,
                             List<OhlcData> data,
                             int startIndex, int endIndex,
                             int totalBars,
                             double chartAreaX, double chartAreaY,
                             double chartAreaWidth, double chartAreaHeight,
                             Color timeAxisTextColor, Color timeAxisBgColor) {
        // Returns before clearing, so on null or empty data whatever was drawn earlier stays on
        // the canvas.
        if (gc == null || data == null || data.isEmpty()) return;

        // The whole canvas of the context is the time axis area
        double canvasWidth = gc.getCanvas().getWidth();
        double canvasHeight = gc.getCanvas().getHeight();

        gc.clearRect(0, 0, canvasWidth, canvasHeight);
        gc.setFill(timeAxisBgColor != null ? timeAxisBgColor : backgroundColor);
        gc.fillRect(0, 0, canvasWidth, canvasHeight);
        
        // Width of one bar slot, for example an 800 px canvas with totalBars 100 gives 8 px;
        // Math.max keeps a zero or negative totalBars from dividing by zero.
        double barSpace = canvasWidth / Math.max(1, totalBars);
        // Right-aligns the data: 60 bars at 8 px start at 800 - 480 = 320. If data holds more bars
        // than totalBars the start clamps to 0 and the later bars fall past the right edge.
        double startX = Math.max(0, canvasWidth - data.size() * barSpace);

        // Calculate tick frequency
        int freq = tickStep(barSpace);

        gc.setFont(font);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);

        // Holds the time of the last labelled bar, not the previous bar, so the day-change test
        // compares labels that are freq bars apart.
        LocalDateTime prev = null;
        int tickCount = 0;

        // Draw time labels
        for (int i = 0; i < data.size(); i += freq) {
            OhlcData bar = data.get(i);
            // Skipped bars do not advance tickCount or prev, so when the first sampled bars have
            // no time the first label lands on a later bar.
            if (bar == null || bar.getTime() == null) continue;

            LocalDateTime current = bar.getTime();
            String label = formatLabel(current, prev, tickCount == 0);

            // Centre of bar i's slot: with startX 320, i 3 and barSpace 8, x = 320 + 24 + 4 = 348.
            double x = startX + i * barSpace + (barSpace / 2);

            // Draw vertical grid line
            gc.setStroke(tickColor);
            gc.setLineWidth(1);
            // The line runs the full canvas height; the label is drawn over it starting at y 10,
            // because the baseline is TOP.
            gc.strokeLine(x, 0, x, canvasHeight);

            // Draw label
            gc.setFill(timeAxisTextColor != null ? timeAxisTextColor : textColor);
            gc.fillText(label, x, 10);

            tickCount++;
            prev = current;
        }
        
        // Draw top border line
        gc.setStroke(axisColor);
        gc.setLineWidth(1);
        // Drawn after the loop so the border sits on top of the vertical lines.
        gc.strokeLine(0, 0, canvasWidth, 0);
    }

    // ✅ Format label - COMBINED DATE + TIME
    private String formatLabel(LocalDateTime current, LocalDateTime prev, boolean isFirst) {
        // The first label uses the fuller format from pickFormatter, giving the date that later
        // time-only labels lack.
        if (isFirst) {
            return pickFormatter().format(current);
        }

        // Check if date changed (day)
        boolean dateChanged = prev != null &&
                (prev.getDayOfYear() != current.getDayOfYear() || 
                 prev.getYear() != current.getYear());

        // dateChanged compares both day-of-year and year, so M15 labels at 31 Dec 23:45 and 1 Jan
        // 00:15 give "01 Jan 00:15", while the next label on the same day gives just "00:30".
        switch (currentTimeframe) {
            case "M1":
                return dateChanged ? 
                    dateTimeFormatter.format(current) :  // DATE + TIME
                    timeFormatter.format(current);       // TIME only

            case "M5":
                return dateChanged ? 
                    dateTimeFormatter.format(current) :  // DATE + TIME
                    timeFormatter.format(current);       // TIME only

            case "M15":
            case "M30":
                return dateChanged ? 
                    dateTimeFormatter.format(current) :  // DATE + TIME
                    timeFormatter.format(current);       // TIME only

            case "H1":
                return dateChanged ? 
                    dateTimeFormatter.format(current) :  // DATE + TIME
                    timeFormatter.format(current);       // TIME only

            // From H4 upward dateChanged is not used, and each label carries its own date.
            case "H4":
                return dateFormatter.format(current);    // DATE only

            case "D1":
                return dayMonthYearFormatter.format(current);  // FULL DATE

            case "W1":
                return dayMonthYearFormatter.format(current);  // FULL DATE

            case "MN":
                return monthFormatter.format(current);   // MONTH YEAR

            default:
                return dateChanged ? 
                    dateTimeFormatter.format(current) :  // DATE + TIME
                    timeFormatter.format(current);       // TIME only
        }
    }

    // ✅ Pick formatter for first label
    private DateTimeFormatter pickFormatter() {
        switch (currentTimeframe) {
            case "M1":
            case "M5":
            case "M15":
            case "M30":
            case "H1":
                return dateTimeFormatter;  // DATE + TIME
            case "H4":
                return dateFormatter;      // DATE only
            case "D1":
            case "W1":
                return dayMonthYearFormatter;  // FULL DATE
            case "MN":
                return monthFormatter;     // MONTH YEAR
            default:
                return dateTimeFormatter;
        }
    }

    /**
     * Wider bars get labels more often: at 8 px per bar every 8th bar is labelled, about 64 px
     * apart; at 2.5 px every 30th, about 75 px apart.
     */
    private int tickStep(double barSpace) {
        if (barSpace < 3) return 30;
        if (barSpace < 5) return 15;
        if (barSpace < 10) return 8;
        if (barSpace < 20) return 4;
        return 2;
    }
}
