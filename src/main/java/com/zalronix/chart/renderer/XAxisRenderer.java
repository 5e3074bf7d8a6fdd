package com.zalronix.chart.renderer;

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
 * Draws the time axis strip: the background, a vertical grid line and a date label every few bars,
 * and a top border line. How labels are worded depends on the value given to setTimeframe.
 */
public class XAxisRenderer {
    private String currentTimeframe = "M15";
    private Color BACKGROUND_COLOR = Color.rgb(30, 30, 30);
    private Color TEXT_COLOR = Color.rgb(180, 180, 180);
    private final Color GRID_COLOR = Color.rgb(50, 50, 50);
    private final Color GRID_LINE_COLOR = Color.rgb(45, 45, 45);
    private final Font LABEL_FONT = Font.font("Consolas", 10);

    // Constructeurs
    public XAxisRenderer(GraphicsContext gc, int width, int height, int totalBars, int visibleBars) {
    }

    public XAxisRenderer() {
    }

    // Méthodes de configuration des couleurs
    public void setTextColor(Color color) {
        if (color != null) {
            this.TEXT_COLOR = color;
        }
    }

    public void setBackgroundColor(Color color) {
        if (color != null) {
            this.BACKGROUND_COLOR = color;
        }
    }

    // Formateurs selon timeframe
    private final DateTimeFormatter FORMAT_M1_M5 = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_M15_M30_H1 = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_H4 = DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_D1 = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private final DateTimeFormatter FORMAT_MN = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH);

    /**
     * Set the current timeframe for proper time formatting
     */
    public void setTimeframe(String timeframe) {
        // A null timeframe is accepted here, but the switch statements in the formatting methods
        // then throw NullPointerException on the first label.
        this.currentTimeframe = timeframe;
    }

    public void render(GraphicsContext gc, List<OhlcData> data,
            int startIndex, int nbBars, int totalBars,
            double chartWidth, double priceMax, double priceRange,
            double barWidth, Color textColor, Color backgroundColor) {

        // Null or empty data returns before anything is drawn, so the previous canvas content
        // stays on screen.
        if (gc == null || data == null || data.isEmpty())
            return;

        double width = gc.getCanvas().getWidth();
        double height = gc.getCanvas().getHeight();

        // Clearing first keeps a translucent background from blending over the previous frame.
        gc.clearRect(0, 0, width, height);
        gc.setFill(backgroundColor != null ? backgroundColor : BACKGROUND_COLOR);
        gc.fillRect(0, 0, width, height);

        // Position de la première barre
        double actualBarWidth = chartWidth * .98 / Math.max(1, totalBars);
        // Bars are right-aligned in the plot (chartWidth, left of the price axis and the chart
        // shift) in slots as the candle renderer lays them out. With chartWidth 800, totalBars 98
        // (8 px per bar) and 60 candles, the first bar starts at x = 320. When there are more
        // candles than fit, startX is clamped to 0.
        double startX = Math.max(0, chartWidth - (data.size() * actualBarWidth));

        // Calculate optimal label interval based on zoom level
        // Labels stay at least 80 px apart, as wide as a label with its date.
        int labelInterval = Math.max(calculateLabelStep(actualBarWidth),
                (int) Math.ceil(80 / Math.max(actualBarWidth, 0.01)));

        // Dessiner les labels
        gc.setFont(LABEL_FONT);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.TOP);

        LocalDateTime previousTime = null;
        int labelCount = 0;

        // Labels go on indices 0, labelInterval, 2*labelInterval, and so on. A skipped candle
        // advances neither labelCount nor previousTime, so the next drawn label still gets the
        // full "first" format.
        for (int i = 0; i < data.size(); i += labelInterval) {
            OhlcData candle = data.get(i);
            if (candle == null || candle.getTime() == null) {
                continue;
            }

            LocalDateTime currentTime = candle.getTime();
            String label = formatTimeForTimeframe(currentTime, previousTime, labelCount == 0);

            // Bar i spans startX + i*w to startX + (i+1)*w, so this puts the label at the slot's
            // centre.
            double labelX = startX + i * actualBarWidth + actualBarWidth / 2;

            // Ligne verticale de grille
            gc.setStroke(GRID_LINE_COLOR);
            gc.setLineWidth(1);
            gc.strokeLine(labelX, 0, labelX, height);

            // Texte du label
            gc.setFill(textColor != null ? textColor : TEXT_COLOR);
            // With the TOP baseline, the text hangs 10 px below the panel's top edge.
            gc.fillText(label, labelX, 10);

            labelCount++;
            previousTime = currentTime;
        }

        // Ligne horizontale en haut du panel
        gc.setStroke(GRID_COLOR);
        gc.setLineWidth(1);
        gc.strokeLine(0, 0, width, 0);
    }

    /**
     * Format time label based on timeframe and context
     */
    private String formatTimeForTimeframe(LocalDateTime currentTime, LocalDateTime previousTime, boolean isFirst) {
        // Always show full date for first label
        if (isFirst) {
            // The first label always carries a date, even on intraday timeframes.
            return getFullFormat().format(currentTime);
        }

        // Check if we crossed a day boundary
        boolean newDay = false;
        if (previousTime != null) {
            // The year is compared too, so the same day-of-year in two different years counts as a
            // new day.
            newDay = previousTime.getDayOfYear() != currentTime.getDayOfYear() ||
                    previousTime.getYear() != currentTime.getYear();
        }

        switch (currentTimeframe) {
            case "M1", "M5":
                // Intraday: show date + time when day changes, otherwise time only
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);

            case "M15", "M30", "H1":
                // Intraday: show date + time when day changes, otherwise time only
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);

            case "H4":
                // 4H: always show date
                return FORMAT_H4.format(currentTime);

            case "D1", "W1":
                // Daily/Weekly: always full date
                return FORMAT_D1.format(currentTime);

            case "MN":
                // Monthly: month and year
                return FORMAT_MN.format(currentTime);

            // Unknown timeframe codes are formatted like intraday ones.
            default:
                return newDay ? FORMAT_M15_M30_H1.format(currentTime) : FORMAT_M1_M5.format(currentTime);
        }
    }

    /**
     * Get the full format for first label
     */
    private DateTimeFormatter getFullFormat() {
        switch (currentTimeframe) {
            case "M1", "M5", "M15", "M30", "H1":
                return FORMAT_M15_M30_H1;
            case "H4":
                return FORMAT_H4;
            case "D1", "W1":
                return FORMAT_D1;
            case "MN":
                return FORMAT_MN;
            default:
                return FORMAT_M15_M30_H1;
        }
    }

    /**
     * Narrower bars get wider label steps. At 4 px per bar a label every 15 bars is 60 px apart;
     * at 2 px, every 30 bars is also 60 px apart.
     */
    private int calculateLabelStep(double barWidth) {
        if (barWidth < 3)
            return 30;
        if (barWidth < 5)
            return 15;
        if (barWidth < 10)
            return 8;
        if (barWidth < 20)
            return 4;
        return 2;
    }
}
