/*
 * Builds a non-modal JavaFX window that backtests a robot script on one symbol's price history and
 * shows the results. The form collects the robot file, symbol, deposit, spread, leverage, contract
 * size, replay speed and an optional date range. Start reads the robot source on the FX thread. A
 * background thread then pulls bars through the supplied CandleLoader, derives price digits and
 * bar minutes, and hands everything to a StrategyTesterEngine, whose listener callbacks are
 * re-posted to the FX thread to update the progress bar, the statistics grid and the equity
 * canvas. The engine and the last result stay in fields, so Pause, Stop, the speed slider and
 * canvas resizes can act on the current run.
 */
package com.zalronix.chart.ui;

import com.zalronix.bsl.runtime.BSLEngine;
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
import java.util.Arrays;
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
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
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
 * The constructor only builds the controls and links the owner; placement next to the owner waits
 * until the window is shown.
 */
public class StrategyTesterWindow extends Stage {

    /**
     * Supplies bars for a symbol and timeframe. startRun calls it off the FX thread and passes
     * null start and end when the date range is off. A thrown exception, a null list or fewer than
     * two bars all end the run with a message.
     */
    public interface CandleLoader {
        List<OhlcData> load(String symbol, String tf, LocalDateTime startUtc, LocalDateTime endUtc);
    }

    /**
     * Default robot folder, Experts under the user's roaming application-data path; the combo
     * lists its files, and listed names resolve against it.
     */
    private static final String EXPERTS_DIR =
        System.getProperty("user.home") + File.separator +
        "AppData" + File.separator + "Roaming" + File.separator +
        "BSTrader" + File.separator + "Trading" + File.separator + "Experts";

    private final String       defaultSymbol;
    private final String       timeframe;
    private final CandleLoader candleLoader;
    /**
     * Kept so positionNearOwnerSafely can offset from the owner after the window appears.
     */
    private       Window       ownerWindow;

    // ── UI controls ───────────────────────────────────────────────────────────
    private final ComboBox<String> robotCombo  = new ComboBox<>();
    private final ComboBox<String> symbolCombo = new ComboBox<>();
    private final TextField depositField  = new TextField("10000");
    private final TextField spreadField   = new TextField("0");
    private final TextField leverageField = new TextField("100");
    private final TextField contractField = new TextField("100000");
    /**
     * Delay per bar in milliseconds, from 0 to 200, where 0 means no delay; initUI's listener
     * mirrors the value into speedLabel and into any existing engine.
     */
    private final Slider    speedSlider   = new Slider(0, 200, 0);
    private final Label     speedLabel    = new Label("Max speed");
    private final CheckBox  useDatesCheck = new CheckBox("Use date range");
    private final DatePicker fromDatePicker = new DatePicker();
    private final DatePicker toDatePicker   = new DatePicker();
    private final Button      startBtn      = new Button("Start");
    private final Button      pauseBtn      = new Button("Pause");
    private final Button      stopBtn       = new Button("Stop");
    private final ProgressBar progressBar   = new ProgressBar(0);
    private final Label       progressLabel = new Label("Idle");

    // ── Stats labels ──────────────────────────────────────────────────────────
    private final Label netProfitVal   = mkVal();
    private final Label grossProfitVal = mkVal();
    private final Label grossLossVal   = mkVal();
    private final Label totalTradesVal = mkVal();
    private final Label winRateVal     = mkVal();
    private final Label profitFactorVal= mkVal();
    private final Label expPayoffVal   = mkVal();
    private final Label maxDdVal       = mkVal();
    private final Label largestWinVal  = mkVal();
    private final Label largestLossVal = mkVal();
    private final Label finalBalanceVal= mkVal();
    private final Label barsVal        = mkVal();

    // ── Equity canvas ─────────────────────────────────────────────────────────
    private final Canvas equityCanvas  = new Canvas(560, 220);

    // ── Runtime state ─────────────────────────────────────────────────────────
    private File               robotDir          = new File(EXPERTS_DIR);
    /**
     * The last file picked by Browse; the combo handler maps an entry with this name back to it,
     * and populateRobots clears it.
     */
    private File               browsedRobotFile  = null;
    /**
     * The file startRun loads; set by the combo, by Browse, or by startRun's fallback from
     * robotDir.
     */
    private File               selectedRobotFile = null;
    /**
     * Engine of the current or most recent run, assigned on the loader thread just before start;
     * Pause, Stop and the slider act on it.
     */
    private StrategyTesterEngine engine          = null;
    /**
     * Last completed result, used by the resize listener to repaint the curve.
     */
    private StrategyTesterResult lastResult      = null;

    /**
     * Grouped money format with two decimals, e.g. 12345.678 becomes 12,345.68 with the default
     * locale's symbols.
     */
    private static final DecimalFormat MONEY = new DecimalFormat("#,##0.00");

    public StrategyTesterWindow(String defaultSymbol, String timeframe,
                                List<String> openSymbols,
                                CandleLoader candleLoader, Window owner) {
        // A null symbol becomes empty so initUI can call isEmpty on it; a null timeframe becomes
        // H1, which also labels the form and sets the bar length through timeframeToMinutes.
        this.defaultSymbol = defaultSymbol != null ? defaultSymbol : "";
        this.timeframe     = timeframe     != null ? timeframe     : "H1";
        this.candleLoader  = candleLoader;
        // Controls are built before the owner is attached; attachOwner only registers an on-shown
        // handler, so placement waits for the window to appear.
        initUI(openSymbols);
        attachOwner(owner);
    }

    // =========================================================================
    // UI CONSTRUCTION
    // =========================================================================

    private void initUI(List<String> openSymbols) {
        setTitle("Strategy Tester");
        setResizable(true);
        setMinWidth(900);
        setMinHeight(520);
        initModality(Modality.NONE);

        // ── Robot combo ───────────────────────────────────────────────────────
        robotCombo.setPromptText("Select robot…");
        robotCombo.setPrefWidth(220);
        populateRobots();
        robotCombo.setOnAction(e -> {
            String v = robotCombo.getValue();
            // The browsed robot's name gives the browsed file; a listed name the Experts-folder file.
            if (v != null) selectedRobotFile = browsedRobotFile != null && v.equals(browsedRobotFile.getName())
                    ? browsedRobotFile : new File(EXPERTS_DIR, v);
        });

        Button refreshBtn = new Button("⟳");
        refreshBtn.setOnAction(e -> populateRobots());

        Button browseBtn = new Button("Browse…");
        browseBtn.setOnAction(e -> browseRobot());

        // ── Symbol combo ──────────────────────────────────────────────────────
        symbolCombo.setEditable(true);
        symbolCombo.setPrefWidth(160);
        // Blank and duplicate names are dropped, then the default is put first unless already
        // listed: open [EURUSD, GBPUSD, EURUSD] with default USDJPY gives [USDJPY, EURUSD,
        // GBPUSD].
        if (openSymbols != null) {
            for (String s : openSymbols) {
                if (s != null && !s.isEmpty() && !symbolCombo.getItems().contains(s))
                    symbolCombo.getItems().add(s);
            }
        }
        if (!defaultSymbol.isEmpty() && !symbolCombo.getItems().contains(defaultSymbol))
            symbolCombo.getItems().add(0, defaultSymbol);
        // An empty default leaves the editable combo blank, so startRun then asks for a symbol.
        symbolCombo.setValue(defaultSymbol);

        // ── Build form grid ───────────────────────────────────────────────────
        GridPane form = new GridPane();
        form.setHgap(8); form.setVgap(8);
        form.setPadding(new Insets(12));
        int r = 0;

        form.add(new Label("Robot:"), 0, r);
        HBox robotRow = new HBox(6, robotCombo, refreshBtn, browseBtn);
        robotRow.setAlignment(Pos.CENTER_LEFT);
        // The robot row spans columns 1 to 3 so the refresh and browse buttons sit beside the
        // combo.
        form.add(robotRow, 1, r, 3, 1); r++;

        form.add(new Label("Symbol:"), 0, r);
        form.add(symbolCombo, 1, r);
        form.add(new Label("Timeframe:"), 2, r);
        form.add(boldLabel(timeframe), 3, r); r++;

        form.add(new Label("Deposit:"), 0, r);
        form.add(depositField, 1, r);
        form.add(new Label("Spread (pts):"), 2, r);
        form.add(spreadField, 3, r); r++;

        form.add(new Label("Leverage:"), 0, r);
        form.add(leverageField, 1, r);
        form.add(new Label("Contract:"), 2, r);
        form.add(contractField, 3, r); r++;

        // Speed slider
        speedSlider.valueProperty().addListener((obs, ov, nv) -> {
            int ms = (int) Math.round(nv.doubleValue());
            speedLabel.setText(ms == 0 ? "Max speed" : ms + " ms/bar");
            if (engine != null) engine.setSpeedDelayMs(ms);
        });
        form.add(new Label("Speed:"), 0, r);
        HBox speedRow = new HBox(10, speedSlider, speedLabel);
        speedRow.setAlignment(Pos.CENTER_LEFT);
        form.add(speedRow, 1, r, 3, 1); r++;

        // Buttons
        pauseBtn.setDisable(true);
        stopBtn .setDisable(true);
        startBtn.setOnAction(e -> startRun());
        pauseBtn.setOnAction(e -> togglePause());
        stopBtn .setOnAction(e -> stopRun());

        HBox btnRow = new HBox(10, startBtn, pauseBtn, stopBtn);
        btnRow.setPadding(new Insets(0, 12, 8, 12));
        btnRow.setAlignment(Pos.CENTER_LEFT);

        progressBar.setMaxWidth(Double.MAX_VALUE);
        VBox progressBox = new VBox(4, progressBar, progressLabel);
        progressBox.setPadding(new Insets(0, 12, 8, 12));

        // ── Stats grid ────────────────────────────────────────────────────────
        GridPane stats = new GridPane();
        stats.setHgap(14); stats.setVgap(6);
        stats.setPadding(new Insets(8, 12, 12, 12));

        int sr = 0;
        addStat(stats, sr++, "Net profit",       netProfitVal,    "Total trades",    totalTradesVal);
        addStat(stats, sr++, "Gross profit",     grossProfitVal,  "Winning %",       winRateVal);
        addStat(stats, sr++, "Gross loss",       grossLossVal,    "Profit factor",   profitFactorVal);
        addStat(stats, sr++, "Expected payoff",  expPayoffVal,    "Max drawdown",    maxDdVal);
        addStat(stats, sr++, "Largest win",      largestWinVal,   "Largest loss",    largestLossVal);
        addStat(stats, sr++, "Final balance",    finalBalanceVal, "Bars tested",     barsVal);

        // ── Date range ────────────────────────────────────────────────────────
        fromDatePicker.setValue(LocalDate.now().minusMonths(3));
        toDatePicker.setValue(LocalDate.now());
        fromDatePicker.setDisable(true);
        toDatePicker.setDisable(true);
        fromDatePicker.setPrefWidth(140);
        toDatePicker.setPrefWidth(140);
        useDatesCheck.selectedProperty().addListener((o, ov, nv) -> {
            fromDatePicker.setDisable(!nv);
            toDatePicker.setDisable(!nv);
        });
        HBox dateRow = new HBox(8, useDatesCheck, new Label("From:"), fromDatePicker,
            new Label("To:"), toDatePicker);
        dateRow.setAlignment(Pos.CENTER_LEFT);
        dateRow.setPadding(new Insets(0, 12, 8, 12));

        // ── Left column ───────────────────────────────────────────────────────
        VBox leftCol = new VBox(0,
            form,
            dateRow,
            new Separator(),
            btnRow,
            progressBox,
            new Separator(),
            stats);
        leftCol.setMinWidth(430);
        leftCol.setPrefWidth(440);

        // The left column scrolls so the form and stats stay reachable at the stage's minimum
        // height.
        ScrollPane leftScroll = new ScrollPane(leftCol);
        leftScroll.setFitToWidth(true);
        leftScroll.setStyle("-fx-background:#FFFFFF; -fx-background-color:#FFFFFF;");
        leftScroll.setMinWidth(450);
        leftScroll.setPrefWidth(450);

        // ── Equity panel ──────────────────────────────────────────────────────
        Label eqTitle = new Label("Equity / Balance");
        eqTitle.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:11px; -fx-font-weight:bold;");
        eqTitle.setPadding(new Insets(10, 12, 4, 12));
        Pane eqHost = new Pane(equityCanvas);
        eqHost.setStyle("-fx-background-color:#FFFFFF;");
        // Binding makes the canvas follow the right column's size. A resized canvas keeps its old
        // pixels, so the listener repaints either the last result or the placeholder.
        equityCanvas.widthProperty() .bind(eqHost.widthProperty());
        equityCanvas.heightProperty().bind(eqHost.heightProperty());
        // Redraw whenever the canvas is resized
        InvalidationListener redraw = o -> { if (lastResult != null) drawEquity(lastResult); else drawEquityEmpty(); };
        equityCanvas.widthProperty().addListener(redraw);
        equityCanvas.heightProperty().addListener(redraw);
        VBox.setVgrow(eqHost, Priority.ALWAYS);
        VBox rightCol = new VBox(0, eqTitle, eqHost);
        rightCol.setStyle("-fx-background-color:#FFFFFF;");
        HBox.setHgrow(rightCol, Priority.ALWAYS);

        // ── Main layout ───────────────────────────────────────────────────────
        HBox mainBox = new HBox(0,
            leftScroll,
            new Separator(Orientation.VERTICAL),
            rightCol);
        HBox.setHgrow(rightCol, Priority.ALWAYS);
        VBox.setVgrow(mainBox, Priority.ALWAYS);

        VBox root = new VBox(0, titleBar(), mainBox);
        root.setStyle("-fx-background-color:#FFFFFF;");

        // Initial scene size; the stage's minimum width and height were set at the top of initUI.
        Scene scene = new Scene(root, 1020, 600);
        setScene(scene);
        // drawEquityEmpty returns early while the canvas has zero width or height; the resize
        // listener repaints once layout gives it a size.
        drawEquityEmpty();
    }

    /**
     * A full-width styled label placed above the main layout as an in-window header.
     */
    private Region titleBar() {
        Label lbl = new Label("Strategy Tester");
        lbl.setMaxWidth(Double.MAX_VALUE);
        lbl.setPadding(new Insets(8, 12, 8, 12));
        lbl.setStyle("-fx-background-color:#2C3E50; -fx-text-fill:white; " +
                     "-fx-font-size:13px; -fx-font-weight:bold;");
        return lbl;
    }

    private void populateRobots() {
        // This rescans the Experts folder and resets robotDir to it, even after Browse pointed
        // somewhere else, and forgets the browsed file. selectedRobotFile is left unchanged.
        robotCombo.getItems().clear();
        robotDir = new File(EXPERTS_DIR);
        browsedRobotFile = null;
        if (robotDir.isDirectory()) {
            // Matches .bsl and .bse case-insensitively. listFiles returns null on an I/O error,
            // hence the check, and sorting by path gives alphabetical order within the one folder.
            File[] files = robotDir.listFiles((d, name) -> {
                String lo = name.toLowerCase();
                return lo.endsWith(".bsl") || lo.endsWith(".bse");
            });
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) robotCombo.getItems().add(f.getName());
            }
        }
        // An empty folder is reported in progressLabel, and the combo stays usable through Browse.
        if (robotCombo.getItems().isEmpty())
            progressLabel.setText("No robots found in Experts folder. Use Browse…");
    }

    private void browseRobot() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Choose BSL Robot");
        fc.getExtensionFilters().add(
            new FileChooser.ExtensionFilter("BSL Robot (*.bsl, *.bse)", "*.bsl", "*.bse"));
        // Opens where the previous Browse left robotDir, or in the Experts folder after a refresh.
        if (robotDir.isDirectory()) fc.setInitialDirectory(robotDir);
        File f = fc.showOpenDialog(this);
        // Cancelling the dialog leaves the current selection unchanged.
        if (f == null) return;
        selectedRobotFile = f;
        // The combo entry of this name resolves to this file until a refresh; robotDir follows it, so
        // the next Browse opens in that folder.
        browsedRobotFile  = f;
        robotDir          = f.getParentFile();
        // Each name is added once, so two same-named files from different folders share one entry
        // that maps to the latest browsed file.
        if (!robotCombo.getItems().contains(f.getName()))
            robotCombo.getItems().add(f.getName());
        robotCombo.setValue(f.getName());
    }

    // =========================================================================
    // RUN LOGIC  — loads history for sym/tf, then backtests bar-by-bar
    // =========================================================================

    private void startRun() {
        // Start does nothing while a run is active; setRunningUi also disables Start during the
        // data load.
        if (engine != null && engine.isRunning()) return;

        // When the combo's action never fired, the shown name is resolved against robotDir.
        if (selectedRobotFile == null && robotCombo.getValue() != null) {
            selectedRobotFile = new File(robotDir, robotCombo.getValue());
        }
        // isFile rejects both a missing path and a folder.
        if (selectedRobotFile == null || !selectedRobotFile.isFile()) {
            progressLabel.setText("Select a robot first.");
            return;
        }

        final String sym = symbolCombo.getValue() != null
                           ? symbolCombo.getValue().trim() : "";
        if (sym.isEmpty()) { progressLabel.setText("Enter a symbol."); return; }
        if (candleLoader == null) {
            progressLabel.setText("No data source available.");
            return;
        }

        // Strips only a trailing .bsl or .bse, case-insensitively: Trend.BSL gives Trend, while
        // my.bsl.txt is kept whole.
        final String robotName = selectedRobotFile.getName()
            .replaceFirst("(?i)\\.(bsl|bse)$", "");
        final String source;
        try {
            // The source is read on the FX thread before any loading starts, and any read failure
            // stops the run with its message.
            source = readRobotFile(selectedRobotFile);
        } catch (Exception e) {
            progressLabel.setText("Failed to read robot: " + e.getMessage());
            return;
        }

        // Unparseable or null text falls back to these defaults; leverage is truncated, so 50.9
        // becomes 50.
        final double deposit  = parseDouble(depositField .getText(), 10000);
        final double spread   = parseDouble(spreadField  .getText(), 0);
        final int    leverage = (int) parseDouble(leverageField.getText(), 100);
        final double contract = parseDouble(contractField.getText(), 100000);
        final int    speedMs  = (int) Math.round(speedSlider.getValue());

        // Start is the from-date at 00:00 and end is the to-date at 23:59:59, so both days are
        // included; with the box unticked, both go to the loader as null.
        LocalDateTime startDt = (useDatesCheck.isSelected() && fromDatePicker.getValue() != null)
            ? fromDatePicker.getValue().atStartOfDay() : null;
        LocalDateTime endDt   = (useDatesCheck.isSelected() && toDatePicker.getValue() != null)
            ? toDatePicker.getValue().atTime(23,59,59) : null;

        // Controls are locked and the bar set indeterminate with -1 before the thread starts, so a
        // second click cannot start another load.
        setRunningUi(true);
        progressLabel.setText("Loading " + sym + " " + timeframe + " …");
        progressBar.setProgress(-1);

        // Loading and engine setup run on a named background thread; every UI change from it goes
        // through Platform.runLater.
        new Thread(() -> {
            List<OhlcData> bars;
            try {
                bars = candleLoader.load(sym, timeframe, startDt, endDt);
            } catch (Exception e) {
                Platform.runLater(() -> {
                    progressLabel.setText("Data load failed: " + e.getMessage());
                    progressBar.setProgress(0);
                    setRunningUi(false);
                });
                return;
            }
            // At least two bars are needed; fewer ends the run with a message.
            if (bars == null || bars.size() < 2) {
                Platform.runLater(() -> {
                    progressLabel.setText("No history for " + sym + " " + timeframe + ".");
                    progressBar.setProgress(0);
                    setRunningUi(false);
                });
                return;
            }

            // e.g. closes like 1.2345 give 4 digits and a point of 0.0001, which the engine
            // receives along with the bar length in minutes.
            final int    digits  = inferDigits(bars);
            final double point   = Math.pow(10, -digits);
            final int    tfMin   = timeframeToMinutes(timeframe);

            BSLEngine.RobotSettings settings = new BSLEngine.RobotSettings();
            settings.allowLiveTrading = true;
            StrategyTesterEngine eng = new StrategyTesterEngine(
                bars, source, robotName, sym, timeframe, tfMin, digits, point,
                contract, "USD", leverage, deposit, spread, settings);
            // Stored before start so Pause, Stop and the slider reach this engine.
            engine = eng;
            eng.setSpeedDelayMs(speedMs);
            eng.setListener(new StrategyTesterEngine.Listener() {
                // i is zero-based, so progress is (i+1)/total: bar index 99 of 100 gives 1.0.
                @Override public void onProgress(int i, int total, double eq, double bal) {
                    Platform.runLater(() -> {
                        progressBar.setProgress(total > 0 ? (i + 1.0) / total : 0);
                        progressLabel.setText("Bar " + (i + 1) + " / " + total +
                            "   Equity " + MONEY.format(eq));
                    });
                }
                // The result is kept for resize repaints, then the stats and curve are redrawn and
                // the controls unlocked; a cancelled result is labelled Stopped.
                @Override public void onComplete(StrategyTesterResult r) {
                    Platform.runLater(() -> {
                        lastResult = r;
                        renderReport(r);
                        drawEquity(r);
                        progressBar.setProgress(1);
                        progressLabel.setText(r.cancelled ? "Stopped." : "Done.");
                        setRunningUi(false);
                    });
                }
                @Override public void onError(String msg) {
                    Platform.runLater(() -> {
                        progressLabel.setText("Error: " + msg);
                        progressBar.setProgress(0);
                        setRunningUi(false);
                    });
                }
            });

            Platform.runLater(() -> progressLabel.setText("Running… (" + bars.size() + " bars)"));
            eng.start();

        }, "TesterDataLoad-" + sym).start();
    }

    /**
     * Flips the engine between paused and running and keeps the button caption and label in step;
     * it does nothing when no engine exists yet.
     */
    private void togglePause() {
        if (engine == null) return;
        if (engine.isPaused()) {
            engine.resume();
            pauseBtn.setText("Pause");
            progressLabel.setText("Running…");
        } else {
            engine.pause();
            pauseBtn.setText("Resume");
            progressLabel.setText("Paused.");
        }
    }

    /**
     * Only asks the engine to cancel; the listener callbacks, not this method, unlock the
     * controls.
     */
    private void stopRun() { if (engine != null) engine.cancel(); }

    private void setRunningUi(boolean running) {
        startBtn.setDisable(running);
        pauseBtn.setDisable(!running);
        stopBtn .setDisable(!running);
        robotCombo.setDisable(running);
        symbolCombo.setDisable(running);
        useDatesCheck.setDisable(running);
        // The pickers stay disabled after a run when the box is unticked, matching the checkbox
        // listener.
        fromDatePicker.setDisable(running || !useDatesCheck.isSelected());
        toDatePicker.setDisable  (running || !useDatesCheck.isSelected());
        // Resets the caption in case the run ended while paused.
        if (!running) pauseBtn.setText("Pause");
    }

    // =========================================================================
    // REPORT RENDERING
    // =========================================================================

    private void renderReport(StrategyTesterResult r) {
        netProfitVal   .setText(MONEY.format(r.netProfit));
        // Only net profit is coloured: green at zero or above, red below.
        netProfitVal   .setStyle(valStyle(r.netProfit >= 0));
        grossProfitVal .setText(MONEY.format(r.grossProfit));
        grossLossVal   .setText(MONEY.format(r.grossLoss));
        totalTradesVal .setText(String.valueOf(r.totalTrades));
        // e.g. 7 winners and 3 losers at 70 percent show 70.0 %  (7/3).
        winRateVal     .setText(fmt1(r.winRatePercent) + " %  (" +
                                r.winningTrades + "/" + r.losingTrades + ")");
        // A profit factor of zero or less shows a dash instead of a number.
        profitFactorVal.setText(r.profitFactor > 0 ? fmt2(r.profitFactor) : "—");
        expPayoffVal   .setText(MONEY.format(r.expectedPayoff));
        maxDdVal       .setText(MONEY.format(r.maxDrawdown) + "  (" +
                                fmt1(r.maxDrawdownPercent) + " %)");
        largestWinVal  .setText(MONEY.format(r.largestWin));
        largestLossVal .setText(MONEY.format(r.largestLoss));
        finalBalanceVal.setText(MONEY.format(r.finalBalance));
        barsVal        .setText(String.valueOf(r.totalBars));
    }

    private void drawEquity(StrategyTesterResult r) {
        GraphicsContext g = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth(), h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        g.clearRect(0, 0, w, h);
        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(0, 0, w, h);

        // Each point's value is read from index 1; points are spaced evenly by their position in
        // the list.
        List<double[]> curve = r != null ? r.equityCurve : null;
        if (curve == null || curve.isEmpty()) { drawEquityEmpty(); return; }

        double minY = curve.get(0)[1], maxY = curve.get(0)[1];
        for (double[] pt : curve) { minY = Math.min(minY, pt[1]); maxY = Math.max(maxY, pt[1]); }
        // The range always includes the initial deposit, so the baseline stays on the canvas.
        minY = Math.min(minY, r.initialDeposit);
        maxY = Math.max(maxY, r.initialDeposit);
        // A flat range gets a span of 1 so the scaling below never divides by zero.
        if (maxY - minY < 1e-9) maxY = minY + 1;

        // Baseline
        double baseY = h - (r.initialDeposit - minY) / (maxY - minY) * h;
        g.setStroke(Color.web("#BDC3C7")); g.setLineWidth(1);
        g.strokeLine(0, baseY, w, baseY);

        // Equity line
        g.setStroke(r.netProfit >= 0 ? Color.web("#27AE60") : Color.web("#C0392B"));
        g.setLineWidth(1.5);
        int n = curve.size();
        double px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            // x spreads points from 0 to w-1, e.g. n=5 and w=561 give 0, 140, 280, 420, 560; a
            // single point sits at 0 and draws no segment.
            double cx = n == 1 ? 0 : i * (w - 1) / (n - 1);
            double cy = h - (curve.get(i)[1] - minY) / (maxY - minY) * h;
            if (i > 0) g.strokeLine(px, py, cx, cy);
            px = cx; py = cy;
        }

        // Labels
        g.setFill(Color.web("#7F8C8D"));
        // The top and bottom labels show the scaled range, including the deposit, rather than just
        // the curve's own extremes.
        g.fillText(MONEY.format(maxY), 4, 12);
        g.fillText(MONEY.format(minY), 4, h - 4);
    }

    /**
     * Paints the background, a one-pixel frame offset by half a pixel so it lands on pixel
     * centres, and a hint text centred vertically.
     */
    private void drawEquityEmpty() {
        GraphicsContext g = equityCanvas.getGraphicsContext2D();
        double w = equityCanvas.getWidth(), h = equityCanvas.getHeight();
        if (w <= 0 || h <= 0) return;
        g.setFill(Color.web("#FFFFFF"));
        g.fillRect(0, 0, w, h);
        g.setStroke(Color.web("#ECF0F1"));
        g.strokeRect(0.5, 0.5, w - 1, h - 1);
        g.setFill(Color.web("#BDC3C7"));
        g.fillText("Equity curve appears here after the run.", 14, h / 2.0);
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    private static Label mkVal() {
        Label l = new Label("—");
        l.setStyle("-fx-text-fill:#2C3E50; -fx-font-size:12px; " +
                   "-fx-font-family:'Consolas','Courier New',monospace;");
        return l;
    }

    private static Label boldLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill:#2C3E50; -fx-font-size:12px; -fx-font-weight:bold;");
        return l;
    }

    /**
     * Places two key/value pairs per row in columns 0 to 3; a null second value leaves the right
     * half of the row empty.
     */
    private void addStat(GridPane grid, int row,
                         String k1, Label v1, String k2, Label v2) {
        Label l1 = new Label(k1); l1.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:12px;");
        grid.add(l1, 0, row); grid.add(v1, 1, row);
        if (v2 != null) {
            Label l2 = new Label(k2); l2.setStyle("-fx-text-fill:#7F8C8D; -fx-font-size:12px;");
            grid.add(l2, 2, row); grid.add(v2, 3, row);
        }
    }

    /**
     * Same monospace font as mkVal, with bold green for a true flag and bold red for false.
     */
    private static String valStyle(boolean positive) {
        return "-fx-font-size:12px; -fx-font-family:'Consolas','Courier New',monospace; " +
               "-fx-text-fill:" + (positive ? "#27AE60" : "#C0392B") + "; -fx-font-weight:bold;";
    }

    /**
     * A new DecimalFormat on each call, with its default half-even rounding, e.g. fmt1(2.25) gives
     * 2.2.
     */
    private static String fmt1(double v) { return new DecimalFormat("0.0").format(v); }
    private static String fmt2(double v) { return new DecimalFormat("0.00").format(v); }

    /**
     * Any failure, including null text or non-numeric input, returns the default.
     */
    private static double parseDouble(String s, double def) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return def; }
    }

    /** Infers the price digits from the last bars (the largest number of decimals seen),
     *  defaulting to 2 and capped at 8. */
    private int inferDigits(List<OhlcData> bars) {
        int best = 0;
        // Only the last closes, at most 120 of them, are sampled.
        int sample = Math.min(bars.size(), 120);
        for (int i = bars.size() - sample; i < bars.size(); i++) {
            if (i < 0) continue;
            double c = bars.get(i).getClose();
            // Zero or negative closes are skipped.
            if (c <= 0) continue;
            // BigDecimal.valueOf uses the double's shortest decimal text, and stripping trailing
            // zeros makes 1.23450 count 4 decimals; a whole price such as 1500 has no dot and adds
            // nothing.
            String s = BigDecimal.valueOf(c).stripTrailingZeros().toPlainString();
            int dot = s.indexOf('.');
            if (dot >= 0) best = Math.max(best, s.length() - dot - 1);
        }
        if (best == 0) best = 2;
        return Math.min(best, 8);
    }

    private int timeframeToMinutes(String tf) {
        if (tf == null) return 60;
        // Known codes map directly; MN and MN1 both use 30 days of minutes.
        switch (tf.trim().toUpperCase()) {
            case "M1":  return 1;
            case "M5":  return 5;
            case "M15": return 15;
            case "M30": return 30;
            case "H1":  return 60;
            case "H4":  return 240;
            case "D1":  return 1440;
            case "W1":  return 10080;
            case "MN":
            case "MN1": return 43200;
        }
        // Other codes parse the number after the first letter: M3 gives 3, H2 gives 120 and D2
        // gives 2880. A bare M, MN2, W2 or anything else unparsable falls back to 60.
        try {
            String t = tf.trim().toUpperCase();
            if (t.startsWith("M")) return Integer.parseInt(t.substring(1));
            if (t.startsWith("H")) return Integer.parseInt(t.substring(1)) * 60;
            if (t.startsWith("D")) return Integer.parseInt(t.substring(1)) * 1440;
        } catch (Exception ignored) {}
        return 60;
    }

    private String readRobotFile(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        // A leading byte-order mark selects UTF-8, UTF-16LE or UTF-16BE and is left out of the
        // text; a file without one is read as UTF-8.
        if (b.length >= 3 && (b[0]&0xFF)==0xEF && (b[1]&0xFF)==0xBB && (b[2]&0xFF)==0xBF)
            return new String(b, 3, b.length-3, StandardCharsets.UTF_8);
        if (b.length >= 2 && (b[0]&0xFF)==0xFF && (b[1]&0xFF)==0xFE)
            return new String(b, 2, b.length-2, StandardCharsets.UTF_16LE);
        if (b.length >= 2 && (b[0]&0xFF)==0xFE && (b[1]&0xFF)==0xFF)
            return new String(b, 2, b.length-2, StandardCharsets.UTF_16BE);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void attachOwner(Window owner) {
        this.ownerWindow = owner;
        if (owner != null) {
            // initOwner throws if the stage is already showing or already owned; that failure is
            // ignored, and the placement handler is still registered.
            try { initOwner(owner); } catch (Exception ignored) {}
            // Posted with runLater from onShown so placement uses the size of the window as shown.
            setOnShown(e -> Platform.runLater(this::positionNearOwnerSafely));
        }
    }

    private void positionNearOwnerSafely() {
        if (ownerWindow == null) return;
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // The minimum sizes stand in when the reported width or height is smaller.
        double w = Math.max(getWidth(),  getMinWidth());
        double h = Math.max(getHeight(), getMinHeight());
        // Offsets 50 px from the owner's corner, then clamps into the primary screen's visual
        // bounds with a 10 px margin: an owner at x 1800 on a 1920-wide screen with w 1020 gives
        // 1850, which is pulled back to 890.
        double x = ownerWindow.getX() + 50, y = ownerWindow.getY() + 50;
        if (x < bounds.getMinX()) x = bounds.getMinX() + 10;
        if (y < bounds.getMinY()) y = bounds.getMinY() + 10;
        if (x + w > bounds.getMaxX()) x = bounds.getMaxX() - w - 10;
        if (y + h > bounds.getMaxY()) y = bounds.getMaxY() - h - 10;
        setX(x); setY(y);
        toFront();
    }
}
