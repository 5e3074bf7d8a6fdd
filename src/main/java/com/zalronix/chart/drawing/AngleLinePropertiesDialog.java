/*
 * Shows an editing dialog for an AngleLineTool, with controls prefilled from the tool's current
 * values. Saving copies every control value back into the tool and returns true. Delete asks for
 * confirmation and, if the user confirms, removes the tool through the chart controller and
 * returns true. Any other button returns false. The constructor stores the tool before
 * initializeDialog runs, because createContent reads the tool's getters to fill the controls.
 * createContent also creates every control field before setupBindings and addTooltips read them.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import javafx.beans.binding.BooleanBinding;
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
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

/**
 * Properties dialog for angle line drawing tool.
 * Provides configuration options including line styling
 * and information display controls.
 */
public class AngleLinePropertiesDialog extends Dialog<Boolean> {
    
    /**
     * Values are written into this object only in saveProperties, so the tool is left as it was
     * until Save is pressed.
     */
    private final AngleLineTool tool;
    /**
     * Used only by deleteTool, to remove the drawing from the chart.
     */
    private final ChartAreaController chartController;
    
    // Line controls
    private ColorPicker lineColorPicker;
    private Spinner<Double> lineWidthSpinner;
    private Slider opacitySlider;
    private Label opacityValueLabel;
    private ComboBox<AngleLineTool.LineStyle> lineStyleCombo;
    
    // Display options
    private CheckBox showAngleCheckBox;
    private CheckBox showLengthCheckBox;
    private CheckBox showPriceChangeCheckBox;
    
    // Text styling
    private ColorPicker textColorPicker;
    private ColorPicker backgroundColorPicker;
    private Spinner<Integer> fontSizeSpinner;
    
    public AngleLinePropertiesDialog(AngleLineTool tool, ChartAreaController chartController) {
        this.tool = tool;
        this.chartController = chartController;
        
        // Must run after both fields are assigned, since building the content reads the tool's
        // current properties.
        initializeDialog();
    }
    
    private void initializeDialog() {
        setTitle("Angle Line Properties");
        setHeaderText("Configure angle line appearance and information display");
        
        // Create content
        GridPane content = createContent();
        getDialogPane().setContent(content);
        
        // Add buttons
        createButtons();
        
        // Set result converter
        setResultConverter(dialogButton -> handleButtonClick(dialogButton));
        
        // Style the dialog
        getDialogPane().setMinWidth(450);
    }
    
    private GridPane createContent() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 20));
        
        // Row cursor for the grid. A label placed in column 0 does not advance it, so the control
        // added next in column 1 shares that row and then increments it. Full-width items span two
        // columns and advance it on their own.
        int row = 0;
        
        // Line properties section
        Label lineSection = new Label("Line Properties");
        lineSection.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(lineSection, 0, row++, 2, 1);
        
        // Line color
        grid.add(new Label("Line Color:"), 0, row);
        lineColorPicker = new ColorPicker(tool.getLineColor());
        lineColorPicker.setPrefWidth(150);
        grid.add(lineColorPicker, 1, row++);
        
        // Line width
        grid.add(new Label("Line Width:"), 0, row);
        // Range 0.5 to 10.0 in steps of 0.5, matching the tooltip text. The starting value comes
        // from the tool.
        lineWidthSpinner = new Spinner<>(0.5, 10.0, tool.getLineWidth(), 0.5);
        lineWidthSpinner.setPrefWidth(150);
        // Editable, so the user can type a width as well as use the arrows.
        lineWidthSpinner.setEditable(true);
        grid.add(lineWidthSpinner, 1, row++);
        
        // Line style
        grid.add(new Label("Line Style:"), 0, row);
        lineStyleCombo = new ComboBox<>();
        // Offers every constant of the tool's own nested LineStyle enum, in declaration order.
        lineStyleCombo.getItems().addAll(AngleLineTool.LineStyle.values());
        lineStyleCombo.setValue(tool.getLineStyle());
        lineStyleCombo.setPrefWidth(150);
        grid.add(lineStyleCombo, 1, row++);
        
        // Opacity
        grid.add(new Label("Opacity:"), 0, row);
        // Building this control also assigns the opacitySlider and opacityValueLabel fields, which
        // saveProperties and addTooltips use later.
        grid.add(createOpacityControl(), 1, row++);
        
        // Separator
        Separator sep1 = new Separator();
        sep1.setPadding(new Insets(5, 0, 5, 0));
        grid.add(sep1, 0, row++, 2, 1);
        
        // Display options section
        Label displaySection = new Label("Display Options");
        displaySection.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(displaySection, 0, row++, 2, 1);
        
        // Show angle
        showAngleCheckBox = new CheckBox("Show Angle");
        showAngleCheckBox.setSelected(tool.isShowAngle());
        // Each checkbox spans both columns, so it has no separate label.
        grid.add(showAngleCheckBox, 0, row++, 2, 1);
        
        // Show length
        showLengthCheckBox = new CheckBox("Show Length");
        showLengthCheckBox.setSelected(tool.isShowLength());
        grid.add(showLengthCheckBox, 0, row++, 2, 1);
        
        // Show price change
        showPriceChangeCheckBox = new CheckBox("Show Price Change");
        showPriceChangeCheckBox.setSelected(tool.isShowPriceChange());
        grid.add(showPriceChangeCheckBox, 0, row++, 2, 1);
        
        // Separator
        Separator sep2 = new Separator();
        sep2.setPadding(new Insets(5, 0, 5, 0));
        grid.add(sep2, 0, row++, 2, 1);
        
        // Text styling section
        Label textSection = new Label("Text Properties");
        textSection.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");
        grid.add(textSection, 0, row++, 2, 1);
        
        // Text color
        grid.add(new Label("Text Color:"), 0, row);
        textColorPicker = new ColorPicker(tool.getTextColor());
        textColorPicker.setPrefWidth(150);
        grid.add(textColorPicker, 1, row++);
        
        // Background color
        grid.add(new Label("Background Color:"), 0, row);
        backgroundColorPicker = new ColorPicker(tool.getBackgroundColor());
        backgroundColorPicker.setPrefWidth(150);
        grid.add(backgroundColorPicker, 1, row++);
        
        // Font size
        grid.add(new Label("Font Size:"), 0, row);
        // Integer spinner from 8 to 24 in steps of 1, matching its tooltip.
        fontSizeSpinner = new Spinner<>(8, 24, tool.getFontSize(), 1);
        fontSizeSpinner.setPrefWidth(150);
        fontSizeSpinner.setEditable(true);
        grid.add(fontSizeSpinner, 1, row++);
        
        // Setup bindings
        setupBindings();
        
        // Add tooltips
        addTooltips();
        
        return grid;
    }
    
    private HBox createOpacityControl() {
        HBox opacityBox = new HBox(5);
        
        // The minimum of 0.1 means the slider cannot make the line fully transparent. The maximum
        // is 1.0, fully opaque.
        opacitySlider = new Slider(0.1, 1.0, tool.getOpacity());
        opacitySlider.setPrefWidth(110);
        opacitySlider.setShowTickLabels(false);
        opacitySlider.setShowTickMarks(false);
        
        // The label starts from the tool's opacity, and the listener below keeps it in step with
        // the slider.
        opacityValueLabel = new Label(formatOpacityValue(tool.getOpacity()));
        opacityValueLabel.setPrefWidth(35);
        
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            opacityValueLabel.setText(formatOpacityValue(newVal.doubleValue()));
        });
        
        opacityBox.getChildren().addAll(opacitySlider, opacityValueLabel);
        return opacityBox;
    }
    
    private void setupBindings() {
        // Enable/disable text controls based on display options
        BooleanBinding anyDisplayOptionSelected = showAngleCheckBox.selectedProperty()
            .or(showLengthCheckBox.selectedProperty())
            .or(showPriceChangeCheckBox.selectedProperty());
        
        // The three text controls are disabled whenever none of the display checkboxes is ticked.
        // For example, if all three are unchecked, the OR binding is false, its negation is true,
        // and the controls grey out. Ticking any one box enables them again.
        textColorPicker.disableProperty().bind(anyDisplayOptionSelected.not());
        backgroundColorPicker.disableProperty().bind(anyDisplayOptionSelected.not());
        fontSizeSpinner.disableProperty().bind(anyDisplayOptionSelected.not());
    }
    
    private void addTooltips() {
        lineColorPicker.setTooltip(new Tooltip("Choose the line color"));
        lineWidthSpinner.setTooltip(new Tooltip("Set the line thickness (0.5 - 10.0)"));
        lineStyleCombo.setTooltip(new Tooltip("Select the line style"));
        opacitySlider.setTooltip(new Tooltip("Adjust the line transparency"));
        
        showAngleCheckBox.setTooltip(new Tooltip("Display the angle of the line"));
        showLengthCheckBox.setTooltip(new Tooltip("Display the length of the line in pixels"));
        showPriceChangeCheckBox.setTooltip(new Tooltip("Display the price change and percentage"));
        
        textColorPicker.setTooltip(new Tooltip("Choose the text color for information display"));
        backgroundColorPicker.setTooltip(new Tooltip("Choose the background color for the info box"));
        fontSizeSpinner.setTooltip(new Tooltip("Set the font size for information text (8 - 24)"));
    }
    
    private void createButtons() {
        // handleButtonClick tells the buttons apart by their ButtonData, not by their label text.
        // Changing OK_DONE or LEFT here would also change which action runs.
        ButtonType saveButton = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        
        getDialogPane().getButtonTypes().addAll(saveButton, cancelButton, deleteButton);
        
        // Style delete button
        Button deleteBtn = (Button) getDialogPane().lookupButton(deleteButton);
        // lookupButton only finds buttons already added to the pane, which is why the addAll call
        // must come first.
        if (deleteBtn != null) {
            deleteBtn.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }
    }
    
    /**
     * Runs as the result converter. It returns true for Save and for a confirmed Delete, and false
     * for Cancel, a declined Delete, or any other button.
     */
    private Boolean handleButtonClick(ButtonType buttonType) {
        if (buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            saveProperties();
            return true;
        } else if (buttonType.getButtonData() == ButtonBar.ButtonData.LEFT) {
            // Delete button
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Confirm Delete");
            confirm.setHeaderText("Delete Angle Line");
            confirm.setContentText("Are you sure you want to delete this angle line?");
            
            // If the alert closes without a button choice, orElse treats that as CANCEL, so only
            // an explicit OK deletes the tool.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
                deleteTool();
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Writes all ten values, including the text settings even when their controls are disabled, so
     * those settings keep whatever values the controls held.
     */
    private void saveProperties() {
        // Apply all values to the tool
        tool.setLineColor(lineColorPicker.getValue());
        tool.setLineWidth(lineWidthSpinner.getValue());
        tool.setLineStyle(lineStyleCombo.getValue());
        // Opacity is stored as a fraction between 0.1 and 1.0, not as the percentage shown in the
        // label.
        tool.setOpacity(opacitySlider.getValue());
        
        tool.setShowAngle(showAngleCheckBox.isSelected());
        tool.setShowLength(showLengthCheckBox.isSelected());
        tool.setShowPriceChange(showPriceChangeCheckBox.isSelected());
        
        tool.setTextColor(textColorPicker.getValue());
        tool.setBackgroundColor(backgroundColorPicker.getValue());
        tool.setFontSize(fontSizeSpinner.getValue());
    }
    
    private void deleteTool() {
        // Deletion goes only through the controller. The tool's own properties are left unchanged.
        chartController.removeDrawing(tool);
    }
    
    /**
     * Converts a fraction to a whole percentage with a percent sign. For example, 0.456 × 100 =
     * 45.6, which "%.0f" rounds to "46%".
     */
    private String formatOpacityValue(double opacity) {
        return String.format("%.0f%%", opacity * 100);
    }
}
