package com.zalronix.chart.tester;

import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BacktestTradingBridge;
import com.zalronix.bsl.runtime.StrategyTesterEngine;
import com.zalronix.bsl.runtime.StrategyTesterResult;
import com.zalronix.chart.data.OhlcData;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The Strategy Tester.  Modeless window: pick a robot, symbol, deposit, spread,
 * leverage and contract size, set the replay speed, and start.  The data load
 * runs on a background thread, after which the {@link StrategyTesterEngine}
 * replays the bars; the live equity curve and the replay chart are redrawn on
 * the FX thread.  Pause / Stop / Resume are wired to the engine.  When a result
 * is shown, the statistics panel fills in (net profit, gross profit/loss,
 * drawdown, largest win/loss, profit factor, ...).
 *
 * <p>Owned by the given window via {@link #initOwner(Window)} when one is passed.
 */
public class StrategyTesterWindow extends Stage {

    /* ==================== CONSTANTS & FIELDS ==================== */

    /** Terminal robots folder: DataFolders' Trading\Robots, where the editor saves robots. */
    private static final String expertsFolder =
            String.valueOf(com.zalronix.platform.DataFolders.getInstance().getExpertsFolder());

    /* ---- inputs ---- */
    private final String initialSymbol;
    /**
     * Never null: a null timeframe becomes "H1". It is fixed for the window's lifetime and shown
     * as a plain label, not an editable control.
     */
    private final String timeframe;
    /**
     * May be null, in which case startTest refuses to run. It is only ever called on the
     * background loader thread, never on the FX thread.
     */
    private final DataLoader dataLoader;

    /** Owner window — used for positioning the tester next to it. */
    private Window owner;

    /* ---- controls ---- */
    private final ComboBox<String> robotBox  = new ComboBox<>();
    /**
     * Editable, so the value may be a typed symbol that is not in the list. startTest trims it and
     * rejects it when blank.
     */
    private final ComboBox<String> symbolBox = new ComboBox<>();
    private final TextField depositField   = new TextField("10000");
    /**
     * Spread in points. Text that does not parse falls back to 0 when the run starts.
     */
    private final TextField spreadField    = new TextField("0");    // POINTS
    private final TextField leverageField  = new TextField("100");
    /**
     * Overwritten by the symbol listener whenever the symbol changes, so a hand-typed contract
     * size is lost on switching instruments.
     */
    private final TextField contractField  = new TextField("100000");  // units per 1.0 lot
    /**
     * The position maps inversely to the per-bar delay through speedToDelay: slider 0 gives 200 ms
     * and slider 200 gives 0 ms.
     */
    private final Slider   speedSlider     = new Slider(0, 200, 0); // 0 = slowest, 200 = max speed
    private final Label    speedLabel      = new Label("Max speed");
    private final CheckBox dateRangeCheck  = new CheckBox("Use date range");
    private final DatePicker fromDatePicker = new DatePicker();
    private final DatePicker toDatePicker   = new DatePicker();
    private final Button startButton  = new Button("Start");
    private final Button pauseButton  = new Button("Pause");
    private final Button stopButton   = new Button("Stop");
    /**
     * setRunning never disables this button, so the Trades window can be opened while a replay is
     * still running.
     */
    private final Button tradesButton = new Button("Trades");   // opens the open/closed positions detail window
    /** Progress bar for the run. */
    final ProgressBar  progressBar  = new ProgressBar(0.0);
    /** Status text shown under the progress bar. */
    final Label        statusLabel  = new Label("Idle");

    /* ---- statistics labels ---- */
    private final Label netProfitLabel      = createValueLabel();
    /**
     * Field initializers run before the constructor body, so every stats label exists, showing
     * "—", by the time buildLayout places them in the grid.
     */
    private final Label grossProfitLabel     = createValueLabel();
    private final Label grossLossLabel       = createValueLabel();
    private final Label totalTradesLabel     = createValueLabel();
    private final Label winRateLabel         = createValueLabel();
    private final Label profitFactorLabel    = createValueLabel();
    private final Label expectedPayoffLabel  = createValueLabel();
    private final Label maxDrawdownLabel     = createValueLabel();
    private final Label largestWinLabel      = createValueLabel();
    private final Label largestLossLabel     = createValueLabel();
    private final Label finalBalanceLabel    = createValueLabel();
    private final Label barsTestedLabel      = createValueLabel();

    /* ---- equity + balance canvas ---- */
    private final Canvas equityCanvas = new Canvas(560, 220);

    /* ---- live-replay chart (visual mode) ---- */
    private final Canvas replayCanvas = new Canvas(560, 260);
    /** When ticked, the replay chart draws every bar as it is replayed.
     *  Defaults to on; the choice is kept in Preferences. */
    final CheckBox visualModeCheck = new CheckBox("Visual mode (watch the replay)");
    /** Window of bars held for the live replay drawing (only filled in visual mode). */
    final java.util.List<OhlcData> ohlcBars = new java.util.ArrayList<>();
    /** Open orders shown on the replay chart. */
    java.util.List<BacktestTradingBridge.BTOrder> orders = new java.util.ArrayList<>();
    /** Live equity & balance shown on the replay chart. */
    double equity, balance;
    /** Timestamp (epoch seconds) of the bar being replayed. */
    volatile long lastBarTime = 0;
    /** How many of the most recent bars the live-replay drawing shows. */
    private static final int VISIBLE_BARS = 160;

    /* ---- live equity curve (x = bar index) ---- */
    final java.util.List<double[]> equityPoints  = new java.util.ArrayList<>();
    /**
     * Guarded by the equityPoints monitor, together with barIndexByTime and both marker lists.
     * Every reader and writer of these five collections locks equityPoints.
     */
    final java.util.List<double[]> balancePoints = new java.util.ArrayList<>();

    /** Epoch seconds → bar index along the live equity curve. */
    final java.util.Map<Long, Integer> barIndexByTime = new java.util.HashMap<>();

    /** Closed-trade markers: [barIdx, price]. */
    final java.util.List<double[]> exitMarkers  = new java.util.ArrayList<>();
    /** Open-trade markers: [barIdx, price, type]. */
    final java.util.List<double[]> entryMarkers = new java.util.ArrayList<>();

    /** Bar counter of the current run, reset on every start. */
    private int processedBars = 0;

    /* ---- worker ---- */
    StrategyTesterEngine engine;
    private volatile boolean stopRequested;
    /**
     * Non-null only once a run has finished. From then on, drawLiveEquity returns early and a
     * canvas resize redraws the final curve.
     */
    StrategyTesterResult result = null;
    /** EA chart objects at the current replay bar. */
    java.util.List<BSLEngine.BSLChartObject> chartObjects = new java.util.ArrayList<>();
    /** The backtest account driven by the current run — the Trades window reads
     *  the open/closed position detail from it after (or during) the replay. */
    volatile BacktestTradingBridge tradingBridge;
    /** Input overrides applied to this test only (name → value); the robot file on disk is never modified. */
    private final java.util.LinkedHashMap<String, Object> inputOverrides = new java.util.LinkedHashMap<>();

    /* ---- running drawdown tracker ---- */
    private double peakBalance;
    /**
     * Reseeded at every start. updateStats only ever raises maxDrawdown, so it is the worst drop
     * of the run.
     */
    private double maxDrawdown;
    private double maxDrawdownPercent;

    /**
     * The folder Browse opens in. Browse moves it to the chosen file's folder, and
     * refreshRobotList moves it back to the default Robots folder.
     */
    private File expertsDirectory = new File(expertsFolder);
    /**
     * The file last picked through Browse, until refreshRobotList drops it. Its name in the combo
     * resolves to this file; every other name resolves against the Robots folder.
     */
    private File browsedRobot = null;
    /**
     * Stays null until a robot is picked. startTest and the inputs dialog both check it before
     * using it.
     */
    private File selectedRobot = null;

    /**
     * Stored under the user Preferences node for this package, so the choice survives restarts.
     */
    private static final String VISUAL_MODE_KEY = "tester.visualMode";

    /**
     * Grouping plus exactly two decimals, e.g. 12345.6 becomes "12,345.60". Separators follow the
     * default locale.
     */
    static final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
    /**
     * Both time formats omit the year, so bars from different years with the same day and time
     * print identically.
     */
    private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("dd MMM HH:mm");
    /** Time-axis label format for the replay chart. */
    private static final DateTimeFormatter axisTimeFormat = DateTimeFormatter.ofPattern("dd MMM HH:mm");

    /* ==================== INPUT INTERFACES ==================== */

    /** Loads the bars for a run. */
    public interface DataLoader {
        /**
         * from and to are null when the date range is off. to is the end of the chosen day
         * (23:59:59), so that day is included. Runs on the loader thread.
         */
        List<OhlcData> load(String symbol, String timeframe, LocalDateTime from, LocalDateTime to);
    }

    /* ============================================================= */
    /*                     CONSTRUCTOR / WINDOW                      */
    /* ============================================================= */

    /**
     * @param symbol     symbol to test
     * @param timeframe  timeframe to test (e.g. "H1")
     * @param symbols    symbols offered in the dropdown
     * @param dataLoader source of the bars for a run
     * @param owner      the window to attach to (may be null)
     */
    public StrategyTesterWindow(String symbol, String timeframe, List<String> symbols,
                                DataLoader dataLoader, Window owner) {
        // A null symbol becomes "", which leaves the symbol box empty; Start then asks for a
        // symbol.
        this.initialSymbol = symbol != null ? symbol : "";
        this.timeframe     = timeframe != null ? timeframe : "H1";
        this.dataLoader    = dataLoader;

        // Layout, including initModality, comes before attachOwner's initOwner. Both are Stage
        // settings that can only be made before the window is first shown.
        buildLayout(symbols);
        attachOwner(owner);
    }

    /* ==================== UI BUILD ==================== */

    private void buildLayout(List<String> symbols) {
        // Builds the whole scene: a scrollable left column with inputs, buttons, progress and
        // stats, and a right column with the replay chart above the equity canvas.
        setTitle("Strategy Tester");
        setResizable(true);
        setMinWidth(900);
        // The minimum size keeps the left column (about 450 px) and a usable chart area on screen
        // together.
        setMinHeight(520);       // sensible minimum; the user can shrink it down to this

        /* Modeless: the window behind stays usable.  The owner link is set
           afterwards by attachOwner(). */
        initModality(javafx.stage.Modality.NONE);

        /* ---- robot picker ---- */
        robotBox.setPromptText("Select robot…");
        // refreshRobotList may write to statusLabel. That works here because statusLabel is
        // field-initialized before this method runs.
        robotBox.setPrefWidth(220);
        refreshRobotList();
        // Rebuilds selectedRobot on every selection: the browsed robot's name gives the browsed
        // file, and a listed name gives the file in the Robots folder.
        robotBox.setOnAction(e -> {
            String name = robotBox.getValue();
            // The value can be null after the item list has been cleared; selectedRobot is then
            // left as it was.
            if (name != null) selectedRobot = browsedRobot != null && name.equals(browsedRobot.getName())
                    ? browsedRobot : new File(expertsFolder, name);
        });

        // Refreshing drops a robot added by Browse from the list, because the list is rebuilt from
        // the default folder only.
        Button refreshBtn = new Button("⟳");
        refreshBtn.setOnAction(e -> refreshRobotList());

        Button browseBtn = new Button("Browse…");
        browseBtn.setOnAction(e -> browseRobot());

        /* ---- symbol picker ---- */
        symbolBox.setEditable(true);
        symbolBox.setPrefWidth(160);
        // Null, empty and duplicate symbols are skipped, so the dropdown keeps each symbol once,
        // in the given order.
        if (symbols != null) {
            for (String s : symbols) {
                if (s != null && !s.isEmpty() && !symbolBox.getItems().contains(s)) {
                    symbolBox.getItems().add(s);
                }
            }
        }
        if (!initialSymbol.isEmpty() && !symbolBox.getItems().contains(initialSymbol)) {
            // An initial symbol that is not offered is inserted at the top rather than appended.
            symbolBox.getItems().add(0, initialSymbol);
        }
        symbolBox.setValue(initialSymbol);
        /* seed the contract size for the selected symbol, and keep it in sync
           as the user picks a different instrument */
        contractField.setText(formatNumber(contractSizeFor(initialSymbol)));
        // Fires on every committed value, typed or picked. Blank values are ignored so clearing
        // the box keeps the current contract size.
        symbolBox.valueProperty().addListener((o, old, nv) -> {
            if (nv != null && !nv.trim().isEmpty()) {
                contractField.setText(formatNumber(contractSizeFor(nv.trim())));
            }
        });

        /* ---- account parameter fields ---- */
        GridPane parameterPane = new GridPane();
        parameterPane.setHgap(8);
        parameterPane.setVgap(8);
        parameterPane.setPadding(new Insets(12));
        // Row cursor for the parameter grid; each section advances it after filling its columns.
        int gridRow = 0;

        parameterPane.add(new Label("Robot:"), 0, gridRow);
        HBox robotRow = new HBox(6, robotBox, refreshBtn, browseBtn);
        robotRow.setAlignment(Pos.CENTER_LEFT);
        // Spans columns 1–3 so the combo and its two buttons share the full row width.
        parameterPane.add(robotRow, 1, gridRow, 3, 1);
        gridRow++;

        parameterPane.add(new Label("Symbol:"), 0, gridRow);
        parameterPane.add(symbolBox, 1, gridRow);
        parameterPane.add(new Label("Timeframe:"), 2, gridRow);
        // The timeframe is display-only here; it is chosen by whoever opens the window.
        parameterPane.add(createTitleLabel(timeframe), 3, gridRow);
        gridRow++;

        parameterPane.add(new Label("Deposit:"), 0, gridRow);
        parameterPane.add(depositField, 1, gridRow);
        parameterPane.add(new Label("Spread (pts):"), 2, gridRow);
        parameterPane.add(spreadField, 3, gridRow);
        gridRow++;

        parameterPane.add(new Label("Leverage:"), 0, gridRow);
        parameterPane.add(leverageField, 1, gridRow);
        parameterPane.add(new Label("Contract:"), 2, gridRow);
        parameterPane.add(contractField, 3, gridRow);
        gridRow++;

        /* ---- per-test input overrides ---- */
        Button inputsBtn = new Button("Robot inputs…");
        // Overrides set in the dialog apply only to the runs in this window.
        inputsBtn.setOnAction(e -> openInputsDialog());
        inputsBtn.setTooltip(new Tooltip(
                "Change the robot's parameters for this test only.\n"
                        + "The robot file on disk is not modified."));
        parameterPane.add(new Label("Params:"), 0, gridRow);
        parameterPane.add(inputsBtn, 1, gridRow);
        gridRow++;

        /* ---- replay speed slider + checkboxes ---- */
        speedSlider.valueProperty().addListener((o, ov, nv) -> {
            // The delay is pushed into a running engine immediately, so moving the slider changes
            // the speed mid-run.
            int delay = speedToDelay(nv.doubleValue());
            speedLabel.setText(describeDelay(delay));
            // engine is assigned on the loader thread, so it can be null here before the first run
            // has finished loading.
            if (engine != null) engine.setSpeedDelayMs(delay);
        });
        speedSlider.setValue(0);                                  // default = slowest (200 ms per bar)
        // setValue(0) on a slider already at 0 fires no change event, so the label is set
        // explicitly here.
        speedLabel.setText(describeDelay(speedToDelay(speedSlider.getValue())));
        parameterPane.add(new Label("Speed:"), 0, gridRow);

        // Replaces the text given in the field initializer.
        visualModeCheck.setText("Visual mode — draw the candles");
        visualModeCheck.setStyle("-fx-font-size:11px; -fx-text-fill:#2C3E50; -fx-font-weight:bold;");
        visualModeCheck.setTooltip(new Tooltip(
                "Off: the test runs at full speed and only the account graph is drawn.\n"
                        + "On: every candle is drawn as it is replayed, with entries and exits."));

        HBox speedRow = new HBox(10, speedSlider, speedLabel, visualModeCheck);
        speedRow.setAlignment(Pos.CENTER_LEFT);
        parameterPane.add(speedRow, 1, gridRow, 3, 1);

        /* ---- buttons + progress ---- */
        pauseButton.setDisable(true);
        // Pause and Stop have nothing to act on until a run starts; setRunning toggles them
        // afterwards.
        stopButton .setDisable(true);

        startButton.setOnAction(e -> startTest());
        pauseButton.setOnAction(e -> togglePause());
        stopButton .setOnAction(e -> stopTest());
        tradesButton.setOnAction(e -> showTradesWindow());

        HBox buttonRow = new HBox(10, startButton, pauseButton, stopButton, tradesButton);
        buttonRow.setPadding(new Insets(0, 12, 8, 12));
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        // Lets the progress bar stretch across the column instead of keeping its preferred width.
        progressBar.setMaxWidth(Double.MAX_VALUE);
        VBox progressBox = new VBox(4, progressBar, statusLabel);
        progressBox.setPadding(new Insets(0, 12, 8, 12));

        /* ---- statistics table ---- */
        GridPane statsPane = new GridPane();
        statsPane.setHgap(14);
        statsPane.setVgap(6);
        statsPane.setPadding(new Insets(8, 12, 12, 12));

        int statRow = 0;
        // Each row pairs two statistics: the left pair in columns 0–1 and the right pair in
        // columns 2–3.
        addStatRow(statsPane, statRow++, "Net profit",        netProfitLabel,      "Total trades",  totalTradesLabel);
        addStatRow(statsPane, statRow++, "Gross profit",      grossProfitLabel,    "Winning %",     winRateLabel);
        addStatRow(statsPane, statRow++, "Gross loss",        grossLossLabel,      "Profit factor", profitFactorLabel);
        addStatRow(statsPane, statRow++, "Expected payoff",   expectedPayoffLabel, "Max drawdown",  maxDrawdownLabel);
        addStatRow(statsPane, statRow++, "Largest win",       largestWinLabel,     "Largest loss",  largestLossLabel);
        addStatRow(statsPane, statRow++, "Final balance",     finalBalanceLabel,   "Bars tested",   barsTestedLabel);

        /* ---- date range ---- */
        toDatePicker.setValue(LocalDate.now());
        // The default range is the last three months up to today. It only takes effect when the
        // checkbox is ticked.
        fromDatePicker.setValue(LocalDate.now().minusMonths(3));
        // Disabled until "Use date range" is ticked. The listener below and setRunning keep the
        // pickers in step with the checkbox.
        fromDatePicker.setDisable(true);
        toDatePicker.setDisable(true);
        fromDatePicker.setPrefWidth(140);
        toDatePicker.setPrefWidth(140);
        // Only enables or disables the pickers; the range itself is read once, in startTest.
        dateRangeCheck.selectedProperty().addListener((o, old, nv) -> {
            fromDatePicker.setDisable(!nv);
            toDatePicker.setDisable(!nv);
        });

        HBox dateRow = new HBox(8, dateRangeCheck, new Label("From:"), fromDatePicker, new Label("To:"), toDatePicker);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        dateRow.setPadding(new Insets(0, 12, 8, 12));

        /* ---- left column: everything below the title banner ---- */
        VBox left = new VBox(0, parameterPane,
                dateRow, new Separator(),
                buttonRow, progressBox, new Separator(),
                statsPane);
        // Together with the scroll pane's 450 px minimum, this keeps the controls from being
        // squeezed below a readable width.
        left.setMinWidth(430);
        left.setPrefWidth(440);

        /* the left column scrolls if the window is shrunk below its content */
        ScrollPane leftScroll = new ScrollPane(left);
        // Fit to width means only vertical scrolling happens when the window is shorter than the
        // column.
        leftScroll.setFitToWidth(true);
        leftScroll.setStyle("-fx-background:#FFFFFF; -fx-background-color:#FFFFFF;");
        leftScroll.setMinWidth(450);
        leftScroll.setPrefWidth(450);

        /* ---- right column: live equity + balance ---- */
        Label equLabel = new Label("Equity / Balance");
        equLabel.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:11px; -fx-font-weight:bold;");
        equLabel.setPadding(new Insets(10, 12, 4, 12));

        /* canvas bound to its pane so it resizes with the window */
        javafx.scene.layout.Pane equityPane = new javafx.scene.layout.Pane(equityCanvas);
        equityPane.setStyle("-fx-background-color:#FFFFFF;");
        // The canvas follows the pane's size. A canvas does not repaint itself when resized, hence
        // the redraw listeners below.
        equityCanvas.widthProperty() .bind(equityPane.widthProperty());
        equityCanvas.heightProperty().bind(equityPane.heightProperty());
        // After a finished run this redraws the final curve. During a run it draws the empty
        // placeholder until the next live update arrives.
        InvalidationListener equRedraw = obs -> {
            if (result != null) drawEquityCurve(result);
            else drawEmptyEquity();
        };
        equityCanvas.widthProperty() .addListener(equRedraw);
        equityCanvas.heightProperty().addListener(equRedraw);
        equityPane.setPrefHeight(190);
        equityPane.setMinHeight(140);
        equityPane.setMaxHeight(240);
        // The equity pane stays between 140 and 240 px tall; the replay pane takes the remaining
        // height.
        VBox.setVgrow(equityPane, javafx.scene.layout.Priority.NEVER);

        /* ---- live-replay chart (grows with the window).  Drawn only when
         *  visual mode streams bars; the account graph below always updates. */
        Label replayLabel = new Label("Replay");
        replayLabel.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:11px; -fx-font-weight:bold;");
        replayLabel.setPadding(new Insets(10, 12, 4, 12));

        /* canvas bound to its pane so it resizes with the window */
        javafx.scene.layout.Pane replayPane = new javafx.scene.layout.Pane(replayCanvas);
        replayPane.setStyle("-fx-background-color:#FFFFFF;");
        replayCanvas.widthProperty() .bind(replayPane.widthProperty());
        replayCanvas.heightProperty().bind(replayPane.heightProperty());
        // The replay is redrawn from the shared snapshots on every resize, so no separate state is
        // needed.
        InvalidationListener replayRedraw = obs -> drawReplay();
        replayCanvas.widthProperty() .addListener(replayRedraw);
        replayCanvas.heightProperty().addListener(replayRedraw);
        // ALWAYS makes the replay pane absorb all extra vertical space in the right column.
        VBox.setVgrow(replayPane, javafx.scene.layout.Priority.ALWAYS);
        replayPane.setMinHeight(240);

        VBox right = new VBox(0, replayLabel, replayPane, equLabel, equityPane);
        right.setStyle("-fx-background-color:#FFFFFF;");
        javafx.scene.layout.HBox.setHgrow(right, javafx.scene.layout.Priority.ALWAYS);

        /* ---- body: left controls | right equity ---- */
        HBox body = new HBox(0, leftScroll, new Separator(Orientation.VERTICAL), right);
        HBox.setHgrow(right, javafx.scene.layout.Priority.ALWAYS);
        // Lets the body fill the height below the header banner.
        VBox.setVgrow(body, javafx.scene.layout.Priority.ALWAYS);

        VBox root = new VBox(0, createHeader(), body);
        root.setStyle("-fx-background-color:#FFFFFF;");

        /* remember the visual-mode choice between sessions */
        java.util.prefs.Preferences prefs =
                java.util.prefs.Preferences.userNodeForPackage(StrategyTesterWindow.class);
        // Defaults to visual mode on when nothing is stored yet. Every toggle is written straight
        // back to Preferences.
        visualModeCheck.setSelected(prefs.getBoolean(VISUAL_MODE_KEY, true));
        visualModeCheck.selectedProperty().addListener((o, oldV, newV) ->
                prefs.putBoolean(VISUAL_MODE_KEY, newV));

        // The initial size is larger than the minimums set above.
        Scene scene = new Scene(root, 1120, 720);
        setScene(scene);
        // Before the first layout pass the bound canvas can be 0 wide, in which case this returns
        // early. The size listeners then draw the placeholder once the pane is laid out.
        drawEmptyEquity();
    }

    /** Compact title banner at the top of the window. */
    private Region createHeader() {
        // Stretches to the full window width so the dark background spans the top.
        Label banner = new Label("Strategy Tester");
        banner.setMaxWidth(Double.MAX_VALUE);
        banner.setPadding(new Insets(8, 12, 8, 12));
        banner.setStyle("-fx-background-color:#2C3E50; -fx-text-fill:white; "
                + "-fx-font-size:13px; -fx-font-weight:bold;");
        return banner;
    }

    /* ==================== ROBOT PICKER ==================== */

    private void refreshRobotList() {
        robotBox.getItems().clear();
        // Resets to the default Robots folder, dropping any folder and file chosen through Browse.
        expertsDirectory = new File(expertsFolder);
        browsedRobot = null;

        if (expertsDirectory.isDirectory()) {
            // The extension match is case-insensitive, so ".BSL" and ".Bse" files are listed too.
            File[] robots = expertsDirectory.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".bsl") || lower.endsWith(".bse");
            });
            // listFiles returns null on an I/O error; the list then stays empty.
            if (robots != null) {
                // File ordering follows the platform's path comparison: case-insensitive on
                // Windows, case-sensitive elsewhere.
                java.util.Arrays.sort(robots);  // alphabetical
                for (File robot : robots) {
                    robotBox.getItems().add(robot.getName());
                }
            }
        }

        // Only a hint. An earlier status message stays when robots are found.
        if (robotBox.getItems().isEmpty()) {
            statusLabel.setText("No robots found in Robots folder. Use Browse…");
        }
    }

    private void browseRobot() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Choose BSL Robot");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("BSL Robot (*.bsl, *.bse)", "*.bsl", "*.bse")
        );
        // Opens in the folder last used, so repeated browsing starts where the previous pick was
        // made.
        if (expertsDirectory.isDirectory()) fileChooser.setInitialDirectory(expertsDirectory);

        File chosen = fileChooser.showOpenDialog(this);
        // A cancelled dialog changes nothing.
        if (chosen == null) return;

        selectedRobot = chosen;
        // From now on, the chosen name in the combo resolves to this file, and Browse opens in
        // its folder.
        browsedRobot = chosen;
        expertsDirectory = chosen.getParentFile();

        // Combo entries are bare file names, so a browsed file with the same name as a listed one
        // reuses that entry.
        if (!robotBox.getItems().contains(chosen.getName())) robotBox.getItems().add(chosen.getName());
        // setValue fires the combo's onAction, which rebuilds selectedRobot from the browsed file,
        // so both stay in agreement.
        robotBox.setValue(chosen.getName());
    }

    /* ==================== SPEED MAPPING ==================== */

    /** Slider 0..200 → delay 200..0 ms.  Slider 200 (right/high) = 0 ms = max speed. */
    private static int speedToDelay(double slider) {
        // Rounds, inverts and clamps. Slider 150.4 rounds to 150 and gives 50 ms; out-of-range
        // values are clamped to 0..200 ms.
        return Math.max(0, Math.min(200, 200 - (int) Math.round(slider)));
    }

    private static String describeDelay(int delayMs) {
        // These bounds match the ends of speedToDelay's range, so both slider extremes get their
        // own wording.
        if (delayMs <= 0)   return "Max speed (no delay)";
        if (delayMs >= 200) return "200 ms per bar  (slowest)";
        return delayMs + " ms per bar";
    }

    /* ==================== CONTRACT SIZE ==================== */

    /** Formats 100000.0 as "100000" (drops the trailing .0). */
    private static String formatNumber(double value) {
        // Whole numbers print without a fraction: 5000.0 gives "5000", while 0.5 stays "0.5".
        if (value == Math.rint(value)) return String.valueOf((long) value);
        return String.valueOf(value);
    }

    /**
     * Default units of the base asset in one standard (1.0) lot, by asset
     * class.  Only a starting point: the Contract field stays editable.
     */
    private static double contractSizeFor(String symbol) {
        // A null symbol gets the FX default of 100,000 units.
        if (symbol == null) return 100000.0;
        // Slashes and dots are removed before matching, e.g. "XAU/USD" becomes "XAUUSD".
        String s = symbol.toUpperCase().replace("/", "").replace(".", "");
        // Precious metals
        if (s.startsWith("XAU") || s.contains("GOLD"))   return 100.0;
        if (s.startsWith("XAG") || s.contains("SILVER")) return 5000.0;
        if (s.startsWith("XPT") || s.startsWith("XPD"))  return 100.0;
        // Crypto
        if (s.contains("BTC") || s.contains("ETH") || s.contains("LTC")
                || s.contains("XRP") || s.contains("BCH") || s.contains("DOGE"))
                                                          return 1.0;
        // Energies
        if (s.contains("OIL") || s.startsWith("WTI") || s.startsWith("BRENT")
                || s.startsWith("USO"))                   return 1000.0;
        // Major stock / equity index CFDs — 1.0 = 1 contract per lot
        if (s.contains("US30") || s.contains("U30") || s.contains("NAS")
                || s.contains("SPX") || s.contains("S&P") || s.contains("SP500")
                || s.contains("DAX") || s.contains("FTSE") || s.contains("NKD")
                || s.contains("CAC") || s.startsWith("RUS") || s.contains("HK"))
                                                          return 1.0;
        // Everything else: 100,000
        return 100000.0;
    }

    /* ==================== ROBOT INPUTS DIALOG ==================== */

    /**
     * Scans the robot source for {@code input}/{@code extern}/{@code sinput}
     * declarations — each returned entry is {@code [name, type, default, comment]}.
     */
    private static java.util.List<String[]> parseInputs(String source) {
        // Null or empty source yields an empty list, which the dialog shows as "no input
        // parameters".
        java.util.List<String[]> inputs = new java.util.ArrayList<>();
        if (source == null || source.isEmpty()) return inputs;
        // One declaration per line. Only the listed types match, the default runs up to the first
        // ';', and an optional trailing // comment is captured. For example, `input double Lots =
        // 0.1; // size` gives [Lots, double, 0.1, size]. Lines with other types or several names
        // are not matched, nor are string defaults containing ';'.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?m)^\\s*(?:input|extern|sinput)\\s+"
                        + "(int|double|bool|string|datetime|color|long|ulong|float|short|uchar|char)"
                        + "\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*(?:=\\s*([^;]+?))?\\s*;\\s*"
                        + "(?://\\s*(.*))?$")
                .matcher(source);
        while (m.find()) {
            String type = m.group(1), name = m.group(2);
            String def  = m.group(3) == null ? "" : m.group(3).trim();
            String desc = m.group(4) == null ? "" : m.group(4).trim();
            /* "string" defaults usually arrive quoted — show the value bare */
            if (def.length() > 1 && def.startsWith("\"") && def.endsWith("\"")) {
                def = def.substring(1, def.length() - 1);
            }
            // The index order [name, type, default, comment] is relied on by the dialog and by
            // Apply.
            inputs.add(new String[]{name, type, def, desc});
        }
        return inputs;
    }

    /**
     * "Robot inputs…" dialog — one row per declared input, pre-filled with the
     * robot's own default (or the value already overridden for earlier tests).
     * Values picked here override ONLY the next runs inside this window; the
     * robot file on disk is never touched.
     */
    private void openInputsDialog() {
        if (selectedRobot == null) {
            statusLabel.setText("Pick a robot first.");
            return;
        }
        String source;
        try {
            // The file is re-read on every open, so edits made on disk since the last test show up
            // as new defaults.
            source = readRobotSource(selectedRobot);
        } catch (Exception ex) {
            statusLabel.setText("Could not read the robot: " + ex.getMessage());
            return;
        }
        java.util.List<String[]> inputs = parseInputs(source);

        Stage dialog = new Stage();
        dialog.initOwner(this);
        // Window-modal: the tester is blocked while the dialog is open, but other application
        // windows are not.
        dialog.initModality(javafx.stage.Modality.WINDOW_MODAL);
        dialog.setTitle("Robot inputs — " + selectedRobot.getName());

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(6);
        grid.setPadding(new Insets(14));

        /* field per input, pre-filled from previous overrides or the file default */
        java.util.Map<String, TextField> fields = new java.util.LinkedHashMap<>();
        if (inputs.isEmpty()) {
            grid.add(new Label("This robot declares no input parameters."), 0, 0, 3, 1);
        } else {
            Label hdrName = new Label("Parameter");
            Label hdrVal  = new Label("Value");
            Label hdrDesc = new Label("Description");
            hdrName.setStyle("-fx-font-weight:bold; -fx-text-fill:#7F8C8D; -fx-font-size:11px;");
            hdrVal .setStyle(hdrName.getStyle());
            hdrDesc.setStyle(hdrName.getStyle());
            grid.add(hdrName, 0, 0);
            grid.add(hdrVal,  1, 0);
            grid.add(hdrDesc, 2, 0);
            int r = 1;
            for (String[] inp : inputs) {
                // Overrides hold parsed values, so the text shown is their String.valueOf form,
                // e.g. a Long 5 shows as "5".
                Object override = inputOverrides.get(inp[0]);
                String current = override != null
                        ? String.valueOf(override) : inp[2];
                TextField tf = new TextField(current);
                tf.setPrefWidth(140);
                fields.put(inp[0], tf);
                Label name = new Label(inp[0]);
                name.setStyle("-fx-font-size:12px;");
                // Falls back to the declared type when the line has no trailing comment.
                Label desc = new Label(inp[3].isEmpty() ? inp[1] : inp[3]);
                desc.setStyle("-fx-font-size:11px; -fx-text-fill:#7F8C8D;");
                grid.add(name, 0, r);
                grid.add(tf,   1, r);
                grid.add(desc, 2, r);
                r++;
            }
        }

        Button applyBtn  = new Button("Apply");
        Button resetBtn  = new Button("Reset to file defaults");
        Button cancelBtn = new Button("Cancel");

        applyBtn.setOnAction(e -> {
            // Apply replaces all overrides rather than merging. Fields left blank or equal to the
            // default end up with no override.
            inputOverrides.clear();
            for (String[] inp : inputs) {
                TextField tf = fields.get(inp[0]);
                if (tf == null) continue;
                String text = tf.getText() == null ? "" : tf.getText().trim();
                if (text.isEmpty()) continue;
                // A plain text comparison, so "0.10" against a default of "0.1" counts as a
                // change.
                if (text.equals(inp[2])) continue;   // unchanged from the file default
                inputOverrides.put(inp[0], parseInputValue(text, inp[1]));
            }
            statusLabel.setText(inputOverrides.isEmpty()
                    ? "Using the robot's own parameter values."
                    : inputOverrides.size() + " parameter(s) overridden for this test.");
            dialog.close();
        });
        // Reset clears the overrides immediately. Pressing Cancel afterwards does not bring them
        // back.
        resetBtn.setOnAction(e -> {
            inputOverrides.clear();
            for (String[] inp : inputs) {
                TextField tf = fields.get(inp[0]);
                if (tf != null) tf.setText(inp[2]);
            }
            statusLabel.setText("Parameters reset to the robot's own values.");
        });
        // Cancel leaves the overrides exactly as they were before this press.
        cancelBtn.setOnAction(e -> dialog.close());

        HBox buttonRow = new HBox(8, applyBtn, resetBtn, cancelBtn);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);
        buttonRow.setPadding(new Insets(10, 14, 12, 14));

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);

        BorderPane root = new BorderPane();
        root.setCenter(scroll);
        root.setBottom(buttonRow);
        // 34 px per input row on a 140 px base, capped at 560. For example, 5 inputs gives 310 px;
        // longer lists scroll.
        dialog.setScene(new Scene(root, 560, Math.min(560, 140 + inputs.size() * 34)));
        dialog.show();
    }

    /** Coerces a dialog string to the declared input type (numbers stay numeric). */
    private static Object parseInputValue(String text, String type) {
        // Conversion failures fall back to the raw text, so "abc" for an int input is passed on as
        // a String.
        try {
            switch (type.toLowerCase()) {
                case "double":
                case "float":
                    return Double.parseDouble(text);
                case "bool":
                    // Only "true" (any case) or "1" is true; anything else, including "yes", is
                    // false.
                    return text.equalsIgnoreCase("true") || text.equals("1");
                case "int":
                case "long":
                case "ulong":
                case "short":
                case "uchar":
                case "char":
                    // Integers go through double and truncate: "2.9" gives 2 and "1e3" gives 1000.
                    return (long) Double.parseDouble(text);
                default:
                    return text;
            }
        } catch (NumberFormatException ex) {
            return text;
        }
    }

    /* ==================== START / STOP ==================== */

    private void startTest() {
        // A second Start while a run is active is ignored.
        if (engine != null && engine.isRunning()) return;

        // Covers a combo value that was set without the onAction handler ever filling
        // selectedRobot.
        if (selectedRobot == null && robotBox.getValue() != null) {
            selectedRobot = new File(expertsDirectory, robotBox.getValue());
        }
        // isFile also fails for a file deleted since it was picked.
        if (selectedRobot == null || !selectedRobot.isFile()) {
            statusLabel.setText("Select a robot first.");
            return;
        }

        final String symbol = symbolBox.getValue() != null ? symbolBox.getValue().trim() : "";
        if (symbol.isEmpty()) {
            statusLabel.setText("Enter a symbol.");
            return;
        }
        if (dataLoader == null) {
            statusLabel.setText("No data source available.");
            return;
        }

        /* ---- read the parameters from the fields ---- */
        final String robotName = selectedRobot.getName().replaceFirst("(?i)\\.(bsl|bse)$", "");
        final String source;
        try {
            // Read on the FX thread before the loader starts, so an unreadable file aborts the run
            // without changing any state.
            source = readRobotSource(selectedRobot);
        } catch (Exception ex) {
            statusLabel.setText("Failed to read robot: " + ex.getMessage());
            return;
        }
        // Unparsable fields fall back to their initial defaults. Leverage is truncated, e.g.
        // "50.9" gives 50.
        final double deposit   = parseDoubleOr(depositField.getText(), 10000.0);
        final double spread    = parseDoubleOr(spreadField.getText(), 0.0);
        final int    leverage  = (int) parseDoubleOr(leverageField.getText(), 100.0);
        final double contract  = parseDoubleOr(contractField.getText(), 100000.0);
        final int    delay     = speedToDelay(speedSlider.getValue());
        // A range applies only when ticked. from is the start of the first day and to is 23:59:59
        // on the last, so both days are included.
        final LocalDateTime from = dateRangeCheck.isSelected() && fromDatePicker.getValue() != null
                ? fromDatePicker.getValue().atStartOfDay() : null;
        final LocalDateTime to   = dateRangeCheck.isSelected() && toDatePicker.getValue() != null
                ? toDatePicker.getValue().atTime(23, 59, 59) : null;

        /* ---- reset UI + internal state ---- */
        result = null;
        stopRequested = false;
        // Curve points, the time index, markers and the bar counter are reset under the same
        // monitor their readers use.
        synchronized (equityPoints) {
            equityPoints.clear();
            balancePoints.clear();
            barIndexByTime.clear();
            entryMarkers.clear();
            exitMarkers.clear();
            processedBars = 0;
        }
        // The replay snapshot state is reset under the ohlcBars monitor. Equity and balance start
        // at the deposit so the banner shows no change.
        synchronized (ohlcBars) {
            ohlcBars.clear();
            orders = new java.util.ArrayList<>();
            chartObjects = new java.util.ArrayList<>();
            equity = deposit;
            balance = deposit;
        }
        // The drawdown high-water mark starts at the deposit, not at zero.
        peakBalance = deposit;
        maxDrawdown = 0;
        maxDrawdownPercent = 0;
        drawEmptyEquity();
        drawReplay();

        // Start is disabled before the loader thread exists, so the run cannot be started twice.
        setRunning(true);
        statusLabel.setText("Loading " + symbol + " " + timeframe + " …");
        // Indeterminate while loading, since the bar count is not known yet.
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

        /* ---- load bars OFF the FX thread ---- */
        Thread loaderThread = new Thread(() -> {
            List<OhlcData> loadedBars;
            try {
                loadedBars = dataLoader.load(symbol, timeframe, from, to);
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    statusLabel.setText("Data load failed: " + ex.getMessage());
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }
            // At least two bars are needed; fewer counts as no history.
            if (loadedBars == null || loadedBars.size() < 2) {
                Platform.runLater(() -> {
                    statusLabel.setText("No history for " + symbol + " " + timeframe + ".");
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }

            /* derive digits + point size from the bar closes */
            final int    digits   = computeDigits(loadedBars);
            final double pipSize  = Math.pow(10.0, -digits);
            // Unknown timeframe text maps to 60 minutes.
            final int    tfMin    = timeframeMinutes(timeframe);

            /* ---- build + start the engine ---- */
            BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
            settings.allowLiveTrading = true;
            // The overrides are copied into the settings here, so changes applied after this point
            // only affect the next run.
            if (!inputOverrides.isEmpty()) {
                /* per-test parameter overrides; the robot file is untouched */
                settings.inputs.putAll(inputOverrides);
                System.out.println("📌 Test overrides: " + inputOverrides);
            }

            // Assigned on this thread. The FX-thread speed, pause and stop handlers read the field
            // and skip their work while it is null.
            engine = new StrategyTesterEngine(loadedBars, source, robotName,
                    symbol, timeframe, tfMin, digits, pipSize, contract, "USD", leverage,
                    deposit, spread, settings);
            engine.setSpeedDelayMs(delay);
            engine.setVisualMode(visualModeCheck.isSelected());

            /* clear the previous run's replay window + Trades-button reference */
            tradingBridge = null;
            synchronized (ohlcBars) {
                ohlcBars.clear();
                orders = new java.util.ArrayList<>();
            }
            // Everything reset in startTest is reset again right before the engine starts, so this
            // run starts from empty lists.
            synchronized (equityPoints) {
                equityPoints.clear();
                balancePoints.clear();
                barIndexByTime.clear();
                entryMarkers.clear();
                exitMarkers.clear();
                processedBars = 0;
            }
            synchronized (ohlcBars) {
                chartObjects = new java.util.ArrayList<>();
            }
            // The high-water mark is reseeded from the deposit field, falling back to 0 when the
            // field does not parse.
            peakBalance = parseDoubleOr(depositField.getText(), 0); maxDrawdown=0; maxDrawdownPercent=0;
            // Redraws with the emptied state so nothing from the previous run stays on screen.
            Platform.runLater(() -> { drawReplay(); drawLiveEquity(); });
            if (stopRequested) {
                Platform.runLater(() -> {
                    statusLabel.setText("Stopped.");
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }

            // The listener gets this window and so can reach the package-private fields and
            // methods shared with it.
            engine.setListener(new TesterEngineListener(this));
            Platform.runLater(() -> statusLabel.setText(
                    "Running… (" + loadedBars.size() + " bars)"));
            engine.start();
        }, "TesterDataLoad-" + symbol);
        // The thread name carries the symbol, which makes the loader identifiable in thread dumps.
        loaderThread.start();
    }

    private void togglePause() {
        // Does nothing before the first run has loaded.
        if (engine == null) return;
        // The button text and status follow whatever state the engine reports, so both always
        // describe the next click.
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
        // Only asks the run to cancel; the buttons are not reset here.
        stopRequested = true;
        if (engine != null) engine.cancel();
    }

    /** Enables/disables the input controls and the Start/Pause/Stop buttons. */
    final void setRunning(boolean running) {
        // Deposit, spread, leverage and contract fields are not locked. The deposit field is read
        // again by the live drawing, the stats and the Trades window.
        startButton.setDisable(running);
        pauseButton.setDisable(!running);
        stopButton .setDisable(!running);
        robotBox   .setDisable(running);
        symbolBox  .setDisable(running);
        dateRangeCheck.setDisable(running);
        // The pickers stay disabled after a run unless the range checkbox is ticked.
        fromDatePicker.setDisable(running || !dateRangeCheck.isSelected());
        toDatePicker  .setDisable(running || !dateRangeCheck.isSelected());
        // Resets the label so a run that ended while paused does not leave "Resume" showing.
        if (!running) pauseButton.setText("Pause");
    }

    /** Writes a finished result into the statistics labels. */
    final void showResult(StrategyTesterResult result) {
        /* NET profit — green if positive, red if negative */
        netProfitLabel.setText(moneyFormat.format(result.netProfit));
        // Zero net profit is styled as positive.
        netProfitLabel.setStyle(statStyle(result.netProfit >= 0));

        grossProfitLabel.setText(moneyFormat.format(result.grossProfit));
        grossLossLabel  .setText(moneyFormat.format(result.grossLoss));

        totalTradesLabel.setText(String.valueOf(result.totalTrades));
        winRateLabel    .setText(formatOneDecimal(result.winRatePercent) + " %  ("
                + result.winningTrades + "/" + result.losingTrades + ")");
        // A non-positive profit factor is shown as "—".
        profitFactorLabel.setText(result.profitFactor > 0 ? formatTwoDecimals(result.profitFactor) : "—");
        expectedPayoffLabel.setText(moneyFormat.format(result.expectedPayoff));

        maxDrawdownLabel.setText(moneyFormat.format(result.maxDrawdown)
                + "  (" + formatOneDecimal(result.maxDrawdownPercent) + " %)");

        largestWinLabel .setText(moneyFormat.format(result.largestWin));
        largestLossLabel.setText(moneyFormat.format(result.largestLoss));
        finalBalanceLabel.setText(moneyFormat.format(result.finalBalance));
        barsTestedLabel  .setText(String.valueOf(result.totalBars));
    }

    /* ==================== EQUITY CURVE ==================== */

    private void drawEquityCurve(StrategyTesterResult result) {
        // Draws the finished run: a grey deposit baseline, the balance curve, then the equity
        // curve on top.
        GraphicsContext gc = equityCanvas.getGraphicsContext2D();
        double width  = equityCanvas.getWidth();
        double height = equityCanvas.getHeight();
        // A zero-sized canvas, as before the first layout, draws nothing.
        if (width <= 0 || height <= 0) return;

        gc.clearRect(0, 0, width, height);
        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, width, height);

        java.util.List<double[]> points = result != null ? result.equityCurve : null;
        if (points == null || points.isEmpty()) {
            drawEmptyEquity();
            return;
        }

        /* y scale — points are [index, equity]; the deposit is folded in */
        double minEquity = points.get(0)[1], maxEquity = points.get(0)[1];
        for (double[] p : points) { minEquity = Math.min(minEquity, p[1]); maxEquity = Math.max(maxEquity, p[1]); }
        minEquity = Math.min(minEquity, result.initialDeposit);
        maxEquity = Math.max(maxEquity, result.initialDeposit);
        if (result.balanceCurve != null) {
            for (double[] p : result.balanceCurve) { minEquity = Math.min(minEquity, p[1]); maxEquity = Math.max(maxEquity, p[1]); }
        }
        // A flat range is widened to avoid dividing by zero, e.g. everything at 10000 gives
        // 10000..10001.
        if (maxEquity - minEquity < 1e-9) maxEquity = minEquity + 1.0;

        double initialY = height - (result.initialDeposit - minEquity) / (maxEquity - minEquity) * height;
        gc.setStroke(Color.web("#BDC3C7"));
        gc.setLineWidth(1.0);
        gc.strokeLine(0, initialY, width, initialY);

        /* balance curve — widens the y range when present */
        java.util.List<double[]> balance = result.balanceCurve;
        if (balance != null && !balance.isEmpty()) {
            for (double[] p : balance) {
                minEquity = Math.min(minEquity, p[1]);
                maxEquity = Math.max(maxEquity, p[1]);
            }
            if (maxEquity - minEquity < 1e-9) maxEquity = minEquity + 1.0;
            gc.setStroke(Color.web("#2980B9"));
            gc.setLineWidth(1.2);
            int bn = balance.size();
            double bpx = 0, bpy = 0;
            for (int i = 0; i < bn; i++) {
                // Points are spread evenly across the width by position, not by their stored
                // index. n == 1 avoids a division by zero.
                double x = bn == 1 ? 0 : i * (width - 1) / (bn - 1);
                double y = height - (balance.get(i)[1] - minEquity) / (maxEquity - minEquity) * height;
                if (i > 0) gc.strokeLine(bpx, bpy, x, y);
                bpx = x; bpy = y;
            }
        }

        // The equity colour depends on the sign of the result's net profit.
        gc.setStroke(result.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        gc.setLineWidth(1.5);
        int n = points.size();
        double prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            double x = n == 1 ? 0 : i * (width - 1) / (n - 1);
            double y = height - (points.get(i)[1] - minEquity) / (maxEquity - minEquity) * height;
            if (i > 0) gc.strokeLine(prevX, prevY, x, y);
            prevX = x; prevY = y;
        }

        /* corner labels + curve legend */
        gc.setFill(Color.web("#7F8C8D"));
        // Corner labels show the final range, after the balance curve has widened it.
        gc.fillText(moneyFormat.format(maxEquity), 4, 12);
        gc.fillText(moneyFormat.format(minEquity),  4, height - 4);
        gc.setFill(Color.web("#2980B9"));
        gc.fillRect(width - 150, 8, 10, 3);
        gc.fillText("Balance", width - 134, 12);
        gc.setFill(result.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        gc.fillRect(width - 74, 8, 10, 3);
        gc.fillText("Equity", width - 58, 12);

        /* stop-out badge */
        if (result.stopOutHit) {
            gc.setFill(Color.web("#C0392B"));
            gc.fillText("STOP OUT x" + result.stopOutCount, 4, 26);
        }
    }

    /** Draws the running equity and balance curves on the equity canvas.
     *  Does nothing once a {@link StrategyTesterResult} is set. */
    final void drawLiveEquity() {
        // Draws the running curves. It yields to drawEquityCurve once a result exists.
        if (result != null) return;

        java.util.List<double[]> eq;
        java.util.List<double[]> bal;
        synchronized (equityPoints) {
            // The series are copied under the lock and drawn from the copies, so the lock is never
            // held while painting.
            if (equityPoints.isEmpty()) { drawEmptyEquity(); return; }
            eq  = new java.util.ArrayList<>(equityPoints);
            bal = new java.util.ArrayList<>(balancePoints);
        }

        GraphicsContext gc = equityCanvas.getGraphicsContext2D();
        double cw = equityCanvas.getWidth(), ch = equityCanvas.getHeight();
        if (cw <= 0 || ch <= 0) return;

        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, cw, ch);

        /* y-range based on BOTH series so the balance line isn't clipped */
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] p : eq ) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        for (double[] p : bal) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        /* Fold the deposit in too — if the balance sits flat (no trades yet)
           and equity hovers near it, the y-range would collapse to a few pts. */
        double deposit = parseDoubleOr(depositField.getText(), 0);
        if (deposit > 0) { min = Math.min(min, deposit); max = Math.max(max, deposit); }
        /* Always leave breathing room so the canvas isn't glued to its edges. */
        double pad = (max - min) * 0.08;
        if (pad < 1e-9) pad = Math.max(1.0, Math.abs(max) * 0.001);
        min -= pad; max += pad;
        if (max - min < 1e-9) max = min + 1.0;

        /* Layout: reserve a left gutter for y-axis price labels so they
           never overlap the curve. */
        double labelW = 62;
        // The plot width never goes below 1, even on very narrow canvases.
        double plotW  = Math.max(1, cw - labelW);

        /* y-axis grid + price labels */
        gc.setStroke(Color.web("#ECF0F1"));
        gc.setLineWidth(1.0);
        gc.setFill(Color.web("#7F8C8D"));
        gc.setFont(javafx.scene.text.Font.font("Arial", 10));
        // About one grid line per 42 px, with at least 2. For example, 220 px gives 5 intervals
        // and 6 labels.
        int gridLines = Math.max(2, (int) (ch / 42));
        for (int i = 0; i <= gridLines; i++) {
            double precent = min + (max - min) * i / gridLines;
            double y = ch - (precent - min) / (max - min) * ch;
            gc.strokeLine(labelW, y, cw, y);
            /* label in the left gutter, kept inside the canvas */
            String lbl = moneyFormat.format(precent);
            // Clamping y to 9..ch-2 keeps the top and bottom labels inside the canvas.
            gc.fillText(lbl, 4, Math.min(ch - 2, Math.max(9, y + 3)));
        }

        /* "start" reference line at the deposit */
        if (deposit > 0 && deposit >= min && deposit <= max) {
            double yStart = ch - (deposit - min) / (max - min) * ch;
            gc.setStroke(Color.web("#95A5A6"));
            gc.setLineDashes(4, 4);
            gc.setLineWidth(1.0);
            gc.strokeLine(labelW, yStart, cw, yStart);
            // Resets the dashes; otherwise every later stroke would also be dashed.
            gc.setLineDashes((double[]) null);
            gc.setFill(Color.web("#566573"));
            gc.fillText("start", labelW + 3, Math.max(9, yStart - 3));
        }

        /* Clip strokes to the plot area, shifted right by labelW, so a thick
           line never bleeds into the gutter where labels live. */
        gc.save();
        gc.beginPath();
        gc.rect(labelW, 0, plotW, ch);
        gc.clip();
        gc.translate(labelW, 0);
        /* Balance curve drawn first so the equity curve overlays on top. */
        drawSeries(gc, bal, min, max, plotW, ch, Color.web("#2980B9"), 1.2);
        drawSeries(gc, eq , min, max, plotW, ch, Color.web("#C0392B"), 1.5);
        gc.restore();

        /* curve legend (drawn after the clip is restored) */
        gc.setFill(Color.web("#2980B9")); gc.fillText("Balance", labelW + 6, 12);
        gc.setFill(Color.web("#C0392B")); gc.fillText("Equity",  labelW + 58, 12);
    }

    /** Opens the open/closed positions detail window for the current run. */
    private void showTradesWindow() {
        // The volatile field is read once so the whole method works with the same bridge.
        BacktestTradingBridge bridge = tradingBridge;
        if (bridge == null) {
            new Alert(Alert.AlertType.INFORMATION,
                    "No test has been run yet — start a run to collect trades.").showAndWait();
            return;
        }

        java.util.List<BacktestTradingBridge.BTOrder> closed;
        java.util.List<BacktestTradingBridge.BTOrder> open;
        try {
            // Copies are taken so the table is built from a fixed snapshot while the run may still
            // be changing the bridge.
            closed = new java.util.ArrayList<>(bridge.getClosedOrders());
            open   = new java.util.ArrayList<>(bridge.getOpenOrders());
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Could not read the trade list: " + ex.getMessage()).showAndWait();
            return;
        }
        if (closed.isEmpty() && open.isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION, "This run has not opened any trades yet.").showAndWait();
            return;
        }

        /* ---- table: closed first by closeTime, open positions underneath ---- */
        TableView<TradeLine> table = new TableView<>();
        // Columns share the table width, so the preferred widths act as proportions.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getColumns().addAll(
                createColumn("#",          60,  o -> String.valueOf(o.ticket)),
                createColumn("Type",       70,  o -> o.type),
                createColumn("Volume",     70,  o -> String.format("%.2f", o.lots)),
                createColumn("Open time", 130,  o -> o.openTimeText),
                createColumn("Open",       90,  o -> o.openPriceText),
                createColumn("Close time",130,  o -> o.closeTimeText),
                createColumn("Close",      90,  o -> o.closePriceText),
                createColumn("Swap",       70,  o -> moneyFormat.format(o.swap)),
                createColumn("Comm.",      70,  o -> moneyFormat.format(o.commission)),
                createColumn("Profit",     90,  o -> o.profitText),
                createColumn("Balance",   100,  o -> o.balanceText)
        );

        // The running balance starts at the deposit field's current value.
        double runningBalance = parseDoubleOr(depositField.getText(), 0);
        java.util.List<OrderEntry> entries = new java.util.ArrayList<>();
        for (BacktestTradingBridge.BTOrder o : closed) entries.add(new OrderEntry(o, false));
        // Only closed trades are sorted, by close time; the sort is stable for equal times. Open
        // trades are appended afterwards and stay at the bottom in the bridge's order.
        entries.sort(java.util.Comparator.comparingLong(e -> e.order.closeTime));
        for (BacktestTradingBridge.BTOrder o : open)   entries.add(new OrderEntry(o, true));

        for (OrderEntry e : entries) {
            BacktestTradingBridge.BTOrder o = e.order;
            TradeLine line = new TradeLine();
            line.ticket = o.ticket;
            // Type 0 is shown as BUY and 1 as SELL; any other code is shown as PENDING.
            line.type   = o.type == 0 ? "BUY" : o.type == 1 ? "SELL" : "PENDING";
            // The "●" suffix marks a position that is still open.
            if (e.isOpenOrder) line.type += "  ●";
            line.lots    = o.lots;
            line.openTimeText  = formatTime(o.openTime);
            line.openPriceText = formatPrice(o.openPrice);
            line.closeTimeText = e.isOpenOrder ? "—" : formatTime(o.closeTime);
            line.closePriceText= e.isOpenOrder ? "—" : formatPrice(o.closePrice);
            line.swap       = o.swap;
            line.commission = o.commission;
            if (e.isOpenOrder) {
                // The "—" profit text is what TradeTableRow uses to recognise an open row.
                line.profitText = "—"; line.balanceText = "—"; line.profit = 0;
            } else {
                // Only realized profit accumulates, e.g. deposit 10000 with +150 then -40 gives
                // 10150, then 10110. Swap and commission are only displayed.
                runningBalance += o.realizedProfit;
                line.profit = o.realizedProfit;
                line.profitText = moneyFormat.format(o.realizedProfit);
                line.balanceText = moneyFormat.format(runningBalance);
            }
            table.getItems().add(line);
        }

        /* ---- row coloring (profit green / loss red / open amber) ---- */
        table.setRowFactory(tv -> new TradeTableRow(this));

        /* ---- summary line ---- */
        Label summary = new Label(String.format(
                "%d closed   •   %d still open   •   deposit %s   •   final balance %s",
                closed.size(), open.size(), moneyFormat.format(parseDoubleOr(depositField.getText(), 0)),
                moneyFormat.format(runningBalance)));
        summary.setStyle("-fx-font-size:12px; -fx-text-fill:#2C3E50; -fx-padding:6 0 0 0;");

        BorderPane root = new BorderPane();
        root.setCenter(table);
        root.setBottom(summary);
        BorderPane.setMargin(summary, new Insets(4, 8, 8, 8));

        // Unowned and modeless. Each click opens a new window with its own snapshot, and it does
        // not update live.
        Stage stage = new Stage();
        stage.setTitle("Strategy Tester — Trades");
        stage.setScene(new Scene(root, 1060, 560));
        stage.show();
    }

    /** Helper: build a String-typed column with a value provider. */
    private TableColumn<TradeLine, String> createColumn(String title, double width,
                                                         java.util.function.Function<TradeLine, String> value) {
        TableColumn<TradeLine, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The cell text is computed from the row's TradeLine, which never changes after it is
        // built.
        column.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(value.apply(c.getValue())));
        return column;
    }

    /** Row view-model (one line per trade, open or closed). */
    static class TradeLine {
        /**
         * Plain holder; all text is preformatted when the row is built.
         */
        long   ticket;
        String type;
        double lots;
        String openTimeText,  openPriceText;
        String closeTimeText, closePriceText;
        double swap, commission, profit;
        String profitText = "", balanceText = "";

        /**
         * Only code inside StrategyTesterWindow can create rows.
         */
        private TradeLine() {}
    }

    /** A trade paired with whether it is still open. */
    private static class OrderEntry {
        /**
         * Final fields: a trade's open/closed flag is fixed when the table is built.
         */
        final BacktestTradingBridge.BTOrder order;
        final boolean isOpenOrder;

        OrderEntry(BacktestTradingBridge.BTOrder order, boolean isOpenOrder) {
            this.order = order;
            this.isOpenOrder = isOpenOrder;
        }
    }

    /**
     * Returns a timestamp (dd MMM HH:mm) from an epoch-seconds value, or "—"
     * if the value is not positive or cannot be converted.
     */
    private String formatTime(long epochSeconds) {
        // Non-positive times print as "—". Times are shown in UTC.
        if (epochSeconds <= 0) return "—";
        try {
            return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC).format(timeFormat);
        } catch (Exception ignore) {
            return "—";
        }
    }

    private String formatPrice(double price) {
        // A price of 0 prints as "—".
        if (price == 0) return "—";
        /* Trim displayed precision to what makes sense for the magnitude. */
        double abs = Math.abs(price);
        // Precision shrinks as the magnitude grows: 1.23456789 gives "1.23457" and 1234.5 gives
        // "1234.50". The decimal separator follows the default locale.
        if (abs >= 1000)  return String.format("%.2f", price);
        if (abs >= 100)   return String.format("%.3f", price);
        if (abs >= 10)    return String.format("%.4f", price);
        return             String.format("%.5f", price);
    }

    /**
     * Maintains a high-water mark over the realized balance for the drawdown
     * and walks the closed-order list to recompute every summary statistic.
     */
    void updateStats(int barIndex, double realizedBalance, double currEquity) {
        /* Drawdown update — uses balance not equity so it tracks realized
           profit swings, not floating noise. */
        if (realizedBalance > peakBalance) peakBalance = realizedBalance;
        // Example: peak 10500 and balance 10200 give a drawdown of 300, about 2.9 %.
        double dd = peakBalance - realizedBalance;
        if (dd > maxDrawdown) {
            maxDrawdown        = dd;
            // A non-positive peak records 0 % so the percentage never divides by zero.
            maxDrawdownPercent = peakBalance > 0 ? (dd / peakBalance) * 100.0 : 0;
        }
        BacktestTradingBridge bridge = tradingBridge;
        // Without a bridge only the drawdown tracker moves; the labels are not touched.
        if (bridge == null) return;

        try {
            java.util.List<BacktestTradingBridge.BTOrder> closed = bridge.getClosedOrders();
            double grossProfit = 0, grossLoss = 0, largestWin = 0, largestLoss = 0;
            int wins = 0;
            for (BacktestTradingBridge.BTOrder o : closed) {
                double p = o.realizedProfit;
                // Break-even trades count as wins.
                if (p >= 0) {
                    grossProfit += p; wins++;
                    if (p > largestWin) largestWin = p;
                } else {
                    grossLoss += p;
                    if (p < largestLoss) largestLoss = p;
                }
            }
            int total = closed.size();
            // Net profit uses current equity, so open positions are included; the gross figures
            // come from closed trades only.
            double netProfit = currEquity - parseDoubleOr(depositField.getText(), 0);

            /* Update the stats labels live. */
            netProfitLabel.setText(moneyFormat.format(netProfit));
            netProfitLabel.setStyle(netProfit >= 0 ? "-fx-text-fill:#1E8449;" : "-fx-text-fill:#C0392B;");
            grossProfitLabel.setText(moneyFormat.format(grossProfit));
            grossLossLabel  .setText(moneyFormat.format(grossLoss));
            totalTradesLabel.setText(String.valueOf(total));
            // Shows "--" rather than dividing by zero when there are no closed trades.
            winRateLabel    .setText(total > 0
                    ? String.format("%.1f %%  (%d/%d)", wins * 100.0 / total, wins, total)
                    : "--");
            profitFactorLabel.setText(grossLoss != 0
                    ? String.format("%.2f", grossProfit / Math.abs(grossLoss)) : "--");
            expectedPayoffLabel.setText(total > 0
                    ? moneyFormat.format(netProfit / total) : "--");
            largestWinLabel .setText(moneyFormat.format(largestWin));
            largestLossLabel.setText(moneyFormat.format(largestLoss));
            finalBalanceLabel.setText(moneyFormat.format(currEquity));
            // barIndex is zero-based, so the count is one more.
            barsTestedLabel .setText(String.valueOf(barIndex + 1));
            maxDrawdownLabel.setText(maxDrawdown > 0
                    ? moneyFormat.format(maxDrawdown) + String.format("  (%.1f %%)", maxDrawdownPercent)
                    : "--");
        } catch (Exception ignored) {
            /* the labels keep their previous values */
        }
    }

    /** Renders one polyline of {@code [barIdx, value]} points into the canvas,
     *  styled with the given stroke colour and width.  {@code points} may be
     *  null/empty (the line is simply omitted). Already translated to the
     *  plot origin (the gutter shift is the caller's gc.translate). */
    private void drawSeries(GraphicsContext gc, java.util.List<double[]> points,
                            double min, double max, double cw, double ch,
                            Color stroke, double width) {
        // Draws a polyline with points spaced evenly by position across cw, in coordinates already
        // shifted by the caller.
        if (points == null || points.isEmpty()) return;
        gc.setStroke(stroke);
        gc.setLineWidth(width);
        int n = points.size();
        double px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            // n == 1 puts the single point at x = 0 instead of dividing by zero.
            double x = n == 1 ? 0 : i * (cw - 1) / (n - 1);
            double y = ch - (points.get(i)[1] - min) / (max - min) * ch;
            if (i > 0) gc.strokeLine(px, py, x, y);
            px = x; py = y;
        }
    }

    /* ==================== LIVE REPLAY CHART ==================== */

    /**
     * Redraws the replay canvas: the last {@link #VISIBLE_BARS} candles of the
     * bars streamed so far, open orders as price lines, entry/exit markers and
     * the EA's own chart objects (trend lines / horizontals / verticals).
     * The shared lists are copied under their monitors; the drawing itself
     * happens on the copies.
     */
    final void drawReplay() {
        // Every piece of shared state is copied under its monitor first; the painting then uses
        // only the copies.
        GraphicsContext gc = replayCanvas.getGraphicsContext2D();
        double cw = replayCanvas.getWidth(), ch = replayCanvas.getHeight();
        if (cw <= 0 || ch <= 0) return;

        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, cw, ch);

        /* snapshots taken under the monitor */
        final java.util.List<OhlcData>  bars;
        final java.util.List<BacktestTradingBridge.BTOrder> openOrders;
        final java.util.List<BSLEngine.BSLChartObject>      futureChartObjs;
        final double futureEq;
        final double futureBal;
        synchronized (ohlcBars) {
            // Only the newest VISIBLE_BARS bars are drawn, e.g. 500 streamed bars show bars
            // 340..499.
            int start = Math.max(0, ohlcBars.size() - VISIBLE_BARS);
            bars            = new java.util.ArrayList<>(ohlcBars.subList(start, ohlcBars.size()));
            openOrders      = new java.util.ArrayList<>(orders);
            futureChartObjs = new java.util.ArrayList<>(chartObjects);
            futureEq        = equity;
            futureBal       = balance;
        }
        // With no streamed bars, which is always the case with visual mode off, only the hint is
        // drawn.
        if (bars.isEmpty()) {
            gc.setStroke(Color.web("#ECF0F1"));
            gc.strokeRect(0.5, 0.5, cw - 1, ch - 1);
            gc.setFill(Color.web("#BDC3C7"));
            gc.fillText("Tick \"Visual mode\" before running to watch the candles here.  "
                       + "The account graph below works either way.", 14, ch / 2.0);
            return;
        }

        /* price range across visible candles, orders, markers and chart objects */
        double hi = Double.MIN_VALUE, lo = Double.MAX_VALUE;
        for (OhlcData b : bars) { hi = Math.max(hi, b.getHigh()); lo = Math.min(lo, b.getLow()); }
        /* open orders still get fit in so their SL/TP lines stay visible */
        for (BacktestTradingBridge.BTOrder o : openOrders) {
            // Pending orders still widen the range here, even though the price lines below skip
            // them.
            if (o == null || o.closed) continue;
            hi = Math.max(hi, o.openPrice);  lo = Math.min(lo, o.openPrice);
            if (o.sl > 0) { hi = Math.max(hi, o.sl); lo = Math.min(lo, o.sl); }
            if (o.tp > 0) { hi = Math.max(hi, o.tp); lo = Math.min(lo, o.tp); }
        }
        // Marker indices count from the start of the whole replay, so markers older than the
        // visible window are left out.
        int visibleFrom = Math.max(0, ohlcBars.size() - VISIBLE_BARS);
        synchronized (equityPoints) {
            for (double[] em : entryMarkers) {
                if (em[0] < visibleFrom) continue;
                hi = Math.max(hi, em[1]); lo = Math.min(lo, em[1]);
            }
            for (double[] xm : exitMarkers) {
                if (xm[0] < visibleFrom) continue;
                hi = Math.max(hi, xm[1]); lo = Math.min(lo, xm[1]);
            }
        }
        /* object types: 0 = vertical line, 1 = horizontal line, 2 = trend line */
        for (BSLEngine.BSLChartObject o : futureChartObjs) {
            // Only horizontal and trend lines on the main window affect the price range; vertical
            // lines have no price.
            if (o == null || o.subwindow != 0) continue;
            if (o.type != 2 && o.type != 1) continue;
            if (o.price1 > 0) { hi = Math.max(hi, o.price1); lo = Math.min(lo, o.price1); }
            if (o.type == 2 && o.price2 > 0) {
                hi = Math.max(hi, o.price2); lo = Math.min(lo, o.price2);
            }
        }
        // A flat range is widened by 1 to avoid dividing by zero in yOf.
        if (hi - lo < 1e-9) hi = lo + 1.0;
        // 4% padding keeps highs and lows off the plot edges.
        double pad = (hi - lo) * 0.04;
        final double priceTop = hi + pad, priceBottom = lo - pad;

        // Fixed space for the price axis (62 px), the time axis (20 px) and the status banner (18
        // px).
        double axisW = 62, timeH = 20, topPad = 18;
        double plotW = Math.max(20, cw - axisW);
        double plotH = Math.max(10, ch - topPad - timeH);
        int n = bars.size();
        // For example, plotW 500 with 160 bars gives slot 3.125 and body 1.875 px; bodies are at
        // least 1 px.
        double slot = plotW / n;               // width of one candle cell
        double bodyW = Math.max(1, slot * 0.6);

        // Maps a price to y: priceTop lands at topPad and priceBottom at topPad + plotH.
        java.util.function.DoubleUnaryOperator yOf = price ->
                topPad + (priceTop - price) / (priceTop - priceBottom) * plotH;

        /* horizontal grid + price axis */
        gc.setStroke(Color.web("#ECF0F1"));
        gc.setLineWidth(1.0);
        int gridLines = 5;
        for (int i = 0; i <= gridLines; i++) {
            double y = topPad + plotH * i / gridLines;
            gc.strokeLine(0, y, plotW, y);
        }
        gc.setStroke(Color.web("#D5DBDB"));
        // Divider between the plot and the price axis band.
        gc.strokeLine(plotW, 0, plotW, ch - timeH);           // axis divider
        gc.strokeLine(0, ch - timeH, cw, ch - timeH);

        /* candles */
        for (int i = 0; i < n; i++) {
            OhlcData b = bars.get(i);
            double cx = i * slot + slot / 2.0;
            double yH = yOf.applyAsDouble(b.getHigh()), yL = yOf.applyAsDouble(b.getLow());
            double yO = yOf.applyAsDouble(b.getOpen()), yC = yOf.applyAsDouble(b.getClose());
            // A doji (close == open) is drawn in the up colour.
            Color c = b.getClose() >= b.getOpen() ? Color.web("#2E86C1") : Color.web("#C0392B");
            gc.setStroke(c); gc.setFill(c);
            gc.setLineWidth(1.0);
            gc.strokeLine(cx, yH, cx, yL);
            // Bodies are at least 1 px tall so doji candles stay visible.
            gc.fillRect(cx - bodyW / 2.0, Math.min(yO, yC), bodyW, Math.max(1, Math.abs(yC - yO)));
        }

        /* EA chart objects on the main chart.
         * Horizontals: full-width line at price; trend lines: across the plot. */
        for (BSLEngine.BSLChartObject o : futureChartObjs) {
            if (o == null || o.subwindow != 0) continue;     // main chart only
            gc.setStroke(Color.web("#8E44AD"));
            gc.setLineWidth(1.0);
            gc.setLineDashes(2, 3);
            if (o.type == 1 && o.price1 > 0) {
                double y = yOf.applyAsDouble(o.price1);
                // Lines outside the plot area are skipped, along with their name label.
                if (y >= topPad && y <= topPad + plotH) {
                    gc.strokeLine(0, y, plotW, y);
                    if (o.name != null && !o.name.isEmpty()) {
                        gc.setFill(Color.web("#8E44AD"));
                        gc.fillText(o.name, 4, Math.max(topPad + 9, y - 3));
                    }
                }
            } else if (o.type == 2 && o.price1 > 0 && o.price2 > 0) {
                /* drawn from price1 at the left edge to price2 at the right edge */
                double y1 = yOf.applyAsDouble(o.price1), y2 = yOf.applyAsDouble(o.price2);
                // A trend line always spans the full plot width regardless of its times.
                gc.strokeLine(0, y1, plotW, y2);
            } else if (o.type == 0) {
                /* vertical line at the bar within 60 s of o.time1 */
                for (int i = 0; i < n; i++) {
                    OhlcData b = bars.get(i);
                    if (b.getTime() == null) continue;
                    // Matches the first bar within 60 s of time1; if no bar matches, nothing is
                    // drawn.
                    if (Math.abs(b.getTime().toEpochSecond(ZoneOffset.UTC) - o.time1) < 60) {
                        double x = i * slot + slot / 2.0;
                        gc.strokeLine(x, topPad, x, topPad + plotH);
                        break;
                    }
                }
            }
            // Reset after every object so dashes never carry over into the next drawing.
            gc.setLineDashes((double[]) null);
        }

        /* open orders: entry / SL / TP as price lines */
        for (BacktestTradingBridge.BTOrder o : openOrders) {
            if (o == null || o.closed || o.pending) continue;
            double yE = yOf.applyAsDouble(o.openPrice);
            // Type 0 orders get the buy colour; every other type gets the sell colour.
            gc.setStroke(o.type == 0 ? Color.web("#1E8449") : Color.web("#922B21"));
            gc.setLineWidth(1.0);
            gc.strokeLine(0, yE, plotW, yE);
            gc.setLineDashes(4, 4);
            if (o.sl > 0) {
                double ySl = yOf.applyAsDouble(o.sl);
                gc.setStroke(Color.web("#C0392B"));
                gc.strokeLine(0, ySl, plotW, ySl);
            }
            if (o.tp > 0) {
                double yTp = yOf.applyAsDouble(o.tp);
                gc.setStroke(Color.web("#229954"));
                gc.strokeLine(0, yTp, plotW, yTp);
            }
            gc.setLineDashes((double[]) null);
        }

        /* markers: entries = filled triangle (▲ green, ▼ red, at the fill
         * price); exits = small ✕ (cross), same grey for both sides. */
        int firstBarIdx = Math.max(0, ohlcBars.size() - VISIBLE_BARS);
        java.util.List<double[]> localEntries, localExits;
        synchronized (equityPoints) {
            localEntries = new java.util.ArrayList<>(entryMarkers);
            localExits   = new java.util.ArrayList<>(exitMarkers);
        }
        for (double[] em : localEntries) {
            // Converts the replay-wide bar index to a slot in the visible window; markers outside
            // it are skipped.
            int xi = (int) em[0] - firstBarIdx;
            if (xi < 0 || xi >= n) continue;
            double x = xi * slot + slot / 2.0;
            double y = yOf.applyAsDouble(em[1]);
            boolean isBuy = (int) em[2] == 0;
            gc.setFill(isBuy ? Color.web("#1E8449") : Color.web("#922B21"));
            // Marker size follows the slot width but stays between 4 and 8 px.
            double s = Math.max(4, Math.min(8, slot));
            if (isBuy) {   // ▲ below the fill price, pointing up
                gc.fillPolygon(new double[]{x - s/2, x + s/2, x},
                               new double[]{y + s, y + s, y}, 3);
            } else {       // ▼ above the fill price, pointing down
                gc.fillPolygon(new double[]{x - s/2, x + s/2, x},
                               new double[]{y - s, y - s, y}, 3);
            }
        }
        for (double[] xm : localExits) {
            int xi = (int) xm[0] - firstBarIdx;
            if (xi < 0 || xi >= n) continue;
            double x = xi * slot + slot / 2.0;
            double y = yOf.applyAsDouble(xm[1]);
            gc.setStroke(Color.web("#5D6D7E"));
            gc.setLineWidth(1.4);
            // Exit crosses keep a fixed size regardless of zoom.
            double s = 3.5;
            gc.strokeLine(x - s, y - s, x + s, y + s);
            gc.strokeLine(x - s, y + s, x + s, y - s);
        }

        /* axis labels (on the divider band) */
        gc.setFill(Color.web("#F8F9F9"));
        // Covers anything drawn past plotW so the axis labels sit on a clean band.
        gc.fillRect(plotW + 1, 0, cw - plotW, ch - timeH);
        gc.setFill(Color.web("#566573"));
        // The decimal count is chosen from the top price and used for every label, using the same
        // thresholds as formatPrice.
        int priceDec = decimalsFor(priceTop);
        for (int i = 0; i <= gridLines; i++) {
            double price = priceTop - (priceTop - priceBottom) * i / gridLines;
            gc.fillText(formatFixed(price, priceDec), plotW + 6, topPad + plotH * i / gridLines + 4);
        }
        /* last-price tag */
        OhlcData last = bars.get(bars.size() - 1);
        double yLast = yOf.applyAsDouble(last.getClose());
        gc.setFill(Color.web("#2C3E50"));
        gc.fillRect(plotW + 1, yLast - 8, cw - plotW, 16);
        gc.setFill(Color.WHITE);
        gc.fillText(formatFixed(last.getClose(), priceDec), plotW + 6, yLast + 4);

        /* time axis */
        gc.setFill(Color.web("#F8F9F9"));
        gc.fillRect(0, ch - timeH + 1, cw, timeH);
        gc.setFill(Color.web("#566573"));
        // About one time label per 110 px, with at least 2.
        int labelCount = Math.max(2, (int) (plotW / 110));
        for (int i = 0; i <= labelCount; i++) {
            // Evenly spaced indices, e.g. n=160 and 4 labels give 0, 40, 80, 119, 159.
            int idx = (int) Math.round(i * (double) (n - 1) / labelCount);
            if (idx < 0 || idx >= n) continue;
            OhlcData b = bars.get(idx);
            if (b.getTime() == null) continue;
            double x = idx * slot + slot / 2.0;
            // x is clamped so labels do not run past the left edge or into the price axis.
            gc.fillText(b.getTime().format(axisTimeFormat), Math.max(2, Math.min(x - 26, plotW - 62)), ch - 6);
            gc.setStroke(Color.web("#E5E8E8"));
            gc.strokeLine(x, ch - timeH, x, ch - timeH + 4);
        }

        /* status banner top-left: bar # + equity + balance + open-trade count */
        double deposit = parseDoubleOr(depositField.getText(), 0);
        double equityDelta = futureEq - deposit;
        double balanceDelta = futureBal - deposit;
        double sx = 6;
        gc.setFill(Color.web("#2C3E50"));
        String l1 = "Bar " + ohlcBars.size() + "    ";
        // Text width is estimated as 0.62 × font size per character, which is enough to place the
        // next segment after the previous one.
        gc.fillText(l1, sx, 12); sx += gc.getFont().getSize() * 0.62 * l1.length();
        gc.setFill(Color.web("#2C3E50"));
        String l2 = "Equity ";
        gc.fillText(l2, sx, 12); sx += gc.getFont().getSize() * 0.62 * l2.length();
        gc.setFill(equityDelta >= 0 ? Color.web("#1E8449") : Color.web("#C0392B"));
        String l3 = moneyFormat.format(futureEq) + (equityDelta >= 0 ? "  (+" : "  (")
                + moneyFormat.format(equityDelta) + ")    ";
        gc.fillText(l3, sx, 12); sx += gc.getFont().getSize() * 0.62 * l3.length();
        gc.setFill(Color.web("#2C3E50"));
        String l4 = "Balance ";
        gc.fillText(l4, sx, 12); sx += gc.getFont().getSize() * 0.62 * l4.length();
        gc.setFill(balanceDelta >= 0 ? Color.web("#1E8449") : Color.web("#C0392B"));
        String l5 = moneyFormat.format(futureBal) + "    ";
        gc.fillText(l5, sx, 12); sx += gc.getFont().getSize() * 0.62 * l5.length();
        gc.setFill(Color.web("#2C3E50"));
        gc.fillText("Open " + openOrders.size(), sx, 12);
    }

    /* Price-axis helpers for the replay chart */
    private static int decimalsFor(double price) {
        // Same thresholds as formatPrice, so axis labels and table prices use the same precision.
        double abs = Math.abs(price);
        if (abs >= 1000) return 2;
        if (abs >= 100)  return 3;
        if (abs >= 10)   return 4;
        return 5;
    }
    private static String formatFixed(double price, int decimals) {
        return String.format("%." + decimals + "f", price);
    }

    /**
     * Returns early on a zero-sized canvas; the size listeners redraw once it has a size.
     */
    private void drawEmptyEquity() {
        GraphicsContext gc = equityCanvas.getGraphicsContext2D();
        double width  = equityCanvas.getWidth();
        double height = equityCanvas.getHeight();
        if (width <= 0 || height <= 0) return;

        gc.setFill(Color.web("#FFFFFF"));
        gc.fillRect(0, 0, width, height);
        gc.setStroke(Color.web("#ECF0F1"));
        gc.strokeRect(0.5, 0.5, width - 1, height - 1);
        gc.setFill(Color.web("#BDC3C7"));
        gc.fillText("Equity curve appears here after the run.", 14, height / 2);
    }

    /* ==================== STATS TABLE HELPERS ==================== */

    private static Label createValueLabel() {
        // "—" is shown until a run writes a value.
        Label label = new Label("—");
        label.setStyle("-fx-text-fill:#2C3E50; -fx-font-size:12px; "
                + "-fx-font-family:'Consolas','Courier New',monospace;");
        return label;
    }

    private static Label createTitleLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill:#2C3E50; -fx-font-size:12px; -fx-font-weight:bold;");
        return label;
    }

    /**
     * A null value2 leaves columns 2–3 of the row empty.
     */
    private void addStatRow(GridPane pane, int row, String title1, Label value1,
                            String title2, Label value2) {
        Label titleLabel1 = new Label(title1);
        titleLabel1.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:12px;");
        pane.add(titleLabel1, 0, row);
        pane.add(value1,      1, row);

        if (value2 != null) {
            Label titleLabel2 = new Label(title2);
            titleLabel2.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:12px;");
            pane.add(titleLabel2, 2, row);
            pane.add(value2,      3, row);
        }
    }

    /**
     * Same font as the value labels; only the colour and weight change.
     */
    private static String statStyle(boolean positive) {
        return "-fx-font-size:12px; -fx-font-family:'Consolas','Courier New',monospace; "
                + "-fx-text-fill:" + (positive ? "#27AE60" : "#C0392B") + "; "
                + "-fx-font-weight:bold;";
    }

    private static String formatOneDecimal(double value) {
        // A fresh DecimalFormat per call; e.g. 66.666 gives "66.7".
        return new DecimalFormat("0.0").format(value);
    }

    private static String formatTwoDecimals(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    private static double parseDoubleOr(String text, double fallback) {
        // Null or unparsable text returns the fallback, because every exception is caught.
        try { return Double.parseDouble(text.trim()); } catch (Exception ignored) { return fallback; }
    }

    /* ==================== HELPERS ==================== */

    /** Derives the symbol's digit count from the most decimals among the
     *  last 120 bar closes (2 if none carry decimals, at most 8). */
    private int computeDigits(List<OhlcData> bars) {
        // Decimals are read from up to the last 120 closes. For example, 1.2345 and 1.23456 give
        // 5. If no close has decimals the result is 2, and it is capped at 8.
        int maxDecimals = 0;
        int checked = Math.min(bars.size(), 120);
        for (int i = bars.size() - checked; i < bars.size(); i++) {
            if (i < 0) continue;
            double close = bars.get(i).getClose();
            // Non-positive closes are skipped.
            if (close <= 0) continue;
            // valueOf goes through Double.toString, so 0.1 yields "0.1" rather than its binary
            // expansion, and 105.0 strips to "105".
            BigDecimal value = BigDecimal.valueOf(close).stripTrailingZeros();
            String text = value.toPlainString();
            int dot = text.indexOf('.');
            if (dot >= 0) maxDecimals = Math.max(maxDecimals, text.length() - dot - 1);
        }
        if (maxDecimals == 0) maxDecimals = 2;
        return Math.min(maxDecimals, 8);
    }

    /** Parses a textual timeframe into minutes (M1=1, M30=30, H1=60, H4=240, D1=1440, W1=10080, MN=43200). */
    private int timeframeMinutes(String tf) {
        // Null falls back to 60 minutes.
        if (tf == null) return 60;
        switch (tf.trim().toUpperCase()) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            case "W1": return 10080;
            case "MN":
            case "MN1": return 43200;
            default: {
                try {
                    String norm = tf.trim().toUpperCase();
                    // Unlisted forms are parsed by prefix, e.g. "M2" gives 2, "H12" gives 720 and
                    // "D2" gives 2880. Anything else, such as "W2", gives 60.
                    if (norm.startsWith("M")) return Integer.parseInt(norm.substring(1));
                    if (norm.startsWith("H")) return Integer.parseInt(norm.substring(1)) * 60;
                    if (norm.startsWith("D")) return Integer.parseInt(norm.substring(1)) * 1440;
                } catch (Exception ignored) { /* fall through */ }
                return 60;
            }
        }
    }

    /** Loads the robot script — auto-detects UTF-8 / UTF-16LE / UTF-16BE BOMs. */
    private String readRobotSource(File robotFile) throws IOException {
        // The whole file is read into memory before the BOM check.
        byte[] data = Files.readAllBytes(robotFile.toPath());
        /* UTF-8 BOM */
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        }
        /* UTF-16 LE BOM */
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        }
        /* UTF-16 BE BOM */
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        }
        /* No BOM — best-effort UTF-8 */
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Attaches the tester to {@code owner} via {@code initOwner} and positions
     *  it next to the owner once shown. */
    private void attachOwner(Window owner) {
        this.owner = owner;
        if (owner != null) {
            // initOwner throws once the stage is showing. Any failure is ignored and the window
            // stays unowned.
            try { initOwner(owner); } catch (Exception ignored) { /* owner could not be set */ }
            // Deferred with runLater so the window's real size is known when it is positioned.
            setOnShown(e -> Platform.runLater(this::positionNearOwner));
        }
    }

    /** Places this window 50 px right of and below its owner's top-left
     *  corner, clamped to the primary screen's visual bounds, and brings it
     *  to the front. */
    private void positionNearOwner() {
        // An unowned window keeps the position the platform gives it.
        if (owner == null) return;
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Before the first layout the width and height can be NaN or 0, so the minimums act as a
        // floor.
        double w = Math.max(getWidth(),  getMinWidth());
        double h = Math.max(getHeight(), getMinHeight());
        double x = owner.getX() + 50;
        double y = owner.getY() + 50;
        if (x < screen.getMinX()) x = screen.getMinX() + 10;
        if (y < screen.getMinY()) y = screen.getMinY() + 10;
        // The clamps keep the window on the primary screen, which is not necessarily the screen
        // the owner is on.
        if (x + w > screen.getMaxX()) x = screen.getMaxX() - w - 10;
        if (y + h > screen.getMaxY()) y = screen.getMaxY() - h - 10;
        setX(x);
        setY(y);
        toFront();
    }
}
