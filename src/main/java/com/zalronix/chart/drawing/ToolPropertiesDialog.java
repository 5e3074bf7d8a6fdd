/*
 * Loads a dialog pane from an FXML resource and passes the tool and chart controller to that
 * pane's controller through init before showing, so the fields are filled when it opens. It then
 * blocks until the dialog, owned by the chart's window, is closed. Any load or display failure is
 * only printed, and no dialog appears.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;

public class ToolPropertiesDialog extends Dialog<Void> {

    public static void showFor(AbstractDrawingTool tool, ChartAreaController chartController) {
        try {
            FXMLLoader loader = new FXMLLoader(ToolPropertiesDialog.class.getResource("/com/zalronix/view/ToolPropertiesDialog.fxml"));
            DialogPane dialogPane = loader.load();

            ToolPropertiesDialogController controller = loader.getController();
            controller.init(tool, chartController);

            Dialog<Void> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            dialog.initOwner(chartController.getChartRootPane().getScene().getWindow());
            dialog.setTitle("خصائص الأداة: " + tool.getClass().getSimpleName());
            dialog.showAndWait();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
