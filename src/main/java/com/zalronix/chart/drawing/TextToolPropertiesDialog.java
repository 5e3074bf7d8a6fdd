/*
 * Builds and shows a modal three-tab dialog for editing a TextTool's color, text and font. The tab
 * builders bind their controls straight to the tool through listeners, so edits reach the tool
 * while the dialog is still open, before any button is pressed. show then handles only the closing
 * button. Delete removes the tool through the chart controller after a second confirmation. OK
 * just asks for a redraw so the already-applied edits appear.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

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
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * معالج لحوار خصائص أداة النص
 */
public class TextToolPropertiesDialog {

    /**
     * Minute-precision pattern used only to fill the read-only time field of the Common tab.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Blocks in showAndWait until the dialog closes, so it must be called on the JavaFX
     * application thread. Cancel, or any result other than Delete and OK, leads to no action here.
     */
    public static void show(TextTool tool, ChartAreaController chartController) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Text Properties");
        dialog.setResizable(false);

        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all three editors stay reachable.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(400);

        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab(tool, chartController));
        tabPane.getTabs().add(commonTab);

        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab(tool, chartController));
        tabPane.getTabs().add(parametersTab);

        Tab styleTab = new Tab("Font");
        styleTab.setContent(createFontTab(tool, chartController));
        tabPane.getTabs().add(styleTab);

        dialog.getDialogPane().setContent(tabPane);

        // LEFT button data places Delete apart from OK and Cancel in the button bar.
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        // lookupButton finds the node only because the type was added to the pane's button types
        // on the line above; swapping the order would give null here.
        Button deleteButtonNode = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButtonNode.setStyle("-fx-text-fill: red;");

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent()) {
            // Identity comparison works because the result is the same ButtonType instance added
            // to the pane.
            if (result.get() == deleteButtonType) {
                // تأكيد الحذف
                Alert confirmDelete = new Alert(Alert.AlertType.CONFIRMATION);
                confirmDelete.setTitle("Delete Text");
                confirmDelete.setHeaderText("Are you sure you want to delete this text?");

                Optional<ButtonType> confirmResult = confirmDelete.showAndWait();
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    chartController.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // Nothing is copied from the controls here; the listeners already changed the
                // tool, and this only repaints the chart.
                chartController.requestRedraw();
            }
        }
    }

    private static VBox createCommonTab(TextTool tool, ChartAreaController chartController) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        // The default name comes from the identity hash, so two live tools get different names.
        // The field is filled anew each time the dialog opens.
        TextField nameField = new TextField("Text_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextArea descArea = new TextArea();
        descArea.setPrefWidth(250);
        descArea.setPrefHeight(60);
        descArea.setPromptText("Add description...");
        grid.add(descArea, 1, row++);

        // Color
        grid.add(new Label("Color:"), 0, row);
        ColorPicker colorPicker = new ColorPicker(tool.getTextColor());
        colorPicker.setPrefWidth(250);
        // Each color pick is written to the tool at once, with no wait for OK.
        colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setTextColor(newVal);
        });
        grid.add(colorPicker, 1, row++);

        // Position
        grid.add(new Label("Position:"), 0, row);
        HBox positionBox = new HBox(5);
        // A tool with no anchor time shows an empty field instead of failing on format.
        TextField timeField = new TextField(
                tool.getAnchorDateTime() != null ?
                        tool.getAnchorDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        timeField.setPrefWidth(120);
        // Time and price are shown for reference only; this dialog cannot move the tool.
        timeField.setEditable(false);
        timeField.setStyle("-fx-background-color: #f0f0f0;");

        // Five decimals, e.g. 1.2345 becomes 1.23450; String.format without a Locale uses the
        // default locale, so the separator may be a comma.
        TextField priceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        priceField.setPrefWidth(100);
        priceField.setEditable(false);
        priceField.setStyle("-fx-background-color: #f0f0f0;");

        positionBox.getChildren().addAll(timeField, priceField);
        grid.add(positionBox, 1, row++);

        // Draw as background checkbox
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, new Separator(), backgroundCheck);
        return content;
    }

    private static VBox createParametersTab(TextTool tool, ChartAreaController chartController) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        // Text content
        Label textLabel = new Label("Text Content:");
        TextArea textArea = new TextArea(tool.getText());
        textArea.setPrefHeight(150);
        textArea.setWrapText(true);
        // Each keystroke is pushed to the tool as it is typed.
        textArea.textProperty().addListener((obs, oldVal, newVal) -> {
            // Null or blank text is ignored, so the tool keeps its last non-blank text. Clearing
            // the area, or typing only spaces, leaves the previous text on the chart.
            if (newVal != null && !newVal.trim().isEmpty()) {
                tool.setText(newVal);
            }
        });

        // Text alignment
        Label alignmentLabel = new Label("Text Alignment:");
        ToggleGroup alignmentGroup = new ToggleGroup();
        HBox alignmentBox = new HBox(10);

        RadioButton leftAlign = new RadioButton("Left");
        leftAlign.setToggleGroup(alignmentGroup);
        // Left starts selected; the shared ToggleGroup keeps at most one of the three selected.
        leftAlign.setSelected(true);

        RadioButton centerAlign = new RadioButton("Center");
        centerAlign.setToggleGroup(alignmentGroup);

        RadioButton rightAlign = new RadioButton("Right");
        rightAlign.setToggleGroup(alignmentGroup);

        alignmentBox.getChildren().addAll(leftAlign, centerAlign, rightAlign);

        content.getChildren().addAll(
                textLabel, textArea,
                new Separator(),
                alignmentLabel, alignmentBox
        );

        return content;
    }

    private static VBox createFontTab(TextTool tool, ChartAreaController chartController) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;
        // The existing font seeds every control below and the initial preview.
        Font currentFont = tool.getFont();

        // Font family
        grid.add(new Label("Font:"), 0, row);
        ComboBox<String> fontFamilyCombo = new ComboBox<>();
        // Font.getFamilies lists the installed families. setValue still shows the current family
        // even if it is not in that list, because a ComboBox value need not be one of its items.
        fontFamilyCombo.getItems().addAll(Font.getFamilies());
        fontFamilyCombo.setValue(currentFont.getFamily());
        fontFamilyCombo.setPrefWidth(250);
        grid.add(fontFamilyCombo, 1, row++);

        // Font size
        grid.add(new Label("Size:"), 0, row);
        // Integers from 8 to 72 in steps of 1. The starting size is cast from double, so 12.7
        // becomes 12.
        Spinner<Integer> fontSizeSpinner = new Spinner<>(8, 72, (int) currentFont.getSize(), 1);
        fontSizeSpinner.setPrefWidth(250);
        fontSizeSpinner.setEditable(true);
        // On Enter the typed text is parsed and handed to the value factory. Text that is not an
        // integer, such as "abc", is replaced by the current value, so the editor never stays on
        // unparsable input.
        fontSizeSpinner.getEditor().setOnAction(e -> {
            try {
                int value = Integer.parseInt(fontSizeSpinner.getEditor().getText());
                fontSizeSpinner.getValueFactory().setValue(value);
            } catch (NumberFormatException ex) {
                fontSizeSpinner.getEditor().setText(fontSizeSpinner.getValue().toString());
            }
        });
        grid.add(fontSizeSpinner, 1, row++);

        // Font style
        grid.add(new Label("Style:"), 0, row);
        CheckBox boldCheck = new CheckBox("Bold");
        // Bold and italic are found by a case-insensitive substring test on the style name. For
        // example, "Bold Italic" ticks both boxes, and "Regular" ticks neither.
        boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
        CheckBox italicCheck = new CheckBox("Italic");
        italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));

        HBox styleBox = new HBox(20);
        styleBox.getChildren().addAll(boldCheck, italicCheck);
        grid.add(styleBox, 1, row++);

        // Text decorations
        grid.add(new Label("Effects:"), 0, row);
        CheckBox underlineCheck = new CheckBox("Underline");
        CheckBox strikethroughCheck = new CheckBox("Strikethrough");

        HBox decorBox = new HBox(20);
        decorBox.getChildren().addAll(underlineCheck, strikethroughCheck);
        grid.add(decorBox, 1, row++);

        // Preview
        grid.add(new Label("Preview:"), 0, row);
        Label previewLabel = new Label("The quick brown fox jumps over the lazy dog");
        previewLabel.setStyle("-fx-padding: 10; -fx-border-color: gray; -fx-border-width: 1;");
        previewLabel.setPrefWidth(250);
        previewLabel.setPrefHeight(50);
        grid.add(previewLabel, 1, row++);

        // Update font function
        Runnable updateFont = () -> {
            String family = fontFamilyCombo.getValue();
            int size = fontSizeSpinner.getValue();
            FontWeight weight = boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
            FontPosture posture = italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;

            // Font.font may return the nearest available face when the family lacks the requested
            // weight or posture.
            Font newFont = Font.font(family, weight, posture, size);
            tool.setFont(newFont);
            previewLabel.setFont(newFont);
        };

        // Add listeners
        fontFamilyCombo.valueProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
        fontSizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
        boldCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
        italicCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateFont.run());

        // Initialize preview
        previewLabel.setFont(currentFont);

        content.getChildren().addAll(grid);
        return content;
    }
}
