/*
 * Builds a modal JavaFX window that edits a chart controller's colours, chart type and display
 * flags on two tabs, with OK, Cancel and Reset buttons. The constructor takes a snapshot of five
 * controller settings before any control exists, builds both tabs and the button bar, and then
 * loads the controller's current values into the controls. Colour changes only repaint a small
 * mock chart on a canvas. Nothing reaches the controller until OK, which writes the flags, the
 * chart type and seven colours and then redraws the chart. Cancel reapplies the snapshot; Reset
 * changes only the controls.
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
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * ChartPropertiesDialog - Диалоговое окно свойств графика
 * 
 * Аналог MT4 окна "Properties of EURUSD,M5"
 * - Colors tab: настройка цветовой схемы
 * - Common tab: общие настройки графика
 */
public class ChartPropertiesDialog extends Stage {
    
    /**
     * Supplies the symbol, timeframe and current settings that the dialog reads, and receives
     * every change on OK or Cancel. It is held for the dialog's whole lifetime.
     */
    private final SimpleChartController chartController;
    
    // Colors tab controls
    private ComboBox<String> colorSchemeCombo;
    /**
     * Each picker is assigned in createColorsTab and given a value again in loadCurrentValues
     * before the dialog can be shown, so the build-time colour is never what the user first sees.
     */
    private ColorPicker backgroundColorPicker;
    private ColorPicker foregroundColorPicker;
    private ColorPicker gridColorPicker;
    private ColorPicker barUpColorPicker;
    private ColorPicker barDownColorPicker;
    private ColorPicker bullCandleColorPicker;
    private ColorPicker bearCandleColorPicker;
    private ColorPicker lineGraphColorPicker;
    private ColorPicker volumesColorPicker;
    private ColorPicker askLineColorPicker;
    private ColorPicker stopLevelsColorPicker;
    /**
     * A fixed 200x250 surface; drawPreview repaints all of it on every call, and its pixel maths
     * assumes this size.
     */
    private Canvas chartCanvas;
    
    // Common tab controls
    private CheckBox offlineChartCheck;
    private CheckBox chartOnForegroundCheck;
    private CheckBox chartShiftCheck;
    private CheckBox chartAutoscrollCheck;
    private CheckBox scaleFixOneToOneCheck;
    private CheckBox scaleFixCheck;
    /**
     * Enabled only while scaleFixCheck is ticked. Their text is replaced with the controller's
     * current price range when values load.
     */
    private TextField fixedMaxField;
    private TextField fixedMinField;
    /**
     * The three radios share one ToggleGroup created in createCommonTab, so picking one clears the
     * others. loadCurrentValues always selects exactly one.
     */
    private RadioButton barChartRadio;
    private RadioButton candlesticksRadio;
    private RadioButton lineChartRadio;
    private CheckBox showOhlcCheck;
    private CheckBox showAskLineCheck;
    private CheckBox showPeriodSeparatorsCheck;
    private CheckBox showGridCheck;
    private CheckBox showVolumesCheck;
    private CheckBox showObjectDescriptionsCheck;
    
    // Сохранённые значения для Cancel
    private ChartState savedState;
    
    /**
     * The snapshot must come first: it records the controller as it was when the dialog opened,
     * which is the state Cancel returns to. Controls write nothing to the controller before OK, so
     * the order is safe.
     */
    public ChartPropertiesDialog(SimpleChartController chartController) {
        this.chartController = chartController;
        this.savedState = captureState();
        
        initializeDialog();
    }
    
    private void initializeDialog() {
        // The title joins the controller's symbol and timeframe with a comma and no space.
        setTitle("Properties of " + chartController.getSymbol() + "," + chartController.getTimeframe());
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // open. JavaFX requires modality to be set before the stage is first shown.
        initModality(Modality.APPLICATION_MODAL);
        setResizable(false);
        
        TabPane tabPane = new TabPane();
        // With UNAVAILABLE, neither tab shows a close button, so both tabs always stay present.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        
        // Colors tab
        Tab colorsTab = new Tab("Colors");
        // The Colors tab is built first. Its builder assigns every picker field and the canvas,
        // and its final drawPreview call reads all of them.
        colorsTab.setContent(createColorsTab());
        
        // Common tab
        Tab commonTab = new Tab("Common");
        commonTab.setContent(createCommonTab());
        
        tabPane.getTabs().addAll(colorsTab, commonTab);
        
        // Кнопки внизу
        HBox buttonBar = createButtonBar();
        
        VBox root = new VBox(10);
        root.setPadding(new Insets(10));
        root.getChildren().addAll(tabPane, buttonBar);
        
        // A fixed 580x420 scene. With setResizable(false) above, the layout never has to adapt to
        // another window size.
        Scene scene = new Scene(root, 580, 420);
        // loadCurrentValues runs after this line and touches controls from both tabs, so it has to
        // stay after both tab builders.
        setScene(scene);
        
        // Загружаем текущие значения
        loadCurrentValues();
    }
    
    // ════════════════════════════════════════════════════════════════════
    // COLORS TAB
    // ════════════════════════════════════════════════════════════════════
    
    private VBox createColorsTab() {
        // Lays out a preview column (scheme selector above the canvas) beside an eleven-row grid
        // of labelled colour pickers. It draws the first preview at the end, once every picker and
        // the canvas exist.
        VBox root = new VBox(10);
        root.setPadding(new Insets(10));
        
        HBox mainContent = new HBox(15);
        
        // Инициализируем ColorPicker'ы
        backgroundColorPicker = createColorPicker(Color.WHITE);
        // These starting colours are only visible during construction, because loadCurrentValues
        // overwrites every picker afterwards.
        foregroundColorPicker = createColorPicker(Color.BLACK);
        gridColorPicker = createColorPicker(Color.SILVER);
        barUpColorPicker = createColorPicker(Color.BLUE);
        barDownColorPicker = createColorPicker(Color.RED);
        bullCandleColorPicker = createColorPicker(Color.web("#26A69A"));
        bearCandleColorPicker = createColorPicker(Color.web("#EF5350"));
        lineGraphColorPicker = createColorPicker(Color.web("#2196F3"));
        volumesColorPicker = createColorPicker(Color.GREEN);
        askLineColorPicker = createColorPicker(Color.ORANGERED);
        stopLevelsColorPicker = createColorPicker(Color.ORANGERED);
        
        // === ЛЕВАЯ ЧАСТЬ - Preview ===
        VBox leftPanel = new VBox(5);
        
        // Color scheme selector
        HBox schemeBox = new HBox(10);
        schemeBox.setAlignment(Pos.CENTER_LEFT);
        Label schemeLabel = new Label("Color scheme:");
        colorSchemeCombo = new ComboBox<>();
        // The blank first entry leaves the colours unchanged, because applyColorScheme returns
        // early on an empty string. resetToDefaults selects this entry.
        colorSchemeCombo.getItems().addAll("", "Yellow On Black", "Green On Black", "Black On White");
        colorSchemeCombo.setOnAction(e -> applyColorScheme());
        schemeBox.getChildren().addAll(schemeLabel, colorSchemeCombo);
        
        // Mini chart preview
        chartCanvas = new Canvas(200, 250);
        chartCanvas.setStyle("-fx-border-color: #999; -fx-border-width: 1;");
        
        leftPanel.getChildren().addAll(schemeBox, chartCanvas);
        
        // === ПРАВАЯ ЧАСТЬ - Color pickers ===
        GridPane colorGrid = new GridPane();
        colorGrid.setHgap(10);
        colorGrid.setVgap(8);
        
        // Each row++ comes after its picker is added, so every label and picker pair gets its own
        // row, numbered 0 through 10.
        int row = 0;
        colorGrid.add(new Label("Background:"), 0, row);
        // Every picker repaints the preview from its action handler, so the canvas follows each
        // colour choice straight away.
        backgroundColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(backgroundColorPicker, 1, row++);
        
        colorGrid.add(new Label("Foreground:"), 0, row);
        foregroundColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(foregroundColorPicker, 1, row++);
        
        colorGrid.add(new Label("Grid:"), 0, row);
        gridColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(gridColorPicker, 1, row++);
        
        colorGrid.add(new Label("Bar Up:"), 0, row);
        barUpColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(barUpColorPicker, 1, row++);
        
        colorGrid.add(new Label("Bar Down:"), 0, row);
        barDownColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(barDownColorPicker, 1, row++);
        
        colorGrid.add(new Label("Bull candle:"), 0, row);
        bullCandleColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(bullCandleColorPicker, 1, row++);
        
        colorGrid.add(new Label("Bear candle:"), 0, row);
        bearCandleColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(bearCandleColorPicker, 1, row++);
        
        colorGrid.add(new Label("Line graph:"), 0, row);
        lineGraphColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(lineGraphColorPicker, 1, row++);
        
        colorGrid.add(new Label("Volumes:"), 0, row);
        volumesColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(volumesColorPicker, 1, row++);
        
        colorGrid.add(new Label("Ask line:"), 0, row);
        askLineColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(askLineColorPicker, 1, row++);
        
        colorGrid.add(new Label("Stop levels:"), 0, row);
        stopLevelsColorPicker.setOnAction(e -> drawPreview());
        colorGrid.add(stopLevelsColorPicker, 1, row++);
        
        mainContent.getChildren().addAll(leftPanel, colorGrid);
        // The first preview is drawn after the grid is attached, when all pickers and the canvas
        // already exist.
        root.getChildren().add(mainContent);
        
        // Рисуем preview
        drawPreview();
        
        return root;
    }
    
    /**
     * Gives every picker the same 120-pixel preferred width. The style hides the colour-name label
     * next to the swatch, which keeps the grid column narrow.
     */
    private ColorPicker createColorPicker(Color initialColor) {
        ColorPicker picker = new ColorPicker(initialColor);
        picker.setPrefWidth(120);
        picker.setStyle("-fx-color-label-visible: false;");
        return picker;
    }
    
    /**
     * Copies a named palette into the pickers, then repaints the preview. It runs whenever the
     * scheme combo fires its action.
     */
    private void applyColorScheme() {
        String scheme = colorSchemeCombo.getValue();
        // The value is null before anything is chosen and "" for the blank entry; in both cases
        // the method changes nothing.
        if (scheme == null || scheme.isEmpty()) return;
        
        // Each scheme sets nine pickers; the ask-line and stop-level pickers keep whatever they
        // held. A string that matches no case changes no colour and only redraws.
        switch (scheme) {
            case "Yellow On Black":
                backgroundColorPicker.setValue(Color.BLACK);
                foregroundColorPicker.setValue(Color.YELLOW);
                gridColorPicker.setValue(Color.rgb(64, 64, 64));
                barUpColorPicker.setValue(Color.LIME);
                barDownColorPicker.setValue(Color.RED);
                bullCandleColorPicker.setValue(Color.LIME);
                bearCandleColorPicker.setValue(Color.RED);
                lineGraphColorPicker.setValue(Color.YELLOW);
                volumesColorPicker.setValue(Color.LIME);
                break;
                
            case "Green On Black":
                backgroundColorPicker.setValue(Color.BLACK);
                foregroundColorPicker.setValue(Color.LIME);
                gridColorPicker.setValue(Color.rgb(0, 64, 0));
                barUpColorPicker.setValue(Color.LIME);
                barDownColorPicker.setValue(Color.RED);
                bullCandleColorPicker.setValue(Color.LIME);
                bearCandleColorPicker.setValue(Color.RED);
                lineGraphColorPicker.setValue(Color.LIME);
                volumesColorPicker.setValue(Color.LIME);
                break;
                
            case "Black On White":
                backgroundColorPicker.setValue(Color.WHITE);
                foregroundColorPicker.setValue(Color.BLACK);
                gridColorPicker.setValue(Color.SILVER);
                barUpColorPicker.setValue(Color.BLACK);
                barDownColorPicker.setValue(Color.BLACK);
                bullCandleColorPicker.setValue(Color.WHITE);
                bearCandleColorPicker.setValue(Color.BLACK);
                lineGraphColorPicker.setValue(Color.BLACK);
                volumesColorPicker.setValue(Color.rgb(0, 128, 0));
                break;
        }
        
        // The redraw happens once, after all nine values are set, so the preview shows the whole
        // palette together.
        drawPreview();
    }
    
    /**
     * Paints a fixed mock chart in the current picker colours. Layers go background, grid,
     * candles, volume bars, then text, each drawn over the last.
     */
    private void drawPreview() {
        GraphicsContext gc = chartCanvas.getGraphicsContext2D();
        // With the 200x250 canvas, w is 200 and h is 250; every coordinate below follows from
        // these two values.
        double w = chartCanvas.getWidth();
        double h = chartCanvas.getHeight();
        
        // Background
        gc.setFill(backgroundColorPicker.getValue());
        // Filling the whole canvas first erases the previous frame, so repeated calls don't leave
        // traces behind.
        gc.fillRect(0, 0, w, h);
        
        // Grid
        gc.setStroke(gridColorPicker.getValue());
        gc.setLineWidth(0.5);
        
        // Horizontal grid lines
        for (int i = 1; i < 5; i++) {
            // For h = 250 the four lines fall at y = 50, 100, 150 and 200.
            double y = h * i / 5;
            gc.strokeLine(0, y, w, y);
        }
        
        // Vertical grid lines
        for (int i = 1; i < 4; i++) {
            double x = w * i / 4;
            // For w = 200 the three lines fall at x = 50, 100 and 150, and stop at y = 220.
            gc.strokeLine(x, 0, x, h - 30); // -30 для оси времени
        }
        
        // Mock свечи
        double candleWidth = 8;
        double candleGap = 12;
        double startX = 20;
        // baseY = 250 - 50 = 200 is where a price of 90 is drawn.
        double baseY = h - 50;
        
        // Mock данные: open, close, high, low
        double[] opens =  {100, 120, 110, 130, 125, 140, 135, 150, 145, 155, 140, 135, 145};
        // All four arrays must keep the same length, because both loops take their bound from
        // opens.length alone; there are 13 candles.
        double[] closes = {120, 110, 130, 125, 140, 135, 150, 145, 155, 140, 135, 145, 150};
        double[] highs =  {125, 125, 135, 135, 145, 145, 155, 155, 160, 158, 148, 150, 155};
        double[] lows =   {95, 105, 105, 120, 120, 130, 130, 140, 142, 135, 130, 132, 140};
        
        // (250 - 80) / 80 = 2.125 pixels per price unit.
        double scale = (h - 80) / 80.0; // масштаб для цен
        
        for (int i = 0; i < opens.length; i++) {
            // Candles start at x = 20 and step 12 pixels apart, so the 13th candle starts at 164
            // and ends at 172.
            double x = startX + i * candleGap;
            // Only a strictly higher close counts as bull; an equal open and close is drawn in the
            // bear colour.
            boolean isBull = closes[i] > opens[i];
            
            // Преобразуем цены в координаты
            double openY = baseY - (opens[i] - 90) * scale;
            double closeY = baseY - (closes[i] - 90) * scale;
            double highY = baseY - (highs[i] - 90) * scale;
            double lowY = baseY - (lows[i] - 90) * scale;
            
            // Tail (тень)
            gc.setStroke(isBull ? bullCandleColorPicker.getValue() : bearCandleColorPicker.getValue());
            gc.setLineWidth(1);
            // The wick runs from high to low through the body's centre, at x + 4.
            gc.strokeLine(x + candleWidth/2, highY, x + candleWidth/2, lowY);
            
            // Body (тело свечи)
            double bodyTop = Math.min(openY, closeY);
            // Canvas y grows downward, so the smaller of the two y values is the body's top. For a
            // bull candle that is the close.
            double bodyHeight = Math.abs(openY - closeY);
            // A one-pixel minimum keeps a body visible even when open and close map to almost the
            // same y.
            if (bodyHeight < 1) bodyHeight = 1;
            
            if (isBull) {
                gc.setFill(bullCandleColorPicker.getValue());
                gc.setStroke(bullCandleColorPicker.getValue());
            } else {
                gc.setFill(bearCandleColorPicker.getValue());
                gc.setStroke(bearCandleColorPicker.getValue());
            }
            gc.fillRect(x, bodyTop, candleWidth, bodyHeight);
            // The outline uses the same colour as the fill, so it only gives the body crisp edges.
            gc.strokeRect(x, bodyTop, candleWidth, bodyHeight);
        }
        
        // Volumes (маленькие бары внизу)
        gc.setFill(volumesColorPicker.getValue());
        for (int i = 0; i < opens.length; i++) {
            double x = startX + i * candleGap;
            // Heights are random between 10 and 25, so the volume bars change on every redraw,
            // including each colour pick.
            double volHeight = 10 + Math.random() * 15;
            // Every bar ends at y = h - 25 = 225; its top lands between y = 200 and 215.
            gc.fillRect(x, h - 25 - volHeight, candleWidth, volHeight);
        }
        
        // Price scale (справа)
        gc.setFill(foregroundColorPicker.getValue());
        gc.setFont(Font.font(9));
        // The price labels are fixed text placed at x = w - 45 = 155; they are not derived from
        // the mock prices.
        gc.fillText("4669.90", w - 45, 30);
        gc.fillText("4654.45", w - 45, h * 0.3);
        gc.fillText("4638.25", w - 45, h * 0.5);
        gc.fillText("4622.50", w - 45, h * 0.7);
        
        // Time scale (снизу)
        gc.fillText("16 Jan", 10, h - 5);
        // The date labels sit at y = h - 5 = 245. The symbol and timeframe line that follows sits
        // at the top left, in the same foreground colour.
        gc.fillText("19 Jan", w/2 - 15, h - 5);
        
        // Symbol/Timeframe (сверху)
        gc.fillText(chartController.getSymbol() + "," + chartController.getTimeframe(), 5, 12);
    }
    
    // ════════════════════════════════════════════════════════════════════
    // COMMON TAB
    // ════════════════════════════════════════════════════════════════════
    
    private VBox createCommonTab() {
        // Builds a left column of chart checkboxes plus a scale section, and a right column
        // holding the chart-type radios and the show options. It only assigns the fields; values
        // come from loadCurrentValues.
        VBox root = new VBox(15);
        root.setPadding(new Insets(15));
        
        HBox mainContent = new HBox(30);
        
        // === ЛЕВАЯ КОЛОНКА ===
        VBox leftColumn = new VBox(10);
        
        offlineChartCheck = new CheckBox("Offline chart");
        chartOnForegroundCheck = new CheckBox("Chart on foreground");
        chartShiftCheck = new CheckBox("Chart shift");
        chartAutoscrollCheck = new CheckBox("Chart autoscroll");
        
        leftColumn.getChildren().addAll(
            offlineChartCheck,
            chartOnForegroundCheck,
            chartShiftCheck,
            chartAutoscrollCheck
        );
        
        // Scale section
        VBox scaleSection = new VBox(8);
        scaleSection.setPadding(new Insets(10, 0, 0, 0));
        
        scaleFixOneToOneCheck = new CheckBox("Scale fix One to One");
        scaleFixCheck = new CheckBox("Scale fix");
        
        HBox maxBox = new HBox(10);
        maxBox.setAlignment(Pos.CENTER_LEFT);
        // Both fields start disabled to match the unticked scaleFixCheck. Their text is replaced
        // when values load.
        fixedMaxField = new TextField("4811.00");
        fixedMaxField.setPrefWidth(80);
        fixedMaxField.setDisable(true);
        maxBox.getChildren().addAll(fixedMaxField, new Label("Fixed maximum"));
        
        HBox minBox = new HBox(10);
        minBox.setAlignment(Pos.CENTER_LEFT);
        fixedMinField = new TextField("4420.00");
        fixedMinField.setPrefWidth(80);
        fixedMinField.setDisable(true);
        minBox.getChildren().addAll(fixedMinField, new Label("Fixed minimum"));
        
        // This handler runs on user clicks only, and it enables or disables the two fields
        // together. A programmatic setSelected does not fire it.
        scaleFixCheck.setOnAction(e -> {
            boolean selected = scaleFixCheck.isSelected();
            fixedMaxField.setDisable(!selected);
            fixedMinField.setDisable(!selected);
        });
        
        scaleSection.getChildren().addAll(scaleFixOneToOneCheck, scaleFixCheck, maxBox, minBox);
        leftColumn.getChildren().add(scaleSection);
        
        // === ПРАВАЯ КОЛОНКА ===
        VBox rightColumn = new VBox(10);
        
        // Chart type
        ToggleGroup chartTypeGroup = new ToggleGroup();
        // Sharing one ToggleGroup means selecting any of the three radios clears the other two.
        barChartRadio = new RadioButton("Bar chart");
        barChartRadio.setToggleGroup(chartTypeGroup);
        candlesticksRadio = new RadioButton("Candlesticks");
        candlesticksRadio.setToggleGroup(chartTypeGroup);
        lineChartRadio = new RadioButton("Line chart");
        lineChartRadio.setToggleGroup(chartTypeGroup);
        
        VBox chartTypeBox = new VBox(8);
        chartTypeBox.getChildren().addAll(barChartRadio, candlesticksRadio, lineChartRadio);
        
        // Show options
        VBox showOptionsBox = new VBox(8);
        showOptionsBox.setPadding(new Insets(15, 0, 0, 0));
        
        showOhlcCheck = new CheckBox("Show OHLC");
        showAskLineCheck = new CheckBox("Show Ask line");
        showPeriodSeparatorsCheck = new CheckBox("Show period separators");
        showGridCheck = new CheckBox("Show grid");
        showVolumesCheck = new CheckBox("Show volumes");
        showObjectDescriptionsCheck = new CheckBox("Show object descriptions");
        
        showOptionsBox.getChildren().addAll(
            showOhlcCheck,
            showAskLineCheck,
            showPeriodSeparatorsCheck,
            showGridCheck,
            showVolumesCheck,
            showObjectDescriptionsCheck
        );
        
        rightColumn.getChildren().addAll(chartTypeBox, showOptionsBox);
        
        mainContent.getChildren().addAll(leftColumn, rightColumn);
        root.getChildren().add(mainContent);
        
        return root;
    }
    
    // ════════════════════════════════════════════════════════════════════
    // BUTTON BAR
    // ════════════════════════════════════════════════════════════════════
    
    private HBox createButtonBar() {
        // Buttons are right-aligned in the order OK, Cancel, Reset.
        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));
        
        Button okButton = new Button("OK");
        okButton.setPrefWidth(80);
        // Properties are applied before the window closes, so the controller already holds and
        // shows the new values when close() runs.
        okButton.setOnAction(e -> {
            applyProperties();
            close();
        });
        
        Button cancelButton = new Button("Cancel");
        cancelButton.setPrefWidth(80);
        // Reapplies the construction-time snapshot and closes. Closing with the window's own close
        // control runs neither this handler nor OK's.
        cancelButton.setOnAction(e -> {
            restoreState();
            close();
        });
        
        Button resetButton = new Button("Reset");
        resetButton.setPrefWidth(80);
        // Reset only changes the controls and keeps the dialog open; the controller sees the reset
        // values only if OK follows.
        resetButton.setOnAction(e -> resetToDefaults());
        
        buttonBar.getChildren().addAll(okButton, cancelButton, resetButton);
        
        return buttonBar;
    }
    
    // ════════════════════════════════════════════════════════════════════
    // STATE MANAGEMENT
    // ════════════════════════════════════════════════════════════════════
    
    private void loadCurrentValues() {
        // Colors
        backgroundColorPicker.setValue(chartController.getBackgroundColor());
        // The seven colors OK pushes back are read from the controller, so OK keeps the chart's
        // colors; the other four start from this palette on each opening.
        foregroundColorPicker.setValue(chartController.getTextColor());
        gridColorPicker.setValue(chartController.getGridColor());
        barUpColorPicker.setValue(Color.web("#26A69A"));
        barDownColorPicker.setValue(Color.web("#EF5350"));
        bullCandleColorPicker.setValue(chartController.getBullColor());
        bearCandleColorPicker.setValue(chartController.getBearColor());
        lineGraphColorPicker.setValue(chartController.getLineColor());
        volumesColorPicker.setValue(chartController.getVolumeColor());
        askLineColorPicker.setValue(Color.ORANGERED);
        stopLevelsColorPicker.setValue(Color.ORANGERED);
        
        // Common - из controller
        chartShiftCheck.setSelected(chartController.isChartShiftEnabled());
        // These six checkboxes mirror the same six controller flags that applyProperties writes
        // back.
        chartAutoscrollCheck.setSelected(chartController.isAutoScrollEnabled());
        showGridCheck.setSelected(chartController.isGridVisible());
        showVolumesCheck.setSelected(chartController.isVolumesVisible());
        showOhlcCheck.setSelected(chartController.isShowOhlc());
        showAskLineCheck.setSelected(chartController.isShowAskLine());
        
        // Chart type
        switch (chartController.getChartType().toString()) {
            // The match is on the chart type's string form. Any value other than "BAR" or "LINE"
            // selects candlesticks, so after OK that type is written back as "CANDLE".
            case "BAR" -> barChartRadio.setSelected(true);
            case "LINE" -> lineChartRadio.setSelected(true);
            default -> candlesticksRadio.setSelected(true);
        }
        
        // Fixed min/max
        fixedMaxField.setText(String.format("%.2f", chartController.getCurrentMaxPrice()));
        fixedMinField.setText(String.format("%.2f", chartController.getCurrentMinPrice()));
        
        // The preview is repainted here because the pickers now hold the controller's colours, not
        // their build-time values.
        drawPreview();
    }
    
    /**
     * Writes the controls' state to the controller: six flags, then the chart type, then seven
     * colours, followed by a single redraw.
     */
    private void applyProperties() {
        // Применяем настройки к контроллеру
        chartController.setChartShiftEnabled(chartShiftCheck.isSelected());
        chartController.setAutoScrollEnabled(chartAutoscrollCheck.isSelected());
        chartController.setGridVisible(showGridCheck.isSelected());
        chartController.setVolumesVisible(showVolumesCheck.isSelected());
        chartController.setShowOhlc(showOhlcCheck.isSelected());
        chartController.setShowAskLine(showAskLineCheck.isSelected());
        
        // Тип графика
        if (barChartRadio.isSelected()) {
            // These strings match the cases loadCurrentValues tests, so a type survives a round
            // trip through the dialog.
            chartController.setChartType("BAR");
        } else if (lineChartRadio.isSelected()) {
            chartController.setChartType("LINE");
        } else {
            // "CANDLE" is also what gets written when no radio is selected.
            chartController.setChartType("CANDLE");
        }
        
        // Цвета
        chartController.setColors(
            bullCandleColorPicker.getValue(), 
            bearCandleColorPicker.getValue(),
            backgroundColorPicker.getValue(), 
            gridColorPicker.getValue(),
            foregroundColorPicker.getValue(), 
            lineGraphColorPicker.getValue(),
            volumesColorPicker.getValue()
        );

        // Перерисовываем
        chartController.redrawAll();
        
        // This line only logs to standard output. It runs after redrawAll, so the chart has
        // already been repainted once with every new value.
        System.out.println("✅ Chart properties applied");
    }
    
    /**
     * Puts fixed default colours, flags and chart type into the controls and repaints the preview.
     * The controller is left untouched.
     */
    private void resetToDefaults() {
        // Сброс цветов
        backgroundColorPicker.setValue(Color.WHITE);
        foregroundColorPicker.setValue(Color.BLACK);
        gridColorPicker.setValue(Color.SILVER);
        barUpColorPicker.setValue(Color.web("#26A69A"));
        barDownColorPicker.setValue(Color.web("#EF5350"));
        bullCandleColorPicker.setValue(Color.web("#26A69A"));
        bearCandleColorPicker.setValue(Color.web("#EF5350"));
        lineGraphColorPicker.setValue(Color.web("#2196F3"));
        volumesColorPicker.setValue(Color.GREEN);
        askLineColorPicker.setValue(Color.ORANGERED);
        stopLevelsColorPicker.setValue(Color.ORANGERED);
        
        // Сброс checkbox'ов
        chartShiftCheck.setSelected(false);
        // Default flags: shift off, autoscroll on, grid on, volumes off, ask line off, OHLC on.
        chartAutoscrollCheck.setSelected(true);
        showGridCheck.setSelected(true);
        showVolumesCheck.setSelected(false);
        showAskLineCheck.setSelected(false);
        showOhlcCheck.setSelected(true);
        
        // Тип графика
        candlesticksRadio.setSelected(true);
        
        // Color scheme
        colorSchemeCombo.setValue("");
        
        // Setting the combo to its blank entry also fires its action. applyColorScheme returns
        // early on "", so the reset colours above stay in place.
        drawPreview();
    }
    
    /**
     * Reads the five settings that Cancel can restore; colours, OHLC and the ask line are not part
     * of the snapshot.
     */
    private ChartState captureState() {
        ChartState state = new ChartState();
        state.chartShiftEnabled = chartController.isChartShiftEnabled();
        state.autoScroll = chartController.isAutoScrollEnabled();
        state.showGrid = chartController.isGridVisible();
        state.showVolumes = chartController.isVolumesVisible();
        // The type is stored as its string so restoreState can pass it straight to setChartType.
        state.chartType = chartController.getChartType().toString();
        return state;
    }
    
    /**
     * Writes the snapshot back to the controller and redraws it.
     */
    private void restoreState() {
        // savedState is assigned in the constructor, so this check only guards against it being
        // null.
        if (savedState != null) {
            chartController.setChartShiftEnabled(savedState.chartShiftEnabled);
            chartController.setAutoScrollEnabled(savedState.autoScroll);
            chartController.setGridVisible(savedState.showGrid);
            chartController.setVolumesVisible(savedState.showVolumes);
            chartController.setChartType(savedState.chartType);
            // A single redraw after all five setters, so the chart repaints once with the whole
            // snapshot.
            chartController.redrawAll();
        }
    }
    
    // ════════════════════════════════════════════════════════════════════
    // INNER CLASSES
    // ════════════════════════════════════════════════════════════════════
    
    private static class ChartState {
        /**
         * The fields of this private holder are set only in captureState and read only in
         * restoreState.
         */
        boolean chartShiftEnabled;
        boolean autoScroll;
        boolean showGrid;
        boolean showVolumes;
        String chartType;
    }
}
