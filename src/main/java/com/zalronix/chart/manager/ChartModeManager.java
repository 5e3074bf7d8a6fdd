/*
 * Tracks which of three interaction modes a chart is in and applies each switch to the chart
 * controller. setMode runs the exit hook for the old mode, stores the new mode, then runs the
 * entry hook, which sets the cursor and crosshair lines. Query methods let callers decide whether
 * panning (NORMAL only) and zooming (any mode but DRAWING) are allowed.
 */
package com.zalronix.chart.manager;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.scene.Cursor;

public class ChartModeManager {

    public enum ChartMode {
        NORMAL,
        CROSSHAIR,
        DRAWING
    }

    private ChartMode currentMode = ChartMode.NORMAL;
    private ChartAreaController chartController;

    public ChartModeManager(ChartAreaController chartController) {
        this.chartController = chartController;
    }

    public void setMode(ChartMode newMode) {
        // Returning early on the same mode keeps the hooks from rerunning, e.g. showing crosshair
        // lines twice.
        if (currentMode == newMode) return;

        System.out.println("📊 Changing chart mode from " + currentMode + " to " + newMode);

        // Exit must run before currentMode is overwritten, since it switches on the old mode.
        exitCurrentMode();
        currentMode = newMode;
        enterNewMode();
    }

    public ChartMode getMode() {
        return currentMode;
    }

    public boolean isCrosshairActive() {
        return currentMode == ChartMode.CROSSHAIR;
    }

    public boolean isDrawingActive() {
        return currentMode == ChartMode.DRAWING;
    }

    public boolean isNormalMode() {
        return currentMode == ChartMode.NORMAL;
    }

    private void exitCurrentMode() {
        switch (currentMode) {
            case CROSSHAIR:
                chartController.hideCrosshairLines();
                break;
            case DRAWING:
                // The drawing tool is cleared only when one is set.
                if (chartController.getCurrentDrawingTool() != null) {
                    chartController.setCurrentDrawingTool(null);
                }
                break;
            case NORMAL:
                break;
        }
    }

    private void enterNewMode() {
        switch (currentMode) {
            case CROSSHAIR:
                chartController.updateCursor(Cursor.CROSSHAIR);
                chartController.showCrosshairLines();
                break;
            case DRAWING:
                // DRAWING shares the crosshair cursor but shows no crosshair lines.
                chartController.updateCursor(Cursor.CROSSHAIR);
                break;
            case NORMAL:
                chartController.updateCursor(Cursor.DEFAULT);
                break;
        }
    }

    public void resetToNormal() {
        setMode(ChartMode.NORMAL);
    }

    /**
     * From DRAWING this goes to CROSSHAIR, not NORMAL; only CROSSHAIR toggles back to NORMAL.
     */
    public void toggleCrosshair() {
        if (currentMode == ChartMode.CROSSHAIR) {
            setMode(ChartMode.NORMAL);
        } else {
            setMode(ChartMode.CROSSHAIR);
        }
    }

    public boolean canPan() {
        return currentMode == ChartMode.NORMAL;
    }

    public boolean canZoom() {
        return currentMode != ChartMode.DRAWING;
    }

    @Override
    public String toString() {
        return "ChartModeManager{" +
                "currentMode=" + currentMode +
                '}';
    }
}
