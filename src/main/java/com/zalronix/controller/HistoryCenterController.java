/*
 * Runs a JavaFX window for browsing, editing, importing and exporting OHLC candle history fetched
 * over HTTP. initialize wires the table columns, the tree cell factory and the buttons, then waits
 * 300 ms before loadSymbols fetches the symbol categories on a background Task.
 * parseSymbolsResponse parses that JSON by string scanning into symbolCategories, and
 * buildSymbolTree turns it into family, symbol and timeframe nodes. Choosing a timeframe leaf sets
 * selectedSymbol and selectedTimeframe and calls loadCandleData, which fills candleData, the
 * observable list behind the table. Adds, cell edits and deletes change that list and are
 * forwarded by reflection to a chart controller registered under a SYMBOL_TIMEFRAME key.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.ServerConfig;
import com.zalronix.i18n.TranslationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.LongStringConverter;

/**
 * HistoryCenterController V2.0 - MetaTrader Style
 * 
 * ✅ SINGLE PAGE: Left TreeView + Right Table
 * ✅ Família de ativos em MAIÚSCULAS é exibida em title case (FOREX → Forex, CFDS → CFDs...)
 * ✅ TreeView Structure:
 *    - Family (FOREX, METALS, etc)
 *      - Symbol (EURUSD)
 *        - Timeframe (M1, M5, etc)
 */
public class HistoryCenterController implements Initializable {
    
    // ============================================================
    // FXML COMPONENTS
    // ============================================================
    
    @FXML private BorderPane rootPane;
    /**
     * Shows a hidden root over three levels: family folders, then symbols, then one leaf per
     * TIMEFRAMES display name. The selection listener in setupTreeView works out which level was
     * picked by counting ancestors.
     */
    @FXML private TreeView<String> symbolTreeView;
    /**
     * Bound to candleData in setupTableColumns, so any change to that list redraws the table with
     * no other call.
     */
    @FXML private TableView<CandleData> candleTable;
    @FXML private Label titleLabel;
    @FXML private Label databaseLabel;
    @FXML private Label statusLabel;
    /**
     * May be absent from the layout. downloadHistory checks it for null before each use.
     */
    @FXML private ProgressBar progressBar;
    
    // Buttons
    @FXML private Button downloadButton;
    /**
     * Each button field may be absent from the layout. setupButtons attaches a handler only to the
     * buttons that were injected.
     */
    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button exportButton;
    @FXML private Button importButton;
    @FXML private Button closeButton;
    
    // Table Columns
    @FXML private TableColumn<CandleData, String> timeColumn;
    /**
     * The four price columns and the volume column are editable. Each commit writes into the row's
     * CandleData property and then pushes the row to a registered chart.
     */
    @FXML private TableColumn<CandleData, Double> openColumn;
    @FXML private TableColumn<CandleData, Double> highColumn;
    @FXML private TableColumn<CandleData, Double> lowColumn;
    @FXML private TableColumn<CandleData, Double> closeColumn;
    @FXML private TableColumn<CandleData, Long> volumeColumn;
    
    // ============================================================
    // DATA MODELS
    // ============================================================
    
    private String serverUrl = "http://localhost:8081";
    /**
     * Read once when the controller is built, then added to every request URL as the brokerId
     * query parameter. A null value goes into the URL as the text "null".
     */
    private Long brokerId = ServerConfig.getInstance().getBrokerId(); // Obter brokerId do BrokerConfig
    /**
     * Holds the symbol node's text, for example "EURUSD". It is set from either a symbol node or a
     * timeframe leaf.
     */
    private String selectedSymbol = null;
    /**
     * Holds the display name, for example "5 Minutes (M5)", not the code. Every use converts it
     * through TF_CODE_MAP. Null means only a symbol is selected, and add and import then refuse to
     * run.
     */
    private String selectedTimeframe = null;
    
    // Table data (candles)
    private ObservableList<CandleData> candleData = FXCollections.observableArrayList();
    /**
     * Holds the latest candle load. Cancelling an unfinished Task moves it to the cancelled state,
     * so its onSucceeded handler never runs and a slow earlier response cannot overwrite rows from
     * a newer selection.
     */
    private Task<List<CandleData>> candleTask = null;
    
    //  Symbol categories (keys as they come from the server: "FOREX", "METALS", "INDICES" etc)
    private Map<String, List<String>> symbolCategories = new LinkedHashMap<>();
    
    // ✅ Registered live chart controllers for immediate updates
    // Key: "SYMBOL_TIMEFRAME" (ex: "EURUSD_M5")
    // Value: chart controller (methods invoked via reflection)
    private final Map<String, Object> liveChartControllers = new java.util.HashMap<>();
    
    // Available timeframes (display names)
    private static final String[] TIMEFRAMES = {
        "1 Minute (M1)",
        "5 Minutes (M5)",
        "15 Minutes (M15)",
        "30 Minutes (M30)",
        "1 Hour (H1)",
        "4 Hours (H4)",
        "Daily (D1)",
        "Weekly (W1)",
        "Monthly (MN)"
    };
    
    // Map timeframe → code
    private static final Map<String, String> TF_CODE_MAP = new LinkedHashMap<String, String>() {{
        // The keys must match the TIMEFRAMES strings exactly, because tree leaf text is looked up
        // here. A text with no key gives a null code, and loadCandleData and pushUpdateToChart
        // then return early.
        put("1 Minute (M1)", "M1");
        put("5 Minutes (M5)", "M5");
        put("15 Minutes (M15)", "M15");
        put("30 Minutes (M30)", "M30");
        put("1 Hour (H1)", "H1");
        put("4 Hours (H4)", "H4");
        put("Daily (D1)", "D1");
        put("Weekly (W1)", "W1");
        put("Monthly (MN)", "MN");
    }};
    
    // Formatters
    private static final DateTimeFormatter DISPLAY_FORMAT = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    private static final DateTimeFormatter CSV_FORMAT = 
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    
    // ============================================================
    // INITIALIZATION
    // ============================================================
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Order matters here. The columns and the tree must be configured before loadSymbols fills
        // the tree, and updateTitle(null, null) resets the label and the window title to the plain
        // "History Center".
        System.out.println("═══════════════════════════════════════════════════════════════");
        System.out.println("📊 History Center V2.0 (MetaTrader Style) - Initializing...");
        System.out.println("═══════════════════════════════════════════════════════════════");
        
        // Setup table columns
        setupTableColumns();
        
        // Setup TreeView
        setupTreeView();
        
        // Setup button handlers
        setupButtons();
        
        // Initialize labels
        updateTitle(null, null);
        
        // ✅ Load symbols after a short delay
        Platform.runLater(() -> {
            // The sleep runs on a separate thread so the FX thread is not blocked. The outer
            // runLater delays starting that thread until initialize has returned. An interrupt
            // just ends the wait early, and loadSymbols still runs on the FX thread.
            new Thread(() -> {
                try {
                    Thread.sleep(300); // 300ms delay
                } catch (InterruptedException e) {
                    // Ignore
                }
                Platform.runLater(this::loadSymbols);
            }).start();
        });
    }
    
    /**
     * Setup table columns with MetaTrader-style formatting
     */
    private void setupTableColumns() {
        // Time column
        timeColumn.setCellValueFactory(cellData -> cellData.getValue().timeProperty());
        // The time column is read-only: it has no cell factory for editing and no commit handler,
        // because the time string is what identifies a candle to the chart.
        timeColumn.setPrefWidth(140);
        
        // OHLC columns with formatting (editable)
        openColumn.setCellValueFactory(cellData -> cellData.getValue().openProperty().asObject());
        // With DoubleStringConverter, an emptied cell converts to null rather than to 0. The
        // commit handler below catches that case.
        openColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        openColumn.setOnEditCommit(event -> {
            // A null value is never stored. refresh() repaints the cell from the unchanged
            // property, so the old number reappears.
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            event.getRowValue().setOpen(event.getNewValue());
            // The whole row is sent, not just the edited field. The chart receives all four prices
            // and the volume for that candle's time.
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        openColumn.setPrefWidth(100);
        
        // Same commit pattern as the open column: ignore null, set the property, push an UPDATE
        // with the full row.
        highColumn.setCellValueFactory(cellData -> cellData.getValue().highProperty().asObject());
        highColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        highColumn.setOnEditCommit(event -> {
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            event.getRowValue().setHigh(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        highColumn.setPrefWidth(100);
        
        // Same commit pattern as the open column, applied to the low price.
        lowColumn.setCellValueFactory(cellData -> cellData.getValue().lowProperty().asObject());
        lowColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        lowColumn.setOnEditCommit(event -> {
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            event.getRowValue().setLow(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        lowColumn.setPrefWidth(100);
        
        // Same commit pattern as the open column, applied to the close price.
        closeColumn.setCellValueFactory(cellData -> cellData.getValue().closeProperty().asObject());
        closeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        closeColumn.setOnEditCommit(event -> {
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            event.getRowValue().setClose(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        closeColumn.setPrefWidth(100);
        
        // Volume column
        volumeColumn.setCellValueFactory(cellData -> cellData.getValue().volumeProperty().asObject());
        // Volume uses LongStringConverter, so a blank cell also commits null and is rejected the
        // same way as the price columns.
        volumeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new LongStringConverter()));
        volumeColumn.setOnEditCommit(event -> {
            if (event.getNewValue() == null) { candleTable.refresh(); return; }
            event.getRowValue().setVolume(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        volumeColumn.setPrefWidth(100);
        
        // Table setup
        candleTable.setItems(candleData);
        // The table must be editable or no TextFieldTableCell will start an edit. MULTIPLE
        // selection lets onDelete remove several rows at once.
        candleTable.setEditable(true);
        candleTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        candleTable.setPlaceholder(new Label("Select a symbol and timeframe to view history"));
        // The constrained policy shares the table width among the columns, so the preferred widths
        // above act as proportions.
        candleTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }
    
    /**
     * Setup TreeView with proper structure
     */
    private void setupTreeView() {
        // The root is hidden, so family folders show as the top level. The ancestor counts in the
        // selection listener still include this root.
        TreeItem<String> rootItem = new TreeItem<>("Symbols");
        rootItem.setExpanded(true);
        symbolTreeView.setRoot(rootItem);
        symbolTreeView.setShowRoot(false);
        
        // Remove o highlight de foco das células não selecionadas
        symbolTreeView.setCellFactory(tv -> new TreeCell<String>() {
            {
                // Resetar estilo quando focused muda (perde/ganha foco)
                this.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    // Cells are reused and change focus without a call to updateItem, so the
                    // inline style has to be recomputed on each focus change.
                    restyle();
                });
                // Atualizar quando selected muda
                this.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                    restyle();
                });
            }
            
            // The inline style wins over stylesheet rules. It is applied only to a focused but
            // unselected cell, which hides the focus highlight. In every other state the empty
            // string hands styling back to CSS.
            private void restyle() {
                if (isFocused() && !isSelected()) {
                    // Com foco mas sem seleção: remove qualquer highlight
                    setStyle("-fx-background-color: -fx-control-inner-background; -fx-background-insets: 0;");
                } else {
                    // Caso contrário deixa o CSS controlar (não define estilo inline)
                    setStyle("");
                }
            }
            
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    // buildSymbolTree sets no graphic on its items, so this is normally null. The
                    // line only passes through a graphic if a TreeItem carries one.
                    setGraphic(getTreeItem() != null ? getTreeItem().getGraphic() : null);
                }
                // Runs after every item change, because a recycled cell may still hold the style
                // of the item it showed before.
                restyle();
            }
        });
        
        // TreeView selection listener
        symbolTreeView.getSelectionModel().selectedItemProperty().addListener(
            (observable, oldValue, newValue) -> {
                // A null value comes from a cleared selection, for example when buildSymbolTree
                // empties the root. Nothing is reset in that case.
                if (newValue != null) {
                    TreeItem<String> parent = newValue.getParent();
                    
                    // Three ancestors mark a timeframe leaf: leaf, symbol, family, hidden root.
                    // Family nodes have one ancestor and match neither branch, so clicking a
                    // folder changes nothing.
                    if (parent != null && parent.getParent() != null && parent.getParent().getParent() != null) {
                        // Leaf selected (timeframe)
                        selectedSymbol = parent.getValue();
                        selectedTimeframe = newValue.getValue();
                        
                        String tfCode = TF_CODE_MAP.get(selectedTimeframe);
                        updateTitle(selectedSymbol, selectedTimeframe);
                        // TF_CODE_MAP turns the display name into the server code, for example "1
                        // Hour (H1)" becomes "H1", before the request is sent.
                        loadCandleData(selectedSymbol, tfCode);
                    } else if (!newValue.isLeaf() && parent != null && parent.getParent() != null) {
                        // Symbol selected (but not timeframe)
                        selectedSymbol = newValue.getValue();
                        // Reached for a symbol node: it has two ancestors and timeframe children.
                        // The timeframe is cleared, so the table empties and the label shows the
                        // symbol total instead of a candle count.
                        selectedTimeframe = null;
                        updateTitle(selectedSymbol, null);
                        candleData.clear();
                        updateDatabaseSummary();
                    }
                }
            }
        );
    }
    
    /**
     * Setup button click handlers
     */
    private void setupButtons() {
        // The handlers call the on* methods on the FX thread. Each of them checks the current
        // selection itself.
        if (downloadButton != null) downloadButton.setOnAction(e -> onDownload());
        if (addButton != null) addButton.setOnAction(e -> onAdd());
        if (editButton != null) editButton.setOnAction(e -> onEdit());
        if (deleteButton != null) deleteButton.setOnAction(e -> onDelete());
        if (exportButton != null) exportButton.setOnAction(e -> onExport());
        if (importButton != null) importButton.setOnAction(e -> onImport());
        if (closeButton != null) closeButton.setOnAction(e -> onClose());
    }
    
    // ============================================================
    // DATA LOADING
    // ============================================================
    
    /**
     * Load symbols from server API - grouped by family/category
     */
    private void loadSymbols() {
        // Any load replaces the whole tree. A failure drops back to a fixed demo list, so the tree
        // is never left without families.
        setStatus("Loading symbols...");
        
        // call() runs on a worker thread and only does HTTP and parsing. The UI is changed only in
        // the succeeded and failed handlers.
        Task<Map<String, List<String>>> task = new Task<Map<String, List<String>>>() {
            @Override
            protected Map<String, List<String>> call() throws Exception {
                //  Try /categories first
                String url = serverUrl + "/api/history/categories?brokerId=" + brokerId;
                
                System.out.println("📊 Loading symbols from: " + url);
                
                try {
                    // The categories endpoint is tried first. Its response is expected to hold a
                    // symbolsByCategory object.
                    String response = httpGet(url);
                    System.out.println("📊 Response (first 500 chars): " + response.substring(0, Math.min(500, response.length())));
                    return parseSymbolsResponse(response);
                } catch (Exception e) {
                    // Reached when the first request throws, for example on a connection error or
                    // an HTTP error status. parseSymbolsResponse catches its own errors, so a body
                    // that parses to nothing returns an empty map and does not reach this
                    // fallback.
                    System.out.println("⚠️ Categories endpoint failed, trying symbols endpoint...");
                    // Fallback: try /symbols endpoint
                    url = serverUrl + "/api/history/symbols?brokerId=" + brokerId;
                    // If this second request also throws, the exception leaves call() and the task
                    // moves to its failed handler.
                    String response = httpGet(url);
                    return parseSymbolsResponse(response);
                }
            }
        };
        
        // Runs on the FX thread. The parsed map replaces symbolCategories, which buildSymbolTree
        // and getTotalSymbolCount then read.
        task.setOnSucceeded(e -> {
            symbolCategories = task.getValue();
            buildSymbolTree();
            setStatus("Loaded " + getTotalSymbolCount() + " symbols in " + symbolCategories.size() + " categories");
            updateDatabaseSummary();
        });
        
        // Any load failure, after both endpoints were tried, fills the tree with the demo families
        // so the window stays usable.
        task.setOnFailed(e -> {
            System.err.println("❌ Failed to load symbols: " + task.getException().getMessage());
            setStatus("Failed to load symbols");
            loadDemoSymbols();
        });
        
        new Thread(task).start();
    }
    
    /**
     * Load demo symbols for testing
     */
    private void loadDemoSymbols() {
        // Only runs after a failed task, so symbolCategories is still the map it held before that
        // load, which can be cleared in place.
        symbolCategories.clear();
        // Arrays.asList gives fixed-size lists, which is enough here because the tree code only
        // reads them.
        symbolCategories.put("FOREX", Arrays.asList("EURUSD", "GBPUSD", "USDJPY", "AUDUSD"));
        symbolCategories.put("METALS", Arrays.asList("XAUUSD", "XAGUSD"));
        symbolCategories.put("INDICES", Arrays.asList("US30", "NAS100", "SPX500"));
        
        buildSymbolTree();
    }
    
    /**
     * Build TreeView structure
     * ✅ Family names are shown through groupTitle (ex: "FOREX" → "Forex")
     */
    private void buildSymbolTree() {
        // The tree is rebuilt from scratch on each call. Clearing the root drops any current
        // selection, and the LinkedHashMap keeps the families in the order received.
        TreeItem<String> root = symbolTreeView.getRoot();
        root.getChildren().clear();
        
        // Symbol Family (category)
        for (Map.Entry<String, List<String>> entry : symbolCategories.entrySet()) {
            String category = entry.getKey();
            List<String> symbols = entry.getValue();
            
            // Only the label is formatted. For example, key "CFDS" is shown as "📁 CFDs". The
            // selection listener never reads family text, so the prefix does not affect loading.
            TreeItem<String> familyItem = new TreeItem<>("📁 " + groupTitle(category));
            // Families start collapsed, so a large symbol list does not fill the tree at once.
            familyItem.setExpanded(false);
            
            for (String symbol : symbols) {
                TreeItem<String> symbolItem = new TreeItem<>(symbol);
                
                // Timeframe
                for (String tf : TIMEFRAMES) {
                    // Every symbol gets the same nine leaves in TIMEFRAMES order, and their text
                    // is the key used later in TF_CODE_MAP.
                    TreeItem<String> tfItem = new TreeItem<>(tf);
                    symbolItem.getChildren().add(tfItem);
                }
                
                familyItem.getChildren().add(symbolItem);
            }
            
            root.getChildren().add(familyItem);
        }
        
        // The total counts symbols across all families. For example, the demo list gives "Loaded 9
        // symbols in 3 categories".
        setStatus("Loaded " + getTotalSymbolCount() + " symbols in " + symbolCategories.size() + " categories");
    }
    
    /**
     * Load candle data from server API
     */
    private void loadCandleData(String symbol, String timeframe) {
        // A null timeframe means the display name had no TF_CODE_MAP entry, or nothing was
        // selected. No request is sent.
        if (symbol == null || timeframe == null) return;
        
        setStatus("Loading " + symbol + " " + timeframe + "...");
        // The table is emptied at once, so rows from the previous selection never sit under the
        // new title while the request is running.
        candleData.clear();
        
        Task<List<CandleData>> task = new Task<List<CandleData>>() {
            @Override
            protected List<CandleData> call() throws Exception {
                // Only the symbol is URL-encoded. Timeframe codes are letters and digits and
                // brokerId is a number. The server is asked for at most 5000 candles.
                String url = serverUrl + "/api/history/latest?" +
                    "brokerId=" + brokerId +
                    "&symbol=" + URLEncoder.encode(symbol, StandardCharsets.UTF_8) +
                    "&timeframe=" + timeframe +
                    "&count=5000";
                
                System.out.println("📊 Loading candles from: " + url);
                
                String response = httpGet(url);
                System.out.println("📊 Response length: " + response.length());
                
                // Parse problems do not throw. They produce a shorter or empty list, so the task
                // still succeeds.
                return parseCandleResponse(response);
            }
        };
        
        // The earlier task is cancelled before this one is stored, so only the newest request can
        // fill the table.
        if (candleTask != null) {
            candleTask.cancel();
        }
        candleTask = task;
        
        // setAll replaces the rows in one change event. The loaded order is kept as the server
        // sent it.
        task.setOnSucceeded(e -> {
            List<CandleData> loaded = task.getValue();
            candleData.setAll(loaded);
            // After a load the label counts candles, for example "Database: 5000 records". After a
            // failure it goes back to the symbol total.
            updateDatabaseLabel(loaded.size());
            setStatus("Loaded " + loaded.size() + " candles for " + symbol + " " + timeframe);
        });
        
        // On failure the table stays empty, because it was cleared before the request.
        task.setOnFailed(e -> {
            System.err.println("❌ Failed to load candles: " + task.getException().getMessage());
            setStatus("Failed to load candle data");
            updateDatabaseSummary();
        });
        
        // Each load runs on its own new thread. Cancelling the old task is what keeps two loads
        // from both writing the table.
        new Thread(task).start();
    }
    
    // ============================================================
    // BUTTON ACTIONS
    // ============================================================
    
    /**
     * DOWNLOAD - Download history from broker
     */
    private void onDownload() {
        // Only a symbol is required. With no timeframe selected, the dialog preselects the first
        // entry of TIMEFRAMES.
        if (selectedSymbol == null) {
            showAlert("Please select a symbol first");
            return;
        }
        
        // Converts the current display name to its code, so it can be matched back to a combo
        // entry below.
        String tfCode = selectedTimeframe != null ? TF_CODE_MAP.get(selectedTimeframe) : null;
        
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Download History");
        dialog.setHeaderText("Download history data for " + selectedSymbol);
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        
        ComboBox<String> tfCombo = new ComboBox<>();
        tfCombo.getItems().addAll(TIMEFRAMES);
        // Finds the display name whose code equals the selection, for example "H4" selects "4
        // Hours (H4)". Because TF_CODE_MAP is built from the same names, a match is always found.
        if (tfCode != null) {
            // Find matching timeframe display name
            for (String tf : TIMEFRAMES) {
                if (TF_CODE_MAP.get(tf).equals(tfCode)) {
                    tfCombo.setValue(tf);
                    break;
                }
            }
        } else {
            // With no timeframe selected, the combo starts on "1 Minute (M1)".
            tfCombo.setValue(TIMEFRAMES[0]);
        }
        
        DatePicker startPicker = new DatePicker();
        // The default range runs from one year ago to today in the local date.
        startPicker.setValue(LocalDate.now().minusYears(1));
        
        DatePicker endPicker = new DatePicker();
        endPicker.setValue(LocalDate.now());
        
        content.getChildren().addAll(
            new Label("Timeframe:"), tfCombo,
            new Label("From:"), startPicker,
            new Label("To:"), endPicker
        );
        
        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // showAndWait blocks the FX thread until the dialog closes. Cancel or closing the window
        // yields a response other than OK, and nothing is downloaded.
        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String selectedTf = tfCombo.getValue();
                // The combo is not editable and starts with a value, so the code is never null. A
                // cleared date picker gives a null date, and the task then fails when it builds
                // the range.
                String selectedTfCode = TF_CODE_MAP.get(selectedTf);
                downloadHistory(selectedSymbol, selectedTfCode, 
                    startPicker.getValue(), endPicker.getValue());
            }
        });
    }
    
    /**
     * Asks the server to download history for one symbol, timeframe and date range. The result is
     * only reported, and the table is reloaded only when the range matches what is on screen.
     */
    private void downloadHistory(String symbol, String timeframe, LocalDate startDate, LocalDate endDate) {
        setStatus("Downloading " + symbol + " " + timeframe + "...");
        if (progressBar != null) {
            // A progress of -1 puts the bar into its indeterminate animation until the task
            // succeeds (1.0) or fails (0).
            progressBar.setProgress(-1);
        }
        
        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // LocalDateTime.toString gives ISO text: "yyyy-MM-ddT00:00" for the start (zero
                // seconds are omitted) and "yyyy-MM-ddT23:59:59" for the end. This covers every
                // minute of the last day.
                String fromStr = startDate.atStartOfDay().toString();
                String toStr = endDate.atTime(23, 59, 59).toString();
                
                String url = serverUrl + "/api/history/download?" +
                    "brokerId=" + brokerId +
                    "&symbol=" + URLEncoder.encode(symbol, StandardCharsets.UTF_8) +
                    "&timeframe=" + timeframe +
                    "&from=" + fromStr +
                    "&to=" + toStr;
                
                System.out.println("📥 Downloading from: " + url);
                
                try {
                    String response = httpGet(url);
                    // httpGet ends every line with a newline, so split returns one entry per line
                    // and drops the trailing empty one. One line is taken off for a header: a
                    // header plus three rows gives "Downloaded 3 candles".
                    if (response != null && response.contains(",")) {
                        int lines = response.split("\n").length - 1;
                        return "Downloaded " + lines + " candles";
                    }
                    return "Download completed";
                } catch (Exception e) {
                    // Any failure is rethrown with a prefix. The failed handler shows getMessage()
                    // both in the status bar and in an alert.
                    throw new Exception("Download failed: " + e.getMessage());
                }
            }
        };
        
        task.setOnSucceeded(e -> {
            if (progressBar != null) {
                progressBar.setProgress(1.0);
            }
            setStatus(task.getValue());
            // Reload when the download matches the current selection
            if (symbol.equals(selectedSymbol) && timeframe.equals(TF_CODE_MAP.get(selectedTimeframe))) {
                loadCandleData(symbol, timeframe);
            }
        });
        
        task.setOnFailed(e -> {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            String errorMsg = task.getException().getMessage();
            setStatus("Download failed");
            showAlert("Download failed:\n" + errorMsg);
        });
        
        new Thread(task).start();
    }
    
    /**
     * ADD - Add new candle manually
     */
    private void onAdd() {
        // Both a symbol and a timeframe are required, because the new candle is pushed to the
        // chart registered for that pair.
        if (selectedSymbol == null || selectedTimeframe == null) {
            showAlert("Please select a symbol and timeframe first");
            return;
        }
        
        Dialog<CandleData> dialog = new Dialog<>();
        dialog.setTitle("Add Candle");
        dialog.setHeaderText("Add new candle for " + selectedSymbol + " " + selectedTimeframe);
        
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));
        
        // The time is prefilled with the current local time in DISPLAY_FORMAT, so parseDisplayTime
        // can read it when the candle is pushed.
        TextField timeField = new TextField(LocalDateTime.now().format(DISPLAY_FORMAT));
        TextField openField = new TextField("0.0");
        TextField highField = new TextField("0.0");
        TextField lowField = new TextField("0.0");
        TextField closeField = new TextField("0.0");
        TextField volumeField = new TextField("0");
        
        grid.add(new Label("Time:"), 0, 0); grid.add(timeField, 1, 0);
        grid.add(new Label("Open:"), 0, 1); grid.add(openField, 1, 1);
        grid.add(new Label("High:"), 0, 2); grid.add(highField, 1, 2);
        grid.add(new Label("Low:"), 0, 3); grid.add(lowField, 1, 3);
        grid.add(new Label("Close:"), 0, 4); grid.add(closeField, 1, 4);
        grid.add(new Label("Volume:"), 0, 5); grid.add(volumeField, 1, 5);
        
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        
        // Non-numeric input shows an alert and returns null. A null result gives an empty Optional
        // from showAndWait, so nothing is added. The time text is taken as typed.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                try {
                    CandleData candle = new CandleData();
                    candle.setTime(timeField.getText());
                    candle.setOpen(Double.parseDouble(openField.getText()));
                    candle.setHigh(Double.parseDouble(highField.getText()));
                    candle.setLow(Double.parseDouble(lowField.getText()));
                    candle.setClose(Double.parseDouble(closeField.getText()));
                    candle.setVolume(Long.parseLong(volumeField.getText()));
                    return candle;
                } catch (NumberFormatException e) {
                    showAlert("Invalid number format");
                    return null;
                }
            }
            return null;
        });
        
        dialog.showAndWait().ifPresent(candle -> {
            if (candle != null) {
                // Inserted at the top, matching the newest-first order that importFromCSV keeps
                // after sorting.
                candleData.add(0, candle);
                updateDatabaseLabel(candleData.size());
                // saveCandle only writes a log line. The candle exists in the table and in the
                // pushed chart update.
                saveCandle(candle);
                
                // Sincronização imediata com gráfico aberto
                pushUpdateToChart("ADD", candle);
            }
        });
    }
    
    /**
     * EDIT - Edit selected candle
     */
    private void onEdit() {
        // getSelectedItem gives the most recently selected row when several are selected, and that
        // row is the one edited.
        CandleData selected = candleTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert("Please select a candle to edit");
            return;
        }
        
        // Enable editing
        candleTable.edit(candleTable.getSelectionModel().getSelectedIndex(), openColumn);
        setStatus("Edit mode - double-click cells to edit, press Enter to save");
    }
    
    /**
     * DELETE - Delete selected candle(s)
     */
    private void onDelete() {
        // Copies the selection, because the selected-items list changes while rows are removed
        // from candleData.
        List<CandleData> selected = new ArrayList<>(candleTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showAlert("Please select candles to delete");
            return;
        }
        
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Confirm Delete");
        confirm.setHeaderText("Delete " + selected.size() + " candle(s)?");
        confirm.setContentText("This action cannot be undone.");
        
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // CandleData does not override equals, so removeAll matches these exact instances
                // even if another row has the same values.
                candleData.removeAll(selected);
                updateDatabaseLabel(candleData.size());
                // deleteCandles only logs the count. The chart is still told through
                // pushDeleteToChart.
                deleteCandles(selected);
                
                // Remover candles do gráfico aberto
                pushDeleteToChart(selected);
                
                setStatus("Deleted " + selected.size() + " candle(s)");
            }
        });
    }
    
    /**
     * EXPORT - Export to CSV
     */
    private void onExport() {
        // Checks candleData, so the export writes only the rows currently shown, not the whole
        // server history.
        if (candleData.isEmpty()) {
            showAlert("No data to export");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(TranslationManager.translate("Export History Data"));
        // The suggested name joins the symbol and the timeframe code, for example "EURUSD_M5.csv".
        fileChooser.setInitialFileName(selectedSymbol + "_" + TF_CODE_MAP.get(selectedTimeframe) + ".csv");
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(TranslationManager.translate("CSV Files"), "*.csv")
        );
        
        // The table's window is the owner of the dialog, so the chooser opens modal over this
        // window.
        Stage stage = (Stage) candleTable.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        
        if (file != null) {
            exportToCSV(file);
        }
    }
    
    /**
     * Runs on the FX thread. Writes a header, then one line per row in table order, with the time
     * text written exactly as shown.
     */
    private void exportToCSV(File file) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("Time,Open,High,Low,Close,Volume");
            for (CandleData candle : candleData) {
                // Locale.ROOT keeps '.' as decimal separator so the comma-separated columns stay intact
                writer.println(String.format(Locale.ROOT, "%s,%.5f,%.5f,%.5f,%.5f,%d",
                    candle.getTime(),
                    candle.getOpen(),
                    candle.getHigh(),
                    candle.getLow(),
                    candle.getClose(),
                    candle.getVolume()));
            }
            
            // Prices are written with five decimals, so 1.1 becomes "1.10000". Volume is written
            // as a whole number.
            setStatus("Exported " + candleData.size() + " candles to " + file.getName());
            showAlert("Exported successfully!\n\nFile: " + file.getAbsolutePath());
            
        } catch (IOException e) {
            showAlert("Export failed: " + e.getMessage());
        }
    }
    
    /**
     * IMPORT - Import from CSV
     */
    private void onImport() {
        // Requires a full selection, although imported rows are only added to the current table
        // and not tagged with a symbol.
        if (selectedSymbol == null || selectedTimeframe == null) {
            showAlert("Please select a symbol and timeframe first");
            return;
        }
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(TranslationManager.translate("Import History Data"));
        fileChooser.getExtensionFilters().add(
            new FileChooser.ExtensionFilter(TranslationManager.translate("CSV Files"), "*.csv")
        );
        
        Stage stage = (Stage) candleTable.getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        
        if (file != null) {
            importFromCSV(file);
        }
    }
    
    /**
     * Reads CSV on a worker thread and merges the rows into the table in the succeeded handler.
     */
    private void importFromCSV(File file) {
        setStatus("Importing " + file.getName() + "...");
        
        Task<List<CandleData>> task = new Task<List<CandleData>>() {
            @Override
            protected List<CandleData> call() throws Exception {
                List<CandleData> imported = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    boolean firstLine = true;
                    
                    while ((line = reader.readLine()) != null) {
                        // Only the first line is tested. It is skipped as a header when it
                        // contains "time" or "date" in any case; otherwise it is read as data.
                        if (firstLine) {
                            firstLine = false;
                            // Skip header if present
                            if (line.toLowerCase().contains("time") || 
                                line.toLowerCase().contains("date")) {
                                continue;
                            }
                        }
                        
                        // Lines with fewer than five fields are skipped without notice. A field
                        // that is not a number throws, the task fails, and no row from the file is
                        // added.
                        String[] parts = line.split(",");
                        if (parts.length >= 5) {
                            CandleData candle = new CandleData();
                            candle.setTime(parts[0].trim());
                            candle.setOpen(Double.parseDouble(parts[1].trim()));
                            candle.setHigh(Double.parseDouble(parts[2].trim()));
                            candle.setLow(Double.parseDouble(parts[3].trim()));
                            candle.setClose(Double.parseDouble(parts[4].trim()));
                            if (parts.length >= 6) {
                                // A sixth field is optional. Without it the volume keeps its
                                // default of 0.
                                candle.setVolume(Long.parseLong(parts[5].trim()));
                            }
                            imported.add(candle);
                        }
                    }
                }
                return imported;
            }
        };
        
        task.setOnSucceeded(e -> {
            List<CandleData> imported = task.getValue();
            // Imported rows are appended to the existing rows, so importing the same file twice
            // gives duplicate rows.
            candleData.addAll(imported);
            // Sorts newest first by comparing strings. This matches time order for zero-padded
            // "yyyy.MM.dd HH:mm" text, because the fields run from largest unit to smallest.
            candleData.sort((a, b) -> b.getTime().compareTo(a.getTime()));
            updateDatabaseLabel(candleData.size());
            setStatus("Imported " + imported.size() + " candles from " + file.getName());
            // Reports only the count imported from the file, not the new table total shown in the
            // database label.
            showAlert("Imported " + imported.size() + " candles successfully!");
            
            // Save to database
            saveImportedCandles(imported);
        });
        
        task.setOnFailed(e -> {
            setStatus("Import failed");
            showAlert("Import failed: " + task.getException().getMessage());
        });
        
        new Thread(task).start();
    }
    
    /**
     * CLOSE - Close the Stage (window)
     */
    private void onClose() {
        // Closing the stage ends the window. Running background tasks are not cancelled here.
        Stage stage = (Stage) candleTable.getScene().getWindow();
        stage.close();
    }
    
    // ============================================================
    // DATABASE OPERATIONS
    // ============================================================
    
    private void saveCandle(CandleData candle) {
        // TODO: Save to database via API
        System.out.println("💾 Saving candle: " + candle.getTime());
    }
    
    /**
     * Only logs. The caller has already removed the rows from the table and from the chart.
     */
    private void deleteCandles(List<CandleData> candles) {
        // TODO: Delete from database via API
        System.out.println("🗑️ Deleting " + candles.size() + " candles");
    }
    
    /**
     * Only logs the count. The rows were already merged into candleData.
     */
    private void saveImportedCandles(List<CandleData> candles) {
        // TODO: Batch save to database via API
        System.out.println("💾 Saving " + candles.size() + " imported candles");
    }
    
    // ============================================================
    // HTTP HELPERS
    // ============================================================
    
    private String httpGet(String urlString) throws Exception {
        // Waits up to 10 s to connect and 30 s between reads. getInputStream throws an IOException
        // for HTTP error statuses, which lets loadSymbols fall back to its second endpoint.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is followed by a newline, so callers can count the lines of the body.
                response.append(line).append('\n');
            }
            return response.toString();
        }
    }
    
    /**
     * Sends a POST with a JSON content type and returns the body as one string. Error statuses
     * throw IOException to the caller.
     */
    private String httpPost(String urlString, String jsonBody) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);  // 60 segundos
        conn.setRequestProperty("Content-Type", "application/json");
        
        // The body is written as UTF-8 only when non-empty. The read loop joins the lines with
        // nothing between them, with a 60 s read timeout.
        if (jsonBody != null && !jsonBody.isEmpty()) {
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
        }
        
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
    
    // ============================================================
    // PARSERS
    // ============================================================
    
    /**
     *  Parse symbols response from server
     * Expected: {"symbolsByCategory":{"CATEGORY":[{"symbol":"EURUSD",...}],...}}
     * We extract: category name (e.g. "FOREX") and symbol names (e.g. "EURUSD")
     */
    private Map<String, List<String>> parseSymbolsResponse(String json) {
        // Builds a category-to-symbols map in server key order. Two response shapes are tried, and
        // the result is always returned, empty on failure.
        Map<String, List<String>> categories = new LinkedHashMap<>();
        
        try {
            System.out.println("📊 Parsing symbols response...");
            System.out.println("   Response length: " + json.length());
            System.out.println("   First 300 chars: " + json.substring(0, Math.min(300, json.length())));
            
            // Trimming lets the flat-list checks later work on responses with leading whitespace.
            json = json.trim();
            
            // Try different JSON formats
            
            // Format 1: {"symbolsByCategory":{"CATEGORY":[{symbol:"...",...},...],...}}
            String searchKey = "\"symbolsByCategory\"";
            // Looks for the quoted key; -1 means the categorised shape is absent and only the
            // flat-list parse below can apply.
            int idx = json.indexOf(searchKey);
            if (idx == -1) {
                idx = json.indexOf(searchKey);
            }
            
            if (idx != -1) {
                // The quoted key is 19 characters, so idx + 20 starts searching after the key and
                // the character after it, normally the colon.
                int startBrace = json.indexOf("{", idx + 20);
                if (startBrace != -1) {
                    // Encontrar fim do objeto symbolsByCategory (balanceamento de chaves)
                    int braceCount = 1;
                    // Counts braces from the opening one at depth 1. When the count reaches 0,
                    // endBrace is one past the matching closing brace.
                    int endBrace = startBrace + 1;
                    while (endBrace < json.length() && braceCount > 0) {
                        char c = json.charAt(endBrace);
                        if (c == '{') braceCount++;
                        else if (c == '}') braceCount--;
                        endBrace++;
                    }
                    
                    // The slice includes both outer braces. Category keys are then found inside it
                    // as quoted text.
                    String categoriesContent = json.substring(startBrace, endBrace);
                    System.out.println("   Found symbolsByCategory block, length: " + categoriesContent.length());
                    
                    // Parse categorias: "CATEGORY":[...]
                    int pos = 0;
                    // Each pass reads one "KEY":[ ... ] entry and moves pos past its array, so
                    // quoted text inside an array is not taken for a category.
                    while (pos < categoriesContent.length()) {
                        // Encontrar próxima categoria: "CATEGORY":[
                        int catStart = categoriesContent.indexOf("\"", pos);
                        // No more quotes means no more categories in the block.
                        if (catStart == -1) break;
                        
                        int catEnd = categoriesContent.indexOf("\"", catStart + 1);
                        if (catEnd == -1) break;
                        
                        // Takes the text between the next pair of quotes as a candidate category
                        // name, for example FOREX.
                        String category = categoriesContent.substring(catStart + 1, catEnd);
                        
                        // Encontrar início do array: :[
                        int arrayStart = categoriesContent.indexOf(":[", catEnd);
                        // The name is accepted only if ":[" starts right after the closing quote
                        // or one character later. Otherwise the quoted text was not a key, and
                        // scanning moves past it.
                        if (arrayStart == -1 || arrayStart > catEnd + 2) {
                            pos = catEnd + 1;
                            continue;
                        }
                        
                        // Encontrar fim do array (balanceamento de ])
                        int bracketCount = 1;
                        // Finds the matching closing bracket from depth 1. arrayEnd ends one past
                        // it, hence the -1 when slicing.
                        int arrayEnd = arrayStart + 2;
                        while (arrayEnd < categoriesContent.length() && bracketCount > 0) {
                            char c = categoriesContent.charAt(arrayEnd);
                            if (c == '[') bracketCount++;
                            else if (c == ']') bracketCount--;
                            arrayEnd++;
                        }
                        
                        // Keeps only the array contents, without the square brackets.
                        String symbolsArray = categoriesContent.substring(arrayStart + 2, arrayEnd - 1);
                        
                        // Extrair symbols do array: buscar "symbol":"VALUE"
                        List<String> symbols = new ArrayList<>();
                        int symPos = 0;
                        while (true) {
                            // Finds each "symbol" key in order. The value is the text between the
                            // next two quotes after its colon.
                            int symbolIdx = symbolsArray.indexOf("\"symbol\"", symPos);
                            if (symbolIdx == -1) break;
                            
                            int colonIdx = symbolsArray.indexOf(":", symbolIdx);
                            
                            int valStart = symbolsArray.indexOf("\"", colonIdx + 1);
                            // An unquoted value or a cut-off body ends the scan of this array.
                            if (valStart == -1) break;
                            
                            int valEnd = symbolsArray.indexOf("\"", valStart + 1);
                            if (valEnd == -1) break;
                            
                            String symbol = symbolsArray.substring(valStart + 1, valEnd);
                            
                            // Empty names, the literal text null, and repeats within one category
                            // are skipped, so each symbol appears once per family.
                            if (!symbol.isEmpty() && !symbol.equals("null") && !symbols.contains(symbol)) {
                                symbols.add(symbol);
                            }
                            
                            symPos = valEnd + 1;
                        }
                        
                        if (!symbols.isEmpty()) {
                            // Symbols are sorted alphabetically. Categories that end up empty are
                            // left out and so get no tree folder.
                            Collections.sort(symbols);
                            categories.put(category, symbols);
                        }
                        
                        // Continue after the array just read, looking for the next category key.
                        pos = arrayEnd;
                    }
                }
            }
            
            // Format 2: Simple list [{symbol:"..."},...]
            if (categories.isEmpty() && json.contains("\"symbol\":")) {
                // Parse as flat list under "ALL SYMBOLS"
                List<String> allSymbols = new ArrayList<>();
                // Used only when the categorised shape gave nothing. Every "symbol":"value" pair
                // goes into one family, ALL SYMBOLS.
                int pos = 0;
                while (true) {
                    int symbolIdx = json.indexOf("\"symbol\":\"", pos);
                    if (symbolIdx == -1) break;
                    // The pattern "symbol":" is 10 characters, so this moves to the first
                    // character of the value. A space around the colon does not match.
                    symbolIdx += 10;
                    int endQuote = json.indexOf("\"", symbolIdx);
                    if (endQuote == -1) break;
                    String symbol = json.substring(symbolIdx, endQuote);
                    // Unlike the categorised parse, this list keeps repeated names, so a symbol
                    // listed twice gets two tree nodes.
                    if (!symbol.isEmpty() && !symbol.equals("null")) {
                        allSymbols.add(symbol);
                    }
                    // The search resumes at the closing quote, which cannot start another match.
                    pos = endQuote;
                }
                
                if (!allSymbols.isEmpty()) {
                    Collections.sort(allSymbols);
                    // The key is all upper case, so groupTitle shows it as "All Symbols".
                    categories.put("ALL SYMBOLS", allSymbols);
                }
            }
            
            System.out.println("   ✅ Parsed " + categories.size() + " categories:");
            for (Map.Entry<String, List<String>> e : categories.entrySet()) {
                System.out.println("      - " + e.getKey() + ": " + e.getValue().size() + " symbols");
            }
            
        } catch (Exception e) {
            // Any exception is logged and the entries parsed so far are returned. Parse errors
            // therefore never reach loadSymbols' failure handling.
            System.err.println("❌ Failed to parse symbols: " + e.getMessage());
            e.printStackTrace();
        }
        
        return categories;
    }
    
    /**
     * Parse candles array from server response
     */
    private List<CandleData> parseCandleResponse(String json) {
        // Accepts either {"candles":[...]} or a bare array. It splits the objects and fields with
        // string operations, not a JSON parser, and drops objects with no time.
        List<CandleData> candles = new ArrayList<>();
        
        try {
            System.out.println("📊 Parsing candle response...");
            
            // Format: {"candles":[...]} or just [{time:...},...]
            
            String arrayContent = json.trim();
            
            // Extract from "candles":[...]
            if (arrayContent.contains("\"candles\":[")) {
                // The marker "candles":[ is 11 characters, so start points at the first character
                // inside the array.
                int start = arrayContent.indexOf("\"candles\":[") + 11;
                int bracketCount = 1;
                int end = start;
                while (end < arrayContent.length() && bracketCount > 0) {
                    char c = arrayContent.charAt(end);
                    if (c == '[') bracketCount++;
                    else if (c == ']') bracketCount--;
                    end++;
                }
                // end is one past the matching closing bracket, so end - 1 leaves the brackets
                // out.
                arrayContent = arrayContent.substring(start, end - 1);
            }
            
            // Remove outer brackets if present
            if (arrayContent.startsWith("[")) {
                // Strips the brackets of a bare array. For the "candles" form they were already
                // removed, and these checks do nothing.
                arrayContent = arrayContent.substring(1);
            }
            if (arrayContent.endsWith("]")) {
                arrayContent = arrayContent.substring(0, arrayContent.length() - 1);
            }
            
            // An empty array returns an empty list, and the table shows its placeholder.
            if (arrayContent.isEmpty()) {
                System.out.println("   ⚠️ Empty candles array");
                return candles;
            }
            
            // Split by },{ - need to handle nested objects
            String[] candleObjects = arrayContent.split("\\},\\s*\\{");
            
            // Objects were split at "},{", allowing whitespace after the comma. The first object
            // still has its "{" and the last its "}".
            System.out.println("   Found " + candleObjects.length + " candle objects");
            
            for (String obj : candleObjects) {
                // Removes the leftover braces at the start and end of the pieces, so only
                // key:value pairs remain.
                String cleaned = obj.replace("{", "").replace("}", "");
                
                CandleData candle = new CandleData();
                
                // Parse fields
                String[] parts = cleaned.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                // The regex splits only at commas followed by an even number of quotes, meaning
                // commas outside strings. In "a":"x,y","b":1 only the comma after the closing
                // quote splits.
                for (String part : parts) {
                    // The limit of 2 splits at the first colon only, so time values such as
                    // 14:30:00 stay whole.
                    String[] kv = part.split(":", 2);
                    if (kv.length == 2) {
                        String key = kv[0].replace("\"", "").trim();
                        // Removes the quotes from the key and the value, so quoted and unquoted
                        // numbers parse the same way.
                        String value = kv[1].replace("\"", "").trim();
                        
                        try {
                            // Keys are compared in lower case, and several aliases per field are
                            // accepted. Unknown keys fall through and are ignored.
                            switch (key.toLowerCase()) {
                                case "time": case "datetime": case "date": case "candletime": case "candle_time":
                                    // Server time text is turned into the table's "yyyy.MM.dd
                                    // HH:mm" form, which parseDisplayTime and the import sort rely
                                    // on.
                                    candle.setTime(formatDisplayTime(value)); 
                                    break;
                                case "open": case "openprice": case "open_price":
                                    candle.setOpen(Double.parseDouble(value)); 
                                    break;
                                case "high": case "highprice": case "high_price":
                                    candle.setHigh(Double.parseDouble(value)); 
                                    break;
                                case "low": case "lowprice": case "low_price":
                                    candle.setLow(Double.parseDouble(value)); 
                                    break;
                                case "close": case "closeprice": case "close_price":
                                    candle.setClose(Double.parseDouble(value)); 
                                    break;
                                case "volume": case "tick_volume": case "tickvolume":
                                    // Only the part before a decimal point is used, so "120.0"
                                    // becomes 120.
                                    candle.setVolume(Long.parseLong(value.split("\\.")[0])); 
                                    break;
                                // Ignorar outros campos como 'symbol', 'timeframe', etc
                            }
                        } catch (NumberFormatException ignored) {}
                    }
                }
                
                // Adicionar apenas se tiver time válido (mínimo para ser um candle válido)
                if (candle.getTime() != null && !candle.getTime().isEmpty()) {
                    // The time defaults to "", so an object with no recognised time key is
                    // dropped. A bad number only leaves that field at 0.
                    candles.add(candle);
                }
            }
            
            System.out.println("   ✅ Parsed " + candles.size() + " candles");
            
        } catch (Exception e) {
            // Returns the candles parsed before the error, so a malformed response gives a partial
            // table, not a failed task.
            System.err.println("❌ Failed to parse candles: " + e.getMessage());
            e.printStackTrace();
        }
        
        return candles;
    }
    
    /**
     * Turns server time text into display form, and falls back to the raw text on any error.
     */
    private String formatDisplayTime(String raw) {
        try {
            // Text with a "T" is read as ISO from its first 19 characters, which drops fractions
            // and zone suffixes: "…T14:30:00.000Z" is shown as "yyyy.MM.dd 14:30".
            if (raw.contains("T")) {
                // ISO format
                LocalDateTime dt = LocalDateTime.parse(raw.substring(0, Math.min(19, raw.length())));
                return dt.format(DISPLAY_FORMAT);
            } else {
                // Try other formats
                return raw.replace("-", ".").substring(0, Math.min(16, raw.length()));
            }
        } catch (Exception e) {
            return raw;
        }
    }
    
    // ============================================================
    // UI HELPERS
    // ============================================================
    
    private void updateTitle(String symbol, String timeframe) {
        // Builds titles such as "History Center: EURUSD,M5". A display name missing from
        // TF_CODE_MAP is shown as is.
        if (symbol != null) {
            String base = "History Center";
            base += ": " + symbol;
            if (timeframe != null) {
                String tfCode = TF_CODE_MAP.get(timeframe);
                base += "," + (tfCode != null ? tfCode : timeframe);
            }
            // The label is updated at once. The stage title is set in a later pulse, because
            // during initialize the table may not yet be in a scene with a window, and that
            // exception is swallowed.
            if (titleLabel != null) {
                titleLabel.setText(base);
            }
            final String finalTitle = base;
            Platform.runLater(() -> {
                try {
                    Stage stage = (Stage) candleTable.getScene().getWindow();
                    if (stage != null) stage.setTitle(finalTitle);
                } catch (Exception ignored) {}
            });
        } else {
            if (titleLabel != null) {
                titleLabel.setText("History Center");
            }
            Platform.runLater(() -> {
                try {
                    Stage stage = (Stage) candleTable.getScene().getWindow();
                    if (stage != null) stage.setTitle("History Center");
                } catch (Exception ignored) {}
            });
        }
    }
    
    /**
     * Used for candle counts. updateDatabaseSummary writes symbol totals into the same label.
     */
    private void updateDatabaseLabel(int count) {
        if (databaseLabel != null) {
            databaseLabel.setText("Database: " + count + " records");
        }
    }

    /**
     * MetaTrader-style title case for server category keys (e.g. {@code FOREX} → {@code Forex}).
     * Leaves keys that are not entirely upper case untouched.
     */
    private static String groupTitle(String key) {
        // Turns an all-upper-case key into title case word by word. A blank or null key gives "",
        // so the folder label is just the icon.
        if (key == null || key.isBlank()) {
            return "";
        }
        // Keys with any lower-case letter are kept exactly as sent, for example "Crypto".
        if (!key.equals(key.toUpperCase(Locale.ROOT))) {
            return key;
        }
        StringBuilder sb = new StringBuilder();
        // Words are split on runs of whitespace and joined with single spaces: "ALL  SYMBOLS"
        // gives "All Symbols".
        for (String p : key.trim().split("\\s+")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            switch (p) {
                // Country codes and abbreviations stay upper case. The plural forms get a
                // lower-case s. Every other word keeps its first character and lower-cases the
                // rest, so "FOREX" becomes "Forex".
                case "US", "UK", "EU", "JP", "AU", "CN", "FX" -> sb.append(p);
                case "ETF", "CFD" -> sb.append(p);
                case "ETFS" -> sb.append("ETFs");
                case "CFDS" -> sb.append("CFDs");
                default -> sb.append(p.charAt(0)).append(p.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }

    /**
     * Shows the total symbol count in the database label ("—" when there are none).
     */
    private void updateDatabaseSummary() {
        // Shows the symbol total; with no families loaded the count is 0 and a dash is shown.
        if (databaseLabel == null) {
            return;
        }
        int n = getTotalSymbolCount();
        databaseLabel.setText(n > 0 ? "Database: " + n + " symbols" : "Database: —");
    }
    
    /**
     * Always posts to the FX thread, so it can be called from Task bodies as well as handlers. The
     * log line is written at the same time as the label changes.
     */
    private void setStatus(String message) {
        Platform.runLater(() -> {
            if (statusLabel != null) {
                statusLabel.setText(message);
            }
            System.out.println("📊 " + message);
        });
    }
    
    /**
     * Posted with runLater, so callers on any thread return at once. showAndWait then holds that
     * FX pulse until the alert is closed.
     */
    private void showAlert(String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("History Center");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    /**
     * Adds the list sizes of all families. Duplicates in the flat-list shape are counted each
     * time.
     */
    private int getTotalSymbolCount() {
        int total = 0;
        for (List<String> list : symbolCategories.values()) {
            total += list.size();
        }
        return total;
    }
    
    // ============================================================
    // PUBLIC SETTERS
    // ============================================================
    
    public void setServerUrl(String url) {
        // Read each time a request URL is built, so a change affects only requests started
        // afterwards. The first symbol load waits for the delay in initialize.
        this.serverUrl = url;
        System.out.println("📊 History Center - Server URL: " + url);
    }
    
    /**
     * Same as the server URL: applies to the next request built, and is sent as the brokerId query
     * parameter.
     */
    public void setBrokerId(Long brokerId) {
        this.brokerId = brokerId;
        System.out.println("📊 History Center - Broker ID: " + brokerId);
    }
    
    // ============================================================
    // SYNC COM GRÁFICOS ABERTOS (PUSH PROACTIVA)
    // ============================================================
    
    /**
     * Regista um controller de gráfico aberto para receber atualizações push.
     * 
     * @param symbol Símbolo do gráfico (ex: EURUSD)
     * @param timeframe Timeframe do gráfico (ex: "M5")
     * @param controller Controller do gráfico
     */
    public void registerChartController(String symbol, String timeframe, Object controller) {
        // Keys are upper-cased, for example "eurusd" and "m5" give "EURUSD_M5". A second
        // registration for the same pair replaces the first, and nothing in this class removes
        // entries.
        if (symbol == null || timeframe == null || controller == null) return;
        String key = symbol.toUpperCase() + "_" + timeframe.toUpperCase();
        liveChartControllers.put(key, controller);
        System.out.println("📊 History Center - Registered chart: " + key);
    }
    
    /**
     * Envia atualização imediata para o gráfico aberto (OHLC editado)
     * 
     * @param action UPDATE or ADD
     * @param candle The edited candle data
     */
    private void pushUpdateToChart(String action, CandleData candle) {
        // The key comes from the current tree selection, not from the candle, so a row is always
        // pushed to the chart of the pair on screen.
        if (selectedSymbol == null || selectedTimeframe == null) return;
        
        String tfCode = TF_CODE_MAP.get(selectedTimeframe);
        if (tfCode == null) return;
        
        String key = selectedSymbol.toUpperCase() + "_" + tfCode.toUpperCase();
        Object controller = liveChartControllers.get(key);
        
        if (controller == null) {
            System.out.println("📊 No live chart for " + key + " — skip update");
            return;
        }
        
        try {
            // ✅ Parse candle.getTime() to LocalDateTime
            LocalDateTime candleTime = parseDisplayTime(candle.getTime());
            if (candleTime == null) {
                System.err.println("❌ Failed to parse candle time: " + candle.getTime());
                return;
            }
            
            // ✅ Push update based on action using reflection
            switch (action) {
                // getMethod finds only public methods with these exact parameter types, so the
                // chart class must declare updateCandleLocally with primitive doubles and a long.
                // The boxed values are unboxed by invoke.
                case "UPDATE" -> {
                    controller.getClass().getMethod("updateCandleLocally",
                        LocalDateTime.class, double.class, double.class, double.class, double.class, long.class)
                        .invoke(controller,
                            candleTime,
                            candle.getOpen(),
                            candle.getHigh(),
                            candle.getLow(),
                            candle.getClose(),
                            candle.getVolume()
                        );
                    System.out.println("✅ Chart updated: " + key + " " + candle.getTime());
                }
                // ADD calls addCandleLocally with the same signature as the update call.
                case "ADD" -> {
                    controller.getClass().getMethod("addCandleLocally",
                        LocalDateTime.class, double.class, double.class, double.class, double.class, long.class)
                        .invoke(controller,
                            candleTime,
                            candle.getOpen(),
                            candle.getHigh(),
                            candle.getLow(),
                            candle.getClose(),
                            candle.getVolume()
                        );
                    System.out.println("✅ Candle added to chart: " + key + " " + candle.getTime());
                }
            }
        } catch (Exception e) {
            // Any reflection or chart error is only logged. The table change stays either way.
            System.err.println("❌ Failed to push " + action + " to chart: " + e.getMessage());
        }
    }
    
    /**
     * Push DELETE update to open chart
     * @param candles List of candles that were deleted
     */
    private void pushDeleteToChart(List<CandleData> candles) {
        // Same key lookup as pushUpdateToChart. With no registered chart it returns without a log
        // line.
        if (selectedSymbol == null || selectedTimeframe == null) return;
        
        String tfCode = TF_CODE_MAP.get(selectedTimeframe);
        if (tfCode == null) return;
        
        String key = selectedSymbol.toUpperCase() + "_" + tfCode.toUpperCase();
        Object controller = liveChartControllers.get(key);
        
        if (controller == null) return;
        
        try {
            // ✅ Parse candle times and build List<LocalDateTime>
            List<LocalDateTime> timesToDelete = new java.util.ArrayList<>();
            for (CandleData candle : candles) {
                // Rows whose time cannot be parsed are left out, so the chart may get fewer times
                // than the rows deleted.
                LocalDateTime candleTime = parseDisplayTime(candle.getTime());
                if (candleTime != null) {
                    timesToDelete.add(candleTime);
                }
            }
            
            // The chart must have a public deleteCandlesLocally(List) method. It receives
            // LocalDateTime values in the order they were selected.
            controller.getClass().getMethod("deleteCandlesLocally", List.class)
                .invoke(controller, timesToDelete);
            System.out.println("✅ Deleted " + timesToDelete.size() + " candles from chart: " + key);
        } catch (Exception e) {
            System.err.println("❌ Failed to push DELETE to chart: " + e.getMessage());
        }
    }
    
    /**
     * Parse display time (yyyy.MM.dd HH:mm) to LocalDateTime
     */
    private LocalDateTime parseDisplayTime(String displayTime) {
        // Tries "yyyy.MM.dd HH:mm" first. If that fails, dots become dashes and the space becomes
        // "T" for ISO parsing, so "yyyy.MM.dd HH:mm:ss" text is also accepted.
        if (displayTime == null || displayTime.isEmpty()) return null;
        
        try {
            // Try DISPLAY_FORMAT first (yyyy.MM.dd HH:mm)
            return LocalDateTime.parse(displayTime, DISPLAY_FORMAT);
        } catch (Exception e) {
            // Fallback: try ISO format
            try {
                return LocalDateTime.parse(displayTime.replace(".", "-").replace(" ", "T"));
            } catch (Exception ex) {
                System.err.println("❌ Cannot parse time: " + displayTime);
                return null;
            }
        }
    }
    
    // ============================================================
    // DATA MODEL
    // ============================================================
    
    public static class CandleData {
        /**
         * JavaFX properties let the table cells watch each field, so a setter call from an edit
         * commit redraws the cell. New candles start with an empty time and zero values.
         */
        private final SimpleStringProperty time = new SimpleStringProperty("");
        private final SimpleDoubleProperty open = new SimpleDoubleProperty(0);
        private final SimpleDoubleProperty high = new SimpleDoubleProperty(0);
        private final SimpleDoubleProperty low = new SimpleDoubleProperty(0);
        private final SimpleDoubleProperty close = new SimpleDoubleProperty(0);
        private final SimpleLongProperty volume = new SimpleLongProperty(0);
        
        /**
         * The time is kept as display text, not as a date. Sorting and chart sync parse or compare
         * this string.
         */
        public String getTime() { return time.get(); }
        public SimpleStringProperty timeProperty() { return time; }
        public void setTime(String time) { this.time.set(time); }
        
        public double getOpen() { return open.get(); }
        public SimpleDoubleProperty openProperty() { return open; }
        public void setOpen(double open) { this.open.set(open); }
        
        public double getHigh() { return high.get(); }
        public SimpleDoubleProperty highProperty() { return high; }
        public void setHigh(double high) { this.high.set(high); }
        
        public double getLow() { return low.get(); }
        public SimpleDoubleProperty lowProperty() { return low; }
        public void setLow(double low) { this.low.set(low); }
        
        public double getClose() { return close.get(); }
        public SimpleDoubleProperty closeProperty() { return close; }
        public void setClose(double close) { this.close.set(close); }
        
        public long getVolume() { return volume.get(); }
        public SimpleLongProperty volumeProperty() { return volume; }
        public void setVolume(long volume) { this.volume.set(volume); }
    }
}
