package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.paint.Color;


/**
 * A channel of three lines derived from the two anchors. The subclass's drawShape records the
 * lines it drew for hit testing.
 */
public abstract class ChannelTool extends EditableTwoPointDrawingTool {

    // The three lines in pixels {x1, y1, x2, y2} x 3 for hit testing.
    protected double[] channelLines;

    // ========== CONSTRUCTOR ==========
    protected ChannelTool(ChartAreaController controller, DrawingToolType toolType, Color color) {
        super(controller, toolType, color);
    }

    // ========== MOUSE EVENTS ==========
    @Override
    protected boolean hitShape(double px, double py, double x1, double y1, double x2, double y2) {
        if (channelLines == null) {
            return distToSegment(px, py, x1, y1, x2, y2) <= HIT_TOLERANCE;
        }
        for (int i = 0; i < channelLines.length; i += 4) {
            if (distToSegment(px, py, channelLines[i], channelLines[i + 1], channelLines[i + 2], channelLines[i + 3]) <= HIT_TOLERANCE) {
                return true;
            }
        }
        return false;
    }
}
