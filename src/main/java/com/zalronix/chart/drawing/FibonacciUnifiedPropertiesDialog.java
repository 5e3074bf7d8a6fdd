/*
 * Builds and shows a modal, tabbed properties dialog for one chart drawing tool, with most
 * controls writing straight into the tool as the user edits. showFor is the entry point: it asks
 * the private builders for the Common, Parameters, optional Levels and Style tabs, passing each
 * the same tool and controller. Colour, width, line style, fill and level edits update the tool
 * and call requestRedraw at once, so closing with Cancel keeps them, while OK only redraws and
 * Delete asks for confirmation before removal. The Levels tab keeps its own list of FiboLevelModel
 * rows and, after each change, rebuilds the tool's whole level list from those rows through
 * updateToolLevels.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.converter.DoubleStringConverter;

/**
 * Holds only static builders and helpers; the only shared state is the formatter constant, so each
 * dialog's state lives in the controls and listeners created per call.
 */
public class FibonacciUnifiedPropertiesDialog {
    
    /**
     * Formats the read-only point fields as four-digit year, two-digit month and day, then a
     * 24-hour hour and minute, each padded with zeros.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    /**
     * Blocks in showAndWait until the dialog closes, so it must run on the JavaFX application
     * thread; tabs are added in a fixed order, and Levels goes between Parameters and Style only
     * when the tool has levels.
     */
    public static void showFor(AbstractDrawingTool tool, ChartAreaController controller) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(tool.getToolType().getDisplayName() + " Properties");
        dialog.setResizable(false);
        
        TabPane tabPane = new TabPane();
        // With closing set to UNAVAILABLE, tabs have no close buttons, so all built tabs stay in
        // place for the life of the dialog.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);
        
        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab(tool, controller));
        tabPane.getTabs().add(commonTab);
        
        // Parameters tab
        Tab paramsTab = new Tab("Parameters");
        paramsTab.setContent(createParametersTab(tool, controller));
        tabPane.getTabs().add(paramsTab);
        
        // Levels tab (for tools with levels)
        if (tool instanceof HasLevels) {
            Tab levelsTab = new Tab("Levels");
            levelsTab.setContent(createLevelsTab((HasLevels) tool, controller));
            tabPane.getTabs().add(levelsTab);
        }
        
        // Style tab
        Tab styleTab = new Tab("Style");
        styleTab.setContent(createStyleTab(tool, controller));
        tabPane.getTabs().add(styleTab);
        
        dialog.getDialogPane().setContent(tabPane);
        
        // Buttons
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);
        
        // Style delete button
        Button deleteBtn = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        deleteBtn.setStyle("-fx-text-fill: red;");
        
        // The result Optional is handled with ifPresent, so an empty result does nothing at all.
        Optional<ButtonType> result = dialog.showAndWait();
        result.ifPresent(response -> {
            // Matched by reference against the ButtonType instance created above, not by its text.
            if (response == deleteButton) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("Delete " + tool.getToolType().getDisplayName());
                confirm.setHeaderText("Are you sure you want to delete this object?");
                Optional<ButtonType> confirmResult = confirm.showAndWait();
                // Only an explicit OK in the confirmation deletes the tool; Cancel or closing the
                // alert leaves it on the chart.
                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    controller.deleteDrawingTool(tool);
                }
            } else if (response == ButtonType.OK) {
                // OK only triggers a redraw because every edit was already written to the tool
                // while the dialog was open; the Cancel path reaches no branch and reverts
                // nothing.
                controller.requestRedraw();
            }
        });
    }
    
    /**
     * Lays out labelled rows in a two-column grid; the line section appears only for tools with
     * line properties, and its controls write into the tool as soon as they change.
     */
    private static VBox createCommonTab(AbstractDrawingTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        // Each row puts its label at column 0 with the current row and its control at column 1
        // with row++, so the counter moves on only after both cells of a row are placed.
        int row = 0;
        
        // Name
        grid.add(new Label("Name:"), 0, row);
        // Defaults to the display name, an underscore, then the tool object's identity hash code,
        // so two live tools of the same type usually show different names, though identity hashes
        // aren't guaranteed unique.
        TextField nameField = new TextField(tool.getToolType().getDisplayName() + "_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);
        
        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);
        
        // The separator spans both columns (column span 2, row span 1) and uses up a row of its
        // own.
        grid.add(new Separator(), 0, row++, 2, 1);
        
        // Line properties (if tool has them)
        if (tool instanceof HasLineProperties) {
            HasLineProperties props = (HasLineProperties) tool;
            
            Label lineLabel = new Label("Line Settings:");
            lineLabel.setStyle("-fx-font-weight: bold;");
            grid.add(lineLabel, 0, row++, 2, 1);
            
            grid.add(new Label("Color:"), 0, row);
            // The picker gets the tool's colour through the constructor before the listener is
            // added, so opening the dialog writes nothing back.
            ColorPicker colorPicker = new ColorPicker(props.getColor());
            colorPicker.setPrefWidth(250);
            // Runs on every value change and writes into the tool directly; there is no staged
            // copy for Cancel to discard.
            colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                props.setColor(newVal);
                controller.requestRedraw();
            });
            grid.add(colorPicker, 1, row++);
            
            grid.add(new Label("Width:"), 0, row);
            // Min 0.5, max 5.0, starting at the tool's width, step 0.5: from 1.0, two up-arrow
            // presses give 2.0; being editable, typed text is committed through the spinner's
            // converter.
            Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, props.getStrokeWidth(), 0.5);
            widthSpinner.setPrefWidth(250);
            widthSpinner.setEditable(true);
            widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
                props.setStrokeWidth(newVal);
                controller.requestRedraw();
            });
            grid.add(widthSpinner, 1, row++);
            
            grid.add(new Label("Style:"), 0, row);
            ComboBox<LineStyle> styleCombo = new ComboBox<>();
            styleCombo.getItems().addAll(LineStyle.values());
            // The current style is set before the listener below is attached, so the initial
            // selection does not count as an edit.
            styleCombo.setValue(props.getLineStyle());
            styleCombo.setPrefWidth(250);
            styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
                props.setLineStyle(newVal);
                controller.requestRedraw();
            });
            grid.add(styleCombo, 1, row++);
        }
        
        // Background checkbox
        CheckBox bgCheck = new CheckBox("Draw object as background");
        bgCheck.setSelected(false);
        
        content.getChildren().addAll(grid, bgCheck);
        return content;
    }
    
    /**
     * Shows the tool's two anchor points as read-only date and price fields, read from whichever
     * concrete tool class matches; the remaining rows depend on the tool type.
     */
    private static VBox createParametersTab(AbstractDrawingTool tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        
        int row = 0;
        
        // Get start and end points based on tool type
        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        // NaN marks "no price found" because zero is a valid price; it must be tested with
        // Double.isNaN, since NaN never compares equal to itself.
        double startPrice = Double.NaN;
        double endPrice = Double.NaN;
        
        // The first matching branch wins, and each branch reads the same four getters from its own
        // class; a tool matching no branch keeps null times and NaN prices and shows N/A.
        if (tool instanceof FibonacciRetracementTool) {
            FibonacciRetracementTool fibTool = (FibonacciRetracementTool) tool;
            startTime = fibTool.getStartDateTime();
            endTime = fibTool.getEndDateTime();
            startPrice = fibTool.getStartPrice();
            endPrice = fibTool.getEndPrice();
        } else if (tool instanceof FibonacciFanTool) {
            FibonacciFanTool fibTool = (FibonacciFanTool) tool;
            startTime = fibTool.getStartDateTime();
            endTime = fibTool.getEndDateTime();
            startPrice = fibTool.getStartPrice();
            endPrice = fibTool.getEndPrice();
        } else if (tool instanceof FibonacciArcTool) {
            FibonacciArcTool fibTool = (FibonacciArcTool) tool;
            startTime = fibTool.getStartDateTime();
            endTime = fibTool.getEndDateTime();
            startPrice = fibTool.getStartPrice();
            endPrice = fibTool.getEndPrice();
        } else if (tool instanceof TimeZonesTool) {
            TimeZonesTool fibTool = (TimeZonesTool) tool;
            startTime = fibTool.getStartDateTime();
            endTime = fibTool.getEndDateTime();
            startPrice = fibTool.getStartPrice();
            endPrice = fibTool.getEndPrice();
        } else if (tool instanceof FibonacciExpansionTool) {
            FibonacciExpansionTool fibTool = (FibonacciExpansionTool) tool;
            startTime = fibTool.getStartDateTime();
            endTime = fibTool.getEndDateTime();
            startPrice = fibTool.getStartPrice();
            endPrice = fibTool.getEndPrice();
        } else if (tool instanceof FibonacciExpansionTool) {
            FibonacciExpansionTool expTool = (FibonacciExpansionTool) tool;
            startTime = expTool.getStartDateTime();
            endTime = expTool.getEndDateTime();
            startPrice = expTool.getStartPrice();
            endPrice = expTool.getEndPrice();
        } else if (tool instanceof TrendLineTool) {
            TrendLineTool trendTool = (TrendLineTool) tool;
            startTime = trendTool.getStartDateTime();
            endTime = trendTool.getEndDateTime();
            startPrice = trendTool.getStartPrice();
            endPrice = trendTool.getEndPrice();
        } else if (tool instanceof HorizontalLineTool) {
            HorizontalLineTool hzTool = (HorizontalLineTool) tool;
            startTime = hzTool.getStartDateTime();
            endTime = hzTool.getEndDateTime();
            startPrice = hzTool.getStartPrice();
            endPrice = hzTool.getEndPrice();
        } else if (tool instanceof VerticalLineTool) {
            VerticalLineTool vtTool = (VerticalLineTool) tool;
            startTime = vtTool.getStartDateTime();
            endTime = vtTool.getEndDateTime();
            startPrice = vtTool.getStartPrice();
            endPrice = vtTool.getEndPrice();
        }
        
        // Point 1
        grid.add(new Label("Point 1:"), 0, row);
        HBox point1Box = new HBox(5);
        // Shows the formatted start time, or N/A when no branch above set it.
        TextField point1DateField = new TextField(startTime != null ? startTime.format(DATE_TIME_FORMATTER) : "N/A");
        point1DateField.setPrefWidth(120);
        // Not editable: changing these fields never moves the tool, and the set background marks
        // them as display-only.
        point1DateField.setEditable(false);
        point1DateField.setStyle("-fx-background-color: #f0f0f0;");
        // Five decimals with half-up rounding, so 1.234567 shows as 1.23457; String.format uses
        // the default locale, so the decimal separator may be a comma.
        TextField point1PriceField = new TextField(!Double.isNaN(startPrice) ? String.format("%.5f", startPrice) : "N/A");
        point1PriceField.setPrefWidth(100);
        point1PriceField.setEditable(false);
        point1PriceField.setStyle("-fx-background-color: #f0f0f0;");
        point1Box.getChildren().addAll(point1DateField, point1PriceField);
        grid.add(point1Box, 1, row++);
        
        // Point 2
        grid.add(new Label("Point 2:"), 0, row);
        HBox point2Box = new HBox(5);
        TextField point2DateField = new TextField(endTime != null ? endTime.format(DATE_TIME_FORMATTER) : "N/A");
        point2DateField.setPrefWidth(120);
        point2DateField.setEditable(false);
        point2DateField.setStyle("-fx-background-color: #f0f0f0;");
        // Same rules as point 1, applied to the end price, with NaN again giving N/A.
        TextField point2PriceField = new TextField(!Double.isNaN(endPrice) ? String.format("%.5f", endPrice) : "N/A");
        point2PriceField.setPrefWidth(100);
        point2PriceField.setEditable(false);
        point2PriceField.setStyle("-fx-background-color: #f0f0f0;");
        point2Box.getChildren().addAll(point2DateField, point2PriceField);
        grid.add(point2Box, 1, row++);
        
        // Point 3 (for Expansion tools only)
        if (tool instanceof FibonacciExpansionTool) {
            // This row exists only for expansion tools, so their later rows sit one grid row lower
            // than for other tools.
            grid.add(new Label("Point 3:"), 0, row);
            HBox point3Box = new HBox(5);
            LocalDateTime point3Time = null;
            double point3Price = Double.NaN;
            // Point 3 is not read from the tool, so it always shows N/A
            TextField point3DateField = new TextField(point3Time != null ? point3Time.format(DATE_TIME_FORMATTER) : "N/A");
            point3DateField.setPrefWidth(120);
            point3DateField.setEditable(false);
            point3DateField.setStyle("-fx-background-color: #f0f0f0;");
            TextField point3PriceField = new TextField(!Double.isNaN(point3Price) ? String.format("%.5f", point3Price) : "N/A");
            point3PriceField.setPrefWidth(100);
            point3PriceField.setEditable(false);
            point3PriceField.setStyle("-fx-background-color: #f0f0f0;");
            point3Box.getChildren().addAll(point3DateField, point3PriceField);
            grid.add(point3Box, 1, row++);
        }
        
        // Ray options for retracement and fan
        if (tool instanceof FibonacciRetracementTool || tool instanceof FibonacciFanTool) {
            // For retracement and fan tools only, the separator and two checkboxes take three more
            // rows below the points.
            grid.add(new Separator(), 0, row++, 2, 1);
            
            CheckBox leftRay = new CheckBox("Left ray");
            leftRay.setSelected(false);
            grid.add(leftRay, 1, row++);
            
            CheckBox rightRay = new CheckBox("Right ray");
            rightRay.setSelected(false);
            grid.add(rightRay, 1, row++);
        }
        
        content.getChildren().add(grid);
        return content;
    }

    
    /**
     * Edits a copy of the tool's levels in an editable table; every column commit, button action
     * or visibility toggle rebuilds the tool's full level list from the table rows and requests a
     * redraw.
     */
    private static VBox createLevelsTab(HasLevels tool, ChartAreaController controller) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));
        
        TableView<FiboLevelModel> table = new TableView<>();
        table.setEditable(true);
        table.setPrefHeight(250);
        
        // Level column
        TableColumn<FiboLevelModel, Double> levelCol = new TableColumn<>("Level");
        // asObject bridges the model's DoubleProperty, typed as Number, to the ObjectProperty of
        // Double the column needs, with the two kept in step both ways.
        levelCol.setCellValueFactory(cell -> cell.getValue().levelProperty().asObject());
        // DoubleStringConverter turns typed text into a Double, and empty text becomes null, which
        // the commit handler below turns away.
        levelCol.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        levelCol.setOnEditCommit(event -> {
            // A null value means the cell was cleared; refresh puts back the old number, and
            // neither the model nor the tool changes.
            if (event.getNewValue() == null) {
                table.refresh();
                return;
            }
            // The row model is updated first, so updateToolLevels, which reads every row, sees the
            // new value: editing 0.5 to 0.55 yields a tool level of 0.55 at the same position.
            event.getRowValue().setLevel(event.getNewValue());
            updateToolLevels(tool, table.getItems());
            controller.requestRedraw();
        });
        levelCol.setPrefWidth(80);
        
        // Description column
        TableColumn<FiboLevelModel, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(cell -> cell.getValue().descriptionProperty());
        descCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Same order as the level column: update the row, then rebuild the whole level list from
        // all rows.
        descCol.setOnEditCommit(event -> {
            event.getRowValue().setDescription(event.getNewValue());
            updateToolLevels(tool, table.getItems());
            controller.requestRedraw();
        });
        descCol.setPrefWidth(120);
        
        // Color column
        TableColumn<FiboLevelModel, Color> colorCol = new TableColumn<>("Color");
        colorCol.setCellValueFactory(cell -> cell.getValue().colorProperty());
        // Each cell owns one ColorPicker that is reused as the table recycles the cell for
        // different rows, so the value and handler are reset on each updateItem.
        colorCol.setCellFactory(col -> new TableCell<FiboLevelModel, Color>() {
            private final ColorPicker colorPicker = new ColorPicker();
            
            @Override
            protected void updateItem(Color item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows, or rows whose colour is null, show no picker, so padding rows below
                // the data stay blank.
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    colorPicker.setValue(item);
                    colorPicker.setOnAction(event -> {
                        // getIndex is read when the action fires, so the handler targets the row
                        // the recycled cell shows at that moment, not the row it held when the
                        // handler was set.
                        getTableView().getItems().get(getIndex()).setColor(colorPicker.getValue());
                        updateToolLevels(tool, table.getItems());
                        controller.requestRedraw();
                    });
                    setGraphic(colorPicker);
                }
            }
        });
        colorCol.setPrefWidth(100);
        
        // Style column
        TableColumn<FiboLevelModel, LineStyle> styleCol = new TableColumn<>("Style");
        styleCol.setCellValueFactory(cell -> cell.getValue().styleProperty());
        // Same reuse pattern as the colour column, with a ComboBox of line styles in place of the
        // picker.
        styleCol.setCellFactory(col -> new TableCell<FiboLevelModel, LineStyle>() {
            private final ComboBox<LineStyle> comboBox = new ComboBox<>();
            
            {
                // The instance initializer fills the combo once per cell, not on every updateItem
                // call.
                comboBox.getItems().addAll(LineStyle.values());
            }
            
            @Override
            protected void updateItem(LineStyle item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    comboBox.setValue(item);
                    comboBox.setOnAction(event -> {
                        // As in the colour cell, the row is found from the cell's current index
                        // when the action fires.
                        getTableView().getItems().get(getIndex()).setStyle(comboBox.getValue());
                        updateToolLevels(tool, table.getItems());
                        controller.requestRedraw();
                    });
                    setGraphic(comboBox);
                }
            }
        });
        styleCol.setPrefWidth(100);
        
        // Visible column
        TableColumn<FiboLevelModel, Boolean> visibleCol = new TableColumn<>("Show");
        // The cell value is the row's own BooleanProperty, which CheckBoxTableCell binds to its
        // checkbox, so a click writes the model directly.
        visibleCol.setCellValueFactory(cell -> cell.getValue().visibleProperty());
        visibleCol.setCellFactory(CheckBoxTableCell.forTableColumn(visibleCol));
        visibleCol.setOnEditCommit(event -> {
            updateToolLevels(tool, table.getItems());
            controller.requestRedraw();
        });
        visibleCol.setPrefWidth(50);
        
        table.getColumns().addAll(levelCol, descCol, colorCol, styleCol, visibleCol);
        
        // Load levels
        ObservableList<FiboLevelModel> levels = FXCollections.observableArrayList(
            (FiboLevelModel m) -> new Observable[] { m.visibleProperty() });
        // A null level list from the tool gives an empty table; each Level is copied into a new
        // row model, so the tool's Level objects are never changed in place and are only swapped
        // out by updateToolLevels.
        List<Level> toolLevels = tool.getLevels();
        if (toolLevels != null) {
            for (Level level : toolLevels) {
                levels.add(new FiboLevelModel(level));
            }
        }
        // Rows are loaded before the listener below is attached, so filling the table triggers no
        // rebuild.
        table.setItems(levels);
        // The list's extractor watches only each row's visible property, so these update changes
        // come from checkbox toggles; return stops after the first update so a batch rebuilds
        // once, and add or remove changes pass through because the buttons rebuild on their own.
        levels.addListener((ListChangeListener<FiboLevelModel>) change -> {
            while (change.next()) {
                if (change.wasUpdated()) {
                    updateToolLevels(tool, table.getItems());
                    controller.requestRedraw();
                    return;
                }
            }
        });
        
        // Buttons
        HBox buttonBox = new HBox(10);
        Button addButton = new Button("Add");
        addButton.setOnAction(e -> {
            // Appends a fixed level of 1.618 with label 161.8%, orange, solid and visible at the
            // end; there is no duplicate check, so two presses give two identical rows.
            FiboLevelModel newLevel = new FiboLevelModel(1.618, "161.8%", Color.ORANGE, LineStyle.SOLID, true);
            table.getItems().add(newLevel);
            updateToolLevels(tool, table.getItems());
            controller.requestRedraw();
        });
        
        Button deleteButton = new Button("Delete");
        deleteButton.setOnAction(e -> {
            // With no row selected the handler does nothing, and the tool's levels are left
            // untouched.
            FiboLevelModel selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                table.getItems().remove(selected);
                updateToolLevels(tool, table.getItems());
                controller.requestRedraw();
            }
        });
        
        Button defaultsButton = new Button("Defaults");
        defaultsButton.setOnAction(e -> {
            // Clears the table and then loads the type's defaults; for a HasLevels tool matching
            // none of the branches in getDefaultLevelsForTool the list is empty, so the tool ends
            // up with no levels.
            table.getItems().clear();
            table.getItems().addAll(getDefaultLevelsForTool(tool));
            updateToolLevels(tool, table.getItems());
            controller.requestRedraw();
        });
        
        buttonBox.getChildren().addAll(addButton, deleteButton, defaultsButton);
        
        content.getChildren().addAll(table, buttonBox);
        return content;
    }
    
    /**
     * Builds the fill section only for tools with fill properties, then a second grid whose extend
     * rows depend on the tool type and whose label settings always appear.
     */
    private static VBox createStyleTab(AbstractDrawingTool tool, ChartAreaController controller) {
        VBox content = new VBox(15);
        content.setPadding(new Insets(15));
        
        // Fill properties
        if (tool instanceof HasFillProperties) {
            HasFillProperties fillProps = (HasFillProperties) tool;
            
            Label fillLabel = new Label("Fill Settings:");
            fillLabel.setStyle("-fx-font-weight: bold;");
            
            GridPane fillGrid = new GridPane();
            fillGrid.setHgap(10);
            fillGrid.setVgap(10);
            // A left inset of 20 indents the fill rows under their bold heading.
            fillGrid.setPadding(new Insets(0, 0, 0, 20));
            
            int row = 0;
            
            fillGrid.add(new Label("Fill Color:"), 0, row);
            ColorPicker fillColorPicker = new ColorPicker(fillProps.getFillColor());
            fillColorPicker.setPrefWidth(200);
            fillColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                fillProps.setFillColor(newVal);
                controller.requestRedraw();
            });
            fillGrid.add(fillColorPicker, 1, row++);
            
            fillGrid.add(new Label("Fill Opacity:"), 0, row);
            // Ranges from 0 to 1 and starts at the tool's fill opacity, with a major tick every
            // 0.25, so labels appear at 0, 0.25, 0.5, 0.75 and 1.
            Slider opacitySlider = new Slider(0, 1, fillProps.getFillOpacity());
            opacitySlider.setPrefWidth(150);
            opacitySlider.setShowTickLabels(true);
            opacitySlider.setShowTickMarks(true);
            opacitySlider.setMajorTickUnit(0.25);
            // Shown as a whole percentage with half-up rounding: 0.375 becomes 37.5, which shows
            // as 38%; the doubled percent sign prints a single literal percent sign.
            Label opacityLabel = new Label(String.format("%.0f%%", opacitySlider.getValue() * 100));
            opacityLabel.setPrefWidth(40);
            // Fires on every slider movement, so a drag updates the tool, the label and the chart
            // many times instead of once on release.
            opacitySlider.valueProperty().addListener((obs, oldVal, newVal) -> {
                fillProps.setFillOpacity(newVal.doubleValue());
                opacityLabel.setText(String.format("%.0f%%", newVal.doubleValue() * 100));
                controller.requestRedraw();
            });
            HBox opacityBox = new HBox(5);
            opacityBox.getChildren().addAll(opacitySlider, opacityLabel);
            fillGrid.add(opacityBox, 1, row++);
            
            // Heading, indented grid and a separator are added as one group, so tools without fill
            // settings show none of them.
            content.getChildren().addAll(fillLabel, fillGrid, new Separator());
        }
        
        // Grid for other settings
        GridPane mainGrid = new GridPane();
        mainGrid.setHgap(10);
        mainGrid.setVgap(10);
        
        // This counter serves the main grid only and is separate from the fill grid's counter, so
        // both grids start at row 0.
        int row = 0;
        
        // Extend options for retracement/fan
        if (tool instanceof FibonacciRetracementTool || tool instanceof FibonacciFanTool) {
            Label extendLabel = new Label("Extend Options:");
            extendLabel.setStyle("-fx-font-weight: bold;");
            mainGrid.add(extendLabel, 0, row++, 2, 1);
            
            CheckBox extendLeft = new CheckBox("Extend left");
            extendLeft.setSelected(false);
            mainGrid.add(extendLeft, 1, row++);
            
            CheckBox extendRight = new CheckBox("Extend right");
            extendRight.setSelected(false);
            mainGrid.add(extendRight, 1, row++);
        }
        
        // Label settings
        Label labelPosLabel = new Label("Label Settings:");
        labelPosLabel.setStyle("-fx-font-weight: bold;");
        // The section heading spans both columns, like the line settings heading on the Common
        // tab.
        mainGrid.add(labelPosLabel, 0, row++, 2, 1);
        
        mainGrid.add(new Label("Label Position:"), 0, row);
        ComboBox<String> labelPosCombo = new ComboBox<>();
        labelPosCombo.getItems().addAll("Left", "Right", "Center");
        labelPosCombo.setValue("Right");
        labelPosCombo.setPrefWidth(200);
        mainGrid.add(labelPosCombo, 1, row++);
        
        CheckBox showLabels = new CheckBox("Show prices");
        showLabels.setSelected(true);
        mainGrid.add(showLabels, 1, row++);
        
        CheckBox showPercent = new CheckBox("Show percents");
        showPercent.setSelected(true);
        mainGrid.add(showPercent, 1, row++);
        
        content.getChildren().add(mainGrid);
        return content;
    }
    
    /**
     * Rebuilds the tool's level list in table order, with no sorting, and replaces it through
     * setLevels; the constant 0.15 goes in as the third Level argument for every row, because the
     * row model does not store that value and it is never copied over from the loaded levels.
     */
    private static void updateToolLevels(HasLevels tool, ObservableList<FiboLevelModel> levels) {
        List<Level> toolLevels = new ArrayList<>();
        for (FiboLevelModel model : levels) {
            Level level = new Level(
                model.getLevel(),
                model.getColor(),
                0.15,
                model.getDescription(),
                model.isVisible(),
                model.getStyle()
            );
            toolLevels.add(level);
        }
        tool.setLevels(toolLevels);
    }
    
    /**
     * Returns a fresh list of new row models on each call, so edits made after pressing Defaults
     * never change what the next press loads; the first matching tool type decides the set.
     */
    private static ObservableList<FiboLevelModel> getDefaultLevelsForTool(HasLevels tool) {
        ObservableList<FiboLevelModel> defaults = FXCollections.observableArrayList();
        
        // Retracement defaults run in ascending order from 0 to 1, each with its own colour.
        if (tool instanceof FibonacciRetracementTool) {
            defaults.addAll(
                new FiboLevelModel(0.0, "0.0%", Color.rgb(160, 160, 255), LineStyle.SOLID, true),
                new FiboLevelModel(0.236, "23.6%", Color.rgb(120, 200, 255), LineStyle.SOLID, true),
                new FiboLevelModel(0.382, "38.2%", Color.rgb(80, 220, 255), LineStyle.SOLID, true),
                new FiboLevelModel(0.5, "50.0%", Color.rgb(100, 220, 180), LineStyle.SOLID, true),
                new FiboLevelModel(0.618, "61.8%", Color.rgb(180, 255, 170), LineStyle.SOLID, true),
                new FiboLevelModel(0.786, "78.6%", Color.rgb(200, 150, 240), LineStyle.SOLID, true),
                new FiboLevelModel(1.0, "100.0%", Color.rgb(255, 190, 140), LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciFanTool) {
            defaults.addAll(
                new FiboLevelModel(0.236, "23.6%", Color.SKYBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(0.382, "38.2%", Color.DODGERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(0.5, "50.0%", Color.CORNFLOWERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(0.618, "61.8%", Color.ROYALBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(0.786, "78.6%", Color.MEDIUMBLUE, LineStyle.SOLID, true)
            );
        } else if (tool instanceof TimeZonesTool) {
            // Time zone levels are Fibonacci numbers (1, 2, 3, 5, 8, 13, 21) labelled as plain
            // integers rather than percentages.
            defaults.addAll(
                new FiboLevelModel(1.0, "1", Color.DARKCYAN, LineStyle.SOLID, true),
                new FiboLevelModel(2.0, "2", Color.DARKCYAN, LineStyle.SOLID, true),
                new FiboLevelModel(3.0, "3", Color.DARKCYAN, LineStyle.SOLID, true),
                new FiboLevelModel(5.0, "5", Color.DARKCYAN, LineStyle.SOLID, true),
                new FiboLevelModel(8.0, "8", Color.DARKCYAN, LineStyle.SOLID, true),
                new FiboLevelModel(13.0, "13", Color.DARKCYAN, LineStyle.SOLID, true),
                new FiboLevelModel(21.0, "21", Color.DARKCYAN, LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciExpansionTool || tool instanceof FibonacciExpansionTool) {
            defaults.addAll(
                new FiboLevelModel(0.0, "0.0%", Color.DARKORANGE, LineStyle.SOLID, true),
                new FiboLevelModel(0.382, "38.2%", Color.DODGERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(0.618, "61.8%", Color.DODGERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(1.0, "100.0%", Color.DODGERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(1.618, "161.8%", Color.DODGERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(2.618, "261.8%", Color.DODGERBLUE, LineStyle.SOLID, true),
                new FiboLevelModel(4.236, "423.6%", Color.DODGERBLUE, LineStyle.SOLID, true)
            );
        } else if (tool instanceof FibonacciArcTool) {
            defaults.addAll(
                new FiboLevelModel(0.236, "23.6%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                new FiboLevelModel(0.382, "38.2%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                new FiboLevelModel(0.5, "50.0%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                new FiboLevelModel(0.618, "61.8%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                new FiboLevelModel(0.786, "78.6%", Color.MEDIUMPURPLE, LineStyle.SOLID, true),
                new FiboLevelModel(1.0, "100.0%", Color.MEDIUMPURPLE, LineStyle.SOLID, true)
            );
        }
        
        // Tools matching no branch get an empty list, not null, so the caller's addAll simply adds
        // nothing.
        return defaults;
    }
    
    // Table row model for a level
    public static class FiboLevelModel {
        private final DoubleProperty level;
        private final StringProperty description;
        private final ObjectProperty<Color> color;
        private final ObjectProperty<LineStyle> style;
        private final BooleanProperty visible;
        
        /**
         * Wraps each argument in its own simple property; a null colour or style is stored as
         * given, and those cells then show no editor.
         */
        public FiboLevelModel(double level, String description, Color color, LineStyle style, boolean visible) {
            this.level = new SimpleDoubleProperty(level);
            this.description = new SimpleStringProperty(description);
            this.color = new SimpleObjectProperty<>(color);
            this.style = new SimpleObjectProperty<>(style);
            this.visible = new SimpleBooleanProperty(visible);
        }
        
        /**
         * Copies a Level's value, label, colour, line style and visibility into a row; any other
         * data the Level holds is not kept and is rebuilt by updateToolLevels.
         */
        public FiboLevelModel(Level level) {
            this(level.getValue(), level.getLabel(), level.getColor(), level.getLineStyle(), level.isVisible());
        }
        
        public double getLevel() { return level.get(); }
        public void setLevel(double value) { level.set(value); }
        /**
         * The level column turns this into an object property with asObject, so the returned
         * property must be the same instance the getters read.
         */
        public DoubleProperty levelProperty() { return level; }
        
        public String getDescription() { return description.get(); }
        public void setDescription(String value) { description.set(value); }
        public StringProperty descriptionProperty() { return description; }
        
        public Color getColor() { return color.get(); }
        public void setColor(Color value) { color.set(value); }
        public ObjectProperty<Color> colorProperty() { return color; }
        
        public LineStyle getStyle() { return style.get(); }
        public void setStyle(LineStyle value) { style.set(value); }
        public ObjectProperty<LineStyle> styleProperty() { return style; }
        
        public boolean isVisible() { return visible.get(); }
        public void setVisible(boolean value) { visible.set(value); }
        /**
         * The same instance serves both the list's extractor and the table's checkbox binding,
         * which is how a toggle reaches the list's update listener.
         */
        public BooleanProperty visibleProperty() { return visible; }
    }
}
