/*
 * A modal JavaFX window that edits an indicator's input values and each buffer's line colour,
 * width and style, and returns them as IndicatorSettings. For a script file, the constructor
 * regex-scans the source for input/extern declarations and buffer directives. For a built-in
 * indicator, a caller-supplied map of definitions and a hard-coded per-indicator buffer table
 * supply the same data. Either path fills `parameters` and the buffer arrays before buildScene
 * creates the tabs, so parsing must come first. The Inputs table edits InputParameter objects in
 * place, and the Colors tab keeps three parallel lists of controls indexed by buffer number. OK
 * reads both back into `result`, presets save or load the same data as a properties file, and
 * showAndGetResult blocks until the window closes.
 */
package com.zalronix.attach;

import com.zalronix.i18n.TranslationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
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
 * Each instance is its own window; the static show/edit helpers create one, block on showAndWait
 * and hand back the IndicatorSettings held in `result`.
 */
public class IndicatorDialog extends Stage {
    private static final String ACCENT_COLOR = "#1a5fb4";
    private static final String ACCENT_DARK_COLOR = "#0d47a1";
    private static final String BACKGROUND_COLOR = "#f5f5f5";
    private static final String WHITE_COLOR = "#ffffff";
    private static final String BLACK_COLOR = "#000000";
    private static final String SELECTION_COLOR = "#cce5ff";
    
    /**
     * Seven rows of eight hex strings, laid out by both colour popups with the array row as the
     * grid row and the inner index as the grid column.
     */
    private static final String[][] COLOR_PALETTE = {
        {"#000000", "#696969", "#808080", "#000080", "#0000FF", "#008080", "#008000", "#808000"},
        {"#800000", "#800080", "#C0C0C0", "#00FFFF", "#00FF00", "#FFFF00", "#FF00FF", "#FF0000"},
        {"#FFFFFF", "#ADD8E6", "#90EE90", "#FFFFE0", "#FFB6C1", "#FFA07A", "#E0FFFF", "#FAFAD2"},
        {"#D3D3D3", "#87CEEB", "#98FB98", "#F0E68C", "#DDA0DD", "#F08080", "#B0E0E6", "#AFEEEE"},
        {"#E6E6FA", "#FFF0F5", "#FFF5EE", "#FFD700", "#FFA500", "#FF6347", "#FF4500", "#DC143C"},
        {"#8B0000", "#B22222", "#A52A2A", "#D2691E", "#CD853F", "#228B22", "#2E8B57", "#3CB371"},
        {"#00FA9A", "#4169E1", "#6495ED", "#1E90FF", "#00BFFF", "#87CEFA", "#6A5ACD", "#483D8B"}
    };
    
    /**
     * Upper-case hex keys map to the names shown beside swatches; palette entries not listed here
     * are shown as their hex text.
     */
    private static final Map<String, String> COLOR_NAMES = new LinkedHashMap<>();
    static {
        COLOR_NAMES.put("#000000", "Black"); COLOR_NAMES.put("#FFFFFF", "White");
        COLOR_NAMES.put("#FF0000", "Red"); COLOR_NAMES.put("#00FF00", "Lime");
        COLOR_NAMES.put("#0000FF", "Blue"); COLOR_NAMES.put("#FFFF00", "Yellow");
        COLOR_NAMES.put("#00FFFF", "Aqua"); COLOR_NAMES.put("#FF00FF", "Magenta");
        COLOR_NAMES.put("#C0C0C0", "Silver"); COLOR_NAMES.put("#808080", "Gray");
        COLOR_NAMES.put("#800000", "Maroon"); COLOR_NAMES.put("#808000", "Olive");
        COLOR_NAMES.put("#008000", "Green"); COLOR_NAMES.put("#800080", "Purple");
        COLOR_NAMES.put("#008080", "Teal"); COLOR_NAMES.put("#000080", "Navy");
        COLOR_NAMES.put("#FFA500", "Orange"); COLOR_NAMES.put("#FFC0CB", "Pink");
        COLOR_NAMES.put("#FFD700", "Gold"); COLOR_NAMES.put("#E0FFFF", "LightCyan");
        COLOR_NAMES.put("#F5F0FF", "Lavender"); COLOR_NAMES.put("#FAE6E6", "MistyRose");
    }
    
    /**
     * Returned to the caller by showAndGetResult; its confirmed flag is set to true only by the OK
     * button.
     */
    private IndicatorSettings result;
    /**
     * Package-private so NameCell can read it; null marks a built-in indicator that has no source
     * file.
     */
    File indicatorFile;
    private String symbolName;
    private ObservableList<InputParameter> parameters = FXCollections.observableArrayList();
    private TableView<InputParameter> parameterTable;
    /**
     * Buffer state read by createColorsTab. A count of 0 (no buffers found, or no built-in table
     * entry) makes the Colors tab show a hint instead of a grid; the four arrays are sized to the
     * count when parsing sets them.
     */
    private int bufferCount = 0;
    private int[] bufferColors;
    private int[] bufferWidths;
    private int[] bufferStyles;
    private String[] bufferLabels;

    /**
     * Parallel lists: entry i in each belongs to buffer i. createColorsTab refills them, and the
     * OK, save and load actions read them.
     */
    private List<javafx.scene.control.Button> colorButtons = new ArrayList<>();
    private List<javafx.scene.control.ComboBox<String>> widthBoxes = new ArrayList<>();
    private List<javafx.scene.control.ComboBox<String>> styleBoxes = new ArrayList<>();
    
    /**
     * Static, so the last preset folder is shared by every dialog for the rest of the run.
     */
    private static File lastPresetDirectory = null;
    /**
     * The array index is the numeric style code kept in the buffer style arrays: 0 is Solid and 4
     * is DashDotDot.
     */
    private static final String[] LINE_STYLES = {"Solid", "Dash", "Dot", "DashDot", "DashDotDot"};
    
    public IndicatorDialog(File indicatorFile, String symbolName) {
        this.indicatorFile = indicatorFile;
        this.symbolName = symbolName;
        this.result = new IndicatorSettings();
        // Strips the extension, so "Trend.bsl" gives "Trend"; replace removes every occurrence,
        // not only a trailing one.
        this.result.indicatorName = indicatorFile.getName().replace(".bsl", "").replace(".bsi", "");
        this.result.symbolName = symbolName;
        
        // Cari main window dari Application
        for (Window window : Window.getWindows()) {
            // The first showing Stage becomes the owner; if none is showing, the dialog has no
            // owner, and the file choosers fall back to the dialog itself.
            if (window instanceof Stage && window.isShowing()) {
                this.initOwner(window);
                break;
            }
        }
        
        // Application-modal, so other windows get no input until this one closes.
        this.initModality(Modality.APPLICATION_MODAL);
        this.initStyle(StageStyle.DECORATED);
        this.setTitle("Custom Indicator - " + result.indicatorName);
        this.setResizable(true);
        this.setMinWidth(550);
        this.setMinHeight(450);
        // A missing icon resource is ignored and the window simply has no icon.
        try (java.io.InputStream iconStream = getClass().getResourceAsStream("/icons/indicator.png")) { getIcons().add(new Image(iconStream)); } catch (Exception e) {}
        // Must precede buildScene, which builds the table and the Colors tab from parameters and
        // the buffer arrays.
        parseInputs();
        buildScene();
    }
    
    /**
     * Reads the whole file as UTF-8 and turns each input/extern declaration with an initializer
     * into an InputParameter, in file order. Any read or parse error is only logged, and the
     * dialog keeps whatever was parsed before the error.
     */
    private void parseInputs() {
        try {
            String content = new String(Files.readAllBytes(indicatorFile.toPath()), StandardCharsets.UTF_8);
            // Example: 'input int Period = 14;' gives type int, name Period and default "14".
            // Declarations without '= value;' do not match, and matching ignores case, so 'INPUT
            // INT x = 1;' is also read.
            Pattern pattern = Pattern.compile(
                "(?:input|extern)\\s+(int|double|string|bool|color|datetime)\\s+(\\w+)\\s*=\\s*([^;]+);",
                Pattern.CASE_INSENSITIVE
            );
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                String type = matcher.group(1);
                String varName = matcher.group(2);
                String defaultVal = matcher.group(3).trim();
                // Only a value that both starts and ends with a quote is unquoted; the unquoted
                // text is also what is kept as the default.
                if (defaultVal.startsWith("\"") && defaultVal.endsWith("\"")) {
                    defaultVal = defaultVal.substring(1, defaultVal.length() - 1);
                }
                
                // The typed value goes into the table, while the default text is kept so that
                // Reset can parse it again the same way.
                Object value = parseValue(type, defaultVal);
                parameters.add(new InputParameter(type, varName, value, defaultVal));
            }
            System.out.println("✅ Parsed " + parameters.size() + " input parameters from " + indicatorFile.getName());
            
            // Runs only after the file was read, so a read failure skips buffer parsing and leaves
            // bufferCount at 0.
            parseBuffers(content);
        } catch (Exception e) {
            System.err.println("⚠️ Error parsing indicator file: " + e.getMessage());
        }
    }
    
    /**
     * The buffer count is the largest of the indicator_buffers property, the IndicatorBuffers(n)
     * call and one past the highest SetIndexBuffer index. Defaults are filled in first, then
     * SetIndexLabel and SetIndexStyle calls override them. Example: '#property indicator_buffers
     * 2' together with 'SetIndexBuffer(3, x)' gives 4 buffers.
     */
    private void parseBuffers(String content) {
        int maxBuffer = 0;
        
        Pattern patternIndicatorBuffers = Pattern.compile(
            "#property\\s+indicator_buffers\\s+(\\d+)", Pattern.CASE_INSENSITIVE
        );
        Matcher matcher = patternIndicatorBuffers.matcher(content);
        // Only the first occurrence of the property is read, and the same holds for the
        // IndicatorBuffers call below.
        if (matcher.find()) {
            maxBuffer = Math.max(maxBuffer, Integer.parseInt(matcher.group(1)));
        }
        
        Pattern patternIndicatorBuffersFunc = Pattern.compile(
            "IndicatorBuffers\\s*\\(\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE
        );
        matcher = patternIndicatorBuffersFunc.matcher(content);
        if (matcher.find()) {
            maxBuffer = Math.max(maxBuffer, Integer.parseInt(matcher.group(1)));
        }
        
        Pattern patternSetIndexBuffer = Pattern.compile(
            "SetIndexBuffer\\s*\\(\\s*(\\d+)", Pattern.CASE_INSENSITIVE
        );
        matcher = patternSetIndexBuffer.matcher(content);
        while (matcher.find()) {
            // Indices are zero-based, so SetIndexBuffer(3, ...) means at least 4 buffers.
            int idx = Integer.parseInt(matcher.group(1)) + 1;
            maxBuffer = Math.max(maxBuffer, idx);
        }
        
        // With no buffer evidence the arrays stay null and the Colors tab shows its hint.
        if (maxBuffer <= 0) return;
        
        bufferCount = maxBuffer;
        bufferColors = new int[maxBuffer];
        bufferWidths = new int[maxBuffer];
        bufferStyles = new int[maxBuffer];
        bufferLabels = new String[maxBuffer];
        
        // Colours are 0xRRGGBB ints that cycle through eight defaults, so buffer 8 gets the same
        // colour as buffer 0.
        int[] defaultColors = {0xFF0000, 0x0000FF, 0x00FF00, 0xFF00FF, 0xFFD700, 0x00FFFF, 0xFF8C00, 0x808080};
        // Every buffer starts at width 1, style 0 (Solid) and the label "Buffer i".
        for (int i = 0; i < maxBuffer; i++) {
            bufferColors[i] = defaultColors[i % defaultColors.length];
            bufferWidths[i] = 1;
            bufferStyles[i] = 0;
            bufferLabels[i] = "Buffer " + i;
        }
        
        Pattern patternSetIndexLabel = Pattern.compile(
            "SetIndexLabel\\s*\\(\\s*(\\d+)\\s*,\\s*\"([^\"]*)\"\\s*\\)", Pattern.CASE_INSENSITIVE
        );
        matcher = patternSetIndexLabel.matcher(content);
        while (matcher.find()) {
            int idx = Integer.parseInt(matcher.group(1));
            // A label for an index at or beyond the count is dropped instead of overflowing the
            // arrays.
            if (idx < maxBuffer) {
                bufferLabels[idx] = matcher.group(2);
            }
        }
        
        // Captures the buffer index, skips the second argument, then optionally takes style, width
        // and colour as raw text. Example: 'SetIndexStyle(1, DRAW_LINE, 2, 3)' sets style 2 and
        // width 3 for buffer 1.
        Pattern patternSetIndexStyle = Pattern.compile(
            "SetIndexStyle\\s*\\(\\s*(\\d+)\\s*,\\s*[^,)]+(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?(?:\\s*,\\s*([^,)]+))?\\s*\\)",
            Pattern.CASE_INSENSITIVE
        );
        matcher = patternSetIndexStyle.matcher(content);
        while (matcher.find()) {
            int idx = Integer.parseInt(matcher.group(1));
            // Calls for indices beyond the counted buffers are ignored.
            if (idx >= maxBuffer) continue;
            
            // An argument that is not a plain integer, such as a named constant, fails parseInt
            // and leaves that buffer's default in place.
            if (matcher.group(2) != null) {
                try { bufferStyles[idx] = Integer.parseInt(matcher.group(2).trim()); } catch (Exception e) {}
            }
            if (matcher.group(3) != null) {
                try { bufferWidths[idx] = Integer.parseInt(matcher.group(3).trim()); } catch (Exception e) {}
            }
            if (matcher.group(4) != null) {
                String colorStr = matcher.group(4).trim();
                // Colour arguments written as names starting with 'clr' or as C'...' literals are
                // skipped; only a plain integer replaces the default colour.
                if (!colorStr.startsWith("clr") && !colorStr.startsWith("C'")) {
                    try { bufferColors[idx] = Integer.parseInt(colorStr); } catch (Exception e) {}
                }
            }
        }
        System.out.println("✅ Parsed " + maxBuffer + " buffers from " + indicatorFile.getName());
    }
    
    /**
     * Converts default or preset text to the parameter's Java type, and returns the text unchanged
     * when it fails to parse, so an int parameter may hold a String. bool is true only for "true"
     * in any case ("yes" or "1" give false); color, string and datetime stay as text.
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
        } catch (Exception e) {
            return value;
        }
    }
    
    /**
     * Builds the whole scene from the current state and replaces any earlier scene. editIndicator
     * calls it a second time after swapping in saved buffer data, which is why createColorsTab
     * clears its control lists first.
     */
    private void buildScene() {
        BorderPane main = new BorderPane();
        main.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        
        Tab commonTab = new Tab("Common", createCommonTab());
        Tab inputsTab = new Tab("Inputs", createInputsTab());
        Tab colorsTab = new Tab("Colors", createColorsTab());
        Tab visTab = new Tab("Visualization", createVisualizationTab());
        
        tabPane.getTabs().addAll(commonTab, inputsTab, colorsTab, visTab);
        tabPane.getSelectionModel().select(inputsTab);
        
        main.setTop(createHeader());
        main.setCenter(tabPane);
        main.setBottom(createButtonBar());
        
        // Opens at 680x460; the minimum sizes set in the constructors still limit resizing.
        Scene scene = new Scene(main, 680, 460);
        // A missing stylesheet resource is ignored, leaving the default look.
        try { scene.getStylesheets().add(getClass().getResource("/com/zalronix/view/bs-exclusive.css").toExternalForm()); } catch (Exception e) {}
        setScene(scene);
    }
    
    /**
     * Turns identifier-style names into spaced, capitalised labels. Example: 'fastEMAPeriod2'
     * becomes 'fast EMAPeriod2', then 'fast EMA Period2', then 'fast EMA Period 2', and finally
     * 'Fast EMA Period 2'. Null and empty input are returned as they are.
     */
    static String toDisplayName(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        String s = raw.replace('_', ' ').trim();
        // Splits between a lower-case letter or digit and a following capital.
        s = s.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
        // Splits an acronym from a following capitalised word, as in 'EMAPeriod' to 'EMA Period'.
        s = s.replaceAll("(?<=[A-Z])(?=[A-Z][a-z])", " ");
        // Splits letters from following digits, as in 'Period2' to 'Period 2'.
        s = s.replaceAll("(?<=[A-Za-z])(?=[0-9])", " ");
        // Collapses runs of spaces, such as those from doubled underscores.
        s = s.replaceAll("\\s+", " ");
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
    
    private HBox createHeader() {
        // indicatorFile is null only in the built-in constructor, so only script files get the
        // "Custom Indicator" title.
        String title = indicatorFile != null ? "Custom Indicator" : "Indicator";
        return com.zalronix.ui.UiHelper.createHeader(title, result.indicatorName + "   ·   " + symbolName, "∑");
    }
    
    private VBox createCommonTab() {
        VBox commonBox = new VBox(15);
        commonBox.setPadding(new Insets(20));
        commonBox.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        HBox indicatorRow = new HBox(10);
        indicatorRow.setAlignment(Pos.CENTER_LEFT);
        Label indicatorLabel = new Label("Indicator:");
        indicatorLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: " + BLACK_COLOR + ";");
        indicatorLabel.setPrefWidth(100);
        TextField indicatorField = new TextField(result.indicatorName);
        indicatorField.setEditable(false);
        indicatorField.setPrefWidth(300);
        indicatorField.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + BLACK_COLOR + ";");
        indicatorRow.getChildren().addAll(indicatorLabel, indicatorField);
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
        commonBox.getChildren().addAll(indicatorRow, symbolRow);
        return commonBox;
    }
    
    private BorderPane createInputsTab() {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        root.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        
        // The table is backed directly by `parameters`, so edits made through the cells change the
        // same InputParameter objects that OK, Save and Reset read.
        parameterTable = new TableView<>(parameters);
        parameterTable.setEditable(true);
        parameterTable.getStyleClass().add("bs-table");
        parameterTable.setStyle(
            "-fx-background-color: " + WHITE_COLOR + "; " +
            "-fx-table-cell-border-color: #e0e0e0; " +
            "-fx-selection-bar: " + SELECTION_COLOR + "; " +
            "-fx-selection-bar-non-focused: " + SELECTION_COLOR + ";"
        );
        parameterTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        
        TableColumn<InputParameter, String> typeCol = new TableColumn<>("Type");
        typeCol.setMinWidth(60);
        typeCol.setMaxWidth(70);
        typeCol.setPrefWidth(60);
        typeCol.setSortable(false);
        // The cell value is the type's short label; IconCell colours it by the row's type.
        typeCol.setCellValueFactory(cd -> cd.getValue().iconSymbolProperty());
        typeCol.setCellFactory(col -> new IconCell(this));
        
        TableColumn<InputParameter, String> varCol = new TableColumn<>("Variable");
        varCol.setPrefWidth(150);
        varCol.setCellValueFactory(cd -> cd.getValue().variableProperty());
        varCol.setCellFactory(col -> new NameCell(this));
        
        TableColumn<InputParameter, Object> valCol = new TableColumn<>("Value");
        valCol.setPrefWidth(250);
        valCol.setCellValueFactory(cd -> cd.getValue().valueProperty());
        // An inner class, so each value cell can use toHexColor, colorName and the palette of this
        // dialog.
        valCol.setCellFactory(col -> new ParameterValueCell());
        
        parameterTable.getColumns().addAll(typeCol, varCol, valCol);
        root.setCenter(parameterTable);
        
        VBox buttonPanel = new VBox(10);
        buttonPanel.setPadding(new Insets(0, 0, 0, 10));
        buttonPanel.setAlignment(Pos.TOP_CENTER);
        
        Button loadBtn = com.zalronix.ui.UiHelper.createGhostButton("Load");
        loadBtn.setPrefWidth(80);
        // Presets cover both the input values and the Colors tab rows.
        loadBtn.setOnAction(e -> loadPreset());
        Button saveBtn = com.zalronix.ui.UiHelper.createGhostButton("Save");
        saveBtn.setPrefWidth(80);
        saveBtn.setOnAction(e -> savePreset());
        
        buttonPanel.getChildren().addAll(loadBtn, saveBtn);
        root.setRight(buttonPanel);
        

        return root;
    }
    
    /**
     * Turns a colour parameter value into text a swatch can use. An Integer is treated as
     * 0xRRGGBB, so 255 gives "#0000FF". Strings starting with '#' or '0x', or any other string
     * Color.web accepts, are returned unchanged; other integer strings are formatted like an
     * Integer, and everything else, including null, becomes white.
     */
    private String toHexColor(Object value) {
        if (value == null) return "#FFFFFF";
        if (value instanceof Integer) {
            int rgb = (Integer) value;
            return String.format("#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        }
        String s = String.valueOf(value);
        if (s.startsWith("#") || s.startsWith("0x")) return s;
        try { Color.web(s); return s; } catch (Exception e) {}
        try {
            int rgb = Integer.parseInt(s);
            return String.format("#%02X%02X%02X", (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (Exception e) {}
        return "#FFFFFF";
    }
    /**
     * Maps a hex value to its display name by an upper-cased lookup, so "#ff0000" gives "Red". A
     * value equal to a name when case is ignored, like "red", gives the stored spelling "Red";
     * "None" and null give "None", and anything else is returned unchanged.
     */
    private String colorName(String hex) {
        if (hex == null) return "None";
        if ("None".equalsIgnoreCase(hex)) return "None";
        String upperHex = hex.toUpperCase();
        if (COLOR_NAMES.containsKey(upperHex)) return COLOR_NAMES.get(upperHex);
        for (Map.Entry<String, String> entry : COLOR_NAMES.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(hex)) return entry.getValue();
        }
        return hex;
    }

    /**
     * Reads a .set properties file chosen by the user. Keys equal to variable names set parameter
     * values, and the __buffer_*__ keys restyle the Colors tab controls. Unknown keys are ignored,
     * and parameters without a key keep their current value.
     */
    private void loadPreset() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(TranslationManager.translate("Load Preset"));
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(TranslationManager.translate("Preset Files"), "*.set")
        );
        
        // Starts in the last preset folder if it still exists, else in the default preset folder,
        // which presetDirectory creates if needed.
        if (lastPresetDirectory != null && lastPresetDirectory.exists()) {
            chooser.setInitialDirectory(lastPresetDirectory);
        } else {
            File defaultDir = presetDirectory();
            if (defaultDir.exists()) {
                chooser.setInitialDirectory(defaultDir);
            }
        }
        
        // Parented to the dialog's owner when there is one, else to the dialog itself.
        File file = chooser.showOpenDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            // Remembered even if loading the file then fails.
            lastPresetDirectory = file.getParentFile();
            try {
                java.util.Properties props = new java.util.Properties();
                try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
                    props.load(fis);
                }
                
                for (InputParameter param : parameters) {
                    String saved = props.getProperty(param.getVariable());
                    if (saved != null) {
                        // Preset text goes through the same conversion as file defaults, so "20"
                        // for an int becomes 20.
                        param.setValue(parseValue(param.getType(), saved));
                    }
                }
                
                // Rebuilds every visible cell from the updated parameters.
                parameterTable.refresh();
                
                String buffCountStr = props.getProperty("__buffer_count__");
                if (buffCountStr != null) {
                    int bc = Integer.parseInt(buffCountStr);
                    // Clamped to the rows on screen: a preset saved with 4 buffers and loaded into
                    // a 2-buffer dialog only changes rows 0 and 1. A count that is not a number
                    // throws here and is reported, after the parameter values have already been
                    // applied.
                    int safeBc = Math.min(bc, colorButtons.size());

                    for (int i = 0; i < safeBc; i++) {
                        String hex = props.getProperty("__buffer_color_" + i + "__");
                        if (hex != null && !hex.isEmpty()) {
                            // The swatch name comes from COLOR_NAMES when the hex is listed there,
                            // else it is the hex itself.
                            String displayName = COLOR_NAMES.getOrDefault(hex.toUpperCase(), hex);
                            setButtonColor(colorButtons.get(i), hex, displayName);
                        }
                        
                        String widthStr = props.getProperty("__buffer_width_" + i + "__");
                        if (widthStr != null && i < widthBoxes.size()) {
                            // Dots are removed first, so "2." becomes "2".
                            widthBoxes.get(i).setValue(widthStr.replace(".", "").trim());
                        }
                        
                        String styleStr = props.getProperty("__buffer_style_" + i + "__");
                        if (styleStr != null && i < styleBoxes.size()) {
                            try { 
                                // Numeric style codes are turned into names, so 1 gives "Dash" and
                                // an out-of-range number gives "Solid". Saved presets store the
                                // name, which fails parseInt and is set unchanged in the catch.
                                int styleVal = Integer.parseInt(styleStr.replace(".", "").trim());
                                styleBoxes.get(i).setValue(lineStyleName(styleVal)); 
                            } catch (NumberFormatException e) { 
                                styleBoxes.get(i).setValue(styleStr); 
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including an unreadable file, is shown in a modal error alert.
                showError("Error", "Failed to load preset: " + e.getMessage());
            }
        }
    }

    /**
     * Writes each parameter value as text under its variable name. When the Colors tab has rows,
     * it also writes the buffer count plus each row's hex colour, width text and style name under
     * __buffer_*__ keys, in the form loadPreset reads.
     */
    private void savePreset() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(TranslationManager.translate("Save Preset"));
        chooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(TranslationManager.translate("Preset Files"), "*.set")
        );
        
        if (lastPresetDirectory != null && lastPresetDirectory.exists()) {
            chooser.setInitialDirectory(lastPresetDirectory);
        } else {
            File defaultDir = presetDirectory();
            if (defaultDir.exists()) {
                chooser.setInitialDirectory(defaultDir);
            }
        }
        
        // Suggests "<indicator name>.set" as the file name.
        chooser.setInitialFileName(result.indicatorName + ".set");
        
        File file = chooser.showSaveDialog(getOwner() != null ? getOwner() : this);
        if (file != null) {
            lastPresetDirectory = file.getParentFile();
            try {
                java.util.Properties props = new java.util.Properties();
                for (InputParameter param : parameters) {
                    // String.valueOf turns a null value into the text "null".
                    props.setProperty(param.getVariable(), String.valueOf(param.getValue()));
                }
                
                // Without Colors tab rows, no buffer keys are written, and loading such a preset
                // leaves the buffers alone.
                if (!colorButtons.isEmpty()) {
                    props.setProperty("__buffer_count__", String.valueOf(colorButtons.size()));
                    for (int i = 0; i < colorButtons.size(); i++) {
                        // The chosen colour lives only in the button's user data, which
                        // setButtonColor sets.
                        String hex = (String) colorButtons.get(i).getUserData();
                        if (hex != null) props.setProperty("__buffer_color_" + i + "__", hex);
                        if (i < widthBoxes.size() && widthBoxes.get(i).getValue() != null) {
                            props.setProperty("__buffer_width_" + i + "__", widthBoxes.get(i).getValue());
                        }
                        if (i < styleBoxes.size() && styleBoxes.get(i).getValue() != null) {
                            // The style is saved as its name, such as "Dash", not as the numeric
                            // code.
                            props.setProperty("__buffer_style_" + i + "__", styleBoxes.get(i).getValue());
                        }
                    }
                }
                
                // Properties.store writes a comment header line followed by escaped key=value
                // lines.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file)) {
                    // Built-in indicators have no source file
                    props.store(fos, "Indicator Preset - " + (indicatorFile != null ? indicatorFile.getName() : result.indicatorName));
                }
            } catch (Exception e) {
                showError("Error", "Failed to save preset: " + e.getMessage());
            }
        }
    }

    /**
     * Uses a Presets folder under APPDATA when that variable is set, otherwise one under ~/.config
     * in the user's home folder, creating it if absent. If mkdirs fails, the callers' exists()
     * check skips setting the initial directory.
     */
    private File presetDirectory() {
        File dir;
        String appData = System.getenv("APPDATA");
        if (appData != null) {
            dir = new File(appData + "\\BSTrader\\BSL\\Presets");
        } else {
            dir = new File(System.getProperty("user.home") + "/.config/BSTrader/BSL/Presets");
        }
        if (!dir.exists()) dir.mkdirs();   // auto-create on first use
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
     * Modal error alert, parented to the dialog's owner when there is one; it blocks until
     * dismissed.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (getOwner() != null) alert.initOwner(getOwner());
        alert.showAndWait();
    }

    /**
     * Builds one grid row per buffer, with an index label, a colour button, a width box and a
     * style box, each seeded from the buffer arrays. With no buffers it shows a hint instead and
     * leaves the control lists as they were.
     */
    private VBox createColorsTab() {
        VBox colorsBox = new VBox(0);
        colorsBox.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        
        if (bufferCount <= 0) {
            Label info = new Label(
                "Color settings are configured in the Inputs tab for color parameters.\n\n" +
                "Click the dropdown button (▼) next to any color parameter to open the color palette."
            );
            info.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
            info.setWrapText(true);
            info.setPadding(new Insets(20));
            colorsBox.getChildren().add(info);
            return colorsBox;
        }
        
        GridPane grid = new GridPane();
        grid.setStyle("-fx-background-color: #ffffff;");
        grid.setHgap(0);
        grid.setVgap(0);
        
        ColumnConstraints col0 = new ColumnConstraints(35);
        ColumnConstraints col1 = new ColumnConstraints(180);
        col1.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints(160);
        col2.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        ColumnConstraints col3 = new ColumnConstraints(160);
        col3.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col0, col1, col2, col3);
        grid.setMaxWidth(Double.MAX_VALUE);
        
        String headerStyle = "-fx-background-color: #e8e8e8; -fx-padding: 6 8; -fx-font-weight: bold; -fx-font-size: 12px; -fx-text-fill: #333; -fx-border-color: #ccc; -fx-border-width: 0 1 1 0;";
        Label h0 = new Label("#"); h0.setStyle(headerStyle); h0.setMaxWidth(Double.MAX_VALUE);
        Label h1 = new Label("Color"); h1.setStyle(headerStyle); h1.setMaxWidth(Double.MAX_VALUE);
        Label h2 = new Label("Width"); h2.setStyle(headerStyle); h2.setMaxWidth(Double.MAX_VALUE);
        Label h3 = new Label("Style"); h3.setStyle(headerStyle); h3.setMaxWidth(Double.MAX_VALUE);
        grid.addRow(0, h0, h1, h2, h3);
        
        // Cleared so that a second buildScene, as in editIndicator, leaves exactly one control per
        // buffer and keeps index i aligned with buffer i.
        colorButtons.clear();
        widthBoxes.clear();
        styleBoxes.clear();
        
        for (int i = 0; i < bufferCount; i++) {
            final int bufIdx = i;
            
            // Falls back to black, width 1 and Solid when an array is missing or shorter than
            // bufferCount.
            int initColor = (bufferColors != null && i < bufferColors.length) ? bufferColors[i] : 0;
            int initWidth = (bufferWidths != null && i < bufferWidths.length) ? bufferWidths[i] : 1;
            int initStyle = (bufferStyles != null && i < bufferStyles.length) ? bufferStyles[i] : 0;
            
            // Example: 0xFF8C00 formats as "#FF8C00", which is not in COLOR_NAMES, so the button
            // shows the hex.
            String hex = colorToHex(initColor);
            String name = COLOR_NAMES.getOrDefault(hex.toUpperCase(), hex);
            String rowBg = i % 2 == 0 ? "#ffffff" : "#f9f9f9";
            String cellStyle = "-fx-padding: 4 8; -fx-border-color: #ddd; -fx-border-width: 0 1 1 0; -fx-background-color: " + rowBg + ";";
            
            Label indexLabel = new Label(String.valueOf(i));
            indexLabel.setStyle(cellStyle + " -fx-font-size: 12px; -fx-text-fill: #333;");
            indexLabel.setMaxWidth(Double.MAX_VALUE);
            
            javafx.scene.control.Button colorBtn = new javafx.scene.control.Button();
            colorBtn.setMaxWidth(Double.MAX_VALUE);
            setButtonColor(colorBtn, hex, name);
            // bufIdx is captured separately on each pass, and the popup only changes this row's
            // button.
            colorBtn.setOnAction(e -> showColorPalette(colorBtn, bufIdx));
            colorButtons.add(colorBtn);
            
            javafx.scene.control.ComboBox<String> widthBox = new javafx.scene.control.ComboBox<>();
            widthBox.getItems().addAll("1", "2", "3", "4", "5");
            // The width is held as text, and the OK handler parses it back to an int.
            widthBox.setValue(String.valueOf(initWidth));
            widthBox.setMaxWidth(Double.MAX_VALUE);
            widthBox.setStyle("-fx-font-size: 12px;");
            widthBoxes.add(widthBox);
            
            javafx.scene.control.ComboBox<String> styleBox = new javafx.scene.control.ComboBox<>();
            styleBox.getItems().addAll("Solid", "Dash", "Dot", "DashDot", "DashDotDot");
            // Stored style codes become names here, and lineStyleIndex turns them back into codes
            // on OK.
            styleBox.setValue(lineStyleName(initStyle));
            styleBox.setMaxWidth(Double.MAX_VALUE);
            styleBox.setStyle("-fx-font-size: 12px;");
            styleBoxes.add(styleBox);
            
            // Row 0 holds the headers, so buffer i goes in row i + 1.
            grid.addRow(i + 1, indexLabel, colorBtn, widthBox, styleBox);
        }
        
        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: #ffffff;");
        VBox.setVgrow(scrollPane, javafx.scene.layout.Priority.ALWAYS);
        colorsBox.getChildren().add(scrollPane);
        return colorsBox;
    }

    /**
     * Redraws a colour button as a swatch plus a name and stores the hex in the button's user
     * data, the only place the chosen colour is kept; OK and savePreset read it back. Text that
     * Color.web cannot parse draws a black swatch but is still stored.
     */
    private void setButtonColor(javafx.scene.control.Button btn, String hex, String name) {
        javafx.scene.shape.Rectangle swatch = new javafx.scene.shape.Rectangle(16, 16);
        try { swatch.setFill(javafx.scene.paint.Color.web(hex)); } catch (Exception e) { swatch.setFill(javafx.scene.paint.Color.BLACK); }
        swatch.setStroke(javafx.scene.paint.Color.GRAY);
        swatch.setStrokeWidth(0.5);
        Label nameLabel = new Label("  " + name);
        nameLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #333;");
        javafx.scene.layout.HBox hbox = new javafx.scene.layout.HBox(6, swatch, nameLabel);
        hbox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        btn.setGraphic(hbox);
        btn.setText("");
        btn.setStyle("-fx-background-color: transparent; -fx-padding: 3 8; -fx-cursor: hand;");
        btn.setUserData(hex);
    }

    /**
     * Shows the palette grid just below a Colors tab button. Clicking a cell restyles that button
     * and closes the popup, and auto-hide also closes it on a click elsewhere.
     */
    private void showColorPalette(javafx.scene.control.Button colorBtn, int bufIdx) {
        javafx.stage.Popup popup = new javafx.stage.Popup();
        popup.setAutoHide(true);

        javafx.scene.layout.VBox popupBox = new javafx.scene.layout.VBox(4);
        popupBox.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #888; -fx-border-width: 1; -fx-padding: 6;");

        javafx.scene.layout.GridPane grid = new javafx.scene.layout.GridPane();
        grid.setHgap(2); grid.setVgap(2);

        for (int r = 0; r < COLOR_PALETTE.length; r++) {
            for (int c = 0; c < COLOR_PALETTE[r].length; c++) {
                String colorHex = COLOR_PALETTE[r][c];
                javafx.scene.control.Button cell = new javafx.scene.control.Button();
                cell.setMinSize(22, 22); cell.setMaxSize(22, 22); cell.setPrefSize(22, 22);
                cell.setStyle("-fx-background-color: " + colorHex + "; -fx-border-color: #aaa; -fx-border-width: 0.5; -fx-cursor: hand; -fx-padding: 0;");
                final String ch = colorHex;
                cell.setOnAction(e -> {
                    String cn = COLOR_NAMES.getOrDefault(ch.toUpperCase(), ch);
                    setButtonColor(colorBtn, ch, cn);
                    popup.hide();
                });
                grid.add(cell, c, r);
            }
        }
        popupBox.getChildren().add(grid);
        popup.getContent().add(popupBox);
        // localToScreen returns null when the button is not in a showing window; then the popup is
        // shown against the window without an explicit position.
        javafx.geometry.Bounds bounds = colorBtn.localToScreen(colorBtn.getBoundsInLocal());
        if (bounds != null) {
            popup.show(colorBtn, bounds.getMinX(), bounds.getMaxY() + 2);
        } else {
            popup.show(colorBtn.getScene().getWindow());
        }
    }
    
    /**
     * Formats the low 24 bits as "#RRGGBB"; higher bits are dropped, so 0x1FF0000 also gives
     * "#FF0000".
     */
    private String colorToHex(int color) {
        return String.format("#%02X%02X%02X", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
    }

    /**
     * The inverse of colorToHex: "#FF8C00" gives 0xFF8C00, while null or non-hex text gives 0.
     */
    private int hexToColorInt(String hex) {
        try {
            if (hex.startsWith("#")) hex = hex.substring(1);
            return Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Out-of-range codes, negatives included, map to "Solid".
     */
    private static String lineStyleName(int index) {
        if (index >= 0 && index < LINE_STYLES.length) return LINE_STYLES[index];
        return LINE_STYLES[0];
    }
    
    /**
     * Reverses lineStyleName while ignoring case, so "dash" gives 1. Failing that it accepts a
     * number once dots are removed ("3." gives 3), and it returns 0 for null or any other text.
     * The number is not range-checked, so "9" gives 9.
     */
    private static int lineStyleIndex(String name) {
        if (name == null) return 0;
        for (int i = 0; i < LINE_STYLES.length; i++) {
            if (LINE_STYLES[i].equalsIgnoreCase(name)) return i;
        }
        try { return Integer.parseInt(name.replace(".", "").trim()); } catch (Exception e) { return 0; }
    }
    
    /**
     * Holds a single checkbox, selected by default.
     */
    private VBox createVisualizationTab() {
        VBox visBox = new VBox(15);
        visBox.setPadding(new Insets(20));
        visBox.setStyle("-fx-background-color: " + BACKGROUND_COLOR + ";");
        CheckBox showDataWindow = new CheckBox("Show in Data Window");
        showDataWindow.setSelected(true);
        showDataWindow.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
        visBox.getChildren().add(showDataWindow);
        return visBox;
    }
    
    /**
     * Creates the Reset, Cancel and OK buttons. Only OK copies the edits into `result`, so closing
     * the dialog any other way returns settings with confirmed still false.
     */
    private HBox createButtonBar() {
        javafx.scene.control.Button okBtn = com.zalronix.ui.UiHelper.createPrimaryButton("OK");
        okBtn.setPrefWidth(90);
        okBtn.setOnAction(e -> {
            result.confirmed = true;
            for (InputParameter param : parameters) {
                Object val = param.getValue();
                String type = param.getType().toLowerCase();
                // Text edits store Strings, so numeric types are converted back here. Example: int
                // "14" gives 14; int "14.7" fails parseInt and becomes 14 by truncation; text that
                // is not a number stays a String.
                if (val != null && (type.equals("int") || type.equals("double"))) {
                    String sval = String.valueOf(val).trim();
                    if (type.equals("int")) {
                        try { val = Integer.parseInt(sval); } catch (Exception ex) {
                            try { val = (int) Double.parseDouble(sval); } catch (Exception ex2) { }
                        }
                    } else if (type.equals("double")) {
                        try { val = Double.parseDouble(sval); } catch (Exception ex) { }
                    }
                }
                // Every parameter is written, keyed by variable name in table order.
                result.inputValues.put(param.getVariable(), val);
            }
            
            // Buffer data is read from the Colors tab controls, not from the buffer arrays, so
            // result.bufferCount equals the number of rows shown. With no rows, the result keeps
            // bufferCount 0 and null arrays.
            if (!colorButtons.isEmpty()) {
                result.bufferCount = colorButtons.size();
                result.bufferColors = new int[result.bufferCount];
                result.bufferWidths = new int[result.bufferCount];
                result.bufferStyles = new int[result.bufferCount];
                result.bufferLabels = new String[result.bufferCount];
                for (int i = 0; i < result.bufferCount; i++) {
                    // Labels are not editable here; they are copied from the parsed or built-in
                    // labels and stay null past the end of that array.
                    if (bufferLabels != null && i < bufferLabels.length) result.bufferLabels[i] = bufferLabels[i];
                    String hex = (String) colorButtons.get(i).getUserData();
                    result.bufferColors[i] = hexToColorInt(hex);
                    // Width text that cannot be parsed falls back to 1.
                    try { result.bufferWidths[i] = Integer.parseInt(widthBoxes.get(i).getValue().replace(".", "").trim()); } catch (Exception ex) { result.bufferWidths[i] = 1; }
                    result.bufferStyles[i] = lineStyleIndex(styleBoxes.get(i).getValue());
                }
            }
            
            close();
        });
        javafx.scene.control.Button cancelBtn = com.zalronix.ui.UiHelper.createGhostButton("Cancel");
        cancelBtn.setPrefWidth(90);
        cancelBtn.setOnAction(e -> {
            result.confirmed = false;
            close();
        });
        javafx.scene.control.Button resetBtn = com.zalronix.ui.UiHelper.createGhostButton("Reset");
        resetBtn.setPrefWidth(90);
        // Reset restores only the input values; buffer colours, widths and styles keep their
        // current settings.
        resetBtn.setOnAction(e -> resetToDefaults());
        return com.zalronix.ui.UiHelper.createActionBar(new Node[]{resetBtn}, cancelBtn, okBtn);
    }
    
    /**
     * Parses each stored default text again. For built-ins the default text is String.valueOf of
     * the supplied default, so a double 2.0 comes back through "2.0", and a default text that
     * failed to parse stays text.
     */
    private void resetToDefaults() {
        for (InputParameter param : parameters) {
            param.setValue(parseValue(param.getType(), param.getDefaultValue()));
        }
        parameterTable.refresh();
    }
    
    /**
     * Blocks on showAndWait, which must be called on the JavaFX application thread, and returns
     * the same result object whether OK or Cancel closed the window.
     */
    public IndicatorSettings showAndGetResult() {
        showAndWait();
        return result;
    }
    
    /**
     * Opens the dialog for a script file with the defaults parsed from it.
     */
    public static IndicatorSettings showIndicator(File indicatorFile, String symbolName) {
        IndicatorDialog dialog = new IndicatorDialog(indicatorFile, symbolName);
        return dialog.showAndGetResult();
    }

    /**
     * Reopens a script-file dialog with an earlier result applied. Saved buffer arrays replace the
     * parsed ones and the scene is rebuilt, then saved input values overwrite the parsed defaults
     * by variable name. Saved variables no longer in the file are ignored, and new variables keep
     * their file defaults.
     */
    public static IndicatorSettings editIndicator(File indicatorFile, String symbolName, IndicatorSettings previous) {
        IndicatorDialog dialog = new IndicatorDialog(indicatorFile, symbolName);
        
        if (previous != null && previous.bufferCount > 0) {
            dialog.bufferCount = previous.bufferCount;
            // The arrays are assigned, not copied, so the dialog and `previous` share them until
            // OK builds fresh arrays in the new result.
            dialog.bufferColors = previous.bufferColors;
            dialog.bufferWidths = previous.bufferWidths;
            dialog.bufferStyles = previous.bufferStyles;
            dialog.bufferLabels = previous.bufferLabels;
            // Rebuilding replaces the scene built in the constructor, including parameterTable, so
            // the refresh below acts on the new table.
            dialog.buildScene();
        }
        if (previous != null && previous.inputValues != null) {
            for (InputParameter param : dialog.parameters) {
                Object saved = previous.inputValues.get(param.getVariable());
                if (saved != null) param.setValue(saved);
            }
            dialog.parameterTable.refresh();
        }
        
        IndicatorSettings result = dialog.showAndGetResult();
        return result;
    }

    /**
     * Passes no owner and no saved buffer data, so the dialog takes the first showing Stage as its
     * owner and uses the built-in buffer defaults.
     */
    public static IndicatorSettings showBuiltIn(String indicatorName, String symbolName,
                                               java.util.LinkedHashMap<String, Object[]> inputDefs) {
        return showBuiltIn(indicatorName, symbolName, inputDefs, null, null, null, null);
    }

    public static IndicatorSettings showBuiltIn(String indicatorName, String symbolName,
                                               java.util.LinkedHashMap<String, Object[]> inputDefs,
                                               javafx.stage.Window owner) {
        IndicatorDialog dialog = new IndicatorDialog(indicatorName, symbolName, inputDefs, owner);
        return dialog.showAndGetResult();
    }

    /**
     * Saved colours, widths and styles override the built-in defaults one element at a time.
     */
    public static IndicatorSettings showBuiltIn(String indicatorName, String symbolName,
                                               java.util.LinkedHashMap<String, Object[]> inputDefs,
                                               javafx.stage.Window owner,
                                               int[] savedColors, int[] savedWidths, int[] savedStyles) {
        IndicatorDialog dialog = new IndicatorDialog(indicatorName, symbolName, inputDefs, owner, savedColors, savedWidths, savedStyles);
        return dialog.showAndGetResult();
    }

    private IndicatorDialog(String indicatorName, String symbolName,
                           java.util.LinkedHashMap<String, Object[]> inputDefs,
                           javafx.stage.Window owner) {
        this(indicatorName, symbolName, inputDefs, owner, null, null, null);
    }

    /**
     * Constructor for built-in indicators, which have no source file. Parameters come from
     * inputDefs and buffers from applyBuiltInDefaults and then the saved arrays, and the scene is
     * built last.
     */
    private IndicatorDialog(String indicatorName, String symbolName,
                           java.util.LinkedHashMap<String, Object[]> inputDefs,
                           javafx.stage.Window owner,
                           int[] savedColors, int[] savedWidths, int[] savedStyles) {
        this.indicatorFile = null;
        this.symbolName = symbolName;
        this.result = new IndicatorSettings();
        this.result.indicatorName = indicatorName;
        this.result.symbolName = symbolName;

        if (owner != null) {
            this.initOwner(owner);
        } else {
            for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
                if (window instanceof Stage && window.isShowing()) {
                    this.initOwner(window);
                    break;
                }
            }
        }

        this.initModality(Modality.APPLICATION_MODAL);
        this.initStyle(StageStyle.DECORATED);
        this.setTitle("Indicator - " + indicatorName);
        this.setResizable(true);
        this.setMinWidth(550);
        this.setMinHeight(450);
        try (java.io.InputStream iconStream = getClass().getResourceAsStream("/icons/indicator.png")) { getIcons().add(new Image(iconStream)); } catch (Exception e) {}

        // Each entry maps a variable name to {type, default}, for example "Period" to {"int", 14}.
        // The default stays typed, and its text form is kept for Reset; each array needs a String
        // type at index 0 and a default at index 1.
        if (inputDefs != null) {
            for (Map.Entry<String, Object[]> entry : inputDefs.entrySet()) {
                String varName = entry.getKey();
                Object[] info = entry.getValue();
                String type = (String) info[0];
                Object defaultValue = info[1];
                String defaultStr = String.valueOf(defaultValue);
                parameters.add(new InputParameter(type, varName, defaultValue, defaultStr));
            }
        }
        System.out.println("✅ Built-in indicator dialog: " + indicatorName + " with " + parameters.size() + " parameters");

        // Must run before the saved arrays are applied, because it creates the arrays they are
        // copied into.
        applyBuiltInDefaults(indicatorName);
        
        // Only indices present in both arrays are copied, and extra saved entries are ignored.
        // Without a built-in table entry the arrays are null, so nothing is applied.
        if (savedColors != null && bufferColors != null) {
            for (int i = 0; i < Math.min(savedColors.length, bufferColors.length); i++) bufferColors[i] = savedColors[i];
        }
        if (savedWidths != null && bufferWidths != null) {
            for (int i = 0; i < Math.min(savedWidths.length, bufferWidths.length); i++) bufferWidths[i] = savedWidths[i];
        }
        if (savedStyles != null && bufferStyles != null) {
            for (int i = 0; i < Math.min(savedStyles.length, bufferStyles.length); i++) bufferStyles[i] = savedStyles[i];
        }
        
        buildScene();
    }

    /**
     * Maps a display name to a short key, then sets bufferCount plus labels, 0xRRGGBB colours,
     * widths and style codes for that key. A name with no mapping is used as the key directly, so
     * "MACD" or "Ichimoku" still match. An unknown name leaves bufferCount at 0, and the Colors
     * tab shows its hint.
     */
    private void applyBuiltInDefaults(String indicatorName) {
        String key = indicatorName;
        
        switch (indicatorName) {
            case "Moving Average (SMA)": key = "SMA"; break;
            case "Exponential MA (EMA)": key = "EMA"; break;
            case "Bollinger Bands": key = "BollingerBands"; break;
            case "Parabolic SAR": key = "ParabolicSAR"; break;
            case "Stochastic Oscillator": key = "Stochastic"; break;
            case "Williams %R": key = "Williams"; break;
            case "Standard Deviation": key = "StdDev"; break;
            case "Money Flow Index": key = "MFI"; break;
            case "Accumulation/Distribution": key = "AD"; break;
            case "Awesome Oscillator": key = "AO"; break;
            case "Gator Oscillator": key = "GatorOscillator"; break;
            case "Market Facilitation Index": key = "BW_MFI"; break;
            case "Relative Strength Index (RSI)": key = "RSI"; break;
            case "Commodity Channel Index (CCI)": key = "CCI"; break;
            case "Average True Range (ATR)": key = "ATR"; break;
            case "Force Index": key = "ForceIndex"; break;
            case "On Balance Volume": key = "OBV"; break;
            case "Bears Power": key = "BearsPower"; break;
            case "Bulls Power": key = "BullsPower"; break;
        }
        
        switch (key) {
            case "SMA":
            case "EMA":
                bufferCount = 1;
                bufferLabels = new String[] {"Line"};
                bufferColors = new int[] {0xFF8C00};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "BollingerBands":
                bufferCount = 3;
                bufferLabels = new String[] {"Upper Band", "Middle Band", "Lower Band"};
                bufferColors = new int[] {0x808080, 0xFF0000, 0x808080};
                bufferWidths = new int[] {1, 1, 1};
                bufferStyles = new int[] {0, 0, 0};
                break;
            case "Envelopes":
                bufferCount = 2;
                bufferLabels = new String[] {"Upper", "Lower"};
                bufferColors = new int[] {0x0000FF, 0xFF0000};
                bufferWidths = new int[] {1, 1};
                bufferStyles = new int[] {0, 0};
                break;
            case "Ichimoku":
                bufferCount = 5;
                bufferLabels = new String[] {"Tenkan-sen", "Kijun-sen", "Senkou Span A", "Senkou Span B", "Chikou Span"};
                bufferColors = new int[] {0xFF0000, 0x0000FF, 0x228B22, 0xFF4500, 0x808080};
                bufferWidths = new int[] {1, 1, 1, 1, 1};
                bufferStyles = new int[] {0, 0, 0, 0, 0};
                break;
            case "ParabolicSAR":
                bufferCount = 1;
                bufferLabels = new String[] {"SAR"};
                bufferColors = new int[] {0x00FF00};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "RSI":
                bufferCount = 1;
                bufferLabels = new String[] {"RSI"};
                bufferColors = new int[] {0x1E90FF};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "MACD":
                bufferCount = 3;
                bufferLabels = new String[] {"MACD Line", "Signal Line", "Histogram"};
                bufferColors = new int[] {0xC0C0C0, 0xFF0000, 0x006400};
                bufferWidths = new int[] {1, 1, 1};
                bufferStyles = new int[] {0, 0, 0};
                break;
            case "Stochastic":
                bufferCount = 2;
                bufferLabels = new String[] {"%K", "%D"};
                bufferColors = new int[] {0x00FF00, 0xFF0000};
                bufferWidths = new int[] {1, 1};
                // Style code 2 draws %D as "Dot" in LINE_STYLES.
                bufferStyles = new int[] {0, 2};
                break;
            case "CCI":
                bufferCount = 1;
                bufferLabels = new String[] {"CCI"};
                bufferColors = new int[] {0x008000};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "Williams":
                bufferCount = 1;
                bufferLabels = new String[] {"%R"};
                bufferColors = new int[] {0x00FF00};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "Momentum":
                bufferCount = 1;
                bufferLabels = new String[] {"Momentum"};
                bufferColors = new int[] {0x0000FF};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "DeMarker":
                bufferCount = 1;
                bufferLabels = new String[] {"DeMarker"};
                bufferColors = new int[] {0x008080};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "BearsPower":
            case "BullsPower":
                bufferCount = 1;
                // The label is the key itself, such as "BearsPower".
                bufferLabels = new String[] {key};
                bufferColors = new int[] {0xC0C0C0};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "ADX":
                bufferCount = 3;
                bufferLabels = new String[] {"ADX", "+DI", "-DI"};
                bufferColors = new int[] {0xFFD700, 0x00FF00, 0xFF0000};
                bufferWidths = new int[] {1, 1, 1};
                bufferStyles = new int[] {0, 0, 0};
                break;
            case "ATR":
            case "StdDev":
            case "ForceIndex":
            case "OBV":
            case "MFI":
                bufferCount = 1;
                // Each of these five keys gets one buffer labelled with its own key.
                bufferLabels = new String[] {key};
                bufferColors = new int[] {0x0000FF};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            case "Alligator":
                bufferCount = 3;
                bufferLabels = new String[] {"Jaw (Blue)", "Teeth (Red)", "Lips (Green)"};
                bufferColors = new int[] {0x0000FF, 0xFF0000, 0x00FF00};
                bufferWidths = new int[] {1, 1, 1};
                bufferStyles = new int[] {0, 0, 0};
                break;
            case "AO":
                bufferCount = 2;
                bufferLabels = new String[] {"Up", "Down"};
                bufferColors = new int[] {0x4CAF50, 0xF44336};
                bufferWidths = new int[] {1, 1};
                bufferStyles = new int[] {0, 0};
                break;
            case "Volumes":
                bufferCount = 2;
                bufferLabels = new String[] {"Volume Up", "Volume Down"};
                bufferColors = new int[] {0x00C853, 0xFF1744};
                bufferWidths = new int[] {1, 1};
                bufferStyles = new int[] {0, 0};
                break;
            case "Fractals":
                bufferCount = 2;
                bufferLabels = new String[] {"Fractal Up", "Fractal Down"};
                bufferColors = new int[] {0x008000, 0xFF0000};
                bufferWidths = new int[] {1, 1};
                bufferStyles = new int[] {0, 0};
                break;
            case "GatorOscillator":
                bufferCount = 2;
                bufferLabels = new String[] {"Increasing", "Decreasing"};
                bufferColors = new int[] {0x4CAF50, 0xFF0000};
                bufferWidths = new int[] {1, 1};
                bufferStyles = new int[] {0, 0};
                break;
            case "BW_MFI":
                bufferCount = 4;
                bufferLabels = new String[] {"MFI Up, Volume Up", "MFI Down, Volume Down", "MFI Up, Volume Down", "MFI Down, Volume Up"};
                bufferColors = new int[] {0x4CAF50, 0x8D6E63, 0x2196F3, 0xFF69B4};
                bufferWidths = new int[] {1, 1, 1, 1};
                bufferStyles = new int[] {0, 0, 0, 0};
                break;
            case "AD":
                bufferCount = 1;
                bufferLabels = new String[] {"A/D"};
                bufferColors = new int[] {0x0000FF};
                bufferWidths = new int[] {1};
                bufferStyles = new int[] {0};
                break;
            default:
                break;
        }
    }
    
    /**
     * Mutable holder handed back to callers; the buffer arrays are parallel and sized to
     * bufferCount when the OK handler fills them.
     */
    public static class IndicatorSettings {
        public String indicatorName;
        public String symbolName;
        public Map<String, Object> inputValues = new LinkedHashMap<>();
        public Map<String, String> inputLabels = new LinkedHashMap<>();
        public List<Double> levels = new ArrayList<>();
        public boolean showInDataWindow = true;
        /**
         * Stays false unless OK was pressed, including when the window is closed from its title
         * bar.
         */
        public boolean confirmed = false;
        public int bufferCount = 0;
        public int[] bufferColors;
        public int[] bufferWidths;
        public int[] bufferStyles;
        public String[] bufferLabels;
    }
    
    /**
     * One table row. The JavaFX properties drive the table columns, while type and the default
     * text are fixed at construction and used for conversion and Reset. value may hold an Integer,
     * Double, Boolean or String, depending on where it was last set from.
     */
    public static class InputParameter {
        private javafx.beans.property.SimpleObjectProperty<String> iconColor;
        private javafx.beans.property.SimpleStringProperty iconSymbol;
        private javafx.beans.property.SimpleStringProperty variable;
        private javafx.beans.property.SimpleObjectProperty<Object> value;
        private String type;
        private String defaultValue;
        
        public InputParameter(String type, String varName, Object value, String defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
            // Icon colour and label are derived once from the type, ignoring case; an unknown type
            // gets a grey badge labelled "?".
            this.iconColor = new javafx.beans.property.SimpleObjectProperty<>(typeColor(type));
            this.iconSymbol = new javafx.beans.property.SimpleStringProperty(typeLabel(type));
            this.variable = new javafx.beans.property.SimpleStringProperty(varName);
            this.value = new javafx.beans.property.SimpleObjectProperty<>(value);
        }
        
        private static String typeColor(String type) {
            switch (type.toLowerCase()) {
                case "int":      return "#2563EB";
                case "double":   return "#7C3AED";
                case "string":   return "#D97706";
                case "bool":     return "#059669";
                case "color":    return "#DC2626";
                case "datetime": return "#0EA5E9";
                default:         return "#607D8B";
            }
        }
        
        private static String typeLabel(String type) {
            switch (type.toLowerCase()) {
                case "int":      return "INT";
                case "double":   return "DBL";
                case "string":   return "TXT";
                case "bool":     return "BOOL";
                case "color":    return "CLR";
                case "datetime": return "DTM";
                default:         return "?";
            }
        }
        
        public String getIconColor()   { return iconColor.get(); }
        public String getIconSymbol()  { return iconSymbol.get(); }
        public String getVariable()    { return variable.get(); }
        public Object getValue()       { return value.get(); }
        public void setValue(Object v) { value.set(v); }
        public String getType()        { return type; }
        public String getDefaultValue() { return defaultValue; }
        public javafx.beans.property.SimpleObjectProperty<String> iconColorProperty()  { return iconColor; }
        public javafx.beans.property.SimpleStringProperty iconSymbolProperty()         { return iconSymbol; }
        public javafx.beans.property.SimpleStringProperty variableProperty()           { return variable; }
        public javafx.beans.property.SimpleObjectProperty<Object> valueProperty()      { return value; }
    }
    
    /**
     * Value-column cell that shows a checkbox for bool, a swatch with a palette button for color,
     * and a text field for every other type. Edits are written straight into the row's
     * InputParameter rather than through the table's commit events.
     */
    private class ParameterValueCell extends TableCell<InputParameter, Object> {
        private TextField textField;
        private CheckBox checkBox;
        private HBox colorBox;
        private Rectangle swatch;
        private Label colorLabel;
        private Button pickerButton;
        /**
         * The parameter the cell now shows; the listeners write to it, so a reused cell edits its
         * new row.
         */
        private InputParameter currentParam;
        /**
         * Set while the cell itself changes a control, so that control's listener does not write
         * the value back into the model.
         */
        private boolean internalUpdate = false;
        
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // A reused cell on an empty row drops its parameter, so a late listener call cannot
            // write to an old row.
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null); setText(null);
                setStyle("-fx-background-color: transparent;");
                currentParam = null;
                return;
            }
            
            InputParameter param = getTableRow().getItem();
            setStyle("-fx-background-color: transparent; -fx-padding: 3 8;");
            String type = param.getType().toLowerCase();
            
            if (type.equals("bool")) {
                // The checkbox and its listener are created once per cell and reused as the cell
                // moves between rows.
                if (checkBox == null) {
                    checkBox = new CheckBox();
                    checkBox.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
                    checkBox.selectedProperty().addListener((obs, old, val) -> {
                        if (currentParam != null && !internalUpdate) {
                            currentParam.setValue(val);
                        }
                    });
                }
                currentParam = param;
                internalUpdate = true;
                // Anything other than Boolean true or the text "true" in any case shows as
                // unchecked.
                checkBox.setSelected(Boolean.parseBoolean(String.valueOf(item)));
                internalUpdate = false;
                setGraphic(checkBox); setText(null);
            } else if (type.equals("color")) {
                // The colour controls are rebuilt on every update, so swatch and colorLabel always
                // refer to the row now shown, which updateSwatch relies on.
                colorBox = new HBox(5);
                colorBox.setAlignment(Pos.CENTER_LEFT);
                String hex = toHexColor(item);
                swatch = new Rectangle(20, 14);
                swatch.setStroke(Color.GRAY);
                try { swatch.setFill(Color.web(hex)); } catch (Exception e) { swatch.setFill(Color.WHITE); }
                String colorName = colorName(hex);
                colorLabel = new Label(colorName);
                colorLabel.setStyle("-fx-text-fill: " + BLACK_COLOR + ";");
                colorLabel.setPrefWidth(120);
                pickerButton = new Button("▼");
                pickerButton.setStyle("-fx-background-color: #e0e0e0; -fx-padding: 2 6; -fx-font-size: 8px;");
                currentParam = param;
                // currentParam is read when the button is clicked, not when the handler is made.
                pickerButton.setOnAction(e -> openColorPicker(currentParam));
                colorBox.getChildren().addAll(swatch, colorLabel, pickerButton);
                setGraphic(colorBox); setText(null);
            } else {
                if (textField == null) {
                    textField = new TextField();
                    textField.setStyle("-fx-background-color: white; -fx-text-fill: " + BLACK_COLOR + "; -fx-border-color: #ccc;");
                    // Each keystroke stores the raw text as a String; conversion to a number
                    // happens only in the OK handler.
                    textField.textProperty().addListener((obs, old, nv) -> {
                        if (currentParam != null && !internalUpdate) {
                            internalUpdate = true;
                            currentParam.setValue(nv);
                            internalUpdate = false;
                        }
                    });
                    // selectAll is deferred with runLater so that it runs after the focus change
                    // has been processed.
                    textField.focusedProperty().addListener((obs, wasFocused, isFocusedNow) -> {
                        if (isFocusedNow) Platform.runLater(() -> textField.selectAll());
                    });
                }
                currentParam = param;
                String textVal = String.valueOf(item);
                // The field is rewritten only when the model text differs, so an update caused by
                // the user's own typing leaves the field alone.
                if (!textVal.equals(textField.getText())) {
                    internalUpdate = true;
                    textField.setText(textVal);
                    internalUpdate = false;
                }
                setGraphic(textField); setText(null);
            }
        }
        
        /**
         * Builds a popup with a None button, the palette grid and a Custom button. Each choice
         * sets the parameter's value to "None" or a "#RRGGBB" string and updates this cell's
         * swatch and label.
         */
        private void openColorPicker(InputParameter parameter) {
            Popup popup = new Popup();
            popup.setAutoHide(true);
            VBox content = new VBox(5);
            content.setStyle("-fx-background-color: white; -fx-border-color: #999; -fx-border-width: 1; -fx-padding: 8;");
            
            Button noneButton = new Button("None");
            noneButton.setPrefWidth(196);
            noneButton.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            noneButton.setOnAction(e -> {
                parameter.setValue("None");
                updateSwatch("None");
                popup.hide();
            });
            
            GridPane grid = new GridPane();
            grid.setHgap(2); grid.setVgap(2);
            for (int row = 0; row < COLOR_PALETTE.length; row++) {
                for (int col = 0; col < COLOR_PALETTE[row].length; col++) {
                    String hex = COLOR_PALETTE[row][col];
                    Rectangle cell = new Rectangle(22, 18);
                    try { cell.setFill(Color.web(hex)); } catch (Exception e) { cell.setFill(Color.WHITE); }
                    cell.setStroke(Color.LIGHTGRAY); cell.setStrokeWidth(0.5);
                    cell.setOnMouseEntered(e -> { cell.setStroke(Color.BLACK); cell.setStrokeWidth(1.5); });
                    cell.setOnMouseExited(e -> { cell.setStroke(Color.LIGHTGRAY); cell.setStrokeWidth(0.5); });
                    final String ch = hex;
                    // A palette click stores the palette's hex string as the value.
                    cell.setOnMouseClicked(e -> {
                        parameter.setValue(ch);
                        updateSwatch(ch);
                        popup.hide();
                    });
                    grid.add(cell, col, row);
                }
            }
            
            Button customButton = new Button("Custom");
            customButton.setPrefWidth(196);
            customButton.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: black; -fx-font-size: 11px;");
            // Hides the popup before opening the Swing chooser.
            customButton.setOnAction(e -> {
                popup.hide();
                java.awt.Color baseColor = java.awt.Color.WHITE;
                try {
                    String current = String.valueOf(parameter.getValue());
                    // Only a "#RRGGBB" value seeds the chooser; any other or malformed value
                    // starts it at white.
                    if (current.startsWith("#")) {
                        int r = Integer.parseInt(current.substring(1,3), 16);
                        int g = Integer.parseInt(current.substring(3,5), 16);
                        int b = Integer.parseInt(current.substring(5,7), 16);
                        baseColor = new java.awt.Color(r, g, b);
                    }
                } catch (Exception ex) {}
                
                final java.awt.Color finalBaseColor = baseColor;
                java.awt.Color[] selectedColor = new java.awt.Color[1];
                try {
                    // JColorChooser runs on the Swing event thread, and invokeAndWait blocks the
                    // JavaFX thread until it closes. The one-element array lets the lambda hand
                    // back the choice, and a cancelled chooser gives null, so the value is left
                    // unchanged.
                    SwingUtilities.invokeAndWait(() -> {
                        selectedColor[0] = JColorChooser.showDialog(null, TranslationManager.translate("Custom Color"), finalBaseColor);
                    });
                } catch (Exception ex) { ex.printStackTrace(); }
                
                if (selectedColor[0] != null) {
                    String hex = String.format("#%02X%02X%02X", selectedColor[0].getRed(), selectedColor[0].getGreen(), selectedColor[0].getBlue());
                    parameter.setValue(hex);
                    updateSwatch(hex);
                }
            });
            
            content.getChildren().addAll(noneButton, grid, customButton);
            popup.getContent().add(content);
            // Opens just below the button's top-left corner, in screen coordinates.
            popup.show(pickerButton,
                pickerButton.localToScreen(0, 0).getX(),
                pickerButton.localToScreen(0, 0).getY() + pickerButton.getHeight());
        }
        
        /**
         * "None" shows a transparent swatch, and text that Color.web rejects shows white; the
         * label goes through colorName.
         */
        private void updateSwatch(String hex) {
            if (swatch != null) {
                try {
                    if ("None".equalsIgnoreCase(hex)) {
                        swatch.setFill(Color.TRANSPARENT);
                    } else {
                        swatch.setFill(Color.web(hex));
                    }
                }
                catch (Exception e) { swatch.setFill(Color.WHITE); }
            }
            if (colorLabel != null) colorLabel.setText(colorName(hex));
        }
    }
}
