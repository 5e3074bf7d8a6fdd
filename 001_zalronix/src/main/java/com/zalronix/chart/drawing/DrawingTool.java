package com.zalronix.chart.drawing;

import java.time.LocalDateTime;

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
}
