/*
 * Runs a JavaFX window for browsing and editing candle history, organised by symbol and timeframe.
 * After startup it fetches symbol categories from the history server over HTTP GET, parses the
 * JSON by hand into a category map, and builds a tree of category, symbol and timeframe nodes.
 * Picking a timeframe node loads up to 5000 candles on a background Task into the observable list
 * behind the table. Inline edits, added rows and deleted rows change that list, then go by
 * reflection to a chart controller registered under a SYMBOL_CODE key. The selectedSymbol and
 * selectedTimeframe fields are the shared state that every loader, dialog and push method reads.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.ServerConfig;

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
 * History Center Controller V2.0 - MetaTrader Style
 * 
 * ✅ Chọn symbol từ TreeView (Category → Symbol → Timeframe)
 * ✅ Update riêng LẺ cho symbol+timeframe (KHÔNG update toàn bộ)
 * ✅ Edit/Add/Delete - Push update lên Chart NGAY LẬP TỨC
 * ✅ Download khi cần
 */
public class HistoryCenterController implements Initializable {

    // ==================== FXML Components ====================
    @FXML
    private BorderPane rootPane;
    /**
     * Has three visible levels under a hidden root: category, symbol, timeframe. The selection
     * listener tells these apart by depth, so adding or removing a level changes how clicks are
     * read.
     */
    @FXML
    private TreeView<String> symbolTreeView;
    /**
     * Shows candleData directly. Sorting, clearing or adding to that list changes the rows at
     * once, with no copy in between.
     */
    @FXML
    private TableView<CandleData> candleTable;
    @FXML
    private Label titleLabel;
    @FXML
    private Label databaseLabel;
    @FXML
    private Label statusLabel;
    /**
     * May be absent from the FXML, so every use is null-checked. Progress -1 is indeterminate, 1
     * is done and 0 is reset after a failure.
     */
    @FXML
    private ProgressBar progressBar;

    /**
     * All buttons are optional in the FXML. setupButtons wires only those that were injected.
     */
    @FXML
    private Button downloadButton;
    @FXML
    private Button addButton;
    @FXML
    private Button editButton;
    @FXML
    private Button deleteButton;
    @FXML
    private Button exportButton;
    @FXML
    private Button importButton;
    @FXML
    private Button closeButton;

    // Table columns
    @FXML
    private TableColumn<CandleData, String> timeColumn;
    /**
     * The price columns bind via asObject() because SimpleDoubleProperty is an
     * ObservableValue<Number> while the column is typed Double. Volume does the same with Long.
     */
    @FXML
    private TableColumn<CandleData, Double> openColumn;
    @FXML
    private TableColumn<CandleData, Double> highColumn;
    @FXML
    private TableColumn<CandleData, Double> lowColumn;
    @FXML
    private TableColumn<CandleData, Double> closeColumn;
    @FXML
    private TableColumn<CandleData, Long> volumeColumn;

    // ==================== State ====================
    private String serverUrl = "http://localhost:8081";
    /**
     * Read from the shared ServerConfig when the controller is constructed. setBrokerId can
     * replace it later, and each request reads the current value when it builds its URL.
     */
    private Long brokerId = ServerConfig.getInstance().getBrokerId();

    // ✅ Current selection
    private String selectedSymbol = null;
    /**
     * Holds the tree label, such as "1 Hour (H1)", not the code. Code that needs "H1" maps it
     * through TF_CODE_MAP and gets null while no timeframe is selected.
     */
    private String selectedTimeframe = null;

    // Data stores
    private ObservableList<CandleData> candleData = FXCollections.observableArrayList();
    /**
     * The most recent candle load. A new load cancels the previous one, so a slow earlier response
     * can't overwrite the table with the wrong symbol: a cancelled Task never runs its onSucceeded
     * handler.
     */
    private Task<List<CandleData>> candleTask = null;
    /**
     * Ordered category name to symbol list. The whole map is replaced when a server load succeeds
     * and refilled in place by the demo fallback.
     */
    private Map<String, List<String>> symbolCategories = new LinkedHashMap<>();

    // ✅ Registered chart controllers (SYMBOL_TIMEFRAME → Controller)
    private final Map<String, Object> liveChartControllers = new HashMap<>();

    // Timeframes
    private static final String[] TIMEFRAMES = {
        "1 Minute (M1)", "5 Minutes (M5)", "15 Minutes (M15)", "30 Minutes (M30)",
        "1 Hour (H1)", "4 Hours (H4)", "Daily (D1)", "Weekly (W1)", "Monthly (MN)"
    };

    /**
     * Keys must match the TIMEFRAMES labels character for character. The tree selection, download
     * dialog, export name and chart keys all look up the displayed label here. Insertion order
     * mirrors TIMEFRAMES.
     */
    private static final Map<String, String> TF_CODE_MAP = new LinkedHashMap<String, String>() {
        {
            put("1 Minute (M1)", "M1");
            put("5 Minutes (M5)", "M5");
            put("15 Minutes (M15)", "M15");
            put("30 Minutes (M30)", "M30");
            put("1 Hour (H1)", "H1");
            put("4 Hours (H4)", "H4");
            put("Daily (D1)", "D1");
            put("Weekly (W1)", "W1");
            put("Monthly (MN)", "MN");
        }
    };

    // Format cho display time
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    private static final DateTimeFormatter CSV_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    // ==================== Initialization ====================
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udcca History Center V2.0 (MetaTrader Style) - Initializing...");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // The tree root must exist before loadSymbols runs, because buildSymbolTree fills
        // symbolTreeView.getRoot() and does not create it.
        setupTableColumns();
        setupTreeView();
        setupButtons();

        // Set initial title (will be updated after window is shown)
        updateTitle(null, null);

        // Load symbols (async with delay)
        Platform.runLater(() -> {
            // A plain thread sleeps 300 ms before handing back to the FX thread, so the first
            // symbol request starts after the window's first layout. An interrupt only cuts the
            // delay short. The URL is built when the task runs, so values set through setServerUrl
            // or setBrokerId before then are used.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                // Back on the FX thread. loadSymbols starts its own worker thread, and its success
                // and failure handlers run on the FX thread.
                Platform.runLater(this::loadSymbols);
            }).start();
        });
    }

    /**
     * Time is bound read-only: it has no cell factory, so only the OHLC and volume columns accept
     * inline edits. Each of those edits pushes an UPDATE for the edited row to the chart
     * registered for the current selection.
     */
    private void setupTableColumns() {
        // Time column
        timeColumn.setCellValueFactory(data -> data.getValue().timeProperty());
        timeColumn.setPrefWidth(140);

        // Price columns - editable
        openColumn.setCellValueFactory(data -> data.getValue().openProperty().asObject());
        // TextFieldTableCell parses typed text with DoubleStringConverter, so the commit event
        // already carries a Double.
        openColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        // Setting onEditCommit replaces the column's default commit handler. This lambda must
        // write the new value into the row itself, or the edit would not stick.
        openColumn.setOnEditCommit(event -> {
            event.getRowValue().setOpen(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        openColumn.setPrefWidth(100);

        // Same edit-then-push pattern as the Open column. Values are not checked against the other
        // prices, so a High below Low is accepted.
        highColumn.setCellValueFactory(data -> data.getValue().highProperty().asObject());
        highColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        highColumn.setOnEditCommit(event -> {
            event.getRowValue().setHigh(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        highColumn.setPrefWidth(100);

        lowColumn.setCellValueFactory(data -> data.getValue().lowProperty().asObject());
        lowColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        lowColumn.setOnEditCommit(event -> {
            event.getRowValue().setLow(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        lowColumn.setPrefWidth(100);

        closeColumn.setCellValueFactory(data -> data.getValue().closeProperty().asObject());
        closeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
        closeColumn.setOnEditCommit(event -> {
            event.getRowValue().setClose(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        closeColumn.setPrefWidth(100);

        volumeColumn.setCellValueFactory(data -> data.getValue().volumeProperty().asObject());
        // Volume uses LongStringConverter. Text with a decimal point fails to convert rather than
        // being truncated.
        volumeColumn.setCellFactory(TextFieldTableCell.forTableColumn(new LongStringConverter()));
        volumeColumn.setOnEditCommit(event -> {
            event.getRowValue().setVolume(event.getNewValue());
            pushUpdateToChart("UPDATE", event.getRowValue());
        });
        volumeColumn.setPrefWidth(100);

        // Set data
        candleTable.setItems(candleData);
        // Without a table-level editable flag, the editable cell factories never enter edit mode.
        candleTable.setEditable(true);

        // Selection mode
        candleTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Placeholder
        candleTable.setPlaceholder(new Label("Select a symbol and timeframe to view history"));
    }

    /**
     * Installs a hidden root and decides what a selection means from how many ancestors the
     * selected item has.
     */
    private void setupTreeView() {
        // Create root
        TreeItem<String> root = new TreeItem<>("Symbols");
        root.setExpanded(true);
        symbolTreeView.setRoot(root);
        // With the root hidden, categories appear as the top level while buildSymbolTree still
        // attaches them under the same root item.
        symbolTreeView.setShowRoot(false);

        // Single click/selection listener
        symbolTreeView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldItem, newItem) -> {
                    // Clearing the selection yields null and leaves the current symbol, timeframe
                    // and table unchanged.
                    if (newItem != null) {
                        TreeItem<String> parent = newItem.getParent();
                        // Depth test. A timeframe item has parents symbol, then category, then the
                        // hidden root, so all three are non-null. A symbol item's third ancestor
                        // is null. A category item's second ancestor is null, so it matches
                        // neither branch and is ignored.
                        if (parent != null && parent.getParent() != null
                                && parent.getParent().getParent() != null) {
                            // Selected a timeframe → load data
                            selectedSymbol = parent.getValue();
                            selectedTimeframe = newItem.getValue();
                            // Converts the label to the code the server expects, for example
                            // "Daily (D1)" becomes "D1".
                            String tfCode = TF_CODE_MAP.get(selectedTimeframe);

                            updateTitle(selectedSymbol, selectedTimeframe);
                            loadCandleData(selectedSymbol, tfCode);

                        } else if (!newItem.isLeaf() && parent != null && parent.getParent() != null) {
                            // Selected a symbol → clear selection
                            selectedSymbol = newItem.getValue();
                            // A symbol with no timeframe chosen: the table is emptied and the
                            // record count reset, so later push calls return early until a
                            // timeframe is picked.
                            selectedTimeframe = null;
                            updateTitle(selectedSymbol, null);
                            candleData.clear();
                            updateDatabaseLabel(0);
                        }
                    }
                });
    }

    /**
     * Connects each injected button to its handler. A button left out of the FXML stays null and
     * is skipped without error.
     */
    private void setupButtons() {
        if (downloadButton != null) {
            downloadButton.setOnAction(e -> onDownload());
        }
        if (addButton != null) {
            addButton.setOnAction(e -> onAdd());
        }
        if (editButton != null) {
            editButton.setOnAction(e -> onEdit());
        }
        if (deleteButton != null) {
            deleteButton.setOnAction(e -> onDelete());
        }
        if (exportButton != null) {
            exportButton.setOnAction(e -> onExport());
        }
        if (importButton != null) {
            importButton.setOnAction(e -> onImport());
        }
        if (closeButton != null) {
            closeButton.setOnAction(e -> onClose());
        }
    }

    // ==================== Data Loading ====================
    /**
     * Load all symbols grouped by category
     */
    private void loadSymbols() {
        // Tries the categories endpoint and falls back to the symbols endpoint. If both fail, demo
        // symbols are loaded. The status is posted through runLater, so it appears after this
        // handler returns.
        setStatus("Loading symbols...");

        Task<Map<String, List<String>>> task = new Task<Map<String, List<String>>>() {
            @Override
            protected Map<String, List<String>> call() {
                // Try categories endpoint first
                String urlStr = serverUrl + "/api/history/categories?brokerId=" + brokerId;
                System.out.println("\ud83d\udcca Loading symbols from: " + urlStr);

                // Any exception from the first request, including an HTTP error status, switches
                // to the second endpoint inside the same task.
                try {
                    String result = httpGet(urlStr);
                    System.out.println("\ud83d\udcca Response (first 500 chars): " + result.substring(0, Math.min(500, result.length())));
                    // parseSymbolsResponse catches its own errors and returns an empty map. A
                    // reply it cannot read therefore still counts as success and produces an empty
                    // tree, not the demo data.
                    return parseSymbolsResponse(result);
                } catch (Exception e) {
                    // Fallback: try symbols endpoint
                    System.out.println("\u26a0\ufe0f Categories endpoint failed, trying symbols endpoint...");
                    String fallbackUrl = serverUrl + "/api/history/symbols?brokerId=" + brokerId;
                    // An exception here is not caught. It leaves call(), so the task fails and
                    // onFailed loads the demo symbols.
                    String result = httpGet(fallbackUrl);
                    return parseSymbolsResponse(result);
                }
            }
        };

        // Runs on the FX thread, so the tree can be rebuilt directly from the task result.
        task.setOnSucceeded(e -> {
            symbolCategories = task.getValue();
            buildSymbolTree();
            setStatus("Loaded " + getTotalSymbolCount() + " symbols in " + symbolCategories.size() + " categories");
        });

        // The status set here is quickly overwritten, because buildSymbolTree, called through
        // loadDemoSymbols, posts its own "Loaded ..." status afterwards.
        task.setOnFailed(e -> {
            System.err.println("\u274c Failed to load symbols: " + task.getException().getMessage());
            setStatus("Failed to load symbols");
            // Load demo data on failure
            loadDemoSymbols();
        });

        // A plain, non-daemon thread runs the task. The task object itself carries the result back
        // to the FX thread.
        new Thread(task).start();
    }

    /**
     * Fills the map in place with three fixed categories: 4 + 2 + 3 = 9 symbols. The category
     * lists are fixed-size Arrays.asList lists.
     */
    private void loadDemoSymbols() {
        symbolCategories.clear();
        symbolCategories.put("FOREX", Arrays.asList("EURUSD", "GBPUSD", "USDJPY", "AUDUSD"));
        symbolCategories.put("METALS", Arrays.asList("XAUUSD", "XAGUSD"));
        symbolCategories.put("INDICES", Arrays.asList("US30", "NAS100", "SPX500"));
        buildSymbolTree();
    }

    /**
     * Build TreeView from symbol categories
     */
    private void buildSymbolTree() {
        // Rebuilds from scratch, so a reload drops any expanded or selected items. Category labels
        // carry a prefix character and a space, while symbol labels are the bare names the
        // selection listener reads.
        TreeItem<String> root = symbolTreeView.getRoot();
        root.getChildren().clear();

        for (Map.Entry<String, List<String>> catEntry : symbolCategories.entrySet()) {
            String category = catEntry.getKey();
            List<String> symbols = catEntry.getValue();

            // Category node
            TreeItem<String> categoryItem = new TreeItem<>("\ud83d\udcc1 " + category);
            // Categories start collapsed. The user expands one to reach symbols, and a symbol to
            // reach its timeframes.
            categoryItem.setExpanded(false);

            for (String symbol : symbols) {
                // Symbol node
                TreeItem<String> symbolItem = new TreeItem<>(symbol);

                // Timeframe nodes
                for (String tf : TIMEFRAMES) {
                    // Every symbol gets one child per TIMEFRAMES entry, nine in all. The listener
                    // later looks up these labels in TF_CODE_MAP.
                    TreeItem<String> tfItem = new TreeItem<>(tf);
                    symbolItem.getChildren().add(tfItem);
                }

                categoryItem.getChildren().add(symbolItem);
            }

            root.getChildren().add(categoryItem);
        }

        setStatus("Loaded " + getTotalSymbolCount() + " symbols in " + symbolCategories.size() + " categories");
    }

    /**
     * Load candle data for specific symbol+timeframe
     * ✅ KHÔNG update toàn bộ - chỉ load data cho selection hiện tại
     */
    private void loadCandleData(String symbol, String timeframe) {
        // Callers pass the code form, such as "H1". A null timeframe would mean no valid
        // selection, so nothing is requested.
        if (symbol == null || timeframe == null) {
            return;
        }

        setStatus("Loading " + symbol + " " + timeframe + "...");
        // The table empties immediately, so stale rows from the previous selection are not shown
        // while the request runs.
        candleData.clear();

        Task<List<CandleData>> task = new Task<List<CandleData>>() {
            @Override
            protected List<CandleData> call() {
                // Asks for the latest 5000 candles. Symbol and timeframe are concatenated into the
                // query string as given.
                String urlStr = serverUrl + "/api/history/latest?brokerId=" + brokerId
                        + "&symbol=" + symbol + "&timeframe=" + timeframe + "&count=5000";
                System.out.println("\ud83d\udcca Loading candles from: " + urlStr);

                String result = httpGet(urlStr);
                System.out.println("\ud83d\udcca Response length: " + result.length());

                return parseCandleResponse(result);
            }
        };

        // The earlier task may keep running on its thread, but once cancelled its result is
        // discarded instead of being applied.
        if (candleTask != null) {
            candleTask.cancel();
        }
        candleTask = task;

        // setAll replaces the contents in one change, so the table redraws once. The record label
        // shows the number of rows received.
        task.setOnSucceeded(e -> {
            List<CandleData> result = task.getValue();
            candleData.setAll(result);
            updateDatabaseLabel(result.size());
            setStatus("Loaded " + result.size() + " candles for " + symbol + " " + timeframe);
        });

        // The table stays empty after a failed load, because it was cleared before the request.
        task.setOnFailed(e -> {
            System.err.println("\u274c Failed to load candles: " + task.getException().getMessage());
            setStatus("Failed to load candle data");
            updateDatabaseLabel(0);
        });

        new Thread(task).start();
    }

    // ==================== Button Handlers ====================
    /**
     * Download raw history data
     */
    private void onDownload() {
        // Needs only a symbol: the timeframe can be chosen in the dialog, which opens on the
        // current timeframe or on M1.
        if (selectedSymbol == null) {
            showAlert("Please select a symbol first");
            return;
        }

        // Converts the current label to its code, or null when only a symbol is selected, so the
        // combo box can preselect it.
        String timeframe = selectedTimeframe != null ? TF_CODE_MAP.get(selectedTimeframe) : null;

        // Show download dialog
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Download History");
        dialog.setHeaderText("Download history data for " + selectedSymbol);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));

        // Timeframe selection
        ComboBox<String> tfCombo = new ComboBox<>();
        tfCombo.getItems().addAll(TIMEFRAMES);
        if (timeframe != null) {
            // Reverse lookup from code to label, for example "H4" selects "4 Hours (H4)".
            for (String tf : TIMEFRAMES) {
                if (TF_CODE_MAP.get(tf).equals(timeframe)) {
                    tfCombo.setValue(tf);
                    break;
                }
            }
        } else {
            tfCombo.setValue(TIMEFRAMES[0]);
        }

        // Date range
        DatePicker fromDate = new DatePicker();
        // The date range defaults to one year back through today.
        fromDate.setValue(LocalDate.now().minusYears(1));

        DatePicker toDate = new DatePicker();
        toDate.setValue(LocalDate.now());

        content.getChildren().addAll(
                new Label("Timeframe:"), tfCombo,
                new Label("From:"), fromDate,
                new Label("To:"), toDate
        );

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // showAndWait blocks this handler until the dialog closes. Cancel or closing the window
        // starts no download.
        dialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                String selectedTf = TF_CODE_MAP.get(tfCombo.getValue());
                downloadHistory(selectedSymbol, selectedTf, fromDate.getValue(), toDate.getValue());
            }
        });
    }

    /**
     * Asks the server to fetch history for the range, then reloads the table if the range belongs
     * to what is on screen.
     */
    private void downloadHistory(String symbol, String timeframe, LocalDate from, LocalDate to) {
        setStatus("Downloading " + symbol + " " + timeframe + "...");

        if (progressBar != null) {
            // -1 makes the bar indeterminate while the request runs, because no progress figure
            // comes back.
            progressBar.setProgress(-1); // Indeterminate
        }

        Task<String> task = new Task<String>() {
            @Override
            protected String call() throws Exception {
                // Format dates as ISO strings
                String fromStr = from.atStartOfDay().toString();
                // LocalDateTime.toString drops zero seconds, so "from" is sent as yyyy-MM-ddT00:00
                // and "to" as yyyy-MM-ddT23:59:59, covering the whole end day. A cleared date
                // picker gives null here, and the task fails into onFailed.
                String toStr = to.atTime(23, 59, 59).toString();

                String urlStr = serverUrl + "/api/history/download?brokerId=" + brokerId
                        + "&symbol=" + symbol
                        + "&timeframe=" + timeframe
                        + "&from=" + fromStr
                        + "&to=" + toStr;

                System.out.println("\ud83d\udce5 Downloading from: " + urlStr);

                try {
                    String result = httpGet(urlStr);
                    // A body with a comma is read as CSV with one header line. For example,
                    // "h\na\nb\n" splits into 3 lines, reported as 2 candles. Trailing empty
                    // strings are dropped by split, so the final newline adds nothing.
                    return result != null && result.contains(",")
                            ? "Downloaded " + (result.split("\n").length - 1) + " candles"
                            : "Download completed";
                } catch (Exception e) {
                    // The message is wrapped in a checked Exception, which the Task records and
                    // onFailed shows in the alert.
                    throw new Exception("Download failed: " + e.getMessage());
                }
            }
        };

        task.setOnSucceeded(e -> {
            if (progressBar != null) {
                progressBar.setProgress(1);
            }
            setStatus(task.getValue());
            // Reload data after download when it matches the current selection
            if (symbol.equals(selectedSymbol) && timeframe.equals(TF_CODE_MAP.get(selectedTimeframe))) {
                // When no timeframe is selected, TF_CODE_MAP.get(null) returns null, equals is
                // false and no reload happens.
                loadCandleData(symbol, timeframe);
            }
        });

        task.setOnFailed(e -> {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            // The failure message comes from the wrapped exception raised in call().
            String errMsg = task.getException().getMessage();
            setStatus("Download failed");
            showAlert("Download failed:\n" + errMsg);
        });

        new Thread(task).start();
    }

    /**
     * Add new candle
     */
    private void onAdd() {
        // Adding needs a full selection, because the new candle is pushed to the chart keyed by
        // symbol and timeframe.
        if (selectedSymbol == null || selectedTimeframe == null) {
            showAlert("Please select a symbol and timeframe first");
            return;
        }

        // Show add dialog
        Dialog<CandleData> dialog = new Dialog<>();
        dialog.setTitle("Add Candle");
        dialog.setHeaderText("Add new candle for " + selectedSymbol + " " + selectedTimeframe);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));

        // The time field is prefilled with the current minute in display format. Text typed here
        // is not validated, but an unparseable time makes the chart push skip itself.
        TextField timeField = new TextField(LocalDateTime.now().format(DISPLAY_FORMAT));
        TextField openField = new TextField("0.0");
        TextField highField = new TextField("0.0");
        TextField lowField = new TextField("0.0");
        TextField closeField = new TextField("0.0");
        TextField volumeField = new TextField("0");

        grid.add(new Label("Time:"), 0, 0);
        grid.add(timeField, 1, 0);
        grid.add(new Label("Open:"), 0, 1);
        grid.add(openField, 1, 1);
        grid.add(new Label("High:"), 0, 2);
        grid.add(highField, 1, 2);
        grid.add(new Label("Low:"), 0, 3);
        grid.add(lowField, 1, 3);
        grid.add(new Label("Close:"), 0, 4);
        grid.add(closeField, 1, 4);
        grid.add(new Label("Volume:"), 0, 5);
        grid.add(volumeField, 1, 5);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Parses every field on OK. A bad number shows an alert and returns null, which makes
        // showAndWait return an empty Optional, so nothing is added.
        dialog.setResultConverter(btn -> {
            if (btn == ButtonType.OK) {
                try {
                    CandleData cd = new CandleData();
                    cd.setTime(timeField.getText());
                    cd.setOpen(Double.parseDouble(openField.getText()));
                    cd.setHigh(Double.parseDouble(highField.getText()));
                    cd.setLow(Double.parseDouble(lowField.getText()));
                    cd.setClose(Double.parseDouble(closeField.getText()));
                    cd.setVolume(Long.parseLong(volumeField.getText()));
                    return cd;
                } catch (NumberFormatException e) {
                    // The alert goes through runLater, so it appears after the Add dialog has
                    // closed.
                    showAlert("Invalid number format");
                    return null;
                }
            }
            return null;
        });

        dialog.showAndWait().ifPresent(candle -> {
            if (candle != null) {
                // Add to local data
                candleData.add(0, candle);
                updateDatabaseLabel(candleData.size());

                // Logs the candle without sending anything. The row exists only in this table
                // unless the chart accepts the push below.
                saveCandle(candle);

                // ✅ Push ADD to Chart
                pushUpdateToChart("ADD", candle);
            }
        });
    }

    /**
     * Edit selected candle - starts inline editing of the Open cell
     */
    private void onEdit() {
        // With multiple selection, getSelectedItem returns the most recently selected row, and
        // only that row enters edit mode.
        CandleData selected = candleTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert("Please select a candle to edit");
            return;
        }

        // Enable inline editing - start editing the cell
        int selectedRow = candleTable.getSelectionModel().getSelectedIndex();
        // Starts editing the Open cell. Committing it runs that column's onEditCommit, which
        // pushes an UPDATE.
        candleTable.edit(selectedRow, openColumn);

        setStatus("Edit mode - double-click cells to edit, press Enter to save");
    }

    /**
     * Delete selected candles
     */
    private void onDelete() {
        // Copied first, because removing rows from candleData changes the selection model's live
        // list while it is being used.
        List<CandleData> selected = new ArrayList<>(candleTable.getSelectionModel().getSelectedItems());
        if (selected.isEmpty()) {
            showAlert("Please select candles to delete");
            return;
        }

        // Confirm
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Confirm Delete");
        alert.setHeaderText("Delete " + selected.size() + " candle(s)?");
        alert.setContentText("This action cannot be undone.");

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // CandleData does not override equals, so removeAll matches by identity and
                // removes exactly the selected row objects.
                candleData.removeAll(selected);
                updateDatabaseLabel(candleData.size());

                // Logs the count without contacting the server. The chart is then told which
                // candle times to drop.
                deleteCandles(selected);

                // ✅ Push DELETE to Chart
                pushDeleteToChart(selected);

                setStatus("Deleted " + selected.size() + " candle(s)");
            }
        });
    }

    /**
     * Export to CSV
     */
    private void onExport() {
        // Writes only what the table currently holds, including unsaved edits and imports.
        if (candleData.isEmpty()) {
            showAlert("No data to export");
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export History Data");
        // Suggests a name such as EURUSD_H1.csv, built from the symbol and the timeframe code.
        fileChooser.setInitialFileName(selectedSymbol + "_" + TF_CODE_MAP.get(selectedTimeframe) + ".csv");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        // The table's window owns the dialog, which keeps the chooser modal to the History Center.
        Stage stage = (Stage) candleTable.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            exportToCSV(file);
        }
    }

    /**
     * The header plus one line per row, in the current table order. Time is written as displayed,
     * yyyy.MM.dd HH:mm, which importFromCSV reads back unchanged.
     */
    private void exportToCSV(File file) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            // Header
            writer.println("Time,Open,High,Low,Close,Volume");

            // Data
            for (CandleData cd : candleData) {
                // Locale.ROOT keeps '.' as the decimal separator, so commas only separate fields.
                // Prices get 5 decimals, for example 1.2 becomes 1.20000.
                writer.println(String.format(Locale.ROOT, "%s,%.5f,%.5f,%.5f,%.5f,%d",
                        cd.getTime(), cd.getOpen(), cd.getHigh(), cd.getLow(), cd.getClose(), cd.getVolume()));
            }

            setStatus("Exported " + candleData.size() + " candles to " + file.getName());
            showAlert("Exported successfully!\n\nFile: " + file.getAbsolutePath());

        } catch (IOException e) {
            showAlert("Export failed: " + e.getMessage());
        }
    }

    /**
     * Import from CSV
     */
    private void onImport() {
        // Importing needs a selection, since the rows are merged into the table for that symbol
        // and timeframe.
        if (selectedSymbol == null || selectedTimeframe == null) {
            showAlert("Please select a symbol and timeframe first");
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Import History Data");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        Stage stage = (Stage) candleTable.getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);

        if (file != null) {
            importFromCSV(file);
        }
    }

    /**
     * Reads the file on a worker thread. On success it merges the rows into the table, sorts
     * newest first, and hands them to saveImportedCandles.
     */
    private void importFromCSV(File file) {
        setStatus("Importing " + file.getName() + "...");

        Task<List<CandleData>> task = new Task<List<CandleData>>() {
            @Override
            protected List<CandleData> call() {
                List<CandleData> imported = new ArrayList<>();
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    boolean isFirstLine = true;

                    while ((line = reader.readLine()) != null) {
                        // Only the first line is tested. It is skipped if it contains "time" or
                        // "date" in any case; otherwise it is read as data.
                        if (isFirstLine) {
                            isFirstLine = false;
                            // Skip header if exists
                            if (line.toLowerCase().contains("time") || line.toLowerCase().contains("date")) {
                                continue;
                            }
                        }

                        // Plain comma split with no quote handling. Lines with fewer than 5 fields
                        // are skipped silently, so "t,1.1,1.2,1.0,1.15" is kept with volume 0.
                        String[] parts = line.split(",");
                        if (parts.length >= 5) {
                            CandleData cd = new CandleData();
                            cd.setTime(parts[0].trim());
                            cd.setOpen(Double.parseDouble(parts[1].trim()));
                            cd.setHigh(Double.parseDouble(parts[2].trim()));
                            cd.setLow(Double.parseDouble(parts[3].trim()));
                            cd.setClose(Double.parseDouble(parts[4].trim()));
                            if (parts.length >= 6) {
                                cd.setVolume(Long.parseLong(parts[5].trim()));
                            }
                            imported.add(cd);
                        }
                    }
                } catch (Exception e) {
                    // A number that won't parse on any line aborts the whole import. The checked
                    // or unchecked exception reaches onFailed and no rows are added.
                    throw sneakyThrow(e);
                }

                return imported;
            }
        };

        task.setOnSucceeded(e -> {
            List<CandleData> imported = task.getValue();
            // Rows are appended without checking for repeated times, so importing the same file
            // twice doubles them. The sort compares the time strings, which gives chronological
            // order only for the fixed-width yyyy.MM.dd HH:mm form.
            candleData.addAll(imported);
            // Sort by time descending
            candleData.sort((a, b) -> b.getTime().compareTo(a.getTime()));
            updateDatabaseLabel(candleData.size());
            setStatus("Imported " + imported.size() + " candles from " + file.getName());
            showAlert("Imported " + imported.size() + " candles successfully!");

            // Imported rows are not pushed to the live chart, unlike single adds and edits.
            saveImportedCandles(imported);
        });

        task.setOnFailed(e -> {
            setStatus("Import failed");
            showAlert("Import failed: " + task.getException().getMessage());
        });

        new Thread(task).start();
    }

    /**
     * Closes the window hosting the table. Tasks already running keep their threads until they
     * finish.
     */
    private void onClose() {
        Stage stage = (Stage) candleTable.getScene().getWindow();
        stage.close();
    }

    // ==================== Server Operations ====================
    // These only log; no request is sent to the server.
    private void saveCandle(CandleData candle) {
        System.out.println("\ud83d\udcbe Saving candle: " + candle.getTime());
    }

    private void deleteCandles(List<CandleData> candles) {
        System.out.println("\ud83d\uddd1\ufe0f Deleting " + candles.size() + " candles");
    }

    private void saveImportedCandles(List<CandleData> candles) {
        System.out.println("\ud83d\udcbe Saving " + candles.size() + " imported candles");
    }

    // ==================== HTTP Helpers ====================
    private String httpGet(String urlStr) {
        // Waits up to 10 s to connect and 30 s between reads. Any failure, including a malformed
        // URL, leaves as the original exception through sneakyThrow.
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);

            // Each line is followed by a newline, so callers can count the lines of the body.
            // For an error status (400 and up) getInputStream throws IOException. sneakyThrow
            // passes it on undeclared, so a surrounding Task reports it as a failure.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * HTTP POST helper
     */
    private String httpPost(String urlStr, String body) throws IOException {
        // Sends a JSON body with a 60 s read timeout. IOException is declared, not hidden, so
        // callers must handle it.
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", "application/json");

        // The body is written only when non-empty. A null or empty body sends a POST with no
        // content.
        if (body != null && !body.isEmpty()) {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Unlike httpGet, lines are joined with no separator, so the result cannot be
                // split back into lines.
                sb.append(line);
            }
            return sb.toString();
        }
    }

    // ==================== JSON Parsing ====================
    private Map<String, List<String>> parseSymbolsResponse(String json) {
        // Hand-written scan, not a JSON parser. It expects
        // {"symbolsByCategory":{"CAT":[{"symbol":"X",...},...],...}} and returns categories in
        // document order with sorted, de-duplicated symbols. It falls back to collecting every
        // "symbol" value, and returns whatever it had gathered if an exception is thrown.
        Map<String, List<String>> result = new LinkedHashMap<>();

        try {
            System.out.println("\ud83d\udcca Parsing symbols response...");
            System.out.println("   Response length: " + json.length());
            System.out.println("   First 300 chars: " + json.substring(0, Math.min(300, json.length())));

            String content = json.trim();

            // Pattern: {"symbolsByCategory":{...}}
            // Find "symbolsByCategory": followed by {
            int categoriesStart = content.indexOf("\"symbolsByCategory\"");
            if (categoriesStart == -1) {
                categoriesStart = content.indexOf("\"symbolsByCategory\"");
            }

            // The quoted key is 19 characters long, so starting the brace search 20 past its start
            // also skips the character right after it.
            if (categoriesStart != -1) {
                // Find the opening brace after the key
                int objStart = content.indexOf("{", categoriesStart + 20);
                if (objStart != -1) {
                    // Find the matching closing brace
                    int braceCount = 1;
                    int objEnd = objStart + 1;
                    // Counts braces from 1 after the opening one. For {"A":[{"symbol":"X"}]} the
                    // inner pair goes to 2 and back to 1, and the outer } ends the scan with
                    // objEnd one past it. Braces inside strings are counted too.
                    while (objEnd < content.length() && braceCount > 0) {
                        char c = content.charAt(objEnd);
                        if (c == '{') {
                            braceCount++;
                        } else if (c == '}') {
                            braceCount--;
                        }
                        objEnd++;
                    }

                    // Includes both outer braces, so the first quote found below starts the first
                    // category key.
                    String categoriesObj = content.substring(objStart, objEnd);
                    System.out.println("   Found symbolsByCategory block, length: " + categoriesObj.length());

                    // Parse each category: "CATEGORY":[...]
                    int i = 0;
                    // Moves a cursor i through the block. Each pass reads one quoted key and, if
                    // an array follows, jumps i past that array, so keys inside symbol objects are
                    // never read as categories.
                    while (i < categoriesObj.length()) {
                        // Find category key (starts with quote)
                        int keyStart = categoriesObj.indexOf("\"", i);
                        if (keyStart == -1) {
                            break;
                        }

                        int keyEnd = categoriesObj.indexOf("\"", keyStart + 1);
                        if (keyEnd == -1) {
                            break;
                        }

                        // Taken as-is between the quotes. Escaped quotes inside a key are not
                        // handled.
                        String category = categoriesObj.substring(keyStart + 1, keyEnd);

                        // Find the array [
                        int arrayStart = categoriesObj.indexOf(":[", keyEnd);
                        // The ":[" must start right after the closing quote, with at most one
                        // character between. A key whose value is not an array is skipped by
                        // moving i just past it.
                        if (arrayStart == -1 || arrayStart > keyEnd + 2) {
                            i = keyEnd + 1;
                            continue;
                        }
                        arrayStart += 2; // Skip ":["

                        // Find closing ]
                        int bracketCount = 1;
                        int arrayEnd = arrayStart;
                        // Matches brackets the same way as the braces above. arrayEnd stops one
                        // past the closing ], which the substring below then drops.
                        while (arrayEnd < categoriesObj.length() && bracketCount > 0) {
                            char c = categoriesObj.charAt(arrayEnd);
                            if (c == '[') {
                                bracketCount++;
                            } else if (c == ']') {
                                bracketCount--;
                            }
                            arrayEnd++;
                        }

                        // The array's contents without its brackets, for example
                        // {"symbol":"X","digits":5},{"symbol":"Y"}.
                        String symbolsStr = categoriesObj.substring(arrayStart, arrayEnd - 1);
                        List<String> symbols = new ArrayList<>();

                        // Parse symbol objects: {"symbol":"EURUSD",...}
                        int pos = 0;
                        // Finds each quoted "symbol" key. The closing quote in the search means a
                        // key like "symbolName" does not match. The value is the next quoted
                        // string after the following colon.
                        while (true) {
                            // Find next "symbol" key
                            int symKeyPos = symbolsStr.indexOf("\"symbol\"", pos);
                            if (symKeyPos == -1) {
                                break;
                            }

                            // Find value after colon
                            int valStart = symbolsStr.indexOf(":", symKeyPos);

                            // Find opening quote of value
                            int valOpenQuote = symbolsStr.indexOf("\"", valStart + 1);
                            if (valOpenQuote == -1) {
                                break;
                            }

                            // Find closing quote of value
                            int valCloseQuote = symbolsStr.indexOf("\"", valOpenQuote + 1);
                            if (valCloseQuote == -1) {
                                break;
                            }

                            String symbolValue = symbolsStr.substring(valOpenQuote + 1, valCloseQuote);
                            // Empty strings, the text "null" and repeats within the category are
                            // skipped.
                            if (!symbolValue.isEmpty() && !symbolValue.equals("null") && !symbols.contains(symbolValue)) {
                                symbols.add(symbolValue);
                            }

                            pos = valCloseQuote + 1;
                        }

                        // A category with no usable symbols is left out, so it gets no tree node.
                        if (!symbols.isEmpty()) {
                            Collections.sort(symbols);
                            result.put(category, symbols);
                        }

                        // Continues after this array, so the next quoted string is the next
                        // category key.
                        i = arrayEnd;
                    }
                }
            }

            // Fallback: if no categories found, try "symbol" field at any level
            if (result.isEmpty() && content.contains("\"symbol\":")) {
                // Used only when no category yielded symbols. Every compact "symbol":"..." value
                // anywhere goes into one "ALL SYMBOLS" group, and repeats are kept, unlike in the
                // category path.
                List<String> allSymbols = new ArrayList<>();

                int pos = 0;
                while (true) {
                    // Matches only the form with no spaces around the colon. The pattern is 10
                    // characters, which is why the value starts at symPos + 10.
                    int symPos = content.indexOf("\"symbol\":\"", pos);
                    if (symPos == -1) {
                        break;
                    }

                    int valStart = symPos + 10; // After "symbol":"
                    int valEnd = content.indexOf("\"", valStart);
                    if (valEnd == -1) {
                        break;
                    }

                    String sym = content.substring(valStart, valEnd);
                    if (!sym.isEmpty() && !sym.equals("null")) {
                        allSymbols.add(sym);
                    }

                    // Resumes at the closing quote, so the next search begins after this value.
                    pos = valEnd;
                }

                if (!allSymbols.isEmpty()) {
                    Collections.sort(allSymbols);
                    result.put("ALL SYMBOLS", allSymbols);
                }
            }

            System.out.println("   \u2705 Parsed " + result.size() + " categories:");
            for (Map.Entry<String, List<String>> e : result.entrySet()) {
                System.out.println("      - " + e.getKey() + ": " + e.getValue().size() + " symbols");
            }

        } catch (Exception e) {
            // Categories parsed before the exception stay in the returned map, so the result can
            // be partial rather than empty.
            System.err.println("\u274c Failed to parse symbols: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Hand-written scan of a JSON candle array, either bare or under a "candles" key. Each object
     * becomes a CandleData from alias-matched keys, and objects without a time are dropped. Parse
     * errors are logged and whatever was collected is returned.
     */
    private List<CandleData> parseCandleResponse(String json) {
        List<CandleData> result = new ArrayList<>();

        try {
            System.out.println("\ud83d\udcca Parsing candle response...");

            // Parse array of candle objects
            String content = json.trim();

            // Handle {"candles":[...]} or direct [...]
            if (content.contains("\"candles\":[")) {
                int start = content.indexOf("\"candles\":[");
                if (start != -1) {
                    // "candles":[ is 11 characters, so start lands on the first character inside
                    // the array. The bracket count then finds its matching ].
                    start = start + 11; // Skip "candles":[
                    int bracketCount = 1;
                    int end = start;
                    while (end < content.length() && bracketCount > 0) {
                        char c = content.charAt(end);
                        if (c == '[') {
                            bracketCount++;
                        } else if (c == ']') {
                            bracketCount--;
                        }
                        end++;
                    }
                    // end is one past the matching ], so end - 1 keeps only the array's contents.
                    content = content.substring(start, end - 1);
                }
            }

            // Remove outer brackets if present
            if (content.startsWith("[")) {
                // For a bare array reply, strips the outer brackets so both shapes end up as
                // "{...},{...}".
                content = content.substring(1);
            }
            if (content.endsWith("]")) {
                content = content.substring(0, content.length() - 1);
            }

            // An empty array, or an empty reply, yields an empty list rather than one blank
            // candle.
            if (content.isEmpty()) {
                System.out.println("   \u26a0\ufe0f Empty candles array");
                return result;
            }

            // Split into individual objects
            String[] objects = content.split("\\},\\s*\\{");
            System.out.println("   Found " + objects.length + " candle objects");

            // Objects were split on "}," followed by optional whitespace and "{", so every piece
            // except the ends has lost its braces. The replace strips the rest; braces inside
            // values are removed too.
            for (String obj : objects) {
                String cleanObj = obj.replace("{", "").replace("}", "");

                CandleData cd = new CandleData();

                // Splits on commas that are followed by an even number of quotes, so a comma
                // inside a quoted value stays in that value. For example, "time":"a,b","open":1
                // gives two fields.
                String[] fields = cleanObj.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                for (String field : fields) {
                    // Limit 2 splits only at the first colon, so ISO times such as "...T10:30:00"
                    // keep their colons in the value.
                    String[] kv = field.split(":", 2);
                    if (kv.length == 2) {
                        String key = kv[0].replace("\"", "").trim();
                        String value = kv[1].replace("\"", "").trim();

                        try {
                            // Keys are lower-cased, so "openPrice", "OPEN_PRICE" and "Open" all
                            // reach the same setter. Unknown keys are ignored.
                            switch (key.toLowerCase()) {
                                case "time":
                                case "datetime":
                                case "date":
                                case "candletime":
                                case "candle_time":
                                    cd.setTime(formatDisplayTime(value));
                                    break;
                                case "open":
                                case "openprice":
                                case "open_price":
                                    cd.setOpen(Double.parseDouble(value));
                                    break;
                                case "high":
                                case "highprice":
                                case "high_price":
                                    cd.setHigh(Double.parseDouble(value));
                                    break;
                                case "low":
                                case "lowprice":
                                case "low_price":
                                    cd.setLow(Double.parseDouble(value));
                                    break;
                                case "close":
                                case "closeprice":
                                case "close_price":
                                    cd.setClose(Double.parseDouble(value));
                                    break;
                                case "volume":
                                case "tick_volume":
                                case "tickvolume":
                                    // Keeps the digits before any decimal point, so "1500.0"
                                    // becomes 1500. A null or empty value fails to parse and
                                    // leaves volume at 0.
                                    cd.setVolume(Long.parseLong(value.split("\\.")[0]));
                                    break;
                            }
                        } catch (NumberFormatException nfe) {
                            // Ignore parsing errors
                        }
                    }
                }

                // A candle with no time key, or an empty one, is dropped. A candle whose prices
                // failed to parse is kept with 0.0 in those fields.
                if (cd.getTime() != null && !cd.getTime().isEmpty()) {
                    result.add(cd);
                }
            }

            System.out.println("   \u2705 Parsed " + result.size() + " candles");

        } catch (Exception e) {
            System.err.println("\u274c Failed to parse candles: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Normalises server times to yyyy.MM.dd HH:mm. An ISO value with 'T' is cut to its first 19
     * characters (yyyy-MM-ddTHH:mm:ss), dropping any fraction or zone, and reformatted. Other text
     * has '-' replaced by '.' and is cut to 16 characters, so yyyy-MM-dd HH:mm:ss becomes
     * yyyy.MM.dd HH:mm.
     */
    private String formatDisplayTime(String timeStr) {
        // Convert ISO time to display format
        try {
            if (timeStr.contains("T")) {
                // ISO format: yyyy-MM-ddTHH:mm:ss
                LocalDateTime ldt = LocalDateTime.parse(timeStr.substring(0, Math.min(19, timeStr.length())));
                return ldt.format(DISPLAY_FORMAT);
            }
            // Already formatted or different format
            return timeStr.replace("-", ".").substring(0, Math.min(16, timeStr.length()));
        } catch (Exception e) {
            // If the ISO parse fails, the raw text is shown unchanged. parseDisplayTime may still
            // fail on it later and skip chart pushes.
            return timeStr;
        }
    }

    // ==================== UI Helpers ====================
    private void updateTitle(String symbol, String timeframe) {
        // Builds, for example, "History Center: EURUSD,H1". A label with no code mapping is shown
        // as given.
        String baseTitle = "History Center";
        if (symbol != null) {
            baseTitle += ": " + symbol;
            if (timeframe != null) {
                String tfCode = TF_CODE_MAP.get(timeframe);
                baseTitle += "," + (tfCode != null ? tfCode : timeframe);
            }
        }

        final String title = baseTitle;

        // The label is set at once; the window title is deferred below.
        if (titleLabel != null) {
            titleLabel.setText(title);
        }

        // Also update window title
        Platform.runLater(() -> {
            // During initialize the table has no scene yet, so getScene() returns null and the
            // resulting exception is swallowed. Later calls, after the window is shown, do set the
            // title.
            try {
                Stage stage = (Stage) candleTable.getScene().getWindow();
                if (stage != null) {
                    stage.setTitle(title);
                }
            } catch (Exception e) {
                // Stage not yet available, ignore
            }
        });
    }

    /**
     * Touches the label directly, so it must be called on the FX thread. Every caller here runs in
     * an FX event or Task handler.
     */
    private void updateDatabaseLabel(int count) {
        if (databaseLabel != null) {
            databaseLabel.setText("Database: " + count + " records");
        }
    }

    /**
     * Posts to the FX thread, so it can be called from any thread. The text appears after the
     * current event finishes, and the log line is written at that moment too.
     */
    private void setStatus(String status) {
        Platform.runLater(() -> {
            if (statusLabel != null) {
                statusLabel.setText(status);
            }
            System.out.println("\ud83d\udcca " + status);
        });
    }

    /**
     * Non-blocking for the caller: it returns at once, and the alert's showAndWait runs later
     * inside the posted runnable.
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
     * Sums the list sizes across categories, for example 4 + 2 + 3 = 9 for the demo data.
     */
    private int getTotalSymbolCount() {
        return symbolCategories.values().stream().mapToInt(List::size).sum();
    }

    /**
     * Set server URL
     */
    public void setServerUrl(String serverUrl) {
        // Takes effect on the next request, because each task reads serverUrl when it builds its
        // URL.
        this.serverUrl = serverUrl;
        System.out.println("\ud83d\udcca History Center - Server URL: " + serverUrl);
    }

    /**
     * Set broker ID
     */
    public void setBrokerId(Long brokerId) {
        // Like the URL, it is read at request time, so it affects later loads but not one already
        // sent.
        this.brokerId = brokerId;
        System.out.println("\ud83d\udcca History Center - Broker ID: " + brokerId);
    }

    // ==================== Live Chart Integration ====================
    /**
     * Đăng ký Chart Controller đang chạy để nhận live update từ History
     */
    public void registerChartController(String symbol, String timeframe, Object controller) {
        // Incomplete registrations are ignored silently. A second registration for the same key
        // replaces the first.
        if (symbol == null || timeframe == null || controller == null) {
            return;
        }

        // Upper-cases both parts. The push methods look up SYMBOL_CODE, for example EURUSD_H1, so
        // callers must register with the timeframe code, not the tree label.
        String key = symbol.toUpperCase() + "_" + timeframe.toUpperCase();
        liveChartControllers.put(key, controller);
        System.out.println("\ud83d\udcca History Center - Registered chart: " + key);
    }

    /**
     * Push candle update ngay lập tức tới Chart
     */
    private void pushUpdateToChart(String action, CandleData candle) {
        // Targets the current selection, not data stored on the candle, because the table only
        // holds rows for the selected symbol and timeframe.
        if (selectedSymbol == null || selectedTimeframe == null) {
            return;
        }

        // Converts the stored label back to a code so the key matches registrations such as
        // EURUSD_H1.
        String tfCode = TF_CODE_MAP.get(selectedTimeframe);
        if (tfCode == null) {
            return;
        }

        String key = selectedSymbol.toUpperCase() + "_" + tfCode.toUpperCase();
        // Without a registered chart the edit stays local to the table and no error is shown.
        Object controller = liveChartControllers.get(key);

        if (controller == null) {
            System.out.println("\ud83d\udcca No live chart for " + key + " \u2014 skip update");
            return;
        }

        // The target controller must expose public methods with exactly these signatures.
        // getMethod finds public methods only, and a missing method or an exception inside it is
        // logged, not shown to the user.
        try {
            // Parse time for update
            LocalDateTime time = parseDisplayTime(candle.getTime());
            // The chart needs a real LocalDateTime. Text typed into Add that matches neither parse
            // form stops the push here.
            if (time == null) {
                System.err.println("\u274c Failed to parse candle time: " + candle.getTime());
                return;
            }

            // Only "UPDATE" and "ADD" do anything. Any other action string falls through the
            // switch with no effect.
            switch (action) {
                case "UPDATE":
                    // Update single candle via reflection
                    controller.getClass().getMethod("updateCandleLocally",
                            LocalDateTime.class, double.class, double.class, double.class, double.class, long.class)
                            .invoke(controller, time, candle.getOpen(), candle.getHigh(),
                                    candle.getLow(), candle.getClose(), candle.getVolume());
                    System.out.println("\u2705 Chart updated: " + key + " " + candle.getTime());
                    break;

                case "ADD":
                    controller.getClass().getMethod("addCandleLocally",
                            LocalDateTime.class, double.class, double.class, double.class, double.class, long.class)
                            .invoke(controller, time, candle.getOpen(), candle.getHigh(),
                                    candle.getLow(), candle.getClose(), candle.getVolume());
                    System.out.println("\u2705 Candle added to chart: " + key + " " + candle.getTime());
                    break;
            }

        } catch (Exception e) {
            // Covers a missing method, access errors, and exceptions thrown inside the chart
            // method, which arrive wrapped in InvocationTargetException.
            System.err.println("\u274c Failed to push " + action + " to chart: " + e.getMessage());
        }
    }

    /**
     * Push delete update tới Chart
     */
    private void pushDeleteToChart(List<CandleData> deletedCandles) {
        // Same selection and registration checks as pushUpdateToChart. Here, though, a missing
        // chart returns without logging.
        if (selectedSymbol == null || selectedTimeframe == null) {
            return;
        }

        String tfCode = TF_CODE_MAP.get(selectedTimeframe);
        if (tfCode == null) {
            return;
        }

        String key = selectedSymbol.toUpperCase() + "_" + tfCode.toUpperCase();
        Object controller = liveChartControllers.get(key);

        if (controller == null) {
            return;
        }

        try {
            // Collect times of deleted candles
            List<LocalDateTime> times = new ArrayList<>();
            // Times that fail to parse are left out, so the chart receives a list of LocalDateTime
            // that may be shorter than the deleted rows. The list is passed to
            // deleteCandlesLocally(List).
            for (CandleData candle : deletedCandles) {
                LocalDateTime t = parseDisplayTime(candle.getTime());
                if (t != null) {
                    times.add(t);
                }
            }

            // Remove from chart
            controller.getClass().getMethod("deleteCandlesLocally", List.class)
                    .invoke(controller, times);
            System.out.println("\u2705 Deleted " + times.size() + " candles from chart: " + key);

        } catch (Exception e) {
            System.err.println("\u274c Failed to push DELETE to chart: " + e.getMessage());
        }
    }

    /**
     * Parse display time format
     */
    private LocalDateTime parseDisplayTime(String timeStr) {
        // Tries yyyy.MM.dd HH:mm first. Otherwise every '.' becomes '-' and every space becomes
        // 'T' before an ISO parse, so yyyy-MM-dd HH:mm:ss becomes yyyy-MM-ddTHH:mm:ss. Null, empty
        // or unparseable text returns null, which callers treat as "skip".
        if (timeStr == null || timeStr.isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(timeStr, DISPLAY_FORMAT);
        } catch (Exception e) {
            try {
                // Try ISO format
                return LocalDateTime.parse(timeStr.replace(".", "-").replace(" ", "T"));
            } catch (Exception e2) {
                System.err.println("\u274c Cannot parse time: " + timeStr);
                return null;
            }
        }
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the cast is erased, so a
        // checked exception is thrown without being declared. The RuntimeException return type
        // lets callers write "throw sneakyThrow(e)" so the compiler sees that the path ends.
        throw (T) thrown;
    }

    // ==================== Inner Class ====================
    /**
     * CandleData - TableView row model
     */
    public static class CandleData {

        /**
         * Each field is a JavaFX property the table cells bind to, so setters redraw the row at
         * once. Time is kept as display text, and a new row starts with an empty time and zero
         * prices and volume.
         */
        private final SimpleStringProperty time = new SimpleStringProperty("");
        private final SimpleDoubleProperty open = new SimpleDoubleProperty(0.0);
        private final SimpleDoubleProperty high = new SimpleDoubleProperty(0.0);
        private final SimpleDoubleProperty low = new SimpleDoubleProperty(0.0);
        private final SimpleDoubleProperty close = new SimpleDoubleProperty(0.0);
        private final SimpleLongProperty volume = new SimpleLongProperty(0);

        public String getTime() {
            return time.get();
        }

        public SimpleStringProperty timeProperty() {
            return time;
        }

        /**
         * Any string is accepted. Callers are responsible for the display format that sorting and
         * parseDisplayTime rely on.
         */
        public void setTime(String t) {
            time.set(t);
        }

        public double getOpen() {
            return open.get();
        }

        public SimpleDoubleProperty openProperty() {
            return open;
        }

        public void setOpen(double o) {
            open.set(o);
        }

        public double getHigh() {
            return high.get();
        }

        public SimpleDoubleProperty highProperty() {
            return high;
        }

        public void setHigh(double h) {
            high.set(h);
        }

        public double getLow() {
            return low.get();
        }

        public SimpleDoubleProperty lowProperty() {
            return low;
        }

        public void setLow(double l) {
            low.set(l);
        }

        public double getClose() {
            return close.get();
        }

        public SimpleDoubleProperty closeProperty() {
            return close;
        }

        public void setClose(double c) {
            close.set(c);
        }

        public long getVolume() {
            return volume.get();
        }

        public SimpleLongProperty volumeProperty() {
            return volume;
        }

        /**
         * Notifies the bound volume cell. Whole numbers only; fractional server volumes are
         * truncated before they reach here.
         */
        public void setVolume(long v) {
            volume.set(v);
        }
    }
}
