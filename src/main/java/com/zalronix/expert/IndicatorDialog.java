/*
 * Builds a modal JavaFX window where the user edits an indicator's input values and per-buffer
 * colour, width and line style, and returns those choices as an IndicatorResult. A script file is
 * scanned with regular expressions to get its inputs and buffers; built-in indicators are instead
 * described by a map of input specs plus an optional buffer preset. Buffer fields must be set
 * before buildUi, because the Colors tab reads them once when it is created. The table cells and
 * colour popups write their edits into InputParameter values, and the OK handler reads those
 * values and the Colors-tab controls into the result. Load and Save store the same state in a
 * properties file with the .set extension.
 */
package com.zalronix.expert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

/**
 * IndicatorDialog - Modal dialog for custom indicators/scripts parameter configuration.
 * 
 * Features:
 * - Variable column with colored icon badge + names
 * - 4 tabs: Common | Inputs | Colors | Visualization
 * - Full color parameters with inline dropdown palette + None option
 * - Load/Save preset functionality (.set extension)
 */
public class IndicatorDialog extends Stage {
    
    /**
     * CSS colour constants joined into inline style strings; only some of them are read in this
     * class.
     */
    private static final String ACCENT_COLOR = "#1a5fb4";
    private static final String DARK_BLUE = "#0d47a1";
    private static final String LIGHT_GRAY = "#f5f5f5";
    private static final String WHITE_COLOR = "#ffffff";
    private static final String BLACK_COLOR = "#000000";
    private static final String SELECTION_COLOR = "#cce5ff";

    // Color palette (8 columns × 7 rows)
    private static final String[][] COLOR_PALETTE = {
        // Row 1 - Dark/standard colors
        {"#000000", "#696969", "#808080", "#000080", "#0000FF", "#008080", "#008000", "#808000"},
        // Row 2
        {"#800000", "#800080", "#C0C0C0", "#00FFFF", "#00FF00", "#FFFF00", "#FF00FF", "#FF0000"},
        // Row 3 - Light/pastel colors
        {"#FFFFFF", "#ADD8E6", "#90EE90", "#FFFFE0", "#FFB6C1", "#FFA07A", "#E0FFFF", "#FAFAD2"},
        // Row 4
        {"#D3D3D3", "#87CEEB", "#98FB98", "#F0E68C", "#DDA0DD", "#F08080", "#B0E0E6", "#AFEEEE"},
        // Row 5
        {"#E6E6FA", "#FFF0F5", "#FFF5EE", "#FFD700", "#FFA500", "#FF6347", "#FF4500", "#DC143C"},
        // Row 6
        {"#8B0000", "#B22222", "#A52A2A", "#D2691E", "#CD853F", "#228B22", "#2E8B57", "#3CB371"},
        // Row 7
        {"#00FA9A", "#4169E1", "#6495ED", "#1E90FF", "#00BFFF", "#87CEFA", "#6A5ACD", "#483D8B"}
    };

    // Color name mapping (hex -> name) for display labels
    private static final java.util.Map<String, String> COLOR_NAMES = new java.util.LinkedHashMap<>();
    static {
        // Keys are upper-case hex codes, so every lookup upper-cases its input first. Insertion
        // order also decides which entry colorName returns when it matches by name.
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
     * Plain value holder that the caller gets back from awaitResult. It is filled only by the OK
     * handler; Cancel or closing the window leaves confirmed false and the maps empty.
     */
    public static class IndicatorResult {
        public String indicatorName;
        public String symbolName;
        /**
         * Keyed by variable name in table order; values are Integer, Double, Boolean or String,
         * depending on the parameter type and on whether the text could be parsed.
         */
        public Map<String, Object> parameterValues = new LinkedHashMap<>();
        public Map<String, String> stringParams = new LinkedHashMap<>();
        public List<Double> levels = new ArrayList<>();
        public boolean showInDataWindow = true;
        /**
         * Starts false and is set to true only by the OK button, so closing the window any other
         * way reads as cancelled.
         */
        public boolean confirmed = false;
        
        // Buffer styling
        public int bufferCount = 0;
        /**
         * Null until OK is pressed with at least one buffer row; then the four arrays have
         * bufferCount entries, and colours are packed as 0xRRGGBB integers.
         */
        public int[] bufferColors;
        public int[] bufferWidths;
        public int[] bufferStyles;
        public String[] bufferLabels;
    }
    
    // Input parameter model
    public static class InputParameter {
        /**
         * Icon colour and symbol come from the type once at construction and are not changed
         * later.
         */
        private SimpleObjectProperty<String> iconColor;
        private SimpleStringProperty iconSymbol;
        private SimpleStringProperty variable;
        /**
         * Holds the current edited value. Text edits store a String here even for int and double
         * types, and the OK handler converts it back.
         */
        private SimpleObjectProperty<Object> value;
        private String type;
        /**
         * Raw default text, already stripped of surrounding quotes, that resetToDefaults parses
         * again with parseValue.
         */
        private String defaultValue;
        
        /**
         * The type string is kept exactly as given, so callers compare it with toLowerCase. A null
         * type would fail inside iconColorFor.
         */
        public InputParameter(String type, String variable, Object value, String defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.iconColor = new SimpleObjectProperty<>(iconColorFor(type));
            this.iconSymbol = new SimpleStringProperty(iconSymbolFor(type));
            this.variable = new SimpleStringProperty(variable);
            this.value = new SimpleObjectProperty<>(value);
        }
        
        /**
         * Type matching ignores case, so "INT" and "int" get the same badge. Any type outside the
         * six known names falls to the default colour.
         */
        private static String iconColorFor(String type) {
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
         * The symbol is the text that IconCell shows inside the badge; unknown types show a
         * question mark.
         */
        private static String iconSymbolFor(String type) {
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
        
        /**
         * The property accessors are what the table's cell value factories bind to, so a setValue
         * call reaches the bound cells.
         */
        public String getIconColor() { return iconColor.get(); }
        public String getIconSymbol() { return iconSymbol.get(); }
        public String getVariable() { return variable.get(); }
        public Object getValue() { return value.get(); }
        public void setValue(Object v) { this.value.set(v); }
        public String getType() { return type; }
        public String getDefaultValue() { return defaultValue; }
        public SimpleObjectProperty<String> iconColorProperty() { return iconColor; }
        public SimpleStringProperty iconSymbolProperty() { return iconSymbol; }
        public SimpleStringProperty variableProperty() { return variable; }
        public SimpleObjectProperty<Object> valueProperty() { return value; }
    }
    
    /**
     * The single result object given back by awaitResult; the button handlers write into it.
     */
    private IndicatorResult result;
    /**
     * Null for built-in indicators. savePreset checks this to choose the comment text in the
     * preset file.
     */
    private File indicatorFile;
    private String symbolName;
    /**
     * Backs the Inputs table directly, so adding to this list adds table rows.
     */
    private ObservableList<InputParameter> params = FXCollections.observableArrayList();
    private TableView<InputParameter> paramTable;

    // Buffer styling
    private int bufferCount = 0;
    private int[] bufferColors;
    private int[] bufferWidths;
    private int[] bufferStyles;
    private String[] bufferLabels;
    /**
     * Parallel lists, one entry per Colors-tab row at the same buffer index. They are cleared and
     * refilled on each build and read by Save, Load and OK.
     */
    private List<Button> colorButtons = new java.util.ArrayList<>();
    private List<ComboBox<String>> widthCombos = new java.util.ArrayList<>();
    private List<ComboBox<String>> styleCombos = new java.util.ArrayList<>();

    // Last used directory for file dialogs
    private static File lastDirectory = null;

    // Display names for the Style combo, indexed by style number
    private static final String[] STYLE_NAMES = {"Solid", "Dash", "Dot", "DashDot", "DashDotDot"};
    
    // ================================================================
    // PARSING FROM .bsl FILE
    // ================================================================
    
    public IndicatorDialog(File indicatorFile, String symbolName) {
        // The file path is kept so parseInputs can read it. The display name drops every
        // occurrence of ".bsl" and ".bsi", for example "Trend.bsl" becomes "Trend".
        this.indicatorFile = indicatorFile;
        this.symbolName = symbolName;
        this.result = new IndicatorResult();
        this.result.indicatorName = indicatorFile.getName().replace(".bsl", "").replace(".bsi", "");
        this.result.symbolName = symbolName;
        
        // Uses the first showing Stage as the owner. initOwner has to run before the window is
        // shown, which is why this happens in the constructor.
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage && w.isShowing()) {
                initOwner(w);
                break;
            }
        }
        
        // APPLICATION_MODAL blocks input to every other window while showAndWait is waiting in
        // awaitResult.
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setTitle("Custom Indicator - " + result.indicatorName);
        setResizable(true);
        setMinWidth(550);
        setMinHeight(450);
        
        // Any failure while loading the icon is swallowed, so the dialog still opens with no
        // custom icon.
        try (java.io.InputStream iconStream = getClass().getResourceAsStream("/icons/indicator.png")) {
            getIcons().add(new Image(iconStream));
        } catch (Exception e) {}
        
        // Parsing has to finish before buildUi, because the Inputs table and the Colors tab are
        // built from params and the buffer fields.
        parseInputs();
        buildUi();
    }
    
    /**
     * Any read or parse error is only logged, leaving whatever inputs were found before the
     * failure. The dialog still opens, possibly with an empty table.
     */
    private void parseInputs() {
        try {
            // Uses the platform default charset to turn the file bytes into text.
            String content = new String(Files.readAllBytes(indicatorFile.toPath()));

            // Matches declarations such as "input int Period = 14;", giving type "int", name
            // "Period" and default "14". Because the default runs to the first semicolon, it may
            // include trailing text such as a comment placed before the semicolon.
            Pattern pattern = Pattern.compile(
                "(?:input|extern)\\s+(int|double|string|bool|color|datetime)\\s+(\\w+)\\s*=\\s*([^;]+);",
                Pattern.CASE_INSENSITIVE
            );

            Matcher matcher = pattern.matcher(content);
            // Each match becomes one row, in file order; a variable declared twice gives two rows.
            while (matcher.find()) {
                String type = matcher.group(1);
                String name = matcher.group(2);
                String defaultValueStr = matcher.group(3).trim();

                // Only a value both starting and ending with a double quote is unquoted, for
                // example "\"EURUSD\"" becomes "EURUSD". The unquoted text is also kept as the
                // reset default.
                if (defaultValueStr.startsWith("\"") && defaultValueStr.endsWith("\"")) {
                    defaultValueStr = defaultValueStr.substring(1, defaultValueStr.length() - 1);
                }

                // parseValue falls back to the raw string, so an int default like "14 // period"
                // stays a String rather than causing an error.
                Object defaultValue = parseValue(type, defaultValueStr);
                params.add(new InputParameter(type, name, defaultValue, defaultValueStr));
            }

            System.out.println("✅ Parsed " + params.size() + " input parameters from " + indicatorFile.getName());

            // Parse indicator buffers for color/style configuration
            parseBuffers(content);

        } catch (Exception e) {
            System.err.println("⚠️ Error parsing indicator file: " + e.getMessage());
        }
    }

    /**
     * Parse #property indicator_buffers N, IndicatorBuffers(N) and SetIndexBuffer/SetIndexLabel/SetIndexStyle calls
     * to determine buffer count, labels, and initial style settings.
     */
    private void parseBuffers(String content) {
        // The count is the largest of three sources. For example "#property indicator_buffers 2",
        // "IndicatorBuffers(3)" and "SetIndexBuffer(4, ...)" give 5.
        int declaredBuffers = 0;

        // Check #property indicator_buffers N
        Matcher propMatcher = Pattern.compile(
            "#property\\s+indicator_buffers\\s+(\\d+)", Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // Only the first #property match is used; later ones are ignored.
        if (propMatcher.find()) {
            declaredBuffers = Integer.parseInt(propMatcher.group(1));
        }

        // Check IndicatorBuffers(N) call
        Matcher ibMatcher = Pattern.compile(
            "IndicatorBuffers\\s*\\(\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // Like the property check, only the first IndicatorBuffers call is considered.
        if (ibMatcher.find()) {
            declaredBuffers = Math.max(declaredBuffers, Integer.parseInt(ibMatcher.group(1)));
        }

        // Also count SetIndexBuffer calls to catch highest index
        Matcher sibMatcher = Pattern.compile(
            "SetIndexBuffer\\s*\\(\\s*(\\d+)", Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // Every SetIndexBuffer call is scanned, and index N needs N+1 slots, so SetIndexBuffer(0,
        // x) alone gives a count of 1.
        while (sibMatcher.find()) {
            int idx = Integer.parseInt(sibMatcher.group(1));
            declaredBuffers = Math.max(declaredBuffers, idx + 1);
        }

        // With no buffers the arrays stay null and bufferCount stays 0, and buildColorsTab then
        // shows its hint text instead of a grid.
        if (declaredBuffers <= 0) {
            return; // No buffers found
        }

        // The arrays are sized from the final count, so every label, style or colour index checked
        // below must be smaller than bufferCount.
        bufferCount = declaredBuffers;
        bufferColors = new int[bufferCount];
        bufferWidths = new int[bufferCount];
        bufferStyles = new int[bufferCount];
        bufferLabels = new String[bufferCount];

        // Default colors (cycle through a palette)
        int[] defaultPalette = {
            0xFF0000, 0x0000FF, 0x00FF00, 0xFF00FF,
            0xFFD700, 0x00FFFF, 0xFF8C00, 0x808080
        };

        // Default colours cycle through the eight palette entries, so buffer 9 gets the same
        // colour as buffer 1 (9 mod 8 = 1).
        for (int i = 0; i < bufferCount; i++) {
            bufferColors[i] = defaultPalette[i % defaultPalette.length];
            bufferWidths[i] = 1;
            bufferStyles[i] = 0; // Solid
            bufferLabels[i] = "Buffer " + i;
        }

        // Parse SetIndexLabel calls: SetIndexLabel(N, "label")
        Matcher labelMatcher = Pattern.compile(
            "SetIndexLabel\\s*\\(\\s*(\\d+)\\s*,\\s*\"([^\"]*)\"\\s*\\)",
            Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // A label for an index at or beyond the count is skipped, which keeps the array writes in
        // bounds.
        while (labelMatcher.find()) {
            int idx = Integer.parseInt(labelMatcher.group(1));
            // A later SetIndexLabel for the same index overwrites an earlier one.
            if (idx < bufferCount) {
                bufferLabels[idx] = labelMatcher.group(2);
            }
        }

        // Parse SetIndexStyle calls for initial style/width/color hints
        // SetIndexStyle(N, type[, style[, width[, color]]])
        Matcher styleMatcher = Pattern.compile(
            "SetIndexStyle\\s*\\(\\s*(\\d+)\\s*,\\s*([^,)]+)(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?\\s*\\)",
            Pattern.CASE_INSENSITIVE
        ).matcher(content);
        // The optional groups capture the third, fourth and fifth arguments. For "SetIndexStyle(0,
        // DRAW_LINE, 2, 3)" the style is 2, the width is 3 and the colour stays at its default.
        while (styleMatcher.find()) {
            int idx = Integer.parseInt(styleMatcher.group(1));
            // Arguments that are not integer literals, such as named constants, fail parseInt in
            // the catches below, and the defaults set above are kept.
            if (idx < bufferCount) {
                // group(2) = draw type name or number
                if (styleMatcher.group(3) != null) {
                    // group(3) = style
                    try { bufferStyles[idx] = Integer.parseInt(styleMatcher.group(3).trim()); } catch (Exception ignored) {}
                }
                if (styleMatcher.group(4) != null) {
                    // group(4) = width
                    try { bufferWidths[idx] = Integer.parseInt(styleMatcher.group(4).trim()); } catch (Exception ignored) {}
                }
                // Only decimal integer text is accepted. "255" gives 0x0000FF, while a name
                // starting with "clr" or a C'…' literal keeps the default palette colour.
                if (styleMatcher.group(5) != null) {
                    // group(5) = color
                    String colorStr = styleMatcher.group(5).trim();
                    // Only plain integer colors are taken over
                    if (!colorStr.startsWith("clr") && !colorStr.startsWith("C'")) {
                        // Any other non-numeric colour text fails parseInt here and is ignored as
                        // well.
                        try {
                            bufferColors[idx] = Integer.parseInt(colorStr);
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        // Logged only when at least one buffer was found, because the zero-buffer case returns
        // earlier.
        System.out.println("✅ Parsed " + bufferCount + " buffers from " + indicatorFile.getName());
    }
    
    /**
     * Type matching ignores case. Unparseable numbers come back as the original String instead of
     * throwing, so a caller always gets a value.
     */
    private Object parseValue(String type, String value) {
        try {
            switch (type.toLowerCase()) {
                case "int": return Integer.parseInt(value);
                case "double": return Double.parseDouble(value);
                // Any text other than "true" in any case becomes false, so "1" or "yes" gives
                // false.
                case "bool": return value.equalsIgnoreCase("true");
                default: return value;
            }
        } catch (Exception e) {
            // For example "abc" given as an int returns "abc". The table then shows it as typed,
            // and the OK handler tries the conversion again.
            return value;
        }
    }
    
    // ================================================================
    // BUILD UI
    // ================================================================
    
    private void buildUi() {
        // Replaces the whole scene each time it runs. editIndicator depends on this to rebuild the
        // Colors tab after swapping in existing buffer settings.
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: " + LIGHT_GRAY + ";");

        // Tabs cannot be closed, so all four always stay in the pane.
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + LIGHT_GRAY + ";");

        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", buildInputsTab());
        Tab colorsTab = new Tab("Colors", buildColorsTab());
        Tab visualizationTab = new Tab("Visualization", buildVisualizationTab());

        tabPane.getTabs().addAll(commonTab, inputsTab, colorsTab, visualizationTab);
        // The Inputs tab is selected at start even though Common comes first in the tab order.
        tabPane.getSelectionModel().select(inputsTab);

        root.setCenter(tabPane);
        root.setBottom(buildButtonBar());

        // The scene starts at the same 550×450 size that the constructors set as the minimum
        // window size.
        Scene scene = new Scene(root, 550, 450);
        setScene(scene);
    }
    
    /**
     * Read-only view of the indicator and symbol names; the fields are not editable, so nothing
     * here feeds back into the result.
     */
    private VBox createCommonTab() {
        VBox tab = new VBox(15);
        tab.setPadding(new Insets(20));
        tab.setStyle("-fx-background-color: " + LIGHT_GRAY + ";");
        
        HBox nameRow = new HBox(10);
        nameRow.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label("Indicator:");
        nameLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + BLACK_COLOR + ";");
        nameLabel.setPrefWidth(100);
        TextField nameField = new TextField(result.indicatorName);
        nameField.setEditable(false);
        nameField.setPrefWidth(300);
        nameField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + BLACK_COLOR + ";");
        nameRow.getChildren().addAll(nameLabel, nameField);
        
        HBox symbolRow = new HBox(10);
        symbolRow.setAlignment(Pos.CENTER_LEFT);
        Label symbolLabel = new Label("Symbol:");
        symbolLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + BLACK_COLOR + ";");
        symbolLabel.setPrefWidth(100);
        TextField symbolField = new TextField(symbolName);
        symbolField.setEditable(false);
        symbolField.setPrefWidth(300);
        symbolField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + BLACK_COLOR + ";");
        symbolRow.getChildren().addAll(symbolLabel, symbolField);
        
        tab.getChildren().addAll(nameRow, symbolRow);
        return tab;
    }
    
    // ================================================================
    // INPUTS TAB — 3 columns
    // ================================================================
    
    @SuppressWarnings("unchecked")
    private BorderPane buildInputsTab() {
        // The right-hand Load and Save buttons work on both the input values and the Colors-tab
        // buffer settings.
        BorderPane tab = new BorderPane();
        tab.setPadding(new Insets(10));
        tab.setStyle("-fx-background-color: " + LIGHT_GRAY + ";");
        
        // The table is bound to params, so rows follow that list. paramTable is replaced each time
        // buildUi runs.
        paramTable = new TableView<>(params);
        // Editing happens through the controls inside ParameterValueCell rather than the table's
        // own cell editing, so no column defines an edit commit.
        paramTable.setEditable(true);
        paramTable.setStyle(
            "-fx-background-color: " + WHITE_COLOR + "; " +
            "-fx-table-cell-border-color: #e0e0e0; " +
            "-fx-selection-bar: " + SELECTION_COLOR + "; " +
            "-fx-selection-bar-non-focused: " + SELECTION_COLOR + ";"
        );
        
        // Column 1: Icon (No header)
        TableColumn<InputParameter, String> iconCol = new TableColumn<>("");
        iconCol.setPrefWidth(35);
        iconCol.setSortable(false);
        // The icon column's cell value is the type symbol; IconCell reads the colour from the row
        // item itself.
        iconCol.setCellValueFactory(data -> data.getValue().iconSymbolProperty());
        iconCol.setCellFactory(col -> new IconCell());
        
        // Column 2: Variable name (Variable header)
        TableColumn<InputParameter, String> nameCol = new TableColumn<>("Variable");
        nameCol.setPrefWidth(150);
        nameCol.setCellValueFactory(data -> data.getValue().variableProperty());
        // TextCell only displays the variable name; variable names cannot be edited.
        nameCol.setCellFactory(col -> new TextCell());
        
        // Column 3: Value (Value header)
        TableColumn<InputParameter, Object> valueCol = new TableColumn<>("Value");
        valueCol.setPrefWidth(250);
        // Binding to valueProperty means a setValue on a parameter, for example from Load or
        // Reset, reaches the cell once the table refreshes.
        valueCol.setCellValueFactory(data -> data.getValue().valueProperty());
        // One ParameterValueCell per visible cell is created and reused across rows, so the cell
        // keeps track of which parameter it currently shows.
        valueCol.setCellFactory(col -> new ParameterValueCell());
        
        paramTable.getColumns().addAll(iconCol, nameCol, valueCol);
        tab.setCenter(paramTable);
        
        VBox buttonBox = new VBox(10);
        buttonBox.setPadding(new Insets(0, 0, 0, 10));
        buttonBox.setAlignment(Pos.TOP_CENTER);
        
        Button loadBtn = new Button("Load");
        loadBtn.setPrefWidth(70);
        loadBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        // Load and Save both open file choosers owned by the dialog's owner window.
        loadBtn.setOnAction(e -> loadPreset());
        
        Button saveBtn = new Button("Save");
        saveBtn.setPrefWidth(70);
        saveBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        saveBtn.setOnAction(e -> savePreset());
        
        buttonBox.getChildren().addAll(loadBtn, saveBtn);
        tab.setRight(buttonBox);
        
        return tab;
    }
    
    // ================================================================
    // Color helpers
    // ================================================================

    @SuppressWarnings("DuplicateCode")
    private String toHexColor(Object value) {
        // Turns a parameter value into "#RRGGBB" text for the swatch; null gives white.
        if (value == null) return "#FFFFFF";
        // Integers are read as 0xRRGGBB. For example 0xFF8C00 (16747520) gives "#FF8C00"; any bits
        // above the low 24 are dropped.
        if (value instanceof Integer) {
            int v = (Integer) value;
            return String.format("#%02X%02X%02X", (v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF);
        }
        String str = String.valueOf(value);
        // Text that already starts with "#" or "0x" is returned unchanged without checking it, and
        // the caller's own fallback handles invalid text.
        if (str.startsWith("#") || str.startsWith("0x")) return str;
        try {
            // Color.web is called only to check the text; names it accepts, such as "red", are
            // returned as given.
            javafx.scene.paint.Color.web(str);
            return str;
        } catch (Exception e) {
            try {
                // Decimal integer text is read as 0xRRGGBB, so "255" gives "#0000FF".
                int v = Integer.parseInt(str);
                return String.format("#%02X%02X%02X", (v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF);
            } catch (Exception ex) {
                // Anything else, including the "None" text if Color.web rejects it, ends up as
                // white.
                return "#FFFFFF";
            }
        }
    }
    
    /** Return color name from hex code, or fallback to hex */
    private String colorName(String hex) {
        // Order of checks: null, then "None", then an exact hex match, then a case-insensitive
        // name match, and finally the input unchanged.
        if (hex == null) return "None";
        // Handle "None" / "none" strings — return as-is
        if ("None".equalsIgnoreCase(hex)) return "None";
        String up = hex.toUpperCase();
        // Lower-case hex works too, so "#ff0000" gives "Red".
        if (COLOR_NAMES.containsKey(up)) return COLOR_NAMES.get(up);
        // Also accept a known color name
        for (java.util.Map.Entry<String, String> e : COLOR_NAMES.entrySet()) {
            // Returns the stored spelling of a name, so "red" gives "Red"; text that matches no
            // entry, such as "#123456", is returned as it was given.
            if (e.getValue().equalsIgnoreCase(hex)) return e.getValue();
        }
        return hex;
    }
    
    // ================================================================
    // Load / Save Preset
    // ================================================================
    
    private void loadPreset() {
        // The .set file is a java.util.Properties file: input values keyed by variable name, plus
        // buffer keys wrapped in double underscores.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Load Preset");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Preset Files", "*.set"));
        
        // The remembered folder is used only if it still exists; otherwise the preset folder is
        // tried, which presetDirectory creates when needed.
        if (lastDirectory != null && lastDirectory.exists()) {
            chooser.setInitialDirectory(lastDirectory);
        } else {
            File defaultDir = presetDirectory();
            if (defaultDir.exists()) chooser.setInitialDirectory(defaultDir);
        }
        
        // Falls back to this dialog as the chooser owner when the dialog itself has none.
        File file = chooser.showOpenDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            // The folder is remembered before loading, so it is kept even when the load fails.
            lastDirectory = file.getParentFile();
            try {
                Properties props = new Properties();
                try (FileInputStream fis = new FileInputStream(file)) {
                    props.load(fis);
                }
                
                // Only variables present in both the file and the table are updated; extra keys
                // are ignored and missing ones keep their current values.
                for (InputParameter param : params) {
                    String value = props.getProperty(param.getVariable());
                    if (value != null) {
                        // Values are parsed as the row's type, so "14" becomes Integer 14 for an
                        // int row and text that cannot be parsed stays a String.
                        param.setValue(parseValue(param.getType(), value));
                    }
                }
                // refresh redraws the rows so the cells show the newly set values.
                paramTable.refresh();
                
                // Load buffer colors/styles
                String bc = props.getProperty("__buffer_count__");
                // Buffer data is applied only when the file has a count key, so presets with only
                // input values leave the Colors tab unchanged.
                if (bc != null) {
                    // Capped at the number of Colors-tab rows: a preset for 5 buffers loaded into
                    // a dialog with 3 buffers updates rows 0 to 2. A count that is not a number
                    // throws to the catch below, after the inputs have already been applied.
                    int count = Math.min(Integer.parseInt(bc), colorButtons.size());
                    for (int i = 0; i < count; i++) {
                        String hex = props.getProperty("__buffer_color_" + i + "__");
                        if (hex != null && !hex.isEmpty()) {
                            // The label shows the known colour name when there is one and the hex
                            // text otherwise. The hex becomes the button's user data, which OK and
                            // Save read.
                            setColorButton(colorButtons.get(i), hex, COLOR_NAMES.getOrDefault(hex.toUpperCase(), hex));
                        }
                        String w = props.getProperty("__buffer_width_" + i + "__");
                        // Width text is set directly, so a saved "2." is selected again; text that
                        // is not one of the items still becomes the combo value.
                        if (w != null && i < widthCombos.size()) widthCombos.get(i).setValue(w);
                        String s = props.getProperty("__buffer_style_" + i + "__");
                        if (s != null && i < styleCombos.size()) {
                            try {
                                // Numeric style text such as "2" or "2." maps to "Dot" through
                                // styleName; saved names like "Dash" fail parseInt and are set
                                // unchanged by the catch.
                                int si = Integer.parseInt(s.replace(".", "").trim());
                                styleCombos.get(i).setValue(styleName(si));
                            } catch (NumberFormatException ne) {
                                styleCombos.get(i).setValue(s);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any load error is shown in a dialog; changes made before the failure stay in
                // place.
                showError("Error", "Failed to load preset: " + e.getMessage());
            }
        }
    }
    
    /**
     * Writes one key per input, plus buffer keys when the Colors tab has rows, in the same format
     * loadPreset reads.
     */
    private void savePreset() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Preset");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Preset Files", "*.set"));
        
        if (lastDirectory != null && lastDirectory.exists()) {
            chooser.setInitialDirectory(lastDirectory);
        } else {
            File defaultDir = presetDirectory();
            if (defaultDir.exists()) chooser.setInitialDirectory(defaultDir);
        }
        
        // Suggests a file name based on the indicator name, for example "RSI.set".
        chooser.setInitialFileName(result.indicatorName + ".set");
        File file = chooser.showSaveDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            lastDirectory = file.getParentFile();
            try {
                Properties props = new Properties();
                for (InputParameter param : params) {
                    // String.valueOf writes the value's text form, so a null value is stored as
                    // the text "null" and a Boolean as "true" or "false".
                    props.setProperty(param.getVariable(), String.valueOf(param.getValue()));
                }
                
                // Save buffer colors/styles
                if (!colorButtons.isEmpty()) {
                    // The count comes from the Colors-tab rows, which loadPreset later caps
                    // against its own rows.
                    props.setProperty("__buffer_count__", String.valueOf(colorButtons.size()));
                    for (int i = 0; i < colorButtons.size(); i++) {
                        // The user data set by setColorButton holds the current hex text for each
                        // row.
                        String hex = (String) colorButtons.get(i).getUserData();
                        if (hex != null) props.setProperty("__buffer_color_" + i + "__", hex);
                        if (i < widthCombos.size() && widthCombos.get(i).getValue() != null)
                            props.setProperty("__buffer_width_" + i + "__", widthCombos.get(i).getValue());
                        if (i < styleCombos.size() && styleCombos.get(i).getValue() != null)
                            props.setProperty("__buffer_style_" + i + "__", styleCombos.get(i).getValue());
                    }
                }
                
                // Properties.store writes the given comment as a header line and the entries as
                // key=value lines.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    props.store(fos, "Indicator Preset - " + (indicatorFile != null ? indicatorFile.getName() : result.indicatorName));
                }
            } catch (Exception e) {
                showError("Error", "Failed to save preset: " + e.getMessage());
            }
        }
    }
    
    /**
     * Picks a Presets folder under the APPDATA environment variable when it is set, otherwise
     * under the user's home .config folder, and creates it if missing.
     */
    private File presetDirectory() {
        String appData = System.getenv("APPDATA");
        File dir;
        if (appData != null) {
            dir = new File(appData + "\\BSTrader\\BSL\\Presets");
        } else {
            dir = new File(System.getProperty("user.home") + "/.config/BSTrader/BSL/Presets");
        }
        // mkdirs makes any missing parent folders too. If creation fails, the callers' exists()
        // check keeps the chooser on its default folder.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
    
    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (getOwner() != null) alert.initOwner(getOwner());
        alert.showAndWait();
    }
    
    /**
     * Modal error alert, owned by the dialog's owner window when there is one, so it opens over
     * the same window.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (getOwner() != null) alert.initOwner(getOwner());
        alert.showAndWait();
    }
    
    // ================================================================
    // COLORS TAB — Buffer configuration with compact font/dropdowns
    // ================================================================
    
    private VBox buildColorsTab() {
        // Built once per buildUi call from the buffer fields; later edits live only in the
        // controls and are read back from them by Save and OK.
        VBox tab = new VBox(0);
        tab.setStyle("-fx-background-color: " + LIGHT_GRAY + ";");
        
        // With no buffers the tab shows only a hint pointing to the colour inputs, and the control
        // lists stay empty, so Save writes no buffer keys and OK leaves the buffer arrays null.
        if (bufferCount <= 0) {
            Label noBuffers = new Label(
                "Color settings are configured in the Inputs tab for color parameters.\n\n" +
                "Click the dropdown button (▼) next to any color parameter to open the color palette."
            );
            noBuffers.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
            noBuffers.setWrapText(true);
            noBuffers.setPadding(new Insets(20));
            tab.getChildren().add(noBuffers);
            return tab;
        }
        
        // Label cells in a GridPane
        GridPane grid = new GridPane();
        grid.setStyle("-fx-background-color: #ffffff;");
        grid.setHgap(0);
        grid.setVgap(0);
        
        // Column widths
        ColumnConstraints c0 = new ColumnConstraints(35);
        // Fixed widths: a narrow index column and three wider columns for colour, width and style.
        ColumnConstraints c1 = new ColumnConstraints(180);
        ColumnConstraints c2 = new ColumnConstraints(160);
        ColumnConstraints c3 = new ColumnConstraints(160);
        grid.getColumnConstraints().addAll(c0, c1, c2, c3);
        
        // Header row
        String hs = "-fx-background-color: #e8e8e8; -fx-padding: 6 8; -fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #333; -fx-border-color: #ccc; -fx-border-width: 0 1 1 0;";
        // Header labels are allowed to grow to the full column width so their background and
        // border fill the cell.
        Label h0 = new Label("#"); h0.setStyle(hs); h0.setMaxWidth(Double.MAX_VALUE);
        Label h1 = new Label("Color"); h1.setStyle(hs); h1.setMaxWidth(Double.MAX_VALUE);
        Label h2 = new Label("Width"); h2.setStyle(hs); h2.setMaxWidth(Double.MAX_VALUE);
        Label h3 = new Label("Style"); h3.setStyle(hs); h3.setMaxWidth(Double.MAX_VALUE);
        grid.addRow(0, h0, h1, h2, h3);
        
        // Cleared so a second build, as in editIndicator, does not leave controls from the old
        // scene in the lists.
        colorButtons.clear();
        widthCombos.clear();
        styleCombos.clear();
        
        for (int i = 0; i < bufferCount; i++) {
            final int idx = i;
            // Fallbacks cover arrays that are null or shorter than bufferCount, which can happen
            // when editIndicator passes in arrays from an existing result.
            int color = (bufferColors != null && i < bufferColors.length) ? bufferColors[i] : 0x000000;
            int width = (bufferWidths != null && i < bufferWidths.length) ? bufferWidths[i] : 1;
            int style = (bufferStyles != null && i < bufferStyles.length) ? bufferStyles[i] : 0;
            
            // Colours are packed ints shown as "#RRGGBB", for example 0xFF8C00 gives "#FF8C00".
            String hexColor = toHex(color);
            // A colour without a name shows its hex text, for example "#FF8C00".
            String cName = COLOR_NAMES.getOrDefault(hexColor.toUpperCase(), hexColor);
            
            // Rows alternate between two backgrounds based on whether the buffer index is even or
            // odd.
            String cellBs = "-fx-padding: 4 8; -fx-border-color: #ddd; -fx-border-width: 0 1 1 0; -fx-background-color: " + (i % 2 == 0 ? "#ffffff" : "#f9f9f9") + ";";
            
            // # cell (Label for font control)
            Label numLabel = new Label(String.valueOf(i));
            numLabel.setStyle(cellBs + " -fx-font-size: 12px; -fx-text-fill: #333;");
            numLabel.setMaxWidth(Double.MAX_VALUE);
            
            // Color button
            Button colorBtn = new Button();
            colorBtn.setMaxWidth(Double.MAX_VALUE);
            setColorButton(colorBtn, hexColor, cName);
            // idx is a final copy of the loop counter so the lambda can capture it.
            colorBtn.setOnAction(e -> openPalette(colorBtn, idx));
            colorButtons.add(colorBtn);
            
            // Width combo
            ComboBox<String> widthCombo = new ComboBox<>();
            widthCombo.getItems().addAll("1.", "2.", "3.", "4.", "5.");
            // Widths are written as "N." to match the items, so width 1 shows "1."; a width
            // outside 1 to 5 still appears as text, for example "7.".
            widthCombo.setValue(width + ".");
            widthCombo.setMaxWidth(Double.MAX_VALUE);
            widthCombo.setStyle("-fx-font-size: 12px;");
            widthCombos.add(widthCombo);
            
            // Style combo
            ComboBox<String> styleCombo = new ComboBox<>();
            styleCombo.getItems().addAll(STYLE_NAMES);
            // styleName turns out-of-range numbers into "Solid".
            styleCombo.setValue(styleName(style));
            styleCombo.setMaxWidth(Double.MAX_VALUE);
            styleCombo.setStyle("-fx-font-size: 12px;");
            styleCombos.add(styleCombo);
            
            // Grid row i+1 holds buffer i because row 0 is the header.
            grid.addRow(i + 1, numLabel, colorBtn, widthCombo, styleCombo);
        }
        
        // Scrolls when there are many buffers; fitToWidth makes the grid stretch to the viewport
        // width.
        ScrollPane sp = new ScrollPane(grid);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background-color: #ffffff;");
        VBox.setVgrow(sp, Priority.ALWAYS);
        tab.getChildren().add(sp);
        return tab;
    }
    
    /**
     * Sets both the shown swatch and label and the button's user data. The user data is the only
     * place the chosen colour is stored, and Save and OK read it from there.
     */
    private void setColorButton(Button btn, String hex, String name) {
        Rectangle swatch = new Rectangle(16, 16);
        // Text that Color.web cannot read shows a black swatch, but it is still stored as the user
        // data.
        try { swatch.setFill(javafx.scene.paint.Color.web(hex)); } catch (Exception e) { swatch.setFill(javafx.scene.paint.Color.BLACK); }
        swatch.setStroke(javafx.scene.paint.Color.GRAY);
        swatch.setStrokeWidth(0.5);
        Label nl = new Label("  " + name);
        nl.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");
        HBox hbox = new HBox(6, swatch, nl);
        hbox.setAlignment(Pos.CENTER_LEFT);
        btn.setGraphic(hbox);
        btn.setText("");
        btn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; -fx-cursor: hand;");
        btn.setUserData(hex);
    }
    
    /**
     * Clicking a cell sets the target button's colour and closes the popup; this palette has no
     * None or Custom choice.
     */
    private void openPalette(Button targetBtn, int bufIdx) {
        Popup popup = new Popup();
        // Auto-hide closes the popup when the user clicks elsewhere, leaving the colour unchanged.
        popup.setAutoHide(true);
        VBox pal = new VBox(4);
        pal.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #888; -fx-border-width: 1; -fx-padding: 6;");
        
        GridPane grid = new GridPane();
        grid.setHgap(2);
        grid.setVgap(2);
        // Uses the 7-row by 8-column COLOR_PALETTE, where each palette row becomes a grid row.
        for (int row = 0; row < COLOR_PALETTE.length; row++) {
            for (int col = 0; col < COLOR_PALETTE[row].length; col++) {
                String hex = COLOR_PALETTE[row][col];
                Button cell = new Button();
                cell.setMinSize(22, 22);
                cell.setMaxSize(22, 22);
                cell.setPrefSize(22, 22);
                cell.setStyle("-fx-background-color: " + hex + "; -fx-border-color: #aaa; -fx-border-width: 0.5; -fx-cursor: hand; -fx-padding: 0;");
                cell.setOnAction(e -> {
                    // The name lookup upper-cases the hex, so "#FF0000" shows "Red" and hex codes
                    // that are not in COLOR_NAMES show as hex.
                    setColorButton(targetBtn, hex, COLOR_NAMES.getOrDefault(hex.toUpperCase(), hex));
                    popup.hide();
                });
                grid.add(cell, col, row);
            }
        }
        pal.getChildren().add(grid);
        popup.getContent().add(pal);
        // localToScreen returns null when the button is not in a showing window, so the popup then
        // opens over the button's window instead.
        javafx.geometry.Bounds bounds = targetBtn.localToScreen(targetBtn.getBoundsInLocal());
        if (bounds != null) {
            popup.show(targetBtn, bounds.getMinX(), bounds.getMaxY() + 2);
        } else {
            popup.show(targetBtn.getScene().getWindow());
        }
    }
    
    /**
     * Keeps only the low 24 bits as "#RRGGBB", for example 255 gives "#0000FF".
     */
    private String toHex(int c) {
        return String.format("#%02X%02X%02X", (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
    }
    
    /**
     * Reverse of toHex: "#FF8C00" gives 0xFF8C00. Null or non-hex text gives 0.
     */
    private int parseHexColor(String hex) {
        try {
            // The "#" is optional, so "FF8C00" parses the same way.
            if (hex.startsWith("#")) hex = hex.substring(1);
            return Integer.parseInt(hex, 16);
        } catch (Exception e) { return 0; }
    }

    /** Convert style index to display name. 0=Solid, 1=Dash, 2=Dot, 3=DashDot, 4=DashDotDot */
    private static String styleName(int idx) {
        // Valid range is 0 to 4; any other index, such as -1 or 7, shows as "Solid".
        if (idx >= 0 && idx < STYLE_NAMES.length) return STYLE_NAMES[idx];
        return STYLE_NAMES[0];
    }

    /** Parse style combo value to style index. Accepts: "Solid", "Dash", "1", "2.", etc. */
    private static int parseStyleIndex(String value) {
        // Names are matched first, ignoring case; otherwise dots are removed and the text parsed
        // as a number, so "2." gives 2. Null or unparseable text gives 0.
        if (value == null) return 0;
        // Try matching name first
        for (int i = 0; i < STYLE_NAMES.length; i++) {
            // "dash" matches "Dash" and returns 1.
            if (STYLE_NAMES[i].equalsIgnoreCase(value)) return i;
        }
        // Try numeric
        try { return Integer.parseInt(value.replace(".", "").trim()); } catch (Exception e) { return 0; }
    }
    
    // ================================================================
    // VISUALIZATION TAB
    // ================================================================
    
    private VBox buildVisualizationTab() {
        VBox tab = new VBox(15);
        tab.setPadding(new Insets(20));
        tab.setStyle("-fx-background-color: " + LIGHT_GRAY + ";");
        
        CheckBox showInfoBox = new CheckBox("Show in Data Window");
        // The checkbox starts selected and is not read by the OK handler.
        showInfoBox.setSelected(true);
        showInfoBox.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
        tab.getChildren().add(showInfoBox);
        
        return tab;
    }
    
    // ================================================================
    // BUTTON BAR
    // ================================================================
    
    private HBox buildButtonBar() {
        // Button order is OK, Cancel, Reset, aligned to the right edge.
        HBox buttonBar = new HBox(10);
        buttonBar.setPadding(new Insets(15));
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setStyle("-fx-background-color: " + LIGHT_GRAY + "; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");
        
        Button okBtn = new Button("OK");
        okBtn.setPrefWidth(80);
        okBtn.setStyle("-fx-background-color: #1a5fb4; -fx-text-fill: white; -fx-font-weight: bold;");
        // Builds the result from the current control state and then closes the window, which lets
        // awaitResult return.
        okBtn.setOnAction(e -> {
            result.confirmed = true;
            for (InputParameter param : params) {
                Object value = param.getValue();
                String type = param.getType().toLowerCase();
                // Values from the text field are Strings, so numeric types are converted here;
                // bool and color values are stored as they are.
                if (value != null && (type.equals("int") || type.equals("double"))) {
                    String strVal = String.valueOf(value).trim();
                    if (type.equals("int")) {
                        try {
                            // Leading and trailing spaces are trimmed first, so " 14 " becomes 14.
                            value = Integer.parseInt(strVal);
                        } catch (Exception ex) {
                            // Decimal text is truncated toward zero, so "3.7" becomes 3; text that
                            // is not numeric stays as the original String.
                            try { value = (int)Double.parseDouble(strVal); } catch (Exception ex2) { /* keep original */ }
                        }
                    } else if (type.equals("double")) {
                        // "1e-3" becomes 0.001; text that is not numeric stays a String.
                        try { value = Double.parseDouble(strVal); } catch (Exception ex) { /* keep original */ }
                    }
                }
                // Insertion order follows the table, and a repeated variable name keeps only the
                // last row's value.
                result.parameterValues.put(param.getVariable(), value);
            }

            // Capture buffer color/style settings
            if (!colorButtons.isEmpty()) {
                // The result is sized from the Colors-tab rows, not from the bufferCount field.
                result.bufferCount = colorButtons.size();
                result.bufferColors = new int[result.bufferCount];
                result.bufferWidths = new int[result.bufferCount];
                result.bufferStyles = new int[result.bufferCount];
                result.bufferLabels = new String[result.bufferCount];
                for (int i = 0; i < result.bufferCount; i++) {
                    // Labels come from the parsed or preset names; rows beyond that array keep a
                    // null label.
                    if (bufferLabels != null && i < bufferLabels.length) result.bufferLabels[i] = bufferLabels[i];
                    String colorHex = (String) colorButtons.get(i).getUserData();
                    // A missing or unparseable user-data hex gives colour 0.
                    result.bufferColors[i] = parseHexColor(colorHex);
                    // "3." loses its dot and becomes 3; any failure, including a null combo value,
                    // gives width 1.
                    try { result.bufferWidths[i] = Integer.parseInt(widthCombos.get(i).getValue().replace(".", "").trim()); } catch (Exception ex) { result.bufferWidths[i] = 1; }
                    // Accepts both style names and numbers, for example "Dot" or "2" both give 2.
                    result.bufferStyles[i] = parseStyleIndex(styleCombos.get(i).getValue());
                }
            }

            // close() ends the showAndWait call in awaitResult.
            close();
        });
        
        Button cancelBtn = new Button("Cancel");
        cancelBtn.setPrefWidth(80);
        cancelBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        cancelBtn.setOnAction(e -> {
            // Sets the flag explicitly, so pressing Cancel reads as not confirmed.
            result.confirmed = false;
            close();
        });
        
        Button resetBtn = new Button("Reset");
        resetBtn.setPrefWidth(80);
        resetBtn.setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: " + BLACK_COLOR + ";");
        // Reset restores input values only; the buffer controls keep their current settings.
        resetBtn.setOnAction(e -> resetToDefaults());
        
        buttonBar.getChildren().addAll(okBtn, cancelBtn, resetBtn);
        return buttonBar;
    }
    
    private void resetToDefaults() {
        for (InputParameter param : params) {
            // Defaults are parsed again from their text, so an int default "14" gives back Integer
            // 14.
            param.setValue(parseValue(param.getType(), param.getDefaultValue()));
        }
        // Needed so cells that are already showing display the restored values.
        paramTable.refresh();
    }
    
    // ================================================================
    // PUBLIC API
    // ================================================================
    
    public IndicatorResult awaitResult() {
        // Blocks until the dialog closes. The same result object is returned whether the user
        // confirmed or cancelled, and confirmed tells the two apart.
        showAndWait();
        return result;
    }
    
    /**
     * Convenience wrapper that builds the dialog from a script file and waits for the user.
     */
    public static IndicatorResult showIndicator(File indicatorFile, String symbolName) {
        IndicatorDialog dialog = new IndicatorDialog(indicatorFile, symbolName);
        return dialog.awaitResult();
    }
    
    /**
     * Reopens a script's dialog with earlier choices. Buffer settings are swapped in and the UI
     * rebuilt, then stored parameter values replace the parsed defaults.
     */
    public static IndicatorResult editIndicator(File indicatorFile, String symbolName, 
                                                 IndicatorResult existingResult) {
        IndicatorDialog dialog = new IndicatorDialog(indicatorFile, symbolName);
        
        // Existing buffer settings are used only when they have at least one buffer; otherwise the
        // buffers parsed from the file stay in place.
        if (existingResult != null && existingResult.bufferCount > 0) {
            dialog.bufferCount = existingResult.bufferCount;
            // The arrays are assigned by reference, not copied, so the dialog reads them from the
            // caller's result object.
            dialog.bufferColors = existingResult.bufferColors;
            dialog.bufferWidths = existingResult.bufferWidths;
            dialog.bufferStyles = existingResult.bufferStyles;
            dialog.bufferLabels = existingResult.bufferLabels;
            // Rebuilding is needed because the constructor already built the Colors tab from the
            // parsed buffers.
            dialog.buildUi();
        }
        
        // Runs after any rebuild so it works on the current paramTable.
        if (existingResult != null && existingResult.parameterValues != null) {
            for (InputParameter param : dialog.params) {
                Object value = existingResult.parameterValues.get(param.getVariable());
                // Only variables found in the stored map with a non-null value change; others keep
                // their parsed defaults.
                if (value != null) param.setValue(value);
            }
            dialog.paramTable.refresh();
        }
        return dialog.awaitResult();
    }

    // ================================================================
    // BUILT-IN INDICATOR SUPPORT
    // ================================================================

    /**
     * Show dialog for a built-in indicator (no .bsl file parsing needed).
     * @param indicatorName The display name of the built-in indicator
     * @param symbolName The symbol name
     * @param inputSpecs LinkedHashMap<varName, [type, defaultValue]>
     * @return IndicatorResult (confirmed is false if cancelled)
     */
    public static IndicatorResult showBuiltIn(String indicatorName, String symbolName,
                                               java.util.LinkedHashMap<String, Object[]> inputSpecs) {
        // Same as showBuiltInWithBuffers with no owner and no incoming buffer arrays, so only the
        // preset buffers apply.
        return showBuiltInWithBuffers(indicatorName, symbolName, inputSpecs, null, null, null, null);
    }

    public static IndicatorResult showBuiltInOwned(String indicatorName, String symbolName,
                                               java.util.LinkedHashMap<String, Object[]> inputSpecs,
                                               javafx.stage.Window owner) {
        // Passes an explicit owner, which the built-in constructor uses instead of searching for a
        // showing window.
        return showBuiltInWithBuffers(indicatorName, symbolName, inputSpecs, owner, null, null, null);
    }

    /**
     * Show dialog for a built-in indicator with buffer color/style configuration.
     * @param indicatorName The display name
     * @param symbolName The symbol name
     * @param inputSpecs LinkedHashMap of inputs
     * @param owner Parent window
     * @param colorsArray Initial buffer colors (0xRRGGBB format) or null
     * @param widthsArray Initial buffer widths or null
     * @param stylesArray Initial buffer styles or null
     * @return IndicatorResult (confirmed is false if cancelled)
     */
    public static IndicatorResult showBuiltInWithBuffers(String indicatorName, String symbolName,
                                               java.util.LinkedHashMap<String, Object[]> inputSpecs,
                                               javafx.stage.Window owner,
                                               int[] colorsArray, int[] widthsArray, int[] stylesArray) {
        // All built-in variants end up in the seven-argument constructor, which builds the UI
        // before awaitResult shows it.
        IndicatorDialog dialog = new IndicatorDialog(indicatorName, symbolName, inputSpecs, owner,
                                                      colorsArray, widthsArray, stylesArray);
        return dialog.awaitResult();
    }

    /**
     * Constructor for built-in indicators (no .bsl file).
     */
    private IndicatorDialog(String indicatorName, String symbolName,
                            java.util.LinkedHashMap<String, Object[]> inputSpecs,
                            javafx.stage.Window owner) {
        // Delegates with null arrays, so only the preset buffer settings apply.
        this(indicatorName, symbolName, inputSpecs, owner, null, null, null);
    }

    /**
     * Constructor for built-in indicators with buffer color/style support.
     */
    private IndicatorDialog(String indicatorName, String symbolName,
                            java.util.LinkedHashMap<String, Object[]> inputSpecs,
                            javafx.stage.Window owner,
                            int[] colorsArray, int[] widthsArray, int[] stylesArray) {
        // No file is kept for built-ins, so the preset comment in savePreset uses the indicator
        // name instead.
        this.indicatorFile = null;
        this.symbolName = symbolName;
        this.result = new IndicatorResult();
        this.result.indicatorName = indicatorName;
        this.result.symbolName = symbolName;

        // An explicit owner takes priority; otherwise the first showing Stage is used, as in the
        // file-based constructor.
        if (owner != null) {
            initOwner(owner);
        } else {
            for (javafx.stage.Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isShowing()) {
                    initOwner(w);
                    break;
                }
            }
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

        // Parse inputs directly (no file parsing)
        if (inputSpecs != null) {
            // Entries are added in map order. Each array must hold the type String at index 0 and
            // the default value at index 1.
            for (java.util.Map.Entry<String, Object[]> entry : inputSpecs.entrySet()) {
                String varName = entry.getKey();
                Object[] typeAndDefault = entry.getValue();
                // A type that is not a String, or an array with fewer than two entries, throws
                // here and stops construction.
                String type = (String) typeAndDefault[0];
                Object defaultValue = typeAndDefault[1];
                // The default's text form is kept for Reset, so an Integer default 20 resets by
                // parsing "20".
                String defaultValStr = String.valueOf(defaultValue);
                params.add(new InputParameter(type, varName, defaultValue, defaultValStr));
            }
        }

        System.out.println("✅ Built-in indicator dialog: " + indicatorName + " with " + params.size() + " parameters");

        // Pre-fill buffer config for known built-in indicators
        applyIndicatorPreset(indicatorName);

        // Apply existing color/style settings from incoming arrays (overrides preset for loaded settings)
        if (colorsArray != null && bufferColors != null) {
            // Copies element by element up to the shorter length. A 3-buffer preset with a 2-entry
            // colours array keeps the preset colour for buffer 2, and without a preset the
            // incoming arrays are ignored.
            for (int i = 0; i < Math.min(colorsArray.length, bufferColors.length); i++) {
                bufferColors[i] = colorsArray[i];
            }
        }
        // Widths and styles follow the same rule: copy up to the shorter array, and skip when
        // there is no preset.
        if (widthsArray != null && bufferWidths != null) {
            for (int i = 0; i < Math.min(widthsArray.length, bufferWidths.length); i++) {
                bufferWidths[i] = widthsArray[i];
            }
        }
        if (stylesArray != null && bufferStyles != null) {
            for (int i = 0; i < Math.min(stylesArray.length, bufferStyles.length); i++) {
                bufferStyles[i] = stylesArray[i];
            }
        }

        // Build UI
        buildUi();
    }

    /**
     * Apply a pre-defined preset for known built-in indicators.
     * Sets buffer count, labels, and default colors so the Colors tab is pre-filled.
     * This runs before the UI is built.
     */
    private void applyIndicatorPreset(String indicatorName) {
        // Map long display names to short names
        String shortName = indicatorName;
        // Maps display names to the keys used below. Names already in short form pass through
        // unchanged, and the second switch treats them the same way.
        switch (indicatorName) {
            case "Moving Average (SMA)": shortName = "SMA"; break;
            case "Exponential MA (EMA)": shortName = "EMA"; break;
            case "Bollinger Bands": shortName = "BollingerBands"; break;
            case "Parabolic SAR": shortName = "ParabolicSAR"; break;
            case "Stochastic Oscillator": shortName = "Stochastic"; break;
            case "Williams %R": shortName = "Williams"; break;
            case "Standard Deviation": shortName = "StdDev"; break;
            case "Money Flow Index": shortName = "MFI"; break;
            case "Accumulation/Distribution": shortName = "AD"; break;
            case "Awesome Oscillator": shortName = "AO"; break;
            case "Gator Oscillator": shortName = "GatorOscillator"; break;
            case "Market Facilitation Index": shortName = "BW_MFI"; break;
            case "Relative Strength Index (RSI)": shortName = "RSI"; break;
            case "Commodity Channel Index (CCI)": shortName = "CCI"; break;
            case "Average True Range (ATR)": shortName = "ATR"; break;
            case "Force Index": shortName = "ForceIndex"; break;
            case "On Balance Volume": shortName = "OBV"; break;
            case "Bears Power": shortName = "BearsPower"; break;
            case "Bulls Power": shortName = "BullsPower"; break;
        }

        // Unknown names match no case, so the buffer fields stay empty and the Colors tab shows
        // only its hint text.
        switch (shortName) {
            case "SMA":
            case "EMA":
                bufferCount = 1;
                bufferLabels = new String[]{"Line"};
                bufferColors = new int[]{0xFF8C00};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "BollingerBands":
                bufferCount = 3;
                bufferLabels = new String[]{"Upper Band", "Middle Band", "Lower Band"};
                bufferColors = new int[]{0x808080, 0xFF0000, 0x808080};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            // This case and others with no display-name mapping, such as MACD or ADX, are reached
            // only when the short name itself is passed in.
            case "Envelopes":
                bufferCount = 2;
                bufferLabels = new String[]{"Upper", "Lower"};
                bufferColors = new int[]{0xFF, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 0};
                break;
            case "Ichimoku":
                bufferCount = 5;
                bufferLabels = new String[]{"Tenkan-sen", "Kijun-sen", "Senkou Span A", "Senkou Span B", "Chikou Span"};
                bufferColors = new int[]{0xFF0000, 0x0000FF, 0x228B22, 0xFF4500, 0x808080};
                bufferWidths = new int[]{1, 1, 1, 1, 1};
                bufferStyles = new int[]{0, 0, 0, 0, 0};
                break;
            case "ParabolicSAR":
                bufferCount = 1;
                bufferLabels = new String[]{"SAR"};
                bufferColors = new int[]{0xFF00};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "RSI":
                bufferCount = 1;
                bufferLabels = new String[]{"RSI"};
                bufferColors = new int[]{0x1E90FF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "MACD":
                bufferCount = 3;
                bufferLabels = new String[]{"MACD Line", "Signal Line", "Histogram"};
                bufferColors = new int[]{0xC0C0C0, 0xFF0000, 0x006400};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "Stochastic":
                bufferCount = 2;
                bufferLabels = new String[]{"%K", "%D"};
                bufferColors = new int[]{0xFF00, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 2};
                break;
            case "CCI":
                bufferCount = 1;
                bufferLabels = new String[]{"CCI"};
                bufferColors = new int[]{0x008000};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Williams":
                bufferCount = 1;
                bufferLabels = new String[]{"%R"};
                bufferColors = new int[]{0xFF00};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Momentum":
                bufferCount = 1;
                bufferLabels = new String[]{"Momentum"};
                bufferColors = new int[]{0xFF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "DeMarker":
                bufferCount = 1;
                bufferLabels = new String[]{"DeMarker"};
                bufferColors = new int[]{0x008080};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "BearsPower":
            case "BullsPower":
                bufferCount = 1;
                // The label is the short key itself, for example "BearsPower".
                bufferLabels = new String[]{shortName};
                bufferColors = new int[]{0xC0C0C0};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "ADX":
                bufferCount = 3;
                bufferLabels = new String[]{"ADX", "+DI", "-DI"};
                bufferColors = new int[]{0xFFD700, 0xFF00, 0xFF0000};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "ATR":
            case "StdDev":
            case "ForceIndex":
            case "OBV":
            case "MFI":
                bufferCount = 1;
                bufferLabels = new String[]{shortName};
                bufferColors = new int[]{0xFF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Alligator":
                bufferCount = 3;
                bufferLabels = new String[]{"Jaw (Blue)", "Teeth (Red)", "Lips (Green)"};
                bufferColors = new int[]{0xFF, 0xFF0000, 0xFF00};
                bufferWidths = new int[]{1, 1, 1};
                bufferStyles = new int[]{0, 0, 0};
                break;
            case "AO":
                bufferCount = 1;
                bufferLabels = new String[]{"Awesome Oscillator"};
                bufferColors = new int[]{0x4CAF50};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "Fractals":
                bufferCount = 2;
                bufferLabels = new String[]{"Fractal Up", "Fractal Down"};
                bufferColors = new int[]{0x8000, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 0};
                break;
            case "GatorOscillator":
                bufferCount = 2;
                bufferLabels = new String[]{"Upper Histogram", "Lower Histogram"};
                bufferColors = new int[]{0x4CAF50, 0xFF0000};
                bufferWidths = new int[]{1, 1};
                bufferStyles = new int[]{0, 0};
                break;
            case "BW_MFI":
                bufferCount = 1;
                bufferLabels = new String[]{"MFI"};
                bufferColors = new int[]{0x4CAF50};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
            case "AD":
                bufferCount = 1;
                bufferLabels = new String[]{"A/D"};
                bufferColors = new int[]{0xFF};
                bufferWidths = new int[]{1};
                bufferStyles = new int[]{0};
                break;
        }
    }

    // ================================================================
    // PARAMETER VALUE CELL
    // ================================================================
    private class ParameterValueCell extends TableCell<InputParameter, Object> {
        /**
         * Controls are created lazily and reused, because the table reuses one cell for different
         * rows as the user scrolls.
         */
        private TextField textField;
        private CheckBox checkBox;
        private HBox colorBox;
        private Rectangle swatch;
        private Label colorLabel;
        private Button dropButton;
        /**
         * The parameter this cell is currently showing. The control listeners write to it, so it
         * must be set before the control state is changed.
         */
        private InputParameter currentParam;
        /**
         * True while the code itself updates a control, so the listeners do not write that change
         * back into the parameter.
         */
        private boolean updating = false;
        
        @Override
        protected void updateItem(Object value, boolean empty) {
            super.updateItem(value, empty);
            // Empty or unbound cells clear currentParam, so a late listener event on a reused
            // control changes nothing.
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null);
                setText(null);
                setStyle("-fx-background-color: transparent;");
                currentParam = null;
                return;
            }
            
            InputParameter param = getTableRow().getItem();
            setStyle("-fx-background-color: transparent; -fx-padding: 3 8;");
            
            // The editor is chosen by lower-cased type: a checkbox for bool, a swatch with a
            // dropdown for color, and a text field for everything else, numbers included.
            final String pType = param.getType().toLowerCase();
            
            if (pType.equals("bool")) {
                // The listener is attached once when the checkbox is created. It writes a Boolean
                // to whichever parameter is current at the time of the event.
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    checkBox.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
                    checkBox.selectedProperty().addListener((obs, oldV, checked) -> {
                        if (currentParam != null && !updating) {
                            currentParam.setValue(checked);
                        }
                    });
                }
                currentParam = param;
                // The guard stops setSelected from writing the displayed value back into the
                // parameter.
                updating = true;
                // Reads the value's text, so Boolean true and the text "TRUE" both show as
                // checked, and anything else shows as unchecked.
                checkBox.setSelected(Boolean.parseBoolean(String.valueOf(value)));
                updating = false;
                setGraphic(checkBox);
                setText(null);
            } else if (pType.equals("color")) {
                // Rebuilt on every update so swatch and label show the current value
                colorBox = new HBox(5);
                // A new box, swatch and label are built on each update, and the fields are
                // replaced so setSwatchColor works on the controls now shown.
                colorBox.setAlignment(Pos.CENTER_LEFT);
                
                // toHexColor accepts Integer, hex text and colour names, so values from a script
                // file or from the palette both render.
                String hexColor = toHexColor(value);
                swatch = new Rectangle(20, 14);
                swatch.setStroke(javafx.scene.paint.Color.GRAY);
                try { swatch.setFill(javafx.scene.paint.Color.web(hexColor)); } catch (Exception e2) { swatch.setFill(javafx.scene.paint.Color.WHITE); }
                // "None" shows as "None", known hex codes show their name, and others show the hex
                // text.
                String cName = colorName(hexColor);
                colorLabel = new Label(cName);
                colorLabel.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
                colorLabel.setPrefWidth(120);
                
                dropButton = new Button("▼");
                dropButton.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");
                // Set before the handler below runs, so the popup edits this row's parameter.
                currentParam = param;
                
                dropButton.setOnAction(e -> openColorPopup(currentParam));
                
                colorBox.getChildren().addAll(swatch, colorLabel, dropButton);
                setGraphic(colorBox);
                setText(null);
            } else {
                // The text listener writes every keystroke into the parameter as a String;
                // conversion to int or double happens only when OK is pressed.
                if (textField == null) {
                    textField = new TextField();
                    textField.setStyle("-fx-background-color: white; -fx-text-fill: " + BLACK_COLOR + "; -fx-border-color: #ccc;");
                    // The flag is also set while writing, so if the write triggers an update of
                    // this cell, that update does not echo back.
                    textField.textProperty().addListener((obs, oldV, newV) -> {
                        if (currentParam != null && !updating) {
                            updating = true;
                            currentParam.setValue(newV);
                            updating = false;
                        }
                    });
                    textField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                        if (isFocused) {
                            // runLater delays selectAll until after the focus change finishes, so
                            // the caret placed by the click does not undo the selection.
                            javafx.application.Platform.runLater(() -> textField.selectAll());
                        }
                    });
                }
                // Set before setText so that any listener call is tied to this row.
                currentParam = param;
                String newText = String.valueOf(value);
                // Calling setText only when the text differs leaves the caret and selection alone
                // while the user types, since each keystroke writes back into the value and the
                // cell may update again.
                if (!newText.equals(textField.getText())) {
                    updating = true;
                    textField.setText(newText);
                    updating = false;
                }
                setGraphic(textField);
                setText(null);
            }
        }
        
        /**
         * Offers three ways to change a colour: the text "None", a palette cell that stores its
         * hex text, or a Swing colour chooser. Each one updates both the parameter and the visible
         * swatch.
         */
        private void openColorPopup(InputParameter param) {
            Popup popup = new Popup();
            // Auto-hide closes the popup on an outside click and leaves the value unchanged.
            popup.setAutoHide(true);
            
            VBox content = new VBox(5);
            content.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");
            
            // The width matches 8 cells of 22 pixels plus gaps, so the buttons line up with the
            // grid.
            Button noneBtn = new Button("None");
            noneBtn.setPrefWidth(196);
            noneBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneBtn.setOnAction(e -> {
                // Stores the literal text "None". toHexColor and colorName treat it specially when
                // displaying.
                param.setValue("None");
                setSwatchColor("None");
                popup.hide();
            });
            
            GridPane colorGrid = new GridPane();
            colorGrid.setHgap(2);
            colorGrid.setVgap(2);
            
            for (int row = 0; row < COLOR_PALETTE.length; row++) {
                for (int col = 0; col < COLOR_PALETTE[row].length; col++) {
                    String hex = COLOR_PALETTE[row][col];
                    // Rectangles, not buttons, are used as cells here, so mouse handlers supply
                    // the hover and click behaviour.
                    Rectangle cell = new Rectangle(22, 18);
                    try { cell.setFill(javafx.scene.paint.Color.web(hex)); } catch (Exception e2) { cell.setFill(javafx.scene.paint.Color.WHITE); }
                    cell.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
                    cell.setStrokeWidth(0.5);
                    
                    // Hover thickens and darkens the border; leaving the cell restores the thin
                    // light border.
                    cell.setOnMouseEntered(e -> {
                        cell.setStroke(javafx.scene.paint.Color.BLACK);
                        cell.setStrokeWidth(1.5);
                    });
                    cell.setOnMouseExited(e -> {
                        cell.setStroke(javafx.scene.paint.Color.LIGHTGRAY);
                        cell.setStrokeWidth(0.5);
                    });
                    // The stored value is the palette's hex text, for example "#FF0000", which
                    // colorName shows as "Red".
                    cell.setOnMouseClicked(e -> {
                        param.setValue(hex);
                        setSwatchColor(hex);
                        popup.hide();
                    });
                    colorGrid.add(cell, col, row);
                }
            }
            
            Button customBtn = new Button("Custom");
            customBtn.setPrefWidth(196);
            customBtn.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            // The popup is hidden first so it does not stay open behind the modal chooser.
            customBtn.setOnAction(e -> {
                popup.hide();
                // The chooser starts from the current colour when the value is "#RRGGBB" text;
                // anything else, such as an Integer or "None", starts it at white.
                java.awt.Color current = java.awt.Color.WHITE;
                try {
                    String s = String.valueOf(param.getValue());
                    // For example "#1E90FF" gives r=30, g=144, b=255.
                    if (s.startsWith("#") && s.length() >= 7) {
                        int r = Integer.parseInt(s.substring(1, 3), 16);
                        int g = Integer.parseInt(s.substring(3, 5), 16);
                        int b = Integer.parseInt(s.substring(5, 7), 16);
                        current = new java.awt.Color(r, g, b);
                    }
                } catch (Exception ex) {}
                
                final java.awt.Color finalCurrent = current;
                final java.awt.Color[] result = new java.awt.Color[1];
                try {
                    // The Swing chooser must run on the Swing event thread; invokeAndWait blocks
                    // the calling thread until the user closes it.
                    SwingUtilities.invokeAndWait(() -> {
                        result[0] = JColorChooser.showDialog(null, "Custom Color", finalCurrent);
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A null result means the chooser was cancelled, and the value is left unchanged.
                if (result[0] != null) {
                    // The chosen colour is stored as upper-case "#RRGGBB" text, the same form the
                    // palette cells store.
                    String hex = String.format("#%02X%02X%02X", result[0].getRed(), result[0].getGreen(), result[0].getBlue());
                    param.setValue(hex);
                    setSwatchColor(hex);
                }
            });
            
            content.getChildren().addAll(noneBtn, colorGrid, customBtn);
            popup.getContent().add(content);
            // Places the popup just below the dropdown button, using its top-left screen position
            // plus its height.
            popup.show(dropButton, dropButton.localToScreen(0, 0).getX(), dropButton.localToScreen(0, 0).getY() + dropButton.getHeight());
        }
        
        /**
         * Updates the swatch and label that are already showing, so the change appears without
         * refreshing the table.
         */
        private void setSwatchColor(String hex) {
            if (swatch != null) {
                try {
                    // "None" in any case shows a transparent swatch; text that Color.web cannot
                    // read shows white.
                    if ("None".equalsIgnoreCase(hex)) {
                        swatch.setFill(javafx.scene.paint.Color.TRANSPARENT);
                    } else {
                        swatch.setFill(javafx.scene.paint.Color.web(hex));
                    }
                } catch (Exception e2) {
                    swatch.setFill(javafx.scene.paint.Color.WHITE);
                }
            }
            // The label gets the same name lookup that updateItem uses.
            if (colorLabel != null) colorLabel.setText(colorName(hex));
        }
    }
            
}
