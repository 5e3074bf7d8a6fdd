/*
 * Stores a two-point line in chart data space, as a date-time and a price for each end, and
 * converts the ends to canvas pixels through the controller on every draw and hit test, so the
 * line follows the chart's scale. While the drawing is unfinished, a primary press sets both
 * anchors to the pressed point, drags move the end anchor, and release finishes the line,
 * registers it with the controller and clears the controller's current tool. Once finished, a
 * press runs the hit test to choose a drag mode and saves a copy of the anchors, and later drags
 * edit the anchors from that copy until release resets the mode. Cursor changes are queued with
 * Platform.runLater, and each style setter requests a redraw.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class TrendLineTool extends AbstractDrawingTool implements EditableDrawingTool {
    // ========== FIELDS ==========
    private LocalDateTime startDateTime;
    /**
     * Equals startDateTime right after the first press, and it is moved by each drag until
     * release.
     */
    private LocalDateTime endDateTime;
    private double startPrice;
    private double endPrice;
    /**
     * True only between the first primary press and its release, while the line is still being
     * drawn.
     */
    private boolean isDrawing = false;
    private int clickCount = 0;
    
    private boolean filled = false;
    
    private Color color = Color.rgb(41, 98, 255);
    private double strokeWidth = 0.5;
    private LineStyle lineStyle = LineStyle.SOLID;

    private double opacity = 1.0;  // 1.0 = fully opaque, 0.0 = fully transparent

    private static final double HANDLE_SIZE = 5.0;
    private static final double HIT_TOLERANCE = 4.0;
    private static final double LINE_HIT_TOLERANCE = 6.0;

    private ContextMenu contextMenu;
    
    /**
     * Set by a press on a handle or on the line of a finished drawing, and cleared on release;
     * drag events only edit the anchors while it is true.
     */
    private boolean isDragging = false;
private DragMode dragMode = DragMode.NONE;
/**
 * Mouse position at the press that began a drag; the MOVE delta is always measured from here, not
 * from the previous drag event.
 */
private double dragStartX;
private double dragStartY;
/**
 * Copies of the anchors taken at that press; MOVE adds the whole delta to these copies, so
 * repeated drag events replace the shift instead of adding to it.
 */
private LocalDateTime originalStartDateTime;
private LocalDateTime originalEndDateTime;
private double originalStartPrice;
private double originalEndPrice;

/**
 * Which part of the line a press or hover hit; draw also uses it to mark the handle being dragged
 * as active.
 */
private enum DragMode {
    NONE,
    START,
    END,
    MOVE
}
    
private static final double Y_OFFSET = 35.0;

private long lastClickTime = 0;
    
    // ========== CONSTRUCTOR ==========
    public TrendLineTool(ChartAreaController controller) {
        super(controller, DrawingToolType.TREND_LINE);
        createContextMenu();
        
        // Explicitly set drawingCompleted to false at start
        this.drawingCompleted = false;
    }
    
    // ========== RENDERING ==========
    @Override
public void draw(GraphicsContext gc) {
    // Only draw if we're actively drawing OR if drawing is completed
    if (!isDrawing && !drawingCompleted) {
        return;
    }
    
    if (startDateTime == null) return;
  
    
    // save and restore keep this line's alpha, dashes and stroke settings from leaking into
    // whatever the canvas draws next.
    gc.save();
    
    // Apply opacity
    gc.setGlobalAlpha(opacity);
    
    gc.setLineWidth(strokeWidth);
    gc.setLineCap(StrokeLineCap.ROUND);
    gc.setLineJoin(StrokeLineJoin.ROUND);
    applyLineStyle(gc);
    
    if (isSelected()) {
        // A selected line is stroked in a brighter shade of its color.
        gc.setStroke(color.brighter());
    } else {
        gc.setStroke(color);
    }
    
    // Pixel positions are recomputed from the anchors on each frame, so panning or zooming moves
    // the line with the data.
    double startX = chartController.getXForDateTime(startDateTime);
    double startY = chartController.getYForPrice(startPrice);
    double endX = chartController.getXForDateTime(endDateTime);
    double endY = chartController.getYForPrice(endPrice);
    
    gc.strokeLine(startX, startY, endX, endY);
    
    // Handles appear only on a finished, selected line; the dash pattern is cleared first so their
    // outlines stay solid even for a dashed or dotted line.
    if (isSelected() && drawingCompleted) {
        gc.setLineDashes(new double[0]);
        gc.setGlobalAlpha(1.0); // Handles are always fully opaque
        drawHandles(gc, startX, startY, endX, endY);
    }
    
    gc.restore();
}
    
    @Override
    public void drawPreview(GraphicsContext gc) {
        draw(gc);
    }
    
    private void drawHandles(GraphicsContext gc, double x1, double y1, double x2, double y2) {
        gc.setLineWidth(1.5);
        
        // Start handle
        drawHandle(gc, x1, y1, dragMode == DragMode.START);
        
        // End handle
        drawHandle(gc, x2, y2, dragMode == DragMode.END);
        
        // Middle handle (for move), drawn as a square
        double midX = (x1 + x2) / 2;
        // The square handle sits at the pixel midpoint, the same point getDragMode uses for its
        // MOVE handle test.
        double midY = (y1 + y2) / 2;
        drawSquareHandle(gc, midX, midY, dragMode == DragMode.MOVE);
    }
    
    /**
     * An active handle is drawn 1 px larger on every side with inverted colors; with HANDLE_SIZE 5
     * it is a 7 px circle filled with the line color instead of a 5 px white one.
     */
    private void drawHandle(GraphicsContext gc, double x, double y, boolean active) {
        if (active) {
            gc.setFill(color);
            gc.setStroke(Color.WHITE);
            double radius = HANDLE_SIZE / 2;
            gc.fillOval(x - radius - 1, y - radius - 1, HANDLE_SIZE + 2, HANDLE_SIZE + 2);
            gc.strokeOval(x - radius - 1, y - radius - 1, HANDLE_SIZE + 2, HANDLE_SIZE + 2);
        } else {
            gc.setFill(Color.WHITE);
            gc.setStroke(color);
            double radius = HANDLE_SIZE / 2;
            gc.fillOval(x - radius, y - radius, HANDLE_SIZE, HANDLE_SIZE);
            gc.strokeOval(x - radius, y - radius, HANDLE_SIZE, HANDLE_SIZE);
        }
    }

    /**
 * Draws a square handle used for moving the line.
 */
private void drawSquareHandle(GraphicsContext gc, double x, double y, boolean active) {
    if (active) {
        gc.setFill(color);
        gc.setStroke(Color.WHITE);
        double size = HANDLE_SIZE;
        gc.fillRect(x - size/2 - 1, y - size/2 - 1, size + 2, size + 2);
        gc.strokeRect(x - size/2 - 1, y - size/2 - 1, size + 2, size + 2);
    } else {
        gc.setFill(Color.WHITE);
        gc.setStroke(color);
        double size = HANDLE_SIZE;
        gc.fillRect(x - size/2, y - size/2, size, size);
        gc.strokeRect(x - size/2, y - size/2, size, size);
    }
}
    
    // ========== MOUSE EVENTS ==========
    @Override
    public void onMouseMoved(MouseEvent event) {
        // Only handle if drawing is complete
        if (!drawingCompleted) {
            return;
        }
        
        double mouseX = event.getX();
        double mouseY = event.getY();
        
        // Hovering reuses the press hit test, so the cursor shows what a press at this point would
        // do.
        DragMode hoverMode = getDragMode(mouseX, mouseY);
        
        if (hoverMode != DragMode.NONE) {
            switch (hoverMode) {
                case START:
                case END:
                    // The cursor change is queued on the JavaFX application thread rather than
                    // applied inside the event handler.
                    Platform.runLater(() -> chartController.setChartCursor(Cursor.HAND));
                    break;
                case MOVE:
                    Platform.runLater(() -> chartController.setChartCursor(Cursor.MOVE));
                    break;
            }
        } else {
            Platform.runLater(() -> chartController.setChartCursor(Cursor.DEFAULT));
        }
    }

    @Override
    public void onMouseExited(MouseEvent event) {
        // Reset cursor when leaving chart
        if (!isDragging && drawingCompleted) {
            Platform.runLater(() -> chartController.setChartCursor(Cursor.DEFAULT));
        }
    }

@Override
public void onMousePressed(MouseEvent event) {
    // Only handle PRIMARY mouse button
    if (event.getButton() != MouseButton.PRIMARY) {
        return;
    }

    
    double mouseX = event.getX();
    double mouseY = event.getY();
    
    // Before completion, a press sets both anchors to the same point, so the line has zero length
    // until the first drag.
    if (!drawingCompleted) {
        startDateTime = chartController.getDateTimeForX(mouseX);
        startPrice = chartController.getPriceForY(mouseY);
        endDateTime = startDateTime;
        endPrice = startPrice;
        isDrawing = true;
        
        System.out.println("🎯 Started drawing at Y=" + mouseY + ", Price=" + startPrice);
    } else {
        // After completion, a press that misses the handles and the line leaves the selection and
        // drag state as they were.
        handleSelection(mouseX, mouseY);
    }
    
    chartController.requestRedraw();
}
    
    @Override
public void onMouseDragged(MouseEvent event) {
    double mouseX = event.getX();
    double mouseY = event.getY();
    
    // The two branches are exclusive: drawing edits only the end anchor, while dragging a finished
    // line goes through handleDrag.
    if (isDrawing && !drawingCompleted) {
        // Drawing mode - draw from anchor to current mouse
        endDateTime = chartController.getDateTimeForX(mouseX);
        endPrice = chartController.getPriceForY(mouseY);
        chartController.requestRedraw();
        
    } else if (isDragging && drawingCompleted && dragMode != DragMode.NONE) {
        // Dragging mode - move/resize existing trendline
        handleDrag(mouseX, mouseY);
        chartController.requestRedraw();
    }
}
    
    @Override
public void onMouseReleased(MouseEvent event) {
    // Release fixes the end anchor at the release point, so a press and release with no drag
    // between them still yields a line ending where the mouse was let go.
    if (isDrawing && !drawingCompleted) {
        double mouseX = event.getX();
        double mouseY = event.getY();
        
        // Set final endpoint
        endDateTime = chartController.getDateTimeForX(mouseX);
        endPrice = chartController.getPriceForY(mouseY);
        
        isDrawing = false;
        drawingCompleted = true;
        // The new line is selected at once so its handles show on the next redraw.
        setSelected(true);
        
        // The line is registered with the controller before the current tool is cleared.
        chartController.addDrawing(this);
        chartController.setCurrentDrawingTool(null);
        System.out.println("✅ Drawing completed at Y=" + mouseY + ", Price=" + endPrice);
        
    } else if (isDragging) {
        // Complete dragging
        isDragging = false;
        // Resetting the mode makes every handle render inactive again and stops later drags from
        // editing the line.
        dragMode = DragMode.NONE;
        System.out.println("✅ Dragging completed");
    }
    
    // Reset cursor after drag
    Platform.runLater(() -> chartController.setChartCursor(Cursor.DEFAULT));
    chartController.requestRedraw();
}
    
public double getOpacity() {
    return opacity;
}

public void setOpacity(double opacity) {
    // The value is stored as given and later passed to setGlobalAlpha in draw.
    this.opacity = opacity;
    chartController.requestRedraw();
}
    
@Override
public void onDoubleClick(MouseEvent event) {
    System.out.println("🎯 TrendLineTool.onDoubleClick called");
    
    // A double click only opens the properties dialog once the line is finished.
    if (drawingCompleted) {
        openPropertiesDialog();
    }
}

@Override
public void openPropertiesDialog(ChartAreaController chartController) {
    ChannelPropertiesDialog.show(this, chartController);
}
    
    private void handleSelection(double mouseX, double mouseY) {
    // The mode found here also decides what later drag events do, until release resets it.
    dragMode = getDragMode(mouseX, mouseY);
    
    if (dragMode != DragMode.NONE) {
        setSelected(true);
        isDragging = true;
        dragStartX = mouseX;
        dragStartY = mouseY;
        
        // Save original positions for move operation
        originalStartDateTime = startDateTime;
        originalStartPrice = startPrice;
        originalEndDateTime = endDateTime;
        originalEndPrice = endPrice;
        
        // Set cursor based on drag mode
        updateCursor();
        
        System.out.println("🎯 Selection - Mode: " + dragMode + ", Selected: " + isSelected());
    }
}

/**
 * Update cursor based on drag mode
 */
private void updateCursor() {
    // The cursor is only changed when the controller has a chart canvas.
    if (chartController.getChartCanvas() != null) {
        Cursor cursor = Cursor.DEFAULT;
        
        switch (dragMode) {
            case START:
            case END:
                cursor = Cursor.HAND;
                break;
            case MOVE:
                cursor = Cursor.MOVE;
                break;
            default:
                cursor = Cursor.DEFAULT;
        }
        
        final Cursor finalCursor = cursor;
        Platform.runLater(() -> chartController.setChartCursor(finalCursor));
    }
}
    
private DragMode getDragMode(double mouseX, double mouseY) {
    // An unfinished line has no handles, so every point misses it.
    if (!drawingCompleted) return DragMode.NONE;
    
    double startX = chartController.getXForDateTime(startDateTime);
    double startY = chartController.getYForPrice(startPrice);
    
    double endX = chartController.getXForDateTime(endDateTime);
    double endY = chartController.getYForPrice(endPrice);
    
    // Debug output
    System.out.println("    🎯 Checking hit - Mouse: (" + mouseX + "," + mouseY + ")");
    System.out.println("    📍 Line Start: (" + startX + "," + startY + ") Price: " + startPrice);
    System.out.println("    📍 Line End: (" + endX + "," + endY + ") Price: " + endPrice);
    
    // The handles are tested in order start, end, middle with a 10 px radius; if both ends lie
    // within 10 px of the mouse, START wins.
    double hitTolerance = 10.0;
    
    double midX = (startX + endX) / 2;
    double midY = (startY + endY) / 2;
    
    double distStart = distance(mouseX, mouseY, startX, startY);
    double distEnd = distance(mouseX, mouseY, endX, endY);
    double distMid = distance(mouseX, mouseY, midX, midY);
    System.out.println("    📏 Distances - Start: " + distStart + ", End: " + distEnd + ", Mid: " + distMid);
    
    if (distStart <= hitTolerance) {
        System.out.println("    ✅ Hit START handle");
        return DragMode.START;
    }
    
    if (distEnd <= hitTolerance) {
        System.out.println("    ✅ Hit END handle");
        return DragMode.END;
    }
    
    if (distMid <= hitTolerance) {
        System.out.println("    ✅ Hit MID handle");
        return DragMode.MOVE;
    }
    
    // The segment is tested only after all handles miss. For a line from (0,0) to (100,0), a mouse
    // at (30,9) is 31.3 px from start, 70.6 px from end and 21.9 px from the middle, but 9 px from
    // the line, which is within 11, so the result is MOVE.
    double distToLine = distanceToLine(mouseX, mouseY, startX, startY, endX, endY);
    System.out.println("    📏 Distance to line: " + distToLine);
    
    if (distToLine <= 11.0) {
        System.out.println("    ✅ Hit LINE");
        return DragMode.MOVE;
    }
    
    System.out.println("    ❌ No hit");
    return DragMode.NONE;
}
    

/**
 * Handle drag operations: endpoints follow the mouse, a move shifts both
 * anchors by a time (minutes) and price delta.
 */
private void handleDrag(double mouseX, double mouseY) {
    System.out.println("🎯 handleDrag called - Mode: " + dragMode + ", X: " + mouseX + ", Y: " + mouseY);
    // START and END set one anchor directly to the mouse point, while MOVE shifts both anchors by
    // the same amount.
    switch (dragMode) {
        case START:
            startDateTime = chartController.getDateTimeForX(mouseX);
            startPrice = chartController.getPriceForY(mouseY);
            System.out.println("📍 Dragging START to Y=" + mouseY + ", price: " + startPrice);
            break;
            
        case END:
            endDateTime = chartController.getDateTimeForX(mouseX);
            endPrice = chartController.getPriceForY(mouseY);
            System.out.println("📍 Dragging END to Y=" + mouseY + ", price: " + endPrice);
            break;
            
case MOVE:
    // The deltas run from the press point, not from the last event. With 2 pixels per minute and
    // dx 25, the shift is 12.5 minutes, which rounds to 13; with 4 pixels per price unit and dy
    // -20, the price rises by 5.
    double dx = mouseX - dragStartX;
    double dy = mouseY - dragStartY;

    // Convert mouse movement to data-space deltas (time in minutes, price units).
    double timeShiftMinutes = dx / chartController.getPixelsPerMinute();
    double priceShift = 0.0;

    double pixelsPerPrice = chartController.getPixelsPerPriceUnit();
    // Screen y grows downward, so the sign of dy is flipped to get the price change; if the scale
    // is not positive, the price stays put and only time shifts.
    if (pixelsPerPrice > 0) {
        priceShift = -dy / pixelsPerPrice;
    }

    // Round time shift to avoid fractional minute jumps
    long timeShiftMinutesRounded = Math.round(timeShiftMinutes);

    // Apply the delta relative to the original anchors captured on pressed
    startDateTime = originalStartDateTime.plusMinutes(timeShiftMinutesRounded);
    endDateTime = originalEndDateTime.plusMinutes(timeShiftMinutesRounded);
    startPrice = originalStartPrice + priceShift;
    endPrice = originalEndPrice + priceShift;

    System.out.println("📍 Moving line - dx: " + dx + ", dy: " + dy + ", timeShift: " + timeShiftMinutesRounded + " min, priceShift: " + priceShift);
    break;
    }
}

public boolean isFilled() {
    return filled;
}

public void setFilled(boolean filled) {
    this.filled = filled;
    chartController.requestRedraw();
}

    
    @Override
    public boolean hitTest(double x, double y) {
        // A point hits the line when it is near a handle or near the segment; unfinished lines
        // never hit.
        if (!drawingCompleted) return false;
        return getDragMode(x, y) != DragMode.NONE;
    }
    
    @Override
    public void move(double deltaDateTime) {
        // Handled by drag operations
    }
    
    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }
    
    private double distanceToLine(double px, double py, double x1, double y1, double x2, double y2) {
        // Projects the point onto the segment and clamps the projection factor t to 0..1, so
        // distances are measured to the nearer end beyond the segment. For (0,0)-(10,0) and a
        // point at (15,3), t is 1.5, clamped to 1, giving a distance of about 5.83.
        double dx = x2 - x1;
        double dy = y2 - y1;
        
        double dot = dx * (px - x1) + dy * (py - y1);
        double lenSq = dx * dx + dy * dy;
        
        // A zero-length segment, such as a line pressed but never dragged, would divide by zero,
        // so the distance to its single point is used instead.
        if (lenSq == 0.0) {
            return distance(px, py, x1, y1);
        }
        
        double t = Math.max(0, Math.min(1, dot / lenSq));
        
        double nearestX = x1 + t * dx;
        double nearestY = y1 + t * dy;
        
        return distance(px, py, nearestX, nearestY);
    }
    
    private void applyLineStyle(GraphicsContext gc) {
        // The dash pattern stays in the graphics state, so SOLID must reset it to an empty array
        // instead of leaving the last pattern in place.
        switch (lineStyle) {
            case DASHED:
                gc.setLineDashes(new double[]{10, 5});
                break;
            case DOTTED:
                gc.setLineDashes(new double[]{3, 3});
                break;
            default:
                gc.setLineDashes(new double[0]);
                break;
        }
    }

    private void createContextMenu() {
        // The menu holds two actions: open the properties dialog, or ask the controller to delete
        // this drawing.
        contextMenu = new ContextMenu();

        MenuItem propertiesItem = new MenuItem("Trendline Properties...");
        propertiesItem.setOnAction(e -> openPropertiesDialog());

        MenuItem deleteItem = new MenuItem("Delete");
        deleteItem.setOnAction(e -> chartController.deleteDrawingTool(this));

        contextMenu.getItems().addAll(
            propertiesItem,
            new SeparatorMenuItem(),
            deleteItem
        );
    }

    private void openPropertiesDialog() {
        ChannelPropertiesDialog.show(this, chartController);
    }

    public void showContextMenu(double x, double y) {
        // The menu is rebuilt if absent, then shown next to the chart canvas at the given screen
        // coordinates.
        if (contextMenu == null) {
            createContextMenu();
        }
        contextMenu.show(chartController.getChartCanvas(), x, y);
    }
    
    // ========== GETTERS/SETTERS ==========
    @Override
    public Color getColor() {
        return color;
    }
    
    @Override
    public void setColor(Color color) {
        // Each style setter requests a redraw so the change shows at once.
        this.color = color;
        chartController.requestRedraw();
    }
    
    @Override
    public double getStrokeWidth() {
        return strokeWidth;
    }
    
    @Override
    public void setStrokeWidth(double width) {
        this.strokeWidth = width;
        chartController.requestRedraw();
    }
    
    @Override
    public LineStyle getLineStyle() {
        return lineStyle;
    }
    
    @Override
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        chartController.requestRedraw();
    }
    
    public LocalDateTime getStartDateTime() {
        return startDateTime;
    }
    
    public LocalDateTime getEndDateTime() {
        return endDateTime;
    }
    
    public double getStartPrice() {
        return startPrice;
    }
    
    public double getEndPrice() {
        return endPrice;
    }

    @Override
    public List<Map.Entry<LocalDateTime, Double>> getAnchorPoints() {
        // Map.entry rejects null keys, so this can only be called after the anchors have been set
        // by a press or by setAnchorPoints.
        return List.of(Map.entry(startDateTime, startPrice), Map.entry(endDateTime, endPrice));
    }

    @Override
    public void setAnchorPoints(List<Map.Entry<LocalDateTime, Double>> points) {
        // Expects at least two entries, with index 0 as the start and index 1 as the end; extra
        // entries are ignored, and a null price fails when it is unboxed.
        startDateTime = points.get(0).getKey();
        startPrice = points.get(0).getValue();
        endDateTime = points.get(1).getKey();
        endPrice = points.get(1).getValue();
        // Marking the drawing finished lets lines restored from anchor data draw and take hit
        // tests without being drawn by mouse.
        drawingCompleted = true;
    }

    @Override
    public LocalDateTime getAnchorDateTime() {
        // The start anchor's time is reported as the line's anchor time.
        return startDateTime;
    }

    @Override
    public void updatePositionFromTime(LocalDateTime newTime, double canvasWidth) {
        // No position update needed
    }
}
