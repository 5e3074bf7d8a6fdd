package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.util.List;

import com.zalronix.chart.data.OhlcData;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;


/**
 * An equidistant channel: the line through the two anchors and a parallel line at the price
 * distance that takes in the candles between them, with a dashed middle line.
 */
public class EquidistantChannelTool extends ChannelTool implements EditableDrawingTool {

    /** The parallel line's price distance from the anchors' line; set when drawing completes. */
    private double channelOffsetPrice = Double.NaN;

    // ========== CONSTRUCTOR ==========
    public EquidistantChannelTool(ChartAreaController controller) {
        super(controller, DrawingToolType.EQUIDISTANT_CHANNEL, Color.DARKBLUE);
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        // While drawing, the offset follows the anchors; once complete it is fixed, so dragging the
        // channel keeps its width.
        double offset = Double.isNaN(channelOffsetPrice) ? computeOffset() : channelOffsetPrice;
        if (drawingCompleted && Double.isNaN(channelOffsetPrice)) {
            channelOffsetPrice = offset;
        }
        double x1Up = x1, x2Up = x2;
        double y1Up = chartController.getYForPrice(startPrice + offset);
        double y2Up = chartController.getYForPrice(endPrice + offset);
        double y1Mid = chartController.getYForPrice(startPrice + offset / 2);
        double y2Mid = chartController.getYForPrice(endPrice + offset / 2);
        gc.strokeLine(x1, y1, x2, y2);
        gc.strokeLine(x1Up, y1Up, x2Up, y2Up);
        gc.save();
        gc.setLineDashes(4);
        gc.strokeLine(x1, y1Mid, x2, y2Mid);
        gc.restore();
        channelLines = new double[] { x1, y1, x2, y2, x1Up, y1Up, x2Up, y2Up, x1, y1Mid, x2, y2Mid };
    }

    private double computeOffset() {
        List<OhlcData> between = RegressionChannelTool.candlesBetween(chartController.getCandlesAsOhlc(), startDateTime, endDateTime);
        double[] times = new double[between.size()];
        double[] highs = new double[between.size()];
        double[] lows = new double[between.size()];
        for (int i = 0; i < times.length; i++) {
            OhlcData candle = between.get(i);
            times[i] = chartController.getXForDateTime(candle.getTime());
            highs[i] = candle.getHigh();
            lows[i] = candle.getLow();
        }
        return channelOffset(chartController.getXForDateTime(startDateTime), startPrice,
                chartController.getXForDateTime(endDateTime), endPrice, times, highs, lows);
    }

    /**
     * The signed price distance of the parallel line from the line through (x1, p1) and (x2, p2):
     * the larger of the highest high above the line and the lowest low below it, at each
     * candle's X. Zero when there are no candles.
     */
    static double channelOffset(double x1, double p1, double x2, double p2, double[] xs, double[] highs, double[] lows) {
        double above = 0;
        double below = 0;
        for (int i = 0; i < xs.length; i++) {
            double linePrice = x2 == x1 ? p1 : p1 + (p2 - p1) * (xs[i] - x1) / (x2 - x1);
            above = Math.max(above, highs[i] - linePrice);
            below = Math.min(below, lows[i] - linePrice);
        }
        return above >= -below ? above : below;
    }
}
