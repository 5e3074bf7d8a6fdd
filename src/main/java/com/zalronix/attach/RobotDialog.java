/*
 * Shows a modal dialog that reads the input declarations from a robot script file and lets the
 * user set their values, plus a few trading flags, before the robot runs. The constructor reads
 * the file into InputParameter rows through parseInputs, then builds the header, the Common tab,
 * the Inputs table and the footer. showWithSettings may overwrite control states between
 * construction and showing. The OK handler copies the control states and typed parameter values
 * into the shared RobotSettings object, which showAndGetSettings returns after the blocking
 * showAndWait.
 */
package com.zalronix.attach;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class RobotDialog extends Stage {
    // ── BS Exclusive light palette ────────────────────────────
    private static final String C_BG          = "#eef1f5";
    private static final String C_BLUE        = "#1a5fb4";
    private static final String C_TEXT        = "#16202c";
    private static final String C_WHITE       = "#ffffff";
    private static final String C_ROW_SEL     = "#dce9fb";

    /**
     * Swatch grid for the color picker: showPalette places PALETTE[row][col] at grid column col
     * and row row, so the 7 rows of 8 entries become a 7 by 8 grid of clickable cells.
     */
    private static final String[][] PALETTE = {
        {"#000000","#696969","#808080","#000080","#0000FF","#008080","#008000","#808000"},
        {"#800000","#800080","#C0C0C0","#00FFFF","#00FF00","#FFFF00","#FF00FF","#FF0000"},
        {"#FFFFFF","#ADD8E6","#90EE90","#FFFFE0","#FFB6C1","#FFA07A","#E0FFFF","#FAFAD2"},
        {"#D3D3D3","#87CEEB","#98FB98","#F0E68C","#DDA0DD","#F08080","#B0E0E6","#AFEEEE"},
        {"#E6E6FA","#FFF0F5","#FFF5EE","#FFD700","#FFA500","#FF6347","#FF4500","#DC143C"},
        {"#8B0000","#B22222","#A52A2A","#D2691E","#CD853F","#228B22","#2E8B57","#3CB371"},
        {"#00FA9A","#4169E1","#6495ED","#1E90FF","#00BFFF","#87CEFA","#6A5ACD","#483D8B"}
    };

    /**
     * Display names for a few hex codes, keyed in uppercase. colorName uppercases its argument
     * before the lookup, so keys must stay uppercase or they will never match.
     */
    private static final Map<String, String> colorNames = new LinkedHashMap<>();
    static {
        colorNames.put("#000000","Black"); colorNames.put("#FFFFFF","White");
        colorNames.put("#FF0000","Red");   colorNames.put("#00FF00","Lime");
        colorNames.put("#0000FF","Blue");  colorNames.put("#FFFF00","Yellow");
        colorNames.put("#00FFFF","Aqua");  colorNames.put("#FF00FF","Magenta");
        colorNames.put("#C0C0C0","Silver");colorNames.put("#808080","Gray");
        colorNames.put("#FFA500","Orange");colorNames.put("#FFD700","Gold");
    }

    /**
     * Result returned to the caller. It is created in the constructor with robotName and
     * symbolName set up front, and everything else is filled in only by the OK handler.
     */
    private RobotSettings settings;
    private File robotFile;
    private String symbolName;
    /**
     * Backing list of the Inputs table, in the order the declarations appear in the file. The
     * table, Reset, OK and showWithSettings all work on this same list.
     */
    private ObservableList<InputParameter> inputs;
    private TableView<InputParameter> inputTable;

    // Common tab controls
    private CheckBox liveTradingCheck;
    private CheckBox dllImportsCheck;
    private CheckBox alertsCheck;
    private ComboBox<String> positionModeCombo;

    // ─────────────────────────────────────────────────────────
    public static class RobotSettings {
        /**
         * The defaults here match the initial states of the Common tab controls. Closing the
         * window any way other than OK leaves confirmed false, so callers should check it before
         * using the rest.
         */
        public String robotName;
        public String symbolName;
        public boolean liveTrading = true;
        public boolean allowDllImports = false;
        public boolean allowAlerts = true;
        public String positionMode = "Long & Short";
        /**
         * Maps each input's variable name to its typed value in file order. A repeated variable
         * name keeps its first position but takes the later value.
         */
        public Map<String, Object> values = new LinkedHashMap<>();
        public boolean confirmed = false;
    }

    /**
     * One parsed input declaration. Type and the unquoted default text are fixed, while the value
     * property is what the table cell edits and what OK reads.
     */
    public static class InputParameter {
        private javafx.beans.property.SimpleObjectProperty<String>  iconColorProperty;
        private javafx.beans.property.SimpleStringProperty          iconSymbolProperty;
        private javafx.beans.property.SimpleStringProperty          variableProperty;
        private javafx.beans.property.SimpleObjectProperty<Object>  valueProperty;
        private String type;
        private String defaultValue;

        /**
         * value is the already-parsed object, while defaultValue keeps the original text so that
         * Reset can run parseValue on it again.
         */
        public InputParameter(String type, String variable, Object value, String defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.iconColorProperty  = new javafx.beans.property.SimpleObjectProperty<>(iconColorFor(type));
            this.iconSymbolProperty = new javafx.beans.property.SimpleStringProperty(iconSymbolFor(type));
            this.variableProperty   = new javafx.beans.property.SimpleStringProperty(variable);
            this.valueProperty      = new javafx.beans.property.SimpleObjectProperty<>(value);
        }

        /**
         * Type names are matched case-insensitively because the parsing regex accepts any case;
         * unknown types fall through to the grey default.
         */
        private static String iconColorFor(String type) {
            switch (type.toLowerCase()) {
                case "int":    return "#2563EB";   // blue
                case "double": return "#7C3AED";   // violet
                case "string": return "#D97706";   // amber
                case "bool":   return "#059669";   // green
                case "color":  return "#DC2626";   // red
                default:       return "#607D8B";   // grey
            }
        }

        /**
         * Badge text shown by TypeBadgeCell, matched the same case-insensitive way as
         * iconColorFor.
         */
        private static String iconSymbolFor(String type) {
            switch (type.toLowerCase()) {
                case "int":    return "INT";
                case "double": return "DBL";
                case "string": return "TXT";
                case "bool":   return "BOOL";
                case "color":  return "CLR";
                default:       return "VAR";
            }
        }

        // Getters & Setters
        public String getIconColor()      { return iconColorProperty.get(); }
        public String getIconSymbol()     { return iconSymbolProperty.get(); }
        public String getVariable()       { return variableProperty.get(); }
        public Object getValue()          { return valueProperty.get(); }
        public void   setValue(Object v)  { this.valueProperty.set(v); }
        public String getType()           { return type; }
        public String getDefaultValue()   { return defaultValue; }

        // Property accessors for TableView
        public javafx.beans.property.SimpleObjectProperty<String>  iconColorProperty()  { return iconColorProperty; }
        public javafx.beans.property.SimpleStringProperty          iconSymbolProperty() { return iconSymbolProperty; }
        public javafx.beans.property.SimpleStringProperty          variableProperty()   { return variableProperty; }
        public javafx.beans.property.SimpleObjectProperty<Object>  valueProperty()      { return valueProperty; }
    }

    // ─────────────────────────────────────────────────────────
    public RobotDialog(File robotFile, String symbolName) {
        this.robotFile = robotFile;
        this.symbolName = symbolName;
        this.inputs = FXCollections.observableArrayList();
        this.settings = new RobotSettings();
        // Removes every occurrence of either extension, not only a trailing one; for example,
        // trend.bsl gives trend.
        this.settings.robotName = robotFile.getName()
                .replace(".bsl", "")
                .replace(".bse", "");
        this.settings.symbolName = symbolName;

        // Modality and owner are set before the stage is first shown, as JavaFX requires.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Robot - " + settings.robotName);
        setResizable(true);
        setMinWidth(760);
        setMinHeight(480);

        // Cari stage yang sedang focused / visible sebagai owner
        try {
            // The focused stage is preferred as owner so the dialog sits over the window in use.
            // Failing that, the first showing stage is used, and if there is none the dialog has
            // no owner.
            Window ownerWindow = null;
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isFocused()) {
                    ownerWindow = (Stage) w;
                    break;
                }
            }
            if (ownerWindow == null) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Stage && w.isShowing()) {
                        ownerWindow = (Stage) w;
                        break;
                    }
                }
            }
            if (ownerWindow != null) {
                initOwner(ownerWindow);
            }
        } catch (Exception ignored) {}

        try {
            // A missing icon resource or any load error is ignored, and the default window icon
            // stays.
            getIcons().add(new javafx.scene.image.Image(
                getClass().getResourceAsStream("/icons/robot.png")));
        } catch (Exception ignored) {}

        // Inputs are parsed before the scene is built, so the table starts with its rows and
        // showWithSettings, which runs after this constructor, finds them.
        parseInputs();
        buildScene();
        centerOnScreen();

        // Setelah scene siap, koreksi posisi jika berada di luar layar
        setOnShown(e -> {
            // Clamps the shown window into the primary screen's visual bounds. For example, with
            // maxX 1920, width 820 and x 1500, the right edge at 2320 overflows, so x becomes
            // 1100.
            javafx.geometry.Rectangle2D vb = javafx.stage.Screen.getPrimary().getVisualBounds();
            if (getX() < vb.getMinX()) setX(vb.getMinX());
            if (getX() + getWidth() > vb.getMaxX()) setX(vb.getMaxX() - getWidth());
            if (getY() < vb.getMinY()) setY(vb.getMinY());
            if (getY() + getHeight() > vb.getMaxY()) setY(vb.getMaxY() - getHeight());
        });
    }
    // ─────────────────────────────────────────────────────────
    private void parseInputs() {
        try {
            // Any read or parse error is only logged to stderr, leaving the dialog with whatever
            // rows were added before the failure, possibly none.
            String content = new String(java.nio.file.Files.readAllBytes(robotFile.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);

            // Matches declarations such as input int Period = 14; group 1 is the type, group 2 the
            // name, and group 3 everything up to the next semicolon, so a default containing a
            // semicolon is cut short there.
            Pattern p = Pattern.compile("input\\s+(int|double|string|bool|color)\\s+(\\w+)\\s*=\\s*([^;]+);",
                    Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(content);

            while (m.find()) {
                String type = m.group(1);
                String variable = m.group(2);
                String defaultStr = m.group(3).trim();

                // Only a value wrapped in double quotes at both ends is unquoted, so a quoted
                // "abc" is stored as abc.
                if (defaultStr.startsWith("\"") && defaultStr.endsWith("\""))
                    defaultStr = defaultStr.substring(1, defaultStr.length() - 1);

                Object defaultValue = parseValue(type, defaultStr);
                inputs.add(new InputParameter(type, variable, defaultValue, defaultStr));
            }
            System.out.println("Parsed " + inputs.size() + " input parameters from " + robotFile.getName());
        } catch (Exception e) {
            System.err.println("Error parsing robot file: " + e.getMessage());
        }
    }

    /**
     * Converts default text by declared type, and a parse failure falls back to the raw string, so
     * input int N = 1.5 yields the String 1.5. A bool is true only for true in any case; anything
     * else gives false. Color and unknown types stay strings.
     */
    private Object parseValue(String type, String valueStr) {
        try {
            switch (type.toLowerCase()) {
                case "int":    return Integer.parseInt(valueStr);
                case "double": return Double.parseDouble(valueStr);
                case "bool":   return valueStr.equalsIgnoreCase("true");
                case "color":  return valueStr;
                default:       return valueStr;
            }
        } catch (Exception e) { return valueStr; }
    }

    // ─────────────────────────────────────────────────────────
    private void buildScene() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + C_BG + ";");

        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so both tabs stay present for the dialog's lifetime.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + C_BG + ";");

        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", buildInputsTab());
        tabPane.getTabs().addAll(commonTab, inputsTab);

        VBox header = buildHeader();

        root.setTop(header);
        root.setCenter(tabPane);
        root.setBottom(buildFooter());

        Scene scene = new Scene(root, 820, 520);
        // If the stylesheet resource is missing, getResource returns null and the resulting
        // exception is swallowed, leaving only the inline styles.
        try {
            scene.getStylesheets().add(
                getClass().getResource("/com/zalronix/view/bs-exclusive.css").toExternalForm());
        } catch (Exception ignored) {}
        setScene(scene);
    }

    private VBox buildHeader() {
        VBox hdr = new VBox(1);
        hdr.setStyle(
            "-fx-background-color: linear-gradient(to bottom,#0e2a47,#1a5fb4); " +
            "-fx-padding: 12 18 12 18; " +
            "-fx-border-color: transparent transparent #39c0ff transparent; " +
            "-fx-border-width: 0 0 2 0;");
        Label sub = new Label("ROBOT");
        sub.setStyle("-fx-text-fill:#9fc6ef; -fx-font-size:9px; -fx-font-weight:bold;");
        Label title = new Label(settings.robotName + "   \u00b7   " + symbolName);
        title.setStyle("-fx-text-fill:white; -fx-font-size:16px; -fx-font-weight:bold;");
        hdr.getChildren().addAll(sub, title);
        return hdr;
    }

    // ── COMMON TAB ────────────────────────────────────────────
    private VBox createCommonTab() {
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: " + C_BG + ";");

        HBox rbRow = new HBox(10); rbRow.setAlignment(Pos.CENTER_LEFT);
        Label rbLbl = new Label("Robot:"); rbLbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #16202c;"); rbLbl.setPrefWidth(120);
        // The robot and symbol fields are read-only and only display the values fixed in the
        // constructor.
        TextField rbTf = new TextField(settings.robotName); rbTf.setEditable(false); rbTf.setPrefWidth(320);
        rbTf.setStyle("-fx-background-color: #eef2f7; -fx-text-fill: #16202c; -fx-background-radius: 8; -fx-border-color: #d8dee7; -fx-border-radius: 8;");
        rbRow.getChildren().addAll(rbLbl, rbTf);

        HBox symRow = new HBox(10); symRow.setAlignment(Pos.CENTER_LEFT);
        Label symLbl = new Label("Symbol:"); symLbl.setStyle("-fx-font-weight: bold; -fx-text-fill: #16202c;"); symLbl.setPrefWidth(120);
        TextField symTf = new TextField(symbolName); symTf.setEditable(false); symTf.setPrefWidth(320);
        symTf.setStyle("-fx-background-color: #eef2f7; -fx-text-fill: #16202c; -fx-background-radius: 8; -fx-border-color: #d8dee7; -fx-border-radius: 8;");
        symRow.getChildren().addAll(symLbl, symTf);

        Separator sep1 = new Separator(); sep1.setPadding(new Insets(10, 0, 10, 0));

        Label tradingLbl = new Label("Trading Settings");
        tradingLbl.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #1a5fb4;");

        // Initial check states mirror the RobotSettings defaults, and showWithSettings may
        // overwrite them before the dialog is shown.
        liveTradingCheck = new CheckBox("Allow Live Trading");
        liveTradingCheck.setSelected(true);
        liveTradingCheck.setStyle("-fx-text-fill: #16202c;");

        dllImportsCheck = new CheckBox("Allow DLL Imports");
        dllImportsCheck.setSelected(false);
        dllImportsCheck.setStyle("-fx-text-fill: #16202c;");

        alertsCheck = new CheckBox("Allow Alerts");
        alertsCheck.setSelected(true);
        alertsCheck.setStyle("-fx-text-fill: #16202c;");

        HBox posModeRow = new HBox(10); posModeRow.setAlignment(Pos.CENTER_LEFT);
        Label posModeLbl = new Label("Position Mode:"); posModeLbl.setStyle("-fx-text-fill: #16202c;"); posModeLbl.setPrefWidth(120);
        // These three strings are the only values positionMode can take through this control, and
        // OK stores the selected string as is.
        positionModeCombo = new ComboBox<>();
        positionModeCombo.getItems().addAll("Long & Short", "Only Long", "Only Short");
        positionModeCombo.setValue("Long & Short");
        positionModeCombo.setStyle("-fx-background-color: white; -fx-background-radius: 8; -fx-border-color: #d8dee7; -fx-border-radius: 8;");
        posModeRow.getChildren().addAll(posModeLbl, positionModeCombo);

        content.getChildren().addAll(rbRow, symRow, sep1, tradingLbl,
                liveTradingCheck, dllImportsCheck, alertsCheck, posModeRow);
        return content;
    }

    // ── INPUTS TAB ────────────────────────────────────────────
    private BorderPane buildInputsTab() {
        BorderPane content = new BorderPane();
        content.setPadding(new Insets(12));
        content.setStyle("-fx-background-color: " + C_BG + ";");

        // The table shares the inputs list directly, so rows changed in it show without copying.
        inputTable = new TableView<>(inputs);
        inputTable.setEditable(true);
        inputTable.getStyleClass().add("bs-table");
        inputTable.setStyle(
            "-fx-background-color: #ffffff; " +
            "-fx-table-cell-border-color: #eef2f7; " +
            "-fx-selection-bar: " + C_ROW_SEL + "; " +
            "-fx-selection-bar-non-focused: " + C_ROW_SEL + ";");

        // Col 1 — icon badge
        TableColumn<InputParameter, String> typeCol = new TableColumn<>("TYPE");
        typeCol.setPrefWidth(60);
        typeCol.setSortable(false);
        // The TYPE column's value is the badge text; TypeBadgeCell reads the row's icon color
        // itself.
        typeCol.setCellValueFactory(data -> data.getValue().iconSymbolProperty());
        typeCol.setCellFactory(col -> new TypeBadgeCell(this));

        // Col 2 — variable name
        TableColumn<InputParameter, String> varCol = new TableColumn<>("Variable");
        varCol.setPrefWidth(180);
        varCol.setCellValueFactory(data -> data.getValue().variableProperty());
        varCol.setCellFactory(col -> new VariableCell(this));

        // Col 3 — value editor
        TableColumn<InputParameter, Object> valCol = new TableColumn<>("Value");
        valCol.setPrefWidth(260);
        // The Value column binds the raw value property. ValueEditCell picks an editor by row type
        // and writes edits straight into that property.
        valCol.setCellValueFactory(data -> data.getValue().valueProperty());
        valCol.setCellFactory(col -> new ValueEditCell());

        inputTable.getColumns().addAll(typeCol, varCol, valCol);
        content.setCenter(inputTable);

        VBox buttonBox = new VBox(10);
        buttonBox.setPadding(new Insets(0, 0, 0, 12));
        buttonBox.setAlignment(Pos.TOP_CENTER);

        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(74);
        loadBtn.getStyleClass().add("bs-btn-ghost");

        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(74);
        saveBtn.getStyleClass().add("bs-btn-ghost");

        buttonBox.getChildren().addAll(loadBtn, saveBtn);
        content.setRight(buttonBox);
        return content;
    }

    // ── HELPER ────────────────────────────────────────────────
    private String colorName(String hexColor) {
        // Both null and the string None, in any case, show as None. Other values are uppercased
        // only for the lookup, so #ff0000 shows Red while an unlisted #123abc is returned
        // unchanged.
        if (hexColor == null || "None".equalsIgnoreCase(hexColor)) return "None";
        String upper = hexColor.toUpperCase();
        if (colorNames.containsKey(upper)) return colorNames.get(upper);
        return hexColor;
    }

    // ── FOOTER / BUTTONS ──────────────────────────────────────
    private HBox buildFooter() {
        HBox buttonPanel = new HBox(10);
        buttonPanel.setPadding(new Insets(14, 18, 14, 18));
        buttonPanel.setAlignment(Pos.CENTER_RIGHT);
        buttonPanel.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef; -fx-border-width: 1 0 0 0;");

        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(90);
        okBtn.getStyleClass().add("bs-btn-primary");
        // OK is the only path that sets confirmed to true and fills values. Cancel or closing the
        // window leaves values empty.
        okBtn.setOnAction(e -> {
            settings.confirmed = true;
            settings.liveTrading   = liveTradingCheck.isSelected();
            settings.allowDllImports = dllImportsCheck.isSelected();
            settings.allowAlerts   = alertsCheck.isSelected();
            settings.positionMode  = positionModeCombo.getValue();

            // Persist parsed values with correct Java types, not raw strings
            for (InputParameter param : inputs) {
                Object val = param.getValue();
                String typeLower = param.getType().toLowerCase();
                Object cast = val;
                if (val != null && (typeLower.equals("int") || typeLower.equals("double"))) {
                    String sv = String.valueOf(val).trim();
                    if (typeLower.equals("int")) {
                        // An int falls back to truncating a decimal, so 3.9 becomes 3. Text that
                        // is not a number at all is stored unchanged, still as a String.
                        try { cast = Integer.parseInt(sv); } catch (Exception ex) {
                            try { cast = (int) Double.parseDouble(sv); } catch (Exception ex2) { cast = val; }
                        }
                    } else if (typeLower.equals("double")) {
                        // A double that parses is stored as a Double; for example, 2 becomes 2.0.
                        try { cast = Double.parseDouble(sv); } catch (Exception ex) { cast = val; }
                    }
                } else if (val != null && typeLower.equals("bool") && val instanceof String) {
                    cast = Boolean.parseBoolean(((String)val).trim());
                }
                // Keyed by variable name, so when two declarations share a name only the later
                // value remains.
                settings.values.put(param.getVariable(), cast);
            }
            close();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(90);
        cancelBtn.getStyleClass().add("bs-btn-ghost");
        cancelBtn.setOnAction(e -> {
            // showAndGetSettings still returns the settings object after Cancel, so callers must
            // test confirmed.
            settings.confirmed = false;
            close();
        });

        Button resetBtn = new Button("Reset");
        resetBtn.setPrefWidth(90);
        resetBtn.getStyleClass().add("bs-btn-ghost");
        resetBtn.setOnAction(e -> {
            for (InputParameter param : inputs) {
                // Reset parses each stored default text again rather than keeping a parsed copy,
                // and it does not touch the Common tab controls.
                Object reset = parseValue(param.getType(), param.getDefaultValue());
                param.setValue(reset);
            }
            // refresh runs updateItem again on the visible cells so the editors redraw with the
            // reset values.
            inputTable.refresh();
        });

        buttonPanel.getChildren().addAll(okBtn, cancelBtn, resetBtn);
        return buttonPanel;
    }

    // ── PUBLIC API ────────────────────────────────────────────
    public RobotSettings showAndGetSettings() {
        // showAndWait blocks until the dialog closes and must be called on the JavaFX application
        // thread, so the returned object already holds the OK or Cancel outcome.
        showAndWait();
        return settings;
    }

    public static RobotSettings show(File robotFile, String symbolName) {
        // Uses the file defaults for every input and the control defaults for the flags.
        RobotDialog dialog = new RobotDialog(robotFile, symbolName);
        return dialog.showAndGetSettings();
    }

    public static RobotSettings showWithSettings(File robotFile, String symbolName, RobotSettings existing) {
        RobotDialog dialog = new RobotDialog(robotFile, symbolName);
        // Restoring happens after construction, when the controls and rows exist, and before
        // showing. A null existing behaves like show.
        if (existing != null) {
            dialog.liveTradingCheck.setSelected(existing.liveTrading);
            dialog.dllImportsCheck.setSelected(existing.allowDllImports);
            dialog.alertsCheck.setSelected(existing.allowAlerts);
            dialog.positionModeCombo.setValue(existing.positionMode);
            if (existing.values != null) {
                for (InputParameter param : dialog.inputs) {
                    // Only variables still declared in the file are restored, and a null stored
                    // value keeps the file default. Stored entries for other names are not carried
                    // into the new result.
                    Object stored = existing.values.get(param.getVariable());
                    if (stored != null) param.setValue(stored);
                }
                dialog.inputTable.refresh();
            }
        }
        return dialog.showAndGetSettings();
    }

    // ── CUSTOM CELL — Value ───────────────────────────────────
    private class ValueEditCell extends TableCell<InputParameter, Object> {
        /**
         * Each editor control is created lazily per cell and reused as the cell is recycled across
         * rows, except the color controls, which are rebuilt on every update.
         */
        private TextField textEditor;
        private CheckBox checkBox;
        private HBox colorBox;
        private Rectangle colorSwatch;
        private Label colorLabel;
        private Button dropdownButton;
        /**
         * Set while the cell writes to a control or to the parameter, so that listeners triggered
         * by that write skip committing again.
         */
        private boolean updatingFlag = false;

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // The row item is needed as well as item because the editor choice depends on the
            // parameter type. Empty cells and cells without a row item are cleared.
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null); setText(null); return;
            }
            InputParameter param = getTableRow().getItem();
            setStyle("-fx-padding: 3 8;");
            String type = param.getType().toLowerCase();

            if (type.equals("bool")) {
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    // Toggling the box writes a Boolean straight into the row's parameter, so bool
                    // values edited here are Boolean, not strings.
                    checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        if (!updatingFlag && getTableRow() != null && getTableRow().getItem() != null) {
                            updatingFlag = true;
                            getTableRow().getItem().setValue(newVal);
                            updatingFlag = false;
                        }
                    });
                }
                // item may be a Boolean or a String; String.valueOf followed by parseBoolean
                // handles both, and anything but true shows unchecked.
                checkBox.setSelected(Boolean.parseBoolean(String.valueOf(item)));
                setGraphic(checkBox); setText(null);

            } else if (type.equals("color")) {
                colorBox = new HBox(5);
                colorBox.setAlignment(Pos.CENTER_LEFT);
                colorSwatch = new Rectangle(20, 14);
                colorSwatch.setStroke(Color.GRAY);
                // Text that Color.web cannot read draws a white swatch.
                try { colorSwatch.setFill(Color.web(String.valueOf(item))); }
                catch (Exception ignored) { colorSwatch.setFill(Color.WHITE); }
                String cName = colorName(String.valueOf(item));
                colorLabel = new Label(cName);
                colorLabel.setStyle("-fx-text-fill: #16202c;");
                colorLabel.setPrefWidth(120);
                dropdownButton = new Button("▼");
                dropdownButton.setStyle("-fx-background-color: #eef2f7; -fx-padding: 2 6; -fx-font-size: 8px; -fx-background-radius: 6;");
                // The handler captures this row's param, so a palette choice updates the parameter
                // the button was built for.
                dropdownButton.setOnAction(e -> showPalette(param));
                colorBox.getChildren().addAll(colorSwatch, colorLabel, dropdownButton);
                setGraphic(colorBox); setText(null);

            } else {
                // Used for int, double, string and any other type; the typed text is converted in
                // commitEdit.
                if (textEditor == null) {
                    textEditor = new TextField();
                    textEditor.setStyle("-fx-background-color: white; -fx-text-fill: #16202c; -fx-border-color: #d8dee7; -fx-background-radius: 7; -fx-border-radius: 7;");
                    // Edits commit on Enter and on focus loss, with no separate table edit mode.
                    textEditor.setOnAction(e -> commitEdit());
                    textEditor.focusedProperty().addListener((obs, oldVal, newVal) -> {
                        if (!newVal && !updatingFlag) commitEdit();
                    });
                }
                // While the field has focus, its text is left alone, so a refresh during typing
                // does not wipe unsaved input.
                if (!textEditor.isFocused()) {
                    updatingFlag = true;
                    // A null value shows as the text null.
                    textEditor.setText(String.valueOf(item));
                    updatingFlag = false;
                }
                setGraphic(textEditor); setText(null);
            }
        }

        private void commitEdit() {
            // Returns early when a write is already in progress or the cell has no row item.
            if (textEditor == null || updatingFlag) return;
            if (getTableRow() == null || getTableRow().getItem() == null) return;
            updatingFlag = true;
            try {
                InputParameter param = getTableRow().getItem();
                String type = param.getType().toLowerCase();
                String text = textEditor.getText();
                // Unparsable int or double text is ignored and the previous value is kept; for
                // example, typing 12a for an int leaves it unchanged. String and other types store
                // the text as typed.
                if (type.equals("int")) {
                    try { param.setValue(Integer.parseInt(text)); } catch (Exception ignored) {}
                } else if (type.equals("double")) {
                    try { param.setValue(Double.parseDouble(text)); } catch (Exception ignored) {}
                } else {
                    param.setValue(text);
                }
            } catch (Exception ignored) {}
            updatingFlag = false;
        }

        private void showPalette(InputParameter param) {
            Popup popup = new Popup();
            // Auto-hide closes the popup on a click outside it, leaving the value unchanged.
            popup.setAutoHide(true);
            VBox palette = new VBox(5);
            palette.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");

            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(240);
            noneBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneBtn.setOnAction(e -> {
                // None is stored as the literal string None, which colorName and setColorDisplay
                // recognise in any case.
                param.setValue("None");
                setColorDisplay("None");
                popup.hide();
            });

            GridPane grid = new GridPane();
            grid.setHgap(2); grid.setVgap(2);

            for (int row = 0; row < PALETTE.length; row++) {
                for (int col = 0; col < PALETTE[row].length; col++) {
                    String hex = PALETTE[row][col];
                    Rectangle rect = new Rectangle(22, 16);
                    try { rect.setFill(Color.web(hex)); } catch (Exception ignored) { rect.setFill(Color.WHITE); }
                    rect.setStroke(Color.LIGHTGRAY); rect.setStrokeWidth(0.5);
                    rect.setArcWidth(2); rect.setArcHeight(2);
                    rect.setOnMouseEntered(e -> { rect.setStroke(Color.BLACK); rect.setStrokeWidth(1.5); });
                    rect.setOnMouseExited(e  -> { rect.setStroke(Color.LIGHTGRAY); rect.setStrokeWidth(0.5); });
                    // Clicking stores the palette hex string as the value and updates the visible
                    // swatch at once, without waiting for a table refresh.
                    rect.setOnMouseClicked(e -> {
                        param.setValue(hex);
                        setColorDisplay(hex);
                        popup.hide();
                    });
                    grid.add(rect, col, row);
                }
            }
            palette.getChildren().addAll(noneBtn, grid);
            popup.getContent().add(palette);
            // localToScreen(0, 0) is the button's top-left corner on screen, and adding the
            // button's height opens the palette just below it.
            popup.show(dropdownButton,
                dropdownButton.localToScreen(0, 0).getX(),
                dropdownButton.localToScreen(0, 0).getY() + dropdownButton.getHeight());
        }

        /**
         * None clears the swatch to transparent and unreadable text falls back to white. The label
         * goes through colorName, as in updateItem.
         */
        private void setColorDisplay(String hexOrNone) {
            if (colorSwatch != null) {
                try {
                    if ("None".equalsIgnoreCase(hexOrNone))
                        colorSwatch.setFill(Color.TRANSPARENT);
                    else
                        colorSwatch.setFill(Color.web(hexOrNone));
                } catch (Exception ignored) { colorSwatch.setFill(Color.WHITE); }
            }
            if (colorLabel != null) colorLabel.setText(colorName(hexOrNone));
        }
    }
}
