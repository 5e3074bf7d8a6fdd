/*
 * Draws a trend line with a dotted horizontal reference from its start, and an info box at its end
 * showing the angle and, if enabled, the line's length and price change. The info box is shown
 * only when at least one of these is switched on. The three show flags, the stroke style and the
 * box colour are set through setters, and each setter asks the chart controller to redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;


/**
 * A trend line that shows its angle to the horizontal, and optionally its length and the price
 * change between its ends.
 */
public class AngleLineTool extends LabelledLineTool {

    private LineStyle lineStyle = LineStyle.SOLID;

    private boolean showAngle = true;
    private boolean showLength = false;
    private boolean showPriceChange = false;
    private Color backgroundColor = Color.rgb(255, 255, 255, 0.8);

    /** Stroke patterns of the angle line. */
    public enum LineStyle {
        SOLID,
        DASHED,
        DOTTED
    }

    // ========== CONSTRUCTOR ==========
    public AngleLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ANGLE_LINE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected com.zalronix.chart.drawing.LineStyle strokeLineStyle() {
        // Maps this class's own LineStyle onto the package-level enum by constant name, so valueOf
        // throws IllegalArgumentException if that enum lacks a constant with the same name.
        return com.zalronix.chart.drawing.LineStyle.valueOf(lineStyle.name());
    }

    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.strokeLine(x1, y1, x2, y2);

        // Dotted horizontal reference from the start, as long as the line.
        double length = Math.hypot(x2 - x1, y2 - y1);
        // The save/restore pair keeps the dash pattern from carrying over into later strokes on
        // this context.
        gc.save();
        gc.setLineDashes(2);
        // The reference runs to the side where the end point lies and is as long as the line
        // itself. For start (0,0) and end (-30,-40), the length is 50 and the reference ends at
        // (-50,0).
        gc.strokeLine(x1, y1, x1 + (x2 >= x1 ? length : -length), y1);
        gc.restore();

        StringBuilder info = new StringBuilder();
        if (showAngle) {
            info.append(String.format("%.1f°", angleDegrees(x1, y1, x2, y2)));
        }
        if (showLength) {
            if (info.length() > 0) info.append("  ");
            info.append(String.format("%.0f px", length));
        }
        if (showPriceChange) {
            if (info.length() > 0) info.append("  ");
            double change = endPrice - startPrice;
            // A zero start price gives 0% so there is no division by zero. For start 1.2000 and
            // end 1.2060, this shows "+0.00600 (+0.50%)".
            double percent = startPrice != 0 ? change / startPrice * 100 : 0;
            info.append(String.format("%+.5f (%+.2f%%)", change, percent));
        }
        if (info.length() > 0) {
            // The box's bottom-left corner sits 6 px right of and 6 px above the line's end point.
            drawInfoBox(gc, info.toString(), x2 + 6, y2 - 6);
        }
    }

    /**
     * Angle of the line from (x1, y1) to (x2, y2) in degrees, counterclockwise from the
     * horizontal and in [0, 360). Screen Y grows downward, so it is negated: a line rising to the
     * right at equal steps is 45°.
     */
    static double angleDegrees(double x1, double y1, double x2, double y2) {
        double degrees = Math.toDegrees(Math.atan2(-(y2 - y1), x2 - x1));
        // atan2 returns values in (-180, 180], so negative results are shifted up by 360. For
        // example, a line from (0,0) to (10,10) on screen gives -45, which becomes 315.
        return degrees < 0 ? degrees + 360 : degrees;
    }

    private void drawInfoBox(GraphicsContext gc, String text, double x, double y) {
        // Clears any dash pattern left by the stroke style, so the box is drawn without dashes.
        gc.setLineDashes(new double[0]);
        gc.setFont(Font.font(fontSize));
        // The width is estimated at 0.6 of the font size per character plus 8 px of padding, not
        // measured. With "45.0°" and font size 12, that is 5 × 7.2 + 8 = 44.
        double boxWidth = text.length() * fontSize * 0.6 + 8;
        double boxHeight = fontSize + 6;
        gc.setFill(backgroundColor);
        gc.fillRect(x, y - boxHeight, boxWidth, boxHeight);
        gc.setFill(textColor);
        gc.fillText(text, x + 4, y - 4);
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        // showAndWait blocks until the properties dialog is closed.
        showPropertiesIfCompleted(() -> new AngleLinePropertiesDialog(this, chartController).showAndWait());
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    /**
     * Each setter stores the new value and then calls requestRedraw so the chart shows the change.
     */
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }

    public boolean isShowAngle() {
        return showAngle;
    }

    public void setShowAngle(boolean showAngle) {
        this.showAngle = showAngle;
        chartController.requestRedraw();
    }

    public boolean isShowLength() {
        return showLength;
    }

    public void setShowLength(boolean showLength) {
        this.showLength = showLength;
        chartController.requestRedraw();
    }

    public boolean isShowPriceChange() {
        return showPriceChange;
    }

    public void setShowPriceChange(boolean showPriceChange) {
        this.showPriceChange = showPriceChange;
        chartController.requestRedraw();
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        chartController.requestRedraw();
    }
}
