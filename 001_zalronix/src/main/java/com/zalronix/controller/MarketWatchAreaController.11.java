/*
 * Handles the market-watch navigator's file and chart actions: placeholder compile, deleting
 * source and compiled files, importing files into FileStore folders, running scripts, and
 * attaching built-in indicators, BSL robots and BSL indicators to a chart. Every attach action
 * first calls getCurrentSymbolForAttachment to pick a symbol. It then finds a chart through
 * findSimpleChartForSymbol, with getActiveSimpleChart as the fallback, and hands the work to
 * FileStore, BSLEngine or BSLIndicatorEngine. The methods share mainController, the table
 * selection and marketData, and reach private MainController state through reflection. Dialogs use
 * showAndWait, so these methods must run on the JavaFX application thread.
 */
package com.zalronix.controller;

import com.zalronix.bsl.BSLIndicatorEngine;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.account.FileStore;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.stage.FileChooser;

public class MarketWatchAreaController implements Initializable {

    /**
     * Injected by FXML. Its selected row is the first fallback source of a symbol once the
     * chart-based lookups give nothing, and it must be injected before
     * getCurrentSymbolForAttachment runs, because it is read outside any try block.
     */
    @FXML
    private TableView<MarketWatchItem> marketWatchTable;

    /**
     * The import file chooser uses this tree's window as its owner, so the tree must already be in
     * a shown scene when an import starts.
     */
    @FXML
    private TreeView<String> navigatorTreeView;

    /**
     * Rows of the market watch list. When no row is selected, the first item's symbol is the next
     * fallback. A null or empty list skips that step.
     */
    private ObservableList<MarketWatchItem> marketData;

    /**
     * Maps an indicator's display name to the key passed to
     * SimpleChartController.addBuiltInIndicator. The map is static, so all controller instances
     * share it. A name that is not present makes the lookup return null, and the attach is
     * rejected with an alert.
     */
    private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new LinkedHashMap<>();
    
    private static MarketWatchAreaController instance;
    /**
     * When this is null, symbol lookup skips every chart-based source, both chart finders return
     * null, and showRobotOnChart stops after printing its banner.
     */
    private MainController mainController;

    /**
     * Builds the folder from the lower-cased category, for example "Indicators" becomes
     * "bsl/indicators". It returns silently when the file cannot be found. Otherwise it logs the
     * name and shows an information alert naming the file. Any exception is only logged.
     */
    private void compileBSLFile(String fileName, String category) {
        try {
            String folder = "bsl/" + category.toLowerCase();
            FileStore store = FileStore.getInstance();
            File file = store.findFile(folder, fileName);

            if (file == null || !file.exists()) {
                return;
            }

            System.out.println("🔨 Compiling: " + fileName);

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Compile");
            alert.setHeaderText("Compilation");
            alert.setContentText("Compilation feature coming soon!\n" +
                    "File: " + fileName);
            alert.showAndWait();

        } catch (Exception e) {
            System.err.println("❌ Failed to compile: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Nothing is touched unless the user presses OK. The folder is "bsl/" plus the lower-cased
     * category. A file that is missing after confirmation is ignored with no alert. A delete that
     * returns false shows an error. A successful delete rebuilds the navigator tree.
     */
    private void deleteBSLFile(String fileName, String category) {
        try {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete File");
            confirm.setHeaderText("Delete " + fileName + "?");
            confirm.setContentText("This action cannot be undone.");

            Optional<ButtonType> result = confirm.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                String folder = "bsl/" + category.toLowerCase();
                FileStore store = FileStore.getInstance();
                File file = store.findFile(folder, fileName);

                if (file != null && file.exists()) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        System.out.println("[OK] Deleted BSL: " + fileName);
                        buildNavigatorTree();
                    } else {
                        showErrorAlert("Delete Failed", "Could not delete: " + fileName);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Delete failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Compiled files live in plain folders, not under "bsl/". Any category other than "Indicators"
     * or "Expert Advisors" maps to "scripts". Exceptions are logged without a stack trace or an
     * alert.
     */
    private void deleteCompiledFile(String fileName, String category) {
        try {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Delete File");
            confirm.setHeaderText("Delete " + fileName + "?");
            confirm.setContentText("This action cannot be undone.");

            Optional<ButtonType> result = confirm.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // Maps the category to its folder: "Indicators" to "indicators", "Expert Advisors"
                // to "experts", and anything else, including an unexpected category, to "scripts".
                String folder = category.equals("Indicators") ? "indicators" :
                        category.equals("Expert Advisors") ? "experts" : "scripts";

                FileStore store = FileStore.getInstance();
                boolean deleted = store.deleteFile(folder, fileName);

                if (deleted) {
                    buildNavigatorTree();
                } else {
                    showErrorAlert("Delete Failed", "Could not delete: " + fileName);
                }
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Delete failed: " + e.getMessage());
        }
    }

    /**
     * Only the three navigator folder types open a dialog; any other value returns before anything
     * is shown. The type-specific filter is added first, then BSL sources, then all files. Each
     * chosen file is imported on its own. The tree is rebuilt and a count reported only when at
     * least one import succeeded; if every import returns null, nothing is shown. Exceptions
     * surface as an error alert with their message.
     */
    private void importFileToFolder(String folderType) {
        try {
            String fileExtension = "";
            String fileDescription = "";

            switch (folderType) {
                case "Indicators":
                    fileExtension = "*.bsi";
                    fileDescription = "Indicator Files (*.bsi)";
                    break;
                case "Expert Advisors":
                    fileExtension = "*.bse";
                    fileDescription = "Expert Advisor Files (*.bse)";
                    break;
                case "Scripts":
                    fileExtension = "*.bss";
                    fileDescription = "Script Files (*.bss)";
                    break;
                default:
                    return;
            }

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Import " + folderType);
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(fileDescription, fileExtension),
                    new FileChooser.ExtensionFilter("BSL Source (*.bsl)", "*.bsl"),
                    new FileChooser.ExtensionFilter("All Files", "*.*")
            );

            // showOpenMultipleDialog returns null when the user cancels, which the next check
            // handles.
            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(navigatorTreeView.getScene().getWindow());

            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                int successCount = 0;

                for (File sourceFile : selectedFiles) {
                    String targetFolder;
                    // endsWith is case-sensitive, so a file named "A.BSL" is routed to the
                    // compiled folder rather than to a "bsl/" subfolder.
                    if (sourceFile.getName().endsWith(".bsl")) {
                        // BSL sources go under "bsl/". "Expert Advisors" maps to "bsl/experts",
                        // while "Indicators" and "Scripts" become "bsl/indicators" and
                        // "bsl/scripts" by lower-casing.
                        targetFolder = "bsl/" + (folderType.equals("Expert Advisors") ? "experts" : folderType.toLowerCase());
                    } else {
                        targetFolder = folderType.equals("Indicators") ? "indicators" :
                                folderType.equals("Expert Advisors") ? "experts" : "scripts";
                    }

                    File imported = FileStore.getInstance().importFile(targetFolder, sourceFile);
                    // FileStore.importFile signals failure by returning null, so only non-null
                    // results count toward the success total.
                    if (imported != null) {
                        successCount++;
                    }
                }

                if (successCount > 0) {
                    buildNavigatorTree();
                    showInfoAlert("Import Successful", "Imported " + successCount + " file(s) to " + folderType);
                }
            }
        } catch (Exception e) {
            showErrorAlert("Import Failed", e.getMessage());
        }
    }
    

    /**
     * Resolves the engine key first, so an unknown name fails before any chart work. Next come the
     * symbol and the target chart. The chart is taken from findSimpleChartForSymbol, falling back
     * to getActiveSimpleChart. Exceptions are logged only; the user sees no alert for them.
     */
    private void attachBuiltInIndicatorToChart(String displayName) {
        try {
            String indicatorKey = BUILTIN_INDICATOR_KEYS.get(displayName);
            if (indicatorKey == null) {
                showErrorAlert("Unknown Indicator", "No engine key for: " + displayName);
                return;
            }

            String selectedSymbol = getCurrentSymbolForAttachment();
            // getCurrentSymbolForAttachment can still return null or empty when the selected row
            // or the first market-data row has no symbol, so this guard is reachable.
            if (selectedSymbol == null || selectedSymbol.isEmpty()) {
                showErrorAlert("No Chart Selected", "Please select a chart or symbol first.");
                return;
            }

            SimpleChartController targetChart = findSimpleChartForSymbol(selectedSymbol);

            if (targetChart == null) {
                targetChart = getActiveSimpleChart();
            }

            if (targetChart != null) {
                targetChart.addBuiltInIndicator(indicatorKey);
                System.out.println("[OK] Built-in indicator: " + indicatorKey + " -> " + selectedSymbol);
            } else {
                showErrorAlert("No Chart", "No active chart found.");
            }

        } catch (Exception e) {
            System.err.println("[ERROR] Built-in indicator: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks up the robot in the compiled "experts" folder and asks InputsDialog for settings
     * against the chosen symbol. When the dialog is confirmed, the chosen settings are only
     * printed to the console; this method does not contact BSLEngine or any chart.
     */
    private void attachRobotToChart(String fileName) {
        try {
            FileStore store = FileStore.getInstance();
            File file = store.findFile("experts", fileName);

            if (file == null || !file.exists()) {
                showErrorAlert("Robot Not Found", "Could not find robot file: " + fileName);
                return;
            }

            String selectedSymbol = getCurrentSymbolForAttachment();
            if (selectedSymbol == null || selectedSymbol.isEmpty()) {
                showErrorAlert("No Chart Selected", "Please select a chart or symbol first.");
                return;
            }

            com.zalronix.expert.InputsDialog.Result settings = com.zalronix.expert.InputsDialog.prompt(file, selectedSymbol);

            if (settings.confirmed) {
                System.out.println("🤖 Attaching Robot: " + fileName + " to " + selectedSymbol);
                System.out.println("   Allow Trading: " + settings.allowLiveTrading);
                System.out.println("   Parameters: " + settings.settingValues);
            }

        } catch (Exception e) {
            System.err.println("❌ Failed to attach robot: " + e.getMessage());
            e.printStackTrace();
            showErrorAlert("Error", "Failed to attach robot: " + e.getMessage());
        }
    }

    /**
     * Unlike the attach methods, a missing symbol here does not fail: it defaults to "EURUSD". On
     * OK the run is logged and an information alert is shown. The ".bss" replace removes every
     * occurrence, so "trend.bss" is shown as "trend".
     */
    private void runScript(String fileName) {
        try {
            FileStore store = FileStore.getInstance();
            File file = store.findFile("scripts", fileName);

            if (file == null || !file.exists()) {
                showErrorAlert("Script Not Found", "Could not find script file: " + fileName);
                return;
            }

            String selectedSymbol = getCurrentSymbolForAttachment();
            if (selectedSymbol == null || selectedSymbol.isEmpty()) {
                selectedSymbol = "EURUSD";
            }

            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Run Script");
            confirm.setHeaderText("Run " + fileName + "?");
            confirm.setContentText("The script will run once on " + selectedSymbol);

            Optional<ButtonType> result = confirm.showAndWait();
            if (result.isPresent() && result.get() == ButtonType.OK) {
                System.out.println("📜 Running Script: " + fileName + " on " + selectedSymbol);
                showInfoAlert("Script Executed", "Script '" + fileName.replace(".bss", "") +
                        "' has been executed.\n\n⚠️ Note: Script execution engine is under development.");
            }

        } catch (Exception e) {
            System.err.println("❌ Failed to run script: " + e.getMessage());
            e.printStackTrace();
            showErrorAlert("Error", "Failed to run script: " + e.getMessage());
        }
    }

    /**
     * Tries sources in a fixed order and returns the first non-empty result. First is the active
     * chart controller's getSymbol. Then, on the selected main tab, the tab's user data, then the
     * content node's user data, then the tab text. After those come the Market Watch selection,
     * the first market-data row, and finally "EURUSD". Any exception in the chart part abandons
     * all remaining chart sources and falls through to the table.
     */
    private String getCurrentSymbolForAttachment() {
        if (mainController != null) {
            try {
                Object simpleChartController = mainController.getActiveSimpleChartController();
                if (simpleChartController != null) {
                    // getSymbol is called by reflection on whatever object MainController returns.
                    // A missing method here is not caught locally, so it skips the tab-based
                    // checks and jumps straight to the outer catch.
                    String symbol = (String) simpleChartController.getClass().getMethod("getSymbol").invoke(simpleChartController);
                    if (symbol != null && !symbol.isEmpty()) {
                        System.out.println("📊 Using symbol from active chart (method 1): " + symbol);
                        return symbol;
                    }
                }
                
                // The main tab pane is private in MainController, so it is read via reflection
                Field mainTabPaneField = mainController.getClass().getDeclaredField("mainTabPane");
                // The field is private, so setAccessible(true) is required before get can read it.
                // A renamed field throws NoSuchFieldException, which the outer catch turns into a
                // console warning.
                mainTabPaneField.setAccessible(true);
                javafx.scene.control.TabPane mainTabPane = (javafx.scene.control.TabPane) mainTabPaneField.get(mainController);
                
                if (mainTabPane != null) {
                    javafx.scene.control.Tab selectedTab = mainTabPane.getSelectionModel().getSelectedItem();
                    if (selectedTab != null) {
                        Object chartControllerObj = null;
                        
                        // Only NoSuchMethodException is caught per source. A getSymbol that
                        // throws, or that returns a non-String, escapes to the outer catch and
                        // skips the remaining tab checks.
                        if (selectedTab.getUserData() != null) {
                            try {
                                chartControllerObj = selectedTab.getUserData();
                                String symbol = (String) chartControllerObj.getClass().getMethod("getSymbol").invoke(chartControllerObj);
                                if (symbol != null && !symbol.isEmpty()) {
                                    System.out.println("📊 Using symbol from tab.userData: " + symbol);
                                    return symbol;
                                }
                            } catch (NoSuchMethodException e) {
                                // User data has no getSymbol()
                            }
                        }
                        
                        if (selectedTab.getContent() != null && selectedTab.getContent().getUserData() != null) {
                            try {
                                chartControllerObj = selectedTab.getContent().getUserData();
                                String symbol = (String) chartControllerObj.getClass().getMethod("getSymbol").invoke(chartControllerObj);
                                if (symbol != null && !symbol.isEmpty()) {
                                    System.out.println("📊 Using symbol from tab.content.userData: " + symbol);
                                    return symbol;
                                }
                            } catch (NoSuchMethodException e) {
                                // User data has no getSymbol()
                            }
                        }
                        
                        String tabText = selectedTab.getText();
                        if (tabText != null && tabText.contains(",")) {
                            // Takes the text before the first comma, for example a tab titled
                            // "GBPUSD, H1" gives "GBPUSD". Text without a comma is never used.
                            String symbol = tabText.split(",")[0].trim();
                            if (!symbol.isEmpty()) {
                                System.out.println("📊 Using symbol from tab text: " + symbol);
                                return symbol;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("⚠️ Could not get symbol from chart: " + e.getMessage());
            }
        }

        // Reached when mainController is null or every chart-based source failed. This returns the
        // selected row's symbol even if it is null or empty, and callers re-check for that.
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            System.out.println("📊 Using symbol from Market Watch selection: " + selected.getSymbol());
            return selected.getSymbol();
        }

        if (marketData != null && !marketData.isEmpty()) {
            return marketData.get(0).getSymbol();
        }

        // Reached only when there is no selection and marketData is null or empty, so this method
        // never returns null from this branch.
        return "EURUSD";
    }

    /**
     * A null header leaves the message as the dialog's only text. showAndWait blocks the caller
     * until the user closes the dialog.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Same layout as showErrorAlert but with the information icon, and it also blocks until
     * closed.
     */
    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Finds the source under "bsl/experts", collects inputs through InputsDialog, and copies the
     * four chosen settings into a BSLEngine.RobotSettings. It then asks BSLEngine to attach the
     * robot. A null instance id means the engine refused, and an error alert is shown. On success,
     * the chart indicator shows live trading only if the dialog allowed it and MainController's
     * auto-trading flag is also on.
     */
    private void attachRobotToChartFromBSL(String fileName) {
        try {
            FileStore store = FileStore.getInstance();
            File file = store.findFile("bsl/experts", fileName);

            if (file == null || !file.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + fileName);
                return;
            }

            String selectedSymbol = getCurrentSymbolForAttachment();
            if (selectedSymbol == null || selectedSymbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }

            com.zalronix.expert.InputsDialog.Result settings = com.zalronix.expert.InputsDialog.prompt(file, selectedSymbol);

            if (settings.confirmed) {
                // replace strips every ".bsl" occurrence, giving the robot name shown on the
                // chart, for example "grid.bsl" becomes "grid".
                String robotName = fileName.replace(".bsl", "");

                BSLEngine.RobotSettings robotSettings = new BSLEngine.RobotSettings();
                robotSettings.allowLiveTrading = settings.allowLiveTrading;
                robotSettings.allowDllImports = settings.allowDllImports;
                robotSettings.enableAlerts = settings.enableAlerts;
                robotSettings.inputs = settings.settingValues;

                BSLEngine engine = BSLEngine.getInstance();
                String instanceId = engine.attachRobot(file, selectedSymbol, robotSettings);

                if (instanceId != null) {
                    System.out.println("✅ Robot attached with ID: " + instanceId);

                    // Defaults to false, so a missing field or a null mainController makes the
                    // chart show trading as disabled even when the settings allow it.
                    boolean isRobotTradingEnabled = false;
                    if (mainController != null) {
                        try {
                            // isAutoTradingEnabled is private in MainController and must be a
                            // boolean field; getBoolean throws otherwise, which is caught and
                            // leaves the default.
                            Field isAutoTradingEnabledField = mainController.getClass().getDeclaredField("isAutoTradingEnabled");
                            isAutoTradingEnabledField.setAccessible(true);
                            isRobotTradingEnabled = isAutoTradingEnabledField.getBoolean(mainController);
                            System.out.println("📊 Robot Trading button state: " + isRobotTradingEnabled);
                        } catch (Exception e) {
                            System.err.println("⚠️ Could not read Robot Trading button state: " + e.getMessage());
                        }
                    }

                    // Trading shows as enabled only when both flags are true. For example, live
                    // trading allowed but the button off passes false, and the chart shows the
                    // neutral face.
                    showRobotOnChart(robotName, selectedSymbol,
                            settings.allowLiveTrading && isRobotTradingEnabled,
                            instanceId);

                    // The console summary reports the button state when the button is off,
                    // whatever the settings say. When the button is on, it reports the
                    // settings-based mode instead.
                    String buttonState = isRobotTradingEnabled ? "😊 Auto-trading ENABLED" : "😐 Robot Trading button is OFF";
                    String robotMode = settings.allowLiveTrading ? "😊 Auto-trading ENABLED" : "😐 Robot trading disabled in settings";
                    System.out.println("✅ " + robotName + " attached to " + selectedSymbol + " | " +
                            (isRobotTradingEnabled ? robotMode : buttonState));
                } else {
                    showErrorAlert("Attachment Failed", "Failed to attach robot. Check console for errors.");
                }
            }
        } catch (Exception e) {
            System.err.println("❌ Failed: " + e.getMessage());
            e.printStackTrace();
            showErrorAlert("Error", e.getMessage());
        }
    }

    /**
     * Prints a banner, then hands the chart update to Platform.runLater. That defers it until
     * after the current event and keeps the chart calls on the FX thread. If no chart is found,
     * the robot stays attached in the engine with nothing drawn. Exceptions inside the deferred
     * task are only logged, so the caller never sees them.
     */
    private void showRobotOnChart(String robotName, String symbol, boolean autoTrading, String instanceId) {
        String face = autoTrading ? "😊" : "😐";

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📊 ATTACHING ROBOT TO CHART");
        System.out.println("   Symbol: " + symbol);
        System.out.println("   Robot: " + robotName + " " + face);
        System.out.println("   ID: " + instanceId);
        System.out.println("   Trading: " + (autoTrading ? "ENABLED" : "DISABLED"));
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // The banner is printed before this check, so it still appears when the chart update is
        // skipped.
        if (mainController == null) {
            System.err.println("❌ MainController is null - cannot attach to chart");
            return;
        }

        javafx.application.Platform.runLater(() -> {
            try {
                SimpleChartController targetChart = findSimpleChartForSymbol(symbol);

                if (targetChart != null) {
                    targetChart.attachRobot(robotName, instanceId, autoTrading);
                    System.out.println("✅ Robot attached to chart: " + symbol);
                } else {
                    System.out.println("⚠️ No chart found for " + symbol + " - trying active chart");
                    SimpleChartController active = getActiveSimpleChart();
                    if (active != null) {
                        active.attachRobot(robotName, instanceId, autoTrading);
                        System.out.println("✅ Robot attached to active chart instead");
                    } else {
                        System.out.println("⚠️ No active chart - robot running in background only");
                    }
                }
            } catch (Exception e) {
                System.err.println("❌ Failed to attach robot to chart: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the active SimpleChartController whether or not its symbol matches, because both
     * branches return the same controller. It returns null only when mainController is null, the
     * active controller is not a SimpleChartController, or the lookup throws.
     */
    private SimpleChartController findSimpleChartForSymbol(String symbol) {
        if (mainController == null) return null;

        try {
            Object activeController = mainController.getActiveSimpleChartController();

            if (!(activeController instanceof SimpleChartController)) return null;

            SimpleChartController controller = (SimpleChartController) activeController;
            String chartSymbol = controller.getSymbol();

            if (chartSymbol != null && chartSymbol.equalsIgnoreCase(symbol)) {
                return controller;
            }

            return controller;

        } catch (Exception e) {
            System.err.println("⚠️ Error finding chart: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the active controller only when it is a SimpleChartController. Any other type, or an
     * exception, yields null.
     */
    private SimpleChartController getActiveSimpleChart() {
        if (mainController == null) return null;

        try {
            Object activeController = mainController.getActiveSimpleChartController();

            if (activeController instanceof SimpleChartController) {
                return (SimpleChartController) activeController;
            }

            return null;

        } catch (Exception e) {
            System.err.println("⚠️ Error getting active chart: " + e.getMessage());
            return null;
        }
    }

    /**
     * Finds the source under "bsl/indicators" and gathers parameters and buffer styling from
     * IndicatorDialog. It reads the chart's timeframe and registers an instance with
     * BSLIndicatorEngine. If candles are available, it computes the indicator once and copies the
     * dialog styling into the runtime buffers. It then attaches and redraws on the FX thread. The
     * chart attach happens even when candles could not be read or were empty.
     */
    private void attachIndicatorToChartFromBSL(String fileName) {
        try {
            FileStore store = FileStore.getInstance();
            File file = store.findFile("bsl/indicators", fileName);

            if (file == null || !file.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + fileName);
                return;
            }

            String selectedSymbol = getCurrentSymbolForAttachment();
            if (selectedSymbol == null || selectedSymbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }

            com.zalronix.expert.IndicatorDialog.Result result = com.zalronix.expert.IndicatorDialog.showIndicator(file, selectedSymbol);

            if (result.confirmed) {
                String indicatorName = fileName.replace(".bsl", "");

                System.out.println("📊 Attaching Indicator: " + indicatorName + " to " + selectedSymbol);

                // Used when the chart has no public getTimeframe or the call fails, because that
                // failure is swallowed.
                String timeframe = "H1";
                SimpleChartController targetChart = findSimpleChartForSymbol(selectedSymbol);
                if (targetChart == null) {
                    targetChart = getActiveSimpleChart();
                }

                if (targetChart != null) {
                    try {
                        Method getTimeframeMethod = targetChart.getClass().getMethod("getTimeframe");
                        timeframe = (String) getTimeframeMethod.invoke(targetChart);
                    } catch (Exception e) {
                    }

                    int timeframeMinutes = convertTimeframeToMinutes(timeframe);

                    BSLIndicatorEngine indicatorEngine = BSLIndicatorEngine.getInstance();
                    // The engine receives the timeframe in minutes, not the label. A null instance
                    // means registration failed, and nothing is drawn.
                    BSLIndicatorEngine.IndicatorInstance instance =
                            indicatorEngine.attachIndicator(indicatorName, selectedSymbol, timeframeMinutes, result.parameterValues);

                    if (instance != null) {
                        try {
                            Method getCandlesMethod = targetChart.getClass().getMethod("getCandles");
                            Object candlesObj = getCandlesMethod.invoke(targetChart);
                            List candles = (List) candlesObj;

                            // Bid and ask stay 0.0 if either getter is missing or fails. If only
                            // the ask call fails, bid keeps the value it already read.
                            double bid = 0.0, ask = 0.0;
                            try {
                                Method getBidMethod = targetChart.getClass().getMethod("getCurrentBid");
                                Method getAskMethod = targetChart.getClass().getMethod("getCurrentAsk");
                                bid = (double) getBidMethod.invoke(targetChart);
                                ask = (double) getAskMethod.invoke(targetChart);
                            } catch (Exception e) {
                            }

                            // The first calculation runs only when the chart already has candles.
                            // An empty list skips both the calculation and the styling copy.
                            if (candles != null && !candles.isEmpty()) {
                                indicatorEngine.calculateIndicators(selectedSymbol, timeframeMinutes, candles, bid, ask);
                                System.out.println("✅ Indicator calculated with " + candles.size() + " candles");

                                // Copy the colors, widths and styles chosen in the dialog into the runtime buffers
                                if (result.bufferCount > 0 && result.bufferColors != null) {
                                    // The loop writes into the arrays these getters return. Each
                                    // index is written only if it is inside that runtime array,
                                    // and widths or styles only if the dialog supplied them. The
                                    // dialog's arrays must hold at least bufferCount entries.
                                    int[] bufferColors = instance.runtime.getBufferColors();
                                    int[] bufferWidths = instance.runtime.getBufferWidths();
                                    int[] bufferStyles = instance.runtime.getBufferStyles();

                                    for (int i = 0; i < result.bufferCount; i++) {
                                        if (bufferColors != null && i < bufferColors.length) {
                                            bufferColors[i] = result.bufferColors[i];
                                        }
                                        if (bufferWidths != null && i < bufferWidths.length && result.bufferWidths != null) {
                                            bufferWidths[i] = result.bufferWidths[i];
                                        }
                                        if (bufferStyles != null && i < bufferStyles.length && result.bufferStyles != null) {
                                            bufferStyles[i] = result.bufferStyles[i];
                                        }
                                    }
                                    System.out.println("✅ Applied Colors tab: " + result.bufferCount + " buffers to custom indicator");
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("⚠️ Could not get candles for calculation: " + e.getMessage());
                        }

                        // targetChart is reassigned above, so it is not effectively final. The
                        // lambda needs this final copy.
                        final SimpleChartController finalChart = targetChart;
                        javafx.application.Platform.runLater(() -> {
                            finalChart.attachIndicator(indicatorName, instance.indicatorId);
                            try {
                                // redrawAll is looked up by reflection, and any failure is
                                // ignored. The indicator is attached even if the chart is not
                                // redrawn immediately.
                                Method redrawMethod = finalChart.getClass().getMethod("redrawAll");
                                redrawMethod.invoke(finalChart);
                            } catch (Exception e) {
                            }
                            System.out.println("✅ Indicator attached to chart: " + selectedSymbol);
                        });
                    } else {
                        showErrorAlert("Error", "Failed to attach indicator");
                    }
                } else {
                    showErrorAlert("No Chart", "No active chart found");
                }
            }
        } catch (Exception e) {
            // Outer failures, such as a dialog or engine error, are logged with their message and
            // reported in an alert. No stack trace is printed.
            System.err.println("❌ Failed: " + e.getMessage());
            showErrorAlert("Error", e.getMessage());
        }
    }
}
