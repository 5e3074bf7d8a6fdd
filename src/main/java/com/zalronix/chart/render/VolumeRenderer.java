/*
 * Draws a volume histogram scaled to the largest volume in the supplied list, with each bar
 * bottom-aligned and coloured by close versus open: up, down or equal. The first drawVolume
 * overload takes the context and colours for each call and writes them into the fields. It sizes
 * bar slots from totalBars and right-aligns them with a 5 px margin. The second overload draws on
 * the stored context with the stored colours and divides the given width by the number of bars.
 * The visibility flag gates both overloads.
 */
package com.zalronix.chart.render;

import com.zalronix.chart.data.OhlcData;

import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * Volume Renderer - Draw volume histogram bars
 */
public class VolumeRenderer {

    /**
     * Replaced by each call to the first drawVolume overload; the second overload draws on
     * whichever context was stored last.
     */
    private GraphicsContext gc;
    /**
     * Left bound used only by the first overload.
     */
    private double startX;
    private double height;

    /**
     * All three default colours are 60 % opaque, so content drawn underneath stays visible.
     */
    private Color volumeBullColor = Color.rgb(0, 100, 0, 0.6);
    private Color volumeBearColor = Color.rgb(139, 0, 0, 0.6);
    private Color volumeColor = Color.rgb(128, 128, 128, 0.6);

    // Attributes
    private boolean isVisible = true;

    /**
     * Constructor; the startY parameter is not used
     */
    public VolumeRenderer(GraphicsContext gc, double startX, double startY, double height) {
        // Only the context is checked; the other arguments are stored as given.
        if (gc == null) {
            throw new IllegalArgumentException("GraphicsContext cannot be null for VolumeRenderer.");
        }
        this.gc = gc;
        this.startX = startX;
        this.height = height;
    }

    /**
     * Color setters; null values are ignored
     */
    public void setVolumeBullColor(Color volumeBullColor) {
        if (volumeBullColor != null) {
            this.volumeBullColor = volumeBullColor;
        }
    }

    public void setVolumeBearColor(Color volumeBearColor) {
        if (volumeBearColor != null) {
            this.volumeBearColor = volumeBearColor;
        }
    }

    public void setVolumeColor(Color volumeColor) {
        if (volumeColor != null) {
            this.volumeColor = volumeColor;
        }
    }

    /**
     * Alias setters for the same colors
     */
    public void setBullColor(Color bullColor) {
        setVolumeBullColor(bullColor);
    }

    public void setBearColor(Color bearColor) {
        setVolumeBearColor(bearColor);
    }

    /**
     * Sets the fill for bars whose close equals their open; no outline is drawn with it.
     */
    public void setBorderColor(Color borderColor) {
        if (borderColor != null) {
            this.volumeColor = borderColor;
        }
    }

    /**
     * Setter for volume series visibility
     */
    public void setIsVisible(boolean visible) {
        // False makes both draw methods return without drawing.
        this.isVisible = visible;
    }

    /**
     * Getter for volume visibility
     */
    public boolean getIsVisible() {
        return isVisible;
    }

    /**
     * Draw volume bars using the given context and colors
     */
    public void drawVolume(GraphicsContext gc,
                           List<OhlcData> data,
                           int startIndex, int endIndex,
                           double totalBarSpace, double volumeTop, double volumeHeight,
                           int totalBars,
                           Color bullVolumeColor, Color bearVolumeColor, Color volumeBorderColor,
                           DecimalFormat priceFormat) {

        // Returns before the context and colours are stored, so a rejected call leaves the fields
        // unchanged.
        if (!isVisible || !isReady(gc) || data == null || data.isEmpty() || volumeHeight <= 0 || totalBarSpace <= 0) {
            return;
        }

        // The context and, below, every non-null colour argument overwrite the fields and persist:
        // later calls with null colours, and the other overload, reuse them.
        this.gc = gc;

        // Colors (fallback)
        volumeBullColor = bullVolumeColor != null ? bullVolumeColor : volumeBullColor;
        volumeBearColor = bearVolumeColor != null ? bearVolumeColor : volumeBearColor;
        volumeColor = volumeBorderColor != null ? volumeBorderColor : volumeColor;

        // Find max volume for scaling
        double maxVol = 0;
        // Scales against every bar in the list, not only the visible range; null entries are
        // skipped.
        for (OhlcData d : data) {
            if (d != null) {
                maxVol = Math.max(maxVol, d.getVolume());
            }
        }
        // If all volumes are zero or negative nothing is drawn; this also avoids dividing by zero
        // below.
        if (maxVol <= 0) return;

        // For example, totalBarSpace 800 and totalBars 100 give an 8 px slot and a bar max(2, 4.8)
        // = 4.8 px wide.
        double barSlot = totalBarSpace / Math.max(1, totalBars);
        double barW = Math.max(2, barSlot * 0.6);
        double contentWidth = data.size() * barSlot;
        // Right-aligns with a 5 px margin: 60 bars of 8 px start at startX + 800 - 480 - 5 =
        // startX + 315; more bars than fit clamp to startX.
        double startXRaw = startX + totalBarSpace - contentWidth - 5;
        double startXPos = Math.max(startX, startXRaw);

        for (int i = 0; i < data.size(); i++) {
            OhlcData d = data.get(i);
            if (d == null) continue;

            // Centres the bar in its slot: (8 - 4.8) / 2 = 1.6 px from the slot's left edge.
            double x = startXPos + i * barSlot + (barSlot - barW) / 2;
            // Example: volume 500, max 2000 and a height of 100 give a 25 px bar whose top is at
            // volumeTop + 75.
            double h = (d.getVolume() / maxVol) * volumeHeight;
            double y = volumeTop + volumeHeight - h;

            Color fill = volumeColor;
            // Bars with close equal to open keep the neutral volumeColor.
            if (d.getClose() > d.getOpen()) fill = volumeBullColor;
            else if (d.getClose() < d.getOpen()) fill = volumeBearColor;

            gc.setFill(fill);
            gc.fillRect(x, y, barW, h);
        }
    }

    /**
     * Draw volume bars on the stored context inside the given area
     */
    public void drawVolume(List<OhlcData> data,
                           double chartX, double chartWidth,
                           double chartY, double chartHeight,
                           double totalBarSpace) {

        if (!isVisible || !isReady(gc) || data == null || data.isEmpty() || chartWidth <= 0 || chartHeight <= 0) {
            return;
        }

        // Find max volume for scaling
        double maxVol = 0;
        for (OhlcData d : data) {
            if (d != null) {
                maxVol = Math.max(maxVol, d.getVolume());
            }
        }
        if (maxVol <= 0) return;

        // The slots fill chartWidth exactly, for example 600 px and 100 bars give 6 px slots and
        // 3.6 px bars.
        double barSlot = chartWidth / data.size();
        double barW = Math.max(2, barSlot * 0.6);
        // Because the content width equals chartWidth, the raw start is always chartX - 5, so the
        // clamp puts the first slot at chartX.
        double startXRaw = chartX + chartWidth - (data.size() * barSlot) - 5;
        double startXPos = Math.max(chartX, startXRaw);

        for (int i = 0; i < data.size(); i++) {
            OhlcData d = data.get(i);
            if (d == null) continue;

            double x = startXPos + i * barSlot + (barSlot - barW) / 2;
            double h = (d.getVolume() / maxVol) * chartHeight;
            double y = chartY + chartHeight - h;

            Color fill = volumeColor;
            if (d.getClose() > d.getOpen()) fill = volumeBullColor;
            else if (d.getClose() < d.getOpen()) fill = volumeBearColor;

            gc.setFill(fill);
            gc.fillRect(x, y, barW, h);
        }
    }

    /**
     * Requires a context whose canvas has a positive width and height.
     */
    private boolean isReady(GraphicsContext gc) {
        return gc != null && gc.getCanvas() != null
                && gc.getCanvas().getWidth() > 0
                && gc.getCanvas().getHeight() > 0;
    }
}
