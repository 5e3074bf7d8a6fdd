/*
 * Builds a modal JavaFX window that reads a robot script, extracts its `input` declarations with a
 * regular expression, shows them in an editable table next to common trading options, and hands
 * back the user's choices in a `Settings` object. The constructor parses the file before it builds
 * the scene, so the table is created over an already filled `parameters` list. `ValueCell` writes
 * edits straight into each `InputParameter`'s value property. The OK handler then copies every
 * value, type-coerced, into `settings.settingValues`. `waitForResult` blocks in `showAndWait`
 * until the window closes and returns that same `Settings` instance; `promptWithSettings`
 * overwrites the freshly built controls with earlier choices before showing.
 */
package com.zalronix.expert;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The dialog is itself the `Stage`; all controls are created during construction, so the static
 * prompt methods can reach them before the window is shown.
 */
public class InputsDialog extends Stage {

    /**
     * These colour constants are spliced into the inline CSS strings of the controls below.
     */
    private static final String accentColor = "#1a5fb4";
    private static final String backgroundColor = "#f5f5f5";
    private static final String textColor = "#000000";
    private static final String whiteColor = "#ffffff";
    private static final String selectionColor = "#cce5ff";

    // 7x8 color palette shown in the color picker popup
    private static final String[][] paletteColors = {
        {"#000000", "#696969", "#808080", "#000080", "#0000FF", "#008080", "#008000", "#808000"},
        {"#800000", "#800080", "#C0C0C0", "#00FFFF", "#00FF00", "#FFFF00", "#FF00FF", "#FF0000"},
        {"#FFFFFF", "#ADD8E6", "#90EE90", "#FFFFE0", "#FFB6C1", "#FFA07A", "#E0FFFF", "#FAFAD2"},
        {"#D3D3D3", "#87CEEB", "#98FB98", "#F0E68C", "#DDA0DD", "#F08080", "#B0E0E6", "#AFEEEE"},
        {"#E6E6FA", "#FFF0F5", "#FFF5EE", "#FFD700", "#FFA500", "#FF6347", "#FF4500", "#DC143C"},
        {"#8B0000", "#B22222", "#A52A2A", "#D2691E", "#CD853F", "#228B22", "#2E8B57", "#3CB371"},
        {"#00FA9A", "#4169E1", "#6495ED", "#1E90FF", "#00BFFF", "#87CEFA", "#6A5ACD", "#483D8B"}
    };

    /**
     * Keys are upper-case hex because `colorName` upper-cases its input before the lookup. A
     * palette entry missing from this map is displayed as its raw hex text.
     */
    private static final Map<String, String> colorNames = new LinkedHashMap<>();
    static {
        colorNames.put("#000000", "Black");
        colorNames.put("#FFFFFF", "White");
        colorNames.put("#FF0000", "Red");
        colorNames.put("#00FF00", "Lime");
        colorNames.put("#0000FF", "Blue");
        colorNames.put("#FFFF00", "Yellow");
        colorNames.put("#00FFFF", "Aqua");
        colorNames.put("#FF00FF", "Magenta");
        colorNames.put("#C0C0C0", "Silver");
        colorNames.put("#808080", "Gray");
        colorNames.put("#FFA500", "Orange");
        colorNames.put("#FFD700", "Gold");
    }

    /**
     * Created in the constructor and filled only by the OK handler. It is returned by
     * `waitForResult` however the window was closed.
     */
    private Settings settings;
    private File robotFile;
    private String symbolName;
    /**
     * Filled once by `parseParameters` in file order. The table, the Reset button and the OK
     * handler all iterate this same list.
     */
    private ObservableList<InputParameter> parameters = FXCollections.observableArrayList();
    private TableView<InputParameter> parameterTable;
    /**
     * These control fields are assigned in `createCommonTab`; the OK handler and
     * `promptWithSettings` read and set them afterwards.
     */
    private CheckBox liveTradingBox, dllImportsBox, alertsBox;
    private ComboBox<String> positionModeBox;

    /**
     * Mutable result holder whose field defaults match the initial control states in
     * `createCommonTab`. `confirmed` becomes true only through the OK button.
     */
    public static class Settings {
        public String robotName;
        public String symbolName;
        public boolean allowLiveTrading = true;
        public boolean allowDllImports = false;
        public boolean enableAlerts = true;
        public String positionMode = "Long & Short";
        /**
         * Keyed by variable name with insertion order kept. If two inputs share a name, the later
         * one overwrites the earlier.
         */
        public Map<String, Object> settingValues = new LinkedHashMap<>();
        public boolean confirmed = false;
    }

    /**
     * One table row. `type` keeps the case it had in the file, so every comparison lower-cases it
     * first.
     */
    public static class InputParameter {
        private SimpleObjectProperty<String> iconColor;
        private SimpleStringProperty iconSymbol;
        private SimpleStringProperty variable;
        private SimpleObjectProperty<Object> value;
        private String type;
        /**
         * Holds the unquoted default text from the file; Reset parses it again instead of keeping
         * a typed copy.
         */
        private String defaultValue;

        /**
         * The icon colour and symbol are derived from the type once, here; only `value` changes
         * afterwards.
         */
        public InputParameter(String type, String variable, Object value, String defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.iconColor = new SimpleObjectProperty<>(colorForType(type));
            this.iconSymbol = new SimpleStringProperty(symbolForType(type));
            this.variable = new SimpleStringProperty(variable);
            this.value = new SimpleObjectProperty<>(value);
        }

        /**
         * The match is case-insensitive; the default branch is reached only by types other than
         * the five the parser's pattern accepts.
         */
        private static String colorForType(String type) {
            switch (type.toLowerCase()) {
                case "int": return "#E91E63";
                case "double": return "#9C27B0";
                case "string": return "#FF9800";
                case "bool": return "#4CAF50";
                case "color": return "#F44336";
                default: return "#607D8B";
            }
        }

        private static String symbolForType(String type) {
            switch (type.toLowerCase()) {
                case "int": return "N";
                case "double": return "D";
                case "string": return "ab";
                case "bool": return "✓";
                case "color": return "C";
                default: return "?";
            }
        }

        public String getIconColor() { return iconColor.get(); }
        public String getIconSymbol() { return iconSymbol.get(); }
        public String getVariable() { return variable.get(); }
        public Object getValue() { return value.get(); }
        public void setValue(Object value) { this.value.set(value); }
        public String getType() { return type; }
        public String getDefaultValue() { return defaultValue; }

        public SimpleObjectProperty<String> iconColorProperty() { return iconColor; }
        public SimpleStringProperty iconSymbolProperty() { return iconSymbol; }
        public SimpleStringProperty variableProperty() { return variable; }
        public SimpleObjectProperty<Object> valueProperty() { return value; }
    }

    /**
     * Every occurrence of ".bsl" and ".bse" is removed from the file name, not only a suffix:
     * "Trend.bsl" becomes "Trend".
     */
    public InputsDialog(File robotFile, String symbolName) {
        this.robotFile = robotFile;
        this.symbolName = symbolName;
        this.settings = new Settings();
        this.settings.robotName = robotFile.getName().replace(".bsl", "").replace(".bse", "");
        this.settings.symbolName = symbolName;

        // Modality, style and owner must be set before the stage is first shown, which is why they
        // are set in the constructor.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(javafx.stage.StageStyle.DECORATED);
        setTitle("Expert Advisor - " + settings.robotName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(480);

        // The owner is the first focused `Stage`, or else the first showing one, in
        // `Window.getWindows()` order. Any failure leaves the dialog without an owner rather than
        // aborting construction.
        try {
            Stage ownerStage = null;
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isFocused()) {
                    ownerStage = (Stage) window;
                    break;
                }
            }
            if (ownerStage == null) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Stage && window.isShowing()) {
                        ownerStage = (Stage) window;
                        break;
                    }
                }
            }
            if (ownerStage != null) { initOwner(ownerStage); }
        } catch (Exception e) { }

        // Any failure while loading the icon is ignored and the platform's default icon stays.
        try { getIcons().add(new Image(getClass().getResourceAsStream("/icons/robot.png"))); }
        catch (Exception e) { }

        // `parseParameters` must run before `buildScene`, since the table is created over the
        // list. `centerOnScreen` comes after the scene exists so that its size is known.
        parseParameters();
        buildScene();
        centerOnScreen();

        // After showing, the window is pushed back inside the primary screen's visual bounds.
        // Example: bounds 0..1920, x=1500, width 550 gives 2050 > 1920, so x becomes 1370.
        setOnShown(event -> {
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            double screenMinX = screenBounds.getMinX();
            double screenMinY = screenBounds.getMinY();
            double screenMaxX = screenBounds.getMaxX();
            double screenMaxY = screenBounds.getMaxY();

            if (getX() < screenMinX) setX(screenMinX);
            if (getX() + getWidth() > screenMaxX) setX(screenMaxX - getWidth());
            if (getY() < screenMinY) setY(screenMinY);
            if (getY() + getHeight() > screenMaxY) setY(screenMaxY - getHeight());
        });
    }

    /**
     * Reads the whole file with the platform default charset and matches `input <type> <name> =
     * <value>;`. For `input int Period = 14;` this gives type "int", variable "Period", default
     * "14" and value Integer 14. The value runs to the first semicolon, may span lines, and is
     * matched anywhere in the text. On an exception the error is logged, and parameters already
     * added stay in the list.
     */
    private void parseParameters() {
        try {
            String content = new String(Files.readAllBytes(robotFile.toPath()));
            Pattern pattern = Pattern.compile(
                "input\\s+(int|double|string|bool|color)\\s+(\\w+)\\s*=\\s*([^;]+);",
                Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String type = matcher.group(1);
                String variable = matcher.group(2);
                String defaultValue = matcher.group(3).trim();
                // One pair of surrounding double quotes is stripped, so `"abc"` is stored as abc
                // in both the value and the default.
                if (defaultValue.startsWith("\"") && defaultValue.endsWith("\"")) {
                    defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
                }
                Object value = parseValue(type, defaultValue);
                parameters.add(new InputParameter(type, variable, value, defaultValue));
            }
            System.out.println("✅ Parsed " + parameters.size() + " input parameters from " + robotFile.getName());
        } catch (Exception e) {
            System.err.println("⚠️ Error parsing robot file: " + e.getMessage());
        }
    }

    /**
     * Turns default text into a typed value: Integer, Double, or Boolean (true only for "true" in
     * any case, so "1" gives false); colour and string text pass through. If parsing fails, the
     * raw text is returned, so an int input written as "1.5" holds the String "1.5" until the OK
     * handler coerces it.
     */
    private Object parseValue(String type, String value) {
        try {
            switch (type.toLowerCase()) {
                case "int": return Integer.parseInt(value);
                case "double": return Double.parseDouble(value);
                case "bool": return value.equalsIgnoreCase("true");
                case "color": return value;
                default: return value;
            }
        } catch (Exception e) { return value; }
    }

    /**
     * Common comes first, then Inputs; tabs cannot be closed. The scene size matches the stage's
     * minimum width and height.
     */
    private void buildScene() {
        BorderPane mainLayout = new BorderPane();
        mainLayout.setStyle("-fx-background-color: " + backgroundColor + ";");

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + backgroundColor + ";");

        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", createInputsTab());
        tabPane.getTabs().addAll(commonTab, inputsTab);
        mainLayout.setCenter(tabPane);
        mainLayout.setBottom(createButtonBar());

        setScene(new Scene(mainLayout, 550, 480));
    }

    /**
     * Assigns the checkbox and combo fields that the OK handler and `promptWithSettings` use. The
     * initial selections mirror the `Settings` defaults.
     */
    private VBox createCommonTab() {
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + backgroundColor + ";");

        HBox expertRow = new HBox(10);
        expertRow.setAlignment(Pos.CENTER_LEFT);
        Label expertLabel = new Label("Expert:");
        expertLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + textColor + ";");
        expertLabel.setPrefWidth(120);
        // Expert and symbol are shown read-only; they are fixed by the constructor arguments.
        TextField expertField = new TextField(settings.robotName);
        expertField.setEditable(false);
        expertField.setPrefWidth(280);
        expertField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + textColor + ";");
        expertRow.getChildren().addAll(expertLabel, expertField);

        HBox symbolRow = new HBox(10);
        symbolRow.setAlignment(Pos.CENTER_LEFT);
        Label symbolLabel = new Label("Symbol:");
        symbolLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + textColor + ";");
        symbolLabel.setPrefWidth(120);
        TextField symbolField = new TextField(symbolName);
        symbolField.setEditable(false);
        symbolField.setPrefWidth(280);
        symbolField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + textColor + ";");
        symbolRow.getChildren().addAll(symbolLabel, symbolField);

        Separator sep = new Separator();
        sep.setPadding(new Insets(10, 0, 10, 0));

        Label tradingLabel = new Label("Trading Settings");
        tradingLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: " + accentColor + ";");

        liveTradingBox = new CheckBox("Allow Live Trading");
        liveTradingBox.setSelected(true);
        liveTradingBox.setStyle("-fx-text-fill: " + textColor + ";");

        dllImportsBox = new CheckBox("Allow DLL Imports");
        dllImportsBox.setSelected(false);
        dllImportsBox.setStyle("-fx-text-fill: " + textColor + ";");

        alertsBox = new CheckBox("Allow Alerts");
        alertsBox.setSelected(true);
        alertsBox.setStyle("-fx-text-fill: " + textColor + ";");

        HBox positionModeRow = new HBox(10);
        positionModeRow.setAlignment(Pos.CENTER_LEFT);
        Label posLabel = new Label("Position Mode:");
        posLabel.setStyle("-fx-text-fill: " + textColor + ";");
        posLabel.setPrefWidth(120);
        positionModeBox = new ComboBox<>();
        // These exact strings are what end up in `settings.positionMode`.
        positionModeBox.getItems().addAll("Long & Short", "Only Long", "Only Short");
        positionModeBox.setValue("Long & Short");
        positionModeBox.setStyle("-fx-background-color: white;");
        positionModeRow.getChildren().addAll(posLabel, positionModeBox);

        content.getChildren().addAll(expertRow, symbolRow, sep, tradingLabel,
                liveTradingBox, dllImportsBox, alertsBox, positionModeRow);
        return content;
    }

    /**
     * The table is backed directly by `parameters`, so a `setValue` on a parameter reaches its row
     * through the bound value property.
     */
    private BorderPane createInputsTab() {
        BorderPane content = new BorderPane();
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color: " + backgroundColor + ";");

        parameterTable = new TableView<>(parameters);
        parameterTable.setEditable(true);
        parameterTable.setStyle("-fx-background-color: " + whiteColor + "; -fx-table-cell-border-color: #e0e0e0; -fx-selection-bar: " + selectionColor + "; -fx-selection-bar-non-focused: " + selectionColor + ";");

        TableColumn<InputParameter, String> iconCol = new TableColumn<>("");
        iconCol.setPrefWidth(35);
        iconCol.setSortable(false);
        // The cell value is the symbol text; the badge colour is read from the row item inside the
        // cell.
        iconCol.setCellValueFactory(cell -> cell.getValue().iconSymbolProperty());
        iconCol.setCellFactory(column -> new TableCell<InputParameter, String>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so a cell without a row item is cleared. The
                // colour lookup needs that item.
                if (empty || item == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null); setText(null);
                } else {
                    InputParameter param = getTableRow().getItem();
                    // A new badge label is built on every update rather than reused.
                    Label iconLabel = new Label(item);
                    iconLabel.setStyle("-fx-background-color: " + param.getIconColor() + "; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 2 6; -fx-background-radius: 10;");
                    setGraphic(iconLabel);
                    setText(null);
                    setAlignment(Pos.CENTER);
                }
            }
        });

        TableColumn<InputParameter, String> varCol = new TableColumn<>("Variable");
        varCol.setPrefWidth(150);
        // Padding and colour are applied only when there is text; empty cells just drop their
        // text.
        varCol.setCellValueFactory(cell -> cell.getValue().variableProperty());
        varCol.setCellFactory(column -> new TableCell<InputParameter, String>() {
            @Override protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) { setText(null); }
                else { setText(item); setStyle("-fx-text-fill: " + textColor + "; -fx-padding: 5 10;"); }
            }
        });

        TableColumn<InputParameter, Object> valueCol = new TableColumn<>("Value");
        valueCol.setPrefWidth(250);
        // `ValueCell` picks its editor from the row's type, not from the runtime class of this
        // value.
        valueCol.setCellValueFactory(cell -> cell.getValue().valueProperty());
        valueCol.setCellFactory(column -> new ValueCell());

        parameterTable.getColumns().addAll(iconCol, varCol, valueCol);
        content.setCenter(parameterTable);

        VBox buttonPanel = new VBox(10);
        buttonPanel.setPadding(new Insets(0, 0, 0, 10));
        buttonPanel.setAlignment(Pos.TOP_CENTER);
        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(70);
        loadBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + textColor + ";");
        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(70);
        saveBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + textColor + ";");
        buttonPanel.getChildren().addAll(loadBtn, saveBtn);
        content.setRight(buttonPanel);

        return content;
    }

    /**
     * Null or "None" gives "None". Otherwise the lookup is case-insensitive, so "#ff0000" gives
     * "Red"; hex text that is not in the map, such as "#ADD8E6", is returned unchanged.
     */
    private String colorName(String hex) {
        if (hex == null || "None".equalsIgnoreCase(hex)) return "None";
        String upper = hex.toUpperCase();
        if (colorNames.containsKey(upper)) return colorNames.get(upper);
        return hex;
    }

    // ====================== INNER CELL CLASS ======================
    private class ValueCell extends TableCell<InputParameter, Object> {
        /**
         * The text field and checkbox are created once per cell and reused across rows. The colour
         * controls are rebuilt on every colour update, so these fields always point at the current
         * ones.
         */
        private TextField textField;
        private CheckBox checkBox;
        private HBox colorBox;
        private Rectangle colorSwatch;
        private Label colorLabel;
        private Button colorButton;
        /**
         * Set while the cell pushes data itself, so the listeners below do not treat that as a
         * user edit and write it back.
         */
        private boolean updating = false;

        @Override
        protected void updateItem(Object item, boolean empty) {
            // The editor is chosen per update because a reused cell can move to a row of a
            // different type.
            super.updateItem(item, empty);
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null); setText(null);
                return;
            }
            InputParameter param = getTableRow().getItem();
            setStyle("-fx-padding: 3 8;");

            String type = param.getType().toLowerCase();

            if (type.equals("bool")) {
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    // The listener is attached once and writes to whatever row item the cell shows
                    // at that moment, not to the row it was created for.
                    checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        if (!updating && getTableRow() != null && getTableRow().getItem() != null) {
                            updating = true;
                            getTableRow().getItem().setValue(newVal);
                            updating = false;
                        }
                    });
                }
                // Going through `String.valueOf` handles both a Boolean and the text "true"; a
                // null value becomes "null" and shows unchecked.
                checkBox.setSelected(Boolean.parseBoolean(String.valueOf(item)));
                setGraphic(checkBox);
                setText(null);
            } else if (type.equals("color")) {
                colorBox = new HBox(5);
                colorBox.setAlignment(Pos.CENTER_LEFT);
                colorSwatch = new Rectangle(20, 14);
                colorSwatch.setStroke(Color.GRAY);
                // "None" or any text `Color.web` rejects shows a white swatch here.
                try { colorSwatch.setFill(Color.web(String.valueOf(item))); }
                catch (Exception e) { colorSwatch.setFill(Color.WHITE); }
                String displayName = colorName(String.valueOf(item));
                colorLabel = new Label(displayName);
                colorLabel.setStyle("-fx-text-fill: " + textColor + ";");
                colorLabel.setPrefWidth(120);
                colorButton = new Button("▼");
                colorButton.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");
                // The lambda captures this update's parameter, so the popup edits the row shown
                // when the button was built.
                colorButton.setOnAction(e -> showColorPicker(param));
                colorBox.getChildren().addAll(colorSwatch, colorLabel, colorButton);
                setGraphic(colorBox);
                setText(null);
            } else {
                // Int, double, string and any other non-bool, non-colour type share this text
                // field. Enter or loss of focus commits it.
                if (textField == null) {
                    textField = new TextField();
                    textField.setStyle("-fx-background-color: white; -fx-text-fill: " + textColor + "; -fx-border-color: #ccc;");
                    textField.setOnAction(e -> commitText());
                    textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                        if (!newVal && !updating) commitText();
                    });
                }
                // A focused field keeps the user's half-typed text instead of having a table
                // refresh overwrite it.
                if (!textField.isFocused()) {
                    updating = true;
                    textField.setText(String.valueOf(item));
                    updating = false;
                }
                setGraphic(textField);
                setText(null);
            }
        }

        /**
         * Int and double text is parsed; if parsing fails the old value stays, so typing "12a"
         * over 14 keeps 14 while the field still shows "12a". Every other type stores the text as
         * typed.
         */
        private void commitText() {
            if (textField == null || updating) return;
            if (getTableRow() == null || getTableRow().getItem() == null) return;
            updating = true;
            try {
                InputParameter param = getTableRow().getItem();
                String type = param.getType().toLowerCase();
                String text = textField.getText();
                if (type.equals("int")) {
                    try { param.setValue(Integer.parseInt(text)); } catch (Exception e) { }
                } else if (type.equals("double")) {
                    try { param.setValue(Double.parseDouble(text)); } catch (Exception e) { }
                } else {
                    param.setValue(text);
                }
            } catch (Exception e) { }
            // Reached on every path because the inner and outer catches swallow failures, so the
            // guard cannot stay stuck on.
            updating = false;
        }

        /**
         * Builds an auto-hiding popup with a None button above the palette grid. Each choice
         * writes the value, repaints this cell's swatch and label, and hides the popup.
         */
        private void showColorPicker(InputParameter param) {
            Popup popup = new Popup();
            popup.setAutoHide(true);

            VBox content = new VBox(5);
            content.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");

            // None option
            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(240);
            noneBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneBtn.setOnAction(e -> {
                // The literal "None" is stored as the value; `colorName` and `applyColor` both
                // recognise it case-insensitively.
                param.setValue("None");
                applyColor("None");
                popup.hide();
            });

            // Color grid
            GridPane grid = new GridPane();
            grid.setHgap(2);
            grid.setVgap(2);
            // Grid position follows the palette array: a row index becomes the grid row and a
            // column index becomes the grid column, giving 7 rows of 8.
            for (int row = 0; row < paletteColors.length; row++) {
                for (int col = 0; col < paletteColors[row].length; col++) {
                    String hex = paletteColors[row][col];
                    Rectangle swatch = new Rectangle(22, 16);
                    try { swatch.setFill(Color.web(hex)); }
                    catch (Exception e) { swatch.setFill(Color.WHITE); }
                    swatch.setStroke(Color.LIGHTGRAY);
                    swatch.setStrokeWidth(0.5);
                    swatch.setArcWidth(2);
                    swatch.setArcHeight(2);
                    // Hovering thickens the border to black, and leaving restores the thin
                    // light-grey one.
                    swatch.setOnMouseEntered(e -> { swatch.setStroke(Color.BLACK); swatch.setStrokeWidth(1.5); });
                    swatch.setOnMouseExited(e -> { swatch.setStroke(Color.LIGHTGRAY); swatch.setStrokeWidth(0.5); });
                    swatch.setOnMouseClicked(e -> {
                        param.setValue(hex);
                        applyColor(hex);
                        popup.hide();
                    });
                    grid.add(swatch, col, row);
                }
            }

            content.getChildren().addAll(noneBtn, grid);
            popup.getContent().add(content);
            // `localToScreen(0, 0)` is the button's top-left corner on screen; adding its height
            // places the popup just below it.
            popup.show(colorButton, colorButton.localToScreen(0, 0).getX(), colorButton.localToScreen(0, 0).getY() + colorButton.getHeight());
        }

        /**
         * "None" makes the swatch transparent and invalid text makes it white. The label gets the
         * same name `colorName` gives in `updateItem`.
         */
        private void applyColor(String hex) {
            if (colorSwatch != null) {
                try {
                    if ("None".equalsIgnoreCase(hex)) {
                        colorSwatch.setFill(Color.TRANSPARENT);
                    } else {
                        colorSwatch.setFill(Color.web(hex));
                    }
                } catch (Exception e) {
                    colorSwatch.setFill(Color.WHITE);
                }
            }
            if (colorLabel != null) {
                colorLabel.setText(colorName(hex));
            }
        }
    }

    /**
     * Holds OK, Cancel and Reset, right-aligned under the tabs.
     */
    private HBox createButtonBar() {
        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new Insets(15));
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setStyle("-fx-background-color: " + backgroundColor + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");

        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(80);
        okBtn.setStyle("-fx-background-color: " + accentColor + "; -fx-text-fill: white; -fx-font-weight: bold;");
        // Copies the control states, then coerces each value by type. An int value of "14.7" fails
        // `parseInt` and is truncated through `Double`, giving 14 (and "-2.9" gives -2). Text that
        // fails both parses is stored unchanged, as is any null.
        okBtn.setOnAction(e -> {
            settings.confirmed = true;
            settings.allowLiveTrading = liveTradingBox.isSelected();
            settings.allowDllImports = dllImportsBox.isSelected();
            settings.enableAlerts = alertsBox.isSelected();
            settings.positionMode = positionModeBox.getValue();

            for (InputParameter param : parameters) {
                Object val = param.getValue();
                String type = param.getType().toLowerCase();
                Object cleanVal = val;

                if (val != null && (type.equals("int") || type.equals("double"))) {
                    String str = String.valueOf(val).trim();
                    if (type.equals("int")) {
                        try { cleanVal = Integer.parseInt(str); }
                        catch (Exception ex) {
                            try { cleanVal = (int) Double.parseDouble(str); }
                            catch (Exception ex2) { cleanVal = val; }
                        }
                    } else if (type.equals("double")) {
                        try { cleanVal = Double.parseDouble(str); }
                        catch (Exception ex) { cleanVal = val; }
                    }
                } else if (val != null && type.equals("bool")) {
                    // Only String booleans are converted, after trimming, so " TRUE " becomes
                    // true; Boolean values pass through.
                    if (val instanceof String) cleanVal = Boolean.parseBoolean(((String) val).trim());
                }
                // Colour and string values are stored exactly as held, including "None".
                settings.settingValues.put(param.getVariable(), cleanVal);
            }
            close();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(80);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + textColor + ";");
        // Cancel leaves `settingValues` as built by an earlier OK press, or empty if OK was never
        // pressed.
        cancelBtn.setOnAction(e -> { settings.confirmed = false; close(); });

        Button resetBtn = new Button("Reset");
        resetBtn.setPrefWidth(80);
        resetBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + textColor + ";");
        // Every value is parsed again from its default text, giving the same types as the initial
        // load. The refresh redraws the cells; the Common tab controls are not reset.
        resetBtn.setOnAction(e -> {
            for (InputParameter param : parameters) {
                param.setValue(parseValue(param.getType(), param.getDefaultValue()));
            }
            parameterTable.refresh();
        });

        buttonBar.getChildren().addAll(okBtn, cancelBtn, resetBtn);
        return buttonBar;
    }

    /**
     * `showAndWait` blocks until the window closes and must run on the JavaFX application thread.
     * Callers tell OK from other closes by `confirmed`.
     */
    public Settings waitForResult() {
        showAndWait();
        return settings;
    }

    public static Settings prompt(File robotFile, String symbolName) {
        return new InputsDialog(robotFile, symbolName).waitForResult();
    }

    /**
     * Previous control states are applied, and previous values are copied in by variable name.
     * Names not found in the file are ignored, and null entries keep the parsed default. Values
     * are not type-checked here; the OK handler coerces them later.
     */
    public static Settings promptWithSettings(File robotFile, String symbolName, Settings previousSettings) {
        InputsDialog dialog = new InputsDialog(robotFile, symbolName);
        if (previousSettings != null) {
            dialog.liveTradingBox.setSelected(previousSettings.allowLiveTrading);
            dialog.dllImportsBox.setSelected(previousSettings.allowDllImports);
            dialog.alertsBox.setSelected(previousSettings.enableAlerts);
            dialog.positionModeBox.setValue(previousSettings.positionMode);
            if (previousSettings.settingValues != null) {
                for (InputParameter param : dialog.parameters) {
                    Object val = previousSettings.settingValues.get(param.getVariable());
                    if (val != null) param.setValue(val);
                }
                dialog.parameterTable.refresh();
            }
        }
        return dialog.waitForResult();
    }
}
