/*
 * Builds a JavaFX tree of built-in indicator names plus indicator, robot and script files found
 * under a per-user trading folder, and lets the user upload, rename, delete and reload those
 * files. loadNavigatorTree rebuilds the whole tree and refills filePathMap so that each file leaf
 * maps to its absolute path; leaves without an entry are built-in indicators or empty headings.
 * Selection changes drive button enabling through updateButtonStates. Double-clicks are routed by
 * the top-level heading an item sits under: indicators go to the active chart, robots to the
 * engine, and scripts to runScript. setMainController must be called before chart actions, because
 * without it double-clicked indicators and robots do nothing and dialogs open with no owner.
 */
package com.zalronix.controller;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.expert.InputsDialog;
import com.zalronix.chart.simple.SimpleChartController;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * 🎛️ Navigator Controller
 * Reads .bsl/.bse/.bsi files from disk (AppData/Roaming/BSTrader/Trading/...)
 *
 */
public class NavigatorController implements Initializable {

    /**
     * Disk folder for robots, which differs from the tree label LABEL_ROBOTS; tree lookups use the
     * label and disk paths use this name.
     */
    private static final String FOLDER_ROBOTS = "Experts";

    /**
     * Injected from FXML; it is used directly by initialize, so the layout must define it.
     */
    @FXML private TreeView<String> navigatorTreeView;
    @FXML private javafx.scene.control.Button reloadButton;
    @FXML private javafx.scene.control.Button uploadButton;
    @FXML private javafx.scene.control.Button deleteButton;
    @FXML private javafx.scene.control.Button renameButton;

    private MainController mainController;
    /**
     * Holds only file leaves, so membership is how the class tells a real file from a heading,
     * subfolder or built-in indicator. The map is cleared on every rebuild so it never keeps items
     * from a replaced tree.
     */
    private final Map<TreeItem<String>, String> filePathMap = new HashMap<>();

    /**
     * Must equal the "Robots" heading text set in loadNavigatorTree, because isUnderFolder matches
     * headings by their value.
     */
    private static final String LABEL_ROBOTS = "Robots";
    private static final String FOLDER_INDICATORS = "Indicators";
    private static final String FOLDER_SCRIPTS = "Scripts";
    /**
     * Computed once at class load from user.home; each segment is joined with the platform
     * separator, giving user.home/AppData/Roaming/.../Trading.
     */
    private static final String BASE_PATH =
            System.getProperty("user.home")
                    + File.separator + "AppData" + File.separator + "Roaming"
                    + File.separator + "BSTrader" + File.separator + "Trading";

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * The tree is built before the listeners so they act on real items; updateButtonStates runs
     * once here because no selection event has fired yet to set the initial disabled state.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        loadNavigatorTree();
        setupDoubleClickListener();
        setupContextMenu();

        updateButtonStates();
        // Re-evaluates the buttons on every selection change, so they follow both clicks and
        // keyboard navigation.
        navigatorTreeView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> updateButtonStates());
    }

    private void loadNavigatorTree() {
        // Clearing first keeps items from the previous tree out of the map; otherwise stale leaves
        // would still count as files.
        filePathMap.clear();

        TreeItem<String> root = new TreeItem<>("Navigator");
        root.setExpanded(true);

        // The Accounts heading is left empty, and resolveUploadFolder does not recognise it, so
        // upload stays disabled on it.
        TreeItem<String> accounts    = new TreeItem<>("Accounts");
        // These heading strings must match FOLDER_INDICATORS, LABEL_ROBOTS and FOLDER_SCRIPTS
        // exactly, since routing and upload resolution compare against them.
        TreeItem<String> indicators  = new TreeItem<>("Indicators");
        TreeItem<String> robots      = new TreeItem<>("Robots");
        TreeItem<String> scripts     = new TreeItem<>("Scripts");

        indicators.setExpanded(false);
        robots.setExpanded(false);
        scripts.setExpanded(false);

        // Built-in indicators
        addBuiltinIndicators(indicators);

        // ── Load files from disk ──────────────────────────────────────────────
        loadFilesFromDisk(indicators, FOLDER_INDICATORS, ".bsl", ".bsi");
        // The Robots heading is filled from the Experts folder on disk.
        loadFilesFromDisk(robots,     FOLDER_ROBOTS,     ".bsl", ".bse");
        // Scripts accept .bsl and .bse files.
        loadFilesFromDisk(scripts,    FOLDER_SCRIPTS,     ".bsl", ".bse");

        root.getChildren().addAll(accounts, indicators, robots, scripts);
        navigatorTreeView.setRoot(root);
        navigatorTreeView.setShowRoot(true);

        // Counts are direct children only: built-ins, top-level files and non-empty subfolders.
        // With 29 built-ins and 2 indicator files at the top level, this prints Indicators: 31.
        System.out.println("✅ Navigator loaded - Robots: " + robots.getChildren().size()
                + " | Indicators: " + indicators.getChildren().size());
    }

    /**
     * Scans a specific subfolder under AppData/Trading/<subFolder> and adds
     * files matching the given extensions as TreeItems.
     *
     * @param parent     TreeItem to populate
     * @param subFolder  Folder name relative to BASE_PATH (e.g., "Experts")
     * @param extensions File extensions to include (e.g., ".bsl", ".bse")
     */
    private void loadFilesFromDisk(TreeItem<String> parent, String subFolder, String... extensions) {
        // Joins BASE_PATH and the subfolder, for example BASE_PATH/Indicators.
        File folder = new File(BASE_PATH + File.separator + subFolder);
        // A missing folder is created and nothing is listed, since it would be empty anyway. Any
        // failure to create it is ignored, so the heading just stays empty.
        if (!folder.exists()) {
            // Create the folder if it doesn't exist
            try { folder.mkdirs(); } catch (Exception ignored) {}
            return;
        }
        // The extension list is passed down unchanged to every recursion level.
        loadFolder(parent, folder, extensions);
    }

    /**
     * Recursively load files from folder into parent TreeItem.
     */
    private void loadFolder(TreeItem<String> parent, File folder, String[] extensions) {
        // listFiles returns null when the path is not a readable directory; in that case nothing
        // is added.
        File[] files = folder.listFiles();
        if (files == null) return;

        // Sort: folders first, then files alphabetically
        java.util.Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() != b.isDirectory())
                return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });

        for (File file : files) {
            if (file.isDirectory()) {
                // Sub-folder: recurse
                TreeItem<String> subItem = new TreeItem<>("📁 " + file.getName());
                loadFolder(subItem, file, extensions);
                // A subfolder with no matching file anywhere beneath it is dropped. This is also
                // why every folder item that remains is never a leaf.
                if (!subItem.getChildren().isEmpty()) {
                    parent.getChildren().add(subItem);
                }
            } else {
                // File: check extension match
                for (String ext : extensions) {
                    // The extension test ignores case, and break stops after the first match so a
                    // file is added only once.
                    if (file.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                        // Show name without extension
                        String displayName = file.getName()
                                .replaceAll("(?i)\\.(bsl|bse|bsi)$", "");
                        TreeItem<String> fileItem = new TreeItem<>(displayName);
                        // The absolute path is what delete, rename and attach later read back
                        // through the selected item.
                        filePathMap.put(fileItem, file.getAbsolutePath());
                        parent.getChildren().add(fileItem);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Add built-in indicators to Indicators section
     */
    private void addBuiltinIndicators(TreeItem<String> indicators) {
        // Built-ins get no filePathMap entry, which is how the double-click handler sends them to
        // the properties dialog instead of the file path. They are added before disk files, so
        // they appear first.
        String[] builtinIndicators = {
                "AC", "ADX", "Alligator", "AO", "ATR",
                "BearsPower", "BollingerBands", "BullsPower",
                "CCI", "DeMarker", "EMA", "Envelopes",
                "ForceIndex", "Fractals", "GatorOscillator",
                "IchimokuKinkoHyo", "MACD", "Momentum",
                "MovingAverage", "OsMA", "ParabolicSAR",
                "RSI", "RVI", "SMA", "StandardDeviation",
                "Stochastic", "StochasticOscillator",
                "VolatilityRatio", "WilliamsPercentRange"
        };

        for (String name : builtinIndicators) {
            indicators.getChildren().add(new TreeItem<>(name));
        }
    }

    @FXML
    private void handleReload() {
        // A full rebuild; expansion state resets to the defaults set in loadNavigatorTree.
        loadNavigatorTree();
        System.out.println("✅ Navigator reloaded");
    }



    @FXML
    private void handleUpload() {
        // A heading or any item beneath it resolves to its disk folder; with no selection the
        // result is null.
        TreeItem<String> sel = navigatorTreeView.getSelectionModel().getSelectedItem();
        String targetFolder = resolveUploadFolder(sel);
        if (targetFolder == null) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "Select Folder",
                    "Please select a folder (Robots, Indicators, or Scripts) first.");
            return;
        }

        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Upload File to " + targetFolder);
        // "All Files" lets any file through. It is copied, but it only shows in the tree if its
        // extension matches the heading's list.
        fc.getExtensionFilters().addAll(
                new javafx.stage.FileChooser.ExtensionFilter(
                        "BSL Files", "*.bsl", "*.bse", "*.bsi"),
                new javafx.stage.FileChooser.ExtensionFilter(
                        "All Files", "*.*")
        );

        // The chooser gets no owner window when no main controller is set.
        java.io.File src = fc.showOpenDialog(
                mainController != null ? mainController.getPrimaryStage() : null);
        if (src == null) return;

        // Target directory
        java.io.File destDir = new java.io.File(BASE_PATH + File.separator + targetFolder);
        // Recreates the folder in case it was removed after the tree was loaded.
        destDir.mkdirs();

        // The source file name is kept, and the copy always lands at the folder's top level, even
        // when an item inside a subfolder was selected.
        java.io.File dest = new java.io.File(destDir, src.getName());

        // Check overwrite
        if (dest.exists()) {
            javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirm.setTitle("File Exists");
            confirm.setHeaderText(null);
            confirm.setContentText("File already exists: " + src.getName()
                    + "\nOverwrite?");
            java.util.Optional<javafx.scene.control.ButtonType> r =
                    confirm.showAndWait();
            // Closing the dialog gives an empty Optional and Cancel gives a different button; both
            // abort the upload.
            if (r.isEmpty() || r.get() != javafx.scene.control.ButtonType.OK)
                return;
        }

        try {
            // REPLACE_EXISTING is needed once overwrite is confirmed; without it Files.copy throws
            // FileAlreadyExistsException for an existing target.
            java.nio.file.Files.copy(src.toPath(), dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("✅ Uploaded: " + src.getName() + " → " + targetFolder);
            // Rebuilding makes the new file appear and refreshes filePathMap.
            loadNavigatorTree(); // Refresh
            showAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                    "Upload Successful", "File uploaded: " + src.getName());
        } catch (java.io.IOException e) {
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "Upload Failed", e.getMessage());
        }
    }

    @FXML
    private void handleDelete() {
        TreeItem<String> sel = navigatorTreeView.getSelectionModel().getSelectedItem();
        // Only file leaves have a path, so headings, folders, built-ins and an empty selection all
        // get the warning.
        String filePath = sel != null ? filePathMap.get(sel) : null;
        if (filePath == null) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "Select File", "Please select a file to delete.");
            return;
        }

        // This is the display name, so the confirmation shows the name without its extension.
        String name = sel.getValue();
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete File");
        confirm.setHeaderText(null);
        confirm.setContentText("Delete: " + name + "?\nThis cannot be undone.");

        java.util.Optional<javafx.scene.control.ButtonType> r = confirm.showAndWait();
        if (r.isEmpty() || r.get() != javafx.scene.control.ButtonType.OK) return;

        java.io.File file = new java.io.File(filePath);
        // File.delete reports failure by returning false, which leads to the error alert.
        if (file.delete()) {
            System.out.println("✅ Deleted: " + name);
            loadNavigatorTree();
        } else {
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "Delete Failed", "Could not delete: " + name);
        }
    }

    @FXML
    private void handleRename() {
        TreeItem<String> sel = navigatorTreeView.getSelectionModel().getSelectedItem();
        String filePath = sel != null ? filePathMap.get(sel) : null;
        if (filePath == null) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "Select File", "Please select a file to rename.");
            return;
        }

        java.io.File file = new java.io.File(filePath);
        String oldName = file.getName();
        // The extension is taken from the last dot: "My.Robot.bse" gives ext ".bse" and base
        // "My.Robot". A name with no dot gives ext "" and keeps the whole name as base.
        String ext = oldName.contains(".")
                ? oldName.substring(oldName.lastIndexOf(".")) : "";
        String baseName = oldName.substring(0, oldName.length() - ext.length());

        javafx.scene.control.TextInputDialog dialog =
                new javafx.scene.control.TextInputDialog(baseName);
        dialog.setTitle("Rename File");
        dialog.setHeaderText(null);
        dialog.setContentText("New name:");
        if (mainController != null && mainController.getPrimaryStage() != null)
            dialog.initOwner(mainController.getPrimaryStage());

        java.util.Optional<String> result = dialog.showAndWait();
        // A cancelled dialog or a blank or whitespace-only entry leaves the file untouched.
        if (result.isEmpty() || result.get().trim().isEmpty()) return;

        // The trimmed input gets the original extension added back, so "  Fast " renames "Old.bse"
        // to "Fast.bse" and the file keeps its type.
        String newName = result.get().trim() + ext;
        // The new file stays in the same directory as the old one.
        java.io.File newFile = new java.io.File(file.getParent(), newName);

        // An existing target is refused rather than replaced.
        if (newFile.exists()) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "File Exists", "Already exists: " + newName);
            return;
        }

        // renameTo reports failure by returning false.
        if (file.renameTo(newFile)) {
            System.out.println("✅ Renamed: " + oldName + " → " + newName);
            loadNavigatorTree();
        } else {
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "Rename Failed", "Could not rename: " + oldName);
        }
    }

    private void setupDoubleClickListener() {
        navigatorTreeView.setOnMouseClicked(event -> {
            // Only double-clicks act, and only on leaves. An empty heading such as Accounts is
            // also a leaf, but it sits under no heading, so none of the branches below match it.
            if (event.getClickCount() == 2) {
                TreeItem<String> selectedItem = navigatorTreeView.getSelectionModel().getSelectedItem();
                if (selectedItem != null && selectedItem.isLeaf()) {
                    String fileName = selectedItem.getValue();
                    // This is null for built-in indicators.
                    String filePath = filePathMap.get(selectedItem);

                    // Headings are checked in order: indicators first, then robots, then scripts.
                    if (isUnderFolder(selectedItem, FOLDER_INDICATORS)) {
                        if (mainController != null) {
                            SimpleChartController activeChart = mainController.getActiveSimpleChartController();
                            if (activeChart == null) {
                                showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                                        "No Active Chart",
                                        "Please open or select a chart first.");
                                return;
                            }
                            // A path means a file indicator; no path means a built-in name, which
                            // is passed to the main controller along with a redraw callback for
                            // the active chart.
                            if (filePath != null) {
                                // ✅ Real indicator: dialog açır, parametreler toplanır, chart-a attach olur
                                attachBSLIndicatorToChart(filePath, fileName, activeChart);
                            } else {
                                // Built-in indicator: properties dialog
                                mainController.showIndicatorPropertiesDialog(null, null, fileName,
                                        activeChart::redrawAll);
                            }
                        }
                    } else if (isUnderFolder(selectedItem, LABEL_ROBOTS)) {
                        // Robot and script leaves without a path are ignored.
                        if (filePath != null) {
                            attachRobotToChart(filePath, fileName);
                        }
                    } else if (isUnderFolder(selectedItem, FOLDER_SCRIPTS)) {
                        if (filePath != null) {
                            runScript(filePath, fileName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Context menu (right-click)
     */
    private void setupContextMenu() {
        // The menu reuses the button handlers, so the same selection checks and warnings apply.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem uploadItem = new MenuItem("Upload File...");
        uploadItem.setOnAction(e -> handleUpload());

        MenuItem renameItem = new MenuItem("Rename");
        renameItem.setOnAction(e -> handleRename());

        MenuItem deleteItem = new MenuItem("Delete");
        deleteItem.setOnAction(e -> handleDelete());

        MenuItem reloadItem = new MenuItem("Reload");
        reloadItem.setOnAction(e -> handleReload());

        contextMenu.getItems().addAll(uploadItem,
                new SeparatorMenuItem(),
                renameItem, deleteItem,
                new SeparatorMenuItem(),
                reloadItem);

        navigatorTreeView.setContextMenu(contextMenu);
    }

    /**
     * Attach robot to active chart.
     */
    private void attachRobotToChart(String robotPath, String robotName) {
        // Checks happen in order before any dialog opens: a main controller, an active chart, that
        // the file still exists (it may have been removed after the tree was loaded), and a
        // non-empty chart symbol.
        if (mainController == null) return;

        SimpleChartController activeChart = mainController.getActiveSimpleChartController();
        if (activeChart == null) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "No Active Chart",
                    "Please open or select a chart first.");
            return;
        }

        File robotFile = new File(robotPath);
        if (!robotFile.exists()) {
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "File Not Found",
                    "Robot file not found:\n" + robotPath);
            return;
        }

        String symbol = activeChart.getCurrentSymbol();
        if (symbol == null || symbol.isEmpty()) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "No Symbol",
                    "Chart has no symbol selected.");
            return;
        }

        try {
            // ── Settings dialogu aç ───────────────────────────────────
            InputsDialog.Settings settings = InputsDialog.prompt(robotFile, symbol);

            // If the user cancels the inputs dialog, nothing is sent to the engine.
            if (!settings.confirmed) {
                System.out.println("⚠️ Robot attach cancelled by user.");
                return;
            }

            BSLEngine engine = BSLEngine.getInstance();

            // Dialog'dan gelen ayarları BSLEngine.RobotSettings'e aktar
            BSLEngine.RobotSettings robotSettings = new BSLEngine.RobotSettings();
            // Dialog settings are copied field by field into the engine's settings object.
            robotSettings.allowLiveTrading = settings.allowLiveTrading;
            robotSettings.allowDllImports  = settings.allowDllImports;
            robotSettings.enableAlerts     = settings.enableAlerts;
            robotSettings.positionMode     = settings.positionMode;
            // The copy keeps the dialog map's iteration order, and a null map becomes an empty
            // one, so the engine always receives a non-null inputs map.
            robotSettings.inputs = settings.settingValues != null
                    ? new java.util.LinkedHashMap<>(settings.settingValues)
                    : new java.util.LinkedHashMap<>();

            // ✅ DEBUG - inputs geliyor mu?
            System.out.println("📌 Robot inputs from dialog: " + robotSettings.inputs.size() + " entries");
            for (java.util.Map.Entry<String, Object> entry : robotSettings.inputs.entrySet()) {
                System.out.println("   " + entry.getKey() + " = " + entry.getValue());
            }

            // A null id means the engine refused the attach, which leads to the error alert.
            String instanceId = engine.attachRobot(robotFile, symbol, robotSettings);

            if (instanceId != null) {
                BSLEngine.RobotInstance attached = engine.getRobot(instanceId);
                if (attached != null) {
                    // The active chart is linked to the new robot instance only after a successful
                    // attach, and only if the engine can return that instance.
                    attached.chartController = activeChart;
                }
                System.out.println("✅ Robot attached: " + robotName
                        + " [id=" + instanceId + "] on " + symbol);
                showAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                        "Robot Attached",
                        robotName + " attached to " + symbol + " successfully.");
            } else {
                showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                        "Attach Failed",
                        "Failed to attach robot: " + robotName);
            }

        } catch (Exception ex) {
            // Any exception from the dialog or the engine lands here and is reported as an error
            // alert instead of propagating to the click handler.
            System.err.println("❌ Error attaching robot: " + ex.getMessage());
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "Error",
                    "Error attaching robot:\n" + ex.getMessage());
        }
    }

    /**
     * Called only from the double-click handler, which has already checked the main controller and
     * the active chart. This method checks that the file exists and that the chart has a symbol
     * before opening the dialog.
     */
    private void attachBSLIndicatorToChart(String indicatorPath, String indicatorName, SimpleChartController controller) {
        File indicatorFile = new File(indicatorPath);

        if (!indicatorFile.exists()) {
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "File Not Found",
                    "Indicator file not found:\n" + indicatorPath);
            return;
        }

        String symbol = controller.getCurrentSymbol();
        if (symbol == null || symbol.isEmpty()) {
            showAlert(javafx.scene.control.Alert.AlertType.WARNING,
                    "No Symbol",
                    "Chart has no symbol selected.");
            return;
        }

        try {
            // ✅ IndicatorDialog aç
            com.zalronix.expert.IndicatorDialog.IndicatorResult settings =
                    com.zalronix.expert.IndicatorDialog.showIndicator(indicatorFile, symbol);

            // If the user cancels the indicator dialog, nothing is attached.
            if (!settings.confirmed) {
                System.out.println("⚠️ Indicator attach cancelled by user.");
                return;
            }

            // Indicator instance ID üret
            String instanceId = indicatorName + "_" + System.currentTimeMillis();

            // Parametreler dialog'dan gelir
            Map<String, Object> parameters = settings.parameterValues != null
                    ? new java.util.LinkedHashMap<>(settings.parameterValues)
                    : new java.util.LinkedHashMap<>();

            // The instance id above is the display name plus the current millisecond count, for
            // example "MyInd_123456", so repeated attaches of one indicator get distinct ids. The
            // parameters follow the same null-to-empty copy as the robot inputs.
            System.out.println("📌 Attaching BSL Indicator: " + indicatorName
                    + " with " + parameters.size() + " parameters");
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                System.out.println("   " + entry.getKey() + " = " + entry.getValue());
            }

            // Chart controller'a attach et
            Object controllerRef = mainController.getActiveSimpleChartController();
            // The chart is fetched again from the main controller and called by reflection. When
            // no active chart is returned at this point, nothing is attached and no message is
            // shown.
            if (controllerRef != null) {
                // Reflection ile attachIndicator() çağır (type safety for different controller types)
                try {
                    // If the three-argument attachIndicator is absent, the two-argument form is
                    // tried without parameters. If that is also absent, the exception falls to the
                    // outer catch and produces an error alert.
                    controllerRef.getClass()
                            .getMethod("attachIndicator", String.class, String.class, Map.class)
                            .invoke(controllerRef, indicatorName, instanceId, parameters);
                    System.out.println("✅ BSL Indicator attached: " + indicatorName + " on " + symbol);
                } catch (NoSuchMethodException e) {
                    // Fallback: 3-param yok, 2-param var mı?
                    controllerRef.getClass()
                            .getMethod("attachIndicator", String.class, String.class)
                            .invoke(controllerRef, indicatorName, instanceId);
                }
            }

        } catch (Exception ex) {
            // This catch also receives any exception thrown by the reflective call itself.
            System.err.println("❌ Error attaching indicator: " + ex.getMessage());
            showAlert(javafx.scene.control.Alert.AlertType.ERROR,
                    "Error",
                    "Error attaching indicator:\n" + ex.getMessage());
        }
    }

    private void runScript(String scriptPath, String scriptName) {
        // TODO: Script execution logic
        showAlert(javafx.scene.control.Alert.AlertType.INFORMATION,
                "Script",
                "Script execution coming soon:\n" + scriptName);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Maps a selected tree item to the physical folder name on disk.
     *   "Robots"     → "Experts"
     *   "Indicators" → "Indicators"
     *   "Scripts"    → "Scripts"
     */
    private String resolveUploadFolder(TreeItem<String> item) {
        // Headings are matched by their own value first, because isUnderFolder looks only at
        // ancestors. A file inside "📁 Trend" under Robots finds Robots two levels up and resolves
        // to "Experts"; the root, Accounts and the Accounts heading's area resolve to null.
        if (item == null) return null;
        String val = item.getValue();
        if ("Robots".equals(val))     return "Experts";
        if (FOLDER_INDICATORS.equals(val)) return "Indicators";
        if (FOLDER_SCRIPTS.equals(val))   return "Scripts";
        // Child of the above
        if (isUnderFolder(item, LABEL_ROBOTS))     return "Experts";
        if (isUnderFolder(item, FOLDER_INDICATORS)) return "Indicators";
        if (isUnderFolder(item, FOLDER_SCRIPTS))   return "Scripts";
        return null;
    }

    /**
     * Delete and rename need a file leaf, and upload needs anything that resolves to a folder.
     * Null checks let a layout leave out any of the buttons.
     */
    private void updateButtonStates() {
        TreeItem<String> sel = navigatorTreeView.getSelectionModel().getSelectedItem();
        boolean isFile = sel != null && filePathMap.containsKey(sel);
        boolean hasFolder = sel != null && resolveUploadFolder(sel) != null;
        if (deleteButton != null) deleteButton.setDisable(!isFile);
        if (renameButton != null) renameButton.setDisable(!isFile);
        if (uploadButton != null) uploadButton.setDisable(!hasFolder);
    }

    /**
     * Check if item is child of a folder
     */
    private boolean isUnderFolder(TreeItem<String> item, String folderName) {
        // The walk starts at the parent, so a heading never counts as under itself and the root,
        // with no parent, always gives false.
        TreeItem<String> parent = item.getParent();
        while (parent != null) {
            if (folderName.equals(parent.getValue())) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Show alert dialog
     */
    private void showAlert(javafx.scene.control.Alert.AlertType type, String title, String message) {
        // runLater queues the dialog, so this returns at once and callers continue before the user
        // closes it; it can also be called off the FX thread.
        Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);

            if (mainController != null && mainController.getPrimaryStage() != null) {
                alert.initOwner(mainController.getPrimaryStage());
            }

            alert.showAndWait();
        });
    }

    /**
     * Refresh navigator tree (called when new files are added)
     */
    public void refresh() {
        // Queued with runLater so callers on any thread can ask for a rebuild.
        Platform.runLater(() -> loadNavigatorTree());
    }

    /**
     * Scan all .bsl/.bse files under BASE_PATH/Experts.
     *
     * @return list of .bsl/.bse File objects found under Experts/
     */
    public java.util.List<java.io.File> getRobotFiles() {
        // This reads the disk directly, independent of the tree and filePathMap. It returns an
        // empty list when Experts is missing and does not create the folder.
        java.util.List<java.io.File> result = new java.util.ArrayList<>();
        java.io.File experts = new java.io.File(BASE_PATH + java.io.File.separator + "Experts");
        if (!experts.exists()) return result;
        collectFiles(experts, result, ".bsl", ".bse");
        return result;
    }

    /**
     * Recursion adds files in listFiles order with no sorting. Folders add no entries of their
     * own, so no pruning of empty folders is needed here.
     */
    private void collectFiles(java.io.File folder, java.util.List<java.io.File> result, String... exts) {
        java.io.File[] children = folder.listFiles();
        if (children == null) return;
        for (java.io.File f : children) {
            if (f.isDirectory()) {
                collectFiles(f, result, exts);
            } else {
                for (String ext : exts) {
                    // Matching here ignores case, like loadFolder, so "Bot.BSE" shows in
                    // the tree and is collected.
                    if (f.getName().toLowerCase().endsWith(ext.toLowerCase())) {
                        result.add(f);
                        break;
                    }
                }
            }
        }
    }
}
