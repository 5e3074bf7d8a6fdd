/*
 * Lets the user edit one existing arrow drawing. The constructor builds three tabs of controls,
 * copies the arrow's current settings into them, and then adds Delete, OK and Cancel buttons. The
 * result converter settles the outcome. OK writes every control value back to the arrow and yields
 * true. Delete asks for confirmation, removes the arrow through the chart controller if confirmed,
 * and yields false. Cancel yields false and leaves the arrow unchanged. The controls are fields
 * shared by the tab builders, the loader and the applier, so all tabs must be built before
 * properties are loaded.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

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
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

/**
 * Properties dialog for arrows
 */
public class ArrowPropertiesDialog extends Dialog<Boolean> {
    /**
     * The drawing being edited: it is read while building and loading, and written only when OK is
     * pressed.
     */
    private final ArrowTool arrowTool;
    /**
     * Used only to remove the arrow after a confirmed delete.
     */
    private final ChartAreaController chartController;
    
    // UI Components
    private ComboBox<ArrowTool.ArrowStyle> styleComboBox;
    /**
     * Each control below is created by a tab builder, filled by loadCurrentProperties and read
     * back by applyProperties.
     */
    private ColorPicker colorPicker;
    private Spinner<Double> sizeSpinner;
    private Slider opacitySlider;
    private CheckBox showLabelCheckBox;
    private TextField customLabelField;
    private ColorPicker labelColorPicker;
    private ColorPicker labelBackgroundPicker;
    private Spinner<Integer> fontSizeSpinner;
    
    public ArrowPropertiesDialog(ArrowTool arrowTool, ChartAreaController chartController) {
        this.arrowTool = arrowTool;
        this.chartController = chartController;
        
        // Set title
        setTitle("Arrow Properties");
        setResizable(false);
        
        // Initialize UI
        initializeContent();
        
        // Load current properties
        loadCurrentProperties();
        
        // Add custom buttons
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // LEFT button data makes the button bar place Delete at its left end, apart from OK and
        // Cancel.
        getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);
        
        // Style delete button
        Button deleteButton = (Button) getDialogPane().lookupButton(deleteButtonType);
        // lookupButton finds the button only after its type has been added to the pane, so this
        // must follow the addAll above.
        deleteButton.setStyle("-fx-text-fill: red;");
        
        // Result converter
        setResultConverter(dialogButton -> {
            // The confirmation alert is modal inside the closing dialog, and the arrow is removed
            // only if the user presses OK in that alert.
            if (dialogButton == deleteButtonType) {
                // Show confirmation
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("Delete Arrow");
                confirm.setHeaderText("Are you sure you want to delete this arrow?");
                confirm.showAndWait().ifPresent(response -> {
                    if (response == ButtonType.OK) {
                        chartController.removeDrawing(arrowTool);
                    }
                });
                // Delete yields false whether or not it was confirmed, so callers cannot tell a
                // delete from a cancel by the result alone.
                return false;
            } else if (dialogButton == ButtonType.OK) {
                // The arrow is updated before true is returned, so callers already see the new
                // values when they get the result.
                applyProperties();
                return true;
            }
            // Reached for Cancel and for closing the window.
            return false;
        });
    }
    
    private void initializeContent() {
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all three stay available for the dialog's whole life.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(300);
        
        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab());
        tabPane.getTabs().add(commonTab);
        
        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab());
        tabPane.getTabs().add(parametersTab);
        
        // Label tab (for custom label)
        Tab labelTab = new Tab("Label");
        labelTab.setContent(createLabelTab());
        tabPane.getTabs().add(labelTab);
        
        getDialogPane().setContent(tabPane);
    }
    
    private VBox createCommonTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Arrow style type
        grid.add(new Label("Type:"), 0, row);
        styleComboBox = new ComboBox<>();
        styleComboBox.getItems().addAll(ArrowTool.ArrowStyle.values());
        styleComboBox.setPrefWidth(250);
        // Shows each style by its toString; the combo box is not made editable, so fromString is
        // never needed to parse typed text.
        styleComboBox.setConverter(new StringConverter<ArrowTool.ArrowStyle>() {
            @Override
            public String toString(ArrowTool.ArrowStyle style) {
                return style != null ? style.toString() : "";
            }
            
            @Override
            public ArrowTool.ArrowStyle fromString(String string) {
                return null;
            }
        });
        // The handler reads colorPicker and showLabelCheckBox, which are created later in the
        // build, so it relies on every tab existing before it first fires.
        styleComboBox.setOnAction(e -> {
            // Update default color when style changes
            ArrowTool.ArrowStyle selected = styleComboBox.getValue();
            if (selected != null) {
                // Update color if it still matches the tool's current style default
                if (colorPicker.getValue().equals(arrowTool.getArrowStyle().getDefaultColor())) {
                    colorPicker.setValue(selected.getDefaultColor());
                }
                // Update label visibility for price arrows
                if (selected.isShowPrice() && !showLabelCheckBox.isSelected()) {
                    showLabelCheckBox.setSelected(true);
                }
            }
        });
        grid.add(styleComboBox, 1, row++);
        
        // Color
        grid.add(new Label("Color:"), 0, row);
        colorPicker = new ColorPicker();
        colorPicker.setPrefWidth(250);
        grid.add(colorPicker, 1, row++);
        
        // Size
        grid.add(new Label("Size:"), 0, row);
        // Range 10 to 100, starting at 30, step 5; editable so other values in range can be typed.
        sizeSpinner = new Spinner<>(10.0, 100.0, 30.0, 5.0);
        sizeSpinner.setPrefWidth(250);
        sizeSpinner.setEditable(true);
        grid.add(sizeSpinner, 1, row++);
        
        // Opacity
        grid.add(new Label("Opacity:"), 0, row);
        HBox opacityBox = new HBox(5);
        // Opacity runs from 0 to 1, with 0.9 as the value before loading; ticks fall every 0.25.
        opacitySlider = new Slider(0, 1, 0.9);
        opacitySlider.setPrefWidth(200);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        opacitySlider.setMajorTickUnit(0.25);
        // Shown as a whole percent, e.g. 0.9 becomes "90%"; the listener keeps it in step,
        // including when loadCurrentProperties sets the slider.
        Label opacityValue = new Label(String.format("%.0f%%", opacitySlider.getValue() * 100));
        opacityValue.setPrefWidth(40);
        opacitySlider.valueProperty().addListener((obs, old, val) -> 
            opacityValue.setText(String.format("%.0f%%", val.doubleValue() * 100)));
        opacityBox.getChildren().addAll(opacitySlider, opacityValue);
        grid.add(opacityBox, 1, row++);
        
        content.getChildren().add(grid);
        return content;
    }
    
    private VBox createParametersTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Position info (read-only)
        grid.add(new Label("Position:"), 0, row);
        HBox posBox = new HBox(5);
        
        // The position is only displayed here; both fields are read-only and nothing on this tab
        // is written back to the arrow.
        LocalDateTime dateTime = arrowTool.getStartDateTime();
        // A null start time shows an empty field instead of throwing.
        String dateStr = dateTime != null ? 
            dateTime.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")) : "";
        TextField dateField = new TextField(dateStr);
        dateField.setPrefWidth(120);
        dateField.setEditable(false);
        
        // The price is shown with five decimals, e.g. 1.2345 becomes "1.23450".
        TextField priceField = new TextField(String.format("%.5f", arrowTool.getStartPrice()));
        priceField.setPrefWidth(100);
        priceField.setEditable(false);
        
        posBox.getChildren().addAll(dateField, priceField);
        grid.add(posBox, 1, row++);
        
        // Additional parameters
        grid.add(new Label("Description:"), 0, row);
        TextArea descArea = new TextArea();
        descArea.setPrefRowCount(3);
        descArea.setPrefWidth(250);
        descArea.setPromptText("Add a description for this arrow...");
        grid.add(descArea, 1, row++);
        
        content.getChildren().add(grid);
        return content;
    }
    
    private VBox createLabelTab() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Show label checkbox
        showLabelCheckBox = new CheckBox("Show Label");
        grid.add(showLabelCheckBox, 0, row);
        grid.add(new Label(""), 1, row++);
        
        // Custom label text
        grid.add(new Label("Custom Text:"), 0, row);
        customLabelField = new TextField();
        customLabelField.setPrefWidth(250);
        customLabelField.setPromptText("Optional custom text");
        // While Show Label is unchecked, the label controls are disabled but keep their values,
        // and applyProperties still copies them to the arrow.
        customLabelField.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(customLabelField, 1, row++);
        
        // Label text color
        grid.add(new Label("Text Color:"), 0, row);
        labelColorPicker = new ColorPicker(Color.WHITE);
        labelColorPicker.setPrefWidth(250);
        labelColorPicker.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(labelColorPicker, 1, row++);
        
        // Label background
        grid.add(new Label("Background:"), 0, row);
        // deriveColor with a last factor of 0.7 gives black at 70% opacity as the starting
        // background.
        labelBackgroundPicker = new ColorPicker(Color.BLACK.deriveColor(0, 1, 1, 0.7));
        labelBackgroundPicker.setPrefWidth(250);
        labelBackgroundPicker.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(labelBackgroundPicker, 1, row++);
        
        // Font size
        grid.add(new Label("Font Size:"), 0, row);
        // Font size runs from 8 to 24, starting at 12, step 1.
        fontSizeSpinner = new Spinner<>(8, 24, 12, 1);
        fontSizeSpinner.setPrefWidth(250);
        fontSizeSpinner.setEditable(true);
        fontSizeSpinner.disableProperty().bind(showLabelCheckBox.selectedProperty().not());
        grid.add(fontSizeSpinner, 1, row++);
        
        // Note for price arrows
        if (arrowTool.getArrowStyle().isShowPrice()) {
            Label note = new Label("Note: This arrow type automatically shows price.");
            note.setStyle("-fx-text-fill: gray; -fx-font-size: 11px;");
            note.setWrapText(true);
            // Spans both grid columns so the wrapped text can use the full width.
            grid.add(note, 0, row++, 2, 1);
        }
        
        content.getChildren().add(grid);
        return content;
    }
    
    private void loadCurrentProperties() {
        // Style is set before colour and label flag, so anything the style handler may change in
        // those controls is overwritten by the saved values that follow.
        styleComboBox.setValue(arrowTool.getArrowStyle());
        colorPicker.setValue(arrowTool.getArrowColor());
        sizeSpinner.getValueFactory().setValue(arrowTool.getArrowSize());
        opacitySlider.setValue(arrowTool.getOpacity());
        showLabelCheckBox.setSelected(arrowTool.isShowLabel());
        customLabelField.setText(arrowTool.getCustomLabel());
        labelColorPicker.setValue(arrowTool.getLabelColor());
        labelBackgroundPicker.setValue(arrowTool.getLabelBackground());
        fontSizeSpinner.getValueFactory().setValue(arrowTool.getFontSize());
    }
    
    /**
     * Copies every control to the arrow in one pass, including the custom text and label colours
     * even when the label is switched off.
     */
    private void applyProperties() {
        arrowTool.setArrowStyle(styleComboBox.getValue());
        arrowTool.setArrowColor(colorPicker.getValue());
        arrowTool.setArrowSize(sizeSpinner.getValue());
        arrowTool.setOpacity(opacitySlider.getValue());
        arrowTool.setShowLabel(showLabelCheckBox.isSelected());
        arrowTool.setCustomLabel(customLabelField.getText());
        arrowTool.setLabelColor(labelColorPicker.getValue());
        arrowTool.setLabelBackground(labelBackgroundPicker.getValue());
        arrowTool.setFontSize(fontSizeSpinner.getValue());
    }
}
