/*
 * Shows a modal JavaFX dialog for editing a chart drawing tool and writes the edits back to that
 * tool. showDialog loads the FXML pane, passes the tool and chart controller to init, and then
 * blocks in showAndWait. init copies the tool's line colour, width and style into controls whose
 * listeners write each change straight back to the tool and redraw. Adding or deleting a level
 * edits the tool's list at once and rebuilds the rows. Other level edits stay in the row controls
 * until Apply calls saveLevels, which reads the shared levelRows list.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

/**
 * Controller for the tool properties dialog.
 */
public class ToolPropertiesDialogController {
    @FXML private ColorPicker mainLineColorPicker;
    @FXML private Spinner<Double> mainLineWidthSpinner;
    @FXML private ComboBox<LineStyle> mainLineStyleComboBox;
    @FXML private Tab levelsTab;
    @FXML private VBox levelsBox;
    @FXML private TabPane tabPane;
    @FXML private DialogPane dialogPane;
    @FXML private ButtonType deleteButtonType;
    @FXML private ButtonType applyButtonType;
    @FXML private ButtonType closeButtonType;

    private AbstractDrawingTool editingTool;
    private ChartAreaController parentController;
    private ChartAreaController chartController;
    /**
     * Holds one entry per level row in levelsBox, in the same order as the tool's level list at
     * the last render; renderLevels and saveLevels both depend on that order.
     */
    private final ObservableList<LevelRow> levelRows = FXCollections.observableArrayList();

    /**
     * Initializes the dialog with the drawing tool and chart controller.
     */
    public void init(AbstractDrawingTool tool, ChartAreaController chartController) {
        // The injected controls must already exist, so this runs only after the FXML loader has
        // filled the fields.
        this.editingTool = tool;
        this.chartController = chartController;
        if (tool instanceof HasLineProperties hlp) {
            mainLineColorPicker.setValue(hlp.getColor());
            // The spinner runs from 0.5 to 10 in steps of 0.5, starting at the tool's current
            // stroke width.
            mainLineWidthSpinner.setValueFactory(
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 10, hlp.getStrokeWidth(), 0.5));
            mainLineStyleComboBox.setItems(FXCollections.observableArrayList(LineStyle.values()));
            // The values are set before any listener is attached, so filling the controls does not
            // call the setters or trigger a redraw.
            mainLineStyleComboBox.setValue(hlp.getLineStyle());
            // Live update
            mainLineColorPicker.valueProperty().addListener((obs, oldV, newV) -> {
                // The change is applied to the tool and redrawn at once, so closing the dialog
                // afterwards does not undo it.
                hlp.setColor(newV);
                chartController.redrawChart();
            });
            mainLineWidthSpinner.valueProperty().addListener((obs, oldV, newV) -> {
                hlp.setStrokeWidth(newV);
                chartController.redrawChart();
            });
            mainLineStyleComboBox.valueProperty().addListener((obs, oldV, newV) -> {
                hlp.setLineStyle(newV);
                chartController.redrawChart();
            });
        } else {
            // Tools without line properties still show these controls, but they are disabled.
            mainLineColorPicker.setDisable(true);
            mainLineWidthSpinner.setDisable(true);
            mainLineStyleComboBox.setDisable(true);
        }
        if (tool instanceof HasLevels hl) {
            // A null level list removes the tab. An empty list still shows the tab, with only the
            // add button in it.
            if (hl.getLevels() != null) {
                showLevelsTab();
                renderLevels(hl);
            } else {
                hideLevelsTab();
            }
        } else {
            hideLevelsTab();
        }
        // Delete button handler
        Button deleteBtn = (Button) dialogPane.lookupButton(deleteButtonType);
        // lookupButton returns null when the pane does not hold that button type, so each handler
        // is attached only if its button exists.
        if (deleteBtn != null) {
            deleteBtn.setOnAction(e -> {
                chartController.deleteDrawingTool(editingTool);
                // Hiding the pane's window closes the dialog, which ends the showAndWait call in
                // showDialog.
                dialogPane.getScene().getWindow().hide();
            });
        }
        // Apply button handler
        Button applyBtn = (Button) dialogPane.lookupButton(applyButtonType);
        if (applyBtn != null) {
            applyBtn.setOnAction(e -> {
                // Only the levels need writing here, because the line settings were already
                // applied by the listeners.
                if (editingTool instanceof HasLevels hl) saveLevels(hl);
                chartController.redrawChart();
            });
        }
    }

    /**
     * Hands off to ToolPropertiesDialog.showFor rather than to showDialog in this class.
     */
    public static void showForTool(AbstractDrawingTool tool, ChartAreaController chartController) {
        ToolPropertiesDialog.showFor(tool, chartController);
    }

    /**
     * Shows the tool properties dialog for the given tool.
     */
    public static void showDialog(ChartAreaController controller, AbstractDrawingTool tool) {
        try {
            // The FXML path is absolute on the classpath. An IOException from load is caught
            // below: it prints the stack trace, and no dialog appears.
            FXMLLoader loader = new FXMLLoader(ToolPropertiesDialogController.class.getResource("/com/zalronix/view/ToolPropertiesDialog.fxml"));
            DialogPane dialogPane = loader.load();
            ToolPropertiesDialogController dialogController = loader.getController();
            dialogController.setParentController(controller);
            dialogController.setEditingTool(tool);
            dialogController.init(tool, controller);

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            dialog.initModality(Modality.APPLICATION_MODAL);
            // The owner window is the one showing the chart's root pane, so that pane must already
            // be in a scene.
            dialog.initOwner(controller.getChartRootPane().getScene().getWindow()); // Get window from controller
            dialog.setTitle("خصائص الأداة");
            dialog.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setParentController(ChartAreaController parentController) {
        this.parentController = parentController;
    }

    public void setEditingTool(AbstractDrawingTool tool) {
        this.editingTool = tool;
    }

    private void renderLevels(HasLevels hl) {
        // Both the visible rows and levelRows are cleared, so the two stay in step. For example,
        // three levels give three rows plus an add row, which makes four children.
        levelsBox.getChildren().clear();
        levelRows.clear();
        List<Level> levels = hl.getLevels();
        if (levels == null) return;
        for (int i = 0; i < levels.size(); ++i) {
            LevelRow row = new LevelRow(levels.get(i), i);
            levelRows.add(row);
            levelsBox.getChildren().add(row.hBox);
        }
        // Add button
        Button addBtn = new Button("+");
        addBtn.setOnAction(e -> {
            // The new level goes into the tool's list straight away. The re-render then rebuilds
            // every row from the Level objects, so edits in the old rows are dropped unless Apply
            // was pressed first.
            Level def = new Level(0.5, Color.LIGHTGRAY, 0.2, "New Level", true, LineStyle.SOLID);
            hl.getLevels().add(def);
            renderLevels(hl);
        });
        HBox addBox = new HBox(addBtn);
        addBox.setAlignment(Pos.CENTER_LEFT);
        levelsBox.getChildren().add(addBox);
    }

    private void saveLevels(HasLevels hl) {
        // Builds a new list in row order and replaces the tool's list with it. The visibility flag
        // is set to true for every level, whatever it was before.
        List<Level> out = new ArrayList<>();
        for (LevelRow row : levelRows) {
            double value = row.valueField.getValue();
            Color color = row.colorPicker.getValue();
            double opacity = row.opacitySlider.getValue();
            String label = row.labelField.getText();
            LineStyle style = row.lineStyleComboBox.getValue();
            out.add(new Level(value, color, opacity, label, true, style));
        }
        hl.setLevels(out);
    }

    private void showLevelsTab() {
        // The contains check stops the tab from being added twice when the dialog is filled again.
        if (!tabPane.getTabs().contains(levelsTab)) {
            tabPane.getTabs().add(levelsTab);
        }
        levelsTab.setDisable(false);
        levelsTab.setClosable(false);
    }

    private void hideLevelsTab() {
        // Removing a tab that is not in the pane does nothing.
        tabPane.getTabs().remove(levelsTab);
    }

    /** Helper for one row in the levels list. */
    private class LevelRow {
        final HBox hBox;
        final Spinner<Double> valueField;
        final ColorPicker colorPicker;
        final Slider opacitySlider;
        final TextField labelField;
        final ComboBox<LineStyle> lineStyleComboBox;
        final Button deleteBtn;
        LevelRow(Level lvl, int index) {
            // The double-valued spinner runs from -10 to 10 in steps of 0.001.
            valueField = new Spinner<>(-10, 10, lvl.getValue(), 0.001);
            colorPicker = new ColorPicker(lvl.getColor());
            // Opacity is limited to the range 0.0 to 1.0.
            opacitySlider = new Slider(0.0, 1.0, lvl.getOpacity());
            opacitySlider.setPrefWidth(70);
            labelField = new TextField(lvl.getLabel());
            lineStyleComboBox = new ComboBox<>(FXCollections.observableArrayList(LineStyle.values()));
            lineStyleComboBox.setValue(lvl.getLineStyle());
            deleteBtn = new Button("🗑");
            deleteBtn.setOnAction(e -> {
                // חיפוש ה-HasLevels בצורה בטוחה
                if (editingTool instanceof HasLevels hl) {
                    // List.remove(Object) takes out the first element equal to this level. The
                    // rows are then rebuilt, so the change takes effect without Apply.
                    hl.getLevels().remove(lvl);
                    renderLevels(hl);
                }
            });
            // The row shows, in order, the value, colour, opacity, line style, label and delete
            // button, spaced 6 pixels apart.
            hBox = new HBox(6,
                valueField, colorPicker, opacitySlider, lineStyleComboBox, labelField, deleteBtn
            );
            hBox.setAlignment(Pos.CENTER_LEFT);
        }
    }
}
