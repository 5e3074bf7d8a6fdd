/*
 * Draws a straight line between two pixel points and decorates it with arrowheads and a midpoint
 * label chosen by the fields below. drawShape strokes the line, clears the dashes, then adds each
 * enabled arrowhead through drawArrowHead, which gets its two back corners from the static
 * arrowHead geometry. A double click opens a properties dialog, and each setter stores its value
 * and asks the controller to repaint so the change shows at once.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;


/**
 * A line with an arrowhead at its end, its start or both, and an optional text label.
 */
public class ArrowedLineTool extends LabelledLineTool {

    /**
     * Dash style of the shaft only; strokeLineStyle hands it back to the inherited line drawing,
     * and drawShape clears the dashes before the arrowheads.
     */
    private LineStyle lineStyle = LineStyle.SOLID;

    private ArrowType arrowType = ArrowType.FILLED;
    /**
     * Pixel distance from the tip back to each wing corner, and below it the angle in degrees that
     * each wing is turned off the line.
     */
    private double arrowLength = 15.0;
    private double arrowAngle = 25.0;
    /**
     * By default only the end, at the second point, gets an arrowhead.
     */
    private boolean showAtStart = false;
    private boolean showAtEnd = true;

    private boolean showLabel = false;
    private String labelText = "";

    /** How the arrowhead is drawn: two open strokes, or a filled triangle. */
    public enum ArrowType {
        OPEN,
        FILLED
    }

    // ========== CONSTRUCTOR ==========
    public ArrowedLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.ARROWED_LINE, Color.rgb(41, 98, 255));
    }

    // ========== RENDERING ==========
    @Override
    protected LineStyle strokeLineStyle() {
        return lineStyle;
    }

    @Override
    protected void drawShape(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.strokeLine(x1, y1, x2, y2);
        // Clears the dashes after the shaft, so a dashed line still gets solid arrowheads and
        // label.
        gc.setLineDashes(new double[0]);
        if (showAtEnd) {
            drawArrowHead(gc, x1, y1, x2, y2);
        }
        if (showAtStart) {
            // Swapping the points puts the tip on the start point, pointing away from the end.
            drawArrowHead(gc, x2, y2, x1, y1);
        }
        // The label is skipped when it is off, null or empty; otherwise it sits 4 px right of and
        // 4 px above the midpoint.
        if (showLabel && labelText != null && !labelText.isEmpty()) {
            gc.setFont(Font.font(fontSize));
            gc.setFill(textColor);
            gc.fillText(labelText, (x1 + x2) / 2 + 4, (y1 + y2) / 2 - 4);
        }
    }

    private void drawArrowHead(GraphicsContext gc, double fromX, double fromY, double tipX, double tipY) {
        double[] wings = arrowHead(fromX, fromY, tipX, tipY, arrowLength, arrowAngle);
        if (arrowType == ArrowType.FILLED) {
            // The filled head is painted in the current stroke paint, so it matches the line.
            gc.setFill(gc.getStroke());
            gc.fillPolygon(new double[] { tipX, wings[0], wings[2] }, new double[] { tipY, wings[1], wings[3] }, 3);
        } else {
            gc.strokeLine(tipX, tipY, wings[0], wings[1]);
            gc.strokeLine(tipX, tipY, wings[2], wings[3]);
        }
    }

    /**
     * The two back corners {x1, y1, x2, y2} of an arrowhead at (tipX, tipY) on a line coming from
     * (fromX, fromY): each lies length pixels back from the tip, angleDegrees off the line.
     */
    static double[] arrowHead(double fromX, double fromY, double tipX, double tipY, double length, double angleDegrees) {
        // Worked example: from (0, 0) to a tip at (100, 0) with length 15 and 25 degrees gives
        // direction 0 and corners near (86.4, 6.3) and (86.4, -6.3). When both points coincide,
        // atan2(0, 0) is 0, so the head points along +X.
        double direction = Math.atan2(tipY - fromY, tipX - fromX);
        double spread = Math.toRadians(angleDegrees);
        return new double[] {
            tipX - length * Math.cos(direction - spread), tipY - length * Math.sin(direction - spread),
            tipX - length * Math.cos(direction + spread), tipY - length * Math.sin(direction + spread)
        };
    }

    // ========== MOUSE EVENTS ==========
    @Override
    public void onDoubleClick(MouseEvent event) {
        showPropertiesIfCompleted(() -> new ArrowedLinePropertiesDialog(this, chartController).showAndWait());
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }

    public ArrowType getArrowType() {
        return arrowType;
    }

    public void setArrowType(ArrowType arrowType) {
        this.arrowType = arrowType;
        chartController.requestRedraw();
    }

    public double getArrowLength() {
        return arrowLength;
    }

    public void setArrowLength(double arrowLength) {
        this.arrowLength = arrowLength;
        chartController.requestRedraw();
    }

    public double getArrowAngle() {
        return arrowAngle;
    }

    public void setArrowAngle(double arrowAngle) {
        this.arrowAngle = arrowAngle;
        chartController.requestRedraw();
    }

    public boolean isShowAtStart() {
        return showAtStart;
    }

    public void setShowAtStart(boolean showAtStart) {
        this.showAtStart = showAtStart;
        chartController.requestRedraw();
    }

    public boolean isShowAtEnd() {
        return showAtEnd;
    }

    public void setShowAtEnd(boolean showAtEnd) {
        this.showAtEnd = showAtEnd;
        chartController.requestRedraw();
    }

    public boolean isShowLabel() {
        return showLabel;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        chartController.requestRedraw();
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        chartController.requestRedraw();
    }
}
