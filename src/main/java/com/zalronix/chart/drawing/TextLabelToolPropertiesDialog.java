/*
 * Builds and shows a modal, four-tab editor for a single text label drawn on a chart. Each tab
 * reads the tool's current values into controls, and the control listeners write changes straight
 * back to the tool while the dialog is open. The dialog result only decides what happens
 * afterwards: Delete asks for confirmation and then removes the tool through the controller, and
 * OK asks the controller to redraw. Some controls only display values or are never read back into
 * the tool.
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
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Диалог свойств для текстовых подписей
 */
public class TextLabelToolPropertiesDialog {
    
    /**
     * Formats the label's start time as year.month.day and 24-hour hour:minute for the read-only
     * position field on the Common tab.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    /**
     * Blocks until the dialog closes, because it uses showAndWait, so it must run on the JavaFX
     * application thread. The tool has already been changed by the tab listeners before the result
     * is checked. Cancel therefore does not undo anything. It only skips the redraw that OK
     * triggers.
     */
    public static void show(TextLabelTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Label Properties");
        dialog.setResizable(false);
        
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(450);
        
        // Общая вкладка
        Tab commonTab = new Tab("Common");
        // Each tab builder receives the same tool instance, so edits made on one tab are visible
        // in the tool's getters used by the other tabs' listeners.
        commonTab.setContent(createCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);
        
        // Вкладка параметров
        Tab paramsTab = new Tab("Parameters");
        paramsTab.setContent(createParametersTab(tool, controller));
        tabPane.getTabs().add(paramsTab);
        
        // Вкладка шрифта
        Tab fontTab = new Tab("Font");
        fontTab.setContent(createFontTab(tool, controller));
        tabPane.getTabs().add(fontTab);
        
        // Вкладка стиля
        Tab styleTab = new Tab("Style");
        styleTab.setContent(createStyleTab(tool, controller));
        tabPane.getTabs().add(styleTab);
        
        dialog.getDialogPane().setContent(tabPane);
        
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // Delete uses ButtonData.LEFT, which places it apart from OK and Cancel in the button bar.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);
        
        // lookupButton only finds a node after its button type is in the pane's list, so this must
        // follow the addAll above.
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButton.setStyle("-fx-text-fill: red;");
        
        Optional<ButtonType> result = dialog.showAndWait();
        
        // Any result other than Delete or OK, including Cancel, falls through with no call to the
        // controller.
        if (result.isPresent()) {
            if (result.get() == deleteButtonType) {
                Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
                confirmDialog.setTitle("Delete Label");
                confirmDialog.setHeaderText("Are you sure you want to delete this label?");
                
                Optional<ButtonType> confirmResult = confirmDialog.showAndWait();
                // Only an explicit OK in the confirmation deletes. Cancelling or closing the alert
                // leaves the label in place.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                controller.requestRedraw();
            }
        }
    }
    
    /**
     * Builds the Common tab. Only the text colour picker writes back to the tool. The position
     * fields show the tool's anchor point but cannot be edited.
     */
    private static VBox createCommonTab(TextLabelTool tool, ChartAreaController controller) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Название
        grid.add(new Label("Name:"), 0, row);
        // The default name comes from the tool's identity hash, so it differs between tool
        // instances but is not stable across runs.
        TextField nameField = new TextField(
            "Label_" + System.identityHashCode(tool)
        );
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);
        
        // Описание
        grid.add(new Label("Description:"), 0, row);
        TextArea descArea = new TextArea();
        descArea.setPrefWidth(250);
        descArea.setPrefHeight(60);
        descArea.setPromptText("Add description...");
        grid.add(descArea, 1, row++);
        
        // Цвет текста
        grid.add(new Label("Text Color:"), 0, row);
        ColorPicker colorPicker = new ColorPicker(tool.getLabelColor());
        colorPicker.setPrefWidth(250);
        // Applies each picked colour to the tool immediately, without waiting for OK.
        colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setLabelColor(newVal);
        });
        grid.add(colorPicker, 1, row++);
        
        // Позиция
        grid.add(new Label("Position:"), 0, row);
        HBox posBox = new HBox(5);
        // A null start time shows an empty field instead of throwing.
        TextField dateField = new TextField(
            tool.getStartDateTime() != null ? 
            tool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        dateField.setPrefWidth(120);
        dateField.setEditable(false);
        dateField.setStyle("-fx-background-color: #f0f0f0;");
        
        // Five decimal places are shown, so a price of 1.2345 displays as 1.23450. String.format
        // uses the default locale, so the decimal separator can be a comma.
        TextField priceField = new TextField(
            String.format("%.5f", tool.getStartPrice())
        );
        priceField.setPrefWidth(100);
        priceField.setEditable(false);
        priceField.setStyle("-fx-background-color: #f0f0f0;");
        
        posBox.getChildren().addAll(dateField, priceField);
        grid.add(posBox, 1, row++);
        
        CheckBox drawAsBackground = new CheckBox("Draw object as background");
        drawAsBackground.setSelected(false);
        
        vbox.getChildren().addAll(
            grid,
            new Separator(),
            drawAsBackground
        );
        
        return vbox;
    }
    
    /**
     * Builds the Parameters tab, which holds the label text, a three-by-three anchor chooser and a
     * tooltip field.
     */
    private static VBox createParametersTab(TextLabelTool tool, ChartAreaController controller) {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(15));
        
        // Текст label
        Label labelLabel = new Label("Label Text:");
        TextField labelField = new TextField(tool.getLabel());
        labelField.setPromptText("Enter label text...");
        labelField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Blank or whitespace-only input is ignored, so clearing the field keeps the tool's
            // previous non-blank text.
            if (newVal != null && !newVal.trim().isEmpty()) {
                tool.setLabel(newVal);
            }
        });
        
        // Позиция якоря
        Label anchorLabel = new Label("Anchor Position:");
        ToggleGroup anchorGroup = new ToggleGroup();
        
        GridPane anchorGrid = new GridPane();
        anchorGrid.setHgap(10);
        anchorGrid.setVgap(10);
        
        String[] anchorNames = {
            "Top Left", "Top Center", "Top Right",
            "Middle Left", "Center", "Middle Right",
            "Bottom Left", "Bottom Center", "Bottom Right"
        };
        
        // idx walks the names row by row, so cell (row, col) gets anchorNames[row * 3 + col]. The
        // cell at (1, 1) is index 4, "Center".
        int idx = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                RadioButton rb = new RadioButton(anchorNames[idx++]);
                // Sharing one ToggleGroup makes the nine buttons mutually exclusive, so selecting
                // one deselects the rest.
                rb.setToggleGroup(anchorGroup);
                if (row == 1 && col == 1) {  // Center по умолчанию
                    rb.setSelected(true);
                }
                anchorGrid.add(rb, col, row);
            }
        }
        
        // Tooltip
        Label tooltipLabel = new Label("Tooltip:");
        TextField tooltipField = new TextField();
        tooltipField.setPromptText("Optional tooltip text...");
        
        vbox.getChildren().addAll(
            labelLabel, labelField,
            new Separator(),
            anchorLabel, anchorGrid,
            new Separator(),
            tooltipLabel, tooltipField
        );
        
        return vbox;
    }
    
    /**
     * Builds the Font tab. Family, size, bold and italic controls are combined by one shared
     * runnable into a new Font, which is applied to both the tool and a preview label.
     */
    private static VBox createFontTab(TextLabelTool tool, ChartAreaController controller) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        Font currentFont = tool.getLabelFont();
        
        // Шрифт
        grid.add(new Label("Font:"), 0, row);
        ComboBox<String> fontCombo = new ComboBox<>();
        fontCombo.getItems().addAll(Font.getFamilies());
        fontCombo.setValue(currentFont.getFamily());
        fontCombo.setPrefWidth(250);
        grid.add(fontCombo, 1, row++);
        
        // Размер
        grid.add(new Label("Size:"), 0, row);
        // Size is limited to 8 through 72 in steps of 1. The current size is truncated by the int
        // cast, so 12.5 starts at 12.
        Spinner<Integer> sizeSpinner = new Spinner<>(8, 72, (int)currentFont.getSize(), 1);
        sizeSpinner.setPrefWidth(250);
        sizeSpinner.setEditable(true);

        // Pressing Enter in the editor commits the typed number to the value factory. Text that is
        // not an integer, such as "abc", is replaced by the spinner's current value.
        sizeSpinner.getEditor().setOnAction(e -> {
            try {
                int value = Integer.parseInt(sizeSpinner.getEditor().getText());
                sizeSpinner.getValueFactory().setValue(value);
            } catch (NumberFormatException ex) {
                sizeSpinner.getEditor().setText(sizeSpinner.getValue().toString());
            }
        });
        grid.add(sizeSpinner, 1, row++);
        
        // Стиль
        grid.add(new Label("Style:"), 0, row);
        CheckBox boldCheck = new CheckBox("Bold");
        // Both flags come from a case-insensitive search of the font's style name, so a style
        // named "Bold Italic" checks both boxes.
        boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
        CheckBox italicCheck = new CheckBox("Italic");
        italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
        
        HBox styleBox = new HBox(20);
        styleBox.getChildren().addAll(boldCheck, italicCheck);
        grid.add(styleBox, 1, row++);
        
        // Предпросмотр
        grid.add(new Label("Preview:"), 0, row);
        Label previewLabel = new Label(tool.getLabel());
        previewLabel.setStyle("-fx-padding: 10; -fx-border-color: gray; -fx-border-width: 1; -fx-background-color: white;");
        previewLabel.setPrefWidth(250);
        previewLabel.setPrefHeight(50);
        // The text colour is read once when the tab is built.
        previewLabel.setTextFill(tool.getLabelColor());
        grid.add(previewLabel, 1, row++);
        
        // Применяет выбранный шрифт к подписи и предпросмотру
        Runnable updatePreview = () -> {
            String family = fontCombo.getValue();
            int size = sizeSpinner.getValue();
            FontWeight weight = boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
            FontPosture posture = italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
            
            Font newFont = Font.font(family, weight, posture, size);
            tool.setLabelFont(newFont);
            previewLabel.setFont(newFont);
        };
        
        // Добавляем слушатели
        fontCombo.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        sizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        boldCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        italicCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updatePreview.run());
        
        // Shows the tool's existing font in the preview from the start, since the listeners have
        // not run yet.
        previewLabel.setFont(currentFont);
        
        vbox.getChildren().addAll(grid);
        
        return vbox;
    }
    
    /**
     * Builds the Style tab with border and background sections. Each section has a checkbox that
     * both updates the tool's show flag and enables or disables that section's controls.
     */
    private static VBox createStyleTab(TextLabelTool tool, ChartAreaController controller) {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(15));

        // Настройки границы
        Label borderLabel = new Label("Border Settings:");
        borderLabel.setStyle("-fx-font-weight: bold;");
        
        CheckBox showBorderCheck = new CheckBox("Show border");
        showBorderCheck.setSelected(tool.isShowBorder());
        
        GridPane borderGrid = new GridPane();
        borderGrid.setHgap(10);
        borderGrid.setVgap(10);
        borderGrid.setPadding(new Insets(0, 0, 0, 20));
        
        int borderRow = 0;
        
        // Цвет границы
        borderGrid.add(new Label("Border Color:"), 0, borderRow);
        ColorPicker borderColorPicker = new ColorPicker(tool.getBorderColor());
        borderColorPicker.setPrefWidth(200);
        // The initial disabled state mirrors the tool's flag. The showBorderCheck listener keeps
        // it in step afterwards.
        borderColorPicker.setDisable(!tool.isShowBorder());
        borderColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setBorderColor(newVal);
        });
        borderGrid.add(borderColorPicker, 1, borderRow++);
        
        // Ширина границы
        borderGrid.add(new Label("Border Width:"), 0, borderRow);
        // Border width runs from 0.5 to 5.0 in steps of 0.5, starting from the tool's current
        // width.
        Spinner<Double> borderWidthSpinner = new Spinner<>(0.5, 5.0, tool.getBorderWidth(), 0.5);
        borderWidthSpinner.setPrefWidth(200);
        borderWidthSpinner.setEditable(true);
        borderWidthSpinner.setDisable(!tool.isShowBorder());
        borderWidthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setBorderWidth(newVal);
        });
        borderGrid.add(borderWidthSpinner, 1, borderRow++);
        
        // Обработчик показа границы
        showBorderCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // The flag is written to the tool before the controls are toggled. Disabled controls
            // keep their values, so re-enabling restores the previous colour and width.
            tool.setShowBorder(newVal);
            borderColorPicker.setDisable(!newVal);
            borderWidthSpinner.setDisable(!newVal);
        });
        
        // Настройки фона
        Label bgLabel = new Label("Background Settings:");
        bgLabel.setStyle("-fx-font-weight: bold;");
        
        CheckBox showBgCheck = new CheckBox("Show background");
        showBgCheck.setSelected(tool.isShowBackground());
        
        GridPane bgGrid = new GridPane();
        bgGrid.setHgap(10);
        bgGrid.setVgap(10);
        bgGrid.setPadding(new Insets(0, 0, 0, 20));
        
        int bgRow = 0;
        
        // Цвет фона
        bgGrid.add(new Label("Background Color:"), 0, bgRow);
        ColorPicker bgColorPicker = new ColorPicker(tool.getBackgroundColor());
        bgColorPicker.setPrefWidth(200);
        bgColorPicker.setDisable(!tool.isShowBackground());
        bgColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Only the RGB channels come from the picker. The tool's current opacity is kept, so
            // with opacity 0.4 a newly picked colour is stored with alpha 0.4, and the colour and
            // opacity controls do not overwrite each other.
            tool.setBackgroundColor(new Color(
                newVal.getRed(),
                newVal.getGreen(),
                newVal.getBlue(),
                tool.getBackgroundColor().getOpacity()
            ));
        });
        bgGrid.add(bgColorPicker, 1, bgRow++);
        
        // Прозрачность фона
        bgGrid.add(new Label("Opacity:"), 0, bgRow);
        // The slider starts at the background's current alpha, from 0 for fully transparent to 1
        // for opaque, with tick labels every 0.25.
        Slider opacitySlider = new Slider(0, 1, tool.getBackgroundColor().getOpacity());
        opacitySlider.setPrefWidth(150);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        opacitySlider.setMajorTickUnit(0.25);
        opacitySlider.setDisable(!tool.isShowBackground());
        // Shows the opacity as a whole percentage, so 0.4 becomes "40%".
        Label opacityLabel = new Label(String.format("%.0f%%", opacitySlider.getValue() * 100));
        opacityLabel.setPrefWidth(40);
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Reads the tool's current colour on every move so that the RGB picked in the colour
            // picker is kept and only the alpha changes.
            Color currentColor = tool.getBackgroundColor();
            Color newColor = new Color(
                currentColor.getRed(),
                currentColor.getGreen(),
                currentColor.getBlue(),
                newVal.doubleValue()
            );
            tool.setBackgroundColor(newColor);
            opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue() * 100));
        });
        
        HBox opacityBox = new HBox(5);
        opacityBox.getChildren().addAll(opacitySlider, opacityLabel);
        bgGrid.add(opacityBox, 1, bgRow++);
        
        // Обработчик показа фона
        showBgCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Mirrors the border handler. The tool's flag changes first, and the colour and
            // opacity controls keep their values while disabled.
            tool.setShowBackground(newVal);
            bgColorPicker.setDisable(!newVal);
            opacitySlider.setDisable(!newVal);
        });

        vbox.getChildren().addAll(
            borderLabel,
            showBorderCheck,
            borderGrid,
            new Separator(),
            bgLabel,
            showBgCheck,
            bgGrid
        );
        
        return vbox;
    }
}
