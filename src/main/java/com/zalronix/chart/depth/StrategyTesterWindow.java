/*
 * Builds a JavaFX window that runs a robot script against historical bars and shows the test
 * statistics, a candle replay and an equity/balance graph. Start reads the inputs and the robot
 * source on the FX thread. It then hands off to a background thread, which loads bars through the
 * BarLoader, builds a StrategyTesterEngine with the chosen settings and any input overrides, and
 * registers a listener. Callbacks from the engine's thread store bars, order snapshots, trade
 * markers and equity samples in lists guarded by the `bars` and `equityPoints` locks, and post
 * redraws and readout updates with Platform.runLater. When the engine finishes, its result
 * replaces the live graph and the live statistics.
 */
package com.zalronix.chart.depth;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BacktestTradingBridge;
import com.zalronix.bsl.runtime.StrategyTesterEngine;
import com.zalronix.bsl.runtime.StrategyTesterResult;
import com.zalronix.chart.data.OhlcData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Standalone Strategy Tester window: robot/symbol/deposit inputs and the
 * statistics on the left, the candle replay and the equity/balance graph on
 * the right.  Bars are loaded and the test is run off the FX thread; UI
 * updates are marshalled back with Platform.runLater.
 */
public class StrategyTesterWindow extends Stage {

    // ── Bridges ────────────────────────────────────────────────────────────
    /** Fetches the bars for a test run. */
    public interface BarLoader {
        /**
         * Called from a background thread. from and to are both null when the date range box is
         * unticked. A thrown exception is shown as a data load failure, and a null list or one
         * with fewer than two bars is shown as missing history.
         */
        java.util.List<OhlcData> load(String symbol, String timeframe,
                                      java.time.LocalDateTime from, java.time.LocalDateTime to);
    }

    // ── Config ─────────────────────────────────────────────────────────────
    // Default robot folder, resolved under the user's home directory.
    private static final String EXPERTS_DIR =
            System.getProperty("user.home") + File.separator
            + "AppData" + File.separator + "Roaming" + File.separator + "BSTrader"
            + File.separator + "Trading" + File.separator + "Experts";
    /**
     * Never null; an empty string when the caller passed no symbol.
     */
    private final String defaultSymbol;
    /**
     * Falls back to "H1" when the caller passes null; it is fixed for the window's lifetime and
     * labels the grid.
     */
    private final String timeframe;
    /**
     * May be null, in which case startTest stops with a message instead of starting a worker.
     */
    private final BarLoader barLoader;
    // The window the tester is placed next to when shown.
    private Window owner;

    // ── Inputs ─────────────────────────────────────────────────────────────
    private final ComboBox<String> robotCombo  = new ComboBox<>();
    /**
     * Editable, so the operator can type a symbol that is not in the supplied list; startTest
     * trims whatever value it holds.
     */
    private final ComboBox<String> symbolCombo = new ComboBox<>();
    /**
     * Read as a double when a run starts, falling back to 10000 if it does not parse; onTick and
     * the worker also re-read it as the baseline for net profit and the drawdown peak.
     */
    private final TextField depositField       = new TextField("10000");
    private final TextField spreadField        = new TextField("0");      // spread in points
    private final TextField leverageField      = new TextField("100");
    private final TextField contractField      = new TextField("100000"); // contract size (units per lot)
    /**
     * Slider position 0..200, mapped to a per-bar delay by speedToDelay: position 0 is the slowest
     * (200 ms) and position 200 has no delay.
     */
    private final Slider speedSlider           = new Slider(0, 200, 0);   // RIGHT = FASTER
    private final Label speedLabel             = new Label("Max speed");
    /**
     * Enables the two date pickers; when unticked, the loader gets null bounds.
     */
    private final CheckBox dateRangeCheck      = new CheckBox("Use date range");
    private final DatePicker fromDatePicker    = new DatePicker();
    private final DatePicker toDatePicker      = new DatePicker();

    // ── Buttons / progress ─────────────────────────────────────────────────
    private final Button startButton = new Button("Start");
    /**
     * Disabled until a run starts; togglePause flips its text between Pause and Resume.
     */
    private final Button pauseButton = new Button("Pause");
    private final Button stopButton  = new Button("Stop");
    /**
     * Package-visible so code outside this class in the same package can drive the run state; set
     * to -1 (indeterminate) while bars load.
     */
    final ProgressBar  progressBar   = new ProgressBar(0);
    /**
     * Status line shared by every step: robot lookup, loading, per-bar progress, pause, cancel,
     * errors and override messages.
     */
    final Label        statusLabel   = new Label("Idle");

    // ── Statistics readouts ────────────────────────────────────────────────
    private final Label netProfitLabel     = createValueLabel();
    /**
     * Each readout starts as a dash and is filled first per tick by onTick and then, after a run
     * ends, by showResult.
     */
    private final Label grossProfitLabel   = createValueLabel();
    private final Label grossLossLabel     = createValueLabel();
    private final Label totalTradesLabel   = createValueLabel();
    private final Label winningPercentLabel = createValueLabel();
    private final Label profitFactorLabel  = createValueLabel();
    private final Label expectedPayoffLabel = createValueLabel();
    private final Label maxDrawdownLabel   = createValueLabel();
    private final Label largestWinLabel    = createValueLabel();
    private final Label largestLossLabel   = createValueLabel();
    private final Label finalBalanceLabel  = createValueLabel();
    private final Label barsTestedLabel    = createValueLabel();

    // ── Equity canvas ──────────────────────────────────────────────────────
    private final Canvas equityCanvas = new Canvas(560, 220);

    // ── Visual replay (candles + order lines) ──────────────────────────────
    // Only filled when "Visual mode" is ticked; otherwise it stays blank and
    // only the account graph is drawn.
    private final Canvas replayCanvas = new Canvas(560, 260);
    /**
     * Read once when the engine is built; changing it mid-run does not reach the running engine.
     */
    final  CheckBox      visualModeCheck = new CheckBox("Visual mode (watch the replay)");
    /**
     * The bars replayed so far, in arrival order. The list object is also the lock for openOrders,
     * chartObjects, equity and balance.
     */
    final  java.util.List<OhlcData> bars = new ArrayList<>();
    /**
     * Snapshot of the orders reported with the latest bar, replaced on every onBar and copied by
     * drawReplay for the order lines.
     */
    java.util.List<BacktestTradingBridge.BTOrder>  openOrders  = new ArrayList<>();
    /**
     * Last equity and balance from onEquity, written on the engine thread under the `bars` lock
     * and shown in the replay's status line.
     */
    double equity;
    double balance;
    /**
     * Time of the last replay/graph repaint from onBar, used to limit repaints to one per 50 ms.
     */
    volatile long lastUpdateMillis = 0;

    /** How many bars the replay draws at once.  The window scrolls with the test,
     *  so the most recent {@code VISIBLE_BARS} bars are always on screen. */
    private static final int VISIBLE_BARS = 160;

    /** Live equity/balance history, one entry per sample during the run. */
    final  java.util.List<double[]> equityPoints  = new ArrayList<>();   // [index, value]
    /**
     * Parallel to equityPoints and guarded by the same lock. Each entry's index is the list size
     * at insertion, so the x value is the sample order, not a bar number.
     */
    final  java.util.List<double[]> balancePoints = new ArrayList<>();
    // Bar index by bar time.
    final  java.util.Map<Long, Integer> barIndexByTime = new java.util.HashMap<>();

    // Trade markers drawn on the replay: {barIndex, price, orderType}.
    final  java.util.List<double[]> exitMarkers  = new ArrayList<>();
    /**
     * An entry marker holds {barIndex, fillPrice, orderType}. An exit marker holds only {barIndex,
     * closePrice}. Both lists are guarded by the equityPoints lock.
     */
    final  java.util.List<double[]> entryMarkers = new ArrayList<>();
    private int sampleIndex = 0;

    /** Chart objects (lines/labels) the robot draws during the run. */
    List<BSLEngine.BSLChartObject> chartObjects = new ArrayList<>();

    /** The running test's trading bridge.  Volatile because it is set from the
     *  worker thread and read on the FX thread. */
    volatile BacktestTradingBridge tradingBridge;

    // ── Robot input overrides for THIS test ────────────────────────────────
    // Set from the "Robot inputs" dialog and injected into the engine's
    // [BSLEngine.RobotSettings] when the run starts.  Nothing is written to disk.
    private final LinkedHashMap<String, Object> inputOverrides = new LinkedHashMap<>();

    // ── Strategy state ─────────────────────────────────────────────────────
    private double peakBalance;
    /**
     * Largest fall of the balance from its running peak, in money and as a percent of that peak;
     * updated per tick and reset when a run starts.
     */
    private double maxDrawdown;
    private double maxDrawdownPercent;

    // ── Robots / engine ────────────────────────────────────────────────────
    private File expertsDir = new File(EXPERTS_DIR);
    /**
     * The file last chosen with Browse; a combo pick with the same name resolves to it, and
     * reloadRobots clears it.
     */
    private File browsedRobot = null;
    /**
     * The robot file a run and the inputs dialog use. It is set by a combo pick or Browse and
     * resolved from expertsDir in startTest if still unset.
     */
    private File selectedRobot = null;
    /**
     * Assigned on the worker thread when a run is set up and kept after the run ends, so the speed
     * slider and Pause still talk to the last engine.
     */
    StrategyTesterEngine engine;
    /**
     * Non-null only after a run finishes. It switches the equity canvas from the live series to
     * the final curves and is cleared when the next run starts.
     */
    StrategyTesterResult lastResult = null;

    /**
     * Formats money with grouping and two decimals, for example 12345.6 becomes 12,345.60; used
     * only from FX-thread drawing and readout code.
     */
    static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.00");
    /**
     * Time-axis label pattern, for example a bar at 14:30 on 5 March prints as "05 Mar 14:30".
     */
    private static final DateTimeFormatter BAR_TIME_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM HH:mm");

    /**
     * Builds the whole scene first and only then sets the owner, so initOwner runs before the
     * stage can be shown.
     */
    public StrategyTesterWindow(String symbol, String timeframe,
                                List<String> symbols,
                                BarLoader barLoader,
                                Window owner) {
        this.defaultSymbol = (symbol != null) ? symbol : "";
        this.timeframe     = (timeframe != null) ? timeframe : "H1";
        this.barLoader     = barLoader;
        buildUi(symbols);
        attachToOwner(owner);
    }

    // ── UI construction ────────────────────────────────────────────────────
    private void buildUi(List<String> symbols) {
        // Lays out the left column (inputs, date range, buttons, progress, statistics) and the
        // right column (replay over equity graph), and wires every control to its handler.
        setTitle("Strategy Tester");
        setResizable(true);
        setMinWidth(900);
        setMinHeight(520);

        // Not modal, so the chart behind it stays usable.
        initModality(Modality.NONE);

        // ---- Robots row -------------------------------------------------
        robotCombo.setPromptText("Select robot…");
        robotCombo.setPrefWidth(220);
        // Fills the combo from the default folder before the action handler is attached, so
        // loading the list selects nothing.
        reloadRobots();
        // A null value, such as after the items are cleared, leaves selectedRobot unchanged.
        robotCombo.setOnAction(e -> {
            String name = robotCombo.getValue();
            // The browsed robot's name gives the browsed file; any other name is resolved against
            // the default robot folder.
            if (name != null) selectedRobot = browsedRobot != null && name.equals(browsedRobot.getName())
                    ? browsedRobot : new File(EXPERTS_DIR, name);
        });
        // Rescans the default folder and forgets any browsed file.
        Button reloadButton  = new Button("⟳");
        reloadButton.setOnAction(e -> reloadRobots());
        Button browseButton = new Button("Browse…");
        browseButton.setOnAction(e -> browseRobot());

        // ---- Symbol / period --------------------------------------------
        symbolCombo.setEditable(true);
        symbolCombo.setPrefWidth(160);
        // Skips null, empty and duplicate names, keeping the caller's order.
        if (symbols != null) {
            for (String s : symbols) {
                if (s != null && !s.isEmpty() && !symbolCombo.getItems().contains(s))
                    symbolCombo.getItems().add(s);
            }
        }
        // A default symbol missing from the list is inserted at the top, so the combo always shows
        // it as a known item.
        if (!defaultSymbol.isEmpty() && !symbolCombo.getItems().contains(defaultSymbol))
            symbolCombo.getItems().add(0, defaultSymbol);
        symbolCombo.setValue(defaultSymbol);
        // Seeds the contract size from the symbol, for example "XAUUSD" gives 100 and shows "100".
        contractField.setText(formatNumber(defaultContractSize(defaultSymbol)));
        // Each symbol change overwrites the contract field, replacing any value typed by hand;
        // blank names leave it untouched.
        symbolCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (newV != null && !newV.trim().isEmpty())
                contractField.setText(formatNumber(defaultContractSize(newV.trim())));
        });

        // ---- Input grid (2 columns: label | value) ----------------------
        GridPane inputGrid = new GridPane();
        inputGrid.setHgap(8);
        inputGrid.setVgap(8);
        inputGrid.setPadding(new Insets(12));

        // Running row counter, so rows can be inserted or reordered without renumbering.
        int r = 0;
        inputGrid.add(new Label("Robot:"), 0, r);
        HBox robotRow = new HBox(6, robotCombo, reloadButton, browseButton);
        robotRow.setAlignment(Pos.CENTER_LEFT);
        // The robot row spans the three value columns, so the combo and buttons stay together.
        inputGrid.add(robotRow, 1, r, 3, 1);
        r++;

        inputGrid.add(new Label("Symbol:"), 0, r);
        inputGrid.add(symbolCombo, 1, r);
        inputGrid.add(new Label("Timeframe:"), 2, r);
        inputGrid.add(createHeaderLabel(timeframe), 3, r);
        r++;

        inputGrid.add(new Label("Deposit:"), 0, r);
        inputGrid.add(depositField, 1, r);
        inputGrid.add(new Label("Spread (pts):"), 2, r);
        inputGrid.add(spreadField, 3, r);
        r++;

        inputGrid.add(new Label("Leverage:"), 0, r);
        inputGrid.add(leverageField, 1, r);
        inputGrid.add(new Label("Contract:"), 2, r);
        inputGrid.add(contractField, 3, r);
        r++;

        // ---- Robot inputs (parameter overrides for this test) ----------
        Button paramsButton = new Button("Robot inputs…");
        paramsButton.setOnAction(e -> openInputsDialog());
        paramsButton.setTooltip(new Tooltip(
                "Change the robot's parameters for this test only.\n"
              + "The robot file on disk is not modified."));
        inputGrid.add(new Label("Params:"), 0, r);
        inputGrid.add(paramsButton, 1, r);
        r++;

        // ---- Speed slider — RIGHT = FASTER; the label states the actual
        // per-bar delay.
        speedSlider.valueProperty().addListener((obs, oldV, newV) -> {
            // For example, slider 150 gives 200 - 150 = 50 ms per bar.
            int delayMs = speedToDelay(newV.doubleValue());
            speedLabel.setText(describeSpeed(delayMs));
            // Retune the running engine too, not just the next one.
            if (engine != null) engine.setSpeedDelayMs(delayMs);
        });
        // The slider already holds 0, so this fires no change event; the next line sets the label
        // directly, to the 200 ms slowest setting.
        speedSlider.setValue(0);
        speedLabel.setText(describeSpeed(speedToDelay(0)));
        inputGrid.add(new Label("Speed:"), 0, r);
        // Visual mode defaults off: the run then only updates the numbers and
        // the account graph.
        visualModeCheck.setText("Visual mode — draw the candles");
        visualModeCheck.setStyle("-fx-font-size:11px; -fx-text-fill:#2C3E50; -fx-font-weight:bold;");
        visualModeCheck.setTooltip(new Tooltip(
                "Off: the test runs at full speed and only the account graph is drawn.\n"
              + "On: every candle is drawn as it is replayed, with entries and exits."));
        HBox speedRow = new HBox(10, speedSlider, speedLabel, visualModeCheck);
        speedRow.setAlignment(Pos.CENTER_LEFT);
        inputGrid.add(speedRow, 1, r, 3, 1);
        r++;

        // ---- Start / Pause / Stop ---------------------------------------
        pauseButton.setDisable(true);
        stopButton.setDisable(true);
        // Pause and Stop start disabled; setRunning switches all three buttons together.
        startButton.setOnAction(e -> startTest());
        pauseButton.setOnAction(e -> togglePause());
        stopButton.setOnAction(e  -> stopTest());
        HBox buttonRow = new HBox(10, startButton, pauseButton, stopButton);
        buttonRow.setPadding(new Insets(0, 12, 8, 12));
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        progressBar.setMaxWidth(Double.MAX_VALUE);
        // The progress bar stretches to the column width, with the status text under it.
        VBox progressBox = new VBox(4, progressBar, statusLabel);
        progressBox.setPadding(new Insets(0, 12, 8, 12));

        // ---- Statistics table (2 columns: metric | value) ---------------
        GridPane statsGrid = new GridPane();
        statsGrid.setHgap(14);
        statsGrid.setVgap(6);
        statsGrid.setPadding(new Insets(8, 12, 12, 12));

        int sr = 0;
        // Each call fills one grid row with two metric/value pairs in columns 0-3.
        addStatRow(statsGrid, sr++, "Net profit",      netProfitLabel,     "Total trades",    totalTradesLabel);
        addStatRow(statsGrid, sr++, "Gross profit",    grossProfitLabel,   "Winning %",       winningPercentLabel);
        addStatRow(statsGrid, sr++, "Gross loss",      grossLossLabel,     "Profit factor",   profitFactorLabel);
        addStatRow(statsGrid, sr++, "Expected payoff", expectedPayoffLabel, "Max drawdown",    maxDrawdownLabel);
        addStatRow(statsGrid, sr++, "Largest win",     largestWinLabel,    "Largest loss",    largestLossLabel);
        addStatRow(statsGrid, sr++, "Final balance",   finalBalanceLabel,  "Bars tested",     barsTestedLabel);

        // ---- Date range -------------------------------------------------
        toDatePicker.setValue(LocalDate.now());
        fromDatePicker.setValue(LocalDate.now().minusMonths(3));
        // The pickers stay disabled until the date range box is ticked.
        fromDatePicker.setDisable(true);
        toDatePicker.setDisable(true);
        // Wide enough for the full date text.
        fromDatePicker.setPrefWidth(140);
        toDatePicker.setPrefWidth(140);
        // Toggles the pickers with the checkbox; setRunning also keeps them disabled during a run.
        dateRangeCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            fromDatePicker.setDisable(!newV);
            toDatePicker.setDisable(!newV);
        });
        HBox dateRow = new HBox(8, dateRangeCheck,
                new Label("From:"), fromDatePicker, new Label("To:"), toDatePicker);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        dateRow.setPadding(new Insets(0, 12, 8, 12));

        // The ENTIRE left column is one scrollable region, so shrinking the
        // window can never hide a control.
        VBox leftColumn = new VBox(0,
                inputGrid,
                dateRow,
                new javafx.scene.control.Separator(),
                buttonRow,
                progressBox,
                new javafx.scene.control.Separator(),
                statsGrid);
        // The column's minimum width plus the scroll pane's own minimum keep the input grid from
        // being squeezed narrower than its fields.
        leftColumn.setMinWidth(430);
        leftColumn.setPrefWidth(440);

        // Fit-to-width leaves only vertical scrolling for the left column.
        ScrollPane leftScroll = new ScrollPane(leftColumn);
        leftScroll.setFitToWidth(true);
        leftScroll.setStyle("-fx-background:#FFFFFF; -fx-background-color:#FFFFFF;");
        leftScroll.setMinWidth(450);
        leftScroll.setPrefWidth(450);

        // ---- Right: the candle replay and the account graph.
        Label equityTitle = new Label("Equity / Balance");
        equityTitle.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:11px; -fx-font-weight:bold;");
        equityTitle.setPadding(new Insets(10, 12, 4, 12));

        Pane equityPane = new Pane(equityCanvas);
        equityPane.setStyle("-fx-background-color:#FFFFFF;");
        // The canvas is bound to its PANE, so it always fills whatever space the
        // pane gets.
        equityCanvas.widthProperty().bind(equityPane.widthProperty());
        equityCanvas.heightProperty().bind(equityPane.heightProperty());
        // After a finished run a resize redraws the final curves. Before that it draws the
        // placeholder, which stays until the next live repaint during a run.
        InvalidationListener redrawEquity = o -> {
            if (lastResult != null) drawEquityCurve(lastResult); else drawEquityPlaceholder();
        };
        equityCanvas.widthProperty().addListener(redrawEquity);
        equityCanvas.heightProperty().addListener(redrawEquity);
        // Bounded height; the replay pane takes the remaining space.
        equityPane.setPrefHeight(190);
        equityPane.setMinHeight(140);
        // Capping the graph's height lets the replay pane take every extra pixel when the window
        // grows.
        equityPane.setMaxHeight(240);
        VBox.setVgrow(equityPane, Priority.NEVER);

        Label replayTitle = new Label("Replay");
        replayTitle.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:11px; -fx-font-weight:bold;");
        replayTitle.setPadding(new Insets(10, 12, 4, 12));

        Pane replayPane = new Pane(replayCanvas);
        replayPane.setStyle("-fx-background-color:#FFFFFF;");
        replayCanvas.widthProperty().bind(replayPane.widthProperty());
        replayCanvas.heightProperty().bind(replayPane.heightProperty());
        // The replay is redrawn on every resize from the stored bars, so no run is needed for it
        // to repaint.
        InvalidationListener redrawReplay = o -> drawReplay();
        replayCanvas.widthProperty().addListener(redrawReplay);
        replayCanvas.heightProperty().addListener(redrawReplay);
        // The replay pane gets all spare vertical space in the right column.
        VBox.setVgrow(replayPane, Priority.ALWAYS);
        replayPane.setMinHeight(240);

        VBox rightColumn = new VBox(0, replayTitle, replayPane, equityTitle, equityPane);
        rightColumn.setStyle("-fx-background-color:#FFFFFF;");
        HBox.setHgrow(rightColumn, Priority.ALWAYS);

        // The vertical separator sits between the fixed-width scroll pane and the growing right
        // column.
        HBox body = new HBox(0, leftScroll, new javafx.scene.control.Separator(Orientation.VERTICAL), rightColumn);
        HBox.setHgrow(rightColumn, Priority.ALWAYS);
        VBox.setVgrow(body, Priority.ALWAYS);

        VBox root = new VBox(0, createTitleBar(), body);
        root.setStyle("-fx-background-color:#FFFFFF;");

        // The replay defaults to off, so a run only updates the numbers and the account graph
        // unless the operator ticks it.
        visualModeCheck.setSelected(false);

        // Initial scene size 1120 x 720, above the stage minimum of 900 x 520.
        setScene(new Scene(root, 1120, 720));
        // Draws only if the canvas already has a size; otherwise the size listeners draw it once
        // layout sizes the pane.
        drawEquityPlaceholder();
    }

    /** Header strip across the top of the window. */
    private Region createTitleBar() {
        // A full-width dark label used as the header strip.
        Label title = new Label("Strategy Tester");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setPadding(new Insets(8, 12, 8, 12));
        title.setStyle("-fx-background-color:#2C3E50; -fx-text-fill:white; -fx-font-size:13px; -fx-font-weight:bold;");
        return title;
    }

    // ── Robots ─────────────────────────────────────────────────────────────
    private void reloadRobots() {
        // Clearing the items before the rescan drops names of files that have since been removed.
        robotCombo.getItems().clear();
        // Reload always returns to the default folder, so a file picked with Browse is no longer
        // used to resolve combo names.
        expertsDir = new File(EXPERTS_DIR);
        browsedRobot = null;
        if (expertsDir.isDirectory()) {
            // Matches .bsl and .bse names in any letter case.
            File[] files = expertsDir.listFiles((dir, fn) -> {
                String lower = fn.toLowerCase();
                return lower.endsWith(".bsl") || lower.endsWith(".bse");
            });
            // listFiles returns null if the folder cannot be read, which leaves the combo empty
            // and shows the hint below.
            if (files != null) {
                // Sorted by path name so the combo order is stable between reloads.
                Arrays.sort(files);
                for (File f : files) robotCombo.getItems().add(f.getName());
            }
        }
        // The hint appears when the folder is missing, unreadable or holds no robot files.
        if (robotCombo.getItems().isEmpty())
            statusLabel.setText("No robots found in Experts folder. Use Browse…");
    }

    /**
     * Lets the operator pick a robot outside the default folder and makes it the current
     * selection.
     */
    private void browseRobot() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Choose BSL Robot");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("BSL Robot (*.bsl, *.bse)", "*.bsl", "*.bse"));
        if (expertsDir.isDirectory()) fc.setInitialDirectory(expertsDir);
        // Null when the operator cancels, in which case nothing changes.
        File f = fc.showOpenDialog(this);
        if (f == null) return;
        selectedRobot = f;
        // Later combo picks of this name resolve to this file through the combo action; the next
        // Browse opens in its folder.
        browsedRobot = f;
        // Only the next Browse and startTest's name lookup use this folder; the combo's action
        // handler always resolves non-browsed names against the default folder.
        expertsDir = f.getParentFile();
        // Adds the browsed name once, so repeated browsing of the same file does not duplicate it.
        if (!robotCombo.getItems().contains(f.getName()))
            robotCombo.getItems().add(f.getName());
        // If this changes the combo value, its action handler runs and, since the name matches
        // browsedRobot, keeps the browsed file selected.
        robotCombo.setValue(f.getName());
    }

    // ── Speed ──────────────────────────────────────────────────────────────
    /** Slider value (0..200, RIGHT = FASTER) -> per-bar delay in ms. */
    private static int speedToDelay(double sliderValue) {
        // Inverts the slider and clamps to 0..200; for example 0 gives 200 ms, 200 gives 0 ms and
        // 37.6 rounds to 38 and gives 162 ms.
        int delay = 200 - (int) Math.round(sliderValue);
        return Math.max(0, Math.min(200, delay));
    }

    /**
     * Describes the extremes in words and shows the exact delay for every other value.
     */
    private static String describeSpeed(int delayMs) {
        if (delayMs <= 0)   return "Max speed (no delay)";
        if (delayMs >= 200) return "200 ms per bar  (slowest)";
        return delayMs + " ms per bar";
    }

    // ── Starting a test ────────────────────────────────────────────────────
    private static String formatNumber(double value) {
        // Whole numbers print without a fraction, so 100000.0 shows "100000" while 0.5 shows
        // "0.5".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /** Default contract size guessed from the symbol name.
     *  The same lot size means very different exposure on forex vs gold. */
    private static double defaultContractSize(String symbol) {
        // A null symbol gets the forex default of 100000.
        if (symbol == null) return 100000.0;
        // Upper-cases and removes slashes and dots, so "xau/usd" and "XAUUSD." both become
        // "XAUUSD".
        String s = symbol.toUpperCase().replace("/", "").replace(".", "");
        // Rules are checked top to bottom and the first match wins, so "XAUUSD" gets 100 before
        // any later rule is reached.
        if (s.startsWith("XAU") || s.contains("GOLD"))   return 100.0;
        if (s.startsWith("XAG") || s.contains("SILVER")) return 5000.0;
        if (s.startsWith("XPT") || s.startsWith("XPD"))  return 100.0;
        // These names get a contract size of one unit per lot, for example "BTCUSD" returns 1.
        if (s.contains("BTC") || s.contains("ETH") || s.contains("LTC")
         || s.contains("XRP") || s.contains("BCH")  || s.contains("DOGE")) return 1.0;
        if (s.contains("OIL") || s.startsWith("WTI") || s.startsWith("BRENT")
         || s.startsWith("USO"))                        return 1000.0;
        // These index-like names also get 1; anything that matches no rule falls through to
        // 100000.
        if (s.contains("US30") || s.contains("U30") || s.contains("NAS")
         || s.contains("SPX") || s.contains("S&P") || s.contains("SP500")
         || s.contains("DAX") || s.contains("FTSE") || s.contains("NKD")
         || s.contains("CAC") || s.contains("RUS")  || s.contains("HK"))  return 1.0;
        return 100000.0; // forex
    }

    // ── Robot input parameters ─────────────────────────────────────────────
    /**
     * Read the robot's declared inputs out of its source with a regex.
     * Each entry is {name, type, defaultValue, description}.
     */
    private static List<String[]> parseInputs(String source) {
        // Always returns a list, empty for null or empty source, in declaration order.
        List<String[]> out = new ArrayList<String[]>();
        if (source == null || source.isEmpty()) return out;
        // Matches one declaration per line: an input/extern/sinput keyword, one of the listed
        // types, a name, an optional "= default" up to the semicolon, and an optional trailing //
        // description. For example "input int Period = 14; // MA period" gives {Period, int, 14,
        // MA period}. Declarations of other types, or ones split over lines, are not found.
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?m)^\\s*(?:input|extern|sinput)\\s+(int|double|bool|string|datetime|color|"
              + "long|ulong|float|short|uchar|char)\\s+([A-Za-z_][A-Za-z0-9_]*)"
              + "\\s*(?:=\\s*([^;]+?))?\\s*;\\s*(?://\\s*(.*))?$")
                .matcher(source);
        while (m.find()) {
            String type = m.group(1);
            String name = m.group(2);
            // Empty when there is no "= value" part, so the dialog shows an empty field.
            String def  = m.group(3) != null ? m.group(3).trim() : "";
            String desc = m.group(4) != null ? m.group(4).trim() : "";
            // Strip the quotes of a string default so the field shows the bare
            // value and it is not re-quoted on apply.
            if (def.length() > 1 && def.startsWith("\"") && def.endsWith("\"")) {
                def = def.substring(1, def.length() - 1);
            }
            out.add(new String[]{name, type, def, desc});
        }
        return out;
    }

    /** Open the input editor for the selected robot. */
    private void openInputsDialog() {
        // The dialog needs a concrete file to parse.
        if (selectedRobot == null) {
            statusLabel.setText("Pick a robot first.");
            return;
        }
        String source;
        try {
            // Re-read on every open, so edits to the robot file show up the next time the dialog
            // opens.
            source = readRobotSource(selectedRobot);
        } catch (Exception e) {
            statusLabel.setText("Could not read the robot: " + e.getMessage());
            return;
        }
        List<String[]> inputs = parseInputs(source);

        // Window-modal to the tester, so the tester is blocked while the dialog is open but the
        // rest of the application is not.
        Stage dlg = new Stage();
        dlg.initOwner(this);
        dlg.initModality(Modality.WINDOW_MODAL);
        dlg.setTitle("Robot inputs — " + selectedRobot.getName());

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        grid.setPadding(new Insets(14));

        // Per-row "(name -> field)" so Apply can read every edited value back.
        final Map<String, TextField> fields = new LinkedHashMap<String, TextField>();

        if (inputs.isEmpty()) {
            // Say so plainly rather than showing an empty table.
            grid.add(new Label("This robot declares no input parameters."), 0, 0, 3, 1);
        } else {
            Label hName = new Label("Parameter");
            Label hVal  = new Label("Value");
            Label hDesc = new Label("Description");
            hName.setStyle("-fx-font-weight:bold; -fx-text-fill:#7F8C8D; -fx-font-size:11px;");
            hVal .setStyle("-fx-font-weight:bold; -fx-text-fill:#7F8C8D; -fx-font-size:11px;");
            hDesc.setStyle("-fx-font-weight:bold; -fx-text-fill:#7F8C8D; -fx-font-size:11px;");
            grid.add(hName, 0, 0);
            grid.add(hVal,  1, 0);
            grid.add(hDesc, 2, 0);

            int er = 1;
            for (String[] in : inputs) {
                String name = in[0];
                // Pre-fill with a previous override if the operator already set one,
                // so re-opening the dialog does not throw away their work.
                Object prev = inputOverrides.get(name);
                // A saved override is shown as its typed value via String.valueOf, for example a
                // long 20 shows "20" and a Boolean shows "true".
                String shown = (prev != null) ? String.valueOf(prev) : in[2];
                TextField tf = new TextField(shown);
                tf.setPrefWidth(140);
                fields.put(name, tf);

                Label n = new Label(name);
                n.setStyle("-fx-font-size:12px;");
                // Falls back to the declared type when the source line has no trailing
                // description.
                Label d = new Label(in[3].isEmpty() ? in[1] : in[3]);
                d.setStyle("-fx-font-size:11px; -fx-text-fill:#7F8C8D;");
                grid.add(n,  0, er);
                grid.add(tf, 1, er);
                grid.add(d,  2, er);
                er++;
            }
        }

        Button apply  = new Button("Apply");
        Button reset  = new Button("Reset to file defaults");
        Button cancel = new Button("Cancel");
        apply.setOnAction(e -> {
            // Rebuilds the override map from scratch, so clearing a field or typing back the file
            // default removes that override.
            inputOverrides.clear();
            for (String[] in : inputs) {
                TextField tf = fields.get(in[0]);
                if (tf == null) continue;
                String raw = tf.getText() == null ? "" : tf.getText().trim();
                // A field compared with the file default as text: "14" matches a default of 14,
                // but "14.0" does not and becomes an override.
                if (raw.isEmpty() || raw.equals(in[2])) continue;   // unchanged -> no override
                // Stores the value converted to the declared type, which is what the engine
                // receives in its settings inputs.
                inputOverrides.put(in[0], parseInputValue(raw, in[1]));
            }
            statusLabel.setText(inputOverrides.isEmpty()
                    ? "Using the robot's own parameter values."
                    : inputOverrides.size() + " parameter(s) overridden for this test.");
            dlg.close();
        });
        // Clears the overrides at once and leaves the dialog open, so a later Cancel does not
        // restore them.
        reset.setOnAction(e -> {
            inputOverrides.clear();
            for (String[] in : inputs) {
                TextField tf = fields.get(in[0]);
                if (tf != null) tf.setText(in[2]);
            }
            statusLabel.setText("Parameters reset to the robot's own values.");
        });
        cancel.setOnAction(e -> dlg.close());

        HBox btnRow = new HBox(8, apply, reset, cancel);
        btnRow.setAlignment(Pos.CENTER_RIGHT);
        btnRow.setPadding(new Insets(10, 14, 12, 14));

        ScrollPane sp = new ScrollPane(grid);
        sp.setFitToWidth(true);
        BorderPane bp = new BorderPane();
        bp.setCenter(sp);
        bp.setBottom(btnRow);
        // Height grows 34 px per input from a 140 px base and is capped at 560, for example 3
        // inputs give 242 px and 13 or more give 560.
        dlg.setScene(new Scene(bp, 560, Math.min(560, 140 + inputs.size() * 34)));
        dlg.show();
    }

    /**
     * Convert an overridden value to the type the robot declared, so an integer
     * input comes back as an integer rather than a double.
     */
    private static Object parseInputValue(String raw, String type) {
        // Integer-like types go through parseDouble and a cast, so "12.7" becomes 12L. Floating
        // types stay double. bool is true only for "true" in any case or "1". A value that does
        // not parse is kept as its text.
        try {
            switch (type.toLowerCase()) {
                case "int":  case "long": case "ulong":
                case "short": case "uchar": case "char":
                    return (long) Double.parseDouble(raw);
                case "double": case "float":
                    return Double.parseDouble(raw);
                case "bool":
                    return raw.equalsIgnoreCase("true") || raw.equals("1");
                default:
                    return raw;   // string / datetime / color: keep as text
            }
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    private void startTest() {
        // A second Start while the engine is running is ignored.
        if (engine != null && engine.isRunning()) return;
        // Whatever the combo says, or the Browse button last picked -- both have
        // to resolve to a real file.
        if (selectedRobot == null && robotCombo.getValue() != null)
            selectedRobot = new File(expertsDir, robotCombo.getValue());
        // A name typed into or left in the combo that no longer exists on disk is rejected here.
        if (selectedRobot == null || !selectedRobot.isFile()) {
            statusLabel.setText("Select a robot first.");
            return;
        }
        // Whitespace is trimmed, so a symbol of only spaces is refused.
        final String symbol = symbolCombo.getValue() != null ? symbolCombo.getValue().trim() : "";
        if (symbol.isEmpty()) { statusLabel.setText("Enter a symbol."); return; }
        if (barLoader == null) { statusLabel.setText("No data source available."); return; }

        // Drops a trailing .bsl or .bse in any case, for example "Trend.BSL" becomes "Trend".
        final String robotName = selectedRobot.getName().replaceFirst("(?i)\\.(bsl|bse)$", "");
        // Read the source now, on the FX thread, before handing off to the worker.
        final String robotSource;
        try {
            // Read before the worker starts, so a read failure is reported without touching the
            // run state.
            robotSource = readRobotSource(selectedRobot);
        } catch (Exception e) {
            statusLabel.setText("Failed to read robot: " + e.getMessage());
            return;
        }
        // Unparsable fields fall back to defaults, for example a blank deposit runs with 10000 and
        // leverage "50.9" runs with 50.
        final double initialDeposit = parseDoubleOr(depositField.getText(), 10000.0);
        final double spreadPoints   = parseDoubleOr(spreadField.getText(), 0.0);
        final int    leverage       = (int) parseDoubleOr(leverageField.getText(), 100.0);
        final double contractSize   = parseDoubleOr(contractField.getText(), 100000.0);
        final int    delayMs        = speedToDelay(speedSlider.getValue());
        // The range covers whole days: from midnight of the start date to 23:59:59 of the end
        // date; unticked gives null for both.
        final LocalDateTime from = (dateRangeCheck.isSelected() && fromDatePicker.getValue() != null)
                ? fromDatePicker.getValue().atStartOfDay() : null;
        final LocalDateTime to = (dateRangeCheck.isSelected() && toDatePicker.getValue() != null)
                ? toDatePicker.getValue().atTime(23, 59, 59) : null;

        // Locks the inputs before the thread starts, so a second Start cannot race the first while
        // bars load.
        setRunning(true);
        statusLabel.setText("Loading " + symbol + " " + timeframe + " …");
        progressBar.setProgress(-1);

        // Loading, engine setup and the run itself happen on this thread; every UI touch inside it
        // goes through Platform.runLater.
        Thread task = new Thread(() -> {
            // ---- Off the FX thread: load the bars and build the engine ----
            java.util.List<OhlcData> loaded;
            // Any exception from the loader ends the thread after the UI is reset.
            try { loaded = barLoader.load(symbol, timeframe, from, to); }
            catch (Exception ex) {
                Platform.runLater(() -> {
                    statusLabel.setText("Data load failed: " + ex.getMessage());
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }
            // At least two bars are needed; fewer ends the run with a message and re-enables the
            // controls.
            if (loaded == null || loaded.size() < 2) {
                Platform.runLater(() -> {
                    statusLabel.setText("No history for " + symbol + " " + timeframe + ".");
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }
            final java.util.List<OhlcData> ohlc = loaded;

            // Decimals come from recent closes, and the point is one unit of the last decimal, for
            // example 5 decimals give a point of 0.00001.
            int decimals    = countDecimals(ohlc);
            double pointSize = Math.pow(10.0, -decimals);
            int tfMinutes   = timeframeMinutes(timeframe);

            BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
            // Enabled because trades in this run go to the backtest bridge.
            settings.allowLiveTrading = true;
            // Inject this test's parameter overrides.
            if (!inputOverrides.isEmpty()) {
                // Overrides are copied into the settings' inputs map and win over any defaults
                // already there.
                settings.inputs.putAll(inputOverrides);
                System.out.println("📌 Test overrides: " + inputOverrides);
            }

            // One engine per run, built from the loaded bars and the robot source, with the
            // account currency fixed to USD.
            engine = new StrategyTesterEngine(
                    ohlc, robotSource, robotName, symbol, timeframe,
                    tfMinutes, decimals, pointSize, contractSize, "USD",
                    leverage, initialDeposit, spreadPoints, settings);
            engine.setSpeedDelayMs(delayMs);
            engine.setVisualMode(visualModeCheck.isSelected());
            // Cleared so the first tick fetches this run's bridge instead of the previous run's.
            tradingBridge = null;
            // The previous run's result goes, so drawLiveEquity draws this run's graph.
            lastResult = null;
            bars.clear();
            openOrders = new ArrayList<>();
            // Series, markers and the sample counter are reset together under the lock the drawing
            // code uses.
            synchronized (equityPoints) {
                equityPoints.clear(); balancePoints.clear();
                barIndexByTime.clear(); entryMarkers.clear(); exitMarkers.clear();
                sampleIndex = 0;
            }
            synchronized (this.bars) { chartObjects = new ArrayList<>(); }
            // The drawdown peak starts at the deposit field value, or 0 if it does not parse.
            peakBalance = parseDoubleOr(depositField.getText(), 0);
            maxDrawdown = 0;
            maxDrawdownPercent = 0;
            // Wipes the previous run's replay and graph before the first bar arrives.
            Platform.runLater(() -> { drawReplay(); drawLiveEquity(); });

            // ---- Listener: every callback arrives on the engine's worker
            //      thread, so UI work is marshalled to the FX thread.
            engine.setListener(new StrategyTesterEngine.Listener() {
                @Override
                public void onProgress(int cur, int total) {
                    Platform.runLater(() -> {
                        // For example bar 250 of 1000 shows a quarter-full bar and "Bar 250 /
                        // 1000".
                        progressBar.setProgress((double) cur / total);
                        statusLabel.setText("Bar " + cur + " / " + total);
                    });
                }

                @Override
                public void onFinished(StrategyTesterResult result) {
                    Platform.runLater(() -> {
                        // Storing the result first makes the resize listener and drawLiveEquity
                        // switch to the final curves.
                        lastResult = result;
                        showResult(result);
                        drawEquityCurve(result);
                        statusLabel.setText(result.stopOutHit
                                ? "Finished - STOP OUT" : "Finished");
                        progressBar.setProgress(1.0);
                        setRunning(false);
                    });
                }

                @Override
                public void onCancelled() {
                    Platform.runLater(() -> {
                        // A cancelled run still shows whatever statistics the engine has computed
                        // so far.
                        if (engine != null && engine.getResult() != null)
                            showResult(engine.getResult());
                        statusLabel.setText("Cancelled");
                        progressBar.setProgress(0);
                        setRunning(false);
                    });
                }

                @Override
                public void onError(Exception e) {
                    // Engine errors re-enable the controls and show the message; the last drawn
                    // graph and readouts stay.
                    Platform.runLater(() -> {
                        statusLabel.setText("Error: " + e.getMessage());
                        progressBar.setProgress(0);
                        setRunning(false);
                    });
                }

                @Override
                public void onTick(int barIndex, double balance, double equity) {
                    // The run's bridge is taken from the engine once it exists; the readouts it
                    // feeds are updated on the FX thread.
                    if (tradingBridge == null) tradingBridge = engine.getActiveBridge();
                    Platform.runLater(() -> StrategyTesterWindow.this.onTick(barIndex, balance, equity));
                }

                @Override
                public void onEquity(double equity, double balance) {
                    // Runs on the engine thread without runLater, so both the values and the
                    // series are updated under their locks.
                    synchronized (bars) {
                        StrategyTesterWindow.this.equity = equity;
                        StrategyTesterWindow.this.balance = balance;
                    }
                    synchronized (equityPoints) {
                        // The x value is the current series length, so samples are numbered 0, 1,
                        // 2 and so on.
                        equityPoints.add(new double[]{ equityPoints.size(), equity });
                        balancePoints.add(new double[]{ balancePoints.size(), balance });
                    }
                }

                // Tickets open on the previous bar, to find the ones closed on this bar.
                private java.util.Set<Long> openTickets = new java.util.HashSet<>();

                @Override
                public void onBar(int index, OhlcData bar, List<BacktestTradingBridge.BTOrder> orders) {
                    Platform.runLater(() -> {
                        synchronized (StrategyTesterWindow.this.bars) {
                            // The bar, the order snapshot and the markers are stored on every
                            // callback, even when the repaint below is skipped. A skipped repaint
                            // therefore loses nothing; it is only drawn later.
                            StrategyTesterWindow.this.bars.add(bar);
                            openOrders.clear();
                            if (orders != null) openOrders.addAll(orders);
                        }
                        synchronized (equityPoints) {
                            // A ticket gets one entry marker, on the bar where it first appears, at
                            // its fill price.
                            java.util.Set<Long> stillOpen = new java.util.HashSet<>();
                            if (orders != null) for (BacktestTradingBridge.BTOrder o : orders) {
                                // Pending and closed orders neither get entry markers nor count as
                                // open, so a position that closes between bars drops out of
                                // stillOpen.
                                if (o == null || o.pending || o.closed) continue;
                                stillOpen.add(o.ticket);
                                // For example, ticket 7 first seen on bar 42 at 1.1050 records
                                // {42, 1.1050, type} once; later bars with ticket 7 add nothing.
                                if (!openTickets.contains(o.ticket)) entryMarkers.add(new double[]{ index, o.openPrice, o.type });
                            }
                            // Positions open on the previous bar and absent now get an exit marker at
                            // the bar's close.
                            for (Long t : openTickets) {
                                // The exit is marked at the bar's close, not at the order's actual
                                // close price.
                                if (!stillOpen.contains(t)) exitMarkers.add(new double[]{ index, bar.getClose() });
                            }
                            // The set of open tickets from this bar becomes the previous set for
                            // the next bar.
                            openTickets = stillOpen;
                        }
                        // Repaint at most once per 50 ms.
                        long now = System.currentTimeMillis();
                        // Bars arriving within 50 ms of the last repaint only store their data;
                        // the next repaint after the gap draws them all.
                        if (now - lastUpdateMillis < 50) return;
                        lastUpdateMillis = now;
                        drawReplay();
                        drawLiveEquity();
                    });
                }
            });

            // Shows the bar count before the engine starts producing progress.
            Platform.runLater(() -> statusLabel.setText(
                    "Running… (" + ohlc.size() + " bars)"));
            engine.start();
        }, "TesterDataLoad-" + symbol);
        // The thread is named after the symbol, for example "TesterDataLoad-EURUSD".
        task.start();
    }

    private void togglePause() {
        if (engine == null) return;
        // Resume and pause share one button whose text shows the next action.
        if (engine.isPaused()) {
            engine.resume();
            pauseButton.setText("Pause");
            statusLabel.setText("Running…");
        } else {
            engine.pause();
            pauseButton.setText("Resume");
            statusLabel.setText("Paused.");
        }
    }

    private void stopTest() {
        // Only asks the engine to stop; the controls are reset when the engine reports
        // onCancelled.
        if (engine != null) engine.cancel();
    }

    // ── UI state ───────────────────────────────────────────────────────────
    final void setRunning(boolean running) {
        // Start and the inputs that define the run are locked while it runs; Pause and Stop are
        // enabled only then.
        startButton.setDisable(running);
        pauseButton.setDisable(!running);
        stopButton.setDisable(!running);
        robotCombo.setDisable(running);
        symbolCombo.setDisable(running);
        dateRangeCheck.setDisable(running);
        // The pickers stay disabled after a run if the date range box is unticked.
        fromDatePicker.setDisable(running || !dateRangeCheck.isSelected());
        toDatePicker.setDisable(running || !dateRangeCheck.isSelected());
        // Resets the label so a run stopped while paused does not leave "Resume" on the button.
        if (!running) pauseButton.setText("Pause");
    }

    /**
     * Fills the readouts from the engine's final result, overwriting the live values onTick wrote.
     */
    final void showResult(StrategyTesterResult r) {
        netProfitLabel.setText(MONEY_FORMAT.format(r.netProfit));
        netProfitLabel.setStyle(profitStyle(r.netProfit >= 0));
        grossProfitLabel.setText(MONEY_FORMAT.format(r.grossProfit));
        grossLossLabel.setText(MONEY_FORMAT.format(r.grossLoss));
        totalTradesLabel.setText(String.valueOf(r.totalTrades));
        // Shows the win rate with wins and losses, for example "55.0 %  (11/9)".
        winningPercentLabel.setText(formatOneDecimal(r.winRatePercent) + " %  ("
                + r.winningTrades + "/" + r.losingTrades + ")");
        // A profit factor of zero or less is shown as a dash.
        profitFactorLabel.setText(r.profitFactor > 0 ? formatTwoDecimals(r.profitFactor) : "—");
        expectedPayoffLabel.setText(MONEY_FORMAT.format(r.expectedPayoff));
        maxDrawdownLabel.setText(MONEY_FORMAT.format(r.maxDrawdown) + "  ("
                + formatOneDecimal(r.maxDrawdownPercent) + " %)");
        largestWinLabel.setText(MONEY_FORMAT.format(r.largestWin));
        largestLossLabel.setText(MONEY_FORMAT.format(r.largestLoss));
        finalBalanceLabel.setText(MONEY_FORMAT.format(r.finalBalance));
        barsTestedLabel.setText(String.valueOf(r.totalBars));
    }

    // ── Equity canvas drawing ──────────────────────────────────────────────
    private void drawEquityCurve(StrategyTesterResult r) {
        // Draws the final run on the equity canvas, with the deposit line, balance curve, equity
        // curve, range labels, legend and any stop-out count.
        GraphicsContext gc = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth();
        double h = equityCanvas.getHeight();
        // Nothing is drawn before layout gives the canvas a size.
        if (w <= 0 || h <= 0) return;
        gc.clearRect(0, 0, w, h);
        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, w, h);

        // Without an equity curve the placeholder is drawn instead.
        java.util.List<double[]> points = r != null ? r.equityCurve : null;
        if (points == null || points.isEmpty()) {
            drawEquityPlaceholder();
            return;
        }

        // Scale by the full account range -- the deposit line, the balance
        // curve and the equity curve -- not by the equity curve alone.
        double min = points.get(0)[1];
        double max = points.get(0)[1];
        for (double[] p : points) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        min = Math.min(min, r.initialDeposit);
        max = Math.max(max, r.initialDeposit);
        // A flat range is widened to one unit so the divisions below never divide by zero.
        if (max - min < 1e-9) max = min + 1.0;

        // Initial deposit line -- the eye's reference for "am I up or down".
        double baseY = h - ((r.initialDeposit - min) / (max - min) * h);
        gc.setStroke(Color.web("#BDC3C7"));
        gc.setLineWidth(1);
        gc.strokeLine(0, baseY, w, baseY);

        // Balance (realised cash) and equity (cash + floating P/L).
        java.util.List<double[]> bal = r.balanceCurve;
        if (bal != null && !bal.isEmpty()) {
            for (double[] p : bal) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
            if (max - min < 1e-9) max = min + 1.0;
            gc.setStroke(Color.web("#2980B9"));
            gc.setLineWidth(1.2);
            int bm = bal.size();
            double bpx = 0, bpy = 0;
            for (int i = 0; i < bm; i++) {
                // Spreads the points evenly across the width, for example 5 points on w = 401 land
                // at x = 0, 100, 200, 300 and 400; a single point sits at x = 0.
                double x = (bm == 1) ? 0 : (i * (w - 1)) / (bm - 1);
                double by = h - ((bal.get(i)[1] - min) / (max - min) * h);
                if (i > 0) gc.strokeLine(bpx, bpy, x, by);
                bpx = x; bpy = by;
            }
        }

        // The equity curve is green when the run ended in profit and red when it ended in loss.
        gc.setStroke(r.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        gc.setLineWidth(1.5);
        int n = points.size();
        double prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            double x = (n == 1) ? 0 : (i * (w - 1)) / (n - 1);
            double y = h - ((points.get(i)[1] - min) / (max - min) * h);
            if (i > 0) gc.strokeLine(prevX, prevY, x, y);
            prevX = x; prevY = y;
        }
        gc.setFill(Color.web("#7F8C8D"));
        // The top and bottom labels show the range used for the curves.
        gc.fillText(MONEY_FORMAT.format(max), 4, 12);
        gc.fillText(MONEY_FORMAT.format(min), 4, h - 4);

        // Legend.
        gc.setFill(Color.web("#2980B9"));
        // The legend sits in the top-right corner, 150 px from the edge.
        gc.fillRect(w - 150, 8, 10, 3);
        gc.fillText("Balance", w - 134, 12);
        gc.setFill(r.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        gc.fillRect(w - 74, 8, 10, 3);
        gc.fillText("Equity", w - 58, 12);
        // Shown only when the result records a stop out, with the number of stop outs.
        if (r.stopOutHit) {
            gc.setFill(Color.web("#C0392B"));
            gc.fillText("STOP OUT x" + r.stopOutCount, 4, 26);
        }
    }

    /** Live equity/balance graph during the run, scaled to the curves it
     *  draws.  The balance is drawn first and the equity on top. */
    final void drawLiveEquity() {
        // After a finished run the final curves are drawn by drawEquityCurve.
        if (lastResult != null) return;
        // Draws the equity and balance samples collected so far, scaled to their combined range.
        java.util.List<double[]> eq, bal;
        // Copies under the lock so the engine thread can keep appending while drawing runs
        // unlocked.
        synchronized (equityPoints) {
            if (equityPoints.isEmpty()) return;
            eq = new ArrayList<double[]>(equityPoints);
            bal = new ArrayList<double[]>(balancePoints);
        }
        GraphicsContext gc = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth();
        double h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;

        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, w, h);

        // The range covers both series, so neither curve leaves the canvas.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] p : eq)  { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        for (double[] p : bal) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        if (max - min < 1e-9) max = min + 1.0;

        // Balance first, then equity LAST so the live account state is on top.
        drawSeries(gc, bal, min, max, w, h, Color.web("#2980B9"), 1.2);
        // Equity is drawn after balance so it stays visible where the two overlap.
        drawSeries(gc, eq,  min, max, w, h, Color.web("#C0392B"), 1.5);
        // The top and bottom labels show the live range.
        gc.setFill(Color.web("#7F8C8D"));
        gc.fillText(MONEY_FORMAT.format(max), 4, 12);
        gc.fillText(MONEY_FORMAT.format(min), 4, h - 4);
    }

    /** Per-tick update of the drawdown and the statistics readouts. */
    final void onTick(int barIndex, double balance, double equity) {
        // Max drawdown is tracked on every tick, not only when a trade closes.
        if (balance > peakBalance) peakBalance = balance;
        // For example, a peak of 10500 and a balance of 9975 give a drawdown of 525, which is 5.0
        // % of the peak.
        double dd = peakBalance - balance;
        // Only a new record replaces the stored drawdown and its percent; a zero peak records 0 %.
        if (dd > maxDrawdown) { maxDrawdown = dd; maxDrawdownPercent = peakBalance > 0 ? (dd / peakBalance) * 100.0 : 0; }

        // The volatile field is read once into a local, so the whole update uses one bridge.
        BacktestTradingBridge b = tradingBridge;
        // Before the bridge is known only the drawdown is tracked; the readouts keep their
        // previous values.
        if (b == null) return;
        try {
            // Statistics are recomputed from all closed orders on every tick instead of being
            // accumulated.
            java.util.List<BacktestTradingBridge.BTOrder> closedSnap = b.getClosedOrders();
            double lProfitGross = 0, lLossGross = 0, lLargestWin = 0, lLargestLoss = 0;
            int wins = 0;
            for (BacktestTradingBridge.BTOrder o : closedSnap) {
                double p = o.realizedProfit;
                // A trade with zero profit counts as a win.
                if (p >= 0) { lProfitGross += p; wins++; if (p > lLargestWin) lLargestWin = p; }
                else        { lLossGross += p;          if (p < lLargestLoss) lLargestLoss = p; }
            }
            int closedCount = closedSnap.size();
            // Net profit is floating equity minus the deposit field, so open positions count
            // toward it.
            double lNet = equity - parseDoubleOr(depositField.getText(), 0);

            netProfitLabel.setText(MONEY_FORMAT.format(lNet));
            netProfitLabel.setStyle(lNet >= 0 ? "-fx-text-fill:#1E8449;" : "-fx-text-fill:#C0392B;");
            grossProfitLabel.setText(MONEY_FORMAT.format(lProfitGross));
            grossLossLabel.setText(MONEY_FORMAT.format(lLossGross));
            totalTradesLabel.setText(String.valueOf(closedCount));
            // Shows wins out of closed trades, for example 3 of 4 gives "75.0 %  (3/4)"; with no
            // closed trades it shows "--".
            winningPercentLabel.setText(closedCount > 0
                    ? String.format("%.1f %%  (%d/%d)", (wins * 100.0) / closedCount, wins, closedCount)
                    : "--");
            // Gross profit over the absolute gross loss, for example 300 and -150 give "2.00";
            // with no losing trade it shows "--".
            profitFactorLabel.setText(lLossGross != 0
                    ? String.format("%.2f", lProfitGross / Math.abs(lLossGross)) : "--");
            // Uses the equity-based net, so floating profit is spread over the closed trades.
            expectedPayoffLabel.setText(closedCount > 0
                    ? MONEY_FORMAT.format(lNet / closedCount) : "--");
            largestWinLabel.setText(MONEY_FORMAT.format(lLargestWin));
            largestLossLabel.setText(MONEY_FORMAT.format(lLargestLoss));
            // The final balance readout shows the current equity while the run is live.
            finalBalanceLabel.setText(MONEY_FORMAT.format(equity));
            // The index is zero-based, so bar index 0 shows one bar tested.
            barsTestedLabel.setText(String.valueOf(barIndex + 1));
            // The drawdown shows money and percent, or "--" until there is one.
            maxDrawdownLabel.setText(maxDrawdown > 0
                    ? MONEY_FORMAT.format(maxDrawdown)
                      + String.format("  (%.1f %%)", maxDrawdownPercent)
                    : "--");
        } catch (Exception ignored) { /* a torn read simply waits for the next tick */ }
    }

    /**
     * Plots one series as a polyline with the same x spread and y scale as drawEquityCurve.
     */
    private void drawSeries(GraphicsContext gc, java.util.List<double[]> pts,
                            double min, double max, double w, double h,
                            Color color, double lineWidth) {
        // An empty series draws nothing and leaves the stroke settings untouched.
        if (pts == null || pts.isEmpty()) return;
        gc.setStroke(color);
        gc.setLineWidth(lineWidth);
        int n = pts.size();
        double prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            double x = (n == 1) ? 0 : (i * (w - 1)) / (n - 1);
            double y = h - ((pts.get(i)[1] - min) / (max - min) * h);
            if (i > 0) gc.strokeLine(prevX, prevY, x, y);
            prevX = x; prevY = y;
        }
    }

    /**
     * Draw the visual replay: the most recent candles with a price axis and a
     * time axis, the robot's chart objects, open-order lines and the
     * entry/exit markers.  Works on copies taken under the locks.
     */
    final void drawReplay() {
        // Replay layout: candles fill the left part and a 62 px price axis sits on the right, with
        // a 20 px time axis at the bottom and an 18 px status band on top.
        GraphicsContext gc = replayCanvas.getGraphicsContext2D();
        double w = replayCanvas.getWidth();
        double h = replayCanvas.getHeight();
        // Nothing is drawn before layout gives the canvas a size.
        if (w <= 0 || h <= 0) return;

        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, w, h);

        final java.util.List<OhlcData> shown;
        final java.util.List<BacktestTradingBridge.BTOrder> orders;
        final java.util.List<BSLEngine.BSLChartObject> objects;
        final double eq, bal;
        // Copies under the lock so the engine and FX callbacks can keep changing the lists while
        // drawing runs on the copies.
        synchronized (bars) {
            // Keeps the last VISIBLE_BARS bars, for example 500 stored bars show indexes 340 to
            // 499.
            int start = Math.max(0, bars.size() - VISIBLE_BARS);
            shown = new java.util.ArrayList<OhlcData>(bars.subList(start, bars.size()));
            orders = new java.util.ArrayList<BacktestTradingBridge.BTOrder>(openOrders);
            objects = new java.util.ArrayList<BSLEngine.BSLChartObject>(chartObjects);
            eq = equity; bal = balance;
        }
        // With no bars yet, only a hint and a frame are drawn.
        if (shown.isEmpty()) {
            gc.setStroke(Color.web("#ECF0F1"));
            gc.strokeRect(0.5, 0.5, w - 1, h - 1);
            gc.setFill(Color.web("#BDC3C7"));
            gc.fillText("Tick \"Visual mode\" before running to watch the candles here.  "
                    + "The account graph below works either way.", 14, h / 2);
            return;
        }

        // Range of what is on screen, with a little air above and below.
        double max = Double.MIN_VALUE, min = Double.MAX_VALUE;
        // The range starts from the highs and lows of the visible candles.
        for (OhlcData c : shown) { max = Math.max(max, c.getHigh()); min = Math.min(min, c.getLow()); }
        // An open lot that has run away from the candles must still be on the chart.
        for (BacktestTradingBridge.BTOrder o : orders) {
            // Open and pending orders widen the range with their price and any nonzero SL and TP,
            // so their lines stay on the chart.
            if (o == null || o.closed) continue;
            max = Math.max(max, o.openPrice); min = Math.min(min, o.openPrice);
            if (o.sl > 0) { max = Math.max(max, o.sl); min = Math.min(min, o.sl); }
            if (o.tp > 0) { max = Math.max(max, o.tp); min = Math.min(min, o.tp); }
        }
        // Markers inside the visible window widen the range too.
        int winStart = Math.max(0, bars.size() - VISIBLE_BARS);
        // Markers are stored with absolute bar indexes; only those at or after the window's first
        // bar count.
        synchronized (equityPoints) {
            for (double[] m : entryMarkers) { if (m[0] >= winStart) { max = Math.max(max, m[1]); min = Math.min(min, m[1]); } }
            for (double[] m : exitMarkers)  { if (m[0] >= winStart) { max = Math.max(max, m[1]); min = Math.min(min, m[1]); } }
        }
        // The robot's horizontal lines and trendlines widen the range as well.
        for (BSLEngine.BSLChartObject o : objects) {
            // Only main-window objects of types 1 and 2 affect the range, and only with prices
            // above zero.
            if (o == null || o.subwindow != 0) continue;
            if (o.type != 1 && o.type != 2) continue;   // horizontal / trendline only
            if (o.price1 > 0) { max = Math.max(max, o.price1); min = Math.min(min, o.price1); }
            if (o.type == 2 && o.price2 > 0) { max = Math.max(max, o.price2); min = Math.min(min, o.price2); }
        }
        // A flat range is widened to one unit so the divisions below never divide by zero.
        if (max - min < 1e-9) { max = min + 1.0; }
        // Adds 4 % of the range at each end, for example 1.1000 to 1.1100 becomes 1.0996 to
        // 1.1104.
        double pad = (max - min) * 0.04;
        max += pad; min -= pad;

        final double leftPad = 62, bottomPad = 20, topPad = 18;
        // The minimums of 20 and 10 px keep the plot area positive on a very small canvas.
        double chartW = Math.max(20, w - leftPad);
        double chartH = Math.max(10, h - topPad - bottomPad);
        int n = shown.size();
        // Each bar gets an equal slot, for example 600 px and 160 bars give 3.75 px per bar and a
        // 2.25 px body; the body never drops below 1 px.
        double stepW = chartW / n;
        double bodyW = Math.max(1, stepW * 0.6);

        // Horizontal grid + price axis.
        gc.setStroke(Color.web("#ECF0F1"));
        gc.setLineWidth(1);
        // Five bands give six grid lines, which the price labels on the axis later line up with.
        int rows = 5;
        for (int r = 0; r <= rows; r++) {
            double y = topPad + chartH * r / rows;
            gc.strokeLine(0, y, chartW, y);
        }
        gc.setStroke(Color.web("#D5DBDB"));
        // Lines separating the plot from the price axis and from the time axis.
        gc.strokeLine(chartW, 0, chartW, h - bottomPad);
        gc.strokeLine(0, h - bottomPad, w, h - bottomPad);

        for (int i = 0; i < n; i++) {
            OhlcData c = shown.get(i);
            // Each candle is centred in its slot.
            double cx = i * stepW + stepW / 2;
            // Prices map to y with higher prices nearer the top, inside the band between topPad
            // and topPad + chartH.
            double yH = topPad + (max - c.getHigh())  / (max - min) * chartH;
            double yL = topPad + (max - c.getLow())   / (max - min) * chartH;
            double yO = topPad + (max - c.getOpen())  / (max - min) * chartH;
            double yC = topPad + (max - c.getClose()) / (max - min) * chartH;
            // A candle whose close equals its open is drawn as rising.
            boolean up = c.getClose() >= c.getOpen();
            Color col = up ? Color.web("#2E86C1") : Color.web("#C0392B");
            gc.setStroke(col);
            gc.setFill(col);
            gc.setLineWidth(1);
            gc.strokeLine(cx, yH, cx, yL);
            // The body is at least 1 px tall, so a flat candle is still visible.
            gc.fillRect(cx - bodyW / 2, Math.min(yO, yC), bodyW, Math.max(1, Math.abs(yC - yO)));
        }

        // Robot chart objects -- dashed so they are never mistaken for an
        // open order.
        for (BSLEngine.BSLChartObject o : objects) {
            // Only main-window objects are drawn; each one is drawn dashed.
            if (o == null || o.subwindow != 0) continue;
            gc.setStroke(Color.web("#8E44AD"));
            gc.setLineWidth(1);
            gc.setLineDashes(2, 3);
            if (o.type == 1 && o.price1 > 0) {
                double y = topPad + (max - o.price1) / (max - min) * chartH;
                // A horizontal line outside the plot band is skipped, together with its label.
                if (y >= topPad && y <= topPad + chartH) {
                    gc.strokeLine(0, y, chartW, y);
                    if (o.name != null && !o.name.isEmpty()) {
                        gc.setFill(Color.web("#8E44AD"));
                        // The label sits just above the line but never above the top of the plot
                        // band.
                        gc.fillText(o.name, 4, Math.max(topPad + 9, y - 3));
                    }
                }
            } else if (o.type == 2 && o.price1 > 0 && o.price2 > 0) {
                // A trendline runs across the full plot width from price1 at the left edge to
                // price2 at the right edge; its times are not used.
                double y1 = topPad + (max - o.price1) / (max - min) * chartH;
                double y2 = topPad + (max - o.price2) / (max - min) * chartH;
                gc.strokeLine(0, y1, chartW, y2);
            } else if (o.type == 0) {
                // Vertical line: mark the candle it was drawn ON (within a minute).
                for (int i = 0; i < n; i++) {
                    // A vertical line is drawn on the first visible candle whose time, as UTC
                    // epoch seconds, is within 60 s of the object's time1.
                    OhlcData c = shown.get(i);
                    if (c.getTime() == null) continue;
                    if (Math.abs(c.getTime().toEpochSecond(java.time.ZoneOffset.UTC) - o.time1) < 60) {
                        double cx = i * stepW + stepW / 2;
                        gc.strokeLine(cx, topPad, cx, topPad + chartH);
                        break;
                    }
                }
            }
            // Dashes are cleared after each object so the candles and order lines that follow are
            // drawn solid.
            gc.setLineDashes(null);
        }

        // Open-order price + SL/TP lines across the plot.
        for (BacktestTradingBridge.BTOrder o : orders) {
            // Pending orders get no lines, only filled positions.
            if (o == null || o.closed || o.pending) continue;
            double y = topPad + (max - o.openPrice) / (max - min) * chartH;
            // Order type 0 gets a green entry line; every other type gets a dark red one.
            gc.setStroke(o.type == 0 ? Color.web("#1E8449") : Color.web("#922B21"));
            gc.setLineWidth(1);
            gc.strokeLine(0, y, chartW, y);
            // SL and TP are dashed; the entry line above was drawn solid.
            gc.setLineDashes(4, 4);
            if (o.sl > 0) {
                double ys = topPad + (max - o.sl) / (max - min) * chartH;
                gc.setStroke(Color.web("#C0392B"));
                gc.strokeLine(0, ys, chartW, ys);
            }
            if (o.tp > 0) {
                double yt = topPad + (max - o.tp) / (max - min) * chartH;
                gc.setStroke(Color.web("#229954"));
                gc.strokeLine(0, yt, chartW, yt);
            }
            gc.setLineDashes(null);
        }

        // Entries (triangles) and exits (crosses) inside the visible window.
        int startIdx = Math.max(0, bars.size() - VISIBLE_BARS);
        java.util.List<double[]> entries, exits;
        synchronized (equityPoints) {
            entries = new ArrayList<double[]>(entryMarkers);
            exits   = new ArrayList<double[]>(exitMarkers);
        }
        for (double[] m : entries) {
            // For example, with 500 bars the window starts at 340, so a marker on bar 350 lands in
            // slot 10; markers outside the window are skipped.
            int i = (int) m[0] - startIdx;
            if (i < 0 || i >= n) continue;
            double cx = i * stepW + stepW / 2;
            double y = topPad + (max - m[1]) / (max - min) * chartH;
            // Type 0 draws an upward triangle with its tip at the price; other types draw a
            // downward one.
            boolean buy = (int) m[2] == 0;
            gc.setFill(buy ? Color.web("#1E8449") : Color.web("#922B21"));
            // The triangle follows the slot width but stays between 4 and 8 px.
            double tri = Math.max(4, Math.min(8, stepW));
            if (buy) gc.fillPolygon(new double[]{cx - tri / 2, cx + tri / 2, cx},
                                    new double[]{y + tri, y + tri, y}, 3);
            else     gc.fillPolygon(new double[]{cx - tri / 2, cx + tri / 2, cx},
                                    new double[]{y - tri, y - tri, y}, 3);
        }
        for (double[] m : exits) {
            int i = (int) m[0] - startIdx;
            if (i < 0 || i >= n) continue;
            double cx = i * stepW + stepW / 2;
            double y = topPad + (max - m[1]) / (max - min) * chartH;
            gc.setStroke(Color.web("#5D6D7E"));
            gc.setLineWidth(1.4);
            // Exits are drawn as a fixed 7 px grey cross.
            double s = 3.5;
            gc.strokeLine(cx - s, y - s, cx + s, y + s);
            gc.strokeLine(cx - s, y + s, cx + s, y - s);
        }

        // ── Axes, drawn LAST so the price boxes sit over the lines that cross them ──
        // Right price axis with several real labels.
        gc.setFill(Color.web("#F8F9F9"));
        // The axis background is filled after everything else, so lines that reach into the axis
        // strip are covered.
        gc.fillRect(chartW + 1, 0, w - chartW, h - bottomPad);
        gc.setFill(Color.web("#566573"));
        // Axis decimals depend on the top price, for example 2050 gives 2 decimals and 1.10 gives
        // 5.
        int dec = priceDigits(max);
        for (int r = 0; r <= rows; r++) {
            // Labels step down from max to min in five equal steps, on the grid lines.
            double price = max - (max - min) * r / rows;
            gc.fillText(formatPrice(price, dec), chartW + 6, topPad + chartH * r / rows + 4);
        }

        // Last close: a box with the price on the axis.
        OhlcData last = shown.get(shown.size() - 1);
        // The last visible candle's close sets the position of the price box on the axis.
        double liveY = topPad + (max - last.getClose()) / (max - min) * chartH;

        gc.setFill(Color.web("#2C3E50"));
        // A dark 16 px box centred on the last close, with the price printed in white.
        gc.fillRect(chartW + 1, liveY - 8, w - chartW, 16);
        gc.setFill(Color.WHITE);
        gc.fillText(formatPrice(last.getClose(), dec), chartW + 6, liveY + 4);

        // Bottom time axis, a label roughly every 110 px.
        gc.setFill(Color.web("#F8F9F9"));
        gc.fillRect(0, h - bottomPad + 1, w, bottomPad);
        gc.setFill(Color.web("#566573"));
        // About one label per 110 px, with at least two intervals, for example chartW = 600 gives
        // 5 intervals and 6 labels.
        int labels = Math.max(2, (int) (chartW / 110));
        for (int l = 0; l <= labels; l++) {
            // Spreads label indexes from the first to the last visible bar, for example 160 bars
            // and 5 intervals give 0, 32, 64, 96, 128 and 159.
            int idx = (int) Math.round((double) l * (n - 1) / labels);
            if (idx < 0 || idx >= n) continue;
            OhlcData c = shown.get(idx);
            if (c.getTime() == null) continue;
            double x = idx * stepW + stepW / 2;
            gc.fillText(c.getTime().format(BAR_TIME_FORMAT),
                    Math.max(2, Math.min(x - 26, chartW - 62)), h - 6);
            gc.setStroke(Color.web("#E5E8E8"));
            gc.strokeLine(x, h - bottomPad, x, h - bottomPad + 4);
        }

        // Status line, top-left.
        gc.setFill(Color.web("#2C3E50"));
        // The bar count is the total replayed so far, not just the visible window.
        gc.fillText("Bar " + bars.size()
                + "    Equity " + MONEY_FORMAT.format(eq)
                + "    Balance " + MONEY_FORMAT.format(bal)
                + "    Open " + orders.size(), 6, 12);
    }

    /**
     * Uses fewer decimals for larger prices: 1000 and up give 2, 100 and up give 3, 10 and up give
     * 4, and smaller prices give 5.
     */
    private static int priceDigits(double price) {
        double p = Math.abs(price);
        if (p >= 1000) return 2;
        if (p >= 100)  return 3;
        if (p >= 10)   return 4;
        return 5;
    }

    /**
     * Formats with String.format, so the decimal separator follows the default locale.
     */
    private static String formatPrice(double value, int decimals) {
        return String.format("%." + decimals + "f", value);
    }

    /**
     * Shown before any run and whenever the live graph has no final result to draw.
     */
    private void drawEquityPlaceholder() {
        GraphicsContext gc = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth();
        double h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, w, h);
        gc.setStroke(Color.web("#ECF0F1"));
        gc.strokeRect(0.5, 0.5, w - 1, h - 1);
        gc.setFill(Color.web("#BDC3C7"));
        gc.fillText("Equity curve appears here after the run.", 14, h / 2);
    }

    // ── Small builders ─────────────────────────────────────────────────────
    private static Label createValueLabel() {
        // Readouts start with a dash and use a monospaced font so the digits line up.
        Label l = new Label("—");
        l.setStyle("-fx-text-fill:#2C3E50; -fx-font-size:12px; "
                 + "-fx-font-family:'Consolas','Courier New',monospace;");
        return l;
    }

    private static Label createHeaderLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill:#2C3E50; -fx-font-size:12px; -fx-font-weight:bold;");
        return l;
    }

    /**
     * A null second value leaves columns 2 and 3 of the row empty.
     */
    private void addStatRow(GridPane grid, int row,
                            String n1, Label v1, String n2, Label v2) {
        Label a = new Label(n1);
        a.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:12px;");
        grid.add(a, 0, row);
        grid.add(v1, 1, row);
        if (v2 != null) {
            Label b = new Label(n2);
            b.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:12px;");
            grid.add(b, 2, row);
            grid.add(v2, 3, row);
        }
    }

    /**
     * Green for zero or positive, red for negative, in the same font as the other readouts.
     */
    private static String profitStyle(boolean positive) {
        return "-fx-font-size:12px; -fx-font-family:'Consolas','Courier New',monospace; "
             + "-fx-text-fill:" + (positive ? "#27AE60" : "#C0392B")
             + "; -fx-font-weight:bold;";
    }

    /**
     * A new formatter is built per call, for example 5.04 gives "5.0".
     */
    private static String formatOneDecimal(double v) {
        return new DecimalFormat("0.0").format(v);
    }

    private static String formatTwoDecimals(double v) {
        return new DecimalFormat("0.00").format(v);
    }

    /**
     * Null, blank or non-numeric text returns the fallback; the exception from trim on null is
     * caught as well.
     */
    private static double parseDoubleOr(String s, double fallback) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return fallback; }
    }

    /**
     * Counts decimals in the last 120 closes, for example 1.0834 gives "1.0834", which has 4;
     * trailing zeros are stripped first.
     */
    private int countDecimals(List<OhlcData> bars) {
        int max = 0;
        int sample = Math.min(bars.size(), 120);
        for (int i = bars.size() - sample; i < bars.size(); i++) {
            if (i < 0) continue;
            double value = bars.get(i).getClose();
            // Zero and negative closes are skipped.
            if (value <= 0) continue;
            String s = java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
            int pos = s.indexOf('.');
            if (pos >= 0) max = Math.max(max, s.length() - pos - 1);
        }
        // Whole-number prices, or no usable closes, give 2 decimals; the result never exceeds 8.
        if (max == 0) max = 2;
        return Math.min(max, 8);
    }

    /**
     * Maps timeframe codes to minutes, case-insensitively.
     */
    private int timeframeMinutes(String tf) {
        if (tf == null) return 60;
        switch (tf.trim().toUpperCase()) {
            case "M1":  return 1;    case "M5":  return 5;
            case "M15": return 15;   case "M30": return 30;
            case "H1":  return 60;   case "H4":  return 240;
            case "D1":  return 1440; case "W1":  return 10080;
            case "MN":  case "MN1": return 43200;
            // Other codes are parsed from their prefix, for example "M10" gives 10, "H2" gives 120
            // and "D2" gives 2880; anything else gives 60.
            default:
                try {
                    String u = tf.trim().toUpperCase();
                    if (u.startsWith("M")) return Integer.parseInt(u.substring(1));
                    if (u.startsWith("H")) return Integer.parseInt(u.substring(1)) * 60;
                    if (u.startsWith("D")) return Integer.parseInt(u.substring(1)) * 1440;
                } catch (Exception ignored) {}
                return 60;
        }
    }

    /**
     * Reads the whole file. A leading byte-order mark is dropped and chooses UTF-8, UTF-16LE or
     * UTF-16BE; without one the bytes are read as UTF-8.
     */
    private String readRobotSource(File bslFile) throws IOException {
        byte[] raw = Files.readAllBytes(bslFile.toPath());
        if (raw.length >= 3
                && ((raw[0] & 0xFF) == 0xEF)
                && ((raw[1] & 0xFF) == 0xBB)
                && ((raw[2] & 0xFF) == 0xBF)) {
            return new String(raw, 3, raw.length - 3, StandardCharsets.UTF_8);
        }
        if (raw.length >= 2
                && ((raw[0] & 0xFF) == 0xFF)
                && ((raw[1] & 0xFF) == 0xFE)) {
            return new String(raw, 2, raw.length - 2, StandardCharsets.UTF_16LE);
        }
        if (raw.length >= 2
                && ((raw[0] & 0xFF) == 0xFE)
                && ((raw[1] & 0xFF) == 0xFF)) {
            return new String(raw, 2, raw.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(raw, StandardCharsets.UTF_8);
    }

    // ── Screen placement ───────────────────────────────────────────────────
    private void attachToOwner(Window windowOwner) {
        // The owner is stored even when it is null, and repositionWindow then does nothing.
        this.owner = windowOwner;
        if (windowOwner != null) {
            // initOwner fails if the stage has already been shown; the failure is ignored and the
            // window keeps no owner.
            try { initOwner(windowOwner); } catch (Exception ignored) {}
            // Positioning is deferred until after the first show, so the window's real size is
            // known.
            setOnShown(e -> Platform.runLater(this::repositionWindow));
        }
    }

    /**
     * Places the window 50 px right of and below the owner, then pulls it back inside the primary
     * screen's visual bounds with a 10 px margin.
     */
    private void repositionWindow() {
        if (owner == null) return;
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Uses at least the minimum size, so a window not yet measured is still kept on screen.
        double w = Math.max(getWidth(),  getMinWidth());
        double h = Math.max(getHeight(), getMinHeight());
        double x = owner.getX() + 50;
        double y = owner.getY() + 50;
        if (x < screen.getMinX()) x = screen.getMinX() + 10;
        if (y < screen.getMinY()) y = screen.getMinY() + 10;
        // For example, an owner at x = 1700 on a 1920 px screen with w = 1120 gives x = 1750,
        // which overflows, so x becomes 1920 - 1120 - 10 = 790.
        if (x + w > screen.getMaxX()) x = screen.getMaxX() - w - 10;
        if (y + h > screen.getMaxY()) y = screen.getMaxY() - h - 10;
        setX(x);
        setY(y);
        // Raises the tester above the owner after moving it.
        toFront();
    }
}
