/*
 * Backs a chart-properties dialog in which FXML-injected color pickers, check boxes, radio
 * buttons, spinners and combo boxes hold the editable chart settings, and a canvas shows a small
 * sample chart drawn from them. Built-in color schemes live in a name-keyed map, and picking one
 * in the combo box copies it into the controls. Changes to the color pickers, four of the check
 * boxes and the chart type each queue a preview redraw on the JavaFX thread. A caller hands in a
 * template with setTemplate after FXML loading and reads it back with getEditedTemplate, which
 * writes the control values into that same object. Schemes can also be exported to or imported
 * from a sectioned key=value text file, and the names of user-saved schemes go to user
 * preferences.
 */
package com.zalronix.controller;

import com.zalronix.chart.drawing.LineStyle;
import com.zalronix.chart.indicator.Indicator;
import com.zalronix.model.ChartTemplate;
import com.zalronix.model.ChartType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

public class ChartPropertiesDialogController implements Initializable {

    /**
     * Injected by the FXML loader; null checks on it and most other controls below let the
     * controller run with a layout that leaves some of them out.
     */
    @FXML private DialogPane dialogPane;
    @FXML private TabPane propertiesTabPane;

    @FXML private RadioButton barChartRadio;
    @FXML private RadioButton candlesticksRadio;
    @FXML private RadioButton lineChartRadio;
    @FXML private ToggleGroup chartTypeGroup;

    @FXML private ComboBox<String> colorSchemeComboBox;

    @FXML private ColorPicker backgroundColorPicker;
    @FXML private ColorPicker foregroundColorPicker;
    @FXML private ColorPicker gridColorPicker;
    @FXML private ColorPicker barUpColorPicker;
    @FXML private ColorPicker barDownColorPicker;
    @FXML private ColorPicker bullCandleColorPicker;
    @FXML private ColorPicker bearCandleColorPicker;
    @FXML private ColorPicker lineGraphColorPicker;
    @FXML private ColorPicker volumesColorPicker;
    @FXML private ColorPicker askLineColorPicker;

    @FXML private CheckBox showGridCheckBox;
    @FXML private CheckBox showVolumesCheckBox;
    @FXML private CheckBox chartShiftCheckBox;
    @FXML private CheckBox chartAutoscrollCheckBox;
    @FXML private CheckBox showOhlcCheckBox;
    @FXML private CheckBox showAskLineCheckBox;
    @FXML private CheckBox showPeriodSeparatorsCheckBox;
    @FXML private CheckBox showObjectDescriptionsCheckBox;
    @FXML private CheckBox scaleFixOneToOneCheckBox;
    @FXML private CheckBox scaleFixCheckBox;
    @FXML private TextField fixedMaximumTextField;
    @FXML private TextField fixedMinimumTextField;

    /**
     * Target of the live preview; its graphics context is cached in previewGc only when this
     * canvas is present.
     */
    @FXML private Canvas colorSchemePreviewCanvas;

    // Line Properties controls
    @FXML private ColorPicker bidLineColorPicker;
    /**
     * Holds the enum-style names SOLID, DASHED or DOTTED, which saveControlsToTemplate turns back
     * into a LineStyle by name, so items and template names must match exactly.
     */
    @FXML private ComboBox<String> bidLineStyleComboBox;
    @FXML private ColorPicker wickColorPicker;
    /**
     * Width spinners are given their range and step in initializeSpinners, not in FXML.
     */
    @FXML private Spinner<Double> bidLineWidthSpinner;

    @FXML private ComboBox<String> askLineStyleComboBox;
    @FXML private Spinner<Double> askLineWidthSpinner;

    // Badge Controls
    @FXML private ColorPicker badgeBackgroundColorPicker;
    @FXML private ColorPicker badgeTextColorPicker;
    @FXML private Spinner<Integer> badgeFontSizeSpinner;
    @FXML private MenuButton saveSchemeButton;
    @FXML private Button resetButton;


    // State variables
    private LineStyle bidLineStyle;
    /**
     * Stays null when no preview canvas was injected; the preview redraw returns at once in that
     * case, so the draw helpers can use it without checks.
     */
    private GraphicsContext previewGc;
    /**
     * Scheme name to template; filled with the four built-in schemes by setupColorSchemesOptions
     * and extended by saveColorScheme, and its key set feeds the combo box items.
     */
    private Map<String, ChartTemplate> colorSchemes = new HashMap<>();
    private int badgeFontSize = 13;
    private Indicator currentIndicator;
    /**
     * Only stored here; nothing in this class reads it.
     */
    private MainController mainController;
    /**
     * Shown in the preview's OHLC caption; setTimeframe changes it, and the new value appears on
     * the next redraw.
     */
    private String currentTimeframe = "H4";

    /**
     * Mirrors the background picker: the background listener and loadTemplateIntoControls keep it
     * in step, and drawMetaTraderCandles compares the up-candle fill against it.
     */
    private Color bgColor = Color.WHITE;

    // Track which template we're editing
    private ChartTemplate editedChartTemplate;

    // Set while the combo value is changed without loading that scheme into the controls
    private boolean loadingScheme;

    /**
     * Runs once after FXML injection, before any setter, so it only prepares controls and schemes;
     * template values arrive later through setTemplate. Steps run in order: spinners get
     * factories, fixed-scale fields are tied to their check box, line styles get items, radios
     * join one toggle group, schemes are built and listed, preview listeners are attached, and the
     * stylesheet is loaded now or once a scene exists.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeSpinners();

        // Binding, rather than a one-off setDisable, keeps the fixed maximum field disabled
        // exactly while the fix-scale box is unchecked, for every later toggle as well.
        if (fixedMaximumTextField != null && scaleFixCheckBox != null) {
            fixedMaximumTextField.disableProperty().bind(scaleFixCheckBox.selectedProperty().not());
        }
        if (fixedMinimumTextField != null && scaleFixCheckBox != null) {
            fixedMinimumTextField.disableProperty().bind(scaleFixCheckBox.selectedProperty().not());
        }
        if (bidLineStyleComboBox != null) {
            // setAll replaces any items given in FXML, so each style combo holds exactly these
            // three names and starts on DASHED.
            bidLineStyleComboBox.getItems().setAll("SOLID", "DASHED", "DOTTED");
            bidLineStyleComboBox.setValue("DASHED");
        }
        if (askLineStyleComboBox != null) {
            askLineStyleComboBox.getItems().setAll("SOLID", "DASHED", "DOTTED");
            askLineStyleComboBox.setValue("DASHED");
        }

// Setup chart type toggle group
        if (chartTypeGroup == null) {
            // A group is created when FXML supplies none, so the three chart-type radios stay
            // mutually exclusive either way.
            chartTypeGroup = new ToggleGroup();
        }
        // Each radio present joins the group; the preview and save code find the chart type by
        // comparing the selected toggle with these fields.
        if (barChartRadio != null) {
            barChartRadio.setToggleGroup(chartTypeGroup);
        }
        if (candlesticksRadio != null) {
            candlesticksRadio.setToggleGroup(chartTypeGroup);
        }
        if (lineChartRadio != null) {
            lineChartRadio.setToggleGroup(chartTypeGroup);
        }

// Setup color schemes and preview
        setupColorSchemesOptions();

        if (colorSchemeComboBox != null) {
            // Items come from a HashMap key set, so the order of scheme names in the list is not
            // fixed by this code.
            colorSchemeComboBox.getItems().clear();
            colorSchemeComboBox.getItems().addAll(colorSchemes.keySet());
            // The selection is made before the listener below is attached, so this first pick of
            // Custom does not copy the Custom scheme over the controls.
            colorSchemeComboBox.getSelectionModel().select("Custom");

            // Picking a known scheme loads all of its values into the controls and queues a
            // redraw; names outside the map and changes made while loadingScheme is true are
            // ignored.
            colorSchemeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && colorSchemes.containsKey(newVal) && !loadingScheme) {
                    applyColorSchemeToPickers(colorSchemes.get(newVal));
                    Platform.runLater(() -> drawMetaTraderStylePreview());
                }
            });
        }
        if (colorSchemePreviewCanvas != null) {
            // Drawing is deferred with runLater because the canvas may not be laid out yet; the
            // redraw method itself retries while its size is zero.
            previewGc = colorSchemePreviewCanvas.getGraphicsContext2D();
            Platform.runLater(() -> drawMetaTraderStylePreview());
            // Listeners are attached only when there is a canvas to redraw.
            addSafeColorListeners();
        }

        addTooltips();

        // During initialize the pane usually has no scene yet; then loading is retried once on the
        // next pulse, and if there is still no scene the stylesheet is not added.
        if (dialogPane != null && dialogPane.getScene() != null) {
            String cssPath = "/com/zalronix/view/chart-properties-dialog.css";
            dialogPane.getScene().getStylesheets().add(getClass().getResource(cssPath).toExternalForm());
        } else {
            // تأخير تحميل CSS حتى يتم إنشاء الـ Scene
            Platform.runLater(() -> {
                // Same stylesheet path as the immediate branch; this runs only if the scene
                // appeared by the time the queued task runs.
                if (dialogPane != null && dialogPane.getScene() != null) {
                    String cssPath = "/com/zalronix/view/chart-properties-dialog.css";
                    dialogPane.getScene().getStylesheets().add(getClass().getResource(cssPath).toExternalForm());
                }
            });
        }

        // Progress message to standard output only.
        System.out.println("✅ ChartPropertiesDialogController initialized successfully.");
    }

    /**
     * Redraws the whole preview from the current control values in a fixed order: background,
     * grid, one chart style, bid and ask lines, volumes, then the OHLC caption, so each later
     * layer paints over the earlier ones. A zero or negative canvas size requeues the call instead
     * of drawing. Any exception is printed and swallowed, so a drawing error never reaches the
     * listener that triggered it.
     */
    private void drawMetaTraderStylePreview() {
        if (previewGc == null || colorSchemePreviewCanvas == null) return;
        try {
            double width = colorSchemePreviewCanvas.getWidth();
            double height = colorSchemePreviewCanvas.getHeight();
            if (width <= 0 || height <= 0) {
                Platform.runLater(() -> drawMetaTraderStylePreview());
                return;
            }

            // 1. Background
            Color bgColor = (this.backgroundColorPicker != null) ? this.backgroundColorPicker.getValue() : Color.WHITE;
            // Filling the full rect first wipes everything from the previous redraw.
            previewGc.setFill(bgColor);
            previewGc.fillRect(0, 0, width, height);

            // 2. Grid lines
            if (this.showGridCheckBox != null && this.showGridCheckBox.isSelected()) {
                // The grid is 4 horizontal and 7 vertical lines dividing the canvas into 5 rows
                // and 8 columns; with a 400 x 200 canvas the rows fall at y = 40, 80, 120, 160 and
                // the columns every 50 px.
                Color gridColor = (this.gridColorPicker != null) ? this.gridColorPicker.getValue() : Color.SILVER;
                previewGc.setStroke(gridColor);
                previewGc.setLineWidth(0.5);
                for (int i = 1; i < 5; i++) {
                    double y = height / 5.0 * i;
                    previewGc.strokeLine(0, y, width, y);
                }
                for (int i = 1; i < 8; i++) {
                    double x = width / 8.0 * i;
                    previewGc.strokeLine(x, 0, x, height);
                }
            }

            // 3. Draw chart based on type
            ChartType currentChartType = ChartType.CANDLE;  // Default

            // With no toggle selected the preview stays on candles; any selected toggle other than
            // the bar and line radios also falls through to candles.
            if (this.chartTypeGroup != null && this.chartTypeGroup.getSelectedToggle() != null) {
                RadioButton selectedRadio = (RadioButton) this.chartTypeGroup.getSelectedToggle();
                if (selectedRadio == barChartRadio) {
                    currentChartType = ChartType.BAR;
                } else if (selectedRadio == lineChartRadio) {
                    currentChartType = ChartType.LINE;
                } else {
                    currentChartType = ChartType.CANDLE;
                }
            }

            switch (currentChartType) {
                case BAR:
                    drawMetaTraderBars(width, height);
                    break;
                case LINE:
                    drawMetaTraderLine(width, height);
                    break;
                case CANDLE:
                default:
                    drawMetaTraderCandles(width, height);
                    break;
            }

            // 4. Price lines
            drawMetaTraderPriceLines(width, height);

            // 5. Volumes
            if (this.showVolumesCheckBox != null && this.showVolumesCheckBox.isSelected()) {
                // Volumes are drawn after the price series and lines, so they paint over the lower
                // part of the chart area.
                drawMetaTraderVolumes(width, height);
            }

            // 6. OHLC info
            if (this.showOhlcCheckBox != null && this.showOhlcCheckBox.isSelected()) {
                // The caption is drawn last so it stays on top of every other layer.
                drawOHLCInfo(width, height);
            }

        } catch (Exception e) {
            System.err.println("Error drawing preview: " + e.getMessage());
        }
    }

    // ========== 2. BARS (OHLC) ==========
    private void drawMetaTraderBars(double width, double height) {
        // Draws sample OHLC bars as a vertical high-low stroke plus a 3 px open tick on the left
        // and close tick on the right. Prices map to y in the top 70% of the canvas over a fixed
        // 63.000 to 63.800 scale. For a 400 x 200 canvas the spacing is 400 / 40 = 10, so the
        // eight bars sit at x = 10, 20, ..., 80.
        double barWidth = 1.0;
        double spacing = width / 40.0;
        double startX = 10;
        double candleHeight = height * 0.7;

        double[][] ohlcData = {
                {63.166, 63.276, 63.801, 63.241},
                {63.241, 63.450, 63.520, 63.150},
                {63.450, 63.320, 63.550, 63.200},
                {63.320, 63.480, 63.600, 63.250},
                {63.480, 63.190, 63.550, 63.100},
                {63.190, 63.395, 63.450, 63.150},
                {63.395, 63.280, 63.500, 63.200},
                {63.280, 63.485, 63.550, 63.250}
        };

        double minPrice = 63.000;
        double maxPrice = 63.800;
        double priceRange = maxPrice - minPrice;

        // The sample has 8 rows, so the loop stops at 8; the i < 16 bound and the modulo indexing
        // below never change which row is read.
        for (int i = 0; i < ohlcData.length && i < 16; i++) {
            double x = startX + i * spacing;

            double open = ohlcData[i % ohlcData.length][0];
            double close = ohlcData[i % ohlcData.length][1];
            double high = ohlcData[i % ohlcData.length][2];
            double low = ohlcData[i % ohlcData.length][3];

            // تحويل الأسعار إلى إحداثيات Y
            double highY = (maxPrice - high) / priceRange * candleHeight;
            // Higher prices give smaller y. With height 200 the band is 140 px, so a low of 63.241
            // maps to (63.800 - 63.241) / 0.8 * 140 = 97.825, and a high of 63.801 maps to -0.175,
            // just above the top edge.
            double lowY = (maxPrice - low) / priceRange * candleHeight;
            double openY = (maxPrice - open) / priceRange * candleHeight;
            double closeY = (maxPrice - close) / priceRange * candleHeight;

            // تحديد لون الشريط
            boolean bullCandle = close > open;
            // A bar is bullish only when close is strictly above open; equal open and close take
            // the down color.
            Color barColor = bullCandle
                    ? (barUpColorPicker != null ? barUpColorPicker.getValue() : Color.YELLOW)
                    : (barDownColorPicker != null ? barDownColorPicker.getValue() : Color.RED);

            // رسم خط الرأس العمودي
            previewGc.setStroke(barColor);
            // The stroke color and width set here apply to the high-low line and both ticks; the
            // open tick runs from x - 3 to x and the close tick from x to x + 3.
            previewGc.setLineWidth(barWidth);
            previewGc.strokeLine(x, highY, x, lowY);

            // رسم خط الافتتاح (يسار)
            previewGc.strokeLine(x - 3, openY, x, openY);

            // رسم خط الإغلاق (يمين)
            previewGc.strokeLine(x, closeY, x + 3, closeY);
        }
    }

    // ========== 3. LINE CHART ==========
    private void drawMetaTraderLine(double width, double height) {
        // Draws 16 sample closing prices as one stroked polyline, using the same 10 px spacing for
        // a 400 px wide canvas and the same fixed price-to-y mapping as the bar preview, so the
        // line spans x = 10 to 160.
        double spacing = width / 40.0;
        double startX = 10;
        double candleHeight = height * 0.7;

        Color lineColor = lineGraphColorPicker != null ? lineGraphColorPicker.getValue() : Color.BLACK;
        previewGc.setStroke(lineColor);
        previewGc.setLineWidth(1.5);

        double[] prices = {63.241, 63.320, 63.450, 63.380, 63.190, 63.395,
                63.280, 63.485, 63.420, 63.350, 63.400, 63.460,
                63.380, 63.290, 63.410, 63.470};

        double minPrice = 63.000;
        double maxPrice = 63.800;
        double priceRange = maxPrice - minPrice;

        previewGc.beginPath();
        for (int i = 0; i < prices.length; i++) {
            double x = startX + i * spacing;
            double y = (maxPrice - prices[i]) / priceRange * candleHeight;

            // The first point starts the path with moveTo; every later point adds a segment from
            // the previous one.
            if (i == 0) {
                previewGc.moveTo(x, y);
            } else {
                previewGc.lineTo(x, y);
            }
        }
        previewGc.stroke();
    }

    // ========== 4. CANDLESTICKS ==========
    private void drawMetaTraderCandles(double width, double height) {
        // Draws 8 sample candles, each a wick at the body's centre plus a filled and outlined
        // body. Body width is a twentieth of the canvas and the gap a fifth of that: for width 400
        // the body is 20 px, the gap 4 px, so candles start at x = 10, 34, 58 and so on up to 178.
        double candleWidth = width / 20.0;
        double spacing = candleWidth * 0.2;
        double startX = 10;

        double[][] ohlcData = {
                {63.166, 63.276, 63.801, 63.241},
                {63.241, 63.450, 63.520, 63.150},
                {63.450, 63.320, 63.550, 63.200},
                {63.320, 63.480, 63.600, 63.250},
                {63.480, 63.190, 63.550, 63.100},
                {63.190, 63.395, 63.450, 63.150},
                {63.395, 63.280, 63.500, 63.200},
                {63.280, 63.485, 63.550, 63.250}
        };

        double minPrice = 63.000;
        double maxPrice = 63.800;
        double priceRange = maxPrice - minPrice;
        double candleHeight = height * 0.7;

        for (int i = 0; i < ohlcData.length && i < 8; i++) {
            double x = startX + i * (candleWidth + spacing);

            double open = ohlcData[i][0];
            double close = ohlcData[i][1];
            double high = ohlcData[i][2];
            double low = ohlcData[i][3];

            // تحويل الأسعار إلى إحداثيات Y
            double highY = (maxPrice - high) / priceRange * candleHeight;
            // Same price-to-y mapping as the bar preview: 63.800 maps to y 0 and 63.000 to 70% of
            // the canvas height.
            double lowY = (maxPrice - low) / priceRange * candleHeight;
            double openY = (maxPrice - open) / priceRange * candleHeight;
            double closeY = (maxPrice - close) / priceRange * candleHeight;

            // Strictly rising candles take the bullish branch below; a candle whose close equals
            // its open is drawn as bearish.
            boolean bullCandle = close > open;

            Color wickColor = wickColorPicker != null ? wickColorPicker.getValue() : Color.BLACK;
            previewGc.setStroke(wickColor);
            previewGc.setLineWidth(1.0);

            // رسم Wick الرأسي (Vertical Wick)
            previewGc.strokeLine(x + candleWidth / 2, highY, x + candleWidth / 2, lowY);

            // رسم جسم الشمعة (Body)
            double bodyTop = Math.min(openY, closeY);
            // Taking min and abs keeps the rect height positive whichever of open and close is
            // higher; a flat candle gets zero height, so only its outline line shows.
            double bodyHeight = Math.abs(closeY - openY);

            // Bullish bodies are filled with the bar-up color and outlined with the bull-candle
            // color, and bearish bodies use bar-down and bear-candle; each color falls back to a
            // fixed default when its picker is absent.
            if (bullCandle) {
                // --- شمعة صاعدة (Bullish Candle) ---
                Color candleFill = barUpColorPicker != null ? barUpColorPicker.getValue() : Color.YELLOW;
                // Default outline used only when no bull-candle picker is injected.
                Color candleStroke = bullCandleColorPicker != null ? bullCandleColorPicker.getValue() : Color.web("#1E90FF");

                // When the up fill equals the chart background held in bgColor, the body is filled
                // with the background, so the candle reads as hollow and only its outline shows.
                if (candleFill.equals(bgColor)) {
                    previewGc.setFill(bgColor);
                    previewGc.fillRect(x, bodyTop, candleWidth, bodyHeight);
                    previewGc.setStroke(candleStroke);
                    previewGc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
                } else {
                    previewGc.setFill(candleFill);
                    previewGc.fillRect(x, bodyTop, candleWidth, bodyHeight);
                    previewGc.setStroke(candleStroke);
                    previewGc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
                }

            } else {
                // --- شمعة هابطة (Bearish Candle) ---
                Color candleFill = barDownColorPicker != null ? barDownColorPicker.getValue() : Color.RED;
                // Default outline used only when no bear-candle picker is injected.
                Color candleStroke = bearCandleColorPicker != null ? bearCandleColorPicker.getValue() : Color.web("#DC143C");

                previewGc.setFill(candleFill);
                previewGc.fillRect(x, bodyTop, candleWidth, bodyHeight);
                previewGc.setStroke(candleStroke);
                previewGc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
            }
        }
    }

    // ========== 5. PRICE LINES ==========
    private void drawMetaTraderPriceLines(double width, double height) {
        // Draws dashed bid and ask lines with price badges. The y positions are fixed fractions of
        // the 70% chart band rather than derived from the prices: for height 200 the bid sits at
        // 140 * 0.6 = 84 and the ask at 140 * 0.55 = 77. Both prices are constants, so the badges
        // read 63.241 and 63.243.
        double bidPrice = 63.241;
        double askPrice = 63.243;
        double candleHeight = height * 0.7;

        // --- خط Bid ---
        if (bidLineColorPicker != null) {
            // The bid line depends only on its picker being present; no check box turns it off.
            double bidY = candleHeight * 0.6;

            previewGc.setStroke(bidLineColorPicker.getValue());
            previewGc.setLineWidth(1.0);
            previewGc.setLineDashes(new double[]{5, 5});
            previewGc.strokeLine(0, bidY, width - 60, bidY);

            // Lines stop at width - 60 and badges start at width - 55, leaving a 5 px gap, and the
            // 50 px badge ends 5 px short of the right edge.
            drawPriceBadge(width - 55, bidY, String.format("%.3f", bidPrice), true);
        }

        // --- خط Ask ---
        if (showAskLineCheckBox != null && showAskLineCheckBox.isSelected() && askLineColorPicker != null) {
            // Unlike the bid line, the ask line needs both its check box ticked and its picker
            // present.
            double askY = candleHeight * 0.55;

            previewGc.setStroke(askLineColorPicker.getValue());
            previewGc.setLineWidth(1.0);
            previewGc.setLineDashes(new double[]{5, 5});
            previewGc.strokeLine(0, askY, width - 60, askY);

            drawPriceBadge(width - 55, askY, String.format("%.3f", askPrice), false);
        }

        // Clearing the dash pattern is needed because the graphics context keeps its state, so
        // later strokes in this redraw and the grid lines of the next one would otherwise come out
        // dashed.
        previewGc.setLineDashes(null);
    }
    // ========== 6. PRICE BADGE ==========
    private void drawPriceBadge(double x, double y, String price, boolean isBid) {
        // Draws a 50 x 20 badge centred vertically on the line's y, filled with that line's own
        // color, with the price in bold 10 px white text centred across it.
        double badgeWidth = 50;
        double badgeHeight = 20;

        // The badge takes the bid or ask line color; the badge background, text color and font
        // size controls play no part in the preview.
        Color badgeColor = isBid
                ? (bidLineColorPicker != null ? bidLineColorPicker.getValue() : Color.DODGERBLUE)
                : (askLineColorPicker != null ? askLineColorPicker.getValue() : Color.TOMATO);

        previewGc.setFill(badgeColor);
        previewGc.fillRect(x, y - badgeHeight / 2, badgeWidth, badgeHeight);

        previewGc.setFill(Color.WHITE);
        previewGc.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        previewGc.setTextAlign(TextAlignment.CENTER);
        // The +3 offset on the baseline roughly centres 10 px text inside the 20 px badge.
        previewGc.fillText(price, x + badgeWidth / 2, y + 3);
    }

    // ========== 7. VOLUMES ==========
    private void drawMetaTraderVolumes(double width, double height) {
        // Draws 8 volume bars up from the bottom edge, each a fraction of a band one quarter of
        // the canvas high. The x layout matches the candle preview, so each bar sits under a
        // candle: for height 200 the band is 50 px and a 0.6 volume gives a 30 px bar starting at
        // y = 170.
        double volumeHeight = height * 0.25;
        double volumeY = height - volumeHeight;
        double barWidth = width / 20.0;
        double spacing = barWidth * 0.2;
        double startX = 10;

        Color volumeColor = volumesColorPicker != null ? volumesColorPicker.getValue() : Color.GREEN;
        previewGc.setFill(volumeColor);

        double[] volumes = {0.3, 0.5, 0.4, 0.6, 0.7, 0.3, 0.4, 0.5};

        for (int i = 0; i < volumes.length && i < 8; i++) {
            double x = startX + i * (barWidth + spacing);
            double barHeight = volumes[i] * volumeHeight;
            // Bars grow from the bottom edge, so their top is the canvas height minus the bar
            // height.
            previewGc.fillRect(x, height - barHeight, barWidth, barHeight);
        }
    }

    // ========== 8. OHLC INFO ==========
    private void drawOHLCInfo(double width, double height) {
        // Writes a one-line caption at the top left in the foreground color, combining the current
        // timeframe with fixed sample prices.
        Color textColor = foregroundColorPicker != null ? foregroundColorPicker.getValue() : Color.BLACK;
        previewGc.setFill(textColor);
        previewGc.setFont(Font.font("Arial", 10));
        previewGc.setTextAlign(TextAlignment.LEFT);

        // With the default timeframe the caption reads "USDUSD,H4" followed by the four sample
        // prices.
        String ohlcText = "USDUSD," + currentTimeframe + "  63.166 63.276 63.801 63.241";
        previewGc.fillText(ohlcText, 5, 15);
    }

    // ========== 9. SAFE COLOR LISTENERS ==========
    private void addSafeColorListeners() {
        // Hooks every injected color picker, the grid, volume, OHLC and ask-line check boxes, and
        // the chart-type group to queue a redraw. Redraws go through runLater, so several changes
        // made together, such as loading a whole template, queue one redraw each, and each redraw
        // reads the controls' latest values.
        ChangeListener<Color> colorListener = (obs, oldVal, newVal) -> {
            Platform.runLater(() -> drawMetaTraderStylePreview());
        };

        if (backgroundColorPicker != null) {
            backgroundColorPicker.valueProperty().addListener(colorListener);
            // Kept in step with the picker because the candle preview compares its up fill against
            // this field; since the redraw listener only queues work, the field is already updated
            // when that redraw runs.
            backgroundColorPicker.valueProperty().addListener((obs, oldVal, newVal) -> {
                this.bgColor = newVal;
            });
        }
        if (foregroundColorPicker != null) foregroundColorPicker.valueProperty().addListener(colorListener);
        if (gridColorPicker != null) gridColorPicker.valueProperty().addListener(colorListener);
        if (barUpColorPicker != null) barUpColorPicker.valueProperty().addListener(colorListener);
        if (barDownColorPicker != null) barDownColorPicker.valueProperty().addListener(colorListener);
        if (bullCandleColorPicker != null) bullCandleColorPicker.valueProperty().addListener(colorListener);
        if (bearCandleColorPicker != null) bearCandleColorPicker.valueProperty().addListener(colorListener);
        if (wickColorPicker != null) wickColorPicker.valueProperty().addListener(colorListener);
        if (volumesColorPicker != null) volumesColorPicker.valueProperty().addListener(colorListener);
        if (bidLineColorPicker != null) bidLineColorPicker.valueProperty().addListener(colorListener);
        if (askLineColorPicker != null) askLineColorPicker.valueProperty().addListener(colorListener);
        if (lineGraphColorPicker != null) lineGraphColorPicker.valueProperty().addListener(colorListener);

        ChangeListener<Boolean> boolListener = (obs, oldVal, newVal) -> {
            Platform.runLater(() -> drawMetaTraderStylePreview());
        };

        // Only these four check boxes change the preview; chart shift, autoscroll, period
        // separators and object descriptions do not trigger a redraw.
        if (showGridCheckBox != null) showGridCheckBox.selectedProperty().addListener(boolListener);
        if (showVolumesCheckBox != null) showVolumesCheckBox.selectedProperty().addListener(boolListener);
        if (showOhlcCheckBox != null) showOhlcCheckBox.selectedProperty().addListener(boolListener);
        if (showAskLineCheckBox != null) showAskLineCheckBox.selectedProperty().addListener(boolListener);

        // Switching the chart-type radio queues a redraw so the preview swaps between bars,
        // candles and line.
        if (chartTypeGroup != null) {
            chartTypeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                Platform.runLater(() -> drawMetaTraderStylePreview());
            });
        }
    }

    /**
     * Gives each spinner a value factory with its range, start value and step, and makes it
     * editable so typed values are accepted as well as arrow steps. Templates loaded later
     * overwrite these start values.
     */
    private void initializeSpinners() {
        // تكوين spinners للـ Bid Line
        if (bidLineWidthSpinner != null) {
            // Line widths run from 0.5 to 5.0 in steps of 0.5, starting at 1.0.
            SpinnerValueFactory.DoubleSpinnerValueFactory bidFactory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 5.0, 1.0, 0.5);
            bidLineWidthSpinner.setValueFactory(bidFactory);
            bidLineWidthSpinner.setEditable(true);
        }

        // تكوين spinners للـ Ask Line
        if (askLineWidthSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory askFactory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.5, 5.0, 1.0, 0.5);
            askLineWidthSpinner.setValueFactory(askFactory);
            askLineWidthSpinner.setEditable(true);
        }

        // تكوين spinner لحجم خط الأسعار
        if (badgeFontSizeSpinner != null) {
            // Badge font size runs from 8 to 30 in whole steps, starting at 13.
            SpinnerValueFactory.IntegerSpinnerValueFactory badgeFactory =
                    new SpinnerValueFactory.IntegerSpinnerValueFactory(8, 30, 13, 1);
            badgeFontSizeSpinner.setValueFactory(badgeFactory);
            badgeFontSizeSpinner.setEditable(true);
        }
    }

    /**
     * Set template to edit
     */
    public void setTemplate(ChartTemplate template) {
        // Must be called before getEditedTemplate or applyChanges, since both write into the
        // template stored here; a null argument starts from a new template named Default. The
        // controls are filled from that template and a redraw is queued.
        this.editedChartTemplate = template != null ? new ChartTemplate(template) : new ChartTemplate("Default");
        loadTemplateIntoControls(this.editedChartTemplate);
        Platform.runLater(() -> drawMetaTraderStylePreview());
    }

    /**
     * Set indicator to edit
     */
    public void setIndicator(Indicator indicator) {
        // Stores the indicator and then calls loadIndicatorProperties, which returns without
        // effect when it is null.
        this.currentIndicator = indicator;
        loadIndicatorProperties();
    }

    /**
     * Set reference to main controller
     */
    public void setMainController(MainController mainController) {
        // Held for callers; no method shown here reads it.
        this.mainController = mainController;
    }

    /**
     * Set current timeframe
     */
    public void setTimeframe(String timeframe) {
        // Takes effect on the next preview redraw, which reads the field when drawing the OHLC
        // caption.
        this.currentTimeframe = timeframe;
    }

    /**
     * Returns at once when no indicator has been set.
     */
    private void loadIndicatorProperties() {
        if (currentIndicator == null) return;
    }



    /**
     * Save all control values to the given template
     */
    private void saveControlsToTemplate(ChartTemplate template) {
        // Copies every injected control into the given template, skipping absent controls and null
        // spinner or combo values so those template fields keep what they held. Also used by
        // export and save-scheme with fresh templates, so it must not depend on
        // editedChartTemplate. A null template does nothing.
        if (template == null) return;

        // Colors
        if (backgroundColorPicker != null) template.setBackgroundColor(backgroundColorPicker.getValue());
        if (foregroundColorPicker != null) template.setForegroundColor(foregroundColorPicker.getValue());
        if (gridColorPicker != null) template.setGridColor(gridColorPicker.getValue());
        if (barUpColorPicker != null) template.setBarUpColor(barUpColorPicker.getValue());
        if (barDownColorPicker != null) template.setBarDownColor(barDownColorPicker.getValue());
        if (bullCandleColorPicker != null) template.setBullCandleColor(bullCandleColorPicker.getValue());
        if (bearCandleColorPicker != null) template.setBearCandleColor(bearCandleColorPicker.getValue());
        if (lineGraphColorPicker != null) template.setLineGraphColor(lineGraphColorPicker.getValue());
        if (volumesColorPicker != null) template.setVolumesColor(volumesColorPicker.getValue());
        if (askLineColorPicker != null) template.setAskLineColor(askLineColorPicker.getValue());
        if (bidLineColorPicker != null) template.setBidLineColor(bidLineColorPicker.getValue());
        if (wickColorPicker != null) template.setWickColor(wickColorPicker.getValue());

        if (badgeBackgroundColorPicker != null) template.setBadgeBackgroundColor(badgeBackgroundColorPicker.getValue());
        if (badgeTextColorPicker != null) template.setBadgeTextColor(badgeTextColorPicker.getValue());
        // The null check matters because an editable spinner can hold no value.
        if (badgeFontSizeSpinner != null && badgeFontSizeSpinner.getValue() != null)
            template.setBadgeFontSize(badgeFontSizeSpinner.getValue());

        // Line Widths
        if (bidLineWidthSpinner != null && bidLineWidthSpinner.getValue() != null)
            template.setBidLineWidth(bidLineWidthSpinner.getValue());
        // Widths are written only when the spinner has a value, so an absent or empty spinner
        // leaves the template's width as it was.
        if (askLineWidthSpinner != null && askLineWidthSpinner.getValue() != null)
            template.setAskLineWidth(askLineWidthSpinner.getValue());

        // Line Styles
        if (bidLineStyleComboBox != null && bidLineStyleComboBox.getValue() != null)
            template.setBidLineStyle(LineStyle.valueOf(bidLineStyleComboBox.getValue()));
        // The combo text is parsed back by name, so it has to be one of the LineStyle constant
        // names.
        if (askLineStyleComboBox != null && askLineStyleComboBox.getValue() != null)
            template.setAskLineStyle(LineStyle.valueOf(askLineStyleComboBox.getValue()));

        // CheckBoxes
        if (showGridCheckBox != null) template.setShowGrid(showGridCheckBox.isSelected());
        if (showVolumesCheckBox != null) template.setShowVolumes(showVolumesCheckBox.isSelected());
        if (chartShiftCheckBox != null) template.setChartShiftEnabled(chartShiftCheckBox.isSelected());
        if (chartAutoscrollCheckBox != null) template.setChartAutoscrollEnabled(chartAutoscrollCheckBox.isSelected());
        if (showOhlcCheckBox != null) template.setShowOhlc(showOhlcCheckBox.isSelected());
        if (showAskLineCheckBox != null) template.setShowAskLine(showAskLineCheckBox.isSelected());
        if (showPeriodSeparatorsCheckBox != null) template.setShowPeriodSeparators(showPeriodSeparatorsCheckBox.isSelected());
        if (showObjectDescriptionsCheckBox != null) template.setShowObjectDescriptions(showObjectDescriptionsCheckBox.isSelected());

        // Chart Type
        if (chartTypeGroup != null && chartTypeGroup.getSelectedToggle() != null) {
            // The chart type is written only when a toggle is selected, comparing the toggle with
            // each radio field; with nothing selected the template keeps its previous type.
            RadioButton selected = (RadioButton) chartTypeGroup.getSelectedToggle();
            if (selected == barChartRadio) {
                template.setChartType(ChartType.BAR);
            } else if (selected == candlesticksRadio) {
                template.setChartType(ChartType.CANDLE);
            } else if (selected == lineChartRadio) {
                template.setChartType(ChartType.LINE);
            }
        }
    }
    /**
     * Get template with current control values
     */
    public ChartTemplate getEditedTemplate() {
        // Update template with current control values
        saveControlsToTemplate(editedChartTemplate);
        // Writes the current control values into the template given to setTemplate and returns
        // that same object, so repeated calls keep changing it. Without a prior setTemplate the
        // field is null, nothing is written and null is returned.
        return editedChartTemplate;
    }

    /**
     * Load template into controls
     */
    private void loadTemplateIntoControls(ChartTemplate template) {
        // Pushes a template's values into the controls. A null color in the template leaves its
        // picker unchanged, except the wick, which falls back to black; check boxes and chart type
        // overwrite unconditionally apart from a null chart type. Each picker change fires the
        // redraw listeners, so one call queues many redraws. Used both for the edited template and
        // for chosen schemes.
        if (template == null) {
            System.err.println("⚠️ Template is null in loadTemplateIntoControls");
            return;
        }

        // Colors
        if (backgroundColorPicker != null && template.getBackgroundColor() != null) {
            // The bgColor field is set here as well as through the picker listener, since that
            // listener is only attached when a preview canvas exists.
            backgroundColorPicker.setValue(template.getBackgroundColor());
            this.bgColor = template.getBackgroundColor();
        }
        if (foregroundColorPicker != null && template.getForegroundColor() != null)
            foregroundColorPicker.setValue(template.getForegroundColor());
        if (gridColorPicker != null && template.getGridColor() != null)
            gridColorPicker.setValue(template.getGridColor());
        if (barUpColorPicker != null && template.getBarUpColor() != null)
            barUpColorPicker.setValue(template.getBarUpColor());
        if (barDownColorPicker != null && template.getBarDownColor() != null)
            barDownColorPicker.setValue(template.getBarDownColor());
        if (bullCandleColorPicker != null && template.getBullCandleColor() != null)
            bullCandleColorPicker.setValue(template.getBullCandleColor());
        if (bearCandleColorPicker != null && template.getBearCandleColor() != null)
            bearCandleColorPicker.setValue(template.getBearCandleColor());
        if (lineGraphColorPicker != null && template.getLineGraphColor() != null)
            lineGraphColorPicker.setValue(template.getLineGraphColor());
        if (volumesColorPicker != null && template.getVolumesColor() != null)
            volumesColorPicker.setValue(template.getVolumesColor());
        if (askLineColorPicker != null && template.getAskLineColor() != null)
            askLineColorPicker.setValue(template.getAskLineColor());
        if (bidLineColorPicker != null && template.getBidLineColor() != null)
            bidLineColorPicker.setValue(template.getBidLineColor());
        // The wick is the only color with a fallback, so a scheme without a wick color still
        // resets it to black rather than keeping the previous one.
        if (wickColorPicker != null && template.getWickColor() != null)
            wickColorPicker.setValue(template.getWickColor());
        else if (wickColorPicker != null) {
            wickColorPicker.setValue(Color.BLACK); // default
        }

        // Badge
        if (badgeBackgroundColorPicker != null && template.getBadgeBackgroundColor() != null)
            badgeBackgroundColorPicker.setValue(template.getBadgeBackgroundColor());
        if (badgeTextColorPicker != null && template.getBadgeTextColor() != null)
            badgeTextColorPicker.setValue(template.getBadgeTextColor());

        // Line Widths
        if (bidLineWidthSpinner != null && bidLineWidthSpinner.getValueFactory() != null)
            bidLineWidthSpinner.getValueFactory().setValue(template.getBidLineWidth());
        // Width and font values go through each spinner's value factory, skipping a spinner that
        // has none.
        if (askLineWidthSpinner != null && askLineWidthSpinner.getValueFactory() != null)
            askLineWidthSpinner.getValueFactory().setValue(template.getAskLineWidth());
        if (badgeFontSizeSpinner != null && badgeFontSizeSpinner.getValueFactory() != null)
            badgeFontSizeSpinner.getValueFactory().setValue(template.getBadgeFontSize());

        // Line Styles
        if (bidLineStyleComboBox != null && template.getBidLineStyle() != null)
            bidLineStyleComboBox.setValue(template.getBidLineStyle().toString());
        // toString gives the text the combo holds and that saveControlsToTemplate later parses
        // back into a LineStyle.
        if (askLineStyleComboBox != null && template.getAskLineStyle() != null)
            askLineStyleComboBox.setValue(template.getAskLineStyle().toString());

        // CheckBoxes
        if (showGridCheckBox != null) showGridCheckBox.setSelected(template.isShowGrid());
        if (showVolumesCheckBox != null) showVolumesCheckBox.setSelected(template.isShowVolumes());
        if (chartShiftCheckBox != null) chartShiftCheckBox.setSelected(template.isChartShiftEnabled());
        if (chartAutoscrollCheckBox != null) chartAutoscrollCheckBox.setSelected(template.isChartAutoscrollEnabled());
        if (showOhlcCheckBox != null) showOhlcCheckBox.setSelected(template.isShowOhlc());
        if (showAskLineCheckBox != null) showAskLineCheckBox.setSelected(template.isShowAskLine());
        if (showPeriodSeparatorsCheckBox != null) showPeriodSeparatorsCheckBox.setSelected(template.isShowPeriodSeparators());
        if (showObjectDescriptionsCheckBox != null) showObjectDescriptionsCheckBox.setSelected(template.isShowObjectDescriptions());

        // Chart Type
        if (template.getChartType() != null) {
            // Selecting a radio also deselects the others in the shared group and fires the
            // chart-type redraw listener.
            switch (template.getChartType()) {
                case BAR:
                    if (barChartRadio != null) barChartRadio.setSelected(true);
                    break;
                case LINE:
                    if (lineChartRadio != null) lineChartRadio.setSelected(true);
                    break;
                case CANDLE:
                    if (candlesticksRadio != null) candlesticksRadio.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Scheme selection path from the combo box listener; a null scheme is ignored.
     */
    private void applyColorSchemeToPickers(ChartTemplate chartTemplate) {
        if (chartTemplate == null) return;
        loadTemplateIntoControls(chartTemplate);
    }

    /**
     * Rebuilds the four built-in schemes from scratch, each keyed by its template name, replacing
     * any same-named entry. resetToDefaults depends on this clear-and-rebuild, and
     * saveColorSchemesPermanently depends on these exact four names to tell built-ins from user
     * schemes.
     */
    private void setupColorSchemesOptions() {
        colorSchemes.clear();

        // Green on Black
        ChartTemplate mt4Default = new ChartTemplate("Green on Black");
        // Black background with green candles, wick and badge, and green as the bar-down color;
        // bid line blue and ask line red.
        mt4Default.setBackgroundColor(Color.web("#000000"));
        mt4Default.setForegroundColor(Color.web("#FFFFFF"));
        mt4Default.setGridColor(Color.web("#444444"));
        mt4Default.setBarUpColor(Color.BLACK);
        mt4Default.setBarDownColor(Color.web("#00FF00"));
        mt4Default.setBullCandleColor(Color.web("#00FF00"));
        mt4Default.setBearCandleColor(Color.web("#00FF00"));
        mt4Default.setLineGraphColor(Color.web("#00FF00"));
        mt4Default.setVolumesColor(Color.web("#3399FF"));
        mt4Default.setAskLineColor(Color.RED);
        mt4Default.setBidLineColor(Color.BLUE);  // *** Bid خط أزرق ***
        mt4Default.setWickColor(Color.web("#00FF00"));
        mt4Default.setBadgeBackgroundColor(Color.web("#00FF00"));
        mt4Default.setBadgeTextColor(Color.BLACK);
        mt4Default.setChartType(ChartType.CANDLE);
        // Keys come from getTemplateName, so they match the names passed to the constructors and
        // the default-name list used when saving preferences.
        colorSchemes.put(mt4Default.getTemplateName(), mt4Default);

        // Black and White
        ChartTemplate bw = new ChartTemplate("Black and White");
        bw.setBackgroundColor(Color.WHITE);
        bw.setForegroundColor(Color.BLACK);
        bw.setGridColor(Color.SILVER);
        bw.setBarUpColor(Color.WHITE);
        bw.setBarDownColor(Color.BLACK);
        bw.setBullCandleColor(Color.BLACK);
        bw.setBearCandleColor(Color.BLACK);
        bw.setLineGraphColor(Color.BLACK);
        bw.setVolumesColor(Color.GRAY);
        bw.setAskLineColor(Color.web("#FF6347"));
        bw.setBidLineColor(Color.BLACK);  // *** Bid خط أسود ***
        bw.setWickColor(Color.BLACK);
        bw.setBadgeBackgroundColor(Color.BLACK);
        bw.setBadgeTextColor(Color.WHITE);
        bw.setChartType(ChartType.CANDLE);
        colorSchemes.put(bw.getTemplateName(), bw);

        // Colored
        ChartTemplate mt4White = new ChartTemplate("Colored");
        mt4White.setBackgroundColor(Color.WHITE);
        mt4White.setForegroundColor(Color.BLACK);
        mt4White.setGridColor(Color.SILVER);
        mt4White.setBarUpColor(Color.WHITE);
        mt4White.setBarDownColor(Color.BLACK);
        mt4White.setBullCandleColor(Color.web("#1E90FF"));
        mt4White.setBearCandleColor(Color.web("#DC143C"));
        mt4White.setLineGraphColor(Color.BLACK);
        mt4White.setVolumesColor(Color.web("#32CD32"));
        mt4White.setAskLineColor(Color.WHITE);
        mt4White.setBidLineColor(Color.BLACK);  // *** Bid خط أسود ***
        mt4White.setWickColor(Color.BLACK);
        mt4White.setBadgeBackgroundColor(Color.BLACK);
        mt4White.setBadgeTextColor(Color.WHITE);
        mt4White.setChartType(ChartType.CANDLE);
        colorSchemes.put(mt4White.getTemplateName(), mt4White);

        // Custom
        ChartTemplate custom = new ChartTemplate("Custom");
        // The Custom scheme sets no bar-up, bar-down or line-graph color here, so choosing it
        // affects those pickers only as far as ChartTemplate supplies values of its own.
        custom.setBackgroundColor(Color.WHITE);
        custom.setForegroundColor(Color.BLACK);
        custom.setGridColor(Color.LIGHTGRAY);
        custom.setBullCandleColor(Color.DODGERBLUE);
        custom.setBearCandleColor(Color.CRIMSON);
        custom.setVolumesColor(Color.FORESTGREEN);
        custom.setAskLineColor(Color.ORANGERED);
        custom.setBidLineColor(Color.DODGERBLUE);  // *** Bid خط أزرق ***
        custom.setWickColor(Color.BLACK);
        custom.setBadgeBackgroundColor(Color.STEELBLUE);
        custom.setBadgeTextColor(Color.WHITE);
        custom.setChartType(ChartType.CANDLE);
        colorSchemes.put(custom.getTemplateName(), custom);
    }

    /**
     * Add tooltips to controls
     */
    private void addTooltips() {
        // Tooltips go only on the nine pickers listed here; each is added only when its picker was
        // injected.
        if (backgroundColorPicker != null)
            Tooltip.install(backgroundColorPicker, new Tooltip("Chart background color"));
        if (foregroundColorPicker != null)
            Tooltip.install(foregroundColorPicker, new Tooltip("Text and labels color"));
        if (gridColorPicker != null)
            Tooltip.install(gridColorPicker, new Tooltip("Grid lines color"));
        if (bullCandleColorPicker != null)
            Tooltip.install(bullCandleColorPicker, new Tooltip("Bullish (rising) candle color"));
        if (bearCandleColorPicker != null)
            Tooltip.install(bearCandleColorPicker, new Tooltip("Bearish (falling) candle color"));
        if (wickColorPicker != null)
            Tooltip.install(wickColorPicker, new Tooltip("Candle wick/shadow color"));
        if (bidLineColorPicker != null)
            Tooltip.install(bidLineColorPicker, new Tooltip("Current bid price line"));
        if (askLineColorPicker != null)
            Tooltip.install(askLineColorPicker, new Tooltip("Current ask price line"));
        if (volumesColorPicker != null)
            Tooltip.install(volumesColorPicker, new Tooltip("Trading volume bars color"));
    }

    /**
     * Export current color scheme to file
     */
    @FXML
    public void exportSchemeToFile() {
        // Lets the user pick a target file, builds a fresh template from the controls, writes it
        // as a sectioned text file and reports the outcome in an alert. The dialog must already be
        // shown, since its window owns the chooser. Only the listed colors and settings are
        // written; badge colors, line widths, line styles, period separators and object
        // descriptions are left out.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Export Color Scheme");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Template Files", "*.tpl"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        fileChooser.setInitialFileName("MyColorScheme.tpl");

        // Returns null when the user cancels, in which case nothing is written and no alert
        // appears.
        File file = fileChooser.showSaveDialog(dialogPane.getScene().getWindow());
        if (file != null) {
            try {
                // Create a template from current controls
                ChartTemplate exportTemplate = new ChartTemplate("Exported");
                // A separate template is used so that exporting does not change the template being
                // edited.
                saveControlsToTemplate(exportTemplate);

                // Simple text file export
                try (FileWriter writer = new FileWriter(file)) {
                    // Lines starting with # are comments to the loader, and [Colors] and
                    // [Settings] become the key prefixes it looks up, such as Colors.Background.
                    writer.write("# BST Chart Template File\n");
                    writer.write("# Version 1.0\n\n");
                    writer.write("[Colors]\n");
                    // Each color is written as #RRGGBB through colorToHex, so alpha is dropped and
                    // a null color becomes #000000.
                    writer.write("Background=" + colorToHex(exportTemplate.getBackgroundColor()) + "\n");
                    writer.write("Foreground=" + colorToHex(exportTemplate.getForegroundColor()) + "\n");
                    writer.write("Grid=" + colorToHex(exportTemplate.getGridColor()) + "\n");
                    writer.write("BarUp=" + colorToHex(exportTemplate.getBarUpColor()) + "\n");
                    writer.write("BarDown=" + colorToHex(exportTemplate.getBarDownColor()) + "\n");
                    writer.write("BullCandle=" + colorToHex(exportTemplate.getBullCandleColor()) + "\n");
                    writer.write("BearCandle=" + colorToHex(exportTemplate.getBearCandleColor()) + "\n");
                    writer.write("LineGraph=" + colorToHex(exportTemplate.getLineGraphColor()) + "\n");
                    writer.write("Volumes=" + colorToHex(exportTemplate.getVolumesColor()) + "\n");
                    writer.write("AskLine=" + colorToHex(exportTemplate.getAskLineColor()) + "\n");
                    writer.write("BidLine=" + colorToHex(exportTemplate.getBidLineColor()) + "\n");
                    writer.write("Wick=" + colorToHex(exportTemplate.getWickColor()) + "\n");
                    writer.write("\n[Settings]\n");
                    writer.write("ShowGrid=" + exportTemplate.isShowGrid() + "\n");
                    writer.write("ShowVolumes=" + exportTemplate.isShowVolumes() + "\n");
                    writer.write("ChartShift=" + exportTemplate.isChartShiftEnabled() + "\n");
                    writer.write("AutoScroll=" + exportTemplate.isChartAutoscrollEnabled() + "\n");
                    writer.write("ShowOHLC=" + exportTemplate.isShowOhlc() + "\n");
                    writer.write("ShowAskLine=" + exportTemplate.isShowAskLine() + "\n");
                    // Written as the enum constant name, matching the BAR, CANDLE and LINE cases
                    // the loader switches on.
                    writer.write("ChartType=" + exportTemplate.getChartType().name() + "\n");
                }

                Alert success = new Alert(Alert.AlertType.INFORMATION);
                success.setTitle("Export Successful");
                success.setHeaderText(null);
                success.setContentText("Color scheme exported to:\n" + file.getAbsolutePath());
                success.showAndWait();

            } catch (IOException e) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setTitle("Export Error");
                error.setHeaderText(null);
                error.setContentText("Failed to export color scheme:\n" + e.getMessage());
                error.showAndWait();
            }
        }
    }

    /**
     * Load color scheme from file
     */
    @FXML
    public void loadSchemeFromFile() {
        // Reads a file in the format exportSchemeToFile writes and applies each recognized key to
        // its control, leaving controls whose keys are missing unchanged. Any failure, including a
        // color text Color.web cannot parse, ends in an error alert, but controls already set
        // before the failing entry keep their new values. On success the combo is moved to Custom
        // without loading that scheme, and a redraw is queued.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Color Scheme");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Template Files", "*.tpl"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );

        File file = fileChooser.showOpenDialog(dialogPane.getScene().getWindow());
        if (file != null) {
            try {
                // Load properties from file
                Properties props = new Properties();
                // Parsing is done by hand rather than with Properties.load because keys must be
                // qualified by their section; closing the scanner also closes the stream.
                try (FileInputStream fis = new FileInputStream(file)) {
                    Scanner scanner = new Scanner(fis);
                    String currentSection = "";
                    while (scanner.hasNextLine()) {
                        // Trimming first means indented lines, comments and section headers are
                        // recognised the same way.
                        String line = scanner.nextLine().trim();
                        // Comment and blank lines are skipped before any section test.
                        if (line.startsWith("#") || line.isEmpty()) continue;
                        // A bracketed line switches the section; keys read before any header get a
                        // prefix of just a dot, so the lookups below never find them.
                        if (line.startsWith("[") && line.endsWith("]")) {
                            currentSection = line.substring(1, line.length() - 1);
                        } else if (line.contains("=")) {
                            // Splitting on the first = only keeps any later = inside the value.
                            String[] parts = line.split("=", 2);
                            if (parts.length == 2) {
                                String key = parts[0].trim();
                                String value = parts[1].trim();
                                // Example: "Background = #FF0000" under [Colors] is stored as
                                // Colors.Background with value #FF0000; a repeated key overwrites
                                // the earlier value.
                                props.setProperty(currentSection + "." + key, value);
                            }
                        }
                    }
                    scanner.close();
                }

                // Apply colors
                String bg = props.getProperty("Colors.Background");
                // Setting the picker also fires its listeners, which keep bgColor in step and
                // queue redraws.
                if (bg != null && backgroundColorPicker != null)
                    backgroundColorPicker.setValue(Color.web(bg));

                String fg = props.getProperty("Colors.Foreground");
                if (fg != null && foregroundColorPicker != null)
                    foregroundColorPicker.setValue(Color.web(fg));

                String grid = props.getProperty("Colors.Grid");
                if (grid != null && gridColorPicker != null)
                    gridColorPicker.setValue(Color.web(grid));

                String barUp = props.getProperty("Colors.BarUp");
                if (barUp != null && barUpColorPicker != null)
                    barUpColorPicker.setValue(Color.web(barUp));

                String barDown = props.getProperty("Colors.BarDown");
                if (barDown != null && barDownColorPicker != null)
                    barDownColorPicker.setValue(Color.web(barDown));

                String bullCandle = props.getProperty("Colors.BullCandle");
                if (bullCandle != null && bullCandleColorPicker != null)
                    bullCandleColorPicker.setValue(Color.web(bullCandle));

                String bearCandle = props.getProperty("Colors.BearCandle");
                if (bearCandle != null && bearCandleColorPicker != null)
                    bearCandleColorPicker.setValue(Color.web(bearCandle));

                String lineGraph = props.getProperty("Colors.LineGraph");
                if (lineGraph != null && lineGraphColorPicker != null)
                    lineGraphColorPicker.setValue(Color.web(lineGraph));

                String volumes = props.getProperty("Colors.Volumes");
                if (volumes != null && volumesColorPicker != null)
                    volumesColorPicker.setValue(Color.web(volumes));

                String askLine = props.getProperty("Colors.AskLine");
                if (askLine != null && askLineColorPicker != null)
                    askLineColorPicker.setValue(Color.web(askLine));

                String bidLine = props.getProperty("Colors.BidLine");
                if (bidLine != null && bidLineColorPicker != null)
                    bidLineColorPicker.setValue(Color.web(bidLine));

                String wick = props.getProperty("Colors.Wick");
                if (wick != null && wickColorPicker != null)
                    wickColorPicker.setValue(Color.web(wick));

                // Apply settings
                String showGrid = props.getProperty("Settings.ShowGrid");
                // Boolean.parseBoolean gives true only for "true" in any case, so any other text
                // unticks the box.
                if (showGrid != null && showGridCheckBox != null)
                    showGridCheckBox.setSelected(Boolean.parseBoolean(showGrid));

                String showVolumes = props.getProperty("Settings.ShowVolumes");
                if (showVolumes != null && showVolumesCheckBox != null)
                    showVolumesCheckBox.setSelected(Boolean.parseBoolean(showVolumes));

                String chartShift = props.getProperty("Settings.ChartShift");
                if (chartShift != null && chartShiftCheckBox != null)
                    chartShiftCheckBox.setSelected(Boolean.parseBoolean(chartShift));

                String autoScroll = props.getProperty("Settings.AutoScroll");
                if (autoScroll != null && chartAutoscrollCheckBox != null)
                    chartAutoscrollCheckBox.setSelected(Boolean.parseBoolean(autoScroll));

                String showOHLC = props.getProperty("Settings.ShowOHLC");
                if (showOHLC != null && showOhlcCheckBox != null)
                    showOhlcCheckBox.setSelected(Boolean.parseBoolean(showOHLC));

                String showAskLine = props.getProperty("Settings.ShowAskLine");
                if (showAskLine != null && showAskLineCheckBox != null)
                    showAskLineCheckBox.setSelected(Boolean.parseBoolean(showAskLine));

                String chartType = props.getProperty("Settings.ChartType");
                if (chartType != null) {
                    // Matching is on exact upper-case names; any unknown text reaches the default
                    // label and selects candlesticks, while LINE still matches its own case even
                    // though it comes after the default.
                    switch (chartType) {
                        case "BAR":
                            if (barChartRadio != null) barChartRadio.setSelected(true);
                            break;
                        case "CANDLE":
                        default:
                            if (candlesticksRadio != null) candlesticksRadio.setSelected(true);
                            break;
                        case "LINE":
                            if (lineChartRadio != null) lineChartRadio.setSelected(true);
                            break;
                    }
                }

                // The flag makes the combo listener ignore this change, so selecting Custom does
                // not overwrite the colors just read from the file.
                loadingScheme = true;
                colorSchemeComboBox.setValue("Custom");
                loadingScheme = false;
                Platform.runLater(() -> drawMetaTraderStylePreview());

                Alert success = new Alert(Alert.AlertType.INFORMATION);
                success.setTitle("Load Successful");
                success.setHeaderText(null);
                success.setContentText("Color scheme loaded from:\n" + file.getName());
                success.showAndWait();

            } catch (Exception e) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setTitle("Load Error");
                error.setHeaderText(null);
                error.setContentText("Failed to load color scheme:\n" + e.getMessage());
                error.showAndWait();
            }
        }
    }

    /**
     * Save current colors as a named color scheme
     */
    @FXML
    public void saveColorScheme() {
        // Asks for a name, copies the controls into a new template under that name, adds it to the
        // scheme map and the combo box, selects it and records the user scheme names in
        // preferences. An empty or whitespace-only name shows a warning and saves nothing; a
        // cancelled dialog does nothing.
        TextInputDialog dialog = new TextInputDialog("My Scheme");
        dialog.setTitle("Save Color Scheme");
        dialog.setHeaderText("Save Current Colors as New Scheme");
        dialog.setContentText("Scheme name:");

        // Force the dialog to use default styling
        dialog.getDialogPane().getStylesheets().clear();

        // Set a clean background color
        dialog.getDialogPane().setStyle(
                "-fx-background-color: #f0f0f0;" +
                        "-fx-font-family: 'Segoe UI', Arial, sans-serif;" +
                        "-fx-font-size: 11px;"
        );

        // ifPresent skips the whole save when the dialog is cancelled.
        dialog.showAndWait().ifPresent(name -> {
            // Only the emptiness check uses the trimmed name; the name is stored as typed,
            // surrounding spaces included.
            if (name.trim().isEmpty()) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Invalid Name");
                alert.setHeaderText(null);
                alert.setContentText("Please enter a valid scheme name.");
                alert.showAndWait();
                return;
            }

            // The template takes its values from the controls, so the new scheme holds the
            // dialog's current state.
            ChartTemplate newScheme = new ChartTemplate(name);
            saveControlsToTemplate(newScheme);

            // put replaces any scheme of the same name, including a built-in one, until the next
            // reset.
            colorSchemes.put(name, newScheme);

            // The check keeps a re-used name from appearing twice in the list.
            if (!colorSchemeComboBox.getItems().contains(name)) {
                colorSchemeComboBox.getItems().add(name);
            }
            // Selecting the name fires the combo listener, which loads the just-saved scheme back
            // into the controls; since it holds the current values the controls do not change.
            colorSchemeComboBox.setValue(name);

            // Only the names are stored, not the scheme colors.
            saveColorSchemesPermanently();

            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Success");
            success.setHeaderText(null);
            success.setContentText("Color scheme '" + name + "' saved successfully!");
            success.showAndWait();
        });
    }

    /**
     * Helper to convert Color to Hex string
     */
    private String colorToHex(Color color) {
        // Each channel is scaled to 0 to 255 and truncated: 1.0 gives FF, 0.5 gives 127.5,
        // truncated to 127 or 7F; alpha is ignored, so #FF7F00 is produced for an opaque or a
        // half-transparent orange alike.
        if (color == null) return "#000000";
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    /**
     * Save the names of custom color schemes to user preferences
     */
    private void saveColorSchemesPermanently() {
        // Joins the names of every non-built-in scheme, each followed by a semicolon, and stores
        // them under one key in this class's user preferences node. Schemes Night and Mine give
        // "Night;Mine;" in map order, and with only built-ins the stored value is empty. Errors
        // are printed and not rethrown.
        try {
            Preferences prefs = Preferences.userNodeForPackage(ChartPropertiesDialogController.class);

            // حفظ الأسماء فقط
            StringBuilder names = new StringBuilder();
            // These names must match the keys built in setupColorSchemesOptions, or a built-in
            // would be saved as a user scheme.
            String[] defaultNames = {"Green on Black", "Black and White", "Colored", "Custom"};

            for (String name : colorSchemes.keySet()) {
                boolean isDefault = false;
                for (String defaultName : defaultNames) {
                    if (name.equals(defaultName)) {
                        isDefault = true;
                        break;
                    }
                }
                if (!isDefault) {
                    names.append(name).append(";");
                }
            }

            // put replaces the previous list, so the stored value always reflects the whole
            // current map.
            prefs.put("custom_color_schemes", names.toString());
            System.out.println("✅ Color schemes saved permanently");

        } catch (Exception e) {
            System.err.println("Error saving color schemes: " + e.getMessage());
        }
    }

    /**
     * Reset to default settings
     */
    @FXML
    public void resetToDefaults() {
        // Resets only after an OK confirmation; any other button or closing the alert leaves
        // everything unchanged. The built-ins are rebuilt, user schemes kept, and the Colored
        // scheme loaded into the controls.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Reset Confirmation");
        confirm.setHeaderText("Reset all settings to defaults?");
        confirm.setContentText("This will reset all colors and settings to their default values.");

        // Force the dialog to use default styling
        confirm.getDialogPane().getStylesheets().clear();

        // Set a clean background color
        confirm.getDialogPane().setStyle(
                "-fx-background-color: #f0f0f0;" +
                        "-fx-font-family: 'Segoe UI', Arial, sans-serif;" +
                        "-fx-font-size: 11px;"
        );

        Optional<ButtonType> result = confirm.showAndWait();

        // Cancel or closing the dialog gives a result other than OK.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // إعادة تعيين إلى النموذج الافتراضي
            // The built-in schemes are rebuilt, so one replaced by a saved scheme is reset too.
            Map<String, ChartTemplate> userSchemes = new HashMap<>(colorSchemes);
            // Rebuilding clears the map, so the copy taken just above is what carries user schemes
            // across.
            setupColorSchemesOptions();
            // putIfAbsent lets the fresh built-ins win over their saved copies, while user-named
            // schemes come back unchanged.
            userSchemes.forEach(colorSchemes::putIfAbsent);
            // Colored is always present after the rebuild, so this lookup finds it whenever
            // setupColorSchemesOptions ran normally.
            ChartTemplate defaultScheme = colorSchemes.get("Colored");
            if (defaultScheme != null) {
                loadTemplateIntoControls(defaultScheme);
                // Setting the combo fires its listener, which loads Colored into the controls
                // again; the result is the same values.
                colorSchemeComboBox.setValue("Colored");
                Platform.runLater(() -> drawMetaTraderStylePreview());

                System.out.println("✅ Reset to default colors completed");
            }
        }
    }

    /**
     * Apply current changes without closing dialog
     */
    @FXML
    private void applyChanges() {
        // Writes the controls into the template from setTemplate without closing the dialog; with
        // no template set the write returns at once and only the alert appears.
        saveControlsToTemplate(editedChartTemplate);
        Alert info = new Alert(Alert.AlertType.INFORMATION);
        info.setTitle("Applied");
        info.setHeaderText(null);
        info.setContentText("Changes have been applied!");
        info.showAndWait();
    }
}
