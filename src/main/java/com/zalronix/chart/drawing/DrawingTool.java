package com.zalronix.chart.drawing;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

/**
 * A drawing on the chart: painted, hit tested, moved and driven by the mouse.
 */
public interface DrawingTool extends DrawingObject {

    void draw(GraphicsContext gc);

    void drawPreview(GraphicsContext gc);

    boolean hitTest(double x, double y);

    void move(double dx);

    void onMousePressed(MouseEvent event);

    void onMouseDragged(MouseEvent event);

    void onMouseReleased(MouseEvent event);

    void onDoubleClick(MouseEvent event);

    boolean isDrawingFinished();

    boolean isSelected();

    void setSelected(boolean selected);

    boolean isMarkedForDeletion();

    void markForDeletion();

    LocalDateTime getAnchorDateTime();

    void updatePositionFromTime(LocalDateTime dateTime, double yValue);

    /** The anchor points, each a time and a price, in the order they are placed (a template keeps them). */
    List<Map.Entry<LocalDateTime, Double>> getAnchorPoints();

    /** Places the drawing, finished, on anchor points as getAnchorPoints gives them. */
    void setAnchorPoints(List<Map.Entry<LocalDateTime, Double>> points);
}
