/*
 * Shows a modal settings window for a robot source file and hands the chosen settings back to the
 * caller. The constructor reads the file and turns each `input <type> <name> = <value>;`
 * declaration into a ParameterRow. It then builds a Common tab of trading flags and an Inputs
 * table, whose value column edits those rows in place through MetaTraderValueCell. The rows hold
 * the live values: OK copies the flags and every row's value, coerced back to its declared type,
 * into the RobotSettings object, while Cancel only marks it unconfirmed. The static show methods
 * build the dialog, optionally restore saved values before it appears, and block until it closes.
 */
package com.zalronix.dialog;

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
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Extends Stage so the dialog is its own window; callers get the outcome through the settings
 * field once showAndWait returns.
 */
public class RobotSettingsDialog extends Stage {

    /**
     * Colour values concatenated into inline CSS strings below; BS_BLUE styles both the OK button
     * and the trading section heading.
     */
    private static final String BS_BLUE = "#1a5fb4";
    private static final String BG_COLOR = "#f5f5f5";
    private static final String TEXT_COLOR = "#000000";
    private static final String TABLE_BG = "#ffffff";
    private static final String SELECTION_COLOR = "#cce5ff";

    /**
     * Seven rows of eight hex colours forming the colour popup's swatch grid; the outer index
     * becomes the grid row and the inner index the grid column, and a clicked entry is stored
     * verbatim as the parameter value.
     */
    private static final String[][] MT_COLOR_GRID = {
        {"#000000", "#696969", "#808080", "#000080", "#0000FF", "#008080", "#008000", "#808000"},
        {"#800000", "#800080", "#C0C0C0", "#00FFFF", "#00FF00", "#FFFF00", "#FF00FF", "#FF0000"},
        {"#FFFFFF", "#ADD8E6", "#90EE90", "#FFFFE0", "#FFB6C1", "#FFA07A", "#E0FFFF", "#FAFAD2"},
        {"#D3D3D3", "#87CEEB", "#98FB98", "#F0E68C", "#DDA0DD", "#F08080", "#B0E0E6", "#AFEEEE"},
        {"#E6E6FA", "#FFF0F5", "#FFF5EE", "#FFD700", "#FFA500", "#FF6347", "#FF4500", "#DC143C"},
        {"#8B0000", "#B22222", "#A52A2A", "#D2691E", "#CD853F", "#228B22", "#2E8B57", "#3CB371"},
        {"#00FA9A", "#4169E1", "#6495ED", "#1E90FF", "#00BFFF", "#87CEFA", "#6A5ACD", "#483D8B"}
    };

    /**
     * Display names keyed by upper-case hex; getColorName upper-cases its input before the lookup,
     * so new keys must also be upper-case, and colours missing here are shown as their hex text.
     */
    private static final Map<String, String> COLOR_NAMES = new LinkedHashMap<>();

    static {
        COLOR_NAMES.put("#000000", "Black");
        COLOR_NAMES.put("#FFFFFF", "White");
        COLOR_NAMES.put("#FF0000", "Red");
        COLOR_NAMES.put("#00FF00", "Lime");
        COLOR_NAMES.put("#0000FF", "Blue");
        COLOR_NAMES.put("#FFFF00", "Yellow");
        COLOR_NAMES.put("#00FFFF", "Aqua");
        COLOR_NAMES.put("#FF00FF", "Magenta");
        COLOR_NAMES.put("#C0C0C0", "Silver");
        COLOR_NAMES.put("#808080", "Gray");
        COLOR_NAMES.put("#FFA500", "Orange");
        COLOR_NAMES.put("#FFD700", "Gold");
    }

    /**
     * The single result object returned to callers; only robotName and symbolName are set at
     * construction, and everything else is filled in when OK is pressed.
     */
    private RobotSettings settings;
    private File robotFile;
    private String symbolName;
    /**
     * Backing list of the inputs table, filled by parseRobotFile; the table cells, Reset, OK and
     * the saved-settings restore all read or write these same row objects.
     */
    private ObservableList<ParameterRow> parameterRows = FXCollections.observableArrayList();
    /**
     * Control references are assigned while the tabs are built in the constructor; the OK handler
     * and the static restore overload read them directly, so they are non-null once construction
     * finishes.
     */
    private TableView<ParameterRow> inputsTable;
    private CheckBox allowTradingCheck;
    private CheckBox allowDllCheck;
    private CheckBox enableAlertsCheck;
    private ComboBox<String> positionModeCombo;

    /**
     * One parsed input declaration: type and defaultValue are fixed at parse time, value changes
     * as the user edits, and the icon colour and symbol are derived once from the type.
     */
    public static class ParameterRow {
        private SimpleObjectProperty<String> iconColor;
        private SimpleStringProperty iconSymbol;
        private SimpleStringProperty variable;
        private SimpleObjectProperty<Object> value;
        private String type;
        private String defaultValue;

        /**
         * defaultValue is the raw text after quote stripping, kept so Reset can run parseValue on
         * it again.
         */
        public ParameterRow(String type, String variable, Object value, String defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.iconColor = new SimpleObjectProperty<>(getColorForType(type));
            this.iconSymbol = new SimpleStringProperty(getSymbolForType(type));
            this.variable = new SimpleStringProperty(variable);
            this.value = new SimpleObjectProperty<>(value);
        }

        /**
         * The type is lower-cased first because the parser matches type keywords
         * case-insensitively, so INT gets the same colour as int.
         */
        private static String getColorForType(String type) {
            switch (type.toLowerCase()) {
                case "int": return "#E91E63";
                case "double": return "#9C27B0";
                case "string": return "#FF9800";
                case "bool": return "#4CAF50";
                case "color": return "#F44336";
                default: return "#607D8B";
            }
        }

        /**
         * Short text shown inside the coloured badge of the table's icon column.
         */
        private static String getSymbolForType(String type) {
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
        /**
         * The value's runtime class depends on the type and on how parsing went: Integer, Double,
         * Boolean or String.
         */
        public Object getValue() { return value.get(); }
        public void setValue(Object v) { value.set(v); }
        public String getType() { return type; }
        public String getDefaultValue() { return defaultValue; }

        /**
         * Property accessors used by the table's cell value factories, so the cells follow changes
         * made through setValue.
         */
        public SimpleObjectProperty<String> iconColorProperty() { return iconColor; }
        public SimpleStringProperty iconSymbolProperty() { return iconSymbol; }
        public SimpleStringProperty variableProperty() { return variable; }
        public SimpleObjectProperty<Object> valueProperty() { return value; }
    }

    /**
     * Mutable result holder whose field defaults match the initial state of the Common tab
     * controls, so an unconfirmed result still carries those defaults.
     */
    public static class RobotSettings {
        public String robotName;
        public String symbolName;
        public boolean allowLiveTrading = true;
        public boolean allowDllImports = false;
        public boolean enableAlerts = true;
        public String positionMode = "Long & Short";
        /**
         * Insertion order follows the row order of the table because OK fills it row by row.
         */
        public Map<String, Object> inputParameters = new LinkedHashMap<>();
        /**
         * Becomes true only in the OK handler; Cancel and closing the window from its title bar
         * both leave it false.
         */
        public boolean confirmed = false;
    }

    /**
     * Everything is built eagerly here, so the controls exist as soon as the constructor returns,
     * which the restoring show overload relies on.
     */
    public RobotSettingsDialog(File robotFile, String symbolName) {
        this.robotFile = robotFile;
        this.symbolName = symbolName;
        this.settings = new RobotSettings();
        // Removes the extensions from the file name for the title and the Expert field, e.g.
        // Trend.bsl becomes Trend.
        this.settings.robotName = robotFile.getName().replace(".bsl", "").replace(".bse", "");
        this.settings.symbolName = symbolName;

        // Application modality blocks input to every other window of the application until this
        // one closes.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Expert Advisor - " + settings.robotName);

        // Permetti il ridimensionamento della finestra
        setResizable(true);
        // Minimums match the 550 by 480 scene created in buildUI, so the window can grow but not
        // shrink below its starting size.
        setMinWidth(550);
        setMinHeight(480);

        // Imposta il proprietario (la finestra che ha il focus)
        try {
            // Prefers the focused stage as owner and falls back to the first showing stage;
            // initOwner must run before the stage is shown, and any exception is swallowed so the
            // dialog still opens without an owner.
            javafx.stage.Stage owner = null;

            // Cerca la finestra attualmente attiva (focused)
            for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
                if (window instanceof javafx.stage.Stage && window.isFocused()) {
                    owner = (javafx.stage.Stage) window;
                    break;
                }
            }

            // Se non trovata, cerca la prima finestra visibile
            if (owner == null) {
                for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
                    if (window instanceof javafx.stage.Stage && ((javafx.stage.Stage) window).isShowing()) {
                        owner = (javafx.stage.Stage) window;
                        break;
                    }
                }
            }

            if (owner != null) {
                this.initOwner(owner);
            }
        } catch (Exception e) {
            // Ignora errori
        }

        try {
            // Any failure while loading the icon resource is ignored and the window keeps its
            // default icon.
            getIcons().add(new javafx.scene.image.Image(
                    getClass().getResourceAsStream("/icons/robot.png")));
        } catch (Exception e) {}

        // Rows are parsed before the UI is built so the table starts populated, then the window is
        // centred before the on-shown clamp below adjusts it.
        parseRobotFile();
        buildUI();
        centerOnScreen();


        // Runs once the real size is known and shifts the window inside the primary screen's
        // visual bounds, e.g. maxX 1920, width 560 and x 1500 gives 2060 > 1920, so x becomes
        // 1360; if the window is wider than the area, the right-edge rule runs last and wins.
        setOnShown(event -> {
            javafx.geometry.Rectangle2D screenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
            if (getX() < screenBounds.getMinX()) {
                setX(screenBounds.getMinX());
            }
            if (getX() + getWidth() > screenBounds.getMaxX()) {
                setX(screenBounds.getMaxX() - getWidth());
            }
            if (getY() < screenBounds.getMinY()) {
                setY(screenBounds.getMinY());
            }
            if (getY() + getHeight() > screenBounds.getMaxY()) {
                setY(screenBounds.getMaxY() - getHeight());
            }
        });
    }

    private void parseRobotFile() {
        try {
            // Reads the whole file with the platform default charset; an I/O failure jumps to the
            // catch, which only logs and leaves the table empty.
            String content = new String(Files.readAllBytes(robotFile.toPath()));
            // Captures the type, the name and the value text up to the next semicolon,
            // case-insensitively, e.g. `input int Period = 14;` gives int, Period and 14, which
            // parseValue turns into Integer 14.
            Pattern inputPattern = Pattern.compile("input\\s+(int|double|string|bool|color)\\s+(\\w+)\\s*=\\s*([^;]+);", Pattern.CASE_INSENSITIVE);
            Matcher matcher = inputPattern.matcher(content);

            while (matcher.find()) {
                String type = matcher.group(1);
                String name = matcher.group(2);
                String valueStr = matcher.group(3).trim();

                // Quoted strings lose their quotes, e.g. "abc" becomes abc, and both the current
                // and the default value keep the bare text.
                if (valueStr.startsWith("\"") && valueStr.endsWith("\"")) {
                    valueStr = valueStr.substring(1, valueStr.length() - 1);
                }

                Object value = parseValue(type, valueStr);
                parameterRows.add(new ParameterRow(type, name, value, valueStr));
            }

            System.out.println("✅ Parsed " + parameterRows.size() + " input parameters from " + robotFile.getName());

        } catch (Exception e) {
            System.err.println("⚠️ Error parsing robot file: " + e.getMessage());
        }
    }

    /**
     * Converts declaration text into a typed value; numbers that fail to parse fall back to the
     * raw string (int 1.5 stays "1.5"), bool is true only for "true" in any case (so "1" gives
     * false), and colours stay as text.
     */
    private Object parseValue(String type, String valueStr) {
        try {
            switch (type.toLowerCase()) {
                case "int": return Integer.parseInt(valueStr);
                case "double": return Double.parseDouble(valueStr);
                case "bool": return valueStr.equalsIgnoreCase("true");
                case "color": return valueStr;
                default: return valueStr;
            }
        } catch (Exception e) {
            return valueStr;
        }
    }

    /**
     * Assembles the two tabs, with closing disabled, above the button bar; the 550 by 480 scene
     * sets the initial window size.
     */
    private void buildUI() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + BG_COLOR + ";");

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + BG_COLOR + ";");

        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", createInputsTab());

        tabPane.getTabs().addAll(commonTab, inputsTab);
        root.setCenter(tabPane);
        root.setBottom(createButtonBar());

        Scene scene = new Scene(root, 550, 480);
        setScene(scene);
    }

    /**
     * Name and symbol are shown read-only; the checkbox and combo starting states mirror the
     * RobotSettings defaults, and these fields are what OK reads and what the restore overload
     * overwrites.
     */
    private VBox createCommonTab() {
        VBox vbox = new VBox(15);
        vbox.setPadding(new Insets(20));
        vbox.setStyle("-fx-background-color: " + BG_COLOR + ";");

        HBox robotBox = new HBox(10);
        robotBox.setAlignment(Pos.CENTER_LEFT);
        Label robotLabel = new Label("Expert:");
        robotLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        robotLabel.setPrefWidth(120);
        TextField robotField = new TextField(settings.robotName);
        robotField.setEditable(false);
        robotField.setPrefWidth(280);
        robotField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + TEXT_COLOR + ";");
        robotBox.getChildren().addAll(robotLabel, robotField);

        HBox symbolBox = new HBox(10);
        symbolBox.setAlignment(Pos.CENTER_LEFT);
        Label symbolLabel = new Label("Symbol:");
        symbolLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        symbolLabel.setPrefWidth(120);
        TextField symbolField = new TextField(symbolName);
        symbolField.setEditable(false);
        symbolField.setPrefWidth(280);
        symbolField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + TEXT_COLOR + ";");
        symbolBox.getChildren().addAll(symbolLabel, symbolField);

        Separator sep = new Separator();
        sep.setPadding(new Insets(10, 0, 10, 0));

        Label tradingLabel = new Label("Trading Settings");
        tradingLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: " + BS_BLUE + ";");

        allowTradingCheck = new CheckBox("Allow Live Trading");
        allowTradingCheck.setSelected(true);
        allowTradingCheck.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");

        allowDllCheck = new CheckBox("Allow DLL Imports");
        allowDllCheck.setSelected(false);
        allowDllCheck.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");

        enableAlertsCheck = new CheckBox("Allow Alerts");
        enableAlertsCheck.setSelected(true);
        enableAlertsCheck.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");

        HBox positionModeBox = new HBox(10);
        positionModeBox.setAlignment(Pos.CENTER_LEFT);
        Label positionLabel = new Label("Position Mode:");
        positionLabel.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
        positionLabel.setPrefWidth(120);
        positionModeCombo = new ComboBox<>();
        // These three strings are stored verbatim in positionMode when OK is pressed.
        positionModeCombo.getItems().addAll("Long & Short", "Only Long", "Only Short");
        positionModeCombo.setValue("Long & Short");
        positionModeCombo.setStyle("-fx-background-color: white;");
        positionModeBox.getChildren().addAll(positionLabel, positionModeCombo);

        vbox.getChildren().addAll(robotBox, symbolBox, sep, tradingLabel,
                                  allowTradingCheck, allowDllCheck, enableAlertsCheck,
                                  positionModeBox);
        return vbox;
    }

    private BorderPane createInputsTab() {
        BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(10));
        borderPane.setStyle("-fx-background-color: " + BG_COLOR + ";");

        // Bound directly to parameterRows, so added or removed rows appear without a refresh;
        // edits reach the rows through the value cells' own controls, not through table edit
        // commits.
        inputsTable = new TableView<>(parameterRows);
        inputsTable.setEditable(true);
        inputsTable.setStyle(
            "-fx-background-color: " + TABLE_BG + "; " +
            "-fx-table-cell-border-color: #e0e0e0; " +
            "-fx-selection-bar: " + SELECTION_COLOR + "; " +
            "-fx-selection-bar-non-focused: " + SELECTION_COLOR + ";"
        );

        javafx.scene.control.TableColumn<ParameterRow, String> iconCol = new javafx.scene.control.TableColumn<>("");
        iconCol.setPrefWidth(35);
        iconCol.setSortable(false);
        // The cell value is only the symbol; the badge colour is read from the row item inside the
        // cell.
        iconCol.setCellValueFactory(p -> p.getValue().iconSymbolProperty());
        iconCol.setCellFactory(col -> new TableCell<ParameterRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling and may have no row or item during layout, so
                // the graphic is cleared rather than left showing another row's badge.
                if (empty || item == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    ParameterRow row = getTableRow().getItem();
                    javafx.scene.control.Label label = new javafx.scene.control.Label(item);
                    label.setStyle(
                        "-fx-background-color: " + row.getIconColor() + ";" +
                        "-fx-text-fill: white;" +
                        "-fx-font-weight: bold;" +
                        "-fx-padding: 2 6;" +
                        "-fx-background-radius: 10;"
                    );
                    setGraphic(label);
                    setText(null);
                    setAlignment(javafx.geometry.Pos.CENTER);
                }
            }
        });

        javafx.scene.control.TableColumn<ParameterRow, String> varCol = new javafx.scene.control.TableColumn<>("Variable");
        varCol.setPrefWidth(150);
        varCol.setCellValueFactory(p -> p.getValue().variableProperty());
        // The style is applied only to non-empty cells; empty cells just lose their text.
        varCol.setCellFactory(col -> new TableCell<ParameterRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-text-fill: " + TEXT_COLOR + "; -fx-padding: 5 10;");
                }
            }
        });

        javafx.scene.control.TableColumn<ParameterRow, Object> valCol = new javafx.scene.control.TableColumn<>("Value");
        valCol.setPrefWidth(250);
        // The value column is typed Object because each row can hold a different kind of value,
        // and MetaTraderValueCell picks an editor from the row's type.
        valCol.setCellValueFactory(p -> p.getValue().valueProperty());
        valCol.setCellFactory(col -> new MetaTraderValueCell());

        inputsTable.getColumns().addAll(iconCol, varCol, valCol);
        borderPane.setCenter(inputsTable);

        VBox rightButtons = new VBox(10);
        rightButtons.setPadding(new Insets(0, 0, 0, 10));
        rightButtons.setAlignment(Pos.TOP_CENTER);

        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(70);
        loadBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");

        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(70);
        saveBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");

        rightButtons.getChildren().addAll(loadBtn, saveBtn);
        borderPane.setRight(rightButtons);

        return borderPane;
    }

    /**
     * Renders every value as a live editor chosen by the row type: a checkbox for bool, a swatch
     * with name and dropdown for color, and a text field for all other types; edits are written
     * straight into the row's value property.
     */
    private class MetaTraderValueCell extends TableCell<ParameterRow, Object> {
        private TextField textField;
        private CheckBox checkBox;
        private HBox colorPickerBox;
        private Rectangle colorPreview;
        private Label colorLabel;
        private Button dropdownBtn;
        /**
         * Set around programmatic updates and commits so that listeners fired by the cell's own
         * changes do not write back again.
         */
        private boolean updating = false; // Previene loop di aggiornamenti

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are recycled, so one with no row or item is cleared rather than keeping a
            // stale editor.
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null);
                setText(null);
            } else {
                ParameterRow row = getTableRow().getItem();
                setStyle("-fx-padding: 3 8;");
                String type = row.getType().toLowerCase();

                if (type.equals("bool")) {
                    // The checkbox is created once per cell and reused; its listener looks up the
                    // row at event time, because the cell may by then be showing a different row.
                    if (checkBox == null) {
                        checkBox = new CheckBox();
                        // Usa updating flag per evitare loop
                        checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                            if (!updating && getTableRow() != null && getTableRow().getItem() != null) {
                                updating = true;
                                ParameterRow r = getTableRow().getItem();
                                r.setValue(newVal);
                                updating = false;
                            }
                        });
                    }
                    // The value goes through text so Boolean true and the strings "true" or "TRUE"
                    // all select the box, and anything else clears it.
                    checkBox.setSelected(Boolean.parseBoolean(String.valueOf(item)));
                    setGraphic(checkBox);
                    setText(null);

                } else if (type.equals("color")) {
                    // The colour controls are rebuilt on each update, and the fields always point
                    // to the newest ones, which updateColorDisplay and the popup anchor depend on.
                    colorPickerBox = new HBox(5);
                    colorPickerBox.setAlignment(Pos.CENTER_LEFT);

                    colorPreview = new Rectangle(20, 14);
                    colorPreview.setStroke(Color.GRAY);
                    // Text that Color.web cannot parse falls back to a white swatch.
                    try {
                        colorPreview.setFill(Color.web(String.valueOf(item)));
                    } catch (Exception e) {
                        colorPreview.setFill(Color.WHITE);
                    }

                    String colorName = getColorName(String.valueOf(item));
                    colorLabel = new Label(colorName);
                    colorLabel.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
                    colorLabel.setPrefWidth(120);

                    dropdownBtn = new Button("▼");
                    dropdownBtn.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");
                    // The row is captured when the cell is rendered, so the chosen colour is
                    // written to that row.
                    dropdownBtn.setOnAction(e -> showColorGridPopup(row));

                    colorPickerBox.getChildren().addAll(colorPreview, colorLabel, dropdownBtn);
                    setGraphic(colorPickerBox);
                    setText(null);

                } else {
                    // Created once per cell; the value is committed on Enter or when focus leaves,
                    // not on every keystroke.
                    if (textField == null) {
                        textField = new TextField();
                        textField.setStyle("-fx-background-color: white; -fx-text-fill: " + TEXT_COLOR + "; -fx-border-color: #ccc;");
                        // Salva solo su action/focus loss, non su ogni typing
                        textField.setOnAction(e -> commitTextValue());
                        textField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                            if (!newVal && !updating) {
                                commitTextValue();
                            }
                        });
                    }
                    // NON aggiornare il textField mentre lo sta editando
                    if (!textField.isFocused()) {
                        updating = true;
                        textField.setText(String.valueOf(item));
                        updating = false;
                    }
                    setGraphic(textField);
                    setText(null);
                }
            }
        }

        /**
         * Parses the typed text by row type and stores it; a failed int or double parse leaves the
         * row's previous value in place, a valid one replaces it (typing 007 into an int stores
         * 7), and other types store the text as typed.
         */
        private void commitTextValue() {
            if (textField != null && !updating) {
                if (getTableRow() != null && getTableRow().getItem() != null) {
                    updating = true;
                    try {
                        ParameterRow row = getTableRow().getItem();
                        String type = row.getType().toLowerCase();
                        String newValue = textField.getText();

                        if (type.equals("int")) {
                            try {
                                row.setValue(Integer.parseInt(newValue));
                            } catch (Exception e) {}
                        } else if (type.equals("double")) {
                            try {
                                row.setValue(Double.parseDouble(newValue));
                            } catch (Exception e) {}
                        } else {
                            row.setValue(newValue);
                        }
                    } catch (Exception e) {}
                    updating = false;
                }
            }
        }

        /**
         * Builds a new popup on each click; auto-hide closes it when the user clicks elsewhere,
         * and each choice writes the row value, refreshes this cell's preview and hides the popup.
         */
        private void showColorGridPopup(ParameterRow row) {
            javafx.stage.Popup popup = new javafx.stage.Popup();
            popup.setAutoHide(true);

            VBox content = new VBox(5);
            content.setStyle(
                "-fx-background-color: white; " +
                "-fx-border-color: #999; " +
                "-fx-border-width: 1; " +
                "-fx-padding: 8;"
            );

            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(240);
            noneBtn.setStyle(
                "-fx-background-color: #f0f0f0; " +
                "-fx-text-fill: black; " +
                "-fx-font-size: 11px;"
            );
            noneBtn.setOnAction(e -> {
                // None is stored as the literal text "None", which updateColorDisplay and
                // getColorName recognise in any case.
                row.setValue("None");
                updateColorDisplay("None");
                popup.hide();
            });

            GridPane gridPane = new GridPane();
            gridPane.setHgap(2);
            gridPane.setVgap(2);

            // Places MT_COLOR_GRID[r][c] at column c and row r, giving 56 swatches for the seven
            // rows of eight.
            for (int r = 0; r < MT_COLOR_GRID.length; r++) {
                for (int c = 0; c < MT_COLOR_GRID[r].length; c++) {
                    String color = MT_COLOR_GRID[r][c];
                    Rectangle rect = new Rectangle(22, 16);
                    try {
                        rect.setFill(Color.web(color));
                    } catch (Exception e) {
                        rect.setFill(Color.WHITE);
                    }
                    rect.setStroke(Color.LIGHTGRAY);
                    rect.setStrokeWidth(0.5);
                    rect.setArcWidth(2);
                    rect.setArcHeight(2);

                    // Hovering thickens the swatch border, and leaving restores the original
                    // stroke.
                    rect.setOnMouseEntered(e -> {
                        rect.setStroke(Color.BLACK);
                        rect.setStrokeWidth(1.5);
                    });

                    rect.setOnMouseExited(e -> {
                        rect.setStroke(Color.LIGHTGRAY);
                        rect.setStrokeWidth(0.5);
                    });

                    rect.setOnMouseClicked(e -> {
                        row.setValue(color);
                        updateColorDisplay(color);
                        popup.hide();
                    });

                    gridPane.add(rect, c, r);
                }
            }

            content.getChildren().addAll(noneBtn, gridPane);
            popup.getContent().add(content);

            // Anchors the popup at the dropdown button's left edge just below it in screen
            // coordinates, e.g. a button at (400, 300) with height 20 opens the popup at (400,
            // 320).
            popup.show(dropdownBtn,
                dropdownBtn.localToScreen(0, 0).getX(),
                dropdownBtn.localToScreen(0, 0).getY() + dropdownBtn.getHeight()
            );
        }

        /**
         * None gives a transparent swatch, unparseable text gives white, and the label text comes
         * from getColorName; the null checks cover a cell that has not rendered the colour branch.
         */
        private void updateColorDisplay(String color) {
            if (colorPreview != null) {
                try {
                    if ("None".equalsIgnoreCase(color)) {
                        colorPreview.setFill(Color.TRANSPARENT);
                    } else {
                        colorPreview.setFill(Color.web(color));
                    }
                } catch (Exception e) {
                    colorPreview.setFill(Color.WHITE);
                }
            }
            if (colorLabel != null) {
                colorLabel.setText(getColorName(color));
            }
        }
    }

    /**
     * Null or None gives "None"; otherwise the lookup is case-insensitive (#ff0000 gives Red), and
     * unknown colours come back unchanged in their original case.
     */
    private String getColorName(String colorHex) {
        if (colorHex == null || "None".equalsIgnoreCase(colorHex)) {
            return "None";
        }
        String normalized = colorHex.toUpperCase();
        if (COLOR_NAMES.containsKey(normalized)) {
            return COLOR_NAMES.get(normalized);
        }
        return colorHex;
    }

    private HBox createButtonBar() {
        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new Insets(15));
        // Buttons appear right-aligned in the order OK, Cancel, Reset.
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setStyle("-fx-background-color: " + BG_COLOR + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");

        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(80);
        okBtn.setStyle("-fx-background-color: " + BS_BLUE + "; -fx-text-fill: white; -fx-font-weight: bold;");
        // Copies the flags, then stores every row's value under its variable name, so a later row
        // with a duplicate name overwrites an earlier one.
        okBtn.setOnAction(e -> {
            settings.confirmed = true;
            settings.allowLiveTrading = allowTradingCheck.isSelected();
            settings.allowDllImports = allowDllCheck.isSelected();
            settings.enableAlerts = enableAlertsCheck.isSelected();
            settings.positionMode = positionModeCombo.getValue();
            for (ParameterRow row : parameterRows) {
                Object val = row.getValue();
                String type = row.getType().toLowerCase();
                if (val != null) {
                    // Numeric values are re-parsed from their text: int accepts 14, or falls back
                    // to truncating a decimal such as 14.7 to 14; anything still unparseable is
                    // stored as-is.
                    if (type.equals("int") || type.equals("double")) {
                        String s = String.valueOf(val).trim();
                        if (type.equals("int")) {
                            try { val = Integer.parseInt(s); } catch (Exception ex) {
                                try { val = (int) Double.parseDouble(s); } catch (Exception ex2) {}
                            }
                        } else if (type.equals("double")) {
                            try { val = Double.parseDouble(s); } catch (Exception ex) {}
                        }
                    } else if (type.equals("bool")) {
                        // Only string values are converted, with anything other than "true" in any
                        // case becoming false; null values are stored as null.
                        if (val instanceof String) {
                            val = Boolean.parseBoolean(((String) val).trim());
                        }
                    }
                }
                settings.inputParameters.put(row.getVariable(), val);
            }
            close();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(80);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");
        // The result keeps its construction defaults with an empty inputParameters map, whatever
        // the controls currently show.
        cancelBtn.setOnAction(e -> {
            settings.confirmed = false;
            close();
        });

        Button resetBtn = new Button("Reset");
        resetBtn.setPrefWidth(80);
        resetBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");
        // Re-parses each row's original declaration text, so values restored from saved settings
        // go back to the file defaults; the Common tab is left untouched, and the refresh forces
        // the cells to redraw.
        resetBtn.setOnAction(e -> {
            for (ParameterRow row : parameterRows) {
                Object defaultVal = parseValue(row.getType(), row.getDefaultValue());
                row.setValue(defaultVal);
            }
            inputsTable.refresh();
        });

        buttonBar.getChildren().addAll(okBtn, cancelBtn, resetBtn);
        return buttonBar;
    }

    /**
     * Blocks in showAndWait until OK, Cancel or the window's close button ends it, and then
     * returns the same settings object whatever way it was closed.
     */
    public RobotSettings showAndGetSettings() {
        showAndWait();
        return settings;
    }

    /**
     * Opens a fresh dialog that shows the file's default input values and the default flags.
     */
    public static RobotSettings show(File robotFile, String symbolName) {
        return new RobotSettingsDialog(robotFile, symbolName).showAndGetSettings();
    }

    /**
     * Mostra il dialog ripristinando i settings salvati precedentemente.
     */
    public static RobotSettings show(File robotFile, String symbolName, RobotSettings savedSettings) {
        // Saved values are applied after construction but before showing; rows whose variable has
        // no saved entry, or a null one, keep their parsed defaults, and saved keys without a
        // matching row are ignored.
        RobotSettingsDialog dialog = new RobotSettingsDialog(robotFile, symbolName);

        // Se ci sono settings salvati, ripristinali nella UI PRIMA di mostrare il dialog
        if (savedSettings != null) {
            // Ripristina i checkbox dai settings salvati
            dialog.allowTradingCheck.setSelected(savedSettings.allowLiveTrading);
            dialog.allowDllCheck.setSelected(savedSettings.allowDllImports);
            dialog.enableAlertsCheck.setSelected(savedSettings.enableAlerts);
            dialog.positionModeCombo.setValue(savedSettings.positionMode);

            // Ripristina i valori degli input parameters
            if (savedSettings.inputParameters != null) {
                for (ParameterRow row : dialog.parameterRows) {
                    Object savedValue = savedSettings.inputParameters.get(row.getVariable());
                    if (savedValue != null) {
                        row.setValue(savedValue);
                    }
                }
                // Forces the cells to redraw with the restored values before the window first
                // appears.
                dialog.inputsTable.refresh();
            }
        }

        return dialog.showAndGetSettings();
    }
}
