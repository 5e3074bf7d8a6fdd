/*
 * Builds and shows a modal, tabbed properties dialog for the triangle, rectangle, ellipse and
 * circle drawing tools on a chart. The public entry point picks a per-shape builder by runtime
 * type. Each builder fills Common, Colors and Parameters tabs and hands them to one shared routine
 * that adds the buttons, blocks until the dialog closes and acts on the result. Edits made in the
 * Common and Colors tabs are written to the tool from control listeners as soon as they change,
 * each followed by a redraw request on the controller. The Parameters tabs show read-only point,
 * pixel-size and geometry values computed once, when the tab is built.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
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
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Unified dialog for editing properties of all shape tools.
 * Displays custom tabbed dialog with Common, Colors, and Parameters tabs.
 */
public class ShapePropertiesDialog {

    /**
     * Shared by every Parameters tab to show anchor date-times as year, month, day, hour and
     * minute. Seconds are dropped, so two points in the same minute look identical.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Dispatches on the tool's runtime type; the checks run in this order and the first match
     * wins. A tool that matches none of the four types gets no dialog and the call returns without
     * effect.
     */
    public static void showFor(AbstractDrawingTool tool, ChartAreaController controller) {
        if (tool instanceof TriangleTool) {
            showForTriangle((TriangleTool) tool, controller);
        } else if (tool instanceof RectangleTool) {
            showForRectangle((RectangleTool) tool, controller);
        } else if (tool instanceof EllipseTool) {
            showForEllipse((EllipseTool) tool, controller);
        } else if (tool instanceof CircleTool) {
            showForCircle((CircleTool) tool, controller);
        }
    }

    /**
     * Builds the three triangle tabs in display order and shows the dialog; the call does not
     * return until the dialog and any delete confirmation are closed.
     */
    private static void showForTriangle(TriangleTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Triangle Properties");
        TabPane tabPane = createTabPane();

        // Common tab
        Tab commonTab = new Tab("Common");
        // Common-tab controls hold listeners that write to this tool and ask the controller to
        // redraw, so edits apply while the dialog is still open.
        commonTab.setContent(createTriangleCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Colors tab
        Tab colorsTab = new Tab("Colors");
        // Passing true makes the shared colour builder add a fill-colour row next to the border
        // colour.
        colorsTab.setContent(createShapeColorsTab(tool, controller, true));
        tabPane.getTabs().add(colorsTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createTriangleParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        // Shows the dialog modally and handles Delete, OK and Cancel for this tool.
        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Same three-tab flow as the triangle; only the Common and Parameters builders are
     * rectangle-specific.
     */
    private static void showForRectangle(RectangleTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Rectangle Properties");
        TabPane tabPane = createTabPane();

        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createRectangleCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Colors tab
        Tab colorsTab = new Tab("Colors");
        // The rectangle's border colour is read and written through its getColor and setColor pair
        // inside the shared builder.
        colorsTab.setContent(createShapeColorsTab(tool, controller, true));
        tabPane.getTabs().add(colorsTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createRectangleParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Same three-tab flow as the rectangle; the Parameters tab also adds a center-point row.
     */
    private static void showForEllipse(EllipseTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Ellipse Properties");
        TabPane tabPane = createTabPane();

        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createEllipseCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Colors tab
        Tab colorsTab = new Tab("Colors");
        // The ellipse shares the rectangle's getColor and setColor naming for its border colour.
        colorsTab.setContent(createShapeColorsTab(tool, controller, true));
        tabPane.getTabs().add(colorsTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createEllipseParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * The circle is the only shape whose Colors tab uses its own builder, which reads the stroke
     * and fill colours directly from the tool.
     */
    private static void showForCircle(CircleTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = createBaseDialog("Circle Properties");
        TabPane tabPane = createTabPane();

        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCircleCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);

        // Colors tab
        Tab colorsTab = new Tab("Colors");
        colorsTab.setContent(createCircleColorsTab(tool, controller));
        tabPane.getTabs().add(colorsTab);

        // Parameters tab
        Tab parametersTab = new Tab("Parameters");
        parametersTab.setContent(createCircleParametersTab(tool, controller));
        tabPane.getTabs().add(parametersTab);

        handleDialogResult(dialog, tabPane, tool, controller);
    }

    /**
     * Creates an empty dialog with a title; content and buttons are attached later in
     * handleDialogResult.
     */
    private static Dialog<ButtonType> createBaseDialog(String title) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        // The dialog cannot be resized, so the tab pane's preferred size in createTabPane sets the
        // window size.
        dialog.setResizable(false);
        return dialog;
    }

    private static TabPane createTabPane() {
        TabPane tabPane = new TabPane();
        // UNAVAILABLE removes the close button from each tab so none of the three tabs can be
        // dismissed.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // The preferred size of 400 by 350 is the one setting that decides the dialog size,
        // because resizing is disabled.
        tabPane.setPrefWidth(400);
        tabPane.setPrefHeight(350);
        return tabPane;
    }

    /**
     * Shared by all four shapes: attaches the tab pane, adds the Delete, OK and Cancel buttons,
     * blocks in showAndWait and then deletes or redraws.
     */
    private static void handleDialogResult(Dialog<ButtonType> dialog, TabPane tabPane,
                                          AbstractDrawingTool tool, ChartAreaController controller) {
        // The tab pane becomes the whole content area of the dialog pane, above the button bar.
        dialog.getDialogPane().setContent(tabPane);

        // LEFT button data tells the button bar to place Delete apart from OK and Cancel, on the
        // left side.
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // The button types must be added before lookupButton below, because the pane creates the
        // button nodes only for types already in this list.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);

        // Style delete button
        Button delBtn = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        // The red text sets the destructive Delete button apart from OK and Cancel.
        delBtn.setStyle("-fx-text-fill: red;");

        // Blocks the calling thread until the user closes the dialog; listeners on the tab
        // controls have already changed the tool by then.
        Optional<ButtonType> result = dialog.showAndWait();
        // An empty result leads to no action. Cancel also matches neither branch below, so nothing
        // is reverted and earlier edits stay on the tool.
        if (result.isPresent()) {
            // Buttons are compared by identity, so this only matches the deleteButton instance
            // created in this call.
            if (result.get() == deleteButton) {
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle("Delete Shape");
                confirmAlert.setHeaderText("Are you sure you want to delete this shape?");
                Optional<ButtonType> confirmResult = confirmAlert.showAndWait();
                // A second modal confirmation guards the delete; closing it or choosing anything
                // other than OK leaves the shape in place.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    // The controller removes the tool from the chart. The dialog is already closed
                    // at this point, so no listener here fires for the removed tool.
                    controller.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // OK applies no values of its own, because every change was written by a listener;
                // it only requests a final redraw.
                controller.requestRedraw();
            }
        }
    }

    /**
     * Lays out name, description, stroke width and line style in a two-column grid with labels in
     * column 0 and editors in column 1, followed by two checkboxes below the grid.
     */
    private static VBox createTriangleCommonTab(TriangleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // The row counter is taken as the current row and only moved on with row++ after the
        // editor in column 1 is placed, so each label and its editor share a row.
        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        // The name field starts with the shape's type name and the description starts empty.
        // Neither field has a listener, so their text is not written to the tool.
        TextField nameField = new TextField("Triangle");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Width (stroke width)
        grid.add(new Label("Width:"), 0, row);
        // The spinner runs from 0.5 to 5.0 in steps of 0.5 and starts at the tool's current stroke
        // width; for example one step up from 1.0 gives 1.5.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        // Every value change, from the arrows or from committed typed text, is written straight to
        // the tool and followed by a redraw.
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style (line style)
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        // The combo's value is set before its listener is attached, so opening the dialog does not
        // write the current style back or trigger a redraw.
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setLineStyle(newVal);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Fill shape checkbox
        CheckBox fillCheck = new CheckBox("Fill shape");
        // As with the combo, the initial state is set before the listener is added to avoid a
        // spurious write and redraw.
        fillCheck.setSelected(tool.isFilled());
        fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setFilled(newVal);
            controller.requestRedraw();
        });

        // Draw as background checkbox
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        // This checkbox always starts unchecked and has no listener, so toggling it does not
        // change the tool.
        backgroundCheck.setSelected(false);

        // The checkboxes sit below the grid in the VBox rather than inside it, so they span the
        // full width without a label column.
        root.getChildren().addAll(grid, fillCheck, backgroundCheck);
        return root;
    }

    /**
     * Shows the three triangle vertices as read-only time and price pairs, one row per vertex,
     * then a separator and an info line.
     */
    private static VBox createTriangleParametersTab(TriangleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Point 1
        grid.add(new Label("Point 1:"), 0, row);
        HBox p1Box = new HBox(5);
        // A null vertex time gives an empty field instead of calling format on null.
        TextField p1TimeField = new TextField(tool.getP1DateTime() != null ?
            tool.getP1DateTime().format(DATE_TIME_FORMATTER) : "");
        p1TimeField.setPrefWidth(120);
        p1TimeField.setEditable(false);
        // Prices use five decimals whatever the instrument, for example 1.2345 shows as 1.23450.
        TextField p1PriceField = new TextField(String.format("%.5f", tool.getP1Price()));
        p1PriceField.setPrefWidth(100);
        p1PriceField.setEditable(false);
        p1Box.getChildren().addAll(p1TimeField, p1PriceField);
        grid.add(p1Box, 1, row++);

        // Point 2
        grid.add(new Label("Point 2:"), 0, row);
        HBox p2Box = new HBox(5);
        TextField p2TimeField = new TextField(tool.getP2DateTime() != null ?
            tool.getP2DateTime().format(DATE_TIME_FORMATTER) : "");
        p2TimeField.setPrefWidth(120);
        p2TimeField.setEditable(false);
        TextField p2PriceField = new TextField(String.format("%.5f", tool.getP2Price()));
        p2PriceField.setPrefWidth(100);
        p2PriceField.setEditable(false);
        p2Box.getChildren().addAll(p2TimeField, p2PriceField);
        grid.add(p2Box, 1, row++);

        // Point 3
        grid.add(new Label("Point 3:"), 0, row);
        HBox p3Box = new HBox(5);
        TextField p3TimeField = new TextField(tool.getP3DateTime() != null ?
            tool.getP3DateTime().format(DATE_TIME_FORMATTER) : "");
        p3TimeField.setPrefWidth(120);
        p3TimeField.setEditable(false);
        TextField p3PriceField = new TextField(String.format("%.5f", tool.getP3Price()));
        p3PriceField.setPrefWidth(100);
        p3PriceField.setEditable(false);
        p3Box.getChildren().addAll(p3TimeField, p3PriceField);
        grid.add(p3Box, 1, row++);

        // Info
        Separator sep = new Separator();
        sep.setPrefWidth(250);
        // The separator spans both grid columns (column span 2, row span 1) and uses a row of its
        // own.
        grid.add(sep, 0, row++, 2, 1);

        Label infoLabel = new Label("• Triangle defined by three points");
        infoLabel.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px;");
        // The info label also spans both columns so its text is not cut to the label column's
        // width.
        grid.add(infoLabel, 0, row++, 2, 1);

        root.getChildren().add(grid);
        return root;
    }

    /**
     * Same layout and listeners as the triangle Common tab, bound to the rectangle tool.
     */
    private static VBox createRectangleCommonTab(RectangleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Rectangle");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Width (stroke width)
        grid.add(new Label("Width:"), 0, row);
        // Same 0.5 to 5.0 range and 0.5 step as the other shapes' stroke width spinners.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setLineStyle(newVal);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Fill shape
        CheckBox fillCheck = new CheckBox("Fill shape");
        fillCheck.setSelected(tool.isFilled());
        fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setFilled(newVal);
            controller.requestRedraw();
        });

        // Draw as background
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        root.getChildren().addAll(grid, fillCheck, backgroundCheck);
        return root;
    }

    /**
     * Shows the two stored corners as read-only time and price pairs, then the on-screen width and
     * height in pixels when both corner times are known.
     */
    private static VBox createRectangleParametersTab(RectangleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Top-left corner
        grid.add(new Label("Top-Left:"), 0, row);
        HBox startBox = new HBox(5);
        // The start corner is labelled Top-Left and the end corner Bottom-Right; the values are
        // shown as stored in the tool.
        TextField startTimeField = new TextField(tool.getStartDateTime() != null ?
            tool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        startTimeField.setPrefWidth(120);
        startTimeField.setEditable(false);
        TextField startPriceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        startPriceField.setPrefWidth(100);
        startPriceField.setEditable(false);
        startBox.getChildren().addAll(startTimeField, startPriceField);
        grid.add(startBox, 1, row++);

        // Bottom-right corner
        grid.add(new Label("Bottom-Right:"), 0, row);
        HBox endBox = new HBox(5);
        TextField endTimeField = new TextField(tool.getEndDateTime() != null ?
            tool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        endTimeField.setPrefWidth(120);
        endTimeField.setEditable(false);
        TextField endPriceField = new TextField(String.format("%.5f", tool.getEndPrice()));
        endPriceField.setPrefWidth(100);
        endPriceField.setEditable(false);
        endBox.getChildren().addAll(endTimeField, endPriceField);
        grid.add(endBox, 1, row++);

        // Calculate dimensions
        Separator sep = new Separator();
        sep.setPrefWidth(250);
        grid.add(sep, 0, row++, 2, 1);

        // Pixel sizes need both times to map to x coordinates; if either is null the size rows are
        // left out and the grid ends at the separator.
        if (tool.getStartDateTime() != null && tool.getEndDateTime() != null) {
            // Times and prices are turned into pixel positions through the controller's current
            // chart mapping, so the sizes reflect the view when the tab was built and do not
            // update on scroll or zoom.
            double startX = controller.getXForDateTime(tool.getStartDateTime());
            double endX = controller.getXForDateTime(tool.getEndDateTime());
            // The absolute difference gives a positive width whichever corner is further left; for
            // example startX 300 and endX 120 give 180.0 px.
            double width = Math.abs(endX - startX);

            // Prices are mapped to y separately, so height does not depend on the time axis.
            double startY = controller.getYForPrice(tool.getStartPrice());
            double endY = controller.getYForPrice(tool.getEndPrice());
            // Taking the absolute value keeps height positive even though higher prices may map to
            // smaller y values.
            double height = Math.abs(endY - startY);

            grid.add(new Label("Width:"), 0, row);
            // One decimal place plus a px suffix, for example 180.0 px; the grey background marks
            // the field as derived.
            TextField widthField = new TextField(String.format("%.1f px", width));
            widthField.setPrefWidth(225);
            widthField.setEditable(false);
            widthField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(widthField, 1, row++);

            grid.add(new Label("Height:"), 0, row);
            TextField heightField = new TextField(String.format("%.1f px", height));
            heightField.setPrefWidth(225);
            heightField.setEditable(false);
            heightField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(heightField, 1, row++);
        }

        root.getChildren().add(grid);
        return root;
    }

    /**
     * Same layout and listeners as the rectangle Common tab, bound to the ellipse tool.
     */
    private static VBox createEllipseCommonTab(EllipseTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Ellipse");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Width
        grid.add(new Label("Width:"), 0, row);
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setLineStyle(newVal);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Fill shape
        CheckBox fillCheck = new CheckBox("Fill shape");
        fillCheck.setSelected(tool.isFilled());
        fillCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setFilled(newVal);
            controller.requestRedraw();
        });

        // Draw as background
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        root.getChildren().addAll(grid, fillCheck, backgroundCheck);
        return root;
    }

    /**
     * Like the rectangle Parameters tab, with an extra center row computed from the same pixel
     * coordinates.
     */
    private static VBox createEllipseParametersTab(EllipseTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Top-left
        grid.add(new Label("Top-Left:"), 0, row);
        HBox startBox = new HBox(5);
        TextField startTimeField = new TextField(tool.getStartDateTime() != null ?
            tool.getStartDateTime().format(DATE_TIME_FORMATTER) : "");
        startTimeField.setPrefWidth(120);
        startTimeField.setEditable(false);
        TextField startPriceField = new TextField(String.format("%.5f", tool.getStartPrice()));
        startPriceField.setPrefWidth(100);
        startPriceField.setEditable(false);
        startBox.getChildren().addAll(startTimeField, startPriceField);
        grid.add(startBox, 1, row++);

        // Bottom-right
        grid.add(new Label("Bottom-Right:"), 0, row);
        HBox endBox = new HBox(5);
        TextField endTimeField = new TextField(tool.getEndDateTime() != null ?
            tool.getEndDateTime().format(DATE_TIME_FORMATTER) : "");
        endTimeField.setPrefWidth(120);
        endTimeField.setEditable(false);
        TextField endPriceField = new TextField(String.format("%.5f", tool.getEndPrice()));
        endPriceField.setPrefWidth(100);
        endPriceField.setEditable(false);
        endBox.getChildren().addAll(endTimeField, endPriceField);
        grid.add(endBox, 1, row++);

        // Dimensions
        Separator sep = new Separator();
        sep.setPrefWidth(250);
        grid.add(sep, 0, row++, 2, 1);

        // Width, height and center all need pixel x positions, so all three rows appear only when
        // both times are present.
        if (tool.getStartDateTime() != null && tool.getEndDateTime() != null) {
            double startX = controller.getXForDateTime(tool.getStartDateTime());
            double endX = controller.getXForDateTime(tool.getEndDateTime());
            double width = Math.abs(endX - startX);

            double startY = controller.getYForPrice(tool.getStartPrice());
            double endY = controller.getYForPrice(tool.getEndPrice());
            double height = Math.abs(endY - startY);

            grid.add(new Label("Width:"), 0, row);
            TextField widthField = new TextField(String.format("%.1f px", width));
            widthField.setPrefWidth(225);
            widthField.setEditable(false);
            widthField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(widthField, 1, row++);

            grid.add(new Label("Height:"), 0, row);
            TextField heightField = new TextField(String.format("%.1f px", height));
            heightField.setPrefWidth(225);
            heightField.setEditable(false);
            heightField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(heightField, 1, row++);

            // Center
            double centerX = (startX + endX) / 2;
            double centerY = (startY + endY) / 2;
            grid.add(new Label("Center:"), 0, row);
            // Shown as a pixel coordinate pair with one decimal each, such as (200.0, 150.0), not
            // as a time and price.
            TextField centerField = new TextField(String.format("(%.1f, %.1f)", centerX, centerY));
            centerField.setPrefWidth(225);
            centerField.setEditable(false);
            centerField.setStyle("-fx-background-color: #f0f0f0;");
            grid.add(centerField, 1, row++);
        }

        root.getChildren().add(grid);
        return root;
    }

    /**
     * Same name, description, width and style rows as the other shapes, but the fill checkbox is
     * replaced by the circle's perfect-circle and show-radius toggles.
     */
    private static VBox createCircleCommonTab(CircleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        TextField nameField = new TextField("Circle");
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descriptionField = new TextField();
        descriptionField.setPrefWidth(250);
        descriptionField.setPromptText("Add description...");
        grid.add(descriptionField, 1, row++);

        // Width (stroke width)
        grid.add(new Label("Width:"), 0, row);
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getStrokeWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.setEditable(true);
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeWidth(newVal);
            controller.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(LineStyle.values());
        styleCombo.setValue(tool.getLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setLineStyle(newVal);
            controller.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Perfect circle option
        CheckBox perfectCircleCheck = new CheckBox("Perfect circle");
        // Initial state is taken from the tool before the listener is added, so only user changes
        // reach setPerfectCircle.
        perfectCircleCheck.setSelected(tool.isPerfectCircle());
        perfectCircleCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setPerfectCircle(newVal);
            controller.requestRedraw();
        });

        // Show radius option
        CheckBox showRadiusCheck = new CheckBox("Show radius");
        // Same pattern for showing the radius: set from the tool first, then listen for user
        // changes.
        showRadiusCheck.setSelected(tool.isShowRadius());
        showRadiusCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tool.setShowRadius(newVal);
            controller.requestRedraw();
        });

        // Draw as background
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        // The three checkboxes stack below the grid in this order, with the background toggle
        // last.
        root.getChildren().addAll(grid, perfectCircleCheck, showRadiusCheck, backgroundCheck);
        return root;
    }

    /**
     * Circle-specific colour tab that calls the circle's stroke and fill colour accessors directly
     * instead of going through the shared per-type branches.
     */
    private static VBox createCircleColorsTab(CircleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Border color
        grid.add(new Label("Border Color:"), 0, row);
        // The picker starts at the tool's stroke colour; its first listener writes changes to the
        // tool and requests a redraw.
        ColorPicker borderPicker = new ColorPicker(tool.getStrokeColor());
        borderPicker.setPrefWidth(250);
        borderPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setStrokeColor(newVal);
            controller.requestRedraw();
        });
        grid.add(borderPicker, 1, row++);

        // Fill color
        grid.add(new Label("Fill Color:"), 0, row);
        // The fill picker follows the same pattern for the tool's fill colour.
        ColorPicker fillPicker = new ColorPicker(tool.getFillColor());
        fillPicker.setPrefWidth(250);
        fillPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setFillColor(newVal);
            controller.requestRedraw();
        });
        grid.add(fillPicker, 1, row++);

        Separator sep = new Separator();
        sep.setPrefWidth(250);
        grid.add(sep, 0, row++, 2, 1);

        // Preview
        Label previewLabel = new Label("Color Preview:");
        previewLabel.setStyle("-fx-font-weight: bold;");
        grid.add(previewLabel, 0, row++, 2, 1);

        // The preview is a fixed 225 by 50 rectangle showing the chosen border and fill.
        javafx.scene.shape.Rectangle preview = new javafx.scene.shape.Rectangle(225, 50);
        preview.setStroke(tool.getStrokeColor());
        // The preview stroke width is copied once at build time and does not follow later changes
        // in the Common tab's width spinner.
        preview.setStrokeWidth(tool.getStrokeWidth());
        preview.setFill(tool.getFillColor());

        // These second listeners set the preview from the picker's new value directly, so they do
        // not depend on the tool having been updated first.
        borderPicker.valueProperty().addListener((obs, oldVal, newVal) -> preview.setStroke(newVal));
        fillPicker.valueProperty().addListener((obs, oldVal, newVal) -> preview.setFill(newVal));

        grid.add(preview, 1, row++);

        root.getChildren().add(grid);
        return root;
    }

    /**
     * Shows the circle's center, radii, circumference and area as read-only values computed once
     * from the tool and the controller.
     */
    private static VBox createCircleParametersTab(CircleTool tool, ChartAreaController controller) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Center point: anchor date/time and price from the center Y
        grid.add(new Label("Center:"), 0, row);
        HBox centerBox = new HBox(5);
        // The center time is the tool's anchor time; a null anchor gives an empty field.
        LocalDateTime centerDateTime = tool.getAnchorDateTime();
        TextField centerTimeField = new TextField(centerDateTime != null ?
            centerDateTime.format(DATE_TIME_FORMATTER) : "");
        centerTimeField.setPrefWidth(120);
        centerTimeField.setEditable(false);

        // The center price comes from mapping the tool's center y, offset by 35 pixels, back to a
        // price through the controller's current y-to-price mapping.
        double centerPrice = controller.getPriceForY(tool.getCenterY() + 35);
        TextField centerPriceField = new TextField(String.format("%.5f", centerPrice));
        centerPriceField.setPrefWidth(100);
        centerPriceField.setEditable(false);
        centerBox.getChildren().addAll(centerTimeField, centerPriceField);
        grid.add(centerBox, 1, row++);

        Separator sep = new Separator();
        sep.setPrefWidth(250);
        grid.add(sep, 0, row++, 2, 1);

        // Radius
        grid.add(new Label("Radius X:"), 0, row);
        // Both radii are shown in pixels with one decimal; they may differ when the shape is not a
        // perfect circle.
        TextField radiusXField = new TextField(String.format("%.1f px", tool.getRadiusX()));
        radiusXField.setPrefWidth(225);
        radiusXField.setEditable(false);
        radiusXField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(radiusXField, 1, row++);

        grid.add(new Label("Radius Y:"), 0, row);
        TextField radiusYField = new TextField(String.format("%.1f px", tool.getRadiusY()));
        radiusYField.setPrefWidth(225);
        radiusYField.setEditable(false);
        radiusYField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(radiusYField, 1, row++);

        // Info
        double diameter = 2 * Math.max(tool.getRadiusX(), tool.getRadiusY());
        // Circumference is π times that diameter, so the example gives about 251.3 px, which is
        // the value for a circle of the larger radius.
        double circumference = Math.PI * diameter;
        // Area uses both radii as π·rx·ry, so the example gives π·40·30, about 3769.9 px².
        double area = Math.PI * tool.getRadiusX() * tool.getRadiusY();

        grid.add(new Label("Circumference:"), 0, row);
        TextField circumferenceField = new TextField(String.format("%.1f px", circumference));
        circumferenceField.setPrefWidth(225);
        circumferenceField.setEditable(false);
        circumferenceField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(circumferenceField, 1, row++);

        grid.add(new Label("Area:"), 0, row);
        // The unit suffix is pixels squared because both radii are in pixels.
        TextField areaField = new TextField(String.format("%.1f px²", area));
        areaField.setPrefWidth(225);
        areaField.setEditable(false);
        areaField.setStyle("-fx-background-color: #f0f0f0;");
        grid.add(areaField, 1, row++);

        root.getChildren().add(grid);
        return root;
    }

    /**
     * Colour tab shared by triangle, rectangle and ellipse; each read and write branches on the
     * runtime type, because the triangle names its border colour differently from the other two.
     */
    private static VBox createShapeColorsTab(AbstractDrawingTool tool, ChartAreaController controller, boolean hasFillColor) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Border/Stroke color
        grid.add(new Label("Border Color:"), 0, row);
        // Black is the starting colour only when the tool matches none of the three types handled
        // here.
        Color strokeColor = Color.BLACK;
        if (tool instanceof TriangleTool) {
            strokeColor = ((TriangleTool) tool).getBorderColor();
        } else if (tool instanceof RectangleTool) {
            strokeColor = ((RectangleTool) tool).getColor();
        } else if (tool instanceof EllipseTool) {
            strokeColor = ((EllipseTool) tool).getColor();
        }
        // The picker is created with the colour read from the tool, so it opens on the current
        // border colour.
        ColorPicker borderPicker = new ColorPicker(strokeColor);
        borderPicker.setPrefWidth(250);
        // This listener is registered before the preview listener below, and JavaFX calls
        // listeners in registration order, so the tool already holds the new colour when
        // updatePreview reads it back.
        borderPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            // The write uses the same type order as the read above, so each shape's colour goes
            // back into the accessor it came from.
            if (tool instanceof TriangleTool) {
                ((TriangleTool) tool).setBorderColor(newVal);
            } else if (tool instanceof RectangleTool) {
                ((RectangleTool) tool).setColor(newVal);
            } else if (tool instanceof EllipseTool) {
                ((EllipseTool) tool).setColor(newVal);
            }
            controller.requestRedraw();
        });
        grid.add(borderPicker, 1, row++);

        // Kept outside the if so the preview wiring below can tell whether a fill picker exists.
        ColorPicker fillPicker = null;
        // Each caller in this class passes true, so the fill row is built for all three shapes
        // that use this tab.
        if (hasFillColor) {
            // Fill color
            grid.add(new Label("Fill Color:"), 0, row);
            // Transparent is the fallback fill when the tool matches none of the three types.
            Color fillColor = Color.TRANSPARENT;
            if (tool instanceof TriangleTool) {
                fillColor = ((TriangleTool) tool).getFillColor();
            } else if (tool instanceof RectangleTool) {
                fillColor = ((RectangleTool) tool).getFillColor();
            } else if (tool instanceof EllipseTool) {
                fillColor = ((EllipseTool) tool).getFillColor();
            }
            fillPicker = new ColorPicker(fillColor);
            fillPicker.setPrefWidth(250);
            // Like the border listener, this writes to the tool first and is registered before the
            // preview listener.
            fillPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (tool instanceof TriangleTool) {
                    ((TriangleTool) tool).setFillColor(newVal);
                } else if (tool instanceof RectangleTool) {
                    ((RectangleTool) tool).setFillColor(newVal);
                } else if (tool instanceof EllipseTool) {
                    ((EllipseTool) tool).setFillColor(newVal);
                }
                controller.requestRedraw();
            });
            grid.add(fillPicker, 1, row++);
        }

        Separator sep = new Separator();
        sep.setPrefWidth(250);
        grid.add(sep, 0, row++, 2, 1);

        // Preview
        Label previewLabel = new Label("Color Preview:");
        previewLabel.setStyle("-fx-font-weight: bold;");
        grid.add(previewLabel, 0, row++, 2, 1);

        // Preview of the same 225 by 50 size as the circle tab.
        javafx.scene.shape.Rectangle preview = new javafx.scene.shape.Rectangle(225, 50);
        // Only tools that implement HasLineProperties set the preview stroke width; otherwise the
        // rectangle keeps its default stroke width.
        if (tool instanceof HasLineProperties lineTool) {
            preview.setStrokeWidth(lineTool.getStrokeWidth());
        }
        // The preview colours are read from the tool when the tab is built and again after each
        // picker change.
        updatePreview(preview, tool);
        // Added after the tool-updating listener on the same picker, so the preview shows the
        // colour just written to the tool.
        borderPicker.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview(preview, tool));
        if (fillPicker != null) {
            fillPicker.valueProperty().addListener((obs, oldVal, newVal) -> updatePreview(preview, tool));
        }

        // The preview sits in column 1, under the full-width "Color Preview" label on the row
        // above.
        grid.add(preview, 1, row++);

        root.getChildren().add(grid);
        return root;
    }

    /**
     * Copies the border and fill colours from the tool onto the preview rectangle; a tool of any
     * other type leaves the preview unchanged.
     */
    private static void updatePreview(javafx.scene.shape.Rectangle preview, AbstractDrawingTool tool) {
        // The triangle is checked first because its border colour is exposed as getBorderColor,
        // while the rectangle and ellipse use getColor.
        if (tool instanceof TriangleTool triangleTool) {
            preview.setStroke(triangleTool.getBorderColor());
            preview.setFill(triangleTool.getFillColor());
        } else if (tool instanceof RectangleTool rectangleTool) {
            preview.setStroke(rectangleTool.getColor());
            preview.setFill(rectangleTool.getFillColor());
        } else if (tool instanceof EllipseTool ellipseTool) {
            preview.setStroke(ellipseTool.getColor());
            preview.setFill(ellipseTool.getFillColor());
        }
    }
}
