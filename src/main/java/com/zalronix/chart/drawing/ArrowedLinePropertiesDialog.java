/*
 * Shows a dialog for editing an arrowed line drawing: it builds a two-column grid of controls
 * preloaded from the tool's getters, and listeners keep the label controls and the arrow-position
 * checkboxes consistent. On Save the result converter writes every control value back into the
 * tool and asks the chart controller to redraw. On Delete it asks for confirmation before removing
 * the drawing and redrawing. Save and Delete yield true and any other button yields false; the
 * tool is only changed through these two paths, so Cancel leaves it as it was.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * 箭頭線工具屬性對話框
 */
public class ArrowedLinePropertiesDialog extends Dialog<Boolean> {
    
    /**
     * Source of every initial control value and target of saveProperties, edited in place rather
     * than copied.
     */
    private final ArrowedLineTool tool;
    /**
     * Used only after a button is pressed, to redraw after Save or to remove the drawing after a
     * confirmed Delete.
     */
    private final ChartAreaController chartController;
    
    // Line properties
    private ColorPicker lineColorPicker;
    private Spinner<Double> lineWidthSpinner;
    private Slider opacitySlider;
    private Label opacityValueLabel;
    private ComboBox<LineStyle> lineStyleCombo;
    
    // Arrow properties
    private ComboBox<ArrowedLineTool.ArrowType> arrowTypeCombo;
    private Spinner<Double> arrowLengthSpinner;
    private Spinner<Double> arrowAngleSpinner;
    private CheckBox showAtStartCheckBox;
    private CheckBox showAtEndCheckBox;
    
    // Label properties
    private CheckBox showLabelCheckBox;
    private TextField labelTextField;
    private ColorPicker textColorPicker;
    private Spinner<Integer> fontSizeSpinner;
    
    /**
     * 建構子
     */
    public ArrowedLinePropertiesDialog(ArrowedLineTool tool, ChartAreaController chartController) {
        // Both fields must be assigned before initializeDialog, because createContent reads the
        // tool's getters immediately.
        this.tool = tool;
        this.chartController = chartController;
        
        initializeDialog();
    }
    
    /**
     * 初始化對話框
     */
    private void initializeDialog() {
        setTitle("Arrowed Line Properties");
        setHeaderText("Configure arrow line appearance and properties");
        
        // Create content
        GridPane content = createContent();
        // Content is installed before the buttons are added, and all control fields exist once
        // createContent returns, so the result converter can read them.
        getDialogPane().setContent(content);
        
        // Create buttons
        createButtons();
        
        // Set result converter
        setResultConverter(this::handleButtonClick);
        
        // Set dialog properties
        getDialogPane().setMinWidth(500);
    }
    
    /**
     * 建立內容面板
     */
    private GridPane createContent() {
        // Captions go in column 0 and controls in column 1, while section headings, separators and
        // the Show Label checkbox span both columns.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));
        
        // Each add uses row++ after placing a control, so inserting a new row here shifts every
        // row below it without renumbering.
        int row = 0;
        
        // Line properties
        Label lineColorSectionLabel = new Label("Line Properties");
        lineColorSectionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(lineColorSectionLabel, 0, row++, 2, 1);
        
        grid.add(new Label("Line Color:"), 0, row);
        lineColorPicker = new ColorPicker(tool.getLineColor());
        lineColorPicker.setPrefWidth(150);
        grid.add(lineColorPicker, 1, row++);
        
        // Line width
        grid.add(new Label("Line Width:"), 0, row);
        // Allows widths from 0.5 to 10.0 in steps of 0.5; for example, one step up from 2.0 gives
        // 2.5.
        lineWidthSpinner = new Spinner<>(0.5, 10.0, tool.getLineWidth(), 0.5);
        lineWidthSpinner.setPrefWidth(150);
        lineWidthSpinner.setEditable(true);
        grid.add(lineWidthSpinner, 1, row++);
        
        // Line style
        grid.add(new Label("Line Style:"), 0, row);
        lineStyleCombo = new ComboBox<>();
        // Every LineStyle constant is offered, and the tool's current style is preselected.
        lineStyleCombo.getItems().addAll(LineStyle.values());
        lineStyleCombo.setValue(tool.getLineStyle());
        lineStyleCombo.setPrefWidth(150);
        grid.add(lineStyleCombo, 1, row++);
        
        // Opacity
        grid.add(new Label("Opacity:"), 0, row);
        // The opacity slider is built separately because it needs a companion label that shows the
        // live percentage.
        HBox opacityBox = createOpacityControl();
        grid.add(opacityBox, 1, row++);
        
        // Separator
        Separator separator1 = new Separator();
        separator1.setPadding(new Insets(5, 0, 5, 0));
        grid.add(separator1, 0, row++, 2, 1);
        
        // Arrow properties
        Label arrowSectionLabel = new Label("Arrow Properties");
        arrowSectionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(arrowSectionLabel, 0, row++, 2, 1);
        
        // Arrow type
        grid.add(new Label("Arrow Type:"), 0, row);
        arrowTypeCombo = new ComboBox<>();
        arrowTypeCombo.getItems().addAll(ArrowedLineTool.ArrowType.values());
        arrowTypeCombo.setValue(tool.getArrowType());
        arrowTypeCombo.setPrefWidth(150);
        grid.add(arrowTypeCombo, 1, row++);
        
        // Arrow length
        grid.add(new Label("Arrow Length:"), 0, row);
        // Allows lengths from 5 to 50 in steps of 2; for example, one step up from 10 gives 12.
        arrowLengthSpinner = new Spinner<>(5.0, 50.0, tool.getArrowLength(), 2.0);
        arrowLengthSpinner.setPrefWidth(150);
        arrowLengthSpinner.setEditable(true);
        grid.add(arrowLengthSpinner, 1, row++);
        
        // Arrow angle
        grid.add(new Label("Arrow Angle:"), 0, row);
        // Allows angles from 10 to 60 in steps of 5; the tooltip describes these as degrees.
        arrowAngleSpinner = new Spinner<>(10.0, 60.0, tool.getArrowAngle(), 5.0);
        arrowAngleSpinner.setPrefWidth(150);
        arrowAngleSpinner.setEditable(true);
        grid.add(arrowAngleSpinner, 1, row++);
        
        // Arrow position
        grid.add(new Label("Arrow Position:"), 0, row);
        HBox arrowPositionBox = new HBox(10);
        showAtStartCheckBox = new CheckBox("Start");
        showAtStartCheckBox.setSelected(tool.isShowAtStart());
        showAtEndCheckBox = new CheckBox("End");
        showAtEndCheckBox.setSelected(tool.isShowAtEnd());
        arrowPositionBox.getChildren().addAll(showAtStartCheckBox, showAtEndCheckBox);
        grid.add(arrowPositionBox, 1, row++);
        
        // Separator
        Separator separator2 = new Separator();
        separator2.setPadding(new Insets(5, 0, 5, 0));
        grid.add(separator2, 0, row++, 2, 1);
        
        // Label properties
        Label labelSectionLabel = new Label("Label Properties");
        labelSectionLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(labelSectionLabel, 0, row++, 2, 1);
        
        // Show label
        showLabelCheckBox = new CheckBox("Show Label");
        showLabelCheckBox.setSelected(tool.isShowLabel());
        grid.add(showLabelCheckBox, 0, row++, 2, 1);
        
        // Label text
        grid.add(new Label("Label Text:"), 0, row);
        labelTextField = new TextField(tool.getLabelText());
        labelTextField.setPrefWidth(150);
        labelTextField.setPromptText("Enter label text...");
        // The initial disabled state is set here because the showLabel listener in setupBindings
        // only fires on later changes, not for the starting value.
        labelTextField.setDisable(!tool.isShowLabel());
        grid.add(labelTextField, 1, row++);
        
        // Text color
        grid.add(new Label("Text Color:"), 0, row);
        textColorPicker = new ColorPicker(tool.getTextColor());
        textColorPicker.setPrefWidth(150);
        textColorPicker.setDisable(!tool.isShowLabel());
        grid.add(textColorPicker, 1, row++);
        
        // Font size
        grid.add(new Label("Font Size:"), 0, row);
        // Integer spinner for font sizes from 8 to 24 in steps of 1.
        fontSizeSpinner = new Spinner<>(8, 24, tool.getFontSize(), 1);
        fontSizeSpinner.setPrefWidth(150);
        fontSizeSpinner.setEditable(true);
        fontSizeSpinner.setDisable(!tool.isShowLabel());
        grid.add(fontSizeSpinner, 1, row++);
        
        // Setup bindings
        setupBindings();
        
        // Add tooltips
        addTooltips();
        
        return grid;
    }
    
    /**
     * 建立透明度控制
     */
    private HBox createOpacityControl() {
        HBox opacityBox = new HBox(5);
        
        // Opacity is a fraction from 0.1 to 1.0, so the lowest value displays as 10%.
        opacitySlider = new Slider(0.1, 1.0, tool.getOpacity());
        opacitySlider.setPrefWidth(110);
        opacitySlider.setShowTickLabels(false);
        opacitySlider.setShowTickMarks(false);
        
        // Uses the same formatter as the listener, so the text is correct before the slider is
        // first moved.
        opacityValueLabel = new Label(formatOpacityValue(tool.getOpacity()));
        opacityValueLabel.setPrefWidth(35);
        
        // Updates only run one way, from slider to label; the label is display-only.
        opacitySlider.valueProperty().addListener((obs, oldValue, newValue) -> {
            opacityValueLabel.setText(formatOpacityValue(newValue.doubleValue()));
        });
        
        opacityBox.getChildren().addAll(opacitySlider, opacityValueLabel);
        return opacityBox;
    }
    
    /**
     * 設定綁定關係
     */
    private void setupBindings() {
        // Enable/disable label controls based on showLabel checkbox
        showLabelCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
            // Disabling only blocks editing; saveProperties still writes the text, color and size
            // even when the label is hidden.
            labelTextField.setDisable(!newValue);
            textColorPicker.setDisable(!newValue);
            fontSizeSpinner.setDisable(!newValue);
        });
        
        // Update arrow position options
        showAtStartCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
            // Keeps at least one arrow position selected. For example, with only Start checked,
            // unchecking Start re-checks End. That re-check fires End's listener with true, which
            // does nothing, so there is no loop. These listeners do not run for the initial
            // values, so a tool with both flags false opens with both unchecked.
            if (!newValue && !showAtEndCheckBox.isSelected()) {
                showAtEndCheckBox.setSelected(true);
            }
        });
        
        // Mirror of the Start rule: unchecking End while Start is already unchecked re-selects
        // Start.
        showAtEndCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
            if (!newValue && !showAtStartCheckBox.isSelected()) {
                showAtStartCheckBox.setSelected(true);
            }
        });
    }
    
    /**
     * 加入提示訊息
     */
    private void addTooltips() {
        lineColorPicker.setTooltip(new Tooltip("Choose the line color"));
        // Ranges quoted in these tooltips repeat the spinner bounds in createContent and must be
        // edited together with them.
        lineWidthSpinner.setTooltip(new Tooltip("Set the line thickness (0.5 - 10.0)"));
        lineStyleCombo.setTooltip(new Tooltip("Select the line style"));
        opacitySlider.setTooltip(new Tooltip("Adjust the line transparency"));
        
        arrowTypeCombo.setTooltip(new Tooltip("Select the arrow head style"));
        arrowLengthSpinner.setTooltip(new Tooltip("Set the arrow head length (5 - 50)"));
        arrowAngleSpinner.setTooltip(new Tooltip("Set the arrow head angle (10 - 60 degrees)"));
        
        showAtStartCheckBox.setTooltip(new Tooltip("Show arrow at the start of the line"));
        showAtEndCheckBox.setTooltip(new Tooltip("Show arrow at the end of the line"));
        
        showLabelCheckBox.setTooltip(new Tooltip("Show or hide the label text"));
        labelTextField.setTooltip(new Tooltip("Enter the text to display on the line"));
        textColorPicker.setTooltip(new Tooltip("Choose the label text color"));
        fontSizeSpinner.setTooltip(new Tooltip("Set the font size for label text (8 - 24)"));
    }
    
    /**
     * 建立按鈕
     */
    private void createButtons() {
        // handleButtonClick identifies buttons by this ButtonData, not by ButtonType instance:
        // OK_DONE means save, and LEFT marks Delete and places it on the left of the button bar.
        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        
        getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType, deleteButtonType);
        
        // Style the delete button
        Button deleteButton = (Button) getDialogPane().lookupButton(deleteButtonType);
        if (deleteButton != null) {
            deleteButton.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }
    }
    
    /**
     * 處理按鈕點擊
     */
    private Boolean handleButtonClick(ButtonType buttonType) {
        // Cancel, and any other ButtonData such as closing the window, falls through to the false
        // result.
        if (buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // Save - apply properties
            saveProperties();
            return true;
        } else if (buttonType.getButtonData() == ButtonBar.ButtonData.LEFT) {
            // Delete - remove tool
            deleteTool();
            // Reports true after deleteTool returns, once its nested confirmation alert has been
            // shown and closed.
            return true;
        }
        
        // Cancel - do nothing
        return false;
    }
    
    /**
     * 儲存屬性設定
     */
    private void saveProperties() {
        // Apply properties to tool
        tool.setLineColor(lineColorPicker.getValue());
        tool.setLineWidth(lineWidthSpinner.getValue());
        tool.setLineStyle(lineStyleCombo.getValue());
        // Stored as the raw fraction between 0.1 and 1.0, not the percentage shown in the label.
        tool.setOpacity(opacitySlider.getValue());
        
        tool.setArrowType(arrowTypeCombo.getValue());
        tool.setArrowLength(arrowLengthSpinner.getValue());
        tool.setArrowAngle(arrowAngleSpinner.getValue());
        tool.setShowAtStart(showAtStartCheckBox.isSelected());
        tool.setShowAtEnd(showAtEndCheckBox.isSelected());
        
        tool.setShowLabel(showLabelCheckBox.isSelected());
        // Text is saved even when Show Label is unchecked, so it reappears if the label is
        // re-enabled later.
        tool.setLabelText(labelTextField.getText());
        tool.setTextColor(textColorPicker.getValue());
        tool.setFontSize(fontSizeSpinner.getValue());
        
        // Redraw chart
        chartController.redrawChart();
    }
    
    /**
     * 刪除工具
     */
    private void deleteTool() {
        // Shown modally from inside the result converter, so the parent dialog closes only after
        // this alert is answered.
        Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
        confirmation.setTitle("Confirm Delete");
        confirmation.setHeaderText("Delete Arrow Line");
        confirmation.setContentText("Are you sure you want to delete this arrow line?");
        
        confirmation.showAndWait().ifPresent(response -> {
            // Only the alert's standard OK removes the line; Cancel gives another ButtonType, and
            // closing the alert gives an empty Optional, so nothing happens in either case.
            if (response == ButtonType.OK) {
                // The drawing is removed before redrawing, so the repaint no longer includes it.
                chartController.removeDrawing(tool);
                chartController.redrawChart();
            }
        });
    }
    
    /**
     * 格式化透明度值
     */
    private String formatOpacityValue(double opacity) {
        // Scales to a percentage, rounds to a whole number with %.0f and appends a literal percent
        // sign; for example, 0.756 becomes "76%" and 0.1 becomes "10%".
        return String.format("%.0f%%", opacity * 100);
    }
}
