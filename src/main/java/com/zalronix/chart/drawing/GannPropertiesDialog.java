/*
 * Builds modal property dialogs for two chart drawing tools, a Gann grid and a Gann line. Each
 * public entry point builds a three-tab pane from the private tab builders, shows it and blocks
 * until it closes. It then either deletes the tool through the controller after a confirmation, or
 * requests a redraw on OK. The tab builders attach listeners that write each control's value
 * straight into the tool and ask the controller to redraw, so edits take effect live while the
 * dialog is open; Cancel closes without undoing them. The point coordinates and computed line
 * values are shown as read-only text, read once when the tab is built.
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

/**
 * Properties dialog for Gann Grid and Gann Line tools
 */
public class GannPropertiesDialog {

    /**
     * Shared by both parameters tabs for the read-only point times: four-digit year, dot-separated
     * month and day, then 24-hour hours and minutes, so seconds are not shown.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Show properties dialog for Gann Grid
     */
    public static void showForGannGrid(GannGridTool gannGrid, ChartAreaController controller) {
        // Typed on ButtonType so that showAndWait below hands back the button the user pressed,
        // which decides between delete, redraw or nothing.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Gann Grid Properties");
        dialog.setResizable(false);

        // Create tab pane
        TabPane tabPane = new TabPane();
        // With UNAVAILABLE the tabs carry no close control, so all three tabs stay reachable for
        // the life of the dialog.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        // Common tab
        Tab commonTab = new Tab("Common");
        // Each builder gets the same tool and controller, and its listeners mutate the tool
        // immediately; nothing is staged for OK to commit.
        commonTab.setContent(createGannGridCommonTab(gannGrid, controller));
        tabPane.getTabs().add(commonTab);

        // Colors tab
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createGannGridColorsTab(gannGrid, controller));
        tabPane.getTabs().add(colorsTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createGannGridParametersTab(gannGrid, controller));
        tabPane.getTabs().add(parametersTab);

        dialog.getDialogPane().setContent(tabPane);

        // Buttons
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // The custom Delete type uses ButtonData.LEFT, so the button bar places it apart from OK
        // and Cancel on the left side.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);

        // lookupButton finds a node only for a type already added to the pane, so this must follow
        // the addAll above, or it returns null and the style call fails.
        Button deleteBtn = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        deleteBtn.setStyle("-fx-text-fill: red;");

        // Blocks the caller until the dialog closes; the Optional is checked because the dialog
        // can end without a button result.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Identity comparison works because deleteButton is the same instance that was added
            // to the pane, not an equal copy.
            if (result.get() == deleteButton) {
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Gann Grid");
                confirmAlert.setHeaderText("Are you sure you want to delete this Gann Grid?");
                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                // Removal happens only when the confirmation ends with OK; any other way of
                // closing the alert leaves the grid in place.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(gannGrid);
                }
            } else if (result.get() == ButtonType.OK) {
                // Property edits were already written by the tab listeners, so OK only forces a
                // final repaint; Cancel takes no action and keeps those edits.
                controller.requestRedraw();
            }
        }
    }

    /**
     * Show properties dialog for Gann Line
     */
    public static void showForGannLine(GannLineTool gannLine, ChartAreaController controller) {
        // Same flow as the grid dialog, with the line-specific tab builders and confirmation text.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Gann Line Properties");
        dialog.setResizable(false);

        // Create tab pane
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        // Common tab
        Tab commonTab = new Tab("Common");
        // The line's common tab has no opacity control, unlike the grid's.
        commonTab.setContent(createGannLineCommonTab(gannLine, controller));
        tabPane.getTabs().add(commonTab);

        // Colors tab
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createGannLineColorsTab(gannLine, controller));
        tabPane.getTabs().add(colorsTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createGannLineParametersTab(gannLine, controller));
        tabPane.getTabs().add(parametersTab);

        dialog.getDialogPane().setContent(tabPane);

        // Buttons
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);

        // Must come after the button types are added, for the same reason as in the grid dialog.
        Button deleteBtn = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        deleteBtn.setStyle("-fx-text-fill: red;");

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == deleteButton) {
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Gann Line");
                confirmAlert.setHeaderText("Are you sure you want to delete this Gann Line?");
                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    // The delete goes through the controller with the line instance; this runs
                    // only after the user confirms with OK.
                    controller.deleteDrawingTool(gannLine);
                }
            } else if (result.get() == ButtonType.OK) {
                // Redraw only; the line's settings were applied by the listeners while the tabs
                // were edited.
                controller.requestRedraw();
            }
        }
    }

    // ========== Gann Grid Tabs ==========

    private static VBox createGannGridCommonTab(GannGridTool gannGrid, ChartAreaController controller) {
        // Lays out name, description, width, style and opacity as label/control rows in a
        // two-column grid, with a checkbox below it.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Gann Grid");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Line Width
        grid.add(new Label("Width:"), 0, row);
        // Spinner covers 0.5 to 5.0 in steps of 0.5, starting from the grid's current width; one
        // step up from 1.0 gives 1.5.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, gannGrid.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        // An editable spinner also accepts typed widths; a new value reaches the tool only through
        // the listener below.
        widthSpinner.setEditable(true);
        // Every value change is written into the tool and redrawn at once, giving a live preview.
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Line Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        // The current style is set before the listener is attached, so filling the combo does not
        // write back to the tool or trigger a redraw.
        styleCombo.setValue(gannGrid.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setLineStyle(newVal);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Transparency
        grid.add(new Label("Opacity:"), 0, row);
        // The slider works in percent (0 to 100) while the tool keeps opacity as a fraction; an
        // opacity of 0.8 starts the slider at 80.
        Slider opacitySlider = new Slider(0, 100, gannGrid.getOpacity() * 100);
        opacitySlider.setPrefWidth(200);
        opacitySlider.setShowTickLabels(true);
        opacitySlider.setShowTickMarks(true);
        // A major tick unit of 25 puts labelled ticks at 0, 25, 50, 75 and 100.
        opacitySlider.setMajorTickUnit(25);
        // "%.0f%%" rounds to a whole number and appends a literal percent sign; an opacity of
        // 0.456 becomes 45.6 and shows as "46%".
        Label opacityLabel = new Label(String.format("%.0f%%", gannGrid.getOpacity() * 100));
        opacityLabel.setPrefWidth(50);
        HBox opacityBox = new HBox(5);
        opacityBox.getChildren().addAll(opacitySlider, opacityLabel);
        // Converts the slider's percent back to a fraction; dragging to 62.4 stores 0.624 and
        // labels it "62%".
        opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setOpacity(newVal.doubleValue() / 100.0);
            opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue()));
            controller.requestRedraw();
        });
        grid.add(opacityBox, 1, row++);

        // Draw as background checkbox
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, backgroundCheck);
        return content;
    }

    /**
     * Four color sections, each a bold header spanning both columns, one picker row and a
     * separator, with a reset button below the grid.
     */
    private static VBox createGannGridColorsTab(GannGridTool gannGrid, ChartAreaController controller) {
        VBox content = new VBox(15);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Border/Main Color
        Label borderLabel = new Label("Border & Main Lines");
        borderLabel.setStyle("-fx-font-weight: bold;");
        // A column span of 2 and row span of 1 let the header stretch across the label and picker
        // columns.
        grid.add(borderLabel, 0, row++, 2, 1);

        grid.add(new Label("Border Color:"), 0, row);
        // The picker starts from the tool's current color, and its listener is attached afterwards
        // so this initial value is not written back.
        ColorPicker borderPicker = new ColorPicker(gannGrid.getColor());
        borderPicker.setPrefWidth(250);
        borderPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setColor(newVal);
            controller.requestRedraw();
        });
        grid.add(borderPicker, 1, row++);

        Separator borderSeparator = new Separator();
        borderSeparator.setPrefWidth(300);
        grid.add(borderSeparator, 0, row++, 2, 1);

        // Grid Lines Color
        Label gridLinesLabel = new Label("Grid Lines");
        gridLinesLabel.setStyle("-fx-font-weight: bold;");
        grid.add(gridLinesLabel, 0, row++, 2, 1);

        grid.add(new Label("Grid Color:"), 0, row);
        // Grid lines, diagonals and labels each have their own color on the tool, independent of
        // the border color.
        ColorPicker gridPicker = new ColorPicker(gannGrid.getGridColor());
        gridPicker.setPrefWidth(250);
        gridPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setGridColor(newVal);
            controller.requestRedraw();
        });
        grid.add(gridPicker, 1, row++);

        Separator gridSeparator = new Separator();
        gridSeparator.setPrefWidth(300);
        grid.add(gridSeparator, 0, row++, 2, 1);

        // Diagonal Lines Color
        Label diagonalLabel = new Label("Diagonal Lines");
        diagonalLabel.setStyle("-fx-font-weight: bold;");
        grid.add(diagonalLabel, 0, row++, 2, 1);

        grid.add(new Label("Diagonal Color:"), 0, row);
        ColorPicker diagonalPicker = new ColorPicker(gannGrid.getDiagonalColor());
        diagonalPicker.setPrefWidth(250);
        diagonalPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setDiagonalColor(newVal);
            controller.requestRedraw();
        });
        grid.add(diagonalPicker, 1, row++);

        Separator diagonalSeparator = new Separator();
        diagonalSeparator.setPrefWidth(300);
        grid.add(diagonalSeparator, 0, row++, 2, 1);

        // Labels Color
        Label labelsLabel = new Label("Labels & Text");
        labelsLabel.setStyle("-fx-font-weight: bold;");
        grid.add(labelsLabel, 0, row++, 2, 1);

        grid.add(new Label("Label Color:"), 0, row);
        ColorPicker labelPicker = new ColorPicker(gannGrid.getLabelColor());
        labelPicker.setPrefWidth(250);
        labelPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setLabelColor(newVal);
            controller.requestRedraw();
        });
        grid.add(labelPicker, 1, row++);

        // Reset to defaults button
        Button resetBtn = new Button("Reset to Default Colors");
        resetBtn.setPrefWidth(250);
        // Writes fixed default colors, with partial alpha, into the tool first, then syncs the
        // pickers to them.
        resetBtn.setOnAction(e -> {
            // Reset to default colors
            gannGrid.setColor(javafx.scene.paint.Color.rgb(0, 120, 215, 0.8));
            gannGrid.setGridColor(javafx.scene.paint.Color.rgb(128, 128, 128, 0.5));
            gannGrid.setDiagonalColor(javafx.scene.paint.Color.rgb(0, 128, 255, 0.7));
            gannGrid.setLabelColor(javafx.scene.paint.Color.rgb(200, 200, 200, 0.8));

            // Update pickers to reflect changes
            borderPicker.setValue(gannGrid.getColor());
            gridPicker.setValue(gannGrid.getGridColor());
            diagonalPicker.setValue(gannGrid.getDiagonalColor());
            labelPicker.setValue(gannGrid.getLabelColor());

            // Repaints even when no picker changed value, because then no picker listener
            // requested a redraw.
            controller.requestRedraw();
        });

        content.getChildren().addAll(grid, resetBtn);
        return content;
    }

    /**
     * The line has one color setting, so this tab holds a single picker, an explanatory note and a
     * reset button.
     */
    private static VBox createGannLineColorsTab(GannLineTool gannLine, ChartAreaController controller) {
        VBox content = new VBox(15);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Line Color
        Label lineLabel = new Label("Main Line");
        lineLabel.setStyle("-fx-font-weight: bold;");
        grid.add(lineLabel, 0, row++, 2, 1);

        grid.add(new Label("Line Color:"), 0, row);
        // Starts from the line's current color; the listener added next applies each change to the
        // line live.
        ColorPicker linePicker = new ColorPicker(gannLine.getColor());
        linePicker.setPrefWidth(250);
        linePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannLine.setColor(newVal);
            controller.requestRedraw();
        });
        grid.add(linePicker, 1, row++);

        // Note about internal text colors
        Label noteLabel = new Label("Note: Text colors are currently using the same color as the line.");
        noteLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        noteLabel.setWrapText(true);
        grid.add(noteLabel, 0, row++, 2, 1);

        // Reset to defaults button
        Button resetBtn = new Button("Reset to Default Color");
        resetBtn.setPrefWidth(250);
        // Color.rgb with three arguments gives a fully opaque color, unlike the grid defaults,
        // which set alpha.
        resetBtn.setOnAction(e -> {
            // Reset to default blue color (works for both line and internal texts)
            gannLine.setColor(javafx.scene.paint.Color.rgb(0, 120, 215));

            // Update picker to reflect changes
            linePicker.setValue(gannLine.getColor());

            controller.requestRedraw();
        });

        content.getChildren().addAll(grid, resetBtn);
        return content;
    }

    /**
     * Shows both anchor points read-only, then edits for division count, diagonals and labels,
     * plus a hint line that follows the division spinner.
     */
    private static VBox createGannGridParametersTab(GannGridTool gannGrid, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Coordinates (read-only)
        grid.add(new Label("Point 1:"), 0, row);
        HBox point1Box = new HBox(5);
        // A missing start time shows as an empty field rather than failing in format.
        TextField p1TimeField = new TextField(gannGrid.getStartDateTime() != null
            ? gannGrid.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        p1TimeField.setPrefWidth(120);
        p1TimeField.setEditable(false);
        // Prices show five decimals, so 1.2345678 appears as "1.23457"; fields are read-only and
        // reflect the tool only as it was when the tab was built.
        TextField p1PriceField = new TextField(String.format("%.5f", gannGrid.getStartPrice()));
        p1PriceField.setPrefWidth(100);
        p1PriceField.setEditable(false);
        point1Box.getChildren().addAll(p1TimeField, p1PriceField);
        grid.add(point1Box, 1, row++);

        grid.add(new Label("Point 2:"), 0, row);
        HBox point2Box = new HBox(5);
        TextField p2TimeField = new TextField(gannGrid.getEndDateTime() != null
            ? gannGrid.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        p2TimeField.setPrefWidth(120);
        p2TimeField.setEditable(false);
        TextField p2PriceField = new TextField(String.format("%.5f", gannGrid.getEndPrice()));
        p2PriceField.setPrefWidth(100);
        p2PriceField.setEditable(false);
        point2Box.getChildren().addAll(p2TimeField, p2PriceField);
        grid.add(point2Box, 1, row++);

        Separator pointsSeparator = new Separator();
        pointsSeparator.setPrefWidth(250);
        grid.add(pointsSeparator, 0, row++, 2, 1);

        // Divisions
        grid.add(new Label("Grid Divisions:"), 0, row);
        // Division count is limited to 2 through 16 in steps of 1, starting from the grid's
        // current count.
        Spinner<Integer> divSpinner = new Spinner<>(2, 16, gannGrid.getDivisions(), 1);
        divSpinner.setPrefWidth(225);
        divSpinner.setEditable(true);
        // This listener is registered before the hint listener below, which reads the value it
        // stores.
        divSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setDivisions(newVal);
            controller.requestRedraw();
        });
        grid.add(divSpinner, 1, row++);

        // Show diagonals
        CheckBox diagCheck = new CheckBox("Show diagonal lines");
        // The checkbox state is set before its listener exists, so opening the dialog does not
        // toggle the tool.
        diagCheck.setSelected(gannGrid.isShowDiagonals());
        diagCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setShowDiagonals(newVal);
            controller.requestRedraw();
        });
        grid.add(diagCheck, 1, row++);

        // Show labels
        CheckBox labelCheck = new CheckBox("Show ratio labels");
        labelCheck.setSelected(gannGrid.isShowLabels());
        labelCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            gannGrid.setShowLabels(newVal);
            controller.requestRedraw();
        });
        grid.add(labelCheck, 1, row++);

        // Grid box info
        Label boxLabel = new Label("• Grid creates " + gannGrid.getDivisions() + " x " + gannGrid.getDivisions() + " divisions");
        // The hint reads the count back from the tool rather than from newVal, so it depends on
        // the earlier listener having already stored the new value; at 4 it reads "4 x 4
        // divisions".
        divSpinner.valueProperty().addListener((obs, oldVal, newVal) ->
            boxLabel.setText("• Grid creates " + gannGrid.getDivisions() + " x " + gannGrid.getDivisions() + " divisions"));
        boxLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        grid.add(boxLabel, 0, row++, 2, 1);

        content.getChildren().add(grid);
        return content;
    }

    // ========== Gann Line Tabs ==========

    private static VBox createGannLineCommonTab(GannLineTool gannLine, ChartAreaController controller) {
        // Same rows as the grid's common tab without the opacity slider; width and style are bound
        // to the line live.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Gann Line");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Line Width
        grid.add(new Label("Width:"), 0, row);
        // Same 0.5 to 5.0 range and 0.5 step as the grid's width spinner.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, gannLine.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannLine.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Line Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        // Initial value set before the listener, so no write-back or redraw happens on open.
        styleCombo.setValue(gannLine.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            gannLine.setLineStyle(newVal);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Draw as background checkbox
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, backgroundCheck);
        return content;
    }

    /**
     * Shows the anchor points read-only, three display toggles bound to the line, and a block of
     * values computed once from its current geometry.
     */
    private static VBox createGannLineParametersTab(GannLineTool gannLine, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Coordinates (read-only)
        grid.add(new Label("Point 1:"), 0, row);
        HBox point1Box = new HBox(5);
        // A missing start time shows as an empty field rather than failing in format.
        TextField p1TimeField = new TextField(gannLine.getStartDateTime() != null
            ? gannLine.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        p1TimeField.setPrefWidth(120);
        p1TimeField.setEditable(false);
        TextField p1PriceField = new TextField(String.format("%.5f", gannLine.getStartPrice()));
        p1PriceField.setPrefWidth(100);
        p1PriceField.setEditable(false);
        point1Box.getChildren().addAll(p1TimeField, p1PriceField);
        grid.add(point1Box, 1, row++);

        grid.add(new Label("Point 2:"), 0, row);
        HBox point2Box = new HBox(5);
        TextField p2TimeField = new TextField(gannLine.getEndDateTime() != null
            ? gannLine.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        p2TimeField.setPrefWidth(120);
        p2TimeField.setEditable(false);
        TextField p2PriceField = new TextField(String.format("%.5f", gannLine.getEndPrice()));
        p2PriceField.setPrefWidth(100);
        p2PriceField.setEditable(false);
        point2Box.getChildren().addAll(p2TimeField, p2PriceField);
        grid.add(point2Box, 1, row++);

        Separator pointsSeparator = new Separator();
        pointsSeparator.setPrefWidth(250);
        grid.add(pointsSeparator, 0, row++, 2, 1);

        // Display Options
        Label displayLabel = new Label("Display Options:");
        displayLabel.setStyle("-fx-font-weight: bold;");
        grid.add(displayLabel, 0, row++, 2, 1);

        // Show price range
        CheckBox priceRangeCheck = new CheckBox("Show price range");
        // Each toggle is initialized from the line before its listener is attached, then written
        // back with a redraw on every change.
        priceRangeCheck.setSelected(gannLine.isShowPriceRange());
        priceRangeCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            gannLine.setShowPriceRange(newVal);
            controller.requestRedraw();
        });
        grid.add(priceRangeCheck, 1, row++);

        // Show time range
        CheckBox timeRangeCheck = new CheckBox("Show time range");
        timeRangeCheck.setSelected(gannLine.isShowTimeRange());
        timeRangeCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            gannLine.setShowTimeRange(newVal);
            controller.requestRedraw();
        });
        grid.add(timeRangeCheck, 1, row++);

        // Show angle
        CheckBox angleCheck = new CheckBox("Show angle");
        angleCheck.setSelected(gannLine.isShowAngle());
        angleCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            gannLine.setShowAngle(newVal);
            controller.requestRedraw();
        });
        grid.add(angleCheck, 1, row++);

        Separator optionsSeparator = new Separator();
        optionsSeparator.setPrefWidth(250);
        grid.add(optionsSeparator, 0, row++, 2, 1);

        // Calculated values (read-only)
        Label calcLabel = new Label("Current Values:");
        calcLabel.setStyle("-fx-font-weight: bold;");
        grid.add(calcLabel, 0, row++, 2, 1);

        // The computed values need both times; if either is null only the "Current Values:" header
        // appears, with no rows beneath it.
        if (gannLine.getStartDateTime() != null && gannLine.getEndDateTime() != null) {
            // Calculate angle
            double startX = controller.getXForDateTime(gannLine.getStartDateTime());
            double startY = controller.getYForPrice(gannLine.getStartPrice());
            double endX = controller.getXForDateTime(gannLine.getEndDateTime());
            double endY = controller.getYForPrice(gannLine.getEndPrice());
            // Screen y grows downward, so dy is negated to get the usual counter-clockwise angle;
            // from (0,100) to (100,0) this is atan2(100, 100), or 45 degrees for a line rising to
            // the right.
            double angle = Math.atan2(-(endY - startY), endX - startX);
            double angleDegrees = Math.toDegrees(angle);
            // atan2 yields -180 to 180 degrees; adding 360 to negatives maps the result into 0 to
            // 360, so a line falling to the right at -45 becomes 315.
            if (angleDegrees < 0) angleDegrees += 360;

            grid.add(new Label("Angle:"), 0, row);
            // One decimal place followed by a degree sign, so 45 shows as "45.0°".
            TextField angleField = new TextField(String.format("%.1f°", angleDegrees));
            angleField.setPrefWidth(225);
            angleField.setEditable(false);
            angleField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(angleField, 1, row++);

            // Price change
            double priceChange = Math.abs(gannLine.getEndPrice() - gannLine.getStartPrice());
            grid.add(new Label("Price Range:"), 0, row);
            TextField priceRangeField = new TextField(String.format("%.5f", priceChange));
            priceRangeField.setPrefWidth(225);
            priceRangeField.setEditable(false);
            priceRangeField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(priceRangeField, 1, row++);

            // Time change in minutes
            long minutes = Math.abs(java.time.Duration.between(gannLine.getStartDateTime(),
                gannLine.getEndDateTime()).toMinutes());
            // The minutes above are the absolute Duration between the two times, so point order
            // does not matter; toMinutes truncates, so 90 seconds counts as 1 minute.
            grid.add(new Label("Time Range:"), 0, row);
            // Shows the whole-minute count with a fixed "minutes" suffix, without converting to
            // hours or days.
            TextField timeField = new TextField(minutes + " minutes");
            timeField.setPrefWidth(225);
            timeField.setEditable(false);
            timeField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(timeField, 1, row++);
        }

        // Every computed row is a read-only snapshot; moving the line while the dialog is open
        // does not refresh them.
        content.getChildren().add(grid);
        return content;
    }

}
