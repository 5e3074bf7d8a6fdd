package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;
import java.util.List;

import com.zalronix.chart.data.OhlcData;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;


/**
 * A channel around the least-squares line through the closes of the candles between the anchors'
 * times, with outer lines at a price distance the subclass chooses.
 */
public abstract class FittedChannelTool extends ChannelTool {

    // The closes and fit behind the last drawn channel.
    protected double[] lastCloses;
    protected double[] lastFit;

    // ========== CONSTRUCTOR ==========
    protected FittedChannelTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    // ========== RENDERING ==========
    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        double[] line = fitLine();
        if (line == null) {
            // Too few candles between the anchors for a fit: the anchors' line stands in.
            gc.strokeLine(x1, y1, x2, y2);
            return;
        }
        double offset = bandOffsetPrice();
        double ax = line[0];
        double bx = line[2];
        double ay = chartController.getYForPrice(line[1]);
        double by = chartController.getYForPrice(line[3]);
        double ayUp = chartController.getYForPrice(line[1] + offset);
        double byUp = chartController.getYForPrice(line[3] + offset);
        double ayDown = chartController.getYForPrice(line[1] - offset);
        double byDown = chartController.getYForPrice(line[3] - offset);
        drawBands(gc, ax, bx, ayUp, byUp, ayDown, byDown);

        gc.strokeLine(ax, ay, bx, by);
        gc.strokeLine(ax, ayUp, bx, byUp);
        gc.strokeLine(ax, ayDown, bx, byDown);
        channelLines = new double[] { ax, ay, bx, by, ax, ayUp, bx, byUp, ax, ayDown, bx, byDown };
    }

    /** Price distance from the fitted line to the outer lines; called after a successful fitLine. */
    protected abstract double bandOffsetPrice();

    /**
     * Draws what goes under the three lines, between the outer lines at pixels (ax, ayUp)-(bx,
     * byUp) and (ax, ayDown)-(bx, byDown); nothing here.
     */
    protected void drawBands(GraphicsContext gc, double ax, double bx, double ayUp, double byUp, double ayDown, double byDown) {
    }

    /**
     * The regression fit over the closes of the candles between the anchors' times:
     * {firstX, firstPrice, lastX, lastPrice, closes...} as pixel X and price of the fitted line's
     * ends. Null when fewer than two candles lie between the anchors.
     */
    protected double[] fitLine() {
        List<OhlcData> between = RegressionChannelTool.candlesBetween(chartController.getCandlesAsOhlc(), startDateTime, endDateTime);
        if (between.size() < 2) return null;
        double[] closes = new double[between.size()];
        for (int i = 0; i < closes.length; i++) {
            closes[i] = between.get(i).getClose();
        }
        double[] fit = RegressionChannelTool.linearRegression(closes);
        lastCloses = closes;
        lastFit = fit;
        return new double[] {
            chartController.getXForDateTime(between.get(0).getTime()), fit[0],
            chartController.getXForDateTime(between.get(between.size() - 1).getTime()), fit[0] + fit[1] * (closes.length - 1)
        };
    }
}
