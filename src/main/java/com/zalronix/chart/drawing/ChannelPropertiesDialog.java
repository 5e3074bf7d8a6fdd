/*
 * Builds and shows a modal properties editor for one chart drawing tool, then acts on the button
 * the user picks. show assembles three tabs from createCommonTab, createParametersTab and
 * createColorsTab. Each editable control has a listener that writes straight into the tool,
 * through the small get/set helpers or the tool's own setters, and then asks the controller to
 * redraw, so the chart changes while the dialog is still open. The helpers fall back to fixed
 * defaults when the tool is not an EditableDrawingTool or not a StandardDeviationChannelTool.
 * After the dialog closes, Delete leads to a confirmation and removal, and OK triggers a final
 * redraw.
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
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

/**
 * Properties dialog for Standard Deviation Channel, Equidistant Channel, Regression Channel, Vertical Line and
 * Horizontal Line, with tabs for common settings, parameters and colors
 */
public class ChannelPropertiesDialog {

    /**
     * Shared by every date/time field in the Parameters tab: year, month and day separated by
     * dots, then hours (24-hour clock) and minutes.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Blocks until the dialog closes because it uses showAndWait, so it has to be called on the
     * JavaFX application thread. The tool is edited in place by the listeners built below; the
     * controller is captured only to request redraws and, on Delete, to remove the tool.
     */
    public static void show(AbstractDrawingTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Generic fallback title, kept when the tool matches none of the five types checked below.
        String dialogTitle = "Channel Properties";
        if (tool instanceof StandardDeviationChannelTool) {
            dialogTitle = "Standard Deviation Channel Properties";
        } else if (tool instanceof EquidistantChannelTool) {
            dialogTitle = "Equidistant Channel Properties";
        } else if (tool instanceof RegressionChannelTool) {
            dialogTitle = "Regression Channel Properties";
        } else if (tool instanceof VerticalLineTool) {
            dialogTitle = "Vertical Line Properties";
        } else if (tool instanceof HorizontalLineTool) {
            dialogTitle = "Horizontal Line Properties";
        }

        dialog.setTitle(dialogTitle);
        // A fixed, non-resizable window together with the preferred TabPane size below keeps the
        // same dialog size whichever tab is showing.
        dialog.setResizable(false);

        // Create TabPane
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all three stay reachable for the whole life of the dialog.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        // Tab 1: Common
        Tab commonTab = new Tab("Common");
        // The Common and Parameters tabs are built once from the tool's values at the moment the
        // dialog opens and are not rebuilt afterwards.
        commonTab.setContent(createCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Tab 2: Parameters
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        // Tab 3: Colors
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createColorsTab(tool, controller));
        // Rebuilding the Colors tab each time it becomes selected makes its pickers reflect the
        // tool's current state, for example the fill picker's enabled state after Fill channel was
        // toggled on the Parameters tab. The listener also fires when the tab loses selection, so
        // the isSelected check limits the rebuild to the tab being entered.
        colorsTab.setOnSelectionChanged(e -> {
            if (colorsTab.isSelected()) colorsTab.setContent(createColorsTab(tool, controller));
        });
        tabPane.getTabs().add(colorsTab);

        // The TabPane is the whole content area; the buttons live in the dialog pane's button bar
        // below it.
        dialog.getDialogPane().setContent(tabPane);

        // Add Delete button on the left side
        ButtonType deleteButtonType = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // The Delete type has to be registered here before lookupButton below, because
        // lookupButton only finds the node for a button type that is already in the pane.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButtonType, ButtonType.OK, ButtonType.CANCEL);

        // Style the Delete button to be red
        Button deleteButton = (Button) dialog.getDialogPane().lookupButton(deleteButtonType);
        // The inline style colors only the button text, not its background.
        deleteButton.setStyle("-fx-text-fill: red;");

        // Any result other than Delete or OK, such as Cancel, falls through with no further
        // action; edits already pushed by the listeners stay on the tool.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Button types are compared by identity, so this matches only the deleteButtonType
            // instance created above. The OK branch only redraws, because every edit was already
            // written to the tool as it happened.
            if (result.get() == deleteButtonType) {
                // Show confirmation dialog
                Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
                // Both texts reuse getToolTypeName, so a standard deviation channel gives the
                // title "Delete Standard Deviation Channel" and a header ending in "delete this
                // standard deviation channel?".
                confirmDialog.setTitle("Delete " + getToolTypeName(tool));
                confirmDialog.setHeaderText("Are you sure you want to delete this " + getToolTypeName(tool).toLowerCase() + "?");

                Optional<ButtonType> confirmResult = confirmDialog.showAndWait();
                // Only an explicit OK in the confirmation removes the tool; Cancel or closing the
                // alert leaves it on the chart.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // Properties are already applied via listeners
                controller.requestRedraw();
            }
        }
    }

    /**
     * Maps the tool to a readable name used for the Name field and the delete confirmation; any
     * type outside the five checked here becomes "Drawing Tool".
     */
    private static String getToolTypeName(AbstractDrawingTool tool) {
        if (tool instanceof VerticalLineTool) return "Vertical Line";
        if (tool instanceof HorizontalLineTool) return "Horizontal Line";
        if (tool instanceof StandardDeviationChannelTool) return "Standard Deviation Channel";
        if (tool instanceof EquidistantChannelTool) return "Equidistant Channel";
        if (tool instanceof RegressionChannelTool) return "Regression Channel";
        return "Drawing Tool";
    }

    private static VBox createCommonTab(AbstractDrawingTool tool, ChartAreaController controller) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(15));

        // Two-column layout used by every tab: captions in column 0, editors in column 1.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // Each caption is added at the current row, and row++ runs only when its editor is placed,
        // so caption and editor share one row.
        int row = 0;

        // Name field
        grid.add(new Label("Name:"), 0, row);
        String toolTypeName = getToolTypeName(tool);
        // Prefilled with the type name from getToolTypeName rather than with any value read from
        // the tool.
        TextField nameField = new TextField(toolTypeName);
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description field
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Line Width
        grid.add(new Label("Line Width:"), 0, row);
        // Range 0.5 to 5.0 in steps of 0.5; the starting value comes from getLineWidth, which
        // gives 1.5 for a tool that is not an EditableDrawingTool.
        Spinner<Double> lineWidthSpinner = new Spinner<>(0.5, 5.0, getLineWidth(tool), 0.5);
        lineWidthSpinner.setPrefWidth(250);
        lineWidthSpinner.setEditable(true);
        // Each new width is written to the tool at once and redrawn; for a tool that is not an
        // EditableDrawingTool, setLineWidth does nothing, so only the spinner's own display
        // changes.
        lineWidthSpinner.valueProperty().addListener((obs, old, newVal) -> {
            setLineWidth(tool, newVal);
            controller.requestRedraw();
        });
        grid.add(lineWidthSpinner, 1, row++);

        // Line Style
        grid.add(new Label("Line Style:"), 0, row);
        ComboBox<LineStyle> lineStyleCombo = new ComboBox<>();
        // Offers every LineStyle constant, preselected from getLineStyle with SOLID as the
        // fallback.
        lineStyleCombo.getItems().addAll(LineStyle.values());
        lineStyleCombo.setValue(getLineStyle(tool));
        lineStyleCombo.setPrefWidth(250);
        lineStyleCombo.valueProperty().addListener((obs, old, newVal) -> {
            setLineStyle(tool, newVal);
            controller.requestRedraw();
        });
        grid.add(lineStyleCombo, 1, row++);

        // Opacity
        grid.add(new Label("Opacity:"), 0, row);
        // The slider works in percent while the tool stores opacity as a fraction, so an opacity
        // of 0.75 starts the slider at 75.
        Slider opacitySlider = new Slider(0, 100, getOpacity(tool) * 100);
        opacitySlider.setPrefWidth(200);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        opacitySlider.setMajorTickUnit(25);
        // "%.0f%%" rounds to a whole number and appends a literal percent sign, so 0.75 shows as
        // "75%".
        Label opacityLabel = new Label(String.format("%.0f%%", getOpacity(tool) * 100));
        opacityLabel.setPrefWidth(50);
        HBox opacityBox = new HBox(5);
        opacityBox.getChildren().addAll(opacitySlider, opacityLabel);
        // Converts back to a fraction on every move: dragging to 40 calls setOpacity with 0.4 and
        // relabels "40%". The slider is continuous, so a value of 40.6 stores 0.406 and the label
        // rounds it to "41%".
        opacitySlider.valueProperty().addListener((obs, old, newVal) -> {
            setOpacity(tool, newVal.doubleValue() / 100.0);
            opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue()));
            controller.requestRedraw();
        });
        grid.add(opacityBox, 1, row++);

        // Draw as Background
        CheckBox drawBackgroundCheck = new CheckBox("Draw object as background");
        drawBackgroundCheck.setSelected(false);

        box.getChildren().addAll(grid, drawBackgroundCheck);
        return box;
    }

    /**
     * At most one type branch below applies, and a tool of any other type gets an empty grid. The
     * three channel branches show both anchor points read-only, followed by type-specific extras.
     */
    private static VBox createParametersTab(AbstractDrawingTool tool, ChartAreaController controller) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // The pattern variable sdTool gives typed access to the channel's getters and setters
        // without a separate cast.
        if (tool instanceof StandardDeviationChannelTool sdTool) {
            // Show coordinates for standard deviation channel
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            // A missing start time shows an empty field instead of calling format on null.
            TextField date1 = new TextField(sdTool.getStartDateTime() != null ?
                sdTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            date1.setPrefWidth(120);
            date1.setEditable(false);
            // Prices are shown with five decimals, so 1.2345 appears as "1.23450"; the field is
            // read-only, so anchor points cannot be moved from this dialog.
            TextField price1 = new TextField(String.format("%.5f", sdTool.getStartPrice()));
            price1.setPrefWidth(100);
            price1.setEditable(false);
            point1Box.getChildren().addAll(date1, price1);
            grid.add(point1Box, 1, row++);

            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField date2 = new TextField(sdTool.getEndDateTime() != null ?
                sdTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            date2.setPrefWidth(120);
            date2.setEditable(false);
            TextField price2 = new TextField(String.format("%.5f", sdTool.getEndPrice()));
            price2.setPrefWidth(100);
            price2.setEditable(false);
            point2Box.getChildren().addAll(date2, price2);
            grid.add(point2Box, 1, row++);

            // Separator
            Separator separator = new Separator();
            separator.setPrefWidth(300);
            // Column span 2 and row span 1 stretch the separator across both columns on a row of
            // its own.
            grid.add(separator, 0, row++, 2, 1);

            // Deviation Multiplier
            grid.add(new Label("Deviation Multiplier:"), 0, row);
            // Range 0.1 to 5.0 in steps of 0.1, starting from the channel's current multiplier;
            // every change is written back and redrawn at once.
            Spinner<Double> multiplierSpinner = new Spinner<>(0.1, 5.0, sdTool.getDeviationMultiplier(), 0.1);
            multiplierSpinner.setPrefWidth(225);
            multiplierSpinner.setEditable(true);
            multiplierSpinner.valueProperty().addListener((obs, old, newVal) -> {
                sdTool.setDeviationMultiplier(newVal);
                controller.requestRedraw();
            });
            grid.add(multiplierSpinner, 1, row++);

            // Show Labels checkbox
            CheckBox showLabelsCheck = new CheckBox("Show standard deviation labels");
            // The checkbox starts from the channel's stored flag, and its listener keeps that flag
            // in step with each toggle.
            showLabelsCheck.setSelected(sdTool.isShowLabels());
            showLabelsCheck.selectedProperty().addListener((obs, old, newVal) -> {
                sdTool.setShowLabels(newVal);
                controller.requestRedraw();
            });
            grid.add(showLabelsCheck, 1, row++);

            // Info label
            Label infoLabel = new Label("• Standard deviation is calculated from the price range");
            // Grey, smaller text marks these rows as hints rather than settings.
            infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
            grid.add(infoLabel, 0, row++, 2, 1);

        } else if (tool instanceof EquidistantChannelTool eqTool) {
            // Show coordinates for equidistant channel
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            // Same read-only anchor layout as the standard deviation branch, filled from the
            // equidistant channel's getters.
            TextField date1 = new TextField(eqTool.getStartDateTime() != null ?
                eqTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            date1.setPrefWidth(120);
            date1.setEditable(false);
            TextField price1 = new TextField(String.format("%.5f", eqTool.getStartPrice()));
            price1.setPrefWidth(100);
            price1.setEditable(false);
            point1Box.getChildren().addAll(date1, price1);
            grid.add(point1Box, 1, row++);

            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField date2 = new TextField(eqTool.getEndDateTime() != null ?
                eqTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            date2.setPrefWidth(120);
            date2.setEditable(false);
            TextField price2 = new TextField(String.format("%.5f", eqTool.getEndPrice()));
            price2.setPrefWidth(100);
            price2.setEditable(false);
            point2Box.getChildren().addAll(date2, price2);
            grid.add(point2Box, 1, row++);

            // Separator
            Separator separator = new Separator();
            separator.setPrefWidth(300);
            grid.add(separator, 0, row++, 2, 1);

            // Info
            Label infoLabel = new Label("• Equidistant channel with parallel lines");
            infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
            grid.add(infoLabel, 0, row++, 2, 1);

            // Each hint takes its own full-width row, so the two lines stack vertically.
            Label infoLabel2 = new Label("• Drag the channel borders to adjust width");
            infoLabel2.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
            grid.add(infoLabel2, 0, row++, 2, 1);

        } else if (tool instanceof RegressionChannelTool regTool) {
            // Show coordinates for regression channel
            grid.add(new Label("Point 1:"), 0, row);
            HBox point1Box = new HBox(5);
            // Same read-only anchor layout again, filled from the regression channel's getters.
            TextField date1 = new TextField(regTool.getStartDateTime() != null ?
                regTool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
            date1.setPrefWidth(120);
            date1.setEditable(false);
            TextField price1 = new TextField(String.format("%.5f", regTool.getStartPrice()));
            price1.setPrefWidth(100);
            price1.setEditable(false);
            point1Box.getChildren().addAll(date1, price1);
            grid.add(point1Box, 1, row++);

            grid.add(new Label("Point 2:"), 0, row);
            HBox point2Box = new HBox(5);
            TextField date2 = new TextField(regTool.getEndDateTime() != null ?
                regTool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
            date2.setPrefWidth(120);
            date2.setEditable(false);
            TextField price2 = new TextField(String.format("%.5f", regTool.getEndPrice()));
            price2.setPrefWidth(100);
            price2.setEditable(false);
            point2Box.getChildren().addAll(date2, price2);
            grid.add(point2Box, 1, row++);

            // Separator
            Separator separator = new Separator();
            separator.setPrefWidth(300);
            grid.add(separator, 0, row++, 2, 1);

            // Channel Offset (read-only)
            grid.add(new Label("Channel Offset:"), 0, row);
            // The channel offset is only displayed, with five decimals; it cannot be edited here.
            TextField offsetField = new TextField(String.format("%.5f", regTool.getChannelOffsetPrice()));
            offsetField.setPrefWidth(225);
            offsetField.setEditable(false);
            grid.add(offsetField, 1, row++);

            // Info
            Label infoLabel = new Label("• Based on linear regression of price data");
            infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
            grid.add(infoLabel, 0, row++, 2, 1);

        } else if (tool instanceof VerticalLineTool vTool) {
            // Date/Time field
            grid.add(new Label("Date/Time:"), 0, row);
            TextField dateTimeField = new TextField();
            // A null date/time leaves the field empty; the field is read-only either way.
            if (vTool.getDateTime() != null) {
                dateTimeField.setText(vTool.getDateTime().format(DATE_TIME_FORMATTER));
            }
            dateTimeField.setPrefWidth(225);
            dateTimeField.setEditable(false);
            grid.add(dateTimeField, 1, row++);

            // Label field
            grid.add(new Label("Label:"), 0, row);
            TextField labelField = new TextField(vTool.getLabel());
            labelField.setPrefWidth(225);
            // Fires on every keystroke, so the tool's label and the chart update character by
            // character while typing.
            labelField.textProperty().addListener((obs, old, newVal) -> {
                vTool.setLabel(newVal);
                controller.requestRedraw();
            });
            grid.add(labelField, 1, row++);

            // Show Label checkbox
            CheckBox showLabelCheck = new CheckBox("Show label");
            // Starts from the line's stored flag, and each toggle writes back and redraws.
            showLabelCheck.setSelected(vTool.isShowLabel());
            showLabelCheck.selectedProperty().addListener((obs, old, newVal) -> {
                vTool.setShowLabel(newVal);
                controller.requestRedraw();
            });
            grid.add(showLabelCheck, 1, row++);

        } else if (tool instanceof HorizontalLineTool hLine) {
            // Price field
            grid.add(new Label("Price:"), 0, row);
            // Range 0.0 to Double.MAX_VALUE with a step of 0.00001, which matches the five
            // decimals printed by the converter below.
            Spinner<Double> priceSpinner = new Spinner<>(0.0, Double.MAX_VALUE, hLine.getPrice(), 0.00001);
            priceSpinner.setPrefWidth(225);
            priceSpinner.setEditable(true);
            // The converter governs both the display and the parsing of typed text: a value of 1.1
            // shows as "1.10000".
            priceSpinner.getValueFactory().setConverter(new StringConverter<Double>() {
                @Override
                public String toString(Double value) {
                    return String.format("%.5f", value);
                }

                @Override
                public Double fromString(String string) {
                    // Text that is not a number, such as "abc", parses to the line's current
                    // price, so the spinner keeps that price instead of failing.
                    try {
                        return Double.parseDouble(string);
                    } catch (NumberFormatException e) {
                        return hLine.getPrice();
                    }
                }
            });
            priceSpinner.valueProperty().addListener((obs, old, newVal) -> {
                // Every committed value moves the line immediately.
                hLine.setPrice(newVal);
                controller.requestRedraw();
            });
            grid.add(priceSpinner, 1, row++);

            // Show Price Label checkbox
            CheckBox showPriceLabelCheck = new CheckBox("Show price label");
            // The horizontal line's own label flag doubles as the price-label switch.
            showPriceLabelCheck.setSelected(hLine.isShowLabel());
            showPriceLabelCheck.selectedProperty().addListener((obs, old, newVal) -> {
                hLine.setShowLabel(newVal);
                controller.requestRedraw();
            });
            grid.add(showPriceLabelCheck, 1, row++);
        }

        // Fill Channel checkbox (Standard Deviation Channel only)
        if (tool instanceof StandardDeviationChannelTool) {
            CheckBox fillChannelCheck = new CheckBox("Fill channel");
            fillChannelCheck.setSelected(isFillEnabled(tool));
            fillChannelCheck.selectedProperty().addListener((obs, old, newVal) -> {
                setFillEnabled(tool, newVal);
                controller.requestRedraw();
            });
            grid.add(fillChannelCheck, 1, row++);
        }

        box.getChildren().add(grid);
        return box;
    }

    /**
     * show calls this again each time the Colors tab is selected, so every build reads fresh
     * values from the tool. All types get the line color; fill and label colors appear only for a
     * StandardDeviationChannelTool, and badge rows only for vertical and horizontal lines.
     */
    private static VBox createColorsTab(AbstractDrawingTool tool, ChartAreaController controller) {
        VBox box = new VBox(15);
        box.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Main Lines Section
        Label mainLinesLabel = new Label("Main Lines");
        mainLinesLabel.setStyle("-fx-font-weight: bold;");
        // Section headings span both columns and sit on their own row.
        grid.add(mainLinesLabel, 0, row++, 2, 1);

        grid.add(new Label("Line Color:"), 0, row);
        // Starts from getLineColor, which gives DARKBLUE for a tool that is not an
        // EditableDrawingTool.
        ColorPicker lineColorPicker = new ColorPicker(getLineColor(tool));
        lineColorPicker.setPrefWidth(250);
        lineColorPicker.valueProperty().addListener((obs, old, newVal) -> {
            setLineColor(tool, newVal);
            controller.requestRedraw();
        });
        grid.add(lineColorPicker, 1, row++);

        // Separator
        Separator sep1 = new Separator();
        sep1.setPrefWidth(300);
        grid.add(sep1, 0, row++, 2, 1);

        // Fill Section (Standard Deviation Channel only)
        if (tool instanceof StandardDeviationChannelTool) {
            Label fillLabel = new Label("Fill");
            fillLabel.setStyle("-fx-font-weight: bold;");
            grid.add(fillLabel, 0, row++, 2, 1);

            grid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(getFillColor(tool));
            fillColorPicker.setPrefWidth(250);
            // The fill picker starts disabled while fill is off; a toggle of Fill channel shows up
            // here the next time this tab is entered and rebuilt.
            fillColorPicker.setDisable(!isFillEnabled(tool));
            fillColorPicker.valueProperty().addListener((obs, old, newVal) -> {
                setFillColor(tool, newVal);
                controller.requestRedraw();
            });
            grid.add(fillColorPicker, 1, row++);
        }

        // Labels Section (Standard Deviation Channel only)
        if (tool instanceof StandardDeviationChannelTool sdTool) {
            // Separator
            Separator sep2 = new Separator();
            sep2.setPrefWidth(300);
            grid.add(sep2, 0, row++, 2, 1);

            Label labelsLabel = new Label("Labels");
            labelsLabel.setStyle("-fx-font-weight: bold;");
            grid.add(labelsLabel, 0, row++, 2, 1);

            grid.add(new Label("Label Color:"), 0, row);
            // Label color is read from and written to the standard deviation channel directly,
            // without a helper.
            ColorPicker labelColorPicker = new ColorPicker(sdTool.getLabelColor());
            labelColorPicker.setPrefWidth(250);
            labelColorPicker.valueProperty().addListener((obs, old, newVal) -> {
                sdTool.setLabelColor(newVal);
                controller.requestRedraw();
            });
            grid.add(labelColorPicker, 1, row++);

        // Badge Section (for Vertical and Horizontal Lines)
        } else if (tool instanceof VerticalLineTool || tool instanceof HorizontalLineTool) {
            // Separator
            Separator sep2 = new Separator();
            sep2.setPrefWidth(300);
            grid.add(sep2, 0, row++, 2, 1);

            Label badgeLabel = new Label("Badge");
            badgeLabel.setStyle("-fx-font-weight: bold;");
            grid.add(badgeLabel, 0, row++, 2, 1);

            // Both line types get the same two rows; "Text Always White" is shown checked and
            // disabled, so the user cannot toggle it.
            if (tool instanceof VerticalLineTool vLine) {
                grid.add(new Label("Use Line Color:"), 0, row);
                CheckBox useLineColorCheck = new CheckBox();
                useLineColorCheck.setSelected(true);
                grid.add(useLineColorCheck, 1, row++);

                grid.add(new Label("Text Always White:"), 0, row);
                CheckBox textWhiteCheck = new CheckBox();
                textWhiteCheck.setSelected(true);
                textWhiteCheck.setDisable(true);
                grid.add(textWhiteCheck, 1, row++);
            } else if (tool instanceof HorizontalLineTool hLine) {
                grid.add(new Label("Use Line Color:"), 0, row);
                CheckBox useLineColorCheck = new CheckBox();
                useLineColorCheck.setSelected(true);
                grid.add(useLineColorCheck, 1, row++);

                grid.add(new Label("Text Always White:"), 0, row);
                CheckBox textWhiteCheck = new CheckBox();
                textWhiteCheck.setSelected(true);
                textWhiteCheck.setDisable(true);
                grid.add(textWhiteCheck, 1, row++);
            }
        }

        // Reset Colors Button
        Button resetButton = new Button("Reset to Default Colors");
        resetButton.setPrefWidth(250);
        // resetColors writes the defaults straight into the tool; setting the picker afterwards
        // makes it show the new color, and because that fires the picker's own listener,
        // setLineColor writes the same color again and requests a redraw.
        resetButton.setOnAction(e -> {
            resetColors(tool);
            // Update the line color picker to show the reset color
            lineColorPicker.setValue(getLineColor(tool));
            if (tool instanceof StandardDeviationChannelTool) {
            }
            controller.requestRedraw();
        });

        // The reset button sits below the grid, outside its rows, so it stays last whatever
        // sections were added.
        box.getChildren().addAll(grid, resetButton);
        return box;
    }

    // Helper methods to get/set tool properties

    private static double getLineWidth(AbstractDrawingTool tool) {
        // Default to 1.5 if the tool is not an EditableDrawingTool
        if (tool instanceof EditableDrawingTool) {
            // The EditableDrawingTool check guards the cast.
            return ((EditableDrawingTool) tool).getStrokeWidth();
        }
        return 1.5;
    }

    /**
     * Ignores tools that are not EditableDrawingTool, as every setter below does for its own type
     * check, so for such tools the control changes only its own display.
     */
    private static void setLineWidth(AbstractDrawingTool tool, double width) {
        if (tool instanceof EditableDrawingTool) {
            ((EditableDrawingTool) tool).setStrokeWidth(width);
        }
    }

    /**
     * The SOLID fallback becomes the preselected entry in the Line Style box.
     */
    private static LineStyle getLineStyle(AbstractDrawingTool tool) {
        if (tool instanceof EditableDrawingTool) {
            return ((EditableDrawingTool) tool).getLineStyle();
        }
        return LineStyle.SOLID;
    }

    private static void setLineStyle(AbstractDrawingTool tool, LineStyle style) {
        if (tool instanceof EditableDrawingTool) {
            ((EditableDrawingTool) tool).setLineStyle(style);
        }
    }

    /**
     * The stored value is a fraction that createCommonTab scales by 100 for the slider; the
     * fallback 1.0 starts the slider at 100.
     */
    private static double getOpacity(AbstractDrawingTool tool) {
        if (tool instanceof EditableDrawingTool) {
            return ((EditableDrawingTool) tool).getOpacity();
        }
        return 1.0;
    }

    private static void setOpacity(AbstractDrawingTool tool, double opacity) {
        if (tool instanceof EditableDrawingTool) {
            ((EditableDrawingTool) tool).setOpacity(opacity);
        }
    }

    /**
     * DARKBLUE is the fallback shown in the line color picker.
     */
    private static Color getLineColor(AbstractDrawingTool tool) {
        if (tool instanceof EditableDrawingTool) {
            return ((EditableDrawingTool) tool).getColor();
        }
        return Color.DARKBLUE;
    }

    private static void setLineColor(AbstractDrawingTool tool, Color color) {
        if (tool instanceof EditableDrawingTool) {
            ((EditableDrawingTool) tool).setColor(color);
        }
    }

    /**
     * Only a StandardDeviationChannelTool has a fill; every other type gets false, which also
     * decides whether the fill picker starts disabled.
     */
    private static boolean isFillEnabled(AbstractDrawingTool tool) {
        if (tool instanceof StandardDeviationChannelTool) {
            return ((StandardDeviationChannelTool) tool).isFillChannel();
        }
        return false;
    }

    private static void setFillEnabled(AbstractDrawingTool tool, boolean enabled) {
        if (tool instanceof StandardDeviationChannelTool) {
            ((StandardDeviationChannelTool) tool).setFillChannel(enabled);
        }
    }

    /**
     * createColorsTab calls this only for a StandardDeviationChannelTool, so the translucent blue
     * fallback is returned only to callers that pass another type.
     */
    private static Color getFillColor(AbstractDrawingTool tool) {
        if (tool instanceof StandardDeviationChannelTool) {
            return ((StandardDeviationChannelTool) tool).getFillColor();
        }
        return Color.rgb(0, 120, 215, 0.1);
    }

    private static void setFillColor(AbstractDrawingTool tool, Color color) {
        if (tool instanceof StandardDeviationChannelTool) {
            ((StandardDeviationChannelTool) tool).setFillColor(color);
        }
    }

    /**
     * Reset colors to default values for the given tool
     */
    private static void resetColors(AbstractDrawingTool tool) {
        // Only colors are reset: the line color for every known type, plus the fill color for the
        // standard deviation channel. Width, style, opacity and label color are left as they are.
        if (tool instanceof StandardDeviationChannelTool sdTool) {
            sdTool.setColor(Color.rgb(0, 150, 0)); // Default green
            sdTool.setFillColor(Color.rgb(0, 150, 0, 0.1)); // Default green with alpha
        } else if (tool instanceof EquidistantChannelTool eqTool) {
            if (eqTool instanceof EditableDrawingTool) {
                eqTool.setColor(Color.DARKBLUE); // Default blue
            }
        } else if (tool instanceof RegressionChannelTool) {
            if (tool instanceof EditableDrawingTool) {
                ((EditableDrawingTool) tool).setColor(Color.DARKBLUE); // Default blue
            }
        } else if (tool instanceof VerticalLineTool vTool) {
            // Each line type gets its own default line color, which the reopened Colors tab then
            // shows.
            vTool.setColor(Color.rgb(70, 130, 180)); // Default steel blue
        } else if (tool instanceof HorizontalLineTool hTool) {
            hTool.setColor(Color.rgb(178, 34, 34)); // Default firebrick red
        }
    }
}
