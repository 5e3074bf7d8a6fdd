/*
 * Shows a modal JavaFX dialog that copies a chart controller's colors, chart type and display
 * flags into controls, lets the user edit them over a live canvas preview, and writes them back
 * only when OK is pressed. The constructor builds every control first and then loads the
 * controller's values, so loading never meets a null field. Each color picker, label and scheme
 * color sits at the index given by a SLOT constant, and every array here must keep that order.
 * Each preview-affecting control calls redrawPreview, which reads only control values plus the
 * controller's symbol and timeframe. Cancel and Reset leave the controller untouched.
 */
package com.zalronix.chart.simple;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Modal dialog with chart properties (look and visibility flags of the
 * chart body) for a {@link SimpleChartController}.
 *
 * Dialog tabs:
 * <ul>
 *   <li><b>Colors</b> - a color scheme selector plus a set of colors
 *       ({@link ColorPicker}) with a live preview box;</li>
 *   <li><b>Show</b> - checkboxes: OHLC quotes display, Bid / Ask lines
 *       displayed, trade lines, grid, volumes, period separators;</li>
 *   <li><b>Common</b> - chart type (Candlesticks / Bar / Line chart), chart
 *       shifting and auto scrolling.</li>
 * </ul>
 */
public class ChartPropertiesDialog extends Stage {

    // Color scheme names shown in the scheme selector.
    private static final String SCHEME_CUSTOM = "Custom";
    /**
     * Each name is both a combo item and a case label in schemeColors; a new scheme needs a case
     * there and an entry in detectScheme's list before it can be applied or detected.
     */
    private static final String SCHEME_BS_TRADER_LIGHT = "BS Trader Light";
    private static final String SCHEME_BS_TRADER_NIGHT = "BS Trader Night";
    private static final String SCHEME_YELLOW_ON_BLACK = "Yellow On Black";
    private static final String SCHEME_GREEN_ON_BLACK = "Green On Black";
    private static final String SCHEME_BLACK_ON_WHITE = "Black On White";

    // Color picker slot indices.
    private static final int SLOT_BACKGROUND = 0;
    /**
     * Each slot number indexes colorPickers, COLOR_LABELS and every array that schemeColors
     * returns, so all three must keep the same order.
     */
    private static final int SLOT_FOREGROUND = 1;
    private static final int SLOT_GRID = 2;
    private static final int SLOT_BAR_UP = 3;
    private static final int SLOT_BAR_DOWN = 4;
    private static final int SLOT_BULL_CANDLE = 5;
    private static final int SLOT_BEAR_CANDLE = 6;
    private static final int SLOT_LINE_CHART = 7;
    private static final int SLOT_VOLUMES = 8;
    private static final int SLOT_BID_LINE = 9;
    private static final int SLOT_ASK_LINE = 10;
    private static final int SLOT_STOP_LOSS_LINE = 11;
    private static final int SLOT_TAKE_PROFIT_LINE = 12;
    /**
     * Equals the length of COLOR_LABELS and of every scheme array; applyScheme and detectScheme
     * index those arrays up to this count, so a shorter array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int SLOT_COUNT = 13;

    /**
     * Listed in slot order; buildColorsTab places the first seven in the left column pair and the
     * other six in the right pair.
     */
    private static final String[] COLOR_LABELS = {
        "Background", "Foreground (text, scales)", "Grid",
        "Bar up", "Bar down", "Bull candle", "Bear candle",
        "Line chart", "Volumes", "Bid price line", "Ask price line",
        "Stop loss line", "Take profit line"
    };

    /**
     * Supplies the initial values and the symbol and timeframe used in the title, header and
     * preview caption. It receives the edited values only in applyToController.
     */
    private final SimpleChartController chartController;

    private ComboBox<String> schemeCombo;
    /**
     * Stays all null until buildColorsTab fills it, which is why redrawPreview checks the
     * background slot before drawing.
     */
    private final ColorPicker[] colorPickers = new ColorPicker[SLOT_COUNT];
    private Canvas previewCanvas;

    private RadioButton candlesRadio;
    private RadioButton barRadio;
    private RadioButton lineRadio;

    private CheckBox shiftCheck;
    private CheckBox autoScrollCheck;
    private CheckBox ohlcCheck;
    private CheckBox bidLineCheck;
    private CheckBox askLineCheck;
    private CheckBox tradeLinesCheck;
    private CheckBox gridCheck;
    private CheckBox volumesCheck;
    private CheckBox separatorsCheck;

    // True while colors and the scheme combo value are applied programmatically.
    private boolean updatingScheme;

    // Whether the chart had no Bid line color of its own, and the color shown
    // for the Bid line when the dialog was opened.
    private boolean bidLineIsDefault;
    /**
     * Compared with the Bid picker in applyToController to decide whether to pass the chart null,
     * meaning no explicit Bid color.
     */
    private Color defaultBidColor;

    // Fixed sample data for the preview box.
    private static final double[] sampleOpen  = {100, 118, 112, 129, 124, 139, 134, 149, 146, 154, 141, 136, 144, 150, 147, 158};
    /**
     * Each close equals the next bar's open, so the sample bars form a chain. All five arrays hold
     * 16 values. The lows and highs run from 96 to 161, inside the preview's fixed 92..166 price
     * window. The largest volume, 21, is the divisor redrawPreview uses to scale volume bars.
     */
    private static final double[] sampleClose = {118, 112, 129, 124, 139, 134, 149, 146, 154, 141, 136, 144, 150, 147, 158, 155};
    private static final double[] sampleHigh  = {123, 122, 133, 133, 143, 143, 153, 153, 159, 157, 147, 148, 154, 153, 161, 160};
    private static final double[] sampleLow   = {96, 107, 108, 120, 119, 130, 130, 141, 142, 137, 131, 133, 140, 143, 145, 151};
    private static final double[] sampleVolumes = {14, 9, 17, 11, 19, 8, 15, 10, 21, 13, 9, 16, 12, 18, 10, 14};

    /**
     * Without an owner the dialog is still application modal, just not tied to a parent window.
     */
    public ChartPropertiesDialog(SimpleChartController chartController) {
        this(chartController, null);
    }

    /**
     * Modality and owner can only be set before a stage is first shown, so they are set here in
     * the constructor.
     */
    public ChartPropertiesDialog(SimpleChartController chartController, Window owner) {
        this.chartController = chartController;
        initModality(Modality.APPLICATION_MODAL);
        if (owner != null) {
            initOwner(owner);
        }
        setTitle("Properties of " + chartController.getSymbol() + "," + chartController.getTimeframe());
        setResizable(false);
        try {
            // Any exception raised while loading the icon is swallowed, and the window simply has
            // no icon.
            getIcons().add(new Image(getClass().getResourceAsStream("/icons/settings.png")));
        } catch (Exception e) {
            // Icon is just a nicety - ignore if it cannot be loaded.
        }
        // Must run before loadFromController, which writes into the controls these build methods
        // create.
        buildLayout();
        loadFromController();
    }

    private void buildLayout() {
        BorderPane root = new BorderPane();
        root.getStyleClass().add("bs-root");

        root.setTop(buildHeader());

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // buildColorsTab runs first, so the Show and Common controls do not exist yet while the
        // pickers are being made; selectedOr and the null checks in redrawPreview handle that
        // window.
        tabs.getTabs().addAll(
                new Tab("Colors", buildColorsTab()),
                new Tab("Show", buildShowTab()),
                new Tab("Common", buildCommonTab()));
        root.setCenter(tabs);

        root.setBottom(buildButtonBar());

        // Fixed size; the stage is also not resizable, so the canvas and column layout never
        // reflow.
        Scene scene = new Scene(root, 960, 560);
        try {
            // getResource returns null when the stylesheet is missing; the toExternalForm call
            // then throws NullPointerException, which is caught, and the dialog keeps the default
            // look.
            scene.getStylesheets().add(
                    getClass().getResource("/com/zalronix/view/bs-exclusive.css").toExternalForm());
        } catch (Exception e) {
            // Theme is optional - fall back to default JavaFX look.
        }
        setScene(scene);
    }

    private HBox buildHeader() {
        // The style classes used in the header come from the optional stylesheet and have no
        // effect when it fails to load.
        Label icon = new Label("▦");
        StackPane iconWrap = new StackPane(icon);
        iconWrap.getStyleClass().add("bs-ico");
        Label eyebrow = new Label("CHART PROPERTIES");
        eyebrow.getStyleClass().add("bs-eyebrow");
        Label title = new Label(chartController.getSymbol() + "  ·  "
                + chartController.getTimeframe());
        title.getStyleClass().add("bs-title");
        VBox texts = new VBox(1, eyebrow, title);
        HBox header = new HBox(12, iconWrap, texts);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("bs-header");
        return header;
    }

    // ---------------------------------------------------------------- Colors tab

    private Node buildColorsTab() {
        // Custom comes last; it is selected automatically when the current colors match no
        // predefined scheme.
        schemeCombo = new ComboBox<>();
        schemeCombo.getItems().addAll(
                SCHEME_BS_TRADER_LIGHT, SCHEME_BS_TRADER_NIGHT,
                SCHEME_YELLOW_ON_BLACK, SCHEME_GREEN_ON_BLACK,
                SCHEME_BLACK_ON_WHITE, SCHEME_CUSTOM);
        schemeCombo.setPrefWidth(196);
        // The combo fires this action whenever its value changes, including setValue calls from
        // code. So applyScheme must treat Custom as a no-op and tolerate being re-entered from its
        // own setValue.
        schemeCombo.setOnAction(e -> applyScheme(schemeCombo.getValue()));

        Label schemeLabel = new Label("Color scheme");
        schemeLabel.getStyleClass().add("bs-lbl");
        HBox schemeBox = new HBox(10, schemeLabel, schemeCombo);
        schemeBox.setAlignment(Pos.CENTER_LEFT);

        // Fixed 316 by 300 pixels; redrawPreview derives all of its geometry from this width and
        // height.
        previewCanvas = new Canvas(316, 300);
        StackPane previewPane = new StackPane(previewCanvas);
        previewPane.getStyleClass().add("bs-chartbox");
        previewPane.setPadding(new Insets(6));

        VBox left = new VBox(12, schemeBox, previewPane);

        // Colors in two label/picker column pairs, the first seven on the left.
        for (int i = 0; i < SLOT_COUNT; i++) {
            colorPickers[i] = createColorPicker();
        }
        GridPane colors = new GridPane();
        colors.setHgap(12);
        colors.setVgap(8);
        // Slots 0 to 6 go into columns 0 and 1 at rows 0 to 6. Slots 7 to 12 go into columns 2 and
        // 3, starting again at row 0. For example, slot 9, Bid, lands in column 2, row 2.
        int split = 7;
        for (int i = 0; i < SLOT_COUNT; i++) {
            Label lbl = new Label(COLOR_LABELS[i]);
            lbl.getStyleClass().add("bs-lbl");
            int col = i < split ? 0 : 2;
            int row = i < split ? i : i - split;
            colors.add(lbl, col, row);
            colors.add(colorPickers[i], col + 1, row);
        }
        Label colorsTitle = new Label("COLORS");
        colorsTitle.getStyleClass().add("bs-sectitle");
        VBox right = new VBox(10, colorsTitle, colors);

        HBox content = new HBox(24, left, right);
        content.setPadding(new Insets(18, 22, 14, 22));
        return content;
    }

    private ColorPicker createColorPicker() {
        ColorPicker cp = new ColorPicker();
        cp.setPrefWidth(130);
        // A picker's value change also fires this action when setValue is called from code. The
        // updatingScheme guard stops loading and scheme application from flipping the combo to
        // Custom, while a real user edit does flip it.
        cp.setOnAction(e -> {
            if (!updatingScheme) {
                schemeCombo.setValue(SCHEME_CUSTOM);
            }
            redrawPreview();
        });
        return cp;
    }

    // ---------------------------------------------------------------- Show tab

    private Node buildShowTab() {
        ohlcCheck = new CheckBox("Show OHLC in the info bar");
        bidLineCheck = new CheckBox("Show Bid price line");
        askLineCheck = new CheckBox("Show Ask price line");
        tradeLinesCheck = new CheckBox("Show trade levels (entry, stop loss, take profit, pending orders)");
        gridCheck = new CheckBox("Show grid");
        volumesCheck = new CheckBox("Show volumes");
        separatorsCheck = new CheckBox("Show period separators");

        for (CheckBox cb : new CheckBox[] { ohlcCheck, bidLineCheck, askLineCheck,
                tradeLinesCheck, gridCheck, volumesCheck, separatorsCheck }) {
            // These handlers only refresh the preview; the chart itself changes only when OK
            // applies the values.
            cb.setOnAction(e -> redrawPreview());
        }

        VBox col1 = createSection("PRICES AND TRADES",
                ohlcCheck, bidLineCheck, askLineCheck, tradeLinesCheck);
        VBox col2 = createSection("CHART",
                gridCheck, volumesCheck, separatorsCheck);

        // Informational text only; it is not bound to any setting.
        Label note = new Label("Period separators mark a new day up to H4 "
                + "and a new month on D1 and longer.");
        note.setWrapText(true);
        note.setMaxWidth(420);
        note.setStyle("-fx-text-fill: #6b7a8d; -fx-font-size: 11px;");

        HBox content = new HBox(48, col1, new VBox(14, col2, note));
        content.setPadding(new Insets(22, 28, 14, 28));
        return content;
    }

    // -------------------------------------------------------------- Common tab

    private Node buildCommonTab() {
        ToggleGroup group = new ToggleGroup();
        candlesRadio = new RadioButton("Candlesticks");
        barRadio = new RadioButton("Bar chart (OHLC)");
        lineRadio = new RadioButton("Line chart");
        // The shared ToggleGroup keeps at most one type selected; loadFromController and
        // resetToDefaults always select one, so exactly one is on afterwards.
        for (RadioButton rb : new RadioButton[] { candlesRadio, barRadio, lineRadio }) {
            rb.setToggleGroup(group);
            rb.setOnAction(e -> redrawPreview());
        }
        VBox chartType = createSection("CHART TYPE", candlesRadio, barRadio, lineRadio);

        // These two flags are not drawn in the preview, so they get no redraw handler.
        shiftCheck = new CheckBox("Chart shift (space after the last bar)");
        autoScrollCheck = new CheckBox("Auto scroll to the latest bar");
        VBox scrolling = createSection("SCROLLING", shiftCheck, autoScrollCheck);

        HBox content = new HBox(60, chartType, scrolling);
        content.setPadding(new Insets(22, 28, 14, 28));
        return content;
    }

    /**
     * Stacks an uppercase title label above the given controls with a spacing of 11.
     */
    private VBox createSection(String title, Control... controls) {
        Label sectionTitle = new Label(title);
        sectionTitle.getStyleClass().add("bs-sectitle");
        VBox box = new VBox(11);
        box.getChildren().add(sectionTitle);
        box.getChildren().addAll(controls);
        return box;
    }

    // ------------------------------------------------------------- Button bar

    private HBox buildButtonBar() {
        Button reset = new Button("Reset");
        reset.getStyleClass().add("bs-btn-ghost");
        reset.setMinWidth(Region.USE_PREF_SIZE);
        // Reset only changes the controls; the chart keeps its settings unless OK is pressed
        // afterwards.
        reset.setOnAction(e -> resetToDefaults());

        Button cancel = new Button("Cancel");
        cancel.getStyleClass().add("bs-btn-ghost");
        cancel.setMinWidth(Region.USE_PREF_SIZE);
        // As the cancel button it also responds to Escape, closing the dialog without applying
        // anything.
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> close());

        Button ok = new Button("OK");
        ok.getStyleClass().add("bs-btn-primary");
        // As the default button it responds to Enter, running the same apply-then-close action.
        ok.setDefaultButton(true);
        ok.setPrefWidth(96);
        ok.setMinWidth(Region.USE_PREF_SIZE);
        ok.setOnAction(e -> {
            // Applies before closing, so the chart is fully redrawn with the new values by the
            // time the dialog disappears.
            applyToController();
            close();
        });

        Region spacer = new Region();
        // The growing spacer pushes Reset to the left edge and Cancel and OK to the right.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(10, reset, spacer, cancel, ok);
        bar.setAlignment(Pos.CENTER_RIGHT);
        bar.setPadding(new Insets(12, 16, 12, 16));
        bar.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef "
                + "transparent transparent transparent; -fx-border-width: 1 0 0 0;");
        return bar;
    }

    // --------------------------------------------------------------- Data I/O

    private static Color orDefault(Color color, Color fallback) {
        // Substitutes the built-in default whenever the controller reports no color for a slot.
        return color != null ? color : fallback;
    }

    // Returns white or dark gray depending on the brightness of bg color.
    private static Color contrastColor(Color bg) {
        // Weighted luminance of the 0..1 channels. White gives 1.0, so the result is dark gray.
        // #0E1A2B gives about 0.299×0.055 + 0.587×0.102 + 0.114×0.169 ≈ 0.095, so the result is
        // white. A value of exactly 0.5 yields dark gray.
        double brightness = 0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue();
        return brightness < 0.5 ? Color.WHITE : Color.web("#4A4A4A");
    }

    private void loadFromController() {
        // Each setValue below fires a picker action, and this guard keeps those actions from
        // switching the combo to Custom.
        updatingScheme = true;
        // Read first because the automatic Bid color depends on the background's brightness.
        Color bg = orDefault(chartController.getBackgroundColor(), Color.WHITE);
        colorPickers[SLOT_BACKGROUND].setValue(bg);
        colorPickers[SLOT_FOREGROUND].setValue(orDefault(chartController.getTextColor(), Color.web("#333333")));
        colorPickers[SLOT_GRID].setValue(orDefault(chartController.getGridColor(), Color.web("#E8E8E8")));
        colorPickers[SLOT_BAR_UP].setValue(orDefault(chartController.getBarUpColor(), Color.web("#0000FF")));
        colorPickers[SLOT_BAR_DOWN].setValue(orDefault(chartController.getBarDownColor(), Color.web("#FF0000")));
        colorPickers[SLOT_BULL_CANDLE].setValue(orDefault(chartController.getBullColor(), Color.web("#0000FF")));
        colorPickers[SLOT_BEAR_CANDLE].setValue(orDefault(chartController.getBearColor(), Color.web("#FF0000")));
        colorPickers[SLOT_LINE_CHART].setValue(orDefault(chartController.getLineColor(), Color.web("#2196F3")));
        colorPickers[SLOT_VOLUMES].setValue(orDefault(chartController.getVolumeColor(), Color.GREEN));
        // Records whether the chart had its own Bid color before the fallback is substituted;
        // applyToController uses this to send null back unchanged.
        bidLineIsDefault = chartController.getBidLineColor() == null;
        defaultBidColor = orDefault(chartController.getBidLineColor(), contrastColor(bg));
        colorPickers[SLOT_BID_LINE].setValue(defaultBidColor);
        colorPickers[SLOT_ASK_LINE].setValue(orDefault(chartController.getAskLineColor(), Color.RED));
        colorPickers[SLOT_STOP_LOSS_LINE].setValue(orDefault(chartController.getStopLossLineColor(), Color.web("#F44336")));
        colorPickers[SLOT_TAKE_PROFIT_LINE].setValue(orDefault(chartController.getTakeProfitLineColor(), Color.web("#4CAF50")));
        // Runs after all pickers are filled. The fallbacks above equal the BS Trader Light colors,
        // including the Bid color for a white background, so a chart with no custom colors and a
        // white background is detected as Light.
        schemeCombo.setValue(detectScheme());
        updatingScheme = false;

        // Any type other than BAR or LINE, including null, selects candlesticks.
        SimpleChartController.ChartType2 type = chartController.getChartType();
        if (type == SimpleChartController.ChartType2.BAR) {
            barRadio.setSelected(true);
        } else if (type == SimpleChartController.ChartType2.LINE) {
            lineRadio.setSelected(true);
        } else {
            candlesRadio.setSelected(true);
        }

        ohlcCheck.setSelected(chartController.isShowOhlc());
        bidLineCheck.setSelected(chartController.isShowBidLine());
        askLineCheck.setSelected(chartController.isShowAskLine());
        tradeLinesCheck.setSelected(chartController.isShowTradeLines());
        gridCheck.setSelected(chartController.isGridVisible());
        volumesCheck.setSelected(chartController.isVolumesVisible());
        separatorsCheck.setSelected(chartController.isShowPeriodSeparators());
        shiftCheck.setSelected(chartController.isChartShiftEnabled());
        autoScrollCheck.setSelected(chartController.isAutoScrollEnabled());

        // Picker actions during loading already drew the preview, but before the flags and chart
        // type were set, so a final redraw is needed.
        redrawPreview();
    }

    private void applyToController() {
        // Flags and the chart type are set first, then both color groups, and a single redrawAll
        // at the end repaints the chart once.
        chartController.setChartShiftEnabled(shiftCheck.isSelected());
        chartController.setAutoScrollEnabled(autoScrollCheck.isSelected());
        chartController.setGridVisible(gridCheck.isSelected());
        chartController.setVolumesVisible(volumesCheck.isSelected());
        chartController.setShowOhlc(ohlcCheck.isSelected());
        chartController.setShowAskLine(askLineCheck.isSelected());
        chartController.setShowBidLine(bidLineCheck.isSelected());
        chartController.setShowTradeLines(tradeLinesCheck.isSelected());
        chartController.setShowPeriodSeparators(separatorsCheck.isSelected());

        if (barRadio.isSelected()) {
            chartController.setChartType(SimpleChartController.ChartType2.BAR);
        } else if (lineRadio.isSelected()) {
            chartController.setChartType(SimpleChartController.ChartType2.LINE);
        } else {
            chartController.setChartType(SimpleChartController.ChartType2.CANDLE);
        }

        // The arguments are in a different order from the slot indices, and all of them are Color,
        // so a swapped pair would still compile.
        chartController.setColors(
                colorPickers[SLOT_BULL_CANDLE].getValue(),
                colorPickers[SLOT_BEAR_CANDLE].getValue(),
                colorPickers[SLOT_BACKGROUND].getValue(),
                colorPickers[SLOT_GRID].getValue(),
                colorPickers[SLOT_FOREGROUND].getValue(),
                colorPickers[SLOT_LINE_CHART].getValue(),
                colorPickers[SLOT_VOLUMES].getValue());

        // The Bid line color is passed on only when it differs from the
        // automatic color; otherwise null keeps the chart's automatic choice.
        Color bidColor = colorPickers[SLOT_BID_LINE].getValue();
        // Two cases send null. First, the chart had no Bid color and the picker still shows the
        // color loaded at open. Second, the picker equals the automatic contrast color for the
        // current background. For example, picking BS Trader Night gives a white Bid color on
        // #0E1A2B, which is that background's contrast color, so null is sent.
        boolean bidIsDefault = (bidLineIsDefault && colorsEqual(bidColor, defaultBidColor))
                || colorsEqual(bidColor, contrastColor(colorPickers[SLOT_BACKGROUND].getValue()));
        chartController.setLevelColors(
                colorPickers[SLOT_BAR_UP].getValue(),
                colorPickers[SLOT_BAR_DOWN].getValue(),
                bidIsDefault ? null : bidColor,
                colorPickers[SLOT_ASK_LINE].getValue(),
                colorPickers[SLOT_STOP_LOSS_LINE].getValue(),
                colorPickers[SLOT_TAKE_PROFIT_LINE].getValue());

        // Called once after all setters so the chart repaints with the complete set of new values.
        chartController.redrawAll();
    }

    private void resetToDefaults() {
        // Restores the Light colors first, then fixed flags: candlesticks, with OHLC, Bid line,
        // trade levels and grid on and all other options off.
        applyScheme(SCHEME_BS_TRADER_LIGHT);
        candlesRadio.setSelected(true);
        ohlcCheck.setSelected(true);
        bidLineCheck.setSelected(true);
        askLineCheck.setSelected(false);
        tradeLinesCheck.setSelected(true);
        gridCheck.setSelected(true);
        volumesCheck.setSelected(false);
        separatorsCheck.setSelected(false);
        shiftCheck.setSelected(false);
        autoScrollCheck.setSelected(false);
        redrawPreview();
    }

    // ----------------------------------------------------------------- Schemes

    private void applyScheme(String scheme) {
        // Selecting Custom keeps whatever colors the pickers currently hold.
        if (scheme == null || SCHEME_CUSTOM.equals(scheme)) {
            return; // Custom = only user-edited colors are kept
        }
        // An unknown scheme name yields null here and leaves the pickers unchanged.
        Color[] colors = schemeColors(scheme);
        if (colors == null) {
            return;
        }
        // The guard is set so the picker actions fired by the loop below do not switch the combo
        // back to Custom.
        updatingScheme = true;
        for (int i = 0; i < SLOT_COUNT; i++) {
            colorPickers[i].setValue(colors[i]);
        }
        // Needed when called from Reset, where the combo may still show another scheme; when the
        // user picked the scheme, this is already its value.
        schemeCombo.setValue(scheme);
        updatingScheme = false;
        redrawPreview();
    }

    /**
     * Returns a new array in slot order with 13 entries, or null for Custom and any unknown name.
     * BS Trader Light repeats the fallback colors used in loadFromController.
     */
    private static Color[] schemeColors(String scheme) {
        switch (scheme) {
            case SCHEME_BS_TRADER_LIGHT:
                return new Color[] {
                    Color.WHITE, Color.web("#333333"), Color.web("#E8E8E8"),
                    Color.web("#0000FF"), Color.web("#FF0000"),
                    Color.web("#0000FF"), Color.web("#FF0000"),
                    Color.web("#2196F3"), Color.GREEN,
                    Color.web("#4A4A4A"), Color.RED, Color.web("#F44336"), Color.web("#4CAF50")
                };
            case SCHEME_BS_TRADER_NIGHT:
                return new Color[] {
                    Color.web("#0E1A2B"), Color.web("#C9D6E6"), Color.web("#1E2D44"),
                    Color.web("#39C0FF"), Color.web("#FF5A5F"),
                    Color.web("#39C0FF"), Color.web("#FF5A5F"),
                    Color.web("#39C0FF"), Color.web("#2E7D5B"),
                    Color.WHITE, Color.web("#FF5A5F"), Color.web("#FF5A5F"), Color.web("#2ECC71")
                };
            case SCHEME_YELLOW_ON_BLACK:
                return new Color[] {
                    Color.BLACK, Color.YELLOW, Color.rgb(64, 64, 64),
                    Color.LIME, Color.RED,
                    Color.LIME, Color.RED,
                    Color.YELLOW, Color.LIME,
                    Color.rgb(192, 192, 192), Color.RED, Color.RED, Color.LIME
                };
            case SCHEME_GREEN_ON_BLACK:
                return new Color[] {
                    Color.BLACK, Color.LIME, Color.rgb(0, 64, 0),
                    Color.LIME, Color.LIME,
                    Color.BLACK, Color.WHITE,
                    Color.LIME, Color.LIME,
                    Color.LIME, Color.RED, Color.RED, Color.LIME
                };
            case SCHEME_BLACK_ON_WHITE:
                return new Color[] {
                    Color.WHITE, Color.BLACK, Color.SILVER,
                    Color.BLACK, Color.BLACK,
                    Color.WHITE, Color.BLACK,
                    Color.BLACK, Color.rgb(0, 128, 0),
                    Color.GRAY, Color.RED, Color.RED, Color.GREEN
                };
            default:
                return null;
        }
    }

    private String detectScheme() {
        // Schemes are checked in this fixed order, and the first one whose 13 colors all match
        // wins.
        for (String scheme : new String[] { SCHEME_BS_TRADER_LIGHT, SCHEME_BS_TRADER_NIGHT,
                SCHEME_YELLOW_ON_BLACK, SCHEME_GREEN_ON_BLACK, SCHEME_BLACK_ON_WHITE }) {
            Color[] colors = schemeColors(scheme);
            if (colors == null) {
                continue;
            }
            boolean match = true;
            // The loop stops at the first slot that differs, since one mismatch rules the scheme
            // out.
            for (int i = 0; i < SLOT_COUNT && match; i++) {
                match = colorsEqual(colors[i], colorPickers[i].getValue());
            }
            if (match) {
                return scheme;
            }
        }
        // Colors that match no predefined scheme are shown as Custom.
        return SCHEME_CUSTOM;
    }

    /**
     * Two nulls count as equal and one null as unequal. Opacity is ignored. The 0.005 tolerance on
     * the 0..1 channels is larger than one 8-bit step (1/255 ≈ 0.0039), so colors one step apart
     * per channel also count as equal.
     */
    private static boolean colorsEqual(Color a, Color b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Math.abs(a.getRed() - b.getRed()) < 0.005
                && Math.abs(a.getGreen() - b.getGreen()) < 0.005
                && Math.abs(a.getBlue() - b.getBlue()) < 0.005;
    }

    // ---------------------------------------------------------------- Preview

    private boolean selectedOr(CheckBox checkBox, boolean defaultValue) {
        // Falls back to the given default while the check box has not been created yet during
        // construction.
        return checkBox == null ? defaultValue : checkBox.isSelected();
    }

    private void redrawPreview() {
        // Returns early during construction, before the canvas or the background picker and its
        // value exist.
        if (previewCanvas == null || colorPickers[SLOT_BACKGROUND] == null
                || colorPickers[SLOT_BACKGROUND].getValue() == null) {
            return;
        }
        GraphicsContext gc = previewCanvas.getGraphicsContext2D();
        double w = previewCanvas.getWidth();
        double h = previewCanvas.getHeight();
        // With the 316 by 300 canvas: chartW = 270, barStep = 270/17 ≈ 15.88, and bodyW = max(4,
        // 8.74) = 8.74. The plot bottom is 282, or 248 when 34 pixels are reserved for volumes.
        double scaleW = 46; // right price scale width
        double chartW = w - scaleW;
        double volH = selectedOr(volumesCheck, false) ? 34 : 0;
        double top = 22;
        double bottom = h - 18 - volH;
        double pMin = 92, pMax = 166;
        int n = sampleOpen.length;
        double barStep = chartW / (n + 1);
        double bodyW = Math.max(4, barStep * 0.55);

        // Background.
        gc.setFill(colorPickers[SLOT_BACKGROUND].getValue());
        gc.fillRect(0, 0, w, h);

        // Grid.
        if (selectedOr(gridCheck, true)) {
            gc.setStroke(colorPickers[SLOT_GRID].getValue());
            gc.setLineWidth(1);
            gc.setLineDashes(null);
            // Four horizontal and four vertical lines divide the plot into fifths; vertical lines
            // run down to the time axis and ignore the volume band.
            for (int i = 1; i < 5; i++) {
                double y = top + (bottom - top) * i / 5;
                gc.strokeLine(0, y, chartW, y);
            }
            for (int i = 1; i < 5; i++) {
                double x = chartW * i / 5;
                gc.strokeLine(x, top, x, h - 18);
            }
        }

        // Period separators, dashed, in a darker shade of the grid color.
        if (selectedOr(separatorsCheck, false)) {
            gc.setStroke(colorPickers[SLOT_GRID].getValue().darker());
            gc.setLineDashes(2.0, 3.0);
            for (int idx : new int[] { 5, 11 }) {
                // Bar i is centered at barStep*(i+1), so idx+0.5 falls midway between bars idx-1
                // and idx. For idx 5: 15.88×5.5 ≈ 87.35, which rounds to 87 and becomes 87.5,
                // centering the 1-pixel line on a pixel.
                double sx = Math.round(barStep * (idx + 0.5)) + 0.5;
                gc.strokeLine(sx, 0, sx, h - 18);
            }
            gc.setLineDashes(null);
        }

        boolean tradeLevels = selectedOr(tradeLinesCheck, true);
        // Fixed sample stop loss at 112 and take profit at 161, both inside the price window.
        double slY = priceToY(112, pMin, pMax, top, bottom);
        double tpY = priceToY(161, pMin, pMax, top, bottom);

        // Trade lines are drawn before the price data, so the bars lie on top.
        if (tradeLevels) {
            drawHorizontalLine(gc, colorPickers[SLOT_STOP_LOSS_LINE].getValue(), slY, chartW, null);
            drawHorizontalLine(gc, colorPickers[SLOT_TAKE_PROFIT_LINE].getValue(), tpY, chartW, null);
        }

        // Price data.
        boolean lineMode = lineRadio != null && lineRadio.isSelected();
        boolean barMode  = barRadio != null && barRadio.isSelected();
        if (lineMode) {
            gc.setStroke(colorPickers[SLOT_LINE_CHART].getValue());
            gc.setLineWidth(1.6);
            gc.beginPath();
            for (int i = 0; i < sampleClose.length; i++) {
                // The first point sits one bar step from the left edge and the last at 16 steps,
                // leaving one step of margin before the price scale.
                double x = barStep * (i + 1);
                double y = priceToY(sampleClose[i], pMin, pMax, top, bottom);
                if (i == 0) {
                    gc.moveTo(x, y);
                } else {
                    gc.lineTo(x, y);
                }
            }
            gc.stroke();
        } else {
            for (int i = 0; i < n; i++) {
                // An unchanged close counts as bullish.
                boolean bullish = sampleClose[i] >= sampleOpen[i];
                // The rounded center plus 0.5 keeps the 1-pixel wick sharp.
                double cx = Math.round(barStep * (i + 1)) + 0.5;
                double yOpen = priceToY(sampleOpen[i], pMin, pMax, top, bottom);
                double yClose = priceToY(sampleClose[i], pMin, pMax, top, bottom);
                double yHigh = priceToY(sampleHigh[i], pMin, pMax, top, bottom);
                double yLow = priceToY(sampleLow[i], pMin, pMax, top, bottom);
                gc.setStroke(bullish ? colorPickers[SLOT_BAR_UP].getValue()
                        : colorPickers[SLOT_BAR_DOWN].getValue());
                gc.setLineWidth(1);
                gc.strokeLine(cx, yHigh, cx, yLow);
                if (barMode) {
                    // In bar mode the open tick points left and the close tick points right of the
                    // wick.
                    gc.strokeLine(cx - bodyW / 2, yOpen, cx, yOpen);
                    gc.strokeLine(cx, yClose, cx + bodyW / 2, yClose);
                } else {
                    double bodyTop = Math.min(yOpen, yClose);
                    // The height is at least 1 so a bar with equal open and close still shows a
                    // visible body.
                    double bodyH = Math.max(1, Math.abs(yOpen - yClose));
                    gc.setFill(bullish ? colorPickers[SLOT_BULL_CANDLE].getValue()
                            : colorPickers[SLOT_BEAR_CANDLE].getValue());
                    gc.fillRect(cx - bodyW / 2, bodyTop, bodyW, bodyH);
                    // The candle body is filled with the bull or bear color but outlined with the
                    // bar up or down color, so both pairs affect candlesticks.
                    gc.setStroke(bullish ? colorPickers[SLOT_BAR_UP].getValue()
                            : colorPickers[SLOT_BAR_DOWN].getValue());
                    gc.strokeRect(cx - bodyW / 2, bodyTop, bodyW, bodyH);
                }
            }
        }

        // Volumes.
        if (volH > 0) {
            gc.setFill(colorPickers[SLOT_VOLUMES].getValue());
            for (int i = 0; i < sampleVolumes.length; i++) {
                double cx = barStep * (i + 1);
                // Scaled so the largest sample volume, 21, fills volH - 6 = 28 pixels. A volume of
                // 14 therefore gives 14/21×28 ≈ 18.7 pixels, drawn upward from the time axis.
                double bh = (sampleVolumes[i] / 21.0) * (volH - 6);
                gc.fillRect(cx - bodyW / 2, h - 18 - bh, bodyW, bh);
            }
        }

        // Bid and Ask price lines with price tags in the right scale.
        double yBid = priceToY(155, pMin, pMax, top, bottom);
        double yAsk = priceToY(156.6, pMin, pMax, top, bottom);
        if (selectedOr(askLineCheck, false)) {
            drawHorizontalLine(gc, colorPickers[SLOT_ASK_LINE].getValue(), yAsk, chartW, null);
            drawPriceTag(gc, colorPickers[SLOT_ASK_LINE].getValue(), chartW, yAsk - 14, w - chartW, "1.1566");
        }
        if (selectedOr(bidLineCheck, true)) {
            drawHorizontalLine(gc, colorPickers[SLOT_BID_LINE].getValue(), yBid, chartW, null);
            drawPriceTag(gc, colorPickers[SLOT_BID_LINE].getValue(), chartW, yBid, w - chartW, "1.1550");
        }

        // Axes and price scale labels.
        gc.setLineDashes(null);
        gc.setStroke(colorPickers[SLOT_FOREGROUND].getValue());
        gc.setLineWidth(1);
        gc.strokeLine(chartW, 0, chartW, h);
        gc.strokeLine(0, h - 18, w, h - 18);
        gc.setFill(colorPickers[SLOT_FOREGROUND].getValue());
        gc.setFont(Font.font("Consolas", 9));
        // Labels go at 166, 147.5, 129, 110.5 and 92. A label is skipped when it would clip the
        // top or the time axis, or would sit within 9 pixels of a Bid or Ask tag. 92 lies at y =
        // 282 without volumes, so 282 + 6 exceeds 282 and that label is dropped.
        for (int i = 0; i <= 4; i++) {
            double price = pMax - (pMax - pMin) * i / 4;
            double y = priceToY(price, pMin, pMax, top, bottom);
            if (y + 6 > h - 18 || y - 7 < 0 || Math.abs(y - yBid) <= 9 || Math.abs(y - yAsk) <= 9) {
                continue;
            }
            // The sample price times ten becomes four digits after "1.": 147.5 gives 1475, shown
            // as 1.1475.
            gc.fillText(String.format("1.%04d", (int) Math.round(price * 10)), chartW + 4, y + 3);
        }
        // Fixed sample labels for the time axis.
        gc.fillText("21 Oct", 6, h - 5);
        gc.fillText("23 Oct", chartW / 2 - 12, h - 5);

        // Symbol caption (and last OHLC if shown).
        gc.setFont(Font.font("Segoe UI", FontWeight.BOLD, 10));
        // The only place the preview reads from the controller; the OHLC part is a fixed sample
        // text.
        String caption = chartController.getSymbol() + "," + chartController.getTimeframe();
        if (selectedOr(ohlcCheck, true)) {
            caption += "   O 1.1544  H 1.1601  L 1.1512  C 1.1550";
        }
        gc.fillText(caption, 6, 14);

        // SL / TP markers drawn last, on top of everything.
        if (tradeLevels) {
            // Drawn last so the SL and TP tags stay readable over bars, lines and the grid.
            drawAxisTag(gc, colorPickers[SLOT_STOP_LOSS_LINE].getValue(),
                    colorPickers[SLOT_BACKGROUND].getValue(), slY, "SL");
            drawAxisTag(gc, colorPickers[SLOT_TAKE_PROFIT_LINE].getValue(),
                    colorPickers[SLOT_BACKGROUND].getValue(), tpY, "TP");
        }
    }

    // Small marker tag next to a horizontal line at the left chart edge.
    private static void drawAxisTag(GraphicsContext gc, Color color, Color bg, double y, String text) {
        // A box in the background color, 18 by 11 pixels, masks the dashed line just above it at
        // the left edge, and the label is drawn inside it in the line's color.
        gc.setFont(Font.font("Segoe UI", FontWeight.BOLD, 9));
        double tagW = 18;
        gc.setFill(bg);
        gc.fillRect(2, y - 13, tagW, 11);
        gc.setFill(color);
        gc.fillText(text, 4, y - 3);
    }

    /**
     * Draws a dash 5, gap 3 line across the plot area only, with y rounded and offset by 0.5 for a
     * sharp 1-pixel stroke. Dashes are reset afterwards so later strokes are solid; the optional
     * text is drawn only for a non-null tag.
     */
    private static void drawHorizontalLine(GraphicsContext gc, Color color, double y, double chartW, String tag) {
        gc.setStroke(color);
        gc.setLineWidth(1);
        gc.setLineDashes(5, 3);
        gc.strokeLine(0, Math.round(y) + 0.5, chartW, Math.round(y) + 0.5);
        gc.setLineDashes(null);
        if (tag != null) {
            gc.setFill(color);
            gc.setFont(Font.font("Segoe UI", FontWeight.BOLD, 9));
            gc.fillText(tag, 4, y - 3);
        }
    }

    /**
     * A 14-pixel box, centered vertically on top and spanning the price scale width. Its text
     * turns black above a brightness of 0.6 and white otherwise, so red, at 0.299, gets white
     * text.
     */
    private static void drawPriceTag(GraphicsContext gc, Color color, double left, double top,
                                     double width, String text) {
        gc.setFill(color);
        gc.fillRect(left, top - 7, width, 14);
        double brightness = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
        gc.setFill(brightness > 0.6 ? Color.BLACK : Color.WHITE);
        gc.setFont(Font.font("Consolas", FontWeight.BOLD, 9));
        gc.fillText(text, left + 4, top + 3);
    }

    /**
     * A linear mapping where pMin lands on bottom and pMax on top. With top 22 and bottom 282,
     * price 129 is halfway up the 92..166 range and lands at y = 152.
     */
    private static double priceToY(double price, double pMin, double pMax, double top, double bottom) {
        return bottom - (price - pMin) / (pMax - pMin) * (bottom - top);
    }
}
