/*
 * Keeps the chart's drawings in insertion order and runs creation of new ones: setCurrentTool
 * picks a type, startDrawing builds a tool of that type on mouse press, updateDrawing and
 * finishDrawing pass drag and release events to it, and a tool that reports itself finished joins
 * the list. drawAll paints every stored drawing and then the preview of the one in progress, while
 * selectDrawingAt and handleDoubleClick walk the list from its end so the last-added drawing is
 * hit first. describeDrawing flattens a drawing into Properties and addDescribedDrawing builds a
 * new one from them. Changes to the stored list ask the chart controller to redraw.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;
import com.zalronix.chart.drawing.AngleLineTool;
import com.zalronix.chart.drawing.ArrowTool;
import com.zalronix.chart.drawing.CircleTool;
import com.zalronix.chart.drawing.CycleLinesTool;
import com.zalronix.chart.drawing.DrawingTool;
import com.zalronix.chart.drawing.DrawingToolType;
import com.zalronix.chart.drawing.EditableDrawingTool;
import com.zalronix.chart.drawing.EllipseTool;
import com.zalronix.chart.drawing.EquidistantChannelTool;
import com.zalronix.chart.drawing.FibonacciArcTool;
import com.zalronix.chart.drawing.FibonacciExpansionTool;
import com.zalronix.chart.drawing.FibonacciFanTool;
import com.zalronix.chart.drawing.FibonacciRetracementTool;
import com.zalronix.chart.drawing.TimeZonesTool;
import com.zalronix.chart.drawing.GannGridTool;
import com.zalronix.chart.drawing.GannLineTool;
import com.zalronix.chart.drawing.HasFillProperties;
import com.zalronix.chart.drawing.HasLevels;
import com.zalronix.chart.drawing.HasLineProperties;
import com.zalronix.chart.drawing.HorizontalLineTool;
import com.zalronix.chart.drawing.Level;
import com.zalronix.chart.drawing.LineStyle;
import com.zalronix.chart.drawing.RectangleTool;
import com.zalronix.chart.drawing.RegressionChannelTool;
import com.zalronix.chart.drawing.SquareTool;
import com.zalronix.chart.drawing.StandardDeviationChannelTool;
import com.zalronix.chart.drawing.TextTool;
import com.zalronix.chart.drawing.TrendLineTool;
import com.zalronix.chart.drawing.TriangleTool;
import com.zalronix.chart.drawing.VerticalLineTool;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Drawing Tool Manager
 * Quản lý tất cả drawing tools và vẽ trên chart
 */
public class DrawingToolManager {

    /**
     * Passed to every tool created here and asked for a redraw after list, selection or drag
     * changes.
     */
    private final ChartAreaController chartController;
    /**
     * Later entries are drawn after earlier ones, so they paint on top, and hit tests check them
     * first.
     */
    private final List<DrawingTool> drawings = new ArrayList<>();
    private DrawingToolType currentToolType = DrawingToolType.NONE;
    /**
     * Set by startDrawing; it stays set until the tool reports itself finished, the tool is
     * changed or cleared, or all drawings are cleared.
     */
    private DrawingTool currentDrawing = null;
    /**
     * Holds at most one drawing, whose selected flag is set to true; every place that replaces or
     * drops it first sets that flag back to false, except removal and clearing.
     */
    private DrawingTool selectedDrawing = null;

    // State management
    private boolean isDrawingMode = false;
    /**
     * True from a press that created a tool until finishDrawing sees it finished, so a tool that
     * needs more than one press and release keeps getting events.
     */
    private boolean isDrawing = false;

    // Default properties
    private Color currentColor = Color.WHITE;
    private double currentLineWidth = 1.0;

    // Additional features
    private boolean snapToPrice = false;
    private boolean snapToTime = false;

    /**
     * Constructor
     */
    public DrawingToolManager(ChartAreaController chartController) {
        this.chartController = chartController;
        System.out.println("✅ DrawingToolManager initialized");
    }

    /**
     * Set current drawing tool
     */
    public void setCurrentTool(DrawingToolType toolType) {
        // Switching tools drops any half-made drawing without adding it to the list.
        this.currentToolType = toolType;
        this.isDrawingMode = (toolType != DrawingToolType.NONE);
        this.isDrawing = false;
        this.currentDrawing = null;

        // Clear any selection
        if (selectedDrawing != null) {
            // The selection is cleared here without asking for a redraw.
            selectedDrawing.setSelected(false);
            selectedDrawing = null;
        }

        // toolType must not be null, since its display name is read here.
        System.out.println("🎨 Drawing tool activated: " + toolType.getDisplayName());
    }

    /**
     * Clear current tool
     */
    public void clearCurrentTool() {
        // Unlike setCurrentTool, this leaves the current selection as it is.
        this.currentToolType = DrawingToolType.NONE;
        this.isDrawingMode = false;
        this.isDrawing = false;
        this.currentDrawing = null;
        System.out.println("🎨 Drawing tool cleared");
    }

    /**
     * Get current tool type
     */
    public DrawingToolType getCurrentTool() {
        return currentToolType;
    }

    /**
     * Check if in drawing mode
     */
    public boolean isInDrawingMode() {
        return isDrawingMode;
    }

    /**
     * Create drawing tool instance based on type
     */
    private DrawingTool createDrawingTool(DrawingToolType type) {
        // NONE and any type without a case fall to default and give null, which every caller
        // checks.
        switch (type) {
            case TREND_LINE:
                return new TrendLineTool(chartController);
            case HORIZONTAL_LINE:
                return new HorizontalLineTool(chartController);
            case VERTICAL_LINE:
                return new VerticalLineTool(chartController);
            case ANGLE_LINE:
                return new AngleLineTool(chartController);
            case RECTANGLE:
                return new RectangleTool(chartController);
            case SQUARE:
                return new SquareTool(chartController);
            case ELLIPSE:
                return new EllipseTool(chartController);
            case CIRCLE:
                return new CircleTool(chartController);
            case TRIANGLE:
                return new TriangleTool(chartController);
            case EQUIDISTANT_CHANNEL:
                return new EquidistantChannelTool(chartController);
            case STANDARD_DEVIATION_CHANNEL:
                return new StandardDeviationChannelTool(chartController);
            case REGRESSION_CHANNEL:
                return new RegressionChannelTool(chartController);
            case FIBONACCI_RETRACEMENT:
                return new FibonacciRetracementTool(chartController);
            case FIBONACCI_FAN:
                return new FibonacciFanTool(chartController);
            case FIBONACCI_ARC:
                return new FibonacciArcTool(chartController);
            case FIBONACCI_EXPANSION:
                return new FibonacciExpansionTool(chartController);
            case FIBONACCI_TIME_ZONES:
                return new TimeZonesTool(chartController);
            case GANN_LINE:
                return new GannLineTool(chartController);
            case GANN_GRID:
                return new GannGridTool(chartController);
            case ARROW:
                return new ArrowTool(chartController);
            case TEXT_LABEL:
                return new TextTool(chartController);
            case CYCLE_LINES:
                return new CycleLinesTool(chartController);
            default:
                System.err.println("⚠️ Unknown drawing tool type: " + type);
                return null;
        }
    }

    /**
     * Handle mouse pressed - start drawing
     */
    public void startDrawing(MouseEvent event) {
        // Each press builds a new instance from the current type and makes it the current drawing.
        if (!isDrawingMode || currentToolType == DrawingToolType.NONE) return;

        currentDrawing = createDrawingTool(currentToolType);
        if (currentDrawing != null) {
            isDrawing = true;
            // No redraw on press; the first redraw comes with the first drag or the release.
            currentDrawing.onMousePressed(event);
            System.out.println("🎨 Started drawing: " + currentToolType.getDisplayName());
        }
    }

    /**
     * Handle mouse dragged - update drawing
     */
    public void updateDrawing(MouseEvent event) {
        // Drags that arrive without a press in progress are ignored.
        if (!isDrawing || currentDrawing == null) return;

        currentDrawing.onMouseDragged(event);
        // A redraw is requested on every drag event, so the preview follows the mouse.
        chartController.redrawChart();
    }

    /**
     * Handle mouse released - finish drawing
     */
    public void finishDrawing(MouseEvent event) {
        if (!isDrawing || currentDrawing == null) return;

        // A finishing tool hands itself to the chart controller, which may clear the current tool,
        // so the tool is held here.
        DrawingTool drawing = currentDrawing;
        drawing.onMouseReleased(event);

        // A tool that is not yet finished stays current with isDrawing true, so the next events
        // still go to it.
        if (drawing.isDrawingFinished()) {
            // The tool may already be in the list if it was added through addDrawing while it
            // handled the release; the contains check keeps it to one entry.
            if (!drawings.contains(drawing)) drawings.add(drawing);
            System.out.println("✅ Drawing completed: " + currentToolType.getDisplayName());
            // The tool type stays set, so the next press starts another drawing of the same type
            // unless the controller cleared it.
            currentDrawing = null;
            isDrawing = false;
        }

        chartController.redrawChart();
    }

    /**
     * Draw all drawings
     */
    public void drawAll(GraphicsContext gc) {
        // A null context makes this a no-op.
        if (gc == null) return;

        // Draw existing drawings
        for (DrawingTool drawing : drawings) {
            // A drawing that throws is logged and skipped, so the rest of the drawings are still
            // painted.
            try {
                drawing.draw(gc);
            } catch (Exception e) {
                System.err.println("❌ Error drawing object: " + e.getMessage());
            }
        }

        // Draw current drawing preview
        if (isDrawing && currentDrawing != null) {
            try {
                // The preview is painted after all stored drawings, so it appears on top of them.
                currentDrawing.drawPreview(gc);
            } catch (Exception e) {
                System.err.println("❌ Error drawing preview: " + e.getMessage());
            }
        }
    }

    /**
     * Select drawing at position
     */
    public boolean selectDrawingAt(double x, double y) {
        // Deselect previous selection
        if (selectedDrawing != null) {
            // The old selection is dropped before the search, so a click that hits nothing leaves
            // nothing selected.
            selectedDrawing.setSelected(false);
        }

        // Find drawing at position (reverse order for top-to-bottom)
        for (int i = drawings.size() - 1; i >= 0; i--) {
            DrawingTool drawing = drawings.get(i);
            if (drawing.hitTest(x, y)) {
                drawing.setSelected(true);
                selectedDrawing = drawing;
                chartController.redrawChart();
                return true;
            }
        }

        // A miss still redraws, so the highlight of the old selection goes away.
        selectedDrawing = null;
        chartController.redrawChart();
        return false;
    }

    /**
     * Clear selection
     */
    public void clearSelection() {
        if (selectedDrawing != null) {
            selectedDrawing.setSelected(false);
            selectedDrawing = null;
            chartController.redrawChart();
        }
    }

    /**
     * Get selected drawing
     */
    public Optional<DrawingTool> getSelectedDrawing() {
        return Optional.ofNullable(selectedDrawing);
    }

    /**
     * Handle double-click for editing
     */
    public void handleDoubleClick(MouseEvent event) {
        // A double click leaves the selection unchanged and goes only to the topmost drawing under
        // the cursor.
        double x = event.getX();
        double y = event.getY();

        // Find drawing at position
        for (int i = drawings.size() - 1; i >= 0; i--) {
            DrawingTool drawing = drawings.get(i);
            if (drawing.hitTest(x, y)) {
                drawing.onDoubleClick(event);
                return;
            }
        }
    }

    /**
     * Move selected drawing
     */
    public void moveSelectedDrawing(double deltaPixels) {
        if (selectedDrawing == null) return;

        // The pixel delta is passed on unchanged; how it moves the anchors is up to the tool.
        selectedDrawing.move(deltaPixels);
        chartController.redrawChart();
    }

    /**
     * Add drawing directly
     */
    public void addDrawing(DrawingTool drawing) {
        // Null and drawings already in the list (by equals) are ignored, and no redraw happens for
        // them.
        if (drawing != null && !drawings.contains(drawing)) {
            drawings.add(drawing);
            chartController.redrawChart();
            System.out.println("✅ Drawing added");
        }
    }

    /**
     * A drawing's plain description, as a saved template keeps it: its type, its anchor points
     * ("time@price;...") and the line, fill, level and text properties it exposes.
     */
    public Properties describeDrawing(DrawingTool drawing) {
        // Keys written are type and points, then color, width and style for line properties,
        // opacity for editable tools, fillColor and fillOpacity for fills, level.0, level.1 and so
        // on for levels, and text for text tools.
        Properties d = new Properties();
        // The enum name is stored so that valueOf can read it back in addDescribedDrawing.
        d.setProperty("type", drawing.getToolType().name());
        List<String> points = new ArrayList<>();
        for (Map.Entry<LocalDateTime, Double> point : drawing.getAnchorPoints()) {
            // Each point is the LocalDateTime's ISO text, then "@", then the price, and points are
            // joined with ";".
            points.add(point.getKey() + "@" + point.getValue());
        }
        d.setProperty("points", String.join(";", points));
        if (drawing instanceof HasLineProperties line) {
            // Color.toString gives a "0x" hex form with alpha, which Color.web parses back when
            // the drawing is restored.
            d.setProperty("color", line.getColor().toString());
            d.setProperty("width", String.valueOf(line.getStrokeWidth()));
            d.setProperty("style", line.getLineStyle().name());
        }
        if (drawing instanceof EditableDrawingTool editable) {
            d.setProperty("opacity", String.valueOf(editable.getOpacity()));
        }
        if (drawing instanceof HasFillProperties fill) {
            d.setProperty("fillColor", fill.getFillColor().toString());
            d.setProperty("fillOpacity", String.valueOf(fill.getFillOpacity()));
        }
        if (drawing instanceof HasLevels levels) {
            // The label goes last, so it may hold the separator.
            for (int i = 0; i < levels.getLevels().size(); i++) {
                Level l = levels.getLevels().get(i);
                // Six fields in this order: value, colour, opacity, visible, style, label. Reading
                // splits with a limit of 6, so a label such as "a;b" stays whole in the sixth
                // field.
                d.setProperty("level." + i, l.getValue() + ";" + l.getColor() + ";" + l.getOpacity() + ";"
                        + l.isVisible() + ";" + l.getLineStyle().name() + ";" + l.getLabel());
            }
        }
        if (drawing instanceof TextTool text) {
            d.setProperty("text", text.getText());
        }
        return d;
    }

    /**
     * Creates a fresh drawing on this chart from a description made by describeDrawing and adds
     * it. Returns null for a type without a tool.
     */
    public DrawingTool addDescribedDrawing(Properties d) {
        // The type must be present and must name a DrawingToolType, or valueOf throws.
        DrawingTool drawing = createDrawingTool(DrawingToolType.valueOf(d.getProperty("type")));
        if (drawing == null) return null;
        List<Map.Entry<LocalDateTime, Double>> points = new ArrayList<>();
        // The points string must hold at least one "time@price" entry; each is parsed back with
        // LocalDateTime.parse and Double.valueOf.
        for (String point : d.getProperty("points").split(";")) {
            String[] timePrice = point.split("@");
            points.add(Map.entry(LocalDateTime.parse(timePrice[0]), Double.valueOf(timePrice[1])));
        }
        // Anchors are set before the other properties, which are all optional.
        drawing.setAnchorPoints(points);
        // Each group is keyed on a single property; once that key is present, the rest of the
        // group (here width and style) must be present too, or parsing throws.
        if (drawing instanceof HasLineProperties line && d.getProperty("color") != null) {
            line.setColor(Color.web(d.getProperty("color")));
            line.setStrokeWidth(Double.parseDouble(d.getProperty("width")));
            line.setLineStyle(LineStyle.valueOf(d.getProperty("style")));
        }
        if (drawing instanceof EditableDrawingTool editable && d.getProperty("opacity") != null) {
            editable.setOpacity(Double.parseDouble(d.getProperty("opacity")));
        }
        if (drawing instanceof HasFillProperties fill && d.getProperty("fillColor") != null) {
            fill.setFillColor(Color.web(d.getProperty("fillColor")));
            fill.setFillOpacity(Double.parseDouble(d.getProperty("fillOpacity")));
        }
        if (drawing instanceof HasLevels levels && d.getProperty("level.0") != null) {
            List<Level> restored = new ArrayList<>();
            // Levels are read from level.0 upward and reading stops at the first missing index, so
            // a gap drops every level after it.
            for (int i = 0; d.getProperty("level." + i) != null; i++) {
                String[] l = d.getProperty("level." + i).split(";", 6);
                // The constructor order differs from the saved order: the label (field 5) is
                // passed fourth and the visible flag (field 3) fifth.
                restored.add(new Level(Double.parseDouble(l[0]), Color.web(l[1]), Double.parseDouble(l[2]),
                        l[5], Boolean.parseBoolean(l[3]), LineStyle.valueOf(l[4])));
            }
            levels.setLevels(restored);
        }
        if (drawing instanceof TextTool text && d.getProperty("text") != null) {
            text.setText(d.getProperty("text"));
        }
        // If an equal drawing is already in the list, nothing is added, but the new instance is
        // still returned.
        addDrawing(drawing);
        return drawing;
    }

    /**
     * Remove drawing
     */
    public void removeDrawing(DrawingTool drawing) {
        // Removal goes by equals and removes the first match; the selection is cleared only when
        // it is that same instance.
        if (drawing != null && drawings.remove(drawing)) {
            if (selectedDrawing == drawing) {
                selectedDrawing = null;
            }
            chartController.redrawChart();
            System.out.println("✅ Drawing removed");
        }
    }

    /**
     * Delete selected drawing
     */
    public void deleteSelectedDrawing() {
        if (selectedDrawing != null) {
            removeDrawing(selectedDrawing);
            selectedDrawing = null;
        }
    }

    /**
     * Clear all drawings
     */
    public void clearAllDrawings() {
        // The in-progress tool is dropped as well, but the current tool type stays set.
        drawings.clear();
        selectedDrawing = null;
        currentDrawing = null;
        chartController.redrawChart();
        System.out.println("✅ All drawings cleared");
    }

    /**
     * Get all drawings
     */
    public List<DrawingTool> getAllDrawings() {
        // A copy is returned, so callers can change the list without touching the stored one; the
        // drawings themselves are shared.
        return new ArrayList<>(drawings);
    }

    /**
     * Get drawing count
     */
    public int getDrawingCount() {
        return drawings.size();
    }

    /**
     * Set current color
     */
    public void setCurrentColor(Color color) {
        this.currentColor = color;
    }

    /**
     * Get current color
     */
    public Color getCurrentColor() {
        return currentColor;
    }

    /**
     * Set current line width
     */
    public void setCurrentLineWidth(double width) {
        this.currentLineWidth = width;
    }

    /**
     * Get current line width
     */
    public double getCurrentLineWidth() {
        return currentLineWidth;
    }

    /**
     * Set snap to price
     */
    public void setSnapToPrice(boolean snap) {
        this.snapToPrice = snap;
    }

    /**
     * Check if snap to price is enabled
     */
    public boolean isSnapToPrice() {
        return snapToPrice;
    }

    /**
     * Set snap to time
     */
    public void setSnapToTime(boolean snap) {
        this.snapToTime = snap;
    }

    /**
     * Check if snap to time is enabled
     */
    public boolean isSnapToTime() {
        return snapToTime;
    }

    /**
     * Check if currently drawing
     */
    public boolean isCurrentlyDrawing() {
        return isDrawing;
    }

    /**
     * Get current drawing being created
     */
    public DrawingTool getCurrentDrawing() {
        return currentDrawing;
    }

    /**
     * Cleanup resources
     */
    public void cleanup() {
        // Drawings are cleared first, with one redraw, and then the tool type is reset.
        clearAllDrawings();
        clearCurrentTool();
        System.out.println("✅ DrawingToolManager cleaned up");
    }
}
