package com.zalronix.controller;

import com.zalronix.bsl.IndicatorRunner;
import com.zalronix.chart.simple.SimpleChartController;
import com.zalronix.i18n.TranslationManager;
import com.zalronix.model.SymbolInfo;
import com.zalronix.platform.DataFolders;
import com.zalronix.ui.UiTranslator;
import java.io.File;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeView;
import javafx.stage.FileChooser;

/**
 * Controller for the Market Watch table and Navigator tree. It imports indicator, robot and script
 * files and attaches them to the chart chosen by getCurrentSymbolForAttachment.
 */
public class MarketWatchAreaController implements Initializable {
    private static MarketWatchAreaController instance;
    private MainController mainController;

    // Symbols that have already received their first price update
    private final Set<String> symbolsReceivedFirstPrice = ConcurrentHashMap.newKeySet();

    @FXML private TableView<MarketWatchItem> marketWatchTable;
    @FXML private TreeView<String> navigatorTreeView;

    private ObservableList<MarketWatchItem> marketData;
    /**
     * Per-symbol caches keyed by symbol name. handleSymbolRenamed moves their entries to the new
     * key.
     */
    private final Map<String, Integer> symbolPrecision = new ConcurrentHashMap<>();
    private final Map<String, DecimalFormat> symbolFormatters = new ConcurrentHashMap<>();
    private final Map<String, SymbolInfo> symbolInfoCache = new ConcurrentHashMap<>();

    // Display name -> engine key of the built-in indicators
    private static final LinkedHashMap<String, String> BUILTIN_INDICATOR_KEYS = new LinkedHashMap<>();

    private void importFileToFolder(String fileType) {
        try {
            String extension;
            String description;
            
            switch (fileType) {
                case "Indicators":
                    extension = "*.bsi";
                    description = "Indicator Files (*.bsi)";
                    break;
                case "Robots":
                    extension = "*.bse";
                    description = "Robot Files (*.bse)";
                    break;
                case "Scripts":
                    extension = "*.bss";
                    description = "Script Files (*.bss)";
                    break;
                default:
                    // Any other fileType returns before a dialog is shown.
                    return;
            }
            
            FileChooser fc = new FileChooser();
            fc.setTitle(TranslationManager.format("Import {0}", TranslationManager.translate(fileType)));
            fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(TranslationManager.translate(description), extension),
                new FileChooser.ExtensionFilter(TranslationManager.translate("BSL Source (*.bsl)"), "*.bsl"),
                new FileChooser.ExtensionFilter(TranslationManager.translate("All Files"), "*.*")
            );
            
            java.util.List<File> files = fc.showOpenMultipleDialog(navigatorTreeView.getScene().getWindow());
            if (files != null && !files.isEmpty()) {
                int imported = 0;
                for (File src : files) {
                    String folderPath;
                    if (src.getName().endsWith(".bsl")) {
                        // .bsl sources go under bsl/, with Robots mapped to experts. Examples:
                        // Scripts + a.bsl gives "bsl/scripts"; Indicators + a.bsi gives
                        // "indicators". The suffix check is case-sensitive, so A.BSL goes to the
                        // native folder.
                        folderPath = "bsl/" + (fileType.equals("Robots") ? "experts" : fileType.toLowerCase());
                    } else {
                        folderPath = fileType.equals("Indicators") ? "indicators" : 
                                    fileType.equals("Robots") ? "experts" : "scripts";
                    }
                    
                    File imported_file = DataFolders.getInstance().importFile(folderPath, src);
                    // A null result counts as not imported and produces no message for that file.
                    if (imported_file != null) imported++;
                }
                
                // The tree is rebuilt and success reported only when at least one file landed. If
                // every import returns null, the user sees nothing. An exception mid-loop keeps
                // files already copied but skips the rebuild.
                if (imported > 0) {
                    buildNavigatorTree();
                    showInfoAlert("Import Successful", "Imported " + imported + " file(s) to " + fileType);
                }
            }
        } catch (Exception e) {
            showErrorAlert("Import Failed", e.getMessage());
        }
    }

    private void attachBuiltInIndicatorToChart(String indicatorDisplayName) {
        try {
            // Unknown display names get an alert. Every other failure in this method is only
            // logged to the console.
            String indicatorEngineKey = BUILTIN_INDICATOR_KEYS.get(indicatorDisplayName);
            if (indicatorEngineKey == null) {
                showErrorAlert("Unknown Indicator", "No engine key for: " + indicatorDisplayName);
                return;
            }

            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart Selected", "Please select a chart or symbol first.");
                return;
            }

            // With no usable chart the indicator is not attached, even though a symbol was found
            // through the Market Watch fallbacks.
            SimpleChartController targetChart = findSimpleChartForSymbol(symbol);
            if (targetChart == null) {
                targetChart = getActiveSimpleChart();
            }

            if (targetChart != null) {
                targetChart.addBuiltInIndicator(indicatorEngineKey);
                System.out.println("[OK] Built-in indicator: " + indicatorEngineKey + " -> " + symbol);
            } else {
                showErrorAlert("No Chart", "No active chart found.");
            }
        } catch (Exception e) {
            System.err.println("[ERROR] Built-in indicator: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void attachRobotToChart(String robotFile) {
        attachRobotFileToChart(robotFile, "experts");
    }
    
    private void runScript(String scriptFile) {
        runScriptFile(scriptFile, "scripts");
    }
    
    private void runScriptFile(String scriptFileName, String folderPath) {
        try {
            java.io.File scriptFile = DataFolders.getInstance().findFile(folderPath, scriptFileName);
            if (scriptFile == null || !scriptFile.exists()) {
                showErrorAlert("Script Not Found", "Could not find script file: " + scriptFileName);
                return;
            }

            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a chart or symbol first.");
                return;
            }

            // Extract script name for display
            String scriptName = scriptFileName.replaceAll("\\.(bss|bsl)$", "");

            // Confirm
            javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Run Script");
            confirm.setHeaderText("Run " + scriptName + "?");
            confirm.setContentText("The script runs once on " + symbol + ".");
            java.util.Optional<javafx.scene.control.ButtonType> confirmResult = confirm.showAndWait();
            // Closing the dialog without a button gives an empty Optional, and any button other
            // than OK also cancels the run.
            if (!confirmResult.isPresent() || confirmResult.get() != javafx.scene.control.ButtonType.OK) return;

            com.zalronix.bsl.runtime.BslEngine.RunSettings settings = new com.zalronix.bsl.runtime.BslEngine.RunSettings();
            // Scripts always run with live trading and alerts enabled; no settings dialog is shown
            // for them.
            settings.liveTrading = true;
            settings.allowAlerts = true;

            final String finalSymbol = symbol;
            // Only the outcome is reported through the callback. The confirmation dialog above is
            // the sole gate before a live-trading run.
            com.zalronix.bsl.runtime.BslEngine.getInstance().runOnce(scriptFile, finalSymbol, settings, error -> {
                if (error == null) {
                    com.zalronix.audio.TradeJournal.getInstance().info("EXPERT", "Script " + scriptName + " finished on " + finalSymbol);
                } else {
                    com.zalronix.audio.TradeJournal.getInstance().error("EXPERT", "Script " + scriptName + " failed: " + error);
                    // Engine errors are both written to the trade journal and shown to the user.
                    showErrorAlert("Script Error", "Script '" + scriptName + "' stopped with an error:\n" + error);
                }
            });
        } catch (Exception e) {
            System.err.println("❌ Failed to run script: " + e.getMessage());
            showErrorAlert("Error", "Failed to run script: " + e.getMessage());
        }
    }
    
    /**
     * Get symbol for attachment based on current active chart symbol
     * Priority: 1. Active chart symbol (from the chart controller, tab userData or tab text)
     *           2. Selected symbol in Market Watch
     *           3. First symbol in Market Watch
     *           4. Default EURUSD
     */
    private String getCurrentSymbolForAttachment() {
        // Method 1: Get from active chart's symbol (most reliable)
        if (mainController != null) {
            try {
                // Try to get active chart controller
                Object activeChartCtrl = mainController.getActiveSimpleChartController();
                if (activeChartCtrl != null) {
                    // Get symbol from the chart controller
                    java.lang.reflect.Method getSymbolMethod = activeChartCtrl.getClass().getMethod("getSymbol");
                    String symbol = (String) getSymbolMethod.invoke(activeChartCtrl);
                    if (symbol != null && !symbol.isEmpty()) {
                        System.out.println("📊 Using symbol from active chart (method 1): " + symbol);
                        return symbol;
                    }
                }

                // Fallback: Try to get from tab userData
                java.lang.reflect.Field mainTabPaneField = mainController.getClass().getDeclaredField("mainTabPane");
                mainTabPaneField.setAccessible(true);
                javafx.scene.control.TabPane mainTabPane = (javafx.scene.control.TabPane) mainTabPaneField.get(mainController);

                if (mainTabPane != null) {
                    javafx.scene.control.Tab selectedTab = mainTabPane.getSelectionModel().getSelectedItem();
                    if (selectedTab != null) {
                        // Try userData first
                        Object userData = selectedTab.getUserData();
                        if (userData != null) {
                            // If userData is a chart controller, get its symbol
                            try {
                                java.lang.reflect.Method getSymbolMethod = userData.getClass().getMethod("getSymbol");
                                String symbol = (String) getSymbolMethod.invoke(userData);
                                if (symbol != null && !symbol.isEmpty()) {
                                    System.out.println("📊 Using symbol from tab.userData: " + symbol);
                                    return symbol;
                                }
                            } catch (NoSuchMethodException ignored) {
                                // userData isn't a controller, continue
                            }
                        }

                        // Fallback: try to get from tab's content if it has userData
                        if (selectedTab.getContent() != null) {
                            Object contentUserData = selectedTab.getContent().getUserData();
                            if (contentUserData != null) {
                                try {
                                    java.lang.reflect.Method getSymbolMethod = contentUserData.getClass().getMethod("getSymbol");
                                    String symbol = (String) getSymbolMethod.invoke(contentUserData);
                                    if (symbol != null && !symbol.isEmpty()) {
                                        System.out.println("📊 Using symbol from tab.content.userData: " + symbol);
                                        return symbol;
                                    }
                                } catch (NoSuchMethodException ignored) {
                                    // userData isn't a controller, continue
                                }
                            }
                        }

                        // Last fallback: try to extract from tab text
                        String tabText = UiTranslator.textOf(selectedTab);
                        if (tabText != null && tabText.contains(",")) {
                            // Tab titles of the form "EURUSD, H1" yield "EURUSD". A title without
                            // a comma is not used.
                            String symbolFromTab = tabText.split(",")[0].trim();
                            if (!symbolFromTab.isEmpty()) {
                                System.out.println("📊 Using symbol from tab text: " + symbolFromTab);
                                return symbolFromTab;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("⚠️ Could not get symbol from chart: " + e.getMessage());
            }
        }

        // Method 2: Get selected symbol from Market Watch
        MarketWatchItem selected = marketWatchTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            System.out.println("📊 Using symbol from Market Watch selection: " + selected.getSymbol());
            return selected.getSymbol();
        }

        // Method 3: Get first symbol in Market Watch
        if (marketData != null && !marketData.isEmpty()) {
            return marketData.get(0).getSymbol();
        }

        // Method 4: Default fallback
        return "EURUSD";
    }

    
    private void showErrorAlert(String title, String message) {
        // showAndWait blocks until dismissed and must be called on the JavaFX application thread.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void attachRobotToChartFromBSL(String robotFile) {
        attachRobotFileToChart(robotFile, "bsl/experts");
    }

    /**
     * folderPath selects between native robots in experts and BSL sources in bsl/experts. The
     * robot dialog's choices become the engine's RunSettings.
     */
    private void attachRobotFileToChart(String robotFile, String folderPath) {
        try {
            File robotSourceFile = DataFolders.getInstance().findFile(folderPath, robotFile);
            if (robotSourceFile == null || !robotSourceFile.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + robotFile);
                return;
            }
            
            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }
            
            // Show robot config dialog (includes trading enable/disable option)
            com.zalronix.attach.RobotDialog.RobotSettings settings =
                com.zalronix.attach.RobotDialog.show(robotSourceFile, symbol);
            
            // A cancelled robot dialog attaches nothing.
            if (settings.confirmed) {
                // replace removes every ".bsl" and ".bse" anywhere in the name, not only a
                // trailing extension.
                String robotName = robotFile.replace(".bsl", "").replace(".bse", "");
                
                // Create settings for BslEngine
                com.zalronix.bsl.runtime.BslEngine.RunSettings runSettings = 
                    new com.zalronix.bsl.runtime.BslEngine.RunSettings();
                runSettings.liveTrading = settings.liveTrading;
                runSettings.allowDllImports = settings.allowDllImports;
                runSettings.allowAlerts = settings.allowAlerts;
                runSettings.inputValues = settings.values;
                
                // Attach robot to background runner and get robotId
                String robotId = com.zalronix.bsl.runtime.BslEngine.getInstance()
                    .attachRobot(robotSourceFile, symbol, runSettings);
                
                // A null id means the engine refused the robot, so nothing is shown on the chart.
                if (robotId != null) {
                    System.out.println("✅ Robot attached with ID: " + robotId);

                    // Read the Robot Trading button state from MainController's private field
                    boolean robotTradingButtonEnabled = false;
                    if (mainController != null) {
                        try {
                            // The field is read by name through reflection, so renaming or
                            // removing isAutoTradingEnabled in MainController makes this read
                            // fail. The button state then stays false and the robot is shown with
                            // trading off.
                            java.lang.reflect.Field field = mainController.getClass().getDeclaredField("isAutoTradingEnabled");
                            field.setAccessible(true);
                            robotTradingButtonEnabled = field.getBoolean(mainController);
                            System.out.println("📊 Robot Trading button state: " + robotTradingButtonEnabled);
                        } catch (Exception e) {
                            System.err.println("⚠️ Could not read Robot Trading button state: " + e.getMessage());
                        }
                    }

                    // Show robot on chart with trading enabled only if:
                    // 1. Robot Trading button is ON, AND
                    // 2. liveTrading is checked in settings
                    boolean enableTrading = settings.liveTrading && robotTradingButtonEnabled;
                    showRobotOnChart(robotName, symbol, enableTrading, robotId);

                    String tradingStatus = robotTradingButtonEnabled ? 
                        (settings.liveTrading ? "😊 Auto-trading ENABLED" : "😐 Robot trading disabled in settings") :
                        "😐 Robot Trading button is OFF";
                    System.out.println("✅ " + robotName + " attached to " + symbol + " | " + tradingStatus);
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
     * Show robot on chart with trading status indicator
     * 
     * @param robotName Name of the robot
     * @param symbol    Symbol to attach to
     * @param liveTrading Whether live trading is enabled
     * @param robotId   Unique robot instance ID from BslEngine
     */
    private void showRobotOnChart(String robotName, String symbol, boolean liveTrading, String robotId) {
        String emoji = liveTrading ? "😊" : "😐";

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("📊 ATTACHING ROBOT TO CHART");
        System.out.println("   Symbol: " + symbol);
        System.out.println("   Robot: " + robotName + " " + emoji);
        System.out.println("   ID: " + robotId);
        System.out.println("   Trading: " + (liveTrading ? "ENABLED" : "DISABLED"));
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Add robot name and visual indicator to chart
        if (mainController == null) {
            System.err.println("❌ MainController is null - cannot attach to chart");
            return;
        }

        // Run on JavaFX thread for thread-safe chart updates
        javafx.application.Platform.runLater(() -> {
            try {
                SimpleChartController targetChart = findSimpleChartForSymbol(symbol);

                if (targetChart != null) {
                    // Add robot indicator to chart with trading status
                    targetChart.attachRobot(robotName, robotId, liveTrading);
                    System.out.println("✅ Robot attached to chart: " + symbol);
                } else {
                    System.out.println("⚠️ No chart found for " + symbol + " - trying active chart");
                    // Try to attach to active chart even if symbol doesn't match exactly
                    SimpleChartController activeChart = getActiveSimpleChart();
                    if (activeChart != null) {
                        activeChart.attachRobot(robotName, robotId, liveTrading);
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
     * Returns the active SimpleChartController whether or not its symbol matches. Returns null
     * only when mainController is null, the active controller is of another type, or the lookup
     * throws. Callers fall back to getActiveSimpleChart only in those cases.
     */
    private SimpleChartController findSimpleChartForSymbol(String symbol) {
        if (mainController == null) return null;
        
        try {
            Object activeCtrl = mainController.getActiveSimpleChartController();
            if (activeCtrl instanceof SimpleChartController) {
                SimpleChartController chartCtrl = (SimpleChartController) activeCtrl;
                // Check if this chart matches the symbol
                String chartSymbol = chartCtrl.getSymbol();
                if (chartSymbol != null && chartSymbol.equalsIgnoreCase(symbol)) {
                    return chartCtrl;
                }
                // Return active chart anyway
                return chartCtrl;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error finding chart: " + e.getMessage());
        }
        return null;
    }
    
    private SimpleChartController getActiveSimpleChart() {
        if (mainController == null) return null;
        
        try {
            Object activeCtrl = mainController.getActiveSimpleChartController();
            if (activeCtrl instanceof SimpleChartController) {
                return (SimpleChartController) activeCtrl;
            }
        } catch (Exception e) {
            System.err.println("⚠️ Error getting active chart: " + e.getMessage());
        }
        return null;
    }
    
    private void attachIndicatorToChartFromBSL(String indicatorFile) {
        try {
            // Only BSL indicator sources under bsl/indicators are looked up here.
            File indicatorFileRef = DataFolders.getInstance().findFile("bsl/indicators", indicatorFile);
            if (indicatorFileRef == null || !indicatorFileRef.exists()) {
                showErrorAlert("File Not Found", "Could not find: " + indicatorFile);
                return;
            }
            
            String symbol = getCurrentSymbolForAttachment();
            if (symbol == null || symbol.isEmpty()) {
                showErrorAlert("No Chart", "Please select a symbol first.");
                return;
            }
            
            // Show indicator config dialog
            com.zalronix.attach.IndicatorDialog.IndicatorSettings settings = 
                com.zalronix.attach.IndicatorDialog.showIndicator(indicatorFileRef, symbol);
            
            if (settings.confirmed) {
                // Only ".bsl" is stripped for the name the runner and chart use.
                String indicatorName = indicatorFile.replace(".bsl", "");
                
                System.out.println("📊 Attaching Indicator: " + indicatorName + " to " + symbol);
                
                // Get current timeframe from active chart
                String timeframe = "H1";  // Default
                SimpleChartController targetChart = findSimpleChartForSymbol(symbol);
                if (targetChart == null) {
                    targetChart = getActiveSimpleChart();
                }
                
                // Nothing is registered with IndicatorRunner unless a chart was found, so a
                // missing chart leaves no orphan runner entry.
                if (targetChart != null) {
                    try {
                        // getTimeframe is optional. If it is missing or throws, the H1 default
                        // stays. If it returns null, convertTimeframeToMinutes also gives 60.
                        java.lang.reflect.Method getTimeframeMethod = targetChart.getClass().getMethod("getTimeframe");
                        timeframe = (String) getTimeframeMethod.invoke(targetChart);
                    } catch (Exception e) {
                        // Use default
                    }
                    
                    // The runner is keyed by symbol and minutes, so the chart's timeframe has to
                    // be turned into minutes first. Example: M15 gives 15.
                    int timeframeMinutes = convertTimeframeToMinutes(timeframe);
                    
                    // Attach to IndicatorRunner
                    IndicatorRunner runner = IndicatorRunner.getInstance();
                    IndicatorRunner.AttachedIndicator attached = runner.attach(
                        indicatorName,
                        symbol,
                        timeframeMinutes,
                        settings.inputValues
                    );
                    
                    if (attached != null) {
                        // Calculate current value immediately
                        try {
                            java.lang.reflect.Method getCandlesMethod = targetChart.getClass().getMethod("getCandles");
                            java.util.List candles = (java.util.List) getCandlesMethod.invoke(targetChart);
                            
                            // Bid and ask stay 0.0 when the chart lacks getCurrentBid or
                            // getCurrentAsk. The calculation still runs with those zeros.
                            double currentBid = 0.0;
                            double currentAsk = 0.0;
                            
                            try {
                                java.lang.reflect.Method getBidMethod = targetChart.getClass().getMethod("getCurrentBid");
                                java.lang.reflect.Method getAskMethod = targetChart.getClass().getMethod("getCurrentAsk");
                                currentBid = (double) getBidMethod.invoke(targetChart);
                                currentAsk = (double) getAskMethod.invoke(targetChart);
                            } catch (Exception e) {
                                // Bid/ask not available
                            }
                            
                            // With an empty or null candle list, neither the first calculation nor
                            // the custom colours below happen. The indicator is still attached to
                            // the chart afterwards.
                            if (candles != null && !candles.isEmpty()) {
                                // Trigger calculation with current candles
                                runner.onBarsUpdated(symbol, timeframeMinutes, candles, currentBid, currentAsk);
                                System.out.println("✅ Indicator calculated with " + candles.size() + " candles");
                                
                                // Apply custom colors if custom indicator
                                if (settings.bufferCount > 0 && settings.bufferColors != null) {
                                    int[] bufferColors = attached.indicator.getBufferColors();
                                    int[] bufferWidths = attached.indicator.getBufferWidths();
                                    int[] bufferStyles = attached.indicator.getBufferStyles();
                                    
                                    // Copies the dialog's per-buffer colour, width and style into
                                    // the indicator's arrays for the first bufferCount buffers.
                                    // Indices beyond the indicator's own arrays are skipped.
                                    for (int i = 0; i < settings.bufferCount; i++) {
                                        if (bufferColors != null && i < bufferColors.length) {
                                            bufferColors[i] = settings.bufferColors[i];
                                        }
                                        if (bufferWidths != null && i < bufferWidths.length && settings.bufferWidths != null) {
                                            bufferWidths[i] = settings.bufferWidths[i];
                                        }
                                        if (bufferStyles != null && i < bufferStyles.length && settings.bufferStyles != null) {
                                            bufferStyles[i] = settings.bufferStyles[i];
                                        }
                                    }
                                    System.out.println("✅ Applied Colors tab: " + settings.bufferCount + " buffers to custom indicator");
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("⚠️ Could not get candles for calculation: " + e.getMessage());
                        }
                        
                        // Add to chart for drawing
                        final SimpleChartController finalChart = targetChart;
                        // The runner registration and first calculation happen on the calling
                        // thread. Only the chart attach and redraw are deferred to the JavaFX
                        // thread.
                        javafx.application.Platform.runLater(() -> {
                            finalChart.attachIndicator(indicatorName, attached.id);
                            
                            // Prompt redraw to show indicator lines
                            try {
                                // redrawAll is looked up by reflection and is optional. Without it
                                // the lines appear on the chart's next own redraw.
                                java.lang.reflect.Method redrawMethod = finalChart.getClass().getMethod("redrawAll");
                                redrawMethod.invoke(finalChart);
                            } catch (Exception e) {
                                // Redraw method not available
                            }
                            
                            System.out.println("✅ Indicator attached to chart: " + symbol);
                        });
                    } else {
                        showErrorAlert("Error", "Failed to attach indicator");
                    }
                } else {
                    showErrorAlert("No Chart", "No active chart found");
                }
            }
            
        } catch (Exception e) {
            System.err.println("❌ Failed: " + e.getMessage());
            showErrorAlert("Error", e.getMessage());
        }
    }
    
    private void runScriptFromBSL(String scriptFile) {
        // Same flow as runScript, but reading BSL sources from bsl/scripts.
        runScriptFile(scriptFile, "bsl/scripts");
    }

    
    private int convertTimeframeToMinutes(String timeframe) {
        if (timeframe == null) return 60;
        
        // Matching is case-insensitive; null and unknown codes mean 60. Examples: H4 = 4 × 60 =
        // 240, W1 = 7 × 1440 = 10080, MN1 = 30 × 1440 = 43200.
        switch (timeframe.toUpperCase()) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            case "W1": return 10080;
            case "MN1": return 43200;
            default: return 60;
        }
    }

    /**
     * Handle symbol rename - update MarketWatch item and all related data
     */
    public void handleSymbolRenamed(String oldName, String newName) {
        System.out.println("🔄 MarketWatch: Renaming " + oldName + " → " + newName);
        
        try {
            // 1. Update MarketWatchItem in table
            boolean found = false;
            if (marketData != null) {
                for (MarketWatchItem item : marketData) {
                    // Only the first row with the old name is renamed, because the loop breaks
                    // after it.
                    if (item.getSymbol().equals(oldName)) {
                        item.setSymbol(newName);
                        found = true;
                        System.out.println("   ✅ MarketWatchItem updated: " + oldName + " → " + newName);
                        break;
                    }
                }
            }
            
            if (!found) {
                System.out.println("   ⚠️ Symbol not found in Market Watch: " + oldName);
            }
            
            // 2. Update symbolPrecision map
            Integer precision = symbolPrecision.remove(oldName);
            if (precision != null) {
                symbolPrecision.put(newName, precision);
            }
            
            // 3. Update symbolFormatters map
            DecimalFormat formatter = symbolFormatters.remove(oldName);
            if (formatter != null) {
                symbolFormatters.put(newName, formatter);
            }
            
            // 4. Update symbolInfoCache map
            SymbolInfo info = symbolInfoCache.remove(oldName);
            if (info != null) {
                symbolInfoCache.put(newName, info);
            }
            
            // 5. Update symbolsReceivedFirstPrice set
            if (symbolsReceivedFirstPrice.remove(oldName)) {
                symbolsReceivedFirstPrice.add(newName);
            }
            
            // 6. Refresh table display
            if (marketWatchTable != null) {
                // The redraw makes the table show the new name in its cells.
                marketWatchTable.refresh();
            }
            
            // 7. Save state
            saveMarketWatchState();
            
            System.out.println("✅ MarketWatch: Rename complete " + oldName + " → " + newName);
            
        } catch (Exception e) {
            System.err.println("❌ MarketWatch: Error during symbol rename: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
