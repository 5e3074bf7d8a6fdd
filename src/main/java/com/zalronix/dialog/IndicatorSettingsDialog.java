/*
 * A modal JavaFX window that lets the user edit an indicator's input parameters and its per-buffer
 * drawing settings (color, width, line style), then hands them back as an IndicatorSettings
 * object. It can be built from an indicator source file, whose input/extern declarations and
 * buffer directives are read with regular expressions, or from a caller's parameter map plus a
 * built-in table of buffer defaults keyed by indicator name. Either way parameterRows and the
 * buffer arrays are filled before buildUI turns them into four tabs. The Inputs table edits rows
 * in place, and the Colors tab keeps one button and two combo boxes per buffer. Presets round-trip
 * the same values through a properties file, and OK copies rows and widget state into settings,
 * which showAndGetSettings returns after the window closes.
 */
package com.zalronix.dialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class IndicatorSettingsDialog extends Stage {

    /**
     * Inline CSS color strings concatenated into setStyle calls: BS_BLUE fills the OK button,
     * BG_COLOR the pane backgrounds, and TABLE_BG and SELECTION_COLOR the inputs table and the
     * buffer grid.
     */
    private static final String BS_BLUE = "#1a5fb4";
    private static final String BS_BLUE_DARK = "#0d47a1";
    private static final String BG_COLOR = "#f5f5f5";
    private static final String TABLE_BG = "#ffffff";
    private static final String TEXT_COLOR = "#000000";
    private static final String SELECTION_COLOR = "#cce5ff";

    /**
     * Seven rows of eight color strings; both palette popups walk this array row by row and place
     * entry [row][col] at grid column col, row row, so its shape is the on-screen layout. Every
     * entry must be a string Color.web accepts, and it only gets a readable name if its uppercase
     * form is a key in COLOR_NAMES.
     */
    private static final String[][] MT_COLOR_GRID = {
            {"#000000","#696969","#808080","#000080","#0000FF","#008080","#008000","#808000"},
            {"#800000","#800080","#C0C0C0","#00FFFF","#00FF00","#FFFF00","#FF00FF","#FF0000"},
            {"#FFFFFF","#ADD8E6","#90EE90","#FFFFE0","#FFB6C1","#FFA07A","#E0FFFF","#FAFAD2"},
            {"#D3D3D3","#87CEEB","#98FB98","#F0E68C","#DDA0DD","#F08080","#B0E0E6","#AFEEEE"},
            {"#E6E6FA","#FFF0F5","#FFF5EE","#FFD700","#FFA500","#FF6347","#FF4500","#DC143C"},
            {"#8B0000","#B22222","#A52A2A","#D2691E","#CD853F","#228B22","#2E8B57","#3CB371"},
            {"#00FA9A","#4169E1","#6495ED","#1E90FF","#00BFFF","#87CEFA","#6A5ACD","#483D8B"}
    };

    // Namen fuer bekannte Farben
    private static final Map<String, String> COLOR_NAMES = new LinkedHashMap<>();
    static {
        // Keys are uppercase "#RRGGBB" strings because every lookup uppercases its argument first;
        // a color with no entry is shown by its hex text instead of a name.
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
        COLOR_NAMES.put("#800000", "Maroon");
        COLOR_NAMES.put("#808000", "Olive");
        COLOR_NAMES.put("#008000", "Green");
        COLOR_NAMES.put("#800080", "Purple");
        COLOR_NAMES.put("#008080", "Teal");
        COLOR_NAMES.put("#000080", "Navy");
        COLOR_NAMES.put("#FFA500", "Orange");
        COLOR_NAMES.put("#FFC0CB", "Pink");
        COLOR_NAMES.put("#FFD700", "Gold");
        COLOR_NAMES.put("#E0FFFF", "LightCyan");
        COLOR_NAMES.put("#F5F0FF", "Lavender");
        COLOR_NAMES.put("#FAE6E6", "MistyRose");
    }

    /**
     * Result object created in each constructor and returned by showAndGetSettings whatever way
     * the window closes; only the OK handler sets confirmed to true and fills the parameter and
     * buffer fields.
     */
    private IndicatorSettings settings;
    /**
     * Null for the built-in-indicator path, which is why savePreset checks it before building the
     * file comment.
     */
    private File indicatorFile;
    private String symbolName;
    /**
     * Backing list of the inputs table; the TableView wraps this very list, so values edited in
     * cells are the ones read by OK, Save and Reset, in the order the rows were added.
     */
    private ObservableList<ParameterRow> parameterRows = FXCollections.observableArrayList();
    private TableView<ParameterRow> inputsTable;

    /**
     * bufferCount stays 0 and the arrays stay null unless the source file or the built-in table
     * declares buffers; a count of 0 makes the Colors tab show help text instead of a grid. The
     * prefill path may assign arrays shorter than bufferCount, which createColorsTab tolerates.
     */
    private int bufferCount = 0;
    private int[] bufferColors;
    private int[] bufferWidths;
    private int[] bufferStyles;
    private String[] bufferLabels;

    /**
     * Parallel lists where index i belongs to buffer i, filled by createColorsTab. Each button's
     * user data holds its current hex string, and OK and savePreset read colors from there rather
     * than from bufferColors.
     */
    private List<Button> colorButtons = new ArrayList<>();
    private List<ComboBox<String>> widthCombos = new ArrayList<>();
    private List<ComboBox<String>> styleCombos = new ArrayList<>();

    /**
     * Static, so it is shared by every dialog in the running program: the next Load or Save
     * chooser opens where the last preset was picked, as long as that folder still exists.
     */
    private static File lastUsedDirectory = null;

    /**
     * One input parameter row. The type string fixes the badge and the kind of editor, and
     * defaultValue keeps the raw default text that Reset parses again.
     */
    public static class ParameterRow {
        private SimpleObjectProperty<String> iconColor;
        private SimpleStringProperty iconSymbol;
        private SimpleStringProperty variable;
        private SimpleObjectProperty<Object> value;
        private String type;
        private String defaultValue;

        /**
         * Badge color and symbol are computed once from the type; type and defaultValue are plain
         * fields, so only the value can change after construction.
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
         * Type is lowercased so "INT" and "int" match; the file regex is case-insensitive, so
         * types can arrive in any case. Unknown types, possible from built-in maps, get the
         * default color, and a null type throws NullPointerException.
         */
        private static String getColorForType(String type) {
            switch (type.toLowerCase()) {
                case "int": return "#E91E63";
                case "double": return "#9C27B0";
                case "string": return "#FF9800";
                case "bool": return "#4CAF50";
                case "color": return "#F44336";
                case "datetime": return "#2196F3";
                default: return "#607D8B";
            }
        }

        /**
         * Text drawn inside the colored badge of the icon column; unknown types show "?".
         */
        private static String getSymbolForType(String type) {
            switch (type.toLowerCase()) {
                case "int": return "N";
                case "double": return "D";
                case "string": return "ab";
                case "bool": return "✓";
                case "color": return "C";
                case "datetime": return "T";
                default: return "?";
            }
        }

        public String getIconColor() { return iconColor.get(); }
        public String getIconSymbol() { return iconSymbol.get(); }
        public String getVariable() { return variable.get(); }
        public Object getValue() { return value.get(); }
        /**
         * The only mutator of the value. Cell editors, preset loading, Reset and prefill all write
         * through it, and the stored object may be Integer, Double, Boolean or String depending on
         * whether parsing succeeded.
         */
        public void setValue(Object val) { this.value.set(val); }
        public String getType() { return type; }
        public String getDefaultValue() { return defaultValue; }
        public SimpleObjectProperty<String> iconColorProperty() { return iconColor; }
        public SimpleStringProperty iconSymbolProperty() { return iconSymbol; }
        public SimpleStringProperty variableProperty() { return variable; }
        public SimpleObjectProperty<Object> valueProperty() { return value; }
    }

    // ================== CONSTRUCTOR ==================
    public IndicatorSettingsDialog(File indicatorFile, String symbolName) {
        // The display name is the file name with ".bsl" and ".bsi" removed wherever they occur,
        // not just at the end: "Trend.bsl" becomes "Trend".
        this.indicatorFile = indicatorFile;
        this.symbolName = symbolName;
        this.settings = new IndicatorSettings();
        this.settings.indicatorName = indicatorFile.getName().replace(".bsl", "").replace(".bsi", "");
        this.settings.symbolName = symbolName;

        // The owner becomes the first showing Stage in Window.getWindows() order. initOwner and
        // initModality must be called before the stage is shown, which is why they run here. With
        // no showing stage there is no owner, and choosers and alerts fall back to this stage.
        for (javafx.stage.Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing()) {
                initOwner(window);
                break;
            }
        }

        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Custom Indicator - " + settings.indicatorName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(450);

        // A missing or unreadable icon resource ends in the empty catch, so the window keeps the
        // default icon instead of failing to open.
        try {
            try (java.io.InputStream iconStream = getClass().getResourceAsStream("/icons/indicator.png")) {
                getIcons().add(new Image(iconStream));
            }
        } catch (Exception e) {}

        // Parsing must come first because the tab builders read parameterRows and bufferCount only
        // once, when buildUI creates them.
        parseIndicatorFile();
        buildUI();
    }

    /**
     * Reads the whole file with the platform default charset. The regex takes an input or extern
     * keyword, one of six types, a name, "=" and everything up to the next semicolon. For example,
     * "input int Period = 14;" yields type "int", name "Period", default "14", stored as Integer
     * 14.
     */
    private void parseIndicatorFile() {
        try {
            String content = new String(Files.readAllBytes(indicatorFile.toPath()));

            Pattern pattern = Pattern.compile(
                    "(?:input|extern)\\s+(int|double|string|bool|color|datetime)\\s+(\\w+)\\s*=\\s*([^;]+);",
                    Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = pattern.matcher(content);

            while (matcher.find()) {
                String type = matcher.group(1);
                String varName = matcher.group(2);
                // Surrounding double quotes are stripped only when both ends have one, so "extern
                // string Note = \"a b\";" gives a b. The stripped text is also kept as the default
                // that Reset parses later.
                String defaultVal = matcher.group(3).trim();

                if (defaultVal.startsWith("\"") && defaultVal.endsWith("\"")) {
                    defaultVal = defaultVal.substring(1, defaultVal.length() - 1);
                }

                Object parsedValue = parseValue(type, defaultVal);
                parameterRows.add(new ParameterRow(type, varName, parsedValue, defaultVal));
            }

            // Count logged before buffer parsing; rows are already in parameterRows at this point.
            System.out.println("✅ Parsed " + parameterRows.size() + " input parameters from " + indicatorFile.getName());
            // ✅ Buffers aus der Datei parsen
            parseBuffersFromFile(content);


        } catch (Exception e) {
            // Any failure, such as an unreadable file, is only logged. The dialog still opens with
            // the rows gathered so far, and buffers stay at zero if the failure came before
            // parseBuffersFromFile.
            System.err.println("⚠️ Error parsing indicator file: " + e.getMessage());
        }
    }

    /**
     * The buffer count is the largest of three sources: the first indicator_buffers property, the
     * first IndicatorBuffers call, and every SetIndexBuffer index plus one, since that index is
     * zero-based. A file with "#property indicator_buffers 2" and "SetIndexBuffer(3, x)" therefore
     * gets 4 buffers.
     */
    private void parseBuffersFromFile(String content) {
        // Buffer-Anzahl aus verschiedenen Stellen ermitteln
        int maxBuffer = 0;

        // 1. #property indicator_buffers N
        java.util.regex.Matcher bufMatcher = java.util.regex.Pattern.compile(
                "#property\\s+indicator_buffers\\s+(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE
        ).matcher(content);
        if (bufMatcher.find()) {
            maxBuffer = Math.max(maxBuffer, Integer.parseInt(bufMatcher.group(1)));
        }

        // 2. IndicatorBuffers(N)
        bufMatcher = java.util.regex.Pattern.compile(
                "IndicatorBuffers\\s*\\(\\s*(\\d+)\\s*\\)", java.util.regex.Pattern.CASE_INSENSITIVE
        ).matcher(content);
        if (bufMatcher.find()) {
            maxBuffer = Math.max(maxBuffer, Integer.parseInt(bufMatcher.group(1)));
        }

        // 3. SetIndexBuffer(N, ...)
        bufMatcher = java.util.regex.Pattern.compile(
                "SetIndexBuffer\\s*\\(\\s*(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE
        ).matcher(content);
        while (bufMatcher.find()) {
            maxBuffer = Math.max(maxBuffer, Integer.parseInt(bufMatcher.group(1)) + 1);
        }

        // With no buffer declaration the arrays stay null and bufferCount stays 0, which
        // createColorsTab reads as having no buffer settings.
        if (maxBuffer <= 0) return;

        bufferCount = maxBuffer;
        bufferColors = new int[bufferCount];
        bufferWidths = new int[bufferCount];
        bufferStyles = new int[bufferCount];
        bufferLabels = new String[bufferCount];

        // Standard-Farben fuer neue Buffer
        int[] defaultColors = {0xFF0000, 0x0000FF, 0x00FF00, 0xFF00FF, 0xFFD700, 0x00FFFF, 0xFF8C00, 0x808080};
        // Each buffer starts with a color picked by index modulo eight, so buffer 9 repeats buffer
        // 1's color, plus width 1, style 0 (Solid) and the label "Buffer i". The label and style
        // passes below then overwrite these defaults.
        for (int i = 0; i < bufferCount; i++) {
            bufferColors[i] = defaultColors[i % defaultColors.length];
            bufferWidths[i] = 1;
            bufferStyles[i] = 0;
            bufferLabels[i] = "Buffer " + i;
        }

        // Labels parsen: SetIndexLabel(0, "Line");
        java.util.regex.Matcher labelMatcher = java.util.regex.Pattern.compile(
                "SetIndexLabel\\s*\\(\\s*(\\d+)\\s*,\\s*\"([^\"]*)\"\\s*\\)", java.util.regex.Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // Labels whose index is not below bufferCount are ignored, and a later SetIndexLabel for
        // the same index replaces an earlier one. The Colors grid does not show labels; OK passes
        // them on through bufferLabels.
        while (labelMatcher.find()) {
            int idx = Integer.parseInt(labelMatcher.group(1));
            if (idx < bufferCount) bufferLabels[idx] = labelMatcher.group(2);
        }

        // Styles parsen: SetIndexStyle(0, DRAW_LINE, STYLE_SOLID, 2, clrRed);
        java.util.regex.Matcher styleMatcher = java.util.regex.Pattern.compile(
                "SetIndexStyle\\s*\\(\\s*(\\d+)\\s*,\\s*[^,)]+(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?\\s*\\)",
                java.util.regex.Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // The first argument is the buffer index and the second, the draw type, is matched but not
        // captured; up to three more arguments become groups 2 to 4: style, width, color. For
        // "SetIndexStyle(0, DRAW_LINE, STYLE_SOLID, 2, clrRed)" only width 2 applies, because the
        // other two are not numeric literals and leave the defaults.
        while (styleMatcher.find()) {
            int idx = Integer.parseInt(styleMatcher.group(1));
            if (idx >= bufferCount) continue;

            // Parametern: 0=buffer, 1=draw_type, 2=style, 3=width, 4=color
            if (styleMatcher.group(2) != null) {
                // A non-numeric style, such as a named constant, fails parseInt and keeps the
                // default style 0.
                try { bufferStyles[idx] = Integer.parseInt(styleMatcher.group(2).trim()); } catch (Exception e) {}
            }
            if (styleMatcher.group(3) != null) {
                try { bufferWidths[idx] = Integer.parseInt(styleMatcher.group(3).trim()); } catch (Exception e) {}
            }
            if (styleMatcher.group(4) != null) {
                try {
                    String colorStr = styleMatcher.group(4).trim();
                    // Only a plain decimal literal replaces the default color; it is read as a
                    // packed 0xRRGGBB value by intColorToHex later. clr names, C'..' literals and
                    // hex text such as "0xFF" leave the default.
                    if (!colorStr.startsWith("clr") && !colorStr.startsWith("C'")) {
                        bufferColors[idx] = Integer.parseInt(colorStr);
                    }
                } catch (Exception e) {}
            }
        }

        System.out.println("✅ Parsed " + bufferCount + " buffers from " + indicatorFile.getName());
    }

    /**
     * Returns a typed object, or the original string when parsing fails, so an int row can hold
     * the String "abc" until the OK handler tries again. For bool, "TRUE" gives true and every
     * other text, including "1", gives false. color and unknown types stay strings, and a null
     * type also ends in the catch and returns the text.
     */
    private Object parseValue(String type, String value) {
        try {
            switch (type.toLowerCase()) {
                case "int": return Integer.parseInt(value);
                case "double": return Double.parseDouble(value);
                case "bool": return Boolean.parseBoolean(value) || value.equalsIgnoreCase("true");
                case "color": return value;
                default: return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Builds a fresh Scene each call. It runs once in either constructor, and again in the prefill
     * path after the buffer fields are replaced. Each call reassigns inputsTable and rebuilds the
     * Colors lists, and the Inputs tab is the one selected at first.
     */
    private void buildUI() {
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + BG_COLOR + ";");

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + BG_COLOR + ";");

        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", createInputsTab());
        Tab colorsTab = new Tab("Colors", createColorsTab());
        Tab visualizationTab = new Tab("Visualization", createVisualizationTab());

        tabPane.getTabs().addAll(commonTab, inputsTab, colorsTab, visualizationTab);
        tabPane.getSelectionModel().select(inputsTab);

        root.setCenter(tabPane);
        root.setBottom(createButtonBar());

        // The initial scene size equals the stage minimum size set in the constructors.
        Scene scene = new Scene(root, 550, 450);
        setScene(scene);
    }

    /**
     * Two read-only fields showing the indicator and symbol names; nothing in them is copied back
     * into settings.
     */
    private VBox createCommonTab() {
        VBox box = new VBox(15);
        box.setPadding(new Insets(20));
        box.setStyle("-fx-background-color: " + BG_COLOR + ";");

        HBox indicatorBox = new HBox(10);
        indicatorBox.setAlignment(Pos.CENTER_LEFT);
        Label indicatorLabel = new Label("Indicator:");
        indicatorLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        indicatorLabel.setPrefWidth(100);
        TextField indicatorField = new TextField(settings.indicatorName);
        indicatorField.setEditable(false);
        indicatorField.setPrefWidth(300);
        indicatorField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + TEXT_COLOR + ";");
        indicatorBox.getChildren().addAll(indicatorLabel, indicatorField);

        HBox symbolBox = new HBox(10);
        symbolBox.setAlignment(Pos.CENTER_LEFT);
        Label symbolLabel = new Label("Symbol:");
        symbolLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + TEXT_COLOR + ";");
        symbolLabel.setPrefWidth(100);
        TextField symbolField = new TextField(symbolName);
        symbolField.setEditable(false);
        symbolField.setPrefWidth(300);
        symbolField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + TEXT_COLOR + ";");
        symbolBox.getChildren().addAll(symbolLabel, symbolField);

        box.getChildren().addAll(indicatorBox, symbolBox);
        return box;
    }

    /**
     * The table is editable, but values change through controls the value cell embeds, not through
     * TableView edit mode. Load and Save sit in a column to the right of the table.
     */
    private BorderPane createInputsTab() {
        BorderPane box = new BorderPane();
        box.setPadding(new Insets(10));
        box.setStyle("-fx-background-color: " + BG_COLOR + ";");

        inputsTable = new TableView<>(parameterRows);
        inputsTable.setEditable(true);
        inputsTable.setStyle(
                "-fx-background-color: " + TABLE_BG + "; " +
                        "-fx-table-cell-border-color: #e0e0e0; " +
                        "-fx-selection-bar: " + SELECTION_COLOR + "; " +
                        "-fx-selection-bar-non-focused: " + SELECTION_COLOR + ";"
        );

        TableColumn<ParameterRow, String> iconCol = new TableColumn<>("");
        iconCol.setPrefWidth(35);
        iconCol.setSortable(false);
        // The icon column shows the symbol; the cell takes the badge color from the row item, so
        // it checks that the table row and its item exist before drawing.
        iconCol.setCellValueFactory(cd -> cd.getValue().iconSymbolProperty());
        iconCol.setCellFactory(col -> new TableCell<ParameterRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    setText(null);
                    setStyle("-fx-background-color: transparent;");
                } else {
                    ParameterRow row = getTableRow().getItem();
                    Label badge = new Label(item);
                    badge.setStyle("-fx-background-color: " + row.getIconColor() + "; " +
                            "-fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 2 6; -fx-background-radius: 10;");
                    setGraphic(badge);
                    setText(null);
                    setAlignment(Pos.CENTER);
                    setStyle("-fx-background-color: transparent;");
                }
            }
        });

        // Plain text column for the variable name; empty cells clear text and style so reused
        // cells show nothing.
        TableColumn<ParameterRow, String> varCol = new TableColumn<>("Variable");
        varCol.setPrefWidth(150);
        varCol.setCellValueFactory(cd -> cd.getValue().variableProperty());
        varCol.setCellFactory(col -> new TableCell<ParameterRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("-fx-background-color: transparent;");
                } else {
                    setText(item);
                    setStyle("-fx-background-color: transparent; -fx-text-fill: " + TEXT_COLOR + "; -fx-padding: 5 10;");
                }
            }
        });

        TableColumn<ParameterRow, Object> valCol = new TableColumn<>("Value");
        valCol.setPrefWidth(250);
        valCol.setCellValueFactory(cd -> cd.getValue().valueProperty());
        // The value column uses the inner value cell, which needs this dialog instance for
        // colorValueToHex and getColorName.
        valCol.setCellFactory(col -> new MetaTraderValueCell());

        inputsTable.getColumns().addAll(iconCol, varCol, valCol);
        box.setCenter(inputsTable);

        VBox btnBox = new VBox(10);
        btnBox.setPadding(new Insets(0, 0, 0, 10));
        btnBox.setAlignment(Pos.TOP_CENTER);

        // Load and Save read and write the current row values and, when present, the buffer
        // widgets, through a .set properties file.
        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(70);
        loadBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");
        loadBtn.setOnAction(e -> loadPreset());

        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(70);
        saveBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");
        saveBtn.setOnAction(e -> savePreset());

        btnBox.getChildren().addAll(loadBtn, saveBtn);
        box.setRight(btnBox);

        return box;
    }

    /**
     * Gives the cell a color string to fill its preview: null gives white; an Integer is unpacked
     * as 0xRRGGBB, so 255 gives "#0000FF"; text starting with "#" or "0x" is returned as is; text
     * Color.web accepts, such as "red", is also returned unchanged. Text Color.web rejects but
     * parseInt accepts is unpacked like an Integer, and anything else falls back to white.
     */
    private String colorValueToHex(Object value) {
        if (value == null) return "#FFFFFF";

        if (value instanceof Integer) {
            int c = (Integer) value;
            return String.format("#%02X%02X%02X", (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
        }

        String s = String.valueOf(value);
        if (s.startsWith("#") || s.startsWith("0x")) return s;
        try { Color.web(s); return s; } catch (Exception e) {}
        try {
            int c = Integer.parseInt(s);
            return String.format("#%02X%02X%02X", (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
        } catch (Exception e) {}
        return "#FFFFFF";
    }

    /**
     * Returns "None" for null or "None" in any case, the map name for a known uppercase hex key
     * ("#ff0000" gives "Red"), and the map's own spelling when the input already is a name ("red"
     * gives "Red"). Anything else comes back unchanged.
     */
    private String getColorName(String hex) {
        if (hex == null) return "None";
        if ("None".equalsIgnoreCase(hex)) return "None";
        String upper = hex.toUpperCase();
        if (COLOR_NAMES.containsKey(upper)) return COLOR_NAMES.get(upper);
        for (Map.Entry<String, String> e : COLOR_NAMES.entrySet()) {
            if (e.getValue().equalsIgnoreCase(hex)) return e.getValue();
        }
        return hex;
    }

    /**
     * The chooser starts in the last-used folder if it still exists, otherwise in the presets
     * folder. Each row takes the property named after its variable, parsed by the row type;
     * missing keys leave the value alone. Buffer entries use double-underscore keys. A bad number
     * in the file jumps to the error alert after the row values are already applied.
     */
    private void loadPreset() {

        FileChooser fc = new FileChooser();
        fc.setTitle("Load Preset");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Preset Files", "*.set"));

        // ✅ ZULETZT VERWENDETES VERZEICHNIS
        if (lastUsedDirectory != null && lastUsedDirectory.exists()) {
            fc.setInitialDirectory(lastUsedDirectory);
        } else {
            File presetsDir = getPresetsDirectory();
            if (presetsDir.exists()) fc.setInitialDirectory(presetsDir);
        }

        File file = fc.showOpenDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            // The folder is remembered as soon as a file is chosen, even if reading it fails
            // afterwards.
            lastUsedDirectory = file.getParentFile();
            try {
                Properties props = new Properties();
                try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                    props.load(fis);
                }

                // Input-Parameter laden
                for (ParameterRow row : parameterRows) {
                    String val = props.getProperty(row.getVariable());
                    if (val != null) {
                        row.setValue(parseValue(row.getType(), val));
                    }
                }
                // Forces every visible cell to rerun updateItem so the editors show the loaded
                // values.
                inputsTable.refresh();

                // Buffer-Farben/Style laden
                String bufCountStr = props.getProperty("__buffer_count__");
                if (bufCountStr != null) {
                    int savedCount = Integer.parseInt(bufCountStr);
                    // The loop is capped at the smaller of the saved count and the current number
                    // of buffer buttons: a preset saved with 5 buffers loaded into a 3-buffer
                    // dialog restores only buffers 0 to 2.
                    int count = Math.min(savedCount, colorButtons.size());
                    for (int i = 0; i < count; i++) {
                        String c = props.getProperty("__buffer_color_" + i + "__");
                        if (c != null && !c.isEmpty()) {
                            // The name shown on the button comes from COLOR_NAMES, with the saved
                            // text itself as fallback.
                            String name = COLOR_NAMES.getOrDefault(c.toUpperCase(), c);
                            updateColorButton(colorButtons.get(i), c, name);
                        }
                        String w = props.getProperty("__buffer_width_" + i + "__");
                        if (w != null && i < widthCombos.size()) {
                            widthCombos.get(i).setValue(w);
                        }
                        String s = props.getProperty("__buffer_style_" + i + "__");
                        if (s != null && i < styleCombos.size()) {
                            try {
                                // savePreset writes style names such as "Dash", which fail
                                // parseInt and go into the combo as is. A numeric style such as
                                // "2." has its dots removed and is turned into a name first.
                                int styleIdx = Integer.parseInt(s.replace(".", "").trim());
                                styleCombos.get(i).setValue(styleIndexToName(styleIdx));
                            } catch (NumberFormatException e) {
                                styleCombos.get(i).setValue(s); // Fallback für Style-Namen
                            }
                        }
                    }
                }
            } catch (Exception e) {
                showError("Error", "Failed to load preset: " + e.getMessage());
            }
        }
    }

    /**
     * Writes each row as variable=String.valueOf(value), so a null value is saved as the text
     * "null". Buffer keys are written only when the Colors tab built controls; colors come from
     * button user data, and widths and styles are saved as the combo text, for example "2." and
     * "Dash". The suggested file name is the indicator name plus ".set".
     */
    private void savePreset() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Save Preset");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Preset Files", "*.set"));

        // ✅ ZULETZT VERWENDETES VERZEICHNIS
        if (lastUsedDirectory != null && lastUsedDirectory.exists()) {
            fc.setInitialDirectory(lastUsedDirectory);
        } else {
            File presetsDir = getPresetsDirectory();
            if (presetsDir.exists()) fc.setInitialDirectory(presetsDir);
        }

        fc.setInitialFileName(settings.indicatorName + ".set");
        File file = fc.showSaveDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            lastUsedDirectory = file.getParentFile();
            try {
                Properties props = new Properties();

                // Input-Parameter speichern
                for (ParameterRow row : parameterRows) {
                    props.setProperty(row.getVariable(), String.valueOf(row.getValue()));
                }

                // Buffer-Farben/Style speichern
                if (!colorButtons.isEmpty()) {
                    props.setProperty("__buffer_count__", String.valueOf(colorButtons.size()));
                    for (int i = 0; i < colorButtons.size(); i++) {
                        String hex = (String) colorButtons.get(i).getUserData();
                        if (hex != null) {
                            props.setProperty("__buffer_color_" + i + "__", hex);
                        }
                        if (i < widthCombos.size() && widthCombos.get(i).getValue() != null) {
                            props.setProperty("__buffer_width_" + i + "__", widthCombos.get(i).getValue());
                        }
                        if (i < styleCombos.size() && styleCombos.get(i).getValue() != null) {
                            props.setProperty("__buffer_style_" + i + "__", styleCombos.get(i).getValue());
                        }
                    }
                }

                // The header comment Properties.store writes names the source file, or the
                // indicator name on the built-in path.
                String comment = "Indicator Preset - " + (indicatorFile != null ? indicatorFile.getName() : settings.indicatorName);
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    props.store(fos, comment);
                }
            } catch (Exception e) {
                showError("Error", "Failed to save preset: " + e.getMessage());
            }
        }
    }

    /**
     * Uses a fixed subfolder under APPDATA when that variable is set, otherwise under
     * user.home/.config. The folder is created if missing, and mkdirs' result is not checked,
     * which is why both callers test exists() before using it.
     */
    private File getPresetsDirectory() {
        String appData = System.getenv("APPDATA");
        File dir;
        if (appData != null) {
            dir = new File(appData + "\\BSTrader\\BSL\\Presets");
        } else {
            dir = new File(System.getProperty("user.home") + "/.config/BSTrader/BSL/Presets");
        }
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Info and error alerts take the dialog's owner when it has one; showAndWait blocks until the
     * alert is dismissed.
     */
    private void showInfo(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);
        if (getOwner() != null) {
            alert.initOwner(getOwner());
        }
        alert.showAndWait();
    }

    /**
     * Used by loadPreset and savePreset to report failures with the exception message.
     */
    private void showError(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);
        if (getOwner() != null) {
            alert.initOwner(getOwner());
        }
        alert.showAndWait();
    }

    /**
     * With no buffers only a help label is shown. Otherwise header labels fill grid row 0 and
     * buffer i fills row i+1 across four fixed-width columns. The three lists are cleared first so
     * that, after a rebuild, index i still matches buffer i.
     */
    private VBox createColorsTab() {
        VBox box = new VBox(0);
        box.setStyle("-fx-background-color: " + BG_COLOR + ";");

        if (bufferCount <= 0) {
            Label info = new Label("Color settings are configured in the Inputs tab for color parameters.\n\nClick the dropdown button (▼) next to any color parameter to open the color palette.");
            info.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
            info.setWrapText(true);
            info.setPadding(new Insets(20));
            box.getChildren().add(info);
            return box;
        }

        GridPane grid = new GridPane();
        grid.setStyle("-fx-background-color: " + TABLE_BG + ";");
        grid.setHgap(0);
        grid.setVgap(0);

        ColumnConstraints col0 = new ColumnConstraints(35);
        ColumnConstraints col1 = new ColumnConstraints(180);
        ColumnConstraints col2 = new ColumnConstraints(160);
        ColumnConstraints col3 = new ColumnConstraints(160);
        grid.getColumnConstraints().addAll(col0, col1, col2, col3);

        String headerStyle = "-fx-background-color: #e8e8e8; -fx-padding: 6 8; -fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #333; -fx-border-color: #ccc; -fx-border-width: 0 1 1 0;";

        Label h0 = new Label("#");
        h0.setStyle(headerStyle);
        h0.setMaxWidth(Double.MAX_VALUE);
        Label h1 = new Label("Color");
        h1.setStyle(headerStyle);
        h1.setMaxWidth(Double.MAX_VALUE);
        Label h2 = new Label("Width");
        h2.setStyle(headerStyle);
        h2.setMaxWidth(Double.MAX_VALUE);
        Label h3 = new Label("Style");
        h3.setStyle(headerStyle);
        h3.setMaxWidth(Double.MAX_VALUE);
        grid.addRow(0, h0, h1, h2, h3);

        colorButtons.clear();
        widthCombos.clear();
        styleCombos.clear();

        for (int i = 0; i < bufferCount; i++) {
            final int idx = i;

            // The length checks cover prefilled arrays shorter than bufferCount; missing entries
            // fall back to black, width 1 and Solid.
            int color = (bufferColors != null && i < bufferColors.length) ? bufferColors[i] : 0;
            int width = (bufferWidths != null && i < bufferWidths.length) ? bufferWidths[i] : 1;
            int style = (bufferStyles != null && i < bufferStyles.length) ? bufferStyles[i] : 0;

            String hex = intColorToHex(color);
            // Hex text goes through intColorToHex first, so 0xFF0000 becomes "#FF0000" and shows
            // as "Red"; unnamed colors show their hex text.
            String colorName = COLOR_NAMES.getOrDefault(hex.toUpperCase(), hex);

            // Even rows get a white background and odd rows a light grey one.
            String cellStyle = "-fx-padding: 4 8; -fx-border-color: #ddd; -fx-border-width: 0 1 1 0; -fx-background-color: " +
                    (i % 2 == 0 ? "#ffffff" : "#f9f9f9") + ";";

            Label idxLabel = new Label(String.valueOf(i));
            idxLabel.setStyle(cellStyle + " -fx-font-size: 12px; -fx-text-fill: #333;");
            idxLabel.setMaxWidth(Double.MAX_VALUE);

            Button colorBtn = new Button();
            colorBtn.setMaxWidth(Double.MAX_VALUE);
            updateColorButton(colorBtn, hex, colorName);
            // idx is a final copy of the loop counter so the lambda can capture it; the picker
            // writes its result into this same button.
            colorBtn.setOnAction(e -> showColorPicker(colorBtn, idx));
            colorButtons.add(colorBtn);

            ComboBox<String> widthCombo = new ComboBox<>();
            widthCombo.getItems().addAll("1.", "2.", "3.", "4.", "5.");
            // Width is shown as a number plus a dot, so 2 becomes "2."; a width outside 1 to 5 is
            // still set as the value even though it is not one of the items.
            widthCombo.setValue(width + ".");
            widthCombo.setMaxWidth(Double.MAX_VALUE);
            widthCombo.setStyle("-fx-font-size: 12px;");
            widthCombos.add(widthCombo);

            ComboBox<String> styleCombo = new ComboBox<>();
            styleCombo.getItems().addAll("Solid", "Dash", "Dot", "DashDot", "DashDotDot");
            // Style codes outside 0 to 4 show as "Solid" through styleIndexToName.
            styleCombo.setValue(styleIndexToName(style));
            styleCombo.setMaxWidth(Double.MAX_VALUE);
            styleCombo.setStyle("-fx-font-size: 12px;");
            styleCombos.add(styleCombo);

            grid.addRow(i + 1, idxLabel, colorBtn, widthCombo, styleCombo);
        }

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: " + TABLE_BG + ";");
        VBox.setVgrow(scroll, Priority.ALWAYS);
        box.getChildren().add(scroll);

        return box;
    }

    /**
     * Puts a 16x16 swatch and the given name on the button and stores the hex as user data, which
     * OK and savePreset read. A string Color.web rejects draws a black swatch but is still stored
     * unchanged; the caller supplies the name.
     */
    private void updateColorButton(Button btn, String hex, String name) {
        Rectangle rect = new Rectangle(16, 16);
        try { rect.setFill(Color.web(hex)); } catch (Exception e) { rect.setFill(Color.BLACK); }
        rect.setStroke(Color.GRAY);
        rect.setStrokeWidth(0.5);

        Label label = new Label("  " + name);
        label.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");

        HBox box = new HBox(6, rect, label);
        box.setAlignment(Pos.CENTER_LEFT);

        btn.setGraphic(box);
        btn.setText("");
        btn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; -fx-cursor: hand;");
        btn.setUserData(hex);
    }

    /**
     * Opens an auto-hiding popup with one 22x22 button per MT_COLOR_GRID entry. Clicking one
     * updates targetButton and closes the popup. The popup appears 2 pixels below the button's
     * screen bounds, or at the window's default spot when localToScreen returns null because the
     * button is not on screen.
     */
    private void showColorPicker(Button targetButton, int colorIndex) {
        javafx.stage.Popup popup = new javafx.stage.Popup();
        popup.setAutoHide(true);

        VBox popupBox = new VBox(4);
        popupBox.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #888; -fx-border-width: 1; -fx-padding: 6;");

        GridPane colorGrid = new GridPane();
        colorGrid.setHgap(2);
        colorGrid.setVgap(2);

        for (int row = 0; row < MT_COLOR_GRID.length; row++) {
            for (int col = 0; col < MT_COLOR_GRID[row].length; col++) {
                String hex = MT_COLOR_GRID[row][col];
                Button colorCell = new Button();
                colorCell.setMinSize(22, 22);
                colorCell.setMaxSize(22, 22);
                colorCell.setPrefSize(22, 22);
                colorCell.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #aaa; -fx-border-width: 0.5; -fx-cursor: hand; -fx-padding: 0;");
                colorCell.setOnAction(e -> {
                    String name = COLOR_NAMES.getOrDefault(hex.toUpperCase(), hex);
                    updateColorButton(targetButton, hex, name);
                    popup.hide();
                });
                colorGrid.add(colorCell, col, row);
            }
        }

        popupBox.getChildren().add(colorGrid);
        popup.getContent().add(popupBox);

        Bounds btnBounds = targetButton.localToScreen(targetButton.getBoundsInLocal());
        if (btnBounds != null) {
            popup.show(targetButton, btnBounds.getMinX(), btnBounds.getMaxY() + 2);
        } else {
            popup.show(targetButton.getScene().getWindow());
        }
    }

    /**
     * Only the low 24 bits are used, as red, green and blue bytes: 0xFF8C00 gives "#FF8C00", and
     * any higher bits are dropped by the masks.
     */
    private String intColorToHex(int color) {
        return String.format("#%02X%02X%02X", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    /**
     * Reverse of intColorToHex for "#RRGGBB" text: "#1E90FF" gives 0x1E90FF. A null, a color name
     * or any non-hex text ends in the catch and gives 0.
     */
    private int hexToIntColor(String hex) {
        try {
            if (hex.startsWith("#")) hex = hex.substring(1);
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    // ================================================================
    // STYLE HELFER-METHODEN
    // ================================================================

    private static final String[] STYLE_NAMES = {"Solid", "Dash", "Dot", "DashDot", "DashDotDot"};

    /**
     * A style's position in STYLE_NAMES is its numeric code in bufferStyles (0 Solid through 4
     * DashDotDot), and the style combo lists the same names in the same order. Negative or
     * too-large codes map to "Solid".
     */
    private static String styleIndexToName(int index) {
        if (index >= 0 && index < STYLE_NAMES.length) {
            return STYLE_NAMES[index];
        }
        return STYLE_NAMES[0];
    }

    /**
     * Checked in this order: null gives 0; a name match ignoring case gives its index; otherwise
     * digits with dots removed are parsed ("3." gives 3); anything else gives 0. A parsed number
     * is not range-checked, so "9" gives 9.
     */
    private static int styleNameToIndex(String name) {
        if (name == null) return 0;
        for (int i = 0; i < STYLE_NAMES.length; i++) {
            if (STYLE_NAMES[i].equalsIgnoreCase(name)) return i;
        }
        try {
            return Integer.parseInt(name.replace(".", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A single checkbox, selected at start.
     */
    private VBox createVisualizationTab() {
        VBox box = new VBox(15);
        box.setPadding(new Insets(20));
        box.setStyle("-fx-background-color: " + BG_COLOR + ";");

        CheckBox showInDataWindow = new CheckBox("Show in Data Window");
        showInDataWindow.setSelected(true);
        showInDataWindow.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");

        box.getChildren().add(showInDataWindow);

        return box;
    }

    /**
     * OK, Cancel and Reset, right-aligned in a bar under the tabs with a top border.
     */
    private HBox createButtonBar() {
        HBox box = new HBox(10);
        box.setPadding(new Insets(15));
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setStyle("-fx-background-color: " + BG_COLOR + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");

        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(80);
        okBtn.setStyle("-fx-background-color: " + BS_BLUE + "; -fx-text-fill: white; -fx-font-weight: bold;");
        // Sets confirmed, then normalizes each value by its row type. For int, "14" gives 14;
        // "14.7" fails parseInt, parses as a double and is truncated to 14; "abc" stays a String.
        // For double, "1.5" gives 1.5 and Integer 2 gives 2.0. Other types pass through unchanged.
        okBtn.setOnAction(e -> {
            settings.confirmed = true;
            for (ParameterRow row : parameterRows) {
                Object val = row.getValue();
                String type = row.getType().toLowerCase();

                // Korrektur: Stelle sicher dass int/double Werte die richtige Klasse haben
                if (val != null) {
                    if (type.equals("int")) {
                        try {
                            String str = String.valueOf(val).trim();
                            // Versuche zuerst als int, dann als double dann zu int
                            val = Integer.parseInt(str);
                        } catch (Exception ex) {
                            try {
                                val = (int) Double.parseDouble(String.valueOf(val).trim());
                            } catch (Exception ex2) {
                                // Belasse den Wert als ist
                            }
                        }
                    } else if (type.equals("double")) {
                        try {
                            val = Double.parseDouble(String.valueOf(val).trim());
                        } catch (Exception ex) {
                            // Belasse den Wert als ist
                        }
                    }
                }

                // Keyed by variable name in row order. A repeated name keeps its first position in
                // the map but gets the later row's value, and null values are stored as null.
                settings.inputParameters.put(row.getVariable(), val);
            }

            // Buffers are copied only when the Colors tab created controls, and the count comes
            // from the buttons. Colors come from the button hex via hexToIntColor, widths from the
            // combo text without dots (1 on any failure), and styles via styleNameToIndex. Labels
            // are copied where the dialog has them and are otherwise left null.
            if (!colorButtons.isEmpty()) {
                settings.bufferCount = colorButtons.size();
                settings.bufferColors = new int[settings.bufferCount];
                settings.bufferWidths = new int[settings.bufferCount];
                settings.bufferStyles = new int[settings.bufferCount];
                settings.bufferLabels = new String[settings.bufferCount];

                for (int i = 0; i < settings.bufferCount; i++) {
                    if (bufferLabels != null && i < bufferLabels.length) settings.bufferLabels[i] = bufferLabels[i];
                    String hex = (String) colorButtons.get(i).getUserData();
                    settings.bufferColors[i] = hexToIntColor(hex);
                    try {
                        String w = widthCombos.get(i).getValue().replace(".", "").trim();
                        settings.bufferWidths[i] = Integer.parseInt(w);
                    } catch (Exception ex) { settings.bufferWidths[i] = 1; }
                    String sVal = styleCombos.get(i).getValue();
                    settings.bufferStyles[i] = styleNameToIndex(sVal);
                }
            }
            // Closing ends showAndWait, so showAndGetSettings returns the filled settings to its
            // caller.
            close();
        });

        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(80);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");
        // Cancel clears confirmed and closes without copying anything, so the returned settings
        // hold only names and defaults.
        cancelBtn.setOnAction(e -> { settings.confirmed = false; close(); });

        Button resetBtn = new Button("Reset");
        resetBtn.setPrefWidth(80);
        resetBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + TEXT_COLOR + ";");
        // Reset touches only the input rows; the buffer widgets keep their current values.
        resetBtn.setOnAction(e -> resetToDefaults());

        box.getChildren().addAll(okBtn, cancelBtn, resetBtn);
        return box;
    }

    /**
     * Parses each row's default text again with its type. On the built-in path that text is
     * String.valueOf of the original object, so Integer 14 becomes "14" and then 14 again for an
     * int row.
     */
    private void resetToDefaults() {
        for (ParameterRow row : parameterRows) {
            row.setValue(parseValue(row.getType(), row.getDefaultValue()));
        }
        inputsTable.refresh();
    }

    /**
     * showAndWait blocks the calling JavaFX thread until the window closes; callers must check
     * confirmed, because the same object is returned after Cancel or a window close.
     */
    public IndicatorSettings showAndGetSettings() {
        showAndWait();
        return settings;
    }

    // ================== STATISCHE HILFSMETHODEN ==================
    public static IndicatorSettings show(File file, String symbol) {
        // The file constructor already parses the file and builds the UI, so this only shows the
        // dialog and returns its settings.
        IndicatorSettingsDialog dialog = new IndicatorSettingsDialog(file, symbol);
        return dialog.showAndGetSettings();
    }

    /**
     * The constructor first builds everything from the file. If the prefill has buffers, the
     * dialog's buffer fields are pointed at the prefill arrays and the UI is rebuilt so the Colors
     * tab shows them. Input values are applied afterwards, into the current table, only for
     * variables present both in the file and in the prefill map.
     */
    public static IndicatorSettings show(File file, String symbol, IndicatorSettings prefillSettings) {
        IndicatorSettingsDialog dialog = new IndicatorSettingsDialog(file, symbol);

        if (prefillSettings != null) {
            // Buffer-Daten uebernehmen
            if (prefillSettings.bufferCount > 0) {
                dialog.bufferCount = prefillSettings.bufferCount;
                dialog.bufferColors = prefillSettings.bufferColors;
                dialog.bufferWidths = prefillSettings.bufferWidths;
                dialog.bufferStyles = prefillSettings.bufferStyles;
                dialog.bufferLabels = prefillSettings.bufferLabels;
                // Rebuilding replaces the scene made in the constructor and refills colorButtons,
                // widthCombos and styleCombos from the new buffer fields.
                dialog.buildUI();
            }

            // ✅ Input-Parameter uebernehmen
            if (prefillSettings.inputParameters != null) {
                for (ParameterRow row : dialog.parameterRows) {
                    Object val = prefillSettings.inputParameters.get(row.getVariable());
                    if (val != null) {
                        row.setValue(val);
                    }
                }
                // inputsTable here is the table from the latest buildUI, so the refresh reaches
                // the visible table.
                dialog.inputsTable.refresh();
            }
        }

        return dialog.showAndGetSettings();
    }

    /**
     * Convenience overloads pass null for the owner and the buffer overrides; a null owner means
     * the first showing Stage is used, and null overrides keep the built-in defaults.
     */
    public static IndicatorSettings showForBuiltIn(String indicatorName, String symbolName,
                                                   LinkedHashMap<String, Object[]> params) {
        return showForBuiltIn(indicatorName, symbolName, params, null, null, null, null);
    }

    public static IndicatorSettings showForBuiltIn(String indicatorName, String symbolName,
                                                   LinkedHashMap<String, Object[]> params, Window owner) {
        return showForBuiltIn(indicatorName, symbolName, params, owner, null, null, null);
    }

    /**
     * Builds the dialog from the map and optional saved buffer arrays, then blocks until it
     * closes.
     */
    public static IndicatorSettings showForBuiltIn(String indicatorName, String symbolName,
                                                   LinkedHashMap<String, Object[]> params, Window owner,
                                                   int[] colors, int[] widths, int[] styles) {
        IndicatorSettingsDialog dialog = new IndicatorSettingsDialog(indicatorName, symbolName, params, owner, colors, widths, styles);
        return dialog.showAndGetSettings();
    }

    /**
     * Delegates with no buffer overrides, so only the built-in buffer defaults apply.
     */
    private IndicatorSettingsDialog(String indicatorName, String symbolName, LinkedHashMap<String, Object[]> params, Window owner) {
        this(indicatorName, symbolName, params, owner, null, null, null);
    }

    /**
     * Each map entry holds a type string at [0] and a default value at [1], so "Period" might map
     * to {"int", 14}. That object becomes the row value without parsing, and its String.valueOf
     * form becomes the default text used by Reset. A non-String type or an array shorter than two
     * throws during construction.
     */
    private IndicatorSettingsDialog(String indicatorName, String symbolName, LinkedHashMap<String, Object[]> params, Window owner,
                                    int[] colors, int[] widths, int[] styles) {
        this.indicatorFile = null;
        this.symbolName = symbolName;
        this.settings = new IndicatorSettings();
        this.settings.indicatorName = indicatorName;
        this.settings.symbolName = symbolName;

        // An explicit owner wins; otherwise the first showing Stage is used, as in the file
        // constructor.
        if (owner == null) {
            for (javafx.stage.Window window : Window.getWindows()) {
                if (window instanceof Stage && window.isShowing()) {
                    initOwner(window);
                    break;
                }
            }
        } else {
            initOwner(owner);
        }

        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Custom Indicator - " + indicatorName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(450);

        try (java.io.InputStream iconStream = getClass().getResourceAsStream("/icons/indicator.png")) {
            getIcons().add(new Image(iconStream));
        } catch (Exception e) {}

        // Rows follow the map's insertion order, which LinkedHashMap keeps.
        if (params != null) {
            for (Map.Entry<String, Object[]> entry : params.entrySet()) {
                String varName = entry.getKey();
                Object[] value = entry.getValue();
                String type = (String) value[0];
                Object defaultValue = value[1];
                String defaultStr = String.valueOf(defaultValue);

                parameterRows.add(new ParameterRow(type, varName, defaultValue, defaultStr));
            }
        }

        System.out.println("✅ Built-in indicator dialog: " + indicatorName + " with " + parameterRows.size() + " parameters");

        // Built-in defaults come first and saved values are copied over them one element at a
        // time, up to the shorter array. With Bollinger Bands defaults and two saved colors,
        // buffers 0 and 1 change and buffer 2 keeps its default. For a name with no defaults the
        // arrays are null and every override is skipped.
        initBuiltInBuffers(indicatorName);
        // Gespeicherte Buffer-Farben/Style ueberschreiben Defaults
        if (colors != null && bufferColors != null) {
            for (int i = 0; i < Math.min(colors.length, bufferColors.length); i++) bufferColors[i] = colors[i];
        }
        if (widths != null && bufferWidths != null) {
            for (int i = 0; i < Math.min(widths.length, bufferWidths.length); i++) bufferWidths[i] = widths[i];
        }
        if (styles != null && bufferStyles != null) {
            for (int i = 0; i < Math.min(styles.length, bufferStyles.length); i++) bufferStyles[i] = styles[i];
        }
        buildUI();
    }

    /**
     * First maps the display names in the first switch to short keys; any other name is used as
     * is, so "MACD" or "ADX" must arrive exactly so spelled. A null name throws
     * NullPointerException in the switch. A key with no case below leaves bufferCount at 0 and the
     * arrays null; every case sets the count and four arrays of that same length.
     */
    private void initBuiltInBuffers(String name) {
        // Map displayNames to internal indicator names
        String mapped = name;
        switch (name) {
            case "Moving Average (SMA)": mapped = "SMA"; break;
            case "Exponential MA (EMA)": mapped = "EMA"; break;
            case "Bollinger Bands": mapped = "BollingerBands"; break;
            case "Parabolic SAR": mapped = "ParabolicSAR"; break;
            case "Stochastic Oscillator": mapped = "Stochastic"; break;
            case "Williams %R": mapped = "Williams"; break;
            case "Standard Deviation": mapped = "StdDev"; break;
            case "Money Flow Index": mapped = "MFI"; break;
            case "Accumulation/Distribution": mapped = "AD"; break;
            case "Awesome Oscillator": mapped = "AO"; break;
            case "Gator Oscillator": mapped = "GatorOscillator"; break;
            case "Market Facilitation Index": mapped = "BW_MFI"; break;
            case "Relative Strength Index (RSI)": mapped = "RSI"; break;
            case "Commodity Channel Index (CCI)": mapped = "CCI"; break;
            case "Average True Range (ATR)": mapped = "ATR"; break;
            case "Force Index": mapped = "ForceIndex"; break;
            case "On Balance Volume": mapped = "OBV"; break;
            case "Bears Power": mapped = "BearsPower"; break;
            case "Bulls Power": mapped = "BullsPower"; break;
        }

        switch (mapped) {
            case "SMA": case "EMA":
                bufferCount = 1; bufferLabels = new String[]{"Line"};
                bufferColors = new int[]{0xFF8C00}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "BollingerBands":
                bufferCount = 3; bufferLabels = new String[]{"Upper Band", "Middle Band", "Lower Band"};
                bufferColors = new int[]{0x808080, 0xFF0000, 0x808080}; bufferWidths = new int[]{1, 1, 1}; bufferStyles = new int[]{0, 0, 0};
                break;
            case "Envelopes":
                bufferCount = 2; bufferLabels = new String[]{"Upper", "Lower"};
                bufferColors = new int[]{0x0000FF, 0xFF0000}; bufferWidths = new int[]{1, 1}; bufferStyles = new int[]{0, 0};
                break;
            case "Ichimoku":
                bufferCount = 5; bufferLabels = new String[]{"Tenkan-sen", "Kijun-sen", "Senkou Span A", "Senkou Span B", "Chikou Span"};
                bufferColors = new int[]{0xFF0000, 0x0000FF, 0x228B22, 0xFF4500, 0x808080}; bufferWidths = new int[]{1, 1, 1, 1, 1}; bufferStyles = new int[]{0, 0, 0, 0, 0};
                break;
            case "ParabolicSAR":
                bufferCount = 1; bufferLabels = new String[]{"SAR"};
                bufferColors = new int[]{0x00FF00}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "RSI":
                bufferCount = 1; bufferLabels = new String[]{"RSI"};
                bufferColors = new int[]{0x1E90FF}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "MACD":
                bufferCount = 3; bufferLabels = new String[]{"MACD Line", "Signal Line", "Histogram"};
                bufferColors = new int[]{0xC0C0C0, 0xFF0000, 0x006400}; bufferWidths = new int[]{1, 1, 1}; bufferStyles = new int[]{0, 0, 0};
                break;
            case "Stochastic":
                bufferCount = 2; bufferLabels = new String[]{"%K", "%D"};
                bufferColors = new int[]{0x00FF00, 0xFF0000}; bufferWidths = new int[]{1, 1}; bufferStyles = new int[]{0, 2};
                break;
            case "CCI":
                bufferCount = 1; bufferLabels = new String[]{"CCI"};
                bufferColors = new int[]{0x008000}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "Williams":
                bufferCount = 1; bufferLabels = new String[]{"%R"};
                bufferColors = new int[]{0x00FF00}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "Momentum":
                bufferCount = 1; bufferLabels = new String[]{"Momentum"};
                bufferColors = new int[]{0x0000FF}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "DeMarker":
                bufferCount = 1; bufferLabels = new String[]{"DeMarker"};
                bufferColors = new int[]{0x008080}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "BearsPower":
            case "BullsPower":
                // Both keys share one entry and use the key itself as the buffer label.
                bufferCount = 1; bufferLabels = new String[]{mapped};
                bufferColors = new int[]{0xC0C0C0}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "ADX":
                bufferCount = 3; bufferLabels = new String[]{"ADX", "+DI", "-DI"};
                bufferColors = new int[]{0xFFD700, 0x00FF00, 0xFF0000}; bufferWidths = new int[]{1, 1, 1}; bufferStyles = new int[]{0, 0, 0};
                break;
            case "ATR": case "StdDev": case "ForceIndex": case "OBV": case "MFI":
                // Single-buffer indicators that share one default color; each labels its buffer
                // with its own key.
                bufferCount = 1; bufferLabels = new String[]{mapped};
                bufferColors = new int[]{0x0000FF}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "Alligator":
                bufferCount = 3; bufferLabels = new String[]{"Jaw (Blue)", "Teeth (Red)", "Lips (Green)"};
                bufferColors = new int[]{0x0000FF, 0xFF0000, 0x00FF00}; bufferWidths = new int[]{1, 1, 1}; bufferStyles = new int[]{0, 0, 0};
                break;
            case "AO":
                bufferCount = 1; bufferLabels = new String[]{"Awesome Oscillator"};
                bufferColors = new int[]{0x4CAF50}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "Fractals":
                bufferCount = 2; bufferLabels = new String[]{"Fractal Up", "Fractal Down"};
                bufferColors = new int[]{0x008000, 0xFF0000}; bufferWidths = new int[]{1, 1}; bufferStyles = new int[]{0, 0};
                break;
            case "GatorOscillator":
                bufferCount = 2; bufferLabels = new String[]{"Upper Histogram", "Lower Histogram"};
                bufferColors = new int[]{0x4CAF50, 0xFF0000}; bufferWidths = new int[]{1, 1}; bufferStyles = new int[]{0, 0};
                break;
            case "BW_MFI":
                bufferCount = 1; bufferLabels = new String[]{"MFI"};
                bufferColors = new int[]{0x4CAF50}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
            case "AD":
                bufferCount = 1; bufferLabels = new String[]{"A/D"};
                bufferColors = new int[]{0x0000FF}; bufferWidths = new int[]{1}; bufferStyles = new int[]{0};
                break;
        }
    }

    /**
     * Result value passed back to callers. Its buffer arrays are created by the OK handler with
     * bufferCount entries each and stay null when no buffer controls existed; inputParameters
     * keeps row order.
     */
    public static class IndicatorSettings {
        public String indicatorName;
        public String symbolName;
        public Map<String, Object> inputParameters = new LinkedHashMap<>();
        public Map<String, String> colorSettings = new LinkedHashMap<>();
        public List<Double> levels = new ArrayList<>();
        public boolean showInDataWindow = true;
        public boolean confirmed = false;
        public int bufferCount = 0;
        public int[] bufferColors;
        public int[] bufferWidths;
        public int[] bufferStyles;
        public String[] bufferLabels;
    }

    // ================== CELL FACTORIES ==================
    private class MetaTraderValueCell extends TableCell<ParameterRow, Object> {
        /**
         * TableView reuses one cell for many rows over time. The checkbox and text field are
         * created once and kept, currentRow names the row their listeners write to, and updating
         * is true while the cell itself sets control values, so listeners do not write those
         * values back.
         */
        private TextField textField;
        private CheckBox checkBox;
        private HBox colorPickerBox;
        private javafx.scene.shape.Rectangle colorPreview;
        private Label colorLabel;
        private Button dropdownBtn;
        private ParameterRow currentRow;
        private boolean updating = false;

        /**
         * An empty cell clears its content and nulls currentRow so the kept listeners stop
         * writing. Otherwise the row's type picks a checkbox for bool, a swatch with a dropdown
         * for color, or a text field for every other type.
         */
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null);
                setText(null);
                setStyle("-fx-background-color: transparent;");
                currentRow = null;
                return;
            }

            ParameterRow row = getTableRow().getItem();
            setStyle("-fx-background-color: transparent; -fx-padding: 3 8;");

            String type = row.getType().toLowerCase();

            // Setting the checkbox under the updating flag keeps its listener from writing back,
            // so a String "TRUE" stays a String until the user clicks; Boolean.parseBoolean of
            // "TRUE" or Boolean true checks the box.
            if (type.equals("bool")) {
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    checkBox.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
                    checkBox.selectedProperty().addListener((obs, old, newVal) -> {
                        if (currentRow != null && !updating) {
                            currentRow.setValue(newVal);
                        }
                    });
                }
                currentRow = row;
                updating = true;
                checkBox.setSelected(Boolean.parseBoolean(String.valueOf(item)));
                updating = false;
                setGraphic(checkBox);
                setText(null);
            } else if (type.equals("color")) {
                colorPickerBox = new HBox(5);
                colorPickerBox.setAlignment(Pos.CENTER_LEFT);

                String hex = colorValueToHex(item);

                colorPreview = new javafx.scene.shape.Rectangle(20, 14);
                colorPreview.setStroke(Color.GRAY);
                try { colorPreview.setFill(Color.web(hex)); } catch (Exception e) { colorPreview.setFill(Color.WHITE); }

                String colorName = getColorName(hex);
                colorLabel = new Label(colorName);
                colorLabel.setStyle("-fx-text-fill: " + TEXT_COLOR + ";");
                colorLabel.setPrefWidth(120);

                dropdownBtn = new Button("▼");
                dropdownBtn.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");

                currentRow = row;
                dropdownBtn.setOnAction(e -> showColorGridPopup(currentRow));

                colorPickerBox.getChildren().addAll(colorPreview, colorLabel, dropdownBtn);
                setGraphic(colorPickerBox);
                setText(null);
            } else {
                if (textField == null) {
                    textField = new TextField();
                    textField.setStyle("-fx-background-color: white; -fx-text-fill: " + TEXT_COLOR + "; -fx-border-color: #ccc;");
                    textField.textProperty().addListener((obs, old, newVal) -> {
                        if (currentRow != null && !updating) {
                            updating = true;
                            currentRow.setValue(newVal);
                            updating = false;
                        }
                    });
                    textField.focusedProperty().addListener((obs, was, isFocused) -> {
                        // Select-all is deferred with runLater so it is applied after the focus
                        // change has been processed.
                        if (isFocused) Platform.runLater(() -> textField.selectAll());
                    });
                }

                currentRow = row;
                // A null value is shown as the text "null".
                String val = String.valueOf(item);
                if (!val.equals(textField.getText())) {
                    updating = true;
                    textField.setText(val);
                    updating = false;
                }
                setGraphic(textField);
                setText(null);
            }
        }

        /**
         * Builds a popup with a None button, one swatch per MT_COLOR_GRID entry, and a Custom
         * button. None stores the text "None"; a swatch stores its hex string; both redraw this
         * cell's preview and close the popup. The popup opens at the dropdown button's bottom-left
         * corner in screen coordinates.
         */
        private void showColorGridPopup(ParameterRow row) {
            javafx.stage.Popup popup = new javafx.stage.Popup();
            popup.setAutoHide(true);

            VBox popupContent = new VBox(5);
            popupContent.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");

            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(196);
            noneBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneBtn.setOnAction(e -> {
                row.setValue("None");
                updateColorDisplay("None");
                popup.hide();
            });

            GridPane colorGrid = new GridPane();
            colorGrid.setHgap(2);
            colorGrid.setVgap(2);

            for (int r = 0; r < MT_COLOR_GRID.length; r++) {
                for (int c = 0; c < MT_COLOR_GRID[r].length; c++) {
                    final String hex = MT_COLOR_GRID[r][c];
                    javafx.scene.shape.Rectangle swatch = new javafx.scene.shape.Rectangle(22, 18);
                    try { swatch.setFill(Color.web(hex)); } catch (Exception e) { swatch.setFill(Color.WHITE); }
                    swatch.setStroke(Color.LIGHTGRAY);
                    swatch.setStrokeWidth(0.5);
                    // Hovering thickens the swatch border to black; leaving restores the thin
                    // light grey border.
                    swatch.setOnMouseEntered(e -> { swatch.setStroke(Color.BLACK); swatch.setStrokeWidth(1.5); });
                    swatch.setOnMouseExited(e -> { swatch.setStroke(Color.LIGHTGRAY); swatch.setStrokeWidth(0.5); });
                    swatch.setOnMouseClicked(e -> {
                        row.setValue(hex);
                        updateColorDisplay(hex);
                        popup.hide();
                    });
                    colorGrid.add(swatch, c, r);
                }
            }

            Button customBtn = new Button("Custom");
            customBtn.setPrefWidth(196);
            customBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            // Custom closes the popup, then starts the Swing color chooser from the current value
            // when it is "#RRGGBB" text; any other value, or text too short to parse, keeps white.
            // A cancelled chooser returns null and leaves the value unchanged; otherwise the color
            // is stored as uppercase hex, for example "#1E90FF".
            customBtn.setOnAction(e -> {
                popup.hide();
                java.awt.Color initialColor = java.awt.Color.WHITE;
                try {
                    String current = String.valueOf(row.getValue());
                    if (current.startsWith("#")) {
                        int r2 = Integer.parseInt(current.substring(1, 3), 16);
                        int g2 = Integer.parseInt(current.substring(3, 5), 16);
                        int b2 = Integer.parseInt(current.substring(5, 7), 16);
                        initialColor = new java.awt.Color(r2, g2, b2);
                    }
                } catch (Exception ex) {}

                // JColorChooser auf dem EDT ausführen
                final java.awt.Color finalInitialColor = initialColor;
                // A one-element array lets the Swing lambda hand back its result, since a lambda
                // can capture only effectively final variables.
                final java.awt.Color[] resultHolder = new java.awt.Color[1];

                try {
                    // invokeAndWait runs the chooser on the Swing event thread and blocks here
                    // until it returns; any exception is printed and leaves the result null.
                    javax.swing.SwingUtilities.invokeAndWait(() -> {
                        resultHolder[0] = javax.swing.JColorChooser.showDialog(null, "Custom Color", finalInitialColor);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                java.awt.Color newColor = resultHolder[0];
                if (newColor != null) {
                    String hexColor = String.format("#%02X%02X%02X", newColor.getRed(), newColor.getGreen(), newColor.getBlue());
                    row.setValue(hexColor);
                    updateColorDisplay(hexColor);
                }
            });

            popupContent.getChildren().addAll(noneBtn, colorGrid, customBtn);
            popup.getContent().add(popupContent);

            popup.show(dropdownBtn,
                    dropdownBtn.localToScreen(0, 0).getX(),
                    dropdownBtn.localToScreen(0, 0).getY() + dropdownBtn.getHeight());
        }

        /**
         * Redraws only the preview and label fields, which belong to the controls this cell built
         * last. "None" makes the swatch transparent and text Color.web rejects makes it white; the
         * label shows getColorName's result, so "#FF0000" reads "Red" and "#1E90FF" reads as
         * itself.
         */
        private void updateColorDisplay(String colorHex) {
            if (colorPreview != null) {
                try {
                    if ("None".equalsIgnoreCase(colorHex)) {
                        colorPreview.setFill(Color.TRANSPARENT);
                    } else {
                        colorPreview.setFill(Color.web(colorHex));
                    }
                } catch (Exception e) { colorPreview.setFill(Color.WHITE); }
            }
            if (colorLabel != null) {
                colorLabel.setText(getColorName(colorHex));
            }
        }
    }


}
