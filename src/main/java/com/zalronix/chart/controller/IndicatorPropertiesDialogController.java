package com.zalronix.chart.controller;

import com.zalronix.chart.drawing.HasLevels;
import com.zalronix.chart.drawing.Level;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.chart.indicator.IndicatorLevel;
import com.zalronix.chart.indicator.IndicatorRegistry;
import com.zalronix.chart.indicator.LineStyle;
import com.zalronix.controller.IndicatorsDialogController.IndicatorRow;
import com.zalronix.controller.MainController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DoubleStringConverter;

/**
 * Controller for the Indicator Properties Dialog.
 * Handles the UI and interaction logic for editing indicator settings.
 */
public class IndicatorPropertiesDialogController implements Initializable {
    
    @FXML
    private Label lblIndicatorName;
    
    @FXML
    private VBox inputsVBox;
    
    @FXML
    private VBox colorsVBox;
    
    @FXML
    private TableView<IndicatorLevel> levelsTable;
    
    @FXML
    private TableColumn<IndicatorLevel, Double> levelColumn;
    
    @FXML
    private TableColumn<IndicatorLevel, Color> levelColorColumn;
    
    @FXML
    private TableColumn<IndicatorLevel, LineStyle> levelStyleColumn;
    
    @FXML
    private TableColumn<IndicatorLevel, Integer> levelWidthColumn;
    
    @FXML
    private Button addLevelBtn;
    
    @FXML
    private Button deleteLevelBtn;
    
    @FXML
    private CheckBox showOnAllTimeframesCheck;
    
    @FXML
    private CheckBox tfM1Check;
    
    @FXML
    private CheckBox tfM5Check;
    
    @FXML
    private CheckBox tfM15Check;
    
    @FXML
    private CheckBox tfM30Check;
    
    @FXML
    private CheckBox tfH1Check;
    
    @FXML
    private CheckBox tfH4Check;
    
    @FXML
    private CheckBox tfD1Check;
    
    @FXML
    private CheckBox tfW1Check;
    
    @FXML
    private CheckBox tfMNCheck;
    
    @FXML
    private Button okBtn;
    
    @FXML
    private Button saveBtn;
    
    @FXML
    private Button loadBtn;
    
    @FXML
    private Button cancelBtn;
    
    // Indicators tab components
    @FXML
    private TableView<IndicatorRow> indicatorsTable;
    
    @FXML
    private TableColumn<IndicatorRow, String> nameCol;
    
    @FXML
    private TableColumn<IndicatorRow, String> typeCol;
    
    @FXML
    private TableColumn<IndicatorRow, String> statusCol;
    
    @FXML
    private TableColumn<IndicatorRow, Boolean> attachedCol;
    
    @FXML
    private ComboBox<String> groupCombo;
    
    private final ObservableList<IndicatorRow> indicatorRows = FXCollections.observableArrayList();
    
    // Dialog data
    private Object indicator; // The indicator being edited
    private ChartAreaController chartController;
    private MainController mainController;
    private Runnable closeCallback;
    
    // Observable collections for UI elements
    private final ObservableList<IndicatorLevel> levels = FXCollections.observableArrayList();
    
    // For tracking parameter fields and their values
    private Map<String, TextField> paramFieldsMap;
    
    // For tracking color pickers
    private Map<String, ColorPicker> colorPickersMap;
    
    // For tracking style combo-boxes
    private Map<String, ComboBox<LineStyle>> styleCombosMap;
    
    // For tracking width combo-boxes
    private Map<String, ComboBox<Integer>> widthCombosMap;
    
    // For tracking opacity sliders
    private Map<String, Slider> opacitySlidersMap;
    
    // For tracking visibility checkboxes
    private Map<String, CheckBox> visibleChecksMap;
    
    // Reference to ChartAreaController for indicators tab
    private ChartAreaController chartAreaController;
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize maps
        paramFieldsMap = new HashMap<>();
        colorPickersMap = new HashMap<>();
        styleCombosMap = new HashMap<>();
        widthCombosMap = new HashMap<>();
        opacitySlidersMap = new HashMap<>();
        visibleChecksMap = new HashMap<>();
        
        // Setup levels table
        levelColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        levelColorColumn.setCellValueFactory(new PropertyValueFactory<>("color"));
        levelStyleColumn.setCellValueFactory(new PropertyValueFactory<>("style"));
        levelWidthColumn.setCellValueFactory(new PropertyValueFactory<>("width"));
        
        levelsTable.setItems(levels);
        levelsTable.setEditable(true);
        
        // Enable editing for level column
        levelColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        // A commit changes only the IndicatorLevel in the list. The indicator itself changes only
        // on OK or Save.
        levelColumn.setOnEditCommit(event -> {
            if (event.getNewValue() == null) {
                levelsTable.refresh();
                return;
            }
            IndicatorLevel level = event.getRowValue();
            level.setValue(event.getNewValue());
        });
        
        // Setup button handlers
        addLevelBtn.setOnAction(e -> handleAddLevel());
        deleteLevelBtn.setOnAction(e -> handleDeleteLevel());
        okBtn.setOnAction(e -> handleOkAction());
        saveBtn.setOnAction(e -> handleSaveSettings());
        loadBtn.setOnAction(e -> handleLoadSettings());
        cancelBtn.setOnAction(e -> closeDialog());
    }
    
    /**
     * Set the indicator to be edited.
     * @param indicator The indicator object
     * @param chartController The chart controller for applying changes
     */
    public void setIndicator(Object indicator, ChartAreaController chartController) {
        this.indicator = indicator;
        this.chartController = chartController;
        populateFieldsFromIndicator();
    }
    
    /**
     * Set main controller reference
     * @param mainController Main controller reference
     */
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
    
    /**
     * Set chart area controller reference for indicators tab
     * @param chartAreaController ChartAreaController reference
     */
    public void setChartAreaController(ChartAreaController chartAreaController) {
        // Refreshing must come after the assignment, because refreshRowsByGroup returns early
        // while the controller is null.
        this.chartAreaController = chartAreaController;
        
        // Initialize indicators tab data after controller is set
        refreshRowsByGroup();
    }
    
    /**
     * Set callback to be executed when dialog is closed
     * @param closeCallback Callback function
     */
    public void setCloseCallback(Runnable closeCallback) {
        this.closeCallback = closeCallback;
    }
    
    /**
     * Populate UI fields from indicator properties.
     * This method extracts properties from the indicator and builds the dynamic UI.
     */
    private void populateFieldsFromIndicator() {
        // With no indicator, the previous contents of every field stay as they are.
        if (indicator == null) return;
        
        // Set indicator name
        String indicatorName = getIndicatorName(indicator);
        lblIndicatorName.setText(indicatorName);
        
        // Clear existing parameter fields
        inputsVBox.getChildren().clear();
        // Clearing before rebuilding keeps a reload from duplicating rows and stops stale keys
        // from being written back.
        paramFieldsMap.clear();
        
        // Extract settings from the indicator - use reflection to access properties
        Map<String, Object> settings = getIndicatorSettings(indicator);
        
        // Build parameter UI fields based on indicator settings
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            // Skip the visible flag and color fields (colors are handled separately)
            if (key.equals("visible") || key.contains("Color") || key.contains("color")) {
                continue;
            }
            
            HBox paramRow = new HBox(10);
            paramRow.setAlignment(Pos.CENTER_LEFT);
            
            Label label = new Label(key + ":");
            label.setPrefWidth(80);
            
            // A null value shows as empty text. That text is later written back as the String "",
            // not null.
            TextField textField = new TextField(value != null ? value.toString() : "");
            
            paramRow.getChildren().addAll(label, textField);
            inputsVBox.getChildren().add(paramRow);
            
            // Store reference to this field
            paramFieldsMap.put(key, textField);
        }
        
        // Clear existing color settings
        colorsVBox.getChildren().clear();
        colorPickersMap.clear();
        styleCombosMap.clear();
        widthCombosMap.clear();
        opacitySlidersMap.clear();
        visibleChecksMap.clear();
        
        // Build color settings UI based on indicator settings
        createColorSettingsFromIndicator();
        
        // Populate levels table if indicator has levels
        List<Level> indicatorLevels = getIndicatorLevels();
        // setAll replaces the table, so levels added but not yet applied are lost on reload.
        levels.setAll(convertToIndicatorLevels(indicatorLevels));
        
        // Set the "Show on all timeframes" checkbox
        showOnAllTimeframesCheck.setSelected(getIndicatorAllTimeframesSelected());
    }
    
    /**
     * Get indicator name using reflection if needed.
     */
    private String getIndicatorName(Object indicator) {
        // Both branches call getName. A missing method, an exception or a null indicator all give
        // "Unknown Indicator".
        try {
            // First check if it's our TechnicalIndicator type
            if (isTechnicalIndicatorType(indicator)) {
                Object name = indicator.getClass().getMethod("getName").invoke(indicator);
                return name != null ? name.toString() : "Unknown Indicator";
            }
            
            // Otherwise use reflection to get name
            Object name = indicator.getClass().getMethod("getName").invoke(indicator);
            return name != null ? name.toString() : "Unknown Indicator";
        } catch (Exception e) {
            System.err.println("Error getting indicator name: " + e.getMessage());
            return "Unknown Indicator";
        }
    }
    
    /**
     * Check if object is our TechnicalIndicator type.
     */
    private boolean isTechnicalIndicatorType(Object obj) {
        try {
            String className = obj.getClass().getName();
            // Types are recognised by class name only, so any class whose name contains
            // "TechnicalIndicator" is treated this way. The contains test also covers nested
            // classes.
            return className.contains("TechnicalIndicator") || 
                   className.endsWith("$TechnicalIndicator");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Check if object is our ExternalIndicatorWrapper type.
     */
    private boolean isExternalIndicatorWrapperType(Object obj) {
        try {
            String className = obj.getClass().getName();
            return className.contains("ExternalIndicatorWrapper") || 
                   className.endsWith("$ExternalIndicatorWrapper");
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Extract settings from indicator using reflection.
     */
    private Map<String, Object> getIndicatorSettings(Object indicator) {
        try {
            // If it's our TechnicalIndicator type, read its parameters
            if (isTechnicalIndicatorType(indicator)) {
                Object params = indicator.getClass().getMethod("getParameters").invoke(indicator);
                if (params instanceof Map) {
                    return (Map<String, Object>) params;
                }
            } else {
                // For other indicators, try various getter methods
                String[] methodNames = {"getSettings", "getParameters", "getProperties"};
                for (String methodName : methodNames) {
                    try {
                        Object result = indicator.getClass().getMethod(methodName).invoke(indicator);
                        if (result instanceof Map) {
                            return (Map<String, Object>) result;
                        }
                    } catch (Exception e) {
                        // Try next method
                    }
                }
            }
            
        } catch (Exception e) {
            System.err.println("Error getting indicator settings: " + e.getMessage());
        }
        
        // Return empty map if no settings found
        return new HashMap<>();
    }
    
    /**
     * Create color settings UI based on indicator properties.
     */
    private void createColorSettingsFromIndicator() {
        // The settings getter is called again here, so both sections reflect whatever it returns
        // on this second call.
        Map<String, Object> settings = getIndicatorSettings(indicator);
        
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            // Skip non-color fields
            if (!key.contains("Color") && !key.contains("color")) {
                continue;
            }
            
            HBox colorRow = new HBox(10);
            colorRow.setAlignment(Pos.CENTER_LEFT);
            
            Label label = new Label(key + ":");
            label.setPrefWidth(80);
            
            // Get color from value or default
            Color color = Color.BLUE;
            if (value instanceof Color) {
                color = (Color) value;
            }
            
            ColorPicker colorPicker = new ColorPicker(color);
            colorPicker.setPrefWidth(100);
            
            // Style, width, opacity and visible start from the line as the indicator draws it; a
            // width left empty keeps the line's own 1.5
            Indicator line = indicator instanceof Indicator ind ? ind : null;
            
            // Style combo
            ComboBox<LineStyle> styleCombo = new ComboBox<>(FXCollections.observableArrayList(LineStyle.values()));
            styleCombo.setValue(line != null ? line.getLineStyle(key) : LineStyle.SOLID);
            styleCombo.setPrefWidth(90);
            
            // Width combo
            ComboBox<Integer> widthCombo = new ComboBox<>(FXCollections.observableArrayList(1, 2, 3, 4, 5));
            widthCombo.setValue(line != null ? line.getLineWidth(key) : Integer.valueOf(1));
            widthCombo.setPrefWidth(70);
            
            // Opacity slider
            Slider opacitySlider = new Slider(0.0, 1.0, color.getOpacity());
            opacitySlider.setPrefWidth(100);
            
            // Visible checkbox
            CheckBox visibleCheck = new CheckBox("Visible");
            visibleCheck.setSelected(line == null || line.isLineVisible(key));
            
            colorRow.getChildren().addAll(label, colorPicker, styleCombo, widthCombo, opacitySlider, visibleCheck);
            colorsVBox.getChildren().add(colorRow);
            
            // Store references
            colorPickersMap.put(key, colorPicker);
            styleCombosMap.put(key, styleCombo);
            widthCombosMap.put(key, widthCombo);
            opacitySlidersMap.put(key, opacitySlider);
            visibleChecksMap.put(key, visibleCheck);
        }
    }
    
    /**
     * Get levels from the indicator.
     */
    private List<Level> getIndicatorLevels() {
        try {
            // If indicator implements HasLevels, get the levels
            if (indicator instanceof HasLevels) {
                return ((HasLevels) indicator).getLevels();
            }
        } catch (Exception e) {
            System.err.println("Error getting indicator levels: " + e.getMessage());
        }
        
        // Return empty list if no levels found
        return new ArrayList<>();
    }
    
    /**
     * Get the "Show on all timeframes" setting from the indicator.
     */
    private boolean getIndicatorAllTimeframesSelected() {
        // Always enabled
        return true;
    }
    
    /**
     * Convert standard Level objects to IndicatorLevel objects for the UI.
     */
    private List<IndicatorLevel> convertToIndicatorLevels(List<Level> levels) {
        List<IndicatorLevel> indicatorLevels = new ArrayList<>();
        
        for (Level level : levels) {
            // Level carries no width, so every loaded level gets width 1. Loading and applying
            // therefore resets any width chosen in the table.
            LineStyle style = convertToIndicatorLineStyle(level.getLineStyle());
            indicatorLevels.add(new IndicatorLevel(
                level.getValue(),
                level.getColor(),
                style,
                1 // Default width
            ));
        }
        
        return indicatorLevels;
    }
    
    /**
     * Convert from drawing LineStyle to indicator LineStyle
     */
    private LineStyle convertToIndicatorLineStyle(com.zalronix.chart.drawing.LineStyle drawingStyle) {
        if (drawingStyle == null) {
            return LineStyle.SOLID;
        }
        
        // DASHED maps to DASH and DOTTED to DOT. Any constant not listed, and null, becomes SOLID,
        // so those styles do not survive a load and apply.
        switch (drawingStyle) {
            case SOLID:
                return LineStyle.SOLID;
            case DASHED:
                return LineStyle.DASH;
            case DOTTED:
                return LineStyle.DOT;
            default:
                return LineStyle.SOLID;
        }
    }
    
    /**
     * Convert from indicator LineStyle to drawing LineStyle
     */
    private com.zalronix.chart.drawing.LineStyle convertToDrawingLineStyle(LineStyle style) {
        if (style == null) {
            return com.zalronix.chart.drawing.LineStyle.SOLID;
        }
        
        switch (style) {
            case SOLID:
                return com.zalronix.chart.drawing.LineStyle.SOLID;
            case DASH:
                return com.zalronix.chart.drawing.LineStyle.DASHED;
            case DOT:
                return com.zalronix.chart.drawing.LineStyle.DOTTED;
            default:
                return com.zalronix.chart.drawing.LineStyle.SOLID;
        }
    }
    
    /**
     * Refresh indicators table rows based on selected group.
     */
    public void refreshRowsByGroup() {
        // Rows are cleared before the null check, so the list is empty even when no controller is
        // set yet.
        indicatorRows.clear();
        
        if (chartAreaController == null) return;
        
        String selectedGroup = groupCombo.getValue();
        
        // Get list of already attached indicators from controller
        List<Object> attached = new ArrayList<>();
        try {
            // The attached indicators are copied into a new list so that the removeAll below never
            // touches the controller's own collection.
            for (Object item : chartAreaController.getIndicators()) {
                attached.add(item);
            }
        } catch (Exception e) {
            System.err.println("Error getting indicators: " + e.getMessage());
            return;
        }
        
        // Map registry indicators to table rows, sorted by name
        try {
            // Registry rows come out in name order. Custom attached indicators are appended after
            // them, in the controller's order.
            List<IndicatorRegistry.IndicatorInfo> sortedInfos = IndicatorRegistry.getAllIndicators().stream()
                .sorted(Comparator.comparing(IndicatorRegistry.IndicatorInfo::getName))
                .collect(Collectors.toList());
            for (IndicatorRegistry.IndicatorInfo info : sortedInfos) {
                // Apply filter by group if specified
                String group = getIndicatorGroup(info);
                // getIndicatorGroup always returns "All", so registry rows pass only when the
                // selection equals "All" or differs from it only by case. With any other group, no
                // registry rows are added and every attached indicator falls through to the custom
                // section. A null selection throws here and ends the registry loop early.
                if (!"All".equals(selectedGroup) && !selectedGroup.equalsIgnoreCase(group)) {
                    continue;
                }
                
                // Check if this registry indicator is already attached
                List<Object> matches = attached.stream()
                    .filter(ind -> getIndicatorName(ind).equalsIgnoreCase(info.getName()))
                    .collect(Collectors.toList());
                
                if (matches.isEmpty()) {
                    indicatorRows.add(new IndicatorRow(
                        null,
                        info.getName(),
                        info.getType().toString(),
                        "Available",
                        false
                    ));
                } else {
                    // Add each attached instance
                    matches.forEach(ind -> indicatorRows.add(new IndicatorRow(
                        getIndicatorId(ind),
                        getIndicatorName(ind),
                        info.getType().toString(),
                        "Attached",
                        true
                    )));
                    attached.removeAll(matches);
                }
            }
        } catch (Exception e) {
            System.err.println("Error processing registry indicators: " + e.getMessage());
        }
        
        // Add any remaining attached custom/external indicators not in registry
        attached.forEach(ind -> {
            try {
                String typeName = "Custom";
                try {
                    // getIndicatorType is optional. If it is missing, fails or returns null, the
                    // type reads "Custom".
                    Object type = ind.getClass().getMethod("getIndicatorType").invoke(ind);
                    if (type != null) {
                        typeName = type.toString();
                    }
                } catch (Exception e) {
                    // Use default
                }
                
                indicatorRows.add(new IndicatorRow(
                    getIndicatorId(ind),
                    getIndicatorName(ind),
                    typeName,
                    "Attached (Custom)",
                    true
                ));
            } catch (Exception e) {
                System.err.println("Error processing custom indicator: " + e.getMessage());
            }
        });
        
        // The table receives a copy of the rows. Later changes to indicatorRows appear only after
        // another refresh. An early return above leaves the table's existing items in place.
        indicatorsTable.setItems(FXCollections.observableArrayList(indicatorRows));
        if (!indicatorRows.isEmpty()) indicatorsTable.getSelectionModel().selectFirst();
    }
    
    /**
     * Get indicator ID using reflection if possible.
     */
    private String getIndicatorId(Object indicator) {
        try {
            Object id = indicator.getClass().getMethod("getId").invoke(indicator);
            // An indicator without getId, or with a null id, gets a null id in its row.
            return id != null ? id.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Get indicator group from registry info; every indicator is in "All".
     */
    private String getIndicatorGroup(IndicatorRegistry.IndicatorInfo info) {
        return "All";
    }
    
    /**
     * Handle double-click on an indicator in the table
     */
    @FXML
    private void onIndicatorDoubleClick() {
        IndicatorRow selected = indicatorsTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        
        try {
            // Get the indicator instance
            Indicator indicator = mainController.getIndicatorById(selected.getId());
            if (indicator == null) {
                showAlert("Error", "Selected indicator not found.");
                return;
            }
            
            // Open the indicator properties window
            openIndicatorPropertiesWindow(indicator);
            
        } catch (Exception e) {
            System.err.println("Error opening indicator properties: " + e.getMessage());
            showAlert("Error", "Could not open indicator properties: " + e.getMessage());
        }
    }
    
    /**
     * Open indicator properties window
     */
    private void openIndicatorPropertiesWindow(Object indicator) {
        // Open the appropriate properties dialog for the indicator via MainController
        try {
            // With no main controller set, nothing opens and there is no fallback.
            if (mainController != null) {
                // Built-in indicators from the indicator package
                if (indicator.getClass().getName().startsWith("com.zalronix.chart.indicator")) {
                    // getMethod matches the declared parameter types exactly, so only a method
                    // declared with a single Object parameter is found. A built-in indicator whose
                    // lookup fails reaches the outer catch and falls back to showDialog.
                    mainController.getClass().getMethod("openPropertiesWindowForIndicator", Object.class)
                        .invoke(mainController, indicator);
                } else {
                    // For custom indicators, try various method names that might exist
                    String[] methodNames = {"openPropertiesWindowForIndicator", "openIndicatorProperties", "showIndicatorDialog"};
                    boolean methodFound = false;
                    
                    // Only NoSuchMethodException moves on to the next name. An exception thrown
                    // inside the invoked method leaves the loop and reaches the outer catch, which
                    // opens showDialog as well.
                    for (String methodName : methodNames) {
                        try {
                            mainController.getClass().getMethod(methodName, Object.class)
                                .invoke(mainController, indicator);
                            methodFound = true;
                            break;
                        } catch (NoSuchMethodException e) {
                            // Try next method name
                        }
                    }
                    
                    if (!methodFound) {
                        // If no method is found, use current dialog
                        showDialog(indicator, chartAreaController);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Could not open indicator properties via MainController: " + e.getMessage());
            // Fallback - use current dialog
            showDialog(indicator, chartAreaController);
        }
    }
    
    /**
     * Open dialog with selected indicator
     */
    public void showDialog(Object indicator, ChartAreaController controller) {
        try {
            // Load FXML
            FXMLLoader loader = new FXMLLoader(
                getClass().getResource("/com/zalronix/view/IndicatorPropertiesDialog.fxml"));
            
            DialogPane dialogPane = loader.load();
            // This is a new instance of this controller. It gets only the indicator and chart
            // controller, so its main controller, chart area controller and close callback stay
            // null.
            IndicatorPropertiesDialogController dialogController = loader.getController();
            
            // Set indicator and controller
            dialogController.setIndicator(indicator, controller);
            
            // Show dialog
            Dialog<Void> dialog = new Dialog<>();
            dialog.setDialogPane(dialogPane);
            dialog.setTitle("Indicator Properties");
            dialog.showAndWait();
            
        } catch (IOException e) {
            // Only IOException is caught here, so any other exception from loading or showing
            // reaches the caller.
            e.printStackTrace();
        }
    }
    
    /**
     * Update indicator settings from the UI fields.
     */
    private void updateIndicatorFromFields() {
        if (indicator == null) return;
        
        Map<String, Object> settings = new HashMap<>();
        
        // Update parameters
        for (Map.Entry<String, TextField> entry : paramFieldsMap.entrySet()) {
            String key = entry.getKey();
            TextField field = entry.getValue();
            
            if (field != null) {
                // Try to parse as appropriate type
                try {
                    String value = field.getText();
                    // Parsing is decided by regex before any parse. "12" and "-3" become Integer,
                    // "1.5", ".5" and "-0.25" become Double, and "1." or "1e3" match neither and
                    // are kept as String. Only lowercase "true" or "false" becomes Boolean, so
                    // "TRUE" stays a String. An integer beyond int range, such as "99999999999",
                    // makes parseInt throw, and the catch below stores the raw text instead.
                    if (value.matches("-?\\d+")) {
                        // Integer
                        settings.put(key, Integer.parseInt(value));
                    } else if (value.matches("-?\\d*\\.\\d+")) {
                        // Double
                        settings.put(key, Double.parseDouble(value));
                    } else if (value.equals("true") || value.equals("false")) {
                        // Boolean
                        settings.put(key, Boolean.parseBoolean(value));
                    } else {
                        // String
                        settings.put(key, value);
                    }
                } catch (NumberFormatException e) {
                    // Default to string if parsing fails
                    settings.put(key, field.getText());
                }
            }
        }
        
        // Update colors, each with its row's opacity, line style and width ("key_style",
        // "key_width"); an empty width changes nothing
        for (Map.Entry<String, ColorPicker> entry : colorPickersMap.entrySet()) {
            Color color = entry.getValue().getValue();
            settings.put(entry.getKey(), new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    opacitySlidersMap.get(entry.getKey()).getValue()));
            settings.put(entry.getKey() + "_style", styleCombosMap.get(entry.getKey()).getValue());
            settings.put(entry.getKey() + "_width", widthCombosMap.get(entry.getKey()).getValue());
        }
        
        // Update visibility
        for (Map.Entry<String, CheckBox> entry : visibleChecksMap.entrySet()) {
            // Each color key also gets a Boolean under the key plus "_visible". For example,
            // "lineColor" adds "lineColor_visible". The map holds only keys that have a field, a
            // color picker or a visible box, so the "visible" setting skipped when building the UI
            // is never part of it.
            settings.put(entry.getKey() + "_visible", entry.getValue().isSelected());
        }
        
        // Apply settings to indicator
        applySettingsToIndicator(indicator, settings);
        
        // Update levels
        updateIndicatorLevels();
    }
    
    /**
     * Apply settings to indicator using reflection.
     */
    private void applySettingsToIndicator(Object indicator, Map<String, Object> settings) {
        try {
            // If it's our TechnicalIndicator type
            if (isTechnicalIndicatorType(indicator)) {
                // A TechnicalIndicator is offered only setParameters(Map). If that call fails, the
                // outer catch logs it and no other name is tried.
                indicator.getClass().getMethod("setParameters", Map.class).invoke(indicator, settings);
                return;
            }
            
            // For other indicators, try various method names
            String[] methodNames = {"applySettings", "setSettings", "setParameters"};
            for (String methodName : methodNames) {
                try {
                    indicator.getClass().getMethod(methodName, Map.class).invoke(indicator, settings);
                    return;
                } catch (Exception e) {
                    // Try next method
                }
            }
            
        } catch (Exception e) {
            System.err.println("Error applying settings to indicator: " + e.getMessage());
        }
    }
    
    /**
     * Update indicator levels from UI table.
     */
    private void updateIndicatorLevels() {
        try {
            // If indicator implements HasLevels, update its levels
            if (indicator instanceof HasLevels) {
                List<Level> newLevels = new ArrayList<>();
                
                for (IndicatorLevel level : levels) {
                    // Convert indicator line style to drawing line style
                    com.zalronix.chart.drawing.LineStyle drawingStyle = 
                        convertToDrawingLineStyle(level.getStyle());
                    
                    // Each Level is rebuilt rather than edited. It gets the fixed 0.5 third
                    // argument, visible set to true, and a label made from the value, for example
                    // 70.0 gives "70.0%".
                    newLevels.add(new Level(
                        level.getValue(),
                        level.getColor(),
                        0.5,
                        level.getValue() + "%", // Label
                        true, // Visible
                        drawingStyle
                    ));
                }
                
                ((HasLevels) indicator).setLevels(newLevels);
            }
        } catch (Exception e) {
            System.err.println("Error updating indicator levels: " + e.getMessage());
        }
    }
    
    /**
     * Handler for Add Level button
     */
    private void handleAddLevel() {
        // A new level starts at 0, gray, solid, width 1.
        levels.add(new IndicatorLevel(0, Color.GRAY, LineStyle.SOLID, 1));
    }
    
    /**
     * Handler for Delete Level button
     */
    private void handleDeleteLevel() {
        IndicatorLevel selected = levelsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            levels.remove(selected);
        }
    }
    
    /**
     * Handler for OK button
     */
    private void handleOkAction() {
        updateIndicatorFromFields();
        
        // Call method to update indicator in the chart
        if (chartController != null && indicator != null) {
            try {
                // Use reflection to call addOrUpdateIndicator or similar method
                final Method method;
                Method tempMethod = null;
                
                try {
                    // The lookup order is addOrUpdateIndicator first, then addIndicator,
                    // updateIndicator and setIndicator. Each must be declared with a single Object
                    // parameter. The indicator has already been updated from the fields whichever
                    // method is found.
                    tempMethod = chartController.getClass().getMethod("addOrUpdateIndicator", Object.class);
                } catch (NoSuchMethodException e) {
                    // Try alternative method names
                    String[] methodNames = {"addIndicator", "updateIndicator", "setIndicator"};
                    for (String methodName : methodNames) {
                        try {
                            tempMethod = chartController.getClass().getMethod(methodName, Object.class);
                            break;
                        } catch (NoSuchMethodException e2) {
                            // Try next method
                        }
                    }
                }
                
                method = tempMethod;
                
                if (method != null) {
                    method.invoke(chartController, indicator);
                    System.out.println("Indicator updated successfully");
                } else {
                    System.err.println("Could not find suitable method to update indicator");
                    showAlert("Warning", "Indicator may not have been updated properly");
                }
            } catch (Exception e) {
                System.err.println("Error updating indicator in chart: " + e.getMessage());
                showAlert("Error", "Could not update indicator: " + e.getMessage());
            }
        }
        
        // Any alert shown above blocks until it is dismissed, so the dialog closes only
        // afterwards, and it closes even after an error.
        closeDialog();
    }
    
    /**
     * Handler for Save Settings button
     */
    private void handleSaveSettings() {
        // UI edits are written into the indicator before saving, so they stay applied even if
        // saving then fails.
        updateIndicatorFromFields();
        
        // Save settings
        Window window = saveBtn.getScene().getWindow();
        
        try {
            if (saveIndicatorSettings(indicator, window)) showAlert("Preset Saved", "Indicator settings were saved successfully.");
        } catch (Exception e) {
            System.err.println("Error saving indicator settings: " + e.getMessage());
            showAlert("Error", "Could not save indicator settings: " + e.getMessage());
        }
    }
    
    /**
     * Handler for Load Settings button
     */
    private void handleLoadSettings() {
        Window window = loadBtn.getScene().getWindow();
        
        try {
            // A successful load rebuilds every field from the indicator, discarding edits not yet
            // applied. If nothing was loaded or loading throws, the fields keep their current text.
            if (loadIndicatorSettings(indicator, window)) {
                // Refresh UI with loaded settings
                populateFieldsFromIndicator();
            }
        } catch (Exception e) {
            System.err.println("Error loading indicator settings: " + e.getMessage());
            showAlert("Error", "Could not load indicator settings: " + e.getMessage());
        }
    }
    
    /**
     * Save indicator settings using appropriate method based on indicator type.
     */
    private boolean saveIndicatorSettings(Object indicator, Window window) {
        try {
            // For the chart's indicators (the built-in ones, also those drawn with the indicator
            // engine's maths), use the settings IO helper
            if (indicator instanceof Indicator) {
                // Use reflection to call the helper's static saveSettings
                try {
                    // Any failure in this reflective call, whether the class is missing, the
                    // method is missing, or the call itself throws, is logged and thrown on, so
                    // the user sees the error. The "Preset Saved" alert shows only when the helper
                    // wrote the file or the logging path ran.
                    Class<?> presetsClass = Class.forName("com.zalronix.chart.manager.IndicatorSettingsIO");
                    return (Boolean) presetsClass.getMethod("saveSettings", Indicator.class, Window.class)
                        .invoke(null, indicator, window);
                } catch (Exception e) {
                    System.err.println("Could not call IndicatorSettingsIO.saveSettings via reflection: " + e.getMessage());
                    throw e;
                }
            }
            
            // Otherwise, just log the settings
            Map<String, Object> settings = getIndicatorSettings(indicator);
            System.out.println("Would save settings: " + settings);
            return true;
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to save indicator settings", e);
        }
    }
    
    /**
     * Load indicator settings using appropriate method based on indicator type; true when settings
     * were loaded into the indicator.
     */
    private boolean loadIndicatorSettings(Object indicator, Window window) {
        try {
            // For the chart's indicators (the built-in ones, also those drawn with the indicator
            // engine's maths), use the settings IO helper
            if (indicator instanceof Indicator) {
                // Use reflection to call the helper's static loadSettings
                try {
                    Class<?> presetsClass = Class.forName("com.zalronix.chart.manager.IndicatorSettingsIO");
                    return (Boolean) presetsClass.getMethod("loadSettings", Indicator.class, Window.class)
                        .invoke(null, indicator, window);
                } catch (Exception e) {
                    System.err.println("Could not call IndicatorSettingsIO.loadSettings via reflection: " + e.getMessage());
                    throw e;
                }
            }
            
            // Otherwise, just log the indicator name
            String indicatorName = getIndicatorName(indicator);
            System.out.println("Would load settings for indicator: " + indicatorName);
            return false;
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to load indicator settings", e);
        }
    }
    
    /**
     * Close the dialog
     */
    private void closeDialog() {
        // The callback runs before the window closes.
        if (closeCallback != null) {
            closeCallback.run();
        }
        
        // Close the dialog window
        ((Stage) okBtn.getScene().getWindow()).close();
    }
    
    /**
     * Show an information alert with optional parent Window
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves the alert without a header area.
        alert.setHeaderText(null);
        alert.setContentText(content);
        
        // Use the dialog's window as owner when available
        if (okBtn != null && okBtn.getScene() != null) {
            alert.initOwner(okBtn.getScene().getWindow());
        }
        
        alert.showAndWait();
    }
    
    /**
     * Show an alert with custom type, title, header, and content
     */
    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        
        // Use the dialog's window as owner when available
        if (okBtn != null && okBtn.getScene() != null) {
            alert.initOwner(okBtn.getScene().getWindow());
        }
        
        alert.showAndWait();
    }
}
