/*
 * Builds and shows a modal JavaFX dialog with Common, Parameters and Fibo Levels tabs for one
 * FibonacciRetracementTool. Most controls carry listeners that write each change straight into the
 * tool and then ask the ChartAreaController to redraw. Pressing OK therefore only triggers one
 * more redraw, and choosing Cancel leaves those live edits in place. The levels tab edits a list
 * of FiboLevelModel rows, and every change to that list rebuilds the tool's whole level list
 * through updateToolLevels. Delete asks for confirmation before the controller removes the tool.
 */
package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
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

public class FibonacciPropertiesDialog {

    /**
     * Pattern is four-digit year, month, day, then 24-hour hours and minutes, separated by dots
     * and a space; it is used only for the read-only anchor time fields.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Shows the Fibonacci properties dialog
     */
    public static void showFor(FibonacciRetracementTool tool, ChartAreaController chartController) {
        // The dialog and all its controls are built fresh on each call, and nothing is kept
        // between calls; every builder below receives the same tool and controller so its
        // listeners can edit and redraw.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Fibonacci Retracement Properties");
        dialog.setResizable(false);

        // Create tab pane
        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so all three stay available for the dialog's whole lifetime.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefWidth(450);
        tabPane.setPrefHeight(400);

        // Common Tab
        Tab commonTab = new Tab("Common");
        // Each tab builder attaches its listeners while building, so edits take effect on the tool
        // before the dialog is closed.
        VBox commonContent = createCommonTab(tool, chartController);
        commonTab.setContent(commonContent);

        // Parameters Tab
        Tab parametersTab = new Tab("Parameters");
        VBox parametersContent = createParametersTab(tool, chartController);
        parametersTab.setContent(parametersContent);

        // Fibo Levels Tab
        Tab levelsTab = new Tab("Fibo Levels");
        VBox levelsContent = createLevelsTab(tool, chartController);
        levelsTab.setContent(levelsContent);

        tabPane.getTabs().addAll(commonTab, parametersTab, levelsTab);

        dialog.getDialogPane().setContent(tabPane);

        // Add buttons
        ButtonType deleteButton = new ButtonType("Delete", ButtonBar.ButtonData.LEFT);
        // ButtonData.LEFT tells the button bar to place Delete on the left, away from OK and
        // Cancel; the order in this addAll call does not decide placement.
        dialog.getDialogPane().getButtonTypes().addAll(deleteButton, ButtonType.OK, ButtonType.CANCEL);

        // Style the delete button
        Button deleteBtn = (Button) dialog.getDialogPane().lookupButton(deleteButton);
        // lookupButton finds the node only after the button type has been added to the pane, so
        // this must come after the addAll above.
        deleteBtn.setStyle("-fx-text-fill: red;");

        // showAndWait blocks until the dialog closes; the Optional is checked before reading so
        // that a close without a chosen button is handled.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            if (result.get() == deleteButton) {
                // A second modal dialog, shown after the properties dialog has already closed;
                // only its OK deletes, and any other answer leaves the tool in place.
                Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION);
                confirmation.setTitle("Delete Fibonacci Retracement");
                confirmation.setHeaderText("Are you sure you want to delete this Fibonacci Retracement?");
                Optional<ButtonType> confirmResult = confirmation.showAndWait();

                if (confirmResult.isPresent() && confirmResult.get() == ButtonType.OK) {
                    chartController.deleteDrawingTool(tool);
                }
            } else if (result.get() == ButtonType.OK) {
                // Edits were already applied by the listeners, so OK only needs a repaint; Cancel
                // and any other result fall through and do nothing.
                chartController.requestRedraw();
            }
        }
    }

    /**
     * Creates the Common tab content
     */
    private static VBox createCommonTab(FibonacciRetracementTool tool, ChartAreaController chartController) {
        // Name and description fields are filled here, but only the trend line color, width and
        // style controls write back into the tool.
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        // The row index advances only after the value cell is added, so a label and its field
        // share a row.
        int row = 0;

        // Name
        grid.add(new Label("Name:"), 0, row);
        // The default name uses the identity hash of the tool object, so it differs between tool
        // instances in one run but is not stable across runs.
        TextField nameField = new TextField("Fibonacci_" + System.identityHashCode(tool));
        nameField.setPrefWidth(250);
        grid.add(nameField, 1, row++);

        // Description
        grid.add(new Label("Description:"), 0, row);
        TextField descField = new TextField();
        descField.setPrefWidth(250);
        descField.setPromptText("Add description...");
        grid.add(descField, 1, row++);

        // Separator
        grid.add(new Separator(), 0, row++, 2, 1);

        // Trend Line section
        Label trendLineLabel = new Label("Trend Line:");
        trendLineLabel.setStyle("-fx-font-weight: bold;");
        // The column span of 2 lets the section header stretch over both the label and field
        // columns.
        grid.add(trendLineLabel, 0, row++, 2, 1);

        // Color
        grid.add(new Label("Color:"), 0, row);
        // The picker is built with the current color before its listener is attached, so this
        // initial value does not cause a write or a redraw.
        ColorPicker colorPicker = new ColorPicker(tool.getTrendLineColor());
        colorPicker.setPrefWidth(250);
        // Each pick updates the tool at once and repaints the chart, with no waiting for OK.
        colorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setTrendLineColor(newVal);
            chartController.requestRedraw();
        });
        grid.add(colorPicker, 1, row++);

        // Width
        grid.add(new Label("Width:"), 0, row);
        // The range is 0.5 to 5.0 with a step of 0.5, so one up-arrow from a width of 1.0 gives
        // 1.5.
        Spinner<Double> widthSpinner = new Spinner<>(0.5, 5.0, tool.getTrendLineWidth(), 0.5);
        widthSpinner.setPrefWidth(250);
        widthSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // The boxed Double from the spinner is unboxed into the tool's setter.
            tool.setTrendLineWidth(newVal);
            chartController.requestRedraw();
        });
        grid.add(widthSpinner, 1, row++);

        // Style
        grid.add(new Label("Style:"), 0, row);
        ComboBox<com.zalronix.chart.drawing.LineStyle> styleCombo = new ComboBox<>();
        styleCombo.getItems().addAll(com.zalronix.chart.drawing.LineStyle.values());
        // The value is set before the listener is added, so showing the current style does not
        // trigger a write back into the tool.
        styleCombo.setValue(tool.getTrendLineStyle());
        styleCombo.setPrefWidth(250);
        styleCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            tool.setTrendLineStyle(newVal);
            chartController.requestRedraw();
        });
        grid.add(styleCombo, 1, row++);

        // Draw as background
        CheckBox backgroundCheck = new CheckBox("Draw object as background");
        backgroundCheck.setSelected(false);

        content.getChildren().addAll(grid, backgroundCheck);
        return content;
    }

    /**
     * Creates the Parameters tab content
     */
    private static VBox createParametersTab(FibonacciRetracementTool tool, ChartAreaController chartController) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);

        int row = 0;

        // Point 1
        grid.add(new Label("Point 1:"), 0, row);
        HBox point1Box = new HBox(5);

        // A null start time gives an empty field rather than an exception from format.
        TextField time1Field = new TextField(
            tool.getStartDateTime() != null ? tool.getStartDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        time1Field.setPrefWidth(120);
        // The anchor points are shown read-only; this tab does not change the tool's coordinates.
        time1Field.setEditable(false);

        // The price uses five decimals with the default locale, so 1.2345678 is shown as 1.23457
        // and 2.0 as 2.00000.
        TextField price1Field = new TextField(String.format("%.5f", tool.getStartPrice()));
        price1Field.setPrefWidth(100);
        price1Field.setEditable(false);

        point1Box.getChildren().addAll(time1Field, price1Field);
        grid.add(point1Box, 1, row++);

        // Point 2
        grid.add(new Label("Point 2:"), 0, row);
        HBox point2Box = new HBox(5);

        // The end time gets the same null handling as the start time.
        TextField time2Field = new TextField(
            tool.getEndDateTime() != null ? tool.getEndDateTime().format(DATE_TIME_FORMATTER) : ""
        );
        time2Field.setPrefWidth(120);
        time2Field.setEditable(false);

        TextField price2Field = new TextField(String.format("%.5f", tool.getEndPrice()));
        price2Field.setPrefWidth(100);
        price2Field.setEditable(false);

        point2Box.getChildren().addAll(time2Field, price2Field);
        grid.add(point2Box, 1, row++);

        // Left Ray
        CheckBox leftRayCheck = new CheckBox("Left ray");
        leftRayCheck.setSelected(false);
        grid.add(leftRayCheck, 1, row++);

        // Right Ray
        CheckBox rightRayCheck = new CheckBox("Right ray");
        rightRayCheck.setSelected(false);
        grid.add(rightRayCheck, 1, row++);

        content.getChildren().add(grid);
        return content;
    }

    /**
     * Creates the Fibo Levels tab content
     */
    private static VBox createLevelsTab(FibonacciRetracementTool tool, ChartAreaController chartController) {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        // Create table
        TableView<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel> table = new TableView<>();
        // Table-level editing must be on for the text and checkbox cells below to enter edit mode.
        table.setEditable(true);
        table.setPrefHeight(250);

        // Level column
        TableColumn<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, Double> levelCol = new TableColumn<>("Level");
        // asObject adapts the primitive DoubleProperty to the ObjectProperty of Double that this
        // column type expects.
        levelCol.setCellValueFactory(data -> data.getValue().levelProperty().asObject());
        // DoubleStringConverter parses the typed text; blank input becomes null, which the commit
        // handler below rejects.
        levelCol.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        levelCol.setOnEditCommit(event -> {
            // A null commit is discarded, and refresh redraws the cell from the unchanged model so
            // the old number comes back.
            if (event.getNewValue() == null) {
                table.refresh();
                return;
            }
            // Setting onEditCommit replaces the column's default commit handling, so the new value
            // has to be written into the row model here before the tool is rebuilt.
            event.getRowValue().setLevel(event.getNewValue());
            updateToolLevels(tool, table.getItems());
            chartController.requestRedraw();
        });
        levelCol.setPrefWidth(80);

        // Description column
        TableColumn<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(data -> data.getValue().descriptionProperty());
        descCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Like the level column, this handler writes the text into the row itself and then
        // rebuilds the tool's levels; an empty string is stored as it is.
        descCol.setOnEditCommit(event -> {
            event.getRowValue().setDescription(event.getNewValue());
            updateToolLevels(tool, table.getItems());
            chartController.requestRedraw();
        });
        descCol.setPrefWidth(120);

        // Color column
        TableColumn<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, Color> colorCol = new TableColumn<>("Color");
        colorCol.setCellValueFactory(data -> data.getValue().colorProperty());
        // Each cell owns one ColorPicker that is reused as the table recycles cells, so updateItem
        // refreshes both its value and its action handler.
        colorCol.setCellFactory(col -> new TableCell<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, Color>() {
            private final ColorPicker colorPicker = new ColorPicker();

            @Override
            protected void updateItem(Color item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows and null colors show no picker, so padding rows below the data stay
                // blank.
                if (!empty && item != null) {
                    colorPicker.setValue(item);
                    colorPicker.setOnAction(e -> {
                        // The row is looked up by index when the picker fires, not when the cell
                        // is filled, so a recycled cell writes to the row it currently shows.
                        com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel levelModel = getTableView().getItems().get(getIndex());
                        levelModel.setColor(colorPicker.getValue());
                        updateToolLevels(tool, table.getItems());
                        chartController.requestRedraw();
                    });
                    setGraphic(colorPicker);
                } else {
                    setGraphic(null);
                }
            }
        });
        colorCol.setPrefWidth(100);

        // Style column
        TableColumn<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, com.zalronix.chart.drawing.LineStyle> styleCol = new TableColumn<>("Style");
        styleCol.setCellValueFactory(data -> data.getValue().styleProperty());
        styleCol.setCellFactory(col -> new TableCell<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, com.zalronix.chart.drawing.LineStyle>() {
            // One combo box per cell, reused across rows just like the color picker above.
            private final ComboBox<com.zalronix.chart.drawing.LineStyle> comboBox = new ComboBox<>();

            {
                // The instance initializer fills the choices once per cell, not on every
                // updateItem.
                comboBox.getItems().addAll(com.zalronix.chart.drawing.LineStyle.values());
            }

            @Override
            protected void updateItem(com.zalronix.chart.drawing.LineStyle item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    comboBox.setValue(item);
                    // Replacing the handler on each update keeps only one handler, tied to this
                    // cell's current index.
                    comboBox.setOnAction(e -> {
                        com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel levelModel = getTableView().getItems().get(getIndex());
                        levelModel.setStyle(comboBox.getValue());
                        updateToolLevels(tool, table.getItems());
                        chartController.requestRedraw();
                    });
                    setGraphic(comboBox);
                } else {
                    setGraphic(null);
                }
            }
        });
        styleCol.setPrefWidth(100);

        // Visible column
        TableColumn<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel, Boolean> visibleCol = new TableColumn<>("Show");
        // Binding straight to visibleProperty lets the checkbox write into the row model when
        // toggled; the extractor on the list below turns that write into an update change.
        visibleCol.setCellValueFactory(data -> data.getValue().visibleProperty());
        visibleCol.setCellFactory(CheckBoxTableCell.forTableColumn(visibleCol));
        // This handler repeats the same rebuild and redraw as the list listener below.
        visibleCol.setOnEditCommit(event -> {
            updateToolLevels(tool, table.getItems());
            chartController.requestRedraw();
        });
        visibleCol.setPrefWidth(50);

        table.getColumns().addAll(levelCol, descCol, colorCol, styleCol, visibleCol);

        // Populate with current levels
        ObservableList<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel> levelData = FXCollections.observableArrayList(
            m -> new Observable[] { m.visibleProperty() });
        // Rows are copies of the tool's levels; edits reach the tool only when updateToolLevels
        // rebuilds its list from these rows.
        for (Level level : tool.getLevels()) {
            levelData.add(new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(level));
        }
        table.setItems(levelData);
        // The listener is added after the table is filled, so loading the initial rows does not
        // rewrite the tool.
        levelData.addListener((ListChangeListener<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel>) change -> {
            while (change.next()) {
                // Only update changes are handled here, since add, remove and clear are handled by
                // the buttons; one rebuild covers the whole list, so the loop stops at the first
                // update.
                if (change.wasUpdated()) {
                    updateToolLevels(tool, table.getItems());
                    chartController.requestRedraw();
                    return;
                }
            }
        });

        // Add, Delete and Defaults buttons
        HBox buttonBox = new HBox(10);
        Button addButton = new Button("Add");
        // Add always appends the same 1.618 level in orange; the user then edits it in the table.
        addButton.setOnAction(e -> {
            com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel newLevel = new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(
                1.618, "161.8%", Color.ORANGE, com.zalronix.chart.drawing.LineStyle.SOLID, true
            );
            table.getItems().add(newLevel);
            updateToolLevels(tool, table.getItems());
            chartController.requestRedraw();
        });

        Button deleteButton = new Button("Delete");
        deleteButton.setOnAction(e -> {
            com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel selected = table.getSelectionModel().getSelectedItem();
            // With no row selected the click does nothing, and the tool is not rebuilt.
            if (selected != null) {
                table.getItems().remove(selected);
                updateToolLevels(tool, table.getItems());
                chartController.requestRedraw();
            }
        });

        Button defaultsButton = new Button("Defaults");
        defaultsButton.setOnAction(e -> {
            // Clear and addAll produce add and remove changes, which the list listener ignores, so
            // the tool is rebuilt explicitly after the seven default rows are in place.
            table.getItems().clear();
            table.getItems().addAll(
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(0.0, "0.0%", Color.rgb(160, 160, 255), com.zalronix.chart.drawing.LineStyle.SOLID, true),
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(0.236, "23.6%", Color.rgb(120, 200, 255), com.zalronix.chart.drawing.LineStyle.SOLID, true),
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(0.382, "38.2%", Color.rgb(80, 220, 255), com.zalronix.chart.drawing.LineStyle.SOLID, true),
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(0.5, "50.0%", Color.rgb(100, 220, 180), com.zalronix.chart.drawing.LineStyle.SOLID, true),
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(0.618, "61.8%", Color.rgb(180, 255, 170), com.zalronix.chart.drawing.LineStyle.SOLID, true),
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(0.786, "78.6%", Color.rgb(200, 150, 240), com.zalronix.chart.drawing.LineStyle.SOLID, true),
                new com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel(1.0, "100.0%", Color.rgb(255, 190, 140), com.zalronix.chart.drawing.LineStyle.SOLID, true)
            );
            updateToolLevels(tool, table.getItems());
            chartController.requestRedraw();
        });

        buttonBox.getChildren().addAll(addButton, deleteButton, defaultsButton);

        content.getChildren().addAll(table, buttonBox);
        return content;
    }

    /**
     * Updates tool levels from table model
     */
    private static void updateToolLevels(FibonacciRetracementTool tool, ObservableList<com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel> levelModels) {
        // The tool's list is cleared and filled again in table order, so row order becomes level
        // order and any level left out of the table is dropped.
        tool.getLevels().clear();
        for (com.zalronix.chart.drawing.FibonacciPropertiesDialog.FiboLevelModel model : levelModels) {
            // Each call makes new Level objects; the third argument is always 0.15 here, so a
            // value held in that slot by an earlier Level is not kept.
            Level level = new Level(
                model.getLevel(),
                model.getColor(),
                0.15,
                model.getDescription(),
                model.isVisible(),
                model.getStyle()
            );
            tool.getLevels().add(level);
        }
    }

    /**
     * Model class for Fibonacci level table
     */
    public static class FiboLevelModel {
        /**
         * Each field is a JavaFX property so table cells can bind to it and the list extractor can
         * observe visibility.
         */
        private final DoubleProperty level;
        private final StringProperty description;
        private final javafx.beans.property.ObjectProperty<Color> color;
        private final javafx.beans.property.ObjectProperty<com.zalronix.chart.drawing.LineStyle> style;
        private final BooleanProperty visible;

        /**
         * All five values are wrapped as given; null description, color or style are stored
         * without checks.
         */
        public FiboLevelModel(double level, String description, Color color, com.zalronix.chart.drawing.LineStyle style, boolean visible) {
            this.level = new SimpleDoubleProperty(level);
            this.description = new SimpleStringProperty(description);
            this.color = new javafx.beans.property.SimpleObjectProperty<>(color);
            this.style = new javafx.beans.property.SimpleObjectProperty<>(style);
            this.visible = new SimpleBooleanProperty(visible);
        }

        /**
         * Copies a Level into a row, mapping its value to level and its label to description.
         */
        public FiboLevelModel(Level level) {
            this(level.getValue(), level.getLabel(), level.getColor(),
                 level.getLineStyle(), level.isVisible());
        }

        public double getLevel() { return level.get(); }
        public void setLevel(double value) { this.level.set(value); }
        public DoubleProperty levelProperty() { return level; }

        public String getDescription() { return description.get(); }
        public void setDescription(String value) { this.description.set(value); }
        public StringProperty descriptionProperty() { return description; }

        public Color getColor() { return color.get(); }
        public void setColor(Color value) { this.color.set(value); }
        public javafx.beans.property.ObjectProperty<Color> colorProperty() { return color; }

        public com.zalronix.chart.drawing.LineStyle getStyle() { return style.get(); }
        public void setStyle(com.zalronix.chart.drawing.LineStyle value) { this.style.set(value); }
        public javafx.beans.property.ObjectProperty<com.zalronix.chart.drawing.LineStyle> styleProperty() { return style; }

        public boolean isVisible() { return visible.get(); }
        public void setVisible(boolean value) { this.visible.set(value); }
        public BooleanProperty visibleProperty() { return visible; }
    }
}
