package com.zalronix.controller;

import com.zalronix.chart.indicator.Indicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

/**
 * Lists .java source files from three folders resolved against the working directory. Of the six
 * buttons, only adding a selected indicator opens anything; the others only log.
 */
public class AddComponentsDialogController {

    @FXML private TabPane mainTabPane;

    @FXML private ListView<String> indicatorsListView;
    @FXML private ListView<String> robotsListView;
    @FXML private ListView<String> scriptsListView;

    @FXML private Button addSelectedIndicatorButton;
    @FXML private Button addNewIndicatorButton;
    @FXML private Button attachSelectedRobotButton;
    @FXML private Button addNewRobotButton;
    @FXML private Button runSelectedScriptButton;
    @FXML private Button addNewScriptButton;

    private Stage dialogStage;
    private MainController mainController;

    // Define base directory for Java source code.
    // Paths are resolved against the working directory.
    // In a packaged JAR, these paths won't work directly for listing .java files.
    private static final String BASE_JAVA_PATH = System.getProperty("user.dir") + File.separator + "src" + File.separator + "main" + File.separator + "java";
    /**
     * The indicator path points into the source tree, while robots and scripts sit directly under
     * the working directory.
     */
    private static final String INDICATORS_CLASS_BASE_PATH = BASE_JAVA_PATH + File.separator + "com" + File.separator + "zalronix" + File.separator + "chart" + File.separator + "indicator";
    private static final String ROBOTS_PATH = System.getProperty("user.dir") + File.separator + "robots";
    private static final String SCRIPTS_PATH = System.getProperty("user.dir") + File.separator + "scripts";


    public void setMainController(MainController mainController) {
        this.mainController = mainController;
        System.out.println("AddComponentsDialogController: MainController reference set.");
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @FXML
    public void initialize() {
        loadComponents();

        // Set up button actions
        addSelectedIndicatorButton.setOnAction(event -> handleAddSelectedIndicator());
        addNewIndicatorButton.setOnAction(event -> handleAddNewIndicator());

        attachSelectedRobotButton.setOnAction(event -> handleAttachSelectedRobot());
        addNewRobotButton.setOnAction(event -> handleAddNewRobot());
        runSelectedScriptButton.setOnAction(event -> handleRunSelectedScript());
        addNewScriptButton.setOnAction(event -> handleAddNewScript());

        // Handle selection changes to enable/disable buttons
        indicatorsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            addSelectedIndicatorButton.setDisable(newValue == null);
        });
        robotsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            attachSelectedRobotButton.setDisable(newValue == null);
        });
        scriptsListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            runSelectedScriptButton.setDisable(newValue == null);
        });

        // Initially disable buttons until a selection is made
        addSelectedIndicatorButton.setDisable(true);
        attachSelectedRobotButton.setDisable(true);
        runSelectedScriptButton.setDisable(true);
    }

    private void loadComponents() {
        // Items are appended, not replaced; this runs once, from initialize().
        // The built-in indicators come from the registry: the source folder of their classes is not
        // there beside a built program.
        com.zalronix.chart.indicator.IndicatorRegistry.getAllIndicators()
                .forEach(info -> indicatorsListView.getItems().add(info.getName()));
        robotsListView.getItems().addAll(getComponentNames(ROBOTS_PATH, ".java"));
        scriptsListView.getItems().addAll(getComponentNames(SCRIPTS_PATH, ".java"));
    }

    /**
     * A missing directory logs an error and yields an empty list rather than failing.
     */
    private List<String> getComponentNames(String directoryPath, String extension) {
        File dir = new File(directoryPath);
        List<String> componentNames = new ArrayList<>();

        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile() && file.getName().endsWith(extension)) {
                    String className = file.getName().replace(extension, "");
                    // For indicators, a class name like "ExampleIndicator"
                    // is displayed as "Example"
                    if (directoryPath.equals(INDICATORS_CLASS_BASE_PATH) && className.endsWith("Indicator")) {
                        className = className.substring(0, className.length() - "Indicator".length());
                    }
                    componentNames.add(className);
                }
            }
        } else {
            System.err.println("Directory not found or not a directory: " + directoryPath);
        }
        // Natural String order is case-sensitive, so uppercase names sort before lowercase ones.
        return componentNames.stream().sorted().collect(Collectors.toList()); // Sort alphabetically
    }

    // --- Button Handlers for Indicators ---
    private void handleAddSelectedIndicator() {
        String selectedIndicator = indicatorsListView.getSelectionModel().getSelectedItem();
        if (selectedIndicator != null) {
            System.out.println("Adding selected indicator: " + selectedIndicator);
            // Passes the display name with the suffix already stripped, not the class name.
            openIndicatorPropertiesDialog(selectedIndicator);
        }
    }

    private void handleAddNewIndicator() {
        System.out.println("Adding new indicator (e.g., open file dialog)");
    }

    // --- Button Handlers for Robots ---
    private void handleAttachSelectedRobot() {
        String selectedRobot = robotsListView.getSelectionModel().getSelectedItem();
        if (selectedRobot != null) {
            System.out.println("Attaching selected robot: " + selectedRobot);
        }
    }

    private void handleAddNewRobot() {
        System.out.println("Adding new robot (e.g., open file dialog)");
    }

    // --- Button Handlers for Scripts ---
    private void handleRunSelectedScript() {
        String selectedScript = scriptsListView.getSelectionModel().getSelectedItem();
        if (selectedScript != null) {
            System.out.println("Running selected script: " + selectedScript);
        }
    }

    private void handleAddNewScript() {
        System.out.println("Adding new script (e.g., open file dialog)");
    }

    /**
     * Opens the IndicatorPropertiesDialog for the selected indicator.
     * The OK button logic for this dialog is managed by MainController's showIndicatorDialogAndAddToActiveChart()
     * @param indicatorName The display name of the indicator to configure (e.g., "Example").
     */
    private void openIndicatorPropertiesDialog(String indicatorName) {
        try {
            // Delegate the call to MainController's method
            if (mainController != null) {
                // The MainController handles loading the FXML, setting up the dialog,
                // and managing the "OK" button logic (adding to active chart).
                mainController.showIndicatorDialogAndAddToActiveChart(indicatorName);
            } else {
                System.err.println("MainController is not set in AddComponentsDialogController. Cannot open indicator properties dialog.");
                showAlert("Error", "Initialization Error", "Application's main controller is not linked. Cannot open properties dialog.");
            }

            // Close the current AddComponentsDialog if it's still open
            if (dialogStage != null) {
                // Reached whether or not mainController was set, so the dialog closes after the
                // error alert too; an exception skips the close.
                dialogStage.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showAlert("Error", "Could not open indicator properties", "Failed to load dialog for " + indicatorName + ": " + e.getMessage());
        }
    }

    private void showAlert(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // showAndWait blocks until the user dismisses the alert and must run on the FX thread.
        alert.showAndWait();
    }

    // --- Placeholder methods; both do nothing ---
    public void initData(List<Indicator> activeIndicators,
                         Consumer<Indicator> onAddIndicator,
                         Consumer<Indicator> onConfigureIndicator,
                         Consumer<Indicator> onRemoveIndicator) {
    }

    public void processOkAction() {
    }
}
