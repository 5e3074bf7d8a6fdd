/*
 * Draws volume bars on a JavaFX canvas, one bar per data point, scaled so the largest volume in
 * the list fills the pane height, and coloured bull, bear or neutral by comparing close with open.
 * render takes the context, slot count and colours on each call and keeps the context and any
 * non-null colours in fields. draw then reuses that stored context and those colours, and divides
 * the given width evenly among the points. Both skip null points and return without drawing when
 * hidden, when the canvas has no size, when the list is empty or when no volume is above zero.
 */
package com.zalronix.chart.renderer;

import com.zalronix.chart.data.OhlcData;

import java.text.DecimalFormat;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

public class VolumeRenderer {

    private GraphicsContext gc;
    private double leftPadding;
    private double bottomPaddingForXAxisArea;

    private Color volumeBullColor = Color.rgb(0, 100, 0, 0.6);
    private Color volumeBearColor = Color.rgb(139, 0, 0, 0.6);
    private Color neutralVolumeColor = Color.rgb(128, 128, 128, 0.6);

    private boolean isVisible = true;

    /**
     * A null context is rejected at once; leftPadding becomes the leftmost x that render will
     * place the first bar at.
     */
    public VolumeRenderer(GraphicsContext gc, double leftPadding, double topPadding, double bottomPaddingForXAxisArea) {
        if (gc == null) {
            throw new IllegalArgumentException("GraphicsContext cannot be null for VolumeRenderer.");
        }
        this.gc = gc;
        this.leftPadding = leftPadding;
        this.bottomPaddingForXAxisArea = bottomPaddingForXAxisArea;
    }

    public void setVolumeBullColor(Color color) { if (color != null) this.volumeBullColor = color; }
    public void setVolumeBearColor(Color color) { if (color != null) this.volumeBearColor = color; }
    public void setVolumeColor(Color neutralColor) { if (neutralColor != null) this.neutralVolumeColor = neutralColor; }
    public void setBullColor(Color color) { setVolumeBullColor(color); }
    public void setBearColor(Color color) { setVolumeBearColor(color); }
    /**
     * This writes the same neutral colour as setVolumeColor, so whichever of the two is called
     * last wins.
     */
    public void setBorderColor(Color borderColor) { if (borderColor != null) this.neutralVolumeColor = borderColor; }
    public void setIsVisible(boolean visible) { this.isVisible = visible; }
    public boolean getIsVisible() { return this.isVisible; }

    public void render(GraphicsContext gcFromPanel, List<OhlcData> dataForVolume,
                       int visibleStartIndex, int visibleEndIndex,
                       double chartWidth, double volumePaneStartY, double volumePaneHeight,
                       int visibleBarCount, Color bullColorParam, Color bearColorParam, Color neutralColorParam,
                       DecimalFormat priceFormatForVolumePane) {

        if (!isVisible || !hasSize(gcFromPanel) || dataForVolume == null || dataForVolume.isEmpty() ||
            volumePaneHeight <= 0 || chartWidth <= 0 ) {
            return;
        }

        // Keeping this context means later draw calls paint on the same canvas that render last
        // used.
        this.gc = gcFromPanel;

        // Colors passed in replace the stored ones
        this.volumeBullColor = (bullColorParam != null) ? bullColorParam : this.volumeBullColor;
        this.volumeBearColor = (bearColorParam != null) ? bearColorParam : this.volumeBearColor;
        this.neutralVolumeColor = (neutralColorParam != null) ? neutralColorParam : this.neutralVolumeColor;

        // The maximum is taken over the whole passed list; if it stays at zero the method returns,
        // which also avoids dividing by zero when bar heights are computed.
        double maxVolumeInData = 0;
        for (OhlcData point : dataForVolume) {
            if (point != null) maxVolumeInData = Math.max(maxVolumeInData, point.getVolume());
        }

        if (maxVolumeInData <= 0) {
            return;
        }

        // A count of zero or less is treated as one slot. For chartWidth 600 and 100 bars, each
        // slot is 6px and the bar is 3.6px (60%, never under 2px), inset 1.2px on each side.
        double slotWidth = chartWidth / Math.max(1, visibleBarCount);
        double barRenderWidth = Math.max(2, slotWidth * 0.6);

        // Right-align the bars, leaving a 5px buffer, but never start left of the padding
        double dataPlottingAreaTotalWidth = dataForVolume.size() * slotWidth;
        // For 50 points in 6px slots the data spans 300px, so the offset is 600 - 300 - 5 = 295
        // and the last bar ends 5px short of the right edge; when the data is wider than the pane
        // the offset goes negative and the max keeps the first bar at leftPadding.
        double xOffsetToEndWithBuffer = chartWidth - dataPlottingAreaTotalWidth - 5;
        double xStartOfFirstDataSlotInDataPane = Math.max(this.leftPadding, this.leftPadding + xOffsetToEndWithBuffer);


        for (int i = 0; i < dataForVolume.size(); i++) {
            OhlcData candle = dataForVolume.get(i);
            if (candle == null) continue;

            double currentSlotStartX = xStartOfFirstDataSlotInDataPane + (i * slotWidth);
            double barXPosition = currentSlotStartX + (slotWidth - barRenderWidth) / 2.0;

            // Bars grow up from the pane bottom: volume 50 against a maximum of 200 in an 80px
            // pane gives height 20 at y = start + 60.
            double barHeight = (candle.getVolume() / maxVolumeInData) * volumePaneHeight;
            double barYPosition = volumePaneStartY + volumePaneHeight - barHeight;

            // An open equal to the close leaves the neutral colour.
            Color barFillColor = neutralVolumeColor;
            if (candle.getClose() > candle.getOpen()) {
                barFillColor = volumeBullColor;
            } else if (candle.getClose() < candle.getOpen()) {
                barFillColor = volumeBearColor;
            }

            gc.setFill(barFillColor);
            gc.fillRect(barXPosition, barYPosition, barRenderWidth, barHeight);
        }
    }

    // Draws the given segment across the full pane width using the stored graphics context
    public void draw(List<OhlcData> dataSegmentForVolume, double volumePaneStartXParameter,
                     double volumePaneWidthParameter, double volumePaneStartY, double volumePaneHeight,
                     double leftPanelWidthForOffset) {
        if (!isVisible || !hasSize(gc) || dataSegmentForVolume == null || dataSegmentForVolume.isEmpty() ||
            volumePaneWidthParameter <= 0 || volumePaneHeight <= 0) {
            return;
        }
        double maxVolumeInSegment = 0;
        for (OhlcData candle : dataSegmentForVolume) {
            if (candle != null) maxVolumeInSegment = Math.max(maxVolumeInSegment, candle.getVolume());
        }
        if (maxVolumeInSegment <= 0) return;

        // Because the slot width is the pane width divided by the point count, the offset below is
        // always -5, so the first slot always starts at volumePaneStartXParameter; for example
        // 400px and 80 points give 5px slots with 3px bars.
        double segmentSlotWidth = volumePaneWidthParameter / dataSegmentForVolume.size();
        double barRenderWidthInSegment = Math.max(2, segmentSlotWidth * 0.6);

        double dataPlottingAreaTotalWidth = dataSegmentForVolume.size() * segmentSlotWidth;
        double xOffsetToEndWithBuffer = volumePaneWidthParameter - dataPlottingAreaTotalWidth - 5;

        double xStartOfFirstDataSlotInDataPane = Math.max(volumePaneStartXParameter, volumePaneStartXParameter + xOffsetToEndWithBuffer);


        for (int i = 0; i < dataSegmentForVolume.size(); i++) {
            OhlcData candle = dataSegmentForVolume.get(i);
            if (candle == null) continue;

            double slotStartX = xStartOfFirstDataSlotInDataPane + (i * segmentSlotWidth);
            double barXPosition = slotStartX + (segmentSlotWidth - barRenderWidthInSegment) / 2.0;

            double barHeight = (candle.getVolume() / maxVolumeInSegment) * volumePaneHeight;
            double barYPosition = volumePaneStartY + volumePaneHeight - barHeight;

            Color barFillColor = neutralVolumeColor;
            if (candle.getClose() > candle.getOpen()) barFillColor = volumeBullColor;
            else if (candle.getClose() < candle.getOpen()) barFillColor = volumeBearColor;

            gc.setFill(barFillColor);
            gc.fillRect(barXPosition, barYPosition, barRenderWidthInSegment, barHeight);
        }
    }

    /**
     * A context counts as usable only when it is attached to a canvas whose width and height are
     * both above zero.
     */
    private boolean hasSize(GraphicsContext context) {
        if (context == null || context.getCanvas() == null) return false;
        return context.getCanvas().getWidth() > 0 && context.getCanvas().getHeight() > 0;
    }
}
