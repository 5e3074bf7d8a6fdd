/*
 * Runs a backtest window: the user picks a robot source file, a symbol, account settings, a speed
 * and an optional date range, and startRun reads the robot text, then on a background thread loads
 * bars from the DataSource, builds the runtime tester engine with those settings plus any input
 * overrides, and starts it with a TesterListener. Run state lives in package-private fields that
 * TesterListener can reach, because it is handed this window. The list fields are guarded by
 * locking on bars or on balancePoints, and the drawing methods copy them under those locks before
 * painting. drawReplay paints the newest bars with orders and chart objects, drawBalanceChart
 * paints the live account lines until latestStats is set, and after that drawEquityCurve and
 * showStats show the final result. stopRun only sets a flag and cancels the engine; controls go
 * back to idle through setRunning(false), which the load thread itself calls only on its early
 * exits.
 */
package com.zalronix.chart.dom;

import com.zalronix.bsl.runtime.BacktestBroker;
import com.zalronix.bsl.runtime.BacktestResult;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.chart.data.OhlcData;
import com.zalronix.ui.UiHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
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
import javafx.util.StringConverter;

/**
 * Non-modal window that loads history through a DataSource and runs a robot file in a
 * the runtime StrategyTester off the FX thread. It shows progress, statistics, a candle replay and an account
 * graph. Package-private members are reachable from TesterListener and TradeRowCell, which are handed
 * this window.
 */
public class StrategyTester extends Stage {

    /**
     * Default folder scanned for robot files, built from the user.home property with the platform
     * separator. reloadRobots always resets robotsFolder to this path, while browseRobot can point
     * robotsFolder at another folder until the next reload.
     */
    private static final String ROBOTS_DIR = System.getProperty("user.home") + File.separator + "AppData" +
            File.separator + "Roaming" + File.separator + "AcmeTerminal" + File.separator + "Trading" + File.separator + "Robots";

    /**
     * Supplies bars for one symbol and timeframe. startRun calls it on a background thread,
     * passing null bounds when the date range box is unticked, and treats a thrown exception, a
     * null list or fewer than two bars as a failed load.
     */
    public interface DataSource {
        List<OhlcData> load(String symbol, String tf, java.time.LocalDateTime from, java.time.LocalDateTime to);
    }

    /**
     * Fixed at construction: a null symbol becomes empty and a null timeframe becomes H1. The
     * timeframe is shown read-only and used for every run, while the symbol only seeds symbolBox,
     * which the user may edit.
     */
    private final String symbol;
    private final String timeframe;
    private final DataSource dataSource;
    /**
     * Kept so centerOnOwner can place the window once it is shown; when it is null no positioning
     * happens.
     */
    private javafx.stage.Window owner;

    private final ComboBox<String> robotBox = new ComboBox<>();
    private final ComboBox<String> symbolBox = new ComboBox<>();
    /**
     * These fields hold plain text. startRun parses each one with parseOr and falls back to the
     * same number shown here when the text is not a valid number.
     */
    private final TextField depositField = new TextField("10000");
    private final TextField spreadField = new TextField("0");
    private final TextField leverageField = new TextField("100");
    private final TextField contractField = new TextField("100000");
    /**
     * The starting value 0 is the slow end of the range: speedToDelay(0) gives 200 ms per bar, and
     * buildLayout replaces the label text to match.
     */
    private final Slider speedSlider = new Slider(0, 200, 0);
    private final Label speedLabel = new Label("Max speed");
    private final CheckBox dateRangeBox = new CheckBox("Use date range");
    private final DatePicker fromDatePicker = new DatePicker();
    private final DatePicker toDatePicker = new DatePicker();

    private final Button startButton = new Button("Start");
    private final Button pauseButton = new Button("Pause");
    private final Button stopButton = new Button("Stop");
    private final Button tradesButton = new Button("Trades");
    /**
     * Package-private so TesterListener can update progress and status. Like every control they
     * are touched on the FX thread, which is why the load thread wraps its updates in
     * Platform.runLater.
     */
    final ProgressBar progressBar = new ProgressBar(0);
    final Label statusLabel = new Label("Idle");

    private final Label netProfitLabel = newValueLabel();
    private final Label grossProfitLabel = newValueLabel();
    private final Label grossLossLabel = newValueLabel();
    private final Label totalTradesLabel = newValueLabel();
    private final Label winRateLabel = newValueLabel();
    private final Label profitFactorLabel = newValueLabel();
    private final Label expectedPayoffLabel = newValueLabel();
    private final Label maxDrawdownLabel = newValueLabel();
    private final Label largestWinLabel = newValueLabel();
    private final Label largestLossLabel = newValueLabel();
    private final Label finalBalanceLabel = newValueLabel();
    private final Label barsTestedLabel = newValueLabel();

    /**
     * The initial size is replaced once buildLayout binds width and height to the wrapping pane.
     */
    private final Canvas equityCanvas = new Canvas(560, 220);

    private final Canvas replayCanvas = new Canvas(560, 260);
    /**
     * Read once per run and passed to engine.setVisualMode; its checked state is stored in and
     * restored from user Preferences.
     */
    final CheckBox visualModeBox = new CheckBox("Visual mode (watch the replay)");
    /**
     * Bars replayed so far. This list is also the lock for closedOrders, pendingOrders,
     * depositAmount and baselineBalance, which drawReplay copies together in one synchronized
     * block.
     */
    final List<OhlcData> bars = new ArrayList<>();
    /**
     * Replaced with a new list at each run start rather than cleared, so any earlier reference
     * keeps the previous run's orders.
     */
    List<BacktestBroker.Order> closedOrders = new ArrayList<>();

    /**
     * drawReplay shows depositAmount as the equity figure and baselineBalance as the balance
     * figure in its header line; startRun sets both to the deposit.
     */
    double depositAmount;
    double baselineBalance;

    volatile long lastRenderTime = 0L;

    /**
     * Size of the replay window. Only the newest 160 bars are drawn, and marker indexes are
     * shifted by bars.size() - 160, floored at 0. With 500 bars replayed the base is 340, so a
     * marker at bar 345 lands in column 5.
     */
    private static final int VISIBLE_BARS = 160;

    /**
     * Each point's value is read from index 1 when scaling the charts. This list is also the lock
     * for equityPoints, barIndexByTime, both marker lists and barsSeen.
     */
    final List<double[]> balancePoints = new ArrayList<>();

    final List<double[]> equityPoints = new ArrayList<>();

    final java.util.Map<Long, Integer> barIndexByTime = new java.util.HashMap<>();

    /**
     * Both marker lists hold absolute bar indexes, so drawReplay subtracts the window base and
     * skips markers that have scrolled out of the visible bars.
     */
    final List<double[]> closeMarkers = new ArrayList<>();

    final List<double[]> openMarkers = new ArrayList<>();

    private int barsSeen = 0;

    /**
     * Chart objects drawn over the replay: only those in subwindow 0 are drawn, as horizontal
     * lines, sloped lines or vertical lines matched to a bar time.
     */
    List<BSLEngine.BSLChartObject> pendingOrders = new ArrayList<>();

    /**
     * Source of the order lists read by showTrades and updateStats. The load thread sets it to
     * null before a run starts, so both show nothing until it is set again; volatile so that write
     * is seen on the FX thread.
     */
    volatile BacktestBroker activeRun;

    /**
     * Input values chosen in the Robot inputs dialog, keyed by input name in declaration order.
     * They persist across runs and are copied into the engine settings at each start; the robot
     * file itself is never written.
     */
    private final java.util.LinkedHashMap<String, Object> paramOverrides = new java.util.LinkedHashMap<>();

    /**
     * Running drawdown state for updateStats, reset to the deposit and zero at each run start.
     */
    private double peakEquity;
    private double maxDrawdown;
    private double maxDrawdownPct;

    private File robotsFolder = new File(ROBOTS_DIR);
    /**
     * Set by picking a name in robotBox or by Browse; null until one of those happens.
     */
    private File selectedRobot = null;

    /**
     * Created on the load thread for each run and kept afterwards, so the speed slider, Pause and
     * Stop act on whichever engine is current.
     */
    com.zalronix.bsl.runtime.StrategyTester engine;
    /**
     * Checked by the load thread just before the engine starts, so pressing Stop while history is
     * loading ends the run before the engine is started.
     */
    private volatile boolean stopRequested;
    /**
     * Once set, the equity canvas shows the final curve through drawEquityCurve and
     * drawBalanceChart does nothing; startRun clears it.
     */
    BacktestResult latestStats = null;

    private static final String PREF_VISUAL_MODE = "tester.visualMode";

    /**
     * Grouped two-decimal format, for example 12345.6 shows as 12,345.60; package-private so other
     * classes in this package can use it.
     */
    static final DecimalFormat MONEY_FORMAT = new DecimalFormat("#,##0.00");
    /**
     * Both formats share one pattern; TIME_FORMAT formats trade times from epoch seconds and
     * BAR_TIME_FORMAT formats the replay's time axis.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd MMM HH:mm");
    private static final DateTimeFormatter BAR_TIME_FORMAT = DateTimeFormatter.ofPattern("dd MMM HH:mm");

    /**
     * Builds the layout first and attaches the owner afterwards, so the owner is set before the
     * window is first shown.
     */
    public StrategyTester(String symbol, String timeframe, List<String> symbols, DataSource dataSource, Window owner) {
        this.symbol = symbol != null ? symbol : "";
        this.timeframe = timeframe != null ? timeframe : "H1";
        this.dataSource = dataSource;
        buildLayout(symbols);
        attachOwner(owner);
    }

    /**
     * Builds the window in one pass: a left column with the form, the date range, the buttons,
     * progress and the statistics grid inside a scroll pane, and a right column with the replay
     * canvas, which grows, above the equity canvas, which stays between 140 and 240 high.
     * Listeners tie the robot box, symbol box, speed slider, date checkbox and visual mode box to
     * state and to redraws.
     */
    private void buildLayout(List<String> symbols) {
        setTitle("Strategy Tester");
        setResizable(true);
        setMinWidth(900);
        setMinHeight(520);
        initModality(Modality.NONE);

        robotBox.setPromptText("Select robot...");
        robotBox.setPrefWidth(220);
        // Filled before the action handler is attached, so the initial fill does not set
        // selectedRobot.
        reloadRobots();
        robotBox.setOnAction(e -> {
            String name = robotBox.getValue();
            // The box stores only file names, so a pick rebuilds the file against whatever
            // robotsFolder holds at that moment.
            if (name != null) selectedRobot = new File(robotsFolder, name);
        });
        Button reloadBtn = new Button("⟳");
        reloadBtn.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        reloadBtn.setOnAction(e -> reloadRobots());
        Button browseBtn = new Button("Browse...");
        browseBtn.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        browseBtn.setOnAction(e -> browseRobot());

        symbolBox.setEditable(true);
        symbolBox.setPrefWidth(160);
        // Blank, null and repeated names are skipped, so each symbol appears once.
        if (symbols != null) {
            for (String s : symbols) {
                if (s != null && !s.isEmpty() && !symbolBox.getItems().contains(s))
                    symbolBox.getItems().add(s);
            }
        }
        // The window's own symbol is put first when the supplied list lacks it.
        if (!symbol.isEmpty() && !symbolBox.getItems().contains(symbol))
            symbolBox.getItems().add(0, symbol);
        symbolBox.setValue(symbol);
        // Seeds the contract size from the symbol name; for example a gold symbol gives 100
        // instead of the default 100000.
        contractField.setText(formatNumber(contractSizeFor(symbol)));
        // Every symbol change overwrites the contract field, replacing any value typed earlier; a
        // blank or null value leaves it alone.
        symbolBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && !newVal.trim().isEmpty())
                contractField.setText(formatNumber(contractSizeFor(newVal.trim())));
        });

        GridPane form = new GridPane();
        form.setHgap(8);
        form.setVgap(8);
        form.setPadding(new Insets(12));
        int row = 0;
        form.add(captionLabel("Robot:"), 0, row);
        javafx.scene.layout.HBox robotRow = new javafx.scene.layout.HBox(6, robotBox, reloadBtn, browseBtn);
        robotRow.setAlignment(Pos.CENTER_LEFT);
        form.add(robotRow, 1, row, 3, 1);
        row++;

        form.add(captionLabel("Symbol:"), 0, row);
        form.add(symbolBox, 1, row);
        form.add(captionLabel("Timeframe:"), 2, row);
        form.add(boldLabel(timeframe), 3, row);
        row++;

        form.add(captionLabel("Deposit:"), 0, row);
        form.add(depositField, 1, row);
        form.add(captionLabel("Spread (pts):"), 2, row);
        form.add(spreadField, 3, row);
        row++;

        form.add(captionLabel("Leverage:"), 0, row);
        form.add(leverageField, 1, row);
        form.add(captionLabel("Contract:"), 2, row);
        form.add(contractField, 3, row);
        row++;
        Button inputsBtn = new Button("Robot inputs...");
        inputsBtn.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        inputsBtn.setOnAction(e -> showRobotInputs());
        inputsBtn.setTooltip(new Tooltip("Change the robot's parameters for this test only.\n" +
                "The robot file on disk is not modified."));
        form.add(captionLabel("Params:"), 0, row);
        form.add(inputsBtn, 1, row);
        row++;

        // The delay is pushed to a running engine immediately, so the speed can change mid-run;
        // before any run only the label changes.
        speedSlider.valueProperty().addListener((obs, a, b) -> {
            int delay = speedToDelay(b.doubleValue());
            speedLabel.setText(speedText(delay));
            if (engine != null) engine.setSpeedDelayMs(delay);
        });
        // Setting 0 when the value is already 0 fires no change event, so the label is set by hand
        // just after.
        speedSlider.setValue(0);
        speedLabel.setText(speedText(speedToDelay(0)));
        form.add(captionLabel("Speed:"), 0, row);
        visualModeBox.setText("Visual mode — draw the candles");
        visualModeBox.setStyle("-fx-font-size:11px; -fx-text-fill:#16202c; -fx-font-weight:bold;");
        visualModeBox.setTooltip(new Tooltip(
                "Off: the test runs at full speed and only the account graph is drawn.\n" +
                        "On: every candle is drawn as it is replayed, with entries and exits."));

        speedLabel.setMinWidth(Region.USE_PREF_SIZE);
        visualModeBox.setMinWidth(Region.USE_PREF_SIZE);

        javafx.scene.layout.HBox speedRow = new javafx.scene.layout.HBox(10, speedSlider, speedLabel);
        speedRow.setAlignment(Pos.CENTER_LEFT);
        form.add(speedRow, 1, row, 3, 1);
        row++;
        form.add(visualModeBox, 1, row, 3, 1);

        // Pause and Stop start disabled; setRunning toggles them together with Start.
        pauseButton.setDisable(true);
        stopButton.setDisable(true);
        startButton.setOnAction(e -> startRun());
        pauseButton.setOnAction(e -> togglePause());
        stopButton.setOnAction(e -> stopRun());
        tradesButton.setOnAction(e -> showTrades());
        startButton.getStyleClass().add("bs-btn-primary");
        pauseButton.getStyleClass().add("bs-btn-ghost");
        stopButton.getStyleClass().add("bs-btn-red");
        tradesButton.getStyleClass().add("bs-btn-ghost");
        javafx.scene.layout.HBox buttonRow = new javafx.scene.layout.HBox(10, startButton, pauseButton, stopButton, tradesButton);
        buttonRow.setPadding(new Insets(10, 12, 8, 12));
        buttonRow.setAlignment(Pos.CENTER_LEFT);

        progressBar.setMaxWidth(Double.MAX_VALUE);
        javafx.scene.layout.VBox progressColumn = new javafx.scene.layout.VBox(4, progressBar, statusLabel);
        progressColumn.setPadding(new Insets(0, 12, 8, 12));

        GridPane stats = new GridPane();
        stats.setHgap(14);
        stats.setVgap(6);
        stats.setPadding(new Insets(8, 12, 12, 12));
        int srow = 0;
        addStatRow(stats, srow++, "Net profit", netProfitLabel, "Total trades", totalTradesLabel);
        addStatRow(stats, srow++, "Gross profit", grossProfitLabel, "Winning %", winRateLabel);
        addStatRow(stats, srow++, "Gross loss", grossLossLabel, "Profit factor", profitFactorLabel);
        addStatRow(stats, srow++, "Expected payoff", expectedPayoffLabel, "Max drawdown", maxDrawdownLabel);
        addStatRow(stats, srow++, "Largest win", largestWinLabel, "Largest loss", largestLossLabel);
        addStatRow(stats, srow++, "Final balance", finalBalanceLabel, "Bars tested", barsTestedLabel);

        // Default range is the last three months up to today, but it is only used while the Use
        // date range box is ticked.
        toDatePicker.setValue(LocalDate.now());
        fromDatePicker.setValue(LocalDate.now().minusMonths(3));
        fromDatePicker.setDisable(true);
        toDatePicker.setDisable(true);
        fromDatePicker.setPrefWidth(140);
        toDatePicker.setPrefWidth(140);
        final java.time.format.DateTimeFormatter DPFMT =
                java.time.format.DateTimeFormatter.ofPattern("yyyy.MM.dd");
        // Accepts '-', '/' or '.' as date separators when typing a date.
        StringConverter<LocalDate> LDCONV = new StringConverter<LocalDate>() {
            public String toString(LocalDate d) { return d == null ? "" : DPFMT.format(d); }
            public LocalDate fromString(String s) {
                // Blank or unparseable text yields null, and startRun then leaves that side of the
                // range open.
                if (s == null || s.trim().isEmpty()) return null;
                String t = s.trim().replace('-', '.').replace('/', '.');
                try { return LocalDate.parse(t, DPFMT); } catch (Exception ex) { return null; }
            }
        };
        fromDatePicker.setConverter(LDCONV);
        toDatePicker.setConverter(LDCONV);
        fromDatePicker.setPromptText("yyyy.mm.dd");
        toDatePicker.setPromptText("yyyy.mm.dd");
        // The pickers follow the checkbox only while idle; setRunning also disables them during a
        // run.
        dateRangeBox.selectedProperty().addListener((obs, ov, nv) -> {
            fromDatePicker.setDisable(!nv);
            toDatePicker.setDisable(!nv);
        });
        dateRangeBox.setMinWidth(Region.USE_PREF_SIZE);
        javafx.scene.layout.HBox dateRow = new javafx.scene.layout.HBox(8,
                captionLabel("From:"), fromDatePicker, captionLabel("To:"), toDatePicker);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.layout.VBox dateBox = new javafx.scene.layout.VBox(6, dateRangeBox, dateRow);
        dateBox.setPadding(new Insets(0, 12, 8, 12));

        javafx.scene.layout.VBox leftColumn = new javafx.scene.layout.VBox(
                form, dateBox, new Separator(), buttonRow, progressColumn, new Separator(), stats);
        leftColumn.setMinWidth(430);
        leftColumn.setPrefWidth(440);

        ScrollPane leftScroll = new ScrollPane(leftColumn);
        leftScroll.setFitToWidth(true);
        leftScroll.setStyle("-fx-background:#FFFFFF; -fx-background-color:#FFFFFF;");
        leftScroll.setMinWidth(450);
        leftScroll.setPrefWidth(450);

        Label replayTitle = new Label("Replay");
        replayTitle.getStyleClass().add("bs-sectitle");
        replayTitle.setPadding(new Insets(10, 12, 4, 12));
        Pane replayWrap = new Pane(replayCanvas);
        replayWrap.setStyle("-fx-background-color:#FFFFFF;");
        // A canvas does not repaint itself, so its size follows the pane and each size change
        // triggers a full redraw.
        replayCanvas.widthProperty().bind(replayWrap.widthProperty());
        replayCanvas.heightProperty().bind(replayWrap.heightProperty());
        javafx.beans.InvalidationListener replayRedraw = o -> drawReplay();
        replayCanvas.widthProperty().addListener(replayRedraw);
        replayCanvas.heightProperty().addListener(replayRedraw);
        VBox.setVgrow(replayWrap, Priority.ALWAYS);
        replayWrap.setMinHeight(240);

        Label equityTitle = new Label("Equity / Balance");
        equityTitle.getStyleClass().add("bs-sectitle");
        equityTitle.setPadding(new Insets(10, 12, 4, 12));
        Pane equityWrap = new Pane(equityCanvas);
        equityWrap.setStyle("-fx-background-color:#FFFFFF;");
        equityCanvas.widthProperty().bind(equityWrap.widthProperty());
        equityCanvas.heightProperty().bind(equityWrap.heightProperty());
        // During a run latestStats is null, so a resize draws the empty placeholder until the next
        // drawBalanceChart call repaints the live lines.
        javafx.beans.InvalidationListener equityRedraw = o -> {
            if (latestStats != null) drawEquityCurve(latestStats); else drawEmptyChart();
        };
        equityCanvas.widthProperty().addListener(equityRedraw);
        equityCanvas.heightProperty().addListener(equityRedraw);
        equityWrap.setPrefHeight(190);
        equityWrap.setMinHeight(140);
        equityWrap.setMaxHeight(240);
        // NEVER keeps the equity pane within its preferred range while the replay pane takes the
        // extra height.
        javafx.scene.layout.VBox.setVgrow(equityWrap, Priority.NEVER);

        VBox rightColumn = new VBox(replayTitle, replayWrap, equityTitle, equityWrap);
        rightColumn.setStyle("-fx-background-color:#FFFFFF;");
        HBox.setHgrow(rightColumn, Priority.ALWAYS);

        HBox body = new HBox(leftScroll, new Separator(javafx.geometry.Orientation.VERTICAL), rightColumn);
        HBox.setHgrow(rightColumn, Priority.ALWAYS);
        VBox.setVgrow(body, Priority.ALWAYS);

        VBox root = new VBox(buildHeader(), body);
        root.getStyleClass().add("bs-root");

        // The visual mode choice persists per user under this class's package node and defaults to
        // on; one listener stores changes and another redraws the replay so its placeholder text
        // matches.
        java.util.prefs.Preferences prefsT =
                java.util.prefs.Preferences.userNodeForPackage(StrategyTester.class);
        visualModeBox.setSelected(prefsT.getBoolean(PREF_VISUAL_MODE, true));
        visualModeBox.selectedProperty().addListener((obs, ov, nv) -> prefsT.putBoolean(PREF_VISUAL_MODE, nv));
        visualModeBox.selectedProperty().addListener((obs, ov, nv) -> drawReplay());

        Scene scene = new Scene(root, 1120, 720);
        UiHelper.applyTheme(scene);
        setScene(scene);
        // If the canvas has no size yet this returns at once, and the size listeners draw the
        // placeholder after layout.
        drawEmptyChart();
    }

    private Region buildHeader() {
        return UiHelper.createHeader("Backtesting", "Strategy Tester", "▶");
    }

    private static Label captionLabel(String t) {
        Label l = new Label(t);
        l.getStyleClass().add("bs-lbl");
        l.setMinWidth(Region.USE_PREF_SIZE);
        return l;
    }

    /**
     * Rebuilds the list from the default folder each time, discarding names added by Browse.
     */
    private void reloadRobots() {
        robotBox.getItems().clear();
        robotsFolder = new File(ROBOTS_DIR);
        if (robotsFolder.isDirectory()) {
            // Accepts .bsl and .bse in any letter case; listFiles returns null on an I/O error,
            // which leaves the list empty.
            File[] files = robotsFolder.listFiles((dir, name) -> {
                String n = name.toLowerCase();
                return n.endsWith(".bsl") || n.endsWith(".bse");
            });
            if (files != null) {
                // Files sort by path, so names appear alphabetically.
                java.util.Arrays.sort(files);
                for (File f : files) robotBox.getItems().add(f.getName());
            }
        }
        if (robotBox.getItems().isEmpty()) {
            statusLabel.setText("No robots found in the Robots folder. Use Browse...");
        }
    }

    /**
     * A chosen file becomes the selection directly, its folder becomes robotsFolder, and its name
     * is added to the box if missing and selected.
     */
    private void browseRobot() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(com.zalronix.i18n.TranslationManager.translate("Choose BSL Robot"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                com.zalronix.i18n.TranslationManager.translate("BSL Robot (*.bsl, *.bse)"), "*.bsl", "*.bse"));
        if (robotsFolder.isDirectory()) chooser.setInitialDirectory(robotsFolder);
        File file = chooser.showOpenDialog(this);
        if (file == null) return;
        selectedRobot = file;
        robotsFolder = file.getParentFile();
        if (!robotBox.getItems().contains(file.getName())) robotBox.getItems().add(file.getName());
        robotBox.setValue(file.getName());
    }

    // The slider runs from slow (left) to fast (right); the delay is its inverse.
    private static int speedToDelay(double slider0to200) {
        // Rounds the slider, subtracts it from 200 and clamps the result to 0..200. A slider value
        // of 150 gives 50 ms per bar, 200 gives no delay, and 0 gives 200 ms.
        return Math.max(0, Math.min(200, 200 - (int) Math.round(slider0to200)));
    }

    private static String speedText(int delayMs) {
        if (delayMs <= 0) return "Max speed (no delay)";
        if (delayMs >= 200) return "200 ms per bar (slowest)";
        return delayMs + " ms per bar";
    }

    /**
     * Drops the decimal part only for whole numbers, so 100000.0 prints as 100000 while 0.5 stays
     * 0.5.
     */
    private static String formatNumber(double v) {
        return (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }

    // Guesses a default contract size from the symbol name.
    private static double contractSizeFor(String symbol) {
        if (symbol == null) return 100000;
        String s = symbol.toUpperCase().replace("/", "").replace(".", "");
        if (s.startsWith("XAU") || s.contains("GOLD")) return 100;
        if (s.startsWith("XAG") || s.contains("SILVER")) return 5000;
        if (s.startsWith("XPT") || s.startsWith("XPD")) return 100;
        if (s.contains("BTC") || s.contains("ETH") || s.contains("LTC")
                || s.contains("XRP") || s.contains("BCH") || s.contains("DOGE")) return 1;
        if (s.contains("OIL") || s.startsWith("WTI") || s.startsWith("BRENT")
                || s.startsWith("USO")) return 1000;
        if (s.contains("US30") || s.contains("U30") || s.contains("NAS") || s.contains("SPX")
                || s.contains("S&P") || s.contains("SP500") || s.contains("DAX")
                || s.contains("FTSE") || s.contains("NKD") || s.contains("CAC")
                || s.contains("RUS") || s.contains("HK")) return 1;
        return 100000;
    }

    // Each entry is {name, type, default value, description}.
    private static List<String[]> parseInputs(String code) {
        List<String[]> out = new ArrayList<>();
        if (code == null || code.isEmpty()) return out;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?m)^\\s*(?:input|extern|sinput)\\s+" +
                        "(int|double|bool|string|datetime|color|long|ulong|float|short|uchar|char)" +
                        "\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*(?:=\\s*([^;]+?))?\\s*;" +
                        "\\s*(?://\\s*(.*))?$").matcher(code);
        while (m.find()) {
            String type = m.group(1);
            String name = m.group(2);
            String def = m.group(3) != null ? m.group(3).trim() : "";
            String desc = m.group(4) != null ? m.group(4).trim() : "";
            // Surrounding quotes are stripped from string defaults; the length check keeps a lone
            // quote character from being cut to nothing.
            if (def.length() > 1 && def.startsWith("\"") && def.endsWith("\""))
                def = def.substring(1, def.length() - 1);
            out.add(new String[]{name, type, def, desc});
        }
        return out;
    }

    /**
     * Reads and parses the robot each time the dialog opens, so edits to the file show up. The
     * dialog is modal only to this window, and the Apply, Reset and Cancel handlers work on the
     * field map built here.
     */
    private void showRobotInputs() {
        if (selectedRobot == null) { statusLabel.setText("Pick a robot first."); return; }
        String code;
        try {
            code = readRobotText(selectedRobot);
        } catch (Exception ex) {
            statusLabel.setText("Could not read the robot: " + ex.getMessage());
            return;
        }
        List<String[]> inputs = parseInputs(code);

        javafx.stage.Stage st = new javafx.stage.Stage();
        st.initOwner(this);
        st.initModality(Modality.WINDOW_MODAL);
        st.setTitle("Robot inputs — " + selectedRobot.getName());

        GridPane g = new GridPane();
        g.setHgap(10);
        g.setVgap(6);
        g.setPadding(new Insets(14));
        Map<String, TextField> fields = new LinkedHashMap<>();
        if (inputs.isEmpty()) {
            g.add(new Label("This robot declares no input parameters."), 0, 0, 3, 1);
        } else {
            Label hName = new Label("Parameter");
            Label hVal = new Label("Value");
            Label hDesc = new Label("Description");
            hName.getStyleClass().add("bs-sectitle");
            hVal.getStyleClass().add("bs-sectitle");
            hDesc.getStyleClass().add("bs-sectitle");
            g.add(hName, 0, 0);
            g.add(hVal, 1, 0);
            g.add(hDesc, 2, 0);
            int r = 1;
            for (String[] in : inputs) {
                String name = in[0];
                // A saved override takes the place of the file default as the starting text.
                Object ov = paramOverrides.get(name);
                String initial = ov != null ? String.valueOf(ov) : in[2];
                TextField tf = new TextField(initial);
                tf.setPrefWidth(140);
                fields.put(name, tf);
                Label nl = new Label(name);
                nl.setStyle("-fx-font-size:12px; -fx-text-fill:#16202c; -fx-font-weight:bold;");
                com.zalronix.ui.UiTranslator.markSkip(nl);
                // Uses the trailing comment as the description and falls back to the type name.
                Label dl = new Label(in[3].isEmpty() ? in[1] : in[3]);
                dl.setStyle("-fx-font-size:11px; -fx-text-fill:#6b7a8d;");
                com.zalronix.ui.UiTranslator.markSkip(dl);
                g.add(nl, 0, r);
                g.add(tf, 1, r);
                g.add(dl, 2, r);
                r++;
            }
        }

        Button ok = UiHelper.createPrimaryButton("Apply");
        Button reset = UiHelper.createGhostButton("Reset to file defaults");
        Button cancel = UiHelper.createGhostButton("Cancel");
        // Apply rebuilds the overrides from scratch and stores only values whose text differs from
        // the file default; an emptied field means the default. With default 14 and typed 14.0 for
        // an int, the texts differ, so an override of 14 as a long is stored.
        ok.setOnAction(e -> {
            paramOverrides.clear();
            for (String[] in : inputs) {
                TextField tf = fields.get(in[0]);
                if (tf == null) continue;
                String v = tf.getText() == null ? "" : tf.getText().trim();
                if (v.isEmpty() || v.equals(in[2])) continue;
                paramOverrides.put(in[0], parseInputValue(v, in[1]));
            }
            statusLabel.setText(paramOverrides.isEmpty()
                    ? "Using the robot's own parameter values."
                    : paramOverrides.size() + " parameter(s) overridden for this test.");
            st.close();
        });
        // Reset clears the overrides at once, so they stay cleared even if the dialog is then
        // closed with Cancel.
        reset.setOnAction(e -> {
            paramOverrides.clear();
            for (String[] in : inputs) {
                TextField tf = fields.get(in[0]);
                if (tf != null) tf.setText(in[2]);
            }
            statusLabel.setText("Parameters reset to the robot's own values.");
        });
        cancel.setOnAction(e -> st.close());

        javafx.scene.layout.HBox actions = UiHelper.createActionBar(new Node[]{reset}, cancel, ok);

        ScrollPane scroll = new ScrollPane(g);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff; "
                + "-fx-background-insets: 0; -fx-padding: 0;");

        BorderPane root = UiHelper.createPage("Strategy Tester",
                "Robot inputs — " + selectedRobot.getName(), "⚙",
                scroll, actions);
        // Height grows by 38 px per input from 210 and is capped at 640; five inputs give 400.
        javafx.scene.Scene sc = new javafx.scene.Scene(root, 640, Math.min(640, 210 + inputs.size() * 38));
        UiHelper.applyTheme(sc);
        st.setScene(sc);
        st.show();
    }

    /**
     * Integer types go through Double parsing and a cast that truncates, so 2.9 becomes 2. bool is
     * true only for true in any case or 1, and anything else is false. Text that fails number
     * parsing is kept as the raw string, and unknown types stay strings.
     */
    private static Object parseInputValue(String s, String type) {
        try {
            switch (type.toLowerCase()) {
                case "int": case "long": case "ulong":
                case "short": case "uchar": case "char":
                    return (long) Double.parseDouble(s);
                case "double": case "float":
                    return Double.parseDouble(s);
                case "bool":
                    return s.equalsIgnoreCase("true") || s.equals("1");
                default:
                    return s;
            }
        } catch (NumberFormatException ex) {
            return s;
        }
    }

    /**
     * Validates the form on the FX thread, copies every setting into final locals, clears run
     * state under both locks, draws empty charts and then hands history loading and engine start
     * to a new thread named after the symbol.
     */
    private void startRun() {
        // A second Start is ignored while the current engine reports running.
        if (engine != null && engine.isRunning()) return;
        // Covers a name shown in the box without a selection event by rebuilding the file from
        // robotsFolder.
        if (selectedRobot == null && robotBox.getValue() != null)
            selectedRobot = new File(robotsFolder, robotBox.getValue());
        if (selectedRobot == null || !selectedRobot.isFile()) {
            statusLabel.setText("Select a robot first.");
            return;
        }
        final String sym = (symbolBox.getValue() != null) ? symbolBox.getValue().trim() : "";
        if (sym.isEmpty()) { statusLabel.setText("Enter a symbol."); return; }
        if (dataSource == null) { statusLabel.setText("No data source available."); return; }

        final String tf = timeframe;
        // The robot name is the file name minus a .bsl or .bse ending in any letter case.
        final String expertName = selectedRobot.getName().replaceFirst("(?i)\\.(bsl|bse)$", "");
        final String code;
        try {
            code = readRobotText(selectedRobot);
        } catch (Exception ex) {
            statusLabel.setText("Failed to read robot: " + ex.getMessage());
            return;
        }
        final double deposit = parseOr(depositField.getText(), 10000);
        final double spreadPts = parseOr(spreadField.getText(), 0);
        final int leverage = (int) parseOr(leverageField.getText(), 100);
        final double contractSize = parseOr(contractField.getText(), 100000);
        final int speedDelay = speedToDelay(speedSlider.getValue());
        // The end date uses 23:59:59, so bars from the whole last day are requested.
        final java.time.LocalDateTime rangeFrom = (dateRangeBox.isSelected() && fromDatePicker.getValue() != null)
                ? fromDatePicker.getValue().atStartOfDay() : null;
        final java.time.LocalDateTime rangeTo = (dateRangeBox.isSelected() && toDatePicker.getValue() != null)
                ? toDatePicker.getValue().atTime(23, 59, 59) : null;
        latestStats = null;
        stopRequested = false;
        // Points and markers are cleared under their own lock and bars and orders under theirs,
        // matching the locks the drawing methods take.
        synchronized (balancePoints) {
            balancePoints.clear();
            equityPoints.clear();
            barIndexByTime.clear();
            openMarkers.clear();
            closeMarkers.clear();
            barsSeen = 0;
        }
        synchronized (bars) {
            bars.clear();
            closedOrders = new ArrayList<>();
            pendingOrders = new ArrayList<>();
            depositAmount = deposit;
            baselineBalance = deposit;
        }
        peakEquity = deposit;
        maxDrawdown = 0;
        maxDrawdownPct = 0;
        drawEmptyChart();
        drawReplay();
        setRunning(true);
        statusLabel.setText("Loading " + sym + " " + tf + "...");
        // A progress value of -1 shows an indeterminate bar while history loads.
        progressBar.setProgress(-1);

        Thread load = new Thread(() -> {
            List<OhlcData> data;
            try {
                data = dataSource.load(sym, tf, rangeFrom, rangeTo);
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    statusLabel.setText("Data load failed: " + ex.getMessage());
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }
            // Fewer than two bars is treated as no history.
            if (data == null || data.size() < 2) {
                Platform.runLater(() -> {
                    statusLabel.setText("No history for " + sym + " " + tf + ".");
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }

            // Precision comes from the data: closes with up to five decimals give digits 5 and
            // point 0.00001.
            int digits = computePrecision(data);
            double point = Math.pow(10, -digits);
            int periodMinutes = timeframeMinutes(tf);
            BSLEngine.RobotSettings opts = new BSLEngine.RobotSettings();
            opts.allowLiveTrading = true;
            if (!paramOverrides.isEmpty()) {
                opts.inputs.putAll(paramOverrides);
                System.out.println("📌 Test overrides: " + paramOverrides);
            }
            engine = new com.zalronix.bsl.runtime.StrategyTester(data, code, expertName, sym, tf, periodMinutes, digits, point,
                    contractSize, "USD", leverage, deposit, spreadPts, opts);
            engine.setSpeedDelayMs(speedDelay);
            engine.setVisualMode(visualModeBox.isSelected());
            // Run state is cleared a second time after the engine exists, dropping anything
            // written while history was loading.
            activeRun = null;
            synchronized (bars) {
                bars.clear();
                closedOrders = new ArrayList<>();
            }
            synchronized (balancePoints) {
                balancePoints.clear();
                equityPoints.clear();
                barIndexByTime.clear();
                openMarkers.clear();
                closeMarkers.clear();
                barsSeen = 0;
            }
            synchronized (bars) { pendingOrders = new ArrayList<>(); }
            // Re-reads the deposit field here, falling back to 0 rather than to the earlier parsed
            // deposit.
            peakEquity = parseOr(depositField.getText(), 0);
            maxDrawdown = 0;
            maxDrawdownPct = 0;
            Platform.runLater(() -> { drawReplay(); drawBalanceChart(); });
            // A stop pressed during loading ends here with the controls restored, before any
            // listener is attached.
            if (stopRequested) {
                Platform.runLater(() -> {
                    statusLabel.setText("Stopped.");
                    progressBar.setProgress(0);
                    setRunning(false);
                });
                return;
            }
            // The listener is attached before start so no engine event can occur without it.
            engine.setListener(new TesterListener(this));
            Platform.runLater(() -> statusLabel.setText("Running... (" + data.size() + " bars)"));
            engine.start();

        }, "TesterDataLoad-" + sym);
        load.start();
    }

    /**
     * Works only once an engine exists and flips between pause and resume based on the engine's
     * own state, keeping the button text and status in step.
     */
    private void togglePause() {
        if (engine == null) return;
        if (engine.isPaused()) {
            engine.resume();
            pauseButton.setText("Pause");
            statusLabel.setText("Running...");
        } else {
            engine.pause();
            pauseButton.setText("Resume");
            statusLabel.setText("Paused.");
        }
    }

    /**
     * Only asks the run to cancel. Buttons and labels are not reset here.
     */
    private void stopRun() {
        stopRequested = true;
        if (engine != null) engine.cancel();
    }

    /**
     * Locks the run inputs while running; the date pickers are also disabled when the range box is
     * unticked.
     */
    final void setRunning(boolean running) {
        startButton.setDisable(running);
        pauseButton.setDisable(!running);
        stopButton.setDisable(!running);
        robotBox.setDisable(running);
        symbolBox.setDisable(running);
        dateRangeBox.setDisable(running);
        fromDatePicker.setDisable(running || !dateRangeBox.isSelected());
        toDatePicker.setDisable(running || !dateRangeBox.isSelected());
        if (!running) pauseButton.setText("Pause");
    }

    /**
     * Fills the statistics from a finished result; net profit gets bold green or red, and a profit
     * factor of zero or less shows a dash.
     */
    final void showStats(BacktestResult s) {
        netProfitLabel.setText(MONEY_FORMAT.format(s.netProfit));
        netProfitLabel.setStyle(valueStyle(s.netProfit >= 0));
        grossProfitLabel.setText(MONEY_FORMAT.format(s.grossProfit));
        grossLossLabel.setText(MONEY_FORMAT.format(s.grossLoss));
        totalTradesLabel.setText(String.valueOf(s.trades));
        winRateLabel.setText(format1(s.winRate) + " % (" + s.winTrades + "/" + s.lossTrades + ")");
        profitFactorLabel.setText(s.profitFactor > 0 ? format2(s.profitFactor) : "—");
        expectedPayoffLabel.setText(MONEY_FORMAT.format(s.averageTrade));
        maxDrawdownLabel.setText(MONEY_FORMAT.format(s.maxDrawdown) + " (" + format1(s.maxDrawdownPct) + " %)");
        largestWinLabel.setText(MONEY_FORMAT.format(s.largestWin));
        largestLossLabel.setText(MONEY_FORMAT.format(s.largestLoss));
        finalBalanceLabel.setText(MONEY_FORMAT.format(s.finalBalance));
        barsTestedLabel.setText(String.valueOf(s.barsCount));
    }

    /**
     * Scales the balance, the start deposit and the equity curve onto one vertical range, with the
     * top of the canvas as max. With min 9000, max 11000, height 200 and a 10000 deposit, the grey
     * base line sits at y 100.
     */
    final void drawEquityCurve(BacktestResult s) {
        GraphicsContext g = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth(), h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        g.clearRect(0, 0, w, h);
        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(0, 0, w, h);

        List<double[]> pts = s != null ? s.balanceCurve : null;
        if (pts == null || pts.isEmpty()) { drawEmptyChart(); return; }
        double min = pts.get(0)[1], max = pts.get(0)[1];
        for (double[] p : pts) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        min = Math.min(min, s.startDeposit);
        max = Math.max(max, s.startDeposit);
        if (s.equityCurve != null) {
            for (double[] p : s.equityCurve) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        }
        // A flat range is widened by 1 to avoid dividing by zero.
        if (max - min < 1e-9) max = min + 1;

        double baseY = h - (s.startDeposit - min) / (max - min) * h;
        g.setStroke(Color.web("#BDC3C7"));
        g.setLineWidth(1.0);
        g.strokeLine(0, baseY, w, baseY);

        List<double[]> eq = s.equityCurve;
        if (eq != null && !eq.isEmpty()) {
            for (double[] p : eq) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
            if (max - min < 1e-9) max = min + 1;
            g.setStroke(Color.web("#2980B9"));
            g.setLineWidth(1.2);
            int n = eq.size();
            double px = 0, py = 0;
            for (int i = 0; i < n; i++) {
                // Points spread evenly across w - 1 pixels; a single point sits at x 0.
                double x = n == 1 ? 0 : i * (w - 1) / (n - 1);
                double y = h - (eq.get(i)[1] - min) / (max - min) * h;
                if (i > 0) g.strokeLine(px, py, x, y);
                px = x;
                py = y;
            }
        }

        // The balance line is green when net profit is zero or more and red otherwise.
        g.setStroke(s.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        g.setLineWidth(1.5);
        int count = pts.size();
        double px = 0, py = 0;
        for (int i = 0; i < count; i++) {
            double x = count == 1 ? 0 : i * (w - 1) / (count - 1);
            double y = h - (pts.get(i)[1] - min) / (max - min) * h;
            if (i > 0) g.strokeLine(px, py, x, y);
            px = x;
            py = y;
        }

        g.setFill(Color.web("#7F8C8D"));
        g.fillText(MONEY_FORMAT.format(max), 4, 12);
        g.fillText(MONEY_FORMAT.format(min), 4, h - 4);

        g.setFill(Color.web("#2980B9"));
        // Legend swatches sit at fixed offsets from the right edge.
        g.fillRect(w - 150, 8, 10, 3);
        g.fillText(com.zalronix.i18n.TranslationManager.translate("Equity"), w - 134, 12);
        g.setFill(s.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        g.fillRect(w - 74, 8, 10, 3);
        g.fillText(com.zalronix.i18n.TranslationManager.translate("Balance"), w - 58, 12);

        if (s.stopOutHit) {
            g.setFill(Color.web("#C0392B"));
            g.fillText(com.zalronix.i18n.TranslationManager.format("STOP OUT x{0}", s.stopOutCount), 4, 26);
        }
    }

    /**
     * Draws the live lines during a run and returns at once after the final result is set. The
     * point lists are copied under their lock so the drawing does not hold it.
     */
    final void drawBalanceChart() {
        if (latestStats != null) return;
        List<double[]> bal;
        List<double[]> eq;
        synchronized (balancePoints) {
            if (balancePoints.isEmpty()) { drawEmptyChart(); return; }
            bal = new ArrayList<>(balancePoints);
            eq = new ArrayList<>(equityPoints);
        }
        GraphicsContext g = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth(), h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;

        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(0, 0, w, h);

        // The range covers balance, equity and, when positive, the deposit, padded by 8 percent:
        // 9800 to 10200 becomes 9768 to 10232. A flat 10000 gets a pad of 10 through the 0.1
        // percent fallback.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] p : bal) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        for (double[] p : eq) { min = Math.min(min, p[1]); max = Math.max(max, p[1]); }
        double deposit = parseOr(depositField.getText(), 0);
        if (deposit > 0) { min = Math.min(min, deposit); max = Math.max(max, deposit); }
        double pad = (max - min) * 0.08;
        if (pad < 1e-9) pad = Math.max(1, Math.abs(max) * 0.001);
        min -= pad;
        max += pad;
        if (max - min < 1e-9) max = min + 1;

        // Left margin reserved for the value axis labels.
        final double LM = 62;
        double plotW = Math.max(1, w - LM);

        g.setStroke(Color.web("#ECF0F1"));
        g.setLineWidth(1);
        g.setFill(Color.web("#7F8C8D"));
        g.setFont(javafx.scene.text.Font.font("Arial", 10));
        // One grid line per 42 px, at least two intervals: a 190 px canvas gives 4 intervals and 5
        // lines.
        int grids = Math.max(2, (int) (h / 42));
        for (int i = 0; i <= grids; i++) {
            double v = min + (max - min) * i / grids;
            double y = h - (v - min) / (max - min) * h;
            g.strokeLine(LM, y, w, y);
            // Labels are clamped so the top and bottom values stay readable.
            g.fillText(MONEY_FORMAT.format(v), 4, Math.min(h - 2, Math.max(9, y + 3)));
        }

        // The dashed start line is drawn only when the deposit is positive and inside the plotted
        // range.
        if (deposit > 0 && deposit >= min && deposit <= max) {
            double y = h - (deposit - min) / (max - min) * h;
            g.setStroke(Color.web("#95A5A6"));
            g.setLineDashes(4, 4);
            g.setLineWidth(1);
            g.strokeLine(LM, y, w, y);
            g.setLineDashes(null);
            g.setFill(Color.web("#566573"));
            g.fillText(com.zalronix.i18n.TranslationManager.translate("start"), LM + 3, Math.max(9, y - 3));
        }

        // The clip and translate make both series start at the left margin and keep them out of
        // the label area; restore undoes both.
        g.save();
        g.beginPath();
        g.rect(LM, 0, plotW, h);
        g.clip();
        g.translate(LM, 0);
        drawSeries(g, eq, min, max, plotW, h, Color.web("#2980B9"), 1.2);
        drawSeries(g, bal, min, max, plotW, h, Color.web("#C0392B"), 1.5);
        g.restore();

        g.setFill(Color.web("#2980B9"));
        g.fillText(com.zalronix.i18n.TranslationManager.translate("Balance"), LM + 6, 12);
        g.setFill(Color.web("#C0392B"));
        g.fillText(com.zalronix.i18n.TranslationManager.translate("Equity"), LM + 58, 12);
    }

    /**
     * Same mapping as drawEquityCurve, but across plotW - 1 pixels inside the translated plot
     * area.
     */
    private void drawSeries(GraphicsContext g, List<double[]> pts, double min, double max,
                            double plotW, double h, Color color, double width) {
        if (pts == null || pts.isEmpty()) return;
        g.setStroke(color);
        g.setLineWidth(width);
        int n = pts.size();
        double px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            double x = n == 1 ? 0 : i * (plotW - 1) / (n - 1);
            double y = h - (pts.get(i)[1] - min) / (max - min) * h;
            if (i > 0) g.strokeLine(px, py, x, y);
            px = x;
            py = y;
        }
    }

    /**
     * Reads both order lists from the current run, sorts closed orders by close time, appends open
     * orders after them in broker order, and adds a running balance from the deposit field over
     * closed orders only. With deposit 10000 and profits +50 then -20, the balance column reads
     * 10,050.00 then 10,030.00.
     */
    private void showTrades() {
        BacktestBroker run = activeRun;
        if (run == null) {
            new Alert(Alert.AlertType.INFORMATION, "No test has been run yet — start a run to collect trades.").showAndWait();
            return;
        }
        List<BacktestBroker.Order> closed;
        List<BacktestBroker.Order> still;
        try {
            closed = new ArrayList<>(run.getClosedOrders());
            still = new ArrayList<>(run.getOpenOrders());
        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Could not read the trade list: " + ex.getMessage()).showAndWait();
            return;
        }
        if (closed.isEmpty() && still.isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION, "This run has not opened any trades yet.").showAndWait();
            return;
        }

        TableView<TradeRow> table = new TableView<>();
        table.getStyleClass().add("bs-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.getColumns().addAll(
                makeColumn("#", 60, r -> String.valueOf(r.ticket)),
                makeColumn("Type", 70, r -> r.type),
                makeColumn("Volume", 70, r -> String.format("%.2f", r.volume)),
                makeColumn("Open time", 130, r -> r.openTimeText),
                makeColumn("Open", 90, r -> r.openPriceText),
                makeColumn("Close time", 130, r -> r.closeTimeText),
                makeColumn("Close", 90, r -> r.closePriceText),
                makeColumn("Swap", 70, r -> MONEY_FORMAT.format(r.swap)),
                makeColumn("Comm.", 70, r -> MONEY_FORMAT.format(r.commission)),
                makeColumn("Profit", 90, r -> r.profitText),
                makeColumn("Balance", 100, r -> r.balanceText));

        double deposit = parseOr(depositField.getText(), 0);
        double balance = deposit;
        List<OrderEntry> all = new ArrayList<>();
        for (BacktestBroker.Order o : closed) all.add(new OrderEntry(o, false));
        all.sort(java.util.Comparator.comparingLong(e -> e.order.closeTime));
        for (BacktestBroker.Order o : still) all.add(new OrderEntry(o, true));

        for (OrderEntry e : all) {
            BacktestBroker.Order o = e.order;
            TradeRow r = new TradeRow();
            r.ticket = o.ticket;
            // Order type 0 is a buy, 1 a sell.
            r.type = (o.type == 0 ? "BUY"
                    : (o.type == 1 ? "SELL" : "PENDING"))
                    + (e.pending ? "  ●" : "");
            r.volume = o.lots;
            r.openTimeText = formatTime(o.openTime);
            r.openPriceText = formatPrice(o.openPrice);
            r.closeTimeText = e.pending ? "—" : formatTime(o.closeTime);
            r.closePriceText = e.pending ? "—" : formatPrice(o.closePrice);
            r.swap = o.swap;
            r.commission = o.commission;
            if (e.pending) {
                r.profitText = "—";
                r.balanceText = "—";
                r.profit = 0;
            } else {
                balance += o.profit;
                r.profit = o.profit;
                r.profitText = MONEY_FORMAT.format(o.profit);
                r.balanceText = MONEY_FORMAT.format(balance);
            }
            table.getItems().add(r);
        }

        // The row factory gets this window so each row can reach package members.
        table.setRowFactory(tv -> new TradeRowCell(this));

        Label summary = new Label(String.format(
                "%d closed   •   %d still open   •   deposit %s   •   final balance %s",
                closed.size(), still.size(),
                MONEY_FORMAT.format(deposit), MONEY_FORMAT.format(balance)));
        summary.setStyle("-fx-font-size:12px; -fx-text-fill:#16202c; -fx-font-weight:bold;");

        Stage w = new Stage();
        Button close = UiHelper.createGhostButton("Close");
        close.setOnAction(e -> w.close());
        HBox actions = UiHelper.createActionBar(new Node[]{summary}, close);

        VBox body = new VBox(table);
        VBox.setVgrow(table, Priority.ALWAYS);
        body.setPadding(new Insets(12, 14, 12, 14));
        BorderPane root = UiHelper.createPage("Strategy Tester", "Trades", "☰", body, actions);
        w.setTitle("Strategy Tester — Trades");
        Scene sc = new Scene(root, 1060, 600);
        UiHelper.applyTheme(sc);
        w.setScene(sc);
        w.show();
    }

    /**
     * Each cell's value is computed once by the supplied function; rows are not edited later, so
     * nothing needs to observe changes.
     */
    private TableColumn<TradeRow, String> makeColumn(String title, double width,
                                                     java.util.function.Function<TradeRow, String> fn) {
        TableColumn<TradeRow, String> c = new TableColumn<>(title);
        c.setPrefWidth(width);
        c.setCellValueFactory(d -> new javafx.beans.property.SimpleStringProperty(fn.apply(d.getValue())));
        return c;
    }

    /**
     * Times are read as UTC epoch seconds; zero, negative or out-of-range values show a dash.
     */
    private String formatTime(long epochSeconds) {
        if (epochSeconds <= 0) return "—";
        try {
            return LocalDateTime.ofEpochSecond(epochSeconds, 0, java.time.ZoneOffset.UTC)
                    .format(TIME_FORMAT);
        } catch (Exception ex) {
            return "—";
        }
    }

    /**
     * Decimals shrink as the price grows: 1.23456 keeps five, 1950.5 prints as 1950.50, and
     * exactly zero shows a dash.
     */
    private String formatPrice(double p) {
        if (p == 0) return "—";
        double a = Math.abs(p);
        if (a >= 1000) return String.format("%.2f", p);
        if (a >= 100) return String.format("%.3f", p);
        if (a >= 10) return String.format("%.4f", p);
        return String.format("%.5f", p);
    }

    /**
     * A display row for the trades table, filled once in showTrades; the private constructor keeps
     * creation inside this class.
     */
    static class TradeRow {
        long ticket;
        String type;
        double volume;
        String openTimeText;
        String openPriceText;
        String closeTimeText;
        String closePriceText;
        double swap;
        double commission;
        double profit;
        String profitText = "";
        String balanceText = "";

        private TradeRow() {}
    }

    /**
     * Tracks drawdown from the highest equity seen: a peak of 10500 and equity of 10000 give 500,
     * which is 4.76 percent. The percent is taken at the moment a new maximum drawdown appears.
     */
    final void updateStats(int barIndex, double equity, double balance) {
        if (equity > peakEquity) peakEquity = equity;
        double dd = peakEquity - equity;
        if (dd > maxDrawdown) {
            maxDrawdown = dd;
            maxDrawdownPct = peakEquity > 0 ? dd / peakEquity * 100 : 0;
        }

        BacktestBroker run = activeRun;
        if (run == null) return;
        // Totals are recomputed over all closed orders on every call; a trade with zero profit
        // counts as a win.
        try {
            List<BacktestBroker.Order> closed = run.getClosedOrders();
            double gp = 0, gl = 0, big = 0, biggestLoss = 0;
            int win = 0;
            for (BacktestBroker.Order o : closed) {
                double p = o.profit;
                if (p >= 0) {
                    gp += p;
                    win++;
                    if (p > big) big = p;
                } else {
                    gl += p;
                    if (p < biggestLoss) biggestLoss = p;
                }
            }
            int trades = closed.size();

            // Net profit is the balance minus the deposit field; expected payoff divides that net
            // by the closed trade count.
            double net = balance - parseOr(depositField.getText(), 0);
            netProfitLabel.setText(MONEY_FORMAT.format(net));
            netProfitLabel.setStyle(net >= 0 ? "-fx-text-fill:#1E8449;" : "-fx-text-fill:#C0392B;");
            grossProfitLabel.setText(MONEY_FORMAT.format(gp));
            grossLossLabel.setText(MONEY_FORMAT.format(gl));
            totalTradesLabel.setText(String.valueOf(trades));
            winRateLabel.setText(trades > 0
                    ? String.format("%.1f %%  (%d/%d)", win * 100.0 / trades, win, trades) : "--");
            profitFactorLabel.setText(gl != 0 ? String.format("%.2f", gp / Math.abs(gl)) : "--");
            expectedPayoffLabel.setText(trades > 0 ? MONEY_FORMAT.format(net / trades) : "--");
            largestWinLabel.setText(MONEY_FORMAT.format(big));
            largestLossLabel.setText(MONEY_FORMAT.format(biggestLoss));
            finalBalanceLabel.setText(MONEY_FORMAT.format(balance));
            // The bar index is zero-based, so one is added for the count.
            barsTestedLabel.setText(String.valueOf(barIndex + 1));
            maxDrawdownLabel.setText(maxDrawdown > 0
                    ? MONEY_FORMAT.format(maxDrawdown) + String.format("  (%.1f %%)", maxDrawdownPct) : "--");
        } catch (Exception ignored) {
        }
    }

    /**
     * The pending flag means the order came from the open list, not that its type is a pending
     * order.
     */
    private static class OrderEntry {
        final BacktestBroker.Order order;
        final boolean pending;

        OrderEntry(BacktestBroker.Order order, boolean pending) {
            this.order = order;
            this.pending = pending;
        }
    }

    /**
     * Paints the newest bars as candles scaled to a price range that also covers open order
     * levels, visible markers and price-based chart objects, then overlays objects, order lines,
     * entry and exit markers, a right price axis, a time axis and a header with bar count, equity,
     * balance and the order count. Shared lists are copied under their locks first.
     */
    final void drawReplay() {
        GraphicsContext g = replayCanvas.getGraphicsContext2D();
        double w = replayCanvas.getWidth();
        double h = replayCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(0, 0, w, h);

        List<OhlcData> snap;
        List<BacktestBroker.Order> openSnap;
        List<BSLEngine.BSLChartObject> pendingSnap;
        double eq, bal;
        synchronized (bars) {
            int from = Math.max(0, bars.size() - VISIBLE_BARS);
            snap = new ArrayList<>(bars.subList(from, bars.size()));
            // This snapshot copies closedOrders; the loops below skip entries flagged closed.
            openSnap = new ArrayList<>(closedOrders);
            pendingSnap = new ArrayList<>(pendingOrders);
            eq = depositAmount;
            bal = baselineBalance;
        }
        // With no bars the placeholder text depends on the visual mode box.
        if (snap.isEmpty()) {
            g.setStroke(Color.web("#ECF0F1"));
            g.strokeRect(0.5, 0.5, w - 1, h - 1);
            g.setFill(Color.web("#BDC3C7"));
            g.fillText(visualModeBox.isSelected()
                            ? com.zalronix.i18n.TranslationManager.translate("Press Start to watch the replay here.")
                            : com.zalronix.i18n.TranslationManager.translate(
                            "Tick \"Visual mode\" before running to watch the candles here. The account graph below works either way."),
                    14, h / 2);
            return;
        }

        final double RM = 62;
        final double BM = 20, TP = 18;
        double max = Double.MIN_VALUE, min = Double.MAX_VALUE;
        for (OhlcData b : snap) {
            max = Math.max(max, b.getHigh());
            min = Math.min(min, b.getLow());
        }
        for (BacktestBroker.Order o : openSnap) {
            if (o == null || o.closed) continue;
            max = Math.max(max, o.openPrice);
            min = Math.min(min, o.openPrice);
            if (o.sl > 0) {
                max = Math.max(max, o.sl);
                min = Math.min(min, o.sl);
            }
            if (o.tp > 0) {
                max = Math.max(max, o.tp);
                min = Math.min(min, o.tp);
            }
        }
        // Same window start as the snapshot, used to ignore markers left of the visible bars.
        int replayBase = Math.max(0, bars.size() - VISIBLE_BARS);
        synchronized (balancePoints) {
            for (double[] m : openMarkers) {
                if (m[0] < replayBase) continue;
                max = Math.max(max, m[1]);
                min = Math.min(min, m[1]);
            }
            for (double[] m : closeMarkers) {
                if (m[0] < replayBase) continue;
                max = Math.max(max, m[1]);
                min = Math.min(min, m[1]);
            }
        }
        // Object types: 0 = vertical line, 1 = horizontal line, 2 = line between two prices.
        for (BSLEngine.BSLChartObject mk : pendingSnap) {
            // Only horizontal and two-price lines affect the range; vertical lines carry a time
            // and no price.
            if (mk == null || mk.subwindow != 0) continue;
            if (mk.type != 1 && mk.type != 2) continue;
            if (mk.price1 > 0) {
                max = Math.max(max, mk.price1);
                min = Math.min(min, mk.price1);
            }
            if (mk.type == 2 && mk.price2 > 0) {
                max = Math.max(max, mk.price2);
                min = Math.min(min, mk.price2);
            }
        }
        // Adds 4 percent above and below: 1.1000 to 1.1100 becomes 1.0996 to 1.1104.
        if (max - min < 1e-9) max = min + 1;
        double margin = (max - min) * 0.04;
        max += margin;
        min -= margin;

        // The right 62 px hold the price axis. A 700 px canvas with 160 bars gives a plot width of
        // 638, a step of about 3.99 and candle bodies about 2.39 wide.
        double plotW = Math.max(20, w - RM);
        double plotH = Math.max(10, h - TP - BM);
        int n = snap.size();
        double step = plotW / n;
        double bodyW = Math.max(1, step * 0.6);

        g.setStroke(Color.web("#ECF0F1"));
        g.setLineWidth(1);
        int hLines = 5;
        for (int i = 0; i <= hLines; i++) {
            double y = TP + plotH * i / hLines;
            g.strokeLine(0, y, plotW, y);
        }

        g.setStroke(Color.web("#D5DBDB"));
        g.strokeLine(plotW, 0, plotW, h - BM);
        g.strokeLine(0, h - BM, w, h - BM);

        for (int i = 0; i < n; i++) {
            OhlcData b = snap.get(i);
            double cx = i * step + step / 2;
            // Price maps to y with max at the top margin and min at the bottom of the plot.
            double yHigh = TP + (max - b.getHigh()) / (max - min) * plotH;
            double yLow = TP + (max - b.getLow()) / (max - min) * plotH;
            double yOpen = TP + (max - b.getOpen()) / (max - min) * plotH;
            double yClose = TP + (max - b.getClose()) / (max - min) * plotH;
            boolean up = b.getClose() >= b.getOpen();
            Color col = up ? Color.web("#2E86C1") : Color.web("#C0392B");

            g.setStroke(col);
            g.setFill(col);
            g.setLineWidth(1);
            g.strokeLine(cx, yHigh, cx, yLow);
            // Bodies are at least 1 px tall so a bar with equal open and close stays visible.
            g.fillRect(cx - bodyW / 2, Math.min(yOpen, yClose), bodyW, Math.max(1, Math.abs(yClose - yOpen)));
        }

        for (BSLEngine.BSLChartObject mk : pendingSnap) {
            if (mk == null || mk.subwindow != 0) continue;
            g.setStroke(Color.web("#8E44AD"));
            g.setLineWidth(1);
            g.setLineDashes(2, 3);
            if ((mk.type == 1) && mk.price1 > 0) {
                double y = TP + (max - mk.price1) / (max - min) * plotH;
                // A horizontal object is drawn only when its price falls inside the plot.
                if (y >= TP && y <= TP + plotH) {
                    g.strokeLine(0, y, plotW, y);
                    if (mk.name != null && !mk.name.isEmpty()) {
                        g.setFill(Color.web("#8E44AD"));
                        g.fillText(mk.name, 4, Math.max(TP + 9, y - 3));
                    }
                }
            } else if (mk.type == 2 && mk.price1 > 0 && mk.price2 > 0) {
                double y1 = TP + (max - mk.price1) / (max - min) * plotH;
                double y2 = TP + (max - mk.price2) / (max - min) * plotH;
                g.strokeLine(0, y1, plotW, y2);
            } else if (mk.type == 0) {
                for (int i = 0; i < n; i++) {
                    OhlcData b = snap.get(i);
                    if (b.getTime() == null) continue;
                    // A vertical object matches the first visible bar whose UTC time is within 60
                    // seconds of it; with no match nothing is drawn.
                    if (Math.abs(b.getTime().toEpochSecond(java.time.ZoneOffset.UTC) - mk.time1) < 60) {
                        double cx = i * step + step / 2;
                        g.strokeLine(cx, TP, cx, TP + plotH);
                        break;
                    }
                }
            }
            g.setLineDashes(null);
        }

        for (BacktestBroker.Order o : openSnap) {
            // Orders flagged pending get no entry, stop loss or take profit lines.
            if (o == null || o.closed || o.pending) continue;
            double yEntry = TP + (max - o.openPrice) / (max - min) * plotH;
            g.setStroke(o.type == 0 ? Color.web("#1E8449") : Color.web("#922B21"));
            g.setLineWidth(1);
            g.strokeLine(0, yEntry, plotW, yEntry);
            g.setLineDashes(4, 4);
            if (o.sl > 0) {
                double ySl = TP + (max - o.sl) / (max - min) * plotH;
                g.setStroke(Color.web("#C0392B"));
                g.strokeLine(0, ySl, plotW, ySl);
            }
            if (o.tp > 0) {
                double yTp = TP + (max - o.tp) / (max - min) * plotH;
                g.setStroke(Color.web("#229954"));
                g.strokeLine(0, yTp, plotW, yTp);
            }
            g.setLineDashes(null);
        }

        int base = Math.max(0, bars.size() - VISIBLE_BARS);
        List<double[]> openCopy;
        List<double[]> closeCopy;
        synchronized (balancePoints) {
            openCopy = new ArrayList<>(openMarkers);
            closeCopy = new ArrayList<>(closeMarkers);
        }
        // Marker entries are {bar index, price, order type}.
        for (double[] m : openCopy) {
            // Markers outside the visible window are skipped after shifting by the window base.
            int idx = (int) m[0] - base;
            if (idx < 0 || idx >= n) continue;
            double cx = idx * step + step / 2;
            double y = TP + (max - m[1]) / (max - min) * plotH;
            boolean buy = (int) m[2] == 0;
            g.setFill(buy ? Color.web("#1E8449") : Color.web("#922B21"));
            // Triangle size follows the bar step, clamped to 4..8 px. A buy points up with its tip
            // at the price, a sell points down.
            double s = Math.max(4, Math.min(8, step));
            if (buy) {
                g.fillPolygon(new double[]{cx - s / 2, cx + s / 2, cx}, new double[]{y + s, y + s, y}, 3);
            } else {
                g.fillPolygon(new double[]{cx - s / 2, cx + s / 2, cx}, new double[]{y - s, y - s, y}, 3);
            }
        }
        for (double[] m : closeCopy) {
            int idx = (int) m[0] - base;
            if (idx < 0 || idx >= n) continue;
            double cx = idx * step + step / 2;
            double y = TP + (max - m[1]) / (max - min) * plotH;
            g.setStroke(Color.web("#5D6D7E"));
            g.setLineWidth(1.4);
            // Exits are drawn as a small grey cross centred on the exit price.
            double s = 3.5;
            g.strokeLine(cx - s, y - s, cx + s, y + s);
            g.strokeLine(cx - s, y + s, cx + s, y - s);
        }

        g.setFill(Color.web("#F8F9F9"));
        g.fillRect(plotW + 1, 0, w - plotW, h - BM);
        g.setFill(Color.web("#566573"));
        // Axis decimals come from the top price using the same thresholds as formatPrice.
        int dig = decimalsFor(max);
        for (int i = 0; i <= hLines; i++) {
            double v = max - (max - min) * i / hLines;
            g.fillText(formatFixed(v, dig), plotW + 6, TP + plotH * i / hLines + 4);
        }
        // The last close gets a dark tag on the axis so the current price stands out.
        OhlcData last = snap.get(snap.size() - 1);
        double yLast = TP + (max - last.getClose()) / (max - min) * plotH;
        g.setFill(Color.web("#2C3E50"));
        g.fillRect(plotW + 1, yLast - 8, w - plotW, 16);
        g.setFill(Color.WHITE);
        g.fillText(formatFixed(last.getClose(), dig), plotW + 6, yLast + 4);

        g.setFill(Color.web("#F8F9F9"));
        g.fillRect(0, h - BM + 1, w, BM);
        g.setFill(Color.web("#566573"));
        // One time label per 110 px of plot, at least two intervals, spread over the visible bars
        // and clamped to stay inside the plot.
        int labels = Math.max(2, (int) (plotW / 110));
        for (int i = 0; i <= labels; i++) {
            int idx = (int) Math.round((double) i * (n - 1) / labels);
            if (idx < 0 || idx >= n) continue;
            OhlcData b = snap.get(idx);
            if (b.getTime() == null) continue;
            double cx = idx * step + step / 2;
            String ts = b.getTime().format(BAR_TIME_FORMAT);
            g.fillText(ts, Math.max(2, Math.min(cx - 26, plotW - 62)), h - 6);
            g.setStroke(Color.web("#E5E8E8"));
            g.strokeLine(cx, h - BM, cx, h - BM + 4);
        }

        // Net figures compare the equity and balance fields with the deposit text to choose green
        // or red.
        double dep = parseOr(depositField.getText(), 0);
        double netF = eq - dep;
        double netB = bal - dep;
        double y = 12, x = 6;
        g.setFill(Color.web("#2C3E50"));
        // The bar count is the total replayed so far, not just the visible part.
        String s1 = com.zalronix.i18n.TranslationManager.format("Bar {0}", bars.size()) + "    ";
        g.fillText(s1, x, y);
        // Text width is estimated as 0.62 times the font size per character to place the next
        // piece without measuring it.
        x += g.getFont().getSize() * 0.62 * s1.length();

        g.setFill(Color.web("#2C3E50"));
        String s2 = com.zalronix.i18n.TranslationManager.translate("Equity") + " ";
        g.fillText(s2, x, y);
        x += g.getFont().getSize() * 0.62 * s2.length();
        g.setFill(netF >= 0 ? Color.web("#1E8449") : Color.web("#C0392B"));
        String s3 = MONEY_FORMAT.format(eq) + (netF >= 0 ? "  (+" : "  (") + MONEY_FORMAT.format(netF) + ")    ";
        g.fillText(s3, x, y);
        x += g.getFont().getSize() * 0.62 * s3.length();

        g.setFill(Color.web("#2C3E50"));
        String s4 = com.zalronix.i18n.TranslationManager.translate("Balance") + " ";
        g.fillText(s4, x, y);
        x += g.getFont().getSize() * 0.62 * s4.length();
        g.setFill(netB >= 0 ? Color.web("#1E8449") : Color.web("#C0392B"));
        String s5 = MONEY_FORMAT.format(bal) + "    ";
        g.fillText(s5, x, y);
        x += g.getFont().getSize() * 0.62 * s5.length();

        g.setFill(Color.web("#2C3E50"));
        g.fillText(com.zalronix.i18n.TranslationManager.format("Open {0}", openSnap.size()), x, y);
    }

    private static int decimalsFor(double maxPrice) {
        double a = Math.abs(maxPrice);
        if (a >= 1000) return 2;
        if (a >= 100) return 3;
        if (a >= 10) return 4;
        return 5;
    }

    private static String formatFixed(double v, int dec) {
        return String.format("%." + dec + "f", v);
    }

    /**
     * Placeholder for the equity canvas; returns without drawing while the canvas has no size.
     */
    private void drawEmptyChart() {
        GraphicsContext g = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth(), h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(0, 0, w, h);
        g.setStroke(Color.web("#ECF0F1"));
        g.strokeRect(0.5, 0.5, w - 1, h - 1);
        g.setFill(Color.web("#BDC3C7"));
        g.fillText(com.zalronix.i18n.TranslationManager.translate("Equity curve appears here after the run."),
                14, h / 2);
    }

    /**
     * Value labels start as a dash until a run fills them.
     */
    private static Label newValueLabel() {
        Label l = new Label("—");
        l.setStyle("-fx-text-fill:#16202c; -fx-font-size:12px; -fx-font-family:'Consolas','Courier New',monospace;");
        return l;
    }

    private static Label boldLabel(String t) {
        Label l = new Label(t);
        l.setStyle("-fx-text-fill:#16202c; -fx-font-size:12px; -fx-font-weight:bold;");
        return l;
    }

    /**
     * The right-hand pair is added only when a right value label is given.
     */
    private void addStatRow(GridPane g, int row, String leftLabel, Label leftValue, String rightLabel, Label rightValue) {
        Label l = new Label(leftLabel);
        l.getStyleClass().add("bs-lbl");
        l.setMinWidth(Region.USE_PREF_SIZE);
        g.add(l, 0, row);
        g.add(leftValue, 1, row);
        if (rightValue != null) {
            Label r = new Label(rightLabel);
            r.getStyleClass().add("bs-lbl");
            r.setMinWidth(Region.USE_PREF_SIZE);
            g.add(r, 2, row);
            g.add(rightValue, 3, row);
        }
    }

    /**
     * Full style string, since setStyle replaces the whole inline style; bold green when positive,
     * bold red otherwise.
     */
    private static String valueStyle(boolean positive) {
        return "-fx-font-size:12px; -fx-font-family:'Consolas','Courier New',monospace; -fx-text-fill:" +
                (positive ? "#27AE60" : "#C0392B") + "; -fx-font-weight:bold;";
    }

    /**
     * Builds a new DecimalFormat per call.
     */
    private static String format1(double v) {
        return new DecimalFormat("0.0").format(v);
    }

    private static String format2(double v) {
        return new DecimalFormat("0.00").format(v);
    }

    /**
     * Any failure, including null text, returns the default.
     */
    private static double parseOr(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    // Number of decimals seen in the last closes, defaulting to 2 and capped at 8.
    private int computePrecision(List<OhlcData> data) {
        int digits = 0;
        int n = Math.min(data.size(), 120);
        for (int i = data.size() - n; i < data.size(); i++) {
            if (i < 0) continue;
            double c = data.get(i).getClose();
            if (c <= 0) continue;
            String s = java.math.BigDecimal.valueOf(c).stripTrailingZeros().toPlainString();
            int dot = s.indexOf('.');
            if (dot >= 0) digits = Math.max(digits, s.length() - dot - 1);
        }
        if (digits == 0) digits = 2;
        return Math.min(digits, 8);
    }

    /**
     * Known codes map directly. Other codes starting with M, H or D parse the number after the
     * letter: M2 is 2, H2 is 120, D2 is 2880. Anything else, including MN2, W2 or a bad number,
     * gives 60.
     */
    private int timeframeMinutes(String tf) {
        if (tf == null) return 60;
        String t = tf.trim().toUpperCase();
        switch (t) {
            case "M1": return 1;
            case "M5": return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1": return 60;
            case "H4": return 240;
            case "D1": return 1440;
            case "W1": return 10080;
            case "MN": case "MN1": return 43200;
            default:
                try {
                    if (t.startsWith("M")) return Integer.parseInt(t.substring(1));
                    if (t.startsWith("H")) return Integer.parseInt(t.substring(1)) * 60;
                    if (t.startsWith("D")) return Integer.parseInt(t.substring(1)) * 1440;
                    return 60;
                } catch (Exception e) {
                    return 60;
                }
        }
    }

    // Reads the robot source, honouring a UTF-8 or UTF-16 byte order mark.
    private String readRobotText(File f) throws java.io.IOException {
        byte[] b = java.nio.file.Files.readAllBytes(f.toPath());

        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, java.nio.charset.StandardCharsets.UTF_8);
        }

        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, b.length - 2, java.nio.charset.StandardCharsets.UTF_16LE);
        }

        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, java.nio.charset.StandardCharsets.UTF_16BE);
        }

        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * initOwner is allowed only before the stage is shown; an exception is ignored and the window
     * stays without an owner, though it is still positioned when shown.
     */
    private void attachOwner(Window owner) {
        this.owner = owner;
        if (owner == null) return;
        try {
            initOwner(owner);
        } catch (Exception ignored) { }

        // Positioning waits one pulse after showing so width and height are known.
        setOnShown(e -> Platform.runLater(this::centerOnOwner));
    }

    /**
     * Places the window 50 px right of and below the owner's top-left corner, then pulls it inside
     * the primary screen's visible area with a 10 px margin. An owner at x 1800 on a 1920 px
     * screen with a 1120 px window ends up at x 790.
     */
    private void centerOnOwner() {
        if (owner == null) return;
        javafx.geometry.Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double winW = Math.max(getWidth(), getMinWidth());
        double winH = Math.max(getHeight(), getMinHeight());
        double x = owner.getX() + 50;
        double y = owner.getY() + 50;
        if (x < bounds.getMinX()) x = bounds.getMinX() + 10;
        if (y < bounds.getMinY()) y = bounds.getMinY() + 10;
        if (x + winW > bounds.getMaxX()) x = bounds.getMaxX() - winW - 10;
        if (y + winH > bounds.getMaxY()) y = bounds.getMaxY() - winH - 10;
        setX(x);
        setY(y);
        toFront();
    }
}
