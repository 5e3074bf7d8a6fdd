/*
 * Builds a modal, tabbed properties dialog for one chart drawing object and runs it from the
 * static entry point showFor. showFor always adds the Common and Parameters tabs, adds the
 * timeframe tab when hasVisualizationSettings agrees, adds a Levels tab only for Fibonacci
 * retracements, then blocks in showAndWait. Each tab builder binds its controls to the tool
 * through change listeners, so edits are written into the tool while the dialog is open, and many
 * of them also ask the chart controller to redraw. The Common and Parameters builders share a
 * one-slot ColorPicker array, which lets an arrow style change in one tab move the arrow color
 * picker in the other. Point fields for line-like tools go through applyPointEdits, which rewrites
 * the tool's anchor list each time the typed text parses.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Универсальный диалог настроек для всех типов объектов построений.
 */
public class UnifiedPropertiesDialog {
    
    // Форматировщик для отображения даты и времени
    private static final DateTimeFormatter DATE_TIME_FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    /**
     * Показывает диалог свойств для объекта построений.
     * 
     * @param tool объект для настройки
     * @param chartController контроллер графика
     */
    public static void showFor(AbstractDrawingTool tool, ChartAreaController chartController) {
        // The result type is ButtonType so that, after showAndWait returns, the code below can
        // tell Delete, OK and Cancel apart by comparing against the exact button type instances
        // added to the pane.
        Dialog<ButtonType> dialog = new Dialog<>();
        // The title is the tool type's display name followed by " Properties"; the same display
        // name also seeds the default object name and the delete confirmation title.
        dialog.setTitle(tool.getToolType().getDisplayName() + " Properties");
        dialog.setResizable(false);
        
        // Создаем TabPane
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so every control built below stays reachable for as long as the
        // dialog is open.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // The pane is given a fixed preferred size of 400 by 350 because the dialog itself is not
        // resizable.
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(350);
        
        // Ссылка на ColorPicker для стрелок
        final ColorPicker[] arrowColorPickerRef = new ColorPicker[1];
        
        // Вкладка Common
        Tab commonTab = new Tab("Common");
        // For an ArrowTool, createCommonTab stores its arrow color picker into
        // arrowColorPickerRef[0]; for any other tool the slot stays null. The Parameters tab reads
        // the slot only inside a listener, so by the time it is read both tabs already exist.
        commonTab.setContent(createCommonTab(tool, chartController, arrowColorPickerRef));
        tabPane.getTabs().add(commonTab);
        
        // Вкладка Parameters
        Tab parametersTab = new Tab("Parameters");
        // This receives the same array instance as the Common tab, which is how the arrow style
        // listener built there reaches a picker that lives in a different tab.
        parametersTab.setContent(createParametersTab(tool, chartController, arrowColorPickerRef));
        tabPane.getTabs().add(parametersTab);
        
        // Вкладка Visualization
        if (hasVisualizationSettings(tool)) {
            // hasVisualizationSettings returns true for every tool, so this tab is always present
            // and the dialog shows three tabs, or four for a Fibonacci retracement.
            Tab visualizationTab = new Tab("Visualization");
            visualizationTab.setContent(createVisualizationTab(tool));
            tabPane.getTabs().add(visualizationTab);
        }
        
        // Вкладка Levels (только для Fibonacci)
        if (tool instanceof FibonacciRetracementTool) {
            Tab levelsTab = new Tab("Levels");
            // The cast is guarded by the instanceof test just above; only Fibonacci tools get the
            // levels table.
            levelsTab.setContent(createLevelsTab((FibonacciRetracementTool) tool));
            tabPane.getTabs().add(levelsTab);
        }
        
        // The tab pane is the whole content area; the buttons are supplied separately by the
        // dialog pane's own button bar.
        dialog.getDialogPane().setContent(tabPane);
        
        // Кнопки
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // Delete carries LEFT button data, so the button bar places it on the left side, apart
        // from OK and Cancel.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);
        
        // lookupButton can only find a button whose type is already in getButtonTypes, which is
        // why this lookup and the red styling come after the addAll.
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        deleteButton.setStyle("-fx-text-fill: red;");
        
        // Blocks until the dialog closes. Every control listener has already written its value
        // into the tool by this point, so the branches below only delete the tool or redraw the
        // chart.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Delete needs a second confirmation: only an explicit OK in the alert removes the
            // tool through the controller, while cancelling or closing the alert leaves it on the
            // chart.
            if (result.get() == deleteButtonType) {
                Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
                confirmation.setTitle("Delete " + tool.getToolType().getDisplayName());
                confirmation.setHeaderText("Are you sure you want to delete this object?");
                Optional<ButtonType> confirmResult = confirmation.showAndWait();
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    chartController.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // OK writes nothing new, because the listeners already changed the tool; it only
                // asks the chart to repaint, which also shows edits whose listeners never request
                // a redraw themselves, such as the fill, border and background toggles.
                chartController.requestRedraw();
            }
        }
    }
    
    /**
     * Builds the Common tab as a two-column grid of label and control rows followed by a
     * background checkbox. The sections below are separate if-blocks, not an else-if chain, so a
     * tool that is an instance of several tested types receives every matching section in turn,
     * and row keeps counting so the sections stack without overlapping. For an ArrowTool it also
     * publishes the arrow color picker through arrowColorPickerRef.
     */
    private static VBox createCommonTab(AbstractDrawingTool tool, ChartAreaController chartController, ColorPicker[] arrowColorPickerRef) {
        // Rows and the trailing checkbox are spaced 10 pixels apart inside 15 pixels of padding;
        // the Parameters and other tabs use the same spacing.
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        // Next free grid row; each row++ below moves past one finished label and control pair, so
        // column 0 holds labels and column 1 holds controls.
        int row = 0;
        
        // Имя
        grid.add(new Label("Name:"), 0, row);
        // The default name joins the display name, an underscore and the identity hash of this
        // tool object, so two tools of the same type usually open with different names during one
        // run.
        TextField nameField = new TextField(tool.getToolType().getDisplayName() + "_" + 
                                           System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);
        
        // Описание
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);
        
        // Color - в зависимости от типа
        if (tool instanceof TextTool) {
            grid.add(new Label("Color:"), 0, row);
            // The picker starts from the tool's current color, so opening and closing the dialog
            // without touching it leaves the color as it was.
            ColorPicker colorPicker = new ColorPicker(((TextTool) tool).getTextColor());
            colorPicker.setPrefWidth(250);
            final TextTool textTool = (TextTool) tool;
            // Fires on every picker change, writing the color into the tool at once and
            // repainting, so the chart previews the color while the dialog is still open.
            colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                textTool.setTextColor(newVal);
                chartController.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);
        }
        
        // TextLabelTool общие настройки
        if (tool instanceof TextLabelTool) {
            TextLabelTool labelTool = (TextLabelTool) tool;
            grid.add(new Label("Color:"), 0, row);
            ColorPicker colorPicker = new ColorPicker(labelTool.getLabelColor());
            colorPicker.setPrefWidth(250);
            colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                labelTool.setLabelColor(newVal);
                chartController.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);
            
            // Добавляем настройку толщины границы
            grid.add(new Label("Border Width:"), 0, row);
            // A double spinner from 0.5 to 5.0 in steps of 0.5, starting at the label's current
            // border width; it is editable, so typed values reach the listener once the spinner
            // commits them.
            Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, labelTool.getBorderWidth(), 0.5);
            widthSpinner.setPrefWidth(250);
            widthSpinner.setEditable(true);
            widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                labelTool.setBorderWidth(newVal);
                chartController.requestRedraw();
            });
            grid.add(widthSpinner, 1, row++);
        }
        
        // Tools exposing line color, width and style through HasLineProperties share this block;
        // color is set through the interface itself, while width and style are set through the
        // casts below.
        if (tool instanceof HasLineProperties) {
            HasLineProperties lineTool = (HasLineProperties) tool;
            
            // Line Color
            grid.add(new Label("Color:"), 0, row);
            ColorPicker colorPicker = new ColorPicker(lineTool.getColor());
            colorPicker.setPrefWidth(250);
            colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                lineTool.setColor(newVal);
                chartController.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);
            
            // Line Width
            grid.add(new Label("Width:"), 0, row);
            // Same 0.5 to 5.0 range as the label border width, so the arrow keys step through 0.5,
            // 1.0, 1.5 and so on.
            Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, lineTool.getStrokeWidth(), 0.5);
            widthSpinner.setPrefWidth(250);
            widthSpinner.setEditable(true);
            widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                // The width setter is reached by testing six concrete line classes in this order
                // and casting to the first match; a tool matching none of them still gets the
                // redraw, with its width left as it was.
                if (lineTool instanceof TrendLineTool) {
                    ((TrendLineTool) lineTool).setStrokeWidth(newVal);
                } else if (lineTool instanceof CycleLinesTool) {
                    ((CycleLinesTool) lineTool).setStrokeWidth(newVal);
                } else if (lineTool instanceof FibonacciRetracementTool) {
                    ((FibonacciRetracementTool) lineTool).setStrokeWidth(newVal);
                } else if (lineTool instanceof RectangleTool) {
                    ((RectangleTool) lineTool).setStrokeWidth(newVal);
                } else if (lineTool instanceof EllipseTool) {
                    ((EllipseTool) lineTool).setStrokeWidth(newVal);
                } else if (lineTool instanceof SquareTool) {
                    ((SquareTool) lineTool).setStrokeWidth(newVal);
                }
                chartController.requestRedraw();
            });
            grid.add(widthSpinner, 1, row++);
            
            // Line Style
            grid.add(new Label("Style:"), 0, row);
            ComboBox<LineStyle> styleCombo = new ComboBox<>();
            // The combo lists every LineStyle constant in declaration order and preselects the
            // tool's current style.
            styleCombo.getItems().addAll(LineStyle.values());
            styleCombo.setValue(lineTool.getLineStyle());
            styleCombo.setPrefWidth(250);
            styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
                // Same cast dispatch as the width spinner, applied to the line style, again
                // followed by a redraw whatever branch was taken.
                if (lineTool instanceof TrendLineTool) {
                    ((TrendLineTool) lineTool).setLineStyle(newVal);
                } else if (lineTool instanceof CycleLinesTool) {
                    ((CycleLinesTool) lineTool).setLineStyle(newVal);
                } else if (lineTool instanceof FibonacciRetracementTool) {
                    ((FibonacciRetracementTool) lineTool).setLineStyle(newVal);
                } else if (lineTool instanceof RectangleTool) {
                    ((RectangleTool) lineTool).setLineStyle(newVal);
                } else if (lineTool instanceof EllipseTool) {
                    ((EllipseTool) lineTool).setLineStyle(newVal);
                } else if (lineTool instanceof SquareTool) {
                    ((SquareTool) lineTool).setLineStyle(newVal);
                }
                chartController.requestRedraw();
            });
            grid.add(styleCombo, 1, row++);
        }
        
        // ArrowTool специфичные свойства
        if (tool instanceof ArrowTool) {
            // The arrow type selector sits in the Parameters tab; this block holds arrow color,
            // size and opacity.
            ArrowTool arrowTool = (ArrowTool) tool;
            
            // Arrow Type уже есть во вкладке Parameters
            
            // Arrow Color
            grid.add(new Label("Arrow Color:"), 0, row);
            ColorPicker arrowColorPicker = new ColorPicker(arrowTool.getArrowColor());
            arrowColorPicker.setPrefWidth(250);
            arrowColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setArrowColor(newVal);
                chartController.requestRedraw();
            });
            grid.add(arrowColorPicker, 1, row++);
            
            // Сохраняем ссылку на ColorPicker
            if (arrowColorPickerRef != null) {
                // Publishes this picker so the Parameters tab's style listener can move it to a
                // new style's default color; the null check lets a caller pass no holder at all.
                arrowColorPickerRef[0] = arrowColorPicker;
            }
            
            // Arrow Size
            grid.add(new Label("Size:"), 0, row);
            // The size spinner runs from 10 to 100 in steps of 5, starting at the arrow's current
            // size.
            Spinner<Double> sizeSpinner = new Spinner<>(10.0, 100.0, arrowTool.getArrowSize(), 5.0);
            sizeSpinner.setPrefWidth(250);
            sizeSpinner.setEditable(true);
            sizeSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setArrowSize(newVal);
                chartController.requestRedraw();
            });
            grid.add(sizeSpinner, 1, row++);
            
            // Opacity
            grid.add(new Label("Opacity:"), 0, row);
            // Opacity is a fraction from 0.0 to 1.0, with tick labels every 0.25, starting at the
            // arrow's current opacity.
            Slider opacitySlider = new Slider(0.0, 1.0, arrowTool.getOpacity());
            opacitySlider.setPrefWidth(200);
            opacitySlider.setShowTickLabels(true);
            opacitySlider.setShowTickMarks(true);
            opacitySlider.setMajorTickUnit(0.25);
            // Slider values arrive as Number, hence doubleValue before they are handed to the
            // tool.
            opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setOpacity(newVal.doubleValue());
                chartController.requestRedraw();
            });
            
            // Отображение значения прозрачности
            HBox opacityBox = new HBox(5);
            // The percent text is rounded to whole numbers: 0.75 shows 75% and 0.333 shows 33%;
            // the doubled percent sign in the pattern prints one literal percent sign.
            Label opacityLabel = new Label(String.format("%.0f%%", arrowTool.getOpacity() * 100));
            opacityLabel.setPrefWidth(40);
            // A second listener on the same slider keeps the percent label in step with the value
            // the first listener writes into the tool.
            opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
                opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue() * 100));
            });
            opacityBox.getChildren().addAll(opacitySlider, opacityLabel);
            grid.add(opacityBox, 1, row++);
        }
        
        vbox.getChildren().add(grid);
        
        // The background checkbox starts unchecked for every tool.
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);
        vbox.getChildren().add(backgroundCheck);
        
        return vbox;
    }
    
    /**
     * Builds the type-specific Parameters tab. Unlike the Common tab this is an else-if chain, so
     * only the first matching type, tested in the order TextTool, TextLabelTool, TrendLineTool,
     * CycleLinesTool, RectangleTool, EllipseTool, SquareTool, ArrowTool, FibonacciRetracementTool,
     * gets a section, and a tool matching none of them gets an empty grid. arrowColorPickerRef is
     * read only by the ArrowTool style listener.
     */
    private static VBox createParametersTab(AbstractDrawingTool tool, ChartAreaController chartController, ColorPicker[] arrowColorPickerRef) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Параметры зависят от типа объекта
        if (tool instanceof TextTool) {
            TextTool textTool = (TextTool) tool;
            
            // Text content
            grid.add(new Label("Text:"), 0, row);
            TextArea textArea = new TextArea(textTool.getText());
            textArea.setPrefWidth(250);
            textArea.setPrefHeight(60);
            textArea.setWrapText(true);
            // Only non-blank text reaches the tool: clearing the area or typing only spaces leaves
            // the tool with its last non-blank text, while the area itself shows whatever was
            // typed.
            textArea.textProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && !newVal.trim().isEmpty()) {
                    textTool.setText(newVal);
                }
            });
            grid.add(textArea, 1, row++);
            
            // Font family
            grid.add(new Label("Font:"), 0, row);
            ComboBox<String> fontCombo = new ComboBox<>();
            // The choices are every font family JavaFX reports as installed on this system.
            fontCombo.getItems().addAll(Font.getFamilies());
            Font currentFont = textTool.getFont();
            // Preselects the family of the tool's current font, so an untouched combo keeps the
            // same family.
            fontCombo.setValue(currentFont.getFamily());
            fontCombo.setPrefWidth(250);
            
            // Font size
            grid.add(new Label("Size:"), 0, row + 1);
            // An integer spinner from 8 to 72; the current size is cast to int, so an 11.5 point
            // font starts the spinner at 11.
            Spinner<Integer> fontSize = new Spinner<>(8, 72, (int)currentFont.getSize(), 1);
            fontSize.setPrefWidth(250);
            fontSize.setEditable(true);
            
            // Bold and Italic
            grid.add(new Label("Style:"), 0, row + 2);
            HBox styleBox = new HBox(10);
            CheckBox boldCheck = new CheckBox("Bold");
            // Bold and italic are read from the font's style name: matching ignores case, so a
            // style name such as "Bold Italic" ticks both boxes.
            boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
            CheckBox italicCheck = new CheckBox("Italic");
            italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
            styleBox.getChildren().addAll(boldCheck, italicCheck);
            
            // Обновление шрифта
            Runnable updateFont = () -> {
                // Rebuilds the whole font from the four controls whenever any one of them changes,
                // so family, size, weight and posture always come from the same moment; the
                // integer size is widened to double for Font.font.
                String family = fontCombo.getValue();
                double size = fontSize.getValue();
                FontWeight weight = boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
                textTool.setFont(Font.font(family, weight, posture, size));
            };
            
            // All four controls share the one rebuild, so the order in which the user changes them
            // does not matter for the final font.
            fontCombo.valueProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            fontSize.valueProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            boldCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            italicCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            
            // These three adds fill row, row + 1 and row + 2, beside the Font, Size and Style
            // labels placed earlier, and leave row pointing past the style line.
            grid.add(fontCombo, 1, row++);
            grid.add(fontSize, 1, row++);
            grid.add(styleBox, 1, row++);
            
            // Position
            grid.add(new Label("Position:"), 0, row);
            HBox posBox = new HBox(5);
            // An absent anchor time shows as an empty field instead of being formatted.
            TextField dateTimeField = new TextField(
                textTool.getAnchorDateTime() != null ? textTool.getAnchorDateTime().format(DATE_TIME_FORMATTER) : "");
            dateTimeField.setPrefWidth(120);
            // Position is display-only for text tools; neither the time nor the price can be
            // edited from this tab.
            dateTimeField.setEditable(false);
            // Prices are shown with five decimals, so 1.2345678 appears as 1.23457.
            TextField priceField = new TextField(String.format("%.5f", textTool.getStartPrice()));
            priceField.setPrefWidth(100);
            priceField.setEditable(false);
            posBox.getChildren().addAll(dateTimeField, priceField);
            grid.add(posBox, 1, row++);
        
        } else if (tool instanceof TextLabelTool) {
            TextLabelTool labelTool = (TextLabelTool) tool;
            
            // Label text
            grid.add(new Label("Label:"), 0, row);
            TextField labelField = new TextField(labelTool.getLabel());
            labelField.setPrefWidth(250);
            // As with the text tool, blank or whitespace-only input is not written, so the label
            // keeps its last non-blank text.
            labelField.textProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && !newVal.trim().isEmpty()) {
                    labelTool.setLabel(newVal);
                }
            });
            grid.add(labelField, 1, row++);
            
            // Font
            grid.add(new Label("Font:"), 0, row);
            ComboBox<String> fontCombo = new ComboBox<>();
            fontCombo.getItems().addAll(Font.getFamilies());
            Font currentFont = labelTool.getLabelFont();
            fontCombo.setValue(currentFont.getFamily());
            fontCombo.setPrefWidth(250);
            
            grid.add(new Label("Size:"), 0, row + 1);
            // Same 8 to 72 integer size range and truncation as the text tool's font size.
            Spinner<Integer> fontSize = new Spinner<>(8, 72, (int)currentFont.getSize(), 1);
            fontSize.setPrefWidth(250);
            fontSize.setEditable(true);
            
            grid.add(new Label("Style:"), 0, row + 2);
            HBox styleBox = new HBox(10);
            CheckBox boldCheck = new CheckBox("Bold");
            boldCheck.setSelected(currentFont.getStyle().toLowerCase().contains("bold"));
            CheckBox italicCheck = new CheckBox("Italic");
            italicCheck.setSelected(currentFont.getStyle().toLowerCase().contains("italic"));
            styleBox.getChildren().addAll(boldCheck, italicCheck);
            
            // Same whole-font rebuild as for the text tool, written into the label font instead.
            Runnable updateFont = () -> {
                String family = fontCombo.getValue();
                double size = fontSize.getValue();
                FontWeight weight = boldCheck.isSelected() ? FontWeight.BOLD : FontWeight.NORMAL;
                FontPosture posture = italicCheck.isSelected() ? FontPosture.ITALIC : FontPosture.REGULAR;
                labelTool.setLabelFont(Font.font(family, weight, posture, size));
            };
            
            fontCombo.valueProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            fontSize.valueProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            boldCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            italicCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateFont.run());
            
            // These adds fill the three rows whose Font, Size and Style labels were placed at row,
            // row + 1 and row + 2.
            grid.add(fontCombo, 1, row++);
            grid.add(fontSize, 1, row++);
            grid.add(styleBox, 1, row++);
            
            // Show border
            CheckBox borderCheck = new CheckBox("Show border");
            borderCheck.setSelected(labelTool.isShowBorder());
            // This listener only updates the tool; it does not request a redraw itself.
            borderCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                labelTool.setShowBorder(newVal);
            });
            grid.add(borderCheck, 1, row++);
            
            // Border color
            grid.add(new Label("Border Color:"), 0, row);
            ColorPicker borderColorPicker = new ColorPicker(labelTool.getBorderColor());
            borderColorPicker.setPrefWidth(225);
            // Border color is editable only while the border is shown, so the picker starts
            // disabled when the label has no border.
            borderColorPicker.setDisable(!labelTool.isShowBorder());
            borderColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                labelTool.setBorderColor(newVal);
            });
            // A second listener on the same checkbox keeps the picker's enabled state in step with
            // the box.
            borderCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                borderColorPicker.setDisable(!newVal);
            });
            grid.add(borderColorPicker, 1, row++);
            
            // Show background
            CheckBox bgCheck = new CheckBox("Show background");
            bgCheck.setSelected(labelTool.isShowBackground());
            bgCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                labelTool.setShowBackground(newVal);
            });
            grid.add(bgCheck, 1, row++);
            
            // Background color
            grid.add(new Label("Background Color:"), 0, row);
            ColorPicker bgColorPicker = new ColorPicker(labelTool.getBackgroundColor());
            bgColorPicker.setPrefWidth(225);
            // Background color follows the same rule as border color: enabled only while the
            // background is shown.
            bgColorPicker.setDisable(!labelTool.isShowBackground());
            bgColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                labelTool.setBackgroundColor(newVal);
            });
            // Keeps the background picker's enabled state in step with its checkbox, as for the
            // border.
            bgCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                bgColorPicker.setDisable(!newVal);
            });
            grid.add(bgColorPicker, 1, row++);
            
            // Position
            grid.add(new Label("Position:"), 0, row);
            HBox posBox = new HBox(5);
            TextField dateTimeField = new TextField(
                labelTool.getStartDateTime() != null ? labelTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            dateTimeField.setPrefWidth(120);
            dateTimeField.setEditable(false);
            TextField priceField = new TextField(String.format("%.5f", labelTool.getStartPrice()));
            priceField.setPrefWidth(100);
            priceField.setEditable(false);
            posBox.getChildren().addAll(dateTimeField, priceField);
            grid.add(posBox, 1, row++);
            
        } else if (tool instanceof TrendLineTool) {
            TrendLineTool trendTool = (TrendLineTool) tool;
            
            // Точки линии
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            // Point 1 maps to anchor index 0 and Point 2 to index 1; both fields start from the
            // current anchor values and stay editable.
            TextField p1DateField = new TextField(
                trendTool.getStartDateTime() != null ? trendTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            p1DateField.setPrefWidth(120);
            TextField p1PriceField = new TextField(String.format("%.5f", trendTool.getStartPrice()));
            p1PriceField.setPrefWidth(100);
            point1Box.getChildren().addAll(p1DateField, p1PriceField);
            // Listeners are attached after the initial text is set, so filling the fields with the
            // current values does not write back into the tool.
            applyPointEdits(tool, 0, p1DateField, p1PriceField);
            grid.add(point1Box, 1, row++);
            
            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField p2DateField = new TextField(
                trendTool.getEndDateTime() != null ? trendTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            p2DateField.setPrefWidth(120);
            TextField p2PriceField = new TextField(String.format("%.5f", trendTool.getEndPrice()));
            p2PriceField.setPrefWidth(100);
            point2Box.getChildren().addAll(p2DateField, p2PriceField);
            // Point 2 edits go to anchor index 1, so the tool must hold at least two anchors when
            // the user types here.
            applyPointEdits(tool, 1, p2DateField, p2PriceField);
            grid.add(point2Box, 1, row++);
            
            // Ray option (не связан с объектом)
            CheckBox rayCheck = new CheckBox("Ray (extend line to the right)");
            rayCheck.setSelected(false);
            grid.add(rayCheck, 1, row++);
            
        } else if (tool instanceof CycleLinesTool) {
            CycleLinesTool cycleTool = (CycleLinesTool) tool;
            
            // Anchor point
            grid.add(new Label("Anchor Point:"), 0, row);
            TextField anchorField = new TextField(
                cycleTool.getStartDateTime() != null ? cycleTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            anchorField.setPrefWidth(225);
            // The anchor time is shown read-only; only the interval can be edited.
            anchorField.setEditable(false);
            grid.add(anchorField, 1, row++);
            
            // Cycle interval
            grid.add(new Label("Interval:"), 0, row);
            HBox intervalBox = new HBox(5);
            // The interval is a whole number of minutes, shown as the tool's current value.
            TextField intervalField = new TextField(String.valueOf(cycleTool.getCycleIntervalMinutes()));
            intervalField.setPrefWidth(100);
            Label minutesLabel = new Label("minutes");
            
            // Обновляем интервал при изменении
            intervalField.textProperty().addListener((obs, oldVal, newVal) -> {
                try {
                    // The trimmed text must parse as an int; blank text, decimals or words throw
                    // and are ignored, so the tool keeps its previous interval.
                    int minutes = Integer.parseInt(newVal.trim());
                    // Zero and negative values are dropped: typing 0 or -15 leaves the previous
                    // interval, while 30 sets thirty minutes.
                    if (minutes > 0) {
                        cycleTool.setCycleIntervalMinutes(minutes);
                    }
                } catch (NumberFormatException e) {
                    // Ignore invalid input
                }
            });
            
            intervalBox.getChildren().addAll(intervalField, minutesLabel);
            grid.add(intervalBox, 1, row++);
            
        } else if (tool instanceof RectangleTool) {
            RectangleTool rectTool = (RectangleTool) tool;
            
            // Угловые точки
            grid.add(new Label("Top-Left:"), 0, row);
            HBox p1Box = new HBox(5);
            // Top-Left is the start anchor, index 0, and Bottom-Right the end anchor, index 1; the
            // fields show the stored start and end values whatever corners they form on screen.
            TextField p1DateField = new TextField(
                rectTool.getStartDateTime() != null ? rectTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            p1DateField.setPrefWidth(120);
            TextField p1PriceField = new TextField(String.format("%.5f", rectTool.getStartPrice()));
            p1PriceField.setPrefWidth(100);
            p1Box.getChildren().addAll(p1DateField, p1PriceField);
            applyPointEdits(tool, 0, p1DateField, p1PriceField);
            grid.add(p1Box, 1, row++);
            
            grid.add(new Label("Bottom-Right:"), 0, row);
            HBox p2Box = new HBox(5);
            TextField p2DateField = new TextField(
                rectTool.getEndDateTime() != null ? rectTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            p2DateField.setPrefWidth(120);
            TextField p2PriceField = new TextField(String.format("%.5f", rectTool.getEndPrice()));
            p2PriceField.setPrefWidth(100);
            p2Box.getChildren().addAll(p2DateField, p2PriceField);
            applyPointEdits(tool, 1, p2DateField, p2PriceField);
            grid.add(p2Box, 1, row++);
            
            // Fill options
            CheckBox fillCheck = new CheckBox("Fill rectangle");
            fillCheck.setSelected(rectTool.isFilled());
            fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                // Fill toggles only update the tool and do not request a redraw.
                rectTool.setFilled(newVal);
            });
            grid.add(fillCheck, 1, row++);
            
            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(rectTool.getFillColor());
            fillColorPicker.setPrefWidth(225);
            // Fill color is editable only while fill is on, so the picker starts disabled for an
            // unfilled rectangle.
            fillColorPicker.setDisable(!rectTool.isFilled());
            fillColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                rectTool.setFillColor(newVal);
            });
            // Keeps the fill color picker's enabled state in step with the fill checkbox.
            fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                fillColorPicker.setDisable(!newVal);
            });
            grid.add(fillColorPicker, 1, row++);
            
        } else if (tool instanceof EllipseTool) {
            EllipseTool ellipseTool = (EllipseTool) tool;
            
            // Центр и размеры
            LocalDateTime centerTime = null;
            // NaN marks a center that could not be computed; String.format prints it as NaN in the
            // price field.
            double centerPrice = Double.NaN;
            // A center needs both anchor times; if either is null the center time stays null and
            // the date field is left blank.
            if (ellipseTool.getStartDateTime() != null && ellipseTool.getEndDateTime() != null) {
                // Центр - среднее между точками
                Instant centerInstant = Instant.ofEpochMilli(
                    (ellipseTool.getStartDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() +
                     ellipseTool.getEndDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) / 2
                );
                // The midpoint is taken in epoch milliseconds in the system zone and converted
                // back: anchors at 10:00 and 12:00 give 11:00, and prices 1.10000 and 1.20000 give
                // 1.15000.
                centerTime = LocalDateTime.ofInstant(centerInstant, ZoneId.systemDefault());
                centerPrice = (ellipseTool.getStartPrice() + ellipseTool.getEndPrice()) / 2.0;
            }
            
            grid.add(new Label("Center:"), 0, row);
            HBox centerBox = new HBox(5);
            TextField centerDateField = new TextField(
                centerTime != null ? centerTime.format(DATE_TIME_FORMATTER) : "");
            centerDateField.setPrefWidth(120);
            centerDateField.setEditable(false);
            TextField centerPriceField = new TextField(String.format("%.5f", centerPrice));
            centerPriceField.setPrefWidth(100);
            centerPriceField.setEditable(false);
            centerBox.getChildren().addAll(centerDateField, centerPriceField);
            grid.add(centerBox, 1, row++);
            
            // Размеры
            grid.add(new Label("Width:"), 0, row);
            HBox widthBox = new HBox(5);
            // Width stays 0 unless both anchor times exist.
            long timeWidth = 0;
            if (ellipseTool.getStartDateTime() != null && ellipseTool.getEndDateTime() != null) {
                // The duration is truncated to whole minutes and made positive, so anchors at
                // 10:00 and 11:30, in either order, give 90.
                timeWidth = Math.abs(Duration.between(ellipseTool.getStartDateTime(), ellipseTool.getEndDateTime()).toMinutes());
            }
            TextField widthField = new TextField(String.valueOf(timeWidth));
            widthField.setPrefWidth(100);
            widthField.setEditable(false);
            Label minutesLabel = new Label("minutes");
            widthBox.getChildren().addAll(widthField, minutesLabel);
            grid.add(widthBox, 1, row++);
            
            grid.add(new Label("Height:"), 0, row);
            // Height is the absolute price difference, so the anchor order does not matter: 1.2
            // and 1.1 give 0.10000.
            double priceHeight = Math.abs(ellipseTool.getEndPrice() - ellipseTool.getStartPrice());
            TextField heightField = new TextField(String.format("%.5f", priceHeight));
            heightField.setPrefWidth(225);
            heightField.setEditable(false);
            grid.add(heightField, 1, row++);
            
            // Fill options
            CheckBox fillCheck = new CheckBox("Fill ellipse");
            // Fill toggles for the ellipse behave like the rectangle's: they update the tool
            // without requesting a redraw.
            fillCheck.setSelected(ellipseTool.isFilled());
            fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                ellipseTool.setFilled(newVal);
            });
            grid.add(fillCheck, 1, row++);
            
            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(ellipseTool.getFillColor());
            fillColorPicker.setPrefWidth(225);
            // Fill color is editable only while fill is on.
            fillColorPicker.setDisable(!ellipseTool.isFilled());
            fillColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                ellipseTool.setFillColor(newVal);
            });
            fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                fillColorPicker.setDisable(!newVal);
            });
            grid.add(fillColorPicker, 1, row++);
            
        } else if (tool instanceof SquareTool) {
            SquareTool squareTool = (SquareTool) tool;
            
            // Старт
            grid.add(new Label("Anchor Point:"), 0, row);
            HBox anchorBox = new HBox(5);
            TextField anchorDateField = new TextField(
                squareTool.getStartDateTime() != null ? squareTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            anchorDateField.setPrefWidth(120);
            TextField anchorPriceField = new TextField(String.format("%.5f", squareTool.getStartPrice()));
            anchorPriceField.setPrefWidth(100);
            anchorBox.getChildren().addAll(anchorDateField, anchorPriceField);
            // Only the start anchor, index 0, is editable here; the end anchor has no field on
            // this tab.
            applyPointEdits(tool, 0, anchorDateField, anchorPriceField);
            grid.add(anchorBox, 1, row++);
            
            // Размер в пикселях (для показа)
            double sizePixels = 0;
            // The size is measured in screen pixels through the controller's current mapping of
            // time and price, so it reflects the chart's present view and is shown for information
            // only.
            if (squareTool.getStartDateTime() != null && squareTool.getEndDateTime() != null) {
                // Вычисляем размер в пикселях по экранным координатам
                double startX = chartController.getXForDateTime(squareTool.getStartDateTime());
                double startY = chartController.getYForPrice(squareTool.getStartPrice());
                double endX = chartController.getXForDateTime(squareTool.getEndDateTime());
                double endY = chartController.getYForPrice(squareTool.getEndPrice());
                double pixelWidth = Math.abs(endX - startX);
                double pixelHeight = Math.abs(endY - startY);
                // The smaller of the two pixel extents is taken as the side: a box 120 pixels wide
                // and 80 high reports 80.0.
                sizePixels = Math.min(pixelWidth, pixelHeight); // Квадрат - одна сторона
            }
            
            grid.add(new Label("Size:"), 0, row);
            HBox sizeBox = new HBox(5);
            // One decimal place, followed by the word pixels.
            TextField sizeField = new TextField(String.format("%.1f", sizePixels));
            sizeField.setPrefWidth(100);
            sizeField.setEditable(false);
            Label pixelsLabel = new Label("pixels");
            sizeBox.getChildren().addAll(sizeField, pixelsLabel);
            grid.add(sizeBox, 1, row++);
            
            // Fill options
            CheckBox fillCheck = new CheckBox("Fill square");
            fillCheck.setSelected(squareTool.isFilled());
            fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                squareTool.setFilled(newVal);
            });
            grid.add(fillCheck, 1, row++);
            
            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(squareTool.getFillColor());
            fillColorPicker.setPrefWidth(225);
            // Fill color is editable only while the square is filled.
            fillColorPicker.setDisable(!squareTool.isFilled());
            fillColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                squareTool.setFillColor(newVal);
            });
            fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                fillColorPicker.setDisable(!newVal);
            });
            grid.add(fillColorPicker, 1, row++);
            
        } else if (tool instanceof ArrowTool) {
            ArrowTool arrowTool = (ArrowTool) tool;
            
            // Arrow Style
            grid.add(new Label("Arrow Type:"), 0, row);
            ComboBox<ArrowTool.ArrowStyle> styleCombo = new ComboBox<>();
            styleCombo.getItems().addAll(ArrowTool.ArrowStyle.values());
            styleCombo.setValue(arrowTool.getArrowStyle());
            styleCombo.setPrefWidth(225);
            // On a style change the listener adjusts the color first, then stores the new style,
            // then may switch the label on, and finally redraws.
            styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
                // Обновляем цвет при смене стиля
                ArrowTool.ArrowStyle oldStyle = oldVal;
                ArrowTool.ArrowStyle newStyle = newVal;
                
                // oldVal is null when no style was selected before; in that case the color is left
                // alone.
                if (oldStyle != null && newStyle != null) {
                    // Если цвет был по умолчанию для старого стиля, меняем на новый стиль
                    if (arrowTool.getArrowColor().equals(oldStyle.getDefaultColor())) {
                        // Only a color still equal to the old style's default follows the style
                        // change; a color the user picked by hand is kept.
                        arrowTool.setArrowColor(newStyle.getDefaultColor());
                        // Обновляем ColorPicker во Common tab
                        if (arrowColorPickerRef != null && arrowColorPickerRef[0] != null) {
                            // Moving the Common tab picker fires its own listener, which writes
                            // the same color into the tool again and redraws, so tool and picker
                            // agree.
                            arrowColorPickerRef[0].setValue(newStyle.getDefaultColor());
                        }
                    }
                }
                
                arrowTool.setArrowStyle(newVal);
                
                // Для стрелок с ценой автоматически включаем показ метки
                if (newVal.isShowPrice() && !arrowTool.isShowLabel()) {
                    // Styles whose isShowPrice is true need the label, so it is turned on in the
                    // tool, and the grid is then searched for the checkbox whose text is exactly
                    // "Show label". Selecting it fires that box's listeners, which enable the
                    // label controls; the search succeeds because that checkbox is added to this
                    // grid below before any style event can fire.
                    arrowTool.setShowLabel(true);
                    // Обновляем UI checkbox
                    grid.getChildren().stream()
                        .filter(node -> node instanceof CheckBox)
                        .map(node -> (CheckBox) node)
                        .filter(cb -> "Show label".equals(cb.getText()))
                        .findFirst()
                        .ifPresent(cb -> cb.setSelected(true));
                }
                
                // One redraw covers the color, style and label changes made above.
                chartController.requestRedraw();
            });
            grid.add(styleCombo, 1, row++);
            
            // Position (read-only для информации)
            grid.add(new Label("Position:"), 0, row);
            HBox posBox = new HBox(5);
            // The position is read-only here; the arrow's anchor cannot be moved from this tab.
            TextField dateTimeField = new TextField(
                arrowTool.getStartDateTime() != null ? arrowTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            dateTimeField.setPrefWidth(120);
            dateTimeField.setEditable(false);
            TextField priceField = new TextField(String.format("%.5f", arrowTool.getStartPrice()));
            priceField.setPrefWidth(100);
            priceField.setEditable(false);
            posBox.getChildren().addAll(dateTimeField, priceField);
            grid.add(posBox, 1, row++);
            
            // Show label
            CheckBox showLabelCheck = new CheckBox("Show label");
            // The label controls below are enabled only while this box is ticked; each of them
            // adds its own listener on this checkbox to follow it.
            showLabelCheck.setSelected(arrowTool.isShowLabel());
            showLabelCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setShowLabel(newVal);
                chartController.requestRedraw();
            });
            grid.add(showLabelCheck, 1, row++);
            
            // Custom label
            grid.add(new Label("Custom Text:"), 0, row);
            TextField customLabelField = new TextField(arrowTool.getCustomLabel());
            customLabelField.setPrefWidth(225);
            customLabelField.setDisable(!arrowTool.isShowLabel());
            customLabelField.textProperty().addListener((obs, oldVal, newVal) -> {
                // Custom text is passed on exactly as typed, including empty text, with a redraw
                // on each keystroke.
                arrowTool.setCustomLabel(newVal);
                chartController.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                customLabelField.setDisable(!newVal);
            });
            grid.add(customLabelField, 1, row++);
            
            // Label color
            grid.add(new Label("Label Color:"), 0, row);
            ColorPicker labelColorPicker = new ColorPicker(arrowTool.getLabelColor());
            labelColorPicker.setPrefWidth(225);
            labelColorPicker.setDisable(!arrowTool.isShowLabel());
            labelColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setLabelColor(newVal);
                chartController.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                labelColorPicker.setDisable(!newVal);
            });
            grid.add(labelColorPicker, 1, row++);
            
            // Label background
            grid.add(new Label("Label Background:"), 0, row);
            ColorPicker labelBgPicker = new ColorPicker(arrowTool.getLabelBackground());
            labelBgPicker.setPrefWidth(225);
            labelBgPicker.setDisable(!arrowTool.isShowLabel());
            labelBgPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setLabelBackground(newVal);
                chartController.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                labelBgPicker.setDisable(!newVal);
            });
            grid.add(labelBgPicker, 1, row++);
            
            // Font size
            grid.add(new Label("Font Size:"), 0, row);
            // Label font size runs from 8 to 24 in whole points and is enabled only while the
            // label is shown.
            Spinner<Integer> fontSpinner = new Spinner<>(8, 24, arrowTool.getFontSize(), 1);
            fontSpinner.setPrefWidth(225);
            fontSpinner.setEditable(true);
            fontSpinner.setDisable(!arrowTool.isShowLabel());
            fontSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                arrowTool.setFontSize(newVal);
                chartController.requestRedraw();
            });
            showLabelCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
                fontSpinner.setDisable(!newVal);
            });
            grid.add(fontSpinner, 1, row++);
            
        } else if (tool instanceof FibonacciRetracementTool) {
            FibonacciRetracementTool fibTool = (FibonacciRetracementTool) tool;
            
            // Точки
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            // Point 1 maps to anchor index 0 and Point 2 to index 1, as for the trend line.
            TextField p1DateField = new TextField(
                fibTool.getStartDateTime() != null ? fibTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            p1DateField.setPrefWidth(120);
            TextField p1PriceField = new TextField(String.format("%.5f", fibTool.getStartPrice()));
            p1PriceField.setPrefWidth(100);
            point1Box.getChildren().addAll(p1DateField, p1PriceField);
            applyPointEdits(tool, 0, p1DateField, p1PriceField);
            grid.add(point1Box, 1, row++);
            
            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField p2DateField = new TextField(
                fibTool.getEndDateTime() != null ? fibTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            p2DateField.setPrefWidth(120);
            TextField p2PriceField = new TextField(String.format("%.5f", fibTool.getEndPrice()));
            p2PriceField.setPrefWidth(100);
            point2Box.getChildren().addAll(p2DateField, p2PriceField);
            // Point 2 edits go to anchor index 1, so the retracement must hold at least two
            // anchors.
            applyPointEdits(tool, 1, p2DateField, p2PriceField);
            grid.add(point2Box, 1, row++);
        }
        
        vbox.getChildren().add(grid);
        
        return vbox;
    }
    
    /**
     * Builds a column of nine timeframe checkboxes, from M1 to MN, each starting ticked and
     * indented 20 pixels under an explanatory label.
     */
    private static VBox createVisualizationTab(AbstractDrawingTool tool) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));
        
        Label infoLabel = new Label("Show on the timeframes:");
        vbox.getChildren().add(infoLabel);
        
        VBox timeframesBox = new VBox(5);
        timeframesBox.setPadding(new Insets(0, 0, 0, 20));
        
        // The labels are shown in this order, from the shortest timeframe to the longest.
        String[] timeframes = {"M1", "M5", "M15", "M30", "H1", "H4", "D1", "W1", "MN"};
        for (String tf : timeframes) {
            CheckBox tfCheck = new CheckBox(tf);
            tfCheck.setSelected(true);
            timeframesBox.getChildren().add(tfCheck);
        }
        
        vbox.getChildren().add(timeframesBox);
        
        return vbox;
    }
    
    /**
     * Builds a table with Level and Description columns over FibLevel rows, with Add, Delete and
     * Defaults buttons placed under it.
     */
    private static VBox createLevelsTab(FibonacciRetracementTool fibTool) {
        VBox vbox = new VBox(10);
        vbox.setPadding(new Insets(15));
        
        // Таблица уровней
        TableView<FibLevel> levelsTable = new TableView<>();
        levelsTable.setEditable(true);
        levelsTable.setPrefHeight(200);
        
        // Колонка уровня
        TableColumn<FibLevel, Double> levelCol = new TableColumn<>("Level");
        // asObject adapts the DoubleProperty to the ObservableValue of Double that a Double column
        // needs.
        levelCol.setCellValueFactory(data -> data.getValue().levelProperty().asObject());
        levelCol.setPrefWidth(80);
        
        // Колонка описания
        TableColumn<FibLevel, String> descCol = new TableColumn<>("Description");
        // The StringProperty already matches the column type, so it is returned directly.
        descCol.setCellValueFactory(data -> data.getValue().descriptionProperty());
        descCol.setPrefWidth(200);
        
        // Columns appear in the order added, Level then Description; the rows that follow hold the
        // six ratios 0, 0.236, 0.382, 0.5, 0.618 and 1, each described as its percentage.
        levelsTable.getColumns().addAll(levelCol, descCol);
        
        // Добавляем стандартные уровни
        levelsTable.getItems().addAll(
            new FibLevel(0.0, "0.0%"),
            new FibLevel(0.236, "23.6%"),
            new FibLevel(0.382, "38.2%"),
            new FibLevel(0.5, "50.0%"),
            new FibLevel(0.618, "61.8%"),
            new FibLevel(1.0, "100.0%")
        );
        
        // Кнопки управления уровнями
        HBox buttonsBox = new HBox(10);
        Button addButton = new Button("Add");
        Button deleteButton = new Button("Delete");
        Button defaultsButton = new Button("Defaults");
        buttonsBox.getChildren().addAll(addButton, deleteButton, defaultsButton);
        
        vbox.getChildren().addAll(levelsTable, buttonsBox);
        
        return vbox;
    }
    
    // Вспомогательный класс для уровней Фибоначчи
    private static class FibLevel {
        /**
         * Row model whose JavaFX properties back the table cells directly, so each cell observes
         * the same property objects the row holds.
         */
        private final DoubleProperty level;
        private final StringProperty description;
        
        /**
         * Wraps the plain values in simple properties; the fields are final, so a row keeps the
         * same property objects for its whole life.
         */
        public FibLevel(double level, String description) {
            this.level = new SimpleDoubleProperty(level);
            this.description = new SimpleStringProperty(description);
        }
        
        public DoubleProperty levelProperty() { return level; }
        public StringProperty descriptionProperty() { return description; }
    }
    
    /**
     * Writes a point's date and price fields into anchor index of the tool as they are typed, like
     * the other fields of the dialog. Text that does not parse is ignored and the point keeps its
     * last valid value.
     */
    private static void applyPointEdits(AbstractDrawingTool tool, int index, TextField dateField, TextField priceField) {
        dateField.textProperty().addListener((obs, oldVal, newVal) -> {
            try {
                // A fresh copy of the anchor list is edited and handed back through
                // setAnchorPoints, so the tool's own list is never changed in place and the other
                // anchors pass through unchanged.
                List<Map.Entry<LocalDateTime, Double>> points = new ArrayList<>(tool.getAnchorPoints());
                // Only the time of the entry at index changes; its price is carried over. The text
                // must match yyyy.MM.dd HH:mm in full, so partial input while typing fails to
                // parse and is dropped until the value is complete.
                points.set(index, Map.entry(LocalDateTime.parse(newVal.trim(), DATE_TIME_FORMATTER), points.get(index).getValue()));
                tool.setAnchorPoints(points);
            } catch (DateTimeParseException e) {
                // Ignore invalid input
            }
        });
        priceField.textProperty().addListener((obs, oldVal, newVal) -> {
            try {
                List<Map.Entry<LocalDateTime, Double>> points = new ArrayList<>(tool.getAnchorPoints());
                // Only the price changes and the stored time is kept. Each keystroke that parses
                // is written, so typing 1.25 writes 1, 1, 1.2 and then 1.25; a blank field throws
                // and is ignored.
                points.set(index, Map.entry(points.get(index).getKey(), Double.parseDouble(newVal.trim())));
                tool.setAnchorPoints(points);
            } catch (NumberFormatException e) {
                // Ignore invalid input
            }
        });
    }
    
    /**
     * Returns true for every tool, so showFor always adds the Visualization tab.
     */
    private static boolean hasVisualizationSettings(AbstractDrawingTool tool) {
        // Все объекты могут иметь настройки видимости
        return true;
    }
}
