/*
 * Draws a small triangular handle at the top of the chart pane that the user drags sideways to set
 * how much of the price canvas width, from 5% to 50%, is kept at the right. The setting is a
 * fraction of the canvas width measured from its right edge. During a drag a dashed vertical line
 * follows the handle; on release the fraction goes to the chart controller as a percentage and the
 * view is moved to the latest data and redrawn. initialize must run before the pane is used, and
 * setEnabled shows or hides the handle and makes getShiftPercentage report 0 while off.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

/**
 * ShiftLineManager - Draggable chart shift separator
 */
public class ShiftLineManager {
    
    private final ChartAreaController chartController;
    
    private Polygon shiftBadge;
    private Line shiftLine;
    /**
     * Null until initialize fetches it from the controller; the position updates return early
     * while it is null.
     */
    private Pane chartPane;
    
    private boolean isEnabled = false;
    private boolean isDragging = false;
    /**
     * With the default 0.25 on a 1000 px canvas, the line sits at x = 750.
     */
    private double shiftPercentage = 0.25;
    
    /**
     * Scene x of the last drag event, moved forward on each step so each delta is applied once.
     */
    private double dragStartX;
    
    /**
     * Bounds enforced on shiftPercentage during drags.
     */
    private static final double MIN_SHIFT = 0.05;
    private static final double MAX_SHIFT = 0.50;
    
    private static final Color BADGE_COLOR = Color.rgb(80, 80, 80);
    private static final Color LINE_COLOR = Color.rgb(80, 80, 80, 0.7);
    
    public ShiftLineManager(ChartAreaController chartController) {
        this.chartController = chartController;
    }
    
    public void initialize() {
        chartPane = chartController.getChartPane();
        
        createShiftBadge();
        createShiftLine();
        
        // The handle starts hidden until setEnabled(true).
        setVisible(false);
    }
    
    private void createShiftBadge() {
        shiftBadge = new Polygon();
        // A downward-pointing triangle 5 px wide and 8 px tall.
        shiftBadge.getPoints().addAll(
            0.0, 0.0,
            5.0, 0.0,
            2.0, 8.0
        );
        shiftBadge.setFill(BADGE_COLOR);
        shiftBadge.setStroke(Color.rgb(60, 60, 60));
        shiftBadge.setStrokeWidth(1);
        
        shiftBadge.setCursor(Cursor.H_RESIZE);
        
        // Queued on the FX thread; it returns without moving the handle if chartPane is still
        // null.
        Platform.runLater(() -> updateBadgePosition());
        
        shiftBadge.setOnMousePressed(this::handleBadgePressed);
        shiftBadge.setOnMouseDragged(this::handleBadgeDragged);
        shiftBadge.setOnMouseReleased(this::handleBadgeReleased);
        
        // Hover enlarges the handle by 10% except while dragging, so crossing its edge mid-drag
        // does not change its look.
        shiftBadge.setOnMouseEntered(e -> {
            if (!isDragging) {
                shiftBadge.setFill(Color.rgb(100, 100, 100));
                shiftBadge.setScaleX(1.1);
                shiftBadge.setScaleY(1.1);
            }
        });
        
        shiftBadge.setOnMouseExited(e -> {
            if (!isDragging) {
                shiftBadge.setFill(BADGE_COLOR);
                shiftBadge.setScaleX(1.0);
                shiftBadge.setScaleY(1.0);
            }
        });
        
        Platform.runLater(() -> {
            // The contains check stops the node from being added to the pane twice.
            if (chartPane != null && !chartPane.getChildren().contains(shiftBadge)) {
                chartPane.getChildren().add(shiftBadge);
                shiftBadge.toFront();
            }
        });
    }
    
    private void createShiftLine() {
        shiftLine = new Line();
        shiftLine.setStroke(LINE_COLOR);
        shiftLine.setStrokeWidth(2);
        shiftLine.getStrokeDashArray().addAll(5.0, 5.0);
        shiftLine.setVisible(false);
        // Mouse-transparent so the line takes no clicks meant for the chart beneath it.
        shiftLine.setMouseTransparent(true);
        
        Platform.runLater(() -> {
            if (chartPane != null && !chartPane.getChildren().contains(shiftLine)) {
                chartPane.getChildren().add(shiftLine);
            }
        });
    }
    
    // =====================================================
    // DRAG HANDLING
    // =====================================================
    
    private void handleBadgePressed(MouseEvent event) {
        isDragging = true;
        dragStartX = event.getSceneX();
        
        // Adds the line here too in case the queued add from createShiftLine has not run yet.
        if (!chartPane.getChildren().contains(shiftLine)) {
            chartPane.getChildren().add(shiftLine);
        }
        
        updateShiftLinePosition();
        shiftLine.setVisible(true);
        shiftLine.toFront();
        
        System.out.println("📍 Started dragging shift line");
    }
    
    private void handleBadgeDragged(MouseEvent event) {
        if (!isDragging) return;
        
        double currentX = event.getSceneX();
        // Each mouse delta becomes a new fraction. On a 1000 px canvas at 0.25 the line is at 750;
        // dragging 100 px left gives 650 and (1000 - 650) / 1000 = 0.35. Dragging right past 950
        // clamps to 0.05.
        double deltaX = currentX - dragStartX;
        
        double canvasWidth = getCanvasWidth();
        double currentShiftX = canvasWidth - (canvasWidth * shiftPercentage);
        double newShiftX = currentShiftX + deltaX;
        
        double newPercentage = (canvasWidth - newShiftX) / canvasWidth;
        newPercentage = Math.max(MIN_SHIFT, Math.min(MAX_SHIFT, newPercentage));
        
        shiftPercentage = newPercentage;
        
        updateBadgePosition();
        updateShiftLinePosition();
        
        dragStartX = currentX;
    }
    
    private double getCanvasWidth() {
        return chartController.getPriceCanvas().getWidth();
    }
    
    public double getShiftLineX() {
        // Returns 0 before initialize; otherwise the line's x on the canvas, whether or not the
        // handle is enabled.
        if (chartPane == null) return 0;
        double canvasWidth = getCanvasWidth();
        return canvasWidth * (1.0 - shiftPercentage);
    }
    
    private void handleBadgeReleased(MouseEvent event) {
        // A release without a matching press is ignored.
        if (!isDragging) return;
        
        isDragging = false;
        shiftLine.setVisible(false);
        shiftBadge.setCursor(Cursor.H_RESIZE);
        
        // The controller gets the new percentage before the queued viewport move and redraw run.
        applyChartShift();
        
        // Move viewport to latest and request redraw
        Platform.runLater(() -> {
            chartController.updateViewportToLatest();
            chartController.requestRedraw();
        });
        
        System.out.println("📍 Chart shift applied: " + (shiftPercentage * 100) + "%");
    }
    
    // =====================================================
    // POSITION UPDATES
    // =====================================================
    
    private void updateBadgePosition() {
        if (shiftBadge == null || chartPane == null) return;
        
        double canvasWidth = getCanvasWidth();
        double shiftX = canvasWidth - (canvasWidth * shiftPercentage);
        
        // Triangle points: (0,0), (5,0), (2,8) in local coordinates
        // Offset by half the width of the 5px top edge to center it at shiftX
        double badgeX = shiftX - 2.5;
        double badgeY = 5;
        
        shiftBadge.setLayoutX(badgeX);
        shiftBadge.setLayoutY(badgeY);
    }
    
    private void updateShiftLinePosition() {
        if (shiftLine == null || chartPane == null) return;
        
        double canvasWidth = getCanvasWidth();
        double paneHeight = chartPane.getHeight();
        double shiftX = canvasWidth - (canvasWidth * shiftPercentage);
        
        // Shift line sits exactly at shiftX (the badge center)
        shiftLine.setStartX(shiftX);
        // Starts at y 13, just below the 8 px handle placed at y 5, and ends 30 px above the pane
        // bottom.
        shiftLine.setStartY(13);
        shiftLine.setEndX(shiftX);
        shiftLine.setEndY(paneHeight - 30);
    }
    
    // =====================================================
    // APPLY SHIFT
    // =====================================================
    
    private void applyChartShift() {
        // The controller takes a percentage, so 0.35 is passed as 35.
        chartController.setChartShiftPercentage(shiftPercentage * 100);
        
        Platform.runLater(() -> {
            chartController.updateChart();
        });
        
        System.out.println("📍 Chart shift applied: " + (shiftPercentage * 100) + "%");
    }
    
    // =====================================================
    // ENABLE/DISABLE
    // =====================================================
    
    public void setEnabled(boolean enabled) {
        // A call with the current state does nothing.
        if (this.isEnabled == enabled) return;
        
        this.isEnabled = enabled;
        
        setVisible(enabled);
        
        if (enabled) {
            chartController.setChartShiftPercentage(shiftPercentage * 100);
            
            Platform.runLater(() -> {
                chartController.updateChart();
                
                // The nested runLater places the handle after updateChart has run and after FX
                // tasks it queued ahead of this one.
                Platform.runLater(() -> {
                    updateBadgePosition();
                    updateShiftLinePosition();
                    
                    if (shiftBadge != null) {
                        shiftBadge.toFront();
                    }
                });
            });
        } else {
            // When disabled the chart is only redrawn here; getShiftPercentage reports 0 from now
            // on.
            chartController.updateChart();
        }
        
        System.out.println("📍 Chart shift " + (enabled ? "enabled" : "disabled"));
    }
    
    private void setVisible(boolean visible) {
        Platform.runLater(() -> {
            if (shiftBadge != null) {
                shiftBadge.setVisible(visible);
                // Unmanaged while hidden so the handle takes no layout space; the dashed line is
                // hidden in both cases because it shows only during a drag.
                shiftBadge.setManaged(visible);
                
                if (visible) {
                    shiftBadge.toFront();
                }
            }
            
            if (shiftLine != null) {
                shiftLine.setVisible(false);
            }
        });
    }
    
    // =====================================================
    // RESIZE HANDLING
    // =====================================================
    
    public void onChartResize() {
        Platform.runLater(() -> {
            updateBadgePosition();
            
            // The line only needs moving while a drag shows it.
            if (isDragging) {
                updateShiftLinePosition();
            }
        });
    }
    
    // =====================================================
    // GETTERS
    // =====================================================
    
    public double getShiftPercentage() {
        // Reports 0 while disabled but keeps the stored fraction for the next enable.
        return isEnabled ? shiftPercentage : 0.0;
    }
    
    public boolean isEnabled() {
        return isEnabled;
    }
    
    // =====================================================
    // CLEANUP
    // =====================================================
    
    public void cleanup() {
        // After this runs both fields are null, so updateBadgePosition and updateShiftLinePosition
        // return early.
        Platform.runLater(() -> {
            if (chartPane != null) {
                chartPane.getChildren().removeAll(shiftBadge, shiftLine);
            }
            shiftBadge = null;
            shiftLine = null;
        });
    }
}
